/*
 * Wraps an editable text pane in a scroll pane and tracks whether its document has changed. A
 * document listener sets the edited flag on each insertion or removal, and callers reset it
 * through setEdited after loading text.
 */
package translator;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*
 * The target segment pane; edited is set by every change of its text.
 */
public class TargetView extends JPanel {

    private final JTextPane pane = new JTextPane();
    private boolean edited;

    public TargetView() {
        super(new BorderLayout());
        add(new JScrollPane(pane), BorderLayout.CENTER);
        pane.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edited = true;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edited = true;
            }

            // Attribute-only changes do not count as edits; only text insertions and removals set
            // the flag.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public JTextPane getPane() {
        return pane;
    }

    public void setEdited(boolean b) {
        edited = b;
    }

    public boolean isEdited() {
        return edited;
    }

    /*
     * Inserts the text at the caret of the target pane.
     */
    public void grabSelection(String text) {
        // With no selection, replaceSelection inserts at the caret; otherwise it overwrites the
        // selected text. The resulting document change also sets edited.
        pane.replaceSelection(text);
        pane.requestFocusInWindow();
    }
}
