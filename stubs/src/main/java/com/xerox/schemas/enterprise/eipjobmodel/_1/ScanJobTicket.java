// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type ScanJobTicket, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class ScanJobTicket
{

    public ScanJobTicket()
    {
    }
}
