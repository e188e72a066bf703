// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ColorJobType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ColorJobType
{
    private String value;

    public ColorJobType()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
