/*
 * Supplies the header and footer text of log files through a Log4j lookup plugin registered under
 * the name in its annotation. The header is comment-style lines with the application's display
 * version and platform details, host and JVM facts, and an opening timestamp; the footer is only a
 * closing timestamp. Uptime is measured from when this class is loaded, and free space is read for
 * the location of the active logging configuration.
 */
package biz.brarorex.pcng.util;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.Log4jLookup;

/**
 * Lookup used in a log4j.xml configuration to inject application version
 */
@Plugin(name = "PcMfLogLookup", category = "Lookup")
public class CustomLogFileHeader extends Log4jLookup {

    /**
     * Captured when the class is loaded, so the uptime in a header counts from the first use of
     * this lookup, not from JVM start.
     */
    private static final long START_TIME = System.currentTimeMillis();
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private String dumpApplicationInfo() {

        StringBuilder sb = new StringBuilder(800);
        sb.append("# Application version: ").append(getApplicationVersion());
        sb.append(System.lineSeparator());

        // Converts the JVM heap limit from bytes to megabytes, rounding to the nearest whole
        // value.
        long maxMemoryMB = Math.round(Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        double freeSpaceMB = getFreeSpaceMB();
        long uptimeMillis = System.currentTimeMillis() - START_TIME;
        String uptime = toUptimeString(uptimeMillis);

        // Total physical memory in megabytes, or -1 when the platform MXBean is unavailable.
        long systemMemoryMB = Math.round(
                Optional.ofNullable((OperatingSystemMXBean) ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class))
                        .map(bean -> bean.getTotalMemorySize() / 1024.0 / 1024.0)
                        .orElse(-1.0));

        // The primary address is added only when more than one address is listed; free space is
        // omitted when it came back negative.
        List<String> ipAddresses = NetworkUtils.getAllIpAddresses();

        sb.append("# System details: ")
                .append("max memory: ").append(maxMemoryMB).append(" MB")
                .append(", system memory: ").append(systemMemoryMB).append(" MB")
                .append(", processors: ").append(availableProcessors)
                .append(freeSpaceMB < 0 ? "" : ", free space: " + Formatter.formatNumber(freeSpaceMB, 1, Locale.US) + " MB")
                .append(", uptime: ").append(uptime)
                .append(", hostname: ").append(NetworkUtils.getComputerName())
                .append(", IP addresses: ").append(ipAddresses)
                .append(ipAddresses.size() <= 1 ? "" : " (Primary: " + NetworkUtils.getIpAddress() + ")")
                .append(", runtime: ").append(System.getProperty("java.runtime.version"))
                .append(", time-zone: ").append(TimeZone.getDefault().getID())
                .append(", calendar: ").append(Calendar.getInstance().getClass().getSimpleName())
                .append(", locale: ").append(Locale.getDefault())
                .append(", encoding: ").append(Charset.defaultCharset());
        sb.append(LINE_SEPARATOR);
        return sb.toString();
    }

    /**
     * Any failure while loading application info is turned into text, so the header is still
     * written.
     */
    private static String getApplicationVersion() {
        try {
            return ApplicationInfo.getInstance().getDisplayVersionWithPlatformInfo();
        } catch (Exception e) {
            return "Unknown application version: " + e;
        }
    }

    /**
     * Picks the largest unit exceeded: 90,000,000 ms is over a day and gives about 1.04 days,
     * 7,200,000 ms gives 2 hours, and exactly 86,400,000 ms is not over a day, so it reports 24
     * hours.
     */
    private String toUptimeString(long uptimeMillis) {
        if (uptimeMillis > 86400_000) {
            return Formatter.formatNumber(uptimeMillis / (24.0 * 60.0 * 60.0 * 1000.0), 2, Locale.US) + " days";
        } else if (uptimeMillis > 3600_000) {
            return Formatter.formatNumber(uptimeMillis / (60.0 * 60.0 * 1000.0), 2, Locale.US) + " hours";
        } else {
            return Formatter.formatNumber(uptimeMillis / (60.0 * 1000.0), 2, Locale.US) + " minutes";
        }
    }

    /**
     * Returns -1 on any failure, e.g. no configuration source URL, which makes the header leave
     * out free space.
     */
    private double getFreeSpaceMB() {
        double freeSpaceMB = -1;
        try {
            // The URL path is percent-decoded so that spaces and other escaped characters in the
            // configuration location form a usable file path.
            File file = new File(URLDecoder.decode(configuration.getConfigurationSource().getURL().getPath(),
                    StandardCharsets.UTF_8));
            long freeSpaceBytes = file.getFreeSpace();
            freeSpaceMB = freeSpaceBytes < 0 ? -1 : freeSpaceBytes / 1024.0 / 1024.0;
        } catch (Exception e) {
            // do nothing
        }
        return freeSpaceMB;
    }

    /**
     * Timestamp has millisecond detail and ends with the platform line separator so the next log
     * line starts fresh.
     */
    private String dumpDateTime(String prefix) {
        return prefix + Formatter.formatCurrentDateTimeOfPattern("yyyy-MM-dd HH:mm:ss,S") + System.lineSeparator();
    }

    @Override
    public String lookup(LogEvent event, String key) {
        // Only "header" and "footer" are supported; the header already ends with its own opening
        // timestamp.
        switch (key) {
            case "header":
                return dumpApplicationInfo() + dumpDateTime("# Log opened at: ");
            case "footer":
                return dumpDateTime("# Log closed at: ");
            default:
                // Any other key in the configuration fails loudly instead of inserting empty text.
                throw new IllegalArgumentException("Not a valid key: " + key);
        }
    }
}
