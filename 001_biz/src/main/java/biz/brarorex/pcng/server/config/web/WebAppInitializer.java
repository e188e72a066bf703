/*
 * The servlet container calls onStartup through Spring's WebApplicationInitializer support when
 * the web application starts. It only writes debug lines: the display version, server info,
 * effective servlet spec version, session tracking modes and the context itself. Nothing is
 * registered.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.util.ApplicationInfo;

import jakarta.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.WebApplicationInitializer;

public class WebAppInitializer implements WebApplicationInitializer {

  private static final Logger logger = LoggerFactory.getLogger(WebAppInitializer.class);

  @Override
  public void onStartup(final ServletContext servletContext) {

    logger.debug("<<< Starting: {}, Server: {}, Servlet Container: {}.{} >>>",
        ApplicationInfo.getInstance().getDisplayVersion(), servletContext.getServerInfo(),
        servletContext.getEffectiveMajorVersion(), servletContext.getEffectiveMinorVersion());
    logger.debug("Session tracking modes: {}", servletContext.getEffectiveSessionTrackingModes());
    logger.debug("Servlet context: {}", servletContext);

  }
}
