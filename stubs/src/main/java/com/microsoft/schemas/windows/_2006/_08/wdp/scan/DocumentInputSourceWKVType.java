// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DocumentInputSourceWKVType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum DocumentInputSourceWKVType
{
    ADF_DUPLEX,
    ADF,
    PLATEN;

    public String value()
    {
        return name();
    }

    public static DocumentInputSourceWKVType fromValue(String v)
    {
        return valueOf(v);
    }
}
