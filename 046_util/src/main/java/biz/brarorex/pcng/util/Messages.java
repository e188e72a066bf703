package biz.brarorex.pcng.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads per-package "messages" resource bundles and formats entries, returning "!key!" instead of
 * throwing when a bundle or key is missing.
 */
public final class Messages {

    private static final Log logger = LogFactory.getLog(Messages.class);
    private static final String MESSAGE_FILE_NAME = "messages";
    /**
     * Equal to Locale.ROOT; used so English lookups resolve to the base bundle.
     */
    private static final Locale NO_LANGUAGE_HACK_LOCALE = new Locale("");

    private Messages() {
    }

    /**
     * Load localized messages stored in files following the convention of the
     * package having the files.
     *
     * @param clazz  A Class in the package that's supposed to hold the
     *               messages file. The Class is only used to determine the
     *               correct file name for the messages file.
     * @param locale The locale selected by the user.
     * @return The loaded localized messages.
     */
    public static ResourceBundle loadBundle(Class<?> clazz, @Nullable Locale locale) {
        // e.g. a class in biz.brarorex.pcng.util gives bundle "biz.brarorex.pcng.util.messages".
        String bundleName = clazz.getPackage().getName() + "." + Messages.MESSAGE_FILE_NAME;
        if (locale == null) {
            // The JVM default is read on every call, so later changes to it take effect.
            locale = Locale.getDefault();
        }

        if ("en".equalsIgnoreCase(locale.getLanguage())) {
            // English strings are served from the base bundle
            locale = Messages.NO_LANGUAGE_HACK_LOCALE;
        }
        // ResourceBundle uses current locale if locale has no locale for bundle
        return ResourceBundle.getBundle(bundleName, locale, clazz.getClassLoader());
    }

    /**
     * Load a message string from a localized messages file managed by
     * loadBundle(Class, Locale). The content of the string might contain
     * formatting expressions with arguments following the format of the
     * MessageFormat class. In case of error the exception is caught and logged
     * and an information string is returned.
     *
     * @param clazz  Name of the calling class. Is used to name the file
     *               containing the localized messages.
     * @param locale The locale selected by the user.
     * @param key    The key of the entry in the localized messages file.
     * @param args   Optional arguments for formatting expression of the
     *               entries in the messages file.
     * @return The string matching the given key and locale with values for the
     * formatting expressions filled in.
     */
    public static String getString(Class<?> clazz, @Nullable Locale locale, String key, @Nullable String... args) {
        try {
            String pattern = loadStringFromBundle(clazz, locale, key);
            return applyFormatting(locale, key, pattern, args);
        } catch (MissingResourceException e) {
            // getBundle also throws this when the bundle itself is absent, so a missing bundle and
            // a missing key both give "!key!".
            logger.warn("Could not find message for key: " + key + ", error: " + e.getMessage());
            return formatUnknownString(key);
        }
    }

    @Nullable
    public static String getOptString(Class<?> clazz, @Nullable Locale locale, String key, @Nullable String... args) {
        try {
            String pattern = loadOptStringFromBundle(clazz, locale, key);
            // A missing key gives null, but a missing bundle still gives "!key!", and that case is
            // not logged.
            return pattern != null ? applyFormatting(locale, key, pattern, args) : null;
        } catch (MissingResourceException e) {
            return formatUnknownString(key);
        }
    }

    private static String applyFormatting(@Nullable Locale locale, String key, String pattern, @Nullable String[] args) {
        // Without args the pattern is returned raw, so quotes like '' and placeholders like {0}
        // appear literally. With args, MessageFormat quoting rules apply.
        if (args != null && args.length != 0) {
            try {
                // Arguments are Strings, so a pattern such as {0,number} throws
                // IllegalArgumentException and yields "!key!".
                return MessageFormat.format(pattern, (Object[]) args);
            } catch (IllegalArgumentException iae) {
                Messages.logger.error(
                        ("Error parsing message: " + pattern) + " Locale: " + locale + " Err: " + iae.getMessage());
                return formatUnknownString(key);
            }
        } else {
            return pattern;
        }
    }

    /**
     * Load a message string from a localized messages file managed by
     * loadBundle(Class, Locale) and escape it for HTML. The content of the
     * string might contain formatting expressions with arguments following the
     * format of the MessageFormat class. In case of error the exception is
     * caught and logged and an information string is returned.
     *
     * @param clazz  Runtime class of the calling instance. Is used to name the
     *               file containing the localized messages.
     * @param locale The locale selected by the user.
     * @param key    The key of the entry in the localized messages file.
     * @param args   Optional arguments for formatting expression of the
     *               entries in the messages file.
     * @return The string matching the given key and locale with values for the
     * formatting expressions filled in.
     */
    public static String getHtmlString(Class<?> clazz, Locale locale, String key, String... args) {
        final String html = getString(clazz, locale, key, args);
        // Escaping runs after formatting, so argument values and the "!key!" fallback are escaped
        // too.
        return StringEscapeUtils.escapeHtml(html);
    }

    public static String getXmlString(Class<?> clazz, Locale locale, String key, @Nullable String... args) {
        final String xml = getString(clazz, locale, key, args);
        return StringEscapeUtils.escapeXml(xml);
    }


    /**
     * Load a message string from a messages file managed by
     * loadBundle(Class, Locale). The content of the string might contain
     * formatting expressions with arguments following the format of the
     * MessageFormat class. In case of error the exception is caught and logged
     * and an information string is returned.
     *
     * @param clazz Name of the calling class. Is used to name the file
     *              containing the localized messages.
     * @param key   The key of the entry in the messages file.
     * @param args  Optional arguments for formatting expression of the entries
     *              in the messages file.
     * @return The string matching the given key with values for the formatting
     * expressions filled in.
     */
    public static String getString(Class<?> clazz, String key, @Nullable String... args) {
        return getString(clazz, null, key, args);
    }

    @Nullable
    public static String getOptString(Class<?> clazz, String key, String... args) {
        return getOptString(clazz, null, key, args);
    }

    private static String loadStringFromBundle(Class<?> clazz, @Nullable Locale locale, String key) {
        final ResourceBundle resourceBundle = loadBundle(clazz, locale);
        return resourceBundle.getString(key);
    }

    @Nullable
    private static String loadOptStringFromBundle(Class<?> clazz, @Nullable Locale locale, String key) {
        final ResourceBundle resourceBundle = loadBundle(clazz, locale);
        return resourceBundle.containsKey(key) ? resourceBundle.getString(key) : null;
    }

    private static String formatUnknownString(String key) {
        // e.g. key "login.title" gives "!login.title!".
        return "!" + key + "!";
    }
}
