/*
 * Converts accounts, print and net usage logs, and provider capabilities to and from string-keyed
 * Hashtables, the struct form exchanged with an external account provider. The to-methods return
 * an empty table for null input and skip absent values, because a Hashtable rejects null values.
 * The from-methods cast each entry to the expected boxed type, leave missing keys null or fill a
 * default, and return null for an empty table. Account conversion dispatches on the account type:
 * USER maps to ExtUserAccount, and every other type maps to ExtSharedAccount. UNKNOWN_BALANCE
 * works out to -1.1e20, which lies below the -1e20 threshold, so a threshold check always
 * classifies it as unknown.
 */
package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Utilities for the Ext.Account system
 *
 */
public final class ExtAccountUtils
{
    /**
     * Latest XmlRpc protocol version
     */
    public static final int XMLRPC_PROTOCOL_VERSION = 4;
    
    /**
     * Threshold below which the balance is deemed unknown. 
     * If a provider returns a user/shared acct balance below this, they must
     * return the {@link #UNKNOWN_BALANCE} property
     */
    public static final Double UNKNOWN_BALANCE_THRESHOLD = -1e20d;
    
    /**
     * If an account provider wants to return an UNKNOWN value for the balance of a user or
     * shared account, then they must return "UNKNOWN_BALANCE_THRESHOLD * 1.1" value
     */
    public static final Double UNKNOWN_BALANCE = UNKNOWN_BALANCE_THRESHOLD * 1.1d;
    

    // Hashtable property names for account classses
    private static final String FIELD_RESTRICTED               = "restricted";
    /**
     * These are the literal key names in the struct; a key changed here changes what both the to-
     * and from-methods write and read for that field.
     */
    private static final String FIELD_BALANCE                  = "balance";
    private static final String FIELD_TYPE                     = "type";
    private static final String FIELD_ID                       = "id";
    private static final String FIELD_USER_NAME                = "user-name";
    private static final String FIELD_FULL_NAME                = "full-name";
    private static final String FIELD_CARD_NUMBER              = "card-number";
    private static final String FIELD_CAN_CHARGE_SHARED        = "can-charge-shared";
    private static final String FIELD_CAN_CHARGE_PERSONAL      = "can-charge-personal";
    private static final String FIELD_SELECT_SHARED_CHARGE_ACTION      = "select-shared-charge-action";
    private static final String FIELD_AUTO_CHARGE_SHARED_ACCOUNT_ID    = "auto-charge-shared-acct-id";
    private static final String FIELD_NAME                     = "name";
    private static final String FIELD_PIN                      = "pin";

    // print log specific fields
    private static final String PRINT_LOG_FIELD_PAGES          = "pages";
    /**
     * Print log keys; the color-pages value must be an Integer, since printLogFromHashtable casts
     * it directly.
     */
    private static final String PRINT_LOG_FIELD_COLOR_PAGES   = "color-pages";
    private static final String PRINT_LOG_FIELD_DUPLEX         = "duplex";
    private static final String PRINT_LOG_FIELD_GRAYSCALE      = "grayscale";
    private static final String PRINT_LOG_FIELD_PRINTER        = "printer";
    private static final String PRINT_LOG_FIELD_COST           = "cost";
    private static final String PRINT_LOG_FIELD_PAPER_SIZE     = "paper-size";
    private static final String PRINT_LOG_FIELD_USED_BY_USERNAME = "used-by-username";
    private static final String PRINT_LOG_JOB_TYPE              = "job-type";

    // net/internet declarations
    private static final String NET_LOG_FIELD_HOURS_USED            = "hours";
    private static final String NET_LOG_FIELD_MB_RECEIVED           = "mb-recv";
    private static final String NET_LOG_FIELD_CACHED_MB_RECEIVED    = "cached-mb-recv";
    private static final String NET_LOG_FIELD_MB_SENT               = "mb-sent";
    /**
     * Same key string as the print log's used-by-username, so both log kinds carry the user under
     * one name.
     */
    private static final String NET_LOG_FIELD_USED_BY_USERNAME      = "used-by-username";
    private static final String NET_LOG_FIELD_COST                  = "cost";

    /**
     * Every capability key holds a Boolean except the lookup method, which holds a String and is
     * only ever read as "NAME".
     */
    private static final String CAPABILITIES_SUPPORTS_SHARED_ACCOUNTS         = "supports-shared-accounts";
    private static final String CAPABILITIES_SHARED_ACCOUNT_LOOKUP_METHOD     = "shared-account-lookup-method";
    private static final String CAPABILITIES_SUPPORTS_USAGE_TRANSACTIONS       = "supports-usage-transactions";
    private static final String CAPABILITIES_SUPPORTS_USAGE_COST_ADJUSTMENTS   = "supports-usage-cost-adjustments";
    private static final String CAPABILITIES_SUPPORTS_SET_USER_DETAILS         = "supports-set-user-details";
    private static final String CAPABILITIES_SUPPORTS_ALLOW_FOR_PRINT_USAGE    = "supports-allow-for-print-usage";

    /** "Special" capabilities keys that are linked to an actual capability */
    private static final String CAPABILITIES_SPECIAL_BASIC_USER_DETAILS = "basic-user-details";

    /**
     * Only static members, so no instance is needed.
     */
    private ExtAccountUtils() {}

    
    /**
     * Full conversion, with balance, restricted and every descriptive field included where
     * present.
     */
    public static Hashtable<String, Object> toHashtable(ExtAccount acct)
    {
        return toHashtable(acct, false);
    }
    
    /**
     * @return The parameterised or Empty hashtable if no account was passed
     */
    public static Hashtable<String, Object> toHashtable(ExtAccount acct, boolean idFieldsOnly)
    {
        // A fresh table on each call; null input yields this empty table rather than null.
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        if (acct == null)
        {
            return ht;
        }
        
        // The type is the one entry always written, so getAccountType must not return null here.
        ht.put(FIELD_TYPE, acct.getAccountType().getName());
        
        // If we only want the ID fields, exclude the rest.
        if (!idFieldsOnly)
        {
            // Standard fields
            addIfNotNull(ht, FIELD_BALANCE, acct.getBalance());
            // Null balance or restricted is left out, not stored, since a Hashtable cannot hold a
            // null value.
            addIfNotNull(ht, FIELD_RESTRICTED, acct.isRestricted());
        }
        // Any type other than USER is cast to ExtSharedAccount, so a different ExtAccount
        // implementation fails here with ClassCastException.
        if (acct.getAccountType() == AccountTypeEnum.USER)
        {
            ExtUserAccount userAcct = (ExtUserAccount) acct;
            // User name and card number are written even in id-only mode, since together they
            // identify the user.
            addIfNotBlank(ht, FIELD_USER_NAME, userAcct.getUserName());
            addIfNotBlank(ht, FIELD_CARD_NUMBER, userAcct.getCardNumber());
            
            if (!idFieldsOnly)
            {
                // addIfNotBlank trims, so a full name of "  " is omitted, while " Ann " is stored
                // as "Ann".
                addIfNotBlank(ht, FIELD_FULL_NAME, userAcct.getFullName());
                addIfNotNull(ht, FIELD_CAN_CHARGE_PERSONAL, userAcct.isCanChargePersonalAcct());
                addIfNotNull(ht, FIELD_CAN_CHARGE_SHARED, userAcct.isCanChargeSharedAcct());
                
                // The charge action is written as it is returned, with no trim, while the
                // auto-charge account id below is trimmed and dropped when blank.
                addIfNotNull(ht, FIELD_SELECT_SHARED_CHARGE_ACTION, userAcct.getSelectSharedAccountChargeAction());
                addIfNotBlank(ht, FIELD_AUTO_CHARGE_SHARED_ACCOUNT_ID, userAcct.getAutoChargeSharedAccountId());
            }
        }
        else
        {
            ExtSharedAccount sharedAcct = (ExtSharedAccount) acct;
            // For a shared account, the id, pin and name are all written whatever idFieldsOnly
            // says.
            addIfNotBlank(ht, FIELD_ID, sharedAcct.getExtSharedAccountId());
            addIfNotBlank(ht, FIELD_PIN, sharedAcct.getPin());
            addIfNotBlank(ht, FIELD_NAME, sharedAcct.getAccountName());
        }
        
        return ht;
    }
    
    /**
     * Populate the equivilant ExtAccount object from a Hashtable returned from a provider.
     * @param ht Hashtable to get fields from
     * @param accountType Account type to construct
     * @param sharedAccountByName if the auto-charge shared account is given by name rather than ID
     * @return fully populated {@link ExtAccount}
     */
    public static ExtAccount fromHashtable(Hashtable<String, Object> ht, AccountTypeEnum accountType, boolean sharedAccountByName)
    {        
        ExtAccount acct;
        // The type is passed in separately, not parsed here; the message echoes the raw "type"
        // entry to show what failed to resolve.
        if (accountType == null)
        {
            throw new ExtAccountException("Unknown or invalid external account type: " + ht.get(FIELD_TYPE));
        }
        
        if (accountType == AccountTypeEnum.USER)
        {
            ExtUserAccount userAcct = new ExtUserAccount();
            // A missing key gives null, while a value of the wrong type throws ClassCastException.
            userAcct.setUserName((String) ht.get(FIELD_USER_NAME));
            userAcct.setCardNumber((String) ht.get(FIELD_CARD_NUMBER));
            userAcct.setFullName((String) ht.get(FIELD_FULL_NAME));
            userAcct.setCanChargePersonalAcct((Boolean) ht.get(FIELD_CAN_CHARGE_PERSONAL));
            userAcct.setCanChargeSharedAcct((Boolean) ht.get(FIELD_CAN_CHARGE_SHARED));
            
            userAcct.setSelectSharedAccountChargeAction((String) ht.get(FIELD_SELECT_SHARED_CHARGE_ACTION));
            // The same auto-charge key is read in both cases; the flag only chooses whether its
            // text is stored as the account name or as the id.
            if (sharedAccountByName)
            {
                userAcct.setAutoChargeSharedAccountName((String) ht.get(FIELD_AUTO_CHARGE_SHARED_ACCOUNT_ID));
            }
            else
            {
                userAcct.setAutoChargeSharedAccountId((String) ht.get(FIELD_AUTO_CHARGE_SHARED_ACCOUNT_ID));
            }
            
            acct = userAcct;
        }
        else
        {
            // Every type other than USER builds a shared account.
            ExtSharedAccount sharedAcct = new ExtSharedAccount();
            sharedAcct.setExtSharedAccountId((String) ht.get(FIELD_ID));
            sharedAcct.setAccountName((String) ht.get(FIELD_NAME));
            sharedAcct.setPin((String) ht.get(FIELD_PIN));
            acct = sharedAcct;
        }
        // Balance and restricted are set after the branch, so both account kinds get them.
        acct.setBalance((Double) ht.get(FIELD_BALANCE));
        acct.setRestricted((Boolean) ht.get(FIELD_RESTRICTED));
        
        return acct;
    }
    
    /**
     * Converts a returned hashtable struct into a print usage log
     * @param ht Hashtable to set values from
     * @return Usage log set from the Hashtable log, with the used-by user set
     */
    public static PrinterUsageLog printLogFromHashtable(Hashtable<String, Object> ht)
    {
        // No init'd object if no hashtable returned
        if (ht.size() == 0)
        {
            // The size check dereferences ht, so a null table throws NullPointerException; only an
            // empty one maps to null.
            return null;
        }
        
        PrinterUsageLog usage = new PrinterUsageLog();
        
        usage.setTotalPages((Integer) ht.get(PRINT_LOG_FIELD_PAGES));
        usage.setDuplex((Boolean) ht.get(PRINT_LOG_FIELD_DUPLEX));
        usage.setGrayScale((Boolean) ht.get(PRINT_LOG_FIELD_GRAYSCALE));
        usage.setUsageCost((Double) ht.get(PRINT_LOG_FIELD_COST));
        
        // When the job-type lookup yields null, for a missing or unrecognised value, PRINT is
        // used.
        usage.setJobType(PrintJobType.getEnum((String) ht.get(PRINT_LOG_JOB_TYPE)));
        if (usage.getJobType() == null)
        {
            // Job type not supplied, just fill in the default
            usage.setJobType(PrintJobType.PRINT);
        }

        // When color-pages is absent, it is derived. For example, 10 pages that are not grayscale
        // count as 10 color pages, while grayscale counts as 0.
        Integer colorPages = (Integer) ht.get(PRINT_LOG_FIELD_COLOR_PAGES);
        if (colorPages != null)
        {
            usage.setTotalColorPages(colorPages);
        }
        else
        {
            // Color pages not supplied, just fill in the default
            if (usage.isGrayScale())
            {
                usage.setTotalColorPages(0);
            }
            else
            {
                usage.setTotalColorPages(usage.getTotalPages());
            }
        }
        
        // Split and set the printer
        String fullPrinterName = (String) ht.get(PRINT_LOG_FIELD_PRINTER);
        // The name splits at the first backslash only. "srv\laser" gives server "srv" and printer
        // "laser", "a\b\c" gives "a" and "b\c", and "laser" gives an empty server. A blank name
        // leaves the printer unset.
        if (StringUtils.isNotBlank(fullPrinterName))
        {
            int slashIndex = fullPrinterName.indexOf('\\');
            String serverName = "";
            String printerName = "";
            if (slashIndex >= 0)
            {
                serverName = fullPrinterName.substring(0, slashIndex);
                printerName = fullPrinterName.substring(slashIndex + 1, fullPrinterName.length());
            }
            else
            {
                printerName = fullPrinterName;
            }
            usage.setPrinter(new Printer(serverName, printerName));
        }
        
        // A missing or unrecognised paper size becomes CUSTOM.
        usage.setPaperSize(PaperSizeEnum.getEnum((String) ht.get(PRINT_LOG_FIELD_PAPER_SIZE)));
        if (usage.getPaperSize() == null)
        {
            // Paper size not supplied, just fill in the default
            usage.setPaperSize(PaperSizeEnum.CUSTOM);
        }
        
        // A User is always attached, even when the user-name key is missing and the name is null.
        User u = new User((String) ht.get(PRINT_LOG_FIELD_USED_BY_USERNAME));
        usage.setUsedByUser(u);
        
        return usage;
    }
    
    public static Hashtable<String, Object> printLogToHashtable(PrinterUsageLog usage)
    {
        // Unlike the account conversion, each field here is put directly, so every value must be
        // non-null; Hashtable.put throws NullPointerException on a null value.
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        if (usage == null)
        {
            return ht;
        }
        
        ht.put(PRINT_LOG_FIELD_PAGES, usage.getTotalPages());
        ht.put(PRINT_LOG_FIELD_COLOR_PAGES, usage.getTotalColorPages());
        ht.put(PRINT_LOG_FIELD_DUPLEX, usage.isDuplex());
        ht.put(PRINT_LOG_FIELD_GRAYSCALE, usage.isGrayScale());
        if (usage.getPrinter() != null)
        {
            // The printer is the one optional entry; the paper size, used-by user and job type
            // below are dereferenced and must be set.
            ht.put(PRINT_LOG_FIELD_PRINTER, usage.getPrinter().getDisplayName());
        }
        ht.put(PRINT_LOG_FIELD_COST, usage.getUsageCost());
        ht.put(PRINT_LOG_FIELD_PAPER_SIZE, usage.getPaperSize().getName());
        ht.put(PRINT_LOG_FIELD_USED_BY_USERNAME, usage.getUsedByUser().getUserName());
        ht.put(PRINT_LOG_JOB_TYPE, usage.getJobType().toString());

        return ht;
    }
    
    public static Hashtable<String, Object> netLogToHashtable(NetUsageLog usage)
    {
        // As with print logs, every value and the used-by user must be non-null, or put throws
        // NullPointerException.
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        if (usage == null)
        {
            return ht;
        }
        
        ht.put(NET_LOG_FIELD_HOURS_USED,   usage.getHoursUsed());
        ht.put(NET_LOG_FIELD_MB_RECEIVED,   usage.getMegabytesReceived());
        ht.put(NET_LOG_FIELD_CACHED_MB_RECEIVED,   usage.getCachedMegabytesReceived());
        ht.put(NET_LOG_FIELD_MB_SENT,   usage.getMegabytesSent());
        ht.put(NET_LOG_FIELD_COST,   usage.getUsageCost());
        ht.put(NET_LOG_FIELD_USED_BY_USERNAME, usage.getUsedByUser().getUserName());
        
        return ht;
    }
    
    public static NetUsageLog netLogFromHashtable(Hashtable<String, Object> ht)
    {
        // No init'd object if no hashtable returned
        if (ht.size() == 0)
        {
            // An empty table means no log, and null is returned; the caller must handle it.
            return null;
        }

        NetUsageLog usage = new NetUsageLog();
        
        // Each numeric entry must be a Double; an Integer here would throw ClassCastException.
        usage.setHoursUsed((Double) ht.get(NET_LOG_FIELD_HOURS_USED));
        usage.setMegabytesReceived((Double) ht.get(NET_LOG_FIELD_MB_RECEIVED));
        usage.setCachedMegabytesReceived((Double) ht.get(NET_LOG_FIELD_CACHED_MB_RECEIVED));
        usage.setMegabytesSent((Double) ht.get(NET_LOG_FIELD_MB_SENT));
        usage.setUsageCost((Double) ht.get(NET_LOG_FIELD_COST));
        
        User u = new User((String) ht.get(NET_LOG_FIELD_USED_BY_USERNAME));
        usage.setUsedByUser(u);
        
        return usage;
    }
    
    public static ExtAccountProvider.ProviderCapabilities capabilitiesFromHashtable(Hashtable<String, Object> ht)
    {
    	// No init'd object if no hashtable returned
        if (ht.size() == 0)
        {
            // An empty table maps to null, not to a capabilities object with every flag false.
            return null;
        }

        // A new object starts with every flag false, so each key left out below stays false.
        ExtAccountProvider.ProviderCapabilities capabilities = new ExtAccountProvider.ProviderCapabilities();
        
        // Special "basic-user-details" global capability, which APPLIES ONLY IF PRESENT AND SET TO TRUE.
        // It is checked first, so further supports-* properties can override it.
        Boolean boolValue = (Boolean) ht.get(CAPABILITIES_SPECIAL_BASIC_USER_DETAILS);
        if ((boolValue != null) && boolValue)
        {
            capabilities.setSupportsSetUserDetails(true);
            // Basic user details only supports set-user-details,
            // all other capabilities are false
            capabilities.setSupportsSharedAccounts(false);
            capabilities.setRequiresSharedAccountNameLookup(false);
            capabilities.setSupportsUsageCostAdjustments(false);
            capabilities.setSupportsUsageTransactions(false);
            capabilities.setSupportsAllowForPrintUsage(false);
        }
        
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_SHARED_ACCOUNTS);
        if (boolValue != null)
        {
            capabilities.setSupportsSharedAccounts(boolValue);
        }
        
        // Only the exact string "NAME" turns on the lookup; any other value or a missing key
        // leaves it as it was.
        String stringValue = (String) ht.get(CAPABILITIES_SHARED_ACCOUNT_LOOKUP_METHOD);
        if ("NAME".equals(stringValue))
        {
            capabilities.setRequiresSharedAccountNameLookup(true);
        }
        
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_USAGE_COST_ADJUSTMENTS);
        if (boolValue != null)
        {
            capabilities.setSupportsUsageCostAdjustments(boolValue);
        }
        
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_USAGE_TRANSACTIONS);
        if (boolValue != null)
        {
            capabilities.setSupportsUsageTransactions(boolValue);
        }
        
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_SET_USER_DETAILS);
        if (boolValue != null)
        {
            capabilities.setSupportsSetUserDetails(boolValue);
        }
        
        boolValue = (Boolean) ht.get(CAPABILITIES_SUPPORTS_ALLOW_FOR_PRINT_USAGE);
        if (boolValue != null)
        {
            capabilities.setSupportsAllowForPrintUsage(boolValue);
        }
     
        return capabilities;
    }
    
    /**
     * Convert a ProviderCapabilities to a hashtable.
     */
    public static Hashtable<String, Object> capabilitiesToHashtable(ExtAccountProvider.ProviderCapabilities capabilities)
    {
        // Null capabilities give an empty table, which capabilitiesFromHashtable reads back as
        // null.
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        if (capabilities == null)
        {
            return ht;
        }
        
        // The five boolean flags are always written; basic-user-details never is, so reading the
        // table back restores each flag directly.
        ht.put(CAPABILITIES_SUPPORTS_SHARED_ACCOUNTS, capabilities.isSupportsSharedAccounts());
        ht.put(CAPABILITIES_SUPPORTS_USAGE_TRANSACTIONS, capabilities.isSupportsUsageTransactions());
        ht.put(CAPABILITIES_SUPPORTS_USAGE_COST_ADJUSTMENTS, capabilities.isSupportsUsageCostAdjustments());
        ht.put(CAPABILITIES_SUPPORTS_SET_USER_DETAILS, capabilities.isSupportsSetUserDetails());
        ht.put(CAPABILITIES_SUPPORTS_ALLOW_FOR_PRINT_USAGE, capabilities.isSupportsAllowForPrintUsage());
        // The lookup method is written only when it is true, since its absence already reads back
        // as false.
        if (capabilities.isRequiresSharedAccountNameLookup())
        {
            ht.put(CAPABILITIES_SHARED_ACCOUNT_LOOKUP_METHOD, "NAME");
        }
        
        return ht;
    }

    /**
     * Guards Hashtable.put, which throws on a null value.
     */
    private static void addIfNotNull(Hashtable<String, Object> ht, String key, Object value)
    {
        if (value != null)
        {
            ht.put(key, value);
        }
    }
    
    private static void addIfNotBlank(Hashtable<String, Object> ht, String key, String value)
    {
        // Trims the value and turns an empty or whitespace-only one into null, so blanks are
        // dropped and kept values have no edge spaces.
        value = StringUtils.trimToNull(value);
        if (value != null)
        {
            ht.put(key, value);
        }
    }
    
}
