// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ContentTypeWKVType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public enum ContentTypeWKVType
{
    TEXT;

    public String value()
    {
        return name();
    }

    public static ContentTypeWKVType fromValue(String v)
    {
        return valueOf(v);
    }
}
