/*
 * Decides whether a print job is archived, and manages each archived job's directory under a
 * configured base path. The directory holds the PDL spool file, a job metadata file and rendered
 * page images. Metadata and PDL arrive separately, through notifyPrintJobMetaDataAvailable and
 * notifyPdlCopyComplete, and whichever call finds both files present queues full-size page
 * rendering with the image creation manager. getImageOrQueueCreation serves page images,
 * resampling full-size PNGs to the requested bounding box and queueing rendering when they are
 * absent. Shared state is the supported-PDL cache and the resampling step, both guarded by this,
 * plus a throttled free-space flag and a per-server warning set. All collaborators arrive through
 * setters and must be set before any other call.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.domain.archiving.PdlTypeStatus;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveImageCreationManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.ArchiveUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.util.FilesArchiveCleaner;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.collect.Sets;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.TransactionHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveManagerImpl implements ArchiveManager {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveManagerImpl.class);

    /**
     * The background deletion thread waits this long before each retry, so 60 attempts span
     * roughly ten minutes.
     */
    private static final int JOB_DELETION_SLEEP_AFTER_FAIL_MS = 10_000;
    private static final int JOB_DELETION_ATTEMPTS = 60;

    /**
     * Full-size renders are always stored in this format; every other bounding size or format is
     * resampled from them.
     */
    private static final ArchiveImageFormat FULL_SIZE_FORMAT = ArchiveImageFormat.PNG;
    /**
     * Any file in a job directory whose name starts with "pdl." counts as the job's spool file.
     */
    private static final FilenameFilter PDL_FILE_FILTER = (dir, name) -> name.startsWith("pdl.");

    /**
     * Marker written when a job directory can't be deleted at once; while it exists getPdlFile
     * returns null, so the job behaves as unarchived.
     */
    private static final String FILE_DELETE_PENDING = "delete-pending";
    /**
     * Properties file written by JobMetadata.saveToFile; image creation stays Pending until it
     * exists.
     */
    private static final String FILE_JOB_METADATA = "job-metadata.txt";
    private static final String FILE_STOP_ARCHIVING = "archiving-stopped";

    /**
     * Null until first computed. getPdlTypesCurrentlySupported overwrites it on every call, and
     * getPdlTypesCurrentlySupportedCached fills it lazily.
     */
    @Nullable
    @GuardedBy("this")
    private Set<PdlType> _pdlTypeCurrentlySupportedCache;

    /**
     * Hash codes of server names already warned about, so the old-print-provider warning is logged
     * at most once per hash; access is synchronized on the set itself.
     */
    private final Set<Integer> _hasPostedOldPrintProviderWarning = Sets.newHashSet();
    private ApplicationLogManager _applicationLogManager;
    private ArchiveImageCreationManager _archiveImageCreationManager;
    private ConfigManager _configManager;
    private PrinterManager _printerManager;
    private UsageLogManager _usageLogManager;
    private UserManager _userManager;
    private TransactionHelper _transactionHelper;
    /**
     * Epoch millis before which isBelowMinFreeSpace returns the cached _isBelowFreeSpace; zero
     * forces a fresh check on the next call.
     */
    private volatile long _nextBelowSpaceCheck;
    private volatile boolean _isBelowFreeSpace;

    @Override
    public boolean isArchivingEnabled() {
        // Read from configuration on every call, so a change takes effect immediately without any
        // cached copy.
        return _configManager.getBoolean("archiving.enabled");
    }

    @Override
    public void setArchivingEnabled(final boolean enableArchiving) {
        logger.debug(
            "[Archiving] {} Print Archiving.", enableArchiving ? "Enabling" : "Disabling");
        _configManager.setBoolean("archiving.enabled", enableArchiving);
    }

    @Override
    public Pair<Boolean, String> validateArchiveLocation() {
        String nl = SystemUtils.LINE_SEPARATOR;
        String readmeContents = ApplicationInfo.getInstance().getApplicationName() + " Job Archive"
            + nl + nl
            + "This directory is used to store archived copies of print job spool files."
            + nl
            + "Files are stored in a directory structure:  Year/Month/Day/Hour/UniqueID ."
            + nl
            + "This directory will consume a lot of disk space! The system is accepting of"
            + nl
            + "you manually deleting files or directories.  If you choose to manually delete"
            + nl
            + "files, they will no longer be available for viewing, download and re-printing."
            + nl
            + "As an administrator you may optionally exclude this directory from your"
            + nl
            + "backups, or partially back up the directory (say only for recent months)."
            + nl;

        // The readme file name and text are passed through, and the returned pair comes straight
        // from ArchiveUtils.
        return ArchiveUtils.validateArchiveLocation(
            this, _applicationLogManager, "README.txt", readmeContents);
    }

    @Override
    public ArchiveStatus shouldJobBeArchived(
        PrintWorkflowState state, final PrintEvent printEvent) {

        if (!isArchivingEnabled()) {
            return ArchiveStatus.ArchivingDisabled;
        }

        // Site servers never archive, whatever the global or printer settings.
        if (ServerConfig.getInstance().getServerType().isSite()) {
            return ArchiveStatus.ArchivingUnavailable;
        }

        if (printEvent.getPrintJobType() != PrintJobType.PRINT) {
            return ArchiveStatus.UnsupportedJobType;
        }

        Printer p = state.fetchPrinter(printEvent, _printerManager);
        if (!p.isArchivingEnabled()) {
            return ArchiveStatus.PrinterDisabled;
        }

        String jobUid = printEvent.getJobUid();
        String archivePath = printEvent.getArchivePath();
        User user = state.fetchAssociatedUser(printEvent, _userManager);
        Attributes<UserAttribute> userAttribs = user.getAttributes();

        // The user's dont-archive flag is honoured only when that user also overrides
        // printer-level settings.
        if (userAttribs.getBoolean("override-printer-level-settings", false)) {
            if (userAttribs.getBoolean("dont-archive", false)) {
                logger.debug("[Archiving] User-level override to not archive job. [jobUid={}]", jobUid);
                return ArchiveStatus.UserDisabled;
            }
        }

        if (StringUtils.isBlank(jobUid)) {
            logger.debug("[Archiving] No jobUID. Old print provider? [jobUid={}]", jobUid);
            String serverName = printEvent.getServerName();
            synchronized (_hasPostedOldPrintProviderWarning) {
                // A null server name skips the warning, but the job is still reported
                // OtherNotArchived.
                if (serverName != null
                    && !_hasPostedOldPrintProviderWarning.contains(serverName.hashCode())) {
                    _applicationLogManager.logRaw(
                        serverName,
                        ApplicationLogLevelEnum.WARNING,
                        "It looks like the Print Provider software installed on "
                            + "the secondary print server '"
                            + serverName
                            + "' is too old to support archiving. Please upgrade.");
                    _hasPostedOldPrintProviderWarning.add(serverName.hashCode());
                }
            }
            return ArchiveStatus.OtherNotArchived;
        }

        if (state.getScriptWorkflowState() != null) {
            if (state.getScriptWorkflowState().isActionDisableArchiving()) {
                return ArchiveStatus.ScriptDisabled;
            }
        }

        // Uses the throttled free-space result, so a change in disk usage can take up to the
        // recheck interval to show here.
        if (isBelowMinFreeSpace()) {
            return ArchiveStatus.DiskFull;
        }

        // A blank archive path from the event is reported as PrinterDisabled rather than as an
        // invalid request.
        if (StringUtils.isBlank(archivePath)) {
            return ArchiveStatus.PrinterDisabled;
        }

        // Rejects paths with anything but digits and separators, and UIDs with anything but
        // letters and digits.
        if (!validateArchiveParams(archivePath, jobUid)) {
            return ArchiveStatus.OtherNotArchived;
        }

        // Check the job file is available.
        File jobDir = getJobDir(archivePath, jobUid);
        // A missing directory is only logged, and the job is still reported Archived.
        if (!jobDir.isDirectory()) {
            logger.warn(
                "[Archiving] Job path missing from archive: {}. [jobUid={}] - will ignore error",
                jobDir,
                jobUid);
        }

        logger.debug("[Archiving] Archiving enabled.");
        return ArchiveStatus.Archived;
    }

    @Override
    public String getArchiveBasePath() {
        // A blank setting falls back to the default location under the server data path.
        String configBasePath = _configManager.getString("archiving.path");
        if (StringUtils.isBlank(configBasePath)) {
            configBasePath = getDefaultArchiveBasePath();
        }

        File f = new File(configBasePath);

        // The canonical form is returned because checkPathWithinArchiveDir compares canonical job
        // paths against this string by prefix; the absolute form is the fallback when canonical
        // resolution throws.
        try {
            configBasePath = f.getCanonicalPath();
        } catch (Exception e) {
            configBasePath = f.getAbsolutePath();
        }

        return configBasePath;
    }

    protected String getDefaultArchiveBasePath() {
        File basePath = new File(getServerConfig().getDataPath(), "archive");
        try {
            return basePath.getCanonicalPath();
        } catch (Exception e) {
            return basePath.getAbsolutePath();
        }
    }

    @Override
    public void setArchiveBasePath(final String path) {
        // Validation checks the default directory when the argument is blank, but the raw argument
        // is what gets stored, so a blank setting stays blank and keeps resolving to the default
        // on each read.
        File f = new File(StringUtils.isBlank(path) ? getDefaultArchiveBasePath() : path);
        assertArchiveBasePathValid(f);
        _configManager.setString("archiving.path", path);
    }

    /**
     * Checks existence, then directory, then writability; the first failure throws an
     * ApplicationException naming the path.
     */
    protected void assertArchiveBasePathValid(File path) {
        if (!path.exists()) {
            throw new ApplicationException("Archive path does not exist: " + path);
        }

        if (!path.isDirectory()) {
            throw new ApplicationException("Archive path is not a directory: " + path);
        }

        if (!path.canWrite()) {
            throw new ApplicationException("Archive path is not writable: " + path);
        }
    }

    @Override
    public int getArchiveMinFreeSpaceMb() {
        return _configManager.getInteger("archiving.min-free-space-mb");
    }

    @Override
    public void setArchiveMinFreeSpaceMb(int minFreeSpaceMb) {
        _configManager.setInteger("archiving.min-free-space-mb", minFreeSpaceMb);
        _nextBelowSpaceCheck = 0L; // Run a free-space check next time we are asked.
    }

    /**
     * For example, a configured value of 0 or -3 is returned as 1.
     */
    @Override
    public int getArchiveKeepFilesForDays() {
        // Ensure we keep files for a minimum of 1 day.
        return Math.max(1, _configManager.getInteger("archiving.keep-files-for-days"));
    }

    @Override
    public void setArchiveKeepFilesForDays(int days) {
        // Clamped before storing, so setting -5 stores 1.
        int newDays = Math.max(1, days);
        _configManager.setInteger("archiving.keep-files-for-days", newDays);
    }

    @Override
    public int getFreeSpaceInArchiveMb() {
        String archivePath = getArchiveBasePath();

        try {
            // Any IOException is logged and 0 is returned, which callers can't tell apart from a
            // full disk.
            return ArchiveUtils.getFreeSpace(archivePath);
        } catch (IOException e) {
            logger.error("failed to get free space for path {}, err {}", archivePath, e);
        }

        return 0;
    }

    @Override
    public boolean isBelowMinFreeSpace() {
        // Do not check free space on every call, only once the next check time is reached.
        if (System.currentTimeMillis() < _nextBelowSpaceCheck) {
            return _isBelowFreeSpace;
        }

        // A negative result means free space is under the configured minimum. The next check
        // interval is derived from the same margin by ArchiveUtils.getCheckSpaceInMillis.
        int freeAboveLimit = ArchiveUtils.checkFreeAboveMinFreeSpace(this, _applicationLogManager);
        _isBelowFreeSpace = freeAboveLimit < 0;

        long checkSpaceInMillis = ArchiveUtils.getCheckSpaceInMillis(freeAboveLimit);
        // The interval is added to the time after the check, not before it.
        _nextBelowSpaceCheck = System.currentTimeMillis() + checkSpaceInMillis;
        return _isBelowFreeSpace;
    }

    @Override
    public String getMessageKey(String key) {
        // For example, "full" becomes "ArchiveManager.full".
        return "ArchiveManager." + key;
    }

    @Override
    public void notifyPdlCopyComplete(
        String printServer,
        String printServerIP,
        String archivePath,
        String jobUid) {

        // Site servers do not archive, so notifications sent to them are only logged.
        if (ServerConfig.getInstance().getServerType().isSite()) {
            logger.debug(
                "[Archiving] Provider: {} (IP: {}) ignoring notifyPdlCopyComplete sent to site server."
                    + "  jobUID={}",
                new Object[] {printServer, printServerIP, jobUid});
            return;
        }

        logger.debug(
            "[Archiving] Provider: {} (IP: {}) notifying PDL copy is complete. "
                + "archivePath={}, jobUid={}",
            new Object[] {printServer, printServerIP, archivePath, jobUid});
        // Invalid parameters end the call with no logging beyond the warning from the validators.
        if (!validateArchiveParams(archivePath, jobUid)) {
            return;
        }

        File jobDir = getJobDir(archivePath, jobUid);

        // The PDL file may not be visible yet, so retry a few times before giving up.
        File pdlFile = getPdlFile(jobDir);
        // Up to three 500 ms waits, 1500 ms at most. The sleep counter reports how long was
        // waited. An interrupt ends the waiting, and the interrupt flag is restored.
        if (pdlFile == null) {
            int sleep = 0;
            try {
                for (int i = 0; i < 3; i++) {
                    sleep += 500;
                    Thread.sleep(500);
                    pdlFile = getPdlFile(jobDir);
                    if (pdlFile != null) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // After the waits the job is abandoned: it is logged locally and in the application
            // log, whose message arguments are the job path, the server name twice, its IP and the
            // archive base.
            if (pdlFile == null) {
                logger.warn(
                    "Cannot find archived print job at location: {} after {}ms wait. "
                        + "The print server '{}' (IP: {}) notified that "
                        + "the copy was completed.  Please check the 'ArchiveDir' configuration on this print server.",
                    jobDir,
                    sleep,
                    printServer,
                    printServerIP);

                _applicationLogManager.logWarn(
                    getClass(),
                    "ArchiveManager.no-archive-after-notification",
                    new String[] {
                        jobDir.getAbsolutePath(),
                        printServer,
                        printServerIP,
                        printServer,
                        getArchiveBasePath()
                    });

                return;
            }
            logger.debug("Required {}ms wait to receive archived print job.", sleep);
        }

        // Reached only once a PDL file is visible; metadata may still be absent, which
        // queueFullSizeImageJobIfRequired reports as Pending.
        generateInitialImages(archivePath, jobUid);
    }

    /**
     * Queues rendering of pages 1 through the configured initial page count as a non-interactive
     * job that does not retry after a recorded error; the returned status is ignored.
     */
    private void generateInitialImages(String archivePath, String jobUid) {
        File jobDir = getJobDir(archivePath, jobUid);
        final int page = 1;
        final int pages =
            _configManager.getInteger("archiving.images.creator.pages-to-initially-image");
        final boolean interactive = false;
        final boolean retryIfErrored = false;

        queueFullSizeImageJobIfRequired(jobUid, jobDir, page, pages, interactive, retryIfErrored);
    }

    @Override
    public void notifyPrintJobMetaDataAvailable(final PrintEvent printEvent) {
        String archivePath = printEvent.getArchivePath();
        String jobUid = printEvent.getJobUid();
        if (!validateArchiveParams(archivePath, jobUid)) {
            return;
        }

        // Metadata may be reported before the print server has created the directory, so there is
        // one 500 ms wait; an interrupt only ends that wait early.
        File jobDir = getJobDir(archivePath, jobUid);
        if (!jobDir.exists()) {
            logger.debug("[Archiving] Job path does not exist yet. Wait for it.");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // ignore
            }
            // Writing is still attempted after this warning; if the directory is still missing the
            // write fails, and the IOException handler logs it and returns.
            if (!jobDir.exists()) {
                logger.warn(
                    "[Archiving] Job path does not exist when writing metadata file. Path: {}",
                    jobDir);
            }
        }

        // The PDL is looked up before the metadata is written, so a PDL arriving in between is
        // handled by notifyPdlCopyComplete instead.
        File pdlFile = getPdlFile(jobDir);

        // Write job metadata to the job dir.
        JobMetadata jm = new JobMetadata(printEvent);
        try {
            jm.saveToFile(new File(jobDir, FILE_JOB_METADATA));
        } catch (IOException e) {
            logger.error("[Archiving] Failed to write archive meta-data file. {}", e.getMessage(), e);
            return;
        }

        // The PDL file might already exist, in which case the images are generated here. Otherwise
        // generation starts when the PDL copy is reported complete.
        if (pdlFile != null) {
            logger.debug(
                "[Archiving] PDL exists. Triggering archive image creation. [jobUid={}]", jobUid);
            generateInitialImages(archivePath, jobUid);
        }
    }

    @Override
    public String getFileStopArchivingName() {
        return FILE_STOP_ARCHIVING;
    }

    /**
     * Snapshot of the print event fields needed to render pages, round-tripped through a Java
     * Properties file. When read back, integers that are absent or unparsable become -1 and
     * strings are trimmed, with absent ones becoming empty.
     */
    private static class JobMetadata {
        private final int _pageWidthMM;
        private final int _pageHeightMM;
        private final int _totalPages;
        private final int _copies;
        private final String _user;
        private final String _printer;
        private final String _submitTimeFormatted;

        JobMetadata(PrintEvent pe) {
            _pageWidthMM = pe.getPaperWidthMM();
            _pageHeightMM = pe.getPaperHeightMM();
            _totalPages = pe.getTotalPages();
            _copies = pe.getCopies();
            _user = pe.getAssociatedUser();
            // Printer is stored as server name, a backslash, then printer name.
            _printer = pe.getServerName() + "\\" + pe.getPrinterName();
            _submitTimeFormatted = Formatter.formatStandardDateTime(pe.getEventTime(), null);
        }

        /**
         * The stream is closed quietly in every case, so only open or load failures surface as
         * IOException.
         */
        JobMetadata(File metaDataFile) throws IOException {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(metaDataFile);
                Properties p = new Properties();
                p.load(fis);

                _pageWidthMM = intFromProp(p, "page-width-mm", -1);
                _pageHeightMM = intFromProp(p, "page-height-mm", -1);
                _totalPages = intFromProp(p, "total-pages", -1);
                _copies = intFromProp(p, "copies", -1);
                _user = StringUtils.trimToEmpty(p.getProperty("user"));
                _printer = StringUtils.trimToEmpty(p.getProperty("printer"));
                _submitTimeFormatted = StringUtils.trimToEmpty(p.getProperty("submit-time"));
            } finally {
                IOUtils.closeQuietly(fis);
            }
        }

        /**
         * Every value is written as a string under a fixed key, and these are the same keys the
         * file constructor reads back.
         */
        void saveToFile(File file) throws IOException {
            Properties p = new Properties();
            p.put("page-width-mm", String.valueOf(_pageWidthMM));
            p.put("page-height-mm", String.valueOf(_pageHeightMM));
            p.put("total-pages", String.valueOf(_totalPages));
            p.put("copies", String.valueOf(_copies));
            p.put("user", _user);
            p.put("printer", _printer);
            p.put("submit-time", _submitTimeFormatted);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                p.store(fos, "Information about the print job archived in this directory.");
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }

        /**
         * A missing property gives a null string, which parseInt rejects; that rejection is caught
         * like any other parse error and yields the default.
         */
        private int intFromProp(Properties p, String name, int defaultValue) {
            String s = p.getProperty(name);
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        private int getPageWidthMM() {
            return _pageWidthMM;
        }

        private int getPageHeightMM() {
            return _pageHeightMM;
        }

        private int getTotalPages() {
            return _totalPages;
        }

        private int getCopies() {
            return _copies;
        }

        @Override
        public String toString() {
            // Field names are the same as the property names, except that submit-time keeps its
            // hyphenated form.
            return ObjectUtils.createToStringBuilder(this)
                .append("pageWidthMM", _pageWidthMM)
                .append("pageHeightMM", _pageHeightMM)
                .append("totalPages", _totalPages)
                .append("copies", _copies)
                .append("user", _user)
                .append("printer", _printer)
                .append("submit-time", _submitTimeFormatted)
                .toString();
        }
    }

    /**
     * Cleanup uses the resolved base path and a retention of at least one day, as clamped by
     * getArchiveKeepFilesForDays.
     */
    @Override
    public void deleteUnneededArchiveFiles() {
        final String archivePath = getArchiveBasePath();
        final int daysToKeep = getArchiveKeepFilesForDays();
        FilesArchiveCleaner.invoke(archivePath, daysToKeep);
    }

    /**
     * For example, archivePath "12/34", jobUid "ab12", page 3, null bounds with full size
     * configured as 800x1000, and pages 4 give "/archive/image/12-34/ab12/page0003-bw800-bh1000."
     * plus the format's extension, followed by "?pages=4".
     */
    @Override
    public String constructImageUrl(
        final String archivePath,
        final String jobUid,
        final int page,
        final int pages,
        @Nullable final Integer boundingWidth,
        @Nullable final Integer boundingHeight,
        final ArchiveImageFormat format) {

        StringBuilder url = new StringBuilder();
        url.append("/archive/image/");
        url.append(encodeWithRenamedPathSeparator(archivePath));
        url.append("/");
        url.append(jobUid);
        url.append("/");
        url.append(constructImageName(page, boundingWidth, boundingHeight, format));
        if (pages > 1) {
            url.append("?pages=").append(pages);
        }
        return url.toString();
    }

    /**
     * Backslashes are left as they are; only forward slashes are replaced.
     */
    private String encodeWithRenamedPathSeparator(String archivePath) {
        // Replace forward slashes so the archive path forms a single URL path segment.
        return archivePath.replaceAll("/", "-");
    }

    /**
     * Builds names such as "page0007-bw200-bh500." plus the extension. Pages above 9999 simply get
     * longer numbers. Null bounds are replaced by the configured full-size dimensions, so a name
     * built with nulls is the same as one built with the full-size values.
     */
    protected String constructImageName(
        final int page,
        @Nullable Integer boundingWidth,
        @Nullable Integer boundingHeight,
        final ArchiveImageFormat format) {
        StringBuilder img = new StringBuilder();
        img.append("page");
        img.append(String.format(Locale.ROOT, "%04d", page));
        if (boundingWidth == null) {
            boundingWidth =
                _configManager.getInteger("archiving.images.full-size.width-px"); // Full size.
        }
        img.append("-bw").append(boundingWidth);

        if (boundingHeight == null) {
            boundingHeight =
                _configManager.getInteger("archiving.images.full-size.height-px"); // Full size.
        }
        img.append("-bh").append(boundingHeight);

        img.append(".").append(format.getExtension());

        return img.toString();
    }

    /**
     * The check is a string prefix test of the canonical candidate path against the canonical base
     * from getArchiveBasePath.
     */
    public boolean checkPathWithinArchiveDir(File path) {
        try {
            path = path.getCanonicalFile(); // Canonical path resolves /../ so that
            // someone can't do "../../../../hi/".
        } catch (IOException ioe) {
            path = path.getAbsoluteFile();
        }

        if (!path.toString().startsWith(getArchiveBasePath())) {
            logger.warn(
                "File: {} is not within archive base: {}", path, getArchiveBasePath());
            return false;
        }

        return true;
    }

    @Override
    public GetImageResponse getImageOrQueueCreation(
        String archivePath,
        String jobUid,
        int page,
        int pages,
        Integer boundingWidth,
        Integer boundingHeight,
        boolean retryIfErrored,
        ArchiveImageFormat format) throws IOException {

        // Both parameters must pass the character checks before any file path is built from them.
        if (!validateArchiveParams(archivePath, jobUid)) {
            return new GetImageResponse(ImageStatus.InvalidRequest, null);
        }

        File jobDir;
        try {
            jobDir = getJobDir(archivePath, jobUid);
        } catch (IllegalArgumentException iae) {
            return new GetImageResponse(ImageStatus.InvalidRequest, null);
        }

        // Returns an existing image at this size, or a freshly resampled one, whenever the
        // full-size PNG for the page exists.
        BufferedImage image = getImageOrResample(jobDir, page, boundingWidth, boundingHeight, format);

        // Requests through this method are marked interactive, unlike the initial rendering queued
        // when a job arrives.
        boolean interactive = true;
        if (image != null) {
            // Kick off generation of the further requested pages so that later views are faster.
            if (pages > 1) {
                queueFullSizeImageJobIfRequired(
                    jobUid, jobDir, page, pages, interactive, retryIfErrored);
            }

            return new GetImageResponse(ImageStatus.Exists, image);
        }

        // A request for just page 1 is widened to the configured initial page count, so, for
        // example, with a count of 5 the first miss queues pages 1 to 5.
        if (page == 1 && pages == 1) {
            pages =
                _configManager.getInteger("archiving.images.creator.pages-to-initially-image");
        }

        ImageStatus imgStatus =
            queueFullSizeImageJobIfRequired(
                jobUid, jobDir, page, pages, interactive, retryIfErrored);

        // The full-size images may already exist, in which case try once more to get the image.
        // If it still can't be resampled, report "Pending".
        if (imgStatus == ImageStatus.Exists) {
            image = getImageOrResample(jobDir, page, boundingWidth, boundingHeight, format);
            if (image == null) {
                logger.debug(
                    "Full size images exist but can't resample. Report pending status");
                imgStatus = ImageStatus.Pending;
            }
        }

        return new GetImageResponse(imgStatus, image);
    }

    @Override
    public void deleteJob(final String archivePath, final String jobUid) {
        // Deleting both updates the usage log and removes the directory; failures, including an
        // out-of-archive path, are only logged at debug level.
        if (!validateArchiveParams(archivePath, jobUid)) {
            return;
        }

        try {
            File jobDir = getJobDir(archivePath, jobUid);
            markJobAsDeletedAndCleanupDir(jobDir, jobUid);
        } catch (Exception e) {
            // Could happen for various reasons. Let's be defensive here.
            logger.debug(
                "[Archiving] problem deleting job dir for archivePath: {}, jobUid: {}. {}",
                archivePath,
                jobUid,
                e.getMessage(),
                e);
        }
    }

    @Override
    public Set<PdlType> getPdlTypesCurrentlySupported() {
        // Queries the image creation manager afresh on every call and keeps only the PDL types
        // whose status reports them as found.
        Set<PdlType> supportedPdlTypes = Sets.newTreeSet();
        Map<PdlType, PdlTypeStatus> status = _archiveImageCreationManager.getPdlTypeStatus();
        for (Map.Entry<PdlType, PdlTypeStatus> e : status.entrySet()) {
            if (e.getValue().isFound()) {
                supportedPdlTypes.add(e.getKey());
            }
        }

        // The fresh set replaces the cache, so later calls to the cached variant see the newest
        // result.
        synchronized (this) {
            _pdlTypeCurrentlySupportedCache = supportedPdlTypes;
        }

        return supportedPdlTypes;
    }

    @Override
    public Set<PdlType> getPdlTypesCurrentlySupportedCached() {
        // The fill happens while holding the lock; the nested synchronized block in
        // getPdlTypesCurrentlySupported is reentrant on the same monitor.
        synchronized (this) {
            if (_pdlTypeCurrentlySupportedCache == null) {
                _pdlTypeCurrentlySupportedCache = getPdlTypesCurrentlySupported();
            }
            return _pdlTypeCurrentlySupportedCache;
        }
    }

    @Override
    public Set<PdlType> getPdlTypesPotentiallySupportedByOs() {
        Set<PdlType> supportedPdlTypes = Sets.newTreeSet();
        if (SystemUtils.IS_OS_WINDOWS) {
            supportedPdlTypes.add(PdlType.EMF);
        }
        supportedPdlTypes.add(PdlType.PCL5);
        supportedPdlTypes.add(PdlType.PCL6);
        supportedPdlTypes.add(PdlType.PDF);
        supportedPdlTypes.add(PdlType.POSTSCRIPT);
        supportedPdlTypes.add(PdlType.XPS);
        return supportedPdlTypes;
    }

    @Override
    public Set<PdlType> getSuggestedPdlTypes() {
        // Types the OS could support but for which no renderer is currently found; the supported
        // set is recomputed, which also refreshes the cache.
        return Sets.difference(
            getPdlTypesPotentiallySupportedByOs(), getPdlTypesCurrentlySupported());
    }

    @Override
    public File getPdlFile(String archivePath, String jobUid) {
        if (!validateArchiveParams(archivePath, jobUid)) {
            return null;
        }

        // Goes through getJobDir, so a path outside the archive throws IllegalArgumentException
        // instead of returning null.
        File jobDir = getJobDir(archivePath, jobUid);
        return getPdlFile(jobDir);
    }

    /**
     * Makes one immediate attempt to delete the directory. On failure it writes the delete-pending
     * marker, so getPdlFile hides the job, and hands further attempts to a daemon thread named
     * after the job UID; the caller does not wait for that thread.
     */
    private void deleteJob(final File jobDir, final String jobUid) {
        if (!jobDir.isDirectory()) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("[Archiving] Deleting archive job dir: {}", jobDir);
        }

        try {
            FileUtils.deleteDirectory(jobDir);
            logger.debug("[Archiving] Succcess deleting archive job dir: {}", jobDir);
        } catch (IOException ioe) {
            createDeletePendingFileIfRequired(jobDir);

            // Keep retrying the deletion in a background thread.
            Runnables.startInDaemonThread(
                "delete-archive-job-" + jobUid,
                () -> {
                    boolean deleted = false;
                    int attempt = 0;
                    // The counter is incremented inside the condition, so when all 60 attempts
                    // fail it ends at 61, which is why the error below reports attempt - 1.
                    while (!deleted && ++attempt <= JOB_DELETION_ATTEMPTS) {
                        try {
                            Thread.sleep(JOB_DELETION_SLEEP_AFTER_FAIL_MS);
                            logger.debug(
                                "[Archiving] Attempt {} of {} to delete archive directory "
                                    + "[jobUid={}]",
                                attempt,
                                JOB_DELETION_ATTEMPTS,
                                jobUid);
                            try {
                                FileUtils.deleteDirectory(jobDir);
                                deleted = true;
                                logger.debug(
                                    "[Archiving] Archive directory deleted [jobUid={}]", jobUid);
                            } catch (IOException retryIoe) {
                                // The marker is re-created after each failure in case a partial
                                // delete removed it while leaving other files behind.
                                createDeletePendingFileIfRequired(jobDir);
                                logger.debug(
                                    "[Archiving] Failed to delete archive directory, trying "
                                        + "again in {}ms [jobUid={}]",
                                    JOB_DELETION_SLEEP_AFTER_FAIL_MS,
                                    jobUid);
                            }
                        } catch (InterruptedException ie) {
                            // An interrupt stops the retries and restores the flag on the thread.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                    if (!deleted) {
                        logger.error(
                            "[Archiving] Failed to delete archive directory after {} attempts.",
                            attempt - 1);
                    }
                });
        }
    }

    /**
     * createNewFile simply returns false if the marker already exists; other failures, such as a
     * vanished directory, are only logged.
     */
    private void createDeletePendingFileIfRequired(final File jobDir) {
        File deletePendingFile = new File(jobDir, FILE_DELETE_PENDING);
        try {
            deletePendingFile.createNewFile();
        } catch (Exception e) {
            logger.debug("Failed to create delete pending file: {}", deletePendingFile);
        }
    }

    @Nullable
    protected BufferedImage getImageOrResample(
        final File jobDir,
        final int page,
        @Nullable Integer boundingWidth,
        @Nullable Integer boundingHeight,
        final ArchiveImageFormat format)
        throws IOException {

        int fullSizeBW = _configManager.getInteger("archiving.images.full-size.width-px");
        int fullSizeBH = _configManager.getInteger("archiving.images.full-size.height-px");
        boundingWidth = (boundingWidth == null ? fullSizeBW : boundingWidth);
        boundingHeight = (boundingHeight == null ? fullSizeBH : boundingHeight);

        File targetFile =
            buildArchiveImagePath(jobDir, page, boundingWidth, boundingHeight, format);

        if (targetFile.exists()) {
            return ImageIO.read(targetFile);
        }

        // Resampling is serialized on this, the same monitor used by the PDL-type cache, so only
        // one resample runs at a time across all jobs.
        synchronized (this) {
            File fullSizeImg =
                buildArchiveImagePath(
                    jobDir, page, fullSizeBW, fullSizeBH, FULL_SIZE_FORMAT);

            if (fullSizeImg.exists()) {
                logger.debug(
                    "[Archiving] Resampling {} to {}x{}",
                    fullSizeImg,
                    boundingWidth,
                    boundingHeight);
                // The long casts keep the cross-multiplied aspect comparison from overflowing. For
                // example, a 1000x2000 source in a 200x500 box compares 400000 with 500000 and
                // fits to width, giving 200x400. A 1000x1000 source in a 200x100 box compares
                // 200000 with 100000 and fits to height, giving 100x100.
                BufferedImage sourceImage = ImageIO.read(fullSizeImg);
                // Scales to boundingWidth and derives the height from the aspect ratio, unless that
                // height would exceed boundingHeight, in which case it scales to boundingHeight.
                Scalr.Mode fitMode =
                    (long) sourceImage.getHeight() * boundingWidth > (long) boundingHeight * sourceImage.getWidth()
                        ? Scalr.Mode.FIT_TO_HEIGHT : Scalr.Mode.FIT_TO_WIDTH;
                BufferedImage targetImage = Scalr.resize(
                    sourceImage,
                    Scalr.Method.QUALITY,
                    fitMode,
                    boundingWidth,
                    boundingHeight,
                    Scalr.OP_ANTIALIAS);

                // Writing to a randomly suffixed temp file and renaming it means the existence
                // check above never sees a half-written target.
                File tmpTargetFile =
                    new File(
                        targetFile.getAbsolutePath()
                            + RandomStringUtils.randomAlphanumeric(6)
                            + ".tmp");
                ImageIO.write(targetImage, format.getExtension(), tmpTargetFile);

                // If the rename fails, for example because the target already exists, the temp
                // file is removed but the freshly resampled image is still returned.
                if (!tmpTargetFile.renameTo(targetFile)) {
                    logger.debug(
                        "Failed to rename rescaled imaged, remove temp file. "
                            + "Target alread exists: {}",
                        targetFile.exists());
                    tmpTargetFile.delete();
                } else {
                    logger.debug("[Archiving] Resampling complete.");
                }
                return targetImage;
            }

            logger.debug(
                "[Archiving] Full size image for page: {} does not exist. Cannot resample. Job dir: {}",
                page,
                jobDir);
            return null;
        }
    }

    protected File buildArchiveImagePath(
        final File jobDir,
        final int page,
        @Nullable final Integer boundingWidth,
        @Nullable final Integer boundingHeight,
        final ArchiveImageFormat format) {
        String imageFileName = constructImageName(page, boundingWidth, boundingHeight, format);
        return new File(jobDir, imageFileName);
    }

    /**
     * Returns {@link ImageStatus#Exists} if the full-size images for the first and last
     * requested pages already exist.
     */
    protected ImageStatus queueFullSizeImageJobIfRequired(
        final String jobUid,
        final File jobDir,
        final int firstPage,
        final int pages,
        final boolean interactive,
        final boolean retryIfErrored) {

        // Checks run in a fixed order, and most of them end the call with a status. Missing
        // directory or missing PDL mark the job deleted; a copy in progress or absent metadata
        // give Pending until 12 hours pass; a recorded error or a short page count stop rendering;
        // low disk space refuses it.
        if (!isArchivingEnabled()) {
            logger.debug("Archiving disabled, do not generate images.");
            return ImageStatus.NotAvailableErrorOrUnsupported;
        }

        if (!jobDir.isDirectory()) {
            logger.debug("Job directory does not exist. Cannot create images.");
            // A job whose directory is gone has its usage log record marked Deleted, so it is
            // reported as no longer archived.
            markJobAsDeletedAndCleanupDir(jobDir, jobUid);
            return ImageStatus.NotArchived;
        }

        File pdlFile = getPdlFile(jobDir);
        if (pdlFile == null) {
            // A temp spool file means the print server is still copying; 12 * 3600 * 1000 is
            // 43,200,000 ms and fits in an int.
            File tmpFile = new File(jobDir, "tmp-pdl.prn");
            if (tmpFile.exists()) {
                long tmpFileLastModified = tmpFile.lastModified();
                logger.debug(
                    "[Archiving] PDL file not found at \"{}\". PDL copy in progress Temp file size: {} bytes, mod time: {}",
                    new Object[]{jobDir, tmpFile.length(), new Date(tmpFile.lastModified())});
                if (tmpFileLastModified < System.currentTimeMillis() - (12 * 3600 * 1000)) {
                    logger.debug("Temp PDL file is older than 12 hours");
                    return ImageStatus.NotAvailableErrorOrUnsupported; // Pretend archived failed.
                }

                // The copy is still in progress. We'll be asked for the image again.
                return ImageStatus.Pending;
            }
            logger.debug("[Archiving] PDL file not found at \"{}\".", jobDir);
            // With neither a PDL nor a temp copy, the job is treated as deleted, and any remaining
            // directory is removed.
            markJobAsDeletedAndCleanupDir(jobDir, jobUid);
            return ImageStatus.NotArchived;
        }

        File metaDataFile = new File(jobDir, FILE_JOB_METADATA);
        if (!metaDataFile.exists()) {
            long pdlLastModified = pdlFile.lastModified();
            logger.debug(
                "Job meta-data file does not exist. Images will not be created yet.  "
                    + "PDL mod time: {}",
                new Date(pdlLastModified));
            if (pdlLastModified < System.currentTimeMillis() - (12 * 3600 * 1000)) {
                logger.debug("PDL file is older than 12 hours");
                return ImageStatus.NotAvailableErrorOrUnsupported; // Pretend archived failed.
            }

            // Pending is returned until the 12 hour timeout is reached.
            return ImageStatus.Pending;
        }

        JobMetadata jmd;
        try {
            // Read errors give up rendering, but a file that merely lacks keys still loads, with
            // -1 values.
            jmd = new JobMetadata(metaDataFile);
        } catch (IOException e) {
            logger.debug(
                "Unable to read job meta-data file. Image previews will not be rendered. {}",
                e.getMessage());
            return ImageStatus.NotAvailableErrorOrUnsupported;
        }

        File errorFile = new File(jobDir, "error-generating-images.txt");
        if (errorFile.exists()) {
            ImageStatus status = ImageStatus.NotAvailableErrorOrUnsupported;
            // The PDL type comes from the text after the last dot of the spool file name, so
            // "pdl.xyz" is looked up as "xyz". The status becomes NotAvailableMissingComponent
            // when that type could be supported on this OS but no renderer is currently found.
            PdlType pdlType = PdlType.valueOfFileExtension(StringUtils.substringAfterLast(pdlFile.getName(), "."));
            if (pdlType != null) {
                Sets.SetView<PdlType> additional =
                    Sets.difference(getPdlTypesPotentiallySupportedByOs(), getPdlTypesCurrentlySupportedCached());

                if (additional.contains(pdlType)) {
                    status = ImageStatus.NotAvailableMissingComponent;
                }
            }

            // With retryIfErrored true, the error file is ignored and rendering is attempted
            // again.
            if (!retryIfErrored) {
                return status;
            }
        }

        File lessImagesFile = new File(jobDir, "generated-less-images");
        if (lessImagesFile.exists()) {
            logger.debug(
                "[Archiving] Last request succeeded but didn't generate all the requested file. "
                    + "Job must have less pages than we expect. Do not try to regenerate.");
            return ImageStatus.NotAvailableLessPagesThanExpected;
        }

        if (isBelowMinFreeSpace()) {
            logger.debug(
                "[Archiving] Below free disk space limit. Do not archive generate images for jobUid: {}",
                jobUid);
            return ImageStatus.NotAvailableErrorOrUnsupported;
        }

        int fullSizeBW = _configManager.getInteger("archiving.images.full-size.width-px");
        int fullSizeBH = _configManager.getInteger("archiving.images.full-size.height-px");
        // The last page is capped at the metadata page count. For example, firstPage 3 and pages 5
        // on a 4-page job give min(7, 4) = 4.
        int lastPageNo = Math.min(firstPage + pages - 1, jmd.getTotalPages());

        // Only the first and last requested full-size files are checked, not the pages in between;
        // the set collapses the two into one entry when they are the same page.
        ArchiveImageCreationManager.ArchiveImageCreationJob.RedundancyCheck redundancyCheck =
            () -> {
                Set<File> filesToCheck = Sets.newHashSet();

                String firstPageFileName =
                    constructImageName(firstPage, fullSizeBW, fullSizeBH, FULL_SIZE_FORMAT);
                File firstImageFile = new File(jobDir, firstPageFileName);
                filesToCheck.add(firstImageFile);

                String lastImageFileName =
                    constructImageName(lastPageNo, fullSizeBW, fullSizeBH, FULL_SIZE_FORMAT);
                File lastImageFile = new File(jobDir, lastImageFileName);
                filesToCheck.add(lastImageFile);

                for (File file : filesToCheck) {
                    if (!file.exists()) {
                        return false;
                    }
                }

                return true;
            };

        // Builds the first-page thumbnail by resampling the full-size page 1 into a 200x500 box.
        // It is passed to the creation job and also run directly when no rendering is needed.
        Runnable thumbnailTask =
            () -> {
                try {
                    // Try and resample the first page to 200x500.
                    BufferedImage image = getImageOrResample(jobDir, 1, 200, 500, THUMBNAIL_FORMAT);
                    if (image == null) {
                        logger.debug(
                            "[Archiving] Unable to generate thumbnail by resampling images.");
                    }
                } catch (IOException ioe) {
                    logger.error(
                        "[Archiving] I/O error when trying to downsample larger image to create "
                            + "thumbnail: {}",
                        ioe.getMessage(),
                        ioe);
                }
            };

        ArchiveImageCreationManager.ArchiveImageCreationJob fullSizeJob =
            new ArchiveImageCreationManager.ArchiveImageCreationJob(
                jobUid,
                pdlFile,
                jobDir,
                lastPageNo,
                jmd.getTotalPages(),
                jmd.getCopies(),
                jmd.getPageWidthMM(),
                jmd.getPageHeightMM(),
                fullSizeBW,
                fullSizeBH,
                FULL_SIZE_FORMAT,
                interactive,
                redundancyCheck,
                thumbnailTask);

        // When both boundary images already exist, nothing is submitted and the thumbnail is
        // produced inline before Exists is returned.
        if (fullSizeJob.getRedundancyCheck().isRedundant()) {
            // The full-size images already exist; make sure the thumbnail exists too.
            thumbnailTask.run();
            return ImageStatus.Exists;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("[Archiving] Creating imaging job for [jobUid={}]", jobUid);
            }
            // Submission returns at once; the caller polls again and sees Exists once the files
            // are written.
            _archiveImageCreationManager.submit(fullSizeJob);
            return ImageStatus.Pending;
        }
    }

    private void markJobAsDeletedAndCleanupDir(final File jobDir, final String jobUid) {
        // The usage log update runs in its own transaction, and the directory is removed only
        // after that transaction finishes, outside it.
        _transactionHelper.runInTransaction(
            (Runnable)
                () -> {
                    // If it has been archived in the past, we would have a record. Ok if missing.
                    PrinterUsageLog log = _usageLogManager.getPrintLogByJobUid(jobUid);
                    // Jobs with no usage log record, or one without a job UID, are left unmarked.
                    if (log != null && StringUtils.isNotBlank(log.getJobUid())) {
                        logger.debug("Marking job as deleted: {}", jobUid);
                        log.setArchiveInfo(new ArchiveInfo(ArchiveStatus.Deleted, null));
                    }
                });

        if (jobDir.isDirectory()) {
            // The directory may be missing if it was deleted manually.
            deleteJob(jobDir, jobUid);
        }
    }

    @Nullable
    protected File getPdlFile(final File jobDir) {
        // File.list returns null when the path is not a readable directory, and that case is
        // treated the same as an empty listing.
        String[] pdlFiles = jobDir.list(PDL_FILE_FILTER);
        if (pdlFiles == null || pdlFiles.length == 0) {
            // No PDL File.
            return null;
        }

        // File.list does not guarantee an order, so which of several PDL files is chosen is not
        // fixed.
        if (pdlFiles.length > 1) {
            logger.warn(
                "[Archiving] Found more than one PDL file in \"{}\": {}. Using {}",
                jobDir,
                Arrays.toString(pdlFiles),
                pdlFiles[0]);
        }

        // The delete-pending check comes after the listing, so a job whose deletion is still
        // pending reports no PDL even when one is present.
        File deletePendingFile = new File(jobDir, FILE_DELETE_PENDING);
        if (deletePendingFile.exists()) {
            logger.debug("Delete pending file exists. Treat as unarchived.");
            return null;
        }

        return new File(jobDir, pdlFiles[0]);
    }

    private boolean validateArchiveParams(@Nullable String archivePath, @Nullable String jobUid) {
        return checkValidArchivePathParam(archivePath) && checkValidJobUid(jobUid);
    }

    private boolean checkValidArchivePathParam(@Nullable String archivePath) {
        // Only digits and the two separator characters are accepted, so "12/34" passes while
        // "12/ab" or anything containing dots is rejected.
        if (StringUtils.isBlank(archivePath)) {
            logger.warn("Archive path cannot be blank:");
            return false;
        }

        for (int i = 0; i < archivePath.length(); i++) {
            char ch = archivePath.charAt(i);
            if (ch == '/' || ch == '\\' || Character.isDigit(ch)) {
                continue;
            }

            logger.warn(
                "Invalid archive path parameter contains invalid character. Archive Path: {}",
                archivePath);
            return false;
        }

        return true;
    }

    private boolean checkValidJobUid(@Nullable String jobUid) {
        // Character.isLetterOrDigit accepts Unicode letters and digits, not just ASCII.
        if (StringUtils.isBlank(jobUid)) {
            logger.warn("Job UID cannot be blank:");
            return false;
        }

        for (int i = 0; i < jobUid.length(); i++) {
            char ch = jobUid.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                continue;
            }

            logger.warn(
                "Invalid job UID parameter contains invalid character. JobUID: {}", jobUid);
            return false;
        }

        return true;
    }

    protected File getJobDir(final String archivePath, final String jobUid) {
        // The job path is the resolved base, then archivePath, then jobUid.
        String archiveBasePathAbs = getArchiveBasePath();

        File archiveDir = new File(archiveBasePathAbs, archivePath);
        File tmp = new File(archiveDir, jobUid);

        // When the File is constructed the path separator char are translated to the File.separator
        // char.
        // This breaks us when we archive on Windows and try and retrieve in a Linux environment.
        // The traditional fix is to replace the backslashes with forward slashes.
        final File jobDir;
        // The replacement covers the whole absolute path, base included. For example, on Linux
        // base "/data/archive", archivePath "12\34" and UID "ab" become "/data/archive/12/34/ab".
        if ((File.separatorChar == '/') && tmp.getAbsolutePath().contains("\\")) {
            jobDir = new File(tmp.getAbsolutePath().replace('\\', '/'));
        } else {
            jobDir = tmp; // normal case.
        }

        // Callers that don't catch this exception let it propagate; getImageOrQueueCreation and
        // the public deleteJob handle it.
        if (!checkPathWithinArchiveDir(jobDir)) {
            throw new IllegalArgumentException(
                "Job dir is outside of archive path. Job dir: "
                    + jobDir
                    + ". Archive path: "
                    + archiveDir);
        }

        return jobDir;
    }

    /**
     * Collaborators are injected through these setters, and every other method assumes they have
     * been set.
     */
    public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    public void setArchiveImageCreationManager(
        final ArchiveImageCreationManager archiveImageCreationManager) {
        _archiveImageCreationManager = archiveImageCreationManager;
    }

    public void setConfigManager(final ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setPrinterManager(final PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    /**
     * The server type and data path come from the process-wide ServerConfig instance.
     */
    private static ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    public void setUsageLogManager(final UsageLogManager usageLogManager) {
        _usageLogManager = usageLogManager;
    }

    public void setTransactionHelper(final TransactionHelper transactionHelper) {
        _transactionHelper = transactionHelper;
    }

    public void setUserManager(final UserManager userManager) {
        _userManager = userManager;
    }
}
