/*
 * Reports what the device's scanner can do. Supported output formats are read from the scan
 * service once at construction, and system properties give the maximum size, color support and
 * JPEG 2000 support. Later answers are derived from these stored values; only rotation queries a
 * fresh scanner status. With no scan service, every format flag stays false and the scanner counts
 * as unavailable. The paper-size rules depend on whether the maximum size is A4 or Letter, which
 * limits both A3 support and the tallest size accepted in portrait.
 */
package biz.brarorex.ricohmfd.device.scan;

import biz.brarorex.extdevice.client.ToStringBuilder;
import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.controller.scan.ScannerCapabilities;
import biz.brarorex.ricohmfd.device.scan.attribute.PaperSizeConverter;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.Arrays;
import java.util.List;

import jp.co.velralio.dsdk.function.Size2DSyntax;
import jp.co.velralio.dsdk.function.print.attribute.standard.MediaSize;
import jp.co.velralio.dsdk.function.print.attribute.standard.MediaSizeName;
import jp.co.velralio.dsdk.function.scan.ScanDocFlavor;
import jp.co.velralio.dsdk.function.scan.ScanService;
import jp.co.velralio.dsdk.function.scan.ScanServiceLookup;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class ScannerCapabilitiesImpl implements ScannerCapabilities {
    private static final Logger        logger                        = org.apache.log4j.Logger
                                                                         .getLogger(ScannerCapabilitiesImpl.class);
    private static final String        DEVICE_COLOR_SUPPORT_PROPERTY = "dsdk.function.scan.color";
    private static final String        FULL_COLOR                    = "FC";
    /**
     * May be null, in which case the constructor leaves every format flag false and
     * scannerAvailable false.
     */
    private final ScanService          scanService                   = ScanServiceLookup
                                                                         .lookupScanService(
                                                                                 null,
                                                                                 null);

    private final boolean              jpegSupport;
    private final boolean              tiffSupport;
    private final boolean              pdfSupport;
    private final boolean              highCompressionPdfSupport;
    private final boolean              pdfArchiveSupport;
    private final boolean              scannerAvailable;
    private final String               scanMaxSize;
    private final String               colorSupport;
    private final boolean              jpeg2000Support;

    ScannerCapabilitiesImpl() {
        boolean jpegSupport = false, tiffSupport = false;
        boolean highCompressionPdfSupport = false, pdfArchiveSupport = false, pdfSupport = false;
        boolean scannerAvailable = false;

        // Results go into locals first and are then copied into the final fields, so each final
        // field is assigned exactly once whether or not the service exists.
        if (scanService != null) {
            jpegSupport = scanService
                    .isDocFlavorSupported(ScanDocFlavor.OUTPUT_FILES.JPEG);
            tiffSupport = scanService
                    .isDocFlavorSupported(ScanDocFlavor.OUTPUT_FILES.TIFF);
            highCompressionPdfSupport = scanService
                    .isDocFlavorSupported(ScanDocFlavor.OUTPUT_FILES.HCPDF);
            pdfArchiveSupport = scanService
                    .isDocFlavorSupported(ScanDocFlavor.OUTPUT_FILES.PDF_A);
            pdfSupport = scanService
                    .isDocFlavorSupported(ScanDocFlavor.OUTPUT_FILES.PDF);

            scannerAvailable = true;
        }

        this.jpegSupport = jpegSupport;
        this.tiffSupport = tiffSupport;
        this.highCompressionPdfSupport = highCompressionPdfSupport;
        this.pdfArchiveSupport = pdfArchiveSupport;
        this.pdfSupport = pdfSupport;
        this.scannerAvailable = scannerAvailable;
        // An absent property yields null, which isMaxSizeA4 treats as larger than A4. A null color
        // property makes color unsupported, and JPEG 2000 is on only for the exact string "true".
        this.scanMaxSize = System.getProperty("dsdk.function.scan.maxsize");
        this.colorSupport = System.getProperty(DEVICE_COLOR_SUPPORT_PROPERTY);
        this.jpeg2000Support = "true"
                .equals(System.getProperty("dsdk.function.scan.jpeg2000support"));
    }

    @Override
    public boolean meetsMinimumRequirements() {
        // A model reporting JPEG 2000 support outside the emulator counts as wide format and fails
        // the check even when the scanner is available.
        boolean wideFormatModel = isWideFormatModel();
        logger.debug(new StringBuffer()
                .append("Minimum requirement check: scannerAvailable=")
                .append(scannerAvailable).append(", isWideFormatModel=")
                .append(wideFormatModel).toString());
        return scannerAvailable && !wideFormatModel;
    }

    @Override
    public boolean isColorSupported() {
        return FULL_COLOR.equals(colorSupport);
    }

    @Override
    public boolean isTiffSupported() {
        return tiffSupport;
    }

    @Override
    public boolean isJpegSupported() {
        return jpegSupport;
    }

    @Override
    public boolean isPdfSupported() {
        // Any of the three PDF flavors counts as PDF support.
        return pdfSupport || highCompressionPdfSupport || pdfArchiveSupport;
    }

    @Override
    public boolean isHighCompressionPdfSupported() {
        return highCompressionPdfSupport;
    }

    @Override
    public List getDpiValues() {
        // The list is fixed and does not depend on the device. isDpiSupported rebuilds it on each
        // call, so for example 250 returns false.
        int[] dpiValues = new int[] { 100, 200, 300, 400 };
        return Arrays.asList(ArrayUtils.toObject(dpiValues));
    }

    @Override
    public boolean isDpiSupported(int dpi) {
        return getDpiValues().contains(new Integer(dpi));
    }

    @Override
    public boolean isDuplexSupported() {
        return true;
    }

    @Override
    public boolean isPortraitSupported(MediaSizeName mediaSizeName) {
        // Portrait is supported up to A5 on A4-max scanners, otherwise up to A4
        MediaSize largestPortrait = isMaxSizeA4() ? MediaSize.ISO.A5
                : MediaSize.ISO.A4;
        // Both heights use the same unit value, so only their order matters. On an A4-max scanner
        // an A4 request is taller than A5 and is rejected, while A5 and smaller are accepted.
        int units = 1000;

        MediaSize requestedMediaSize = MediaSize
                .getMediaSizeForName(mediaSizeName);

        return Float.compare(((Size2DSyntax) requestedMediaSize).getY(units),
                ((Size2DSyntax) largestPortrait).getY(units)) <= 0;
    }

    @Override
    public boolean isJpeg2000CompressionSupported() {
        return jpeg2000Support;
    }

    @Override
    public boolean isA3Supported() {
        return !isMaxSizeA4();
    }

    @Override
    public String getRotation(ScanAction scanAction) {
        // Returns "270" when originals are in the feeder, "90" otherwise, and "NONE" when no
        // rotation is needed.
        if (isRotationRequired(scanAction)) {
            // The rotation direction depends on whether the originals are in the feeder
            ScannerStatus scannerStatus = new ScannerStatus(scanService, this);
            if (scannerStatus.hasOriginalsInDocumentFeeder()) {
                return "270";
            }
            return "90";
        }
        return "NONE";
    }

    @Override
    public boolean isMaxSizeA4() {
        // Compared case-insensitively; any other value, null included, means the scanner handles
        // sizes beyond A4.
        return "A4".equalsIgnoreCase(scanMaxSize) ||
               "Letter".equalsIgnoreCase(scanMaxSize);
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder("ScannerCapabilitiesImpl");
        builder.append("jpegSupport", jpegSupport);
        builder.append("tiffSupport", tiffSupport);
        builder.append("highCompressionPdfSupport", highCompressionPdfSupport);
        builder.append("pdfArchiveSupport", pdfArchiveSupport);
        builder.append("pdfSupport", pdfSupport);
        builder.append("scannerAvailable", scannerAvailable);
        builder.append("scanMaxSize", scanMaxSize);
        builder.append("colorSupport", colorSupport);
        builder.append("jpeg2000Support", jpeg2000Support);
        return builder.toString();
    }

    private boolean isRotationRequired(ScanAction scanAction) {
        MediaSizeName paperSize = PaperSizeConverter.convert(scanAction);
        // An original counts as already turned when portrait is requested on a size too tall for
        // portrait here, and rotation is then skipped, as it is for every TIFF job. Example: on an
        // A4-max scanner, a portrait A4 job gets no rotation, while a portrait A5 non-TIFF job is
        // rotated.
        boolean original90DegreesCounterClockwiseFromExpected = !isPortraitSupported(paperSize)
                && scanAction.isPortrait();
        return !scanAction.isTiff()
                && !original90DegreesCounterClockwiseFromExpected;
    }

    private boolean isWideFormatModel() {
        return isJpeg2000CompressionSupported() && !RicohUtils.runningInEmulator();
    }
}
