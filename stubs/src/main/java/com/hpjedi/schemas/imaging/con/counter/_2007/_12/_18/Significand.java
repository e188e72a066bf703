// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.counter._2007._12._18 type Significand, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.counter._2007._12._18;

public class Significand
{

    public Significand()
    {
    }

    public Object signum()
    {
        return null;
    }

    public int intValue()
    {
        return 0;
    }
}
