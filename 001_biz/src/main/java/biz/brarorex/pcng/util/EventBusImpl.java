/*
 * Wraps a Guava event bus behind the EventBus interface and passes register, unregister and post
 * straight to it, logging each call at debug level. One shared instance is created lazily through
 * a holder class and published as the Spring bean named eventBus.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.server.ServerConfig;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;
import com.papercut.server.lang.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EventBusImpl implements EventBus {
    private static final Logger logger = LoggerFactory.getLogger(EventBusImpl.class);

    private final com.google.common.eventbus.EventBus eventBus;

    public EventBusImpl() {
        eventBus = new com.google.common.eventbus.EventBus();
        // Only in the development environment is a subscriber for Guava's DeadEvent registered, so
        // events that no handler receives are logged there and otherwise pass silently.
        if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
            this.eventBus.register(new DeadEventHandler());
        }
    }

    @Override
    public void register(Object object) {
        logger.debug("[EventBus] New registration: {}", object.getClass().getSimpleName());
        eventBus.register(object);
    }

    @Override
    public void unregister(Object object) {
        logger.debug("[EventBus] Unregistering: {}", object.getClass().getSimpleName());
        eventBus.unregister(object);
    }

    @Override
    public void post(Object event) {
        logger.debug("[EventBus] Posting event: {}", event);
        eventBus.post(event);
    }

    @Bean(name = "eventBus")
    public static EventBus getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The JVM builds INSTANCE when getInstance first touches this class, and class initialization
     * makes that happen only once.
     */
    private static class Holder {
        private static final EventBusImpl INSTANCE = new EventBusImpl();
    }

    private static class DeadEventHandler {
        @Subscribe
        public void logDeadEvent(final DeadEvent deadEvent) {
            logger.debug("[EventBus] Event posted with no handlers (dead event): {}", deadEvent.getEvent());
        }
    }
}
