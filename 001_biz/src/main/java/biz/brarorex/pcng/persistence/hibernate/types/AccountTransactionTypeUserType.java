/*
 * Specialises CommonsEnumUserType for AccountTransactionType by overriding two methods: the lookup
 * from a string and the class of the values.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.AccountTransactionType;

public class AccountTransactionTypeUserType extends CommonsEnumUserType<AccountTransactionType> {

    private static final long serialVersionUID = -8449438026904754158L;

    /**
     * A string the enum does not recognise is handled however AccountTransactionType.getEnum
     * handles it.
     */
    @Override
    public AccountTransactionType getEnumFromString(String givenEnumValue) {
        return AccountTransactionType.getEnum(givenEnumValue);
    }

    @Override
    public Class<AccountTransactionType> returnedClass() {
        return AccountTransactionType.class;
    }
    
}
