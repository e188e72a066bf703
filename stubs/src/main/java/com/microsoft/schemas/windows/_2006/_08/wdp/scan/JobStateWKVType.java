// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type JobStateWKVType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum JobStateWKVType
{
    ABORTED,
    CANCELED,
    PROCESSING,
    COMPLETED;

    public String value()
    {
        return name();
    }

    public static JobStateWKVType fromValue(String v)
    {
        return valueOf(v);
    }
}
