/*
 * Spring prototype device that adds integrated scanning on top of the single-function EIP2 device.
 * Configuration checks run the parent's checks first, then the scan timeout, prompt, compression
 * and fake-capability keys, then the common MFD keys. When integrated scanning is enabled, the
 * SNMP step may switch on workflow-scanning remote start, and it records a named error if that
 * fails. Capability setup starts from "scanning not supported" and fills in scan capabilities read
 * over SOAP only when the device's latest browser is at least second generation.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.STCompressionQuality;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanCapabilities;
import biz.brarorex.pcng.service.ConfigManager;

import com.papercut.device.web.resource.DeviceResources;
import com.papercut.server.lang.ext.device.CommonConfigOption;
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

@Component
@Scope("prototype")
public class XeroxEip2MultiFunctionExtDevice extends XeroxEip2SingleFunctionExtDevice {

	private static final Logger logger = LoggerFactory.getLogger( XeroxEip2MultiFunctionExtDevice.class );

	private static final String OID_WORKFLOW_SCANNING_REMOTE_START = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.22"; // Workflow Scanning Remote Start
	/**
	 * Setting string of the form "OI=" + OID + ":OV=1:", passed to enableSetting.
	 */
	private static final String SERVICE_MANAGEMENT_WORKFLOW_SCANNING_REMOTE_START = "OI=" + OID_WORKFLOW_SCANNING_REMOTE_START + ":OV=1:";

	public static final String CONFIG_TIMEOUT_SCAN_PROMPT_SECS = "ext-device.xerox.timeout.scan-prompt-send.secs";
	public static final String TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE = "30";

	public static final String CONFIG_TIMEOUT_COMPLETE_SCAN_JOB_SECS = "ext-device.xerox.timeout.complete-scan-job.secs";
	public static final String TIMEOUT_COMPLETE_SCAN_JOB_SECS_DEFAULT_VALUE = "5";

	public static final String CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED = "ext-device.xerox.scan.prompt.checkbox.checked";

	public static final String CONFIG_INTEGRATED_SCAN_JOB_COMPRESSION = "ext-device.xerox.integrated-scan-job-compression";

    public static final String CONFIG_GET_SCAN_IMAGE_TIMEOUT_SECS = "ext-device.xerox.timeout.get-scan-image-secs";

	public final static String INTEGRATED_SCAN_JOB_COMPRESSION_DEFAULT_VALUE = STCompressionQuality.MediumCompression.getCompressionConfigSetting();

	/**
	 * When true, the SNMP remote-start check is skipped and soapOutbound.getScanCapabilities
	 * receives true.
	 */
	public static final String CONFIG_FAKE_SCAN_CAPABILITY = "ext-device.xerox.fake-scan-capability";

	/**
	 * Full config key, made by putting this device family's prefix in front of the shared
	 * scanning-button-label option key.
	 */
	public static final String INTEGRATED_SCANNING_BUTTON_LABEL =
			CONFIG_KEY_PREFIX + CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL.getKey();

	/**
	 * Prototype scope gives a new instance for each lookup; all collaborators are handed straight
	 * to the parent.
	 */
	@Autowired
	public XeroxEip2MultiFunctionExtDevice(
		final PrinterManager printerManager,
        final XeroxManager xeroxManager,
        final XeroxConvAuthManager xeroxConvAuthManager,
        final ServerConfig serverConfig,
        @Xerox final DeviceResources resources,
        ConfigManager configManager ) {
        
        super( printerManager, xeroxManager, xeroxConvAuthManager, serverConfig, resources, configManager );
	}

	@Override
	public void readAndVerifyConfiguration() {
		super.readAndVerifyConfiguration();

        readAndVerifyEip2MfdOnlyConfiguration();
        readAndVerifyMfdOnlyCommonConfiguration();
    }

	/**
	 * Defaults, in seconds: 30 for the scan prompt, 5 for completing a scan job and 30 for
	 * fetching a scan image. The prompt checkbox defaults to checked, compression to medium and
	 * capability faking to off.
	 */
	protected void readAndVerifyEip2MfdOnlyConfiguration() {
		verifyProperty( CONFIG_TIMEOUT_SCAN_PROMPT_SECS, TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE );
		verifyProperty( CONFIG_TIMEOUT_COMPLETE_SCAN_JOB_SECS, TIMEOUT_COMPLETE_SCAN_JOB_SECS_DEFAULT_VALUE );
        verifyProperty( CONFIG_GET_SCAN_IMAGE_TIMEOUT_SECS, "30");

		verifyBooleanProperty(CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED, true);

		verifyProperty(CONFIG_INTEGRATED_SCAN_JOB_COMPRESSION, INTEGRATED_SCAN_JOB_COMPRESSION_DEFAULT_VALUE);

		verifyBooleanProperty(CONFIG_FAKE_SCAN_CAPABILITY, false);
	}

    @Override
	protected void configureExtraConfigsWithSNMP( final List<String> errorList ) throws IOException, ServiceException {
    	// only check and sets value if it is integrated scanning enabled
		if ( getDeviceAPI().isIntegratedScanningEnabled( getDeviceId() ) ) {
			// Faking takes precedence, so in that case SNMP is neither read nor written.
			if (getConvAuthManager().getDeviceConfigBoolean( getDeviceId(), CONFIG_FAKE_SCAN_CAPABILITY )) {
				logger.debug( "Don't check SNMP for remote scanning start workflow as faking scan capability" );
			}
			else {
				// The setting is changed only when the OID reads 2; any other value, or a
				// successful enableSetting, adds no error, and the label added here is what gets
				// reported.
				if ( getSNMPOIDInteger( OID_WORKFLOW_SCANNING_REMOTE_START ) == 2
						&& !enableSetting( SERVICE_MANAGEMENT_WORKFLOW_SCANNING_REMOTE_START, "31") ) {
					errorList.add( "Workflow scanning remote start" );
				}
			}
		}
    }

	/**
	 * Fills the given map in place, so later puts in this method replace earlier entries with the
	 * same key.
	 */
	@Override
	protected void configureAdditionalCapabilities(Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities, DeviceConfigurationSoapOutbound soapOutbound) {
		long deviceId = getDeviceId();
		boolean fakeCapabilities = getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_FAKE_SCAN_CAPABILITY);

		// Put default integrated scanning not supported
		String scanningSupportedKey = IntegratedScanSupportedEnum.getMappingKey();
		// This default stays when no browser is found, when the browser is older than second
		// generation, or when retrieving capabilities throws.
		capabilities.put(scanningSupportedKey, Collections.singletonList(IntegratedScanSupportedEnum.FALSE));

		// Update device capabilities - only for 2nd Gen EIP browser and later
		_convAuthManager.getLatestSupportedBrowser(deviceId).filter(browser -> browser.atLeast(EIPBrowser.secondGenEIPBrowser)).ifPresent(browser -> {
			// Failures are logged and swallowed, so steps already done before the error, such as
			// registering media sizes, are kept and the map may be only partly filled.
			try {
				// integrated scan capabilities
				XeroxScanCapabilities scanCapabilities = soapOutbound.getScanCapabilities(fakeCapabilities);
				_convAuthManager.registerScannerMediaSize(deviceId, scanCapabilities.getScannerMaxMediaSizes());
				// Changes the scanning key to TRUE only when the device reports that scanning is
				// supported.
				if (scanCapabilities.isScanningSupported()) {
					capabilities.put(scanningSupportedKey, Collections.singletonList(IntegratedScanSupportedEnum.TRUE));
				}
				// Merged after the TRUE/FALSE entry, so a matching key from asMap replaces the one
				// set above.
				capabilities.putAll(scanCapabilities.asMap());

				// always advertise single file support
				capabilities.put(SingleFileEnum.getMappingKey(), Collections.singletonList(SingleFileEnum.TRUE));

				logger.debug("Scanner capabilities: {}", capabilities);
			} catch (Exception e) {
				logger.error("Unable to retrieve scanner capabilities", e);
			}
		});
	}	
}
