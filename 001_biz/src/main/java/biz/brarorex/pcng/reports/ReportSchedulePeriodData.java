/*
 * Turns the report schedule settings (weekday, day of month, quarter start month, yearly date and
 * daily maintenance cron) into two results for one ReportSchedulePeriod: the date window of the
 * period that just ended, and the date of the next report run. The constructor parses all five
 * settings once, and the yearly and cron parsers read the injected Clock. Blank settings, settings
 * that fail to parse and out-of-range days become empty Optionals or a fallback date, and the
 * public getters replace the empty values with defaults. getLastScheduleReportPeriod and
 * getNextScheduleReportRun each branch on the period and pass the parsed values to DateTimeUtils
 * helpers. The next-run helpers also compare today with the precomputed maintenance date, so a
 * report due today is scheduled for today only when maintenance also runs today.
 */
package biz.brarorex.pcng.reports;

import static biz.brarorex.pcng.util.DateTimeUtils.asDate;
import static biz.brarorex.pcng.util.DateTimeUtils.asDateTime;
import static biz.brarorex.pcng.util.DateTimeUtils.asLocalDate;
import static biz.brarorex.pcng.util.DateTimeUtils.getDateWithDayOfWeek;
import static biz.brarorex.pcng.util.DateTimeUtils.getDayOfMonth;
import static biz.brarorex.pcng.util.DateTimeUtils.getDayOfYear;
import static biz.brarorex.pcng.util.DateTimeUtils.getEndDateOfLastFortnight;
import static biz.brarorex.pcng.util.DateTimeUtils.getEndDateOfLastWeek;
import static biz.brarorex.pcng.util.DateTimeUtils.getEndOfLastQuarter;
import static biz.brarorex.pcng.util.DateTimeUtils.getEndOfLastYear;
import static biz.brarorex.pcng.util.DateTimeUtils.getEndOfYesterday;
import static biz.brarorex.pcng.util.DateTimeUtils.getFirstDateOfNextQuarter;
import static biz.brarorex.pcng.util.DateTimeUtils.getLastMonthPeriod;
import static biz.brarorex.pcng.util.DateTimeUtils.getLastSecondOfLastMonth;
import static biz.brarorex.pcng.util.DateTimeUtils.getNextFortnightWeekWithDayOfWeek;
import static biz.brarorex.pcng.util.DateTimeUtils.getNextMonthDateFromDay;
import static biz.brarorex.pcng.util.DateTimeUtils.getNextWeekWithDayOfWeek;
import static biz.brarorex.pcng.util.DateTimeUtils.getNextYearDateFromDay;
import static biz.brarorex.pcng.util.DateTimeUtils.getStartDateOfLastFortnight;
import static biz.brarorex.pcng.util.DateTimeUtils.getStartDateOfLastWeek;
import static biz.brarorex.pcng.util.DateTimeUtils.getStartOfLastMonth;
import static biz.brarorex.pcng.util.DateTimeUtils.getStartOfLastQuarter;
import static biz.brarorex.pcng.util.DateTimeUtils.getStartOfLastYear;
import static biz.brarorex.pcng.util.DateTimeUtils.getStartOfYesterday;
import static biz.brarorex.pcng.util.DateTimeUtils.isFirstDayOfAnnualQuarter;
import static biz.brarorex.pcng.util.DateTimeUtils.isFortnightWeekOfYear;
import static com.google.common.base.Preconditions.checkState;

import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportSchedulePeriodData {

    private static final Logger logger = LoggerFactory.getLogger(ReportSchedulePeriodData.class);

    /**
     * Sunday-based weekday number taken from WeekFields.SUNDAY_START, so 1 is Sunday and 7 is
     * Saturday; empty when the setting is unset or unparseable.
     */
    private final Optional<Integer> weeklyReportDateOptional;
    /**
     * Holds only values from 1 to 28, a day that every month has.
     */
    private final Optional<Integer> monthlyReportDateOptional;
    private final Optional<Month> startMonthForQuarterOptional;
    /**
     * Day of year (1 to 366) of the next occurrence of the configured yearly date, fixed when the
     * object is built.
     */
    private final Optional<Integer> yearlyReportDateOptional;
    /**
     * Date of the first cron fire after construction time; it does not change later, so it
     * reflects the clock at that moment.
     */
    private final LocalDate nextDailyScheduleMaintenance;
    private final ReportSchedulePeriod reportSchedulePeriod;
    private final Clock clock;

    public ReportSchedulePeriodData(String dayOfWeekConfig, int dayOfMonthConfig, String startMonthOfQuarterConfig, String dayOfYearConfig, String nextDailyMaintenanceConfig,
                                    ReportSchedulePeriod reportSchedulePeriod, Clock clock) {

        // Assigned before the parse calls because the yearly and cron parsers read the clock;
        // assigning it later would leave them reading a null field.
        this.clock = clock;
        this.monthlyReportDateOptional = parseMonthlyReportDateOptional(dayOfMonthConfig);
        this.weeklyReportDateOptional = parseWeeklyReportDateOptional(dayOfWeekConfig);
        this.startMonthForQuarterOptional = parseStartMonthForQuarterlyReportOptional(startMonthOfQuarterConfig);
        this.yearlyReportDateOptional = parseYearlyReportDateOptional(dayOfYearConfig);
        this.nextDailyScheduleMaintenance = parseNextDailyScheduleRun(nextDailyMaintenanceConfig);
        this.reportSchedulePeriod = reportSchedulePeriod;
    }

    private Optional<Integer> parseWeeklyReportDateOptional(String dayOfWeekConfig) {

        String shortWeekDayPattern = "EEE";

        if (StringUtils.isNotBlank(dayOfWeekConfig)) {

            logger.debug("Custom weekly date for scheduled weekly reports configured: {}", dayOfWeekConfig);

            DateTimeFormatter df = createWeeklyDateTimeFormatter();

            try {
                // The short English name is matched case-insensitively, so 'mon' gives 2 and 'Sat'
                // gives 7. Only DateTimeParseException is caught here.
                return Optional.of(df.parse(dayOfWeekConfig).get(WeekFields.SUNDAY_START.dayOfWeek()));
            } catch (DateTimeParseException e) {
                logger.error("Failed to parse scheduled report weekly day value as it does not conform to  pattern '{}': {}", shortWeekDayPattern, dayOfWeekConfig);
                logger.debug("Using 1st day of week (default:Sun) weekly day value for scheduled reports");
            }
        }

        return Optional.empty();
    }

    private Optional<Month> parseStartMonthForQuarterlyReportOptional(String startMonthOfQuarterConfig) {

        String shortMonthPattern = "MMM";

        if (StringUtils.isNotBlank(startMonthOfQuarterConfig)) {

            logger.debug("Custom start month for scheduled quarterly reports configured: {}", startMonthOfQuarterConfig);

            // Lenient and case-insensitive English abbreviation, so 'apr' resolves to APRIL.
            DateTimeFormatter df = new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient().appendPattern(shortMonthPattern)
                                                                 .toFormatter(Locale.ENGLISH);

            try {
                return Optional.of(Month.from(df.parse(startMonthOfQuarterConfig)));
            } catch (DateTimeException e) {
                logger.error("Failed to parse scheduled report start month value as it does not conform to  pattern '{}': {}", shortMonthPattern, startMonthOfQuarterConfig);
                logger.debug("Using 1st month of year (default:Jan) for quarterly scheduled reports");
            }
        }

        return Optional.empty();
    }

    private Optional<Integer> parseMonthlyReportDateOptional(int dayOfMonthConfig) {

        // Days 29 to 31 are rejected because some months lack them; with at most 28,
        // now.withDayOfMonth in getNextRunReportForMonthly cannot throw. Zero, negative and larger
        // values become empty, which the getter turns into day 1.
        if (dayOfMonthConfig > 0 && dayOfMonthConfig <= 28) {
            return Optional.of(dayOfMonthConfig);
        }

        logger.debug("Using 1st day of month monthly day value for scheduled reports");

        return Optional.empty();
    }

    private Optional<Integer> parseYearlyReportDateOptional(String dayOfYearConfig) {

        String yearlyReportDatePattern = "MMM-d";

        if (StringUtils.isNotBlank(dayOfYearConfig)) {

            // now is built in the clock's zone, so it compares directly with the parsed date,
            // which uses the same zone.
            ZonedDateTime now = ZonedDateTime.ofInstant(clock.instant(), clock.getZone());
            int defaultToYear = now.getYear();

            logger.debug("Custom yearly date for scheduled yearly reports configured: {}", dayOfYearConfig);

            try {
                DateTimeFormatter df = createYearlyDateTimeFormatter();

                // The formatter fills in the current year, and the time is set to the last instant
                // of that day, so the configured day still counts as upcoming until it ends.
                ZonedDateTime scheduledReportDate = ZonedDateTime.of(LocalDate.parse(dayOfYearConfig, df).atTime(LocalTime.MAX), clock.getZone());

                logger.debug("Scheduled report date: {}", scheduledReportDate);

                // Once this year's date has passed, the day number is taken from next year. That
                // number can differ by one after February: 'Mar-1' is day 61 in a leap year and 60
                // otherwise.
                if (now.isAfter(scheduledReportDate)) {
                    logger.debug("Next scheduled report date '{}' is in next year: {}", scheduledReportDate, (defaultToYear + 1));
                    scheduledReportDate = scheduledReportDate.withYear(defaultToYear + 1);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Next scheduled yearly report date is '{}' => {} as day of year", scheduledReportDate.format(DateTimeFormatter.RFC_1123_DATE_TIME),
                                 scheduledReportDate.getDayOfYear());
                }

                return Optional.of(scheduledReportDate.getDayOfYear());
            } catch (DateTimeParseException e) {
                logger.error("Failed to parse scheduled report yearly date value as it does not conform to  pattern '{}': {}", yearlyReportDatePattern, dayOfYearConfig);
                logger.debug("Using 1st day of year (default) yearly date value for scheduled reports");
            }
        }

        return Optional.empty();
    }

    public Optional<Integer> getWeeklyReportDateOptional() {
        return weeklyReportDateOptional;
    }

    private DateTimeFormatter createWeeklyDateTimeFormatter() {
        String shortWeekDayPattern = "EEE";
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(shortWeekDayPattern).toFormatter(Locale.ENGLISH);
    }

    public DayOfWeek getDayOfWeekForWeeklyScheduledReports() {
        // An unset or invalid weekday falls back to 1, Sunday in the numbering the parser uses.
        return DateTimeUtils.dayOfWeek(getWeeklyReportDateOptional().orElse(1));
    }

    public Optional<Integer> getMonthlyReportDateOptional() {
        return monthlyReportDateOptional;
    }

    public int getDayOfMonthForMonthlyScheduledReports() {
        return getMonthlyReportDateOptional().orElse(1);
    }

    public Optional<Month> getStartMonthForQuarterlyReportOptional() {
        return startMonthForQuarterOptional;
    }

    public Month getStartMonthForQuarterlyScheduledReports() {
        return getStartMonthForQuarterlyReportOptional().orElse(Month.JANUARY);
    }

    private DateTimeFormatter createYearlyDateTimeFormatter() {

        ZonedDateTime now = ZonedDateTime.ofInstant(clock.instant(), clock.getZone());
        int defaultToYear = now.getYear();

        String yearlyReportDatePattern = "MMM-d";

        // Defaulting YEAR lets a 'MMM-d' value, which carries no year, resolve to a full
        // LocalDate. The year is read from the clock each time the formatter is built.
        return new DateTimeFormatterBuilder().parseDefaulting(ChronoField.YEAR, defaultToYear).parseCaseInsensitive().parseLenient().appendPattern(yearlyReportDatePattern)
                                             .toFormatter(Locale.ENGLISH);
    }

    public Optional<Integer> getYearlyReportDateOptional() {
        return yearlyReportDateOptional;
    }

    public int getNextDayOfYearForScheduledReports() {
        // The default of 1 makes the yearly branch of getLastScheduleReportPeriod use the plain
        // previous calendar year.
        return getYearlyReportDateOptional().orElse(1);
    }

    private LocalDate parseNextDailyScheduleRun(String nextDailyScheduleMaintenanceConfig) {

        LocalDateTime now = LocalDateTime.now(clock);

        LocalDate next;

        try {
            // Any exception raised while parsing the expression or converting its next fire time
            // falls back to tomorrow's date, so construction does not fail here.
            CronExpression cronExpression = new CronExpression(nextDailyScheduleMaintenanceConfig);
            next = asLocalDate(cronExpression.getNextValidTimeAfter(asDateTime(now)));
        } catch (Exception e) {
            logger.error("Unable to get next daily schedule run. Cron: {}. Error: {}", nextDailyScheduleMaintenanceConfig, e.getMessage());
            next = now.toLocalDate().plusDays(1);
        }

        return next;
    }

    /**
     * Builds the window of the period that just ended, relative to the clock's instant. If the
     * period matches none of the branches, both dates stay null in the returned pair.
     */
    public Pair<Date, Date> getLastScheduleReportPeriod() {

        Date now = Date.from(clock.instant());
        Date fromDate = null;
        Date toDate = null;

        if (reportSchedulePeriod.equals(ReportSchedulePeriod.DAILY)) {

            fromDate = getStartOfYesterday(now);

            toDate = getEndOfYesterday(now);

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.WEEKLY)) {

            // The configured weekday is passed to both helpers, so the week boundaries follow that
            // weekday rather than a fixed week start.
            fromDate = asDateTime(getStartDateOfLastWeek(asLocalDate(now), getDayOfWeekForWeeklyScheduledReports()));

            toDate = asDateTime(getEndDateOfLastWeek(asLocalDate(now), getDayOfWeekForWeeklyScheduledReports()));

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.FORTNIGHTLY)) {

            fromDate = asDateTime(getStartDateOfLastFortnight(asLocalDate(now), getDayOfWeekForWeeklyScheduledReports()));

            toDate = asDateTime(getEndDateOfLastFortnight(asLocalDate(now), getDayOfWeekForWeeklyScheduledReports()));

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.MONTHLY)) {

            int dayOfMonth = getDayOfMonthForMonthlyScheduledReports();
            // Day 1, the default, uses calendar-month boundaries. Days 2 to 28 go to
            // getLastMonthPeriod with that day as the boundary.
            if (dayOfMonth >= 2 && dayOfMonth <= 28) {

                Pair<Date, Date> lastMonthPeriod = getLastMonthPeriod(now, dayOfMonth);

                fromDate = lastMonthPeriod.get0();

                toDate = lastMonthPeriod.get1();

            } else {

                fromDate = getStartOfLastMonth(now);

                toDate = getLastSecondOfLastMonth(now);
            }

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.QUARTERLY)) {

            fromDate = asDateTime(getStartOfLastQuarter(asLocalDate(now), getStartMonthForQuarterlyScheduledReports()));

            toDate = asDateTime(getEndOfLastQuarter(asLocalDate(now), getStartMonthForQuarterlyScheduledReports()));

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.YEARLY)) {

            int dayOffset = 1;

            // 60 is the day-of-year number of 29 February in a leap year.
            final int leapDay = 60;

            // Converts the configured day into an offset from the start of last year. Configured
            // day 32 gives 31, so from is getStartOfLastYear plus 31 days and to is
            // getEndOfLastYear plus 31 days.
            int dayOfYear = getNextDayOfYearForScheduledReports() - dayOffset;

            if (dayOfYear > 0) {

                // Leap years are detected here only by divisibility by 4 of the current or the
                // previous year.
                int currentYear = LocalDate.now(clock).getYear();

                // Shift the start by a day when the period spans 29 February
                if (dayOfYear >= leapDay && currentYear % 4 == 0) {

                    // Example: configured day 61 in a current year divisible by 4 gives offset 60,
                    // so from is offset 59 days and to 60 days.
                    fromDate = DateTimeUtils.addDays(getStartOfLastYear(now), dayOfYear - dayOffset);

                    toDate = DateTimeUtils.addDays(getEndOfLastYear(now), dayOfYear);

                } else if (dayOfYear >= leapDay - dayOffset && (currentYear - dayOffset) % 4 == 0) {

                    // Reached when the previous year is divisible by 4 and the offset is at least
                    // 59. Offset 59 puts from at 60 days and to at 59 days.
                    fromDate = DateTimeUtils.addDays(getStartOfLastYear(now), dayOfYear + dayOffset);

                    toDate = DateTimeUtils.addDays(getEndOfLastYear(now), dayOfYear);

                } else {

                    fromDate = DateTimeUtils.addDays(getStartOfLastYear(now), dayOfYear);

                    toDate = DateTimeUtils.addDays(getEndOfLastYear(now), dayOfYear);
                }

            } else {
                // Configured day 1 (offset 0) uses the whole previous calendar year.
                fromDate = DateTimeUtils.getStartOfLastYear(now);
                toDate = getEndOfLastYear(now);
            }
        }

        return Pair.from(fromDate, toDate);
    }

    public LocalDate getNextScheduleReportRun() {

        LocalDate nextRun = null;

        if (reportSchedulePeriod.equals(ReportSchedulePeriod.DAILY)) {

            // Daily reports follow the cron-derived maintenance date directly.
            nextRun = nextDailyScheduleMaintenance;

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.WEEKLY)) {

            nextRun = getNextRunReportForWeekly(getDayOfWeekForWeeklyScheduledReports(), nextDailyScheduleMaintenance, clock);

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.FORTNIGHTLY)) {

            nextRun = getNextRunReportForFortnightly(getDayOfWeekForWeeklyScheduledReports(), nextDailyScheduleMaintenance, clock);

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.MONTHLY)) {

            nextRun = getNextRunReportForMonthly(getDayOfMonthForMonthlyScheduledReports(), nextDailyScheduleMaintenance, clock);

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.QUARTERLY)) {

            nextRun = getNextRunReportForQuarterly(nextDailyScheduleMaintenance, clock);

        } else if (reportSchedulePeriod.equals(ReportSchedulePeriod.YEARLY)) {

            nextRun = getNextRunReportForYearly(getNextDayOfYearForScheduledReports(), nextDailyScheduleMaintenance, clock);
        }

        // Guava's checkState throws IllegalStateException when no branch assigned a date.
        checkState(nextRun != null, "Unexpected report schedule period: %s", reportSchedulePeriod);

        return nextRun;
    }

    private LocalDate getNextRunReportForWeekly(DayOfWeek dayOfWeek, LocalDate nextDailyScheduleMaintenance, Clock clock) {

        LocalDate now = LocalDate.now(clock);

        boolean isDayOfWeekForWeeklyScheduledReports = now.getDayOfWeek() == dayOfWeek;

        // Today is chosen only when it is the report weekday and the maintenance cron also fires
        // today.
        if (isDayOfWeekForWeeklyScheduledReports && nextDailyScheduleMaintenance.isEqual(now)) {
            return now;
        }

        LocalDate dateWithDayOfWeek = getDateWithDayOfWeek(now, dayOfWeek);

        // The candidate is taken only when it lies strictly after today; otherwise
        // getNextWeekWithDayOfWeek supplies the date.
        if (now.isBefore(dateWithDayOfWeek)) {
            return dateWithDayOfWeek;
        }

        return getNextWeekWithDayOfWeek(now, dayOfWeek);
    }

    private LocalDate getNextRunReportForFortnightly(DayOfWeek dayOfWeek, LocalDate nextDailyScheduleMaintenance, Clock clock) {

        LocalDate now = LocalDate.now(clock);

        boolean isDayOfWeekForWeeklyScheduledReports = now.getDayOfWeek() == dayOfWeek;

        // Fortnightly runs also require the current week to be a fortnight week, both for running
        // today and for taking this week's candidate date.
        boolean isCurrentWeekAFortnightWeek = isFortnightWeekOfYear(asDate(now));

        if (isDayOfWeekForWeeklyScheduledReports && isCurrentWeekAFortnightWeek && nextDailyScheduleMaintenance.isEqual(now)) {
            return now;
        }

        LocalDate dateWithDayOfWeek = getDateWithDayOfWeek(now, dayOfWeek);

        if (isCurrentWeekAFortnightWeek && now.isBefore(dateWithDayOfWeek)) {
            return dateWithDayOfWeek;
        }

        return getNextFortnightWeekWithDayOfWeek(now, dayOfWeek);
    }

    private LocalDate getNextRunReportForMonthly(int dayOfMonth, LocalDate nextDailyScheduleMaintenance, Clock clock) {

        LocalDate now = LocalDate.now(clock);

        if (getDayOfMonth(asDate(now)) == dayOfMonth && nextDailyScheduleMaintenance.isEqual(now)) {
            return now;
        }

        // Cannot throw, because the configured day is limited to 1 to 28.
        LocalDate dateWithDayOfMonth = now.withDayOfMonth(dayOfMonth);

        if (now.isBefore(dateWithDayOfMonth)) {
            return dateWithDayOfMonth;
        }

        return getNextMonthDateFromDay(now, dayOfMonth);
    }

    private LocalDate getNextRunReportForQuarterly(LocalDate nextDailyScheduleMaintenance, Clock clock) {

        LocalDate now = LocalDate.now(clock);

        // Today is returned only on the first day of a quarter, counted from the configured start
        // month, when maintenance also runs today; otherwise the first date of the next quarter is
        // returned.
        if (isFirstDayOfAnnualQuarter(now, getStartMonthForQuarterlyScheduledReports()) && nextDailyScheduleMaintenance.isEqual(now)) {
            return now;
        }

        return getFirstDateOfNextQuarter(now, getStartMonthForQuarterlyScheduledReports());
    }

    private LocalDate getNextRunReportForYearly(int dayOfYear, LocalDate nextDailyScheduleMaintenance, Clock clock) {

        LocalDate now = LocalDate.now(clock);

        // Works like the monthly case: today only when it is the configured day of year and
        // maintenance runs today, otherwise this year's date if it is still ahead, otherwise
        // getNextYearDateFromDay.
        if (getDayOfYear(asDate(now)) == dayOfYear && nextDailyScheduleMaintenance.isEqual(now)) {
            return now;
        }

        LocalDate dateWithDayOfYear = now.withDayOfYear(dayOfYear);

        if (now.isBefore(dateWithDayOfYear)) {
            return dateWithDayOfYear;
        }

        return getNextYearDateFromDay(now, dayOfYear);
    }
}
