/*
 * Holds print jobs whose account must be picked by the user in a client popup, and applies that
 * choice when the print provider submits the job again. processPrintEvent uses
 * needToRequestAccountSelectionPopup to decide, on first sight, whether to store a job. A stored
 * job gets HOLD responses that carry a poll delay until one of these happens: the client calls
 * updatePrintEventFromClient, the timeout passes, or a held-job release or cancel event arrives.
 * Two structures share the per-job state: storedEventHolder keeps StoredPrintEvent objects by
 * event id, and jobsToAccountSelectionSourceMap records whether the user client, a release
 * station, or both may still choose the account. Most per-event changes run inside
 * synchronized(event), and saveState and restoreState persist both structures in a fixed order.
 * processOfflinePrintEvent charges jobs without any popup, using the user's auto-charge mode or
 * the site offline policy.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.OfflineAccountSelectionPolicy;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.scripting.print.ScriptWorkflowState;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.ReleaseStationAccountSelectionConfig;
import biz.brarorex.pcng.service.ServerUID;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.util.Messages;

import com.papercut.server.lang.service.ServiceException;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service("userPrintEventManager")
public class UserPrintEventManagerImpl implements UserPrintEventManager {

    private static final Logger logger = LoggerFactory.getLogger(UserPrintEventManagerImpl.class);
    /**
     * Name returned by getStateName, under which the block written by saveState and read by
     * restoreState is identified.
     */
    private static final String STATE_NAME = "user-client-data";

    private final UserManager userManager;
    private final PrinterManager printerManager;
    private final ClientManager clientManager;
    private final AccountManager accountManager;
    private final ConfigManager configManager;
    private final RecentActivityLogManager recentActivityLogManager;
    private final SpooledJobManager spooledJobManager;
    private final ApplicationLogManager applicationLogManager;
    private final PrintProviderPushEventsManager printProviderPushEventsManager;
    private final ReleaseStationAccountSelectionConfig releaseStationAccountSelectionConfig;

    /**
     * Jobs waiting for or holding a popup response, looked up by event id. Entries are added only
     * in processPrintEvent. They are removed by removePrintEvent, by removeAllPrintEvents, or when
     * a pre-notification shows that an event id now belongs to a different job.
     */
    private final StoredPrintEventHolder<StoredPrintEvent> storedEventHolder = new StoredPrintEventHolder<>();
    //maps print event id to the sources the event's account can be selected from
    private Map<String, EnumSet<AccountSelectionSource>> jobsToAccountSelectionSourceMap = new ConcurrentHashMap<>();

    public UserPrintEventManagerImpl(
            UserManager userManager,
            PrinterManager printerManager,
            ClientManager clientManager,
            AccountManager accountManager,
            ConfigManager configManager,
            RecentActivityLogManager recentActivityLogManager,
            SpooledJobManager spooledJobManager,
            ApplicationLogManager applicationLogManager,
            PrintProviderPushEventsManager printProviderPushEventsManager,
            ReleaseStationAccountSelectionConfig releaseStationAccountSelectionConfig) {

        this.userManager = userManager;
        this.printerManager = printerManager;
        this.clientManager = clientManager;
        this.accountManager = accountManager;
        this.configManager = configManager;
        this.recentActivityLogManager = recentActivityLogManager;
        this.spooledJobManager = spooledJobManager;
        this.applicationLogManager = applicationLogManager;
        this.printProviderPushEventsManager = printProviderPushEventsManager;
        this.releaseStationAccountSelectionConfig = releaseStationAccountSelectionConfig;
    }

    @Override
    public String getStateName() {
        return STATE_NAME;
    }

    @Override
    public void saveState(ObjectOutputStream ostream) throws IOException {
        // The stored events are written first and the source map second; restoreState reads them
        // back in the same order, so changing the order here breaks restore.
        storedEventHolder.saveState(ostream);

        ostream.writeObject(jobsToAccountSelectionSourceMap);
    }

    @Override
    public void restoreState(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        // The account manager is passed in so the holder can rebuild whatever account data its
        // events need while reading.
        storedEventHolder.restoreState(istream, accountManager);

        // Saved data that ends before the map raises EOFException. The catch then rebuilds the
        // map, giving every restored event USER_CLIENT as its only source, so those jobs keep
        // waiting for a popup as they did before.
        try {
            jobsToAccountSelectionSourceMap = (Map) istream.readObject();
            logger.debug("Restored {}", jobsToAccountSelectionSourceMap);
        }
        catch (EOFException e) { // other formats may not have had jobsToAccountSelectionSources data
            logger.debug("Restoring state from version without account selection sources. Initializing sources for user client");
            jobsToAccountSelectionSourceMap = new ConcurrentHashMap<>();
            // mark all restored events as a job requiring popup for user client
            storedEventHolder.getStoredEvents().stream()
                    .forEach(storedEvent -> addAccountSelectionSource(storedEvent, AccountSelectionSource.USER_CLIENT));
        }
    }

    /**
     * Quick path for a job that may already be held. PRINT here means "carry on with normal
     * processing", not necessarily "print now". Only a stored job that is still unanswered, not
     * expired, and selectable only from the user client gets a HOLD, and in that case its id is
     * queued for the client again.
     */
    @Override
    public PrintEventResponse checkForShortCircuitForHeldJob(PrintWorkflowState state, PrintEvent printEvent) {
        StoredPrintEvent event = storedEventHolder.getStoredEventByEventID(printEvent.getEventID());

        // Unstored events, including spooled jobs seen for the first time, go through full
        // processing in processPrintEvent.
        if (event == null) {
            // not stored, so stored job processing required (i.e. spooled jobs)
            return PrintEventResponse.PRINT;
        }
        // Locking the event keeps updatePrintEventFromClient and the expiry listeners from
        // changing its flags or sources while these checks run.
        synchronized (event) {
            event.updateAccessTime();

            if (!isAccountSelectionAvailableFrom(event, AccountSelectionSource.USER_CLIENT)) {
                logger.debug("Account selection is not available from user client, continue processing");
                return PrintEventResponse.PRINT;
            }

            // Once the user has answered, transaction processing is forced so that
            // processPrintEvent runs and copies the stored choice onto the job.
            if (event.isRespondedToAccountPopup()) {
                if (isAccountSelectionAvailableFrom(event, AccountSelectionSource.USER_CLIENT)) {
                    state.setForcePrintEventTransactionProcessing(true);
                }
                return PrintEventResponse.PRINT;
            }

            // The stored copy is only a pre-notification and this call carries the full job, so
            // full processing is needed to replace the stored details.
            if (event.getPrintEvent().isPreNotification() && !printEvent.isPreNotification()) {
                //not could be spooled job
                return PrintEventResponse.PRINT;
            }

            // Timeout is measured from creation, not from the last access; with
            // client.print-job-timeout-mins at 10, a job created at time T expires after T +
            // 600000 ms.
            if (System.currentTimeMillis() > event.getCreationTime() + getJobTimeoutMillis()) {
                logger.debug("Job expired continue processing.");
                // expired - message would have been logged when actual print event PRINT was processed
                if (isAccountSelectionAvailableFrom(event, AccountSelectionSource.USER_CLIENT)) {
                    state.setForcePrintEventTransactionProcessing(true);
                }
                // respond with print, as user spent so long to respond to popup then print regardless of what they chose
                // will need to re-evaluate this
                return PrintEventResponse.PRINT;
            }

            // Re-queues the event id on the user's client session on each poll; without a session,
            // spooled jobs may trigger the notification email instead.
            sendClientNotification(printEvent, event);

            // A job that can also be chosen at a release station is not held here, because its
            // selection can be completed there.
            if (isAccountSelectionAvailableFrom(event, AccountSelectionSource.RELEASE_STATION)) {
                logger.debug("Account selection available from release station. Continue processing");
                return PrintEventResponse.PRINT;
            }
            logger.debug("Waiting for account selection popup (short-circuit). Job count: {}", storedEventHolder.size());

            int holdTime = calculateJobHoldMillis(event);
            return PrintEventResponse.createHoldInstance(holdTime);
        }
    }

    /**
     * Returns false when the event has no map entry, for example after removePrintEvent or for an
     * event restored without sources.
     */
    private boolean isAccountSelectionAvailableFrom(StoredPrintEvent event, AccountSelectionSource source) {
        synchronized (event) {
            EnumSet<AccountSelectionSource> sources = jobsToAccountSelectionSourceMap.get(event.getPrintEvent().getEventID());
            if (sources != null) {
                return sources.contains(source);
            }
        }
        return false;
    }

    /**
     * The EnumSet values are only read or changed while holding the lock of the event they belong
     * to, because EnumSet is not thread-safe even inside a ConcurrentHashMap.
     */
    private void addAccountSelectionSource(StoredPrintEvent event, AccountSelectionSource source) {
        synchronized (event) {
            EnumSet<AccountSelectionSource> sources = jobsToAccountSelectionSourceMap.get(event.getPrintEvent().getEventID());
            if (sources != null) {
                sources.add(source);
            } else {
                sources = EnumSet.of(source);
                jobsToAccountSelectionSourceMap.put(event.getPrintEvent().getEventID(), sources);
            }
        }
    }

    /**
     * Leaves an empty set in the map instead of deleting the key. The event then stays stored but
     * counts as unavailable from that source, so later calls return PRINT for it instead of
     * holding it.
     */
    private void removeAccountSelectionSource(StoredPrintEvent event, AccountSelectionSource source) {
        synchronized (event) {
            EnumSet<AccountSelectionSource> sources = jobsToAccountSelectionSourceMap.get(event.getPrintEvent().getEventID());
            if (sources != null) {
                sources.remove(source);
            }
        }
    }

    /**
     * Two-argument form used by the short-circuit path. It writes no activity log entry; it only
     * queues the event on a matching session or, for spooled jobs with no session, tries the email
     * notification.
     */
    private void sendClientNotification(PrintEvent printEvent, StoredPrintEvent event) {
        // see if we need to display popup...
        ClientIdentity id = printEvent.getClientIdentity();

        // if the event was denied in a pre-notification then a session may be available. If this is the case then we
        // will add the job to the ClientSession jobsRequiringAccountSelection queue to be picked up by the poll mechanism in swpp.

        ClientSession session = clientManager.getClientSessionForPrintPopup(
                id,
                printEvent.getAssociatedUser(),
                printEvent.isSpooledJob());

        if (session == null) {
            logger.debug("Unable to find client session matching identity: {}", id);

            if (printEvent.isSpooledJob() && !event.isClientEmailNotificationSent()) {
                sendClientJobNotificationEmailIfRequired(printEvent, event);
            }
        } else {
            // The session's queue is what the client polls to find jobs it must show in the popup.
            session.addJobRequiringAccountSelection(printEvent.getEventID());
        }
    }


    /**
     * Main entry for a print or pre-notification event. It may store the job, hold it with a poll
     * delay, cancel it on timeout, or apply the client's earlier answer and return PRINT.
     */
    @Override
    public PrintEventResponse processPrintEvent(PrintWorkflowState state, PrintEvent printEvent) {
        StoredPrintEvent event = storedEventHolder.getStoredEventByEventID(printEvent.getEventID());
        // Only a job stored during this call counts as new, and that controls which activity log
        // messages sendClientNotification writes.
        boolean isNew = false;

        // Check for previously pending event state that might exist for a long-dead job with the same jobID. If there is, then we remove those references to the
        // old print job and process this new one.
        if (event != null && printEvent.isPreNotification()) {
            logger.debug("Checking if pre-existing print event is old (i.e. same jobID, different job). {}", event);
            // A pre-notification whose ids and time do not match the stored job means the event id
            // was reused; the old entry and its sources are dropped and the job is treated as
            // unseen.
            if (!printEvent.isSameJobBasedOnIDsAndTime(event.getPrintEvent())) {
                logger.debug("This looks like a different job.  Ignoring the old event data data.");
                storedEventHolder.removeEvent(event);
                jobsToAccountSelectionSourceMap.remove(printEvent.getEventID());
                event = null;
            }
        }

        // needToRequestAccountSelectionPopup may already have set a charge on printEvent (script
        // action or auto shared account), so returning PRINT carries that charge forward.
        if (event == null) {
            if (!needToRequestAccountSelectionPopup(state, printEvent)) {
                return PrintEventResponse.PRINT;
            } else {
                event = new StoredPrintEvent(printEvent);
                storedEventHolder.storeEvent(event);
                // A newly stored job starts with USER_CLIENT as its only selection source;
                // RELEASE_STATION is added later, only on a full print event.
                addAccountSelectionSource(event, AccountSelectionSource.USER_CLIENT);
                isNew = true;
            }
        }

        // Everything below reads or changes the stored event, so it runs under the same lock used
        // by client updates and the expiry listeners.
        synchronized (event) {
            event.updateAccessTime();

            // avoid hanging on to old pre-notification information
            if (event.getPrintEvent().isPreNotification() && !printEvent.isPreNotification()) {
                // we now have an updated print details (most common this will be document name change)
                event.setPrintEvent(printEvent);
            }

            if (!event.isRespondedToAccountPopup()) {

                // Release station selection is only considered for full print events, never for
                // pre-notifications.
                if (!printEvent.isPreNotification()) {
                    if (shouldAddReleaseStationAccountSelectionSource(state, printEvent, event)) {
                        logger.debug("Release station account selection available for stored event: {}", printEvent.getEventID());
                        addAccountSelectionSource(event, AccountSelectionSource.RELEASE_STATION);
                    } else {
                        logger.debug("Release station account selection is not available for stored event: {}", printEvent.getEventID());
                    }
                }

                // Until the user answers, the job has no account, so a hold or timeout never
                // carries a default charge.
                printEvent.unassignAccount(); // no account until popup response.
                // USER_CLIENT may already have been removed by onUserClientAccountSelectionExpired
                // after a release or cancel, in which case the job is not held any longer.
                if (!isAccountSelectionAvailableFrom(event, AccountSelectionSource.USER_CLIENT)) {
                    logger.debug("Account selection not available from client, continue processing");
                    return PrintEventResponse.PRINT;
                }

                // On timeout, the event is removed from the client's queue first, so a late OK
                // from the popup finds nothing and does not fail on a missing event.
                if (System.currentTimeMillis() > event.getCreationTime() + getJobTimeoutMillis()) {
                    // Prevent UpdatePrintJobResponse.FAILURE_EVENT_NOT_EXISTS from happening when the user clicks OK after expiring current event
                    onUserClientAccountSelectionExpired(printEvent.getEventID());

                    // If a release station can still choose the account, a timeout does not cancel
                    // the job.
                    if (isAccountSelectionAvailableFrom(event, AccountSelectionSource.RELEASE_STATION)) {
                        logger.debug("Print event timed out - no popup response. Account selection available from release station, continue processing");
                        return PrintEventResponse.PRINT;
                    }
                    logger.debug("Print event timed out - no popup response. Cancelling job: {}", printEvent);
                    // The timeout is logged in whole minutes; for example, 600000 ms / 60000 gives
                    // "10".
                    applicationLogManager.logWarn(getClass(), "UserPrintEventManager.cancelled-print-no-user-response2",
                            printEvent.getDocumentName(), printEvent.getAssociatedUser(),
                            String.valueOf(getJobTimeoutMillis() / 60000L),
                            printEvent.getJobSourceName(),
                            Printer.makeDisplayName(printEvent.getServerName(), printEvent.getPrinterName()));
                    return PrintEventResponse.CANCEL;
                }

                // Three-argument form, which also writes activity log entries for new jobs or
                // unreachable clients.
                sendClientNotification(printEvent, event, isNew);

                if (isAccountSelectionAvailableFrom(event, AccountSelectionSource.RELEASE_STATION)) {
                    logger.debug("Account selection available from release station. Continue processing");
                    return PrintEventResponse.PRINT;
                }
                // The delay tells the provider when to submit the job again, which is how the
                // server polls for the popup answer.
                int holdTime = calculateJobHoldMillis(event);
                logger.debug("Holding job for {}ms waiting for account popup. JobID: {}. Held jobs: {}",
                        holdTime, printEvent.getJobID(), storedEventHolder.size());

                return PrintEventResponse.createHoldInstance(holdTime);
            } else {
                // After the answer is consumed, USER_CLIENT is removed, so later short-circuit
                // checks return PRINT and further client updates for this id are refused.
                removeAccountSelectionSource(event, AccountSelectionSource.USER_CLIENT);
                // CANCEL comes from cancelPrintEventFromClient or from a client update that passed
                // that action.
                if (event.getAction() == PrintEventActionEnum.CANCEL) {
                    return PrintEventResponse.CANCEL;
                } else if (event.getAction() == PrintEventActionEnum.PRINT) {
                    logger.debug("Updating event from client info: {}", event);
                    // Comment, invoice flag and charge rates recorded from the client are copied
                    // onto the incoming print event before charging.
                    printEvent.setComment(event.getComment());
                    printEvent.setInvoice(event.isInvoice());
                    printEvent.setChargeRates(event.getChargeRates());

                    // A selected account takes precedence over an override username alone. If
                    // neither was sent, no charge target is set here and the incoming event keeps
                    // whatever it carried.
                    Long storedSelectedAccountId = event.getSelectedAccountId();
                    if (storedSelectedAccountId != null) {
                        chargeToSelectedAccount(printEvent, event, storedSelectedAccountId);

                    } else if (StringUtils.isNotBlank(event.getOverrideUsername())) {
                        if(StringUtils.isNotBlank(event.getOverrideUsername())) {
                            logger.debug("Overriding print username to: {}", event.getOverrideUsername());
                            printEvent.setAssociatedUser(event.getOverrideUsername());
                        }
                        printEvent.chargeToPersonal();
                    }

                    return PrintEventResponse.PRINT;
                } else {
                    // A null or unrecognised action stored by a client update ends in an exception
                    // instead of a print decision.
                    throw new ServiceException("Print event action set to unexpected value: " + event.getAction());
                }
            }
        }
    }

    /**
     * All four conditions must hold. Thanks to short-circuit evaluation, the user and printer
     * lookups in the last two run only when the earlier checks pass.
     */
    private boolean shouldAddReleaseStationAccountSelectionSource(PrintWorkflowState state, PrintEvent printEvent, StoredPrintEvent event) {

        return !isAccountSelectionAvailableFrom(event, AccountSelectionSource.RELEASE_STATION) && // not already pushed to release station
                releaseStationAccountSelectionConfig.isInitialSelectionEnabled(printEvent) && // release station account selection is enabled
                isPrintJobOnHeldQueue(state, printEvent) &&
                // user has a account selection mode set that would defer to release station popup
                userHasStandardOrAdvancedAccountSelection(state, printEvent);
    }

    /**
     * Returns false when the printer cannot be found or its effective release mode for this user
     * is DISABLED.
     */
    private boolean isPrintJobOnHeldQueue(PrintWorkflowState state, PrintEvent printEvent) {
        //This only checks if the job will be held by default, this can be
        //changed by the user in the print popup.

        Printer printer = state.fetchPrinter(printEvent, printerManager);
        return printer != null && getJobReleaseMode(printer, printEvent, state) != ReleaseMode.DISABLED;
    }

    /**
     * Returns true only for the standard or advanced popup modes; a missing user gives false after
     * a warning.
     */
    private boolean userHasStandardOrAdvancedAccountSelection(PrintWorkflowState state, PrintEvent printEvent) {
        // tablet release station account selection mode relies on users select account choice to be set to either standard or advanced account
        // selection - this could be set by a site setting or by a manual change. Thus the config logic then requires dynamic data checks like this

        User user = state.fetchAssociatedUser(printEvent, userManager);

        if (user != null) {
            Printer printer = state.fetchPrinter(printEvent, printerManager);
            PrintAccountSelectionMode acctSelMode = accountManager.resolveAccountSelectionOptions(user, printer, false);
            PrintAccountSelectionModeEnum mode = acctSelMode.getMode();
            logger.debug("Release station account selection eligibility - user account selection mode = {}", mode);
            return (mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP || mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
        } else {
            logger.warn("User '{}' not found", printEvent.getAssociatedUser());
        }
        return false;
    }

    /**
     * The override username is applied before the user lookup, so the lookup, the charge-action
     * attribute and the built-in account check all use the overriding user. If the account id no
     * longer resolves, no charge target is set.
     */
    private void chargeToSelectedAccount(PrintEvent printEvent, StoredPrintEvent event, Long storedSelectedAccountId) {
        Account selectedAccount = accountManager.getAccountById(storedSelectedAccountId);

        if (StringUtils.isNotBlank(event.getOverrideUsername())) {
            logger.debug("Overriding print username to: {}", event.getOverrideUsername());
            printEvent.setAssociatedUser(event.getOverrideUsername());
        }

        if (selectedAccount != null) {
            // A username that cannot be resolved stops processing with a ServiceException instead
            // of charging an unknown user.
            User user = Optional.ofNullable(userManager.getUser(printEvent.getAssociatedUser()))
                    .orElseThrow(() -> new ServiceException("User not found: " + printEvent.getAssociatedUser()));

            if (selectedAccount.isSharedAccount()) {

                // Only an exact "PERSONAL" value charges the user while recording the shared
                // account; a missing attribute defaults to "SHARED".
                String selectAccountChargeAction = user.getAttributes()
                        .getString("select-account-charge-action")
                        .orElse("SHARED");

                if (StringUtils.equals(selectAccountChargeAction, "PERSONAL")) {
                    printEvent.associateWithSharedChargeToPersonal(selectedAccount);
                } else {
                    printEvent.chargeToSharedAccount(selectedAccount);
                }
            } else {
                // For a personal account that is not the user's own built-in account, the
                // associated user becomes that account's owner, so the personal charge lands on
                // the owner.
                printEvent.chargeToPersonal();
                if (selectedAccount.getId() != user.getBuiltInUserAccount().getId()) {
                    printEvent.setAssociatedUser(selectedAccount.getUserAccountOwner().getUserName());
                }
            }
        }
    }

    /**
     * The first sight of a job without a session only logs an optional warning. On later scans
     * without a session, a spooled job may trigger the notification email, which is sent at most
     * once.
     */
    private void sendClientNotification(PrintEvent printEvent, StoredPrintEvent event, boolean isNew) {
        // see if we need to display popup...
        ClientIdentity id = printEvent.getClientIdentity();

        // if the event was denied in a pre-notification then a session may be available. If this is the case then we
        // will add the job to the ClientSession jobsRequiringAccountSelection queue to be picked up by the poll mechanism in swpp.

        ClientSession session = clientManager.getClientSessionForPrintPopup(
                id,
                printEvent.getAssociatedUser(),
                printEvent.isSpooledJob());

        if (session == null) {
            logger.debug("Unable to find client session matching identity: {}", id);

            // If this is the first scan then probably the user just hasn't got a client so log that and finish .. if it's not new, i.e. it's
            // been rescanned, then we need to see if it's worth sending an email
            if (isNew) {
                // client.show-unreachable-warning defaults to true, so the warning is logged
                // unless the setting is turned off.
                if (configManager.getBooleanWithDefault("client.show-unreachable-warning", true)) {
                    recentActivityLogManager.logWarn(Messages.getString(getClass(), "UserPrintEventManager.log-hold-for-account-popup-no-client",
                            id.getUserName(), printEvent.getJobSourceName()), false);
                }
            } else {
                if (printEvent.isSpooledJob() && !event.isClientEmailNotificationSent()) {
                    sendClientJobNotificationEmailIfRequired(printEvent, event);
                }
            }
        } else {
            // The session gets the event id on every call, so a client that reconnects later can
            // still find the job when it polls.
            session.addJobRequiringAccountSelection(printEvent.getEventID());
            if (isNew) {
                recentActivityLogManager.logInfo(Messages.getString(getClass(), "UserPrintEventManager.log-hold-for-account-popup",
                        id.getUserName(), printEvent.getJobSourceName()), false);
            }
        }
    }

    /**
     * A user can turn off release station holding only when both attributes are true; otherwise
     * the printer's mode stands.
     */
    private ReleaseMode getJobReleaseMode(Printer printer, PrintEvent printEvent, PrintWorkflowState state) {
        ReleaseMode mode = printer.getReleaseStationMode();
        if (mode != ReleaseMode.DISABLED) {
            // Need to check user attributes to see if they have override on this printer
            User user = state.fetchAssociatedUser(printEvent, userManager);
            if (user != null &&
                    user.getAttributes().getBoolean("override-printer-level-settings", false) &&
                    user.getAttributes().getBoolean("dont-hold-jobs-in-release-station", false)) {

                return ReleaseMode.DISABLED;
            }
        }
        return mode;
    }

    /**
     * Handles jobs when popups cannot be used, so it never holds a job. The response is PRINT
     * unless the policy cancels it or no offline shared account can be found.
     */
    @Override
    public PrintEventResponse processOfflinePrintEvent(PrintWorkflowState state, PrintEvent printEvent) {
        // The site policy is read on every call, so a settings change applies to the next offline
        // job.
        OfflineAccountSelectionPolicy policy = OfflineAccountSelectionPolicy.fromString(configManager.getString("system.site.offline-account-policy"));
        PrintEventResponse response = PrintEventResponse.PRINT;

        User user = state.fetchAssociatedUser(printEvent, userManager);
        Printer printer = state.fetchPrinter(printEvent, printerManager);

        // Check the users auto-account option.
        // Note: can't use SWOfflineManager.canPrintRightNow here since we can get the logged in user (user config) and we have the jobs auto shared account id
        PrintAccountSelectionMode acctSelMode = accountManager.resolveAccountSelectionOptions(user, printer, false);
        PrintAccountSelectionModeEnum mode = acctSelMode.getMode();

        if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) {
            logger.debug("Will auto charge to personal account. Event: {}", printEvent);
            printEvent.chargeToPersonal();
        } else if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT && !printEvent.isPreNotification()) {
            Account acct = accountManager.getAccountById(acctSelMode.getAutoSharedAccountId());

            // If the shared account cannot be found, nothing is charged here and the response
            // stays PRINT.
            if (acct == null) {
                logger.error("resolveAccountSelectionOptions returned a null account. Event: {}", printEvent);
            } else {
                if (acctSelMode.getAccountChargeAction() == PersonalOrSharedEnum.PERSONAL) {
                    logger.debug("Will auto charge to personal account and associated with shared account: {}. Event: {}",
                            acct.getDisplayName(), printEvent);
                    printEvent.associateWithSharedChargeToPersonal(acct);
                } else {
                    logger.debug("Will auto charge to shared account: {}. Event: {}", acct.getDisplayName(), printEvent);
                    printEvent.chargeToSharedAccount(acct);
                }

                // TODO should we check the account configured invoice option or check user invoice pref?
                AccountInvoiceOption invOpt = acct.getInvoicing();
                // Invoicing is turned on only when the account always invoices or its user-choice
                // option defaults to on.
                printEvent.setInvoice(invOpt == AccountInvoiceOption.ALWAYS_INVOICE || invOpt == AccountInvoiceOption.USER_CHOICE_ON);
            }
        } else {
            logger.debug("Account cannot be determined for print event, so will apply policy: {}. Event: {}", policy, printEvent);
            // Any policy value other than these two is treated as "charge the offline shared
            // account".
            if (policy == OfflineAccountSelectionPolicy.CANCEL_JOB_IF_SELECTION_REQUIRED) {
                response = PrintEventResponse.CANCEL;
            } else if (policy == OfflineAccountSelectionPolicy.USE_PERSONAL_ACCOUNT_IF_SELECTION_REQUIRED) {
                printEvent.chargeToPersonal();
            } else {
                Account offlineAcct = ServiceUtils.getOfflineSharedAccount(configManager, accountManager, true);
                if (offlineAcct == null) {
                    logger.error("Offline account not available - cancelling event: {}", printEvent);
                    response = PrintEventResponse.CANCEL;
                } else {
                    logger.debug("Will charge to offline account {}, event: {}", offlineAcct, printEvent);
                    printEvent.chargeToSharedAccount(offlineAcct);
                }
            }
        }

        return response;
    }

    /**
     * Sends at most one email per stored event, and only after the configured delay; for example,
     * a 300-second delay allows sending only once creation time + 300000 ms has passed.
     */
    private void sendClientJobNotificationEmailIfRequired(PrintEvent printEvent, StoredPrintEvent event) {
        long delayMillis = spooledJobManager.getJobRequiresActionNotificationDelaySeconds() * 1000L;
        if (!event.isClientEmailNotificationSent() && spooledJobManager.isJobRequiresActionNotificationEnabled() &&
                (System.currentTimeMillis() > event.getCreationTime() + delayMillis)) {
            spooledJobManager.sendJobRequiresActionNotification(printEvent.getSpooledJobId());
            event.setClientEmailNotificationSent();
        }
    }

    /**
     * Computes the delay before the provider polls again. A positive fixed setting wins outright.
     * Otherwise the delay is 10 s, raised to 20 s for jobs older than five minutes, then
     * multiplied by the load factor when that factor is above 1.
     */
    private int calculateJobHoldMillis(StoredPrintEvent storedEvent) {

        // If there is a fixed time specified, use that.
        int fixedHoldTimeSecs = configManager.getInteger("print.fixed-hold-time-secs");
        if (fixedHoldTimeSecs > 0) {
            logger.debug("Using fixed hold time: {} secs", fixedHoldTimeSecs);
            // A fixed setting is never below 2 seconds and bypasses the age and load logic; for
            // example, 1 gives 2000 ms and 30 gives 30000 ms.
            return Math.max(2, fixedHoldTimeSecs) * 1000;
        }

        // The held job count is used only in log messages, not in the calculation.
        int heldJobs = storedEventHolder.size();

        final int rapidStageHoldTime = 10000;
        final int slowStageHoldTime = 20000;

        int holdMillis = rapidStageHoldTime;
        long jobAgeInMillis = System.currentTimeMillis() - storedEvent.getCreationTime();

        // For example, a job created six minutes ago gets 20000 ms instead of 10000 ms.
        if (jobAgeInMillis > TimeUnit.MINUTES.toMillis(5)) {
            // slow down polling turnaround for older jobs as we don't want many waiting jobs in a private user popup queue that might break down performance
            // of how quickly we can process other jobs
            // this should only be a problem when using queued popups via a not active stand alone popup as we don't queue lots of jobs
            holdMillis = slowStageHoldTime;
        }

        if (holdMillis > rapidStageHoldTime) {
            if (logger.isDebugEnabled()) {
                logger.debug("Slowing client popup job polling due to job age: {} ms. Hold time: {} Held Jobs: {}",
                        jobAgeInMillis, holdMillis, heldJobs);
            }
        }

        // Implement server side spool back pressure
        // Need to slow job releases and popups.  Have to be careful the dynamic managing of hold times
        // doesn't mean that we're sleeping a thread in a way that could break things have we seen live deadlocks
        int maxThreads = ServerConfig.getInstance().getPrintProviderRPCHandlerMaxThreads();
        // With a factor of 1.5, a 20000 ms delay becomes 30000 ms; a factor of 1.0 or below leaves
        // the delay unchanged.
        double loadSlowDownFactor = LoadSlowDownFactor.forAccountSelectionJob(maxThreads);

        if (loadSlowDownFactor > 1.0) {
            // The int cast drops any fractional milliseconds.
            holdMillis = (int) (holdMillis * loadSlowDownFactor);
            logger.debug("Slowing client popup job polling due to high load. Held Jobs: {} Hold time: {} Active Threads: {} Max Threads: {}",
                    heldJobs, holdMillis, maxThreads, maxThreads);
        }

        return holdMillis;
    }

    @Override
    public void removePrintEvent(String printEventID) {
        // The source map entry is removed even when no stored event exists, so stale map keys are
        // also cleared.
        StoredPrintEvent storedEvent = storedEventHolder.getStoredEventByEventID(printEventID);
        if (storedEvent != null) {
            storedEventHolder.removeEvent(storedEvent);
        }

        jobsToAccountSelectionSourceMap.remove(printEventID);
    }

    @Override
    public void removeAllPrintEvents() {
        // Clears both structures together so no sources remain for events that no longer exist.
        storedEventHolder.removeAll();
        jobsToAccountSelectionSourceMap.clear();
    }

    @Nullable
    @Override
    public PrintEvent getPrintEventRequiringAccountPopupById(String eventId) {
        // Returns the job only while the user client can still choose its account and has not
        // answered yet; otherwise it returns null.
        StoredPrintEvent storedEvent = storedEventHolder.getStoredEventByEventID(eventId);
        if (userClientPrintEventExists(storedEvent) && !storedEvent.isRespondedToAccountPopup()) {
            return storedEvent.getPrintEvent();
        }
        return null;
    }

    @Nullable
    @Override
    public String getPrintedByUserName(String eventId) {
        StoredPrintEvent storedEvent = storedEventHolder.getStoredEventByEventID(eventId);
        // Returns null for unknown events and for events no longer selectable from the user
        // client, even if they are still stored.
        if (!userClientPrintEventExists(storedEvent)) {
            logger.debug("Unable to get printedByUserName. Can't find job matching eventId: {}", eventId);
            return null;
        }
        return storedEvent.getPrintEvent().getAssociatedUser();
    }

    @Override
    public UpdatePrintJobResponse cancelPrintEventFromClient(ClientSession session, String eventId) {
        // Every choice field is null, so a cancel clears any earlier selected account and override
        // username and sets an empty comment.
        return updatePrintEventFromClient(session, eventId, PrintEventActionEnum.CANCEL, null, null, null, null, null);
    }

    @Override
    public UpdatePrintJobResponse updatePrintEventFromClient(ClientSession session, String eventId,
                                                         PrintEventActionEnum action, @Nullable Account selectedAccount,
                                                         @Nullable String overrideUsername, @Nullable String comment,
                                                         @Nullable Boolean invoiced, @Nullable List<ChargeRate> chargeRates) {

        // The update is applied only if the event is still selectable from the user client and its
        // id is queued on this session; both failures return the same message.
        StoredPrintEvent event = storedEventHolder.getStoredEventByEventID(eventId);
        String eventNotExistsMsgKey = "UserPrintEventManager.client-print-event-not-exists";
        if (!userClientPrintEventExists(event)) {
            logger.debug("Print event id '{}' does not exist for client {}", eventId, session.getIdentity());
            // This means that this session is not up to date, remove the job id
            session.removeJobRequiringAccountSelection(eventId);
            return new UpdatePrintJobResponse(false, Messages.getString(getClass(), eventNotExistsMsgKey));
        }

        List<String> eventIds = session.getJobsRequiringAccountSelection();
        // A session may only update events queued on it, which stops one user's session from
        // changing other users' jobs.
        if (!eventIds.contains(eventId)) {
            // avoid some session hi-jacking type attacks... how this might work is to grab someone else user, then
            // update their events, then grab lots of other events in the system... either way we are rejecting this.
            logger.warn("Event id '{}' does not belong to user: {}", eventId, session.getIdentity());
            return new UpdatePrintJobResponse(false, Messages.getString(getClass(), eventNotExistsMsgKey));
        }

        PrintEvent printEvent = event.getPrintEvent();
        logger.debug("Updating print event from client. Action: {}{} {} {}", action, selectedAccount != null ?
                " Acct: " + selectedAccount : "", printEvent, session.getIdentity());

        synchronized (event) {

            // Each call overwrites the account, username, action and comment, but keeps the
            // earlier invoice flag and charge rates when those arguments are null or empty.
            event.setSelectedAccountId(selectedAccount == null ? null : selectedAccount.getId());
            event.setOverrideUsername(StringUtils.trimToNull(overrideUsername));
            event.setAction(action);
            event.setComment(StringUtils.trimToEmpty(comment));
            if (invoiced != null) {
                event.setInvoice(invoiced);
            }
            if (chargeRates != null && !chargeRates.isEmpty()) {
                event.setChargeRates(chargeRates);
            }

            // This flag sends the next processPrintEvent or short-circuit check into the answered
            // branch, which applies the stored choice.
            event.setRespondedToAccountPopup(true);
            // When removing the last job in the print job popup window, will cause NOT_FOUND exception in HTTPClientSessionHandler
            session.removeJobRequiringAccountSelection(eventId);
        }

        // For a job also waiting at a release station, an unhold push is queued so the job is
        // released at once instead of staying on the held queue.
        if (isAccountSelectionAvailableFrom(event, AccountSelectionSource.RELEASE_STATION)) {
            // if popup from user client then this job is already on push queue - reuse it with an un-hold flag
            String jobID = printEvent.getJobID();
            if (StringUtils.isNotBlank(jobID)) {
                // The push goes to the server that first saw the job when that server's name was
                // recorded.
                ServerUID serverUID = getServerUID(printEvent);
                printProviderPushEventsManager.enqueueJobUnholdEvent(serverUID, jobID);
            } else {
                logger.error("Cannot enqueue job unhold event on update from client as jobID is blank. Event {}", printEvent.getEventID());
            }
        }

        return UserPrintEventManager.UpdatePrintJobResponse.SUCCESS;
    }

    /**
     * A held job that was released or cancelled elsewhere no longer needs the popup, so the user
     * client stops being a selection source for it.
     */
    @EventListener
    public void onHeldJobCancelled(Events.PrintJobCancelledEvent cancelledEvent) {
        onUserClientAccountSelectionExpired(cancelledEvent.printEvent.eventId);
    }

    @EventListener
    public void onHeldJobReleased(Events.PrintJobReleasedEvent releasedEvent) {
        onUserClientAccountSelectionExpired(releasedEvent.printEvent.eventId);
    }

    /**
     * The stored event is kept; only the USER_CLIENT source and the session's queued id are
     * removed, so later processing returns PRINT for the job.
     */
    private void onUserClientAccountSelectionExpired(String eventId) {
        StoredPrintEvent event = storedEventHolder.getStoredEventByEventID(eventId);
        if (event != null) {
            logger.debug("User Client account selection expired for event {}", eventId);
            // synch on event stops user client from deleting the event while this job is running.
            synchronized (event) {
                removeAccountSelectionSource(event, AccountSelectionSource.USER_CLIENT);

                PrintEvent printEvent = event.getPrintEvent();
                ClientIdentity id = printEvent.getClientIdentity();
                ClientSession session = clientManager.getClientSessionForPrintPopup(id, printEvent.getAssociatedUser(), printEvent.isSpooledJob());

                if (session != null) {
                    session.removeJobRequiringAccountSelection(eventId);
                }
            }
        }
    }

    /**
     * Counts an event as existing only while the user client can still select its account.
     */
    private boolean userClientPrintEventExists(@Nullable StoredPrintEvent event) {
        return event != null && isAccountSelectionAvailableFrom(event, AccountSelectionSource.USER_CLIENT);
    }

    private ServerUID getServerUID(PrintEvent printEvent) {
        //If the job was seen by a NPS then the original server name or release station
        //server name will be set, otherwise just use printEvent.getServerName()
        String serverName = printEvent.getOriginalServerName() == null
                ? printEvent.getServerName()
                : printEvent.getOriginalServerName();

        // The remote address is combined with the chosen server name to identify the print
        // provider server.
        return PrintProviderServerUID.create(serverName, printEvent.getServerRemoteAddress());
    }

    /**
     * Returns true only for the confirmation, standard popup, advanced popup and manager popup
     * modes. On the false paths it may already have set a charge on the event or changed the
     * user's saved mode.
     */
    private boolean needToRequestAccountSelectionPopup(PrintWorkflowState state, PrintEvent printEvent) {

        // Login to web print jobs does not need to display a client popup window.
        if (printEvent.isWebPrintJob()) {
            return false;
        }

        // Script action set by previous script?
        ScriptWorkflowState ss = state.getScriptWorkflowState();
        // An action set by a script takes precedence over the user's own account selection mode.
        if (ss != null) {
            if (ss.isActionChargeToPersonalAccount()) {
                logger.debug("Script set to auto charge to personal account.");
                return false;
            }

            long sharedAccountId = ss.getActionChargeToSharedAccountID();
            // The script's shared account is used only if it exists, is shared and is not deleted;
            // otherwise the user's mode decides.
            if (sharedAccountId > 0) {
                Account acct = accountManager.getAccountById(sharedAccountId);
                if (acct != null && acct.isSharedAccount() && !acct.isDeleted()) {
                    logger.debug("Script set to auto charge to shared account");
                    printEvent.chargeToSharedAccount(acct);
                    AccountInvoiceOption invOpt = acct.getInvoicing();
                    printEvent.setInvoice(invOpt == AccountInvoiceOption.ALWAYS_INVOICE || invOpt == AccountInvoiceOption.USER_CHOICE_ON);
                    return false;
                }
            }
        }

        User user = state.fetchAssociatedUser(printEvent, userManager);
        // An unknown user never gets a popup, so the caller returns PRINT for the job.
        if (user == null) {
            logger.debug("User '{}' does not exist", printEvent.getAssociatedUser());
            return false;
        }

        Printer printer = state.fetchPrinter(printEvent, printerManager);

        // Check the users auto-account option.
        // Note: can't use SWOfflineManager.canPrintRightNow here since we can get the logged in user (user config) and we have the jobs auto shared account id
        PrintAccountSelectionMode acctSelMode = accountManager.resolveAccountSelectionOptions(user, printer, false);
        PrintAccountSelectionModeEnum mode = acctSelMode.getMode();
        if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) {
            logger.debug("Will auto charge to personal account.  {}", printEvent);

            // The user's mode is saved as auto-charge-personal, so later jobs skip the missing
            // shared account and no longer log this warning.
            if (acctSelMode.wasUserConfiguredAccountNotAvailable()) {
                logger.debug("Was configured to use shared account, but the configured account was not available.  Setting user {} to charge personal account.",
                        user.getFullName());
                applicationLogManager.logWarn(getClass(), "UserPrintEventManager.auto-shared-not-exists", user.getUserName());
                user.getAttributes().setEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                userManager.saveUser(user);
            }

        } else if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT && !printEvent.isPreNotification()) {
            Account acct = accountManager.getAccountById(acctSelMode.getAutoSharedAccountId());
            if (acct == null) {
                logger.error("resolveAccountSelectionOptions returned a null account");
            } else {
                if (acctSelMode.getAccountChargeAction() == PersonalOrSharedEnum.PERSONAL) {
                    logger.debug("Will auto charge to personal account and associated with shared account: {}.  {}", acct.getDisplayName(), printEvent);
                    printEvent.associateWithSharedChargeToPersonal(acct);
                } else {
                    logger.debug("Will auto charge to shared account: {}.  {}", acct.getDisplayName(), printEvent);
                    printEvent.chargeToSharedAccount(acct);
                }

                // TODO should we check the account configured invoice option or check user invoice pref?
                AccountInvoiceOption invOpt = acct.getInvoicing();
                printEvent.setInvoice(invOpt == AccountInvoiceOption.ALWAYS_INVOICE || invOpt == AccountInvoiceOption.USER_CHOICE_ON);
            }

        } else if (mode == PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION ||
                mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP ||
                mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP ||
                mode == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP) {

            logger.debug("New print event requiring popup for id: {} {}", printEvent.getClientIdentity(), printEvent);
            return true;
        }

        // Any mode not listed above means no popup is needed.
        return false;
    }

    private long getJobTimeoutMillis() {
        // The setting is in minutes and is raised to at least 2; for example, 1 becomes 2 and
        // gives 120000 ms, while 15 gives 900000 ms.
        int timeoutMins = configManager.getInteger("client.print-job-timeout-mins");
        if (timeoutMins < 2) {
            timeoutMins = 2; // be sensible...
        }
        return timeoutMins * 60000L;
    }
}
