/*
 * Starts the desktop application and prepares everything it needs before the main window opens.
 * main sets JVM and XML system properties, then builds a MainClass on the Swing event thread. The
 * constructor resolves the install directory, loads preferences and key mappings, installs and
 * tunes the look and feel, creates resource folders, shows the licence agreement if required, and
 * creates the MainView, offering a preference reset if that fails. After the constructor returns,
 * main may start a RendezVousServer, which startServer and stopServer manage through the shared
 * static rvs. The remaining static helpers cover classpath extension, fetching a date over the
 * network, heap figures and UI font sizes.
 */
package translator;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Painter;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import translator.server.RendezVousServer;
import translator.ui.MacOSKeyBindings;

/*
 * Main class that starts the application.
 */
public class MainClass {

    /**
     * Install directory, resolved once by the first constructor call; while it stays non-null,
     * later constructions skip path resolution and preference loading.
     */
    private static String packagePath;
    /**
     * Running server, or null when none is started; volatile so a stopServer call on another
     * thread sees the instance startServer assigned.
     */
    private static volatile RendezVousServer rvs;
    /**
     * Main window, assigned only after MainView construction succeeds, so it stays null (or keeps
     * an earlier instance) when construction throws.
     */
    private static MainView mv;

    /*
     * Constructor of the Main class.
     */
    public MainClass() {
        // reject Java 8 and older (version strings starting with "1.")
        String javaVersion = System.getProperty("java.version");
        // Java 8 and older report versions such as "1.8.0_x", while later releases start with
        // their major number, so the "1." prefix singles out old runtimes; the program then ends
        // after the dialog.
        if (javaVersion != null && javaVersion.startsWith("1.")) {
            JOptionPane.showMessageDialog(null, "Unsupported Java version "
                    + javaVersion + " detected. Please install the latest version of CafeTran Espresso.");
            System.exit(0);
        }
        System.out.println("Java version="+javaVersion);
        System.out.println("Classpath=" + System.getProperty("java.class.path"));
        // Only the first construction resolves the path and loads preferences, because both steps
        // are guarded by packagePath still being null.
        if (packagePath == null) {
            // get resource directory from Main class
            String res = "MainClass.class";
            // For a class loaded from a jar, the resource URL path looks like
            // "file:/opt/app/Cafetran.jar!/translator/MainClass.class"; for loose classes it is a
            // plain file path.
            packagePath = getClass().getResource(res).getPath();
            int ci = packagePath.indexOf("Cafetran.jar");
            if (ci != -1) {
                // indexOf("file:/") + 5 lands on the slash after "file:", so in the example above
                // the substring up to the jar name gives "/opt/app/", which keeps its trailing
                // slash.
                int fi = packagePath.indexOf("file:/") + 5;
                packagePath = packagePath.substring(fi, ci);
                // spaces and other characters are URL-escaped - revert that
                packagePath = URI.create(packagePath).getPath();
            } else {
                // if not in a jar, check if resources are below a build directory
                int i = packagePath.lastIndexOf("build");
                // Example: "/work/proj/build/classes/translator/MainClass.class" is cut at the
                // last "build" and becomes "/work/proj/resources/". When neither a jar nor "build"
                // is found, packagePath stays the full class-file path.
                if (i != -1) {
                    packagePath = packagePath.substring(0, i) + "resources/";
                    // spaces and other characters are URL-escaped - revert that
                    packagePath = URI.create(packagePath).getPath();
                }
            }
            // set preferences before the L&F is chosen
            AppPreferences.setPaths(packagePath);
            // Preferences are loaded here, after the paths are set, because setLookAndFeel and the
            // rest of the constructor read AppPreferences fields such as laf, theme and
            // operatingSystem.
            AppPreferences.setAppPreferences();
            // set default key mappings
            KeyPreferences.setKeyPreferences();
        }
        // From here on the constructor reads AppPreferences.packagePath rather than the local
        // static, so the directories, the licence agreement file and the EULA path all use
        // whatever setPaths stored.
        System.out.println("Cafetran dir=" + AppPreferences.packagePath);
        // *** set look and feel ***
        setLookAndFeel();

        // create resources subdirectories if they don't exist
        String[] resourceDirs = new String[]{"abbreviations", "databases",
            "glossaries", "images", "memories", "placeables", "shortcuts",
            "spellchecker"};
        // mkdirs creates any missing parent directories and does nothing when a folder already
        // exists, so running this on every start is harmless.
        for (String dir : resourceDirs) {
            new File(AppPreferences.packagePath + "/resources/" + dir).mkdirs();
        }
        // check if license information has been stored in preferences
        AppPreferences.isTrialVersion = !License.validateLicense();
        if (AppPreferences.isTrialVersion && AppPreferences.mySystemID != null && AppPreferences.mySystemID.equals(AppPreferences.systemID)) {
            // instantiates in local time zone by default
            Calendar calendar = Calendar.getInstance();
            System.out.println(calendar.getTimeInMillis());
            Calendar calendar2 = Calendar.getInstance();
            calendar2.set(2024, 4, 7);
            System.out.println(calendar2.getTimeInMillis());
            long t = 1687159147243L;
            calendar2.setTimeInMillis(t);
            System.out.println(calendar.compareTo(calendar2));
        }
        // check End User License Agreement
        if (AppPreferences.EULAShow) {
            // EULA, not yet accepted
            String path = AppPreferences.packagePath + "eula.txt";
            // The path joins packagePath and "eula.txt" with no separator, so it relies on
            // packagePath ending in a slash, as both resolution branches above produce.
            File file = new File(path);
            new EULAView(file, "End User License Agreement");
        }
        // Creating MainView is the last startup step; every exception it throws is caught so the
        // user gets a dialog instead of a silent exit.
        try {
            // create main view
            mv = new MainView();
        } catch (Exception e) {
            // startup failed
            if (mv != null) {
                ProjectView pv = mv.getProjectView();
                if (pv != null && pv.getProject() != null) {
                    e.printStackTrace();
                } else {
                    e.printStackTrace();
                }
            } else {
                e.printStackTrace();
            }
            // The stack trace is written into a string so it can be shown as the body of the error
            // dialog below.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            // ask for system check or reset
            String[] options = new String[]{"Check your system and start again", "Reset CafeTran"};
            // showOptionDialog returns the index of the clicked option, 0 for the first button and
            // 1 for the second; closing the dialog returns -1, which behaves like the first
            // option.
            int i = JOptionPane.showOptionDialog(null, result.toString(), "We've had a problem with the launch!", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
            // Index 1 is "Reset CafeTran", which clears the stored preferences so the next launch
            // starts from defaults.
            if (i == 1) {
                // reset CafeTran
                AppPreferences.clearPrefs();
            }
            // Exit only when no window exists; if an earlier MainView is still held in mv, the
            // program keeps running with it.
            if (mv == null) {
                // we couldn't even create the main frame, exit
                System.exit(0);
            }
        }
    }

    /**************************************************************************/
    // main
    /**************************************************************************/
    public static void main(String[] args) {
        if (args != null && args.length > 0) {
        }
        // lift the HTTP restricted headers (eg., Referer:) restrictions
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        // avoid JDK XML reader exception for very large files
        System.setProperty("jdk.xml.maxGeneralEntitySizeLimit", "0");
        // A limit of 0 removes the JDK XML entity size checks, so entity expansion in very large
        // files is not cut off.
        System.setProperty("jdk.xml.totalEntitySizeLimit", "0");
        // Mac OS - set up app menu using Mac OS standard
        String os = System.getProperty("os.name");
        // These properties are set in main, before the first window is created on the event
        // thread, because the AWT toolkit reads them when it starts up.
        if (os.startsWith("Mac OS")) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            // follow the system light/dark appearance
            System.setProperty("apple.awt.application.appearance", "system");
            System.setProperty("apple.awt.application.name", "CafeTran");
            System.setProperty("apple.awt.brushMetalLook", Boolean.TRUE.toString());
            // enable antialiasing
            System.setProperty("apple.awt.antialiasing", "true");
        }

        // *** run program from EDT (Event Dispatch Thread) ***
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The constructor runs on the event dispatch thread, so all Swing setup and the
                // MainView creation happen on the thread Swing requires.
                new MainClass();
                // The server is started only after the constructor returns, so mv is already set
                // when it is passed to the RendezVousServer.
                if (AppPreferences.server) {
                    startServer();
                }
            }
        });
    }

    /**************************************************************************/
    // addURL
    /**************************************************************************/
    private static final Class[] parameters = new Class[]{URL.class};

    /*
     * Adds a file to the class loader's classpath, unless it is already there.
     * @param  u          URL to the file to add
     * @param  parent     object whose class loader is used; system class loader if null
     */
    public static void addURL(URL u, Object parent) throws IOException {
        // The URL is added only if no URL already on the loader has the same getFile() string, so
        // adding the same jar twice is a no-op.
        boolean canLoad = true;
        URLClassLoader sysloader;
        // Uses the system class loader when parent is null, otherwise the loader of the parent's
        // class; either one is cast to URLClassLoader.
        if (parent == null) {
            sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        } else {
            sysloader = (URLClassLoader) parent.getClass().getClassLoader();
        }
        if (sysloader != null) {
            // The duplicate check compares file parts only, so two URLs that differ just in
            // protocol or host still count as the same entry.
            URL[] urls = sysloader.getURLs();
            String fileName = u.getFile();
            for (int i = 0; i < urls.length; i++) {
                String s = urls[i].getFile();
                if (fileName.equals(s)) {
                    canLoad = false;
                    break;
                }
            }
            if (canLoad) {
                Class sysclass = URLClassLoader.class;
                try {
                    // URLClassLoader.addURL is protected, so it is looked up by reflection with
                    // the single-URL signature held in parameters and made accessible before it is
                    // called.
                    Method method = sysclass.getDeclaredMethod("addURL", parameters);
                    method.setAccessible(true);
                    method.invoke(sysloader, new Object[]{u});
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Any failure during lookup or invocation is printed and rethrown as an
                    // IOException, the only checked exception callers must handle.
                    throw new IOException("Error, could not add URL to system classloader");
                }
            }
        }
    }

    /**************************************************************************/
    // startServer
    /**************************************************************************/
    static void startServer() {
        // start Cafetran server using a separate thread
        // rvs is assigned on the caller's thread, so a stopServer right after this call stops it.
        final RendezVousServer server = new RendezVousServer(mv);
        // The local server variable is captured by the worker, so listen runs on this instance
        // even if rvs is later cleared or replaced.
        rvs = server;
        MySwingWorker worker = new MySwingWorker() {
            @Override
            public Object construct() {
                // listen is given the port stored in the preferences; the worker's return value
                // and finished callback carry no result.
                server.listen(AppPreferences.port);
                return null; //return value not used by this program
            }

            @Override
            public void finished() {
            }
        };
        worker.start();
    }

    /**************************************************************************/
    // stopServer
    /**************************************************************************/
    static void stopServer() {
        // After stop, rvs is set to null, so a second call does nothing and getServer reports that
        // no server is running.
        if (rvs != null) {
            rvs.stop();
            rvs = null;
        }
    }
    
    /**
     * Returns null before startServer has run or after stopServer.
     */
    static public RendezVousServer getServer() {
        return rvs;
    }
    
    /**
     * Returns null until the constructor has created the main window.
     */
    static public MainView getMainView() {
        return mv;
    }
    
    /**************************************************************************/
    // setLookAndFeel
    /**************************************************************************/
    private void setLookAndFeel() {
        try {
            // "System" is mapped to a concrete look and feel and written back into the preference:
            // operatingSystem 1 becomes "Mac OS", while 0 and 2 become "Flat".
            if (AppPreferences.laf.equals("System")) {
                if (AppPreferences.operatingSystem == 1) {
                    AppPreferences.laf = "Mac OS";
                } else if (AppPreferences.operatingSystem == 0) {
                    AppPreferences.laf = "Flat";
                } else if (AppPreferences.operatingSystem == 2) {
                    AppPreferences.laf = "Flat";
                }
            }
            // For "Flat" the theme decides between the dark and light FlatLaf classes, and
            // operatingSystem 1 selects the Mac variants of each.
            if (AppPreferences.laf.equals("Flat")) {
                // Default decoration must be switched on before any frame or dialog is created so
                // the look and feel draws their window borders.
                if (AppPreferences.operatingSystem == 2) {
                    // let the L&F decorate windows
                    JFrame.setDefaultLookAndFeelDecorated(true);
                    JDialog.setDefaultLookAndFeelDecorated(true);
                }
                // check if using a dark theme
                if (AppPreferences.theme.startsWith("Dark")) {
                    // dark mode
                    if (AppPreferences.operatingSystem == 1) {
                        UIManager.setLookAndFeel(new FlatMacDarkLaf());
                    } else {
                        UIManager.setLookAndFeel(new FlatDarkLaf());
                    }
                } else { // bright mode
                    if (AppPreferences.operatingSystem == 1) {
                        UIManager.setLookAndFeel(new FlatMacLightLaf());
                    } else {
                        UIManager.setLookAndFeel(new FlatLightLaf());
                    }
                }
            } else if (AppPreferences.laf.equals("GTK")) {
                // linuxGTK is set only after the system look and feel has been installed without
                // throwing, so the flag stays false on failure.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                AppPreferences.linuxGTK = true;
            } else if (AppPreferences.laf.equals("Windows")) {
                // For "Windows" and "Mac OS" a theme starting with "Dark" uses a FlatLaf dark
                // class; any other theme uses the platform's system look and feel.
                if (AppPreferences.theme.startsWith("Dark")) {
                    // dark mode
                    UIManager.setLookAndFeel(new FlatDarkLaf());
                } else {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            } else if (AppPreferences.laf.equals("Mac OS")) {
                if (AppPreferences.theme.startsWith("Dark")) {
                    // dark mode
                    UIManager.setLookAndFeel(new FlatMacDarkLaf());
                } else {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            } else if (AppPreferences.laf.equals("Nimbus")) {
                // Nimbus is installed by class name; "Metal" has no branch here, so it stays
                // whatever look and feel was already active.
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            }
            // scale sizes to the screen width
            Toolkit kit = Toolkit.getDefaultToolkit();
            // Sizes are chosen from the primary screen width. Example: a width of 2560 falls in
            // the above-2400 band, giving divider 10, toolbar font 20 and HTML font 16; narrower
            // screens change only the toolbar font size.
            Dimension screenSize = kit.getScreenSize();
            if (screenSize.width > 3800) { // 4K
                AppPreferences.dividerSize = 16;
                AppPreferences.toolBarButtonsFontSize = 28;
                AppPreferences.UIFontSizeHTML = 20;
            } else if (screenSize.width > 3000) {
                AppPreferences.dividerSize = 12;
                AppPreferences.toolBarButtonsFontSize = 24;
                AppPreferences.UIFontSizeHTML = 18;
            } else if (screenSize.width > 2400) {
                AppPreferences.dividerSize = 10;
                AppPreferences.toolBarButtonsFontSize = 20;
                AppPreferences.UIFontSizeHTML = 16;
            } else if (screenSize.width > 1900) {
                AppPreferences.toolBarButtonsFontSize = 18;
            } else if (screenSize.width > 1400) {
                AppPreferences.toolBarButtonsFontSize = 14;
            } else {
                AppPreferences.toolBarButtonsFontSize = 12;
            }
            // A layout of 0 means none is stored yet, so a default is chosen: a width of 1920 or
            // more gives layout 4 with Matchboard docked, and anything narrower gives layout 3
            // with Matchboard autodocked.
            if (AppPreferences.windowsLayout == 0) {
                if (screenSize.width > 1900) {
                    AppPreferences.windowsLayout = 4;
                    AppPreferences.dockedTabsNames = "Matchboard:2";
                } else {
                    AppPreferences.windowsLayout = 3;
                    AppPreferences.autodockName3 = "Matchboard";
                }
            }
            // A stored UI font size of 10 or more replaces the width-based toolbar size, for
            // example 13 gives 13 even on a 4K screen.
            if (AppPreferences.UIFontSize > 9) {
                // use the user-selected UI font size for menu and toolbar buttons
                AppPreferences.toolBarButtonsFontSize = AppPreferences.UIFontSize;
            }
            // These tooltip, tabbed pane and slider entries are put for every look and feel, after
            // it is installed, so they override its defaults.
            UIManager.put("ToolTip.background", new Color(25, 25, 25));
            UIManager.put("ToolTip.foreground", new Color(225, 225, 225));
            UIManager.put("ToolTip.border", BorderFactory.createLineBorder(new Color(150, 0, 0), 1));
            UIManager.put("ToolTip.font", new Font("SansSerif", Font.BOLD, 12));
            UIManager.put("TabbedPane.contentOpaque", false);
            UIManager.put("Slider.paintValue", false);
            Color bcolor;
            // 0xff000000 is opaque black in ARGB; that value falls back to dark grey instead of
            // being used as the toolbar background.
            if (AppPreferences.toolBarsBackground != 0xff000000) {
                bcolor = new Color(AppPreferences.toolBarsBackground);
            } else {
                bcolor = Color.DARK_GRAY;
            }
            // perceived brightness of the toolbar background
            int fgrey = (int) (bcolor.getRed() * 0.299 + bcolor.getGreen() * 0.587 + bcolor.getBlue() * 0.114);
            Color progressColor;
            // The weighted sum approximates perceived brightness. Example: dark grey (64,64,64)
            // gives 64*0.299 + 64*0.587 + 64*0.114 = 64, below 186, so the fixed green is used; a
            // lighter background uses the preferred icons colour.
            if (fgrey < 186) {
                progressColor = new Color(0xff28715f);
            } else {
                progressColor = new Color(AppPreferences.iconsColor);
            }
            // set Mac OS keyboard shortcuts
            if (AppPreferences.operatingSystem == 1) {
                // just for Nimbus and Metal, not Native L&F
                if (AppPreferences.laf.equals("Nimbus") || AppPreferences.laf.equals("Metal")) {
                    // set keyboard shortcuts for JTextComponent (TextField, ...)
                    MacOSKeyBindings keyBindings = new MacOSKeyBindings();
                    // The Mac key strokes are added to the shared text component input maps, so
                    // every text field, text area and text pane created later picks them up.
                    InputMap im = (InputMap) UIManager.get("TextField.focusInputMap");
                    keyBindings.addOSXKeyStrokes(im);
                    im = (InputMap) UIManager.get("TextArea.focusInputMap");
                    keyBindings.addOSXKeyStrokes(im);
                    im = (InputMap) UIManager.get("TextPane.focusInputMap");
                    keyBindings.addOSXKeyStrokes(im);
                }
            }
            // For "Mac OS" the toolbar font is capped at 16 unless the user chose a UI font size
            // of 10 or more, so 20 becomes 16 but a user-chosen 20 stays.
            if (AppPreferences.laf.equals("Mac OS")) {
                if (AppPreferences.toolBarButtonsFontSize > 16 && AppPreferences.UIFontSize < 10) {
                    AppPreferences.toolBarButtonsFontSize = 16;
                }
            }
            // Nimbus is tuned through both UIManager and its look-and-feel defaults, and these
            // colours must be set before any component is created to take effect.
            if (AppPreferences.laf.equals("Nimbus")) {
                UIDefaults defaults = UIManager.getLookAndFeelDefaults();
                // An opaque black text foreground in the preferences selects the light green
                // palette; any other value selects the dark palette below.
                if (AppPreferences.tforeground2 == 0xff000000) { // black
                    UIManager.put("nimbusBase", new Color(140, 160, 150));
                    UIManager.put("control", new Color(220, 230, 220)); // light greyish green backgound
                } else {
                    UIManager.put("nimbusBase", new Color(1, 4, 3));
                    UIManager.put("control", new Color(48, 48, 48));
                    UIManager.put("text", new Color(200, 200, 200));
                    UIManager.put("Menu[Enabled].textForeground", new Color(200, 200, 200));
                    defaults.put("MenuItem[Enabled].textForeground", new Color(200, 200, 200));
                    defaults.put("CheckBoxMenuItem[Enabled].textForeground", new Color(200, 200, 200));
                    defaults.put("CheckBox.foreground", new Color(200, 200, 200));
                    UIManager.put("RadioButtonMenuItem[Enabled].textForeground", new Color(200, 200, 200));
                    UIManager.put("ComboBox:\"ComboBox.listRenderer\".background", Color.BLACK);
                    UIManager.put("TextField.background", Color.BLACK);
                    defaults.put("ComboBox:\"ComboBox.textField\"[Enabled].backgroundPainter", Color.BLACK);
                    defaults.put("ComboBox[Editable+Focused].backgroundPainter", Color.BLACK);
                    defaults.put("ToolTip[Enabled].backgroundPainter", Color.BLACK);
                    UIManager.put("Table:\"Table.cellRenderer\".background", new Color(24, 24, 24));
                    UIManager.put("Table.alternateRowColor", new Color(32, 32, 32));
                    UIManager.put("Table[Enabled+Selected].textBackground", new Color(48, 48, 48));
                }
                // paint text pane background with the component's background color
                defaults.put("TextPane[Enabled].backgroundPainter", new Painter<JComponent>() {
                    @Override
                    public void paint(Graphics2D g, JComponent comp, int width, int height) {
                        g.setColor(comp.getBackground());
                        g.fillRect(0, 0, width, height);
                    }
                });
                // Toolbar buttons under the mouse get a raised 3D fill one shade darker than their
                // background, while the painter above fills text panes with their own background
                // colour.
                defaults.put("ToolBar:Button[MouseOver].backgroundPainter", new Painter<JComponent>() {
                    @Override
                    public void paint(Graphics2D g, JComponent c, int width, int height) {
                        g.setColor(c.getBackground().darker());
                        g.fill3DRect(0, 0, width, height, true);
                    }
                });
                // Smaller toolbar fonts are made bold; from 18 upward the plain style is used.
                // Example: size 14 gives bold SansSerif 14.
                int fstyle = Font.PLAIN;
                if (AppPreferences.toolBarButtonsFontSize < 18) {
                    fstyle = Font.BOLD;
                }
                UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", fstyle, AppPreferences.toolBarButtonsFontSize));
            }
            // enforce a minimum default font size of 14 outside macOS
            Font font = null;
            // Only when operatingSystem is not 1: a default font smaller than 14 is replaced by
            // the same font at 14, for example 12 becomes 14, while 14 and above are left alone.
            if (AppPreferences.operatingSystem != 1) {
                font = UIManager.getFont("defaultFont");
                if (font != null) {
                    int s = font.getSize();
                    if (s < 14) {
                        font = font.deriveFont(14f);
                        UIManager.getLookAndFeelDefaults().put("defaultFont", font);
                    }
                }
            }
            // metal laf - set progress bar colors and menu fonts
            if (AppPreferences.laf.equals("Metal")) {
                // Progress bar colours use the brightness-based progressColor computed above, so
                // the bar stays visible against the toolbar background.
                UIManager.put("ProgressBar.selectionForeground", Color.WHITE);
                UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
                UIManager.put("ProgressBar.foreground", progressColor);
                // Each menu font below the toolbar size is raised to that size, keeping its face
                // and style; larger fonts are never shrunk.
                String key = "Menu.font";
                Object value = UIManager.get(key);
                if (value != null && value instanceof FontUIResource) {
                    FontUIResource fr = (FontUIResource) value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                    }
                }
                key = "MenuItem.font";
                value = UIManager.get(key);
                if (value != null && value instanceof FontUIResource) {
                    FontUIResource fr = (FontUIResource) value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                    }
                }
                key = "CheckBoxMenuItem.font";
                value = UIManager.get(key);
                if (value != null && value instanceof FontUIResource) {
                    FontUIResource fr = (FontUIResource) value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                    }
                }
                key = "RadioButtonMenuItem.font";
                value = UIManager.get(key);
                if (value != null && value instanceof FontUIResource) {
                    FontUIResource fr = (FontUIResource) value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                    }
                }
            }
            // all L&F
            String key = "TitledBorder.font";
            // Every look and feel gets the same raise-only rule for the listed component fonts.
            // Example: a Label.font of 13 with a toolbar size of 18 becomes 18, while a 20-point
            // font stays 20.
            Object value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    // Titled borders are forced to bold and tabbed panes to plain when raised; the
                    // other keys keep their original style.
                    UIManager.put(key, fr.deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "TabbedPane.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont(Font.PLAIN, AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "Button.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "Label.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "CheckBox.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "ComboBox.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "TextField.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "RadioButton.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "ToggleButton.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "PopupMenu.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "OptionPane.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
        } catch (Exception ex) {
            // Any exception above aborts the remaining tuning, resets the preference to "System"
            // and installs the platform look and feel instead; a failure there is only printed.
            ex.printStackTrace();
            AppPreferences.laf = "System";
            String name = UIManager.getSystemLookAndFeelClassName();
            try {
                UIManager.setLookAndFeel(name);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /**************************************************************************/
    // getCurrentInternetDate
    /**************************************************************************/
    /**
     * Get the current date from one of the listed time servers (daytime
     * protocol, port 13).
     *
     * @return Current date as digits without '-' characters, or null if no
     * server answered.
     */
    static String getCurrentInternetDate() {
        // Servers are tried in order; the first one that yields a usable date ends the search.
        String[] machines = new String[]{"time-c.nist.gov", "time-d.nist.gov",
            "time.nist.gov", "nist1-nj2.ustiming.org", "nist1-ny2.ustiming.org",
            "nist1-pa.ustiming.org"};
        String currentDate = null;
        // Each server gets one attempt, and the method waits one second before moving to the next
        // server; after the last server it returns null if none answered.
        for (int k = 0; k < machines.length; k++) {
            String machine = machines[k];
            try {
                int daytimeport = 13;
                // Port 13 is the daytime service, which sends one line of text and closes the
                // connection, so reading until end of stream collects the whole reply.
                Socket so = new Socket(machine, daytimeport);
                BufferedReader br = new BufferedReader(new InputStreamReader(so.getInputStream()));
                String eline;
                StringBuilder sb = new StringBuilder();
                while ((eline = br.readLine()) != null) {
                    sb.append(eline);
                }
                // trim any line feeds
                String result = sb.toString().trim();
                // Lines are joined without separators and trimmed before splitting on single
                // spaces, so an empty reply is skipped and leaves currentDate null.
                if (result.length() > 0) {
                    String[] arr = result.split(" ");
                    // we want the 2nd element, returned as this string:
                    //59204 23-04-06 07:44:54 50 0 0 102.4 UTC(NIST) *
                    for (int i = 0; i < arr.length; i++) {
                        // Only the second field is used. Example: a field "YY-MM-DD" becomes
                        // "YYMMDD"; a second field without any '-' is ignored, leaving currentDate
                        // null so the next server is tried.
                        if (i == 1) {
                            // remove any '-' characters
                            String string = arr[i];
                            if (string.indexOf('-') != -1) {
                                int len = string.length();
                                StringBuilder sb2 = new StringBuilder();
                                for (int j = 0; j < len; j++) {
                                    char c = string.charAt(j);
                                    if (c != '-') {
                                        sb2.append(c);
                                    }
                                }
                                currentDate = sb2.toString();
                            }
                        }
                    }
                }
                // A server that gives a date ends the search immediately; connection and read
                // errors are swallowed so the loop continues with the next server.
                if (currentDate != null) {
                    return currentDate;
                }
            } catch (IOException e) {
            }
            // The pause comes after every unsuccessful attempt, including the last, so a fully
            // failed search takes about one second per server.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(MainClass.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Still null here, because every successful attempt returns from inside the loop.
        return currentDate;
    }

    /**
     * Get the java heap size and the usage.
     *
     * @return an array with the maximum java heap size and the used heap, in
     * megabytes.
     */
    static long[] getJavaHeapSize() {
        // convert to megabytes
        int mb = 1024 * 1024;
        // Used heap is total allocated memory minus free memory; maxMemory is the upper limit the
        // heap may grow to.
        Runtime runtime = Runtime.getRuntime();

        // Getting the runtime reference from system 
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        // Example: total 536870912 and free 209715200 bytes give 327155712 used, which is 312 MB
        // after division.
        long used = total - free;

        // Integer division truncates, so anything below one megabyte counts as zero. The array
        // holds the maximum heap first and the used heap second.
        return new long[]{(max / mb), (used / mb)};
    }

    /**
     * Estimate whether Java 64-bit is in use or not.
     */
    private static boolean is64bitJava() {
        // The first property that exists decides the answer, checked in this order; later
        // properties are not consulted.
        String systemProp = System.getProperty("com.ibm.vm.bitmode");
        if (systemProp != null) {
            return "64".equals(systemProp);
        }
        // sun.arch.data.model holds "32" or "64" on runtimes that set it.
        systemProp = System.getProperty("sun.arch.data.model");
        if (systemProp != null) {
            return "64".equals(systemProp);
        }
        // Last resort: a VM version containing "_64" counts as 64-bit; a missing property yields
        // false.
        systemProp = System.getProperty("java.vm.version");
        return systemProp != null && systemProp.contains("_64");
    }

    // increase UI L&F font sizes up to the toolbar buttons font size
    static void setUIFontSize(int size) {
        // Walks every UI default and raises each font resource below the toolbar size to that
        // size, the same raise-only rule setLookAndFeel applies to its listed keys.
        for (Map.Entry<Object, Object> entry : UIManager.getDefaults().entrySet()) {
            Object key = entry.getKey();
            Object value = UIManager.get(key);
            // Only FontUIResource values are changed, so fonts an application set explicitly on a
            // component keep their size.
            if (value != null && value instanceof FontUIResource) {
                FontUIResource fr = (FontUIResource) value;
                int fsize = fr.getSize();
                // The new size comes from AppPreferences.toolBarButtonsFontSize. Example: with
                // that value at 16, a 12-point font becomes 16 and an 18-point font is left alone.
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }
        }
    }

}
