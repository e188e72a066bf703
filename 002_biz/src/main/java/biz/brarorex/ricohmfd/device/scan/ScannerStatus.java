/*
 * Answers questions about the scanner by reading the scan service's live attributes on each call:
 * ScannerState for idle, stopped and processing, and the ScannerStateReasons set for originals,
 * the lid, jams and failures. Nothing is cached, so two calls in a row can disagree if the device
 * changes in between. The failure-reason method turns the reasons into message strings that
 * ClientConfig looks up by key.
 */
package biz.brarorex.ricohmfd.device.scan;

import biz.brarorex.extdevice.client.ToStringBuilder;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.scan.ScannerCapabilities;

import jp.co.velralio.dsdk.function.scan.ScanService;
import jp.co.velralio.dsdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerState;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerStateReason;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerStateReasons;

/**
 * Contains helper methods to determine the status of the scanner
 *
 */
public class ScannerStatus {
    private final ScanService scanService;
    private final ScannerCapabilities scannerCapabilities;

    ScannerStatus(final ScanService scanService, final ScannerCapabilities scannerCapabilities) {
        this.scanService = scanService;
        this.scannerCapabilities = scannerCapabilities;
    }

    public boolean hasOriginalsInDocumentFeeder() {
        final ScannerStateReasons scannerState = getScannerStateReasons();
        return scannerState.containsKey(ScannerStateReason.ORIGINAL_SET);
    }

    public boolean hasOriginalOnPlaten() {
        final ScannerStateReasons scannerState = getScannerStateReasons();
        final boolean hasOriginalsOnPlaten = scannerState.containsKey(ScannerStateReason.ORIGINAL_LEFT);
        final boolean deviceDoesNotSupportSensor = scannerCapabilities.isMaxSizeA4();
        // && binds before ||, so the result is true when ORIGINAL_LEFT is reported, or when the
        // device is max-A4 and the feeder is empty. Example: an A4 device with no originals in the
        // feeder and no ORIGINAL_LEFT reason gives true.
        return hasOriginalsOnPlaten || deviceDoesNotSupportSensor && !hasOriginalsInDocumentFeeder();
    }

    public boolean isPlatenLidOpen() {
        final ScannerStateReasons scannerState = getScannerStateReasons();
        return scannerState.containsKey(ScannerStateReason.LIFT_UP);
    }

    private ScannerStateReasons getScannerStateReasons() {
        final ScanServiceAttributeSet attributes = scanService.getAttributes();
        return (ScannerStateReasons) attributes.get(ScannerStateReasons.class);
    }

    public boolean isIdle() {
        return ScannerState.IDLE.equals(getState());
    }

    public boolean isStopped() {
        return ScannerState.STOPPED.equals(getState());
    }

    public boolean isProcessing() {
        return ScannerState.PROCESSING.equals(getState());
    }

    /**
     * Only MEDIA_JAM counts as interrupted here.
     */
    public boolean isJobInterrupted() {
        return getScannerStateReasons().containsKey(ScannerStateReason.MEDIA_JAM);
    }

    /**
     * Any one of the four reasons makes the job unrecoverable.
     */
    public boolean isJobUnrecoverable() {
        final ScannerStateReasons scannerStateReasons = getScannerStateReasons();
        return scannerStateReasons.containsKey(ScannerStateReason.ORG_SIZE_UNKNOWN)
                || scannerStateReasons.containsKey(ScannerStateReason.CONNECTING_TO_DEVICE)
                || scannerStateReasons.containsKey(ScannerStateReason.DOWN)
                || scannerStateReasons.containsKey(ScannerStateReason.OTHER);
    }

    /**
     * Checks run in a fixed order: size unknown, then down, then connecting. If both DOWN and
     * ORG_SIZE_UNKNOWN are reported, the size message wins, and OTHER or no match gives the
     * unknown-error message.
     */
    public String getDisplayableUnrecoverableReason() {
        final ScannerStateReasons scannerStateReasons = getScannerStateReasons();
        if (scannerStateReasons.containsKey(ScannerStateReason.ORG_SIZE_UNKNOWN)) {
            return ClientConfig.getString("Scan.job-failed-original-size-unknown");
        }
        if (scannerStateReasons.containsKey(ScannerStateReason.DOWN)) {
            return ClientConfig.getString("Scan.job-failed-scanner-down");
        }
        if (scannerStateReasons.containsKey(ScannerStateReason.CONNECTING_TO_DEVICE)) {
            return ClientConfig.getString("Scan.job-failed-connecting-to-device-error");
        }
        return ClientConfig.getString("Scan.job-failed-error-unknown");
    }

    /**
     * Queries the service live, so the text shows the state at the moment it is logged, as in
     * start's busy message.
     */
    public String toString() {
        return new ToStringBuilder("ScannerStatus")
                .append("state", getState())
                .append("reasons", getScannerStateReasons())
                .toString();
    }

    /**
     * The state checks call equals on the constant, so a null state gives false for idle, stopped
     * and processing alike.
     */
    private ScannerState getState() {
        return (ScannerState) scanService.getAttribute(ScannerState.class);
    }
}
