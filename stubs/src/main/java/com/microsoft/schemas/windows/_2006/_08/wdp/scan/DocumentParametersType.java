// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DocumentParametersType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class DocumentParametersType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScanExposureType exposure;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ImagesToTransferType imagesToTransfer;

    public DocumentParametersType()
    {
    }

    public void setExposure(com.microsoft.schemas.windows._2006._08.wdp.scan.ScanExposureType value)
    {
        this.exposure = value;
    }

    public void setImagesToTransfer(com.microsoft.schemas.windows._2006._08.wdp.scan.ImagesToTransferType value)
    {
        this.imagesToTransfer = value;
    }
}
