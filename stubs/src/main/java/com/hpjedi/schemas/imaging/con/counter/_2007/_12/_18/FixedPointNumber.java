// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.counter._2007._12._18 type FixedPointNumber, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.counter._2007._12._18;

public class FixedPointNumber
{
    private com.hpjedi.schemas.imaging.con.counter._2007._12._18.Significand significand;

    public FixedPointNumber()
    {
    }

    public com.hpjedi.schemas.imaging.con.counter._2007._12._18.Significand getSignificand()
    {
        return significand;
    }
}
