/*
 * Forwards requests under /remote-support to a configured remote-support web service and copies
 * its reply back to the caller. Paths with a public segment right after the first
 * "/remote-support/" are forwarded without login, and every other path needs a logged-in admin.
 * There is no further path filtering. Outbound requests carry the internal key when one is present
 * and always carry this server's version. They are sent on one OkHttp client built at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api

import biz.brarorex.pcng.service.InternalAPIKey
import biz.brarorex.pcng.service.proxy.HttpProxyRequestFactory
import biz.brarorex.pcng.service.proxy.HttpResponseCopier
import biz.brarorex.pcng.service.proxy.ProxyClientFactory
import biz.brarorex.pcng.util.ApplicationInfo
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
class RemoteSupportProxyController @Autowired constructor(
    private val configManager: ConfigManager,
    private val internalAPIKey: InternalAPIKey,
    private val proxyRequestFactory: HttpProxyRequestFactory,
    private val proxyResponseCopier: HttpResponseCopier,
    val proxyClientFactory: ProxyClientFactory
) {

    companion object {
        private const val DEFAULT_REMOTE_SUPPORT_URL = "http://127.0.0.1:10000"
        /**
         * Only the first "/remote-support/" counts, so "/remote-support/public/a" is public but
         * "/remote-support/x/remote-support/public/a" is not.
         */
        private val publicURLMatcher = "^(?:(?!/remote-support/).)*/remote-support/public/.*$".toRegex()
    }

    private val logger = KotlinLogging.logger{}
    private val httpClient: OkHttpClient
    /**
     * The version fields are read from this instance on every request to build the version header.
     */
    private val info: ApplicationInfo = ApplicationInfo.getInstance()

    /**
     * The client is created once from the timeout and the certificate flag, which defaults to
     * false, and is reused by all requests.
     */
    init {
        val timeout = configManager.getLong("remote-support.proxy.timeout-seconds")
        val verifyTLSCert = configManager.getBoolean("remote-support.web.ca-signed-cert", false)
        this.httpClient = proxyClientFactory.create(
            timeout,
            verifyTLSCert
        )

    }

    @RequestMapping(
        value = ["/remote-support", "/remote-support/**"]
    )
    fun proxy(req: HttpServletRequest, response: HttpServletResponse) {
        // Unlike the print-deploy proxy, an authenticated admin can reach any path under
        // /remote-support; a failed check returns 401.
        if (!isPublicURL(req)) {
            try {
                WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false)
            } catch (e: WebApplicationException) {
                response.status = HttpStatus.UNAUTHORIZED.value()
                return
            }
        }

        logger.debug { "proxy request ${req.method} ${req.requestURL}" }
        val targetURL = configManager.getString("remote-support.web.url")
            .let {
                if(it.isNullOrBlank()) {
                    logger.debug { "the config key remote-support.web.url is null or blank will use the default value $DEFAULT_REMOTE_SUPPORT_URL" }
                    DEFAULT_REMOTE_SUPPORT_URL
                }
                else{
                    it
                }
            }

        val additionalHeaders = Headers.Builder()

        internalAPIKey.get().ifPresent {
            additionalHeaders.add("Authorization", internalAPIKey.get().get())
        }

        // The header value is major.minor.patch; for example, versions 22, 1 and 3 give "22.1.3".
        additionalHeaders.add("PaperCut-App-Server-Version", "${info.majorVersion}.${info.minorVersion}.${info.patchVersion}")

        // The "/remote-support/" prefix keeps that segment in the forwarded path.
        val proxyRequest = proxyRequestFactory.createProxyRequest(req, targetURL, "/remote-support/", additionalHeaders.build())
        val proxyResponse: Response
        try {
            proxyResponse = httpClient.newCall(proxyRequest).execute()
        } catch (e: IOException) {
            // Connection and I/O failures become 502 without calling the copier.
            logger.error("failed to make request to ${req.requestURL}, error ${e.message}")
            response.status = HttpStatus.BAD_GATEWAY.value()
            return
        }

        try {
            proxyResponseCopier.copy(proxyResponse, response)
        } catch (e: Exception) {
            // Errors while copying the upstream reply are logged with their stack trace and
            // reported as 502.
            logger.error("failed to translate response", e)
            response.status = HttpStatus.BAD_GATEWAY.value()
            return
        }
    }

    private fun isPublicURL(req: HttpServletRequest): Boolean {
        return publicURLMatcher.matches(req.pathInfo)
    }
}
