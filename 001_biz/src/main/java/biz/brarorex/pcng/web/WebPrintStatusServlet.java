/*
 * Answers GET requests whose path info is "/" plus six characters plus ".json" with a JSON status
 * for one Web Print job. The part before ".json" is the job UID, looked up through the
 * webPrintManager bean; unknown UIDs get 404 and any other path gets 400. buildLatestJSONResponse
 * turns the job data into an ordered map with the status code, a completion flag, localized text,
 * the message list and an HTML "formatted" summary, plus document name, pages and cost when
 * present, and serializes it. Beans come by name from the web application context on each call,
 * not through injection.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.json.JSON;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WebPrintStatusServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(WebPrintStatusServlet.class);

    /**
     * matches() must cover the whole path info: "/abc123.json" matches, "/abc12.json" does not;
     * the dot also matches "/", so "/ab/cde.json" matches too.
     */
    private static final String REGEX_LATEST_JSON = "/.{6}\\.json";

    private static final long serialVersionUID = -2933509035925036803L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String pathInfo = request.getPathInfo();
        if (pathInfo != null && pathInfo.matches(REGEX_LATEST_JSON)) {
            processLatestJSONRequest(request, response);
        } else {
            logger.debug("Received bad Web Print status request, URI: {}", request.getRequestURI());
            response.sendError(400);
        }
    }

    protected void processLatestJSONRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // The UID can still be blank, for example six spaces give "" after trimming and stripping
        // ".json", which returns 400.
        String webPrintUID = getWebPrintUIDFromRequest(request.getPathInfo());
        if (StringUtils.isBlank(webPrintUID)) {
            logger.debug("Received bad Web Print status request, URI: {}", request.getRequestURI());
            response.sendError(400);
            return;
        }

        // A null result means the manager has no job for this UID, which returns 404.
        WebPrintJobData jobData = getWebPrintManager().getJobStatus(webPrintUID);
        if (jobData == null) {
            logger.debug("Received Web Print status request for an unknown UID: {}", webPrintUID);
            response.sendError(404);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Serving Web Print status request, UID: {}, {}", webPrintUID, jobData);
        }

        // No-cache headers make each request fetch the current status instead of a cached copy.
        WebUtils.setNoCacheHeaders(response);
        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");

        PrintWriter out = response.getWriter();

        String responseJSON = buildLatestJSONResponse(jobData);
        out.println(responseJSON);

        // The writer is flushed and closed once the single JSON line is written.
        out.flush();
        out.close();
    }

    protected String buildLatestJSONResponse(WebPrintJobData jobData) {

        // Uses the server's default locale, not the request's, for status text, messages and cost.
        Locale locale = Locale.getDefault();

        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are
        // put.
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("code", jobData.getStatus().getStatusCode());
        status.put("complete", jobData.getStatus().isFinal());

        String statusText = jobData.getStatus().getLocalizedName(locale);
        status.put("text", statusText);
        StringBuilder formatted = new StringBuilder();
        // While Rendering, "formatted" leaves out the status text and holds only the latest
        // message span, or stays empty when there are no messages.
        if (jobData.getStatus() != WebPrintJobData.WebPrintJobStatus.Rendering) {
            formatted.append(statusText);
        }

        if (!jobData.getStatusMessages().isEmpty()) {
            List<Map<String, String>> messages = new ArrayList<>();
            for (WebPrintMessage m : jobData.getStatusMessages()) {
                // Each message becomes a one-key map whose key, "error" or "info", tells its kind.
                Map<String, String> message = new HashMap<>(1);
                message.put(m.isError() ? "error" : "info", m.getMessage(locale));
                messages.add(message);
            }

            status.put("messages", messages);

            // Only the most recent message goes into "formatted"; the full list is under
            // "messages".
            WebPrintMessage latestMsg = jobData.getStatusMessages().getLast();
            // The ": " separator is added only when status text comes before it: text T and latest
            // info message M give T: <span class="info">M</span>.
            if (!formatted.isEmpty()) {
                formatted.append(": ");
            }
            formatted.append("<span class=\"");
            formatted.append(latestMsg.isError() ? "error" : "info");
            formatted.append("\">");
            formatted.append(latestMsg.getMessage(locale));
            formatted.append("</span>");
        }

        status.put("formatted", formatted.toString());
        data.put("status", status);

        if (jobData.getDocumentName() != null) {
            data.put("documentName", jobData.getDocumentName());
        }

        // The printer is always sent as server name, a backslash, then printer name.
        data.put("printer", jobData.getServerName() + "\\" + jobData.getPrinterName());

        if (jobData.getTotalPages() != null) {
            data.put("pages", jobData.getTotalPages());
        }

        if (jobData.getCost() != null) {
            // Cost is sent as a string already formatted by the creditUtilities bean.
            data.put("cost", getCreditUtilities().formatCost(jobData.getCost(), locale));
        }

        return JSON.serialize(data);
    }

    /**
     * "/abc123.json" gives "abc123.json" after the last "/", then "abc123" before the last "."; a
     * null from trimToNull passes through and the caller rejects it as blank.
     */
    protected String getWebPrintUIDFromRequest(String pathInfo) {

        // The first 6 chars is matched by the regex exp so assume all good
        String webPrintUID = StringUtils.trimToNull(StringUtils.substringAfterLast(pathInfo, "/"));
        webPrintUID = StringUtils.substringBeforeLast(webPrintUID, ".");
        return webPrintUID;
    }

    protected CreditUtilities getCreditUtilities() {
        return (CreditUtilities) getApplicationContext().getBean("creditUtilities");
    }

    protected WebPrintManager getWebPrintManager() {
        return (WebPrintManager) getApplicationContext().getBean("webPrintManager");
    }

    /**
     * Looked up from the servlet context on every call.
     */
    protected ApplicationContext getApplicationContext() {
        return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
    }
}
