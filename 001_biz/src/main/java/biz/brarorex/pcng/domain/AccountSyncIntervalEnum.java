/*
 * LocalizedEnum constants DAILY and HOURLY. The static lookup, list and iterator helpers delegate
 * to LocalizedEnum's generic versions, passing this class and casting or typing the result.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

/**
 * The valid intervals at which an account sync can be performed.
 */
@SuppressWarnings("serial")
public class AccountSyncIntervalEnum extends LocalizedEnum {

    public static final AccountSyncIntervalEnum DAILY = new AccountSyncIntervalEnum("DAILY");
    public static final AccountSyncIntervalEnum HOURLY = new AccountSyncIntervalEnum("HOURLY");
    private static final long serialVersionUID = 5351426959070812789L;

    protected AccountSyncIntervalEnum(String interval) {
        super(interval);
    }

    /**
     * Takes the constant's code, e.g. "HOURLY", and casts the generic lookup result to this type.
     */
    public static AccountSyncIntervalEnum getEnum(String interval) {
        return (AccountSyncIntervalEnum) getEnum(AccountSyncIntervalEnum.class, interval);
    }

    public static List<AccountSyncIntervalEnum> getEnumList() {
        return getEnumList(AccountSyncIntervalEnum.class);
    }

    /**
     * Typed iterator over the constants, delegating to LocalizedEnum with this class.
     */
    public static Iterator<AccountSyncIntervalEnum> iterator() {
        return iterator(AccountSyncIntervalEnum.class);
    }

}
