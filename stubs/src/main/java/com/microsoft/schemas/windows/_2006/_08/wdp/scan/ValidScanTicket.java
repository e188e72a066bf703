// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ValidScanTicket, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ValidScanTicket
{
    private Object documentParameters;

    public ValidScanTicket()
    {
    }

    public Object getDocumentParameters()
    {
        return documentParameters;
    }

    public void setDocumentParameters(Object value)
    {
        this.documentParameters = value;
    }
}
