package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.ConfigManager;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public final class ExtDeviceUtils {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceUtils.class);

    private static final String DEFAULT_CONFIG_VALUE = "DEFAULT";

    private ExtDeviceUtils() {
        // no-op
    }

    /**
     * A null pin throws NullPointerException. Length is checked before content, so "ab" gives
     * TOO_SHORT rather than DIGITS_ONLY. "12a4" gives DIGITS_ONLY and "0042" gives VALID. Only
     * ASCII '0' to '9' count as digits.
     */
    public static CardPinValidity checkPinValidity(final String cardPin) {
        //  DEFAULT POLICY: at least 4 digits and all numeric
        if (cardPin.length() < 4) {
            return CardPinValidity.TOO_SHORT;
        }

        for (int i = 0; i < cardPin.length(); i++) {
            char ch = cardPin.charAt(i);
            if (ch < '0' || ch > '9') {
                return CardPinValidity.DIGITS_ONLY;
            }
        }

        return CardPinValidity.VALID;
    }

    /**
     * Given a Throwable, creates a sensible error description
     *
     * @param error the Throwable object (may be null)
     * @return a non null error description or "" if error was null
     */
    public static String getErrorDescription(@Nullable final Throwable error) {
        if (error == null) {
            return "";
        }

        String msg;
        if (error instanceof ConnectException) {
            String exMsg = StringUtils.trimToEmpty(error.getMessage());
            // The case-insensitive check stops the prefix from being added twice. When the message
            // already has the prefix it is returned untrimmed, and "refused" becomes "Connection
            // error: refused".
            if (exMsg.toLowerCase().startsWith("connection error: ")) {
                msg = error.getMessage();
            } else {
                msg = "Connection error: " + exMsg;
            }
        } else if (error instanceof UnknownHostException) {
            msg = "Unknown host: " + StringUtils.trimToEmpty(error.getMessage());
        } else {
            msg = error.getMessage();
        }

        // A null or blank message falls back to the short class name, such as "Error occurred of
        // type: IOException. No further information.", so a non-null error never yields a blank
        // result.
        if (StringUtils.isBlank(msg)) {
            msg = "Error occurred of type: " + ClassUtils.getShortClassName(error.getClass()) + ". No further information.";
        }

        return msg;
    }


    /*
     *  Calculates the cost of a set of copy job details relative to a given device
     *
     *  param p                   the printer object.
     *  param details             a list of details describing the copies to be made.
     *  param appLogMgr           application log manager interface.
     *  param configManager       application configuration manager interface.
     *  return                    decimal representation of copy costs.
     */
    public static double calculateCopyJobCost(final Printer p, final List<CopyJobDetails> details,
                                              final ApplicationLogManager appLogMgr, final ConfigManager configManager) {
        // A null or empty list costs 0.0. Each detail is clamped at zero, so the total is never
        // negative.
        if ((details != null) && !details.isEmpty()) {
            double totalCost = 0.0;
            for (CopyJobDetails detail : details) {
                final double cost = calculateCopyDetailsCost(p, detail, appLogMgr, configManager);
                totalCost += cost;
            }
            return totalCost;
        }
        return 0.0;
    }

    /**
     * Calculates the cost of a given set of copy details relative to a given device
     *
     * @param p             the printer object.
     * @param detail        specifies details for the copy operation to cost.
     * @param appLogMgr     application log manager interface.
     * @param configManager application configuration manager interface.
     * @return decimal representation of copy costs.
     */
    private static double calculateCopyDetailsCost(final Printer p, final CopyJobDetails detail, final ApplicationLogManager appLogMgr, final ConfigManager configManager) {
        // Create a print event object, which is used to represent copy operations for costing purposes.
        PrintEvent event = new PrintEvent();

        // Copies stay at 1 because the detail's page count already holds every page to charge.
        event.setCopies(1);
        event.setPaperSizeName(detail.getPaperSize());
        // This runs after setPaperSizeName so it works on the name just set.
        event.normalizePaperSizeInformation();
        event.setTotalPages(detail.getPages());
        // Grayscale means no colour pages. Otherwise every page is charged as colour, and the
        // count is exact rather than estimated.
        event.setTotalColorPages(detail.isGrayScale() ? 0 : detail.getPages());
        event.setColorPagesEstimated(false);
        event.setDuplex(detail.isDuplex());

        double cost = p.getCostModel().calculateCost(event, appLogMgr, configManager);

        if (logger.isDebugEnabled()) {
            logger.debug("Copy cost: {} Details: {}", cost, detail);
        }

        // A negative result from the cost model is logged and replaced with 0.0.
        if (cost < 0.0) {
            logger.warn("Copy costs calculated as negative: {} for device: {} Copy: {} Setting cost to 0.0", cost, p.getDisplayName(), detail);
            cost = 0.0;
        }

        return cost;
    }

    /**
     * Calculates the cost of a single page copy job relative to a given device
     *
     * @param p             the printer object.
     * @param paperSize     specifies the copy paper size.
     * @param grayScale     specifies whether the copy is to be in grey scale.
     * @param duplex        specifies whether the copy is to be duplexed.
     * @param appLogMgr     application log manager interface.
     * @param configManager application configuration manager interface.
     * @return decimal representation of (average) single page copy cost.
     */
    public static double calculateSinglePageCost(final Printer p, final PaperSizeEnum paperSize, final boolean grayScale,
                                                 final boolean duplex, final ApplicationLogManager appLogMgr, final ConfigManager configManager) {
        // We calculate the cost for the job, and then normalize for 1 page
        final int pages = duplex ? 2 : 1;
        // A duplex job is costed as 2 pages and then divided. A duplex cost of 0.30 gives 0.15 per
        // page.
        final CopyJobDetails d = new CopyJobDetails(paperSize.getName(), grayScale, duplex, pages);
        double cost = calculateCopyDetailsCost(p, d, appLogMgr, configManager);
        return cost / pages;
    }

    /**
     * Builds detail information for a copy operation.
     *
     * @return a descriptive string for the copy operation, suitable for use as the document name.
     */
    public static String getCopyDocumentName() {
        return "[copying]";
    }

    /**
     * Builds detail information for a fax operation.
     *
     * @param faxNumber the fax number.
     *
     * @return a descriptive string for the fax operation, suitable for use as the document name.
     */
    public static String getFaxDocumentName(final String faxNumber) {
        final String FAX = "[fax]";
        // A blank number, or one already equal to "[fax]", yields just "[fax]", which avoids
        // "[fax] - [fax]". The number "123" gives "[fax] - 123".
        if (StringUtils.isBlank(faxNumber) || FAX.equals(faxNumber)) {
            return FAX;
        }
        return FAX + " - " + faxNumber;
    }

    /**
     * Builds detail information for a scan operation.
     *
     * @return a descriptive string for the scan operation, suitable for use as the document name.
     */
    public static String getScanDocumentName(final String destination) {
        final String SCAN = "[scanning]";
        // Same rule as the fax name: blank or "[scanning]" gives "[scanning]", and "Email" gives
        // "[scanning] - Email".
        if (StringUtils.isBlank(destination) || SCAN.equals(destination)) {
            return SCAN;
        }
        return SCAN + " - " + destination;
    }

    public static boolean getDeviceConfigBoolean(final ExtDeviceAPI edi, final long deviceId, final String key, final boolean valueIfDefaultStringOrAbsent) {
        String value = edi.getDeviceConfig(deviceId, key);
        // "DEFAULT" is matched case-sensitively. A null or blank value also falls back.
        if (DEFAULT_CONFIG_VALUE.equals(value) || StringUtils.isBlank(value)) {
            return valueIfDefaultStringOrAbsent;
        }
        // Any value starting with "Y" or "y", such as "yes", is true. Every other non-blank value
        // is false.
        return StringUtils.startsWithIgnoreCase(value, "Y");
    }

    public static int getDeviceConfigInt(final ExtDeviceAPI edi, final long deviceId, final String key, final int valueIfDefaultStringOrAbsent) {
        String value = edi.getDeviceConfig(deviceId, key);
        if (DEFAULT_CONFIG_VALUE.equals(value) || StringUtils.isBlank(value)) {
            return valueIfDefaultStringOrAbsent;
        }

        // Whitespace around the number, non-digits, or a value outside int range all fail to
        // parse. The error is logged and the fallback is used.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            logger.error("Invalid config value for \"{}\" on device id {}: {} (expected a number). Using default value: {}", key, deviceId, value,
                    valueIfDefaultStringOrAbsent);
        }
        return valueIfDefaultStringOrAbsent;
    }

    /**
     * Same rules as getDeviceConfigInt with long range, but this one reads from
     * ExtDeviceIntegrationAPI.
     */
    public static long getDeviceConfigLong(final ExtDeviceIntegrationAPI edi, final long deviceId, final String key, final long valueIfDefaultStringOrAbsent) {
        String value = edi.getDeviceConfig(deviceId, key);
        if (DEFAULT_CONFIG_VALUE.equals(value) || StringUtils.isBlank(value)) {
            return valueIfDefaultStringOrAbsent;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            logger.error("Invalid config value for \"{}\" on device id {}: {} (expected a number). Using default value: {}", key, deviceId, value,
                    valueIfDefaultStringOrAbsent);
        }
        return valueIfDefaultStringOrAbsent;
    }
}
