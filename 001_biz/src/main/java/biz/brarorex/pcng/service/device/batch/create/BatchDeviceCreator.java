/*
 * Runs batch device creation jobs one at a time and hands finished jobs to a poller. createJob
 * builds a job from the request parameters and this service's injected collaborators. runJob
 * claims the single running slot, runs the job on the calling thread and then queues it as
 * completed, and pollLatestCompletedJobs drains that queue. The running slot and the completed
 * queue use different locks, so polling never waits on a job in progress.
 */
package biz.brarorex.pcng.service.device.batch.create;

import biz.brarorex.pcng.ext.device.ExtDeviceManager;

import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.UserLocaleManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service(value = "batchDeviceCreator")
public class BatchDeviceCreator {
    private static final Logger logger = LoggerFactory.getLogger(BatchDeviceCreator.class);

    /**
     * Finished jobs in completion order. It is guarded by its own monitor rather than by this
     * service's lock, and pollLatestCompletedJobs empties it.
     */
    private final Queue<BatchDeviceCreationJob> completedJobs = new LinkedList<>();

    /**
     * The job currently inside runJob, or null. It is volatile so the unlocked check in createJob
     * sees a value set by another thread.
     */
    private volatile BatchDeviceCreationJob runningJob;

    private final ApplicationContext applicationContext;
    private final ExtDeviceManager extDeviceManager;
    private final ConfigManager configManager;
    private final UserLocaleManager userLocaleManager;

    @Autowired
    public BatchDeviceCreator(ApplicationContext applicationContext,
                              ExtDeviceManager extDeviceManager,
                              ConfigManager configManager,
                              UserLocaleManager userLocaleManager) {
        this.applicationContext = applicationContext;
        this.extDeviceManager = extDeviceManager;
        this.userLocaleManager = userLocaleManager;
        this.configManager = configManager;
    }

    /**
     * Only builds the job: it neither starts it nor reserves the running slot, so runJob repeats
     * the check before running. If neither a CSV path nor a JSON string is set, nothing is logged
     * and the job is still created.
     */
    public BatchDeviceCreationJob createJob(final BatchDeviceCreationTaskStatus taskStatus, final BatchDeviceCreationJobParameters parameters) {
        if (runningJob != null) {
            logger.error("Cannot create a new batch device creation job, already running run a job with id:{}", runningJob.getJobId());
            throw new IllegalStateException("Cannot create a new batch device creation job, already running a job");
        }
        if (parameters.getCsvPath() != null) {
            logger.debug("Adding a batch device creation job for csv from the server command: {}", parameters.getCsvPath());
        } else if (parameters.getFileJsonString() != null) {
            logger.debug("Adding a batch device creation job through the Fleet Deploy Wizard");
        }
        final BatchDeviceCreationJob job = new BatchDeviceCreationJob(taskStatus, applicationContext, parameters, extDeviceManager, configManager, userLocaleManager);
        logger.debug("Batch device creation job created successfully: {}", job);
        return job;
    }

    public void runJob(final BatchDeviceCreationJob job) {
        // The check and the claim happen under one lock so two concurrent callers cannot both
        // start; the second gets IllegalStateException.
        synchronized (this) {
            if (runningJob != null) {
                logger.error("Cannot start a new batch device creation job, already running run a job with id:{}", runningJob.getJobId());
                throw new IllegalStateException("Cannot start new batch device creation job, already running run a job");
            }
            runningJob = job;
        }

        logger.debug("Kicking off batch device creation job:{}", job);
        try {
            job.run();
        } finally {
            runningJob = null;
        }
        logger.debug("Completed batch device creation job:{}", job);
        synchronized (completedJobs) {
            completedJobs.add(job);
        }
    }

    /**
     * Removes and returns the queued jobs in FIFO order, so each completed job is returned once.
     * Returns an empty list when no job has finished since the last call.
     */
    public List<BatchDeviceCreationJob> pollLatestCompletedJobs() {
        List<BatchDeviceCreationJob> latestCompletedJobs = new ArrayList<>();
        synchronized (completedJobs) {
            while (completedJobs.peek() != null) {
                latestCompletedJobs.add(completedJobs.poll());
            }
        }

        return latestCompletedJobs;
    }
}
