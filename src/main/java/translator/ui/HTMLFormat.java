package translator.ui;

import translator.AppPreferences;
import translator.XMLHelper;

/*
 * HTML pieces of the resource panes, sized by the HTML font size.
 */
public class HTMLFormat {

    public static String styles = "<head><style type=\"text/css\">"
            + "body {font-family: SansSerif; font-size: " + AppPreferences.UIFontSizeHTML + "pt;}"
            + "td {font-size: " + AppPreferences.UIFontSizeHTML + "pt;}"
            + "</style></head>";

    public static String glossaryStyles = "<head><style type=\"text/css\">"
            + "body {font-family: SansSerif; font-size: " + AppPreferences.UIFontSizeHTML + "pt;}"
            + "td {font-size: " + AppPreferences.UIFontSizeHTML + "pt;}"
            + "a.altHref {color: #1f5f8f; text-decoration: none;}"
            + "</style></head>";

    public static String defaultRowLeftAlign2 = "<td align=left style=\"padding: 4px\">";

    /*
     * The text shown as text: markup characters escaped, line breaks kept.
     */
    public static String text(String s) {
        return s == null ? "" : XMLHelper.escape(s).replace("\n", "<br>");
    }
}
