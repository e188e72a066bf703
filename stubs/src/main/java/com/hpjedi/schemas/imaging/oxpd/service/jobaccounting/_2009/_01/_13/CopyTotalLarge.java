// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type CopyTotalLarge, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class CopyTotalLarge
{

    public CopyTotalLarge()
    {
    }

    public int intValue()
    {
        return 0;
    }
}
