/*
 * Servlet endpoint for device Serio requests. GET and POST are handled the same way: BrotherUI
 * turns the request into an event, the event is tagged with the caller's address, and it is passed
 * to the BrotherDeviceManager fetched from the Spring context in init. A returned command is
 * written back as UTF-8 XML. A null command leaves the response body empty.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SerioServlet extends HttpServlet {

  private static final Log logger = LogFactory.getLog(SerioServlet.class);

  private BrotherDeviceManager _brotherManager;

  public void init() throws ServletException {
    super.init();
    logger.debug("Initializing the Brother Serio servlet");
    // getRequiredWebApplicationContext throws if no Spring root context is registered, so init
    // fails rather than leaving the manager unset.
    ApplicationContext applicationContext = WebApplicationContextUtils
        .getRequiredWebApplicationContext(getServletContext());
    this._brotherManager = (BrotherDeviceManager) applicationContext.getBean("brotherDeviceManager");
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("GET: " + req.getRequestURI() + " QS: " + req.getQueryString() + " RemoteAddr: "
          + req.getRemoteAddr());
    }
    processRequest(req, resp);

    if (logger.isDebugEnabled()) {
      logger.debug("get response: " + resp + ",locale=" + resp.getLocale() + ",encoding=" + resp.getCharacterEncoding());
    }
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("POST: " + req.getRequestURI() + " QS: " + req.getQueryString() + " RemoteAddr: "
          + req.getRemoteAddr());
    }
    processRequest(req, resp);

    if (logger.isDebugEnabled()) {
      logger
          .debug("post response: " + resp + ",locale=" + resp.getLocale() + ",encoding=" + resp.getCharacterEncoding());
    }
  }

  private void processRequest(HttpServletRequest request, HttpServletResponse response) {
    SerioEvent event = null;
    logger.debug("Processing request: " + request);

    try {
      event = BrotherUI.convertRequestToEvent(request);
      String deviceIP = request.getRemoteAddr();
      // The address is set only when it is not blank; otherwise the event keeps its null device
      // IP.
      if (StringUtils.isNotBlank(deviceIP)) {
        event.setDeviceIP(request.getRemoteAddr());
      }

    } catch (Exception e) {
      // After a conversion failure the manager is still called, with a null event, and it decides
      // whether any command is returned.
      event = null;
      logger.debug("Failed to process request: " + request);
    }
    SerioCommand command = _brotherManager.processEvent(event);
    if (command != null) {
      logger.debug("Response command = " + command.toXML());
      writeResponse(response, command.toXML());
    } else {
      logger.debug("No response command");
    }
  }

  private void writeResponse(HttpServletResponse response, String xmlStr) {
    // The charset must be set before getWriter is called, or the writer will not encode in UTF-8.
    response.setContentType("text/xml; charset=utf-8");
    PrintWriter out;
    try {
      out = response.getWriter();
      out.write(xmlStr);
      out.flush();
    } catch (Exception e) {
      // Write failures are only logged; nothing is rethrown to the servlet container.
      logger.debug("exception with response");
    }
  }
}
