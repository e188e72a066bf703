// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type CreateScanJobRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class CreateScanJobRequestType
{
    private ScanTicketType scanTicket;
    private Object destinationToken;
    private Object scanIdentifier;

    public CreateScanJobRequestType()
    {
    }

    public void setDestinationToken(Object value)
    {
        this.destinationToken = value;
    }

    public void setScanIdentifier(Object value)
    {
        this.scanIdentifier = value;
    }

    public void setScanTicket(ScanTicketType value)
    {
        this.scanTicket = value;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScanTicketType getScanTicket()
    {
        return scanTicket;
    }
}
