package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstStartShowsTheEulaOnceAndOpensTheMainWindowAsATrial() throws Exception {
        MainView first = TestSupport.start();
        assertTrue(TestSupport.PREFS.exists());
        assertFalse(AppPreferences.EULAShow);
        assertTrue(AppPreferences.isTrialVersion);
        assertTrue(new File(AppPreferences.packagePath + "/resources/glossaries").isDirectory());
        assertEquals("Flat", AppPreferences.laf);

        // the next start reads EULAShow from the file and shows no EULA
        AppPreferences.EULAShow = true;
        MainView second = TestSupport.restart();
        assertNotSame(first, second);
        assertFalse(AppPreferences.EULAShow);
        for (Window w : Window.getWindows()) {
            assertFalse(w.isShowing() && w instanceof Dialog && "End User License Agreement".equals(((Dialog) w).getTitle()));
        }
    }

    @Test
    public void aProgramFolderWithEscapedCharactersKeepsItsResources() throws Exception {
        // the program's classes under a folder whose name its URL escapes
        Path home = tmp.newFolder("team #1").toPath(), built = Paths.get("build/classes");
        Files.createDirectories(home.resolve("build"));
        for (Path f : (Iterable<Path>) Files.walk(built)::iterator) {
            Files.copy(f, home.resolve("build/classes").resolve(built.relativize(f).toString()));
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                home.resolve("build/classes") + File.pathSeparator + System.getProperty("java.class.path"), "translator.MainClass")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            TestSupport.waitFor("resource folders", () -> new File(home.toFile(), "resources/resources/glossaries").isDirectory());
        } finally {
            p.destroy();
        }
    }

    @Test
    public void aStoredLicenceThatDoesNotVerifyKeepsTheTrial() throws Exception {
        AppPreferences.systemID = "machine";
        AppPreferences.license = "";
        assertFalse(License.validateLicense());
        AppPreferences.license = "not base64!";
        assertFalse(License.validateLicense());
        // a signature made with any other key
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
        java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
        s.initSign(g.generateKeyPair().getPrivate());
        s.update("machine".getBytes("UTF-8"));
        AppPreferences.license = java.util.Base64.getEncoder().encodeToString(s.sign());
        assertFalse(License.validateLicense());
    }
}
