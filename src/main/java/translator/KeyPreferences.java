/*
 * Builds the keystrokes for the main window's menu actions; setKeyPreferences must run before
 * MainView builds its menus.
 */
package translator;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/*
 * Keystrokes of the main window's actions.
 */
public class KeyPreferences {

    public static KeyStroke openProject, saveProject, nextSegment, previousSegment, transferMT, addTerm;

    public static void setKeyPreferences() {
        // The platform's menu shortcut modifier: Ctrl on Windows and Linux, Command on macOS, so
        // the same letters follow each platform's convention.
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        openProject = KeyStroke.getKeyStroke(KeyEvent.VK_O, menu);
        saveProject = KeyStroke.getKeyStroke(KeyEvent.VK_S, menu);
        nextSegment = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, menu);
        previousSegment = KeyStroke.getKeyStroke(KeyEvent.VK_UP, menu);
        transferMT = KeyStroke.getKeyStroke(KeyEvent.VK_M, menu);
        addTerm = KeyStroke.getKeyStroke(KeyEvent.VK_T, menu);
    }
}
