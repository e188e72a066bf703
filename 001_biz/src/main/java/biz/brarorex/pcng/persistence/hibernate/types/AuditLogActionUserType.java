/*
 * Gives CommonsEnumUserType the AuditLogActionEnum class and a string lookup so that it can handle
 * that enum.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.AuditLogActionEnum;

public class AuditLogActionUserType extends CommonsEnumUserType<AuditLogActionEnum>
{

    private static final long serialVersionUID = -7894483544114608627L;

    @Override
    public Class<AuditLogActionEnum> returnedClass()
    {
        return AuditLogActionEnum.class;
    }

    /**
     * Nothing is checked here, so a null or unknown string reaches getEnum as it is.
     */
    @Override
    public AuditLogActionEnum getEnumFromString(String givenEnumValue)
    {
        return AuditLogActionEnum.getEnum(givenEnumValue);
    }

}
