/*
 * Defines the fixed set of report identifiers as singleton constants built on the commons-lang
 * Enum base, which registers each instance under its name, per class, when it is constructed. The
 * constructor normalizes each name through toUpperCase and LocaleUtils.upperCaseUSLocale. getEnum
 * runs the lookup string through the same LocaleUtils helper before querying the base registry, so
 * stored names and lookup strings are compared in the same normalized form. getEnumList exposes
 * every registered constant, and toString yields the stored name, so that name string is the one
 * value that round-trips between text and constant.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocaleUtils;

import java.util.List;

import org.apache.commons.lang.enums.Enum;

/**
 * Instances exist only as the public static final constants below, although the protected
 * constructor also lets subclasses create more. A new name must not repeat one already registered
 * for the same class, because the commons-lang Enum constructor rejects a repeated name with
 * IllegalArgumentException while the class is being initialized.
 */
public class ReportID extends Enum {

	/**
	 * A null reportId fails with NullPointerException at toUpperCase before reaching the base
	 * class. The default-locale toUpperCase runs first, and its result is then passed through
	 * LocaleUtils.upperCaseUSLocale.
	 */
	protected ReportID(String reportId) {
		super(LocaleUtils.upperCaseUSLocale( reportId.toUpperCase()));
	}
	
	/**
	 * Uses the same LocaleUtils helper the constructor applied, so a lookup only has to match the
	 * registered name after that normalization. The commons-lang registry returns null for a name
	 * it does not hold, so callers must handle null rather than expect an exception. For example,
	 * getEnum("PRINT_LOGS_UNRELEASED_JOBS") finds nothing, because that constant registered a
	 * different string.
	 */
	public static ReportID getEnum(String repId) {
        return (ReportID) Enum.getEnum(ReportID.class,LocaleUtils.upperCaseUSLocale(repId));
    }
    /**
     * Returns the ReportID constants in the order their declarations run during class
     * initialization. The commons-lang base returns this as an unmodifiable list.
     */
    public static List<ReportID> getEnumList() {
        return getEnumList(ReportID.class);
    }
    
    /**
     * Returns the bare registered name instead of the base class's ClassName[name] form, so the
     * result can be stored as text and passed back to getEnum.
     */
    @Override
    public String toString() {
        return getName();
    }
    
	/**
	 * Each constant is created during class initialization. The string argument, not the field
	 * name, becomes the registered name that getEnum matches and toString returns.
	 */
	public static final ReportID USER_LIST= new ReportID("USER_LIST");
    
    public static final ReportID USER_BALANCE= new ReportID("USER_BALANCE");
    
    /**
     * A ReportID carries only its name string. Any count, sort order or other setting implied by a
     * name is not stored on the constant itself.
     */
    public static final ReportID PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X= new ReportID("PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X");

    public static final ReportID PRINT_SUMMARY_BY_USER= new ReportID("PRINT_SUMMARY_BY_USER");

    public static final ReportID PRINT_COPY_SUMMARY_BY_USER= new ReportID("PRINT_COPY_SUMMARY_BY_USER");
    
    public static final ReportID PRINT_SUMMARY_BY_DEPARTMENT= new ReportID("PRINT_SUMMARY_BY_DEPARTMENT");
    
    public static final ReportID PRINT_SUMMARY_BY_DEPARTMENT_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_DEPARTMENT_BY_JOB_TYPE");

    public static final ReportID PRINT_SUMMARY_BY_OFFICE= new ReportID("PRINT_SUMMARY_BY_OFFICE");
    
    public static final ReportID PRINT_SUMMARY_BY_OFFICE_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_OFFICE_BY_JOB_TYPE");

    public static final ReportID PRINT_SUMMARY_BY_USER_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_USER_BY_JOB_TYPE");

    public static final ReportID PRINT_SUMMARY_BY_USER_BY_PRINTER= new ReportID("PRINT_SUMMARY_BY_USER_BY_PRINTER");

    public static final ReportID PRINT_LOGS_BY_USER= new ReportID("PRINT_LOGS_BY_USER");
 
    public static final ReportID NET_SUMMARY_BY_USER= new ReportID("NET_SUMMARY_BY_USER");
    
    public static final ReportID NET_SUMMARY_BY_USER_SORT_BY_COST_TOP_X= new ReportID("NET_SUMMARY_BY_USER_SORT_BY_COST_TOP_X");
    
    public static final ReportID USER_CONFIGURATION = new ReportID("USER_CONFIGURATION");
    
    public static final ReportID PRINT_SUMMARY_BY_USER_PERIOD_COMPARISON = new ReportID("PRINT_SUMMARY_BY_USER_PERIOD_COMPARISON");
    
    public static final ReportID DELETED_USER_LIST = new ReportID("DELETED_USER_LIST");
    
    public static final ReportID PRINTER_LIST= new ReportID("PRINTER_LIST");
    
    public static final ReportID DEVICE_LIST= new ReportID("DEVICE_LIST");

    public static final ReportID PRINT_SUMMARY_BY_PRINTER_SORT_BY_PAGES_TOP_X= new ReportID("PRINT_SUMMARY_BY_PRINTER_SORT_BY_PAGES_TOP_X");
    
    public static final ReportID PRINT_SUMMARY_BY_PRINTER= new ReportID("PRINT_SUMMARY_BY_PRINTER");
    
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE");
    
    public static final ReportID PRINT_LOGS_BY_PRINTER= new ReportID("PRINT_LOGS_BY_PRINTER");
    
    public static final ReportID PRINT_SUMMARY_BY_PHYSICAL_PRINTER= new ReportID("PRINT_SUMMARY_BY_PHYSICAL_PRINTER");

    public static final ReportID PRINT_SUMMARY_BY_PRINTER_BY_USER= new ReportID("PRINT_SUMMARY_BY_PRINTER_BY_USER");

    public static final ReportID PRINT_SUMMARY_BY_PRINTER_BY_USER_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_PRINTER_BY_USER_BY_JOB_TYPE");

    public static final ReportID PRINT_SUMMARY_BY_PRINTER_BY_PAPER_AREA = new ReportID("PRINT_SUMMARY_BY_PRINTER_BY_PAPER_AREA");

    public static final ReportID PRINTER_CONFIGURATION= new ReportID("PRINTER_CONFIGURATION");
    public static final ReportID DEVICE_CONFIGURATION = new ReportID("DEVICE_CONFIGURATION");
    
    public static final ReportID PRINTER_ATTRIBUTES= new ReportID("PRINTER_ATTRIBUTES");
    
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_PERIOD_COMPARISON = new ReportID("PRINT_SUMMARY_BY_PRINTER_PERIOD_COMPARISON");
    
    public static final ReportID PRINT_LOGS= new ReportID("PRINT_LOGS");

    public static final ReportID PRINT_LOGS_SORT_BY_PAGES_TOP_X= new ReportID("PRINT_LOGS_SORT_BY_PAGES_TOP_X");

    public static final ReportID PRINT_LOGS_DENIED= new ReportID("PRINT_LOGS_DENIED");

    /**
     * This constant registers as PRINT_LOGS_TIMED_OUT rather than its field name. So toString
     * returns PRINT_LOGS_TIMED_OUT, and only that string, not PRINT_LOGS_UNRELEASED_JOBS,
     * retrieves this constant through getEnum.
     */
    public static final ReportID PRINT_LOGS_UNRELEASED_JOBS= new ReportID("PRINT_LOGS_TIMED_OUT");
    
    //Groups
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_GROUP = new ReportID("PRINT_SUMMARY_BY_PRINTER_GROUP");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_GROUP_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_PRINTER_GROUP_BY_JOB_TYPE");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_GROUP_BY_PRINTER = new ReportID("PRINT_SUMMARY_BY_PRINTER_GROUP_BY_PRINTER");

    // Environmental Impact Reports
    public static final ReportID USER_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("USER_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID USER_ENVIRONMENTAL_IMPACT_MOST_GREEN = new ReportID("USER_ENVIRONMENTAL_IMPACT_MOST_GREEN");
    public static final ReportID USER_ENVIRONMENTAL_IMPACT_MOST_POLLUTING = new ReportID("USER_ENVIRONMENTAL_IMPACT_MOST_POLLUTING");
    public static final ReportID PRINTER_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("PRINTER_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID DEPARTMENT_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("DEPARTMENT_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID OFFICE_ENVIRONMENTAL_IMPACT_SUMMARY      = new ReportID("OFFICE_ENVIRONMENTAL_IMPACT_SUMMARY");    
    public static final ReportID GROUP_ENVIRONMENTAL_IMPACT_SUMMARY      = new ReportID("GROUP_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID HOLD_RELEASE_PAPER_SAVING_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID ("HOLD_RELEASE_PAPER_SAVING_ENVIRONMENTAL_IMPACT_SUMMARY");
    
 
    //Net reports
    public static final ReportID NET_LOGS = new ReportID("NET_LOGS");
    public static final ReportID NET_SUMMARY_BY_DAY = new ReportID("NET_SUMMARY_BY_DAY");
    
    //Group Reports
    public static final ReportID GROUP_LIST = new ReportID("GROUP_LIST");

    public static final ReportID PRINT_SUMMARY_BY_GROUP= new ReportID("PRINT_SUMMARY_BY_GROUP");

    public static final ReportID PRINT_COPY_SUMMARY_BY_GROUP= new ReportID("PRINT_COPY_SUMMARY_BY_GROUP");
    
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE");

    public static final ReportID PRINT_LOGS_BY_GROUP= new ReportID("PRINT_LOGS_BY_GROUP");

    // Group and User
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_USER= new ReportID("PRINT_SUMMARY_BY_GROUP_BY_USER");

    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE");

    public static final ReportID PRINT_LOGS_BY_GROUP_BY_USER= new ReportID("PRINT_LOGS_BY_GROUP_BY_USER");

    // Group and Printer
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_PRINTER= new ReportID("PRINT_SUMMARY_BY_GROUP_BY_PRINTER");

    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE");

    public static final ReportID PRINT_LOGS_BY_GROUP_BY_PRINTER= new ReportID("PRINT_LOGS_BY_GROUP_BY_PRINTER");


    // Group and Account
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT = new ReportID("PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT");
    public static final ReportID NET_SUMMARY_BY_GROUP = new ReportID ("NET_SUMMARY_BY_GROUP");
    public static final ReportID PRINT_SUMMARY_BY_GROUP_PERIOD_COMPARISON = new ReportID ("PRINT_SUMMARY_BY_GROUP_PERIOD_COMPARISON");
    public static final ReportID GROUP_CONFIGURATION = new ReportID ("GROUP_CONFIGURATION");


    //Shared Account Reports
    public static final ReportID SHARED_ACCOUNT_LIST = new ReportID("SHARED_ACCOUNT_LIST");
    
    public static final ReportID USER_SHARED_ACCOUNT_ACCESS= new ReportID("USER_SHARED_ACCOUNT_ACCESS");

    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT= new ReportID("PRINT_SUMMARY_BY_ACCOUNT");

    public static final ReportID PRINT_COPY_SUMMARY_BY_ACCOUNT= new ReportID("PRINT_COPY_SUMMARY_BY_ACCOUNT");
    
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE");

    public static final ReportID PRINT_LOGS_BY_ACCOUNT= new ReportID("PRINT_LOGS_BY_ACCOUNT");

    // Account and User
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_USER= new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_USER");

    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE");

    public static final ReportID PRINT_LOGS_BY_ACCOUNT_BY_USER= new ReportID("PRINT_LOGS_BY_ACCOUNT_BY_USER");

    
    // Account and Printer
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER= new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER");

    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER_BY_JOB_TYPE= new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER_BY_JOB_TYPE");

    public static final ReportID PRINT_LOGS_BY_ACCOUNT_BY_PRINTER= new ReportID("PRINT_LOGS_BY_ACCOUNT_BY_PRINTER");

    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PAPER_AREA = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PAPER_AREA");

    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_PERIOD_COMPARISON = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_PERIOD_COMPARISON");

    public static final ReportID ACCOUNT_CONFIGURATION = new ReportID("ACCOUNT_CONFIGURATION");
    
    //Shared Account Linking
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT");
    /**
     * Names that share a prefix, such as this one and the constant above it, are separate registry
     * keys. getEnum matches whole names only, so PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT never
     * resolves to the WITH_SUMMARY_PAGE variant.
     */
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE_WITH_SUMMARY_PAGE = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE_WITH_SUMMARY_PAGE");
    public static final ReportID PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT = new ReportID("PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT");
    public static final ReportID PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE = new ReportID("PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE");
    
    //TRANSACTIONS
    
    public static final ReportID TRANSACTION_LOGS = new ReportID("TRANSACTION_LOGS");
    public static final ReportID TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE = new ReportID("TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE");    
    public static final ReportID USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE = new ReportID("USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE");
    public static final ReportID GROUP_USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE = new ReportID("GROUP_USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE");    
    public static final ReportID SHARED_ACCOUNT_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE = new ReportID("SHARED_ACCOUNT_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE");
    public static final ReportID DEVICE_CASH_RECONCILIATION_SUMMARY = new ReportID("DEVICE_CASH_RECONCILIATION_SUMMARY");
    
    /**
     * The literals are already upper case, so each field name and its registered name stay
     * identical. A lower-case literal would still be converted by toUpperCase before registration,
     * and would then differ from how it is written here.
     */
    public static final ReportID WEB_CASHIER_TRANSACTION_LOGS = new ReportID("WEB_CASHIER_TRANSACTION_LOGS");
    public static final ReportID WEB_CASHIER_ITEM_SUMMARY = new ReportID("WEB_CASHIER_ITEM_SUMMARY");
    public static final ReportID WEB_CASHIER_PURCHASES_DETAILS = new ReportID("WEB_CASHIER_PURCHASES_DETAILS");

    
    //TOP UP CARDS
    public static final ReportID TOP_UP_CARD_LIST = new ReportID("TOP_UP_CARD_LIST");
    
    public static final ReportID PRINT_RATIOS_BY_ACCOUNT = new ReportID("PRINT_RATIOS_BY_ACCOUNT");
    public static final ReportID PRINT_RATIOS_BY_GROUP = new ReportID("PRINT_RATIOS_BY_GROUP");
    public static final ReportID PRINT_RATIOS_BY_PRINTER = new ReportID("PRINT_RATIOS_BY_PRINTER");
    
    public static final ReportID CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS = new ReportID ("CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS");
    
    /**
     * As the last declared constant, this is the final entry in getEnumList. A constant added
     * after it would appear after it in that list.
     */
    public static final ReportID EXECUTIVE_SUMMARY = new ReportID("EXECUTIVE_SUMMARY");
    
}
