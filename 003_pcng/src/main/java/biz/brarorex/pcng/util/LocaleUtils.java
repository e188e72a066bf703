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
 * Utility methods to manage locales
 */
public final class LocaleUtils {

    /**
     * "001" is the UN M.49 region code for the world.
     */
    private static final String GLOBAL_LOCALE_COUNTRY_CODE = "001";
    public static final String MAORI = "mi";

    private LocaleUtils() {
    }

    /**
     * Tries to create a locale from a string. So, for example the locale string could be en_US and the locale will be the US english version.
     *
     * @param loc the locale string to attempt to create the locale
     * @return the locale, or null if the locale could not be created
     */
    @Nullable
    public static Locale getLocaleFromString(final String loc) {

        // A hyphen marks a BCP 47 tag such as "en-US". A null loc throws NullPointerException
        // here.
        if (loc.contains("-")) { // Convert from a language tag
            return Locale.forLanguageTag(loc);
        }

        // The match is case-insensitive on Locale.toString form, so "en_us" finds en_US. This
        // scans every available locale on each call.
        for (final Locale locale : getAvailableDisplayLocales()) {
            if (locale.toString().equalsIgnoreCase(loc)) {
                return locale;
            }
        }

        // The explicit mappings below are reached only when the JDK list has no match.
        if ("eu_ES".equalsIgnoreCase(loc)) { //LOCALE: Basque
            return new Locale("eu", "ES");
        }

        if ("gl_ES".equalsIgnoreCase(loc)) { //LOCALE: Galician
            return new Locale("gl", "ES");
        }

		/*
         * LOCALE: Welsh, both cy_GB and cy map to cy_GB
		 */
        if ("cy_GB".equalsIgnoreCase(loc) || "cy".equalsIgnoreCase(loc)) {
            // If the JDK lists a plain "cy" locale, the loop above returns it first, so "cy" maps
            // to cy_GB only when it is absent.
            return new Locale("cy", "GB");
        }

		/*
		 * LOCALE: Maori
		 */
        if (MAORI.equalsIgnoreCase(loc)) {
            return new Locale(MAORI);
        }

		/*
		 * LOCALE: Hebrew, the old code iw maps to he
		 */
        if ("iw".equalsIgnoreCase(loc)) {
            return new Locale("he");
        }

        // Unrecognised strings give null, and getLocaleListFromString drops them.
        return null;
    }

    /**
     * Returns an array of all available display locales filtering out the base locale Locale.ROOT.
     *
     * @return an array containing the available display locales
     */
    public static Locale[] getAvailableDisplayLocales() {
        // Excluding ROOT keeps it out of string lookups and out of the same-language fallback in
        // fixRegionlessLocale.
        return Arrays.stream(Locale.getAvailableLocales())
                .filter(locale -> !locale.equals(Locale.ROOT))
                .toArray(Locale[]::new);
    }

    /**
     * Splits a string of locales separated by ',' and returns the corresponding list of locales using {@link #getLocaleFromString(String)}
     *
     * @param values a comma separated list of locales
     * @return the list of locales
     */
    public static List<Locale> getLocaleListFromString(String values) {
        List<Locale> l = new ArrayList<Locale>();

        if (org.apache.commons.lang.StringUtils.isNotEmpty(values)) {

            // Spaces around commas are removed, e.g. "en_US , fr" gives "en_US" and "fr".
            final String[] additional = values.split("\\s*,\\s*");  // Trim Locale whitespace padding and split list on comma.
            for (String s : additional) {
                final Locale loc = getLocaleFromString(s);

                if (loc != null) {
                    l.add(loc);
                }
            }
        }

        return l;
    }

    /**
     * Returns string in upper case using {@link Locale#US} (avoids Turkish i)
     *
     * @param s string to convert
     * @return converted string or null if s is null
     */
    @Nullable
    public static String upperCaseUSLocale(@Nullable String s) {
        return s != null ? s.toUpperCase(Locale.US) : null;
    }

    /**
     * Returns string in lower case using {@link Locale#US} (avoids Turkish i)
     *
     * @param s string to convert
     * @return converted string or null if s is null
     */
    @Nullable
    public static String lowerCaseUSLocale(@Nullable String s) {
        return s != null ? s.toLowerCase(Locale.US) : null;
    }


    /**
     * Gives a regionless locale a default region and forces it to use the Gregorian calendar.
     *
     * @param locale to be used by browser or web service.
     * @return the fixed locale
     */
    public static Locale fixRegionlessAndNonGregorianLocale(@Nonnull Locale locale) {
        // The region is fixed first so the calendar check sees it, e.g. "th" becomes th_TH, whose
        // calendar is Buddhist, and then gains ca-gregory.
        return LocaleUtils.forceGregorianCalendar(LocaleUtils.fixRegionlessLocale(locale));
    }

    /**
     * Gives a locale without a country a default country. Some languages are mapped explicitly; for the others the first
     * available display locale of the same language is used, or the locale itself if there is none.
     *
     * @param locale locale
     * @return sanitized locale.
     */
    public static Locale fixRegionlessLocale(@Nonnull Locale locale) {
        if (!isRegionlessLocale(locale)) {
            return locale;
        }

        Locale l;

        final String lang = locale.getLanguage();

        // any hardcodings here are only a last resort
        switch (lang) {
            // These fixed choices take priority over the fallback below, whose pick depends on the
            // order of Locale.getAvailableLocales.
            case "en":
                l = Locale.US;
                break;
            case "th":
                l = Locale.forLanguageTag("th-TH");
                break;
            case "ja":
                l = Locale.JAPAN;
                break;
            case "shi":
                l = Locale.forLanguageTag("shi-MA");
                break;
            case "az":
                l = Locale.forLanguageTag("az-AZ");
                break;
            case "su":
                l = Locale.forLanguageTag("su-ID");
                break;
            case "be":
                l = Locale.forLanguageTag("be-BY");
                break;
            case "vai":
                l = Locale.forLanguageTag("vai-LR");
                break;
            case "sd":
                l = Locale.forLanguageTag("sd-PK");
                break;
            case "hi": //India
                l = Locale.forLanguageTag("hi-IN");
                break;
            case "mni":
                l = Locale.forLanguageTag("mni-IN");
                break;
            case "ks":
                l = Locale.forLanguageTag("ks-IN");
                break;
            case "sat":
                l = Locale.forLanguageTag("sat-IN");
                break;
            case "kxv":
                l = Locale.forLanguageTag("kxv-IN");
                break;
            case "pa":
                l = Locale.forLanguageTag("pa-IN");
                break;
            case "el": //Greece
                l = Locale.forLanguageTag("el-GR");
                break;
            default:
                // The first available locale of the same language wins. With no other candidate,
                // the input is returned unchanged.
                l = Arrays.stream(getAvailableDisplayLocales())
                        .filter(locale2 -> locale2.getLanguage().equals(locale.getLanguage())) // same language
                        .filter(locale2 -> !locale2.equals(locale)) // a different locale, i.e. one with a region
                        .findFirst()
                        .orElse(locale);
                break;
        }

        return l;
    }

    /**
     * Adds the Gregorian calendar extension to a locale whose calendar is not Gregorian.
     *
     * @param locale locale to check
     * @return the locale, forced to the Gregorian calendar if needed
     */
    static Locale forceGregorianCalendar(final @Nonnull Locale locale) {
        if (isLocaleUsingNonGregorianCalendar(locale)) {
            // The Unicode 'u' extension keeps language and region and only sets the calendar, e.g.
            // th-TH becomes th-TH-u-ca-gregory.
            return new Locale.Builder().setLocale(locale).setExtension('u', "ca-gregory").build();
        }
        return locale;
    }

    /**
     * @return true if the default locale is using a non gregorian calendar
     */
    public static boolean isSystemLocaleUsingNonGregorianCalendar() {
        // This is an exact class comparison, so any Calendar other than GregorianCalendar itself
        // counts as non-Gregorian.
        return Calendar.getInstance().getClass() != GregorianCalendar.class;
    }

    /**
     * @param locale locale
     * @return true if using a non-gregorian calendar.  Note, any calendar which is not a GregorianCalendar is
     * identified as non gregorian.
     */
    public static boolean isLocaleUsingNonGregorianCalendar(final @Nonnull Locale locale) {
        return Calendar.getInstance(locale).getClass() != GregorianCalendar.class;
    }


    /**
     * @return true if region is not defined i.e. only the language code is defined.
     */
    public static boolean isRegionlessLocale(final @Nonnull Locale locale) {
        // Only the country is checked; script and variant are ignored.
        return locale.getCountry().isEmpty();
    }

    /**
     * @param locale to be tested
     * @return true if user has specified Global Locale with explicit country code: 001
     */
    public static boolean hasGlobalCountryCode(final Locale locale) {
        return locale.getCountry().equals(GLOBAL_LOCALE_COUNTRY_CODE);
    }

}
