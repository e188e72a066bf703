/*
 * LocalizedEnum with two constants, LIST and LIST_AND_PIN. They are looked up by code through
 * getEnum and listed through getEnumList, both of which delegate to LocalizedEnum with this class.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("serial")
public class AccountSecurityAppliesToEnum extends LocalizedEnum {

    public static final AccountSecurityAppliesToEnum LIST = new AccountSecurityAppliesToEnum("LIST");
    public static final AccountSecurityAppliesToEnum LIST_AND_PIN = new AccountSecurityAppliesToEnum("LIST_AND_PIN");
    private static final long serialVersionUID = 6588793565816489548L;

    protected AccountSecurityAppliesToEnum(final String name) {
        super(name);
    }

    /**
     * Annotated nullable, so callers should check the result before use rather than assume the
     * code matched a constant.
     */
    @Nullable()
    public static AccountSecurityAppliesToEnum getEnum(final String name) {
        return (AccountSecurityAppliesToEnum) getEnum(AccountSecurityAppliesToEnum.class, name);
    }

    public static List<AccountSecurityAppliesToEnum> getEnumList() {
        return getEnumList(AccountSecurityAppliesToEnum.class);
    }

}
