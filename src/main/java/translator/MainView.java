/*
 * Builds the main window and wires its parts: a vertical editor split of source over target,
 * beside a vertical split of resource tabs over the matchboard. The views take the window in their
 * constructors and reach one another through its getters. Menu items run project, segment and term
 * actions through addItem, using keystrokes from KeyPreferences. Closing the window and the Exit
 * item both go through exit, which saves the preferences and stops the server. The status bar gets
 * a progress bar per call to getPretranslateProgressBar, which the caller removes again.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import translator.mt.DeepL;
import translator.tmx.MemoryView;

/*
 * The main window: source pane above target pane, the resource tabs and the matchboard.
 */
public class MainView extends JFrame {

    private final MemoryView memoryView;
    private final ProjectView projectView;
    private final ResourceView resourceView;
    private final TargetView targetView = new TargetView();
    /**
     * Field initializers run in declaration order, so targetView exists before its pane is handed
     * to the Prompter here.
     */
    private final SourceView sourceView = new SourceView(new Prompter(targetView.getPane()));
    private final TabView tabView = new TabView();
    private final MatchBoard matchBoard;
    private final JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private JTextComponent focusedTextComponent;

    public MainView() {
        super("Translator");
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        // These views receive this window while it is still being built; the fields they might
        // read through the getters are already set, since field initializers run before this body.
        memoryView = new MemoryView(this);
        projectView = new ProjectView(this);
        resourceView = new ResourceView(this);
        matchBoard = new MatchBoard(this);

        JSplitPane editor = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sourceView, targetView);
        editor.setResizeWeight(0.5);
        editor.setDividerSize(AppPreferences.dividerSize);
        JSplitPane resources = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabView, matchBoard);
        resources.setResizeWeight(0.6);
        resources.setDividerSize(AppPreferences.dividerSize);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editor, resources);
        main.setResizeWeight(0.5);
        main.setDividerSize(AppPreferences.dividerSize);
        setLayout(new BorderLayout());
        add(main, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);

        sourceView.getPane().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                String sel = getSourcePane().getSelectedText();
                // getSelectedText returns null when nothing is selected, so only a real, non-empty
                // selection reaches the resource view.
                if (sel != null && !sel.isEmpty()) {
                    resourceView.sourceSelected(sel);
                }
            }
        });

        JMenu file = new JMenu(bundle.getString("FILE"));
        // A null keystroke from KeyPreferences just leaves the item without an accelerator.
        addItem(file, bundle.getString("OPEN PROJECT"), KeyPreferences.openProject, () -> openProject());
        addItem(file, bundle.getString("SAVE PROJECT"), KeyPreferences.saveProject, () -> projectView.saveProject());
        addItem(file, bundle.getString("OPTIONS"), null, () -> new Options(this).setVisible(true));
        addItem(file, bundle.getString("EXIT"), null, () -> exit());
        JMenu segment = new JMenu(bundle.getString("SEGMENT"));
        addItem(segment, bundle.getString("NEXT SEGMENT"), KeyPreferences.nextSegment, () -> projectView.nextSegment());
        addItem(segment, bundle.getString("PREVIOUS SEGMENT"), KeyPreferences.previousSegment, () -> projectView.previousSegment());
        addItem(segment, bundle.getString("TRANSFER MT"), KeyPreferences.transferMT, () -> {
            // Does nothing while the DeepL slot is closed.
            DeepL dl = resourceView.getDeepL();
            if (dl != null) {
                dl.apply(false);
            }
        });
        addItem(segment, bundle.getString("ADD TERM"), KeyPreferences.addTerm, () -> addTerm());
        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(segment);
        setJMenuBar(bar);

        resourceView.createResources();
        // the matchboard is docked as a tab in layout 4, else it stands under the tabs
        if (AppPreferences.windowsLayout == 4) {
            resources.remove(matchBoard);
            String[] dock = AppPreferences.dockedTabsNames.split(":");
            // dockedTabsNames holds a tab title and an optional index after a colon: with five
            // tabs, "Matches:2" inserts at index 2, "Matches:9" is clamped to 5, and "Matches"
            // alone appends at the end.
            int at = dock.length > 1 ? Math.min(Integer.parseInt(dock[1]), tabView.getTabCount()) : tabView.getTabCount();
            tabView.insertTab(dock[0], null, matchBoard, null, at);
        }

        // The window does not close by itself; windowClosing routes the close button through exit,
        // so preferences are saved either way.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setSize(1200, 800);
        setLocationRelativeTo(null);
        setVisible(true);
        // Set after setVisible, because a proportional divider location has no effect until the
        // split pane has a real size.
        main.setDividerLocation(0.5);
    }

    private void addItem(JMenu menu, String title, KeyStroke key, Runnable action) {
        JMenuItem item = new JMenuItem(title);
        // A null key removes any accelerator, which is what the Options and Exit items rely on.
        item.setAccelerator(key);
        item.addActionListener(e -> action.run());
        menu.add(item);
    }

    private void openProject() {
        JFileChooser chooser = new JFileChooser(AppPreferences.projectDirectory);
        // Opens in the stored project folder and shows only files with the listed XLIFF
        // extensions.
        chooser.setFileFilter(new FileNameExtensionFilter("XLIFF", "xlf", "xliff", "sdlxliff", "mqxliff"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            projectView.openProject(chooser.getSelectedFile());
        }
    }

    /*
     * Adds the selected source and target text as a term.
     */
    private void addTerm() {
        String source = getSourcePane().getSelectedText();
        String target = getTargetPane().getSelectedText();
        // Both panes need a selection; otherwise a localized hint is shown and nothing is added.
        if (source == null || target == null) {
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT TERM"));
            return;
        }
        try {
            resourceView.addTerm(source.trim(), target.trim());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.toString());
        }
    }

    /*
     * Saves the preferences, stops the server and ends the program.
     */
    void exit() {
        // Preferences are saved before the server is stopped and the process ends; System.exit
        // ends it even if other threads are still running.
        AppPreferences.savePreferences();
        MainClass.stopServer();
        dispose();
        System.exit(0);
    }

    public ProjectView getProjectView() {
        return projectView;
    }

    public ResourceView getResourceView() {
        return resourceView;
    }

    public TabView getTabView() {
        return tabView;
    }

    public SourceView getSourceView() {
        return sourceView;
    }

    public JTextPane getSourcePane() {
        return sourceView.getPane();
    }

    public TargetView getTargetView() {
        return targetView;
    }

    public JTextPane getTargetPane() {
        return targetView.getPane();
    }

    public MemoryView getMemoryView() {
        return memoryView;
    }

    public MatchBoard getMatchBoard() {
        return matchBoard;
    }

    public Color getMainPanelBackgroundColor() {
        return UIManager.getColor("Panel.background");
    }

    /*
     * A new progress bar in the status bar.
     */
    public JProgressBar getPretranslateProgressBar() {
        // Each call adds a separate bar, so every caller must pass its bar to
        // removePretranslateProgressBar.
        JProgressBar bar = new JProgressBar();
        statusBar.add(bar);
        statusBar.revalidate();
        return bar;
    }

    public void removePretranslateProgressBar(JProgressBar bar) {
        statusBar.remove(bar);
        statusBar.revalidate();
        statusBar.repaint();
    }

    public Color toAlphaColor(Color c, int alpha) {
        // alpha must lie in 0..255, or the Color constructor throws IllegalArgumentException; for
        // example 128 gives a half-transparent copy.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /*
     * Keeps the component that a search would act on.
     */
    public void setFocusedTextComponent(JTextComponent c) {
        focusedTextComponent = c;
    }

    public void setBackgroundImage(URL url, ScrollPaneWatermark viewport) {
        try {
            viewport.setBackgroundImage(ImageIO.read(url));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
