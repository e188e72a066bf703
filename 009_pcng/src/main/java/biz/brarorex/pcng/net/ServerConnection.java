/*
 * Talks to the application server over XML-RPC. Each public method packs this machine's identity
 * and its own arguments into a parameter vector and hands it to execute, which runs the named
 * remote method. execute turns any protocol or I/O failure into the unchecked
 * ServerConnectionException. The constructor picks the identity, builds the client URL from
 * scheme, host, port and a fixed path, and sets UTF8 encoding and keep-alive on the library.
 * Callers can then fetch configuration, ignored hosts and users needing a group change, and push
 * per-user usage totals and a status string.
 */
package biz.brarorex.pcng.net;

import biz.brarorex.pcng.net.util.FastIgnoredHostMatcher;
import biz.brarorex.pcng.net.util.IgnoredHostMatcher;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * <p>
 * Used for performing communications with the application server.
 * </p>
 * <p>
 * Currently all communication with the server is done via the XML-RPC protocol.
 * </p>
 */
public class ServerConnection {

    private static final Log logger = LogFactory.getLog(ServerConnection.class);
    private static final String METHOD_PREFIX = "net-provider.";
    private static final String METHOD_INIT_SESSION = METHOD_PREFIX + "initiateSession";
    private static final String METHOD_GET_CONFIG = METHOD_PREFIX + "getConfig";
    private static final String METHOD_GET_IGNORED_REMOTE_HOSTS = METHOD_PREFIX + "getIgnoredRemoteHosts";
    private static final String METHOD_RECORD_USAGE_DATA = METHOD_PREFIX + "recordUsageData";
    private static final String METHOD_GET_USERS_REQUIRING_GROUP_CHANGE =
        METHOD_PREFIX + "getUsersRequiringGroupChange";
    private static final String METHOD_SET_NET_PROVIDER_STATUS = METHOD_PREFIX + "setNetProviderStatus";
    /**
     * Converts period count times seconds per period into hours in recordUsageData; for example,
     * 7200 seconds gives 2.0.
     */
    private static final double SECONDS_PER_HOUR = 60.0f * 60.0f;
    /**
     * Divisor that turns byte counters into binary megabytes; for example, 3,145,728 bytes is sent
     * as 3.0.
     */
    private static final double BYTES_PER_MB = 1024.0d * 1024.0d;
    private static final String RPC_PATH = "/rpc/net/xmlrpc";
    /**
     * Sent as the first parameter of every remote call, so the server can tell which machine is
     * reporting; it is fixed once in the constructor.
     */
    private String _netProviderIdentity;
    private String _serverName;
    private int _port;
    private XmlRpcClient _xmlRpcClient;

    public ServerConnection(String serverName, int port, boolean useSSL) {
        // setup up basic members.
        _serverName = serverName;
        _port = port;

        // Get the identity of this machine. Try to get the computer name, then the IP address,
        // and finally just set it to a random value based on the current time.
        _netProviderIdentity = StringUtils.trimToEmpty(NetworkUtils.getComputerName());
        // The name was trimmed to empty first, so blank covers both a missing and a
        // whitespace-only name; only then is the IP address tried.
        if (StringUtils.isBlank(_netProviderIdentity)) {
            _netProviderIdentity = StringUtils.trimToEmpty(NetworkUtils.getIpAddress());
            if (StringUtils.isBlank(_netProviderIdentity)) {
                // Last resort so the identity is never blank; it is derived from the clock, so
                // constructions made at different milliseconds get different identities.
                _netProviderIdentity = Checksum.getMD5Sum(String.valueOf(System.currentTimeMillis()));
            }
        }

        // In case user is using a custom certificate.
        try {
            // A failure here is only logged, and construction carries on to build the client.
            NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(ServerConnection.class.getPackage().getName());
        } catch (GeneralSecurityException e) {
            logger.error("Unable to set up SSL to ignore hostname and trust errors.", e);
        }

        // Build xml-rpc client object.
        URL url = null;
        try {
            url = new URL(useSSL ? "https" : "http", _serverName, _port, RPC_PATH);
        } catch (MalformedURLException e) {
            throw new ServerConnectionException("Invalid URL.", e);
        }

        // These are static settings on the XmlRpc class, so they apply to every XML-RPC client in
        // the process, not just this one.
        XmlRpc.setKeepAlive(true);

        // Use UTF8
        XmlRpc.setDefaultInputEncoding("UTF8");
        XmlRpc.setEncoding("UTF8");
        _xmlRpcClient = new XmlRpcClient(url);
    }

    /**
     * Sends the identity and a one-entry struct telling the server whether group updates are
     * enabled; the reply is discarded.
     */
    public void initSession(boolean groupUpdatesEnabled) {
        Vector<Object> params = new Vector<Object>();
        params.add(_netProviderIdentity);

        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("group-updates-enabled", Boolean.valueOf(groupUpdatesEnabled));

        params.add(info);

        execute(METHOD_INIT_SESSION, params);
    }

    public Hashtable<String, Object> getConfig() {
        Vector<Object> params = new Vector<Object>();
        params.add(_netProviderIdentity);

        // The cast assumes the server returns a struct; any other reply type fails here with
        // ClassCastException rather than inside execute.
        return (Hashtable<String, Object>) execute(METHOD_GET_CONFIG, params);
    }

    public Vector<Vector<Object>> getUsersThatRequireGroupChange(int fetchOnly) {
        Vector<Object> params = new Vector<Object>();
        params.add(_netProviderIdentity);
        params.add(Integer.valueOf(fetchOnly));

        return (Vector<Vector<Object>>) execute(METHOD_GET_USERS_REQUIRING_GROUP_CHANGE, params);
    }

    public IgnoredHostMatcher getIgnoredRemoteHosts() {
        Vector<Object> params = new Vector<Object>();
        params.add(_netProviderIdentity);

        String ignoredHostsStr = (String) execute(METHOD_GET_IGNORED_REMOTE_HOSTS, params);

        // Build the ignored host matcher from the list, one host per line.
        IgnoredHostMatcher matcher = new FastIgnoredHostMatcher();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(ignoredHostsStr));
            String line = null;
            // Blank lines are skipped and the others are trimmed; for example, "  a.example \n\n
            // b.example" adds two hosts.
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    // Each host is added in its own try, so a rejected entry is logged and skipped
                    // without losing the rest of the list.
                    try {
                        String ignoredDomain = line.trim();
                        matcher.addIgnoredHost(ignoredDomain);
                    } catch (Exception globe) {
                        logger.error("Error adding ignored domain: " + line + ". " + globe.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Error building ignored domain list. " + e.getMessage(), e);
        }

        // Returned even if reading stopped early, holding whatever hosts were added up to then.
        return matcher;
    }

    public void recordUsageData(List<UserNetData> usageData, int timePeriodSeconds) {
        // One vector is reused for every user and cleared at the top of each iteration, so
        // parameters never carry over between calls.
        Vector<Object> params = new Vector<Object>(8);
        ServerConnectionException failure = null;
        // Each user is sent as a separate remote call. A failure for one user is logged and the
        // loop moves on; only the first failure is kept, and it is thrown after every user has
        // been tried.
        for (UserNetData userData : usageData) {
            String userName = userData.getUserName();
            try {
                params.clear();

                params.add(_netProviderIdentity);
                params.add(userName);
                params.add(new Date(userData.getLastNetAccessTime()));
                // Hours of activity are periods times seconds per period, divided by 3600; for
                // example, 12 periods of 300 seconds gives 3600/3600 = 1.0.
                params.add(Double.valueOf((userData.getTimePeriods() * timePeriodSeconds) / SECONDS_PER_HOUR));
                // The long counter divided by the double constant gives fractional megabytes; for
                // example, 524,288 bytes is sent as 0.5.
                params.add(Double.valueOf((userData.getBytesReceived() / BYTES_PER_MB)));
                params.add(Double.valueOf((userData.getBytesSent() / BYTES_PER_MB)));
                params.add(Double.valueOf((userData.getCachedBytesReceived() / BYTES_PER_MB)));
                params.add(Double.valueOf((userData.getCachedBytesSent() / BYTES_PER_MB)));

                execute(METHOD_RECORD_USAGE_DATA, params);
            } catch (Exception e) {
                logger.error("Error occurred sending usage data to server for user: " + userName, e);
                if (failure == null) {
                    failure = new ServerConnectionException(
                        "Error occurred sending usage data to server for user: " + userName, e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public void setNetProviderStatus(String status) {
        // Best effort: any failure, including the wrapped exception from execute, is logged at
        // debug level and swallowed, so callers never see an error from this method.
        try {
            Vector<Object> params = new Vector<Object>();
            params.add(_netProviderIdentity);
            params.add(status);

            execute(METHOD_SET_NET_PROVIDER_STATUS, params);
        } catch (Exception e) {
            logger.debug("Unable to send status to server: " + status + " . " + e.getMessage(), e);
        }
    }

    /**
     * Every remote call goes through here. It logs the call at debug level, times it at trace
     * level, and wraps both XmlRpcException and IOException in ServerConnectionException with the
     * original as the cause.
     */
    private Object execute(String method, Vector<Object> parameters) {
        try {
            long startTime = System.currentTimeMillis();
            if (logger.isDebugEnabled()) {
                logger.debug("Calling method: " + method + "(" + parameters + ")");
            }

            Object result = _xmlRpcClient.execute(method, parameters);
            if (logger.isTraceEnabled()) {
                logger.trace("Call to method: " + method + " took " + (System.currentTimeMillis() - startTime)
                    + " ms.");
            }

            // A result that is itself an XmlRpcException is treated as a failure and rethrown, so
            // the catch below wraps it just like a thrown one.
            if (result instanceof XmlRpcException) {
                throw (XmlRpcException) result;
            }

            return result;
        } catch (XmlRpcException e) {
            logger.debug(e.getMessage(), e);
            throw new ServerConnectionException(e.getMessage(), e);
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            throw new ServerConnectionException("Problem communicating with server: " + e.getMessage(), e);
        }
    }

    /**
     * Unchecked, since the methods above throw it without declaring it; catching it covers any
     * failure to talk to the server.
     */
    public static class ServerConnectionException extends ApplicationException {
        public ServerConnectionException(String message) {
            super(message);
        }

        public ServerConnectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
