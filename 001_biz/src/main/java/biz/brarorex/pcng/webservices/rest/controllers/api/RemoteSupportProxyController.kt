/*
 * Forwards every request under /remote-support to a remote support web service and writes that
 * service's reply back to the caller. A request first passes the admin UI security check unless
 * its path is public. The code then picks the target URL, adds an Authorization header when an
 * internal API key exists and always adds a version header. It builds the outgoing request through
 * the request factory, runs it on one shared OkHttp client and copies the reply through the
 * response copier. Any upstream or copy failure becomes a 502.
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
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.WebApplicationException
import mu.KLogger
import mu.KotlinLogging
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class RemoteSupportProxyController @Autowired @Throws(NoSuchAlgorithmException::class, KeyManagementException::class) constructor(
    private val configManager: ConfigManager,
    private val internalAPIKey: InternalAPIKey,
    private val proxyRequestFactory: HttpProxyRequestFactory,
    private val proxyResponseCopier: HttpResponseCopier,
    val proxyClientFactory: ProxyClientFactory,
) {
    
    private val logger: KLogger = KotlinLogging.logger {}

    private val info: ApplicationInfo = ApplicationInfo.getInstance()
    
    /**
     * The client is built once, when the controller is constructed, and every request reuses it.
     * It takes the timeout in seconds and the ca-signed-cert flag from config, and the flag
     * defaults to false.
     */
    private val httpClient: OkHttpClient = this.proxyClientFactory.create(
        this.configManager.getLong("remote-support.proxy.timeout-seconds"),
        this.configManager.getBoolean("remote-support.web.ca-signed-cert", false))
    
    @RequestMapping(path = ["/remote-support", "/remote-support/**"])
    @Throws(IOException::class)
    fun proxy(req: HttpServletRequest, response: HttpServletResponse) {
        // A non-public path must pass the admin UI check. If the check throws, the caller gets 401
        // with no body and nothing is proxied.
        if (!isPublicURL(req)) {
            try {
                WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false)
            } catch (e: WebApplicationException) {
                response.status = HttpServletResponse.SC_UNAUTHORIZED
                return
            }
        }

        logger.debug { "proxying remote support request ${req.requestURL}" }

        // Fall back to the local remote support service when no URL is configured.
        var targetURLString = configManager.getString("remote-support.web.url")

        // A null or blank setting both fall back to the local default.
        if (targetURLString.isNullOrBlank()) {
            logger.debug { "remote support URL is not configured, using the default" }
            targetURLString = DEFAULT_REMOTE_SUPPORT_URL
        }

        val additionalHeadersBuilder: Headers.Builder = Headers.Builder()
        val optional = internalAPIKey.get()
        // The Authorization header is added only when a key is present, so without a key the
        // request goes out with no Authorization header.
        if (optional.isPresent) {
            additionalHeadersBuilder.add("Authorization", internalAPIKey.get().get())
        }

        // The version is joined as major.minor.patch, so versions 1, 2 and 3 give "1.2.3".
        additionalHeadersBuilder.add("PaperCut-App-Server-Version", StringBuilder()
            .append(info.majorVersion.toString())
            .append(".")
            .append(info.minorVersion.toString())
            .append(".")
            .append(info.patchVersion.toString())
            .toString())

        val headers: Headers = additionalHeadersBuilder.build()

        val proxyRequest: Request = this.proxyRequestFactory.createProxyRequest(
            req,
            targetURLString,
            "/remote-support/",
            headers
        )
        
        // A network failure here is logged with only its message, and the caller gets 502.
        val proxyResponse: Response = try {
            httpClient.newCall(proxyRequest).execute()
        } catch (e: IOException) {
            logger.error(
                "failed to make request to ${req.requestURL}, error ${e.message}"
            )

            response.status = HttpStatus.BAD_GATEWAY.value()
            return
        }
        // Any exception while copying the reply, not just an IOException, is turned into a 502.
        try {
            proxyResponseCopier.copy(proxyResponse, response)
        } catch (e: Exception) {
            logger.error("failed to translate response", e)
            response.status = HttpStatus.BAD_GATEWAY.value()
        }
    }

    private fun isPublicURL(req: HttpServletRequest): Boolean {
        // A request with no path info is never public.
        val pathInfo = req.pathInfo ?: return false
        // Any "." or ".." segment makes the path non-public. For example,
        // /remote-support/public/../admin splits into ["", "remote-support", "public", "..",
        // "admin"], so it returns false and needs admin security, even though the regex alone
        // would match it.
        if (pathInfo.split('/').any { it == ".." || it == "." }) {
            return false
        }
        return publicURLMatcher.matches(pathInfo);
    }
    
    companion object {
        /**
         * This address is used when remote-support.web.url is unset or blank.
         */
        private const val DEFAULT_REMOTE_SUPPORT_URL = "http://127.0.0.1:10000"
        
        // Only matches on paths that are public, i.e. with no
        // authorisation required
        private val publicURLMatcher: Regex = Regex("^/remote-support/public/.*$")
    }
}
