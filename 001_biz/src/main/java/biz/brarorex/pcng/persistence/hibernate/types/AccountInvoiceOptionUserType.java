/*
 * Lets CommonsEnumUserType handle AccountInvoiceOption values by naming the enum class and saying
 * how a stored string maps back to a value.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.common.AccountInvoiceOption;

public class AccountInvoiceOptionUserType extends CommonsEnumUserType<AccountInvoiceOption>
{

    private static final long serialVersionUID = 8611212877152525166L;

    /**
     * The mapping rules live in AccountInvoiceOption.getEnum, not here.
     */
    @Override
    public AccountInvoiceOption getEnumFromString(String givenEnumValue)
    {
        return AccountInvoiceOption.getEnum(givenEnumValue);
    }

    @Override
    public Class<AccountInvoiceOption> returnedClass()
    {
        return AccountInvoiceOption.class;
    }

}
