/*
 * Checks MainClass.addURL against an isolated class loader. Two classes are compiled into separate
 * folders, and one of them is packed into a jar. The loader sees only the first folder. After the
 * jar is added through an instance of a class that this loader loaded, the loader must also load
 * the jar's class. Repeating the call with the same URL must not add it again.
 */
package translator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddURLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File compile(String name, String source) throws Exception {
        File dir = tmp.newFolder();
        File src = new File(dir, name + ".java");
        Files.write(src.toPath(), source.getBytes());
        // With the -d folder, the class file lands at probe/<name>.class under dir. The jar entry
        // reads that path.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath());
        return dir;
    }

    @Test
    public void aJarAddedToTheParentsClassLoaderLoadsItsClasses() throws Exception {
        File parentDir = compile("Host", "package probe; public class Host {}");
        File probeDir = compile("Probe", "package probe; public class Probe { public String toString() { return \"probe\"; } }");
        File jar = new File(tmp.getRoot(), "probe.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("probe/Probe.class"));
            out.write(Files.readAllBytes(new File(probeDir, "probe/Probe.class").toPath()));
        }
        // The null parent keeps both probe classes off the application class path, so Probe can
        // only come through the added jar.
        URLClassLoader loader = new URLClassLoader(new URL[]{parentDir.toURI().toURL()}, null);
        Object parent = loader.loadClass("probe.Host").getDeclaredConstructor().newInstance();

        MainClass.addURL(jar.toURI().toURL(), parent);
        assertEquals("probe", loader.loadClass("probe.Probe").getDeclaredConstructor().newInstance().toString());
        // a URL already there is not added again
        MainClass.addURL(jar.toURI().toURL(), parent);
        // Two URLs: the folder given here and the jar, added once.
        assertEquals(2, loader.getURLs().length);
    }
}
