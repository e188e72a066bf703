package biz.brarorex.pcng.service.oauth2;

import biz.brarorex.pcng.service.impl.AzureServiceAddresses;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.papercut.server.lang.service.ConfigManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serial;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureGraphOAuthCallbackServlet extends AutoWiringHttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(AzureGraphOAuthCallbackServlet.class);
	private static final String OAUTH2 = "oauth2";
	private static final String VERSION = "v2.0";
	private static final String TOKEN_PATH = "token";
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String SMTP_SCOPE = "/SMTP.Send";
	private static final String IMAP_SCOPE = "/IMAP.AccessAsUser.All";

	private static final String GRANT_TYPE = "authorization_code";


	@Serial
	private static final long serialVersionUID = -5799015552120603757L;
	// Static parameters needs to be set before each use of this servlet
	private static String state;
	private static String redirectTarget;
	private static String redirectUrlForRequest;
	private static String region;

	private ConfigManager configManager;

	@Override
	public void init() throws ServletException {
		super.init();
	}

	// set state
	public static void setState(String nonce) {
		state = nonce;
	}

	// set redirect target
	public static void setRedirectTarget(String requestOrigin) {
		redirectTarget = requestOrigin;
	}

	// set region for the request
	public static void setRegion(String currentRegion) {
		region = currentRegion;
	}

	// set redirect URI for the request
	public static void setRedirectURI(String redirectURI) {
		redirectUrlForRequest = redirectURI;
	}


	/**
	 * Method that gets the payload and exchanges it for access tokens
	 * @param request the http servlet request, part of the base signature
	 * @param response the http servlet response, part of the base signature
	 * @throws IOException if the redirect cannot be sent
	 */
	public void doGet(final HttpServletRequest request, HttpServletResponse response) throws IOException {
		String passedBackState = request.getParameter("state");
		String authCode = request.getParameter("code");
		// checking if error occurred when obtaining authcode response
		if (request.getParameter("error") != null || request.getParameter("error_description") != null) {
			onError(request, response, request.getParameter("error_description"));
			return;
		}
		// check if state matches
		if(passedBackState == null || authCode == null) onError(request, response, null);
		else {
			if (state == null || !passedBackState.equals(state)) {
				onError(request, response, "State passed back does not equal the value set when this request initiated");
			}
			else {
				// the state value is single use
				state = null;
				if(StringUtils.isBlank(authCode)) {
					onError(request, response, "authCode returned was null or blank");
				}
				else {
					onAuthCodeSuccess(request, response, authCode);
				}
			}
		}
	}

	private void onAuthCodeSuccess(HttpServletRequest originalRequest, HttpServletResponse originalResponse,
								   String authCode) throws IOException{
		OkHttpClient client = new OkHttpClient();
		Request request = buildNewAccessTokenRequest(region, configManager, authCode, null);
		try (Response resp = client.newCall(request).execute()) {
			if(resp.body() != null) {
				String responseBody = resp.body().string();
				logger.debug("responseBody received, length {}", responseBody.length());
				if(!resp.isSuccessful()) {
					throw new IOException("Unexpected code " + resp + "Response body: " + responseBody);
				}
				TokenResponse tokenResponse = TokenResponse.fromJson(responseBody, TokenResponse.class);
				String accessToken = tokenResponse.getAccessToken();
				String refreshToken = tokenResponse.getRefreshToken();
				Integer expiresIn = tokenResponse.getExpiresIn();
				logger.debug("From the token response object: access token expires in {} seconds", expiresIn);
				configManager.setLongString("notify.smtp.oauth-refresh-token", refreshToken);
				configManager.setLongString("notify.smtp.azure-oauth-access-token", accessToken);
				// set expiry time as system milli-seconds plus the expiry time
				// (stored as milli-seconds)
				long expectedExpiry = System.currentTimeMillis() + (expiresIn != null ? (expiresIn*1000L) : 0L);
				configManager.setLong("notify.smtp.azure-access-token-expected-expiry", expectedExpiry);
				configManager.setString("notify.mail.from", configManager.getString("notify.smtp.username"));
			}
		}
		catch(Exception e) {
			logger.error("Exception occurred while trying to obtain access token response, message: {}", e.getMessage());
			String lowerMessage = e.getMessage().toLowerCase();
			if(lowerMessage.contains("invalid client")) {
				configManager.setString("notify.smtp.outlook-client-secret", "");
				configManager.setString("notify.mail.from", "no-reply@system.local");
				configManager.setString("notify.smtp.oauth-refresh-token", "");
				configManager.setString("notify.smtp.azure-oauth-access-token", "");
				configManager.setLong("notify.smtp.azure-access-token-expected-expiry", 0);
				logger.error("Server responded client error. Erasing config values. Should re-enter them.");
			}
		}
		finally {
			// redirect to the correct app service page where this auth flow came from
			originalResponse.sendRedirect("/app?service=page/"+redirectTarget);
		}
	}


	@Autowired
	public void setConfigManager(ConfigManager cm) {
		configManager = cm;
	}


	public static class TokenResponse {
		@SerializedName("token_type")
		private String tokenType;
		@SerializedName("expires_in")
		private int expiresInSeconds;
		@SerializedName("scope")
		private String scope;
		@SerializedName("access_token")
		private String accessToken;

		@SerializedName("refresh_token")
		private String refreshToken;


		public @Nullable String getTokenType() {
			return tokenType;
		}

		public @Nullable Integer getExpiresIn() {
			return expiresInSeconds;
		}

		public @Nullable String getScope() {
			return scope;
		}

		public @Nullable String getAccessToken() {
			return accessToken;
		}

		public @Nullable String getRefreshToken() {
			return refreshToken;
		}

		public static TokenResponse fromJson(String json, Class<TokenResponse> tokenResponseClass) {
			Gson gson = new Gson();
			return gson.fromJson(json, TokenResponse.class);
		}


	}

	private void onError(HttpServletRequest req, HttpServletResponse resp, @Nullable String extraReasons) throws IOException{
		logger.error("Error occurred when obtaining admin consent for this app, error: {}, error description: {}{}",
				req.getParameter("error"), req.getParameter("error_description"),
				extraReasons == null ? "" : "extra reasons: "+extraReasons);
		resp.sendRedirect("/app?service=page/"+redirectTarget);
	}

	/**
	 * Helper method that builds a token request from the supplied parameters.
	 * @param loginHost the domain where the request will be redirected to for login
	 * @param tenantId the tenant id provided by Azure
	 * @return a string that builds a proper https request format
	 */
	private static String buildTokenUrl(String loginHost, String tenantId) {
		return new HttpUrl.Builder()
				.scheme("https")
				.host(loginHost)
				.addPathSegment(tenantId)
				.addPathSegment(OAUTH2)
				.addPathSegment(VERSION)
				.addPathSegment(TOKEN_PATH)
				.build()
				.url()
				.toString();
	}
	/**
	 * Helper method that builds an access token request object from the supplied parameters.
	 * @param region target region
	 * @param configManager the configManager which should include the following value entries:
	 * <ul>
	 *   <li> client secret
	 *   <li> client ID
	 *   <li> tenant ID
	 * </ul>
	 * @param authCode the obtained authcode to exchange for tokens, or null if this is a refresh token request
	 * @param refreshToken the stored refresh token to exchange for the new tokens, or null if this is the first
	 *       token request using the authcode
	 *
	 *
	 * @throws IllegalArgumentException if both authcode and refresh token are passed in, or neither is
	 * @return a request object that was built in the following fashion:
	 * For an fresh access token request:
	 * <ul>
	 *     <li> method: POST
	 *     <li> URL: https://{login-host}/{tenant ID}/{oauth2}/{v2.0}/token
	 *     <li> application secret, permissions, auth code, redirect url all encoded into the request body
	 * </ul>
	 * For a refresh access token request:
	 * <ul>
	 * <li> method: POST
	 * <li> URL: https://{login-host}/{tenant ID}/{oauth2}/{v2.0}/token
	 * <li> refresh token, client ID, permissions and application secret are encoded into the request body
	 * </ul>
	 */
	public static Request buildNewAccessTokenRequest(String region, ConfigManager configManager, @Nullable String authCode,
													 @Nullable String refreshToken) throws IllegalArgumentException {
		String clientSecret = configManager.getString("notify.smtp.outlook-client-secret");
		String clientId = configManager.getString("notify.smtp.outlook-app-id");
		String tenantId = configManager.getString("notify.smtp.outlook-tenant-id");
		logger.debug("Client Secret is ****, client ID is {}, tenant ID is {}", clientId, tenantId);
		// login host for the region
		String loginHost = AzureServiceAddresses.getLoginHostWithRegion(region);
		// host url for sending mail and IMAP4 access as user
		String outlookHost = AzureServiceAddresses.getOutlookHostWithRegion(region);
		String imapScopeString = "https://" + outlookHost + IMAP_SCOPE;
		String smtpScopeString = "https://"+ outlookHost + SMTP_SCOPE;
		String offlineAccess = "offline_access";
		String scopeString = offlineAccess + " " + imapScopeString + " " + smtpScopeString;
		logger.debug("scope string looks like: {}", scopeString);
		String requestString = "";
		if (authCode == null == (refreshToken == null)) throw new IllegalArgumentException("" +
				"Do not pass in auth code AND refresh token at the same time, or leave them both blank"
		);
		if (authCode != null) {    // initial access token request with authorization code
			requestString = String.format("client_id=%s&scope=%s&code=%s&redirect_uri=%s&client_secret=%s&grant_type=%s",
					URLEncoder.encode(clientId, StandardCharsets.UTF_8),
					URLEncoder.encode(scopeString, StandardCharsets.UTF_8),
					URLEncoder.encode(authCode, StandardCharsets.UTF_8),
					URLEncoder.encode(redirectUrlForRequest, StandardCharsets.UTF_8),
					URLEncoder.encode(clientSecret,StandardCharsets.UTF_8),
					URLEncoder.encode(GRANT_TYPE, StandardCharsets.UTF_8) );
		}
		if (refreshToken != null) {// re-obtaining access tokens with refresh token
			requestString = String.format("client_id=%s&scope=%s&refresh_token=%s&grant_type=refresh_token&client_secret=%s",
					URLEncoder.encode(clientId, StandardCharsets.UTF_8),
					URLEncoder.encode(scopeString, StandardCharsets.UTF_8),
					URLEncoder.encode(refreshToken, StandardCharsets.UTF_8),
					URLEncoder.encode(clientSecret, StandardCharsets.UTF_8) );
		}
		logger.debug("request body string built, length {}", requestString.length());
		RequestBody requestBody = RequestBody.create(MediaType.parse(CONTENT_TYPE), requestString);
		String tokenUrl = buildTokenUrl(loginHost, tenantId);
		logger.debug("Built token request url is: {}", tokenUrl);
		return new Request.Builder()
				.url(tokenUrl)
				.post(requestBody)
				.build();
	}


}
