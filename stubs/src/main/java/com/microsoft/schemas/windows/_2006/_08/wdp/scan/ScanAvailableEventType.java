// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScanAvailableEventType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScanAvailableEventType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ClientContext clientContext;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScanIdentifier scanIdentifier;

    public ScanAvailableEventType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ClientContext getClientContext()
    {
        return clientContext;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScanIdentifier getScanIdentifier()
    {
        return scanIdentifier;
    }
}
