/*
 * Converts between typed values and the strings they are stored as, and strips unwanted characters
 * from text. The single-value parsers trim their input and fall back to the caller's default on
 * null, blank or unparsable text instead of throwing. Each toString writer produces the form its
 * parser reads back: Y/N for booleans, comma-joined longs, ISO date-time text and the enum's name.
 */
package biz.brarorex.pcng.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class StringDataUtils {
    private static final Log logger = LogFactory.getLog(StringDataUtils.class);

    private StringDataUtils() {
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * Whitespace around the number is dropped first, so " 42 " gives 42. Text such as "4.2",
     * "12abc" or "3000000000", which is past the int range, makes parseInt throw, and the default
     * is returned.
     */
    public static int stringToInt(String value, int defaultValue) {
        value = org.apache.commons.lang.StringUtils.trimToEmpty(value);

        if (org.apache.commons.lang.StringUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static String longToString(long value) {
        return String.valueOf(value);
    }

    public static long stringToLong(String value, long defaultValue) {
        value = org.apache.commons.lang.StringUtils.trimToEmpty(value);

        if (org.apache.commons.lang.StringUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static String listOfLongsToString(List<Long> values) {
        if (values == null || values.size() == 0) {
            return "";
        }

        return org.apache.commons.lang.StringUtils.join(values.iterator(), ',');
    }

    public static List<Long> stringToListOfLongs(String value) {
        List<Long> list = new ArrayList<Long>();

        if (value == null) {
            return list;
        }

        if (!org.apache.commons.lang.StringUtils.isBlank(value)) {
            // The pattern also swallows spaces around each comma, and String.split drops trailing
            // empty pieces. The first and last pieces can still carry outer spaces, hence the trim
            // below. Example: " 1, x ,,3 " gives [1, 3], with "x" logged as an error and the empty
            // piece skipped.
            String[] longStrings = value.split("\\s*,\\s*");

            for (String l : longStrings) {
                if (!org.apache.commons.lang.StringUtils.isBlank(l)) {
                    try {
                        list.add(Long.valueOf(org.apache.commons.lang.StringUtils.trimToEmpty(l)));
                    } catch (NumberFormatException e) {
                        logger.error("Encountered bad value in a list of longs: " + l);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Splits a tab separated list, as stored for lists of names such as group names. Empty
     * entries are dropped, so a null or empty value gives an empty list.
     */
    public static List<String> stringToListOfStrings(@Nullable String value) {
        List<String> list = new ArrayList<String>();
        if (value != null) {
            // Entries are not trimmed, so spaces stay part of a name. The isEmpty check drops the
            // empties made by leading or doubled tabs, so "\ta\t\tb\t" gives [a, b].
            for (String s : value.split("\t")) {
                if (!s.isEmpty()) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    public static String doubleToString(double value) {
        return String.valueOf(value);
    }

    public static double stringToDouble(String value, double defaultValue) {
        value = org.apache.commons.lang.StringUtils.trimToEmpty(value);

        if (org.apache.commons.lang.StringUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static Date stringToDate(String value, @Nullable Date defaultValue) {
        value = org.apache.commons.lang.StringUtils.trimToEmpty(value);

        if (org.apache.commons.lang.StringUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            // A new SimpleDateFormat is made on each call, because that class is not safe to share
            // between threads. Single H, m and s letters accept one or two digits when parsing, so
            // both the zero-padded text from dateToString and unpadded times read back, in the
            // default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'H:m:s", Locale.US);

            return format.parse(value);
        } catch (ParseException pe) {
            logger.error("Error parsing date system property: " + value, pe);

            return defaultValue;
        }
    }

    public static String dateToString(Date value) {
        if (value == null) {
            return "";
        }

        return DateFormatUtils.ISO_DATETIME_FORMAT.format(value);
    }

    public static boolean stringToBoolean(String value, boolean defaultValue) {
        value = org.apache.commons.lang.StringUtils.trim(value);

        if (org.apache.commons.lang.StringUtils.isEmpty(value)) {
            return defaultValue;
        }

        // Only the first character decides, after trimming and upper-casing, unless the whole
        // value is "on" in any case. So "yes", "True", "1" and "10" give true, "no", "0" and "off"
        // give false, and a null or blank value gives the default.
        final char c = value.toUpperCase().charAt(0);
        // Y = yes
        // T = true
        // 1 = 1
        // or on. seems a natural for a boolean
        return c == 'Y' || c == 'T' || c == '1' | "on".equalsIgnoreCase(value);
    }

    public static String booleanToString(boolean value) {
        return value ? "Y" : "N";
    }

    public static String enumToString(org.apache.commons.lang.enums.Enum value) {
        if (value == null) {
            return "";
        }

        return value.getName();
    }

    public static <T extends org.apache.commons.lang.enums.Enum> T stringToEnum(String value, T defaultValue) {
        if (defaultValue == null) {
            throw new IllegalArgumentException(
                    "defaultValue cannot be null. To use null default use stringToEnum that takes a class argument.");
        }
        // The enum class is taken from the default's runtime class, which is why a default is
        // required here.
        return StringDataUtils.stringToEnum(value, (Class<T>) defaultValue.getClass(), defaultValue);
    }
    public static <T extends org.apache.commons.lang.enums.Enum> T stringToEnum(String value, Class<T> enumClass,
            @Nullable T defaultValue) {
        if (!org.apache.commons.lang.enums.Enum.class.isAssignableFrom(enumClass)) {
            throw new IllegalArgumentException("type should represent an apache.commons.lang.Enum super class");
        }

        value = org.apache.commons.lang.StringUtils.trimToEmpty(value);

        if (org.apache.commons.lang.StringUtils.isEmpty(value)) {
            return defaultValue;
        }

        T r = null;
        try {
            // Calls the static getEnum(String) declared on enumClass itself, by reflection. Any
            // failure, such as no such method, returns the default, and a null result, as for an
            // unknown name, is replaced below.
            r = (T)enumClass.getDeclaredMethod("getEnum", String.class).invoke(null, value);
        } catch (Exception e) {
            logger.debug("Could not create a new Enum object from give type with value: " + value);
            return defaultValue;
        }

        if (r == null) {
            r = defaultValue;
        }

        return r;
    }

    /**
     * Removes control characters other than newline, carriage return and tab, and also removes characters in the
     * surrogate range (0xD800 - 0xDFFF).
     *
     * @param s the string to sanitise, may be null
     * @return the sanitised string, or null if s is null
     */
    public static String sanitiseString(String s) {
        if (s == null) {
            return null;
        }
        
        // Scans first and returns the same instance when nothing needs removing, so copying starts
        // only when an offending char is found. Because every surrogate char is dropped,
        // characters that need a surrogate pair disappear entirely.
        int l = s.length();
        for (int i=0; i<l; i++) {
            char ch = s.charAt(i);

            if (((ch < 0x20) && (ch != '\n') && (ch != '\r') && (ch != '\t')) || (ch >= 0xD800 && ch < 0xE000)) {
                return sanitiseStringInternal(s);
            }
        }
        return s;
    }

    private static String sanitiseStringInternal(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        
        int l = s.length();
        for (int i=0; i<l; i++) {
            char ch = s.charAt(i);
            // This keep test must stay the exact negation of the removal test in sanitiseString.
            // Otherwise a string could be flagged yet copied unchanged.
            if (((ch >= 0x20) || (ch == '\n') || (ch == '\r') || (ch == '\t')) && ((ch < 0xD800) || (ch >= 0xE000))) {
                sb.append(ch);
            }
        }
        
        return sb.toString();
    }
}
