/*
 * Serves the user-client RPC calls on the server. Each entry point turns the caller's network user
 * name, machine name and reported IP addresses into a ClientIdentity, then reads or changes the
 * matching ClientSession. getPendingActions long-polls through waitForPendingActions and returns
 * ClientAction names. The client then fetches the matching data through getUserMessages,
 * getPendingPrintJobs, getClientDialogs or the balance calls. Print-job popups run from
 * getPrintJobPopupConfig to updatePendingPrintJob, which parses the reply, checks the job owner's
 * attributes and picks the account to charge. User lookups share one per-IP rate limiter, keyed on
 * the remote address stored for the current RPC thread.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.common.ChargeToAccountType;
import biz.brarorex.pcng.common.ClientAction;
import biz.brarorex.pcng.common.ClientPopupInfo;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.ClientPrintPopupConfig;
import biz.brarorex.pcng.common.UserDetails;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogRequestWithJobInfo;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.RandomTime;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.concurrent.KeyedRateLimiter;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.ServiceException;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ClientApiHelper {

    private static final Logger logger = LoggerFactory.getLogger(ClientApiHelper.class);

    /**
     * Fallback text thrown when the "other user" authentication fails and the authentication
     * response carries no error text of its own.
     */
    public static final String AUTH_ERROR = "An authentication error has occurred.";

    private final UserManager userManager;
    private final ConfigManager configManager;
    private final CreditUtilities creditUtilities;
    private final ClientManager clientManager;
    private final UserPrintEventManager userPrintEventManager;
    private final AuthenticationPrintEventManager authenticationPrintEventManager;
    private final PrinterManager printerManager;
    private final AccountManager accountManager;
    private final ApplicationLogManager applicationLogManager;
    private final AuthenticationManager authenticationManager;
    private final CreditSourceManager creditSourceManager;
    private final UserCoordinator userCoordinator;

    /**
     * Counts unsuccessful user lookups per remote IP. It is null when the configured per-minute
     * limit is zero or less, and then isAtRateLimit and recordRateLimitedAction do nothing.
     */
    private final KeyedRateLimiter securityRateLimiter;
    /**
     * Limits the application-log entry about an exceeded rate limit to one per IP per five
     * minutes. The plain logger warning in logAPILimitWarning is still written on every hit.
     */
    private final KeyedRateLimiter securityWarningRateLimiter = new KeyedRateLimiter(1, 5, TimeUnit.MINUTES);
    /**
     * Set once the old-client scripting warning has gone to the application log, so later polls
     * only write the plain logger warning. It is volatile so the change is seen across RPC
     * threads.
     */
    private volatile boolean _loggedOldClientForScriptingWarning;

    /**
     * Spring injects every collaborator. The only work beyond storing them is building the
     * security rate limiter from configuration.
     */
    @Autowired
    public ClientApiHelper(UserManager userManager, ConfigManager configManager, CreditUtilities creditUtilities,
                           ClientManager clientManager, UserPrintEventManager userPrintEventManager,
                           AuthenticationPrintEventManager authenticationPrintEventManager, PrinterManager printerManager,
                           AccountManager accountManager, ApplicationLogManager applicationLogManager,
                           AuthenticationManager authenticationManager, CreditSourceManager creditSourceManager,
                           UserCoordinator userCoordinator) {
        this.userManager = userManager;
        this.configManager = configManager;
        this.creditUtilities = creditUtilities;
        this.clientManager = clientManager;
        this.userPrintEventManager = userPrintEventManager;
        this.authenticationPrintEventManager = authenticationPrintEventManager;
        this.printerManager = printerManager;
        this.accountManager = accountManager;
        this.applicationLogManager = applicationLogManager;
        this.authenticationManager = authenticationManager;
        this.creditSourceManager = creditSourceManager;
        this.userCoordinator = userCoordinator;

        // With the default of 20 the limiter allows 20 recorded misses per IP in any 60 seconds. A
        // configured 0 or negative value leaves securityRateLimiter null and switches rate
        // limiting off.
        int rateLimit = configManager.getIntegerWithDefault("user.security.ip-rate-limit-per-min", 20);
        if (rateLimit > 0) {
            securityRateLimiter = new KeyedRateLimiter(rateLimit, 60, TimeUnit.SECONDS);
        } else {
            securityRateLimiter = null;
        }
    }

    public boolean clearAuthentication(String networkUserName, String machineName, String ipAddress) {
        // The session's authentication is dropped first, then the client manager is told, then
        // pending print events are cancelled. The method always returns true once these calls
        // complete.
        ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
        session.clearAuthentication(false);

        // Sessions whose machine name is WEB_CLIENT skip the client-manager step. For every other
        // machine the authentication is also cleared there.
        if (!machineName.equals("WEB_CLIENT")) {
            clientManager.clearAuthenticationFromClient(session);
        }

        // Cancel any print events of this client that are still waiting for authentication.
        authenticationPrintEventManager.cancelAllPendingPrintEventsPendingAuthenticationFromClient(session.getIdentity());
        return true;
    }

    public ClientSession getClientSession(String networkUserName, String machineName, String clientIpAddressesIn) {
        // Every public RPC method here starts from this lookup, so the rules for alias mapping and
        // IP substitution live only in getClientIdentity.
        ClientIdentity identity = getClientIdentity(networkUserName, machineName, clientIpAddressesIn);
        ClientSession session = clientManager.getClientSession(identity);
        logger.debug("getClientSession: {}", session);
        return session;
    }

    public ClientIdentity getClientIdentity(String networkUserName, String machineName, String clientIpAddressesIn) {
        String userName = lookupAliasAndNormaliseNetworkUserName(networkUserName);
        ClientIdentity identity = ClientIdentity.create(userName, machineName, clientIpAddressesIn);
        logger.debug("getClientIdentity: {}", identity);
        // Unless the configuration trusts client-reported addresses, the actual address of the RPC
        // call is folded into the identity with withIpAddress. If that changes the identity, the
        // reported list did not contain the real address, and only a debug line is written. A
        // blank or missing remote IP leaves the reported identity as it was.
        if (!configManager.getBoolean("client.use-ip-reported-by-client")) {
            String remoteIP = getRemoteIP();
            if (StringUtils.isNotBlank(remoteIP)) {
                ClientIdentity newIdentity = identity.withIpAddress(remoteIP);
                if (!identity.equals(newIdentity)){
                    identity = newIdentity;
                    logger.debug("Client reported IPs: {} which did not include actual IP: {}. Possible NAT in use.", clientIpAddressesIn, remoteIP);
                }
            }
        }
        return identity;
    }

    public String lookupAliasAndNormaliseNetworkUserName(String networkUserName) {
        // Aliases are resolved before normalising, so normalisation applies to the real user name.
        // A null result means no alias exists, and the given name is normalised as is.
        String mappedUsername = userManager.aliasToUsername(networkUserName);
        if (mappedUsername != null) {
            networkUserName = mappedUsername;
        }
        return userManager.normaliseNetworkUsername(networkUserName);
    }

    @Nullable
    public String getRemoteIP() {
        // Reads the caller address that the RPC layer stored for the current thread. The value may
        // be null, and every caller here treats null or empty as "no IP known".
        return (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
    }

    public Vector<String> getPendingActions(String networkUserName, String machineName, String ipAddress, int clientTimeoutSecs, int actionInfoLevel) {
        // Returns the names of the ClientAction values the client should act on. An empty list
        // means nothing is pending after the wait.
        Vector<String> actions = new Vector<>(2);

        Continuation continuation = Continuation.activeForThread();
        // An expired continuation means this request was already suspended and its wait ran out.
        // The method returns the empty list at once instead of waiting a second time.
        if (continuation != null && continuation.isExpired()) {
            logger.debug("Short circuit getPendingActions, continuation expired after {}s timeout: {}", clientTimeoutSecs, continuation);
            return actions;
        }

        ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
        logger.debug("getPendingActions({})", session.getIdentity());

        // Blocks or suspends until the session has actions or the wait time passes. The checks
        // below then read whatever is pending, which may be nothing.
        waitForPendingActions(session, clientTimeoutSecs);
        if (session.hasJobRequiringAccountSelection()) {
            actions.add(ClientAction.PrintJobs.name());
        }
        if (session.hasPendingMessages()) {
            actions.add(ClientAction.UserMessages.name());
        }
        if (session.requiresBalanceRefresh()) {
            logger.debug("Balance update for: Session of identity {}", session.getIdentity());
            actions.add(ClientAction.BalanceUpdate.name());
        }
        // Unlike the checks above, the expiry and authentication-request flags are cleared as soon
        // as they are reported. Each is therefore sent in exactly one poll.
        if (session.isNotifyOfAuthenticationExpiry()) {
            actions.add(ClientAction.AuthenticationExpired.name());
            session.setNotifyOfAuthenticationExpiry(false);
        }

        if (session.isAuthenticationRequested()) {
            actions.add(ClientAction.AuthenticationRequested.name());
            session.setAuthenticationRequested(false);
        }

        if (session.hasPendingDialogRequests()) {
            // A client reporting actionInfoLevel 0 or less cannot take dialog requests. Its
            // pending dialogs are flagged as sent instead of offered, so they are not raised again
            // for it.
            if (actionInfoLevel <= 0) {
                logger.warn("Detected old version of user client that does not support advanced scripting. Please upgrade the user client software to a recent version.");
                session.flagPendingDialogRequestsAsSent();
                // The application-log warning is written only on the first such poll for this
                // instance. The plain logger warning above is written every time.
                if (!_loggedOldClientForScriptingWarning) {
                    doAppLogWarn("old-client-for-scripting");
                    _loggedOldClientForScriptingWarning = true;
                }
            } else {
                actions.add(ClientAction.DialogRequest.name());
            }
        }

        if (!actions.isEmpty()) {
            logger.debug("Got actions for: {}: {}", session.getIdentity(), actions);
        }

        // When a balance update is the only action, restart the balance refresh timer.
        if (configManager.getBooleanWithDefault("client.config.balance-refresh-reset-on-notify", true) &&
                actions.size() == 1 && actions.contains(ClientAction.BalanceUpdate.name())) {

            // The timer is restarted from the configured interval, with jitter 0.2 passed to
            // RandomTime, the same way getUserBalance restarts it.
            int balanceRefreshMins = configManager.getInteger("client.config.balance-refresh-mins");
            logger.debug("Client balance refresh every: {} mins", balanceRefreshMins);
            session.resetBalanceRefreshTimer(RandomTime.durationWithJitter(Duration.ofMinutes(balanceRefreshMins), 0.2));
        }

        return actions;
    }

    public void waitForPendingActions(ClientSession session, int clientTimeoutSecs) {
        // The minimum keeps the wait window positive. At 15 seconds the wait falls between 5 and
        // 10 seconds; at 60 it falls between 50 and 55.
        Preconditions.checkArgument(clientTimeoutSecs >= 15, "Client timeout below minimum of 15 seconds");

        // Wait a random time between 10 and 5 seconds short of the client timeout, so the reply arrives
        // before the client gives up.
        Duration waitTime = RandomTime.durationBetween(
                Duration.ofSeconds(clientTimeoutSecs - 10), Duration.ofSeconds(clientTimeoutSecs - 5));

        // The pending-actions check and the setup of the wait happen under the session's monitor.
        // They form one step for any other code that synchronizes on the same session object.
        synchronized (session) {
            if (!session.hasPendingActions()) {
                logger.debug("waitForPendingActions will wait up to {}s", waitTime.getSeconds());

                Continuation continuation = Continuation.activeForThread();
                // With a continuation the request is suspended instead of holding the thread. The
                // registered notifier unregisters itself before resuming, so it fires at most once
                // per wait.
                if (continuation != null) {
                    session.setNewActionNotifier(() -> {
                        session.setNewActionNotifier(null);
                        continuation.resume();
                    });
                    // getSeconds truncates, so a random wait of 7.8 seconds suspends for 7.
                    // Without a continuation, the blocking wait below uses the full millisecond
                    // value.
                    continuation.suspend(waitTime.getSeconds());
                } else {
                    session.waitForNewActions(waitTime.toMillis(), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    public void doAppLogWarn(String key, String... args) {
        // Keys are prefixed to match the message bundle, so "old-client-for-scripting" is logged
        // under "ClientRPCHandler.old-client-for-scripting". The args fill that message.
        applicationLogManager.logWarn(getClass(), "ClientRPCHandler." + key, args);
    }

    @Transactional
    public String getUserBalance(String networkUserName, String machineName, String ipAddress, String userName) {
        // An explicit balance fetch restarts the session's refresh timer the same way
        // getPendingActions does. It then returns the formatted balance, or an empty string when
        // no user matches.
        ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
        int balanceRefreshMins = configManager.getInteger("client.config.balance-refresh-mins");
        session.resetBalanceRefreshTimer(RandomTime.durationWithJitter(Duration.ofMinutes(balanceRefreshMins), 0.2));
        String balStr = getUserBalanceString(userName);
        logger.debug("Balance: {} RefreshInMins: {} for: {}", balStr, balanceRefreshMins, session.getIdentity());
        return balStr;
    }

    @Nullable
    public User getUserWithRateLimit(String userName, String apiName) {
        // Refuses the call with a ServiceException when the caller's IP is already at its limit.
        // Only a lookup that finds no user takes a permit, so repeated misses from one IP reach
        // the limit while found users never count.
        errorIfAtRateLimit(apiName);

        User u = userManager.getUser(userName);
        if (u == null) {
            recordRateLimitedAction(apiName);
        }
        return u;
    }

    public void errorIfAtRateLimit(String apiName) {
        // The exception text is fixed and does not include apiName; the name appears only in the
        // logged warnings.
        if (isAtRateLimit(apiName)) {
            throw new ServiceException("User authentication rate limit exceeded");
        }
    }

    public void recordRateLimitedAction(String apiName) {
        // Nothing is counted when limiting is off or the call has no remote IP.
        if (securityRateLimiter == null) {
            return;
        }

        String remoteIP = getRemoteIP();
        if (StringUtils.isEmpty(remoteIP)) {
            return;
        }

        // One permit is taken for the IP. When none is left, only a warning is logged here; the
        // rejection happens on the next isAtRateLimit check.
        if (!securityRateLimiter.tryAcquire(remoteIP)) {
            logAPILimitWarning(remoteIP, apiName);
        }
    }

    public boolean isAtRateLimit(String apiName) {
        // Only checks the limit and never takes a permit. Without a limiter or a remote IP it
        // reports false.
        if (securityRateLimiter == null) {
            return false;
        }

        String remoteIP = getRemoteIP();
        if (StringUtils.isEmpty(remoteIP)) {
            return false;
        }

        if (securityRateLimiter.isAtLimit(remoteIP)) {
            logAPILimitWarning(remoteIP, apiName);
            return true;
        }
        return false;
    }

    @Transactional
    public Hashtable<String, Object> getUserDetails(String networkUserName, String machineName, String ipAddress, String userNameOrId, boolean lookupId) {
        final String API = "getUserDetails";
        // The input is first alias-mapped and normalised and looked up as a user name. Only when
        // that finds nothing and lookupId is true is the raw, unnormalised input tried as a card
        // number.
        errorIfAtRateLimit(API);

        String normalizedUserName = lookupAliasAndNormaliseNetworkUserName(userNameOrId);
        User user = userManager.getUser(normalizedUserName);
        if (user == null && lookupId) {
            user = userManager.getUserByCardNumber(userNameOrId);
        }

        // A miss by both name and card counts toward the rate limit and returns an empty table
        // rather than null.
        if (user == null) {
            recordRateLimitedAction(API);
            return new Hashtable<>(0);
        }

        // The external balance is synced first, so the returned table holds user name, full name
        // and a total balance formatted in the server's default locale.
        double balance = syncExternalDatabaseAndGetTotalBalance(user);
        String balanceStr = creditUtilities.formatBalance(balance, Locale.getDefault());
        return new UserDetails(user.getUserName(), user.getFullName(), balanceStr).toHashtable();
    }

    public Vector<String> getUserMessages(String networkUserName, String machineName, String ipAddress) {
        ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
        logger.debug("getUserMessages({})", session.getIdentity());
        // Messages are taken and cleared from the session in one call, so each message is
        // delivered once. A non-empty list is copied into the returned Vector.
        List<String> msgStrs = session.getAndClearPendingMessages();
        if (msgStrs.isEmpty()) {
            return new Vector<>(0);
        } else {
            return new Vector<>(msgStrs);
        }
    }

    public Vector<Hashtable<String, Object>> getPendingPrintJobs(String networkUserName, String machineName, String ipAddress) {
        ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
        // Each pending event id is turned into a job summary for the account-selection popup.
        List<String> pendingEvents = session.getJobsRequiringAccountSelection();
        Vector<Hashtable<String, Object>> result = new Vector<>(pendingEvents.size());
        for (String eventId : pendingEvents) {
            PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(eventId);
            // An event that can no longer be fetched is removed from the session's pending list,
            // so later calls skip it. It is left out of the result.
            if (event == null) {
                logger.debug("Unable to fetch print event matching print id: {}", eventId);
                session.removeJobRequiringAccountSelection(eventId);
                continue;
            }
            ClientPrintJob clientJob = createClientJobFromPrintEvent(event);
            result.add(clientJob.convertToHashtable());
        }

        // The logged count and ids are those read at the start, including any ids removed in the
        // loop.
        logger.debug("Reporting {} to {} pending events: {}", pendingEvents.size(), session.getIdentity(), pendingEvents);

        return result;
    }

    public ClientPrintJob createClientJobFromPrintEvent(PrintEvent event) {
        ClientPrintJob clientJob = new ClientPrintJob();
        clientJob.setJobId(event.getEventID());
        clientJob.setDocumentName(event.getDocumentName());
        clientJob.setPrinterName(event.getPrinterName());
        clientJob.setServerName(event.getServerName());
        clientJob.setPreNotification(event.isPreNotification());

        // The cost is shown only when the show-document-cost setting is on; otherwise the cost
        // string is empty.
        boolean showDocumentCost = configManager.getBoolean("client.config.show-document-cost");
        // A pre-notification job has no final cost yet, so it gets "..." (or an empty string) and
        // 0 pages. Its colour pages stay at the ClientPrintJob default.
        if (event.isPreNotification()) {
            clientJob.setFormattedCost(showDocumentCost ? "..." : "");
            clientJob.setTotalPages(0);
        } else {
            // Finished jobs get the cost formatted in the server's default locale, plus the real
            // page counts.
            clientJob.setFormattedCost(showDocumentCost ? creditUtilities.formatCost(event.getCost(), Locale.getDefault()) : "");
            clientJob.setTotalPages(event.getTotalPages());
            if (event.isColorPagesEstimated()) {
                // Use -1 colour pages for an estimate
                clientJob.setColorPages(-1);
            } else {
                clientJob.setColorPages(event.getTotalColorPages());
            }
        }
        return clientJob;
    }

    public Hashtable<String, Object> getPrintJobPopupConfig(String networkUserName, String machineName, String ipAddress, String jobId) {
        ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
        // Starts from the ClientPrintPopupConfig defaults. Those defaults are returned unchanged
        // when the job's owner cannot be found.
        ClientPrintPopupConfig config = new ClientPrintPopupConfig();

        User user = null;
        String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
        if (StringUtils.isNotBlank(printedByUserName)) {
            user = userManager.getUser(printedByUserName);
        }
        if (user != null) {
            Attributes<UserAttribute> attr = user.getAttributes();
            // The popup follows the owner's print-account-selection-mode attribute. An unset mode
            // counts as AUTO_CHARGE_TO_PERSONAL_ACCOUNT.
            PrintAccountSelectionModeEnum mode = attr.getEnum("print-account-selection-mode",
                    PrintAccountSelectionModeEnum.class,
                    PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

            // Both personal-account modes get a confirmation popup offering only the personal
            // account.
            if (mode == PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION ||
                    mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) {

                config.setPopupType(ClientPrintPopupConfig.PopupType.Confirmation);
                config.setCanChargeToPersonalAccount(true);
                config.setCanChargeToAccountFromList(false);
                config.setCanChargeToAccountWithPin(false);
                config.setCanChargeToOtherUser(false);
            } else if (mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                // The advanced popup always allows list and PIN selection and never other users.
                // The personal account follows its attribute, which defaults to allowed.
                config.setPopupType(ClientPrintPopupConfig.PopupType.Advanced);

                boolean b = attr.getBoolean("can-charge-printing-to-personal-account", true);
                config.setCanChargeToPersonalAccount(b);
                config.setCanChargeToAccountFromList(true);
                config.setCanChargeToAccountWithPin(true);
                config.setCanChargeToOtherUser(false);

                // Selecting an account charges the shared account only when the attribute is
                // exactly SHARED. An unset attribute counts as SHARED, and any other stored value
                // turns this off.
                String s = attr.getString("select-account-charge-action").orElse("SHARED");
                config.setChargeSharedAccountWhenSelected(StringUtils.equals(s, "SHARED"));

                // Whether a charge rate must be chosen comes from the attributes of the printer
                // the job went to. If the event or the printer is not found, the flag keeps its
                // default.
                PrintEvent pe = userPrintEventManager.getPrintEventRequiringAccountPopupById(jobId);
                if (pe != null) {
                    Printer p = printerManager.findPrinter(pe.getServerName(), pe.getPrinterName());
                    if (p != null) {
                        config.setUserMustSelectChargeRate(p.getAttributes().getBoolean("charge-rates.user-must-select", false));
                    }
                }
            } else if (mode == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP) {
                // Manager mode sets only the popup type; every charge option keeps its default.
                config.setPopupType(ClientPrintPopupConfig.PopupType.Manager);
            } else {
                // Any other mode gets the standard popup, with each option taken from its own user
                // attribute. The personal account defaults to allowed; list, PIN and other-user
                // charging default to off.
                config.setPopupType(ClientPrintPopupConfig.PopupType.Standard);

                boolean b = attr.getBoolean("can-charge-printing-to-personal-account", true);
                config.setCanChargeToPersonalAccount(b);

                b = attr.getBoolean("can-charge-printing-to-account-from-list", false);
                config.setCanChargeToAccountFromList(b);

                b = attr.getBoolean("can-charge-printing-to-account-with-pin", false);
                config.setCanChargeToAccountWithPin(b);

                b = attr.getBoolean("can-charge-printing-to-other-users", false);
                config.setCanChargeToOtherUser(b);

                String s = attr.getString("select-account-charge-action").orElse("SHARED");
                config.setChargeSharedAccountWhenSelected(StringUtils.equals(s, "SHARED"));
            }

            logger.debug("Got print popup config for client {} for jobID {}. Popup config: {}",
                            session.getIdentity(), jobId, config);
        } else {
            logger.debug("Cannot find the user: {} for client {} JobId: {}. Just returning default popup config.",
                    printedByUserName, session.getIdentity(), jobId);
            // Default value for config would be sent back
        }

        return config.convertToHashtable();
    }

    public Object[] updatePendingPrintJob(String networkUserName, String machineName, String ipAddress, String jobId, boolean cancelPrint,
                                          Hashtable<String, Object> params) {
        // Returns success, allowRetry and an error message, in that order. Errors thrown anywhere
        // outside the inner popup handling are logged and rethrown as a ServiceException naming
        // the exception class.
        try {
            boolean success = true;
            boolean allowRetry = true;
            String errorMessage = "";

            ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

            // Only the parameter names are logged, as the values may hold a password.
            logger.debug("updatePendingPrintJob({}, eventID={}, cancel={}, params={})", session.getIdentity(), jobId, cancelPrint,
                    params == null ? null : params.keySet());

            String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
            User printedByUser = null;
            if (StringUtils.isNotBlank(printedByUserName)) {
                printedByUser = userManager.getUser(printedByUserName);
            }

            // A job whose owner cannot be found, for example an unknown or finished job, is
            // reported as success with retry off, so nothing is retried for it.
            if (printedByUser == null) {
                logger.debug("Cannot update job: {} the job cannot be found for client: {}", jobId, session.getIdentity());
                success = true;
                allowRetry = false;
            } else if (cancelPrint) {
                // Cancelling always reports success with retry allowed, provided the cancel call
                // does not throw.
                userPrintEventManager.cancelPrintEventFromClient(session, jobId);
            } else {
                try {
                    UserPrintEventManager.UpdatePrintJobResponse response = handlePrintPopupAction(jobId, params, session, printedByUser);
                    // A refused update from the event manager is final: the client gets the
                    // manager's error message with retry off.
                    if (!response.isSuccess()) {
                        success = false;
                        allowRetry = false;
                        errorMessage = response.getErrorMessage();
                    }
                } catch (Exception e) {
                    success = false;
                    errorMessage = e.getMessage();
                }
            }

            return new Object[]{
                    success, // Success = true else failed
                    allowRetry, // Action not allowed so don't retry
                    errorMessage};
        } catch (Exception e) {
            logger.error("Error updating pending print job: {}", e.getMessage(), e);
            throw new ServiceException("Error occurred updating pending print job: " + e.getMessage() + " " + e.getClass().getName(), e);
        }
    }

    UserPrintEventManager.UpdatePrintJobResponse handlePrintPopupAction(final String jobId, final Hashtable<String, Object> params,
                                                                        final ClientSession session, final User printedByUser) {
        UserPrintEventManager.UpdatePrintJobResponse response;
        // Charge rates in the popup reply are reformatted before any account is chosen.
        ClientPopupInfo popupInfo = loadPopupInfo(params);

        // Manager-mode replies charge an account chosen for the user named in the popup, and that
        // name is passed to the event update. Every other type passes null for it.
        if (popupInfo.getChargeToAccountType() == ChargeToAccountType.ManagerPrint) {
            Account selectedAccount = handleManagerModePopupInfo(printedByUser, popupInfo);
            response = userPrintEventManager.updatePrintEventFromClient(session, jobId, PrintEventActionEnum.PRINT,
                    selectedAccount, popupInfo.getUserName(), popupInfo.getComment(),
                    popupInfo.getInvoice(), popupInfo.getChargeRates());
        } else {
            Account selectedAccount = handlePopupInfo(printedByUser, popupInfo);
            response = userPrintEventManager.updatePrintEventFromClient(session, jobId, PrintEventActionEnum.PRINT,
                    selectedAccount, null, popupInfo.getComment(),
                    popupInfo.getInvoice(), popupInfo.getChargeRates());
            // Only a successful non-manager charge is remembered as the owner's recent account.
            // For the personal account the remembered value is null.
            if (response.isSuccess()) {
                updatedRecentAccountSelection(selectedAccount, printedByUser);
            }
        }
        return response;
    }

    public ClientPopupInfo loadPopupInfo(Hashtable<String, Object> params) {
        ClientPopupInfo popupInfo = ClientPopupInfo.createFromRPCData(params);
        // When the reply holds no charge rates, the popup info is returned as parsed.
        if (popupInfo.getChargeRates() != null) {
            // Reformat the charge rate amounts in the US locale.
            popupInfo.setChargeRates(formatChargeRateCurrencies(popupInfo.getChargeRates()));
        }
        return popupInfo;
    }

    // Returns null for the shared account special case
    @Nullable
    public Account handleManagerModePopupInfo(User printedByUser, ClientPopupInfo popupInfo) {
        // Throws a ServiceException with a localized message for each failed check, and logs the
        // refusal to the application log first where the code does so.
        String printedByUserName = printedByUser.getUserName();
        Attributes<UserAttribute> attribs = printedByUser.getAttributes();
        PrintAccountSelectionModeEnum mode =
                attribs.getEnum("print-account-selection-mode",
                        PrintAccountSelectionModeEnum.class,
                        PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

        // Manager printing is accepted only from owners whose mode is SHOW_MANAGER_MODE_POPUP,
        // whatever type the client sent. Anyone else is logged and refused.
        if (mode != PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP) {
            doAppLogWarn("log-not-permitted", printedByUserName, popupInfo.getChargeToAccountType().name());
            throw new ServiceException(getMessage("operation-not-permitted", printedByUserName));
        }

        // The user named in the popup is looked up through the rate limiter, so unknown names
        // count against the caller's IP.
        User user = getUserWithRateLimit(popupInfo.getUserName(), "handleManagerModePopupInfo");
        if (user == null) {
            throw new ServiceException(getMessage("no-matching-username"));
        }

        Account selectedAccount;
        // A non-blank PIN takes precedence over the account id. It is matched among shared
        // accounts for the named user, not for the job owner.
        if (StringUtils.isNotBlank(popupInfo.getAccountPin())) {
            selectedAccount = creditSourceManager.getSharedAccountByFullPin(popupInfo.getAccountPin(), user);
            if (selectedAccount == null) {
                doAppLogWarn("log-invalid-account-pin", printedByUser.getUserName());
                throw new ServiceException(getMessage("no-matching-account-pin"));
            }
        } else {
            long accountId = popupInfo.getAccountId();
            // An id of 0 or less leaves selectedAccount null. That also skips the disabled check
            // further down.
            if (accountId <= 0) {
                // This is the shared account special case
                selectedAccount = null;
            } else {
                selectedAccount = accountManager.getAccountById(accountId);
                // Deleted, template and non-shared accounts are refused the same way as a missing
                // id, so only a live shared account can be chosen by id.
                if (selectedAccount == null || selectedAccount.isDeleted() || selectedAccount.isTemplateAccount()
                        || !selectedAccount.isSharedAccount()) {
                    doAppLogWarn("log-account-not-found", printedByUser.getUserName(), String.valueOf(accountId));
                    throw new ServiceException(getMessage("specified-account-not-found"));
                }
            }
        }
        // A shared account that is currently disabled is refused even after it passed the lookup
        // checks above.
        if (selectedAccount != null && selectedAccount.isSharedAccount() && selectedAccount.isCurrentlyDisabled()) {
            throw new ServiceException(getMessage("account-is-disabled"));
        }

        // The stored comment always starts with the "manager-printed-by" message for the owner. A
        // comment "Project X" becomes that message followed by " - Project X"; a blank comment
        // becomes the message alone. The change goes into popupInfo, which handlePrintPopupAction
        // then passes on.
        String newComment = StringUtils.trimToEmpty(popupInfo.getComment());
        if (StringUtils.isBlank(newComment)) {
            newComment = getMessage("manager-printed-by", printedByUserName);
        } else {
            newComment = getMessage("manager-printed-by", printedByUserName) + " - " + newComment;
        }
        popupInfo.setComment(newComment);

        return selectedAccount;
    }

    public String getMessage(String key, String... args) {
        // Uses the same "ClientRPCHandler." key prefix as doAppLogWarn, so the log and message
        // keys line up.
        return Messages.getString(getClass(), "ClientRPCHandler." + key, args);
    }

    // Returns null when charging to the personal account
    @Nullable
    public Account handlePopupInfo(User printedByUser, ClientPopupInfo popupInfo) {
        // Each charge type first checks its own permission on the job owner. A refusal is written
        // to the application log and thrown as a ServiceException with a localized message.
        String printedByUserName = printedByUser.getUserName();
        Attributes<UserAttribute> attribs = printedByUser.getAttributes();
        Account selectedAccount = null;

        ChargeToAccountType chargeToType = popupInfo.getChargeToAccountType();
        switch (chargeToType) {
            case AccountWithPin: {
                // PIN charging needs the owner's can-charge-printing-to-account-with-pin
                // attribute. The PIN is then matched among shared accounts for the owner, and no
                // match is refused.
                if (!attribs.getBoolean("can-charge-printing-to-account-with-pin", false)) {
                    doAppLogWarn("log-not-permitted", printedByUserName, chargeToType.name());
                    throw new ServiceException(getMessage("operation-not-permitted", printedByUserName));
                }

                String pin = popupInfo.getAccountPin();
                selectedAccount = creditSourceManager.getSharedAccountByFullPin(pin, printedByUser);
                if (selectedAccount == null) {
                    doAppLogWarn("log-invalid-account-pin", printedByUserName);
                    throw new ServiceException(getMessage("no-matching-account-pin"));
                }

                break;
            }
            case AccountFromList: {
                PrintAccountSelectionModeEnum mode =
                        attribs.getEnum("print-account-selection-mode",
                        PrintAccountSelectionModeEnum.class,
                        PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

                // List selection is allowed either by its own attribute or by the advanced popup
                // mode, matching what getPrintJobPopupConfig offers.
                if (attribs.getBoolean("can-charge-printing-to-account-from-list", false)
                        || mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                    long accountId = popupInfo.getAccountId();
                    selectedAccount = accountManager.getAccountById(accountId);
                    // The account must exist, must not be deleted or a template, and must be
                    // shared.
                    if (selectedAccount == null || selectedAccount.isDeleted() || selectedAccount.isTemplateAccount()
                            || !selectedAccount.isSharedAccount()) {
                        doAppLogWarn("log-account-not-found", printedByUserName, String.valueOf(accountId));
                        throw new ServiceException(getMessage("specified-account-not-found"));
                    }

                    // The owner must also have access to the account, through a shared group or a
                    // direct grant.
                    if (!userHasPermissionToChargeToAccountFromList(printedByUser, selectedAccount)) {
                        doAppLogWarn("log-account-no-permission", printedByUserName, selectedAccount.getDisplayName());
                        throw new ServiceException(getMessage("specified-account-no-permission"));
                    }
                } else {
                    doAppLogWarn("log-not-permitted", printedByUserName, chargeToType.name());
                    throw new ServiceException(getMessage("operation-not-permitted", printedByUserName));
                }
                break;
            }
            case OtherUser: {
                // Charging another user needs the owner's can-charge-printing-to-other-users
                // attribute plus a valid password for that user.
                if (!attribs.getBoolean("can-charge-printing-to-other-users", false)){
                    doAppLogWarn("log-not-permitted", printedByUserName, chargeToType.name());
                    throw new ServiceException(getMessage("operation-not-permitted", printedByUserName));
                }

                String otherUserName = popupInfo.getUserName();
                String password = popupInfo.getPassword();
                UserAuthenticationResponse authResponse = authenticationManager.authenticateUser(otherUserName, password);
                if (authResponse.isValid()) {
                    // The name returned by authentication replaces the typed one before the user
                    // is looked up.
                    otherUserName = authResponse.getRealUserName();
                    User otherUser = null;
                    try {
                        // The user record may be created here on first use. Any failure is only
                        // logged, which leaves otherUser null and leads to the does-not-exist
                        // error below.
                        UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(otherUserName);
                        if (userCreation.isUserExists()) {
                            otherUser = userManager.getUser(otherUserName);
                        }
                    } catch (Exception e) {
                        logger.error("Error creating user specified as the 'other user' in the popup", e);
                    }

                    if (otherUser == null) {
                        doAppLogWarn("log-other-user-does-not-exist", printedByUserName, otherUserName);
                        throw new ServiceException(getMessage("other-user-does-not-exist", printedByUserName));
                    }

                    // The other user's built-in account is charged. popupInfo takes that user's
                    // stored name.
                    selectedAccount = otherUser.getBuiltInUserAccount();
                    popupInfo.setUserName(otherUser.getUserName());
                } else {
                    // The authentication error text is thrown as is, and AUTH_ERROR stands in when
                    // it is blank.
                    doAppLogWarn("log-other-user-failed-auth", printedByUserName, otherUserName, authResponse.getError());
                    String errorMsg = authResponse.getError();
                    if (StringUtils.isBlank(errorMsg)) {
                        errorMsg = AUTH_ERROR;
                    }
                    throw new ServiceException(errorMsg);
                }
                break;
            }
            case PersonalAccount:
                // The personal account is represented by null.
                selectedAccount = null;
                break;
            default:
                // Types not listed above end here, including ManagerPrint, which
                // handlePrintPopupAction routes to handleManagerModePopupInfo instead.
                throw new ServiceException("Server Error: Unhandled charge to type");
        }

        // The disabled check runs once for whichever branch chose a shared account.
        if (selectedAccount != null && selectedAccount.isSharedAccount() && selectedAccount.isCurrentlyDisabled()) {
            throw new ServiceException(getMessage("account-is-disabled"));
        }

        return selectedAccount;
    }

    // Remember the account the user just selected when printing
    public void updatedRecentAccountSelection(@Nullable Account selectedAccount, @Nullable User user) {
        // A null user is ignored. A null account is passed to saveRecentAccount as is.
        if (user != null) {
            userManager.saveRecentAccount(user, selectedAccount);
        }
    }

    public List<ChargeRate> formatChargeRateCurrencies(List<ChargeRate> orig) {
        // Builds new ChargeRate objects that keep description, amount and type, and replace only
        // the display string.
        List<ChargeRate> rateList = new ArrayList<>(orig.size());
        for (ChargeRate cr : orig) {
            String formattedAmount;
            if (cr.getType() == ChargeRate.ChargeRateType.Percentage) {
                // Percentage rates are shown as their difference from 100: an amount of 85 gives a
                // delta of -15 and 110 gives +10. A delta of 0 is also prefixed with "+".
                double delta = cr.getAmount() - 100.0;
                formattedAmount = Formatter.formatNumber(delta, 1, Locale.US) + "%";
                if (delta >= 0) {
                    formattedAmount = "+" + formattedAmount;
                }
            } else {
                // Fixed amounts use the balance number format for the US locale. The "+" is added
                // only for amounts strictly above zero, so a zero amount has no sign, unlike a
                // zero percentage.
                NumberFormat balanceFormat = creditUtilities.getBalanceNumberFormat(Locale.US);
                formattedAmount = balanceFormat.format(cr.getAmount());
                if (cr.getAmount() > 0) {
                    formattedAmount = "+" + formattedAmount;
                }
            }

            // Commas are removed, so a US-formatted amount such as 1,234.50 becomes 1234.50.
            formattedAmount = formattedAmount.replace(",", "");
            rateList.add(new ChargeRate(cr.getDescription(), cr.getAmount(), formattedAmount, cr.getType()));
        }
        return rateList;
    }

    public Vector<Vector<Hashtable<String, Object>>> getClientDialogs(String networkUserName, String machineName, String ipAddress) {
        ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
        // Takes the session's pending dialogs, passing 1 to getPendingClientDialogs. Each dialog
        // is paired with a job summary built by createClientJobFromPrintEvent and serialized to
        // its own Vector.
        List<ClientSession.DialogRequestWithPrintEvent> dialogs = session.getPendingClientDialogs(1);
        Vector<Vector<Hashtable<String, Object>>> r = new Vector<>(dialogs.size());
        for (ClientSession.DialogRequestWithPrintEvent t : dialogs) {
            ClientDialogRequestWithJobInfo cdr =
                    new ClientDialogRequestWithJobInfo(t.getRequest(), createClientJobFromPrintEvent(t.getPrintEvent()));
            r.add(cdr.saveToVector());
        }
        return r;
    }

    public boolean setClientDialogResponse(String networkUserName, String machineName, String ipAddress, String printEventID, String uniqueID, Hashtable<String, Object> responseData) {
        ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
        // The response is matched by print event id and dialog id inside the session. The boolean
        // result is whatever the session returns.
        return session.setClientDialogResponse(printEventID, uniqueID, responseData);
    }

    private String getUserBalanceString(String userName) {
        // The name is alias-mapped and normalised before the rate-limited lookup. An unknown user
        // counts a miss against the caller's IP and yields an empty string.
        String normalizedUserName = lookupAliasAndNormaliseNetworkUserName(userName);
        User user = getUserWithRateLimit(normalizedUserName, "getUserBalance");
        if (user == null) {
            return "";
        }

        double balance = syncExternalDatabaseAndGetTotalBalance(user);
        return creditUtilities.formatBalance(balance, Locale.getDefault());
    }

    private double syncExternalDatabaseAndGetTotalBalance(User user) {
        // The external balance is synced before the total is read, so the total includes the
        // latest external figure.
        this.creditSourceManager.syncExternalUserAccountBalance(user, null);
        return creditSourceManager.lookUpTotalInternalAndExternalUserBalance(user);
    }

    private void logAPILimitWarning(String remoteIP, String apiName) {
        // The logger warning is written on every hit. The application-log entry is written at most
        // once per IP per five minutes.
        logger.warn("User client rate limit exceeded for call to '{}' by {}.", apiName, remoteIP);
        if (securityWarningRateLimiter.tryAcquire(remoteIP)) {
            applicationLogManager.logWarn(getClass(), "ClientRPCHandler.security-api-limit-reached", new String[]{remoteIP});
        }
    }

    private boolean userHasPermissionToChargeToAccountFromList(User user, Account account) {
        // Access is granted if any of the account's groups is the all-users group or has the same
        // id as one of the user's groups.
        List<Group> userGroups = user.getGroups();

        for (Group group : account.getGroups()) {
            if (group.isAllUsersGroup()) {
                logger.debug("Selected account is accessible to all users");
                return true;
            }

            for (Group userGroup : userGroups) {
                if (group.getId() == userGroup.getId()) {
                    logger.debug("Users group '{}' has permission to account", group.getGroupName());
                    return true;
                }
            }
        }

        // Failing the group checks, access is still granted when the user holds this shared
        // account directly, matched by account id. Otherwise the method returns false.
        for (Account userAccount : user.getAccounts()) {
            if (userAccount.isSharedAccount() && userAccount.getId() == account.getId()) {
                logger.debug("User has been granted direct access to this account");
                return true;
            }
        }

        return false;
    }

}
