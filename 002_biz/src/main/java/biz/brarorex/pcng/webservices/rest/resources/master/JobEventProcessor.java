package biz.brarorex.pcng.webservices.rest.resources.master;

import biz.brarorex.pcng.domain.DomainDtoMarshaller;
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

/**
 * Manages the processing and job log events and the JobEventStore.
 */
public class JobEventProcessor
        implements InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(JobEventProcessor.class);
    private static final int JOB_STORE_POLL_INTERVAL = 120; // 120 seconds, every 2 minutes.
    private static final int DEFAULT_REPLAY_RATE_LIMIT = 5; // Items processed per second
    private static final int DEFAULT_MAX_LOGS_REPLAYED_DIRECTLY = 10;

    private final ServerConfig _serverConfig = ServerConfig.getInstance();
    /**
     * One worker thread, so scheduled and submitted replay runs never overlap and stored events
     * are handled one at a time. DiscardPolicy silently drops tasks submitted after shutdown
     * instead of throwing RejectedExecutionException.
     */
    private final ScheduledExecutorService _eventStoreWatcherExecutor =
            new ScheduledThreadPoolExecutor(1, (r -> new Thread(r,
                    "job-event-processor")),
                    new ThreadPoolExecutor.DiscardPolicy());

    private JobEventProcessorRunnable jobEventProcessorRunnable;

    private final JobEventStore jobEventStore;

    // Dependencies:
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

    @Nullable
    private JournaledEvent.ManagerPackage managers;
    /**
     * If null the rate limiting values take priority over processing all events directly when a job packet arrives.
     */
    @Nullable
    private final Boolean forceDirectMode;

    public JobEventProcessor() {
        // Null lets the size limit and the store state decide between direct and stored
        // processing.
        this(null);
    }

    public JobEventProcessor(@Nullable final Boolean forceDirectReplay) {
        this.forceDirectMode = forceDirectReplay;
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

    public void setUserCoordinator(UserCoordinator userCoordinator) {
        this.userCoordinator = userCoordinator;
    }

    public void setExtDeviceStateManager(final ExtDeviceStateManager extDeviceStateManager) {
        this.extDeviceStateManager = extDeviceStateManager;
    }

    public JobEventStore getJobEventStore() {
        return jobEventStore;
    }

    /**
     * Pause the job event consumer of the event store.
     */
    public void pause() {
        // Usable only after afterPropertiesSet on a master server; the runnable is created only
        // there.
        jobEventProcessorRunnable.setPaused(true);
    }

    /**
     * Resume the job event consumer and submit the job processor so that stored events are processed without
     * waiting for the next scheduled run.
     */
    public void resume() {
        jobEventProcessorRunnable.setPaused(false); // Start processing immediately
        _eventStoreWatcherExecutor.submit(jobEventProcessorRunnable);
    }

    /**
     * Initialise scheduled event store processing when in master mode.
     *
     * @throws Exception if the job store cannot be initialised.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        logger.debug("Initialise for server: {}", _serverConfig.getServerType());
        // All setters, including setPrintStatisticsUpdater, must have run by now; the package
        // captures the current references.
        managers = new JournaledEvent.ManagerPackage(configManager, userManager, accountManager,
                printerManager, printEventOperationsManager, printerUsageLogDAO, jobEventManager,
                userCoordinator, transactionHelper, extDeviceStateManager, printStatisticsUpdater);

        if (_serverConfig.getServerType().isMaster()) {
            EventBusImpl.getInstance().register(this);

            jobEventStore.init();
            // Initialise the processor runnable
            int replayRate = configManager.getInteger("system.job-replay-limit-rate", DEFAULT_REPLAY_RATE_LIMIT);
            jobEventProcessorRunnable = new JobEventProcessorRunnable(replayRate);
            // First run after 60 seconds, then every 120. On the single thread a long run delays
            // the next one rather than overlapping it.
            _eventStoreWatcherExecutor.scheduleAtFixedRate(jobEventProcessorRunnable,
                    60, JOB_STORE_POLL_INTERVAL, TimeUnit.SECONDS); // Delay the initial run of the event processing
        }
    }

    @Override
    public void destroy() throws Exception {
        // We don't need to send pending events anywhere, we will just get them on start up again.
        logger.debug("Shutdown for server: {}", _serverConfig.getServerType());
        _eventStoreWatcherExecutor.shutdown();

        if (_serverConfig.getServerType().isMaster()) {
            EventBusImpl.getInstance().unregister(this);
            jobEventProcessorRunnable.setPaused(true);
            _eventStoreWatcherExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            jobEventStore.close();
        }
    }

    /**
     * Process and store journaled events from a client server. The events are pre processed and then either processed
     * directly or added to the job event store. The job event store is used if the load on the server is greater than
     * can be handled and the events are stored for asynchronous processing when the load eases.
     *
     * @param serverUuid the server that is submitting the job data.
     * @param jobLogs    the job log information.
     */
    void processJobLogs(final String serverUuid, final DomainDtoMarshaller.JobLogs jobLogs) {
        // A missing event list is rejected with IllegalArgumentException; an empty list passes and
        // results in no processing.
        Preconditions.checkArgument(jobLogs.events != null, "No events present in submitted jobs packet");
        // Log information about the submissions
        Server server = getServerIfValid(serverUuid);
        final List<DomainDtoMarshaller.JobLogEvent> events = jobLogs.events;

        // Verify that this packet has not already been processed.
        if (StringUtils.isNotEmpty(jobLogs.uuid)) {
            // The UUID is recorded and committed before any event is handled. A resent packet with
            // the same UUID is skipped even if handling of the first copy fails later. Packets
            // with no UUID are never checked for duplicates.
            String eventUuid = jobEventStore.addJobLogEventUuid(serverUuid, jobLogs.uuid);
            jobEventStore.commit();
            if (StringUtils.equals(eventUuid, jobLogs.uuid)) {
                logger.debug("Job logs packet with UUID: {} was already processed by server: {}", eventUuid, server.getDisplayName());
                return;
            }
        }

        // Run the server side pre processing step for the events
        Iterator<DomainDtoMarshaller.JobLogEvent> it = events.listIterator();
        while (it.hasNext()) {
            DomainDtoMarshaller.JobLogEvent event = it.next();
            if (!event.getJournaledEvent().preProcess(event.method, jobLogs.offline, managers)) {
                // Events rejected by pre processing are removed from this packet
                it.remove();
            }
        }

        if (shouldProcessDirectly(jobLogs)) {
            logger.debug("{} job logs from server {} '{}' will be processed synchronously", events.size(), serverUuid, server.getDisplayName());
            // A SQL failure escapes here and the remaining events of the packet are not processed.
            events.forEach(this::processJobLogEvent);
        } else {
            logger.debug("{} job logs from server {} '{}' will be processed asynchronously at a later time", events.size(), serverUuid, server.getDisplayName());
            // Events are committed before the replay task is submitted so the worker thread can
            // see them.
            events.forEach(jobEventStore::add);
            jobEventStore.commit();

            // Submit a job processor task
            _eventStoreWatcherExecutor.submit(jobEventProcessorRunnable);
        }
        logger.debug("Finished submission of {} job log events", events.size());
    }


    private void processJobLogEvent(DomainDtoMarshaller.JobLogEvent jobLogEvent) {
        try {
            JournaledEvent event = jobLogEvent.getJournaledEvent();
            logger.debug("Process method {} for journaled event {}", jobLogEvent.method, event);
            event.process(jobLogEvent.method, managers);
        } catch (Throwable th) {
            // A SQL exception is rethrown so that processing of the event queue stops; any other
            // failure is logged and the event is discarded.
            if (DatabaseUtils.isSQLException(th)) {
                Throwables.throwIfUnchecked(th);
                throw new RuntimeException(th);
            } else {
                logger.error("Unable to process job log event - discarding.  JobLogEvent: {}", jobLogEvent, th);
            }
        }
    }

    /**
     * Check that the server is valid and present in the db.
     */
    private Server getServerIfValid(final String serverUuid) {
        Server server = serverManager.getServerByUuid(serverUuid);
        Preconditions.checkArgument(server != null && server.isEnabled() && !server.isDeleted(),
                "Job data from unknown, disabled or deleted server '%s': %s", serverUuid, server);
        return server;
    }

    /**
     * Should all events be processed directly as soon as they arrive. There are 2 ways that direct processing of journaled events can occur.
     * If there is a small number of jobs that have been submitted and there are no pending job log events needing replay
     * or :
     * The server is set to forceDirectMode = true.
     *
     * @param jobLogs the job logs that have been submitted.
     * @return true when the journal job event items should be processed on arrival/directly.
     */

    private boolean shouldProcessDirectly(final DomainDtoMarshaller.JobLogs jobLogs) {
        int maxDirectLogs = configManager.getInteger("system.job-replay-limit-synchronous", DEFAULT_MAX_LOGS_REPLAYED_DIRECTLY);
        // With forceDirectMode set, the size limit is ignored. With the default limit of 10 and no
        // forced mode, an 11-event packet is stored. This count is taken after pre-processing has
        // removed rejected events.
        boolean directReplayLimitExceeded = jobLogs.events.size() > maxDirectLogs && forceDirectMode == null;

        if (directReplayLimitExceeded) {
            logger.debug("Direct replay limit of {} items exceeded: {} job log events present", maxDirectLogs, jobLogs.events.size());
            return false;
        } else {
            return shouldProcessDirectly();
        }
    }

    private boolean shouldProcessDirectly() {
        if (forceDirectMode != null) {
            logger.debug("Running in forced replay only mode: forceDirectMode={}", forceDirectMode);
            return forceDirectMode;
        } else {
            // Direct processing waits for an empty store so a new packet is not handled ahead of
            // events still queued.
            return jobEventStore.isEmpty();
        }
    }

    public void setPrintStatisticsUpdater(final PrintStatisticsUpdater printStatisticsUpdater) {
        this.printStatisticsUpdater = printStatisticsUpdater;
    }

    /**
     * Rate limit the processing of the journaled events.
     */
    private class JobEventProcessorRunnable implements Runnable {
        final RateLimiter _rateLimiter;
        /**
         * Written by callers of pause and resume, read by the worker thread.
         */
        volatile boolean _paused;

        JobEventProcessorRunnable(int tasksPerSecondLimit) {
            _rateLimiter = RateLimiter.create(tasksPerSecondLimit);
        }

        /**
         * While paused, a run skips processing of the event store.
         */
        public void setPaused(final boolean paused) {
            _paused = paused;
        }

        @Override
        public void run() {
            int count = 0;
            int size = 0;
            try {
                if (!_paused && !jobEventStore.isEmpty()) {
                    size = jobEventStore.size();
                    logger.debug("Found {} stored job events needing replay...", size);
                    // The head is re-read on every pass, so events added during a run are also
                    // replayed before the run ends. Each event is removed only after processing,
                    // so an event can be processed again if removal never happens.
                    for (DomainDtoMarshaller.JobLogEvent event = jobEventStore.getHeadEvent(); event != null && !_paused; event =
                            jobEventStore.getHeadEvent()) {
                        // At the default of 5 permits per second, 100 stored events take about 20
                        // seconds to replay.
                        _rateLimiter.acquire();
                        processJobLogEvent(event);
                        final DomainDtoMarshaller.JobLogEvent removedEvent = jobEventStore.removeHeadEvent();
                        // A mismatch means the store changed under this loop; the exception ends
                        // the run and is logged below.
                        Preconditions.checkArgument(event.equals(removedEvent), "Removed event does not match the event just processed."
                                + "  Processed: %s Removed: %s", event,
                                removedEvent);
                        count++;
                    }
                    logger.debug("Completed stored job event replay, processing {} events.", count);
                }
            } catch (Throwable th) {
                // Catching everything here matters: a periodic task that throws is never run again
                // by a ScheduledExecutorService. A SQL failure lands here with the head event
                // still in the store, so it is replayed on a later run.
                logger.error("Error processing event store.  Processed {} of {} events:", count, size, th);
            }
        }
    }

}
