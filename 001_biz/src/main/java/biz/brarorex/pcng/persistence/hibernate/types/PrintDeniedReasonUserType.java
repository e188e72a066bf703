/*
 * Binds PrintDeniedReasonEnum to CommonsEnumUserType by overriding the class accessor and the
 * conversion from a string to a value.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;

public class PrintDeniedReasonUserType extends CommonsEnumUserType<PrintDeniedReasonEnum>
{

    private static final long serialVersionUID = 537249661785714950L;

    @Override
    public Class<PrintDeniedReasonEnum> returnedClass()
    {
        return PrintDeniedReasonEnum.class;
    }

    /**
     * The conversion is left entirely to PrintDeniedReasonEnum.getEnum, and nothing is checked
     * here.
     */
    @Override
    public PrintDeniedReasonEnum getEnumFromString(String givenEnumValue)
    {
        return PrintDeniedReasonEnum.getEnum(givenEnumValue);
    }

}
