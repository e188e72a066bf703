package com.papercut.device.web.resource;

/**
 * Implemented by a bean in a module's package whose {@code messages*.properties} bundle adds to
 * (and overrides) the common device web messages.
 */
public interface DeviceMessagesPackage {
}
