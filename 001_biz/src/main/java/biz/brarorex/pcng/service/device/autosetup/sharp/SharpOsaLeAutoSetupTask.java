/*
 * Prepares a Sharp OSA LE device entirely over HTTPS. First a SOAP GetDeviceSettings call checks
 * that the device reports an OSA version starting with "LE" and records whether it reports scan
 * support. Then a client logs in as the admin, configures the chosen apps, home buttons, account
 * and external account details, and reboots the device. The scan flag is written by the check and
 * read when apps are chosen; the step key is updated before each stage and read by getStatus, and
 * both fields are volatile so status polling sees the latest value. Sharp and IO failures are
 * stored through setError instead of being thrown to the caller.
 */
package biz.brarorex.pcng.service.device.autosetup.sharp;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.device.autosetup.StatusEnum;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.helper.WsClientSslConfig;
import com.papercut.server.lang.service.UserLocaleManager;
import com.sun.xml.ws.developer.WSBindingProvider;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.WebServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import jp.sc.schemas.mfp.osa_1_1.ArrayOfPROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettings;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettingsResponse;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWS;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.SECURITYSOAPHEADERTYPE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoSetup task implementation for Sharp OSA LE devices.
 * This reuses the AutoSetup HTTP authentication and configuration flow,
 * but skips the Config Tool handoff and only runs the HTTP executor sequence.
 */
public class SharpOsaLeAutoSetupTask extends SharpOsaAutoSetupTask {

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaLeAutoSetupTask.class);
    private static final String SHARP_LICENSE_KEY = "YOUR_SHARP_LICENSE_KEY";
    private static final String GENERIC_VERSION = "1.0.0.23";
    /**
     * Both timeouts are in milliseconds and go into the JAX-WS request context under the reference
     * implementation's property names, giving 10 seconds to connect and 30 seconds per request.
     */
    private static final int WS_CONNECT_TIMEOUT_MS = 10_000;
    private static final int WS_REQUEST_TIMEOUT_MS = 30_000;
    private static final String WS_ENDPOINT_PATH = "/MfpWebServices/MFPCoreWS.asmx";
    /**
     * Paired with the local name "MFPCoreWS" to form the service QName used to load the bundled
     * WSDL.
     */
    private static final String NAMESPACE_URI = "urn:schemas-sc-jp:mfp:osa-1-1";
    /**
     * Set during pre-setup SOAP check. Consumed when choosing whether to
     * install the scan app.
     */
    volatile boolean scanSupportedByDevice = false;
    /**
     * Current user-facing step for AutoSetup progress UI.
     */
    volatile String currentStepMessageKey = "waiting-for-browser-config";

    public SharpOsaLeAutoSetupTask(String id, SharpAutoSetupParams params,
                                   ExtDeviceAPI extDeviceAPI,
                                   PrinterManager printerManager,
                                   UserLocaleManager userLocaleManager) {
        super(id, params, extDeviceAPI, printerManager, userLocaleManager);
    }

    @Override
    protected boolean usesConfigurationToolHandler() {
        return false;
    }

    /**
     * Configure the OSA LE device completely via the HTTP flow.
     */
    @Override
    protected void configureDevice() {
        // Set before any step so that getStatus reports per-step progress messages while this
        // sequence runs.
        state = SharpOsaAutoSetupTask.State.RUNNING_BROWSER_UI_EXECUTOR;
        try {
            logger.info("Running Sharp OSA LE AutoSetup configuration sequence");

            // The version check must come before getAppsToInstall, because it sets
            // scanSupportedByDevice; if it throws, no HTTP login or change is made.
            currentStepMessageKey = "osa-le-verifying-device";
            verifyOsaVersion();

            SharpOsaLeAutoSetupClient autoSetupClient = new SharpOsaLeAutoSetupClient(
                getParams().getHostnameOrIp(),
                getParams().getAdminUsername(),
                getParams().getAdminPassword()
            );

            currentStepMessageKey = "osa-le-logging-in";
            autoSetupClient.login();

            String serverUrlBase = "https://" + extDeviceAPI.getServerNetworkAddress() + ":" + extDeviceAPI.getServerSslPort();
            String deviceName = getParams().getDeviceName();

            // The list may be empty when no icon option is enabled; configureOsaApps is still
            // called with it.
            List<SharpOsaLeAutoSetupClient.OsaApp> appsToInstall = getAppsToInstall((SharpAutoSetupParams) getParams());
            currentStepMessageKey = "osa-le-configuring-apps";
            autoSetupClient.configureOsaApps(serverUrlBase, appsToInstall);

            // Home buttons are only configured when at least one app was chosen.
            if (!appsToInstall.isEmpty()) {
                currentStepMessageKey = "osa-le-configuring-home-buttons";
                autoSetupClient.configureHomeButtons(appsToInstall);
            }

            currentStepMessageKey = "osa-le-configuring-account";
            autoSetupClient.configureAccount();
            autoSetupClient.configureExternalAccountDetails(serverUrlBase, deviceName);

            currentStepMessageKey = "osa-le-finalizing";
            // Reboot is the final step, so every earlier setting has already been sent before the
            // device restarts.
            autoSetupClient.reboot();

            logger.info("HTTPS configuration sequence completed successfully.");
        } catch (SharpAutoSetupException e) {
            logger.error("AutoSetup failed with error.", e);
            // Keeps the specific error carried by the exception, such as an unsupported OSA
            // version from the precheck.
            setError(e.getAutoSetupError());
        } catch (IOException e) {
            logger.error("AutoSetup HTTPS configuration failed.", e);
            // IO failures have no error code of their own, so they are wrapped with the exception
            // message; other runtime exceptions are not caught here.
            setError(new AutoSetupError("AutoSetup failed: " + e.getMessage()));
        }
    }

    @Override
    public Status getStatus() {
        // While the HTTP sequence runs without an error, status is INITIALIZING with the localized
        // current step message; once an error is set or the state moves on, the superclass status
        // applies.
        if (getError() == null && state == SharpOsaAutoSetupTask.State.RUNNING_BROWSER_UI_EXECUTOR) {
            return new Status(
                StatusEnum.INITIALIZING,
                getMessage(currentStepMessageKey),
                null,
                null
            );
        }
        return super.getStatus();
    }

    /**
     * Apps are added in the order Print Release, Home, Scanning. The scan app needs both the scan
     * option and device support; if it was requested but is unsupported, it is only logged and
     * left out.
     */
    private List<SharpOsaLeAutoSetupClient.OsaApp> getAppsToInstall(SharpAutoSetupParams params) {
        List<SharpOsaLeAutoSetupClient.OsaApp> apps = new ArrayList<>();
        if (params.getShowReleaseAppIcon()) {
            apps.add(new SharpOsaLeAutoSetupClient.OsaApp("Print Release", "print-release-app", loadIconBytes("print-release-app.png")));
        }
        if (params.getShowHomeAppIcon()) {
            apps.add(new SharpOsaLeAutoSetupClient.OsaApp("PaperCut Home", "home-app", loadIconBytes("home-app.png")));
        }
        if (params.getShowScanAppIcon() && scanSupportedByDevice) {
            apps.add(new SharpOsaLeAutoSetupClient.OsaApp("PaperCut Scanning", "scan-app", loadIconBytes("scan-app.png")));
        } else if (params.getShowScanAppIcon()) {
            logger.info("Skipping PaperCut Scanning app install: device does not report scanner support");
        }
        return apps;
    }

    /**
     * Reads the icon from serverHome/deployment/sharp/icons. A missing or unreadable file gives an
     * empty array instead of failing, so the app is still configured, just without icon bytes.
     */
    private byte[] loadIconBytes(String iconFileName) {
        File iconFile = Paths.get(ServerConfig.getInstance().getServerHome(), "deployment", "sharp", "icons", iconFileName).toFile();
        if (!iconFile.exists()) {
            logger.warn("Icon file not found at {}", iconFile.getAbsolutePath());
            return new byte[0];
        }

        try {
            return Files.readAllBytes(iconFile.toPath());
        } catch (IOException e) {
            logger.warn("Failed to read icon file at {}", iconFile.getAbsolutePath(), e);
            return new byte[0];
        }
    }

    /**
     * Pre-setup verification: confirm the device is a Sharp OSA LE-capable device
     * via the SOAP GetDeviceSettings call. The device is accepted only when its
     * osaVersion starts with "LE".
     *
     * This also reads the configuration/software scan property so the scan app
     * is skipped when scanner support is absent.
     */
    protected void verifyOsaVersion() throws SharpAutoSetupException {
        logger.info("Verifying Sharp OSA LE device type via GetDeviceSettings");
        try {
            // The WSDL is loaded as a classpath resource located next to the MFPCoreWS class.
            MFPCoreWS mfpCoreWS = new MFPCoreWS(MFPCoreWS.class.getResource("MFPCoreWS.wsdl"),
                    new QName(NAMESPACE_URI, "MFPCoreWS"));
            MFPCoreWSSoap wc = mfpCoreWS.getMFPCoreWSSoap();

            WsClientSslConfig.configureNoTrustAndHostnameChecks((BindingProvider) wc);

            Map<String, Object> requestContext = ((BindingProvider) wc).getRequestContext();
            String endpointAddress = "https://" + getParams().getHostnameOrIp() + WS_ENDPOINT_PATH;
            // Overrides whatever address the WSDL declares, so the call goes to the device being
            // set up.
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointAddress);
            requestContext.put("com.sun.xml.ws.connect.timeout", WS_CONNECT_TIMEOUT_MS);
            requestContext.put("com.sun.xml.ws.request.timeout", WS_REQUEST_TIMEOUT_MS);

            // The license key travels as an outbound SOAP header on calls made through this port.
            SECURITYSOAPHEADERTYPE securityHeader = new SECURITYSOAPHEADERTYPE();
            securityHeader.setLicenseKey(SHARP_LICENSE_KEY);
            ((WSBindingProvider) wc).setOutboundHeaders(securityHeader);

            GetDeviceSettings settings = new GetDeviceSettings();
            settings.setGeneric(GENERIC_VERSION);
            GetDeviceSettingsResponse response = wc.getDeviceSettings(settings);

            // The prefix test ignores case, so "le" or "Le" is accepted; a null response, device
            // info or version counts as not LE.
            boolean isLe = false;
            if (response != null && response.getDeviceInfo() != null) {
                String osaVersion = response.getDeviceInfo().getOsaversion();
                logger.info("Found osaVersion: '{}'", osaVersion);
                if (osaVersion != null && osaVersion.toUpperCase().startsWith("LE")) {
                    isLe = true;
                }
            }

            if (!isLe) {
                logger.error("Device is not an OSA LE device type. GetDeviceSettings returned unsupported osaVersion.");
                throw new SharpAutoSetupException(
                        SharpAutoSetupErrorCode.OSA_LE_UNSUPPORTED_VERSION.buildError("Unsupported OSA version"));
            }

            // Only reached for LE devices; for a rejected device the flag keeps its previous
            // value.
            scanSupportedByDevice = isScanSupported(response);
            logger.info("Device reports scanSupportedByDevice: {}", scanSupportedByDevice);

        } catch (SharpAutoSetupException e) {
            // Rethrown unchanged so the unsupported-version error is not replaced by the generic
            // precheck error in the catch-all below.
            throw e;
        } catch (WebServiceException | GeneralSecurityException e) {
            // SOAP, network and SSL setup failures map to OSA_LE_PRECHECK_FAILED; any other
            // exception below maps to the same code but is logged as an error.
            logger.warn("Pre-setup OSA-LE version check failed: ", e);
            throw new SharpAutoSetupException(
                    SharpAutoSetupErrorCode.OSA_LE_PRECHECK_FAILED.buildError("OSA-LE precheck failed"));
        } catch (Exception e) {
            logger.error("Unexpected error during pre-setup OSA-LE version check: ", e);
            throw new SharpAutoSetupException(
                    SharpAutoSetupErrorCode.OSA_LE_PRECHECK_FAILED.buildError("OSA-LE precheck failed"));
        }
    }

    /**
     * Checks the configuration/software section of the GetDeviceSettingsResponse
     * for a {@code <property sysName="scan" ...><value>true</value></property>} entry.
     * Returns {@code true} when the device reports scanner support.
     */
    static boolean isScanSupported(GetDeviceSettingsResponse response) {
        // A null response counts as no scan support.
        if (response == null) {
            return false;
        }

        // A missing configuration or software section gives an empty result and so false;
        // Boolean.parseBoolean ignores case, so "TRUE" is true and any other text is false.
        return findPropertyValue(
                response.getConfiguration() != null ? response.getConfiguration().getSoftware() : null,
                "scan")
                .map(Boolean::parseBoolean)
                .orElse(false);
    }

    /**
     * Matches sysName ignoring case, and the first match wins when names repeat; a property with a
     * null sysName never matches.
     */
    private static Optional<String> findPropertyValue(ArrayOfPROPERTYTYPE properties, String sysName) {
        if (properties == null) {
            return Optional.empty();
        }

        return properties.getProperty().stream()
                .filter(property -> sysName.equalsIgnoreCase(property.getSysName()))
                .map(PROPERTYTYPE::getValue)
                .findFirst();
    }
}
