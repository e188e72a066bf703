/*
 * Provides the CREDIT and DEBIT instances of a LocalizedEnum type. Code lookup, a map, a list and
 * an iterator are typed wrappers that each forward this class to the base class.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used to indicate if the transaction was a debit or credit against the
 * account's balance.
 */
public class AccountTransactionDirection extends LocalizedEnum
{

  public static final AccountTransactionDirection CREDIT = new AccountTransactionDirection("CREDIT");
  public static final AccountTransactionDirection DEBIT = new AccountTransactionDirection("DEBIT");

  /**
   * Protected, so CREDIT and DEBIT are the only values created in this class.
   */
  protected AccountTransactionDirection(String code)
  {
    super(code);
  }

  public static AccountTransactionDirection getEnum(String code)
  {
    // The code must equal a constant's name, "CREDIT" or "DEBIT", for the lookup to match.
    return (AccountTransactionDirection) getEnum(AccountTransactionDirection.class, code);
  }

  /**
   * Returns the base class's String-keyed map for this class; use getEnum to look up a single
   * code.
   */
  public static Map<String, AccountTransactionDirection> getEnumMap()
  {
    return getEnumMap(AccountTransactionDirection.class);
  }

  public static List<AccountTransactionDirection> getEnumList()
  {
    return getEnumList(AccountTransactionDirection.class);
  }

  public static Iterator<AccountTransactionDirection> iterator()
  {
    return iterator(AccountTransactionDirection.class);
  }
}
