/*
 * Streams a file from the custom web content directory to the HTTP response, with support for
 * conditional GET requests. The only link parameter is a path relative to that directory. service
 * checks the path through CustomContent and answers 304 when the client's copy is current.
 * Otherwise it sets Last-Modified, content type and length, then copies the file in fixed-size
 * chunks. The ConfigManager is fetched from the Spring web context on first use and kept on the
 * instance for later requests.
 */
package biz.brarorex.pcng.web.services;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry.IComponent;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.AbstractService;
import org.apache.tapestry.engine.IEngineServiceView;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.request.RequestContext;
import org.apache.tapestry.request.ResponseOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Serves files from the custom web content directory.
 */
public class CustomContentService extends AbstractService {

  private static final Logger logger = LoggerFactory.getLogger(CustomContentService.class);

  public static final String SERVICE_NAME = "custom-content";

  private static final int BUFFER_SIZE = 10240;

  /**
   * Set on first use inside a synchronized block, and read only while holding that lock.
   */
  private ConfigManager _configManager;

  /**
   * Serves the requested custom content file.
   */
  public void service(IEngineServiceView engine, IRequestCycle cycle,
      ResponseOutputStream output) throws IOException {

    Object[] parameters = getParameters(cycle);

    // getLink passes the path as the only parameter, so any other count is rejected.
    if (parameters.length != 1) {
      throw new RuntimeException("Invalid parameter number");
    }

    String path = (String) parameters[0];

    logger.debug("Path requested is: {}", path);

    if (!CustomContent.fileExistsInWebDir(path)) {
      logger.debug("File does not exist or can't be read: {}", path);
      throw new RuntimeException("Invalid file request");
    }

    final File file = new File(CustomContent.getCustomWebDir(), path);

    RequestContext reqCtx = cycle.getRequestContext();
    HttpServletResponse resp = reqCtx.getResponse();

    long lastModified = file.lastModified();

    // File.lastModified returns 0 when the time is unknown or the file cannot be read; in that
    // case the conditional and caching headers are skipped.
    if (lastModified > 0) {
      long ifModSince = reqCtx.getRequest().getDateHeader("If-Modified-Since");
      // getDateHeader yields -1 when the header is absent. HTTP dates have whole-second precision,
      // hence the 1000 ms slack: a file changed at 12:00:00.500 against a header of 12:00:00 gives
      // 500 < 1000, so 304 is sent.
      if (ifModSince > 0 && lastModified < (ifModSince + 1000)) {
        // Discards anything already buffered, so the 304 goes out with no body and no earlier
        // headers.
        resp.reset();
        resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        resp.flushBuffer();
        return;
      }
      resp.setDateHeader("Last-Modified", lastModified);
      final ConfigManager cm;
      synchronized (this) {
        if (_configManager == null) {
          WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(
              JakartaAdapters.asJakarta(cycle.getRequestContext()
                  .getServlet()
                  .getServletContext()));
          _configManager = (ConfigManager) ctx.getBean("configManager");
        }
        cm = _configManager;
      }
      // A public cache lifetime of ten minutes (600 seconds) is set only when demo mode is on.
      if (cm.getBoolean("demo.enabled", false)) {
          resp.setHeader("Cache-Control", "max-age="
                  + (60 * 10) + ",public");
      }
    }

    String contentType = MimeTypeUtils.getMimeTypeStringFromFileName(path);
    // The file name gave no known type, so the content is sent as plain text.
    if (contentType == null) {
      contentType = "text/plain";
    }

    int contentLength = (int) file.length();
    // An empty file is sent without an explicit Content-Length.
    if (contentLength > 0) {
      resp.setContentLength(contentLength);
    }

    output.setContentType(contentType);

    output.forceFlush();

    try (InputStream in = new FileInputStream(file)) {
      byte[] buf = new byte[BUFFER_SIZE];
      int readBytes = 0;
      while ((readBytes = in.read(buf)) > 0) {
        output.write(buf, 0, readBytes);
      }
    }

    output.close();
  }

  /**
   * Returns a link that will invoke the service.
   */
  public ILink getLink(IRequestCycle cycle, IComponent component, Object[] parameters) {
    return constructLink(cycle, SERVICE_NAME, null, parameters, false);
  }

  /**
   * Returns the name of this service, {@link #SERVICE_NAME}.
   */
  @Override
  public String getName() {
    return SERVICE_NAME;
  }
}
