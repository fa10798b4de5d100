package translator.mt;

/**
 * Tidies machine translated text before it is shown and transferred.
 */
public class MTRefinement{

    /*
    Collapses repeated spaces, removes spaces before , . ; : ! ? ) and after (,
    and trims the ends. A null text is returned unchanged.
    */
    public static String refineMT(String text){
        if(text == null) return null;
        text = text.replaceAll(" {2,}", " ");
        text = text.replaceAll(" ([,.;:!?)])", "$1");
        text = text.replace("( ", "(");
        return text.trim();
    }
}
