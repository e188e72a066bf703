/*
 * Receives device HTTP requests and answers with command XML. GET and POST both go through
 * processRequest, which converts the request to a SerioEvent, stamps it with the caller's address
 * and passes it to the BrotherDeviceManager that init fetched from the Spring context. A returned
 * SerioCommand is written as UTF-8 XML, and a null one leaves the body empty.
 */
package biz.brarorex.pcng.ext.device.brother;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SerioServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(SerioServlet.class);
	private static final long serialVersionUID = -6572118721822354909L;
    private BrotherDeviceManager _brotherManager;
    
	// initialize app context
	@Override
	public void init() throws ServletException {

		super.init();
		

		logger.debug("Initializing the Brother Serio servlet");
		
		//retrieve the BrotherDeviceManager from App Context
		ApplicationContext applicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		// Throws if the web application context is missing or the bean is absent or of another
		// type, so the failure happens at startup rather than on each request.
		this._brotherManager = (BrotherDeviceManager) applicationContext.getBean("brotherDeviceManager");

	}
 
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		if (logger.isDebugEnabled()) {
			logger.debug("GET: {} QS: {} RemoteAddr: {}",
					new Object[] { req.getRequestURI(), req.getQueryString(), req.getRemoteAddr() });
		}

		processRequest(req, resp);

		if (logger.isDebugEnabled()) {
			logger.debug("get response: {},locale={},encoding={}",
					new Object[] { resp, resp.getLocale(), resp.getCharacterEncoding() });
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		if (logger.isDebugEnabled()) {
			logger.debug("POST: {} QS: {} RemoteAddr: {}",
					new Object[] { req.getRequestURI(), req.getQueryString(), req.getRemoteAddr() });
		}

		processRequest(req, resp);

		if (logger.isDebugEnabled()) {
			logger.debug("post response: {},locale={},encoding={}",
					new Object[] { resp, resp.getLocale(), resp.getCharacterEncoding() });
		}
	}
	
  private void processRequest(HttpServletRequest request, HttpServletResponse response)
  {
	  logger.debug("Processing request: {}", request);
	  
	  SerioEvent e = null;
	  //convert to SerioEvent
	  try {
		e = BrotherUI.convertRequestToEvent(request);
		// The IP is set only when the address is non-blank; otherwise the event keeps whatever
		// device IP the conversion gave it.
		String deviceIP = request.getRemoteAddr();
		if(StringUtils.isNotBlank(deviceIP)){
			e.setDeviceIP(request.getRemoteAddr());
		}
	  } catch (Exception ex) {
		  //problem convert request to event, thus leave event null
		e = null;
		// Any failure in the block above, including one while setting the IP, leaves the event
		// null.
		logger.error("Failed to process request: {}", request, ex);
	  }
	  
	  // The manager is called even with a null event, and its return value alone decides whether a
	  // response is written.
	  SerioCommand c = _brotherManager.processEvent(e);
	  
	  if(c!= null) {
		  logger.debug("Response command = {}", c.toXML());
		  writeResponse(response,c.toXML());
	  } else {
		  logger.debug("No response command");
	  }

  }
  
  private void writeResponse(HttpServletResponse response, String xmlStr){
      // Set before getWriter, because the writer's charset is fixed when the writer is obtained.
      response.setContentType("text/xml; charset=utf-8");
      try {
	    PrintWriter out = response.getWriter();
	    out.write(xmlStr);
	    out.flush();
	} catch (Exception e) {
		// Write errors are logged and swallowed, so the request still completes without an
		// exception.
		logger.error("exception with response", e);
	}
  }
}
