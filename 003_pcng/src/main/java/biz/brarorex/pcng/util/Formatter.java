package biz.brarorex.pcng.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * A formatting toolkit.
 */
public final class Formatter {

    /**
     * One shared registry supplies every formatter below, keyed by pattern or style and locale.
     */
    private static final DateTimeFormatterRegistry DATE_FORMATTER_REGISTER = DateTimeFormatterRegistry.getInstance();

    private Formatter() {
    }

    /**
     * Convert a Date to string of format yyyy-MM-dd
     *
     * @param date date to format
     * @return formatted date as a string
     */
    public static String formatISODate(@Nullable final Date date) {
        // A null date gives an empty string here, while formatDateOfPattern itself throws on null.
        // The fields are the wall time in the system default zone.
        return date != null ? formatDateOfPattern(date, "yyyy-MM-dd") : "";
    }

    /**
     * Format date as ISO standard: yyyy-MM-dd HH:mm:ss
     *
     * @param date to format
     * @return formatted date
     */
    public static String formatISODateAndTime(@Nullable final Date date) {
        return date != null ? formatDateOfPattern(date, "yyyy-MM-dd HH:mm:ss") : "";
    }

    /**
     * Formats date in the ISO 8601 Basic format
     *
     * @param date to convert
     * @return iso 8601 basic date
     */
    public static String formatISO8601BasicDateTime(@Nullable final Date date) {
        // Basic form has no separators, e.g. 2024-03-05 14:07:09 becomes 20240305T140709, with no
        // zone offset.
        return date != null ? formatDateOfPattern(date, "yyyyMMdd'T'HHmmss") : "";
    }

    /**
     * Format date and time in the locale's medium style.
     *
     * @param date   a date to format
     * @param locale may be null in which case default host locale is used
     * @return the formatted date
     */
    public static String formatStandardDateTime(@Nullable final Date date, @Nullable final Locale locale) {
        // A null locale falls back to the host default, but the one-argument overload passes
        // Locale.ROOT, so the two overloads differ for the same date.
        return date != null
                ? DATE_FORMATTER_REGISTER.getLocalizedDateTimeFormatter(FormatStyle.MEDIUM, FormatStyle.MEDIUM, resolveMandatoryLocale(locale)).format(toLocalDateTime(date))
                : "";
    }

    /**
     * Format date and time in the medium style of {@link Locale#ROOT}.
     *
     * @param date a date to format
     * @return the formatted date
     */
    public static String formatStandardDateTime(@Nullable final Date date) {
        // This uses Locale.ROOT rather than the host locale, so the output does not follow the
        // server's language settings.
        return formatStandardDateTime(date, Locale.ROOT);
    }

    /**
     * Format date in the locale's medium style.
     *
     * @param date   a date to format
     * @param locale may be null in which case default host locale is used
     * @return the formatted date
     */
    public static String formatStandardDate(@Nullable final Date date, @Nullable final Locale locale) {
        return date != null
                ? DATE_FORMATTER_REGISTER.getDateOnlyFormatter(FormatStyle.MEDIUM, resolveMandatoryLocale(locale)).format(toLocalDateTime(date))
                : "";
    }

    /**
     * Format date in the medium style of {@link Locale#ROOT}.
     *
     * @param date a date to format
     * @return the formatted date
     */
    public static String formatStandardDate(@Nullable final Date date) {
        return formatStandardDate(date, Locale.ROOT);
    }

    /**
     * Format time in the locale's medium style.
     *
     * @param date   time to format
     * @param locale may be null in which case default host locale is used
     * @return formatted date
     */
    public static String formatStandardTime(@Nullable final Date date, @Nullable final Locale locale) {
        return date != null
                ? DATE_FORMATTER_REGISTER.getTimeOnlyFormatter(FormatStyle.MEDIUM, resolveMandatoryLocale(locale)).format(toLocalDateTime(date))
                : "";
    }

    /**
     * Format time as standard: H:mm:ss
     *
     * @param date   time to format
     * @param locale may be null in which case default host locale is used
     * @return formatted date
     */
    public static String formatTime(@Nullable final Date date, @Nullable final Locale locale) {
        // "H" does not zero-pad the hour, so 09:05:07 prints as 9:05:07. Minutes and seconds are
        // always two digits.
        return date != null ? DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter("H:mm:ss", resolveMandatoryLocale(locale)).format(toLocalDateTime(date)) : "";
    }

    /**
     * Format time as standard: "H:mm:ss"
     *
     * @param date time to format
     * @return formatted date
     */
    public static String formatTime(@Nullable final Date date) {
        return formatTime(date, Locale.ROOT);
    }

    /**
     * Format time as standard: "H:mm"
     *
     * @param date   time to format
     * @param locale may be null in which case default host locale is used
     * @return formatted date
     */
    public static String formatTimeHM(@Nullable final Date date, @Nullable final Locale locale) {
        return date != null ? DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter("H:mm", resolveMandatoryLocale(locale)).format(toLocalDateTime(date)) : "";
    }

    /*
     * If a null locale is provided use the default locale.
     */
    private static Locale resolveMandatoryLocale(@Nullable Locale locale) {
        // Methods in this class differ on a null locale: these use the host default, while
        // formatDateOfFormatStyle uses Locale.ROOT.
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Formats a date as yyyy-MM-dd-HH-mm-ss
     *
     * @param date a date to format
     * @return a filename style formatting of date/time
     */
    public static String formatDateTimeFilename(@Nullable final Date date) {
        if (date == null) {
            return "";
        }
        // The pattern uses hyphens only, with no colons or spaces, e.g. 2024-03-05-14-07-09.
        return formatDateOfPattern(date, "yyyy-MM-dd-HH-mm-ss");
    }

    /**
     * Formats a number with the correct chars.
     *
     * @param number         number to format
     * @param maxNumDecimals number of decimal places
     * @param locale         locale with the correct number formatting - may be null
     * @return the formatted number
     */
    public static String formatNumber(final double number, final int maxNumDecimals, @Nullable final Locale locale) {
        return getNumberFormat(maxNumDecimals, locale).format(number);
    }

    /**
     * Gets a number format with the correct number of decimal places
     *
     * @param maxNumDecimals can be negative, in which no min/max number of decimals is forced
     * @param locale         locale with the correct number formatting - may be null
     * @return a NumberFormat
     */
    public static NumberFormat getNumberFormat(final int maxNumDecimals, @Nullable final Locale locale) {
        final NumberFormat numberFormat = getNumberFormat(locale);
        // A negative count keeps the locale's default fraction digits. Otherwise minimum and
        // maximum are equal, so trailing zeros are kept, e.g. 1.5 with 2 gives "1.50" in en_US.
        if (maxNumDecimals >= 0) {
            numberFormat.setMaximumFractionDigits(maxNumDecimals);
            numberFormat.setMinimumFractionDigits(maxNumDecimals);
        }
        return numberFormat;
    }

    /**
     * Formats a value as a currency, based on the locale
     *
     * @param currency the amount to be formatted, e.g. 123567.89
     * @param locale   locale with the correct currency formatting - may be null
     * @return the formatted currency + currency symbol
     */
    public static String formatCurrency(final double currency, @Nullable final Locale locale) {
        // The symbol, its position and the fraction digits all come from the locale's currency
        // format. A null locale uses the host default.
        final NumberFormat nf = getNumberCurrencyFormat(locale);
        return nf.format(currency);
    }

    /**
     * Format a percentage string
     *
     * @param percentage             The non rounded fraction, where 1 is 100%
     * @param maximumFractionDigits: number of decimal places
     * @param locale                 locale with the correct number formatting - may be null
     * @return formatted percentage
     */
    public static String formatPercentage(final double percentage, final int maximumFractionDigits, @Nullable final Locale locale) {
        // The percent format multiplies by 100 and appends the sign, e.g. 0.1234 with 1 digit
        // gives "12.3%" in en_US.
        final NumberFormat nf = getNumberPercentageFormat(locale);
        nf.setMaximumFractionDigits(maximumFractionDigits);
        nf.setMinimumFractionDigits(maximumFractionDigits);
        return nf.format(percentage);
    }

    /**
     * parse a string into a double using the locale's number format
     *
     * @param string the string to convert
     * @param locale locale to use to determine number format - may be null
     * @return the resulting double value
     */
    public static double parseDouble(final String string, @Nullable final Locale locale) {
        final Number n;

        try {
            final NumberFormat nf = getNumberFormat(locale);
            // NumberFormat.parse reads the longest leading number and ignores trailing text, so
            // "12abc" gives 12. Grouping follows the locale, so "1,234.5" gives 1234.5 in en_US.
            n = nf.parse(string);
        } catch (final ParseException e) {
            // The checked ParseException becomes an unchecked NumberFormatException, matching how
            // Double.parseDouble reports bad input.
            throw new java.lang.NumberFormatException(e.getLocalizedMessage());
        }

        return n.doubleValue();
    }

    /**
     * parse a string as a percentage into a double. If it has no percent sign it is parsed as a plain number and divided by 100.
     * <p>
     * Example usage could be a string of 6% would be parsed to 0.06
     *
     * @param string the string to convert
     * @param locale locale to use to determine number format - may be null
     * @return the resulting double value
     */
    public static double parsePercentage(final String string, @Nullable final Locale locale) {
        final Number n;
        try {
            final NumberFormat nf = getNumberPercentageFormat(locale);
            // The percent format requires the sign and divides by 100, so "6%" gives 0.06.
            n = nf.parse(string);
        } catch (final ParseException e) {
            // Without a sign the text is read as a plain number and scaled, so "6" also gives
            // 0.06. If that parse fails too, its NumberFormatException propagates.
            return parseDouble(string, locale) / 100;
        }
        return n.doubleValue();
    }

    /**
     * Formats an int to display in the correct format for the specified locale, without zero padding.
     *
     * @param i      the integer to format.
     * @param locale from which the locale-sensitive formatting is determined - may be null
     * @return the formatted integer string
     */
    public static String formatInteger(final int i, @Nullable final Locale locale) {
        // A minimum of one digit means no padding, while zero still prints as "0".
        return formatInteger(i, 1, locale);
    }

    /**
     * Formats an int to display in the correct format for the specified locale. Effectively the same as String.valueof(int), but _with additional support for locale-specific number formatting_
     *
     * @param i                 the integer to format.
     * @param minimumIntDigits: the minimum number of digits required, will pad with leading zeroes if required. Set this to 1 to prevent padding zeroes.
     * @param locale            from which the locale-sensitive formatting is determined - may be null
     * @return the formatted integer string
     */
    public static String formatInteger(final int i, final int minimumIntDigits, @Nullable final Locale locale) {
        return formatWithLocale(i, minimumIntDigits, locale);
    }

    /**
     * Formats a long to display in the correct format for the specified locale - effectively the same as String.valueof(long), but with additional support for locale-specific number formatting
     *
     * @param l      the long to format
     * @param locale from which the locale-sensitive formatting is determined - may be null
     * @return the formatted long string
     */
    public static String formatLong(final long l, @Nullable final Locale locale) {
        return formatLong(l, 1, locale);
    }

    /**
     * Formats a long to display in the correct format for the specified locale - effectively the same as String.valueof(long), but with additional support for locale-specific number formatting
     *
     * @param l                 the long to format
     * @param minimumIntDigits: the minimum number of digits required, will pad with leading zeroes if required.
     * @param locale            from which the locale-sensitive formatting is determined - may be null
     * @return the formatted long string
     */
    public static String formatLong(final long l, final int minimumIntDigits, @Nullable final Locale locale) {
        return formatWithLocale(l, minimumIntDigits, locale);
    }

    // shared by the integer and long formatters
    static String formatWithLocale(final long x, final int minimumIntDigits, @Nullable final Locale locale) {
        final NumberFormat numberFormat = getNumberFormat(locale);
        // An int is widened to long, so no fraction ever appears. Grouping stays on, e.g. 1234567
        // gives "1,234,567" in en_US.
        numberFormat.setMaximumFractionDigits(0);
        // Missing digits are padded with leading zeros, e.g. 5 with a minimum of 2 gives "05".
        numberFormat.setMinimumIntegerDigits(minimumIntDigits);
        return numberFormat.format(x);
    }

    /**
     * takes a value such as 1.5 and converts it into 1:30. Locale is used to determine the number formatting
     *
     * @param hours  the number of hours
     * @param locale the locale to use for formatting - may be null
     * @return the formatted string of the hours and minutes
     */
    public static String formatHours(final double hours, @Nullable final Locale locale) {
        final int minsPerHour = 60;
        // 1.5 hours gives 1 here and 0.5 * 60 = 30 minutes, so the result is "1:30". For 2.05, 3
        // minutes is padded to "2:03".
        final int hoursInt = (int) hours; // truncates the fractional hours
        final double mins = (hours - hoursInt) * minsPerHour; // mins leftover
        final int minsInt = (int) Math.round(mins);
        return Formatter.formatInteger(hoursInt + minsInt / minsPerHour, locale) + ":" + Formatter.formatInteger(minsInt % minsPerHour, 2, locale);
    }

    /**
     * Formats MB numbers for display depending on Locale.
     *
     * @param mbs    the megabyte amount to format.
     * @param locale locale with the correct number formatting - may be null
     * @return formatted megabyte value string
     */
    public static String formatMegabytes(final double mbs, @Nullable final Locale locale) {
        // Always two decimals, e.g. 3 gives "3.00" in en_US.
        return formatNumber(mbs, 2, locale);
    }

    /**
     * Gets boolean as a localized yes/no string
     *
     * @param bool   value to format
     * @param locale locale of the message - may be null
     * @return the localized "yes" or "no"
     */
    public static String formatBooleanYesNo(final boolean bool, @Nullable final Locale locale) {
        // The keys "yes" and "no" are looked up for Formatter in the given locale.
        return Messages.getString(Formatter.class, locale, bool ? "yes" : "no");
    }

    /**
     * Remove leading and trailing chars other than -+0123456789.
     *
     * @param str value to process
     * @return processed value
     */
    @Nullable
    public static String stripNonNumeric(@Nullable final String str) {
        // Only the ends are trimmed and interior characters stay, e.g. "$12.50 USD" gives "12.50"
        // and "a1b2c" gives "1b2". Null and "" are returned as given.
        String sValid = "-+0123456789.";
        String result = str;
        int strLen;
        if (str != null && (strLen = str.length()) != 0) {
            int start;
            int end;
            for (start = 0; start != strLen && sValid.indexOf(str.charAt(start)) < 0; ++start) {
            }

            // Stopping at start keeps the two scans from crossing, so input with no valid
            // characters gives "".
            for (end = strLen; end > start && sValid.indexOf(str.charAt(end - 1)) < 0; --end) {
            }

            result = str.substring(start, end);
        }

        return result;
    }

    /**
     * Each call returns a new mutable instance, so callers that change digit settings do not
     * affect each other.
     */
    private static NumberFormat getNumberFormat(@Nullable final Locale locale) {
        if (locale == null) {
            return NumberFormat.getInstance();
        }
        return NumberFormat.getInstance(locale);
    }

    private static NumberFormat getNumberPercentageFormat(@Nullable final Locale locale) {
        if (locale == null) {
            return NumberFormat.getPercentInstance();
        }
        return NumberFormat.getPercentInstance(locale);
    }

    private static NumberFormat getNumberCurrencyFormat(@Nullable final Locale locale) {
        if (locale == null) {
            return NumberFormat.getCurrencyInstance();
        }
        return NumberFormat.getCurrencyInstance(locale);
    }

    /**
     * Formats a date as yyyy-MM-dd'T'HH:mm:ss'Z'
     *
     * @param date             a date to format
     * @param optionalTimezone an optional timezone to use. If null, the default timezone of the host is used.
     * @return formatted date as a string
     */
    public static String formatZonedISODate(final Date date, @Nullable final TimeZone optionalTimezone) {
        // Unlike the ISO helpers above, this one rejects a null date instead of returning "".
        if (date == null) {
            throw new IllegalArgumentException("Date to format must not be null");
        }
        final TimeZone formatTimeZone = optionalTimezone != null ? optionalTimezone : TimeZone.getDefault();

        // The quoted 'Z' is literal text. The date and time fields are the wall time in
        // formatTimeZone.
        return DATE_FORMATTER_REGISTER
                .getPatternDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
                .format(date.toInstant().atZone(formatTimeZone.toZoneId()));
    }

    /**
     * Formats a date as a String according to a date time pattern in the system default time zone.
     *
     * @param date    a date to format
     * @param pattern the pattern according to which the date is formatted. Must be a valid date time pattern.
     * @return a date formatted as a string according to the given pattern
     */
    public static String formatDateOfPattern(final Date date, final String pattern) {
        if (date == null) {
            throw new IllegalArgumentException("Date to format must not be null");
        }
        if (pattern == null) {
            throw new IllegalArgumentException("Format pattern must not be null");
        }
        // Locale.ROOT keeps text fields independent of the host locale, and the time zone is the
        // system default.
        return DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter(pattern, Locale.ROOT).format(toLocalDateTime(date));
    }

    /**
     * Formats the current local date and time as a String according to a date time pattern.
     *
     * @param pattern the pattern according to which the date is formatted. Must be a valid date time pattern.
     * @return the current date and time as formatted string according to the given pattern
     */
    public static String formatCurrentDateTimeOfPattern(final String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("Format pattern must not be null");
        }
        // LocalDateTime.now() reads the clock in the system default zone.
        return DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter(pattern, Locale.ROOT).format(LocalDateTime.now());
    }

    /**
     * Formats a date as a String according to the pattern used for scheduled reports.
     *
     * @param localDate date to format
     * @return the formatted date string according to the scheduled report pattern
     */
    public static String formatDateForScheduledReport(final LocalDate localDate) {
        if (localDate == null) {
            throw new IllegalArgumentException("Date to format must not be null");
        }
        // Month text comes from Locale.ROOT, so it does not change with the host or user locale.
        return DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter("MMM dd, yyyy", Locale.ROOT).format(localDate);
    }

    /**
     * Formats a date as a String according to {@link FormatStyle} pattern for a given locale. If locale is not provided, Locale.ROOT is used.
     *
     * @param date        a date to format
     * @param formatStyle the {@link FormatStyle} pattern according to which the date is formatted
     * @param locale      the locale used to format the date
     * @return a date formatted as a string according to the given pattern
     */
    public static String formatDateOfFormatStyle(final Date date, final FormatStyle formatStyle, @Nullable final Locale locale) {
        if (date == null) {
            throw new IllegalArgumentException("Date to format must not be null");
        }
        if (formatStyle == null) {
            throw new IllegalArgumentException("Format style must not be null");
        }
        // A null locale means Locale.ROOT here, not the host default used by formatStandardDate.
        final Locale formatLocale = locale != null ? locale : Locale.ROOT;
        return DATE_FORMATTER_REGISTER.getDateOnlyFormatter(formatStyle, formatLocale).format(toLocalDateTime(date));
    }

    private static LocalDateTime toLocalDateTime(final Date date) {
        // The system default zone is read on each call, so changing it changes later output for
        // the same Date.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }
}
