// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.counter._2007._12._18 type Counter, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.counter._2007._12._18;

public class Counter
{
    private String counterName;
    private com.hpjedi.schemas.imaging.con.counter._2007._12._18.FixedPointNumber fixedPointNumber;

    public Counter()
    {
    }

    public String getCounterName()
    {
        return counterName;
    }

    public com.hpjedi.schemas.imaging.con.counter._2007._12._18.FixedPointNumber getFixedPointNumber()
    {
        return fixedPointNumber;
    }
}
