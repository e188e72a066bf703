package biz.brarorex.pcng.webservices.rest.resources.primary;

import static com.google.common.base.Preconditions.checkArgument;

import biz.brarorex.pcng.domain.DomainDtoMarshaller.JobLogEvent;
import biz.brarorex.pcng.domain.DomainDtoMarshaller.JobLogs;
import biz.brarorex.pcng.domain.JobEventStore;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.journaledevent.JournaledEvent;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.statistics.PrintStatisticsUpdater;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.EventBusImpl;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.RateLimiter;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

public class JobEventProcessor implements InitializingBean, DisposableBean {

  private static final Logger logger = LoggerFactory.getLogger(JobEventProcessor.class);

  // Fetch new job events from external store every 2 minutes
  private static final int JOB_STORE_POLL_INTERVAL = 120;

  // Maximum 5 job events per second when replaying stored events
  private static final int DEFAULT_REPLAY_RATE_LIMIT = 5;

  // Maximum allowed job log events during synchronous processing
  private static final int DEFAULT_MAX_LOGS_REPLAYED_DIRECTLY = 10;


  private final ServerConfig _serverConfig = ServerConfig.getInstance();

  private final ScheduledExecutorService _eventStoreWatcherExecutor =
      new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "job-event-processor"),
          new ThreadPoolExecutor.DiscardPolicy());

  private JobEventProcessor.JobEventProcessorRunnable jobEventProcessorRunnable;

  private final JobEventStore jobEventStore;

  private AccountManager accountManager;
  private PrinterManager printerManager;
  private UserManager userManager;
  private ConfigManager configManager;
  private JobEventManager jobEventManager;
  private PrintEventOperationsManager printEventOperationsManager;
  private PrinterUsageLogDAO printerUsageLogDAO;
  private ServerManager serverManager;
  private TransactionHelper transactionHelper;
  private UserCoordinator userCoordinator;
  private ExtDeviceStateManager extDeviceStateManager;
  private PrintStatisticsUpdater printStatisticsUpdater;

  private ApplicationEventPublisher applicationEventPublisher;

  /**
   * The managers handed to journaled events when they are processed.
   * <p>
   * A package is only created in afterPropertiesSet(), once all managers have been set.
   */
  @Nullable
  private JournaledEvent.ManagerPackage managers;


  // Force synchronous or asychronous processing of job log events.  When not set, the processing
  // mode is determined by the size of the job log packet and the events in the stored queue.
  @Nullable
  private final Boolean forceDirectMode;

  /**
   * Creates a processor that chooses the processing mode per received packet.
   */
  public JobEventProcessor() {
    this(null);
  }

  /**
   * When null, the processing mode is chosen per received packet.  If true, all received jobs are
   * processed directly.  If false, all received jobs are stored for later replay.
   *
   * @param forceDirectReplay if false forces log replay for all received jobs, if true forces
   *                          direct processing for all received jobs
   */
  public JobEventProcessor(@Nullable Boolean forceDirectReplay) {
    // never null check or warn here, this must be allowed
    forceDirectMode = forceDirectReplay;
    jobEventStore = JobEventStore.getInstance();
  }

  public void setUserManager(UserManager userManager) {
    this.userManager = userManager;
  }

  public void setAccountManager(AccountManager accountManager) {
    this.accountManager = accountManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    this.printerManager = printerManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  public void setJobEventManager(JobEventManager jobEventManager) {
    this.jobEventManager = jobEventManager;
  }

  public void setPrintEventOperationsManager(
      PrintEventOperationsManager printEventOperationsManager) {
    this.printEventOperationsManager = printEventOperationsManager;
  }

  public void setPrinterUsageLogDAO(PrinterUsageLogDAO printerUsageLogDAO) {
    this.printerUsageLogDAO = printerUsageLogDAO;
  }

  public void setServerManager(ServerManager serverManager) {
    this.serverManager = serverManager;
  }

  public void setTransactionHelper(TransactionHelper transactionHelper) {
    this.transactionHelper = transactionHelper;
  }

  public void setUserCoordinator(UserCoordinator userCoordinator) {
    this.userCoordinator = userCoordinator;
  }

  public void setExtDeviceStateManager(ExtDeviceStateManager extDeviceStateManager) {
    this.extDeviceStateManager = extDeviceStateManager;
  }

  @Autowired
  public void setApplicationEventPublisher(
      ApplicationEventPublisher applicationEventPublisher) {
    this.applicationEventPublisher = applicationEventPublisher;
  }

  /**
   * Exposes the JobEventStore instance.
   */
  public JobEventStore getJobEventStore() {
    return jobEventStore;
  }

  public void pause() {
    jobEventProcessorRunnable.setPaused(true);
  }

  public void resume() {
    jobEventProcessorRunnable.setPaused(false);
    _eventStoreWatcherExecutor.submit(jobEventProcessorRunnable);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    logger.debug("Initialise for server: {}", _serverConfig.getServerType());

    managers = new JournaledEvent.ManagerPackage(configManager, userManager, accountManager,
        printerManager, printEventOperationsManager, printerUsageLogDAO, jobEventManager,
        userCoordinator, transactionHelper, extDeviceStateManager, printStatisticsUpdater,
        applicationEventPublisher);

    if (_serverConfig.getServerType().isPrimary()) {
      EventBusImpl.getInstance().register(this);
      jobEventStore.init();
      // Derive the job replay rate limit from the system config
      final int replayRate =
          configManager.getInteger("system.job-replay-limit-rate", DEFAULT_REPLAY_RATE_LIMIT);
      jobEventProcessorRunnable = new JobEventProcessor.JobEventProcessorRunnable(replayRate);
      _eventStoreWatcherExecutor.scheduleAtFixedRate(jobEventProcessorRunnable, 60,
          JOB_STORE_POLL_INTERVAL, TimeUnit.SECONDS);
    }
  }

  @Override
  public void destroy() throws Exception {
    logger.debug("Shutdown for server: {}", _serverConfig.getServerType());

    _eventStoreWatcherExecutor.shutdown();

    if (_serverConfig.getServerType().isPrimary()) {
      EventBusImpl.getInstance().unregister(this);
      jobEventProcessorRunnable.setPaused(true);
      _eventStoreWatcherExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
      jobEventStore.close();
    }
  }

  /**
   * Process the given job logs directly, or store them in the JobEventStore and trigger a replay.
   *
   * @param serverUuid the unique id of the server that generated the job events.
   * @param jobLogs    the list of job events to be processed.
   */
  void processJobLogs(String serverUuid, JobLogs jobLogs) {
    checkArgument(jobLogs.events != null, "No events present in submitted jobs packet");
    final Server server = getServerIfValid(serverUuid);
    final List<JobLogEvent> events = jobLogs.events;


    if (StringUtils.isNotEmpty(jobLogs.uuid)) {
      // Record the packet UUID; if it was already present, the packet has been processed before
      // and processing is short circuited
      String eventUuid = jobEventStore.addJobLogEventUuid(serverUuid, jobLogs.uuid);
      // The UUID is committed straight away, separately from the events that follow
      jobEventStore.commit();

      if (StringUtils.equals(eventUuid, jobLogs.uuid)) {
        logger.debug("Job logs packet with UUID: {} was already processed by server: {}", eventUuid,
            server.getDisplayName());
        return;
      }
    }

    // Pre-process the events, dropping those that should not be processed
    final Iterator<JobLogEvent> it = events.listIterator();

    while (it.hasNext()) {
      JobLogEvent event = it.next();
      if (!event.getJournaledEvent().preProcess(event.method, jobLogs.offline, managers)) {
        it.remove();
      }
    }

    if (shouldProcessDirectly(jobLogs)) {
      logger.debug("{} job logs from server {} '{}' will be processed synchronously", events.size(),
          serverUuid, server.getDisplayName());
      events.forEach(this::processJobLogEvent);
    } else {
      logger.debug("{} job logs from server {} '{}' will be processed asynchronously at a later "
              + "time",
          events.size(), serverUuid, server.getDisplayName());

      events.forEach(jobEventStore::add);
      jobEventStore.commit();

      // Trigger a replay; events will be fetched from the JobEventStore by the replay task
      _eventStoreWatcherExecutor.submit(jobEventProcessorRunnable);
    }

    logger.debug("Finished submission of {} job log events", events.size());
  }

  /**
   * Calls the {@link biz.brarorex.pcng.domain.journaledevent.JournaledEvent#process(String,
   * JournaledEvent.ManagerPackage)} method of the {@link JobLogEvent}'s JournaledEvent.
   *
   * @param jobLogEvent The job to process
   */
  private void processJobLogEvent(JobLogEvent jobLogEvent) {
    try {
      final JournaledEvent event = jobLogEvent.getJournaledEvent();
      logger.debug("Process method {} for journaled event {}", jobLogEvent.method, event);
      event.process(jobLogEvent.method, managers);
    } catch (Throwable th) {
      if (DatabaseUtils.isSQLException(th)) {
        Throwables.throwIfUnchecked(th);
        throw new RuntimeException(th);
      } else {
        logger.error("Unable to process job log event - discarding.  JobLogEvent: {}", jobLogEvent,
            th);
      }
    }
  }

  private Server getServerIfValid(String serverUuid) {
    final Server server = serverManager.getServerByUuid(serverUuid);
    checkArgument((server != null && server.isEnabled() && !server.isDeleted()),
        "Job data from unknown, disabled or deleted server '%s': %s", serverUuid, server);
    return server;
  }

  /**
   * @return true if the job log events should be processed directly, false if they should be
   * persisted for later replay.
   */
  private boolean shouldProcessDirectly(JobLogs jobLogs) {
    // Get the direct processing limit
    final int maxDirectLogs = configManager.getInteger("system.job-replay-limit-synchronous",
        DEFAULT_MAX_LOGS_REPLAYED_DIRECTLY);

    final boolean directReplayLimitExceeded = jobLogs.events.size() > maxDirectLogs
        && forceDirectMode == null;
    if (directReplayLimitExceeded) {
      logger.debug("Direct replay limit of {} items exceeded: {} job log events present",
          maxDirectLogs, jobLogs.events.size());
      return false;
    } else {
      return shouldProcessDirectly();
    }
  }

  /**
   * @return true if the job log events should be processed directly, false if they should be
   * persisted for later replay.
   */
  private boolean shouldProcessDirectly() {
    if (forceDirectMode != null) {
      logger.debug("Running in forced replay only mode: forceDirectMode={}", forceDirectMode);
      return forceDirectMode;
    }

    return jobEventStore.isEmpty(); // If event store is empty, process directly
  }


  public void setPrintStatisticsUpdater(PrintStatisticsUpdater printStatisticsUpdater) {
    this.printStatisticsUpdater = printStatisticsUpdater;
  }

  /**
   * A job replay process, responsible for replaying job events stored in the JobEventStore.
   */
  private class JobEventProcessorRunnable implements Runnable {

    final RateLimiter _rateLimiter; // Maximum tasks per second
    volatile boolean _paused;

    JobEventProcessorRunnable(int tasksPerSecondLimit) {
      _rateLimiter = RateLimiter.create(tasksPerSecondLimit);
    }

    public void setPaused(final boolean paused) {
      _paused = paused;
    }

    @Override
    public void run() {
      int count = 0;
      int size = 0;
      try {
        if (_paused || jobEventStore.isEmpty()) {
          return;
        }

        size = jobEventStore.size();
        logger.debug("Found {} stored job events needing replay...", size);

        for (JobLogEvent event = jobEventStore.getHeadEvent(); event != null && !_paused; event = jobEventStore
            .getHeadEvent()) {

          _rateLimiter.acquire();
          processJobLogEvent(event);

          final JobLogEvent removedEvent = jobEventStore.removeHeadEvent();
          checkArgument(event.equals(removedEvent),
              "Removed event does not match the event just processed.  Processed: %s Removed: %s",
              event, removedEvent);
          count++;
        }

        logger.debug("Completed stored job event replay, processing {} events.", count);
      } catch (Throwable th) {
        logger.error("Error processing event store.  Processed {} of {} events:", count, size, th);
      }
    }
  }
}
