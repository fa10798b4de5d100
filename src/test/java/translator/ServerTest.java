package translator;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String ask(int port, String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port);
                PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out.println(line);
            return in.readLine();
        }
    }

    @Test
    public void theServerAnswersFromTheProjectThenTheMemoriesAndStops() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TestSupport.clean();
        // stored preferences: EULA accepted, server on
        Files.write(TestSupport.PREFS.toPath(), ("EULAShow=false\nserver=true\nport=" + port + "\n").getBytes());
        File memories = new File("resources/resources/memories");
        memories.mkdirs();
        File tmx = new File(memories, "server-test.tmx");
        Files.write(tmx.toPath(), ("<tmx version=\"1.4\"><header srclang=\"en\"/><body><tu><tuv xml:lang=\"en\"><seg>Good night</seg></tuv>"
                + "<tuv xml:lang=\"de\"><seg>Gute Nacht</seg></tuv></tu></body></tmx>").getBytes());
        try {
            MainClass.main(new String[0]);
            TestSupport.waitFor("main window", () -> MainClass.getMainView() != null && MainClass.getServer() != null);
            File project = TestSupport.xliff(tmp.getRoot(), "Hello", "Hallo", "Fish &amp; chips", "Fisch &amp; Pommes");
            TestSupport.onEDT(() -> {
                MainClass.getMainView().getProjectView().openProject(project);
                return null;
            });
            TestSupport.waitFor("server", () -> {
                try {
                    return ask(port, "Hello") != null;
                } catch (Exception ex) {
                    return false;
                }
            });
            assertEquals("Fisch & Pommes", ask(port, "Fish & chips"));
            assertEquals("Gute Nacht", ask(port, "Good night"));
            assertEquals("", ask(port, "Unknown"));
        } finally {
            tmx.delete();
        }
        MainClass.stopServer();
        // the listening socket goes away with stop
        TestSupport.waitFor("server stopped", () -> {
            try {
                ask(port, "Hello");
                return false;
            } catch (ConnectException expected) {
                return true;
            } catch (Exception ex) {
                return false;
            }
        });

        // switched on and at once off again, it does not listen
        TestSupport.onEDT(() -> {
            MainClass.startServer();
            MainClass.stopServer();
            return null;
        });
        Thread.sleep(1000);
        try {
            ask(port, "Hello");
            throw new AssertionError("the server listens");
        } catch (ConnectException expected) {
        }
    }
}
