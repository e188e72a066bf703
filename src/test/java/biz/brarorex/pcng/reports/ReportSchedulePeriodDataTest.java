/*
 * Checks getLastScheduleReportPeriod under a fixed Clock in the system zone, so "now" is a known
 * date and the expected start and end dates are exact.
 */
package biz.brarorex.pcng.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The period a scheduled report covers. */
class ReportSchedulePeriodDataTest {

    @Test
    void yearlyReportOnFirstOfMarchAfterALeapYearStartsOnFirstOfMarch() {
        ZoneId zone = ZoneId.systemDefault();
        // "Now" is 1 March 2025 at 10:00 local time.
        Clock clock = Clock.fixed(LocalDate.of(2025, 3, 1).atTime(10, 0).atZone(zone).toInstant(), zone);
        ReportSchedulePeriodData data = new ReportSchedulePeriodData(null, 0, null, "Mar-1", "0 0 3 * * ?",
                ReportSchedulePeriod.YEARLY, clock);

        Pair<Date, Date> period = data.getLastScheduleReportPeriod();

        // A yearly run on Mar-1, made on 1 March 2025, covers 1 March 2024 through the day before
        // the run, 28 February 2025.
        assertEquals(LocalDate.of(2024, 3, 1), DateTimeUtils.asLocalDate(period.get0()));
        assertEquals(LocalDate.of(2025, 2, 28), DateTimeUtils.asLocalDate(period.get1()));
    }

    @Test
    void monthlyReportBeforeItsDayOfMonthCoversThePeriodEndingLastMonth() {
        ZoneId zone = ZoneId.systemDefault();
        Clock clock = Clock.fixed(LocalDate.of(2025, 3, 1).atTime(10, 0).atZone(zone).toInstant(), zone);
        // The second argument, 2, is the day of the month the report runs on.
        ReportSchedulePeriodData data = new ReportSchedulePeriodData(null, 2, null, null, "0 0 3 * * ?",
                ReportSchedulePeriod.MONTHLY, clock);

        Pair<Date, Date> period = data.getLastScheduleReportPeriod();

        // Today is the 1st, before the 2nd, so the latest run day is 2 February and the period is
        // 2 January to 1 February.
        assertEquals(LocalDate.of(2025, 1, 2), DateTimeUtils.asLocalDate(period.get0()));
        assertEquals(LocalDate.of(2025, 2, 1), DateTimeUtils.asLocalDate(period.get1()));
    }
}
