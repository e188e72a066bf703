/*
 * Shows a user's queued web print jobs in a table and formats each row's cells: a spinner for jobs
 * still in progress, the submit time, the printer display name, a shortened document name, an
 * optional link to jobs pending release, and HTML status text. The inner table model asks the web
 * print manager for the jobs of the user name bound to this component. It caches the row count,
 * and each row fetch clears that cache so the next count is taken fresh.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.StringUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

/**
 * Show details of currently queued web print jobs
 */
public abstract class WebPrintJobStatusTable extends BaseComponent {
    /**
     * One model per component instance; it reads the user name from the component on every call
     * rather than holding its own copy.
     */
    private final IBasicTableModel _tableModel = new WebPrintJobsTableModel();
    
    public abstract String getUserName();
    public abstract void setUserName(String userName);
    
    public abstract WebPrintManager getWebPrintManager();
    
    public IBasicTableModel getTableModel() {
        return _tableModel;
    }
    
    public String getDisplayColumnDefinition() {
        // Each '!' entry is a column id, and the order in this string is the column order on
        // screen.
        return "!spinner," +            // In progress (spinner)
               "!submitTime," +         // Time/date submitted
               "!printer," +            // Printer
               "!documentName," +       // Document name
               "!pages," +              // Pages
               "!cost," +               // Cost
               "!status";               // Status
    }
    
    /**
     * Only New, Rendering and Processing show the spinner; every other status falls to the default
     * and shows none.
     */
    public boolean displaySpinner(WebPrintJobData webPrintJobData) {
        switch(webPrintJobData.getStatus()) {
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
        return Printer.makeDisplayName(webPrintJobData.getServerName(), webPrintJobData.getPrinterName());
    }

    public String shortenDocNameForDisplay(String documentName) {
        return StringUtils.shortenDocName(documentName);
    }
    
    /**
     * When "user.release-station.enable" is absent, the release station counts as enabled, so held
     * jobs still get the link.
     */
    public boolean displayLinkToJobsPendingRelease(WebPrintJobData webPrintJobData) {
        return (webPrintJobData.getStatus() == WebPrintJobData.WebPrintJobStatus.HeldInHoldRelease
                && getConfigManager().getBoolean("user.release-station.enable", true));
    }

    /**
     * The result is HTML, so both texts are escaped. For example, a Rendering job whose latest
     * message is an info message "X" yields only <span class="info">X</span>.
     */
    public String formatStatusMessageRaw(WebPrintJobData webPrintJobData) {
        StringBuilder sb = new StringBuilder();
        
        String statusText = webPrintJobData.getStatus().getLocalizedName(getLocale());
        
        // Display the status text, but exclude certain status.
        if (webPrintJobData.getStatus() != WebPrintJobData.WebPrintJobStatus.Rendering) {
            sb.append(StringEscapeUtils.escapeHtml(statusText));
        }
        
        if (!webPrintJobData.getStatusMessages().isEmpty()) {
            // The separator is added only if status text was written, which is why Rendering rows
            // begin directly with the message.
            if (!sb.isEmpty()) {
                sb.append(": ");
            }
            
            // Only the most recent message is shown; earlier ones are dropped.
            WebPrintMessage latestMsg = webPrintJobData.getStatusMessages().getLast();
            sb.append("<span class=\"").append(latestMsg.isError() ? "error" : "info").append("\">");
            sb.append(StringEscapeUtils.escapeHtml(latestMsg.getMessage(getLocale())));
            sb.append("</span>");
        }
        
        return sb.toString();
    }
    
    class WebPrintJobsTableModel implements IBasicTableModel {
        /**
         * -1 means the jobs have not been counted yet.
         */
        private int _jobCount = -1;

        public int getRowCount() {
            if (_jobCount < 0) {
                _jobCount = getWebPrintManager().getJobStatusesForUser(getUserName()).size();
            }
            return _jobCount;
        }

        public Iterator<WebPrintJobData> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
            List<WebPrintJobData> jobs = getWebPrintManager().getJobStatusesForUser(getUserName());
            
            // Force recalculation next time
            _jobCount = -1;
            // An offset past the end returns no rows, because subList throws when nFirst exceeds
            // the list size.
            if (nFirst >= jobs.size() ) {
                return Collections.<WebPrintJobData>emptyIterator();
            }
            // The end index is clamped to the list size. For example, 23 jobs with nFirst 20 and
            // page size 10 gives subList(20, 23), which is three rows. The sort arguments are
            // ignored, so rows keep the manager's order.
            return jobs.subList(nFirst, Math.min(nFirst + nPageSize, jobs.size())).iterator();
        }
    }
}
