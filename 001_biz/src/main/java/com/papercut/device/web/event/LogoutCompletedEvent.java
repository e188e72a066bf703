package com.papercut.device.web.event;

/**
 * Posted when the logout from a device has completed.
 */
public class LogoutCompletedEvent extends CommonDeviceEvent {

    private static final long serialVersionUID = 1L;

    public LogoutCompletedEvent(final long deviceId) {
        super(deviceId);
    }
}
