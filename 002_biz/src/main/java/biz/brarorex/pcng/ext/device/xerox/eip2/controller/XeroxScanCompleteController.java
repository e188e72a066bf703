/*
 * Adjusts how a finished scan is reported on Xerox devices and how long the complete page waits. A
 * success reason is checked against the status the server holds for the session's scan job, and
 * becomes a cancel or error reason when the job ended that way. The timeout comes from a
 * per-device setting, and the inherited value is used when that setting does not parse.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.google.common.collect.ImmutableMap;
import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanCompleteController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.ScanStatusEnum;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Xerox override of scan complete controller to default to scan complete timeout configuration.
 */
@XeroxController
public class XeroxScanCompleteController extends ScanCompleteController {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanCompleteController.class);

    /**
     * Only these two statuses change the reason; any other status, such as a normal one, gets null
     * from get and so leaves the reason as it was.
     */
    private static final Map<String, CompleteReason> STATUS_REASON_MAP = ImmutableMap.of(
            ScanStatusEnum.CANCELLED.getName(), CompleteReason.CANCELLED,
            ScanStatusEnum.FAILED.getName(), CompleteReason.ERROR);

    /**
     * Used here only to answer whether the device can count scanned pages.
     */
    private final XeroxConvAuthManager manager;

    @Autowired
    public XeroxScanCompleteController(ExtDeviceAPI extDeviceAPI,
                                       @Xerox DeviceResources resources,
                                       @Xerox DeviceStyle style,
                                       MessageSource messageSource,
                                       UserSession userSession,
                                       EventBus eventBus,
                                       ResourceConfig resourceConfig,
                                       ScanSettings scanSettings,
                                       XeroxConvAuthManager manager) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.manager = manager;
    }

    /**
     * Only a SUCCESS reason is re-examined, and other reasons pass through untouched. For example,
     * SUCCESS with a device status of FAILED becomes ERROR. With no scan job in the session, or a
     * status missing from the map, the chain empties and SUCCESS is kept.
     */
    protected String getCompleteReason(String originalReason) {

        if(!CompleteReason.SUCCESS.getName().equals(originalReason)) {
            return originalReason;
        }

        return userSession.getScanJob()
                .map(scanJob -> extDeviceAPI.getIntegratedScanJobStatus(scanJob.getServerJobId()))
                .map(STATUS_REASON_MAP::get)
                .map(CompleteReason::getName)
                .orElse(originalReason);
    }

    @Override
    public int getScanCompleteTimeoutSeconds(long deviceId) {

        String value = extDeviceAPI.getDeviceConfig(deviceId,
                "ext-device.xerox.timeout.complete-scan-job.secs");

        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so an unset key also takes the default path below.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // The inherited timeout is the fallback, and the bad value is logged so the setting
            // can be corrected.
            int defaultCompleteTimeoutSeconds = super.getScanCompleteTimeoutSeconds(deviceId);
            logger.error("Wrong config value for {}: {}, using default: {}",
                    "ext-device.xerox.timeout.complete-scan-job.secs", value, defaultCompleteTimeoutSeconds);
            return defaultCompleteTimeoutSeconds;
        }
    }

    protected boolean isPageCountSupported(long deviceId) {
        return manager.isScannedPageCountSupported(deviceId);
    }
}
