package com.papercut.server.lang;

/**
 * Process-wide publish/subscribe bus. Subscribers are objects with Guava
 * {@code @Subscribe} methods; a posted event is delivered to every subscriber method whose
 * parameter type accepts it.
 */
public interface EventBus {

    void register(Object object);

    void unregister(Object object);

    void post(Object event);
}
