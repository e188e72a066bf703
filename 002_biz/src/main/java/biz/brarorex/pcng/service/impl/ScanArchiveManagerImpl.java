/*
 * Manages the scan archive: it decides whether a finished scan job is copied into a dated
 * directory tree, copies the job's files there, serves single archived files back, and deletes or
 * prunes them. Settings such as the enable flag, base path, minimum free space and retention days
 * are read from or written to ConfigManager on each call. The one exception is the free-space
 * verdict, which isBelowMinFreeSpace caches in two volatile fields until a recheck time. Each
 * archive location built here is the base path, then a year/month/day/hour directory from
 * getArchivePath, then the job id, so archive, getFile, getArchivedFileNames and
 * deleteArchivedScanFiles all rely on that layout.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.domain.User;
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
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Strings;
import com.papercut.server.lang.feature.PaperCutFeatures;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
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
import org.springframework.transaction.annotation.Transactional;

/**
 * Takes care of archiving scan files.
 */
@Service
public class ScanArchiveManagerImpl implements ScanArchiveManager {

    private static final Logger logger = LoggerFactory.getLogger(ScanArchiveManagerImpl.class);

    /**
     * Collaborators are set by the constructor and can be replaced later through the setters;
     * _scanActionManager and _printerUsageLogDAO have no setters.
     */
    private ApplicationLogManager _applicationLogManager;
    private ConfigManager _configManager;
    private ExtDeviceManager _extDeviceManager;
    private UserManager _userManager;
    private ScanActionManager _scanActionManager;
    private PrinterUsageLogDAO _printerUsageLogDAO;

    /**
     * this changes on every ArchiveUtils.checkFreeAboveMinFreeSpace() ex/disk check
     */
    private volatile long _nextBelowSpaceCheck;
    // cached state of the execution of the ArchiveUtils.checkFreeAboveMinFreeSpace() ex/disk method
    private volatile boolean _isBelowFreeSpace;

    /**
     * Name handed out by getFileStopArchivingName; this class does nothing else with it.
     */
    private static final String FILE_STOP_ARCHIVING = "archiving-stopped";

    @Autowired
    public ScanArchiveManagerImpl(final ApplicationLogManager applicationLogManager, final ConfigManager configManager,
                                 final ExtDeviceManager extDeviceManager, final UserManager userManager,
                                 final ScanActionManager scanActionManager, final PrinterUsageLogDAO printerUsageLogDAO) {
        _applicationLogManager = applicationLogManager;
        _configManager = configManager;
        _extDeviceManager = extDeviceManager;
        _userManager = userManager;
        _scanActionManager = scanActionManager;
        _printerUsageLogDAO = printerUsageLogDAO;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    public void setExtDeviceManager(ExtDeviceManager extDeviceManager) {
        this._extDeviceManager = extDeviceManager;
    }

    private static ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    public void setUserManager(UserManager userManager) {
        this._userManager = userManager;
    }

    @Override
    public boolean isArchivingEnabled() {
        // Reads the stored flag on every call, so a change made through setArchivingEnabled is
        // seen at once; isFeatureAndScanArchivingEnabled also needs the feature toggle.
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
        // A blank setting (null, empty or whitespace only) falls back to the default under the
        // server data path.
        if (StringUtils.isBlank(configBasePath)) {
            configBasePath = getDefaultArchiveBasePath();
        }
        File f = new File(configBasePath);
        try {
            // Canonicalising resolves '.', '..' and symbolic links, so getFile can compare this
            // base with toRealPath results; if it throws, the absolute but unresolved path is used
            // instead.
            configBasePath = f.getCanonicalPath();
        } catch (Exception e) {
            // in case the path doesn't exist, etc
            // we can fallback to the abs:
            configBasePath = f.getAbsolutePath();
        }
        return configBasePath;
    }

    @Override
    public int getArchiveMinFreeSpaceMb() {
        return _configManager.getInteger("scan.archiving.min-free-space-mb");
    }

    @Override
    public int getFreeSpaceInArchiveMb() {
        String archivePath = getArchiveBasePath();
        try {
            return ArchiveUtils.getFreeSpace(archivePath);
        } catch (Exception e) {
            logger.error("failed to get free space for path {}, err: {}", archivePath, e);
            // Any failure, including a missing directory, is reported as 0 MB free rather than
            // thrown.
            return 0;
        }
    }

    @Override
    public Pair<Boolean, String> validateArchiveLocation() {
        final String nl = SystemUtils.LINE_SEPARATOR;
        final String readmeContents = ApplicationInfo.getInstance().getApplicationName() + " Scan Archive" + nl + nl +
                "This directory is used to store archived copies of scan job files." + nl +
                "Files are stored in a directory structure:  Year/Month/Day/Hour/UniqueID ." + nl +
                "This directory will consume a lot of disk space! The system is accepting of" + nl +
                "you manually deleting files or directories.  If you choose to manually delete" + nl +
                "files, they will no longer be available for viewing, download." + nl +
                "As an administrator you may optionally exclude this directory from your" + nl +
                "backups, or partially back up the directory (say only for recent months)." + nl;

        // The shared helper receives this manager, so it reads the base path and space settings
        // through the methods of this class.
        return ArchiveUtils.validateArchiveLocation(this, _applicationLogManager, "SCAN_README.txt", readmeContents);
    }

    @Override
    public void setArchiveMinFreeSpaceMb(int minFreeSpaceMb) {
        _configManager.setInteger("scan.archiving.min-free-space-mb", minFreeSpaceMb);
        // Zeroing the next-check time makes the following isBelowMinFreeSpace call measure the
        // disk again, since the current time in milliseconds is larger than 0, so the new limit
        // applies at once instead of after the cached interval.
        _nextBelowSpaceCheck = 0;
    }

    @Override
    public void setArchiveKeepFilesForDays(int days) {
        // Clamps to at least one day: 0 or -5 are stored as 1, while 30 stays 30. The getter
        // returns whatever is stored, so a value written to config by other means is not clamped.
        int newDays = Math.max(1, days);
        _configManager.setInteger("scan.archiving.keep-files-for-days", newDays);
    }

    @Override
    public int getArchiveKeepFilesForDays() {
        return _configManager.getInteger("scan.archiving.keep-files-for-days");
    }

    @Override
    public void deleteUnneededArchiveFiles() {
        String archivePath = getArchiveBasePath();
        int daysToKeep = getArchiveKeepFilesForDays();
        // Removal of files older than the retention period is delegated, using the resolved base
        // path; this class keeps no record of what was pruned.
        FilesArchiveCleaner.invoke(archivePath, daysToKeep);
    }

    @Override
    @Transactional
    public ArchiveManager.ArchiveStatus shouldScanJobBeArchived(ScanJob scanJob) { // NOSONAR: complexity
        // The checks run in a fixed order and the first that applies decides the status, so a job
        // with archiving turned off reports ArchivingDisabled even if the disk is also full. The
        // disk check comes last, so the free-space probe runs only for jobs that pass every policy
        // check.
        if (!isFeatureAndScanArchivingEnabled()) {
            return ArchiveManager.ArchiveStatus.ArchivingDisabled;
        }
        if (_scanActionManager.dontArchiveScanJob(scanJob.getScanActionId())) {
            return ArchiveManager.ArchiveStatus.ScanActionDisabled;
        }
        if (_extDeviceManager.isScanArchivingDisabled(scanJob.getDeviceId())) {
            logger.debug("Device-level override to not archive scan job. {}", scanJob);
            return ArchiveManager.ArchiveStatus.PrinterDisabled;
        }
        // A missing user is logged and treated as having no override, so the decision moves on to
        // the disk check.
        User user = _userManager.getUser(scanJob.getUsername());
        if (user != null) {
            Attributes<UserAttribute> userAttribs = user.getAttributes();
            // Both attributes must be true, each defaulting to false when absent;
            // dont-archive-scan alone has no effect unless the user also overrides printer-level
            // settings.
            if (userAttribs.getBoolean("override-printer-level-settings", false) && userAttribs.getBoolean(
                    "dont-archive-scan", false)) {
                logger.debug("User-level override to not archive scan job. {}", scanJob);
                return ArchiveManager.ArchiveStatus.UserDisabled;
            }
        } else {
            logger.debug("User not found for scan job. {}", scanJob);
        }
        if (isBelowMinFreeSpace()) {
            logger.debug("Disk is below min free space. Not archiving scan job: {}", scanJob);
            return ArchiveManager.ArchiveStatus.DiskFull;
        }
        return ArchiveManager.ArchiveStatus.Archived;
    }

    /**
     * Accepts only digits and the two path separators, matching the numeric year/month/day/hour
     * form that getArchivePath produces. A value containing a dot, such as '..', or any letter is
     * rejected. Blank or null input fails first, so the loop never sees null.
     */
    private static boolean checkValidArchivePathParam(@Nullable String archivePath) {
        if (StringUtils.isBlank(archivePath)) {
            logger.warn("Archive path cannot be blank.");
            return false;
        }
        for (int i = 0; i < archivePath.length(); i++) {
            char ch = archivePath.charAt(i);
            if (ch != '/' && ch != '\\' && !Character.isDigit(ch)) {
                logger.warn("Invalid archive path parameter contains invalid character. Archive Path: {}", archivePath);
                return false;
            }
        }
        return true;
    }

    /**
     * Allows letters, digits and hyphens only, and Character.isLetterOrDigit also accepts
     * non-ASCII letters. For example 'ab-12' passes while 'a/b' or 'a.b' fails, so a UID cannot
     * add a directory level when appended to a path.
     */
    private static boolean checkValidJobUid(@Nullable String jobUid) {
        if (StringUtils.isBlank(jobUid)) {
            logger.warn("Job UID cannot be blank.");
            return false;
        }
        for (int i = 0; i < jobUid.length(); i++) {
            char ch = jobUid.charAt(i);
            // UID should only contain letter, digit, and '-'
            if (!Character.isLetterOrDigit(ch) && ch != '-') {
                logger.warn("Invalid job UID parameter contains invalid character. JobUID: {}", jobUid);
                return false;
            }
        }
        return true;
    }

    @Override
    public void archive(ScanJob scanJob) throws IOException {
        // The source is the job's runtime working directory, derived from the configured jobs
        // directory and the job.
        File srcDirectory = new File(ScanJobUtils.generateFullJobPath(
                ScanJobUtils.getRuntimeJobsDirectory(_configManager), scanJob)
        );

        // Can't find scan job source directory, nothing to archive
        if (!srcDirectory.exists()) {
            logger.error("Failed to archive the scan job: {}. Source directory does not exist: {}", scanJob, srcDirectory);
            return;
        }

        // The destination is base path, then dated directory, then job id, with the dated part
        // taken from the job's created date; mkdirs below also creates any missing year, month,
        // day and hour levels, and if it fails the archive is abandoned.
        File archiveFolder = new File(generateFullArchivePath(scanJob));

        // Make the archive directory if it doesn't exist
        if (!archiveFolder.exists() && !archiveFolder.mkdirs()) {
            logger.error("Failed to archive the scan job: {}. Destination directory does not exist and could not be created: {}", scanJob, archiveFolder);
            return;
        }

        List<String> archivingFileNames = scanJob.getArchivingFileNames();
        // An explicit archiving list takes priority. When it is empty the job's original resources
        // are copied instead, and with neither there is nothing to copy.
        if (archivingFileNames.isEmpty()) {
            logger.debug("scan job's archiving list is empty. Scan job {}", scanJob);
            archivingFileNames = new ArrayList<>(scanJob.getResources());
            if (archivingFileNames.isEmpty()) {
                logger.error("Failed to archive the scan job: {}. No resources files to archive", scanJob);
                return;
            } else {
                logger.debug("archiving original resources files. Scan job {}", scanJob);
            }
        }

        for (String fileName : archivingFileNames) {
            // copy file to archive path: <source <job>/<resource> to: <dest>/<job>/<resource>
            File srcFile = new File(srcDirectory, fileName);
            // A missing source file is logged and skipped, so the rest of the job is still
            // archived and the method still logs success.
            if (!srcFile.exists()) {
                logger.error("Failed to archive the scan job: {}. Source file does not exist: {}", scanJob, srcFile);
                continue;
            }
            File destFile = new File(archiveFolder, fileName);
            if (destFile.exists()) {
                logger.warn("Destination file already exists: {}. Overriding the file from scanJob {}", destFile, scanJob);
            }
            // REPLACE_EXISTING lets a re-archived job overwrite earlier copies; an IOException
            // from any copy leaves the files copied so far in place and propagates to the caller.
            Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        logger.info("Successfully archived the scan job: {}", scanJob);
    }

    @Override
    public String getArchivePath(ScanJob scanJob) {
        // Format:  YYYY/MM/DD/HH
        final String fs = File.separator;
        // A formatter made per call is never shared between threads, which matters because
        // SimpleDateFormat is not thread-safe. The platform separator is part of the pattern, so
        // on Windows the segments are joined by backslashes. HH is the 24-hour clock, so a job
        // created at 2 PM ends in 14, and the JVM default time zone applies.
        SimpleDateFormat dateDirectoryFormat = new SimpleDateFormat("yyyy" + fs + "MM" + fs + "dd" + fs + "HH");
        return dateDirectoryFormat.format(scanJob.getCreatedDate());
    }

    private String generateFullArchivePath(ScanJob scanJob) {
        return generateFullArchivePath(getArchivePath(scanJob), scanJob.getJobId());
    }

    private String generateFullArchivePath(String jobArchivePath, String jobID) {
        final String fs = File.separator;
        // Plain string concatenation: nothing normalises jobArchivePath or jobID, so values from
        // outside must be validated before they reach here, as getFile does.
        return getArchiveBasePath() + fs + jobArchivePath + fs + jobID;
    }

    @Override
    public boolean isBelowMinFreeSpace() {
        // Between checks the cached verdict is returned without touching the disk; a
        // _nextBelowSpaceCheck of 0, its initial value or the value after
        // setArchiveMinFreeSpaceMb, forces a fresh check.
        if (System.currentTimeMillis() < _nextBelowSpaceCheck) {
            return _isBelowFreeSpace;
        }
        int freeAboveLimit = ArchiveUtils.checkFreeAboveMinFreeSpace(this, _applicationLogManager);
        // A negative margin means free space is under the configured minimum; a margin of exactly
        // zero counts as not below.
        _isBelowFreeSpace = freeAboveLimit < 0;
        // The helper computes the recheck interval from the margin, and the next check time is set
        // from the clock read after the measurement.
        long checkSpaceInMillis = ArchiveUtils.getCheckSpaceInMillis(freeAboveLimit);
        _nextBelowSpaceCheck = System.currentTimeMillis() + checkSpaceInMillis;
        return _isBelowFreeSpace;
    }

    @Override
    public String getMessageKey(String key) {
        // Prefixes the key with this manager's namespace, so 'title' becomes
        // 'ScanArchiveManager.title'.
        return "ScanArchiveManager." + key;
    }

    protected String getDefaultArchiveBasePath() {
        // The default is an 'archive-scan' directory under the server data path, canonicalised
        // where possible and otherwise absolute.
        File basePath = new File(
                getServerConfig().getDataPath(),
                "archive-scan");
        try {
            return basePath.getCanonicalPath();
        } catch (Exception e) {
            // whilst not ideal this should still work, fall back to the absolute path
            return basePath.getAbsolutePath();
        }
    }

    @Override
    public boolean isFeatureEnabled() {
        return PaperCutFeatures.SCAN_ARCHIVING.isActive();
    }

    @Override
    public boolean isFeatureAndScanArchivingEnabled() {
        // Both the feature toggle and the configured flag must be on; shouldScanJobBeArchived
        // checks this first.
        return isFeatureEnabled() && isArchivingEnabled();
    }

    @Override
    @Nullable
    public File getFile(String archivePath, String jobUid, String fileName) throws IOException {
        // Both request parameters are format-checked before any lookup, and a failure throws
        // SecurityException rather than returning null.
        if (!checkValidArchivePathParam(archivePath) || !checkValidJobUid(jobUid)) {
            logger.warn("The requested archive path or Job ID is in an incorrect format." +
                            " Archive Path: {}, Job ID: {}",
                    archivePath, jobUid);
            throw new SecurityException("Invalid file path");
        }
        try {
            // keep only the file name part, dropping any directory components
            fileName = String.valueOf(Paths.get(fileName).getFileName());
        } catch (Exception e) { // probably InvalidPathException
            // A name the path syntax cannot parse is refused with SecurityException; a name like
            // 'dir/scan.pdf' has already been reduced to 'scan.pdf' above.
            logger.warn("The requested file name is invalid. File Name {}", fileName);
            throw new SecurityException("Invalid file name");
        }
        PrinterUsageLog usageLog = _printerUsageLogDAO.getByJobUid(jobUid);
        // The job must have a usage log whose stored archive path equals the requested one
        // exactly, so a well-formed path that belongs to another job's directory is refused.
        if (usageLog == null || !archivePath.equals(usageLog.getArchiveInfo().getArchivePath())) {
            logger.warn("The requested path is invalid, or the usage log is not found." +
                            " Job ID: {}, File Path: {}",
                    jobUid, archivePath);
            throw new SecurityException("Invalid file path");
        }
        // The name must be one of the regular files currently listed in the job's archive
        // directory, the same list getArchivedFileNames gives callers.
        if (!getArchivedFileNames(archivePath, jobUid).contains(fileName)) {
            // file part not found
            throw new IOException("File not found. File Name " + fileName);
        }
        String rootPath = getArchiveBasePath();
        String archivedPath = generateFullArchivePath(archivePath, jobUid);
        Path filePath = Paths.get(archivedPath, fileName);

        // The base is resolved through toRealPath as well, so a symbolically linked base directory
        // still matches by prefix.
        Path basePath = Paths.get(rootPath).toRealPath();
        // toRealPath resolves symbolic links and throws NoSuchFileException, an IOException, if
        // the file is absent. Because filePath is already absolute, resolve returns it unchanged.
        Path resolvedPath = basePath.resolve(filePath).toRealPath();

        // path traversal attack prevention
        if (!resolvedPath.startsWith(basePath)) {
            throw new SecurityException("Invalid file path: potential path traversal attempt." +
                    " basePath: " + basePath + ", resolvedFilePath: " + filePath);
        }
        if (!Files.exists(resolvedPath)) {
            throw new IOException("File not found: " + resolvedPath);
        }
        return resolvedPath.toFile();
    }

    @Override
    public List<String> getArchivedFileNames(String archivePath, String jobUid) {
        List<String> fileNames = new ArrayList<>();
        String archivedPath = generateFullArchivePath(archivePath, jobUid);
        File dir = new File(archivedPath);
        // A missing path, or one that is not a directory, yields an empty list rather than an
        // error.
        if (!dir.exists() || !dir.isDirectory()) {
            return fileNames;
        }
        // listFiles returns null on an I/O error, which also yields an empty list. Subdirectories
        // are skipped, and the order is whatever the file system returns.
        File[] files = dir.listFiles();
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
        if (Strings.isNullOrEmpty(jobUid)) {
            logger.error("Failed to delete archived scan files. jobUid is null or empty");
            return false;
        }
        // The archive location comes from the stored usage log, not from the caller, and the job
        // must be marked archived with a non-empty path.
        PrinterUsageLog usageLog = _printerUsageLogDAO.getByJobUid(jobUid);
        if (usageLog == null
                || !usageLog.getArchiveInfo().isArchived()
                || Strings.isNullOrEmpty(usageLog.getArchiveInfo().getArchivePath())
        ) {
            logger.error("Failed to delete archived scan files. Usage log is null, or its files are not archived, or the archive path is empty. {}", usageLog);
            return false;
        }
        String archivedPath = generateFullArchivePath(usageLog.getArchiveInfo().getArchivePath(), jobUid);
        File parentFolder = new File(archivedPath);
        try {
            if (parentFolder.exists() && parentFolder.isDirectory()) {
                // deleteDirectory removes the folder recursively. The usage log is marked Deleted
                // with a null path only after that succeeds, so a failed deletion leaves the
                // record saying archived.
                FileUtils.deleteDirectory(parentFolder);
                logger.debug("Successfully deleted archived folder {} for scan job ID {}", archivedPath, jobUid);
                _printerUsageLogDAO.updateArchiveStatusByUUID(jobUid,
                        new ArchiveManager.ArchiveInfo(ArchiveManager.ArchiveStatus.Deleted, null));
                logger.debug("Marking job as deleted: {}", jobUid);
                return true;
            } else {
                // A folder already gone from disk returns false and leaves the usage log status
                // unchanged.
                logger.error("Failed to delete archived folder. The path does not exist or is not a directory: {}", archivedPath);
            }
        } catch (Exception e) {
            // Any exception, from the delete or from the status update, is logged and reported as
            // false.
            logger.error("Failed to delete folder due to an exception: " + e.getMessage(), e);
        }
        return false;
    }

}
