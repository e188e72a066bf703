/*
 * Lets a registered user move credit to another user while "user.transfers.enable" is set. Each
 * render outside a rewind copies the session's unique ID into a page property. doTransfer goes
 * ahead only when that property still equals the session's ID. It then builds a localized comment,
 * asks the user manager to transfer, and turns each response code into a status or error message.
 * Validation sends the user to UserSummary when transfers are off.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.event.PageValidateListener;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class UserTransfer extends BasePaperCutPage implements
		PageValidateListener, PageRenderListener {

	private static final Log logger = LogFactory.getLog(UserTransfer.class);
	
	public abstract UserManager getUserManager();

	public abstract double getTransferAmount();

	public abstract void setTransferAmount(double transferAmount);

	public abstract String getToUsername();

	public abstract void setToUsername(String toUsername);

	public abstract String getComment();

	public abstract void setComment(String comment);

	public abstract void setUniqueID(String uniqueID);

	public abstract String getUniqueID();
	
	public void pageBeginRender(PageEvent event) {
		// This is done only outside a rewind. As a result, the value that doTransfer compares is
		// the one set when the form was rendered, not one set while the submission is being
		// handled.
		if(!getRequestCycle().isRewinding()) setUniqueID(getPaperCutVisit().getSessionUniqueID());
	}

	public String getUserName() {
		return ((Visit) getVisit()).getUserName();
	}

	public String getAvailableFunds() {
		// The user is looked up again on each call, and only the built-in account's balance is
		// formatted.
		User user = getUserManager().getUser(getUserName());
		return formatBalance(user.getBuiltInUserAccount().getBalance());
	}

	public double getMinimumTransferAmount() {
		// The minimum and maximum are only read here. doTransfer itself never compares the amount
		// with them.
		return getConfigManager().getDouble("user.transfers.min-amount");
	}

	public double getMaximumTransferAmount() {
		return getConfigManager().getDouble("user.transfers.max-amount");
	}

	public boolean isDisplayCommentField() {
		return getConfigManager().getBoolean("user.transfers.enable-comments");
	}

	/**
	 * Initiate a transfer of funds.
	 */
	public void doTransfer(IRequestCycle cycle) {
		final ValidationDelegate delegate = (ValidationDelegate) getBeans()
				.getBean("delegate");
		// A validator error stops the transfer before any other check runs, and only the first
		// error is reported.
		if (delegate.getHasErrors()) {
			addErrorMessage(delegate.getFirstError().toString());
			return;
		}
		
		// Perform the transfer ONLY IF the unique-id matches to avoid duplicate
		// transfers.
		if (!StringUtils.equals(getPaperCutVisit().getSessionUniqueID(),
				getUniqueID())) {
			addErrorMessage("Invalid attempt to transfer funds.");
			return;
		}

		String transComment = getComment();
		// Whitespace-only comments count as blank too, and they are replaced by the localized
		// "no-comment" text.
		if (StringUtils.isBlank(transComment)) transComment = getMessages().getMessage("no-comment");
		
		// The template's arguments are, in order, the sender's name, the recipient's name and the
		// comment text.
		String comment = Messages.getString(getClass(), null, "UserTransfer.COMMENT", new String[] {
				getUserName(),
				getToUsername(),
				transComment
		});

		UserManager.TransferRequestResponse response = getUserManager().transfer(
				getUserName(), getToUsername(), getTransferAmount(), comment);
		if (response == UserManager.TransferRequestResponse.SUCCESS) {
			addStatusMessage(getMessage("SUCCESS"));
			// Only on success are the fields cleared, so a failed attempt keeps the entered values
			// for correction.
			setComment("");
			setToUsername("");
			setTransferAmount(0);
		} else if (response == UserManager.TransferRequestResponse.INSUFFICIENT_CREDIT) {
			addErrorMessage(getMessage("INSUFFICIENT_CREDIT"));
		} else if (response == UserManager.TransferRequestResponse.UNKNOWN_USER) {
			addErrorMessage(format("UNKNOWN_USER", getToUsername()));
		} else if (response == UserManager.TransferRequestResponse.INVALID_AMOUNT) {
			addErrorMessage(getMessage("INVALID_AMOUNT"));
		} else if (response == UserManager.TransferRequestResponse.TRANSFER_TO_SELF) {
			addErrorMessage(getMessage("TRANSFER_TO_SELF"));
		} else if (response == UserManager.TransferRequestResponse.DISALLOWED_GROUP) {
			addErrorMessage(getMessage("DISALLOWED_GROUP"));
		} else {
			// Any response not handled above, including null, ends the request with an exception
			// instead of a message.
			throw new RuntimeException("Unknown response from UserManager.transfer");
		}
	}

	/**
	 * If the transfer functionality is disabled, then redirect back to the
	 * summary page.
	 */
	public void pageValidate(PageEvent event) {
		super.pageValidate(event);
		if (!getConfigManager().getBoolean("user.transfers.enable")) {
			logger.debug("Trying to access user transfer page when transfers are not enabled.");
			WebUtils.redirectToPage(event.getRequestCycle(),
					"UserSummary");
		}
	}

	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	/**
	 * The full name is added in parentheses only when the user is found and the full name is not
	 * blank. For example, "user1" becomes "user1 (Example User)"; otherwise the bare user name is
	 * returned.
	 */
	public String getUserDisplayName() {

		final String userName = getUserName();
		String displayName = userName;
		String fullName = null;
		User user = getUserManager().getUser(userName);
		if (user != null) fullName = user.getFullName();
		if(StringUtils.isNotBlank(fullName)) {
			displayName += " ("+fullName+")";
		}
		return displayName;
	}
}
