/*
 * Static helpers for scan job files on disk. Folder locations come from configuration keys and are
 * resolved against the server data path when relative. Job folders are built as
 * username/deviceId/jobId under the jobs folder, or just jobId for offline jobs, created on demand
 * and checked to stay under their root. Adding a file copies the stream into the next numbered
 * scannedImage file and checks the running job size against a per-action-type limit. Other helpers
 * open offline job files in name order, purge backup and failed-job folders by age, and supply
 * default field values.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.domain.ScanJobTask;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.impl.ScanJobSizeLimitExceedException;
import biz.brarorex.pcng.service.proxy.ScanJobCache;
import biz.brarorex.pcng.service.util.FilesArchiveCleaner;

import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to handle scan job files.
 */
public final class ScanJobUtils {

    private static final Logger logger = LoggerFactory.getLogger(ScanJobUtils.class);

    /**
     * Fallback limit in KB: 20480 KB times 1024 is 20,971,520 bytes. It applies when a per-type
     * key is unset and to action types without their own key.
     */
    static final int DEFAULT_SCAN_JOB_SIZE_KB = 20480;


    private ScanJobUtils() {
    }


    /**
     * Each folder getter reads a configured path and passes it through toAbsolutePath, so a
     * relative setting becomes a path under the server data path.
     */
    public static String getRuntimeJobsDirectory(ConfigManager configManager) {
        return toAbsolutePath(configManager.getString("system.scan.jobs-folder"));
    }

    public static String getRuntimeWebDavDirectory(ConfigManager configManager) {
        return toAbsolutePath(configManager.getString("system.scan.webdav-folder"));
    }

    public static String getBackupJobsDirectory(ConfigManager configManager) {
        return toAbsolutePath(configManager.getString("system.scan.backup-folder"));
    }

    /**
     * Returned as read; cleanupJobsBackup treats 0 as "empty the whole backup folder" rather than
     * as an age.
     */
    public static int getBackupJobsDays(ConfigManager configManager) {
        return configManager.getInteger("system.scan.backup-days");
    }

    public static String getFailedJobsDirectory(ConfigManager configManager) {
        return toAbsolutePath(configManager.getString("system.scan.failed-folder"));
    }

    /**
     * Builds rootJobDir/username/deviceId/jobId and normalises it, so a username of .. collapses a
     * level. It rejects any result not under rootJobDir, then creates the folder tree when
     * missing.
     */
    public static String generateFullJobPath(String rootJobDir, ScanJob scanJob) {
        String fullFilenamePath = scanJob.getUsername() + File.separator + scanJob.getDeviceId() + File.separator + scanJob.getJobId();
        Path fullPath = Paths.get(rootJobDir, fullFilenamePath).normalize();
        // Path.startsWith compares whole name elements, so a sibling such as /jobs2 does not count
        // as inside /jobs.
        if (!fullPath.startsWith(rootJobDir)) {
            throw new ServiceException("Scan job filename " + fullPath + " is outside: " + rootJobDir);
        }

        File dir = fullPath.toFile();

        // An existing folder is reused, so repeated calls for the same job return the same path; a
        // failed mkdirs throws ServiceException.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new ServiceException("Directory does not exist and cannot be created: " + fullPath);
            }
        }
        return fullPath.toString();

    }

    /**
     * Offline variant: the folder is rootJobDir/jobId, with the same containment check and
     * on-demand creation.
     */
    public static String generateOfflineJobPath(String rootJobDir,
                                                String jobId) {


        Path fullPath = Paths.get(rootJobDir, jobId).normalize();
        if (!fullPath.startsWith(rootJobDir)) {
            throw new ServiceException("Scan job filename " + fullPath + " is outside: " + rootJobDir);
        }

        File dir = fullPath.toFile();

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new ServiceException("Directory doesn't exists and can't be created: " + fullPath);
            }
        }
        return fullPath.toString();
    }

    /**
     * Unlike the other builders, this creates only rootJobDir, not the job folder itself, and
     * returns the unnormalised string root/yyyy/MM/dd/username/deviceId/jobId.
     */
    public static String generateFullCalendarPath(String rootJobDir, ScanJob scanJob) {
        File dir = new File(rootJobDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new ServiceException("Directory doesn't exist and can't be created: " + rootJobDir);
            }
        }

        final String fs = File.separator;
        // Non-letter characters in a SimpleDateFormat pattern are copied literally, so the
        // separators turn the creation date into nested year, month and day folders. A new
        // instance per call avoids sharing this non-thread-safe class.
        SimpleDateFormat dateDirectoryFormat = new SimpleDateFormat("yyyy" + fs + "MM" + fs + "dd");
        String datePortion = dateDirectoryFormat.format(scanJob.getCreatedDate());
        String fullCalendarPath = rootJobDir + fs + datePortion + fs + scanJob.getUsername() + fs + scanJob.getDeviceId() + fs + scanJob.getJobId();
        // Both sides are normalised only for this comparison; the returned string keeps its
        // original form.
        if (!Paths.get(fullCalendarPath).normalize().startsWith(Paths.get(rootJobDir).normalize())) {
            throw new ServiceException("Scan job filename " + fullCalendarPath + " is outside: " + rootJobDir);
        }
        return fullCalendarPath;
    }

    public static final String STORE_FILE_NAME = "scannedImage";
    public static final String DEFAULT_SUBJECT_TITLE = "Your Scan Job";

    /**
     * A null or blank config value falls back to the constant, since isNotBlank is false for both.
     */
    public static String getDefaultFileName(final ConfigManager configManager) {
        String configValue = configManager.getString("system.scan.delivery.default-filename");
        return StringUtils.isNotBlank(configValue) ? configValue : STORE_FILE_NAME;
    }

    public static String getDefaultSubject(final ConfigManager configManager) {
        String configValue = configManager.getString("system.scan.delivery.default-email-subject");
        return StringUtils.isNotBlank(configValue) ? configValue : DEFAULT_SUBJECT_TITLE;
    }

    /**
     * Returns a new mutable map keyed by type-field ids, holding the filename and subject
     * defaults.
     */
    public static Map<String, String> getDefaultFieldValues(final ConfigManager configManager) {
        Map<String, String> m = new HashMap<>();
        m.put("type-field.filename", getDefaultFileName(configManager));
        m.put("type-field.subject", getDefaultSubject(configManager));
        return m;
    }

    /**
     * Copies one uploaded file into the job folder. It picks the next file name, copies the
     * stream, increments the job's counter and closes the stream even when copying fails. The size
     * check runs after the copy, so a file that pushes the job over its limit is already on disk
     * when the exception is thrown.
     */
    public static ScanJobAddFileResult addJobFile(final ConfigManager configManager,
                                                  final ScanJob scanJob,
                                                  final ScanAction scanAction,
                                                  final InputStream stream) throws IOException {
        String path = generateFullJobPath(getRuntimeJobsDirectory(configManager), scanJob);

        // Next file name in the scan job's sequence
        String fileName = generateNextFileName(scanJob);

        int fileSize = 0;

        try {
            // Checks containment again on the final file path; Files.copy without options throws
            // if the target already exists.
            Path target = Paths.get(path, fileName).normalize();
            if (!target.startsWith(path)) {
                throw new IllegalArgumentException("Scan job filename " + fileName + " is outside: " + path);
            }

            // Files.copy returns the byte count as a long; the int value feeds the log and the
            // size check.
            fileSize = (int) Files.copy(stream, target);
            logger.debug("File added for scan job {} : {}, fileSize: {} bytes, jobSize: {} Kbytes", scanJob.getJobId(), fileName, fileSize, scanJob.getJobSizeKb());

            // Increment file counter and store it on the scan job
            scanJob.incrementMatchCounter();
        } finally {
            IOUtils.closeQuietly(stream);
        }

        // Doc proc has total file size a lot later than here (tasks), i.e. runs in the same job: for now skip them
        if (!scanJob.isDocProcRequired()) {
            // When the check runs, a zero-byte file also fails it.
            validateSize(configManager, scanJob.getJobId(), scanJob.getJobSizeKb(), scanAction.getType(), fileSize);
        }

        return new ScanJobAddFileResult(fileName, fileSize);
    }


    /**
     * Numbers files from the first task's resource-status count. With 3 entries the next id is 4,
     * giving scannedImage_00004.tiff for TIFF, or scannedImage_4.<ext> for non-image types.
     */
    public static String generateNextFileName(ScanJob scanJob) {
        // Only the first task in the set's iteration order is consulted.
        ScanJobTask scanjobTask = scanJob.getJobTasks().iterator().next();
        if (scanjobTask == null) {
            throw new RuntimeException("That shouldn't happen - adding resources to scan job without any action");
        }

        int nextId = scanjobTask.getResourcesStatus().size() + 1;
        StringUtils.leftPad(String.valueOf(nextId), 4, "0");
        String fileExtension = FileTypeEnum.getFileExtensionForType(scanJob.getJobSettings().getFileType());

        return getOptionallyPaddedFileName(fileExtension, nextId);
    }

    /**
     * Offline counterpart that works from a ScanJobCache instead of a ScanJob. IO errors become
     * ServiceException, and the size check always runs, using the cached job size and action type.
     */
    public static ScanJobAddFileResult addJobFileOffline(final ConfigManager configManager,
                                                         final InputStream stream,
                                                         final ScanJobCache scanJobCache) {

        String jobId = scanJobCache.getScanJobId();
        String path = generateOfflineJobPath(getRuntimeJobsDirectory(configManager), jobId);
        String fileExtension = FileTypeEnum.getFileExtensionForType(scanJobCache.getJobSettings().getFileType());

        String fileName = generateNextOfflineFileName(configManager, jobId, fileExtension);

        int fileSize = 0;

        try {

            Path target = Paths.get(path, fileName).normalize();
            if (!target.startsWith(path)) {
                throw new IllegalArgumentException("Scan job filename " + fileName + " is outside: " + path);
            }
            fileSize = (int) Files.copy(stream, target);
            logger.debug("File added for scan job {} : {}, fileSize: {} bytes, jobSize: {} Kbytes",
                    jobId, fileName, fileSize, scanJobCache.getScanJobSizeKb());

        } catch (IOException ex) {
            throw new ServiceException("Unable to create file for jobId: " + jobId, ex);
        } finally {
            IOUtils.closeQuietly(stream);
        }

        validateSize(configManager, jobId, scanJobCache.getScanJobSizeKb(), scanJobCache.getScanActionTypeEnum(), fileSize);

        return new ScanJobAddFileResult(fileName, fileSize);
    }

    /**
     * Index width for image formats: 7 becomes 00007.
     */
    private static final int FILE_INDEX_PAD_LENGTH = 5;
    private static final String JPEG_EXTENSION = "jpeg";
    private static final String TIFF_EXTENSION = "tiff";
    private static final String TIF_EXTENSION = "tif";
    private static final String JPG_EXTENSION = "jpg";
    private static final int FILE_INDEX_START = 1;

    /**
     * The next id is the current number of entries in the job folder, so an empty folder gives
     * index 0, e.g. scannedImage_00000.jpg, while the online path starts at 1. FILE_INDEX_START -
     * 1 applies only when list() returns null. If the path exists but is not a directory,
     * ServiceException is thrown.
     */
    public static String generateNextOfflineFileName(final ConfigManager configManager, final String jobId, final String fileExtension) {
        String root = getRuntimeJobsDirectory(configManager);
        File jobPath = new File(generateOfflineJobPath(root, jobId));
        if (jobPath.exists() && jobPath.isDirectory()) {
            String[] files = jobPath.list();
            int nextId = files != null ? files.length : FILE_INDEX_START - 1;
            StringUtils.leftPad(String.valueOf(nextId), 4, "0");
            return getOptionallyPaddedFileName(fileExtension, nextId);
        } else {
            throw new ServiceException("Unable to add a file for " + jobId + ", path id invalid: " + jobPath);
        }
    }

    /**
     * TIFF, TIF, JPEG and JPG, compared case-insensitively, get a five-digit zero-padded index;
     * any other extension keeps the bare number. The base name is the literal scannedImage, not
     * the configured default file name.
     */
    @NotNull
    private static String getOptionallyPaddedFileName(final String fileExtension, final int nextId) {
        String pageNumber;
        if (TIFF_EXTENSION.equalsIgnoreCase(fileExtension)) {
            pageNumber = StringUtils.leftPad(String.valueOf(nextId), FILE_INDEX_PAD_LENGTH, "0");
        } else if (TIF_EXTENSION.equalsIgnoreCase(fileExtension)) {
            pageNumber = StringUtils.leftPad(String.valueOf(nextId), FILE_INDEX_PAD_LENGTH, "0");
        } else if (JPEG_EXTENSION.equalsIgnoreCase(fileExtension)) {
            pageNumber = StringUtils.leftPad(String.valueOf(nextId), FILE_INDEX_PAD_LENGTH, "0");
        } else if (JPG_EXTENSION.equalsIgnoreCase(fileExtension)) {
            pageNumber = StringUtils.leftPad(String.valueOf(nextId), FILE_INDEX_PAD_LENGTH, "0");
        } else {
            pageNumber = String.valueOf(nextId);
        }
        return "scannedImage" + "_" + pageNumber + "." + fileExtension;
    }

    /**
     * Opens one FileInputStream per file in the offline job folder and returns them for the caller
     * to read and close. A file that cannot be opened is logged and left out. Since
     * generateOfflineJobPath creates the folder, an unknown job yields an empty list.
     */
    public static List<InputStream> getJobOfflineStreams(final ConfigManager configManager, final String jobId) {

        File jobPath = new File(generateOfflineJobPath(getRuntimeJobsDirectory(configManager), jobId));
        List<InputStream> streams = new ArrayList<>();
        if (jobPath.exists() && jobPath.isDirectory()) {
            File[] files = jobPath.listFiles();
            if (files != null) {
                // Lexicographical order sort is required here.
                // Remember 10 comes before 2, 3 ... 8, 9
                Stream<File> sortedFileStream = Arrays.stream(files).sorted();

                // With five-digit padding the natural File order matches page order, e.g.
                // scannedImage_00002 sorts before scannedImage_00010.
                sortedFileStream.forEach(file -> {
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        streams.add(fis);
                    } catch (IOException exception) {
                        logger.error("Unable to read file: {}", file.getAbsolutePath(), exception);
                    }
                });

            }
        }
        return streams;
    }


    /**
     * A backup-days value of 0 empties the backup folder with FileUtils.cleanDirectory, which
     * deletes its contents but keeps the folder. Any other value hands the folder and day count to
     * FilesArchiveCleaner. Clean failures are logged, not thrown.
     */
    public static void cleanupJobsBackup(ConfigManager configManager) {

        int daysToKeep = getBackupJobsDays(configManager);
        String dirPath = getBackupJobsDirectory(configManager);

        logger.debug("Cleaning scan jobs backup directory `{}`, keeping days: {}", dirPath, daysToKeep);

        if (daysToKeep == 0) {
            File dir = new File(dirPath);
            if (dir.exists() && dir.isDirectory()) {
                try {
                    FileUtils.cleanDirectory(dir);
                } catch (IOException e) {
                    logger.error("Unable to clean scan jobs backup directory.", e);
                }
            }
        } else {
            FilesArchiveCleaner.invoke(dirPath, daysToKeep);
        }
    }

    /**
     * Same scheme for failed jobs, guarded by a maintenance flag with default true, and reading
     * the day count with 30 as its default.
     */
    public static void cleanupFailedJobs(ConfigManager configManager) {
        boolean cleanupEnabled = configManager.getBooleanWithDefault("system.scan.failed-maintenance-enabled", true);
        if (!cleanupEnabled) {
            logger.debug("Cleanup for failed scan jobs is disabled.");
            return;
        }

        int daysToKeep = configManager.getInteger("system.scan.failed-days", 30);
        String dirPath = getFailedJobsDirectory(configManager);

        logger.debug("Cleaning failed scan jobs directory `{}`, keeping days: {}", dirPath, daysToKeep);

        if (daysToKeep == 0) {
            File dir = new File(dirPath);
            if (dir.exists() && dir.isDirectory()) {
                try {
                    FileUtils.cleanDirectory(dir);
                } catch (IOException e) {
                    logger.error("Unable to clean failed scan jobs directory.", e);
                }
            }
        } else {
            FilesArchiveCleaner.invoke(dirPath, daysToKeep);
        }
    }


    /**
     * Absolute settings are returned unchanged. A relative one is joined to the data path and
     * normalised, then must still start with that path. So scan/jobs becomes <data>/scan/jobs,
     * while ../other is rejected with IllegalArgumentException.
     */
    private static String toAbsolutePath(String potentialAbsolutePath) {
        String absolutePath = potentialAbsolutePath;
        if (!new File(potentialAbsolutePath).isAbsolute()) {
            String dataPath = ServerConfig.getInstance().getDataPath();
            absolutePath = Paths.get(dataPath, potentialAbsolutePath).normalize().toString();
            if (!absolutePath.startsWith(dataPath)) {
                throw new IllegalArgumentException("Scan paths must be within " + dataPath);
            }
        }
        return absolutePath;
    }

    /**
     * Deletes the offline job folder and everything under it, logging rather than throwing on
     * failure. Because generateOfflineJobPath runs first, a missing folder is created and then
     * removed.
     */
    public static void moveJobDirectoryOffline(ConfigManager configManager, String jobId) {
        File srcDirectory = new File(generateOfflineJobPath(getRuntimeJobsDirectory(configManager), jobId));

        if (srcDirectory.exists() && srcDirectory.isDirectory()) {
            try {
                FileUtils.deleteDirectory(srcDirectory);
            } catch (IOException e) {
                logger.error("Unable to delete jobId {} for directory {}", jobId, srcDirectory, e);
            }
        }
    }


    /**
     * Rejects an empty file, then adds the new file's bytes to the job size, given in KB, and
     * compares the sum with the action type's limit. Example: jobSizeKb 20000 and a 600,000-byte
     * file give 20,480,000 + 600,000 = 21,080,000 bytes, above the 20,971,520 default, so
     * ScanJobSizeLimitExceedException is thrown.
     */
    public static void validateSize(final ConfigManager configManager,
                                    final String jobId, final long jobSizeKb,
                                    final ScanActionTypeEnum scanActionType, final int dataLength) throws ServiceException {

        if (dataLength == 0) {
            throw new ServiceException("Stream data is empty for scan job " + jobId);
        }

        long jobMaxSizeBytes = getJobMaxSizeBytes(configManager, scanActionType);

        // scan job size in KB + new file size in bytes
        long scanJobSizeBytes = jobSizeKb * 1024 + (long) dataLength;

        // The guard skips formatting the two display sizes when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Scan Job {} has total size: {}. Max Scan Job Size for action ({}) is: {}.",
                    jobId,
                    FileUtils.byteCountToDisplaySize(scanJobSizeBytes),
                    scanActionType,
                    FileUtils.byteCountToDisplaySize(jobMaxSizeBytes));
        }

        // A limit of exactly 0 turns the check off, and a total equal to the limit still passes.
        if (jobMaxSizeBytes != 0 && scanJobSizeBytes > jobMaxSizeBytes) {
            logger.error("Scan Job Size Limit Exceeded for job {} - actual size = {} bytes > maximum size = {} bytes",
                    jobId, scanJobSizeBytes, jobMaxSizeBytes);

            throw new ScanJobSizeLimitExceedException(jobId, scanJobSizeBytes, jobMaxSizeBytes);

        }
    }

    /**
     * Chooses the config key by action type, tested in order: copy, email, cloud or bin, then fax.
     * Each value is in KB with 20480 as default and is multiplied by 1024L so the product is a
     * long. A type matching none gets 20480 KB, and a key set to 0 yields 0, which validateSize
     * treats as unlimited.
     */
    public static long getJobMaxSizeBytes(final ConfigManager configManager, ScanActionTypeEnum scanActionType) {
        // max scan job size per action type
        long jobMaxSizeBytes;
        if (ScanActionTypeEnum.isCopyAction(scanActionType)) {
            jobMaxSizeBytes = configManager.getInteger("system.scan.folder-max-job-size-kb", DEFAULT_SCAN_JOB_SIZE_KB) * 1024L;

        } else if (ScanActionTypeEnum.isEmailAction(scanActionType)) {
            jobMaxSizeBytes = configManager.getInteger("system.scan.email-max-job-size-kb", DEFAULT_SCAN_JOB_SIZE_KB) * 1024L;

        } else if (ScanActionTypeEnum.isCloudAction(scanActionType) || ScanActionTypeEnum.isBinAction(scanActionType)) {
            jobMaxSizeBytes = configManager.getInteger("system.scan.cloud-max-job-size-kb", DEFAULT_SCAN_JOB_SIZE_KB) * 1024L;

        } else if (ScanActionTypeEnum.isFaxAction(scanActionType)) {
            jobMaxSizeBytes = configManager.getInteger("system.scan.fax-max-job-size-kb", DEFAULT_SCAN_JOB_SIZE_KB) * 1024L;

        } else {
            jobMaxSizeBytes = DEFAULT_SCAN_JOB_SIZE_KB * 1024L;
        }
        return jobMaxSizeBytes;
    }


    /**
     * Scans the job's fields in order and returns the value of the first whose id equals fieldId,
     * or null when none matches. fieldId must not be null, since equals is called on it.
     */
    @Nullable
    public static String getFieldValue(final ScanJob scanJob,
                                       final String fieldId) {
        Set<ScanJobField> fields = scanJob.getScanJobFields();
        for (ScanJobField field : fields) {
            if (fieldId.equals(field.getId())) {
                return field.getValue();
            }
        }

        return null;
    }
}
