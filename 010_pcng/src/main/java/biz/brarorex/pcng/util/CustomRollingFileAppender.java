package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * It's a log4j appender for the PaperCut app. It adds the following:
 * <ul>
 * <li>dumps application information at log file roll-over in the comment lines (@see {@link ApplicationInfo})
 * <li>dumps timestamps at roll-over of the log file
 * <li>for the hibernate logging, it customizes output by excluding useless info
 * <li>removes package information from stacktraces when the layout ignores throwables
 * </ul>
 * This appender is configurable in log4j properties file, as follows:<br/>
 * <code> 
 * log4j.appender.saver=biz.brarorex.pcng.util.CustomRollingFileAppender</code>
 * 
 * 
 */
public class CustomRollingFileAppender extends RollingFileAppender {

    /**
     * Start time of the application, used to calculate the application uptime information.
     */
    private static final long START_TIME = System.currentTimeMillis();

    public CustomRollingFileAppender() {
        super();
    }

    public CustomRollingFileAppender(final Layout layout, final String fileName, final boolean isAppend) throws IOException {
        super(layout, fileName, isAppend);
    }

    public CustomRollingFileAppender(final Layout layout, final String fileName) throws IOException {
        super(layout, fileName);
    }

    /**
     * Writes the event like {@link org.apache.log4j.WriterAppender}, with filtering and roll-over information added.
     */
    protected void subAppend(final LoggingEvent event) {
        // The line is formatted before filtering because the hibernate cleanup edits the formatted
        // text, not the message object.
        String formattedLog = this.layout.format(event);

        // If the level is DEBUG, we need to filter logging of hibernate connectivity.
        // NOTE: the logger name is taken from getLoggerName().
        if (event.getLevel().equals(Level.DEBUG) && event.getLoggerName().equals("org.hibernate.jdbc.ConnectionManager")) {
            Object msg = event.getMessage();
            if (msg instanceof String) {
                String msgStr = (String) msg;
                // Filter based on the message body.
                if (msgStr.equals("running Session.finalize()")) {
                    // Don't log anything to the file.
                    return;
                }
                if (msgStr.startsWith("closing JDBC connection")) {
                    // Remove the text that goes like: " [ (open PreparedStatements: 0, globally: 0) (open ResultSets: 0, globally: 0) ]"
                    // from the log line (keeps the file shorter)
                    int indexStart = formattedLog.indexOf(" [ (open ");
                    // If the marker is missing (-1) or found at index 10 or earlier, the line is
                    // left as it is.
                    if (indexStart > 10) {
                        int indexEnd = formattedLog.indexOf(")]", indexStart);
                        if (indexEnd > 0) {
                            // indexEnd + 2 includes the closing ")]" in the removed text. replace
                            // removes every occurrence of that text in the line.
                            String remove = formattedLog.substring(indexStart, indexEnd + 2);
                            formattedLog = formattedLog.replace(remove, "");
                        }
                    }
                }
            }
        }
        qw.write(formattedLog);

        // When the layout does not print throwables, the stack trace is written here, one element
        // per line, so it still reaches the file.
        if (layout.ignoresThrowable()) {
            String[] s = event.getThrowableStrRep();
            if (s != null) {
                int len = s.length;
                for (int i = 0; i < len; i++) {
                    String line = s[i];
                    // Remove the package information from class names.
                    if (line.contains("biz.brarorex.pcng.")) {
                        // replaceAll takes a regular expression, so the dots are escaped. For
                        // example, "at biz.brarorex.pcng.util.Attributes.size" becomes "at
                        // ...util.Attributes.size".
                        line = line.replaceAll("biz\\.papercut\\.pcng\\.", "...");
                    }
                    qw.write(line);
                    qw.write(Layout.LINE_SEP);
                }
            }
        }

        if (immediateFlush) {
            qw.flush();
        }

        // Roll over only when the file has grown too big.
        if ((fileName != null) && ((CountingQuietWriter) qw).getCount() >= maxFileSize) {
            // Roll-over happens only after the count reaches maxFileSize, so a file can exceed it
            // by the last event. The closing timestamp goes into the old file before rollOver. The
            // application info and opening timestamp go into the new file, so each file starts
            // with context.
            dumpDateTime("# Log closed at: ");
            rollOver();
            dumpApplicationInfo();
            dumpDateTime("# Log opened at: ");
        }
    }

    /**
     * Writes the application information in comment lines into the log file: product version, operating system info etc.
     */
    private void dumpApplicationInfo() {
        // Written directly to the file rather than through log4j.

        StringBuilder sb = new StringBuilder(800);

        sb.append("# Application version: ").append(ApplicationInfo.getInstance().getDisplayVersionWithPlatformInfo());
        sb.append(Layout.LINE_SEP);

        double maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // -1 stands for unknown and leaves the free-space part out of the line. Any failure here,
        // such as a file name with no parent directory, is swallowed so the dump never stops
        // logging.
        double freeSpaceMB = -1.0; // default to negative value in case of exception
        try {
            File logFile = new File(fileName);
            String logDir = logFile.getParentFile().getAbsolutePath();
            long freeSpaceBytes = IOUtils.getFreeSpace(logDir);
            freeSpaceMB = (freeSpaceBytes < 0) ? -1.0 : freeSpaceBytes / 1024.0 / 1024.0;
        }
        catch (Exception ex) {
        }

        // START_TIME is set when this class loads, so uptime counts from that moment.
        long uptimeMillis = System.currentTimeMillis() - START_TIME;
        String uptime;
        // Uptime over 86,400,000 ms (24 hours) is shown in days, over 3,600,000 ms in hours, and
        // otherwise in minutes. For example, 5,400,000 ms is 1.5 hours.
        if (uptimeMillis > 86400000L) // > 24 hours
        {
            uptime = Formatter.formatNumber((double) uptimeMillis / 86400000.0, 2, Locale.US) + " days";
        }
        else if (uptimeMillis > 3600000L) // > 60 minutes
        {
            uptime = Formatter.formatNumber((double) uptimeMillis / 3600000.0, 2, Locale.US) + " hours";
        }
        else {
            uptime = Formatter.formatNumber((double) uptimeMillis / 60000.0, 2, Locale.US) + " minutes";
        }

        // Get a list of all valid IP Addresses:
        List<String> ipAddresses = NetworkUtils.getAllIpAddresses();

        // The primary address is added only when more than one address is listed.
        sb.append("# System details: max memory: ")
                .append(Formatter.formatNumber(maxMemoryMB, 1, Locale.US))
                .append(" MB")
                .append(", processors: ")
                .append(availableProcessors)
                .append((freeSpaceMB < 0) ? "" : (", free space: " + Formatter.formatNumber(freeSpaceMB, 1, Locale.US) + " MB"))
                .append(", uptime: " + uptime)
                .append(", hostname: " + NetworkUtils.getComputerName())
                .append(", IP addresses: "
                        + ipAddresses
                        + ((ipAddresses.size() <= 1) ? "" : (" (Primary: " + NetworkUtils.getIpAddress() + ")")))
                .append(", runtime: ")
                .append(System.getProperty("java.runtime.version"))
                .append(", time-zone: ")
                .append(TimeZone.getDefault().getID())
                .append(", calendar: ")
                .append(Calendar.getInstance().getClass().getSimpleName())
                .append(", locale: ")
                .append(Locale.getDefault())
                .append(", encoding: ")
                .append(Charset.defaultCharset());
        sb.append(Layout.LINE_SEP);

        qw.write(sb.toString());
        if (immediateFlush) {
            qw.flush();
        }
    }

    /**
     * Logs the date time details optionally with a prefix string.
     * 
     * @param prefix The prefix of the message that is logged. Useful classifying log entries. Supply empty string for no prefix.
     */
    private void dumpDateTime(final String prefix) {
        // A new SimpleDateFormat is created on each call because that class is not thread-safe.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S").format(new Date());
        qw.write(prefix + dateTime + Layout.LINE_SEP);

        if (immediateFlush) {
            qw.flush();
        }
    }
}
