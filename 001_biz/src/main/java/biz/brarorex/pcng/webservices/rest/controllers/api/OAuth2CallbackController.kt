/*
 * Receives the browser redirect that ends an OAuth2 login, over GET or POST, and routes it by the
 * flow encoded in its state parameter. Both mappings lead into handleResponse, which first handles
 * a provider error, then requires the state to equal the token held in the HTTP session, then
 * decodes the flow. A completed flow stores its credential, the authorization code or the ID
 * token, in the session and redirects to the page that will use it. The session state attribute
 * must be set before the user is sent to the provider, or every callback is rejected.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api

import biz.brarorex.pcng.service.oauth2.OAuth2Flow
import biz.brarorex.pcng.service.oauth2.OAuth2StateToken
import com.papercut.server.tapestry.TapestryWebUtils
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpSession
import mu.KotlinLogging
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * Handles the callback of the OAuth2 flows identified by [biz.brarorex.pcng.service.oauth2.OAuth2StateToken].
 *
 * This controller is called from Google and Microsoft OAuth2 flows.
 *
 */
@RestController
class OAuth2CallbackController {

    private val logger = KotlinLogging.logger { }

    /**
     * GET callbacks carry no id_token, so handleResponse gets an empty one; code and error default
     * to empty when absent, while a missing state makes Spring reject the request.
     */
    @GetMapping(PATH)
    fun handleResponseGet(
        @RequestParam(name = "code", defaultValue = "", required = false) code: String,
        @RequestParam(name = "error", defaultValue = "", required = false) error: String,
        @RequestParam(name = "state", required = true) stateCode: String,
        request: HttpServletRequest,
        response: HttpServletResponse,
        session: HttpSession
    ) = handleResponse(code = code, error = error, stateCode = stateCode, id_token = "", request = request, response = response, session = session)

    /**
     * Only this POST mapping reads id_token, so only here can the Microsoft branch receive a
     * non-empty one.
     */
    @PostMapping(PATH)
    fun handleResponsePost(
        @RequestParam(name = "code", defaultValue = "", required = false) code: String,
        @RequestParam(name = "error", defaultValue = "", required = false) error: String,
        @RequestParam(name = "state", required = true) stateCode: String,
        @RequestParam(name = "id_token", defaultValue = "", required = false) id_token: String,
        request: HttpServletRequest,
        response: HttpServletResponse,
        session: HttpSession
    ) = handleResponse(
        code = code,
        error = error,
        stateCode = stateCode,
        id_token = id_token,
        request = request,
        response = response,
        session = session
    )

    @Suppress("NestedBlockDepth", "LongMethod")
    fun handleResponse(
        code: String,
        error: String,
        stateCode: String,
        id_token: String,
        request: HttpServletRequest,
        response: HttpServletResponse,
        session: HttpSession
    ) {
        // Any non-empty error, consent_required or not, ends at the same cancel page; the two
        // cases differ only in log level.
        if (error.isNotEmpty()) {
            if (error == "consent_required") {
                // User cancelled the login consent.
                logger.debug { "User canceled the login consent: $error" }
                response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2LoginCancel"))
            } else {
                logger.error { "Error on OAuth2 flow for login state: $error" }
                // Any other provider error ends the login attempt and returns the user to the
                // login page.
                response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2LoginCancel"))
            }
            return
        }

        val stateInSession = session.getAttribute(OAUTH2_STATE_ATTR_NAME)
        // A missing session attribute is null and never equals the request's String, so a session
        // that never started a flow gets 403 with no redirect.
        if (stateCode != stateInSession) {
            logger.error("Unknown state received: $stateCode from ${request.remoteAddr}")
            response.status = HttpServletResponse.SC_FORBIDDEN
            return
        }

        // The flow is read from the state string itself; a code that maps to no OAuth2Flow leaves
        // flow null and ends in 400.
        val flowCode = OAuth2StateToken.getFlow(stateCode)
        val flow = OAuth2Flow.fromCode(flowCode)

        if (flow == null) {
            logger.error { "Unrecognised flow : $flowCode from ${request.remoteAddr}" }
            response.status = HttpServletResponse.SC_BAD_REQUEST
            return
        }

        when (flow) {
            OAuth2Flow.GOOGLE_LOGIN -> {
                logger.trace { "Successful Google OAuth2 flow for login state" }
                // The code is stored even when empty, since it defaults to an empty string when
                // absent.
                session.setAttribute(OAUTH2_CODE_SESSION_ATTR_NAME, code)
                response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2LoginSuccess"))
            }
            OAuth2Flow.GOOGLE_LOGIN_MOBILE_RELEASE -> {
                logger.trace { "Successful Google mobile release OAuth2 flow for login state" }
                session.setAttribute(OAUTH2_CODE_SESSION_ATTR_NAME, code)
                response.sendRedirect("/mobile/release")
            }
            OAuth2Flow.MICROSOFT_LOGIN -> {
                logger.trace { "Successful Microsoft OAuth2 flow for login state" }
                // Only the ID token is kept and the code is ignored; a GET callback stores an
                // empty string here.
                session.setAttribute(OAUTH2_ID_TOKEN_ATTR_NAME, id_token)
                response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2LoginSuccess"))
            }
            else -> {
                // These are valid flows this callback does not complete; unlike an unknown code,
                // they are redirected rather than answered with 400.
                logger.error { "Unrecognised flow : $flowCode from ${request.remoteAddr}" }
                response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2LoginCancel"))
            }
        }
    }

    companion object {
        const val PATH = "/oauth2callback"

        const val OAUTH2_CODE_SESSION_ATTR_NAME = "oAuth2Code"
        const val OAUTH2_ID_TOKEN_ATTR_NAME = "oAuth2IDToken"
        const val OAUTH2_STATE_ATTR_NAME = "oAuth2StateToken"
        const val OAUTH2_NONCE_ATTR_NAME = "oAuth2Nonce"
    }
}
