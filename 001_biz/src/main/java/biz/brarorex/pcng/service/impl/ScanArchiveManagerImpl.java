/*
 * Decides whether a scan job should be archived, copies its files from the runtime job directory
 * into a dated archive tree, and later lists, serves or deletes those copies. All settings are
 * read from the config manager under scan.archiving.* keys on each call; only the free-space
 * verdict is cached, in two volatile fields. getArchiveStatus applies its checks in a fixed order,
 * so the first check that fails sets the reported status. Retrieval and deletion look up the job's
 * usage log by UID and build folders as base/yyyy/MM/dd/HH/UID, matching the layout archive
 * writes.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.ArchiveUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.util.FilesArchiveCleaner;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Strings;
import com.papercut.server.lang.feature.PaperCutFeatures;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScanArchiveManagerImpl implements ScanArchiveManager {
    private static final Logger logger = LoggerFactory.getLogger(ScanArchiveManagerImpl.class);
    private ApplicationLogManager _applicationLogManager;

    private ConfigManager _configManager;
    private ExtDeviceManager _extDeviceManager;
    private UserManager _userManager;
    private final ScanActionManager _scanActionManager;
    private final PrinterUsageLogDAO _printerUsageLogDAO;

    /**
     * Wall-clock millis before which isBelowMinFreeSpace returns the cached _isBelowFreeSpace
     * without probing the disk; 0 forces the next call to recompute.
     */
    private volatile long _nextBelowSpaceCheck;
    /**
     * Last computed verdict, true when free space was below the configured minimum; read together
     * with _nextBelowSpaceCheck.
     */
    private volatile boolean _isBelowFreeSpace;

    /**
     * Handed out by getFileStopArchivingName; nothing in this class creates, reads or checks a
     * file of this name.
     */
    private static final String FILE_STOP_ARCHIVING = "archiving-stopped";

    /**
     * _scanActionManager and _printerUsageLogDAO are final and set only here, while the other four
     * dependencies can also be replaced later through their setters.
     */
    @Autowired
    public ScanArchiveManagerImpl(
            ApplicationLogManager applicationLogManager,
            ConfigManager configManager,
            ExtDeviceManager extDeviceManager,
            UserManager userManager,
            ScanActionManager scanActionManager,
            PrinterUsageLogDAO printerUsageLogDAO) {
        _applicationLogManager = applicationLogManager;
        _configManager = configManager;
        _extDeviceManager = extDeviceManager;
        _userManager = userManager;
        _scanActionManager = scanActionManager;
        _printerUsageLogDAO = printerUsageLogDAO;
    }

    public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    public void setConfigManager(final ConfigManager configManager) {
        this._configManager = configManager;
    }

    public void setExtDeviceManager(ExtDeviceManager extDeviceManager) {
        this._extDeviceManager = extDeviceManager;
    }

    private static ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    public void setUserManager(final UserManager userManager) {
        this._userManager = userManager;
    }

    @Override
    public boolean isArchivingEnabled() {
        return _configManager.getBoolean("scan.archiving.enabled");
    }

    @Override
    public void setArchivingEnabled(boolean enableArchiving) {
        logger.debug("[Scan Archiving] {}", enableArchiving ? "Enabling" : "Disabling");
        _configManager.setBoolean("scan.archiving.enabled", enableArchiving);
    }

    @Override
    public String getFileStopArchivingName() {
        return FILE_STOP_ARCHIVING;
    }

    @Override
    public String getArchiveBasePath() {
        String configBasePath = _configManager.getString("scan.archiving.path");
        // A null, empty or whitespace-only setting falls back to the archive-scan folder under the
        // server data path.
        if (StringUtils.isBlank(configBasePath)) configBasePath = getDefaultArchiveBasePath();
        File basePathFile = new File(configBasePath);
        try {
            // Canonical form resolves ".." and symlinks, so every path built from this base shares
            // one spelling; if that fails, the unresolved absolute path is used instead.
            configBasePath = basePathFile.getCanonicalPath();
        } catch (Exception e) {
            configBasePath = basePathFile.getAbsolutePath();
        }
        return configBasePath;
    }

    @Override
    public int getArchiveMinFreeSpaceMb() {
        return _configManager.getInteger(
                "scan.archiving.min-free-space-mb");
    }

    @Override
    public int getFreeSpaceInArchiveMb() {
        String archivePath = getArchiveBasePath();
        try {
            // Any exception is logged and reported as 0 MB, so a failed probe looks like a full
            // disk to callers.
            return ArchiveUtils.getFreeSpace(archivePath);
        } catch (Exception e) {
            logger.error("failed to get free space for path {}, err: {}", archivePath, e);
            return 0;
        }
    }

    // check the archive directory and if it doesn't exist create it
    // return a tuple with (isarchivelocationgood, message)
    @Override
    public Pair<Boolean, String> validateArchiveLocation() {
        String nl = SystemUtils.LINE_SEPARATOR;
        // Text for the README that ArchiveUtils places in the archive folder as SCAN_README.txt;
        // lines end with the host OS separator.
        String readmeContents = ApplicationInfo.getInstance().getApplicationName() + " Scan Archive" + nl + nl
                + "This directory is used to store archived copies of scan job files." + nl
                + "Files are stored in a directory structure:  Year/Month/Day/Hour/UniqueID ." + nl
                + "This directory will consume a lot of disk space! The system is accepting of" + nl
                + "you manually deleting files or directories.  If you choose to manually delete" + nl
                + "files, they will no longer be available for viewing, download." + nl
                + "As an administrator you may optionally exclude this directory from your" + nl
                + "backups, or partially back up the directory (say only for recent months)." + nl;
        return ArchiveUtils.validateArchiveLocation(this, _applicationLogManager, "SCAN_README.txt", readmeContents);
    }

    @Override
    public void setArchiveMinFreeSpaceMb(int minFreeSpaceMb) {
        _configManager.setInteger("scan.archiving.min-free-space-mb", minFreeSpaceMb);
        // Since currentTimeMillis is always above 0, the next isBelowMinFreeSpace call recomputes
        // under the new limit instead of waiting out the old delay.
        _nextBelowSpaceCheck = 0L; // force a re-check on next min space check
    }

    @Override
    public void setArchiveKeepFilesForDays(int days) {
        // Clamps to at least one day: 0 or -5 is stored as 1, while 30 stays 30. The getter does
        // not clamp values placed in config by other means.
        int newDays = Math.max(1, days);
        _configManager.setInteger("scan.archiving.keep-files-for-days",
                newDays);
    }

    @Override
    public int getArchiveKeepFilesForDays() {
        return _configManager.getInteger(
                "scan.archiving.keep-files-for-days");
    }

    @Override
    public void deleteUnneededArchiveFiles() {
        String archivePath = getArchiveBasePath();
        int daysToKeep = getArchiveKeepFilesForDays();
        // The cleaner gets the current base path and retention days; which files it removes is
        // decided there.
        FilesArchiveCleaner.invoke(archivePath, daysToKeep);
    }

    @Override
    public ArchiveManager.ArchiveStatus shouldScanJobBeArchived(ScanJob scanJob) {
        return getArchiveStatus(
                scanJob.getScanActionId(),
                scanJob.getDeviceId(),
                scanJob.getUsername());
    }

    @Override
    public boolean canScanJobBeArchived(
            long scanActionID,
            long deviceID,
            String userName) {

        // Only Archived gives true; every other status, DiskFull included, gives false.
        return getArchiveStatus(
                scanActionID, deviceID, userName) == ArchiveManager.ArchiveStatus.Archived;
    }

    private ArchiveManager.ArchiveStatus getArchiveStatus(long scanActionID, long deviceID, String  userName) {

        // Order matters: the global switch, scan action, device, user and disk checks run in turn,
        // and the first one that fails names the status.
        if (!isFeatureAndScanArchivingEnabled()) {
            return ArchiveManager.ArchiveStatus.ArchivingDisabled;
        }

        if (_scanActionManager.dontArchiveScanJob(scanActionID)) {
            return ArchiveManager.ArchiveStatus.ScanActionDisabled;
        }

        if (_extDeviceManager.isScanArchivingDisabled(deviceID)) {
            logger.debug("Device-level override to not archive scan job ID. {}", scanActionID);
            return ArchiveManager.ArchiveStatus.PrinterDisabled;
        }

        // A null result, when the user is not found, only logs and lets the job continue to the
        // disk check.
        Attributes<UserAttribute> userAttributes = _userManager.getUserAttributes(userName);
        if (userAttributes != null) {
            // Both flags must be true. dont-archive-scan alone, without the override flag, is
            // ignored, and a missing attribute counts as false.
            if (userAttributes.getBoolean("override-printer-level-settings", false)
                    && userAttributes.getBoolean("dont-archive-scan", false)) {
                logger.debug("User-level override to not archive scan job ID. {}", scanActionID);
                return ArchiveManager.ArchiveStatus.UserDisabled;
            }
        } else {
            logger.debug("User not found for scan job ID. {}", scanActionID);
        }

        // Reached only when every earlier check passes, so jobs excluded earlier never trigger a
        // free-space probe.
        if (isBelowMinFreeSpace()) {
            logger.debug("Disk is below min free space. Not archiving scan job ID: {}", scanActionID);
            return ArchiveManager.ArchiveStatus.DiskFull;
        }
        return ArchiveManager.ArchiveStatus.Archived;
    }

    private static boolean checkValidArchivePathParam(@Nullable String archivePath) {
        if (StringUtils.isBlank(archivePath)) {
            logger.warn("Archive path cannot be blank.");
            return false;
        }

        // Only '/', '\\' and digits are allowed, fitting the digit-and-separator shape
        // getArchivePath produces: "12\\34" passes, while "..\\34" fails on the dot.
        // Character.isDigit also accepts non-ASCII digits.
        for (int i = 0; i < archivePath.length(); i++) {
            char ch = archivePath.charAt(i);
            if (ch != '/' && ch != '\\' && !Character.isDigit(ch)) {
                logger.warn("Invalid archive path parameter contains invalid character. Archive Path: {}", archivePath);
                return false;
            }
        }
        return true;
    }

    private static boolean checkValidJobUid(@Nullable String jobUid) {
        if (StringUtils.isBlank(jobUid)) {
            logger.warn("Job UID cannot be blank.");
            return false;
        }

        // Only letters, digits and '-' are allowed, so "ab12-cd34" passes and "a/b" fails on the
        // slash. Character.isLetterOrDigit accepts Unicode letters too.
        for (int i = 0; i < jobUid.length(); i++) {
            char ch = jobUid.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '-') {
                logger.warn("Invalid job UID parameter contains invalid character. JobUID: {}", jobUid);
                return false;
            }
        }
        return true;
    }

    @Override
    public void archive(ScanJob scanJob) throws IOException {
        // The source is this job's folder under the configured runtime jobs root. A missing folder
        // ends the call with a log entry, not an exception.
        File srcDirectory = new File(ScanJobUtils.generateFullJobPath(ScanJobUtils.getRuntimeJobsDirectory(_configManager), scanJob));
        if (!srcDirectory.exists()) {
            logger.error("Failed to archive scan job because the source directory does not exist. Scan job ID: {}. Source directory: {}",
                    scanJob.getJobId(),
                    srcDirectory);
            return;
        }

        File archiveFolder = new File(generateFullArchivePath(scanJob));
        // The exists test comes first because mkdirs returns false for a folder that already
        // exists, which would otherwise count as a failure.
        if (!archiveFolder.exists() && !archiveFolder.mkdirs()) {
            logger.error("Failed to archive the scan job because the destination directory does not exist and could not be created. Scan job ID: {}. Destination directory: {}",
                    scanJob.getJobId(),
                    archiveFolder);
            return;
        }

        // An explicit archiving list takes priority. Only when it is empty are the job's resources
        // copied into a new list and archived instead.
        List<String> archivingFileNames = scanJob.getArchivingFileNames();
        if (archivingFileNames.isEmpty()) {
            logger.debug("Scan job's archiving list is empty. Scan job ID {}", scanJob.getJobId());
            archivingFileNames = new ArrayList<>(scanJob.getResources());
            if (archivingFileNames.isEmpty()) {
                logger.error("Failed to archive the scan job due to no resources files to archive.Scan job ID: {}",
                        scanJob.getJobId());
                return;
            }

            logger.debug("Archiving original resources files. Scan job ID {}", scanJob.getJobId());
        }

        for (String fileName : archivingFileNames) {
            // Each name is resolved against both the source and destination folders as given, so a
            // name holding separators keeps that sub-path in the archive.
            File srcFile = new File(srcDirectory, fileName);
            if (!srcFile.exists()) {
                logger.error("Failed to archive the scan job because the source file does not exist.Scan job ID: {}. Source file: {}",
                        scanJob.getJobId(),
                        srcFile);

                // A missing file is skipped and the rest are still copied. The success message at
                // the end is logged anyway.
                continue;
            }

            File destFile = new File(archiveFolder, fileName);
            if (destFile.exists()) {
                logger.warn("Destination file already exists. Overriding the file from scanJob ID.Destination File: {}. Scan job ID: {}",
                        destFile,
                        scanJob.getJobId());
            }

            // REPLACE_EXISTING overwrites an earlier copy. An IOException here propagates and
            // leaves any files already copied in place.
            Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        logger.info("Successfully archived the scan job ID {}", scanJob.getJobId());
    }

    @Override
    public String getArchivePath(ScanJob scanJob) {
        String fs = File.separator;
        // Produces the relative hour folder from the job's creation date, such as yyyy/MM/dd/HH
        // with Unix separators and a 24-hour hour. It holds only digits and separators, as
        // checkValidArchivePathParam requires.
        return Formatter.formatDateOfPattern(scanJob.getCreatedDate(), "yyyy" + fs + "MM" + fs + "dd" + fs + "HH");
    }

    // package name:  [basePath]/[yyyy]/[MM]/[dd]/[HH]/[UID]/[fileName]
    private String generateFullArchivePath(ScanJob scanJob) {
        return generateFullArchivePath(getArchivePath(scanJob), scanJob.getJobId());
    }

    /**
     * Plain concatenation without normalising: base /data/archive-scan, relative 12/34 and ID ab-1
     * give /data/archive-scan/12/34/ab-1.
     */
    private String generateFullArchivePath(String jobArchivePath, String jobID) {
        String fs = File.separator;
        return getArchiveBasePath() + fs + jobArchivePath + fs + jobID;
    }

    @Override
    public boolean isBelowMinFreeSpace() {
        // Inside the recheck window the cached verdict is returned, so most calls never touch the
        // disk.
        if (System.currentTimeMillis() < _nextBelowSpaceCheck) {
            return _isBelowFreeSpace;
        }

        int freeAboveLimit = ArchiveUtils.checkFreeAboveMinFreeSpace(this, _applicationLogManager);

        // negative means free space is below the minimum
        _isBelowFreeSpace = (freeAboveLimit < 0);

        // ArchiveUtils chooses the delay from how far free space is above or below the limit, and
        // the next probe is scheduled that far ahead.
        long checkSpaceInMillis = ArchiveUtils.getCheckSpaceInMillis(freeAboveLimit);
        _nextBelowSpaceCheck= System.currentTimeMillis() + checkSpaceInMillis;
        return _isBelowFreeSpace;
    }

    @Override
    public String getMessageKey(String key) {
        // Prefixes a key for message lookup, for example "x" becomes "ScanArchiveManager.x".
        return "ScanArchiveManager." + key;
    }

    protected String getDefaultArchiveBasePath() {
        // Built under the data path from the ServerConfig singleton. Like getArchiveBasePath, it
        // falls back to the absolute path if canonicalising fails.
        File basePath = new File(getServerConfig().getDataPath(), "archive-scan");
        try {
            return basePath.getCanonicalPath();
        } catch (Exception e) {
            return basePath.getAbsolutePath();
        }
    }

    @Override
    public boolean isFeatureEnabled() {
        return PaperCutFeatures.SCAN_ARCHIVING.isActive();
    }

    @Override
    public boolean isFeatureAndScanArchivingEnabled() {
        // The feature flag is checked first, so the config setting is read only when the feature
        // is active.
        return isFeatureEnabled() && isArchivingEnabled();
    }

    @Nullable
    @Override
    public File getFile(String archivePath, String jobUid, String fileName) throws IOException {
        // Both parameters are checked before any lookup. A bad format throws the unchecked
        // SecurityException rather than IOException.
        if (!checkValidArchivePathParam(archivePath) || !checkValidJobUid(jobUid)) {
            logger.warn("The requested archive path or Job ID is in an incorrect format. Archive Path: {}, Job ID: {}",
                    archivePath,
                    jobUid);

            throw new SecurityException("Invalid file path");
        }

        // just use the last part of a file name
        try {
            // Reduces a name to its last element, so "a/b/c.pdf" becomes "c.pdf". Any exception
            // here, such as an invalid path string, becomes a SecurityException.
            fileName = String.valueOf(Paths.get(fileName).getFileName());
        } catch (Exception e) {
            logger.warn("The requested file name is invalid. File Name {}", fileName);

            throw new SecurityException("Invalid file name");
        }

        // The archive path must equal the one recorded in the usage log for this UID, so a valid
        // UID cannot be paired with another job's folder.
        PrinterUsageLog usageLog = _printerUsageLogDAO.getByJobUid(jobUid);
        if (usageLog == null || !archivePath.equals(usageLog.getArchiveInfo().getArchivePath())) {
            logger.warn("The requested path is invalid, or the usage log is not found. Job ID: {}, File Path: {}",
                    jobUid,
                    archivePath);

            throw new SecurityException("Invalid file path");
        }

        // check the file name is in our list
        if (!getArchivedFileNames(archivePath, jobUid).contains(fileName)) {
            // Only names found as regular files directly in the job folder pass, so subdirectories
            // cannot be requested.
            throw new IOException("File not found. File Name " + fileName);
        }

        String rootPath = getArchiveBasePath();
        String archivedPath = generateFullArchivePath(archivePath, jobUid);

        // Joins paths (security concerns)
        Path filePath = Paths.get(archivedPath, fileName);
        // toRealPath needs the path to exist and throws NoSuchFileException otherwise. A missing
        // base or file usually fails on these two lines, before the exists test below.
        Path basePath = Paths.get(rootPath).toRealPath();
        // archivedPath is absolute because the base path is, so resolve returns filePath
        // unchanged, and toRealPath then follows any symlinks.
        Path resolvedPath = basePath.resolve(filePath).toRealPath();

        // Path.startsWith compares whole name elements, so /x/arch does not count as a prefix of
        // /x/archive2/f.
        if (!resolvedPath.startsWith(basePath)) {
            throw new SecurityException("Invalid file path: potential path traversal attempt. "
                    + "basePath: " + basePath + ", "
                    + "resolvedFilePath: " + filePath);
        }
        if (!Files.exists(resolvedPath)) {
            throw new IOException("File not found: " + resolvedPath);
        }

        return resolvedPath.toFile();
    }

    @Override
    public List<String> getArchivedFileNames(String archivePath, String jobUid) {
        // A missing folder or a non-directory gives an empty list. Order follows listFiles and is
        // not sorted.
        List<String> fileNames = new ArrayList<>();
        String archivedPath = generateFullArchivePath(archivePath, jobUid);
        File dir = new File(archivedPath);

        if (!dir.exists() || !dir.isDirectory()) {
            return fileNames;
        }

        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, which also ends with an empty list.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    fileNames.add(file.getName());
                }
            }
        }

        return fileNames;
    }

    @Override
    public boolean deleteArchivedScanFiles(String jobUid) {
        // Only null or empty is rejected here. The UID's characters are not checked as in getFile,
        // but the folder comes from the stored log.
        if (Strings.isNullOrEmpty(jobUid)) {
            logger.error("Failed to delete archived scan files. jobUid is null or empty");
            return false;
        }

        PrinterUsageLog usageLog = _printerUsageLogDAO.getByJobUid(jobUid);
        // Deletion needs a usage log that is marked archived and has a non-empty archive path.
        if (usageLog == null
                || !usageLog.getArchiveInfo().isArchived()
                || Strings.isNullOrEmpty(usageLog.getArchiveInfo().getArchivePath())) {

            logger.error("Failed to delete archived scan files. Usage log is null, " +
                            "or its files are not archived, or the archive path is empty. {}",
                    usageLog);

            return false;
        }

        // The folder is built from the archive path stored in the log, not from caller input.
        String archivedPath = generateFullArchivePath(usageLog.getArchiveInfo().getArchivePath(), jobUid);
        File parentFolder = new File(archivedPath);

        try {
            if (!parentFolder.exists() || !parentFolder.isDirectory()) {
                logger.error("Failed to delete archived folder. The path does not exist or is not a directory: {}",
                        archivedPath);
                return false;
            }

            // Recursively delete the folder and its contents
            FileUtils.deleteDirectory(parentFolder);
            logger.debug("Successfully deleted archived folder {} for scan job ID {}",
                    archivedPath, jobUid);

            // The status becomes Deleted with no archive path, and only after the folder removal
            // succeeds.
            ArchiveManager.ArchiveInfo deletedInfo = new ArchiveManager.ArchiveInfo(ArchiveManager.ArchiveStatus.Deleted, null);
            _printerUsageLogDAO.updateArchiveStatusByUUID(jobUid, deletedInfo);
            // The log loaded above, which the rest of the request may show, says so too.
            usageLog.setArchiveInfo(deletedInfo);

            logger.debug("Marking job as deleted: {}", jobUid);
            return true;
        } catch (Exception e) {
            // Any exception returns false. If the status update throws, the folder is already
            // gone, so false does not always mean nothing was deleted.
            logger.error("Failed to delete folder due to an exception: {}", e.getMessage(), e);
            return false;
        }
    }
}
