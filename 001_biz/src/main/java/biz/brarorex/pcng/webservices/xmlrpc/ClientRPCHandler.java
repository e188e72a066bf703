/*
 * Serves the remote calls a desktop user client makes to the server. These cover configuration and
 * balance lookups, several ways to authenticate a client session, multi-factor sign-in, and print
 * jobs that are waiting for an account choice. Nearly every call first resolves a ClientSession
 * from the network user name, machine name and IP address through ClientApiHelper. Protected calls
 * go through getAuthorisedClientSession, which checks the session token whenever
 * client.session.auth.required is set. The sign-in entry points converge on
 * authenticateClientSessionWithTTL. The MFA flow spans several calls: getInitialMfaResponse resets
 * the session's nonce, state and ID tokens, and later calls poll those same session fields.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.common.ChargeToAccountType;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientAccountFile;
import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.common.ClientJobUpdateResponse;
import biz.brarorex.pcng.common.ClientPopupInfo;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.ClientUserConfigFromServer;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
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
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ClientUiCustomizer;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.web.util.AzureMFAUtils;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean clientRPCHandler. Its fields are only injected services and a JWT
 * consumer, so all per-client state lives in the ClientSession objects looked up on each call.
 */
@Service("clientRPCHandler")
public class ClientRPCHandler {

    private static final Logger logger = LoggerFactory.getLogger(ClientRPCHandler.class);

    /**
     * Used only by the three-argument getPendingActions overload, as the client timeout in seconds
     * when the caller supplies none.
     */
    private static final int DEFAULT_CLIENT_TIMEOUT_SECS = 90;
    /**
     * Message keys passed to clientApiHelper.getMessage: the first builds the 401 error for an
     * unauthenticated session, the second the error for a client that sends no session token.
     */
    private static final String MSG_AUTH_REQUIRED = "auth-required";
    private static final String MSG_UPGRADE_CLIENT = "upgrade-client";

    private final UserManager userManager;
    private final ConfigManager configManager;
    private final ClientManager clientManager;
    private final NotificationManager notificationManager;
    private final UserPrintEventManager userPrintEventManager;
    private final PrinterManager printerManager;
    private final AccountManager accountManager;
    private final AuthenticationManager authenticationManager;
    private final UserCoordinator userCoordinator;
    private final ClientUiCustomizer clientUiCustomizer;
    private final ClientApiHelper clientApiHelper;
    /**
     * Shared by both unified-token methods. Because the expected audience is set when it is built,
     * processToClaims throws InvalidJwtException for a token issued to any other audience.
     */
    private final JwtConsumer jwtConsumer;

    /**
     * Stores the injected services unchanged and finishes the qualified JwtConsumerBuilder by
     * adding the audience requirement and calling build() once. Every later token check reuses
     * that single consumer.
     */
    @Autowired
    public ClientRPCHandler(
            UserManager userManager,
            ConfigManager configManager,
            ClientManager clientManager,
            NotificationManager notificationManager,
            UserPrintEventManager userPrintEventManager,
            PrinterManager printerManager,
            AccountManager accountManager,
            AuthenticationManager authenticationManager,
            UserCoordinator userCoordinator,
            ClientUiCustomizer clientUiCustomizer,
            ClientApiHelper clientApiHelper,
            @Qualifier("unifiedAuthJwtConsumer") JwtConsumerBuilder jwtConsumer
    ) {
        this.userManager = userManager;
        this.configManager = configManager;
        this.clientManager = clientManager;
        this.notificationManager = notificationManager;
        this.userPrintEventManager = userPrintEventManager;
        this.printerManager = printerManager;
        this.accountManager = accountManager;
        this.authenticationManager = authenticationManager;
        this.userCoordinator = userCoordinator;
        this.clientUiCustomizer = clientUiCustomizer;
        this.clientApiHelper = clientApiHelper;

        this.jwtConsumer = jwtConsumer.
                setExpectedAudience("native-user-client-app").
                build();
    }

    /**
     * Deprecated. After the auth check it reports the balance of the session identity's own user
     * name, not a caller-chosen one. It passes a null token, so it fails with the upgrade-client
     * error whenever session auth is required.
     */
    @Deprecated
    public String getUserBalance(String networkUserName, String machineName, String ipAddress) {
        ClientSession session = getAuthorisedClientSession(networkUserName, machineName, ipAddress, null); // Throws exception if not authed
        return clientApiHelper.getUserBalance(networkUserName, machineName, ipAddress, session.getIdentity().getUserName());
    }

    /**
     * The returned session is discarded; the call is made only for its exceptions. The balance is
     * then fetched for the caller-supplied userName, which may differ from networkUserName.
     */
    public String getUserBalance(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String userName) {
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return clientApiHelper.getUserBalance(networkUserName, machineName, ipAddress, userName);
    }

    @Deprecated
    public String getUserBalance(String networkUserName, String machineName, String ipAddress, String userName) {
        // Forwards with a null token, so under client.session.auth.required this path always ends
        // in the upgrade-client error.
        return getUserBalance(networkUserName, machineName, ipAddress, null, userName);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Deprecated
    public Hashtable<String, Object> getUserDetails(String networkUserName, String machineName, String ipAddress, String userNameOrId, boolean lookupId) {
        // Deprecated form. The null token it forwards is rejected when session auth is required.
        return getUserDetails(networkUserName, machineName, ipAddress, null, userNameOrId, lookupId);
    }

    public Hashtable<String, Object> getUserDetails(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String userNameOrId, boolean lookupId) {
        // lookupId is passed through to the helper, which decides whether userNameOrId is read as
        // a user name or an ID.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return clientApiHelper.getUserDetails(networkUserName, machineName, ipAddress, userNameOrId, lookupId);
    }

    /**
     * Liveness probe: no session lookup, no rate limit, and the result is always TRUE.
     */
    public Boolean ping() {
        logger.debug("ping");
        return Boolean.TRUE;
    }

    /**
     * Reports whether a user name, after alias resolution and normalisation, exists in the user
     * store. It needs no session, so it is throttled through the rate limiter instead.
     */
    public boolean userExists(String networkUserName) {
        final String API = "userExists";
        // At the limit it returns false even for a real user, so a caller cannot tell a throttled
        // reply from a miss.
        if (clientApiHelper.isAtRateLimit(API)) {
            logger.warn("Client API {} hit rate limit for IP: {}. Return false", API, clientApiHelper.getRemoteIP());
            return false;
        }

        // Aliases are resolved before lookup, so an alias of an existing user answers true.
        String userName = clientApiHelper.lookupAliasAndNormaliseNetworkUserName(networkUserName);

        User user = userManager.getUser(userName);
        boolean result = user != null;
        logger.debug("userExists({}) = {}", networkUserName, result);
        // Only misses count toward the limit. Probing many unknown names trips it, while repeated
        // checks of real names never do.
        if (!result) {
            clientApiHelper.recordRateLimitedAction(API);
        }
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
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

        // The user page path is fixed at /user rather than read from configuration.
        strValue = "/user";
        config.setUserPagePath(strValue);
        int intValue = configManager.getInteger("client.config.balance-refresh-mins");
        config.setBalanceRefreshMins(intValue);

        // The advertised SSL port becomes 443 when the server offers HTTPS there. For example, a
        // server SSL port of 9192 with the 443 option on sends 443.
        ServerConfig serverConfig = ServerConfig.getInstance();
        int sslPort = serverConfig.getServerSslPort();
        if (serverConfig.getOfferHTTPSOnPort443()) {
            sslPort = 443;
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
        // Unified auth is offered only when enabled on the server and allowed for the client app
        boolValue = configManager.getBoolean("auth.unified.enabled", false)
                && configManager.getBoolean("client.config.auth.use-unified-auth", true);
        config.setUnifiedAuthEnabled(boolValue);
        // Defaults to 600 when unset, and any value of zero or below also becomes 600. For
        // example, -5 gives 600 and 300 stays 300.
        intValue = configManager.getInteger("auth.sso.ttl.seconds", 600);
        config.setUnifiedAuthTTL(intValue > 0 ? intValue : 600);
        boolValue = configManager.getBoolean("account.pin-is-visible");
        config.setPinVisible(boolValue);
        boolValue = configManager.getBoolean("client.config.minimize-balance-window-on-startup");
        config.setStartMinimized(boolValue);
        // The link text is always sent, but the register link is shown only when internal users,
        // self-registration and link advertising are all enabled.
        String registerLinkText = configManager.getString("internal-users.self-registration.link-text");
        boolValue = configManager.getBoolean("internal-users.enable") &&
                configManager.getBoolean("internal-users.self-registration.enable") &&
                configManager.getBoolean("internal-users.self-registration.advertise-links");
        config.setShowRegisterLink(boolValue);
        config.setRegisterLinkText(registerLinkText);
        config.setDefaultAdvancedTab(configManager.getString("client.config.default-advanced-tab"));

        // A logo URL is sent only when a custom logo exists. The background colour is always sent,
        // whatever the customizer returns.
        if (clientUiCustomizer.hasCustomLogo()) {
            config.setCustomLogoUrl(clientUiCustomizer.getClientLogoUri());
        }
        config.setDisplayBackgroundColor(clientUiCustomizer.getClientBackgroundColor());

        return config.convertToHashtable();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Hashtable<String, Object> getUserConfig(String networkUserName, String machineName, String ipAddress) {
        // Works without an auth check and returns per-user client settings. When the user is
        // missing, userExists is false and no popup is required. The user is fetched through the
        // rate-limited helper, so a null there is treated the same as a user who does not exist.
        ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, ipAddress);
        logger.debug("getUserConfig({}) - start", session.getIdentity());

        ClientUserConfigFromServer config = new ClientUserConfigFromServer();

        User user = clientApiHelper.getUserWithRateLimit(session.getIdentity().getUserName(), "getUserConfig");
        if (user != null) {
            config.setUserExists(true);
            Attributes<UserAttribute> attr = user.getAttributes();
            // Reads the user's selection mode attribute, falling back to automatic charge to the
            // personal account when the attribute is absent.
            PrintAccountSelectionModeEnum selectionMode = attr.getEnum(
                    "print-account-selection-mode", PrintAccountSelectionModeEnum.class,
                    PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
            // && binds before ||, so this reads as (mode is neither automatic mode) OR
            // unauthenticated. For example, AUTO_CHARGE_TO_SHARED_ACCOUNT with unauthenticated
            // true still gives true.
            boolean popupRequired = selectionMode != PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT &&
                    selectionMode != PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT ||
                    attr.getBoolean("unauthenticated", false);

            config.setClientRequiredToPrint(popupRequired);
            config.setUnauthenticatedUser(attr.getBoolean("unauthenticated", false));

            // A default shared account name is sent only for the two popup modes. An ID of zero or
            // below, including the -1 fallback, skips the lookup, and a lookup that finds no
            // account leaves the name unset.
            if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP ||
                    selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                long defaultAcctId = attr.getLong("default-shared-account-id", -1);
                if (defaultAcctId > 0) {
                    Account defAcct = accountManager.getAccountById(defaultAcctId);
                    if (defAcct != null) {
                        config.setDefaultSharedAccountName(defAcct.getDisplayName());
                    }
                }
            }
        } else {
            config.setUserExists(false);
            config.setClientRequiredToPrint(false);
        }

        // The global show-balance flag is applied first. A user whose personal balance is hidden
        // from them then forces it off, but no per-user setting can turn it on.
        boolean boolValue = configManager.getBoolean("client.config.show-balance");
        config.setShowBalance(boolValue);
        if (user != null && !user.isPersonalBalanceVisibleToUser()) {
            config.setShowBalance(false);
        }

        // Check to see if we should send a low balance notification to client
        if (user != null) {
            // This runs as a side effect of every config fetch for an existing user. The
            // notification manager, given the session, decides whether anything is actually sent.
            notificationManager.sendLowBalanceNotificationToClientIfRequired(user, session);
        }

        return config.convertToHashtable();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Deprecated
    public Hashtable<String, Object> getConfig(String networkUserName, String machineName, String ipAddress) {
        // Deprecated combined call. The session is looked up here only for the debug log; each
        // half then resolves its own session again.
        ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, ipAddress);
        logger.debug("getConfig({}) - start", session.getIdentity());

        Hashtable<String, Object> globalConf = getGlobalConfig(machineName, ipAddress);
        Hashtable<String, Object> userConf = getUserConfig(networkUserName, machineName, ipAddress);
        Hashtable<String, Object> result = new Hashtable<String, Object>(globalConf.size() + userConf.size());
        result.putAll(globalConf);
        // User settings are added after global ones, so any key present in both takes the user
        // value.
        result.putAll(userConf);

        return result;
    }

    @SuppressWarnings("unchecked")
    public Vector<String> getUserMessages(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken) {
        // The auth check runs only for its exceptions. The messages themselves come from the
        // helper, keyed by the same three identity values.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return clientApiHelper.getUserMessages(networkUserName, machineName, ipAddress);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Vector<String> getUserMessages(String networkUserName, String machineName, String ipAddress) {
        // Forwards a null token, so this fails with the upgrade-client error when session auth is
        // required.
        return getUserMessages(networkUserName, machineName, ipAddress, null);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Hashtable<String, Object> authenticateUser(String networkUserName, String machineName, String ipAddress,
                                                      String authNetworkUserName, String password, int ttlSecs) {
        // Passes a null serverSocket, so a user whose sign-in needs MFA gets the
        // mfa-not-supported-by-this-version reply instead of a login URL.
        return authenticateUser(networkUserName, machineName, ipAddress, authNetworkUserName, password, ttlSecs, null);
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> authenticateUser(String networkUserName, String machineName, String ipAddress,
                                                      String authNetworkUserName, String password, int ttlSecs, @Nullable String serverSocket) {
        final String API = "authenticateUser";
        clientApiHelper.errorIfAtRateLimit(API);

        ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, ipAddress);

        UserAuthenticationResponse authResponse = authenticationManager.authenticateUser(authNetworkUserName, password);
        ClientAuthResponse clientResponse;

        if (authResponse.isValid()) {
            // Normalises the real user name returned by authentication, which can differ from the
            // name the user typed.
            String normalisedUserName = UserUtils.normaliseUsername(authResponse.getRealUserName());

            // A user missing from the database is created if configuration allows it. If not, the
            // reply carries the user-creation-disabled message, and this does not count toward the
            // rate limit.
            UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(normalisedUserName);
            if (userCreation.isUserExists()) {
                clientResponse = authenticateClientSessionWithTTL(session, normalisedUserName, ttlSecs);
            } else {
                // User was not created and is not in the database
                clientResponse = ClientAuthResponse.newFail(clientApiHelper.getMessage("user-creation-disabled"));
            }
        } else {
            // The MFA branch returns early without recording a rate-limited action. With a
            // serverSocket the reply carries a login URL; without one it carries the
            // unsupported-version message.
            if (AzureMFAUtils.isMfaRequired(authResponse)) {
                if (StringUtils.isNotBlank(serverSocket)) {
                    return getInitialMfaResponse(session, authNetworkUserName, machineName, ipAddress, serverSocket);
                } else {
                    return ClientAuthResponse
                            .newFail(clientApiHelper.getMessage("mfa-not-supported-by-this-version"))
                            .saveToHashtable();
                }
            } else {
                // Only ordinary credential failures count toward the rate limit. A blank error
                // from the authenticator is replaced with a generic message so the client always
                // has text to show.
                clientApiHelper.recordRateLimitedAction(API);
                String errorMsg = authResponse.getError();
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = "An authentication error has occurred.";
                }
                clientResponse = ClientAuthResponse.newFail(errorMsg);
            }
        }

        return clientResponse.saveToHashtable();
    }

    public Hashtable<String, Object> checkIdentityWithUnifiedToken(String networkUserName, String machineName, String ipAddress, String jwtToken) {
        // Confirms identity from a unified-auth JWT without applying a TTL. The session is keyed
        // by the token's subject, not by networkUserName, and user creation happens in the
        // background.
        clientApiHelper.errorIfAtRateLimit("client.checkIdentityWithUnifiedToken");

        try {
            // processToClaims checks the signature, expiry and audience as configured on the
            // consumer, and throws InvalidJwtException when any of them fails.
            JwtClaims claims = jwtConsumer.processToClaims(jwtToken);

            String usernameFromClaims = claims.getSubject();

            if (StringUtils.isBlank(usernameFromClaims)) {
                logger.debug("Username missing in JWT claims");
                return ClientAuthResponse.newFail("Invalid token: username missing").saveToHashtable();
            }

            String normalisedUserName = UserUtils.normaliseUsername(usernameFromClaims);

            try {
                // Removes any existing session for the token's user on this machine and IP, so the
                // one fetched next is fresh. If cleanup fails, the reply is a renewal failure and
                // no session is created.
                clientManager.cleanUpClientSessionByIdentity(clientApiHelper.getClientIdentity(normalisedUserName, machineName, ipAddress));
            } catch (ApplicationException e) {
                logger.debug("Error when attempting to clean up client session before new JWT authentication process, {}", e.getMessage());
                return ClientAuthResponse
                        .newFail(clientApiHelper.getMessage("client-session-renewal-failure"))
                        .saveToHashtable();
            }
            ClientSession session = clientApiHelper.getClientSession(normalisedUserName, machineName, ipAddress);

            // The success reply is returned before background creation finishes. The empty string
            // fills the auth-cookie slot, so no remember-forever cookie is issued here.
            createUserIfRequiredInBackground(normalisedUserName);
            return ClientAuthResponse.newSuccess(normalisedUserName, "", session.getSessionToken()).saveToHashtable();

        } catch (InvalidJwtException e) {
            logger.debug("Invalid JWT token: {}", e.getMessage());
            clientApiHelper.recordRateLimitedAction("client.checkIdentityWithUnifiedToken");
            return ClientAuthResponse.newFail("Invalid or expired authentication token").saveToHashtable();
        } catch (Exception e) {
            logger.error("Unexpected error during Unified Token identity check", e);
            return ClientAuthResponse.newFail("Internal server error during identity check").saveToHashtable();
        }
    }

    public Hashtable<String, Object> authenticateUserWithUnifiedToken(String networkUserName, String machineName,
                                                                      String ipAddress, String jwtToken, int ttlSecs) {
        clientApiHelper.errorIfAtRateLimit("client.authenticateUserWithUnifiedToken");

        ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, ipAddress);

        ClientAuthResponse clientResponse;
        try {
            JwtClaims claims = jwtConsumer.processToClaims(jwtToken);

            String usernameFromClaims = claims.getSubject();

            if (StringUtils.isBlank(usernameFromClaims)) {
                // This should not happen if validation passed, but check for robustness
                logger.debug("Username missing in JWT claims");
                // Returns before user creation, so a token with a blank subject leaves the session
                // as it was.
                return ClientAuthResponse.newFail("Invalid token: username missing").saveToHashtable();
            }

            String normalisedUserName = UserUtils.normaliseUsername(usernameFromClaims);

            // User creation runs synchronously here, because authenticateClientSessionWithTTL
            // requires the user to exist.
            UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(normalisedUserName);
            if (userCreation.isUserExists()) {
                clientResponse = authenticateClientSessionWithTTL(session, normalisedUserName, ttlSecs);
            } else {
                // User was not created and is not in the database
                clientResponse = ClientAuthResponse
                        .newFail(clientApiHelper.getMessage("user-creation-disabled"));
            }

            return clientResponse.saveToHashtable();

        } catch (InvalidJwtException e) {
            logger.debug("Invalid JWT token provided: {}", e.getMessage());
            clientApiHelper.recordRateLimitedAction("client.authenticateUserWithUnifiedToken");
            return ClientAuthResponse
                    .newFail("Invalid or expired token")
                    .saveToHashtable();
        } catch (Exception e) {
            logger.error("Unexpected error during Unified Token authentication", e);
            return ClientAuthResponse
                    .newFail("Internal server error during authentication")
                    .saveToHashtable();
        }
    }

    /**
     * Returns the given host:port value unchanged when it is not blank. Otherwise it builds one
     * from the local host address and a port the operating system picks.
     */
    private String getServerSocket(String serverSocket) {
        if (StringUtils.isBlank(serverSocket)) {
            logger.debug("Client server connection did not send over server info");
            try {
                String host = InetAddress.getLocalHost().getHostAddress();
                int port;
                try (ServerSocket serverSock = new ServerSocket(0); Socket clientSock = new Socket(host, serverSock.getLocalPort())) {
                    port = serverSock.getLocalPort();
                }
                logger.debug("Generated local socket information inside RPC handler: host: {}, port: {}", host, port);
                return host + ":" + port;
            } catch (UnknownHostException e) {
                logger.error("Could not determine local host information, {}", e.getMessage());
                // On failure the original blank or null value is returned as it came in.
                return serverSocket;
            } catch (IOException e) {
                logger.error("Could not obtain service port information, {}", e.getMessage());
                return serverSocket;
            }
        }
        return serverSocket;
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> authenticateUserByIdNumber(String networkUserName, String machineName, String ipAddress, String IdNumber, String pin, int ttlSecs) {
        // Card or ID authentication, allowed only when client.config.auth.by-id-number is on. The
        // authenticator applies the PIN requirement and the ID pattern, and a successful result
        // supplies the user name that the TTL is applied to.
        final String API = "authenticateUserByIdNumber";
        clientApiHelper.errorIfAtRateLimit(API);

        ClientAuthResponse clientResponse;

        // The session is looked up only when the feature is enabled, so a disabled feature leaves
        // sessions untouched.
        if (configManager.getBoolean("client.config.auth.by-id-number")) {
            ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, ipAddress);

            boolean pinRequired = configManager.getBoolean("client.config.auth.require-pin");
            String idRegex = configManager.getString("client.config.auth.id-regex");

            AuthenticationManager.CardAuthenticationResponse authResponse = authenticationManager.authenticateUserWithCard(IdNumber, pin, pinRequired, idRegex);
            if (authResponse.isSuccess()) {

                String normalisedUserName = authResponse.getUsername();
                clientResponse = authenticateClientSessionWithTTL(session, normalisedUserName, ttlSecs);
            } else {
                // Every card failure gets the same generic message, whatever the reason.
                clientResponse = ClientAuthResponse.newFail("An authentication error has occurred.");
            }
        } else {
            clientResponse = ClientAuthResponse.newFail("Authentication by ID Number is disabled");
        }

        // Every failure counts toward the rate limit, including calls made while the feature is
        // disabled.
        if (!clientResponse.isSuccess()) {
            clientApiHelper.recordRateLimitedAction(API);
        }

        return clientResponse.saveToHashtable();
    }

    /**
     * <p>Signals the server that the user has completed the MFA login
     * process and can now be authenticated.</p>
     *
     * @param networkUserName   - client username
     * @param machineName       - client machine name
     * @param ipAddress         - IP address of the client
     * @param authNetworkUserName - username of the user being authenticated
     * @param ttlSecs           - time to live after authentication occurs
     * @return clientAuthResponse with instruction to proceed
     */
    public Hashtable<String, Object> authenticateUserViaMfa(String networkUserName, String machineName, String ipAddress, String authNetworkUserName, int ttlSecs) {
        // ttlSecs is boxed to a non-null Integer, so the status check uses the session keyed by
        // networkUserName. Once MFA has completed, it applies the TTL through
        // authenticateClientSessionWithTTL.
        return checkClientSessionMfaStatus(networkUserName, machineName, ipAddress, authNetworkUserName, ttlSecs);
    }

    /**
     * Internal method to authenticate the user with all necessary checks.
     *
     * @param session the client session to authenticate.
     * @param normalisedUserName normalised user name for this client.
     * @param ttlSecs Time to live, in seconds.
     * @return Authentication response object to deliver to the client.
     */
    private ClientAuthResponse authenticateClientSessionWithTTL(ClientSession session, String normalisedUserName, int ttlSecs) {
        // Every successful sign-in path reaches this point, except cookie and unified-identity
        // checks, which set session state themselves. It builds the reply and sets the session's
        // authenticated user and lifetime.
        logger.debug("Authenticating user \"{}\" using session {} and TTL {}", normalisedUserName, session, ttlSecs);
        ClientAuthResponse clientResponse;

        User u = userManager.getUser(normalisedUserName);
        // Throws IllegalStateException when the user is missing. Callers satisfy this first
        // through createUserIfRequired or the card authenticator.
        Preconditions.checkState(u != null, "User does not exist: %s", normalisedUserName);

        // Users flagged unauthenticated are refused, and the session is left as it was.
        if (u.getAttributes().getBoolean("unauthenticated", false)) {
            clientResponse = ClientAuthResponse.newFail(
                    clientApiHelper.getMessage("unauth-user-not-permitted", normalisedUserName)
            );
        } else {
            String authCookie = "";
            // A TTL of -2 requests "remember forever" authentication
            if (ttlSecs == -2) {
                if (isCookieAuthenticationEnabled()) {
                    ClientManager.ClientAuthCookie cac = clientManager.generateAuthCookie(normalisedUserName);
                    authCookie = cac.getCookie();
                    // Only the hashed cookie is stored on the user. The raw value goes to the
                    // client, which presents it later to authenticateUserWithCookie.
                    u.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());
                } else {
                    logger.warn("Client is requesting \"remember forever\" authentication (-2 TTL), but the server's TTL values do not allow it");
                }
            }

            clientResponse = ClientAuthResponse.newSuccess(normalisedUserName, authCookie, session.getSessionToken());

            // TTL mapping: 0 gives 300000 ms with the flag set to true. A value from 1 to 59 is
            // raised to 60, so 30 gives 60000 ms. Values of 60 or more scale by 1000, and negative
            // values such as -2 pass through as -2000 ms.
            if (ttlSecs == 0) {
                session.setAuthenticatedUser(normalisedUserName, 5 * 60 * 1000, true);
            } else {
                if (ttlSecs >= 0 && ttlSecs < 60) {
                    ttlSecs = 60;
                }
                session.setAuthenticatedUser(normalisedUserName, ttlSecs * 1000L, false);
            }
        }
        return clientResponse;
    }

    /**
     * Authenticate a user using a shared secret instead of the user's password.
     *
     * @param networkUserName     the network user name.
     * @param machineName         the client machine name.
     * @param ipAddress           the IP address of the client.
     * @param authNetworkUserName the user name.
     * @param sharedSecret        the shared secret.
     * @param ttlSecs             time to live for the valid credentials
     * @return the authentication response for the client
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> authenticateUserWithSharedSecret(String networkUserName,
                                                                      String machineName, String ipAddress, String authNetworkUserName,
                                                                      String sharedSecret, int ttlSecs) {
        // Checks a shared secret instead of a password and then authenticates the session's own
        // network user. The name is resolved through aliases and normalised before the user
        // lookup.
        final String API = "authenticateUserWithSharedSecret";

        clientApiHelper.errorIfAtRateLimit(API);

        logger.debug("Perform pre-authentication of '{}' from machine '{}'", networkUserName, machineName);
        ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, ipAddress);

        // Authentication is cleared before the secret is checked, so a wrong secret also leaves
        // the session unauthenticated.
        session.clearAuthentication(false);

        ClientAuthResponse clientResponse;
        AuthenticationResponse response = authenticationManager.authenticateSharedSecret(sharedSecret);

        if (!response.isValid()) {
            clientApiHelper.recordRateLimitedAction(API);
            clientApiHelper.doAppLogWarn("invalid-shared-secret", machineName, networkUserName);
            // A bad secret is counted toward the rate limit and written to the application log
            // with the machine and user names.
            return ClientAuthResponse.newFail(response.getError()).saveToHashtable();
        }


        // Check if alias is in use.
        String aliasedName = userManager.aliasToUsername(networkUserName);
        if (aliasedName != null) {
            networkUserName = aliasedName;
        }

        // Two normalisation steps run in order: first the network-name form, then the general
        // user-name form.
        String normalisedUserName = userManager.normaliseNetworkUsername(networkUserName);
        normalisedUserName = UserUtils.normaliseUsername(normalisedUserName);

        UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(normalisedUserName);
        if (userCreation.isUserExists()) {
            clientResponse = authenticateClientSessionWithTTL(session, normalisedUserName, ttlSecs);
        } else {
            clientResponse = ClientAuthResponse.newFail(clientApiHelper.getMessage("user-creation-disabled"));
        }

        return clientResponse.saveToHashtable();
    }

    /**
     * The user name and hashed auth cookie must match the stored entry in the user database.
     *
     * @param networkUserName the user name of the user to authenticate.
     * @param machineName     the client machine name.
     * @param ipAddress       the IP address of the client.
     * @param authCookie      the authentication cookie
     * @return the authentication response for the client.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> authenticateUserWithCookie(String networkUserName, String machineName, String ipAddress, String authCookie) {
        // Authenticates with a remember-forever cookie in the form user:secret. The session is
        // looked up before the feature check, so a session exists even when cookies are disabled.
        ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, ipAddress);
        logger.debug("Attempting to authenticate with cookie from session: {}", session.getIdentity());
        if (!isCookieAuthenticationEnabled()) {
            logger.debug("Cannot authenticate.  Cookie authentication is disabled.");
            return ClientAuthResponse.newFail("Cookie authentication is disabled.").saveToHashtable();
        }
        // Trimming first means a cookie made only of spaces counts as empty rather than malformed.
        authCookie = StringUtils.trimToEmpty(authCookie);
        if (StringUtils.isBlank(authCookie)) {
            logger.debug("Empty auth cookie");
            return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable();
        }

        // The cookie must split into exactly two parts. alice:abc passes, a:b:c gives three parts,
        // and alice: gives one because split drops trailing empty strings.
        String[] split = authCookie.split(":");
        if (split.length != 2) {
            logger.debug("Invalid auth cookie");
            return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable(); // invalid cookie
        }

        String userName = split[0];
        // The user lookup goes through the rate-limited helper. The missing-user, missing-hash and
        // mismatch cases all return the same message, so the reply does not say which one
        // occurred.
        User u = clientApiHelper.getUserWithRateLimit(userName, "authenticateUserWithCookie");
        if (u == null) {
            logger.debug("User does not exist: {}", userName);
            return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable(); // Fail cookie
        }

        String storedAuthCookieHash = u.getAttributes().getString("client-auth-cookie-hash").orElse("");
        if (StringUtils.isBlank(storedAuthCookieHash)) {
            logger.debug("User {} does not have a stored cookie hash", userName);
            return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable(); // Fail cookie
        }

        // The whole cookie, name included, is hashed and compared with the stored hash.
        String authCookieHash = clientManager.calculateAuthCookieHash(authCookie);
        if (storedAuthCookieHash.equals(authCookieHash)) {
            // A TTL of -1 is passed on a cookie login, unlike the values
            // authenticateClientSessionWithTTL computes. The reply echoes the name from the
            // cookie, while the session takes the stored user name.
            session.setAuthenticatedUser(u.getUserName(), -1L, false);
            return ClientAuthResponse.newSuccess(userName, "", session.getSessionToken()).saveToHashtable();
        }

        // Only a hash mismatch is recorded against the rate limit here; the earlier failures are
        // not.
        String API = "authenticateUserWithCookie";
        clientApiHelper.recordRateLimitedAction(API);
        logger.info("User client tried authenticating with invalid authentication cookie. {}", session);
        return ClientAuthResponse.newFail("Invalid authentication cookie.").saveToHashtable(); // invalid cookie
    }

    private boolean isCookieAuthenticationEnabled() {
        // Cookie login counts as enabled only when -2 appears among the comma-separated TTL
        // values. For example, "0, 300, -2" splits into " -2", which trims to "-2" and matches.
        String ttlStr = configManager.getString("client.config.auth.ttl-values");
        String[] ttlStrs = ttlStr.split(",");

        // "remember forever" TTL value
        String cookieAuthValue = String.valueOf(-2);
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
     * This method allows a client to clear the authentication status for a particular user. The client is unauthenticated.
     *
     * @param networkUserName   the currently logged in user in client.
     * @param machineName       the machine name that the client wants authentication cleared for
     * @param ipAddress the IP address of the client computer
     * @return the result of clearing the authentication
     */
    public boolean clearAuthentication(String networkUserName, String machineName, String ipAddress) {
        // The helper's result is returned unchanged. When session auth is required, the session is
        // then flagged so that the client prompts the user to sign in again.
        boolean result = clientApiHelper.clearAuthentication(networkUserName, machineName, ipAddress);

        if (configManager.getBoolean("client.session.auth.required")) {
            ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, ipAddress);
            session.signalAuthenticationRequested();
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Hashtable<String, Object> checkIdentity(String authNetworkUserName, String password) {
        // Forwards with no session details, so an MFA-required user gets the unsupported-version
        // reply, and a success reply carries a null session token.
        return checkIdentity(authNetworkUserName, password, null, null, null, null);
    }

    /**
     * <p>This method allows a client to check the credentials of a network UserName without actually logging the
     * user in.</p>
     *
     * @param authNetworkUserName the user name to check
     * @param password            the user's password
     * @param networkUserName     client username
     * @param machineName         client machine name
     * @param ipAddress           IP address of the client
     * @param serverSocket        server info sent by the client, used for MFA
     * @return the authentication response for the client
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> checkIdentity(String authNetworkUserName, String password,
                                                   @Nullable String networkUserName, @Nullable String machineName,
                                                   @Nullable String ipAddress, @Nullable String serverSocket) {
        // Checks a user's credentials without authenticating any session. A session is involved
        // only when all four optional values are given, and then only to support the MFA flow.
        final String API = "checkIdentity";
        clientApiHelper.errorIfAtRateLimit(API);

        ClientSession session = null;
        // If any one of the four values is blank, no session is created, and an MFA requirement
        // cannot be met.
        if (StringUtils.isNotBlank(networkUserName) && StringUtils.isNotBlank(machineName)
                && StringUtils.isNotBlank(ipAddress) && StringUtils.isNotBlank(serverSocket)) {
            try {
                // pre-emptively clean up the client session to make sure we have not been using the wrong client session
                // before for MFA
                clientManager.cleanUpClientSessionByIdentity(
                        clientApiHelper.getClientIdentity(authNetworkUserName, machineName, ipAddress)
                );
            } catch (ApplicationException e) {
                logger.debug("Error when attempting to clean up client session before new authentication process, {}", e.getMessage());
                return ClientAuthResponse
                        .newFail(clientApiHelper.getMessage("client-session-renewal-failure"))
                        .saveToHashtable();
            }
            session = clientApiHelper.getClientSession(authNetworkUserName, machineName, ipAddress);
        }

        UserAuthenticationResponse authResponse = authenticationManager.authenticateUser(authNetworkUserName, password);
        ClientAuthResponse clientResponse;

        if (authResponse.isValid()) {
            String normalisedUserName = UserUtils.normaliseUsername(authResponse.getRealUserName());

            // create user if required in the background as we don't need to wait as user is already authenticated
            createUserIfRequiredInBackground(normalisedUserName);
            // Success does not authenticate the session. The session token is sent only when a
            // session was created, and null otherwise.
            clientResponse = ClientAuthResponse.newSuccess(normalisedUserName, "", session != null ? session.getSessionToken() : null);
        } else {
            if (AzureMFAUtils.isMfaRequired(authResponse)) {
                if (session != null) {
                    return getInitialMfaResponse(session, authNetworkUserName, machineName, ipAddress, serverSocket);
                } else {
                    return ClientAuthResponse
                            .newFail(clientApiHelper.getMessage("mfa-not-supported-by-this-version"))
                            .saveToHashtable();
                }
            } else {
                // As in authenticateUser, only ordinary credential failures count; MFA-required
                // replies do not.
                clientApiHelper.recordRateLimitedAction(API);
                String errorMsg = authResponse.getError();
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = "An authentication error has occurred.";
                }
                clientResponse = ClientAuthResponse.newFail(errorMsg);
            }
        }

        return clientResponse.saveToHashtable();
    }

    /**
     * <p>Signals to the server that Azure MFA has been completed and a user object can be generated and the user
     * can be authenticated via MFA.</p>
     *
     * @param networkUserName  client username
     * @param machineName      client machine name
     * @param ipAddress        IP address of the client
     * @param authNetworkUserName the client's provided username to sign into the client
     * @return clientAuthResponse with instruction to proceed
     */
    public Hashtable<String, Object> checkIdentityViaMfa(String networkUserName, String machineName, String ipAddress, String authNetworkUserName) {
        // A null ttl makes the status check use the session keyed by authNetworkUserName and
        // return success without applying a TTL.
        return checkClientSessionMfaStatus(networkUserName, machineName, ipAddress, authNetworkUserName, null);
    }

    /**
     * <p>Retrieves the authentication URL for the Azure MFA login process. The user will use this to retrieve
     * an ID and access token and perform the regular MFA login process.</p>
     *
     * @param otherUsername   The other username specified in the popup window
     * @param machineName     The client machine name
     * @param ipAddress       The client IP address
     * @param clientToken     Token from client to prove it trusts us
     * @param serverSocket the IP and port number provided by client to the server
     * @return authentication URL for the login process
     */
    @SuppressWarnings("unchecked")
    public String getExtAuthUrlForPrintAsOtherUser(
            String otherUsername, String machineName,
            String ipAddress, @Nullable String clientToken, String serverSocket
    ) {
        // Builds the MFA login URL for printing as another user. It also records that user's
        // client identity so that tryPrintAsAnotherUserViaMfa can find the session being polled.
        logger.debug("Authenticate as another user using MFA");
        // If the serverSocket is blank or null, we will instead pick a random port at which to listen on the local host
        serverSocket = getServerSocket(serverSocket);

        // enforceHttpsForUrl calls startsWith on this value, so it must not be null when it gets
        // here, including after the fallback.
        serverSocket = enforceHttpsForUrl(serverSocket);

        // The auth check and session are keyed by otherUsername, so the MFA fields set during
        // login land on that user's session on this machine.
        ClientSession session = getAuthorisedClientSession(otherUsername, machineName, ipAddress,
                clientToken); // Throws exception if not authed

        String extAuthUrl = AzureMFAUtils.generateLoginForPrintAsOtherUserOnClient(
                session,
                configManager.getString("auth.microsoft.region"),
                serverSocket,
                configManager.getString("azure-ad-tenant-id-user-sync"),
                configManager.getString("azure-ad-app-id-user-sync")
        );

        logger.debug("Print as another user auth URL: {}", extAuthUrl);
        // Add to clients map for future reference
        AzureMFAUtils.addClientIdentity(otherUsername.toLowerCase(), session.getIdentity());
        return extAuthUrl;
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public String getExtAuthUrlForPrintAsOtherUser(String otherUsername, String machineName, String ipAddress, String serverSocket) {
        // Forwards a null token, so this fails when session auth is required.
        return getExtAuthUrlForPrintAsOtherUser(otherUsername, machineName, ipAddress, null, serverSocket);
    }

    /**
     * <p>Completes the 'print as' process for this client flow of login. Here we will continue the MFA login
     * process and retrieve the actual domain username and then proceed to allow this to be used as the authenticated
     * name for the sake of printing from this user.</p>
     *
     * @param clientUserName The original client username
     * @param machineName    The client machine name
     * @param ipAddress      The IP address of the client
     * @param clientToken    Token from client to prove it trusts us
     * @param firstJobId     The initial job ID (processed after)
     * @param applyToAll     Whether to apply the same options to all pending print jobs
     * @param params         The params to use to override the current job, as defined by the print popup dialog
     * @return true for a successful login, false otherwise
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean tryPrintAsAnotherUserViaMfa(
            String clientUserName,
            String machineName,
            String ipAddress,
            @Nullable String clientToken,
            String firstJobId,
            boolean applyToAll,
            Hashtable<String, Object> params) {

        // Lets an authenticated client user charge waiting jobs to another user after that user
        // completes MFA. The call blocks while polling, for up to about five minutes.
        logger.debug("clientUsername is {}", clientUserName);
        ClientSession originalSession = getAuthorisedClientSession(clientUserName, machineName, ipAddress, clientToken);

        // The original session must still be authenticated. This also holds when
        // client.session.auth.required is off and getAuthorisedClientSession skips its own checks.
        if (!originalSession.isAuthenticated()) {
            logger.debug("Print as another user: Own session is no longer authenticated at the time of request.");
            return false;
        }

        ClientPopupInfo popupInfo = clientApiHelper.loadPopupInfo(params);
        String otherUsername = popupInfo.getUserName();

        // Prefers the identity stored by getExtAuthUrlForPrintAsOtherUser, and builds one from the
        // popup name, machine and IP only when none was stored.
        ClientIdentity clientIdentity = AzureMFAUtils.getClientIdentity(otherUsername);
        if (clientIdentity == null) {
            // if the client identity is not found with just the other username (not in conjunction with the
            // machine name and the IP address, then try with the original method
            clientIdentity = clientApiHelper.getClientIdentity(otherUsername, machineName, ipAddress);
        }
        ClientSession printAsSession = clientManager.getClientSession(clientIdentity);
        // The poll runs on CompletableFuture's default pool, and join blocks this request thread
        // until it returns a name or an empty string.
        CompletableFuture<String> realOtherUsernameFuture = performRegularMfaChecks(printAsSession);

        // blocks until the MFA checks have completed or timed out
        String realOtherUsername = realOtherUsernameFuture.join();

        // An empty result means MFA did not finish within the polling window; this is written to
        // the application log as a failed authentication.
        if (StringUtils.isBlank(realOtherUsername)) {
            clientApiHelper.doAppLogWarn("log-other-user-failed-auth", clientUserName, otherUsername, clientApiHelper.getMessage("log-other-user-failed-mfa"));
            logger.debug("Could not successfully authenticate for print jobs as the other user: {}", otherUsername);

            return false;
        }

        logger.debug("Authenticated as another user via MFA. Other user name: {}", realOtherUsername);

        User otherUser = null;

        try {
            // Exceptions from user creation are logged and leave otherUser null, which is then
            // reported as a user that does not exist.
            UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(realOtherUsername);
            if (userCreation.isUserExists()) {
                otherUser = userManager.getUser(realOtherUsername);
            }
        } catch (Exception e) {
            logger.error("Error creating user specified as the 'other user' in the pop-up", e);
        }

        if (otherUser == null) {
            clientApiHelper.doAppLogWarn("log-other-user-does-not-exist", clientUserName, realOtherUsername);
            return false;
        }

        // Jobs are charged to the other user's built-in account. A null account ends the call with
        // false before any job is changed.
        Account selectedAccount = otherUser.getBuiltInUserAccount();

        // The first job's printed-by name decides which jobs may be changed in batch mode and
        // whose recent accounts are updated.
        String printedByUserName = userPrintEventManager.getPrintedByUserName(firstJobId);
        if (selectedAccount == null) {
            logger.debug("The other user '{}' does not have any selectable account to choose from", realOtherUsername);
            return false;
        } else {

            // In single-job mode only firstJobId is updated. Success is true even when no
            // printed-by user is known, and in that case the recent-account list is simply not
            // updated.
            if (!applyToAll) {
                final UserPrintEventManager.UpdatePrintJobResponse response = userPrintEventManager.updatePrintEventFromClient(
                        originalSession, firstJobId, PrintEventActionEnum.PRINT, selectedAccount, null, popupInfo.getComment(),
                        popupInfo.getInvoice(), popupInfo.getChargeRates()
                );
                User printedByUser = null;
                if (response.isSuccess()) {
                    if (StringUtils.isNotBlank(printedByUserName)) {
                        printedByUser = userManager.getUser(printedByUserName);
                    }

                    if (printedByUser == null) {
                        return true;
                    }

                    logger.debug(
                            "Updating the recent accounts for User: {} with Account: {}", printedByUser.getUserName(),
                            selectedAccount.getDisplayName()
                    );
                    clientApiHelper.updatedRecentAccountSelection(selectedAccount, printedByUser);
                    return true;
                } else {
                    logger.debug(
                            "Trying to print job with ID {} as 'other user' {}, printed by {}, has failed",
                            firstJobId, realOtherUsername, printedByUserName
                    );
                    return false;
                }

            } else {
                // Batch mode returns true when at least one job updated. An empty list of waiting
                // jobs, or a list where no job matches, gives false.
                boolean hasSuccess = false;

                final List<String> eventIds = originalSession.getJobsRequiringAccountSelection();

                for (String eventId : eventIds) {
                    PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(eventId);

                    // A job is skipped when it is no longer found or its associated user differs
                    // from the first job's printed-by user.
                    if (event != null && UserUtils.userNamesAreEqual(printedByUserName, event.getAssociatedUser())) {
                        final UserPrintEventManager.UpdatePrintJobResponse response = userPrintEventManager.updatePrintEventFromClient(
                                originalSession, eventId, PrintEventActionEnum.PRINT, selectedAccount, null, popupInfo.getComment(),
                                popupInfo.getInvoice(), popupInfo.getChargeRates()
                        );
                        if (!response.isSuccess()) {
                            // We failed to update the job with the new account details
                            logger.debug("Failed to update JobId: {} from client in batch mode. {} {}", eventId,
                                    response.getErrorMessage(), event);
                        } else {
                            hasSuccess = true;
                        }
                    } else {
                        logger.debug("Not updating print log from client: {} because username doesn't match: {} event : {}",
                                originalSession.getIdentity(), printedByUserName, event);
                    }
                }

                return hasSuccess;
            }
        }
    }

    @Deprecated
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean tryPrintAsAnotherUserViaMfa(
            String clientUserName, String firstJobId, String machineName, String ipAddress, boolean applyToAll,
            Hashtable<String, Object> params
    ) {
        // Deprecated overload with a different parameter order, forwarded with a null token.
        return tryPrintAsAnotherUserViaMfa(clientUserName, machineName, ipAddress, null, firstJobId, applyToAll,
                params);
    }

    // help method to repeatedly check for the client's login status to complete via MFA
    private CompletableFuture<String> performRegularMfaChecks(ClientSession session) {
        // Polls the session every 2 seconds, up to 150 times, which is about 300 seconds, until
        // both an ID token and an authenticated user are present. It then returns that user, or an
        // empty string on timeout.
        return CompletableFuture.supplyAsync(
                () -> {
                    int retries = 0;
                    String realUserName = "";

                    final int MAX_RETRIES = 150;
                    final int RETRY_INTERVAL = 2;
                    // repeat every 2 seconds until we hit a maximum of 5 minutes
                    while (retries < MAX_RETRIES) {
                        try {
                            // The sleep comes before each check, so the earliest possible result
                            // arrives after about 2 seconds.
                            java.lang.Thread.sleep(RETRY_INTERVAL * 1000); // wait before checking
                        } catch (InterruptedException e) {
                            logger.error("Interrupted while retrying MFA check", e);
                        }

                        retries++;
                        // once the user has successfully authenticated, retrieve the session details stored
                        if (!StringUtils.isBlank(session.getIdToken()) && !StringUtils.isBlank(session.getAuthenticatedUser())) {
                            realUserName = session.getAuthenticatedUser();
                            break;
                        } else {
                            logger.debug("Print as another user {}: Waiting for the user to complete MFA", session.getIdentity().getUserName());
                        }
                    }

                    logger.debug("MFA process for printing as another user: {}, now complete.", realUserName);
                    // clean up after any more MFA processes
                    session.setIdToken("");
                    session.setNonce("");
                    session.setStateToken("");
                    session.clearAuthentication(false);

                    return realUserName;
                }
        );
    }

    // create the login URL for user to perform MFA
    private Hashtable<String, Object> getInitialMfaResponse(ClientSession session, String authNetworkUserName, String machineName, String ipAddress, String serverSocket) {
        // Prepares a session for a new MFA login and returns a reply that carries the login URL.
        // The client later calls one of the status-check methods.
        logger.debug("User authentication requires MFA.");
        // If the serverSocket is blank or null, we will instead pick a random port at which to listen on the local host
        serverSocket = getServerSocket(serverSocket);

        // As in getExtAuthUrlForPrintAsOtherUser, the value must be non-null by this point.
        serverSocket = enforceHttpsForUrl(serverSocket);

        // set these to blank for a signal that we are starting a new MFA login process when polling
        session.setNonce("");
        session.setStateToken("");
        session.setIdToken("");

        String extAuthUrl = AzureMFAUtils.generateLoginUrlForClientSession(
                session,
                configManager.getString("auth.microsoft.region"),
                serverSocket,
                configManager.getString("azure-ad-tenant-id-user-sync"),
                configManager.getString("azure-ad-app-id-user-sync")
        );
        // Add to clients map for future reference
        AzureMFAUtils.addClientIdentity(authNetworkUserName.toLowerCase(), session.getIdentity());

        // The MFA reply has an empty message and carries only the URL the client must open.
        ClientAuthResponse clientResponse = ClientAuthResponse.newMfaFail("", extAuthUrl);
        return clientResponse.saveToHashtable();
    }

    // retrieve the status of MFA for a user, if it has completed, then check if we have authenticated or not
    // if not successfully authenticated, return a failure for the username
    // if successfully authenticated, then return a response that denotes successful authentication
    private Hashtable<String, Object> checkClientSessionMfaStatus(String networkUserName, String machineName, String ipAddress, String authNetworkUsername, @Nullable Integer ttl) {
        // Decides an MFA-pending, success or failure reply from the session's stored MFA tokens
        // and authentication state.
        logger.debug("Searching for user \"{}\" in existing client sessions for MFA...", authNetworkUsername);
        // if the ttl is null, then this is not a print as another user request
        ClientSession session = clientApiHelper.getClientSession(ttl == null ? authNetworkUsername : networkUserName, machineName, ipAddress);

        // If any of the three MFA fields is blank, the login is treated as still running, and the
        // reply is an MFA reply with an empty URL.
        if (StringUtils.isBlank(session.getStateToken()) || StringUtils.isBlank(session.getNonce()) || StringUtils.isBlank(session.getIdToken())) {
            return ClientAuthResponse.newMfaFail("", "").saveToHashtable();
        }

        if (ttl == null) {
            // either user is authenticating
            // or the server has been restarted and we need to make sure that if the same client connects with the
            // same username and machine name, we'll want to just authenticate immediately straight away

            if (session.isAuthenticated()) { // it is authenticated already if its the same user
                // Returns success for the session's current user without changing the session's
                // lifetime.
                return ClientAuthResponse.newSuccess(session.getAuthenticatedUser(), "", session.getSessionToken()).saveToHashtable();
            }
        } else {
            // using the 'print as' pop up authentication
            logger.debug("Pop up authentication via MFA - has authenticated user: {}", session.getAuthenticatedUser());

            if (session.isAuthenticated()) {
                // Applies the TTL rules to the user named by MFA, including refusal of
                // unauthenticated users and the cookie path for -2.
                return authenticateClientSessionWithTTL(session, session.getAuthenticatedUser(), ttl).saveToHashtable();
            }
        }

        // The tokens are present but the session is not authenticated, which is reported as an MFA
        // login error for the named user.
        return ClientAuthResponse
                .newFail(clientApiHelper.getMessage("mfa-client-session-error-login", authNetworkUsername))
                .saveToHashtable();
    }

    private String enforceHttpsForUrl(String serverSocket) {
        if (serverSocket.startsWith("https://")) {
            logger.debug("Incoming server socket already uses HTTPS: {}", serverSocket);
            return serverSocket; // already contains HTTPS protocol, no need to change
        }
        int ssl_port = ServerConfig.getInstance().getServerSslPort();
        String result;
        if (BootConfig.getInstance().getOfferHTTPSOnPort443()) {
            // HTTPS is on port 443
            logger.debug("HTTPS on 443. Incoming server socket representation: {}", serverSocket);
            result = serverSocket.replaceFirst("^(http://)?([^:]+)(:\\d+)?$", "https://$2");
        } else {
            // HTTPS is an alternate port
            logger.debug("HTTPS on {}. Incoming server socket representation: {}", ssl_port, serverSocket);
            result = serverSocket.replaceFirst("^(http://)?([^:]+)(:\\d+)?$", "https://$2:" + ssl_port);
        }
        logger.debug("Server socket after enforcing HTTPS: {}", result);
        return result;
    }

    private void createUserIfRequiredInBackground(final String normalisedUserName) {
        // Starts one daemon thread per call, named after the user, so it does not keep the JVM
        // alive. Failure to start the thread is only logged. Exceptions inside the thread are not
        // caught here.
        try {
            Thread t = new Thread(() -> {
                userCoordinator.createUserIfRequired(normalisedUserName);
            }, "client-create-if-required-" + normalisedUserName);

            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            logger.debug("Unable to start create user if required thread", t);
        }
    }

    public Vector<String> getPendingActions(String networkUserName, String machineName, String ipAddress, int clientTimeoutSecs) {
        // Omitting the info level means level 0. The three-argument form also adds the default
        // 90-second timeout before reaching the helper.
        return getPendingActions(networkUserName, machineName, ipAddress, clientTimeoutSecs, 0);
    }

    public Vector<String> getPendingActions(String networkUserName, String machineName, String ipAddress, int clientTimeoutSecs, int actionInfoLevel) {
        return clientApiHelper.getPendingActions(networkUserName, machineName, ipAddress, clientTimeoutSecs, actionInfoLevel);
    }

    @SuppressWarnings("unchecked")
    public Vector<String> getPendingActions(String networkUserName, String machineName, String ipAddress) {
        return getPendingActions(networkUserName, machineName, ipAddress, DEFAULT_CLIENT_TIMEOUT_SECS);
    }

    /**
     * Retrieve client session and throw exceptions if they not authed
     *
     * @param networkUserName       The network username
     * @param machineName    The machine name being used by client
     * @param clientIpAddressesIn The IP of the client
     * @param clientToken        The token supplied by client to prove it's on our Trust List, if they were previously authed
     * @return The ClientSession
     * @throws biz.brarorex.pcng.webservices.xmlrpc.WebServicesApiException         If not authenticated
     * @throws com.papercut.server.lang.service.ServiceException If the client does not authenticate correctly
     */
    private ClientSession getAuthorisedClientSession(String networkUserName, String machineName, String clientIpAddressesIn, @Nullable String clientToken)
            throws com.papercut.server.lang.service.ServiceException {
        // Returns the session for the identity triple. When client.session.auth.required is set,
        // it enforces three checks in order: a token must be present, the session must be
        // authenticated, and the token must match.
        ClientSession session = clientApiHelper.getClientSession(networkUserName, machineName, clientIpAddressesIn);

        if (configManager.getBoolean("client.session.auth.required")) {
            // A null token means a client too old to send one, so the reply asks for an upgrade
            // instead of re-authentication.
            if (clientToken == null) {
                // must be an old client - no token - reject with upgrade message
                throw new com.papercut.server.lang.service.ServiceException(clientApiHelper.getMessage(MSG_UPGRADE_CLIENT));
            }

            if (!session.isAuthenticated()) {
                // Flags the session so that the client prompts the user to sign in, then fails
                // with 401.
                session.signalAuthenticationRequested();
                throw new WebServicesApiException(401, clientApiHelper.getMessage(MSG_AUTH_REQUIRED, networkUserName));
            }

            if (!session.getSessionToken().equals(clientToken)) {
                // A wrong token clears the session's authentication, so one bad token forces a new
                // sign-in even for the rightful client.
                session.clearAuthentication(true);
                throw new WebServicesApiException(401, clientApiHelper.getMessage(MSG_AUTH_REQUIRED, networkUserName));
            }
        }
        return session;
    }


    /**
     * GetClientDialogs will return the current queue of dialogs to be displayed
     * on the client.
     *
     * @param networkUserName  The network username
     * @param machineName The computer from where the request is coming
     * @param ipAddress   The IP address of the client
     * @param clientToken     Token supplied by client to prove trust
     * @return a Vector that in turn contains a parameters Hashtable for each
     * dialog
     */
    @SuppressWarnings("unchecked")
    public Vector<Vector<Hashtable<String, Object>>> getClientDialogs(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken) {
        // The auth check runs only for its exceptions; the dialogs come from the helper for the
        // same identity.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return clientApiHelper.getClientDialogs(networkUserName, machineName, ipAddress);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Vector<Vector<Hashtable<String, Object>>> getClientDialogs(String networkUserName, String machineName, String ipAddress) {
        // Forwards a null token, so this fails when session auth is required.
        return getClientDialogs(networkUserName, machineName, ipAddress, null);
    }

    @SuppressWarnings("unchecked")
    public boolean setClientDialogResponse(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String printEventID, String uniqueID, Hashtable<String, Object> responseData) {
        // After the auth check, the helper matches the response to the dialog by print event ID
        // and unique ID.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return clientApiHelper.setClientDialogResponse(networkUserName, machineName, ipAddress, printEventID, uniqueID, responseData);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public boolean setClientDialogResponse(String networkUserName, String machineName, String ipAddress, String printEventID, String uniqueID, Hashtable<String, Object> responseData) {
        return setClientDialogResponse(networkUserName, machineName, ipAddress, null, printEventID, uniqueID, responseData);
    }

    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> getPendingPrintJobs(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken) {
        // After the auth check, the helper builds one Hashtable for each waiting job.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return clientApiHelper.getPendingPrintJobs(networkUserName, machineName, ipAddress);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Vector<Hashtable<String, Object>> getPendingPrintJobs(String networkUserName, String machineName, String ipAddress) {
        return getPendingPrintJobs(networkUserName, machineName, ipAddress, null);
    }

    @SuppressWarnings("unchecked")
    public int getPendingPrintJobCount(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken) {
        // Counts the session's jobs that still need an account choice, without loading the print
        // events themselves.
        ClientSession session = getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return session.getJobsRequiringAccountSelection().size();
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public int getPendingPrintJobCount(String networkUserName, String machineName, String ipAddress) {
        return getPendingPrintJobCount(networkUserName, machineName, ipAddress, null);
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getPrintJobInfo(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String jobId) {
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(jobId);
        // A job that no longer waits for the popup returns an empty table rather than an error.
        if (event == null) {
            return new Hashtable<String, Object>(0);
        }

        ClientPrintJob clientJob = clientApiHelper.createClientJobFromPrintEvent(event);
        return clientJob.convertToHashtable();
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Hashtable<String, Object> getPrintJobInfo(String networkUserName, String machineName, String ipAddress, String jobId) {
        return getPrintJobInfo(networkUserName, machineName, ipAddress, null, jobId);
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getPrintJobPopupConfig(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String jobId) {
        // The popup configuration is built by the helper for the given job.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return clientApiHelper.getPrintJobPopupConfig(networkUserName, machineName, ipAddress, jobId);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Hashtable<String, Object> getPrintJobPopupConfig(String networkUserName, String machineName, String ipAddress, String jobId) {
        return getPrintJobPopupConfig(networkUserName, machineName, ipAddress, null, jobId);
    }

    @SuppressWarnings("unchecked")
    public Object[] updatePendingPrintJob(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String jobId, boolean cancelPrint, Hashtable<String, Object> params) {
        // After the auth check, the helper applies the print or cancel choice to a single job and
        // returns its Object[] result unchanged.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        return clientApiHelper.updatePendingPrintJob(networkUserName, machineName, ipAddress, jobId, cancelPrint, params);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Object[] updatePendingPrintJob(String networkUserName, String machineName, String ipAddress, String jobId, boolean cancelPrint, Hashtable<String, Object> params) {
        return updatePendingPrintJob(networkUserName, machineName, ipAddress, null, jobId, cancelPrint, params);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Hashtable<String, Object> updateAllPendingPrintJobs(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String firstJobId, boolean cancelPrints, Hashtable<String, Object> params) {
        try {
            boolean success = true;
            boolean allowRetry = true;
            String errorMessage = "";
            ClientSession session = getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
            logger.debug("updateAllPendingPrintJobs({}, cancel={}, params={}", session.getIdentity(), cancelPrints, params);

            String firstJobPrintedByUserName = userPrintEventManager.getPrintedByUserName(firstJobId);
            User printedByUser = null;
            if (StringUtils.isNotBlank(firstJobPrintedByUserName)) {
                printedByUser = userManager.getUser(firstJobPrintedByUserName);
            }

            // When the first job's printed-by user cannot be found, nothing is changed. The reply
            // reports success with allowRetry false so that the client stops retrying.
            if (printedByUser == null) {
                logger.debug("Cannot update all jobs. The first job: {} cannot be found.", firstJobId);
                success = true;
                allowRetry = false;
            } else {
                List<String> eventIds = session.getJobsRequiringAccountSelection();
                // Cancel mode cancels every waiting job in the session, without the username match
                // that print mode applies.
                if (cancelPrints) {
                    for (String eventId : eventIds) {
                        userPrintEventManager.cancelPrintEventFromClient(session, eventId);
                    }
                } else {
                    // An error while printing becomes a failed reply that keeps allowRetry true
                    // and carries the exception message.
                    try {
                        handlePrintPopupAction(params, session, firstJobPrintedByUserName, printedByUser, eventIds);
                    } catch (Exception e) {
                        success = false;
                        errorMessage = e.getMessage();
                    }
                }
            }

            ClientJobUpdateResponse response = new ClientJobUpdateResponse(success, allowRetry, errorMessage);
            return response.saveToHashtable();
        } catch (Exception e) {
            logger.error("Error updating all pending print jobs: {}", e.getMessage(), e);
            throw new ServiceException(
                    "Error occurred updating all pending print jobs: " + e.getMessage() + " " + e.getClass()
                            .getName(), e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Deprecated
    public Hashtable<String, Object> updateAllPendingPrintJobs(String networkUserName, String machineName, String ipAddress, String firstJobId, boolean cancelPrints, Hashtable<String, Object> params) {
       // Forwards a null token, so this fails when session auth is required.
       return  updateAllPendingPrintJobs(networkUserName, machineName, ipAddress, null, firstJobId, cancelPrints, params);
    }

    /**
     * Package-private so it can be called on its own. The popup's charge type chooses between
     * manager print, which charges the chosen account for every listed job, and standard mode,
     * which filters jobs by owner.
     */
    void handlePrintPopupAction(
            final Hashtable<String, Object> params,
            final ClientSession session,
            final String firstJobPrintedByUserName,
            final User printedByUser,
            final List<String> eventIds
    ) {
        final ClientPopupInfo popupInfo = clientApiHelper.loadPopupInfo(params);
        if (popupInfo.getChargeToAccountType()
                == ChargeToAccountType.ManagerPrint) {
            // The takeover/manager print case
            Account selectedAccount = clientApiHelper.handleManagerModePopupInfo(printedByUser, popupInfo);
            // Manager mode updates every event ID with no owner filter and passes the popup's user
            // name to the update. The event is fetched only for the failure log.
            for (String eventId : eventIds) {
                PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(eventId);

                final UserPrintEventManager.UpdatePrintJobResponse response = userPrintEventManager.updatePrintEventFromClient(
                        session, eventId, PrintEventActionEnum.PRINT, selectedAccount, popupInfo.getUserName(),
                        popupInfo.getComment(), popupInfo.getInvoice(), popupInfo.getChargeRates()
                );
                if (!response.isSuccess()) {
                    // We failed to update the job with the new account details
                    logger.debug("Failed to update jobId: {} from client in batch mode. {} {}", eventId,
                            response.getErrorMessage(), event);
                }
            }
        } else {
            // The standard / non-takeover print case
            final Account selectedAccount = clientApiHelper.handlePopupInfo(printedByUser, popupInfo);

            // Standard mode updates only jobs whose associated user matches the first job's
            // printed-by user; failures are logged and the loop carries on.
            for (String eventId : eventIds) {
                PrintEvent event = userPrintEventManager.getPrintEventRequiringAccountPopupById(eventId);

                if (event != null && UserUtils.userNamesAreEqual(firstJobPrintedByUserName, event.getAssociatedUser())) {
                    final UserPrintEventManager.UpdatePrintJobResponse response = userPrintEventManager.updatePrintEventFromClient(
                            session, eventId, PrintEventActionEnum.PRINT, selectedAccount, null, popupInfo.getComment(),
                            popupInfo.getInvoice(), popupInfo.getChargeRates()
                    );
                    if (!response.isSuccess()) {
                        // We failed to update the job with the new account details
                        logger.debug("Failed to update jobId: {} from client in batch mode. {} {}", eventId,
                                response.getErrorMessage(), event);
                    }
                } else {
                    logger.debug("Not updating print log from client: {} because username doesn't match: {} event: {}",
                            session.getIdentity(), firstJobPrintedByUserName, event);
                }
            }
            // Records the chosen account once after the loop, even when no job updated.
            clientApiHelper.updatedRecentAccountSelection(selectedAccount, printedByUser);
        }
    }

    @Deprecated
    public Vector<Vector<Object>> getAccountsForUser(String networkUserName, String machineName, String ipAddress) {
        // Deprecated: lists shared accounts for the session identity's user in vector format 1.
        // The null token it passes fails when session auth is required.
        ClientSession session = getAuthorisedClientSession(networkUserName, machineName, ipAddress, null); // Throws exception if not authed
        return getAccountsForUserAsVectors(session.getIdentity().getUserName(), 1);
    }

    @Deprecated
    public Vector<Vector<Object>> getAccountsForUser(String networkUserName, String machineName, String ipAddress, String jobId) {
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, null); // Throws exception if not authed
        // The accounts listed are those of the job's printed-by user, not of the caller.
        String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
        return getAccountsForUserAsVectors(printedByUserName, 1);
    }

    @Deprecated
    public Vector<Vector<Object>> getAccountsForUser2(String networkUserName, String machineName, String ipAddress, String jobId) {
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, null); // Throws exception if not authed
        String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
        // Same as the job-based getAccountsForUser, except that the vectors use format 2.
        return getAccountsForUserAsVectors(printedByUserName, 2);
    }

    public byte[] getUserAccountsFile(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String jobId, int accountFormat) {
        // Returns the printed-by user's shared accounts, serialised in the requested format. A
        // blank or unknown user gives a file that lists no accounts.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
        logger.debug("getUserAccountsFile - jobId: {}, printedBy: {}", jobId, printedByUserName);

        List<ClientAccount> accounts = getClientAccountsForUser(printedByUserName);
        return serializeClientAccounts(accounts, accountFormat);
    }

    @Deprecated
    public byte[] getUserAccountsFile(String networkUserName, String machineName, String ipAddress, String jobId, int accountFormat) {
        return getUserAccountsFile(networkUserName, machineName, ipAddress, null, jobId, accountFormat);
    }

    private byte[] serializeClientAccounts(final List<ClientAccount> accounts, final int accountFormat) {
        try {
            // The initial buffer holds 30 bytes per account and grows as needed; for example, 10
            // accounts start at 300 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(30 * accounts.size());
            ClientAccountFile.writeClientAccountsToStream(baos, accounts, accountFormat);
            return baos.toByteArray();
        } catch (IOException e) {
            logger.error("Error building client account bytes: {}", e.getMessage(), e);
            // An IOException becomes an unchecked ApplicationException that carries its message.
            throw new ApplicationException("Error building client account bytes: " + e.getMessage());
        }
    }

    public byte[] getAllSharedAccountsFile(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, int accountFormat) {
        // Lists all shared accounts except the template account, whoever the caller is. PINs are
        // included only when account.pin-is-visible is on.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        logger.debug("getAllSharedAccountsFile");

        boolean sendPin = configManager.getBoolean("account.pin-is-visible", false);
        SharedAccountFilter f = new SharedAccountFilter();
        f.setIncludeTemplateAccount(false);

        List<ClientAccount> accounts = accountManager.findSharedAccounts(f,
                "accountName", false, -1, -1)
                .stream()
                .map(account -> account.sharedAccountToClientAccount(sendPin))
                .collect(Collectors.toList());

        return serializeClientAccounts(accounts, accountFormat);
    }

    @Deprecated
    public byte[] getAllSharedAccountsFile(String networkUserName, String machineName, String ipAddress, int accountFormat) {
        return getAllSharedAccountsFile(networkUserName, machineName, ipAddress, null, accountFormat);
    }

    /**
     * Blank names and users missing from the rate-limited lookup both give an empty list instead
     * of an error.
     */
    private List<ClientAccount> getClientAccountsForUser(String userName) {
        if (StringUtils.isBlank(userName)) {
            return Collections.emptyList();
        }
        User user = clientApiHelper.getUserWithRateLimit(userName, "getClientAccountsForUser");
        if (user == null) {
            return Collections.emptyList();
        }

        // The PIN flag defaults to false, so PINs are left out unless enabled.
        boolean sendPin = configManager.getBoolean("account.pin-is-visible", false);
        List<Account> accountsList = accountManager.getSharedAccountsForUser(user);

        return accountsList.stream()
                .map(account -> account.sharedAccountToClientAccount(sendPin))
                .collect(Collectors.toList());
    }

    private Vector<Vector<Object>> getAccountsForUserAsVectors(String userName, int accountFormat) {
        // Converts each account to a vector in the given format and collects them into a Vector
        // for the older callers.
        List<ClientAccount> clientAccounts = getClientAccountsForUser(userName);
        return clientAccounts.stream()
                .map(clientAccount -> clientAccount.saveToVector(accountFormat))
                .collect(Collectors.toCollection(Vector::new));
    }

    public String getUsersRecentAccounts(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String jobId) {
        // Returns the printed-by user's recent accounts string, which is the empty string when no
        // such user exists.
        String recentAccounts = "";
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
        User user = userManager.getUser(printedByUserName);
        if (user != null) {
            recentAccounts = user.getAttributes().getLongString("popup-recently-used-accounts", "");
        }

        logger.debug("Recent accounts for user {} : {}", printedByUserName, recentAccounts);
        return recentAccounts;
    }

    @Deprecated
    public String getUsersRecentAccounts(String networkUserName, String machineName, String ipAddress, String jobId) {
        return getUsersRecentAccounts(networkUserName, machineName, ipAddress, null, jobId);
    }

    public String getUsersPreferredAccounts(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String jobId) {
        // Returns the printed-by user's preferred accounts string, which is the empty string when
        // no such user exists.
        String preferredAccounts = "";
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
        User user = userManager.getUser(printedByUserName);
        if (user != null) {
            preferredAccounts = user.getAttributes().getLongString("popup-preferred-accounts", "");
        }

        logger.debug("Preferred accounts for user {} : {}", printedByUserName, preferredAccounts);
        return preferredAccounts;
    }

    @Deprecated
    public String getUsersPreferredAccounts(String networkUserName, String machineName, String ipAddress, String jobId) {
        return getUsersPreferredAccounts(networkUserName, machineName, ipAddress, null, jobId);
    }

    public boolean setUsersPreferredAccounts(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String jobId, String preferredAccounts) {
        // Stores the trimmed text on the printed-by user and saves the user. It returns true even
        // when no user is found and nothing is stored.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed
        String printedByUserName = userPrintEventManager.getPrintedByUserName(jobId);
        User user = userManager.getUser(printedByUserName);
        if (user != null) {
            user.getAttributes().setLongString("popup-preferred-accounts", StringUtils.trimToEmpty(
                    preferredAccounts), 1000);
            userManager.saveUser(user);
        }
        return true;
    }

    @Deprecated
    public boolean setUsersPreferredAccounts(String networkUserName, String machineName, String ipAddress, String jobId, String preferredAccounts) {
        return setUsersPreferredAccounts(networkUserName, machineName, ipAddress, null, jobId, preferredAccounts);
    }

    public String getUserAccountsLastModifiedTime(String networkUserName, String machineName, String ipAddress, String jobId) {
        // Needs no session: it returns the shared-account last-modified time formatted with
        // Long.toString.
        long modTime = accountManager.getSharedAccountLastModifiedTime();
        logger.debug("Account last mod time: {}", modTime);
        return Long.toString(modTime);
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public String getChargeRates(String networkUserName, String machineName, String ipAddress, String jobId) {
        // Deprecated: returns only the rate string, the first element of getChargeRates2's vector.
        Vector<Object> chargeRates = getChargeRates2(networkUserName, machineName, ipAddress, jobId);
        return (String) chargeRates.getFirst();
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public Vector<Object> getChargeRates2(String networkUserName, String machineName, String ipAddress, String jobId) {
        // Deprecated: returns a two-element vector holding the rate string and a must-select flag.
        // The null token it passes fails when session auth is required.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, null); // Throws exception if not authed

        List<ChargeRate> rateList = loadJobChargeRates(jobId);

        // Remove any charge rates that are not percentage rates
        Iterator<ChargeRate> it = rateList.iterator();
        while (it.hasNext()) {
            ChargeRate chargeRate = it.next();
            if (chargeRate.getType() != ChargeRate.ChargeRateType.Percentage) {
                logger.debug("Removing incompatible charge rate: {}", chargeRate.toStringFormat(false));
                it.remove();
            }
        }

        // The must-select flag comes from the job's printer and stays false when the job or the
        // printer is not found.
        boolean mustSelect = false;
        PrintEvent pe = userPrintEventManager.getPrintEventRequiringAccountPopupById(jobId);
        if (pe != null) {
            Printer p = printerManager.findPrinter(pe.getServerName(), pe.getPrinterName());
            if (p != null) {
                mustSelect = p.getAttributes().getBoolean("charge-rates.user-must-select", false);
            }
        }

        Vector<Object> cr = new Vector<Object>(2);
        cr.add(ChargeRate.listToString(rateList, false));
        cr.add(Boolean.valueOf(mustSelect));
        return cr;
    }

    @SuppressWarnings("unchecked")
    public String getChargeRates3(String networkUserName, String machineName, String ipAddress, @Nullable String clientToken, String jobId,
                                  int format) {
        // Returns the merged rates for the job as a string built by listToString with its flag set
        // to true.
        getAuthorisedClientSession(networkUserName, machineName, ipAddress, clientToken); // Throws exception if not authed

        List<ChargeRate> rates = loadJobChargeRates(jobId);

        // Only format 1 drops per-copy rates; every other format keeps all rates.
        if (format == 1) {
            // Format 1 needs to remove per copy rates
            logger.debug("Charge rate format 1, removing per-copy rates.");
            rates.removeIf(chargeRate -> chargeRate.getType() == ChargeRate.ChargeRateType.PerCopy);
        }

        return ChargeRate.listToString(rates, true);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public String getChargeRates3(String networkUserName, String machineName, String ipAddress, String jobId,
                                  int format) {
        return getChargeRates3(networkUserName, machineName, ipAddress, null, jobId, format);
    }

    /**
     * Merges the global rates with the rates of the job's printer and formats their currencies. A
     * failed parse of either list is logged and treated as empty, so the other list is still used.
     */
    private List<ChargeRate> loadJobChargeRates(String jobId) {
        String globalRatesStr = configManager.getLongString("print.charge-rates", "");
        List<ChargeRate> globalRates;
        try {
            globalRates = ChargeRate.stringToList(globalRatesStr);
        } catch (Exception e) {
            logger.error("Unable to parse global charge rate list: {}.", globalRatesStr);
            globalRates = Collections.emptyList();
        }

        // Starts empty and stays that way when the job, the printer or a valid rate string is
        // missing, leaving only the global rates.
        List<ChargeRate> printerRates = Collections.emptyList();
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

        return clientApiHelper.formatChargeRateCurrencies(ChargeRate.merge(globalRates, printerRates));
    }
}
