/*
 * Ties ReportExportType to CommonsEnumUserType; each override either names the enum class or
 * forwards to its getEnum.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.reports.ReportExportType;

public class ReportExportTypeUserType extends CommonsEnumUserType<ReportExportType>
{

    private static final long serialVersionUID = -2491824882994073950L;

    @Override
    public Class<ReportExportType> returnedClass()
    {
        return ReportExportType.class;
    }

    /**
     * No parsing happens here; the lookup is in ReportExportType.getEnum.
     */
    @Override
    public ReportExportType getEnumFromString(String givenEnumValue)
    {
        return ReportExportType.getEnum(givenEnumValue);
    }

}
