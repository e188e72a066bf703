/*
 * Lists print refund requests in a paged table, filters them, and lets the current user approve,
 * reject or refund a job some other way. Seven abstract filter properties feed loadFilter, which
 * builds the RefundRequestFilter used for both the row query and the count query. The row count is
 * stored in the cachedRequestCount page property, and is queried again only when that value is
 * negative. RefundRequestListTableModel reads rows and counts through the page's methods, so it
 * always sees the current filter values. The approve and reject listeners re-read the print log
 * and act only while its refund is still pending.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.RefundRequestFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.RefundManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrinterRefundList extends BasePaperCutPage {
        
    protected static final Logger logger = LoggerFactory.getLogger(PrinterRefundList.class);
    
    
    public abstract Date getFilterMinDate();

    public abstract void setFilterMinDate(Date minDate);
    
    public abstract Date getFilterMaxDate();

    public abstract void setFilterMaxDate(Date maxDate);

    public abstract String getFilterUserName();

    public abstract void setFilterUserName(String userName);
    
    public abstract String getFilterServerName();

    public abstract void setFilterServerName(String serverName);

    public abstract String getFilterPrinterName();

    public abstract void setFilterPrinterName(String printerName);
    
    public abstract RefundStatusEnum getFilterRefundStatus();

    public abstract void setFilterRefundStatus(RefundStatusEnum refundStatus);
    
    public abstract String getFilterResponseUserName();

    public abstract void setFilterResponseUserName(String responseUserName);
    
    public abstract int getCachedRequestCount();

    public abstract void setCachedRequestCount(int count);
        
    public abstract RefundManager getRefundManager(); 

    public abstract UsageLogManager getUsageLogManager();

    /**
     * One model instance per page object; it holds no rows itself and calls back into the page for
     * each page of data and for the total count.
     */
    private final IBasicTableModel _tableModel = new RefundRequestListTableModel();    
    
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanRefundPrintJobs);
    }    

    /**
     * True only for the default view: status is pending and every other filter field is null or
     * blank. Any extra criterion, such as a user name, makes it false.
     */
    public boolean checkIfFilterRefundPendingOnly() {
        
        if (getFilterRefundStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING &&
            getFilterMaxDate() == null &&
            getFilterMinDate() == null &&
            StringUtils.isBlank(getFilterPrinterName()) &&
            StringUtils.isBlank(getFilterServerName()) &&
            StringUtils.isBlank(getFilterUserName()) &&
            StringUtils.isBlank(getFilterResponseUserName())) {
            
            return true;
        }
        
        return false;        
    }

    /**
     * Clears all seven filter fields, including the status, so getFilterApplied returns false
     * afterwards and the next query is unfiltered.
     */
    public void clearFilter(final IRequestCycle cycle) {
        setFilterMaxDate(null);
        setFilterMinDate(null);
        setFilterUserName(null);
        setFilterResponseUserName(null);
        setFilterPrinterName(null);
        setFilterServerName(null);
        setFilterRefundStatus(null);
    }    

    /**
     * Returns true as soon as any one of the seven filter fields is set; blank strings count as
     * unset, the same as in loadFilter.
     */
    public boolean getFilterApplied() {

        if (getFilterMinDate() != null) {
            return true;
        }
        if (getFilterMaxDate() != null) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterUserName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterServerName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterPrinterName())) {
            return true;
        }
        if (getFilterRefundStatus() != null) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterResponseUserName())) {
            return true;
        }

        return false;
    }
    
    /**
     * A negative stored value means no count is held yet; only then is the manager queried with
     * the current filter, and the result is stored for later calls.
     */
    private int getRequestCount() {
        
        int r = getCachedRequestCount();
     // reload whenever count is -1        
        if (r < 0) {            
            r = getRefundManager().countRefundRequests(loadFilter());            
            setCachedRequestCount(r);
            logger.debug("Got page cached request count: {}", r);            
        }        
        
        return r;
    }
    
    /**
     * The panel shows only when the filtered count is above zero; with a count of 0 it stays
     * hidden.
     */
    public boolean isShowRefundPanel() {
               
        return getRequestCount() > 0;
    }

    public String getPendingRefundRequestMessage() {
    
        return format("num-pending-requests", formatInteger(getRequestCount()));
    }
    
    
    /**
     * Offers four statuses in this order; the automatic refund statuses are left out, so they
     * cannot be picked as a filter.
     */
    public IPropertySelectionModel getRefundStatusModel() {
        List<RefundStatusEnum> refundStatusList = new ArrayList<RefundStatusEnum>();
        refundStatusList.add(RefundStatusEnum.REFUND_REQUEST_PENDING);
        refundStatusList.add(RefundStatusEnum.REFUNDED_MANUAL_FULL);
        refundStatusList.add(RefundStatusEnum.REFUNDED_MANUAL_PARTIAL);
        refundStatusList.add(RefundStatusEnum.REFUND_REQUEST_REJECTED);        
        
        final LocalizedEnumPropertySelectionModel refundSelectModel = new LocalizedEnumPropertySelectionModel(
                refundStatusList, getLocale(), true);

        return refundSelectModel;
    }     
    
    /**
     * Build the Refund request filter object
     */
    protected RefundRequestFilter loadFilter() {

        // Each criterion is copied only when set, so an empty form yields a filter with every
        // field unset.
        RefundRequestFilter f = new RefundRequestFilter();
        
        Date minDate = getFilterMinDate();
        if (minDate != null) {
            // The min date goes through truncateTime and the max date through getLastSecondOfDay
            // before each is converted to LocalDateTime in the JVM's default zone.
            minDate = DateTimeUtils.truncateTime(minDate);            
        }
        f.setMinRequestDate(minDate == null ? null : LocalDateTime.ofInstant(minDate.toInstant(), ZoneId.systemDefault()));
        
        Date maxDate = getFilterMaxDate();
        if (maxDate != null) {
            maxDate = DateTimeUtils.getLastSecondOfDay(maxDate);            
        }
        f.setMaxRequestDate(maxDate == null ? null : LocalDateTime.ofInstant(maxDate.toInstant(), ZoneId.systemDefault()));
        
        // Blank names are skipped here rather than passed on as empty strings.
        if (StringUtils.isNotBlank(getFilterUserName())) {
            f.setRequestUserName(getFilterUserName());
        }
        
        if (StringUtils.isNotBlank(getFilterServerName())) {
            f.setServerName(getFilterServerName());
        }

        if (StringUtils.isNotBlank(getFilterPrinterName())) {
            f.setPrinterName(getFilterPrinterName());
        }
        
        if (getFilterRefundStatus() != null) {
            f.setRefundStatus(getFilterRefundStatus());
        }
        
        if (StringUtils.isNotBlank(getFilterResponseUserName())) {
            f.setResponseUserName(getFilterResponseUserName());
        }
              
        return f;
    }    
    
    public boolean isRefundPending(final PrinterUsageLog log) {
     
        return log.getRefundStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING;
    }
    
    public RefundStatusEnum getDefaultRefundStatus() {
        return RefundStatusEnum.REFUND_REQUEST_PENDING;
    }
    
    public boolean isRefundManuallyApproved(final PrinterUsageLog log) {
        
        // Both full and partial manual refunds count as manually approved; the automatic variants
        // are checked separately below.
        return (log.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_FULL || log.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL);
    }
    
    public boolean isAutomaticallyRefunded(final PrinterUsageLog log) {
        
        return (log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL || log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL);
    }
    
    public boolean isRefundRejected(final PrinterUsageLog log) {
        
        return log.getRefundStatus() == RefundStatusEnum.REFUND_REQUEST_REJECTED;
    }
    
    public IBasicTableModel getTableModel() {

        return _tableModel;
    }
    
    public String getTableCols() {

        // Columns marked with a leading "!" are not sortable in the contrib table, so only
        // requestDate and userName can be sorted.
        return "requestDate, userName, !amountRequested, !reason, !jobDetail, !refundActions";
    }

    public void approveRefund(final IRequestCycle cycle) {
        
        // Service parameter 0 must be the print log id as a Long; a different type fails the cast
        // before anything else runs.
        final long printLogId = (Long) cycle.getServiceParameters()[0];
        
        // check status before approving
        final PrinterUsageLog log = getUsageLogManager().getPrintLogById(printLogId);
        // A request that is no longer pending is ignored without a message, so a repeated click or
        // a request already handled elsewhere changes nothing.
        if (log.getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING) {
            return;
        }
             
        try {
            // Approves the full amount that was requested and records the logged-in user as
            // responder. Any failure is logged and shown as a generic error instead of breaking
            // the page.
            getRefundManager().approveRefundRequest(printLogId, log.getRefundRequest().getRequestAmount(), getPaperCutVisit().getUserName(), null);         
        } catch (Exception e) {
            logger.error(e.toString(), e);
            addErrorMessage(getMessages().getMessage("send-unexpected-error"));
        }        
    }
    
    public void rejectRefund(final IRequestCycle cycle) {
        
        final long printLogId = (Long) cycle.getServiceParameters()[0];
        
        // check status before rejecting
        final PrinterUsageLog log = getUsageLogManager().getPrintLogById(printLogId);
        if (log.getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING) {
            return;
        }
             
        try {
            // Records the logged-in user as the one who rejected the request; errors are handled
            // the same way as in approveRefund.
            getRefundManager().rejectRefundRequest(printLogId, getPaperCutVisit().getUserName(), null);         
        } catch (Exception e) {
            logger.error(e.toString(), e);
            addErrorMessage(getMessages().getMessage("send-unexpected-error"));
        }        
    }    

    public void otherRefund(final IRequestCycle cycle) {

        final long printLogId = (Long) cycle.getServiceParameters()[0];
        
        final PrintLogRefund page = (PrintLogRefund) cycle.getPage("PrintLogRefund");
        // Passes this page's name to the refund page along with the log id.
        page.refundJob(printLogId, cycle.getPage().getPageName());
    }    
    
    public String shortenDocNameForDisplay(final String docName) {
        
        return biz.brarorex.pcng.util.StringUtils.shortenDocName(docName);
    }
    
    public boolean isRequestReasonEmpty(final String reason) {

        return StringUtils.isBlank(reason);
    }    
    
    public String shortenRequestReasonForDisplay(final String requestReason) {
        // abbreviate counts the trailing "..." within the 200-character limit, so longer text is
        // cut to 197 characters plus the ellipsis. A null reason stays null.
        return StringUtils.abbreviate(requestReason, 200);

    }    
    
    public String getRefundCountApproved(final User u ) {
        
        // Users with no stored statistic show 0.
        int refundCount = u.getAttributes().getInteger("stats.refund-requests.approved", 0);        
        return formatInteger(refundCount);      
    }
    
    public boolean isUserInitiated(RefundRequest rr) {

        // A request counts as user-initiated only when a requesting user is recorded on it.
        return (rr.getRequestUser() != null);
    }
    
    public String getRefundCountRejected(final User u ) {
        
        int refundCount = u.getAttributes().getInteger("stats.refund-requests.rejected", 0);        
        return formatInteger(refundCount);        
    }
    
    public boolean isRefundRequestFeatureEnabled() {
        
        return getConfigManager().getBoolean("user.refund-requests.enable");        
    }
    
    class RefundRequestListTableModel implements IBasicTableModel {
                           
        /**
         * Starts at -1, meaning no count is held yet; getRowCount fills it on first use.
         */
        int _refundRequestCount = -1;

        public Iterator<Object[]> getCurrentPageRows(final int nFirst, final int nPageSize, final ITableColumn objSortColumn,
                final boolean bSortOrder) {

            String sortColumn = (objSortColumn == null) ? null : objSortColumn.getColumnName();
                      
            // Resetting here makes the next getRowCount read the count again through
            // getRequestCount, so the pager follows the same filter as the rows.
            _refundRequestCount = -1;
            
            final RefundRequestFilter filter = loadFilter();            

            // Paging and sort are passed straight to the manager. For example, nFirst 20 and
            // nPageSize 10 ask for rows 20 to 29, and sortColumn is null when no column is
            // selected.
            return getRefundManager().getPendingRefundRequests(filter, sortColumn, bSortOrder, nFirst, nPageSize).iterator();
        }

        /**
         * Used by table model to determine table pager.
         */
        @Override
        public int getRowCount() {  

            // When the table asks for the count again before any new page of rows, the stored
            // value is reused instead of calling the page.
            if (_refundRequestCount < 0) {
                _refundRequestCount = getRequestCount();
            }

            return _refundRequestCount;
        }
    }
}
