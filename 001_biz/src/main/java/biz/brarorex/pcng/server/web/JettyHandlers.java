/*
 * Assembles the Jetty handler tree from server configuration. The innermost layer is a sequence of
 * an HTTP method filter, the web application context wrapped in request logging, and a debug
 * logger for unusual statuses. Gzip compression wraps that sequence, and a statistics handler
 * wraps gzip and becomes the server's root. createFromConfig drives the build and uses the
 * server's own handler slot as shared state: each new wrapper takes the current root via
 * getHandler before replacing it via setHandler. It can also attach a daily access log file, and
 * it gives each connector present at that moment a connection statistics bean.
 */
package biz.brarorex.pcng.server.web;

import biz.brarorex.pcng.server.ServerConfig;

import java.io.File;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyHandlers {

    private static final Logger logger = LoggerFactory.getLogger(JettyHandlers.class);

    /**
     * The pattern writes one line per request: client address, remote user, time, request line,
     * status, bytes sent, Referer and User-Agent headers, and elapsed time in milliseconds.
     */
    private static CustomRequestLog createWebLogRequestLogHandler(final File webLogFile) {
        final CustomRequestLog requestLog = new CustomRequestLog(webLogFile.getAbsolutePath(), "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\" %{ms}T");
        // The cast holds because a CustomRequestLog built from a file name writes through a
        // RequestLogWriter. Old files are kept for 30 days, restarts append to the current file,
        // and dates use the JVM default time zone.
        RequestLogWriter writer = (RequestLogWriter) requestLog.getWriter();
        writer.setRetainDays(30);
        writer.setAppend(true);
        writer.setTimeZone(TimeZone.getDefault().getID());
        return requestLog;
    }

    /**
     * Jetty's Handler.Sequence calls its children in order until one returns true, so this last
     * handler runs only when the earlier ones declined the request. It then completes the callback
     * itself, leaving whatever status the response already holds.
     */
    private static Handler.Abstract createErrorRequestLogHandler() {
        return new Handler.Abstract() {
            @Override
            public boolean handle(final Request request, final Response response, final Callback callback) {
                if (logger.isDebugEnabled()) {
                    // Only statuses outside this success and redirect list are logged. For
                    // example, a 404 on /missing is logged at debug, a 404 on /archive/x is not,
                    // and a 200 never is.
                    switch (response.getStatus()) {
                        case HttpStatus.OK_200:
                        case HttpStatus.ACCEPTED_202:
                        case HttpStatus.NO_CONTENT_204:
                        case HttpStatus.MOVED_PERMANENTLY_301:
                        case HttpStatus.FOUND_302:
                        case HttpStatus.NOT_MODIFIED_304:
                        case HttpStatus.TEMPORARY_REDIRECT_307:
                            break;
                        default:
                            final String path = request.getHttpURI().getPath();
                            if (!path.startsWith("/archive/")) {
                                logger.debug(toString(request, response));
                            }
                    }
                }
                callback.succeeded();
                return true;
            }

            private String toString(final Request req, final Response resp) {
                StringBuilder sb = new StringBuilder();
                sb.append("Web request status ").append(resp.getStatus()).append(": ").append(req.getMethod()).append(' ')
                        .append(req.getHttpURI())
                        .append(' ').append(req.getConnectionMetaData().getProtocol())
                        .append(" Status: ").append(resp.getStatus())
                        .append(" RemoteAddr: ").append(Request.getRemoteAddr(req));
                String agent = req.getHeaders().get(HttpHeader.USER_AGENT.asString());
                if (agent != null)
                    sb.append(" UserAgent: ").append(agent);
                return sb.toString();
            }
        };
    }

    /**
     * Chains the wrappers outside-in in argument order: for (A, B), B wraps the context and A
     * wraps B, and A is returned. The loop walks backwards from the end so that each wrapper
     * already holds its inner handler before it is wrapped. At least one wrapper is required,
     * because an empty array makes the first previous() throw NoSuchElementException.
     */
    private static Handler.Wrapper createChainedContextWrappedHandler(final WebAppContext context, final Handler.Wrapper... handlerWrappers) {
        ListIterator<Handler.Wrapper> iterator = Arrays.asList(handlerWrappers).listIterator(handlerWrappers.length);
        Handler.Wrapper chainedHandlers = iterator.previous();
        chainedHandlers.setHandler(context);
        while (iterator.hasPrevious()) {
            Handler.Wrapper wrapper = iterator.previous();
            wrapper.setHandler(chainedHandlers);
            chainedHandlers = wrapper;
        }
        return chainedHandlers;
    }

    static Handler.Wrapper createFromConfig( final Server jetty, final ServerConfig config, final WebAppContext context) {
        final Handler.Sequence handlers = new Handler.Sequence();
        handlers.addHandler(new AllowedHttpMethodHandler(config));

        handlers.addHandler(createChainedContextWrappedHandler(context, new JettyLog()));

        // RequestLogWriter replaces yyyy_mm_dd in the file name with the current date, giving one
        // file per day under the web subdirectory of the logs directory.
        if (config.getServerLogWebRequests()) {
            final File webLogDir = new File(config.getServerLogsDir(), "web/");
            Jetty.makeDirectory(webLogDir);
            final File webLogFile = new File(webLogDir, "request-yyyy_mm_dd.log");
            logger.info("Enabled web request logging to directory: {}", webLogDir.getAbsolutePath());
            jetty.setRequestLog(createWebLogRequestLogHandler(webLogFile));
        }

        handlers.addHandler(createErrorRequestLogHandler());
        // The sequence must be installed on the server first, because createGzipHandler takes
        // jetty.getHandler() as its child; reversing these two calls would leave gzip wrapping
        // nothing.
        jetty.setHandler(handlers);

        jetty.setHandler(createGzipHandler(jetty));

        // Uses the same pattern one level up: statistics wraps the gzip handler, so its counts
        // cover every request, including those the method filter rejects.
        final StatisticsHandler rootHandler = new StatisticsHandler();
        rootHandler.setServer(jetty);

        rootHandler.setHandler(jetty.getHandler());
        jetty.setHandler(rootHandler);

        setServerConnectionStatisticsToAllConnectors(jetty);
        return rootHandler;
    }

    private static GzipHandler createGzipHandler(final Server jetty) {
        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setHandler(jetty.getHandler());
        // Compression applies only to these methods and to the mime types listed below, on all
        // paths. Any other type, such as PNG images, is sent uncompressed.
        gzipHandler.addIncludedMethods("GET", "POST", "PUT", "DELETE", "PATCH");
        gzipHandler.addIncludedMimeTypes(compressibleMimeTypes());
        gzipHandler.addIncludedPaths("/*");
        return gzipHandler;
    }

    private static String[] compressibleMimeTypes() {
        // Mixes Jetty MimeTypes.Type constants with plain strings; toString turns both into the
        // mime strings that GzipHandler expects.
        return Stream.of(
                        MimeTypes.Type.TEXT_HTML,
                        MimeTypes.Type.TEXT_HTML_UTF_8,
                        MimeTypes.Type.TEXT_HTML_8859_1,
                        MimeTypes.Type.TEXT_PLAIN,
                        MimeTypes.Type.TEXT_PLAIN_UTF_8,
                        MimeTypes.Type.TEXT_PLAIN_8859_1,
                        MimeTypes.Type.TEXT_XML,
                        MimeTypes.Type.TEXT_XML_UTF_8,
                        MimeTypes.Type.TEXT_XML_8859_1,
                        "application/xhtml+xml",
                        "text/css", "application/javascript",
                        "application/x-javascript",
                        "image/svg+xml")
                .map(type -> type.toString())
                .toArray(String[]::new);
    }

    /**
     * Only connectors already on the server at call time get a ConnectionStatistics bean. A
     * connector added later carries none.
     */
    private static void setServerConnectionStatisticsToAllConnectors(Server jetty) {
        Arrays.stream(jetty.getConnectors()).forEach(connector -> connector.addBean(new ConnectionStatistics()));
    }

}
