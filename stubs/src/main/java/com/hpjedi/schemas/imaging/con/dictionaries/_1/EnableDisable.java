// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.dictionaries._1 type EnableDisable, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.dictionaries._1;

public enum EnableDisable
{
    ENABLED,
    DISABLED;

    public String value()
    {
        return name();
    }

    public static EnableDisable fromValue(String v)
    {
        return valueOf(v);
    }
}
