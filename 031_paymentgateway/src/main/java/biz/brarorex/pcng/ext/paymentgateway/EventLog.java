/*
 * Appends timestamped, tab-separated lines to two files under the server home's
 * logs/payment-gateway directory: event.log for free-text events and transaction.log for credit
 * records. A single, lazily created instance opens both writers in append mode. If a file cannot
 * be opened, its writer stays null and every later call for that log returns without writing. Each
 * write locks its own writer, and the shared SimpleDateFormat is locked separately because that
 * class is not thread-safe. Every line is flushed at once, and IO failures are logged together
 * with the lost message instead of being thrown.
 */
package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.Formatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs events and transactions to the payment gateway log files.
 */
public final class EventLog {

    private static final Log logger = LogFactory.getLog(EventLog.class);

    /** Standard format for date/time records */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd\th:mm:ss a", Locale.US);

    /**
     * These names are resolved inside the log directory built in the constructor.
     */
    private static final String EVENT_LOG_NAME = "event.log";
    private static final String TRANSACTION_LOG_NAME = "transaction.log";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EventLog _instance;

    /**
     * Null when opening failed; neither writer is ever reopened.
     */
    private BufferedWriter _eventLogWriter;
    private BufferedWriter _transactionLogWriter;

    /**
     * Create an instance of the EventLog class.
     */
    private EventLog() {
        // File(File, String) places the child path under the parent even though it starts with
        // "/".
        File logHome = new File(ServerConfig.getInstance()
                .getServerHome(), "/logs/payment-gateway");

        // The result of mkdirs is ignored; if the directory cannot be created, opening the writers
        // fails and the catch blocks below handle it.
        logHome.mkdirs();

        // Separate try blocks mean a failure to open one log does not stop the other from opening.
        try {
            File logFile = new File(logHome, EVENT_LOG_NAME);
            // Append mode keeps earlier entries across restarts.
            _eventLogWriter = new BufferedWriter(new FileWriter(logFile, true));
        } catch (Exception e) {
            logger.error("Unable to open payment gateway event log.", e);
        }

        try {
            File logFile = new File(logHome, TRANSACTION_LOG_NAME);
            _transactionLogWriter = new BufferedWriter(new FileWriter(logFile, true));
        } catch (Exception e) {
            logger.error("Unable to open payment gateway transaction log.", e);
        }
    }

    /**
     * Return an EventLog instance.
     */
    public static synchronized EventLog getInstance() {
        // The synchronized method ensures that only one instance is ever created.
        if (_instance == null) {
            _instance = new EventLog();
        }
        return _instance;
    }

    /**
     * Write an event to the log file.
     *
     * @param msg
     *            the msg.
     */
    public void logEvent(String msg) {

        // The null check has to come before synchronizing, because locking on null throws
        // NullPointerException.
        if (_eventLogWriter == null) {
            return; // go no further, unable to load the event log.
        }

        synchronized (_eventLogWriter) {
            try {
                synchronized (DATE_FORMAT) {
                    // The pattern puts a tab between the date and the time, so the timestamp fills
                    // two columns.
                    _eventLogWriter.write(DATE_FORMAT.format(new Date()));
                }
                _eventLogWriter.write("\t");
                _eventLogWriter.write(msg);
                _eventLogWriter.write(SystemUtils.LINE_SEPARATOR);
                // Flushing after each line puts the entry in the file immediately instead of
                // leaving it buffered.
                _eventLogWriter.flush();
            } catch (IOException e) {
                logger.error("Unable to write to payment gateway event log.", e);
                logger.error("Missed msg: " + msg);
            }
        }
    }

    /**
     * Add a transaction to the log file.
     *
     * @param username
     *            the user's username
     * @param transactionID
     *            the transaction id
     * @param amount
     *            the credit
     * @param source
     *            the transaction source
     * @param additionalData
     *            extra values appended as further columns
     */
    public void logTransaction(String username, String transactionID, Double amount, String source,
            Object... additionalData) {

        if (_transactionLogWriter == null) {
            return; // go no further, unable to load the transaction log.
        }

        synchronized (_transactionLogWriter) {
            try {
                synchronized (DATE_FORMAT) {
                    _transactionLogWriter.write(DATE_FORMAT.format(new Date()));
                }
                _transactionLogWriter.write("\t");
                // Column order is date, time, transaction id, username (null becomes empty),
                // amount, source, then any extras.
                _transactionLogWriter.write(transactionID);
                _transactionLogWriter.write("\t");
                _transactionLogWriter.write(StringUtils.trimToEmpty(username));
                _transactionLogWriter.write("\t");
                // amount is unboxed, so it must not be null.
                _transactionLogWriter.write(Formatter.formatNumber(amount.doubleValue(), 2, null));
                _transactionLogWriter.write("\t");
                _transactionLogWriter.write(source);
                if (additionalData != null) {
                    // Each extra value adds a tab before it, and a null extra leaves an empty
                    // column, so later columns keep their positions.
                    for (Object o : additionalData) {
                        _transactionLogWriter.write("\t");
                        if (o != null) {
                            _transactionLogWriter.write(o.toString());
                        }
                    }
                }
                _transactionLogWriter.write(SystemUtils.LINE_SEPARATOR);
                _transactionLogWriter.flush();
            } catch (IOException e) {
                logger.error("Unable to write to payment gateway transaction log.", e);
                logger.error("Missed msg: " + username + ", " + transactionID + ", " +
                        Double.toString(amount.doubleValue()) + ", " + source);
            }
        }
    }

    public void logTransaction(String username, String transactionID, Double amount, String source) {
        // The cast passes a null array rather than an array holding one null, so no trailing
        // columns are written.
        this.logTransaction(username, transactionID, amount, source, (Object[]) null);
    }
}
