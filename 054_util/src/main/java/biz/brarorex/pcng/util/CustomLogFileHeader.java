/*
 * A Log4j lookup plugin that supplies the text for a log file's header and footer. The lookup
 * method dispatches on the key: "header" joins one line of application and system details with an
 * opening timestamp, and "footer" returns only a closing timestamp. START_TIME is shared static
 * state and is the baseline for the uptime shown in each header.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.IOUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.Log4jLookup;

/**
 * Dumps the custom log file header and footer.
 */
@Plugin(name = "PcMfLogLookup", category = "Lookup")
public class CustomLogFileHeader extends Log4jLookup {

    /**
     * This is captured once, when the class is initialised, so the uptime counts from class
     * loading rather than from JVM start.
     */
    private static final long START_TIME = System.currentTimeMillis();
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private String dumpApplicationInfo() {

        final StringBuilder SB = new StringBuilder(800);

        SB.append("# Application version: ").append(getApplicationVersion()).append(System.lineSeparator());

        // Converts bytes to MB; for example, 2147483648 bytes becomes 2048.0.
        final double MAX_MEMORY_MB = (Runtime.getRuntime().maxMemory() / 1024d) / 1024d;

        final int PROCESSORS = Runtime.getRuntime().availableProcessors();

        // A negative value means the free space is unknown, and the free-space segment below is
        // then left out.
        final double FREE_SPACE_MB = getFreeSpaceMB();

        final long UPTIME_MILLIS = System.currentTimeMillis() - START_TIME;

        final String UPTIME = toUptimeString(UPTIME_MILLIS);

        final List<String> IP_ADDRESSES = NetworkUtils.getAllIpAddresses();

        // Segments are joined with ", ". The primary IP is added only when the list holds two or
        // more addresses.
        SB.append("# System details")
                .append(": ")
                .append("max memory")
                .append(": ")
                .append(Formatter.formatNumber(MAX_MEMORY_MB, 1, Locale.US))
                .append(" MB")
                .append(", ")
                .append("processors")
                .append(": ")
                .append(PROCESSORS)
                .append((FREE_SPACE_MB < 0) ? "" : (", " + "free space" + ": " + Formatter.formatNumber(FREE_SPACE_MB, 1, Locale.US) + " MB"))
                .append(", ")
                .append("uptime")
                .append(": ")
                .append(UPTIME)
                .append(", ")
                .append("hostname")
                .append(": ")
                .append(NetworkUtils.getComputerName())
                .append(", ")
                .append("IP addresses")
                .append(": ")
                .append(IP_ADDRESSES)
                .append((IP_ADDRESSES.size() <= 1) ? "" : (" (" + "Primary" + ": " + NetworkUtils.getIpAddress() + ")"))
                .append(", ")
                .append("runtime")
                .append(": ")
                .append(System.getProperty("java.runtime.version"))
                .append(", ")
                .append("time-zone")
                .append(": ")
                .append(TimeZone.getDefault().getID())
                .append(", ")
                .append("calendar")
                .append(": ")
                .append(Calendar.getInstance().getClass().getSimpleName())
                .append(", ")
                .append("locale")
                .append(": ")
                .append(Locale.getDefault())
                .append(", ")
                .append("encoding")
                .append(": ")
                .append(Charset.defaultCharset());

        SB.append(LINE_SEPARATOR);

        return SB.toString();
    }

    private static String getApplicationVersion() {
        try {
            // Any failure still yields a string, so building the header never aborts because of
            // the version lookup.
            return ApplicationInfo.getInstance().getDisplayVersionWithPlatformInfo();
        } catch (Exception e) {
            return "Unknown application version: " + e;
        }
    }

    private String toUptimeString(final long UPTIME_MILLIS) {
        // The thresholds are strict. Exactly 24 hours falls into the hours branch, while
        // 90,000,000 ms gives about 1.04 days.
        if (UPTIME_MILLIS > 24 * 60 * 60 * 1000L) {
            return Formatter.formatNumber(UPTIME_MILLIS / (24 * 60 * 60 * 1000d), 2, Locale.US) + " days";
        } else if (UPTIME_MILLIS > 60 * 60 * 1000L) {
            return Formatter.formatNumber(UPTIME_MILLIS / (60 * 60 * 1000d), 2, Locale.US) + " hours";
        } else {
            // Anything up to one hour is shown in minutes; for example, 30,000 ms gives 0.5
            // minutes.
            return Formatter.formatNumber(UPTIME_MILLIS / (60 * 1000d), 2, Locale.US) + " minutes";
        }
    }

    private double getFreeSpaceMB() {
        double freeSpace = -1;
        try {
            // A missing configuration, source file or parent directory throws here and is
            // swallowed, which leaves the result at -1.
            final File LOG_FILE = configuration.getConfigurationSource().getFile();
            final String LOG_DIR = LOG_FILE.getParentFile().getAbsolutePath();
            final long FREE_SPACE_BYTES = IOUtils.getFreeSpace(LOG_DIR);
            // A negative byte count from IOUtils is also reported as -1.
            freeSpace = (FREE_SPACE_BYTES < 0) ? -1 : (FREE_SPACE_BYTES / 1024d) / 1024d;
        } catch(Exception e) {
            // ignore
        }
        return freeSpace;
    }

    private String dumpDateTime(final String PREFIX) {
        // The formatter uses the default time zone. A single S prints milliseconds without
        // padding, so 5 ms shows as ",5".
        return PREFIX + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S").format(new Date()) + System.lineSeparator();
    }

    @Override
    public String lookup(final LogEvent event, final String key) {
        // A null key makes the string switch throw NullPointerException, and any key other than
        // the two below throws IllegalArgumentException.
        switch (key) {
            case "header":
                return dumpApplicationInfo() + dumpDateTime("# Log opened at: ");
            case "footer":
                return dumpDateTime("# Log closed at: ");
            default:
                throw new IllegalArgumentException("Not a valid key: " + key);
        }
    }
}
