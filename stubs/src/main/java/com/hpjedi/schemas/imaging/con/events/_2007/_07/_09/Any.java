// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.events._2007._07._09 type Any, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.events._2007._07._09;

public class Any
{
    private java.util.List<Object> any = new java.util.ArrayList<>();

    public Any()
    {
    }

    public java.util.List<Object> getAny()
    {
        return any;
    }
}
