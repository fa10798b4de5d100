package translator.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

import translator.AppPreferences;

/*
 * A panel that paints grid lines under its children when the grid preference is on.
 */
public class GridPanel extends JPanel {

    private static final int STEP = 20;

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (AppPreferences.backGrid) {
            g.setColor(new Color(128, 128, 128, 40));
            for (int x = 0; x < getWidth(); x += STEP) {
                g.drawLine(x, 0, x, getHeight());
            }
            for (int y = 0; y < getHeight(); y += STEP) {
                g.drawLine(0, y, getWidth(), y);
            }
        }
    }
}
