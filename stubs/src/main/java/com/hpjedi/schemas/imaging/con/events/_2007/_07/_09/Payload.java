// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.events._2007._07._09 type Payload, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.events._2007._07._09;

public class Payload
{
    private com.hpjedi.schemas.imaging.con.events._2007._07._09.Any any;

    public Payload()
    {
    }

    public com.hpjedi.schemas.imaging.con.events._2007._07._09.Any getAny()
    {
        return any;
    }
}
