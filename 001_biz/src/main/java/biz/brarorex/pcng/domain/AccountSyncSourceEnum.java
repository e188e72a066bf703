/*
 * LocalizedEnum with three sync-source constants: NONE, TEXT_FILE and DIRECTORY. Static lookup,
 * list and iterator helpers pass this class to LocalizedEnum's generic versions and cast or type
 * the result.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class AccountSyncSourceEnum extends LocalizedEnum {

    public static final AccountSyncSourceEnum NONE = new AccountSyncSourceEnum("NONE");
    public static final AccountSyncSourceEnum TEXT_FILE = new AccountSyncSourceEnum("TEXT_FILE");
    public static final AccountSyncSourceEnum DIRECTORY = new AccountSyncSourceEnum("DIRECTORY");
    private static final long serialVersionUID = 6293836224797865225L;

    protected AccountSyncSourceEnum(String syncSourceType) {
        super(syncSourceType);
    }

    /**
     * Takes the constant's code string, e.g. "TEXT_FILE", and casts the generic lookup result to
     * this type.
     */
    public static AccountSyncSourceEnum getEnum(String syncSourceType) {
        return (AccountSyncSourceEnum) getEnum(AccountSyncSourceEnum.class, syncSourceType);
    }

    public static List<AccountSyncSourceEnum> getEnumList() {
        return getEnumList(AccountSyncSourceEnum.class);
    }

    public static Iterator<AccountSyncSourceEnum> iterator() {
        return iterator(AccountSyncSourceEnum.class);
    }

}
