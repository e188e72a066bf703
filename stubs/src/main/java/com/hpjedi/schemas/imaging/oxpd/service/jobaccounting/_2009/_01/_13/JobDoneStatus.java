// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type JobDoneStatus, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public enum JobDoneStatus
{
    SUCCEEDED,
    PARTIALLY_SUCCEEDED;

    public String value()
    {
        return name();
    }

    public static JobDoneStatus fromValue(String v)
    {
        return valueOf(v);
    }
}
