package translator;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/*
 * The tabs of the resources (machine translation, AI, matchboard).
 */
public class TabView extends JTabbedPane {

    public void addTab(Object resource, String name, JComponent panel) {
        addTab(name, panel);
    }

    public void removeTab(String name) {
        int i = indexOfTab(name);
        if (i != -1) {
            removeTabAt(i);
        }
    }
}
