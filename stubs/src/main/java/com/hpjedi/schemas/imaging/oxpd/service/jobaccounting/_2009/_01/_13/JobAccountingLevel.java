// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type JobAccountingLevel, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public enum JobAccountingLevel
{
    LEVEL_3,
    LEVEL_2;

    public String value()
    {
        return name();
    }

    public static JobAccountingLevel fromValue(String v)
    {
        return valueOf(v);
    }
}
