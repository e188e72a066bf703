/*
 * Builds an OkHttp request that forwards an incoming servlet request to a target server.
 * createProxyRequest takes only the scheme, host and port from targetURL, and the path from the
 * request's pathInfo with pathSubstitute removed. It also passes on the raw query, the method and,
 * except for GET and HEAD, a streamed body. getHeaders starts from the supplied extra headers,
 * copies the client's headers except hop-by-hop ones and Content-Length, then sets Host, the
 * forwarding headers and Locale.
 */
package biz.brarorex.pcng.service.proxy

import biz.brarorex.pcng.web.WebEngine
import biz.brarorex.pcng.web.util.WebUtils

import com.google.common.collect.Sets

import java.io.IOException
import java.net.URL
import java.util.Collections
import java.util.Locale

import javax.servlet.http.HttpServletRequest

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import okio.BufferedSink

import org.apache.commons.io.IOUtils
import org.apache.commons.lang.StringUtils
import org.springframework.stereotype.Service

@Service
class HttpProxyRequestFactory {

    fun createProxyRequest(
            originalReq: HttpServletRequest,
            targetURL: String,
            pathSubstitute: String,
            additionalHeaders: Headers
    ): Request {
        val serverUrl = URL(targetURL)
        val urlBuilder = HttpUrl
                .Builder()
                .scheme(serverUrl.getProtocol())
                .host(serverUrl.getHost())
                .port(if (serverUrl.getPort() != -1) serverUrl.getPort() else serverUrl.getDefaultPort())


        // replaceFirst removes the first literal occurrence, so pathInfo "/proxy/api/x" with
        // pathSubstitute "/proxy" yields "/api/x". The query string is passed on as already
        // encoded.
        val proxyUrl = urlBuilder
                .addPathSegments(originalReq.pathInfo.replaceFirst(pathSubstitute, ""))
                .encodedQuery(originalReq.queryString)
                .build()

        var body: RequestBody? = null
        // OkHttp rejects a body on GET and HEAD. Other methods always get the streamed body.
        if (originalReq.method != "GET" && originalReq.method != "HEAD") {
            body = getRequestBody(originalReq)
        }


        var targetPort = serverUrl.getPort()
        if (targetPort == -1) {
            targetPort = serverUrl.getDefaultPort()
        }

        return Request.Builder()
                .url(proxyUrl)
                .headers(getHeaders(originalReq, serverUrl.getHost(), targetPort, additionalHeaders))
                .method(originalReq.method, body)
                .build()
    }

    private fun getRequestBody(req: HttpServletRequest): RequestBody {
        // The body reads the servlet input stream only when OkHttp writes it, so it can be written
        // once. contentLength keeps its default, so the length is unknown, which fits
        // Content-Length being excluded from the copied headers.
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                // Returns null when the client sent no Content-Type header.
                val actualContentTypeHeader = req.getHeader("Content-Type")
                return if (actualContentTypeHeader != null) {
                    MediaType.parse(actualContentTypeHeader)
                } else null
            }

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                IOUtils.copy(req.getInputStream(), sink.outputStream());
            }

        }
    }

    private fun getHeaders(
            req: HttpServletRequest,
            targetHost: String,
            targetPort: Int,
            additionalHeaders: Headers
    ): Headers {
        val headersBuilder = Headers.Builder()
        // Extra headers go in first. Client headers are appended with add, so the same name gives
        // several values, while Host and X-Forwarded-For are set and replace any earlier value.
        headersBuilder.addAll(additionalHeaders)

        // Add request headers except ones that need to be filtered out
        Collections.list(req.getHeaderNames())
                .filter { headerName -> isIncludedHeader(headerName) }
                .forEach(addHeader(req, headersBuilder))


        // Override the host with the target's host and port
        headersBuilder["Host"] = "$targetHost:$targetPort"

        // Set x-forwarded-for
        val xffKey = "X-Forwarded-For"
        // An incoming X-Forwarded-For is kept as it is, and the remote host is used only when the
        // header is absent or empty.
        val forwardedForHeader = req.getHeader(xffKey)
        if (StringUtils.isNotEmpty(forwardedForHeader)) {
            headersBuilder[xffKey] = forwardedForHeader
        } else {
            headersBuilder[xffKey] = req.getRemoteHost()
        }


        // These are appended with add, so any copied client values for the same names stay
        // alongside them.
        headersBuilder
                .add("X-Forwarded-Proto", req.getScheme())
                .add("X-Forwarded-Host", req.getServerName() + ':' + req.getServerPort())

        // Use the engine's locale, or the default if there is none.
        var browserLocale = WebUtils.getTapestryEngineFromRequest(req)?.locale ?: Locale.getDefault()
        // Sent as a language tag such as "en-AU".
        headersBuilder.add("Locale", browserLocale.toLanguageTag())

        return headersBuilder.build()
    }

    private fun addHeader(req: HttpServletRequest, headersBuilder: Headers.Builder): (String) -> Unit {
        return { headerName ->
            Collections.list(req.getHeaders(headerName)).forEach { v ->
                headersBuilder.add(
                        headerName,
                        v
                )
            }
        }
    }

    private fun isIncludedHeader(headerName: String): Boolean {
        // The comparison ignores case, so "content-length" is excluded too.
        return if (EXCLUDED_HEADER.equals(headerName, ignoreCase = true)) {
            false
        } else !HOP_BY_HOP_HEADERS.stream()
                .anyMatch { name -> name.equals(headerName, ignoreCase = true) }
    }

    companion object {
        /* Hop-by-hop headers, which are not forwarded with the proxy request. */
        private val HOP_BY_HOP_HEADERS =
                Sets.newHashSet("Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization", "TE", "Trailer", "Transfer-Encoding", "Upgrade")

        /* Header that is never copied to the proxy request. */
        private val EXCLUDED_HEADER = "Content-Length"
    }
}
