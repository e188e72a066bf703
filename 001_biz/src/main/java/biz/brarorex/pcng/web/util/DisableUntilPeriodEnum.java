/*
 * Defines a fixed set of named periods, built on LocalizedEnum, and turns a chosen period into the
 * moment it ends. Lookup and listing pass this class to the LocalizedEnum static helpers.
 * toLocalDateTimeValue reads the current clock to compute the end time, and toDateValue converts
 * that result to a Date; a null result means there is no end time.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisableUntilPeriodEnum extends LocalizedEnum {
  private static final Logger logger = LoggerFactory.getLogger(DisableUntilPeriodEnum.class);

  public static final DisableUntilPeriodEnum NOT_DISABLED =
      new DisableUntilPeriodEnum("NOT_DISABLED");

  public static final DisableUntilPeriodEnum NEXT_10_MIN =
      new DisableUntilPeriodEnum("NEXT_10_MIN");

  public static final DisableUntilPeriodEnum NEXT_30_MIN =
      new DisableUntilPeriodEnum("NEXT_30_MIN");

  public static final DisableUntilPeriodEnum NEXT_HOUR = new DisableUntilPeriodEnum("NEXT_HOUR");

  public static final DisableUntilPeriodEnum UNTIL_TOMORROW =
      new DisableUntilPeriodEnum("UNTIL_TOMORROW");

  public static final DisableUntilPeriodEnum ONE_WEEK = new DisableUntilPeriodEnum("ONE_WEEK");

  public static final DisableUntilPeriodEnum TWO_WEEKS = new DisableUntilPeriodEnum("TWO_WEEKS");

  public static final DisableUntilPeriodEnum ONE_MONTH = new DisableUntilPeriodEnum("ONE_MONTH");

  public static final DisableUntilPeriodEnum INDEFINITELY =
      new DisableUntilPeriodEnum("INDEFINITELY");

  private static final long serialVersionUID = -1427591354274967876L;

  protected DisableUntilPeriodEnum(String period) {
    super(period);
  }

  public static DisableUntilPeriodEnum getEnum(String period) {
    return (DisableUntilPeriodEnum) getEnum(DisableUntilPeriodEnum.class, period);
  }

  public static Map<String, DisableUntilPeriodEnum> getEnumMap() {
    return getEnumMap(DisableUntilPeriodEnum.class);
  }

  public static List<DisableUntilPeriodEnum> getEnumList() {
    return getEnumList(DisableUntilPeriodEnum.class);
  }

  public static Iterator<DisableUntilPeriodEnum> iterator() {
    return iterator(DisableUntilPeriodEnum.class);
  }

  /**
   * {@link #toLocalDateTimeValue} as a date in the JVM default zone.
   */
  @Nullable
  public static Date toDateValue(@Nullable DisableUntilPeriodEnum enumVal) {
    LocalDateTime value = toLocalDateTimeValue(enumVal);
    // The same system default zone as LocalDateTime.now() maps the local time back to an instant,
    // so the Date matches the computed wall-clock moment.
    return value == null ? null : Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
  }

  @Nullable
  public static LocalDateTime toLocalDateTimeValue(@Nullable DisableUntilPeriodEnum enumVal) {
    // Null, NOT_DISABLED and INDEFINITELY all return null, so a caller cannot tell "not disabled"
    // from "disabled forever" by the result alone.
    if (enumVal == null
        || enumVal.equals(NOT_DISABLED)
        || enumVal.equals(DisableUntilPeriodEnum.INDEFINITELY)) {
      return null;
    } else if (enumVal.equals(NEXT_10_MIN)) {
      // Relative periods add to the current local time: 12:55 plus 10 minutes gives 13:05.
      return LocalDateTime.now().plusMinutes(10);
    } else if (enumVal.equals(NEXT_30_MIN)) {
      return LocalDateTime.now().plusMinutes(30);
    } else if (enumVal.equals(NEXT_HOUR)) {
      return LocalDateTime.now().plusHours(1);
    } else if (enumVal.equals(UNTIL_TOMORROW)) {
      // This is the last millisecond of today, not a time on the next day: a call at 14:05 gives
      // 23:59:59.999 on the same date.
      return LocalDate.now().atTime(23, 59, 59, 999000000);
    } else if (enumVal.equals(ONE_WEEK)) {
      return LocalDateTime.now().plusDays(7);
    } else if (enumVal.equals(TWO_WEEKS)) {
      return LocalDateTime.now().plusDays(14);
    } else if (enumVal.equals(ONE_MONTH)) {
      // plusMonths clamps to the end of the target month, so January 31 becomes February 28 or 29.
      return LocalDateTime.now().plusMonths(1);
    }
    // Reached by any value that matches none of the constants above, such as an instance of a
    // subclass made through the protected constructor. That value is logged and gets no end time.
    logger.error("Invalid DisableUntilPeriodEnum value: {}", enumVal);
    return null;
  }
}
