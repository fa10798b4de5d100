/*
 * Line-based lookup service bound to 127.0.0.1. listen accepts connections and gives each one a
 * daemon thread running serve, which reads UTF-8 lines and writes exactly one reply line per
 * request. answer tries the open project's XLIFF first, then an exact match in the memories. stop
 * can run on another thread. The stopped flag and the monitor on this make a stop issued before
 * the socket is bound prevent listening, and closing the socket ends the accept loop.
 */
package translator.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import translator.MainView;
import translator.Project;

/*
 * Answers clients on 127.0.0.1: each line received is a source segment, answered with one line,
 * its target from the open project or the memories, or an empty line.
 */
public class RendezVousServer {

    private final MainView mv;
    /**
     * Volatile because the catch in listen reads it without holding the lock.
     */
    private volatile ServerSocket server;
    private boolean stopped;

    public RendezVousServer(MainView mv) {
        this.mv = mv;
    }

    /*
     * Serves clients, each on its own thread, until stop() closes the socket; after a stop() it
     * does not start.
     */
    public void listen(int port) {
        try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            // Checking stopped and publishing the socket under the same lock as stop means a stop
            // either sees the socket and closes it, or makes listen return.
            synchronized (this) {
                if (stopped) {
                    return;
                }
                server = ss;
            }
            while (true) {
                Socket s = ss.accept();
                Thread t = new Thread(() -> serve(s));
                // Daemon threads let the JVM exit while clients are still connected.
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ex) {
            // An exception caused by stop closing the socket is expected and not logged; any other
            // failure is.
            if (server == null || !server.isClosed()) {
                Logger.getLogger(RendezVousServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                // Line breaks inside a target become spaces, so request n is always answered by
                // reply line n.
                out.write(answer(line).replaceAll("\\R", " ") + "\n");
                out.flush();
            }
        } catch (IOException ex) {
            // the client went away
        }
    }

    private String answer(String source) {
        Project p = mv.getProjectView().getProject();
        String t = p == null ? null : p.getXLIFF().findTarget(source);
        if (t == null) {
            t = mv.getMemoryView().findExactMatch(source);
        }
        return t == null ? "" : t;
    }

    public synchronized void stop() {
        stopped = true;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(RendezVousServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
