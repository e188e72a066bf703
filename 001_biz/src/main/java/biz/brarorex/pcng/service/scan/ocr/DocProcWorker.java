/*
 * Runs DocProc jobs against one DocProc server, taking its downloader, event publisher, URL and
 * client objects from that server. submitDocProcJob checks the server, then queues the work on a
 * single background thread, so jobs on one worker run one at a time in submission order. For each
 * file the job creates a server-side job, uploads the file and downloads the result, and the
 * outcome is announced as a success or failure event. A failure also marks the server unavailable
 * and schedules a retry.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.service.JobDefinition;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

public final class DocProcWorker implements DocProcJobProcessor {

  private static final Logger logger = LoggerFactory.getLogger(DocProcWorker.class);

  private final DocProcDownloader docProcDownloader;
  private final ApplicationEventPublisher applicationEventPublisher;
  private final String serverUrl;
  /**
   * Single-thread executor: at most one job runs at a time on this worker, and queued jobs wait
   * their turn.
   */
  private final ExecutorService jobProcessor;
  private final DocProcServer server;

  public DocProcWorker(DocProcServer server) {
    this.server = server;

    this.docProcDownloader = server.getDocProcDownloader();
    this.applicationEventPublisher = server.getApplicationEventPublisher();
    this.serverUrl = server.getUrl();
    this.jobProcessor =
        Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("docproc-job-processor").build());
  }

  @Override
  public RegionalDocProcClient getDocProcClient() {
    return server.getDocProcClient();
  }

  @Override
  public CloudResumableUploader getDocProcUploader() {
    return server.getDocProcUploader();
  }

  @Override
  public ObjectMapper getObjectMapper() {
    return server.getObjectMapper();
  }

  public void submitDocProcJob(final DocProcJobMetaData jobMetaData) {
    String scanJobId = jobMetaData.getScanJob().getJobId();
    logger.info("Sending scan job '{}' to DocProc server '{}'", scanJobId, serverUrl);

    // Runs on the caller's thread before anything is queued, so anything it throws reaches the
    // caller and no job is queued.
    server.checkIsServerTooOldForDocProc();

    jobProcessor.execute(
        () -> {
          try {
            processDocProcJob(jobMetaData);

            // Since DocProc was successful, one more worker becomes available, need to add it back
            // to the workers queue.
            logger.debug(
                "DocProc finished, one more worker becomes available on server '{}', add it back to workers queue now... ",
                serverUrl);
          // Published only after every file in the job has been processed without a
          // DocProcException.
          applicationEventPublisher.publishEvent(DocProcSuccessEvent.with(serverUrl, jobMetaData));
          } catch (DocProcException e) {
            logger.debug("Scan job '{}' failed on DocProc server '{}'.", scanJobId, serverUrl);
            // The server is marked unavailable before the failure event goes out, so listeners of
            // that event see the server already flagged.
            getServer().markServerUnavailableAndScheduleRetry();
          applicationEventPublisher.publishEvent(DocProcFailedEvent.with(jobMetaData, e));
          }
        });
  }

  /**
   * Processes the files one after another; the first DocProcException or interrupt stops the loop,
   * so later files are not sent. With an empty file list no server job is created and only the
   * outdated-server log check runs.
   */
  @Override
  public void processDocProcJob(DocProcJobMetaData jobMetaData) throws DocProcException {
    // Once any create response reports an outdated server the flag stays true, and it is passed to
    // logIfOutdatedServer on every exit path, success or failure.
    boolean outdatedServer = false;
    String scanJobId = jobMetaData.getScanJob().getJobId();
    String username = jobMetaData.getJobDefinition().getUserName();
    String deviceName = jobMetaData.getJobDefinition().getDeviceName();

    for (String filePath : jobMetaData.getFilePaths()) {
      try {
        // A separate server-side job is created for each file, so a job with three files makes
        // three create calls, three uploads and three downloads.
        CreateDocProcJobResponse createJobResponse = createJob(jobMetaData);
        if (createJobResponse.isOutdatedServer()) {
          outdatedServer = true;
        }
        // The worker count reported by each create response is passed on to the server right away.
        server.updateNumberOfWorkers(createJobResponse.getWorkers());
        String docProcJobId = createJobResponse.getDocProcJobId();
        logger.info(
            "DocProc job '{}' returned from server '{}'. Initial scan Job ID = '{}'",
            docProcJobId,
            serverUrl,
            scanJobId);
        uploadFile(
            docProcJobId, filePath, createJobResponse.getUploadUrl(), username, deviceName);
        docProcDownloader.download(
            jobMetaData.getScanJob(), docProcJobId, filePath, username, deviceName);
      } catch (DocProcException e) {
        logger.error("An error occurred during DocProc for scan job '{}'", scanJobId, e);
        server.logIfOutdatedServer(outdatedServer);
        throw e;
      } catch (InterruptedException e) {
        // Restores the thread's interrupt flag, which catching InterruptedException clears, before
        // wrapping the interrupt in a DocProcException.
        Thread.currentThread().interrupt();
        server.logIfOutdatedServer(outdatedServer);
        throw new DocProcException(
            "Unexpected error occurred while performing DocProc for scan job '"
                + scanJobId
                + "'",
            e);
      }
    }

    server.logIfOutdatedServer(outdatedServer);
  }

  @Override
  public String toString() {
    return "DocProcWorker(serverUrl='" + serverUrl + "')";
  }

  public DocProcServer getServer() {
    return server;
  }

  /**
   * Event data for a finished job: the scan job and job definition are read from the metadata
   * once, at construction.
   */
  public static final class DocProcSuccessEvent {

    private final ScanJob scanJob;
    private final JobDefinition jobDefinition;
    private final String serverUrl;

    private DocProcSuccessEvent(String serverUrl, DocProcJobMetaData jobMetaData) {
      this.serverUrl = serverUrl;
      this.scanJob = jobMetaData.getScanJob();
      this.jobDefinition = jobMetaData.getJobDefinition();
    }

    public ScanJob getScanJob() {
      return scanJob;
    }

    public JobDefinition getJobDefinition() {
      return jobDefinition;
    }

    public String getServerUrl() {
      return serverUrl;
    }

    public static DocProcSuccessEvent with(String serverUrl, DocProcJobMetaData jobMetaData) {
      return new DocProcSuccessEvent(serverUrl, jobMetaData);
    }
  }

  /**
   * Event data for a failed job, keeping the whole job metadata together with the exception that
   * ended it.
   */
  public static final class DocProcFailedEvent {

    private final DocProcJobMetaData jobMetaData;
    private final Throwable error;

    private DocProcFailedEvent(DocProcJobMetaData jobMetaData, Throwable error) {
      this.jobMetaData = jobMetaData;
      this.error = error;
    }

    public DocProcJobMetaData getJobMetaData() {
      return jobMetaData;
    }

    public Throwable getError() {
      return error;
    }

    public static DocProcFailedEvent with(DocProcJobMetaData jobMetaData, Throwable error) {
      return new DocProcFailedEvent(jobMetaData, error);
    }
  }
}
