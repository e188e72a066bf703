package com.papercut.server.lang.service;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Holds the locale of the current user, falling back to the system default locale.
 */
public interface UserLocaleManager {

    @Nullable
    Locale getUserLocale();

    /**
     * Null resets the user locale to the system default locale.
     */
    void setUserLocale(@Nullable Locale locale);
}
