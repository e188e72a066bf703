package biz.brarorex.pcng.ext.device;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nullable;

/**
 * Definition for the in-vm xml rpc that the external device can access
 */
@SuppressWarnings("UnusedDeclaration")
public interface ExtDeviceIntegrationXMLRPCAPI {
    /**
     * Interface fields are implicitly public static final, so this compile-time constant is copied
     * into the classes that use it. Code built against an older value keeps that value until it is
     * recompiled. The version is a String, so text comparison does not follow version order:
     * "1.10.0" sorts before "1.5.0".
     */
    String CURRENT_VERSION = "1.5.0";

    /**
     * Get the version of the interface
     */
    String getVersion();

    /**
     * Begins a user session by registering a session ID with the server
     * @param deviceName
     * @param serverName
     * @param sessionId the new session id to be registered to talk to the server with
     * @return the session id
     */
    String beginSession(String deviceName, String serverName, String sessionId);

    /**
     * @deprecated retained for compatibility
     */
    @Deprecated
    String beginSession(String serverName, String deviceName, int sessionId);

    /**
     * Registers the existence of a device with the server
     * @param deviceName
     * @param serverName
     * @param deviceType the device type that it identifies as
     * @param ipAddress the ip address of the device
     * @return the registration result
     */
    Hashtable<String, Object> registerDevice(String deviceName, String serverName, String deviceType, String ipAddress);

    /**
     * Registers the existence of a device with the server, along with its capabilities
     * @param deviceName
     * @param serverName
     * @param deviceType the device type that it identifies as
     * @param deviceCaps the capabilities of the device
     * @return the registration result
     */
    Hashtable<String, Object> registerDeviceWithCapabilities(String deviceName, String serverName, String deviceType, Hashtable<String, List<String>> deviceCaps);

    /**
     * Returns list of local device names that have registered with the server
     * @param sessionId
     * @param requestSource the server type that wants to know about the local devies
     * @return Vector &lt;String&gt;
     */
    Vector<String> getLocalRegisteredDevicesOfType(String sessionId, String requestSource);

    /**
     * Returns list of all device names that are of the provided device type that have registered with the server
     * @param sessionId
     * @param deviceType the device type to look for
     * @return Vector &lt;String&gt;
     */
    Vector<String> getRegisteredDevicesOfType(String sessionId, String deviceType);

    /**
     * Returns the type of the specified registered device
     * @param sessionId
     * @param deviceName the name of the device to query
     * @return the device type of the specified device (string)
     */
    String getRegisteredDeviceType(String sessionId, String deviceName);

    /**
     * Returns the global configuration
     * @param sessionId
     * @return Vector&lt;Vector&lt;&gt;&gt;, an array of arrays
     */
    Vector<Vector<Object>> getAllGlobalConfig(String sessionId);

    /**
     * Returns a server configuration value as a String.
     * @param sessionId
     * @param configName
     * @return String the config value
     */
    String getServerConfig(String sessionId, String configName);

    /**
     * Returns the configuration for the specified device
     * @param sessionId
     * @param deviceName
     * @return Vector&lt;Vector&lt;String&gt;&gt;, an array of arrays
     */
    Vector<Vector<String>> getAllDeviceConfig(String sessionId, String deviceName);

    /**
     * Sets the configuration for the specified device
     * @param sessionId
     * @param deviceName the name of the device to update
     * @param configProperties an array of [name,value] pairs
     * @return result of the update
     */
    boolean setDeviceConfigs(String sessionId, String deviceName, Vector<Vector<String>> configProperties);

    /**
     * Returns the configuration for the specified device
     * @param sessionId
     * @param deviceName
     * @param configName the name of the config value to retrieve
     * @return String the config value as a string
     */
    String getDeviceConfig(String sessionId, String deviceName, String configName);

    /**
     * Sets the configuration for the specified device
     * @param sessionId
     * @param deviceName
     * @param configName the name of the config value to set
     * @param configValue new config value as a string
     * @return result of the update
     */
    boolean setDeviceConfig(String sessionId, String deviceName, String configName, String configValue);

    /**
     * Sets the current status for a device.
     * @param sessionId
     * @param deviceName the device that is getting its status updated
     * @param status hashtable of statuses and their values
     * @return Result String
     */
    String updateDeviceStatus(String sessionId, String deviceName, Hashtable<String, Object> status);

    /**
     * Sets the current status for a device.
     * @deprecated use {@link #updateDeviceStatus(String, String, Hashtable)}
     * @param sessionId
     * @param deviceName
     * @param online           is the device online or offline
     * @param readyOrBusy      is the device ready or busy
     * @param messageNamespace the code for the message
     * @return Result String
     */
    @Deprecated
    String updateDeviceStatus(String sessionId, String deviceName, boolean online, boolean readyOrBusy, String messageNamespace);

    /**
     * Returns all device messages and descriptions for the specified device
     * @param sessionId
     * @param deviceName
     * @return Vector&lt;Vector&lt;String&gt;&gt;
     */
    Vector<Vector<String>> getAllDeviceMessages(String sessionId, String deviceName);

    /**
     * Returns all device messages and descriptions for the specified device
     * @param sessionId
     * @param deviceName
     * @param messageLanguage the language of the messages
     * @return Vector&lt;Vector&lt;String&gt;&gt;
     */
    Vector<Vector<String>> getAllDeviceMessages(String sessionId, String deviceName, @Nullable String messageLanguage);

    /**
     * Sets the specified device messages.
     * @param sessionId
     * @param deviceName
     * @param deviceMessages messages to use
     * @return result success (true or false)
     */
    boolean setDeviceMessages(String sessionId, String deviceName, Vector<Vector<String>> deviceMessages);

    /**
     * Authenticate a user with an id number using their id number and optionally their password.
     * @param sessionId
     * @param deviceName
     * @param userIdNo the userIdNo as entered by the user
     * @param password
     * @param flags flags configuring the operation
     * @return result the user details
     */
    Hashtable<String, Object> authenticateUserWithIDNo(String sessionId, String deviceName, String userIdNo, String password, int flags);

    /**
     * Authenticate a user with an id number using their id number and optionally their password.
     * @param sessionId
     * @param deviceName
     * @param userIdNo the userIdNo as entered by the user
     * @param password
     * @return result the user details
     */
    @Deprecated
    Hashtable<String, Object> authenticateUserWithIDNo(String sessionId, String deviceName, String userIdNo, String password);

    /**
     * Authenticate a user with a card number and optionally their password.
     * @param sessionId
     * @param deviceName the name of the device performing the authentication
     * @param cardNumber key used to lookup the id card details
     * @param password
     * @param flags a number of flags controlling operation
     * @return result the user details
     */
    Hashtable<String, Object> authenticateUserWithCardNo(String sessionId, String deviceName, String cardNumber, String password, int flags);

    /**
     * Authenticate a user with a card number and optionally their password.
     * @param sessionId
     * @param deviceName
     * @param cardNumber card number used to lookup the user details
     * @param password password entered to authenticate
     * @return result the user details
     */
    @Deprecated
    Hashtable<String, Object> authenticateUserWithCardNo(String sessionId, String deviceName, String cardNumber, String password);

    /**
     * Authenticate a user with their user name and password.
     * @param sessionId
     * @param deviceName
     * @param userName key used to lookup the user details
     * @param password
     * @param flags
     * @return result the user details
     */
    Hashtable<String, Object> authenticateUserWithPassword(String sessionId, String deviceName, String userName, String password, int flags);

    /**
     * Authenticate a user with their user name and password.
     * @deprecated This doesn't allow for the flags to be passed
     * @param sessionId
     * @param deviceName
     * @param userName key used to lookup the user details
     * @param password
     * @return result the user details
     */
    @Deprecated
    Hashtable<String, Object> authenticateUserWithPassword(String sessionId, String deviceName, String userName, String password);


    /**
     * Authenticates using the device's auto login.
     * @param sessionId
     * @param deviceName
     * @return result the user details
     */
    Hashtable<String, Object> authenticateAsAutoLogin(String sessionId, String deviceName);

    /**
     * @param sessionId
     * @param deviceName
     * @return result String
     */
    String logoutUser(String sessionId, String deviceName);

    /**
     * Associates the provided card number with the user's account assuming that the user name & password match those
     * in the user database
     * @see #associateCardNoWithUserWithPasswordMFA(String, String, String, String, String, int)
     *
     * @param sessionId
     * @param deviceName
     * @param userName   key used to lookup the user details
     * @param password
     * @param cardNumber the number to be associated with the user
     * @param flags flags used when authenticating
     * @return status the status of the association request as a string
     */
    String associateCardNoWithUserWithPassword(String sessionId, String deviceName, String userName, String password, String cardNumber, int flags);

    /**
     * A variant {@link #associateCardNoWithUserWithPassword(String, String, String, String, String, int)} which also
     * allows for MFA (Multi-Factor Authentication) related authentication challenges where needed...
     *
     * @param sessionId
     * @param deviceName
     * @param userName the user to authenticate
     * @param password
     * @param cardNumber the card number to associate
     * @param flags flags used when authenticating
     * @return result details
     */
    Hashtable<String, Object> associateCardNoWithUserWithPasswordMFA(String sessionId, String deviceName, String userName, String password, String cardNumber, int flags);

    /**
     * Associates the provided card number with the user's account assuming that the user name & password match those
     * in the user database
     * @deprecated use {@link #associateCardNoWithUserWithPassword(String, String, String, String, String, int)}
     * @param sessionId
     * @param deviceName
     * @param userName   key used to lookup the user details
     * @param password
     * @param cardNumber the number to be associated with the user
     * @return status the status of the association request as a string
     */
    @Deprecated
    String associateCardNoWithUserWithPassword(String sessionId, String deviceName, String userName, String password, String cardNumber);

    /**
     * Associates an id card with the specified user's account.
     * @param sessionId
     * @param deviceName
     * @param userName   key used to lookup the user details
     * @param cardNumber the number to be associated with the user
     * @param flags flags used when authenticating
     * @return result Hashtable
     */
    Hashtable<String, Object> registerInternalUserWithCardNo(String sessionId, String deviceName, String userName, String cardNumber, int flags);

    /**
     * DON'T USE - use {@link #registerInternalUserWithCardNo(String, String, String, String, int)}
     */
    @Deprecated
    Hashtable<String, Object> registerInternalUserWithCardNo(String sessionId, String deviceName, String userName, String cardNumber);

    /**
     * Resets a user's ID pin.
     * @param sessionId
     * @param deviceName
     * @param userName   key used to lookup the user details
     * @param oldPin the user's current ID pin
     * @param flags flags used when authenticating
     * @return result
     */
    Hashtable<String, String> resetUserIDPin(String sessionId, String deviceName, String userName, String oldPin, int flags);

    /**
     * DONT USE!
     * @deprecated use {@link #resetUserIDPin(String, String, String, String, int)}
     * @param sessionId
     * @param deviceName
     * @param userName   key used to lookup the user details
     * @param oldPin
     * @return result
     */
    @Deprecated
    Hashtable<String, String> resetUserIDPin(String sessionId, String deviceName, String userName, String oldPin);

    /**
     * DONT USE!
     * @deprecated use {@link #resetUserIDPin(String, String, String, String, int)}
     * @param sessionId
     * @param deviceName
     * @param userName   key used to lookup the user details
     * @return result
     */
    @Deprecated
    Hashtable<String, String> resetUserIDPin(String sessionId, String deviceName, String userName);

    /**
     * Resets a user's card pin.
     * @param sessionId
     * @param deviceName
     * @param cardNumber key used to lookup the user details
     * @param oldPin current card pin
     * @param flags flags used when authenticating
     * @return Hashtable&lt;String,String&gt;
     */
    Hashtable<String, String> resetUserCardPin(String sessionId, String deviceName, String cardNumber, String oldPin, int flags);

    /**
     * DONT USE!
     * @param sessionId
     * @param deviceName
     * @param cardNumber key used to lookup the user details
     * @param oldPin
     * @return Hashtable&lt;String,String&gt;
     */
    @Deprecated
    Hashtable<String, String> resetUserCardPin(String sessionId, String deviceName, String cardNumber, String oldPin);

    /**
     * DONT USE!
     * @param sessionId
     * @param deviceName
     * @param cardNumber key used to lookup the user details
     * @return Hashtable&lt;String,String&gt;
     */
    @Deprecated
    Hashtable<String, String> resetUserCardPin(String sessionId, String deviceName, String cardNumber);

    /**
     * Beings to add credit to a user account: validates the details and returns status information
     * @param sessionId
     * @param deviceName
     * @param userName the name of the user to adjust the credit on
     * @return STATUS_CODE, STATUS_MESSAGE, USER_BALANCE
     */
    Hashtable<String, Object> beginAddCreditToUser(String sessionId, String deviceName, String userName);

    /**
     * Adds specified amount of credit to the user's account with the provided comment recorded against this
     * event.
     * @param sessionId
     * @param deviceName
     * @param userName the name of the user to adjust the credit on
     * @param amount amount of credit to add
     * @param comment to add to the transaction record for display to the user.
     * @return true or false
     */
    boolean addCreditToUser(String sessionId, String deviceName, String userName, double amount, String comment);

    /**
     * Adds credit to a user's account, recording actual value and count of items (bills, coins)
     * @param sessionId
     * @param deviceName
     * @param userName the name of the user to adjust the credit on
     * @param denominations the denominations the credit is made up of
     * @param comment
     */
    boolean addCreditToUserWithDenominations(String sessionId, String deviceName, String userName, Vector<Vector<Object>> denominations, String comment);


    /**
     * Adjusts the user's balance (+ or -) for the specified reason.
     * @param sessionId
     * @param deviceName
     * @param userName the name of the user to adjust the credit on
     * @param amount the amount of credit the make the adjustment (which may be negative)
     * @param reason to add to the transaction record for display to the user.
     * @return result  Hashtable
     */
    Hashtable<String, Object> adjustUserCredit(String sessionId, String deviceName, String userName, double amount, String reason);

    /**
     * Returns the details of a user.
     * @param sessionId
     * @param deviceName
     * @param userName the name of the user
     * @param flags
     * @return result the user details
     */
    Hashtable<String, Object> getUserDetails(String sessionId, String deviceName, String userName, int flags);

    /**
     * Returns the user's shared accounts.
     * @param sessionId
     * @param userId the id retrieved from one of authenticateUserWithPassword methods
     * @param excludeSystemAccounts if set then system accounts will be excluded from the list
     * @param flags
     * @param offset the ordered set offset
     * @param maxCount the maximum number to retrieve
     */
    Vector<Vector<Object>> getUserSharedAccounts(String sessionId, String userId, boolean excludeSystemAccounts, int flags, int offset, int maxCount);

    /**
     * Returns the user's shared accounts.
     * @param sessionId
     * @param deviceName the name of the device
     * @param userId the id retrieved from one of authenticateUserWithPassword methods
     * @param excludeSystemAccounts if set then system accounts will be excluded from the list
     * @param flags
     * @param offset the ordered set offset
     * @param maxCount the maximum number to retrieve
     */
    Vector<Vector<Object>> getUserSharedAccounts(String sessionId, @Nullable String deviceName, String userId, boolean excludeSystemAccounts, int flags, int offset, int maxCount);

    /**
     * Returns the user's shared accounts with the given parent.
     * @param sessionId
     * @param userId the id retrieved from one of authenticateUserWithPassword methods
     * @param parentAccountId retrieves accounts with this parent
     * @param flags
     * @param offset the ordered set offset
     * @param maxCount the maximum number to retrieve
     */
    Vector<Vector<Object>> getUserSharedAccountsForParent(String sessionId, String userId, String parentAccountId, int flags, int offset, int maxCount);

    /**
     * Returns the user's shared accounts with the given parent.
     * @param sessionId
     * @param deviceName the name of the device
     * @param userId the id retrieved from one of authenticateUserWithPassword methods
     * @param parentAccountId retrieves accounts with this parent
     * @param flags
     * @param offset the ordered set offset
     * @param maxCount the maximum number to retrieve
     */
    Vector<Vector<Object>> getUserSharedAccountsForParent(String sessionId, @Nullable String deviceName, String userId, String parentAccountId, int flags, int offset, int maxCount);

    /**
     * Searches the user's shared accounts by name.
     * @param sessionId
     * @param userId the id retrieved from one of authenticateUserWithPassword methods
     * @param excludeSystemAccounts if set then system accounts will be excluded from the list
     * @param expr        the search string
     * @param matchBeginningOnly match at beginning of string only
     * @param flags
     * @param offset       the row offset
     * @param maxCount    the maximum number to return
     */
    Vector<Vector<Object>> searchUserSharedAccountsByName(String sessionId, String userId, boolean excludeSystemAccounts, String expr, boolean matchBeginningOnly, int flags, int offset, int maxCount);

    /**
     * Searches the user's shared accounts by name.
     * @param sessionId
     * @param deviceName the name of the device
     * @param userId the id retrieved from one of authenticateUserWithPassword methods
     * @param excludeSystemAccounts if set then system accounts will be excluded from the list
     * @param expr        the search string
     * @param matchBeginningOnly match at beginning of string only
     * @param flags
     * @param offset       the row offset
     * @param maxCount    the maximum number to return
     */
    Vector<Vector<Object>> searchUserSharedAccountsByName(String sessionId, @Nullable String deviceName, String userId, boolean excludeSystemAccounts, String expr, boolean matchBeginningOnly, int flags, int offset, int maxCount);

    /**
     * Returns the details for the specified account.
     * @param sessionId
     * @param userId the id for the user
     * @param accountId the id of the account whose details are being retrieved
     * @param flags
     */
    Vector<Object> getSharedAccountById(String sessionId, String userId, String accountId, int flags);

    /**
     * Returns the details for the specified account.
     * @param sessionId
     * @param userId       the id for the user
     * @param accountName the full name of the account whose details are being retrieved
     * @param flags
     */
    Vector<Object> getSharedAccountByFullCode(String sessionId, String userId, String accountName, int flags);

    /**
     * Returns the details for the specified account.
     * @param sessionId
     * @param deviceName the name of the device
     * @param userId       the id for the user
     * @param accountName the full name of the account whose details are being retrieved
     * @param flags
     */
    Vector<Object> getSharedAccountByFullCode(String sessionId, @Nullable String deviceName, String userId, String accountName, int flags);

    /**
     * Returns the details for the specified account.
     * @param sessionId
     * @param userId the id for the user
     * @param accountName the name for the account whose details are being retrieved
     * @param parentAccountName the parent's account name
     * @param flags
     */
    Vector<Object> getSharedAccountByCode(String sessionId, String userId, String accountName, String parentAccountName, int flags);

    /**
     * Returns the details for the specified account.
     * @param sessionId
     * @param deviceName the name of the device
     * @param userId the id for the user
     * @param accountName the name for the account whose details are being retrieved
     * @param parentAccountName the parent's account name
     * @param flags
     */
    Vector<Object> getSharedAccountByCode(String sessionId, @Nullable String deviceName, String userId, String accountName, String parentAccountName, int flags);

    /**
     * Begins a copier transaction.
     * @deprecated use {@link #beginDeviceTransaction(String, String, String, String)}
     * @param sessionId
     * @param deviceName
     * @param userId      the id as returned by authenticateUserWithXXX
     * @param comment     user comment to be recorded against this transaction
     * @return result  Hashtable
     */
    @Deprecated
    Hashtable<String, Object> beginCopierTransaction(String sessionId, String deviceName, String userId, String comment);

    /**
     * Begins a device transaction.
     * @param sessionId
     * @param deviceName
     * @param userId      the id as returned by authenticateUserWithXXX
     * @param comment     user comment to be recorded against this transaction
     * @return result  Hashtable
     */
    Hashtable<String, Object> beginDeviceTransaction(String sessionId, String deviceName, String userId, String comment);

    /**
     * Completes a copier transaction.
     * @param sessionId
     * @param deviceName
     * @param transId     the transaction id
     * @param totalCost   The total cost
     * @param pageCosts  the page costs
     * @param comment     user comment to be recorded against this transaction
     * @param status      the status
     * @return true if successfully completed transaction
     */
    boolean completeCopierTransaction(String sessionId, String deviceName, String transId, double totalCost, Vector<Integer> pageCosts, String comment, String status);

    /**
     * Completes a copier transaction with copy details.
     * @deprecated use {@link #completeDeviceTransaction(String, String, String, double, Vector, String, String)}
     * @param sessionId
     * @param deviceName
     * @param transId     the transaction id
     * @param totalCost   The total cost of the transaction
     * @param pageDetails the page details
     * @param comment     user comment to be recorded against this transaction
     * @param status      the status
     * @return true if successfully completed transaction
     */
    @Deprecated
    boolean completeCopierTransactionWithCopyDetails(String sessionId, String deviceName, String transId, double totalCost, Vector<Vector<Object>> pageDetails, String comment, String status);

    /**
     * Completes a device transaction.
     * @param sessionId
     * @param deviceName
     * @param transId   the id of the transaction to be completed
     * @param totalCost     total cost of transaction
     * @param costDetails   the cost details
     * @param comment       user comment to be recorded against this transaction
     * @param status      the status
     * @return true if successfully completed transaction
     */
    boolean completeDeviceTransaction(String sessionId, String deviceName, String transId, double totalCost, Vector<Vector<Object>> costDetails, String comment, String status);

    /**
     * Logs a device transaction.
     * @param sessionId
     * @param deviceName
     * @param date   the date that this transaction is to be logged for
     * @param accountName     the account to charge.
     * @param activity String identifier for the transaction
     * @param cost     total cost of transaction
     * @param costDetails   the cost details
     * @param comment       user comment to be recorded against this transaction
     * @param status      the status
     * @return true if successfully logged transaction
     */
    boolean logDeviceTransaction(String sessionId, String deviceName, Date date, String accountName, String activity, double cost, Vector<Vector<Object>> costDetails, String comment, String status);

    /**
     * Returns the cost of a single page copy
     * @deprecated use {@link #calculateCopierPageCost(String, String, String, String, String, boolean, boolean)} to support paper size
     * @param sessionId
     * @param deviceName
     * @param userId      id as returned by authenticateUserWithXXX
     * @param accountName name of the specific account required
     * @param isColor     true if a color copy
     * @param isDuplex    true if a duplexed copy
     * @return cost of the copy
     */
    @Deprecated
    double calculateCopierPageCost(String sessionId, String deviceName, String userId, String accountName, boolean isColor, boolean isDuplex);

    /**
     * Returns the cost of a single page copy
     * @param sessionId
     * @param deviceName
     * @param userId      id as returned by authenticateUserWithXXX
     * @param accountName name of the specific account required
     * @param pageSize    the paper size of the copy job
     * @param isColor     true if a color copy
     * @param isDuplex    true if a duplexed copy
     * @return cost of the copy
     */
    double calculateCopierPageCost(String sessionId, String deviceName, String userId, @Nullable String accountName, String pageSize, boolean isColor, boolean isDuplex);

    /**
     * Returns the cost of a job of copies
     * @deprecated use {@link #calculateCopierPageCosts(String, String, String, String, Vector)}
     * @param sessionId
     * @param deviceName
     * @param userId      id as returned by authenticateUserWithXXX
     * @param copyJobDetails the copy job details
     * @return the cost details
     */
    @Deprecated
    Vector<Object> calculateCopierPageCosts(String sessionId, String deviceName, String userId, Vector<Vector<Object>> copyJobDetails);

    /**
     * Returns the cost of a job of copies
     * @param sessionId
     * @param deviceName
     * @param userId      id as returned by authenticateUserWithXXX
     * @param accountName name of the specific account required
     * @param copyJobDetails the copy job details
     * @return the cost details
     */
    Vector<Object> calculateCopierPageCosts(String sessionId, String deviceName, String userId, @Nullable String accountName, Vector<Vector<Object>> copyJobDetails);

    /**
     * Returns the currently active cost model for the user doing the scanning
     * @deprecated use  {@link #getScanCostModel(String, String, String, String)}
     * @param sessionId
     * @param deviceName
     * @param userId the id for the user performing the scan
     * @return result the cost model details
     */
    @Deprecated
    Hashtable<String, Object> getScanCostModel(String sessionId, String deviceName, String userId);

    /**
     * Returns the currently active cost model for the user doing the scanning
     * @param sessionId
     * @param deviceName
     * @param userId the id for the user performing the scan
     * @param accountName
     * @return result the cost model details
     */
    Hashtable<String, Object> getScanCostModel(String sessionId, String deviceName, String userId, @Nullable String accountName);

    /**
     * Returns the currently active cost model for the user doing the faxing
     * @deprecated use {@link #getFaxCostModel(String, String, String, String)} for account name support
     * @param sessionId
     * @param deviceName
     * @param userId the id for the user performing the fax
     * @return result the cost model details
     */
    @Deprecated
    Hashtable<String, Object> getFaxCostModel(String sessionId, String deviceName, String userId);

    /**
     * Returns the currently active cost model for the user doing the faxing
     * @param sessionId
     * @param deviceName
     * @param userId the id for the user performing the fax
     * @return result the cost model details
     */
    Hashtable<String, Object> getFaxCostModel(String sessionId, String deviceName, String userId, @Nullable String accountName);

    /**
     * Returns the cost of a job of copies
     * @deprecated use {@link #calculateCopierJobCost(String, String, String, String, Vector)} to support account name to charge
     * @param sessionId
     * @param deviceName
     * @param userId      id as returned by authenticateUserWithXXX
     * @param copyJobDetails the copy job details
     * @return total cost of job
     */
    @Deprecated
    double calculateCopierJobCost(String sessionId, String deviceName, String userId, Vector<Vector<Object>> copyJobDetails);

    /**
     * Returns the cost of a job of copies
     * @param sessionId
     * @param deviceName
     * @param userId      id as returned by authenticateUserWithXXX
     * @param copyJobDetails the copy job details
     * @return total cost of job
     */
    double calculateCopierJobCost(String sessionId, String deviceName, String userId, @Nullable String accountName, Vector<Vector<Object>> copyJobDetails);

    /**
     * @deprecated use {@link #getReleaseStationJobs(String, String, String, int, int, int)}
     */
    @Deprecated
    Vector<Vector<Object>> getUserReleaseStationJobs(String sessionId, String deviceName, String userId, int offset, int maxRowCount, int flags);

    /** @return active print jobs for a user from the user's release station */
    Vector<Map<String, Object>> getReleaseStationJobs(String sessionId, String deviceName, String userId, int offset, int maxRowCount, int flags);

    /**
    * Cancel one or more of the jobs in the client.
    *
    * @param sessionId
    * @param deviceName a String representing the name of the device
    * @param userId the userID
    * @param jobIds a Vector of Strings which represent job ids of the jobs
    * @return status if successful return true
    */
    boolean cancelReleaseStationJobs(String sessionId, String deviceName, String userId, Vector<String> jobIds);

    /**
    * Cancel a job in the client.
    *
    * @param sessionId -
    * @param deviceName a String representing the name of the device
    * @param userId the userID
    * @param jobId the id of the job.
    * @return status if successful return true
    */
    boolean cancelReleaseStationJob(String sessionId, String deviceName, String userId, String jobId);


    /**
    * Releases all the jobs in the client.
    *
    * @param sessionId -
    * @param deviceName a name representing the name of the device
    * @param userId the userID
    * @return - result
    */
    Hashtable<String, Object> releaseAllReleaseStationJobs(String sessionId, String deviceName, String userId);

    /**
    * Release a job in the client.
    *
    *
    * @param sessionId -
    * @param deviceName a String representing the name of the device
    * @param userId the userID
    * @param jobId the id if the job.
    * @return result
    */
    Hashtable<String, Object> releaseReleaseStationJob(String sessionId, String deviceName, String userId, String jobId);

    /**
    * Release one or more of the jobs in the client.
    *
    *
    * @param sessionId -
    * @param deviceName a String representing the name of the device
    * @param userId the userID
    * @param jobIds a Vector of Strings which represent job keys of the jobs
    * @return result
    */
    Hashtable<String, Object> releaseReleaseStationJobs(String sessionId, String deviceName, String userId, Vector<String> jobIds);


    /**
     * Update active print jobs for user's release station
     *
     * @param sessionId
     * @param deviceName
     * @param userId
     * @param jobIds job ids to update
     * @param newProperties Map containing properties to update for all specified jobs
     */
    boolean updateReleaseStationJobs(String sessionId, String deviceName, String userId, Vector<String> jobIds, Hashtable<String, String> newProperties);


    /**
     * Release one or more of the jobs in the client and charge the funds to the user's account.
     *
     * @param sessionId -
     * @param deviceName a String representing the name of the device
     * @param userId the userID
     * @param jobIds  job keys of the jobs
     * @return - result
     */
    @Deprecated
    boolean releaseReleaseStationJobWithPayment(String sessionId, String deviceName, String userId, String comment, double totalCost, Vector<Vector<Object>> costDetails, Vector<String> jobIds, String status);

    /**
     * Allows API caller to query SNMP OIDs
     * @param sessionId
     * @param deviceName the device to query
     * @param oids        identifies the list of oids
     * @return values
     */
    Vector<String> querySNMPValues(String sessionId, String deviceName, Vector<String> oids);

    /**
     * Initiates a vendor specific method call
     * @param sessionId
     * @param deviceName
     * @param inVendor Vendor name for this mehtod
     * @param paramsV1  the params to pass
     * @return result of the vedor method
     */
    Vector<Integer> vendorMethod(String sessionId, String deviceName, String inVendor, Vector<Object> paramsV1);

    /**
     * Writes log message to application log
     * @param sessionId
     * @param deviceName
     * @param level       log level to use
     * @param message
     * @return true if log message written
     */
    boolean writeApplicationLog(String sessionId, String deviceName, String level, String message);

    /**
     * Calls a plugin
     * @param sessionId
     * @param deviceName
     * @param pluginName the name of the plugin
     * @param params Hashtable&lt;String,Object&gt; of params to pass to the plugin
     * @return result
     */
    Hashtable<String, Object> callPlugin(String sessionId, String deviceName, String pluginName, Hashtable<String, Object> params);

    /**
     * Sets the locale for the specified device.
     * @param sessionId
     * @param deviceName
     * @param locale the name of the locale to set
     * @return result if update was successful
     */
    boolean setUserLocale(String sessionId, String deviceName, String locale);

    /**
     * Renames the printer associated with the device.
     * @param sessionId
     * @param deviceName
     * @return result if rename was successful
     */
    boolean renamePrinter(String sessionId, String deviceName, String nameToUse, boolean updateDeviceName);

    /**
     * Rename the device
     * @param sessionId
     * @param deviceName
     * @return result if rename was successful
     */
    boolean renameDevice(String sessionId, String deviceName, boolean sendEvent);
}
