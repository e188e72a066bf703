/*
 * Declares the reporting service: submitting report jobs; checking, rendering and describing jobs
 * by a String job id; running and delivering scheduled reports for a ReportSchedulePeriod; storing
 * and listing ScheduledReport records; and checking a central reports server. The interface holds
 * no state, so every behavior depends on the implementation.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.ScheduledReport;

import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public interface ReportManager {    
    /**
     * Returns a String, and the job methods below each identify a job by a String jobId.
     */
    public String submitReportJob( 
    		ReportID reportID,
    		String userName, 
    		DataParams dataParams,
    		String fileName,
    		ReportExportType exportType,
    		Locale locale, 
    		boolean forceGen
    ) 	;
    
    public void runScheduledReports(ReportSchedulePeriod period);
    
    public void emailScheduledReport(ScheduledReport scheduledReport);
    
    public void writeScheduledReportToDisk(ScheduledReport scheduledReport);
    
    public int countScheduledReports() ;
    
    public int getDayOfMonthForMonthlyScheduledReports();
    
    public boolean isJobSubmittedBy(String jobId, String userName);
    
    public void renderReport(String jobId, OutputStream out);
    
    public boolean isJobReportValid(String jobId);
    
    public ReportExportType getJobExportType(String jobId);
    
    public String getJobReportFileName(String jobId);

    public ScheduledReport getScheduledReport(long scheduledReportId);
    
    public List<ScheduledReport> getScheduledReports();
    
    /**
     * Paged variant of getScheduledReports: firstResult and maxResults bound the slice, sortField
     * and ascending set the order, and includeDeleted is passed alongside them.
     */
    public List<ScheduledReport> getScheduledReports(int firstResult, int maxResults, 
            String sortField, boolean ascending, boolean includeDeleted);
    
    public void saveScheduledReport(ScheduledReport scheduledReport);
    
    public void deleteScheduledReport(ScheduledReport scheduledReport);

    public CentralReportsServerStatus getCentralReportsServerStatus(String contentURL);
    
    public void doScheduledCentralReportsCheck();
}
