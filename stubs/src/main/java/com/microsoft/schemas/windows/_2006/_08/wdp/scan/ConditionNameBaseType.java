// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ConditionNameBaseType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum ConditionNameBaseType
{
    INPUT_TRAY_EMPTY;

    public String value()
    {
        return name();
    }

    public static ConditionNameBaseType fromValue(String v)
    {
        return valueOf(v);
    }
}
