/*
 * LocalizedEnum with two transaction directions, CREDIT and DEBIT. Static helpers give lookup by
 * code, a map, a list and an iterator, each delegating to LocalizedEnum with this class.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class AccountTransactionDirection extends LocalizedEnum {

    public static final AccountTransactionDirection CREDIT = new AccountTransactionDirection("CREDIT");
    public static final AccountTransactionDirection DEBIT = new AccountTransactionDirection("DEBIT");
    private static final long serialVersionUID = 4431494101020878865L;

    protected AccountTransactionDirection(String code) {
        super(code);
    }

    /**
     * Takes the code, e.g. "DEBIT", and casts the generic lookup result.
     */
    public static AccountTransactionDirection getEnum(String code) {
        return (AccountTransactionDirection) getEnum(AccountTransactionDirection.class, code);
    }

    /**
     * String-keyed map of the constants, built by LocalizedEnum for this class.
     */
    public static Map<String, AccountTransactionDirection> getEnumMap() {
        return getEnumMap(AccountTransactionDirection.class);
    }

    public static List<AccountTransactionDirection> getEnumList() {
        return getEnumList(AccountTransactionDirection.class);
    }

    public static Iterator<AccountTransactionDirection> iterator() {
        return iterator(AccountTransactionDirection.class);
    }

}
