/*
 * Keeps one memory's units in a TMX object, with a file and a source and target language. load
 * parses the file with DOM into a TMX in duplicates mode 1, and saveMemory writes every unit back
 * with one language code per side. A separate counter tracks units added in the session. The trial
 * check can mark the memory read-only once its unit count passes the limit.
 */
package translator.tmx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import translator.AppPreferences;
import translator.XMLHelper;

/*
 * A translation memory kept in a TMX 1.4 file.
 */
public class Memory {

    /**
     * The trial check only fires when a memory has more units than this; exactly 500 is still
     * allowed.
     */
    public static final int TRIAL_TU_LIMIT = 500;
    private final File file;
    private final String srcLang;
    /**
     * Not final because load fills it from the units it reads.
     */
    private String tgtLang;
    private final TMX tmx = new TMX();
    /**
     * Incremented by setNewTU and reset to 0 by previousTUS.
     */
    private int newTUs;
    private boolean readOnly;

    /*
     * A new, empty memory.
     */
    public Memory(File file, String srcLang, String tgtLang) {
        this.file = file;
        this.srcLang = srcLang;
        this.tgtLang = tgtLang;
    }

    /*
     * Reads a TMX file: in each <tu> the <tuv> of the header's srclang is the source, the first
     * other one the target.
     */
    public static Memory load(File file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // srclang comes from the first header element. The value "*all*" makes the first tuv of
        // each unit its source.
        String src = ((Element) doc.getElementsByTagName("header").item(0)).getAttribute("srclang");
        // The target language starts empty and stays empty if no unit has a second tuv.
        Memory m = new Memory(file, src, "");
        NodeList tus = doc.getElementsByTagName("tu");
        for (int i = 0; i < tus.getLength(); i++) {
            NodeList tuvs = ((Element) tus.item(i)).getElementsByTagName("tuv");
            String s = null;
            String t = null;
            for (int j = 0; j < tuvs.getLength(); j++) {
                Element tuv = (Element) tuvs.item(j);
                String lang = tuv.getAttribute("xml:lang");
                String seg = tuv.getElementsByTagName("seg").item(0).getTextContent();
                // Example with srclang "en" and tuvs in the order de, en: de fails the test and
                // becomes the target, then en becomes the source. Every unit sets tgtLang again,
                // so the last unit's target language wins.
                if (s == null && (lang.equalsIgnoreCase(src) || src.equals("*all*"))) {
                    s = seg;
                } else if (t == null) {
                    t = seg;
                    m.tgtLang = lang;
                }
            }
            // Units missing either side are dropped. Mode 1 keeps repeated sources as separate
            // units.
            if (s != null && t != null) {
                m.tmx.update(s, t, null, null, null, 1);
            }
        }
        return m;
    }

    public TMX getTMX() {
        return tmx;
    }

    public File getFile() {
        return file;
    }

    public int getDuplicatesMode() {
        return 0;
    }

    /*
     * Counts a unit added in this session.
     */
    public void setNewTU() {
        newTUs++;
    }

    /*
     * Ends the session's count of new units.
     */
    public void previousTUS() {
        newTUs = 0;
    }

    /*
     * In the trial a memory of more than TRIAL_TU_LIMIT units becomes read-only, with a message.
     */
    public void checkTrialVersionLimit() {
        // Compares against the unit count at call time, so the check must run after units are
        // loaded or added.
        if (AppPreferences.isTrialVersion && tmx.size() > TRIAL_TU_LIMIT) {
            readOnly = true;
            String msg = String.format(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("TRIAL MEMORY LIMIT"), TRIAL_TU_LIMIT, file.getName());
            // Shows the message later on the event dispatch thread, so the check can be called
            // from any thread.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, msg));
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /*
     * Writes the TMX 1.4 file. The argument is not used.
     */
    public void saveMemory(boolean b) {
        // Builds the whole document in memory and writes it in one call. All texts and language
        // codes pass through XMLHelper.escape.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\">\n");
        sb.append("<header creationtool=\"translator\" creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"tmx\"")
                .append(" adminlang=\"en\" datatype=\"plaintext\" srclang=\"").append(XMLHelper.escape(srcLang)).append("\"/>\n<body>\n");
        for (String[] u : tmx.getUnits()) {
            sb.append("<tu>\n<tuv xml:lang=\"").append(XMLHelper.escape(srcLang)).append("\"><seg>").append(XMLHelper.escape(u[0]))
                    .append("</seg></tuv>\n<tuv xml:lang=\"").append(XMLHelper.escape(tgtLang)).append("\"><seg>")
                    .append(XMLHelper.escape(u[1])).append("</seg></tuv>\n</tu>\n");
        }
        sb.append("</body>\n</tmx>\n");
        try {
            // Creates or overwrites the file. A failure is logged, not thrown, so callers cannot
            // tell that the save failed.
            Files.writeString(file.toPath(), sb, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.getLogger(Memory.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
