/*
 * Provides the NONE, TEXT_FILE and DIRECTORY instances of a LocalizedEnum type. Typed name lookup,
 * list and iterator methods each forward this class to the base class.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

public class AccountSyncSourceEnum extends LocalizedEnum
{
  public static final AccountSyncSourceEnum NONE = new AccountSyncSourceEnum("NONE");
  public static final AccountSyncSourceEnum TEXT_FILE = new AccountSyncSourceEnum("TEXT_FILE");
  public static final AccountSyncSourceEnum DIRECTORY = new AccountSyncSourceEnum("DIRECTORY");

  /**
   * Protected, so the three constants below are the values created in this class.
   */
  protected AccountSyncSourceEnum(String syncSourceType)
  {
    super(syncSourceType);
  }

  public static AccountSyncSourceEnum getEnum(String syncSourceType)
  {
    // The given string must equal one of the constant names, for example "TEXT_FILE", for the
    // lookup to match.
    return (AccountSyncSourceEnum) getEnum(AccountSyncSourceEnum.class, syncSourceType);
  }

  public static List<AccountSyncSourceEnum> getEnumList()
  {
    return getEnumList(AccountSyncSourceEnum.class);
  }

  /**
   * Typed wrapper so callers can iterate the constants without casting.
   */
  public static Iterator<AccountSyncSourceEnum> iterator()
  {
    return iterator(AccountSyncSourceEnum.class);
  }
}
