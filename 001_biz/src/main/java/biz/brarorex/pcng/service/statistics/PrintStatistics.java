package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.service.impl.RollingStatsUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.temporal.IsoFields;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shared logic for adding a reading into rolling per-period arrays indexed by distance from the
 * stats date.
 */
abstract class PrintStatistics {

  //----- Constants ------------------------------------------------------------------------------

  private static final int MONTHS_IN_A_YEAR = 12;  //How many months in 1 year


  //----- Abstract calculator method -------------------------------------------------------------

  /**
   * Update printer or user stats
   *
   * @param pages total number of pages
   * @param sheets total number of sheets
   * @param cost cost
   * @param timestamp stamp to use
   */
  abstract void updateStats(final int pages, final int sheets, final double cost,
                            final long timestamp);


  //----- Methods to update the stats ------------------------------------------------------------

  /**
   * Adds the value to the rolling stats at the index given by the distance, in the given calendar
   * field, between the stats date and the timestamp.
   *
   * @param stats          to be updated
   * @param value          added to array
   * @param atPointInArray timestamp of the reading, in millis since epoch
   * @param amount         the calendar field used to compute the index
   * @param except         exclusive upper bound of the index that may be updated
   */
  void updateRollingIntStats(RollingStatsUtils.RollingIntStats stats, int value, long atPointInArray, int amount, int except) {

    // A reading whose computed position falls outside [0, except) is dropped without error.
    final int updatePos = getIndexToBeEdited(stats.getDate(), atPointInArray, amount);  // Where we are adding this reading

    if (updatePos > -1 && updatePos < except) {
      stats.update(value, updatePos);
    }
  }

  /**
   * Adds the value to the rolling stats at the index given by the distance, in the given calendar
   * field, between the stats date and the timestamp.
   *
   * @param stats          to be updated
   * @param value          added to array
   * @param atPointInArray timestamp of the reading, in millis since epoch
   * @param amount         the calendar field used to compute the index
   * @param except         exclusive upper bound of the index that may be updated
   */
  void updateRollingDoubleStats(RollingStatsUtils.RollingDoubleStats stats, double value, long atPointInArray, int amount, int except) {

    // Same rule as for the int stats: a position outside [0, except) is dropped.
    final int updatePos = getIndexToBeEdited(stats.getDate(), atPointInArray, amount);  // Where we are adding this reading

    if (updatePos > -1 && updatePos < except) {
      stats.update(value, updatePos);
    }
  }


  //----- Private methods utility ----------------------------------------------------------------

  private int getIndexToBeEdited(Date statsDate, long atPointInArray, int amount) {
    // Position 0 is the same period as the stats date, and 1 is one period earlier. With the stats
    // date in March (MONTH 2) and the reading in January (0), the position is 2.
    int updatePos = getCalendarField(statsDate.getTime(), amount) - getCalendarField(atPointInArray, amount);
    final LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(statsDate.getTime()),
                                                       TimeZone.getDefault().toZoneId());

    // A negative position means the reading falls in the previous year, so wrap it around by the
    // length of that year in the given field.
    if (updatePos < 0) {
      // Example: stats date in February (1) and reading in November (10) gives -9, which becomes
      // 12 - 9 = 3. Fields other than the three below stay negative, and callers reject them.
      switch (amount){
        case Calendar.MONTH:
          updatePos = MONTHS_IN_A_YEAR + updatePos;
          break;
        case Calendar.WEEK_OF_YEAR:
          // The previous week-based year has 52 or 53 weeks.
          final int weeksInYear = Math.toIntExact(
                  IsoFields.WEEK_OF_WEEK_BASED_YEAR.rangeRefinedBy(date.minusYears(1)).getMaximum());
          updatePos = weeksInYear + updatePos;
          break;
        case Calendar.DAY_OF_YEAR:
          // 365 or 366 depending on the previous year.
          updatePos = Year.of(date.minusYears(1).getYear()).length() + updatePos;
          break;
        default:
          break;
      }
    }
    return updatePos;
  }

  /**
   * Get the amount in the given date field
   *
   * @param date   stored as millis since epoch
   * @param amount is the date field
   * @return part of date
   */
  private synchronized int getCalendarField(long date, int amount) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(date);
    return c.get(amount);
  }
}
