package translator;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/*
 * Keeps the words of the last MT result; typing the start of one in the target pane offers the
 * rest of it, selected, so that typing on replaces it.
 */
public class Prompter {

    private final JTextComponent pane;
    private volatile List<String> words = new ArrayList<>();

    public Prompter(JTextComponent pane) {
        this.pane = pane;
        pane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (Character.isLetterOrDigit(e.getKeyChar())) {
                    SwingUtilities.invokeLater(() -> prompt());
                }
            }
        });
    }

    public void getMTPhrases(String text) {
        List<String> list = new ArrayList<>();
        for (String w : text.split("[\\s\\p{Punct}]+")) {
            if (w.length() > 3 && !list.contains(w)) {
                list.add(w);
            }
        }
        words = list;
    }

    /*
     * Offers the rest of the first word that starts with the word before the caret.
     */
    void prompt() {
        int caret = pane.getCaretPosition();
        try {
            String before = pane.getText(0, caret);
            int start = caret;
            while (start > 0 && Character.isLetterOrDigit(before.charAt(start - 1))) {
                start--;
            }
            String prefix = before.substring(start);
            if (prefix.length() < 2) {
                return;
            }
            for (String w : words) {
                if (w.startsWith(prefix) && w.length() > prefix.length()) {
                    String rest = w.substring(prefix.length());
                    pane.getDocument().insertString(caret, rest, null);
                    pane.select(caret, caret + rest.length());
                    return;
                }
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }
}
