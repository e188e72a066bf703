// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type PrintTotalLarge, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class PrintTotalLarge
{

    public PrintTotalLarge()
    {
    }

    public int intValue()
    {
        return 0;
    }
}
