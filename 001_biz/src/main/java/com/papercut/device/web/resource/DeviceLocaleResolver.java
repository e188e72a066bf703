package com.papercut.device.web.resource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Gives the locale of a device page request; a module provides one bean with its qualifier.
 */
public interface DeviceLocaleResolver {

    /**
     * @return the locale, or {@code null} to keep the request's locale
     */
    @Nullable
    Locale resolveLocale(HttpServletRequest request);
}
