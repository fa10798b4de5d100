/*
 * Checks that choices in the options dialog act at once and hold over a restart. Selecting the
 * dark theme and the DeepL box loads DeepL and its tab before OK is pressed, and OK stores the
 * theme. Turning the box off in a second dialog unloads DeepL and removes its tab.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import com.formdev.flatlaf.FlatDarkLaf;

public class OptionsTest {

    @Test
    public void darkThemeAndTheDeepLSlotChosenInOptionsHoldAtTheNextStart() throws Exception {
        MainView mv = TestSupport.start();
        SwingUtilities.invokeLater(() -> new Options(mv).setVisible(true));
        Options options = (Options) TestSupport.window("Options");
        TestSupport.onEDT(() -> {
            // Changed on the event thread through onEDT; the DeepL assertions below expect the box
            // to act without OK.
            options.themeBox.setSelectedItem("Dark");
            options.deeplBox.setSelected(true);
            return null;
        });
        assertNotNull(mv.getResourceView().getDeepL());
        assertTrue(mv.getTabView().indexOfTab(ResourceView.DEEPL) != -1);
        TestSupport.click(options, "OK");
        TestSupport.waitFor("options closed", () -> !options.isShowing());
        assertEquals("Dark", AppPreferences.theme);

        // With the in-memory values overwritten, the restart can only bring back the dark look and
        // DeepL from what was stored.
        AppPreferences.theme = "Light";
        AppPreferences.mt6 = "";
        MainView next = TestSupport.restart();
        assertTrue(UIManager.getLookAndFeel() instanceof FlatDarkLaf);
        assertNotNull(next.getResourceView().getDeepL());

        // switching the slot off unloads DeepL and its tab
        SwingUtilities.invokeLater(() -> new Options(next).setVisible(true));
        Options again = (Options) TestSupport.window("Options");
        TestSupport.onEDT(() -> {
            again.deeplBox.setSelected(false);
            return null;
        });
        // Matches setMT6 with an empty name, which drops DeepL and stores "" in the mt6 slot.
        assertNull(next.getResourceView().getDeepL());
        assertEquals(-1, next.getTabView().indexOfTab(ResourceView.DEEPL));
        assertEquals("", AppPreferences.mt6);
    }
}
