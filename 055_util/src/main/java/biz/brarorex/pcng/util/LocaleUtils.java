package biz.brarorex.pcng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class LocaleUtils {
	public static String MAORI = "mi";

	private LocaleUtils() {
	}

	@Nullable
	public static Locale getLocaleFromString(final String loc) {
		// Only tags with a hyphen such as "pt-BR" go through BCP 47 parsing; underscore forms such
		// as "en_US" are matched case-insensitively against Locale.toString() of the available
		// locales. A null loc throws here.
		if (loc.contains("-")) {
			return Locale.forLanguageTag(loc);
		}

		Locale[] locales = getAvailableDisplayLocales();
		for (Locale locale : locales) {
			if (locale.toString().equalsIgnoreCase(loc)) {
				return locale;
			}
		}

		// These fallbacks are reached only when no available locale matched, and they return null
		// for anything else.
		if ("eu_ES".equalsIgnoreCase(loc)) {
			return new Locale("eu", "ES");
		}
		if ("gl_ES".equalsIgnoreCase(loc)) {
			return new Locale("gl", "ES");
		}
		if ("cy_GB".equalsIgnoreCase(loc) || "cy".equalsIgnoreCase(loc)) {
			return new Locale("cy", "GB");
		}
		if ("mi".equalsIgnoreCase(loc)) {
			return new Locale(MAORI);
		}
		// the legacy Hebrew code iw is mapped to he
		if ("iw".equalsIgnoreCase(loc)) {
			return new Locale("he");
		}
		return null;
	}

	/**
	 * Returns the available locales excluding the Root locale.
	 */
	public static Locale[] getAvailableDisplayLocales() {
		return Arrays.stream(Locale.getAvailableLocales()).filter(locale -> !locale.equals(Locale.ROOT))
				.toArray(Locale[]::new);
	}

	/**
	 * Parses a comma separated list of locales. Entries that cannot be resolved are skipped.
	 * 
	 * For example, if the values is "en,en_US" it will return a list such as
	 * [Locale('en'), Locale('en', 'US')]
	 */
	public static List<Locale> getLocaleListFromString(String values) {
		List<Locale> l = new ArrayList<Locale>();
		if (org.apache.commons.lang.StringUtils.isNotEmpty(values)) {
			// split by any amount of white space around a comma
			String[] additional = values.split("\\s*,\\s*");
			for (String s : additional) {
				Locale loc = getLocaleFromString(s);
				if (loc != null) {
					l.add(loc);
				}
			}
		}
		return l;
	}

	/**
	 * This is an alternative to a call of the Java String.toUpperCase method. Some locales (e.g. Turkish) have
	 * characters in their alphabet that will not match against enumeration constants defined as ASCII. For example,
	 * while 'i' in Turkish is the same Latin glyph 'i' (Unicode 0x0069) as in the English alphabet, it has a different
	 * upper case value (Unicode 0x0130, "LATIN CAPITAL LETTER I WITH DOT ABOVE", which is not the 'I' glyph used in
	 * English, Unicode 0x0049).
	 */
	@Nullable
	public static String upperCaseUSLocale(@Nullable String s) {
		return s != null ? s.toUpperCase(Locale.US) : null;
	}

	/**
	 * Takes a string and converts it to lower case using the US locale.
	 */
	@Nullable
	public static String lowerCaseUSLocale(@Nullable String s) {
		return s != null ? s.toLowerCase(Locale.US) : null;
	}

	/**
	 * Adds a region to a regionless locale (for example "en" becomes "en_US") and forces the Gregorian calendar if the
	 * locale uses a different one.
	 * 
	 * @see #fixRegionlessLocale
	 * @see #forceGregorianCalendar
	 * 
	 * @param locale non-null locale
	 * @return fixed locale with region and Gregorian calendar, if needed
	 */
	public static Locale fixRegionlessAndNonGregorianLocale(@Nonnull Locale locale) {
		// The region is fixed first because the calendar check depends on it: "th" alone gets a
		// Gregorian calendar, while the resulting "th-TH" gets the Buddhist one and ends up as
		// th-TH-u-ca-gregory.
		return forceGregorianCalendar(fixRegionlessLocale(locale));
	}

	/**
	 * If regionless locale (for example "en"), returns a locale of the same language with a region (for example
	 * "en_US"). If no such locale is found, the provided locale is returned.
	 *
	 * @param locale non-null locale
	 * @return fixed locale with region, if needed
	 */
	public static Locale fixRegionlessLocale(@Nonnull Locale locale) {

		if (!isRegionlessLocale(locale)) {
			return locale;
		}

		Locale locale1;
		// These languages get a fixed region instead of the first available locale for that
		// language.
		switch (locale.getLanguage()) {
		case "en":
			locale1 = Locale.US;
			break;
		case "th":
			locale1 = Locale.forLanguageTag("th-TH");
			break;
		case "ja":
			locale1 = Locale.JAPAN;
			break;
		case "shi":
			locale1 = Locale.forLanguageTag("shi-MA");
			break;
		case "az":
			locale1 = Locale.forLanguageTag("az-AZ");
			break;
		case "su":
			locale1 = Locale.forLanguageTag("su-ID");
			break;
		case "be":
			locale1 = Locale.forLanguageTag("be-BY");
			break;
		case "vai":
			locale1 = Locale.forLanguageTag("vai-LR");
			break;
		case "sd":
			locale1 = Locale.forLanguageTag("sd-PK");
			break;
		case "hi":
			locale1 = Locale.forLanguageTag("hi-IN");
			break;
		case "mni":
			locale1 = Locale.forLanguageTag("mni-IN");
			break;
		case "ks":
			locale1 = Locale.forLanguageTag("ks-IN");
			break;
		case "sat":
			locale1 = Locale.forLanguageTag("sat-IN");
			break;
		case "el":
			locale1 = Locale.forLanguageTag("el-GR");
			break;
		// The pick depends on the order of Locale.getAvailableLocales(), and the match may itself
		// lack a country, for example a locale with only a script or a variant.
		default:
			// find a variant, otherwise return the original locale
			locale1 = Arrays.stream(getAvailableDisplayLocales()).filter(l -> l.getLanguage().equals(locale.getLanguage()))
					// filter out the original locale to ensure we find a variant locale
					.filter(l -> !l.equals(locale))
					// find the first variant
					.findFirst()
					// otherwise return provided locale
					.orElse(locale);
		}
		return locale1;
	}

	/**
	 * Forces the Gregorian calendar in the locale (if needed).
	 * <p>
	 * Locales like th-TH (Thai) use the Buddhist calendar. If the locale uses a non-Gregorian calendar, the Unicode
	 * extension "ca-gregory" is added to it.
	 *
	 * @param locale non-null locale
	 * @return locale without buddhist (or other) calendar
	 */
	static Locale forceGregorianCalendar(@Nonnull Locale locale) {
		if (isLocaleUsingNonGregorianCalendar(locale)) {
			// Setting the 'u' extension replaces every Unicode extension keyword the locale
			// already had, not only its calendar.
			return new Locale.Builder().setLocale(locale).setExtension('u', "ca-gregory").build();
		}
		return locale;
	}

	/**
	 * Checks if the default locale uses a non-Gregorian calendar.
	 *
	 * @return false if system locale is already using gregory calendar
	 */
	public static boolean isSystemLocaleUsingNonGregorianCalendar() {
		// This is an exact class comparison rather than instanceof, so any Calendar subclass,
		// including one that extends GregorianCalendar, counts as non-Gregorian.
		return Calendar.getInstance().getClass() != GregorianCalendar.class;
	}

	/**
	 * Checks if the given locale uses a non-Gregorian calendar.
	 *
	 * @return false if locale is already using gregory calendar
	 */
	public static boolean isLocaleUsingNonGregorianCalendar(@Nonnull Locale locale) {
		return Calendar.getInstance(locale).getClass() != GregorianCalendar.class;
	}

	/**
	 * Returns true for regionless for example {@code en} locale. A locale is regionless if its {@code country} is empty.
	 *
	 * @param locale non-null
	 * @return true if locale is regionless (for example {@code en}) locale
	 */
	public static boolean isRegionlessLocale(@Nonnull Locale locale) {
		return locale.getCountry().isEmpty();
	}
}
