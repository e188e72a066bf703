// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type RequestedScannerElementsType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class RequestedScannerElementsType
{
    private java.util.List<javax.xml.namespace.QName> name = new java.util.ArrayList<>();

    public RequestedScannerElementsType()
    {
    }

    public java.util.List<javax.xml.namespace.QName> getName()
    {
        return name;
    }
}
