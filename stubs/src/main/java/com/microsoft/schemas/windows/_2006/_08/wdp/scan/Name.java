// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type Name, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class Name
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionNameBaseType value;

    public Name()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionNameBaseType getValue()
    {
        return value;
    }
}
