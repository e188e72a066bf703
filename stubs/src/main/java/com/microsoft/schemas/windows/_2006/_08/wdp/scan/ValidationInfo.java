// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ValidationInfo, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ValidationInfo
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ValidScanTicket validScanTicket;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ValidTicket validTicket;

    public ValidationInfo()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ValidScanTicket getValidScanTicket()
    {
        return validScanTicket;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ValidTicket getValidTicket()
    {
        return validTicket;
    }

    public void setValidTicket(com.microsoft.schemas.windows._2006._08.wdp.scan.ValidTicket value)
    {
        this.validTicket = value;
    }

    public void setValidScanTicket(com.microsoft.schemas.windows._2006._08.wdp.scan.ValidScanTicket value)
    {
        this.validScanTicket = value;
    }
}
