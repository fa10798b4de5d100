/*
 * Paints an optional image, stretched to the viewport's full width and height, behind the scrolled
 * view; setting an image repaints at once, and null paints only the normal background.
 */
package translator;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JViewport;

/*
 * A viewport that paints a background image under its view.
 */
public class ScrollPaneWatermark extends JViewport {

    private Image image;

    public void setBackgroundImage(Image image) {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        }
    }
}
