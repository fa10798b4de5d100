/*
 * Pairs an opened file with the XLIFF object parsed from it, so that a save writes back to the
 * file it came from.
 */
package translator;

import java.io.File;

import translator.xliff.XLIFF;

/*
 * An open XLIFF project.
 */
public class Project {

    private final File file;
    private final XLIFF xliff;

    public Project(File file, XLIFF xliff) {
        this.file = file;
        this.xliff = xliff;
    }

    public XLIFF getXLIFF() {
        return xliff;
    }

    public File getFile() {
        return file;
    }
}
