// Stand-in for log4j 1.2's org.apache.log4j.AsyncAppender, used by the device-side app (which runs
// on the device's own log4j 1.2). The log4j 1.2 bridge on this class path has no such class, and the
// log4j 1.2 jar itself cannot sit beside the bridge. Only the members this project uses: events are
// queued and handed to the attached appenders by one daemon thread.

package org.apache.log4j;

import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.helpers.AppenderAttachableImpl;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

public class AsyncAppender extends AppenderSkeleton implements AppenderAttachable {

    /** Events waiting for the dispatcher; when full, the logging thread waits. */
    public static final int DEFAULT_BUFFER_SIZE = 128;

    private final AppenderAttachableImpl appenders = new AppenderAttachableImpl();
    private final BlockingQueue<LoggingEvent> queue = new ArrayBlockingQueue<LoggingEvent>(DEFAULT_BUFFER_SIZE);
    private final Thread dispatcher;

    public AsyncAppender() {
        dispatcher = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        LoggingEvent event = queue.take();
                        synchronized (appenders) {
                            appenders.appendLoopOnAppenders(event);
                        }
                    }
                } catch (InterruptedException e) {
                    // closed
                }
            }
        }, "AsyncAppender-Dispatcher");
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    @Override
    protected void append(LoggingEvent event) {
        if (closed) {
            return;
        }
        try {
            queue.put(event);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        dispatcher.interrupt();
        try {
            dispatcher.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Hand over what is still queued, then close the attached appenders.
        LoggingEvent event;
        synchronized (appenders) {
            while ((event = queue.poll()) != null) {
                appenders.appendLoopOnAppenders(event);
            }
            for (Enumeration<Appender> e = appenders.getAllAppenders(); e != null && e.hasMoreElements();) {
                e.nextElement().close();
            }
        }
    }

    public boolean requiresLayout() {
        return false;
    }

    public void addAppender(Appender newAppender) {
        synchronized (appenders) {
            appenders.addAppender(newAppender);
        }
    }

    public Enumeration<Appender> getAllAppenders() {
        synchronized (appenders) {
            return appenders.getAllAppenders();
        }
    }

    public Appender getAppender(String name) {
        synchronized (appenders) {
            return appenders.getAppender(name);
        }
    }

    public boolean isAttached(Appender appender) {
        synchronized (appenders) {
            return appenders.isAttached(appender);
        }
    }

    public void removeAllAppenders() {
        synchronized (appenders) {
            appenders.removeAllAppenders();
        }
    }

    public void removeAppender(Appender appender) {
        synchronized (appenders) {
            appenders.removeAppender(appender);
        }
    }

    public void removeAppender(String name) {
        synchronized (appenders) {
            appenders.removeAppender(name);
        }
    }
}
