/*
 * Wraps the web application handler to write a debug entry line and exit line for each request
 * that is not a static asset, an async dispatch or an internal forward, include or error dispatch.
 * For that request's duration it also tags the thread's MDC with a short random id. handle checks
 * whether the request is loggable first and otherwise simply delegates. The helper predicates read
 * Jetty request attributes that mark dispatch type, async handling and the TLS session.
 */
package biz.brarorex.pcng.server.web;

import biz.brarorex.pcng.server.MdcValue;

import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyLog extends Handler.Wrapper {

    private static final Logger logger = LoggerFactory.getLogger(JettyLog.class);

    /**
     * The presence of any of these attributes marks a forwarded, included or error-dispatched
     * request, which isDispatchTypeRequest and therefore isLoggable reject.
     */
    private static final List<String> REQUEST_DISPATCH_ATTRIBUTE_FILTER = List.of(
            "jakarta.servlet.forward.context_path",
            "jakarta.servlet.include.context_path",
            "jakarta.servlet.error.exception"
    );

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        // With debug off, no TLS, header or id work is done and the request passes straight to the
        // wrapped handler.
        if (!logger.isDebugEnabled() || !isLoggable(request.getHttpURI().getDecodedPath(), request)) {
            return super.handle(request, response, callback);
        }

        final String tlsInfo = getSslSession(request)
                .map(sslSession -> String.format(" %s-%s", sslSession.getProtocol(), sslSession.getCipherSuite()))
                .orElse("");
        final String xForwardedFor = Optional.ofNullable(request.getHeaders().get("X-Forwarded-For"))
                .map(s -> " X-Forwarded-For: " + s)
                .orElse("");

        // Six random alphanumeric characters pair the >>> and <<< lines and the MDC entry
        // belonging to the same request.
        final String requestId = RandomStringUtils.randomAlphanumeric(6);

        if (!isAsync(request) && isDispatchTypeRequest(request))
            logger.debug(">>> id:{}, {}{} {} {} {}{}", requestId, Request.getRemoteAddr(request), xForwardedFor,
                request.getConnectionMetaData().getHttpVersion(), request.getMethod(), request.getHttpURI().getDecodedPath(), tlsInfo);

        // The try/finally makes the exit line and the MDC removal happen even when the delegate
        // throws. Removing the key keeps a pooled thread from carrying this id into the next
        // request it serves.
        try {
            MdcValue.REQUEST_ID.put("id:%s, %s - %s", requestId, request.getMethod(), request.getHttpURI().getDecodedPath());

            return super.handle(request, response, callback);
        } finally {
            if (!isAsync(request))
                logger.debug("<<< id:{}, {}{} {} {} {} => Status: {}, Content-Type: {}, Took {}ms{}",
                        requestId, Request.getRemoteAddr(request), xForwardedFor,
                        request.getConnectionMetaData().getHttpVersion(), request.getMethod(), request.getHttpURI().getDecodedPath(),
                        response.getStatus(), Optional.ofNullable(response.getHeaders().get(HttpHeader.CONTENT_TYPE)).orElse("N/A"),
                        getLatency(request), tlsInfo);
            MdcValue.REQUEST_ID.remove();

        }

    }

    /**
     * Skips paths under the static folders, then checks the mime type by file extension. Example:
     * "/css/site.css" is rejected by prefix, "/app/logo.png" maps to image/png and is rejected,
     * and "/api/users" has no extension, so the mime type is null and the request is logged.
     */
    private boolean isLoggable(final String target, final Request request) {
        if (isDispatchTypeRequest(request)) {
            if (StringUtils.startsWithAny(target, "/css/", "/js/", "/images/"))
                return false; //do not log common static resources

            final String mimeType = MimeTypes.DEFAULTS.getMimeByExtension(FilenameUtils.getName(target));
            return mimeType == null || !StringUtils.startsWithAny(mimeType, "text/css", "application/javascript", "image/");
        }
        return false;
    }

    /**
     * Uses Jetty's request arrival timestamp. Example: arrival at 1000 and now 1250 give 250 ms.
     */
    private static long getLatency(Request request) {
        return System.currentTimeMillis() - Request.getTimeStamp(request);
    }

    /**
     * The attribute is absent on plain HTTP, so the result is empty and the log lines carry no
     * protocol or cipher suffix.
     */
    private static Optional<SSLSession> getSslSession(Request request) {
        return Optional.ofNullable(request.getAttribute("org.eclipse.jetty.io.Endpoint.SslSessionData"))
                .map(EndPoint.SslSessionData.class::cast)
                .map(EndPoint.SslSessionData::sslSession);
    }

    private boolean isDispatchTypeRequest(Request request) {
        return request.getAttributeNameSet().stream().noneMatch(REQUEST_DISPATCH_ATTRIBUTE_FILTER::contains);
    }

    /**
     * Treats a request as async when the servlet async context path attribute is set. Such
     * requests get neither log line, though they still get the MDC id.
     */
    private boolean isAsync(Request request) {
        return request.getAttribute("jakarta.servlet.async.context_path") != null;
    }

}
