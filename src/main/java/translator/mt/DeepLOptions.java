/*
 * Edits the DeepL settings stored in AppPreferences and mirrors them into the shared DeepL
 * instance. init reads the stored values and the instance's languages, glossaries and block flag
 * into the controls. Load glossaries may hand the typed key to the instance and refetch its
 * glossaries while the dialog is still open. OK copies every field to both places, clears the
 * instance's cache and saves the preferences. Cancel, Escape and the window's close button all end
 * in discard, which restores the stored key.
 */
package translator.mt;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MainView;
import translator.Options;
import translator.ui.UITools;

/**
 * Modal settings dialog of the DeepL resource. Fields are filled from AppPreferences and the
 * DeepL instance when the dialog opens; only OK writes them back.
 */
public class DeepLOptions extends JDialog implements ActionListener{

    /**
     * Shared DeepL instance, set once in init; Load and OK change it in place.
     */
    private DeepL dl;
    private JTextField keyField, instructionsField;
    private JComboBox domainBox, formalityBox, sourceBox, targetBox, glossaryBox;
    private JCheckBox blockBox;
    private JLabel glossaryLabel;
    private JButton okButton, cancelButton, loadButton;

    public DeepLOptions(Options options, DeepL dl, String title){
        super(options, title, true);
        init(dl);
    }

    public DeepLOptions(MainView parent, DeepL dl, String title){
        super(parent, title, true);
        init(dl);
    }

    /**
     * Builds the controls from the current settings, lays them out in a two-column grid and
     * binds Enter (default button OK) and Escape (Cancel).
     */
    private void init(DeepL dl){
        this.dl = dl;
        // Without this mask processWindowEvent would not see WINDOW_CLOSING here, and the close
        // button would skip discard.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        setLayout(new BorderLayout());
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());

        keyField = new JTextField(AppPreferences.deeplAPIKey);
        // Widens the key field to 400 px while keeping the height the field chose for itself.
        keyField.setPreferredSize(new Dimension(400, keyField.getPreferredSize().height));

        domainBox = new JComboBox(new String[]{"api.deepl.com", "api-free.deepl.com"});
        // Editable so that any host can be typed; OK reads the editor's text, not the selected
        // item, so a typed value counts even if it was never committed.
        domainBox.setEditable(true);
        domainBox.setSelectedItem(AppPreferences.deeplAPIDomain);

        // Stored by index: 0 default, 1 more formal, 2 less formal.
        formalityBox = new JComboBox(new String[]{"Default", "More formal", "Less formal"});
        // The stored value must be 0, 1 or 2; JComboBox throws IllegalArgumentException for an
        // index outside the list.
        formalityBox.setSelectedIndex(AppPreferences.deeplAPIFormality);

        instructionsField = new JTextField(AppPreferences.deeplAPIInstructions);

        sourceBox = new JComboBox(dl.getLanguages());
        // In a non-editable box, a stored language that is not in the list leaves the selection
        // where it was.
        sourceBox.setSelectedItem(AppPreferences.mtSource6);
        targetBox = new JComboBox(dl.getLanguages());
        targetBox.setSelectedItem(AppPreferences.mtTarget6);

        glossaryBox = new JComboBox();
        glossaryLabel = new JLabel();
        // glossaryBox, glossaryLabel and dl must all be set before this call.
        fillGlossaries();

        loadButton = new JButton("Load glossaries");
        loadButton.addActionListener(this);

        blockBox = new JCheckBox("Block new entries", dl.newEntriesBlocked());

        JPanel panel = new JPanel(new SpringLayout());
        panel.setBorder(new EmptyBorder(10, 20, 0, 5));
        panel.add(new JLabel("API key:"));
        panel.add(keyField);
        panel.add(new JLabel("API domain:"));
        panel.add(domainBox);
        panel.add(new JLabel("Formality:"));
        panel.add(formalityBox);
        panel.add(new JLabel("Instructions:"));
        panel.add(instructionsField);
        panel.add(new JLabel(bundle.getString("SOURCE LANGUAGE")+":"));
        panel.add(sourceBox);
        panel.add(new JLabel(bundle.getString("TARGET LANGUAGE")+":"));
        panel.add(targetBox);
        panel.add(new JLabel("Glossary:"));
        panel.add(glossaryBox);
        panel.add(loadButton);
        panel.add(glossaryLabel);
        // Empty filler in the left column puts the checkbox in the right column and brings the
        // panel to 18 children.
        panel.add(new JLabel(""));
        panel.add(blockBox);
        // The grid needs exactly rows*cols children: 9 rows of 2 here. Adding a row of controls
        // means raising 9.
        UITools.makeCompactGrid(panel, 9, 2, //rows, cols
                0, 0, //initX, initY
                10, 5);//xPad, yPad

        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        southPanel.setBorder(new EmptyBorder(5, 20, 5, 5));
        okButton = new JButton(bundle.getString("OK"));
        cancelButton = new JButton(bundle.getString("CANCEL"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        southPanel.add(okButton);
        southPanel.add(cancelButton);

        add(panel, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);

        // Enter in any field clicks OK.
        getRootPane().setDefaultButton(okButton);
        getRootPane().getActionMap().put("ESC", new AbstractAction("ESC"){
            @Override
            public void actionPerformed(ActionEvent evt){
                // Escape goes through actionPerformed like a click on Cancel, so it also ends in
                // discard.
                cancelButton.doClick();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        pack();
    }

    /*
    Refills the glossary box with "None" and the loaded glossaries; a stored name
    that is not loaded yet is kept as an entry so OK does not drop it.
    */
    private void fillGlossaries(){
        // Clears the box first so that pressing Load repeatedly does not duplicate the entries.
        glossaryBox.removeAllItems();
        glossaryBox.addItem("None");
        String[] names = dl.getGlossaries();
        if(names != null)
            for(String n : names)
                glossaryBox.addItem(n);
        String g = AppPreferences.deeplAPIGlossary;
        if(g != null && g.length() > 0){
            glossaryBox.setSelectedItem(g);
            // If the stored name is not an item, the selection does not move to it and stays on
            // "None" (index 0) or -1. The name is then appended and selected. Example: stored
            // "Legal", loaded ["Tech"] gives None, Tech, Legal with Legal selected.
            if(glossaryBox.getSelectedIndex() < 1){
                glossaryBox.addItem(g);
                glossaryBox.setSelectedItem(g);
            }
        }
        String name = dl.getGlossaryName();
        // Shows the glossary the DeepL instance currently holds, which can differ from the box
        // until OK is pressed.
        glossaryLabel.setText("Glossary in use: "+(name != null ? name : "none"));
    }

    /**
     * Closing the window discards the edits.
     */
    @Override
    protected void processWindowEvent(WindowEvent e){
        // Runs discard before the default closing handling.
        if(e.getID() == WindowEvent.WINDOW_CLOSING)
            discard();
        super.processWindowEvent(e);
    }

    /**
     * Puts back the stored key, which Load glossaries may have replaced, and closes the dialog.
     */
    private void discard(){
        // An empty stored key is given to the instance as null, the same mapping OK uses.
        dl.setAPIKey(AppPreferences.deeplAPIKey.length() > 0 ? AppPreferences.deeplAPIKey : null);
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e){
        if(e.getSource() == loadButton){
            // A blank key field leaves the instance's current key in place. The three calls then
            // refresh language pairs, the glossary list and the selected glossary in that order.
            // pack() follows because the label text may have changed width.
            String k = keyField.getText().trim();
            if(k.length() > 0)
                dl.setAPIKey(k);
            dl.setGlossaryLanguagePairs();
            dl.setAPIGlossaries();
            dl.setAPIGlossary();
            fillGlossaries();
            pack();
        }
        else if(e.getSource() == okButton){
            String k = keyField.getText().trim();
            AppPreferences.deeplAPIKey = k;
            dl.setAPIKey(k.length() > 0 ? k : null);

            // Takes the editor's text so that a domain typed but not yet committed is used.
            String d = String.valueOf(domainBox.getEditor().getItem()).trim();
            AppPreferences.deeplAPIDomain = d;
            dl.setAPIDomain(d);

            // Formality is stored by position, matching the index order of the box.
            AppPreferences.deeplAPIFormality = formalityBox.getSelectedIndex();
            AppPreferences.deeplAPIInstructions = instructionsField.getText().trim();

            String s = (String)sourceBox.getSelectedItem(),
                   t = (String)targetBox.getSelectedItem();
            AppPreferences.mtSource6 = s;
            AppPreferences.mtTarget6 = t;
            dl.setLanguagePair(s, t);

            // "None" at index 0 is stored as an empty string. The preference is written before
            // dl.setAPIGlossary() is called.
            AppPreferences.deeplAPIGlossary = glossaryBox.getSelectedIndex() > 0 ? (String)glossaryBox.getSelectedItem() : "";
            dl.setAPIGlossary();

            boolean b = blockBox.isSelected();
            AppPreferences.deeplBlockNewEntries = b;
            dl.blockNewEntries(b);

            // Clears cached results because they were produced under the old settings.
            dl.clearCache();
            AppPreferences.savePreferences();
            dispose();
        }
        else
            discard();
    }
}
