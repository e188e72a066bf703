/*
 * Reacts to servlet container start and stop. On start it injects its Spring dependencies, logs a
 * start message whose key depends on whether this server is the primary or a site server, and
 * starts SOAP service setup in a background daemon thread. It then publishes a system-started
 * event without waiting for that thread, so listeners may run before the SOAP services are ready.
 * On stop it logs the matching stop message and shuts down the SOAP listener.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.base.Stopwatch;
import com.sun.xml.ws.transport.http.servlet.WSServletContextListener;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * This class will initialize application components on startup of the servlet container.
 */
public class AppServerContextListener implements ServletContextListener {
    private static final Logger logger = LoggerFactory.getLogger(AppServerContextListener.class);

    /**
     * Resolved once, when the class loads, and used in both the start and stop messages.
     */
    private static final String VERSION = ApplicationInfo.getInstance().getDisplayVersion();

    private ApplicationLogManager logManager;
    private ApplicationEventPublisher applicationEventPublisher;

    // We delegate to the SOAP library to construct the SOAP services for us.
    private final WSServletContextListener wsCtxListener = new WSServletContextListener();

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        // Listeners are not spring wired - so do manually:
        SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);

        final String key;
        if (ServerConfig.getInstance().getServerType().isPrimary()) {
            key = "PaperCutContextListener.starting-app";
        } else {
            key = "PaperCutContextListener.starting-site";
        }

        logManager.logInfo(getClass(), key, VERSION);

        // Init the SOAP services in a separate daemon thread.
        Runnables.startInDaemonThread("soap-service-init", () -> {
            logger.debug("Initialising SOAP services");
            Stopwatch stopwatch = Stopwatch.createStarted();
            wsCtxListener.contextInitialized(event);
            logger.debug("Completed initializing SOAP services. Took: {} ms",
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
        });

        applicationEventPublisher.publishEvent(Events.SystemStarted.create());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // The stop message is skipped when injection never happened, but the SOAP listener is
        // still shut down.
        if (logManager != null) {
            final String key;
            if (ServerConfig.getInstance().getServerType().isPrimary()) {
                key = "PaperCutContextListener.stopping-app";
            } else {
                key = "PaperCutContextListener.stopping-site";
            }
            logManager.logInfo(getClass(), key, VERSION);
        }
        wsCtxListener.contextDestroyed(event);
    }

    @Autowired
    public void setLogManager(final ApplicationLogManager logManager) {
        this.logManager = logManager;
    }

    @Autowired
    public void setApplicationEventPublisher(final ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
