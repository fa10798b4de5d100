/*
 * Checks the launch failure path. With a stored window layout the main window cannot read,
 * creating a second MainClass is expected to show a dialog whose message holds the stack trace.
 * Its second option is expected to delete the preferences file, while the main view already
 * running stays the one MainClass reports.
 */
package translator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LaunchFailureTest {

    @Test
    public void aBrokenMainWindowShowsTheStackTraceAndResetClearsThePreferences() throws Exception {
        MainView running = TestSupport.start();
        assertTrue(TestSupport.PREFS.exists());
        // a stored layout the main window cannot read
        AppPreferences.windowsLayout = 4;
        AppPreferences.dockedTabsNames = "Matchboard:x";
        // Launched through invokeLater so that the test thread stays free to find the dialog by
        // its title and read it.
        SwingUtilities.invokeLater(() -> new MainClass());
        Window dialog = TestSupport.window("We've had a problem with the launch!");
        JOptionPane pane = (JOptionPane) ((javax.swing.JDialog) dialog).getContentPane().getComponent(0);
        assertTrue(pane.getMessage().toString().contains("NumberFormatException"));
        // the second option resets
        AbstractButton reset = TestSupport.button(pane, (String) pane.getOptions()[1]);
        // The click runs on the event thread, and the reset is then awaited by polling until the
        // preferences file is gone.
        SwingUtilities.invokeLater(reset::doClick);
        TestSupport.waitFor("reset", () -> !TestSupport.PREFS.exists());
        assertFalse(TestSupport.PREFS.exists());
        // the program goes on with the window it has
        assertSame(running, MainClass.getMainView());
    }
}
