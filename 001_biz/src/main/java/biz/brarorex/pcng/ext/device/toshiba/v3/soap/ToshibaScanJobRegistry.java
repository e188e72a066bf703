/*
 * Tracks Toshiba scan jobs by id and event subscriptions by operation id, in two caches whose
 * entries expire after fifteen minutes without access. Once init registers it with the event bus,
 * its subscriber methods keep the job cache in step with the scan job lifecycle: created jobs are
 * added, changed jobs are replaced, and aborted, canceled or completed jobs are removed. Events
 * whose job is not a ToshibaScanJob are ignored. Other classes in the package look jobs and
 * subscriptions up by id, and isActiveJobOnDevice reports whether any cached job belongs to a
 * given device.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.google.common.eventbus.Subscribe;
import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanJobAbortedEvent;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobChangeEvent;
import com.papercut.device.web.scan.ScanJobCompletedEvent;
import com.papercut.device.web.scan.ScanJobCreatedEvent;
import com.papercut.device.web.scan.ScanJobEvent;
import com.papercut.server.lang.EventBus;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToshibaScanJobRegistry {

  private static final Logger logger = LoggerFactory.getLogger(ToshibaScanJobRegistry.class);

  private static final int EXPIRY_DURATION = 15;
  private static final TimeUnit EXPIRY_UNIT = TimeUnit.MINUTES;

  private static <K, V> Cache<K, V> createCache() {
    // Expiry counts from the last read or write of an entry, so a job or subscription that keeps
    // being looked up stays cached.
    return CacheBuilder.newBuilder()
        .expireAfterAccess(EXPIRY_DURATION, EXPIRY_UNIT)
        .removalListener((RemovalNotification<K, V> notification) -> {
          // Only expiry removals are logged; explicit invalidation by the remove methods and
          // replacement by put are not evictions.
          if (notification.wasEvicted()) {
            logger.debug("Job {} evicted", notification.getKey());
          }
        })
        .build();
  }

  // relate identifiers to subscriptions / jobs
  private final Cache<String, Subscription> subscriptionsByOperationId = createCache();
  private final Cache<Integer, ToshibaScanJob> jobsById = createCache();


  private final EventBus eventBus;


  @Autowired()
  public ToshibaScanJobRegistry(final EventBus eventBus) {
    this.eventBus = eventBus;
  }


  @PostConstruct
  public void init() {
    // Registration is what lets the @Subscribe methods below receive events; without it the job
    // cache stays empty.
    eventBus.register(this);
  }

  @PreDestroy
  public void destroy() {
    eventBus.unregister(this);
  }


  void saveSubscription(final Subscription subscription) {
    subscriptionsByOperationId.put(subscription.operationId, subscription);
  }

  Subscription findSubscriptionByOperationId(final String operationId) {
    return subscriptionsByOperationId.getIfPresent(operationId);
  }

  public void removeSubscription(final Subscription subscription) {
    subscriptionsByOperationId.invalidate(subscription.operationId);
  }


  private void saveJob(final ToshibaScanJob job) {
    jobsById.put(job.getId(), job);
  }

  ToshibaScanJob findJobById(final int jobId) {
    return jobsById.getIfPresent(jobId);
  }

  public boolean isActiveJobOnDevice(final long deviceId) {
    // Scans every cached job, so jobs that have expired or were already removed by a lifecycle
    // event do not count.
    final List<ToshibaScanJob> activeJobs =
        jobsById.asMap()
            .values()
            .stream()
            .filter(job -> job.getDeviceId() == deviceId)
            .collect(Collectors.toList());
    final boolean hasActiveJobs = !activeJobs.isEmpty();
    if (hasActiveJobs) {
      logger.debug("Found active jobs on device {}: {}", deviceId, activeJobs);
    }
    return hasActiveJobs;
  }

  private void removeJob(final ToshibaScanJob job) {
    jobsById.invalidate(job.getId());
  }


  /// JOB EVENTS ///

  @Subscribe
  public void createJob(final ScanJobCreatedEvent<? extends CommonScanJob<?>> event) {
    if (isToshibaScanEvent(event)) {
      saveJob((ToshibaScanJob) event.getJob());
    }
  }

  @Subscribe
  public void updateJob(final ScanJobChangeEvent<? extends CommonScanJob<?>> event) {
    if (isToshibaScanEvent(event)) {
      // The old job is removed before the new one is saved, so when both share an id the new job
      // is what remains; the new job must also be a ToshibaScanJob or the cast fails.
      removeJob((ToshibaScanJob) event.getJob());
      saveJob((ToshibaScanJob) event.getNewJob());
    }
  }

  @Subscribe
  public void cleanupAbortedJob(final ScanJobAbortedEvent<? extends CommonScanJob<?>> event) {
    if (isToshibaScanEvent(event)) {
      removeJob((ToshibaScanJob) event.getJob());
    }
  }

  @Subscribe
  public void cleanupCanceledJob(final ScanJobCanceledEvent<? extends CommonScanJob<?>> event) {
    if (isToshibaScanEvent(event)) {
      removeJob((ToshibaScanJob) event.getJob());
    }
  }

  @Subscribe
  public void cleanupCompletedJob(final ScanJobCompletedEvent<? extends CommonScanJob<?>> event) {
    if (isToshibaScanEvent(event)) {
      removeJob((ToshibaScanJob) event.getJob());
    }
  }


  private boolean isToshibaScanEvent(final ScanJobEvent<? extends CommonScanJob<?>> event) {
    // Only the event's current job is tested, not the new job of a change event.
    return event.getJob() instanceof ToshibaScanJob;
  }

}
