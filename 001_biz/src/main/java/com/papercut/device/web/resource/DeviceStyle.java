package com.papercut.device.web.resource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

/**
 * The look of one module's device pages.
 */
public interface DeviceStyle {

    /**
     * The per-device look set by the administrator.
     */
    DeviceStyleBundle getStyleBundle(long deviceId);

    /**
     * Seconds of inactivity after which the pages log the user out.
     */
    int getInactivityTimeout(long deviceId);

    String getLogoSource(long deviceId);

    /**
     * The style sheets of the pages of a device.
     */
    List<String> getStyleSources(long deviceId);

    /**
     * The style sheets of pages not tied to a device.
     */
    List<String> getStyleSources();

    /**
     * The screen size the device's browser reports, if known.
     */
    Optional<Resolution> getResolution(HttpServletRequest request);

    /**
     * Whether the login page puts the focus on the id field.
     */
    boolean isAutoFocusLoginIdField(long deviceId, boolean masked);
}
