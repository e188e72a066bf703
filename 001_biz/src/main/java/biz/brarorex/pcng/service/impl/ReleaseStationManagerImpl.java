/*
 * Keeps print jobs in a hold queue until a release station releases, cancels or lets them expire,
 * and tells the print provider what to do on each poll. processPrintEventStage2 turns an incoming
 * job into a HeldStoredEvent in heldEvents. Release, cancel and delete calls change that event's
 * action. Later polls through checkForShortCircuitForHeldJob and processPrintEventStage1 read the
 * action back and answer with HOLD, PRINT, CANCEL or REDIRECT, while releaseOrdering spaces
 * released jobs apart. Each stored event is locked by synchronizing on the event itself, and the
 * release-station session map is guarded by the manager's own monitor. The same class also works
 * out accounts and credit, lists held and denied jobs, and authenticates and licenses release
 * stations.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventCost;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.event.RedirectData;
import biz.brarorex.pcng.domain.printer.HeldEvent;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.domain.release.HeldPrintEventViewModel;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.scripting.print.ScriptWorkflowState;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.HeldJobManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NoSuchReleaseStationManagerException;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrintEventSharedAccountUpdater;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterStateCache;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.ServerUID;
import biz.brarorex.pcng.service.SystemPermissionsService;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.webservices.rest.model.PrinterViewModel;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.release.AccountInfo;
import com.papercut.server.lang.ext.device.release.PrintSettingType;
import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.ext.device.release.SharedAccountInfo;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Implements HeldJobManager. Its public entry points may be called from many RPC threads at once,
 * so all shared state is either a concurrent-style holder, an atomic, or is read and written under
 * a monitor.
 */
public class ReleaseStationManagerImpl implements HeldJobManager {

    private static final Logger logger = LoggerFactory.getLogger(ReleaseStationManagerImpl.class);
    /**
     * State name returned by getStateName, under which saveState and restoreState persist the held
     * jobs.
     */
    private static final String STATE_PREFIX = "held-jobs";
    /**
     * Minimum gap of one minute between sweeps of old and expired events, enforced by
     * cleanupOldPrintEventsIfRequired through lastCleanup.
     */
    private static final int CLEANUP_DURATION_MILLIS = 60000;
    /**
     * A release station session with no activity for 20 minutes (1,200,000 ms) is removed by
     * cleanupOldSessions, which frees its license slot.
     */
    private static final int MAX_SESSION_AGE_IN_MILLIS = 1200000;
    /**
     * Sessions are also swept opportunistically from getReleaseStationSession, at most once every
     * 5 minutes (300,000 ms).
     */
    private static final int SESSION_CLEANUP_DURATION_MILLIS = 300000;
    /**
     * Sentinel config value meaning "use the built-in default". Both blockReleaseOnErrorList and
     * getJobGapMillis compare against it.
     */
    private static final String DEFAULT_VAL = "DEFAULT";
    /**
     * Default ratio for hold-time jitter, 0.05 or ±5%, used when the print.hold-time-variance key
     * is not set.
     */
    private static final double DEFAULT_PRINT_EVENT_PERTURBATION_RATIO = 0.05d;

    private final ConfigManager configManager;
    private final UserManager userManager;
    private final AccountManager accountManager;
    private final CreditSourceManager creditSourceManager;
    private final LicenseManager licenseManager;
    private final NotificationManager notificationManager;
    private final ApplicationLogManager applicationLogManager;
    private final JobRedirectionManager jobRedirectionManager;
    private final PrinterManager printerManager;
    private final RecentActivityLogManager recentActivityLogManager;
    private final TransactionHelper transactionHelper;
    private final PrintProviderPushEventsManager printProviderPushEventsManager;
    private final WebPrintManager webPrintManager;
    private final UserCoordinator userCoordinator;
    private final SystemPermissionsService systemPermissionsService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final PrinterStateCache printerStateCache;
    private final PrintEventSharedAccountUpdater printEventSharedAccountUpdater;
    private final ReleaseStationFeatureStats releaseStationFeatureStats;
    /**
     * Ordering queue for jobs that have been released. Polls for a released job get HOLD from it
     * until that job's turn comes. The same instance is handed to the ReleasedHeldJobActions built
     * in the constructor.
     */
    private final PrintReleaseOrderingQueue releaseOrdering = new PrintReleaseOrderingQueue();
    /**
     * Built in the constructor over this manager's heldEvents and releaseOrdering. It is started
     * lazily by releaseHeldPrintEventInternal through startIfRequired.
     */
    private final ReleasedHeldJobMonitor releasedHeldJobMonitor;
    /**
     * Supplies the offline state of held jobs that isHeldJobOffline reads. It is fed a snapshot of
     * events through trackStatus before each listing.
     */
    private final HeldJobStatusTracker heldJobStatusTracker;

    /**
     * Every job currently held, looked up by event ID through getEventById. It stays in memory
     * until a job is removed on print, cancel, expiry or cleanup, and it is the only collection
     * written out by saveState.
     */
    private final HeldPrintEvents<HeldStoredEvent> heldEvents = new HeldPrintEvents<>();
    /**
     * Jobs that were denied, kept only so that listings can show them when includeDeniedJobs is
     * set. They are not persisted and expire through deleteOldAndExpiredEvents.
     */
    private final HeldPrintEvents<DeniedStoredEvent> deniedEvents = new HeldPrintEvents<>();
    /**
     * Time of the last periodic sweep. compareAndSet in cleanupOldPrintEventsIfRequired lets only
     * one of several racing threads run a given sweep.
     */
    private final AtomicLong lastCleanup = new AtomicLong(System.currentTimeMillis());
    /**
     * Release station sessions keyed by normalised station ID. A plain HashMap is used, so every
     * method that touches it is declared synchronized on this manager.
     */
    private final HashMap<String, ReleaseStationSession> releaseStationSessions = new HashMap<>();
    /**
     * Next time a session sweep is due. It is read and advanced only inside the synchronized
     * getReleaseStationSession.
     */
    private long nextSessionCleanupTime = System.currentTimeMillis() + SESSION_CLEANUP_DURATION_MILLIS;

    /**
     * Stores the collaborators, wires up the released-job monitor and pushes the long hold time
     * into PrintEventResponse. The warning suppression covers the long parameter list.
     */
    @SuppressWarnings("squid:S00107")
    public ReleaseStationManagerImpl(
            final UserManager userManager,
            final AccountManager accountManager,
            final CreditSourceManager creditSourceManager,
            final ConfigManager configManager,
            final LicenseManager licenseManager,
            final NotificationManager notificationManager,
            final ApplicationLogManager applicationLogManager,
            final JobRedirectionManager jobRedirectionManager,
            final PrinterManager printerManager,
            final RecentActivityLogManager recentActivityLogManager,
            final TransactionHelper transactionHelper,
            final PrintProviderPushEventsManager printProviderPushEventsManager,
            final WebPrintManager webPrintManager,
            final UserCoordinator userCoordinator,
            final SystemPermissionsService systemPermissionsService,
            final ApplicationEventPublisher applicationEventPublisher,
            final PrinterStateCache printerStateCache,
            final PrintEventSharedAccountUpdater printEventSharedAccountUpdater,
            final ReleaseStationFeatureStats releaseStationFeatureStats,
            final HeldJobStatusTracker heldJobStatusTracker) {

        this.configManager = configManager;
        this.userManager = userManager;
        this.accountManager = accountManager;
        this.creditSourceManager = creditSourceManager;
        this.licenseManager = licenseManager;
        this.notificationManager = notificationManager;
        this.applicationLogManager = applicationLogManager;
        this.jobRedirectionManager = jobRedirectionManager;
        this.printerManager = printerManager;
        this.recentActivityLogManager = recentActivityLogManager;
        this.transactionHelper = transactionHelper;
        this.printProviderPushEventsManager = printProviderPushEventsManager;
        this.webPrintManager = webPrintManager;
        this.userCoordinator = userCoordinator;
        this.systemPermissionsService = systemPermissionsService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.printerStateCache = printerStateCache;
        this.printEventSharedAccountUpdater = printEventSharedAccountUpdater;
        this.releaseStationFeatureStats = releaseStationFeatureStats;
        this.heldJobStatusTracker = heldJobStatusTracker;

        // The monitor is given the same heldEvents instance, and its actions get the same
        // releaseOrdering, so that it sees and changes this manager's live state rather than
        // copies.
        this.releasedHeldJobMonitor = new ReleasedHeldJobMonitor(
                heldEvents,
                new ReleasedHeldJobActions(releaseOrdering),
                applicationLogManager,
                configManager);

        // Sets a static value on PrintEventResponse that is shared by every user of that class and
        // is read only once here. calculateJobLongHoldMillis re-reads the same key on each call
        // and falls back to this value only when the key is not positive.
        PrintEventResponse.MaxHoldTime.setSeconds(configManager.getInteger("print.long-hold-time-secs"));
    }

    /**
     * The name under which the holder of persisted state files this manager's data. It pairs
     * saveState with restoreState.
     */
    @Override
    public String getStateName() {
        return STATE_PREFIX;
    }

    /**
     * Writes only the held jobs. Denied jobs, the release ordering queue and release station
     * sessions start empty after a restart.
     */
    @Override
    public void saveState(ObjectOutputStream ostream) throws IOException {
        heldEvents.saveState(ostream);
    }

    /**
     * Passes the account, web print and config managers along with the stream.
     * HeldStoredEvent.postRestoreObject takes the first two to reattach its transient web print
     * manager and to migrate deprecated account fields.
     */
    @Override
    public void restoreState(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        heldEvents.restoreState(istream, accountManager, webPrintManager, configManager);
    }

    /**
     * Fast path for repeat polls of a job that has already been seen. It returns PRINT, meaning
     * "carry on with normal processing", when the job is unknown, expired, cancelled or already
     * free to print. It returns HOLD while the job waits for release or for its turn in the
     * release order. Unlike getStoredEventAndRemoveIfExpired it removes nothing and logs no
     * timeout; it leaves that to the stage-1 path.
     */
    @Override
    public PrintEventResponse checkForShortCircuitForHeldJob(PrintWorkflowState state, PrintEvent printEvent) {
        // Check for an existing job in the release station and return its result.
        // Returns a HOLD response if the job exists and has not yet been released, otherwise PRINT or the
        // release ordering response.
        long overallStartTime = 0;
        // Timings are taken only when debug logging is on. Otherwise overallStartTime stays 0 and
        // no nanoTime calls are made.
        if (logger.isDebugEnabled()) {
            logger.debug("checkForShortCircuitForHeldJob: Starting for event {}", printEvent.getEventID());
            overallStartTime = System.nanoTime();
        }
        long stepStartTime = 0;
        if (logger.isDebugEnabled()) {
            stepStartTime = System.nanoTime();
        }
        HeldStoredEvent storedEvent = heldEvents.getEventById(printEvent.getEventID());
        if (logger.isDebugEnabled()) {
            long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
            logger.debug("checkForShortCircuitForHeldJob: getEventById took {}ms. Found: {}", duration, storedEvent != null);
        }

        // An unknown event ID is not an error: PRINT lets the normal pipeline decide whether to
        // hold the job for the first time.
        if (storedEvent == null) {
            if (logger.isDebugEnabled()) {
                long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - overallStartTime);
                logger.debug("checkForShortCircuitForHeldJob: Finished in {}ms. No stored event found.", duration);
            }
            return PrintEventResponse.PRINT;
        }

        // Default when the job was released but order keeping is off, or when it was cancelled.
        // Either way the provider carries on into stage 1, which applies the cancellation.
        PrintEventResponse printEventResponse = PrintEventResponse.PRINT;

        if (logger.isDebugEnabled()) {
            logger.debug("checkForShortCircuitForHeldJob: Attempting to acquire lock for event {}", printEvent.getEventID());
            stepStartTime = System.nanoTime();
        }
        //Job has been seen before, update state before running forward.
        synchronized (storedEvent) {
            // Everything below runs while holding the event's monitor, the same lock the release,
            // cancel and delete paths take. A poll therefore never sees half of a release.
            if (logger.isDebugEnabled()) {
                long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
                logger.debug("checkForShortCircuitForHeldJob: Acquired lock in {}ms.", duration);
            }
            //Update the last time we got any print activity on this queue.
            storedEvent.updateLastPrintProviderActivity();

            //Job has not been released yet. Check if the job has expired.
            if (storedEvent.getAction() == PrintEventActionEnum.HOLD) {
                // An expired job returns PRINT here rather than CANCEL, so that the full stage-1
                // processing runs. That step removes the event, logs the timeout and sets the
                // denied reason.
                if (storedEvent.getExpiryTime() <= System.currentTimeMillis()) {
                    logger.debug("Job expired continue processing.");
                    return PrintEventResponse.PRINT;
                }

                long notificationCheckStartTime = 0;
                if (logger.isDebugEnabled()) {
                    notificationCheckStartTime = System.nanoTime();
                }
                // Checking and setting the "notification sent" flag both happen under this event's
                // monitor. Two concurrent polls for the same job therefore cannot both send the
                // warning.
                sendPreTimeoutNotificationIfRequired(state, storedEvent);
                if (logger.isDebugEnabled()) {
                    long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - notificationCheckStartTime);
                    logger.debug("checkForShortCircuitForHeldJob: sendPreTimeoutNotificationIfRequired took {}ms.", duration);
                }

                if (logger.isDebugEnabled()) {
                    // Integer division by 60,000 truncates. A job created 125 seconds ago logs an
                    // age of 2 minutes.
                    long ageInMins = (System.currentTimeMillis() - storedEvent.getCreationTime()) / 60000;
                    String creationTime = DateFormatUtils.ISO_DATETIME_FORMAT.format(new Date(storedEvent.getCreationTime()));
                    String expiryTime = DateFormatUtils.ISO_DATETIME_FORMAT.format(new Date(storedEvent.getExpiryTime()));
                    logger.debug("Waiting for print release (short-circuit). Created: {} (age: {} mins), Expires: {}, Job count: {}",
                            creationTime, ageInMins, expiryTime, heldEvents.size());
                }

                // The hold period grows with job age and queue load (see calculateJobHoldMillis).
                // The long hold is the upper bound from config. Jitter up to the configured ratio
                // is then added, so that many waiting jobs do not poll at the same instant.
                int holdMillis = calculateJobHoldMillis(storedEvent);
                int longHoldMillis = calculateJobLongHoldMillis();
                return PrintEventResponse.createHoldInstanceWithLongHold(holdMillis, longHoldMillis)
                        .applyPerturbation(printEvent.getEventID(), getHoldTimePerturbation());

            } else {
                //Job has already been released (or cancelled).
                logger.debug("Stop holding job: releaseMode={}, action={}", storedEvent.getReleaseMode(), storedEvent.getAction());
                // Order keeping defaults to on. Only released jobs (PRINT or REDIRECT) take part;
                // a cancelled job falls through with the PRINT default.
                if (configManager.getBoolean("release-station.maintain-order-on-print", true)
                        && (storedEvent.getAction() == PrintEventActionEnum.PRINT
                        || storedEvent.getAction() == PrintEventActionEnum.REDIRECT)) {

                    long releaseOrderCheckStartTime = 0;
                    if (logger.isDebugEnabled()) {
                        releaseOrderCheckStartTime = System.nanoTime();
                    }

                    // The ordering queue answers HOLD until this job's turn comes. Here jitter is
                    // applied to whatever response it returns, whereas
                    // buildPrintEventResponseFromHeldEvent applies jitter only to a HOLD answer.
                    printEventResponse = releaseOrdering.getPrintEventResponse(storedEvent.getPrintEvent());
                    printEventResponse = printEventResponse.applyPerturbation(printEvent.getEventID(), getHoldTimePerturbation());

                    if (logger.isDebugEnabled()) {
                        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - releaseOrderCheckStartTime);
                        logger.debug("checkForShortCircuitForHeldJob: releaseOrdering.getPrintEventResponse took {}ms.", duration);
                    }
                }
            }
        }
        // overallStartTime is only meaningful when debug logging is on, which is why the same
        // guard surrounds the final timing.
        if (logger.isDebugEnabled()) {
            long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - overallStartTime);
            logger.debug("checkForShortCircuitForHeldJob: Finished in {}ms. Final held job response: {}", duration, printEventResponse.getPrintEventAction());
        }

        return printEventResponse;
    }

    /**
     * Applies the release station's decision to a job the provider is processing again. A job
     * still held with an account now chosen on the client is re-created. A released job takes on
     * the charged user, account, comment, invoicing and print settings chosen while held. A
     * cancelled job takes the same overrides, is removed and gets a denied reason. The response is
     * then built from the stored action.
     */
    @Override
    public PrintEventResponse processPrintEventStage1(PrintEvent receivedPrintEvent, PrintWorkflowState state) {

        // Also removes an expired event and marks it CANCEL, and refreshes the provider-activity
        // time. An expired job therefore still comes back here and ends as a CANCEL response.
        HeldStoredEvent storedEvent = getStoredEventAndRemoveIfExpired(receivedPrintEvent, state, true);

        // If null there is nothing to process.
        if (storedEvent == null) {
            return PrintEventResponse.PRINT;
        }

        // Holds the event's monitor for all account and settings changes, so that a concurrent
        // release or update cannot interleave with them.
        synchronized (storedEvent) {
            logger.debug("Found existing release station event: {}. Job count: {}", storedEvent, heldEvents.size());

            PrintEventActionEnum action = storedEvent.getAction();
            // Applies only while the job is still held: the stored copy had no account and the new
            // submission now carries one. The old held entry is then replaced.
            if (action == PrintEventActionEnum.HOLD && isAccountSelectedFromClientEvent(receivedPrintEvent, storedEvent)) {
                onAccountSelectedFromClient(receivedPrintEvent, state, storedEvent);
            } else if (action == PrintEventActionEnum.PRINT || action == PrintEventActionEnum.REDIRECT) {

                // The user chosen at release (in release-any mode), normalised before it is
                // compared with the job's associated user. When no charge-to user was set this is
                // null or blank, and no user change takes place.
                final String userToCharge = UserUtils.normaliseUsername(storedEvent.getChargeToUser());
                final boolean isUserChangeRequired = isUserChangeRequired(receivedPrintEvent, userToCharge);

                // this can occur in release-any mode, where the job needs to be re-associated to the releasing user
                if (isUserChangeRequired) {
                    logger.debug("Print release (release-any mode) has changed the user the job is associated to. New user: {}, previous user: {}",
                            userToCharge, receivedPrintEvent.getAssociatedUser());

                    // Rebinds the job to the releasing user before any account logic runs, so the
                    // account and balance lookups below act on that user.
                    receivedPrintEvent.setAssociatedUser(userToCharge);
                }

                // Uses the account chosen while the job was held, unless shouldBypassAccountUpdate
                // finds that choice was only the original owner's own shared account while the job
                // is moving to a different user.
                if (storedEvent.isAccountDetailsUpdated()
                        && !shouldBypassAccountUpdate(receivedPrintEvent, storedEvent.getUpdatedAccountId(), storedEvent.isAccountUpdateAnOverride(), isUserChangeRequired)) {

                    updateAccountDetailsOnPrintEvent(receivedPrintEvent, state, storedEvent);

                } else if (isUserChangeRequired) {
                    logger.debug("Ignoring previously selected account and charging to the releasing user's default account");

                    // done to support users not previously in PaperCut
                    userCoordinator.createUserIfRequired(userToCharge);

                    // Looked up after createUserIfRequired, so a releasing user who has just been
                    // created is found. getEventUser throws IllegalStateException if the user
                    // still cannot be resolved.
                    User u = getEventUser(receivedPrintEvent, state);
                    Printer p = state.fetchPrinter(receivedPrintEvent, printerManager);
                    // The releasing user's account-selection settings for this printer decide
                    // whether the job goes to an automatic shared account or stays on personal
                    // funds.
                    final PrintAccountSelectionMode acctOpts = accountManager.resolveAccountSelectionOptions(u, p, false);
                    final long autoSharedAccountId = acctOpts.getAutoSharedAccountId();
                    // A positive ID means the user is set to charge automatically to that shared
                    // account. Zero or a negative value leaves the job on the personal account in
                    // the else branch.
                    if (autoSharedAccountId > 0) {
                        logger.debug("Release-any user has auto-charge to shared account");
                        Account acct = Optional.ofNullable(accountManager.getAccountById(autoSharedAccountId))
                                .orElseThrow(() -> new ServiceException("Account not found: " + autoSharedAccountId));

                        // If either the resolved options or the user's own attribute (which
                        // defaults to SHARED) asks for PERSONAL, the job is linked to the shared
                        // account but the cost is charged to the personal balance.
                        String selectAccountChargeAction = u.getAttributes().getString("select-account-charge-action").orElse("SHARED");
                        if (acctOpts.getAccountChargeAction() == PersonalOrSharedEnum.PERSONAL || StringUtils.equals(selectAccountChargeAction, "PERSONAL")) {
                            receivedPrintEvent.associateWithSharedChargeToPersonal(acct);
                        } else {
                            receivedPrintEvent.chargeToSharedAccount(acct);
                        }

                        AccountInvoiceOption invOpt = acct.getInvoicing();
                        // Invoicing follows the account's own option. Only ALWAYS_INVOICE and
                        // USER_CHOICE_ON turn it on; any other option leaves it off.
                        receivedPrintEvent.setInvoice(invOpt == AccountInvoiceOption.ALWAYS_INVOICE || invOpt == AccountInvoiceOption.USER_CHOICE_ON);

                    } else {
                        receivedPrintEvent.chargeToPersonal();
                    }

                } else {
                    // Same user and no account update: any account ID still held on the stored
                    // event, which comes from the deprecated field or from the print-setting
                    // updates, is charged as a shared account.
                    Long accountId = storedEvent.getUpdatedAccountId();
                    if (accountId != null) {
                        Account accountToCharge = accountManager.getAccountById(accountId);
                        if (accountToCharge != null) {
                            receivedPrintEvent.chargeToSharedAccount(accountToCharge);
                            addComment(receivedPrintEvent, storedEvent.getOverrideComment());
                        } else {
                            logger.error("Failed to get account with ID {}", accountId);
                        }
                    }
                }

                // Must run before applySettingOverridesToPrintEvent. The stats compare the job's
                // original grayscale and duplex flags with the requested ones, and after
                // conversion those flags would already be set and nothing would be counted.
                updateSettingOverrideConversionStatsByChps(receivedPrintEvent, storedEvent);

                // Converts the outgoing job to the settings chosen while it was held, and replaces
                // its cost with the precomputed unadjusted cost when one exists.
                applySettingOverridesToPrintEvent(receivedPrintEvent, storedEvent);

            } else if (action == PrintEventActionEnum.CANCEL) {

                // A cancelled job still takes any account override, so the logged denied job shows
                // the account chosen at the release station.
                if (storedEvent.isAccountDetailsUpdated()) {
                    updateAccountDetailsOnPrintEvent(receivedPrintEvent, state, storedEvent);
                }

                applySettingOverridesToPrintEvent(receivedPrintEvent, storedEvent);

                // Removed while still locked, so that later polls for this event ID find nothing
                // and go through the normal pipeline.
                heldEvents.removeEvent(storedEvent);

                // Leaves a timeout reason in place, since getStoredEventAndRemoveIfExpired may
                // already have set it for an expired job, and otherwise records the job as
                // cancelled at the release station.
                if (state != null && state.getDeniedReason() != PrintDeniedReasonEnum.RELEASE_STATION_TIMEOUT) {
                    state.setDeniedReason(PrintDeniedReasonEnum.RELEASE_STATION_CANCELLED);
                    state.setLogDisallowedFinalResponse(true);
                }
            }

            // Statistics are counted once the job has a final outcome. A job still in HOLD is
            // skipped, because it may be re-created or changed.
            if (action == PrintEventActionEnum.PRINT || action == PrintEventActionEnum.REDIRECT || action == PrintEventActionEnum.CANCEL) {
                updateAccountSelectionStats(storedEvent);
            }
        }

        // Built after the lock is released from the stored event's current action. A removed,
        // cancelled event still yields CANCEL because the object is still referenced here.
        PrintEventResponse response = buildPrintEventResponseFromHeldEvent(storedEvent);
        logger.debug("Release stage 1 - Job instructed to: {}", response.getPrintEventAction().getName());

        // Piggybacks the periodic sweep on the polling path. There is no separate timer for it.
        cleanupOldPrintEventsIfRequired();

        return response;
    }

    /**
     * Counts only accounts that were chosen while the job waited. Jobs submitted with an account
     * already set leave the stats unchanged.
     */
    private void updateAccountSelectionStats(HeldStoredEvent heldStoredEvent) {
        if (heldStoredEvent.getPrintEvent().isAccountAssigned()) {
            // account selected before submitting to release station
        } else if (heldStoredEvent.isAccountAssigned()) {
            // account selected while the job was held
            releaseStationFeatureStats.updateAccountSelectionStats(heldStoredEvent.getPrintEvent());
        }
    }

    /**
     * Replaces the held entry with a fresh one built from the new submission. The new entry keeps
     * the old release mode but gets a new creation time and expiry, and any settings or account
     * updates made earlier are dropped.
     */
    private void onAccountSelectedFromClient(
            PrintEvent receivedPrintEvent,
            PrintWorkflowState state,
            HeldStoredEvent storedEvent) {
        logger.debug("Account selected from the client. Held job will be re-created and updates will be lost");

        heldEvents.removeEvent(storedEvent);

        // A script-supplied or configured timeout in minutes, at least 5, converted to
        // milliseconds. For example 30 minutes becomes 1,800,000 ms.
        long timeoutMillis = getReleaseHoldTimeoutMins(state) * 60000L;
        Printer printer = state.fetchPrinter(receivedPrintEvent, printerManager);

        // Built against the printer resolved for this submission. It starts in HOLD with no
        // print-setting updates.
        HeldStoredEvent newStoredEvent =
                new HeldStoredEvent(printer, webPrintManager, receivedPrintEvent, storedEvent.releaseMode, timeoutMillis);
        heldEvents.addEvent(newStoredEvent);

        User user = getEventUser(receivedPrintEvent, state);
        // Lists every notification method except CLIENT and passes that list as filterOut, the
        // reverse of the creation path, which passes only CLIENT when no account is assigned.
        List<NotificationMethod> filterOut = NotificationMethod.getEnumList().stream()
                .filter(method -> method != NotificationMethod.CLIENT)
                .collect(Collectors.toList());

        sendHeldJobNotification(printer, receivedPrintEvent, user, newStoredEvent.releaseMode, filterOut);
    }

    /**
     * True only when all three hold: the job is moving to another user, the stored account was not
     * set as a release-time override, and it equals the job's own shared account. Example: the
     * owner picked shared account 42, the event's shared account is 42, and user B releases it.
     * The update is bypassed and B's defaults apply.
     */
    private boolean shouldBypassAccountUpdate(
            PrintEvent printEvent,
            Long updatedAccountId,
            boolean isAccountUpdateAnOverride,
            boolean isUserChangeRequired) {
        return isUserChangeRequired
                && !isAccountUpdateAnOverride
                && Objects.equals(updatedAccountId, printEvent.getSharedAccountId());
    }

    /**
     * A null or blank charge-to user never requires a change. Otherwise the change is needed when
     * the event is not already bound to that user.
     */
    private boolean isUserChangeRequired(PrintEvent printEvent, @Nullable String userToCharge) {
        return StringUtils.isNotBlank(userToCharge)
                && !printEvent.isAssociatedWithUser(userToCharge);
    }

    /**
     * Records paper and colour savings only for settings that the release station turned on,
     * comparing them with the job as it arrived.
     */
    private void updateSettingOverrideConversionStatsByChps(final PrintEvent printEvent, final HeldStoredEvent overrideEvent) {
        final PrintSettingUpdates settings = overrideEvent.getPrintSettingUpdates().orElse(null);
        if (settings == null) {
            return;
        }
        // The missing-setting default is false, so only an explicit grayscale request on a colour
        // job counts. All of the job's pages are counted as converted.
        if (!printEvent.isGrayScale() && settings.get(PrintSettingType.GRAYSCALE).orElse(false)) {
            releaseStationFeatureStats.updatePagesChangedToGrayscale(printEvent.getTotalPages());
        }
        if (!printEvent.isDuplex() && settings.get(PrintSettingType.DUPLEX).orElse(false)) {
            // Sheets saved is pages minus ceil(pages / 2). For 7 pages that is 7 - (3 + 1) = 3
            // sheets; for 8 pages it is 8 - 4 = 4.
            final int sheetsSavedFromChangeToDuplex = (printEvent.getTotalPages() - (printEvent.getTotalPages() / 2 + printEvent.getTotalPages() % 2));
            releaseStationFeatureStats.updateSheetsSavedFromChangeToDuplex(sheetsSavedFromChangeToDuplex);
        }
    }

    /**
     * Only ever turns grayscale or duplex on, never off, because isGrayscale and isDuplex fall
     * back to the job's own values when no update exists. Copies are set whenever the effective
     * count differs.
     */
    private void applySettingOverridesToPrintEvent(final PrintEvent printEvent, final HeldStoredEvent overrideEvent) {
        logger.debug("Applying available stored job attributes to received print event");
        if (overrideEvent.isGrayscale() && !printEvent.isGrayScale()) {
            printEvent.convertToGrayscale(false);
        }
        if (overrideEvent.isDuplex() && !printEvent.isDuplex()) {
            printEvent.convertToDuplex();
        }
        // getCopies returns the updated count if one was set, and otherwise the job's own count,
        // so the comparison is false when nothing changed.
        final int copies = overrideEvent.getCopies();
        if (copies != printEvent.getCopies()) {
            printEvent.convertToNumberOfCopies(copies);
        }
        // Overwrites the job's cost only when an unadjusted cost was stored through
        // updateHeldPrintEvent. Otherwise the job keeps its own cost.
        overrideEvent.getCostWithoutAdjustmentsWithPrintSettingUpdates().ifPresent(printEvent::setCost);
    }

    /**
     * Applies an account chosen or overridden while the job was held. The caller decides whether
     * to run it (isAccountDetailsUpdated). Inside, an assigned account sets personal or shared
     * charging, the comment and the invoice flag, and an unassigned one clears the job's account.
     */
    private void updateAccountDetailsOnPrintEvent(
            PrintEvent printEvent,
            PrintWorkflowState printWorkflowState,
            HeldStoredEvent overrideEvent) {

        if (overrideEvent.isAccountAssigned()) {

            Long accountId = overrideEvent.getUpdatedAccountId();
            // A null account ID inside the update means the personal account was chosen
            // (overrideAccountDetails stores AccountInfo.personalAccount).
            if (accountId == null) {
                printEvent.chargeToPersonal();

            } else {
                chargePrintEventToUpdatedSharedAccount(printEvent, overrideEvent, printWorkflowState, accountId);
            }

            // Skips appending when the job already carries exactly the same comment, so repeated
            // processing does not produce "x. x".
            String comment = printEvent.getComment();
            if (comment == null || !comment.equals(overrideEvent.getOverrideComment())) {
                addComment(printEvent, overrideEvent.getOverrideComment());
            }

            // An explicit invoice choice from the update wins. Otherwise a shared account uses its
            // own invoicing option and a personal charge is invoiced.
            Boolean invoiced = overrideEvent.getOverrideInvoiced();
            if (invoiced == null) {
                logger.debug("Invoiced value not specified, using account default");
                if (accountId != null) {
                    AccountInvoiceOption invoiceOption = accountManager.getAccountInvoiceOption(accountId);
                    invoiced = invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE
                            || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON;
                } else {
                    invoiced = true;
                }
            }
            printEvent.setInvoice(invoiced);

            logger.debug("Account overridden to ID: {}, comment: `{}`, invoiced: {}", accountId, comment, invoiced);

        } else {
            // Reached when the updates contain an ACCOUNT_INFO entry whose value is absent, so
            // isAccountAssigned is false.
            printEvent.unassignAccount();
            logger.debug("Account overridden to unassigned");
        }
    }

    /**
     * Hands the shared-account choice to printEventSharedAccountUpdater. A bad account ID is
     * reported through IllegalArgumentException, which is logged, and processing carries on.
     */
    private void chargePrintEventToUpdatedSharedAccount(
            PrintEvent printEvent,
            HeldStoredEvent heldStoredEvent,
            PrintWorkflowState printWorkflowState,
            long accountId) {

        // A choice made as a release-time override is applied as given. A choice made through the
        // ordinary settings update still passes through the user's own account-selection settings.
        boolean applyUserAccountSelectionSettings = !heldStoredEvent.isAccountUpdateAnOverride();

        try {

            // Works on the print event and workflow state passed in. This runs under the held
            // event's monitor taken in processPrintEventStage1.
            printEventSharedAccountUpdater.update(printEvent,
                    printWorkflowState,
                    accountId,
                    applyUserAccountSelectionSettings);

        } catch (IllegalArgumentException e) {
            logger.error("Failed to get account with ID {}", accountId);
        }
    }

    /**
     * Merges a release-station comment into the job's comment. A blank existing comment is
     * replaced outright (even by null). A blank new comment leaves the existing one alone.
     * Otherwise they are joined with ". ", so "Project A" plus "urgent" becomes "Project A.
     * urgent".
     */
    @VisibleForTesting
    static void addComment(PrintEvent event, @Nullable String comment) {
        String eventComment = event.getComment();
        // trimToEmpty treats null and whitespace-only comments as empty, so "  " is replaced
        // rather than appended to.
        if (StringUtils.trimToEmpty(eventComment).isEmpty()) {
            event.setComment(comment);
        } else if (!StringUtils.trimToEmpty(comment).isEmpty()) {
            event.setComment(eventComment + ". " + comment);
        }
    }

    /**
     * Second pass for a job that is not settled by stage 1. It creates the held entry the first
     * time a job reaches a hold-enabled printer. It drops entries that have a final action, copies
     * pay-and-release transaction IDs back onto the job, and runs any script redirect once. The
     * response comes from the stored action, from the script redirect, or is PRINT.
     */
    @Override
    public PrintEventResponse processPrintEventStage2(
            Printer printer,
            PrintEvent receivedPrintEvent,
            PrintWorkflowState state) {

        // The printer's mode, unless the job's user has both override attributes set, in which
        // case holding is disabled for that user.
        ReleaseMode printerReleaseMode = getJobReleaseMode(printer, receivedPrintEvent, state);

        // scripting can override the release mode
        final ScriptWorkflowState sws = state.getScriptWorkflowState();
        // A script's release mode wins over the printer and user settings, but only when it is set
        // and differs.
        if (sws != null) {
            final ReleaseMode newMode = sws.getActionReleaseMode();
            if (newMode != null && newMode != printerReleaseMode) {
                logger.debug("Script overriding release mode: {} was: {}", newMode, printerReleaseMode);
                printerReleaseMode = newMode;
            }
        }

        // Same expiry handling as stage 1. An expired event is removed and returned with action
        // CANCEL, so it is not re-held.
        HeldStoredEvent storedEvent = getStoredEventAndRemoveIfExpired(receivedPrintEvent, state, true);
        if (storedEvent == null) {
            // First sight of the job on a hold-enabled queue: the job is stored in HOLD and the
            // notifications and events for a held job are sent. With DISABLED, storedEvent stays
            // null and the job prints.
            if (printerReleaseMode != ReleaseMode.DISABLED) {
                storedEvent = createStoredEvent(printer, receivedPrintEvent, state, printerReleaseMode);
            }

        } else {
            synchronized (storedEvent) {

                // Entries with a final action (PRINT, REDIRECT or CANCEL) are consumed here. A job
                // still in HOLD stays, so later polls can find it.
                if (storedEvent.getAction() != PrintEventActionEnum.HOLD) {
                    heldEvents.removeEvent(storedEvent);
                }

                // Copy the payment and usage transaction IDs across from the stored event.
                receivedPrintEvent.setPaymentTransactionId(storedEvent.getPaymentTransactionId());
                // The transaction IDs were attached through associatePayAndReleaseTransactions
                // while the job was held, and are copied onto this fresh submission. The
                // script-redirect flag is copied too, so the script's redirect is not applied
                // twice.
                receivedPrintEvent.setUsageTransactionIds(storedEvent.getUsageTransactionIds());
                //If the script has already been run, avoid re-running it.
                receivedPrintEvent.setScriptRedirected(storedEvent.getPrintEvent().getScriptRedirected());
            }
        }

        PrintEventResponse response;
        // True when no held entry exists or its action is PRINT or REDIRECT. Held or cancelled
        // jobs must not be redirected by the script.
        boolean isPrintOrRedirect = (storedEvent == null || !storedEvent.getAction().isHoldOrCancel());
        // Check if the script is triggering a redirect. We don't do this if the job is going into the held queue or
        // if the job has already been redirected from the script.
        if (isPrintOrRedirect
                && sws != null
                && StringUtils.isNotBlank(sws.getActionRedirectServerName())
                && !receivedPrintEvent.getScriptRedirected()) {

            // Only when the script asked for a redirect server and this job has not been
            // script-redirected before.
            response = processScriptRedirect(state, receivedPrintEvent);

        } else if (storedEvent != null) {
            // Covers held jobs (HOLD, subject to ordering and expiry), cancelled jobs and released
            // jobs not taken by the script branch.
            response = buildPrintEventResponseFromHeldEvent(storedEvent);

        } else {
            response = PrintEventResponse.PRINT;
        }
        logger.debug("Release stage 2 - Job instructed to: {}", response.getPrintEventAction().getName());

        cleanupOldPrintEventsIfRequired();

        return response;
    }

    /**
     * True when the held copy had no account but the new submission of the same job now has one.
     * This is the trigger for re-creating the entry in stage 1.
     */
    private boolean isAccountSelectedFromClientEvent(PrintEvent receivedPrintEvent, HeldStoredEvent storedEvent) {
        return !storedEvent.getPrintEvent().isAccountAssigned()
                && receivedPrintEvent.isAccountAssigned();
    }

    /**
     * Points the job at the script's target OS queue and marks it script-redirected. An unknown
     * target gives CANCEL. If the script allows holding at the target and the target's mode is not
     * DISABLED, a new held entry is created there and its HOLD response is returned. Otherwise a
     * REDIRECT response with a new redirect UID is returned.
     */
    private PrintEventResponse processScriptRedirect(PrintWorkflowState state, PrintEvent receivedPrintEvent) {
        logger.debug("process script redirect");

        ScriptWorkflowState sws = state.getScriptWorkflowState();
        // Both checks throw (NullPointerException or IllegalArgumentException) rather than build a
        // redirect with no destination. The caller has already checked that the server name is not
        // blank.
        Preconditions.checkNotNull(sws);
        Preconditions.checkArgument(StringUtils.isNotBlank(sws.getActionRedirectPrinterName()));
        // The script has requested a redirect to an OS queue.
        RedirectData rd = RedirectData.toOsQueue(
                sws.getActionRedirectServerName(),
                sws.getActionRedirectPrinterName(),
                sws.isActionRedirectRecalcCost(),
                null);
        // The redirect data is set before fetchPrinter, and the printer returned is then treated
        // as the script's target.
        receivedPrintEvent.setRedirectData(rd);
        receivedPrintEvent.setScriptRedirected(true);

        PrintEventResponse response = null;
        // A null result means the target named by the script is not a known printer.
        Printer redirectPrinter = state.fetchPrinter(receivedPrintEvent, printerManager);
        if (redirectPrinter == null) {
            logger.error("Script attempted redirect to unknown printer: {}",
                    Printer.makeDisplayName(rd.getRedirectServerName(), rd.getRedirectPrinterName()));
            // Unknown targets cancel the job rather than print it on the original queue.
            response = PrintEventResponse.CANCEL;

        } else if (sws.isActionRedirectAllowHoldAtTarget()) {

            // The target's own release mode, including the user override, decides whether the job
            // is held again at the target.
            ReleaseMode redirectReleaseMode = getJobReleaseMode(redirectPrinter, receivedPrintEvent, state);
            if (redirectReleaseMode != ReleaseMode.DISABLED) {
                HeldStoredEvent storedEvent = createStoredEvent(redirectPrinter, receivedPrintEvent, state, redirectReleaseMode);
                response = buildPrintEventResponseFromHeldEvent(storedEvent);
            }
            logger.debug("Script redirecting to printer {}, allowHoldAtTarget:true, releaseMode: {}",
                    redirectPrinter.getDisplayName(), redirectReleaseMode);

        } else {
            logger.debug("Script redirecting to printer {}, allowHoldAtTarget:false", redirectPrinter.getDisplayName());
        }

        // Reached when the target does not allow holding, or its release mode is DISABLED. The job
        // is sent on to the target.
        if (response == null) {
            String redirectUID = jobRedirectionManager.generateRedirectUID(
                    receivedPrintEvent.getJobID(),
                    rd.getRedirectServerName(),
                    rd.getRedirectPrinterName());
            response = PrintEventResponse.createRedirectInstance(rd, redirectUID);
        }
        return response;
    }

    /**
     * Adds a new HOLD entry and announces it: it logs recent activity with the queue's held-job
     * count, notifies the user, publishes PrintJobHeldEvent, queues a hold event for providers,
     * and marks a web print job as held. The entry is returned for the caller to build its
     * response.
     */
    private HeldStoredEvent createStoredEvent(
            Printer printer,
            PrintEvent receivedPrintEvent,
            PrintWorkflowState state,
            ReleaseMode printerReleaseMode) {

        int timeoutMins = getReleaseHoldTimeoutMins(state);
        long timeoutMillis = timeoutMins * 60000L;
        HeldStoredEvent storedEvent =
                new HeldStoredEvent(printer, webPrintManager, receivedPrintEvent, printerReleaseMode, timeoutMillis);
        // Added first, so the count for the activity log below already includes this job.
        heldEvents.addEvent(storedEvent);

        logger.debug("Adding new job to release queue: {}, Expiry mins: {}, Job count: {}", storedEvent, timeoutMins, heldEvents.size());

        User user = getEventUser(receivedPrintEvent, state);

        // Counts jobs held for the same printer display name, including jobs still waiting for
        // account selection. getMatchingEvents may also run the periodic sweep.
        int numHeldJobsForQueue = getMatchingEvents(HeldPrintEventCriteria.newBuilder()
                .includeAccountSelectionJobs(true)
                .forPrinters(printer.getDisplayName())
                .build())
                .size();

        recentActivityLogManager.logInfo(
                Messages.getString(getClass(), "ReleaseStationManager.log-holding-job",
                        new String[]{user.getUserName(),
                                printer.getDisplayName(),
                                String.valueOf(numHeldJobsForQueue)}),
                false);

        // A job with no account yet is kept out of client notifications here. Those go out later
        // from onAccountSelectedFromClient, which passes the reverse list.
        List<NotificationMethod> filterOut = !receivedPrintEvent.isAccountAssigned()
                ? Collections.singletonList(NotificationMethod.CLIENT)
                : null;

        // note configuration settings can sometimes leave the system not notifying anyone
        sendHeldJobNotification(printer, receivedPrintEvent, user, printerReleaseMode, filterOut);

        // Raise Job Held event
        applicationEventPublisher.publishEvent(Events.PrintJobHeldEvent.using(receivedPrintEvent));

        // Add the Job Held event to the event queue for Print Providers to poll
        printProviderPushEventsManager.enqueueJobHoldEvent(storedEvent.getServerUID(), receivedPrintEvent.getJobID());

        // If it is a web print job, mark the web print job as held.
        String webPrintUID = receivedPrintEvent.getWebPrintUID();
        // Web print jobs are tracked separately. If a UID exists but no job data is found, nothing
        // changes.
        if (StringUtils.isNotBlank(webPrintUID)) {
            WebPrintJobData job = webPrintManager.getJobStatus(webPrintUID);
            logger.debug("Setting web print job (ID: {}) in held state. Job: {}", webPrintUID, job);
            if (job != null) {
                job.updateStatus(WebPrintJobData.WebPrintJobStatus.HeldInHoldRelease);
            }
        }

        return storedEvent;
    }

    /**
     * Resolves the job's user through the workflow state. A user that cannot be found throws
     * IllegalStateException, which aborts the calling path.
     */
    private User getEventUser(final PrintEvent receivedPrintEvent, final PrintWorkflowState state) {
        User user = state.fetchAssociatedUser(receivedPrintEvent, userManager);
        Preconditions.checkState(user != null, "User associated with event not found: %s", receivedPrintEvent.toShortString());
        return user;
    }

    /**
     * Script timeout first, then the release-station.job-expiry-mins setting, with a floor of 5
     * minutes. A script value of 2 becomes 5. A null state skips the script and uses the config
     * value.
     */
    private int getReleaseHoldTimeoutMins(@Nullable PrintWorkflowState state) {

        final ScriptWorkflowState scriptWorkflowState = state == null ? null : state.getScriptWorkflowState();
        int timeoutMins;
        // A script can set this per job. When it is null, the configured value applies.
        if (scriptWorkflowState != null && scriptWorkflowState.getHoldReleaseTimeout() != null) {
            // the script has supplied a custom release timeout value which needs to be used
            timeoutMins = scriptWorkflowState.getHoldReleaseTimeout();
            logger.debug("Setting custom hold/release timeout from script workflow state. timeout= {} minutes", timeoutMins);
        } else {
            timeoutMins = configManager.getInteger("release-station.job-expiry-mins");
        }

        // Enforce a minimum timeout of 5 minutes.
        if (timeoutMins < 5) {
            // Floor applied to both sources. A configured 0 or a negative value also becomes 5.
            timeoutMins = 5;
        }

        return timeoutMins;
    }

    /**
     * Sends the "job held" notification to the job's user, with their total balance and the job
     * details. The message key depends on the release mode. Callers may pass filterOut to exclude
     * notification methods.
     */
    private void sendHeldJobNotification(
            Printer printer,
            PrintEvent receivedPrintEvent,
            User user,
            ReleaseMode printerReleaseMode,
            @Nullable List<NotificationMethod> filterOut) {

        // Stays empty for any mode other than MANAGER_ONLY and STANDARD.
        String notifMsg = "";
        if (printerReleaseMode == ReleaseMode.MANAGER_ONLY) {
            notifMsg = "release-held-manager";
        } else if (printerReleaseMode == ReleaseMode.STANDARD) {
            notifMsg = "release-held-user";
        }

        double totalBalance = accountManager.getTotalUserBalance(user);
        final Map<String, Object> notificationData =
                NotificationUtils.buildNotificationData(user, printer, totalBalance, receivedPrintEvent);

        notificationManager.sendNotification(
                user,
                receivedPrintEvent.getClientMachine(),
                receivedPrintEvent.getClientIP(),
                notifMsg,
                notificationData,
                filterOut);
    }

    /**
     * Marks a held job as deleted and cancelled, but leaves it in heldEvents. Listings hide it
     * through isDeleted, and the next provider poll receives CANCEL. A released job is also taken
     * out of the ordering queue so it no longer holds up the jobs behind it.
     */
    @Override
    public void flagHeldPrintEventAsDeleted(String eventId) {
        final HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
        if (storedEvent != null) {
            logger.debug("Flagging the job as DELETED for the release station: {}", storedEvent.getPrintEvent());
            synchronized (storedEvent) {
                storedEvent.setDeleted(true);
                // Only released jobs were ever added to releaseOrdering, and only when order
                // keeping is on, so only those are removed.
                if (configManager.getBoolean("release-station.maintain-order-on-print", true)
                        && (storedEvent.getAction() == PrintEventActionEnum.PRINT
                        || storedEvent.getAction() == PrintEventActionEnum.REDIRECT)) {
                    releaseOrdering.removeJob(eventId);
                }
                // Set after the ordering removal. setAction also records the action time and marks
                // a web print job as cancelled.
                storedEvent.setAction(PrintEventActionEnum.CANCEL);
            }
        }
    }

    /**
     * Drops the entry from heldEvents without taking its monitor and without touching
     * releaseOrdering or the stored action.
     */
    @Override
    public void removeHeldPrintEvent(final String eventId) {
        HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
        if (storedEvent != null) {
            logger.debug("Requested to delete print event from release station: {}", storedEvent.getPrintEvent());
            heldEvents.removeEvent(storedEvent);
        }
    }

    /**
     * Clears held jobs, denied jobs and the release ordering together. No provider or web print
     * notifications are sent.
     */
    @Override
    public void removeAllHeldPrintEvents() {
        heldEvents.removeAllEvents();
        deniedEvents.removeAllEvents();
        releaseOrdering.removeAllJobs();
    }

    /**
     * Handles the provider's pre-notification for a job about to arrive. If an entry with the same
     * event ID exists, it is removed when it belongs to a different or stale job. A recent,
     * still-valid entry is kept so the real submission can find it.
     */
    @Override
    public void processPreNotification(PrintEvent printEvent) {

        if (!printEvent.isPreNotification()) {
            logger.warn("processPreNotification passed a non pre-notification: {}", printEvent);
            return;
        }

        // No workflow state here, so an expired entry is timed out with the configured expiry
        // minutes and no denied reason is set. The provider-activity time is left unchanged.
        HeldStoredEvent storedEvent = getStoredEventAndRemoveIfExpired(printEvent, null, false);
        if (storedEvent == null) {
            return;
        }

        // Note: if we get here, we may be replacing a previous job with the same job ID.
        // If the previous job was submitted more than 10 minutes ago, just delete it.
        // If it was manually deleted, delete it.
        logger.warn("Found existing job in release station with same ID as new job. Existing: {} New (pre-notification): {}",
                storedEvent, printEvent);

        // Different IDs or submission time mean this is a new job that reuses the event ID.
        if (!storedEvent.getPrintEvent().isSameJobBasedOnIDsAndTime(printEvent)) {
            logger.warn("Existing release station job is for a previous job. Removing: {}", storedEvent);
            heldEvents.removeEvent(storedEvent);

        } else if (storedEvent.isDeleted()) {
            logger.warn("Existing release station job was manually deleted from queue, removing: {}", storedEvent);
            heldEvents.removeEvent(storedEvent);

        } else if ((storedEvent.getCreationTime() + 600000L) < System.currentTimeMillis()) {
            // More than 10 minutes (600,000 ms) since the entry was created.
            logger.warn("Existing release station job is old, removing: {}", storedEvent);
            heldEvents.removeEvent(storedEvent);

        } else if (storedEvent.getActionSetDate() > 0 && ((storedEvent.getActionSetDate() + 180000L) < System.currentTimeMillis())) {
            // actionSetDate is -1 while the job is held, so this only matches entries whose PRINT,
            // CANCEL or REDIRECT was set more than 3 minutes (180,000 ms) ago.
            logger.warn("Existing release station job had action previously set, removing: {}", storedEvent);
            heldEvents.removeEvent(storedEvent);

        } else {
            // Last check: a different owner (compared ignoring case) means a different job even
            // when IDs and time match.
            PrintEvent storedPE = storedEvent.getPrintEvent();
            if (!storedPE.getAssociatedUser().equalsIgnoreCase(printEvent.getAssociatedUser())) {
                logger.warn("Existing release station job is for a different user, so is different job. New user: {}, removing: {}",
                        printEvent.getAssociatedUser(), storedEvent);
                heldEvents.removeEvent(storedEvent);
            }
        }
    }

    /**
     * The printer's release mode, unless the mode is not DISABLED and the job's user has both
     * override-printer-level-settings and dont-hold-jobs-in-release-station set, in which case
     * DISABLED is returned.
     */
    private ReleaseMode getJobReleaseMode(Printer printer, PrintEvent printEvent, PrintWorkflowState state) {

        ReleaseMode mode = printer.getReleaseStationMode();

        // if the mode is disabled, no point in checking for user override
        if (mode != ReleaseMode.DISABLED) {
            // Next check if there is a user override regarding release station job storage
            User u = getEventUser(printEvent, state);
            // Both attributes are required. Setting only the hold opt-out without the general
            // override has no effect.
            if (u.getAttributes().getBoolean("override-printer-level-settings", false) &&
                    (u.getAttributes().getBoolean("dont-hold-jobs-in-release-station", false))) {
                logger.debug("User override disabling hold/release queue.");
                return ReleaseMode.DISABLED;
            }
        }

        return mode;
    }

    /**
     * Looks up the held entry for the job's event ID and, when updatePrintProviderLastActivity is
     * set, refreshes its activity time. An entry past its expiry time is set to CANCEL, removed,
     * logged, and the user notified. The entry is returned in every case where it was found, so
     * callers can build CANCEL from it.
     */
    @Nullable
    private HeldStoredEvent getStoredEventAndRemoveIfExpired(PrintEvent printEvent, @Nullable PrintWorkflowState state, boolean updatePrintProviderLastActivity) {

        String eventId = printEvent.getEventID();

        // A null return means no entry. Callers take that as "not held".
        HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
        if (storedEvent == null) {
            return null;
        }

        synchronized (storedEvent) {
            if (updatePrintProviderLastActivity) {
                storedEvent.updateLastPrintProviderActivity();
            }
            // Check if the job has expired.
            if (storedEvent.getExpiryTime() <= System.currentTimeMillis()) {

                // Expiry is compared against the time fixed at creation (creation time plus
                // timeout). Activity from the provider does not extend it.
                logger.debug("Print event expired, because no-one responded. Event being removed from ReleaseStationManager. {}", printEvent);

                int timeoutMins = getReleaseHoldTimeoutMins(state);
                // Address of the RPC caller stored on this thread, used only in the log message.
                // It may be absent on threads that did not come through RPC.
                String releaseStationHostId = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
                String printerDisplayName = Printer.makeDisplayName(printEvent.getServerName(), printEvent.getPrinterName());

                applicationLogManager.logWarn(getClass(),
                        "ReleaseStationManager.cancelled-print-no-user-response",
                        new String[]{printEvent.getDocumentName(),
                                printEvent.getAssociatedUser(),
                                String.valueOf(timeoutMins),
                                printEvent.getJobSourceName(),
                                printerDisplayName,
                                releaseStationHostId});

                // Set before removal so that any thread still holding a reference sees CANCEL.
                storedEvent.setAction(PrintEventActionEnum.CANCEL);
                if (state != null) {
                    state.setDeniedReason(PrintDeniedReasonEnum.RELEASE_STATION_TIMEOUT);
                    state.setLogDisallowedFinalResponse(true);
                }

                // Removed while the monitor is held, so that a concurrent lookup cannot re-use the
                // expired entry.
                heldEvents.removeEvent(storedEvent);

                // Still runs under the event's monitor. It throws ServiceException if the job's
                // user no longer exists.
                sendTimeoutNotificationIfRequired(storedEvent);
            }
        }

        return storedEvent;
    }

    /**
     * Sends the "held job before deletion" notification once, when the job is within the configured number of
     * seconds of its expiry time.
     */
    private void sendPreTimeoutNotificationIfRequired(
            final PrintWorkflowState state,
            final HeldStoredEvent spEvent) {

        // Note that stored event is locked on at this point to avoid double notifications.
        if (spEvent.isSentPreTimeoutNotification()) {
            return;
        }

        // Silent when the held-job-before-deletion notification is switched off in config.
        if (!NotificationUtils.getNotificationOption(
                configManager,
                "held-job-before-deletion").isEnabled()) {
            return;
        }

        // Seconds before expiry at which to warn. Integer division by 60 later turns it into whole
        // minutes for the message.
        final int preTimeoutNotifySecs = configManager.getInteger("notify.secs-before-delete-held-job");
        int holdReleaseTimeoutSecs = configManager.getInteger("release-station.job-expiry-mins") * 60;
        // The warning window is compared with the configured expiry, not with a script timeout. If
        // the window is longer than that hold time, no warning is sent.
        if (preTimeoutNotifySecs > holdReleaseTimeoutSecs) {
            return;
        }

        // Example: an expiry at 12:30:00 with 300 seconds configured gives a send time of
        // 12:25:00. Polls from then until expiry trigger the send.
        final long timeToSendNotification = spEvent.getExpiryTime() - (preTimeoutNotifySecs * 1000L);
        // Polls arriving earlier do nothing. The check is repeated on each poll until the time is
        // reached.
        if (timeToSendNotification <= System.currentTimeMillis()) {

            // Send the notification in its own transaction.
            transactionHelper.runInNewTransaction(() -> {
                // Runs inside a new transaction while the calling thread still holds the event's
                // monitor.
                PrintEvent pEvent = spEvent.getPrintEvent();
                User user = getEventUser(pEvent, state);

                Printer printer = state.fetchPrinter(pEvent, printerManager);
                final Map<String, Object> notificationData =
                        NotificationUtils.buildNotificationData(user, printer, accountManager.getTotalUserBalance(user), pEvent);
                // Whole minutes, truncated: 90 seconds shows as 1 minute and 30 seconds as 0.
                notificationData.put("minutes", preTimeoutNotifySecs / 60);
                notificationManager.sendNotification(user, pEvent.getClientMachine(), pEvent.getClientIP(), "held-job-before-deletion", notificationData);
                // Set after sending, so later polls skip the warning for this job.
                spEvent.setSentPreTimeoutNotification(true);
            });
        }
    }

    /**
     * Sends the held-job-after-deletion notice when it is enabled. The job's user must exist, or a
     * ServiceException is thrown. A printer that is no longer found is passed on as null.
     */
    private void sendTimeoutNotificationIfRequired(HeldStoredEvent spEvent) {

        if (!NotificationUtils.getNotificationOption(
                configManager,
                "held-job-after-deletion").isEnabled()) {
            return;
        }

        PrintEvent pEvent = spEvent.getPrintEvent();
        // Looked up by the associated user's name from the stored event, not through a workflow
        // state, since the expiry path may run without one.
        User user = Optional.ofNullable(userManager.getUser(pEvent.getAssociatedUser()))
                .orElseThrow(() -> new ServiceException("User not found: " + pEvent.getAssociatedUser()));
        // The printer is resolved from the event's current server and printer names, so it may be
        // missing for a deleted queue.
        Printer printer = findMatchingPrinter(pEvent).orElse(null);

        final Map<String, Object> notificationData =
                NotificationUtils.buildNotificationData(user, printer, accountManager.getTotalUserBalance(user), pEvent);
        notificationManager.sendNotification(user, pEvent.getClientMachine(), pEvent.getClientIP(), "held-job-after-deletion", notificationData);
    }

    /**
     * Runs the sweep of old and expired held and denied events at most once per
     * CLEANUP_DURATION_MILLIS, from whichever entry point gets there first.
     */
    private void cleanupOldPrintEventsIfRequired() {

        // Called from the entry points. Only one caller runs the cleanup per interval.

        long now = System.currentTimeMillis();
        // Example: last = 0 and now = 61,000 satisfies now > last + 60,000. Of two threads that
        // both read last = 0, only the first compareAndSet(0, now) succeeds.
        long last = lastCleanup.get();
        // compareAndSet fails if another thread already moved lastCleanup, so that thread does the
        // sweep and this one skips it.
        if (now > (last + CLEANUP_DURATION_MILLIS) && lastCleanup.compareAndSet(last, now)) {
            //last cleanup was more than the timeout value ago - run cleanup again.
            logger.debug("Performing periodic release station event cleanup.");
            heldEvents.deleteOldAndExpiredEvents(configManager);
            deniedEvents.deleteOldAndExpiredEvents(configManager);
        }
    }

    /**
     * Maps a stored action to the provider response. HOLD becomes CANCEL once expired, or a
     * jittered hold otherwise. Released jobs get the ordering queue's HOLD while they wait their
     * turn. REDIRECT builds a redirect response, and any other action maps directly through
     * getInstance.
     */
    private PrintEventResponse buildPrintEventResponseFromHeldEvent(HeldStoredEvent storedEvent) {
        PrintEventActionEnum action = storedEvent.getAction();

        // The entry is not removed here on expiry. Removal is left to
        // getStoredEventAndRemoveIfExpired or the periodic sweep.
        if (action == PrintEventActionEnum.HOLD) {

            //Job has not been released yet. Check if the job has expired.
            if (storedEvent.getExpiryTime() <= System.currentTimeMillis()) {
                logger.debug("Print event expired, because no-one responded.");
                return PrintEventResponse.CANCEL;
            }

            int holdMillis = calculateJobHoldMillis(storedEvent);
            int longHoldMillis = calculateJobLongHoldMillis();
            // The same hold computation as the short-circuit path, so both paths tell the provider
            // the same interval.
            return PrintEventResponse.createHoldInstanceWithLongHold(holdMillis, longHoldMillis)
                    .applyPerturbation(storedEvent.getPrintEvent().getEventID(), getHoldTimePerturbation());

        } else if (configManager.getBoolean("release-station.maintain-order-on-print", true)
                && (action == PrintEventActionEnum.PRINT || action == PrintEventActionEnum.REDIRECT)) {

            // keep holding released jobs until their turn in the release order
            PrintEventResponse r = releaseOrdering.getPrintEventResponse(storedEvent.getPrintEvent());
            // Any other answer from the queue means it is this job's turn, and the code falls
            // through to the real PRINT or REDIRECT response.
            if (r.getPrintEventAction() == PrintEventActionEnum.HOLD) {
                return r.applyPerturbation(storedEvent.getPrintEvent().getEventID(), getHoldTimePerturbation());
            }
        }

        // At this point the action is PRINT, REDIRECT or CANCEL; a HOLD action returned earlier.
        if (action == PrintEventActionEnum.REDIRECT) {
            return buildRedirectResponse(storedEvent);
        } else {
            return PrintEventResponse.getInstance(action);
        }
    }

    /**
     * Builds a REDIRECT response from the redirect data set at release. Missing redirect data or a
     * missing job ID throws IllegalStateException.
     */
    private PrintEventResponse buildRedirectResponse(final HeldStoredEvent storedEvent) {

        final RedirectData rd = storedEvent.getPrintEvent().getRedirectData();
        Preconditions.checkState(rd != null, "No redirect data found for event: %s", storedEvent.getPrintEvent().toShortString());
        Preconditions.checkState(storedEvent.getPrintEvent().getJobID() != null, "No job ID found for event: %s", storedEvent.getPrintEvent().toShortString());

        // A new redirect UID is generated from the job ID and target on each call to this method.
        String redirectUID = jobRedirectionManager.generateRedirectUID(
                storedEvent.getPrintEvent().getJobID(),
                rd.getRedirectServerName(),
                rd.getRedirectPrinterName());
        return PrintEventResponse.createRedirectInstance(rd, redirectUID);
    }

    /**
     * The configured long hold in milliseconds when positive, for example 300 seconds gives
     * 300,000 ms. Otherwise the static value set in the constructor is used.
     */
    private int calculateJobLongHoldMillis() {
        int configValSecs = configManager.getInteger("print.long-hold-time-secs");
        if (configValSecs > 0) {
            return configValSecs * 1000;
        }
        return PrintEventResponse.MaxHoldTime.millis();
    }

    /**
     * Chooses how long the provider should wait before polling again. A fixed configured time
     * overrides everything. Otherwise the time depends on job age and the total held-job count,
     * and is then multiplied by a load factor derived from the RPC thread limit.
     */
    private int calculateJobHoldMillis(HeldStoredEvent storedEvent) {
        // Any positive value fixes the hold for every job. Zero or a negative value falls back to
        // the adaptive rules.
        int fixedHoldTimeSecs = configManager.getInteger("print.fixed-hold-time-secs");
        if (fixedHoldTimeSecs > 0) {
            logger.debug("Using fixed hold time: {} secs", fixedHoldTimeSecs);
            // Floor of 2 seconds: a configured 1 gives 2,000 ms, and 7 gives 7,000 ms.
            return Math.max(2, fixedHoldTimeSecs) * 1000;
        }

        // if we have many jobs, slow down the rate we return hold responses
        int heldJobs = heldEvents.size();

        final int standardHoldTime = 5 * 1000;
        final int longerHoldTime = 10 * 1000;
        final int longestHoldTime = 20 * 1000;
        // Age bands: under 5 seconds gives 5 s, or 20 s when 10 or more jobs are held across all
        // queues. From 5 seconds to 30 minutes gives 5 s. From 30 to 60 minutes gives 10 s. Beyond
        // that gives 15 s.
        int holdMillis = standardHoldTime;
        long jobAgeInMillis = System.currentTimeMillis() - storedEvent.getCreationTime();

        // A brand-new job in a busy system waits longest, which spreads out the first polls of a
        // burst of submissions.
        if (jobAgeInMillis < 5000) {
            if (heldJobs >= 10) {
                // avoid hold build-up in new queues
                holdMillis = longestHoldTime;
            }
        } else if (jobAgeInMillis < 1800000) {
            // leave
        } else if (jobAgeInMillis < 3600000) {
            holdMillis = longerHoldTime;
        } else {
            // Jobs held for over an hour poll every 15 seconds, less often than the 10 seconds
            // used between 30 and 60 minutes.
            holdMillis = 15 * 1000;
        }

        if (holdMillis > standardHoldTime) {
            logger.debug("Slowing release station job polling due to job age/count: {} mins. Hold time: {} Held Jobs: {}", jobAgeInMillis / 1000 / 60, holdMillis, heldJobs);
        }

        // slow down returning hold responses under high load
        int maxThreads = ServerConfig.getInstance().getPrintProviderRPCHandlerMaxThreads();
        // A factor above 1 stretches the interval. For example 1.5 turns 10,000 ms into 15,000 ms,
        // and the cast truncates any fraction.
        double loadSlowDownFactor = LoadSlowDownFactor.forHeldJob(maxThreads);
        if (loadSlowDownFactor > 1) {
            // Applied after the age rules, so the 20-second burst case can grow further under
            // load.
            holdMillis = (int) (holdMillis * loadSlowDownFactor);
            logger.debug("Slowing release station job polling due to high load. Held Jobs: {} Hold time: {} Active Threads: {} Max Threads: {}",
                    heldJobs, holdMillis, maxThreads, maxThreads);
        }
        return holdMillis;
    }

    /**
     * Batch release charged to a user (or the owner when null), with an optional credit check
     * across the whole batch.
     */
    @Override
    public ReleaseResponse releaseHeldPrintEvents(List<String> jobEventIds,
                                                  @Nullable String userToCharge,
                                                  @Nullable List<String> requestedTargetQueues,
                                                  boolean checkIfEnoughCredit,
                                                  boolean blockReleaseOnPrinterError) {

        // The account and comment arguments are null, so any charge override comes from
        // userToCharge.
        return releaseHeldPrintEventsInternal(jobEventIds, requestedTargetQueues, userToCharge, null, null, checkIfEnoughCredit, blockReleaseOnPrinterError);
    }

    /**
     * Batch release charged to a given account with an optional comment. No credit check is done
     * on this path (checkIfEnoughCredit is false).
     */
    @Override
    public ReleaseResponse releaseHeldPrintEvents(List<String> jobEventIds,
                                                  @Nullable List<String> requestedTargetQueues,
                                                  @Nullable Account accountToCharge,
                                                  @Nullable String overrideComment,
                                                  boolean blockReleaseOnPrinterError) {

        // The user argument is null, so updateEventStatusForRelease records the account override
        // instead of a charge-to user.
        return releaseHeldPrintEventsInternal(jobEventIds, requestedTargetQueues, null, accountToCharge, overrideComment, false, blockReleaseOnPrinterError);
    }

    /**
     * Releases a batch of held jobs in the order they were created.
     *
     * @param userToCharge The user that should be charged for this job or null if charge should be to the owner.
     */
    private ReleaseResponse releaseHeldPrintEventsInternal(
            @Nullable List<String> jobEventIds,
            @Nullable List<String> requestedTargetQueues,
            @Nullable String userToCharge,
            @Nullable Account accountToCharge,
            @Nullable String overrideComment,
            boolean checkIfEnoughCredit,
            boolean blockReleaseOnPrinterError) {

        // A null or empty ID list releases nothing and reports no error.
        if (jobEventIds == null) {
            logger.debug("Null printEventIds list");
            return new ReleaseResponse(0, null);
        }

        logger.debug("Release all ({}) print jobs charged to: user '{}' / account '{}', credit check: {}",
                jobEventIds.size(), userToCharge, accountToCharge, checkIfEnoughCredit);

        // The empty check comes after the log line, so the log still records a release request of
        // 0 jobs.
        if (jobEventIds.isEmpty()) {
            return new ReleaseResponse(0, null);
        }

        // The credit check covers all jobs together. If it fails, none of the jobs are released.
        if (checkIfEnoughCredit && !hasEnoughCreditToRelease(jobEventIds, userToCharge)) {
            return new ReleaseResponse(0, ReleaseResponse.ErrorType.NotEnoughCredit);
        }

        //Track the time which the jobs were released
        long releasedTime = System.currentTimeMillis();
        // Counts only releases that returned no error type. Errors and exceptions are left out.
        int jobsReleased = 0;

        // Unknown IDs do not add entries here, since streamOf works on the held events. Sorting by
        // creation time hands the oldest job to releaseOrdering first, and all jobs share one
        // releasedTime.
        List<String> eventsToBeReleased = heldEvents.streamOf(jobEventIds)
                // Note: We use the creation time here, so that jobs are released in the order they were created.
                .sorted(Comparator.comparing(StoredEvent::getCreationTime))
                .map(StoredEvent::getPrintEvent)
                .map(PrintEvent::getEventID)
                .toList();

        // Error type for each job, with null for success. Used afterwards to choose a single error
        // to report for the batch.
        List<ReleaseResponse.ErrorType> responses = new ArrayList<>();
        // Collects the IDs of every printer in error across the batch. lastErrorStatus keeps only
        // the status of the last such job.
        HashSet<Long> printerIds = new HashSet<>();
        JobReleasePrinterStatus lastErrorStatus = null;
        for (String jobEventId : eventsToBeReleased) {
            // Each job is released separately, so one failure does not stop the rest.
            try {
                ReleaseResponse response =
                        releaseHeldPrintEventInternal(jobEventId, userToCharge, requestedTargetQueues, releasedTime, accountToCharge, overrideComment, blockReleaseOnPrinterError);

                responses.add(response.getErrorType());
                if (response.getErrorType() == null) {
                    jobsReleased++;
                } else if (response.getErrorType() == ReleaseResponse.ErrorType.QueueInError) {
                    printerIds.addAll(response.getErrorInfo().getPrinterIds());
                    lastErrorStatus = response.getErrorInfo().getPrinterStatus();
                }
            } catch (Exception e) {
                // An exception is logged and leaves no entry in responses, so it does not affect
                // the batch error chosen below.
                logger.error("Unable to release job in batch. Job Id: {}", jobEventId, e);
            }
        }
        // Only one error is reported, by priority: no redirect queues, then queue in error (with
        // all printer IDs), then filter restriction, then account selection required. Example: of
        // three jobs, two released and one queue in error gives (2, QueueInError).
        if (responses.contains(ReleaseResponse.ErrorType.NoPotentialRedirectQueues)) {
            return new ReleaseResponse(jobsReleased, ReleaseResponse.ErrorType.NoPotentialRedirectQueues);
        } else if(responses.contains(ReleaseResponse.ErrorType.QueueInError)){
            return new ReleaseResponse(jobsReleased, ReleaseResponse.ErrorType.QueueInError,
                    new JobReleaseResponse.JobReleaseErrorInfo(printerIds, lastErrorStatus));
        } else if (responses.contains(ReleaseResponse.ErrorType.FilterRestriction)) {
            return new ReleaseResponse(jobsReleased, ReleaseResponse.ErrorType.FilterRestriction);
        } else if (responses.contains(ReleaseResponse.ErrorType.AccountSelectionRequired)) {
            return new ReleaseResponse(jobsReleased, ReleaseResponse.ErrorType.AccountSelectionRequired);
        } else {
            return new ReleaseResponse(jobsReleased, null);
        }
    }

    /**
     * Releases a held job, optionally charging it to another user.
     */
    @Override
    public ReleaseResponse releaseHeldPrintEvent(
            String eventId,
            @Nullable String userToCharge,
            @Nullable List<String> requestedTargetQueues,
            boolean blockReleaseOnPrinterError) {

        // Each single release gets its own release time. Charging follows userToCharge, or the
        // owner when it is null.
        return releaseHeldPrintEventInternal(eventId, userToCharge, requestedTargetQueues, System.currentTimeMillis(), null, null, blockReleaseOnPrinterError);
    }

    /**
     * Releases a held job, optionally charging it to the given account.
     */
    @Override
    public ReleaseResponse releaseHeldPrintEvent(
            String eventId,
            @Nullable Account accountToCharge,
            @Nullable List<String> requestedTargetQueues,
            @Nullable String overrideComment,
            boolean blockReleaseOnPrinterError) {

        // Single release charged to a given account. No credit check is made here.
        return releaseHeldPrintEventInternal(eventId, null, requestedTargetQueues, System.currentTimeMillis(), accountToCharge, overrideComment, blockReleaseOnPrinterError);
    }

    /**
     * Releases one held job. The job must have an account. A target queue is chosen, and the
     * target must not be in a blocking error or, after settings changes, fail the printer's
     * filters. Then the hold is lifted, PRINT or REDIRECT and the charge override are recorded,
     * the user's recent printers are updated, the job joins the release order and
     * PrintJobReleasedEvent is published.
     */
    private ReleaseResponse releaseHeldPrintEventInternal(
            String eventId,
            @Nullable String userToCharge,
            @Nullable List<String> requestedTargetQueues,
            long releasedTime,
            @Nullable Account accountToCharge,
            @Nullable String overrideComment,
            boolean blockReleaseOnPrinterError) {

        // An unknown ID returns zero released and no error, so batch callers simply skip it.
        HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
        if (storedEvent == null) {
            logger.debug("Unable to find held event ID to release: {}", eventId);
            return new ReleaseResponse(0, null);
        }

        // Jobs still waiting for account selection cannot be released, and are reported as needing
        // selection.
        if (!storedEvent.isAccountAssigned()) {
            logger.debug("Skip release of job without account set: {}", storedEvent);
            return new ReleaseResponse(0, ReleaseResponse.ErrorType.AccountSelectionRequired);
        }

        logger.debug("Releasing job: {}, userToCharge: {}, accountToCharge: {}, targetQueues: {}, job:{}",
                eventId, userToCharge, accountToCharge, requestedTargetQueues, storedEvent.getPrintEvent());

        PrintEvent printEvent = storedEvent.getPrintEvent();
        // Chosen before the lock is taken, from the job's details and any requested queues. A
        // missing source or target means no compatible queue.
        JobRedirectionManager.BestPrinterResponse response = jobRedirectionManager.chooseBestPrinter(printEvent, requestedTargetQueues);
        Printer target = response.getTarget();

        // Every check and state change below happens under the event's monitor, so a concurrent
        // poll sees either the HOLD state or the complete release.
        synchronized (storedEvent) {
            // Nothing is changed on this path. The job stays held and can be released again once a
            // queue is available.
            if (response.getSource() == null || target == null) {
                logger.warn("No compatible target queues found for jobId={}. Reason: {}. Job not released.", eventId, response.getErrorReason());

                // Address of the calling release station, from thread-local RPC details, used only
                // in the log entry.
                String releaseStationHostId = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
                applicationLogManager.logWarn(
                        getClass(),
                        "ReleaseStationManager.no-target-queues",
                        new String[]{printEvent.getAssociatedUser(),
                                printEvent.getPrinterName(),
                                releaseStationHostId});

                return new ReleaseResponse(0, ReleaseResponse.ErrorType.NoPotentialRedirectQueues);
            }

            // For a virtual queue the log names the source queue, but the error check is made
            // against the chosen physical target.
            if (blockReleaseOnPrinterError) {
                logger.debug("Job release on error is disallowed on '{}', checking if target queue '{}' is in error...",
                        response.isRedirect() ? response.getSource().getDisplayName() : target.getDisplayName(),
                        target.getDisplayName());
                // Only a status that is an error code and appears in the configured or default
                // blocking list denies the release.
                if (isReleaseDeniedOnQueue(eventId, target)) {
                    logger.warn("Job release '{}' disallowed on queue '{}' which is in error: {}",
                            eventId, target.getDisplayName(), target.getStatus());
                    applicationLogManager.logWarn(getClass(),
                            "ReleaseStationManager.target-queue-in-error",
                            new String[]{target.getDisplayName(),
                                    target.getStatus().getLocalizedName(null)});
                    // Reports the single target's ID and its status in external form, so the
                    // caller can show which printer blocked the release.
                    return new ReleaseResponse(0, ReleaseResponse.ErrorType.QueueInError,
                            new JobReleaseResponse.JobReleaseErrorInfo(
                                    Sets.newHashSet(target.getId()),
                                    target.getStatus().toExternalStatus()));
                }
            }

            // Filter restrictions are only checked when print settings have been updated on the held job.
            User userToUpdate = userManager.getUser(accountToCharge == null && StringUtils.isNotBlank(userToCharge)
                    ? userToCharge
                    : resolveChargedUser(storedEvent, printEvent));
            // Filters are applied only when the release station changed settings on the held job.
            // Jobs left unchanged already passed the filters on submission.
            if (storedEvent.getPrintSettingUpdates().isPresent() && isHeldStoredEventFilterRestricted(target, userToUpdate, storedEvent)) {
                return new ReleaseResponse(0, ReleaseResponse.ErrorType.FilterRestriction);
            }

            // Started lazily on the first release rather than in the constructor.
            releasedHeldJobMonitor.startIfRequired();

            // Tells providers polling for events that this job is no longer held. This happens
            // before the action change below, but while still under the lock.
            sendJobUnholdEvent(storedEvent.getServerUID(), printEvent.getJobID());

            // Records PRINT or REDIRECT, and the charge-to user or account override, on the stored
            // event that later polls will read.
            updateEventStatusForRelease(storedEvent, printEvent, target, userToCharge, accountToCharge, overrideComment);

            // Update the user's recently used release printers.
            if (userToUpdate != null) {
                // For a queue that has a parent printer, the parent is recorded, so the recent
                // list shows the parent rather than each of its queues.
                Printer recentlyUsed = target.getParentPrinter() == null ? target : target.getParentPrinter();
                userToUpdate.addPrinterToRecentlyUsedReleasePrinters(recentlyUsed, configManager);
                // Saves the user so the new recent-printers entry is kept.
                userManager.saveUser(userToUpdate);
            }

            // Released jobs wait in the ordering queue only when order keeping is on. Otherwise
            // the next poll receives PRINT or REDIRECT at once.
            if (configManager.getBoolean("release-station.maintain-order-on-print", true)) {
                // The gap is re-read from config on every release, so changes take effect without
                // a restart.
                releaseOrdering.setPrintJobSpacingMillis(getJobGapMillis());
                releaseOrdering.addJobReadyToRelease(storedEvent, releasedTime);
            }

            // Published while still holding the event's monitor.
            applicationEventPublisher.publishEvent(Events.PrintJobReleasedEvent.using(storedEvent.getPrintEvent()));

            // One job released, no error.
            return new ReleaseResponse(1, null);
        }
    }

    /**
     * Checks whether a job may not be released to a queue because the queue is in one of the blocking error states.
     *
     * @param eventId eventID of the job to release
     * @param target  target printer
     * @return true if release is denied because the target is in error
     */
    private boolean isReleaseDeniedOnQueue(final String eventId, final Printer target) {

        logger.debug("Checking if release of job '{}' is allowed on queue '{}' with status '{}",
                eventId, target.getDisplayName(), target.getStatus());
        // Statuses that are not error codes never block, even if listed in config.
        if (target.getStatus().isErrorCode()) {
            return blockReleaseOnErrorList().contains(target.getStatus());
        }
        return false;
    }

    /**
     * The statuses that block release. An empty config list, or exactly ["DEFAULT"], gives the ten
     * built-in statuses. Any other list is mapped name by name through PrinterStatusEnum.getEnum.
     */
    private List<PrinterStatusEnum> blockReleaseOnErrorList() {
        final List<String> errorList = configManager.getStringList("release-station.block-release-on-printer-error.error-list");
        // A list that holds DEFAULT together with other names counts as a custom list, so DEFAULT
        // there is just another entry passed to getEnum.
        if (errorList.isEmpty() || errorList.equals(Collections.singletonList(DEFAULT_VAL))) {
            return Arrays.asList(PrinterStatusEnum.PAPER_JAM,
                    PrinterStatusEnum.PAPER_OUT,
                    PrinterStatusEnum.PAPER_PROBLEM,
                    PrinterStatusEnum.OUTPUT_BIN_FULL,
                    PrinterStatusEnum.NOT_AVAILABLE,
                    PrinterStatusEnum.OUT_OF_MEMORY,
                    PrinterStatusEnum.ERROR,
                    PrinterStatusEnum.OFFLINE,
                    PrinterStatusEnum.DOOR_OPEN,
                    PrinterStatusEnum.USER_INTERVENTION);
        } else {
            logger.debug("Using custom release on error list: {}", errorList);
            // Custom names are mapped in order. An entry that maps to a status which is not an
            // error code has no effect, because isReleaseDeniedOnQueue checks isErrorCode first.
            return errorList.stream()
                    .map(PrinterStatusEnum::getEnum)
                    .collect(Collectors.toList());
        }
    }

    /**
     * True when any of the printer's filters denies the held job with its updated settings.
     * Filters are skipped for users with the override attributes set, and on restricted-only
     * printers they apply only to users whose built-in account is restricted.
     */
    private boolean isHeldStoredEventFilterRestricted(
            final Printer printer,
            final User user,
            final HeldStoredEvent storedEvent) {

        // Filters are skipped by a user-level override, and are limited to restricted users if the printer says so.

        boolean applyFilters = true;
        // User attributes hold the per-user override flags checked below.
        Attributes<UserAttribute> attr = user.getAttributes();

        // Both override-printer-level-settings and dont-apply-printer-filter-rules must be set to
        // skip the filters.
        if (attr.getBoolean("override-printer-level-settings", false)
                && attr.getBoolean("dont-apply-printer-filter-rules", false)) {

            logger.debug("User-level override skips filter restrictions.");
            applyFilters = false;

        } else if (printer.isApplyFiltersToRestrictedOnly()) {
            // apply filters only if the user's built-in account is restricted (or there is none)
            applyFilters = Optional.ofNullable(user.getBuiltInUserAccount())
                    .map(Account::isRestricted)
                    .orElse(true);
        }

        // The first denying filter decides. The remaining filters are not consulted.
        if (applyFilters) {
            for (PrintEventFilter filter : printer.getPrintEventFilters(true)) {
                logger.debug("Applying print filter: {}", filter);
                // Filters see the held event, so they judge the updated settings and cost rather
                // than the job as first submitted.
                PrintEventFilter.FilterResult filterResult = filter.filterHeldEvent(storedEvent, printer, printerStateCache, user);
                if (!filterResult.isAllowed()) {
                    logger.debug("Held stored event denied by filter. Reason: {}", filterResult.getDeniedReason());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The charge-to user set at release, or the job's owner when none was set. This name chooses
     * whose recent-printers list and filter rules apply.
     */
    private String resolveChargedUser(final HeldStoredEvent storedEvent, final PrintEvent printEvent) {

        // Use the charge-to user if one was set on release, otherwise the job's associated user.
        String usernameToUpdate;
        // chargeToUser is only ever set from a non-blank release argument in
        // updateEventStatusForRelease, so null means no release-time user.
        if (storedEvent.getChargeToUser() != null) {
            usernameToUpdate = storedEvent.getChargeToUser();
        } else {
            usernameToUpdate = printEvent.getAssociatedUser();
        }
        return usernameToUpdate;
    }

    /**
     * Queues the unhold event for providers to pick up when they poll, keyed by the job's server
     * UID and job ID.
     */
    private void sendJobUnholdEvent(final ServerUID serverUID, final String jobID) {
        //Raise Job Unhold event (add to the event queue for Print Providers to poll)
        printProviderPushEventsManager.enqueueJobUnholdEvent(serverUID, jobID);
    }

    /**
     * Gap in milliseconds between released jobs in the ordering queue. DEFAULT, blank or
     * unparsable config values give 2,000 ms, and "500" gives 500 ms.
     */
    private long getJobGapMillis() {

        String gapConf = configManager.getString("print.release-ordering-gap-millis", DEFAULT_VAL);
        // DEFAULT is also passed as the fallback to getString, so a missing key takes this branch.
        if (DEFAULT_VAL.equals(gapConf) || StringUtils.isBlank(gapConf)) {
            return 2000L;
        } else {
            try {
                return Long.parseLong(gapConf);
            } catch (NumberFormatException nfe) {
                // A bad number falls back to the default silently, without a log entry.
                return 2000L;
            }
        }
    }

    /**
     * Records the release decision on the stored event. A target that matches the job's original
     * server and queue (ignoring case) gives PRINT; any other target gives REDIRECT with new
     * redirect data. An account argument is recorded as an override with its comment, and
     * otherwise a non-blank user becomes the charge-to user.
     */
    private static void updateEventStatusForRelease(
            final HeldStoredEvent storedEvent,
            final PrintEvent printEvent,
            final Printer target,
            @Nullable final String userToCharge,
            @Nullable final Account accountToCharge,
            @Nullable final String overrideComment) {

        // Compared with the original names, so a job that was already redirected once is matched
        // against the queue it was first sent to.
        if (target.getServerName().equalsIgnoreCase(printEvent.getOriginalServerName()) &&
                target.getPrinterName().equalsIgnoreCase(printEvent.getOriginalPrinterName())) {
            logger.debug("Job is already in the target queue - no need to redirect");
            storedEvent.setAction(PrintEventActionEnum.PRINT);
        } else {
            storedEvent.setAction(PrintEventActionEnum.REDIRECT);
            Optional<URI> printUrl = target.getPrintUrl();
            RedirectData rd;
            // In serverless mode a target with a print URL is addressed directly by that URL.
            // Otherwise the target's OS queue names (without normalisation) are used.
            if (printEvent.isServerlessMode() && printUrl.isPresent()) {
                 rd = RedirectData.toPrinter(target.getServerNameUnnormalised(),
                         target.getPrinterNameUnnormalised(),
                         printUrl.get());
            } else {
                rd = RedirectData.toOsQueue(target.getServerNameUnnormalised(), target.getPrinterNameUnnormalised());
            }
            storedEvent.getPrintEvent().setRedirectData(rd);
            logger.debug("Job is being redirected: {}", rd);
        }

        // An account argument overrides any user argument. With neither given, earlier charge
        // settings on the event stay as they are.
        if (accountToCharge == null) {
            if (StringUtils.isNotBlank(userToCharge)) {
                storedEvent.setChargeToUser(userToCharge);
            }
        } else {
            // Also sets the override flag. In stage 1 the account is then applied as given, and
            // shouldBypassAccountUpdate cannot skip it.
            storedEvent.setOverrideChargeToAccountId(accountToCharge.getId());
            storedEvent.setOverrideComment(overrideComment);
        }
    }

    /**
     * Marks a held job as cancelled but leaves it stored. The provider's next poll reaches stage
     * 1, which applies the account and settings overrides, removes the entry and records it as
     * cancelled at the release station.
     */
    @Override
    public void cancelHeldPrintEvent(String eventId) {
        HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
        if (storedEvent != null) {

            logger.debug("Cancelling job: {}, job: {}", eventId, storedEvent.getPrintEvent());
            synchronized (storedEvent) {
                // setAction also stamps the action time and marks a web print job as cancelled.
                storedEvent.setAction(PrintEventActionEnum.CANCEL);
            }

            // Sent outside the lock, so the provider polls again promptly and receives the
            // cancellation.
            sendJobUnholdEvent(storedEvent.getServerUID(), storedEvent.getPrintEvent().getJobID());

            applicationEventPublisher.publishEvent(Events.PrintJobCancelledEvent.using(storedEvent.getPrintEvent()));
        }
    }

    /**
     * Reads the event's print event under its monitor. Returns null when the event is null.
     */
    @Nullable
    private PrintEvent getPrintEventFromEvent(@Nullable HeldStoredEvent storedEvent) {
        if (storedEvent == null) {
            return null;
        }
        final PrintEvent printEvent;
        synchronized (storedEvent) {
            printEvent = storedEvent.getPrintEvent();
        }
        return printEvent;
    }

    /**
     * Takes a snapshot of the event's account-update state under its monitor, then resolves the
     * accounts without holding the lock. An unknown ID gives an empty list.
     */
    private List<Account> getAccountsToChargeFromEvent(String eventId, @Nullable String chargeToUserName) {
        HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
        if (storedEvent == null) {
            logger.debug("No job: {}, no accounts to charge", eventId);
            return Collections.emptyList();
        }

        // Read the account details under the lock, then resolve the accounts outside it.
        final boolean isAccountDetailsUpdated;
        final Long updatedAccountId;
        final boolean isAccountUpdateAnOverride;
        // The three values are read together so that they come from one consistent state of the
        // event.
        synchronized (storedEvent) {
            isAccountDetailsUpdated = storedEvent.isAccountDetailsUpdated();
            updatedAccountId = isAccountDetailsUpdated ? storedEvent.getUpdatedAccountId() : null;
            isAccountUpdateAnOverride = storedEvent.isAccountUpdateAnOverride();
        }

        // The overload looks the event up again. If the event was removed in between, it returns
        // an empty list.
        return getAccountsToChargeFromEvent(eventId, chargeToUserName, isAccountDetailsUpdated, updatedAccountId, isAccountUpdateAnOverride);
    }

    /**
     * Lists the accounts a release would charge, given the account-update state passed in. A
     * non-bypassed update gives the updated account, or the user's personal accounts. A change to
     * a different user gives the release-any rules. Otherwise the job's shared account or its
     * owner's personal accounts are used. An empty list means nothing can be checked.
     */
    @Nonnull
    @SuppressWarnings("java:S899")
    private List<Account> getAccountsToChargeFromEvent(
            String eventId,
            @Nullable String chargeToUserName,
            boolean isAccountDetailsUpdated,
            @Nullable Long updateAccountId,
            boolean isAccountUpdateAnOverride) {

        // Looked up again rather than passed in, because getHeldPrintEventAccountBalance calls
        // this overload directly.
        HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
        if (storedEvent == null) {
            logger.debug("No job: {}, no accounts to charge", eventId);
            return Collections.emptyList();
        }

        // With no update and no account on the job, nothing is charged yet, so credit cannot be
        // checked.
        if (!isAccountDetailsUpdated && !storedEvent.isAccountAssigned()) {
            logger.debug("Account not assigned to job, nothing to charge: {}", storedEvent);
            return Collections.emptyList();
        }

        PrintEvent printEvent;
        synchronized (storedEvent) {
            printEvent = storedEvent.getPrintEvent();
        }

        // Decides whether the charged user differs from the job's owner. A blank chargeToUserName
        // gives false.
        boolean isUserChangeRequired = isUserChangeRequired(printEvent, chargeToUserName);

        List<Account> accountsToCharge;
        // Same bypass rule as stage 1, so the accounts checked here match the accounts stage 1
        // will actually charge.
        if (isAccountDetailsUpdated
                && !shouldBypassAccountUpdate(printEvent, updateAccountId, isAccountUpdateAnOverride, isUserChangeRequired)) {

            logger.debug("Account details have been overridden, shared account ID: {}", updateAccountId);

            // When the job moves to another user, that user's settings and personal accounts are
            // used instead of the owner's.
            String associatedUser = isUserChangeRequired ? chargeToUserName : printEvent.getAssociatedUser();
            accountsToCharge = getUpdatedAccountToCharge(printEvent, updateAccountId, !isAccountUpdateAnOverride, associatedUser);

        } else if (isUserChangeRequired) {
            logger.debug("Overriding charged user (release any) for job: {}. Job user: {}, Charge override user: {}",
                    eventId, printEvent.getAssociatedUser(), chargeToUserName);

            // Release-any: the releasing user's automatic shared account or personal accounts,
            // resolved in a transaction.
            accountsToCharge = getAccountsToChargeReleaseAny(chargeToUserName, printEvent);

        } else {
            Long sharedAccountId = printEvent.getSharedAccountId();
            // Charged to shared with a known ID: just that account, or an empty list if it no
            // longer exists.
            if (printEvent.getChargedTo() == PersonalOrSharedEnum.SHARED
                    && sharedAccountId != null) {

                accountsToCharge = getAccountAsList(sharedAccountId);

            } else {
                String associatedUser = printEvent.getAssociatedUser();
                User u = userManager.getUser(associatedUser);
                // A null user, for example one who has been deleted, gives an empty list through
                // getUserAccountsForPrintEvent.
                accountsToCharge = getUserAccountsForPrintEvent(u, printEvent);
            }
        }

        logger.debug("Accounts to charge for job: {}. Job user: {}. Charge override user: {}. Accounts: {}",
                eventId, printEvent.getAssociatedUser(), chargeToUserName, accountsToCharge);

        return accountsToCharge;
    }

    /**
     * Accounts a release-any user would be charged, following the same rules stage 1 applies: an
     * unknown user gives none, an automatic shared account with a personal preference gives the
     * user's personal accounts, an automatic shared account otherwise gives that account, and no
     * automatic account gives the personal accounts.
     */
    private List<Account> getAccountsToChargeReleaseAny(@Nullable final String chargeToUserName, final PrintEvent printEvent) {
        return transactionHelper.runInTransaction(() -> {
            User u = userManager.getUser(chargeToUserName);
            // An unknown releasing user has nothing to charge, and credit checks then pass.
            if (u == null) {
                return Collections.emptyList();
            }

            final Printer p = findMatchingPrinter(printEvent).orElse(null);
            final PrintAccountSelectionMode acctOpts = accountManager.resolveAccountSelectionOptions(u, p, false);
            // Positive means the user is set to charge this printer's jobs automatically to a
            // shared account.
            if (acctOpts.getAutoSharedAccountId() > 0) {
                logger.debug("Release-any user has auto-charge to shared account :{}", acctOpts.getAutoSharedAccountId());
                Account acct = accountManager.getAccountById(acctOpts.getAutoSharedAccountId());

                String selectAccountChargeAction = u.getAttributes().getString("select-account-charge-action").orElse("SHARED");
                // Same PERSONAL test as stage 1. The user attribute defaults to SHARED when it is
                // not set.
                if (acctOpts.getAccountChargeAction() == PersonalOrSharedEnum.PERSONAL || StringUtils.equals(selectAccountChargeAction, "PERSONAL")) {
                    return getUserAccountsForPrintEvent(u, printEvent);
                } else {
                    return Collections.singletonList(acct);
                }
            } else {
                return getUserAccountsForPrintEvent(u, printEvent);
            }
        });
    }

    /**
     * Resolves the printer named on the event. The Optional is empty when the queue is not found.
     */
    private Optional<Printer> findMatchingPrinter(final PrintEvent printEvent) {
        return Optional.ofNullable(printerManager.findPrinter(printEvent.getServerName(), printEvent.getPrinterName()));
    }

    /**
     * The account from an update: personal accounts when the ID is null, or when user settings
     * apply and the updater says this user charges to personal. Otherwise the single shared
     * account, or an empty list when it no longer exists.
     */
    private List<Account> getUpdatedAccountToCharge(PrintEvent printEvent, @Nullable Long updatedAccountId, boolean applyUserAccountSelectionSettings, String associatedUser) {
        return transactionHelper.runInTransaction(() -> {
            // A fresh PrintWorkflowState is passed in, so no state from the current job processing
            // reaches this check.
            if (updatedAccountId == null
                    || (applyUserAccountSelectionSettings && printEventSharedAccountUpdater.shouldChargeToPersonal(new PrintWorkflowState(), associatedUser))) {
                return getUserAccountsForPrintEvent(userManager.getUser(associatedUser), printEvent);
            }
            // Looked up inside the same transaction as the personal-charge check.
            return getAccountAsList(updatedAccountId);
        });
    }

    /**
     * Returns a mutable single-element list, or an empty list when the ID matches no account.
     */
    private List<Account> getAccountAsList(Long accountId) {
        Account a = accountManager.getAccountById(accountId);
        return a == null ? Collections.emptyList() : Lists.newArrayList(a);
    }

    /**
     * Returns the user's popup-recently-used-accounts attribute, or "" when it is not set. A null
     * or empty user name gives null.
     */
    @Override
    public String getRecentlyUsedAccounts (final String user){
        logger.debug("user selected in Release station Manager Impl {}", user);

        // Only null and "" are rejected here. A whitespace name is passed on to getUserAttributes.
        if(StringUtils.isEmpty(user))
            return null;

        // The stored text is returned as is, without parsing.
        return userManager.getUserAttributes(user).getLongString("popup-recently-used-accounts", "");
    }

    /**
     * The user's accounts, in the job's personal-account priority order when one is set. A null
     * user gives an empty list.
     */
    private List<Account> getUserAccountsForPrintEvent(@Nullable User user, PrintEvent printEvent) {
        if (user == null) {
            return Collections.emptyList();
        }

        // A null or empty priority list uses the account manager's default order.
        List<AccountTypeEnum> prio = printEvent.getPersonalAccountPriority();
        List<Account> accounts;
        if (prio != null && !prio.isEmpty()) {
            logger.debug("Getting accounts with priority: {}", prio);
            accounts = accountManager.getUserAccounts(user, prio);
        } else {
            accounts = accountManager.getUserAccounts(user);
        }

        return accounts;
    }

    /**
     * Single-job credit check charged to a user. The account argument is null.
     */
    @Override
    public boolean hasEnoughCreditToRelease(String eventId, @Nullable String chargeToUserName) {
        return hasEnoughCreditToRelease(eventId, chargeToUserName, null);
    }

    /**
     * Single-job credit check charged to a given account. The user argument is null.
     */
    @Override
    public boolean hasEnoughCreditToRelease(String eventId, @Nullable Account chargeToAccount) {
        return hasEnoughCreditToRelease(eventId, null, chargeToAccount);
    }

    /**
     * Checks whether the accounts to be charged have enough credit to release a single job.
     */
    private boolean hasEnoughCreditToRelease(String eventId, @Nullable String chargeToUserName, @Nullable Account chargeToAccount) {
        logger.debug("Checking for credit to release event: {}, Charge to user: {}, Charge to account: {}", eventId, chargeToUserName, chargeToAccount);
        // The event may be missing. getPrintEventFromEvent then returns null and the check passes.
        final HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
        final PrintEvent printEvent = getPrintEventFromEvent(storedEvent);
        if (printEvent == null) {
            logger.debug("Cannot find event to release. EventId: {}", eventId);
            // Returns true when the job cannot be found, so a lookup problem does not block the
            // release.
            return true;    //Something has gone wrong, allow the process to continue.
        }

        final List<Account> accountsToCharge;
        // A given account is checked on its own. Otherwise the same rules that release uses pick
        // the accounts.
        if (chargeToAccount == null) {
            accountsToCharge = getAccountsToChargeFromEvent(eventId, chargeToUserName);
        } else {
            accountsToCharge = Collections.singletonList(chargeToAccount);
        }
        // No account to check, for example a job awaiting account selection, counts as enough
        // credit.
        if (accountsToCharge.isEmpty()) {
            return true;    //No accounts assigned - the credit for this request can't be checked
        }

        // Balances held in external credit sources are refreshed before the check, so the
        // allowance uses current figures.
        creditSourceManager.syncExternalUserAccountBalanceFromAccounts(accountsToCharge, null);
        // A given charge-to user is the top-up user. Otherwise the job's owner is.
        String topupUserName = StringUtils.isNotBlank(chargeToUserName)
                ? chargeToUserName
                : printEvent.getAssociatedUser();

        // Details of the job that the credit source can use for a top-up request.
        final Map<String, String> usageDetails = CreditSourceManagerImpl.constructUsageDetailsForTopup(printEvent);

        // The cost is negated to express a charge. A cost recomputed after settings updates is
        // used in place of the job's own cost.
        return creditSourceManager.allowBalanceAdjustment(
                topupUserName,
                accountsToCharge,
                -storedEvent.getCostWithPrintSettingUpdates().orElse(printEvent.getCost()),
                usageDetails);
    }

    /**
     * Batch credit check: sums the costs of all jobs that have accounts to charge and checks them
     * at once, against the union of their accounts and owners. Example: jobs costing 1.20 and 0.80
     * on the same account are checked as one charge of -2.00.
     */
    @Override
    public boolean hasEnoughCreditToRelease(List<String> eventIds, @Nullable String chargeToUserName) {

        // Use the single job check when there is only one job
        if (eventIds.size() == 1) {
            // A single ID is delegated, so a one-job batch follows exactly the rules of the
            // single-job check, including its top-up user.
            logger.debug("Only one job to release, use the single job credit check.");
            return hasEnoughCreditToRelease(eventIds.get(0), chargeToUserName);
        }

        // Running total of the costs of jobs with accounts. Jobs that are not found or have no
        // accounts add nothing.
        double totalCost = 0;
        // Insertion-ordered sets remove duplicates, so several jobs on the same account check that
        // account once.
        final Set<Account> allAccounts = Sets.newLinkedHashSet();
        // Distinct owners of the counted jobs, passed to the credit source along with the
        // accounts.
        final Set<String> jobOwners = Sets.newLinkedHashSet();

        logger.debug("Check if user has credit to release jobs: {}. Charge to user: {}", eventIds, chargeToUserName);

        // Each job's accounts are resolved separately, with the same rules as a single release.
        for (String eventId : eventIds) {
            final HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
            final PrintEvent printEvent = getPrintEventFromEvent(storedEvent);

            if (printEvent == null) {
                logger.debug("Cannot find event to release. EventId: {}", eventId);
                continue;    //Something has gone wrong, check rest of events
            }

            // Same account rules as a single release, including release-any and update bypass.
            final List<Account> accountsToCharge = getAccountsToChargeFromEvent(eventId, chargeToUserName);
            if (accountsToCharge.isEmpty()) {
                logger.debug("Skip credit check for event without accounts: {}", storedEvent);
                continue;    //No accounts assigned - the credit for this request can't be checked
            }

            // The owner is added only for jobs that contribute a cost.
            jobOwners.add(printEvent.getAssociatedUser());
            allAccounts.addAll(accountsToCharge);
            totalCost += storedEvent.getCostWithPrintSettingUpdates().orElse(printEvent.getCost());
        }

        // No job with accounts means nothing to check, so the batch passes.
        if (!allAccounts.isEmpty()) {
            creditSourceManager.syncExternalUserAccountBalanceFromAccounts(Lists.newArrayList(allAccounts), null);
            // One allowance check for the combined cost. Unlike the single-job path, the charge-to
            // user here may be null.
            if (!creditSourceManager.allowBalanceAdjustment(chargeToUserName, allAccounts, jobOwners, -totalCost)) {
                logger.debug("Not allowing release of multiple jobs, because accounts: {} do not have credit to release. Total Cost: {}", allAccounts, totalCost);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the view of one held job, or null when it is unknown, deleted, or held while its
     * provider is offline.
     */
    @Override
    @Nullable
    public HeldPrintEvent getHeldPrintEvent(String eventId, boolean isReleaseStationManager) {

        // Looked up without cleanup, so an entry past its expiry can still be returned until
        // something removes it.
        final HeldStoredEvent event = heldEvents.getEventById(eventId);

        if (event == null) {
            return null;
        }

        // The tracker is refreshed with all held events before the offline check below uses it.
        heldJobStatusTracker.trackStatus(heldEvents.getEvents());

        final HeldPrintEvent heldPrintEvent;
        synchronized (event) {
            // Built under the event's monitor so that the action, settings and cost in the view
            // come from one state. No user is given for the document-name prefix.
            heldPrintEvent = event.isDeleted() || isHeldJobOffline(event) ? null : createHeldPrintEvent(event, isReleaseStationManager, null, true);
        }
        return heldPrintEvent;
    }

    /**
     * Positional form that builds criteria and delegates. The last criteria flag is left false.
     */
    @Override
    public List<HeldPrintEvent> getHeldPrintEvents(
            boolean isReleaseStationManager,
            @Nullable String forUser,
            @Nullable String forClientMachineLike,
            @Nullable String forDocumentNameLike,
            @Nullable String[] forPrinters,
            boolean includeDeniedJobs,
            @Nullable String sortField,
            boolean sortDescending,
            boolean includeUserNameInDocumentName) {

        // fromArgs takes sortField and sortDescending before includeDeniedJobs, an order that
        // differs from this method's own parameters.
        return getHeldPrintEvents(HeldPrintEventCriteria.fromArgs(
                isReleaseStationManager,
                forUser,
                forClientMachineLike,
                forDocumentNameLike,
                forPrinters,
                sortField,
                sortDescending,
                includeDeniedJobs,
                includeUserNameInDocumentName,
                false));
    }

    /**
     * Lists held and, when asked, denied jobs that match the criteria. Deleted and offline held
     * jobs are skipped. The result is sorted by the requested field.
     */
    @Override
    public List<HeldPrintEvent> getHeldPrintEvents(final HeldPrintEventCriteria criteria) {

        // Also runs the periodic sweep and applies the user, machine, document and printer
        // filters.
        List<StoredEvent> storedEvents = getMatchingEvents(criteria);

        // Tracks status across every held event, not just the matching ones.
        heldJobStatusTracker.trackStatus(heldEvents.getEvents());

        List<HeldPrintEvent> events = new ArrayList<>();
        for (StoredEvent storedEvent : storedEvents) {
            synchronized (storedEvent) {
                // Held jobs are shown unless deleted or offline, and their views are built under
                // each job's own monitor.
                if (storedEvent instanceof HeldStoredEvent heldEvent && !heldEvent.isDeleted()) {
                    if (isHeldJobOffline(heldEvent)) {
                        logger.debug("Ignoring offline held event: {}", heldEvent);
                    } else {
                        events.add(createHeldPrintEvent(
                                heldEvent,
                                criteria.isReleaseStationManager(),
                                criteria.getForUser(),
                                criteria.isIncludeUsernameInDocumentName()));
                    }

                }
                // Denied jobs get a read-only view: it cannot be released or cancelled, and it
                // carries the denied reason.
                if (storedEvent instanceof DeniedStoredEvent deniedEvent) {
                    events.add(createDeniedPrintEvent(deniedEvent));
                }
            }
        }

        // The comparator comes from the requested sort field and direction.
        events.sort(HeldPrintEvent.buildPrintEventsComparator(criteria.getSortField(), criteria.isSortDescending()));

        // At most the first 50 views are logged, to keep debug output bounded.
        if (logger.isDebugEnabled()) {
            logger.debug("Held events matching - {} up to first 50 matching events ({}): {}",
                    criteria,
                    events.size(),
                    events.subList(0, Math.min(50, events.size())));
        }

        return events;
    }

    /**
     * Positional form of the manager listing. Denied jobs are excluded and the manager view is on.
     */
    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(
            final String userName,
            final @Nullable String forUser,
            final @Nullable String forClientMachineLike,
            final @Nullable String forDocumentNameLike,
            final @Nullable String[] forPrinters,
            final @Nullable String sortField,
            final boolean sortDescending,
            final boolean includeUsernameInDocumentName) {

        // The same argument order as in getHeldPrintEvents: sort field and direction come before
        // the denied-jobs flag.
        HeldPrintEventCriteria criteria = HeldPrintEventCriteria.fromArgs(
                true,
                forUser,
                forClientMachineLike,
                forDocumentNameLike,
                forPrinters,
                sortField,
                sortDescending,
                false,
                includeUsernameInDocumentName,
                false);

        return getHeldPrintEventsForReleaseManager(userName, criteria);
    }

    /**
     * Lists held jobs visible to a release station manager, limited to the users and printers that
     * manager may see and to the requested filters. Deleted and offline jobs are dropped and the
     * rest sorted. A user who is not a manager gets an empty list.
     */
    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(final String userName, final HeldPrintEventCriteria criteria) {

        final String forUser = criteria.getForUser();
        final String forDocumentNameLike = criteria.getForDocumentNameLike();
        final String forClientMachineLike = criteria.getForClientMachineLike();
        final String[] forPrinters = criteria.getForPrinters();
        final boolean includeUsernameInDocumentName = criteria.isIncludeUsernameInDocumentName();

        final String sortField = criteria.getSortField();
        final boolean sortDescending = criteria.isSortDescending();

        // Runs the periodic sweep first, so expired jobs are not listed.
        cleanupOldPrintEventsIfRequired();

        final List<String> usersRestriction;
        final List<String> printersRestriction;
        // Both restrictions come from the manager's permissions. An empty list means no limit on
        // that side.
        try {
            usersRestriction = systemPermissionsService.findReleaseStationManagerUsersRestriction(userName);
            printersRestriction = systemPermissionsService.findReleaseStationManagerPrintersRestriction(userName);
        } catch (NoSuchReleaseStationManagerException e) {
            logger.warn("User '{}' is not release station manager.", userName, e);
            return Lists.newArrayList();
        }

        // Combine the manager's user/printer restrictions with the requested filter.
        final Predicate<HeldStoredEvent> predicate = buildCriteriaForReleaseManager(
                forUser,
                forClientMachineLike,
                forDocumentNameLike,
                forPrinters,
                usersRestriction,
                printersRestriction);

        // A snapshot taken through the criteria. The predicate below then applies the manager's
        // restrictions and the filters.
        List<HeldStoredEvent> snapShot = heldEvents.getEvents(criteria);
        // Status is tracked over the snapshot only, not over every held event.
        heldJobStatusTracker.trackStatus(snapShot);

        final List<HeldPrintEvent> events = snapShot
                .stream()
                .filter(predicate)
                .filter(event -> !isHeldJobOffline(event))
                .map(event -> {
                    // Each view is built under that job's monitor. The offline and deleted checks
                    // above run without it.
                    synchronized (event) {
                        return createHeldPrintEvent(event,
                                true,
                                forUser,
                                includeUsernameInDocumentName);
                    }
                })
                .sorted(HeldPrintEvent.buildPrintEventsComparator(sortField, sortDescending))
                .collect(Collectors.toList());

        if (logger.isDebugEnabled()) {
            logger.debug("Held events matching - {} up to first 50 matching events ({}): {}", predicate, events.size(), events.subList(0, Math.min(50, events.size())));
        }

        return events;
    }

    /**
     * Combines "not deleted", the manager's user and printer limits, and the requested filters
     * with AND.
     */
    private static Predicate<HeldStoredEvent> buildCriteriaForReleaseManager(
            @Nullable final String forUser,
            @Nullable final String forClientMachineLike,
            @Nullable final String forDocumentNameLike,
            @Nullable final String[] forPrinters,
            final List<String> usersRestriction,
            final List<String> printersRestriction) {

        // Deleted jobs are excluded first, which drops jobs cancelled by
        // flagHeldPrintEventAsDeleted.
        Predicate<HeldStoredEvent> predicate = StoredEventsPredicates.eventNotDeleted();

        // Empty restriction lists add no condition, so an unrestricted manager sees all users and
        // printers.
        predicate = predicate.and(StoredEventsPredicates.eventsRestrictedToUsersAndPrinters(usersRestriction, printersRestriction));
        // Blank filters and a null or empty printer array add no condition.
        predicate = predicate.and(StoredEventsPredicates.eventsMatching(forUser, forClientMachineLike, forDocumentNameLike, forPrinters));
        return predicate;
    }

    /**
     * Only jobs still in HOLD can count as offline. Released and cancelled jobs are always listed.
     */
    private boolean isHeldJobOffline(HeldStoredEvent heldStoredEvent) {
        return PrintEventActionEnum.HOLD.equals(heldStoredEvent.getAction()) &&
                heldJobStatusTracker.isHeldJobOffline(heldStoredEvent.getPrintEvent().getEventID());
    }

    /**
     * Trims and lowercases each name, so " Srv\\Queue1 " becomes "srv\\queue1". Matching is done
     * ignoring case anyway.
     */
    private static List<String> normalisePrinters(String[] forPrinters) {
        return Arrays.stream(forPrinters).map(name -> StringUtils.trimToEmpty(name).toLowerCase()).collect(Collectors.toList());
    }

    /**
     * Returns the held jobs for a physical printer, including jobs held on standard virtual queues that can
     * redirect to it.
     */
    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForPhysicalPrinter(String forUser, Long printerId, boolean includeDeniedJobs) {

        // An unknown ID throws IllegalStateException.
        Printer physicalPrinter = printerManager.getPrinterById(printerId);
        Preconditions.checkState(physicalPrinter != null, "Printer with id does not exist: %s", printerId);

        // Virtual queues have no physical jobs of their own, so the answer is an empty, mutable
        // list.
        if (physicalPrinter.isVirtual()) {
            return Lists.newArrayList();
        }

        // All virtual queues, with no name filters and no paging (-1, -1).
        Collection<Printer> virtualQueues = printerManager.findVirtualPrinters(null, null, false, -1, -1);

        Set<String> printersToFetchHeldPrintEventsFor = Sets.newHashSet(physicalPrinter.getDisplayName());

        // Adds virtual queues in STANDARD mode that can redirect to this printer, since their held
        // jobs may be released here.
        virtualQueues.stream()
                .filter(queue -> queue.getReleaseStationMode() == ReleaseMode.STANDARD)
                .filter(queue -> queue.getCompatibleRedirectQueueIds().contains(printerId))
                .map(Printer::getDisplayName)
                .forEach(printersToFetchHeldPrintEventsFor::add);

        // Not a manager view, sorted by time with newest first, with user names added to document
        // names when the viewer is not the owner.
        return getHeldPrintEvents(
                false,
                forUser,
                null,
                null,
                printersToFetchHeldPrintEventsFor.toArray(new String[0]),
                includeDeniedJobs,
                "time",
                true,
                true);
    }

    /**
     * Credit and balance for the accounts the job would currently be charged to.
     */
    @Override
    public CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String eventId, @Nullable String chargeToUsername) {
        List<Account> accounts = getAccountsToChargeFromEvent(eventId, chargeToUsername);
        return getHeldPrintEventAccountBalance(eventId, chargeToUsername, accounts);
    }

    /**
     * Treats the given account as an ordinary update (not an override). A null ID therefore checks
     * personal accounts. When the job moves to another user and the ID matches its own shared
     * account, the update is bypassed and the release-any rules apply.
     */
    @Override
    public CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String eventId, @Nullable String chargeToUsername, @Nullable Long accountId) {
        boolean isAccountUpdated = true;
        Long sharedAccId = accountId;
        boolean isAccountUpdateAnOverride = false;
        // isAccountUpdateAnOverride is declared but a literal false is passed. Both are false, so
        // the result is the same.
        List<Account> accounts = getAccountsToChargeFromEvent(eventId, chargeToUsername, isAccountUpdated, sharedAccId, false);
        return getHeldPrintEventAccountBalance(eventId, chargeToUsername, accounts);
    }

    /**
     * Fetches credit and balance for the given accounts, as seen by the charge-to user or the
     * owner. An unknown user throws ServiceException.
     */
    private CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String eventId, @Nullable String chargeToUsername, List<Account> accounts) {
        String associatedUsername = getAssociatedUserForEventAtRelease(eventId, chargeToUsername);
        User user = userManager.getUser(associatedUsername);
        // Raised both when the chosen name matches no user and when the owner no longer exists.
        if (user == null) {
            throw new ServiceException("Unknown user: " + associatedUsername);
        }
        return creditSourceManager.syncExternalAccountsAndGetAvailableCreditAndBalance(user, accounts);
    }

    /**
     * A non-blank charge-to name wins. Otherwise the job's owner is read under its monitor, and an
     * unknown event throws ServiceException.
     */
    private String getAssociatedUserForEventAtRelease(String eventId, @Nullable String chargeToUsername) {
        final String associatedUsername;
        // A blank name counts as absent.
        if (StringUtils.isNotBlank(chargeToUsername)) {
            associatedUsername = chargeToUsername;
        } else {
            HeldStoredEvent storedEvent = heldEvents.getEventById(eventId);
            if (storedEvent == null) {
                throw new ServiceException("Unknown held stored event: " + eventId);
            }
            synchronized (storedEvent) {
                associatedUsername = storedEvent.getPrintEvent().getAssociatedUser();
            }
        }
        return associatedUsername;
    }

    /**
     * Collects held and (optionally) denied events for the criteria. Collection by user happens
     * first, then machine, document and printer filters are applied here.
     */
    private List<StoredEvent> getMatchingEvents(final HeldPrintEventCriteria criteria) {

        // The periodic sweep runs first, so expired entries do not reach the result.
        cleanupOldPrintEventsIfRequired();

        // Copied into a new list so that denied events can be appended without changing what the
        // holders returned.
        List<StoredEvent> matchingEvents = new ArrayList<>(getHeldStoredEvents(criteria));
        if (criteria.isIncludeDeniedJobs()) {
            matchingEvents.addAll(getDeniedStoredEvents(criteria));
        }

        // Nothing to filter, so the empty list is returned as is.
        if (matchingEvents.isEmpty()) {
            return matchingEvents;
        }

        // The user has already been filtered above, so apply the remaining criteria.
        return matchingEvents.stream()
                .filter(StoredEventsPredicates.eventsMatching(null,
                        criteria.getForClientMachineLike(),
                        criteria.getForDocumentNameLike(),
                        criteria.getForPrinters())).collect(Collectors.toList());
    }

    /**
     * A non-blank user fetches that user's denied jobs through the user manager. Otherwise every
     * denied job is returned.
     */
    private List<DeniedStoredEvent> getDeniedStoredEvents(final HeldPrintEventCriteria criteria) {
        if (StringUtils.isNotBlank(criteria.getForUser())) {
            return deniedEvents.getEventsForUser(userManager, criteria);
        }
        return deniedEvents.getEvents();
    }

    /**
     * Same user split as for denied events. Without a user, the criteria passed to getEvents do
     * the selection.
     */
    private List<HeldStoredEvent> getHeldStoredEvents(final HeldPrintEventCriteria criteria) {
        if (StringUtils.isNotBlank(criteria.getForUser())) {
            return heldEvents.getEventsForUser(userManager, criteria);
        }
        return heldEvents.getEvents(criteria);
    }

    /**
     * Counts every stored held entry after the sweep, including deleted or released ones not yet
     * removed.
     */
    @Override
    public int getHeldJobCount() {
        cleanupOldPrintEventsIfRequired();
        return heldEvents.size();
    }

    /**
     * Builds the view of a held job. It can be released only while in HOLD, and only by a manager
     * or on a STANDARD-mode queue. The redirect target is shown when it differs from the original
     * queue. The owner's name is prefixed to the document name for non-manager viewers of other
     * users' jobs when asked.
     */
    private HeldPrintEvent createHeldPrintEvent(HeldStoredEvent storedEvent, boolean isReleaseStationManager, @Nullable String forUser, boolean includeUserNameInDocumentName) {

        boolean isHeld = storedEvent.getAction() == PrintEventActionEnum.HOLD;
        // MANAGER_ONLY jobs are shown to users but cannot be released by them.
        boolean canRelease = isHeld && (isReleaseStationManager || storedEvent.getReleaseMode() == ReleaseMode.STANDARD);

        String redirectToQueueDisplayName = null;

        PrintEvent storedPrintEvent = storedEvent.getPrintEvent();
        RedirectData rd = storedPrintEvent.getRedirectData();
        // Redirect data that points back at the original queue shows no redirect target.
        if (rd != null &&
                (!StringUtils.equals(rd.getRedirectServerName(), storedPrintEvent.getOriginalServerName()) ||
                        !StringUtils.equals(rd.getRedirectPrinterName(), storedPrintEvent.getOriginalPrinterName()))) {
            redirectToQueueDisplayName = rd.getRedirectServerName() + "\\" + rd.getRedirectPrinterName();
        }

        String documentName = storedPrintEvent.getDocumentName();
        // A null forUser never equals the owner, so the prefix rule below then applies to every
        // job.
        if (!storedPrintEvent.getAssociatedUser().equalsIgnoreCase(forUser)) {

            if (!isReleaseStationManager && includeUserNameInDocumentName) {
                documentName = storedPrintEvent.getAssociatedUser() + " - " + documentName;
            }
        }

        // Passes the updated settings and cost when present, or null, so the view shows what a
        // release would print and charge.
        final HeldPrintEvent heldPrintEvent = new HeldPrintEventViewModel(
                storedPrintEvent,
                storedEvent.getAction(),
                redirectToQueueDisplayName,
                canRelease,
                isHeld,
                false,
                null,
                documentName,
                storedEvent.getPrinterDisplayName(),
                storedEvent.getPrintSettingUpdates().orElse(null),
                storedEvent.getCostWithPrintSettingUpdates().orElse(null));
        return heldPrintEvent;
    }

    /**
     * Builds the read-only view of a denied job, with the DENIED action and the denial reason. No
     * settings or cost updates are shown.
     */
    private HeldPrintEvent createDeniedPrintEvent(DeniedStoredEvent deniedEvent) {

        boolean canCancel = false;
        boolean canRelease = false;

        PrintEvent printEvent = deniedEvent.getPrintEvent();
        // Both permission flags are false and the denied flag is true.
        final HeldPrintEvent heldPrintEvent = new HeldPrintEventViewModel(
                printEvent,
                PrintEventActionEnum.DENIED,
                null,
                canCancel,
                canRelease,
                true,
                deniedEvent.getDeniedReason(),
                printEvent.getDocumentName(),
                deniedEvent.getPrinterDisplayName(),
                null,
                null);
        return heldPrintEvent;
    }

    /**
     * Authenticates a release station and returns the shared auth token or an error message.
     * Non-"gui" stations always get the token and take no license. A "gui" station is refused when
     * no licenses exist. A station with an existing session gets the token. A new one gets it only
     * while the count of license-requiring sessions stays within the available licenses.
     */
    @Override
    public ReleaseStationAuthResponse authenticateReleaseStation(
            String releaseStationId,
            String releaseStationType,
            String authDetails) {

        ReleaseStationAuthResponse response = new ReleaseStationAuthResponse();

        // Note: the auth details are not validated. Only "gui" release stations require a license.
        boolean requiresLicense = StringUtils.equalsIgnoreCase("gui", releaseStationType);

        // The session is still created or touched, but marked as not needing a license.
        if (!requiresLicense) {
            ReleaseStationSession session = getReleaseStationSession(releaseStationId, requiresLicense);
            logger.debug("Authenticating release station that doesn't require a license. Type: {}. Session: {}", releaseStationType, session);
            response.setAuthToken(getReleaseStationAuthToken());

        } else {

            // Negative license counts have already been turned into MAX_VALUE, so only an exact 0
            // stops here.
            int licensedReleaseStations = getLicensedReleaseStations();
            if (licensedReleaseStations == 0) {
                response.setErrorMessage(Messages.getString(getClass(), "ReleaseStationManager.no-release-stations-with-free-license", new String[0]));

            } else {
                // Idle sessions are dropped first, so their licenses count as free for this
                // station.
                cleanupOldSessions();

                // A station that already has a session keeps its license, even if the count now
                // exceeds the limit.
                if (hasReleaseStationSession(releaseStationId)) {
                    // If the session already exists, we have been issued a license.
                    ReleaseStationSession session = getReleaseStationSession(releaseStationId, requiresLicense);
                    logger.debug("Has existing release station session: {}", session);
                    response.setAuthToken(getReleaseStationAuthToken());
                } else {
                    // Creating the session first means the running count below already includes
                    // this station.
                    ReleaseStationSession session = getReleaseStationSession(releaseStationId, requiresLicense);
                    // If we have fewer or the same number of sessions than licenses, we have been issued a license.
                    // Sessions that don't require a license don't count in this calculation.
                    int runningReleaseStations = getRunningReleaseStationCountThatRequireLicenses();
                    // MAX_VALUE when licensing is unlimited.
                    int availableReleaseStations = getAvailableReleaseStations();

                    // Example: 3 available licenses with this station as the third session gives 3
                    // <= 3 and a token. A fourth station gives 4 > 3 and an error, but its session
                    // remains and still counts until it expires.
                    if (runningReleaseStations <= availableReleaseStations) {
                        response.setAuthToken(getReleaseStationAuthToken());
                    } else {
                        response.setErrorMessage(Messages.getString(getClass(),
                                "ReleaseStationManager.not-enough-release-station-licenses",
                                new String[]{String.valueOf(runningReleaseStations),
                                        String.valueOf(availableReleaseStations),
                                        ApplicationInfo.getInstance().getSupportVendor()}));

                        // Logged once per session, so a refused station that keeps retrying does
                        // not flood the application log.
                        if (!session.hasLoggedExceededLicense()) {
                            String releaseStationHostId = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
                            applicationLogManager.logWarn(getClass(),
                                    "ReleaseStationManager.log-licenses-exceeded",
                                    new String[]{String.valueOf(runningReleaseStations),
                                            String.valueOf(availableReleaseStations),
                                            ApplicationInfo.getInstance().getSupportVendor(),
                                            releaseStationHostId});

                            session.setLoggedExceededLicense(true);
                        }
                    }
                }
            }
        }

        return response;
    }

    /**
     * Licensed release station count, where a negative value (no limit set) becomes MAX_VALUE.
     */
    private int getLicensedReleaseStations() {
        LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
        int licenses = license.getLicensedReleaseStations();
        // Zero is returned as 0, which makes authenticateReleaseStation refuse every "gui"
        // station.
        return licenses < 0 ? Integer.MAX_VALUE : licenses; // negative licenses means no limit was set
    }

    /**
     * Available release stations from the license, or MAX_VALUE when the licensed count is
     * negative.
     */
    private int getAvailableReleaseStations() {
        LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
        // Reads the license twice through getLicenceWithoutChecks.
        return license.getLicensedReleaseStations() < 0 ? Integer.MAX_VALUE : license.getAvailableReleaseStations();
    }

    /**
     * Returns the one token shared by all release stations. It is generated on first use as 16
     * random bytes written as 32 hex characters, and saved in config so later calls and restarts
     * return the same value.
     */
    private String getReleaseStationAuthToken() {
        String token = configManager.getString("release-station.auth-token");
        if (StringUtils.isBlank(token)) {
            // SecureRandom fills the 16 bytes. HexFormat gives two lowercase hex digits per byte.
            byte[] tokenBytes = new byte[16];
            new SecureRandom().nextBytes(tokenBytes);
            // Saved right away, so a second caller reads the stored value instead of generating
            // another.
            token = HexFormat.of().formatHex(tokenBytes);
            configManager.setString("release-station.auth-token", token);  // store this so that it doesn't change.
        }
        return token;
    }

    /**
     * Touches (or creates) the station's session, then throws ServiceException when the given
     * token differs from the stored one. Returning normally means the token matched.
     */
    @Override
    public void checkReleaseStationSession(String authToken, String releaseStationId) {
        // Called with requiresLicense false, so a check never makes a session start needing a
        // license, and never clears that flag once set.
        ReleaseStationSession session = getReleaseStationSession(releaseStationId, false);
        logger.debug("Checking release station session: {}", session);
        String actualAuthToken = getReleaseStationAuthToken();
        // A null authToken simply fails the equals test.
        if (!actualAuthToken.equals(authToken)) {
            throw new ServiceException("Unable to authenticate release station. Release station id: " + releaseStationId);
        }
    }

    /**
     * The user's recently released-from printers that still exist, are enabled and are available
     * to the user's groups, up to limit. An unknown user gives an empty list.
     */
    @Override
    public List<PrinterViewModel> getRecentlyReleasedFromPrinters(final String username, int limit) {
        User user = userManager.getUser(username);
        if (user == null) {
            logger.debug("User {} not found, not returning jobs", username);
            return Collections.emptyList();
        }

        List<PrinterViewModel> recentPrinters = Lists.newArrayList();

        // Printer IDs stored as strings, with an empty array when the attribute is missing.
        String[] printerIds = user.getAttributes().getStringArray("stats.recently-released-from-printers", new String[0]);

        for (String printerId : printerIds) {
            try {
                Printer fetchedPrinter = printerManager.getPrinterById(Long.parseLong(printerId));

                // Deleted, disabled or missing printers are skipped, and so are printers not
                // available to the user's groups.
                if (fetchedPrinter == null || fetchedPrinter.isDeleted() || fetchedPrinter.isDisabled()) {
                    logger.debug("Ignoring recently selected printer with ID: {}", printerId);
                } else if (fetchedPrinter.isAvailableToGroups(user.getGroups())) {
                    recentPrinters.add(new PrinterViewModel(fetchedPrinter));
                }
            } catch (NumberFormatException e) {
                logger.debug("Issue with recently selected printer.", e);
            }
        }

        // The limit is applied after filtering, so skipped IDs do not use up slots.
        return Lists.newArrayList(Iterables.limit(recentPrinters, limit));
    }

    /**
     * Stores the pay-and-release payment and usage transaction IDs on a held job. Stage 2 later
     * copies them onto the job. An unknown ID logs and throws ServiceException.
     */
    @Override
    public void associatePayAndReleaseTransactions(
            String eventId,
            Long paymentTransactionId,
            List<Long> usageTransactionIds) {

        // Locks the heldEvents collection rather than the individual event that other paths lock.
        synchronized (heldEvents) {
            HeldStoredEvent e = heldEvents.getEventById(eventId);
            if (e == null) {
                String errorMessage = "Unable to find held event ID: " + eventId;
                logger.error(errorMessage);
                throw new ServiceException(errorMessage);
            }

            e.setPaymentTransactionId(paymentTransactionId);
            e.setUsageTransactionIds(usageTransactionIds);
        }
    }

    /**
     * Normalises the ID the same way the map keys are stored, so " RS1 " and "rs1" are the same
     * station.
     */
    private synchronized boolean hasReleaseStationSession(String releaseStationId) {
        releaseStationId = ReleaseStationSession.normaliseReleaseStationId(releaseStationId);
        return releaseStationSessions.containsKey(releaseStationId);
    }

    /**
     * Returns the station's session, creating it when missing. A request that needs a license
     * marks an existing session as needing one, and that flag is not cleared here. Activity is
     * refreshed, and a sweep of idle sessions runs at most every 5 minutes.
     */
    private synchronized ReleaseStationSession getReleaseStationSession(String releaseStationId, boolean requiresLicense) {
        releaseStationId = ReleaseStationSession.normaliseReleaseStationId(releaseStationId);
        ReleaseStationSession session = releaseStationSessions.get(releaseStationId);
        // A new session takes the license flag of the request that created it.
        if (session == null) {
            logger.debug("Creating new release station session for: {}", releaseStationId);
            session = new ReleaseStationSession(releaseStationId, requiresLicense);
            releaseStationSessions.put(releaseStationId, session);
        } else if (requiresLicense) {
            // an existing session becomes license-requiring once any request requires a license
            session.setRequiresLicense(true);
        }

        // Refreshed on every call, including token checks, which keeps an active station's session
        // from expiring.
        session.updateActivity();

        // Sweep and reschedule happen under this method's lock. nextSessionCleanupTime is re-based
        // on the current time, not on the previous schedule.
        if (System.currentTimeMillis() > nextSessionCleanupTime) {
            cleanupOldSessions();
            nextSessionCleanupTime = System.currentTimeMillis() + SESSION_CLEANUP_DURATION_MILLIS;
        }

        logger.debug("Total sessions: {}", releaseStationSessions.size());

        return session;
    }

    /**
     * Stores a denied job for display, with its own expiry. Nothing is stored when the denied-job
     * expiry is 0 or less, or when the reason is a cancellation other than a script cancellation.
     */
    @Override
    public void createAndAddDeniedPrintEvent(
            final Printer printer,
            final PrintEvent event,
            final PrintDeniedReasonEnum deniedReason) {

        // Read on each call, so disabling the feature stops new entries immediately. Existing
        // entries expire on their own.
        int timeoutMins = configManager.getInteger("release-station.denied-job-expiry-mins");
        if (timeoutMins <= 0) {
            return; // denied jobs have been turned off.
        }

        // Cancelled jobs are not stored, except those cancelled by a script.
        if (!deniedReason.isCancellationType() || deniedReason == PrintDeniedReasonEnum.SCRIPT_CANCELLED) {
            // Example: 60 minutes becomes 3,600,000 ms from the time the entry is created.
            long timeoutMillis = timeoutMins * 60000L;
            DeniedStoredEvent deniedEvent = new DeniedStoredEvent(printer, event, timeoutMillis, deniedReason);
            deniedEvents.addEvent(deniedEvent);
        }
    }

    /**
     * Counts sessions marked as needing a license. Other sessions are left out of license checks.
     */
    @Override
    public synchronized int getRunningReleaseStationCountThatRequireLicenses() {
        return (int) releaseStationSessions.values()
                .stream()
                .filter(ReleaseStationSession::isRequiresLicense)
                .count();
    }

    /**
     * Records print settings and recomputed costs chosen at the release station for a held job. An
     * unknown ID only logs a warning.
     */
    @Override
    public void updateHeldPrintEvent(
            final String eventId,
            final PrintSettingUpdates settings,
            final PrintEventCost cost) {

        HeldStoredEvent event = heldEvents.getEventById(eventId);
        if (event != null) {
            updateHeldPrintEvent(event, settings, cost);
        } else {
            logger.warn("Update failed for held print event: {}, event doesn't exist", eventId);
        }
    }

    /**
     * True if any found event lacks an account. An empty or entirely unknown list gives false,
     * because allMatch over nothing is true.
     */
    @Override
    public boolean isAccountSelectionRequired(List<String> eventIds) {
        // Reads each event's account state without taking its monitor.
        return !heldEvents.streamOf(eventIds).allMatch(HeldStoredEvent::isAccountAssigned);
    }

    /**
     * Merges the new settings into the event's existing updates and replaces both stored costs,
     * all under the event's monitor.
     */
    private void updateHeldPrintEvent(
            HeldStoredEvent event,
            PrintSettingUpdates settings,
            PrintEventCost cost) {

        final String eventId;
        synchronized (event) {
            PrintEvent printEvent = event.getPrintEvent();
            // Merges rather than replaces, so an account choice made earlier survives a later
            // change to duplex or copies.
            event.updatePrintSettings(settings);
            event.setCostWithPrintSettingUpdates(cost.getCost());
            event.setCostWithoutAdjustmentsWithPrintSettingUpdates(cost.getCostWithoutAdjustments());
            eventId = printEvent.getEventID();
        }
        // Logged outside the synchronized block
        logger.debug("Print event ID {} was updated with settings: {}", eventId, settings);
    }

    /**
     * Removes sessions idle for longer than MAX_SESSION_AGE_IN_MILLIS. Synchronized, because the
     * map is a plain HashMap.
     */
    private synchronized void cleanupOldSessions() {

        // Example: at 12:30:00 the cutoff is 12:10:00, so a session last seen at 12:09:59 is
        // dropped.
        long oldestActivityTime = System.currentTimeMillis() - MAX_SESSION_AGE_IN_MILLIS;
        releaseStationSessions.entrySet().removeIf(entry -> {
            ReleaseStationSession session = entry.getValue();
            boolean sessionExpired = session.getLastActivity() < oldestActivityTime;
            if (sessionExpired) {
                logger.debug("Expiring release station session for rsId: {}", session.getReleaseStationId());
            }
            return sessionExpired;
        });
    }

    /**
     * A ratio describing the upper-bound perturbation there should be on a print event response HOLD period. For example
     * if the response is 10,000 ms then .05 ( 5% ) means a value between +- 500ms will be added to the original value.
     */
    private double getHoldTimePerturbation() {
        // The configured ratio, or 0.05 when the key is not set. The value is used as given,
        // without range checks.
        return configManager.getDoubleWithDefault("print.hold-time-variance", DEFAULT_PRINT_EVENT_PERTURBATION_RATIO);
    }

    /**
     * Base for held and denied jobs: the job, its creation and expiry times, and the printer names
     * as they were when the job was stored. Serializable, because held jobs are persisted through
     * saveState.
     */
    abstract static class StoredEvent implements Serializable {

        /**
         * Changing this value would make previously saved state unreadable by restoreState.
         */
        private static final long serialVersionUID = 2L;

        private final PrintEvent printEvent;
        private final long creationTime;
        private final long expiryTime;
        /**
         * Captured at creation, so listings keep the name even if the printer is later renamed or
         * removed.
         */
        private final String printerDisplayName; // convenience field - can be derived.
        private final String printerServerName;
        private final String printerName;

        /**
         * Restore hook. The base class lets the print event reconnect to account data. The web
         * print manager is only used by the HeldStoredEvent override.
         */
        public void postRestoreObject(AccountManager accountManager, WebPrintManager webPrintManager) {
            printEvent.postRestoreObject(accountManager);
        }

        public final PrintEvent getPrintEvent() {
            return printEvent;
        }

        public final long getExpiryTime() {
            return expiryTime;
        }

        public final long getCreationTime() {
            return creationTime;
        }

        public final String getPrinterDisplayName() {
            return printerDisplayName;
        }

        /**
         * Expiry is fixed here as creation time plus timeout. With a null printer, the names come
         * from the event's own server and printer.
         */
        public StoredEvent(@Nullable Printer printer, PrintEvent event, long timeoutMillis) {
            creationTime = System.currentTimeMillis();
            this.expiryTime = creationTime + timeoutMillis;
            this.printEvent = event;
            // The printer's own names are used when available. The event's names serve only when
            // no printer is passed.
            this.printerServerName = printer != null ? printer.getServerName() : printEvent.getServerName();
            this.printerName = printer != null ? printer.getPrinterName() : printEvent.getPrinterName();
            this.printerDisplayName = printer != null
                    ? printer.getDisplayName()
                    : Printer.makeDisplayName(event.getServerName(), event.getPrinterName());
        }
    }

    /**
     * Collection of predicates used for criteria in stored events.
     */
    static class StoredEventsPredicates {

        private StoredEventsPredicates() {
        }

        /**
         * Exact owner match ignoring case. The given name must not be null.
         */
        static Predicate<StoredEvent> associatedUserIs(String userName) {
            return event -> {
                String eventUser = event.getPrintEvent().getAssociatedUser();
                return userName.equalsIgnoreCase(eventUser);
            };
        }

        /**
         * Matches when the owner equals any name in the list, ignoring case.
         */
        static Predicate<StoredEvent> associatedUserIsOneOf(List<String> users) {
            return event -> {
                String eventUser = event.getPrintEvent().getAssociatedUser();
                return users.stream().anyMatch(u -> StringUtils.equalsIgnoreCase(u, eventUser));
            };
        }

        /**
         * Case-insensitive substring match, so "lab" matches "LAB-PC-07". A null machine name does
         * not match.
         */
        static Predicate<StoredEvent> clientMachineLike(String clientMachineNameFragment) {
            return event -> {
                String eventClientMachine = event.getPrintEvent().getClientMachine();
                return StringUtils.containsIgnoreCase(eventClientMachine, clientMachineNameFragment);
            };
        }

        static Predicate<StoredEvent> documentNameLike(String documentNameFragment) {
            return event -> {
                String eventDocumentName = event.getPrintEvent().getDocumentName();
                return StringUtils.containsIgnoreCase(eventDocumentName, documentNameFragment);
            };
        }

        /**
         * Matches an event when any given name equals, ignoring case, either the stored printer's
         * display name or the queue name currently on the event.
         */
        static Predicate<StoredEvent> printerIsOneOf(List<String> displayNames) {
            return event -> displayNames.stream().anyMatch(isMatchingPrinterOrQueueName(event));
        }

        /**
         * Checking both names lets a redirected or renamed job still be found by the queue it was
         * submitted to.
         */
        private static Predicate<String> isMatchingPrinterOrQueueName(final StoredEvent event) {
            return name ->
                    StringUtils.equalsIgnoreCase(name, printerDisplayName(event)) ||
                            StringUtils.equalsIgnoreCase(name, printQueueDisplayName(event.printEvent));
        }

        private static String printQueueDisplayName(PrintEvent event) {
            return Printer.makeDisplayName(event.getServerName(), event.getPrinterName());
        }

        private static String printerDisplayName(StoredEvent event) {
            return Printer.makeDisplayName(event.printerServerName, event.printerName);
        }

        /**
         * Manager limits. Each empty list adds no condition, so two empty lists allow every event.
         */
        private static Predicate<StoredEvent> eventsRestrictedToUsersAndPrinters(
                List<String> users,
                List<String> printers) {

            // Starts from a predicate that accepts everything and adds a condition only for each
            // non-empty list.
            Predicate<StoredEvent> criteria = (event) -> true;
            if (!users.isEmpty()) {
                criteria = criteria.and(StoredEventsPredicates.associatedUserIsOneOf(users));
            }
            if (!printers.isEmpty()) {
                criteria = criteria.and(StoredEventsPredicates.printerIsOneOf(printers));
            }
            return criteria;
        }

        /**
         * User-entered filters combined with AND. Blank strings and a null or empty printer array
         * are ignored.
         */
        private static Predicate<StoredEvent> eventsMatching(
                @Nullable String forUser,
                @Nullable String forClientMachineLike,
                @Nullable String forDocumentNameLike,
                @Nullable String[] forPrinters) {

            if (logger.isDebugEnabled()) {
                logger.debug("buildCriteriaFromUserFilter: forUser={}, forClientMachineLike={}, forDocumentNameLike={}, forPrinters={}",
                        forUser, forClientMachineLike, forDocumentNameLike, Arrays.toString(forPrinters));
            }

            // With no filters at all, every event passes.
            Predicate<StoredEvent> predicate = (event) -> true;

            if (StringUtils.isNotBlank(forUser)) {
                predicate = predicate.and(StoredEventsPredicates.associatedUserIs(forUser));
            }

            if (StringUtils.isNotBlank(forClientMachineLike)) {
                predicate = predicate.and(StoredEventsPredicates.clientMachineLike(forClientMachineLike));
            }

            if (StringUtils.isNotBlank(forDocumentNameLike)) {
                predicate = predicate.and(StoredEventsPredicates.documentNameLike(forDocumentNameLike));
            }

            // Printer names are trimmed and lowercased first. Matching is case-insensitive anyway.
            if (forPrinters != null && forPrinters.length > 0) {
                predicate = predicate.and(StoredEventsPredicates.printerIsOneOf(normalisePrinters(forPrinters)));
            }
            return predicate;
        }

        /**
         * Only held events can be flagged as deleted, which is why this predicate is typed on
         * HeldStoredEvent.
         */
        private static Predicate<HeldStoredEvent> eventNotDeleted() {
            return event -> !event.isDeleted();
        }
    }

    /**
     * A denied job kept only for display, together with the reason it was denied.
     */
    static class DeniedStoredEvent extends StoredEvent {

        /**
         * Fixed so that changes to the class do not alter the serialized form.
         */
        private static final long serialVersionUID = 5846656481141280016L;

        /**
         * Set once at creation and shown in listings through createDeniedPrintEvent.
         */
        private final PrintDeniedReasonEnum deniedReason;

        public DeniedStoredEvent(
                final Printer printer,
                final PrintEvent event,
                final long timeoutMillis,
                final PrintDeniedReasonEnum deniedReason) {

            super(printer, event, timeoutMillis);
            this.deniedReason = deniedReason;
        }

        public PrintDeniedReasonEnum getDeniedReason() {
            return deniedReason;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("creationTime", new Date(getCreationTime()))
                    .append("expiryTime", new Date(getExpiryTime()))
                    .append("deniedReason", getDeniedReason())
                    .toString();
        }
    }

    /**
     * A job held in the release station. Accessed from multiple threads; callers synchronize on the instance.
     */
    static final class HeldStoredEvent extends StoredEvent implements HeldEvent {

        /**
         * Changing this value would make stored held jobs unreadable by restoreState.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Mode of the queue (or script) at hold time, and it does not change afterwards.
         * createHeldPrintEvent uses it to decide who may release.
         */
        private final ReleaseMode releaseMode;
        /**
         * Null means the job's own associated user is charged. It is set only by a release with a
         * non-blank user.
         */
        @Nullable private String chargeToUser;
        /**
         * HOLD from creation, then PRINT, REDIRECT or CANCEL through setAction.
         */
        private PrintEventActionEnum action;
        /**
         * Set by flagHeldPrintEventAsDeleted. Listings hide such jobs, and pre-notification
         * removes them.
         */
        private boolean deleted;
        /**
         * -1 while the job is held. Otherwise the time the last final action was set, which
         * processPreNotification uses to age out stale entries.
         */
        private long actionSetDate = -1;
        /**
         * Refreshed on each provider poll. toString shows it when debugging stalled jobs.
         */
        private long lastPrintProviderActivity = System.currentTimeMillis();

        /**
         * Pay-and-release IDs stored while the job is held, then copied to the job in stage 2.
         */
        @Nullable private Long paymentTransactionId;
        @Nullable private List<Long> usageTransactionIds;
        /**
         * Guards the pre-timeout warning so it is sent once per held entry. A re-created entry
         * starts at false again.
         */
        private boolean sentPreTimeoutNotification;

        /** @deprecated Use the account info in the print setting updates */
        @Deprecated @Nullable private Long chargeToAccountId;

        /** @deprecated Use the comment of the account info in the print setting updates */
        @Deprecated @Nullable private String overrideComment;

        /** True when the account details were set as an override rather than an update. */
        private boolean accountDetailsOverridden;

        /**
         * Settings chosen at the release station, merged over time. Null until the first update,
         * and it also holds the account choice.
         */
        @Nullable private PrintSettingUpdates printSettingUpdates;

        /**
         * Costs recomputed for the updated settings, supplied by updateHeldPrintEvent. They are
         * null until then, and callers fall back to the job's cost.
         */
        @Nullable private Double costWithPrintSettingUpdates;
        /**
         * Applied to the outgoing job in applySettingOverridesToPrintEvent.
         */
        @Nullable private Double costWithoutAdjustmentsWithPrintSettingUpdates;

        // Used to update the web print job status. Not serialized; set again on restore.
        private transient WebPrintManager webPrintManager;

        /**
         * Starts in HOLD with no charge-to user and no updates. The web print manager lets later
         * action changes update the web print job's status.
         */
        public HeldStoredEvent(Printer printer, WebPrintManager webPrintManager, PrintEvent event, ReleaseMode releaseMode, long timeoutMillis) {
            super(printer, event, timeoutMillis);

            this.webPrintManager = webPrintManager;
            this.releaseMode = releaseMode;
            this.action = PrintEventActionEnum.HOLD;
            // Null means the job's own associated user is the one charged.
            this.chargeToUser = null; // null indicates that the associated user on the event is used.
        }

        /**
         * Reattaches the transient web print manager, then moves the account ID and comment from
         * the deprecated fields into print-setting updates, but only when no updates were saved.
         */
        @Override
        public void postRestoreObject(AccountManager accountManager, WebPrintManager webPrintManager) {
            super.postRestoreObject(accountManager, webPrintManager);
            this.webPrintManager = webPrintManager;

            // migrate account overrides stored in the deprecated fields
            if (printSettingUpdates == null) {
                // setOverrideChargeToAccountId also sets the override flag, so a migrated account
                // is treated as an override from then on.
                if(chargeToAccountId != null) setOverrideChargeToAccountId(chargeToAccountId);
                if(overrideComment != null) setOverrideComment(overrideComment);
            }
        }

        public ReleaseMode getReleaseMode() {
            return releaseMode;
        }

        /**
         * Records the action and its time, then updates a web print job's status: Released for
         * PRINT or REDIRECT, Cancelled for CANCEL. HOLD resets the time to -1 and leaves the
         * status alone.
         */
        public void setAction(PrintEventActionEnum action) {

            // Only final actions stamp the time. HOLD clears it. Any other value keeps the
            // previous stamp.
            if (action == PrintEventActionEnum.PRINT || action == PrintEventActionEnum.CANCEL || action == PrintEventActionEnum.REDIRECT) {
                this.actionSetDate = System.currentTimeMillis();
            } else if (action == PrintEventActionEnum.HOLD) {
                this.actionSetDate = -1;
            }

            this.action = action;

            // If it is a web print job, update the web print job status.
            if (webPrintManager != null) {

                // Web print status changes only when the job has a web print UID and its data can
                // still be found.
                String webPrintUID = getPrintEvent().getWebPrintUID();
                if (StringUtils.isNotBlank(webPrintUID)) {
                    WebPrintJobData jobData = webPrintManager.getJobStatus(webPrintUID);
                    if (jobData == null) {
                        logger.debug("Could not update held job action for web print job (ID: {}). Job not found.", webPrintUID);
                    } else {
                        logger.debug("Web print job (ID: {}), update held action: {}", webPrintUID, action);
                        // PRINT and REDIRECT both count as released from the web print user's
                        // point of view.
                        if (action == PrintEventActionEnum.PRINT) {
                            jobData.updateStatus(WebPrintJobData.WebPrintJobStatus.Released);

                        } else if (action == PrintEventActionEnum.HOLD) {
                            // no web print status change when the job is held again

                        } else if (action == PrintEventActionEnum.CANCEL) {
                            jobData.updateStatus(WebPrintJobData.WebPrintJobStatus.Cancelled);

                        } else if (action == PrintEventActionEnum.REDIRECT) {
                            jobData.updateStatus(WebPrintJobData.WebPrintJobStatus.Released);
                        }
                    }
                }
            }
        }

        @Override
        public PrintEventActionEnum getAction() {
            return action;
        }

        /**
         * Debug description with times, action, release mode, charge user, settings and the job.
         * Redirect and transaction details are added when present.
         */
        @Override
        public String toString() {
            ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this)
                    .append("creationTime", new Date(getCreationTime()))
                    .append("expiryTime", new Date(getExpiryTime()))
                    .append("lastProviderActivity", new Date(lastPrintProviderActivity))
                    .append("action", action)
                    .append("actionSetDate", actionSetDate > 0 ? (Object) new Date(actionSetDate) : "")
                    .append("deleted", deleted)
                    .append("releaseMode", releaseMode.getName())
                    .append("chargeToUser", chargeToUser)
                    .append("printSettingUpdates", printSettingUpdates)
                    .append("event", getPrintEvent());

            // The redirect data is added without a field name.
            if (getPrintEvent().getRedirectData() != null) {
                tsb.append(getPrintEvent().getRedirectData());
            }
            if (paymentTransactionId != null) {
                tsb.append("paymentTransactionId", paymentTransactionId);
            }
            if (usageTransactionIds != null) {
                tsb.append("usageTransactionIds", usageTransactionIds);
            }
            if (printSettingUpdates != null) {
                tsb.append("printSettingUpdates", printSettingUpdates);
            }

            return tsb.toString();
        }

        /**
         * The user that should be charged for this job, or null if the event's associated user is charged.
         */
        @Nullable
        public String getChargeToUser() {
            return chargeToUser;
        }

        /**
         * Package-private, so only this manager's release path sets it.
         */
        void setChargeToUser(@Nullable String chargeToUser) {
            this.chargeToUser = chargeToUser;
        }

        /**
         * -1 while the job is held. Otherwise a time in milliseconds.
         */
        @Override
        public long getActionSetDate() {
            return actionSetDate;
        }
        /**
         * Allows tests to simulate a job whose action was set earlier.
         */
        @VisibleForTesting
        void setActionSetDate(final long val) {
            actionSetDate = val;
        }

        @Override
        public long getLastPrintProviderActivity() {
            return lastPrintProviderActivity;
        }

        /**
         * Called on every provider poll through the short-circuit and stage paths, under the
         * event's monitor.
         */
        public void updateLastPrintProviderActivity() {
            this.lastPrintProviderActivity = System.currentTimeMillis();
        }

        @VisibleForTesting
        void setLastPrintProviderActivity(final long lastPrintProviderActivity) {
            this.lastPrintProviderActivity = lastPrintProviderActivity;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        /**
         * Null until the job is released to a different queue and redirect data is set.
         */
        @Nullable
        public String getRedirectToServer() {
            final RedirectData rd = getPrintEvent().getRedirectData();
            return rd == null ? null : rd.getRedirectServerName();
        }

        @Nullable
        public String getRedirectToPrinter() {
            final RedirectData rd = getPrintEvent().getRedirectData();
            return rd == null ? null : rd.getRedirectPrinterName();
        }

        @Nullable
        public Long getPaymentTransactionId() {
            return paymentTransactionId;
        }

        public void setPaymentTransactionId(Long paymentTransactionId) {
            this.paymentTransactionId = paymentTransactionId;
        }

        @Nullable
        public List<Long> getUsageTransactionIds() {
            return usageTransactionIds;
        }

        public void setUsageTransactionIds(List<Long> usageTransactionIds) {
            this.usageTransactionIds = usageTransactionIds;
        }

        public boolean isSentPreTimeoutNotification() {
            return sentPreTimeoutNotification;
        }

        public void setSentPreTimeoutNotification(boolean sentPreTimeoutNotification) {
            this.sentPreTimeoutNotification = sentPreTimeoutNotification;
        }

        /**
         * Without any print-setting updates, the deprecated field is returned. With updates, the
         * shared account ID from the account info is returned, or null when there is none or it is
         * personal.
         */
        @Nullable Long getUpdatedAccountId() {
            // Stays on the deprecated field only until the first update of any kind. From then on,
            // the updates are the source.
            if (getPrintSettingUpdates().isEmpty()) {
                return chargeToAccountId;
            }
            // Empty at any step, such as no account info or a personal account, gives null.
            return getPrintSettingUpdates().flatMap(updates -> updates.get(PrintSettingType.ACCOUNT_INFO))
                    .flatMap(AccountInfo::sharedAccount)
                    .map(SharedAccountInfo::getAccountId)
                    .orElse(null);
        }

        /**
         * Marks the account as a release-time override, then stores it with the current comment,
         * so setting the account keeps the comment.
         */
        void setOverrideChargeToAccountId(@Nullable Long chargeToAccountId) {
            accountDetailsOverridden = true;
            String comment = getOverrideComment();
            overrideAccountDetails(chargeToAccountId, comment);
        }

        /**
         * Comment from the deprecated field when there are no updates. Otherwise it is the
         * shared-account comment from the updates, or null.
         */
        @Nullable String getOverrideComment() {
            if (getPrintSettingUpdates().isEmpty()) {
                return overrideComment;
            }
            return getPrintSettingUpdates().flatMap(updates -> updates.get(PrintSettingType.ACCOUNT_INFO))
                    .flatMap(AccountInfo::sharedAccount)
                    .flatMap(SharedAccountInfo::getComment)
                    .orElse(null);
        }

        /**
         * Keeps the current account and replaces only the comment. The override flag is left
         * unchanged.
         */
        public void setOverrideComment(@Nullable String overrideComment) {
            Long chargeToAccountId = getUpdatedAccountId();
            overrideAccountDetails(chargeToAccountId, overrideComment);
        }

        /**
         * Writes the account choice into the print-setting updates: a shared account with a
         * comment, or the personal account when the ID is null. It is merged with the existing
         * updates.
         */
        private void overrideAccountDetails(
                @Nullable final Long accountId,
                @Nullable final String comment) {

            // A comment on the personal account is dropped, since only the shared account info
            // carries one.
            AccountInfo accountOverride = accountId != null
                    ? SharedAccountInfo.builder(accountId.longValue()).comment(comment).build()
                    : AccountInfo.personalAccount();
            PrintSettingUpdates accountUpdate = PrintSettingUpdates.builder()
                    .set(PrintSettingType.ACCOUNT_INFO, accountOverride)
                    .build();
            updatePrintSettings(accountUpdate);
        }

        /**
         * Null when there are no updates or no invoice choice in a shared account. The caller then
         * falls back to the account's own invoicing.
         */
        @Nullable
        Boolean getOverrideInvoiced() {
            if (getPrintSettingUpdates().isEmpty()) {
                return null;
            }
            return getPrintSettingUpdates().flatMap(updates -> updates.get(PrintSettingType.ACCOUNT_INFO))
                    .flatMap(AccountInfo::sharedAccount)
                    .flatMap(SharedAccountInfo::getInvoiced)
                    .orElse(null);
        }

        /**
         * When the account info was updated, the job counts as assigned only if that info has a
         * value. Otherwise the job's own account state decides.
         */
        @Override
        public boolean isAccountAssigned() {
            // An update wins over the job's original state, in both directions.
            if (isAccountDetailsUpdated()) {
                return getPrintSetting(PrintSettingType.ACCOUNT_INFO).isPresent();
            }
            return getPrintEvent().isAccountAssigned();
        }

        /**
         * True once any update has included account info, even an entry with no value.
         */
        private boolean isAccountDetailsUpdated() {
            return printSettingUpdates != null && printSettingUpdates.contains(PrintSettingType.ACCOUNT_INFO);
        }

        /**
         * True only after setOverrideChargeToAccountId. Ordinary settings updates leave it false.
         */
        private boolean isAccountUpdateAnOverride() {
            return accountDetailsOverridden;
        }

        /**
         * The updated value when one was set, and otherwise the job's own. The same pattern holds
         * for duplex and copies.
         */
        @Override
        public boolean isGrayscale() {
            return getPrintSetting(PrintSettingType.GRAYSCALE, getPrintEvent().isGrayScale());
        }

        @Override
        public boolean isDuplex() {
            return getPrintSetting(PrintSettingType.DUPLEX, getPrintEvent().isDuplex());
        }

        @Override
        public int getCopies() {
            return getPrintSetting(PrintSettingType.COPIES, getPrintEvent().getCopies());
        }

        /**
         * Pages per copy times the effective copy count. Example: 10 total pages at 2 copies with
         * copies updated to 3 gives 10 / 2 * 3 = 15. Integer division truncates.
         */
        @Override
        public int getTotalPages() {
            // The division is done before the multiplication, on integers.
            return getPrintEvent().getTotalPages() / getPrintEvent().getCopies() * getCopies();
        }

        public ServerUID getServerUID() {
            return getPrintEvent().getServerUID();
        }

        /**
         * Merges new updates into existing ones, or starts a fresh set from the given updates when
         * there are none.
         */
        void updatePrintSettings(PrintSettingUpdates updatesToApply) {
            logger.debug("Updating event id {} with: {}", getPrintEvent().getEventID(), updatesToApply);
            // Existing updates are merged with the new ones through merge. The first update builds
            // a new set.
            printSettingUpdates = getPrintSettingUpdates().map(existingUpdates -> existingUpdates.merge(updatesToApply))
                    .orElseGet(() -> PrintSettingUpdates.builder().set(updatesToApply).build());
        }

        Optional<PrintSettingUpdates> getPrintSettingUpdates() {
            return Optional.ofNullable(printSettingUpdates);
        }

        /**
         * The updated value for the setting, or the given default when there are no updates or the
         * setting is absent.
         */
        private <T> T getPrintSetting(PrintSettingType<T> printSettingType, T defaultValue) {
            return getPrintSetting(printSettingType).orElse(defaultValue);
        }

        /**
         * Empty when there are no updates at all, and otherwise whatever the updates hold for that
         * setting.
         */
        private <T> Optional<T> getPrintSetting(PrintSettingType<T> printSettingType) {
            if (printSettingUpdates != null) {
                return printSettingUpdates.get(printSettingType);
            }

            return Optional.empty();
        }

        /**
         * Set from updateHeldPrintEvent. A null value clears it, and callers then fall back to the
         * job's own cost.
         */
        void setCostWithPrintSettingUpdates(Double cost) {
            this.costWithPrintSettingUpdates = cost;
        }

        @Override
        public Optional<Double> getCostWithPrintSettingUpdates() {
            return Optional.ofNullable(costWithPrintSettingUpdates);
        }

        void setCostWithoutAdjustmentsWithPrintSettingUpdates(Double cost) {
            this.costWithoutAdjustmentsWithPrintSettingUpdates = cost;
        }

        /**
         * Present only after a settings update supplied it. Otherwise the job keeps its own cost.
         */
        Optional<Double> getCostWithoutAdjustmentsWithPrintSettingUpdates() {
            return Optional.ofNullable(costWithoutAdjustmentsWithPrintSettingUpdates);
        }
    }

    /**
     * Tracks the activity and license state of a connected release station.
     */
    private static class ReleaseStationSession {

        // Only accessed from synchronized methods of the manager.
        private final String releaseStationId; // normalized
        /**
         * Set when the session is created. Shown by toString.
         */
        private final long sessionStartTime;
        /**
         * Milliseconds of the last request from this station. cleanupOldSessions compares it with
         * the idle limit.
         */
        private long lastActivity;
        /**
         * Set after the first "licenses exceeded" log entry, so the warning is written once per
         * session.
         */
        private boolean loggedExceededLicense;
        /**
         * Once true it stays true for this session object, because getReleaseStationSession only
         * ever sets it.
         */
        private boolean requiresLicense;

        /**
         * Normalises the ID again, so a session created outside getReleaseStationSession still
         * gets the lowercased, trimmed form.
         */
        ReleaseStationSession(String releaseStationId, boolean requiresLicense) {
            this.releaseStationId = normaliseReleaseStationId(releaseStationId);
            this.requiresLicense = requiresLicense;
            sessionStartTime = System.currentTimeMillis();
            lastActivity = sessionStartTime;
        }

        /**
         * Setting last activity to 0 makes the next cleanupOldSessions remove this session.
         */
        public void expireSession() {
            lastActivity = 0;
        }

        void updateActivity() {
            lastActivity = System.currentTimeMillis();
        }

        long getLastActivity() {
            return lastActivity;
        }

        String getReleaseStationId() {
            return releaseStationId;
        }

        long getSessionStartTime() {
            return sessionStartTime;
        }

        /**
         * Trims and lowercases, with null becoming "", so " RS-1 " and "rs-1" give the same key.
         */
        static String normaliseReleaseStationId(String id) {
            return StringUtils.trimToEmpty(id).toLowerCase();
        }

        /**
         * Debug form with the station ID and the start and last-activity times.
         */
        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("rsId", releaseStationId)
                    .append("sessionStart", new Date(sessionStartTime))
                    .append("lastActivity", new Date(lastActivity))
                    .toString();
        }

        /**
         * Read by authenticateReleaseStation before it writes the one-time warning.
         */
        boolean hasLoggedExceededLicense() {
            return loggedExceededLicense;
        }

        void setLoggedExceededLicense(boolean loggedExceededLicense) {
            this.loggedExceededLicense = loggedExceededLicense;
        }

        boolean isRequiresLicense() {
            return requiresLicense;
        }

        void setRequiresLicense(boolean requiresLicense) {
            this.requiresLicense = requiresLicense;
        }
    }
}
