/*
 * Forwards browser requests under /print-deploy to a separately configured print deployment server
 * and copies its reply back to the caller. Each request first passes a path check: client,
 * client-setup and maintenance paths are forwarded without login, while every other path needs a
 * logged-in admin and must also be an admin path. The controller then builds the outbound request
 * through the request factory, sends it on the single OkHttp client created at construction, and
 * hands the reply to the response copier. Failures end the request early with 401, 404 or 502 and
 * nothing is forwarded.
 */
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
import okhttp3.Response
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class PrintDeployProxyController @Autowired constructor(
    private val configManager: ConfigManager,
    private val internalAPIKey: InternalAPIKey,
    private val proxyRequestFactory: HttpProxyRequestFactory,
    private val proxyResponseCopier: HttpResponseCopier,
    val proxyClientFactory: ProxyClientFactory
) {

    /**
     * The tempered prefix lets the pattern consume only text that does not start "/print-deploy/",
     * so only the first "/print-deploy/" in the path decides the category. For example,
     * "/print-deploy/admin/x" matches the admin pattern, but
     * "/print-deploy/foo/print-deploy/admin/x" does not.
     */
    companion object {
        private const val DEFAULT_PRINT_DEPLOY_URL = "https://127.0.0.1:9174"
        private val adminURLMatcher = "^(?:(?!/print-deploy/).)*/print-deploy/admin/.*$".toRegex()
        private val clientURLMatcher = "^(?:(?!/print-deploy/).)*/print-deploy/client/.*$".toRegex()
        private val clientSetupURLMatcher = "^(?:(?!/print-deploy/).)*/print-deploy/client-setup/.*$".toRegex()
        private val maintenanceSetupURLMatcher = "^(?:(?!/print-deploy/).)*/print-deploy/maintenance/.*$".toRegex()
    }

    private val logger = KotlinLogging.logger {}
    private val httpClient: OkHttpClient

    /**
     * The client is built once and shared by every request, so changing the timeout or the
     * certificate setting needs a new controller instance; the certificate flag falls back to
     * false when it is not configured.
     */
    init {
        val timeout = configManager.getLong("print-deploy.proxy.timeout-seconds")
        val verifyTLSCert = configManager.getBoolean("print-deploy.server.ca-signed-cert", false)
        this.httpClient = proxyClientFactory.create(
            timeout,
            verifyTLSCert
        )

    }

    @RequestMapping(
        value = ["/print-deploy", "/print-deploy/**"]
    )
    fun proxy(req: HttpServletRequest, response: HttpServletResponse) {
        // this rule restrict to the following urls only:
        // /print-deploy/admin/** --> <print-deploy.server.url>/print-deploy/admin/**
        // /print-deploy/client/** --> <print-deploy.server.url>/print-deploy/client/**
        // /print-deploy/client-setup/** --> <print-deploy.server.url>/print-deploy/client-setup/**
        // /print-deploy/maintenance/** --> <print-deploy.server.url>/print-deploy/maintenance/**

        if (!isPublicURL(req)) {
            // NG logged in admin pages requires user logged in and is admin
            try {
                // A failed admin check ends the request with 401 before any path filtering or
                // forwarding happens.
                WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false)
            } catch (e: WebApplicationException) {
                response.status = HttpStatus.UNAUTHORIZED.value()
                return
            }

            // This runs only after the admin check passes, so unknown paths give 404 to admins and
            // 401 to everyone else; for example, an admin calling /print-deploy/reports/x gets
            // 404.
            if (!isPrintDeployServerAdminURL(req)) {
                response.status = HttpStatus.NOT_FOUND.value()
                return
            }
        }

        logger.debug { "proxy request ${req.method} ${req.requestURL}" }

        val targetURL = configManager.getString("print-deploy.server.url")
            .let {
                // A null or blank setting falls back to the local default address, so forwarding
                // always has a base URL.
                if(it.isNullOrBlank()) {
                    logger.debug { "the config key print-deploy.server.url is null or blank will use the default value $DEFAULT_PRINT_DEPLOY_URL" }
                    DEFAULT_PRINT_DEPLOY_URL
                }
                else{
                    it
                }
            }

        val additionalHeaders = Headers.Builder()

        // The Authorization header is added only when an internal key is present; otherwise the
        // request goes out with no extra headers.
        internalAPIKey.get().ifPresent {
            additionalHeaders.add("Authorization", internalAPIKey.get().get())
        }

        // The "/print-deploy/" prefix is passed with the incoming request and target base, so the
        // target path keeps that segment, as in the mapping listed above.
        val proxyRequest = proxyRequestFactory.createProxyRequest(req, targetURL, "/print-deploy/", additionalHeaders.build())

        val proxyResponse: Response
        try {
            // Network or connection errors come back as IOException; they are logged and answered
            // with 502, and the copier is never reached.
            proxyResponse = httpClient.newCall(proxyRequest).execute()
        } catch (e: IOException) {
            logger.error("fail to make request to ${req.requestURL}, error ${e.message}")
            response.status = HttpStatus.BAD_GATEWAY.value()
            return
        }

        try {
            proxyResponseCopier.copy(proxyResponse, response)

        } catch (e: Exception) {
            // Any failure while copying the upstream reply is also reported as 502.
            logger.error("fail to translate response", e)
            response.status = HttpStatus.BAD_GATEWAY.value()
            return
        }
    }


    private fun isPrintDeployServerAdminURL(req: HttpServletRequest): Boolean {
        return adminURLMatcher.matches(req.pathInfo)
    }

    /**
     * These three path families are the only ones that skip the admin login check.
     */
    private fun isPublicURL(req: HttpServletRequest): Boolean {
        return clientURLMatcher.matches(req.pathInfo) ||
                clientSetupURLMatcher.matches(req.pathInfo) ||
                maintenanceSetupURLMatcher.matches(req.pathInfo)
    }
}
