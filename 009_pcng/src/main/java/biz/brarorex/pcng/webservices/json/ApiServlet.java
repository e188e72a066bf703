/*
 * Serves read-only HTTP GET endpoints that return user details, print statistics or license
 * details, either as raw JSON or as a JavaScript variable assignment. init fetches the
 * ApiJSONHandler bean from the web application context. doGet lowercases the path, matches it
 * against three patterns, calls the matching handler method and writes the serialized result. The
 * extension picks the output format, and unknown paths, unknown extensions or a missing JSON
 * result end in a 404.
 */
package biz.brarorex.pcng.webservices.json;

import biz.brarorex.pcng.web.util.WebUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ApiServlet extends HttpServlet {

    private final static Log logger = LogFactory.getLog(ApiServlet.class);

    private static enum OutputFormat {
        JSON,
        JavaScript;
    }

    private ApiJSONHandler _handler;
    /**
     * Counts requests currently inside doGet on this servlet instance; it is incremented at entry,
     * decremented in finally and read only for the debug log.
     */
    private AtomicInteger _instanceThreadCount = new AtomicInteger(0);

    /**
     * Each pattern must match the whole lowercased path: "/user/alice/details.js" gives group 1
     * "alice" and group 2 "js".
     */
    private final Pattern RE_USER_DETAILS_URL = Pattern.compile("/user/([^\\/]+)/details\\.([^\\/]+)"); //$NON-NLS-1$;
    private final Pattern RE_PRINT_STATS_URL = Pattern.compile("/print-stats\\.([^\\/]+)"); //$NON-NLS-1$;
    private final Pattern RE_LICENSE_DETAILS_URL = Pattern.compile("/license\\.([^\\/]+)"); //$NON-NLS-1$;

    public ApiServlet() {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        WebUtils.setNoCacheHeaders(resp);
        resp.setContentType("text/plain; charset=utf-8"); //$NON-NLS-1$;
        Writer writer = resp.getWriter();
        // Lowercasing happens before matching, so a request for /user/Alice/details.json passes
        // "alice" to getUserDetails.
        String pathInfo = StringUtils.lowerCase(request.getPathInfo());

        if (pathInfo == null) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            writer.write("The web APIs at this address are used by components such as the Web Widgets. For more information see the user manual or contact support."); //$NON-NLS-1$;
            return;
        }

        // The remote address is used only in the debug log; any failure reading it leaves an empty
        // string.
        String remoteAddress = ""; //$NON-NLS-1$;
        try {
            remoteAddress = StringUtils.trimToEmpty(request.getRemoteAddr());
        } catch (Exception e) {
            // ignore
        }
        OutputFormat format = null;
        try {
            int servletActiveThreads = _instanceThreadCount.incrementAndGet();
            if (logger.isDebugEnabled()) {
                logger.debug("Received web api request on servlet: " + getServletName() + ", Address: " + remoteAddress //$NON-NLS-1$;
                        + ", Servlet Threads: " + servletActiveThreads); //$NON-NLS-1$;
            }

            String jsVariable = "pcResult"; //$NON-NLS-1$;

            Matcher matcher;
            Object result = null;

            if ((matcher = RE_USER_DETAILS_URL.matcher(pathInfo)).matches()) {
                result = _handler.getUserDetails(matcher.group(1));
                jsVariable = "pcUserDetails"; //$NON-NLS-1$;
                format = parseOutputFormat(matcher.group(2));
            } else if ((matcher = RE_PRINT_STATS_URL.matcher(pathInfo)).matches()) {
                result = _handler.getPrintStats();
                jsVariable = "pcPrintStats"; //$NON-NLS-1$;
                format = parseOutputFormat(matcher.group(1));
            } else if ((matcher = RE_LICENSE_DETAILS_URL.matcher(pathInfo)).matches()) {
                result = _handler.getLicenseDetails();
                jsVariable = "pcLicense"; //$NON-NLS-1$;
                format = parseOutputFormat(matcher.group(1));
            }

            // format stays null both when no pattern matched and when the extension is neither
            // json nor js, and either case ends in a 404.
            if (format == null) {
                throw new FourOhFourException("Resource not found");
            }

            // Only getUserDetails can return null, for an unknown user: JSON requests then get a
            // 404, while JavaScript requests get an empty object assigned to the variable.
            if (result == null) {
                if (format != OutputFormat.JavaScript) {
                    throw new FourOhFourException("Resource not found");
                } else {
                    writer.write("var " + jsVariable + " = {};"); //$NON-NLS-1$ //$NON-NLS-2$;
                }
            } else {
                String serializedJSON = JSON.serialize(result);
                if (format == OutputFormat.JSON) {
                    writer.write(serializedJSON);
                } else {
                    // Produces for example "var pcPrintStats = {...};", with the variable name
                    // chosen by the matched path.
                    writer.write("var " + jsVariable + " = " + serializedJSON + ";"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$;
                }
            }
        } catch (FourOhFourException ex) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
        } finally {
            _instanceThreadCount.decrementAndGet();
        }
    }

    /**
     * Trims, then compares case-insensitively; anything other than json or js, including an empty
     * extension, gives null.
     */
    private OutputFormat parseOutputFormat(String formatStr) {
        formatStr = StringUtils.trimToEmpty(formatStr);
        if ("json".equalsIgnoreCase(formatStr)) { //$NON-NLS-1$;
            return OutputFormat.JSON;
        } else if ("js".equalsIgnoreCase(formatStr)) { //$NON-NLS-1$;
            return OutputFormat.JavaScript;
        }

        return null;
    }

    /**
     * Needs a Spring web application context on the servlet context;
     * getRequiredWebApplicationContext throws IllegalStateException when there is none, so the
     * servlet fails to initialise.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        final ApplicationContext applicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());

        _handler = (ApiJSONHandler) applicationContext.getBean("apiJSONHandler");
    }

    /**
     * Unchecked marker thrown inside doGet and caught there, which sends a 404 carrying its
     * message.
     */
    private static class FourOhFourException extends RuntimeException {

        public FourOhFourException(String message) {
            super(message);
        }

    }
}
