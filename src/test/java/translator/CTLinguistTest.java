/*
 * Drives the CT Linguist panel of a running MainView from end to end. The tests share one window,
 * started once with AI keys and a two-entry glossary, and they run in name order from a to e. Each
 * test opens a fresh two-segment project and notes where the request log ends. It then clicks
 * buttons, types into the chat field or fires hyperlink events, and waits until the pane, the
 * matchboard or the log shows the expected text. Tests change static AppPreferences and
 * ResourceView fields directly and set them back, because later tests read the same state.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import translator.ai.CTLinguist;

/*
 * CT Linguist as ResourceView joins it, against the stand-ins of stubs/ (see README).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CTLinguistTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The log keeps growing across tests. log() returns only the bytes written after logMark.
     */
    static final File LOG = new File("stubs/run/standin.log");
    /**
     * This is a byte offset, taken as 0 when no log exists yet. log() slices the raw bytes before
     * decoding, so multi-byte characters written later stay whole.
     */
    static int logMark;
    static MainView mv;
    static Container panel;
    static JTextPane pane;

    @BeforeClass
    public static void startWithTheAIServices() throws Exception {
        // Keys for three AI services, all of them integrated, with the glossary named Terms. The
        // two tab-separated entries are where the expected "house = Haus" phrase comes from.
        mv = TestSupport.start("deepSeekGPTAPIKey=test-ai-key\ngrokGPTAPIKey=test-ai-key\nchatGPTAPIKey=test-ai-key\n"
                + "integrateALLAIs=true\nchatGPTGlossary=Terms\n", "house\tHaus", "garden\tGarten");
        // The panel is found by its tab title. Its first text pane holds the answers that
        // waitForAnswer reads.
        panel = (Container) mv.getTabView().getComponentAt(mv.getTabView().indexOfTab("CT Linguist"));
        pane = TestSupport.components(panel, JTextPane.class).get(0);
    }

    @Before
    public void openProject() throws Exception {
        logMark = LOG.exists() ? (int) LOG.length() : 0;
        // Source and target pairs: "The house is small." has no target, and "A garden." already
        // has "Ein Garten.". The prompt tests rely on both.
        File f = TestSupport.xliff(tmp.getRoot(), "The house is small.", "", "A garden.", "Ein Garten.");
        TestSupport.onEDT(() -> {
            mv.getProjectView().openProject(f);
            return null;
        });
    }

    /*
     * What the stand-in logged since this test began.
     */
    private static String log() throws Exception {
        byte[] b = Files.readAllBytes(LOG.toPath());
        // For example, if the log held 1000 bytes at the mark and now holds 1200, only the last
        // 200 bytes are decoded.
        return new String(b, logMark, b.length - logMark, StandardCharsets.UTF_8);
    }

    private static void waitForAnswer(String text) throws InterruptedException {
        TestSupport.waitFor(text, () -> TestSupport.text(pane).contains(text));
    }

    private static void chat(String text) throws Exception {
        // The panel's first text field is the chat input. postActionEvent fires its action
        // listeners as pressing Enter would.
        JTextField field = TestSupport.components(panel, JTextField.class).get(0);
        TestSupport.onEDT(() -> {
            field.setText(text);
            field.postActionEvent();
            return null;
        });
    }

    @Test
    public void aPromptsChatAndErrors() throws Exception {
        TestSupport.click(panel, "Translate this text into");
        // The expected answer carries the model name, the number of messages sent and the prompt
        // in upper case. The prompt "Translate this {source} text into {target}:" has English and
        // German filled in.
        waitForAnswer("[deepseek-chat, 2 messages] TRANSLATE THIS ENGLISH TEXT INTO GERMAN: THE HOUSE IS SMALL.");
        // the glossary's terms found in the segment went with the prompt
        assertTrue(log().contains("- Use the following phrases: house = Haus\"}"));
        // the second service answers on the matchboard
        TestSupport.waitFor("Grok on the matchboard", () -> mv.getMatchBoard().getMatches().stream()
                .anyMatch(m -> m[1].equals("Grok") && m[0].startsWith("[grok-4-fast-reasoning, 2 messages] TRANSLATE")));
        // Sends an ACTIVATED event described as "transfer" to every listener, as a click on the
        // pane's transfer link would. The answer is then expected in the target pane.
        TestSupport.onEDT(() -> {
            for (HyperlinkListener l : pane.getHyperlinkListeners()) {
                l.hyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "transfer"));
            }
            return null;
        });
        assertTrue(mv.getTargetPane().getText().startsWith("[deepseek-chat, 2 messages] TRANSLATE"));

        // chat keeps its history
        chat("Hello");
        // The counts grow from 1 to 3: the second question goes out with "Hello", its answer and
        // "Again".
        waitForAnswer("[deepseek-chat, 1 messages] HELLO");
        chat("Again");
        waitForAnswer("[deepseek-chat, 3 messages] AGAIN");
        // the matchboard shows an answer as text, as the pane does
        chat("<b>bold</b> & co");
        // Markup in the question comes back as literal characters, upper-cased, rather than being
        // rendered.
        waitForAnswer("<B>BOLD</B> & CO");
        JTextPane board = TestSupport.components(mv.getMatchBoard(), JTextPane.class).get(0);
        TestSupport.waitFor("matchboard", () -> TestSupport.text(board).contains("<B>BOLD</B> & CO"));

        // An empty key and a rejected key each give their own message, prefixed with the service
        // name. The key is restored so the cap check below can send.
        AppPreferences.deepSeekGPTAPIKey = "";
        chat("Hello");
        waitForAnswer("DeepSeek: Please set DeepSeek API key");
        AppPreferences.deepSeekGPTAPIKey = "wrong";
        chat("Hello");
        waitForAnswer("DeepSeek: ChatGPT API message: there’s an issue with your API key.");
        AppPreferences.deepSeekGPTAPIKey = "test-ai-key";

        // the trial cap
        ResourceView.MTCount = ResourceView.AILimit;
        chat("Hello");
        waitForAnswer("The trial version allows only a limited number of AI requests.");
        ResourceView.MTCount = 0;
    }

    @Test
    public void bAutomaticPromptsFollowActionAndActivation() throws Exception {
        // With these values, moving between segments sends the check-for-errors prompt, as the
        // waits below show. aiServiceActivation decides which segments qualify.
        AppPreferences.chatGPTAction = 1;
        AppPreferences.aiServiceActivation = 1; // empty target only
        AppPreferences.chatGPTDefaultPrompt = 1;
        try {
            TestSupport.onEDT(() -> {
                // At the first segment previousSegment stays put. The second segment's target "Ein
                // Garten." is not empty, so activation 1 must send nothing for it.
                mv.getProjectView().previousSegment(); // no move: stays on the first
                mv.getTargetPane().setText("");
                mv.getProjectView().nextSegment(); // "Ein Garten.": not empty
                return null;
            });
            // Absence cannot be waited for, so a fixed second gives any request time to reach the
            // log and the pane.
            Thread.sleep(1000);
            assertFalse(log().contains("A GARDEN"));
            assertFalse(TestSupport.text(pane).contains("A GARDEN"));
            AppPreferences.aiServiceActivation = 3; // below 90 %
            // Only the in-memory score changes, with store false. Moving back to the first segment
            // (score 0, below 90) sends its prompt. Returning to this unit (95) must not send one.
            mv.getProjectView().getCurrentUnit().setMatch(95, 1, false);
            TestSupport.onEDT(() -> {
                mv.getProjectView().previousSegment();
                return null;
            });
            waitForAnswer("CHECK THIS ENGLISH TEXT FOR ERRORS: THE HOUSE IS SMALL.");
            TestSupport.onEDT(() -> {
                mv.getProjectView().nextSegment();
                return null;
            });
            Thread.sleep(1000);
            assertFalse(log().contains("A GARDEN"));

            // action 2: on a source selection
            AppPreferences.chatGPTAction = 2;
            // Activation 0 leaves the segment-move triggers out, so only the source selection
            // under action 2 sends "GARDEN".
            AppPreferences.aiServiceActivation = 0;
            TestSupport.onEDT(() -> {
                mv.getResourceView().sourceSelected("garden");
                return null;
            });
            waitForAnswer("CHECK THIS ENGLISH TEXT FOR ERRORS: GARDEN");
        } finally {
            // Reset so the later tests run without automatic prompts.
            AppPreferences.chatGPTAction = 0;
            AppPreferences.aiServiceActivation = 0;
            AppPreferences.chatGPTDefaultPrompt = 0;
        }
    }

    @Test
    public void cOptionsFromThePanelAndFromOptions() throws Exception {
        TestSupport.click(panel, "Options");
        Window dlg = TestSupport.window("CT Linguist");
        JTabbedPane tabs = TestSupport.components(dlg, JTabbedPane.class).get(0);
        // The dialog opens at its first tab.
        assertEquals(0, tabs.getSelectedIndex());
        List<JCheckBox> checks = TestSupport.components(dlg, JCheckBox.class);
        TestSupport.onEDT(() -> {
            // applies at once
            checks.get(checks.size() - 1).setSelected(true);
            tabs.setSelectedIndex(6);
            TestSupport.components(dlg, JTextField.class).get(0).setText("Shorten {target} text:");
            return null;
        });
        assertEquals("CT Linguist", AppPreferences.autoTransferMT);
        TestSupport.click(dlg, "Help");
        // The help page is written to this file when it is opened. The test checks only that the
        // URL holds the expected folder path.
        File browsed = new File("stubs/run/browsed.txt");
        TestSupport.waitFor("help page", () -> browsed.exists());
        assertTrue(new String(Files.readAllBytes(browsed.toPath())).contains("/support/solutions/folders/6000242645"));
        TestSupport.click(dlg, "Cancel");
        TestSupport.waitFor("closed", () -> !dlg.isShowing());
        assertEquals("Translate this {source} text into {target}:", AppPreferences.chatGPTPromptTranslate);
        // Cancel still remembers the last tab shown, which the Options button relies on below.
        assertEquals(6, CTLinguist.selectedOptionsTab);
        // Cleared by hand because Cancel did not undo the checkbox.
        AppPreferences.autoTransferMT = "";

        // from Options: at the last tab; OK saves and refreshes the buttons and service boxes
        SwingUtilities.invokeLater(() -> new Options(mv).setVisible(true));
        Window options = TestSupport.window("Options");
        TestSupport.click(options, "CT Linguist options...");
        // Waits for a CT Linguist dialog other than the cancelled one, opened straight at tab 6.
        TestSupport.waitFor("options at the last tab", () -> {
            for (Window w : Window.getWindows()) {
                if (w != dlg && w.isShowing() && w instanceof java.awt.Dialog && "CT Linguist".equals(((java.awt.Dialog) w).getTitle())) {
                    return TestSupport.components(w, JTabbedPane.class).get(0).getSelectedIndex() == 6;
                }
            }
            return false;
        });
        Window again = TestSupport.window("CT Linguist");
        TestSupport.onEDT(() -> {
            List<JTextField> fields = TestSupport.components(again, JTextField.class);
            fields.get(0).setText("Shorten {target} text:"); // Prompt 1
            fields.get(fields.size() - 2).setText(""); // the Grok key, before its model box's editor
            return null;
        });
        TestSupport.click(again, "OK");
        TestSupport.waitFor("closed", () -> !again.isShowing());
        assertEquals("Shorten {target} text:", AppPreferences.chatGPTPromptTranslate);
        // The prompt "Shorten {target} text:" gives a panel button labelled "Shorten text".
        // Blanking the Grok key removes Grok's button.
        assertTrue(TestSupport.button(panel, "Shorten text") != null);
        assertNull(TestSupport.button(panel, "Grok"));
        // Closes the Options window opened through invokeLater above.
        TestSupport.click(options, "Cancel");
    }

    @Test
    public void dSpeakAndSpokenAnswers() throws Exception {
        AppPreferences.chatGPTVoiceTTS = 3; // onyx
        // Model 1 leads to "tts-1-hd" in the request below. Voice 3 leads to "onyx".
        AppPreferences.chatGPTModelTTS = 1;
        TestSupport.click(panel, "Speak");
        // The log records method, host and path, and JSON body. The input is the current segment's
        // source.
        String request = "POST api.openai.com/v1/audio/speech {\"model\": \"tts-1-hd\", \"input\": \"The house is small.\", \"voice\": \"onyx\"}";
        TestSupport.waitFor("speech", () -> {
            try {
                return log().contains(request);
            } catch (Exception ex) {
                return false;
            }
        });
        TestSupport.waitFor("speech played", () -> {
            try {
                return log().contains("bytes of audio/mpeg");
            } catch (Exception ex) {
                return false;
            }
        });
        // Lets late log lines arrive before the speech requests are counted. The count taken after
        // the second click must be the same.
        Thread.sleep(500);
        int requests = log().split("/v1/audio/speech").length;
        // a repeat plays from the cache
        TestSupport.click(panel, "Speak");
        Thread.sleep(1000);
        assertEquals(requests, log().split("/v1/audio/speech").length);
        assertFalse(TestSupport.text(pane).contains("error"));

        // Makes answers spoken: the speech request's input starts with the answer's
        // "[deepseek-chat" prefix. Set back to -1 in finally.
        AppPreferences.chatGPTSpeak = 1;
        try {
            chat("Say it");
            waitForAnswer("SAY IT");
            TestSupport.waitFor("answer spoken", () -> {
                try {
                    return log().contains("\"input\": \"[deepseek-chat");
                } catch (Exception ex) {
                    return false;
                }
            });
        } finally {
            AppPreferences.chatGPTSpeak = -1;
        }
    }

    @Test
    public void eVoicePromptIsRecordedSentAndAnswered() throws Exception {
        TestSupport.click(panel, "Voice");
        // Recording has started once the button's label changes to "Stop recording".
        TestSupport.waitFor("recording", () -> TestSupport.button(panel, "Stop recording") != null);
        // speech played into the speakers reaches the microphone
        new ProcessBuilder("espeak-ng", "Please translate this").start().waitFor();
        TestSupport.click(panel, "Stop recording");
        // (?s) lets .* span line breaks. The duration is any number starting with 1 to 9, so a
        // zero-length recording fails.
        TestSupport.waitFor("transcript", () -> TestSupport.text(pane).matches("(?s).*\\[gpt-4o-mini-audio-preview, 2 messages\\] "
                + "THE HOUSE IS SMALL\\. AUDIO MESSAGE OF [1-9][0-9.]* SECONDS.*"));
        // The request asked for both text and audio output.
        assertTrue(log().contains("\"modalities\": [\"text\", \"audio\"]"));
    }
}
