// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type Component, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class Component
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionComponentBaseType value;

    public Component()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionComponentBaseType getValue()
    {
        return value;
    }
}
