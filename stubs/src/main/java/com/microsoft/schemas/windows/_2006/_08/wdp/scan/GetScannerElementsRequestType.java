// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type GetScannerElementsRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class GetScannerElementsRequestType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.RequestedScannerElementsType requestedElements;

    public GetScannerElementsRequestType()
    {
    }

    public void setRequestedElements(com.microsoft.schemas.windows._2006._08.wdp.scan.RequestedScannerElementsType value)
    {
        this.requestedElements = value;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.RequestedScannerElementsType getRequestedElements()
    {
        return requestedElements;
    }
}
