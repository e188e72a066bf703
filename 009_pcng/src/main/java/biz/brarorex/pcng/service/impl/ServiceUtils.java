/*
 * Static helpers shared by the service implementations. User creation, internal user creation,
 * user renames and printer creation run under named locks from ServiceLocks, keyed by the user or
 * printer name. Each print job's statistics go onto its user and printer objects at once, while
 * the global totals are queued in PENDING_STATS_UPDATES and merged into configuration values by a
 * Timer that starts when the class loads and runs every ten seconds. Other helpers pick a default
 * length unit, run a single on-demand top-up plugin when a charge would be refused, count duplex
 * sheets, and work out a job's account-selection options from printer and user attributes.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ReentrantLockHelper;
import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A collection of static helper methods used by the service implementations.
 */
public final class ServiceUtils {

    private static final Log logger = LogFactory.getLog(ServiceUtils.class);
    /**
     * The config manager passed with the most recent queued update. Every merged batch is written
     * through it, so the last caller wins. It is read and written only while holding the
     * PENDING_STATS_UPDATES monitor. processPendingUpdates reads it only when the list is
     * non-empty, and every add also sets it, so it is never null at that point.
     */
    @Nullable
    private static ConfigManager _updateConfManager;
    /**
     * Global stats waiting to be merged, filled by recordGlobalPrintStatisticsAsync and drained by
     * processPendingUpdates; every access synchronizes on this list.
     */
    private static final List<PrintStats> PENDING_STATS_UPDATES = new ArrayList<>();
    /**
     * A single Timer thread runs every batch, so two batches of global updates never run at the
     * same time from this timer.
     */
    private static final Timer UPDATE_STATUS_TIMER = new Timer();
    /**
     * Used as both the initial delay and the period, so the first batch runs ten seconds after the
     * class loads and later batches run about ten seconds apart.
     */
    private static final long UPDATE_PERIOD_MILLIS = 10000;

    static {
        UPDATE_STATUS_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // An exception escaping a TimerTask ends the Timer's thread and cancels all
                    // later runs, so every Throwable is caught and logged here.
                    processPendingUpdates();
                } catch (Throwable t) {
                    // Ensure this will never die completely
                    logger.error("Error processing pending print stats. " + t.getMessage(), t);
                }
            }
        }, UPDATE_PERIOD_MILLIS, UPDATE_PERIOD_MILLIS);
    }

    /**
     * Not instantiable; every member is static.
     */
    private ServiceUtils() {
    }

    /**
     * Helper function to ensure that only a single UserManager#createUserIfRequired(...) call is made per username.
     */
    public static UserManagerImpl.UserCreationEnum createUserIfRequired(final UserManager userManager, final String userName) {
        // Same as the three-argument form with forceCreation set to false.
        return createUserIfRequired(userManager, userName, false);
    }

    /**
     * Helper function to ensure that only a single UserManager#createUserIfRequired(...) call is made per username.
     */
    public static UserManagerImpl.UserCreationEnum createUserIfRequired(
            final UserManager userManager, final String userName, final boolean forceCreation) {

        // Runs the creation under the UserCreation lock keyed by userName and returns the
        // callback's result. Concurrent calls for the same name therefore run one after another.
        return ServiceLocks.runWithLock(
                ServiceLocks.LockType.UserCreation,
                userName,
                new ReentrantLockHelper.RunnableWithResult<UserManagerImpl.UserCreationEnum>() {
            @Override
            public UserManagerImpl.UserCreationEnum run() {
                try {
                    // The thread-local flag is set only for the duration of the creation call. The
                    // finally block clears it even if creation throws, so later work on this
                    // thread does not inherit it.
                    ThreadDetails.setValue("USE_SECONDARY_DATASOURCE", true);
                    return userManager.createUserIfRequired(userName, forceCreation);
                } finally {
                    ThreadDetails.removeValue("USE_SECONDARY_DATASOURCE");
                }
            }
        });

    }
    
    /**
     * Takes the same UserCreation lock, keyed by user name, as createUserIfRequired and
     * renameUser, so internal creation for a name never overlaps those calls for that name.
     */
    public static UserManagerImpl.UserCreationEnum createInternalUser(final UserManager userManager, final String username, 
                                                      final String password) {
    	return ServiceLocks.runWithLock(ServiceLocks.LockType.UserCreation, username,
    			new ReentrantLockHelper.RunnableWithResult<UserManagerImpl.UserCreationEnum> () {

			@Override
			public UserManagerImpl.UserCreationEnum run() {
				return userManager.createInternalUser(username, password);
			}
    	});
    }

    /**
     * Helper function to ensure that only a single PrinterManager#createPrinterIfRequired(...) call is made per printer name.
     */
    public static long createPrinterIfRequired(
            final PrinterManager printerManager,
            final String serverName, final String printerName, final String location) {

        // The lock key is Printer.makeDisplayName(serverName, printerName), so calls naming the
        // same server and printer are serialized. The boxed Long from the manager is unboxed into
        // the long return value.
        return ServiceLocks.runWithLock(ServiceLocks.LockType.CreatePrinter, Printer.makeDisplayName(serverName, printerName), new ReentrantLockHelper.RunnableWithResult<Long>() {
            @Override
            public Long run() {
                return printerManager.createPrinterIfRequired(serverName, printerName, location);
            }
        });
    }

    /**
     * Helper function to ensure that only a single UserManager#renameUser(...) call is made per username.
     */
    public static synchronized void renameUser(
            final UserManager userManager,
            final String currentUserName, final String newUserName) {

        // Lock both the old and the new user name
        ServiceLocks.runWithLock(ServiceLocks.LockType.UserCreation, currentUserName, new Runnable() {

            // The old name's lock is taken first, then the new name's, and the rename runs while
            // both are held. Because the method is static synchronized, only one rename holds this
            // pair of locks at a time. So renames A to B and B to A can never each hold one name
            // while waiting for the other.
            public void run() {
                ServiceLocks.runWithLock(ServiceLocks.LockType.UserCreation, newUserName, new Runnable() {
                    public void run() {
                        userManager.renameUser(currentUserName, newUserName);
                    }
                });
            }
        });

    }

    public enum LengthUnitEnum {
        MM,
        Inches
    }
    
    /**
     * A non-blank override setting wins. A value equal to "MM" in any case gives MM, and any other
     * non-blank value, such as "cm", gives Inches. Without an override, only a locale country of
     * US or CA gives Inches. Any other country, including the empty country of a language-only
     * locale, gives MM.
     */
    public static LengthUnitEnum getDefaultLengthUnit(ConfigManager configManager, Locale locale) {
        String lengthUnit = configManager.getString("system.default-length-unit-override", null);
        
        if (StringUtils.isNotBlank(lengthUnit)) {
            return lengthUnit.equalsIgnoreCase(LengthUnitEnum.MM.name()) 
                ? LengthUnitEnum.MM : LengthUnitEnum.Inches;
        } else {
            String country = locale.getCountry();
            return (country.equals(Locale.US.getCountry()) || country.equals(Locale.CANADA.getCountry())) 
                    ? LengthUnitEnum.Inches : LengthUnitEnum.MM;
        }
    }

    /**
     * User and printer statistics are updated straight away on the objects passed in, and a null
     * user or printer is skipped. The global counters are queued whatever the nulls, and only the
     * user's rolling stats receive the cost.
     */
    public static void addPrintStatistics(
            ConfigManager configManager,
            @Nullable User user,
            @Nullable Printer printer,
            int pages,
            int sheets,
            double cost,
            int jobCount) {

        if (printer != null) {
            // Update printer stats
            printer.getPrintStatistics().addJobStatistics(pages, sheets, jobCount);

            // Update rolling stats
            printer.recordRollingJobStatistics(pages);
        }

        if (user != null) {
            // Update user stats
            user.getPrintStatistics().addJobStatistics(pages, sheets, jobCount);

            // Update rolling stats
            user.recordRollingJobStatistics(pages, sheets, cost);
        }

        // Update global print counts
        recordGlobalPrintStatisticsAsync(configManager, pages, sheets, cost);
    }

    /**
     * Queues a global statistics update. Pending updates are applied in a batch
     * by the update timer.
     */
    private static void recordGlobalPrintStatisticsAsync(ConfigManager configManager, int pages, int sheets, double cost) {

        // The stats object is built outside the lock so the critical section is just two
        // assignments.
        PrintStats stats = new PrintStats(pages, sheets, cost);
        synchronized (PENDING_STATS_UPDATES) {
            _updateConfManager = configManager;
            PENDING_STATS_UPDATES.add(stats);
        }
    }

    /**
     * Static synchronized, so it shares the ServiceUtils class monitor with renameUser; a rename
     * and a stats batch never run at the same time.
     */
    protected static synchronized void processPendingUpdates() {

        // Give the thread a name that can be identified for debugging
        String threadName = "global-print-stats-updater";
        // Renames the Timer thread on its first run; later runs see the name already set and skip
        // the call.
        if (!threadName.equals(Thread.currentThread().getName())) {
            Thread.currentThread().setName(threadName);
        }

        ConfigManager cm;
        List<PrintStats> updates = null;
        // Copies and clears the queue under its lock, so callers queueing new stats wait only for
        // the copy, not for the config reads and writes below. An empty queue returns without
        // touching configuration.
        synchronized (PENDING_STATS_UPDATES) {
            if (PENDING_STATS_UPDATES.size() == 0) {
                return;
            } else {
                cm = _updateConfManager;
                updates = new ArrayList<PrintStats>();
                updates.addAll(PENDING_STATS_UPDATES);
                PENDING_STATS_UPDATES.clear();
            }
        }

        logger.debug("Got " + updates.size() + " global print stats updates to apply.");

        // Merge pending statistical updates into something that will produce a smaller
        // number of configuration table updates (i.e. only one)

        int pages = 0;
        // Merging makes one configuration write per key per batch. For example, queued jobs of (2
        // pages, 1 sheet, 0.10), (5, 3, 0.25) and (1, 1, 0.05) become 8 pages, 5 sheets and 0.40
        // cost, applied once.
        int sheets = 0;
        double cost = 0;
        for (PrintStats printStats : updates) {
            pages += printStats.pages;
            sheets += printStats.sheets;
            cost += printStats.cost;
        }

        // Each rolling series is parsed from its stored string with its own period and size
        // argument, then has the merged total added, and is written back under the same key.
        RollingStatsUtils.RollingIntStats dayPages = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-day.pages"),
                RollingStatsUtils.Period.Daily, 40);
        RollingStatsUtils.RollingIntStats weekPages = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-week.pages"),
                RollingStatsUtils.Period.Weekly, 5);
        RollingStatsUtils.RollingIntStats monthPages = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-month.pages"),
                RollingStatsUtils.Period.Monthly, 4);
        RollingStatsUtils.RollingIntStats weekSheets = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-week.sheets"),
                RollingStatsUtils.Period.Weekly, 5);
        RollingStatsUtils.RollingIntStats monthSheets = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-month.sheets"),
                RollingStatsUtils.Period.Monthly, 4);
        RollingStatsUtils.RollingDoubleStats monthCosts = RollingStatsUtils.parseDoubleStats(cm.getString("print.stats.rolling-month.cost"),
                RollingStatsUtils.Period.Monthly, 4);

        // The same merged page total goes into the day, week and month page series; sheets and
        // cost go into their own series.
        dayPages.add(pages);
        weekPages.add(pages);
        monthPages.add(pages);
        weekSheets.add(sheets);
        monthSheets.add(sheets);
        monthCosts.add(cost);

        cm.setString("print.stats.rolling-day.pages", dayPages.serialiseToString());
        cm.setString("print.stats.rolling-week.pages", weekPages.serialiseToString());
        cm.setString("print.stats.rolling-month.pages", monthPages.serialiseToString());
        cm.setString("print.stats.rolling-week.sheets", weekSheets.serialiseToString());
        cm.setString("print.stats.rolling-month.sheets", monthSheets.serialiseToString());
        cm.setString("print.stats.rolling-month.cost", monthCosts.serialiseToString());

        // Running totals start from 0 when the key is unset and are kept as ints. Cost has a
        // rolling month series but no running total.
        cm.setInteger("print.stats.total.pages", cm.getInteger("print.stats.total.pages", 0) + pages);
        cm.setInteger("print.stats.total.sheets", cm.getInteger("print.stats.total.sheets", 0) + sheets);

        logger.debug("Completed updating global print counters");
    }


    /**
     * Attempt to perform an account top up if required. This is based on whether the charge is allowed on the accounts
     * and whether there is a single installed topup plugin.
     *
     * @param userName         - the name of the user associated with this account deduction.
     * @param accountsToCharge - the accounts where the charge should be applied (their current balances are used, which may be negative)
     * @param cost             - the cost of the usage
     * @param usageDetails     - the usage details
     */
    public static void performAccountTopupIfRequired(String userName, List<Account> accountsToCharge, double cost, Map<String, String> usageDetails, AccountManager accountManager) {

        // A null list fails with NullPointerException and an empty one with
        // IllegalArgumentException, before any plugin lookup.
        Preconditions.checkNotNull(accountsToCharge, "Accounts to charge cannot be null");
        Preconditions.checkArgument(accountsToCharge.size() > 0, "Accounts to charge cannot be empty");

        List<TopupAccountOnDemandPlugin> plugins = getPluginManager().getPlugins(TopupAccountOnDemandPlugin.class);
        // With no top-up plugin, or with more than one (which is logged as an error), no top-up is
        // attempted and the caller's charge proceeds unchanged.
        if (plugins.size() == 0) {
            // There aren't any candidates to make a topup so just return.
            return;
        }
        if (plugins.size() > 1) {
            logger.error("Only one TopupAccountOnDemandPlugin may be loaded at any one time.");
            return;
        }

        // Passes the charge as a negative adjustment; if the accounts can already take it, the
        // plugin is never called.
        if (accountManager.allowBalanceAdjustment(accountsToCharge, -cost)) {
            // The charge is allowed without a topup, so don't run the plugin
            return;
        }

        // Calculate how much extra is needed on the charged accounts
        double extraRequired = cost - accountManager.getAvailableCreditIncludeNegative(accountsToCharge);

        if (logger.isDebugEnabled()) {
            logger.debug("Extra balance required to perform transaction is : " + extraRequired);
        }

        TopupAccountOnDemandPlugin plugin = plugins.get(0);

        // Work out what type of account is being used for the charging
        // Note: we also need to get the payment account if it is a user account.

        String sharedAccountName = "";
        TopupAccountOnDemandPlugin.AccountType accountCharged;
        Account paymentAccount;
        // Only the first account decides the type. A shared first account is itself credited.
        // Otherwise the user's payment-gateway account is credited, but only when that account is
        // one of the accounts being charged.
        if (accountsToCharge.get(0).isSharedAccount()) {
            accountCharged = TopupAccountOnDemandPlugin.AccountType.SharedAccount;
            sharedAccountName = accountsToCharge.get(0).getDisplayName();
            paymentAccount = accountsToCharge.get(0);
        } else {
            accountCharged = TopupAccountOnDemandPlugin.AccountType.UserAccount;
            paymentAccount = accountManager.getUserAccount(userName, accountManager.getUserAccountTypeForPaymentGateways());
            if (paymentAccount == null || !accountsToCharge.contains(paymentAccount)) {
                // The payment account is not in the list of accounts to charge, so no topup is done
                logger.debug("Payment account is not in the accounts to charge, so do not topup. Payment account: " + paymentAccount + ", accounts to charge: " + accountsToCharge);
                return;
            }
        }

        // Now run the topup plugin
        TopupAccountOnDemandPlugin.TopupResponse response = null;
        // A plugin exception is logged and leaves response null, so a faulty plugin results in no
        // top-up rather than a failed charge.
        try {
            response = plugin.getTopup(extraRequired, userName, sharedAccountName, accountCharged, usageDetails);
        } catch (Throwable t) {
            logger.error("TopupAccountOnDemandPlugin throw an exception", t);
        }

        // And finally take action on the user's account

        if (response != null && response.getTopupAmount() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Topping up account with plugin provided topup amount: " + response.getTopupAmount() + " with comments: " + response.getTransactionComment());
            }
            accountManager.adjustBalance(paymentAccount, response.getTopupAmount(), AccountTransactionType.ADJUST_EXTERNAL, response.getTransactionComment());
        }
    }

    /**
     * Builds the usage details from the print event and charges the event's own cost.
     */
    public static void performAccountTopupIfRequired(String userName, List<Account> accountsToCharge, PrintEvent printEvent, AccountManager accountManager) {

        Map<String, String> usageDetails = constructUsageDetailsForTopup(printEvent);
        performAccountTopupIfRequired(userName, accountsToCharge, printEvent.getCost(), usageDetails, accountManager);
    }

    /**
     * In duplex mode, pages are split evenly across copies with integer division, and each copy
     * rounds up to whole sheets. For example, 10 pages and 2 copies give 5 pages per copy, 3
     * sheets per copy and 6 sheets; 7 pages and 2 copies give 3 per copy and 4 sheets. Copies of
     * zero or less count as 1. In simplex mode, sheets equal pages.
     */
    public static int calculatePrintJobSheets(final int totalPages, final int copiesIn, final boolean duplex) {
        final int totalSheets;
        if (duplex) {
            int copies = Math.max(1, copiesIn);
            int pagesPerCopy = totalPages / copies;
            int sheetsPerCopy = ((pagesPerCopy / 2) + (pagesPerCopy % 2));
            totalSheets = sheetsPerCopy * copies;
            if (logger.isDebugEnabled()) {
                logger.debug("Calculating sheets (duplex) - pages: " + totalPages + ", copies: " + copiesIn + ", sheets: " + totalSheets);
            }
        } else {
            totalSheets = totalPages;
        }
        return totalSheets;
    }

    private static Map<String, String> constructUsageDetailsForTopup(PrintEvent printEvent) {
        // Gives the top-up plugin print details as strings: usage type, completion flag, printer,
        // server, document and page count.
        Map<String, String> usageDetails = Maps.newHashMap();
        usageDetails.put("usage-type", "print");
        usageDetails.put("already-completed", Boolean.toString(printEvent.isAlreadyCompleted()));
        usageDetails.put("printer-name", printEvent.getPrinterName());
        usageDetails.put("server-name", printEvent.getServerName());
        usageDetails.put("document-name", printEvent.getDocumentName());
        usageDetails.put("pages", Integer.toString(printEvent.getTotalPages()));
        return usageDetails;
    }

    private static PluginManager getPluginManager() {
        return PluginManager.getInstance();
    }

    /**
     * Every flag starts false. Printer attributes take over only when override-user-level-settings
     * and one of the two no-popup flags are set, and for the shared flag only when the shared id
     * is valid. Otherwise the user's configured mode decides. A mode matching none of the branches
     * leaves the options as set so far. A default shared account is added only for the two popup
     * modes.
     */
    public static PrintAccountSelectionMode resolveAccountSelectionOptions(
            User u, @Nullable Printer p, boolean isOnExternalDevice, ConfigManager configManager, AccountManager accountManager) {

        PrintAccountSelectionMode options = new PrintAccountSelectionMode();
        options.setChargePersonal(false);
        options.setSelectFromList(false);
        options.setSelectByPin(false);
        options.setPrintAsUser(false);

        Attributes ua = u.getAttributes();
        boolean printerOverridesApply = false;

        // By default external devices can select from account list
        boolean extDeviceSelectFromList = true;
        if (isOnExternalDevice) {
            // The external-device setting is read only on external devices; elsewhere it stays
            // true and is never used.
            extDeviceSelectFromList = configManager.getBoolean("ext-device.allow-select-account-from-list", true);
        }

        // Check printer attributes
        if (p != null) {
            Attributes pa = p.getAttributes();
            if (pa.getBoolean("override-user-level-settings", false)) {
                if (pa.getBoolean("override-no-popup-charge-personal", false)) {
                    printerOverridesApply = true;
                    // Auto-charges to personal
                    options.setChargePersonal(true);
                    options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

                } else if (pa.getBoolean("override-no-popup-charge-shared", false)) {
                    // An unset id reads as -1, which validation rejects.
                    long autoChargeSharedAccountId = pa.getLong("override-no-popup-charge-shared-id", -1);
                    // An invalid printer shared id sets charge-personal but leaves
                    // printerOverridesApply false, so the user-level branch below still runs and
                    // sets the mode.
                    if (validateSharedAccountForAccountSelection(autoChargeSharedAccountId, u.getUserName(), accountManager)) {
                        printerOverridesApply = true;
                        options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);
                        options.setAutoSharedAccountId(autoChargeSharedAccountId);

                    } else {
                        // The selected shared account id is no longer valid, so just fall back to charging to the personal account.
                        options.setChargePersonal(true);
                    }
                }
            }
        }

        // Check user level
        if (!printerOverridesApply) {

            // Get the configured selection mode.
            PrintAccountSelectionModeEnum selectionMode =
                    (PrintAccountSelectionModeEnum) ua.getEnum(
                            "print-account-selection-mode",
                            PrintAccountSelectionModeEnum.class,
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

            // A user with no configured mode reads as AUTO_CHARGE_TO_PERSONAL_ACCOUNT.
            if (selectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) {

                // auto-charges to personal
                options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                options.setChargePersonal(true);

            } else if (selectionMode == PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION) {

                // show popup containing single confirmation
                options.setMode(PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION);
                options.setChargePersonal(true);

            } else if (selectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {

                // auto-charges to shared
                long autoChargeSharedAccountId = ua.getLong("auto-charge-shared-account-id", -1);
                // A stale or disabled user shared id falls back to auto-charging personal, so the
                // job still has an account to charge.
                if (validateSharedAccountForAccountSelection(autoChargeSharedAccountId, u.getUserName(), accountManager)) {
                    options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);
                    options.setAutoSharedAccountId(autoChargeSharedAccountId);

                } else {

                    // The selected shared account id is no longer valid, so just fall back to charging to the personal
                    // account.
                    options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                    options.setChargePersonal(true);
                }

            } else if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP) {

                // show popup and respect can-charge settings
                options.setMode(PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
                // For the standard popup, charging the personal account defaults to allowed, while
                // the list, PIN and other-user options default to off.
                if (ua.getBoolean("can-charge-printing-to-personal-account", true)) {
                    options.setChargePersonal(true);
                }

                if (ua.getBoolean("can-charge-printing-to-account-from-list", false)) {
                    // external device will respect ext-device.allow-select-account-from-list setting
                    if (isOnExternalDevice) {
                        options.setSelectFromList(extDeviceSelectFromList);

                    } else {
                        options.setSelectFromList(true);
                    }
                }

                if (ua.getBoolean("can-charge-printing-to-account-with-pin", false)) {
                    options.setSelectByPin(true);
                }

                if (ua.getBoolean("can-charge-printing-to-other-users", false)) {
                    options.setPrintAsUser(true);
                }

                // Print-as-user alone does not count as a selection option. The fallback adds
                // charge-personal but leaves the mode as the standard popup.
                if (!options.isChargePersonal() && !options.isSelectFromList() && !options.isSelectByPin()) {
                    // If standard popup is specified but no account selection options are available
                    // fall back to charging to personal account.
                    logger.warn("User '" + u.getUserName() + "' has standard pop-up enabled but no account selection"
                            + " options. Falling back to auto-charge personal account.");
                    options.setChargePersonal(true);
                }

            } else if (selectionMode
                    == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

                // show advanced popup and set options manually as not configurable
                options.setMode(PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP);

                // The advanced popup always allows PIN and list selection, with list selection
                // still limited by the external-device setting. Only the personal account follows
                // the user attribute.
                if (ua.getBoolean("can-charge-printing-to-personal-account", true)) {
                    options.setChargePersonal(true);
                }

                // external device will respect settings
                if (isOnExternalDevice) {
                    options.setSelectFromList(extDeviceSelectFromList);

                } else {
                    options.setSelectFromList(true);
                }

                options.setSelectByPin(true);

            } else if (selectionMode == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP) {

                // show manager popup and set options manually as not configurable
                options.setMode(PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP);
                // Manager mode turns on every option, with list selection still following the
                // external-device setting.
                options.setChargePersonal(true);
                // external device will respect settings
                if (isOnExternalDevice) {
                    options.setSelectFromList(extDeviceSelectFromList);

                } else {
                    options.setSelectFromList(true);
                }

                options.setSelectByPin(true);
                options.setPrintAsUser(true);
            }
        }

        // Note that selection mode may have been overridden
        // Check if the user has a valid default shared account for the popup dialog
        if ((options.getMode() == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || options.getMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)) {

            // The greater-than-zero test skips validation, and its warning log, when the user has
            // no default set.
            long defaultSharedAccountId = ua.getLong("default-shared-account-id", -1);
            if (defaultSharedAccountId > 0
                    && validateSharedAccountForAccountSelection(defaultSharedAccountId, u.getUserName(), accountManager)) {
                options.setDefaultSharedAccountId(defaultSharedAccountId);
            }
        }

        return options;
    }

    /**
     * Checks in this order: the id is positive, the account exists and is not deleted, it is a
     * shared account, and it is not currently disabled. The first failure logs a warning naming
     * the user and the reason, then returns false.
     */
    private static boolean validateSharedAccountForAccountSelection(
            long sharedAccountId, final String username, AccountManager accountManager) {

        final String logPrefix = "Shared account id " + sharedAccountId + " is invalid for account selection for user " + username + ": ";

        if (sharedAccountId <= 0) {
            logger.warn(logPrefix + "invalid account id.");
            return false;
        }

        Account a = accountManager.getAccountById(sharedAccountId);
        if (a == null || a.isDeleted()) {
            logger.warn(logPrefix + "account does not exist.");
            return false;
        }

        if (!a.isSharedAccount()) {
            logger.warn(logPrefix + "not a shared account.");
            return false;
        }

        if (a.isCurrentlyDisabled()) {
            logger.warn(logPrefix + "account is disabled.");
            return false;
        }

        return true;
    }

    /**
     * Immutable totals for one job, queued for the global statistics timer.
     */
    private static final class PrintStats {

        public final int pages;
        public final int sheets;
        public final double cost;

        private PrintStats(int pages, int sheets, double cost) {
            this.pages = pages;
            this.sheets = sheets;
            this.cost = cost;
        }
    }
}
