// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type String255ExtType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class String255ExtType
{
    private String value;

    public String255ExtType()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
