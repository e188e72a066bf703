// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type FilmScanModeWKVType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum FilmScanModeWKVType
{
    NOT_APPLICABLE;

    public String value()
    {
        return name();
    }

    public static FilmScanModeWKVType fromValue(String v)
    {
        return valueOf(v);
    }
}
