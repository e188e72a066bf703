/*
 * Appends timestamped, tab-separated lines to two files in the user's home directory: one holds
 * free-form event messages and the other holds transaction records. A single instance is created
 * lazily on the first getInstance call, and it opens both files for appending. Failures when
 * opening or writing are reported through commons-logging and are not thrown to callers. Each
 * write method locks the instance, writes one complete line and flushes it.
 */
package biz.brarorex.pcng.release.paystation;

import biz.brarorex.pcng.util.Formatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logger for paystation log files.
 */
public class Logger {

    // The singleton below is based on the "Initialization-on-demand holder idiom".
    // This gives lazy instantiation and a thread-safe singleton.

    private static final Log logger = LogFactory.getLog(Logger.class);

    /**
     * SimpleDateFormat is not thread-safe and this one is shared, so every use locks on it; the
     * pattern puts a tab between the date and a 12-hour time with AM/PM.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd\th:mm:ss a", Locale.US);

    private static final String EVENT_LOG_NAME = "pay-station-event.log";
    private static final String TRANSACTION_LOG_NAME = "pay-station-transaction.log";

    private BufferedWriter _eventLogWriter = null;
    private BufferedWriter _transactionLogWriter = null;

    /**
     * Each file is opened in its own try, so if one fails only that writer stays null and the
     * other log still works.
     */
    private Logger() {

        getLogDirectory().mkdirs();

        try {
            // Passing true to FileWriter appends to the existing log instead of truncating it.
            _eventLogWriter = new BufferedWriter(new FileWriter(getEventLogFile(), true));
        } catch (Exception e) {
            logger.error("Unable to open pay station event log.", e);
        }

        try {
            _transactionLogWriter = new BufferedWriter(new FileWriter(getTransactionLogFile(), true));
        } catch (Exception e) {
            logger.error("Unable to open pay station transaction log.", e);

        }
    }

    private File getLogDirectory() {
        return new File(System.getProperty("user.home"));
    }

    public File getEventLogFile() {
        return new File(getLogDirectory(), EVENT_LOG_NAME);
    }

    public File getTransactionLogFile() {
        return new File(getLogDirectory(), TRANSACTION_LOG_NAME);
    }

    private static final class Holder {
        /**
         * The JVM initialises Holder only when getInstance first reads INSTANCE, so the
         * constructor runs exactly once.
         */
        private static final Logger INSTANCE = new Logger();
    }

    public static Logger getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void logEvent(String msg) {

        // A null writer means the constructor could not open the file, and the message is dropped.
        if (_eventLogWriter == null) {
            //not successfully opened
            return;
        }

        try {

            synchronized (DATE_FORMAT) {
                _eventLogWriter.write(DATE_FORMAT.format(new Date()));
            }
            _eventLogWriter.write("\t");
            _eventLogWriter.write(msg);
            _eventLogWriter.write(SystemUtils.LINE_SEPARATOR);

            // Flushing after every line puts each entry on disk immediately.
            _eventLogWriter.flush();

        } catch (Throwable e) {
            logger.error("Unable to write to payment gateway event log.", e);
            logger.error("Missed msg: " + msg);
        }
    }

    public synchronized void logTransaction(String username, Double amount, String deviceName) {

        // No null check precedes these writes; a null writer, amount or deviceName throws here,
        // and the catch logs the record as missed.
        try {

            synchronized (DATE_FORMAT) {
                _transactionLogWriter.write(DATE_FORMAT.format(new Date()));
            }
            _transactionLogWriter.write("\t");
            // trimToEmpty turns a null username into an empty string, so the column count stays
            // fixed.
            _transactionLogWriter.write(StringUtils.trimToEmpty(username));

            _transactionLogWriter.write("\t");
            _transactionLogWriter.write(Formatter.formatNumber(amount.doubleValue(), 2, null));

            _transactionLogWriter.write("\t");
            _transactionLogWriter.write(deviceName);

            _transactionLogWriter.write(SystemUtils.LINE_SEPARATOR);

            _transactionLogWriter.flush();
        } catch (Throwable e) {
            logger.error("Unable to write to payment gateway transaction log.", e);
            logger.error("Missed msg: " + username + ", " + amount + ", " + deviceName);
        }
    }
}
