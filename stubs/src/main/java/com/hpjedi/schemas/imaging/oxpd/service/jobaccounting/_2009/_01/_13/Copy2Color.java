// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type Copy2Color, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class Copy2Color
{

    public Copy2Color()
    {
    }

    public int intValue()
    {
        return 0;
    }
}
