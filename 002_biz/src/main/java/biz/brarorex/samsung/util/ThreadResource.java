/*
 * Ties a worker thread's life to the Resource cycle. Obtaining starts a thread named after the
 * resource that runs the Interruptible. Releasing interrupts that thread and waits for it to end.
 * An interrupt that ends the work is logged at debug level, and any other Throwable is logged as
 * an error.
 */
package biz.brarorex.samsung.util;

import org.apache.log4j.Logger;

/**
 * Runs the work on its own thread, started when obtained; releasing interrupts the thread and
 * waits for it to end.
 */
public class ThreadResource extends Resource<Thread> {

    private static final Logger logger = Logger.getLogger(ThreadResource.class);

    private final Interruptible _work;

    public ThreadResource(String name, Interruptible work) {
        super(name);
        _work = work;
    }

    @Override
    protected Thread obtainImpl() {
        Thread thread = new Thread(_name) {
            public void run() {
                try {
                    _work.run();
                } catch (InterruptedException e) {
                    logger.debug("Thread interrupted: " + getName());
                } catch (Throwable t) {
                    logger.error("Thread " + getName() + " ended with error: " + t, t);
                }
            }
        };
        thread.start();
        return thread;
    }

    @Override
    protected void releaseImpl() {
        _value.interrupt();
        try {
            _value.join();
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag, so a release that is interrupted stops waiting
            // but the interrupt is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
