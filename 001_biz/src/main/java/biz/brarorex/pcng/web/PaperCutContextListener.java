/*
 * Writes a log entry through the application log manager when the web application starts and
 * another when it stops, each carrying the full application version. contextInitialized looks up
 * the log manager bean from the Spring web application context. That context therefore has to
 * exist before this listener runs.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class PaperCutContextListener implements ServletContextListener {

    /**
     * Set only in contextInitialized. It stays null if startup never got that far.
     */
    private ApplicationLogManager _logManager;

    public void contextInitialized(ServletContextEvent event) {
        ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
        _logManager = (ApplicationLogManager) ctx.getBean("applicationLogManager");
        
        String version = ApplicationInfo.getInstance().getFullVersion();
        _logManager.logInfo(getClass(), "PaperCutContextListener.starting-app", new String[] { version });
    }

    public void contextDestroyed(ServletContextEvent event) {
        // The null check skips the stop message when the log manager was never obtained at
        // startup.
        if (_logManager != null) {
            String version = ApplicationInfo.getInstance().getFullVersion();
            _logManager.logInfo(getClass(), "PaperCutContextListener.stopping-app", new String[] { version });
        }
    }

}
