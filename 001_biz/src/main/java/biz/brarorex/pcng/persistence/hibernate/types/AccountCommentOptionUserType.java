/*
 * Adapts CommonsEnumUserType to AccountCommentOption by supplying the enum class and a lookup from
 * a string to a value.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.common.AccountCommentOption;

public class AccountCommentOptionUserType extends CommonsEnumUserType<AccountCommentOption> {

    private static final long serialVersionUID = 3445615681224114514L;

    /**
     * Hands the whole string-to-value mapping to AccountCommentOption.getEnum and does no parsing
     * of its own.
     */
    @Override
    public AccountCommentOption getEnumFromString(String givenEnumValue) {
        return AccountCommentOption.getEnum(givenEnumValue);
    }

    @Override
    public Class<AccountCommentOption> returnedClass() {
        return AccountCommentOption.class;
    }

}
