// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ConditionClearTime, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ConditionClearTime
{
    private Object value;

    public ConditionClearTime()
    {
    }

    public Object getValue()
    {
        return value;
    }
}
