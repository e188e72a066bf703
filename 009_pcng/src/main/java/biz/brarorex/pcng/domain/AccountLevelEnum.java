package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * The account level, i.e. if this is PARENT then we are dealing with the parent level account, if SUB with a sub
 * account.
 */
public class AccountLevelEnum extends LocalizedEnum
{
  /**
   * PARENT is the parent level and SUB the sub-account level. getEnum resolves these exact name
   * strings.
   */
  public static final AccountLevelEnum PARENT = new AccountLevelEnum("PARENT");
  public static final AccountLevelEnum SUB    = new AccountLevelEnum("SUB");

  protected AccountLevelEnum(String name)
  {
    super(name);
  }

  public static AccountLevelEnum getEnum(String name)
  {
    return (AccountLevelEnum) getEnum(AccountLevelEnum.class, name);
  }

  public static List<AccountLevelEnum> getEnumList()
  {
    return getEnumList(AccountLevelEnum.class);
  }
}
