package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.json.JSON;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This servlet serves information about web print job status.
 */
@SuppressWarnings("serial")
public class WebPrintStatusServlet extends HttpServlet {

  /** Logger for this class. */
  private static final Log logger = LogFactory.getLog(WebPrintStatusServlet.class);

  /**
   * Constant serves status information for the latest UID in JSON format: <tt>/{uid}.json</tt>
   */
  private static final String REGEX_LATEST_JSON = "/.{6}\\.json";
  /**
   * Constant serves status information for the latest UID in XML format: <tt>/{uid}.xml</tt>
   */
  private static final String REGEX_LATEST_XML = "/.{6}\\.xml";

  /* --- HTTP method handlers. --- */

  /**
   * Handles user requests for the latest status on the Web Print job.
   * 
   * @param request
   * @param response
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    // ".{6}" accepts any six characters, including spaces and slashes, so the extracted UID is
    // checked again by the handlers. Any other length or extension gets 400 here.
    if (request.getPathInfo().matches(REGEX_LATEST_JSON)) {

      processLatestJSONRequest(request, response);
    }
    else if (request.getPathInfo().matches(REGEX_LATEST_XML)) {

      processLatestXMLRequest(request, response);
    }
    else {

      logger.debug("Received bad Web Print status request, URI: " + request.getRequestURI());
      // Covers wrong extensions, wrong UID lengths and extra path segments alike.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /* --- Request processing methods. --- */

  /**
   * Handles the {@link #REGEX_LATEST_JSON} request.
   * 
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  protected void processLatestJSONRequest(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Get and validate UID from request path
    String webPrintUID = getWebPrintUIDFromRequest(request.getPathInfo());
    if (StringUtils.isBlank(webPrintUID)) {

      logger.debug("Received bad Web Print status request, URI: " + request.getRequestURI());
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      // Returning right after sendError keeps anything from being written to the response that
      // sendError has committed.
      return;
    }

    // Get job with last status, null if not found
    WebPrintJobData jobData = getWebPrintManager().getJobStatus(webPrintUID);
    if (jobData == null) {

      logger.debug("Received Web Print status request for an unknown UID: " + webPrintUID);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Serving Web Print status request, UID: " + webPrintUID + ", " + jobData);
    }
    
    // We must ensure this is never cached!
    WebUtils.setNoCacheHeaders(response);
    response.setContentType("application/json");
    response.setCharacterEncoding("utf-8");
    PrintWriter out = response.getWriter();
    String responseJSON = buildLatestJSONResponse(jobData);
    out.println(responseJSON);
    out.flush();
    // Closing the writer ends the response body; nothing may be written after this.
    out.close();
  }

  /**
   * Handles the {@link #REGEX_LATEST_XML} request.
   * 
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  protected void processLatestXMLRequest(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Get and validate UID from request path
    String webPrintUID = getWebPrintUIDFromRequest(request.getPathInfo());
    if (StringUtils.isBlank(webPrintUID)) {

      logger.debug("Received bad Web Print status request, URI: " + request.getRequestURI());
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // Get job with last status
    WebPrintJobData jobData = getWebPrintManager().getJobStatus(webPrintUID);
    if (jobData == null) {

      logger.debug("Received Web Print status request for an unknown UID: " + webPrintUID);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Serving Web Print status request, UID: " + webPrintUID + ", " + jobData);
    }
    
    // We must ensure this is never cached!
    WebUtils.setNoCacheHeaders(response);
    response.setContentType("text/xml");
    PrintWriter out = response.getWriter();
    
    String responseXML = buildLatestXMLResponse(jobData);
    
    out.println(responseXML);
    out.flush();
    out.close();
  }

  /* --- Supporting methods. --- */

  /**
   * @param jobData The web print job data.
   * @return String representation in JSON.
   */
  protected String buildLatestJSONResponse(WebPrintJobData jobData) {
    
    // Uses the server's default locale, not the request's, for status names, messages and cost
    // formatting.
    Locale locale = Locale.getDefault();
    
    // LinkedHashMap keeps insertion order: status before documentName, printer, pages and cost,
    // and code, complete, text, messages, formatted inside status.
    Map<String, Object> data = new LinkedHashMap<String, Object>();
    Map<String, Object> status = new LinkedHashMap<String, Object>();
    status.put("code", jobData.getStatus().getStatusCode());
    status.put("complete", jobData.getStatus().isComplete());
    String statusText = jobData.getStatus().getLocalizedName(locale);
    status.put("text", statusText);
    
    StringBuilder formatted = new StringBuilder();
    
    // While the job is Rendering, the status text is left out, so "formatted" holds only the
    // latest message span. Otherwise it reads "<status text>: <span class="info">...</span>".
    if (jobData.getStatus() != WebPrintJobData.WebPrintJobStatus.Rendering) {
      
      formatted.append(statusText);
    }
    
    if (jobData.getStatusMessages().size() > 0) {

      List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
      for (WebPrintMessage m : jobData.getStatusMessages()) {
        // Each message is a one-entry map keyed "error" or "info", so the list keeps both the
        // order and the kind of every message.
        Map<String, String> message = new HashMap<String, String>(1);
        message.put(m.isError() ? "error" : "info", m.getMessage(locale));
        messages.add(message);
      }
      status.put("messages", messages);
      
      // For convenience, add formatted message from the latest 
      WebPrintMessage latestMsg = jobData.getStatusMessages().get(jobData.getStatusMessages().size()-1);
      if (formatted.length() > 0) {
        formatted.append(": ");
      }
      // The latest message is the last element of the list, so the list's order decides which
      // message is shown here.
      formatted.append("<span class=\"");
      formatted.append(latestMsg.isError() ? "error" : "info");
      formatted.append("\">");
      // The message is HTML-escaped because "formatted" carries its own span markup around it.
      formatted.append(StringEscapeUtils.escapeHtml(latestMsg.getMessage(locale)));
      formatted.append("</span>");
    }
    status.put("formatted", formatted.toString());

    data.put("status", status);
    
    // A null document name, page count or cost leaves its key out of the JSON entirely, whereas
    // the XML form writes an empty element.
    if (jobData.getDocumentName() != null) {
      
      data.put("documentName", jobData.getDocumentName());
    }
    
    // The Java literal "\\" is a single backslash, giving "server\printer".
    data.put("printer", jobData.getServerName() + "\\" + jobData.getPrinterName());
    
    if (jobData.getTotalPages() != null) {

      data.put("pages", jobData.getTotalPages());
    }
    
    if (jobData.getCost() != null) {
      
      data.put("cost", getCreditUtilities().formatCost(jobData.getCost(), locale));
    }
    
    String json = JSON.serialize(data);
    return json;
  }
  
  protected String buildLatestXMLResponse(WebPrintJobData jobData) {
    
    StringBuilder sb = new StringBuilder();
    
    Locale locale = Locale.getDefault();
    
    String statusCode = jobData.getStatus().getStatusCode();
    String statusText = jobData.getStatus().getLocalizedName(locale);

    sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
    sb.append("<job>\n");
    sb.append("<status>\n");
    sb.append("\t<code>").append(statusCode).append("</code>\n");
    sb.append("\t<text>").append(statusText).append("</text>\n");
    // With no messages, the whole <messages> element is omitted.
    if (jobData.getStatusMessages().size() > 0) {
      sb.append("\t<messages>\n");
      for (WebPrintMessage m : jobData.getStatusMessages()) {
        sb.append("\t\t");
        sb.append(m.isError() ? "<error>" : "<info>");
        sb.append(StringEscapeUtils.escapeXml(m.getMessage(locale)));
        sb.append(m.isError() ? "</error>" : "</info>");
        sb.append("\n");
      }
      sb.append("\t</messages>\n");
    }
    sb.append("</status>\n");
    
    sb.append("<document-name>");
    if (jobData.getDocumentName() != null) {
      
      sb.append(StringEscapeUtils.escapeXml(jobData.getDocumentName()));
    }
    sb.append("</document-name>\n");
    
    sb.append("<printer>");
    
    sb.append(StringEscapeUtils.escapeXml(jobData.getServerName() + "\\" + jobData.getPrinterName()));

    sb.append("</printer>\n");
    
    sb.append("<pages>");
    
    if (jobData.getTotalPages() != null) {

      sb.append(jobData.getTotalPages());
    }
    
    sb.append("</pages>\n");
    
    sb.append("<cost>");
    
    if (jobData.getCost() != null) {
      
      sb.append(getCreditUtilities().formatCost(jobData.getCost().doubleValue(), locale));
    }
    
    sb.append("</cost>\n");

    sb.append("<complete>");
    
    sb.append(jobData.getStatus().isComplete());

    sb.append("</complete>\n");

    sb.append("</job>");


    return sb.toString();
  }

  /**
   * Extracts the UID from the given <tt>pathInfo</tt>, trims it and removes the file extension.
   * 
   * @param pathInfo The path portion of the request.
   * @return The Web Print UID from the URI, null if blank.
   */
  protected String getWebPrintUIDFromRequest(String pathInfo) {

    // "/abc123.json" gives "abc123". Trimming comes before the extension is dropped, so "/
    // .json" (six spaces) trims to ".json" and ends as "". Callers reject that as blank. A null
    // from trimToNull passes through substringBeforeLast unchanged.
    String webPrintUID = StringUtils.trimToNull(StringUtils.substringAfterLast(pathInfo, "/"));
    webPrintUID = StringUtils.substringBeforeLast(webPrintUID, ".");
    return webPrintUID;
  }

  /**
   * @return Application context bean for {@link CreditUtilities}.
   */
  protected CreditUtilities getCreditUtilities() {

    return (CreditUtilities) getApplicationContext().getBean("creditUtilities");
  }

  /**
   * @return Application context bean for {@link WebPrintManager}.
   */
  protected WebPrintManager getWebPrintManager() {

    return (WebPrintManager) getApplicationContext().getBean("webPrintManager");
  }

  /**
   * Gets the application context from the servlet context.
   * 
   * @return ApplicationContext The Spring application context for this web app.
   */
  protected ApplicationContext getApplicationContext() {

    return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
  }
}
