package com.papercut.server.lang.service;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Holds the system-wide default locale, kept in the "system.default-locale" config property.
 */
public interface SystemDefaultLocaleManager {

    /**
     * @return the configured default locale, or null when none is configured
     */
    @Nullable
    Locale getDefaultLocale();

    /**
     * Stores the locale as the system default (null clears it) and applies it.
     */
    void setDefaultLocale(@Nullable Locale locale);

    /**
     * Applies the locale as the JVM default; null applies the initial system locale.
     */
    void setupDefaultLocale(@Nullable Locale locale);
}
