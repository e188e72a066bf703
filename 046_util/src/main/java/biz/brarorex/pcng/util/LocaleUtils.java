package biz.brarorex.pcng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers for parsing locale strings and normalising locales to have a region and the
 * Gregorian calendar.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    @Nullable
    public static Locale getLocaleFromString(String loc) {
        if (loc.contains("-")) {
            // Hyphenated strings are parsed as language tags, e.g. "fr-FR", so this branch never
            // returns null.
            return Locale.forLanguageTag(loc);
        } else {
            // Underscore-style strings (e.g. fr_FR) are matched against the available locales
            // so that the language/country combination is kept as given.
            Locale[] locales = getAvailableDisplayLocales();
            for (Locale locale : locales) {
                // If we get a match, use it!
                if (locale.toString().toLowerCase().equals(loc.toLowerCase())) {
                    return locale;
                }
            }
            // These fallbacks are reached only when the JVM lists no matching locale. A bare "cy"
            // is also accepted and gets GB.
            if ("eu_ES".equalsIgnoreCase(loc)) {
                return new Locale(("eu"), "ES");
            }
            if ("gl_ES".equalsIgnoreCase(loc)) {
                return new Locale(("gl"), "ES");
            }
            if ("cy_GB".equalsIgnoreCase(loc)
                    || "cy".equalsIgnoreCase(loc)
            ) {
                return new Locale("cy", "GB");
            }
            return null;
        }
    }

    // This is the set of valid Locales we can actually display. The available locales
    // include "root" (Locale.ROOT), which we don't know what to do with, so we remove
    // it from the list of valid locales.
    public static Locale[] getAvailableDisplayLocales() {
        return Arrays.stream(Locale.getAvailableLocales())
                .filter(locale -> !locale.equals(Locale.ROOT))
                .toArray(Locale[]::new);
    }

    public static List<Locale> getLocaleListFromString(String values) {
        List<Locale> l = new ArrayList<>();
        if (org.apache.commons.lang.StringUtils.isNotEmpty(values)) {
            // Only whitespace next to commas is removed: "fr_FR , de" gives fr_FR and de, but a
            // leading space on the first entry stays and that entry will not match. Unrecognised
            // entries are dropped, and null or empty input gives an empty list.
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

    @Nullable
    public static String upperCaseUSLocale(@Nullable String s) {
        // Locale.US keeps case mapping independent of the default locale (e.g. Turkish dotted i).
        return s != null ? s.toUpperCase(Locale.US) : null;
    }

    @Nullable
    public static String lowerCaseUSLocale(@Nullable String s) {
        return s != null ? s.toLowerCase(Locale.US) : null;
    }

    public static Locale fixRegionlessAndNonGregorianLocale(@Nonnull Locale locale) {
        // Adds a region if the Locale has none, then forces the Gregorian calendar.
        return forceGregorianCalendar(fixRegionlessLocale(locale));
    }

    public static Locale fixRegionlessLocale(@Nonnull Locale locale) {
        if (!isRegionlessLocale(locale)) {
            return locale;
        }

        switch (locale.getLanguage()) {
            case "en":
                // Special case this
                return Locale.US;
            case "th":
                return Locale.forLanguageTag("th-TH");
            case "ja":
                return Locale.JAPAN;
            case "shi":
                return Locale.forLanguageTag("shi-MA");
            case "az":
                return Locale.forLanguageTag("az-AZ");
            default:
                // Fall back to the first available locale with the same language
                return Arrays.stream(getAvailableDisplayLocales())
                        .filter((l) -> l.getLanguage().equals(locale.getLanguage()))
                        .filter((l) -> !l.equals(locale))
                        .findFirst()
                        .orElse(locale);
        }
    }

    static Locale forceGregorianCalendar(@Nonnull Locale locale) {
        // Put the Gregorian calendar in the u extension sub-tag if the locale isn't using it
        if (isLocaleUsingNonGregorianCalendar(locale)) {
            // Other fields and extensions of the locale are kept; only the u-extension calendar
            // key is set.
            return new Locale.Builder().setLocale(locale).setExtension('u', "ca-gregory").build();
        } else {
            return locale;
        }
    }

    public static boolean isSystemLocaleUsingNonGregorianCalendar() {
        // Exact class comparison, so any Calendar subclass, even one extending GregorianCalendar,
        // counts as non-Gregorian.
        return Calendar.getInstance().getClass() != GregorianCalendar.class;
    }

    public static boolean isLocaleUsingNonGregorianCalendar(@Nonnull Locale locale) {
        return Calendar.getInstance(locale).getClass() != GregorianCalendar.class;
    }

    public static boolean isRegionlessLocale(@Nonnull Locale locale) {
        return locale.getCountry().isEmpty();
    }
}
