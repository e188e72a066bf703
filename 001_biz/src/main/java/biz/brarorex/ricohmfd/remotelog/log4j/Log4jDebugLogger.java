/*
 * Redirects root logger output to a supplied writer at DEBUG level while started. start attaches a
 * named WriterAppender, saves the root level and then raises it to DEBUG. stop looks up the
 * appender by name, removes and closes it, and restores the saved level. The appender drops events
 * from the remote log package, so the client's own debug messages are not fed back into the stream
 * it uploads.
 */
package biz.brarorex.ricohmfd.remotelog.log4j;

import biz.brarorex.ricohmfd.remotelog.DeviceLogger;
import biz.brarorex.ricohmfd.remotelog.config.Configuration;

import java.io.Writer;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;

public class Log4jDebugLogger implements DeviceLogger {

    private static final String APPENDER_NAME = "Remote-Device-Log4j-Appender";

    private volatile Level originalLogLevel;

    public void start(final Writer appendableForLogOutput) {
        final Logger rootLogger = getLogger();

        final WriterAppender fileAppender = createAppender(appendableForLogOutput);
        if (!rootLogger.isAttached(fileAppender)) {
            rootLogger.addAppender(fileAppender);
        }

        originalLogLevel = rootLogger.getLevel();
        rootLogger.setLevel(Level.DEBUG);
    }

    public void stop() {
        final Logger rootLogger = getLogger();

        // The lookup is by name. When no such appender is attached, stop does nothing, including
        // leaving the root level unchanged.
        final Appender appender = rootLogger.getAppender(APPENDER_NAME);

        if (appender != null) {
            rootLogger.removeAppender(APPENDER_NAME);
            appender.close();
            rootLogger.setLevel(originalLogLevel);
        }
    }

    private static WriterAppender createAppender(final Writer appendableForLogOutput) {
        // Writes a millisecond timestamp, the level padded to five characters, the last part of
        // the logger name, the message and the thread name.
        final Layout logLayout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %c{1} - %m [%t]%n");
        final WriterAppender appender = new WriterAppender(logLayout, appendableForLogOutput);
        appender.setName(APPENDER_NAME);
        appender.setEncoding(Configuration.ENCODING);
        // With immediate flush off, text accumulates in the caller's buffered writer until
        // RemoteLogClient flushes or closes it.
        appender.setImmediateFlush(false);

        addFilterToExcludeLogStatementsFromThisPackage(appender);

        return appender;
    }

    private static void addFilterToExcludeLogStatementsFromThisPackage(final WriterAppender appender) {
        final Filter filter = new ExcludeLoggerNameFilter(Configuration.PACKAGE_NAME);
        appender.addFilter(filter);
    }

    private static Logger getLogger() {
        return Logger.getRootLogger();
    }

}
