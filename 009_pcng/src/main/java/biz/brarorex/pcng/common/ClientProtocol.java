/*
 * Collects the string names that client and server share: remote method names, request field keys
 * and one auth TTL constant. Each method name joins the handler name, a dot and the method, so
 * METHOD_GET_GLOBAL_CONFIG is "client.getGlobalConfig". Field keys carry no prefix. The class
 * holds only constants and is declared final, so it cannot be extended.
 */
package biz.brarorex.pcng.common;

public final class ClientProtocol
{
    /**
     * Handler name; changing it renames every METHOD_ constant through METHOD_PREFIX.
     */
    public static final String CLIENT_HANDLER_NAME = "client";

    /* Methods */
    private static final String METHOD_PREFIX = CLIENT_HANDLER_NAME + ".";

    public static final String METHOD_GET_GLOBAL_CONFIG = METHOD_PREFIX + "getGlobalConfig";
    public static final String METHOD_GET_USER_CONFIG = METHOD_PREFIX + "getUserConfig";
    public static final String METHOD_USER_EXISTS = METHOD_PREFIX + "userExists";
    public static final String METHOD_PENDING_ACTIONS = METHOD_PREFIX + "getPendingActions";
    public static final String METHOD_GET_USER_BALANCE = METHOD_PREFIX + "getUserBalance";
    public static final String METHOD_GET_USER_DETAILS = METHOD_PREFIX + "getUserDetails";
    public static final String METHOD_GET_USER_MESSAGES = METHOD_PREFIX + "getUserMessages";
    public static final String METHOD_GET_PENDING_PRINT_JOBS = METHOD_PREFIX + "getPendingPrintJobs";
    public static final String METHOD_GET_PENDING_PRINT_JOB_COUNT = METHOD_PREFIX + "getPendingPrintJobCount";
    public static final String METHOD_GET_PRINT_JOB_INFO = METHOD_PREFIX + "getPrintJobInfo";
    public static final String METHOD_UPDATE_PENDING_PRINT_JOB = METHOD_PREFIX + "updatePendingPrintJob";
    public static final String METHOD_UPDATE_ALL_PENDING_PRINT_JOBS = METHOD_PREFIX + "updateAllPendingPrintJobs";
    public static final String METHOD_GET_PRINT_JOB_POPUP_CONFIG = METHOD_PREFIX + "getPrintJobPopupConfig";
    public static final String METHOD_GET_CLIENT_DIALOGS = METHOD_PREFIX + "getClientDialogs";
    public static final String METHOD_SET_CLIENT_DIALOG_RESPONSE = METHOD_PREFIX + "setClientDialogResponse";
    public static final String METHOD_GET_USER_ACCOUNTS_FILE = METHOD_PREFIX + "getUserAccountsFile";
    public static final String METHOD_GET_ALL_SHARED_ACCOUNTS_FILE = METHOD_PREFIX + "getAllSharedAccountsFile";
    /**
     * Split across two lines, but it still yields "client.getUserAccountsLastModifiedTime".
     */
    public static final String METHOD_GET_USER_ACCOUNTS_LAST_MODIFIED_TIME = METHOD_PREFIX
        + "getUserAccountsLastModifiedTime";
    public static final String METHOD_AUTHENTICATE_USER = METHOD_PREFIX + "authenticateUser";
    public static final String METHOD_AUTHENTICATE_USER_WITH_COOKIE = METHOD_PREFIX + "authenticateUserWithCookie";
    public static final String METHOD_AUTHENTICATE_USER_WITH_SHARED_SECRET =
        METHOD_PREFIX + "authenticateUserWithSharedSecret";
    public static final String METHOD_CLEAR_AUTHENTICATION = METHOD_PREFIX + "clearAuthentication";
    public static final String METHOD_CHECK_IDENTITY = METHOD_PREFIX + "checkIdentity";
    public static final String METHOD_GET_USERS_RECENT_ACCOUNTS = METHOD_PREFIX + "getUsersRecentAccounts";
    public static final String METHOD_GET_USERS_PREFERERED_ACCOUNTS = METHOD_PREFIX + "getUsersPreferredAccounts";
    public static final String METHOD_SET_USERS_PREFERERED_ACCOUNTS = METHOD_PREFIX + "setUsersPreferredAccounts";
    /**
     * The remote name ends in "getChargeRates3", so this constant's name and its string differ.
     */
    public static final String METHOD_GET_CHARGE_RATES = METHOD_PREFIX + "getChargeRates3";

    public static final String METHOD_PING = METHOD_PREFIX + "ping";

    /* Fields */
    public static final String FIELD_ACCOUNT_TO_CHARGE_TYPE = "account-to-charge-type";

    public static final String FIELD_USER_NAME = "username";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_ACCOUNT_PIN = "account-pin";
    public static final String FIELD_ACCOUNT_ID = "account-id";

    public static final String FIELD_JOB_COMMENT = "job-comment";
    public static final String FIELD_JOB_INVOICE = "job-invoice";
    public static final String FIELD_JOB_CHARGE_RATE = "charge-rate";

    /* Auth TTL values */
    public static final int AUTH_TTL_SECS_FOREVER_WITH_COOKIE = -2;
}
