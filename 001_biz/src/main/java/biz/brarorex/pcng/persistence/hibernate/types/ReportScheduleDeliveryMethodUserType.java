/*
 * Binds ReportScheduleDeliveryMethodEnum to CommonsEnumUserType by overriding the class of the
 * values and the conversion from a stored string.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.reports.ReportScheduleDeliveryMethodEnum;

public class ReportScheduleDeliveryMethodUserType extends CommonsEnumUserType<ReportScheduleDeliveryMethodEnum>
{

    private static final long serialVersionUID = -4704333820653904410L;

    @Override
    public Class<ReportScheduleDeliveryMethodEnum> returnedClass()
    {
        return ReportScheduleDeliveryMethodEnum.class;
    }

    /**
     * Passes the string unchanged to ReportScheduleDeliveryMethodEnum.getEnum and returns its
     * result.
     */
    @Override
    public ReportScheduleDeliveryMethodEnum getEnumFromString(String givenEnumValue)
    {
        return ReportScheduleDeliveryMethodEnum.getEnum(givenEnumValue);
    }

}
