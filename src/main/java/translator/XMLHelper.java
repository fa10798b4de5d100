package translator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Inline tags of segment texts: XLIFF's inline elements. Other text in angle brackets is characters.
 */
public class XMLHelper {

    private static final Pattern TAG = Pattern.compile("</?(?:g|x|bx|ex|bpt|ept|ph|it|mrk|sub)(?:\\s[^<>]*)?/?>");

    /*
     * Returns the text without its inline tags.
     */
    public static String parseTags(String text) {
        return TAG.matcher(text).replaceAll("");
    }

    /*
     * Returns the text with its XML markup characters escaped, for element text and attribute values.
     */
    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /*
     * Returns the inline tags of the text in their order.
     */
    public static List<String> getTags(String text) {
        List<String> tags = new ArrayList<>();
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            tags.add(m.group());
        }
        return tags;
    }
}
