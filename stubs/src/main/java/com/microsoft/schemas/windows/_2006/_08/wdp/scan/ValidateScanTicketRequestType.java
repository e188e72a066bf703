// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ValidateScanTicketRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ValidateScanTicketRequestType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScanTicketType scanTicket;

    public ValidateScanTicketRequestType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScanTicketType getScanTicket()
    {
        return scanTicket;
    }

    public void setScanTicket(com.microsoft.schemas.windows._2006._08.wdp.scan.ScanTicketType value)
    {
        this.scanTicket = value;
    }
}
