/*
 * Modal settings dialog that loads the AI integration preferences from the static fields of
 * AppPreferences into widgets. The user edits them across eight tabs, and they are written back
 * only when OK is pressed. init builds every widget from the current preference values, groups
 * them into SpringLayout panels sized by UITools.makeCompactGrid, and places those panels in a
 * tabbed pane above a button row. actionPerformed is the single handler for OK, Cancel and Help.
 * OK copies each widget back into AppPreferences, asks the CTLinguist to refresh its prompts,
 * button labels and service check boxes, and then disposes. Cancel and window closing both dispose
 * without copying, though the transfer check box writes its preference at once.
 */
package translator.ai;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.MainView;
import translator.Options;
import translator.ResourceView;
import translator.ui.UITools;
import translator.web.AmazonTTS;

/**
 * The dialog is its own ActionListener for the three buttons, and it keeps the widgets as fields
 * so actionPerformed can read them back after init has filled them.
 */
final class CTLinguistOptions extends JDialog implements ActionListener {

    /**
     * Owner window that supplies the resource view. init treats it as possibly null, and then
     * skips the glossary names and the speech-service check box.
     */
    private MainView parent;
    /**
     * The six editable model boxes map one to one to the six provider tabs. The other boxes are
     * read back by selected index, except glossaryBox, which is read back by its item text.
     */
    private JComboBox modelsBox, modelsBox2, modelsBox3, modelsBox4, modelsBox5, modelsBox6, audioModelsBox, voiceBox, speakBox, defaultBox, glossaryBox, actionBox, activationBox;
    /**
     * pollyBox stays null unless the resource view offers a text-to-speech service, so every later
     * use checks it for null first.
     */
    private JCheckBox pollyBox, speechBox, secondaryAIBox;
    /**
     * All start null and are created in init. The six key fields pair with the six model boxes,
     * and translateField, checkField and m1Field to m10Field hold prompts 1 to 12 in that order.
     */
    private JTextField
            APIKeyField = null, APIKeyField2 = null, APIKeyField3 = null, APIKeyField4 = null, APIKeyField5 = null, APIKeyField6 = null,
            translateField = null, checkField = null,
            m1Field = null, m2Field = null, m3Field = null, m4Field = null, m5Field = null, m6Field = null, m7Field = null, m8Field = null, m9Field = null, m10Field = null;
    /**
     * Multi-line editors for the general and the specific context texts.
     */
    private JTextPane systemArea, assistantArea;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    /**
     * Target of the refresh calls made after OK, and source of the name compared with the
     * automatic-transfer preference. init dereferences it without a check, so it must not be null.
     */
    private CTLinguist linguist;
    /**
     * Tab shown on opening. The second constructor leaves it at its initial 0.
     */
    private int tabIndex = 0;

    /**
     * Opens over the Options dialog on a chosen tab and takes the main view from that dialog.
     */
    public CTLinguistOptions(Options options, CTLinguist linguist, int tabIndex) {
        super(options, "CT Linguist", true);
        this.linguist = linguist;
        this.tabIndex = tabIndex;
        this.parent = options.getMainView();
        setResizable(true);
        setLayout(new BorderLayout());
        // Window events must be enabled so that processWindowEvent sees WINDOW_CLOSING and can
        // route the close through cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // pack runs only if init finishes. An exception thrown while building is printed, and the
        // dialog keeps whatever was added before the failure.
        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens directly over the main view. tabIndex keeps its initializer value, so this form ends
     * on the first tab.
     */
    public CTLinguistOptions(MainView parent, CTLinguist linguist) {
        super(parent, "CT Linguist", true);
        this.parent = parent;
        this.linguist = linguist;
        setResizable(true);
        setLayout(new BorderLayout());
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works in stages: create widgets from preference values, add them to panels, size the grids,
     * add the tabs and buttons, then bind keys. The grid step relies on each panel holding exactly
     * rows times two components.
     */
    private void init() throws Exception {

        /*---AI---*/
        JLabel keyLabel = new JLabel("API key:");
        APIKeyField = new JTextField();
        // Only the width is forced. The height is taken from the field's own preferred size, so
        // the row stays one text line tall.
        APIKeyField.setPreferredSize(new Dimension(600, APIKeyField.getPreferredSize().height));
        APIKeyField.setText(AppPreferences.chatGPTAPIKey);
        APIKeyField.setMargin(new Insets(0, 2, 0, 0));
        // A caret at 0 shows the start of a long stored value rather than its end.
        APIKeyField.setCaretPosition(0);

        JLabel keyLabel2 = new JLabel("API key:");
        APIKeyField2 = new JTextField();
        APIKeyField2.setPreferredSize(new Dimension(600, APIKeyField2.getPreferredSize().height));
        APIKeyField2.setText(AppPreferences.claudeGPTAPIKey);
        APIKeyField2.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField2.setCaretPosition(0);
        
        JLabel keyLabel3 = new JLabel("API key:");
        APIKeyField3 = new JTextField();
        APIKeyField3.setPreferredSize(new Dimension(600, APIKeyField3.getPreferredSize().height));
        APIKeyField3.setText(AppPreferences.geminiGPTAPIKey);
        APIKeyField3.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField3.setCaretPosition(0);

        JLabel keyLabel4 = new JLabel("API key:");
        APIKeyField4 = new JTextField();
        APIKeyField4.setPreferredSize(new Dimension(600, APIKeyField4.getPreferredSize().height));
        APIKeyField4.setText(AppPreferences.mistralGPTAPIKey);
        APIKeyField4.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField4.setCaretPosition(0);
        
        JLabel keyLabel5 = new JLabel("API key:");
        APIKeyField5 = new JTextField();
        APIKeyField5.setPreferredSize(new Dimension(600, APIKeyField5.getPreferredSize().height));
        APIKeyField5.setText(AppPreferences.deepSeekGPTAPIKey);
        APIKeyField5.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField5.setCaretPosition(0);
        
        JLabel keyLabel6 = new JLabel("API key:");
        APIKeyField6 = new JTextField();
        APIKeyField6.setPreferredSize(new Dimension(600, APIKeyField6.getPreferredSize().height));
        APIKeyField6.setText(AppPreferences.grokGPTAPIKey);
        APIKeyField6.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField6.setCaretPosition(0);
        
        // The trailing empty entry lets the user pick a blank item. actionPerformed ignores blank
        // selections, so picking it keeps the stored model.
        String[] modelsArr = {"gpt-5-mini", "gpt-4o-mini", "gpt-4o", ""};
        JLabel modelLabel = new JLabel("Model:");
        modelsBox = new JComboBox(modelsArr);
        modelsBox.setEditable(true);
        // Because the box is editable, a stored model name that is not in the list is still shown
        // as the selection. An empty stored name leaves the first entry selected.
        if (AppPreferences.chatGPTModel.length() > 0)
            modelsBox.setSelectedItem(AppPreferences.chatGPTModel);
        
        String[] modelsArr2 = {"claude-haiku-4-5-20251001", "claude-sonnet-4-5-20250929", "claude-opus-4-1-20250805", ""};
        JLabel modelLabel2 = new JLabel("Model:");
        modelsBox2 = new JComboBox(modelsArr2);
        modelsBox2.setEditable(true);
        if (AppPreferences.claudeGPTModel.length() > 0)
            modelsBox2.setSelectedItem(AppPreferences.claudeGPTModel);
        
        String[] modelsArr3 = {"gemini-1.5-flash", "gemini-2.0-flash", ""};
        JLabel modelLabel3 = new JLabel("Model:");
        modelsBox3 = new JComboBox(modelsArr3);
        modelsBox3.setEditable(true);
        if (AppPreferences.geminiGPTModel.length() > 0)
            modelsBox3.setSelectedItem(AppPreferences.geminiGPTModel);
        
        String[] modelsArr4 = {"mistral-small-latest", ""};
        JLabel modelLabel4 = new JLabel("Model:");
        modelsBox4 = new JComboBox(modelsArr4);
        modelsBox4.setEditable(true);
        if (AppPreferences.mistralGPTModel.length() > 0)
            modelsBox4.setSelectedItem(AppPreferences.mistralGPTModel);
        
        String[] modelsArr5 = {"deepseek-chat", ""};
        JLabel modelLabel5 = new JLabel("Model:");
        modelsBox5 = new JComboBox(modelsArr5);
        modelsBox5.setEditable(true);
        if (AppPreferences.deepSeekGPTModel.length() > 0)
            modelsBox5.setSelectedItem(AppPreferences.deepSeekGPTModel);
        
        String[] modelsArr6 = {"grok-4-fast-reasoning", ""};
        JLabel modelLabel6 = new JLabel("Model:");
        modelsBox6 = new JComboBox(modelsArr6);
        modelsBox6.setEditable(true);
        if (AppPreferences.grokGPTModel.length() > 0)
            modelsBox6.setSelectedItem(AppPreferences.grokGPTModel);

        // Only the selected index is saved, so the position of these entries is the stored value,
        // and the box takes no typed text.
        String[] modelsAudioArr = {"tts-1 optimized for speed", "tts-1-hd optimized for quality"};
        JLabel modelAudioLabel = new JLabel("Audio model:");
        audioModelsBox = new JComboBox(modelsAudioArr);
        audioModelsBox.setEditable(false);
        // The stored index must lie in 0 to 1. setSelectedIndex throws IllegalArgumentException
        // for other values, which would end init at this point.
        audioModelsBox.setSelectedIndex(AppPreferences.chatGPTModelTTS);

        // The index is saved as chatGPTAction, so entry order is the stored code: 0 is manual, 1
        // is the next segment, 2 is selection.
        String[] actions = new String[]{"Manual", "Automatic on the next segment", "Automatic on selection"};
        JLabel actionLabel = new JLabel("Action:");
        actionBox = new JComboBox(actions);
        actionBox.setSelectedIndex(AppPreferences.chatGPTAction);

        // Entry order gives the stored activation code, from 0 for Always up to 5 for the 70%
        // fuzzy threshold.
        String[] activations = new String[]{"Always", "By empty segment", "Below exact match", "Below fuzzy match 90%", "Below fuzzy match 80%", "Below fuzzy match 70%"};
        JLabel activationLabel = new JLabel("Prompt activation:");
        activationBox = new JComboBox(activations);
        activationBox.setSelectedIndex(AppPreferences.aiServiceActivation);
        
        // Index 0 to 11 names one of the twelve prompt fields in label order: 0 is translateField,
        // 1 is checkField, 2 is m1Field, and so on up to 11 for m10Field.
        String[] defaultMessages = new String[]{"Prompt 1", "Prompt 2", "Prompt 3", "Prompt 4", "Prompt 5", "Prompt 6", "Prompt 7", "Prompt 8", "Prompt 9", "Prompt 10", "Prompt 11", "Prompt 12"};
        JLabel defaultLabel = new JLabel("Automatic prompt:");
        defaultBox = new JComboBox(defaultMessages);
        defaultBox.setSelectedIndex(AppPreferences.chatGPTDefaultPrompt);

        // Labels come from the translator/Bundle resource in the user's locale. A missing key
        // throws MissingResourceException, which ends init.
        JLabel speakLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK") + ":");
        String[] sp = {"Source", "Target", "Selection", "Response"};
        speakBox = new JComboBox(sp);
        // Values at or past the array length are skipped and the first entry stays selected. For
        // example, a stored 4 keeps Source.
        if (AppPreferences.ttsSpeak < sp.length) {
            speakBox.setSelectedIndex(AppPreferences.ttsSpeak);
        }

        JLabel voicesLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VOICE") + ":");
        String[] voices = {"Alloy", "Echo", "Fable", "Onyx", "Nova", "Shimmer"};
        voiceBox = new JComboBox(voices);
        // Same guard as speakBox: a stored 6 or more keeps the first voice.
        if (AppPreferences.chatGPTVoiceTTS < voices.length) {
            voiceBox.setSelectedIndex(AppPreferences.chatGPTVoiceTTS);
        }

        JLabel glossaryLabel = new JLabel("Glossary:");
        // Filled item by item: None first, then each glossary with a non-empty name. Because
        // unnamed glossaries are skipped, a box index need not match the position in the glossary
        // list.
        glossaryBox = new JComboBox();
        glossaryBox.addItem("None");
        if (parent != null) {
            List glossaries = parent.getResourceView().getGlossaries();
            for (int i = 0; i < glossaries.size(); i++) {
                GlossaryResource glossary = (GlossaryResource) glossaries.get(i);
                String name = glossary.getName();
                if (name != null && name.length() > 0) {
                    glossaryBox.addItem(name);
                }
            }
        }
        // The box is not editable, so setSelectedItem ignores a stored name that is missing from
        // the list, and None, the first item added, stays selected.
        glossaryBox.setSelectedItem(AppPreferences.chatGPTGlossary);

        systemArea = new JTextPane();
        systemArea.setText(AppPreferences.chatGPTPromptSystem);
        // Both context areas use the prompt font from the preferences.
        systemArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
        systemArea.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane1 = new JScrollPane(systemArea);
        // Right-to-left orientation follows the source-language setting and is applied to the
        // scroll pane and everything inside it.
        if (AppPreferences.RTLSource) {
            jScrollPane1.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        jScrollPane1.setPreferredSize(new Dimension(600, 80));
        
        assistantArea = new JTextPane();
        assistantArea.setText(AppPreferences.chatGPTPromptAssistant);
        assistantArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
        assistantArea.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane2 = new JScrollPane(assistantArea);
        if (AppPreferences.RTLSource) {
            jScrollPane2.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        jScrollPane2.setPreferredSize(new Dimension(600, 80));
        
        JLabel contextLabel1 = new JLabel("General context:");
        contextLabel1.setHorizontalAlignment(JLabel.CENTER);
        JLabel contextLabel2 = new JLabel("Specific context:");
        contextLabel2.setHorizontalAlignment(JLabel.CENTER);

        JLabel translateLabel = new JLabel("Prompt 1:");
        translateField = new JTextField(AppPreferences.chatGPTPromptTranslate);
        // The height again comes from APIKeyField's preferred height, so all single-line rows
        // match.
        translateField.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        translateField.setMargin(new Insets(0, 2, 0, 0));
        translateField.setCaretPosition(0);

        JLabel checkLabel = new JLabel("Prompt 2:");
        checkField = new JTextField(AppPreferences.chatGPTPromptCheck);
        checkField.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        checkField.setMargin(new Insets(0, 2, 0, 0));
        checkField.setCaretPosition(0);

        JLabel m1Label = new JLabel("Prompt 3:");
        m1Field = new JTextField(AppPreferences.chatGPTPromptM1);
        m1Field.setPreferredSize(new Dimension(600, APIKeyField.getPreferredSize().height));
        m1Field.setMargin(new Insets(0, 2, 0, 0));
        m1Field.setCaretPosition(0);
        
        JLabel m2Label = new JLabel("Prompt 4:");
        m2Field = new JTextField(AppPreferences.chatGPTPromptM2);
        m2Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m2Field.setMargin(new Insets(0, 2, 0, 0));
        m2Field.setCaretPosition(0);
        
        JLabel m3Label = new JLabel("Prompt 5:");
        m3Field = new JTextField(AppPreferences.chatGPTPromptM3);
        m3Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m3Field.setMargin(new Insets(0, 2, 0, 0));
        m3Field.setCaretPosition(0);
        
        JLabel m4Label = new JLabel("Prompt 6:");
        m4Field = new JTextField(AppPreferences.chatGPTPromptM4);
        m4Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m4Field.setMargin(new Insets(0, 2, 0, 0));
        m4Field.setCaretPosition(0);
        
        JLabel m5Label = new JLabel("Prompt 7:");
        m5Field = new JTextField(AppPreferences.chatGPTPromptM5);
        m5Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m5Field.setMargin(new Insets(0, 2, 0, 0));
        m5Field.setCaretPosition(0);
        
        JLabel m6Label = new JLabel("Prompt 8:");
        m6Field = new JTextField(AppPreferences.chatGPTPromptM6);
        m6Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m6Field.setMargin(new Insets(0, 2, 0, 0));
        m6Field.setCaretPosition(0);
        
        JLabel m7Label = new JLabel("Prompt 9:");
        m7Field = new JTextField(AppPreferences.chatGPTPromptM7);
        m7Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m7Field.setMargin(new Insets(0, 2, 0, 0));
        m7Field.setCaretPosition(0);
        
        JLabel m8Label = new JLabel("Prompt 10:");
        m8Field = new JTextField(AppPreferences.chatGPTPromptM8);
        m8Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m8Field.setMargin(new Insets(0, 2, 0, 0));
        m8Field.setCaretPosition(0);
        
        JLabel m9Label = new JLabel("Prompt 11:");
        m9Field = new JTextField(AppPreferences.chatGPTPromptM9);
        m9Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m9Field.setMargin(new Insets(0, 2, 0, 0));
        m9Field.setCaretPosition(0);
        
        JLabel m10Label = new JLabel("Prompt 12:");
        m10Field = new JTextField(AppPreferences.chatGPTPromptM10);
        m10Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m10Field.setMargin(new Insets(0, 2, 0, 0));
        m10Field.setCaretPosition(0);

        JCheckBox transferBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        // Checked when the automatic-transfer preference holds this linguist's name. Another name
        // or an empty string leaves it clear.
        if (AppPreferences.autoTransferMT.equals(linguist.getName())) {
            transferBox.setSelected(true);
        }
        // The listener writes AppPreferences.autoTransferMT as soon as the box toggles, so Cancel
        // does not undo this change. Deselecting clears the preference to an empty string.
        transferBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.autoTransferMT = linguist.getName();
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    AppPreferences.autoTransferMT = "";
                }
            }

        });

        String m = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AI-GENERATED VOICE");
        speechBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK") + " " + m + " (" + "ChatGPT" + ")");
        // chatGPTSpeak is a three-way code: 1 for this voice, 0 for the speech-service box below,
        // -1 for neither. Only the value 1 checks this box.
        if (AppPreferences.chatGPTSpeak == 1) {
            speechBox.setSelected(true);
        }

        secondaryAIBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INTEGRATE SECONDARY AI SERVICES WITH THE MATCHBOARD"));
        // Mirrors integrateALLAIs directly, and OK saves the box state back unchanged.
        secondaryAIBox.setSelected(AppPreferences.integrateALLAIs);

        // The integration grid holds eight label-and-control rows: action, activation, automatic
        // prompt, glossary, speak, voice check box, secondary services and transfer. The optional
        // speech-service row makes nine.
        int rows = 8;
        if (parent != null) {
            AmazonTTS polly = parent.getResourceView().getAmazonTTSService();
            // Without a parent or a service the box is never created, and the row count stays at
            // 8.
            if (polly != null) {
                pollyBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK THROUGH AMAZON POLLY"));
                if (AppPreferences.chatGPTSpeak == 0) {
                    pollyBox.setSelected(true);
                }
                rows++;
            }
        }

         /*----------AI tabs----------*/
        JPanel integrationPanel = new JPanel();
        integrationPanel.setBorder(new EmptyBorder(10, 20, 0, 5));
        integrationPanel.setLayout(new SpringLayout());
        
        JPanel APIPanel1 = new JPanel();
        APIPanel1.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel1.setLayout(new SpringLayout());
        
        JPanel APIPanel2 = new JPanel();
        APIPanel2.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel2.setLayout(new SpringLayout());    
        
        JPanel APIPanel3 = new JPanel();
        APIPanel3.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel3.setLayout(new SpringLayout());
        
        JPanel APIPanel4 = new JPanel();
        APIPanel4.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel4.setLayout(new SpringLayout());
        
        JPanel APIPanel5 = new JPanel();
        APIPanel5.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel5.setLayout(new SpringLayout());
        
        JPanel APIPanel6 = new JPanel();
        APIPanel6.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel6.setLayout(new SpringLayout());

        JPanel promptsPanel = new JPanel();
        promptsPanel.setBorder(new EmptyBorder(10, 20, 0, 5));
        promptsPanel.setLayout(new SpringLayout());

        // Each panel sits at the NORTH edge of a BorderLayout wrapper. It therefore keeps its
        // preferred height instead of stretching to fill a tall tab.
        JPanel topPanel1 = new JPanel();
        topPanel1.setLayout(new BorderLayout());
        topPanel1.add(integrationPanel, BorderLayout.NORTH);
        
        JPanel topPanel2 = new JPanel();
        topPanel2.setLayout(new BorderLayout());
        topPanel2.add(APIPanel1, BorderLayout.NORTH);
        
        JPanel topPanel3 = new JPanel();
        topPanel3.setLayout(new BorderLayout());
        topPanel3.add(APIPanel2, BorderLayout.NORTH);
        
        JPanel topPanel4 = new JPanel();
        topPanel4.setLayout(new BorderLayout());
        topPanel4.add(APIPanel3, BorderLayout.NORTH);
        
        JPanel topPanel5 = new JPanel();
        topPanel5.setLayout(new BorderLayout());
        topPanel5.add(APIPanel4, BorderLayout.NORTH);
        
        JPanel topPanel6 = new JPanel();
        topPanel6.setLayout(new BorderLayout());
        topPanel6.add(APIPanel5, BorderLayout.NORTH);
        
        JPanel topPanel7 = new JPanel();
        topPanel7.setLayout(new BorderLayout());
        topPanel7.add(APIPanel6, BorderLayout.NORTH);

        // Components are added row by row, label first and control second, to match the two-column
        // grids below.
        APIPanel1.add(keyLabel);
        APIPanel1.add(APIKeyField);
        APIPanel1.add(modelLabel);
        APIPanel1.add(modelsBox);
        APIPanel1.add(modelAudioLabel);
        APIPanel1.add(audioModelsBox);
        APIPanel1.add(voicesLabel);
        APIPanel1.add(voiceBox);
        
        APIPanel2.add(keyLabel2);
        APIPanel2.add(APIKeyField2);
        APIPanel2.add(modelLabel2);
        APIPanel2.add(modelsBox2);

        APIPanel3.add(keyLabel3);
        APIPanel3.add(APIKeyField3);
        APIPanel3.add(modelLabel3);
        APIPanel3.add(modelsBox3);
        
        APIPanel4.add(keyLabel4);
        APIPanel4.add(APIKeyField4);
        APIPanel4.add(modelLabel4);
        APIPanel4.add(modelsBox4);
        
        APIPanel5.add(keyLabel5);
        APIPanel5.add(APIKeyField5);
        APIPanel5.add(modelLabel5);
        APIPanel5.add(modelsBox5);
        
        APIPanel6.add(keyLabel6);
        APIPanel6.add(APIKeyField6);
        APIPanel6.add(modelLabel6);
        APIPanel6.add(modelsBox6);
        
        integrationPanel.add(actionLabel);
        integrationPanel.add(actionBox);
        integrationPanel.add(activationLabel);
        integrationPanel.add(activationBox);
        integrationPanel.add(defaultLabel);
        integrationPanel.add(defaultBox);
        
        promptsPanel.add(contextLabel1);
        promptsPanel.add(jScrollPane1);
        promptsPanel.add(contextLabel2);
        promptsPanel.add(jScrollPane2);
        promptsPanel.add(translateLabel);
        promptsPanel.add(translateField);
        promptsPanel.add(checkLabel);
        promptsPanel.add(checkField);
        promptsPanel.add(m1Label);
        promptsPanel.add(m1Field);
        promptsPanel.add(m2Label);
        promptsPanel.add(m2Field);
        promptsPanel.add(m3Label);
        promptsPanel.add(m3Field);
        promptsPanel.add(m4Label);
        promptsPanel.add(m4Field);
        promptsPanel.add(m5Label);
        promptsPanel.add(m5Field);
        promptsPanel.add(m6Label);
        promptsPanel.add(m6Field);
        promptsPanel.add(m7Label);
        promptsPanel.add(m7Field);
        promptsPanel.add(m8Label);
        promptsPanel.add(m8Field);
        promptsPanel.add(m9Label);
        promptsPanel.add(m9Field);
        promptsPanel.add(m10Label);
        promptsPanel.add(m10Field);

        integrationPanel.add(glossaryLabel);
        integrationPanel.add(glossaryBox);
        integrationPanel.add(speakLabel);
        integrationPanel.add(speakBox);
        // Empty labels fill the left column so that each check box lands in the right column of
        // its own row.
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(speechBox);
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(secondaryAIBox);
        if (pollyBox != null) {
            integrationPanel.add(new JLabel(""));
            integrationPanel.add(pollyBox);
        }
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(transferBox);

        // rows times 2 must equal the panel's component count: 16, or 18 when pollyBox was added.
        UITools.makeCompactGrid(integrationPanel, rows, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad
        
        // Fourteen rows: the two context areas plus the twelve prompt fields.
        UITools.makeCompactGrid(promptsPanel, 14, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad
        
        // Four rows here for key, model, audio model and voice. The other provider panels hold
        // only key and model.
        UITools.makeCompactGrid(APIPanel1, 4, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad
        UITools.makeCompactGrid(APIPanel2, 2, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad
        UITools.makeCompactGrid(APIPanel3, 2, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad
        UITools.makeCompactGrid(APIPanel4, 2, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad
        UITools.makeCompactGrid(APIPanel5, 2, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad
        UITools.makeCompactGrid(APIPanel6, 2, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad
        
        /*---Tabs---*/
        final JTabbedPane jTab = new JTabbedPane();
        // Tab order fixes the indexes used by tabIndex and CTLinguist.selectedOptionsTab: 0 is
        // Integration, 1 is Prompts, and the six provider tabs take 2 to 7.
        jTab.addTab("Integration", topPanel1);
        jTab.addTab("Prompts", promptsPanel);
        jTab.addTab("ChatGPT API", topPanel2);
        jTab.addTab("Claude API", topPanel3);
        jTab.addTab("Gemini API", topPanel4);
        jTab.addTab("Mistral API", topPanel5);
        jTab.addTab("DeepSeek API", topPanel6);
        jTab.addTab("Grok API", topPanel7);

        // Runs before the listener is attached, so it writes nothing back. The later
        // setSelectedIndex(tabIndex) overrides it.
        jTab.setSelectedIndex(CTLinguist.selectedOptionsTab);
        jTab.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // Records the shown tab in a static field on CTLinguist, which every dialog
                // instance shares.
                if (e.getSource() instanceof JTabbedPane) {
                    CTLinguist.selectedOptionsTab = jTab.getSelectedIndex();
                }
            }

        });

        /*---buttons---*/
        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        southPanel.setBorder(new EmptyBorder(5, 20, 5, 5));

        okButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        cancelButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        helpButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HELP"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        southPanel.add(okButton);
        southPanel.add(cancelButton);
        southPanel.add(helpButton);

        add(jTab, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);

        // Runs after the listener exists, so a tab change here also stores tabIndex into
        // CTLinguist.selectedOptionsTab. For example, a stored 3 and a tabIndex of 0 leave tab 0
        // shown and stored as 0. When the two are equal, no change event fires.
        jTab.setSelectedIndex(tabIndex);

        // Enter and Escape are bound on the tab pane for any focused descendant and simulate
        // button clicks, so they take the same path as the mouse. A focused component's own
        // binding for the same key is tried first.
        jTab.getActionMap().put("ENTER", new AbstractAction("ENTER") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        okButton.doClick();
                    }
                });

        jTab.getActionMap().put("ESC", new AbstractAction("ESC") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        cancelButton.doClick();
                    }
                });
        jTab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        jTab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

    }

    /**
     * Cancels on WINDOW_CLOSING and still passes the event on, so the dialog's default close
     * handling also runs.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    /**
     * Only disposes; nothing is copied back into AppPreferences.
     */
    private void cancel() {
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == helpButton) {
            try {
                String s = "https://helpdesk.example/support/solutions/folders/6000242645";
                URI uri = new URI(s);
                // A URISyntaxException is logged at SEVERE, and the dialog stays open either way.
                ResourceView.browse(uri);

            } catch (URISyntaxException ex) {
                Logger.getLogger(CTLinguistOptions.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else if (e.getSource() == cancelButton) {
            cancel();
        } else if (e.getSource() == okButton) {

            // Keys are trimmed before they are saved. Models are saved only when the chosen text
            // is non-empty, so the blank list entry keeps the previous model.
            AppPreferences.grokGPTAPIKey = APIKeyField6.getText().trim();
            
            String mod = modelsBox6.getSelectedItem().toString();
            if (mod != null && mod.length() > 0)
                AppPreferences.grokGPTModel = mod;

            AppPreferences.deepSeekGPTAPIKey = APIKeyField5.getText().trim();
            
            mod = modelsBox5.getSelectedItem().toString();
            if (mod != null && mod.length() > 0)
                AppPreferences.deepSeekGPTModel = mod;

            AppPreferences.mistralGPTAPIKey = APIKeyField4.getText().trim();
            
            mod = modelsBox4.getSelectedItem().toString();
            if (mod != null && mod.length() > 0)
                AppPreferences.mistralGPTModel = mod;

            AppPreferences.geminiGPTAPIKey = APIKeyField3.getText().trim();
            
            mod = modelsBox3.getSelectedItem().toString();
            if (mod != null && mod.length() > 0)
                AppPreferences.geminiGPTModel = mod;

            AppPreferences.claudeGPTAPIKey = APIKeyField2.getText().trim();
            
            mod = modelsBox2.getSelectedItem().toString();
            if (mod != null && mod.length() > 0)
                AppPreferences.claudeGPTModel = mod;

            AppPreferences.chatGPTAPIKey = APIKeyField.getText().trim();
            
            mod = modelsBox.getSelectedItem().toString();
            if (mod != null && mod.length() > 0)
                AppPreferences.chatGPTModel = mod;
            
            // Stored by index, matching how init restored it.
            AppPreferences.chatGPTModelTTS = audioModelsBox.getSelectedIndex();
            
            // Prompt texts are trimmed, so a field holding only spaces saves an empty prompt.
            AppPreferences.chatGPTPromptTranslate = translateField.getText().trim();
            AppPreferences.chatGPTPromptCheck = checkField.getText().trim();

            AppPreferences.chatGPTPromptM1 = m1Field.getText().trim();
            AppPreferences.chatGPTPromptM2 = m2Field.getText().trim();
            AppPreferences.chatGPTPromptM3 = m3Field.getText().trim();
            AppPreferences.chatGPTPromptM4 = m4Field.getText().trim();
            AppPreferences.chatGPTPromptM5 = m5Field.getText().trim();
            AppPreferences.chatGPTPromptM6 = m6Field.getText().trim();
            AppPreferences.chatGPTPromptM7 = m7Field.getText().trim();
            AppPreferences.chatGPTPromptM8 = m8Field.getText().trim();
            AppPreferences.chatGPTPromptM9 = m9Field.getText().trim();
            AppPreferences.chatGPTPromptM10 = m10Field.getText().trim();

            AppPreferences.chatGPTPromptSystem = systemArea.getText().trim();
            AppPreferences.chatGPTPromptAssistant = assistantArea.getText().trim();
            AppPreferences.chatGPTDefaultPrompt = defaultBox.getSelectedIndex();
            // Stores the item text, so the literal None is saved when no glossary is picked. init
            // later reselects the glossary by this name.
            AppPreferences.chatGPTGlossary = glossaryBox.getSelectedItem().toString();
            AppPreferences.chatGPTAction = actionBox.getSelectedIndex();
            AppPreferences.aiServiceActivation = activationBox.getSelectedIndex();
            AppPreferences.ttsSpeak = speakBox.getSelectedIndex();
            AppPreferences.chatGPTVoiceTTS = voiceBox.getSelectedIndex();
            AppPreferences.integrateALLAIs = secondaryAIBox.isSelected();
            // Reset to 0 on every save, whatever the widgets show.
            AppPreferences.chatGPTDefaultContext = 0;

            // The speech-service check runs last, so with both boxes ticked chatGPTSpeak ends as
            // 0. With neither ticked it is -1.
            if (speechBox.isSelected()) {
                AppPreferences.chatGPTSpeak = 1;
            } else {
                AppPreferences.chatGPTSpeak = -1;
            }
            if (pollyBox != null) {
                if (pollyBox.isSelected()) {
                    AppPreferences.chatGPTSpeak = 0;
                }
            }

            // These refresh calls come after every preference write, so any value they read is
            // already updated. cancel then closes the dialog.
            linguist.setPrompts();
            linguist.setButtonsText();
            linguist.addAIServiceCheckBoxes();
            cancel();

        }

    }

}
