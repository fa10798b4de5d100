package translator.ui.kodo;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/*
 * Flat toolbar button of the resource panels.
 */
public class KodoButton extends JButton {

    public KodoButton(String text) {
        super(text);
        setFocusPainted(false);
        setContentAreaFilled(false);
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    }
}
