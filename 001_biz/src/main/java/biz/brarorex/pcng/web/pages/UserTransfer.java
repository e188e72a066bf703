/*
 * Lets a signed-in user move credit to another user. Rendering stamps the page with the session's
 * unique ID. doTransfer checks validation and that ID, then runs the transfer under per-user
 * account locks in a new transaction and maps the response to a status or error message.
 * Validation redirects to the summary page when transfers are off, and otherwise applies the
 * configured limit-group check. Balance getters re-read the user from the user manager on every
 * call.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.TransactionHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserTransfer extends BasePaperCutPage implements PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(UserTransfer.class);

	public abstract UserManager getUserManager();

	public abstract AccountManager getAccountManager();

	public abstract TransactionHelper getTransactionHelper();

	public abstract double getTransferAmount();

	public abstract void setTransferAmount(double transferAmount);

	public abstract String getToUsername();

	public abstract void setToUsername(String toUsername);

	public abstract String getComment();

	public abstract void setComment(String comment);

	public abstract void setUniqueID(String uniqueID);

	public abstract String getUniqueID();

	/**
	 * The unique ID is reset only on a normal render, so during a rewind the submitted value is
	 * not overwritten before doTransfer compares it with the session's.
	 */
	@Override
	public void pageBeginRender(PageEvent event) {
		if (!getRequestCycle().isRewinding()) {
			setUniqueID(getPaperCutVisit().getSessionUniqueID());
		}
	}

	public String getUserName() {
		return ((Visit)getVisit()).getUserName();
	}

	public String getTotalBalance() {
		User u = getUserManager().getUser(getUserName());
		return formatBalance(getAccountManager().getTotalUserBalance(u));
	}
	
	/**
	 * Reports only the balance of the account type used for transfers, while getTotalBalance
	 * reports the user's total across accounts.
	 */
	public String getAvailableFunds() {
		User u = getUserManager().getUser(getUserName());
		return formatBalance(getAccountManager().getUserAccount(
				u, getAccountManager().getUserAccountTypeForTransfers()).getBalance());
	}

	public String getAccountToUseForTransfer() {
		return getAccountManager().getUserAccountName(getAccountManager().getUserAccountTypeForTransfers());
	}

	public boolean isDisplayIndividualAccountBalance() {
		return getAccountManager().isMultiplePersonalAccountsEnabled();
	}

	public double getMinimumTransferAmount() {
		return getConfigManager().getDouble("user.transfers.min-amount");
	}

	public double getMaximumTransferAmount() {
		return getConfigManager().getDouble("user.transfers.max-amount");
	}

	public boolean isDisplayCommentField() {
		return getConfigManager().getBoolean("user.transfers.enable-comments");
	}

	public void doTransfer(IRequestCycle cycle) {
		ValidationDelegate delegate = (ValidationDelegate)getBeans().getBean("delegate");

		// Any field validation error stops the transfer, and only the first error is shown.
		if (delegate.getHasErrors()) {
			addErrorMessage(delegate.getFirstError().toString());
			return;
		}

		// A stored ID that differs from the session's current unique ID rejects the submission
		// before any funds move.
		if (!StringUtils.equals(getPaperCutVisit().getSessionUniqueID(), getUniqueID())) {
			addErrorMessage("Invalid attempt to transfer funds.");
			return;
		}

		String transComment = getComment();
		// A blank comment is replaced by the localised "no-comment" text, which is then placed,
		// with both user names, into the transaction comment.
		if (StringUtils.isBlank(transComment)) {
			transComment = getMessages().getMessage("no-comment");
		}

		final String comment = Messages.getString(getClass(), null, "UserTransfer.COMMENT",
				new String[]{getUserName(), getToUsername(), transComment});

		UserManager.TransferRequestResponse response;

		// Lock the two accounts being transacted on in a consistent order.
		Pair<String, String> lockUsernames = getUserName().compareTo(getToUsername()) < 0
				? Pair.from(getUserName(), getToUsername())
				: Pair.from(getToUsername(), getUserName());


		// Taking the lower name's lock first means two opposite transfers between the same users
		// wait on the same first lock instead of each holding one; a transfer from "bob" to "amy"
		// locks "amy", then "bob".
		response = ServiceLocks.runWithLock(
				ServiceLocks.LockType.ModifyAccount, lockUsernames.get0(),
				() -> {
					return ServiceLocks.runWithLock(
							ServiceLocks.LockType.ModifyAccount, lockUsernames.get1(),
							() -> {
								// Clear cached session objects before running the transfer.
								getUserManager().clearSession();

								// The transfer runs in its own new transaction and returns while
								// both account locks are still held.
								return getTransactionHelper().runInNewTransaction((TransactionHelper.InTxnRunnable<UserManager.TransferRequestResponse>)
										() -> getUserManager().transfer(getUserName(), getToUsername(), getTransferAmount(), comment));
							}
					);
				}
		);

		// On success the comment, recipient and amount are cleared so the form shows empty. Each
		// known failure gets its own message, and any unrecognised response throws.
		if (response == UserManager.TransferRequestResponse.SUCCESS) {
			addStatusMessage(getMessage("SUCCESS"));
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
			throw new RuntimeException("Unknown response from UserManager.transfer");
		}
	}

	@Override
	public void pageValidate(PageEvent event) {
		super.pageValidate(event);

		// Disabled transfers redirect to the summary page; otherwise the limit-group switch and
		// group name are checked, with the summary page as the redirect target.
		if (!getConfigManager().getBoolean("user.transfers.enable")) {
			logger.debug("Trying to access user transfer page when transfers are not enabled.");
			WebUtils.redirectToPage(event.getRequestCycle(), UserSummary.PAGE_NAME);
		} else {
			pageValidateLimitGroup(event,
					getConfigManager().getBoolean("user.transfers.enable-limit-group"),
					getConfigManager().getString("user.transfers.limit-group"),
					UserSummary.PAGE_NAME);
		}
	}

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	/**
	 * Unlike the summary page, this handles a missing user: when no user is found or the full name
	 * is blank, only the user name is returned.
	 */
	public String getUserDisplayName() {
		String displayName = getUserName();
		String fullName = null;

		User u = getUserManager().getUser(getUserName());
		if (u != null) {
			fullName = u.getFullName();
		}

		if (StringUtils.isNotBlank(fullName)) {
			displayName = displayName + " (" + fullName + ")";
		}

		return displayName;
	}
}
