/*
 * Extends the Tapestry engine to wrap each request cycle. setupForRequest caches the Spring
 * application context on the Global object, tags the thread with the logged-in user name and, when
 * debug logging is on, stores a start time. cleanupAfterRequest uses that start time to log the
 * elapsed time, then calls ThreadDetails.clearAll. Requests whose query string begins with
 * "service=asset" are left out of the start and finish logging. service logs any Throwable and
 * rethrows it as a ServletException, and reportException logs errors other than EofException.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.util.ThreadDetails;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.BaseEngine;
import org.apache.tapestry.request.RequestContext;
import org.apache.tapestry.request.ResponseOutputStream;
import org.mortbay.jetty.EofException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WebEngine extends BaseEngine
{
  private static final Log logger = LogFactory.getLog(WebEngine.class);

  /**
   * Sets up the application context and thread details at the start of the
   * request cycle.
   */
  @Override
  protected void setupForRequest(RequestContext context)
  {
    super.setupForRequest(context);

    Global global = (Global) getGlobal();
    ApplicationContext ac = global.getApplicationContext();
    // The context is looked up from the servlet context only when none is cached yet; later
    // requests reuse the one stored on Global.
    if (ac == null)
    {
      ac = WebApplicationContextUtils.getWebApplicationContext(context.getServlet().getServletContext());
      global.setApplicationContext(ac);
    }

    Visit visit = (Visit) getVisit();
    if (visit != null && visit.isLoggedIn())
    {
      // Set only for logged-in visits; cleanupAfterRequest calls ThreadDetails.clearAll at the end
      // of each cycle.
      ThreadDetails.setValue("USER", visit.getUserName());
    }

    if (logger.isDebugEnabled() && !isAssetRequest(context))
    {
      String uri = context.getRequestURI();
      String qs = context.getRequest().getQueryString();

      // The start time is stored only when this debug branch runs; cleanupAfterRequest prints a
      // plain "Finish render" when it finds no value.
      ThreadDetails.setValue("webengine-start-request-time", System.currentTimeMillis());
      boolean isPost = "POST".equals(context.getRequest().getMethod());

      HttpSession session = context.getSession();

      logger.debug("Start render" + (isPost ? " (POST)" : "") + ": " + uri + (qs == null ? "" : "?" + qs) + ", IP: "
          + context.getRequest().getRemoteAddr() + (session != null ? ", SessionID: " + session.getId() : "")
          + (visit != null ? ", " + visit : ""));
    }
  }

  /**
   * We only override this to put in an ending log statement.
   */
  @Override
  protected void cleanupAfterRequest(IRequestCycle cycle)
  {
    super.cleanupAfterRequest(cycle);

    if (logger.isDebugEnabled() && !isAssetRequest(cycle.getRequestContext()))
    {
      Long startTime = (Long) ThreadDetails.getValue("webengine-start-request-time");

      // Null when setupForRequest skipped storing the time, such as when debug logging was off at
      // setup.
      if (startTime == null)
      {
        logger.debug("Finish render");
      }
      else
      {
        logger.debug("Finish render (" + (System.currentTimeMillis() - startTime) + " ms)");
      }
    }

    ThreadDetails.clearAll();
  }

  private boolean isAssetRequest(RequestContext context)
  {
    String qs = context.getRequest().getQueryString();
    // A null query string counts as a page request. Only the prefix is checked:
    // "service=asset&path=x" is an asset request, but "page=Home&service=asset" is not.
    return qs == null ? false : qs.startsWith("service=asset");
  }

  /**
   * Logs the error then displays the exception page.
   */
  @Override
  protected void activateExceptionPage(IRequestCycle cycle, ResponseOutputStream output, Throwable t) throws ServletException
  {
    logger.error("Page exception occurred, displaying error page. " + t.getMessage() + " Addr: "
        + cycle.getRequestContext().getRequest().getRemoteAddr(), t);
    super.activateExceptionPage(cycle, output, t);
  }

  @Override
  public boolean service(RequestContext context) throws ServletException, IOException

  {
    try
    {
      return super.service(context);
    }
    catch (Throwable e)
    {
      // handle any other error with generic server error exception page
      logger.error("Unhandled error servicing page request: " + e.getMessage(), e);
      // Every Throwable, Errors included, reaches callers as a ServletException, with the original
      // kept as its cause.
      throw new ServletException(e.getMessage(), e);
    }
  }

  public void reportException(String reportTitle, Throwable ex)
  {
    // exceptions reported here are not identified with any one page
    // so we do not call the super method, instead we report the error

    if (ex == null)
    {
      logger.error(reportTitle);
    }
    else if (!(ex instanceof EofException))
    {
      // EofException is not logged; a null message adds no " Error:" suffix.
      logger.error(reportTitle + (ex.getMessage() == null ? "" : " Error: " + ex.getMessage()), ex);
    }
  }

}
