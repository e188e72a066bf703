/*
 * Shows refund requests in a paged table that the user can filter by date range, user, server,
 * printer, status and responder. loadFilter turns the filter properties into one
 * RefundRequestFilter, and that filter drives both the count query and the row query. The count is
 * cached in the cachedRequestCount page property, where a negative value means not yet loaded, and
 * the table model also holds its own copy. Row actions approve or reject a pending request for its
 * full requested amount. They can also open PrintLogRefund for a custom answer, with a return to
 * this page afterwards. The remaining predicates and formatters feed the page template.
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
	protected final static Logger logger = LoggerFactory.getLogger(PrinterRefundList.class);
	
	/**
	 * One table model per page instance; it reads the page's current filter each time it fetches
	 * rows or a count.
	 */
	private final IBasicTableModel _tableModel = new RefundRequestListTableModel();
	
	public abstract RefundManager getRefundManager();
	
	public abstract Date getFilterMinDate();
	public abstract void setFilterMinDate(Date minDate);
	public abstract Date getFilterMaxDate();
	public abstract void setFilterMaxDate(Date maxDate);
	public abstract String getFilterUserName();
	public abstract void setFilterUserName(String name);
	public abstract String getFilterServerName();
	public abstract void setFilterServerName(String name);
	public abstract String getFilterPrinterName();
	public abstract void setFilterPrinterName(String printerName);
	public abstract RefundStatusEnum getFilterRefundStatus();
	public abstract void setFilterRefundStatus(RefundStatusEnum status);
	public abstract String getFilterResponseUserName();
	public abstract void setFilterResponseUserName(String userName);
	
	/**
	 * A negative value tells getRequestCount the count must be fetched again with the current
	 * filter.
	 */
	public abstract int getCachedRequestCount();
	public abstract void setCachedRequestCount(int count);
	
	public abstract UsageLogManager getUsageLogManager();
	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanRefundPrintJobs);
	}
	
	/**
	 * True only when the status filter is exactly pending and every other filter is empty or
	 * blank; a null status gives false.
	 */
	public boolean checkIfFilterRefundPendingOnly() {
		// to set the heading text to just 'pending requests' by default (as this
		// is the refund request 'todo' list page
		
		if(getFilterRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING  || getFilterMaxDate() != null || getFilterMinDate() != null || StringUtils.isNotBlank(getFilterPrinterName())
				|| StringUtils.isNotBlank(getFilterServerName()) || StringUtils.isNotBlank(getFilterUserName())
				|| StringUtils.isNotBlank(getFilterResponseUserName()))
			return false;
		
		return true;
	}
	
	/**
	 * Status is reset to null, not pending, so loadFilter then puts no status limit on the query.
	 */
	public void clearFilter(IRequestCycle cycle) {
		// clear all the filter fields to default values
		setFilterMaxDate(null);
		setFilterMinDate(null);
		setFilterUserName(null);
		setFilterResponseUserName(null);
		setFilterPrinterName(null);
		setFilterServerName(null);
		setFilterRefundStatus(null);
	}
	
	/**
	 * Any single set date, set status or non-blank text field makes the filter count as applied;
	 * blank strings count as empty.
	 */
	public boolean getFilterApplied() {
		if(getFilterMinDate() != null)
			return true;
		if(getFilterMaxDate() != null)
			return true;
		if(StringUtils.isNotBlank(getFilterUserName()))
			return true;
		if(StringUtils.isNotBlank(getFilterServerName()))
			return true;
		if(StringUtils.isNotBlank(getFilterPrinterName()))
			return true;
		if(getFilterRefundStatus() != null)
			return true;
		if(StringUtils.isNotBlank(getFilterResponseUserName()))
			return true;
		
		return false;
	}
	
	private int getRequestCount() {
		int r = getCachedRequestCount();
		// The count query runs only when the cached value is negative, and its result is stored
		// back into the page property for later calls.
		if(r < 0) {
			r = getRefundManager().countRefundRequests(loadFilter());
			setCachedRequestCount(r);
			
			logger.debug("Got page cached request count: " + r);
		}
	
		return r;
	}
	
	/**
	 * Reading this may run the count query on first use; the panel shows only when at least one
	 * request matches.
	 */
	public boolean isShowRefundPanel() {
		return (getRequestCount() > 0);
	}
	
	public String getPendingRefundRequestMessage() {
		return format("num-pending-requests", formatInteger(getRequestCount()));
	}
	
	public IPropertySelectionModel getRefundStatusModel() {
		// Only these four statuses can be selected; the automatic refund statuses are not offered.
		List<RefundStatusEnum> refundStatusList = new ArrayList<RefundStatusEnum>();
		refundStatusList.add(RefundStatusEnum.REFUND_REQUEST_PENDING);
		refundStatusList.add(RefundStatusEnum.REFUNDED_MANUAL_FULL);
		refundStatusList.add(RefundStatusEnum.REFUNDED_MANUAL_PARTIAL);
		refundStatusList.add(RefundStatusEnum.REFUND_REQUEST_REJECTED);
		
		return new LocalizedEnumPropertySelectionModel(refundStatusList, getLocale(), true);
	}
	
	protected RefundRequestFilter loadFilter() {
		RefundRequestFilter f = new RefundRequestFilter();
		
		Date minDate = getFilterMinDate();
		// if we have a min date, we want to include that day start time.
		// ie. include all the time on that day
		if(minDate != null)
			minDate = DateTimeUtils.truncateTime(minDate);
		// A null date leaves that end of the range open.
		f.setMinRequestDate(minDate);
		
		Date maxDate = getFilterMaxDate();
		// we want to include the whole max day in the search.
		if(maxDate != null)
			maxDate = DateTimeUtils.getLastSecondOfDay(maxDate);
		f.setMaxRequestDate(maxDate);
		
		
		// Blank text filters are left unset on the filter object rather than passed as empty
		// strings.
		if(StringUtils.isNotBlank(getFilterUserName()))
			f.setRequestUserName(getFilterUserName());
		if(StringUtils.isNotBlank(getFilterServerName()))
			f.setServerName(getFilterServerName());
		if(StringUtils.isNotBlank(getFilterPrinterName()))
			f.setPrinterName(getFilterPrinterName());
		
		if(getFilterRefundStatus() != null)
			f.setRefundStatus(getFilterRefundStatus());
		if(StringUtils.isNotBlank(getFilterResponseUserName()))
			f.setResponseUserName(getFilterResponseUserName());
		
		
		return f;
	}
	
	public boolean isRefundPending(PrinterUsageLog log) {
		if(log.getRefundStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING)
			return true;
		
		return false;
	}
	
	public RefundStatusEnum getDefaultRefundStatus() {
		return RefundStatusEnum.REFUND_REQUEST_PENDING;
	}
	
	public boolean isRefundManuallyApproved(PrinterUsageLog log) {
		// True for manual full or partial refunds only; every other status, including the
		// automatic ones, gives false.
		if(log.getRefundStatus() != RefundStatusEnum.REFUNDED_MANUAL_FULL && log.getRefundStatus() != RefundStatusEnum.REFUNDED_MANUAL_PARTIAL)
			return false;
		
		return true;
	}
	
	public boolean isAutomaticallyRefunded(PrinterUsageLog log) {
		if(log.getRefundStatus() != RefundStatusEnum.REFUNDED_AUTO_FULL && log.getRefundStatus() != RefundStatusEnum.REFUNDED_AUTO_PARTIAL)
			return false;
		
		return true;
	}
	
	public boolean isRefundRejected(PrinterUsageLog log) {
		if(log.getRefundStatus() == RefundStatusEnum.REFUND_REQUEST_REJECTED)
			return true;
		
		return false;
	}
	
	public IBasicTableModel getTableModel() {
		return _tableModel;
	}

	
	public String getTableCols() {
		// In the Tapestry contrib table column syntax a leading ! marks a column as not sortable,
		// so only requestDate and userName arrive as sort columns in getCurrentPageRows.
		StringBuilder sb = new StringBuilder("requestDate, userName, !amountRequested, !reason, !jobDetail, !refundActions");
		
		return sb.toString();
	}
	
	public void approveRefund(IRequestCycle cycle) {
		// The log id is the first service parameter of the action link and must be a Long for this
		// cast.
		long printLogId = (Long)cycle.getServiceParameters()[0];
		
		PrinterUsageLog log = getUsageLogManager().getPrintLogById(printLogId);
		// A log that is no longer pending is skipped silently, so a second click on the same row
		// does nothing.
		if(log.getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING) {
			return;
		}
		try {
			// Approves the full requested amount with no response text.
			getRefundManager().approveRefundRequest(printLogId, log.getRefundRequest().getRequestAmount(), getPaperCutVisit().getUserName(), null);
		}
		catch(Exception e) {
			logger.error(e.toString(), e);
			
			addErrorMessage(getMessages().getMessage("send-unexpected-error"));
		}
	}
	
	public void rejectRefund(IRequestCycle cycle) {
		long printLogId = (Long)cycle.getServiceParameters()[0];
		
		PrinterUsageLog log = getUsageLogManager().getPrintLogById(printLogId);
		if(log.getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING) {
			return;
		}
		try {
			// Rejects with no response text; failures are logged and shown as a generic error, the
			// same as for approval.
			getRefundManager().rejectRefundRequest(printLogId, getPaperCutVisit().getUserName(), null);
		}
		catch(Exception e) {
			logger.error(e.toString(), e);
			
			addErrorMessage(getMessages().getMessage("send-unexpected-error"));
		}
	}
	
	public void otherRefund(IRequestCycle cycle) {
		long printLogId = (Long)cycle.getServiceParameters()[0];
		
		// open the refund page for the job, returning here afterwards
		PrintLogRefund page = (PrintLogRefund)cycle.getPage("PrintLogRefund");
		// Passes this page's name so PrintLogRefund returns here after it finishes.
		page.refundJob(printLogId, cycle.getPage().getPageName());
	}
	
	public String shortenDocNameForDisplay(String docName) {
		return biz.brarorex.pcng.util.StringUtils.shortenDocName(docName);
	}
	
	public boolean isRequestReasonEmpty(String reason) {
		if(StringUtils.isBlank(reason))
			return true;
		
		return false;
	}
	
	public String shortenRequestReasonForDisplay(String requestReason) {
		// Cuts reasons longer than 200 characters down to 200 including a trailing ellipsis; null
		// stays null.
		return StringUtils.abbreviate(requestReason, 200);
	}
	
	public String getRefundCountApproved(User u) {
		int refundCount = u.getAttributes().getInteger("stats.refund-requests.approved", 0);
		return formatInteger(refundCount);
	}
	
	
	public boolean isUserInitiated(RefundRequest rr) {
		// A request counts as user-initiated when it records a requesting user.
		if(rr.getRequestUser() != null)
			return true;
		
		return false;
	}

	public String getRefundCountRejected(User u) {
		int refundCount = u.getAttributes().getInteger("stats.refund-requests.rejected", 0);
		return formatInteger(refundCount);
	}
	
	public boolean isRefundRequestFeatureEnabled() {
		// Reads the refund request feature flag from server configuration.
		return getConfigManager().getBoolean("user.refund-requests.enable");
	}
	
	/**
	 * Inner class, so its queries use the enclosing page's refund manager and current filter.
	 */
	class RefundRequestListTableModel implements IBasicTableModel {
		// cross page cached value
		int _refundRequestCount = -1;

		public Iterator<Object[]> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
	        // A null column, meaning no sort, is passed on as a null sort name.
	        String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
	        
	        // Fetching a page of rows resets the count, so the next getRowCount asks
	        // getRequestCount again and picks up the page's cached value or a new query.
	        _refundRequestCount = -1;
	        
	        return getRefundManager().getPendingRefundRequests(loadFilter(), sortColumn, bSortOrder, nFirst, nPageSize).iterator();
		}

		@Override
		public int getRowCount() {
			// Loads the count lazily through getRequestCount; a result of 0 is kept until the next
			// row fetch resets it.
			if(_refundRequestCount < 0)
				_refundRequestCount = getRequestCount();
			
			return _refundRequestCount;
		}
	}
}
