package translator.ui;

import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.Spring;
import javax.swing.SpringLayout;

import translator.AppPreferences;

/*
 * Helpers of the user interface.
 */
public class UITools {

    /*
     * Lays out the first rows*cols children of a SpringLayout container as a grid whose columns
     * are as wide as their widest cell and whose rows are as high as their highest cell.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initX, int initY, int xPad, int yPad) {
        SpringLayout layout = (SpringLayout) parent.getLayout();
        Spring x = Spring.constant(initX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
                cons.setX(x);
                cons.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }
        Spring y = Spring.constant(initY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
                cons.setY(y);
                cons.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }
        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }

    /*
     * The shortcut key is Meta on Mac OS and Ctrl elsewhere.
     */
    public static boolean isShortcutDown(MouseEvent e) {
        return AppPreferences.operatingSystem == 1 ? e.isMetaDown() : e.isControlDown();
    }

}
