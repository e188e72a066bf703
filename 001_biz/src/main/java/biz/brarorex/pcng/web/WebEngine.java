/*
 * Customizes the Tapestry engine that serves web requests. Before a request it wires Spring beans
 * into itself, tags the thread with the logged-in user and, at debug level, logs the request and
 * its start time; afterwards it logs the elapsed time and clears the thread details. Failures are
 * logged and mapped to HTTP statuses: unknown services and stale sessions become 400, and runtime
 * errors become 500. Requests whose service name cannot be resolved are rejected with an exception
 * whose message that mapping recognizes, and getVisit narrows the stored visit to this package's
 * Visit.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.MdcValue;
import biz.brarorex.pcng.util.ThreadDetails;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.StaleSessionException;
import org.apache.tapestry.engine.BaseEngine;
import org.apache.tapestry.request.RequestContext;
import org.apache.tapestry.request.ResponseOutputStream;
import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WebEngine extends BaseEngine
{
    private static final Logger logger = LoggerFactory.getLogger(WebEngine.class);

    /**
     * Used both in extractServiceName's exception message and in httpStatusForException's match,
     * so both must keep using this constant.
     */
    private static final String UNKNOWN_SERVICE_REQUESTED = "Unknown service requested";

    private static final long serialVersionUID = 488215545545873417L;

    @Override
    protected void setupForRequest(RequestContext context)
    {
        super.setupForRequest(context);

        // The Spring context is looked up from the servlet context only while Global has none,
        // then cached there for later requests.
        Global global = (Global) getGlobal();

        ApplicationContext ac = global.getApplicationContext();

        if (ac == null)
        {
            ac = WebApplicationContextUtils.getWebApplicationContext(JakartaAdapters.asJakarta(context.getServlet().getServletContext()));

            global.setApplicationContext(ac);
        }

        // Autowires this engine on every request, once a context is available.
        ac.getAutowireCapableBeanFactory().autowireBean(this);

        Visit visit = getVisit();

        if (visit != null && visit.isLoggedIn())
        {
            // Only logged-in visits set USER; cleanupAfterRequest clears it again.
            ThreadDetails.setValue("USER", visit.getUserName());
        }

        // Asset requests are kept out of the debug log.
        if (logger.isDebugEnabled() && !isAssetRequest(context))
        {
            String uri = context.getRequestURI();

            String qs = context.getRequest().getQueryString();

            // Recorded only on this debug path; cleanupAfterRequest copes with its absence.
            ThreadDetails.setValue("webengine-start-request-time", System.currentTimeMillis());

            boolean isPost = "POST".equals(context.getRequest().getMethod());

            HttpSession session = context.getSession();

            logger.debug("Start render{}: {}{}, IP: {}{}{}", isPost ? " (POST)" : "",
                    uri, qs == null ? "" : "?" + qs,
                    context.getRequest().getRemoteAddr(),
                    session != null ? ", SessionID: " + session.getId() : "",
                    visit != null ? ", " + visit : "");

            if (visit != null)
            {
                MdcValue.SUB_REQUEST_ID.put("user: '%s', loginType: %s", visit.getUserName(), visit.getLoginType());
            }
        }
    }

    @Override
    protected void cleanupAfterRequest(IRequestCycle cycle)
    {
        super.cleanupAfterRequest(cycle);

        if (logger.isDebugEnabled() && !isAssetRequest(cycle.getRequestContext()))
        {
            String pageName = cycle.getPage() != null ? cycle.getPage().getPageName() : "";

            // Null when setupForRequest did not record it, for example when debug logging was off
            // at request start; then no duration is printed.
            Long startTime = (Long) ThreadDetails.getValue("webengine-start-request-time");

            if (startTime == null)
            {
                logger.debug("Finish render: {}", pageName);
            }
            else
            {
                logger.debug("Finish render: {} ({} ms)", pageName, System.currentTimeMillis() - startTime);
            }
        }

        // Runs on every request regardless of log level, clearing values such as USER set during
        // setup.
        ThreadDetails.clearAll();
    }

    private boolean isAssetRequest(RequestContext context)
    {
        String qs = context.getRequest().getQueryString();

        // Only a query string that begins with service=asset counts; an asset service named later
        // in the query is not recognized.
        return (qs != null && qs.startsWith("service=asset"));
    }

    @Override
    protected void activateExceptionPage(IRequestCycle cycle, ResponseOutputStream output, Throwable t) throws ServletException
    {
        logger.error("Page exception occurred, displaying error page. {} Addr: {}", t.getMessage(), cycle.getRequestContext().getRequest().getRemoteAddr(), t);

        // The status is set before the superclass renders the Error page, so the rendered page
        // carries it.
        int status = httpStatusForException(t);

        cycle.getRequestContext().getResponse().setStatus(status);

        super.activateExceptionPage(cycle, output, t);
    }

    /** The project's Error page (WEB-INF/Error.page) is the exception page. */
    @Override
    protected String getExceptionPageName()
    {
        return "Error";
    }

    private static int httpStatusForException(final Throwable th)
    {
        // These 400 cases are tested before the Error/RuntimeException branch, so they stay 400
        // even for runtime exceptions. Any other checked exception also maps to 400.
        if (th instanceof ApplicationRuntimeException && StringUtils.contains(th.getMessage(), UNKNOWN_SERVICE_REQUESTED))
        {
            return HttpServletResponse.SC_BAD_REQUEST;
        }

        if (th instanceof StaleSessionException)
        {
            return HttpServletResponse.SC_BAD_REQUEST;
        }

        if (th instanceof java.lang.Error || th instanceof RuntimeException)
        {
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }

        return HttpServletResponse.SC_BAD_REQUEST;
    }

    @Override
    public boolean service(RequestContext context) throws ServletException
    {
        // Log any unhandled throwable and rethrow it wrapped as a ServletException.
        try
        {
            return super.service(context);
        }
        catch (Throwable ex)
        {
            // Unwraps one level of cause. For example, a wrapper around an IOException is logged
            // and rethrown with the IOException as cause, and the wrapper's own message is lost.
            Throwable e = ex.getCause() == null ? ex : ex.getCause();

            logger.error("Unhandled error servicing page request: {}", e.getMessage(), e);

            throw new ServletException(e.getMessage(), e);
        }
    }

    @Override
    protected void handleStaleSessionException(final StaleSessionException ex, final IRequestCycle cycle, final ResponseOutputStream output) throws IOException, ServletException
    {
        // The superclass handles the stale session first; afterwards the status comes from the
        // same mapping as exception pages, which gives 400.
        super.handleStaleSessionException(ex, cycle, output);

        int status = httpStatusForException(ex);

        logger.debug("Stale session detected: {} => HTTP status: {}", ex, status);

        cycle.getRequestContext().getResponse().setStatus(status);
    }

    public void reportException(String reportTitle, @Nullable Throwable ex)
    {
        // A missing throwable logs just the title, and a Jetty EofException is dropped silently.
        // Anything else logs the title plus " Error: <message>" when a message exists, with the
        // stack trace.
        if (ex == null)
        {
            logger.error(reportTitle);
        }
        else if (ex instanceof EofException)
        {
            // Ignore writes to a client that has gone away
        }
        else
        {
            logger.error("{}{}", reportTitle, ex.getMessage() == null ? "" : " Error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Rejects requests for which no service name could be determined.
     */
    @Override
    protected String extractServiceName(final RequestContext context)
    {
        String serviceName = super.extractServiceName(context);

        // When the superclass yields no name, an ApplicationRuntimeException whose message starts
        // with UNKNOWN_SERVICE_REQUESTED is thrown, which httpStatusForException maps to 400. For
        // example, service foo gives "Unknown service requested:foo".
        if (StringUtils.isBlank(serviceName))
        {
            String service = context.getParameter("service");

            logger.error("Deny access to unknown service: '{}', URL: {}, Query: {}", service, context.getRequestURI(), context.getRequest().getQueryString());

            throw new ApplicationRuntimeException(UNKNOWN_SERVICE_REQUESTED + ":" + service);
        }

        return serviceName;
    }

    @Override
    @Nullable
    public Visit getVisit()
    {
        Object visit = super.getVisit();

        // Returns null for an absent visit or one of another type, so callers must check for null.
        if (visit instanceof Visit)
        {
            return (Visit) visit;
        }

        return null;
    }

    @Override
    public DataSqueezer createDataSqueezer()
    {
        // Builds a new squeezer bound to this engine's resource resolver on each call.
        return new DataSqueezer(getResourceResolver());
    }
}
