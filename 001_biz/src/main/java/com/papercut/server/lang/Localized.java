package com.papercut.server.lang;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A value that has a display text in the user's language.
 */
public interface Localized {

    /**
     * @param locale the locale to show the text in; null means the default locale
     */
    String getLocalizedMessage(@Nullable Locale locale);
}
