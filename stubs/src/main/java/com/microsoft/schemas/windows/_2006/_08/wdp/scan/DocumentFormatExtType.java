// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DocumentFormatExtType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class DocumentFormatExtType
{
    private String value;

    public DocumentFormatExtType()
    {
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
