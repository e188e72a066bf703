package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.SiteEventStore;
import biz.brarorex.pcng.domain.SiteJobEventFactory;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;

/**
 * <p>Listens for changes in the status of the primary server and site connectivity issues.</p>
 * <ul>
 * <li><strong>Online</strong>: process stored job events when site comes back online</li>
 * <li><strong>Offline</strong>: stops processing stored job events when site goes off-line</li>
 * </ul>
 *
 */
public class SiteJobEventProcessor implements InitializingBean, DisposableBean {

  static final Logger _logger = LoggerFactory.getLogger(SiteJobEventProcessor.class);

  public static final int DEFAULT_REPLAY_RATE_LIMIT = 5; // requests per second.
  public static final int JOB_STORE_POLL_INTERVAL = 120; // seconds

  private ScanJobManager _scanJobMnaager;

  @Nullable
  private SiteJobEventFactory.ManagerPackage _managers;

  private final SiteEventStore _siteEventStore;

  /**
   * One worker thread. DiscardPolicy silently drops tasks submitted after shutdown.
   */
  private final ScheduledExecutorService _eventStoreWatcherExecutor = new ScheduledThreadPoolExecutor(
      1, r -> new Thread(r, "site-job-event-processor"), new ThreadPoolExecutor.DiscardPolicy());

  @Nullable
  private SiteEventProcessorRunnable _jobEventProcessorRunnable;

  public SiteJobEventProcessor() {
    _siteEventStore = SiteEventStore.getInstance();
  }

  @Override
  public void destroy() {
    // A replay already running is not interrupted. Only future periodic runs stop.
    _eventStoreWatcherExecutor.shutdown();
  }

  @Override
  public void afterPropertiesSet() {
    // Built from the scan job manager, so setScanJobManager must have run first.
    _managers = new SiteJobEventFactory.ManagerPackage(_scanJobMnaager);

    // limit the replay rate of stored events
    _jobEventProcessorRunnable = new SiteEventProcessorRunnable(DEFAULT_REPLAY_RATE_LIMIT);

    // Establish a scheduled task which attempts to process stored events (rate limited) each
    // JOB_STORE_POLL_INTERVAL, starting after an initial delay of 30 seconds.
    _eventStoreWatcherExecutor.scheduleAtFixedRate(_jobEventProcessorRunnable, 30, JOB_STORE_POLL_INTERVAL,
        TimeUnit.SECONDS);
  }

  @EventListener
  public void handleServerStateChange(final ServerStateEnum state) {
    _logger.debug("Handling state change {}", state);

    if (state.isPrimary()) {
      // only care about site server states
      return;
    }

    if (state.isSiteOnline()) {
      // States that are neither online nor offline leave the flag unchanged. It starts unpaused,
      // so replay can run before any state event arrives.
      _jobEventProcessorRunnable.setPaused(false);
    } else if (state.isSiteOffline()) {
      _jobEventProcessorRunnable.setPaused(true);
    }
  }

  /**
   * Setters for Spring
   */
  public void setScanJobManager(final ScanJobManager scanJobManager) {
    _scanJobMnaager = scanJobManager;
  }

  public ScanJobManager getScanJobManager() {
    return _scanJobMnaager;
  }

  private class SiteEventProcessorRunnable implements Runnable {
    private final RateLimiter _rateLimiter;
    /**
     * Volatile because it is written by the event thread and read by the executor thread.
     */
    private volatile boolean _paused;

    public SiteEventProcessorRunnable(final int tasksPerSecondLimit) {
      // For example, 5 permits per second spaces events about 200ms apart.
      _rateLimiter = RateLimiter.create(tasksPerSecondLimit);
    }

    public void setPaused(final boolean paused) {
      this._paused = paused;
    }

    @Override
    public void run() {
      // Kept outside the try so the error log can report progress.
      int count = 0;
      int size = 0;
      try {

        // Checked only at the start of a run. Pausing mid-replay does not stop the current drain.
        if (_paused) {
          // paused, don't do anything
          return;
        }

        if (!_siteEventStore.isEmpty()) {

          size = _siteEventStore.size();
          _logger.debug("Found {} stored job events needing replay...", size);

          SiteJobEventFactory.SiteJobEvent siteJobEvent = _siteEventStore.getHeadEvent();
          while (siteJobEvent != null) {
            _rateLimiter.acquire();
            siteJobEvent.process(_managers);
            // The head is removed only after processing succeeds. If process throws, the event
            // stays at the head and is retried on the next poll.
            SiteJobEventFactory.SiteJobEvent removedEvent = _siteEventStore.removeHeadEvent();

            // validate that we removed the same event we processed to ensure a safe consumption process
            Preconditions.checkArgument(siteJobEvent.equals(removedEvent),
                "Removed event does not match the event just processed.  Processed: %s Removed: %s", siteJobEvent,
                removedEvent);

            // The loop continues until the store is empty, including events added during the
            // replay.
            siteJobEvent = _siteEventStore.getHeadEvent();
            count++;
          }

          _logger.debug("Completed stored site job event replay, processing {} events.", count);
        }
      } catch (final Throwable th) {
        _logger.error("Error processing site event store.  Processed {} of {} events:",
            count,
            size,
            th);
      }
    }
  }

}
