/*
 * Site-server side of the scan job service: most calls are forwarded to the primary server's
 * "/primary/scan-job" resource through ProxyBase, while a local cache bounded by size and idle
 * time holds per-job state. createJob posts to the primary and, once a job id comes back, caches
 * the job's settings, scan action id and action type. addFile needs that cache entry, writes each
 * incoming file to local offline storage and adds its size to the cached total. completeJob runs
 * on a one-thread scheduler: it uploads the stored files to the primary, posts completion, moves
 * the job directory and drops the cache entry. Some operations are rejected here with
 * ServiceException.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanJobAddFileResult;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.ScanStatusEnum;
import com.papercut.server.lang.service.ServiceException;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * Site server version of {@link ScanJobManager}
 */
@Profile("siteServer")
public class ScanJobManagerProxy extends ProxyBase implements ScanJobManager {

  private static final Logger logger = LoggerFactory.getLogger(ScanJobManagerProxy.class);

  /**
   * Injected through setScanActionManager; createScanJob uses it to look up the action type for
   * the cache entry.
   */
  private ScanActionManager _scanActionManager;
  /**
   * A pool with one core thread, so completion tasks run one at a time and never overlap each
   * other.
   */
  private final ScheduledExecutorService _asyncTasksExecutor =
      Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("scan-job-proxy-tasks-%d").build());

  /**
   * Map view of a Guava cache: an entry goes after 60 minutes without access, or when more than
   * 1000 entries exist. A job evicted either way makes addFile fail with "Scan job not found" and
   * turns updateJob into a primary-only update.
   */
  private final ConcurrentMap<String, ScanJobCache> _scanJobCache = CacheBuilder.newBuilder()
      .expireAfterAccess(60L, TimeUnit.MINUTES)
      .maximumSize(1000L)
      .<String, ScanJobCache>build()
      .asMap();

  /**
   * completeJob reads the server state from this right after scheduling its task.
   */
  private ServerStateManager _serverStateManager; // autowired

  public ScanJobManagerProxy() {
    // Base resource path; each call adds a method name to it, such as "createJob" or
    // "addFile/{jobId}".
    super("/primary/scan-job");
  }

  /**
   * Returns null for a job that was never created through this proxy, has been completed, or has
   * been evicted from the cache.
   */
  @Nullable
  public ScanJobCache getScanJobCache(String jobId) {
    return _scanJobCache.get(jobId);
  }

  @Override
  public String createJob(String username, Locale locale, long deviceId, long scanActionId,
                          Set<ScanJobField> userParams, ScanJobSettings<String> jobSettings,
                          String accountName) {

    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", username);
    params.putSingle("locale", DomainMarshaller.marshalSerializable(locale));
    params.putSingle("deviceId", String.valueOf(deviceId));
    params.putSingle("scanActionId", String.valueOf(scanActionId));
    // The set is copied to a list and marshalled; put, not putSingle, sends it as several values
    // under the single "userParams" key.
    params.put("userParams", DomainMarshaller.marshalSerializableList(Lists.newArrayList(userParams)));
    params.putSingle("jobSettings", DomainMarshaller.marshalSerializable(jobSettings));
    params.putSingle("accountName", accountName);

    // If the primary returns no body, this returns null and caches nothing; otherwise the id is
    // cached before it is returned.
    return postWithOptionalResponse("createJob", params, String.class)
        .map(scanJobId -> createScanJob(scanActionId, jobSettings, scanJobId))
        .orElse(null)
    ;
  }

  private String createScanJob(final long scanActionId,
                               final ScanJobSettings<String> jobSettings,
                               final String scanJobId) {

    final ScanAction scanAction = getScanActionManager().getScanActionById(scanActionId);
    // Runs after the primary has already created the job. An unknown action id throws
    // IllegalStateException here, so the id is not returned and nothing is cached.
    Preconditions.checkState(scanAction != null, "Scan action not found: %s", scanActionId);

    final ScanJobCache scanJobCache = new ScanJobCache(
        scanJobId,
        jobSettings,
        scanActionId,
        scanAction.getType());

    // put replaces any existing entry with the same job id.
    _scanJobCache.put(scanJobId, scanJobCache);
    return scanJobId;
  }

  @Override
  public void updateJob(final String jobId, final ScanJobSettings<String> jobSettings) {
    final ScanJobCache scanJobCache = getScanJobCache(jobId);
    // The local settings change before the post. A failing post therefore leaves the cache ahead
    // of the primary, and a missing entry means only the primary is updated.
    if (scanJobCache != null) scanJobCache.setJobSettings(jobSettings);

    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("jobId", jobId);
    params.putSingle("jobSettings", DomainMarshaller.marshalSerializable(jobSettings));

    post("updateJob", params);
  }

  @Override
  public void completeJob(final String jobId, final CompleteReason reason) {

    // Complete the job in a separate thread. If the site server is offline the task gets cancelled
    ScheduledFuture<?> futureTask = _asyncTasksExecutor.schedule(() -> {
      // The outer catch of Throwable logs anything that escapes. A scheduled task's exception
      // would otherwise sit unseen in its future.
      try {
        // interrupted() checks and also clears the flag. It catches a cancel(true) from the
        // offline check that lands just as the task starts, after its one-second delay.
        if (Thread.interrupted()) {
          logger.warn("completeJob task for jobId {} with reason {} has been cancelled", jobId, reason);
          return;
        }

        final Thread currentThread = Thread.currentThread();
        final String oldName = currentThread.getName();
        // Renaming the thread tags its log lines with the job id. The finally block restores the
        // name because the pool thread is reused.
        currentThread.setName("scan-job-proxy-complete-job-"+jobId);

        try {
          logger.debug("completeJob: with complete reason of : {}", reason);

          // Send files held locally to the primary via the JAX-RS resource
          List<InputStream> streams = ScanJobUtils.getJobOfflineStreams(getConfigManager(), jobId);
          // Files go in list order, each as its own "addFile/{jobId}" post, and the response of
          // each is closed.
          for (InputStream stream : streams) {
            logger.debug("Proxying addFile request to app server for job id: {}", jobId);
            try {
              postEntity("addFile/" + jobId, stream).close();
            } catch (Exception e) {
              // On a failure every stream in the list is closed before rethrowing, so the unsent
              // ones are not left open. The outer catch then logs it and skips the completion
              // post, the move and the cache removal, which leaves the job directory and cache
              // entry in place.
              for (InputStream remaining : streams) {
                IOUtils.closeQuietly(remaining);
              }
              throw e;
            } finally {
              IOUtils.closeQuietly(stream);
            }
          }

          MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
          params.putSingle("jobId", jobId);
          // The reason travels by its name.
          params.putSingle("completeReason", reason.getName());

          logger.debug("Proxying completeJob with params: {}", params);
          // Sent only after every stored file has been uploaded without error.
          post("completeJob", params);

          // Move the locally held job directory once the job is complete
          ScanJobUtils.moveJobDirectoryOffline(getConfigManager(), jobId);

          // Remove the job from the local cache
          _scanJobCache.remove(jobId);
        } catch (Exception e) {
          // Errors are only logged: completeJob has returned to its caller long before this runs.
          logger.error("Error handling completeJob", e);
        } finally {
          currentThread.setName(oldName);
        }

      } catch (Throwable t) {
        logger.error("Error handling completeJob", t);
      }
    }, 1, TimeUnit.SECONDS);

    // Checked while the task is still within its one-second delay. If the site is offline, the
    // task is cancelled and the caller gets a RuntimeException wrapping an IOException; if the
    // task was already done, the exception is still thrown.
    ServerStateEnum state = _serverStateManager.getServerState();

    if (state.isSiteOffline()) {
      if (!futureTask.isDone()) {
        futureTask.cancel(true);
      }
      throw new RuntimeException(new IOException("SiteServer state changed to offline"));
    }
  }

  @Override
  public String addFile(final String jobId, final InputStream stream) throws ServiceException {
    logger.debug("Adding file for scan job {}", jobId);

    // Only jobs cached by createJob can take files. Others fail before anything is written.
    final ScanJobCache scanJobCache = _scanJobCache.get(jobId);
    if (scanJobCache == null) {
      throw new ServiceException("Scan job not found: " + jobId);
    }
    final ScanJobAddFileResult scanJobAddFileResult =
        ScanJobUtils.addJobFileOffline(getConfigManager(), stream, scanJobCache);
    // Adds this file's size to the running total for the job.
    scanJobCache.amendJobSize(scanJobAddFileResult.getFileSize());
    return scanJobAddFileResult.getFileName();
  }


  @Override
  public ScanStatusEnum getStatus(String jobId) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("jobId", jobId);

    // Passes the primary's status string through ScanStatusEnum.getEnum; with no response body the
    // result is null.
    return postWithOptionalResponse("getStatus", params, String.class)
        .map(ScanStatusEnum::getEnum)
        .orElse(null);
  }

  //**************** START OF NOT SUPPORTED ON THE SITE SERVER

  @Override
  public void updateJobStatus(String jobId, ScanStatusEnum to) {
    // This and the three methods below always throw ServiceException on the site server.
    throw new ServiceException("Not supported");
  }

  @Override
  public void updateJobDeliveryResults(String jobId, final long taskId,
                                       @Nullable final Map<String, Boolean> results,
                                       @Nullable final List<String> filenamesInDestination) {
    throw new ServiceException("Not supported");
  }

  @Override
  public String runTestScan(String username, long scanActionId, long deviceId) {
    throw new ServiceException("Not supported");
  }
  
  @Override
  public void setFileNamesForArchiving(String jobId, List<String> filenamesForArchiving) {
    throw new ServiceException("Not supported");
  }
  
  //SPRING
  
  public ScanActionManager getScanActionManager() {
    // Setter-injected; null until Spring calls setScanActionManager.
    return _scanActionManager;
  }

  public void setScanActionManager(ScanActionManager scanActionManager) {
    _scanActionManager = scanActionManager;
  }

  public void setServerStateManager(final ServerStateManager serverStateManager) {
    this._serverStateManager = serverStateManager;
  }
}
