/*
 * Static helpers for calendar arithmetic over both java.util.Date and java.time values: day and
 * period boundaries (day, week, fortnight, month, quarter, year), elapsed-time differences, the
 * next occurrence of a schedule day, and parsing of comma-separated date lists. Every Date and
 * Calendar computation, and each conversion between the two APIs, runs in the JVM default time
 * zone, so the same instant can land on different days on differently configured machines. Week
 * logic uses Sunday-start weeks throughout. The quarter methods all derive from one private range
 * calculation, and no state is shared between calls since each builds its own Calendar.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.tuple.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.time.DateUtils;

public final class DateTimeUtils {

	private DateTimeUtils() {
	}

	/**
	 * Get the very last millisecond in the day of this date, can handle null. E.g from Sat, 8 Nov 2014
	 * 00:00:00.000 we get Sat, 8 Nov 2014 23:59:59.999
	 * 
	 * @param date
	 *            The date
	 * @return A date with the last millisecond in the day
	 */
	@Nullable
	public static Date getLastSecondOfDay(@Nullable final Date date) {
		// Null in gives null out, so callers can pass optional bounds straight through.
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// Truncating to midnight, moving to the next midnight and stepping back one millisecond
		// yields 23:59:59.999; adding a calendar day rather than 24 hours keeps this right on days
		// that are 23 or 25 hours long.
		c = DateUtils.truncate(c, Calendar.DATE);
		c.add(Calendar.DATE, 1);
		c.add(Calendar.MILLISECOND, -1);

		return c.getTime();
	}

	/**
	 * Strips the time portion from the date.
	 */
	public static Date truncateTime(final Date date) {
		// Midnight at the start of the same day, as seen in the default time zone.
		return DateUtils.truncate(date, Calendar.DATE);
	}

	public static long millisBetween(Date later, Date earlier) {
		// Positive when later really is later, negative otherwise; the order of the arguments is
		// not checked.
		return later.getTime() - earlier.getTime();
	}

	public static int daysBetween(Date later, Date earlier) {
		return daysBetween(later, earlier, false);
	}

	public static int daysBetweenDstAware(Date later, Date earlier) {
		return daysBetween(later, earlier, true);
	}

	private static int daysBetween(Date later, Date earlier, boolean dstAware) {

		long addOffset = 0;
		// Adding the change in the default zone's UTC offset between the two instants counts
		// wall-clock days: from midnight before a spring-forward change to the next midnight only
		// 23 hours pass, which gives 0 days plain but 1 once the extra hour is added.
		if (dstAware) {
			Calendar calendar = Calendar.getInstance();
			TimeZone timeZone = calendar.getTimeZone();
			addOffset = timeZone.getOffset(later.getTime()) - timeZone.getOffset(earlier.getTime());
		}

		// Division truncates toward zero, so 47 hours count as 1 day and -47 hours as -1.
		return (int) ((millisBetween(later, earlier) + addOffset) / (1000 * 60 * 60 * 24));
	}

	public static int minutesBetween(Date later, Date earlier) {
		// Partial minutes are dropped, e.g. 119 seconds gives 1.
		return (int) (millisBetween(later, earlier) / (1000 * 60));
	}

	/**
	 * @return the number of whole seconds from earlier to later
	 */
	public static long secondsBetween(ZonedDateTime later, ZonedDateTime earlier) {
		// The arguments are swapped for ChronoUnit, which measures from its first argument to its
		// second; the result is negative when later precedes earlier.
		return ChronoUnit.SECONDS.between(earlier, later);
	}

	public static ZonedDateTime addSeconds(ZonedDateTime time, int seconds) {
		return time.plusSeconds(seconds);
	}

	public static Date addDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.add on DATE moves by calendar days, keeping the wall-clock time across a DST
		// change.
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	public static Date addMonth(Date date, int months) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar clamps the day when the target month is shorter, so the 31st plus one month
		// lands on the last day of the following month.
		c.add(Calendar.MONTH, months);
		return c.getTime();
	}

	public static Date addYear(Date date, int years) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.YEAR, years);
		return c.getTime();
	}

	public static Date addTimeToDate(Date date, @Nullable Date time) {
		// A null time returns the given date unchanged.
		if (time == null) {
			return date;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(date);

		Calendar timeCal = Calendar.getInstance();
		timeCal.setTime(time);

		// Only the time-of-day fields are copied; the year, month and day of date are kept, each
		// read in the default zone.
		c.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));

		return c.getTime();
	}

	public static boolean isDateSame(Date date1, Date date2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);

		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);

		// Compares calendar fields in the default zone, so two instants an hour apart can differ
		// when they straddle midnight.
		return c1.get(Calendar.DATE) == c2.get(Calendar.DATE)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
	}

	public static Date getFirstDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DATE, 1);

		return truncateTime(c.getTime());
	}

	public static Date getLastDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// getActualMaximum gives 28, 29, 30 or 31 for the month of date, and the time is then cut
		// to midnight, so the result is the start, not the end, of the last day.
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));

		return truncateTime(c.getTime());
	}

	/**
	 * Midnight at the start of the day before date; getEndOfYesterday below returns the last
	 * millisecond of that same day.
	 */
	public static Date getStartOfYesterday(Date date) {
		Date d = new Date(date.getTime());

		return truncateTime(DateTimeUtils.addDays(d, -1));
	}

	public static Date getEndOfYesterday(Date date) {
		Date d = new Date(date.getTime());

		return getLastSecondOfDay(DateTimeUtils.addDays(d, -1));
	}

	/**
	 * Finds the latest seven-day span beginning on fromDayOfWeek that ends strictly before date.
	 * The first candidate starts on fromDayOfWeek within the Sunday-start week one week back; if
	 * it still reaches date, the span a week earlier is used. For a Wednesday and Monday, the
	 * candidate runs Monday to Sunday, ending three days before date, so it is returned; for
	 * Friday it ends on the Thursday after date, so the span starting twelve days before date is
	 * used.
	 */
	public static LocalDateTime getStartDateOfLastWeek(LocalDate date,
													   DayOfWeek fromDayOfWeek) {
		LocalDate start = getDateWithDayOfWeek(date.minusWeeks(1), fromDayOfWeek);

		LocalDate end = start.plusDays(6);

		if (end.isBefore(date)) {
			return start.atStartOfDay();
		} else {
			return start.minusWeeks(1).atStartOfDay();
		}
	}

	/**
	 * Same choice of span as getStartDateOfLastWeek, returning its last day at LocalTime.MAX
	 * (23:59:59.999999999).
	 */
	public static LocalDateTime getEndDateOfLastWeek(LocalDate date,
													 DayOfWeek fromDayOfWeek) {
		LocalDate start = getDateWithDayOfWeek(date.minusWeeks(1), fromDayOfWeek);

		LocalDate end = start.plusDays(6);

		if (end.isBefore(date)) {
			return end.atTime(LocalTime.MAX);
		} else {
			return end.minusWeeks(1).atTime(LocalTime.MAX);
		}
	}

	/**
	 * Same pattern over fourteen days: the candidate starts on fromDayOfWeek in the Sunday-start
	 * week two weeks back and ends thirteen days later; when that end is not before date, the
	 * start steps back by one week, not two.
	 */
	public static LocalDateTime getStartDateOfLastFortnight(LocalDate date,
													   DayOfWeek fromDayOfWeek) {
		LocalDate start = getDateWithDayOfWeek(date.minusWeeks(2), fromDayOfWeek);

		LocalDate endOfFortnight = start.plusWeeks(2).minusDays(1);

		if (endOfFortnight.isBefore(date)) {
			return start.atStartOfDay();
		} else {
			return start.minusWeeks(1).atStartOfDay();
		}
	}

	/**
	 * Mirrors getStartDateOfLastFortnight and returns the matching fourteenth day at
	 * LocalTime.MAX, with the same one-week step back.
	 */
	public static LocalDateTime getEndDateOfLastFortnight(LocalDate date,
														   DayOfWeek fromDayOfWeek) {
		LocalDate start = getDateWithDayOfWeek(date.minusWeeks(2), fromDayOfWeek);

		LocalDate endOfFortnight = start.plusWeeks(2).minusDays(1);

		if (endOfFortnight.isBefore(date)) {
			return endOfFortnight.atTime(LocalTime.MAX);
		} else {
			return endOfFortnight.minusWeeks(1).atTime(LocalTime.MAX);
		}
	}

	public static Date getStartOfLastMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// Going back a month before setting day 1 means a clamped day (the 31st into a 30-day
		// month) never matters, as the day is overwritten.
		c.add(Calendar.MONTH, -1);

		c.set(Calendar.DATE, 1);

		return truncateTime(c.getTime());
	}

	public static Date getStartOfLastYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// The year is reduced first, then month and day are fixed to January 1, so the input's own
		// month and day have no effect.
		c.add(Calendar.YEAR, -1);

		c.set(Calendar.MONTH, Calendar.JANUARY);

		c.set(Calendar.DATE, 1);

		return truncateTime(c.getTime());
	}

	public static LocalDateTime getStartOfLastQuarter(LocalDate date, final Month startMonthOfQuarter) {
		return getLastQuarterDateRange(date, startMonthOfQuarter).get0().atStartOfDay();
	}

	/**
	 * Returns the first and last day of the most recent quarter ending on or before date, with
	 * quarters starting on startMonthOfQuarter and every third month after it. The branches pick
	 * the quarter containing date by month offset, Month.plus wrapping past December; date.with
	 * keeps date's year, so year corrections follow. Example with January and mid-May: the second
	 * branch gives April 1 to June 30, which ends after date, so both shift back to January 1 to
	 * March 31.
	 */
	private static Pair<LocalDate, LocalDate> getLastQuarterDateRange(LocalDate date,
																	  final Month startMonthOfQuarter) {
		LocalDate quarterStartDate;
		LocalDate quarterEndDate;

		Month currentMonth = date.getMonth();

		if (currentMonth == startMonthOfQuarter || currentMonth == startMonthOfQuarter.plus(1)
				|| currentMonth == startMonthOfQuarter.plus(2)) {
			quarterStartDate = date
					.with(startMonthOfQuarter)
					.with(TemporalAdjusters.firstDayOfMonth());
			quarterEndDate = date
					.with(startMonthOfQuarter.plus(2))
					.with(TemporalAdjusters.lastDayOfMonth());
		} else if (currentMonth == startMonthOfQuarter.plus(3) || currentMonth == startMonthOfQuarter.plus(4)
				|| currentMonth == startMonthOfQuarter.plus(5)) {
			quarterStartDate = date
					.with(startMonthOfQuarter.plus(3))
					.with(TemporalAdjusters.firstDayOfMonth());
			quarterEndDate = date
					.with(startMonthOfQuarter.plus(5))
					.with(TemporalAdjusters.lastDayOfMonth());
		} else if (currentMonth == startMonthOfQuarter.plus(6) || currentMonth == startMonthOfQuarter.plus(7)
				|| currentMonth == startMonthOfQuarter.plus(8)) {
			quarterStartDate = date
					.with(startMonthOfQuarter.plus(6))
					.with(TemporalAdjusters.firstDayOfMonth());
			quarterEndDate = date
					.with(startMonthOfQuarter.plus(8))
					.with(TemporalAdjusters.lastDayOfMonth());
		} else {
			quarterStartDate = date
					.with(startMonthOfQuarter.plus(9))
					.with(TemporalAdjusters.firstDayOfMonth());
			quarterEndDate = date
					.with(startMonthOfQuarter.plus(11))
					.with(TemporalAdjusters.lastDayOfMonth());
		}

		// With quarters starting in November, a December date picks November to January, but that
		// January takes December's year and lands before date, so a year is added; a January date
		// instead puts November after date and a year is subtracted.
		if (quarterEndDate.isBefore(date)) {
			quarterEndDate = quarterEndDate.plusYears(1);
		}
		if (quarterStartDate.isAfter(date)) {
			quarterStartDate = quarterStartDate.minusYears(1);
		}

		// When date is the quarter's last day its end is not after date, so that quarter itself is
		// returned. Reapplying lastDayOfMonth after minusMonths is needed because June 30 less
		// three months is March 30, not 31.
		if (quarterEndDate.isAfter(date)) {
			quarterStartDate = quarterStartDate.minusMonths(3).with(TemporalAdjusters.firstDayOfMonth());
			quarterEndDate = quarterEndDate.minusMonths(3).with(TemporalAdjusters.lastDayOfMonth());
		}

		return Pair.from(quarterStartDate, quarterEndDate);
	}

	public static LocalDateTime getEndOfLastQuarter(LocalDate date,
													final Month startMonthOfQuarter) {
		return getLastQuarterDateRange(date, startMonthOfQuarter).get1().atTime(LocalTime.MAX);
	}

	public static Date getEndOfLastYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		c.add(Calendar.YEAR, -1);

		c.set(Calendar.MONTH, Calendar.DECEMBER);
		// December 31 exists in every year, so no clamping occurs; getLastSecondOfDay then moves
		// to its final millisecond.
		c.set(Calendar.DATE, 31);

		return getLastSecondOfDay(c.getTime());
	}

	public static boolean isFirstDayOfYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// True only on January 1 in the default zone.
		return isFirstDayOfMonth(date) && c.get(Calendar.MONTH) == Calendar.JANUARY;
	}

	public static boolean isFirstDayOfAnnualQuarter(LocalDate date,
													final Month startMonthOfQuarter) {
		Month currentMonth = date.getMonth();
		// Month.plus wraps past December, so with October as start the quarter months are October,
		// January, April and July.
		boolean isMonthOfQuarter = currentMonth == startMonthOfQuarter
				|| currentMonth == startMonthOfQuarter.plus(3)
				|| currentMonth == startMonthOfQuarter.plus(6)
				|| currentMonth == startMonthOfQuarter.plus(9);

		return date.getDayOfMonth() == 1 && isMonthOfQuarter;
	}

	public static Date getLastSecondOfLastMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MONTH, -1);

		// After going back one month, getActualMaximum uses that earlier month, so a March date
		// gives the last millisecond of February's final day.
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));

		return DateTimeUtils.getLastSecondOfDay(c.getTime());
	}

	public static boolean isFirstDayOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// Sunday counts as the first day regardless of locale.
		return c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	public static boolean isFirstDayOfFortnight(Date date) {
		// True only on a Sunday in an even-numbered Sunday-start week of the year.
		return isFirstDayOfWeek(date) && isFortnightWeekOfYear(date);
	}

	public static boolean isFortnightWeekOfYear(Date date) {
		// WeekFields.SUNDAY_START numbers the week containing January 1 as week 1, so numbering
		// restarts each year and a year-end week and the next year's first week can both be odd.
		return asLocalDate(date).get(WeekFields.SUNDAY_START.weekOfYear()) % 2 == 0;
	}

	public static boolean isFirstDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		return c.get(Calendar.DAY_OF_MONTH) == 1;
	}

	public static int getDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		return c.get(Calendar.DAY_OF_MONTH);
	}
	
	public static int getDayOfYear(Date date) {
	    Calendar c = Calendar.getInstance();
	    c.setTime(date);
	    return c.get(Calendar.DAY_OF_YEAR);
	}

	public static Date asDateTime(LocalDateTime dateTime) {
		// The local value is read in the default zone; ZonedDateTime moves a time falling in a DST
		// gap forward by the gap's length.
		return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	public static Date asDate(LocalDate date) {
		return Date.from(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
	}

	public static LocalDate asLocalDate(Date date) {
		// Any time of day is dropped, leaving the default-zone calendar date.
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public static LocalDate getFirstDayOfWeek(LocalDate date) {
		DayOfWeek dayOfWeek = date.getDayOfWeek();
		// DayOfWeek values run Monday=1 to Saturday=6, so subtracting the value lands on the
		// preceding Sunday, e.g. Wednesday minus 3; a Sunday (value 7) is kept as is.
		if (dayOfWeek != DayOfWeek.SUNDAY) {
			date = date.minusDays(dayOfWeek.getValue());
		}
		return date;
	}


	public static DayOfWeek dayOfWeek(int dayOfWeek) {
		// Maps Calendar.DAY_OF_WEEK numbering, where 1 is Sunday and 7 Saturday, onto DayOfWeek;
		// plus wraps, so 8 also gives Sunday.
		return DayOfWeek.SUNDAY.plus(dayOfWeek - 1);
	}

	public static DayOfWeek getDayOfWeek(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).getDayOfWeek();
	}

	public static LocalDate getNextWeekWithDayOfWeek(LocalDate date, DayOfWeek dayOfWeek) {
		// Moves one week on, then to dayOfWeek within that Sunday-start week, so the result can be
		// fewer or more than seven days after date.
		date = date.plusWeeks(1);

		return date.with(WeekFields.SUNDAY_START.dayOfWeek(),
				dayOfWeek.get(WeekFields.SUNDAY_START.dayOfWeek()));
	}

	public static LocalDate getNextFortnightWeekWithDayOfWeek(LocalDate date, DayOfWeek dayOfWeek) {
		// An even week jumps two weeks and an odd week one, so the result falls in an
		// even-numbered week except where numbering restarts at a new year.
		if (isFortnightWeekOfYear(DateTimeUtils.asDate(date))) {
			date = date.plusWeeks(1);
			date = getNextWeekWithDayOfWeek(date, dayOfWeek);
		} else {
			date = getNextWeekWithDayOfWeek(date, dayOfWeek);
		}

		return date;
	}

	public static LocalDate getNextMonthDateFromDay(LocalDate date, int dayOfMonth) {
		date = date.plusMonths(1);

		// withDayOfMonth throws DateTimeException when the next month has no such day, e.g. 31 for
		// a 30-day month.
		return date.withDayOfMonth(dayOfMonth);
	}

	public static LocalDate getFirstDateOfNextQuarter(LocalDate date,
                                                      final Month startMonthOfQuarter) {
		// Takes the day after the last completed quarter and pushes it one quarter on when that
		// day is already past. With January quarters, mid-May gives April 1, moved to July 1; on
		// April 1 itself the same day is returned.
		LocalDate firstDateOfNextQuarter = getEndOfLastQuarter(date, startMonthOfQuarter)
				.toLocalDate().plusDays(1);

		if (firstDateOfNextQuarter.isBefore(date)) {
			firstDateOfNextQuarter = firstDateOfNextQuarter.plusMonths(3);
		}
		return firstDateOfNextQuarter;
	}

	public static LocalDate getNextYearDateFromDay(LocalDate date, int day) {
		date = date.plusYears(1);

		// withDayOfYear throws DateTimeException for 366 when the following year is not a leap
		// year.
		date = date.withDayOfYear(day);

		return date;
	}

	/**
	 * Returns the last completed period running from dayOfMonth in one month to the day before it
	 * in the next, from midnight to the final millisecond.
	 */
	public static Pair<Date, Date> getLastMonthPeriod(Date date, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		Date fromDate;
		Date toDate;

		// Values outside 1 to 28 fall back to 1 so that every month has the chosen day.
		if (dayOfMonth < 1 || dayOfMonth > 28) {
			dayOfMonth = 1;
		}

		// With dayOfMonth 15, on the 20th the period is the 15th of last month to the 14th of this
		// month; on the 10th it is one month earlier. With dayOfMonth 1, setting DATE to 0 relies
		// on Calendar's default lenient mode, which rolls back to the previous month's last day.
		if (dayOfMonth <= c.get(Calendar.DATE)) {
			c.add(Calendar.MONTH, -1);
			c.set(Calendar.DATE, dayOfMonth);
			fromDate = DateTimeUtils.truncateTime(c.getTime());

			// c is reset to date so the end is computed from the original month, not the shifted
			// one.
			c.setTime(date);
			c.set(Calendar.DATE, dayOfMonth - 1);
			toDate = getLastSecondOfDay(c.getTime());

		} else {
			c.add(Calendar.MONTH, -2);
			c.set(Calendar.DATE, dayOfMonth);
			fromDate = DateTimeUtils.truncateTime(c.getTime());

			c.setTime(date);
			c.add(Calendar.MONTH, -1);
			c.set(Calendar.DATE, dayOfMonth - 1);
			toDate = getLastSecondOfDay(c.getTime());
		}

		return Pair.from(fromDate, toDate);
	}

	/**
	 * Parses comma-separated entries into sorted midnight dates. Each entry is y-m-d, m-d or d,
	 * optionally with asterisk wildcards in place of the missing leading parts, which take today's
	 * values. Any failure, including a format error thrown inside the loop, is rethrown as an
	 * IllegalArgumentException whose message carries the inner one.
	 */
	public static SortedSet<Date> csvToSet(String dateCSV) throws IllegalArgumentException {
		if (org.apache.commons.lang.StringUtils.isBlank(dateCSV)) {
			throw new IllegalArgumentException("CSV date input was blank");
		}

		SortedSet<Date> dates = new TreeSet<>();
		Pattern full = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$");
		Pattern partialMonthAndDayOnly = Pattern.compile("^(?:\\*{1,4}-)?(\\d{1,2})-(\\d{1,2})$");
		Pattern partialDayOnly = Pattern.compile("^(?:\\*{1,4}-\\*{1,2}-)?(\\d{1,2})$");

		Matcher m;

		try {
			for (String date : dateCSV.split(",")) {
				date = date.trim();
				boolean monthIsWildcard = false;
				boolean yearIsWildcard = false;
				// A fresh Calendar per entry supplies today's year, month and day as defaults; its
				// time of day is removed later by truncateTime.
				Calendar c = Calendar.getInstance();
				int yVal = c.get(Calendar.YEAR);
				int mVal = c.get(Calendar.MONTH);
				int dVal = c.get(Calendar.DATE);

				boolean hasMatched = false;

				m = full.matcher(date);
				if (m.matches()) {
					yVal = Integer.parseInt(m.group(1));
					mVal = Integer.parseInt(m.group(2)) - 1; // add -1 because January is zero
					dVal = Integer.parseInt(m.group(3));
					hasMatched = true;
				}

				if (!hasMatched) {
					m = partialMonthAndDayOnly.matcher(date);
					if (m.matches()) {
						mVal = Integer.parseInt(m.group(1)) - 1; // add -1 because January is zero
						dVal = Integer.parseInt(m.group(2));

						hasMatched = true;
						yearIsWildcard = true;
					}
				}

				if (!hasMatched) {
					m = partialDayOnly.matcher(date);
					if (m.matches()) {
						dVal = Integer.parseInt(m.group(1));

						hasMatched = true;
						yearIsWildcard = true;
						monthIsWildcard = true;
					}
				}

				if (!hasMatched) {
					throw new IllegalArgumentException("Invalid date format: " + date);
				}

				// The month is already zero-based here, so 0 to 11 covers January to December.
				if (mVal < 0 || mVal > 11) {
					throw new IllegalArgumentException("Invalid month: " + mVal);
				}

				if (dVal < 1 || dVal > 31) {
					throw new IllegalArgumentException("Invalid day of month: " + dVal);
				}

				c.set(Calendar.YEAR, yVal);
				c.set(Calendar.MONTH, mVal);
				c.set(Calendar.DATE, dVal);

				Date dateOnly = truncateTime(c.getTime());
				// Wildcard entries already past are moved forward: a day-only "5" on the 20th
				// becomes the 5th of next month, and "3-5" after March 5 becomes March 5 next
				// year. Full dates stay as given even when past.
				if (dateOnly.before(truncateTime(new Date()))) {
					if (monthIsWildcard) {
						// roll to next month
						c.add(Calendar.MONTH, 1);
					} else if (yearIsWildcard) {
						// roll to next year
						c.add(Calendar.YEAR, 1);
					}
				}

				Date d = truncateTime(c.getTime());

				// Equal entries collapse, since the TreeSet keeps one of each equal Date.
				dates.add(d);
			}

			return dates;
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to parse CSV date: " + e.getMessage(), e);
		}
	}

	/**
	 * Same-day check against the current date in the default zone.
	 */
	public static boolean isToday(Date date) {
		Calendar today = Calendar.getInstance();

		Calendar d = Calendar.getInstance();
		d.setTime(date);

		return d.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
				d.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
				d.get(Calendar.DATE) == today.get(Calendar.DATE);
	}

	/**
	 * An empty set gives false; one Calendar is reused for each element.
	 */
	public static boolean includesToday(Set<Date> dates) {
		Calendar today = Calendar.getInstance();
		Calendar d = Calendar.getInstance();

		for (Date date : dates) {
			d.setTime(date);

			if (d.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
					d.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
					d.get(Calendar.DATE) == today.get(Calendar.DATE)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if the given set of dates has a date which is in the future
	 * 
	 * @param dates
	 *            Set of dates
	 * @return Return true if there are dates in the future relative to now
	 */
	public static boolean hasDateInFuture(@Nullable Set<Date> dates) {
		if (dates == null) {
			return false;
		}

		// Only dates strictly later than the current millisecond count.
		long now = (new Date()).getTime();

		for (Date d : dates) {
			if (d.getTime() > now) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Return which date occurs first. Handles null.
	 * 
	 * @return The first date or null if either input date is null
	 */
	@Nullable
	public static Date min(@Nullable final Date a, @Nullable final Date b) {
		// Either null yields null rather than the other date; equal times return b.
		if (a == null || b == null) {
			return null;
		}

		if (a.getTime() < b.getTime()) {
			return a;
		} else {
			return b;
		}
	}

	/**
	 * Return which date occurs last. Handles null.
	 * 
	 * @return The last date or null if either input date is null
	 */
	@Nullable
	public static Date max(@Nullable final Date a, @Nullable final Date b) {
		// Either null yields null rather than the other date; equal times return b.
		if (a == null || b == null) {
			return null;
		}

		if (a.getTime() > b.getTime()) {
			return a;
		} else {
			return b;
		}
	}

	/**
	 * Moves within the Sunday-to-Saturday week containing date, so the result can be before or
	 * after it: from a Wednesday, Monday is two days earlier and Friday two days later.
	 */
	public static LocalDate getDateWithDayOfWeek(LocalDate date, DayOfWeek dayOfWeek) {
		return date.with(WeekFields.SUNDAY_START.dayOfWeek(),
				dayOfWeek.get(WeekFields.SUNDAY_START.dayOfWeek()));
	}

	/**
	 * A short date format for chart axes: "d MMM" (e.g. "4 Mar") in the given locale, as the
	 * locale's own short format ("4/3/08") is a bit too short.
	 */
	public static DateFormat getShortDateFormat(@Nullable Locale locale) {
		final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale != null ? locale : Locale.getDefault());
		// The pattern is applied only when the locale's formatter is a SimpleDateFormat; otherwise
		// the locale's own short format is returned as is.
		if (df instanceof SimpleDateFormat sdf) {
			sdf.applyPattern("d MMM");
		}
		return df;
	}

}
