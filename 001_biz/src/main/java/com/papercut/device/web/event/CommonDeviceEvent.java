/*
 * Base of the device events: holds the id of the device an event concerns and prints it with the
 * concrete class name, e.g. AccountSelectedEvent{deviceId=42}.
 */
package com.papercut.device.web.event;

import java.io.Serializable;

/**
 * An event on the event bus about one device.
 */
public abstract class CommonDeviceEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long deviceId;

    protected CommonDeviceEvent(final long deviceId) {
        this.deviceId = deviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{deviceId=" + deviceId + "}";
    }
}
