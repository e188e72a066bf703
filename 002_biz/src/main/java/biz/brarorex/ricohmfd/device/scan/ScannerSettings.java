/*
 * Reports whether the device forces PDF archive output by checking the scan service's state
 * reasons for PDF_A_FIXED_MODE.
 */
package biz.brarorex.ricohmfd.device.scan;

import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.function.scan.ScanService;
import jp.co.velralio.dsdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerStateReason;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerStateReasons;

import org.apache.log4j.Logger;

public class ScannerSettings {
    private static final Logger logger = Logger.getLogger(ScannerSettings.class);

    private final ScanService scanService;

    ScannerSettings(ScanService scanService) {
        this.scanService = scanService;
    }

    /**
     * Returns false when the SDK is older than 1.0 or there is no scan service.
     */
    public boolean isForcePdfArchiveEnabled() {

        // is only available in SDK 1.0 or newer
        if (RicohUtils.isAtLeastSdkVersion10()) {
            if (scanService != null) {
                ScanServiceAttributeSet attributes = scanService.getAttributes();
                ScannerStateReasons scannerStateReasons = (ScannerStateReasons) attributes.get(ScannerStateReasons.class);
                return scannerStateReasons.containsKey(ScannerStateReason.PDF_A_FIXED_MODE);
            } else {
                logger.debug("Scan service not set");
            }
        }

        return false;
    }

}
