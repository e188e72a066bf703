/*
 * Represents one DocProc server endpoint: it holds the HTTP client, uploader and downloader built
 * for that URL and tracks how many workers may use it. getStatus queries the server, and its
 * outcome drives availability. A success raises the worker count back to one if it had dropped to
 * zero. An error reply or I/O failure sets the count to zero and schedules another getStatus on a
 * private single-thread scheduler after a configured delay. Each change in the worker count
 * publishes a NumberOfWorkersUpdatedEvent, and the version from the last successful status reply
 * is kept so that servers too old for DocProc can be warned about.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.Messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.zafarkhaja.semver.Version;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

import retrofit2.Call;
import retrofit2.Response;

public class DocProcServer {
  /**
   * Starting worker count before any status check; markServerAvailable later restores only 1, not
   * this value.
   */
  private static final int DEFAULT_WORKER_COUNT = 2;
  private static final Logger logger = LoggerFactory.getLogger(DocProcServer.class);

  private final RegionalDocProcClient docProcClient;
  private final CloudResumableUploader docProcUploader;
  private final DocProcDownloader docProcDownloader;
  private final ApplicationLogManager applicationLogManager;
  private final ScheduledExecutorService serverRestartScheduler = createServerRestartScheduler();

  /**
   * Single daemon thread that ends when idle, so a discarded server leaves no thread running.
   */
  private static ScheduledExecutorService createServerRestartScheduler() {
    // A core pool of one thread, so scheduled status checks for this server run one at a time.
    ScheduledThreadPoolExecutor executor =
        new ScheduledThreadPoolExecutor(
            1,
            r -> {
              Thread thread = Executors.defaultThreadFactory().newThread(r);
              thread.setDaemon(true);
              return thread;
            });
    // Lets the single core thread exit after the keep-alive period whenever no task is pending.
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  /**
   * Read and written from both the scheduler thread and callers of updateNumberOfWorkers, hence
   * atomic; zero is the offline state set by markServerUnavailableAndScheduleRetry.
   */
  private final AtomicInteger workers = new AtomicInteger(DEFAULT_WORKER_COUNT);
  private final String serverUrl;
  private final ObjectMapper objectMapper;

  private final ApplicationEventPublisher applicationEventPublisher;
  private final ConfigManager configManager;
  /**
   * Set from the last successful status reply and read by checkIsServerTooOldForDocProc; null
   * until a status check succeeds.
   */
  private String version;

  /**
   * Pending delayed status check; it is only read and replaced inside the two synchronized
   * methods, which lock this server instance.
   */
  @Nullable private ScheduledFuture<?> statusCheckTask;

  DocProcServer(
      RegionalDocProcClient docProcClient,
      CloudResumableUploader resumableUploader,
      DocProcDownloader docProcDownloader,
      ApplicationLogManager applicationLogManager,
      ObjectMapper objectMapper,
      ApplicationEventPublisher applicationEventPublisher,
      ConfigManager configManager) {
    this.docProcClient = docProcClient;
    this.docProcUploader = resumableUploader;
    this.docProcDownloader = docProcDownloader;
    this.applicationLogManager = applicationLogManager;

    // Captured once at construction; getUrl exposes it as the key the repository uses to find,
    // diff and remove servers.
    this.serverUrl = docProcClient.getUrl();
    this.objectMapper = objectMapper;
    this.applicationEventPublisher = applicationEventPublisher;
    this.configManager = configManager;
  }

  static int getDefaultWorkerCount() {
    return DEFAULT_WORKER_COUNT;
  }

  public String getUrl() {
    return serverUrl;
  }

  public ApplicationEventPublisher getApplicationEventPublisher() {
    return applicationEventPublisher;
  }

  public CloudResumableUploader getDocProcUploader() {
    return this.docProcUploader;
  }

  public DocProcDownloader getDocProcDownloader() {
    return this.docProcDownloader;
  }

  public RegionalDocProcClient getDocProcClient() {
    return docProcClient;
  }

  public ObjectMapper getObjectMapper() {
    return objectMapper;
  }

  public DocProcStatus getStatus() {
    Call<DocProcServerStatusResponse> call = this.docProcClient.getStatus();
    Request request = call.request();

    try {
      // Any pending check is cancelled before querying. When this call is itself the scheduled
      // task, cancel(false) does not interrupt it, and clearing the field lets a failure below
      // schedule the next check.
      clearStatusCheckTask();

      Response<DocProcServerStatusResponse> response = call.execute();

      // A non-2xx HTTP reply counts as unavailable just like an I/O error, but it reports a
      // different message key with only the host as argument.
      if (!response.isSuccessful()) {
        logger.error(
            "Received unsuccessful response from DocProc server while querying status: {}",
            response);
        markServerUnavailableAndScheduleRetry();

        return errorStatus(
            request.url().host(),
            "OcrService.ocr-status-unexpected-response",
            request.url().host());
      }

      // A successful reply without a body is turned into a DocProcException rather than
      // dereferenced as null.
      DocProcServerStatusResponse body =
          Optional.ofNullable(response.body())
              .orElseThrow(
                  () -> new DocProcException("Unexpected empty response when retrieving status"));
      version = body.getVersion();

      DocProcServerStatus status =
          new DocProcServerStatus(
              request.url().host(), body.getStatus(), body.resolveErrors(), version);

      logger.debug("Received DocProc server status from {}: status={}", request.url(), status);
      markServerAvailable();

      return new DocProcStatus(Collections.singletonList(status));
    } catch (IOException e) {
      logger.error("Failed to retrieve DocProc Server status", e);
      markServerUnavailableAndScheduleRetry();

      // The port comes from OkHttp's HttpUrl, which gives the scheme's default (for example 443
      // for https) when the URL names none, and it is passed as a string argument to the message.
      return errorStatus(
          request.url().host(),
          "OcrService.ocr-status-failure",
          request.url().host(),
          request.url().port() + "");
    }
  }

  /**
   * Builds a single-entry status with state "Error", the localized message for errorKey formatted
   * with errorArgs, and the localized unknown-version text, since no version is read on a failed
   * check.
   */
  private DocProcStatus errorStatus(String hostname, String errorKey, String... errorArgs) {
    return new DocProcStatus(
        Collections.singletonList(
            new DocProcServerStatus(
                hostname,
                "Error",
                Collections.singletonList(Messages.getString(DocProcServer.class, errorKey, errorArgs)),
                Messages.getString(
                    DocProcServer.class, "OcrService.ocr-status-version-unknown") // Version not yet
                // known if we need
                // to return an error
                // status
                )));
  }

  /**
   * Falls back to the raw configured URL when it cannot be parsed, so the warning still names the
   * server.
   */
  private String getHostname() {
    try {
      URL url = new URL(serverUrl);
      return url.getHost();
    } catch (MalformedURLException e) {
      logger.debug(
          "Failed to get hostname from server url {}, returning raw url...",
          serverUrl);
      return serverUrl;
    }
  }

  public void checkIsServerTooOldForDocProc() {
    // An unknown version (null or empty, as before any successful status check) counts as
    // supported. Otherwise the semantic version must be at least 1.1.0, so 1.0.5 logs the warning
    // and 1.1.0 does not. A string that is not valid semver makes Version.valueOf throw.
    boolean docProcSupported =
        StringUtils.isEmpty(version)
            || Version.valueOf(version).greaterThanOrEqualTo(Version.forIntegers(1, 1));

    if (!docProcSupported) {
      applicationLogManager.log(
          this.getClass(),
          ApplicationLogLevelEnum.WARNING,
          "DocProcServer.docproc-outdated-server-warning",
          getHostname());
    }
  }

  /**
   * The caller decides whether the server is outdated; this only writes the warning to the
   * application log with the raw URL.
   */
  public void logIfOutdatedServer(boolean outdatedServer) {
    if (outdatedServer) {
      applicationLogManager.log(
          this.getClass(),
          ApplicationLogLevelEnum.WARNING,
          "OcrService.ocr-outdated-server-warning",
          serverUrl);
    }
  }

  private void markServerAvailable() {
    // Only lifts a server from zero to one worker; a positive count, such as the starting 2, is
    // left unchanged.
    if (workers.intValue() < 1) {
      logger.debug("Reactivating server: {}", serverUrl);
      updateNumberOfWorkers(1);
    }
  }

  public void markServerUnavailableAndScheduleRetry() {
    logger.debug("Marking server as offline: {}", serverUrl);
    // The count is zeroed only if it is still positive, but a status check is scheduled on every
    // call.
    if (workers.intValue() > 0) {
      updateNumberOfWorkers(0);
    }
    scheduleStatusCheckTask();
  }

  public void updateNumberOfWorkers(int workers) {
    // getAndSet swaps atomically, so among concurrent callers setting the same value only the one
    // that actually changed it publishes; setting 2 when the count is already 2 publishes nothing.
    boolean totalWorkersUpdated = this.workers.getAndSet(workers) != workers;

    // notify listeners that the total workers have changed
    if (totalWorkersUpdated) {
      applicationEventPublisher.publishEvent(
          DocProcServer.NumberOfWorkersUpdatedEvent.onServer(serverUrl));
    }
  }

  public int getNumberOfWorkers() {
    return workers.get();
  }

  public synchronized void scheduleStatusCheckTask() {
    // Keeps at most one pending check: a call while a check is still scheduled or running returns
    // without scheduling.
    if (statusCheckTask != null && !statusCheckTask.isDone()) {
      return;
    }

    try {
      // Delay in seconds, taken from config with a default of 300.
      int duration =
              configManager.getIntegerWithDefault(
                      "system.scan.ocr.on-prem.retry-connection-secs", 300);
      statusCheckTask =
              serverRestartScheduler.schedule(this::getStatus, duration, TimeUnit.SECONDS);
      logger.debug(
              "Scheduling a status check task for server '{}' in {} seconds.", serverUrl, duration);
    } catch (RejectedExecutionException e) {
      // A rejected schedule, such as after the executor is shut down, only logs and leaves
      // statusCheckTask unchanged.
      logger.error("Failed to schedule server status check: {}.", serverUrl);
    }
  }

  /**
   * cancel(false) stops a check that has not started but lets one that is already running finish.
   */
  public synchronized void clearStatusCheckTask() {
    if (statusCheckTask != null) {
      statusCheckTask.cancel(false);
    }

    statusCheckTask = null;
  }
  /**
   * event for update in total workers (i.e. the number of workers of this server has changed, such
   * as between 0 and a positive count)
   */
  public static class NumberOfWorkersUpdatedEvent {
    /**
     * Only the URL is carried; the new count is read from getNumberOfWorkers on the matching
     * server.
     */
    public final String serverUrl;

    private NumberOfWorkersUpdatedEvent(String serverUrl) {
      this.serverUrl = serverUrl;
    }

    public static NumberOfWorkersUpdatedEvent onServer(String serverUrl) {
      return new NumberOfWorkersUpdatedEvent(serverUrl);
    }
  }
}
