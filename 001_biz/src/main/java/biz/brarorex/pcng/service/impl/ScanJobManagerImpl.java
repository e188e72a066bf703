/*
 * Keeps scan jobs in a JobEventStore and moves each one from creation to delivery and then
 * clean-up. createJob builds the job with its fields, its task and a per-job log file, and addFile
 * streams scanned files into the job directory. completeJob either cancels the job or passes it to
 * a bounded delivery executor, which merges and rotates files, marks the job IN_PROGRESS and sends
 * it to document processing or straight to the delivery manager. Results return through
 * updateJobDeliveryResults, docProcSucceed or docProcFailed, which set the final status, notify
 * the user, detach the job log, archive and move the job directory, and schedule removal from the
 * store. Every state change locks the ScanJob instance and then persists it with putScanJob
 * followed by commit. On the first SystemStarted event, stored IN_PROGRESS jobs are resubmitted
 * and all other stored jobs are removed.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.delivery.DeliveryUtils;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.JobEventStore;
import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.domain.ScanJobTask;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.JobDefinition;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.ScanDeliveryManager;
import biz.brarorex.pcng.service.ScanJobAddFileResult;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.ImageFileMerger;
import biz.brarorex.pcng.service.scan.ProviderJobSettings;
import biz.brarorex.pcng.service.scan.ocr.DocProcJobMetaData;
import biz.brarorex.pcng.service.scan.ocr.DocProcJobSettings;
import biz.brarorex.pcng.service.scan.ocr.DocProcJobSubmitter;
import biz.brarorex.pcng.service.util.ScanEventRetrofitUtils;
import biz.brarorex.pcng.util.Messages;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ClockwiseRotationEnum;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanActionField;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.ScanStatusEnum;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import mediautil.image.jpeg.LLJTran;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.RegexFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccessStreamCache;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * See {@link ScanJobManager}.
 */
@Service
public class ScanJobManagerImpl implements ScanJobManager, DocProcJobSubmitter.DocProcResultNotifier {
	private static final Logger logger = LoggerFactory.getLogger(ScanJobManagerImpl.class);

	/**
	 * Memory limit for PDFBox while a PDF is loaded in rotatePdf. 10 * 1024 = 10240 bytes are held
	 * in memory, and setupMixed sends anything beyond that to a scratch file, so a large scanned
	 * PDF is not held whole on the heap.
	 */
	private static final int PDF_LOAD_MAX_MEMORY_BYTES = 10 * 1024; // 10 KB

	private final ApplicationLogManager applicationLogManager;

	private final ConfigManager configManager;

	private final CreditUtilities creditUtilities;

	private final NotificationManager notificationManager;

	private final PrinterManager printerManager;

	private final ScanActionManager scanActionManager;

	private final ScanDeliveryManager scanDeliveryManager;

	private final ScanArchiveManager scanArchiveManager;

	private final TransactionHelper transactionHelper;

	private final UserManager userManager;

	private final DocProcJobSubmitter docProcJobSubmitter;

	private final ImageFileMerger imageFileMerger;

	private final PrinterUsageLogDAO printerUsageLogDAO;

	/**
	 * Passed into every ScanJob that createJob builds, so each job takes its time values from the
	 * system default zone.
	 */
	private final Clock clock = Clock.systemDefaultZone();

	/**
	 * Marker field that only the test-scan path adds. When it is present in a job's field set,
	 * generateScanJobId prefixes the ID with "test-". That prefix later makes archiveScanJob skip
	 * the job and addMoveFilesTask delete its directory instead of backing it up.
	 */
	private static final ScanActionField TEST_SCAN_ACTION_FIELD = new ScanActionField(
			"test.scan.job", false, "test_field", "Y");

	/**
	 * Device name stored in the job when the printer lookup for the device ID returns null.
	 */
	private static final String UNKNOWN_DEVICE_NAME = "UNKNOWN";

	/**
	 * createJobAppender and clear both build the appender name from this prefix plus the job ID.
	 * clear finds the appender to detach only if the two names match exactly.
	 */
	private static final String JOB_FILE_LOGGER_PREFIX = "JobFileLogger-";

	/**
	 * 4 hours = 14400 seconds. This is how long a finished, cancelled or failed job stays in the
	 * event store, and so stays visible to getStatus, before the removal task runs.
	 */
	private static final long DEFAULT_SCAN_JOB_REMOVAL_DELAY = TimeUnit.HOURS.toSeconds(4);

	/**
	 * Single source of job state. Every public method looks jobs up here through getJobOrThrow and
	 * writes them back through persistScanJobWithOptions.
	 */
	private final JobEventStore eventStore;
	/**
	 * In the production constructor this has one daemon thread. Startup resubmission, delayed
	 * removals, archive-status updates and file moves therefore run one at a time, in order of
	 * when they become due.
	 */
	private final ScheduledExecutorService asyncScanTasksExecutor;
	/**
	 * Runs startDelivering for each job. In the production constructor its SynchronousQueue holds
	 * no waiting tasks, so each execute needs an idle or new thread, or it is rejected.
	 */
	private final ExecutorService scanJobDeliveryExecutor;

	/**
	 * Per-job log written by the appender from createJobAppender. It sits in the job directory and
	 * is moved or deleted with that directory.
	 */
	private static final String JOBLOG_FILENAME = "joblog.txt";

	/**
	 * Takes the executors and event store as arguments instead of creating them, so callers
	 * control threading and storage.
	 */
	@VisibleForTesting
	ScanJobManagerImpl(ApplicationLogManager applicationLogManager,
	                   ConfigManager configManager,
	                   CreditUtilities creditUtilities,
	                   NotificationManager notificationManager,
	                   PrinterManager printerManager,
	                   ScanActionManager scanActionManager,
	                   ScanDeliveryManager scanDeliveryManager,
	                   ScanArchiveManager scanArchiveManager,
	                   TransactionHelper transactionHelper,
	                   UserManager userManager,
	                   DocProcJobSubmitter docProcJobSubmitter,
	                   ImageFileMerger imageFileMerger,
	                   PrinterUsageLogDAO printerUsageLogDAO,
	                   ScheduledExecutorService asyncScanTasksExecutor,
	                   ExecutorService scanJobDeliveryExecutor,
	                   JobEventStore eventStore) {

		this.applicationLogManager = applicationLogManager;
		this.configManager = configManager;
		this.creditUtilities = creditUtilities;
		this.notificationManager = notificationManager;
		this.printerManager = printerManager;
		this.scanActionManager = scanActionManager;
		this.scanDeliveryManager = scanDeliveryManager;
		this.scanArchiveManager = scanArchiveManager;
		this.transactionHelper = transactionHelper;
		this.userManager = userManager;
		this.docProcJobSubmitter = docProcJobSubmitter;
		this.imageFileMerger = imageFileMerger;
		this.printerUsageLogDAO = printerUsageLogDAO;
		this.asyncScanTasksExecutor = asyncScanTasksExecutor;
		this.scanJobDeliveryExecutor = scanJobDeliveryExecutor;
		this.eventStore = eventStore;
	}

	@Autowired
	public ScanJobManagerImpl(ApplicationLogManager applicationLogManager,
							  ConfigManager configManager,
							  CreditUtilities creditUtilities,
							  NotificationManager notificationManager,
							  PrinterManager printerManager,
							  ScanActionManager scanActionManager,
							  ScanDeliveryManager scanDeliveryManager,
							  ScanArchiveManager scanArchiveManager,
							  TransactionHelper transactionHelper,
							  UserManager userManager,
							  DocProcJobSubmitter docProcJobSubmitter,
							  ImageFileMerger imageFileMerger,
							  PrinterUsageLogDAO printerUsageLogDAO) {

		// Builds the production executors. The delivery pool has 0 core threads and a maximum
		// taken from config (default 500), and idle threads end after 60 seconds. With the default
		// limit and 500 deliveries running, the 501st execute throws RejectedExecutionException,
		// which deliver catches and logs.
		this(applicationLogManager, configManager, creditUtilities, notificationManager,
				printerManager, scanActionManager, scanDeliveryManager, scanArchiveManager,
				transactionHelper, userManager, docProcJobSubmitter, imageFileMerger,
				printerUsageLogDAO,
				Executors.newScheduledThreadPool(1,
						new ThreadFactoryBuilder()
								.setDaemon(true)
								.setNameFormat("scan-job-tasks-%d")
								.build()

				),

				new ThreadPoolExecutor(0, configManager.getIntegerWithDefault("system.scan.max-thread-for-delivery", 500),
						60L, TimeUnit.SECONDS,
						new SynchronousQueue<>(),
						new ThreadFactoryBuilder()
								.setDaemon(true)
								.setNameFormat("scan-job-delivery-tasks-%d")
								.build()
				),

				JobEventStore.getInstance()
		);
	}

	/**
	 * Ensures stored jobs are scheduled for resubmission only on the first SystemStarted event
	 * this instance handles.
	 */
	private final AtomicBoolean handledStartUpEvent = new AtomicBoolean(false);

	@EventListener
	public void handleStartUpEvent(Events.SystemStarted event) {
		if (!handledStartUpEvent.get()) {
			logger.debug("Handling system started event {} to execute stored jobs.", event);
			// Resubmission runs 5 seconds later on the async executor, so the event listener
			// returns at once and does not run stored deliveries on the event thread.
			asyncScanTasksExecutor.schedule(this::executeStoredJobs, 5, TimeUnit.SECONDS);
			handledStartUpEvent.set(true);
		}
	}

	/**
	 * Runs each stored job under a thread name that carries its job ID. If one job throws, that
	 * job is scheduled for immediate removal and the loop continues with the next. A
	 * RuntimeException from reading the store itself is logged and rethrown. The old name is
	 * restored in finally because the executor thread is shared with other scheduled tasks.
	 */
	private void executeStoredJobs() {
		Thread currentThread = Thread.currentThread();
		String oldName = currentThread.getName();
		try {
			Set<String> scanJobIds = eventStore.getScanJobs();
			if (CollectionUtils.isNotEmpty(scanJobIds)) {
				for (String jobId : scanJobIds) {
					try {
						currentThread.setName("scan-job-executing-stored-jobs-" + jobId);
						executeStoredJob(jobId);
					} catch (Exception e) {
						logger.warn("Stored job with id {} failed to execute and will be removed.", jobId, e);
						addRemoveScanJobTask(jobId, 0);
					}
				}
			}
		} catch (RuntimeException e) {
			logger.error("Stored job execution critically failed. Job event store may be corrupted.", e);
			throw e;
		} finally {
			currentThread.setName(oldName);
		}
	}

	/**
	 * A missing job makes checkNotNull throw, and executeStoredJobs then removes the ID. An
	 * IN_PROGRESS job is sent on without prepareDelivery, because startDelivering merges and
	 * rotates files before it sets that status. Jobs in any other status, including NEW, are
	 * removed with no delay.
	 */
	private void executeStoredJob(String jobId) {
		ScanJob scanJob = eventStore.getScanJob(jobId);
		Preconditions.checkNotNull(scanJob, "Stored job not found: %s", jobId);

		// only submit IN_PROGRESS jobs
		if (scanJob.getStatus().equals(ScanStatusEnum.IN_PROGRESS)) {
			logger.debug("Found scan job to deliver: {}", scanJob);
			JobDefinition jobDefinition = new ScanJobDefinitionImpl(scanJob, this);
			if (scanJob.isDocProcRequired()) {
				docProcJobSubmitter.submit(scanJob, jobDefinition);
			} else {
				executeScanDelivery(jobDefinition);
			}
		} else {
			logger.debug("Scan job: {} to be scheduled for removal", jobId);
			addRemoveScanJobTask(scanJob.getJobId(), 0);
		}
	}

	/**
	 * Transactional entry point that builds, configures and persists a new job and returns its ID.
	 * Any exception is logged to the application log with the user, the device and the message,
	 * and rethrown as a ServiceException that names the job ID. The job reaches the event store
	 * only at the final persist step.
	 */
	@Override
	@Transactional
	public String createJob(final String username,
							final Locale locale,
							final long deviceId,
							final long scanActionId,
							final Set<ScanJobField> userParams,
							final ScanJobSettings<String> scanJobSettings,
							final String accountName) {

		// The ID is generated before the try block so that the failure message can name it.
		String scanJobId = generateScanJobId(userParams);
		Printer p = printerManager.getPrinterById(deviceId);
		String deviceName = (p != null) ? p.getPrinterName() : UNKNOWN_DEVICE_NAME;

		ScanAction scanAction = getScanAction(scanActionId);

		// OCR languages and the despeckle and deskew flags are read from config once here and
		// fixed into the job's document-processing settings.
		Set<String> ocrLanguages = new HashSet<>(
			configManager.getStringList("system.scan.ocr.selected-languages"));

		boolean despeckle = configManager.getBoolean("system.scan.docproc.despeckle");
		boolean deskew = configManager.getBoolean("system.scan.docproc.deskew");
		DocProcJobSettings docProcJobSettings = new DocProcJobSettings(
			scanAction, scanJobSettings, ocrLanguages, despeckle, deskew);

		ProviderJobSettings providerJobSettings = new ProviderJobSettings(scanAction);

		try {
			ScanJob scanJob = new ScanJob(username, locale, deviceId, deviceName, scanActionId,
					scanJobId, scanJobSettings, accountName, clock, docProcJobSettings,
					providerJobSettings);

			ScanJobUtils.generateFullJobPath(ScanJobUtils.getRuntimeJobsDirectory(configManager), scanJob);
			// Attached right after the job directory path is known. Later log messages that
			// contain this job ID are also written to the job's own joblog.txt.
			createJobAppender(scanJob);

			// Format values based on input from user
			formatFieldValues(scanAction, userParams);

			// Fill in empty values based on config
			fillFieldValues(scanAction, userParams);

			// Dropdown values are reduced to raw strings first, then blanks are filled from
			// defaults, and only then are missing action fields added. Values supplied by the user
			// therefore win over both the fallbacks and the action defaults.
			addUserTask(userParams, scanJob, deviceId);
			persistScanJobWithOptions(scanJob);
			logger.debug("Scan job created: {}", scanJob);
			return scanJobId;
		} catch (Exception e) {
			applicationLogManager.logError(getClass(), "ScanJobManagerImpl.create-job-failed",
				new String[] { username, deviceName, e.getMessage() });
			throw new ServiceException("Unable to create scan job " + scanJobId, e);
		}
	}

	@Override
	public void updateJob(String jobId, ScanJobSettings<String> scanJobSettings) {
		logger.debug("updateJob {}", jobId);
		ScanJob scanJob = getJobOrThrow(jobId);
		synchronized (scanJob) {
			if (!ScanStatusEnum.NEW.equals(scanJob.getStatus())) {
				throw new IllegalArgumentException(
						"Cannot update job. Status must be " + ScanStatusEnum.NEW + " but was " + scanJob.getStatus());
			}
			failOnUnsupportedSettingUpdate(scanJob, scanJobSettings);
			logger.debug("Existing settings: {}. New settings: {}", scanJob.getJobSettings(), scanJobSettings);
			scanJob.setJobSettings(scanJobSettings);
		}
	}

	@Override
	public void completeJob(final String jobId, final CompleteReason reason) {
		logger.debug("completeJob {} , reason: {}", jobId, reason);
		if (CompleteReason.SUCCESS.equals(reason)) {
			deliver(jobId);
		} else if (CompleteReason.CANCELLED.equals(reason) || CompleteReason.ERROR.equals(reason)) {
			cancel(jobId);
		} else {
			throw new IllegalArgumentException(
					"Complete job ignored for unsupported complete reason: " + reason + ", jobId: " + jobId);
		}
	}

	/**
	 * Increments the printer's counters and saves the printer. A job whose paper size is auto
	 * increments both the auto counter and the total, and any other job increments only the total.
	 * If the printer is missing, nothing is counted.
	 */
	private void incrementScanStatCounters(final ScanJob scanJob) {
		Printer p = printerManager.getPrinterById(scanJob.getDeviceId());
		if (p == null) {
			logger.error("Failed to get printer with deviceID: {}, will skip incrementing scan stats",
					scanJob.getDeviceId());
			return;
		} else if (PaperSizeEnum.isAutoPaperSize(scanJob.getJobSettings().getPaperSize())) {
			p.getAttributes().incrementInteger("scan.stats.total.jobs.settings.paper-size.auto");
		}
		p.getAttributes().incrementInteger("scan.stats.total.jobs");
		printerManager.savePrinter(p);
	}

	@Override
	public String addFile(final String jobId, final InputStream stream) throws ServiceException {
		logger.debug("Adding file for scan job {}", jobId);
		String name = internalAddFile(jobId, stream);
		if (StringUtils.isEmpty(name)) {
			logger.error("File was not added to job {}", jobId);
		}
		return name;
	}

	@Override
	public void updateJobStatus(final String jobId, final ScanStatusEnum to) {
		ScanJob scanJob = getJobOrThrow(jobId);

		synchronized (scanJob) {
			if (!scanJob.getStatus().isDone()) {
				ScanStatusEnum previousStatus = scanJob.getStatus();
				scanJob.setStatus(to);
				// Tasks are moved together with the job so that every task is in progress before
				// any delivery result for it arrives.
				if (ScanStatusEnum.IN_PROGRESS.equals(to))  { // moving the job to IN_PROGRESS also moves all its tasks to IN_PROGRESS
					setProcessingAllActions(scanJob);
				}
				persistScanJobWithOptions(scanJob);
				logger.debug("Scan job {} status updated: {}, previous status: {}", jobId, to, previousStatus);
			} else {
				logger.error("Scan job {} status was not updated to: {} current: {}", jobId, to, scanJob.getStatus());
			}
		}
	}

	@Override
	public void updateJobDeliveryResults(final String jobId,
										 final long taskId,
										 @Nullable final Map<String, Boolean> results,
										 @Nullable List<String> filenamesInDestination) {
		ScanJob scanJob = getJobOrThrow(jobId);

		synchronized (scanJob) {

			for (ScanJobTask jobTask : scanJob.getJobTasks()) {
				if (taskId == jobTask.getTaskId()) {
					if (!jobTask.isCompleted()) {
						updateResourcesForTaskDeliveryStatus(results, jobTask);
						// updateResourcesForTaskDeliveryStatus calls taskRedeliver(true) only for
						// null or empty results. A redelivery leaves the task open and sends the
						// first-retry notice only when getDeliveryAttempts() reports 1.
						if (jobTask.isRedeliver()) {
							if (jobTask.getDeliveryAttempts() == 1) {
								finaliseLogsAndNotifyUserOnDelivery(scanJob, "scan-delivery-first-retry", null);
							}
						} else if (jobTask.isRedeliver() || jobTask.isSuccessfullyCompleted()) {
							jobTask.taskCompleted();
							scanDeliveryManager.completed(new ScanJobDefinitionImpl(scanJob, this), taskId);
						} else {
							updateJobStatus(jobId, ScanStatusEnum.FAILED);
							finaliseLogsAndNotifyUserOnDelivery(scanJob, "scan-delivery-failed", filenamesInDestination);
							jobTask.taskCompleted();
							scanDeliveryManager.completed(new ScanJobDefinitionImpl(scanJob, this), taskId);
						}
					} else {
						throw new IllegalArgumentException("Results for task " + jobTask.getTaskId()
								+ " in job " + jobId + " already updated");
					}
					// Task IDs are matched on the first hit only, and no other task is examined.
					break;
				}
			}

			// Runs when no task is left open, and also when the job has no tasks at all.
			// IN_PROGRESS becomes COMPLETED and the completion notice is sent. FAILED is only
			// cleared, because its failure notice has already gone out.
			if (isScanJobTasksCompleted(scanJob)) {
				if (scanJob.getStatus().equals(ScanStatusEnum.IN_PROGRESS)) {
					// job is completed if there is no failure
					updateJobStatus(jobId, ScanStatusEnum.COMPLETED);
					finaliseLogsAndNotifyUserOnDelivery(scanJob, "scan-delivery-completed", filenamesInDestination);
					clear(scanJob);
				} else if (scanJob.getStatus().equals(ScanStatusEnum.FAILED))  {
					clear(scanJob);
				}
			}

			if (!scanJob.getStatus().isDone()) {
				persistScanJobWithOptions(scanJob);
			} else {
				addRemoveScanJobTask(scanJob.getJobId(), DEFAULT_SCAN_JOB_REMOVAL_DELAY);
			}
		}
	}

	@Override
	public ScanStatusEnum getStatus(String jobId) {
		ScanJob scanJob = getJobOrThrow(jobId);
		return scanJob.getStatus();
	}

	@Override
	public String runTestScan(String username, long scanActionId, long deviceId) {
		ScanJobSettings<String> jobSettings = ScanSettingsFactory.fromStringMap(ImmutableMap.of(FileTypeEnum.getMappingKey(),
				FileTypeEnum.PDF.getName()));

		String jobId = transactionHelper.runInTransaction(() -> createJob(username, scanActionId, jobSettings, deviceId));

		ScanJob scanJob = getJobOrThrow(jobId);
		synchronized (scanJob) {
			// We should have a sample PDF file
			File testPdf = DeliveryUtils.getTestFilePath();
			if (testPdf == null) {
				throw new IllegalStateException("sample PDF file does not exists");
			}
			try {
				String fileName = ScanJobUtils.generateNextFileName(scanJob);
				FileUtils.copyFile(testPdf,
						new File(ScanJobUtils.generateFullJobPath(ScanJobUtils.getRuntimeJobsDirectory(configManager), scanJob), fileName));
				scanJob.addResource(fileName);
			} catch (IOException e) {
				logger.error("Error adding {} to job {}", testPdf.getAbsolutePath(), jobId, e);
			}
		}
		completeJob(jobId, CompleteReason.SUCCESS);

		return jobId;
	}

	/**
	 * Test-job creation needs the user's built-in account, whose display name becomes the job's
	 * account name. The deviceId is used only to resolve fields. The job itself is created with
	 * device ID -1 and Locale.US, and it carries the test marker field.
	 */
	private String createJob(String username, long scanActionId, ScanJobSettings<String> jobSettings, long deviceId) {
		User u = getUser(username);
		Account builtInUserAccount = u.getBuiltInUserAccount();
		Preconditions.checkNotNull(builtInUserAccount, "User '%s' has no built-in account", username);
		String userPersonalAccountName = builtInUserAccount.getDisplayName();

		// Get all the fields from the scan and available user data
		ScanAction scanAction = getScanAction(scanActionId);
		Set<ScanActionField> fields = ScanActionUtils.getScanFields(configManager, userManager, creditUtilities,
				scanAction, u, userPersonalAccountName, Locale.US, printerManager, deviceId);

		// Add the test field and create the job
		Set<ScanJobField> jobFields = Sets.newHashSet(fields);
		jobFields.add(TEST_SCAN_ACTION_FIELD);
		return createJob(username, Locale.US, -1L, scanActionId, jobFields, jobSettings, userPersonalAccountName);
	}

	/**
	 * The file type must stay the same, because files already added to the job were written in the
	 * existing type. Comparison uses StringUtils.equals, so two null types count as equal.
	 */
	private void failOnUnsupportedSettingUpdate(ScanJob scanJob, ScanJobSettings<String> newSettings) {
		String existingFileType = scanJob.getJobSettings().getFileType();
		String newFileType = newSettings.getFileType();

		if (!StringUtils.equals(existingFileType, newFileType)) {
			logger.error("File type cannot be changed. Existing type: {} - new type: {}. Scan job {}",
					existingFileType, newFileType, scanJob.getJobId());
			throw new IllegalArgumentException("File type cannot be changed");
		}
	}

	private String generateScanJobId(Set<ScanJobField> userParams) {
		// Test jobs get a "test-" prefix so that their job directories can be recognised later.
		boolean testJob = isTestJob(userParams);
		String uniqueJobId = UUID.randomUUID().toString();
		if (testJob) {
			uniqueJobId = "test-" + uniqueJobId;
		}
		return uniqueJobId;
	}

	private boolean isTestJob(Set<ScanJobField> userParams) {
		return userParams.contains(TEST_SCAN_ACTION_FIELD);
	}

	/**
	 * Adds a per-job file appender writing joblog.txt in the job directory. The regex filter
	 * admits only events whose formatted message contains the job ID. The appender is named with
	 * JOB_FILE_LOGGER_PREFIX so that clear() can find it, and it stays attached to the
	 * "biz.brarorex" logger config until clear() removes it.
	 */
	private void createJobAppender(ScanJob scanJob) throws IllegalAccessException {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		LoggerConfig config = ctx.getConfiguration().getLoggerConfig("biz.brarorex");

		// Job IDs are UUIDs, optionally prefixed with "test-", so their hyphens have no regex
		// meaning. The filter therefore matches the literal ID anywhere in the formatted message
		// and denies every other event.
		RegexFilter regexFilter = RegexFilter.createFilter(".*" + scanJob.getJobId() + ".*", null, false,
				Filter.Result.ACCEPT, Filter.Result.DENY);

		// Each line shows the date, the simple class name, the level padded to five characters,
		// and the message.
		PatternLayout layout = PatternLayout.newBuilder().withPattern("%d %C{1} %-5p %m%n").build();

		String scanJobLogFile = new File(
				ScanJobUtils.generateFullJobPath(ScanJobUtils.getRuntimeJobsDirectory(configManager), scanJob),
				JOBLOG_FILENAME).getAbsolutePath();

		FileAppender fileAppender = FileAppender.newBuilder()
				.setName(JOB_FILE_LOGGER_PREFIX + scanJob.getJobId())
				.withFileName(scanJobLogFile)
				.setLayout(layout)
				.withAppend(true)
				.build();

		fileAppender.start();
		// The appender reference uses Level.ALL, so it adds no level limit of its own. The regex
		// filter alone decides which events reach the file.
		config.addAppender(fileAppender, Level.ALL, regexFilter);
		// Without this call, loggers that already exist would keep their old configuration and
		// would not write to the new appender.
		ctx.updateLoggers();
	}

	private void setProcessingAllActions(ScanJob scanJob) {
		for (ScanJobTask action : scanJob.getJobTasks()) {
			action.inProgress();
		}
	}

	private void updateResourcesForTaskDeliveryStatus(@Nullable final Map<String, Boolean> results,
			ScanJobTask jobTask) {
		if (results == null || results.isEmpty()) {
			jobTask.taskRedeliver(true);
			logger.debug("Scan job task id {} set to redeliver, number of attempts: {}, scan job id: {}",
					jobTask.getId(), jobTask.getDeliveryAttempts(), jobTask.getScanJobId());
			return;
		}
		jobTask.taskRedeliver(false);
		// Mark any resources that were successfully delivered
		for (String fullPathResource : Maps.filterValues(results, SUCCESS_DELIVERY::test).keySet()) {
			// Results are keyed by full path, but resources are stored by file name, so only the
			// last path element is passed on.
			String resourceName = getResourceNameFromPath(fullPathResource);
			jobTask.taskDeliveredOn(resourceName);
			logger.debug("Scan job task id {} resource {} set to completed, scan job id: {}", jobTask.getId(),
					resourceName, jobTask.getScanJobId());
		}

		// Mark those that failed
		for (String fullPathResource : Maps.filterValues(results, FAIL_DELIVERY::test).keySet()) {
			String resourceName = getResourceNameFromPath(fullPathResource);
			jobTask.taskFailedOn(resourceName);
			logger.debug("Scan job task id {} resource {} set to failed, scan job id: {}", jobTask.getId(),
					resourceName, jobTask.getScanJobId());
		}

	}

	/**
	 * Returns true when every task is completed, and also when the job has no tasks.
	 */
	private boolean isScanJobTasksCompleted(ScanJob scanJob) {
		for (ScanJobTask scanJobTask : scanJob.getJobTasks()) {
			if (!scanJobTask.isCompleted()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts the delivery of a new job on the delivery executor. A job without resources or tasks is cancelled.
	 *
	 * @param jobId the Job ID
	 */
	private void deliver(final String jobId) {
		ScanJob scanJob = getJobOrThrow(jobId);

		// Only a NEW job can start delivery, so a repeated SUCCESS completion is logged and
		// ignored. A job with no files or no tasks is cancelled under the same reentrant lock.
		synchronized (scanJob) {
			if (!ScanStatusEnum.NEW.equals(scanJob.getStatus())) {
				logger.error("Delivery can't be triggered for scan job {} with status {}", jobId, scanJob.getStatus());
				return;
			}

			if (scanJob.getResources().isEmpty() || scanJob.getJobTasks().isEmpty()) {
				logger.debug("deliver: Scan job {} has no resources or actions. Cancelling job.", jobId);
				cancel(scanJob.getJobId());
				return;
			}
			logger.debug("deliver: Executing scan job {} delivery actions.", jobId);
		}
		// Hand the job to the delivery executor; it is rejected once the configured thread limit is reached.
		try {
			// The job's monitor is released before this hand-off, and startDelivering locks the
			// job again. If the executor rejects the task, the job stays NEW and only an error is
			// logged. Stat counters are incremented inside startDelivering after submission, so
			// they are skipped when it throws or when the job is no longer NEW.
			scanJobDeliveryExecutor.execute(() -> {
				startDelivering(jobId, scanJob);
			});
		} catch (final RejectedExecutionException rejectedExecutionException) {
			logger.error("Failed to update job status due to max thread threshold ({}) exceeded.",
					configManager.getIntegerWithDefault("system.scan.max-thread-for-delivery", 500),
					rejectedExecutionException);
		}
	}

	/**
	 * Runs on a delivery thread. NEW is checked again because the job may have been cancelled
	 * between the hand-off and this point. Files are merged and rotated before the status becomes
	 * IN_PROGRESS, and the definition is built from the prepared resources while the lock is held.
	 * Submission happens after the lock is released, so callbacks on other threads that lock this
	 * job are not blocked by this thread. A RuntimeException is logged and rethrown to the
	 * executor.
	 */
	private void startDelivering(String jobId, ScanJob scanJob) {
		try {
			JobDefinition jobDefinition;
			synchronized (scanJob) {
				if (!ScanStatusEnum.NEW.equals(scanJob.getStatus())) {
					logger.error("Delivery can't be started for scan job {} with status {}", jobId, scanJob.getStatus());
					return;
				}
				prepareDelivery(scanJob);

				updateJobStatus(jobId, ScanStatusEnum.IN_PROGRESS);
				persistScanJobWithOptions(scanJob);
				jobDefinition = new ScanJobDefinitionImpl(scanJob, this);
			}

			if (scanJob.isDocProcRequired()) {
				docProcJobSubmitter.submit(scanJob, jobDefinition);
			} else {
				executeScanDelivery(jobDefinition);
			}

			incrementScanStatCounters(scanJob);
		} catch (RuntimeException e) {
			logger.error("Failed to deliver scan job", e);
			throw e;
		}
	}

	/**
	 * Delivery runs in a new transaction, so its commit or rollback does not depend on any
	 * transaction the calling thread holds.
	 */
	private void executeScanDelivery(JobDefinition jobDefinition) {
		transactionHelper.runInNewTransaction(() -> scanDeliveryManager.execute(jobDefinition));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void docProcSucceed(ScanJob scanJob, JobDefinition jobDefinition) {
		logger.debug("DocProc finished for scan job '{}', start delivering...", scanJob.getJobId());

		if (scanJob.isJobSplit()) {
			// A split job is delivered from a definition rebuilt from the job's current resources
			jobDefinition = new ScanJobDefinitionImpl(scanJob, ScanJobManagerImpl.this);
		}
		// validate the size of the job again, as DocProc may have changed the files
		try {
			ScanJobUtils.validateSize(configManager,
					scanJob.getJobId(),
					0, // already added file size
					getScanAction(jobDefinition.getScanActionId()).getType(),
					jobDefinition.getJobSize()
			);
		} catch (ScanJobSizeLimitExceedException e) {
			updateJobStatus(scanJob.getJobId(), ScanStatusEnum.FAILED);
			clear(scanJob);
			addRemoveScanJobTask(scanJob.getJobId(), DEFAULT_SCAN_JOB_REMOVAL_DELAY);
			handleScanJobSizeException(scanJob, e);
			return;
		}
		executeScanDelivery(jobDefinition);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void docProcFailed(DocProcJobMetaData jobMetaData, Throwable failure) {
		ScanJob scanJob = jobMetaData.getScanJob();

		logger.error("An error occurred during DocProc for scan job '{}'", scanJob.getJobId());
		List<String> destinationFilenames = DeliveryUtils.toDestinationFileNames(
				jobMetaData.getFilePaths(), jobMetaData.getJobDefinition().getDestinationFileName());
		applicationLogManager.logRaw(null, ApplicationLogLevelEnum.ERROR, failure.getMessage());
		updateJobStatus(scanJob.getJobId(), ScanStatusEnum.FAILED);
		finaliseLogsAndNotifyUserOnDelivery(scanJob, "scan-delivery-failed", destinationFilenames);
		clear(scanJob);
		addRemoveScanJobTask(scanJob.getJobId(), DEFAULT_SCAN_JOB_REMOVAL_DELAY);
	}

	/**
	 * Prepares the given {@link ScanJob} for delivery by performing the
	 * following steps:
	 *
	 * <ol>
	 *   <li>If required, merge all files into one single file.</li>
	 *   <li>If required, rotate a single or all images.</li>
	 * </ol>
	 *
	 * @param scanJob the job to prepare for delivery
	 */
	private void prepareDelivery(final ScanJob scanJob) {
		mergeFilesIfRequired(scanJob);

		rotateImageIfRequired(scanJob);
	}

	/**
	 * If required, all files are merged into one file.
	 *
	 * @param scanJob the job that may need the files merged
	 */
	private void mergeFilesIfRequired(final ScanJob scanJob) {
		// Merging happens only for more than one file, keepSingleFile parsed as "true" (null
		// parses as false), and a file type the merger supports. For example, 3 JPEG pages become
		// "scannedImage." plus the type's extension, and the job's resources are replaced by that
		// one name. If the merge fails, the original files are kept and delivered separately.
		Set<String> sources = getFullPathsWithContentType(scanJob).keySet();

		boolean keepSingleFile = Boolean.parseBoolean(scanJob.getJobSettings().getKeepSingleFile());
		String fileType = scanJob.getJobSettings().getFileType();
		if (sources.size() > 1 && keepSingleFile && imageFileMerger.isSupportedFileType(fileType)) {
			File scanJobDirectory = new File(ScanJobUtils.generateFullJobPath(
					ScanJobUtils.getRuntimeJobsDirectory(configManager), scanJob));
			String mergedFileName = "scannedImage." + FileTypeEnum.getFileExtensionForType(fileType);
			try {
				logger.debug("Merging {} files to a single {} for scan job {}", sources.size(), fileType, scanJob.getJobId());
				imageFileMerger.merge(fileType, sources, scanJobDirectory, mergedFileName);
				scanJob.replaceWithSingleResource(mergedFileName);
				logger.debug("Successfully merged {} files merged to a single {} for scan job {}", sources.size(), fileType, scanJob.getJobId());
			} catch (Exception e) {
				logger.warn("Failed to merge {} files to a single {} for scan job {}", sources.size(), fileType, scanJob.getJobId(), e);
			}
		}
	}

	/**
	 * If required, a single or all images are rotated.
	 *
	 * @param scanJob the job that may need the images rotated
	 */
	private void rotateImageIfRequired(final ScanJob scanJob) {
		// A blank setting means no rotation. An unknown value is logged and skipped, and a value
		// that isNone is skipped.
		String rotationString = scanJob.getJobSettings().getClockwiseRotation();
		if (StringUtils.isBlank(rotationString)) {
			return;
		}

		ClockwiseRotationEnum rotationEnum = ClockwiseRotationEnum.getEnum(rotationString);
		if (rotationEnum != null) {
			if (!rotationEnum.isNone()) {
				int rotation = rotationEnum.convertToInt();
				rotateImage(scanJob, rotation);
			}
		} else {
			logger.error("Unsupported rotation value: {}", rotationString);
		}
	}

	/**
	 * Rotates all of the images.
	 *
	 * @param scanJob                the job that contains all of the images to rotate
	 * @param degrees                the number of degrees to apply to each image
	 */
	private void rotateImage(final ScanJob scanJob, final int degrees) {
		Set<String> sources = getFullPathsWithContentType(scanJob).keySet();

		String fileType = scanJob.getJobSettings().getFileType();
		logger.debug("Rotating image {} degrees for job {}", degrees, scanJob.getJobId());

		// PDF files rotate every page and JPEG files rotate each image. Any other file type is
		// logged and left as it is.
		if (FileTypeEnum.isPdfOnMfd(fileType)) {
			sources.forEach(source -> rotatePdf(source, degrees));
		} else if (FileTypeEnum.JPEG.getName().equalsIgnoreCase(fileType)) {
			sources.forEach(source -> rotateJpeg(source, degrees));
		} else {
			logger.warn("Unsupported file type {} for rotation", fileType);
		}
	}

	/**
	 * Rotates the JPEG image
	 *
	 * @param source  the fully qualified path of the image
	 * @param degrees the number of degrees to apply to the rotation
	 */
	private void rotateJpeg(final String source, final int degrees) {
		// 0 is the marker for "nothing to do", both for the 0-degree case and for unsupported
		// angles such as 45, which are logged and leave rotation at 0.
		int rotation = 0;
		switch (degrees) {
			case 0:
				break;
			case 90:
				rotation = LLJTran.ROT_90;
				break;
			case 180:
				rotation = LLJTran.ROT_180;
				break;
			case 270:
				rotation = LLJTran.ROT_270;
				break;
			default:
				logger.error("Unsupported JPEG rotation: {} degrees", degrees);
		}

		if (rotation == 0) {
			logger.debug("No rotation will be applied to JPEG");
			return;
		}

		File file = new File(source);
		LLJTran image = null;
		try {
			// The whole image is read, transformed and written back over the same file. freeMemory
			// runs in finally so native buffers are released even when the rotation throws.
			image = new LLJTran(file);
			image.read(true);
			image.transform(rotation);
			try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
				image.save(outputStream);
			}
		} catch (Exception e) {
			logger.error("Unable to rotate JPEG {}", source, e);
		} finally {
			if (image != null) {
				image.freeMemory();
			}
		}
	}

	/**
	 * Rotates the PDF document
	 *
	 * @param source  the fully qualified path of the PDF document
	 * @param degrees the number of degrees to apply to each page rotation
	 */
	void rotatePdf(final String source, final int degrees) {
		// Pages are rotated in a temporary file in the same directory, which is then moved over
		// the source. If loading or saving fails, the source stays untouched. tempPath stays null
		// if loading fails before the temporary file exists, and cleanup then does nothing. After
		// a successful move, deleteIfExists finds nothing left to delete.
		Path sourcePath = Paths.get(source);
		Path tempPath = null;
		boolean rotationSuccessful = false;

		// 1 - Rotate the pages and write to a temporary PDF file.
		RandomAccessStreamCache.StreamCacheCreateFunction cacheFunction =
				() -> new ScratchFile(MemoryUsageSetting.setupMixed(PDF_LOAD_MAX_MEMORY_BYTES));
		try (PDDocument document = Loader.loadPDF(sourcePath.toFile(), cacheFunction)) {
			// Creating the temporary file next to the source keeps it on the same file store, so
			// the atomic move that follows can be carried out.
			tempPath = Files.createTempFile(sourcePath.getParent(),
					sourcePath.getFileName().toString() + '_', ".tmp");
			final PDPageTree pages = document.getDocumentCatalog().getPages();
			pages.forEach(page -> page.setRotation(page.getRotation() + degrees % 360));
			document.save(tempPath.toFile());
			rotationSuccessful = true;
		} catch (Exception e) {
			logger.error("Unable to rotate PDF document", e);
		}

		// 2 - Move the temporary file over the original file
		try {
			if (rotationSuccessful) {
				replaceOriginalFileWithNew(tempPath, sourcePath);
			}
		} finally {
			// 3 - Cleanup temp file
			cleanup(tempPath);
		}
	}

	/**
	 * Moves the first path onto the second, atomically replacing what is there. If the move fails,
	 * the error is only logged, and the caller's cleanup then deletes the first path.
	 */
	private void replaceOriginalFileWithNew(Path originalFile, Path newFile) {
		try {
			final Path newFileLocation = Files.move(originalFile, newFile,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			logger.debug("Successfully renamed the original file {} to {}", originalFile, newFileLocation);
		} catch (IOException e) {
			logger.error("Unable to rename the original file {}. Cause {}",
					originalFile, e);
		}
	}

	private void cleanup(@Nullable Path path) {
		if (path != null) {
			try {
				Files.deleteIfExists(path);
			} catch (IOException e) {
				logger.warn("Unable to delete the original file {}. Cause {}", path, e);
			}
		}
	}

	/**
	 * Unknown IDs throw IllegalArgumentException, so every public method that uses this rejects
	 * jobs that were never created or were already removed.
	 */
	private ScanJob getJobOrThrow(String jobId) {
		ScanJob scanJob = eventStore.getScanJob(jobId);
		if (scanJob == null) {
			throw new IllegalArgumentException("Scan job id wasn't found for: " + jobId);
		}
		return scanJob;
	}

	private void cancel(final String jobId) {
		// A done job is only logged. Otherwise every task is cancelled, and the job is set to
		// CANCELLED, cleared, and scheduled for removal after 4 hours. A delivery already handed
		// off while IN_PROGRESS is not stopped, only warned about.
		ScanJob scanJob = getJobOrThrow(jobId);
		synchronized (scanJob) {
			if (!scanJob.getStatus().isDone()) {
				ScanStatusEnum previousStatus = scanJob.getStatus();
				for (ScanJobTask scanFilesAction : scanJob.getJobTasks()) {
					scanFilesAction.cancel();
				}

				updateJobStatus(jobId, ScanStatusEnum.CANCELLED);
				clear(scanJob);
				addRemoveScanJobTask(scanJob.getJobId(), DEFAULT_SCAN_JOB_REMOVAL_DELAY);
				logger.debug("Scan job cancelled: {}", jobId);
				if (ScanStatusEnum.IN_PROGRESS.equals(previousStatus)) {
					logger.warn("Cancelling while scan job {} delivering, delivery will continue", jobId);
				}
			} else {
				logger.warn("Cancel ignored for scan job: {} current job status: {}", jobId, scanJob.getStatus());
			}
		}
	}

	/**
	 * The delay is in seconds, and 0 means as soon as the single async thread is free. The thread
	 * name is restored in finally because the thread is reused for other tasks.
	 */
	private void addRemoveScanJobTask(String scanJobId, long delay) {
	asyncScanTasksExecutor.schedule(() -> {
		Thread currentThread = Thread.currentThread();
		String oldName = currentThread.getName();
		currentThread.setName("scan-job-remove-scan-job-" + scanJobId);
		try {
			eventStore.removeScanJob(scanJobId);
		} finally {
			currentThread.setName(oldName);
		}
	}, delay, TimeUnit.SECONDS);

	}

	/**
	 * Writes the stream to the job directory under the job lock, then records the file name, adds
	 * to the job size and persists. A size-limit breach notifies the user and throws a localized
	 * ServiceException without changing the job status. Any other failure is logged with the job
	 * directory and its free space, then wrapped in a ServiceException.
	 */
	private String internalAddFile(final String jobId, final InputStream stream) {
		ScanJob scanJob = getJobOrThrow(jobId);

		String fileName;
		synchronized (scanJob) {
			try {
				ScanAction scanAction = getScanAction(scanJob.getScanActionId());
				ScanJobAddFileResult scanJobAddFileResult = ScanJobUtils.addJobFile(configManager, scanJob, scanAction, stream);
				scanJob.addResource(scanJobAddFileResult.getFileName());
				scanJob.amendJobSize(scanJobAddFileResult.getFileSize());
				persistScanJobWithOptions(scanJob);
				fileName = scanJobAddFileResult.getFileName();
			} catch (ScanJobSizeLimitExceedException e) {
				handleScanJobSizeException(scanJob, e);
				String exceptionMsg = Messages.getString(ScanJobManagerImpl.class,
						scanJob.getLocale(), "ScanJobManagerImpl.scan-job-size-limit-exceed");
				throw new ServiceException(exceptionMsg, null);
			} catch (RuntimeException | IOException e) {
				File jobFileDir = new File(ScanJobUtils.generateFullJobPath(
						ScanJobUtils.getRuntimeJobsDirectory(configManager), scanJob));
				applicationLogManager
					.logError(getClass(), "ScanJobManagerImpl.add-file-failed",
						new String[] { jobFileDir.getAbsolutePath(),
								String.valueOf(jobFileDir.getFreeSpace()), e.getMessage() });
				throw new ServiceException("Unable to add file for jobId: " + scanJob.getJobId(), e);
			}
		}
		return fileName;
	}

	/**
	 * Builds the notice file name from the job's filename field plus the file type's extension,
	 * for example "invoice" becomes "invoice." plus that extension. Without a filename field the
	 * list stays empty, and the usage-log update is skipped. Fax actions get the fax-specific
	 * reason.
	 */
	private void handleScanJobSizeException(ScanJob scanJob, ScanJobSizeLimitExceedException e) {
		logger.error("Received scan size limit exception for job {}: {}", scanJob, e.getMessage());
		String filename = ScanJobUtils.getFieldValue(scanJob, "type-field.filename");
		List<String> singletonFilenameList = new ArrayList<>();
		if (StringUtils.isNotEmpty(filename)) {
			String fileExtension = FileTypeEnum
					.getFileExtensionForType(scanJob.getJobSettings().getFileType());
			filename = filename + "." + fileExtension;
			singletonFilenameList.add(filename);
		}
		ScanAction scanAction = getScanAction(scanJob.getScanActionId());
		String reason = remapFaxReason(scanAction, "scan-max-job-size-exceeded");
		finaliseLogsAndNotifyUserOnDelivery(scanJob, reason, singletonFilenameList);
		applicationLogManager
			.logError(getClass(), "ScanJobManagerImpl.scan-job-size-limit-error",
				new String[] { e.getId(), String.valueOf(e.getSizeBytes()),
						String.valueOf(e.getMaxSizeBytes()) });
	}

	/**
	 * Every change to a job goes through this method, so the stored copy is committed right after
	 * each change.
	 */
	private void persistScanJobWithOptions(final ScanJob scanJob) {
		Preconditions.checkNotNull(scanJob, "Scan job can not be null");
		eventStore.putScanJob(scanJob);
		eventStore.commit();
		logger.debug("Scan job {} persisted to the event store", scanJob.getJobId());
	}

	/**
	 * Gets an immutable map of resources and their content type.
	 */
	private Map<String, String> getFullPathsWithContentType(ScanJob scanJob) {
		// Keys are full paths under the job directory, and every value is the job's file type.
		// Insertion order follows the resource set. No resources give an empty map, while
		// resources with a null file type throw.
		Set<String> fileResources = scanJob.getResources();
		if (fileResources.isEmpty()) {
			return ImmutableMap.of();
		}
		ImmutableMap.Builder<String, String> sourcesBuilder = ImmutableMap.builder();
		String contentDirectory = ScanJobUtils.generateFullJobPath(ScanJobUtils.getRuntimeJobsDirectory(configManager), scanJob);
		String fileType = scanJob.getJobSettings().getFileType();
		for (String fileResource : fileResources) {
			Preconditions.checkNotNull(fileType, "Unknown file type for scan job: %s", scanJob);
			sourcesBuilder.put(new File(contentDirectory, fileResource).getPath(), fileType);
		}
		return sourcesBuilder.build();
	}

	/**
	 * Extracts the resource name(file name) from the full path.
	 *
	 * @param fullPath full path to a resource
	 * @return name of the resource
	 */
	private String getResourceNameFromPath(String fullPath) {
		// For example, "/jobs/x/scan1.pdf" gives "scan1.pdf". A blank path gives null.
		if (StringUtils.isBlank(fullPath)) {
			return null;
		}

		// getName here will find get the file name by finding the last index of file separator
		return new File(fullPath).getName();
	}

	/**
	 * The appender is removed from the config and the loggers are updated before it is stopped, so
	 * no event reaches a stopped appender. The finally block makes archiving and the file-move
	 * task run even when no appender is found and the method returns early.
	 */
	private void clear(ScanJob scanJob) {
		try {
			logger.debug("Scan job delivery finished: {}", scanJob);

			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			LoggerConfig config = ctx.getConfiguration().getLoggerConfig("biz.brarorex");

			Appender appender = config.getAppenders().get(JOB_FILE_LOGGER_PREFIX + scanJob.getJobId());
			if (appender == null) {
				logger.warn("No appender was found for {}, remove ignored.", scanJob.getJobId());
				return;
			}
			config.removeAppender(appender.getName());
			ctx.updateLoggers();
			appender.stop();
		} finally {
			addMoveFilesTask(scanJob);
		}
	}

	private void addMoveFilesTask(final ScanJob scanJob) {
		// Archiving runs first, on the calling thread, and the directory is moved 30 seconds
		// later. Test jobs are deleted. Completed jobs go to backup or are deleted, and failed or
		// cancelled jobs go to the failed-jobs location. A job that is not done at that point
		// makes the scheduled task throw instead of moving anything.
		archiveScanJob(scanJob);
		asyncScanTasksExecutor.schedule(() -> {
			Thread currentThread = Thread.currentThread();
			String oldName = currentThread.getName();
			currentThread.setName("scan-job-add-move-files-" + scanJob.getJobId());
			try {
				if (scanJob.getStatus().isDone()) {
					File srcDirectory = new File(ScanJobUtils.generateFullJobPath(
							ScanJobUtils.getRuntimeJobsDirectory(configManager), scanJob));

					boolean isTestJob = srcDirectory.getName().startsWith("test-");
					if (!isTestJob) {
						if (ScanStatusEnum.COMPLETED.equals(scanJob.getStatus())) {
							moveCompletedJob(scanJob, srcDirectory);
						} else {
							moveFailedJob(scanJob, srcDirectory);
						}
					} else {
						moveTestJob(scanJob, srcDirectory);
					}
					// Runs after every kind of move, so a parent directory with no job directories
					// left is removed as well.
					moveParentDirectoryIfEmpty(srcDirectory);
				} else {
					throw new IllegalStateException(
							"Can't move files before job delivered: " + scanJob.getJobId() + ", current status: "
									+ scanJob.getStatus());
				}
			} finally {
				currentThread.setName(oldName);
			}

		}, 30, TimeUnit.SECONDS);
	}

	/**
	 * Skips test jobs and does nothing when archiving is disabled. The archive decision, and the
	 * archive path when the job is archived, is stored on the job and persisted. The scan usage
	 * log is then updated asynchronously. Any failure is only logged, and the job is still moved
	 * afterwards.
	 */
	private void archiveScanJob(ScanJob scanJob) {
		File srcDirectory = new File(ScanJobUtils.generateFullJobPath(
				ScanJobUtils.getRuntimeJobsDirectory(configManager), scanJob));
		boolean isTestJob = srcDirectory.getName().startsWith("test-");
		if (!isTestJob && scanArchiveManager.isFeatureEnabled()) {
			ArchiveManager.ArchiveStatus archiveStatus = scanArchiveManager.shouldScanJobBeArchived(scanJob);
			logger.debug("Scan job archive status: {}. Scan job: {}", archiveStatus, scanJob);
			try {
				final ArchiveManager.ArchiveInfo archiveInfo;
				if (archiveStatus.isArchived()) {
					scanArchiveManager.archive(scanJob);
					archiveInfo = new ArchiveManager.ArchiveInfo(archiveStatus, scanArchiveManager.getArchivePath(scanJob));
				} else {
					archiveInfo = new ArchiveManager.ArchiveInfo(archiveStatus, null);
				}
				scanJob.setArchiveInfo(archiveInfo);
				persistScanJobWithOptions(scanJob);
				updateArchivingStatusLogUsage(scanJob.getJobId(), archiveInfo);
			} catch (Exception e) {
				logger.error("Failed to archive the scan job ID {}", scanJob.getJobId(), e);
			}
		}
	}

	/**
	 * The usage-log archive status is updated 30 seconds later in its own transaction on the async
	 * thread. A failure is logged and is not retried.
	 */
	private void updateArchivingStatusLogUsage(String jobId, ArchiveManager.ArchiveInfo archiveInfo) {
		logger.debug("asyncScanTasksExecutor schedule jobID {}",jobId);
		asyncScanTasksExecutor.schedule(()->{
			Thread currentThread = Thread.currentThread();
			String oldName = currentThread.getName();
			currentThread.setName("scan-job-update-archiving-status-log-" + jobId);
			try {
				logger.debug("update scan log, {} , archive status, {}",jobId,archiveInfo);
				transactionHelper.runInTransaction(() -> printerUsageLogDAO.updateArchiveStatusByUUID(jobId, archiveInfo));
			} catch (Exception ex) {
				logger.error("failed to update scan logs {}. error {}",jobId,ex);
			} finally {
				currentThread.setName(oldName);
			}
		},30, TimeUnit.SECONDS);

	}

	@VisibleForTesting
	protected void formatFieldValues(ScanAction scanAction, Set<ScanJobField> userParams) {
		Capture capture = scanActionManager.getCaptureDefinition(scanAction);
		List<String> dropdownFieldIds = new ArrayList<>();
		if (capture != null) {
			dropdownFieldIds = capture.getAllFields().stream()
				.filter(f -> f instanceof TableOptionTemplate
					&& TableOptionSource.DROPDOWN.equals(((TableOptionTemplate) f).getSourceEnum()))
				.map(Field::getId).collect(Collectors.toList());
		}

		// if no dropdown field detected to process, we can stop here
		if (dropdownFieldIds.isEmpty()) {
			return;
		}

		Set<ScanJobField> fieldsToUpdate = new HashSet<>();
		Iterator<ScanJobField> scanJobFieldIterator = userParams.iterator();
		while (scanJobFieldIterator.hasNext()) {
			ScanJobField scanJobField = scanJobFieldIterator.next();
			if (dropdownFieldIds.contains(scanJobField.getId())) {
				// create new ScanJobField with extracted raw string value from TableOption string
				ScanJobField newScanJobField = new ScanJobField(scanJobField.getId(), TableOptionRow.getRawString(scanJobField.getValue()));
				// add the newly created ScanJobField to fieldsToUpdate, we'll add after the iterator has finished
				fieldsToUpdate.add(newScanJobField);
				scanJobFieldIterator.remove();
			}
		}

		// add all new ScanJobFields back into userParams if any
		if (!fieldsToUpdate.isEmpty()) {
			userParams.addAll(fieldsToUpdate);
		}
	}

	/**
	 * Each sanitised field with a blank value whose ID has a config fallback is removed from the
	 * sanitised set, and a new field carrying the fallback value is added to userParams after
	 * iteration. Configurable actions also give the sanitiser their capture definition.
	 */
	private void fillFieldValues(ScanAction scanAction, Set<ScanJobField> userParams) {
		// Fill in empty values with the default values from the config
		final Map<String, String> fallbackFieldValues = ScanJobUtils.getDefaultFieldValues(configManager);
		Set<ScanJobField> fieldsToUpdate = new HashSet<>();
		IntegratedScanningFilenameSanitiser sanitiser = new IntegratedScanningFilenameSanitiser(
				scanAction, userParams, configManager);
		if (scanAction.isConfigurableScanAction()) {
			Capture capture = scanActionManager.getCaptureDefinition(scanAction);
			sanitiser = sanitiser.withCapture(capture);
		}
		final Set<ScanJobField> sanitisedFields = sanitiser.getSanitisedScanJobFields();

		Iterator<ScanJobField> scanJobFieldIterator = sanitisedFields.iterator();
		while (scanJobFieldIterator.hasNext()) {
			ScanJobField scanJobField = scanJobFieldIterator.next();
			// If field value is blank, use field value from list of default fields if it had matched
			if (StringUtils.isBlank(scanJobField.getValue())) {
				String fallbackValue = fallbackFieldValues.get(scanJobField.getId());
				if (fallbackValue != null) {
					ScanJobField newScanJobField = new ScanJobField(scanJobField.getId(), fallbackValue);
					fieldsToUpdate.add(newScanJobField);
					scanJobFieldIterator.remove();
				}
			}
		}

		// add all new ScanJobFields back into userParams if any
		if (!fieldsToUpdate.isEmpty()) {
			userParams.addAll(fieldsToUpdate);
		}
	}

	private void addUserTask(final Set<ScanJobField> userParams, ScanJob scanJob, long deviceId) {
		// Adds every action field whose ID is not already among the user's parameters, so
		// user-supplied values win. For example, a user-supplied "type-field.filename" keeps its
		// value and the action's default for that ID is skipped. It then stores the fields and
		// adds one task for the action.
		ScanAction scanAction = scanActionManager.getScanActionById(scanJob.getScanActionId());
		if (scanAction == null) {
			throw new ServiceException("Scan action does not exist for id: " + scanJob.getScanActionId());
		}

		// add all the scan action field values to the params
		User u = getUser(scanJob);
		Set<ScanActionField> fields = ScanActionUtils.getScanFields(configManager, userManager, creditUtilities,
				scanAction, u, scanJob.getAccountName(), scanJob.getLocale(), printerManager, deviceId);
		for (ScanActionField field : fields) {
			// Add all missing field values to job
			if (userParams.stream().noneMatch(x -> x.getId().equals(field.getId()))) {
				userParams.add(field);
			}
		}
		scanJob.setScanJobFields(userParams);
		scanJob.addJobTask(scanAction);
	}

	/**
	 * Updates the usage log of a finished job and notifies the user if required.
	 * @param scanJob {@link ScanJob} scan job
	 * @param reason notification reason identifier
	 * @param filenamesInDestination List of filename(s) with destination path.
	 */
	@VisibleForTesting
	protected void finaliseLogsAndNotifyUserOnDelivery(final ScanJob scanJob, String reason,
			@Nullable List<String> filenamesInDestination) {

		// Only done jobs update the usage log, so a first-retry notice on a job still in progress
		// leaves the log unchanged.
		if (scanJob.getStatus().isDone()) {
			updateUsageLogDocumentNamesIfRequired(scanJob, filenamesInDestination);
		}

		// The user notification runs in a transaction.
		transactionHelper.runInTransaction(() -> notifyUserIfRequired(scanJob, reason, filenamesInDestination));
	}

	/**
	 * Update the printer usage log document names if required.
	 * If a valid destination file name list is given it is used to update the usage log,
	 * when the log has a blank or interim document name.
	 * @param scanJob the scan job that has completed its deliveries.
	 * @param filenamesInDestination List of filename(s) with destination path.
	 */
	@VisibleForTesting
	protected void updateUsageLogDocumentNamesIfRequired(final ScanJob scanJob,
			@Nullable List<String> filenamesInDestination) {
		if (StringUtils.isBlank(scanJob.getJobId())) {
			logger.debug("Cannot further process scanning usage log because the scan job has no valid job ID.");
			return;
		}

		// if notification service has a valid destination filenames
		if (filenamesInDestination == null || filenamesInDestination.isEmpty()) {
			logger.warn("No valid destination file name provided for job {}.", scanJob.getJobId());
			return;
		}

		String fileNames = processDestinationFileName(filenamesInDestination);
		logger.debug("Using passed in file names for destination from notification services: {}", fileNames);
		PrinterUsageLog usageLog = printerUsageLogDAO.getByJobUid(scanJob.getJobId());
		// if usage log doesn't have a valid document name
		if (usageLog != null && ScanEventRetrofitUtils.shouldUpdateUsageLogDocName(usageLog, fileNames)) {
			logger.debug("Printer usage log has a blank or interim document name: \"{}\", updating",
					usageLog.getDocumentName());
			printerUsageLogDAO.updateUsageLogDocumentNameByUid(scanJob.getJobId(), fileNames);
		}
	}

	/**
	 * Adds the given file names to the job's archiving file names, unless the job is already done.
	 */
	@Override
	public void setFileNamesForArchiving(String jobId, List<String> filenamesForArchiving) {
		// Stop processing early if there is nothing to do
		if (filenamesForArchiving.isEmpty()) {
			return;
		}
		ScanJob scanJob = getJobOrThrow(jobId);
		synchronized (scanJob) {
			// If the job is completed then we can't archive the files anymore.
			if (scanJob.getStatus().isDone()) {
				logger.error("Scan job {} status is {}, archiving file names should not be set",
						scanJob, scanJob.getStatus());
				return;
			}
			HashSet<String> currentArchivingFileNames = new HashSet<>(scanJob.getArchivingFileNames());
			boolean listChanged = currentArchivingFileNames.addAll(filenamesForArchiving);
			if (listChanged) {
				logger.debug("Scan job {} has updated archiving files list {}", scanJob, currentArchivingFileNames);
				scanJob.setArchivingFileNames(new ArrayList<>(currentArchivingFileNames));
				persistScanJobWithOptions(scanJob);
			}
		}
	}

	/**
	 * Process the List<String> destination file name(s) into a semicolon delimited string format.
	 * If the string exceeds the column size it is truncated to the column size.
	 *
	 * @param filenamesInDestination - a list of filename with its destination path, e.g. /folder/inner/test.pdf.
	 * @return String of all file names semi-colon delimited with its path.
	 */
	private String processDestinationFileName(List<String> filenamesInDestination) {
		// Newlines in the notification "files" value become semicolons. The result is cut to 255
		// characters before a trailing semicolon is stripped. For example, "/a/x.pdf\n/b/y.pdf\n"
		// becomes "/a/x.pdf;/b/y.pdf".
		String fileKeyName = "files";
		int columnSize = 255;
		String fileNames = NotificationUtils.buildNotificationData(filenamesInDestination).get(fileKeyName).toString();
		fileNames = fileNames.replace("\n", ";");
		if (fileNames.length() > columnSize) {
			fileNames = StringUtils.left(fileNames, columnSize);
		}
		if (fileNames.endsWith(";")) {
			fileNames = StringUtils.left(fileNames, fileNames.length() - 1);
		}
		return fileNames;
	}

	/**
	 * Remaps the reason to a fax specific one only when the action type is fax.
	 *
	 * @param scanAction {@link ScanAction}
	 * @param reason notification reason id.
	 * @return {@link String} reason (changed if fax notification)
	 */
	private String remapFaxReason(ScanAction scanAction, String reason) {
		// Only the four listed reasons are remapped. Any other reason, or any non-fax action, is
		// returned unchanged.
		if (ScanActionTypeEnum.isFaxAction(scanAction.getType())) {
			switch (reason) {
				case "scan-delivery-completed": {
					return "scan-fax-delivery-completed";
				}
				case "scan-delivery-failed": {
					return "scan-fax-delivery-failed";
				}
				case "scan-max-job-size-exceeded":  {
					return "scan-fax-max-job-size-exceeded";
				}
				case "scan-delivery-first-retry":  {
					return "scan-fax-delivery-first-retry";
				}
			}
		}
		return reason;
	}

	private void notifyUserIfRequired(ScanJob scanJob, String reason, @Nullable List<String> filenamesInDestination) {
		// The enabled check uses the reason before the fax remap. Cloud completions are never
		// sent. Email is dropped when the user has no email address, or when a non-fax completion
		// was emailed only to the user's own address. The send runs under the job lock.
		if (!NotificationUtils.getNotificationOption(configManager, reason).isEnabled()) {
			return;
		}

		ScanAction scanAction = getScanAction(scanJob.getScanActionId());
		if (ScanActionTypeEnum.CLOUD.equals(scanAction.getType())
				&& (reason.equals("scan-delivery-completed"))) {
			return;
		}

		reason = remapFaxReason(scanAction, reason);
		logger.debug("Notify user if required on reason: {}", reason);

		synchronized (scanJob) {
			final User user = getUser(scanJob);
			final Map<String, Object> notificationData = NotificationUtils.buildNotificationData(filenamesInDestination);

			// No email notification when the delivery only targets the user's own email or the user has no email
			final List<NotificationMethod> filterOut;
			if (("scan-delivery-completed".equals(reason) && actionTargetUserEmailOnly(scanAction, scanJob, user))
					|| StringUtils.isBlank(NotificationUtils.getUserEmailAddress(configManager, user))) {
				logger.debug("FilterOut Notification of: {} to: {}", NotificationMethod.EMAIL.getName(), user);
				filterOut = ImmutableList.of(NotificationMethod.EMAIL);
			} else {
				filterOut = ImmutableList.of();
			}

			notificationManager.sendNotification(user, null, null, reason, notificationData, filterOut);
		}
	}

	private User getUser(ScanJob scanJob) {
		return getUser(scanJob.getUsername());
	}

	private User getUser(String userName) {
		// A missing user makes checkNotNull throw with the username in the message.
		User user = userManager.getUser(userName);
		Preconditions.checkNotNull(user, "User %s does not exist", userName);
		return user;
	}

	/**
	 * Returns true only for an email action whose every email field contains the user's address as
	 * a literal substring. If the fields hold the user's address and one other, 1 of 2 match and
	 * the result is false. No email fields, or a user without an address, also give false.
	 */
	private boolean actionTargetUserEmailOnly(ScanAction scanAction, ScanJob scanJob, User user) {
		if (!ScanActionTypeEnum.isEmailAction(scanAction.getType())) {
			return false;
		}
		final String userEmail = NotificationUtils.getUserEmailAddress(configManager, user);
		if (StringUtils.isEmpty(userEmail)) {
			return false;
		}
		List<String> paramEmails = DeliveryUtils.findEmailValues(scanJob.getScanJobFields());
		if (paramEmails.isEmpty()) {
			return false;
		}
		Iterable<String> onlyUserEmailParams = paramEmails.stream()
				.filter(Predicates.containsPattern(Pattern.quote(userEmail))::apply)
				.collect(Collectors.toList());
		return Iterables.size(onlyUserEmailParams) == Iterables.size(paramEmails);
	}

	/**
	 * Implementation class for scan job task.
	 */
	public static final class ScanJobDefinitionImpl implements JobDefinition {
		private static final long serialVersionUID = -7603484045590812074L;
		private final String _jobId;
		private final Set<ScanJobManager.TaskDefinition> _jobTasks;
		private final Map<String, String> _pathAndContentTypeSources;
		private final String _username;
		private final long _deviceId;
		private final String _deviceName;
		private final String _deviceLocation;
		private final Date _scanCreatedDate;
		private final Locale _userLocale;
		private final Set<ScanJobField> _jobParams;
		private final String _scanActionLabel;
		private final long _scanActionId;
		private final String _accountName;
		private final ScanJobSettings<String> jobSettings;
		private final ProviderJobSettings providerJobSettings;

		private ScanJobDefinitionImpl(ScanJob scanJob, ScanJobManagerImpl jobManager) {
			_jobId = scanJob.getJobId();
			_deviceId = scanJob.getDeviceId();
			_deviceLocation = retrievePrinterLocation(scanJob, jobManager);

			ImmutableSet.Builder<ScanJobManager.TaskDefinition> builder = ImmutableSet.builder();
			for (ScanJobTask jobTask : scanJob.getJobTasks()) {
				builder.add(new ScanJobManager.TaskDefinition(jobTask.getTaskId(), this, jobTask.getActionHandlerClass(),
						jobTask.isCompleted()));
			}
			ScanAction scanAction = jobManager.getScanAction(scanJob.getScanActionId());
			_scanActionLabel = scanAction.getLabel();
			_jobTasks = builder.build();

			_jobParams = scanJob.getScanJobFields();
			_pathAndContentTypeSources = jobManager.getFullPathsWithContentType(scanJob);
			_username = scanJob.getUsername();
			_deviceName = scanJob.getDeviceName();
			_scanCreatedDate = scanJob.getCreatedDate();
			_userLocale = scanJob.getLocale();
			_scanActionId = scanJob.getScanActionId();
			_accountName = scanJob.getAccountName();
			jobSettings = scanJob.getJobSettings();
			providerJobSettings = scanJob.getProviderJobSettings();
		}

		/**
		 * Printer lookup errors are logged and give an empty location, so building the definition
		 * does not fail on a missing printer.
		 */
		private String retrievePrinterLocation(ScanJob scanJob, ScanJobManagerImpl jobManager) {
			Printer printer = null;
			try {
				printer = jobManager.printerManager.getPrinterById(scanJob.getDeviceId());
			} catch (Exception e) {
				logger.warn("Failed to retrieve printer location", e);
			}
			return (printer != null) ? printer.getLocation() : StringUtils.EMPTY;
		}

		@Override
		public String getJobId() {
			return _jobId;
		}

		@Override
		public Set<ScanJobManager.TaskDefinition> getTasksToExecute() {
			return _jobTasks;
		}

		@Override
		public Map<String, String> getPathAndContentTypeSources() {
			return _pathAndContentTypeSources;
		}

		@Override
		public Set<ScanJobField> getJobFields() {
			return _jobParams;
		}

		@Override
		public String getScanActionLabel() {
			return _scanActionLabel;
		}

		@Override
		public long getScanActionId() {
			return _scanActionId;
		}

		@Override
		public String getUserName() {
			return _username;
		}

		@Override
		public long getDeviceId() {
			return _deviceId;
		}

		@Override
		public String getDeviceLocation() {
			return this._deviceLocation;
		}

		@Override
		public Date getCreatedDate() {
			return _scanCreatedDate;
		}

		@Override
		public Locale getUserLocale() {
			return _userLocale;
		}

		@Override
		public String getDeviceName() {
			return _deviceName;
		}

		@Override
		public String getAccountName() {
			return _accountName;
		}

		@Override
		public ScanJobSettings<String> getJobSettings() {
			return jobSettings;
		}

		@Override
		public ProviderJobSettings getProviderJobSettings() {
			return providerJobSettings;
		}

		/**
		 * {@inheritDoc}
		 */
		@Nullable
		@Override
		public String getSourcePath() {
			// Returns the first resource path in insertion order, or null when the job has no
			// resources.
			Iterator<String> sourcePathIterator = getPathAndContentTypeSources().keySet().iterator();
			return sourcePathIterator.hasNext() ? sourcePathIterator.next() : null;
		}

		@Override
		public int getJobSize() {
			// Sums the current on-disk sizes of all resources. For example, files of 1000 and 2500
			// bytes give 3500, and a missing file counts as 0.
			int totalSize = 0;
			for (String s : getPathAndContentTypeSources().keySet()) {
				totalSize += new File(s).length();
			}
			return totalSize;
		}

		@Override
		public String getDestinationFileName() {
			// Returns the value of the first "type-field.filename" field without an extension, or
			// an empty string when there is none.
			return getJobFields().stream()
					.filter(field -> Objects.equals("type-field.filename", field.getId()))
					.map(ScanJobField::getValue)
					.findFirst()
					.orElse(StringUtils.EMPTY);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("jobId", _jobId).add("username", _username)
					.add("deviceName", _deviceName).add("scanActionLabel", _scanActionLabel).toString();
		}
	}

	private ScanAction getScanAction(long scanActionId) {
		// A missing action makes checkNotNull throw with the action ID in the message.
		ScanAction scanAction = scanActionManager.getScanActionById(scanActionId);
		Preconditions.checkNotNull(scanAction, "Scan action with id %s does not exist", scanActionId);
		return scanAction;
	}

	private void moveCompletedJob(final ScanJob scanJob, File srcDirectory) {
		// With a positive number of backup days, the directory is moved into a calendar path under
		// the backup directory. Otherwise it is deleted. Errors are only logged.
		if (ScanJobUtils.getBackupJobsDays(configManager) > 0) {
			String dest = ScanJobUtils.generateFullCalendarPath(ScanJobUtils.getBackupJobsDirectory(configManager), scanJob);
			try {
				File destDirectory = new File(dest);
				moveJobFiles(srcDirectory, destDirectory);
				logger.debug("Job directory for jobId {} moved to backup: {}", scanJob.getJobId(), dest);
			} catch (IOException e) {
				logger.error("Unable to move jobId {} directory to backup, src = {}, dst = {}", scanJob.getJobId(), srcDirectory, dest, e);
			}
		} else {
			try {
				FileUtils.deleteDirectory(srcDirectory);
			} catch (IOException e) {
				logger.error("Unable to delete jobId {} directory {}", scanJob.getJobId(), srcDirectory, e);
			}
		}
	}

	/**
	 * Failed and cancelled jobs both go to a calendar path under the failed-jobs directory. The
	 * destination is built again in the catch block only so it can be logged.
	 */
	private void moveFailedJob(final ScanJob scanJob, File srcDirectory) {
		try {
			File destDirectory = new File(ScanJobUtils.generateFullCalendarPath(ScanJobUtils.getFailedJobsDirectory(configManager), scanJob));
			moveJobFiles(srcDirectory, destDirectory);
		} catch (IOException e) {
			File destDirectory = new File(ScanJobUtils.generateFullCalendarPath(ScanJobUtils.getFailedJobsDirectory(configManager), scanJob));
			logger.error("Unable to move jobId {} directory to failed location, src = {}, dst = {}", scanJob.getJobId(), srcDirectory, destDirectory, e);
		}
	}

	/**
	 * An existing destination is merged into by copying and then deleting the source. Any leftover
	 * source is logged. A destination that does not exist yet is created by a plain directory
	 * move.
	 */
	private void moveJobFiles(File srcDirectory, File destDirectory) throws IOException {
		if (destDirectory.exists()) {
			FileUtils.copyDirectory(srcDirectory, destDirectory);
			FileUtils.deleteDirectory(srcDirectory);
			if (srcDirectory.exists()) {
				logger.error("Failed to delete directory: {}", srcDirectory.getAbsolutePath());
			}
		} else {
			FileUtils.moveDirectory(srcDirectory, destDirectory);
		}
	}

	private void moveTestJob(final ScanJob scanJob, File srcDirectory) {
		try {
			FileUtils.deleteDirectory(srcDirectory);
		} catch (IOException e) {
			logger.error("Unable to delete jobId {} directory {}", scanJob.getJobId(), srcDirectory, e);
		}
	}

	/**
	 * Only subdirectories count, so loose files in the parent do not keep it alive. A null listing
	 * is handled like an empty one.
	 */
	private void moveParentDirectoryIfEmpty(File srcDirectory) {
		File parentSrcDirectory = srcDirectory.getParentFile();
		if (parentSrcDirectory != null && parentSrcDirectory.isDirectory()) {
			File[] jobDirs = parentSrcDirectory.listFiles(
					(java.io.FileFilter) pathname -> (pathname != null && pathname.isDirectory()));
			if (jobDirs == null || jobDirs.length == 0) {
				try {
					FileUtils.deleteDirectory(parentSrcDirectory);
				} catch (IOException e) {
					logger.error("Unable to delete directory: {}", parentSrcDirectory.getPath());
				}
			}
		}
	}

	/**
	 * SUCCESS_DELIVERY matches only TRUE, and FAIL_DELIVERY matches false or null. Every result
	 * value therefore falls into exactly one of the two groups.
	 */
	private static final Predicate<Boolean> SUCCESS_DELIVERY = Boolean.TRUE::equals;
	private static final Predicate<Boolean> FAIL_DELIVERY = input -> (input == null || !input);

	@PreDestroy
	private void shutdown() {
		if (scanJobDeliveryExecutor != null) {
			scanJobDeliveryExecutor.shutdown();
		}
	}
}
