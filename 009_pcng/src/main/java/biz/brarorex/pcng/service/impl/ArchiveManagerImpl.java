/*
 * Keeps an on-disk archive of print job spool files. It decides for each job whether it is
 * archived, writes job metadata beside the spooled file, and queues page-image rendering with the
 * image creation manager. It also resamples rendered full-size pages into other sizes on request
 * and prunes old or deleted job directories. A job directory is the base path, then a
 * digits-and-separators archive path, then an alphanumeric job UID, and most entry points validate
 * those two parameters before touching disk. Marker files in the job directory and in the base
 * directory, plus two volatile fields, carry state between calls; imaging needs both the
 * copy-complete notice and the metadata, so whichever arrives second starts the first batch of
 * images.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.domain.archiving.PdlTypeStatus;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveImageCreationManager;
import biz.brarorex.pcng.service.ArchiveImageCreationManager.ArchiveImageCreationJob;
import biz.brarorex.pcng.service.ArchiveImageCreationManager.ArchiveImageCreationJob.RedundancyCheck;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;
import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.imageio.ImageIO;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.imgscalr.Scalr;
import org.imgscalr.Scalr.Method;
import org.imgscalr.Scalr.Mode;

/**
 * Every collaborator comes from a setter and is read through its getter, so all of them must be
 * set before the public methods run; most methods read configuration afresh on each call rather
 * than caching it.
 */
public class ArchiveManagerImpl implements ArchiveManager {

  private static final Log logger = LogFactory.getLog(ArchiveManagerImpl.class);

  /**
   * Pause before each background deletion retry; with JOB_DELETION_ATTEMPTS at 60, the retry
   * thread gives up after about ten minutes (60 × 10 s).
   */
  private static final int JOB_DELETION_SLEEP_AFTER_FAIL_MS = 10000;
  private static final int JOB_DELETION_ATTEMPTS = 60;

  /**
   * The format every full-size page is rendered in; resampling always reads a full-size image of
   * this format, and the redundancy check looks for files with its extension.
   */
  private static final ArchiveImageFormat FULL_SIZE_FORMAT = ArchiveImageFormat.PNG;

  /**
   * Matches the spooled data file by its "pdl." prefix whatever its extension, which is later used
   * to work out the PDL type of the job.
   */
  private static final FilenameFilter PDL_FILE_FILTER = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      return name.startsWith("pdl.");
    }
  };

  /**
   * Resolved against the server home directory when the configured archive path is blank.
   */
  private static final String DEFAULT_ARCHIVE_BASE_PATH_REL = "data/archive";

  /**
   * While this marker sits in a job directory, getPdlFile returns null, so the job is treated as
   * not archived until the directory is finally removed.
   */
  private static final String FILE_DELETE_PENDING = "delete-pending";

  /**
   * Written by JobMetadata.saveToFile and read back before imaging; while it is absent, image
   * requests report Pending (or give up once the PDL is over 12 hours old).
   */
  private static final String FILE_JOB_METADATA = "job-metadata.txt";

  /**
   * If present in the archive directory then archiving and imaging will stop, because the disk is full.
   */
  private static final String FILE_STOP_ARCHIVING = "archiving-stopped";

  // -----------------------------------------
  // Private State

  private final Set<Integer> _hasPostedOldPrintProviderWarning = Sets.newHashSet();
  /**
   * Null until first computed; every call to getPdlTypesCurrentlySupported replaces it, so the
   * cached getter sees the most recent scan.
   */
  @CheckForNull
  @GuardedBy("this")
  private Set<PdlType> _pdlTypeCurrentlySupportedCache;

  // -----------------------------------------
  // Injected Services

  @Nullable
  private ApplicationLogManager _applicationLogManager;
  /**
   * Each of these is returned as is by its getter, with no null check before use.
   */
  @Nullable
  private ArchiveImageCreationManager _archiveImageCreationManager;
  @Nullable
  private ConfigManager _configManager;
  @Nullable
  private PrinterManager _printerManager;
  @Nullable
  private UsageLogManager _usageLogManager;
  @Nullable
  private UserManager _userManager;
  @Nullable
  private TransactionHelper _transactionHelper;

  // -----------------------------------------
  // Public Implementation Methods

  @Override
  public boolean isArchivingEnabled() {
    // Read from configuration on every call, so a change made by setArchivingEnabled is seen by
    // the next check without any reset.
    boolean enabled = getConfigManager().getBoolean("archiving.enabled");
    return enabled;
  }

  @Override
  public void setArchivingEnabled(boolean enableArchiving) {
    logger.debug("[Archiving] " + (enableArchiving ? "Enabling" : "Disabling") + " Print Archiving.");
    getConfigManager().setBoolean("archiving.enabled", enableArchiving);
  }

  /**
   * Verify that the archive directory exists and is writable. If necessary create/update the README in the base
   * directory.
   *
   * @return {@link Pair#get0()} is true if location is valid (writable). If false, then {@link Pair#get1()} will contain
   * an error message suitable for display to end users.
   */
  @Override
  public Pair<Boolean, String> validateArchiveLocation() {
    // Platform line separator, so the README uses native line endings.
    String nl = SystemUtils.LINE_SEPARATOR;
    String readmeContents = ApplicationInfo.getInstance().getApplicationName() + " Job Archive" + nl + nl
        + "This directory is used to to store archived copies of print job spool files." + nl
        + "Files are stored in a directory structure:  Year/Month/Day/Hour/UniqueID ." + nl
        + "This directory will consume a lot of disk space! The system is accepting of" + nl
        + "you manually deleting files or directories.  If you choose to manually delete" + nl
        + "files, they will no longer be available for viewing, download and re-printing." + nl
        + "As an administrator you may optionally exclude this directory from your" + nl
        + "backups, or partially back up the directory (say only recent months)." + nl;

    // Canonical form of the configured or default base; it is also put into the user-facing error
    // message.
    String baseDir = getArchiveBasePath();
    String errorMsg = Messages.getString(ArchiveManagerImpl.class, "ArchiveManager.invalid-archive-location", //$NON-NLS-1$
        new String[]{baseDir});
    // One shared failure result, so every failing check below reports the same message.
    Pair<Boolean, String> retError = Pair.from(false, errorMsg);

    // Check that the archive directory exists and is writable, README.txt can be written
    Pair<Boolean, String> response = Pair.from(true, "");
    File archiveDir = new File(baseDir);
    // Each later check runs only while response is still true, so a missing directory skips both
    // the README write and the writability test.
    if (!archiveDir.exists() || !archiveDir.isDirectory()) {
      logger.error("The archive directory at " + baseDir + " does not exist!");
      response = retError;
    }

    File readmeFile = new File(baseDir, "README.txt");

    if (response.get0()) {
      // An existing README is left untouched; only a missing one is written.
      if (!readmeFile.exists()) {
        // README.txt does not exist yet, write it
        try {
          Files.write(readmeContents, readmeFile, Charsets.UTF_8);
        } catch (IOException e) {
          logger.error("Unable to write README.txt file.");
          response = retError;
        }
      }
    }

    if (response.get0()) {
      // The README is tested as well, since it exists by this point; a read-only README fails
      // validation even when the directory itself is writable.
      if (!archiveDir.canWrite() || !readmeFile.canWrite()) {
        logger.error("The archive directory at " + baseDir + " is not writable!");
        response = retError;
      }
    }

    // The administrator log entry is only made while archiving is enabled; the returned pair is
    // the same either way.
    if (!response.get0() && isArchivingEnabled()) {
      getApplicationLogManager().logError(getClass(), "ArchiveManager.invalid-archive-location", baseDir);
    }

    return response;
  }

  /**
   * Checks run in a fixed order and the first one that matches decides the result: global switch,
   * job type, printer attribute, user override, job UID, script action, disk space, archive path,
   * parameter syntax, job directory. Order matters, so a job on a disabled printer reports
   * PrinterDisabled even when the disk is also full.
   */
  @Override
  public ArchiveStatus shouldJobBeArchived(PrintWorkflowState state, PrintEvent printEvent) {
    if (!isArchivingEnabled()) {
      return ArchiveStatus.ArchivingDisabled;
    }
    if (printEvent.getPrintJobType() != PrintJobType.PRINT) {
      return ArchiveStatus.UnsupportedJobType;
    }

    Printer p = state.getPrinterFromDB(printEvent, getPrinterManager());
    Attributes printerAttribs = p.getAttributes();
    // A printer without the attribute defaults to archiving enabled.
    if (!printerAttribs.getBoolean("archiving.enabled", true)) {
      return ArchiveStatus.PrinterDisabled;
    }

    String jobUid = printEvent.getJobUid();
    String archivePath = printEvent.getArchivePath();

    // User attributes
    User user = state.getAssociatedUserFromDB(printEvent, getUserManager());

    Attributes userAttribs = user.getAttributes();
    // The user's dont-archive flag counts only when the user also overrides printer-level
    // settings; otherwise it is ignored.
    if (userAttribs.getBoolean("override-printer-level-settings", false)) {
      if (userAttribs.getBoolean("dont-archive", false)) {
        logger.debug("[Archiving] User-level override to not archive job. [jobUid=" + jobUid + "]");
        return ArchiveStatus.UserDisabled;
      }
    }

    // A blank job UID is taken as a sign that the print server's provider cannot archive.
    if (StringUtils.isBlank(jobUid)) {
      logger.debug("[Archiving] No jobUID. Old print provider? [jobUid=" + jobUid + "]");

      String serverName = printEvent.getServerName();

      // The set is shared between threads, hence the lock; keyed by the server name's hash, the
      // warning is posted at most once per server for the life of this instance.
      synchronized (_hasPostedOldPrintProviderWarning) {
        if (serverName != null && !_hasPostedOldPrintProviderWarning.contains(serverName.hashCode())) {
          getApplicationLogManager().logRaw(serverName, ApplicationLogLevelEnum.WARNING,
              "It looks like the Print Provider software installed on the secondary print server '" + serverName + "'"
                  + " is too old to support archiving. Please upgrade.");
          _hasPostedOldPrintProviderWarning.add(serverName.hashCode());
        }
      }

      // A null server name posts no warning but gives the same status.
      return ArchiveStatus.OtherNotArchived;
    }

    // A script acting on this job can turn archiving off for it.
    if (state.getScriptWorkflowState() != null) {
      if (state.getScriptWorkflowState().isActionDisableArchiving()) {
        return ArchiveStatus.ScriptDisabled;
      }
    }

    // Besides answering, this may refresh the cached space state and create or remove the stop
    // file in the base directory.
    if (isBelowMinFreeSpace()) {
      return ArchiveStatus.DiskFull;
    }

    // A blank archive path is reported with the printer-disabled status.
    if (StringUtils.isBlank(archivePath)) {
      return ArchiveStatus.PrinterDisabled;
    }

    if (!validateArchiveParams(archivePath, jobUid)) {
      return ArchiveStatus.OtherNotArchived;
    }

    // getJobDir throws IllegalArgumentException when the resolved directory lies outside the base
    // path; it is not caught here, so it reaches the caller.
    File jobDir = getJobDir(archivePath, jobUid);
    // This method never creates the directory, so a job counts as Archived only once its directory
    // already exists.
    if (!jobDir.isDirectory()) {
      logger.warn("[Archiving] Job path missing from archive: " + jobDir + ". [jobUid=" + jobUid + "]");
      return ArchiveStatus.OtherNotArchived;
    }

    logger.debug("[Archiving] Archiving enabled.");
    return ArchiveStatus.Archived;
  }

  @Override
  public String getArchiveBasePath() {
    // A blank setting falls back to the default under the server home.
    String configBasePath = getConfigManager().getString("archiving.path");
    if (StringUtils.isBlank(configBasePath)) {
      configBasePath = getDefaultArchiveBasePath();
    }

    File f = new File(configBasePath);
    // Made canonical so that checkPathWithinArchiveDir compares like with like; if that throws,
    // the absolute path is used instead.
    try {
      configBasePath = f.getCanonicalPath();
    } catch (Exception e) {
      configBasePath = f.getAbsolutePath();
    }

    return configBasePath;
  }

  /**
   * Same canonical-then-absolute fallback as getArchiveBasePath, applied to the server-home
   * default.
   */
  protected String getDefaultArchiveBasePath() {
    String serverHome = getServerConfig().getServerHome();
    File basePath = new File(serverHome, DEFAULT_ARCHIVE_BASE_PATH_REL);
    try {
      return basePath.getCanonicalPath();
    } catch (Exception e) {
      return basePath.getAbsolutePath();
    }
  }

  @Override
  public void setArchiveBasePath(String path) {
    // Validates the path that will actually be used (the default when blank) but stores the
    // argument as given, so a blank value stays blank and keeps resolving to the default.
    File f = new File(StringUtils.isBlank(path) ? getDefaultArchiveBasePath() : path);
    assertArchiveBasePathValid(f);
    getConfigManager().setString("archiving.path", path);
  }

  /**
   * Checks run in the order exists, is a directory, is writable, and the first failure is thrown
   * as an ApplicationException.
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
    int minFreeSpaceMb = getConfigManager().getInteger("archiving.min-free-space-mb");
    return minFreeSpaceMb;
  }

  @Override
  public void setArchiveMinFreeSpaceMb(int minFreeSpaceMb) {
    getConfigManager().setInteger("archiving.min-free-space-mb", minFreeSpaceMb);
    // Zeroing the next-check time makes the following isBelowMinFreeSpace call recompute against
    // the new threshold instead of returning the cached answer.
    _nextBelowSpaceCheck = 0;
  }

  @Override
  public int getArchiveKeepFilesForDays() {
    // Clamped to at least 1, so a configured 0 or negative value acts as one day.
    return Math.max(1, getConfigManager().getInteger("archiving.keep-files-for-days"));
  }

  @Override
  public void setArchiveKeepFilesForDays(int days) {
    // The same floor is applied when saving, so a request for 0 days stores 1.
    int newDays = Math.max(1, days);
    getConfigManager().setInteger("archiving.keep-files-for-days", newDays);
  }

  @Override
  public int getFreeSpaceInArchiveMb() {
    String archivePath = getArchiveBasePath();

    try {
      int freeSpaceMb;
      // A negative byte count means the first method had no answer, and the commons-io kilobyte
      // call is used instead; for example 5,368,709,120 bytes / 1024 / 1024 gives 5120 MB.
      long freeSpaceBytes = IOUtils.getFreeSpace(archivePath);

      if (freeSpaceBytes >= 0) {
        freeSpaceMb = (int) (freeSpaceBytes / 1024 / 1024);
      } else {
        long freeSpaceKb = FileSystemUtils.freeSpaceKb(archivePath);
        freeSpaceMb = (int) (freeSpaceKb / 1024);
      }

      return freeSpaceMb;
    } catch (Exception e) {
      logger.warn("Error getting free space in archive directory " + '"' + archivePath + '"' + ": " + e.getMessage());
    }

    // Any failure yields 0 MB, which isBelowMinFreeSpace then treats as below the minimum whenever
    // the minimum is 0 or more.
    return 0;
  }

  /**
   * Between checks the cached result is returned; on a check it recomputes, keeps the stop file in
   * step with the result, logs only when that file's existence changes, and sets the next check
   * time from the margin above the minimum.
   */
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "Doesn't matter if the stop archiving file already exists")
  public boolean isBelowMinFreeSpace() {
    // Free space is only rechecked periodically; in between the last result is returned.
    if (System.currentTimeMillis() < _nextBelowSpaceCheck) {
      return _isBelowFreeSpace;
    }

    int free = getFreeSpaceInArchiveMb();
    int min = getArchiveMinFreeSpaceMb();
    // Equality counts as below: 1000 MB free with a 1000 MB minimum stops archiving.
    boolean isBelow = free <= min;

    File stopArchivingFile = new File(getArchiveBasePath(), FILE_STOP_ARCHIVING);
    if (isBelow) {
      if (logger.isDebugEnabled()) {
        logger.debug("Archive has less then minimum free space available. "
            + "Free: " + free + " MB, Min: " + min + " MB");
      }

      // The stop file records that the low-space state was already reported, so the error is
      // logged once per transition rather than on every check.
      if (!stopArchivingFile.exists()) {
        String freeFormatted = Formatter.formatNumber(free, 0, Locale.getDefault());
        String minFormatted = Formatter.formatNumber(min, 0, Locale.getDefault());

        logger.info("Archive has less than the minimum free space available."
            + " Stopping archiving and spool preview image generation."
            + " Free: " + freeFormatted + ", Minumum: " + minFormatted);

        getApplicationLogManager().logError(getClass(),
            "ArchiveManager.not-archiving-free-space-too-low", freeFormatted, minFormatted);

        try {
          // createNewFile returns false when the file already exists, and that result is not
          // needed.
          stopArchivingFile.createNewFile();
        } catch (IOException e) {
          logger.debug("Unable to create the 'stop-archiving' file: "
              + stopArchivingFile.getAbsolutePath() + " " + e.getMessage());
        }
      }
    } else {
      // Back above the minimum: removing the file resumes archiving and logs a notice; if removal
      // fails, the error is logged again on each check while the file remains.
      if (stopArchivingFile.exists()) {
        if (!stopArchivingFile.delete()) {
          String msg = "Unable to delete the stop archiving file: " + stopArchivingFile.getAbsolutePath()
              + ". Please check the permissions of this file or remove it to re-enable archiving.";
          logger.error(msg);
          getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.WARNING, msg);
        } else {
          String freeFormatted = Formatter.formatNumber(free, 0, Locale.getDefault());
          String minFormatted = Formatter.formatNumber(min, 0, Locale.getDefault());
          getApplicationLogManager().logWarn(getClass(),
              "ArchiveManager.archiving-enabled-free-space-available", freeFormatted, minFormatted);
        }
      }
    }

    // Updated before the next check time, so a caller seeing the new deadline finds this result in
    // place.
    _isBelowFreeSpace = isBelow;

    // Determine how long we should wait before checking the free space again
    int freeAboveLimit = free - min;
    long checkSpaceInMillis;
    if (freeAboveLimit < 500) {
      // We're close to the limit, check every 5 seconds
      checkSpaceInMillis = 5000;
    } else if (freeAboveLimit < 1000) {
      // We're close to the limit, check every 10 seconds
      checkSpaceInMillis = 10000;
    } else if (freeAboveLimit < 2000) {
      // We're getting closer, check every 15 seconds
      checkSpaceInMillis = 15000;
    } else {
      // Plenty of space, check once per minute
      checkSpaceInMillis = 60000;
    }

    _nextBelowSpaceCheck = System.currentTimeMillis() + checkSpaceInMillis;

    return isBelow;
  }

  /**
   * Entry point for a print server reporting that the spool copy has finished; once the PDL file
   * is found, it queues the first pages for imaging.
   */
  @Override
  public void notifyPdlCopyComplete(String printServer, String printServerIP, String archivePath, String jobUid) {
    if (logger.isDebugEnabled()) {
      logger.debug("[Archiving] Provider: " + printServer + " (IP: " + printServerIP + ")"
          + " notifying PDL copy is complete."
          + " archivePath=" + archivePath + ", jobUid=" + jobUid);
    }

    if (!validateArchiveParams(archivePath, jobUid)) {
      return;
    }

    File jobDir = getJobDir(archivePath, jobUid);
    File pdlFile = getPdlFile(jobDir);

    // Null covers both a missing PDL file and a delete-pending marker, and either case produces
    // this warning.
    if (pdlFile == null) {
      logger.warn("Cannot find archived print job at location: " + jobDir
          + ". The print server '" + printServer + "'" + " (IP: " + printServerIP + ") notified that the copy was "
          + "completed. "
          + " Please check the 'ArchiveDir' configuration on this print server.");

      getApplicationLogManager().logWarn(getClass(), "ArchiveManager.no-archive-after-notification",
          jobDir.getAbsolutePath(), printServer, printServerIP, printServer, getArchiveBasePath());
      return;
    }

    generateInitialImages(archivePath, jobUid);
  }

  /**
   * Queues pages from 1 as a non-interactive job that does not retry after an earlier error; the
   * returned status is dropped, so an early exit (no metadata yet, low disk, and so on) is simply
   * waited out until the next trigger.
   */
  private void generateInitialImages(String archivePath, String jobUid) {
    File jobDir = getJobDir(archivePath, jobUid);

    // Queue the first pages for imaging in the background
    int page = 1;
    // A configured count larger than the job is clipped to the job's total pages when the imaging
    // job is built.
    int pages = getConfigManager().getInteger("archiving.images.creator.pages-to-initially-image");
    boolean interactive = false;
    boolean retryIfErrored = false;
    queueFullSizeImageJobIfRequired(jobUid, jobDir, page, pages, interactive, retryIfErrored);
  }

  @Override
  public void notifyPrintJobMetaDataAvailable(PrintEvent printEvent) {
    String archivePath = printEvent.getArchivePath();
    String jobUid = printEvent.getJobUid();

    if (!validateArchiveParams(archivePath, jobUid)) {
      return;
    }

    File jobDir = getJobDir(archivePath, jobUid);
    // Looked up before the write, and used only to decide whether the copy already finished and
    // imaging should start now.
    File pdlFile = getPdlFile(jobDir);

    JobMetadata jm = new JobMetadata(printEvent);
    try {
      // A write failure skips imaging as well, because imaging will not start without this file.
      jm.saveToFile(new File(jobDir, FILE_JOB_METADATA));
    } catch (IOException e) {
      logger.error("[Archiving] Failed to write archive meta-data file. " + e.getMessage(), e);
      return;
    }

    if (pdlFile != null) {
      logger.debug("[Archiving] PDL exists. Triggering archive image creation. [jobUid=" + jobUid + "]");
      // The PDL copy may have completed before the meta-data was available.
      // If the PDL file exists kick off the first-time job creation now that we have this information.
      generateInitialImages(archivePath, jobUid);
    }
  }

  /**
   * Snapshot of the print event fields needed for rendering, stored as a properties file in the
   * job directory so that a later image request can build the imaging job without the event.
   */
  private static class JobMetadata {

    private final int _pageWidthMM;
    private final int _pageHeightMM;
    private final int _totalPages;
    private final int _copies;
    private final String _user;
    private final String _printer;
    private final String _submitTimeFormatted;

    public JobMetadata(PrintEvent pe) {
      _pageWidthMM = pe.getPaperWidthMM();
      _pageHeightMM = pe.getPaperHeightMM();
      _totalPages = pe.getTotalPages();
      _copies = pe.getCopies();
      _user = pe.getAssociatedUser();
      // The server name and printer name joined by a backslash.
      _printer = pe.getServerName() + "\\" + pe.getPrinterName();
      _submitTimeFormatted = Formatter.formatStandardDateTime(pe.getEventTime(), null);
    }

    /**
     * Numbers that are missing or unparsable become -1 and missing strings become empty; a missing
     * file makes FileInputStream throw, which the caller gets as IOException.
     */
    public JobMetadata(File metaDataFile) throws IOException {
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
     * Properties is a Hashtable, so a null user, printer or formatted time makes put throw
     * NullPointerException before the file is opened.
     */
    public void saveToFile(File file) throws IOException{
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
        // Properties.store also writes a timestamp comment line under the given header and
        // replaces any existing file.
        p.store(fos, "Information about the print job archived in this directory.");
      } finally {
        IOUtils.closeQuietly(fos);
      }
    }

    /**
     * parseInt throws for null or text such as "abc", and either case returns the default, which
     * callers set to -1.
     */
    private int intFromProp(Properties p, String name, int defaultValue) {
      String s = p.getProperty(name);
      try {
        return Integer.parseInt(s);
      } catch (Exception e) {
        return defaultValue;
      }
    }

    /**
     * Private, but the enclosing class can still call these under Java's nested-class access
     * rules.
     */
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
   * The cutoff is today's midnight minus the days to keep, and the prune works upward through
   * three levels: day directories in the cutoff month below the cutoff day, month directories in
   * the cutoff year below its month, and year directories below its year. The cutoff day itself is
   * kept whole. For example, keeping 7 days on the 18th of a month gives a cutoff of the 11th, so
   * days 1–10, earlier months of that year and earlier years are removed.
   */
  @Override
  public void deleteUneededArchiveFiles() {
    String archivePath = getArchiveBasePath();
    int daysToKeep = getArchiveKeepFilesForDays();

    Date deleteOlderThanDate = DateTimeUtils.addDays(DateTimeUtils.truncateTime(new Date()), -daysToKeep);
    Calendar deleteOlderThanCal = Calendar.getInstance();
    deleteOlderThanCal.setTime(deleteOlderThanDate);

    logger.debug("Searching for old/uneeded print archive files to delete. Older than: " + daysToKeep + " days "
        + "(Archived before: " + deleteOlderThanDate + ")");

    // Start by searching in the month directory.
    SimpleDateFormat monthDirFmt = new SimpleDateFormat("yyyy/MM");
    // Built with "/" from the date format; File accepts that separator on Windows as well.
    File monthDir = new File(archivePath, monthDirFmt.format(deleteOlderThanDate)); // e.g. /var/pcng/archive/2010/02
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SIC_INNER_SHOULD_BE_STATIC_ANON",
        justification = "References not returned, instances finish quickly, ArchiveManagerImpl doesn't need to be GC'd")
    class DirDeleter {

      /**
       * Deletes only subdirectories whose names parse as integers below the limit, so plain files
       * such as README.txt and the stop file, and non-numeric directories, survive. A missing
       * directory lists as null and nothing happens.
       */
      public void deleteDirsWithIntDirsLessThan(File dir, final int deleteDirsLessThan, boolean deleteBaseIfEmpty) {
        if (logger.isDebugEnabled()) {
          logger.debug("Looking for old archives in: " + dir + ". With dir num < " + deleteDirsLessThan);
        }

        File[] dirsToDelete = dir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            if (!pathname.isDirectory()) {
              return false;
            }

            try {
              // parseInt reads zero-padded names such as "02" as 2, so they compare numerically
              // with the calendar fields.
              int day = Integer.parseInt(pathname.getName());
              return day < deleteDirsLessThan;
            } catch (NumberFormatException e) {
              return false;
            }
          }
        });

        if (dirsToDelete != null) {
          for (File dirToDelete : dirsToDelete) {
            try {
              logger.debug("Deleting old print archive directory: " + dirToDelete);
              // A failure is logged and the loop goes on with the remaining directories.
              FileUtils.deleteDirectory(dirToDelete);
            } catch (IOException e) {
              logger.error("Unable to delete old print archive dir: " + dirToDelete);
            }
          }
        }

        // Runs after the pass, so a month whose days were all pruned disappears too; the archive
        // root is passed false so it is never removed.
        if (deleteBaseIfEmpty) {
          // Now check if the base directory is empty, delete if it is.
          String[] files = dir.list();
          if (files != null && files.length == 0) {
            logger.debug("Deleted empty base dir: " + dir);
            if (!dir.delete()) {
              logger.error("Unable to delete old print archive dir: " + dir);
            }
          }
        }
      }
    }

    // e.g. delete all day dirs < /var/pcng/archive/2010/02/11
    new DirDeleter().deleteDirsWithIntDirsLessThan(monthDir, deleteOlderThanCal.get(Calendar.DAY_OF_MONTH), true);

    // Calendar.MONTH counts from zero, so the month pass adds 1 to match the MM directory names; a
    // cutoff in March (MONTH 2) removes 01 and 02.
    SimpleDateFormat yearDirFmt = new SimpleDateFormat("yyyy");
    File yearDir = new File(archivePath, yearDirFmt.format(deleteOlderThanDate)); // /var/pcng/archive/2010
    // e.g. delete all month dirs < 2
    new DirDeleter().deleteDirsWithIntDirsLessThan(yearDir, deleteOlderThanCal.get(Calendar.MONTH) + 1, true);

    // The year pass runs last on the root; year directories emptied by the month pass were already
    // removed there.
    File archiveDir = new File(archivePath); // /var/pcng/archive
    // e.g. delete all year dirs < /var/pcng/archive/2010
    new DirDeleter().deleteDirsWithIntDirsLessThan(archiveDir, deleteOlderThanCal.get(Calendar.YEAR), false);

    logger.debug("Completed deletion of old/unneeded print archive files.");
  }

  /**
   * Builds /archive/image/, then the URL-encoded archive path (its separators are encoded too),
   * the job UID as is, and the image name; "?pages=" is added only when more than one page is
   * asked for.
   */
  @Override
  public String constructImageUrl(String archivePath, String jobUid, int page, int pages,
      @Nullable Integer boundingWidth, @Nullable Integer boundingHeight, ArchiveImageFormat format) {
    StringBuilder url = new StringBuilder();
    url.append("/archive/image/");
    url.append(WebUtils.urlEncodeUtf8(archivePath));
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
   * Null bounds become the configured full-size values, so a request with nulls and one with the
   * explicit full-size numbers map to the same file. Page 7 at 1200×1600 gives
   * "page0007-bw1200-bh1600." followed by the format's extension; %04d only pads, so pages above
   * 9999 just get longer names.
   */
  protected String constructImageName(int page, @Nullable Integer boundingWidth, @Nullable Integer boundingHeight,
      ArchiveImageFormat format) {
    StringBuilder img = new StringBuilder();
    img.append("page");
    img.append(String.format("%04d", page));

    if (boundingWidth == null) {
      boundingWidth = getConfigManager().getInteger("archiving.images.full-size.width-px");
    }
    img.append("-bw").append(boundingWidth);

    if (boundingHeight == null) {
      boundingHeight = getConfigManager().getInteger("archiving.images.full-size.height-px");
    }
    img.append("-bh").append(boundingHeight);

    img.append(".").append(format.getExtension());
    return img.toString();
  }

  @Override
  public boolean checkPathWithinArchiveDir(File path) {
    try {
      path = path.getCanonicalFile();
    } catch (IOException ioe) {
      path = path.getAbsoluteFile();
    }

    if (!path.toString().startsWith(getArchiveBasePath())) {
      logger.warn("File: " + path + " is not within archive base: " + getArchiveBasePath());
      return false;
    }

    return true;
  }

  /**
   * Returns the stored or freshly resampled image when possible; otherwise queues full-size
   * rendering and reports that outcome, trying one resample more if the full-size images turn out
   * to exist already.
   */
  @Override
  public GetImageResponse getImageOrQueueCreation(String archivePath, String jobUid, int page, int pages,
      Integer boundingWidth, Integer boundingHeight, boolean retryIfErrored, ArchiveImageFormat format)
      throws IOException {

    if (!validateArchiveParams(archivePath, jobUid)) {
      return new GetImageResponse(ImageStatus.InvalidRequest, null);
    }

    File jobDir;

    try {
      // getJobDir rejects directories resolving outside the base with IllegalArgumentException,
      // mapped here to InvalidRequest.
      jobDir = getJobDir(archivePath, jobUid);
    } catch (IllegalArgumentException iae) {
      return new GetImageResponse(ImageStatus.InvalidRequest, null);
    }

    // May resample synchronously on the calling thread, under the instance lock.
    BufferedImage image = getImageOrResample(jobDir, page, boundingWidth, boundingHeight, format);

    boolean interactive = true;

    if (image != null) {
      // Even with the image in hand, a multi-page request queues the remaining pages so later
      // pages render ahead; the returned status is not needed here.
      if (pages > 1) {
        queueFullSizeImageJobIfRequired(jobUid, jobDir, page, pages, interactive, retryIfErrored);
      }

      return new GetImageResponse(ImageStatus.Exists, image);
    }

    // If they've asked for page 1 only, queue the initial batch of pages instead
    if (page == 1 && pages == 1) {
      // Asking for page 1 alone widens the request to the initial batch; with the setting at 5,
      // pages 1–5 are queued.
      pages = getConfigManager().getInteger("archiving.images.creator.pages-to-initially-image");
    }

    ImageStatus imgStatus = queueFullSizeImageJobIfRequired(jobUid, jobDir, page, pages, interactive, retryIfErrored);

    // Exists here means the redundancy check found the first and last full-size pages (and the
    // thumbnail task already ran), so resampling can be tried right away.
    if (imgStatus == ImageStatus.Exists) {
      // The full size images already exist, try to resample the image now.
      image = getImageOrResample(jobDir, page, boundingWidth, boundingHeight, format);

      if (image == null) {
        // This is the case where the full-size images exist, but we can't resample for some reason
        logger.debug("Full size images exist but can't resample. Report pending status");
        // The caller is told Pending and will ask again.
        imgStatus = ImageStatus.Pending;
      }
    }

    return new GetImageResponse(imgStatus, image);
  }

  /**
   * Marks the usage log entry as deleted and then removes the directory; any exception, including
   * an out-of-base path, is only logged at debug level, so the caller sees no failure.
   */
  @Override
  public void deleteJob(String archivePath, String jobUid) {
    if (!validateArchiveParams(archivePath, jobUid)) {
      // Important info should have already been logged.
      return;
    }

    try {
      File jobDir = getJobDir(archivePath, jobUid);
      markJobAsDeletedAndCleanupDir(jobDir, jobUid);
    } catch (Exception e) {
      logger.debug("[Archiving] problem deleting job dir for archivePath: "
          + archivePath + ", jobUid: " + jobUid + ". " + e.getMessage(), e);
    }
  }

  @Override
  public Set<PdlType> getPdlTypesCurrentlySupported() {
    // Rescans on every call and overwrites the cache; the TreeSet orders the types by PdlType's
    // natural order.
    Set<PdlType> supportedPdlTypes = Sets.newTreeSet();

    Map<PdlType, PdlTypeStatus> status = getArchiveImageCreationManager().getPdlTypeStatus();
    for (Map.Entry<PdlType, PdlTypeStatus> e : status.entrySet()) {
      if (e.getValue().isFound()) {
        supportedPdlTypes.add(e.getKey());
      }
    }

    // Update the cache
    synchronized (this) {
      _pdlTypeCurrentlySupportedCache = supportedPdlTypes;
    }

    return supportedPdlTypes;
  }

  @Override
  public Set<PdlType> getPdlTypesCurrentlySupportedCached() {
    // Quicker cached version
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

    // EMF is offered only on Windows; the other five types on every OS.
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
    // Guava's difference is a view over the two sets; both are freshly built here, so the view's
    // contents stay fixed. It holds the types the OS could support that no component handles yet.
    SetView<PdlType> suggestedPdlTypes = Sets.difference(getPdlTypesPotentiallySupportedByOs(),
        getPdlTypesCurrentlySupported());

    return suggestedPdlTypes;
  }

  @Override
  public File getPdlFile(String archivePath, String jobUid) {
    if (!validateArchiveParams(archivePath, jobUid)) {
      return null;
    }

    File jobDir = getJobDir(archivePath, jobUid);
    File pdlFile = getPdlFile(jobDir);

    return pdlFile;
  }

  /**
   * Tries one immediate delete; on failure the job is marked delete-pending and a background
   * thread keeps retrying.
   */
  private void deleteJob(File jobDir, final String jobUid) {
    if (!jobDir.isDirectory()) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("[Archiving] Deleting archive job dir: " + jobDir);
    }

    try {
      FileUtils.deleteDirectory(jobDir);
      logger.debug("[Archiving] Succcess deleting archive job dir: " + jobDir);
    } catch (IOException ioe) {
      // Files in the directory may still be in use. Mark the directory as pending deletion
      // and start a daemon thread to keep trying to delete it.
      createDeletePendingFileIfRequired(jobDir);

      // A daemon thread does not keep the JVM running; its name carries the job UID, which helps
      // match log lines to a job.
      Runnables.startInDaemonThread("delete-archive-job-" + jobUid, new Runnable() {
        @Override
        public void run() {
          boolean deleted = false;
          int attempt = 0;

          // The pre-increment allows attempts 1 to 60, and each one sleeps first, so the first
          // retry comes 10 s after the failed immediate delete.
          while (!deleted && ++attempt <= JOB_DELETION_ATTEMPTS) {

            try {
              Thread.sleep(JOB_DELETION_SLEEP_AFTER_FAIL_MS);

              logger.debug("[Archiving] Attempt " + attempt + " of " + JOB_DELETION_ATTEMPTS
                  + " to delete archive directory"
                  + " [jobUid=" + jobUid + "]");

              try {
                FileUtils.deleteDirectory(jobDir);

                deleted = true;
                logger.debug("[Archiving] Archive directory deleted [jobUid=" + jobUid + "]");
              } catch (IOException ioe) {
                // Written again because a partial deleteDirectory may already have removed the
                // marker while other files stayed locked.
                createDeletePendingFileIfRequired(jobDir);

                logger.debug("[Archiving] Failed to delete archive directory, trying again in "
                    + JOB_DELETION_SLEEP_AFTER_FAIL_MS + "ms [jobUid=" + jobUid + "]");
              }
            } catch (InterruptedException ie) {
              // Restores the interrupt flag and stops retrying, leaving the directory and its
              // marker behind.
              Thread.currentThread().interrupt();
              break;
            }
          }

          if (!deleted) {
            logger.error("[Archiving] Failed to delete archive directory after " + attempt + " attempts.");
          }
        }
      });
    }
  }

  /**
   * Once the directory is gone, createNewFile throws and the failure is only logged.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
      justification = "Doesn't matter if the delete pending file already exists")
  private void createDeletePendingFileIfRequired(File jobDir) {
    // Create a 'delete-pending' file in this job directory. While it exists the job's PDL is treated as unarchived.
    File deletePendingFile = new File(jobDir, FILE_DELETE_PENDING);
    try {
      deletePendingFile.createNewFile();
    } catch (Exception e) {
      logger.debug("Failed to create delete pending file: " + deletePendingFile);
    }
  }

  /**
   * Returns the image file at the requested size if present; otherwise it resamples the full-size
   * image under the instance lock, stores the result and returns it, or returns null when there is
   * no full-size image. Because resampling holds this monitor, it runs one at a time across all
   * jobs and also blocks the PDL type cache getters.
   */
  @CheckForNull
  protected BufferedImage getImageOrResample(File jobDir, int page, Integer boundingWidth, Integer boundingHeight,
      ArchiveImageFormat format) throws IOException {
    int fullSizeBW = getConfigManager().getInteger("archiving.images.full-size.width-px");
    int fullSizeBH = getConfigManager().getInteger("archiving.images.full-size.height-px");

    // With null bounds in the full-size format, targetFile is the full-size image itself and is
    // read directly.
    boundingWidth = boundingWidth == null ? fullSizeBW : boundingWidth;
    boundingHeight = boundingHeight == null ? fullSizeBH : boundingHeight;

    File targetFile = buildArchiveImagePath(jobDir, page, boundingWidth, boundingHeight, format);
    if (targetFile.exists()) {
      return ImageIO.read(targetFile);
    }

    synchronized (this) {
      // First see if the full-sized image that we'd need to resample from exists.
      File fullSizeImg = buildArchiveImagePath(jobDir, page, fullSizeBW, fullSizeBH, FULL_SIZE_FORMAT);
      if (fullSizeImg.exists()) {
        if (logger.isDebugEnabled()) {
          logger.debug("[Archiving] Resampling " + fullSizeImg + " to " + boundingWidth + "x" + boundingHeight);
        }

        BufferedImage sourceImage = ImageIO.read(fullSizeImg);
        // Scales to boundingWidth and derives the height from the aspect ratio, unless that height
        // would exceed boundingHeight, in which case it scales to boundingHeight instead.
        Mode fitMode = (long) sourceImage.getHeight() * boundingWidth > (long) boundingHeight * sourceImage.getWidth()
            ? Mode.FIT_TO_HEIGHT : Mode.FIT_TO_WIDTH;
        BufferedImage targetImage = Scalr.resize(
            sourceImage, Method.QUALITY, fitMode,
            boundingWidth, boundingHeight,
            Scalr.OP_ANTIALIAS);

        // Write to a temporary name first, then rename it into place.
        File tmpTargetFile = new File(targetFile.getAbsolutePath() + RandomStringUtils.randomAlphanumeric(6) + ".tmp");
        ImageIO.write(targetImage, format.getExtension(), tmpTargetFile);

        // If the rename fails the temporary file is removed, but the in-memory image is still
        // returned to the caller.
        if (!tmpTargetFile.renameTo(targetFile)) {
          logger.debug("Failed to rename rescaled imaged, remove temp file. Target alread exists: "
              + targetFile.exists());
          tmpTargetFile.delete();
        } else {
          logger.debug("[Archiving] Resampling complete.");
        }

        // return the image we just made
        return targetImage;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("[Archiving] Full size image for page: " + page + " does not exist. Cannot resample."
            + " Job dir: " + jobDir);
      }
      return null;
    }
  }

  protected File buildArchiveImagePath(File jobDir, int page, @Nullable Integer boundingWidth,
      @Nullable Integer boundingHeight, ArchiveImageFormat format) {
    String imageFileName = constructImageName(page, boundingWidth, boundingHeight, format);
    File imageFile = new File(jobDir, imageFileName);
    return imageFile;
  }

  /**
   * Checks run in order (archiving on, directory, PDL, metadata, earlier error, short output, disk
   * space), and the first that fails returns its status. Past them it either runs the thumbnail
   * task at once when the full-size pages already exist, or submits an imaging job and reports
   * Pending.
   */
  protected ImageStatus queueFullSizeImageJobIfRequired(String jobUid, final File jobDir, final int firstPage,
      final int pages, boolean interactive, boolean retryIfErrored) {

    if (!isArchivingEnabled()) {
      logger.debug("Archiving disabled, do not generate images.");
      return ImageStatus.NotAvailableErrorOrUnsupported;
    }

    // With no directory there is nothing to render into, so the usage log is marked deleted and
    // NotArchived returned.
    if (!jobDir.isDirectory()) {
      logger.debug("Job directory does not exist. Cannot create images.");
      // Nowhere to write to, so mark the job as deleted.
      markJobAsDeletedAndCleanupDir(jobDir, jobUid);
      return ImageStatus.NotArchived;
    }

    File pdlFile = getPdlFile(jobDir);
    if (pdlFile == null) {
      // It doesn't exist yet.  Check the tmp-pdl file. There's a chance it's still being copied in
      File tmpFile = new File(jobDir, "tmp-pdl.prn");

      if (tmpFile.exists()) {
        long tmpFileLastModified = tmpFile.lastModified();

        logger.debug("[Archiving] PDL file not found at \"" + jobDir + "\". PDL copy in progress"
            + " Temp file size: " + tmpFile.length() + " bytes,"
            + " mod time: " + new Date(tmpFile.lastModified()));
        // 12 × 3,600,000 ms is 12 hours; a temp file untouched that long is treated as a failed
        // copy rather than one in progress.
        if (tmpFileLastModified < System.currentTimeMillis() - 12 * 3600000) {
          logger.debug("Temp PDL file is older than 12 hours");
          return ImageStatus.NotAvailableErrorOrUnsupported;
        }
        return ImageStatus.Pending;
      } else {
        // Neither the PDL nor the temp PDL file exist, so mark the job as deleted.
        logger.debug("[Archiving] PDL file not found at \"" + jobDir + "\".");

        markJobAsDeletedAndCleanupDir(jobDir, jobUid);
        return ImageStatus.NotArchived;
      }
    }

    final File metaDataFile = new File(jobDir, FILE_JOB_METADATA);
    if (!metaDataFile.exists()) {
      // Job meta-data file hasn't been written yet.  Job may still be in progress.
      long pdlLastModified = pdlFile.lastModified();
      logger.debug("Job meta-data file does not exist. Images will not be "
          + "created yet.  PDL mod time: " + new Date(pdlLastModified));
      // The same 12-hour limit, measured from the PDL file's modification time while metadata is
      // still missing.
      if (pdlLastModified < System.currentTimeMillis() - 12 * 3600000) {
        logger.debug("PDL file is older than 12 hours");
        return ImageStatus.NotAvailableErrorOrUnsupported;
      }
      return ImageStatus.Pending;
    }

    final JobMetadata jmd;
    try {
      jmd = new JobMetadata(metaDataFile);
    } catch (IOException e) {
      logger.debug("Unable to read job meta-data file. Image previews will not be rendered. " + e.getMessage());
      return ImageStatus.NotAvailableErrorOrUnsupported;
    }

    final File errorFile = new File(jobDir, "error-generating-images.txt");
    // An earlier imaging attempt failed. The status becomes NotAvailableMissingComponent when the
    // PDL type is one the OS could support but no component handles yet. With retryIfErrored the
    // code falls through and tries again, and the error file is not removed here.
    if (errorFile.exists()) {
      ImageStatus status = ImageStatus.NotAvailableErrorOrUnsupported;

      // The text after the last dot of the file name is matched to a type, so "pdl.xyz" gives
      // "xyz"; an unknown extension yields null and keeps the generic status.
      PdlType pdlType = PdlType.valueOfFileExtension(StringUtils.substringAfterLast(pdlFile.getName(), "."));
      if (pdlType != null) {
        SetView<PdlType> additional = Sets.difference(getPdlTypesPotentiallySupportedByOs(),
            getPdlTypesCurrentlySupportedCached());
        if (additional.contains(pdlType)) {
          status = ImageStatus.NotAvailableMissingComponent;
        }
      }

      if (!retryIfErrored) {
        return status;
      }
    }

    final File lessImagesFile = new File(jobDir, "generated-less-images");
    // A previous job produced fewer pages than asked, so rendering is not repeated.
    if (lessImagesFile.exists()) {
      logger.debug("[Archiving] Last request succeeded but didn't generate all the requested file."
          + " Job must have less pages than we expect. Do not try to regenerate.");
      return ImageStatus.NotAvailableLessPagesThanExpected;
    }

    if (isBelowMinFreeSpace()) {
      logger.debug("[Archiving] Below free disk space limit."
          + " Do not archive generate images for jobUid: " + jobUid);
      return ImageStatus.NotAvailableErrorOrUnsupported;
    }

    final int fullSizeBW = getConfigManager().getInteger("archiving.images.full-size.width-px");
    final int fullSizeBH = getConfigManager().getInteger("archiving.images.full-size.height-px");

    // Clipped to the job length: first page 3 with 5 pages on a 6-page job gives min(7, 6) = 6; a
    // total of -1 from unparsable metadata makes it -1.
    final int lastPageNo = Math.min(firstPage + pages - 1, jmd.getTotalPages());

    // Only the first and last requested pages are checked, not those in between; the check runs
    // here and is also handed to the job.
    RedundancyCheck redundancyCheck = new RedundancyCheck() {
      @Override
      public boolean isRedundant() {
        // The job is redundant if the full size images of both the first and last requested pages exist.
        Set<File> filesToCheck = Sets.newHashSet();

        String firstPageFileName = constructImageName(firstPage, fullSizeBW, fullSizeBH, FULL_SIZE_FORMAT);
        File firstImageFile = new File(jobDir, firstPageFileName);
        filesToCheck.add(firstImageFile);

        String lastImageFileName = constructImageName(lastPageNo, fullSizeBW, fullSizeBH, FULL_SIZE_FORMAT);
        File lastImageFile = new File(jobDir, lastImageFileName);
        filesToCheck.add(lastImageFile);

        for (File file : filesToCheck) {
          if (!file.exists()) {
            return false;
          }
        }

        return true;
      }
    };

    // Also declare a Runnable that will be called to generate a thumbnail by resampling a full-size image once full
    // sized images have been generated
    Runnable thumbnailTask = new Runnable() {
      @Override
      public void run() {
        try {
          BufferedImage image = getImageOrResample(
              jobDir, 1, 200, 500, THUMBNAIL_FORMAT);
          if (image == null) {
            logger.debug("[Archiving] Unable to generate thumbnail by resampling images.");
          }
        } catch (IOException ioe) {
          logger.error("[Archiving] I/O error when trying to downsample larger "
              + "image to create thumbnail: " + ioe.getMessage(), ioe);
        }
      }
    };

    // The job gets the last page number and the job totals, but firstPage is not among its
    // arguments.
    ArchiveImageCreationJob fullSizeJob = new ArchiveImageCreationJob(
        jobUid, pdlFile, jobDir,
        lastPageNo, jmd.getTotalPages(),
        jmd.getCopies(),
        jmd.getPageWidthMM(), jmd.getPageHeightMM(),
        fullSizeBW, fullSizeBH, FULL_SIZE_FORMAT, interactive,
        redundancyCheck, thumbnailTask);

    // When the images already exist, the thumbnail is made synchronously on the caller's thread.
    if (fullSizeJob.getRedundancyCheck().isRedundant()) {
      // Files already exist - run the thumbnail task directly
      thumbnailTask.run();
      return ImageStatus.Exists;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("[Archiving] Creating imaging job for [jobUid=" + jobUid + "]");
    }

    // Pending tells the caller to ask again later.
    getArchiveImageCreationManager().submit(fullSizeJob);

    return ImageStatus.Pending;
  }

  /**
   * Inside a transaction, the usage log row for this UID, if found and carrying a non-blank job
   * UID, gets Deleted status with no archive path; the directory is removed afterwards, outside
   * the transaction.
   */
  private void markJobAsDeletedAndCleanupDir(final File jobDir, final String jobUid) {
    getTransactionHelper().runInTransaction(new Runnable() {
      @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_NONNULL_PARAM_VIOLATION",
          justification = "setArchivePath can't take Nullable annotation due to xdoclet errors")
      public void run() {
        PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);
        if (log != null && StringUtils.isNotBlank(log.getJobUid())) {
          if (logger.isDebugEnabled()) {
            logger.debug("Marking job as deleted: " + jobUid);
          }
          log.setArchiveInfo(new ArchiveInfo(ArchiveStatus.Deleted, null));
        }
      }
    });

    // Now cleanup the folder
    if (jobDir.isDirectory()) {
      deleteJob(jobDir, jobUid);
    }
  }

  /**
   * Null when the listing fails, no "pdl." file exists, or a delete-pending marker is present.
   * With several matches the first in listing order is used, and File.list does not promise any
   * order.
   */
  @CheckForNull
  protected File getPdlFile(File jobDir) {
    // There should only be one file beginning with "pdl."
    String[] pdlFiles = jobDir.list(PDL_FILE_FILTER);

    if (pdlFiles == null || pdlFiles.length == 0) {
      return null;
    }

    // The marker is checked only after a PDL file was found, so a directory with a marker but no
    // PDL takes the earlier null return.
    if (pdlFiles.length > 1) {
      logger.warn("[Archiving] Found more than one PDL file in \"" + jobDir + "\": " + Arrays.toString(pdlFiles)
          + ". Using " + pdlFiles[0]);
    }

    File deletePendingFile = new File(jobDir, FILE_DELETE_PENDING);
    if (deletePendingFile.exists()) {
      logger.debug("Delete pending file exists. Treat as unarchived.");
      return null;
    }

    return new File(jobDir, pdlFiles[0]);
  }

  /**
   * The archive path is checked first, and a blank or malformed one short-circuits the job UID
   * check.
   */
  private boolean validateArchiveParams(String archivePath, String jobUid) {
    return checkValidArchivePathParam(archivePath)
        && checkValidJobUid(jobUid);
  }

  private boolean checkValidArchivePathParam(String archivePath) {
    if (StringUtils.isBlank(archivePath)) {
      logger.warn("Archive path cannot be blank:");
      return false;
    }
    // Only digits and both separator kinds pass, so dots, drive letters and names cannot appear in
    // the relative path.
    for (int i = 0; i < archivePath.length(); i++) {
      char ch = archivePath.charAt(i);

      // Only digits and path separators are allowed
      if (ch != '/' && ch != '\\' && !Character.isDigit(ch)) {
        logger.warn("Invalid archive path parameter contains invalid character."
            + " Archive Path: " + archivePath);
        return false;
      }
    }
    return true;
  }

  private boolean checkValidJobUid(String jobUid) {
    if (StringUtils.isBlank(jobUid)) {
      logger.warn("Job UID cannot be blank:");
      return false;
    }
    for (int i = 0; i < jobUid.length(); i++) {
      char ch = jobUid.charAt(i);
      // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, while
      // separators and dots are rejected.
      if (!Character.isLetterOrDigit(ch)) {
        logger.warn("Invalid job UID parameter contains invalid character."
            + " JobUID: " + jobUid);
        return false;
      }
    }
    return true;
  }

  /**
   * Joins the base, the archive path and the job UID, and on a '/' file system turns backslashes
   * into slashes so Windows-style archive paths resolve. The result must pass
   * checkPathWithinArchiveDir or IllegalArgumentException is thrown.
   */
  protected File getJobDir(String archivePath, String jobUid) {
    String archiveBasePathAbs = getArchiveBasePath();  // e.g. /var/pcng/archive

    File archiveDir = new File(archiveBasePathAbs, archivePath); // e.g. /var/pcng/archive/2010/04/06/10
    File tmp = new File(archiveDir, jobUid); // e.g. /var/pcng/archive/2010/04/06/10/jobid4390954093

    // Convert the path if we are in unix addressing a windows location
    File jobDir;

    // Converted only on '/' systems and only when the absolute path holds a backslash; elsewhere
    // the joined path is used as is.
    if (File.separatorChar == '/' && tmp.getAbsolutePath().contains("\\")) {
      jobDir = new File(tmp.getAbsolutePath().replace('\\', '/'));
    } else {
      jobDir = tmp;
    }

    if (!checkPathWithinArchiveDir(jobDir)) {
      throw new IllegalArgumentException("Job dir is outside of archive path. Job dir: " + jobDir
          + ". Archive path: " + archiveDir);
    }
    return jobDir;
  }

  @Override
  public ApplicationLogManager getApplicationLogManager() {
    return _applicationLogManager;
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    _applicationLogManager = applicationLogManager;
  }

  @Override
  public ArchiveImageCreationManager getArchiveImageCreationManager() {
    return _archiveImageCreationManager;
  }

  public void setArchiveImageCreationManager(ArchiveImageCreationManager archiveImageCreationManager) {
    _archiveImageCreationManager = archiveImageCreationManager;
  }

  @Override
  public ConfigManager getConfigManager() {
    return _configManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  public PrinterManager getPrinterManager() {
    return _printerManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  /**
   * Read from the ServerConfig singleton rather than injected.
   */
  private static ServerConfig getServerConfig() {
    return ServerConfig.getInstance();
  }

  public UsageLogManager getUsageLogManager() {
    return _usageLogManager;
  }

  public void setUsageLogManager(UsageLogManager usageLogManager) {
    _usageLogManager = usageLogManager;
  }

  public TransactionHelper getTransactionHelper() {
    return _transactionHelper;
  }

  public void setTransactionHelper(TransactionHelper transactionHelper) {
    _transactionHelper = transactionHelper;
  }

  public UserManager getUserManager() {
    return _userManager;
  }

  public void setUserManager(UserManager userManager) {
    _userManager = userManager;
  }

  /**
   * Time after which {@link #isBelowMinFreeSpace()} checks the free space again.
   */
  private volatile long _nextBelowSpaceCheck;

  /**
   * The last computed result, returned until _nextBelowSpaceCheck passes; volatile because it is
   * read and written without a lock.
   */
  private volatile boolean _isBelowFreeSpace;

}
