// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type CompressionQualityFactorType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class CompressionQualityFactorType
{
    private int value;

    public CompressionQualityFactorType()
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
