/*
 * Adapts CommonsEnumUserType to ReportID by returning its class and passing strings to its lookup.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.reports.ReportID;

public class ReportIDUserType extends CommonsEnumUserType<ReportID>
{

    private static final long serialVersionUID = 6366910060303169654L;

    @Override
    public Class<ReportID> returnedClass()
    {
        return ReportID.class;
    }

    /**
     * Returns what ReportID.getEnum returns for the string.
     */
    @Override
    public ReportID getEnumFromString(String givenEnumValue)
    {
        return ReportID.getEnum(givenEnumValue);
    }

}
