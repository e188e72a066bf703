// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DocumentFinalParameters, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class DocumentFinalParameters
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatExtType format;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.InputSource inputSource;

    public DocumentFinalParameters()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatExtType getFormat()
    {
        return format;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.InputSource getInputSource()
    {
        return inputSource;
    }

    public void setFormat(com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatExtType value)
    {
        this.format = value;
    }

    public void setInputSource(com.microsoft.schemas.windows._2006._08.wdp.scan.InputSource value)
    {
        this.inputSource = value;
    }
}
