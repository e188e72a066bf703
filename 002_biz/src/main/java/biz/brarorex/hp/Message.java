package biz.brarorex.hp;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Enables easy access to (internationalised) constants and messages.
 */
public final class Message {
  private static final Logger logger = Logger.getLogger(Message.class);
  private static final String MESSAGE_FILE_NAME = "messages"; // messages.properties
  private static final Locale NO_LANGUAGE_HACK_LOCALE = new Locale("", "");

  /**
   * Load message bundle for given locale. If locale is null then the default is used;
   * a locale without a language is replaced by an empty locale.
   *
   * @return Bundle
   */
  public static ResourceBundle loadBundle(final Class clazz, Locale locale) {
    final String bundleName = MESSAGE_FILE_NAME;

    if (locale == null) {
      locale = Locale.getDefault();
    }

    if ("".equalsIgnoreCase(locale.getLanguage())) {
      locale = NO_LANGUAGE_HACK_LOCALE;
    }

    return ResourceBundle.getBundle(bundleName, locale, clazz.getClassLoader());
  }

  /**
   * The messages.properties file is formatted so that it can be used as a Java Properties file.
   * It requires substitution with Java's MessageFormat class.
   *
   * @see java.text.MessageFormat
   * @param args values that will replace occurrences of '{idx}' in
   *             the language file. '{idx}' is replaced by the String
   *             at position in the array.
   * @return Rendered String. This is either the raw value obtained from
   *         the messages file (with substituted values), or "!key!" if
   *         the key does not exist or the message cannot be formatted.
   */
  public static String getString(final Class clazz, final Locale locale, final String key, final Object[] args) {
    try {
      final String pattern = loadStringFromBundle(clazz, locale, key);

      if (args == null || args.length == 0) {
        return pattern;
      }

      try {
        return MessageFormat.format(pattern, args);
      } catch (final IllegalArgumentException iae) {
        logger.error("Error parsing message: " + pattern + " Locale: " + locale + " Err: " + iae.getMessage());
        return formatUnknownString(key);
      }
    } catch (final MissingResourceException e) {
      return formatUnknownString(key);
    }
  }

  public static String getString(final Class clazz, final String key, final Object[] args) {
    return getString(clazz, null, key, args);
  }

  private static String loadStringFromBundle(final Class clazz, final Locale locale, final String key) {
    return loadBundle(clazz, locale).getString(key);
  }

  /**
   * Wraps string key with exclamation points to indicate that a properties
   * for the given key could not be loaded.
   *
   * @param key Key that referenced missing properties
   * @return Wrapped key
   */
  private static String formatUnknownString(final String key) {
    return '!' + key + '!';
  }
}
