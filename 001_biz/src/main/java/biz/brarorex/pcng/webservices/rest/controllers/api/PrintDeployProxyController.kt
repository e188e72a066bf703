package biz.brarorex.pcng.webservices.rest.controllers.api

import biz.brarorex.pcng.service.InternalAPIKey
import biz.brarorex.pcng.service.proxy.HttpProxyRequestFactory
import biz.brarorex.pcng.service.proxy.HttpResponseCopier
import biz.brarorex.pcng.service.proxy.ProxyClientFactory
import biz.brarorex.pcng.web.util.WebUtils
import com.papercut.server.lang.service.ConfigManager
import java.io.IOException
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.WebApplicationException
import mu.KotlinLogging
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import kotlin.text.Regex

/**
 * Produce an HttpProxy middleware between the Web-Server and the local Print-Deploy server.
 *
 * - Forward authenticated requests made to "/print-deploy/" to Embedded Print-Deploy Server.
 * - Allow unauthenticated "/print-deploy/client/" to pass through.
 * - Allow unauthenticated "/print-deploy/client-setup/" to pass through.
 * - Allow unauthenticated "/print-deploy/maintenance/" to pass through.
 * - Reject processing all other unauthenticated "/print-deploy/" request paths.
 *
 */
@RestController
class PrintDeployProxyController @Autowired constructor(
    private val configManager: ConfigManager,
    private val internalAPIKey: InternalAPIKey,
    private val proxyRequestFactory: HttpProxyRequestFactory,
    private val proxyResponseCopier: HttpResponseCopier,
    val proxyClientFactory: ProxyClientFactory
) {

    private val logger = KotlinLogging.logger {}

    /**
     * Built once per controller instance, so later changes to the timeout or certificate settings
     * are not picked up here.
     */
    private val httpClient: OkHttpClient = run {
        val timeout = configManager.getLong("print-deploy.proxy.timeout-seconds")
        val verifyTLSCert = configManager.getBoolean("print-deploy.server.ca-signed-cert", false)
        proxyClientFactory.create(timeout, verifyTLSCert)
    }

    @RequestMapping(path = ["/print-deploy", "/print-deploy/**"])
    fun proxy(req: HttpServletRequest, response: HttpServletResponse) {
        // Dissallow access to the print-deploy admin page without authentication.
        if (!isPublicURL(req)) {
            try {
                // Only WebApplicationException is mapped to 401. Other exceptions from validation
                // propagate.
                WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false)
            } catch (e: WebApplicationException) {
                response.status = HttpServletResponse.SC_UNAUTHORIZED
                return
            }
            // Also do additional check that the path is for the embedded print-deploy server admin.
            if (!isPrintDeployServerAdminURL(req)) {
                response.status = HttpServletResponse.SC_NOT_FOUND
                return
            }
        }

        // Forward request to the print-deploy server.
        logger.debug { "Proxying print-deploy request: ${req.requestURL}" }

        var targetURLString = configManager.getString("print-deploy.server.url")
        // A missing or blank setting falls back to the local default server.
        if (targetURLString.isNullOrBlank()) {
            logger.debug { "No print-deploy server URL configured, using the default" }
            targetURLString = DEFAULT_PRINT_DEPLOY_URL
        }

        // Create headers we want to add to the proxy request
        val additionalHeadersBuilder = Headers.Builder()

        // Authorization is added only when a key is present. Otherwise the request is forwarded
        // without it.
        internalAPIKey.get().ifPresent { apiKey ->
            additionalHeadersBuilder.add("Authorization", apiKey)
        }

        val headers = additionalHeadersBuilder.build()

        // Translate request object
        val proxyRequest: Request =
            proxyRequestFactory.createProxyRequest(
                req,
                targetURLString,
                "/print-deploy/",
                headers
            )

        // Call target
        val proxyResponse: Response = try {
            // Connection failures and timeouts become 502, and nothing from the target is copied.
            httpClient.newCall(proxyRequest).execute()
        } catch (e: IOException) {
            logger.error("Unable to call ${req.requestURL}: ${e.message}")
            response.status = HttpStatus.BAD_GATEWAY.value()
            return
        }

        // Translate response
        try {
            proxyResponseCopier.copy(proxyResponse, response)
        } catch (e: Exception) {
            // If the copier has already committed the response, setting the status below has no
            // effect.
            logger.error("fail to translate response", e)
            response.status = HttpStatus.BAD_GATEWAY.value()
        }
    }

    /**
     * Check if the HTTP Servlet Request is for the Print Deploy server Admin Page,
     * as opposed to the other PP services proxied by this controller.
     */
    private fun isPrintDeployServerAdminURL(req: HttpServletRequest): Boolean {
        return req.pathInfo.matches(adminURLMatcher)
    }

    /**
     * @returns true if the HTTP request URL is one of the "Public" PP Server URL's
     * (URL's that can be access without Administrator authentication)
     */
    private fun isPublicURL(req: HttpServletRequest): Boolean {
        return req.pathInfo.matches(clientURLMatcher) ||
            req.pathInfo.matches(clientSetupURLMatcher) ||
            req.pathInfo.matches(maintenanceSetupURLMatcher)
    }

    companion object {
        private const val DEFAULT_PRINT_DEPLOY_URL = "https://127.0.0.1:9174"
        /**
         * Each pattern needs a trailing slash after the segment. The admin pattern matches anywhere
         * in pathInfo; the public patterns match only at the first "/print-deploy/" in pathInfo.
         * "/print-deploy/admin" alone matches none of them.
         */
        private val adminURLMatcher = Regex("^.*/print-deploy/admin/.*$")
        private val clientURLMatcher = Regex("^(?:(?!/print-deploy/).)*/print-deploy/client/.*$")
        private val clientSetupURLMatcher = Regex("^(?:(?!/print-deploy/).)*/print-deploy/client-setup/.*$")
        private val maintenanceSetupURLMatcher = Regex("^(?:(?!/print-deploy/).)*/print-deploy/maintenance/.*$")
    }
}
