/*
 * Converts external account details, print and network usage logs, and provider capability flags
 * between domain objects and string-keyed Hashtables. Each to-method builds a fresh table and
 * returns it empty for null input. The account converter skips null and blank optional fields, so
 * absent values never appear as keys. Each from-method reads the same key constants back and casts
 * each value to the exact wrapper type it expects, so a value of another type causes a
 * ClassCastException. Defaults are filled where a key is missing or unrecognised. The two
 * directions share only the key constants, so renaming a key on one side alone breaks the other.
 */
package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static converters and constants; the private constructor prevents instances.
 */
public final class ExtAccountUtils {

    public static final int XMLRPC_PROTOCOL_VERSION = 4;
    public static final Double UNKNOWN_BALANCE_THRESHOLD = -1E20;
    /**
     * Works out to -1.1E20, which lies below UNKNOWN_BALANCE_THRESHOLD, so a comparison against
     * the threshold separates this marker from any real balance above -1E20.
     */
    public static final Double UNKNOWN_BALANCE = UNKNOWN_BALANCE_THRESHOLD * 1.1;

    /**
     * Key strings must match the peer's field names exactly, because both directions look values
     * up by these literals.
     */
    private static final String FIELD_RESTRICTED = "restricted";
    private static final String FIELD_BALANCE = "balance";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_ID = "id";
    private static final String FIELD_USER_NAME = "user-name";
    private static final String FIELD_FULL_NAME = "full-name";
    private static final String FIELD_CARD_NUMBER = "card-number";
    private static final String FIELD_CAN_CHARGE_SHARED = "can-charge-shared";
    private static final String FIELD_CAN_CHARGE_PERSONAL = "can-charge-personal";
    private static final String FIELD_SELECT_SHARED_CHARGE_ACTION = "select-shared-charge-action";
    private static final String FIELD_AUTO_CHARGE_SHARED_ACCOUNT_ID = "auto-charge-shared-acct-id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_PIN = "pin";

    private static final String PRINT_LOG_FIELD_PAGES = "pages";
    private static final String PRINT_LOG_FIELD_COLOR_PAGES = "color-pages";
    private static final String PRINT_LOG_FIELD_DUPLEX = "duplex";
    private static final String PRINT_LOG_FIELD_GRAYSCALE = "grayscale";
    private static final String PRINT_LOG_FIELD_PRINTER = "printer";
    private static final String PRINT_LOG_FIELD_COST = "cost";
    private static final String PRINT_LOG_FIELD_PAPER_SIZE = "paper-size";
    private static final String PRINT_LOG_FIELD_USED_BY_USERNAME = "used-by-username";
    private static final String PRINT_LOG_JOB_TYPE = "job-type";
    private static final String PRINT_LOG_JOB_TIME = "job-time";

    private static final String NET_LOG_FIELD_HOURS_USED = "hours";
    private static final String NET_LOG_FIELD_MB_RECEIVED = "mb-recv";
    private static final String NET_LOG_FIELD_CACHED_MB_RECEIVED = "cached-mb-recv";
    private static final String NET_LOG_FIELD_MB_SENT = "mb-sent";
    /**
     * Holds the same key text as PRINT_LOG_FIELD_USED_BY_USERNAME, so print and network tables
     * name the user identically.
     */
    private static final String NET_LOG_FIELD_USED_BY_USERNAME = "used-by-username";
    private static final String NET_LOG_FIELD_COST = "cost";

    private static final String CAPABILITIES_SUPPORTS_SHARED_ACCOUNTS = "supports-shared-accounts";
    private static final String CAPABILITIES_SHARED_ACCOUNT_LOOKUP_METHOD = "shared-account-lookup-method";
    private static final String CAPABILITIES_SUPPORTS_USAGE_TRANSACTIONS = "supports-usage-transactions";
    private static final String CAPABILITIES_SUPPORTS_USAGE_COST_ADJUSTMENTS = "supports-usage-cost-adjustments";
    private static final String CAPABILITIES_SUPPORTS_SET_USER_DETAILS = "supports-set-user-details";
    private static final String CAPABILITIES_SUPPORTS_ALLOW_FOR_PRINT_USAGE = "supports-allow-for-print-usage";

    // When set, only user details are supported and all other capabilities start switched off
    private static final String CAPABILITIES_SPECIAL_BASIC_USER_DETAILS = "basic-user-details";


    private ExtAccountUtils() {
        // Utility class
    }

    public static Hashtable<String, Object> toHashtable(ExtAccount acct) {
        return toHashtable(acct, false);
    }

    /**
     * With idFieldsOnly set, only the type and the identifying fields are written: user name and
     * card number for a user, or id, pin and name for a shared account. Balance, restricted and
     * the user's charge settings are left out.
     */
    public static Hashtable<String, Object> toHashtable(ExtAccount acct, boolean idFieldsOnly) {
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        if (acct == null) {
            return ht;
        }
        // The type is written even when idFieldsOnly is set, so the receiver can always tell which
        // identifying fields to expect.
        ht.put(FIELD_TYPE, acct.getAccountType().getName());
        if (!idFieldsOnly) {
            addIfNotNull(ht, FIELD_BALANCE, acct.getBalance());
            addIfNotNull(ht, FIELD_RESTRICTED, acct.isRestricted());
        }
        // Any account whose type is not USER takes the else branch and is cast to
        // ExtSharedAccount, so a third ExtAccount implementation would fail with
        // ClassCastException there.
        if (acct.getAccountType() == AccountTypeEnum.USER) {
            ExtUserAccount userAcct = (ExtUserAccount) acct;
            // Values are trimmed before storing: " bob " is sent as "bob", and an all-space value
            // is omitted entirely.
            addIfNotBlank(ht, FIELD_USER_NAME, userAcct.getUserName());
            addIfNotBlank(ht, FIELD_CARD_NUMBER, userAcct.getCardNumber());
            if (!idFieldsOnly) {
                addIfNotBlank(ht, FIELD_FULL_NAME, userAcct.getFullName());
                addIfNotNull(ht, FIELD_CAN_CHARGE_PERSONAL, userAcct.isCanChargePersonalAcct());
                addIfNotNull(ht, FIELD_CAN_CHARGE_SHARED, userAcct.isCanChargeSharedAcct());
                addIfNotNull(ht, FIELD_SELECT_SHARED_CHARGE_ACTION, userAcct.getSelectSharedAccountChargeAction());
                addIfNotBlank(ht, FIELD_AUTO_CHARGE_SHARED_ACCOUNT_ID, userAcct.getAutoChargeSharedAccountId());
            }

        } else {
            ExtSharedAccount sharedAcct = (ExtSharedAccount) acct;
            addIfNotBlank(ht, FIELD_ID, sharedAcct.getExtSharedAccountId());
            addIfNotBlank(ht, FIELD_PIN, sharedAcct.getPin());
            addIfNotBlank(ht, FIELD_NAME, sharedAcct.getAccountName());
        }
        return ht;
    }

    /**
     * The account type comes from the caller rather than from the table. A null type throws
     * ExtAccountException, and the message quotes whatever raw "type" value the table held. Keys
     * missing from the table leave the matching fields null.
     */
    public static ExtAccount fromHashtable(Hashtable<String, Object> ht, AccountTypeEnum accountType,
            boolean sharedAccountByName) {
        ExtAccount acct;
        if (accountType == null) {
            throw new ExtAccountException("Unknown or invalid external account type: " + ht.get(FIELD_TYPE));
        }
        if (accountType == AccountTypeEnum.USER) {
            ExtUserAccount userAcct = new ExtUserAccount();
            userAcct.setUserName((String) ht.get(FIELD_USER_NAME));
            userAcct.setCardNumber((String) ht.get(FIELD_CARD_NUMBER));
            userAcct.setFullName((String) ht.get(FIELD_FULL_NAME));
            userAcct.setCanChargePersonalAcct((Boolean) ht.get(FIELD_CAN_CHARGE_PERSONAL));
            userAcct.setCanChargeSharedAcct((Boolean) ht.get(FIELD_CAN_CHARGE_SHARED));
            userAcct.setSelectSharedAccountChargeAction((String) ht.get(FIELD_SELECT_SHARED_CHARGE_ACTION));
            // The one key auto-charge-shared-acct-id fills either the account name or the account
            // id, depending on sharedAccountByName, and never both.
            if (sharedAccountByName) {
                userAcct.setAutoChargeSharedAccountName((String) ht.get(FIELD_AUTO_CHARGE_SHARED_ACCOUNT_ID));
            } else {
                userAcct.setAutoChargeSharedAccountId((String) ht.get(FIELD_AUTO_CHARGE_SHARED_ACCOUNT_ID));
            }
            acct = userAcct;
        } else {
            ExtSharedAccount sharedAcct = new ExtSharedAccount();
            sharedAcct.setExtSharedAccountId((String) ht.get(FIELD_ID));
            sharedAcct.setAccountName((String) ht.get(FIELD_NAME));
            sharedAcct.setPin((String) ht.get(FIELD_PIN));
            acct = sharedAcct;
        }
        // Balance and restricted are read after the branch because both account types carry them.
        acct.setBalance((Double) ht.get(FIELD_BALANCE));
        acct.setRestricted((Boolean) ht.get(FIELD_RESTRICTED));
        return acct;
    }

    /**
     * An empty table yields null rather than a blank log, which mirrors printLogToHashtable
     * returning an empty table for a null log.
     */
    public static PrinterUsageLog printLogFromHashtable(Hashtable<String, Object> ht) {
        if (ht.isEmpty()) {
            return null;
        }

        PrinterUsageLog usage = new PrinterUsageLog();

        usage.setTotalPages((Integer) ht.get(PRINT_LOG_FIELD_PAGES));
        usage.setDuplex((Boolean) ht.get(PRINT_LOG_FIELD_DUPLEX));
        usage.setGrayScale((Boolean) ht.get(PRINT_LOG_FIELD_GRAYSCALE));
        usage.setUsageCost((Double) ht.get(PRINT_LOG_FIELD_COST));
        usage.setJobType(PrintJobType.getEnum((String)ht.get(PRINT_LOG_JOB_TYPE)));
        // A missing or unrecognised job type, for which the lookup gives null, falls back to
        // PRINT.
        if (usage.getJobType() == null) {
            usage.setJobType(PrintJobType.PRINT);
        }

        // When color-pages is absent, the colour count is derived from the grayscale flag. For
        // example, with pages=10, a grayscale job gets 0 colour pages and a non-grayscale job gets
        // all 10.
        Integer colorPages = (Integer) ht.get(PRINT_LOG_FIELD_COLOR_PAGES);
        if (colorPages != null) {
            usage.setTotalColorPages(colorPages);
        } else if (usage.isGrayScale()) {
            usage.setTotalColorPages(0);
        } else {
            usage.setTotalColorPages(usage.getTotalPages());
        }

        String fullPrinterName = (String) ht.get(PRINT_LOG_FIELD_PRINTER);
        if (StringUtils.isNotBlank(fullPrinterName)) {
            // Splits on the first backslash only: "srv\lab-1" gives server "srv" and printer
            // "lab-1". A name without a backslash keeps server "" and is used whole as the printer
            // name.
            int slashIndex = fullPrinterName.indexOf('\\');
            String printerName;
            String serverName = "";
            if (slashIndex >= 0) {
                serverName = fullPrinterName.substring(0, slashIndex);
                printerName = fullPrinterName.substring(slashIndex + 1, fullPrinterName.length());
            } else {
                printerName = fullPrinterName;
            }
            usage.setPrinter(new Printer(serverName, printerName));
        }

        usage.setPaperSize(PaperSizeEnum.getEnum((String) ht.get(PRINT_LOG_FIELD_PAPER_SIZE)));
        // A missing or unrecognised paper size becomes CUSTOM, so the log never carries a null
        // paper size from here.
        if (usage.getPaperSize() == null) {
            usage.setPaperSize(PaperSizeEnum.CUSTOM);
        }

        // A User is built even when used-by-username is absent, so the log always has a user
        // object, possibly with a null name.
        User u = new User((String) ht.get(PRINT_LOG_FIELD_USED_BY_USERNAME));
        usage.setUsedByUser(u);
        return usage;
    }

    /**
     * The paper size and the user are dereferenced without checks, so both must be set on the log.
     * The printer, in contrast, is optional and its key is simply omitted when it is null.
     */
    public static Hashtable<String, Object> printLogToHashtable(PrinterUsageLog usage) {
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        if (usage == null) {
            return ht;
        }

        ht.put(PRINT_LOG_FIELD_PAGES, usage.getTotalPages());
        ht.put(PRINT_LOG_FIELD_COLOR_PAGES, usage.getTotalColorPages());
        ht.put(PRINT_LOG_FIELD_DUPLEX, usage.isDuplex());
        ht.put(PRINT_LOG_FIELD_GRAYSCALE, usage.isGrayScale());
        if (usage.getPrinter() != null) {
            ht.put(PRINT_LOG_FIELD_PRINTER, usage.getPrinter().getDisplayName());
        }
        ht.put(PRINT_LOG_FIELD_COST, usage.getUsageCost());
        ht.put(PRINT_LOG_FIELD_PAPER_SIZE, usage.getPaperSize().getName());
        ht.put(PRINT_LOG_FIELD_USED_BY_USERNAME, usage.getUsedByUser().getUserName());
        // String.valueOf gives the job type's string form, which printLogFromHashtable feeds back
        // through PrintJobType.getEnum.
        ht.put(PRINT_LOG_JOB_TYPE, String.valueOf(usage.getJobType()));
        ht.put(PRINT_LOG_JOB_TIME, usage.getUsageDate());

        return ht;
    }

    /**
     * The user is dereferenced without a check, so the log must have a user set.
     */
    public static Hashtable<String, Object> netLogToHashtable(NetUsageLog usage) {
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        if (usage == null) {
            return ht;
        }

        ht.put(NET_LOG_FIELD_HOURS_USED, usage.getHoursUsed());
        ht.put(NET_LOG_FIELD_MB_RECEIVED, usage.getMegabytesReceived());
        ht.put(NET_LOG_FIELD_CACHED_MB_RECEIVED, usage.getCachedMegabytesReceived());
        ht.put(NET_LOG_FIELD_MB_SENT, usage.getMegabytesSent());
        ht.put(NET_LOG_FIELD_COST, usage.getUsageCost());
        ht.put(NET_LOG_FIELD_USED_BY_USERNAME, usage.getUsedByUser().getUserName());

        return ht;
    }

    /**
     * An empty table gives null. Otherwise each missing key leaves its field set to null, and the
     * user object is always created.
     */
    public static NetUsageLog netLogFromHashtable(Hashtable<String, Object> ht) {
        if (ht.isEmpty()) {
            return null;
        }

        NetUsageLog usage = new NetUsageLog();
        usage.setHoursUsed((Double) ht.get(NET_LOG_FIELD_HOURS_USED));
        usage.setMegabytesReceived((Double) ht.get(NET_LOG_FIELD_MB_RECEIVED));
        usage.setCachedMegabytesReceived((Double) ht.get(NET_LOG_FIELD_CACHED_MB_RECEIVED));
        usage.setMegabytesSent((Double) ht.get(NET_LOG_FIELD_MB_SENT));
        usage.setUsageCost((Double) ht.get(NET_LOG_FIELD_COST));

        User u = new User((String) ht.get(NET_LOG_FIELD_USED_BY_USERNAME));
        usage.setUsedByUser(u);

        return usage;
    }

    /**
     * The order of steps matters here. The basic-user-details flag is applied first and switches
     * user details on and every other capability off. The explicit keys after it then override
     * individual flags. For example, {basic-user-details: true, supports-shared-accounts: true}
     * ends with user details and shared accounts on and the rest off. Without that flag, any
     * capability whose key is absent keeps the value of a newly constructed ProviderCapabilities.
     */
    public static ExtAccountProvider.ProviderCapabilities capabilitiesFromHashtable(Hashtable<String, Object> ht) {
        if (ht.isEmpty()) {
            return null;
        }

        ExtAccountProvider.ProviderCapabilities capabilities = new ExtAccountProvider.ProviderCapabilities();

        Boolean boolValue = (Boolean) ht.get(CAPABILITIES_SPECIAL_BASIC_USER_DETAILS);
        if (boolValue != null && boolValue) {
            capabilities.setSupportsSetUserDetails(true);
            capabilities.setSupportsSharedAccounts(false);
            capabilities.setRequiresSharedAccountNameLookup(false);
            capabilities.setSupportsUsageCostAdjustments(false);
            capabilities.setSupportsUsageTransactions(false);
            capabilities.setSupportsAllowForPrintUsage(false);
        }

        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_SHARED_ACCOUNTS);
        if (boolValue != null) {
            capabilities.setSupportsSharedAccounts(boolValue);
        }
        String stringValue = (String) ht.get(CAPABILITIES_SHARED_ACCOUNT_LOOKUP_METHOD);
        // Only the exact text "NAME" turns name lookup on. Any other value, including lower-case
        // "name", leaves the current setting unchanged.
        if ("NAME".equals(stringValue)) {
            capabilities.setRequiresSharedAccountNameLookup(true);
        }
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_USAGE_COST_ADJUSTMENTS);
        if (boolValue != null) {
            capabilities.setSupportsUsageCostAdjustments(boolValue);
        }
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_USAGE_TRANSACTIONS);
        if (boolValue != null) {
            capabilities.setSupportsUsageTransactions(boolValue);
        }
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_SET_USER_DETAILS);
        if (boolValue != null) {
            capabilities.setSupportsSetUserDetails(boolValue);
        }
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_ALLOW_FOR_PRINT_USAGE);
        if (boolValue != null) {
            capabilities.setSupportsAllowForPrintUsage(boolValue);
        }

        return capabilities;
    }

    /**
     * The lookup-method key is written only when name lookup is required, so
     * capabilitiesFromHashtable reading the table back leaves that flag at its default otherwise.
     */
    public static Hashtable<String, Object> capabilitiesToHashtable(ExtAccountProvider.ProviderCapabilities capabilities) {
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        if (capabilities == null) {
            return ht;
        }

        ht.put(CAPABILITIES_SUPPORTS_SHARED_ACCOUNTS, capabilities.isSupportsSharedAccounts());
        ht.put(CAPABILITIES_SUPPORTS_USAGE_TRANSACTIONS, capabilities.isSupportsUsageTransactions());
        ht.put(CAPABILITIES_SUPPORTS_USAGE_COST_ADJUSTMENTS, capabilities.isSupportsUsageCostAdjustments());
        ht.put(CAPABILITIES_SUPPORTS_SET_USER_DETAILS, capabilities.isSupportsSetUserDetails());
        ht.put(CAPABILITIES_SUPPORTS_ALLOW_FOR_PRINT_USAGE, capabilities.isSupportsAllowForPrintUsage());
        if (capabilities.isRequiresSharedAccountNameLookup()) {
            ht.put(CAPABILITIES_SHARED_ACCOUNT_LOOKUP_METHOD, "NAME");
        }

        return ht;
    }

    /**
     * Hashtable rejects null values with NullPointerException, which is why optional values are
     * filtered through this method.
     */
    private static void addIfNotNull(Hashtable<String, Object> ht, String key, Object value) {
        if (value != null) {
            ht.put(key, value);
        }
    }

    /**
     * trimToNull trims the value and maps an empty or all-whitespace string to null. The trimmed
     * form is what gets stored.
     */
    private static void addIfNotBlank(Hashtable<String, Object> ht, String key, String value) {
        value = StringUtils.trimToNull(value);
        if (value != null) {
            ht.put(key, value);
        }
    }
}
