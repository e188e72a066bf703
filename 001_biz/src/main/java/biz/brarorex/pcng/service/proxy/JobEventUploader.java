/*
 * On a site server, a single background thread periodically uploads job log journal entries saved
 * while offline to the parent and deletes them locally once sent. afterPropertiesSet schedules the
 * task. Each run checks that the site is online and loads the saved entries. It then repeatedly
 * asks the parent how many entries it will accept, uploads that many, deletes those in small
 * transactions and pauses between rounds. Entries are removed only after their upload call
 * returns, so anything not sent stays in the journal for a later run; destroy shuts the executor
 * down.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.JobLogJournal;
import biz.brarorex.pcng.persistence.JobLogJournalDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.util.EventBusImpl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Profile;

/**
 * On sites: periodically scans for offline jobs in the database and performs
 * uploads to the parent.
 */

@Profile("siteServer")
public class JobEventUploader implements InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(JobEventUploader.class);

    /**
     * The first run starts 3 seconds after scheduling, and the same delay is the pause between
     * upload rounds within one run.
     */
    private static final int UPLOAD_DELAY_SECS = 3;
    private static final int UPLOAD_INTERVAL_SECS = 10;
    /**
     * Uploaded entries are deleted in transactions of at most this many, e.g. 23 entries become
     * three transactions of 10, 10 and 3.
     */
    private static final int DELETE_TRANSACTION_SIZE = 10;

    private JobLogJournalDAO _jobLogJournalDAO;
    private JobEventManagerProxy _jobEventManagerProxy;
    private ServerStateManager _serverStateManager;
    private TransactionHelper _transactionHelper;

    private final ServerConfig _serverConfig = ServerConfig.getInstance();
    /**
     * One thread, so runs never overlap; the discard policy silently drops tasks handed to the
     * executor after shutdown.
     */
    private final ScheduledExecutorService _jobEventUploaderService = new ScheduledThreadPoolExecutor(1, //
            new ThreadFactoryBuilder().setNameFormat("job-event-uploader").build(),
            new ThreadPoolExecutor.DiscardPolicy());

    public JobEventUploader() {
    }

    @Override
    public void afterPropertiesSet() {
        if (_serverConfig.getServerType().isSite()) {
            // Fixed delay means the next run starts 10 seconds after the previous one finishes,
            // however long an upload takes.
            _jobEventUploaderService.scheduleWithFixedDelay(() -> {
                if (_serverStateManager.getServerState().isSiteOnline()) {
                    try {
                        // Every Throwable is caught because a scheduled task that throws has its
                        // later executions suppressed, which would stop uploads for good.
                        uploadOfflineJobLogs();
                    } catch (Throwable th) {
                        logger.error("Error uploading offline jobs: {}", th.getMessage(), th);
                    }
                } else {
                    logger.debug("Skipping job event upload whilst offline");
                }
            }, UPLOAD_DELAY_SECS, UPLOAD_INTERVAL_SECS, TimeUnit.SECONDS);
        }
    }

    @Override
    public void destroy() {
        if (_serverConfig.getServerType().isSite()) {
            EventBusImpl.getInstance().unregister(this);
        }
        _jobEventUploaderService.shutdown();
    }

    /**
     * The DAO is passed 1000, and an empty result ends the run at once. The loop stops when the
     * parent accepts none in a round, when all entries are sent, or when the site goes offline
     * between rounds.
     */
    void uploadOfflineJobLogs() {
        List<JobLogJournal> jobs = _jobLogJournalDAO.getSavedLogs(1000);
        logger.debug("{} offline jobs ready for upload to server: {}",
                jobs.size(), _serverConfig.getPrimaryServerAddress());

        if (jobs.isEmpty()) {
            return;
        }

        List<JobLogJournal> jobsRemaining = Lists.newArrayList(jobs);
        List<JobLogJournal> jobsUploaded;
        do {
            // Checked before every round because a run with several rounds and pauses can outlast
            // the online state seen when the run started.
            if (_serverStateManager.getServerState().isSiteOffline()) {
                logger.debug("Halting job upload with {} of {} jobs remaining, due to server going offline",
                        jobsRemaining.size(), jobs.size());
                return;
            }

            // Deletion follows the upload, so if the upload throws nothing is deleted and the same
            // entries are retried on a later run.
            jobsUploaded = uploadOfflineJobLogs(jobsRemaining);
            deleteJobsFromDatabase(jobsUploaded);

            // Removes by equality; e.g. 25 entries with 10 approved leave 15 for the next round
            // after the pause.
            jobsRemaining.removeAll(jobsUploaded);

            if (!jobsRemaining.isEmpty()) {
                logger.debug("Waiting {}s before continuing upload...", UPLOAD_DELAY_SECS);
                Uninterruptibles.sleepUninterruptibly(UPLOAD_DELAY_SECS, TimeUnit.SECONDS);
            }
        } while (!(jobsUploaded.isEmpty() || jobsRemaining.isEmpty()));

        logger.info("Finished uploading of {} offline jobs", jobs.size());
    }

    private void deleteJobsFromDatabase(final List<JobLogJournal> jobsUploaded) {
        List<List<JobLogJournal>> segments = Lists.partition(jobsUploaded, DELETE_TRANSACTION_SIZE);
        for (List<JobLogJournal> segment : segments) {
            _transactionHelper.runInTransaction((Runnable) () -> segment.forEach(_jobLogJournalDAO::delete));
        }
    }

    /**
     * The parent answers uploadStart with how many entries it will take. The first that many are
     * sent in one call tagged with a fresh random UUID, and only those are returned, so the caller
     * deletes just them.
     */
    private List<JobLogJournal> uploadOfflineJobLogs(final List<JobLogJournal> logs) {
        int limit = _jobEventManagerProxy.uploadStart(logs.size());

        logger.debug("Server approved upload of {} out of {} jobs", limit, logs.size());

        List<JobLogJournal> jobsToUpload =
                logs.stream().limit(limit).collect(Collectors.toList());

        Stopwatch stopwatch = Stopwatch.createStarted();

        _jobEventManagerProxy.uploadJobLogsFromEvents(
                UUID.randomUUID().toString(), true,
                jobsToUpload.stream()
                        .map(DomainDtoMarshaller.JobLogEvent::new)
                        .collect(Collectors.toList())
        );

        stopwatch.stop();

        logger.debug("Uploaded {} offline jobs to application server in {}ms, {} jobs remaining",
                jobsToUpload.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS), logs.size() - limit);
        return jobsToUpload;
    }

    public void setJobLogJournalDAO(final JobLogJournalDAO jobLogJournalDAO) {
        _jobLogJournalDAO = jobLogJournalDAO;
    }

    public void setJobEventManagerProxy(final JobEventManagerProxy proxyImpl) {
        _jobEventManagerProxy = proxyImpl;
    }

    public void setServerStateManager(ServerStateManager serverStateManager) {
        _serverStateManager = serverStateManager;
    }

    public void setTransactionHelper(final TransactionHelper transactionHelper) {
        _transactionHelper = transactionHelper;
    }
}
