/*
 * Typed view over the parameter map inherited from Params, with one key constant per report
 * parameter. Each getter reads its key through the inherited typed lookups, and each setter stores
 * its value with setParam. The constructors are shortcuts that preset the sort, the row limit, the
 * report range or two comparison periods.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.StringDataUtils;

import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.tapestry.contrib.table.components.Table;

public class DataParams extends Params {

  public static final String FILTER = "filter";

  public static final String PARAM_FROM_DATE = "from-date";

  public static final String PARAM_TO_DATE = "to-date";

  public static final String PARAM_PERIOD_1_TO_DATE = "period-1-to-date";

  public static final String PARAM_PERIOD_1_FROM_DATE = "period-1-from-date";

  public static final String PARAM_PERIOD_2_TO_DATE = "period-2-to-date";

  public static final String PARAM_PERIOD_2_FROM_DATE = "period-2-from-date";

  public static final String PARAM_SHOW_PRINT_JOB_COMMENTS = "show-print-job-comments";

  public static final String PARAM_SORT_COL = "sort-col";

  public static final String PARAM_SORT_DESCENDING = "sort-desc";

  public static final String PARAM_MAX_ROWS = "max-rows";

  public DataParams() {
    super();
  }

  /**
   * All three keys are stored. A negative maxRows is stored as given, and getMaxRows later reads
   * it as -1.
   */
  public DataParams(String sortCol, boolean sortDescending, int maxRows) {
    setSortCol(sortCol);
    setSortDescending(sortDescending);
    setMaxRows(maxRows);
  }

  public DataParams(Date periodOneFromDate, Date periodOneToDate, Date periodTwoFromDate,
      Date periodTwoToDate) {
    setParamPeriodOneFromDate(periodOneFromDate);
    setParamPeriodOneToDate(periodOneToDate);
    setParamPeriodTwoFromDate(periodTwoFromDate);
    setParamPeriodTwoToDate(periodTwoToDate);
  }

  /**
   * The descending flag is always stored, so toString shows sort-desc=false even for ascending
   * order.
   */
  public DataParams(@Nullable String sortCol, boolean sortDescending) {
    setSortCol(sortCol);
    setSortDescending(sortDescending);
  }

  public DataParams(Date fromDate, Date toDate) {
    setFromDate(fromDate);
    setToDate(toDate);
  }

  @Nullable
  public Date getFromDate() {
    return getDate(PARAM_FROM_DATE);
  }

  public void setFromDate(@Nullable Date fromDate) {
    setParam(PARAM_FROM_DATE, fromDate);
  }

  @Nullable
  public Date getToDate() {
    return getDate(PARAM_TO_DATE);
  }

  public void setToDate(@Nullable Date toDate) {
    setParam(PARAM_TO_DATE, toDate);
  }

  @Nullable
  public Date getParamPeriodOneToDate() {
    return getDate(PARAM_PERIOD_1_TO_DATE);
  }

  public void setParamPeriodOneToDate(Date periodOneToDate) {
    setParam(PARAM_PERIOD_1_TO_DATE, periodOneToDate);
  }

  @Nullable
  public Date getParamPeriodTwoToDate() {
    return getDate(PARAM_PERIOD_2_TO_DATE);
  }

  public void setParamPeriodTwoToDate(Date periodTwoToDate) {
    setParam(PARAM_PERIOD_2_TO_DATE, periodTwoToDate);
  }

  @Nullable
  public Date getParamPeriodOneFromDate() {
    return getDate(PARAM_PERIOD_1_FROM_DATE);
  }

  public void setParamPeriodOneFromDate(Date periodOneFromDate) {
    setParam(PARAM_PERIOD_1_FROM_DATE, periodOneFromDate);
  }

  @Nullable
  public Date getParamPeriodTwoFromDate() {
    return getDate(PARAM_PERIOD_2_FROM_DATE);
  }

  public void setParamPeriodTwoFromDate(Date periodTwoFromDate) {
    setParam(PARAM_PERIOD_2_FROM_DATE, periodTwoFromDate);
  }

  public int getMaxRows() {
    Integer max = getInteger(PARAM_MAX_ROWS);
    // An absent limit and a negative limit both come back as -1, so setMaxRows(-5) reads as -1,
    // while 0 reads as 0.
    if (max != null && max >= 0) {
      return max;
    } else {
      return -1;
    }
  }

  public void setMaxRows(int maxRows) {
    setParam(PARAM_MAX_ROWS, maxRows);
  }

  public void setSortCol(@Nullable String sortCol) {
    setParam(PARAM_SORT_COL, sortCol);
  }

  @Nullable
  public String getSortCol() {
    return getString(PARAM_SORT_COL);
  }

  public void setSortDescending(boolean sortDescending) {
    setParam(PARAM_SORT_DESCENDING, sortDescending);
  }

  public boolean getSortDescending() {
    Boolean desc = getBoolean(PARAM_SORT_DESCENDING);
    // An unset flag reads as ascending.
    return desc != null && desc;
  }

  /**
   * Despite its getter name this returns nothing; it passes this object and the table to
   * ReportUtils.retrieveSortParams.
   */
  public void getSortParams(Table table) {
    ReportUtils.retrieveSortParams(this, table);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    for (Map.Entry<String, Object> e : getMap().entrySet()) {
      // Null values and empty strings are skipped, so an unset sort column leaves no entry.
      if (e.getValue() != null
          && !(e.getValue() instanceof String && ((String) e.getValue()).isEmpty())) {
        // ", " is added before every entry except the first. Entries follow the map's iteration
        // order.
        if (!sb.isEmpty()) {
          sb.append(", ");
        }
        sb.append(e.getKey());
        sb.append("=");
        // Dates and integers are formatted through StringDataUtils. Any other value uses its own
        // toString, so a Boolean prints as true or false.
        switch (e.getValue()) {
          case Date date -> sb.append(StringDataUtils.dateToString(date));
          case Integer i -> sb.append(StringDataUtils.intToString(i));
          case null, default -> sb.append(e.getValue());
        }
      }
    }

    return sb.toString();
  }


}
