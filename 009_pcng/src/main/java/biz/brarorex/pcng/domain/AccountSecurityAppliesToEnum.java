/*
 * Defines the fixed LIST and LIST_AND_PIN instances of a LocalizedEnum type, with typed lookup and
 * listing that pass this class to the base class as the key.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * This represents to what level a particular setting applies. The levels available are
 * LIST and LIST_AND_PIN.
 */
public class AccountSecurityAppliesToEnum extends LocalizedEnum
{
  public static final AccountSecurityAppliesToEnum LIST     = new AccountSecurityAppliesToEnum("LIST");
  public static final AccountSecurityAppliesToEnum LIST_AND_PIN = new AccountSecurityAppliesToEnum("LIST_AND_PIN");

  /**
   * Protected, so new values come only from the constants here or from subclasses.
   */
  protected AccountSecurityAppliesToEnum(String name)
  {
    super(name);
  }

  public static AccountSecurityAppliesToEnum getEnum(String name)
  {
    // The base lookup result is cast to this type; the name must match a constant's name, such as
    // "LIST".
    return (AccountSecurityAppliesToEnum) getEnum(AccountSecurityAppliesToEnum.class, name);
  }

  public static List<AccountSecurityAppliesToEnum> getEnumList()
  {
    return getEnumList(AccountSecurityAppliesToEnum.class);
  }
}
