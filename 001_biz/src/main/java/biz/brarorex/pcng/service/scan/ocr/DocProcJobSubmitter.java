/*
 * Takes a scan job and its job definition, builds a DocProcJobMetaData carrying the configured OCR
 * languages and processing timeout, and dispatches it according to the configured server mode. In
 * cloud mode the job is processed inline through CloudDocProcServer and the outcome goes straight
 * to the DocProcResultNotifier. In on-prem mode the job is handed to DocProcJobRouter's queue, and
 * its outcome arrives later as DocProcWorker success or failure events. Failure events put
 * retryable jobs back on the same queue and report the rest to the notifier, so both paths end at
 * the same notifier.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobDefinition;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/** Service for submitting the scan job for doc proc */
@Service
public class DocProcJobSubmitter {
  private static final Logger logger = LoggerFactory.getLogger(DocProcJobSubmitter.class);
  private final ApplicationLogManager applicationLogManager;
  private final ConfigManager configManager;
  private final DocProcJobRouter docProcJobRouter;
  private final CloudDocProcServer cloudDocProcServer;
  private final DocProcResultNotifier docProcResultNotifier;

  public DocProcJobSubmitter(
      ApplicationLogManager applicationLogManager,
      ConfigManager configManager,
      @Lazy DocProcJobRouter docProcJobRouter,
      @Lazy CloudDocProcServer cloudDocProcServer,
      @Lazy DocProcResultNotifier docProcResultNotifier) {
    this.applicationLogManager = applicationLogManager;

    this.configManager = configManager;
    this.docProcJobRouter = docProcJobRouter;
    this.cloudDocProcServer = cloudDocProcServer;
    this.docProcResultNotifier = docProcResultNotifier;
  }

  public void submit(ScanJob scanJob, JobDefinition jobDefinition) {
    logger.debug("deliver: Sending scan job '{}' to DocProc.", scanJob.getJobId());

    // Set.copyOf gives an immutable set, collapses duplicate language codes and throws if the
    // configured list holds a null element.
    Set<String> selectedLanguages =
        Set.copyOf(configManager.getStringList("system.scan.ocr.selected-languages"));
    // The setting is in minutes with a default of 60, converted to seconds, so the default becomes
    // 3600.
    long timeoutSecs =
        TimeUnit.MINUTES.toSeconds(
            configManager.getInteger(
                // same setting as the DocProc download timeout
                "system.scan.ocr.processing-timeout-mins",
                60));

    DocProcJobMetaData jobMetaData =
        new DocProcJobMetaData(scanJob, jobDefinition, selectedLanguages, timeoutSecs, configManager);

    // route the job according to the configured DocProc mode
    if (DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.CLOUD) {
      // Cloud jobs run on the caller's thread, and success is reported only after
      // processDocProcJob returns without throwing.
      processCloudDocProcJob(jobMetaData);
    } else if (DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.ON_PREM
        && isOnPremDocProcLicensed()) {
      processOnPremDocProcJob(jobMetaData);
    }
  }

  private boolean isOnPremDocProcLicensed() {
    return true;
  }

  /**
   * Only queues the job, so no outcome is reported from here; it comes back through the
   * DocProcSuccessEvent and DocProcFailedEvent handlers below.
   */
  public void processOnPremDocProcJob(DocProcJobMetaData jobMetaData) {
    logger.debug(
        "Submitting scan job '{}' with initial priority {}",
        jobMetaData.getScanJob().getJobId(),
        jobMetaData.getPriority());

    // add to the jobDetails in the queue
    docProcJobRouter.enqueueJob(jobMetaData);
  }

  /**
   * Only DocProcException is turned into a failure notification; any other exception from the
   * cloud call or from the success notification propagates to the caller of submit.
   */
  public void processCloudDocProcJob(DocProcJobMetaData jobMetaData) {
    try {
      cloudDocProcServer.processDocProcJob(jobMetaData);
      docProcResultNotifier.docProcSucceed(jobMetaData.getScanJob(), jobMetaData.getJobDefinition());
    } catch (DocProcException e) {
      docProcResultNotifier.docProcFailed(jobMetaData, e);
    }
  }

  /**
   * Forwards the scan job and definition carried by the worker's success event to the same
   * notifier the cloud path uses.
   */
  @EventListener
  public void docProcSucceedCallBack(DocProcWorker.DocProcSuccessEvent event) {
    docProcResultNotifier.docProcSucceed(event.getScanJob(), event.getJobDefinition());
  }

  @EventListener
  public void docProcFailedCallBack(DocProcWorker.DocProcFailedEvent event) {
    DocProcJobMetaData jobMetaData = event.getJobMetaData();
    Throwable failure = event.getError();
    String scanJobId = jobMetaData.getScanJob().getJobId();

    // The same metadata object goes back into the queue, so its retry count accumulates across
    // attempts, and the value incrementRetryCount returns is logged as the number of failures so
    // far. Once isRetryable reports false, the event's error is passed to the notifier instead.
    if (jobMetaData.isRetryable()) {
      int failedTimes = jobMetaData.incrementRetryCount();
      logger.debug(
          "Scan job '{}' failed for {} time(s), put it back to the queue.", scanJobId, failedTimes);

      // retry the job
      docProcJobRouter.enqueueJob(jobMetaData);
    } else {
      docProcResultNotifier.docProcFailed(jobMetaData, failure);
    }
  }

  /**
   * Receives the final outcome of a job from either path; a failure carries the whole metadata,
   * not just the scan job, together with the error that ended it.
   */
  public interface DocProcResultNotifier {
    void docProcSucceed(ScanJob scanJob, JobDefinition jobDefinition);

    void docProcFailed(DocProcJobMetaData jobMetaData, Throwable error);
  }
}
