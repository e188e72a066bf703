package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.status.DatabaseHealthChecker;
import biz.brarorex.pcng.service.status.SystemStatus;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlrpc.XmlRpcServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Servlet implementation of the server -> client print provider XML-RPC
 * interface.
 */
public class ProviderServlet extends BaseXMLRPCServlet {

    private static final Logger logger = LoggerFactory.getLogger(ProviderServlet.class);

    /** The name of the user identity used by this servlet */
    private static final String ACCESS_USER = SystemUserAccessEnum.PRINT_ACCESS_USER.getName();

    /**
     * Fault code telling the provider to reconnect elsewhere; the fault message carries the
     * primary server as "address:port".
     */
    static final int REDIRECT_CODE = 1000;

    /**
     * Fault code sent when the provider reports an env ver above 15, the newest this server
     * accepts.
     */
    static final int CLIENT_VERSION_MISMATCH_CODE = 1001;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private ApplicationLogManager applicationLogManager;

    @Autowired
    private ServerStateManager serverStateManager;

    @Autowired
    private ProviderRPCHandler providerHandler;

    @Autowired
    private RemoteLogging loggingHandler;

    @Autowired
    private SystemStatus systemStatus;

    /**
     * {@inheritDoc}
     *
     * @return the {@link SystemUserAccessEnum#PRINT_ACCESS_USER} username.
     */
    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Check request by verifying that the remote address is allowed to access
     * the print provider API. Uses User-Agent env-ver info and logs the provider
     * ip address if the provider is not compatible with this server.
     * <p>
     * Redirects the provider to the primary server where required.
     */
    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {
        String address = getRemoteAddress(request);
        // The address check runs first, so a denied address gets a code 0 fault and its User-Agent
        // is never read.
        AuthenticationResponse authResponse = authenticationManager.authenticateProviderAddress(address);
        if (!authResponse.isValid()) {
            applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING,
                    "ProviderServlet.ACCESS_DENIED", new String[] {address});
            reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Print Provider API",
                    response);
            return false;
        }

        // A missing or blank User-Agent leaves env ver 0. The primary accepts that, but any other
        // server refuses it as below 12.
        int clientEnvVer = 0;
        String clientVersionString = "";
        String userAgent = StringUtils.trimToNull(request.getHeader("User-Agent"));
        if (userAgent != null) {
            Map<String, String> agentMap = parseProviderUserAgent(userAgent);

            clientVersionString = StringUtils.trimToEmpty(agentMap.get("full-ver"));
            clientEnvVer = getClientEnvVer(userAgent, agentMap);
        }

        // Refused on every server state, so a too-new provider is never redirected to the primary.
        if (clientEnvVer > 15) {
            String versionStr = ApplicationInfo.getInstance().getVersion();
            applicationLogManager.log(getClass(), ApplicationLogLevelEnum.ERROR,
                    "ProviderServlet.provider-newer-than-server",
                    new String[] {address, clientVersionString});
            String errStr = String.format(
                    "Access denied. Print provider version (%s) is newer than the server and is not compatible.  "
                            + "Please install a %s print provider."
                            + "  Env versions of Server: %d, Print Provider reported: %d",
                            clientVersionString, versionStr, 15, clientEnvVer);
            reportXMLRPCFault(CLIENT_VERSION_MISMATCH_CODE, errStr, response);
            return false;
        }

        ServerStateEnum serverState = serverStateManager.getServerState();

        /*
         * Servers other than the primary reject print providers older than env
         * ver 12.
         */
        if (serverState != ServerStateEnum.PRIMARY && clientEnvVer < 12) {
            String versionStr = ApplicationInfo.getInstance().getVersion();
            applicationLogManager.log(getClass(), ApplicationLogLevelEnum.ERROR,
                    "ProviderServlet.provider-out-of-date", new String[] {address, clientVersionString});
            String errStr = String.format(
                    "Access denied. Print provider version (%s) is not compatible with site server. "
                            + "Please install a %s print provider.",
                            clientVersionString, versionStr);
            reportXMLRPCFault(0, errStr, response);
            return false;
        }

        // Only reached once both version checks pass, so an incompatible provider gets a version
        // fault rather than a redirect.
        if (redirectToPrimaryServer(serverState)) {
            final ServerConfig sc = ServerConfig.getInstance();
            String redirect = String.format("%s:%d", sc.getPrimaryServerAddress(), sc.getPrimaryServerPort());
            reportXMLRPCFault(REDIRECT_CODE, redirect, response);
            return false;
        }

        return true;
    }

    private boolean redirectToPrimaryServer(ServerStateEnum serverState) {

        // The primary never redirects, a site proxy always does, and any other server redirects
        // only while its last database check failed.
        if (serverState.isPrimary()) {
            return false;// never redirect the app server
        }

        if (serverState.isSiteProxy()) {
            return true;// if running the proxy?
        }

        DatabaseHealthChecker.ConnectionMetrics lastDatabaseMetrics = systemStatus.getLastDatabaseMetrics();
        if (lastDatabaseMetrics.isSuccessful()) {
            return false;
        }

        logger.error("Database connection is down on site server, redirect to app server: {}",
                String.valueOf(lastDatabaseMetrics.getException()));

        return true;
    }

    private int getClientEnvVer(String userAgent, Map<String, String> agentMap) {
        // A missing or non-numeric "env-ver" gives 0, because Ints.tryParse returns null for text
        // it cannot parse.
        int clientEnvVer = Optional.ofNullable(agentMap.get("env-ver"))
                .map(Ints::tryParse)
                .orElse(0);

        /*
         * Some print providers send a user agent from which the env-ver can't be
         * parsed. If the client environment version is 0 from the above parsing,
         * and the useragent is Apache XML-RPC 2.0, then assume the client env
         * version matches the server's env version and continue.
         */
        if (clientEnvVer == 0 && "Apache XML-RPC 2.0".equals(userAgent)) {
            // 15 passes both checks in checkRequest, being neither above 15 nor below 12.
            clientEnvVer = 15;
        }

        return clientEnvVer;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Creates and initializes a {@link XmlRpcServer} to handle print provider
     * communications.
     */
    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext ctx) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();
        // Uses the provider thread limit, which is separate from the client limit the release
        // station uses.
        xmlRpcServer.setMaxThreads(ServerConfig.getInstance().getPrintProviderRPCHandlerMaxThreads());

        // Add xml rpc handlers
        xmlRpcServer.addHandler("print-provider", providerHandler);
        // Both spellings name the same handler, so callers using either form reach it.
        xmlRpcServer.addHandler("printprovider", providerHandler);

        xmlRpcServer.addHandler("log", loggingHandler);
        return xmlRpcServer;
    }

    /**
     * Space-separated tokens where a token ending in ':' names the key and the next token is its
     * value. For example, "env-ver: 14 full-ver: 1.2" gives {env-ver=14, full-ver=1.2}. Other
     * tokens are skipped, a repeated key keeps its last value, and a trailing key with no value is
     * dropped.
     */
    private Map<String, String> parseProviderUserAgent(String agentStr) {
        Map<String, String> map = Maps.newHashMap();
        String key = null;
        for (String token : Splitter.on(' ').omitEmptyStrings().trimResults().split(agentStr)) {
            // We omitted 'empty strings' above, so no check for nullness
            if (key != null) {
                map.put(key, token);
                key = null;
            } else if (token.endsWith(":")) {
                key = StringUtils.substringBeforeLast(token, ":");
            }
        }
        return map;
    }

}
