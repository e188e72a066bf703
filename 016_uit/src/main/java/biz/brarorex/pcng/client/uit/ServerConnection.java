/*
 * Wraps the client's XML-RPC calls to the server. Most calls go over plain HTTP, and calls that
 * carry passwords, PINs or secrets go over HTTPS. The constructor finds a working host by pinging
 * by name and then by IP, retrying with a growing delay if asked, and remembers which form
 * answered. getGlobalConfig must then run to learn the SSL port and build the secure client; until
 * then, secure calls also go over HTTP. Most public methods build a positional parameter Vector
 * that starts with the user name, machine name and a cached comma-joined IP list, then send it
 * through execute, which picks the channel, logs the call and turns failures into
 * ServerConnectionException. setUserName must be called before any method that sends those
 * identity parameters.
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
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class ServerConnection {

    private static final Log logger = LogFactory.getLog(ServerConnection.class);
    /**
     * The same path is used for both the HTTP and the HTTPS URLs; only the scheme, host form and
     * port differ.
     */
    private static final String RPC_PATH = "/rpc/clients/xmlrpc";
    private static final String IP_ADDRESS_SEPARATOR = ",";

    /*
     * How this works:
     * 
     * Firstly, we try to connect to the server using the RPC_PATH over HTTP,
     * using the server name first and then the IP address.
     * 
     * If unsuccessful and retrying is requested, both the server name and the
     * ip address are repeatedly attempted until a connection is made.
     * 
     * When the connection is made, "client.getGlobalConfig" can be called to
     * get a list of config settings from the server. One of these is an SSL
     * port setting. If this is not positive, SSL calls are not set up.
     * 
     * If this value is positive we set up a secure client using the preferred
     * name or IP address of the server and the designated SSL port. Secure
     * calls use it, and fall back to HTTP if the secure call fails.
     * 
     * The HTTPS is configured to trust any cert and ignore any host name
     * errors.
     */

    // Normal calls use this
    private XmlRpcClient _xmlRpcClient;
    // Secure calls, for sending passwords, use this. Will be null if HTTPS not
    // set up
    private XmlRpcClient _secureXmlRpcClient = null;
    private String _serverName;
    private String _serverIP;
    private int _serverPort;
    /**
     * True when the IP attempt answered. setupSecureConnection and getConnectionName read it, so
     * both use the same host form that passed the ping.
     */
    private boolean _useIP = false;
    /**
     * -1 means no SSL port is known. Only getGlobalConfig changes it, and only to a positive
     * value, so a later config without a port leaves the earlier value and secure client in place.
     */
    private int _sslPort = -1;

    // These need to be sent to server so they are cached here.
    private String _userName = null;
    private String _machineName = "";
    private String _allIpAddresses = "";
    /**
     * Zero is always in the past, so the first loadAllIpAddressesIfRequired call, made from the
     * constructor, always fills _allIpAddresses.
     */
    private long _ipAddressCacheExpiryTime = 0;

    /**
     * Set only after the constructor's ping succeeds; getConnectionName and getConnectionPort
     * check it.
     */
    private boolean _connected = false;

    /**
     * Sixty seconds: the IP list is rebuilt at most once a minute, and only when identity
     * parameters are being appended.
     */
    private static final long IP_CACHE_TIMEOUT_MILLIS = 60000L;

    /**
     * Returns only once a ping succeeds. With retryUntilConnect false, one round of name-then-IP
     * is tried and failure throws. With true, the rounds repeat with no limit, so the call can
     * block indefinitely.
     */
    public ServerConnection(String serverName, String serverIP, int serverPort, int timeoutSecs,
            boolean retryUntilConnect) {
        _serverName = serverName;
        _serverIP = serverIP;
        _serverPort = serverPort;
        // A null or padded computer name becomes a trimmed string, so the machine name sent to the
        // server is never null.
        _machineName = StringUtils.trimToEmpty(NetworkUtils.getComputerName());
        loadAllIpAddressesIfRequired();

        // Timeouts are set through system properties
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(timeoutSecs * 1000));
        // These are process-wide system properties read in milliseconds, so a timeoutSecs of 10
        // becomes "10000" for both read and connect.
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(timeoutSecs * 1000));

        // These XmlRpc settings are static, so they also cover the secure client built later;
        // setupSecureConnection sets them again anyway.
        XmlRpc.setKeepAlive(true);
        XmlRpc.setDefaultInputEncoding("UTF8");
        XmlRpc.setEncoding("UTF8");

        // The delay starts at 5 s and grows by 1 s after each failed round, capped at 30. The
        // waits run 5, 6, … 29, 30, 30…, so the cap is first used after the 26th failure.
        int maxRetryDelay = 30;
        int retryDelayIncrement = 1;
        int retryDelay = 5;
        while (true) {

            // Reset on each round so a success from an earlier round cannot leak into this one.
            boolean pass = false;
            URL url = null;
            // Try by server name first...
            try {
                // Set before the attempt so that whichever attempt succeeds leaves _useIP matching
                // the host held in _xmlRpcClient.
                _useIP = false;
                url = new URL("http", serverName, serverPort, RPC_PATH);

                logger.debug("Attempting to connect using server's name: " + url);
                // The client is replaced before pinging. A failed name attempt leaves a client
                // pointing at the name, which the IP attempt then overwrites.
                _xmlRpcClient = new XmlRpcClient(url);
                // "Connect" to confirm connection works
                pass = ping();
            } catch (Exception e) {
                logger.debug("Failed to connect to server using server name. " + e.getMessage(), e);
                pass = false;
            }

            // The IP is tried only when the name attempt threw or the ping returned false. Both
            // attempts use the same port and path.
            if (!pass) {
                // If by server name fails, try to connect via IP address
                try {
                    _useIP = true;
                    url = new URL("http", serverIP, serverPort, RPC_PATH);
                    logger.debug("Attempting to connect using server's IP: " + url);
                    _xmlRpcClient = new XmlRpcClient(url);
                    pass = ping();
                } catch (Exception e) {
                    logger.debug("Failed to connect to server using ip address. " + e.getMessage(), e);
                    pass = false;
                }
            }

            // On success the constructor exits immediately; no secure client exists yet.
            if (pass) {
                _connected = true;
                // The secure connection is set up later, once the config has
                // been read from the server
                return;
            }
            if (retryUntilConnect) {
                // Wait and retry the connection
                try {
                    logger.debug("Retry connection in: " + retryDelay + " secs.");
                    // An interrupt only cuts the wait short. The loop continues, so interrupting
                    // the thread does not stop the retries.
                    Thread.sleep(retryDelay * 1000);
                } catch (InterruptedException e) {
                    // Don't care
                }
                retryDelay += retryDelayIncrement;
                if (retryDelay > maxRetryDelay) {
                    retryDelay = maxRetryDelay;
                }
            } else {
                // Otherwise fail and report it
                logger.error("Unable to establish connection with server: " + serverName);
                // Unchecked, so callers that pass retryUntilConnect false must catch
                // ServerConnectionException to handle an unreachable server.
                throw new ServerConnectionException("Unable to establish connection with the server: " + serverName);
            }
        }
    }

    // Sets up the client used for secure calls. Hostnames are not checked
    // against the cert, and invalid certs are accepted.
    private void setupSecureConnection() {

        // Returns without touching _secureXmlRpcClient, so it stays null and secure calls go over
        // HTTP.
        if (_sslPort <= 0) {
            // Not set
            logger.error("Invalid SSL port so not setting up SSL connection.");
            return;
        }

        try {
            // If the HTTPS setup throws, the method logs and returns early, leaving the secure
            // client as it was, so secure calls keep falling back to HTTP.
            NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(ServerConnection.class.getPackage().getName());
        } catch (GeneralSecurityException e) {
            logger.error("Invalid SSL Setup.", e);
            return;
        }

        URL url = null;
        String server = null;
        // Uses the host form that passed the ping: for example, if only the IP answered, HTTPS
        // also goes to the IP, on _sslPort instead of _serverPort.
        if (_useIP) {
            server = _serverIP;
        } else {
            server = _serverName;
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuring SSL connection to: " + server + ":" + _sslPort);
            }
            url = new URL("https", server, _sslPort, RPC_PATH);
        } catch (MalformedURLException e) {
            // Unlike the security-setup failure above, a bad URL is thrown and propagates out of
            // getGlobalConfig.
            throw new ServerConnectionException("Invalid URL.", e);
        }

        XmlRpc.setKeepAlive(true);
        XmlRpc.setDefaultInputEncoding("UTF8");
        XmlRpc.setEncoding("UTF8");

        // Replaces any earlier secure client, so each getGlobalConfig call with a positive port
        // rebuilds it.
        _secureXmlRpcClient = new XmlRpcClient(url);
    }

    /**
     * Asks the server for pending actions for the current user, and returns only those this
     * client's ClientAction enum knows.
     */
    public List<ClientAction> getPendingActions(int timeoutSecs) {
        if (logger.isDebugEnabled()) {
            logger.debug("Requesting pending actions for: " + getUserName());
        }
        int actionInfoLevel = 1; // 1 -> Which is just Strings
        Vector params = new Vector();
        appendClientIdentityParams(params);
        // timeoutSecs and the info level follow the three identity parameters as the fourth and
        // fifth positional arguments.
        params.add(timeoutSecs);
        params.add(actionInfoLevel);

        Vector<String> actionStrings = (Vector<String>) execute("client.getPendingActions", params, false);
        // An empty server list returns an immutable empty list; callers must not add to it.
        if (actionStrings.size() == 0) {
            return Collections.emptyList();
        }
        logger.debug("Got " + actionStrings.size() + " pending actions.");
        List<ClientAction> actions = new ArrayList<ClientAction>(actionStrings.size());
        for (String actionString : actionStrings) {
            try {
                // valueOf matches enum constant names exactly, including case, so any other string
                // lands in the catch. The returned list can therefore be shorter than the server's
                // list.
                actions.add(ClientAction.valueOf(actionString));
            } catch (IllegalArgumentException e) {
                // Action unknown to this client, ignore it.
                logger.debug("Unknown action type: " + actionString);
            }
        }
        return actions;
    }

    /**
     * Sends no identity parameters, so it works before setUserName; the constructor relies on this
     * to test each host.
     */
    public boolean ping() {
        logger.debug("Pinging server");
        Vector<Object> params = new Vector<Object>();
        Boolean r = (Boolean) execute("client.ping", params, false);
        return r;
    }

    /**
     * Returns the server's Vector unchanged, without copying or converting its elements.
     */
    public Vector<String> getPendingMessages() {
        logger.debug("Requesting pending messages for: " + getUserName());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        Vector msgs = (Vector) execute("client.getUserMessages", params, false);
        logger.debug("Got " + msgs.size() + " pending messages.");
        return msgs;
    }

    public List<ClientPrintJob> getPendingPrintJobs() {
        logger.debug("Requesting pending print jobs for: " + getUserName());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        Vector<Hashtable> result = (Vector<Hashtable>) execute("client.getPendingPrintJobs", params, false);
        logger.debug("Got " + result.size() + " pending print jobs.");

        List<ClientPrintJob> jobs = new ArrayList<ClientPrintJob>(result.size());
        // Each Hashtable from the server becomes one ClientPrintJob, in server order.
        for (Hashtable jobHash : result) {
            jobs.add(new ClientPrintJob(jobHash));
        }
        return jobs;
    }

    public int getPendingPrintJobCount() {
        logger.debug("Requesting pending print job count for: " + getUserName());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        Integer result = (Integer) execute("client.getPendingPrintJobCount", params, false);
        return result;
    }

    /**
     * Refreshes the given job in place instead of returning a new one. Only the seven fields below
     * are copied; job id and other fields keep their old values.
     */
    public void getUpdatedPrintJobInfo(ClientPrintJob job) {
        logger.debug("Getting updating job info for: " + job.getJobId());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        params.add(job.getJobId());

        Hashtable result = (Hashtable) execute("client.getPrintJobInfo", params, false);
        // An empty Hashtable is the server's "no info" answer, and the job is left untouched.
        if (result.size() == 0) {
            logger.debug("No updated job info returned for job id: " + job.getJobId());
            return;
        }
        ClientPrintJob updatedJob = new ClientPrintJob(result);

        // This updates the information in the original print job with the
        // updated info (but not all info is copied, only stuff that can change)
        job.setDocumentName(updatedJob.getDocumentName());
        job.setFormattedCost(updatedJob.getFormattedCost());
        job.setPreNotification(updatedJob.isPreNotification());
        job.setPrinterName(updatedJob.getPrinterName());
        job.setServerName(updatedJob.getServerName());
        job.setTotalPages(updatedJob.getTotalPages());
        job.setColorPages(updatedJob.getColorPages());
    }

    /**
     * cancelPrint is true, so buildAccountSelectionArgs adds no charge-to fields. The response
     * from the update call is discarded.
     */
    public void cancelPendingPrintJob(ClientPrintJob job, boolean cancelAllPending) {
        if (cancelAllPending) {
            // Cancel all print jobs
            updateAllPendingPrintJobs(job, true, new ClientPopupInfo());
        } else {
            updatePendingPrintJob(job, true, new ClientPopupInfo());
        }
    }

    /**
     * Sends the job id, the cancel flag and the account-selection Hashtable after the identity
     * parameters. The channel is chosen by whether the popup carries a password or PIN.
     */
    public ClientJobUpdateResponse updatePendingPrintJob(ClientPrintJob job, boolean cancelPrint,
            ClientPopupInfo popupInfo) {
        logger.debug("Updating print job: " + job.getJobId());

        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        params.add(cancelPrint);
        params.add(buildAccountSelectionArgs(cancelPrint, popupInfo));

        Vector<Object> result = null;

        // Use the secure connection when a password or pin is sent
        if (!StringUtils.isNotBlank(popupInfo.getPassword()) && !StringUtils.isNotBlank(popupInfo.getAccountPin())) {
            // Taken only when both password and account PIN are blank; if either is present, the
            // call asks for the secure client.
            result = (Vector<Object>) execute("client.updatePendingPrintJob", params, false);
        } else {
            result = (Vector<Object>) execute("client.updatePendingPrintJob", params, true);
        }

        // The first value of this response is true or false for success or
        // failure of printing. If true we don't care about the rest of this.
        if ((Boolean) result.get(0)) {
            // A true first element ends processing, so a success reply needs only one element. A
            // failure reply must carry at least three: flag, a second Boolean and a String
            // message.
            return new ClientJobUpdateResponse(true, false, "");
        }

        return new ClientJobUpdateResponse((Boolean) result.get(0), (Boolean) result.get(1), (String) result.get(2));
    }

    /**
     * Same parameters and channel choice as updatePendingPrintJob, but the server replies with a
     * Hashtable that ClientJobUpdateResponse reads itself.
     */
    public ClientJobUpdateResponse updateAllPendingPrintJobs(ClientPrintJob firstJob, boolean cancelPrint,
            ClientPopupInfo popupInfo) {
        logger.debug("Updating all print jobs. First JobId: " + firstJob.getJobId());

        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(firstJob.getJobId());
        params.add(cancelPrint);
        params.add(buildAccountSelectionArgs(cancelPrint, popupInfo));

        Hashtable<String, Object> result = null;

        // Use the secure connection when a password or pin is sent
        if (!StringUtils.isNotBlank(popupInfo.getPassword()) && !StringUtils.isNotBlank(popupInfo.getAccountPin())) {
            result = (Hashtable<String, Object>) execute("client.updateAllPendingPrintJobs", params, false);
        } else {
            result = (Hashtable<String, Object>) execute("client.updateAllPendingPrintJobs", params, true);
        }

        ClientJobUpdateResponse response = new ClientJobUpdateResponse(result);
        return response;
    }

    public String getUsersRecentAccounts(ClientPrintJob job) {
        logger.debug("Getting recent accounts for user associated with jobid: " + job.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());

        // The accounts String is returned as the server sends it; its format is not parsed here.
        String accounts = (String) execute("client.getUsersRecentAccounts", params, false);
        logger.debug("Got recent accounts: " + accounts);
        return accounts;
    }

    public String getUsersPreferredAccounts(ClientPrintJob job) {
        logger.debug("Getting prefered accounts for user associated with jobid: " + job.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());

        String accounts = (String) execute("client.getUsersPreferredAccounts", params, false);
        logger.debug("Got Preferred accounts: " + accounts);
        return accounts;
    }

    /**
     * Stores the given preferred-accounts String on the server. A false reply becomes a
     * ServerConnectionException, so callers only see success or an exception.
     */
    public void setUsersPreferredAccounts(ClientPrintJob job, String preferredAccounts) {
        logger.debug("Setting prefered accounts for user associated with jobid: " + job.getJobId());
        Vector params = new Vector();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        params.add(preferredAccounts);

        Boolean ret = (Boolean) execute("client.setUsersPreferredAccounts", params, false);
        if (!ret) {
            throw new ServerConnectionException("Problem setting user's preferred Accounts");
        }
    }

    public List<ChargeRate> getChargeRates(ClientPrintJob job) {
        // Info level is set to 2
        Vector params = new Vector();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        params.add(2);
        // Charge rates come back as one String that ChargeRate.stringToList parses.
        String rateStr = (String) execute("client.getChargeRates3", params, false);
        List<ChargeRate> l = ChargeRate.stringToList(rateStr);
        return l;
    }

    /**
     * Uses the secure channel when available. The password is sent as passed, unlike popup
     * passwords and PINs, which are run through ClientPopupInfo.encodePassword.
     */
    public ClientAuthResponse authenticateUser(String userName, String password, int preferredTTLSecs) {
        Vector params = new Vector();
        appendClientIdentityParams(params);
        params.add(userName);
        params.add(password);
        params.add(preferredTTLSecs);

        Hashtable<String, Object> result = (Hashtable<String, Object>) execute("client.authenticateUser", params, true);
        ClientAuthResponse response = new ClientAuthResponse(result);

        return response;
    }

    public ClientAuthResponse authenticateUserWithSharedSecret(String userName, String sharedSecret,
            int preferredTTLSecs) {
        Vector params = new Vector();
        appendClientIdentityParams(params);
        params.add(userName);
        params.add(sharedSecret);
        params.add(preferredTTLSecs);

        Hashtable<String, Object> result = (Hashtable<String, Object>) execute(
                "client.authenticateUserWithSharedSecret", params, true);
        ClientAuthResponse response = new ClientAuthResponse(result);

        return response;
    }

    /**
     * The cookie alone identifies the user, sent with the identity parameters over the secure
     * channel when available.
     */
    public ClientAuthResponse authenticateUserWithCookie(String authCookie) {
        Vector params = new Vector();
        appendClientIdentityParams(params);
        params.add(authCookie);

        Hashtable<String, Object> result = (Hashtable<String, Object>) execute("client.authenticateUserWithCookie",
                params, true);
        ClientAuthResponse response = new ClientAuthResponse(result);

        return response;
    }

    /**
     * Uses plain HTTP since nothing secret is sent; still requires setUserName because identity
     * parameters are appended.
     */
    public boolean clearAuthentication() {
        Vector params = new Vector();
        appendClientIdentityParams(params);
        boolean result = (Boolean) execute("client.clearAuthentication", params, false);
        return result;
    }

    /**
     * Sends no identity parameters, so it can be called without setUserName. The credentials use
     * the secure channel when available.
     */
    public ClientAuthResponse checkIdentity(String userName, String password) {
        Vector params = new Vector();
        params.add(userName);
        params.add(password);
        Hashtable<String, Object> result = (Hashtable<String, Object>) execute("client.checkIdentity", params, true);
        ClientAuthResponse response = new ClientAuthResponse(result);
        return response;
    }

    /**
     * Builds the Hashtable of charge and job options that both update methods send. When
     * cancelPrint is true, only the comment, invoice and charge-rate entries can appear.
     */
    private Hashtable<String, Object> buildAccountSelectionArgs(boolean cancelPrint, ClientPopupInfo popupInfo) {
        Hashtable<String, Object> args = new Hashtable<String, Object>();

        if (!cancelPrint) {
            // NOTE: UNKNOWN CHARGE TO ACCOUNT DEFAULTS TO PERSONAL ACCOUNT
            if (popupInfo.getChargeToAccountType() == null) {
                // Mutates the caller's popupInfo, so after this call its charge type reads
                // PersonalAccount instead of null.
                popupInfo.setChargeToAccountType(ChargeToAccountType.PersonalAccount);
            }

            // The enum constant's name is the wire value, so renaming a constant changes what the
            // server receives.
            args.put("account-to-charge-type", popupInfo.getChargeToAccountType().name());

            switch (popupInfo.getChargeToAccountType()) {
                case PersonalAccount:
                    // Nothing more to pass to server for this one
                    break;
                case AccountWithPin:
                    // The PIN is encoded before sending; PIN and password entries always go
                    // through ClientPopupInfo.encodePassword.
                    args.put("account-pin", ClientPopupInfo.encodePassword(popupInfo.getAccountPin()));
                    break;
                case AccountFromList:
                    // The numeric id is sent as a decimal string; an account id of 42 becomes
                    // "42".
                    args.put("account-id", String.valueOf(popupInfo.getAccountId()));
                    break;
                case OtherUser:
                    args.put("username", popupInfo.getUserName());
                    args.put("password", ClientPopupInfo.encodePassword(popupInfo.getPassword()));
                    break;
                case ManagerPrint:
                    args.put("username", popupInfo.getUserName());
                    // For ManagerPrint, a non-blank PIN wins and no account id is sent; otherwise
                    // the account id is sent with the user name.
                    if (StringUtils.isNotBlank(popupInfo.getAccountPin())) {
                        // passing a pin, lets use this
                        args.put("account-pin", ClientPopupInfo.encodePassword(popupInfo.getAccountPin()));
                    } else {
                        args.put("account-id", String.valueOf(popupInfo.getAccountId()));
                    }
                    break;
                default:
                    logger.error("Unknown handled account charge-to type: " + popupInfo.getChargeToAccountType());
            }
        }

        // Comment, invoice and charge rates are added regardless of cancelPrint or charge type.
        if (StringUtils.isNotBlank(popupInfo.getComment())) {
            args.put("job-comment", popupInfo.getComment());
        }

        if (popupInfo.getInvoice() != null) {
            args.put("job-invoice", popupInfo.getInvoice());
        }

        // Only a non-empty list is sent; null or empty omits the "charge-rate" key entirely.
        if (popupInfo.getChargeRates() != null && popupInfo.getChargeRates().size() > 0) {
            // we have a list of charge rate adjustments to set
            args.put("charge-rate", ChargeRate.listToString(popupInfo.getChargeRates(), false));
        }

        return args;
    }

    /**
     * Puts user name, machine name and IP list as the first three parameters, so every caller's
     * own arguments start at index 3. Refreshes the IP cache first and throws if no user name is
     * set.
     */
    private synchronized void appendClientIdentityParams(Vector<Object> params) {
        loadAllIpAddressesIfRequired();
        if (StringUtils.isBlank(getUserName())) {
            throw new ApplicationException("setUserName() must be set when calling this method");
        }
        params.add(getUserName());
        params.add(getMachineName());
        params.add(getAllIpAddresses());
    }

    /**
     * Rebuilds the comma-joined address list once the 60-second expiry has passed; three addresses
     * become "a,b,c", and an empty set gives "". Synchronized with the other accessors so the
     * string and expiry change together.
     */
    private synchronized void loadAllIpAddressesIfRequired() {
        if (System.currentTimeMillis() > _ipAddressCacheExpiryTime) {
            Set<String> allAddresses = NetworkUtils.getAllIpAddresses();
            StringBuilder sb = new StringBuilder();
            for (String ip : allAddresses) {
                if (sb.length() > 0) {
                    sb.append(IP_ADDRESS_SEPARATOR);
                }
                sb.append(ip);
            }
            this._allIpAddresses = sb.toString();
            this._ipAddressCacheExpiryTime = System.currentTimeMillis() + IP_CACHE_TIMEOUT_MILLIS;
            logger.debug("Client's list of IP addresses is: " + this._allIpAddresses);
        }
    }

    /**
     * Sends only machine name and cached IP list, so it needs no user name and does not refresh
     * the IP cache. When the config has a positive SSL port, it builds the secure client as a side
     * effect.
     */
    public ClientGlobalConfigFromServer getGlobalConfig() {
        logger.debug("Requesting global config data from server");
        Vector params = new Vector();
        params.add(getMachineName());
        params.add(getAllIpAddresses());

        Hashtable<String, Object> data = (Hashtable<String, Object>) execute("client.getGlobalConfig", params, false);
        ClientGlobalConfigFromServer cc = new ClientGlobalConfigFromServer(data);

        // Set up the secure connection if the server has an SSL port
        logger.debug("SSL Port: " + cc.getSslPort());
        // Only a positive port replaces _sslPort and triggers setup; zero or negative leaves any
        // existing secure setup unchanged.
        if (cc.getSslPort() > 0) {
            _sslPort = cc.getSslPort();
            setupSecureConnection();
        }

        return cc;
    }

    public ClientUserConfigFromServer getUserConfig() {
        logger.debug("Requesting user config data from server");
        Vector params = new Vector();
        appendClientIdentityParams(params);

        Hashtable<String, Object> data = (Hashtable<String, Object>) execute("client.getUserConfig", params, false);
        return new ClientUserConfigFromServer(data);
    }

    /**
     * Sends only the name to check, without identity parameters, so it works before setUserName.
     */
    public boolean userExists(String userName) {
        Vector<Object> params = new Vector<Object>();
        params.add(userName);
        return (Boolean) execute("client.userExists", params, false);
    }

    public String getUserBalance(String userName) {
        logger.debug("Requesting user balance for user: " + userName);
        Vector params = new Vector(3);
        appendClientIdentityParams(params);
        params.add(userName);

        String balance = (String) execute("client.getUserBalance", params, false);
        logger.debug("Got the balance: " + balance);
        return balance;
    }

    /**
     * lookupID is passed to the server as the last parameter. An empty reply Hashtable means no
     * match and returns null rather than throwing.
     */
    public UserDetails getUserDetails(String userNameOrId, boolean lookupID) {
        Vector params = new Vector(3);
        appendClientIdentityParams(params);
        params.add(userNameOrId);
        params.add(lookupID);

        Hashtable<String, Object> data = (Hashtable<String, Object>) execute("client.getUserDetails", params, false);
        if (data.size() == 0) {
            return null;
        }
        return new UserDetails(data);
    }

    public ClientPrintPopupConfig getPrintJobPopupConfig(ClientPrintJob job) {
        logger.debug("Requesting print job popup config for user " + getUserName() + " and job id " + job.getJobId());
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());

        Hashtable<String, Object> data = (Hashtable<String, Object>) execute("client.getPrintJobPopupConfig", params,
                false);
        return new ClientPrintPopupConfig(data);
    }

    public String getUserAccountsLastModifiedTime(ClientPrintJob job) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());

        return (String) execute("client.getUserAccountsLastModifiedTime", params, false);
    }

    /**
     * The accounts arrive as a byte array in ClientAccountFile format. Level 3 is both requested
     * and given to the reader, so the two values must change together.
     */
    public List<ClientAccount> getUserAccounts(ClientPrintJob job, String username) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        params.add(job.getJobId());
        // Info level = 3
        params.add(3);

        byte[] data = (byte[]) execute("client.getUserAccountsFile", params, false);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // An IOException while parsing becomes an ApplicationException that carries the
            // parser's message.
            List<ClientAccount> accounts = ClientAccountFile.readClientAccountsFromStream(bais, 3);
            return accounts;
        } catch (IOException e) {
            throw new ApplicationException("Error loading accounts from server: " + e.getMessage(), e);
        }
    }

    /**
     * Same file format and level-3 pairing as getUserAccounts, but requests all shared accounts,
     * not one job's.
     */
    public List<ClientAccount> getAllSharedAccounts() {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        // Info level = 3
        params.add(3);
        byte[] data = (byte[]) execute("client.getAllSharedAccountsFile", params, false);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            List<ClientAccount> accounts = ClientAccountFile.readClientAccountsFromStream(bais, 3);
            return accounts;
        } catch (IOException e) {
            throw new ApplicationException("Error loading accounts from server: " + e.getMessage(), e);
        }
    }

    /**
     * Each entry from the server is parsed into a ClientDialogRequestWithJobInfo.
     */
    public List<ClientDialogRequestWithJobInfo> getPendingClientDialogs() {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);
        Vector v = (Vector) execute("client.getClientDialogs", params, false);
        List<ClientDialogRequestWithJobInfo> r = new ArrayList<ClientDialogRequestWithJobInfo>(v.size());
        for (Object data : v) {
            try {
                // Get the dialog from the server data
                ClientDialogRequestWithJobInfo d = new ClientDialogRequestWithJobInfo((Vector) data);
                if (d == null) {
                    logger.error("Unknown dialog type, client must be upgraded. Dialog data: " + data);
                    DialogUtils.showWarningMessageDialog(null, Messages
                            .getString(this.getClass(), "UserClient.message", new String[] {}), Messages.getString(
                            this.getClass(), "UserClient.unknown-dialog", new String[] {}));

                    // Dialog unknown, skip it.
                    continue;
                }
                r.add(d);
            } catch (Exception e) {
                logger.error("Error occurred process dialog: " + data, e);
            }
        }
        return r;
    }

    /**
     * Sends the response as a Hashtable from saveToHashtable; the server's return value is
     * ignored.
     */
    public void setClientDialogResponse(String printEventID, String uniqueID, ClientDialogResponse response) {
        Vector<Object> params = new Vector<Object>();
        appendClientIdentityParams(params);

        params.add(printEventID);
        params.add(uniqueID);
        params.add(response.saveToHashtable());

        execute("client.setClientDialogResponse", params, false);
    }

    // If secure is true we try and use the _secureXmlRpcClient if possible,
    // otherwise we just use the normal client. If this fails, fail.
    private Object execute(String method, Vector<Object> parameters, boolean useSecureIfAvailable) {
        // Secure calls that fail are repeated over HTTP; only failures of the HTTP call reach the
        // callers.
        try {
            boolean hasCalled = false;
            Object result = null;
            // Detect how long this request took
            long startTime = System.currentTimeMillis();
            // The secure client is used only when the caller asks for it and getGlobalConfig has
            // built it; otherwise the call goes straight to HTTP.
            if (useSecureIfAvailable && _secureXmlRpcClient != null) {
                // Try secure, it may fail
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Calling secure method: " + method + " (parameters suppressed)");
                    }
                    // Any exception here, including a server fault, makes the same call run again
                    // over HTTP with the same parameters. hasCalled stays false because this
                    // assignment is skipped.
                    result = _secureXmlRpcClient.execute(method, parameters);
                    hasCalled = true;
                } catch (Exception e) {
                    // Failed secure call so try using normal
                    logger.debug("Unable to call secure method.", e);
                }
            }

            if (!hasCalled) {
                if (logger.isDebugEnabled()) {
                    // When secure was requested but HTTP is used, parameters are still kept out of
                    // the log.
                    if (useSecureIfAvailable) {
                        // Parameters may hold passwords
                        logger.debug("Calling method: " + method + " (parameters suppressed)");
                    } else {
                        logger.debug("Calling method: " + method + "(" + parameters + ")");
                    }
                }
                // Exceptions from this call are not caught locally; they reach the outer catches
                // below.
                result = _xmlRpcClient.execute(method, parameters);
            }

            if (logger.isDebugEnabled()) {
                // For larger data types, lets not show the result
                String resultStr = null;
                // Collections and maps with more than 50 entries are logged by size only; 51
                // elements give the placeholder, while 50 are printed in full.
                if (result instanceof Collection) {
                    Collection<?> c = (Collection<?>) result;
                    if (c.size() > 50) {
                        resultStr = "[not displayed, too large: " + c.size() + "]";
                    }
                } else if (result instanceof Map) {
                    Map<?, ?> c = (Map<?, ?>) result;
                    if (c.size() > 50) {
                        resultStr = "[not displayed, too large: " + c.size() + "]";
                    }
                } else if (result instanceof byte[]) {
                    resultStr = "[byte array length " + ((byte[]) result).length + "]";
                }

                if (resultStr == null) {
                    resultStr = String.valueOf(result);
                }

                logger.debug("Call to method: " + method + " took " + (System.currentTimeMillis() - startTime)
                        + " ms. Result: " + resultStr);
            }

            // The server may return the exception instead of throwing it
            if (result instanceof XmlRpcException) {
                // Rethrown so the catch below wraps it like any other server fault.
                throw ((XmlRpcException) result);
            }

            return result;
        } catch (XmlRpcException e) {
            // Parameters appear in the message only for non-secure calls, matching the logging
            // rule above.
            String paramsStr = useSecureIfAvailable ? "(suppressed)" : String.valueOf(parameters);
            throw new ServerConnectionException(e.getMessage() + " Method: " + method + " Params: " + paramsStr, e);
        } catch (IOException e) {
            throw new ServerConnectionException("Problem communicating with server: " + e.getMessage(), e);
        }
    }

    /**
     * Unchecked wrapper for connection and server-call failures, so callers need not declare it.
     */
    public static class ServerConnectionException extends ApplicationException {
        public ServerConnectionException(String message) {
            super(message);
        }

        public ServerConnectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns the host form that passed the constructor's ping, for example the IP when the name
     * failed.
     */
    public String getConnectionName() {
        if (!_connected) {
            throw new ApplicationException("It is only valid to call this method on an open connection");
        }

        if (_useIP) {
            return _serverIP;
        }
        return _serverName;
    }

    /**
     * The HTTP port from the constructor, not the SSL port.
     */
    public int getConnectionPort() {
        if (!_connected) {
            throw new ApplicationException("It is only valid to call this method on an open connection");
        }
        return _serverPort;
    }

    /**
     * The getters and setter are synchronized on this object, so a user name set on one thread is
     * seen by calls on another.
     */
    private synchronized String getMachineName() {
        return _machineName;
    }

    public synchronized String getUserName() {
        return _userName;
    }

    public synchronized void setUserName(String userName) {
        this._userName = userName;
    }

    public synchronized String getAllIpAddresses() {
        return this._allIpAddresses;
    }
}
