/*
 * Reads acknowledgement-printer settings from a Properties object once, in the constructor, and
 * exposes them through getters. The enabled flag is parsed first, and only when it is on are the
 * other ack-printer keys read, so a disabled configuration carries the hard-coded defaults. Each
 * value is built in a local and copied to the fields at the end. Every field except the enabled
 * flag is fixed after construction, and setIsReceiptEnabled is the only way to change state later.
 */
package biz.brarorex.pcng.release.paystation.creditsource;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AcknowledgementPrinterConfig {

    private final static Log logger = LogFactory.getLog(AcknowledgementPrinterConfig.class);

    private final String _receiptPrinterName;

    /**
     * Not final, unlike the other settings, because setIsReceiptEnabled can switch printing on or
     * off after construction.
     */
    private boolean _receiptPrinterEnabled;

    private final String _receiptPrinterModeCredit;

    private final String _receiptPrinterModeNoCredit;

    /**
     * Stored as a fraction, not a percent, because the constructor divides the configured value by
     * 100.
     */
    private final double _receiptPrinterTaxPercent;

    private final int _receiptPrinterTaxPercentDigits;

    private final int _receiptPrinterWidth;

    private final int _receiptPrinterHeight;

    private final int _receiptPrinterMargin;

    private final String _receiptPromptMessage;

    private final boolean _receiptPerformTest;

    private final boolean _receiptErrors;

    private final String _failureMessageToUser;


    /**
     * Blank or missing keys keep their defaults. Numeric keys are parsed without a catch, so a
     * malformed tax percent, digit count, width, height or margin makes Double.parseDouble or
     * Integer.parseInt throw NumberFormatException out of the constructor.
     */
    public AcknowledgementPrinterConfig(Properties properties) {

        // Default values
        String receiptPrinterName = "Unnamed device";
        boolean receiptPrinterEnabled = false;
        String receiptPrinterModeCredit = "ALWAYS";
        String receiptPrinterModeNoCredit = "ASK";
        double receiptPrinterTaxPercent = 0.0;
        int receiptPrinterTaxPercentDigits = 2;
        int receiptPrinterWidth = 216;
        int receiptPrinterHeight = 10000;
        int receiptPrinterMargin = 15;
        boolean receiptErrors = true;
        String receiptPromptMessage = "Would you like a receipt?";
        boolean receiptPerformTest = true;
        String failureMessageToUser = "System failed to perform this transaction. Contact administrator";

        // Yes/no flags look only at the first character after upper-casing and trimming: "yes",
        // "y" and " Yes" give true, while "no", "true" or "1" give false.
        String value = properties.getProperty("ack-printer.enabled");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                receiptPrinterEnabled = (value.charAt(0) == 'Y');
            } catch (Exception ex) {

            }
        }

        // All further keys are read only when the printer is enabled; with the flag off they are
        // ignored even if present.
        if (receiptPrinterEnabled) {
            value = properties.getProperty("ack-printer.name");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterName = value;
            }

            // Mode strings are kept exactly as written, with no trimming or case change; the
            // defaults are ALWAYS when credit is added and ASK when it is not.
            value = properties.getProperty("ack-printer.receipt-mode.credit-added");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterModeCredit = value;
            }

            value = properties.getProperty("ack-printer.receipt-mode.no-credit-added");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterModeNoCredit = value;
            }

            value = properties.getProperty("ack-printer.tax-percent");
            if (StringUtils.isNotBlank(value)) {
                // Example: "20" becomes 0.2 and "7.5" becomes 0.075.
                receiptPrinterTaxPercent = Double.parseDouble(value) / 100d;
            }

            value = properties.getProperty("ack-printer.tax-percent-digits");
            if (StringUtils.isNotBlank(value)) {
                // Parsed as given with no range check, so a negative or very large count is stored
                // unchanged.
                receiptPrinterTaxPercentDigits = Integer.parseInt(value);
            }

            value = properties.getProperty("ack-printer.width");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterWidth = Integer.parseInt(value);
            }

            value = properties.getProperty("ack-printer.height");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterHeight = Integer.parseInt(value);
            }

            value = properties.getProperty("ack-printer.margin");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterMargin = Integer.parseInt(value);
            }

            value = properties.getProperty("ack-printer.ask-user-message");
            if (StringUtils.isNotBlank(value)) {
                receiptPromptMessage = value;
            }

            // This flag defaults to true, so any value not starting with Y turns it off.
            value = properties.getProperty("ack-printer.print-errors");
            if (StringUtils.isNotBlank(value)) {
                value = value.toUpperCase().trim();
                try {
                    receiptErrors = (value.charAt(0) == 'Y');
                } catch (Exception ex) {

                }
            }

            value = properties.getProperty("ack-printer.perform-test-print");
            if (StringUtils.isNotBlank(value)) {
                value = value.toUpperCase().trim();
                try {
                    receiptPerformTest = (value.charAt(0) == 'Y');
                } catch (Exception ex) {

                }
            }

            value = properties.getProperty("ack-printer.message-about-contacting-admin");
            if (StringUtils.isNotBlank(value)) {
                failureMessageToUser = value;
            }
        }

        // Only assign optional values to class variables when succesful
        _receiptPrinterEnabled = receiptPrinterEnabled;
        _receiptPrinterName = receiptPrinterName;
        _receiptPrinterModeCredit = receiptPrinterModeCredit;
        _receiptPrinterModeNoCredit = receiptPrinterModeNoCredit;
        _receiptPrinterTaxPercent = receiptPrinterTaxPercent;
        _receiptPrinterTaxPercentDigits = receiptPrinterTaxPercentDigits;
        _receiptPrinterWidth = receiptPrinterWidth;
        _receiptPrinterHeight = receiptPrinterHeight;
        _receiptPrinterMargin = receiptPrinterMargin;
        _receiptErrors = receiptErrors;
        _receiptPromptMessage = receiptPromptMessage;
        _receiptPerformTest = receiptPerformTest;
        _failureMessageToUser = failureMessageToUser;
    }

    /**
     * Reflects the constructor's parse unless setIsReceiptEnabled has since overridden it.
     */
    public boolean getIsReceiptEnabled() {
        return _receiptPrinterEnabled;
    }

    public void setIsReceiptEnabled(boolean enabled) {
        _receiptPrinterEnabled = enabled;
    }

    public String getReceiptPrinterName() {
        return _receiptPrinterName;
    }

    public String getReceiptPrinterModeCredit() {
        return _receiptPrinterModeCredit;
    }

    public String getReceiptPrinterModeNoCredit() {
        return _receiptPrinterModeNoCredit;
    }

    /**
     * Returns a fraction, e.g. 0.2 for a configured 20, or 0.0 when the key is unset or printing
     * is disabled.
     */
    public double getReceiptPrinterTaxPercent() {
        return _receiptPrinterTaxPercent;
    }

    public int getReceiptPrinterTaxPercentDigits() {
        return _receiptPrinterTaxPercentDigits;
    }

    public int getWidth() {
        return _receiptPrinterWidth;
    }

    public int getHeight() {
        return _receiptPrinterHeight;
    }

    public int getMargin() {
        return _receiptPrinterMargin;
    }

    public boolean getPrintErrors() {
        return _receiptErrors;
    }

    public String getPromptMessage() {
        return _receiptPromptMessage;
    }

    public boolean getShouldPerformTest() {
        return _receiptPerformTest;
    }

    public String getFailureMessageToUser() {
        return _failureMessageToUser;
    }

}
