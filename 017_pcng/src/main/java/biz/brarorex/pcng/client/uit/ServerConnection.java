/*
 * Wraps the client's XML-RPC calls to a print server, with one method per remote procedure. Each
 * method packs a positional Vector of arguments and unpacks the Hashtable, Vector, String, Boolean
 * or byte array that comes back into the shared model types. The constructor blocks until a plain
 * HTTP ping succeeds, trying the server name before its IP, and getGlobalConfig later adds an
 * HTTPS client when the server reports an SSL port. Most calls first run
 * appendClientIdentityParams, so setUserName must come before them; ping, getGlobalConfig,
 * userExists and checkIdentity skip that step. Every remote call goes through execute, which picks
 * the secure or plain client, logs, and turns failures into ServerConnectionException.
 */
package biz.brarorex.pcng.client.uit;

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
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogResponse;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.jose4j.json.JsonUtil;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

public class ServerConnection {

    private static final Log logger = LogFactory.getLog(ServerConnection.class);

    /**
     * Shared by the plain and the HTTPS URL, so the two endpoints differ only in scheme and port.
     */
    private final static String RPC_PATH = "/rpc/clients/xmlrpc";

    /**
     * Joins every local address into the single string argument sent after the machine name.
     */
    private final static String IP_ADDRESS_SEPARATOR = ",";

    /**
     * Replaced on each connection attempt in the constructor; once the constructor returns, it
     * points at whichever host answered the ping.
     */
    private XmlRpcClient _xmlRpcClient;

    /**
     * Stays null until getGlobalConfig sees a positive SSL port; while it is null, execute sends
     * even credential-bearing calls over the plain client.
     */
    private XmlRpcClient _secureXmlRpcClient;

    private final String _serverName;

    private final String _serverIP;

    private final int _serverPort;

    /**
     * Ends true only when the name attempt failed and the IP attempt was made;
     * setupSecureConnection and getConnectionName read it so they address the same host that
     * answered.
     */
    private boolean _useIP;

    /**
     * -1 means no SSL port is known yet; setupSecureConnection refuses any value of zero or below.
     */
    private int _sslPort = -1;

    /**
     * Must be non-blank before any method that appends the identity parameters, or those methods
     * throw.
     */
    private String _userName;

    private final String _machineName;

    private String _allIpAddresses = "";

    /**
     * Time in milliseconds after which the IP list is rebuilt. It starts at 0, so the first check
     * in the constructor always loads, and execute writes 0 after an I/O failure. It is volatile
     * because execute writes it without holding the lock.
     */
    private volatile long _ipAddressCacheExpiryTime;

    /**
     * Set only in the constructor, just before the connection loop breaks.
     */
    private boolean _connected;

    /**
     * When true, a failed secure call is raised at once instead of being repeated over plain HTTP.
     */
    private final boolean _requireSSLWhenRequested;

    /**
     * One minute, so addresses sent to the server are at most this old unless an I/O failure
     * forces an earlier rescan.
     */
    private static final long IP_CACHE_TIMEOUT_MILLIS = 60000;

    /**
     * @param retryUntilConnect
     *            loop until we connect
     * @param requireSSLWhenRequested
     *            if an SSL connection is available then require it (fail if
     *            anything goes wrong).
     */
    public ServerConnection(String serverName, String serverIP,
            int serverPort, int timeoutSecs, boolean retryUntilConnect,
            boolean requireSSLWhenRequested) {
        this._serverName = serverName;
        this._serverIP = serverIP;
        this._serverPort = serverPort;
        // Trimmed once here and never refreshed, unlike the IP list.
        this._machineName = StringUtils.trimToEmpty(NetworkUtils
                .getComputerName());
        _requireSSLWhenRequested = requireSSLWhenRequested;

        // Fills the IP cache before any call can need it; the expiry starts at 0, so this always
        // loads.
        loadAllIpAddressesIfRequired();

        // These are process-wide JDK networking properties read by the built-in HTTP handler, so
        // the last constructed instance sets the timeouts for every connection made through it.
        // For example, timeoutSecs 30 sets both to "30000" milliseconds.
        System.setProperty("sun.net.client.defaultReadTimeout", ""
                + (timeoutSecs * 1000));
        System.setProperty("sun.net.client.defaultConnectTimeout", ""
                + (timeoutSecs * 1000));
        // XmlRpc settings are static and shared by every client in the process;
        // setupSecureConnection sets the same three values again.
        XmlRpc.setKeepAlive(true);
        XmlRpc.setDefaultInputEncoding("UTF8");
        XmlRpc.setEncoding("UTF8");

        // Jitter for the retry wait, in [0, 1). With perturbation 0.5, the first wait is 5.0 s,
        // then 6.5, 8.0 and so on, growing by 1.5 s until the seventeenth increase is capped at 30
        // s. This spreads the retries of clients started at the same moment.
        double perturbation = new Random().nextDouble();
        double retryDelayIncrementSecs = 1.0 + perturbation;
        double retryDelaySecs = 4.0 + 2.0 * perturbation;
        final double maxRetryDelaySecs = 30.0;

        // We keep running here until _connected is set to true
        while (true) {
            // Each round tries the name first, then the IP, and leaves only by break on success or
            // by the exception when retries are off.
            boolean pass = false;
            URL url = null;
            // Reset every round, so the IP flag reflects only the latest round.
            _useIP = false;

            // See if we can connect via server's name.
            try {
                // Any failure here counts as a failed attempt: a malformed URL, an I/O error, a
                // fault, or ping answering false.
                url = new URL("http", serverName, serverPort, RPC_PATH);
                logger.debug("Attempting to connect using server's name: "
                        + url);
                _xmlRpcClient = new XmlRpcClient(url);
                pass = ping();
            } catch (Exception e) {
                logger.debug("Failed to connect to server using server name. "
                        + e.getMessage(), e);
                pass = false;
            }

            // The IP is tried only when the name attempt did not pass, so a working name always
            // wins.
            if (!pass) {
                try {
                    _useIP = true;
                    url = new URL("http", serverIP, serverPort, RPC_PATH);
                    logger.debug("Attempting to connect using server's IP: "
                            + url);
                    _xmlRpcClient = new XmlRpcClient(url);
                    pass = ping();
                } catch (Exception e) {
                    logger.debug(
                            "Failed to connect to server using ip address. "
                                    + e.getMessage(), e);
                    pass = false;
                }
            }

            if (pass) {
                // Success
                _connected = true;
                break;
            }

            // Without retries, exactly one round of both attempts is made before the exception.
            if (!retryUntilConnect) {
                logger.error("Unable to establish connection with server: "
                        + serverName);
                throw new ServerConnectionException(
                        "Unable to establish connection with the server: " + serverName);
            }

            // An interrupt only ends this wait early; the loop goes on to the next round.
            try {
                logger.debug("Retry connection in: " + retryDelaySecs
                        + " secs.");
                Thread.sleep((int) (retryDelaySecs * 1000));
            } catch (InterruptedException e) {
            }

            // The increment is added after each failed round and clamped, so waits never exceed 30
            // s.
            retryDelaySecs += retryDelayIncrementSecs;
            if (retryDelaySecs > maxRetryDelaySecs) {
                retryDelaySecs = maxRetryDelaySecs;
            }
        }
    }

    /**
     * Builds the HTTPS client on the same host string that answered the plain ping, name or IP,
     * with the port from getGlobalConfig. It is called only from there, after _sslPort is set.
     */
    private void setupSecureConnection() {
        if (_sslPort <= 0) {
            logger
                    .error("Invalid SSL port so not setting up SSL connection.");
            return;
        }
        URL url = null;
        String server = null;
        if (_useIP) {
            server = _serverIP;
        } else {
            server = _serverName;
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring SSL connection to: " + server + ":"
                        + _sslPort);
            }
            url = new URL("https", server, _sslPort, RPC_PATH);
        } catch (MalformedURLException e) {
            // A malformed URL leaves any earlier secure client in place and surfaces as
            // ServerConnectionException.
            throw new ServerConnectionException("Invalid URL.", e);
        }

        XmlRpc.setKeepAlive(true);
        XmlRpc.setDefaultInputEncoding("UTF8");
        XmlRpc.setEncoding("UTF8");
        _secureXmlRpcClient = new XmlRpcClient(url);
    }

    /**
     * Polls the server for actions for the current user. The arguments are the identity triple,
     * then timeoutSecs, then info level 1. Returned strings map to ClientAction by exact constant
     * name; for example, two names of which one is not a constant yield a list of one.
     */
    public List<ClientAction> getPendingActions(int timeoutSecs) {
        if (logger.isDebugEnabled()) {
            logger.debug("Requesting pending actions for: " + getUserName());
        }
        final int actionInfoLevel = 1;

        Vector params = new Vector();
        appendClientIdentityParams(params);
        params.add(timeoutSecs);
        params.add(actionInfoLevel);
        Vector<String> actionStrings = (Vector) execute("client.getPendingActions",
                params, false);
        if (actionStrings.size() == 0) {
            // Immutable empty list, so callers must not add to the result in this case.
            return Collections.emptyList();
        }
        logger.debug("Got " + actionStrings.size() + " pending actions.");
        List<ClientAction> actions = new ArrayList<ClientAction>(actionStrings
                .size());
        for (String actionString : actionStrings) {
            try {
                actions.add(ClientAction.valueOf(actionString));
            } catch (IllegalArgumentException e) {
                logger.debug("Unknown action type: " + actionString);
                // Unknown actions are ignored.
            }
        }
        return actions;
    }

    /**
     * The constructor uses this to test the freshly built plain client. It sends no identity
     * parameters, so it works before setUserName, and the Boolean reply is unboxed directly.
     */
    public boolean ping() {
        logger.debug("Pinging server");
        Vector<Object> params = new Vector<Object>();
        return (Boolean) execute("client.ping", params, false);
    }

    /**
     * Returns the server's Vector as is, with no conversion of its elements.
     */
    public Vector<String> getPendingMessages() {
        logger.debug("Requesting pending messages for: " + getUserName());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        Vector msgs = (Vector) execute("client.getUserMessages", params,
                false);
        logger.debug("Got " + msgs.size() + " pending messages.");
        return msgs;
    }

    public List<ClientPrintJob> getPendingPrintJobs() {
        logger.debug("Requesting pending print jobs for: " + getUserName());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        // Each Hashtable in the reply becomes one ClientPrintJob, keeping the server's order.
        Vector<Hashtable> result = (Vector) execute("client.getPendingPrintJobs",
                params, false);
        logger.debug("Got " + result.size() + " pending print jobs.");

        List<ClientPrintJob> jobs = new ArrayList<ClientPrintJob>(result
                .size());
        for (Hashtable jobHash : result) {
            jobs.add(new ClientPrintJob(jobHash));
        }
        return jobs;
    }

    public int getPendingPrintJobCount() {
        logger.debug("Requesting pending print job count for: "
                + getUserName());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        Integer result = (Integer) execute("client.getPendingPrintJobCount",
                params, false);
        return result.intValue();
    }

    /**
     * Refreshes the given job in place rather than returning a new one. The job id is used to ask
     * but is not overwritten. An empty Hashtable reply leaves every field of the job unchanged.
     */
    public void getUpdatedPrintJobInfo(ClientPrintJob job) {
        logger.debug("Getting updating job info for: " + job.getJobId());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        Hashtable result = (Hashtable) execute("client.getPrintJobInfo", params,
                false);
        if (result.size() == 0) {
            logger.debug("No updated job info returned for job id: "
                    + job.getJobId());
        } else {
            // Parsing into a temporary job lets the seven copied fields reuse ClientPrintJob's own
            // decoding of the table.
            ClientPrintJob updatedJob = new ClientPrintJob(result);
            job.setDocumentName(updatedJob.getDocumentName());
            job.setFormattedCost(updatedJob.getFormattedCost());
            job.setPreNotification(updatedJob.isPreNotification());
            job.setPrinterName(updatedJob.getPrinterName());
            job.setServerName(updatedJob.getServerName());
            job.setTotalPages(updatedJob.getTotalPages());
            job.setColorPages(updatedJob.getColorPages());
        }
    }

    /**
     * cancelAllPending picks between the two update calls. Passing cancelPrint true makes
     * buildAccountSelectionArgs skip every charge-account field.
     */
    public void cancelPendingPrintJob(ClientPrintJob job,
            boolean cancelAllPending) {
        if (cancelAllPending) {
            updateAllPendingPrintJobs(job, true, new ClientPopupInfo());
        } else {
            updatePendingPrintJob(job, true, new ClientPopupInfo());
        }
    }

    /**
     * update pending print job
     *
     * @param job
     *            print job
     * @param cancelPrint
     *            TRUE if the job should be cancelled. FALSE if the job is
     *            authorized to print.
     * @param popupInfo
     *            holds info from the UI
     * @return the response from the server
     */
    public ClientJobUpdateResponse updatePendingPrintJob(ClientPrintJob job,
            boolean cancelPrint, ClientPopupInfo popupInfo) {
        logger.debug("Updating print job: " + job.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        params.add(cancelPrint);
        params.add(buildAccountSelectionArgs(cancelPrint, popupInfo));
        Vector<Object> result = null;
        // The secure client is chosen only when the popup carries a password or account PIN, the
        // two values buildAccountSelectionArgs encodes.
        if (StringUtils.isNotBlank(popupInfo.getPassword())
                || StringUtils.isNotBlank(popupInfo.getAccountPin())) {
            result = (Vector<Object>) execute("client.updatePendingPrintJob", params, true);
        } else {
            result = (Vector<Object>) execute("client.updatePendingPrintJob", params, false);
        }
        // The reply's first element is the success flag. Elements 1 and 2 are read only when it is
        // false, so a success reply may hold just that one element.
        if ((Boolean) result.get(0)) {
            // Return success
            return new ClientJobUpdateResponse(true, false, "");
        }

        // Return error message
        return new ClientJobUpdateResponse((Boolean) result.get(0),
                (Boolean) result.get(1), (String) result.get(2));
    }

    /**
     * send the update signal for all pending print jobs
     *
     * @param firstJob
     *            first print job
     * @param cancelPrint
     *            TRUE if the job should be cancelled. FALSE if the job is
     *            authorized to print.
     * @param popupInfo
     *            holds info from the UI
     * @return the response from the server
     */
    public ClientJobUpdateResponse updateAllPendingPrintJobs(
            ClientPrintJob firstJob, boolean cancelPrint,
            ClientPopupInfo popupInfo) {
        logger.debug("Updating all print jobs. First JobId: "
                + firstJob.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(firstJob.getJobId());
        params.add(cancelPrint);
        params.add(buildAccountSelectionArgs(cancelPrint, popupInfo));
        Hashtable<String, Object> result = null;
        if (StringUtils.isNotBlank(popupInfo.getPassword())
                || StringUtils.isNotBlank(popupInfo.getAccountPin())) {
            result = (Hashtable) execute("client.updateAllPendingPrintJobs",
                    params, true);
        } else {
            // Unlike the single-job update, this reply is a Hashtable handed whole to
            // ClientJobUpdateResponse, which does its own decoding.
            result = (Hashtable) execute("client.updateAllPendingPrintJobs",
                    params, false);
        }
        return new ClientJobUpdateResponse(
                result);
    }

    public String getUsersRecentAccounts(ClientPrintJob job) {
        logger.debug("Getting recent accounts for user associated with jobid: "
                + job.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        // The server's string is returned unparsed; callers decode the account list themselves.
        String accounts = (String) execute("client.getUsersRecentAccounts",
                params, false);
        logger.debug("Got recent accounts: " + accounts);
        return accounts;
    }

    /**
     * @param job
     *            print job used to identify the user
     * @return the user's preferred accounts.
     */
    public String getUsersPreferredAccounts(ClientPrintJob job) {
        logger.debug("Getting preferred accounts for user associated with jobid: "
                + job.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        String accounts = (String) execute(
                "client.getUsersPreferredAccounts", params, false);
        logger.debug("Got Preferred accounts: " + accounts);
        return accounts;
    }

    public void setUsersPreferredAccounts(ClientPrintJob job,
            String preferredAccounts) {
        logger.debug("Setting prefered accounts for user associated with jobid: "
                + job.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        params.add(preferredAccounts);
        Boolean ret = (Boolean) execute("client.setUsersPreferredAccounts",
                params, false);
        // A false reply is turned into ServerConnectionException, so a normal return means the
        // server accepted the value.
        if (!ret.booleanValue()) {
            throw new ServerConnectionException(
                    "Problem setting user's preferred Accounts");
        }
    }

    public List<ChargeRate> getChargeRates(ClientPrintJob job) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        // The returned string is decoded by ChargeRate.stringToList, so the format number sent
        // here and that parser go together.
        final int version = 2;
        params.add(version);
        String rateStr = (String) execute("client.getChargeRates3", params,
                false);
        return ChargeRate.stringToList(rateStr);
    }

    /**
     * Sends the identity triple, then name, password and TTL, over the secure client when one
     * exists. The debug line below logs only the name and TTL, never the password.
     */
    public ClientAuthResponse authenticateUser(String userName,
            String password, int preferredTTLSecs) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(userName);
        params.add(password);
        params.add(preferredTTLSecs);

        logger.debug(String.format(
                "Authenticating user \"%s\" using preferred TTL %d", userName,
                preferredTTLSecs));
        Hashtable<String, Object> result = (Hashtable<String, Object>) execute("client.authenticateUser", params,
                true);
        return new ClientAuthResponse(result);
    }

    /**
     * Same order as authenticateUser, with the ID number and PIN in place of name and password;
     * the PIN is left out of the log.
     */
    public ClientAuthResponse authenticateUserByIdNumber(String IdNumber,
            String pin, int preferredTTLSecs) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(IdNumber);
        params.add(pin);
        params.add(preferredTTLSecs);

        logger.debug(String.format(
                "Authenticating Id Number \"%s\" using preferred TTL %d",
                IdNumber, preferredTTLSecs));
        Hashtable<String, Object> result = (Hashtable) execute("client.authenticateUserByIdNumber", params,
                true);
        return new ClientAuthResponse(result);
    }

    /**
     * Same argument order as authenticateUser with the shared secret in the password slot; nothing
     * is logged here, so the secret never reaches the log.
     */
    public ClientAuthResponse authenticateUserWithSharedSecret(
            String userName, String sharedSecret, int preferredTTLSecs) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(userName);
        params.add(sharedSecret);
        params.add(preferredTTLSecs);

        Hashtable<String, Object> result = (Hashtable<String, Object>) execute(
                "client.authenticateUserWithSharedSecret", params, true);
        return new ClientAuthResponse(result);
    }

    /**
     * The cookie is the only argument after the identity triple and is sent secure when possible.
     */
    public ClientAuthResponse authenticateUserWithCookie(String authCookie) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(authCookie);

        Hashtable<String, Object> result = (Hashtable<String, Object>) execute(
                "client.authenticateUserWithCookie", params, true);
        return new ClientAuthResponse(result);
    }

    public boolean clearAuthentication() {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        // Sent over the plain client, since no credential travels with this call.
        return (Boolean) execute("client.clearAuthentication",
                params, false);
    }

    /**
     * Sends no identity triple, so it works before setUserName; the given name is only the one
     * being checked, not the connection's user.
     */
    public ClientAuthResponse checkIdentity(String userName, String password) {
        Vector<Object> params = new Vector<Object>();
        params.add(userName);
        params.add(password);
        Hashtable<String, Object> result = (Hashtable<String, Object>) execute("client.checkIdentity", params,
                true);
        return new ClientAuthResponse(result);
    }

    /**
     * Asks whether the user has completed the MFA sign-in in the browser; if so the session is
     * authenticated for the given time to live.
     */
    public ClientAuthResponse authenticateUserViaMfa(String authUserName, int preferredTTLSecs) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(authUserName);
        params.add(preferredTTLSecs);

        Hashtable<String, Object> result = (Hashtable<String, Object>) execute(
                "client.authenticateUserViaMfa", params, true);
        return new ClientAuthResponse(result);
    }

    /**
     * Logs the user in with a token from the browser sign-in, for the given time to live.
     */
    public ClientAuthResponse authenticateUserWithUnifiedToken(String jwtToken, int preferredTTLSecs) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(jwtToken);
        params.add(preferredTTLSecs);

        Hashtable<String, Object> result = (Hashtable<String, Object>) execute(
                "client.authenticateUserWithUnifiedToken", params, true);
        return new ClientAuthResponse(result);
    }

    /**
     * Confirms the user's identity with a token from the browser sign-in, without logging in.
     */
    public ClientAuthResponse checkIdentityWithUnifiedToken(String jwtToken) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(jwtToken);

        Hashtable<String, Object> result = (Hashtable<String, Object>) execute(
                "client.checkIdentityWithUnifiedToken", params, true);
        return new ClientAuthResponse(result);
    }

    /**
     * Checks the token's signature against the server's published keys (/api/auth/jwks.json),
     * and that it is for the given audience and has a subject and an expiry.
     */
    public JwtClaims verifyJwt(String serverUrl, String jwtToken, String audience) throws InvalidJwtException {
        // Works apart from the RPC clients: it fetches keys over HTTPS from serverUrl plus the
        // fixed path. A new HttpsJwks is built per call, so fetched keys are not reused across
        // calls. Any failed check throws InvalidJwtException, which covers a bad signature, wrong
        // audience, missing subject or expiry, or an expired token.
        HttpsJwks jwks = new HttpsJwks(serverUrl + "/api/auth/jwks.json");
        return new JwtConsumerBuilder()
                .setExpectedAudience(audience)
                .setRequireSubject()
                .setRequireExpirationTime()
                .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(jwks))
                .build()
                .processToClaims(jwtToken);
    }

    /**
     * Returns the value of a top-level key of a JSON object as a string, or null if the text is
     * not a JSON object or has no such key.
     */
    public String extractValue(String json, String key) {
        // Parse errors and text that is not an object both end in the catch and return null.
        // Nested values come back through toString; for example, {"ok":true} with key "ok" gives
        // "true".
        try {
            Object value = JsonUtil.parseJson(json).get(key);
            return value == null ? null : value.toString();
        } catch (JoseException | RuntimeException e) {
            logger.debug("Unable to read \"" + key + "\" from response: " + e.getMessage());
            return null;
        }
    }

    /** Helper method to process popup info and requested charging account */
    private Hashtable<String, Object> buildAccountSelectionArgs(
            boolean cancelPrint, ClientPopupInfo popupInfo) {
        // Which keys appear depends on the charge type. For a cancel, only the comment, invoice
        // and charge-rate keys can be present.
        Hashtable<String, Object> args = new Hashtable<String, Object>();

        if (!cancelPrint) {
            // Writes the default back into the caller's popupInfo, so after this call the caller
            // sees PersonalAccount in place of null.
            if (popupInfo.getChargeToAccountType() == null) {
                popupInfo.setChargeToAccountType(ChargeToAccountType.PersonalAccount);
            }
            args.put("account-to-charge-type", popupInfo
                    .getChargeToAccountType().name());

            switch (popupInfo.getChargeToAccountType()) {
            case PersonalAccount:
                break;

            // PINs and passwords go through ClientPopupInfo.encodePassword before being put in the
            // table; user names and account ids go as plain strings.
            case AccountWithPin:
                args.put("account-pin", ClientPopupInfo
                        .encodePassword(popupInfo.getAccountPin()));
                break;

            case AccountFromList:
                args.put("account-id", String
                        .valueOf(popupInfo.getAccountId()));
                break;

            case OtherUser:
                args.put("username", popupInfo
                        .getUserName());
                args
                        .put("password", ClientPopupInfo
                                .encodePassword(popupInfo.getPassword()));
                break;

            // For a manager print, a non-blank PIN wins and the account id is sent only when no
            // PIN was given.
            case ManagerPrint:
                args.put("username", popupInfo
                        .getUserName());
                if (StringUtils.isNotBlank(popupInfo.getAccountPin())) {
                    args.put("account-pin", ClientPopupInfo
                            .encodePassword(popupInfo.getAccountPin()));
                } else {
                    args.put("account-id", String
                            .valueOf(popupInfo.getAccountId()));
                }
                break;

            // Any other type is logged, and only its type name and the optional keys below are
            // sent.
            default:
                logger
                        .error("Unknown handled account charge-to type: "
                                + popupInfo.getChargeToAccountType());
            }
        }

        // These three keys are added whether or not the job is being cancelled.
        if (StringUtils.isNotBlank(popupInfo.getComment())) {
            args.put("job-comment", popupInfo.getComment());
        }

        if (popupInfo.getInvoice() != null) {
            args.put("job-invoice", popupInfo.getInvoice());
        }

        // A null or empty rate list leaves the key out entirely rather than sending an empty
        // string.
        if (popupInfo.getChargeRates() != null && popupInfo.getChargeRates().size() > 0) {
        	args.put("charge-rate", 
        			ChargeRate.listToString(popupInfo.getChargeRates(), false)
        			);
        }

        return args;
    }

    /**
     * Will add the client user name, client machine name and client IP
     * addresses to the params.
     */
    private synchronized void appendClientIdentityParams(Vector<Object> params) {
        // Refreshes the IP cache first, so the address string is at most a minute old. The
        // blank-name check throws before anything is added, leaving params untouched.
        loadAllIpAddressesIfRequired();
        if (StringUtils.isBlank(getUserName())) {
            throw new ApplicationException(
                    "setUserName() must be set when calling this method");
        }
        // The order is fixed as user, machine, IPs; every caller appends its own arguments after
        // these three.
        params.add(getUserName());
        params.add(getMachineName());
        params.add(getAllIpAddresses());
    }

    /**
     * Rebuilds the list only when the expiry has passed. Addresses A and B give "A,B", and none
     * gives an empty string. It shares the instance lock with appendClientIdentityParams, so a
     * rebuild never interleaves with an append.
     */
    private synchronized void loadAllIpAddressesIfRequired() {
        if (System.currentTimeMillis() > _ipAddressCacheExpiryTime) {
            String previousIpAddresses = _allIpAddresses;
            StringBuilder sb = new StringBuilder();
            for (String ip : NetworkUtils.getAllIpAddresses()) {
                if (sb.length() > 0) {
                    sb.append(IP_ADDRESS_SEPARATOR);
                }
                sb.append(ip);
            }
            _allIpAddresses = sb.toString();
            // The next expiry is measured from the end of the scan, not from the stale value.
            _ipAddressCacheExpiryTime = System.currentTimeMillis()
                    + IP_CACHE_TIMEOUT_MILLIS;

            if (logger.isDebugEnabled()) {
                logger
                        .debug("Client's list of IP addresses is: "
                                + _allIpAddresses
                                + ". "
                                + (_allIpAddresses.equals(previousIpAddresses) ? " Unchanged."
                                        : " Previously: "
                                                + previousIpAddresses));
            }
        }
    }

    /**
     * Sends only the machine name and the cached IP string, with no user, so it can run before
     * setUserName; the cache is not refreshed here. A positive SSL port is recorded and the secure
     * client rebuilt on every call, while zero or less leaves any existing secure client as it
     * was.
     */
    public ClientGlobalConfigFromServer getGlobalConfig() {
        logger.debug("Requesting global config data from server");
        Vector<Object> params = new Vector<Object>();
        params.add(getMachineName());
        params.add(getAllIpAddresses());

        Hashtable<String, Object> data = (Hashtable<String, Object>) execute("client.getGlobalConfig",
                params, false);
        ClientGlobalConfigFromServer cc = new ClientGlobalConfigFromServer(
                data);

        logger.debug("SSL Port: " + cc.getSslPort());
        if (cc.getSslPort() > 0) {
            this._sslPort = cc.getSslPort();
            setupSecureConnection();

        }

        return cc;
    }

    public ClientUserConfigFromServer getUserConfig() {
        logger.debug("Requesting user config data from server");
        Vector<Object> params = new Vector<Object>();
        // Unlike getGlobalConfig, this needs the user name set, because of the identity triple.
        appendClientIdentityParams(params);
        Hashtable<String, Object> data = (Hashtable<String, Object>) execute("client.getUserConfig",
                params, false);
        return new ClientUserConfigFromServer(data);
    }

    public boolean userExists(String userName) {
        Vector<Object> params = new Vector<Object>();
        params.add(userName);
        // Sends only the name asked about, with no identity triple.
        return (Boolean) execute("client.userExists", params, false);
    }

    /**
     * Returns the user's balance.
     */
    public String getUserBalance(String userName) {
        logger.debug("Requesting user balance for user: " + userName);
        Vector<Object> params = new Vector<Object>(3);
        // The identity triple plus the name makes four arguments; the initial capacity of 3 only
        // sizes the Vector.
        appendClientIdentityParams(params);
        params.add(userName);
        String balance = (String) execute("client.getUserBalance", params, false);
        logger.debug("Got the balance: " + balance);
        return balance;
    }

    /** Returns null if user not found. */
    public UserDetails getUserDetails(String userNameOrId,
            boolean lookupID) {
        Vector<Object> params = new Vector<Object>(3);
        appendClientIdentityParams(params);
        params.add(userNameOrId);
        params.add(lookupID);
        Hashtable<String, Object> data = (Hashtable<String, Object>) execute("client.getUserDetails",
                params, false);
        // An empty table is how a missing user comes back; any entries are decoded by UserDetails.
        if (data.size() == 0) {
            return null;
        }
        return new UserDetails(data);
    }

    /**
     * @return popup config data required to render popup dialog for user.
     */
    public ClientPrintPopupConfig getPrintJobPopupConfig(ClientPrintJob job) {
        logger.debug("Requesting print job popup config for user "
                + getUserName() + " and job id " + job.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        Hashtable<String, Object> data = (Hashtable<String, Object>) execute(
                "client.getPrintJobPopupConfig", params, false);
        // The whole table goes to ClientPrintPopupConfig for decoding.
        return new ClientPrintPopupConfig(data);
    }

    public String getUserAccountsLastModifiedTime(ClientPrintJob job) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        // Returned as the server's string with no parsing.
        return (String) execute("client.getUserAccountsLastModifiedTime",
                params, false);
    }

    /**
     * @return the accounts available to the user
     */
    public List<ClientAccount> getUserAccounts(ClientPrintJob job,
            String username, boolean loadDisabledSharedAccounts) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        // The same level is sent to the server and passed to the reader, because the reader
        // decodes the byte stream by level; the two must agree.
        final int level = 3;
        params.add(level);
        byte[] data = (byte[]) execute("client.getUserAccountsFile",
                params, false);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // An IOException while decoding becomes ApplicationException, not
            // ServerConnectionException, since the transfer itself succeeded.
            return ClientAccountFile.readClientAccountsFromStream(bais,
                    level, loadDisabledSharedAccounts);
        } catch (IOException e) {
            throw new ApplicationException("Error loading accounts from server: "
                    + e.getMessage(), e);
        }
    }

    public List<ClientAccount> getAllSharedAccounts(boolean loadDisabledSharedAccounts) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        // Same level rule as getUserAccounts; no job id is sent, so the list is not tied to a
        // print job.
        final int level = 3;
        params.add(level);
        byte[] data = (byte[]) execute("client.getAllSharedAccountsFile",
                params, false);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            return ClientAccountFile.readClientAccountsFromStream(bais,
                    level, loadDisabledSharedAccounts);
        } catch (IOException e) {
            throw new ApplicationException("Error loading accounts from server: "
                    + e.getMessage(), e);
        }
    }

    public List<ClientDialogRequestWithJobInfo> getPendingClientDialogs() {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        Vector v = (Vector) execute("client.getClientDialogs", params, false);
        List<ClientDialogRequestWithJobInfo> r = new ArrayList<ClientDialogRequestWithJobInfo>(
                v.size());
        // Each entry is converted separately. One with a null request shows a warning dialog and
        // is skipped, and one that throws is logged and skipped, so a bad entry never drops the
        // others.
        for (Object data : v) {
            try {
                ClientDialogRequestWithJobInfo d = new ClientDialogRequestWithJobInfo(
                        (Vector) data);
                if (d.getRequest() == null) {
                    // Unknown dialog type
                    logger
                            .error("Unknown dialog type, client must be upgraded. Dialog data: "
                                    + data);
                    DialogUtils
                            .showWarningMessageDialog(
                                    null,
                                    Messages
                                            .getString(getClass(), "UserClient.message"),
                                    Messages
                                            .getString(getClass(), "UserClient.unknown-dialog"));
                } else {
                    r.add(d);
                }
            } catch (Exception e) {
                logger.error("Error occurred process dialog: " + data, e);
            }
        }
        return r;
    }

    public void setClientDialogResponse(String printEventID, String uniqueID,
            ClientDialogResponse response) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(printEventID);
        params.add(uniqueID);
        // The response is sent as its Hashtable form, and the server's reply is ignored.
        params.add(response.saveToHashtable());
        execute("client.setClientDialogResponse", params, false);
    }

    private Object execute(String method, Vector<Object> parameters,
            boolean useSecureIfAvailable) {
        try {
            boolean hasCalled = false;
            Object result = null;

            long startTime = System.currentTimeMillis();
            // The secure client is tried only when the caller asks and getGlobalConfig has built
            // one; otherwise the call goes straight to the plain client.
            if (useSecureIfAvailable && _secureXmlRpcClient != null) {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Calling secure method: " + method
                                + " (parameters suppressed)");
                    }
                    result = _secureXmlRpcClient.execute(method, parameters);
                    hasCalled = true;
                } catch (Exception e) {
                    logger.debug("Unable to call secure method.", e);
                    // When SSL is required, the failure is raised as ApplicationException, with a
                    // longer message for a handshake failure. These escape the catch blocks below,
                    // which take only XmlRpcException and IOException. When SSL is not required,
                    // hasCalled stays false and the same parameters go over the plain client.
                    if (_requireSSLWhenRequested) {
                        // Fail here.
                        if (e instanceof SSLHandshakeException) {
                            throw new ApplicationException(
                                    "Unable to establish secure connection to server.\n\nEnsure you have an official SSL certificate installed on the server "
                                            + "and are using a matching DNS name in config.properties to connect to the server.\n\n"
                                            + e.getMessage(), e);
                        }
                        throw new ApplicationException(
                                "Unable to establish secure connection to server: "
                                        + e.getMessage(), e);
                    }
                }
            }

            if (!hasCalled) {
                if (logger.isDebugEnabled()) {
                    // The secure flag also decides logging, so credential-bearing parameters stay
                    // out of the log even when the call falls back to plain HTTP.
                    if (useSecureIfAvailable) {
                        // Parameters of secure methods may hold credentials.
                        logger.debug("Calling method: " + method
                                + " (parameters suppressed)");
                    } else {
                        logger.debug("Calling method: " + method + "("
                                + parameters + ")");
                    }
                }
                result = _xmlRpcClient.execute(method, parameters);
            }

            // Large replies are summarized. A collection or map over 50 entries logs only its
            // size, for example "[not displayed, too large: 120]", and a byte array logs only its
            // length.
            if (logger.isDebugEnabled()) {
                String resultStr = null;
                if (result instanceof Collection) {
                    Collection<?> c = (Collection) result;
                    if (c.size() > 50) {
                        resultStr = "[not displayed, too large: " + c.size()
                                + "]";
                    }
                } else if (result instanceof Map) {
                    Map<?,?> c = (Map) result;
                    if (c.size() > 50) {
                        resultStr = "[not displayed, too large: " + c.size()
                                + "]";
                    }
                } else if (result instanceof byte[]) {
                    resultStr = "[byte array length "
                            + ((byte[]) result).length + "]";
                }

                if (resultStr == null) {
                    resultStr = String.valueOf(result);
                }

                logger.debug("Call to method: " + method + " took "
                        + (System.currentTimeMillis() - startTime)
                        + " ms. Result: " + resultStr);
            }

            // Convert to a checked exception
            if (result instanceof XmlRpcException) {
                throw ((XmlRpcException) result);
            }

            // Both catches wrap into ServerConnectionException. A fault keeps the method name and
            // the parameters, unless the secure flag was set. An IOException zeroes the IP cache
            // expiry, so the next identity append rescans the addresses.
            return result;
        } catch (XmlRpcException e) {
            // This is treated as an execution error on the client.
            throw new ServerConnectionException(e.getMessage() + " Method: "
                    + method + " Params: "
                    + (useSecureIfAvailable ? "(suppressed)" : parameters), e);
        } catch (IOException e) {
            // Something went wrong with the connection. We'll force the next
            // request to re-scan the ip addresses.
            _ipAddressCacheExpiryTime = 0;

            // This is treated as a disconnection.
            throw new ServerConnectionException(
                    "Problem communicating with server: " + e.getMessage(), e);
        }
    }

    /**
     * Marks failures reaching or talking to the server, so callers can catch them apart from other
     * ApplicationExceptions; the constructor and setupSecureConnection throw it too.
     */
    public static class ServerConnectionException extends
            ApplicationException {
        public ServerConnectionException(String message) {
            super(message);
        }

        public ServerConnectionException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    /**
     * @return the server used to connect to (server name or ip address)
     */
    public String getConnectionName() {
        if (!_connected) {
            throw new ApplicationException(
                    "It is only valid to call this method on an open connection");
        }
        if (_useIP) {
            return _serverIP;
        } else {
            return _serverName;
        }
    }

    public int getConnectionPort() {
        if (!_connected) {
            throw new ApplicationException(
                    "It is only valid to call this method on an open connection");
        }
        // The same port served both the name and the IP attempt, so it is returned whichever host
        // answered.
        return _serverPort;
    }

    private synchronized String getMachineName() {
        return _machineName;
    }

    public synchronized String getUserName() {
        return _userName;
    }

    /**
     * Synchronized with appendClientIdentityParams, so a change cannot land between its blank
     * check and the add.
     */
    public synchronized void setUserName(String userName) {
        this._userName = userName;
    }

    /**
     * Returns the cached string without checking its expiry; callers outside
     * appendClientIdentityParams, such as getGlobalConfig, see the value from the last refresh.
     */
    public synchronized String getAllIpAddresses() {
        return _allIpAddresses;
    }
}
