/*
 * Typed access to the generic Params key-value map for report query settings: a date range, two
 * comparison periods, the sort column and direction, and a row limit. The constructors set common
 * combinations through the setters. Getters read values back by the string key constants and
 * return defaults when an entry is absent. toString renders the non-empty entries as key=value
 * pairs.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.StringDataUtils;

import java.util.Date;
import java.util.Map;

import org.apache.tapestry.contrib.table.components.Table;

public class DataParams extends Params {
  /**
   * These constants are the map keys that values are stored and read under; the getters, the
   * setters and the toString output all depend on them.
   */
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
  }

  /**
   * Sets the sort settings and the row limit; the date entries are left unset.
   */
  public DataParams(String sortCol, boolean sortDescending, int maxRows) {
    setSortCol(sortCol);
    setSortDescending(sortDescending);
    
    setMaxRows(maxRows);
  }
  
  /**
   * Sets only the two period ranges; the plain from and to dates stay unset.
   */
  public DataParams(Date periodOneFromDate, Date periodOneToDate,
                    Date periodTwoFromDate, Date periodTwoToDate) {
    setParamPeriodOneFromDate(periodOneFromDate);
    setParamPeriodOneToDate(periodOneToDate);
    setParamPeriodTwoFromDate(periodTwoFromDate);
    setParamPeriodTwoToDate(periodTwoToDate);
  }

  public DataParams(String sortCol, boolean sortDescending) {
    setSortCol(sortCol);
    setSortDescending(sortDescending);
  }
  
  public DataParams(Date fromDate, Date toDate) {
    setFromDate(fromDate);
    setToDate(toDate);
  }
  
  public Date getFromDate() {
    return getDate(PARAM_FROM_DATE);
  }

  public void setFromDate(Date fromDate) {
    setParam(PARAM_FROM_DATE, fromDate);
  }
  
  public Date getToDate() {
    return getDate(PARAM_TO_DATE);
  }

  public void setToDate(Date toDate) {
    setParam(PARAM_TO_DATE, toDate);
  }
  
  public Date getParamPeriodOneToDate() {
    return getDate(PARAM_PERIOD_1_TO_DATE);
  }
  
  public void setParamPeriodOneToDate(Date periodOneToDate) {
    setParam(PARAM_PERIOD_1_TO_DATE, periodOneToDate);
  }
  
  public Date getParamPeriodTwoToDate() {
    return getDate(PARAM_PERIOD_2_TO_DATE);
  }
  
  public void setParamPeriodTwoToDate(Date periodTwoToDate) {
    setParam(PARAM_PERIOD_2_TO_DATE, periodTwoToDate);
  }
  
  public Date getParamPeriodOneFromDate() {
    return getDate(PARAM_PERIOD_1_FROM_DATE);
  }
  
  public void setParamPeriodOneFromDate(Date periodOneFromDate) {
    setParam(PARAM_PERIOD_1_FROM_DATE, periodOneFromDate);
  }
  
  public Date getParamPeriodTwoFromDate() {
    return getDate(PARAM_PERIOD_2_FROM_DATE);
  }
  
  public void setParamPeriodTwoFromDate(Date periodTwoFromDate) {
    setParam(PARAM_PERIOD_2_FROM_DATE, periodTwoFromDate);
  }
  
  /**
   * An absent or negative limit is returned as -1, so a stored -5 gives -1 while a stored 0 gives
   * 0.
   */
  public int getMaxRows() {
    final Integer max = getInteger(PARAM_MAX_ROWS);
    if (max == null || max < 0) {
      return -1;
    }
    return max.intValue();
  }
  
  public void setMaxRows(int maxRows) {
    setParam(PARAM_MAX_ROWS, maxRows);
  }
  
  public void setSortCol(String sortCol) {
    setParam(PARAM_SORT_COL, sortCol);
  }

  public String getSortCol() {
    return getString(PARAM_SORT_COL);
  }
  
  public void setSortDescending(boolean sortDescending) {
    // The flag is stored as a Boolean object so that getBoolean can read it back.
    setParam(PARAM_SORT_DESCENDING, Boolean.valueOf(sortDescending));
  }
  
  /**
   * When no direction has been stored, the sort is treated as ascending.
   */
  public boolean getSortDescending() {
    final Boolean desc = getBoolean(PARAM_SORT_DESCENDING); 
    if (desc == null) {
      return false;
    }
    return desc.booleanValue();
  }
  
  /**
   * Returns nothing; it passes this object and the table to ReportUtils.retrieveSortParams.
   */
  public void getSortParams(Table table) {
    ReportUtils.retrieveSortParams(this, table);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : getMap().entrySet()) {
      // Null values and empty strings are skipped entirely, so their keys do not appear in the
      // output.
      if (e.getValue() != null && !(e.getValue() instanceof String && 
          ((String) e.getValue()).length() == 0)) {
        
        // ", " is placed only between entries, giving output such as sort-col=name, sort-desc=true
        // in the map's iteration order.
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(e.getKey());
        sb.append("=");
        
        if (e.getValue() instanceof String) {
          sb.append(e.getValue());  
        } else if (e.getValue() instanceof Date) {
          sb.append(StringDataUtils.dateToString((Date)e.getValue()));
        } else if (e.getValue() instanceof Integer) {
          sb.append(StringDataUtils.intToString(((Integer)e.getValue()).intValue()));
        } else {
          sb.append(e.getValue());
        }
      }
    }
    return sb.toString();
  }
}
