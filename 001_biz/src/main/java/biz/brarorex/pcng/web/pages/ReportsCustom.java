/*
 * Lists the custom reports from a repository and sends the browser to a report download URL for
 * the report picked. On a normal render the page stores the report list and a description that
 * includes the server's custom reports path. When a report link is clicked, generateReport finds
 * the report by its position in that stored list, checks the chosen export type and, for reports
 * that support it, the chosen period. It then redirects to "/custom-report/" followed by the
 * encoded request.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ReportPeriodEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.customreports.CustomReport;
import biz.brarorex.pcng.service.customreports.CustomReportRepository;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.web.CustomReportServlet;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReportsCustom extends ReportsBase implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(ReportsCustom.class);

    public abstract CustomReportRepository getCustomReportRepository();

    public abstract ReportPeriodEnum getSelectedReportPeriod();

    public abstract void setCustomReportsDesc1(String value);

    public abstract List<CustomReport> getCustomReports();
    public abstract void setCustomReports(List<CustomReport> value);

    public abstract String getReportExportType();

    @Override
    @SuppressWarnings("WeakerAccess")
    public void pageBeginRender(PageEvent pageEvent) {
        // Skipped during a rewind, so the list and description are not reloaded while a form
        // submission is processed.
        if (!getRequestCycle().isRewinding()) {
            setCustomReportsDesc1(getMessages().format("custom-reports-desc1", ServerConfig.getInstance().getCustomReportsPath()));
            setCustomReports(getCustomReportRepository().findAll());
        }
    }

    public final LocalizedEnumPropertySelectionModel reportPeriodModel() {
        // Works on a copy of the enum list, so removing ADHOC does not change the list that
        // getEnumList returns.
        final List<ReportPeriodEnum> options = new ArrayList<>(ReportPeriodEnum.getEnumList());
        options.remove(ReportPeriodEnum.ADHOC);
        return (new LocalizedEnumPropertySelectionModel(options, getLocale(), false));
    }

    @SuppressWarnings("unused")
    public final void generateReport(IRequestCycle cycle) {
        // The link parameter is a hexadecimal list position: "a" gives index 10. It indexes the
        // customReports property, so that list must hold the same reports in the same order as
        // when the links were rendered.
        final int selectedReportIndex = Integer.parseInt(cycle.getServiceParameters()[0].toString(), 16);
        final CustomReport selectedReport = getCustomReports().get(selectedReportIndex);
        logger.debug("Generate report with index {} : {}", selectedReportIndex, selectedReport);

        CustomReportServlet.ExportType exportType;
        try {
            //noinspection ConstantConditions
            exportType = CustomReportServlet.ExportType.valueOf(getReportExportType());
        } catch (IllegalArgumentException ignored) {
            // An export type name that matches no ExportType constant is reported as an
            // ApplicationException naming the bad value.
            throw new ApplicationException("Unknown report export type: `" + getReportExportType() + "`");
        }

        CustomReportServlet.DateRange dateRange = null;
        // Only reports that support date ranges get one; other reports are sent a null range.
        if (selectedReport.getParameters().getDateRangeSupported()) {
            Date toDate = getSelectedReportPeriod().getToDate();
            if (toDate == null) {
                // A period with no end date runs up to the current moment.
                toDate = Date.from(Instant.now());
            }
            dateRange = new CustomReportServlet.DateRange(getSelectedReportPeriod().getFromDate(), toDate);
        }

        redirect(cycle, selectedReport, exportType, dateRange);
    }

    public final void redirect(IRequestCycle cycle, CustomReport report,
                               CustomReportServlet.ExportType exportType,
                               @Nullable CustomReportServlet.DateRange dateRange
    ) {
        CustomReportServlet.RequestedReport params = new CustomReportServlet.RequestedReport(
            report.getId(), report.getName(), exportType, dateRange);
        // The report id, name, export type and optional range are all packed into the URL path by
        // encodeRequestedReport.
        String redirectUrl = "/custom-report/" + CustomReportServlet.encodeRequestedReport(params);
        logger.debug("Redirecting with params {} to: `{}`.", params, redirectUrl);
        try {
            cycle.getRequestContext().getResponse().sendRedirect(redirectUrl);
        } catch (IOException ex) {
            // A failed redirect is rethrown unchecked, so the listener's caller sees it.
            throw new RuntimeException(ex);
        }
    }

}
