package translator.html;

import javax.swing.text.html.HTMLEditorKit;

/*
 * Editor kit of the HTML resource panes.
 */
public class CTHTMLEditorKit extends HTMLEditorKit {
}
