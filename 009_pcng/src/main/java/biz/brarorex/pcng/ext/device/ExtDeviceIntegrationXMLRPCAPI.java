package biz.brarorex.pcng.ext.device;

import java.util.Hashtable;
import java.util.Vector;

/**
 * XML RPC API provided by the server to External Device Integrations.
 */
public interface ExtDeviceIntegrationXMLRPCAPI {

  // The current version of the protocol implemented by the server.
  public static final int CURRENT_PROTOCOL_VERSION = 1;

  /**
   * This method must be called as the first method call to establish that a session exists before
   * any other methods can be called.
   * 
   * @param vendor A string that identifies the device vendor
   * @param deviceType A string that identifies the device type. The device type is also used to
   *          determine how a device is configured and displayed on the various device lists.
   * @param protocolVersion The protocol version used by the caller.
   *
   * @return The session id for future API calls.
   * @throws ServerException If a problem occurs.
   */
  public String beginSession(String vendor, String deviceType, int protocolVersion);

  /**
   * This method should be called from the physical device to register itself with the server. Once
   * registered the device object will show up in the MFP setup and the server XML RPC interface
   * will be ready to receive messages.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceType The device Type
   * @param name The device name that should be presented to administrators
   * @param location The location of the device name that should display presented to administrators
   *
   * @return The registered device table containing keys 'id', 'type', 'name', 'hostname',
   *         'wsBaseUrl', 'type', 'lastContact'.
   * @throws ServerException If a problem occurs. The exception can indicate that no additional
   *           deployment is allowed for the deviceType being registered.
   */
  public Hashtable registerDevice(String sessionId, String deviceType, String name, String location);

  /**
   * Get registered devices of the specified device type.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceType The device type to check.
   * @return Vector. One entry of a Hash table for each device with keys 'deviceId', 'configs'
   *         (vector of hash tables with keys 'name' and 'value).
   * @throws ServerException If a problem occurs.
   */
  public Vector getRegisteredDevicesOfType(String sessionId, String deviceType);

  /**
   * Get the device type for a device.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The deviceId. Not the physical device id. Refer to the Hashtable returned by
   *          registerDevice().
   * @return The device type of the registered device.
   * @throws ServerException Thrown if the provided deviceId is no longer, or never was, registered
   *           or if any other problem occurs.
   */
  public String getRegisteredDeviceType(String sessionId, String deviceId);

  /**
   * Get all global configuration settings for all device types are specified in the server.
   * 
   * @param sessionId The session id from the begin session.
   * @return Vector of Hash tables with keys 'global', 'appName', 'name', 'value'.
   * 
   * @throws ServerException If an error occurs.
   */
  public Vector getAllGlobalConfig(String sessionId);

  /**
   * Get a specific server config value.
   * 
   * @param sessionId The session id from the begin session.
   * @param configName The name of the server config. For the core server, the <em>configName</em>
   *          must not be prefixed with any application name.
   * @return The value of the server config.
   * 
   * @throws ServerException If an error occurs.
   */
  public String getServerConfig(String sessionId, String configName);

  /**
   * Get all configuration settings that apply to the specified deviceId Name. These are: The global
   * settings for all device types, The global settings for this device type, The device specific
   * config settings
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id. Not the physical device id. Refer to the Hashtable returned by
   *          registerDevice()
   * @return Vector of Hash tables with keys 'global', 'appName', 'name', 'value'.
   *
   * @throws ServerException Thrown if the provided deviceId is no longer, or never was, registered
   *           or if any other problem occurs.
   */
  public Vector getAllDeviceConfig(String sessionId, String deviceId);

  /**
   * Set the configuration settings for the given deviceId. All existing configs are first removed.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id. Not the physical device id. Refer to the Hashtable returned by
   *          registerDevice()
   * @param configs Vector of Hash tables with keys 'name' and 'value'.
   * @return <code>true</code> if all configuration settings were applied.
   * @throws ServerException If a problem occurs.
   */
  public boolean setDeviceConfigs(String sessionId, String deviceId, Vector configs);

  /**
   * Get a single configuration setting.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param name The name of the value to get
   * 
   * @return The value for the option name passed. Null is returned if that value is not set.
   * 
   * @throws ServerException If a problem occurs.
   */
  public String getDeviceConfig(String sessionId, String deviceId, String name);

  /**
   * This method set the value of a single configuration setting on the server.
   * <p>
   * <b>WARNING</b>: If the configuration name specified does not already exist for the deviceId
   * then the call is ignored. To create a new configuration option, either the administrator needs
   * to manually add the configuration option, or setDeviceConfigs need to be called (resetting ALL
   * options to the default value).
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param name The name of the value to set.
   * @param value The value to set
   * @return <code>true</code> if the single configuration setting was successfully set.
   * @throws ServerException If a problem occurs.
   */
  public boolean setDeviceConfig(String sessionId, String deviceId, String name, String value);

  /**
   * This method should be sent to the server every minute or so to: Tell the server that the device
   * is still there and still reachable by the server. and in turn the server will assume that the
   * device is still ready to process jobs and session requests.
   * <p>
   * If this method is not called within a minute the server will assume the device is not: ready or
   * uncontactable by the server.
   * <p>
   * This method can be called during a session establishment or printjob tracking session (if
   * supported) and the server may be monitoring the status. The device status must be returned back
   * in a timely manner otherwise the user session will be terminated by the server.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param isOnline A boolean indicating if the device is on-line. In some cases this might always
   *          be true.
   * @param isReady A boolean indicating that the device is on-line, ready to process job and
   *          session (if applicable) request. In some cases this might always be true.
   * @param statusMessage A message describing the status of the device. This may be 'Regular status
   *          update', 'Paper jam', 'Shutdown in 2 mins' etc. It should not contain transient tokens
   *          in the message.
   * @return An access token. If this token is returned it should be stored and sent over to the
   *         server with future configuration or deviceStatus requests.
   * @throws ServerException If a problem occurs.
   */
  public String updateDeviceStatus(String sessionId, String deviceId, boolean isOnline,
      boolean isReady, String statusMessage);

  /**
   * Get the message strings from the server. These strings might be used on a display panel on your
   * device.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @return A Vector containing Hash tables with pairs of keys for each message. A key of
   *         'messagename' holds the name of the message and 'message.value' holds the message
   *         value. See messages.names for the expected message names.
   * 
   * @throws ServerException If a problem occurs.
   */
  public Vector getAllDeviceMessages(String sessionId, String deviceId);

  /**
   * Get specific messages for a specific language. The messages are the message stored in the
   * server which are typically placed on a display panel on the device.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id. Not the physical device id. Refer to the Hashtable returned by
   *          registerDevice()
   * @param language The two letter iso language to retrieve.
   * @return A Vector containing Hash tables with pairs of keys for each message. ie: 'messagename'
   *         and 'message.value'
   * @throws ServerException If a problem occurs.
   */
  public Vector getAllDeviceMessages(String sessionId, String deviceId, String language);

  /**
   * Provide/Override message strings to be used by the server. This really allows expansion later
   * of ability to give details through to the user (on a display panel) of what is happening.
   * Doesn't affect the logic of the implementation.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id. Not the physical device id. Refer to the Hashtable returned by
   *          registerDevice()
   * @param messages A Vector of Hash tables, each with pairs of keys for each message: ie:
   *          'messagename' and 'message.value'
   * @return true if the device messages were set successfully.
   * @throws ServerException if major problem occurs.
   */
  public boolean setDeviceMessages(String sessionId, String deviceId, Vector messages);

  /**
   * Authenticate the user with an ID number and PIN of some kind. The purpose of this is to simply
   * authenticate the user id and pin, and return full user details. Most likely use in simple
   * ID/PIN scenarios where no user sub-selects an account first.
   * <p>
   * Additionally similarly allows a user to access a credit acc number directly without needing a
   * sub-account selection. This method attempts to authenticate a user (i.e. maps to a valid user
   * record) using the following steps :
   * <ol>
   * <li>Check if the userIdNo maps to a user id.
   * <li>Check if the userIdNo maps to a credit card number, and in turn a user id.
   * </ol>
   * If no users can be found, process a deny access.
   * <p>
   * If more than one user matches, then a deny access with a List of clarifying usernames is
   * returned
   * <p>
   * If any users found match the PIN given, then perform actions by examining configuration
   * settings. If no match found match, then process deny access.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param userIdNo The user ID or Id number provided.
   * @param pin The password, pin number provided.
   * @param checkUserRestrictions Controls whether the authentication includes checks for user
   *          restrictions.
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>actionStatus</code> - whether the authentication identified the user and was
   *         successful or not<br>
   *         <code>userName</code> - the username or a null string if not known<br>
   *         <code>balance</code> - user balance<br>
   *         <code>currencyCode</code> - ISO code of the currency<br>
   *         <code>currencythousandsSeparator</code>- symbol used to group numbers thousands<br>
   *         <code>currencyDecimalSeparator</code> - symbol used as a decimal place separator<br>
   *         <code>currencyNumberOfDecimalPlaces</code> - number of decimal places<br>
   *         <code>match1.UserName</code> - username of the first matching record<br>
   *         <code>match2.UserName</code> - username of the second matching record<br>
   *         <code>matchX.UserName</code> - etc. up to all matching record<br>
   *         <code>message</code> - details message<br>
   *
   * @throws ServerException If a problem occurs.
   */
  public Hashtable authenticateUserWithIDNo(String sessionId, String deviceId, String userIdNo,
      String pin, int checkUserRestrictions);

  /**
   * Old method signature for backward compatibility.
   */
  public Hashtable authenticateUserWithIDNo(String sessionId, String deviceId, String userIdNo,
      String pin);

  /**
   * Authenticate the user with a Card Number (ID number) and PIN of some kind. The purpose of this
   * is to simply allow the user to access a credit accounts directly without needing a sub-account
   * selection first.
   * <p>
   * This method attempts to authenticate a user (i.e. maps to a valid user record) using the
   * following steps :
   * <ol>
   * <li>Check if the cardNo maps to a user id directly. i.e. a card number would be associated
   * directly with a user).
   * <li>Check if the cardNo maps to a credit card number, and in turn a user id.
   * </ol>
   * If no users can be found, process a deny access.
   * <p>
   * If more than one user matches, then a deny access with a List of clarifying usernames is
   * returned
   * <p>
   * If any users found match the PIN given, then perform actions by examining configuration
   * settings. If no match found match, then process deny access.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param cardNo The idNo provided. This is the card number or the user id.
   * @param pin The password, pin number provided.
   * @param checkUserRestrictions Controls whether the authentication includes checks for user
   *          restrictions.
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>actionStatus</code> - whether the authentication identified the user and was
   *         successful or not<br>
   *         <code>userName</code> - the username or a null string if not known<br>
   *         <code>balance</code> - user balance<br>
   *         <code>currencyCode</code> - ISO code of the currency<br>
   *         <code>currencythousandsSeparator</code>- symbol used to group numbers thousands<br>
   *         <code>currencyDecimalSeparator</code> - symbol used as a decimal place separator<br>
   *         <code>currencyNumberOfDecimalPlaces</code> - number of decimal places<br>
   *         <code>match1.UserName</code> - username of the first matching record<br>
   *         <code>match2.UserName</code> - username of the second matching record<br>
   *         <code>matchX.UserName</code> - etc. up to all matching record<br>
   *         <code>message</code> - details message<br>
   *
   * @throws ServerException If a problem occurs.
   */
  public Hashtable authenticateUserWithCardNo(String sessionId, String deviceId, String cardNo,
      String pin, int checkUserRestrictions);

  /**
   * Old method signature for backward compatibility.
   */
  public Hashtable authenticateUserWithCardNo(String sessionId, String deviceId, String cardNo,
      String pin);

  /**
   * Authenticate the user with a username and password. Note: Only true login usernames and
   * passwords are used. No alternative identifiers (i.e. card numbers) are considered here.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param userName A user name.
   * @param password The users password in clear text over unencrypted transport.
   * @param checkUserRestrictions Controls whether the authentication includes checks for user
   *          restrictions.
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>actionStatus</code> - whether the authentication identified the user and was
   *         successful or not<br>
   *         <code>userName</code> - the username or a null string if not known<br>
   *         <code>balance</code> - user balance<br>
   *         <code>currencyCode</code> - ISO code of the currency<br>
   *         <code>currencythousandsSeparator</code>- symbol used to group numbers thousands<br>
   *         <code>currencyDecimalSeparator</code> - symbol used as a decimal place separator<br>
   *         <code>currencyNumberOfDecimalPlaces</code> - number of decimal places<br>
   *         <code>match1.UserName</code> - username of the first matching record<br>
   *         <code>match2.UserName</code> - username of the second matching record<br>
   *         <code>matchX.UserName</code> - etc. up to all matching record<br>
   *         <code>message</code> - details message<br>
   *
   * @throws ServerException If a problem occurs.
   */
  public Hashtable authenticateUserWithPassword(String sessionId, String deviceId, String userName,
      String password, int checkUserRestrictions);

  /**
   * Old method signature for backward compatibility.
   */
  public Hashtable authenticateUserWithPassword(String sessionId, String deviceId, String userName,
      String password);

  /**
   * Completes an auto-login when the device does not require a login dialog (i.e. defaultUserName
   * configuration )
   * <p>
   * This method attempts to authenticate a user with the configured defaultUserName from the
   * configuration:
   * <ol>
   * <li>Check if the cardNo maps to a user id directly. i.e. a card number would be associated
   * directly with a user).
   * <li>Check if the cardNo maps to a credit card number, and in turn a user id.
   * </ol>
   * If no users can be found, process a deny access.
   * <p>
   * If more than one user matches, then a deny access with a List of clarifying usernames is
   * returned
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>actionStatus</code> - whether the authentication identified the user and was
   *         successful or not<br>
   *         <code>userName</code> - the username or a null string if not known<br>
   *         <code>balance</code> - user balance<br>
   *         <code>currencyCode</code> - ISO code of the currency<br>
   *         <code>currencythousandsSeparator</code>- symbol used to group numbers thousands<br>
   *         <code>currencyDecimalSeparator</code> - symbol used as a decimal place separator<br>
   *         <code>currencyNumberOfDecimalPlaces</code> - number of decimal places<br>
   *         <code>match1.UserName</code> - username of the first matching record<br>
   *         <code>match2.UserName</code> - username of the second matching record<br>
   *         <code>matchX.UserName</code> - etc. up to all matching record<br>
   *         <code>message</code> - details message<br>
   *
   * @throws ServerException If a problem occurs.
   */
  public Hashtable authenticateAsAutoLogin(String sessionId, String deviceId);

  /**
   * If required this method can be activated from a configuration parameter change on the server
   * side. eg:- user enables a feature at the MFP.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param userName A user name.
   * @param password The users password in clear text over unencrypted transport.
   * @param cardNo Card number to associate with the user.
   * @param checkUserRestrictions Controls whether checks for user restrictions are included.
   * @return A reply string.
   * 
   * @throws ServerException If a problem occurs.
   */
  public String associateCardNoWithUserWithPassword(String sessionId, String deviceId,
      String userName, String password, String cardNo, int checkUserRestrictions);

  /**
   * Old method signature for backward compatibility.
   */
  public String associateCardNoWithUserWithPassword(String sessionId, String deviceId,
      String userName, String password, String cardNo);

  /**
   * If required this method can be activated from a configuration parameter change on the server
   * side. eg:- user enables a feature at the MFP.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param cardNo, A card number. Can be blank dependent on configuration for the cardNoRegex.
   * @param cardId, A second card number or id. Can be blank dependent on configuration for the
   *          cardNoRegex.
   * @param checkUserRestrictions Controls whether checks for user restrictions are included.
   * @return Status of registration eg:- OK.
   * 
   * @throws ServerException If a problem occurs. For example if a bad card is send as parameter.
   *           There are a couple of types: - unknown internal error - invalid card id or invalid
   *           format - another user has registered this card - another card exists with this
   *           username as well
   */
  public Hashtable registerInternalUserWithCardNo(String sessionId, String deviceId, String cardNo,
      String cardId, int checkUserRestrictions);

  /**
   * Old method signature for backward compatibility.
   */
  public Hashtable registerInternalUserWithCardNo(String sessionId, String deviceId, String cardNo,
      String cardId);

  /**
   * This method can be called from a user interface to change a stored pin for a user. The caller
   * implementation must provide a suitable Id and PIN.
   * <p>
   * If more than one user matches, then a deny access with a List of clarifying usernames is
   * returned
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param oldUserIdNo The user ID or users Id number provided.
   * @param newPin The new pin/password. Can be blank. Blank means no change.
   * @param checkUserPrivileges Controls whether the PIN change is only performed if it is enabled
   *          in the configuration.
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>actionStatus</code> - whether the authentication identified the user and was
   *         successful or not<br>
   *         <code>userName</code> - the username or a null string if not known<br>
   *         <code>balance</code> - user balance<br>
   *         <code>currencyCode</code> - ISO code of the currency<br>
   *         <code>currencythousandsSeparator</code>- symbol used to group numbers thousands<br>
   *         <code>currencyDecimalSeparator</code> - symbol used as a decimal place separator<br>
   *         <code>currencyNumberOfDecimalPlaces</code> - number of decimal places<br>
   *         <code>match1.UserName</code> - username of the first matching record<br>
   *         <code>match2.UserName</code> - username of the second matching record<br>
   *         <code>matchX.UserName</code> - etc. up to all matching record<br>
   *         <code>message</code> - details message<br>
   *
   * @throws ServerException If requested change is not allowed (i.e. based on ID/Pin only).
   */
  public Hashtable resetUserIDPin(String sessionId, String deviceId, String oldUserIdNo,
      String newPin, int checkUserPrivileges);

  /**
   * Old method signature for backward compatibility.
   */
  public Hashtable resetUserIDPin(String sessionId, String deviceId, String oldUserIdNo,
      String newPin);

  /**
   * This method can be called from a user interface to change a stored pin for a user. The caller
   * implementation must provide a suitable Id and PIN.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param oldUserIdNo The user ID or users Id number provided.
   * @return A Hashtable describing the outcome of the change.
   * @throws ServerException If requested change is not allowed (i.e. based on ID/Pin only).
   */
  @Deprecated
  public Hashtable resetUserIDPin(String sessionId, String deviceId, String oldUserIdNo);

  /**
   * This method can be called from a user interface to change a stored pin for a user. The caller
   * implementation must provide a suitable Id and PIN.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param existingUserCardNo An existing user card number. Can be an Email, ID No, Card No
   *          depending on the server configuration but can never be blank.
   * @param newPin Card specific pin. Can be blank. Blank means no change.
   * @param checkUserPrivileges Controls whether the PIN change is only performed if it is enabled
   *          in the configuration.
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>actionStatus</code> - whether the authentication identified the user and was
   *         successful or not<br>
   *         <code>userName</code> - the username or a null string if not known<br>
   *         <code>balance</code> - user balance<br>
   *         <code>currencyCode</code> - ISO code of the currency<br>
   *         <code>currencythousandsSeparator</code>- symbol used to group numbers thousands<br>
   *         <code>currencyDecimalSeparator</code> - symbol used as a decimal place separator<br>
   *         <code>currencyNumberOfDecimalPlaces</code> - number of decimal places<br>
   *         <code>match1.UserName</code> - username of the first matching record<br>
   *         <code>match2.UserName</code> - username of the second matching record<br>
   *         <code>matchX.UserName</code> - etc. up to all matching record<br>
   *         <code>message</code> - details message<br>
   *
   * @throws ServerException Indicates a problem occurred. <i>Can incorporate recipe for a blank
   *           card</i>.
   */
  public Hashtable resetUserCardPin(String sessionId, String deviceId, String existingUserCardNo,
      String newPin, int checkUserPrivileges);

  /**
   * Old method signature for backward compatibility.
   */
  public Hashtable resetUserCardPin(String sessionId, String deviceId, String existingUserCardNo,
      String newPin);

  /**
   * This method can be called from a user interface to change a stored pin for a user. The caller
   * implementation must provide a suitable Id and PIN.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param existingUserCardNo An existing user card number. Can be an Email, ID No, Card No
   *          depending on the server configuration but can never be blank.
   * @return A Hashtable describing the outcome of the change.
   * @throws ServerException Indicates a problem occured. <i>Can incorporate recipe for a blank
   *           card</i>.
   */
  @Deprecated
  public Hashtable resetUserCardPin(String sessionId, String deviceId, String existingUserCardNo);

  /**
   * Gets information for adding credit to the account.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The username of the account to add credit to.
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>addMethod</code> - the method of adding credit.<br>
   *         <code>creditSession</code> - details needed to handle a session to add the credit
   *         <code>amount</code> - The credit amount
   *         <code>currencyCode</code> - ISO code of the currency<br>
   *         <code>currencySymbol</code> - 3 character currency symbol<br>
   *         <code>currencythousandsSeparator</code>- symbol used to group numbers thousands<br>
   *         <code>currencyDecimalSeparator</code> - symbol used as a decimal place separator<br>
   *         <code>currencyNumberOfDecimalPlaces</code> - number of decimal places<br>
   * @throws ServerException If the requested user cannot be found.
   */
  public Hashtable beginAddCreditToUser(String sessionId, String deviceId, String user);

  /**
   * Add credit to the user passing in values.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user the username of the account to add credit to.
   * @param amount The amount of credit to add
   * @param currency The currency code for the amount
   * @return A value indicating if the update was successful.
   * @throws ServerException If the requested user cannot be found or there is some problem doing
   *           the add credit action.
   */
  public boolean addCreditToUser(String sessionId, String deviceId, String user, double amount,
      String currency);

  /**
   * Update the users credit with the denominations provided 
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The username of the account to add credit to.
   * @param denominations A list of the denominations being added. Each entry is hash with the
   *          following values:
   *          <ul>
   *          <li><code>denomination</code> - the denomination of the 
   *          <li><code>quantity</code> - the quantity of these denominations 
   *          <li><code>amount</code> - invoked if the quantity is zero. Can be omitted or null. The
   *              amount of the denomination. This can be any positive or negative value or zero.
   *          </ul>
   * @param currency The currency code for the amounts
   * @return <code>true</code> if the user credit was successfully updated else
   *         <code>false</code> to indicate a failure
   * @throws ServerException If the requested user cannot be found or there is some problem doing
   *           the add credit action.
   */
  public boolean addCreditToUserWithDenominations(String sessionId, String deviceId, String user,
      Vector denominations, String currency);

  /**
   * Adjusts the users credit by the amount provided (positive to increase or negative to decrease).
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user
   * @param amount The +ve or -ve amount
   * @param currency The currency code for the amount
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>actionStatus</code> - Result of the action. Can be one of the following values:
   *         <ul>
   *         <li><code>OK</code> - the credit amount was adjusted.
   *         <li><code>ERROR</code> - an error occurred and the credit amount was not adjusted.
   *         <li><code>DENIED</code> - adjusting of the credit was was denied.
   *         <li><code>PENDING</code> - the credit adjustment encountered a problem and is waiting
   *         to be sent to the accounting system.
   *         </ul>
   *         <code>message</code> - Any associated message if relevent or null<br>
   */
  public Hashtable adjustUserCredit(String sessionId, String deviceId, String user, double amount,
      String currency);

  /**
   * Retrieves user details.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param userName The user name or a value like "@Group" (which matches any username that
   *          includes that group) if details for all users are requested (used by admin UI's).
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>UserName</code> - the users login name<br>
   *         <code>Balance</code> - the user's account balance<br>
   *         <code>CurrencySymbol</code> - the user's account currency symbol<br>
   *         <code>CurrencyCode</code> - the user's account currency code (can be null)<br>
   *         <code>Pin</code> - (optional) Security related values that would otherwise not be
   *         available over unencrypted transports.<br>
   *         <code>Password</code> - (optional) Security related values that would otherwise not be
   *         available over unencrypted transports.<br>
   *         <code>DepartmentReference</code> - The reference of the users department (can be
   *         null).<br>
   *         <code>FullName</code> - The users full or display name.<br>
   *         <code>EMail</code> - Users email address.
   *
   * @throws ServerException If the requested user cannot be found or account type does not support
   *           usernames, etc.
   */
  public Hashtable getUserDetails(String sessionId, String deviceId, String userName,
      int requireAdjust);

  /**
   * Gets the list of shared accounts available to the user.
   * 
   * @param sessionId The session id from the begin session.
   * @param username
   * @param isAdjust
   * @param start
   * @param limit The maximum number of accounts to return (use -1 for unlimited as in case of
   *          browsing on mobile devices)
   * @param depth The account depth where the top level = 1 etc. A value of -1 indicates no depth
   *          limit. A zero value or accounts selections is not available.
   * @return The list of shared accounts. Each list element consists of a Hash table containing the
   *         following pigeon hole values:
   *         <p>
   *         <code>id</code> - unique account id<br>
   *         <code>fullName</code> - full name of the account<br>
   *         <code>displayName</code> - full account name to display<br>
   *         <code>balance</code> - account balance<br>
   *         <code>parent</code> - id of parent account, blank if no parent<br>
   *         <code>accessRule</code> - mode required to access this account and sub-accounts. Will
   *         be one of: DISALLOW, ALLOW_ALL, ALLOW_SUBTREE or DISALLOW_SUBTREE<br>
   *         <code>canHaveSubAccounts</code> - boolean indicating if this account can have sub
   *         accounts. May be useful on some devices.<br>
   *         <code>canHaveChildren</code> - boolean indicating whether the account has children that
   *         would be returned using the depth value (i.e. further selections available). Client
   *         devices that are constrained this be used to make choices like direct selection or
   *         browse. <br>
   *         <code>isRestricted</code> - boolean indicating if this account (or a sub account) has
   *         an access restriction that may affect the users operation of this account.<br>
   *         <code>excludedGroups</code> - csv list of group names that are excluded from this
   *         account. Blank for no exclusions. <br>
   *         <code>accessMode</code> - access mode: "DISALLOW" - user is not allowed to use the
   *         account. "ALLOW_ALL" - user is allowed all sub-accounts. "ALLOW_SUBTREE" - user is
   *         allowed with a sub tree. "DISALLOW_SUBTREE" - user is not allowed to use this account
   *         or any sub-tree accounts. <br>
   *         <code>alternativeRestrictedMessages</code> - (optional) csv list of messages values
   *         which are messages (like alternate restricted message configured on the server) to be
   *         displayed to the user when an access restriction considers an action forbidden on the
   *         account. NOTE: this would typically be the selected alternative message for the group
   *         configured (i.e. user message rather than a reason for the restriction).
   * 
   * @throws ServerException If a problem occurs.
   */
  public Vector getUserSharedAccounts(String sessionId, String username, boolean isAdjust,
      int start, int limit, int depth);

  /**
   * Get the user shared accounts that are children of the given parent. Refer to the core API for a
   * full description.
   * 
   * @param sessionId The session id from the begin session.
   * @param username
   * @param parentAccountId
   * @param start
   * @param limit
   * @param depth
   * @return The list of subaccounts. Each list element consists of a Hash table containing the same
   *         pigeon hole values as defined for method: getUserSharedAccounts (refer above)
   * 
   * @throws ServerException If a problem occurs.
   */
  public Vector getUserSharedAccountsForParent(String sessionId, String username,
      String parentAccountId, int start, int limit, int depth);

  /**
   * Search through all sharedAccounts using names.
   * 
   * @param sessionId The session id from the begin session.
   * @param username The name of the user performing the search (used for access control
   *          calculations).
   * @param isAdjust
   * @param namePattern
   * @param exactMatch
   * @param start
   * @param limit
   * @param depth
   * @return The list of matching shared accounts. Each list element consists of a Hash table
   *         containing the same pigeon hole values as defined for method: getUserSharedAccounts
   *         (refer above)
   * 
   * @throws ServerException If a problem occurs.
   */
  public Vector searchUserSharedAccountsByName(String sessionId, String username, boolean isAdjust,
      String namePattern, boolean exactMatch, int start, int limit, int depth);

  /**
   * Access a shared account using the full account code.
   * 
   * @param sessionId The session id from the begin session.
   * @param username The name of the user performing the search (used for access control
   *          calculations).
   * @param accountPrintFormat The account print or full account format.
   * @return The matching shared account. The shared account contains the same pigeon hole values as
   *         defined for method: getUserSharedAccounts (refer above)
   * 
   * @throws ServerException If a problem occurs.
   */
  public Vector getSharedAccountByFullCode(String sessionId, String username,
      String accountPrintFormat, int depth);

  /**
   * Search for a given child account code in a parent account.
   * 
   * @param sessionId The session id from the begin session.
   * @param username The name of the user performing the operation (used for access control
   *          calculations).
   * @param parent The parent account or null if the top most level is considered the parent.
   * @param code A sub account code that we are after.
   * @return The matching shared account. The shared account contains the same pigeon hole values as
   *         defined for method: getUserSharedAccounts (refer above)
   * 
   * @throws ServerException If a problem occurs.
   */
  public Vector getSharedAccountByCode(String sessionId, String username, String parent,
      String code, int depth);

  /**
   * Access a shared account using the account id (not name).
   * 
   * @param sessionId The session id from the begin session.
   * @param username The name of the user performing the operation (used for access control
   *          calculations).
   * @param accountId The account Id.
   * @return The matching shared account. The shared account contains the same pigeon hole values as
   *         defined for method: getUserSharedAccounts (refer above)
   * 
   * @throws ServerException If a problem occurs.
   */
  public Vector getSharedAccountById(String sessionId, String username, String accountId, int depth);

  /**
   * Attempts to validate a transaction with the provided username. Although a transaction is not
   * actually started on the server end, but a transaction Id is provided as an internal reference to
   * the session. This transaction Id is used to check and complete the transaction.
   * 
   * @param serviceSessionID The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param userName The user name or ID for the user.
   * @param ruleId A unique ID representing the rule. This is used on the site to identify the
   *          transaction costing rules to be applied. This parameter is ignored if using the auto
   *          cost calculator.
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>transactionID</code> - the transaction ID issued<br>
   *         <code>currentBalance</code> - the user's account balance<br>
   *         <code>currencySymbol</code> - the user's account currency symbol<br>
   *         <code>currencyCode</code> - the user's account currency code (can be null)<br>
   *         <code>error</code> - true if there is an error that stops the transaction from
   *         starting<br>, such as out of credit. This item does not exist otherwise. Use the
   *         <code>errorDescription</code> to check for no credit transaction being eligible.<br>
   *         <code>errorDescription</code> - (optional) please provide a full description here
   *         <code>errorCode</code> - A code that indicates the exact error condition.
   * @throws ServerException If the given username cannot be found.
   */
  public Hashtable beginDeviceTransaction(String serviceSessionID, String deviceId,
      String userName, String ruleId);

  /**
   * Old method signature for backward compatibility.
   */
  @Deprecated
  public Hashtable beginCopierTransaction(String serviceSessionID, String deviceId,
      String userName, String ruleId);

  /**
   * Completes a transaction with the provided ID, a suggested cost and a list of records. The
   * <i>amountToCharge</i> parameter provides the OPTIONAL accounting costing that can be charged at
   * this stage. It is expected that the final cost of the transaction is calculated from the
   * records provided.
   * 
   * @param serviceSessionID The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param transactionId The transaction ID used to denote the transaction in progress.
   * @param actualCost The actual transaction cost which includes cost scheme adjustments etc. (may
   *          differ from sum total of the transactions)
   * @param transactions A vector of Hashtables describing the transactions. Each vector contains a
   *          structure with the following values:
   *          <p>
   *          <ol>
   *          <li><code>numberOfPages</code> - the title of the document that was copied/scanned
   *          <li><code>pageCost</code> - (optional, can be null) total cost that has been charged
   *          for all pages relating to this single page. Useful for reports that show the price
   *          charged and why. This may differ from the page * cost per (i.e. sum of recipes)
   *          <li><code>pageSize</code> - the paper size
   *          <li><code>isColor</code> - if the page copied/scanned was a colour page
   *          <li><code>isDuplex</code> - if the page copy was duplex.
   *          </ol>
   * 
   * @param title A meaningful printed job's title (optional. Null or Empty string)
   * @param amountToCharge - the value to charge the user for this transaction. It is up the PCng
   *          server accounting configuration to take this value into account or ignore it
   * @return <code>true</code> if the transaction was completed.
   * 
   * @throws ServerException Thrown if the posting to the API fails. In most cases the outcome of
   *           the API is dependent on the return from the functions use of the return from this.
   *           Typically the user would lose what they have just done.
   */
  public boolean completeDeviceTransaction(String serviceSessionID, String deviceId,
      String transactionId, double actualCost, Vector transactions, String title,
      String amountToCharge);

  /**
   * Old method signature for backward compatibility.
   */
  public boolean completeCopierTransaction(String serviceSessionID, String deviceId,
      String transactionId, double actualCost, Vector transactions, String title,
      String amountToCharge);

  /**
   * Completes a transaction with the provided ID, a suggested cost and a list of records that
   * includes content. The <i>amountToCharge</i> parameter provides the OPTIONAL accounting costing
   * that can be charged at this stage. It is expected that the final cost of the transaction is
   * calculated from the records provided.
   * <p>
   * This method is like the <code>completeCopierTransaction</code> function but includes details
   * about the content of the copies. This content can be used to feed a reporting system built into
   * PCng.
   * <p>
   * When a device can calculate the conent the CopierTransactionManager can be used to handle the
   * transaction report.
   * 
   * @param serviceSessionID The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param transactionId The transaction ID used to denote the transaction in progress.
   * @param actualCost The actual transaction cost which includes cost scheme adjustments etc. (may
   *          differ from sum total of the transactions)
   * @param transactions A vector of Hashtable describing the transactions. Each vector contains a
   *          structure with the following values:
   *          <p>
   *          <ol>
   *          <li><code>numberOfPages</code> - number of pages (i.e., leaf) of this type of page.
   *          <li><code>pageCost</code> - (optional) total cost that has been charged for all pages
   *          relating to this single page.. Useful for reports that show the price charged and why.
   *          <li><code>pageSize</code> - the paper size
   *          <li><code>isColor</code> - if the page copied was a colour page
   *          <li><code>isDuplex</code> - if the paper format was duplex
   *          <li><code>coveragePercentageK</code> - (optional) percentage of coverage of black
   *          color on the page.
   *          <li><code>coveragePercentageC</code> - (optional) percentage of coverage of cyan color
   *          on the page.
   *          <li><code>coveragePercentageM</code> - (optional) percentage of coverage of magenta
   *          color on the page.
   *          <li><code>coveragePercentageY</code> - (optional) percentage of coverage of yellow
   *          color on the page.
   *          <li><code>paperSource</code> - (optional) code that indicate identity of the paper
   *          source where the sheet of the paper is being used for the page.
   *          <li><code>paperSourceAd</code> - (optional) hash including additional data for paper
   *          source where the sheet of the paper is being used for the page. These data are fully
   *          device dependent.
   *          </ol>
   * 
   * @param title The title of the document
   * @param amountToCharge - the value to charge the user for this transaction. It is up the PCng
   *          server accounting configuration to take this value into account or ignore it
   * @return <code>true</code> if the transaction was completed.
   * @throws ServerException Thrown if the posting to the API fails. In most cases the outcome of
   *           the API is dependent on the return from the functions use of the return from this.
   *           Typically the user would lose what they have just done.
   */
  @Deprecated
  public boolean completeCopierTransactionWithCopyDetails(String serviceSessionID, String deviceId,
      String transactionId, double actualCost, Vector transactions, String title,
      String amountToCharge);

  /**
   * Provides means for the MFP to work out the cost of a page with certain attributes. see also
   * provides a way to work out the associate user services the MFP UI.
   * <p>
   * The version is the minimal version, and if not done, use the default MFP GUI completion
   * proceedure as if no requests have come in, except cancelled.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param paperSize The paper size
   * @param isColor A flag that indicates if the page is color (i.e. printed or copied in color)
   * @param isDuplex A boolean flag that indicates if the page is being printed as duplex
   *          (double-sided).
   * @return The cost of the page described by the passed parameters.
   * 
   * @throws ServerException In the case of a problem server-side.
   */
  public double calculateCopierPageCost(String sessionId, String deviceId, String user,
      String paperSize, boolean isColor, boolean isDuplex);
  
  /**
   * Provides means for the MFP to work out the cost of a page with certain attributes. see also
   * provides a way to work out the associate user services the MFP UI.
   * <p>
   * The version is the minimal version, and if not done, use the default MFP GUI completion
   * proceedure as if no requests have come in, except cancelled.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param paperSize The paper size
   * @param mediaType The type of the paper (e.g. regular, matt, glossy, cardboard)
   * @param isColor A flag that indicates if the page is color (i.e. printed or copied in color)
   * @param isDuplex A boolean flag that indicates if the page is being printed as duplex
   *          (double-sided).
   * @return The cost of the page described by the passed parameters.
   * 
   * @throws ServerException In the case of a problem server-side.
   */
  public double calculateCopierPageCost(String sessionId, String deviceId, String user,
      String paperSize, String mediaType, boolean isColor, boolean isDuplex);

  /**
   * Provides means for the MFP to work out the cost of pages in a list with certain attributes. see
   * also provides a way to work out the associate user services the MFP UI.
   * <p>
   * The version is the minimal version, and if not done, use the default MFP GUI completion
   * proceedure as if no requests have come in, except cancelled.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param pageRequests A vector of Hashtable describing the transactions. Each vector contains a
   *          structure with the following values:
   *          <p>
   *          <ol>
   *          <li><code>paperSize</code> - (mandatory) the paper size
   *          <li><code>mediaType</code> - (optional) code that identify the type of the paper.
   *          <li><code>mediaTypeDescr</code> - (optional) description of the paper. used when
   *          mediaType code is ambiguous.
   *          <li><code>isColor</code> - (optional, false if omitted) is the page being copied color
   *          <li><code>isDuplex</code> - (optional, false if omitted) is the paper format duplex.
   *          <li><code>coveragePercentageK</code> - (optional) percentage of coverage of black
   *          color on the page.
   *          <li><code>coveragePercentageC</code> - (optional) percentage of coverage of cyan color
   *          on the page.
   *          <li><code>coveragePercentageM</code> - (optional) percentage of coverage of magenta
   *          color on the page.
   *          <li><code>coveragePercentageY</code> - (optional) percentage of coverage of yellow
   *          color on the page.
   *          <li><code>numberOfPages</code> - (optional) number of pages (i.e., leaf) of this kind
   *          of page. If the value is omitted the procedure assumes that there is one page only.
   *          <li><code>pageFunction</code> - (optional) code that identify the printing function
   *          character of the page. Possible values: PRINT, COPY, SCAN, FAX (see
   *          biz.brarorex.pcng.common.DeviceFunction).
   *          <li><code>pageFunctionDescr</code> - (optional) description of the printing function
   *          character of the page. used in case when pageFunction code is ambiguous.
   *          </ol>
   * @return A vector of Hashtables describing the transactions. Each vector contains a structure
   *         with the following values:
   *         <ol>
   *         <li><code>pageCost</code> - (mandatory) the total cost of all pages according to the
   *         current pricing scheme.
   *         <li><code>cannotAuthorize</code> - (optional) flag which indicates that the pricing
   *         scheme does not allow authorize pages and charge defer procedure is required. When the
   *         pricing scheme has priceLine for applyToAllPages=<b>1</b> and have no one with
   *         applyToAllPages=<b>0</b> then the cannotAuthorize flag will have true value.
   *         <p>
   *         <ul>
   *         <li>If all pages request has <b>true</b> flag cannotAuthorize, the charge defer
   *         operation have to be used. No authorize pages on GUI must be issued.
   *         <li>Otherwise authrize pages on GUI operation should be performed as usual.
   *         </ul>
   *         </ol>
   * @throws ServerException In the case of a problem server-side.
   */
  public Vector calculateCopierPageCosts(String sessionId, String deviceId, String user,
      Vector pageRequests);

  /**
   * Provides means for the MFP to work out the cost of pages in a list with certain attributes. see
   * also provides a way to work out the associate user services the MFP UI.
   * <p>
   * The version is the minimal version, and if not done, use the default MFP GUI completion
   * proceedure as if no requests have come in, except cancelled.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param paperSource The code of the paper source to which the pricing scheme belongs.
   * @param pageRequests A vector of Hashtable describing the transactions. Each vector contains a
   *          structure with the following values:
   *          <p>
   *          <ol>
   *          <li><code>paperSize</code> - (mandatory) the paper size
   *          <li><code>mediaType</code> - (optional) code that identify the type of the paper.
   *          <li><code>mediaTypeDescr</code> - (optional) description of the paper. used when
   *          mediaType code is ambiguous.
   *          <li><code>isColor</code> - (optional, false if omitted) is the page being copied color
   *          <li><code>isDuplex</code> - (optional, false if omitted) is the paper format duplex.
   *          <li><code>coveragePercentageK</code> - (optional) percentage of coverage of black
   *          color on the page.
   *          <li><code>coveragePercentageC</code> - (optional) percentage of coverage of cyan color
   *          on the page.
   *          <li><code>coveragePercentageM</code> - (optional) percentage of coverage of magenta
   *          color on the page.
   *          <li><code>coveragePercentageY</code> - (optional) percentage of coverage of yellow
   *          color on the page.
   *          <li><code>numberOfPages</code> - (optional) number of pages (i.e., leaf) of this kind
   *          of page. If the value is omitted the procedure assumes that there is one page only.
   *          <li><code>pageFunction</code> - (optional) code that identify the printing function
   *          character of the page. Possible values: PRINT, COPY, SCAN, FAX (see
   *          biz.brarorex.pcng.common.DeviceFunction).
   *          <li><code>pageFunctionDescr</code> - (optional) description of the printing function
   *          character of the page. used in case when pageFunction code is ambiguous.
   *          </ol>
   * @return A vector of Hashtables describing the transactions. Each vector contains a structure
   *         with the following values:
   *         <ol>
   *         <li><code>pageCost</code> - (mandatory) the total cost of all pages according to the
   *         current pricing scheme.
   *         <li><code>cannotAuthorize</code> - (optional) flag which indicates that the pricing
   *         scheme does not allow authorize pages and charge defer procedure is required. When the
   *         pricing scheme has priceLine for applyToAllPages=<b>1</b> and have no one with
   *         applyToAllPages=<b>0</b> then the cannotAuthorize flag will have true value.
   *         <p>
   *         <ul>
   *         <li>If all pages request has <b>true</b> flag cannotAuthorize, the charge defer
   *         operation have to be used. No authorize pages on GUI must be issued.
   *         <li>Otherwise authrize pages on GUI operation should be performed as usual.
   *         </ul>
   *         </ol>
   * @throws ServerException In the case of a problem server-side.
   */
  public Vector calculateCopierPageCosts(String sessionId, String deviceId, String user,
      String paperSource, Vector pageRequests);

  /**
   * Provides means for the MFP driver to work out the cost model for scan function.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @return A hashtable with the scan cost model. Each Vector contains a hashtable with the
   *         structure:
   *         <ol>
   *         <li><code>white-white</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>color-*</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>*-shade</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>*-grayShade</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>white-white-shade</code> - cost per percent. Set to -1 if price is not used.
   *         <li><code>white-white-grayShade</code> - cost per percent. Set to -1 if price is not
   *         used.
   *         <li><code>color-*-shade</code> - cost per percent. Set to -1 if price is not used.
   *         <li><code>*-grayShade</code> - cost per percent. Set to -1 if price is not used.
   *         </ol>
   * @throws ServerException In the case of a problem server-side.
   */
  public Hashtable getScanCostModel(String sessionId, String deviceId, String user);

  /**
   * Provides means for the MFP to work out the cost model for scan function.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param paperSize The paper size to compute and return the cost for. If the value is given or
   *          empty then the paper size is ignored.
   * @return A hashtable with the scan cost model. Each Vector contains a hashtable with the
   *         structure:
   *         <ol>
   *         <li><code>white-white</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>color-*</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>*-shade</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>*-grayShade</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>white-white-shade</code> - cost per percent. Set to -1 if price is not used.
   *         <li><code>white-white-grayShade</code> - cost per percent. Set to -1 if price is not
   *         used.
   *         <li><code>color-*-shade</code> - cost per percent. Set to -1 if price is not used.
   *         <li><code>*-grayShade</code> - cost per percent. Set to -1 if price is not used.
   *         </ol>
   * @throws ServerException In the case of a problem server-side.
   */
  public Hashtable getScanCostModel(String sessionId, String deviceId, String user, String paperSize);

  /**
   * Provides means for the MFP driver to work out the cost model for fax function.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @return A hashtable with the fax cost model. Each Vector contains a hashtable with the
   *         structure:
   *         <ol>
   *         <li><code>transmission</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>transmission-destination</code> cost per destination. Set to -1 if price is
   *         not used. The price of destination itself (like 1 page send to two destinations must be
   *         billed twice).
   *         <li><code>received</code> - flat cost. Set to -1 if price is not used.
   *         </ol>
   * @throws ServerException In the case of a problem server-side.
   */
  public Hashtable getFaxCostModel(String sessionId, String deviceId, String user);

  /**
   * Provides means for the MFP to work out the cost model for fax function.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param paperSize The paper size to compute and return the cost for. If the value is given or
   *          empty then the paper size is ignored.
   * @return A hashtable with the fax cost model. Each Vector contains a hashtable with the
   *         structure:
   *         <ol>
   *         <li><code>transmission</code> - flat cost. Set to -1 if price is not used.
   *         <li><code>transmission-destination</code> cost per destination. Set to -1 if price is
   *         not used. The price of destination itself (like 1 page send to two destinations must be
   *         billed twice).
   *         <li><code>received</code> - flat cost. Set to -1 if price is not used.
   *         </ol>
   * @throws ServerException In the case of a problem server-side.
   */
  public Hashtable getFaxCostModel(String sessionId, String deviceId, String user, String paperSize);

  /**
   * Performs the same function as the calculateCopierPageCost() but processes a vector of pages in
   * one hit.
   * <p>
   * Provides means for the MFP to work out the cost of a page with certain attributes. see also
   * provides a way to work out the associate user services the MFP UI.
   * <p>
   * The version is the minimal version, and if not done, use the default MFP GUI completion
   * proceedure as if no requests have come in, except cancelled.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param pages A Vector of Hash tables with keys:
   *          <ol>
   *          <li><code>paperSize</code> - (mandatory) the name of the paper size (refer to
   *          biz.brarorex.pcng.printer.PaperSize)
   *          <li><code>isColor</code> - A boolean flag that indicates if the page is color (i.e.
   *          printed or copied in color)
   *          <li><code>isDuplex</code> - A boolean flag that indicates if the page is being printed
   *          as duplex (double-sided).
   *          <ol>
   * @return The cost of the pages described.
   * 
   * @throws ServerException In the case of a problem server-side.
   */
  public double calculateCopierJobCost(String sessionId, String deviceId, String user, Vector pages);

  /**
   * Performs the same function as the calculateCopierPageCost() but processes a vector of pages in
   * one hit.
   * <p>
   * Provides means for the MFP to work out the cost of a page with certain attributes. see also
   * provides a way to work out the associate user services the MFP UI.
   * <p>
   * The version is the minimal version, and if not done, use the default MFP GUI completion
   * proceedure as if no requests have come in, except cancelled.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param paperSource The code of the paper source to which the pricing scheme belongs.
   * @param pages A Vector of Hash tables with keys:
   *          <ol>
   *          <li><code>paperSize</code> - (mandatory) the name of the paper size (refer to
   *          biz.brarorex.pcng.printer.PaperSize)
   *          <li><code>isColor</code> - A boolean flag that indicates if the page is color (i.e.
   *          printed or copied in color)
   *          <li><code>isDuplex</code> - A boolean flag that indicates if the page is being printed
   *          as duplex (double-sided).
   *          <ol>
   * @return The cost of the pages described.
   * 
   * @throws ServerException In the case of a problem server-side.
   */
  public double calculateCopierJobCost(String sessionId, String deviceId, String user,
      String paperSource, Vector pages);

  /**
   * Retrieves a list of server-side print jobs associated with the username. Can be a long running
   * method and will call any thread monitoring callback during this call.
   * <p>
   * Each item in the returned vector contains detail on an individual print job.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user the username who's list of wating jobs server-side are kept.
   * @param ownJobsOnly Controls whether only owned jobs or also jobs shared with other users are
   *          retrieved.
   * @param hideFromUserJobs Controls whether jobs with the "hide from user flag" turned on are
   *          filtered out.
   * @return A vector of Hashtables containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>id</code> - an Id provided for purposes of the client device. PCng can use any
   *         Id provided as long as it makes sense within its domain. Devices can be flexible here
   *         and can remap the IDs if necessary as long as the ID is returned in other methods
   *         unchanged.<br>
   *         <code>queue</code> - the printer queue that the job is waiting on<br>
   *         <code>timestamp</code> - the java date value<br>
   *         <code>totalPages</code> - the number of pages to be printed<br>
   *         <code>colorPages</code> - the number of color pages to be printed<br>
   *         <code>title</code> - a job title string<br>
   *         <code>owner</code> - the job owner<br>
   *         <code>user</code> - the user we are querying for. The job may be shared to multiple
   *         users.<br>
   *         <code>copies</code> - number of copies<br>
   *         <code>cost</code> - the users balance - cost of job i.e. the potential balance. The
   *         device can highlight this if it is negative. The device must handle items in this
   *         vector that have a "lockedUser" if they are locked by another user.<br>
   *         <code>lockedReason</code> - Our users on vector of Hashtable items - don't let the
   *         consumers of CORE API be restrained to Java only.<br>
   *         <code>duplex</code> - A boolean flag that indicates if the page is being printed as
   *         duplex (double-sided).<br>
   * @throws ServerException In the case of a problem server-side.
   */
  public Vector getUserReleaseStationJobs(String sessionId, String deviceId, String user,
      int ownJobsOnly, int hideFromUserJobs, int refresh);

  /**
   * Cancels a selected job in the server.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user The user login name
   * @param jobId The id of the job to cancel. This is the same as the id field returned by
   *          getUserReleaseStationJobs().
   * @return <code>true</code> if the operation was successful
   *         <p>
   *         <code>false</code> if job was not found
   * 
   * @throws ServerException In the case of a problem server-side.
   */
  public boolean cancelReleaseStationJob(String sessionId, String deviceId, String user,
      String jobId);

  /**
   * Releases a user job in the server.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user the username
   * @param jobRecordId The id of the job to release. This is the same as the id field returned by
   *          getUserReleaseStationJobs().
   * @return A Hashtable containing the following pigeon hash name/value keys:
   *         <p>
   *         <code>balance</code> - the new balance<br>
   *         <code>balanceAmount</code> - the new balance amount for the user.<br>
   *         <code>status</code> - can be "OK", "THIRDPARTY_PAYMENT_NOT_VALIDATED", "DENIED" or
   *         "ERROR"<br>
   *         <code>authorizationDetails</code> - an object that will be passed to
   *         declineTransaction() or completeTransaction() at a later date
   *         <code>errorMessage</code> - any associated error message<br>
   * @throws ServerException In the case of a problem server-side.
   */
  public Hashtable releaseReleaseStationJob(String sessionId, String deviceId, String user,
      String jobRecordId);

  /**
   * Releases a list of the user job in the server.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user the username
   * @param jobRecordIds The ids of the jobs to release. These are the same as the id field returned
   *          by getUserReleaseStationJobs().
   * @return A Hashtable containing the following pigeon hash name/value keys:
   *         <p>
   *         <code>balance</code> - the new balance<br>
   *         <code>balanceAmount</code> - the new balance amount for the user.<br>
   *         <code>status</code> - can be "OK", "THIRDPARTY_PAYMENT_NOT_VALIDATED", "DENIED" or
   *         "ERROR"<br>
   *         <code>authorizationDetails</code> - an object that will be passed to
   *         declineTransaction() or completeTransaction() at a later date
   *         <code>errorMessage</code> - any associated error message<br>
   * @throws ServerException In the case of a problem server-side.
   */
  public Hashtable releaseReleaseStationJobs(String sessionId, String deviceId, String user,
      Vector jobRecordIds);

  /**
   * Releases all release station jobs for a given user.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user the username
   * @return A Hashtable containing the following pigeon hash name/value keys:
   *         <p>
   *         <code>balance</code> - the new balance<br>
   *         <code>status</code> - can be "OK", "THIRDPARTY_PAYMENT_NOT_VALIDATED", "DENIED" or
   *         "ERROR"<br>
   *         <code>authorizationDetails</code> - an object that will be passed to
   *         declineTransaction() or completeTransaction() at a later date
   *         <code>errorMessage</code> - any associated error message<br>
   * @throws ServerException In the case of a problem server-side.
   */
  public Hashtable releaseAllReleaseStationJobs(String sessionId, String deviceId, String user);

  /**
   * Releases one or more jobs from the server queue and can form part of a series of devices
   * involved in a payment. Please note that the jobId parameter is the record identifier of the
   * jobs list. This is NOT the job id (from PCng or device spool).
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param user the username
   * @param jobRecordId a job id (the id field from getUserReleaseStationJobs).
   * @param amount payment amount
   * @param previouslyPrintedJobs a vector of job ids representing already printed jobs in this
   *          payment session. This item can be null.
   * @param previousPaymentService the payment services used previously.
   * @param currency the currency used
   * @return <code>true</code> if the release was successful.
   * 
   * @throws ServerException In the case of a problem server-side.
   */
  public boolean releaseReleaseStationJobWithPayment(String sessionId, String deviceId,
      String user, String jobRecordId, double amount, Vector previouslyPrintedJobs,
      Vector previousPaymentService, String currency);

  /**
   * Finds some values on a remote printer.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param oids The OIDs to query. No leading . must be used. "1.42.21" is OK, ".1.42.21" is not.
   *          Each query must have a value, even if is a nominal one (like an empty string).
   * @return A Vector of Hashtable's each containing:<br>
   *         <p>
   *         <code>oid</code> - the OID<br>
   *         <code>integer</code> - the returned value where this as an integer field. The value of
   *         -1 indicates that this is NOT an integer field OR an integer field with an error. Refer
   *         to <code>isError</code> to verify.<br>
   *         <code>value</code> - the value as a SNMP String (i.e. all the sub flags for type of are
   *         NOT here)<br>
   *         <code>isError</code> - set to true if an error has occurred.<br>
   * @throws ServerException In the case of a problem server-side.
   */
  public Vector querySNMPValues(String sessionId, String deviceId, Vector oids);

  /**
   * Performs a vendor specific task. Not defined in any standards, and thrown straight over the
   * rail.
   * <p>
   * As example:- Where a manufactor could, in some version of firmware, support a specific task via
   * a specific command, encode this, etc.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param method the vendor specifc method.
   * @param params params to pass to the vendor specific method. Params as a Vector, containing
   *          objects as required. Standard server supported XMLRPC types for objects.
   * @return a "object" return. Like on other vendorMethod. As much as we can, try to stay with
   *         vendorMethod as we need to fix them.
   * @throws ServerException In the case of a problem server-side.
   */
  public Object vendorMethod(String sessionId, String deviceId, String method, Vector params);

  /**
   * Save a log message maintained in the device application log.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param logLevel The log level good values: "INFO", "DEBUG", "WARNING", "ERROR" could be
   *          anything.
   * @param logMessage The message string limited to 2048 characters.
   * @return A boolean indicating if the reuest was 'processed'.
   * @throws ServerException In the case of a problem server-side.
   */
  public boolean writeApplicationLog(String sessionId, String deviceId, String logLevel,
      String logMessage);

  /**
   * Execute a defined API plugin on entities that are known by the caller that get translated at
   * the server side before the plugin runs. The translation is required to ensure that the plugins
   * are isolated from the API where necessary. It also allows them to be integrated over this
   * interface.
   * 
   * @param sessionId The session id from the begin session.
   * @param deviceId The device Id, not the actual physical device id. Refer to the Hashtable
   *          returned by registerDevice()
   * @param pluginName The name of the plugin to call.
   * @param pluginParams a table of name value pairs that define they plugin parameters to the
   *          plugin. These can be null pluginParams as well. All hash items allow nested hashtable
   *          items which are decoded to Maps and vice-versa.
   * @return A Hashtable containing the following pigeon hole name/value keys:
   *         <p>
   *         <code>resultStatus</code> - plugin defined status value<br>
   *         <code>resultMessage</code> - plugin defined status message<br>
   *         <code>resultData</code> - result of the plugin action.<br>
   */
  public Hashtable callPlugin(String sessionId, String deviceId, String pluginName,
      Hashtable pluginParams);
}
