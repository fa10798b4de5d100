/*
 * Wraps a read-only text pane for the source segment in a scroll pane and carries a Prompter
 * supplied by its creator, exposing both through getters.
 */
package translator;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/*
 * The source segment pane.
 */
public class SourceView extends JPanel {

    private final JTextPane pane = new JTextPane();
    private final Prompter prompter;

    public SourceView(Prompter prompter) {
        super(new BorderLayout());
        this.prompter = prompter;
        pane.setEditable(false);
        add(new JScrollPane(pane), BorderLayout.CENTER);
    }

    public JTextPane getPane() {
        return pane;
    }

    public Prompter getPrompter() {
        return prompter;
    }
}
