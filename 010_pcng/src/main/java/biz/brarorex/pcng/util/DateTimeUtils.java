/*
 * Date arithmetic on java.util.Date, done through a Calendar in the default time zone plus Commons
 * Lang truncation, for building reporting periods. Period starts are truncated to midnight and
 * period ends go through getLastSecondOfDay, so each range covers whole days up to one millisecond
 * before the next midnight. Schedule checks test whether a date is the first day of a week,
 * fortnight, month, quarter or year, or a chosen day of the month. csvToSet parses a
 * comma-separated list of full or partly wildcarded dates into a sorted set and moves partial
 * dates that have already passed forward; the remaining helpers compare dates with the current
 * time.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.tuple.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateUtils;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * Returns null for null input. Otherwise it truncates to midnight, adds one day and steps back
     * one millisecond, so 14:30 on the 5th becomes 23:59:59.999 on the 5th.
     */
    public static Date getLastSecondOfDay(Date date) {
        if (date == null) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c = DateUtils.truncate(c, Calendar.DATE);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        date = c.getTime();
        return date;
    }

    public static Date truncateTime(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }

    public static long millisBetween(Date later, Date earlier) {
        // The result is signed, so a 'later' argument that is actually earlier gives a negative
        // value. The day, minute and second variants divide by fixed millisecond counts and
        // truncate toward zero, so 36 hours gives 1 day and -36 hours gives -1.
        return later.getTime() - earlier.getTime();
    }

    public static int daysBetween(Date later, Date earlier) {
        return (int) (millisBetween(later, earlier) / DateUtils.MILLIS_PER_DAY);
    }

    public static int minutesBetween(Date later, Date earlier) {
        return (int) (millisBetween(later, earlier) / DateUtils.MILLIS_PER_MINUTE);
    }

    public static int secondsBetween(Date later, Date earlier) {
        return (int) (millisBetween(later, earlier) / DateUtils.MILLIS_PER_SECOND);
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add keeps the day within the target month's length, so the 31st plus one month
        // lands on the last day of a 30-day month.
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    /**
     * Keeps the year, month and day of date and copies the hour, minute, second and millisecond
     * from time. A null time returns date unchanged.
     */
    public static Date addTimeToDate(Date date, Date time) {
        if (time == null) {
            return date;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar timeCal = Calendar.getInstance();
        timeCal.setTime(time);
        c.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));

        return c.getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return truncateTime(c.getTime());
    }

    public static Date getLastDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum gives this month's real length, 28 to 31, so February in a leap year
        // yields the 29th.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return truncateTime(c.getTime());
    }

    public static Date getStartOfYesterday(Date date) {
        Date d = new Date(date.getTime());
        return truncateTime(addDays(d, -1));
    }

    public static Date getEndOfYesterday(Date date) {
        Date d = new Date(date.getTime());
        return getLastSecondOfDay(addDays(d, -1));
    }

    /**
     * Steps back seven days, then moves to Sunday within that calendar week, so the Sunday chosen
     * depends on the default locale's first day of the week. With weeks starting on Sunday, a
     * Wednesday gives the Sunday ten days before.
     */
    public static Date getStartOfLastFullWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, -7);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return truncateTime(c.getTime());
    }

    public static Date getLastSecondOfLastFullWeek(Date date) {
        // This works OK even if we are on a sunday.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Moves to Sunday of the current calendar week, then back one day to the Saturday before
        // it. With Sunday-first weeks, a Wednesday gives the Saturday four days earlier.
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return getLastSecondOfDay(c.getTime());
    }

    public static Date getStartOfLastFullFortnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Works like the weekly start but steps back fourteen days, so with Sunday-first weeks a
        // Wednesday gives the Sunday seventeen days before. The end of the period is shared with
        // the last full week.
        c.add(Calendar.DAY_OF_MONTH, -14);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return truncateTime(c.getTime());
    }

    public static Date getLastSecondOfLastFullFortnight(Date date) {
        return getLastSecondOfLastFullWeek(date);
    }

    public static Date getStartOfLastMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The month moves first and the day is set to 1 afterwards, so the result is the 1st of
        // the previous month whatever today's day is. From January this crosses into December of
        // the year before.
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return truncateTime(c.getTime());
    }

    public static Date getStartOfLastYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, -1);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return truncateTime(c.getTime());
    }

    public static Date getStartOfLastQuarter(Date date) {
        return getLastQuarterDateRange(date).get0();
    }

    /**
     * Picks the quarter before the one that holds date. The start is the 1st of its first month at
     * midnight and the end is the last millisecond of its last month, so any day in May gives 1
     * January 00:00 to 31 March 23:59:59.999 of the same year.
     */
    private static Pair<Date, Date> getLastQuarterDateRange(Date date) {
        Calendar cStartDate = Calendar.getInstance();
        Calendar cEndDate = Calendar.getInstance();
        cStartDate.setTime(date);
        cEndDate.setTime(date);
        int monthIndex = cStartDate.get(Calendar.MONTH);
        if (monthIndex == Calendar.JANUARY || monthIndex == Calendar.FEBRUARY || monthIndex == Calendar.MARCH) {
            // Last quarter is from October to December of the last year. e.g. 1 Oct, 20xx
            // to 31 Dec, 20xx.
            cStartDate.add(Calendar.YEAR, -1);
            cEndDate.add(Calendar.YEAR, -1);
            cStartDate.set(Calendar.MONTH, Calendar.OCTOBER);
            cEndDate.set(Calendar.MONTH, Calendar.DECEMBER);
        } else if (monthIndex == Calendar.APRIL || monthIndex == Calendar.MAY || monthIndex == Calendar.JUNE) {
            // Last quarter is from January to March of this year. e.g. 1 Jan, 20xx to
            // 31 Mar, 20xx.
            cStartDate.set(Calendar.MONTH, Calendar.JANUARY);
            cEndDate.set(Calendar.MONTH, Calendar.MARCH);
        } else if (monthIndex == Calendar.JULY || monthIndex == Calendar.AUGUST || monthIndex == Calendar.SEPTEMBER) {
            // Last quarter is from April to June of this year. e.g. 1 Apr, 20xx to 30
            // Jun, 20xx.
            cStartDate.set(Calendar.MONTH, Calendar.APRIL);
            cEndDate.set(Calendar.MONTH, Calendar.JUNE);
        } else if (monthIndex == Calendar.OCTOBER || monthIndex == Calendar.NOVEMBER || monthIndex == Calendar.DECEMBER) {
            // Last quarter is from July to September of this year. e.g. 1 Jul, 20xx to
            // 30 Sep, 20xx.
            cStartDate.set(Calendar.MONTH, Calendar.JULY);
            cEndDate.set(Calendar.MONTH, Calendar.SEPTEMBER);
        }

        // Setting the day to 1 before the fields are recomputed keeps a day such as 31 from
        // rolling a 30-day month into the next month.
        cStartDate.set(Calendar.DAY_OF_MONTH, 1);
        cEndDate.set(Calendar.DAY_OF_MONTH, 1);

        return Pair.from(truncateTime(cStartDate.getTime()),
                getLastSecondOfDay(getLastDayOfMonth(cEndDate.getTime())));
    }

    public static Date getEndOfLastQuarter(Date date) {
        return getLastQuarterDateRange(date).get1();
    }

    public static Date getEndOfLastYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, -1);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        // December has 31 days in every year, so fixing the day here cannot roll into January.
        c.set(Calendar.DAY_OF_MONTH, 31);
        return getLastSecondOfDay(c.getTime());
    }

    public static boolean isFirstDayOfYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return isFirstDayOfMonth(date) && (c.get(Calendar.MONTH) == Calendar.JANUARY);
    }

    public static boolean isFirstDayOfAnnualQuarter(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int month = c.get(Calendar.MONTH);
        // Quarters begin in January, April, July and October, so only the 1st of those months
        // matches.
        boolean isMonthOfQuarter = month == Calendar.JANUARY || month == Calendar.APRIL || month == Calendar.JULY || month == Calendar.OCTOBER;
        return isFirstDayOfMonth(date) && isMonthOfQuarter;
    }

    public static Date getLastSecondOfLastMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, -1);
        // From the 31st, the add clamps first, so 31 March becomes 28 or 29 February, and
        // getActualMaximum then picks that month's last day.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getLastSecondOfDay(c.getTime());
    }

    public static boolean isFirstDayOfWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * The first day of a fortnight is implied to be the first day of a week - Sunday. This method returns true for
     * any Sundays in weeks that are even numbered. The fortnights start on even-numbered week and end on an
     * odd-numbered week.
     */
    public static boolean isFirstDayOfFortnight(Date date) {
        if (isFirstDayOfWeek(date)) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // WEEK_OF_YEAR numbering follows the default locale's week rules, so whether a given
            // Sunday falls in an even week depends on the locale as well as the date.
            return c.get(Calendar.WEEK_OF_YEAR) % 2 == 0;
        } else {
            return false;
        }
    }

    public static boolean isFirstDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH) == 1;
    }

    /**
     * Compares only the day of the month, so a day beyond the current month's length, such as 31
     * in April, does not match in that month.
     */
    public static boolean isDayToRunMonthlyReports(Date date, int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH) == day;
    }

    public static Pair<Date, Date> getLastMonthPeriod(Date date, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Values outside 1 to 28 are replaced by 1, so every month contains the chosen day.
        if (dayOfMonth < 1 || dayOfMonth > 28) {
            dayOfMonth = 1;
        }

        Date fromDate;
        Date toDate;
        // Once that day is reached this month, the window runs from that day last month to the day
        // before it this month: on the 20th with 15, it runs from the 15th of last month at 00:00
        // to the 14th of this month at 23:59:59.999.
        if (dayOfMonth <= (c.get(Calendar.DAY_OF_MONTH))) {
            // Last month
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            fromDate = truncateTime(c.getTime());

            c.setTime(date);
            // With dayOfMonth 1 this sets day 0, which the lenient Calendar rolls back to the last
            // day of the previous month, so the window is exactly last calendar month.
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth - 1);
            toDate = getLastSecondOfDay(c.getTime());
        } else {
            // 2 months ago
            c.add(Calendar.MONTH, -2);
            // Before that day is reached, the window moves one month further back: on the 10th
            // with 15, it runs from the 15th two months ago to the 14th of last month.
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            fromDate = truncateTime(c.getTime());

            c.setTime(date);
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth - 1);
            toDate = getLastSecondOfDay(c.getTime());
        }

        Pair<Date, Date> period = Pair.from(fromDate, toDate);
        return period;
    }


    public static DateFormat getShortDateFormat(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // A null locale falls back to the JVM default. The short instance is rewritten to the
        // pattern 'd MMM', giving output such as '4 Mar' with month names from the locale. If the
        // instance is not a SimpleDateFormat, the exception is swallowed and the plain short
        // format is returned.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        try {
            // The short locale format is a bit too short ('4/3/08')
            ((SimpleDateFormat) df).applyPattern("d MMM");
        } catch (Exception e) {
        }
        return df;
    }

    public static SortedSet<Date> csvToSet(String dateCSV) throws IllegalArgumentException {
        if (org.apache.commons.lang.StringUtils.isBlank(dateCSV)) {
            throw new IllegalArgumentException("CSV date input was blank");
        }
        SortedSet<Date> dates = new TreeSet<Date>();

        // Accepted items are 'yyyy-M-d' as a full date, 'M-d' with an optional year part of one to
        // four '*', and 'd' with optional '*' year and month parts. The parts that are left out
        // take the current year and month.
        Pattern full = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$");
        Pattern partialMonthAndDayOnly = Pattern.compile("^(?:\\*{1,4}-)?(\\d{1,2})-(\\d{1,2})$");
        Pattern partialDayOnly = Pattern.compile("^(?:\\*{1,4}-\\*{1,2}-)?(\\d{1,2})$");


        // Every failure in the loop, including the format and range errors thrown below and number
        // parsing errors, is rethrown as an IllegalArgumentException whose message starts with
        // 'Unable to parse CSV date: ', and no partial set is returned.
        try {
            for (String date : dateCSV.split(",")) {
                date = date.trim();

                // The calendar starts at the current moment, so fields that are not parsed keep
                // today's values until they are set below.
                Calendar c = Calendar.getInstance();
                int yVal = c.get(Calendar.YEAR);
                int mVal = c.get(Calendar.MONTH);
                int dVal = c.get(Calendar.DAY_OF_MONTH);

                // Check for different partial date formats. 
                boolean hasMatched = false;
                boolean monthIsWildcard = false;
                boolean yearIsWildcard = false;

                Matcher m = full.matcher(date);
                if (m.matches()) {
                    yVal = Integer.valueOf(m.group(1));
                    mVal = Integer.valueOf(m.group(2)) - 1;
                    dVal = Integer.valueOf(m.group(3));

                    hasMatched = true;
                }

                if (!hasMatched) {
                    // Allow for '*'s for year or for empty
                    m = partialMonthAndDayOnly.matcher(date);
                    if (m.matches()) {
                        mVal = Integer.valueOf(m.group(1)) - 1;
                        dVal = Integer.valueOf(m.group(2));

                        hasMatched = true;
                        yearIsWildcard = true;
                    }
                }

                if (!hasMatched) {
                    // Allow for '*'s for month, year or for empty
                    m = partialDayOnly.matcher(date);
                    if (m.matches()) {
                        dVal = Integer.valueOf(m.group(1));

                        hasMatched = true;
                        yearIsWildcard = true;
                        monthIsWildcard = true;
                    }
                }

                if (!hasMatched) {
                    throw new IllegalArgumentException("Invalid date format: " + date);
                }

                // The month is checked as a 0-based index after 1 is subtracted, so an input month
                // of 13 reports 'Invalid month: 12'.
                if (mVal < 0 || mVal > 11) {
                    throw new IllegalArgumentException("Invalid month: " + mVal);
                }
                if (dVal < 1 || dVal > 31) {
                    throw new IllegalArgumentException("Invalid day of month: " + dVal);
                }

                c.set(Calendar.YEAR, yVal);
                c.set(Calendar.MONTH, mVal);
                c.set(Calendar.DAY_OF_MONTH, dVal);
                Date dateOnly = truncateTime(c.getTime());

                // If the date is in the past, then bump it forward (in the case of the YEAR wildcard, bump up to the
                // next year, in the case of the DAY and MONTH wildcard, bump up to the next month)
                if (dateOnly.before(truncateTime(new Date()))) {
                    // With today the 20th, '10' becomes the 10th of next month, and '3-1' becomes
                    // 1 March of next year once that date has passed this year. A full date in the
                    // past is kept as given.
                    if (monthIsWildcard) {
                        c.add(Calendar.MONTH, 1);
                    } else if (yearIsWildcard) {
                        c.add(Calendar.YEAR, 1);
                    }
                }

                // Truncating again drops the time of day the calendar started with. The TreeSet
                // sorts the dates and drops duplicates.
                dates.add(truncateTime(c.getTime()));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parse CSV date: " + e.getMessage(), e);
        }

        return dates;
    }


    /**
     * Compares year, month and day in the default time zone, so any time on today's date matches.
     */
    public static boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        return d.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && d.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && d.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Uses the same day test as isToday and stops at the first match. An empty set gives false.
     */
    public static boolean includesToday(Set<Date> dates) {
        Calendar today = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        for (Date date : dates) {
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
     * A date must be strictly after the current millisecond to count. A null or empty set gives
     * false.
     */
    public static boolean hasDateInFuture(Set<Date> dates) {
        if (dates == null) {
            return false;
        }

        long now = new Date().getTime();
        for (Date d : dates) {
            if (d.getTime() > now) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns null when either argument is null. When both times are equal, b is returned; max
     * follows the same rules.
     */
    public static Date min(Date a, Date b) {
        if (a == null || b == null) {
            return null;
        }

        if (a.getTime() < b.getTime()) {
            return a;
        } else {
            return b;
        }
    }

    public static Date max(Date a, Date b) {
        if (a == null || b == null) {
            return null;
        }

        if (a.getTime() > b.getTime()) {
            return a;
        } else {
            return b;
        }
    }
}
