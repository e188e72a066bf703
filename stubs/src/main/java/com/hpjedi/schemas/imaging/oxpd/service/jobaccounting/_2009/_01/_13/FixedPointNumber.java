// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type FixedPointNumber, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class FixedPointNumber
{
    private java.math.BigInteger significand;

    public FixedPointNumber()
    {
    }

    public java.math.BigInteger getSignificand()
    {
        return significand;
    }
}
