// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type Counter, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class Counter
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FixedPointNumber fixedPointNumber;

    public Counter()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FixedPointNumber getFixedPointNumber()
    {
        return fixedPointNumber;
    }
}
