/*
 * Shows the program's main preferences in a modal dialog opened from the main window. The fields
 * start from AppPreferences; the look and feel, theme, font size and server choices go back only
 * through OK in apply, which also starts or stops the server and saves the preferences. The DeepL
 * check box acts at once on the resource view, and the two option buttons open the DeepL and AI
 * service dialogs with this dialog as their owner. Cancel stores nothing, though the DeepL slot
 * has already followed the box.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import translator.ai.CTLinguist;
import translator.mt.DeepL;
import translator.ui.UITools;

/*
 * The program's preferences: look and feel, theme and UI font size (used at the next start),
 * the server, the DeepL slot and the ways into the DeepL and CT Linguist options.
 */
public class Options extends JDialog {

    private final MainView mv;
    final JComboBox<String> lafBox = new JComboBox<>(new String[]{"System", "Flat", "Nimbus", "Metal", "GTK"});
    final JComboBox<String> themeBox = new JComboBox<>(new String[]{"Light", "Dark"});
    final JSpinner fontSpinner = new JSpinner(new SpinnerNumberModel(AppPreferences.UIFontSize, 0, 48, 1));
    final JCheckBox serverBox = new JCheckBox();
    final JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(AppPreferences.port, 1, 65535, 1));
    final JCheckBox deeplBox = new JCheckBox(ResourceView.DEEPL);
    final JButton okButton;

    public Options(MainView mv) {
        super(mv, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS"), true);
        this.mv = mv;
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        // Stored values "Mac OS" and "Windows" are not in the list, so they show as "System"; OK
        // will then store "System".
        lafBox.setSelectedItem(AppPreferences.laf.equals("Mac OS") || AppPreferences.laf.equals("Windows") ? "System" : AppPreferences.laf);
        themeBox.setSelectedItem(AppPreferences.theme);
        // The "#" pattern shows the port without grouping, as 48620 rather than 48,620.
        portSpinner.setEditor(new JSpinner.NumberEditor(portSpinner, "#"));
        serverBox.setSelected(AppPreferences.server);
        deeplBox.setSelected(mv.getResourceView().getDeepL() != null);
        // the slot follows the box at once, so that its options can be opened
        deeplBox.addItemListener(e -> {
            // Checking opens the slot at once; unchecking closes the DeepL resource only if one is
            // open.
            if (deeplBox.isSelected()) {
                mv.getResourceView().setMT6(ResourceView.DEEPL);
            } else if (mv.getResourceView().getDeepL() != null) {
                mv.getResourceView().getDeepL().closeResource();
            }
        });
        JButton deeplOptions = new JButton(bundle.getString("DEEPL OPTIONS"));
        deeplOptions.addActionListener(e -> {
            DeepL dl = mv.getResourceView().getDeepL();
            if (dl != null) {
                dl.setOptions(this);
            }
        });
        JButton linguistOptions = new JButton(bundle.getString("CT LINGUIST OPTIONS"));
        // Reopens the AI options on the tab last kept in CTLinguist.selectedOptionsTab.
        linguistOptions.addActionListener(e -> mv.getResourceView().getCTLinguist().setOptions(this, CTLinguist.selectedOptionsTab));

        JPanel grid = new JPanel(new SpringLayout());
        grid.setBorder(new EmptyBorder(10, 20, 0, 5));
        grid.add(new JLabel(bundle.getString("LOOK AND FEEL") + ":"));
        grid.add(lafBox);
        grid.add(new JLabel(bundle.getString("THEME") + ":"));
        grid.add(themeBox);
        grid.add(new JLabel(bundle.getString("UI FONT SIZE") + ":"));
        grid.add(fontSpinner);
        grid.add(new JLabel(bundle.getString("SERVER") + ":"));
        grid.add(serverBox);
        grid.add(new JLabel(bundle.getString("PORT") + ":"));
        grid.add(portSpinner);
        grid.add(new JLabel(bundle.getString("MACHINE TRANSLATION") + ":"));
        grid.add(deeplBox);
        grid.add(new JLabel(""));
        grid.add(deeplOptions);
        grid.add(new JLabel(""));
        grid.add(linguistOptions);
        // The 8 and 2 match the eight rows of label and control added above; a new row must change
        // the row count.
        UITools.makeCompactGrid(grid, 8, 2, 0, 0, 10, 5);

        okButton = new JButton(bundle.getString("OK"));
        okButton.addActionListener(e -> apply());
        JButton cancel = new JButton(bundle.getString("CANCEL"));
        // Closes without storing, but a DeepL change already made through the box stays in effect.
        cancel.addActionListener(e -> dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(okButton);
        south.add(cancel);
        setLayout(new BorderLayout());
        add(grid, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(mv);
    }

    public MainView getMainView() {
        return mv;
    }

    /*
     * Stores the choices; the server starts or stops at once.
     */
    private void apply() {
        AppPreferences.laf = (String) lafBox.getSelectedItem();
        AppPreferences.theme = (String) themeBox.getSelectedItem();
        AppPreferences.UIFontSize = (Integer) fontSpinner.getValue();
        int port = (Integer) portSpinner.getValue();
        // A restart is needed only when the server is on and the port changed: on with 48620
        // changed to 48621 gives true, while off or the same port gives false.
        boolean restart = AppPreferences.server && port != AppPreferences.port;
        AppPreferences.port = port;
        // Stops on an unchecked box or a restart; this also runs when the server was already off
        // and the box is unchecked.
        if (!serverBox.isSelected() || restart) {
            MainClass.stopServer();
        }
        // Starts when the box is checked and the server was off, or after the stop above for a new
        // port; the new port is already stored at this point.
        if (serverBox.isSelected() && (!AppPreferences.server || restart)) {
            MainClass.startServer();
        }
        // Recorded after the start and stop calls, because the checks above need the previous
        // state in AppPreferences.server.
        AppPreferences.server = serverBox.isSelected();
        AppPreferences.savePreferences();
        dispose();
    }
}
