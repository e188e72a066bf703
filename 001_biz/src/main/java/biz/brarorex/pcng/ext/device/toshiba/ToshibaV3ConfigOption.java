package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

/**
 * Allowed configuration entries that can be set for the proxy.
 */
public enum ToshibaV3ConfigOption implements ExtDeviceConfigOption {

    /**
     * The scan service port number.
     */
    SCAN_PORT_NUM("scan-port-num", true),

    /**
     * True for OpenDCA to use TLS to communicate with the copier.
     */
    SECURE_ODCA("secure-odca", true),

    /**
     * URL of secure application server that handles store to PaperCut.
     */
    SECURE_APP_SERVER_URL("secure-app-server-url", true),

    /**
     * True for OpenDCA to use TLS when scanning.
     */
    SECURE_SCANNING("secure-scanning", true),

    /**
     * Reference quota limit for small paper size.
     */
    LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE("limit-reference.quota.small-paper-size", true),

    /**
     * Reference quota limit for large paper size.
     */
    LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE("limit-reference.quota.large-paper-size", true),

    /**
     * Reference quota limit for duplex.
     */
    LIMIT_REFERENCE_QUOTA_DUPLEX("limit-reference.quota.duplex", true),

    /**
     * The 'highest log number' value that was obtained from the proxy at initialization time.
     */
    LOG_HIGHEST_ID("log-highest-id", false),

    /**
     * The device serial number.
     */
    SERIAL_NUMBER("serial-number", false),

    /**
     * The page offset for overrun.
     */
    OVERRUN_OFFSET("overrun-offset", true),

    /**
     * If true there is a check to see that no released job can made the user go negative when logging in.
     */
    LOGIN_CREDIT_CHECK("login-credit-check", true),

    /**
     * If true, then if the user logs out, any suspended jobs will be auto deleted.
     */
    DELETE_SUSPENDED_JOBS_ON_LOGOUT("delete-suspended-jobs-on-logout", true),

    /**
     * The firmware version number.
     */
    FIRMWARE_NUMBER("firmware-number", false),

    /**
     * Select which native screen should be activated after log-out.
     */
    INITIAL_NATIVE_SCREEN("initial-native-screen", true),

    /**
     * Disable Optical Character Recognition for scanning.
     */
    DISABLE_OCR("disable-ocr", true),

    /**
     * Indicates if the checkbox setting when reopening application should initially be checked or unchecked
     */
    SCAN_PROMPT_CHECKBOX_CHECKED("scan.prompt.checkbox.checked", true),

    /**
     * Pref value for PDF generation on the device.
     */
    SCAN_PDF_PREFERRED_FORMAT("scan.pdf.device-preferred-format", true),

    /**
     * Pref value for TIF generation on the device.
     */
    SCAN_TIFF_PREFERRED_FORMAT("scan.tiff.device-preferred-format", true),

    /**
     * Pref value for JPG generation on the device.
     */
    SCAN_JPEG_PREFERRED_FORMAT("scan.jpeg.device-preferred-format", true),

    /**
     * Pref value for PDF compression on the device.
     */
    SCAN_PDF_COMPRESSION("scan.pdf.device-compression", true),

    /**
     * Pref value for TIFF compression on the device.
     */
    SCAN_TIFF_COMPRESSION("scan.tiff.device-compression", true),

    /**
     * Pref value for JPG compression on the device.
     */
    SCAN_JPEG_COMPRESSION("scan.jpeg.device-compression", true);

    /**
     * The unique key for this configuration entry.
     */
    private final String key;

    /**
     * Whether this configuration item is safe to copy.
     */
    private final boolean safeToCopy;

    /**
     * Whether this configuration item should not be propagated.
     */
    private final boolean nonPropagate;

    /**
     * The device types that this configuration item applies to.
     */
    private final Set<String> deviceTypes;

    ToshibaV3ConfigOption(final String key, final boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        this.nonPropagate = !safeToCopy;
        this.deviceTypes = new HashSet<>();
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    public boolean isNonPropagate() {
        return nonPropagate;
    }

    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}
