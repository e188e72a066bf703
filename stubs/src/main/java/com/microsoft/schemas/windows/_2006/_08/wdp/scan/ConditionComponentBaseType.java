// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ConditionComponentBaseType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum ConditionComponentBaseType
{
    ADF;

    public String value()
    {
        return name();
    }

    public static ConditionComponentBaseType fromValue(String v)
    {
        return valueOf(v);
    }
}
