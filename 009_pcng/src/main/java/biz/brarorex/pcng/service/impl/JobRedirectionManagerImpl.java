package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.JobRedirectionManager.BestQueueResponse.NoQueueError;
import biz.brarorex.pcng.service.PrinterStateCache;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Chooses the target queue for redirected jobs and issues single-use redirect UIDs that map back
 * to the original job and target.
 */
public class JobRedirectionManagerImpl extends ServiceBase implements JobRedirectionManager {

    private static final Log logger = LogFactory.getLog(JobRedirectionManager.class);

    public static final int REDIRECT_UID_LENGTH = 6;        // 6 characters should be plenty

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms. This still fits in an int before being widened to long.
     */
    private static final long REDIRECT_UID_LIFESPAN_MS = 1000 * 60 * 60 * 12;  // 12 hours

    private static final SecureRandom REDIRECT_UID_RANDOM = new SecureRandom();

    /**
     * Guarded by synchronizing on the map itself. A check followed by a put must be atomic, and
     * the concurrent map alone does not make it so.
     */
    private Map<String, RedirectJobHolder> _redirectedJobStore = new ConcurrentHashMap<>();
    private long _redirectedJobStoreLastCleanupTime = System.currentTimeMillis();
    private PrinterDAO _printerDAO;
    private PrinterStateCache _printerStateCache;
    private ConfigManager _configManager;
    private PrinterUsageLogDAO _printerUsageLogDAO;


    /**
     * Given an indication that the job in <tt>printEvent</tt> should
     * be redirected, determine which printer it should be redirected to.
     * 
     * If the source printer is a virtual printer then one of the actual 
     * printers associated with the virtual printer is returned.
     * 
     * If the source printer is not a virtual printer, then that printer is returned without
     * compatibility checks.
     * 
     *
     * @param printEvent             The source print event.
     * @param requestedTargetQueues  A List of printer displayName s (-- ie: "\\server\printer ") that the client 
     *                               has indicated would be suitable.
     * @return Details of the suitable queue, if one could be found, or null if the source printer
     *         was not found.
     */
    public BestQueueResponse chooseBestQueue(PrintEvent printEvent, List<String> requestedTargetQueues) {
        final String logPrefix = "Redirection of jobID=" + printEvent.getJobID() + ": ";

        Printer currentQueue = getPrinterDAO().getPrinter(printEvent.getServerName(), printEvent.getPrinterName());

        if (currentQueue == null) {
            logger.error(logPrefix
                    + "Given source printer was not found: "
                    + Printer.makeDisplayName(printEvent.getServerName(), printEvent.getPrinterName())
                    + ".  This queue will not be considered for redirection.");

            return null;
        }

        // A non-virtual source is returned as its own target, without any compatibility or
        // disabled checks.
        if (!currentQueue.isVirtualQueue()) {
            return new BestQueueResponse(currentQueue, null);
        }

        // The filters run in a fixed order, and the first one that empties the list sets the
        // error. The errors are InvalidConfiguration, then AllDisabled, then
        // RequestedTargetsInvalid.
        List<Printer> potentialTargetQueues = getCompatableQueues(currentQueue);
        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix
                    + "Compatible queues: "
                    + printerListToShortString(potentialTargetQueues));
        }

        if (potentialTargetQueues.size() == 0) {
            logger.warn("No compatible queues found for printer. Job: " + printEvent);
            return new BestQueueResponse(null, NoQueueError.InvalidConfiguration);
        }

        // Remove the disabled printers from the compatible queues
        //
        removeDisabledPrinters(potentialTargetQueues);
        if (potentialTargetQueues.size() == 0) {
            logger.warn("No compatible queues found after removing disabled printers. Job: " + printEvent);
            return new BestQueueResponse(null, NoQueueError.AllDisabled);
        }

        // Restrict to the client-requested targets, if any were given
        //
        List<Printer> requestedTargets = getPrintersByDisplayName(requestedTargetQueues);
        // A null result means the client asked for nothing, so all candidates stay. If every
        // requested name is invalid, the result is an empty list instead, which empties the
        // candidates.
        if (requestedTargets != null) {
            potentialTargetQueues.retainAll(requestedTargets);
        }
        if (potentialTargetQueues.size() == 0) {
            logger.warn("Requested target queues (" + requestedTargetQueues + ") not found in compatible queues. Job: " + printEvent);
            return new BestQueueResponse(null, NoQueueError.RequestedTargetsInvalid);
        }

        // Remaining is: authoritative list of targets

        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix
                    + "Asked to redirect job from " + currentQueue.getDisplayName() 
                    + " to " + requestedTargetQueues
                    + ". Candidates are " + printerListToShortString(potentialTargetQueues));
        }

        //
        // User Affinity - a possibly preferable temporary redirect to where a job of the same user
        //                 was recently printed - within a configurable window of opportunity.
        // 
        //
        PrintEvent mostRecentJob = _printerStateCache.getMostRecentEventForUser(printEvent.getAssociatedUser());
        if (mostRecentJob != null) {
            // The setting is in seconds and is converted to milliseconds. A value of 0 or less
            // turns user affinity off.
            long affinityInterval = _configManager.getLong("print.load-balancer.default.reuse-printer-window-seconds") * 1000;
            long millisDiff = new Date().getTime() - mostRecentJob.getPrintedAt().getTime();
            if (affinityInterval > 0 && millisDiff <= affinityInterval) {
                Printer recentPrinter
                        = getPrinterDAO().getPrinter(mostRecentJob.getServerName(), mostRecentJob.getPrinterName());
                // Affinity only wins if the recent printer is still a candidate, meaning it is
                // compatible, enabled and requested. Otherwise the choice falls back to load
                // balancing.
                if (potentialTargetQueues.contains(recentPrinter)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(logPrefix
                                + "User Affinity - redirecting a job to "
                                + mostRecentJob.getPrinterName() + " which was used by "
                                + printEvent.getAssociatedUser() + " "
                                + String.valueOf(millisDiff) + " milliseconds ago");
                    }
                    return new BestQueueResponse(recentPrinter, null);
                }
            }
        }

        // The list is non-empty here, so findBestQueue will not throw.
        Printer targetQueue = findBestQueue(potentialTargetQueues);

        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix
                    + "Selected target queue for redirection: " + targetQueue.getDisplayName());
        }

        return new BestQueueResponse(targetQueue, null);
    }

    private List<Printer> getCompatableQueues(Printer printer) {

        List<Long> compatibleQueueIds = printer.getCompatibleRedirectQueueIds();
        List<Printer> compatibleQueues = getPrinterDAO().getPrintersByIds(compatibleQueueIds);

        return compatibleQueues;
    }

    private void removeDisabledPrinters(List<Printer> printerList) {
        Iterator<Printer> i = printerList.iterator();
        while (i.hasNext()) {
            Printer p = i.next();
            if (p.isDisabled()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing disabled printer '"
                            + p.getDisplayName() + "' from redirect list.");
                }
                i.remove();
            }
        }
    }

    public List<Printer> getAvailableRedirectQueues(Printer printer) {
        List<Printer> compatibleQueues = getCompatableQueues(printer);

        if (compatibleQueues.size() < 1) {
            // Nothing to see here.
            logger.debug("No compatible redirect queues.");
            // A new empty list is returned, so callers may modify it.
            return new ArrayList<>(0);
        }

        removeDisabledPrinters(compatibleQueues);

        return compatibleQueues;
    }

    /**
     * The list should have been filtered such that:
     * - only enabled target printers in 'printers'
     * - from 'printers' only those known to be compatible with the source
     * 
     * @param printers A list of target printers to choose from
     * @return the queue that has the fewest pages to be printed, preferring
     *         queues that are not in error
     */
    private Printer findBestQueue(List<Printer> printers) {
        // A non-empty list is required. Callers filter out empty lists first.
        if (printers.size() < 1) {
            throw new IllegalArgumentException("Empty printer list");
        }
        if (printers.size() == 1) {
            return printers.get(0);
        }

        // Copy and randomize the list of printers to avoid consistently favouring
        // printers early in the list when number of pages is equal. Just goes to show
        // consistency is not always a good thing! :)
        List<Printer> shuffledPrinters = new ArrayList<>(printers);
        // The comparisons below use a strict '<', so on equal loads the first printer seen wins.
        // Shuffling spreads those ties across printers.
        Collections.shuffle(shuffledPrinters);

        // Find least loaded printer from the list.
        int bestLoadNotInError = Integer.MAX_VALUE; // lowest load (ie: pages to be printed) that is not in error
        int bestLoadAny = Integer.MAX_VALUE;        // lowest load (ie: pages to be printed) regardless of error/not
        Printer bestPrinterNotInError = null;            // printer with lowest load that is not in error
        Printer bestPrinterAny = null;                   // least loaded printer - could be in error

        for (Printer candidate : shuffledPrinters) {
            // estimate load
            int load = 0;
            try {
                load = estimatedPagesRemainingToBePrinted(candidate);
            } catch (Exception e) {
                // make sure we completely protect against any exceptions - this must be as fault tolerant as possible.
                logger.error("Error estimating printer load for printer: " + candidate.getDisplayName()
                        + ". Error: " + e.getMessage(), e);
            }

            // tabulate the best printer
            if (load < bestLoadAny) {
                bestPrinterAny = candidate;
                bestLoadAny = load;
            }
            // Printers in error are tracked separately, and the least-loaded printer not in error
            // is preferred.
            if (!candidate.getStatus().isErrorCode() && load < bestLoadNotInError) {
                bestPrinterNotInError = candidate;
                bestLoadNotInError = load;
            }
        }

        Printer best = null;

        // select the best printer as per our tabulation
        if (bestPrinterNotInError != null) {
            best = bestPrinterNotInError;
        }

        // if no OK printer, just take our best - we want to job to go somewhere
        if (best == null) {
            logger.debug("All printers seemed to be in error.  We'll take our best.");
            best = bestPrinterAny;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Best printer is: " + best);
        }

        return best;
    }

    /**
     * Try to estimate how many pages are waiting to be printed on the given printer
     * based on recent print history and estimate printing speed.
     */
    private int estimatedPagesRemainingToBePrinted(Printer printer) {
        final int PAST_EVENTS_TO_CHECK = 10;

        // Configurable
        double pagesPerMin = getConfigManager().getDouble("print.load-balancer.default.pages-per-min", 40);
        double warmUpTimeSecs = getConfigManager().getDouble("print.load-balancer.default.warn-up-time-secs", 2);

        long currentTimeMillis = System.currentTimeMillis();
        String printerName = printer.getDisplayName();

        PrintEvent[] pastEvents = getPrinterStateCache().getPrinterEventHistory(printer, PAST_EVENTS_TO_CHECK);

        return estimatedPagesRemainingToBePrinted(pastEvents, pagesPerMin, warmUpTimeSecs, currentTimeMillis, printerName);
    }

    /**
     * @param pastEvents    the most recent PAST_EVENTS_TO_CHECK events for this printer, latest first.
     * @param pagesPerMin   how many pages this printer prints on average per minute - to know this is 
     *                      essential, that's the issue this algorithm addresses.
     * @param warmUpTimeSecs how long on average a printer takes between jobs to warmup - this is a 
     *                      number that is subtracted from the inter-job interval to estimate a real 
     *                      printing time
     * @param currentTimeMillis the current time in milliseconds from the server - the algorithm
     *                      uses this for it's estimate on jobs that are not finished printing 
     *                      from the latest print event
     * @param printerName   human friendly printer name - used as info for debugging/logging
     */
    int estimatedPagesRemainingToBePrinted(PrintEvent[] pastEvents,
            double pagesPerMin,
            double warmUpTimeSecs,
            long currentTimeMillis,
            final String printerName) {
        if (pastEvents.length == 0) {
            return 0;
        }

        // The estimate replays history from the oldest event to the newest. It starts with the
        // oldest job's pages queued.
        double pagesRemaining = pastEvents[pastEvents.length - 1].getTotalPages();

        // Example at 40 ppm with a 2 s warm-up. The oldest job of 20 pages is at t=0, and the next
        // job of 10 pages is at t=60 s. About 38.7 pages could print in the gap, so the queue
        // drops to 0 and then becomes 10.
        for (int i = pastEvents.length - 1; i >= 1; i--) {
            double pagesPrintedSinceLastJob
                    = pagesPrintedBetween(pastEvents[i].getPrintedAt().getTime(),
                            pastEvents[i - 1].getPrintedAt().getTime(),
                            pagesPerMin,
                            warmUpTimeSecs);

            pagesRemaining -= pagesPrintedSinceLastJob;
            // The queue cannot go below empty. Spare printing capacity in a gap is not carried
            // forward to later jobs.
            if (pagesRemaining < 0) {
                pagesRemaining = 0;
            }

            pagesRemaining += pastEvents[i - 1].getTotalPages();
        }

        // Continuing the example with the current time at t=75 s: about 8.7 pages could print in
        // that time, so 10 becomes 1.33. This is truncated to 1 on return.
        double pagesPrintedSinceLastJob = pagesPrintedBetween(pastEvents[0].getPrintedAt().getTime(),
                currentTimeMillis,
                pagesPerMin,
                warmUpTimeSecs);

        pagesRemaining -= pagesPrintedSinceLastJob;
        if (pagesRemaining < 0) {
            pagesRemaining = 0;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Estimated pages remaining on printer: "
                    + printerName + ": "
                    + pagesRemaining + ". "
                    + "PPM: " + pagesPerMin + ", "
                    + "Warmup: " + warmUpTimeSecs + " "
                    + "History: "
                    + Collections2.transform(Arrays.asList(pastEvents),
                    new Function<PrintEvent, String>() {
                        public String apply(PrintEvent pe) {
                            return ObjectUtils
                                    .createToStringBuilder(pe)
                                    .append(pe.getPrintedAt())
                                    .append(pe.getTotalPages()).toString();
                        }
                    }
            ));
        }

        // The result is truncated toward zero, so any fractional page left over counts as nothing.
        return (int) pagesRemaining;
    }

    /**
     * What's the max number of pages the printer can possibly have printed between the two times?
     * 
     * ie: This is the max number of pages a printer could have printed between the time that the first job
     * finished printing and started printing the next job. 
     * 
     * @param earlierTime  even's printed at
     * @param laterTime    current time at estimation, or even's printed at 
     * @param pagesPerMinute expected.
     * @return max number of pages the printer could have printed between the two times.
     */
    double pagesPrintedBetween(long earlierTime,
            long laterTime,
            double pagesPerMinute,
            double warmUpTimeSecs) {
        // Times in the wrong order count as no printing, rather than giving a negative page count.
        if (earlierTime > laterTime) {
            logger.debug("Print times out of order. No jobs printed between these times.");
            return 0;
        }
        double deltaTMin = (laterTime - earlierTime) / 60000.0;

        // The warm-up time is subtracted from every gap, and the result is floored at 0. A gap of
        // 90 s at 40 ppm with a 2 s warm-up gives (1.5 - 0.033) * 40 ≈ 58.7 pages.
        double printingTimeMin = Math.max(0, deltaTMin - warmUpTimeSecs / 60.0);

        return (printingTimeMin * pagesPerMinute);
    }

    /**
     *  Create a redirection UID.  This can be validated later.
     */
    public String generateRedirectUID(String jobId, String targetServer, String targetPrinter) {
        String redirectUID = null;
        int i = 0;

        // Expired UIDs are purged and the new UID is checked and stored under one lock, so two
        // callers can never claim the same UID.
        synchronized (_redirectedJobStore) {
            removeExpiredRedirectUIDs();

            while (redirectUID == null) {
                // Six characters, letters and digits only, drawn from a SecureRandom. The loop
                // retries until it finds a value not already in the store.
                redirectUID = RandomStringUtils.random(REDIRECT_UID_LENGTH, 0, 0, true, true, null,
                        REDIRECT_UID_RANDOM);

                if (_redirectedJobStore.get(redirectUID) == null) {
                    // Unique id generated.
                    _redirectedJobStore.put(
                            redirectUID,
                            new RedirectJobHolder(
                            redirectUID,
                            jobId,
                            targetServer,
                            targetPrinter));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Generated redirect UID: " + redirectUID 
                                + ". Iteration: " + i 
                                + ". Total: " + _redirectedJobStore.size());
                    }
                } else {
                    // somehow, we hit one that was already generated. Try again.
                    redirectUID = null;
                }

                i++;
            }
        }

        return redirectUID;
    }

    /**
     * Returns false for an unknown UID. A known UID is accepted, and the UID is consumed.
     */
    public boolean validateAndRegisterRedirectUID(String uid, String newJobId) {
        String targetServer,
                targetPrinter,
                origJobId;
        synchronized (_redirectedJobStore) {
            RedirectJobHolder redirectedJobHolder = _redirectedJobStore.get(uid);
            if (redirectedJobHolder == null) {
                logger.warn("Unknown redirect job with UID: " + uid);
                return false;
            }

            targetServer = redirectedJobHolder.getTargetServer();
            targetPrinter = redirectedJobHolder.getTargetPrinter();
            origJobId = redirectedJobHolder.getOrigJobId();

            // Removing the UID while still holding the lock makes it single-use. A second call
            // with the same UID returns false.
            _redirectedJobStore.remove(uid);
        }

        //Update the existing usage log entry with the new job ID.

        Printer p = getPrinterDAO().getPrinter(targetServer, targetPrinter);
        // Only a usage log from the last 2 hours is relabelled. If none is found, the UID is still
        // reported valid.
        final Date newerThan = new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 2));         // allow job to be printed within the last 2 hours
        PrinterUsageLog log = getPrinterUsageLogDAO().getMostRecentLogForPrinterWithId(p, origJobId, newerThan);
        if (log != null) {
            log.setJobID(newJobId);                     // Update the existing usage log
            getPrinterUsageLogDAO().saveObject(log);
        } else {
            logger.debug("Unable to find log entry for redirected job id: " + origJobId + ", uid: " + uid);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Redirect job with UID " + uid + " is valid.");
        }

        return true;
    }

    /**
     * @param printerDisplayNames Printer displayNames to be retrieved.
     * @return list of printer objects represented by the list, or null if the list is empty or null.
     */
    private List<Printer> getPrintersByDisplayName(List<String> printerDisplayNames) {
        // Returns null, not an empty list, so the caller can tell that no restriction was
        // requested.
        if (printerDisplayNames == null || printerDisplayNames.size() == 0) {
            return null;
        }

        List<Printer> printers = new ArrayList<>(printerDisplayNames.size());

        String[] serverAndPrinterName;
        for (String displayName : printerDisplayNames) {
            serverAndPrinterName = null;
            try {
                serverAndPrinterName = Printer.getServerAndPrinterNameFromDisplayName(displayName);
            } catch (IllegalArgumentException iae) {
                getApplicationLogManager().logError(
                        getClass(),
                        "JobRedirectionManager.invalid-target-printer",
                        displayName);
                continue;
            }

            Printer p = getPrinterDAO().getPrinter(serverAndPrinterName[0], serverAndPrinterName[1]);
            if (p == null) {
                getApplicationLogManager().logError(
                        getClass(),
                        "JobRedirectionManager.invalid-target-printer",
                        displayName);
                continue;
            }
            printers.add(p);
        }

        return printers;
    }

    private void removeExpiredRedirectUIDs() {
        // A purge runs at most once every 2 minutes, and only when a new UID is generated. Stale
        // entries can therefore stay longer than their 12-hour lifespan.
        long nextCleanupTime = _redirectedJobStoreLastCleanupTime + (1000 * 60 * 2);
        if (System.currentTimeMillis() < nextCleanupTime) {
            return;
        }

        logger.debug("Periodic cleanup of expired redirect UIDs");

        int removed = 0;
        Iterator<RedirectJobHolder> i = _redirectedJobStore.values().iterator();
        while (i.hasNext()) {
            RedirectJobHolder rdh = i.next();

            if (rdh.getCreationTime() < System.currentTimeMillis() - REDIRECT_UID_LIFESPAN_MS) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing expired redirect UID: "
                            + rdh.getRedirectId() + " - " + rdh);
                }
                i.remove();
                removed++;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Removed " + removed + " expired redirect UIDs. "
                    + "Remaining: " + _redirectedJobStore.size());
        }

        _redirectedJobStoreLastCleanupTime = System.currentTimeMillis();
    }

    private static String printerListToShortString(List<Printer> printers) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Printer p : printers) {
            // A length over 1 means a name already follows the '[', so a separator is needed.
            if (sb.length() > 1) {
                sb.append(", ");
            }

            sb.append(p.getDisplayName());
        }
        sb.append(']');
        return sb.toString();
    }

    public PrinterDAO getPrinterDAO() {
        return _printerDAO;
    }

    public void setPrinterDAO(PrinterDAO printerDAO) {
        this._printerDAO = printerDAO;
    }

    private static class RedirectJobHolder {

        private final String _redirectId;
        private final String _targetServer;
        private final String _targetPrinter;
        private final String _origJobId;
        private final long _creationTime;

        public RedirectJobHolder(String redirectId, String origJobId, String targetServer, String targetPrinter) {
            _redirectId = redirectId;
            _origJobId = origJobId;
            _targetPrinter = targetPrinter;
            _targetServer = targetServer;
            _creationTime = System.currentTimeMillis();
        }

        public String getRedirectId() {
            return _redirectId;
        }

        public String getOrigJobId() {
            return _origJobId;
        }

        public String getTargetServer() {
            return _targetServer;
        }

        public String getTargetPrinter() {
            return _targetPrinter;
        }

        public long getCreationTime() {
            return _creationTime;
        }

        @Override
        public String toString() {
            return ObjectUtils
                    .createToStringBuilder(this)
                    .append("redirectID", _redirectId)
                    .append("origJobID", _origJobId)
                    .append("targetServer", _targetServer)
                    .append("targetPrinter", _targetPrinter)
                    .append("createdTime", new Date(_creationTime))
                    .toString();
        }
    }

    public PrinterStateCache getPrinterStateCache() {
        return _printerStateCache;
    }

    public void setPrinterStateCache(PrinterStateCache printerStateCache) {
        this._printerStateCache = printerStateCache;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    public PrinterUsageLogDAO getPrinterUsageLogDAO() {
        return _printerUsageLogDAO;
    }

    public void setPrinterUsageLogDAO(PrinterUsageLogDAO printerUsageLogDAO) {
        this._printerUsageLogDAO = printerUsageLogDAO;
    }

}
