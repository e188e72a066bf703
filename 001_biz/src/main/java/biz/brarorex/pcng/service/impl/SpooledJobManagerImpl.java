/*
 * Manages print jobs spooled to disk, each kept as a directory named by a random UUID under the
 * base path, holding an info file, a status file, a document (PDL) file and usually a ticket file.
 * The disk is the only record of a job: every lookup re-reads the files, and getJob deletes
 * unreadable jobs or marks incomplete ones ERRORED as it reads them. Status changes go through the
 * private updateJobStatus overload, which routes owned SPOOLED jobs to RENDERABLE, to document
 * conversion or to ERRORED, writes the status file, posts a change event and tells the print
 * provider about RENDERABLE jobs. Jobs that arrive with an email but no username are tracked in an
 * expiring in-memory cache keyed by email until an EmailAssignedEvent gives them an owner. start()
 * must run first: it builds that cache, registers for events, schedules the periodic cleanUp and
 * rebuilds the in-memory maps from disk.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.PrintProviderEnvVersion;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.spooledjob.SpooledJob;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobOrigin;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobStatus;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.EmailVerificationManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.ServerUID;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most reading and writing methods synchronize on this instance, and Java monitors are reentrant,
 * so synchronized methods such as getActiveJobs and syncJobs can call getJob and updateJobStatus
 * while holding the lock; the cleanup thread and the conversion callback take the same lock
 * through those methods.
 */
public class SpooledJobManagerImpl implements SpooledJobManager {

    private static final Logger logger = LoggerFactory.getLogger(SpooledJobManagerImpl.class);

    /**
     * Path relative to the server data directory at which directories are created and spooled job data
     * is stored.
     */
    private static final String DEFAULT_SPOOLED_JOBS_PATH = "spool";
    /**
     * Name of the info file. Contains properties that do not change over the lifetime of the
     * spooled job.
     */
    private static final String INFO_FILE_NAME = "job-info.txt";
    /** Prefix of the print job file (actual printable content is in a file with this prefix). */
    private static final String PDL_FILE_PREFIX = "pdl.";
    /**
     * Name of the status file. Contains properties related to {@link SpooledJobStatus}, e.g. status
     * and the time the job status last changed.
     */
    private static final String STATUS_FILE_NAME = "status";
    /**
     * Name of the ticket file; for every origin except EMAIL_PRINTING, getJob sets a SPOOLED,
     * RENDERABLE or RENDERING job to ERRORED when this file is absent.
     */
    private static final String TICKET_FILE_NAME = "ticket";
    /**
     * Jobs that are PRINTED, CANCELED or ERRORED are deleted with their directory by cleanUp once
     * they have been in that state for more than this many minutes.
     */
    private static final int DELETE_COMPLETED_JOBS_AFTER_MINS = 60;
    /**
     * A job still in SPOOLING after more than 60 minutes is set to ERRORED by cleanUp.
     */
    private static final int SPOOLING_TIMEOUT_MINS = 60;
    /**
     * 60 * 24 = 1440 minutes, one day; applies to SPOOLED and RENDERABLE jobs and is the lower
     * bound of the wait for email verification of anonymous SPOOLED_HELD jobs.
     */
    private static final int SPOOLED_TIMEOUT_MINS = 60 * 24;
    /**
     * RENDERED jobs older than this many minutes are set to ERRORED by cleanUp.
     */
    private static final int RENDERED_TIMEOUT_MINS = 60;
    /**
     * 60 * 24 * 7 = 10080 minutes, seven days, after which cleanUp sets a HELD job to ERRORED;
     * unlike the other timeouts this one is public.
     */
    public static final int HELD_TIMEOUT_MINS = 60 * 24 * 7;

    /**
     * Collaborators are injected through the setters at the end of the class; _configManager is
     * read as soon as start() runs, so it must be set before that call.
     */
    private ApplicationLogManager _applicationLogManager;
    private RecentActivityLogManager _recentActivityLogManager;
    private ConfigManager _configManager;
    private EmailVerificationManager _emailVerificationManager;
    private NotificationManager _notificationManager;
    /**
     * Print provider push events manager: it receives new-job notifications for a provider and
     * reports when a provider last asked for jobs.
     */
    private PrintProviderPushEventsManager _pppem;
    private UserManager _userManager;
    private WebPrintManager _webPrintManager;
    private CreditUtilities _creditUtilities;

    /**
     * Server start time in milliseconds; showProviderNotActiveWarning compares against it to hold
     * back the never-requested warning for the first three minutes.
     */
    private final long _startTime = System.currentTimeMillis();
    /**
     * A pool of one thread, so two runs of cleanUp never overlap; threads are named from the
     * pattern, e.g. sjm-cleanup-0.
     */
    private final ScheduledExecutorService _cleanupService =
            Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("sjm-cleanup-%d").build());

    /**
     * Map of external ID -> spooled job IDs
     */
    private final ConcurrentMap<String, List<String>> _spooledJobIdsByExternalId = Maps.newConcurrentMap();
    /**
     * Cache of job IDs by "owner" email, where the user has not yet verified their email address.
     */
    @Nullable
    @GuardedBy("this")
    private Cache<String, List<String>> _jobsFromUnverifiedEmails;

    /**
     * Must be called once before createJob or the email event handler are used: createJob throws
     * IllegalStateException and matchJobsFromUnverifiedEmailToUser fails its precondition while
     * the unverified-email cache is still null.
     */
    @Override
    public void start() {
        // initialize the cache for unverified emails
        // must be initialized before we register for events (at the bottom of this method)
        final int unauthenticatedJobTimeoutMins =
                _configManager.getInteger("spooled-jobs.unauthenticated-job-timeout-mins", 60);

        // The cache is assigned under the instance lock because createJob, cleanUp and the event
        // handler read it under that lock; an email's entry expires when its job list has not been
        // read or written for spooled-jobs.unauthenticated-job-timeout-mins (default 60).
        synchronized (this) {
            //noinspection UnstableApiUsage
            _jobsFromUnverifiedEmails = CacheBuilder.newBuilder()
                    .expireAfterAccess(unauthenticatedJobTimeoutMins, TimeUnit.MINUTES)
                    .removalListener(notification -> {
                        // Only expiry is logged; removal by invalidate after a successful match,
                        // removal by cleanUp's pruning and value replacement arrive with other
                        // causes and are ignored. Expiry itself changes nothing on disk, so the
                        // held jobs stay until cleanUp times them out.
                        if (notification.getCause() == RemovalCause.EXPIRED) {
                            String email = (String) notification.getKey();
                            //noinspection unchecked
                            List<String> spooledJobIds = (List<String>) notification.getValue();
                            // One warning per job, so an email that sent three jobs produces three
                            // log entries and three application log warnings with the same email
                            // and timeout.
                            for (String spooledJobId : spooledJobIds) {
                                logger.warn("[Spooler] Timing out job from unverified email \"{}\" (not verified within {} minutes). [spooledJobId={}]", email, unauthenticatedJobTimeoutMins, spooledJobId);
                                //noinspection ConstantConditions
                                _applicationLogManager.logWarn(SpooledJobManager.class, "SpooledJobManager.unverified-email-job-timed-out", new String[] {
                                    email, String.valueOf(unauthenticatedJobTimeoutMins)
                                });
                            }
                        }
                    })
                    .build();
        }
        // register for user and other events
        EventBusImpl.getInstance().register(this);
        // Every Throwable is caught inside the task because a ScheduledExecutorService stops all
        // later runs of a periodic task once one run throws.
        Runnable cleanupTask = () -> {
            try {
                cleanUp();
            } catch (Throwable t) {
                logger.error("[Spooler] Error performing cleanup. {}", t.getMessage(), t);
            }
        };
        // The first cleanup runs one minute after start, then every
        // spooled-jobs.cleanup-interval-mins minutes (default 10); with a single thread, a run
        // that takes longer than the period delays the next one instead of overlapping it.
        int initialDelay = 1;
        int periodMins = _configManager.getInteger("spooled-jobs.cleanup-interval-mins", 10);
        _cleanupService.scheduleAtFixedRate(cleanupTask, initialDelay, periodMins, TimeUnit.MINUTES);
        // Rebuilds the external-ID map and the unverified-email cache from the job directories on
        // disk, which is why it has to run after the cache has been built.
        syncJobs();
    }

    @Override
    public List<SpooledJob> getActiveJobs() {
        // With both filters null every readable job directory is returned, completed jobs
        // included.
        return getActiveJobs(null, null);
    }

    @Override
    public synchronized List<SpooledJob> getActiveJobs(@Nullable SpooledJobOrigin origin, @Nullable SpooledJobStatus withStatus) {
        // Timings are only taken for the log when debug logging is on; otherwise overallStartTime
        // stays 0 and is not read.
        long overallStartTime = 0;
        if (logger.isDebugEnabled()) {
            overallStartTime = System.nanoTime();
            logger.debug("[Spooler] Starting getActiveJobs scan. Origin filter: {}, Status filter: {}", origin, withStatus);
        }

        List<SpooledJob> allJobs = Lists.newArrayList();
        String basePath = getBasePath();
        // Each entry of the spool directory is a candidate job, and its directory name is taken as
        // the spooled job ID.
        File[] files = new File(basePath).listFiles();
        // listFiles returns null when the path is missing, is not a directory or cannot be read;
        // the caller then gets an empty list, not an exception.
        if (files == null) {
            logger.warn("[Spooler] Could not list files in spool directory: {}. It might not exist or there's a permission issue.", basePath);
            return allJobs;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("[Spooler] Found {} potential job directories in spool path '{}'.", files.length, basePath);
        }
        int processedDirs = 0;
        for (File jobDir : files) {
            // Plain files at the top level of the spool directory are ignored.
            if (jobDir.isDirectory()) {
                processedDirs++;
                String spooledJobId = jobDir.getName();
                long jobReadStartTime = System.nanoTime();
                // getJob may delete the directory or rewrite the job as ERRORED while reading it,
                // so a scan can change what is on disk.
                SpooledJob job = getJob(spooledJobId);
                if (logger.isDebugEnabled()) {
                    long jobReadDurationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - jobReadStartTime);
                    logger.debug("[Spooler] Reading job '{}' took {}ms. Job object created: {}", spooledJobId, jobReadDurationMs, job != null);
                }

                if (job != null) {
                    // The origin and status filters are combined with AND, and a null filter
                    // matches every job; e.g. origin null with status RENDERABLE keeps every
                    // RENDERABLE job whatever its origin.
                    if (origin != null && job.getOrigin() != origin) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("[Spooler] skip job '{}' mismatch job origin '{}' with requested origin '{}'", job, job.getOrigin(), origin);
                        }
                    } else {
                        if (withStatus != null && job.getStatus() != withStatus) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("[Spooler] skip job '{}' mismatch job status '{}' with requested status '{}'", job, job.getStatus(), withStatus);
                            }
                        } else {
                            allJobs.add(job);
                        }
                    }
                }
            }
        }

        if (logger.isDebugEnabled()) {
            long durationMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - overallStartTime);
            logger.debug("[Spooler] Finished getActiveJobs scan in {}ms. Processed {} directories, found {} matching jobs.", durationMillis, processedDirs, allJobs.size());
        }
        return allJobs;
    }

    @Override
    public Collection<SpooledJob> getPendingJobsForPrintProvider(final String serverName, final String remoteAddress) {
        // Only RENDERABLE jobs can qualify; they are further narrowed to jobs that have an owner
        // and whose stored server name and remote address both match the caller's.
        List<SpooledJob> spooledJobs = getActiveJobs(null, SpooledJobStatus.RENDERABLE);

        // Collections2.filter returns a live filtered view of the freshly built list, so the
        // predicate runs each time the result is iterated; remoteAddress and serverName must not
        // be null because equals is called on them.
        return Collections2.filter(spooledJobs, job ->
                job != null &&
                job.getUsername().isPresent() &&
                remoteAddress.equals(job.getPrintServerRemoteAddress()) &&
                serverName.equals(job.getPrintServerName()));
    }

    @Override
    public synchronized SpooledJob getJob(String spooledJobId) {
        SpooledJob job;
        try {
            // The status file is read first; if either file is missing the FileNotFoundException
            // branch runs, since it is caught ahead of its superclass IOException.
            String statusFileContents = FileUtils.readFileToString(getStatusFile(spooledJobId), Charsets.UTF_8.name());
            String infoFileContents = FileUtils.readFileToString(getInfoFile(spooledJobId), Charsets.UTF_8.name());
            // An IllegalArgumentException raised while building the job from the two files' text
            // is handled like a read failure: the directory is removed and null returned.
            job = SpooledJob.valueOf(infoFileContents, statusFileContents);
        } catch (FileNotFoundException fnfe) {
            logger.warn("[Spooler] Found spooled job directory with no info file, deleting [spooledJobId={}]", spooledJobId);
            // deleteJobImmediately also removes the ID from the external-ID map, so the job
            // disappears from every lookup, not just from disk.
            deleteJobImmediately(spooledJobId);
            return null;
        } catch (IOException ioe) {
            logger.warn("[Spooler] Unable to read spooled job file(s), deleting [spooledJobId={}]", spooledJobId, ioe);
            deleteJobImmediately(spooledJobId);
            return null;
        } catch (IllegalArgumentException iae) {
            logger.warn("[Spooler] Invalid spooled job file(s), deleting [spooledJobId={}]", spooledJobId, iae);
            deleteJobImmediately(spooledJobId);
            return null;
        }
        // Jobs in SPOOLED, RENDERABLE or RENDERING must still have their files; when one is
        // missing, ERRORED is written to disk before returning, so the caller already sees the
        // corrected status. Jobs in any other status are returned as read.
        switch (job.getStatus()) {
            case SPOOLED:
            case RENDERABLE:
            case RENDERING:
                if (job.getPdlFile().isPresent()) {
                    // The file checked is the one derived from the job's type (pdl. plus its first
                    // extension), not the path stored in the job record.
                    File pdlFile = getPdlFile(spooledJobId, job.getPdlType().get());
                    if (!pdlFile.exists()) {
                        logger.debug("[Spooler] Missing PDL file for spooled job. Setting job to ERRORED [spooledJobId={}]", spooledJobId);
                        // updateJobStatus writes the ERRORED status file and then re-reads the job
                        // to post a change event; that nested getJob sees ERRORED and takes the
                        // default branch, so it does not recurse further.
                        job = updateJobStatus(job, SpooledJobStatus.ERRORED);
                    } else {
                        File ticketFile = getTicketFile(spooledJobId);
                        // EMAIL_PRINTING jobs need only the document; a job of any other origin
                        // that has its document but no ticket file is set to ERRORED below.
                        if (pdlFile.exists() && (job.getOrigin() == SpooledJobOrigin.EMAIL_PRINTING || ticketFile.exists())) {
                            // This job is good to go
                            break;
                        }
                        logger.debug("[Spooler] Missing ticket or PDL file for spooled job. Set job to ERRORED [spooledJobId={}]", spooledJobId);
                        job = updateJobStatus(job, SpooledJobStatus.ERRORED);
                    }
                } else {
                    logger.debug("[Spooler] No PDL file provided for spooled job.  Setting job to ERRORED [spooledJobId={}]", spooledJobId);
                    job = updateJobStatus(job, SpooledJobStatus.ERRORED);
                }
                break;
            default: // no-op
        }
        return job;
    }

    @Override
    public List<SpooledJob> getJobsByExternalId(String externalId) {
        // Only jobs registered since this server started, through createJob or through syncJobs,
        // can be found; the map is not stored on disk.
        List<String> spooledJobIds = _spooledJobIdsByExternalId.get(externalId);
        List<SpooledJob> spooledJobs = new ArrayList<>();
        if (spooledJobIds != null) {
            // Iterates over a copy because getJob may delete an unreadable job, and
            // deleteJobImmediately then removes its ID from this same list, which would throw
            // ConcurrentModificationException while iterating the original.
            for (String spooledJobId : new ArrayList<>(spooledJobIds)) {
                SpooledJob spooledJob = getJob(spooledJobId);
                // Jobs that fail to load are left out, so the result can be shorter than the
                // stored ID list.
                if (spooledJob != null) {
                    spooledJobs.add(spooledJob);
                }
            }
        }
        return spooledJobs;
    }

    @Override
    public synchronized void updateJob(SpooledJob job) {
        if (logger.isDebugEnabled()) {
            logger.debug("[Spooler] Saving spooled job to disk: {}", job);
        }
        try {
            writeInfoFile(job);
            writeStatusFile(job);
        } catch (IOException ioe) {
            logger.error("[Spooler] Error writing new job info/status file to disk. [spooledJobId={}]", job.getId());
        }
    }

    @Override
    public synchronized SpooledJob updateJobStatus(String spooledJobId, SpooledJobStatus status) {
        SpooledJob jobBefore = getJob(spooledJobId);
        if (jobBefore == null) {
            throw new IllegalArgumentException("Unknown spooled job: " + spooledJobId);
        }
        return updateJobStatus(jobBefore, status);
    }

    @Override
    public Set<String> getSupportedMimeTypes() {
        // application/pdf is always in the set, even when no web print server is running, because
        // PDF jobs skip conversion.
        Set<String> types = Sets.newHashSet("application/pdf");
        Collection<WebPrintServerStatus> serverStatuses = _webPrintManager.getWebPrintServerStatus();
        for (WebPrintServerStatus serverStatus : serverStatuses) {
            // Only servers that offer document conversion and report RunningOK contribute, and the
            // result is the union over all of them; e.g. one server listing a word-processor type
            // and another listing that type plus the XPS type give PDF plus the word-processor
            // type.
            if (serverStatus.getSupportsDocumentConversion() && serverStatus.getStatus() == WebPrintServerStatus.Status.RunningOK) {
                // Skip XPS documents
                types.addAll(serverStatus.getSupportedTypes().stream().filter(mimeType -> {
                    // The XPS type is left out even when a running server offers to convert it.
                    return !"application/vnd.ms-xpsdocument".equals(mimeType);
                }).toList());
            }
        }
        return types;
    }

    /**
     * Holds the instance lock for the whole pass, so no job can be created or deleted through the
     * synchronized methods while the maps are being rebuilt.
     */
    private synchronized void syncJobs() {
        // We initialize the cache of "unverified" emails to job ids here to associate
        // previously created "held" jobs that need to be resumed once
        // the email is verified.
        logger.debug("[Spooler] Syncing jobs...");
        for (SpooledJob job : getActiveJobs()) {
            // The external-ID map exists only in memory, so this is what lets getJobsByExternalId
            // find jobs created before a restart.
            addSpooledJobIdToExternalIdMap(job.getExternalId(), job.getId());
            if (job.getUsername().isEmpty()) {
                // A job without a username always has an origin email because createJob rejects
                // jobs that have neither; re-adding it starts the cache's expiry clock from now,
                // not from when the job was created.
                markJobFromUnverifiedEmail(job.getOriginEmail().get(), job.getId());
            } else {
                // Attempt to "nudge" the job to drive any stalled state transitions.
                updateJobStatus(job.getId(), job.getStatus());
            }
        }
        logger.debug("[Spooler] Job sync complete.");
    }

    /**
     * Appends the ID to the email's list, creating an empty list on that email's first job; the
     * cache read also counts as an access and restarts that email's expiry clock.
     */
    private synchronized void markJobFromUnverifiedEmail(String email, String spooledJobId) {
        logger.debug("[Spooler] Holding job from unverified email {}. [spooledJobId={}]", email, spooledJobId);
        try {
            //noinspection UnstableApiUsage
            _jobsFromUnverifiedEmails.get(email, Lists::newArrayList).add(spooledJobId);
        } catch (ExecutionException ee) {
            // not possible
        }
    }

    /**
     * All status transitions pass through here. Only a SPOOLED target for an owned job with a
     * known document type is rerouted; any other target is written as given. The status file is
     * written, a change event is posted if the status read back differs from the old one, and the
     * provider is notified when an owned job becomes RENDERABLE; if the write fails, the old job
     * is returned and nothing is posted.
     */
    private SpooledJob updateJobStatus(SpooledJob spooledJobBefore, SpooledJobStatus targetStatus) {
        String jobId = spooledJobBefore.getId();

        // Jobs without a username are written with the requested status unchanged;
        // matchJobsFromUnverifiedEmailToUser sends them through this routing once the email is
        // matched to a user.
        if (targetStatus == SpooledJobStatus.SPOOLED && spooledJobBefore.getUsername().isPresent() && spooledJobBefore.getPdlType().isPresent()) {
            // Check if the job is a pdf or supported spooledType
            String mimeType = spooledJobBefore.getPdlType().get().getMimeType();

            if ("application/pdf".equals(mimeType)) {
                // It's a pdf job so immediately move it to RENDERABLE without the conversion service
                logger.debug("[Spooler] pdl is PDF so move directly from SPOOLED to RENDERABLE.  [spooledJobId={}]", spooledJobBefore.getId());
                // E.g. a SPOOLED request for an owned PDF job writes RENDERABLE straight away and,
                // further down, queues a new-job event for the print provider.
                targetStatus = SpooledJobStatus.RENDERABLE;
            } else {
                // For a convertible type the status written below stays SPOOLED; the conversion
                // callback later adds the PDF output and sets RENDERABLE, or sets ERRORED on
                // failure. getSupportedMimeTypes asks the web print manager afresh on every call.
                if (getSupportedMimeTypes().contains(mimeType)) {
                    // submit the document conversion job to the pool
                    performDocumentConversion(spooledJobBefore, mimeType);
                } else {
                    logger.debug("[Spooler] spooled job has unsupported mimeType {}. Setting job to ERRORED [spooledJobId={}]", mimeType, jobId);
                    targetStatus = SpooledJobStatus.ERRORED;
                }
            }
        }
        logger.debug("[Spooler] Updating job status from {} to {}. [spooledJobId={}]", spooledJobBefore.getStatus(), targetStatus, jobId);
        SpooledJob spooledJobAfter = SpooledJob.Builder.from(spooledJobBefore).status(targetStatus).build();
        try {
            // Only the status file is rewritten; the info file is left as it is.
            writeStatusFile(spooledJobAfter);
        } catch (IOException ioe) {
            logger.error("[Spooler] Error writing new status file to disk. [spooledJobId={}]: {}", jobId, String.valueOf(ioe));
            return spooledJobBefore;
        }
        // The comparison reads the job back from disk, so the event reflects what was actually
        // stored; a same-status request such as the nudge in syncJobs posts no event.
        notifyJobStatusChangeIfRequired(jobId, spooledJobBefore.getStatus());
        // Jobs without an owner are never announced to a provider here, even when they reach
        // RENDERABLE.
        if (spooledJobAfter.getUsername().isPresent() && targetStatus == SpooledJobStatus.RENDERABLE) {
            sendProviderNewJobSpooledEvent(spooledJobAfter);
        }
        return spooledJobAfter;
    }

    @Override
    public SpooledJobManager.CreateJobResult createJob(SpooledJobOrigin origin, @Nullable String originEmail,
            String externalId, String printServerName, String printServerRemoteAddress,
            String printQueueName, @Nullable String username, String title) {
        // At least one of username and originEmail is required; without a username the job is
        // anonymous and the configured unknown-email option decides what happens to it.
        if (username == null && originEmail == null) {
            throw new IllegalArgumentException("Either a username or origin email must be provided");
        }

        // Checked under the lock because start() assigns the cache under it; a manager that has
        // not been started refuses to create jobs.
        synchronized (this) {
            if (_jobsFromUnverifiedEmails == null) {
                throw new IllegalStateException("Not initialized");
            }
        }

        // CANCEL and CANCEL_AND_NOTIFY return a CANCEL result with no job and create nothing on
        // disk; VERIFY_EMAIL logs the held job, sends a verification email and falls through to
        // create the job, which is then tracked under that email until a user claims it.
        if (username == null) {
            switch (getJobFromUnknownEmailOption()) {
                case CANCEL:
                    _applicationLogManager.logWarn(getClass(), "SpooledJobManager.job-canceled", new String[] {
                        origin.getLocalizedName(Locale.getDefault()), originEmail, printQueueName
                    });
                    return new SpooledJobManager.CreateJobResult(SpooledJobManager.CreateJobResult.Status.CANCEL, null);
                case CANCEL_AND_NOTIFY:
                    _applicationLogManager.logWarn(getClass(), "SpooledJobManager.job-canceled", new String[] {
                        origin.getLocalizedName(Locale.getDefault()), originEmail, printQueueName
                    });
                    sendCanceledJobNotificationEmail(originEmail, printServerName, printQueueName, title);
                    return new SpooledJobManager.CreateJobResult(SpooledJobManager.CreateJobResult.Status.CANCEL, null);
                case VERIFY_EMAIL:
                    _recentActivityLogManager.logInfo(Messages.getString(getClass(), "SpooledJobManager.job-held",
                                                             new String[] {
                                                                 origin.getLocalizedName(Locale.getDefault()),
                                                                 originEmail,
                                                                 printQueueName
                                                             }),
                            false);
                    _emailVerificationManager.sendVerificationEmail(originEmail);
                    break;
            }
        } else {
            // For an owned job the activity log shows the origin email when there is one,
            // otherwise the username.
            _recentActivityLogManager.logInfo(Messages.getString(getClass(), "SpooledJobManager.job-created",
                                                     new String[] {
                                                         origin.getLocalizedName(Locale.getDefault()),
                                                         MoreObjects.firstNonNull(originEmail, username),
                                                         printQueueName
                                                     }),
                    false);
        }

        // A random UUID serves as both the job ID and the directory name, which is how
        // getActiveJobs maps directories back to jobs.
        String spooledJobId = UUID.randomUUID().toString();
        File jobDir = new File(getBasePath(), spooledJobId);
        // A new job has no document or ticket yet; addPdlFileToJob and addTicketFileToJob attach
        // them later.
        File pdlFile = null;
        MimeType pdlType = null;
        File ticketFile = null;
        File infoFile = getInfoFile(spooledJobId);
        File statusFile = getStatusFile(spooledJobId);
        if (logger.isDebugEnabled()) {
            logger.debug("[Spooler] Created new spooled job [spooledJobId={},externalId={},jobDir={}]", spooledJobId, externalId, jobDir.getAbsolutePath());
        }
        // Every new job starts in SPOOLING, with both time arguments set to the same moment;
        // cleanUp sets it to ERRORED if it is still SPOOLING after more than an hour.
        SpooledJobStatus status = SpooledJobStatus.SPOOLING;
        long statusLastUpdated = System.currentTimeMillis();
        SpooledJob job = new SpooledJob(spooledJobId, origin, originEmail, externalId,
                status, statusLastUpdated, statusLastUpdated, printServerName,
                printServerRemoteAddress, printQueueName, username, title, jobDir,
                pdlFile, pdlType, ticketFile, infoFile, statusFile);
        // Writing the two files creates the job directory, since commons-io creates missing parent
        // directories; a write failure is only logged and the result below is still SUCCESS.
        updateJob(job);
        addSpooledJobIdToExternalIdMap(externalId, spooledJobId);
        // Anonymous jobs are tracked under their origin email so that a later EmailAssignedEvent
        // for that address can give them an owner.
        if (job.getUsername().isEmpty()) {
            markJobFromUnverifiedEmail(job.getOriginEmail().get(), job.getId());
        }
        return new SpooledJobManager.CreateJobResult(SpooledJobManager.CreateJobResult.Status.SUCCESS, job);
    }

    @Override
    public SpooledJob addPdlFileToJob(String spooledJobId, File pdlFileIn, MimeType pdlType) {
        SpooledJob jobBefore = getJob(spooledJobId);
        if (jobBefore == null) {
            throw new IllegalArgumentException("Unknown spooled job: " + spooledJobId);
        }
        File pdlFile = getPdlFile(spooledJobId, pdlType);
        try {
            // A failed move is only logged and the record still points at the target path; getJob
            // later sets a SPOOLED, RENDERABLE or RENDERING job to ERRORED if that file is absent.
            Files.move(pdlFileIn, pdlFile);
        } catch (IOException ioe) {
            logger.error("[Spooler] Unable to move job PDL file. [spooledJobId={}]", spooledJobId, ioe);
        }
        logger.debug("[Spooler] Adding PDL file of type {} to job. [spooledJobId={}]", pdlType, spooledJobId);
        SpooledJob jobAfter = SpooledJob.Builder.from(jobBefore).pdlFile(pdlFile).pdlType(pdlType).build();
        updateJob(jobAfter);
        return jobAfter;
    }

    @Override
    public SpooledJob addPdlFileToJob(String spooledJobId, InputStream pdlSource, MimeType pdlType) {
        SpooledJob jobBefore = getJob(spooledJobId);
        if (jobBefore == null) {
            throw new IllegalArgumentException("Unknown spooled job: " + spooledJobId);
        }
        File documentFile = getPdlFile(spooledJobId, pdlType);
        try {
            // After a failure the file may be partly written or absent; as in the other overload,
            // the record is updated regardless.
            Files.asByteSink(documentFile).writeFrom(pdlSource);
        } catch (IOException ioe) {
            logger.error("[Spooler] Unable to create job document file. [spooledJobId={}]", spooledJobId, ioe);
        }
        logger.debug("[Spooler] Adding document of type {} to job. [spooledJobId={}]", pdlType, spooledJobId);
        SpooledJob jobAfter = SpooledJob.Builder.from(jobBefore).pdlFile(documentFile).pdlType(pdlType).build();
        updateJob(jobAfter);
        return jobAfter;
    }

    @Override
    public SpooledJob addTicketFileToJob(String spooledJobId, File ticketFileIn) {
        SpooledJob jobBefore = getJob(spooledJobId);
        if (jobBefore == null) {
            throw new IllegalArgumentException("Unknown spooled job: " + spooledJobId);
        }
        File ticketFile = getTicketFile(spooledJobId);
        try {
            Files.move(ticketFileIn, ticketFile);
        } catch (IOException ioe) {
            logger.error("[Spooler] Unable to move job ticket file. [spooledJobId={}]", spooledJobId, ioe);
        }
        logger.debug("[Spooler] Adding ticket file to job. [spooledJobId={}]", spooledJobId);
        SpooledJob jobAfter = SpooledJob.Builder.from(jobBefore).ticketFile(ticketFile).build();
        updateJob(jobAfter);
        return jobAfter;
    }

    @Override
    public synchronized void deleteJobImmediately(String spooledJobId) {
        // remove from external id->job id map
        for (final Iterator<Map.Entry<String, List<String>>> i = _spooledJobIdsByExternalId.entrySet().iterator(); i.hasNext(); ) {
            List<String> spooledJobIds = i.next().getValue();
            for (final Iterator<String> listIter = spooledJobIds.iterator(); listIter.hasNext(); ) {
                String loopSpooledJobId = listIter.next();
                if (loopSpooledJobId.equals(spooledJobId)) {
                    listIter.remove();
                    break;
                }
            }
            // Lists left empty are removed so the map keeps no keys for external IDs that have no
            // jobs left.
            if (spooledJobIds.isEmpty()) {
                i.remove();
            }
        }

        // delete job dir from disk
        synchronized (this) {
            File jobDir = getJobDir(spooledJobId);
            try {
                logger.debug("[Spooler] Deleting spooled job directory: {}", jobDir);
                // Commons-io deleteDirectory removes the directory together with its contents, and
                // returns quietly when the directory does not exist.
                FileUtils.deleteDirectory(jobDir);
            } catch (IOException ioe) {
                logger.error("[Spooler] Unable to delete print job directory: {}", jobDir);
            }
        }
    }

    /**
     * Check if the job status changed and notify if it did.
     */
    private void notifyJobStatusChangeIfRequired(String spooledJobId, SpooledJobStatus oldStatus) {
        // The job is re-read from disk rather than taken from the caller, so a job that has
        // vanished posts nothing.
        SpooledJob spooledJob = getJob(spooledJobId);
        if (spooledJob == null) {
            return;
        }

        if (spooledJob.getStatus() == oldStatus) {
            return;
        }

        // Subscribers receive the job as now stored together with its previous status; e.g.
        // SPOOLED to RENDERABLE posts the RENDERABLE job with SPOOLED.
        EventBusImpl.getInstance().post(new SpooledJobStatusUpdatedEvent(spooledJob, oldStatus));
    }

    @Override
    public String getBasePath() {
        // An empty or unset spooled-jobs.path falls back to the default under the server data
        // path. The setting is read on every call, so a change applies from the next lookup;
        // canonicalizing resolves . and .. segments and symbolic links, and the absolute path is
        // used if that fails.
        String basePath = StringUtils.defaultIfEmpty(_configManager.getString("spooled-jobs.path"), getDefaultBasePath());
        File f = new File(basePath);
        try {
            basePath = f.getCanonicalPath();
        } catch (Exception e) {
            basePath = f.getAbsolutePath();
        }
        return basePath;
    }

    @Override
    public void setBasePath(@Nullable String path) {
        // trimToEmpty turns null or whitespace into an empty string, which getBasePath treats as
        // unset. Job directories already under the old path are not moved and are no longer seen
        // after a change.
        _configManager.setString("spooled-jobs.path", StringUtils.trimToEmpty(path));
    }

    @Override
    public SpooledJobManager.SpooledJobFromUnknownEmailOption getJobFromUnknownEmailOption() {
        // A missing setting gives CANCEL, and so does any stored text that is not exactly the name
        // of an option, since enum valueOf is case-sensitive; e.g. "verify_email" in lower case
        // falls back to CANCEL.
        SpooledJobManager.SpooledJobFromUnknownEmailOption option;
        try {
            option = SpooledJobManager.SpooledJobFromUnknownEmailOption.valueOf(
                    _configManager.getString("spooled-jobs.new-job-from-unknown-email.option", SpooledJobManager.SpooledJobFromUnknownEmailOption.CANCEL.name()));
        } catch (IllegalArgumentException iae) {
            logger.debug("[Spooler] Invalid value for {}: {}",
                    "spooled-jobs.new-job-from-unknown-email.option",
                    _configManager.getString("spooled-jobs.new-job-from-unknown-email.option"));
            // treat everything weird as cancel
            option = SpooledJobManager.SpooledJobFromUnknownEmailOption.CANCEL;
        }

        return option;
    }

    @Override
    public void setJobFromUnknownEmailOption(SpooledJobManager.SpooledJobFromUnknownEmailOption option) {
        _configManager.setString("spooled-jobs.new-job-from-unknown-email.option", option.name());
    }

    @Override
    public String getJobFromUnknownEmailCanceledNotificationTitleTemplate() {
        // When the stored title is empty, the bundled default is written back to configuration, so
        // reading can also change the configuration.
        String titleTemplate = _configManager.getString(
                "spooled-jobs.new-job-from-unknown-email.canceled-notification.title", "");
        if (Strings.isNullOrEmpty(titleTemplate)) {
            // restore default
            titleTemplate = getJobFromUnknownEmailCanceledNotificationTitleTemplateDefault();
            setJobFromUnknownEmailCanceledNotificationTitleTemplate(titleTemplate);
        }

        return titleTemplate;
    }

    @Override
    public void setJobFromUnknownEmailCanceledNotificationTitleTemplate(String titleTemplate) {
        if (Strings.isNullOrEmpty(titleTemplate)) {
            // restore default
            titleTemplate = getJobFromUnknownEmailCanceledNotificationTitleTemplateDefault();
        }
        _configManager.setString("spooled-jobs.new-job-from-unknown-email.canceled-notification.title", titleTemplate);
    }

    @Override
    public String getJobFromUnknownEmailCanceledNotificationMessageTemplate() {
        // Same pattern as the title, but the message is kept in long-string configuration storage.
        String messageTemplate = _configManager.getLongString(
                "spooled-jobs.new-job-from-unknown-email.canceled-notification.message", "");
        if (Strings.isNullOrEmpty(messageTemplate)) {
            // restore default
            messageTemplate = getJobFromUnknownEmailCanceledNotificationMessageTemplateDefault();
            setJobFromUnknownEmailCanceledNotificationMessageTemplate(messageTemplate);
        }

        return messageTemplate;
    }

    @Override
    public void setJobFromUnknownEmailCanceledNotificationMessageTemplate(String messageTemplate) {
        if (Strings.isNullOrEmpty(messageTemplate)) {
            // restore default
            messageTemplate = getJobFromUnknownEmailCanceledNotificationMessageTemplateDefault();
        }
        _configManager.setLongString(
                "spooled-jobs.new-job-from-unknown-email.canceled-notification.message", messageTemplate);
    }

    @Override
    public boolean isJobRequiresActionNotificationEnabled() {
        // Enabled when the setting is absent.
        return _configManager.getBoolean("client.spooled-job.requires-action.notify.enabled", true);
    }

    @Override
    public void setJobRequiresActionNotificationEnabled(boolean enabled) {
        _configManager.setBoolean("client.spooled-job.requires-action.notify.enabled", enabled);
    }

    @Override
    public int getJobRequiresActionNotificationDelaySeconds() {
        // No default is passed here, unlike the other settings read by this class.
        return _configManager.getInteger("client.spooled-job.requires-action.notify.delay-seconds");
    }

    @Override
    public String getJobRequiresActionNotificationTitleTemplate() {
        // Empty or missing titles are replaced by the bundled default and stored back, as for the
        // canceled-job templates.
        String titleTemplate = _configManager.getString("client.spooled-job.requires-action.notify.title", "");
        if (Strings.isNullOrEmpty(titleTemplate)) {
            // restore default
            titleTemplate = getJobRequiresActionNotificationTitleTemplateDefault();
            setJobRequiresActionNotificationTitleTemplate(titleTemplate);
        }

        return titleTemplate;
    }

    @Override
    public void setJobRequiresActionNotificationTitleTemplate(String titleTemplate) {
        if (Strings.isNullOrEmpty(titleTemplate)) {
            // restore default
            titleTemplate = getJobRequiresActionNotificationTitleTemplateDefault();
        }
        _configManager.setString("client.spooled-job.requires-action.notify.title", titleTemplate);
    }

    @Override
    public String getJobRequiresActionNotificationMessageTemplate() {
        // Empty or missing messages are replaced by the bundled default and stored back in
        // long-string configuration storage.
        String messageTemplate = _configManager.getLongString("client.spooled-job.requires-action.notify.message", "");
        if (Strings.isNullOrEmpty(messageTemplate)) {
            // restore default
            messageTemplate = getJobRequiresActionNotificationMessageTemplateDefault();
            setJobRequiresActionNotificationMessageTemplate(messageTemplate);
        }

        return messageTemplate;
    }

    @Override
    public void setJobRequiresActionNotificationMessageTemplate(String messageTemplate) {
        if (Strings.isNullOrEmpty(messageTemplate)) {
            // restore default
            messageTemplate = getJobRequiresActionNotificationMessageTemplateDefault();
        }
        _configManager.setLongString("client.spooled-job.requires-action.notify.message", messageTemplate);
    }

    @Override
    public void sendJobRequiresActionNotification(String spooledJobId) {
        SpooledJob job = getJob(spooledJobId);
        if (job == null) {
            logger.warn("[Spooler] Asked to send notification about spooled job requiring action, but the job no longer exists. [spooledJobId={}]", spooledJobId);
            return;
        }
        if (job.getOriginEmail().isEmpty()) {
            logger.warn("[Spooler] Asked to send notification about spooled job requiring action, but the origin email is unknown. [spooledJobId={}]", spooledJobId);
            return;
        }

        // The user is null for anonymous jobs and is passed as null to formatMessage.
        User user = job.getUsername().isPresent() ? _userManager.getUser(job.getUsername().get()) : null;
        // client-url is the user-facing server base URL with /client appended.
        String clientUrl = WebUtils.getServerBaseUrlUserFacing(_configManager).path("/client").build().toString();
        String subjectTemplate = getJobRequiresActionNotificationTitleTemplate();
        String messageTemplate = getJobRequiresActionNotificationMessageTemplate();
        // Values the templates can use: document, printer (display name built from server and
        // queue), printer-server, printer-queue and client-url.
        Map<String, Object> notificationData = Maps.newHashMap();
        notificationData.put("document", job.getTitle());
        notificationData.put("printer", Printer.makeDisplayName(job.getPrintServerName(), job.getPrintQueueName()));
        notificationData.put("printer-server", job.getPrintServerName());
        notificationData.put("printer-queue", job.getPrintQueueName());
        notificationData.put("client-url", clientUrl);

        String email = job.getOriginEmail().get();
        String subject = NotificationUtils.formatMessage(_configManager, _creditUtilities, subjectTemplate, user,
                notificationData);
        String message = NotificationUtils.formatMessage(_configManager, _creditUtilities, messageTemplate, user,
                notificationData);
        // Any exception from sending is logged and swallowed, so a mail failure never reaches the
        // caller.
        try {
            _notificationManager.sendEmailNotification(email, message, subject);
        } catch (Exception re) {
            logger.warn("[Spooler] Failed to send email notification about job requiring action to {}. Reason: {}",
                    email, re.getMessage());
        }
    }

    @Override
    public boolean showProviderNotActiveWarning(Printer p) {
        // A missing version attribute reads as 0.
        int envVersion = p.getAttributes().getInteger("server.env-version", 0);
        if (!PrintProviderEnvVersion.CloudPrint.supported(envVersion)) {
            return false;
        }

        // A missing spooler type counts as an empty string, not as CUPS.
        String spoolerType = p.getAttributes().getString("server.spooler-type").orElse("");
        if ("CUPS".equals(spoolerType)) {
            return false;
        }

        // The provider is identified by server name plus remote address, the same key used when
        // queueing new-job events.
        ServerUID uid = PrintProviderServerUID.create(p.getServerName(), p.getAttributes().getString("server.remote-address").orElse(""));
        long lastRequest = _pppem.getLastProviderDrainRequest(uid);
        long millisSinceLast = System.currentTimeMillis() - lastRequest;
        // A value of 0 is treated as never requested; the warning then shows only once the server
        // has been up for more than 3 * 60 * 1000 = 180000 ms.
        if (lastRequest == 0) {
            logger.debug("Provider never requested");
            // Only warn once the server has been up for a few minutes
            return (System.currentTimeMillis() - _startTime) > 3 * 60 * 1000;
        } else if (millisSinceLast > (10 * 60 * 1000)) {
            // 10 * 60 * 1000 = 600000 ms; e.g. a last request 15 minutes ago gives 900000 ms, so
            // the warning shows and 15 is logged.
            logger.debug("No activity from provider for {} mins", millisSinceLast / 60 / 1000);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called by the Guava EventBus because start() registers this instance, so it runs on
     * whichever thread posts the event.
     */
    @Override
    @Subscribe
    public void matchJobsFromUnverifiedEmailToUser(User.EmailAssignedEvent emailAssignedEvent) {
        matchJobsFromUnverifiedEmailToUser(emailAssignedEvent.getEmail(), emailAssignedEvent.getUsername());
    }

    /**
     * The defaults come from the message bundle keyed on the SpooledJobManager interface.
     */
    private String getJobFromUnknownEmailCanceledNotificationTitleTemplateDefault() {
        return Messages.getString(SpooledJobManager.class, "SpooledJobManager.new-job-from-unknown-email.canceled-notification.title");
    }

    private String getJobFromUnknownEmailCanceledNotificationMessageTemplateDefault() {
        return Messages.getString(SpooledJobManager.class, "SpooledJobManager.new-job-from-unknown-email.canceled-notification.message");
    }

    private String getJobRequiresActionNotificationTitleTemplateDefault() {
        return Messages.getString(SpooledJobManager.class, "SpooledJobManager.job-requires-action-notification.title");
    }

    private String getJobRequiresActionNotificationMessageTemplateDefault() {
        return Messages.getString(SpooledJobManager.class, "SpooledJobManager.job-requires-action-notification.message");
    }

    /**
     * Used for the CANCEL_AND_NOTIFY option; no user exists, so formatMessage receives null for it
     * and the templates get no client-url. Only RuntimeException from sending is caught here.
     */
    private void sendCanceledJobNotificationEmail(String email, String printServerName,
            String printQueueName, String title) {
        String subjectTemplate = getJobFromUnknownEmailCanceledNotificationTitleTemplate();
        String bodyTemplate = getJobFromUnknownEmailCanceledNotificationMessageTemplate();
        Map<String, Object> notificationData = Maps.newHashMap();
        notificationData.put("document", title);
        notificationData.put("printer",
                Printer.makeDisplayName(printServerName, printQueueName));
        notificationData.put("printer-server", printServerName);
        notificationData.put("printer-queue", printQueueName);
        String subject = NotificationUtils.formatMessage(_configManager, _creditUtilities,
                subjectTemplate, null, notificationData);
        String message = NotificationUtils.formatMessage(_configManager, _creditUtilities,
                bodyTemplate, null, notificationData);
        try {
            _notificationManager.sendEmailNotification(email, message, subject);
        } catch (RuntimeException re) {
            logger.warn("[Spooler] Failed to send email notification about canceled job to {}. Reason: {}", email, re.getMessage());
        }
    }

    /**
     * Queues a new-job event for the provider identified by the job's server name and remote
     * address, the same key that showProviderNotActiveWarning looks up.
     */
    private void sendProviderNewJobSpooledEvent(SpooledJob job) {
        ServerUID serverUid = PrintProviderServerUID.create(job.getPrintServerName(),
                job.getPrintServerRemoteAddress());
        _pppem.enqueueNewJobSpooled(serverUid, job.getId());
    }

    /**
     * Runs under the instance lock and requires start(). Only emails whose entry is still in the
     * cache are matched, so jobs whose entry has expired stay anonymous.
     */
    private synchronized void matchJobsFromUnverifiedEmailToUser(String email, String username) {
        Preconditions.checkState(_jobsFromUnverifiedEmails != null, "Spooled Job Manager not started");
        List<String> unverifiedJobsForEmail = _jobsFromUnverifiedEmails.getIfPresent(email);
        if (unverifiedJobsForEmail == null) {
            return;
        }
        // Each job gains the username and is saved. SPOOLED jobs are announced to the provider
        // straight away without a status change, SPOOLED_HELD jobs go through the SPOOLED
        // transition, and jobs in any other status just gain the owner.
        for (String spooledJobId : unverifiedJobsForEmail) {
            SpooledJob spooledJob = getJob(spooledJobId);
            if (spooledJob != null) {
                SpooledJob updatedJob = SpooledJob.Builder.from(spooledJob)
                        .username(username)
                        .build();
                updateJob(updatedJob);
                logger.debug("[Spooler] Updated job from {} to owner {} now that email is verified. [spooledJobId={}]",
                        email, username, updatedJob.getId());
                if (updatedJob.getStatus() == SpooledJobStatus.SPOOLED) {
                    sendProviderNewJobSpooledEvent(updatedJob);
                } else if (updatedJob.getStatus() == SpooledJobStatus.SPOOLED_HELD) {
                    // rerun through job status update to handle the username-now-present case
                    updateJobStatus(updatedJob.getId(), SpooledJobStatus.SPOOLED);
                }
            }
        }
        // Invalidation removes the entry with an explicit cause, so the removal listener logs no
        // timeout for jobs that were matched.
        _jobsFromUnverifiedEmails.invalidate(email);
    }

    /**
     * Time out jobs stuck in a state for too long and delete completed jobs (and any PDL files) that are
     * older than {@link #DELETE_COMPLETED_JOBS_AFTER_MINS}.
     */
    private void cleanUp() {
        // Scanning with getActiveJobs can already delete unreadable directories or mark incomplete
        // jobs ERRORED before the timeouts below are checked.
        List<SpooledJob> allJobs = getActiveJobs();
        Set<String> allJobIds = Sets.newHashSetWithExpectedSize(allJobs.size());
        for (SpooledJob spooledJob : allJobs) {
            allJobIds.add(spooledJob.getId());
            Date now = new Date();
            Date changed = new Date(spooledJob.getStatusLastChanged());
            // Minutes since the job's last status change, as computed by DateTimeUtils; e.g. a job
            // that has been SPOOLING for 90 minutes gives 90 > 60 and is set to ERRORED below.
            int minsInState = DateTimeUtils.minutesBetween(now, changed);
            switch (spooledJob.getStatus()) {
                case SPOOLED:
                case RENDERABLE:
                    // The limit is 1440 minutes and the comparison is strict, so a RENDERABLE job
                    // errors at 1441 minutes but not at 1440.
                    if (minsInState > SPOOLED_TIMEOUT_MINS) {
                        logger.error("[Spooler] Job has been in SPOOLED state for {} minutes, timing out. [spooledJobId={}]", minsInState, spooledJob.getId());
                        updateJobStatus(spooledJob.getId(), SpooledJobStatus.ERRORED);
                    }
                    break;
                case RENDERING:
                    // RENDERING jobs are deleted rather than set to ERRORED once they exceed
                    // spooled-jobs.rendering-timeout-mins (default 120), and deleting posts no
                    // status-change event.
                    int timeoutMins = _configManager.getInteger("spooled-jobs.rendering-timeout-mins", 120);
                    if (minsInState > timeoutMins) {
                        logger.warn("[Spooler] Job has been rendering for {} mins (longer than timeout of {} mins). [spooledJobId={}]", minsInState, timeoutMins, spooledJob.getId());
                        deleteJobImmediately(spooledJob.getId());
                    }
                    break;
                case SPOOLING:
                    if (minsInState > SPOOLING_TIMEOUT_MINS) {
                        logger.error("[Spooler] Job has been in SPOOLING state for {} minutes, timing out. [spooledJobId={}]", minsInState, spooledJob.getId());
                        updateJobStatus(spooledJob.getId(), SpooledJobStatus.ERRORED);
                    }
                    break;
                case SPOOLED_HELD:
                    // Check if this job is waiting for email verification first
                    if (!spooledJob.getUsername().isPresent()) {
                        int emailVerificationTimeoutHours = _configManager.getInteger("email-verification.expiry-hours",
                                24);
                        // hours * 60 * 60 * 1000 / 1000 / 60 reduces to hours * 60, computed as a
                        // long and cast to int; the default 24 hours gives 1440, and max(1440,
                        // 1440) is 1440, while 72 hours gives 4320, which wins over 1440.
                        int emailVerificationTimeoutMins = (int) (emailVerificationTimeoutHours * 60L * 60 * 1000 / 1000 / 60);
                        // Wait the longer of verification timeout and SPOOLED timeout before we time out
                        int spooledTimeoutMins = Math.max(emailVerificationTimeoutMins, SPOOLED_TIMEOUT_MINS);
                        if (minsInState > spooledTimeoutMins) {
                            logger.error("[Spooler] Job has been in awaiting email verification in SPOOLED_HELD state for {} minutes, timing out. [spooledJobId={}]",
                                    minsInState, spooledJob.getId());
                            // Timed-out anonymous jobs become CANCELED, so the completed-job rule
                            // deletes them on a run more than 60 minutes later.
                            updateJobStatus(spooledJob.getId(), SpooledJobStatus.CANCELED);
                        }
                        // else Wait for the job to be verified
                    } else if (spooledJob.getOrigin() == SpooledJobOrigin.EMAIL_PRINTING) {
                        // Owned EMAIL_PRINTING jobs in SPOOLED_HELD are cancelled after
                        // email-printing.job-timeout-hours, e.g. 48 hours gives 2880 minutes;
                        // owned SPOOLED_HELD jobs of other origins are not timed out here.
                        long jobTimeoutHours = _configManager.getInteger("email-printing.job-timeout-hours");
                        long jobTimeoutMins = jobTimeoutHours * 60 * 60 * 1000 / 1000 / 60;
                        if (minsInState > jobTimeoutMins) {
                            // Cancel job if it is older than the configured value
                            updateJobStatus(spooledJob.getId(), SpooledJobStatus.CANCELED);
                        }
                    }
                    break;
                // A job RENDERED for more than 60 minutes is set to ERRORED.
                case RENDERED:
                    if (minsInState > RENDERED_TIMEOUT_MINS) {
                        logger.error("[Spooler] Job has been in RENDERED state for {} minutes, timing out. [spooledJobId={}]", minsInState, spooledJob.getId());
                        updateJobStatus(spooledJob.getId(), SpooledJobStatus.ERRORED);
                    }
                    break;
                case HELD:
                    if (minsInState > HELD_TIMEOUT_MINS) {
                        // expire after 1 week
                        logger.error("[Spooler] Job has been in HELD state for {} minutes, timing out. [spooledJobId={}]", minsInState, spooledJob.getId());
                        updateJobStatus(spooledJob.getId(), SpooledJobStatus.ERRORED);
                    }
                    break;
                // E.g. a job CANCELED 61 minutes ago is deleted along with its directory; at
                // exactly 60 minutes it waits for a later run.
                case PRINTED:
                case CANCELED:
                case ERRORED:
                    if (minsInState > DELETE_COMPLETED_JOBS_AFTER_MINS) {
                        logger.debug("[Spooler] Deleting metadata and files for completed job. [spooledJobId={}]", spooledJob.getId());
                        deleteJobImmediately(spooledJob.getId());
                    }
            }
        }
        // remove obsolete unverified jobs from cache
        synchronized (this) {
            // Entries are changed through the cache's map view while holding the lock, which is
            // how removal and replacement happen in place during iteration.
            for (final Iterator<Map.Entry<String, List<String>>> i = _jobsFromUnverifiedEmails.asMap().entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, List<String>> e = i.next();
                // remove references to jobs that no longer exist
                Set<String> jobIdsStillActive = Sets.newHashSet(Sets.filter(Sets.newHashSet(e.getValue()), id -> allJobIds.contains(id) || getJobDir(id).isDirectory()));
                if (jobIdsStillActive.isEmpty()) {
                    i.remove();
                } else if (e.getValue().size() != jobIdsStillActive.size()) {
                    // The list is rebuilt from a HashSet, so the order of the remaining IDs is not
                    // kept.
                    e.setValue(Lists.newArrayList(jobIdsStillActive));
                }
            }
        }
    }

    /**
     * Hands the job's current document to the web print manager and returns without waiting; the
     * job must have a document file, since get() is called on it. With directExecutor the callback
     * runs on the thread that completes the future.
     */
    private void performDocumentConversion(final SpooledJob job, final String mimeType) {
        ListenableFuture<File> future = _webPrintManager.submitDocumentConversionJob(job.getId(),
                job.getPdlFile().get(),
                mimeType);
        Futures.addCallback(future, new FutureCallback<File>() {

            @Override
            public void onSuccess(File convertedFile) {
                // The converted file is moved into the job directory as its PDF document and
                // recorded; the fresh record is then set to RENDERABLE, and because the job has an
                // owner, the provider is notified.
                SpooledJob newJob = addPdlFileToJob(job.getId(), convertedFile, MimeTypeUtils.pdfMimeType());
                updateJobStatus(newJob, SpooledJobStatus.RENDERABLE);
            }

            @Override
            public void onFailure(Throwable t) {
                String error = t.getMessage();
                // For an ExecutionException the message of the wrapped cause is logged instead of
                // the wrapper's own message.
                if (t instanceof ExecutionException) {
                    error = t.getCause().getMessage();
                }
                logger.debug("[Spooler] conversion failed with error: {}. [spooledJobId={}]", error, job.getId());
                // The status is written over the job object captured when the conversion was
                // submitted; once ERRORED, cleanUp deletes the job on a run more than an hour
                // later.
                updateJobStatus(job, SpooledJobStatus.ERRORED);
            }
        }, MoreExecutors.directExecutor());

        logger.debug("[Spooler] pdl submitted for conversion. mimeType={}.  [spooledJobId={}]", mimeType, job.getId());
    }

    /**
     * Resolves to the spool directory under the server data path, canonicalized where possible and
     * absolute otherwise.
     */
    private String getDefaultBasePath() {
        String serverHome = getServerConfig().getDataPath();
        File basePath = new File(serverHome, DEFAULT_SPOOLED_JOBS_PATH);
        try {
            return basePath.getCanonicalPath();
        } catch (Exception e) {
            return basePath.getAbsolutePath();
        }
    }

    /**
     * @return The job directory, which may or may not exist
     */
    private File getJobDir(String spooledJobId) {
        // The ID is used directly as the name of a child of the base path.
        return new File(getBasePath(), spooledJobId);
    }

    /**
     * @return The PDL file, which may or may not exist
     */
    private File getPdlFile(String spooledJobId, MimeType pdlType) {
        return new File(getJobDir(spooledJobId), getPdlFileNameForType(pdlType));
    }

    /**
     * @return The info file, which may or may not exist
     */
    private File getInfoFile(String spooledJobId) {
        return new File(getJobDir(spooledJobId), INFO_FILE_NAME);
    }

    /**
     * @return The status file, which may or may not exist
     */
    private File getStatusFile(String spooledJobId) {
        return new File(getJobDir(spooledJobId), STATUS_FILE_NAME);
    }

    /**
     * @return The ticket file, which may or may not exist
     */
    private File getTicketFile(String spooledJobId) {
        return new File(getJobDir(spooledJobId), TICKET_FILE_NAME);
    }

    /**
     * Synchronized like the status writer, so the two files of a job are not written by two
     * threads at once through these methods.
     */
    private synchronized void writeInfoFile(SpooledJob job) throws IOException {
        FileUtils.writeStringToFile(job.getInfoFile(), job.serializeInfoFile(), Charsets.UTF_8.name());
    }

    private synchronized void writeStatusFile(SpooledJob job) throws IOException {
        FileUtils.writeStringToFile(job.getStatusFile(), job.serializeStatusFile(), Charsets.UTF_8.name());
    }

    /**
     * Uses the first of the type's extensions, e.g. a type whose extensions start with pdf gives
     * pdl.pdf; a type with no extensions throws ArrayIndexOutOfBoundsException.
     */
    private static String getPdlFileNameForType(MimeType pdlType) {
        return PDL_FILE_PREFIX + pdlType.getFileExtensions()[0];
    }

    /**
     * putIfAbsent keeps whichever list was stored first, so every registration for the same
     * external ID appends to one shared list; the same job ID is appended again if it is
     * registered twice.
     */
    private synchronized void addSpooledJobIdToExternalIdMap(String externalId, String spooledJobId) {
        List<String> newSpooledJobIds = Collections.synchronizedList(new ArrayList<>());
        List<String> spooledJobIds = _spooledJobIdsByExternalId.putIfAbsent(externalId, newSpooledJobIds);
        if (spooledJobIds == null) {
            spooledJobIds = newSpooledJobIds;
        }
        spooledJobIds.add(spooledJobId);
    }

    /**
     * Protected, so a subclass can supply a ServerConfig other than the shared instance.
     */
    protected ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    /**
     * Each collaborator is set through its own setter, and none is checked for null.
     */
    public void setApplicationLogManager(ApplicationLogManager alm) {
        _applicationLogManager = alm;
    }

    public void setEmailVerificationManager(EmailVerificationManager evm) {
        _emailVerificationManager = evm;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setNotificationManager(NotificationManager nm) {
        _notificationManager = nm;
    }

    public void setPrintProviderPushEventsManager(PrintProviderPushEventsManager pppem) {
        _pppem = pppem;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public void setRecentActivityLogManager(RecentActivityLogManager ralm) {
        _recentActivityLogManager = ralm;
    }

    public void setWebPrintManager(WebPrintManager webPrintManager) {
        _webPrintManager = webPrintManager;
    }

    public void setCreditUtilities(CreditUtilities creditUtilities) {
        _creditUtilities = creditUtilities;
    }
}
