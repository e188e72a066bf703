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
 * Contains simple utility methods for formatting strings.
 */
public final class Formatter {

	/**
	 * One shared registry instance serves every formatter lookup in this class.
	 */
	private static final DateTimeFormatterRegistry DATE_FORMATTER_REGISTER =
			DateTimeFormatterRegistry.getInstance();

	/**
	 * Nothing here to instantiate ...
	 */
	private Formatter() {}

	/**
	 * Formats the UTC date part in ISO format, for example <code>2007-03-25</code>
	 *
	 * @param utcTime date time to format
	 * @return formatted UTC date part (never null)
	 */
	public static String formatISODate(@Nullable LocalDateTime utcTime) {
		// A null input gives "" here because formatDateOfPattern throws on null.
		return (utcTime != null) ? formatDateOfPattern(utcTime, "yyyy-MM-dd") : "";
	}

	/**
	 * Formats the UTC date part in ISO format, for example <code>2007-03-25</code>
	 *
	 * @param utcDate date to format
	 * @return formatted UTC date part (never null)
	 */
	public static String formatISODate(@Nullable LocalDate utcDate) {
		return (utcDate != null) ? formatDateOfPattern(utcDate, "yyyy-MM-dd") : "";
	}

	/**
	 * Formats the UTC date part as date string in ISO format, for example <code>2007-03-25</code>
	 *
	 * @param date javaDate representing utc date time
	 * @return formatted UTC date part (never null)
	 */
	public static String formatISODate(@Nullable Date date) {
		// The date fields come from toLocalDateTime, so they are in the JVM default zone.
		return (date != null) ? formatDateOfPattern(date, "yyyy-MM-dd") : "";
	}

	/**
	 * Formats the UTC date and time in ISO format, for example <code>2007-03-25 23:59:01</code>
	 * (in <b>UTC</b> at ISO 24 hour format)
	 *
	 * @param utcTime date time to format
	 * @return formatted UTC date and time (never null)
	 */
	public static String formatISODateAndTime(@Nullable LocalDateTime utcTime) {
		return (utcTime != null)
				? formatDateOfPattern(utcTime, "yyyy-MM-dd HH:mm:ss")
				: "";
	}

	/**
	 * Formats the UTC date and time in ISO format, for example <code>2007-03-25 23:59:01</code>
	 * (in <b>UTC</b> at ISO 24 hour format)
	 *
	 * @param utcTime javaDate representing utc date time
	 * @return formatted UTC date and time (never null)
	 */
	public static String formatISODateAndTime(@Nullable Date utcTime) {
		return (utcTime != null)
				? formatDateOfPattern(utcTime, "yyyy-MM-dd HH:mm:ss")
				: "";
	}

	/**
	 * Formats the UTC date and time in ISO format, for example <code>20070325T235901</code> (in
	 * UTC at ISO 24 hour format)
	 *
	 * @param timestamp is LocalDateTime
	 * @return formatted timestamp as string
	 */
	public static String formatISO8601BasicDateTime(@Nullable LocalDateTime timestamp) {
		return (timestamp != null) ? formatDateOfPattern(timestamp, "yyyyMMdd'T'HHmmss") : "";
	}

	/**
	 * Formats the UTC date and time in ISO format, for example <code>20070325T235901</code> (in
	 * UTC at ISO 24 hour format)
	 *
	 * @param timestamp is date
	 * @return formatted timestamp as string
	 */
	public static String formatISO8601BasicDateTime(@Nullable Date timestamp) {
		// The quoted T is a literal separator, so 2007-03-25 23:59:01 becomes "20070325T235901".
		return (timestamp != null) ? formatDateOfPattern(timestamp, "yyyyMMdd'T'HHmmss") : "";
	}

	/**
	 * Standard date time to string. E.g. Formatted like <code>Dec 1, 2006, 3:19:24 pm</code>
	 *
	 * @param utcTime     date time to format
	 * @param optionalLocale (nullable)
	 * @return formatted UTC date and time (never null)
	 */
	public static String formatStandardDateTime(@Nullable LocalDateTime utcTime, @Nullable Locale optionalLocale) {
		// MEDIUM is used for both the date and time parts, and the locale is resolved through
		// resolveMandatoryLocale.
		return (utcTime != null)
				? DATE_FORMATTER_REGISTER.getLocalizedDateTimeFormatter(
						FormatStyle.MEDIUM, FormatStyle.MEDIUM, resolveMandatoryLocale(optionalLocale))
					.format(utcTime)
				: "";
	}
	/**
	 * Standard date time to string using the root locale, for example
	 * <code>Dec 1, 2006, 3:19:24 pm</code>
	 *
	 * @param utcTime date time to format
	 * @return formatted UTC date and time (never null)
	 */
	public static String formatStandardDateTime(@Nullable LocalDateTime utcTime) {
		//TODO why not use default locale
		return formatStandardDateTime(utcTime, Locale.ROOT);
	}

	/**
	 * Standard date time to string, for example <code>Dec 1, 2006, 3:19:24 pm</code>
	 *
	 * @param utcTime     javaDate representing utc date time
	 * @param optionalLocale (nullable)
	 * @return formatted UTC date and time (never null)
	 */
	public static String formatStandardDateTime(@Nullable Date utcTime, @Nullable Locale optionalLocale) {
		// The Date is converted in the JVM default zone before the LocalDateTime overload formats
		// it.
		return (utcTime != null) ? formatStandardDateTime(toLocalDateTime(utcTime), optionalLocale) : "";
	}

	/**
	 * Standard date time to string using the root locale, for example
	 * <code>Dec 1, 2006, 3:19:24 pm</code>
	 *
	 * @param utcTime javaDate representing utc date time
	 * @return formatted UTC date and time (never null)
	 */
	public static String formatStandardDateTime(@Nullable Date utcTime) {
		//TODO why not use default locale
		return formatStandardDateTime(utcTime, Locale.ROOT);
	}

	/**
	 * Formats the UTC date part with localised formatting, for
	 * example <code>Dec 1, 2006</code>
	 *
	 * @param utcTime date time to format
	 * @param optionalLocale (nullable)
	 * @return formatted UTC date part (never null)
	 */
	public static String formatStandardDate(@Nullable LocalDateTime utcTime, @Nullable Locale optionalLocale) {
		return (utcTime != null)
				? DATE_FORMATTER_REGISTER.getDateOnlyFormatter(FormatStyle.MEDIUM, resolveMandatoryLocale(optionalLocale))
					.format(utcTime)
				: "";
	}

	/**
	 * Formats the UTC date part with localised formatting, for
	 * example <code>Dec 1, 2006</code>
	 *
	 * @param utcDate     date to format
	 * @param optionalLocale (nullable)
	 * @return formatted UTC date part (never null)
	 */
	public static String formatStandardDate(@Nullable LocalDate utcDate, @Nullable Locale optionalLocale) {
		return (utcDate != null)
				? DATE_FORMATTER_REGISTER.getDateOnlyFormatter(FormatStyle.MEDIUM, resolveMandatoryLocale(optionalLocale))
				.format(utcDate)
				: "";
	}

	/**
	 * Formats the UTC date part with localised formatting, for
	 * example <code>Dec 1, 2006</code>
	 *
	 * @param utcTime javaDate representing utc date time
	 * @param optionalLocale (nullable)
	 * @return formatted UTC date part (never null)
	 */
	public static String formatStandardDate(@Nullable Date utcTime, @Nullable Locale optionalLocale) {
		return (utcTime != null)
				? formatStandardDate(toLocalDateTime(utcTime), optionalLocale)
				: "";
	}

	/**
     * Formats the UTC date part with localised formatting, for
     * example <code>Dec 1, 2006</code>
     *
     * @param utcTime date time to format
     * @return formatted UTC date part (never null)
     */
    public static String formatStandardDate(@Nullable LocalDateTime utcTime) {
        //TODO why not use default locale
        return formatStandardDate(utcTime, Locale.ROOT);
    }

	/**
	 * Formats the UTC date part with localised formatting, for
	 * example <code>Dec 1, 2006</code>
	 *
	 * @param utcDate date to format
	 * @return formatted UTC date part (never null)
	 */
	public static String formatStandardDate(@Nullable LocalDate utcDate) {
        //TODO why not use default locale
		return formatStandardDate(utcDate, Locale.ROOT);
	}

	/**
	 * Formats the UTC date part with localised formatting, for
	 * example <code>Dec 1, 2006</code>
	 *
	 * @param utcTime javaDate representing utc date time
	 * @return formatted UTC date part (never null)
	 */
	public static String formatStandardDate(@Nullable Date utcTime) {
        //TODO why not default locale
		return formatStandardDate(utcTime, Locale.ROOT);
	}

	/**
	 * Formats the UTC time part with localised formatting, for
	 * example <code>3:19:24 pm</code>
	 *
	 * @param utcTime date time to format
	 * @return formatted UTC time part (never null)
	 */
	public static String formatStandardTime(@Nullable LocalDateTime utcTime, @Nullable Locale optionalLocale) {
		return (utcTime != null)
				? DATE_FORMATTER_REGISTER.getTimeOnlyFormatter(FormatStyle.MEDIUM, resolveMandatoryLocale(optionalLocale))
					.format(utcTime)
				: "";
	}

	/**
	 * Formats the UTC time part with localised formatting using the root locale, for
	 * example <code>3:19:24 pm</code>
	 *
	 * @param utcTime date time to format
	 * @return formatted UTC time part (never null)
	 */
	public static String formatStandardTime(@Nullable LocalDateTime utcTime) {
		return formatStandardTime(utcTime, Locale.ROOT);
	}

	/**
	 * Formats the UTC time part with localised formatting, for
	 * example <code>3:19:24 pm</code>
	 *
	 * @param utcTime javaDate representing utc date time
	 * @return formatted UTC time part (never null)
	 */
	public static String formatStandardTime(@Nullable Date utcTime, @Nullable Locale optionalLocale) {
		return (utcTime != null)
				? formatStandardTime(toLocalDateTime(utcTime), optionalLocale)
				: "";
	}

	/**
	 * Formats the UTC time part at H:mm:ss, for example <code>23:59:01</code>
	 *
	 * @param utcTime date time to format
	 * @return formatted UTC time part (never null)
	 */
	public static String formatTime(@Nullable LocalDateTime utcTime, @Nullable Locale optionalLocale) {
		// "H" is unpadded, so 09:05:07 prints as "9:05:07" while 23:59:01 prints as "23:59:01".
		return (utcTime != null)
				? DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter("H:mm:ss", resolveMandatoryLocale(optionalLocale))
					.format(utcTime)
				: "";
	}

	/**
	 * Formats the UTC time part at H:mm:ss, for example <code>23:59:01</code>
	 *
	 * @param utcTime date time to format
	 * @return formatted UTC time part (never null)
	 */
	public static String formatTime(@Nullable LocalDateTime utcTime) {
		return formatTime(utcTime, Locale.ROOT);
	}

	/**
	 * Formats the UTC time part at H:mm:ss, for example <code>23:59:01</code>
	 *
	 * @param utcTime javaDate representing utc date time
	 * @return formatted UTC time part (never null)
	 */
	public static String formatTime(@Nullable Date utcTime, @Nullable Locale optionalLocale) {
		return (utcTime != null)
				? formatTime(toLocalDateTime(utcTime), optionalLocale)
				: "";
	}

	/**
	 * Formats the UTC time part at H:mm:ss, for example <code>23:59:01</code>
	 *
	 * @param utcTime javaDate representing utc date time
	 * @return formatted UTC time part (never null)
	 */
	public static String formatTime(@Nullable Date utcTime) {
		return formatTime(utcTime, Locale.ROOT);
	}

	/**
	 * Formats the UTC time part at H:mm (no seconds) with localised formatting,
	 * for example <code>23:59</code>
	 *
	 * @param utcTime              date time to format
	 * @param optionalLocale (nullable)
	 * @return formatted UTC time part (never null)
	 */
	public static String formatTimeHM(@Nullable LocalDateTime utcTime, @Nullable Locale optionalLocale) {
		// Same as formatTime but without seconds, so 09:05 prints as "9:05".
		return (utcTime != null)
				? DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter("H:mm", resolveMandatoryLocale(optionalLocale))
					.format(utcTime)
				: "";
	}

	/**
	 * Formats the UTC time part at H:mm (no seconds) with localised formatting, for
	 * example <code>23:59</code>
	 *
	 * @param utcTime date time to format
	 * @return formatted UTC time part (never null)
	 */
	public static String formatTimeHM(@Nullable LocalDateTime utcTime) {
		return formatTimeHM(utcTime, Locale.ROOT);
	}

	/**
	 * Formats the UTC time part at H:mm (no seconds) with localised formatting, for
	 * example <code>23:59</code>
	 *
	 * @param utcTime              javaDate representing utc date time
	 * @param optionalLocale (nullable)
	 * @return formatted UTC time part (never null)
	 */
	public static String formatTimeHM(@Nullable Date utcTime, @Nullable Locale optionalLocale) {
		return (utcTime != null)
				? formatTimeHM(toLocalDateTime(utcTime), optionalLocale)
				: "";
	}

	/**
	 * A null locale falls back to the JVM default locale. The one-argument overloads pass
	 * Locale.ROOT instead, so they never reach this fallback.
	 */
	private static Locale resolveMandatoryLocale(@Nullable Locale optionalLocale) {
		return (optionalLocale != null) ?  optionalLocale : Locale.getDefault();
	}

    /**
     * Formats the local date and time for use in file names, for example <code>2007-03-25-23-59-01</code>
     *
     * @param localTime date time to format
     * @return formatted local date and time (never null)
     */
    public static String formatDateTimeFilename(@Nullable LocalDateTime localTime) {
		// Dashes replace the colons and space so the result is usable as a file name, for example
		// "2007-03-25-23-59-01".
		return (localTime != null)
				? formatDateOfPattern(localTime, "yyyy-MM-dd-HH-mm-ss")
				: "";
    }

    /**
     * Formats the local date and time for use in file names, for example <code>2007-03-25-23-59-01</code>
     *
     * @param localTime javaDate representing local date time
     * @return formatted local date and time (never null)
     */
    public static String formatDateTimeFilename(@Nullable Date localTime) {
		return (localTime != null)
				? formatDateTimeFilename(toLocalDateTime(localTime))
				: "";
    }

    /**
     * Formats the number generally for normal display
     *
     * @param num                       double to be formatted
     * @param numDecsForScaleOfLocaleInView number of decimals we wish to limit to
     * @param optionalLocale optional locale to format for (uses current locale if null)
     */
    public static String formatNumber(double num, int numDecsForScaleOfLocaleInView, @Nullable Locale optionalLocale) {
        // A negative count leaves the locale's default fraction digits, as in getNumberFormat.
        return getNumberFormat(numDecsForScaleOfLocaleInView, optionalLocale).format(num);
    }

    /**
     * Returns a preconfigured numberFormat that will be appropriate for the number
     *
     * @param numDecsForScaleOfLocaleInView number of decimals to use (ignored if negative)
     * @param optionalLocale optional locale to format for (uses current locale if null)
     * @return NumberFormat prepared for number formatting in viewer
     */
    public static NumberFormat getNumberFormat(int numDecsForScaleOfLocaleInView, @Nullable Locale optionalLocale) {
        // NumberFormat.getInstance hands back a fresh instance each call, so configuring it here
        // affects only this caller.
        final NumberFormat numberFormat = getNumberFormat(optionalLocale);

        // A negative count keeps the locale's default fraction digits. Otherwise both limits are
        // pinned, so 2 turns 1.5 into "1.50" and 1.234 into "1.23".
        if (numDecsForScaleOfLocaleInView >= 0) {
			numberFormat.setMaximumFractionDigits(numDecsForScaleOfLocaleInView);
			numberFormat.setMinimumFractionDigits(numDecsForScaleOfLocaleInView);
        }

        return numberFormat;
    }

    /**
     * Formats the number as a currency amount
     *
     * @param num amount to be formatted
     * @param optionalLocale optional locale to format for (uses current locale if null)
     * @return formatted currency string
     */
    public static String formatCurrency(double num, @Nullable Locale optionalLocale) {
        // The currency symbol and its decimals come from the locale, or from the default locale
        // when optionalLocale is null.
        final NumberFormat numberFormat = getNumberCurrencyFormat(optionalLocale);

        return numberFormat.format(num);
    }

    /**
     * Formats the number as a percentage
     *
     * @param num value to be formatted (1.0 is 100%)
     * @param numDecsForScaleOfLocaleInView number of decimals to use
     * @param optionalLocale optional locale to format for (uses current locale if null)
     * @return formatted percentage string
     */
    public static String formatPercentage(double num, int numDecsForScaleOfLocaleInView, @Nullable Locale optionalLocale) {
        final NumberFormat numberFormat = getNumberPercentageFormat(optionalLocale);

        // No negative guard here. NumberFormat clamps a negative count to 0, so the value shows
        // with no decimals.
        numberFormat.setMaximumFractionDigits(numDecsForScaleOfLocaleInView);
        numberFormat.setMinimumFractionDigits(numDecsForScaleOfLocaleInView);

        // The percent instance multiplies by 100 first. For example, 0.4567 with 2 decimals prints
        // as "45.67%" in an English locale.
        return numberFormat.format(num);
    }

    /**
     * Parses the passed string into a double. This calls {@link java.text.NumberFormat#parse}.
     * If the string cannot be parsed a {@link NumberFormatException} is thrown.
     *
     * @param string             text to parse into a number
     * @param optionalLocale optional locale to format string for (uses current locale if null)
     * @return the parsed value
     */
    public static double parseDouble(String string, @Nullable Locale optionalLocale) {
        try {
            // NumberFormat.parse reads the longest leading number and ignores trailing text. So
            // "12abc" gives 12, but "abc12" fails.
            return getNumberFormat(optionalLocale).parse(string).doubleValue();
        } catch (ParseException e) {
            // ParseException is checked. It is rethrown as the unchecked NumberFormatException so
            // callers see the same failure type as Double.parseDouble.
            throw new NumberFormatException(e.getLocalizedMessage());
        }
    }

    /**
     * Parses a percentage string casting value to a 0-1 representation of that as a double value.
     * <p>
     * Method assumes the string represents a standard percentage value (e.g. 45.67%). A call to
     * this method with such a value will result in 0.4567 return value.
     *
     * @param string             as a percentage representation (e.g. 45.67%)
     * @param optionalLocale to format string for (uses current locale if null)
     * @return the parsed value as percentage of 100%
     */
    public static double parsePercentage(String string, @Nullable Locale optionalLocale) {
        // The percent instance parses only text with the locale's percent suffix and divides by
        // 100. For example, "45.67%" gives 0.4567. Text without the suffix throws ParseException
        // and takes the fallback below, which can itself throw NumberFormatException.
        try {
            return getNumberPercentageFormat(optionalLocale).parse(string).doubleValue();
        } catch (ParseException e) {
            // no percent sign, treat as a plain number of percent
            return parseDouble(string, optionalLocale) / 100.0;
        }
    }

    /**
     * Formats the Integer for normal display
	 *
	 * @param num                       Integer to be formatted
	 * @return formated number string
     */
	public static String formatInteger(int num, @Nullable Locale optionalLocale) {
		// Padding 1 means no zero padding.
		return formatInteger(num, 1, optionalLocale);
	}

	/**
	 * Formats the Integer for normal display
	 *
	 * @param num                       Integer to be formatted
	 * @param padding minimum number of integer digits
	 * @return formated number string
	 */
	public static String formatInteger(int num, int padding, @Nullable Locale optionalLocale) {
		return formatWithLocale(num, padding, optionalLocale);
    }

	/**
	 * Formats the Long for normal display
	 *
	 * @param num                       Long to be formatted
	 * @return formated number string
     */
	public static String formatLong(long num, @Nullable Locale optionalLocale) {
		return formatLong(num, 1, optionalLocale);
	}

	/**
	 * Formats the Long for normal display
	 *
	 * @param num                       Long to be formatted
	 * @param padding minimum number of integer digits
	 * @return formated number string
	 */
	public static String formatLong(long num, int padding, @Nullable Locale optionalLocale) {
		return formatWithLocale(num, padding, optionalLocale);
    }

	static String formatWithLocale(long num, int padding, @Nullable Locale optionalLocale) {
        final NumberFormat numberFormat = getNumberFormat(optionalLocale);

        // Both int and long callers land here, and a whole number has no fraction to show.
        numberFormat.setMaximumFractionDigits(0);
		// Pads with leading zeros up to padding digits, so 5 with padding 2 gives "05". Locale
		// grouping still applies, so 1234567 gives "1,234,567" in an English locale.
		numberFormat.setMinimumIntegerDigits(padding);

        return numberFormat.format(num);
    }

    /**
     * Formats fractional hours as hours and minutes, for example <code>1:30</code>
     *
     * @param hours to be formatted
     */
    public static String formatHours(double hours, @Nullable Locale optionalLocale) {
		int minsPerHour = 60;
		int hoursInt = (int) hours;
		// The cast truncates toward zero, and only the minutes are rounded. For example, 1.5 gives
		// 1 and 30, printed as "1:30", and 2.25 prints as "2:15".
		int minsInt = (int) Math.round((hours - hoursInt) * 60.0);

        // Minutes are padded to two digits, so 1.1 hours prints as "1:06".
        return formatInteger(hoursInt + minsInt / minsPerHour, optionalLocale) + ":" + formatInteger(minsInt % minsPerHour, 2, optionalLocale);
    }

    /**
     * Formats the number generally for normal display
     *
     * @param mbs megabytes
     */
	public static String formatMegabytes(double mbs, @Nullable Locale optionalLocale) {
		// Always two decimals, so 1.5 prints as "1.50".
		return formatNumber(mbs, 2, optionalLocale);
	}

	public static String formatBooleanYesNo(boolean val, @Nullable Locale optionalLocale) {
		// Looks up the message key "yes" or "no" for this class in the given locale.
		return Messages.getString(Formatter.class, optionalLocale, (val) ? "yes" : "no");
    }

    /**
     * Strips leading and trailing characters other than digits, sign and decimal period
     *
     * @param str string to wash
     * @return str without leading and trailing non-numeric characters
     */
	@Nullable
	public static String stripNonNumeric(@Nullable String str) {
        String allowedChars = "-+0123456789.";

        int strLen;
        // Null and empty input are returned unchanged, so null passes through.
        if ((str == null) || ((strLen = str.length()) == 0)) {
            return str;
        }
        int start;
        // Advances start past every leading character not in allowedChars. If no character is
        // allowed, start reaches strLen.
        for (start = 0 ; (start != strLen) && (allowedChars.indexOf(str.charAt(start)) < 0) ; start++);
        int end;
        // Walks end back past trailing disallowed characters but never below start. An
        // all-disallowed string therefore yields "".
        for (end = strLen ; (end > start) && (allowedChars.indexOf(str.charAt(end-1)) < 0) ; end--);
        // Only the ends are trimmed; inner characters are kept. For example, "$ 1,234.50 USD"
        // becomes "1,234.50".
        return str.substring(start,end);
    }

	private static NumberFormat getNumberFormat(@Nullable Locale optionalLocale) {
        return optionalLocale == null ? NumberFormat.getInstance() : NumberFormat.getInstance(optionalLocale);
    }

	private static NumberFormat getNumberPercentageFormat(@Nullable Locale optionalLocale) {
        return optionalLocale == null ? NumberFormat.getPercentInstance(): NumberFormat.getPercentInstance(optionalLocale);
    }

	private static NumberFormat getNumberCurrencyFormat(@Nullable Locale optionalLocale) {
        return optionalLocale == null ? NumberFormat.getCurrencyInstance(): NumberFormat.getCurrencyInstance(optionalLocale);
    }

	public static String formatZonedISODate(Date utcTime, @Nullable TimeZone optionalTimezone) {
		// Unlike the formatISO* wrappers, a null date throws here rather than returning an empty
		// string.
		if (utcTime == null) {
			throw new IllegalArgumentException("Date to format must not be null");
		}

		// A null zone falls back to the JVM default zone, just as toLocalDateTime does.
		final TimeZone formatTimeZone = optionalTimezone != null ? optionalTimezone : TimeZone.getDefault();

		// XXX prints the offset of formatTimeZone, and "Z" when that offset is zero. The digits are
		// wall-clock time in formatTimeZone. ROOT keeps the output independent of the host locale.
		return DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
				.format(utcTime.toInstant().atZone(formatTimeZone.toZoneId()));
	}

	/**
	 * Every wrapper checks for null before calling, so a null date only reaches these throws from
	 * direct callers. ROOT keeps month and day text independent of the host locale.
	 */
	public static String formatDateOfPattern(LocalDateTime utcTime, String pattern) {
		if (utcTime == null) {
			throw new IllegalArgumentException("Date to format must not be null");
		}

		if (pattern == null) {
			throw new IllegalArgumentException("Format pattern must not be null");
		}

		// The same pattern and locale go to the registry on every call, so each pattern string
		// passed here must be a valid pattern.
		return DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter(pattern, Locale.ROOT).format(utcTime);
	}

	public static String formatDateOfPattern(LocalDate utcDate, String pattern) {
		if (utcDate == null) {
			throw new IllegalArgumentException("Date to format must not be null");
		}

		if (pattern == null) {
			throw new IllegalArgumentException("Format pattern must not be null");
		}

		return DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter(pattern, Locale.ROOT).format(utcDate);
	}

	/**
	 * The pattern null check is left to the LocalDateTime overload after conversion.
	 */
	public static String formatDateOfPattern(Date utcTime, String pattern) {
		if (utcTime == null) {
			throw new IllegalArgumentException("Date to format must not be null");
		}

		return formatDateOfPattern(toLocalDateTime(utcTime), pattern);
	}

	/**
	 * LocalDateTime.now() reads the system clock in the JVM default zone.
	 */
	public static String formatCurrentDateTimeOfPattern(String pattern) {
		if (pattern == null) {
			throw new IllegalArgumentException("Format pattern must not be null");
		}

		return DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter(pattern, Locale.ROOT)
				.format(LocalDateTime.now());

	}

	public static String formatDateForScheduledReport(LocalDate utcDate) {
		if (utcDate == null) {
			throw new IllegalArgumentException("Date to format must not be null");
		}

		// The fixed pattern and ROOT locale keep report dates the same on any host locale, for
		// example "Mar 05, 2007".
		return DATE_FORMATTER_REGISTER.getPatternDateTimeFormatter("MMM dd, yyyy", Locale.ROOT).format(utcDate);
	}

	public static String formatDateOfFormatStyle(LocalDateTime utcTime, FormatStyle formatStyle,
			@Nullable Locale optionalLocale) {
		if (utcTime == null) {
			throw new IllegalArgumentException("Date to format must not be null");
		}

		if (formatStyle == null) {
			throw new IllegalArgumentException("Format style must not be null");
		}

		// Unlike resolveMandatoryLocale, a null locale here falls back to Locale.ROOT, not the
		// default locale.
		final Locale formatLocale = optionalLocale != null ? optionalLocale : Locale.ROOT;
		return DATE_FORMATTER_REGISTER.getDateOnlyFormatter(formatStyle, formatLocale).format(utcTime);
	}

	public static String formatDateOfFormatStyle(Date utcTime, FormatStyle formatStyle,
												 @Nullable Locale optionalLocale) {
		if (utcTime == null) {
			throw new IllegalArgumentException("Date to format must not be null");
		}

		return formatDateOfFormatStyle(toLocalDateTime(utcTime), formatStyle, optionalLocale);
	}

	/**
	 * Reads the Date's instant as wall-clock time in the JVM default zone, not UTC, so every Date
	 * overload here prints host-local fields. For example, the instant 2007-03-25T23:59:01Z on a
	 * host set to UTC+10 becomes 2007-03-26 09:59:01.
	 */
	private static LocalDateTime toLocalDateTime(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
	}
}
