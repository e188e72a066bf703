// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DocumentFormatWKVType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum DocumentFormatWKVType
{
    PDF_A,
    JFIF,
    EXIF,
    JPEG_2_K,
    TIFF_MULTI_G_4,
    TIFF_MULTI_G_3_MH,
    TIFF_MULTI_UNCOMPRESSED,
    TIFF_MULTI_JPEG_TN_2,
    TIFF_SINGLE_G_4,
    TIFF_SINGLE_G_3_MH,
    TIFF_SINGLE_UNCOMPRESSED,
    TIFF_SINGLE_JPEG_TN_2,
    DIB,
    JBIG,
    PNG,
    XPS;

    public String value()
    {
        return name();
    }

    public static DocumentFormatWKVType fromValue(String v)
    {
        return valueOf(v);
    }
}
