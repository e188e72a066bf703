/*
 * Supplies the text for a log file's header and footer as a Log4j lookup plugin. lookup answers
 * the key "header" with a line of application version and system details followed by an open
 * timestamp, and "footer" with a close timestamp. Uptime is counted from START_TIME, which is set
 * when the class is loaded. Free space is taken from the file system holding the logging
 * configuration.
 */
package biz.brarorex.pcng.util;

import static biz.brarorex.pcng.util.Formatter.formatNumber;
import static java.util.Locale.US;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.Log4jLookup;

/**
 * A custom LOG4J lookup for obtaining information for injection into a log file header and trailer.
 *
 */
@Plugin(name = "PcMfLogLookup", category = "Lookup")
public class CustomLogFileHeader extends Log4jLookup {
    /** The VM application start time */
    private static final long START_TIME = System.currentTimeMillis();
    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Build the application and system information for the log header
     */
    private String dumpApplicationInfo() {
        StringBuilder sb = new StringBuilder(800);
        final String applicationVersion = getApplicationVersion();
        sb.append("# Application version: ").append(applicationVersion);
        sb.append(System.lineSeparator());
        // maxMemory is in bytes, so dividing twice by 1024 gives MB; for example, 536870912 bytes
        // is 512.0 MB.
        final double maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
        final int availableProcessors = Runtime.getRuntime().availableProcessors();
        // A negative value means free space could not be found, and the free space field is then
        // left out of the line.
        double freeSpaceMB = getFreeSpaceMB();
        final long uptimeMillis = System.currentTimeMillis() - START_TIME;
        final String uptime = toUptimeString(uptimeMillis);
        // The primary address is appended only when more than one address is listed.
        final List<String> ipAddresses = NetworkUtils.getAllIpAddresses();
        sb.append("# System details: max memory: ").append(formatNumber(maxMemoryMB, 1, US)).append(" MB")
                .append(", processors: ").append(availableProcessors)
                .append(freeSpaceMB < 0.0 ? "" : ", free space: " + formatNumber(freeSpaceMB, 1, US)
                        + " MB")
                .append(", uptime: ").append(uptime)
                .append(", hostname: ").append(NetworkUtils.getComputerName())
                .append(", IP addresses: ").append(ipAddresses).append(ipAddresses.size() <= 1
                        ? "" : " (Primary: " + NetworkUtils.getIpAddress() + ")")
                .append(", runtime: ").append(System.getProperty("java.runtime.version"))
                .append(", time-zone: ").append(TimeZone.getDefault().getID())
                .append(", calendar: ").append(Calendar.getInstance().getClass().getSimpleName())
                .append(", locale: ").append(Locale.getDefault())
                .append(", encoding: ").append(Charset.defaultCharset());
        sb.append(LINE_SEPARATOR);
        return sb.toString();
    }

    private static String getApplicationVersion() {
        try {
            // Any exception is turned into text, so a failing version lookup still lets the header
            // be written.
            return ApplicationInfo.getInstance().getDisplayVersionWithPlatformInfo();
        } catch (Exception e) {
            return "Unknown application version: " + e;
        }
    }

    /**
     * Convert the provided uptime to a human-readable string
     *
     * @param uptimeMillis the uptime in milliseconds to turn into a string
     * @return the uptime as a string
     */
    private String toUptimeString(final long uptimeMillis) {
        // The thresholds are strict: exactly 86,400,000 ms is not above one day and is shown as 24
        // hours. For 90,000,000 ms the first branch passes 90000000 / 8.64e7 = 1.0416… to
        // formatNumber with 2 and adds " days".
        if (uptimeMillis > 86400000L) {
            return formatNumber(uptimeMillis / 8.64e7, 2, US) + " days";
        } else if (uptimeMillis > 3600000L) {
            return formatNumber(uptimeMillis / 3.6e6, 2, US) + " hours";
        } else {
            return formatNumber(uptimeMillis / 60000.0, 2, US) + " minutes";
        }
    }

    /**
     * Calculate the free space available where the logging configuration resides.
     *
     * @return the amount of remaining free space in MB or -1 if unable to calculate
     */
    private double getFreeSpaceMB() {
        double freeSpaceMB = -1.0;
        try {
            // The configuration source URL path is percent-decoded, so an escape such as %20
            // becomes a space and the File names the real path. A missing configuration or URL
            // throws, which is caught below and leaves -1.
            File file = new File(URLDecoder.decode(configuration.getConfigurationSource().getURL()
                    .getPath(), StandardCharsets.UTF_8));
            // getFreeSpace returns 0 for a path that names no partition, which shows as 0.0 MB
            // rather than being omitted.
            long freeSpaceBytes = file.getFreeSpace();
            freeSpaceMB = freeSpaceBytes < 0 ? -1.0 : freeSpaceBytes / 1024.0 / 1024.0;
        } catch (Exception e) {
            // ignore
        }
        return freeSpaceMB;
    }

    private String dumpDateTime(final String prefix) {
        return prefix + Formatter.formatCurrentDateTimeOfPattern("yyyy-MM-dd HH:mm:ss,S") + LINE_SEPARATOR;
    }

    @Override
    public String lookup(final LogEvent event, final String key) {
        // A null key makes the String switch throw NullPointerException.
        switch (key) {
            case "header":
                return dumpApplicationInfo() + dumpDateTime("# Log opened at: ");
            case "footer":
                return dumpDateTime("# Log closed at: ");
        }

        // Any key other than header or footer is rejected here rather than resolved to null.
        throw new IllegalArgumentException("Not a valid key: " + key);
    }
}
