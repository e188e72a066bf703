/*
 * Appends one tab-separated line per print event to a rolling text file. The writer is opened
 * lazily on the first event while holding this object's lock. Each line is built in a
 * StringBuilder and then written and flushed while holding the writer's lock, so lines from
 * concurrent callers never interleave. Two config flags read on every call decide whether the user
 * and document name are masked, and any failure is logged rather than thrown.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.io.RolloverFileOutputStream;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextBasedPrintJobLog {

    private static final Logger logger = LoggerFactory.getLogger(TextBasedPrintJobLog.class);

    private final String _fileName;
    /**
     * Passed straight to RolloverFileOutputStream when the stream is first opened.
     */
    private final int _retainDays;

    private OutputStream _out;
    private Writer _writer;

    /**
     * The pattern holds a tab, so date and time land in two columns, the time in 12-hour form with
     * an AM/PM marker in US locale. SimpleDateFormat is not thread-safe, so this shared instance
     * is only used under its own lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd\th:mm:ss a", Locale.US);
    private static final char SEPARATOR = '\t';
    private static final String LINE_SEP = SystemUtils.LINE_SEPARATOR;

    public TextBasedPrintJobLog(String fileName, int retainDays) {
        _fileName = fileName;
        _retainDays = retainDays;
    }

    public void logPrintEvent(PrintEvent event, ConfigManager configManager) {
        try {
            // Checking and creating the writer inside one lock ensures only one stream is ever
            // opened. It is then reused for every later event and is never closed here.
            synchronized (this) {
                if (_writer == null) {
                    logger.debug("Setting up writer for text based print log: " + _fileName);

                    // Create the RolloverFileOutputStream
                    _out = new RolloverFileOutputStream(_fileName, true, _retainDays);
                    _writer = new OutputStreamWriter(_out);
                }
            }

            // A document name is stored unless the flag is explicitly false. The user, by
            // contrast, is masked only when the reassign flag is true.
            boolean isHideDocumentName = !configManager.getBoolean("logging.print-log.store-document-name",
                    true);
            boolean isHideUser = configManager.getBoolean("logging.reassign-user-when-job-complete", false);

            final int lineLengthEstimate = 200;
            StringBuilder sb = new StringBuilder(lineLengthEstimate);

            synchronized (DATE_FORMAT) {
                sb.append(DATE_FORMAT.format(event.getEventTime())).append(SEPARATOR);
            }

            sb.append(formatValue(event.getServerName())).append(SEPARATOR);
            sb.append(formatValue(event.getPrinterName())).append(SEPARATOR);

            // User
            // Hide user according to configuration
            if (isHideUser) {
                sb.append("[hidden]").append(SEPARATOR);
            } else {
                sb.append(formatValue(event.getAssociatedUser())).append(SEPARATOR);
            }

            // User Account
            if (event.getChargedTo() == PersonalOrSharedEnum.PERSONAL) {
                // Hide user according to configuration
                if (isHideUser) {
                    sb.append("[personal]").append(SEPARATOR);
                } else {
                    sb.append(formatValue(event.getAssociatedUser())).append(SEPARATOR);
                }
            } else {
                sb.append(formatValue(event.getSharedAccount().getDisplayName())).append(SEPARATOR);
            }

            // Job Source
            sb.append(formatValue(event.getJobSourceName())).append(SEPARATOR);

            // Document Name
            // Hide document name according to configuration
            if (isHideDocumentName) {
                sb.append("[hidden]").append(SEPARATOR);
            } else {
                sb.append(formatValue(event.getDocumentName())).append(SEPARATOR);
            }
            // Total Pages
            sb.append(event.getTotalPages()).append(SEPARATOR);

            // Color Pages
            sb.append(event.getTotalColorPages()).append(SEPARATOR);

            // Copies
            sb.append(event.getCopies()).append(SEPARATOR);

            // Cost
            sb.append(event.getCost()).append(SEPARATOR);

            // Duplex
            if (event.isDuplex()) {
                sb.append("DUPLEX").append(SEPARATOR);
            } else {
                sb.append("NOT DUPLEX").append(SEPARATOR);
            }

            // Grayscale
            if (event.isGrayScale()) {
                sb.append("GRAYSCALE").append(SEPARATOR);
            } else {
                sb.append("NOT GRAYSCALE").append(SEPARATOR);
            }

            // Physical Paper Size
            sb.append(formatValue(event.getPaperSizeName())).append(SEPARATOR);
            sb.append(event.getPaperHeightMM()).append(SEPARATOR);
            sb.append(event.getPaperWidthMM()).append(SEPARATOR);
            sb.append(event.getDocumentSizeKB()).append(SEPARATOR);

            // Printer Language
            sb.append(event.getPrinterLanguage()).append(SEPARATOR);

            // Charge Rates
            List<ChargeRate> rates = event.getChargeRates();
            // A null or empty rate list still emits an empty column, so the column count stays the
            // same for every line.
            if (rates == null || rates.size() == 0) {
                sb.append("").append(SEPARATOR);
            } else {
                sb.append(ChargeRate.listToString(rates, false)).append(SEPARATOR);
            }

            // Job type
            sb.append(event.getPrintJobType().getName()).append(SEPARATOR);
            // Write out line and flush output stream
            synchronized (_writer) {
                _writer.write(sb.toString());
                _writer.write(LINE_SEP);
                _writer.flush();
            }
        } catch (Exception e) {
            logger.error("Unable to log print job to text file. " + e.getMessage(), e);
        }
    }

    /**
     * Tabs inside a value become spaces so they cannot shift later columns. A null value makes
     * replace throw, and the catch in logPrintEvent logs the error and drops that line.
     */
    private String formatValue(String value) {
        // replace the separator with a space.
        return value.replace(SEPARATOR, ' ');
    }
}
