/*
 * Reads acknowledgement-printer settings from a Properties object once, in the constructor, and
 * exposes them through getters. Every setting starts from a hard-coded default. The remaining keys
 * are read only when ack-printer.enabled begins with Y, so a disabled printer keeps the defaults
 * for name, modes, size, prompt and flags. Afterwards only the enabled flag can change, through
 * setIsReceiptEnabled.
 */
package biz.brarorex.pcng.release.paystation.creditsource;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AcknowledgementPrinterConfig {

    @SuppressWarnings("unused")
    private static final Log logger = LogFactory.getLog(AcknowledgementPrinterConfig.class);

    private final String _receiptPrinterName;
    /**
     * Not final so that setIsReceiptEnabled can change it after construction.
     */
    private boolean _receiptPrinterEnabled;
    private final String _receiptPrinterModeCredit;
    private final String _receiptPrinterModeNoCredit;
    private final int _receiptPrinterWidth;
    private final int _receiptPrinterHeight;
    private final int _receiptPrinterMargin;
    private final String _receiptPromptMessage;
    private boolean _receiptPerformTest;
    private boolean _receiptErrors;

    /**
     * Values are gathered in locals and the fields are assigned only at the end, so each final
     * field is set exactly once whichever branches run.
     */
    public AcknowledgementPrinterConfig(Properties properties) {
        // These defaults stay in force for any key that is missing or blank, and for every key
        // when the printer is disabled.
        String receiptPrinterName = "Unnamed device";
        boolean receiptPrinterEnabled = false;
        String receiptPrinterModeCredit = "ALWAYS";
        String receiptPrinterModeNoCredit = "ASK";
        int receiptPrinterWidth = 216;
        int receiptPrinterHeight = 10000;
        int receiptPrinterMargin = 15;
        boolean receiptErrors = true;
        String receiptPromptMessage = "Would you like a receipt?";
        boolean receiptPerformTest = true;

        // Receipt Printer
        String value = properties.getProperty("ack-printer.enabled");
        // Yes/no keys are upper-cased and trimmed, and then only the first character is tested.
        // For example 'yes', ' y' and 'Y' give true, while 'true', 'no' and '1' give false.
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                receiptPrinterEnabled = (value.charAt(0) == 'Y');
            } catch (Exception e) {
                // nothing
            }
        }
        // When disabled, none of the keys below are read, so a name or width left in the
        // properties has no effect.
        if (receiptPrinterEnabled) {
            value = properties.getProperty("ack-printer.name");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterName = value;
            }
            // Receipt modes are kept as raw strings with no validation. The default is ALWAYS when
            // credit was added and ASK when none was.
            value = properties.getProperty("ack-printer.receipt-mode.credit-added");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterModeCredit = value;
            }
            value = properties.getProperty("ack-printer.receipt-mode.no-credit-added");
            if (StringUtils.isNotBlank(value)) {
                receiptPrinterModeNoCredit = value;
            }
            value = properties.getProperty("ack-printer.width");
            if (StringUtils.isNotBlank(value)) {
                // Integer.parseInt does not allow surrounding spaces or units, so ' 216' or
                // '216mm' throws NumberFormatException out of the constructor. Width, height and
                // margin are not range-checked.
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
            value = properties.getProperty("ack-printer.print-errors");
            if (StringUtils.isNotBlank(value)) {
                value = value.toUpperCase().trim();
                try {
                    // Uses the same first-letter rule. Error printing defaults to true, and a
                    // value such as 'N' turns it off.
                    receiptErrors = (value.charAt(0) == 'Y');
                } catch (Exception e) {
                    // nothing
                }
            }
            value = properties.getProperty("ack-printer.perform-test-print");
            if (StringUtils.isNotBlank(value)) {
                value = value.toUpperCase().trim();
                try {
                    // Uses the same first-letter rule. The test print defaults to true.
                    receiptPerformTest = (value.charAt(0) == 'Y');
                } catch (Exception e) {
                    // nothing
                }
            }
        }
        _receiptPrinterEnabled = receiptPrinterEnabled;
        _receiptPrinterName = receiptPrinterName;
        _receiptPrinterModeCredit = receiptPrinterModeCredit;
        _receiptPrinterModeNoCredit = receiptPrinterModeNoCredit;
        _receiptPrinterWidth = receiptPrinterWidth;
        _receiptPrinterHeight = receiptPrinterHeight;
        _receiptPrinterMargin = receiptPrinterMargin;
        _receiptErrors = receiptErrors;
        _receiptPromptMessage = receiptPromptMessage;
        _receiptPerformTest = receiptPerformTest;
    }

    public boolean getIsReceiptEnabled() {
        return _receiptPrinterEnabled;
    }

    /**
     * This is the only setter. Enabling here after a disabled construction leaves every other
     * value at its default.
     */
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
}
