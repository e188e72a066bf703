/*
 * Each registration, unregistration and post is logged at debug level and then passed to the
 * single Guava event bus owned by the instance. The constructor subscribes a handler for Guava's
 * DeadEvent, so events that reach no subscriber are logged rather than dropped without a trace.
 */
package biz.brarorex.pcng.util;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A global EventBus instance, wrapping the standard EventBus implementation from Guava.
 */
public class EventBus {

    private static final Log LOGGER = LogFactory.getLog(EventBus.class);

    private final com.google.common.eventbus.EventBus _eventBus = new com.google.common.eventbus.EventBus();

    public EventBus() {
        _eventBus.register(new DeadEventHandler());
    }

    public void register(Object object) {
        // The level check skips building the formatted message when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("[EventBus] New registration: %s", object));
        }
        _eventBus.register(object);
    }

    public void unregister(Object object) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("[EventBus] Unregistering: %s", object));
        }
        _eventBus.unregister(object);
    }

    public void post(Object object) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("[EventBus] Posting event: %s", object));
        }
        _eventBus.post(object);
    }

    public static EventBus getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The shared instance is created when this holder class is initialised, which the JVM does on
     * the first call to getInstance.
     */
    private static class Holder {
        private static final EventBus INSTANCE = new EventBus();
    }

    private static class DeadEventHandler {

        @Subscribe
        public void logDeadEvent(DeadEvent deadEvent) {
            EventBus.LOGGER.debug(String.format("[EventBus] Event posted with no handlers (dead event): %s",
                    deadEvent.getEvent()));
        }
    }
}
