package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.tuple.Pair;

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
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.time.DateUtils;

/**
 * Static date helpers. Date and Calendar methods use the JVM default time zone read at call time,
 * and the java.time converters use ZoneId.systemDefault().
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * Constructs a date with the last second of the day.
     *
     * @param date the date to truncate
     * @return a date from the last second of the day
     */
    public static @Nullable Date getLastSecondOfDay(@Nullable final Date date) {

        // Null in gives null out.
        if (date == null) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c = DateUtils.truncate(c, Calendar.DAY_OF_MONTH);

        // Going to the next midnight and stepping back one millisecond gives 23:59:59.999 local
        // time. This holds even on 23- or 25-hour days, because Calendar adds a calendar day, not
        // 24 hours.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);

        return c.getTime();
    }

    /**
     * Truncate the time component of a java date
     *
     * @param date the date to truncate
     * @return the truncated date (time set to 00:00:00.000 ie. midnight).
     */
    public static Date truncateTime(final Date date) {
        return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * Return the number of milliseconds between the two specified time. Note that the returned value can be
     * negative if to is before from.
     *
     * @param later   the later time
     * @param earlier the previous time
     * @return milliseconds elapsed between given times
     */
    public static long millisBetween(final Date later, final Date earlier) {

        final long diff = later.getTime() - earlier.getTime();

        return diff;
    }

    /**
     * Return the number of whole days between the two given dates, based on the difference in millis.
     * Note that the returned value can be negative if later is before earlier.
     *
     * @param later   new date
     * @param earlier old date
     * @return number of days between the two dates, truncated
     */
    public static int daysBetween(final Date later, final Date earlier) {
        return daysBetween(later, earlier, false);
    }

    /**
     * Return the number of whole days between the two given dates, based on the difference in millis, adjusted
     * by the difference in the default time zone's offset at the two dates.
     */
    public static int daysBetweenDstAware(final Date later, final Date earlier) {
        return daysBetween(later, earlier, true);
    }

    private static int daysBetween(final Date later, final Date earlier, final boolean dstAware) {

        /*
         DST awareness handles the case where a DST change falls between the two dates, which would otherwise
         count one day less.
          */

        long addOffset = 0;
        if (dstAware) {
            // Offsets come from the default zone at each instant. Example: across a change from
            // +10:00 to +11:00, two local midnights are 23 hours apart; adding the one-hour offset
            // difference gives 24 hours, so 1 day instead of 0.
            final TimeZone timeZone = Calendar.getInstance().getTimeZone();
            final long laterOffset = timeZone.getOffset(later.getTime());
            final long earlyOffset = timeZone.getOffset(earlier.getTime());
            addOffset = laterOffset - earlyOffset;
        }

        final long millis = millisBetween(later, earlier);
        // 86,400,000 ms is one 24-hour day. Integer division truncates toward zero, so 47 hours
        // gives 1 and -47 hours gives -1.
        return (int) ((millis + addOffset) / 86400000);
    }

    /**
     * Return the number of whole minutes between the two given times, based on the difference in millis.
     * Note that the returned value can be negative if later is before earlier.
     *
     * @param later   new date
     * @param earlier old date
     * @return number of minutes between the two dates, number of minutes is truncated
     */
    public static int minutesBetween(final Date later, final Date earlier) {

        final long millis = millisBetween(later, earlier);
        // 60,000 ms per minute, truncated toward zero. A difference beyond Integer.MAX_VALUE
        // minutes, about 4,085 years, wraps in the int cast.
        return (int) (millis / 60000);
    }

    /**
     * Return the number of whole seconds between the two given date-times. Note that the returned value can be
     * negative if 'later' is actually before 'earlier'.
     *
     * @param later   new date
     * @param earlier old date
     * @return number of seconds between the two date-times, number of seconds is truncated
     */
    public static long secondsBetween(final ZonedDateTime later, final ZonedDateTime earlier) {
        // ChronoUnit.between takes the start first, so earlier is passed before later. The result
        // is positive when later is after earlier, compares instants whatever the two zones are,
        // and drops partial seconds.
        return ChronoUnit.SECONDS.between(earlier, later);
    }

    /**
     * Add to provided date-time an amount of seconds and return it.
     *
     * @param time date-time to add seconds to
     * @param seconds seconds to add
     * @return the new adjusted date-time
     */
    public static ZonedDateTime addSeconds(final ZonedDateTime time, final int seconds) {
        return time.plusSeconds(seconds);
    }

    /**
     * Add to the date a specified number of days.
     *
     * @param date the date to add days to
     * @param days the number of days to add
     * @return the new date
     */
    public static Date addDays(final Date date, final int days) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);

        return c.getTime();
    }

    /**
     * Add to the date a specified number of months
     *
     * @param date   the date to add days to
     * @param months the number of months to add
     * @return the new date
     */
    public static Date addMonth(final Date date, final int months) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add keeps the day within the target month: the 31st plus one month becomes the
        // 30th when that month has 30 days.
        c.add(Calendar.MONTH, months);
        return c.getTime();

    }

    /**
     * Add to the date a period of years
     *
     * @param date  the date to add years to
     * @param years the number of years to add
     * @return the new date
     */
    public static Date addYear(final Date date, final int years) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        // 29 February plus one year becomes 28 February.
        c.add(Calendar.YEAR, years);
        return c.getTime();

    }

    /**
     * Update given date with the time part of provided time. Resulting date will be provided date with the time
     * component being that found in the time parameter/
     *
     * @param date desired date
     * @param time only the time component is used, other components are ignored
     */
    public static Date addTimeToDate(final Date date, final @Nullable Date time) {

        // With no time, the same Date instance is returned.
        if (time == null) {
            return date;
        }

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        final Calendar timeCal = Calendar.getInstance();
        timeCal.setTime(time);

        // Hour through millisecond are taken from time as read in the default zone; year, month
        // and day stay those of date.
        c.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));

        return c.getTime();
    }

    /**
     * Compare two dates. Their time will be ignored and only the day, month, and year will be compared
     *
     * @param date1
     * @param date2
     * @return true if 2 dates are the same
     */
    public static boolean isDateSame(final Date date1, final Date date2) {

        final Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);

        final Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);

        // Fields are read in the default zone, so the same two instants can match here and differ
        // in another zone.
        if ((c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH))
                && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH))
                && (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))) {
            return true;
        }

        return false;
    }

    /**
     * Return the first date of the month, stripped of time component to the start of the day
     *
     * @param date
     * @return new date with a date of the first day of month, with a time zeroed and the day truncated
     */
    public static Date getFirstDayOfMonth(final Date date) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        c.set(Calendar.DAY_OF_MONTH, 1);

        return truncateTime(c.getTime());
    }

    /**
     * Return the first date of the month, stripped of time component to the start of the day
     */
    @Nullable
    public static LocalDateTime getFirstDayOfMonth(final LocalDateTime localDateTime) {
        return localDateTime != null ?
                localDateTime
                        .with(TemporalAdjusters.firstDayOfMonth())
                        .truncatedTo(ChronoUnit.DAYS) : null;
    }

    /**
     * Return the last date of the month, truncated to the start of day (ie. midnight)
     *
     * @param date
     * @return new date with a date of the last day of month, with a time zeroed and the day truncated
     */
    public static Date getLastDayOfMonth(final Date date) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        // getActualMaximum gives this month's length, 28 to 31; the result is midnight at the
        // start of that day, not its end.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        return truncateTime(c.getTime());
    }

    /**
     * Return the date of the start of yesterday
     *
     * @param date given date for day adjust, date must not be null
     * @return New date containing the date of yesterday.
     */
    public static Date getStartOfYesterday(final Date date) {
        Date d = new Date(date.getTime());

        // Calendar steps back one calendar day, so across a DST change the result is still the
        // previous local date.
        d = addDays(d, -1);

        return truncateTime(d);
    }

    /**
     * Return the date of the end of yesterday,
     *
     * @param date given date for day adjust, date must not be null
     * @return New date containing the date of moments before midnight yesterday
     */
    public static Date getEndOfYesterday(final Date date) {
        Date d = new Date(date.getTime());
        d = addDays(d, -1);

        d = getLastSecondOfDay(d);

        return d;
    }

    /**
     * Return the date-time of the end of yesterday,
     *
     * @return New date containing the date-time of moments before midnight yesterday
     */
    @Nullable
    public static LocalDateTime getEndOfYesterday(@Nullable final LocalDateTime localDateTime) {
        // Midnight today minus one millisecond is 23:59:59.999 yesterday.
        return localDateTime != null ?
                localDateTime
                        .truncatedTo(ChronoUnit.DAYS)
                        .minus(1, ChronoUnit.MILLIS)
                : null;
    }

    /**
     * Start of the most recent complete week that begins on fromDayOfWeek; a week ending on date
     * itself still counts as current. Example: the 17th is a Wednesday and the start is Monday.
     * One week back is Wednesday the 10th, whose Sunday-based week runs from the 7th to the 13th.
     * Its Monday is the 8th and the week ends on Sunday the 14th, before the 17th, so the 8th at
     * 00:00 is returned.
     */
    public static LocalDateTime getStartDateOfLastWeek(final LocalDate date, DayOfWeek fromDayOfWeek) {

        // Doing the maths to get the start of last week
        LocalDate startOfWeek = getDateWithDayOfWeek(date.minusWeeks(1), fromDayOfWeek);

        // Detect if it is still the current week (days haven't rolled past the starting day of the week yet eg. start of week
        // is sunday, and it is monday for current date.
        final LocalDate endOfWeek = startOfWeek.plusDays(6);
        // Snapping within the Sunday-based week can land up to six days after date.minusWeeks(1),
        // so that week may not be over yet. For Sunday the 14th with Monday as start, it ends on
        // the 14th and the week of the 1st to the 7th is used instead.
        if (endOfWeek.isBefore(date)) {
            return startOfWeek.atStartOfDay();
        } else {
            // previous weeks
            return startOfWeek.minusWeeks(1).atStartOfDay();
        }
    }

    /**
     * End of the same week getStartDateOfLastWeek picks, at LocalTime.MAX, 23:59:59.999999999.
     */
    public static LocalDateTime getEndDateOfLastWeek(final LocalDate date, DayOfWeek fromDayOfWeek) {
        final LocalDate startOfWeek = getDateWithDayOfWeek(date.minusWeeks(1), fromDayOfWeek);

        // Detect if it is still the current week (days haven't rolled past the starting day of the week yet eg. start of week
        // is sunday, and it is monday for current date.
        final LocalDate endOfWeek = startOfWeek.plusDays(6);
        if (endOfWeek.isBefore(date)) {
            return endOfWeek.atTime(LocalTime.MAX);
        } else {
            // previous weeks
            return endOfWeek.minusWeeks(1).atTime(LocalTime.MAX);
        }

    }

    /**
     * Each fortnight runs 14 days from the fromDayOfWeek found two weeks before date within its
     * Sunday-based week, so it ends 13 days after its start.
     */
    public static LocalDateTime getStartDateOfLastFortnight(final LocalDate date, DayOfWeek fromDayOfWeek) {
        final LocalDate startOfFortnight = getDateWithDayOfWeek(date.minusWeeks(2), fromDayOfWeek);

        // Detect if it is still the current fortnight (days haven't rolled past the starting day of the week yet eg. start of week
        // is sunday, and it is monday for current date.
        final LocalDate endOfFortnight = startOfFortnight.plusWeeks(2).minusDays(1);
        // A fortnight ending on date or later is not complete, and the fallback steps back one
        // week.
        if (endOfFortnight.isBefore(date)) {
            return startOfFortnight.atStartOfDay();
        } else {
            // previous fortnights
            return startOfFortnight.minusWeeks(1).atStartOfDay();
        }
    }

    /**
     * Pairs with getStartDateOfLastFortnight and ends at LocalTime.MAX.
     */
    public static LocalDateTime getEndDateOfLastFortnight(final LocalDate date, DayOfWeek fromDayOfWeek) {
        final LocalDate startOfFortnight = getDateWithDayOfWeek(date.minusWeeks(2), fromDayOfWeek);

        // Detect if it is still the current fortnight (days haven't rolled past the starting day of the week yet eg. start of week
        // is sunday, and it is monday for current date.
        final LocalDate endOfFortnight = startOfFortnight.plusWeeks(2).minusDays(1);
        if (endOfFortnight.isBefore(date)) {
            return endOfFortnight.atTime(LocalTime.MAX);
        } else {
            // previous fortnights
            return endOfFortnight.minusWeeks(1).atTime(LocalTime.MAX);
        }
    }

    public static Date getStartOfLastMonth(final Date date) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        // The month moves first and Calendar clamps the day, e.g. the 31st back one month becomes
        // the 30th; the day is then set to 1 anyway.
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1); // start with first date, then truncate

        return truncateTime(c.getTime());
    }

    @Nullable
    public static LocalDateTime getStartOfLastMonth(final LocalDateTime localDateTime) {
        return localDateTime != null ?
                localDateTime.minusMonths(1)
                        .with(TemporalAdjusters.firstDayOfMonth())
                        .truncatedTo(ChronoUnit.DAYS)
                : null;
    }

    public static Date getStartOfLastYear(final Date date) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        // adjust the date to being 1 year before
        c.add(Calendar.YEAR, -1);
        // starting date is the first day of the year, ie. still 1 year before date
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);

        return truncateTime(c.getTime());
    }

    public static LocalDateTime getStartOfLastQuarter(final LocalDate date, final Month startMonthOfQuarter) {
        final LocalDate localDate = getLastQuarterDateRange(date, startMonthOfQuarter).get0();
        return localDate.atStartOfDay();
    }

    /**
     * Finds the last quarter that has ended, with quarters starting in startMonthOfQuarter and
     * every three months after it. Month.plus wraps past December, so the four branches cover all
     * twelve months. A quarter whose last day is date itself counts as ended. Example, quarters
     * from July and date 10 February: February is July plus 7, giving 1 January to 31 March of the
     * same year, which ends after date, so 1 October to 31 December of the previous year is
     * returned.
     */
    private static Pair<LocalDate, LocalDate> getLastQuarterDateRange(final LocalDate date, final Month startMonthOfQuarter) {
        LocalDate quarterStartDate;
        LocalDate quarterEndDate;

        // Grab the current date's quarter
        final Month currentMonth = date.getMonth();

        // date.with(Month) keeps the year of date and clamps the day; the adjusters then fix the
        // day and the checks below fix the year.
        if ((currentMonth == startMonthOfQuarter) || (currentMonth == startMonthOfQuarter.plus(1)) || (currentMonth == startMonthOfQuarter.plus(2))) {
            // startMonthOfQuarter - 2 after startMonthOfQuarter
            quarterStartDate = date.with(startMonthOfQuarter).with(TemporalAdjusters.firstDayOfMonth());
            quarterEndDate = date.with(startMonthOfQuarter.plus(2)).with(TemporalAdjusters.lastDayOfMonth());
        } else if ((currentMonth == startMonthOfQuarter.plus(3)) || (currentMonth == startMonthOfQuarter.plus(4)) || (currentMonth == startMonthOfQuarter.plus(5))) {
            // startMonthOfQuarter+3 - startMonthOfQuarter+5
            quarterStartDate = date.with(startMonthOfQuarter.plus(3)).with(TemporalAdjusters.firstDayOfMonth());
            quarterEndDate = date.with(startMonthOfQuarter.plus(5)).with(TemporalAdjusters.lastDayOfMonth());
        } else if ((currentMonth == startMonthOfQuarter.plus(6)) || (currentMonth == startMonthOfQuarter.plus(7)) || (currentMonth == startMonthOfQuarter.plus(8))) {
            // startMonthOfQuarter+6 - startMonthOfQuarter+8
            quarterStartDate = date.with(startMonthOfQuarter.plus(6)).with(TemporalAdjusters.firstDayOfMonth());
            quarterEndDate = date.with(startMonthOfQuarter.plus(8)).with(TemporalAdjusters.lastDayOfMonth());
        } else {
            // startMonthOfQuarter+9 - startMonthOfQuarter+11
            quarterStartDate = date.with(startMonthOfQuarter.plus(9)).with(TemporalAdjusters.firstDayOfMonth());
            quarterEndDate = date.with(startMonthOfQuarter.plus(11)).with(TemporalAdjusters.lastDayOfMonth());
        }

        // A quarter spanning the new year can get its end before date. Example: quarters from
        // November, date 10 December, end month January gives 31 January of date's year, so the
        // end moves a year on.
        if (quarterEndDate.isBefore(date)) {
            // quarter wraps into the following year
            quarterEndDate = quarterEndDate.plusYears(1);
        }
        // The same spanning quarter seen from January: start month November gives 1 November after
        // date, so the start moves a year back.
        if (quarterStartDate.isAfter(date)) {
            // quarter started in the previous year
            quarterStartDate = quarterStartDate.minusYears(1);
        }
        // At this point the quarter contains date. If it ends after date it is still running, so
        // the quarter three months earlier is taken. lastDayOfMonth is reapplied because 30 June
        // minus three months is 30 March.
        if (quarterEndDate.isAfter(date)) {
            // previous quarter
            quarterStartDate = quarterStartDate.minusMonths(3).with(TemporalAdjusters.firstDayOfMonth());
            quarterEndDate = quarterEndDate.minusMonths(3).with(TemporalAdjusters.lastDayOfMonth());
        }

        return Pair.from(quarterStartDate, quarterEndDate);
    }

    public static LocalDateTime getEndOfLastQuarter(final LocalDate date, final Month startMonthOfQuarter) {
        final LocalDate localDate = getLastQuarterDateRange(date, startMonthOfQuarter).get1();
        return localDate.atTime(LocalTime.MAX);
    }

    public static Date getEndOfLastYear(final Date date) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        // adjust the date to being 1 year before
        c.add(Calendar.YEAR, -1);
        // end date is the last day of the year, ie. still 1 year before date
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        // December always has 31 days, so this never rolls over.
        c.set(Calendar.DAY_OF_MONTH, 31);

        return getLastSecondOfDay(c.getTime());
    }

    /**
     * Test if the date is the accepted first day of the  year
     *
     * @param date the date to test
     * @return true if given date is the first day of the year (ie year is January and day is 1)
     */
    public static boolean isFirstDayOfYear(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        return isFirstDayOfMonth(date) && c.get(Calendar.MONTH) == Calendar.JANUARY;
    }

    /**
     * Test if the date is the first day of a quarter, where quarters start in startMonthOfQuarter and every
     * three months after it.
     *
     * @param date the date to test
     * @return true if supplied date is the first day of the quarter
     */
    public static boolean isFirstDayOfAnnualQuarter(final LocalDate date, final Month startMonthOfQuarter) {

        final Month currentMonth = date.getMonth();

        // Month.plus wraps, so a July start also accepts October, January and April.
        final boolean isMonthOfQuarter = currentMonth == startMonthOfQuarter || currentMonth == startMonthOfQuarter.plus(3) ||
                currentMonth == startMonthOfQuarter.plus(6) || currentMonth == startMonthOfQuarter.plus(9);

        return (date.getDayOfMonth() == 1) && isMonthOfQuarter;
    }

    /**
     * Return the date of the end of the last month, with the last moment of the day set. ie. truncated
     *
     * @param date given date for month adjust
     * @return The date of the end of the last month, with the last moment of the day set. ie. truncated and.
     * the moment just shy of 00:00:00 (midnight)
     */
    public static Date getLastSecondOfLastMonth(final Date date) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        c.add(Calendar.MONTH, -1);
        // After moving back a month, getActualMaximum gives that month's length, so 31 March gives
        // 28 or 29 February.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        return getLastSecondOfDay(c.getTime());
    }

    @Nullable
    public static LocalDateTime getLastSecondOfLastMonth(final LocalDateTime localDateTime) {
        // Midnight on the first of this month minus one millisecond is 23:59:59.999 on the last
        // day of the previous month.
        return localDateTime != null ?
                localDateTime.with(TemporalAdjusters.firstDayOfMonth())
                        .truncatedTo(ChronoUnit.DAYS)
                        .minus(1, ChronoUnit.MILLIS)
                : null;
    }

    /**
     * Test if the date is the accepted first day of the week. We accept a Sunday as the first day of the week
     *
     * @param date the date to test
     * @return true if given date is a sunday
     */
    public static boolean isFirstDayOfWeek(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Always Sunday in the default zone, whatever the locale's first day of the week.
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * Checks if first day of Fortnight
     *
     * @param date the date to test
     * @return true if the date is the first day of a fortnight
     */
    public static boolean isFirstDayOfFortnight(final Date date) {
        return (isFirstDayOfWeek(date) && isFortnightWeekOfYear(date));
    }

    /**
     * Do the maths to get the current week of the year, and compare even/odd
     *
     * @return true if start date of fortnight.
     */
    public static boolean isFortnightWeekOfYear(final LocalDate date) {
        // Do the maths to get the current week of the year, and compare
        // even/odd.
        final TemporalField weekOfYearField = WeekFields.SUNDAY_START.weekOfYear();
        // SUNDAY_START counts weeks from Sunday with a minimum of one day, so 1 January is always
        // in week 1 and the last week is 53 or 54. Numbering restarts each January, so the
        // even/odd alternation can break at a year end, as week 53 is followed by week 1.
        final int weekOfYear = date.get(weekOfYearField);

        return (weekOfYear % 2 == 0);
    }

    /**
     * Do the maths to get the current week of the year, and compare even/odd
     *
     * @return true if start date of fortnight.
     */
    public static boolean isFortnightWeekOfYear(final Date date) {
        return isFortnightWeekOfYear(asLocalDate(date));
    }

    /**
     * Test if the date is the first day of its month
     *
     * @param date the date to test
     * @return true if given date is the first day of the month
     */
    public static boolean isFirstDayOfMonth(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        return c.get(Calendar.DAY_OF_MONTH) == 1;
    }

    /**
     * get day of month
     *
     * @param date given date
     * @return day of month of specified date
     */
    public static int getDayOfMonth(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get day of year relavant to the given date
     *
     * @param date given date
     * @return day of year
     */
    public static int getDayOfYear(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Convert a java.time.LocalDateTime to a java.util.Date with time component (eg. hours, minutes)
     */
    public static Date asDateTime(@Nullable final LocalDateTime dateTime) {
        // atZone moves a local time inside a DST gap later by the gap length and resolves one
        // inside an overlap to the earlier offset.
        return dateTime != null ?
                Date.from(
                    dateTime
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                ) : null;
    }

    /**
     * Convert a java.time.LocalDate to a java.util.Date
     */
    @Nullable
    public static Date asDate(final LocalDate date) {
        // Midnight in the default zone; where a DST change skips midnight, the first valid time
        // after it is used.
        return date != null ?
                Date.from(date.atStartOfDay()
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
        ) : null;
    }

    /**
     * Convert a date to a LocalDate, *without* any time component
     *
     * @param date
     * @return java.time.LocalDate local date
     */
    @Nullable
    public static LocalDate asLocalDate(@Nullable final Date date) {
        // The date as seen in the default zone; the same instant can fall on another date
        // elsewhere.
        return date != null ?
                Instant.ofEpochMilli(date.getTime())
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                : null;
    }

    /**
     * Convert a date to a LocalDateTime, *with* any time component
     *
     * @param date
     * @return java.time.LocalDateTime local date-time
     */
    @Nullable
    public static LocalDateTime asLocalDateTime(@Nullable final Date date) {
        return date != null ?
                Instant.ofEpochMilli(date.getTime())
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                : null;
    }

    /**
     * @param localDateTime java.time.LocalDateTime to convert
     * @return milliseconds since the epoch of the LocalDateTime in the system default zone
     */
    public static long asEpochMillis(final LocalDateTime localDateTime) {
        // Unlike the converters above, null is rejected instead of passed through.
        if (localDateTime == null) {
            throw new IllegalArgumentException("localDateTime cannot be null");
        }
        return localDateTime
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
    }

    /**
     * Convert the given date to the first date of that week, starting sunday
     *
     * @param date the date to find the week start
     * @return The first day of the given date's week
     */
    public static LocalDate getFirstDayOfWeek(LocalDate date) {

        final DayOfWeek day = date.getDayOfWeek();

        if (day != DayOfWeek.SUNDAY) {
            // DayOfWeek values run from 1 for Monday to 7 for Sunday, so subtracting the value
            // lands on the preceding Sunday, e.g. Wednesday (3) minus 3 days. Sunday is skipped
            // because it would go back a whole week.
            date = date.minusDays(day.getValue());
        }

        return date;
    }


    /**
     * Convert a 1-based day of week starting on Sunday to a DayOfWeek
     *
     * @param dayOfWeek 1 for Sunday, 2 for Monday etc
     * @return the matching DayOfWeek
     */
    public static DayOfWeek dayOfWeek(final int dayOfWeek) {
        // DayOfWeek.plus wraps modulo 7: 1 gives Sunday, 7 Saturday, 8 Sunday again and 0
        // Saturday.
        return DayOfWeek.SUNDAY.plus(dayOfWeek - 1);
    }

    /**
     * @param date
     * @return null if date is null, return the day of week component of the date
     */
    @Nullable
    public static DayOfWeek getDayOfWeek(final Date date) {
        return date != null ?
            Instant.ofEpochMilli(date.getTime())
                .atZone(ZoneId.systemDefault())
                .getDayOfWeek()
            : null;
    }

    /**
     * Adds a week to the date and returns the date in that week with the
     * day of week value specified (weeks starting on Sunday).
     *
     * @param date      the start-out date
     * @param dayOfWeek The dayOfWeek that should be returned
     * @return the date with the given day of week in the following week
     */
    public static LocalDate getNextWeekWithDayOfWeek(LocalDate date, final DayOfWeek dayOfWeek) {

        date = date.plusWeeks(1);

        // Sunday-based numbering: Sunday is 1, Saturday 7. The result lies in the next
        // Sunday-to-Saturday week, 1 to 13 days ahead: a Saturday asking for Sunday gives the next
        // day.
        return date.with(WeekFields.SUNDAY_START.dayOfWeek(), dayOfWeek.get(WeekFields.SUNDAY_START.dayOfWeek()));
    }

    /**
     * Adds meaningful 2 week increments from a given date
     *
     * @param date
     * @param dayOfWeek The dayOfWeek that should be returned
     * @return The given day of week in the next fortnight week.
     * @see #getNextWeekWithDayOfWeek(LocalDate, DayOfWeek)
     */
    public static LocalDate getNextFortnightWeekWithDayOfWeek(LocalDate date, final DayOfWeek dayOfWeek) {

        // From an even week two weeks are added and from an odd week one, so the result falls in
        // an even-numbered week unless the numbering restarts at a year end.
        if (isFortnightWeekOfYear(date)) {
            // Was already part of fortnight, so skip ahead to non-fortnight
            date = date.plusWeeks(1);

            // Now get next week with specified day of week
            date = getNextWeekWithDayOfWeek(date, dayOfWeek);
        } else {
            // Add a week to the date and return the date of specified day of week of the next week
            date = getNextWeekWithDayOfWeek(date, dayOfWeek);
        }

        return date;
    }

    /**
     * Return the date moved to the next month, with the given day of the month.
     *
     * @param date       the start-out date
     * @param dayOfMonth day of month to use in the next month
     * @return the date in the next month with the given day of month
     */
    public static LocalDate getNextMonthDateFromDay(LocalDate date, int dayOfMonth) {

        // increase the month by one
        date = date.plusMonths(1);

        // change to the reference day; fails if the target month does not have that many days
        date = date.withDayOfMonth(dayOfMonth);

        return date;
    }

    /**
     * Calculate minDate of the first day in the upcoming quarter, based on the end date of the previous quarter and the Quarter
     * starting month
     * <p>
     * eg. if quarter starts in July:
     * -- 31st march 12 a.m, currentDate in 21st April - Should return 1st July i.e. Upcoming quarter min date
     * -- 30th June, currentDate in 3rd July - Should return 1st Oct
     *
     * @param date
     * @param startMonthOfQuarter starting month of the quarter
     * @return 1st Day of upcoming quarter
     */
    public static LocalDate getFirstDateOfNextQuarter(final LocalDate date, final Month startMonthOfQuarter) {
        // determine the exact date where last quarter finished
        LocalDate firstDateOfNextQuarter = getEndOfLastQuarter(date, startMonthOfQuarter).toLocalDate();

        // increase by a day to make it the first day of the next quarter
        firstDateOfNextQuarter = firstDateOfNextQuarter.plusDays(1);

        // if it is earlier than the given date then the next quarter starts three months later
        if (firstDateOfNextQuarter.isBefore(date)) {
            // The day after the last complete quarter is the first day of the running quarter,
            // which is on or before date. When date is itself the first day of a quarter, date is
            // returned.
            firstDateOfNextQuarter = firstDateOfNextQuarter.plusMonths(3);
        }

        return firstDateOfNextQuarter;
    }

    /**
     * @param date
     * @param day day of year
     * @return a LocalDate in the following year on the specific day of year
     */
    public static LocalDate getNextYearDateFromDay(LocalDate date, int day) {

        // increase the year by one
        date = date.plusYears(1);
        // withDayOfYear throws DateTimeException for day 366 when the next year is not a leap
        // year, or for a day outside 1 to 366.
        date = date.withDayOfYear(day);

        return date;
    }

    /**
     * Return the last complete monthly period that starts on the given day of the month and ends on the day
     * before that day a month later. Return value begins with startDate and ends with endDate.
     * eg. date is 7th June, dayOfMonth is 6th
     * Return values is [6th May, 5th June]
     * eg. date is 7th June, dayOfMonth is 9th
     * Return values is [9th April, 8th May]
     *
     * NOTE: if dayOfMonth is outside 1 to 28, then a range starting on the 1st is used, which returns the
     * previous calendar month. eg. date is 10th June, it will return period [1st May, 31st May]
     *
     * @param date
     * @param dayOfMonth 1-based reference day of month
     * @return a pair of java Dates containing range
     */
    public static Pair<Date, Date> getLastMonthPeriod(final Date date, final int dayOfMonth) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        int dom = dayOfMonth; // reference day
        // Day 28 exists in every month, so setting dom below never rolls over into the following
        // month.
        if (dom < 1 || dom > 28) { // if dayOfMonth is not proper value or proper month, then force it to target 1st of them month
            dom = 1;
        }

        final Date fromDate;
        final Date toDate;

        final int currentDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        // When dom has been reached this month, the period runs from dom last month to the day
        // before dom this month; otherwise it is the month before that. Example, date 7 June: dom
        // 6 gives 6 May to 5 June, dom 9 gives 9 April to 8 May.
        if (dom <= currentDayOfMonth) {
            // go the month before, and set the date to the target day.
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DAY_OF_MONTH, dom);
            fromDate = truncateTime(c.getTime());
            // now go back to the date and take the day before the target day
            c.setTime(date);
            // For dom 1 this sets day 0, which the lenient default Calendar takes as the last day
            // of the previous month. Example: date 10 June with dom 1 gives 1 May to 31 May.
            // c.setTime(date) first restores the day and month that the lines above changed.
            c.set(Calendar.DAY_OF_MONTH, dom - 1);
            // fromDate is at midnight and toDate at 23:59:59.999, so the pair covers whole days.
            toDate = getLastSecondOfDay(c.getTime());
        } else {
            // roll back two months to get the start date
            c.add(Calendar.MONTH, -2);
            c.set(Calendar.DAY_OF_MONTH, dom);
            fromDate = truncateTime(c.getTime());
            // now go back to last month and take the day before the target day
            c.setTime(date);
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DAY_OF_MONTH, dom - 1);
            toDate = getLastSecondOfDay(c.getTime());
        }

        return Pair.from(fromDate, toDate);
    }

    /**
     * Reads a comma-separated list and returns each of those as a Date.
     * <p>
     * <p>Supported formats:
     * <ul>
     * <li>YYYY-MM-DD</li>
     * <li>MM-DD</li>
     * <li>DD</li>
     * <li>*-*-DD</li>
     * <li>*-MM-DD</li>
     * </ul>
     * <p>
     * <p>If the	parsed date is in past, an additional year or month will be added to it,
     * depending on the format used.</p>
     *
     * @param dateCSV comma-separated dates string
     * @return dates parsed from String representing comma separated list of Dates.
     * @throws IllegalArgumentException if dateCSV is blank or unable to be parsed
     */
    public static SortedSet<Date> csvToSet(final String dateCSV) throws IllegalArgumentException {

        // Null, empty or whitespace-only input fails before any parsing.
        if (org.apache.commons.lang.StringUtils.isBlank(dateCSV)) {
            throw new IllegalArgumentException("CSV date input was blank");
        }

        final SortedSet<Date> dates = new TreeSet<>();

        // Patterns are tried in this order. The year must have four digits; month and day take one
        // or two. Wildcards are only accepted as a leading year, or year and month, of one to four
        // and one to two asterisks.
        final Pattern full = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$");
        final Pattern partialMonthAndDayOnly = Pattern.compile("^(?:\\*{1,4}-)?(\\d{1,2})-(\\d{1,2})$");
        final Pattern partialDayOnly = Pattern.compile("^(?:\\*{1,4}-\\*{1,2}-)?(\\d{1,2})$");

        try {
            // String.split drops trailing empty strings, so "5," yields one entry. A leading or
            // doubled comma yields an empty entry that matches no pattern and fails the whole
            // call.
            for (String date : dateCSV.split(",")) {

                date = date.trim();

                // Fields missing from the entry default to the current year, month and day in the
                // default zone; the time of day is removed below.
                final Calendar c = Calendar.getInstance();

                int yVal = c.get(Calendar.YEAR);
                int mVal = c.get(Calendar.MONTH);
                int dVal = c.get(Calendar.DAY_OF_MONTH);

                boolean hasMatched = false;
                boolean monthIsWildcard = false;
                boolean yearIsWildcard = false;
                Matcher m = full.matcher(date);

                if (m.matches()) {
                    yVal = Integer.parseInt(m.group(1));
                    mVal = Integer.parseInt(m.group(2)) - 1; // converting 1-based to 0-based
                    dVal = Integer.parseInt(m.group(3));

                    hasMatched = true;
                }

                if (!hasMatched) {
                    m = partialMonthAndDayOnly.matcher(date);
                    if (m.matches()) {
                        mVal = Integer.parseInt(m.group(1)) - 1; // converting 1-based to 0-based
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

                if (hasMatched) {

                    // Check values valid
                    if (mVal < 0 || mVal > 11) {
                        throw new IllegalArgumentException("Invalid month: " + mVal);
                    }

                    if (dVal < 1 || dVal > 31) {
                        throw new IllegalArgumentException("Invalid day of month: " + dVal);
                    }

                } else {
                    throw new IllegalArgumentException("Invalid date format: " + date);
                }

                // Only ranges were checked above. The default Calendar is lenient, so a day beyond
                // the month's length, such as 02-31, rolls forward into March.
                c.set(Calendar.YEAR, yVal);
                c.set(Calendar.MONTH, mVal);
                c.set(Calendar.DAY_OF_MONTH, dVal);

                // assume a date very close to today
                Date dateOnly = truncateTime(c.getTime());

                // Compared by whole day, so an entry for today stays as is. A past day-only entry
                // moves a month ahead and a past month-day entry a year ahead; a full date in the
                // past is kept.
                if (dateOnly.before(truncateTime(new Date()))) {
                    if (monthIsWildcard) {
                        c.add(Calendar.MONTH, 1); // add 1 month
                    } else if (yearIsWildcard) {
                        c.add(Calendar.YEAR, 1); // add 1 year
                    }
                }

                // TreeSet sorts ascending and drops duplicates, so "5,05" gives one date.
                dates.add(truncateTime(c.getTime()));
            }
        } catch (final Exception e) {
            // Every failure, including the IllegalArgumentExceptions thrown above, is rewrapped
            // here with the cause attached; no partial set is returned.
            throw new IllegalArgumentException("Unable to parse CSV date: " + e.getMessage(), e);
        }

        return dates;
    }

    /**
     * Reads a comma-separated list and returns each of those as a java.time.LocalDateTime.
     *
     * @param dateCSV comma-separated dates string
     * @return dates parsed from String representing comma separated list of LocalDateTime.
     * @throws IllegalArgumentException if dateCSV is blank or unable to be parsed
     * @see #csvToSet(String) for more details
     */
    public static SortedSet<LocalDateTime> csvToLocalDateTimeSet(final String dateCSV) throws IllegalArgumentException {
        final SortedSet<LocalDateTime> localDateTimes = new TreeSet<>();
        for (final Date date : DateTimeUtils.csvToSet(dateCSV)) {
            // Each entry becomes midnight in the default zone.
            localDateTimes.add(asLocalDateTime(date));
        }
        return localDateTimes;
    }

    /**
     * compare whether given date is today or not, ignoring the time component
     *
     * @param date
     * @return true if the date falls on today
     */
    public static boolean isToday(final Date date) {
        // get today's date
        final Calendar today = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        d.setTime(date);

        return (d.get(Calendar.YEAR)==today.get(Calendar.YEAR) && d.get(Calendar.MONTH)==today.get(Calendar.MONTH) && d.get(Calendar.DAY_OF_MONTH)==today.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns true if the set contains a date falling on today (compares year, month and day)
     *
     * @return true if contains today's date
     */
    public static boolean includesToday(final Set<Date> dates) {
        // get today's date
        final Calendar today = Calendar.getInstance();
        // One Calendar is reused for every element, and today is read once before the loop.
        Calendar d = Calendar.getInstance();
        for (Date date : dates) {
            // set d to provided date
            d.setTime(date);
            if (d.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && d.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                    && d.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if a date in the set is in the future. Note, this compares against the current time, so
     * false if dates is null
     */
    public static boolean hasDateInFuture(@Nullable final Set<Date> dates) {

        if (dates == null) {
            return false;
        }

        // now is read once; a date equal to it does not count as future.
        final long now = new Date().getTime();
        for (Date d : dates) {
            if (d.getTime() > now) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the earliest date in the two
     *
     * @return minimum of the two , or null if either arg is null
     */
    @Nullable
    public static Date min(@Nullable final Date a, @Nullable final Date b) {
        // When either argument is null the result is null, not the other one; on a tie b is
        // returned.
        if (a != null && b != null) {
            if (a.getTime() < b.getTime()) {
                return a;
            }
            return b;
        }
        return null;
    }

    /**
     * Return the latest date of a and b
     *
     * @return maximum of the two, or null if either arg is null
     */
    @Nullable
    public static Date max(@Nullable final Date a, @Nullable final Date b) {
        // Null handling and ties as in min: null if either is null, b on a tie.
        if (a != null && b != null) {
            if (a.getTime() > b.getTime()) {
                return a;
            }
            return b;
        }
        return null;
    }

    /**
     * Return the date in the same Sunday-based week as the given date that falls on the specified dayOfWeek
     */
    public static LocalDate getDateWithDayOfWeek(LocalDate date, final DayOfWeek dayOfWeek) {

        // Moves within the Sunday-to-Saturday week of date, up to six days back or forward: a
        // Wednesday asked for Monday gives two days earlier, asked for Saturday three days later.
        return date.with(WeekFields.SUNDAY_START.dayOfWeek(), dayOfWeek.get(WeekFields.SUNDAY_START.dayOfWeek()));
    }

    /**
     * Converts an instant to a LocalDateTime in the system default zone, or null if instant is null.
     */
    @Nullable
    public static LocalDateTime fromInstant(@Nullable final Instant instant) {
        return instant != null ?
                LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
                : null;
    }
}
