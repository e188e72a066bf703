// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScanData, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScanData
{
    private jakarta.activation.DataHandler value;

    public ScanData()
    {
    }

    public jakarta.activation.DataHandler getValue()
    {
        return value;
    }

    public void setValue(jakarta.activation.DataHandler value)
    {
        this.value = value;
    }
}
