package biz.brarorex.pcng.ext.device.vcc;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

/**
 * The second constructor argument sets safeToCopy, and nonPropagate is always its inverse.
 */
public enum VccConfigOption implements ExtDeviceConfigOption {
    USE_ENCRYPTION("use-encryption", true),
    LOGIN_KEYPAD_MODE("login-keypad-mode", true),

    // delimited list of integers. Each integer indicates the binary byte to send to the terminal.
    VEND_PARAMS("vend-params", true),

    // vend timing for when user requests N items
    VEND_TIMING_1("vend-timing.1", true),
    VEND_TIMING_2("vend-timing.2", true),

    COPIER_WARMUP_SECS("copier-warmup-secs", true),

    // number of seconds since controller last dispatched event to the copier
    // before it is considered down for maintenance
    COPIER_TIMEOUT_SECS("copier-timeout-secs", true),

    // Formats name for print job released. The following name tokens are available:
    //   $file, $filePrefix, $filePostfix, $owner, $printer, $server, $date, $time, $copies, $duplex, $grayscale
    RELEASE_JOB_DESC_FORMAT("release-job-desc-format", true),

    ACCOUNT_CODE_KEYPAD_MODE("account-code-keypad-mode", true),

    // Current copier/mfd id to disambiguate print job records
    MACHINE_NO("machine-no", false),

    // number of seconds to wait for a user to add value
    ADD_VALUE_TIMEOUT_SECS("add-value-timeout-secs", true),

    // controller specific options, all ignored by MFDs

    PRINTE_RECEIPTS("print-receipts", true),
    // receipt-line.XX maps to vccprotocol.transaction.receipt
    RECEIPT_LINE_00("receipt-line.00", true),
    RECEIPT_LINE_01("receipt-line.01", true),
    RECEIPT_LINE_02("receipt-line.02", true),
    RECEIPT_LINE_03("receipt-line.03", true),
    RECEIPT_LINE_04("receipt-line.04", true),
    RECEIPT_LINE_05("receipt-line.05", true),
    RECEIPT_LINE_06("receipt-line.06", true),
    RECEIPT_LINE_07("receipt-line.07", true),
    RECEIPT_LINE_08("receipt-line.08", true),
    RECEIPT_LINE_09("receipt-line.09", true),
    RECEIPT_LINE_10("receipt-line.10", true),
    RECEIPT_LINE_11("receipt-line.11", true),

    // client specific options, all ignored by MFDs and controllers

    MULTI_ACCOUNT_LOCAL_DESC("multi-account.local.desc", false),
    MULTI_ACCOUNT_REMOTE_DESC("multi-account.remote.desc", false),
    MULTI_ACCOUNT_REMOTE_HOSTNAME("multi-account.remote.hostname", false),
    MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN("multi-account.remote.access-token", false),

    // card dispenser specific options

    // enables card dispensing
    CARD_DISPENSER_ENABLED("card-dispenser.enabled", true),

    // fixed price units for card to be dispensed
    CARD_DISPENSER_CARD_COST("card-dispenser.card-cost", true),

    // max value of cards that can be held in the hopper's escrow position
    CARD_DISPENSER_MAX_ESCROW("card-dispenser.max-escrow", true);

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    VccConfigOption(final String key, final boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        // This is derived rather than passed in, so safeToCopy and nonPropagate can never both be
        // true or both be false.
        this.nonPropagate = !safeToCopy;
        // The set starts empty for every constant. getDeviceTypes returns this same set, so
        // changes made through it persist on the enum constant for all callers.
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
