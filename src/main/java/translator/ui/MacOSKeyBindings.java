/*
 * Binds Mac OS keystrokes to DefaultEditorKit action names in the given InputMap. Meta gives copy,
 * cut, paste, select all and moves to the line ends; Alt gives word moves; Meta+Shift extends the
 * selection to the line ends. Each put replaces any earlier binding of the same keystroke in that
 * map.
 */
package translator.ui;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

/*
 * Mac OS keystrokes (Meta key) for text components.
 */
public class MacOSKeyBindings {

    /**
     * A keystroke only has an effect if the component's ActionMap holds the named action, as the
     * standard Swing text components do.
     */
    public void addOSXKeyStrokes(InputMap im) {
        int meta = InputEvent.META_DOWN_MASK;
        int shift = InputEvent.SHIFT_DOWN_MASK;
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, meta), DefaultEditorKit.copyAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, meta), DefaultEditorKit.cutAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, meta), DefaultEditorKit.pasteAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, meta), DefaultEditorKit.selectAllAction);
        // Word moves use Alt because Meta+arrow is bound to line moves below.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), DefaultEditorKit.previousWordAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), DefaultEditorKit.nextWordAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, meta), DefaultEditorKit.beginLineAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, meta), DefaultEditorKit.endLineAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, meta | shift), DefaultEditorKit.selectionBeginLineAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, meta | shift), DefaultEditorKit.selectionEndLineAction);
    }
}
