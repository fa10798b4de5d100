package translator.tmx;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import translator.AppPreferences;
import translator.MainView;
import translator.Project;
import translator.TranslateEvent;

/*
 * The memories the program uses (every *.tmx of resources/memories) and the open segment's
 * translate event.
 */
public class MemoryView {

    private final MainView mv;
    private final List<Memory> memories = new CopyOnWriteArrayList<>();
    private TranslateEvent translateEvent;

    public MemoryView(MainView mv) {
        this.mv = mv;
        File[] files = folder().listFiles((dir, name) -> name.toLowerCase().endsWith(".tmx"));
        if (files != null) {
            for (File f : files) {
                try {
                    memories.add(Memory.load(f));
                } catch (Exception ex) {
                    Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, f.getPath(), ex);
                }
            }
        }
    }

    private static File folder() {
        return new File(AppPreferences.packagePath + "/resources/memories");
    }

    /*
     * A new, empty memory for the open project's segments: <project name>_MT.tmx in the memories
     * folder, numbered if that file exists. The argument is not used.
     */
    public Memory createSegmentsMemory(boolean b) {
        Project p = mv.getProjectView().getProject();
        String name = p == null ? "segments" : p.getFile().getName().replaceFirst("\\.[^.]*$", "");
        File f = new File(folder(), name + "_MT.tmx");
        for (int i = 2; f.exists(); i++) {
            f = new File(folder(), name + "_MT" + i + ".tmx");
        }
        if (p == null) {
            return new Memory(f, "", "");
        }
        return new Memory(f, p.getXLIFF().getSourceLanguage(), p.getXLIFF().getTargetLanguage());
    }

    public void newMemory(Memory memory) {
        memories.add(memory);
    }

    public List<Memory> getMemories() {
        return memories;
    }

    public TranslateEvent getTranslateEvent() {
        return translateEvent;
    }

    public void setTranslateEvent(TranslateEvent event) {
        translateEvent = event;
    }

    /*
     * The target of the first memory unit with exactly this source, or null.
     */
    public String findExactMatch(String source) {
        for (Memory m : memories) {
            String t = m.getTMX().getTarget(source);
            if (t != null && !t.isEmpty()) {
                return t;
            }
        }
        return null;
    }
}
