// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.counter._2007._12._18 type FixedPointNumber, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.counter._2007._12._18;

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
