/*
 * Charges users for internet usage events. processEvent validates the event and normalises its
 * user name, then skips ignored users and creates the user if needed. It prices the data and time
 * used from configuration and records a NetUsageLog against the user's accounts through
 * CreditSourceManager. After charging, it fires any low-balance notification, updates usage
 * statistics, and asks NetControlManager whether the user may keep internet access. The answer
 * goes back in a NetUseEventResponse. All collaborators are injected through setters and must be
 * set before processEvent is called.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.ChargeableEvent;
import biz.brarorex.pcng.domain.event.ChargeableEventResponse;
import biz.brarorex.pcng.domain.event.NetUseEvent;
import biz.brarorex.pcng.domain.event.NetUseEventResponse;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.NetControlManager;
import biz.brarorex.pcng.service.NetUseEventManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Standard implementation of the {@link biz.brarorex.pcng.service.NetUseEventManager} interface.
 *
 *
 * @see biz.brarorex.pcng.service.NetUseEventManager
 */
public class NetUseEventManagerImpl
        extends ServiceBase
        implements NetUseEventManager {

    private static final Log logger = LogFactory.getLog(NetUseEventManagerImpl.class);

    /**
     * Collaborators are injected by setters. ApplicationLogManager is held here but is not called
     * by the code in this class.
     */
    private UserManager _userManager;
    private ConfigManager _configManager;
    private AccountManager _accountManager;
    private ApplicationLogManager _applicationLogManager;
    private NetControlManager _netControlManager;
    private CreditSourceManager _creditSourceManager;
    private UserCoordinator _userCoordinator;

    /**
     * Default constructor.
     */
    public NetUseEventManagerImpl() {}

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.NetUseEventManager#processEvent(biz.brarorex.pcng.domain.event.ChargeableEvent)
     */
    public ChargeableEventResponse processEvent(ChargeableEvent chargeableEvent) {
        if (chargeableEvent == null) {
            throw new IllegalArgumentException("Net use event is null");
        }

        // Only NetUseEvent instances can be priced. Any other ChargeableEvent is rejected with an
        // exception rather than ignored.
        if (! (chargeableEvent instanceof NetUseEvent)) {
            throw new IllegalArgumentException("Expected a NetUseEvent.  Got: " + chargeableEvent.getClass().getName());
        }

        // Downcast back to a net use event.
        NetUseEvent event = (NetUseEvent) chargeableEvent;
        // Allow future access by default.
        NetUseEventResponse response = new NetUseEventResponse();
        // Access stays allowed unless a successful charge below finds the user out of credit.
        // Invalid events, ignored users and missing users all return this default.
        response.setDenyFutureAccess(false);

        // An invalid event is logged and answered, not thrown, so the sender is not disrupted.
        if (!isValid(event)) {
            logger.error("Invalid NetUseEvent received: " + event);
        } else {
            // The normalised name is written back into the event, so every later lookup and log
            // entry uses the same form.
            event.setAssociatedUser(getNormalisedUserName(event.getAssociatedUser()));
            // Ignored users are neither charged nor denied.
            if (getNetControlManager().isIgnoredUser(event.getAssociatedUser())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignoring net usage for ignored user: " + event.getAssociatedUser());
                }
            } else {
                // Make sure we create the user
                UserManagerImpl.UserCreationEnum userCreation = getUserCoordinator().createUserIfRequired(
                        event.getAssociatedUser());

                // When the user could not be created, nothing is charged and access remains
                // allowed.
                if (!userCreation.isUserExists()) {
                    // User does not exist.  Cannot book to an account
                } else {

                    // Calculate the cost of the Internet use event
                    double costPerMb = getConfigManager().getDouble("net.cost.per-megabyte");
                    boolean chargeForSent = getConfigManager().getBoolean("net.cost.charge-for-sent-data");
                    boolean chargeForCached = getConfigManager().getBoolean("net.cost.charge-for-cached-data");
                    // Data charged is received, plus sent if enabled, minus cached if cached data
                    // is free. Example: 10 MB received, 2 sent, 3 cached with both options set
                    // that way gives 9 MB; at 0.05 per MB that costs 0.45.
                    double totalData = event.getMegabytesReceived();
                    if (chargeForSent) {
                        totalData += event.getMegabytesSent();
                    }
                    if (!chargeForCached) {
                        totalData -= event.getCachedMegabytesReceived();
                        // Clamps at zero in case the cached figure exceeds the total.
                        if (totalData < 0) {
                            totalData = 0;
                        }
                    }
                    double dataCost = costPerMb * totalData;

                    if (logger.isDebugEnabled()) {
                        logger.debug("Internet data cost calculated as: " + Double.toString(dataCost));
                    }

                    double costPerInterval = getConfigManager().getDouble("net.cost.per-interval");
                    int timeInterval = getConfigManager().getInteger("net.cost.time-interval-seconds");
                    double timeCost = 0;
                    if (costPerInterval > 0) {
                        // Hours are converted to seconds and divided by the interval length, with
                        // no rounding. Example: 0.5 h is 1800 s; with 600 s intervals at 0.10
                        // each, the time cost is 0.30.
                        timeCost = costPerInterval * (event.getHoursUsed() * 60 * 60) / timeInterval;

                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Internet time cost calculated as: " + Double.toString(timeCost));
                    }
                    // The event keeps the full computed cost even if the logged charge is capped
                    // below.
                    event.setCost(dataCost + timeCost);

                    User u = getUserManager().getUser(event.getAssociatedUser());


                    // Setup the internet use log entry.
                    NetUsageLog log = new NetUsageLog();
                    log.setUsedByUser(u);
                    log.setUsageCost(event.getCost());
                    log.setUsageDate(event.getEventTime());

                    // Get the date for day only
                    log.setUsageDay(DateTimeUtils.truncateTime(event.getEventTime()));
                    log.setMegabytesReceived(event.getMegabytesReceived());
                    log.setMegabytesSent(event.getMegabytesSent());
                    log.setCachedMegabytesReceived(event.getCachedMegabytesReceived());
                    log.setHoursUsed(event.getHoursUsed());

                    // The user's accounts are fetched once and reused for the sync, the charge and
                    // both balance readings.
                    List<Account> accountsToCharge = getAccountManager().getUserAccounts(u);
                    // When charging an account, sync external balances to become more correct
                    getCreditSourceManager().syncExternalUserAccountBalanceFromAccounts(accountsToCharge, null);

                    // The balance is read before charging so the low-balance check can see whether
                    // a threshold was crossed.
                    double initialBalance = getAccountManager().getTotalBalance(accountsToCharge);
                    double availableCredit = getAccountManager().getAvailableCredit(accountsToCharge);
                    // For restricted users, when negative balances are disallowed, the charge is
                    // capped at the available credit. Example: available 0.20 and cost 0.75 gives
                    // a logged charge of 0.20.
                    if (!getConfigManager().getBoolean("net.allow-balances-to-go-negative") &&
                            u.getBuiltInUserAccount().isRestricted() &&
                            availableCredit <= log.getUsageCost()) {
                        log.setUsageCost(availableCredit);
                    }

                    // The charge posts the log's usage cost, which may be the capped value, not
                    // event.getCost().
                    getCreditSourceManager().chargeForUsage(accountsToCharge, log);

                    double balanceAfter = getAccountManager().getTotalBalance(accountsToCharge);
                    // Attempt to send a low balance border warning to the user if a border was crossed
                    // with this transaction
                    Map<String,Object> notificationData = new HashMap<String,Object>();
                    notificationData.put("user", u.getUserName());
                    notificationData.put("date", event.getEventTime());
                    // The notification reports the uncapped event cost alongside the real
                    // post-charge balance.
                    notificationData.put("cost", event.getCost());
                    notificationData.put("balance", balanceAfter);
                    getAccountManager().sendLowBalanceNotificationIfRequired(
                            initialBalance, balanceAfter, accountsToCharge, u, null, null,
                            notificationData);

                    // Update the internet statistics for this user.
                    u.getNetStatistics().recordUseStatistics(event.getMegabytesReceived(), event.getHoursUsed());

                    // Set the user's last activity to now
                    u.setLastUserActivity(new Date());

                    // Access is checked after the charge, so the event that uses up the last
                    // credit already denies the next request.
                    response.setDenyFutureAccess(!getNetControlManager().isUserAllowedNetAccess(u));
                }
            }
        }

        return response;
    }

    /**
     * Decodes only %20 and %5c. Lowercasing first means %5C also matches. Example:
     * "DOMAIN%5CJohn%20Smith" becomes "domain\john smith" before UserManager normalisation.
     */
    private String getNormalisedUserName(String userName) {
        String s = StringUtils.trimToEmpty(userName).toLowerCase();
        s = s.replace("%20", " ").replace("%5c", "\\").trim();

        return getUserManager().normaliseNetworkUsername(s);
    }

    /**
     * Determine if the Internet use event is proessable.
     */
    private boolean isValid(NetUseEvent event) {
        // Negative usage figures would produce negative costs. The cached megabytes value is not
        // checked here.
        if (event.getHoursUsed() < 0) {
            return false;
        }

        if (event.getMegabytesReceived() < 0) {
            return false;
        }

        if (event.getMegabytesSent() < 0) {
            return false;
        }
        
        if (StringUtils.isBlank(event.getAssociatedUser())) {
            return false;
        }

        // The event time is required for the usage date and the day bucket of the log.
        if (event.getEventTime() == null) {
            return false;
        }

        return true;
    }

    //// Properties //////////////////////////////////////////////////////////////

    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    public NetControlManager getNetControlManager() {
        return _netControlManager;
    }

    public void setNetControlManager(NetControlManager netControlManager) {
        _netControlManager = netControlManager;
    }

    public CreditSourceManager getCreditSourceManager() {
        return _creditSourceManager;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
        _creditSourceManager = creditSourceManager;
    }

    public UserCoordinator getUserCoordinator() {
        return _userCoordinator;
    }

    /**
     * Needed by processEvent, both to check the ignored-users list and to create missing users.
     */
    public void setUserCoordinator(UserCoordinator userCoordinator) {
        _userCoordinator = userCoordinator;
    }
}
