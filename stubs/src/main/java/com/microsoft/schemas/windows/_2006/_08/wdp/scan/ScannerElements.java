// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerElements, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScannerElements
{
    private java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerElementDataType> elementData = new java.util.ArrayList<>();

    public ScannerElements()
    {
    }

    public java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerElementDataType> getElementData()
    {
        return elementData;
    }
}
