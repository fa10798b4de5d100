package translator;

/*
 * Masked forms of characters shown in the resource panes.
 */
public class Placeables {

    /*
     * Turns the XML-escaped forms back into characters for the target.
     */
    public static String unmaskTarget(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
