// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type JobId, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class JobId
{
    private int value;

    public JobId()
    {
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
