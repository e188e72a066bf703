/*
 * Specialises CommonsEnumUserType for ReportSchedulePeriod by naming the enum class and leaving
 * string lookup to it.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.reports.ReportSchedulePeriod;

public class ReportSchedulePeriodUserType extends CommonsEnumUserType<ReportSchedulePeriod>
{

    private static final long serialVersionUID = 3061199300590677472L;

    @Override
    public Class<ReportSchedulePeriod> returnedClass()
    {
        return ReportSchedulePeriod.class;
    }

    /**
     * A null or unknown string reaches ReportSchedulePeriod.getEnum as given, because nothing is
     * checked here.
     */
    @Override
    public ReportSchedulePeriod getEnumFromString(String givenEnumValue)
    {
        return ReportSchedulePeriod.getEnum(givenEnumValue);
    }

}
