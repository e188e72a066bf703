/*
 * Serves the XML-RPC API used by print providers, admitting a request only after checking the
 * caller's address, the provider's reported environment version and this server's state. The base
 * class calls checkRequest before it dispatches. Each failed check writes an XML-RPC fault to the
 * response and returns false, so no handler runs. The handlers registered in initXMLRPCServlet
 * then execute the call, with the print access user name stored by the base class as the thread's
 * user.
 */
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlrpc.XmlRpcServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Defines an XML-RPC service that can be used by the print provider
 * to get information from the server.
 */
public class ProviderServlet extends BaseXMLRPCServlet {

	private static final Logger logger = LoggerFactory.getLogger(ProviderServlet.class);

	private static final String ACCESS_USER = SystemUserAccessEnum.PRINT_ACCESS_USER.getName();
	/**
	 * The fault code telling the provider to redirect to the primary server.
	 */
	static final int REDIRECT_CODE = 1000;
	/**
	 * The return code we use to indicate the client version is newer than the server.
	 */
	static final int CLIENT_VERSION_MISMATCH_CODE = 1001;
	private static final long serialVersionUID = 848064821409082776L;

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

	public ProviderServlet() {
	}

	protected ProviderServlet(final AuthenticationManager authenticationManager,
	                          final ApplicationLogManager applicationLogManager,
	                          final ServerStateManager serverStateManager,
	                          final ProviderRPCHandler providerHandler,
	                          final RemoteLogging loggingHandler, final SystemStatus systemStatus) {
		this.authenticationManager = authenticationManager;
		this.applicationLogManager = applicationLogManager;
		this.serverStateManager = serverStateManager;
		this.providerHandler = providerHandler;
		this.loggingHandler = loggingHandler;
		this.systemStatus = systemStatus;
	}

	@Override
	protected String getAccessUserName() {
		return ACCESS_USER;
	}

	@Override
	protected boolean checkRequest(final HttpServletRequest request, final HttpServletResponse response) {
		final String address = getRemoteAddress(request);
		AuthenticationResponse authResponse = authenticationManager.authenticateProviderAddress(address);
		if (!authResponse.isValid()) {
			applicationLogManager.log(
					this.getClass(),
					ApplicationLogLevelEnum.WARNING,
					"ProviderServlet.ACCESS_DENIED",
					new String[] {address});
			reportXMLRPCFault(
					0,
					"Access denied. Your IP address is not allowed to access the Print Provider API",
					response);
			return false;
		}

		// Without a User-Agent header the env version stays 0, so the provider passes the
		// newer-than-server check but is refused by any server that is not PRIMARY.
		int clientEnvVer = 0;
		String clientVersionString = "";
		final String userAgent = StringUtils.trimToNull(request.getHeader("User-Agent"));
		if (userAgent != null) {
			Map<String, String> agentMap = parseProviderUserAgent(userAgent);
			clientVersionString = StringUtils.trimToEmpty(agentMap.get("full-ver"));
			clientEnvVer = getClientEnvVer(userAgent, agentMap);
		}

		// 15 is the server's own env version, which is also shown in the fault text; a provider
		// reporting 16 gets fault code 1001.
		if (clientEnvVer > 15) {
			// The client environment version is newer than the server, report an error
			String versionStr = ApplicationInfo.getInstance().getVersion();
			applicationLogManager.log(
					this.getClass(),
					ApplicationLogLevelEnum.ERROR,
					"ProviderServlet.provider-newer-than-server",
					new String[] {address, clientVersionString});

			reportXMLRPCFault(CLIENT_VERSION_MISMATCH_CODE,
					String.format("Access denied. Print provider version (%s) is newer than the server and is not " +
									"compatible.  Please install a %s print provider.  " +
									"Env versions of Server: %d, Print Provider reported: %d",
							clientVersionString, versionStr, 15, clientEnvVer),
					response);
			return false;
		}

		final ServerStateEnum serverState = serverStateManager.getServerState();
		// Non-primary servers also reject providers below env version 12; for example, a provider
		// reporting 11 to a site server gets fault code 0.
		if ((serverState != ServerStateEnum.PRIMARY) && (clientEnvVer < 12)) {
			String versionStr = ApplicationInfo.getInstance().getVersion();
			applicationLogManager.log(
					this.getClass(),
					ApplicationLogLevelEnum.ERROR,
					"ProviderServlet.provider-out-of-date",
					new String[] {address, clientVersionString});

			reportXMLRPCFault(0, String.format("Access denied. Print provider version (%s) is not compatible with " +
					"site server. Please install a %s print provider.", clientVersionString, versionStr), response);
			return false;
		}

		// The redirect fault carries the primary server as "host:port" in its fault string under
		// REDIRECT_CODE, so the provider receives the primary address instead of a result.
		if (redirectToPrimaryServer(serverState)) {
			ServerConfig sc = ServerConfig.getInstance();
			String redirect = String.format("%s:%d", sc.getPrimaryServerAddress(), sc.getPrimaryServerPort());
			reportXMLRPCFault(REDIRECT_CODE, redirect, response);
			return false;
		}

		return true;
	}

	/**
	 * Decides whether the provider should be redirected to the primary server.
	 *
	 * @param serverState the current server state
	 * @return true if the server is a site proxy, or is not primary and the last database connection check failed
	 */
	private boolean redirectToPrimaryServer(final ServerStateEnum serverState) {
		// The checks run in order: a primary never redirects, a site proxy always does, and any
		// other state redirects only when the last recorded database check failed.
		if (serverState.isPrimary()) {
			return false;
		}
		if (serverState.isSiteProxy()) {
			return true;
		}

		final DatabaseHealthChecker.ConnectionMetrics lastDatabaseMetrics = systemStatus.getLastDatabaseMetrics();
		if (lastDatabaseMetrics.isSuccessful()) {
			return false;
		}
		logger.error("Database connection is down on site server, redirect to app server: {}",
				String.valueOf(lastDatabaseMetrics.getException()));
		return true;
	}

	private int getClientEnvVer(final String userAgent, final Map<String, String> agentMap) {
		// A missing or non-numeric env-ver value becomes 0, because tryParse yields null and the
		// Optional falls back; for example, "env-ver: x1" gives 0.
		int clientEnvVer = Optional.ofNullable(agentMap.get("env-ver"))
				.map(Ints::tryParse)
				.orElse(0);
		// Workaround for the env ver value missing in Apache XML-RPC 2.0 providers
		if (clientEnvVer == 0 && "Apache XML-RPC 2.0".equals(userAgent)) {
			// The match must be the whole header, so a provider sending exactly that string gets
			// env version 15 and passes both version checks.
			clientEnvVer = 15;
		}
		return clientEnvVer;
	}

	@Override
	protected XmlRpcServer initXMLRPCServlet(final ApplicationContext ctx) {
		XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();
		// Runs during the base class init(), so the handler fields registered below are read at
		// that point; the thread limit comes from the server config.
		int printProviderRPCHandlerMaxThreads = ServerConfig.getInstance().getPrintProviderRPCHandlerMaxThreads();
		xmlRpcServer.setMaxThreads(printProviderRPCHandlerMaxThreads);

		// The same provider handler is registered under two names, so calls using either prefix
		// reach it.
		xmlRpcServer.addHandler("print-provider", providerHandler);
		xmlRpcServer.addHandler("printprovider", providerHandler);
		xmlRpcServer.addHandler("log", loggingHandler);

		return xmlRpcServer;
	}

	/**
	 * Splits on spaces. A token ending in ':' becomes a key with its last colon removed, and the
	 * next token becomes its value; other tokens are ignored. For example, "Provider env-ver: 14
	 * full-ver: 20.1" yields env-ver=14 and full-ver=20.1. A trailing key with no value is
	 * dropped, and a repeated key keeps its last value.
	 */
	private Map<String, String> parseProviderUserAgent(final String agentStr) {
		Map<String, String> map = Maps.newHashMap();
		String key = null;
		for (String token : Splitter.on(' ').omitEmptyStrings().trimResults().split(agentStr)) {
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
