/*
 * Builds a resource tab that sends source text, with a chosen prompt and optional glossary terms,
 * to the ticked AI services and shows the first reply as a link that copies it into the target
 * pane. Requests run on a MySwingWorker: construct makes the network calls off the event thread,
 * and finished updates the pane. The pane is rebuilt from the rows string on every show, so
 * showText and finished reset rows first. The answer field is shared by the link, auto transfer,
 * Speak and Voice. setMainView must run before segment or selection events, because it creates the
 * pane and the service boxes.
 */
package translator.ai;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.scene.media.AudioClip;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.LanguageCodes;
import translator.MainView;
import translator.MySwingWorker;
import translator.Options;
import translator.ResourceView;
import translator.XMLHelper;
import translator.html.CTHTMLEditorKit;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;
import translator.ui.kodo.KodoButton;
import translator.xliff.XLIFFUnit;

/**
 * The CT Linguist resource tab. Prompt buttons and a chat field send text to the ticked AI
 * services (DeepSeek, Grok); the first ticked one answers in the pane, the others go to the
 * matchboard. Speak and Voice buttons use the first service's speech calls.
 */
public class CTLinguist {

    public static int selectedOptionsTab = 0;
    /**
     * Indexed by AppPreferences.chatGPTVoiceTTS in say, so that preference must stay within 0 to
     * 5.
     */
    private static final String[] VOICES = {"alloy", "echo", "fable", "onyx", "nova", "shimmer"};

    private MainView mainView;
    private JTextPane pane;
    private JPanel servicesPanel;
    private JButton voiceButton;
    /**
     * One button for each of the twelve prompts: index 0 holds the translate prompt, 1 the check
     * prompt, and 2 to 11 the prompts M1 to M10.
     */
    private final JButton[] promptButtons = new JButton[12];
    /**
     * Rebuilt by addAIServiceCheckBoxes. List order decides which service is first: the DeepSeek
     * box comes before the Grok box when both have keys.
     */
    private final List<JCheckBox> boxes = new ArrayList<>();
    private final DeepSeekAPI deepSeek = new DeepSeekAPI();
    private final GrokAPI grok = new GrokAPI();
    /**
     * Chat history of the first service: user text to answer, the last three pairs.
     */
    private final LinkedHashMap<String, String> history = new LinkedHashMap<>();
    private String[] prompts;
    /**
     * answer is the reply last shown as a transfer link; rows collects the HTML table rows
     * currently in the pane.
     */
    private String answer, rows = "";
    /**
     * Non-null while the microphone is recording; voice uses it to tell a start press from a stop
     * press.
     */
    private TargetDataLine line;
    private AudioClip clip;

    public CTLinguist() {
        // Loads the prompts before setMainView, whose setButtonsText reads them.
        setPrompts();
    }

    public String getName() {
        return "CT Linguist";
    }

    /**
     * Resolved on each call against the user locale held in the preferences.
     */
    private static String bundle(String key) {
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    /**
     * Builds the tab: prompt buttons above the answer pane, the chat field, service boxes and
     * the Speak, Voice and Options buttons below it.
     */
    public void setMainView(MainView mv) {
        mainView = mv;
        GridPanel panel = new GridPanel();
        panel.setLayout(new BorderLayout());
        panel.setOpaque(false);

        JPanel promptsPanel = new JPanel(new GridLayout(0, 6));
        promptsPanel.setOpaque(false);
        for (int i = 0; i < 12; i++) {
            // n is an effectively final copy of i, because the lambda cannot capture the changing
            // loop variable.
            final int n = i;
            promptButtons[i] = button("", e -> promptSource(n));
            promptsPanel.add(promptButtons[i]);
        }
        // Labels are set only after all twelve buttons exist, because setButtonsText stops at the
        // first null button.
        setButtonsText();

        pane = new JTextPane();
        // The kit is registered before the content type is set, so switching to text/html installs
        // this kit and not the default one.
        pane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
        pane.addHyperlinkListener(e -> {
            // Only the link with href "transfer", as written by finished and voice, copies the
            // answer; apply(false) also overwrites a non-empty target.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && "transfer".equals(e.getDescription())) {
                apply(false);
            }
        });

        JTextField chatField = new JTextField();
        chatField.addActionListener(e -> {
            String s = chatField.getText().trim();
            // Blank input sends nothing. Chat mode passes no glossary terms.
            if (s.length() > 0) {
                chatField.setText("");
                send(s, null, true);
            }
        });
        JPanel chatPanel = new JPanel(new BorderLayout(5, 0));
        chatPanel.setOpaque(false);
        chatPanel.add(new JLabel(bundle("CHAT") + ":"), BorderLayout.WEST);
        chatPanel.add(chatField, BorderLayout.CENTER);

        servicesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        servicesPanel.setOpaque(false);
        addAIServiceCheckBoxes();
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setOpaque(false);
        buttons.add(button(bundle("SPEAK"), e -> speakSelected()));
        voiceButton = button(bundle("VOICE"), e -> voice());
        buttons.add(voiceButton);
        buttons.add(button(bundle("OPTIONS"), e -> {
            CTLinguistOptions dlg = new CTLinguistOptions(mainView, this);
            dlg.setLocationRelativeTo(mainView);
            dlg.setVisible(true);
        }));
        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        south.add(chatPanel, BorderLayout.NORTH);
        south.add(servicesPanel, BorderLayout.WEST);
        south.add(buttons, BorderLayout.EAST);

        panel.add(promptsPanel, BorderLayout.NORTH);
        panel.add(new JScrollPane(pane), BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);
        // Registers the tab under getName(); TabView ignores the resource argument.
        mv.getTabView().addTab(this, getName(), panel);
    }

    private JButton button(String title, ActionListener l) {
        JButton b = new KodoButton(title);
        b.setBackground(mainView.getMainPanelBackgroundColor());
        b.setForeground(new Color(AppPreferences.toolBarsForeground));
        b.addActionListener(l);
        return b;
    }

    public void setOptions(Options options, int tabIndex) {
        CTLinguistOptions dlg = new CTLinguistOptions(options, this, tabIndex);
        dlg.setLocationRelativeTo(options);
        dlg.setVisible(true);
    }

    public void setPrompts() {
        prompts = new String[]{AppPreferences.chatGPTPromptTranslate, AppPreferences.chatGPTPromptCheck,
            AppPreferences.chatGPTPromptM1, AppPreferences.chatGPTPromptM2, AppPreferences.chatGPTPromptM3,
            AppPreferences.chatGPTPromptM4, AppPreferences.chatGPTPromptM5, AppPreferences.chatGPTPromptM6,
            AppPreferences.chatGPTPromptM7, AppPreferences.chatGPTPromptM8, AppPreferences.chatGPTPromptM9,
            AppPreferences.chatGPTPromptM10};
    }

    /**
     * Labels each prompt button with the first four words of its prompt (without placeholders
     * and colons); the full prompt is the tool tip.
     */
    public void setButtonsText() {
        // Stops at the first null button, so a call made before setMainView has built the buttons
        // changes nothing.
        for (int i = 0; i < 12 && promptButtons[i] != null; i++) {
            // Example: "Translate from {source} to {target}:" loses both placeholders and the
            // colon, leaving "Translate from  to"; splitting on whitespace gives three words, so
            // the label is "Translate from to".
            String[] w = prompts[i].replaceAll("\\{\\w+\\}|:", "").trim().split("\\s+");
            String label = String.join(" ", java.util.Arrays.copyOf(w, Math.min(4, w.length)));
            // An empty prompt splits into one empty string, so the label is empty and the numbered
            // fallback is used, for example "Prompt 3" for index 2.
            promptButtons[i].setText(label.isEmpty() ? "Prompt " + (i + 1) : label);
            promptButtons[i].setToolTipText(prompts[i]);
        }
    }

    /**
     * One ticked box for each service that has a key; the box holds its service.
     */
    public void addAIServiceCheckBoxes() {
        // Does nothing until setMainView has created the panel; setMainView then calls it itself.
        if (servicesPanel == null) {
            return;
        }
        servicesPanel.removeAll();
        boxes.clear();
        // A service gets a box only when its key preference is non-empty, so clearing a key and
        // calling this again drops that box.
        if (AppPreferences.deepSeekGPTAPIKey.length() > 0) {
            addBox("DeepSeek", deepSeek);
        }
        if (AppPreferences.grokGPTAPIKey.length() > 0) {
            addBox("Grok", grok);
        }
        servicesPanel.revalidate();
        servicesPanel.repaint();
    }

    private void addBox(String name, Object api) {
        JCheckBox box = new JCheckBox(name, true);
        box.setOpaque(false);
        // The client property lets send, say, voice and error tell which API object a ticked box
        // stands for.
        box.putClientProperty("api", api);
        boxes.add(box);
        servicesPanel.add(box);
    }

    public void segmentOpened(String source) {
        // Cleared first, so apply does nothing until a new reply arrives.
        answer = null;
        // chatGPTAction 1 prompts on each opened segment and 2 on source selections (see
        // sourceSelected); any other value waits for a button press.
        if (AppPreferences.chatGPTAction == 1 && activated()) {
            prompt(AppPreferences.chatGPTDefaultPrompt, source);
        }
    }

    public void sourceSelected(String selection) {
        if (AppPreferences.chatGPTAction == 2 && activated()) {
            prompt(AppPreferences.chatGPTDefaultPrompt, selection);
        }
    }

    /**
     * aiServiceActivation: 0 always, 1 empty target, 2-5 below 100/90/80/70 % (an MT match
     * counts as 0).
     */
    private boolean activated() {
        int a = AppPreferences.aiServiceActivation;
        if (a == 1) {
            return mainView.getTargetPane().getText().isEmpty();
        }
        XLIFFUnit unit = a < 2 ? null : mainView.getProjectView().getCurrentUnit();
        // Example: a=3 picks the threshold at index 1, which is 90, so a score of 85 activates and
        // 95 does not; a negative score counts as 0. When a is 0, or no unit is open, the unit is
        // null and the result is true.
        return unit == null || Math.max(0, unit.getMatchScore()) < new int[]{100, 90, 80, 70}[a - 2];
    }

    private void promptSource(int n) {
        String s = mainView.getSourcePane().getSelectedText();
        // Uses the selected part of the source pane, or else the whole source text.
        prompt(n, s != null ? s : mainView.getSourcePane().getText());
    }

    /**
     * Sends the text with prompt n and, when a glossary is chosen, its terms found in the text.
     */
    private void prompt(int n, String source) {
        // Null or empty text sends nothing, which covers sourceSelected with no selection.
        if (source == null || source.isEmpty()) {
            return;
        }
        // Inline tags are stripped first, so the glossary lookup and the request see only plain
        // text.
        String text = XMLHelper.parseTags(source);
        // {source} and {target} are filled from LanguageCodes, which ProjectView sets when a
        // project opens.
        String p = prompts[n].replace("{source}", LanguageCodes.sourceLanguage).replace("{target}", LanguageCodes.targetLanguage);
        String terms = null;
        // The preference value "None" means no glossary, and an unknown name also makes
        // getGlossary return null.
        GlossaryResource g = AppPreferences.chatGPTGlossary.equals("None") ? null
                : mainView.getResourceView().getGlossary(AppPreferences.chatGPTGlossary);
        if (g != null) {
            StringBuilder sb = new StringBuilder();
            for (String[] t : g.getTerms(text)) {
                // Example: two matching terms give "a = b; c = d". No matches leave an empty
                // string, which is still sent as terms.
                sb.append(sb.length() > 0 ? "; " : "").append(t[0]).append(" = ").append(t[1]);
            }
            terms = sb.toString();
        }
        // Prompt and text are joined by a newline. false marks a prompt request, so its reply may
        // be auto transferred and is not added to the history.
        send(p + "\n" + text, terms, false);
    }

    private boolean limited() {
        // Only trial versions are capped: once MTCount reaches AILimit, send, say and voice stop
        // here and show the limit text.
        if (AppPreferences.isTrialVersion && ResourceView.MTCount >= ResourceView.AILimit) {
            showText(bundle("AI LIMIT"));
            return true;
        }
        return false;
    }

    private List<JCheckBox> ticked() {
        List<JCheckBox> l = new ArrayList<>();
        for (JCheckBox b : boxes) {
            if (b.isSelected()) {
                l.add(b);
            }
        }
        // An empty result already shows the no-service message, so callers just return.
        if (l.isEmpty()) {
            showText(bundle("NO AI SERVICE"));
        }
        return l;
    }

    /**
     * Asks every ticked service at once off the event thread. The first one answers in the
     * pane (chat answers join the history), the others go to the matchboard; failures are listed
     * in the pane.
     */
    private void send(String text, String terms, boolean chatMode) {
        List<JCheckBox> on = ticked();
        if (on.isEmpty() || limited()) {
            return;
        }
        showText(bundle("WAITING"));
        // One slot per ticked box, filled by index from the parallel tasks, so no two tasks write
        // the same element.
        String[] answers = new String[on.size()], errors = new String[on.size()];
        // The workers get a copy of the history taken now; the pair added in finished reaches only
        // later requests.
        LinkedHashMap<String, String> h = new LinkedHashMap<>(history);
        new MySwingWorker() {
            @Override
            public Object construct() {
                // Each service is asked in its own parallel task, and forEach returns only after
                // every task has answered or failed.
                IntStream.range(0, answers.length).parallel().forEach(i -> {
                    Object api = on.get(i).getClientProperty("api");
                    try {
                        // Any API object that is not a GrokAPI is handled as the DeepSeekAPI.
                        answers[i] = api instanceof GrokAPI ? grok.chat(text, terms, chatMode, h)
                                : deepSeek.chat(text, terms, chatMode, h);
                    } catch (Exception ex) {
                        errors[i] = on.get(i).getText() + ": " + error(api, ex);
                    }
                });
                // counted here, not on the parallel threads, so that no request is lost
                ResourceView.MTCount += (int) java.util.Arrays.stream(answers).filter(a -> a != null).count();
                return null;
            }

            @Override
            public void finished() {
                // Rows are reset so this reply replaces the waiting message.
                rows = "";
                // Only the first ticked service's reply goes to the pane. When that service fails,
                // answer keeps its previous value and only error rows appear.
                if (answers[0] != null) {
                    answer = answers[0];
                    if (chatMode) {
                        history.put(text, answer);
                        // The map keeps insertion order, so the first key is the oldest pair;
                        // adding a fourth pair evicts it. Asking the same text again overwrites
                        // its entry in place without moving it.
                        if (history.size() > 3) {
                            history.remove(history.keySet().iterator().next());
                        }
                    }
                    show("<a class=\"altHref\" href=\"transfer\">" + HTMLFormat.text(answer) + "</a>");
                    // Auto transfer happens only for prompt requests and only when this resource
                    // is the preferred auto-transfer source; apply(true) also skips a non-empty
                    // target.
                    if (!chatMode && AppPreferences.autoTransferMT.equals(getName())) {
                        apply(true);
                    }
                    if (AppPreferences.chatGPTSpeak == 1) {
                        say(answer);
                    }
                }
                for (int i = 0; i < answers.length; i++) {
                    if (errors[i] != null) {
                        show(HTMLFormat.text(errors[i]));
                    } else if (i > 0 && AppPreferences.integrateALLAIs) {
                        // Replies of the other services reach the matchboard only when
                        // integrateALLAIs is set; otherwise they are not shown.
                        mainView.getMatchBoard().setMTMatch(answers[i], on.get(i).getText(), "AI");
                    }
                }
            }
        }.start();
    }

    private static String error(Object api, Exception ex) {
        // The API object's stored error is preferred; when it has none, the exception message is
        // used.
        String e = api instanceof GrokAPI ? ((GrokAPI) api).getError() : ((DeepSeekAPI) api).getError();
        return e != null ? e : ex.getMessage();
    }

    private void showText(String s) {
        // Starts a fresh table, so the text replaces whatever the pane showed.
        rows = "";
        show(HTMLFormat.text(s));
    }

    /**
     * Adds a row to the pane.
     */
    private void show(String row) {
        // Rows build up until showText, finished or voice resets them, and the whole document is
        // rebuilt from them on each call.
        rows += "<tr><td><p>" + row + "</p></td></tr>";
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        try {
            doc.setInnerHTML(doc.getDefaultRootElement(), "<html>" + HTMLFormat.glossaryStyles
                    + "<body><table width=98% border=0 cellspacing=2 cellpadding=10>" + rows + "</table></body></html>");
            // Moving the caret to 0 scrolls the rebuilt pane back to the top.
            pane.setCaretPosition(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts the answer into the target pane; automatically only into an empty target.
     */
    public void apply(boolean auto) {
        if (answer == null || mainView == null) {
            return;
        }
        JTextPane target = mainView.getTargetPane();
        // Automatic transfer skips a non-empty target; a link click, with auto false, overwrites
        // it.
        if (auto && !target.getText().isEmpty()) {
            return;
        }
        target.setText(answer);
        mainView.getTargetView().setEdited(true);
    }

    private void speakSelected() {
        JTextPane s = mainView.getSourcePane(), t = mainView.getTargetPane();
        // ttsSpeak 1 speaks the target, 2 the source selection or else the target selection, 3 the
        // last AI answer, and any other value the source without tags.
        switch (AppPreferences.ttsSpeak) {
            case 1 -> say(t.getText());
            case 2 -> say(s.getSelectedText() != null ? s.getSelectedText() : t.getSelectedText());
            case 3 -> say(answer);
            default -> say(XMLHelper.parseTags(s.getText()));
        }
    }

    /**
     * Speaks the text through the first ticked service with the chosen voice and audio model.
     */
    private void say(String text) {
        List<JCheckBox> on = ticked();
        // Empty text, no ticked service or the trial cap stop the call before any worker starts.
        if (text == null || text.isEmpty() || on.isEmpty() || limited()) {
            return;
        }
        Object api = on.get(0).getClientProperty("api");
        // chatGPTModelTTS 1 picks "tts-1-hd"; any other value picks "tts-1".
        String voice = VOICES[AppPreferences.chatGPTVoiceTTS], model = AppPreferences.chatGPTModelTTS == 1 ? "tts-1-hd" : "tts-1";
        new MySwingWorker() {
            String error;

            @Override
            public Object construct() {
                try {
                    if (api instanceof GrokAPI) {
                        grok.speak(text, voice, model);
                    } else {
                        deepSeek.speak(text, voice, model);
                    }
                    // Counted only when speak returns without throwing.
                    ResourceView.MTCount++;
                } catch (Exception ex) {
                    error = error(api, ex);
                }
                return null;
            }

            @Override
            public void finished() {
                if (error != null) {
                    showText(error);
                }
            }
        }.start();
    }

    /**
     * Starts recording the microphone (16 kHz 16-bit mono); pressed again, it stops and sends
     * the recording as WAV with the source text as prompt, shows the transcript and plays the
     * spoken answer.
     */
    private void voice() {
        // Second press: closing the line ends the worker's isOpen loop, and the worker then sends
        // what was recorded.
        if (line != null) {
            line.stop();
            line.close();
            line = null;
            voiceButton.setText(bundle("VOICE"));
            return;
        }
        List<JCheckBox> on = ticked();
        if (on.isEmpty() || limited()) {
            return;
        }
        // 16000 Hz, 16-bit, mono, signed, little-endian: two bytes per frame, which is why the
        // frame count below is b.length / 2.
        AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
        TargetDataLine l;
        try {
            l = AudioSystem.getTargetDataLine(format);
            l.open(format);
            l.start();
        } catch (Exception ex) {
            showText(ex.getMessage());
            return;
        }
        // The line is stored only after it has opened, so a failed open leaves the button in its
        // start state.
        line = l;
        voiceButton.setText(bundle("STOP RECORDING"));
        Object api = on.get(0).getClientProperty("api");
        String source = mainView.getSourcePane().getText();
        // The source without tags is sent as the prompt; an empty source pane sends null.
        String prompt = source.isEmpty() ? null : XMLHelper.parseTags(source);
        new MySwingWorker() {
            String transcript, error;

            @Override
            public Object construct() {
                try {
                    ByteArrayOutputStream pcm = new ByteArrayOutputStream(), wav = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // Reads until the line is closed by the second press; a negative read count
                    // writes nothing.
                    while (l.isOpen()) {
                        int n = l.read(buf, 0, buf.length);
                        pcm.write(buf, 0, Math.max(0, n));
                    }
                    byte[] b = pcm.toByteArray();
                    // The frame count is bytes / 2 for 16-bit mono; for example, 32000 bytes make
                    // 16000 frames, one second at 16 kHz.
                    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / 2),
                            AudioFileFormat.Type.WAVE, wav);
                    String base64 = Base64.getEncoder().encodeToString(wav.toByteArray());
                    // The encoded WAV goes out with the prompt, and the returned string is shown
                    // as the transcript; the spoken reply is fetched afterwards through
                    // getAudioData.
                    transcript = api instanceof GrokAPI ? grok.speak(base64, prompt, 0, null, true)
                            : deepSeek.speak(base64, prompt, 0, null, true);
                    ResourceView.MTCount++;
                    String audio = api instanceof GrokAPI ? grok.getAudioData() : deepSeek.getAudioData();
                    if (audio != null) {
                        // The decoded audio goes to a temporary file, deleted when the JVM exits,
                        // because AudioClip loads from a URI string.
                        File f = File.createTempFile("voice", ".wav");
                        f.deleteOnExit();
                        Files.write(f.toPath(), Base64.getDecoder().decode(audio));
                        clip = new AudioClip(f.toURI().toString());
                        clip.play();
                    }
                } catch (Exception ex) {
                    error = error(api, ex);
                }
                return null;
            }

            @Override
            public void finished() {
                if (error != null) {
                    showText(error);
                } else {
                    // The transcript becomes the answer, so the transfer link and Speak option 3
                    // use it.
                    answer = transcript;
                    rows = "";
                    show("<a class=\"altHref\" href=\"transfer\">" + HTMLFormat.text(transcript) + "</a>");
                }
            }
        }.start();
    }
}
