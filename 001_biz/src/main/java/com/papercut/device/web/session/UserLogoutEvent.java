package com.papercut.device.web.session;

import com.papercut.device.web.event.CommonDeviceEvent;

/**
 * Posted when a user logs out of a device (or the device session ends).
 */
public class UserLogoutEvent extends CommonDeviceEvent {

    private static final long serialVersionUID = 1L;

    private final String username;

    public UserLogoutEvent(final long deviceId, final String username) {
        super(deviceId);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
