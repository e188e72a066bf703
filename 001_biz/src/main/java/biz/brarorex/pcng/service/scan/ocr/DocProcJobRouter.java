/*
 * Queues DocProc jobs and hands them one at a time to workers. enqueueJob adds to a synchronized
 * set. A single background thread sleeps a second whenever the set is empty; otherwise it takes
 * the highest-ordered job and passes it to the next available worker from the pool. A config
 * observer on the OCR mode restarts routing for on-premise mode and sets the termination flag
 * otherwise.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DocProcJobRouter {

	private static final Logger logger = LoggerFactory.getLogger(DocProcJobRouter.class);
	private static final int JOB_ROUTING_INTERVAL = 1000; // ms

	private final DocProcWorkerPool docProcWorkerPool;
	private final ApplicationLogManager applicationLogManager;
	/**
	 * Shared by callers of enqueueJob and the submitter thread; because it is a set, a job equal
	 * to one already queued is not added again.
	 */
	private final Set<DocProcJobMetaData> queuedJobs = Collections
			.synchronizedSet(new HashSet<DocProcJobMetaData>());
	/**
	 * Volatile so that a flag set by the observer or at shutdown is seen by the submitter thread
	 * on its next loop pass.
	 */
	private volatile boolean isJobRoutingTerminated;

	/**
	 * Has only one thread, so a routing loop submitted while another loop is still running waits
	 * until that loop returns.
	 */
	private final ExecutorService jobSubmitter = Executors.newSingleThreadExecutor(
			new ThreadFactoryBuilder()
					.setNameFormat("docproc-job-submitter")
					.build());

	DocProcJobRouter(final ConfigManager configManager, final DocProcWorkerPool docProcWorkerPool,
			final ApplicationLogManager applicationLogManager) {

		this.docProcWorkerPool = docProcWorkerPool;
		this.applicationLogManager = applicationLogManager;

		configManager.addConfigUpdateObserver("system.scan.ocr.mode", (cm, key) -> {
			if (DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.ON_PREM) {
				isJobRoutingTerminated = false;
				startJobRouting();
			} else {
				isJobRoutingTerminated = true;
			}
		}, true);
	}

	@PostConstruct
	private void startJobRouting() {

		jobSubmitter.execute(() -> {
			while (!isJobRoutingTerminated) {
				if (!queuedJobs.isEmpty()) {
					routeNextJob();
				} else {
					try {
						Thread.sleep(JOB_ROUTING_INTERVAL);
					} catch (InterruptedException e) {
						logger.info("Thread interrupted during job routing. Terminate current thread.");
						Thread.currentThread().interrupt();
					}
				}
			}
		});
	}

	@PreDestroy
	private void stopJobRouting() {

		logger.info("Stop DocProc job routing now...");
		isJobRoutingTerminated = true;
		jobSubmitter.shutdown();
	}

	private void routeNextJob() {

		final DocProcJobMetaData jobMetaData = dequeueJob();
		logger.debug("Query next available DocProc server for scan job '{}'", jobMetaData.getScanJob().getJobId());

		final Stopwatch started = Stopwatch.createStarted();
		final DocProcWorker worker = docProcWorkerPool.getNextAvailableWorker();

		logger.debug("DocProc job '{}' allocated worker: {}, elapsed: {}s",
				jobMetaData.getScanJob().getJobId(), worker, started.elapsed(TimeUnit.SECONDS));

		worker.submitDocProcJob(jobMetaData);
	}

	private DocProcJobMetaData dequeueJob() {

		DocProcJobMetaData nextJob;

		synchronized (queuedJobs) {
			// Throws IllegalStateException on an empty queue; the loop calls routeNextJob only
			// after it has seen the set non-empty.
			Preconditions.checkState(!queuedJobs.isEmpty(), "Can only de-queue if not empty.");
			// Collections.max iterates the set, which a synchronized set requires to happen under
			// its lock; the lock also makes the pick and the remove one step against concurrent
			// enqueues.
			nextJob = Collections.max(queuedJobs);
			queuedJobs.remove(nextJob);
			logger.debug("One job removed, queued job size: {}", queuedJobs.size());
		}

		return nextJob;
	}

	public void enqueueJob(final DocProcJobMetaData jobMetaData) {

		// When the pool knows no servers, the job is logged as an application error and dropped
		// without being queued.
		if (docProcWorkerPool.getDocProcServerRepository().getDocProcServers().isEmpty()) {
			applicationLogManager.logError(DocProcJobRouter.class, "DocProcJobRouter.no-self-hosted-servers",
					jobMetaData.getScanJob().getUsername(), jobMetaData.getScanJob().getDeviceName());
			return;
		}

		queuedJobs.add(jobMetaData);
		logger.debug("One job added, queued jobs size: {}", queuedJobs.size());
	}

	/**
	 * Returns the live synchronized set, so callers that iterate it must hold its lock.
	 */
	public Set<DocProcJobMetaData> getQueuedJobs() {

		return queuedJobs;
	}
}
