package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of interface that does the print authentication processing for jobs.
 */
public class AuthenticationPrintEventManagerImpl extends ServiceBase implements AuthenticationPrintEventManager {

    private static final Log logger = LogFactory.getLog(AuthenticationPrintEventManagerImpl.class);

    /**
     * Events pending or past authentication, looked up by event ID or client; an entry stays until
     * removePrintEvent or an ID-reuse check removes it.
     */
    private StoredPrintEventHolder<AuthenticationPrintEventManager.AuthPrintEvent> _storedEventHolder =
            new StoredPrintEventHolder<AuthenticationPrintEventManager.AuthPrintEvent>();

    private UserManager _userManager;
    private PrinterManager _printerManager;
    private ClientManager _clientManager;
    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private RecentActivityLogManager _recentActivityLogManager;


    @Override
    public PrintEventResponse checkForShortCircuitForHeldJob(PrintEvent printEvent) {

        AuthPrintEvent authPrintEvent =
                _storedEventHolder.getStoredEventByEventID(printEvent.getEventID());
        if (authPrintEvent != null) {
            // Locks on the same event as processPrintEvent and the cancel method, so the cancelled
            // and authenticated checks see a consistent state.
            synchronized (authPrintEvent) {

                authPrintEvent.updateAccessTime();

                // A cancelled event is passed on rather than held, so processPrintEvent can answer
                // it with CANCEL.
                if (authPrintEvent.isCancelled()) {
                    return PrintEventResponse.PRINT;
                }

                // already authenticated - let processing continue.
                if (authPrintEvent.getAuthenticatedUser() != null) {
                    return PrintEventResponse.PRINT;
                }

                // Try and get an authenticated user from client:
                ClientSession client =
                        getClientManager()
                                .getClientSessionForAuthentication(printEvent.getClientIdentity());
                if (client != null && client.isAuthenticated()) {
                    // already authenticated - let processing continue.
                    return PrintEventResponse.PRINT;
                }

                // if we are passed the expiry date of the held job then
                // let processing continue:
                if (System.currentTimeMillis() > authPrintEvent.getCreationTime()
                        + getJobTimeoutMillis()) {
                    logger.debug("Job expired continue processing.");
                    return PrintEventResponse.PRINT;
                }

                // We are still waiting for authentication

                // Request another attempt at authentication - this is an implicit query to the
                // client:
                boolean requestSent =
                        getClientManager().requestClientAuthentication(printEvent.getClientIdentity());
                if (!requestSent) {
                    logger.debug("Require authentication but no client sessions found.");
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Holding job waiting for authentication (short-circuit). "
                            + "Job count: " + _storedEventHolder.size());
                }

                // Create hold response so client will try again in short time:
                return PrintEventResponse.createHoldInstance(5000);
            }
        }
        return PrintEventResponse.PRINT;
    }

    @Override
    public PrintEventResponse processPrintEvent(PrintWorkflowState workflowState,
            PrintEvent printEvent) {

        AuthPrintEvent authPrintEvent =
                _storedEventHolder.getStoredEventByEventID(printEvent.getEventID());


        // check if ID is reused. Two separate consecutive jobs from the same client can have the
        // same ID, so on a pre-notification compare the stored job with this one and drop the
        // stored authentication data if it belongs to a different job.

        if (authPrintEvent != null && printEvent.isPreNotification()) {

            if (logger.isDebugEnabled()) {
                logger.debug("Checking if pre-existing auth print event is old "
                        + "(i.e. same jobID, different job). " + authPrintEvent);
            }

            if (!printEvent.isSameJobBasedOnIDsAndTime(authPrintEvent.getPrintEvent())) {
                logger.debug("This looks like a different job.  Ignoring previous authentication data.");
                _storedEventHolder.removeEvent(authPrintEvent);
                authPrintEvent = null;
            }
        }

        boolean newEvent = false;

        if (authPrintEvent == null) {

            // Nothing is stored for a job that needs no authentication, so later calls for the
            // same ID repeat this check.
            if (!requiresAuthentication(workflowState, printEvent)) {
                // If the print event does not require authentication at this point then we
                // let it continue on as if it has already been authenticated.
                return PrintEventResponse.PRINT;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Authentication required for new print job:" + printEvent);
            }

            authPrintEvent = new AuthPrintEvent(printEvent);

            // New event - store it for cross checking when we later get a response from the user:
            _storedEventHolder.storeEvent(authPrintEvent);

            // Marks the first pass, so the recent-activity entries below are written once per job
            // and not on every retry.
            newEvent = true;
        }

        // we have an event waiting for authentication
        synchronized (authPrintEvent) {
            authPrintEvent.updateAccessTime();

            if (authPrintEvent.isCancelled()) {
                logger.debug("Authentication was canceled, cancel job");
                return PrintEventResponse.CANCEL;
            }

            if (authPrintEvent.getAuthenticatedUser() == null) {
                // Try and get an authenticated user from client:
                ClientSession client =
                        getClientManager()
                                .getClientSessionForAuthentication(printEvent.getClientIdentity());
                if (client != null && client.isAuthenticated()) {
                    logger.debug("Associating user with previously unauthenticated job");
                    // The user is copied into the event first, so clearing the client session
                    // below does not affect this job.
                    authPrintEvent.setAuthenticatedUser(client.getAuthenticatedUser());

                    if (client.isAuthenticatedForSingleJob()) {

                        if (logger.isDebugEnabled()) {
                            logger.debug("Clear authentication as it is valid for one job only. "
                                    + client);
                        }
                        // A single-job authentication is used up here, so the client's next job
                        // has to authenticate again.
                        client.clearAuthentication(true);
                    }
                } else {
                    // Request another attempt at authentication - this is an implicit query to the
                    // client:
                    boolean requestSent =
                            getClientManager().requestClientAuthentication(printEvent.getClientIdentity());
                    if (!requestSent) {
                        logger.debug("Require authentication but no client sessions found.");
                        if (newEvent) {
                            getRecentActivityLogManager()
                                    .logWarn(
                                            Messages.getString(
                                                    getClass(),
                                                    "AuthenticationPrintEventManager.log-hold-for-auth-no-client",
                                                    new String[] {printEvent.getAssociatedUser(),
                                                            printEvent.getClientMachineOrIp()}));
                        }
                    } else {
                        if (newEvent) {
                            getRecentActivityLogManager().logInfo(
                                    Messages.getString(getClass(),
                                            "AuthenticationPrintEventManager.log-hold-for-auth",
                                            new String[] {printEvent.getAssociatedUser(),
                                                    printEvent.getClientMachineOrIp()}));
                        }
                    }
                }
            }

            if (authPrintEvent.getAuthenticatedUser() != null) {
                // We get to this point when we are finally have authenticated the user.

                if (logger.isDebugEnabled()) {
                    logger.debug("Associating authenticated user: "
                            + authPrintEvent.getAuthenticatedUser() + " with print: " + printEvent);
                }
                // Associate the authenticated user to the job:
                printEvent.setAssociatedUser(authPrintEvent.getAuthenticatedUser());

                return PrintEventResponse.PRINT;
            } else {

                logger.debug("Holding job waiting for authentication");

                // if we are passed the expiry date of the held job then
                // cancel this job.
                if (System.currentTimeMillis() > authPrintEvent.getCreationTime()
                        + getJobTimeoutMillis()) {

                    logger.debug("Print event timed out - no authentication response. Cancelling job.");
                    getApplicationLogManager()
                            .logWarn(
                                    getClass(),
                                    "AuthenticationPrintEventManager.cancelled-print-no-user-response",
                                    printEvent.getDocumentName(), printEvent.getAssociatedUser(),
                                    String.valueOf(getJobTimeoutMillis() / (1000 * 60)),
                                    printEvent.getClientMachineOrIp(), printEvent.getPrinterName());
                    return PrintEventResponse.CANCEL;
                }

                // Create hold response so client will try again in short time:
                return PrintEventResponse.createHoldInstance(5000);
            }
        }
    }

    /**
     * Printer flag first, then user flag; either set to true requires authentication. A flagged
     * printer needs no user lookup or creation.
     */
    private boolean requiresAuthentication(PrintWorkflowState workflowState,
            PrintEvent printEvent) {

        if (printEvent.isWebPrintJob()) {
            // jobs submitted via the web cannot require authentication.
            return false;
        }

        // determine if authentication is required based on printer and user.

        // If a printer is specified by the client and flagged with 'unauthenticated' then require
        // auth
        Printer printer = workflowState.getPrinterFromDB(printEvent, getPrinterManager());
        if (printer != null && printer.getAttributes().getBoolean("unauthenticated", false)) {

            if (logger.isDebugEnabled()) {
                logger.debug("Authentication required on printer associated with event: "
                        + printEvent);
            }
            return true;
        }


        User user = workflowState.getUserFromDB(printEvent.getOSUser(), getUserManager());
        // A user not in the database is created if the settings allow. If no user exists
        // afterwards, the job prints without authentication.
        if (user == null) {
            UserManagerImpl.UserCreationEnum cr =
                    ServiceUtils.createUserIfRequired(getUserManager(), printEvent.getOSUser());
            if (!cr.isUserExists()) {
                return false;
            }
            // Reloaded because the earlier lookup returned null before the user was created.
            user = workflowState.getUserFromDB(printEvent.getOSUser(), getUserManager());
        }


        // Check for unauthenticated print flag on user object.
        if (user != null && user.getAttributes().getBoolean("unauthenticated", false)) {

            if (logger.isDebugEnabled()) {
                logger.debug("Authentication required on os user associated with event: "
                        + printEvent);
            }
            return true;
        }

        return false;
    }

    /**
     * Configured minutes, raised to at least 2. A setting of 1 gives 120000 ms, and 10 gives
     * 600000 ms.
     */
    private long getJobTimeoutMillis() {
        // This configuration lets the administrator specify how long to hold the job waiting for
        // authentication before treating the job as expired.
        // Minimum - 2 mins
        int timeoutMins = getConfigManager().getInteger("client.print-job-timeout-mins");
        if (timeoutMins < 2) {
            timeoutMins = 2;
        }
        // The long literal keeps the product from overflowing int. 35792 minutes would be
        // 2,147,520,000, over Integer.MAX_VALUE.
        return timeoutMins * 60000L;
    }

    @Override
    public void cancelAllPendingPrintEventsPendingAuthenticationFromClient(ClientIdentity identity) {

        List<AuthPrintEvent> storedEvents = getAuthEventsForClient(identity);
        if (storedEvents == null || storedEvents.size() == 0) {
            return;
        }

        for (AuthenticationPrintEventManager.AuthPrintEvent authEvent : storedEvents) {
            synchronized (authEvent) {
                // Only events still waiting are cancelled. Ones already authenticated keep
                // printing.
                if (authEvent.getAuthenticatedUser() == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Canceling event pending authentication: " + authEvent);
                    }
                    // The job is cancelled when its client next polls processPrintEvent, which
                    // then returns CANCEL.
                    authEvent.setCancelled(true);
                }
            }
        }
    }

    private List<AuthenticationPrintEventManager.AuthPrintEvent> getAuthEventsForClient(
            ClientIdentity identity) {

        // there are settings that control if matches on netbios should be done (truncated/full)
        boolean allowMatchOnTruncMachine =
                getConfigManager().getBoolean("client.allow-match-on-truncated-netbios-machine");
        boolean allowMatchMachine = getConfigManager().getBoolean("client.allow-match-on-machine");

        List<AuthenticationPrintEventManager.AuthPrintEvent> storedEvents =
                _storedEventHolder.getStoredEventsForClient(identity, false, true, allowMatchMachine,
                        allowMatchOnTruncMachine);

        return storedEvents;
    }

    @Override
    public void removePrintEvent(String printEventID) {
        AuthPrintEvent storedEvent =
                _storedEventHolder.getStoredEventByEventID(printEventID);
        // An unknown ID is ignored.
        if (storedEvent != null) {
            _storedEventHolder.removeEvent(storedEvent);
        }
    }

    @Override
    public List<AuthPrintEvent> getEventsForClient(ClientIdentity identity) {
        List<AuthenticationPrintEventManager.AuthPrintEvent> storedEvents =
                getAuthEventsForClient(identity);
        // Callers always get a list, empty when nothing matches.
        if (storedEvents == null) {
            storedEvents = Collections.emptyList();
        }
        return storedEvents;
    }

    /**
     * @return the accountManager
     */
    public AccountManager getAccountManager() {
        return _accountManager;
    }

    /**
     * @param accountManager the accountManager to set
     */
    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    /**
     * @return the clientManager
     */
    public ClientManager getClientManager() {
        return _clientManager;
    }

    /**
     * @param clientManager the clientManager to set
     */
    public void setClientManager(ClientManager clientManager) {
        _clientManager = clientManager;
    }

    /**
     * @return the configManager
     */
    public ConfigManager getConfigManager() {
        return _configManager;
    }

    /**
     * @param configManager the configManager to set
     */
    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    /**
     * @return the printerManager
     */
    public PrinterManager getPrinterManager() {
        return _printerManager;
    }

    /**
     * @param printerManager the printerManager to set
     */
    public void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    /**
     * @return the userManager
     */
    public UserManager getUserManager() {
        return _userManager;
    }

    /**
     * @param userManager the userManager to set
     */
    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    /**
     * @return the recentActivityLogManager
     */
    public RecentActivityLogManager getRecentActivityLogManager() {
        return _recentActivityLogManager;
    }

    /**
     * @param recentActivityLogManager the recentActivityLogManager to set
     */
    public void setRecentActivityLogManager(RecentActivityLogManager recentActivityLogManager) {
        _recentActivityLogManager = recentActivityLogManager;
    }
}
