/*
 * Lets the logged-in user ask for a refund on one of their own print jobs, and approves it at once
 * when self-refunds are switched on and permitted for that user. refundRequest stores the log id,
 * clears the held log and activates the page. pageValidate redirects to UserPrintLogs while refund
 * requests are disabled. pageBeginRender reloads the log by id and, outside a rewind, redirects
 * when the job belongs to someone else, already has a request or cost nothing. On submit,
 * sendRefundRequest repeats the ownership and status checks, works out and bounds the amount,
 * cleans the reason, creates the request and returns to UserPrintLogs.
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

/**
 * Allow a user to request a refund for a print job.
 */
public abstract class UserRefundRequest extends BasePaperCutPage implements PageRenderListener, PageValidateListener
{
    private static final Logger logger = LoggerFactory.getLogger(UserRefundRequest.class);

    /**
     * Id of the print log being refunded, set by refundRequest and used by pageBeginRender to
     * reload the log and by sendRefundRequest when creating and approving the request.
     */
    public abstract long getLogId();

    public abstract void setLogId(long printerUsageLogId);

    /**
     * Loaded from getLogId() on each render and cleared by refundRequest, so the log from an
     * earlier job is not kept.
     */
    public abstract PrinterUsageLog getLog();

    public abstract void setLog(PrinterUsageLog printerUsageLog);

    /**
     * Compared against "PARTIAL" in sendRefundRequest, and any other value refunds the full job
     * cost.
     */
    public abstract String getRefundAmountType();

    public abstract void setRefundAmountType(String refundAmountType);

    /**
     * Only read when the amount type is "PARTIAL", and it must be above zero and no more than the
     * job cost.
     */
    public abstract double getPartialRequestAmount();

    public abstract void setPartialRequestAmount(double partialRequestAmount);

    public abstract String getRefundRequestReason();

    public abstract void setRefundRequestReason(String refundRequestReason);

    public abstract RefundManager getRefundManager();

    public abstract UsageLogManager getUsageLogManager();

    /**
     * Used on page rendering to set the page log, the one that the refund is to be requested against.
     */
    @Override
    public void pageBeginRender(PageEvent event)
    {
        // Runs on rewinds as well as normal renders, so the submit listener works with the log
        // just reloaded by id.
        PrinterUsageLog printerUsageData = getUsageLogManager().getPrintLogById(getLogId());
        if (printerUsageData == null)
        {
            logger.error("No print log found with id: {}", getLogId());
            addErrorMessage("No print log found with id: " + getLogId());
            WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
        }
        setLog(printerUsageData);

        // The ownership, status and cost checks only run on a normal render, and during a form
        // rewind sendRefundRequest repeats the ownership and status checks itself.
        if (!getRequestCycle().isRewinding())
        {
            // User names are compared without regard to case, so "JSmith" and "jsmith" count as
            // the same owner.
            if (!getPaperCutVisit().getUserName().equalsIgnoreCase(getLog().getUsedByUser().getUserName()))
            {
                logger.debug("User tried to refund another user's job.");
                WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
            }
            // Any status other than NOT_REFUNDED means a request already exists or has been
            // handled, which blocks a second request for the job.
            if (getLog().getRefundStatus() != RefundStatusEnum.NOT_REFUNDED)
            {
                logger.error("Refund request for this job has already been submitted/processed.");
                WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
            }
            // A job costing zero or less is turned away, because the amount must be above zero and
            // no more than the cost, so no amount could pass.
            if (getLog().getUsageCost() <= 0.0)
            {
                logger.error("Refund request for this job cannot be processed. Job cost should be greater than 0.");
                addErrorMessage("Refund request for this job cannot be processed. Job cost should be greater than 0.");
                WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
            }
        }
    }

    /**
     * Called on page validation, and used to determine if we should redirect.
     */
    @Override
    public void pageValidate(PageEvent event)
    {
        super.pageValidate(event);

        // Checked during validation, so the page cannot be reached at all while refund requests
        // are switched off.
        if (!getConfigManager().getBoolean("user.refund-requests.enable"))
        {
            logger.debug("Trying to access user refund request page when refund requests are not enabled.");
            WebUtils.redirectToPage(event.getRequestCycle(), "UserPrintLogs");
        }
    }

    /**
     * Show the refund request page for a PrinterUsageLog.
     * 
     * @param logId the id of the print log to request a refund for
     */
    public void refundRequest(long logId)
    {
        setLogId(logId);
        setLog(null);

        getRequestCycle().activate(this);
    }

    /**
     * Get the printer refund policy
     * 
     * @return The printer refund policy instructions
     */
    public String getRefundPolicy()
    {
        String instructions = getConfigManager().getString("user.refund-request.policy");
        // A missing policy becomes an empty string through trimToEmpty before it is sanitized for
        // HTML output.
        return WebUtils.sanitizeHtmlContent(StringUtils.trimToEmpty(instructions));
    }

    /**
     * Should we display the refund reason field.
     * 
     * @return true or false as to whether to display the refund reason field
     */
    public boolean isDisplayRefundReasonField()
    {
        return (getConfigManager().getBoolean("user.refund-requests.enable-reason"));
    }

    /**
     * The user roles allowed to access this page.
     */
    @Override
    public AccessRightList getPageAccessRights()
    {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    /**
     * Send the user refund request off to the server to be processed.
     */
    public void sendRefundRequest(IRequestCycle cycle)
    {
        // Validation errors held by the form's delegate bean stop the submit, and only the first
        // error is shown.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors())
        {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // Repeats the render-time ownership and status checks; if either fails it returns with no
        // message and stays on this page.
        if (getLog().getRefundStatus() != RefundStatusEnum.NOT_REFUNDED
                || !getPaperCutVisit().getUserName().equalsIgnoreCase(getLog().getUsedByUser().getUserName()))
        {
            return;
        }

        double requestAmount = 0.0;
        // Example: with a job cost of 2.50, a partial amount of 3.00 fails the next check and the
        // error shows both values, while any type other than PARTIAL requests the full 2.50.
        if (getRefundAmountType().equals("PARTIAL"))
        {
            requestAmount = getPartialRequestAmount();
        }
        else
        {
            requestAmount = getLog().getUsageCost();
        }

        if (requestAmount > getLog().getUsageCost())
        {
            addErrorMessage(format("AMOUNT_GREATER_THAN_COST", formatCost(requestAmount), formatCost(getLog().getUsageCost())));
            return;
        }

        // Written as a negated comparison so that a NaN amount, for which every comparison is
        // false, is rejected along with zero and negative amounts.
        if (!(requestAmount > 0.0))
        {
            addErrorMessage(getMessages().getMessage("AMOUNT_GREATER_THAN_ZERO"));
            return;
        }

        String reason = getRefundRequestReason();

        if (StringUtils.isNotBlank(reason))
        {
            // Example: "wrong <b>size</b>" becomes "wrong  b size /b ".
            if (reason.contains("<") || reason.contains(">"))
            {
                // Replace "<" and ">" as a primitive way of limiting HTML or script snippets in the reason.
                reason = reason.replace('<', ' ');
                reason = reason.replace('>', ' ');
            }
        }

        // A reason is only required when the field is shown and the reason-required setting is on,
        // and input made only of whitespace counts as missing.
        if (isDisplayRefundReasonField()
                && getConfigManager().getBoolean("user.refund-requests.reason-required")
                && !StringUtils.isNotBlank(reason))
        {
            addErrorMessage(getMessages().getMessage("USERS_MUST_ENTER_REFUND_REASON"));
            return;
        }

        try
        {

            // Auto-approval needs both the global refunds setting and the refund manager's
            // permission for this user; otherwise the request is only created.
            if (getConfigManager().getBoolean("user.refunds.enable")
                    && getRefundManager().isUserAllowedToRefundTheirOwnJob(getPaperCutVisit().getUserName()))
            {
                // The request is created before approveRefundRequest, which gets the same log id
                // and amount and names the requesting user as approver.
                getRefundManager().createRefundRequest(getLogId(), getPaperCutVisit().getUserName(), requestAmount, reason);
                getRefundManager().approveRefundRequest(getLogId(), requestAmount, getPaperCutVisit().getUserName(), getMessages().getMessage("auto-approved"));
                addStatusMessage(getMessages().getMessage("auto-refunded-status"));
            }
            else
            {
                getRefundManager().createRefundRequest(getLogId(), getPaperCutVisit().getUserName(), requestAmount, reason);
                logger.info("User: '{}' request for refund. Amount requested: {}", getPaperCutVisit().getUserName(), requestAmount);
                addStatusMessage(getMessages().getMessage("send-success"));
            }
        }
        catch (Exception e)
        {
            // A failure in either refund call is logged and reported, and control still goes on to
            // UserPrintLogs.
            logger.error(e.toString(), e);
            addErrorMessage(getMessages().getMessage("send-unexpected-error"));
        }

        cycle.activate("UserPrintLogs");
    }

    /**
     * Return the user back to the UserPrintLogs page.
     */
    public void cancelRefundRequest(IRequestCycle cycle)
    {
        WebUtils.redirectToPage(cycle, "UserPrintLogs");
    }

    /**
     * @param bean
     * @return The CSS style name for an even or an odd table row.
     */
    public String getEvenOddClass(EvenOdd bean)
    {
        // Appends "Row" to the value EvenOdd gives for the next row, which alternates from one
        // call to the next.
        return bean.getNext() + "Row";
    }
}
