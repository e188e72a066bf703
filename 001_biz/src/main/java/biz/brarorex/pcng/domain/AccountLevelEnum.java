/*
 * LocalizedEnum with two account-level constants, PARENT and SUB. Static helpers pass this class
 * to LocalizedEnum's generic lookup and list methods.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

@SuppressWarnings("serial")
public class AccountLevelEnum extends LocalizedEnum {

    public static final AccountLevelEnum PARENT = new AccountLevelEnum("PARENT");
    public static final AccountLevelEnum SUB = new AccountLevelEnum("SUB");
    private static final long serialVersionUID = 4593912546122738416L;

    protected AccountLevelEnum(final String levelName) {
        super(levelName);
    }

    /**
     * Casts the generic lookup result. The argument is the constant's code, such as "SUB".
     */
    public static AccountLevelEnum getEnum(final String levelName) {
        return (AccountLevelEnum) getEnum(AccountLevelEnum.class, levelName);
    }

    @SuppressWarnings("unused")
    public static List<AccountLevelEnum> getEnumList() {
        return getEnumList(AccountLevelEnum.class);
    }

}
