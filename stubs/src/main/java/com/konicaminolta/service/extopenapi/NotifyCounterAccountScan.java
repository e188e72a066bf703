// Stand-in for the vendor's com.konicaminolta.service.extopenapi type NotifyCounterAccountScan, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class NotifyCounterAccountScan
{
    private com.konicaminolta.service.extopenapi.DestinationList destinationList;
    private com.konicaminolta.service.extopenapi.ScanDocumentChargeList scanDocumentChargeList;

    public NotifyCounterAccountScan()
    {
    }

    public com.konicaminolta.service.extopenapi.DestinationList getDestinationList()
    {
        return destinationList;
    }

    public com.konicaminolta.service.extopenapi.ScanDocumentChargeList getScanDocumentChargeList()
    {
        return scanDocumentChargeList;
    }
}
