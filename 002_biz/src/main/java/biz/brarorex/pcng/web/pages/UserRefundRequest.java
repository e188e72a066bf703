/*
 * Page where the logged-in user asks for a refund of one of their own print jobs. refundRequest
 * stores the log ID and activates the page. pageValidate sends the user back to UserPrintLogs when
 * refund requests are disabled. pageBeginRender loads the log and, on normal renders, redirects in
 * three cases: the job is another user's, it was already requested or refunded, or it cost
 * nothing. sendRefundRequest repeats the owner and status checks, then works out the amount and
 * checks its bounds and cleans the reason. It then either creates and immediately approves the
 * request or only creates it, and returns to UserPrintLogs.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.RefundManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.bean.EvenOdd;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.event.PageValidateListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserRefundRequest extends BasePaperCutPage 
	implements PageRenderListener, PageValidateListener{

    private static final Logger logger = LoggerFactory.getLogger(UserRefundRequest.class);

    abstract public long getLogId();
    abstract public void setLogId(long logId);
    
    abstract public PrinterUsageLog getLog();
    abstract public void setLog(PrinterUsageLog log);
    
    abstract public String getRefundAmountType();
    abstract public void setRefundAmountType(String refundAmountType);
    
    abstract public double getPartialRequestAmount();
    abstract public void setPartialRequestAmount(double partialRequestAmount);
    
    abstract public String getRefundRequestReason();
    abstract public void setRefundRequestReason(String requestReason);
    
    abstract public RefundManager getRefundManager();
    abstract public UsageLogManager getUsageLogManager();
    
    /**
     * The log is loaded again by ID on every render and rewind. The ownership, status and cost
     * checks below run only on normal renders.
     */
    public void pageBeginRender(PageEvent event) {
    	PrinterUsageLog log = getUsageLogManager().getPrintLogById(getLogId());

    	if(log == null) {
    		logger.error("No print log found with id: " + getLogId());
    		addErrorMessage("No print log found with id: " + getLogId());
            WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
    	}
    	
        setLog(log);

        if (!getRequestCycle().isRewinding()) {
        	if(!super.getPaperCutVisit().getUserName().equalsIgnoreCase(this.getLog().getUsedByUser().getUserName())) {
        		logger.debug("User tried to refund another user's job.");
                WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
        	}
        	
        	if(this.getLog().getRefundStatus() != RefundStatusEnum.NOT_REFUNDED) {
        		logger.error("Refund request for this job has already been submitted/processed.");
                WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");        		
        	}

        	if(this.getLog().getUsageCost() <= 0) {
        		logger.error("Refund request for this job cannot be processed. Job cost should be greater than 0.");
        		addErrorMessage("Refund request for this job cannot be processed. Job cost should be greater than 0.");
                WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
        	}
        	
        	
        }
    }  

	/**
	 * Calls the base validation first, then turns the page away whenever
	 * user.refund-requests.enable is off.
	 */
	@Override
	public void pageValidate(PageEvent event) {
		super.pageValidate(event);
		
		if(!getConfigManager().getBoolean("user.refund-requests.enable")) {
			logger.debug("Trying to access user refund request page when refund requests are not enabled.");
			WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
		}
	}

	public void refundRequest(long logId) {
    	this.setLogId(logId);
    	// Drops any log held from an earlier job before the page is shown for the new ID.
    	this.setLog(null);
    	getRequestCycle().activate(this);
    }
    
    public String getRefundPolicy() {
    	String instructions = getConfigManager().getString("user.refund-request.policy");
    	return StringUtils.trimToEmpty(instructions);
    }
    
    public boolean isDisplayRefundReasonField() {
    	return getConfigManager().getBoolean("user.refund-requests.enable-reason");
    }
	
	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}


	public void sendRefundRequest(IRequestCycle cycle) {
		ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean(
			"delegate");

		if (delegate.getHasErrors()) {
			addErrorMessage(delegate.getFirstError().toString());
			return;
		}
		
		// Repeated here because pageBeginRender skips these checks during rewind.
		if(!getPaperCutVisit().getUserName().equalsIgnoreCase(this.getLog().getUsedByUser().getUserName())) {
			logger.debug("User tried to refund another user's job.");
			WebUtils.redirectToPage(cycle, "UserPrintLogs");
			return;
		}
		
		// A job that is no longer NOT_REFUNDED returns with no message and no navigation.
		if(this.getLog().getRefundStatus() != RefundStatusEnum.NOT_REFUNDED) {
			return;
		}
		
		double requestAmount = 0d;
				
		// Any value other than "PARTIAL" requests the full job cost.
		if(getRefundAmountType().equals("PARTIAL")) {
			requestAmount = getPartialRequestAmount();
		} else {
			requestAmount = getLog().getUsageCost();
		}
		
		// With a cost of 2.50, a partial request of 3.00 is rejected here. A request of 0 passes
		// this check but fails the next one.
		if(requestAmount > getLog().getUsageCost()) {
			addErrorMessage(this.format("AMOUNT_GREATER_THAN_COST", formatCost(requestAmount), formatCost(getLog().getUsageCost())));
			return;
		}
		
		// Written as not-greater-than-zero, so zero, negatives and NaN are all rejected.
		if(!(requestAmount > 0)) {
			addErrorMessage(this.getMessages().getMessage("AMOUNT_GREATER_THAN_ZERO"));
			return;
		}        

		String reason = getRefundRequestReason();
	
		// Angle brackets become spaces: "<b>jam</b>" turns into " b jam /b ".
		if (StringUtils.isNotBlank(reason) && (reason.contains("<") || reason.contains(">"))) {
			reason = reason.replace('<', ' ').replace('>', ' ');
		}		
		
		// A reason is required only when the field is shown and the required flag is set; a
		// whitespace-only reason counts as missing.
		if( isDisplayRefundReasonField()
				&& getConfigManager().getBoolean("user.refund-requests.reason-required")
				&& !StringUtils.isNotBlank(reason)) {
			addErrorMessage(getMessages().getMessage("USERS_MUST_ENTER_REFUND_REASON"));
			return;
		}
		
        try {
        	//If auto-refund setting is enabled and this user is allowed to refund their own job by checking account rights
        	if(getConfigManager().getBoolean("user.refunds.enable") && getRefundManager().isUserAllowedToRefundTheirOwnJob(getPaperCutVisit().getUserName())){
        		
        		getRefundManager().createRefundRequest(
	        			getLogId(),
	        			getPaperCutVisit().getUserName(), 
	        			requestAmount,
	        			reason);
        		
        		// Approves the request just created, for the same amount, with the requesting
        		// user's name and the localized auto-approved text.
        		getRefundManager()
        			.approveRefundRequest(
        				getLogId(),
        				requestAmount, 
        				getPaperCutVisit().getUserName(), 
        				getMessages().getMessage("auto-approved"));
        						                
                addStatusMessage(getMessages().getMessage("auto-refunded-status"));
        	} else {
        		getRefundManager().createRefundRequest(getLogId(), getPaperCutVisit().getUserName(), requestAmount, reason);
        		logger.info("User: '" + getPaperCutVisit().getUserName() + "' request for refund. Amount requested: " + requestAmount);
                addStatusMessage(getMessages().getMessage("send-success"));
        	}
        } catch (Exception e) {
            logger.error(e.toString(), e);
            addErrorMessage(getMessages().getMessage("send-unexpected-error"));
        }    	
        
        cycle.activate("UserPrintLogs");
	}
	
	public void cancelRefundRequest(IRequestCycle cycle) {
        WebUtils.redirectToPage(cycle, "UserPrintLogs");
	}
	
	/**
	 * The EvenOdd bean alternates "even" and "odd", giving row classes such as "evenRow".
	 */
	public String getEvenOddClass(EvenOdd bean) {
		return bean.getNext() + "Row";
	}
	
}
