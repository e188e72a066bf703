/*
 * Receives batches of job log events sent by other servers and either applies each event at once
 * or persists it to the shared job event store for later replay. processJobLogs first rejects
 * packets from unknown, disabled or deleted servers and packets whose UUID was seen before. It
 * then runs each event's pre-process step and picks direct or deferred handling. Deferred events
 * are replayed in store order by one runnable on a single-thread scheduler, throttled by a rate
 * limiter and stopped by a volatile pause flag. afterPropertiesSet must run before any processing,
 * and the runnable and schedule exist only on a primary server.
 */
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

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.RateLimiter;
import com.papercut.server.lang.service.TransactionHelper;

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
    private final static Logger logger = LoggerFactory.getLogger(JobEventProcessor.class);
    /**
     * The server type read here decides in both afterPropertiesSet and destroy whether the store,
     * event bus registration and replay schedule are set up and torn down.
     */
    private final ServerConfig _serverConfig = ServerConfig.getInstance();

    /**
     * Seconds between scheduled replay runs; the first run starts 60 seconds after initialisation.
     */
    private static final int JOB_STORE_POLL_INTERVAL = 120;
    /**
     * Permits per second for the replay rate limiter, so with the default 5 at most about five
     * stored events are replayed each second.
     */
    private static final int DEFAULT_REPLAY_RATE_LIMIT = 5;
    /**
     * A packet holding more events than this, counted after pre-processing, is always stored for
     * deferred replay unless a forced mode is set.
     */
    private static final int DEFAULT_MAX_LOGS_REPLAYED_DIRECTLY = 10;

    /**
     * With one thread, replay runs never overlap, whether scheduled or submitted. Tasks rejected
     * after shutdown are silently dropped by the discard policy rather than raising an exception.
     */
    private final ScheduledExecutorService _eventStoreWatcherExecutor = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "job-event-processor"), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Created only in afterPropertiesSet on a primary server, so pause, resume and deferred
     * submission require that to have run there.
     */
    private JobEventProcessorRunnable jobEventProcessorRunnable;
    /**
     * Singleton store shared with every other user of JobEventStore.getInstance().
     */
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
     * Null until afterPropertiesSet builds it; every pre-process and process call receives this
     * same bundle of services.
     */
    @Nullable
    private JournaledEvent.ManagerPackage managers;

    // Null is the default, in which case the processing mode is chosen from the
    // state of the job event store and the direct replay limit.
    @Nullable
    private final Boolean forceDirectMode;

    /**
     * Leaves forceDirectMode null, so the mode is decided per packet from the limit and the store
     * state.
     */
    public JobEventProcessor() {
        this(null);
    }

    // Allows forced direct replay mode to be configured
    public JobEventProcessor(@Nullable Boolean forceDirectReplay) {
        forceDirectMode = forceDirectReplay;
        jobEventStore = JobEventStore.getInstance();
    }

    public void setUserManager(final UserManager userManager) {
        this.userManager = userManager;
    }

    public void setAccountManager(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    public void setPrinterManager(final PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    public void setConfigManager(final ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void setJobEventManager(final JobEventManager jobEventManager) {
        this.jobEventManager = jobEventManager;
    }

    public void setPrintEventOperationsManager(final PrintEventOperationsManager printEventOperationsManager) {
        this.printEventOperationsManager = printEventOperationsManager;
    }

    public void setPrinterUsageLogDAO(final PrinterUsageLogDAO printerUsageLogDAO) {
        this.printerUsageLogDAO = printerUsageLogDAO;
    }

    public void setServerManager(final ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public void setTransactionHelper(final TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    public void setUserCoordinator(final UserCoordinator userCoordinator) {
        this.userCoordinator = userCoordinator;
    }

    public void setExtDeviceStateManager(final ExtDeviceStateManager extDeviceStateManager) {
        this.extDeviceStateManager = extDeviceStateManager;
    }
    @Autowired
    public void setApplicationEventPublisher(final ApplicationEventPublisher applicationEventPublisher){
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public JobEventStore getJobEventStore() {
        return jobEventStore;
    }

    /**
     * The replay loop checks the flag before each event, so a run in progress stops after the
     * event it is handling.
     */
    public void pause() {
        jobEventProcessorRunnable.setPaused(true);
    }

    /**
     * Submitting at once starts a replay of any backlog without waiting up to 120 seconds for the
     * next scheduled run.
     */
    public void resume() {
        jobEventProcessorRunnable.setPaused(false);
        _eventStoreWatcherExecutor.submit(jobEventProcessorRunnable);
    }

    /**
     * The manager package is built on every server type, because processJobLogs needs it whether
     * or not replay is scheduled.
     */
    @Override
    public void afterPropertiesSet() {
        logger.debug("Initialise for server: {}", _serverConfig.getServerType());

        managers = new JournaledEvent.ManagerPackage(configManager, userManager, accountManager, printerManager, printEventOperationsManager, printerUsageLogDAO, jobEventManager, userCoordinator, transactionHelper, extDeviceStateManager, printStatisticsUpdater, applicationEventPublisher);

        if (_serverConfig.getServerType().isPrimary()) {
            EventBusImpl.getInstance().register(this);

            jobEventStore.init();

            // Regardless of job processing mode, we always instantiate the job log processing runnable
            // so that stored job logs are replayed periodically.
            int replayRate = configManager.getInteger("system.job-replay-limit-rate", DEFAULT_REPLAY_RATE_LIMIT);
            jobEventProcessorRunnable = new JobEventProcessorRunnable(replayRate);
            // Fixed rate on a single thread means a long run delays the following runs instead of
            // running alongside them.
            _eventStoreWatcherExecutor.scheduleAtFixedRate(jobEventProcessorRunnable, 60, JOB_STORE_POLL_INTERVAL, TimeUnit.SECONDS);
        }
    }

    @Override
    public void destroy() {
        logger.debug("Shutdown for server: {}", _serverConfig.getServerType());

        // Shutting down first stops further scheduled runs, and later submits are discarded; a run
        // already in progress carries on.
        _eventStoreWatcherExecutor.shutdown();

        if (_serverConfig.getServerType().isPrimary()) {
            EventBusImpl.getInstance().unregister(this);
            // Pausing makes a run in progress exit after its current event, so the unbounded wait
            // below ends promptly.
            jobEventProcessorRunnable.setPaused(true);
            try {
                _eventStoreWatcherExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt status; the store is still closed below.
                Thread.currentThread().interrupt();
            }
            // Closed only after the executor has terminated, so no replay can touch a closed
            // store.
            jobEventStore.close();
        }
    }
    /**
     * Database failures while applying an event propagate out of this method and leave the
     * remaining events of a direct batch unapplied. The checks below throw
     * IllegalArgumentException for a packet with no event list or from an invalid server.
     */
    void processJobLogs(final String serverUuid, final JobLogs jobLogs) {
        Preconditions.checkArgument(jobLogs.events != null, "No events present in submitted jobs packet");

        // The server is needed only for its display name in logs; the lookup exists to reject the
        // packet early.
        final Server server = getServerIfValid(serverUuid);

        final List<JobLogEvent> events = jobLogs.events;
        // When the sending server specifies a UUID for this job logs packet,
        // before adding to the store, we need to check if the packet may have
        // been received before (i.e. this is a repeat) and if so discard it.
        if (StringUtils.isNotEmpty(jobLogs.uuid)) {
            String eventUuid = jobEventStore.addJobLogEventUuid(serverUuid, jobLogs.uuid);
            // Committed at once, so the UUID is recorded even if applying the events later fails.
            jobEventStore.commit();

            // The store's returned UUID matching the packet's own is taken as a repeat, and the
            // whole packet is then dropped before pre-processing.
            if (StringUtils.equals(eventUuid, jobLogs.uuid)) {
                logger.debug("Job logs packet with UUID: {} was already processed by server: {}", eventUuid, server.getDisplayName());
                return;
            }
        }

        // Server-side pre-process (i.e. validate / populate / standardise) data
        // prior to adding to the JobEventStore.  During the pre-process stage,
        // we may opt to discard the event entirely.
        events.removeIf(jobLogEvent -> !jobLogEvent.getJournaledEvent().preProcess(jobLogEvent.method, jobLogs.offline, managers));

        // Decided after filtering, so with the default limit of 10, a packet of 12 events with 3
        // discarded leaves 9 and can still be applied directly.
        boolean processDirectly = shouldProcessDirectly(jobLogs);

        // Direct mode uses the caller's thread, and any event that fails with a non-database error
        // is logged and lost rather than stored.
        if (processDirectly) {
            logger.debug("{} job logs from server {} '{}' will be processed synchronously", events.size(), serverUuid, server.getDisplayName());
            // Process the events while we hold onto the received set
            events.forEach(this::processJobLogEvent);
        } else {
            logger.debug("{} job logs from server {} '{}' will be processed asynchronously at a later time", events.size(), serverUuid, server.getDisplayName());
            // For delayed processing, add all the received events into the store and commit
            events.forEach(jobEventStore::add);
            // Commit precedes the submit below so the replay run sees the new events.
            jobEventStore.commit();

            // Notify the processor that there is work to be done
            _eventStoreWatcherExecutor.submit(jobEventProcessorRunnable);
        }

        logger.debug("Finished submission of {} job log events", events.size());
    }

    /**
     * Used by both direct processing and replay. A database error escapes the catch as an
     * unchecked exception, while any other Throwable only produces an error log.
     */
    private void processJobLogEvent(final JobLogEvent jobLogEvent) {
        try {
            final JournaledEvent event = jobLogEvent.getJournaledEvent();

            logger.debug("Process method {} for journaled event {}", jobLogEvent.method, event);

            event.process(jobLogEvent.method, managers);

        } catch (Throwable th) {
            // Database errors are propagated; any other failure discards the event
            if (DatabaseUtils.isSQLException(th)) {
                Throwables.throwIfUnchecked(th);

                // Wrap and re-throw checked exceptions.
                throw new RuntimeException(th);
            }

            logger.error("Unable to process job log event - discarding.  JobLogEvent: {}", jobLogEvent, th);
        }
    }

    /**
     * Throws IllegalArgumentException when the server is missing, disabled or deleted, so callers
     * always get a non-null usable server.
     */
    private Server getServerIfValid(final String serverUuid) {
        Server server = serverManager.getServerByUuid(serverUuid);
        checkArgument(server != null && server.isEnabled() && !server.isDeleted(),
                "Job data from unknown, disabled or deleted server '%s': %s", serverUuid, server);

        return server;
    }

    private boolean shouldProcessDirectly(final JobLogs jobLogs) {
        int maxDirectLogs = configManager.getInteger("system.job-replay-limit-synchronous", DEFAULT_MAX_LOGS_REPLAYED_DIRECTLY);

        // A forced mode overrides the limit: with forceDirectMode false or true, even 50 events
        // follow that setting.
        boolean directReplayLimitExceeded = (jobLogs.events.size() > maxDirectLogs) && (forceDirectMode == null);

        if (directReplayLimitExceeded) {
            logger.debug("Direct replay limit of {} items exceeded: {} job log events present",
                    maxDirectLogs, jobLogs.events.size());
            return false;
        }

        return shouldProcessDirectly();
    }

    /**
     * Without a forced mode, events are applied directly only while the store is empty, so new
     * events queue behind any backlog rather than being applied ahead of it.
     */
    private boolean shouldProcessDirectly() {
        if (forceDirectMode != null) {
            // The JobEventProcessor can be forced into 'direct mode', in which
            // case new job events should be processed synchronously, or forced
            // into deferred mode in which case new job events should always be
            // persisted and queued for processing asynchronously.
            logger.debug("Running in forced replay only mode: forceDirectMode={}", forceDirectMode);
            return forceDirectMode;
        } else {
            // In normal operation, job events will be processed synchronously if
            // the job event store is empty, or asynchronously if jobs are present.
            return jobEventStore.isEmpty();
        }
    }

    public void setPrintStatisticsUpdater(PrintStatisticsUpdater printStatisticsUpdater) {
        this.printStatisticsUpdater = printStatisticsUpdater;
    }

    /**
     * Drains the job event store from its head, applying and then removing one event at a time,
     * and is run both on the fixed schedule and on demand after deferred submissions and resume.
     */
    private class JobEventProcessorRunnable implements Runnable {

        final RateLimiter _rateLimiter;
        /**
         * Volatile so a pause set by another thread is seen by the replay thread on its next loop
         * check.
         */
        volatile boolean _paused;

        JobEventProcessorRunnable(final int tasksPerSecondLimit) {
            _rateLimiter = RateLimiter.create(tasksPerSecondLimit);
        }

        public void setPaused(boolean paused) {
            this._paused = paused;
        }

        /**
         * The outer catch swallows every Throwable, which keeps the periodic schedule alive, since
         * a scheduled executor drops later runs of a task that throws.
         */
        @Override
        public void run() {

            int count = 0;
            int size = 0;
            try {
                if (!_paused && !jobEventStore.isEmpty()) {
                    // Snapshot used only for the error and debug messages; events added during the
                    // run are still drained, because the loop rereads the head each time.
                    size = jobEventStore.size();

                    logger.debug("Found {} stored job events needing replay...", size);

                    JobLogEvent event = jobEventStore.getHeadEvent();
                    while (event != null && !_paused) {
                        // Blocks as needed to hold replay to the configured events per second.
                        _rateLimiter.acquire();

                        // If this throws a database error the event is not removed, so it stays at
                        // the head and is retried on the next run.
                        processJobLogEvent(event);

                        // Remove event from store only after it has been processed.
                        JobLogEvent removedEvent = jobEventStore.removeHeadEvent();
                        // A mismatch throws IllegalArgumentException, which ends this run through
                        // the outer catch.
                        checkArgument(event.equals(removedEvent),
                                "Removed event does not match the event just processed.  Processed: %s Removed: %s", event, removedEvent);

                        ++count;

                        event = jobEventStore.getHeadEvent();
                    }
                    logger.debug("Completed stored job event replay, processing {} events.", count);
                }
            } catch (Throwable th) {
                logger.error("Error processing event store.  Processed {} of {} events:", count, size, th);
            }
        }
    }
}
