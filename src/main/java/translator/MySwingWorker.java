/*
 * Runs construct on a new thread and then finished on the Swing event thread, so long work stays
 * off the UI while its result is handled there. The result is stored under the object's lock
 * before finished is queued, so get called from finished sees it. A construct that throws ends its
 * thread before finished is scheduled.
 */
package translator;

import javax.swing.SwingUtilities;

/*
 * Runs construct() on a new thread and then finished() on the event thread.
 */
public abstract class MySwingWorker {

    private Object value;
    private Thread thread;

    public abstract Object construct();

    public void finished() {
    }

    public synchronized Object get() {
        return value;
    }

    public void interrupt() {
        // Read into a local once, since the worker thread may set the field to null at any moment.
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object v = construct();
                    // Written under the same lock that get takes, so the value is visible to the
                    // event thread.
                    synchronized (MySwingWorker.this) {
                        value = v;
                    }
                } finally {
                    // In finally so the field is cleared even when construct throws, after which
                    // interrupt does nothing.
                    thread = null;
                }
                // Queued only after the value is stored, so finished can call get.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        finished();
                    }
                });
            }
        });
        thread.start();
    }
}
