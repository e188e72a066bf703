/*
 * Assigns a job UID to scan-type printer usage logs that have none, by matching them against scan
 * jobs kept in a JobEventStore. Both public entry points apply the same initial screening. The
 * general path filters stored scan jobs by time gap, case-insensitive username and device id, then
 * takes the most recently created match. The escrow path looks up entries keyed by username and
 * device id and takes the first one. Either path falls back to a generated UID when nothing
 * matches, and matching also removes stale scan jobs or the consumed escrow entry from the store.
 */
package biz.brarorex.pcng.service.util;

import biz.brarorex.pcng.domain.JobEventStore;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanJob;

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

public class ScanEventUidMatcher {
    private static final Logger logger = LoggerFactory.getLogger(ScanEventUidMatcher.class);

    /**
     * 14400000 ms or 4 hours
     */
    public final static long ALLOWED_TIME_GAP = 4 * 60L * 60L * 1_000L;

    /**
     * Mutates usageLog in place; returns early, leaving the log untouched, unless it is a SCAN job
     * with a blank UID.
     */
    public static void matchPrinterUsageLogGeneral(JobEventStore eventStore,
                                                   PrinterUsageLog usageLog) {

        if (!passesInitialScreening(usageLog.getJobType(), usageLog.getJobUid())) {
            return;
        }

        HashSet<ScanJob> scanJobsPersisted = eventStore.getScanJobValues();

        // An empty or null store still yields a UID, so every screened log leaves with a non-blank
        // jobUid.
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
        } else {
            // Several candidates can match the same user and device within the window; the newest
            // createdDate wins.
            ScanJob mostRecent = candidateScanJobs.stream().max(Comparator.comparing(ScanJob::getCreatedDate)).orElse(null);
            if (mostRecent != null) {
                logger.debug("Assigning most recent matched ScanJob's UUID {} to usage log of ID: {} on device ID {}",
                        mostRecent.getJobId(),
                        usageLog.getId(),
                        mostRecent.getDeviceId());
                usageLog.setJobUid(mostRecent.getJobId());
            }
        }
    }

    private static boolean isScanJobMatchCandidate(PrinterUsageLog usageLog,
                                                   ScanJob scanJob,
                                                   JobEventStore eventStore) {

        // The time check runs first for every stored job, so stale jobs are pruned from the store
        // even when username or device would not have matched.
        if (isTooFarApart(usageLog, scanJob, eventStore)) return false;

        // Ensure usernames match
        if (!usageLog.getUsedByUser().getUserName().equalsIgnoreCase(scanJob.getUsername())) {
            return false;
        }

        // Ensure either the original printer in usage log has the same id as that of scanJob's device id, or the incoming
        // usage log does
        final Printer originalPrinterInUsageLog = usageLog.getOriginalPrinter();
        // A match on either the current printer or the original printer is accepted.
        return (usageLog.getPrinter().getId() == scanJob.getDeviceId()) ||
                (originalPrinterInUsageLog != null && originalPrinterInUsageLog.getId() == scanJob.getDeviceId());
    }

    private static boolean isTooFarApart(PrinterUsageLog usageLog,
                                         ScanJob scanJob,
                                         JobEventStore eventStore) {

        // The gap is absolute, so scans created after the usage date also qualify. For example, a
        // scan created five hours before usage gives 18,000,000 ms, which exceeds 14,400,000 and
        // is removed; the same gap with the scan created later is rejected but kept.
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
     * A null jobType fails, because SCAN.equals(null) is false; a blank uid is required so
     * existing UIDs are never overwritten.
     */
    private static boolean passesInitialScreening(@Nullable PrintJobType jobType, String uid) {
        if (!PrintJobType.SCAN.equals(jobType)) {
            return false;
        }
        if (StringUtils.isNotBlank(uid)) {
            return false;
        }
        return true;
    }

    private static void assignRandomUid(PrinterUsageLog usageLog) {
        String uuid = UUID.randomUUID().toString();
        String currentMillis = String.valueOf(System.currentTimeMillis());
        // The millisecond string, typically 13 digits, overwrites the start of the 36-character
        // UUID string, so the result keeps the UUID length.
        String mixedUuid = currentMillis + uuid.substring(currentMillis.length());
        logger.debug("Could not find any recent scan jobs in job event store matching " +
                        "with printer usage log of ID: {}, assigning new UUID: {}",
                usageLog.getId(),
                mixedUuid);
        usageLog.setJobUid(mixedUuid);
    }

    public static void matchPrinterUsageLogForEscrowTransactions(JobEventStore eventStore,
                                                                 PrinterUsageLog usageLog) {
        if (!passesInitialScreening(usageLog.getJobType(), usageLog.getJobUid())) {
            return;
        }

        String username = usageLog.getUsedByUser().getUserName();
        String deviceId = String.valueOf(usageLog.getPrinter().getId());
        JobEventStore.UserDevicePair udp = new JobEventStore.UserDevicePair(username, deviceId);
        List<JobEventStore.JobIdUidPair> jobEntries = eventStore.getJobIdUidEntriesByUserDevicePair(udp);

        if (jobEntries == null || jobEntries.isEmpty()) {
            logger.debug("Could not find any saved scan job entries with username {} and device ID {}", username, deviceId);
            assignRandomUid(usageLog);
            return;
        }

        // Only the first entry is consumed; removing it afterwards lets the next call for the same
        // user and device take the following entry.
        JobEventStore.JobIdUidPair idUidPair = jobEntries.get(0);
        // A blank job id is stored as an empty string rather than passed through.
        usageLog.setJobID(StringUtils.isNotBlank(idUidPair.getJobId()) ? idUidPair.getJobId() : "");
        usageLog.setJobUid(idUidPair.getJobUuid());
        eventStore.removeScanJobDetailsEntryByUuid(udp, idUidPair.getJobUuid());
    }
}
