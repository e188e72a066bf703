/*
 * Supplies two date ranges to compare in reports: period one is the earlier range and period two
 * the later one. PAST2MONTHS compares the month before last with last month. PAST2WEEKS compares
 * the week before last with last week, passing DayOfWeek.SUNDAY to the week helpers. ADHOC
 * compares last month a year earlier with last month. Every bound is computed from the current
 * clock at call time, so calls that straddle a month or week change can return ranges that do not
 * line up.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocalizedEnum;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

public class ReportPeriodComparisonEnum extends LocalizedEnum {

  public static final ReportPeriodComparisonEnum ADHOC = new ReportPeriodComparisonEnum("ADHOC");
  public static final ReportPeriodComparisonEnum PAST2MONTHS = new ReportPeriodComparisonEnum(
      "PAST2MONTHS");
  public static final ReportPeriodComparisonEnum PAST2WEEKS = new ReportPeriodComparisonEnum(
      "PAST2WEEKS");

  private static final long serialVersionUID = 3790031274682100901L;

  public ReportPeriodComparisonEnum(String reportPeriod) {
    super(reportPeriod);
  }

  public static ReportPeriodComparisonEnum getEnum(String reportPeriod) {
    return (ReportPeriodComparisonEnum) getEnum(ReportPeriodComparisonEnum.class, reportPeriod);
  }

  public static List<ReportPeriodComparisonEnum> getEnumList() {
    return getEnumList(ReportPeriodComparisonEnum.class);
  }

  /**
   * Returns the date which corresponds to the end of period one.
   */
  public Date getPeriodOneToDate() {
    // Each branch returns an end-of-period moment from the helpers below. An instance that is none
    // of the three constants, possible through the public constructor, yields null.
    if (this == PAST2MONTHS) {
      return getLastToLastMonthEnd();
    }
    else if (this == PAST2WEEKS) {
      return getLastSecondOfLastToLastFullWeek();
    }
    else if (this == ADHOC) {
      return getLastYearLastMonthEnd();
    }

    return null;
  }

  /**
   * Returns the date which corresponds to the start of period one.
   */
  public Date getPeriodOneFromDate() {
    if (this == PAST2MONTHS) {
      return getLastToLastMonthStart();
    }
    else if (this == PAST2WEEKS) {
      // start of the week before last week
      LocalDate lastWeekStart = DateTimeUtils.getStartDateOfLastWeek(
          LocalDate.now(), DayOfWeek.SUNDAY).toLocalDate();
      // Applies getStartDateOfLastWeek twice: the first call gives last week's start, and calling
      // it again from that date steps one more week back.
      return DateTimeUtils.asDateTime(DateTimeUtils
          .getStartDateOfLastWeek(lastWeekStart, DayOfWeek.SUNDAY));
    }
    else if (this == ADHOC) {
      return getLastYearLastMonthStart();
    }

    return null;
  }

  public static Date getLastToLastMonthEnd() {
    // Applies a -2 month offset from now. Called on a day in May, the month used is March, and the
    // result is the last second of its last day.
    Date lastToLastMonth = DateTimeUtils.addMonth(new Date(), -2);
    Date d = DateTimeUtils.getLastDayOfMonth(lastToLastMonth);
    return DateTimeUtils.getLastSecondOfDay(d);
  }

  public Date getPeriodTwoToDate() {
    if (this == PAST2MONTHS) {
      return getLastMonthEnd();
    }
    else if (this == PAST2WEEKS) {
      // Period two ends where last week ends, one week after the end of period one.
      return DateTimeUtils.asDateTime(DateTimeUtils.getEndDateOfLastWeek(LocalDate.now(),
          DayOfWeek.SUNDAY));
    }
    else if (this == ADHOC) {
      return getLastMonthEnd();
    }

    return null;
  }

  public Date getPeriodTwoFromDate() {
    if (this == PAST2MONTHS) {
      return getLastMonthStart();
    }
    else if  (this == PAST2WEEKS) {
      return DateTimeUtils.asDateTime(DateTimeUtils
          .getStartDateOfLastWeek(LocalDate.now(), DayOfWeek.SUNDAY));
    }
    else if (this == ADHOC) {
      return getLastMonthStart();
    }

    return null;
  }

  public static Date getLastSecondOfLastToLastFullWeek() {
    // Mirrors the start calculation: last week's end date is fed back into getEndDateOfLastWeek to
    // reach the end of the week before it.
    LocalDate lastWeekEnd = DateTimeUtils.getEndDateOfLastWeek(
        LocalDate.now(), DayOfWeek.SUNDAY).toLocalDate();
    return DateTimeUtils.asDateTime(DateTimeUtils.getEndDateOfLastWeek(
        lastWeekEnd, DayOfWeek.SUNDAY));
  }

  public static Date getLastMonthStart() {
    Date lastMonth = DateTimeUtils.addMonth(new Date(), -1);
    return DateTimeUtils.getFirstDayOfMonth(lastMonth);
  }

  public static Date getLastToLastMonthStart() {
    Date lastToLastMonth = DateTimeUtils.addMonth(new Date(), -2);
    return DateTimeUtils.getFirstDayOfMonth(lastToLastMonth);
  }

  public static Date getLastMonthEnd() {
    Date lastMonth = DateTimeUtils.addMonth(new Date(), -1);
    Date d = DateTimeUtils.getLastDayOfMonth(lastMonth);
    return DateTimeUtils.getLastSecondOfDay(d);
  }

  public static Date getLastYearLastMonthStart() {
    Date lastMonthStart = getLastMonthStart();
    // Shifts last month's first day back a year. Run in May, this gives the first day of April in
    // the previous year.
    return DateTimeUtils.addYear(lastMonthStart, -1);
  }

  public static Date getLastYearLastMonthEnd() {
    Date lastYearMonthStart = getLastYearLastMonthStart();
    // Derives the end from the shifted start rather than shifting getLastMonthEnd, so the month
    // length is taken in the earlier year. For example, February gets that year's own last day,
    // leap or not.
    Date d = DateTimeUtils.getLastDayOfMonth(lastYearMonthStart);
    return DateTimeUtils.getLastSecondOfDay(d);
  }
}
