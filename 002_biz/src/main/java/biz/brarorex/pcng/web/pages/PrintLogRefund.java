/*
 * Lets a user with the print-job refund right refund one print job's cost. The refund is either an
 * answer to a pending refund request (approve or reject) or an immediate refund of a job nobody
 * asked about. Other pages enter through refundJob, which records the log id and the page to
 * return to, then activates this page. pageBeginRender reloads the log on every render, including
 * form rewind, and sets a default amount before the first display. doRefund checks the submitted
 * amount against the job cost and any requested amount, escapes the response text, calls
 * RefundManager and returns to the calling page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.RefundManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrintLogRefund extends BasePaperCutPage implements PageRenderListener {
	private final static Logger logger = LoggerFactory.getLogger(PrintLogRefund.class);
	
	/**
	 * Id of the print log being refunded; set by refundJob and used by pageBeginRender to reload
	 * the log each time the page renders or rewinds.
	 */
	public abstract long getLogId();
	public abstract void setLogId(long id);
	
	public abstract PrinterUsageLog getLog();
	/**
	 * refundJob clears this to null so a log from an earlier activation is not kept;
	 * pageBeginRender always sets it again before use.
	 */
	public abstract void setLog(PrinterUsageLog log);
	
	public abstract double getRefundAmount();
	/**
	 * Bound to the form; defaulted on the initial render and, in doRefund, possibly replaced by
	 * the exact cost or requested amount when the two look equal on screen.
	 */
	public abstract void setRefundAmount(double amount);
	
	public abstract String getRefundResponse();
	public abstract void setRefundResponse(String v);
	
	/**
	 * The value "CANCEL" makes doRefund go back to the calling page without touching the refund.
	 */
	public abstract String getSelectedButton();
	
	public abstract void setFromPageName(String pageName);
	public abstract String getFromPageName();
	
	/**
	 * Compared with "APPROVE" and "REJECT" in doRefund; for a job with no pending request the
	 * immediate refund is made whatever this holds.
	 */
	public abstract void setRefundActionType(String actionType);
	public abstract String getRefundActionType();
	

	@Override
	public abstract CreditUtilities getCreditUtilities();
	public abstract RefundManager getRefundManager();

	
	public abstract UsageLogManager getUsageLogManager();
	
	/**
	 * The log is loaded before the rewind check so doRefund, which runs during rewind, can read
	 * it; an unknown id adds an error and redirects to PrinterList.
	 */
	public void pageBeginRender(PageEvent event) {
		PrinterUsageLog log = getUsageLogManager().getPrintLogById(getLogId());
		if(log == null) {
			logger.error("No print log found with id: " + getLogId());
			addErrorMessage("No print log found with id: " + getLogId());
			
			WebUtils.redirectToPage(event.getRequestCycle(), "PrinterList");
			return;
		}
		
		setLog(log);
		
		// Only on the initial render, because during rewind the submitted amount must not be
		// overwritten by the default; e.g. a pending request for 1.50 on a 2.00 job shows 1.50,
		// with no request it shows 2.00.
		if(!getRequestCycle().isRewinding()) {
			// initial render
			// set default refund amount to request amount (if exists) or full usage cost
			if(isRefundRequestPending())
				setRefundAmount(log.getRefundRequest().getRequestAmount());
			else
				setRefundAmount(getLog().getUsageCost());
			
			// Jobs already refunded or rejected, and jobs whose cost is not above zero, are sent
			// back to PrinterLog instead of being offered for refund.
			if(getLog().getRefundStatus() != RefundStatusEnum.NOT_REFUNDED && getLog().getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING ) {
				logger.error("Refund request for this job has already been submitted/processed.");
				WebUtils.redirectToPage(event.getRequestCycle(), "PrinterLog");
			}
			if( !(getLog().getUsageCost() > 0.00) ) {
				logger.error("Refund request for this job cannot be processed. Job cost should be greater than 0.");
				WebUtils.redirectToPage(event.getRequestCycle(), "PrinterLog");
			}
		}
	}
	
	/**
	 * Entry point for other pages; fromPageName is where doRefund and cancel will return to.
	 */
	public void refundJob(long logId, String fromPageName) {
		setLogId(logId);
		setLog(null);
		setFromPageName(fromPageName);
		
		getRequestCycle().activate(this);
	}
	
	public void doRefund(IRequestCycle cycle) {
		if("CANCEL".equals(getSelectedButton())) {
			returnToCallingPage();
			return;
		}
		
		// Field validation errors are shown one at a time (the first only) and the page stays open
		// without refunding.
		ValidationDelegate delegate = (ValidationDelegate)getBeans().getBean("delegate");
		if(delegate.getHasErrors()) {
			addErrorMessage(delegate.getFirstError().toString()); 
			return;
		}
		
		// Rechecked at submit time; a log that is no longer pending or unrefunded is left alone
		// and the method returns with no message and no page change.
		if(getLog().getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING && getLog().getRefundStatus() != RefundStatusEnum.NOT_REFUNDED) {
			return;
		}
		
		// A zero or negative amount is refused only when approving, so a reject passes this check
		// with any amount.
		if(!(getRefundAmount() > 0) && getRefundActionType().equals("APPROVE")) {
				addErrorMessage(getMessages().getMessage("AMOUNT_GREATER_THAN_ZERO"));
				return;
		}
		
		// Snapping to the exact cost stops a rounded display value failing the next check; with
		// two display decimals, a cost of 1.326 shows as 1.33, and an entered 1.33 becomes 1.326
		// instead of counting as more than the cost.
		if(getCreditUtilities().creditsEqualForDisplay(getRefundAmount(), getLog().getUsageCost(), getLocale()))
			setRefundAmount(getLog().getUsageCost());
		
		// compareCredit above zero means the amount exceeds the cost; this limit applies only to
		// approvals.
		if( getCreditUtilities().compareCredit(getRefundAmount(), getLog().getUsageCost()) > 0 && getRefundActionType().equals("APPROVE")) {
			addErrorMessage(format("AMOUNT_GREATER_THAN_COST", formatCost(getRefundAmount()), formatCost(getLog().getUsageCost())));
			return;
		}
		
		// The same snapping and limit, against the requested amount; this check runs for every
		// action except REJECT, including the immediate-refund path.
		if( getLog().getRefundRequest() != null) {
			if(getCreditUtilities().creditsEqualForDisplay(getRefundAmount(), getLog().getRefundRequest().getRequestAmount(), getLocale()))
				setRefundAmount(getLog().getRefundRequest().getRequestAmount());
			
			if(getCreditUtilities().compareCredit(getRefundAmount(), getLog().getRefundRequest().getRequestAmount()) > 0 && !getRefundActionType().equals("REJECT")) {
				addErrorMessage(format("AMOUNT_GREATER_THAN_REQUESTED_AMOUNT", formatCost(getRefundAmount()), formatCost(getLog().getRefundRequest().getRequestAmount())));
				return;
			}
		}

		
		// SANITIZE the refund response (do HTML encoding)
		String response = getRefundResponse();
	
		
		// Only angle brackets are replaced with HTML entities; a null response stays null and is
		// passed on as null.
		if(response != null)
			response = response.replace("<", "&lt;").replace(">", "&gt;");
		

		
		try {
			// Whether a request is pending decides between answering that request and creating a
			// new refund; a pending request with an action other than APPROVE or REJECT calls
			// nothing and adds no message.
			if(isRefundRequestPending()) {
				// then just change the refund request
				if(getRefundActionType().equals("REJECT")) {
					getRefundManager().rejectRefundRequest(getLogId(), getPaperCutVisit().getUserName(),response);
					addStatusMessage(getMessages().getMessage("refund-rejected-status"));
				}
				else if(getRefundActionType().equals("APPROVE")) {
					getRefundManager().approveRefundRequest(getLogId(), getRefundAmount(), getPaperCutVisit().getUserName(),response);
					addStatusMessage(getMessages().getMessage("refund-approved-status"));
				}
			}
			else {
				// creating the refund request as well as the manual refund
				getRefundManager().createImmediateRefund(getLogId(), getRefundAmount(), getPaperCutVisit().getUserName(), response);
				addStatusMessage(getMessages().getMessage("refunded-status"));
			}				
		}
		catch(Exception e) {
			logger.error(e.toString(), e);
			
			addErrorMessage(getMessages().getMessage("send-unexpected-error"));
		}
		
		returnToCallingPage();
	}
	
	
	
	public String getRefundCountApproved(User u) {
		// Reads a per-user counter attribute, falling back to 0 when the user has none.
		int refundCount = u.getAttributes().getInteger("stats.refund-requests.approved", 0);
		return formatInteger(refundCount);
	}

	public String getRefundCountRejected(User u) {
		int refundCount = u.getAttributes().getInteger("stats.refund-requests.rejected", 0);
		return formatInteger(refundCount);
	}
	
	/**
	 * Looks at the attached request's own status rather than the log's refund status; a log with
	 * no request is never pending.
	 */
	public boolean isRefundRequestPending() {
		if(getLog().getRefundRequest() != null) {
			if(getLog().getRefundRequest().getStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING)
				return true;
		}
		
		return false;
	}
	
	public boolean isRequestReasonEmpty(String reason) {
		if(StringUtils.isBlank(reason))
			return true;
		
		return false;
	}
	
	/**
	 * Hardware check details are shown only when the check ran and left the job cost unadjusted.
	 */
	public boolean isShowHardwareCheckInfo() {
		HardwareCheckStatus hws = getLog().getHardwareCheckStatus();
		
		return (hws == HardwareCheckStatus.CHECKED_NOT_ADJUSTED);
	}
	
	public String getHardwareCheckPages() {
		int checkPages = getLog().getHardwareCheck().getCheckTotalPages();
		// this shouldnt ever happen but just in case, use total job pages
		if(checkPages < 0)
			checkPages = getLog().getTotalPages();
		
		// Formatted with zero decimal places as a whole page count.
		return formatNumber(checkPages, 0);
	}
	
	public String getHardwareCheckColorPages() {
		int checkPages = getLog().getHardwareCheck().getCheckColorPages();
		// A negative colour page count yields an empty string, so nothing is shown.
		if(checkPages < 0)
			return "";
		else
			return formatNumber(checkPages, 0);
	}
	
	public String getHardwareCheckNewCost() {
		return formatCost(getLog().getHardwareCheck().getCheckCost());
	}
	
	public String getHardwareCheckSuggestedRefund() {
		// Suggested refund is job cost minus checked cost, floored at zero; e.g. cost 2.00 and
		// checked cost 1.50 gives 0.50, while a checked cost of 2.50 gives 0 and the empty string
		// below.
		double refund = Math.max(0, getLog().getUsageCost() - getLog().getHardwareCheck().getCheckCost());
		if(getCreditUtilities().compareCredit(refund, 0) <= 0)
			return "";
		
		return formatCost(refund);
	}
	
	/**
	 * Opening this page requires the CanRefundPrintJobs right.
	 */
	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanRefundPrintJobs);
	}
	
	private void returnToCallingPage() {
		// Falls back to PrinterLog when no calling page was recorded.
		String pageName = StringUtils.isBlank(getFromPageName()) ? "PrinterLog" : getFromPageName();
		
		getRequestCycle().activate(pageName);
	}

}
