package translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/*
 * Starts the program as its users do and finds its windows.
 */
final class TestSupport {

    static final File PREFS = new File("resources/preferences.properties");

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static <T> T onEDT(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /*
     * Waits for a showing dialog or frame with the title.
     */
    static Window window(String title) throws InterruptedException {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor("window " + title, () -> {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
                if (w.isShowing() && title.equals(t)) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    static <T> java.util.List<T> components(Container c, Class<T> type) {
        java.util.List<T> list = new java.util.ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                list.add(type.cast(child));
            }
            if (child instanceof Container) {
                list.addAll(components((Container) child, type));
            }
        }
        return list;
    }

    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                Container inner = child instanceof javax.swing.JMenu ? ((javax.swing.JMenu) child).getPopupMenu() : (Container) child;
                AbstractButton b = button(inner, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /*
     * Clicks the button or menu item of that text in any showing window (menus and pop-up menus included).
     */
    static void clickAnywhere(String text) throws Exception {
        AtomicReference<AbstractButton> found = new AtomicReference<>();
        waitFor("button " + text, () -> {
            for (Window w : Window.getWindows()) {
                AbstractButton b = w.isShowing() ? button(w, text) : null;
                if (b != null) {
                    found.set(b);
                    return true;
                }
            }
            return false;
        });
        SwingUtilities.invokeLater(found.get()::doClick);
    }

    /*
     * Starts the program from main with the given stored preferences and a glossary of the
     * given lines, if any.
     */
    static MainView start(String prefs, String... glossary) throws Exception {
        clean();
        Files.write(PREFS.toPath(), ("EULAShow=false\n" + prefs).getBytes(StandardCharsets.UTF_8));
        if (glossary.length > 0) {
            File g = new File("resources/resources/glossaries/Terms.txt");
            g.getParentFile().mkdirs();
            Files.write(g.toPath(), (String.join("\n", glossary) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        MainClass.main(new String[0]);
        waitFor("main window", () -> MainClass.getMainView() != null && MainClass.getMainView().isShowing());
        return MainClass.getMainView();
    }

    static String text(javax.swing.text.JTextComponent c) {
        try {
            return c.getDocument().getText(0, c.getDocument().getLength());
        } catch (javax.swing.text.BadLocationException ex) {
            throw new AssertionError(ex);
        }
    }

    static void click(Container c, String text) throws Exception {
        AbstractButton b = button(c, text);
        if (b == null) {
            throw new AssertionError("no button " + text);
        }
        SwingUtilities.invokeLater(b::doClick);
    }

    /*
     * A first start from main: no stored preferences, the EULA accepted, the main window open.
     */
    static MainView start() throws Exception {
        clean();
        MainView old = MainClass.getMainView();
        MainClass.main(new String[0]);
        // a start later in the same JVM keeps the preferences it has
        if (AppPreferences.EULAShow) {
            click(window("End User License Agreement"), "Accept");
        }
        waitFor("main window", () -> MainClass.getMainView() != old && MainClass.getMainView().isShowing());
        return MainClass.getMainView();
    }

    /*
     * Removes the stored preferences and the resource folders (glossaries, memories ...).
     */
    static void clean() throws Exception {
        PREFS.delete();
        File resources = new File("resources/resources");
        if (resources.exists()) {
            Files.walk(resources.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /*
     * Starts the program again in this JVM: preferences are read anew from their file.
     */
    static MainView restart() throws Exception {
        Field f = MainClass.class.getDeclaredField("packagePath");
        f.setAccessible(true);
        f.set(null, null);
        MainView old = MainClass.getMainView();
        onEDT(() -> new MainClass());
        waitFor("new main window", () -> MainClass.getMainView() != old && MainClass.getMainView().isShowing());
        return MainClass.getMainView();
    }

    /*
     * An XLIFF file of the units, given as source and target pairs.
     */
    static File xliff(File dir, String... pairs) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.2\">"
                + "<file original=\"a.txt\" source-language=\"en-US\" target-language=\"de-DE\" datatype=\"plaintext\"><body>\n");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append("<trans-unit id=\"").append(i / 2 + 1).append("\"><source>").append(pairs[i]).append("</source><target>")
                    .append(pairs[i + 1]).append("</target></trans-unit>\n");
        }
        File f = new File(dir, "project.xlf");
        Files.write(f.toPath(), sb.append("</body></file></xliff>\n").toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
