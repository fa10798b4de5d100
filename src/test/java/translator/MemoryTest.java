/*
 * Tests a memory's unit store and its trial cap. The first test adds units under duplicates modes
 * 0 and 1, saves, loads the file again and compares sizes and targets, with markup characters in
 * the texts so that they must survive the round trip. The second fills a memory past the trial
 * limit and expects it read-only only while the trial flag is set.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.tmx.Memory;
import translator.tmx.TMX;

public class MemoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void duplicatesModesAndASavedMemoryReadBack() throws Exception {
        File file = new File(tmp.getRoot(), "m.tmx");
        Memory m = new Memory(file, "en", "de");
        TMX tmx = m.getTMX();
        tmx.update("Click <b>OK</b> & go", "Auf <b>OK</b> & los", null, null, null, 0);
        tmx.update("Click <b>OK</b> & go", "Klicken Sie <b>OK</b> & los", null, null, null, 0);
        // Mode 0 replaced the first target instead of adding, so one unit remains.
        assertEquals(1, tmx.size());
        tmx.update("Yes", "Ja", null, null, null, 1);
        tmx.update("Yes", "Jawohl", null, null, null, 1);
        // Mode 1 keeps both "Yes" units: 1 + 2 = 3.
        assertEquals(3, tmx.size());
        m.saveMemory(false);
        TMX read = Memory.load(file).getTMX();
        assertEquals(3, read.size());
        assertEquals("Klicken Sie <b>OK</b> & los", read.getTarget("Click <b>OK</b> & go"));
        // getTarget returns the first unit with that source, so "Ja" is found and "Jawohl" is not.
        assertEquals("Ja", read.getTarget("Yes"));
    }

    @Test
    public void aTrialMemoryPastTheLimitBecomesReadOnly() throws Exception {
        Memory m = new Memory(new File(tmp.getRoot(), "t.tmx"), "en", "de");
        // i runs from 0 to the limit inclusive, one unit past the cap, with distinct sources so
        // that mode 0 replaces none.
        for (int i = 0; i <= Memory.TRIAL_TU_LIMIT; i++) {
            m.getTMX().update("s" + i, "t" + i, null, null, null, 0);
        }
        AppPreferences.isTrialVersion = false;
        m.checkTrialVersionLimit();
        assertFalse(m.isReadOnly());
        AppPreferences.isTrialVersion = true;
        m.checkTrialVersionLimit();
        assertTrue(m.isReadOnly());
    }
}
