/*
 * Signs users in to the web server with a Google OAuth2 authorization-code flow and uses the
 * account's email address as the user name. initializeFlow puts a state token in the session and
 * returns Google's consent URL. authorizeLogin exchanges the returned code for tokens and reads
 * the email through the Oauth2 userinfo API. Both steps share a GoogleAuthorizationCodeFlow that
 * is built lazily from GoogleLoginConfig's client secrets and rebuilt when a ClientSecretUpdate
 * event arrives. Both also derive the redirect URI from a request URL through GoogleLoginConfig,
 * and the two values must match for the exchange to succeed.
 */
package biz.brarorex.pcng.service.userSync.gsuite;

import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.service.oauth2.OAuth2StateToken;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfo;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.ServiceException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Used for login to the web server
 */
@Service
public class GoogleLoginAuth {

    private static final Logger logger = LoggerFactory.getLogger(GoogleLoginAuth.class);
    private static final JacksonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /**
     * Global instance of the scopes required by this flow.
     */
    private static final List<String> LOGIN_FLOW_SCOPES =
            Arrays.asList("email");

    private final HttpTransport httpTransport;

    private final GoogleLoginConfig googleLoginConfig;

    private final ConfigManager configManager;

    /**
     * getAuthorizationCodeFlow builds this on first use, and resetAuthFlow replaces it.
     */
    private GoogleAuthorizationCodeFlow loginAuthorizationCodeFlow; // lazy initialization contained in getter

    @Autowired
    public GoogleLoginAuth(HttpTransport httpTransport, GoogleLoginConfig googleLoginConfig, ConfigManager configManager) {
        this.httpTransport = httpTransport;
        this.googleLoginConfig = googleLoginConfig;
        this.configManager = configManager;
    }

    /**
     * get authorization code flow, lazy init
     */
    private final GoogleAuthorizationCodeFlow getAuthorizationCodeFlow() {
        if (loginAuthorizationCodeFlow == null) {
            logger.debug("Creating login authorization code flow for g-suite sync");
            try {
                loginAuthorizationCodeFlow = generateAuthFlow();
            } catch (Exception ex) {
                logger.error("Could not create gSuite login authorization Code flow.", ex);
                throw new ServiceException("Failed to create gSuite login Authorization Code flow as " + ex.getMessage());
            }
        }
       return loginAuthorizationCodeFlow;
    }

    /**
     * A missing client-secrets file surfaces as RuntimeException. When resetAuthFlow calls this
     * and it throws, the previous flow stays in place.
     */
    private final GoogleAuthorizationCodeFlow generateAuthFlow () {
        try {
            return new GoogleAuthorizationCodeFlow.Builder(
                    getHttpTransport(), JSON_FACTORY, getGoogleLoginConfig().getClientSecrets(), LOGIN_FLOW_SCOPES)
                    .build();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the Microsoft flow, the state token carries only the flow code and no request URI.
     * The "force" approval prompt makes Google show the consent screen on every sign-in.
     */
    public String initializeFlow(HttpServletRequest request, OAuth2Flow flow) {
        logger.info("Initializing authorization flow with google");
        final String stateToken = OAuth2StateToken.generate(flow.getCode());
        request.getSession().setAttribute("oAuth2StateToken", stateToken);

        // Create and return an authorization request URL from the flow & user info
        final String authorizationUrl = getAuthorizationCodeFlow()
                .newAuthorizationUrl()
                .setRedirectUri(getGoogleLoginConfig()
                        .createRedirectUri(request.getRequestURL().toString()))
                .setState(stateToken)
                .setApprovalPrompt("force")
                .build();
        logger.trace("Initializing login flow with authorization url {}", authorizationUrl);
        return authorizationUrl;
    }

    /* Called when the client secrets are updated. Resets the authorization flow to use the updated client secrets */
    @EventListener
    public synchronized void resetAuthFlow(GoogleLoginConfig.ClientSecretUpdate clientSecretUpdate) {
        this.loginAuthorizationCodeFlow = generateAuthFlow();
    }

    /**
     * requestUri must yield the same redirect URI that was sent in the authorization URL. Any
     * failure, including one from getUsername, is logged and turned into null.
     */
    @Nullable
    public String authorizeLogin(String authToken, String requestUri) {
        try {
            // Exchange the auth code we got from the request for an access token
            GoogleTokenResponse tokenResponse = getAuthorizationCodeFlow()
                    .newTokenRequest(authToken)
                    .setRedirectUri(getGoogleLoginConfig().createRedirectUri(requestUri))
                    .execute();

            Credential credential = getAuthorizationCodeFlow()
                    .createAndStoreCredential(tokenResponse, null);

            return getUsername(credential);
        } catch (Exception e) {
            logger.warn("Failed to authorize gsuite login", e);
            return null;
        }
    }

    /**
     * The tokeninfo response is not inspected; only an exception from that call stops the lookup.
     * IOException is rethrown unchecked and then caught by authorizeLogin.
     */
    private final String getUsername(Credential credential) {
        try {
            Oauth2 oauth2 =
                    new Oauth2.Builder(getHttpTransport(), JSON_FACTORY, credential).build();
            oauth2.tokeninfo().setAccessToken(credential.getAccessToken()).execute();
            Userinfo info = oauth2.userinfo().get().execute();
            return info.getEmail();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sign-in stays off unless the setting is explicitly true.
     */
    public boolean isEnabled() {
        return getConfigManager().getBoolean("auth.web-login.google-sign-in.enabled", false);
    }


    /**
     * Check the request url matches a redirect url in the client secrets.
     */
    public boolean isAuthorizedUrl(String requestURI) {
        try {
            final String redirectUriMatch = googleLoginConfig.getClientSecrets().getDetails().getRedirectUris().stream()
                    .filter(it -> it.contains(requestURI))
                    .findFirst()
                    .orElse(null);
            return !StringUtils.isEmpty(redirectUriMatch);
        }
        catch (Exception ex) {
            return false;
        }

    }

    public HttpTransport getHttpTransport() {
        return httpTransport;
    }
    public GoogleLoginConfig getGoogleLoginConfig() {
        return googleLoginConfig;
    }
    public ConfigManager getConfigManager() {
        return configManager;
    }
}
