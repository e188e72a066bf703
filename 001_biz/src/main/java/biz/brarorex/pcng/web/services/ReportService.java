/*
 * Delivers the output of a report job that was submitted earlier, and builds the links that lead
 * to it. redirectAndRunReport submits a job through ReportManager and redirects the browser to the
 * link from getReportLink, which carries the job ID in the service context. service reads that ID
 * back and checks that the visitor is logged in and submitted the job. It then sets content and
 * caching headers and renders the report. Jobs that are not valid show the ReportExpired page, and
 * failed central report data shows the central reports status page with an error.
 */
package biz.brarorex.pcng.web.services;

import biz.brarorex.pcng.reports.CentralReportDataFailedException;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.pages.CentralReportsStatus;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.AbstractService;
import org.apache.tapestry.engine.IEngineServiceView;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.request.ResponseOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves generated reports to the user who submitted them.
 */
public class ReportService extends AbstractService {

  private static final Logger logger = LoggerFactory.getLogger(ReportService.class);

  public static final String SERVICE_NAME = "report";

  @Override
  public String getName() {
    return SERVICE_NAME;
  }

  @Override
  public void service(IEngineServiceView engine, IRequestCycle cycle, ResponseOutputStream output)
      throws ServletException, IOException {
    final Visit visit = (Visit) engine.getVisit();

    // With no visit or no logged-in user name, the request is sent to the Home page and nothing is
    // rendered.
    if ((visit == null) || (StringUtils.isBlank(visit.getUserName()))) {
      WebUtils.redirectToPage(cycle.getPage("Home"));
      return;
    }

    String[] serviceContext = getServiceContext(cycle.getRequestContext());
    // The job ID is the first element of the service context, where getReportLink places it.
    final String reportJobId = serviceContext[0];

    final ReportManager reportManager = (ReportManager) ((Global) engine.getGlobal())
        .getBean("reportManager");

    final ConfigManager configManager = (ConfigManager) ((Global) engine.getGlobal())
        .getBean("configManager");

    if (reportManager.isJobReportValid(reportJobId)) {
      final ReportExportType exportType = reportManager.getJobExportType(reportJobId);
      final String reportFileName = reportManager.getJobReportFileName(reportJobId);

      // Ownership is checked against the visit's user name before any header or content is
      // written.
      if (!reportManager.isJobSubmittedBy(reportJobId, visit.getUserName())) {
        throw new ServiceException("You do not have permission to view this report.");
      }

      final HttpServletResponse response = cycle.getRequestContext().getResponse();

      boolean disableCSVMimeType = configManager
          .getBoolean("reports.csv-disable-mimetype");

      // When the CSV mime-type option is on, a CSV report is sent as text/html with no
      // Content-Disposition header or file name.
      if (exportType == ReportExportType.CSV && disableCSVMimeType) {
        output.setContentType("text/html");
      } else {
        output.setContentType(exportType.getMimeType());
        // The download name is the job's file name followed by the type's extension; for example,
        // "summary" with an extension of ".pdf" gives filename="summary.pdf".
        response.setHeader("Content-Disposition",
            exportType.getDispositionType() + "; filename=\"" + reportFileName
                + exportType.getFileExtension() + "\"");
      }

      // Disable caching of the report.
      response.setHeader("Expires", "0");
      response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
      response.setHeader("Pragma", "public");

      try {
        reportManager.renderReport(reportJobId, output);
      } catch (CentralReportDataFailedException crdfe) {
        logger.error("Central report failed, redirecting to status page");
        // The status page, carrying the error message, is rendered into the same output stream in
        // place of the report.
        final BasePaperCutPage page =
            (BasePaperCutPage) cycle.getPage(CentralReportsStatus.PAGE_NAME);
        page.addErrorMessage(page.getMessage("central-report-failed"));
        cycle.activate(page);
        engine.renderResponse(cycle, output);
      }
    } else {
      // Any job that ReportManager does not report as valid gets the ReportExpired page instead of
      // content.
      cycle.activate("ReportExpired");
      engine.renderResponse(cycle, output);
    }
  }

  @Override
  public ILink getLink(IRequestCycle cycle, IComponent component, Object[] parameters) {
    // Expects the job ID as the first element of parameters; the link itself is built by
    // getReportLink.
    final String reportJobId = (String) parameters[0];
    return getReportLink(cycle, reportJobId);
  }
  
  public ILink getReportLink(IRequestCycle cycle, final String reportJobId) {
    String[] serviceContext = { reportJobId };
    // The job ID goes into the service context, not the parameters, and the link is marked
    // stateful.
    return constructLink(cycle, SERVICE_NAME, serviceContext, null, true);
  }

  /**
   * Helper method for getting service
   */
  public static ReportService getService(IRequestCycle cycle) {
    return (ReportService) cycle.getEngine().getService(ReportService.SERVICE_NAME);
  }

  /**
   * Submits the report job for userName, then redirects the browser to the absolute URL of this
   * service's link for the returned job ID, where service delivers the result.
   */
  public static void redirectAndRunReport(ReportID repID,
                                          DataParams dataParams,
                                          String titleOverride,
                                          ReportExportType exportType,
                                          Locale locale,
                                          String userName,
                                          boolean centralized,
                                          IRequestCycle cycle) {

    ReportManager reportManager =
        (ReportManager) ((Global) cycle.getEngine().getGlobal()).getBean("reportManager");

    String jobID =
        reportManager.submitReportJob(repID,
            titleOverride,
            dataParams,
            userName,
            exportType,
            locale,
            centralized);

    redirectToReport(cycle, jobID);
  }

  private static void redirectToReport(IRequestCycle cycle, String jobID) {

    ReportService service = getService(cycle);

    // create a link to the service to produce the report
    final ILink link = service.getReportLink(cycle, jobID);

    WebUtils.redirectToURL(cycle, link.getAbsoluteURL());

  }
}
