/*
 * Bridges JDK logging into Log4j. Each record goes to the Log4j logger of its name, at the nearest
 * Log4j level at or below its own. The message is formatted only if that logger would log it.
 * Nothing is buffered, so flush and close have nothing to do.
 */
package biz.brarorex.pcng.server;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JDK logging handler that passes each record on to the Log4j logger of the same name, so JDK
 * logging ends up in the application's log.
 */
public class JavaToLog4JHandler extends Handler {

    @Override
    public void publish(final LogRecord record) {
        if (record == null) {
            return;
        }
        // A record without a logger name goes to the logger named by the empty string.
        final Logger logger = LogManager.getLogger(record.getLoggerName() == null ? "" : record.getLoggerName());
        final org.apache.logging.log4j.Level level = toLog4jLevel(record.getLevel());
        if (logger.isEnabled(level)) {
            // Only the record's parameters are filled in here, not a full log line; if no
            // formatter is set, a fresh SimpleFormatter does this.
            final String message = getFormatter() != null ? getFormatter().formatMessage(record)
                    : new java.util.logging.SimpleFormatter().formatMessage(record);
            logger.log(level, message, record.getThrown());
        }
    }

    private static org.apache.logging.log4j.Level toLog4jLevel(final Level level) {
        // The thresholds run downward, so a value between two levels takes the lower one: CONFIG
        // (700) is below INFO (800) but at least FINE (500), so it maps to DEBUG, and FINER (400)
        // maps to TRACE.
        final int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return org.apache.logging.log4j.Level.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return org.apache.logging.log4j.Level.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return org.apache.logging.log4j.Level.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return org.apache.logging.log4j.Level.DEBUG;
        }
        return org.apache.logging.log4j.Level.TRACE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
