/*
 * A Tapestry component that lists a user's WebPrint jobs and their status. The inner table model
 * gets the user's job statuses from WebPrintManager, once for the row count and again for each
 * page of rows. The delegate methods format each row's spinner, submit time, printer, document
 * name and HTML status. The cached job count is cleared after each page fetch, so the next render
 * counts again.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.util.DomainUtils;
import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.service.WebPrintManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

/**
 * A table of WebPrint jobs and their status.
 * 
 */
public abstract class WebPrintJobStatusTable extends BaseComponent {
    
    private IBasicTableModel  _tableModel  = new WebPrintJobsTableModel(); 
    
    // Transient parameters
    public abstract String getUserName();
    public abstract void setUserName(String userName);
    
    // Dependency - lookup
    public abstract WebPrintManager getWebPrintManager();
    
    // Delegate to tables
    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    public String getDisplayColumnDefinition() {
        return "!spinner,!submitTime,!printer,!documentName,!pages,!cost,!status";
    }   
    
    
    // Table delegates ==========================================================
    
    public boolean displaySpinner(WebPrintJobData webPrintJobData) {
        // The spinner is shown only while a job is New, Rendering or Processing.
        switch (webPrintJobData.getStatus()) {
            case New:
            case Rendering:
            case Processing:
                return true;
            default:
                return false;
        }
    }
    
    public String getSubmitTime(WebPrintJobData webPrintJobData) {

        return formatDateTime(new Date(webPrintJobData.getCreationTime()));
        
    }    
    
    public String getPrinterDisplayName(WebPrintJobData webPrintJobData) {
        
        return Printer.makeDisplayName(
                webPrintJobData.getServerName(),
                webPrintJobData.getPrinterName());                
    }    
    
    public String shortenDocNameForDisplay(String documentName) {
        return DomainUtils.shortenDocName(documentName);
    }
    
    /**
     * The link is shown only for jobs held in hold/release while the release station is enabled;
     * the setting defaults to true when unset.
     */
    public boolean displayLinkToJobsPendingRelease(WebPrintJobData webPrintJobData) {
        return webPrintJobData.getStatus() == WebPrintJobData.WebPrintJobStatus.HeldInHoldRelease &&
            this.getConfigManager().getBoolean("user.release-station.enable", true);            
    }
    
    /**
     * Returns HTML: the escaped status name (left out for Rendering), then the latest status
     * message escaped inside a span of class "error" or "info". The ": " separator is added only
     * when both parts are present, so a Rendering job with messages yields just the span.
     */
    public String formatStatusMessageRaw(WebPrintJobData webPrintJobData) {

        StringBuilder sb = new StringBuilder();
        
        Locale locale = getLocale();
        String statusText = 
            webPrintJobData.getStatus().getLocalizedName(getLocale());

        if (webPrintJobData.getStatus() != WebPrintJobData.WebPrintJobStatus.Rendering) {
            sb.append(StringEscapeUtils.escapeHtml(statusText));
        }
        
        if (webPrintJobData.getStatusMessages().size() > 0) {
            
            if (sb.length() > 0) {
                sb.append(": ");
            }
            
            WebPrintMessage latestMsg = (WebPrintMessage) webPrintJobData.getStatusMessages().get(
                    webPrintJobData.getStatusMessages().size() - 1);
                        
            sb.append("<span class=\"").append(latestMsg.isError() ? "error" : "info").append("\">");
            sb.append(StringEscapeUtils.escapeHtml(latestMsg.getMessage(this.getLocale())));
            sb.append("</span>");
        }        
        
        return sb.toString();
    }    
    
    
    
    
    /*
     * Inner utility classes ===================================================
     */
    
    class WebPrintJobsTableModel implements IBasicTableModel {

        /**
         * A value of -1 means the jobs have not been counted yet; getCurrentPageRows sets it back
         * to -1.
         */
        private int _jobCount = -1;
        
        public int getRowCount() {
        
            if (_jobCount < 0) {
                
                _jobCount = getWebPrintManager()
                    .getJobStatusesForUser(getUserName()).size();                
                
            }
            
            return _jobCount;

        }

        public Iterator<WebPrintJobData> getCurrentPageRows(int nFirst, int nPageSize,
                ITableColumn objSortColumn, boolean bSortOrder) {

            List<WebPrintJobData> jobs = 
                getWebPrintManager().getJobStatusesForUser(getUserName());
            // Reset so the next getRowCount fetches a fresh count.
            _jobCount = -1;
            
            // A start past the end gives an empty iterator, and the end index is clamped. For
            // example, nFirst 20 and nPageSize 10 with 25 jobs return rows 20 to 24.
            if (nFirst >= jobs.size()) {
                // No rows to show
                return new ArrayList<WebPrintJobData>(0).iterator();                
            }
            else {
                
                return jobs.subList(nFirst, 
                        Math.min(nFirst + nPageSize, jobs.size())).iterator();
            }
        }
    }


    
    
    
    
}
