/*
 * Lists device configuration options, each with a setting key and a copy flag from which the
 * propagation flag is derived. All fourteen constants pass true, so each is copyable and none is
 * marked non-propagating.
 */
package biz.brarorex.pcng.ext.device.ricoh;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum RicohSmartSdkConfigOption implements ExtDeviceConfigOption {
    AAA_ENABLED("aaa.enabled", true),
    ACCENT_COLOR("accent-color", true),
    FUNCTION_PRIORITY_COMPATIBILITY_ENABLED("function-priority-compatibility.enabled", true),
    PRIMARY_COLOR("primary-color", true),
    SCAN_COLOR_COMPRESSION_LEVEL("scan.color.compression-level", true),
    SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_LEVEL("scan.high-compression-pdf.color.compression-level", true),
    SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_METHOD("scan.high-compression-pdf.color.compression-method", true),
    SCAN_HIGH_COMPRESSION_PDF_IMAGE_QUALITY_PRIORITY("scan.high-compression-pdf.image-quality-priority", true),
    SCAN_UPLOAD_ASYNC_DISABLED("scan.upload.async-disabled", true),
    SCAN_UPLOAD_CONCURRENT_LIMIT("scan.upload.concurrent-limit", true),
    USE_DEVICE_FUNCTIONS_TIMEOUT_SECS("use-device-functions.timeout.seconds", true),
    USE_NUMERIC_INPUT_FOR_ACCOUNT_CODE("use-numeric-input-for-account-code", true),
    SOFT_KEYBOARD_USERNAME_OPTIMIZE_FOR_EMAIL_ADDRESS("soft-keyboard.username.optimize-for-email-address", true),
    COPY_OVERRUN_OFFSET_PAGES("copy.overrun-offset-pages", true);

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    RicohSmartSdkConfigOption(final String key, final boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        // With only this constructor, an option can't be copyable and non-propagating at once: the
        // two flags are always opposite.
        this.nonPropagate = !safeToCopy;
        // A separate empty mutable set per constant, returned directly by getDeviceTypes, so
        // additions persist on the shared enum instance.
        this.deviceTypes = new HashSet<>();
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    public boolean isNonPropagate() {return nonPropagate;}

    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}
