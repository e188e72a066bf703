package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.util.WebPrintUtils;
import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.service.impl.webprint.WebPrintMIMETypeAliasHelper;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerActivityFile;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerActivityFileHelper;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerJobStatusFileHelper;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerStatusFile;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerStatusFileHelper;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager class to facilitate web printing.
 * 
 * <p>
 * Uploaded documents are copied to the hot folder, along with a new metadata file containing job data. A job data entry is stored in memory
 * at the Web Print Manager. Job status is read from the status file in the hot folder, or from the held print event when the job is held
 * for release. Job files are removed via {@link #removeFiles(String)} or by the periodic clean-up after a period of inactivity.
 * </p>
 */
public class WebPrintManagerImpl implements WebPrintManager {

  /**
   * Log for this class.
   */
  protected static final Log logger = LogFactory.getLog(WebPrintManagerImpl.class);

  /** Default location of the Web Print hot folder. */
  private static final String DEFAULT_HOT_FOLDER = ServerConfig.getInstance().getServerHome() + "/data/web-print-hot-folder";

  /** Number of chars of randomness for each Web Print job ID. */
  public static final int WEB_PRINT_UID_LENGTH = 6;

  /** Random source for Web Print job IDs. */
  private static final SecureRandom UID_RANDOM = new SecureRandom();

  /** Run the clean-up job at this interval. */
  private static final long WEB_PRINT_JOB_CLEANUP_INTERVAL_MS = 1000 * 60 * 10; // 10 minutes

  /**
   * Minimum time between reports of consecutive errors.
   */
  private static final long WEB_PRINT_MIN_TIME_BETWEEN_ERROR_REPORTS_MS = 1000 * 60 * 30; // 30 minutes

  // Web Print status file extensions.
  private static final String DATA_FILE_EXTENSION = "data";
  private static final String METADATA_FILE_EXTENSION = "metadata";
  private static final String STATUS_FILE_EXTENSION = "status";

  // Map of web print job data objects.
  protected final Map<String, WebPrintJobData> _webPrintJobs;

  // Web print server status file helper.
  private final WebPrintServerStatusFileHelper _webPrintServerStatusFileHelper;

  // Web print server activity file helper.
  private final WebPrintServerActivityFileHelper _webPrintServerActivityFileHelper;

  // Web print server job status file helper.
  private final WebPrintServerJobStatusFileHelper _webPrintServerJobStatusFileHelper;

  // Volatile - latest status of web print server.
  private volatile WebPrintServerStatus _webPrintServerStatusCache;

  // Volatile - time at which activity counts file was last changed.
  private volatile Date _webPrintServerActivityTimeLastChanged = new Date(0);

  // Volatile - time of last clean-up operation.
  private volatile long _webPrintJobsLastCleanupTime;

  /** Current sequence number. We increment this when we create a new WebPrintJobData object. */
  private volatile long _sequenceNumberCurrent;

  /** Sequence number of first web print job we haven't checked for errors. */
  private volatile long _sequenceNumberFirstUnchecked;

  /** Number of consecutive web print errors. This value will be reset after it has been reported to prevent spamming the logs. */
  private volatile long _numConsecutiveErrors;

  /** True if we are currently in a consecutive error run. Resets when a successful job occurs. */
  private volatile boolean _inConsecutiveErrorRun;

  /** Time at which we last reported consecutive errors (at most once per 30 minutes). */
  private volatile long _consecutiveErrorsLastReportTime;

  // Dependencies.
  private ApplicationLogManager _applicationLogManager;
  private ConfigManager _configManager;
  private ReleaseStationManager _releaseStationManager;

  /**
   * Constructor for WebPrintManagerImpl.
   */
  public WebPrintManagerImpl() {
    // A LinkedHashMap keeps jobs in insertion order, which is also sequence-number order. The
    // error check relies on this to walk jobs oldest first. Iterating the synchronized map is only
    // safe while holding its monitor, as every loop in this class does.
    _webPrintJobs = Collections.synchronizedMap(new LinkedHashMap<String, WebPrintJobData>());
    _webPrintServerStatusFileHelper = new WebPrintServerStatusFileHelper();
    _webPrintServerActivityFileHelper = new WebPrintServerActivityFileHelper();
    _webPrintServerJobStatusFileHelper = new WebPrintServerJobStatusFileHelper();

    // Explicitly clear the current status, indicating that activity time hasn't reported yet.
    _webPrintServerStatusCache = new WebPrintServerStatus(null, null, false);

    // Create the hot folder if it doesn't already exist.
    File hotFolder = new File(DEFAULT_HOT_FOLDER);
    // mkdir creates only the last directory, so this fails if the parent data folder does not
    // exist.
    if (!hotFolder.exists()) {
      boolean hotFolderCreated = false;
      try {
        hotFolderCreated = hotFolder.mkdir();
      } catch (Exception e) {
        logger.error("Unable to create Web Print hot folder at: " + DEFAULT_HOT_FOLDER, e);
      }
      if (!hotFolderCreated) {
        logger.error("Unable to create Web Print hot folder at: " + DEFAULT_HOT_FOLDER);
      }
    }
  }

  /** {@inheritDoc} */
  public CreateWebPrintJobError createJob(File document,
      String documentName, String associatedUserName, String clientMachine, String clientIP, String serverName, String printerName,
      long chargedAccountId, long associatedAccountId, int numCopies) {

    // The status is fetched once and reused for every check below. Fetching it also refreshes the
    // cache and logs state changes.
    WebPrintServerStatus status = getWebPrintServerStatus();

    // Check web print server configuration.
    if (status.isInError()) {
      WebPrintMessage statusMessage = status.getStatusMessage();
      String errorMsg = statusMessage.getMessage(Locale.getDefault());
      logger.error("Could not create Web Print job as Web Print server is in error: " + errorMsg);
      return CreateWebPrintJobError.WebPrintServerInError;
    }

    // Verify MIME type is supported by web print server.
    String mimeType = MimeTypeUtils.getMimeTypeFromFileName(documentName);
    if (mimeType == null) {
      logger.warn("Unknown MIME type from document name: " + documentName);
      return CreateWebPrintJobError.UnknownMIMEType;
    }
    if (!status.getMimeHandlerStatus().containsKey(mimeType)) {
      logger.warn("MIME type not available for Web Print: " + mimeType + ", documentName: " + documentName);
      return CreateWebPrintJobError.UnknownMIMEType;
    }
    // A MIME type is accepted only when its key is present with a null value. Any non-null value
    // means the handler is disabled.
    if (status.getMimeHandlerStatus().get(mimeType) != null) {
      logger.warn("MIME type not enabled for Web Print: " + mimeType + ", documentName: " + documentName);
      return CreateWebPrintJobError.MIMETypeDisabled;
    }

    // If available, convert to the MIME alias.
    String alias = WebPrintMIMETypeAliasHelper.getMIMEAliasFromMIMEType(mimeType);
    if (alias != null) {
      mimeType = alias;
    }

    // Create an appropriate web-print-job, document and metadata file for each printed copy.
    for (int i = 0; i < numCopies; i++) {
      // Each copy becomes its own job with its own UID, data file and metadata file, and the
      // metadata always says copies=1. For example, numCopies 3 gives three UIDs. With numCopies 0
      // or less, no job is made, but the upload is still deleted and null is returned.
      String webPrintUID = createJob(associatedUserName, clientMachine, clientIP, serverName, printerName, chargedAccountId,
          associatedAccountId, documentName);
      try {
        // Copy the uploaded document to the hot folder. Get the destination file name based on the web print UID.
        String destFileName = webPrintUID + "." + DATA_FILE_EXTENSION;
        File destFile = copyUploadFileToHotFolder(document, destFileName);
        if (destFile == null) {
          throw new FileNotFoundException("Unable to find uploaded file: " + document);
        }

        // Set job timeout from the configured rendering timeout.
        int timeoutSecs = getConfigManager().getInteger("web-print.job-rendering-timeout-mins", 1) * 60;

        // Update the web print job data with the document destination path.
        _webPrintJobs.get(webPrintUID).setDocument(destFile);

        // Write a metadata file for the web print agent.
        createNewMetadataFile(webPrintUID, associatedUserName, mimeType, serverName, printerName, documentName, 1, timeoutSecs);
      } catch (FileNotFoundException fnfe) {
        // If document is not found.
        logger.error(fnfe.getMessage(), fnfe);
      } catch (IOException ioe) {
        // If the document cannot be copied across.
        logger.error(ioe.getMessage(), ioe);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("New Web Print job. UID: " + webPrintUID);
      }
    }

    // The upload is deleted only once, after the loop, because every copy above reads from it.
    deleteUploadFile(document);

    // A null return means no error.
    return null;
  }

  /** {@inheritDoc} */
  public WebPrintJobData getJobStatus(String webPrintUID) {
    performJobStatusUpdateIfRequired(webPrintUID);
    return _webPrintJobs.get(webPrintUID);
  }

  /** {@inheritDoc} */
  public List<WebPrintJobData> getJobStatusesForUser(String userName) {
    List<WebPrintJobData> jobs = new ArrayList<WebPrintJobData>();
    // The map monitor is held for the whole walk. The status update inside locks the same monitor
    // again on this thread, which Java allows.
    synchronized (_webPrintJobs) {
      for (WebPrintJobData job : _webPrintJobs.values()) {
        if (job.getAssociatedUserName().equalsIgnoreCase(userName)) {
          performJobStatusUpdateIfRequired(job.getWebPrintUID());
          jobs.add(job);
        }
      }
    }
    // Jobs are sorted by WebPrintJobData's natural ordering.
    Collections.sort(jobs);
    return jobs;
  }

  /**
   * Determine if a job needs to have its status updated. If so, perform the update on the supplied job. This may be checking webPrintServerJobStatusFile,
   * seeing if we're held for release, or determining if this job has timed out.
   * 
   * @param webPrintUID The web print job to update the status of.
   */
  private void performJobStatusUpdateIfRequired(String webPrintUID) {
    WebPrintJobData webPrintJob = _webPrintJobs.get(webPrintUID);
    if (webPrintJob != null) {
      // Other statuses are not polled, so a job is no longer polled once it leaves New, Rendering
      // or HeldInHoldRelease.
      switch (webPrintJob.getStatus()) {
      case New:
      case Rendering:
        // If we're waiting for rendering to start:
        // check the web print server's status file, and then check the time since we last polled/started rendering.
        _webPrintServerJobStatusFileHelper.updateStatus(getHotFolder(), webPrintJob);
        // Give the agent an extra 20% before we report timeout off, so we don't preempt the agent cutting us loose.
        if (webPrintJob.getTimeSinceLastWebPrintServerAction() > getJobRenderingTimeout() * 1.2) {
          // The Errored status is also what checkWebPrintJobsForErrors counts toward the
          // consecutive-error alert once the job is processed.
          webPrintJob.setStatus(WebPrintJobData.WebPrintJobStatus.Errored);
          WebPrintMessage msg = new WebPrintMessage("job-timed-out", null, true);
          webPrintJob.setStatusMessages(Arrays.asList(msg));
          logger.debug("Cancelling job due to render/status timeout, UID: " + webPrintUID);
          getApplicationLogManager().logWarn(getClass(), "WebPrintManager.job-rendering-timeout",
              webPrintJob.getAssociatedUserName(), webPrintUID);
        }
        break;

      case HeldInHoldRelease:
        // If we're held for release, we need to find out if/when we're released.
        updateHeldWebPrintJobStatus(webPrintUID);
        break;

      // otherwise there's nothing to check.
      default:
        break;
      }
    }
  }

  /** {@inheritDoc} */
  public void performCleanUpIfRequired() {
    checkWebPrintJobsForErrors();

    // The last clean-up time starts at 0, so the first call always runs a clean-up. For example,
    // after a clean-up at time T, the next one runs at T + 600,000 ms or later.
    long nextCleanupTime = _webPrintJobsLastCleanupTime + WEB_PRINT_JOB_CLEANUP_INTERVAL_MS;
    if (System.currentTimeMillis() < nextCleanupTime) {
      // Nothing to do yet
      return;
    }

    logger.debug("Performing periodic cleanup of expired Web Print jobs.");

    // The clean-up runs on its own thread so that the caller, such as createJob, does not wait on
    // file deletion. The time is only updated when the clean-up ends, so calls made meanwhile
    // start more threads, and these queue on the method's lock.
    Thread t = new Thread(new Runnable() {
      public void run() {
        removeExpiredWebPrintJobs();
      }
    }, "web-print-clean-up");
    // As a daemon thread, it does not keep the JVM alive at shutdown.
    t.setDaemon(true);
    t.start();
  }

  /** {@inheritDoc} */
  public void removeFiles(String webPrintUID) {
    logger.debug("Starting file cleanup of Web Print job " + webPrintUID);

    // Only files are removed here; the job's map entry stays in place.
    WebPrintJobData jobData = _webPrintJobs.get(webPrintUID);
    if (jobData == null) {
      logger.debug("Asked to remove files for a Web Print job with no data: " + webPrintUID);
      return;
    }

    if (jobData.getDocument() != null) {
      File docFile = jobData.getDocument();
      if (docFile.exists()) {
        try {
          if (docFile.delete()) {
            logger.debug("Deleted Web Print job document file: " + docFile.getAbsolutePath());
          } else {
            logger.error("Unable to delete Web Print job document file: " + docFile.getAbsolutePath() + ". Readable? " + docFile.canRead() + ", writable? " + docFile.canWrite());
          }
        } catch (Exception e) {
          logger.error("Unable to delete Web Print job document file: " + docFile.getAbsolutePath(), e);
        }
      } else {
        logger.debug("Web Print job document file " + docFile.getAbsolutePath() + " doesn't exist / already deleted.");
      }
    }

    if (jobData.getMetadata() != null) {
      File mdFile = jobData.getMetadata();
      if (mdFile.exists()) {
        try {
          if (mdFile.delete()) {
            logger.debug("Deleted Web Print job metadata file: " + mdFile.getAbsolutePath());
          } else {
            logger.error("Unable to delete Web Print job metadata file: " + mdFile.getAbsolutePath() + ". Readable? " + mdFile.canRead() + ", writable? " + mdFile.canWrite());
          }
        } catch (Exception e) {
          logger.error("Unable to delete Web Print job metadata file: " + mdFile.getAbsolutePath(), e);
        }
      } else {
        logger.debug("Web Print job metadata file " + mdFile.getAbsolutePath() + " doesn't exist / already deleted.");
      }
    }

    // The status file isn't tracked in the job data, so its path is derived from the UID and
    // extension.
    File statusFile = new File(getHotFolder(), webPrintUID + "." + STATUS_FILE_EXTENSION);
    if (statusFile.exists()) {
      try {
        if (statusFile.delete()) {
          logger.debug("Deleted Web Print job status file: " + statusFile.getAbsolutePath());
        } else {
          logger.error("Unable to delete Web Print job status file: " + statusFile.getAbsolutePath() + ". Readable? " + statusFile.canRead() + ", writable? " + statusFile.canWrite());
        }
      } catch (Exception e) {
        logger.error("Unable to delete Web Print job status file: " + statusFile.getAbsolutePath(), e);
      }
    } else {
      logger.debug("Web Print job status file " + statusFile.getAbsolutePath() + " doesn't exist / already deleted.");
    }

    logger.debug("Finished file cleanup of Web Print job " + webPrintUID);
  }

  /** {@inheritDoc} */
  public WebPrintServerStatus getWebPrintServerStatus() {
    WebPrintServerStatusFile statusFile = _webPrintServerStatusFileHelper.getStatus(getHotFolder());
    WebPrintServerActivityFile activityFile = _webPrintServerActivityFileHelper.getStatus(getHotFolder());
    if (logger.isDebugEnabled()) {
      logger.debug("Web print status (cache): " + _webPrintServerStatusCache);
      logger.debug("Web print status file: " + statusFile);
      logger.debug("Web print activity file: " + activityFile);
    }

    // If we don't see a change in the activity file for an extended period, we assume activity stalled.
    boolean activityFileIsStale = false;
    Date now = new Date();
    if (activityFile != null && activityFile.getLastActivityTime() != null) {
      // Has activity time ticked over?
      if (_webPrintServerStatusCache != null && _webPrintServerStatusCache.getLastActivityTime() != null) {
        // The local clock is recorded only when the activity time actually changes. An unchanged
        // value leaves the last-change time alone, so staleness keeps building up.
        if (!activityFile.getLastActivityTime().equals(_webPrintServerStatusCache.getLastActivityTime())) {
          _webPrintServerActivityTimeLastChanged = new Date();
        }
      } else {
        // Fall back to using activity file's time.
        _webPrintServerActivityTimeLastChanged = new Date(activityFile.getLastActivityTime());
      }

      // How long as activity file been stale for?
      // Try to use the user's timeout; if that hasn't been supplied, fall back to a sensible default.
      long normalJobTimeoutMs = 1000L * 60 * getConfigManager().getInteger("web-print.job-rendering-timeout-mins", 5);
      long staleActivityTimeoutMs = normalJobTimeoutMs + (long) (0.2 * normalJobTimeoutMs);
      if (DateTimeUtils.millisBetween(now, _webPrintServerActivityTimeLastChanged) > staleActivityTimeoutMs) {
        logger.debug("Web print server activity file is stale. Last changed at: " + _webPrintServerActivityTimeLastChanged);
        activityFileIsStale = true;
      }
    }

    // Update the MIME type status to convert the MIME handlers aliases to the actual MIME types.
    // This allows clients of this API to see more specific information about the MIME type.
    Map<String, String> mimeHandlerStatus = null;
    if (statusFile != null) {
      Map<String, String> mimeHandlerStatusOrig = statusFile.getMimeHandlerStatus();
      // The code iterates the file's own map and changes only this copy, so the entries being
      // walked are never modified during iteration.
      mimeHandlerStatus = new HashMap<String, String>(mimeHandlerStatusOrig);
      for (Map.Entry<String, String> e : mimeHandlerStatusOrig.entrySet()) {
        // If the entry is an alias, swap it out for all the MIME types it represents.
        if (WebPrintMIMETypeAliasHelper.isMIMEAlias(e.getKey())) {
          List<String> aliasedTypes = WebPrintMIMETypeAliasHelper.getAllMIMETypesForAlias(e.getKey());
          if (aliasedTypes != null) {
            for (String mt : aliasedTypes) {
              // An explicit entry for a concrete type takes priority over the alias. If an alias
              // covers t1 and t2 and t1 is already listed, t1 keeps its own value, t2 takes the
              // alias's value, and the alias key is dropped.
              if (!mimeHandlerStatus.containsKey(mt)) {
                mimeHandlerStatus.put(mt, e.getValue());
              }
            }
          }
          mimeHandlerStatus.remove(e.getKey());
        }
      }

      statusFile = new WebPrintServerStatusFile(statusFile.isRunning(), statusFile.isConfigured(), statusFile.getStartedTime(), statusFile.getVersion(),
          statusFile.getMachine(), statusFile.getLogFile(), statusFile.getMessage(), mimeHandlerStatus);
    }

    WebPrintServerStatus status = new WebPrintServerStatus(statusFile, activityFile, activityFileIsStale);
    // Both log branches fire only on a change from the previous cached status, so repeated polls
    // of the same state don't log again.
    if (activityFileIsStale && _webPrintServerStatusCache.isRunning()) {
      // Log if the activity file stopped changing, but the server was previously running (i.e. we've got a problem!)
      int lastUpdateMinsAgo = DateTimeUtils.minutesBetween(now, _webPrintServerActivityTimeLastChanged);
      logger.error("Web print has not reported activity for a " + lastUpdateMinsAgo + ". Status: " + status);
      getApplicationLogManager().logError(getClass(), "WebPrintManager.activity-timeout", String.valueOf(lastUpdateMinsAgo));
    } else if (!_webPrintServerStatusCache.isInError() && status.isInError()) {
      // Log when we see the server go into error.
      String errorMsg = status.getStatusMessage().getMessage(Locale.getDefault());
      logger.error("Web print server is reporting an error: " + errorMsg + ". Status: " + status);
      getApplicationLogManager().logError(getClass(), "WebPrintManager.server-in-error", errorMsg);
    }

    // Update cache.
    _webPrintServerStatusCache = status;

    if (logger.isDebugEnabled()) {
      logger.debug("Web print status (current): " + _webPrintServerStatusCache);
    }
    return status;
  }

  /**
   * Get the configured hot folder, or the default hot folder if none is configured.
   */
  protected File getHotFolder() {
    // A blank value falls back to the default folder. Only the default folder is created, in the
    // constructor.
    String hotFolder = getConfigManager().getString("web-print.hot-folder", "");
    if (StringUtils.isBlank(hotFolder)) {
      hotFolder = DEFAULT_HOT_FOLDER;
    }
    return new File(hotFolder);
  }

  protected String createJob(String associatedUserName, String clientMachine, String clientIP, String serverName, String printerName, long chargedAccountId, long associatedAccountId, String documentName) {
    // Every new job triggers the error check and, once the interval has passed, a clean-up.
    performCleanUpIfRequired();

    // Generate a random, unique job ID.
    String webPrintUID = null;
    synchronized (_webPrintJobs) {
      // A UID is at most 20 random draws, checked only against jobs held in memory. Six characters
      // from A-Z, a-z and 0-9 give 62^6, about 56.8 billion, values.
      for (int i = 0; webPrintUID == null && i < 20; i++) {
        webPrintUID = RandomStringUtils.random(WEB_PRINT_UID_LENGTH, 0, 0, true, true, null, UID_RANDOM);
        if (_webPrintJobs.containsKey(webPrintUID)) {
          webPrintUID = null;
        }
      }

      // Insert a default WebPrintJobData, so the web client knows we're expecting this job.
      WebPrintJobData data = new WebPrintJobData(webPrintUID, associatedUserName, clientMachine, clientIP, serverName, printerName, chargedAccountId, associatedAccountId, documentName, _sequenceNumberCurrent++);
      _webPrintJobs.put(webPrintUID, data);
    }

    return webPrintUID;
  }

  /**
   * Check the web print jobs for errors. If at least the threshold of consecutive errors occurred, we raise an alert.
   */
  synchronized protected void checkWebPrintJobsForErrors() {
    // Has the threshold for consecutive errors been disabled?
    if (getConsecutiveErrorThreshold() == 0) {
      return;
    }

    // Check if we've reported errors too recently; limit reports to at most once per 30 minutes.
    if (System.currentTimeMillis() < _consecutiveErrorsLastReportTime + WEB_PRINT_MIN_TIME_BETWEEN_ERROR_REPORTS_MS) {
      // Not ready to check for errors.
      return;
    }

    // Check jobs. If it has failed, increment the error count.
    // If it has succeeded, zero the error count and record that we are done counting errors.
    long longestErrorRun = 0;
    synchronized (_webPrintJobs) {
      if (logger.isDebugEnabled()) {
        logger.debug("Check web print jobs for errors. Jobs: " + _webPrintJobs.size() + ", First seq no to check: " + _sequenceNumberFirstUnchecked);
      }

      // Walk through all jobs looking for processed jobs that haven't been checked.
      for (WebPrintJobData jobData : _webPrintJobs.values()) {
        // _sequenceNumberFirstUnchecked jumps past each processed job it sees. A job that is still
        // unprocessed when a later job is checked is therefore never counted afterwards.
        if (jobData.isProcessed() && jobData.getSequenceNumber() >= _sequenceNumberFirstUnchecked) {
          // Step past this job. If there are further jobs, we don't need to recheck this job the next time we're called.
          _sequenceNumberFirstUnchecked = jobData.getSequenceNumber() + 1;

          // Does this job look good?
          if (jobData.getStatus() == WebPrintJobData.WebPrintJobStatus.Errored) {
            // Increment error count.
            _numConsecutiveErrors++;
            // The peak is kept separately because a later success in the same pass zeroes the
            // running count. With threshold 3 and jobs Errored, Errored, Errored, Queued, Errored,
            // the peak is 3 and the count ends at 1, so 3 is reported.
            longestErrorRun = Math.max(longestErrorRun, _numConsecutiveErrors);
          } else {
            // Job looks good. Zero error count so we're ready for the next error run.
            if (logger.isDebugEnabled() && _numConsecutiveErrors > 0) {
              logger.debug("Found " + _numConsecutiveErrors + " consecutive web print errors.");
            }
            _numConsecutiveErrors = 0;
            _inConsecutiveErrorRun = false;
          }
        }
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Longest error run: " + longestErrorRun + ", In Consecutive Error Run: " + _inConsecutiveErrorRun);
    }

    // If the number of errors has met the threshold, raise an alert.
    // Mark the error run as reported until a successful job occurs.
    if (longestErrorRun >= getConsecutiveErrorThreshold() && !_inConsecutiveErrorRun) {
      // We've found at least the threshold for reporting. Report the highest number of consecutive failures we found.
      getApplicationLogManager().logWarn(getClass(), "WebPrintManager.consecutive-errors", String.valueOf(longestErrorRun));

      // Zero error count so we're ready for the next error run.
      _numConsecutiveErrors = 0;
      // The run is marked as reported, and the count is cleared so that counting starts again
      // after the next success.
      _inConsecutiveErrorRun = true;
      _consecutiveErrorsLastReportTime = System.currentTimeMillis();
    }
  }

  /**
   * Remove Web Print jobs that have been idle longer than the idle timeout, and delete orphan Web Print files from the hot folder.
   */
  synchronized protected void removeExpiredWebPrintJobs() {

    // Remove any internal store for Web Print jobs that have expired.
    int jobsRemoved = 0;
    synchronized (_webPrintJobs) {
      for (Iterator<WebPrintJobData> i = _webPrintJobs.values().iterator(); i.hasNext();) {
        WebPrintJobData jobData = i.next();
        // The idle timeout is converted from minutes. For example, 60 minutes gives 3,600,000 ms.
        if (jobData.getTimeSinceLastAction() > getJobIdleTimeout()) {
          // This job has been sitting around too long. Delete it from the in-memory collection and clean up any files.
          if (logger.isDebugEnabled()) {
            logger.debug("Clearing web print job: " + jobData);
          }
          // removeFiles looks the job up in the map to find its document and metadata files, so it
          // must run before i.remove(); if the order is swapped, it finds no data and leaves both
          // files in the hot folder.
          removeFiles(jobData.getWebPrintUID());
          jobsRemoved++;
          i.remove();
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Removed " + jobsRemoved + " expired Web Print jobs.");
    }

    // Remove any hot folder files not associated with a known job.
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        String extension = StringUtils.substringAfterLast(name, ".");
        if (!(extension.equals(DATA_FILE_EXTENSION) || extension.equals(METADATA_FILE_EXTENSION) || extension.equals(STATUS_FILE_EXTENSION))) {
          // Only delete files with our special file extensions.
          return false;
        }
        return WebPrintUtils.isWebPrintFileName(name);
      }
    };

    int orphanFilesRemoved = 0;
    File[] hotFolderFiles = getHotFolder().listFiles(filter);
    for (File f : hotFolderFiles == null ? new File[0] : hotFolderFiles) {
      String fileName = f.getName();
      String webPrintUID = WebPrintUtils.extractWebPrintUIDFromFileName(fileName);
      // Any data, metadata or status file whose UID is no longer in memory is deleted, including
      // files left behind from an earlier run.
      if (!_webPrintJobs.containsKey(webPrintUID)) {
        orphanFilesRemoved++;
        logger.debug("Removing orphan Web Print file: " + f.getAbsolutePath());
        if (!f.delete()) {
          // The file will be retried on the next clean-up.
          logger.error("Unable to delete orphan Web Print file: " + f.getAbsolutePath() + ". Will try again later.");
        }
      }
    }
    String msg = "Removed " + orphanFilesRemoved + " orphan Web Print files.";
    if (orphanFilesRemoved > 0) {
      logger.info(msg);
    } else {
      logger.debug(msg);
    }

    // This timestamp is set only after both passes finish.
    _webPrintJobsLastCleanupTime = System.currentTimeMillis();
  }

  /**
   * Copies an uploaded file into the hot folder.
   * 
   * @param document The uploaded document to copy.
   * @param destName Filename to copy to.
   * @return The copied file.
   * @throws FileNotFoundException If we fail to find the uploaded file.
   * @throws IOException If we fail to copy
   */
  protected File copyUploadFileToHotFolder(File document, String destName) throws FileNotFoundException, IOException {
    // Retrieve the source file that was uploaded.
    if (document != null && document.exists() && document.isFile()) {
      // A missing or non-regular upload returns null here instead of throwing.
      FileChannel source = new FileInputStream(document).getChannel();
      FileChannel dest = null;
      try {
        // Create the destination file with the appropriate filename, then copy the upload document to the folder.
        File destFile = new File(getHotFolder(), destName);
        dest = new FileOutputStream(destFile).getChannel();

        logger.debug("Copying uploaded file from '" + document.getCanonicalPath() + "' to '" + destFile.getCanonicalPath() + "'");
        dest.transferFrom(source, 0, source.size());
        return destFile;
      } finally {
        try {
          source.close();
        } finally {
          if (dest != null) {
            dest.close();
          }
        }
      }
    }

    logger.error("Unable to find uploaded file: " + document);
    return null;
  }

  /**
   * Delete the original file that was uploaded
   * 
   * @param document The uploaded document to delete.
   */
  protected void deleteUploadFile(File document) {
    if (document != null && document.exists() && document.isFile()) {
      document.delete();
    } else {
      logger.error("Unable to find uploaded file to delete: " + document);
    }
  }

  /**
   * Creates a new metadata file for the Web Print Agent.
   */
  protected void createNewMetadataFile(
      String webPrintUID,
      String userName,
      String mimeType,
      String serverName,
      String printerName,
      String documentName,
      int copies,
      int timeoutSecs)
  throws FileNotFoundException, IOException {

    String ls = SystemUtils.LINE_SEPARATOR;
    Writer out = null;

    String fileName = webPrintUID + "." + METADATA_FILE_EXTENSION;
    String sanitisedDocumentName = WebPrintUtils.sanitiseDocumentName(documentName);
    // The name has the form "WP.<UID>-<userName>-<sanitised document name>".
    String printAsName = "WP." + webPrintUID + "-" + userName + "-" + sanitisedDocumentName;

    logger.debug("Creating Web Print metadata file, UID: " + webPrintUID + ", userName: " + userName +
        ", mimeType: " + mimeType + ", printer: " + serverName + "\\" + printerName + ", documentName: " + documentName +
        ", printAsName: " + printAsName + ", copies: " + copies + ", timeoutSecs: " + timeoutSecs);

    File file;
    try {
      file = new File(getHotFolder(), fileName);
      out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

      // Each line is key=value, ending in the platform line separator and encoded as UTF-8. The
      // last line, "#END", has no separator after it.
      out.write("creation-time=" + System.currentTimeMillis() + ls);
      out.write("mime-type=" + mimeType + ls);
      out.write("server=" + serverName + ls);
      out.write("printer=" + printerName + ls);
      out.write("print-as-name=" + printAsName + ls);
      out.write("copies=" + copies + ls);
      out.write("timeout=" + timeoutSecs + ls);
      out.write("#END");
    } finally {
      IOUtils.closeQuietly(out);
    }

    // Recording the metadata file on the job lets removeFiles delete it later.
    WebPrintJobData jobData = _webPrintJobs.get(webPrintUID);
    jobData.setMetadata(file);
  }

  /**
   * Update the status of a WebPrintJobData.
   * Updates if the HPE exists and its action is not HOLD.
   * 
   * @param webPrintUID The job to update
   */
  protected void updateHeldWebPrintJobStatus(String webPrintUID) {

    WebPrintJobData jobData = _webPrintJobs.get(webPrintUID);
    if (jobData == null) {
      logger.error("Asked to update job status for held Web Print job with unknown UID: " + webPrintUID);
      return;
    }

    String eventId = jobData.getEventId();
    if (eventId == null) {
      logger.error("Asked to update job status for held Web Print job, but event id is not known. UID: " + webPrintUID);
      return;
    }

    // Attempt to get the HPE, but if it no longer exists, do nothing.
    HeldPrintEvent hpe = getReleaseStationManager().getHeldPrintEvent(eventId, false);
    // If the held event is gone, the job keeps its held status.
    if (hpe == null) {
      logger.debug("Asked to update job status for held Web Print job but held print event does not exist. UID: " + webPrintUID);
      return;
    }

    // PRINT and REDIRECT both map to Queued, and CANCEL maps to Cancelled. For HOLD or any other
    // action, the status stays as it is, so the next poll checks the event again.
    if (hpe.getAction() == PrintEventActionEnum.PRINT) {
      jobData.setStatus(WebPrintJobData.WebPrintJobStatus.Queued);
    } else if (hpe.getAction() != PrintEventActionEnum.HOLD) {
      if (hpe.getAction() == PrintEventActionEnum.CANCEL) {
        jobData.setStatus(WebPrintJobData.WebPrintJobStatus.Cancelled);
      } else if (hpe.getAction() == PrintEventActionEnum.REDIRECT) {
        jobData.setStatus(WebPrintJobData.WebPrintJobStatus.Queued);
      }
    }
  }

  // Dependency injection helpers.

  public ApplicationLogManager getApplicationLogManager() {
    return _applicationLogManager;
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    this._applicationLogManager = applicationLogManager;
  }

  public ConfigManager getConfigManager() {
    return _configManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    this._configManager = configManager;
  }

  public ReleaseStationManager getReleaseStationManager() {
    return _releaseStationManager;
  }

  public void setReleaseStationManager(ReleaseStationManager releaseStationManager) {
    this._releaseStationManager = releaseStationManager;
  }

  /**
   * Get the idle timeout. After this period of inactivity, web print jobs should have their documents removed from the hot folder. This is to stop the
   * hot-folder from growing indefinitely.
   * 
   * @return The idle timeout in milliseconds.
   */
  private long getJobIdleTimeout() {
    int timeoutMins = getConfigManager().getInteger("web-print.job-idle-timeout-mins");
    return timeoutMins * 60000L;
  }

  /**
   * Get the job rendering timeout. After this interval of inactivity from the Web Print server, a job is marked as errored.
   * 
   * @return The job rendering timeout in milliseconds.
   */
  private long getJobRenderingTimeout() {
    int timeoutMins = getConfigManager().getInteger("web-print.job-rendering-timeout-mins");
    return timeoutMins * 60000L;
  }

  /**
   * Get the number of consecutive web print errors required to trigger a log entry.
   */
  private long getConsecutiveErrorThreshold() {
    return getConfigManager().getInteger("web-print.consecutive-error-threshold");
  }

}
