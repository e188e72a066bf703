/*
 * Starts the Azure OAuth authorization-code flow: it validates the submitted username, tenant, app
 * ID, secret and origin, stores them in config, then primes AzureGraphOAuthCallbackServlet's
 * static state nonce, redirect target, region and redirect URI, and replies with JSON holding the
 * authorize URL for the browser to open. Those setters must run before the browser reaches the
 * callback, which rejects a missing or mismatched state and reuses the region and redirect URI for
 * its token request.
 */
package biz.brarorex.pcng.service.oauth2;

import biz.brarorex.pcng.service.impl.AzureServiceAddresses;
import biz.brarorex.pcng.util.PCRandomStringUtil;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.papercut.server.lang.service.ConfigManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serial;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureGraphOAuthInitServlet extends AutoWiringHttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(AzureGraphOAuthInitServlet.class);
	private static final String SCHEME = "HTTPS";
	private static final String SMTP_SCOPE = "/SMTP.Send";
	private static final String IMAP_SCOPE = "/IMAP.AccessAsUser.All";
	/**
	 * Fixed sentinel compared with the submitted secret; a match means the stored secret should be
	 * used instead of the request value.
	 */
	private static final String MASK_VALUE = "71d947a2-4b61-40d2-9cdb-56ea4317cc31";


	@Serial
	private static final long serialVersionUID = -7475718622702835901L;
	/**
	 * Injected through the setter at the end of the class and used for every config read and write
	 * in doGet.
	 */
	ConfigManager configManager;

	@Override
	public void init() throws ServletException {
		super.init();
	}


	@Override
	protected void doGet(final HttpServletRequest request, HttpServletResponse response) throws IOException {
		// socket and region are optional here; only username, clientId, clientSecret, tenantId and
		// origin are checked for blanks.
		String userName = request.getParameter("username");
		String clientId = request.getParameter("clientId");
		String clientSecret = request.getParameter("clientSecret");
		String tenantId = request.getParameter("tenantId");
		String socket = request.getParameter("socket");
		String region = request.getParameter("region");
		String origin  = request.getParameter("origin");
		// Missing credentials give 400 before origin is checked, so a request lacking both gets
		// 400, not 403.
		if(StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret) ||
				StringUtils.isBlank(tenantId) || StringUtils.isBlank(userName)) {

			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Username, Tenant/Directory ID, Client/App ID " +
					"and Client Secret cannot be blank.");
			return;
		}
		// if origin is blank send an unauthorized error
		if(StringUtils.isBlank(origin)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request from unknown sources. Unauthorized.");
			return;
		}
		if(MASK_VALUE.equals(clientSecret)) {
			// replace with the value currently in config
			logger.debug("The client secret submitted is a masked value");
			// Resolves the sentinel to the real secret saved by an earlier request.
			String clientSecretInConfig = configManager.getString("notify.smtp.outlook-client-secret");

			// If config already holds the sentinel itself there is no real secret left, so the
			// entry is cleared and the user must enter the secret again.
			if(clientSecretInConfig.equals(clientSecret)){
				// The value in config is a masked value as well. So we delete it
				configManager.setString("notify.smtp.outlook-client-secret", "");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Client secret in configs has been " +
						"overwritten by a mask. Please re-enter and click on the APPLY button to save again.\n" +
						"Then click on Authorize button again.");
				return;
			}
			clientSecret = clientSecretInConfig;
		} // else proceed as normal
		if(StringUtils.isBlank(socket)) {
			// if we failed to get the socket, build it from the request URL
			String requestURL = request.getRequestURL().toString();
			socket = WebUtils.replacePathInURI(URI.create(requestURL), "").toString();
			if(socket.endsWith("/")) {
				socket = socket.substring(0, socket.length() - 1);
			}
			logger.debug("Socket should ideally not be blank but the socket is now {}", socket);
		}
		// update configs
		configManager.setString("notify.smtp.username", userName);
		// The sender address is set to the same account that is being authorized.
		configManager.setString("notify.mail.from", userName);
		configManager.setString("notify.smtp.outlook-tenant-id", tenantId);
		configManager.setString("notify.smtp.outlook-app-id", clientId);
		if(!MASK_VALUE.equals(clientSecret))
			configManager.setString("notify.smtp.outlook-client-secret", clientSecret);
		logger.debug("Azure OAuth init: Saved params from request.");
		// generate a random string for state attribute
		String stateNonce = PCRandomStringUtil.randomAlphanumeric(32);
		AzureGraphOAuthCallbackServlet.setState(stateNonce);
		// set the redirect target for callback and the region
		AzureGraphOAuthCallbackServlet.setRedirectTarget(origin);
		AzureGraphOAuthCallbackServlet.setRegion(region);
		// Same redirect URI as placed in the authorize URL below, which the token exchange must
		// repeat.
		AzureGraphOAuthCallbackServlet.setRedirectURI(buildRedirectUri(socket));
		String authUri = getAuthUri(socket, region, tenantId, stateNonce, clientId);
		ObjectMapper mapper = new ObjectMapper();
		Map<String, String> responseData = new HashMap<>();
		responseData.put("url", authUri);
		String jsonResponse = mapper.writeValueAsString(responseData);
		logger.debug("JSON response is {}", jsonResponse);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(jsonResponse);
	}


	private String getAuthUri(String socket, String region, String tenantId, String nonce, String clientId) {
		// https://{login-host}/{tenant ID}/oauth2/v2.0/authorize
		String host = AzureServiceAddresses.getLoginHostWithRegion(region);
		String outlookHost = AzureServiceAddresses.getOutlookHostWithRegion(region);
		String imapScopeString = "https://" + outlookHost + IMAP_SCOPE;
		String smtpScopeString = "https://"+ outlookHost + SMTP_SCOPE;
		String offlineAccess = "offline_access";
		String scopeString = offlineAccess + " " + imapScopeString + " "+ smtpScopeString ;
		logger.debug("Scope string looks like {}", scopeString);
		String authUri = new HttpUrl.Builder()
				.scheme(SCHEME)
				.host(host)
				.addPathSegment(tenantId)
				.addPathSegment("oauth2")
				.addPathSegment("v2.0")
				.addPathSegment("authorize")
				.addQueryParameter("client_id", clientId)
				.addQueryParameter("response_type", "code")
				.addQueryParameter("state", nonce)
				.addQueryParameter("redirect_uri", buildRedirectUri(socket))
				.addQueryParameter("scope", scopeString)
				.build()
				.url()
				.toString();
		logger.debug("Built auth url: {}", authUri);
		return authUri;
	}

	/**
	 * Appends the fixed callback path to the socket, so a socket ending in "/" would produce a
	 * double slash.
	 */
	private String buildRedirectUri(String socket) {
		return socket + "/azure-oauth2-callback";
	}



	@Autowired
	private void setConfigManager(ConfigManager cm) {
		this.configManager = cm;
	}
}
