/*
 * Chooses where a print job on a virtual queue should go, and keeps short-lived redirect IDs that
 * link a job on one print server to its redirected copy on another. chooseBestPrinter resolves the
 * source queue, loads its compatible targets (optionally narrowed to requested names), drops
 * disabled ones, then prefers the printer this user was last sent to within a configured window,
 * otherwise the one with the lowest estimated backlog, preferring printers not in error. The
 * backlog estimate replays recent print history at an assumed pages-per-minute rate with a warm-up
 * delay. generateRedirectUID stores a random ID in an in-memory map and
 * validateAndRegisterRedirectUID consumes it once, then rewrites the job ID on the matching usage
 * log row on a background thread. Both UID methods lock the same map, and expired IDs are purged
 * only while new ones are generated.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.PrinterStateCache;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.dataexport.DataExportEvents;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.papercut.server.lang.service.TransactionHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/**
 * The JobRedirectManager centralises the logic to find the best printer to redirect to.
 */
public class JobRedirectionManagerImpl implements JobRedirectionManager {

    private static final Logger logger = LoggerFactory.getLogger(JobRedirectionManagerImpl.class);

    /**
     * Each UID is six characters drawn from the 62 ASCII letters and digits, giving 62^6 =
     * 56,800,235,584 possible values, so the collision loop in generateRedirectUID rarely repeats.
     */
    private static final int REDIRECT_UID_LENGTH = 6;
    /**
     * 2 hours = 7200 seconds; cache entries vanish this long after their last write, so a
     * configured reuse window above 7200 s is cut short by this expiry.
     */
    private static final long MAX_PRINTER_AFFINITY_SECONDS = TimeUnit.SECONDS.convert(2, TimeUnit.HOURS);
    /**
     * 12 hours = 43,200,000 ms; a UID not consumed by validateAndRegisterRedirectUID within this
     * time is purged at the next cleanup run.
     */
    private static final long REDIRECT_UID_LIFESPAN_MS = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);
    /**
     * One static generator is shared by every instance and every UID request.
     */
    private static final SecureRandom REDIRECT_UID_RANDOM = new SecureRandom();
    /**
     * Static, so all instances share one updater thread, which is created lazily on the first log
     * update and runs updates one at a time in submission order.
     */
    private static Executor asyncJobUpdateExecutor;

    private final PrinterDAO printerDAO;
    private final PrinterStateCache printerStateCache;
    private final ConfigManager configManager;
    private final PrinterUsageLogDAO printerUsageLogDAO;
    private final TransactionHelper transactionHelper;
    private final UserManager userManager;

    // Redirect UID is used to associate print log rows in the DB across 2 print servers in a redirection scenario
    private final Map<String, JobRedirection> jobRedirectionStore = new ConcurrentHashMap<>();
    // jobRedirectionStore is only cleaned-up at new job time. To prevent it from accumulating junk, cleanup after n mins.
    private long jobRedirectionStoreLastCleanupTime = System.currentTimeMillis();

    // Cache that tracks a user's most recent job redirection - used to redirect to a load balanced printer used most recently by the user.
    private final Cache<String /* user name */, UserJobRedirection> userRecentJobRedirectionCache = CacheBuilder.newBuilder()
            .expireAfterWrite(MAX_PRINTER_AFFINITY_SECONDS, TimeUnit.SECONDS).build();

    /**
     * Only findPrintersByDisplayName uses this, to report target names that cannot be parsed or
     * found; it is injected by setter, so it must be set before requested targets are passed in.
     */
    private ApplicationLogManager _applicationLogManager;
    /**
     * Injected by setter; used after a usage log row gets its new job ID, to publish a data export
     * event for that row.
     */
    private ApplicationEventPublisher applicationEventPublisher;
    private DataExportEventHandler dataExportEventHandler;

    /**
     * Stores the required collaborators; the log manager and event publisher arrive later through
     * setters and are read only on the paths that need them.
     */
    public JobRedirectionManagerImpl(
            PrinterDAO printerDAO,
            PrinterStateCache printerStateCache,
            ConfigManager configManager,
            PrinterUsageLogDAO printerUsageLogDAO,
            TransactionHelper transactionHelper,
            UserManager userManager) {

        this.printerDAO = printerDAO;
        this.printerStateCache = printerStateCache;
        this.configManager = configManager;
        this.printerUsageLogDAO = printerUsageLogDAO;
        this.transactionHelper = transactionHelper;
        this.userManager = userManager;
    }

    /**
     * Returns an error response when the source queue is unknown, when no compatible target exists
     * (InvalidConfiguration), when all are disabled (AllDisabled), or when no queue correlates; a
     * non-virtual source is returned as-is. On success the chosen printer is recorded for the
     * user, so the next job within the window can reuse it. Requested names narrow the candidates,
     * and if none of them resolve, the id filter is empty and every candidate is removed, giving
     * InvalidConfiguration.
     */
    @Override
    public BestPrinterResponse chooseBestPrinter(PrintEvent printEvent, @Nullable List<String> requestedTargetPrinters) {
        final String diagnosticContext = "Redirecting job '" + printEvent.getJobID() + "'.";
        // Looks the source queue up by the server and printer name carried on the event.
        final Printer eventQueue = printerDAO.getPrinter(printEvent.getServerName(), printEvent.getPrinterName());
        if (eventQueue == null) {
            logger.error("{} Given source printer was not found: {} and will not be considered for redirection.",
                    diagnosticContext, Printer.makeDisplayName(printEvent.getServerName(), printEvent.getPrinterName()));
            return BestPrinterResponse.error(BestPrinterResponse.NoPrinterError.InvalidConfiguration);
        }
        logger.debug("Choose redirection for job {} on source queue: {}, type: {}",
                printEvent.getJobID(), eventQueue.getDisplayName(), eventQueue.getDeviceType().getName());

        // If it's not a virtual queue, then no need to do any redirection
        if (!eventQueue.isVirtual()) {
            // Only virtual queues are load balanced; a response naming just the source tells the
            // caller to leave the job where it is.
            return BestPrinterResponse.of(eventQueue);
        }

        // Get printer ids of requested-target-printers, if any
        Optional<List<Long>> requestedTargetPrinterIds = Optional.empty();
        // A null or empty list keeps Optional.empty (no restriction); Optional.of an empty list
        // would instead exclude every printer, so the two are kept apart.
        if (requestedTargetPrinters != null && !requestedTargetPrinters.isEmpty()) {
            List<Long> ids = findPrintersByDisplayName(requestedTargetPrinters)
                    .stream().map(Printer::getId).collect(Collectors.toList());
            requestedTargetPrinterIds = Optional.of(ids);
        }

        // Get the list of compatible target printers
        final Printer virtualPrinter = eventQueue.getParentPrinter() == null
                ? eventQueue
                : eventQueue.getParentPrinter();
        // Compatibility comes from the parent when the source queue has one, so a child queue uses
        // its parent's list of redirect targets.
        List<Printer> potentialTargetPrinters = findCompatiblePrinters(virtualPrinter, requestedTargetPrinterIds);

        if (logger.isDebugEnabled()) {
            logger.debug("{} Compatible printers for source queue '{}': {}",
                    diagnosticContext, virtualPrinter.getDisplayName(), printerListToShortString(potentialTargetPrinters));
        }

        // Check for compatible printers, then remove all disabled printers
        if (potentialTargetPrinters.isEmpty()) {
            logger.warn("{} No compatible printers found for printer {}. Job: {}", diagnosticContext, virtualPrinter, printEvent);
            return BestPrinterResponse.error(BestPrinterResponse.NoPrinterError.InvalidConfiguration);
        }
        // Disabled printers are removed only after the first emptiness check, so the two error
        // codes can tell an empty configuration apart from one where every target is disabled.
        removeDisabledPrinters(potentialTargetPrinters);
        if (potentialTargetPrinters.isEmpty()) {
            logger.warn("{} No compatible printers found for printer {} after removing disabled printers.", diagnosticContext, virtualPrinter);
            return BestPrinterResponse.error(BestPrinterResponse.NoPrinterError.AllDisabled);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("{} Asked to redirect job from {} to {}. Candidates are: {}",
                    diagnosticContext,
                    virtualPrinter.getDisplayName(),
                    requestedTargetPrinters,
                    printerListToShortString(potentialTargetPrinters));
        }

        final String associatedUser = printEvent.getAssociatedUser();

        // Select target printer
        Optional<Printer> affinityPrinter = selectRecentlyUsedTargetPrinter(diagnosticContext, associatedUser, potentialTargetPrinters);
        // orElseGet means the load estimate, which reads printer history for every candidate, runs
        // only when no affinity printer applies.
        final Printer targetPrinter = affinityPrinter
                .orElseGet(() -> selectBestRedirectPrinter(potentialTargetPrinters));

        // Select target queue
        final Printer targetQueue = chooseTargetQueue(diagnosticContext, eventQueue, targetPrinter)
                .orElse(null);

        // Empty only when the chosen printer has queues but none of them sits on the source
        // server.
        if (targetQueue == null) {
            logger.debug("{} No target selected for redirection", diagnosticContext);
            return BestPrinterResponse.error(BestPrinterResponse.NoPrinterError.InvalidConfiguration);
        }
        logger.debug("{} Selected target printer for redirection: {}", diagnosticContext, targetQueue);

        // Cache user job redirection info for affinity
        final UserJobRedirection userJobRedirection = UserJobRedirection.of(associatedUser, targetPrinter.getId());
        // The printer id, not the queue, is recorded because later candidate lists hold printers.
        // The put also runs when affinity picked the printer, which resets both its timestamp and
        // its two-hour expiry, so a user who keeps printing within the window stays on one
        // printer.
        userRecentJobRedirectionCache.put(associatedUser, userJobRedirection);

        return BestPrinterResponse.of(eventQueue, targetQueue);
    }

    /**
     * Returns the target printer itself unless its device type uses queues, in which case it maps
     * to that printer's queue on the source queue's server.
     */
    private Optional<Printer> chooseTargetQueue(final String diagnosticContext, final Printer eventQueue, final Printer targetPrinter) {
        Optional<Printer> targetQueue = Optional.of(targetPrinter);
        // For queue-based devices an empty result is returned as-is; there is no fallback to the
        // bare printer.
        if (targetPrinter.getDeviceType().isPrinterWithQueues()) {
            targetQueue = selectCorrelatedPrintQueue(targetPrinter, eventQueue);
            if (targetQueue.isPresent()) {
                logger.debug("Correlated target to linked print queue: {}", targetQueue.get().getDisplayName());
            } else {
                logger.warn("{} There's no print queue, correlated to {} and linked to {}.", diagnosticContext, eventQueue, targetPrinter);
            }
        }
        return targetQueue;
    }

    /**
     * Select recently used printer if there are recent jobs by userName that occurred within the affinity window.
     */
    private Optional<Printer> selectRecentlyUsedTargetPrinter(String diagnosticContext, String userName, List<Printer> potentialTargetPrinters) {
        // The window is read from config on each call and converted to ms; for example, 300 s
        // gives 300,000 ms, so a redirect 200 s ago is reused and one 400 s ago is invalidated. A
        // window of 0 or less disables affinity. If the remembered printer is no longer a
        // candidate (disabled or not requested), the entry is kept and the caller falls back to
        // load balancing.
        Optional<Printer> affinityPrinter = Optional.empty();
        final UserJobRedirection userRecentJobRedirection = userRecentJobRedirectionCache.getIfPresent(userName);
        if (userRecentJobRedirection != null) {
            final long affinityInterval = configManager.getLong("print.load-balancer.default.reuse-printer-window-seconds") * 1000L;
            final long ageMillis = System.currentTimeMillis() - userRecentJobRedirection.getRedirectionTime().getTime();
            logger.debug("{} Job affinity: Most recent print redirection for user redirected at: {}. Affinity time: {} ms. Age: {} ms, Job: {}",
                    diagnosticContext, userRecentJobRedirection.getRedirectionTime(), affinityInterval, ageMillis, userRecentJobRedirection);
            if (affinityInterval > 0 && ageMillis <= affinityInterval) {
                Printer recentPrinter = printerDAO.findById(userRecentJobRedirection.getTargetPrinterId());
                // List.contains compares with Printer.equals, so the freshly loaded printer
                // matches a candidate only if equals treats the two instances as the same printer.
                if (potentialTargetPrinters.contains(recentPrinter)) {
                    logger.debug("{} Job affinity: redirecting a job to {} which was used by {} {} milliseconds ago", diagnosticContext, recentPrinter, userName, ageMillis);
                    affinityPrinter = Optional.ofNullable(recentPrinter);
                } else {
                    logger.debug("{} Job affinity: Most recent job was redirected to printer {}, which is not on the list of potential target printers: {}", diagnosticContext, recentPrinter, potentialTargetPrinters);
                }
            } else {
                logger.debug("{} Job affinity: redirection outside affinity window, ignore.", diagnosticContext);
                userRecentJobRedirectionCache.invalidate(userName);
            }
        } else {
            logger.debug("{} Job affinity: No recent jobs for user '{}', no affinity.", diagnosticContext, userName);
        }
        return affinityPrinter;
    }

    // Given targetPrinter (possibly not virtual) find correlated queue to response queue
    // If there is more than one (which should not happen) choose any one
    private Optional<Printer> selectCorrelatedPrintQueue(Printer targetPrinter, Printer virtualQueue) {
        // Returns the target printer's queues on the source queue's server, taking the first in
        // DAO order.
        return printerDAO.getPrintQueues(targetPrinter, virtualQueue.getServerName())
                .stream()
                .findFirst();
    }

    /**
     * A userName that trims and case-insensitively matches the server's admin name skips the group
     * check; any other name must belong to a known user, or IllegalArgumentException is thrown.
     * The result holds the source printer's compatible, enabled printers, further limited to those
     * available to the user's groups for non-admins. An empty compatible list yields a new empty
     * list.
     */
    @Override
    public List<Printer> getAvailableRedirectPrintersForUser(Printer srcPrinter, @Nullable String userName) {
        final boolean isUserSystemAdmin = ServerConfig.getInstance().getAdminUserName().equalsIgnoreCase(StringUtils.trimToEmpty(userName));
        final User user = userManager.getUser(userName);
        if (!isUserSystemAdmin && user == null) {
            String errorMsg = "Cannot find user " + userName;
            logger.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // No id restriction here, so every configured compatible printer is considered.
        List<Printer> compatiblePrinters = findCompatiblePrinters(srcPrinter, Optional.empty());
        if (compatiblePrinters.isEmpty()) {
            logger.debug("No compatible redirect printers.");
            return new ArrayList<>(0);
        }

        removeDisabledPrinters(compatiblePrinters);

        if (!isUserSystemAdmin && user != null) {
            final List<Group> groups = user.getGroups();
            // Drops each printer whose isAvailableToGroups reports false for this user's groups;
            // the list is changed in place.
            compatiblePrinters.removeIf(compatiblePrinter -> !compatiblePrinter.isAvailableToGroups(groups));
        }

        return compatiblePrinters;
    }

    /**
     * Keeps only compatible ids that also appear in the optional filter, in the order of the
     * compatible list, then loads those printers. Callers remove elements from the returned list.
     */
    private List<Printer> findCompatiblePrinters(Printer printer, Optional<List<Long>> includeOnlyPrinterIds) {
        List<Long> compatiblePrinterIds = printer.getCompatibleRedirectQueueIds();
        if (includeOnlyPrinterIds.isPresent()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Filter compatible printers to only those matching ids: {}. Compatible ids ({}) (first 10): {}",
                        includeOnlyPrinterIds.get(),
                        compatiblePrinterIds.size(),
                        ListUtils.applyOffsetAndLimit(compatiblePrinterIds, 0, 10));
            }
            compatiblePrinterIds.retainAll(includeOnlyPrinterIds.get());
            logger.debug("Potential compatible printer ids: {}", compatiblePrinterIds);
        }
        return printerDAO.getPrintersByIds(compatiblePrinterIds);
    }

    /**
     * Removes disabled printers from the given list in place; the debug pass only logs which ones
     * will go.
     */
    private void removeDisabledPrinters(List<Printer> printerList) {
        if (logger.isDebugEnabled()) {
            printerList.stream()
                    .filter(Printer::isDisabled)
                    .forEach(printer -> logger.debug("Removing disabled printer {} from redirect list.", printer));
        }
        printerList.removeIf(Printer::isDisabled);
    }

    /**
     * The list is shuffled so ties are broken at random: with strict less-than comparisons, the
     * first equal load seen wins. For example, with loads A=5 (in error), B=12 and C=12,
     * bestPrinterAny is A but B or C is returned, whichever came first after shuffling. A printer
     * is returned in error only when every candidate is in error.
     */
    private Printer selectBestRedirectPrinter(List<Printer> printers) {
        if (printers.isEmpty()) {
            throw new IllegalArgumentException("Empty printer list");
        } else if (printers.size() == 1) {
            return printers.getFirst();
        }
        // Shuffles a copy, so the caller's list order is left as it was.
        final List<Printer> shuffledPrinters = new ArrayList<>(printers);
        Collections.shuffle(shuffledPrinters);

        // Both bests start at Integer.MAX_VALUE, above any real load, so the first candidate
        // replaces them.
        int bestLoadNotInError = Integer.MAX_VALUE;
        int bestLoadAny = Integer.MAX_VALUE;
        Printer bestPrinterNotInError = null;
        Printer bestPrinterAny = null;

        for (Printer candidate : shuffledPrinters) {
            int load = 0;
            try {
                // If estimation throws, load stays 0, so that printer looks idle and is likely to
                // be picked.
                load = estimatedPagesRemainingToBePrinted(candidate);
            } catch (Exception e) {
                // At this point we should always be able to get a load number
                logger.error("Error estimating printer load for printer: {}. Error: {}", candidate, e.getMessage(), e);
            }

            // Track the best printer regardless of error status
            if (load < bestLoadAny) {
                bestPrinterAny = candidate;
                bestLoadAny = load;
            }
            // A printer in error can still be bestPrinterAny, but it never becomes the preferred
            // choice.
            if (!candidate.getStatus().isErrorCode()) {
                if (load < bestLoadNotInError) {
                    bestPrinterNotInError = candidate;
                    bestLoadNotInError = load;
                }
            }
        }

        // Return the best printer that's not in error if one exists. Otherwise return the best printer in error.
        if (bestPrinterNotInError != null) {
            logger.debug("Selected best printer is: {}", bestPrinterNotInError);
            return bestPrinterNotInError;
        }
        logger.debug("All printers seemed to be in error. Selected best printer is: {}", bestPrinterAny);
        return bestPrinterAny;
    }

    /**
     * Estimate the pages yet to be printed on this printer given our knowledge about pages per minute and warm up time.
     * We may limit the number of past events to compute as an optimisation.
     */
    private int estimatedPagesRemainingToBePrinted(Printer printer) {
        // Reads at most 10 recent events, newest first, which is the order the array-based
        // overload needs. When the config keys are unset, 40 pages per minute and 2 seconds of
        // warm-up are used.
        final int PAST_EVENTS_TO_CHECK = 10;
        double pagesPerMin = configManager.getDouble("print.load-balancer.default.pages-per-min", 40d);
        double warmUpTimeSecs = configManager.getDouble("print.load-balancer.default.warn-up-time-secs", 2d);
        long currentTimeMillis = System.currentTimeMillis();
        String printerName = printer.getDisplayName();

        // Get copy of print event history then sort by print time desc (most recent first)
        PrintEvent[] pastEvents = printerStateCache
                .getPrinterEventHistory(printer, PAST_EVENTS_TO_CHECK, Comparator.comparing(PrintEvent::getPrintedAt, Comparator.reverseOrder()));

        return estimatedPagesRemainingToBePrinted(pastEvents, pagesPerMin, warmUpTimeSecs, currentTimeMillis, printerName);
    }
    /**
     * Estimate the pages yet to be printed on this printer given our knowledge about pages per minute and warm up time.
     */
    int estimatedPagesRemainingToBePrinted(PrintEvent[] pastEvents, double pagesPerMin, double warmUpTimeSecs, long currentTimeMillis, String printerName) {
        // Needs events newest first (index 0 newest). It starts from the oldest job's pages,
        // drains at the PPM rate over each gap, adds the next job, then drains from the newest job
        // until now. Example at 40 ppm and 2 s warm-up, with 30 pages at t=0 and 10 pages at t=120
        // s, evaluated at t=135 s: 30 minus 78.67 clamps to 0, plus 10 gives 10, minus 8.67 gives
        // 1.33, and 1 is returned.
        double pagesRemaining;
        // With no history, the printer is treated as idle.
        if (pastEvents.length == 0) {
            return 0;
        }

        // Start with the number of pages in the last job printed
        pagesRemaining = pastEvents[pastEvents.length - 1].getTotalPages();

        // Subtract pages printed for every job that happened in between
        for (int i = pastEvents.length - 1; i >= 1; i--) {
            // Consecutive events form one gap each, so warm-up is charged once per gap.
            final double pagesPrintedSinceLastJob = pagesPrintedBetween(
                    pastEvents[i].getPrintedAt().getTime(),
                    pastEvents[i - 1].getPrintedAt().getTime(),
                    pagesPerMin, warmUpTimeSecs);
            pagesRemaining -= pagesPrintedSinceLastJob;
            // Clamping stops a long idle gap from building up negative backlog that would hide
            // later jobs.
            if (pagesRemaining < 0) pagesRemaining = 0;
            // Add this job's pages to cater for the one being processed in the next iteration
            pagesRemaining += pastEvents[i - 1].getTotalPages();
        }

        // Handle time between the last printed job and now
        final double pagesPrintedSinceLastJob = pagesPrintedBetween(
                pastEvents[0].getPrintedAt().getTime(),
                currentTimeMillis,
                pagesPerMin, warmUpTimeSecs);
        // The final drain uses the caller's current time, so an estimate grows smaller the longer
        // the printer has been quiet.
        pagesRemaining -= pagesPrintedSinceLastJob;
        if (pagesRemaining < 0) pagesRemaining = 0;

        if (logger.isDebugEnabled()) {
            List<String> printEventsHistory = Stream.of(pastEvents)
                    .map(pe -> ObjectUtils.createToStringBuilder(pe)
                            .append(pe.getPrintedAt()).append(pe.getTotalPages()).toString())
                    .collect(Collectors.toList());
            logger.debug("Estimated pages remaining on printer: {}: {}. PPM: {}, Warmup: {} History: {}",
                    printerName, pagesRemaining, pagesPerMin, warmUpTimeSecs, printEventsHistory);
        }

        // Casting truncates toward zero, so 1.9 remaining pages report as 1.
        return (int) pagesRemaining;
    }

    /**
     * Given a time range in milliseconds since the UNIX epoch, compute how many pages would have been printed
     * having a known pages per minute (PPM) rate and a warm up time of warmUpTimeSecs.
     */
    double pagesPrintedBetween(long earlierTime, long laterTime, double pagesPerMinute, double warmUpTimeSecs) {
        // Returns 0 when the times are reversed. For example, 30 s at 40 ppm with 2 s warm-up
        // gives 0.5 − 0.0333 = 0.4667 minutes, or 18.67 pages; a gap shorter than the warm-up
        // gives 0 because of the max with zero.
        if (earlierTime > laterTime) {
            logger.debug("Print times out of order. No jobs printed between these times.");
            return 0d;
        }
        // Converts milliseconds to minutes: divide by 1000, then by 60.
        final double deltaTMin = (laterTime - earlierTime) / 1000d / 60d;
        final double printingTimeMin = Math.max(0, deltaTMin - (warmUpTimeSecs / 60d));
        return printingTimeMin * pagesPerMinute;
    }

    /**
     * Purges old entries, then draws random IDs until one is unused and stores it with the job and
     * target; the whole check-then-put runs under the store lock, so a concurrent validation never
     * sees a half-registered ID. The counter i exists only for the debug log.
     */
    @Override
    public String generateRedirectUID(String jobId, String targetServer, String targetPrinter) {
        String redirectUID = null;
        synchronized (jobRedirectionStore) {

            // Remove any already expired redirect UIDs
            removeExpiredRedirectUIDs();

            for (int i = 0; redirectUID == null; i++) {
                // With start and end both 0 and letters and digits both true, the commons-lang
                // generator picks only ASCII letters and digits, using the shared SecureRandom.
                redirectUID = RandomStringUtils.random(REDIRECT_UID_LENGTH, 0, 0, true, true, null, REDIRECT_UID_RANDOM);
                if (jobRedirectionStore.get(redirectUID) != null) {
                    redirectUID = null; // collision
                } else {
                    // Cache the redirection
                    jobRedirectionStore.put(redirectUID, JobRedirection.of(redirectUID, jobId, targetServer, targetPrinter));
                    logger.debug("Generated redirect UID: {}. Iteration: {}. Total: {}", redirectUID, i, jobRedirectionStore.size());
                }
            }
        }
        return redirectUID;
    }

    /**
     * Each UID can be used once: it is removed under the lock, so if two callers validate the same
     * UID, only one gets true. An unknown or already-used UID returns false. The log update runs
     * after the lock is released, and a new job ID of "0" skips the update while still returning
     * true.
     */
    @Override
    public boolean validateAndRegisterRedirectUID(String uid, String newJobId) {
        String targetServer;
        String targetPrinter;
        String originalJobId;
        synchronized (jobRedirectionStore) {

            // Validate UID
            JobRedirection redirection = jobRedirectionStore.get(uid);
            if (redirection == null) {
                logger.warn("Unknown redirection job with UID: {}", uid);
                return false;
            }

            // For log entry update
            targetServer = redirection.getTargetServer();
            targetPrinter = redirection.getTargetPrinter();
            originalJobId = redirection.getOriginalJobId();

            // UID is valid. Remove it so it can't be used again.
            jobRedirectionStore.remove(uid);
        }

        // Update the log entry with the new job ID
        if (!"0".equals(newJobId)) {
            // Runs asynchronously, so the caller gets its answer without waiting for the database
            // lookup and save.
            updatePrintJobWithNewJobIdAsync(uid, originalJobId, newJobId, targetServer, targetPrinter);
        }

        logger.debug("Redirect job with UID {} is valid.", uid);
        return true;
    }

    /**
     * Queues a task on the shared single-thread executor. In one transaction, the task finds the
     * target printer and the most recent usage log row with the original job ID within the search
     * window, replaces its job ID and publishes an export event. A missing printer or row ends the
     * task with only a debug log.
     */
    private void updatePrintJobWithNewJobIdAsync(String redirectUid, String origJobId, String newJobId, String targetServer, String targetPrinter) {

        // Init single-threaded async executor
        synchronized (this) {
            // The executor is created on first use under this instance's monitor and then reused
            // for every later update.
            if (asyncJobUpdateExecutor == null) {
                asyncJobUpdateExecutor = Executors.newSingleThreadExecutor(
                        runnable -> new Thread(runnable, "job-redirection-job-id-updater")
                );
            }
        }

        asyncJobUpdateExecutor.execute(() -> {
            logger.debug("Find print log for redirected job with id {} and redirectUID {} for printer {}\\\\{}.",
                    origJobId, redirectUid, targetServer, targetPrinter);
            // The lookup, change and save of the log row share one transaction.
            transactionHelper.runInTransaction(() -> {

                // Look up the target printer
                final Printer printer = printerDAO.getPrinter(targetServer, targetPrinter);
                if (printer == null) {
                    logger.debug("Cannot find printer '{}/{}'", targetServer, targetPrinter);
                    return;
                }
                // The DAO query takes a PrintQueue, so the printer is wrapped first.
                final PrintQueue queue = new PrintQueue(printer);

                // Find the log entry, with the temporary job ID, to the target printer
                final int timeoutMins = configManager.getInteger("release-station.job-expiry-mins") + 60; // allow age margin of 1 hour
                // The window is the release-station job expiry plus a 60-minute margin; for
                // example, a 120-minute expiry searches rows printed in the last 180 minutes.
                final Date newerThan = ServiceUtils.getIntervalMinutesAsDate(timeoutMins);

                logger.debug("Find print log for redirected job with id {} and redirectUID {} for printer {}\\\\{} within {} minutes (printed after: {})",
                        origJobId,
                        redirectUid,
                        targetServer,
                        targetPrinter,
                        timeoutMins,
                        newerThan);
                final PrinterUsageLog log = printerUsageLogDAO.getMostRecentLogForPrinterWithId(queue, origJobId, newerThan);
                if (log != null) {
                    log.setJobID(newJobId);
                    printerUsageLogDAO.save(log);
                    // The export event is sent through DataExportEventHandler.neverThrow with this
                    // class's logger, after the save.
                    DataExportEventHandler.neverThrow(() -> {
                        logger.debug("Data export: called from JobRedirectionManagerImpl");
                        applicationEventPublisher.publishEvent(DataExportEvents.PrinterUsageLogEvent.using(log));
                    }, logger);
                } else {
                    logger.debug("Unable to find log entry for redirected job id: {}, uid: {}", origJobId, redirectUid);
                }
            });
        });
    }

    /**
     * Resolves each display name to a printer in input order. A name that cannot be split into
     * server and printer, or that names an unknown printer, is reported to the application log and
     * skipped, so the result can be shorter than the input.
     */
    private List<Printer> findPrintersByDisplayName(@Nullable List<String> printerDisplayNames) {
        List<Printer> printers = Lists.newArrayList();
        if (printerDisplayNames == null || printerDisplayNames.isEmpty()) {
            return printers;
        }
        for (String displayName : printerDisplayNames) {
            final String[] serverAndPrinterName;
            try {
                serverAndPrinterName = Printer.getServerAndPrinterNameFromDisplayName(displayName);
            } catch (IllegalArgumentException e) {
                _applicationLogManager.logError(getClass(), "JobRedirectionManager.invalid-target-printer", new String[]{displayName});
                continue;
            }
            final Printer printer = printerDAO.getPrinter(serverAndPrinterName[0], serverAndPrinterName[1]);
            if (printer == null) {
                _applicationLogManager.logError(getClass(), "JobRedirectionManager.invalid-target-printer", new String[]{displayName});
                continue;
            }
            printers.add(printer);
        }
        return printers;
    }

    /**
     * Callers must hold the store lock. The method runs at most once every two minutes, and
     * removing through the values() view also deletes the map entries.
     */
    private void removeExpiredRedirectUIDs() {
        final long nextCleanupTime = jobRedirectionStoreLastCleanupTime + TimeUnit.MINUTES.toMillis(2);
        if (System.currentTimeMillis() < nextCleanupTime) {
            return;
        }
        logger.debug("Periodic cleanup of expired redirect UIDs");
        final Collection<JobRedirection> jobRedirections = jobRedirectionStore.values();
        final int jobsBeforeCleanup = jobRedirections.size();
        // Drops entries created more than 12 hours ago; the current time is read again for each
        // entry.
        jobRedirections.removeIf(job -> {
            boolean remove = job.getCreationTime() < System.currentTimeMillis() - REDIRECT_UID_LIFESPAN_MS;
            if (remove) {
                logger.debug("Removing expired redirect UID: {} - {}", job.getRedirectId(), job);
            }
            return remove;
        });
        final int jobsExpired = jobsBeforeCleanup - jobRedirections.size();
        logger.debug("Removed {} expired redirect UIDs. Remaining: {}", jobsExpired, jobRedirections.size());
        // The timestamp is set after the purge, so the next run is at least two minutes from now.
        this.jobRedirectionStoreLastCleanupTime = System.currentTimeMillis();
    }

    /**
     * Builds a count prefix plus a comma-joined list of names for the debug logs; for example,
     * three printers give "3 total [A,B,C]".
     */
    private String printerListToShortString(List<Printer> printers) {
        return printers.stream()
                .map(Printer::getDisplayName)
                .collect(Collectors.joining(",", printers.size() + " total [", "]"));
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    /**
     * Information about a redirection which has occurred but not yet validated.
     */
    private static class JobRedirection {
        /**
         * Holds a pending redirect UID with the original job and its target until it is validated
         * or expires.
         */
        private final String redirectId;
        private final String targetServer;
        private final String targetPrinter;
        private final String originalJobId;
        private final long creationTime;

        static JobRedirection of(String redirectId, String originalJobId, String targetServer, String targetPrinter) {
            return new JobRedirection(redirectId, originalJobId, targetServer, targetPrinter);
        }

        JobRedirection(String redirectId, String originalJobId, String targetServer, String targetPrinter) {
            this.redirectId = redirectId;
            this.originalJobId = originalJobId;
            this.targetPrinter = targetPrinter;
            this.targetServer = targetServer;
            // The creation time is stamped here and compared with the 12-hour lifespan during
            // cleanup.
            this.creationTime = System.currentTimeMillis();
        }

        public String getRedirectId() {
            return redirectId;
        }

        public String getOriginalJobId() {
            return originalJobId;
        }

        public String getTargetServer() {
            return targetServer;
        }

        public String getTargetPrinter() {
            return targetPrinter;
        }

        public long getCreationTime() {
            return creationTime;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("redirectID", redirectId)
                    .append("origJobID", originalJobId)
                    .append("targetServer", targetServer)
                    .append("targetPrinter", targetPrinter)
                    .append("createdTime", new Date(creationTime))
                    .toString();
        }
    }

    /**
     * Stores a printer id rather than a Printer, so affinity reloads the current printer and then
     * checks it against the current candidates.
     */
    private static class UserJobRedirection {
        private final String userName;
        private final long targetPrinterId;
        private final Date redirectionTime;

        static UserJobRedirection of(String userName, long targetPrinterId) {
            return new UserJobRedirection(userName, targetPrinterId);
        }

        UserJobRedirection(String userName, long targetPrinterId) {
            this.userName = userName;
            this.targetPrinterId = targetPrinterId;
            // Stamped at construction; compared with the configured reuse window, separately from
            // the cache's own two-hour expiry.
            this.redirectionTime = new Date();
        }

        public Date getRedirectionTime() {
            return redirectionTime;
        }

        public String getUserName() {
            return userName;
        }

        public long getTargetPrinterId() {
            return targetPrinterId;
        }

        /**
         * Renders every field through reflection, for the affinity debug logs.
         */
        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
        }
    }

    /**
     * Spring injects the publisher through this setter after construction.
     */
    @Autowired
    public void setApplicationEventPublisher(final ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Autowired
    public void setDataExportEventHandler(final DataExportEventHandler dataExportEventHandler) {
        this.dataExportEventHandler = dataExportEventHandler;
    }
}
