/*
 * Provides the DAILY and HOURLY instances of a LocalizedEnum type, plus name lookup, a list and an
 * iterator that each hand this class to the base class.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

public class AccountSyncIntervalEnum extends LocalizedEnum
{
  public static final AccountSyncIntervalEnum DAILY = new AccountSyncIntervalEnum("DAILY");
  public static final AccountSyncIntervalEnum HOURLY = new AccountSyncIntervalEnum("HOURLY");

  protected AccountSyncIntervalEnum(String interval)
  {
    super(interval);
  }

  /**
   * The interval string is matched against the constant names, "DAILY" or "HOURLY".
   */
  public static AccountSyncIntervalEnum getEnum(String interval)
  {
    return (AccountSyncIntervalEnum) getEnum(AccountSyncIntervalEnum.class, interval);
  }

  public static List<AccountSyncIntervalEnum> getEnumList()
  {
    return getEnumList(AccountSyncIntervalEnum.class);
  }

  /**
   * Typed wrapper so callers can walk the constants without casting.
   */
  public static Iterator<AccountSyncIntervalEnum> iterator()
  {
    return iterator(AccountSyncIntervalEnum.class);
  }
}
