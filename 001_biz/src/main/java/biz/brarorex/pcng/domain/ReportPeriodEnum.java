/*
 * Maps report filter periods to lower and upper bound dates computed from the current clock. Only
 * PREVIOUSMONTH and YESTERDAY have an upper bound; getToDate returns null for the other periods.
 * ADHOC starts from the same 30-days-ago default as LAST30DAYS.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Date;
import java.util.List;

/**
 * Defines the common time periods which can be used in the
 * report filter selection.
 *
 */
public class ReportPeriodEnum extends LocalizedEnum {

  public static final ReportPeriodEnum LAST30DAYS = new ReportPeriodEnum("LAST30DAYS");
  public static final ReportPeriodEnum PREVIOUSMONTH =
      new ReportPeriodEnum("PREVIOUSMONTH");
  public static final ReportPeriodEnum LAST7DAYS = new ReportPeriodEnum("LAST7DAYS");
  public static final ReportPeriodEnum TODAY = new ReportPeriodEnum("TODAY");
  public static final ReportPeriodEnum YESTERDAY = new ReportPeriodEnum("YESTERDAY");
  public static final ReportPeriodEnum ADHOC = new ReportPeriodEnum("ADHOC");
  
  private static final long serialVersionUID = -2855852500224332166L;

  public ReportPeriodEnum(String reportPeriod) {
    super(reportPeriod);
  }

  public static ReportPeriodEnum getEnum(String reportPeriod) {
    return (ReportPeriodEnum) getEnum(ReportPeriodEnum.class, reportPeriod);
  }

  public static List<ReportPeriodEnum> getEnumList() {
    return getEnumList(ReportPeriodEnum.class);
  }
  
  /**
   * Returns the date which corresponds to the upper bound the period.
   */
  public Date getToDate() {
    if (this == PREVIOUSMONTH) {
      return getLastMonthEnd();
    } else if (this == YESTERDAY) {
      // daysAgo(1) truncates to midnight, and getLastSecondOfDay then moves to the end of that
      // day. Paired with getFromDate, YESTERDAY therefore spans exactly one calendar day.
      return DateTimeUtils.getLastSecondOfDay(daysAgo(1));
    }
    return null;
  }

  /**
   * Returns the date which corresponds to the lower bound the period.
   */
  
  public Date getFromDate() {
    if (this == LAST30DAYS) {
      return daysAgo(30);
    }  else if (this == PREVIOUSMONTH) {
      return getLastMonthStart();
    } else if (this == LAST7DAYS) {
      return daysAgo(7);
    } else if (this == TODAY) {
      return getFirstSecondOfToday();
    } else if (this == YESTERDAY) {
      return daysAgo(1);
    } else if (this == ADHOC) {
      // ADHOC gets the same starting default as LAST30DAYS.
      return daysAgo(30);
    }

    return null;
  }

  public static Date daysAgo(int days) {
    // Counts back from now, then truncates the time. For example, daysAgo(7) called at 15:00 gives
    // midnight at the start of the day seven days earlier, so the range includes all of that day.
    Date d = DateTimeUtils.addDays(new Date(), -days);
    d = DateTimeUtils.truncateTime(d);
    return d;
  }

  public static Date getLastMonthStart() {
    Date lastMonth = DateTimeUtils.addMonth(new Date(), -1);
    return DateTimeUtils.getFirstDayOfMonth(lastMonth);
  }

  public static Date getLastMonthEnd() {
    Date lastMonth = DateTimeUtils.addMonth(new Date(), -1);
    Date d = DateTimeUtils.getLastDayOfMonth(lastMonth);
    return DateTimeUtils.getLastSecondOfDay(d);
  }

  public static Date getFirstSecondOfToday() {
    // Midnight at the start of today. TODAY has no matching upper bound from getToDate.
    return DateTimeUtils.truncateTime(new Date());
  }
}
