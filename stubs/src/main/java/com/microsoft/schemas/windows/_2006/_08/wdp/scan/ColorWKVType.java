// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ColorWKVType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum ColorWKVType
{
    BLACK_AND_WHITE_1,
    GRAYSCALE_4,
    GRAYSCALE_8,
    GRAYSCALE_16,
    RGB_24,
    RGB_48,
    RG_BA_32,
    RG_BA_64;

    public String value()
    {
        return name();
    }

    public static ColorWKVType fromValue(String v)
    {
        return valueOf(v);
    }
}
