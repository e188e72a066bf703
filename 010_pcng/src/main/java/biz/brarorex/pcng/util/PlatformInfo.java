/*
 * Gathers OS and JVM details from system properties, adjusts them for the current platform, and
 * caches the result in one shared instance. On Linux the OS version is replaced by a distro
 * description, taken from lsb_release or from release files under /etc. On Windows the OS arch is
 * raised to 64-bit if the environment shows it, and an unknown NT name is replaced by the caption
 * that wmic reports. getPlatformInfo is static and synchronized, builds the object once and
 * returns that cached object on later calls. The getters and toString only read its final fields.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformInfo {

    private static final Logger logger = LoggerFactory.getLogger(PlatformInfo.class);
    private static final String WINDOWS_NT_UNKNOWN_OS_NAME = "Windows NT (unknown)";

    /**
     * Both entries are lowercase because os.arch and the processor environment variables are
     * lowercased before they are looked up here.
     */
    private static final Set<String> ARCH_64_NAMES = ImmutableSet.of("amd64", "x86_64");
    private static final String ARCH_64_CANONICAL = "amd64";

    private final String _osName;
    private final String _osVersion;
    private final String _osPatchLevel;
    private final String _osArch;
    private final String _jvmVersion;
    private final String _jvmArch;

    /**
     * Stays null until the first getPlatformInfo call. It is read and written only under the class
     * lock that static synchronized gives.
     */
    @Nullable
    private static PlatformInfo _instance;

    public static synchronized PlatformInfo getPlatformInfo() {

        if (_instance != null) {
            return _instance;
        }

        // trimToEmpty turns an absent property into an empty string, so none of the stored fields
        // is null.
        String osName = org.apache.commons.lang.StringUtils.trimToEmpty(System.getProperty("os.name"));
        String osVersion = org.apache.commons.lang.StringUtils.trimToEmpty(System.getProperty("os.version"));
        String osPatchLevel = org.apache.commons.lang.StringUtils.trimToEmpty(System.getProperty("sun.os.patch.level"));
        String jvmArch = org.apache.commons.lang.StringUtils.trimToEmpty(System.getProperty("os.arch")).toLowerCase();
        // The OS arch starts as the JVM arch and is changed only in the Windows branch, so
        // elsewhere the two are equal.
        String osArch = jvmArch;
        String jvmVersion = org.apache.commons.lang.StringUtils.trimToEmpty(System.getProperty("java.runtime.version"));

        if (SystemUtils.IS_OS_LINUX) {
            String linuxDistro = getLinuxDistroDescription();
            if (org.apache.commons.lang.StringUtils.isNotBlank(linuxDistro)) {
                // Only a non-blank description replaces os.version; otherwise the property value
                // is kept.
                osVersion = linuxDistro;
            }

        }

        if (SystemUtils.IS_OS_WINDOWS) {

            // Also check the processor architecture environment variables to detect a 64-bit OS.
            String procArch = org.apache.commons.lang.StringUtils.trimToEmpty(System.getenv("PROCESSOR_ARCHITECTURE")).toLowerCase();
            String procWOWArch = org.apache.commons.lang.StringUtils.trimToEmpty(System.getenv("PROCESSOR_ARCHITEW6432")).toLowerCase();

            // Any one of the three sources can mark the OS as 64-bit. For example, jvmArch "x86"
            // with PROCESSOR_ARCHITEW6432 "AMD64" (lowercased to "amd64") sets osArch to "amd64".
            if (ARCH_64_NAMES.contains(jvmArch) || ARCH_64_NAMES.contains(procArch) || ARCH_64_NAMES.contains(procWOWArch)) {
                // Stores the one canonical name, so an "x86_64" match is also reported as "amd64".
                osArch = ARCH_64_CANONICAL;
            }

            // Needs an exact, case-sensitive match with the trimmed os.name.
            if (WINDOWS_NT_UNKNOWN_OS_NAME.equals(osName)) {
                Optional<String> windowsName = getUnknownWindowsName();
                if (windowsName.isPresent()) {
                    osName = windowsName.get();
                }
            }
        }

        _instance = new PlatformInfo(osName, osVersion, osPatchLevel, osArch, jvmVersion, jvmArch);
        return _instance;
    }

    private static Optional<String> getUnknownWindowsName() {
        StringBufferLineHandler errorHandler = new StringBufferLineHandler();
        StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();
        try {
            int exitCode = ProcessUtils.exec(new String[]{"wmic", "os", "get", "Caption", "/value"}, new ProcessUtils.LineStreamHandler(null, stdoutHandler, errorHandler, StandardCharsets.UTF_8));

            String output;
            // Trimmed stdout is kept both for parsing and for the warning below.
            output = stdoutHandler.getStringBuffer().toString().trim();

            if (exitCode == 0) {
                // Takes the text after the first "Caption=". For example, output "Caption=Foo"
                // gives "Foo". If the marker is missing the result is empty, and the code falls
                // through to the warning.
                String osName = org.apache.commons.lang.StringUtils.substringAfter(output, "Caption=");
                if (org.apache.commons.lang.StringUtils.isNotBlank(osName)) {
                    return Optional.of(osName);
                }
            }

            // Reached when wmic exits non-zero or yields a blank caption. The stdout and stderr
            // text are logged together.
            logger.warn("Unable to determine windows version. Output: {}, Error: {}", output, errorHandler.getStringBuffer().toString());

        } catch (InterruptedException | IOException | RuntimeException e) {
            // Failures are only logged, and the empty Optional leaves the os.name value in place.
            logger.warn("Unable to determine windows version", e);
        }
        return Optional.empty();
    }

    @Nullable
    private static String getLinuxDistroDescription() {
        // The overload that takes a directory lets the /etc lookup run against another directory.
        return getLinuxDistroDescription(new File("/etc/"));
    }

    @Nullable
    private static String getLinuxDistroDescription(File etcDir) {
        try {
            {
                StringBufferLineHandler errorHandler = new StringBufferLineHandler();
                StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();
                int exitCode = ProcessUtils.exec(new String[]{"lsb_release", "-sd"}, new ProcessUtils.LineStreamHandler(null, stdoutHandler, errorHandler, StandardCharsets.UTF_8));
                // A non-zero exit or empty stdout falls through to the file checks.
                if (exitCode == 0 && stdoutHandler.getStringBuffer().toString().length() > 0) {
                    return stdoutHandler.getStringBuffer().toString().trim();
                }

            }
        } catch (Exception e) {
            // Any failure to run the command, such as the tool being absent, is logged only at
            // debug level.
            logger.debug("Cannot get Linux version from lsb_release: {}", e.getMessage());
        }

        //
        // get os info (some etc files)
        //
        {
            // /etc/os-release: use the PRETTY_NAME entry
            {
                File f = new File(etcDir, "os-release");
                if (f.exists()) {
                    try {
                        List<String> lines = Files.readLines(f, Charsets.UTF_8);
                        // The value must be in double quotes, so an unquoted PRETTY_NAME line does
                        // not match. The greedy group runs to the last quote on the line, so
                        // PRETTY_NAME="Foo 1" gives "Foo 1".
                        Pattern re = Pattern.compile("PRETTY_NAME=\"(.*)\"");
                        for (String line : lines) {
                            Matcher m = re.matcher(line);
                            if (m.find()) {
                                // Returns on the first matching line; later lines are ignored.
                                return m.group(1).trim();
                            }
                        }
                    } catch (Exception e) {
                        logger.debug("Unable to get Linux version from os-release: {}", e.getMessage());
                    }
                }
            }

            // The following files just hold the version.
            for (String fn : new String[]{"system-release", "redhat-release", "SuSE-release"}) {
                // Files are checked in array order, and only the first line of each file is read.
                // If that line is blank, the next file is tried.
                File f = new File(etcDir, fn);
                if (f.exists()) {
                    try {
                        String s = Files.asCharSource(f, Charsets.UTF_8).readFirstLine();
                        if (org.apache.commons.lang.StringUtils.isNotBlank(s)) {
                            return s.trim();
                        }
                    } catch (IOException e) {
                        // A read error is logged and the loop moves on to the next file.
                        logger.debug("Unable to read Linux distro version from file: {}", f, e);
                    }
                }
            }
            {
                File debianVersionFile = new File(etcDir, "debian_version");
                if (debianVersionFile.exists()) {
                    try {
                        String s = Files.asCharSource(debianVersionFile, Charsets.UTF_8).readFirstLine();
                        if (org.apache.commons.lang.StringUtils.isNotBlank(s)) {
                            // This file holds only a bare version, so a prefix is added. For
                            // example, "12.1" becomes "Debian 12.1".
                            return "Debian " + s.trim();
                        }
                    } catch (IOException e) {
                        logger.debug("Unable to read Linux distro version from file: {}", debianVersionFile, e);
                    }
                }
            }
        }
        // Null means no source produced text, and the caller then keeps the os.version property.
        return null;
    }

    private PlatformInfo(String osName, String osVersion, String osPatchLevel, String osArch, String jvmVersion, String jvmArch) {
        _osName = osName;
        _osVersion = osVersion;
        _osPatchLevel = osPatchLevel;
        _osArch = osArch;
        _jvmVersion = jvmVersion;
        _jvmArch = jvmArch;
    }

    /**
     * OS name from system property, e.g. Windows Vista, Windows 7, Mac OS X, Linux.
     *
     * @return the name
     */
    public String getOSName() {
        return _osName;
    }

    /**
     * OS version from system property, e.g. 5.1 for older Windows, 6.0 for Windows
     * Vista, 10.6.x for OSX. On Linux this is the distro description if one could be found.
     *
     * @return the version
     */
    public String getOSVersion() {
        return _osVersion;
    }

    /**
     * OS patch level, e.g. 2 for Windows patch level.
     *
     * @return the level
     */
    public String getOSPatchLevel() {
        return _osPatchLevel;
    }

    /**
     * Actual OS architecture as determined by OS specific code. This value may be
     * different to that of the java arch as the JVM may be 32-bit on a 64-bit OS.
     *
     * @return the arch
     */
    public String getOSArch() {
        return _osArch;
    }

    public boolean isOS64Bit() {
        // Outside Windows _osArch equals the JVM arch, so there this gives the same answer as
        // isJVM64Bit.
        return ARCH_64_NAMES.contains(_osArch);
    }

    /**
     * JVM runtime version from system property, e.g. 1.6.0_12.
     *
     * @return the version
     */
    public String getJVMVersion() {
        return _jvmVersion;
    }

    /**
     * JVM architecture from system property.
     *
     * @return the arch
     */
    public String getJVMArch() {
        return _jvmArch;
    }

    public boolean isJVM64Bit() {
        // Reads os.arch as the JVM reports it, so a 32-bit JVM on a 64-bit OS returns false here.
        return ARCH_64_NAMES.contains(_jvmArch);
    }

    @Override
    public String toString() {
        // Builds "name - version", adds " (patch)" only when the patch level is non-blank, and
        // adds the bitness only on Windows. For example, name "Linux", version "D", a blank patch
        // level and JVM arch "amd64" give "Linux - D [runtime: R (amd64)]".
        StringBuilder sb = new StringBuilder();
        sb.append(_osName);
        sb.append(" - ");
        sb.append(_osVersion);
        if (org.apache.commons.lang.StringUtils.isNotBlank(_osPatchLevel)) {
            sb.append(" (").append(_osPatchLevel).append(")");
        }
        // The bitness is decided by the OS this JVM runs on, not by the stored name.
        if (SystemUtils.IS_OS_WINDOWS) {
            sb.append(" ");
            sb.append(isOS64Bit() ? "64-bit" : "32-bit");
        }
        sb.append(" [runtime: ");
        sb.append(_jvmVersion);
        sb.append(" (");
        sb.append(_jvmArch);
        sb.append(")]");
        return sb.toString();
    }

}
