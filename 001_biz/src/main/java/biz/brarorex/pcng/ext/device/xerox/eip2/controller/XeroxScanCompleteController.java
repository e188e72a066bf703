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

@XeroxController
public class XeroxScanCompleteController extends ScanCompleteController {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanCompleteController.class);

    private static final Map<String, CompleteReason> STATUS_REASON_MAP = ImmutableMap.of(
            ScanStatusEnum.CANCELLED.getName(), CompleteReason.CANCELLED,
            ScanStatusEnum.FAILED.getName(), CompleteReason.ERROR);

    private final XeroxConvAuthManager manager;

    @Autowired
    public XeroxScanCompleteController(
            ExtDeviceAPI extDeviceAPI,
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

    protected boolean isPageCountSupported(long deviceId) {
        return manager.isScannedPageCountSupported(deviceId);
    }

    /**
     * Return the complete reason string. If a success is reported originally, the scan job status reported by the
     * external device is checked to know if the scan was actually cancelled or failed.
     *
     * @param originalReason The supplied complete reason.
     * @return The reason string:
     * <ul>
     *     <li>The original reason string if it is not {@code SUCCESS}; or</li>
     *     <li>The reason reported from the external device if the original reason is {@code SUCCESS}; or</li>
     *     <li>The original reason string if the reason from the external device is not known.</li>
     * </ul>
     */
    protected String getCompleteReason(final String originalReason) {
        if (!CompleteReason.SUCCESS.getName().equals(originalReason)) {
            return originalReason;
        }
        return userSession.getScanJob()
                .map(scanJob -> extDeviceAPI.getIntegratedScanJobStatus(scanJob.getServerJobId()))
                .map(STATUS_REASON_MAP::get)
                .map(CompleteReason::getName)
                .orElse(originalReason);
    }

    @Override
    public int getScanCompleteTimeoutSeconds(final long deviceId) {
        final String value = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.timeout.complete-scan-job.secs");
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            final int defaultCompleteTimeoutSeconds = super.getScanCompleteTimeoutSeconds(deviceId);
            logger.error("Wrong config value for {}: {}, using default: {}",
                    "ext-device.xerox.timeout.complete-scan-job.secs",
                    value,
                    defaultCompleteTimeoutSeconds);
            return defaultCompleteTimeoutSeconds;
        }
    }
}
