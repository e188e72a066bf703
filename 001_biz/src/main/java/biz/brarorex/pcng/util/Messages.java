package biz.brarorex.pcng.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utility methods for loading I18N messages bundles that are locale
 * sensitive and can be dynamically switched depending on the current locale.
 *
 * The locale defaults to the system default locale.
 *
 *
 */
@SuppressWarnings("unused")
public final class Messages {

	private static final Logger logger = LoggerFactory.getLogger(Messages.class);

	private static final String MESSAGE_FILE_NAME = "messages";

	/**
	 * Special locale to catch requests for english
	 */
	private static final Locale NO_LANGUAGE_HACK_LOCALE = new Locale("");

	private Messages() {
	}

	/**
	 * Loads a resource bundle of i18n messages for the given class and the given locale. Relies on correctly set up
	 * property files in the package of the class.
	 * 
	 * @param clazz  calling clazz, bundle must be in the same package as class
	 * @param locale Locale for internationalisation, if null, locale defaults to system default locale.
	 * @return ResourceBundle for the given class and locale
	 */
	public static ResourceBundle loadBundle(final Class<?> clazz, @Nullable Locale locale) {
		// For a class in biz.brarorex.pcng.util this gives the base name
		// "biz.brarorex.pcng.util.messages".
		final String bundleName = clazz.getPackage().getName() + "." + MESSAGE_FILE_NAME;

		if (locale == null) {
			locale = Locale.getDefault();
		}

		// English maps to the root locale. For a root request getBundle returns the base messages
		// file directly. For "en" it would fall back to the system default locale when no
		// messages_en file exists, which could give a non-English bundle.
		if ("en".equalsIgnoreCase(locale.getLanguage())) {
			locale = NO_LANGUAGE_HACK_LOCALE;
		}

		// Uses the class's own loader so the bundle is found next to the class, whatever the
		// context loader is.
		return ResourceBundle.getBundle(bundleName, locale, clazz.getClassLoader());
	}

	/**
	 * Loads a resource message from a resource bundle for the given class and given locale. Relies on correctly set up
	 * property files in the package of the class.
	 * 
	 * @param clazz  calling class, bundle must be in the same package as class
	 * @param locale Locale for internationalisation, if null, locale defaults to system default locale.
	 * @param key    message key
	 * @param args   optional arguments
	 * @return message
	 */
	public static String getString(final Class<?> clazz, @Nullable final Locale locale, final String key, @Nullable final String... args) {
		try {
			final String pattern = loadStringFromBundle(clazz, locale, key);
			return applyFormatting(locale, key, pattern, args);
		} catch (MissingResourceException e) {
			logger.warn("Could not find message for key: {}, error: {}", key, e.getMessage());
			return formatUnknownString(key);
		}
	}

	@Nullable
	public static String getOptString(final Class<?> clazz, @Nullable final Locale locale, final String key, @Nullable final String... args) {
		try {
			final String pattern = loadOptStringFromBundle(clazz, locale, key);
			// A key absent from an existing bundle gives null here. Only a missing bundle gives
			// the "!key!" marker.
			return pattern != null ? applyFormatting(locale, key, pattern, args) : null;
		} catch (MissingResourceException e) {
			return formatUnknownString(key);
		}
	}

	private static String applyFormatting(@Nullable final Locale locale, final String key, final String pattern, @Nullable final String[] args) {
		// Without arguments the pattern is returned untouched, so MessageFormat quoting is not
		// applied. "Can''t open {0}" comes back exactly as written, while with arguments it
		// becomes "Can't open x".
		if (args == null || args.length == 0) {
			return pattern;
		}

		try {
			// The cast spreads the array as individual format arguments rather than passing it as
			// one argument.
			return MessageFormat.format(pattern, (Object[]) args);
		} catch (IllegalArgumentException iae) {
			// A malformed pattern is logged with its locale and shows up as the "!key!" marker,
			// not as an exception.
			logger.error("Error parsing message: {} Locale: {} Err: {}", pattern, locale, iae.getMessage());
			return formatUnknownString(key);
		}
	}

	/**
	 * Loads a resource message from a resource bundle for the given class and
	 * locale, applying the given arguments and escaping the resulting string in
	 * HTML format. Relies on correctly set up property files in the package of the
	 * class.
	 * 
	 * @param clazz  calling class, bundle must be in the same package as class
	 * @param locale Locale for internationalisation, if null, locale defaults to
	 *               system default locale.
	 * @param key    message key
	 * @param args   optional arguments
	 * @return message
	 */
	public static String getHtmlString(final Class<?> clazz, final Locale locale, final String key, final String... args) {
		// Escaping runs after formatting, so both the arguments and any "!key!" marker are escaped
		// too.
		return StringEscapeUtils.escapeHtml(getString(clazz, locale, key, args));
	}

	/**
	 * Loads a resource message from a resource bundle for the given class and
	 * locale, applying the given arguments and escaping the resulting string in
	 * XML format. Relies on correctly set up property files in the package of the
	 * class.
	 * 
	 * @param clazz  calling class, bundle must be in the same package as class
	 * @param locale Locale for internationalisation, if null, locale defaults to
	 *               system default locale.
	 * @param key    message key
	 * @param args   optional arguments
	 * @return message
	 */
	public static String getXmlString(final Class<?> clazz, final Locale locale, final String key, @Nullable final String... args) {
		return StringEscapeUtils.escapeXml(getString(clazz, locale, key, args));
	}

	/**
	 * Loads a resource message from a resource bundle for the given class and the
	 * default locale of the system. Relies on correctly set up property files in
	 * the package of the class.
	 * 
	 * @param clazz calling class, bundle must be in the same package as class
	 * @param key   message key
	 * @param args  optional arguments
	 * @return message
	 */
	public static String getString(final Class<?> clazz, final String key, @Nullable final String... args) {
		return getString(clazz, null, key, args);
	}

	/**
	 * Loads a resource message from a resource bundle for the given class and the
	 * default locale of the system. Relies on correctly set up property files in
	 * the package of the class.
	 * 
	 * @param clazz calling clazz, bundle must be in the same package as clazz
	 * @param key   message key
	 * @param args  optional arguments
	 * @return message
	 */
	@Nullable
	public static String getOptString(final Class<?> clazz, final String key, final String... args) {
		return getOptString(clazz, null, key, args);
	}

	private static String loadStringFromBundle(final Class<?> clazz, @Nullable final Locale locale, final String key) {
		return loadBundle(clazz, locale).getString(key);
	}

	@Nullable
	private static String loadOptStringFromBundle(final Class<?> clazz, @Nullable final Locale locale, final String key) {
		final ResourceBundle rb = loadBundle(clazz, locale);
		return rb.containsKey(key) ? rb.getString(key) : null;
	}

	/**
	 * Wraps the key in exclamation marks so an unresolved message stands out in the UI, e.g.
	 * "!title!".
	 */
	private static String formatUnknownString(final String key) {
		return "!" + key + "!";
	}

}
