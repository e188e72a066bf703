// Stand-in for the vendor's com.hp.www.schemas.imaging.OXPd.common type KeyValuePair, which no package registry serves.
// It holds only the members this project calls.

package com.hp.www.schemas.imaging.OXPd.common;

public class KeyValuePair
{
    private java.lang.String key;
    private java.lang.String valueString;

    public KeyValuePair()
    {
    }

    public java.lang.String getKey()
    {
        return key;
    }

    public java.lang.String getValueString()
    {
        return valueString;
    }
}
