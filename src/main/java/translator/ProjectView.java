/*
 * Loads an XLIFF file into a Project and moves through its view units one at a time, filling the
 * source and target panes and telling the memory, matchboard and resource views about each opened
 * segment. index points into getViewUnits(), and -1 means no segment is open. Each segment switch
 * and each save first writes the target pane's text back into the current unit. Navigation does
 * nothing while no project is loaded.
 */
package translator;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/*
 * Opens and saves the XLIFF project and moves through its segments. On every segment change the
 * target pane's text is stored into its unit.
 */
public class ProjectView {

    private final MainView mv;
    private Project project;
    private int index = -1;

    public ProjectView(MainView mv) {
        this.mv = mv;
    }

    public Project getProject() {
        return project;
    }

    public XLIFFUnit getCurrentUnit() {
        return project == null || index < 0 ? null : project.getXLIFF().getViewUnits().get(index);
    }

    public void openProject(File file) {
        try {
            XLIFF xliff = new XLIFF(file);
            project = new Project(file, xliff);
            // Reset before openSegment(0) so that storeTarget finds no current unit and cannot
            // write the pane's leftover text into the new project's first unit.
            index = -1;
            AppPreferences.projectDirectory = file.getAbsoluteFile().getParent();
            LanguageCodes.setLanguages(xliff.getSourceLanguage(), xliff.getTargetLanguage());
            mv.setTitle(file.getName());
            mv.getResourceView().projectOpened(xliff.getSourceLanguage(), xliff.getTargetLanguage());
            if (!xliff.getViewUnits().isEmpty()) {
                // With no units, index stays at -1, so getCurrentUnit returns null and nextSegment
                // and previousSegment do nothing.
                openSegment(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(mv, ex.toString());
        }
    }

    public void saveProject() {
        if (project != null) {
            storeTarget();
            try {
                project.getXLIFF().save(project.getFile());
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(mv, ex.toString());
            }
        }
    }

    public void nextSegment() {
        if (project != null && index < project.getXLIFF().getViewUnits().size() - 1) {
            openSegment(index + 1);
        }
    }

    public void previousSegment() {
        if (project != null && index > 0) {
            openSegment(index - 1);
        }
    }

    private void storeTarget() {
        XLIFFUnit unit = getCurrentUnit();
        String text = mv.getTargetPane().getText();
        // Writes only when the text differs, so browsing a segment leaves its unit untouched.
        if (unit != null && !text.equals(unit.getTargetText())) {
            unit.setTargetText(text);
        }
    }

    private void openSegment(int i) {
        storeTarget();
        List<XLIFFUnit> units = project.getXLIFF().getViewUnits();
        // The index moves only after storeTarget has saved the pane into the previous unit;
        // swapping these steps would write the old text into the new unit.
        index = i;
        XLIFFUnit unit = units.get(i);
        project.getXLIFF().setCheckTransUnit(unit);
        String source = unit.getSourceText();
        mv.getSourcePane().setText(source);
        mv.getTargetPane().setText(unit.getTargetText());
        // Cleared after the panes are filled, so loading a segment does not count as an edit.
        mv.getTargetView().setEdited(false);
        mv.getMemoryView().setTranslateEvent(new TranslateEvent(source));
        mv.getMatchBoard().clearMatches();
        mv.getResourceView().segmentOpened(source);
    }
}
