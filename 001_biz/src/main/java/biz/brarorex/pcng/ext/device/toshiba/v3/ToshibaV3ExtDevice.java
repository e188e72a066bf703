package biz.brarorex.pcng.ext.device.toshiba.v3;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceVersion;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaPermissions;
import biz.brarorex.pcng.ext.device.toshiba.controller.Toshiba;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaMdsSettings;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaV2ExtDevice;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaAdminClient;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaConnectException;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ScannerConfigurationTransformer;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanClient;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.device.web.resource.DeviceResources;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.SupportsLanguageSelection;
import com.papercut.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;
import com.papercut.server.lang.service.ServerConfig;

import java.time.Clock;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.AuthenticationSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.CardAuthenticationSettingType;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implements basic behaviour of a Toshiba MFD V3 device.
 */
@Component
@Scope("prototype")
@SuppressWarnings("squid:S3306")
public class ToshibaV3ExtDevice extends ToshibaV2ExtDevice {

	private static final Logger logger = LoggerFactory.getLogger(ToshibaV3ExtDevice.class);

	/**
	 * Used as the default for the scanning port setting and as the fallback when the device cannot
	 * report its port.
	 */
	private static final int DEFAULT_SCANNER_SERVICE_PORT = 50083;
	private static final String DEFAULT_DEVICE_FUNCTIONS_ON_LOGIN = "N";
	private static final String DEFAULT_SKIP_RELEASE_WITH_NO_JOBS = "N";
	private static final String DEFAULT_RELEASE_SHOW_COST = "Y";

	/**
	 * These values are written to the device by onUnregisterWithMds. The boot URL is a single
	 * space, while the homepage is empty.
	 */
	private static final String RESET_BOOT_URL = " ";
	private static final String RESET_HOMEPAGE_URL = "";

	public static final String SCAN_SOAP_PATH = "/device-web/toshiba/scan-events/";
	public static final ToshibaScreenConfig DEFAULT_SCREEN_CONFIG = ToshibaScreenConfig.COPY;

	private final DeviceResources resources;

	/**
	 * Starts as V3 but is replaced by whatever initOdcaSupport returns. Later checks and device
	 * calls use the replaced value.
	 */
	private ToshibaDeviceVersion version;
	private ToshibaMdsSettings mdsSettings;

	@Autowired
	public ToshibaV3ExtDevice(final ToshibaDeviceManager manager, @Toshiba final DeviceResources resources, final ExtDeviceAPI extDeviceAPI,
		final EventBus eventBus, final ServerConfig serverConfig, final Clock clock) {
		super(manager, extDeviceAPI, eventBus, serverConfig, clock);
		this.resources = resources;
		this.version = ToshibaDeviceVersion.V3;
	}

	@Override
	public void readAndVerifyConfiguration() {
		// Base keys are verified first, then the V3-only keys with their defaults.
		super.readAndVerifyConfiguration();

		verifyProperty(ToshibaConfig.TIMEOUT_SCAN_PROMPT_SECS, "30");
		verifyProperty(ToshibaConfig.TIMEOUT_COMPLETE_SCAN_JOB_SECS, "5");
		verifyProperty(ToshibaConfig.DEVICE_SCANNING_PORT, String.valueOf(DEFAULT_SCANNER_SERVICE_PORT));
		// The stored default is the native name "Copy", not the enum constant name.
		verifyProperty(ToshibaConfig.INITIAL_NATIVE_SCREEN, DEFAULT_SCREEN_CONFIG.getNativeScreenName());

		verifyProperty(ToshibaConfig.DEVICE_FUNCTIONS_ON_LOGIN, DEFAULT_DEVICE_FUNCTIONS_ON_LOGIN);

		verifyProperty(ToshibaConfig.SKIP_RELEASE_WITH_NO_JOBS, DEFAULT_SKIP_RELEASE_WITH_NO_JOBS);
		verifyProperty(ToshibaConfig.RELEASE_SHOW_COST, DEFAULT_RELEASE_SHOW_COST);

		verifyProperty(ToshibaConfig.LOGIN_INSTRUCTION, "DEFAULT");
		verifyProperty(ToshibaConfig.SECURE_SCANNING, "DEFAULT");
		verifyProperty(ToshibaConfig.DISABLE_OCR, "DEFAULT");

		verifyProperty(ToshibaConfig.GUEST_ACCESS_LABEL, "DEFAULT");
		verifyProperty(ToshibaConfig.ACCESS_DEVICE_BUTTON_LABEL, "DEFAULT");
		verifyProperty(ToshibaConfig.INTEGRATED_SCANNING_BUTTON_LABEL, "DEFAULT");

		verifyProperty(ToshibaConfig.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT,
			"DEFAULT");

		verifyProperty(ToshibaConfig.SCAN_PROMPT_CHECKBOX_CHECKED, "Y");

		verifyProperty(ToshibaConfig.SCAN_PDF_PREFERRED_FORMAT, "DEFAULT");
		verifyProperty(ToshibaConfig.SCAN_TIFF_PREFERRED_FORMAT, "DEFAULT");
		verifyProperty(ToshibaConfig.SCAN_JPEG_PREFERRED_FORMAT, "DEFAULT");
		verifyProperty(ToshibaConfig.SCAN_PDF_COMPRESSION, "DEFAULT");
		verifyProperty(ToshibaConfig.SCAN_TIFF_COMPRESSION, "DEFAULT");
		verifyProperty(ToshibaConfig.SCAN_JPEG_COMPRESSION, "DEFAULT");
	}

	/**
	 * The V2 adjustments are not performed in V3, so this does nothing.
	 */
	@Override
	protected void readAndVerifyConfigurationV2Only() {
	}

	/**
	 * The V2 adjustments are not performed in V3, so this does nothing.
	 */
	@Override
	protected void readAndVerifyConfigurationV1V2Only() {
	}

	/**
	 * The V2 adjustments are not performed in V3, so this does nothing.
	 */
	@Override
	protected void upgradeConfigFromV1ToV2() {
	}

	@Override
	protected ToshibaDeviceVersion getDeviceVersion() {
		// May report V4 even in this class once mdsModePrerequisites has replaced the version.
		return this.version;
	}

	@Override
	protected void registerThisDevice(final String serialNo) {
		// If the connection was lost on a V4 device, unregister it before registering it again.
		if (lostConnection && getDeviceVersion() == ToshibaDeviceVersion.V4) {
			logger.warn("Connection was lost earlier, unregistering before registering.");
			toshibaManager.unregisterDevice(getDeviceId());
		}
		super.registerThisDevice(serialNo);
	}

	/**
	 * Overridable behaviour of initial device configuration. Requires the device to support MDS mode.
	 */
	@Override
	protected void updateDeviceConfiguration(ToshibaAdminClient adminClient) throws EBridgeServiceException {

		// Order matters: prerequisites run before MDS is enabled, and the manager records the
		// enabled state the device returns. Without MDS support, MDS mode is recorded as off and
		// registration fails with ApplicationException.
		final ToshibaMdsSettings existingMdsSettings = adminClient.getMdsSettings();

		if (existingMdsSettings.isSupported()) {
			mdsModePrerequisites(adminClient);

			this.mdsSettings = adminClient.updateMdsConfiguration(true, existingMdsSettings);

			toshibaManager.setMdsMode(getDeviceId(), mdsSettings.isEnabled());

			onRegisterWithMds(adminClient);
		} else {
			toshibaManager.setMdsMode(getDeviceId(), false);
			logger.warn("Unable to detect MDS mode for the device: {}", hostName);
			throw new ApplicationException("MDS mode not supported on the device");
		}
	}

	/**
	 * Prepare the device for MDS mode. Briefly, this entails
	 *
	 * <li>initialising ODCA support</li>
	 * <li>preparing local authentication mode</li>
	 *
	 * @param adminClient admin client
	 * @throws EBridgeServiceException on a failed device call
	 */
	protected void mdsModePrerequisites(final ToshibaAdminClient adminClient) throws EBridgeServiceException {
		final long deviceId = getDeviceId();
		final ToshibaDeviceVersion deviceVersion = getDeviceVersion();

		logger.debug("Preparing for {} MDS mode: ODCA support level and local auth mode", deviceVersion);

		final String adminUsername = getDeviceAPI().getDeviceConfig(deviceId, "ext-device.admin.username");
		final String adminPassword = getDeviceAPI().getDeviceConfig(deviceId, "ext-device.admin.password");

		// The reassignment must happen before the external app auth check below and before
		// onRegisterWithMds, which also reads version.
		this.version = adminClient.initOdcaSupport(deviceVersion, adminUsername, adminPassword);

		final AuthenticationSettingType authSetting = adminClient.getAuthenticationSettings();

		// Both prepare calls get the same settings object, which is then written back to the
		// device in a single call.
		adminClient.prepareLocalAuthMode(authSetting);

		if (version.isExternalAppAuthSupported()) {
			adminClient.prepareDpwsAuthMode(authSetting, version);
		}

		adminClient.setAuthenticationSettings(authSetting);
	}

	/**
	 * Configures the device for MDS operation after registration
	 *
	 * @param adminClient admin client holding configuration properties
	 * @throws EBridgeServiceException on a failed device call
	 */
	protected void onRegisterWithMds(final ToshibaAdminClient adminClient) throws EBridgeServiceException {
		// set the device configuration
		final long deviceId = getDeviceId();

		// With base "B/", the boot URL is "B/login" and the home URL is "B/home".
		final String ewbBaseURL = createEwbURLBase(deviceId);

		final String ewbBootURL = ewbBaseURL + "login";
		final String ewbHomeURL = ewbBaseURL + "home";

		logger.debug("Registering {} functionality: EWB bootup URL: {}, inactivity timeout", version, ewbBootURL);

		if (StringUtils.isNotBlank(ewbBootURL) && StringUtils.isNotBlank(ewbHomeURL)) {
			adminClient.setEwbUrls(ewbBootURL, ewbHomeURL);
		}

		final Integer inactivityTimeout = adminClient.getInactivityTimeout();
		toshibaManager.setInactivityTimeout(deviceId, inactivityTimeout);

		// store the user permissions reported by the device
		final ToshibaPermissions devicePermissions = adminClient.getAllUserPermissions();

		// EWBAccess is always stored, even if the device omits it. The omission is only logged.
		if (!devicePermissions.contains("EWBAccess")) {
			devicePermissions.add("EWBAccess");
			logger.error("Unexpectedly missing EWB_ACCESS permission from device {} which is mandatory and so adding it", deviceId);
		}

		toshibaManager.setDevicePermissions(deviceId, devicePermissions);


		final ExtDeviceType type = toshibaManager.getDeviceType(deviceId);

		// A null or non-scanning device type skips both the port lookup and the SSL setting.
		if ((type != null) && type.supportsIntegratedScanning()) {
			Integer scannerPortNumber = getScannerPort(adminClient);
			toshibaManager.setScannerServicePort(deviceId, scannerPortNumber);

			enableSSLForScanning(adminClient, deviceId);
		}

		setDeviceCapabilities(deviceId, type);

		// set the programmable key shortcut
		adminClient.setProgrammableKeyShortcut(version);

		// set up the server address in the device trusted server list
		adminClient.addToTrustedServerList(toshibaManager.getAppServerURL(deviceId));

		// Settings are read again here so they reflect the values written during the
		// prerequisites. A null flag counts as false. Without card authentication, the manager's
		// value is left unchanged.
		final AuthenticationSettingType authSetting = adminClient.getAuthenticationSettings();
		final CardAuthenticationSettingType cardAuthentication = authSetting.getCardAuthentication();
		if (cardAuthentication != null) {
			Boolean autoChangeLoginUser = cardAuthentication.isAutoChangeLoginUser();
			toshibaManager.setAutoChangeLoginUser(deviceId, ((autoChangeLoginUser != null) && autoChangeLoginUser));
		}

	}

	/**
	 * Print release account selection and language selection are always advertised. Scan
	 * capabilities are added only for device types that support integrated scanning.
	 */
	private void setDeviceCapabilities(long deviceId, ExtDeviceType deviceType) {
		Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities = new HashMap<>();

		deviceCapabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(),
			Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));
		deviceCapabilities.put(SupportsLanguageSelection.getMappingKey(), Collections.singletonList(SupportsLanguageSelection.TRUE));

		if ((deviceType != null) && deviceType.supportsIntegratedScanning()) {
			addScanCapabilities(deviceCapabilities);
		}

		toshibaManager.setDeviceCapabilities(deviceId, deviceCapabilities);
	}

	/**
	 * Enable or disable SSL for scanning outbound calls for the device based on its configuration
	 *
	 * @param adminClient admin client holding configuration properties
	 * @param deviceId device id
	 */
	private void enableSSLForScanning(final ToshibaAdminClient adminClient, final long deviceId) {
		logger.debug("Ensure that SSL for scanning is enabled/disabled appropriately");
		// A failure is only logged, so registration carries on with the device's SSL setting
		// unchanged.
		boolean enabled = toshibaManager.isConfigScannerSSLEnabled(deviceId);
		try {
			adminClient.setScannerEnableSSL(enabled);
		} catch (EBridgeServiceException e) {
			logger.warn("Unable to {} SSL for scanning outbound calls for the device {}",
				(enabled ? "enable" : "disable"), deviceId);
		}
	}

	/**
	 * Retrieve scanning service port from the device via an SDK call, falling back to the configured port
	 *
	 * @param adminClient admin client holding configuration properties
	 * @return port number
	 */
	private Integer getScannerPort(final ToshibaAdminClient adminClient) {

		Integer scannerPortNumber;
		try {
			scannerPortNumber = adminClient.getScannerServicePort(getDeviceVersion());

		} catch (EBridgeServiceException e) {
			// Falls back to the configured port, or 50083 when none is set.
			scannerPortNumber = getConfigInt(ToshibaConfig.DEVICE_SCANNING_PORT, DEFAULT_SCANNER_SERVICE_PORT);

			logger.warn("Unable to get the scanning service port from the device {}, assuming default: {}",
				getDeviceId(), scannerPortNumber);
		}

		return scannerPortNumber;
	}

	@Override
	protected boolean isTimeToSetRbac() {
		// RBAC is never set up on V3.
		return false;
	}

	@Override
	protected void setupRbac(final ToshibaAdminClient adminClient) {
		// RBAC is not installed on V3 devices
	}

	/**
	 * Stops the device. Staged devices are skipped; deleted devices also have their MDS state cleared.
	 *
	 * @param isBeingDeleted true if the device is being deleted.
	 */
	@Override
	public void requestStop(boolean isBeingDeleted) {
		// Staged devices return before super.requestStop, so neither the stop nor the MDS cleanup
		// runs.
		if (isDeviceStaged()) {
			logger.debug("Device {} is staged, skipping Toshiba V3 unsubscription.", getDeviceId());
			return;
		}

		super.requestStop(isBeingDeleted);

		// MDS state is cleared only on deletion, and only after the base stop has completed.
		if (isBeingDeleted) {
			onUnregisterWithMds();
		}
	}

	/**
	 * Clears the MDS state on the device; errors are only logged in case the device cannot be reached.
	 */
	protected void onUnregisterWithMds() {
		// The client is closed by try-with-resources. An error stops the remaining steps and is
		// only logged at debug level.
		try (ToshibaAdminClient adminClient = toshibaManager.createAdminClient(getDeviceId(), false)) {

			// reset the EWB URLs
			adminClient.setEwbUrls(RESET_BOOT_URL, RESET_HOMEPAGE_URL);

			adminClient.disableMdsMode();

			adminClient.removeFromTrustedServerList(toshibaManager.getAppServerURL(getDeviceId()));

		} catch (ToshibaConnectException | EBridgeServiceException e) {
			logger.debug("Error with clearing MDS state on the device: {}", e.getMessage(), e);
		}
	}

	/**
	 * Create the base URL for communications from the device to the server
	 *
	 * @param deviceId device id
	 * @return URL base
	 */
	private String createEwbURLBase(final long deviceId) {
		return toshibaManager.getAppServerURL(deviceId) + resources.uriOfDevice(getDeviceId()) + "/";
	}

	/**
	 * Adds scanner settings to the specified map given the results of the SOAP call to the device
	 *
	 * @param capabilities - device capabilities. This will be modified within this method and is used to hold the scanner settings
	 */
	private void addScanCapabilities(Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
		long deviceId = getDeviceId();
		try (ToshibaScanClient scanClient = toshibaManager.createScanClient(deviceId)) {
			logger.debug("Detecting scanner configuration for device id '{}'", deviceId);
			// If the device reports no scanner configuration, integrated scanning is marked
			// unsupported. putAll overwrites any earlier entries with the same keys. The raw Map
			// cast lets the transformer's result go into this map.
			capabilities.putAll((Map) scanClient.getScannerConfiguration()
				.map(new ScannerConfigurationTransformer())
				.orElse(Collections
					.singletonMap(IntegratedScanSupportedEnum.getMappingKey(),
						Collections.singletonList(IntegratedScanSupportedEnum.FALSE))));
		}
	}
}
