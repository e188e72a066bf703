/*
 * Page where an operator refunds a print job's cost, either directly or by approving or rejecting
 * a pending refund request. Another page calls refundJob with the log id and its own page name.
 * pageBeginRender then reloads the log on every render, prefills the amount, and sends the user
 * away if the job cannot be refunded. doRefund checks the submitted amount against the job cost
 * and any requested amount, calls RefundManager, and returns to the calling page. The remaining
 * getters format user refund statistics and hardware check figures for the template.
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
	private static final Logger logger = LoggerFactory.getLogger(PrintLogRefund.class);

    /**
     * Id of the usage log being refunded; pageBeginRender reloads the log from it on every render.
     */
    public abstract long getLogId();
    public abstract void setLogId(long logId);

	public abstract PrinterUsageLog getLog();
	public abstract void setLog(PrinterUsageLog log);

	public abstract double getRefundAmount();
	public abstract void setRefundAmount(double amount);

	public abstract String getRefundResponse();
	public abstract void setRefundResponse(String refundResponse);

	public abstract String getSelectedButton();

	public abstract void setFromPageName(String pageName);
	public abstract String getFromPageName();

	public abstract void setRefundActionType(String actionType);
	public abstract String getRefundActionType();

    @Override
    public abstract CreditUtilities getCreditUtilities();
    public abstract RefundManager getRefundManager();
    public abstract UsageLogManager getUsageLogManager();

	public void pageBeginRender(PageEvent event) {
		// A missing log sends the user to PrinterList with an error message instead of rendering
		// the form.
		final PrinterUsageLog log = getUsageLogManager().getPrintLogById(getLogId());
		if (log != null) {
			setLog(log);

			// Prefill and redirects are skipped while rewinding, so the amount the form is
			// submitting is not overwritten with the default.
			if (!getRequestCycle().isRewinding()) {
				// Default amount is the requested amount when a request is pending, otherwise the
				// full cost: a 2.50 job with a pending 1.00 request shows 1.00.
				if (isRefundRequestPending()) {
				    setRefundAmount(log.getRefundRequest().getRequestAmount());
				}
                else {
	                setRefundAmount(getLog().getUsageCost());
                }

				// Any status other than NOT_REFUNDED or REFUND_REQUEST_PENDING means the job was
				// already refunded or decided, so the form is not offered.
				if ((getLog().getRefundStatus() != RefundStatusEnum.NOT_REFUNDED) && (getLog().getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING)) {
	            	logger.error("Refund request for this job has already been submitted/processed.");
	    			WebUtils.redirectToPage(event.getRequestCycle(), "PrinterLog");
				}
				// Written as !(cost > 0.0), so a zero-cost job is turned away as well as a
				// negative one.
				if (!(getLog().getUsageCost() > 0.0)) {
	            	logger.error("Refund request for this job cannot be processed. Job cost should be greater than 0.");
	    			WebUtils.redirectToPage(event.getRequestCycle(), "PrinterLog");
				}
			}

		} else {
            logger.error("No print log found with id: {}", getLogId());
			addErrorMessage("No print log found with id: " + getLogId());
			WebUtils.redirectToPage(event.getRequestCycle(), "PrinterList");
		}
	}

	/**
	 * Entry point from other pages. Clearing the log forces pageBeginRender to load it fresh, and
	 * fromPageName decides where returnToCallingPage goes afterwards.
	 */
	public void refundJob(long logId, String fromPageName) {
        setLogId(logId );
        setLog( null );
        setFromPageName(fromPageName);

		getRequestCycle().activate(this);
	}

	public void doRefund(IRequestCycle cycle) {
		// Cancel leaves before validation, so invalid input never blocks it.
		if ("CANCEL".equals(getSelectedButton())) {
			returnToCallingPage();
			return;
		}

		// Only the first validation error is shown, and nothing is refunded while any error
		// exists.
		ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");	    
        if ( delegate.getHasErrors() )
        {
        	//We'll just get the first one
        	addErrorMessage(delegate.getFirstError().toString());
            return;
        }

		// If the status changed to something else since the form was shown, nothing is done and
		// the page is not left.
		if ((getLog().getRefundStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING) || (getLog().getRefundStatus() == RefundStatusEnum.NOT_REFUNDED)) {
    		// The positive-amount rule and the cost cap below apply only to APPROVE; other action
    		// types may carry a zero amount.
    		if (!(getRefundAmount() > 0.0) && getRefundActionType().equals("APPROVE")) {
	    		addErrorMessage(getMessages().getMessage("AMOUNT_GREATER_THAN_ZERO"));
    			return;
    		}
    		// An amount that matches the cost as displayed is replaced with the exact cost. Typed
    		// 0.13 for a 0.125 job becomes 0.125 and so passes the cost cap below.
    		if( getCreditUtilities().creditsEqualForDisplay( 
    				getRefundAmount(), getLog().getUsageCost(), getLocale() ) )
    			setRefundAmount( getLog().getUsageCost() );
    		
    		if (getCreditUtilities().compareCredit(getRefundAmount(), getLog().getUsageCost()) > 0 && getRefundActionType().equals("APPROVE")) {
	    		addErrorMessage(format("AMOUNT_GREATER_THAN_COST", formatCost(getRefundAmount()), formatCost(getLog().getUsageCost())));
    			return;
    		}
    		// Only jobs with a refund request get the extra cap at the requested amount.
    		if (getLog().getRefundRequest() != null) {

        		// The amount is snapped to the requested amount in the same way. Like the cost
        		// cap, this cap does not apply to a rejection.
        		if( getCreditUtilities().creditsEqualForDisplay( 
        				getRefundAmount(), getLog().getRefundRequest().getRequestAmount(), getLocale() ) )
        			setRefundAmount( getLog().getRefundRequest().getRequestAmount() );
        		
    			if (getCreditUtilities().compareCredit(getRefundAmount(), getLog().getRefundRequest().getRequestAmount()) > 0 && !getRefundActionType().equals("REJECT")) {
    	    		addErrorMessage(format("AMOUNT_GREATER_THAN_REQUESTED_AMOUNT", formatCost(getRefundAmount()), formatCost(getLog().getRefundRequest().getRequestAmount())));
        			return;
    			}
    		}

    		// Replace < and > characters in the response with the matching HTML entities
    		String response = getRefundResponse();
    		if (response != null)
    			response = response.replace("<", "&lt;").replace(">", "&gt;");
            try {
                // With a pending request, the action type picks reject or approve, and any other
                // value calls nothing. Without one, an immediate refund of the entered amount is
                // made.
                if( this.isRefundRequestPending() ) {
                    if (getRefundActionType().equals("REJECT")) {
                        getRefundManager().rejectRefundRequest(getLogId(), getPaperCutVisit().getUserName(), response);
                        addStatusMessage(getMessages().getMessage("refund-rejected-status"));
                    }

                    else if (getRefundActionType().equals("APPROVE")) {
                        getRefundManager().approveRefundRequest(getLogId(), getRefundAmount(), getPaperCutVisit().getUserName(), response);
                        addStatusMessage(getMessages().getMessage("refund-approved-status"));
                    }
                }
                else {
                    getRefundManager().createImmediateRefund(getLogId(), getRefundAmount(), getPaperCutVisit().getUserName(), response);
                    addStatusMessage(getMessages().getMessage("refunded-status"));
                }

            } catch (Exception e) {
            	logger.error(e.toString(), e);
            	addErrorMessage(getMessages().getMessage("send-unexpected-error"));
            }

    		returnToCallingPage();
		}
	}

	/**
	 * Counts come from user attributes, which default to 0 when the key is absent.
	 */
	public String getRefundCountApproved(User u) {
		final int refundCount = u.getAttributes().getInteger("stats.refund-requests.approved", 0);
		return formatInteger(refundCount);
	}
	public String getRefundCountRejected(User u) {
		final int refundCount = u.getAttributes().getInteger("stats.refund-requests.rejected", 0);
		return formatInteger(refundCount);
	}

	/**
	 * Pending is decided by the refund request's own status, not the log's refund status; a log
	 * with no request is never pending.
	 */
	public boolean isRefundRequestPending() {
        if (getLog().getRefundRequest() != null) {
            return getLog().getRefundRequest().getStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING;
        }
        return false;
	}
	
	public boolean isRequestReasonEmpty(String reason) {
		if(StringUtils.isBlank(reason))
			return true;
		else
			return false;
	}
	
	/**
	 * Hardware check details are shown only when the check ran but did not adjust the job.
	 */
	public boolean isShowHardwareCheckInfo() {
		HardwareCheckStatus hws = getLog().getHardwareCheckStatus();
		return (hws == HardwareCheckStatus.CHECKED_NOT_ADJUSTED);
	}
	
	public String getHardwareCheckPages() {
		int checkPages = getLog().getHardwareCheck().getCheckTotalPages();
		
		// A negative checked page count falls back to the page total recorded in the log.
		if (checkPages < 0) {
			checkPages = getLog().getTotalPages();
		}
		
		return formatNumber(checkPages, 0);
	}
	
	public String getHardwareCheckColorPages() {
		int checkPages = getLog().getHardwareCheck().getCheckColorPages();
		
		// A negative checked colour count renders as an empty string.
		if (checkPages < 0) {
			return "";
		}
		else {
			return formatNumber(checkPages, 0);
		}
	}
	
	public String getHardwareCheckNewCost() {
		return formatCost(getLog().getHardwareCheck().getCheckCost());
	}
	
	public String getHardwareCheckSuggestedRefund() {
		// Suggested refund is the cost minus the checked cost, floored at zero: 3.00 minus 2.25
		// gives 0.75. A checked cost at or above the cost yields an empty string.
		final double refund = Math.max(0, getLog().getUsageCost() - getLog().getHardwareCheck().getCheckCost());
		if (getCreditUtilities().compareCredit(refund, 0.0) <= 0) {
			return "";
		}
		else {
			return formatCost(refund);
		}
	}

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanRefundPrintJobs);
    }

	private void returnToCallingPage() {
        // A blank or null caller name falls back to PrinterLog.
        final String pageName = StringUtils.isBlank(getFromPageName()) ? "PrinterLog" : getFromPageName();
        getRequestCycle().activate(pageName);
	}
}
