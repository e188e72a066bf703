/*
 * Overrides returnedClass and getEnumFromString of CommonsEnumUserType so that it works with
 * AccountTypeEnum values.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.AccountTypeEnum;

public class AccountTypeUserType extends CommonsEnumUserType<AccountTypeEnum>
{

    private static final long serialVersionUID = 7195941819099991517L;

    @Override
    public Class<AccountTypeEnum> returnedClass()
    {
        return AccountTypeEnum.class;
    }

    /**
     * To change how strings map to AccountTypeEnum, change AccountTypeEnum.getEnum, because this
     * method only forwards to it.
     */
    @Override
    public AccountTypeEnum getEnumFromString(String givenEnumValue)
    {
        return AccountTypeEnum.getEnum(givenEnumValue);
    }

}
