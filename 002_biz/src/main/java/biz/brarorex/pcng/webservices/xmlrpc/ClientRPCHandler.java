package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.common.ChargeToAccountType;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientAccountFile;
import biz.brarorex.pcng.common.ClientAction;
import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.common.ClientJobUpdateResponse;
import biz.brarorex.pcng.common.ClientPopupInfo;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.ClientPrintPopupConfig;
import biz.brarorex.pcng.common.ClientUserConfigFromServer;
import biz.brarorex.pcng.common.UserDetails;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogRequestWithJobInfo;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ClientUiCustomizer;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.RandomTime;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.concurrent.KeyedRateLimiter;
import biz.brarorex.pcng.web.util.AzureMFAUtils;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean named "clientRPCHandler" whose public methods are the client-facing RPC operations.
 * Its own mutable state is limited to the two rate limiters and the one-time warning flag.
 * Per-client state is read from and written to ClientSession objects obtained from ClientManager,
 * and user data goes through the injected managers.
 */
@Service("clientRPCHandler")
public class ClientRPCHandler {

  private static final Logger logger = LoggerFactory.getLogger(ClientRPCHandler.class);
  /**
   * Generic failure text, used when an authentication response carries a blank error and for every
   * failed ID-number login, so the client receives a message in every failure case.
   */
  private static final String AUTH_ERROR = "An authentication error has occurred.";
  // Fallback timeout used by getPendingActions when the client does not send
  // its own timeout in the XML RPC API call.
  private static final int DEFAULT_CLIENT_TIMEOUT_SECS = 90;

  private final UserManager userManager;
  private final ConfigManager configManager;
  private final CreditUtilities creditUtilities;
  private final ClientManager clientManager;
  private final NotificationManager notificationManager;
  private final UserPrintEventManager userPrintEventManager;
  private final AuthenticationPrintEventManager authenticationPrintEventManager;
  private final PrinterManager printerManager;
  private final AccountManager accountManager;
  private final ApplicationLogManager applicationLogManager;
  private final AuthenticationManager authenticationManager;
  private final CreditSourceManager creditSourceManager;
  private final UserCoordinator userCoordinator;
  private final ClientUiCustomizer clientUiCustomizer;
  /**
   * Keyed by remote IP address. Null when the configured per-minute limit is zero or negative, and
   * every rate-limit check and record method treats null as "limiting disabled".
   */
  private final KeyedRateLimiter securityRateLimiter;
  /**
   * Separate limiter, built as one permit per five minutes per IP, that only throttles the
   * application-log warning in logAPILimitWarning. The logger warning is still written on every
   * breach.
   */
  private final KeyedRateLimiter securityWarningRateLimiter = new KeyedRateLimiter(1, 5, TimeUnit.MINUTES);

  /**
   * Set once the application log has recorded that an old client ignored scripting dialogs, so
   * that entry is written once for the life of this handler instead of on every poll. Volatile so
   * the write is visible to other request threads.
   */
  private volatile boolean _loggedOldClientForScriptingWarning;

  @Autowired
  public ClientRPCHandler(UserManager userManager, ConfigManager configManager,
                          CreditUtilities creditUtilities, ClientManager clientManager,
                          NotificationManager notificationManager, UserPrintEventManager userPrintEventManager,
                          AuthenticationPrintEventManager authenticationPrintEventManager, PrinterManager printerManager,
                          AccountManager accountManager, ApplicationLogManager applicationLogManager,
                          AuthenticationManager authenticationManager, CreditSourceManager creditSourceManager,
                          UserCoordinator userCoordinator, ClientUiCustomizer clientUiCustomizer) {

    this.userManager = userManager;
    this.configManager = configManager;
    this.creditUtilities = creditUtilities;
    this.clientManager = clientManager;
    this.notificationManager = notificationManager;
    this.userPrintEventManager = userPrintEventManager;
    this.authenticationPrintEventManager = authenticationPrintEventManager;
    this.printerManager = printerManager;
    this.accountManager = accountManager;
    this.applicationLogManager = applicationLogManager;
    this.authenticationManager = authenticationManager;
    this.creditSourceManager = creditSourceManager;
    this.userCoordinator = userCoordinator;
    this.clientUiCustomizer = clientUiCustomizer;

    // Static config to limit abuse of user security API
    int rateLimit = configManager.getIntegerWithDefault("user.security.ip-rate-limit-per-min", 20);
    // Example: with the default of 20 each remote IP gets 20 permits per 60 seconds. A value of 0
    // or less leaves securityRateLimiter null and switches off all rate limiting in this class.
    if (rateLimit > 0) {
      securityRateLimiter = new KeyedRateLimiter(rateLimit, 60, TimeUnit.SECONDS);
    } else {
      securityRateLimiter = null;
    }
  }

  /**
   * @deprecated Use getUserBalance(String networkUserName, String machineName, String ipAddress, String userName)
   */
  @Deprecated
  public String getUserBalance(String networkUserName) {
    // Oldest form: no ClientSession is looked up and the balance refresh timer is not reset; only
    // the balance string for the given name is returned.
    return getUserBalanceString(networkUserName);
  }

  /**
   * @deprecated Use getUserBalance(String networkUserName, String machineName, String ipAddress, String userName)
   */
  @Deprecated
  public String getUserBalance(String networkUserName, String machineName, String ipAddress) {
    // Resolving the session also applies alias lookup and normalisation to the network user name,
    // and may replace the IP with the real remote address.
    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
    int balanceRefreshMins = configManager.getInteger("client.config.balance-refresh-mins");
    // Restarting the refresh timer here stops getPendingActions from asking this client for a
    // BalanceUpdate again straight after it has fetched one. The 0.2 jitter factor keeps the reset
    // time from being the same fixed interval for every client.
    session.resetBalanceRefreshTimer(
          RandomTime.durationWithJitter(Duration.ofMinutes(balanceRefreshMins), 0.2));
    // Unlike the four-argument form, the balance is for the user in the session identity, already
    // aliased and normalised by getClientIdentity.
    return getUserBalanceString(session.getIdentity().getUserName());
  }

  /**
   * The session is keyed by networkUserName, but the balance returned is for userName, so a client
   * can show the balance of a different user than the one logged in to the machine, for example
   * after authenticating as someone else.
   */
  public String getUserBalance(String networkUserName, String machineName, String ipAddress, String userName) {
    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
    int balanceRefreshMins = configManager.getInteger("client.config.balance-refresh-mins");
    session.resetBalanceRefreshTimer(
          RandomTime.durationWithJitter(Duration.ofMinutes(balanceRefreshMins), 0.2));
    // Refresh timer is reset before the balance is computed, so an exception while computing the
    // balance still leaves the timer pushed forward.
    String balStr = getUserBalanceString(userName);
    logger.debug("Balance: {} RefreshInMins: {} for: {}", balStr, balanceRefreshMins, session.getIdentity());
    return balStr;
  }

  /**
   * Non-remote method. Just do our best to return the balance
   */
  private String getUserBalanceString(String userName) {
    // Alias lookup and normalisation are applied again here, because the deprecated one-argument
    // entry point passes a raw name.
    userName = lookupAliasAndNormaliseNetworkUserName(userName);
    // Throws a ServiceException when the remote IP is already at the limit, rather than returning
    // the empty string; an unknown user counts as a failure against the limit.
    User user = getUserWithRateLimit(userName, "getUserBalance");
    if (user == null) {
      return "";
    }
    // Formatted with the server's default locale, not the client's.
    double balance = syncExternalDatabaseAndGetTotalBalance(user);
    return creditUtilities.formatBalance(balance, Locale.getDefault());
  }

  /**
   * Looks up a user by name and, when lookupId is true and no name matches, by card number.
   * Returns an empty Hashtable when nothing matches, or a UserDetails Hashtable with the canonical
   * user name, full name and formatted total balance.
   */
  public Hashtable<String, Object> getUserDetails(String networkUserName,
      String machineName, String ipAddress, String userNameOrId, boolean lookupId) {

    final String API = "getUserDetails";

    // Checked before any lookup so a client already over the limit gets a ServiceException without
    // reaching the user tables.
    errorIfAtRateLimit(API);

    String normalizedUserName = lookupAliasAndNormaliseNetworkUserName(userNameOrId);
    User user = userManager.getUser(normalizedUserName);
    // The card lookup uses the original argument, not the normalised name, since alias and case
    // mapping apply only to user names.
    if (user == null && lookupId) {
      user = userManager.getUserByCardNumber(userNameOrId);
    }
    // Both lookups failed: this miss is recorded against the caller's IP so repeated probing for
    // valid names or card numbers runs into the limit.
    if (user == null) {
      recordRateLimitedAction(API);
      return new Hashtable<String, Object>(0);
    }
    
    // A successful lookup records nothing against the limit.
    double balance = syncExternalDatabaseAndGetTotalBalance(user);

    String balanceStr = creditUtilities.formatBalance(balance, Locale.getDefault());
    return new UserDetails(user.getUserName(), user.getFullName(), balanceStr).toHashtable();
  }

  /**
   * The external balance is synced first so the combined total read on the next line includes the
   * latest external value rather than a stale cached one.
   */
  private double syncExternalDatabaseAndGetTotalBalance(User user) {
    creditSourceManager.syncExternalUserAccountBalance(user, null);
    return creditSourceManager.lookUpTotalInternalAndExternalUserBalance(user);
  }

  /**
   * Connectivity check; always returns true and touches no session or user data.
   */
  public Boolean ping() {
    logger.debug("ping");
    return Boolean.TRUE;
  }

  /**
   * Reports whether the aliased and normalised name matches a known user. Unlike the other limited
   * calls, hitting the limit returns false instead of throwing, so an over-limit client sees the
   * same answer as for an unknown user.
   */
  public boolean userExists(String networkUserName) {
    final String API = "userExists";

    if (isAtRateLimit(API)) {
      logger.warn("Client API {} hit rate limit for IP: {}. Return false", API, getRemoteIP());
      return false;
    }

    final String userName = lookupAliasAndNormaliseNetworkUserName(networkUserName);
    User user = userManager.getUser(userName);
    boolean result = user != null;
    logger.debug("userExists({}) = {}", networkUserName, result);

    // Only a miss is recorded; a client checking its own existing user never uses up its quota.
    if (!result) {
      recordRateLimitedAction(API);
    }
    return result;
  }

  /**
   * Builds the settings shared by all clients from server configuration; machineName and ipAddress
   * are only logged and no session is resolved. The user page path is the fixed "/user".
   */
  public Hashtable<String, Object> getGlobalConfig(String machineName, String ipAddress) {
    logger.debug("getGlobalConfig({}, {}) - start", machineName, ipAddress);
    ClientGlobalConfigFromServer config = new ClientGlobalConfigFromServer();
    String strValue = configManager.getString("client.config.link-url");
    config.setLinkURL(strValue);
    strValue = configManager.getString("client.config.link-text");
    config.setLinkText(strValue);
    boolean boolValue = configManager.getBoolean("client.config.show-link");
    config.setShowLink(boolValue);
    boolValue = configManager.getBoolean("client.config.show-details-link");
    config.setShowDetailsLink(boolValue);
    boolValue = configManager.getBoolean("client.config.show-document-cost");
    config.setShowDocumentCost(boolValue);
    boolValue = configManager.getBoolean("client.config.upn-search-enabled");
    config.setUpnSearchEnabled(boolValue);
    strValue = "/user";
    config.setUserPagePath(strValue);
    int intValue = configManager.getInteger("client.config.balance-refresh-mins");
    config.setBalanceRefreshMins(intValue);
    // The SSL port sent to the client comes from ServerConfig and is replaced by 443 when the
    // server also serves HTTPS on 443; for example a configured 9192 is reported as 443 in that
    // case.
    ServerConfig serverConfig = ServerConfig.getInstance();
    int sslPort = serverConfig.getServerSslPort();
    // We know this is on HTTPS at this point. Therefore, if we're using port 80
    // or 443 with HTTPS, we'll need to blindly send 443.
    if (serverConfig.getOfferHTTPSOnPort443()) {
      sslPort = 443; // HTTPS is on port 443
    }
    config.setSslPort(sslPort);
    boolValue = configManager.getBoolean("client.config.use-ssl");
    config.setUseSslInBrowser(boolValue);
    strValue = configManager.getString("client.config.auth.ttl-values");
    config.setAuthTTLValues(strValue);
    boolValue = configManager.getBoolean("client.config.auth.by-id-number");
    config.setAuthByIdNumber(boolValue);
    boolValue = configManager.getBoolean("client.config.auth.require-pin");
    config.setRequirePin(boolValue);
    intValue = configManager.getInteger("client.config.auth.ttl-default-minutes");
    config.setAuthTTLDefault(intValue);
    boolValue = configManager.getBoolean("client.config.auth.popup-on-startup-if-unauthenticated");
    config.setAuthPopupOnStartupIfUnauthenticated(boolValue);
    boolValue = configManager.getBoolean("account.pin-is-visible");
    config.setPinVisible(boolValue);
    boolValue = configManager.getBoolean("client.config.minimize-balance-window-on-startup");
    config.setStartMinimized(boolValue);
    // Determine if we should show the register link
    boolValue = configManager.getBoolean("internal-users.enable") &&
        configManager.getBoolean("internal-users.self-registration.enable") &&
        configManager.getBoolean("internal-users.self-registration.advertise-links");
    // The register link shows only when internal users, self-registration and link advertising are
    // all enabled; any one false hides it.
    config.setShowRegisterLink(boolValue);
    config.setRegisterLinkText(configManager.getString("internal-users.self-registration.link-text"));
    config.setDefaultAdvancedTab(configManager.getString("client.config.default-advanced-tab"));
    
    // The logo URL is set only when a custom logo exists; otherwise the field keeps the value
    // ClientGlobalConfigFromServer starts with.
    if (clientUiCustomizer.hasCustomLogo()) {
      config.setCustomLogoUrl(clientUiCustomizer.getClientLogoUri());
    }
    config.setDisplayBackgroundColor(clientUiCustomizer.getClientBackgroundColor());
    
    return config.convertToHashtable();
  }

  /**
   * Builds the per-user settings for the session's user: whether the user exists, whether the
   * client must be running to print, whether the user is unauthenticated, the default shared
   * account name and whether to show the balance. It also triggers a low-balance notification when
   * one is due.
   */
  public Hashtable<String, Object> getUserConfig(String networkUserName,
      String machineName, String ipAddress) {

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    logger.debug("getUserConfig({}) - start", session.getIdentity());

    ClientUserConfigFromServer config = new ClientUserConfigFromServer();

    // Rate limited like the other lookups: a missing user is recorded and an over-limit IP gets a
    // ServiceException.
    User user = getUserWithRateLimit(session.getIdentity().getUserName(), "getUserConfig");
    if (user != null) {
      config.setUserExists(true);
      Attributes<UserAttribute> attr = user.getAttributes();
      PrintAccountSelectionModeEnum selectionMode = attr.getEnum(
          "print-account-selection-mode",
          PrintAccountSelectionModeEnum.class,
          PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
      // && binds tighter than ||, so the popup is required when the mode is neither of the two
      // automatic-charge modes, or when the user is flagged unauthenticated. Example:
      // AUTO_CHARGE_TO_SHARED_ACCOUNT with unauthenticated=true gives true;
      // AUTO_CHARGE_TO_PERSONAL_ACCOUNT with unauthenticated=false gives false.
      boolean popupRequired = selectionMode != PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT &&
          selectionMode != PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT ||
          attr.getBoolean("unauthenticated", false);
      config.setClientRequiredToPrint(popupRequired);
      config.setUnauthenticatedUser(attr.getBoolean("unauthenticated", false));

      // A default shared account name is sent only for the standard and advanced selection popups;
      // other modes never receive one.
      if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP ||
          selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
        // -1 is the default when the attribute is absent, and any id of 0 or less is treated as no
        // default account; a deleted or missing account simply leaves the name unset.
        long defaultAcctId = attr.getLong("default-shared-account-id", -1L);
        if (defaultAcctId > 0) {
          Account defAcct = accountManager.getAccountById(defaultAcctId);
          if (defAcct != null) {
            config.setDefaultSharedAccountName(defAcct.getDisplayName());
          }
        }
      }
    } else {
      // Unknown users are reported as not needing the client to print, so a client running for a
      // user not yet in the database does not block printing.
      config.setUserExists(false);
      config.setClientRequiredToPrint(false);
    }

    // The global switch is applied first and a per-user hidden balance then overrides it; a user
    // can only turn the balance off, never on.
    boolean boolValue = configManager.getBoolean("client.config.show-balance");
    config.setShowBalance(boolValue);
    if (user != null && !user.isPersonalBalanceVisibleToUser()) {
      config.setShowBalance(false);
    }

    if (user != null) {
      // Fetching user config therefore has a side effect, and each config fetch is a point where a
      // low-balance message may be queued for this session.
      notificationManager.sendLowBalanceNotificationToClientIfRequired(user, session);
    }

    return config.convertToHashtable();
  }

  /**
   * @deprecated use {@link #getGlobalConfig} and {@link #getUserConfig} instead
   */
  @Deprecated
  public Hashtable<String, Object> getConfig(String networkUserName,
      String machineName, String ipAddress) {

    // Allows the caller to update some of the identity fields - we just take what exists now
    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    // Both getGlobalConfig and getUserConfig are called with the original arguments, and
    // getUserConfig resolves the session again for the same identity.
    logger.debug("getConfig({}) - start", session.getIdentity());

    // Get global and user config, merge together, and return
    Hashtable<String, Object> globalConf = getGlobalConfig(machineName, ipAddress);
    Hashtable<String, Object> userConf = getUserConfig(networkUserName, machineName, ipAddress);

    // The user entries are added last, so any key present in both maps takes the user-level value.
    Hashtable<String, Object> result = new Hashtable<String, Object>(globalConf.size() + userConf.size());
    result.putAll(globalConf);
    result.putAll(userConf);
    return result;
  }

  public Vector<String> getUserMessages(String networkUserName,
      String machineName, String ipAddress) {

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    logger.debug("getUserMessages({})", session.getIdentity());

    // The pending messages are removed from the session as they are read, so a second call
    // straight after returns an empty Vector.
    List<String> msgStrs = session.getAndClearPendingMessages();

    if (msgStrs.isEmpty()) {
      return new Vector<String>(0);
    }

    return new Vector<String>(msgStrs);
  }

  /**
   * @deprecated use 
   *   {@link #authenticateUser(String, String, String, String, String, int, String)}
   *   instead
   */
  @Deprecated
  public Hashtable<String, Object> authenticateUser(String networkUserName,
      String machineName, String ipAddress, String authNetworkUserName,
      String password, int ttlSecs) {

    // Passing a null server socket means an MFA-protected account gets the "MFA not supported by
    // this version" failure instead of a login URL.
    return authenticateUser(networkUserName, machineName, ipAddress, authNetworkUserName, password, ttlSecs, null);
  }

  /**
   * Checks the password with AuthenticationManager, creates the user record if allowed, then marks
   * the session authenticated for the requested TTL. If MFA is required and the client sent a
   * server socket, an MFA response with a login URL is returned instead. The result is a
   * ClientAuthResponse saved as a Hashtable.
   */
  public Hashtable<String, Object> authenticateUser(String networkUserName,
      String machineName, String ipAddress, String authNetworkUserName,
      String password, int ttlSecs, @Nullable String serverSocket) {

    final String API = "authenticateUser";

    errorIfAtRateLimit(API);

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    // First authenticate
    UserAuthenticationResponse authResponse = authenticationManager.authenticateUser(authNetworkUserName, password);
    ClientAuthResponse clientResponse;

    // The session is resolved before the password check, so even a failed login creates or
    // refreshes the ClientSession for this identity.
    if (authResponse.isValid()) {

      // The name returned by the authentication source is used rather than the typed name, so a
      // login typed with different case or an alternate form still maps to one database user.
      String normalisedUserName = UserUtils.normaliseUsername(authResponse.getRealUserName());

      // When automatic user creation is not allowed and the user is absent, the login fails with
      // the "user-creation-disabled" message even though the password was correct.
      UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(normalisedUserName);

      if (userCreation.isUserExists()) {
        clientResponse = authenticateClientSessionWithTTL(session, normalisedUserName, ttlSecs);
      } else {
        clientResponse = ClientAuthResponse.newFail(getMessage("user-creation-disabled"));
      }
    } else {
      // The MFA-required branch returns before the failure is recorded, so starting an MFA flow
      // does not count against the rate limit.
      if (AzureMFAUtils.isMfaRequired(authResponse)) {
        if (StringUtils.isNotBlank(serverSocket)) {
          return (getInitialMfaResponse(session, authNetworkUserName, machineName, ipAddress, serverSocket));
        }
        // Server socket was not sent over
        return ClientAuthResponse.newFail(getMessage("mfa-not-supported-by-this-version")).saveToHashtable();
      }

      // Only a genuine credential failure reaches this point and is counted against the IP.
      recordRateLimitedAction(API);
      String errorMsg = authResponse.getError();
      if (StringUtils.isBlank(errorMsg)) {
        errorMsg = AUTH_ERROR;
      }
      clientResponse = ClientAuthResponse.newFail(errorMsg);
    }
    return clientResponse.saveToHashtable();
  }

  /**
   * Returns the given "host:port" text, or when it is blank builds one from the local host address
   * and a port found by binding a ServerSocket to port 0 and connecting to it. Both sockets are
   * closed by try-with-resources before the string is returned. On lookup or I/O failure the blank
   * input is returned unchanged.
   */
  private String getServerSocket(String serverSocket) {
    String result;

    // Blank covers null, empty and whitespace-only values, as defined by StringUtils.isBlank.
    if (StringUtils.isBlank(serverSocket)) {
      logger.debug("Client server connection did not send over server info");

      try {
        // We need to obtain the socket information from the server
        String host = InetAddress.getLocalHost().getHostAddress();
        int port;

        // Attempt to open a connection
        try (ServerSocket serverSock = new ServerSocket(0); Socket clientSock = new Socket(host, serverSock.getLocalPort())) {
          port = serverSock.getLocalPort();
        }

        logger.debug("Generated local socket information inside RPC handler: host: {}, port: {}", host, port);
        result = (host + ":" + port);
      } catch (UnknownHostException e) {
        logger.error("Could not determine local host information, {}", e.getMessage());
        // Fallback keeps the original blank value, so enforceHttpsForUrl later receives it as is.
        result = serverSocket;
      } catch (IOException e) {
        logger.error("Could not obtain service port information, {}", e.getMessage());
        result = serverSocket;
      }
    } else {
      result = serverSocket;
    }
    return result;
  }

  /**
   * Signs in with an ID or card number and optional PIN, only when
   * "client.config.auth.by-id-number" is on. The PIN requirement and the ID pattern come from
   * configuration and are passed to AuthenticationManager. Every failure, including the
   * disabled-feature case, is recorded against the remote IP.
   */
  public Hashtable<String, Object> authenticateUserByIdNumber(String networkUserName,
      String machineName, String ipAddress, String IdNumber, String pin, int ttlSecs) {

    final String API = "authenticateUserByIdNumber";
    errorIfAtRateLimit(API);

    ClientAuthResponse clientResponse;
    // The session is resolved only inside the enabled branch, so a call while the feature is off
    // touches no ClientSession.
    if (configManager.getBoolean("client.config.auth.by-id-number")) {
      ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

      boolean pinRequired = configManager.getBoolean("client.config.auth.require-pin");
      String idRegex = configManager.getString("client.config.auth.id-regex");

      // The regex and PIN flag are read per call, so configuration changes take effect without a
      // restart.
      AuthenticationManager.CardAuthenticationResponse authResponse =
          authenticationManager.authenticateUserWithCard(IdNumber, pin, pinRequired, idRegex);
      if (authResponse.isSuccess()) {
        // The name from the card response goes straight to authenticateClientSessionWithTTL
        // without createUserIfRequired, so it must already be an existing user or the precondition
        // there throws.
        String normalisedUserName = authResponse.getUsername();
        clientResponse = authenticateClientSessionWithTTL(session, normalisedUserName, ttlSecs);
      } else {
        clientResponse = ClientAuthResponse.newFail(AUTH_ERROR);
      }
    } else {
      clientResponse = ClientAuthResponse.newFail("Authentication by ID Number is disabled");
    }

    // Decides on the final response rather than in each branch, so the disabled, bad-card and
    // unauthenticated-user failures are all counted the same way.
    if (!clientResponse.isSuccess()) {
      recordRateLimitedAction(API);
    }

    return clientResponse.saveToHashtable();
  }

  /**
   * Called by the client after the browser MFA login: with a non-null TTL,
   * checkClientSessionMfaStatus uses the session of networkUserName and, once the session shows an
   * authenticated user, applies that TTL.
   */
  public Hashtable<String, Object> authenticateUserViaMfa(String networkUserName,
      String machineName, String ipAddress, String authNetworkUserName, int ttlSecs) {

    // Prepare print jobs for authentication
    return checkClientSessionMfaStatus(networkUserName, machineName, ipAddress, authNetworkUserName, ttlSecs);
  }

  /**
   * Shared final step of every login path that applies a TTL: rejects users flagged
   * unauthenticated, optionally issues a remember-forever cookie, and sets the session's
   * authenticated user and expiry. TTL handling: -2 asks for a cookie, 0 means 300000 ms with the
   * cache-once flag set, 1 to 59 is raised to 60 seconds, and any other value is multiplied by
   * 1000 and passed on.
   */
  private ClientAuthResponse authenticateClientSessionWithTTL(ClientSession session,
      String normalisedUserName, int ttlSecs) {

    logger.debug("Authenticating user \"{}\" using session {} and TTL {}",
        normalisedUserName, session, ttlSecs);

    User u = userManager.getUser(normalisedUserName);
    // Throws IllegalStateException when the user is missing; every caller either creates the user
    // first or gets the name from a source that points at an existing user.
    Preconditions.checkState(u != null, "User does not exist: %s", normalisedUserName);

    ClientAuthResponse clientResponse;
    // Users flagged unauthenticated can never sign in through the client, whatever credential was
    // supplied.
    if (u.getAttributes().getBoolean("unauthenticated", false)) {
      clientResponse = ClientAuthResponse.newFail(getMessage("unauth-user-not-permitted", normalisedUserName));
    } else {
      // Now authenticate the ClientSession for short popup approval
      String authCookie = "";
      // -2 is the special "remember forever" TTL; it works only when -2 appears in the configured
      // TTL list checked by isCookieAuthenticationEnabled.
      if (ttlSecs == -2) {
        if (isCookieAuthenticationEnabled()) {
          // Remember forever.
          ClientManager.ClientAuthCookie cac = clientManager.generateAuthCookie(normalisedUserName);
          authCookie = cac.getCookie();
          u.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());
        } else {
          logger.warn("Client is requesting \"remember forever\" authentication (-2 TTL), but the server's TTL values do not allow it");
        }
      }
      clientResponse = ClientAuthResponse.newSuccess(normalisedUserName, authCookie);

      // 0 is kept for older clients: it becomes a fixed five-minute (5 × 60 × 1000 = 300000 ms)
      // authentication with the cache-once flag true.
      if (ttlSecs == 0) {
        // 0 is an old value for Cache Once
        session.setAuthenticatedUser(normalisedUserName, 5 * 60 * 1000L, true);
      } else {
        // Example: 30 becomes 60 seconds, 0 never reaches here, and negatives such as -2 pass
        // through unchanged.
        if (ttlSecs >= 0 && ttlSecs < 60) {
          ttlSecs = 60; // Ensure minimum of 1 minute
        }
        // Multiplying by 1000L forces long arithmetic so large TTLs cannot overflow int; 3600
        // seconds gives 3600000 ms.
        session.setAuthenticatedUser(normalisedUserName, ttlSecs * 1000L, false);
      }
    }
    return clientResponse;
  }

  /**
   * Perform pre-authentication of the network user using a shared secret supplied by the client.
   */
  public Hashtable<String, Object> authenticateUserWithSharedSecret(String networkUserName, String machineName,
      String ipAddress, String authNetworkUserName, String sharedSecret, int ttlSecs) {

    // Pre-authenticates a network user when the client proves it knows the server's shared secret;
    // no user password is involved. Previous authentication is cleared first, so a failed secret
    // check leaves the session signed out.
    final String API = "authenticateUserWithSharedSecret";
    errorIfAtRateLimit(API);

    logger.debug("Perform pre-authentication of '{}' from machine '{}'", networkUserName, machineName);

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    // Clear previous authentication
    session.clearAuthentication(false);

    // A bad secret is counted against the IP and written to the application log with the machine
    // and user name.
    AuthenticationResponse response = authenticationManager.authenticateSharedSecret(sharedSecret);
    if (!response.isValid()) {
      recordRateLimitedAction(API);
      doAppLogWarn("invalid-shared-secret", machineName, networkUserName);
      return ClientAuthResponse.newFail(response.getError()).saveToHashtable();
    }

    // check for aliases
    String aliasedName = userManager.aliasToUsername(networkUserName);
    // Same alias-then-normalise order as lookupAliasAndNormaliseNetworkUserName, followed by
    // UserUtils.normaliseUsername so the name matches the database key form used by the other
    // login paths.
    if (aliasedName != null) {
      networkUserName = aliasedName;
    }

    // Normalise the username case if necessary
    String normalisedUserName = userManager.normaliseNetworkUsername(networkUserName);
    // Second normalisation step: the manager's network-name rule first, then the general username
    // rule.
    normalisedUserName = UserUtils.normaliseUsername(normalisedUserName);

    // As in authenticateUser, a valid secret still fails when the user is absent and cannot be
    // created.
    UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(normalisedUserName);

    ClientAuthResponse clientResponse;
    if (userCreation.isUserExists()) {
      clientResponse = authenticateClientSessionWithTTL(session, normalisedUserName, ttlSecs);
    } else {
      clientResponse = ClientAuthResponse.newFail(getMessage("user-creation-disabled"));
    }

    return clientResponse.saveToHashtable();
  }

  /**
   * Signs the session in from a cookie issued earlier with the -2 TTL. The cookie must have the
   * form "username:secret"; the user part picks the user and the hash of the whole cookie must
   * equal the hash stored on that user. Success authenticates the session with a TTL of -1.
   */
  public Hashtable<String, Object> authenticateUserWithCookie(String networkUserName, String machineName,
      String ipAddress, String authCookie) {

    // Resolved before the feature check so logging can show the session identity.
    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
    logger.debug("Attempting to authenticate with cookie from session: {}", session.getIdentity());

    // Check if this feature is enabled
    if (!isCookieAuthenticationEnabled()) {
      // Cannot authenticate.  This feature isn't enabled.
      logger.debug("Cannot authenticate.  Cookie authentication is disabled.");
      return ClientAuthResponse.newFail("Cookie authentication is disabled.").saveToHashtable();
    }

    // Null becomes empty here, so the blank check below covers null, empty and whitespace-only
    // cookies.
    authCookie = StringUtils.trimToEmpty(authCookie);
    if (StringUtils.isBlank(authCookie)) {
      logger.debug("Empty auth cookie");
      return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable();
    }

    // String.split drops trailing empty parts, so "alice:abc" gives two parts and passes, while
    // "alice", "alice:" and "a:b:c" all fail this check.
    String[] split = authCookie.split(":");
    if (split.length != 2) {
      logger.debug("Invalid auth cookie");
      return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable();
    }
    // The user part is used as sent, with no alias lookup or normalisation, because it was written
    // from an already normalised name when the cookie was issued.
    String userName = split[0];

    // Unknown users are counted against the rate limit, and an over-limit IP gets a
    // ServiceException rather than the "Invalid authentication cookie" reply.
    User u = getUserWithRateLimit(userName, "authenticateUserWithCookie");
    if (u == null) {
      // Rate limited or user doesn't exist
      logger.debug("User does not exist: {}", userName);
      return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable();
    }

    // Get the stored hash from the database
    String storedAuthCookieHash = u.getAttributes().getString("client-auth-cookie-hash").orElse("");

    // Users who never received a cookie, or whose stored hash was removed, cannot sign in this
    // way.
    if (StringUtils.isBlank(storedAuthCookieHash)) {
      logger.debug("User {} does not have a stored cookie hash", userName);
      return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable();
    }

    // Now hash the auth cookie we've just received and compare
    String authCookieHash = clientManager.calculateAuthCookieHash(authCookie);

    // The received cookie, user part included, is hashed and compared to the stored hash, so a
    // wrong user name or a wrong secret both fail here.
    if (storedAuthCookieHash.equals(authCookieHash)) {
      // Uses the canonical stored user name for the session, while the response echoes the name
      // taken from the cookie.
      session.setAuthenticatedUser(u.getUserName(), -1L, false);
      return ClientAuthResponse.newSuccess(userName, "").saveToHashtable();
    }

    // An invalid cookie
    recordRateLimitedAction("authenticateUserWithCookie");
    // A wrong cookie for an existing user is both counted against the IP and logged at info level
    // with the session.
    logger.info("User client tried authenticating with invalid authentication cookie. {}", session);
    return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable();
  }

  /**
   * Cookie login counts as enabled only when "-2" is one of the comma-separated TTL values.
   * Example: "60, 300, -2" gives true after trimming; "60,300" or "-20" gives false.
   */
  private boolean isCookieAuthenticationEnabled() {
    String ttlStr = configManager.getString("client.config.auth.ttl-values");
    // String.split on the configured text; an empty setting gives a one-element array containing
    // "", which never matches.
    String[] ttlStrs = ttlStr.split(",");
    String cookieAuthValue = String.valueOf(-2);  // special value for cookie authentication
    for (String v : ttlStrs) {
      if (cookieAuthValue.equals(StringUtils.trimToEmpty(v))) {
        logger.debug("Client cookie authentication is enabled.");
        return true;
      }
    }
    logger.debug("Client cookie authentication is not enabled.");
    return false;
  }
  
  /**
   * Signs the session out, tells the client manager unless the machine name is "WEB_CLIENT", and
   * cancels any print events waiting on this client's authentication. Always returns true.
   * machineName must not be null, since equals is called on it.
   */
  public boolean clearAuthentication(String networkUserName, String machineName, String ipAddress) {
    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
    session.clearAuthentication(false);
    // The web client entry point has no desktop client to notify, so the clearAuthentication call
    // to ClientManager is skipped for it.
    if (!machineName.equals("WEB_CLIENT")) {
      clientManager.clearAuthenticationFromClient(session);
    }

    // Ensure we cancel any existing pending print events for this
    // client.
    authenticationPrintEventManager.cancelAllPendingPrintEventsPendingAuthenticationFromClient(session.getIdentity());

    // Pending print events tied to this identity are cancelled so jobs held for authentication do
    // not stay queued after sign-out.
    return true;
  }

  /**
   * @deprecated use 
   *   {@link #checkIdentity(String, String, String, String, String, String)}
   *   instead
   */
  @Deprecated
  public Hashtable<String, Object> checkIdentity(String authNetworkUserName, String password) {
    // The four null arguments make the session setup below skip, so MFA accounts get the "not
    // supported by this version" failure.
    return checkIdentity(authNetworkUserName, password, null, null, null, null);
  }

  /**
   * Checks a user name and password without signing any session in, creating the user in the
   * background when the check passes. When all four optional client arguments are present, any
   * existing session for the authenticating user's identity is cleaned up and a fresh one is
   * created, so an MFA login can start from empty tokens.
   */
  public Hashtable<String, Object> checkIdentity(String authNetworkUserName, String password,
      @Nullable String networkUserName, @Nullable String machineName, @Nullable String ipAddress,
      @Nullable String serverSocket) {

    final String API = "checkIdentity";
    errorIfAtRateLimit(API);

    ClientSession session = null;
    // All four values must be non-blank; a client sending only some of them is handled exactly
    // like one sending none.
    if (StringUtils.isNotBlank(networkUserName) && StringUtils.isNotBlank(machineName)
        && StringUtils.isNotBlank(ipAddress) && StringUtils.isNotBlank(serverSocket)) {
      try {
        // The identity is built from authNetworkUserName, not networkUserName, so the cleanup and
        // the new session belong to the user being checked.
        clientManager.cleanUpClientSessionByIdentity(getClientIdentity(authNetworkUserName, machineName, ipAddress));
      } catch (ApplicationException e) {
        logger.debug("Error when attempting to clean up client session before new authentication process, {}", e.getMessage());
        return ClientAuthResponse.newFail(getMessage("client-session-renewal-failure")).saveToHashtable();
      }
      // Resolved after cleanup so getClientSession hands back a new session for this identity.
      session = getClientSession(authNetworkUserName, machineName, ipAddress);
    }

    // The rate-limit check earlier happens before the session cleanup, so an over-limit IP cannot
    // even reset its sessions.
    UserAuthenticationResponse authResponse = authenticationManager.authenticateUser(authNetworkUserName, password);
    ClientAuthResponse clientResponse;

    if (authResponse.isValid()) {
      // Ensure that we create the user if it doesn't exist
      // Must normalise the username now before it gets used as a database key
      String normalisedUserName = UserUtils.normaliseUsername(authResponse.getRealUserName());
      // Creation runs on its own thread so the caller's reply does not wait for it; the response
      // already reports success with the normalised name.
      createUserIfRequiredInBackground(normalisedUserName);
      clientResponse = ClientAuthResponse.newSuccess(normalisedUserName, "");
    } else {
      // As in authenticateUser, an MFA challenge is not counted as a failure.
      if (AzureMFAUtils.isMfaRequired(authResponse)) {
        // A session exists only when the optional arguments were all supplied, and that is what
        // lets the MFA login URL be built.
        if (session != null) {
          return (getInitialMfaResponse(session, authNetworkUserName, machineName, ipAddress, serverSocket));
        }
        // Session has not been fully initialized
        return ClientAuthResponse.newFail(getMessage("mfa-not-supported-by-this-version")).saveToHashtable();
      }

      recordRateLimitedAction(API);
      String errorMsg = authResponse.getError();
      if (StringUtils.isBlank(errorMsg)) {
        errorMsg = AUTH_ERROR;
      }
      clientResponse = ClientAuthResponse.newFail(errorMsg);
    }

    return clientResponse.saveToHashtable();
  }

  /**
   * Passes a null TTL, so checkClientSessionMfaStatus looks up the session keyed by
   * authNetworkUserName, the same identity checkIdentity created, and only reports whether it is
   * authenticated.
   */
  public Hashtable<String, Object> checkIdentityViaMfa(String networkUserName, String machineName,
      String ipAddress, String authNetworkUserName) {

    // Update client session and prepare print jobs for authentication
    return checkClientSessionMfaStatus(networkUserName, machineName, ipAddress, authNetworkUserName, null);
  }

  /**
   * Starts an MFA browser login on behalf of another user for the print popup. Resolves a session
   * keyed by the other user's name on this machine, builds an HTTPS login URL for it and records
   * that identity under the lower-cased name so tryPrintAsAnotherUserViaMfa can find the session
   * later.
   */
  public String getExtAuthUrlForPrintAsOtherUser(String otherUsername, String machineName, String ipAddress,
      String serverSocket) {

    logger.debug("Authenticate as another user using MFA");

    // A blank socket from the client is replaced by a locally generated "host:port" before the
    // HTTPS rewrite.
    String socket = getServerSocket(serverSocket);
    socket = enforceHttpsForUrl(socket);
    ClientSession session = getClientSession(otherUsername, machineName, ipAddress);

    // Tenant, application and region come from server configuration on each call.
    String extAuthUrl = AzureMFAUtils.generateLoginForPrintAsOtherUserOnClient(session,
        configManager.getString("auth.microsoft.region"),
        socket,
        configManager.getString("azure-ad-tenant-id-user-sync"),
        configManager.getString("azure-ad-app-id-user-sync"));

    logger.debug("Print as another user auth URL: {}", extAuthUrl);
    // The lower-cased key lets a later lookup succeed whatever case the popup sends the name in,
    // provided AzureMFAUtils.getClientIdentity looks the key up the same way.
    AzureMFAUtils.addClientIdentity(otherUsername.toLowerCase(), session.getIdentity());

    return extAuthUrl;
  }

  /**
   * Completes "print as another user" after the MFA login begun by
   * getExtAuthUrlForPrintAsOtherUser. Waits for the other user's session to show a finished login,
   * creates that user if needed, then charges the selected job, or all this client's pending jobs
   * for the same printing user, to the other user's personal account. Returns true when the single
   * job succeeds or at least one job in the batch succeeds.
   */
  public boolean tryPrintAsAnotherUserViaMfa(String clientUserName, String firstJobId,
      String machineName, String ipAddress, boolean applyToAll, Hashtable<String, Object> params) {

    logger.debug("clientUsername is {}", clientUserName);

    // The requesting client must still be authenticated; otherwise nothing is charged.
    ClientSession originalSession = getClientSession(clientUserName, machineName, ipAddress);
    if (!originalSession.isAuthenticated()) {
      // The current client is no longer authenticated at this point
      // Authentication as another user will not be permitted at this point.
      logger.debug("Print as another user: Own session is no longer authenticated at the time of request.");
      return false;
    }

    // Charge rate amounts are reformatted by loadPopupInfo before use.
    ClientPopupInfo popupInfo = loadPopupInfo(params);
    String otherUsername = popupInfo.getUserName();

    // Normally finds the identity stored during getExtAuthUrlForPrintAsOtherUser; the fallback
    // builds a fresh identity, whose session will have no tokens unless that login used the same
    // one.
    ClientIdentity clientIdentity = AzureMFAUtils.getClientIdentity(otherUsername);
    if (clientIdentity == null) {
      // Generate a client identity if necessary. This should not happen, but just in case
      clientIdentity = getClientIdentity(otherUsername, machineName, ipAddress);
    }
    // This is the other user's session, which the browser login fills with the ID token and
    // authenticated user.
    ClientSession printAsSession = clientManager.getClientSession(clientIdentity);

    // Here, we do regular MFA checks for the user
    // We do not set the user to authenticated here
    CompletableFuture<String> realOtherUsernameFuture = performRegularMfaChecks(printAsSession);

    // join blocks this request thread until polling ends: up to 150 checks two seconds apart,
    // about 300 seconds in total.
    String realOtherUsername = realOtherUsernameFuture.join();
    // A blank name means the wait ended without a finished login; the failure goes to the
    // application log against both user names.
    if (StringUtils.isBlank(realOtherUsername)) {
      // Authentication has failed
      doAppLogWarn("log-other-user-failed-auth", clientUserName, otherUsername, getMessage("log-other-user-failed-mfa"));
      logger.debug("Could not successfully authenticate for print jobs as the other user: {}", otherUsername);
      return false;
    }
    logger.debug("Authenticated as another user via MFA. Other user name: {}", realOtherUsername);

    User otherUser = null;
    try {
      // Creation errors are logged and treated the same as a user that cannot be created.
      UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(realOtherUsername);
      if (userCreation.isUserExists()) {
        otherUser = userManager.getUser(realOtherUsername);
      }
    } catch (Exception e) {
      logger.error("Error creating user specified as the 'other user' in the pop-up", e);
    }

    if (otherUser == null) {
      // User does not exist and cannot be created here
      doAppLogWarn("log-other-user-does-not-exist", clientUserName, realOtherUsername);
      return false;
    }

    // The other user's built-in personal account is always the one charged; no shared account can
    // be chosen here.
    Account selectedAccount = otherUser.getBuiltInUserAccount();
    // Read from the first job; in batch mode only jobs printed by this same user are updated.
    String printedByUserName = userPrintEventManager.getPrintedByUserName(firstJobId);

    if (selectedAccount == null) {
      logger.debug("The other user '{}' does not have any selectable account to choose from", realOtherUsername);
      return false;
    }

    // After this point, we process the job(s) for selected accountID

    if (!applyToAll) {

      // Treat this as an individual request
      UserPrintEventManager.UpdatePrintJobResponse response = userPrintEventManager.updatePrintEventFromClient(
          originalSession, firstJobId, PrintEventActionEnum.PRINT, selectedAccount, null,
          popupInfo.getComment(), popupInfo.getInvoice(), popupInfo.getChargeRates());

      // Single-job mode: on success the recent-account list of the printing user is updated; if
      // that user cannot be found the call still returns true because the job itself was updated.
      User printedByUser = null;
      if (response.isSuccess()) {
        if (StringUtils.isNotBlank(printedByUserName)) {
          printedByUser = userManager.getUser(printedByUserName);
        }

        if (printedByUser == null) {
          // Unknown print event user
          return true;
        }

        logger.debug("Updating the recent accounts for User: {} with Account: {}", printedByUser.getUserName(),
            selectedAccount.getDisplayName());

        updatedRecentAccountSelection(selectedAccount, printedByUser);
        return true;
      } else {
        logger.debug("Trying to print job with ID {} as 'other user' {}, printed by {}, has failed",
            firstJobId, realOtherUsername, printedByUserName);
        return false;
      }
    }

    // Else, we apply to all jobs in the ClientSession
    boolean hasSuccess = false;
    // Batch mode works through every job waiting for account selection in the requester's session,
    // skipping missing events and jobs printed by someone else; recent accounts are not updated in
    // this branch.
    List<String> eventIds = originalSession.getJobsRequiringAccountSelection();
    for (String eventId : eventIds) {
      PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(eventId);
      // Was not added as a pending job in this user's name
      if (event == null || !UserUtils.userNamesAreEqual(printedByUserName, event.getAssociatedUser())) {
        logger.debug("Not updating print log from client: {} "
            + "because username doesn't match: {} event : {}", originalSession.getIdentity(), printedByUserName, event);
        continue;
      }

      // Each job is updated on its own, so one failure does not stop the others.
      UserPrintEventManager.UpdatePrintJobResponse response = userPrintEventManager.updatePrintEventFromClient(
          originalSession, eventId, PrintEventActionEnum.PRINT, selectedAccount, null,
          popupInfo.getComment(), popupInfo.getInvoice(), popupInfo.getChargeRates());

      if (!response.isSuccess()) {
        logger.debug("Failed to update JobId: {} from client in batch mode. {} {}", eventId, response.getErrorMessage(), event);
      } else {
        hasSuccess = true;
      }
    }

    // True when at least one job in the batch was updated.
    return hasSuccess;
  }

  /**
   * Polls the given session in the background until the MFA login fills both the ID token and the
   * authenticated user, or 150 two-second waits pass. Afterwards the tokens are cleared and
   * authentication is removed on every path, so the other user's session never stays signed in.
   * Completes with the authenticated user name, or "" on timeout. supplyAsync without an executor
   * runs on the common ForkJoinPool.
   */
  private CompletableFuture<String> performRegularMfaChecks(ClientSession session) {

    return CompletableFuture.supplyAsync(() -> {
      int retries = 0;
      String realUserName = "";

      // 150 retries at 2 seconds each give a maximum wait of 300 seconds.
      int MAX_RETRIES = 150;
      int RETRY_INTERVAL = 2; // seconds

      // The sleep comes before the first check, so even an already completed login is seen after 2
      // seconds at the earliest.
      while (retries < MAX_RETRIES) {
        try {
          //Wait for interval
          Thread.sleep(RETRY_INTERVAL * 1000L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        retries++;

        // Both values are needed: an ID token without an authenticated user, or the reverse, keeps
        // the loop waiting.
        if (!StringUtils.isBlank(session.getIdToken()) && !StringUtils.isBlank(session.getAuthenticatedUser())) {
          realUserName = session.getAuthenticatedUser();
          break;
        } else {
          logger.debug("Print as another user {}: Waiting for the user to complete MFA", session.getIdentity().getUserName());
        }
      }

      logger.debug("MFA process for printing as another user: {}, now complete.", realUserName);

      // Flush the session attributes
      session.setIdToken("");
      session.setNonce("");
      session.setStateToken("");
      // Not authenticating at this time
      session.clearAuthentication(false);

      // "" rather than null on timeout, which the caller tests with isBlank.
      return realUserName;
    });
  }

  /**
   * Starts the MFA login for an ordinary sign-in: turns the server socket into an HTTPS base URL,
   * clears the nonce, state and ID tokens, builds the login URL for the session, registers the
   * identity under the lower-cased user name, and returns an MFA-pending response carrying that
   * URL and an empty user name.
   */
  private Hashtable<String, Object> getInitialMfaResponse(ClientSession session,
      String authNetworkUserName, String machineName, String ipAddress, String serverSocket) {

    logger.debug("User authentication requires MFA.");

    // A blank socket is replaced by a locally generated "host:port" before the HTTPS rewrite.
    String socket = getServerSocket(serverSocket);
    socket = enforceHttpsForUrl(socket);

    // If necessary, clear the fields in the session for re-authentication
    session.setNonce("");
    session.setStateToken("");
    session.setIdToken("");

    // Built after the tokens are cleared; generateLoginUrlForClientSession receives the session,
    // so it can set the values that the later status checks look for.
    String extAuthUrl = AzureMFAUtils.generateLoginUrlForClientSession(session,
        configManager.getString("auth.microsoft.region"),
        socket,
        configManager.getString("azure-ad-tenant-id-user-sync"),
        configManager.getString("azure-ad-app-id-user-sync"));

    // Registered so later MFA steps can find this session by user name.
    AzureMFAUtils.addClientIdentity(authNetworkUserName.toLowerCase(), session.getIdentity());

    ClientAuthResponse clientResponse = ClientAuthResponse.newMfaFail("", extAuthUrl);
    return clientResponse.saveToHashtable();
  }

  /**
   * Reports how far an MFA login has got for a session. A null TTL means the checkIdentity path,
   * whose session is keyed by authNetworkUsername; a non-null TTL means the popup path, whose
   * session is keyed by networkUserName and whose login then gets that TTL applied. Blank tokens
   * give an MFA-pending reply with no URL; a signed-in session gives success; otherwise a failure
   * message naming the user.
   */
  private Hashtable<String, Object> checkClientSessionMfaStatus(String networkUserName, String machineName,
      String ipAddress, String authNetworkUsername, @Nullable Integer ttl) {

    logger.debug("Searching for user \"{}\" in existing client sessions for MFA...", authNetworkUsername);
    // Chooses the identity matching how the session was created: checkIdentity keys it by the
    // authenticating name, authenticateUser by the network user name.
    ClientSession session = getClientSession(ttl == null ? authNetworkUsername : networkUserName, machineName, ipAddress);
    // Ensure that if state token, nonce, or id token is blank, we throw it out immediately
    if (StringUtils.isBlank(session.getStateToken()) || StringUtils.isBlank(session.getNonce())
        || StringUtils.isBlank(session.getIdToken())) {
      // Any of the three tokens still blank means the browser login has not finished, so the
      // client gets the pending state, not an error.
      return ClientAuthResponse.newMfaFail("", "").saveToHashtable();
    }

    // Without a TTL the session's own authentication is reported as is; no TTL or cookie is
    // applied.
    if (ttl == null) {
      // Regular authentication
      if (session.isAuthenticated()) {
        // RPC form for client
        return ClientAuthResponse.newSuccess(session.getAuthenticatedUser(), "").saveToHashtable();
      }
    } else {
      // Authentication from pop-up
      logger.debug("Pop up authentication via MFA - has authenticated user: {}", session.getAuthenticatedUser());
      // If we have a state token, nonce, id token, and authenticated user, then MFA via pop-up
      if (session.isAuthenticated()) {
        // With a TTL, the same rules as the other login paths apply, including the rejection of
        // unauthenticated users and the minimum of 60 seconds.
        return authenticateClientSessionWithTTL(session, session.getAuthenticatedUser(), ttl).saveToHashtable();
      }
    }

    // Reached when all tokens exist but the session is not authenticated.
    return ClientAuthResponse.newFail(
        getMessage("mfa-client-session-error-login", authNetworkUsername)
    ).saveToHashtable();
  }

  private String enforceHttpsForUrl(String serverSocket) {
    // serverSocket must not be null, since startsWith is called on it.
    if (serverSocket.startsWith("https://")) {
      logger.debug("Incoming server socket already uses HTTPS: {}", serverSocket);
      return serverSocket;
    }

    String result;
    // The SSL port comes from ServerConfig while the 443 decision below comes from BootConfig.
    int ssl_port = ServerConfig.getInstance().getServerSslPort();

    if (BootConfig.getInstance().getOfferHTTPSOnPort443()) {
      logger.debug("HTTPS on 443. Incoming server socket representation: {}", serverSocket);
      // The pattern is anchored at both ends, so replaceFirst either rewrites the whole value or
      // leaves it unchanged.
      result = serverSocket.replaceFirst("^(http://)?([^:]+)(:\\d+)?$", "https://$2");
    } else {
      logger.debug("HTTPS on {}. Incoming server socket representation: {}", ssl_port, serverSocket);
      result = serverSocket.replaceFirst("^(http://)?([^:]+)(:\\d+)?$", "https://$2:" + ssl_port);
    }

    logger.debug("Server socket after enforcing HTTPS: {}", result);
    return result;
  }

  /**
   * Starts a daemon thread named after the user that runs createUserIfRequired, so checkIdentity
   * can reply without waiting. Being a daemon, it does not keep the JVM alive; failures to start
   * the thread are only logged at debug level, and errors inside it never reach the caller.
   */
  private void createUserIfRequiredInBackground(String normalisedUserName) {
    // Create the user if they don't exist yet, in a separate daemon thread.
    try {
      Thread t = new Thread(() -> userCoordinator.createUserIfRequired(normalisedUserName),
          "client-create-if-required-" + normalisedUserName);
      t.setDaemon(true);
      t.start();
    } catch (Throwable t) {
      logger.debug("Unable to start create user if required thread", t);
    }
  }

  /**
   * Passes action info level 0, which getPendingActions treats as an old client that cannot show
   * scripting dialogs.
   */
  public Vector<String> getPendingActions(String networkUserName,
      String machineName, String ipAddress, int clientTimeoutSecs) {

    return getPendingActions(networkUserName, machineName, ipAddress, clientTimeoutSecs, 0);
  }

  /**
   * Long-poll used by the client to learn what to fetch next. Waits until the session has
   * something or the wait time passes, then returns the names of the ClientAction values that
   * apply, possibly none. The authentication-expired and authentication-requested flags are reset
   * once reported, and the balance refresh timer is restarted when a balance update is the only
   * action.
   */
  @SuppressWarnings("ConstantConditions")
  public Vector<String> getPendingActions(String networkUserName,
      String machineName, String ipAddress, int clientTimeoutSecs, int actionInfoLevel) {

    // Capacity 2 is only a starting size; the Vector grows if more actions apply.
    Vector<String> actions = new Vector<String>(2);

    // Continuation is the suspend and resume mechanism for the request thread; when none is
    // active, waitForPendingActions blocks the thread instead.
    Continuation continuation = Continuation.activeForThread();
    // An expired continuation returns the empty list at once, without resolving the session or
    // waiting again.
    if (continuation != null && continuation.isExpired()) {
      logger.debug("Short circuit getPendingActions, continuation expired after {}s timeout: {}", clientTimeoutSecs, continuation);
      // Return empty as this thread is considered to be expired.
      return actions;
    }

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    logger.debug("getPendingActions({})", session.getIdentity());
    // The flags below are read after the wait, so anything added while waiting is included in this
    // reply.
    waitForPendingActions(session, clientTimeoutSecs);

    // Only the names are sent; the client fetches the details through getPendingPrintJobs,
    // getUserMessages, getUserBalance or getClientDialogs.
    if (session.hasJobRequiringAccountSelection()) {
      actions.add(ClientAction.PrintJobs.name());
    }
    if (session.hasPendingMessages()) {
      actions.add(ClientAction.UserMessages.name());
    }
    // No timer reset on this line; that happens further down, only when this is the sole action.
    if (session.requiresBalanceRefresh()) {
      logger.debug("Balance update for: Session of identity {}", session.getIdentity());
      actions.add(ClientAction.BalanceUpdate.name());
    }
    // The flag is reset so the client is told about the expiry once, not on every later poll.
    if (session.isNotifyOfAuthenticationExpiry()) {
      actions.add(ClientAction.AuthenticationExpired.name());

      // Only notify the authentication expiry once.
      session.setNotifyOfAuthenticationExpiry(false);
    }
    // Reset after reporting, like the expiry flag.
    if (session.isAuthenticationRequested()) {
      actions.add(ClientAction.AuthenticationRequested.name());
      session.setAuthenticationRequested(false);
    }
    if (session.hasPendingDialogRequests()) {
      // Only add if the client is new enough, otherwise if old client, just clear/ignore
      // Older clients have getPendingActionsInfoLevel = 0
      if (actionInfoLevel <= 0) {
        // Clients reporting level 0 or below cannot show scripting dialogs, so the pending dialogs
        // are marked as sent and never offered to them, and a warning is logged on each such poll.
        logger.warn("Detected old version of user client that does not support advanced scripting. Please upgrade the user client software to a recent version.");
        // Old client - clear
        session.flagPendingDialogRequestsAsSent();

        // The application log entry is written only the first time for this handler; later
        // old-client polls go only to the logger.
        if (!_loggedOldClientForScriptingWarning) {
          doAppLogWarn("old-client-for-scripting");
          _loggedOldClientForScriptingWarning = true;
        }
      } else {
        // Newer clients get the action name and then call getClientDialogs.
        actions.add(ClientAction.DialogRequest.name());
      }
    }
    if (!actions.isEmpty()) {
      logger.debug("Got actions for: {}: {}", session.getIdentity(), actions);
    }

    // Enabled by default. Example: [BalanceUpdate] restarts the timer; [PrintJobs, BalanceUpdate]
    // does not, because the client then fetches the balance through getUserBalance, which restarts
    // it.
    if (configManager.getBooleanWithDefault("client.config.balance-refresh-reset-on-notify", true)
        && actions.size() == 1
        && actions.contains(ClientAction.BalanceUpdate.name())) {
      //Reset the timer to reschedule a new balance refresh job (this is the default behaviour)
      //Sets next balance refresh time for the session
      int balanceRefreshMins = configManager.getInteger("client.config.balance-refresh-mins");
      logger.debug("Client balance refresh every: {} mins", balanceRefreshMins);
      // The 0.2 jitter factor keeps the next refresh from being the same fixed interval for every
      // client.
      session.resetBalanceRefreshTimer(
            RandomTime.durationWithJitter(Duration.ofMinutes(balanceRefreshMins), 0.2));
    }

    return actions;
  }

  /**
   * Blocks or suspends the request until the session has pending actions or a random wait between
   * clientTimeoutSecs-10 and clientTimeoutSecs-5 seconds passes, so the reply comes before the
   * client gives up. Example: 90 gives 80 to 85 seconds; the minimum of 15 gives 5 to 10 seconds.
   */
  private void waitForPendingActions(ClientSession session, int clientTimeoutSecs) {
    // Guava throws IllegalArgumentException for anything under 15, which also keeps the lower
    // bound of the wait from going below 5 seconds.
    Preconditions.checkArgument(clientTimeoutSecs >= 15, "Client timeout below minimum of 15 seconds");

    // Add some random variation to the wait time
    Duration waitTime = RandomTime.durationBetween(
        Duration.ofSeconds(clientTimeoutSecs - 10),
        // Never greater than clientTimeoutSecs.
        Duration.ofSeconds(clientTimeoutSecs - 5));

    // Holding the session lock between the pending-actions check and the wait means an action
    // added by another thread in between cannot be missed, provided that thread uses the same lock
    // to add it.
    synchronized (session) {
      // With actions already pending the method returns at once and the caller answers
      // immediately.
      if (!session.hasPendingActions()) {
        logger.debug("waitForPendingActions will wait up to {}s",
            waitTime.getSeconds());
        // Same per-thread continuation as in getPendingActions, looked up again inside the lock.
        Continuation continuation = Continuation.activeForThread();
        if (continuation != null) {
          // The notifier removes itself before resuming, so it fires at most once for this wait.
          session.setNewActionNotifier(() -> {
            session.setNewActionNotifier(null);
            continuation.resume();
          });

          // The time is passed in whole seconds, so the fraction of a second from the random
          // duration is dropped.
          continuation.suspend(waitTime.getSeconds());
        } else {
          // Without a continuation the thread waits for up to the full random time, in
          // milliseconds.
          session.waitForNewActions(waitTime.toMillis(), TimeUnit.MILLISECONDS);
        }
      }
    }
  }

  /**
   * Oldest form: applies the 90-second default from DEFAULT_CLIENT_TIMEOUT_SECS and action info
   * level 0.
   */
  public Vector<String> getPendingActions(String networkUserName,
      String machineName, String ipAddress) {

    return getPendingActions(networkUserName, machineName, ipAddress, DEFAULT_CLIENT_TIMEOUT_SECS);
  }

  /**
   * Builds the identity used as the session key from the aliased and normalised user name, the
   * machine name and the IPs the client reported. Unless "client.use-ip-reported-by-client" is
   * true, the request's real remote IP replaces them when known, which keeps the identity right
   * behind NAT.
   */
  private ClientIdentity getClientIdentity(String networkUserName, String machineName, String clientIpAddressesIn) {

    // Alias lookup comes before normalisation, so an alias resolves to the real user's key.
    String userName = lookupAliasAndNormaliseNetworkUserName(networkUserName);

    ClientIdentity identity = ClientIdentity.create(userName, machineName, clientIpAddressesIn);

    logger.debug("getClientIdentity: {}", identity);

    if (!configManager.getBoolean("client.use-ip-reported-by-client")) {
      String remoteIP = getRemoteIP();
      if (StringUtils.isNotBlank(remoteIP)) {
        ClientIdentity newIdentity = identity.withIpAddress(remoteIP);
        // The debug message is written only when the remote IP actually changes the identity.
        if (!identity.equals(newIdentity)) {
          identity = newIdentity;
          logger.debug("Client reported IPs: {} which did not include actual IP: {}. Possible NAT in use.", clientIpAddressesIn,
              remoteIP);
        }
      }
    }

    return identity;
  }

  /**
   * Entry point for nearly every public method: builds the identity, then asks ClientManager for
   * the session stored under it.
   */
  private ClientSession getClientSession(String networkUserName, String machineName, String clientIpAddressesIn) {

    ClientIdentity identity = getClientIdentity(networkUserName, machineName, clientIpAddressesIn);
    ClientSession session = clientManager.getClientSession(identity);
    logger.debug("getClientSession: {}", session);
    return session;
  }

  /**
   * Returns the pending scripting dialog requests for this session, each paired with the job
   * details of its print event and saved as a Vector for the RPC layer.
   */
  public Vector<Vector> getClientDialogs(String networkUserName, String machineName, String ipAddress) {

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    List<ClientSession.DialogRequestWithPrintEvent> dialogs = session.getPendingClientDialogs(1);
    Vector<Vector> r = new Vector<Vector>(dialogs.size());
    for (ClientSession.DialogRequestWithPrintEvent t : dialogs) {
      ClientDialogRequestWithJobInfo cdr =
          new ClientDialogRequestWithJobInfo(t.getRequest(), createClientJobFromPrintEvent(t.getPrintEvent()));
      // ClientDialogRequestWithJobInfo joins the dialog request to the job built by
      // createClientJobFromPrintEvent.
      r.add(cdr.saveToVector());
    }

    return r;
  }

  /**
   * Hands the client's dialog answer to the session, which matches it by print event id and unique
   * id and returns whether it was accepted.
   */
  public boolean setClientDialogResponse(String networkUserName, String machineName, String ipAddress,
      String printEventID, String uniqueID, Hashtable<String, Object> responseData) {

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    return session.setClientDialogResponse(printEventID, uniqueID, responseData);
  }

  /**
   * Resolves an alias first and then applies the user manager's network-name normalisation, so
   * aliases and case variants map to one database user.
   */
  private String lookupAliasAndNormaliseNetworkUserName(String networkUserName) {

    // check for aliases
    String mappedUsername = userManager.aliasToUsername(networkUserName);
    // A null alias means the name is not an alias and is kept as given.
    if (mappedUsername != null) {
      networkUserName = mappedUsername;
    }

    // Normalise the username if necessary
    return userManager.normaliseNetworkUsername(networkUserName);
  }

  /**
   * Lists the jobs waiting for account selection in this session as client job Hashtables. Ids
   * whose print event no longer exists are removed from the session and left out of the result.
   */
  public Vector<Hashtable<String, Object>> getPendingPrintJobs(String networkUserName,
      String machineName, String ipAddress) {

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    // Read from the session on each call, so the client always sees the current list.
    List<String> pendingEvents = session.getJobsRequiringAccountSelection();

    Vector<Hashtable<String, Object>> result = new Vector<Hashtable<String, Object>>(pendingEvents.size());

    for (String eventId : pendingEvents) {
      // Looks up only events that are still waiting for the account popup.
      PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(eventId);
      if (event == null) {
        logger.debug("Unable to fetch print event matching print id: {}", eventId);
        // Removing stale ids stops getPendingPrintJobCount and later polls from reporting jobs
        // that no longer exist.
        session.removeJobRequiringAccountSelection(eventId);
        continue;
      }
      ClientPrintJob clientJob = createClientJobFromPrintEvent(event);
      result.add(clientJob.convertToHashtable());
    }

    logger.debug("Reporting {} to {} pending events: {}", pendingEvents.size(), session.getIdentity(), pendingEvents);
    return result;
  }

  /**
   * Counts the ids held in the session without checking that their events still exist.
   */
  public int getPendingPrintJobCount(String networkUserName, String machineName, String ipAddress) {
    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);
    return session.getJobsRequiringAccountSelection().size();
  }

  /**
   * Copies the fields the client shows from a print event. Pre-notification events have no cost or
   * page counts yet, so the cost shows "..." and pages are 0. The cost is an empty string whenever
   * "client.config.show-document-cost" is off.
   */
  private ClientPrintJob createClientJobFromPrintEvent(PrintEvent event) {
    ClientPrintJob clientJob = new ClientPrintJob();
    clientJob.setJobId(event.getEventID());
    clientJob.setDocumentName(event.getDocumentName());
    clientJob.setPrinterName(event.getPrinterName());
    clientJob.setServerName(event.getServerName());
    clientJob.setPreNotification(event.isPreNotification());

    boolean showDocumentCost = configManager.getBoolean("client.config.show-document-cost");
    // Colour pages are left unset for pre-notification events.
    if (event.isPreNotification()) {
      clientJob.setFormattedCost(showDocumentCost ? "..." : "");
      clientJob.setTotalPages(0); // unknown
    } else {
      clientJob.setFormattedCost(showDocumentCost ? creditUtilities.formatCost(
          event.getCost(), Locale.getDefault()) : "");
      clientJob.setTotalPages(event.getTotalPages());
      // If colour pages are estimated, we report -1 meaning that we don't
      // know how many pages are in colour.
      if (event.isColorPagesEstimated()) {
        // -1 tells the client the colour page count is an estimate and should not be shown as
        // exact.
        clientJob.setColorPages(-1);
      } else {
        clientJob.setColorPages(event.getTotalColorPages());
      }
    }
    return clientJob;
  }

  /**
   * Returns one job's client details by event id, or an empty Hashtable when no event awaiting the
   * popup has that id. The session is resolved before the lookup.
   */
  public Hashtable<String, Object> getPrintJobInfo(String networkUserName,
      String machineName, String ipAddress, String jobId) {

    getClientSession(networkUserName, machineName, ipAddress);

    PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(jobId);
    if (event == null) {
      return new Hashtable<String, Object>(0);
    }

    ClientPrintJob clientJob = createClientJobFromPrintEvent(event);
    return clientJob.convertToHashtable();
  }

  /**
   * Picks the popup type and charge options for the user who printed the job: Confirmation for the
   * two personal-account modes, Advanced, Manager, or Standard for any other mode. When that user
   * cannot be found the default ClientPrintPopupConfig is returned.
   */
  public Hashtable<String, Object> getPrintJobPopupConfig(String networkUserName,
      String machineName, String ipAddress, String jobId) {

    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    ClientPrintPopupConfig config = new ClientPrintPopupConfig();
    User user = null;
    // The printing user comes from the job, not from the session, so the popup follows the job's
    // owner even on a shared machine.
    String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
    if (StringUtils.isNotBlank(printedByUserName)) {
      user = userManager.getUser(printedByUserName);
    }
    if (user != null) {
      Attributes<UserAttribute> attr = user.getAttributes();
      PrintAccountSelectionModeEnum mode = attr.getEnum("print-account-selection-mode",
          PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
      // Both personal modes allow only the personal account; all other charge options are switched
      // off.
      if (mode == PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION ||
          mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) {
        config.setPopupType(ClientPrintPopupConfig.PopupType.Confirmation);
        config.setCanChargeToPersonalAccount(true);
        config.setCanChargeToAccountFromList(false);
        config.setCanChargeToAccountWithPin(false);
        config.setCanChargeToOtherUser(false);
      } else if (mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
        // Advanced mode always allows list and PIN choices; only the personal account option
        // follows the user attribute, which defaults to true.
        config.setPopupType(ClientPrintPopupConfig.PopupType.Advanced);
        boolean b = attr.getBoolean("can-charge-printing-to-personal-account", true);
        config.setCanChargeToPersonalAccount(b);
        config.setCanChargeToAccountFromList(true);
        config.setCanChargeToAccountWithPin(true);
        config.setCanChargeToOtherUser(false);
        // Specific to the advanced mode
        String s = attr.getString("select-account-charge-action").orElse("SHARED");
        // Only the exact value "SHARED" gives true; an absent attribute defaults to "SHARED".
        config.setChargeSharedAccountWhenSelected(StringUtils.equals(s, "SHARED"));
        // Whether the printer requires the user to select a charge rate
        PrintEvent pe = userPrintEventManager.getPrintEventRequiringAccountPopupById(jobId);
        // The charge-rate requirement is taken from the printer of the job, and is left unset when
        // the event or printer cannot be found.
        if (pe != null) {
          Printer p = printerManager.findPrinter(pe.getServerName(), pe.getPrinterName());
          if (p != null) {
            config.setUserMustSelectChargeRate(p.getAttributes().getBoolean("charge-rates.user-must-select", false));
          }
        }
      } else if (mode == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP) {
        // Manager mode sets only the popup type; the charge options keep their default values.
        config.setPopupType(ClientPrintPopupConfig.PopupType.Manager);
      } else {
        // Standard mode reads each option from user attributes; the personal account defaults to
        // allowed, the others default to not allowed.
        config.setPopupType(ClientPrintPopupConfig.PopupType.Standard);
        boolean b = attr.getBoolean("can-charge-printing-to-personal-account", true);
        config.setCanChargeToPersonalAccount(b);
        b = attr.getBoolean("can-charge-printing-to-account-from-list", false);
        config.setCanChargeToAccountFromList(b);
        b = attr.getBoolean("can-charge-printing-to-account-with-pin", false);
        config.setCanChargeToAccountWithPin(b);
        b = attr.getBoolean("can-charge-printing-to-other-users", false);
        config.setCanChargeToOtherUser(b);
        // Specific to the standard mode
        String s = attr.getString("select-account-charge-action").orElse("SHARED");
        config.setChargeSharedAccountWhenSelected(StringUtils.equals(s, "SHARED"));
      }

      logger.debug("Got print popup config for client {} for jobID {}. Popup config: {}",
          session.getIdentity(), jobId, config);
    } else {
      // Falls through to the default popup config when the printing user is unknown.
      logger.debug("Cannot find the user: {} for client {} JobId: {}. Just returning default popup config.",
          printedByUserName, session.getIdentity(), jobId);
    }

    return config.convertToHashtable();
  }

  /**
   * Applies the client's popup answer to one job and returns {success, allowRetry, errorMessage}.
   * Unknown printing user: {true, false, ""}, nothing to retry. Rejected update: {false, false,
   * message}. Exception from account selection, for example a bad PIN: {false, true, message}, so
   * the user can try again. Other exceptions are wrapped in a ServiceException.
   */
  public Object[] updatePendingPrintJob(String networkUserName,
      String machineName, String ipAddress, String jobId, boolean cancelPrint, Hashtable<String, Object> params) {

    try {
      boolean success = true, allowRetry = true;
      String errorMessage = "";
      ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

      logger.debug("updatePendingPrintJob({}, eventID={}, cancel={}, params={})", session.getIdentity(), jobId, cancelPrint, params);

      // Check whether the user exists
      String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
      User printedByUser = null;
      if (StringUtils.isNotBlank(printedByUserName)) {
        printedByUser = userManager.getUser(printedByUserName);
      }
      // Missing job owner is reported as success without retry, so the client drops the job
      // instead of asking again.
      if (printedByUser == null) {
        // Cannot find the user for the job so there are no retries
        logger.debug("Cannot update job: {} the job cannot be found for client: {}", jobId, session.getIdentity());
        success = true;
        allowRetry = false;
      } else {
        // Cancelling needs no account choice and ignores params.
        if (cancelPrint) {
          userPrintEventManager.cancelPrintEventFromClient(session, jobId);
        } else {
          try {
            // Account selection and the print event update both happen inside
            // handlePrintPopupAction.
            UserPrintEventManager.UpdatePrintJobResponse response = handlePrintPopupAction(jobId, params, session, printedByUser);
            if (!response.isSuccess()) {
              success = false;
              allowRetry = false;
              errorMessage = response.getErrorMessage();
            }
          } catch (Exception e) {
            // allowRetry stays true here, so validation errors let the user correct the popup and
            // resend.
            success = false;
            errorMessage = e.getMessage();
          }
        }
      }
      // Autoboxed Booleans and a String, in the order the client reads them.
      return new Object[]{success, allowRetry, errorMessage};
    } catch (Exception e) {
      logger.error("Error updating pending print job: {}", e.getMessage(), e);
      // The message includes the exception class name so the client can show the cause type.
      throw new ServiceException("Error occurred updating pending print job: " + e.getMessage() + " "
          + e.getClass().getName(), e);
    }
  }

  /**
   * Applies one popup answer to one job. Manager mode charges the account chosen for the named
   * user and passes that user name to the update, with no recent-account change. Other modes
   * validate the choice through handlePopupInfo, update the job, and on success record the account
   * in the printing user's recent list. A null account means the default account is used.
   */
  @SuppressWarnings("ConstantConditions")
  UserPrintEventManager.UpdatePrintJobResponse handlePrintPopupAction(String jobId, Hashtable<String, Object> params,
      ClientSession session, User printedByUser) {

    UserPrintEventManager.UpdatePrintJobResponse response;
    // Charge rate amounts are reformatted by loadPopupInfo before being passed on.
    ClientPopupInfo popupInfo = loadPopupInfo(params);

    // The popup's charge type alone picks the path; handleManagerModePopupInfo then checks that
    // the printing user really is in manager mode.
    if (popupInfo.getChargeToAccountType() == ChargeToAccountType.ManagerPrint) {
      Account selectedAccount = handleManagerModePopupInfo(printedByUser, popupInfo);
      // Always stored in user print log
      response = userPrintEventManager.updatePrintEventFromClient(session, jobId,
          PrintEventActionEnum.PRINT, selectedAccount, popupInfo.getUserName(),
          popupInfo.getComment(), popupInfo.getInvoice(), popupInfo.getChargeRates());
    } else {
      // Throws a ServiceException for any choice the printing user is not allowed to make, before
      // the job is touched.
      Account selectedAccount = handlePopupInfo(printedByUser, popupInfo);

      // Here, we do regular user print
      // Always stored in user print log
      response = userPrintEventManager.updatePrintEventFromClient(session, jobId,
          PrintEventActionEnum.PRINT, selectedAccount, null,
          popupInfo.getComment(), popupInfo.getInvoice(), popupInfo.getChargeRates());
      // Recent accounts are updated only after a successful update, so a rejected job leaves the
      // list unchanged.
      if (response.isSuccess()) {
        updatedRecentAccountSelection(selectedAccount, printedByUser);
      }
    }
    return response;
  }

  /**
   * Checks and resolves the account for a manager-mode popup, where the printing user charges on
   * behalf of another user named in the popup. Requires the printing user's mode to be manager
   * mode and the named user to exist, then picks an account by PIN, by id, or null for the
   * default. Disabled shared accounts are rejected, and the comment is prefixed with a "printed
   * by" note.
   */
  @Nullable
  private Account handleManagerModePopupInfo(User printedByUser, ClientPopupInfo popupInfo) {
    String printedByUserName = printedByUser.getUserName();
    Account selectedAccount;

    Attributes<UserAttribute> attribs = printedByUser.getAttributes();
    PrintAccountSelectionModeEnum mode = attribs.getEnum("print-account-selection-mode",
        PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
    // A client sending ManagerPrint for a user not in manager mode is logged and rejected.
    if (mode !=  PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP) {
      doAppLogWarn("log-not-permitted", printedByUserName, popupInfo.getChargeToAccountType().name());
      throw new ServiceException(getMessage("operation-not-permitted", printedByUserName));
    }

    // Rate limited, so repeated guesses at user names from the popup run into the IP limit.
    User user = getUserWithRateLimit(popupInfo.getUserName(), "handleManagerModePopupInfo");
    if (user == null) {
      throw new ServiceException(getMessage("no-matching-username"));
    }

    if (StringUtils.isNotBlank(popupInfo.getAccountPin())) {
      // The PIN is resolved for the named user, not the printing manager, so only accounts that
      // user can reach by PIN match.
      selectedAccount = creditSourceManager.getSharedAccountByFullPin(popupInfo.getAccountPin(), user);
      if (selectedAccount == null) {
        // User did not enter valid PIN in popup window
        doAppLogWarn("log-invalid-account-pin", printedByUser.getUserName());
        throw new ServiceException(getMessage("no-matching-account-pin"));
      }
    } else {
      long accountId = popupInfo.getAccountId();
      // An id of 0 or less leaves the account null, so the named user's default account is
      // charged.
      if (accountId <= 0) {
        selectedAccount = null; // Assigned when determining the default account
      } else {
        selectedAccount = accountManager.getAccountById(accountId);
        // Only live, non-template shared accounts may be chosen; anything else is logged and
        // rejected.
        if (selectedAccount == null || selectedAccount.isDeleted() ||
            selectedAccount.isTemplateAccount() || !selectedAccount.isSharedAccount()) {
          doAppLogWarn("log-account-not-found", printedByUser.getUserName(), String.valueOf(accountId));
          throw new ServiceException(getMessage("specified-account-not-found"));
        }
      }
    }

    // Checked after choosing so both the PIN and the id paths are covered.
    if (selectedAccount != null && selectedAccount.isSharedAccount()
        && selectedAccount.isCurrentlyDisabled()) {
      // Error states the obvious
      throw new ServiceException(getMessage("account-is-disabled"));
    }

    // Record the fact that this account was selected through ManagerPrint mode
    String newComment = StringUtils.trimToEmpty(popupInfo.getComment());
    // Example: printing user "bob" with comment "Room 5" gives the "manager-printed-by" message
    // for bob followed by " - Room 5"; an empty comment gives just the message.
    if (StringUtils.isBlank(newComment)) {
      newComment = getMessage("manager-printed-by", printedByUserName);
    } else {
      newComment = getMessage("manager-printed-by", printedByUserName) + " - " + newComment;
    }
    // The comment is changed in place on popupInfo, so the caller's later update uses the new
    // text.
    popupInfo.setComment(newComment);
    return selectedAccount;
  }

  /**
   * Checks a normal popup answer against the printing user's permissions and returns the account
   * to charge, or null for the default personal account. Each charge type checks its own user
   * attribute and throws a ServiceException, with an application log warning, when the action is
   * not allowed or the account cannot be resolved.
   */
  @Nullable
  private Account handlePopupInfo(User printedByUser, ClientPopupInfo popupInfo) {
    String printedByUserName = printedByUser.getUserName();
    Account selectedAccount;

    Attributes<UserAttribute> attribs = printedByUser.getAttributes();

    // Null here would throw a NullPointerException in the switch below.
    ChargeToAccountType chargeToType = popupInfo.getChargeToAccountType();
    switch (chargeToType) {
      // Personal account: null tells the print event update to use the user's default account.
      case PersonalAccount:
        selectedAccount = null; // Assigned when determining the default account
        break;
      // PIN entry must be allowed by the user attribute, which defaults to false.
      case AccountWithPin:
        if (!attribs.getBoolean("can-charge-printing-to-account-with-pin", false)) {
          doAppLogWarn("log-not-permitted", printedByUserName, chargeToType.name());
          throw new ServiceException(getMessage("operation-not-permitted", printedByUserName));
        }
        String pin = popupInfo.getAccountPin();

        // The PIN is resolved for the printing user, so it must belong to a shared account that
        // user can reach.
        selectedAccount = creditSourceManager.getSharedAccountByFullPin(pin, printedByUser);
        if (selectedAccount == null) {
          // User did not enter valid PIN in popup window
          doAppLogWarn("log-invalid-account-pin", printedByUserName);
          throw new ServiceException(getMessage("no-matching-account-pin"));
        }
        break;
      // Choosing from the list is allowed by the attribute or by advanced popup mode, which always
      // offers the list.
      case AccountFromList:
        PrintAccountSelectionModeEnum mode = attribs.getEnum("print-account-selection-mode",
            PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
        // Example: attribute false in advanced mode passes; attribute false in standard mode is
        // rejected.
        if (!attribs.getBoolean("can-charge-printing-to-account-from-list", false) &&
            mode != PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
          doAppLogWarn("log-not-permitted", printedByUserName, chargeToType.name());
          throw new ServiceException(getMessage("operation-not-permitted", printedByUserName));
        }
        long accountId = popupInfo.getAccountId();
        // The id comes straight from the client, so the account is checked here before use.
        selectedAccount = accountManager.getAccountById(accountId);
        if (selectedAccount == null || selectedAccount.isDeleted() ||
            selectedAccount.isTemplateAccount() || !selectedAccount.isSharedAccount()) {
          doAppLogWarn("log-account-not-found", printedByUserName, String.valueOf(accountId));
          throw new ServiceException(getMessage("specified-account-not-found"));
        }

        // Besides existing, the account must be reachable by the user through a group or direct
        // access; otherwise an id sent by the client could name any account.
        if (!userHasPermissionToChargeToAccountFromList(printedByUser, selectedAccount)) {
          doAppLogWarn("log-account-no-permission", printedByUserName, selectedAccount.getDisplayName());
          throw new ServiceException(getMessage("specified-account-no-permission"));
        }
        break;
      // Charging another user needs the attribute and that user's password, checked through the
      // normal authentication sources.
      case OtherUser:
        if (!attribs.getBoolean("can-charge-printing-to-other-users", false)) {
          doAppLogWarn("log-not-permitted", printedByUserName, chargeToType.name());
          throw new ServiceException(getMessage("operation-not-permitted", printedByUserName));
        }
        String otherUserName = popupInfo.getUserName();
        String password = popupInfo.getPassword();
        // A failed password check is logged with the source's error and returned as the
        // ServiceException message, or AUTH_ERROR when that is blank.
        UserAuthenticationResponse authResponse = authenticationManager.authenticateUser(otherUserName, password);
        if (authResponse.isValid()) {
          // The canonical name from the authentication response is used for creation and lookup.
          otherUserName = authResponse.getRealUserName();
          User otherUser = null;
          try {
            // Creation errors are logged and handled like a user that cannot be created.
            UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(otherUserName);
            if (userCreation.isUserExists()) {
              otherUser = userManager.getUser(otherUserName);
            }
          } catch (Exception e) {
            logger.error("Error creating user specified as the 'other user' in the popup", e);
          }
          if (otherUser == null) {
            // User does not exist and cannot be created here
            doAppLogWarn("log-other-user-does-not-exist", printedByUserName, otherUserName);
            throw new ServiceException(getMessage("other-user-does-not-exist", printedByUserName));
          }
          // The other user's personal account is charged.
          selectedAccount = otherUser.getBuiltInUserAccount();
          // Rewriting the popup user name to the canonical form keeps the value in popupInfo
          // consistent for any later use.
          popupInfo.setUserName(otherUser.getUserName());
        } else {
          // Either there was a mistake by the user when logging in to the popup
          // or incorrect settings cause an authentication error
          doAppLogWarn("log-other-user-failed-auth", printedByUserName, otherUserName, authResponse.getError());
          String errorMsg = authResponse.getError();
          if (StringUtils.isBlank(errorMsg)) {
            errorMsg = AUTH_ERROR;
          }
          throw new ServiceException(errorMsg);
        }
        break;
      // ManagerPrint never reaches this switch because handlePrintPopupAction sends it to
      // handleManagerModePopupInfo; any other unlisted type ends here.
      default:
        throw new ServiceException("Server Error: Unhandled charge to type");
    }

    // Only shared accounts are checked for being disabled; a personal account chosen through
    // OtherUser is not.
    if (selectedAccount != null && selectedAccount.isSharedAccount()
        && selectedAccount.isCurrentlyDisabled()) {
      // Error states the obvious
      throw new ServiceException(getMessage("account-is-disabled"));
    }
    return selectedAccount;
  }

  /**
   * Decides whether a user may charge a shared account from the list. Access is granted when any
   * of the account's groups is the all-users group, when the account shares a group id with the
   * user, or when the user holds the account directly as a shared account. Otherwise false.
   */
  private boolean userHasPermissionToChargeToAccountFromList(User user, Account account) {
    // Read once and reused for each account group in the nested loop.
    List<Group> userGroups = user.getGroups();
    for (Group group : account.getGroups()) {
      // An all-users group grants access at once, without looking at the user's groups.
      if (group.isAllUsersGroup()) {
        logger.debug("Selected account is accessible to all users");
        return true; // Never access-controlled
      }
      for (Group userGroup : userGroups) {
        // Compared by group id, so distinct Group objects for the same group still match.
        if (group.getId() == userGroup.getId()) {
          logger.debug("Users group '{}' has permission to account", group.getGroupName());
          return true; // User is in an appropriate group
        }
      }
    }

    // Now check for direct access to account
    for (Account userAccount : user.getAccounts()) {
      // Direct grants are checked only after every group has failed; personal accounts with the
      // same id are ignored through the isSharedAccount check.
      if (userAccount.isSharedAccount() && userAccount.getId() == account.getId()) {
        logger.debug("User has been granted direct access to this account");
        return true;
      }
    }

    return false;
  }

  /**
   * Applies one popup answer, or a cancel, to the session's pending jobs and returns a
   * ClientJobUpdateResponse Hashtable. The first job decides the printing user: if it has no known
   * user nothing is changed and {success true, allowRetry false} is returned. Selection errors
   * give success false with retry allowed; other exceptions are wrapped in a ServiceException.
   */
  public Hashtable<String, Object> updateAllPendingPrintJobs(String networkUserName,
      String machineName, String ipAddress, String firstJobId, boolean cancelPrints, Hashtable<String, Object> params) {

    try {
      boolean success = true, allowRetry = true;
      String errorMessage = "";

      ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

      logger.debug("updateAllPendingPrintJobs({}, cancel={}, params={}", session.getIdentity(), cancelPrints, params);

      // Check whether the first job user exists
      String firstJobPrintedByUserName = userPrintEventManager.getPrintedByUserName(firstJobId);
      User printedByUser = null;
      if (StringUtils.isNotBlank(firstJobPrintedByUserName)) {
        printedByUser = userManager.getUser(firstJobPrintedByUserName);
      }

      // With the first job's owner unknown, none of the jobs are processed.
      if (printedByUser == null) {
        // Cannot find the first job and therefore must not process any
        logger.debug("Cannot update all jobs. The first job: {} cannot be found.", firstJobId);
        success = true;
        allowRetry = false;
      } else {
        // Read once before cancelling or updating, so jobs added to the session during the loop
        // are not included.
        List<String> eventIds = session.getJobsRequiringAccountSelection();
        if (cancelPrints) {
          // Cancelling goes over every id in the session's list with no owner check.
          for (String eventId : eventIds) {
            userPrintEventManager.cancelPrintEventFromClient(session, eventId);
          }
        } else {
          try {
            // The five-argument overload, which applies one account choice to a list of jobs.
            handlePrintPopupAction(params, session, firstJobPrintedByUserName, printedByUser, eventIds);
          } catch (Exception e) {
            success = false;
            errorMessage = e.getMessage();
          }
        }
      }

      // Unlike updatePendingPrintJob, the result is a Hashtable built by ClientJobUpdateResponse.
      ClientJobUpdateResponse response = new ClientJobUpdateResponse(success, allowRetry, errorMessage);
      return response.saveToHashtable();
    } catch (Exception e) {
      logger.error("Error updating all pending print jobs: {}", e.getMessage(), e);
      throw new ServiceException("Error occurred updating all pending print jobs: " + e.getMessage() + " "
          + e.getClass().getName(), e);
    }
  }

  /**
   * Applies a single account choice to several jobs. The account is chosen and checked once.
   * Manager mode updates every listed job and passes the named user; other modes skip jobs whose
   * event is missing or was printed by a different user than the first job, then update the
   * printing user's recent accounts once after the loop, regardless of the per-job results.
   */
  void handlePrintPopupAction(Hashtable<String, Object> params, ClientSession session,
      String firstJobPrintedByUserName, User printedByUser, List<String> eventIds) {

    // A selection error throws before any job is updated, so the batch is either checked as a
    // whole or not started.
    ClientPopupInfo popupInfo = loadPopupInfo(params);
    if (popupInfo.getChargeToAccountType() == ChargeToAccountType.ManagerPrint) {
      // Rejects the whole batch if the printing user is not in manager mode.
      Account selectedAccount = handleManagerModePopupInfo(printedByUser, popupInfo);
      // No owner check in manager mode; the event is only loaded for the failure log line.
      for (String eventId : eventIds) {
        PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(eventId);

        UserPrintEventManager.UpdatePrintJobResponse response = userPrintEventManager.updatePrintEventFromClient(
            session, eventId, PrintEventActionEnum.PRINT, selectedAccount, popupInfo.getUserName(),
            popupInfo.getComment(), popupInfo.getInvoice(), popupInfo.getChargeRates());
        if (!response.isSuccess()) {
          logger.debug("Failed to update jobId: {} from client in batch mode. {} {}", eventId, response.getErrorMessage(), event);
        }
      }
    } else {
      // Throws before the loop for any choice the printing user may not make.
      Account selectedAccount = handlePopupInfo(printedByUser, popupInfo);

      for (String eventId : eventIds) {

        PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(eventId);

        // userNamesAreEqual is used rather than equals, so the name comparison follows the rules
        // UserUtils applies to user names.
        if (event == null || !UserUtils.userNamesAreEqual(firstJobPrintedByUserName, event.getAssociatedUser())) {
          // Was not added as a pending job in this user's name
          logger.debug("Not updating print log from client: {} "
              + "because username doesn't match: {} event: {}", session.getIdentity(),
              firstJobPrintedByUserName, event);
          continue;
        }

        UserPrintEventManager.UpdatePrintJobResponse response = userPrintEventManager.updatePrintEventFromClient(
            session, eventId, PrintEventActionEnum.PRINT, selectedAccount, null,
            popupInfo.getComment(), popupInfo.getInvoice(), popupInfo.getChargeRates());
        if (!response.isSuccess()) {
          logger.debug("Failed to update jobId: {} from client in batch mode. {} {}",
              eventId, response.getErrorMessage(), event);
        }
      }

      // Recorded even when every job update failed or was skipped.
      updatedRecentAccountSelection(selectedAccount, printedByUser);
    }
  }

  /**
   * Parses the RPC parameters into ClientPopupInfo and replaces any charge rates with copies whose
   * display text is reformatted by formatChargeRateCurrencies.
   */
  private ClientPopupInfo loadPopupInfo(Hashtable<String, Object> params) {
    ClientPopupInfo popupInfo = ClientPopupInfo.createFromRPCData(params);
    // Null means the popup sent no charge rates, and the list is then left null.
    if (popupInfo.getChargeRates() != null) {
      popupInfo.setChargeRates(formatChargeRateCurrencies(popupInfo.getChargeRates()));
    }
    return popupInfo;
  }

  /**
   * Saves the account as the user's most recent choice; a null account is passed on as is and a
   * null user does nothing.
   */
  private void updatedRecentAccountSelection(@Nullable Account selectedAccount, @Nullable User user) {
    if (user != null) {
      userManager.saveRecentAccount(user, selectedAccount);
    }
  }

  /**
   * @deprecated use getAccountsForUser2() which is the same as this but with more details
   */
  @Deprecated
  public Vector<Vector<Object>> getAccountsForUser(String networkUserName, String machineName,
      String ipAddress) {

    // Deprecated form that lists shared accounts for the session's own user in format 1.
    ClientSession session = getClientSession(networkUserName, machineName, ipAddress);

    // Format 1 is the older Vector layout; getAccountsForUser2 uses format 2.
    return getAccountsForUserAsVectors(session.getIdentity().getUserName(), 1);
  }

  /**
   *
   * @deprecated use getUserAccountsFile()
   */
  @Deprecated
  public Vector<Vector<Object>> getAccountsForUser(String networkUserName,
      String machineName, String ipAddress, String jobId) {

    // Lists accounts for the printer of the job, not the session user.
    getClientSession(networkUserName, machineName, ipAddress);

    String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);

    // A job without a printing user gives an empty list, because getClientAccountsForUser returns
    // empty for a blank name.
    return getAccountsForUserAsVectors(printedByUserName, 1);
  }

  /**
   *
   * @deprecated use getUserAccountsFile()
   */
  @Deprecated
  public Vector<Vector<Object>> getAccountsForUser2(String networkUserName,
      String machineName, String ipAddress, String jobId) {

    // Same lookup as the job-based getAccountsForUser, in Vector format 2.
    getClientSession(networkUserName, machineName, ipAddress);

    String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);

    return getAccountsForUserAsVectors(printedByUserName, 2);
  }

  /**
   * Returns the shared accounts the job's printing user may charge, written as bytes by
   * ClientAccountFile in the requested format.
   */
  public byte[] getUserAccountsFile(String networkUserName, String machineName,
      String ipAddress, String jobId, int accountFormat) {

    getClientSession(networkUserName, machineName, ipAddress);

    String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
    logger.debug("getUserAccountsFile - jobId: {}, printedBy: {}", jobId, printedByUserName);

    // Empty when the job has no printing user or that user does not exist.
    List<ClientAccount> accounts = getClientAccountsForUser(printedByUserName);

    return serializeClientAccounts(accounts, accountFormat);
  }

  /**
   * Writes the accounts to memory with ClientAccountFile and returns the bytes. An IOException
   * becomes an ApplicationException carrying the message.
   */
  private byte[] serializeClientAccounts(List<ClientAccount> accounts, int accountFormat) {
    try {
      // 30 bytes per account is only a starting capacity for the stream; it grows as needed.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(accounts.size() * 30);
      ClientAccountFile.writeClientAccountsToStream(baos, accounts, accountFormat);
      return baos.toByteArray();
    } catch (IOException e) {
      logger.error("Error building client account bytes: {}", e.getMessage(), e);
      throw new ApplicationException("Error building client account bytes: " + e.getMessage());
    }
  }

  /**
   * Returns every non-template shared account, whatever the calling user can reach, in the
   * requested byte format.
   */
  public byte[] getAllSharedAccountsFile(String networkUserName, String machineName,
                                         String ipAddress, int accountFormat) {

    getClientSession(networkUserName, machineName, ipAddress);
    logger.debug("getAllSharedAccountsFile");

    // PIN values are included only when "account.pin-is-visible" is true, with false as the
    // default here.
    boolean sendPin = configManager.getBoolean("account.pin-is-visible", false);
    SharedAccountFilter f = new SharedAccountFilter();
    f.setIncludeTemplateAccount(false);

    // Report all non-template shared accounts
    List<ClientAccount> accounts = accountManager.findSharedAccounts(f, "accountName", false, -1, -1)
        .stream().map(account -> account.sharedAccountToClientAccount(sendPin)).collect(Collectors.toList());

    // Same encoder as getUserAccountsFile, so the client reads both the same way.
    return serializeClientAccounts(accounts, accountFormat);
  }

  /**
   * Converts the shared accounts a user may charge into ClientAccount objects. A blank name
   * returns an empty list with no lookup or rate-limit record; an unknown name returns an empty
   * list and is recorded against the IP.
   */
  private List<ClientAccount> getClientAccountsForUser(String userName) {
    if (StringUtils.isBlank(userName)) {
      return Collections.emptyList();
    }

    User user = getUserWithRateLimit(userName, "getClientAccountsForUser");
    if (user == null) {
      return Collections.emptyList();
    }

    // PINs are included only when configured to be visible.
    boolean sendPin = configManager.getBoolean("account.pin-is-visible", false);
    List<Account> accountsList = accountManager.getSharedAccountsForUser(user);
    return accountsList.stream()
        .map(account -> account.sharedAccountToClientAccount(sendPin)).collect(Collectors.toList());
  }

  /**
   * Adapts the account list to the Vector-of-Vectors layout of the deprecated RPC calls.
   */
  private Vector<Vector<Object>> getAccountsForUserAsVectors(String userName, int accountFormat) {
    List<ClientAccount> clientAccounts = getClientAccountsForUser(userName);
    return clientAccounts.stream()
        .map(clientAccount -> clientAccount.saveToVector(accountFormat))
        .collect(Collectors.toCollection(Vector::new));
  }

  /**
   * Returns the printing user's recent-accounts text as stored, or "" when the user is not found.
   */
  public String getUsersRecentAccounts(String networkUserName,
      String machineName, String ipAddress, String jobId) {

    String recentAccounts = "";

    getClientSession(networkUserName, machineName, ipAddress);

    String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);

    User user = userManager.getUser(printedByUserName);
    if (user != null) {
      // The string is returned raw; the client parses it.
      recentAccounts = user.getAttributes().getLongString("popup-recently-used-accounts", "");
    }

    logger.debug("Recent accounts for user {} : {}", printedByUserName, recentAccounts);
    return recentAccounts;
  }

  /**
   * Returns the printing user's preferred-accounts text as stored, or "" when the user is not
   * found.
   */
  public String getUsersPreferredAccounts(String networkUserName,
                                   String machineName, String ipAddress, String jobId) {
    String preferredAccounts = "";

    getClientSession(networkUserName, machineName, ipAddress);

    String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);

    User user = userManager.getUser(printedByUserName);
    if (user != null) {
      preferredAccounts = user.getAttributes().getLongString("popup-preferred-accounts", "");
    }

    logger.debug("Preferred accounts for user {} : {}", printedByUserName, preferredAccounts);
    return preferredAccounts;
  }

  /**
   * Stores the trimmed preferred-accounts text on the job's printing user and saves the user.
   * Always returns true, even when no user was found and nothing was stored.
   */
  public boolean setUsersPreferredAccounts(String networkUserName,
                                    String machineName, String ipAddress, String jobId, String preferredAccounts) {

    getClientSession(networkUserName, machineName, ipAddress);

    String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);

    User user = userManager.getUser(printedByUserName);
    if (user != null) {
      // Store the Preferred Accounts
      user.getAttributes().setLongString("popup-preferred-accounts", StringUtils.trimToEmpty(preferredAccounts),
            1000);
      // Saved right away so the next popup for this user sees the new preferences.
      userManager.saveUser(user);
    }

    return true;
  }

  /**
   * Returns the time shared accounts were last changed as a decimal string from Long.toString; no
   * session is resolved for this call.
   */
  public String getUserAccountsLastModifiedTime(
      String networkUserName, String machineName, String ipAddress,
      String jobId) {

    long modTime = accountManager.getSharedAccountLastModifiedTime();
    logger.debug("Account last mod time: {}", modTime);
    return Long.toString(modTime);
  }

  /**
   * @deprecated use getChargeRates2 instead
   */
  @Deprecated
  public String getChargeRates(String networkUserName,
      String machineName, String ipAddress, String jobId) {

    // Only percentage rates are included for older clients.
    Vector<Object> chargeRates = getChargeRates2(networkUserName, machineName, ipAddress, jobId);
    // Element 0 of the getChargeRates2 result is the rate list string; element 1 is the
    // must-select flag.
    return (String) chargeRates.get(0);
  }

  /**
   * @deprecated use getChargeRates3 instead
   */
  @Deprecated
  public Vector<Object> getChargeRates2(String networkUserName,
      String machineName, String ipAddress, String jobId) {

    // Returns the job's charge rates with only percentage types kept, plus whether the printer
    // makes the user pick one, in that order as a two-element Vector.
    getClientSession(networkUserName, machineName, ipAddress);

    // The list returned is a new ArrayList from formatChargeRateCurrencies, so removing entries
    // does not affect the configuration.
    List<ChargeRate> rateList = loadJobChargeRates(jobId);

    // Remove any non-percentage rates for older client versions.
    Iterator<ChargeRate> it = rateList.iterator();
    // Older clients understand only percentage rates, so every other type is removed.
    while (it.hasNext()) {
      ChargeRate chargeRate = it.next();
      if (chargeRate.getType() != ChargeRate.ChargeRateType.Percentage) {
        logger.debug("Removing incompatible charge rate: {}", chargeRate.toStringFormat(false));
        it.remove();
      }
    }

    // See if we should make the user select one of the rates
    boolean mustSelect = false;
    // False when the job or its printer cannot be found.
    PrintEvent pe = userPrintEventManager.getPrintEventRequiringAccountPopupById(jobId);
    if (pe != null) {
      Printer p = printerManager.findPrinter(pe.getServerName(), pe.getPrinterName());
      if (p != null) {
        mustSelect = p.getAttributes().getBoolean("charge-rates.user-must-select", false);
      }
    }

    // Element order is fixed: rate string first, must-select Boolean second.
    Vector<Object> cr = new Vector<Object>(2);
    cr.add(ChargeRate.listToString(rateList, false));
    cr.add(mustSelect);
    return cr;
  }

  /**
   * Returns the job's charge rates as one string. Format 1 drops per-copy rates; any other format
   * keeps every type.
   */
  public String getChargeRates3(String networkUserName,
      String machineName, String ipAddress, String jobId, int format) {

    getClientSession(networkUserName, machineName, ipAddress);

    List<ChargeRate> rates = loadJobChargeRates(jobId);

    if (format == 1) {
      logger.debug("Charge rate format 1, removing per-copy rates.");
      rates.removeIf(chargeRate -> chargeRate.getType() == ChargeRate.ChargeRateType.PerCopy);
    }

    // The true argument selects a different string layout than the false used for older clients.
    return ChargeRate.listToString(rates, true);
  }

  /**
   * Merges the global charge rates with those of the job's printer and returns them with
   * reformatted display amounts. A setting that cannot be parsed is logged and treated as empty,
   * so a bad printer setting still leaves the global rates, and the reverse.
   */
  private List<ChargeRate> loadJobChargeRates(String jobId) {
    // Check for global charge rates
    String globalRatesStr = configManager.getLongString("print.charge-rates", "");
    List<ChargeRate> globalRates;
    try {
      // An empty setting goes through the same parser, so its result decides what "no global
      // rates" looks like.
      globalRates = ChargeRate.stringToList(globalRatesStr);
    } catch (Exception e) {
      logger.error("Unable to parse global charge rate list: {}.", globalRatesStr);
      globalRates = Collections.emptyList();
    }

    // Check for printer specific charge rates
    List<ChargeRate> printerRates = Collections.emptyList();
    // Printer rates are loaded only when the job is still waiting for the popup and its printer is
    // known.
    PrintEvent pe = userPrintEventManager.getPrintEventRequiringAccountPopupById(jobId);
    if (pe != null) {
      Printer p = printerManager.findPrinter(pe.getServerName(), pe.getPrinterName());
      if (p != null) {
        String printerRatesStr = p.getAttributes().getLongString("charge-rates", "");
        try {
          printerRates = ChargeRate.stringToList(printerRatesStr);
        } catch (Exception e) {
          logger.error("Unable to parse printer charge rate list: {}.", printerRatesStr);
        }
      }
    }

    // ChargeRate.merge decides how the printer list and the global list combine.
    List<ChargeRate> rateList = ChargeRate.merge(globalRates, printerRates);

    return formatChargeRateCurrencies(rateList);
  }

  /**
   * Copies each rate with a display string in US number format and no commas. Percentage rates
   * show the difference from 100: 80 gives a delta of -20 shown with a "%" suffix, 110 gives "+"
   * followed by 10 and "%", and 100 gives a "+" prefix since 0 is not negative. Other types use
   * the balance number format and get "+" only when above zero. The input list is not changed.
   */
  private List<ChargeRate> formatChargeRateCurrencies(List<ChargeRate> orig) {
    List<ChargeRate> rateList = new ArrayList<ChargeRate>(orig.size());
    for (ChargeRate cr : orig) {
      String formattedAmount;
      // Percentage rates are stored as a multiplier around 100, which is why 100 is subtracted.
      if (cr.getType() == ChargeRate.ChargeRateType.Percentage) {
        double delta = cr.getAmount() - 100;
        formattedAmount = Formatter.formatNumber(delta, 1, Locale.US) + "%";
        if (delta >= 0) {
          formattedAmount = "+" + formattedAmount;
        }
      } else {
        // Locale.US keeps the decimal point a dot, so the output does not change with the server
        // locale.
        NumberFormat balanceFormat = creditUtilities.getBalanceNumberFormat(Locale.US);
        formattedAmount = balanceFormat.format(cr.getAmount());
        if (cr.getAmount() > 0) {
          formattedAmount = "+" + formattedAmount;
        }
      }

      // Remove commas so that the comma as a field separator works.
      formattedAmount = formattedAmount.replace(",", "");

      // Description, amount and type are copied unchanged; only the display string is new.
      rateList.add(new ChargeRate(cr.getDescription(), cr.getAmount(), formattedAmount, cr.getType()));
    }
    return rateList;
  }

  /**
   * Check if the given remote IP has hit a rate limit
   */
  private boolean isAtRateLimit(String apiName) {
    // Only checks the limit; nothing is recorded here. Null limiter means rate limiting is
    // disabled.
    if (securityRateLimiter == null) {
      // Rate limiting is disabled
      return false;
    }

    // No remote address means the check cannot be keyed, so the call is allowed.
    String remoteIP = getRemoteIP();
    if (StringUtils.isEmpty(remoteIP)) {
      // Unknown address, so assume OK
      return false;
    }

    // At the limit, the warning is logged and the caller decides whether to throw or return a
    // failure value.
    if (securityRateLimiter.isAtLimit(remoteIP)) {
      logAPILimitWarning(remoteIP, apiName);
      return true;
    }

    return false;
  }

  /**
   * Logs a warning for each limit breach, and adds an application log entry only when the separate
   * warning limiter allows it, at most one per IP every five minutes.
   */
  private void logAPILimitWarning(String remoteIP, String apiName) {
    logger.warn("User client rate limit exceeded for call to '{}' by {}.", apiName, remoteIP);
    if (securityWarningRateLimiter.tryAcquire(remoteIP)) {
      applicationLogManager.logWarn(getClass(), "ClientRPCHandler.security-api-limit-reached", remoteIP);
    }
  }

  /**
   * Throw an exception if the current IP is at the API rate limit
   */
  private void errorIfAtRateLimit(String apiName) {
    // Throws the same ServiceException message for every API, whichever call hit the limit.
    if (isAtRateLimit(apiName)) {
      throw new ServiceException("User authentication rate limit exceeded");
    }
  }

  private void recordRateLimitedAction(String apiName) {
    // Counts one failure against the caller's IP; does nothing when limiting is off or the IP is
    // unknown.
    if (securityRateLimiter == null) {
      // Rate limiting is disabled
      return;
    }

    String remoteIP = getRemoteIP();
    if (StringUtils.isEmpty(remoteIP)) {
      // Unknown address
      return;
    }

    // tryAcquire takes a permit; a refusal means this failure went over the limit, and the warning
    // is logged even though the current call has already been handled.
    if (!securityRateLimiter.tryAcquire(remoteIP)) {
      logAPILimitWarning(remoteIP, apiName);
    }
  }

  /**
   * Lookup a user, returning null if it is not found. Rate limiting will be
   * applied to failed lookups
   */
  @Nullable
  private User getUserWithRateLimit(String userName, String apiName) {
    // Throws before the lookup when the IP is already at the limit; only an unknown user is
    // counted, so looking up existing users never uses up the quota.
    errorIfAtRateLimit(apiName);
    User u = userManager.getUser(userName);
    if (u == null) {
      recordRateLimitedAction(apiName);
    }
    return u;
  }

  /**
   * Get the IP address that the RPC request came from, or null if not known
   */
  @Nullable
  private String getRemoteIP() {
    // Read from the ThreadDetails store of the current request thread under "RPC_REMOTE_ADDRESS";
    // null when that value is absent.
    return (String)ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
  }
  
  /**
   * All message keys used here share the "ClientRPCHandler." prefix, so "user-creation-disabled"
   * is looked up as "ClientRPCHandler.user-creation-disabled".
   */
  private String getMessage(String key, String... args) {
    return Messages.getString(getClass(), "ClientRPCHandler." + key, args);
  }

  /**
   * Same key prefix as getMessage, written as a warning to the application log.
   */
  private void doAppLogWarn(String key, String... args) {
    applicationLogManager.logWarn(getClass(), "ClientRPCHandler." + key, args);
  }
}
