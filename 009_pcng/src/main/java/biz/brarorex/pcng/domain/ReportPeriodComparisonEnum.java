/*
 * Supplies the two date ranges compared on a report comparison page: for each of three constants,
 * period one is the earlier range and period two the later one, each with a from and a to date.
 * The four period getters pick a case by identity comparison with the constants and delegate to
 * static helpers that shift the current time through DateTimeUtils. Any instance other than the
 * three constants gets null from every getter. Each helper reads the clock on its own, so a from
 * date and a to date fetched on either side of midnight at a month or week boundary can belong to
 * different periods.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Date;
import java.util.List;

/**
 * Represents the settings the user sets in the report comparison page.
 */
public class ReportPeriodComparisonEnum extends LocalizedEnum {

  /**
   * ADHOC compares last month with the same month one year earlier.
   */
  public static final ReportPeriodComparisonEnum ADHOC = 
    new ReportPeriodComparisonEnum("ADHOC");
  
  /**
   * PAST2MONTHS compares the month two months back (period one) with last month (period two).
   */
  public static final ReportPeriodComparisonEnum PAST2MONTHS = 
    new ReportPeriodComparisonEnum("PAST2MONTHS");
  
  /**
   * PAST2WEEKS compares a range that ends one full week before the last full week (period one)
   * with the last full week itself (period two).
   */
  public static final ReportPeriodComparisonEnum PAST2WEEKS = 
    new ReportPeriodComparisonEnum("PAST2WEEKS");
  
  public ReportPeriodComparisonEnum(final String reportPeriod) {
    super(reportPeriod);
  }

  public static ReportPeriodComparisonEnum getEnum(final String reportPeriod) {
    return (ReportPeriodComparisonEnum) getEnum(
                ReportPeriodComparisonEnum.class, reportPeriod );
  }

  public static List<ReportPeriodComparisonEnum> getEnumList() {
    return getEnumList(ReportPeriodComparisonEnum.class);
  }

  public Date getPeriodOneToDate() {
    if (this == PAST2MONTHS ){
      return getLastToLastMonthEnd();         
    } else if (this == PAST2WEEKS ) {
      return getLastSecondOfLastToLastFullWeek();
    } else if (this == ADHOC) {
      return getLastYearLastMonthEnd();
    }
    return null;
  }

  public Date getPeriodOneFromDate() {
    if (this == PAST2MONTHS ){
      return getLastToLastMonthStart();
    } else if (this == PAST2WEEKS ) {
      return DateTimeUtils.getStartOfLastFullFortnight(new Date());
    } else if (this == ADHOC) {
      return getLastYearLastMonthStart();
    }
    return null;
  }
  
  /**
   * Moves now back two months, takes the last day of that month and then its last second, so the
   * end bound covers that whole final day.
   */
  public static Date getLastToLastMonthEnd(){

    final Date lastToLastMonth = DateTimeUtils.addMonth(new Date(), -2); 
    final Date d = DateTimeUtils.getLastDayOfMonth(lastToLastMonth);
    return DateTimeUtils.getLastSecondOfDay(d);
  }
  
  public Date getPeriodTwoToDate() {
    if (this == PAST2MONTHS ){
      return getLastMonthEnd();
    } else if (this == PAST2WEEKS  ) {
      return DateTimeUtils.getLastSecondOfLastFullWeek(new Date());
    }  else if (this == ADHOC  ) {
      return getLastMonthEnd();
    }
    return null;
  }

  public Date getPeriodTwoFromDate() {
    if (this == PAST2MONTHS ){
      return getLastMonthStart();
    } else if (this == PAST2WEEKS  ) {
      return DateTimeUtils.getStartOfLastFullWeek(new Date());
    }  else if (this == ADHOC  ) {
      return getLastMonthStart();
    }
    return null;
  }
  
  /**
   * Calls getLastSecondOfLastFullWeek twice, feeding the first result back in. The second call
   * therefore measures from the end of the last full week instead of from now, which puts the
   * result one week before the PAST2WEEKS period-two end.
   */
  public static Date getLastSecondOfLastToLastFullWeek() {
    final Date lastWeekEnd = 
                  DateTimeUtils.getLastSecondOfLastFullWeek(new Date());
    return DateTimeUtils.getLastSecondOfLastFullWeek(lastWeekEnd);
  }
  
  public static Date getLastMonthStart() {
    final Date lastMonth = DateTimeUtils.addMonth(new Date(), -1);
    return DateTimeUtils.getFirstDayOfMonth(lastMonth);
  }

  public static Date getLastToLastMonthStart() {
    final Date lastToLastMonth = DateTimeUtils.addMonth(new Date(), -2);
    return DateTimeUtils.getFirstDayOfMonth(lastToLastMonth);
  }
  
  public static Date getLastMonthEnd() {
    final Date lastMonth = DateTimeUtils.addMonth(new Date(), -1);
    final Date d = DateTimeUtils.getLastDayOfMonth(lastMonth);
    return DateTimeUtils.getLastSecondOfDay(d);
  }
  
  public static Date getLastYearLastMonthStart() {
    final Date lastMonthStart = getLastMonthStart();
    final Date d = DateTimeUtils.addYear(lastMonthStart, -1);
    return d;
  }
  
  /**
   * Derives the end from the year-shifted start rather than shifting last month's end back a year,
   * so the last day is taken within the earlier year's own month, for example a February that has
   * 28 days in that year.
   */
  public static Date getLastYearLastMonthEnd() {
    final Date lastYearMonthStart = getLastYearLastMonthStart();
    final Date d = DateTimeUtils.getLastDayOfMonth(lastYearMonthStart);
    return DateTimeUtils.getLastSecondOfDay(d);
  }
  

}
