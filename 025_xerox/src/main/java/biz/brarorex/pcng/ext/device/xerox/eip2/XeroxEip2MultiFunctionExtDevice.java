/*
 * Adds integrated scanning to a Xerox EIP2 device on top of the single-function base class.
 * Configuration is read in layers, each one after its superclass. During SNMP setup, the Workflow
 * Scan to Remote Start setting is switched on when scanning is enabled and needs it. Capability
 * discovery first marks scanning as unsupported. It then upgrades that flag and merges the
 * scanner's reported capabilities only for second-generation or newer EIP browsers. The
 * fake-scan-capability flag is shared by both paths.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.STCompressionQuality;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanCapabilities;

import com.papercut.device.web.resource.DeviceResources;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;
import com.papercut.server.lang.scan.SingleFileEnum;
import com.papercut.server.lang.service.PrinterManager;
import com.papercut.server.lang.service.ServerConfig;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection point its own instance, so per-device state held by the
 * base class is not shared between devices.
 */
@Component
@Scope("prototype")
public class XeroxEip2MultiFunctionExtDevice extends XeroxEip2SingleFunctionExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(XeroxEip2MultiFunctionExtDevice.class);

    private final static String OID_WORKFLOW_SCANNING_REMOTE_START = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.22";
    /**
     * Service-management form of the same OID, set to value 1, passed to enableSetting when the
     * SNMP read asks for it.
     */
    private final static String SERVICE_MANAGEMENT_WORKFLOW_SCANNING_REMOTE_START =
            "OI=1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.22:OV=1:";

    public final static String CONFIG_TIMEOUT_SCAN_PROMPT_SECS =
            "ext-device.xerox.timeout.scan-prompt-send.secs";
    public final static String TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE = "30";
    public final static String CONFIG_TIMEOUT_COMPLETE_SCAN_JOB_SECS =
            "ext-device.xerox.timeout.complete-scan-job.secs";
    public final static String TIMEOUT_COMPLETE_SCAN_JOB_SECS_DEFAULT_VALUE = "5";
    public final static String CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED =
            "ext-device.xerox.scan.prompt.checkbox.checked";
    public final static String CONFIG_INTEGRATED_SCAN_JOB_COMPRESSION =
            "ext-device.xerox.integrated-scan-job-compression";
    public final static String CONFIG_GET_SCAN_IMAGE_TIMEOUT_SECS =
            "ext-device.xerox.timeout.get-scan-image-secs";
    public final static String INTEGRATED_SCAN_JOB_COMPRESSION_DEFAULT_VALUE =
            STCompressionQuality.MediumCompression.getCompressionConfigSetting();

    public final static String CONFIG_FAKE_SCAN_CAPABILITY =
            "ext-device.xerox.fake-scan-capability";

    @Autowired
    public XeroxEip2MultiFunctionExtDevice(
            PrinterManager<PrinterInterface> printerManager,
            XeroxManager xeroxManager,
            XeroxConvAuthManager xeroxConvAuthManager,
            ServerConfig serverConfig,
            @Xerox DeviceResources resources) {
        super(printerManager, xeroxManager, xeroxConvAuthManager, serverConfig, resources);
    }

    @Override
    public void readAndVerifyConfiguration() {
        // Base settings are verified before the MFD-only ones, so the scanning keys are added
        // after the single-function defaults are in place.
        super.readAndVerifyConfiguration();
        readAndVerifyEip2MfdOnlyConfiguration();
        readAndVerifyMfdOnlyCommonConfiguration();
    }

    protected void readAndVerifyEip2MfdOnlyConfiguration() {
        verifyProperty(CONFIG_TIMEOUT_SCAN_PROMPT_SECS, TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE);
        verifyProperty(
                CONFIG_TIMEOUT_COMPLETE_SCAN_JOB_SECS, TIMEOUT_COMPLETE_SCAN_JOB_SECS_DEFAULT_VALUE);
        // No separate default exists for this timeout, so it reuses the scan prompt default of 30
        // seconds.
        verifyProperty(
                CONFIG_GET_SCAN_IMAGE_TIMEOUT_SECS, TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE);
        verifyBooleanProperty(CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED, true);
        verifyProperty(CONFIG_INTEGRATED_SCAN_JOB_COMPRESSION,
                INTEGRATED_SCAN_JOB_COMPRESSION_DEFAULT_VALUE);
        // Defaults to false, so SNMP checks and real scanner queries run unless the flag is
        // switched on explicitly.
        verifyBooleanProperty(CONFIG_FAKE_SCAN_CAPABILITY, false);
    }

    /**
     * Errors are collected in errorList instead of thrown, so one failed setting does not stop the
     * caller's other configuration steps.
     */
    @Override
    protected void configureExtraConfigsWithSNMP(List<String> errorList) throws IOException,
            ServiceException {
        // Nothing is done for devices without integrated scanning enabled.
        if (getDeviceAPI().isIntegratedScanningEnabled(getDeviceId())) {
            // With faked capabilities the real device state is not queried, so the remote-start
            // setting is left as it is.
            if (getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_FAKE_SCAN_CAPABILITY)) {
                logger.debug("Don't check SNMP for remote scanning start workflow as faking scan capability");
                return;
            }

            // 1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.22 - Workflow Scan
            // to Remote Start
            if (getSNMPOIDInteger(OID_WORKFLOW_SCANNING_REMOTE_START) == 2) {
                if (!enableSetting(SERVICE_MANAGEMENT_WORKFLOW_SCANNING_REMOTE_START, "31"))
                {
                    errorList.add("Workflow scanning remote start");
                }
            }
        }
    }

    @Override
    protected void configureAdditionalCapabilities(
            java.util.Map<String, java.util.List<? extends org.apache.commons.lang.enums.Enum>> capabilities,
            DeviceConfigurationSoapOutbound soapOutbound) {
        // Starts from FALSE and upgrades it, so callers always find the scanning key even when the
        // browser is too old or the query throws.
        long deviceId = getDeviceId();
        boolean fakeCapabilities = getConvAuthManager().getDeviceConfigBoolean(
                deviceId, XeroxEip2MultiFunctionExtDevice.CONFIG_FAKE_SCAN_CAPABILITY);
        String scanningSupportedKey = IntegratedScanSupportedEnum.getMappingKey();

        // Example: if the latest browser is older than secondGenEIPBrowser, the filter empties the
        // Optional and the map ends with only this FALSE entry.
        capabilities.put(scanningSupportedKey,
                Collections.singletonList(IntegratedScanSupportedEnum.FALSE));

        _convAuthManager.getLatestSupportedBrowser(deviceId)
                .filter(browser -> browser.atLeast(EIPBrowser.secondGenEIPBrowser))
                .ifPresent(browser -> {
                    try {
                        // When fakeCapabilities is true, that flag is passed through to the query
                        // rather than skipping it.
                        XeroxScanCapabilities scanCapabilities = soapOutbound.getScanCapabilities(fakeCapabilities);

                        // Media sizes are registered before the supported check, so they are
                        // stored even when scanning is reported as unsupported.
                        _convAuthManager.registerScannerMediaSize(deviceId, scanCapabilities.getScannerMaxMediaSizes());

                        if (scanCapabilities.isScanningSupported()) {
                            capabilities.put(scanningSupportedKey,
                                    Collections.singletonList(IntegratedScanSupportedEnum.TRUE));
                        }

                        // Map.putAll replaces existing entries, so any key that asMap also returns
                        // overrides what was put above.
                        capabilities.putAll(scanCapabilities.asMap());
                        capabilities.put(SingleFileEnum.getMappingKey(), Collections.singletonList(SingleFileEnum.TRUE));

                        logger.debug("Scanner capabilities: {}", capabilities);

                    } catch (Exception  e) {
                        logger.error("Unable to retrieve scanner capabilities", e);
                    }
                });
    }

}
