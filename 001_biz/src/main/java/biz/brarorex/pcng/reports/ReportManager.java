/*
 * Declares the report service operations: submitting a report as a job and later validating,
 * rendering and naming it by job id, and rendering a report straight into a caller's stream. It
 * also covers running, saving, emailing and writing scheduled reports for a schedule period, and
 * checking the status of configured central report servers.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.ScheduledReport;

import java.io.OutputStream;
import java.time.Clock;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public interface ReportManager {

    String submitReportJob(ReportID reportId, String jobInfo, DataParams dataParams, String nameFile, ReportExportType reportOutputType,
            @Nullable Locale locale, boolean isLocationKeySubmitted);

    void runScheduledReports(ReportSchedulePeriod startPeriod);

    void emailScheduledReport(ScheduledReport email);

    void writeScheduledReportToDisk(ScheduledReport report);

    int countScheduledReports(@Nullable ReportSchedulePeriod reportSchedulePeriod);

    ReportSchedulePeriodData createReportScheduleDailyPeriod();

    /**
     * Takes a Clock so the period is computed against a supplied time rather than a fixed one,
     * whereas the daily variant takes no arguments.
     */
    ReportSchedulePeriodData createReportSchedulePeriod(Clock clock, ReportSchedulePeriod reportSchedulePeriod);

    /**
     * Checks whether the job with jobId exists and was submitted by
     * submittedBy.
     *
     * @return true if the ownership is valid
     */
    boolean isJobSubmittedBy(String jobId, String submittedBy);

    void renderReport(String jobId, OutputStream outputStream);

    /**
     * Renders without going through a job id, writing the chosen report in the given export format
     * into the caller's stream.
     */
    void renderReport(ReportID reportType, DataParams params, ReportExportType reportOutputType, String submitter, String dateTime, @Nullable Locale locale,
            OutputStream outputStream);

    boolean isJobReportValid(String jobId);

    ReportExportType getJobExportType(String jobId);

    String getJobReportFileName(String jobId);

    @Nullable
    ScheduledReport getScheduledReport(long key);

    List<ScheduledReport> getScheduledReports();

    boolean hasScheduledReportsForReportIds(List<ReportID> reportIds);

    /**
     * Paged listing: first and maxResult select the window of results, and searchString may be
     * null.
     */
    List<ScheduledReport> getScheduledReports(int first, int maxResult, @Nullable String searchString, boolean reverse, boolean showDisabled);

    void saveScheduledReport(ScheduledReport report);

    void deleteScheduledReport(ScheduledReport report);

    CentralReportsServerStatus getCentralReportsServerStatus(String serverName);

    boolean getCentralReportsOverallStatus();

    void doScheduledCentralReportsCheck();

    /**
     * Server paths and tokens arrive as two separate lists.
     */
    void setCentralReportsServers(List<String> serverPaths, List<String> serverToken);
}
