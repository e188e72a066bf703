/*
 * Looks up localized UI text from a bundle named messages and formats it with MessageFormat. Any
 * lookup or pattern failure comes back as the key wrapped in exclamation marks rather than as an
 * exception. Each lookup goes through loadBundle, which picks the locale, and then through a
 * private class loader. That loader's findResource first tries a file of the requested name under
 * the configured install directory and otherwise defers to the standard search.
 * getLocaleFromString turns strings such as fr_CA into Locale objects that callers can pass back
 * in.
 */
package biz.brarorex.ricohmfd;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public final class Messages {

    private static final Logger logger = Logger
            .getLogger(Messages.class);

    private static final String MESSAGE_FILE_NAME = "messages";

    /**
     * Locale with an empty language and an empty country; passing it makes getBundle resolve to
     * the base messages bundle.
     */
    private static final Locale NO_LANGUAGE_HACK_LOCALE = new Locale("", "");
    /**
     * Shared by all lookups; its parent is the loader that loaded Messages.
     */
    private static final MessageClassLoader MESSAGE_CLASS_LOADER = new MessageClassLoader(
            Messages.class.getClassLoader());

    /**
     * Gives e.g. "de_DE, de" for log lines, or a fixed marker when the locale is null.
     */
    private static String localeToString(Locale locale) {
        return locale == null ? "[no locale]" : (locale.toString() + ", " + locale
                .getLanguage());
    }

    public static ResourceBundle loadBundle(Locale locale) {
        String bundleName = MESSAGE_FILE_NAME;

        if (locale == null) {
            locale = Locale.getDefault();
        }

        // locale=en should go to messages.properties, not
        // messages_en.properties or messages_en_US.properties
        if ("en".equalsIgnoreCase(locale.getLanguage())) {
            // Only the language is compared, ignoring case, so "EN" or any English country variant
            // such as en_GB ends up here too.
            locale = NO_LANGUAGE_HACK_LOCALE;
        }

        // Get the relevant message bundle
        return ResourceBundle.getBundle(bundleName, locale,
                MESSAGE_CLASS_LOADER);
    }

    /**
     * Get the formatted string for the given locale (default locale if null).
     */
    public static String getStringBase(Locale locale, String key, Object[] args) {
        try {

            // Get the resource message
            String msg = loadStringFromBundle(locale, key);

            // With no arguments the raw text is returned untouched, so MessageFormat quoting and
            // placeholders such as {0} stay as written. With arguments the text is parsed as a
            // pattern, e.g. "Hello {0}" with ["x"] gives "Hello x".
            if (args == null || args.length == 0) {
                return msg;
            } else {

                try {

                    return new MessageFormat(msg,
                            locale == null ? Locale.getDefault() : locale).format(args);
                } catch (IllegalArgumentException iae) {
                    logger.error("Error parsing message: " + msg + " Locale: "
                            + localeToString(locale) + " Err: "
                            + iae.getMessage());

                    // A malformed pattern yields the same !key! marker as a missing key.
                    return formatUnknownString(key);
                }
            }

        } catch (MissingResourceException e) {
            logger.error("getString:" + localeToString(locale) + "/" + key
                    + "/"
                    + ((args == null) ? "[no args]" : ArrayUtils.toString(args))
                    + " MissingResourceException Exception:" + e.getMessage());

            // For example, if key menu.title is absent, this returns "!menu.title!". loadBundle
            // throws the same exception when no messages bundle can be found at all, so that case
            // also lands here.
            return formatUnknownString(key);
        }
    }

    public static String getString(Class clazz, String key, Object[] args) {
        // Passes a null locale, so the default locale is always used.
        return getStringBase(null, key, args);
    }

    private static String loadStringFromBundle(Locale locale, String key) {
        ResourceBundle thisBundle = loadBundle(locale);

        // Get the resource message
        return thisBundle.getString(key);
    }

    private static String formatUnknownString(String key) {
        return "!" + key + "!";
    }

    /**
     * Splits only at the first occurrence of sep: "a_b_c" gives ["a", "b_c"], and a string without
     * sep comes back as the sole element.
     */
    private static String[] split(String loc, String sep) {
        String[] parts;

        int index = loc.indexOf(sep);
        if (index >= 0) {

            parts = new String[2];

            parts[0] = loc.substring(0, index);
            parts[1] = loc.substring(index + sep.length());
        } else {

            parts = new String[1];

            parts[0] = loc;
        }

        return parts;
    }

    public static Locale getLocaleFromString(String loc) {
        Locale locale = null;

        if (loc != null) {
            String[] parts = split(loc, "_");

            if (parts.length >= 2) {
                // The text after the first underscore becomes the country, e.g. "pt_BR" gives
                // Locale("pt", "BR").
                locale = new Locale(parts[0], parts[1]);
            } else {
                // With no underscore the whole string is the language and the country is empty. A
                // null input returns null, which loadBundle treats as the default locale.
                locale = new Locale(loc, "");
            }
        }

        return locale;
    }

    private static class MessageClassLoader extends ClassLoader {

        public MessageClassLoader(ClassLoader parent) {
            super(parent);
        }

        /**
         * Treats the resource name as a path relative to the install directory. When no such file
         * exists, or its URL cannot be built, it falls through to the standard ClassLoader search.
         */
        protected URL findResource(String resource) {

            File f = new File(ClientConfig.getInstance().getInstallDirectory(),
                    resource);

            if (f.exists()) {

                try {

                    return new URL("file:///" + f.getAbsolutePath());
                } catch (MalformedURLException e) {
                    logger
                            .error("Failed to construct resource URL for file: "
                                    + f);
                }
            }

            logger.debug("Resource not found: " + f.getAbsolutePath());

            return super.findResource(resource);
        }
    }
}
