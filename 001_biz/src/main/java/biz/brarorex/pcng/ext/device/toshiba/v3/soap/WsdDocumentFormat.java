/*
 * Maps the DocumentFormat strings a WSD scan device exchanges to PaperCut file types, and records
 * for each format whether it is black-and-white only, whether it does OCR, and how long multipage
 * retrieval may take. Static lookups parse a string back to its format, check that a string
 * belongs to a file type, and list the formats of one file type, optionally with one chosen format
 * moved to the front.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatWKVType;
import com.papercut.server.lang.scan.FileTypeEnum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates specific WSD XML formats and differentiates between multipage
 * formats and single-page formats.
 */
public enum WsdDocumentFormat {

    //PDF
    SEARCHABLE_PDF("searchable-pdf", FileTypeEnum.PDF, WsdDocumentFormat.PROCESS_HEAVY_MULTIPAGE_TIMEOUT_MILLIS, true),
    PDF("pdf", FileTypeEnum.PDF, WsdDocumentFormat.PROCESS_HEAVY_MULTIPAGE_TIMEOUT_MILLIS, false),

    //PDF-A
    SEARCHABLE_PDF_A("searchable-pdf-a", FileTypeEnum.PDF, WsdDocumentFormat.PROCESS_HEAVY_MULTIPAGE_TIMEOUT_MILLIS, true),
    PDF_A(DocumentFormatWKVType.PDF_A.value(), FileTypeEnum.PDF, WsdDocumentFormat.PROCESS_HEAVY_MULTIPAGE_TIMEOUT_MILLIS, false),

    //Slim PDF
    SEARCHABLE_SLIM_PDF("searchable-slim-pdf", FileTypeEnum.PDF, WsdDocumentFormat.PROCESS_HEAVY_MULTIPAGE_TIMEOUT_MILLIS, true),
    SLIM_PDF("slim-pdf", FileTypeEnum.PDF, WsdDocumentFormat.PROCESS_HEAVY_MULTIPAGE_TIMEOUT_MILLIS, false),

    //Jpegs
    JFIF(DocumentFormatWKVType.JFIF.value(), FileTypeEnum.JPEG),
    EXIF(DocumentFormatWKVType.EXIF.value(), FileTypeEnum.JPEG),
    JPEG_2_K(DocumentFormatWKVType.JPEG_2_K.value(), FileTypeEnum.JPEG),

    //Multipage TIFFs
    TIFF_MULTI_G_4(DocumentFormatWKVType.TIFF_MULTI_G_4.value(), FileTypeEnum.TIFF, true),
    TIFF_MULTI_G_3_MH(DocumentFormatWKVType.TIFF_MULTI_G_3_MH.value(), FileTypeEnum.TIFF, true),
    TIFF_MULTI_UNCOMPRESSED(DocumentFormatWKVType.TIFF_MULTI_UNCOMPRESSED.value(), FileTypeEnum.TIFF),
    TIFF_MULTI_JPEG_TN_2(DocumentFormatWKVType.TIFF_MULTI_JPEG_TN_2.value(), FileTypeEnum.TIFF),

    //Other TIFFs
    TIFF_SINGLE_G_4(DocumentFormatWKVType.TIFF_SINGLE_G_4.value(), FileTypeEnum.TIFF, true),
    TIFF_SINGLE_G_3_MH(DocumentFormatWKVType.TIFF_SINGLE_G_3_MH.value(), FileTypeEnum.TIFF, true),
    TIFF_SINGLE_UNCOMPRESSED(DocumentFormatWKVType.TIFF_SINGLE_UNCOMPRESSED.value(), FileTypeEnum.TIFF),
    TIFF_SINGLE_JPEG_TN_2(DocumentFormatWKVType.TIFF_SINGLE_JPEG_TN_2.value(), FileTypeEnum.TIFF),

    //Variants without a file type
    DIB(DocumentFormatWKVType.DIB.value()),
    JBIG(DocumentFormatWKVType.JBIG.value()),
    PNG(DocumentFormatWKVType.PNG.value()),
    XPS(DocumentFormatWKVType.XPS.value()),

    DOCX("docx"),
    XLSX("xlsx"),
    PPTX("pptx");

    final String xmlValue;
    final FileTypeEnum fileType;
    final boolean blackAndWhiteOnly;
    final boolean doesOCR;
    final int multipageRetrievalTimeout;

    /**
     * These must stay compile-time constants: the PDF constants above read them by qualified name
     * while the class is initialising, so a non-constant field would still read 0 there. The
     * values are 300,000 ms and 1,200,000 ms.
     */
    static final int DEFAULT_MULTIPAGE_TIMEOUT_MILLIS = 5 * 60 * 1000; //used by default
    static final int PROCESS_HEAVY_MULTIPAGE_TIMEOUT_MILLIS = 20 * 60 * 1000; //for process-heavy encoding formats

    /**
     * Only non-PDF formats use this path, with the 5-minute default timeout and no OCR.
     */
    WsdDocumentFormat(String xmlValue, FileTypeEnum fileType, boolean blackAndWhiteOnly) {
        this.xmlValue = xmlValue;
        this.fileType = fileType;
        this.blackAndWhiteOnly = blackAndWhiteOnly;
        multipageRetrievalTimeout = DEFAULT_MULTIPAGE_TIMEOUT_MILLIS;
        doesOCR = false;
    }

    /**
     * Only the PDF family uses this constructor; it is never black-and-white only and takes its
     * timeout and OCR flag from the caller.
     */
    WsdDocumentFormat(String xmlValue, FileTypeEnum fileType, int multipageRetrievalTimeout, boolean doesOCR) {
        this.xmlValue = xmlValue;
        this.fileType = fileType;
        blackAndWhiteOnly = false;
        this.multipageRetrievalTimeout = multipageRetrievalTimeout;
        this.doesOCR = doesOCR;
    }

    WsdDocumentFormat(String xmlValue, FileTypeEnum fileType) {
        this(xmlValue, fileType, false);
    }

    WsdDocumentFormat(String xmlValue) {
        this(xmlValue, null);
    }

    public static WsdDocumentFormat fromXmlValue(String xmlValue) {
        // The input is lower-cased and trimmed, so " PDF " finds PDF; a null input throws
        // NullPointerException, and an unknown value throws with the normalised text as its
        // message.
        xmlValue = xmlValue.toLowerCase().trim();

        for (WsdDocumentFormat c : values()) {
            if (c.xmlValue.equals(xmlValue)) {
                return c;
            }
        }

        throw new IllegalArgumentException(xmlValue);
    }

    public static boolean validXmlValue(FileTypeEnum fileType, String xmlValue) {
        // Unlike fromXmlValue, this compares exactly, so "PDF" is not valid for FileTypeEnum.PDF;
        // a null fileType throws.
        return Arrays.stream(values()).anyMatch(f -> fileType.equals(f.fileType) && f.xmlValue.equals(xmlValue));
    }

    /**
     * @return the formats of the given file type, in declaration order
     */
    public static List<WsdDocumentFormat> preferredFormats(FileTypeEnum fileType) {
        return Arrays.stream(values()).filter(f -> fileType.equals(f.fileType)).collect(Collectors.toList());
    }

    public static List<WsdDocumentFormat> preferredFormatsReorder(FileTypeEnum fileType, String xmlValue) {
        if (StringUtils.isEmpty(xmlValue)) {
            return preferredFormats(fileType);
        }

        // An empty or null value falls back to declaration order above. Stream sorting is stable,
        // so only the matching format moves first: for PDF and "slim-pdf" the result is SLIM_PDF,
        // SEARCHABLE_PDF, PDF, SEARCHABLE_PDF_A, PDF_A, SEARCHABLE_SLIM_PDF.
        return Arrays.stream(values()).filter(f -> fileType.equals(f.fileType))
                .sorted((f1, f2) -> {
                    if (xmlValue.equals(f1.xmlValue)) {
                        return -1;
                    } else if (xmlValue.equals(f2.xmlValue)) {
                        return 1;
                    } else {
                        // With no match, every comparison gives 0 and the declaration order is
                        // kept.
                        return 0;
                    }
                })
                .collect(Collectors.toList());
    }
}
