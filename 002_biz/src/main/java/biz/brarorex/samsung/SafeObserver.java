/*
 * Wraps a platform event observer so that any Throwable from the subclass's handler is caught and
 * logged, with the event and its source, and never reaches whatever calls eventOccurred.
 */
package biz.brarorex.samsung;

import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.events.Observer;

import org.apache.log4j.Logger;

/**
 * An observer whose errors are logged rather than thrown back to the device platform.
 */
public abstract class SafeObserver implements Observer {

    private static final Logger logger = Logger.getLogger(SafeObserver.class);

    /**
     * Kept only to name the event source in the error log.
     */
    private final Observable _observable;

    public SafeObserver(Observable observable) {
        _observable = observable;
    }

    public abstract void safeEventOccurred(Event event) throws Exception;

    /**
     * Final, so subclasses can only supply safeEventOccurred and cannot skip the catch.
     */
    public final void eventOccurred(Event event) {
        try {
            safeEventOccurred(event);
        } catch (Throwable t) {
            logger.error("Error handling event " + event + " from " + _observable + ": " + t, t);
        }
    }
}
