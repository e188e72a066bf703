// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type FormatsSupported, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class FormatsSupported
{
    private java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatExtType> formatValue = new java.util.ArrayList<>();

    public FormatsSupported()
    {
    }

    public java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatExtType> getFormatValue()
    {
        return formatValue;
    }
}
