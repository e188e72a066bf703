/*
 * Defines the fixed set of report identifiers as named constants of a commons-lang Enum subclass.
 * Each static field is built while the class initializes, and the library base class registers it
 * under its name string. That registry lets getEnum turn a string id back into the one shared
 * instance and lets getEnumList return every id in declaration order. The registered name, not the
 * Java field name, is what getEnum matches and what toString returns, and callers of getEnum must
 * handle null for a name that was never registered.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocaleUtils;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Enum list of Report Identities
 */
public class ReportID extends org.apache.commons.lang.enums.Enum {
    /**
     * The string argument becomes the constant's registered name. The base Enum keeps one instance
     * per name and throws IllegalArgumentException during class initialization if a second
     * constant reuses a name, so a new id needs a string not used anywhere else in this list.
     * Because every field is public static final, each id is one shared object for the whole
     * program.
     */
    public static final ReportID USER_LIST = new ReportID("USER_LIST");
    public static final ReportID USER_BALANCE = new ReportID("USER_BALANCE");
    public static final ReportID PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X = new ReportID("PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X");
    public static final ReportID PRINT_SUMMARY_BY_USER = new ReportID("PRINT_SUMMARY_BY_USER");
    public static final ReportID PRINT_COPY_SUMMARY_BY_USER = new ReportID("PRINT_COPY_SUMMARY_BY_USER");
    public static final ReportID PRINT_SUMMARY_BY_DEPARTMENT = new ReportID("PRINT_SUMMARY_BY_DEPARTMENT");
    public static final ReportID PRINT_SUMMARY_BY_DEPARTMENT_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_DEPARTMENT_BY_JOB_TYPE");
    public static final ReportID PRINT_COPY_SUMMARY_BY_DEPARTMENT = new ReportID("PRINT_COPY_SUMMARY_BY_DEPARTMENT");
    public static final ReportID JOB_TYPE_SUMMARY_BY_DEVICE = new ReportID("JOB_TYPE_SUMMARY_BY_DEVICE");
    public static final ReportID PRINT_SUMMARY_BY_OFFICE = new ReportID("PRINT_SUMMARY_BY_OFFICE");
    public static final ReportID PRINT_SUMMARY_BY_OFFICE_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_OFFICE_BY_JOB_TYPE");
    public static final ReportID PRINT_COPY_SUMMARY_BY_OFFICE = new ReportID("PRINT_COPY_SUMMARY_BY_OFFICE");
    public static final ReportID PRINT_SUMMARY_BY_USER_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_USER_BY_JOB_TYPE");
    public static final ReportID PRINT_SUMMARY_BY_USER_BY_PRINTER = new ReportID("PRINT_SUMMARY_BY_USER_BY_PRINTER");
    public static final ReportID PRINT_LOGS_BY_USER = new ReportID("PRINT_LOGS_BY_USER");
    public static final ReportID NET_SUMMARY_BY_USER = new ReportID("NET_SUMMARY_BY_USER");
    public static final ReportID NET_SUMMARY_BY_USER_SORT_BY_COST_TOP_X = new ReportID("NET_SUMMARY_BY_USER_SORT_BY_COST_TOP_X");
    public static final ReportID USER_CONFIGURATION = new ReportID("USER_CONFIGURATION");
    public static final ReportID PRINT_SUMMARY_BY_USER_PERIOD_COMPARISON = new ReportID("PRINT_SUMMARY_BY_USER_PERIOD_COMPARISON");
    public static final ReportID DELETED_USER_LIST = new ReportID("DELETED_USER_LIST");

    /**
     * Blank lines only group constants by subject. All of them, in this group and the others, go
     * into the single list that getEnumList returns, in the order written here, so inserting a
     * constant shifts the position of everything after it.
     */
    public static final ReportID PRINTER_LIST = new ReportID("PRINTER_LIST");
    public static final ReportID DEVICE_LIST = new ReportID("DEVICE_LIST");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_SORT_BY_PAGES_TOP_X = new ReportID("PRINT_SUMMARY_BY_PRINTER_SORT_BY_PAGES_TOP_X");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER = new ReportID("PRINT_SUMMARY_BY_PRINTER");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE");
    public static final ReportID PRINT_LOGS_BY_PRINTER = new ReportID("PRINT_LOGS_BY_PRINTER");
    public static final ReportID PRINT_SUMMARY_BY_PHYSICAL_PRINTER = new ReportID("PRINT_SUMMARY_BY_PHYSICAL_PRINTER");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_BY_USER = new ReportID("PRINT_SUMMARY_BY_PRINTER_BY_USER");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_BY_USER_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_PRINTER_BY_USER_BY_JOB_TYPE");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_BY_PAPER_AREA = new ReportID("PRINT_SUMMARY_BY_PRINTER_BY_PAPER_AREA");
    public static final ReportID PRINTER_CONFIGURATION = new ReportID("PRINTER_CONFIGURATION");
    public static final ReportID DEVICE_CONFIGURATION = new ReportID("DEVICE_CONFIGURATION");
    public static final ReportID PRINTER_ATTRIBUTES = new ReportID("PRINTER_ATTRIBUTES");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_PERIOD_COMPARISON = new ReportID("PRINT_SUMMARY_BY_PRINTER_PERIOD_COMPARISON");
    
    public static final ReportID PRINT_LOGS = new ReportID("PRINT_LOGS");
    public static final ReportID PRINT_LOGS_SORT_BY_PAGES_TOP_X = new ReportID("PRINT_LOGS_SORT_BY_PAGES_TOP_X");
    public static final ReportID PRINT_LOGS_DENIED = new ReportID("PRINT_LOGS_DENIED");
    /**
     * The registered name differs from the Java field name here. getEnum("PRINT_LOGS_TIMED_OUT")
     * returns this constant and toString yields that string, while
     * getEnum("PRINT_LOGS_UNRELEASED_JOBS") returns null. Changing either side changes which
     * string finds this id.
     */
    public static final ReportID PRINT_LOGS_UNRELEASED_JOBS = new ReportID("PRINT_LOGS_TIMED_OUT");
    
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_GROUP = new ReportID("PRINT_SUMMARY_BY_PRINTER_GROUP");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_GROUP_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_PRINTER_GROUP_BY_JOB_TYPE");
    public static final ReportID PRINT_SUMMARY_BY_PRINTER_GROUP_BY_PRINTER = new ReportID("PRINT_SUMMARY_BY_PRINTER_GROUP_BY_PRINTER");

    public static final ReportID USER_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("USER_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID USER_ENVIRONMENTAL_IMPACT_MOST_GREEN = new ReportID("USER_ENVIRONMENTAL_IMPACT_MOST_GREEN");
    public static final ReportID USER_ENVIRONMENTAL_IMPACT_MOST_POLLUTING = new ReportID("USER_ENVIRONMENTAL_IMPACT_MOST_POLLUTING");
    public static final ReportID PRINTER_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("PRINTER_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID DEPARTMENT_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("DEPARTMENT_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID OFFICE_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("OFFICE_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID GROUP_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("GROUP_ENVIRONMENTAL_IMPACT_SUMMARY");
    public static final ReportID HOLD_RELEASE_PAPER_SAVING_ENVIRONMENTAL_IMPACT_SUMMARY = new ReportID("HOLD_RELEASE_PAPER_SAVING_ENVIRONMENTAL_IMPACT_SUMMARY");

    public static final ReportID NET_LOGS = new ReportID("NET_LOGS");
    public static final ReportID NET_SUMMARY_BY_DAY = new ReportID("NET_SUMMARY_BY_DAY");

    public static final ReportID GROUP_LIST = new ReportID("GROUP_LIST");
    public static final ReportID PRINT_SUMMARY_BY_GROUP = new ReportID("PRINT_SUMMARY_BY_GROUP");
    public static final ReportID PRINT_COPY_SUMMARY_BY_GROUP = new ReportID("PRINT_COPY_SUMMARY_BY_GROUP");
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE");
    public static final ReportID PRINT_LOGS_BY_GROUP = new ReportID("PRINT_LOGS_BY_GROUP");
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_USER = new ReportID("PRINT_SUMMARY_BY_GROUP_BY_USER");
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE");
    public static final ReportID PRINT_LOGS_BY_GROUP_BY_USER = new ReportID("PRINT_LOGS_BY_GROUP_BY_USER");
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_PRINTER = new ReportID("PRINT_SUMMARY_BY_GROUP_BY_PRINTER");
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE");
    public static final ReportID PRINT_LOGS_BY_GROUP_BY_PRINTER = new ReportID("PRINT_LOGS_BY_GROUP_BY_PRINTER");
    public static final ReportID PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT = new ReportID("PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT");
    public static final ReportID NET_SUMMARY_BY_GROUP = new ReportID("NET_SUMMARY_BY_GROUP");
    public static final ReportID PRINT_SUMMARY_BY_GROUP_PERIOD_COMPARISON = new ReportID("PRINT_SUMMARY_BY_GROUP_PERIOD_COMPARISON");
    public static final ReportID GROUP_CONFIGURATION = new ReportID("GROUP_CONFIGURATION");

    public static final ReportID SHARED_ACCOUNT_LIST = new ReportID("SHARED_ACCOUNT_LIST");
    public static final ReportID USER_SHARED_ACCOUNT_ACCESS = new ReportID("USER_SHARED_ACCOUNT_ACCESS");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT = new ReportID("PRINT_SUMMARY_BY_ACCOUNT");
    public static final ReportID PRINT_COPY_SUMMARY_BY_ACCOUNT = new ReportID("PRINT_COPY_SUMMARY_BY_ACCOUNT");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE");
    public static final ReportID PRINT_LOGS_BY_ACCOUNT = new ReportID("PRINT_LOGS_BY_ACCOUNT");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_USER = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_USER");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE");
    public static final ReportID PRINT_LOGS_BY_ACCOUNT_BY_USER = new ReportID("PRINT_LOGS_BY_ACCOUNT_BY_USER");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER_BY_JOB_TYPE = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER_BY_JOB_TYPE");
    public static final ReportID PRINT_LOGS_BY_ACCOUNT_BY_PRINTER = new ReportID("PRINT_LOGS_BY_ACCOUNT_BY_PRINTER");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PAPER_AREA = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PAPER_AREA");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_PERIOD_COMPARISON = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_PERIOD_COMPARISON");
    public static final ReportID ACCOUNT_CONFIGURATION = new ReportID("ACCOUNT_CONFIGURATION");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT");
    public static final ReportID PRINT_COPY_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT = new ReportID("PRINT_COPY_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT");
    /**
     * The literal is wrapped onto the next line only for length. The registered name is that
     * single string, which is identical to the field name.
     */
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE = new ReportID(
            "PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE = new ReportID(
            "PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE");
    public static final ReportID PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE_WITH_SUMMARY_PAGE = new ReportID("PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE_WITH_SUMMARY_PAGE");

    public static final ReportID PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT = new ReportID("PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT");
    public static final ReportID PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE = new ReportID("PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE");

    public static final ReportID TRANSACTION_LOGS = new ReportID("TRANSACTION_LOGS");
    public static final ReportID TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE = new ReportID("TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE");
    public static final ReportID USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE = new ReportID("USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE");
    public static final ReportID GROUP_USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE = new ReportID("GROUP_USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE");
    public static final ReportID SHARED_ACCOUNT_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE = new ReportID(
            "SHARED_ACCOUNT_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE");

    public static final ReportID DEVICE_CASH_RECONCILIATION_SUMMARY = new ReportID("DEVICE_CASH_RECONCILIATION_SUMMARY");

    public static final ReportID WEB_CASHIER_TRANSACTION_LOGS = new ReportID("WEB_CASHIER_TRANSACTION_LOGS");
    public static final ReportID WEB_CASHIER_ITEM_SUMMARY = new ReportID("WEB_CASHIER_ITEM_SUMMARY");
    public static final ReportID WEB_CASHIER_PURCHASES_DETAILS = new ReportID("WEB_CASHIER_PURCHASES_DETAILS");

    public static final ReportID TOP_UP_CARD_LIST = new ReportID("TOP_UP_CARD_LIST");

    public static final ReportID PRINT_RATIOS_BY_ACCOUNT = new ReportID("PRINT_RATIOS_BY_ACCOUNT");
    public static final ReportID PRINT_RATIOS_BY_GROUP = new ReportID("PRINT_RATIOS_BY_GROUP");
    public static final ReportID PRINT_RATIOS_BY_PRINTER = new ReportID("PRINT_RATIOS_BY_PRINTER");

    public static final ReportID CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS = new ReportID("CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS");
    
    public static final ReportID EXECUTIVE_SUMMARY = new ReportID("EXECUTIVE_SUMMARY");

    public static final ReportID SCANNING_DESTINATION_BREAKDOWN = new ReportID("SCANNING_DESTINATION_BREAKDOWN");
    public static final ReportID SCANNING_DESTINATION_BY_USER = new ReportID("SCANNING_DESTINATION_BY_USER");
    public static final ReportID SCANNING_INTEGRATED_NATIVE_BREAKDOWN = new ReportID("SCANNING_INTEGRATED_NATIVE_BREAKDOWN");

    /**
     * Upper-cases the id twice before the base class stores it: first String.toUpperCase in the
     * default locale, then LocaleUtils.upperCaseUSLocale. Every literal above is already
     * upper-case ASCII, so each stored name equals its literal. A null reportId fails at
     * toUpperCase with a NullPointerException while the class is initializing.
     */
    protected ReportID(String reportId) {
        super(LocaleUtils.upperCaseUSLocale((reportId.toUpperCase())));
    }

    @Nullable
    public static ReportID getEnum(String repId) {
        return (ReportID)getEnum(ReportID.class, LocaleUtils.upperCaseUSLocale((repId)));
    }
    
    /**
     * Returns every constant declared above, in declaration order, taken from the base class
     * registry for ReportID. The library hands back a list that cannot be modified, so callers
     * wanting to sort or filter must copy it first.
     */
    public static List<ReportID> getEnumList() {
        return getEnumList(ReportID.class);
    }

    /**
     * Returns the bare registered name instead of the base class form, which wraps the name in the
     * class name. For example, PRINT_LOGS_UNRELEASED_JOBS prints as "PRINT_LOGS_TIMED_OUT", and
     * that string passed back to getEnum recovers the same constant.
     */
    @Override
    public String toString() {
        return getName();
    }
}
