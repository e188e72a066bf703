package biz.brarorex.samsung.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * The app's display texts, read from the {@code messages} bundle beside this class. A missing key
 * gives the key itself, so the screen still shows something.
 */
public final class Message {

    private static final Logger logger = Logger.getLogger(Message.class);

    private static final String BUNDLE_NAME = "biz.brarorex.samsung.util.messages";

    private static volatile Locale _locale = Locale.getDefault();

    private Message() {
    }

    /** Shows later texts in the language of the locale, given as e.g. "de" or "pt_BR". */
    public static void changeSamsungLocale(String locale) {
        String[] parts = locale.split("_", 3);
        _locale = parts.length == 1 ? new Locale(parts[0])
                : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }

    /** The text for the key, with {0}, {1}, ... replaced by the parameters. */
    public static String getString(String key, Object... params) {
        String text;
        try {
            text = ResourceBundle.getBundle(BUNDLE_NAME, _locale,
                    Message.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            logger.warn("Missing message: " + key);
            return key;
        }
        return (params == null || params.length == 0) ? text : MessageFormat.format(text, params);
    }

    /** The text for the key, escaped for use in HTML. */
    public static String getHtmlString(String key, Object... params) {
        return StringEscapeUtils.escapeHtml(getString(key, params));
    }
}
