/*
 * Removes JVM options that are no longer accepted from the server's service launch configuration
 * file, which lives under the server home. The entry point picks the file by OS. If that file
 * exists and is a readable, writable regular file, it is copied to a timestamped backup, filtered
 * line by line and written back in UTF-8. On Mac, any line containing a listed flag is dropped.
 * Elsewhere, a key=value line whose value equals a listed flag keeps its key, but its value
 * becomes a placeholder property.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.JreCompatibleLocaleApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose of this class is changing the existing server startup configuration so that
 * corresponding JVM will be adopted for the library changes.
 */
public class UpgradeConfiguration extends JreCompatibleLocaleApplication {
    /**
     * How an entry matches depends on the platform. On Mac each entry is searched for as a
     * substring of the whole line, so bare names such as "UseTLE" also match. Elsewhere an entry
     * must equal the text between the first and second '=' exactly, so a value like
     * "-Xloggc:gc.log" does not match "-Xloggc".
     */
    private static final String[] OBSOLETE_FLAGS =
            {
                    "-XX:+PrintGCApplicationConcurrentTime",
                    "-XX:+PrintGCApplicationStoppedTime",
                    "-XX:+PrintGCTimeStamps",
                    "-XX:+PrintGCDateStamps",
                    "-XX:+UseGCLogFileRotation",
                    "-XX:NumberOfGCLogFiles",
                    "-XX:GCLogFileSize",
                    "-XX:+Use486InstrsOnly",
                    "-XX:+Use486InstrsOnly",
                    "-XX:EnableInvokeDynamic",
                    "-XX:SafepointPollOffset",
                    "-Xincgc",
                    "-XX:+CMSIncrementalMode",
                    "-XX:+UseCMSCompactAtFullCollection",
                    "-XX:+CMSFullGCsBeforeCompaction",
                    "-XX:+UseCMSCollectionPassing",
                    "CMSParPromoteBlocksToClaim",
                    "ParCMSPromoteBlocksToClaim",
                    "ParallelGCOldGenAllocBufferSize",
                    "ParallelGCToSpaceAllocBufferSize",
                    "UseGCTimeLimit",
                    "CMSPermGenSweepingEnabled",
                    "ResizeTLE",
                    "PrintTLE",
                    "TLESize",
                    "UseTLE",
                    "MaxTLERatio",
                    "TLEFragmentationRatio",
                    "TLEThreadRatio",
                    "-XX:AdjustConcurrency",
                    "-XX:PrintJVMWarnings",
                    "-Xoss",
                    "-Xsqnopause",
                    "-Xoptimize",
                    "-Xboundthreads",
                    "-Xusealtsigs",
                    "-Xloggc",
                    "-XX:+PrintGCDetails"
            };

    private static final Logger logger = LoggerFactory.getLogger(UpgradeConfiguration.class);
    /**
     * The time part uses hyphens rather than colons, so the stamp can go into a file name on
     * Windows.
     */
    private static final FastDateFormat FILE_TIME_STAMP = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");
    /**
     * This replaces the value of an obsolete key=value entry, so the key stays in the file and now
     * sets a system property instead of the dropped flag.
     */
    private static final String RESERVED_FOR_FUTURE = "-Dpc-reserved=X";
    /**
     * Both paths start with '/' because they are appended directly to the server home or the
     * backup directory.
     */
    private static final String SERVICE_CONFIG_FILE = "/custom/service.conf";
    private static final String SERVICE_CONFIG_FILE_MAC = "/custom/launch-app-server.conf";

    /**
     * The arguments are ignored, and the chosen config file is rewritten in place.
     */
    public static void main(String[] args) throws IOException {
        UpgradeConfiguration upgradeConfiguration = new UpgradeConfiguration();
        upgradeConfiguration.modifyPaperCutWrapperConfig();
    }

    /**
     * Upgrade the config
     */
    private void modifyPaperCutWrapperConfig() throws IOException {
        boolean isMacOs = false;
        String fileName;
        // Every non-Mac OS, Linux included, takes this branch and gets the key=value rewrite of
        // service.conf.
        if (SystemUtils.IS_OS_MAC) {
            logger.info("Server OS is Mac");
            isMacOs = true;
            fileName = SERVICE_CONFIG_FILE_MAC;
        } else {
            logger.info("Server OS is Windows");
            fileName = SERVICE_CONFIG_FILE;
        }
        modifyPaperCutWrapperConfig(fileName, isMacOs);
    }

    private void modifyPaperCutWrapperConfig(String fileName, boolean isMacOS) throws IOException {
        String fullFilePath = getPathForServiceConfigFile(fileName);

        // If the file is missing, is not a regular file, or cannot be read or written, nothing
        // happens: no backup is made and no error is raised.
        if (isCustomConfigExist(fullFilePath)) {
            // back up the original file before overwriting it
            createBackupConfig(fileName);

            // The backup is taken before anything is read. If the copy throws an IOException, the
            // run stops before the file can change. The array is copied into a list so that
            // List.contains can do exact matching.
            List<String> obsoleteFlags = new ArrayList<>(Arrays.asList(OBSOLETE_FLAGS));
            List<String> modifiedData;
            if (isMacOS) {
                modifiedData = modifyMacServiceConfiguration(fullFilePath, obsoleteFlags);
            } else {
                modifiedData = removeObsoleteFlagsAndGetFileDataForWindowsAndLinux(fullFilePath, obsoleteFlags);
            }
            // The whole file is replaced with the filtered lines.
            updateConfigFile(modifiedData, fullFilePath);
        }
    }

    /**
     * Check if the custom configuration is exist under <Hompe>/custom/
     *
     * @return true if the file from <home>/custom/ can be read and written, false otherwise
     */
    private boolean isCustomConfigExist(String fullFilePath) {
        File customConfigFile = new File(fullFilePath);
        return customConfigFile.exists() && customConfigFile.isFile() && customConfigFile.canRead() && customConfigFile.canWrite();
    }

    /**
     * Creates the mandatory Backup before we overwrite.
     */
    private void createBackupConfig(String fileName) throws IOException {
        String backupFile = getPathForBackupServiceConfigFile(fileName);
        String fullFilePath = getPathForServiceConfigFile(fileName);
        logger.debug("service config file is {} and backup file is {}", fullFilePath, backupFile);
        // The backup keeps the "/custom/..." part under the backup directory, so the copy lands in
        // a subdirectory there.
        FileUtils.copyFile(new File(fullFilePath), new File(backupFile));
    }

    /**
     * Look for OBSOLETE_FLAGS and remove it from file data for Mac service launcher.
     */
    private List<String> modifyMacServiceConfiguration(String fileName, List<String> obsoleteFlags) {
        // The value 20 is only the initial capacity; the list grows as needed.
        List<String> updatedConfig = new ArrayList<>(20);
        for (String line : readFile(fileName)) {
            // remove the line which includes any one of the obsolete flags
            if (obsoleteFlags.stream().noneMatch(line::contains)) {
                updatedConfig.add(line);
            }
        }
        return updatedConfig;
    }

    /**
     * look for OBSOLETE_FLAGS and set those flags equal to RESERVED_FOR_FUTURE.
     */
    private List<String> removeObsoleteFlagsAndGetFileDataForWindowsAndLinux(String fileName, List<String> obsoleteFlags) {
        List<String> updatedConfig = new ArrayList<>(20);
        for (String line : readFile(fileName)) {
            Optional<String[]> configurationData = getPossibleWinOrLinuxJavaConfig(line);
            // only when the input contified a `=`
            if (configurationData.isPresent()) {
                // Overwriting obsolete flags with "reserved" element
                String[] configs = configurationData.get();
                // For example, "wrapper.java.additional.5=-XX:+PrintGCDetails" has the value
                // "-XX:+PrintGCDetails", which is in the list, so the line becomes
                // "wrapper.java.additional.5=-Dpc-reserved=X". The line count is unchanged.
                if (obsoleteFlags.contains(configs[1])) {
                    logger.debug("modifying: {}", line);
                    // Only the key is reused, so any text after a second '=' in the original line
                    // is lost.
                    line = configs[0] + "=" + RESERVED_FOR_FUTURE;
                }
            }
            updatedConfig.add(line);
        }
        return updatedConfig;
    }

    /**
     * Check if a config contains '=' otherwise it must not be a java property
     */
    private Optional<String[]> getPossibleWinOrLinuxJavaConfig(String line) {
        if (line.contains("=")) {
            // split drops trailing empty strings, so "key=" gives a length of 1 and returns empty.
            // "=value" gives ["", "value"] and is returned.
            String[] configs = line.split("=");
            if (configs.length >= 2 && configs[1] != null) {
                return Optional.of(configs);
            }
        }
        return Optional.empty();
    }

    /**
     * update the configuration files with new configurations
     */
    private void updateConfigFile(List<String> updatedConfig, String fileName) throws IOException {
        FileUtils.writeLines(new File(fileName), StandardCharsets.UTF_8.name(), updatedConfig);
    }

    private String getPathForServiceConfigFile(String fileName) {
        return BootConfig.getInstance().getServerHome() + fileName;
    }

    private String getPathForBackupServiceConfigFile(String fileName) {
        // The result is backupDir + "/custom/<name>-yyyy-MM-ddTHH-mm-ss.backup". The stamp is
        // taken at the moment of the call.
        return BootConfig.getInstance().getBackupDir() + fileName + "-" + FILE_TIME_STAMP.format(new Date()) + ".backup";
    }

    /**
     * Helper method to read the java service configuration file
     */
    private List<String> readFile(String fileName) {
        try (
            FileInputStream input = new FileInputStream(fileName)) {
            // Line terminators are stripped here. On write, lines are joined with the system
            // separator.
            return IOUtils.readLines(input, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // ApplicationException is unchecked and is not caught anywhere up to main. A read
            // failure therefore ends the run after the backup exists but before the file is
            // rewritten. The original IOException is not attached.
            throw new ApplicationException("Unable to read file: " + fileName);
        }
    }
}
