// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DocumentParametersType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

/**
 * Of the eleven ticket fields, only the format can be read back in this stub, while the vendor's
 * schema-bound class has a getter for each field, including otherAttributes and any.
 */
public class DocumentParametersType
{
    /** Attributes of other namespaces (the scan ticket's comparison leaves them out). */
    @jakarta.xml.bind.annotation.XmlAnyAttribute
    private java.util.Map<javax.xml.namespace.QName, String> otherAttributes = new java.util.HashMap<>();

    /** Elements of other namespaces (the scan ticket's comparison leaves them out). */
    @jakarta.xml.bind.annotation.XmlAnyElement(lax = true)
    private java.util.List<Object> any = new java.util.ArrayList<>();

    private ScalingType scaling;
    private RotationType rotation;
    private MediaSidesType mediaSides;
    private DocumentInputSourceType inputSource;
    private DocumentInputSizeType inputSize;
    private DocumentFormatType format;
    private FilmScanModeType filmScanMode;
    private ContentTypeTicketType contentType;
    private CompressionQualityFactorType compressionQualityFactor;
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

    public void setCompressionQualityFactor(CompressionQualityFactorType value)
    {
        this.compressionQualityFactor = value;
    }

    public void setContentType(ContentTypeTicketType value)
    {
        this.contentType = value;
    }

    public void setFilmScanMode(FilmScanModeType value)
    {
        this.filmScanMode = value;
    }

    public void setFormat(DocumentFormatType value)
    {
        this.format = value;
    }

    public void setInputSize(DocumentInputSizeType value)
    {
        this.inputSize = value;
    }

    public void setInputSource(DocumentInputSourceType value)
    {
        this.inputSource = value;
    }

    public void setMediaSides(MediaSidesType value)
    {
        this.mediaSides = value;
    }

    public void setRotation(RotationType value)
    {
        this.rotation = value;
    }

    public void setScaling(ScalingType value)
    {
        this.scaling = value;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatType getFormat()
    {
        return format;
    }
}
