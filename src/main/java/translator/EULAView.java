/*
 * Shows a licence text read from a file in a modal dialog that the user must answer. Accept
 * records in the preferences that it was accepted and closes the dialog; Decline ends the program.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/*
 * End user licence agreement shown on the first start: Accept goes on, Decline exits.
 */
public class EULAView extends JDialog {

    public EULAView(File file, String title) {
        // A modal dialog with no owner: setVisible(true) at the end blocks this constructor until
        // the dialog is disposed, so the caller continues only after Accept.
        super((java.awt.Frame) null, title, true);
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        JTextArea area = new JTextArea();
        try {
            area.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // A read failure shows the exception text in place of the licence, and the dialog
            // still asks for a choice.
            area.setText(ex.toString());
        }
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Moves the caret to the start so the view opens at the top of a long text.
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(600, 400));
        JButton accept = new JButton(bundle.getString("ACCEPT"));
        accept.addActionListener(e -> {
            // Saved at once, so the choice survives even if the program stops before a later save.
            AppPreferences.EULAShow = false;
            AppPreferences.savePreferences();
            dispose();
        });
        JButton decline = new JButton(bundle.getString("DECLINE"));
        decline.addActionListener(e -> System.exit(0));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(accept);
        buttons.add(decline);
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Closing the window does nothing, leaving Accept or Decline as the only way out.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
