package biz.brarorex.pcng.service.util;

import biz.brarorex.pcng.domain.JobEventStore;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.service.ScanActionManager;

import com.papercut.server.lang.PrintJobType;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrofits scan details onto scan usage logs: a job UID and scan action taken from the scan jobs
 * recorded in the job event store when one matches (otherwise a newly generated UID), and the
 * document name once the delivered file names are known.
 */
public final class ScanEventRetrofitUtils {
    private static final Logger logger = LoggerFactory.getLogger(ScanEventRetrofitUtils.class);

    /**
     * 14400000 ms or 4 hours
     */
    public final static long ALLOWED_TIME_GAP = 4 * 60L * 60L * 1_000L;

    /** The document name a scan log carries until its delivered file names are known. */
    private static final String INTERIM_DOC_NAME = "[scanning]";

    private ScanEventRetrofitUtils() {}

    /**
     * A scan log without a UID gets the UID and scan action of the most recent recorded scan job of
     * the same user and device within {@link #ALLOWED_TIME_GAP}, or a new UID. A scan log that has a
     * UID but no scan action gets the action of the scan job recorded under that UID.
     */
    public static void matchPrinterUsageLogGeneral(JobEventStore eventStore,
                                                   PrinterUsageLog usageLog,
                                                   ScanActionManager scanActionManager) {
        if (!PrintJobType.SCAN.equals(usageLog.getJobType())) {
            return;
        }

        if (StringUtils.isNotBlank(usageLog.getJobUid())) {
            if (usageLog.getScanAction() == null) {
                ScanJob scanJob = eventStore.getScanJob(usageLog.getJobUid());
                if (scanJob != null) {
                    assignScanAction(usageLog, scanJob.getScanActionId(), scanActionManager);
                }
            }
            return;
        }

        HashSet<ScanJob> scanJobsPersisted = eventStore.getScanJobValues();

        if (scanJobsPersisted == null || scanJobsPersisted.isEmpty()) {
            logger.debug("Could not load any recent scan jobs from MapDB for matching.");
            assignRandomUid(usageLog);
            return;
        }

        // Look for ScanJob candidate that has same username and device id; and if the
        // time gap between usageLog.usageDate and scanJob.createdDate is less than
        // ALLOWED_TIME_GAP, then it will be assumed to be a match
        List<ScanJob> candidateScanJobs = scanJobsPersisted
                .stream()
                .filter(job -> isScanJobMatchCandidate(usageLog, job, eventStore))
                .collect(Collectors.toList());

        if (candidateScanJobs.isEmpty()) {
            assignRandomUid(usageLog);
            return;
        }

        // The newest creation date wins.
        ScanJob mostRecent = candidateScanJobs.stream().max(Comparator.comparing(ScanJob::getCreatedDate)).get();
        logger.debug("Assigning most recent matched ScanJob's UUID {} to usage log of ID: {} on device ID {}",
                mostRecent.getJobId(),
                usageLog.getId(),
                mostRecent.getDeviceId());
        usageLog.setJobUid(mostRecent.getJobId());
        if (usageLog.getScanAction() == null) {
            assignScanAction(usageLog, mostRecent.getScanActionId(), scanActionManager);
        }
    }

    /**
     * Takes the first scan job entry saved for the log's user and device (job ID, UID and scan
     * action), then removes it so a later log for the same pair gets a different UID. Without an
     * entry the log gets a new UID.
     */
    public static void matchPrinterUsageLogForEscrowTransactions(JobEventStore eventStore,
                                                                 PrinterUsageLog usageLog,
                                                                 ScanActionManager scanActionManager) {
        if (!passesInitialScreening(usageLog.getJobType(), usageLog.getJobUid())) {
            return;
        }

        String username = usageLog.getUsedByUser().getUserName();
        String deviceId = String.valueOf(usageLog.getPrinter().getId());
        JobEventStore.UserDevicePair udp = new JobEventStore.UserDevicePair(username, deviceId);
        List<JobEventStore.ScanJobIdentity> jobEntries = eventStore.getScanJobIdentitiesByUserDevicePair(udp);

        if (jobEntries == null || jobEntries.isEmpty()) {
            logger.debug("Could not find any saved scan job entries with username {} and device ID {}", username, deviceId);
            assignRandomUid(usageLog);
            return;
        }

        JobEventStore.ScanJobIdentity identity = jobEntries.get(0);
        // A blank stored job ID is written as an empty string.
        usageLog.setJobID(StringUtils.isNotBlank(identity.getJobId()) ? identity.getJobId() : "");
        usageLog.setJobUid(identity.getJobUuid());
        if (identity.getScanActionId() != null) {
            assignScanAction(usageLog, identity.getScanActionId(), scanActionManager);
        }
        eventStore.removeScanJobDetailsEntryByUuid(udp, identity.getJobUuid());
    }

    /**
     * A Sharp OSA log carries the device's own job ID. When that ID was registered in the job event
     * store for the log's user and device, the log takes the registered UID, and the entry is
     * removed.
     */
    public static void updateSharpOsaJobLogIfRequired(PrinterUsageLog usageLog) {
        String deviceJobId = usageLog.getJobID();
        if (StringUtils.isBlank(deviceJobId)) {
            return;
        }

        JobEventStore eventStore = JobEventStore.getInstance();
        JobEventStore.UserDevicePair udp = new JobEventStore.UserDevicePair(
                usageLog.getUsedByUser().getUserName(), String.valueOf(usageLog.getPrinter().getId()));
        List<JobEventStore.ScanJobIdentity> jobEntries = eventStore.getScanJobIdentitiesByUserDevicePair(udp);
        if (jobEntries == null) {
            return;
        }

        for (JobEventStore.ScanJobIdentity identity : jobEntries) {
            if (deviceJobId.equals(identity.getJobId())) {
                logger.debug("Assigning UID {} registered for Sharp OSA device job ID {} to usage log of ID: {}",
                        identity.getJobUuid(), deviceJobId, usageLog.getId());
                usageLog.setJobUid(identity.getJobUuid());
                eventStore.removeScanJobDetailsEntryByUuid(udp, identity.getJobUuid());
                return;
            }
        }
    }

    /**
     * The document name is to be replaced by the delivered file names when it is blank or still the
     * interim scan name (e.g. "[scanning] - Email").
     */
    public static boolean shouldUpdateUsageLogDocName(PrinterUsageLog usageLog, String fileNames) {
        String docName = usageLog.getDocumentName();
        return StringUtils.isBlank(docName) || docName.startsWith(INTERIM_DOC_NAME);
    }

    private static boolean isScanJobMatchCandidate(PrinterUsageLog usageLog,
                                                   ScanJob scanJob,
                                                   JobEventStore eventStore) {

        // The staleness check runs before any other test and evicts a stale scan job from the
        // store as a side effect, so matching also prunes the store.
        if (isTooFarApart(usageLog, scanJob, eventStore)) return false;

        // Ensure usernames match
        if (!usageLog.getUsedByUser().getUserName().equalsIgnoreCase(scanJob.getUsername())) {
            return false;
        }

        // Ensure either the original printer in usage log has the same id as that of scanJob's device id, or the incoming
        // usage log does
        final Printer originalPrinterInUsageLog = usageLog.getOriginalPrinter();
        return (usageLog.getPrinter().getId() == scanJob.getDeviceId()) ||
                (originalPrinterInUsageLog != null && originalPrinterInUsageLog.getId() == scanJob.getDeviceId());
    }

    private static boolean isTooFarApart(PrinterUsageLog usageLog,
                                         ScanJob scanJob,
                                         JobEventStore eventStore) {

        // The gap counts in either direction; a gap of exactly four hours is still close enough.
        long timeApart = Math.abs(usageLog.getUsageDate().getTime() - scanJob.getCreatedDate().getTime());
        if (timeApart > ALLOWED_TIME_GAP) {
            if (scanJob.getCreatedDate().getTime() < usageLog.getUsageDate().getTime()) {
                logger.debug("ScanJob (jobID: {}) persisted in job event store is too stale for UID matching. Removing.", scanJob.getJobId());
                eventStore.removeScanJob(scanJob.getJobId());
            }
            return true;
        }
        return false;
    }

    /**
     * Only scan jobs that still lack a UID are matched; a null job type fails, and an existing UID
     * is never overwritten.
     */
    private static boolean passesInitialScreening(@Nullable PrintJobType jobType, String uid) {
        return PrintJobType.SCAN.equals(jobType) && StringUtils.isBlank(uid);
    }

    private static void assignScanAction(PrinterUsageLog usageLog, long scanActionId,
                                         ScanActionManager scanActionManager) {
        usageLog.setScanAction(scanActionManager.getScanActionById(scanActionId));
    }

    private static void assignRandomUid(PrinterUsageLog usageLog) {
        String uuid = UUID.randomUUID().toString();
        String currentMillis = String.valueOf(System.currentTimeMillis());
        // Keeps the UUID's 36-character length but overwrites its head with the millisecond clock,
        // e.g. 13 digits plus the last 23 UUID characters.
        String mixedUuid = currentMillis + uuid.substring(currentMillis.length());
        logger.debug("Could not find any recent scan jobs in job event store matching " +
                        "with printer usage log of ID: {}, assigning new UUID: {}",
                usageLog.getId(),
                mixedUuid);
        usageLog.setJobUid(mixedUuid);
    }
}
