/*
 * Builds an OkHttp request that forwards an incoming servlet request to a target server.
 * createProxyRequest rebuilds the URL from the target's scheme, host and port, plus the incoming
 * path with pathSubstitute removed. It attaches a streamed body for methods other than GET and
 * HEAD and takes its headers from getHeaders. getHeaders starts from the caller's additional
 * headers, copies incoming headers except Content-Length and hop-by-hop ones, then sets Host,
 * X-Forwarded-* and Locale.
 */
package biz.brarorex.pcng.service.proxy

import biz.brarorex.pcng.web.util.WebUtils
import com.google.common.collect.Sets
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
import okio.Okio
import org.apache.commons.lang.StringUtils
import org.springframework.stereotype.Service

/**
 * Acts as a Factory class for Proxy Request creation.
 */
@Service
open class HttpProxyRequestFactory {

    companion object {
        /**
         * Matched case-insensitively in isIncludedHeader; these headers belong to the client's own
         * connection, so they are never copied to the target.
         */
        private val HOP_BY_HOP_HEADERS = Sets.newHashSet("Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization",
                "TE", "Trailer", "Transfer-Encoding", "Upgrade")

    }

    open fun createProxyRequest(originalReq: HttpServletRequest, targetURL: String, pathSubstitute: String, additionalHeaders: Headers): Request {
        val url = URL(targetURL)
        val targetPort = url.port.takeIf { it != -1 } ?: url.defaultPort

        val builder = HttpUrl.Builder()
                .scheme(url.protocol)
                .host(url.host)
                .port(targetPort)
        val pathInfo = originalReq.pathInfo
        // Removes the first literal occurrence of pathSubstitute, e.g. pathInfo "/proxy/api/items"
        // with "/proxy" becomes "/api/items"; the query string is passed on already encoded.
        val proxyUrl = builder.addPathSegments(pathInfo.replaceFirst(pathSubstitute, ""))
                .encodedQuery(originalReq.queryString).build()
        // OkHttp rejects a body on GET and HEAD; every other method gets the streamed body, even
        // when it is empty.
        val body = if (originalReq.method != "GET" && originalReq.method != "HEAD") getRequestBody(originalReq) else null

        return Request.Builder().url(proxyUrl)
                .headers(getHeaders(originalReq, url.host, targetPort, additionalHeaders))
                .method(originalReq.method, body)
                .build()

    }

    // Streams the original request's body to the target
    private fun getRequestBody(req: HttpServletRequest) = object : RequestBody() {
        // Null when the incoming request declares no content type.
        override fun contentType(): MediaType? = req.contentType?.let { MediaType.parse(it) }

        override fun writeTo(sink: BufferedSink) {
            // The servlet input stream is consumed on this first write, so the body can be written
            // only once.
            sink.writeAll(Okio.source(req.inputStream))
        }
    }

    private fun getHeaders(req: HttpServletRequest, targetHost: String, targetPort: Int, additionalHeaders: Headers): Headers {
        val headersBuilder = Headers.Builder()

        // Additional headers go in first; later add calls append rather than replace, while the
        // set calls below replace every earlier value of that name.
        headersBuilder.addAll(additionalHeaders)

        val headerNames = req.headerNames
        // Each kept header name is copied with all of its values.
        Collections.list(headerNames).filter { isIncludedHeader(it) }.forEach(addHeader(req, headersBuilder))

        // The host header points at the target
        headersBuilder.set("Host", "$targetHost:$targetPort")
        // Keep an existing 'X-Forwarded-For', else use the remote host
        val forHeaderName = "X-Forwarded-For"
        val forwardedFor = req.getHeader(forHeaderName)
        // An empty or absent X-Forwarded-For is replaced by remoteHost.
        if (StringUtils.isNotEmpty(forwardedFor)) {
            headersBuilder.set(forHeaderName, forwardedFor)
        } else {
            headersBuilder.set(forHeaderName, req.remoteHost)
        }

        // add appends, so any incoming X-Forwarded-Proto or X-Forwarded-Host values stay alongside
        // these.
        headersBuilder.add("X-Forwarded-Proto", req.scheme)
                .add("X-Forwarded-Host", "${req.serverName}:${req.serverPort}")


        // Set the locale header based off the user's current session
        val engine = WebUtils.getTapestryEngineFromRequest(req)
        // Falls back to the JVM default locale when there is no engine or its locale is null.
        val locale = engine?.locale ?: Locale.getDefault()
        headersBuilder.add("Locale", locale.toLanguageTag())

        return headersBuilder.build()
    }

    /**
     * Returns a closure so it can be passed straight to forEach, once per header name.
     */
    private fun addHeader(req: HttpServletRequest, headersBuilder: Headers.Builder): (String) -> Unit = { name ->
        val headerValues = Collections.list(req.getHeaders(name))
        headerValues.forEach { value -> headersBuilder.add(name, value) }
    }

    private fun isIncludedHeader(headerName: String) = when {
        // Content-Length is dropped; the streamed body declares no length, so OkHttp frames it
        // itself.
        headerName.equals("Content-Length", ignoreCase = true) -> false
        else -> HOP_BY_HOP_HEADERS.stream().noneMatch { it.equals(headerName, ignoreCase = true) }
    }


}
