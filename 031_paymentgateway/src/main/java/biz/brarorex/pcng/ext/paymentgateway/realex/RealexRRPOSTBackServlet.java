/*
 * Handles the payment gateway's POST of a transaction result and a simple GET reachability check.
 * A POST gathers the posted result fields and the caller's address into a RealexRRResponse. It
 * passes that to the RealexRRPlugin that PluginManager finds, then writes back the page template
 * the plugin returns, with status 500 when the plugin flags an error. A GET returns a fixed page
 * showing the server time. Both methods log the request at debug level first.
 */
package biz.brarorex.pcng.ext.paymentgateway.realex;

import biz.brarorex.pcng.plugin.PluginManager;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RealexRRPOSTBackServlet receives the transaction results posted back by
 * Realex, delegates their verification and processing to the Realex plugin
 * and then returns the resulting page to the caller.
 */
public class RealexRRPOSTBackServlet extends HttpServlet {

   private static final Log logger = 
      LogFactory.getLog(RealexRRPOSTBackServlet.class);

   @SuppressWarnings("unchecked")
   protected void doPost(
      HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
      
      debugLogRequest(request);
      // Each field is read by its posted name, and a field missing from the post arrives as null.
      // The caller's remote address goes in first so the plugin can check it against the allowed
      // IP setting.
      RealexRRResponse rrrr = new RealexRRResponse(
         request.getRemoteAddr(),
         request.getParameter("TIMESTAMP"), 
         request.getParameter("MERCHANT_ID"), 
         request.getParameter("ACCOUNT"), 
         request.getParameter("ORDER_ID"), 
         request.getParameter("AUTHCODE"), 
         request.getParameter("RESULT"), 
         request.getParameter("MESSAGE"), 
         request.getParameter("CVNRESULT"), 
         request.getParameter("PASREF"), 
         request.getParameter("BATCHID"), 
         request.getParameter("SHA1HASH"), 
         request.getParameter("TSS"));
      // The plugin is looked up on every request rather than held in a field. Its
      // verifyTransaction is synchronized, so concurrent postbacks are verified one at a time.
      TransactionVerificationResponse tvResult = 
         getRealexRRPlugin().verifyTransaction(rrrr);
      sendTransactionResponsePage(response, tvResult);
   }

   protected void doGet(
      HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
      
      debugLogRequest(request);
      // This page only reports the current server time, for checking the URL from a browser; it
      // never touches the plugin or any order.
      response.setContentType("text/html");
      response.getWriter().write(
         "<html><body><h1>" +
         "The Realex POSTback URL is accessible as of " + new Date().toString() + 
         "</h1>" +
         "<p>Remember to ensure that the URL is externally accessible " +
         "(i.e. that the Realex server has access)</p>" + 
         "</body></html>");
   }

   private void sendTransactionResponsePage(
      HttpServletResponse response,
      TransactionVerificationResponse tvResponse) throws IOException {

      response.setContentType("text/html");
      // The status is set before the body is written because writing can commit the response.
      // Without an error, the container's default 200 stands.
      if (tvResponse.isError()) {
         response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      response.getWriter().write(tvResponse.getPageTemplate());
      
      if (logger.isDebugEnabled()) {
         logger.debug(
            "Sending text/html response page (status=" + 
            (tvResponse.isError() ? 
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR :
                  HttpServletResponse.SC_OK) + 
               ") : " + tvResponse.getPageTemplate());
      }
   }

   private RealexRRPlugin getRealexRRPlugin() {
      return (RealexRRPlugin) PluginManager.getInstance()
         .getPluginByClass(RealexRRPlugin.class);
   }

   @SuppressWarnings("unchecked")
   private void debugLogRequest(HttpServletRequest request) {

      if (logger.isDebugEnabled()) {
         StringBuilder msg = new StringBuilder();
         msg.append("POSTback servlet accessed via ")
            .append(request.getMethod());
         msg.append(", URL: ").append(request.getRequestURL());
         msg.append(", from: " + request.getRemoteAddr());
         msg.append(", params: ");
         for (Map.Entry<String, String[]> e : 
               ((Map<String, String[]>) request.getParameterMap()).entrySet()) {
            // A repeated parameter is rendered by ArrayUtils, e.g. a with values 1 and 2 logs as
            // a={1,2}, while a single value logs bare. Every entry ends with a comma.
            String value = e.getValue().length > 1 ?
                  ArrayUtils.toString(e.getValue()) : e.getValue()[0];
            msg.append(e.getKey()).append('=').append(value).append(',');
         }
            
         logger.debug(msg);
      }
   }
}
