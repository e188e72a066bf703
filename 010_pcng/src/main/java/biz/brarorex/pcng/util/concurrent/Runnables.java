/*
 * Static helpers that start a runnable on a new daemon thread, optionally with a priority, and
 * wrap a Runnable or Callable so it also reports a fixed priority while run or call passes
 * straight to the delegate.
 */
package biz.brarorex.pcng.util.concurrent;

import java.util.concurrent.Callable;

/**
 * Provide utility and helper methods for Runnables.
 * 
 */
public final class Runnables {
    private Runnables() {
        // prevent instances.
    }
    
    /**
     * Daemon status is set before start because Thread.setDaemon throws once the thread is
     * running, and a daemon thread does not keep the JVM alive.
     */
    public static Thread startInDaemonThread(String threadName, Runnable runnable) {
        Thread t = new Thread(runnable, threadName);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * As above, with the thread's priority (Thread.MIN_PRIORITY to Thread.MAX_PRIORITY) set before
     * it starts.
     */
    public static Thread startInDaemonThread(String threadName, int priority, Runnable runnable) {
        Thread t = new Thread(runnable, threadName);
        t.setDaemon(true);
        t.setPriority(priority);
        t.start();
        return t;
    }

    /**
     * The priority is captured once here; getPriority returns it and never asks the delegate.
     */
    public static PriorityRunnable priorityDecorator(final Runnable delegate, final int priority) {
        return new PriorityRunnable() {
            public int getPriority() {
                return priority;
            }

            public void run() {
                delegate.run();
            }
        };
    }

    public static <T> PriorityCallable<T> priorityDecorator(final Callable<T> delegate, final int priority) {
        return new PriorityCallable<T>() {
            public int getPriority() {
                return priority;
            }

            public T call() throws Exception {
                return delegate.call();
            }
        };
    }
}
