// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.dictionaries._1 type Plex, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.dictionaries._1;

public enum Plex
{
    SIMPLEX,
    DUPLEX,
    MANUAL_DUPLEX;

    public String value()
    {
        return name();
    }

    public static Plex fromValue(String v)
    {
        return valueOf(v);
    }
}
