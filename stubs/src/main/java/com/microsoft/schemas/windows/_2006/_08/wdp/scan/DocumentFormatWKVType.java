// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DocumentFormatWKVType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum DocumentFormatWKVType
{
    PDF_A("pdf-a"),
    JFIF("jfif"),
    EXIF("exif"),
    JPEG_2_K("jpeg2k"),
    TIFF_MULTI_G_4("tiff-multi-g4"),
    TIFF_MULTI_G_3_MH("tiff-multi-g3mh"),
    TIFF_MULTI_UNCOMPRESSED("tiff-multi-uncompressed"),
    TIFF_MULTI_JPEG_TN_2("tiff-multi-jpeg-tn2"),
    TIFF_SINGLE_G_4("tiff-single-g4"),
    TIFF_SINGLE_G_3_MH("tiff-single-g3mh"),
    TIFF_SINGLE_UNCOMPRESSED("tiff-single-uncompressed"),
    TIFF_SINGLE_JPEG_TN_2("tiff-single-jpeg-tn2"),
    DIB("dib"),
    JBIG("jbig"),
    PNG("png"),
    XPS("xps");

    /** The format's name in the scan ticket (lower case, as scanners write it). */
    private final String value;

    DocumentFormatWKVType(String value)
    {
        this.value = value;
    }

    public String value()
    {
        return value;
    }

    public static DocumentFormatWKVType fromValue(String v)
    {
        for (DocumentFormatWKVType format : values()) {
            if (format.value.equals(v)) {
                return format;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
