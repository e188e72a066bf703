/*
 * Runs a sign-in-with-Google login in two steps. First, initializeFlow saves a state token in the
 * HTTP session and returns an authorization URL. Later, authorizeLogin exchanges the returned code
 * for a token and reads the account's email as the username. Both steps share one
 * GoogleAuthorizationCodeFlow, which is built lazily from the client secrets that
 * GoogleLoginConfig loads. That flow is rebuilt whenever a ClientSecretUpdate event is published,
 * which happens after a new secrets file is saved.
 */
package biz.brarorex.pcng.service.userSync.gsuite

import biz.brarorex.pcng.service.oauth2.OAuth2Flow
import biz.brarorex.pcng.service.oauth2.OAuth2StateToken
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.oauth2.Oauth2
import com.papercut.server.lang.service.ConfigManager
import com.papercut.server.lang.service.ServiceException
import jakarta.servlet.http.HttpServletRequest
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

@Service
class GoogleLoginAuth @Autowired constructor(
        val httpTransport: HttpTransport,
        val googleLoginConfig: GoogleLoginConfig,
        val configManager: ConfigManager
) {
    companion object {
        private val JSON_FACTORY = JacksonFactory.getDefaultInstance()
        /**
         * Only the email scope is requested, which is the one field getUsername reads back from
         * the user info.
         */
        private val LOGIN_FLOW_SCOPES = listOf("email")
    }

    private val logger = KotlinLogging.logger {}
    /**
     * Because this is lateinit, nothing reads the secrets file until a flow is first needed. It is
     * assigned by getAuthorizationCodeFlow and replaced by resetAuthFlow.
     */
    private lateinit var loginAuthorizationCodeFlow: GoogleAuthorizationCodeFlow

    private fun getAuthorizationCodeFlow(): GoogleAuthorizationCodeFlow {
        // If building fails, the field stays uninitialized, so the next call tries again instead
        // of caching the failure.
        if (!::loginAuthorizationCodeFlow.isInitialized) {
            logger.debug { "Creating login authorization code flow for g-suite sync" }
            try {
                loginAuthorizationCodeFlow = generateAuthFlow()
            } catch (ex: Exception) {
                logger.error("Could not create gSuite login authorization Code flow.", ex)
                // A missing secrets file surfaces here as FileNotFoundException from
                // getClientSecrets, wrapped into a ServiceException.
                throw ServiceException(
                        "Failed to create gSuite login Authorization Code flow as ${ex.message}")
            }
        }
        return loginAuthorizationCodeFlow
    }

    private fun generateAuthFlow(): GoogleAuthorizationCodeFlow {
        return GoogleAuthorizationCodeFlow.Builder(
                this.httpTransport, JSON_FACTORY, googleLoginConfig.getClientSecrets(), LOGIN_FLOW_SCOPES
        ).build()
    }

    /**
     * A request URI, when given, travels in the state token ahead of the flow, so the callback can
     * carry on with the request it came from.
     */
    fun initializeFlow(request: HttpServletRequest, requestUri: String?, flow: OAuth2Flow): String {
        logger.info { "Initializing authorization flow with google" }
        // The same token goes into the session and into the URL's state parameter, so a later
        // request can match the two.
        val stateToken: String = OAuth2StateToken.generate(requestUri, flow.code)
        request.session.setAttribute("oAuth2StateToken", stateToken)

        // The redirect URI is derived from this request's URL and must match the one sent again in
        // authorizeLogin. approval_prompt=force makes Google show the consent screen every time.
        return getAuthorizationCodeFlow().newAuthorizationUrl()
                .setRedirectUri(googleLoginConfig.createRedirectUri(request.requestURL.toString()))
                .setState(stateToken)
                .setApprovalPrompt("force")
                .build()
                .also { authorizationUrl ->
                    logger.trace {
                        "Initializing login flow with authorization url $authorizationUrl"
                    }
                }
    }

    @EventListener
    @Synchronized
    fun resetAuthFlow(event: GoogleLoginConfig.ClientSecretUpdate) {
        // If the new file cannot be read, the exception leaves this listener and the previous flow
        // stays assigned.
        loginAuthorizationCodeFlow = generateAuthFlow()
    }

    /**
     * Returns the account email, or null when any step fails, such as a bad or reused code, a
     * network error or missing secrets; every such failure is only logged.
     */
    fun authorizeLogin(code: String, requestUri: String): String? {
        return try {
            val tokenResponse: GoogleTokenResponse = getAuthorizationCodeFlow()
                    .newTokenRequest(code)
                    .setRedirectUri(googleLoginConfig.createRedirectUri(requestUri))
                    .execute()

            val credential: Credential = getAuthorizationCodeFlow()
                    .createAndStoreCredential(tokenResponse, null)
            getUsername(credential)
        } catch (e: Exception) {
            logger.warn("Failed to authorize gsuite login", e)
            null
        }
    }

    private fun getUsername(credential: Credential): String? {
        val oauth2 = Oauth2.Builder(httpTransport, JSON_FACTORY, credential)
                .build()
        // The token info response is discarded. A rejected access token makes execute throw, which
        // authorizeLogin turns into null.
        oauth2.tokeninfo()
                .setAccessToken(credential.accessToken)
                .execute()
        return oauth2.userinfo().get().execute().email
    }

    fun isEnabled(): Boolean {
        // Absent the setting, sign-in is off.
        return configManager.getBoolean("auth.web-login.google-sign-in.enabled", false)
    }

    // Authorized when one of the configured redirect URIs contains the given URL.
    fun isAuthorizedUrl(url: String): Boolean {
        return try {
            val details = googleLoginConfig.getClientSecrets().details
            val redirectUris = details.redirectUris
            val content = redirectUris.firstOrNull { it.contains(url) }
            !content.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }
}
