/*
 * Runs at servlet context start and stop. On start it fetches the log manager from the Spring web
 * application context and logs a starting message carrying the full version. It then hands the
 * JAX-WS servlet listener's initialisation to a named daemon thread, so the rest of startup does
 * not wait for SOAP setup. On stop it logs a stopping message, but only if start got as far as
 * fetching the log manager, and then shuts the JAX-WS listener down. One JAX-WS listener instance
 * is shared by both callbacks and the background thread.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.sun.xml.ws.transport.http.servlet.WSServletContextListener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Listener for application server context initialisation. Responsible for
 * configuring anything early in the startup phase.
 */
public class AppServerContextListener implements ServletContextListener {

  private static final Log logger = LogFactory.getLog(AppServerContextListener.class);
  /**
   * Null until contextInitialized fetches the bean; contextDestroyed checks for null so a start
   * that failed early does not prevent shutdown of the SOAP listener.
   */
  private ApplicationLogManager _logManager;
  private final WSServletContextListener _wsCtxListener = new WSServletContextListener();

  /**
   * @see ServletContextListener#contextInitialized(ServletContextEvent)
   */
  public void contextInitialized(final ServletContextEvent event) {
    // Always place anything needed in startup code in here
    final ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
    // Assumes the Spring root web application context is already stored in the servlet context; if
    // it is not, the lookup returns null and this line fails.
    _logManager = (ApplicationLogManager) ctx.getBean("applicationLogManager");

    String version = ApplicationInfo.getInstance().getFullVersion();
    _logManager.logInfo(getClass(), "PaperCutContextListener.starting-app", 
      new String[] { version });
    
    // initialise the web services in a daemon thread, separately from the
    // rest of the startup process
    Runnables.startInDaemonThread("soap-service-init", new Runnable() {

      @Override
      public void run() {
        logger.debug("Initialising SOAP services");
        // The start and stop times bracket only the JAX-WS initialisation, so the logged duration
        // excludes the rest of context startup.
        final long start = System.currentTimeMillis();
        _wsCtxListener.contextInitialized(event);
        final long stop = System.currentTimeMillis();
        logger.debug("Completed initializing SOAP services. Took: " + (stop - start) + " ms");
      }
    });
  }

  /**
   * @see ServletContextListener#contextDestroyed(ServletContextEvent)
   */
  public void contextDestroyed(ServletContextEvent event) {
    if (_logManager != null) {
      String version = ApplicationInfo.getInstance().getFullVersion();
      _logManager.logInfo(getClass(), "PaperCutContextListener.stopping-app", 
        new String[] { version });
    }
    // Called whether or not the log manager was obtained, so the SOAP listener is always given its
    // destroy callback.
    _wsCtxListener.contextDestroyed(event);
  }
}
