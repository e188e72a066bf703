/*
 * Connects PrinterChargeTypeEnum to CommonsEnumUserType by supplying its class and the lookup from
 * a stored string to a value.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;

public class PrinterChargeTypeUserType extends CommonsEnumUserType<PrinterChargeTypeEnum>
{

    private static final long serialVersionUID = -4247315985421881885L;

    @Override
    public Class<PrinterChargeTypeEnum> returnedClass()
    {
        return PrinterChargeTypeEnum.class;
    }

    /**
     * Passes the string unchanged to PrinterChargeTypeEnum.getEnum and returns that result.
     */
    @Override
    public PrinterChargeTypeEnum getEnumFromString(String givenEnumValue)
    {
        return PrinterChargeTypeEnum.getEnum(givenEnumValue);
    }

}
