/*
 * Serves a generated report for a GET whose path ends in a Base64-encoded JSON description of the
 * report (id, name, export type, optional date range). doGet first checks that the caller's visit
 * may access reports. It then decodes the description and has the report service write the report
 * into a temporary file. On success it streams that file back with a content type and disposition
 * chosen from the export type; on a known failure result it renders a small HTML error page
 * instead. encodeRequestedReport and decodeRequestedReport are inverses that share static Jackson
 * reader and writer instances bound to RequestedReport.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.service.customreports.RunCustomReportService;
import biz.brarorex.pcng.service.customreports.RunCustomReportService.Result;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.api.client.util.Charsets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.HtmlUtils;

public final class CustomReportServlet extends AutoWiringHttpServlet {

  private static final Logger logger = LoggerFactory.getLogger(CustomReportServlet.class);

  /**
   * One mapper is shared by every request; the reader and writer derived from it are bound to
   * RequestedReport, so decoding yields that type directly.
   */
  private static final ObjectMapper jsonMapper = new ObjectMapper();
  private static final ObjectWriter jsonWriter = jsonMapper.writerFor(RequestedReport.class);
  private static final ObjectReader jsonReader = jsonMapper.readerFor(RequestedReport.class);

  private static final long serialVersionUID = 2023064822980452989L;

  @Autowired private RunCustomReportService service;

  @Override
  protected void doGet(final HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    // Access is checked before the path is decoded or any report work starts, so a caller without
    // the right gets 403 and nothing else.
    if (userDoesNotHaveAccessToReports(request)) {
      response.sendError(HttpStatus.FORBIDDEN.value());
      return;
    }

    RequestedReport requestedReport = null;
    try {
      // Only the text after the first '/' of the path info is kept, so "/abc" becomes "abc". A
      // null path info throws here; like a Base64 or JSON failure in decodeRequestedReport, it is
      // caught below and answered with 404.
      String value = request.getPathInfo();
      int index = value.indexOf('/');
      if (index != -1) {
        value = value.substring(index + 1);
      }
      requestedReport = decodeRequestedReport(value);
    } catch (Exception e) {
      logger.warn("Unable to decode requested report from `{}`.", request.getPathInfo());
      response.sendError(HttpStatus.NOT_FOUND.value());
      return;
    }

    // The report is written to disk in full before anything goes into the response. This lets a
    // failure still send a clean error page, because no headers or bytes have been committed yet.
    File reportFile = File.createTempFile("pcmf-report-", null);
    Result result;
    try {
      // The output stream is closed before the file is read back, so every byte the service wrote
      // is on disk when it is copied.
      try (FileOutputStream outputStream = new FileOutputStream(reportFile)) {
        result = service.invoke(requestedReport, outputStream);
      }

      // Headers are set only after the service reports success, and then the whole file is copied
      // to the client.
      if (result instanceof Result.Success) {
        prepareResponse(response, requestedReport);
        try (FileInputStream inputStream = new FileInputStream(reportFile)) {
          IOUtils.copy(inputStream, response.getOutputStream());
        }
        return;
      }
    } finally {
      // Runs on success, on failure results and on exceptions alike, so the temp file never
      // outlives the request.
      reportFile.delete();
    }

    // The failure results are handled after the finally block, so the temp file is already gone
    // when the error page is written.
    if (result instanceof Result.ReportNotFound) {
      showErrorPage(
          response,
          requestedReport.name,
          "The template file for the requested report is missing.",
          null);
      return;
    }
    if (result instanceof Result.ReportTemplateIsNotValid) {
      Result.ReportTemplateIsNotValid resultInvalid = (Result.ReportTemplateIsNotValid) result;
      showErrorPage(
          response,
          requestedReport.name,
          "'"
              + resultInvalid.getReport().getTemplate().getName()
              + "' is not a valid Jasper report template.",
          resultInvalid.getDetails());
      return;
    }
    if (result instanceof Result.ReportFailed) {
      Result.ReportFailed resultFailed = (Result.ReportFailed) result;
      showErrorPage(
          response,
          requestedReport.name,
          "An error occured while creating report from the template '"
              + resultFailed.getReport().getTemplate().getName()
              + "'.",
          resultFailed.getDetails());
      return;
    }
  }

  /**
   * Denies access whenever no web engine is attached to the request, or when the access-right
   * assertion throws for any reason.
   */
  private boolean userDoesNotHaveAccessToReports(HttpServletRequest request) {
    WebEngine tapestry = WebUtils.getTapestryEngineFromRequest(request);
    if (tapestry == null) {
      return true;
    }
    try {
      WebUtils.assertAccessRights(tapestry.getVisit(), AccessRight.CanAccessReportsSection);
      return false;
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * Maps the export type to a content type and file extension, then builds the Content-Disposition
   * header from the report name. A null export type makes the switch throw NullPointerException.
   */
  private void prepareResponse(HttpServletResponse response, RequestedReport requestedReport) {
    String extension = null;
    switch (requestedReport.exportType) {
      case PDF:
        response.setContentType("application/pdf");
        extension = "pdf";
        break;
      case HTML:
        response.setContentType("text/html");
        extension = "html";
        break;
      case CSV:
        response.setContentType("application/csv");
        extension = "csv";
        break;
      default:
        break;
    }

    String contextDisposition = null;
    // CSV is sent as an attachment so the browser downloads it; PDF and HTML are sent inline. For
    // example, name "Sales" with CSV gives: attachment; filename="Sales.csv".
    if (requestedReport.exportType == ExportType.CSV) {
      contextDisposition =
          "attachment; filename=\"" + requestedReport.name + "." + extension + "\"";
    } else {
      contextDisposition = "inline; filename=\"" + requestedReport.name + "." + extension + "\"";
    }

    response.setHeader("Content-Disposition", contextDisposition);
    // Expires 0 and must-revalidate keep the browser from reusing an earlier copy of the report.
    response.setHeader("Expires", "0");
    response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
  }

  /**
   * Immutable value that Jackson builds through the annotated constructor, and that the service
   * receives to run the report. Equality and hashing cover all four fields.
   */
  public static final class RequestedReport {

    private final String id;
    private final String name;
    private final ExportType exportType;
    @Nullable private final DateRange dateRange;

    public RequestedReport(
        @JsonProperty("id") String id,
        @JsonProperty("name") String name,
        @JsonProperty("exportType") ExportType exportType,
        @JsonProperty("dateRange") @Nullable DateRange dateRange) {
      this.id = id;
      this.name = name;
      this.exportType = exportType;
      this.dateRange = dateRange;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public ExportType getExportType() {
      return exportType;
    }

    @Nullable
    public DateRange getDateRange() {
      return dateRange;
    }

    @Override
    @NotNull
    public String toString() {
      return "RequestedReport(id=" + id + ", name=" + name + ", exportType=" + this.exportType + ", dateRange=" + this.dateRange + ")";
    }

    @Override
    public int hashCode() {
      // Combines the fields as ((id*31 + name)*31 + exportType)*31 + dateRange, with each null
      // field contributing 0; a report with all fields null hashes to 0.
      int hashCode = (id != null ? id.hashCode() : 0) * 31;
      hashCode = (hashCode + (name != null ? name.hashCode() : 0)) * 31;
      hashCode = (hashCode + (exportType != null ? exportType.hashCode() : 0)) * 31;
      hashCode = hashCode + (dateRange != null ? dateRange.hashCode() : 0);
      return hashCode;
    }

    @Override
    public boolean equals(@Nullable Object object) {
      if (this == object) {
        return true;
      } else if (object instanceof RequestedReport) {
        RequestedReport report = (RequestedReport) object;
        return Objects.equals(this.id, report.id)
            && Objects.equals(this.name, report.name)
            && Objects.equals(this.exportType, report.exportType)
            && Objects.equals(this.dateRange, report.dateRange);
      } else {
        return false;
      }
    }
  }

  /**
   * Optional period passed with a report request. Jackson uses the Timestamp constructor; the Date
   * constructor converts through epoch milliseconds.
   */
  public static final class DateRange {

    private final Timestamp from;
    private final Timestamp to;

    public DateRange(@JsonProperty("from") Timestamp from, @JsonProperty("to") Timestamp to) {
      this.from = from;
      this.to = to;
    }

    public DateRange(Date from, Date to) {
      // Both dates must be non-null, because getTime is called on each. Any sub-millisecond part
      // of a Timestamp argument is dropped by the millisecond conversion.
      this(new Timestamp(from.getTime()), new Timestamp(to.getTime()));
    }

    public Timestamp getFrom() {
      return from;
    }

    @NotNull
    public Timestamp getTo() {
      return to;
    }

    @Override
    public String toString() {
      return "DateRange(from=" + this.from + ", to=" + this.to + ")";
    }

    @Override
    public int hashCode() {
      // Hash is from*31 + to, with null fields counting as 0.
      int hashCode = (from != null ? from.hashCode() : 0) * 31;
      hashCode = hashCode + (to != null ? to.hashCode() : 0);
      return hashCode;
    }

    @Override
    public boolean equals(@Nullable Object object) {
      if (this == object) {
        return true;
      } else if (object instanceof DateRange) {
        DateRange dateRange = (DateRange) object;
        return Objects.equals(this.from, dateRange.from) && Objects.equals(this.to, dateRange.to);
      } else {
        return false;
      }
    }
  }

  public enum ExportType {
    PDF,
    HTML,
    CSV
  }

  /**
   * Builds a self-contained HTML page and writes it as UTF-8, matching the charset in its meta
   * tag. The report name, the message and the optional details are all HTML-escaped before
   * insertion. The details paragraph appears only when details are non-null. No status code is set
   * here.
   */
  private void showErrorPage(
      HttpServletResponse response,
      String reportName,
      String message,
      @Nullable String details)
      throws IOException {
    String page =
        "<html>\n"
            + "  <head>\n"
            + "    <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n"
            + "    <title>"
            + HtmlUtils.htmlEscape(reportName)
            + "</title>\n"
            + "    <link rel=\"shortcut icon\" href=\"/images/icons3/favicon.ico\" type=\"image/vnd.microsoft.icon\">\n"
            + "  </head>\n"
            + "  <style>\n"
            + "    body {\n"
            + "      background: #E2E2E2;\n"
            + "      display: flex;\n"
            + "      align-items: center;\n"
            + "      justify-content: center;\n"
            + "      font-family: 'Source Sans Pro', sans-serif;\n"
            + "    }\n"
            + "\n"
            + "    #errorMessage {\n"
            + "      max-width: 400px;\n"
            + "      border: 0;\n"
            + "      background-color: #fff;\n"
            + "      color: inherit;\n"
            + "      padding: 1.4rem;\n"
            + "      position: relative;\n"
            + "      font-size: 1rem;\n"
            + "      border-radius: 4px;\n"
            + "    }\n"
            + "\n"
            + "    h3 {\n"
            + "      font-size: 1.134rem;\n"
            + "      color: #8e959e;\n"
            + "      font-weight: 400;\n"
            + "      margin: .4rem 0 1rem;\n"
            + "    }\n"
            + "\n"
            + "    h4 {\n"
            + "      font-size: 1rem;\n"
            + "      color: #3f4246;\n"
            + "      line-height: 1.2;\n"
            + "      margin: 0 0 0.5rem 0;\n"
            + "    }\n"
            + "\n"
            + "    p {\n"
            + "      margin: 0 0 1rem;\n"
            + "    }\n"
            + "\n"
            + "    .error-details {\n"
            + "      font-size: 12px;\n"
            + "      font-family: 'Courier New', 'monospace'\n"
            + "    }\n"
            + "  </style>\n"
            + "  <body>\n"
            + "    <div id=\"errorMessage\">\n"
            + "      <h3>"
            + "Uh-oh, looks like there is a problem creating the '"
            + HtmlUtils.htmlEscape(reportName)
            + "' report.</h3>\n"
            + "      <h4>What went wrong?</h4>\n"
            + "      <p>"
            + HtmlUtils.htmlEscape(message)
            + "</p>\n"
            + ""
            + ((details != null)
                ? "<p class=\"error-details\">" + HtmlUtils.htmlEscape(details) + "</p>\n"
                : "")
            + "    </div>\n"
            + "  </body>\n"
            + "</html>";

    response.setContentType("text/html");
    response.getOutputStream().write(page.getBytes(Charsets.UTF_8));
  }

  /**
   * Produces the path segment that doGet decodes. The report is turned into JSON, then into
   * standard Base64 of its UTF-8 bytes; a Jackson failure is rethrown unchecked.
   */
  public static String encodeRequestedReport(RequestedReport value) {
    String json = null;
    try {
      json = jsonWriter.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
    return Base64.getEncoder().encodeToString(json.getBytes(Charsets.UTF_8));
  }

  /**
   * Reverses encodeRequestedReport. Malformed Base64 throws IllegalArgumentException and bad JSON
   * throws an IOException; doGet turns both into 404.
   */
  public static RequestedReport decodeRequestedReport(String value) throws IOException {
    byte[] json = Base64.getDecoder().decode(value);
    return (RequestedReport) jsonReader.readValue(json);
  }
}
