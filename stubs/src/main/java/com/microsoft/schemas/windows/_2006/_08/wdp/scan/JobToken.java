// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type JobToken, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class JobToken
{
    private String value;

    public JobToken()
    {
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
