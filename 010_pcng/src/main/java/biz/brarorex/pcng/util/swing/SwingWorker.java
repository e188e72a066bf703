package biz.brarorex.pcng.util.swing;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread and then finished() on the event dispatch thread. The value
 * construct() returns is available through get(), which in finished() returns at once.
 *
 * @param <T> the type of the value construct() returns
 */
public abstract class SwingWorker<T> {

    private volatile T _value;

    private volatile Thread _thread;

    /**
     * Computes the value, off the event dispatch thread.
     */
    public abstract T construct();

    /**
     * Called on the event dispatch thread after construct() has returned. Does nothing unless
     * overridden.
     */
    public void finished() {
    }

    /**
     * The value construct() returned, or null while it is still running.
     */
    protected T getValue() {
        return _value;
    }

    /**
     * Starts the worker thread.
     */
    public void start() {
        Thread t = new Thread(() -> {
            try {
                _value = construct();
            } finally {
                _thread = null;
            }
            SwingUtilities.invokeLater(this::finished);
        }, getClass().getName());
        _thread = t;
        t.start();
    }

    /**
     * Interrupts the worker thread, if it is still running.
     */
    public void interrupt() {
        Thread t = _thread;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Waits for the worker thread to end.
     */
    public void join() throws InterruptedException {
        Thread t = _thread;
        if (t != null) {
            t.join();
        }
    }

    /**
     * Waits for construct() to return and gives its value. If the waiting thread is interrupted,
     * its interrupt flag is set again and null is returned.
     */
    public T get() {
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return _value;
    }
}
