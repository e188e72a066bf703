// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.common._2010._04._14 type Binding, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.common._2010._04._14;

public enum Binding
{
    PLAIN;

    public String value()
    {
        return name();
    }

    public static Binding fromValue(String v)
    {
        return valueOf(v);
    }
}
