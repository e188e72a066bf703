/*
 * Adapts CommonsEnumUserType to SchedulePeriodEnum by supplying its class and leaving string
 * conversion to SchedulePeriodEnum.getEnum.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.SchedulePeriodEnum;

public class SchedulePeriodUserType extends CommonsEnumUserType<SchedulePeriodEnum>
{

    private static final long serialVersionUID = 4849798761410029927L;

    @Override
    public Class<SchedulePeriodEnum> returnedClass()
    {
        return SchedulePeriodEnum.class;
    }

    /**
     * Returns the result of that lookup without any checks of its own.
     */
    @Override
    public SchedulePeriodEnum getEnumFromString(String string)
    {
        return SchedulePeriodEnum.getEnum(string);
    }

}
