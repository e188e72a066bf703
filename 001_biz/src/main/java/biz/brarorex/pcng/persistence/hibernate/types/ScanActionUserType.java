/*
 * Lets CommonsEnumUserType handle ScanActionTypeEnum values by naming that class and passing
 * string lookup to it.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.ScanActionTypeEnum;

public class ScanActionUserType extends CommonsEnumUserType<ScanActionTypeEnum>
{

    private static final long serialVersionUID = 6469003102089093804L;

    @Override
    public Class<ScanActionTypeEnum> returnedClass()
    {
        return ScanActionTypeEnum.class;
    }

    /**
     * Passes the string to ScanActionTypeEnum.getEnum unchanged.
     */
    @Override
    public ScanActionTypeEnum getEnumFromString(String string)
    {
        return ScanActionTypeEnum.getEnum(string);
    }

}
