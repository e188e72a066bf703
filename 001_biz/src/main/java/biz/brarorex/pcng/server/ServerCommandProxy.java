/*
 * Exposes the server's XML-RPC API as typed Java methods. Each public method goes through call,
 * which puts the token first, and then through execute, which adds the "api." prefix, posts the
 * parameter Vector to one fixed URL and casts the untyped reply to the caller's return type.
 * XML-RPC arrays and structs come back as Vector and Hashtable, which is why those types appear as
 * return types. When an optional argument is null, the method sends a shorter parameter list
 * instead of the null.
 */
package biz.brarorex.pcng.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * XML-RPC client for the server's web services API (handler "api" at /rpc/api/xmlrpc, served by
 * webservices.xmlrpc.ApiRPCHandler). Every call except getTaskStatus sends the auth token first,
 * then the arguments in the order given. Server faults and connection problems are thrown as
 * unchecked exceptions carrying the original message.
 */
public class ServerCommandProxy {

    private static final String RPC_PATH = "/rpc/api/xmlrpc";

    /**
     * Added in execute, so "isUserExists" goes out as "api.isUserExists".
     */
    private static final String METHOD_PREFIX = "api.";

    /**
     * Built once in the constructor and shared by every call this proxy makes.
     */
    private final XmlRpcClient _xmlRpcClient;

    /**
     * Held exactly as given and never refreshed; a token the server rejects makes every call
     * except getTaskStatus fail.
     */
    private final String _authToken;

    /**
     * @param host      server host name
     * @param port      server HTTP port
     * @param authToken the internal admin password or a web services auth token
     */
    public ServerCommandProxy(String host, int port, String authToken) {
        // Only the URL is parsed here and no connection is made, so an unreachable host shows up
        // later as an IOException wrapped by execute.
        try {
            // These XmlRpc settings are static, so they apply to every XmlRpc client in the JVM.
            XmlRpc.setDefaultInputEncoding("UTF8");
            // Sets the encoding of outgoing requests, so requests and replies both use UTF-8.
            XmlRpc.setEncoding("UTF8");
            _xmlRpcClient = new XmlRpcClient("http://" + host + ":" + port + RPC_PATH);
        } catch (MalformedURLException e) {
            // Rethrown as unchecked with host and port in the message, so callers need not catch a
            // checked exception.
            throw new IllegalArgumentException("Invalid server address: " + host + ":" + port, e);
        }
        _authToken = authToken;
    }

    /**
     * Calls the given API method with the auth token in front of the parameters.
     */
    private <T> T call(String method, Object... params) {
        // The extra slot holds the token at index 0; for example, call("getUserProperty", "u1",
        // "p") sends [token, "u1", "p"].
        Vector<Object> v = new Vector<>(params.length + 1);
        v.add(_authToken);
        // Order and boxing are kept: an int goes as Integer and a double as Double, which XML-RPC
        // sends as its int and double types.
        Collections.addAll(v, params);
        return execute(method, v);
    }

    /**
     * The cast is unchecked because of erasure. T is inferred from the caller's return type, so a
     * reply of another type fails with ClassCastException where the caller uses it, not in this
     * method. Void callers just discard the reply.
     */
    @SuppressWarnings("unchecked")
    private <T> T execute(String method, Vector<Object> params) {
        try {
            // Blocks until the HTTP reply arrives or the transport fails.
            Object result = _xmlRpcClient.execute(METHOD_PREFIX + method, params);
            // A fault can come back as the result value rather than being thrown.
            if (result instanceof XmlRpcException) {
                // Thrown so that the catch below wraps it the same way as a fault raised by
                // execute.
                throw (XmlRpcException) result;
            }
            return (T) result;
        } catch (XmlRpcException | IOException e) {
            // Faults and transport errors both become a plain RuntimeException and can be told
            // apart only by the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Completion state and message of the last background task started through the API.
     */
    public static class TaskStatus {

        private final boolean _completed;

        private final String _message;

        /**
         * Reads the "completed" and "message" keys of the returned struct; a missing "completed"
         * key gives null, which fails unboxing with NullPointerException.
         */
        TaskStatus(Hashtable<String, Object> status) {
            _completed = (Boolean) status.get("completed");
            _message = (String) status.get("message");
        }

        public boolean isCompleted() {
            return _completed;
        }

        public String getMessage() {
            return _message;
        }
    }

    /**
     * Calls execute directly with an empty Vector, so no token is prepended, then wraps the
     * returned struct.
     */
    public TaskStatus getTaskStatus() {
        // The only API method that takes no auth token.
        return new TaskStatus(execute("getTaskStatus", new Vector<>()));
    }

    // Users

    public boolean isUserExists(String userName) {
        // The Boolean reply is unboxed on return, as in every method with a primitive return type,
        // so a null reply would throw NullPointerException.
        return call("isUserExists", userName);
    }

    public String getUserProperty(String userName, String propertyName) {
        // Returns the server's string unchanged; userName comes before propertyName.
        return call("getUserProperty", userName, propertyName);
    }

    public void setUserProperty(String userName, String propertyName, String propertyValue) {
        // Void wrappers discard the reply, so only a fault or a transport error reaches the
        // caller.
        call("setUserProperty", userName, propertyName, propertyValue);
    }

    public void clearUserAdvancedPrinterSettings(String userName) {
        call("clearUserAdvancedPrinterSettings", userName);
    }

    public double getUserAccountBalance(String userName, String accountName) {
        // The Double reply is unboxed to double.
        return call("getUserAccountBalance", userName, accountName);
    }

    /**
     * This overload and the next share one API method name but send three and four values after
     * the token, so the server receives two different parameter lists.
     */
    public void adjustUserAccountBalance(String userName, double adjustment, String comment) {
        call("adjustUserAccountBalance", userName, adjustment, comment);
    }

    public void adjustUserAccountBalance(String userName, double adjustment, String comment, String accountName) {
        call("adjustUserAccountBalance", userName, adjustment, comment, accountName);
    }

    public boolean adjustUserAccountBalanceIfAvailable(String userName, double adjustment, String comment,
            String accountName) {
        // The server decides the boolean; this client checks no balance itself.
        return call("adjustUserAccountBalanceIfAvailable", userName, adjustment, comment, accountName);
    }

    public boolean adjustUserAccountBalanceIfAvailableLeaveRemaining(String userName, double adjustment,
            double leaveRemaining, String comment, String accountName) {
        // leaveRemaining sits between adjustment and comment in the list that is sent.
        return call("adjustUserAccountBalanceIfAvailableLeaveRemaining", userName, adjustment, leaveRemaining,
                comment, accountName);
    }

    public void adjustUserAccountBalanceByGroup(String group, double adjustment, String comment, String accountName) {
        call("adjustUserAccountBalanceByGroup", group, adjustment, comment, accountName);
    }

    public void adjustUserAccountBalanceByGroupUpTo(String group, double adjustment, double limit, String comment,
            String accountName) {
        // limit goes after adjustment and before comment.
        call("adjustUserAccountBalanceByGroupUpTo", group, adjustment, limit, comment, accountName);
    }

    public void setUserAccountBalance(String userName, double balance, String comment, String accountName) {
        // balance is sent as a double between userName and comment.
        call("setUserAccountBalance", userName, balance, comment, accountName);
    }

    public void setUserAccountBalanceByGroup(String group, double balance, String comment, String accountName) {
        call("setUserAccountBalanceByGroup", group, balance, comment, accountName);
    }

    public void resetUserCounts(String userName, String resetBy) {
        call("resetUserCounts", userName, resetBy);
    }

    public void reapplyInitialUserSettings(String userName) {
        call("reapplyInitialUserSettings", userName);
    }

    public void disablePrintingForUser(String userName, int disableMins) {
        // disableMins is sent as an XML-RPC int.
        call("disablePrintingForUser", userName, disableMins);
    }

    public void addNewUser(String userName) {
        call("addNewUser", userName);
    }

    public void renameUserAccount(String currentUserName, String newUserName) {
        // The current name comes first and the new name second; both are plain strings, so the
        // types do not check their order.
        call("renameUserAccount", currentUserName, newUserName);
    }

    public void deleteExistingUser(String userName, boolean redactUserData) {
        // redactUserData goes as an XML-RPC boolean after the name.
        call("deleteExistingUser", userName, redactUserData);
    }

    public void addNewInternalUser(String userName, String password, String fullName, String email, String cardId,
            String pin, boolean sendEmail) {
        // Seven values follow the token in this order, and six of them are Strings, so swapping
        // two would still compile and send.
        call("addNewInternalUser", userName, password, fullName, email, cardId, pin, sendEmail);
    }

    public String lookUpUserNameByIDNo(String idNo) {
        return call("lookUpUserNameByIDNo", idNo);
    }

    public String lookUpUserNameByCardNo(String cardNo) {
        return call("lookUpUserNameByCardNo", cardNo);
    }

    public String lookUpUserNameByEmail(String email) {
        return call("lookUpUserNameByEmail", email);
    }

    public String lookUpUserNameBySecondaryUserName(String secondaryUserName) {
        return call("lookUpUserNameBySecondaryUserName", secondaryUserName);
    }

    public Vector<String> lookUpUsersByFullName(String fullName) {
        // The XML-RPC array arrives as a Vector whose element type is not checked, so String holds
        // only as far as the server returns strings; the other Vector methods work the same way.
        return call("lookUpUsersByFullName", fullName);
    }

    public void addUserToGroup(String userName, String groupName) {
        call("addUserToGroup", userName, groupName);
    }

    public void removeUserFromGroup(String userName, String groupName) {
        call("removeUserFromGroup", userName, groupName);
    }

    public void addAdminAccessUser(String userName) {
        call("addAdminAccessUser", userName);
    }

    public void removeAdminAccessUser(String userName) {
        call("removeAdminAccessUser", userName);
    }

    public void addAdminAccessGroup(String groupName) {
        call("addAdminAccessGroup", groupName);
    }

    public void removeAdminAccessGroup(String groupName) {
        call("removeAdminAccessGroup", groupName);
    }

    public void setUserAccountSelectionAutoSelectSharedAccount(String userName, String accountName,
            boolean chargeToPersonal) {
        call("setUserAccountSelectionAutoSelectSharedAccount", userName, accountName, chargeToPersonal);
    }

    public void setUserAccountSelectionAutoChargePersonal(String userName, boolean withPopup) {
        // withPopup is the only flag and is sent after userName.
        call("setUserAccountSelectionAutoChargePersonal", userName, withPopup);
    }

    /**
     * A null defaultSharedAccount is left out of the call, as XML-RPC cannot carry null.
     */
    public void setUserAccountSelectionStandardPopup(String userName, boolean allowPersonal,
            boolean allowListSelection, boolean allowPinCode, boolean allowPrintingAsOtherUser,
            boolean chargeToPersonalWhenSharedSelected, String defaultSharedAccount) {
        // With no default account the server gets seven values (the token, userName and five
        // booleans); otherwise it gets eight.
        if (defaultSharedAccount == null) {
            call("setUserAccountSelectionStandardPopup", userName, allowPersonal, allowListSelection, allowPinCode,
                    allowPrintingAsOtherUser, chargeToPersonalWhenSharedSelected);
        } else {
            call("setUserAccountSelectionStandardPopup", userName, allowPersonal, allowListSelection, allowPinCode,
                    allowPrintingAsOtherUser, chargeToPersonalWhenSharedSelected, defaultSharedAccount);
        }
    }

    /**
     * A null defaultSharedAccount is left out of the call, as XML-RPC cannot carry null.
     */
    public void setUserAccountSelectionAdvancedPopup(String userName, boolean allowPersonal,
            boolean chargeToPersonalWhenSharedSelected, String defaultSharedAccount) {
        // Four values including the token are sent when the account is null, and five otherwise.
        if (defaultSharedAccount == null) {
            call("setUserAccountSelectionAdvancedPopup", userName, allowPersonal, chargeToPersonalWhenSharedSelected);
        } else {
            call("setUserAccountSelectionAdvancedPopup", userName, allowPersonal, chargeToPersonalWhenSharedSelected,
                    defaultSharedAccount);
        }
    }

    public Vector<String> listUserAccounts(int offset, int limit) {
        // offset and limit go as ints for paging on the server side.
        return call("listUserAccounts", offset, limit);
    }

    public Vector<String> listDeletedUsers(String fromDate, String toDate, int offset, int limit) {
        // The dates are sent as text and are not parsed or checked here.
        return call("listDeletedUsers", fromDate, toDate, offset, limit);
    }

    public int getTotalUsers() {
        // Only the token is sent, and the Integer reply is unboxed.
        return call("getTotalUsers");
    }

    /**
     * saveLocation is passed as text and is not resolved on this side.
     */
    public void exportUserDataHistory(String userName, String saveLocation) {
        call("exportUserDataHistory", userName, saveLocation);
    }

    public String getUserOverdraftMode(String userName) {
        return call("getUserOverdraftMode", userName);
    }

    public void setUserOverdraftMode(String userName, String mode) {
        // mode is sent as text in whatever form the caller gives it.
        call("setUserOverdraftMode", userName, mode);
    }

    public String useCard(String userName, String cardNumber) {
        // Returns the server's reply string as is; cardNumber goes after userName.
        return call("useCard", userName, cardNumber);
    }

    // Shared accounts

    public Vector<String> listSharedAccounts(int offset, int limit) {
        return call("listSharedAccounts", offset, limit);
    }

    public Vector<String> listUserSharedAccounts(String userName, int offset, int limit, boolean ignoreAccountMode) {
        // ignoreAccountMode is the fourth value after the token, following the two paging ints.
        return call("listUserSharedAccounts", userName, offset, limit, ignoreAccountMode);
    }

    public boolean isSharedAccountExists(String accountName) {
        // A Boolean reply is expected; any other type fails with ClassCastException before
        // unboxing.
        return call("isSharedAccountExists", accountName);
    }

    public boolean isSharedAccountExistsById(String accountId) {
        // The id goes as a String, as in the other ById methods.
        return call("isSharedAccountExistsById", accountId);
    }

    public boolean childSharedAccountExistsByPin(String parentAccountName, String pin) {
        // Both strings are sent in the order given: the parent name, then the pin.
        return call("childSharedAccountExistsByPin", parentAccountName, pin);
    }

    public String getSharedAccountProperty(String accountName, String propertyName) {
        return call("getSharedAccountProperty", accountName, propertyName);
    }

    public void setSharedAccountProperty(String accountName, String propertyName, String propertyValue) {
        call("setSharedAccountProperty", accountName, propertyName, propertyValue);
    }

    public void setSharedAccountPropertyById(String accountId, String propertyName, String propertyValue) {
        // Has the same three-value shape as setSharedAccountProperty, keyed by id instead of name.
        call("setSharedAccountPropertyById", accountId, propertyName, propertyValue);
    }

    public double getSharedAccountAccountBalance(String accountName) {
        return call("getSharedAccountAccountBalance", accountName);
    }

    public void adjustSharedAccountAccountBalance(String accountName, double adjustment, String comment) {
        // adjustment is a double sent between the account name and the comment.
        call("adjustSharedAccountAccountBalance", accountName, adjustment, comment);
    }

    public void setSharedAccountAccountBalance(String accountName, double balance, String comment) {
        call("setSharedAccountAccountBalance", accountName, balance, comment);
    }

    public void disableSharedAccount(String accountName, int disableMins) {
        // disableMins goes as an int, as in the user and printer variants.
        call("disableSharedAccount", accountName, disableMins);
    }

    public void addNewSharedAccount(String accountName) {
        call("addNewSharedAccount", accountName);
    }

    public void renameSharedAccount(String currentName, String newName) {
        call("renameSharedAccount", currentName, newName);
    }

    public void renameSharedAccountById(String accountId, String newName) {
        call("renameSharedAccountById", accountId, newName);
    }

    public void deleteExistingSharedAccount(String accountName) {
        call("deleteExistingSharedAccount", accountName);
    }

    public void addSharedAccountAccessUser(String accountName, String userName) {
        call("addSharedAccountAccessUser", accountName, userName);
    }

    public void addSharedAccountAccessGroup(String accountName, String groupName) {
        call("addSharedAccountAccessGroup", accountName, groupName);
    }

    public void removeSharedAccountAccessUser(String accountName, String userName) {
        call("removeSharedAccountAccessUser", accountName, userName);
    }

    public void removeSharedAccountAccessGroup(String accountName, String groupName) {
        call("removeSharedAccountAccessGroup", accountName, groupName);
    }

    public String getSharedAccountOverdraftMode(String accountName) {
        // The mode comes back as a string, unchanged.
        return call("getSharedAccountOverdraftMode", accountName);
    }

    public void setSharedAccountOverdraftMode(String accountName, String mode) {
        call("setSharedAccountOverdraftMode", accountName, mode);
    }

    // Printers and devices

    public Vector<String> listPrinters(int offset, int limit, String deviceType) {
        // deviceType follows the two paging ints.
        return call("listPrinters", offset, limit, deviceType);
    }

    public Vector<String> listPrinterAccessGroups(String serverName, String printerName) {
        return call("listPrinterAccessGroups", serverName, printerName);
    }

    public boolean setPrinterRestrictedAccess(String serverName, String printerName, String restricted) {
        // restricted is sent as a String, not as an XML-RPC boolean, while the reply is a boolean.
        return call("setPrinterRestrictedAccess", serverName, printerName, restricted);
    }

    public String getPrinterProperty(String serverName, String printerName, String propertyName) {
        // Three strings are sent: server first, then printer, then property name.
        return call("getPrinterProperty", serverName, printerName, propertyName);
    }

    public void setPrinterProperty(String serverName, String printerName, String propertyName,
            String propertyValue) {
        call("setPrinterProperty", serverName, printerName, propertyName, propertyValue);
    }

    public void applyDeviceSettings(String deviceName) {
        // Identifies the device by a single name, unlike the printer methods, which take a server
        // name and a printer name.
        call("applyDeviceSettings", deviceName);
    }

    public String getPrinterSnmpv3(String serverName, String printerName) {
        return call("getPrinterSnmpv3", serverName, printerName);
    }

    public String getDeviceSnmpv3(String deviceName) {
        return call("getDeviceSnmpv3", deviceName);
    }

    public void enablePrinterSnmpv3(String serverName, String printerName, String contextName, String userName,
            String authProtocol, String authPassword, String privacyProtocol, String privacyPassword) {
        // Eight strings follow the token, including the two passwords as plain parameters, in the
        // order shown.
        call("enablePrinterSnmpv3", serverName, printerName, contextName, userName, authProtocol, authPassword,
                privacyProtocol, privacyPassword);
    }

    public void enableDeviceSnmpv3(String deviceName, String contextName, String userName, String authProtocol,
            String authPassword, String privacyProtocol, String privacyPassword) {
        // Sends the same list as the printer variant, with deviceName in place of the server and
        // printer names.
        call("enableDeviceSnmpv3", deviceName, contextName, userName, authProtocol, authPassword, privacyProtocol,
                privacyPassword);
    }

    public void disablePrinterSnmpv3(String serverName, String printerName) {
        call("disablePrinterSnmpv3", serverName, printerName);
    }

    public void disableDeviceSnmpv3(String deviceName) {
        call("disableDeviceSnmpv3", deviceName);
    }

    public void setPrinterCostSimple(String serverName, String printerName, double costPerPage) {
        // costPerPage goes as an XML-RPC double.
        call("setPrinterCostSimple", serverName, printerName, costPerPage);
    }

    public double getPrinterCostSimple(String serverName, String printerName) {
        // The Double reply is unboxed.
        return call("getPrinterCostSimple", serverName, printerName);
    }

    public void resetPrinterCounts(String serverName, String printerName, String resetBy) {
        call("resetPrinterCounts", serverName, printerName, resetBy);
    }

    public void addPrinterGroup(String serverName, String printerName, String printerGroupName) {
        call("addPrinterGroup", serverName, printerName, printerGroupName);
    }

    public void setPrinterGroups(String serverName, String printerName, String printerGroupNames) {
        // All the group names travel in one String rather than in an array.
        call("setPrinterGroups", serverName, printerName, printerGroupNames);
    }

    public void enablePrinter(String serverName, String printerName) {
        call("enablePrinter", serverName, printerName);
    }

    public void disablePrinter(String serverName, String printerName, int disableMins) {
        call("disablePrinter", serverName, printerName, disableMins);
    }

    public void deletePrinter(String serverName, String printerName) {
        // The server and printer names together identify the printer, as in every printer method
        // here.
        call("deletePrinter", serverName, printerName);
    }

    public void renamePrinter(String serverName, String printerName, String newServerName, String newPrinterName) {
        // The old server and printer names come first, and the new pair after.
        call("renamePrinter", serverName, printerName, newServerName, newPrinterName);
    }

    public void addPrinterAccessGroup(String serverName, String printerName, String groupName) {
        call("addPrinterAccessGroup", serverName, printerName, groupName);
    }

    public void removePrinterAccessGroup(String serverName, String printerName, String groupName) {
        call("removePrinterAccessGroup", serverName, printerName, groupName);
    }

    public String batchCreateDevices(String importFile, int throughput) {
        // throughput is sent as an int after the import file name, and the reply is the server's
        // string.
        return call("batchCreateDevices", importFile, throughput);
    }

    public String deployStagedDevice(String deviceName) {
        return call("deployStagedDevice", deviceName);
    }

    public boolean isDeviceStaged(String deviceName) {
        // The Boolean reply is unboxed; the name is the only value after the token.
        return call("isDeviceStaged", deviceName);
    }

    public String getDeviceStatus(String deviceName) {
        return call("getDeviceStatus", deviceName);
    }

    // Groups

    public void addNewGroup(String groupName) {
        call("addNewGroup", groupName);
    }

    public void syncGroup(String groupName) {
        call("syncGroup", groupName);
    }

    public void removeGroup(String groupName) {
        call("removeGroup", groupName);
    }

    public Vector<String> listUserGroups(int offset, int limit) {
        // offset and then limit, both as ints.
        return call("listUserGroups", offset, limit);
    }

    public Vector<String> getUserGroups(String userName) {
        return call("getUserGroups", userName);
    }

    public Vector<String> getGroupMembers(String groupName, int offset, int limit) {
        // groupName comes before the two paging ints.
        return call("getGroupMembers", groupName, offset, limit);
    }

    public boolean isGroupExists(String groupName) {
        return call("isGroupExists", groupName);
    }

    public void setGroupQuota(String groupName, double quotaAmount, String period, double quotaMaxAccumulation) {
        // Two doubles frame the period string: the amount comes first and the maximum accumulation
        // last.
        call("setGroupQuota", groupName, quotaAmount, period, quotaMaxAccumulation);
    }

    public Hashtable<String, Object> getGroupQuota(String groupName) {
        // The quota struct arrives as a Hashtable whose keys and value types are set by the
        // server.
        return call("getGroupQuota", groupName);
    }

    // Background tasks, imports and system

    public void performOnlineBackup() {
        // Sends only the token.
        call("performOnlineBackup");
    }

    public void performGroupSync() {
        call("performGroupSync");
    }

    public void performUserAndGroupSync() {
        call("performUserAndGroupSync");
    }

    public void performUserAndGroupSyncAdvanced(boolean deleteUsers, boolean updateUserDetails) {
        // The two flags go after the token in the order shown.
        call("performUserAndGroupSyncAdvanced", deleteUsers, updateUserDetails);
    }

    public void addNewUsers() {
        call("addNewUsers");
    }

    public void batchImportSharedAccounts(String importFile, boolean test, boolean deleteNonExistentAccounts) {
        // test and deleteNonExistentAccounts are sent as booleans after the file name.
        call("batchImportSharedAccounts", importFile, test, deleteNonExistentAccounts);
    }

    /**
     * A null emailUserOnCreation is left out of the call, so the server's default applies.
     */
    public void batchImportInternalUsers(String importFile, boolean overwriteExistingPasswords,
            boolean overwriteExistingPINs, Boolean emailUserOnCreation) {
        // The flag is boxed so that null can mean absent: the token and three values are sent when
        // it is null, and four values otherwise.
        if (emailUserOnCreation == null) {
            call("batchImportInternalUsers", importFile, overwriteExistingPasswords, overwriteExistingPINs);
        } else {
            call("batchImportInternalUsers", importFile, overwriteExistingPasswords, overwriteExistingPINs,
                    emailUserOnCreation);
        }
    }

    public void batchImportUserCardIdNumbers(String importFile, boolean overwriteExistingPINs) {
        call("batchImportUserCardIdNumbers", importFile, overwriteExistingPINs);
    }

    public void batchImportPrinters(String importFile) {
        call("batchImportPrinters", importFile);
    }

    public void batchImportUsers(String importFile, boolean createNewUsers, boolean emailUsersOnCreation) {
        // Both flags follow the file name in the order shown.
        call("batchImportUsers", importFile, createNewUsers, emailUsersOnCreation);
    }

    public void generateScheduledReport(String reportName, String saveLocation) {
        call("generateScheduledReport", reportName, saveLocation);
    }

    public void createUserClientAccountsFile() {
        call("createUserClientAccountsFile");
    }

    public String getConfigValue(String configName) {
        // Returns the server's string for the name as is.
        return call("getConfigValue", configName);
    }

    public void setConfigValue(String configName, String configValue) {
        call("setConfigValue", configName, configValue);
    }

    public void processJob(String jobDetails) {
        // jobDetails goes as one string, and no structure is built on this side.
        call("processJob", jobDetails);
    }

    public boolean changeInternalAdminPassword(String newPassword) {
        // The new password is sent as a plain parameter, and the reply is unboxed.
        return call("changeInternalAdminPassword", newPassword);
    }

    public String runCommand(String commandName, Vector<String> args) {
        // args is sent as a nested XML-RPC array inside the parameter list, after the command
        // name.
        return call("runCommand", commandName, args);
    }

    public boolean saveThreadSnapshot() {
        // Sends only the token, and the Boolean reply is unboxed.
        return call("saveThreadSnapshot");
    }

    public void installLicense(String licenseFile) {
        // Only the token and licenseFile are sent.
        call("installLicense", licenseFile);
    }
}
