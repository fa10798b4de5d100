/*
 * Exercises the DeepL machine translation panel inside a running MainView. The class starts the
 * program once with DeepL as an MT service and a Demo glossary, and writes three empty glossary
 * files. It then restarts so the files are read, and keeps the DeepL object for every test. Tests
 * open small XLIFF projects and drive search, apply and the options dialog, either directly or
 * through pop-up menu items and hyperlink events. They check the MT pane, the matchboard, the
 * target pane, written files and ResourceView.MTCount. Each test restores the preferences and
 * language pair it changes, so the next one starts from the same state.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.rules.TemporaryFolder;

import translator.mt.DeepL;
import translator.xliff.XLIFFUnit;

/*
 * DeepL as ResourceView joins it, against the stand-in of stubs/ (see README).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the error paths last: each blocks the service for 4 s
public class DeepLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static MainView mv;
    static DeepL dl;

    @BeforeClass
    public static void startWithDeepL() throws Exception {
        // no domain set: the requests go to the API's own
        MainView first = TestSupport.start("mt6=DeepL MT\ndeeplAPIKey=test-deepl-key\ndeeplAPIGlossary=Demo\ndeeplAPIDomain=\n");
        // glossaries for Add term, read at the next start
        for (String name : new String[]{"Zeta", "Mid", "Alpha"}) {
            // The files are written in the order Zeta, Mid, Alpha, which is not name order. This
            // lets the Add term test tell that Alpha was chosen as first by name, not as first
            // written.
            Files.write(new File(AppPreferences.packagePath + "/resources/glossaries/" + name + ".txt").toPath(), new byte[0]);
        }
        // The restarted window replaces the first one, which is then disposed on the event
        // dispatch thread.
        mv = TestSupport.restart();
        SwingUtilities.invokeAndWait(first::dispose);
        dl = mv.getResourceView().getDeepL();
        // the glossaries load at start
        TestSupport.waitFor("glossary", () -> "Demo".equals(dl.getGlossaryName()));
    }

    private void open(String... pairs) throws Exception {
        // The arguments alternate between source and target, one pair per trans-unit.
        File f = TestSupport.xliff(tmp.getRoot(), pairs);
        TestSupport.onEDT(() -> {
            mv.getProjectView().openProject(f);
            return null;
        });
    }

    private static String pane() {
        return TestSupport.text(dl.getMTPane());
    }

    /*
     * Sends the query until the pane shows the text: calls are dropped while an earlier
     * request still blocks the service.
     */
    private static void searchUntil(String query, String shown) throws Exception {
        TestSupport.waitFor(shown, () -> {
            // Checking first avoids sending another request once the text is already shown.
            if (pane().contains(shown)) {
                return true;
            }
            dl.search(query, null);
            try {
                // 300 ms between tries. An interrupt only shortens the pause.
                Thread.sleep(300);
            } catch (InterruptedException ex) {
            }
            return pane().contains(shown);
        });
    }

    private static void link(String href) throws Exception {
        TestSupport.onEDT(() -> {
            // The cast reaches getHyperlinkListeners, which getMTPane's declared type lacks. Every
            // listener gets the same ACTIVATED event, as a link click would.
            for (HyperlinkListener l : ((javax.swing.JEditorPane) dl.getMTPane()).getHyperlinkListeners()) {
                l.hyperlinkUpdate(new HyperlinkEvent(dl.getMTPane(), HyperlinkEvent.EventType.ACTIVATED, null, href));
            }
            return null;
        });
    }

    private static java.awt.Window options() throws Exception {
        // invokeLater keeps the test thread free while setOptions shows its dialog. The dialog is
        // then found by its title.
        SwingUtilities.invokeLater(() -> dl.setOptions(mv));
        return TestSupport.window(ResourceView.DEEPL);
    }

    private static boolean hasMatch(String text) {
        // Matches compare by m[0], the translation text.
        return mv.getMatchBoard().getMatches().stream().anyMatch(m -> m[0].equals(text));
    }

    private static void popUp(String item) throws Exception {
        TestSupport.onEDT(() -> {
            // The DeepL tab is selected first so the pane is showing. A right-button press at
            // (5,5), flagged as a popup trigger, then opens its menu.
            mv.getTabView().setSelectedIndex(mv.getTabView().indexOfTab(ResourceView.DEEPL));
            JTextComponent p = dl.getMTPane();
            p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        TestSupport.clickAnywhere(item);
    }

    /*
     * Create TMX memory from the pop-up menu: the saved memory's text (its file is removed).
     */
    private static String createTmxMemory() throws Exception {
        File tmx = new File(AppPreferences.packagePath + "/resources/memories/project_MT.tmx");
        popUp("Create TMX memory");
        // The file is deleted after each read, so this wait cannot succeed on a memory left by an
        // earlier call.
        TestSupport.waitFor("memory saved", () -> tmx.exists());
        try {
            return new String(Files.readAllBytes(tmx.toPath()), StandardCharsets.UTF_8);
        } finally {
            tmx.delete();
        }
    }

    @Test
    public void eachOpenedSegmentIsTranslatedListedAndTransferred() throws Exception {
        // Three units: two with empty targets and one, "The translator reads.", with "Der Leser".
        // The service answers by replacing known words, so house gives Haus and translator gives
        // Übersetzer.
        open("The house is small.", "", "The translator reads.", "Der Leser", "A house.", "");
        TestSupport.waitFor("translation", () -> hasMatch("The Haus is small."));
        assertTrue(pane().contains("The Haus is small."));
        link("transfer");
        assertEquals("The Haus is small.", mv.getTargetPane().getText());
        XLIFFUnit unit = mv.getProjectView().getCurrentUnit();
        // The transfer stores the match as score -1 and type 4, the MT pair from
        // XLIFFUnit.setMatch.
        assertEquals(-1, unit.getMatchScore());
        assertEquals(4, unit.getMatchType());

        // automatic transfer, switched on in the pop-up menu, leaves a target alone
        popUp("Automatic transfer to target segments");
        // The same menu item switches automatic transfer on and off. While it is on, the
        // preference holds "DL".
        TestSupport.waitFor("automatic transfer", () -> AppPreferences.autoTransferMT.equals("DL"));
        TestSupport.onEDT(() -> {
            mv.getProjectView().nextSegment();
            return null;
        });
        TestSupport.waitFor("translation", () -> hasMatch("The Übersetzer reads."));
        // The target already held "Der Leser" and is kept. Only the next, empty unit receives "A
        // Haus." below.
        assertEquals("Der Leser", mv.getTargetPane().getText());
        TestSupport.onEDT(() -> {
            mv.getProjectView().nextSegment();
            return null;
        });
        TestSupport.waitFor("automatic transfer", () -> mv.getTargetPane().getText().equals("A Haus."));
        popUp("Automatic transfer to target segments");
        TestSupport.waitFor("automatic transfer off", () -> AppPreferences.autoTransferMT.isEmpty());

        // team auto-assembling also shows the translation before refinement, with its own link
        popUp("Team auto-assembling with MT");
        TestSupport.waitFor("team auto-assembling", () -> AppPreferences.correctAA);
        try {
            // both versions shown as text
            searchUntil("Stop , please <b> & <br now", "Stop, please <b> & <br now");
            assertTrue(pane().contains("Stop , please <b> & <br now"));
            link("transfer2");
            assertEquals("Stop , please <b> & <br now", mv.getTargetPane().getText());
        } finally {
            popUp("Team auto-assembling with MT");
            TestSupport.waitFor("team auto-assembling off", () -> !AppPreferences.correctAA);
        }
    }

    @Test
    public void optionsSetThePairGlossaryAndBlock() throws Exception {
        java.awt.Window dlg = options();
        List<JComboBox> boxes = TestSupport.components(dlg, JComboBox.class);
        TestSupport.onEDT(() -> {
            // Combo box 1 holds formality: "More formal" is stored as 1. Box 3 holds the target
            // language, and box 4 the glossary, filled by Load glossaries.
            boxes.get(1).setSelectedItem("More formal");
            // the third text field: after the key and the domain box's editor
            TestSupport.components(dlg, JTextField.class).get(2).setText("Be brief.");
            boxes.get(3).setSelectedItem("French");
            TestSupport.button(dlg, "Load glossaries").doClick();
            boxes.get(4).setSelectedItem("Tech");
            // The first checkbox blocks new glossary entries, as newEntriesBlocked confirms after
            // OK.
            TestSupport.components(dlg, JCheckBox.class).get(0).setSelected(true);
            return null;
        });
        TestSupport.click(dlg, "OK");
        TestSupport.waitFor("options applied", () -> !dlg.isShowing());
        assertEquals(1, AppPreferences.deeplAPIFormality);
        assertEquals("Be brief.", AppPreferences.deeplAPIInstructions);
        assertEquals("French", AppPreferences.mtTarget6);
        assertEquals("Tech", AppPreferences.deeplAPIGlossary);
        assertTrue(dl.newEntriesBlocked());
        assertEquals("Tech", dl.getGlossaryName());
        try {
            // the French glossary now serves the requests
            searchUntil("Close the window", "Close the fenêtre");

            // Cancel discards a key that Load glossaries tried
            java.awt.Window cancelled = options();
            TestSupport.onEDT(() -> {
                // The wrong key is used only to load glossaries. After Cancel the next search
                // still succeeds, so the key in use is unchanged.
                TestSupport.components(cancelled, JTextField.class).get(0).setText("wrong");
                TestSupport.button(cancelled, "Load glossaries").doClick();
                return null;
            });
            TestSupport.click(cancelled, "Cancel");
            searchUntil("Open the window", "Open the fenêtre");

            // glossary None: none in use
            java.awt.Window none = options();
            TestSupport.onEDT(() -> {
                TestSupport.components(none, JComboBox.class).get(4).setSelectedItem("None");
                return null;
            });
            TestSupport.click(none, "OK");
            // With no glossary, "window" stays untranslated, and the reopened dialog's label says
            // so.
            searchUntil("Shut the window", "Shut the window");
            java.awt.Window reopened = options();
            assertTrue(TestSupport.components(reopened, javax.swing.JLabel.class).stream().anyMatch(l -> l.getText().equals("Glossary in use: none")));
            TestSupport.click(reopened, "Cancel");
        } finally {
            TestSupport.onEDT(() -> {
                // Returns to English-German, unblocked, with the Demo glossary applied again, so
                // later tests get the original answers.
                dl.setLanguagePair("English", "German");
                dl.blockNewEntries(false);
                AppPreferences.deeplAPIGlossary = "Demo";
                dl.setAPIGlossary();
                return null;
            });
        }
    }

    @Test
    public void addTermReachesTheGlossaryFileAndDeepLUnlessBlocked() throws Exception {
        // a new term each run: the stand-in keeps added entries while it runs
        String tag = Long.toString(System.nanoTime() % 1000000, 36), term = "dog" + tag, translation = "Hund" + tag;
        open("The " + term + " sleeps.", "Der " + translation + " schläft.");
        // the segment's own request first
        searchUntil("The " + term + " sleeps.", "sleeps.");
        TestSupport.onEDT(() -> {
            // "The " and "Der " are four characters each, so these ranges select exactly the term
            // and its translation.
            mv.getSourcePane().select(4, 4 + term.length());
            mv.getTargetPane().select(4, 4 + translation.length());
            return null;
        });
        TestSupport.clickAnywhere("Add term");
        // the first glossary by name
        File glossary = new File(AppPreferences.packagePath + "/resources/glossaries/Alpha.txt");
        // Alpha, first by name, receives the entry. The next search shows DeepL translating the
        // term.
        TestSupport.waitFor("glossary entry", () -> mv.getResourceView().getGlossary("Alpha").getTerms(term).size() == 1);
        assertTrue(new String(Files.readAllBytes(glossary.toPath()), StandardCharsets.UTF_8).contains(term + "\t" + translation + "\n"));
        searchUntil("A big " + term, "A big " + translation);

        dl.blockNewEntries(true);
        TestSupport.onEDT(() -> {
            // After "The " and the term and a space, the source offset is 5 plus the term's
            // length, and "sleeps" ends 6 characters later. On the target side "schläft" ends 7
            // characters after its start.
            mv.getSourcePane().select(5 + term.length(), 11 + term.length());
            mv.getTargetPane().select(5 + translation.length(), 12 + translation.length());
            return null;
        });
        TestSupport.clickAnywhere("Add term");
        // The entry still reaches the first glossary, but while blocked DeepL leaves "It sleeps"
        // untranslated.
        TestSupport.waitFor("glossary entry", () -> mv.getResourceView().getGlossaries().get(0).getTerms("sleeps").size() == 1);
        searchUntil("It sleeps", "It sleeps");
        dl.blockNewEntries(false);
    }

    @Test
    public void createTmxMemoryTranslatesEveryTranslatableUnit() throws Exception {
        // The "#status=500" source makes its request fail. "Fish &amp; chips" tests that escaping
        // happens only once in the memory.
        open("One house.", "", "Fish &amp; chips", "", "#status=500", "");
        TestSupport.waitFor("translation", () -> hasMatch("One Haus."));
        popUp("Automatic transfer to target segments");
        TestSupport.waitFor("automatic transfer", () -> AppPreferences.autoTransferMT.equals("DL"));
        try {
            String text = createTmxMemory();
            assertTrue(text.contains("<seg>One Haus.</seg>"));
            // source and target escaped once; the failed unit left out
            assertTrue(text.contains("<seg>Fish &amp; chips</seg>"));
            assertFalse(text.contains("&amp;amp;") || text.contains("#status"));
            // A progress bar is shown during the run and removed when it ends.
            TestSupport.waitFor("progress bar removed", () -> TestSupport.components(mv, JProgressBar.class).isEmpty());
            // the open segment is left as it was
            assertEquals("", mv.getTargetPane().getText());
            // The board still holds just the open segment's own match. The run over all units does
            // not add to it.
            assertEquals(1, mv.getMatchBoard().getMatches().size());
            // the failed last unit does not stop the service
            TestSupport.onEDT(() -> {
                mv.getProjectView().nextSegment();
                return null;
            });
            // With automatic transfer on, the next segment is filled even though the last unit's
            // request failed.
            TestSupport.waitFor("next segment translated", () -> mv.getTargetPane().getText().equals("Fish & chips"));
        } finally {
            popUp("Automatic transfer to target segments");
            TestSupport.waitFor("automatic transfer off", () -> AppPreferences.autoTransferMT.isEmpty());
        }

        // run while the open segment's request is still out: each keeps its own translation
        open("#delay=1500 Slow house.", "", "A small house.", "");
        String text = createTmxMemory();
        assertTrue(text.contains("<seg>#delay=1500 Slow Haus.</seg>") && text.contains("<seg>A small Haus.</seg>"));
        TestSupport.onEDT(() -> {
            dl.apply(false); // Ctrl+M
            return null;
        });
        assertEquals("#delay=1500 Slow Haus.", mv.getTargetPane().getText());
    }

    @Test
    public void zErrorsCacheAndTrialCap() throws Exception {
        // Status 456 shows the quota message. Each error blocks the service for a while, which is
        // why searchUntil retries.
        searchUntil("#status=456", "Quota exceeded. The character limit has been reached.");
        // Ctrl+M after a failed request leaves the target alone
        TestSupport.onEDT(() -> {
            mv.getTargetPane().setText("Mein Haus");
            dl.apply(false);
            return null;
        });
        assertEquals("Mein Haus", mv.getTargetPane().getText());
        searchUntil("#status=500", "The server error. Please try again later.");
        dl.setAPIKey("wrong");
        searchUntil("Hello", "Authorization failed. Please supply a valid auth_key parameter.");
        dl.setAPIKey(null);
        searchUntil("Hello", "Please set the DeepL API key!");
        dl.setAPIKey("test-deepl-key");
        searchUntil("My house", "My Haus");
        // a repeat comes from the cache
        int count = ResourceView.MTCount;
        searchUntil("Your house", "Your Haus");
        searchUntil("My house", "My Haus");
        assertEquals(count + 1, ResourceView.MTCount);
        // without a key no unit gets the last translation
        dl.setAPIKey(null);
        // With no key, no unit gets the last translation, so the memory has no tu element.
        assertFalse(createTmxMemory().contains("<tu>"));
        dl.setAPIKey("test-deepl-key");
        // past the trial cap nothing is sent, transferred or put into a memory
        TestSupport.onEDT(() -> {
            mv.getTargetPane().setText("");
            return null;
        });
        // At the cap, nothing is sent, Ctrl+M leaves the empty target alone, the memory stays
        // empty and MTCount does not move.
        ResourceView.MTCount = ResourceView.AILimit;
        dl.search("Our house", null);
        // Nothing can be waited for, so a fixed pause gives any answer time to appear.
        Thread.sleep(1500);
        assertFalse(pane().contains("Our Haus"));
        TestSupport.onEDT(() -> {
            dl.apply(false); // Ctrl+M
            return null;
        });
        assertEquals("", mv.getTargetPane().getText());
        assertFalse(createTmxMemory().contains("<tu>"));
        assertEquals(ResourceView.AILimit, ResourceView.MTCount);
        // Reset so later tests and runs start below the cap.
        ResourceView.MTCount = 0;
    }
}
