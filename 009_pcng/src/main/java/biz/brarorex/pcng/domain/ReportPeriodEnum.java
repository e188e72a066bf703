/*
 * Turns a date-range choice from the report date range page into a start date, and for
 * PREVIOUSMONTH only an end date, both computed from the current time when asked. Every constant
 * except PREVIOUSMONTH returns null from getToDate. Instances other than the five constants get
 * null from both getters.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Date;
import java.util.List;

/**
 * Represents the settings the user sets in the report date range page.
 */
public class ReportPeriodEnum extends LocalizedEnum {
  
  public static final ReportPeriodEnum LAST30DAYS = new ReportPeriodEnum(
      "LAST30DAYS");

  public static final ReportPeriodEnum PREVIOUSMONTH = new ReportPeriodEnum(
      "PREVIOUSMONTH");

  public static final ReportPeriodEnum LAST7DAYS = new ReportPeriodEnum(
      "LAST7DAYS");

  public static final ReportPeriodEnum TODAY = new ReportPeriodEnum(
      "TODAY");

  public static final ReportPeriodEnum ADHOC= new ReportPeriodEnum(
      "ADHOC");
  
  public ReportPeriodEnum(final String reportPeriod) {
    super(reportPeriod);
  }

  public static ReportPeriodEnum getEnum(final String reportPeriod) {
    return (ReportPeriodEnum) getEnum(ReportPeriodEnum.class, reportPeriod);
  }

  public static List<ReportPeriodEnum> getEnumList() {
    return getEnumList(ReportPeriodEnum.class);
  }

  public Date getToDate() {
    if (this == PREVIOUSMONTH) {
      return getLastMonthEnd();
    }
    return null;
  }

  public Date getFromDate() {
    if (this == LAST30DAYS) {
      return daysAgo(30);
    } else if (this == PREVIOUSMONTH) {
      return getLastMonthStart();
    } else if (this == LAST7DAYS) {
      return daysAgo(7);
    } else if (this == TODAY) {
      return getFirstSecondOfToday();
    } else if (this == ADHOC) {
      // ADHOC starts at the same point as LAST30DAYS.
      return daysAgo(30);
    }
    return null;
  }
  
  /**
   * Subtracts whole days from now and then truncates the time part. For example, daysAgo(7)
   * returns the same value at any hour of a given day: the time-truncated date seven days earlier.
   */
  public static Date daysAgo(final int days) {
    Date d = new Date();
    d = DateTimeUtils.addDays(d, -days);
    d = DateTimeUtils.truncateTime(d);
    return d;
  }

  public static Date getLastMonthStart() {
    final Date lastMonth = DateTimeUtils.addMonth(new Date(), -1);
    return DateTimeUtils.getFirstDayOfMonth(lastMonth);
  }

  /**
   * Goes back one month, takes that month's last day and then its last second, so the
   * PREVIOUSMONTH range includes the whole final day.
   */
  public static Date getLastMonthEnd() {
    final Date lastMonth = DateTimeUtils.addMonth(new Date(), -1);
    final Date d = DateTimeUtils.getLastDayOfMonth(lastMonth);
    return DateTimeUtils.getLastSecondOfDay(d);
  }
  
  public static Date getFirstSecondOfToday() {
    return DateTimeUtils.truncateTime(new Date());
  }

  
}
