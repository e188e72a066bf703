package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebCashierManager;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

@DefaultAnnotation(Nonnull.class)
public abstract class WebCashierDeposit extends BasePaperCutPage implements PageRenderListener {

	private static final Log logger = LogFactory.getLog(WebCashierDeposit.class);

	public static final String PAGE_NAME = "WebCashierDeposit";

	/**
	 * The user name as entered by the user in the form. It may be the card number or username.
	 *
	 * @return The entered user name or card number, or null if not entered.
	 */
	@CheckForNull
	public abstract String getUserName();

	public abstract void setUserName(@Nullable String userName);

	public abstract double getAmount();

	public abstract void setAmount(double amount);

	public abstract String getComment();

	public abstract void setComment(String comment);

	@CheckForNull
	public abstract IPropertySelectionModel getPaymentMethodModel();

	public abstract void setPaymentMethodModel(IPropertySelectionModel paymentMethodModel);

	public abstract String getSelectedPaymentMethod();

	public abstract void setSelectedPaymentMethod(String selectedPaymentMethod);

	public abstract String getSelectedButton();

	public abstract AccountManager getAccountManager();

	public abstract ApplicationLogManager getApplicationLogManager();

	public abstract MailManager getMailManager();

	public abstract UserManager getUserManager();

	public abstract WebCashierManager getWebCashierManager();

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessWebCashierDepositSection);
	}

	public void pageBeginRender(PageEvent event) {
		// load payment methods
		if (getPaymentMethodModel() == null) {
			List<String> paymentMethods = getWebCashierManager().getWebCashierPaymentMethods();
			String[] paymentMethodArray = paymentMethods.toArray(new String[paymentMethods.size()]);
			IPropertySelectionModel model = new StringPropertySelectionModel(paymentMethodArray);
			setPaymentMethodModel(model);
		}
	}

	@Override
	public void pageValidate(PageEvent event) {
		super.pageValidate(event);

		// check if Web Cashier is enabled
		if (!isEnableWebCashier()) {
			logger.info("Attempt to access Web Cashier page when feature is disabled.");
			return;
		}

	}

	/**
	 * @return <code>true</code> if Web Cashier is enabled.
	 */
	public Boolean isEnableWebCashier() {
		return getWebCashierManager().isWebCashierEnabled();
	}

	public void formSubmit(IRequestCycle cycle) {

		if ("CLEAR".equals(getSelectedButton())) {
			// clear button clicked - clear the form
			clearForm();
		} else {
			// save/credit button clicked
			processCredit();
		}
	}

	private void processCredit() {
		WebCashierOrder creditOrder = null;

		// Check form errors using the validation delegate bean
		ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
		if (delegate.getHasErrors()) {
			addErrorMessage(delegate.getFirstError().toString());
			return;
		}

		// check user name is not blank
		if (StringUtils.isBlank(getUserName())) {
			addErrorMessage(getMessage("username-blank"));
			return;
		}

		// Zero is rejected too, and clearForm resets the amount to zero. A cleared form cannot be
		// submitted as a credit.
		if (getAmount() <= 0) {
			addErrorMessage(getMessage("amount-greater-than-zero"));
			return;
		}

		// check that a user account exists
		User usedByUser = getUserManager().getUser(getUserName());
		if (usedByUser == null) {
			usedByUser = getUserManager().getUserByCardNumber(getUserName());
			if (usedByUser == null) {
				addErrorMessage(format("user-not-exist", getUserName()));
				return;
			}
		}

		Account associatedWithAccount = usedByUser.getBuiltInUserAccount();
		// With multiple personal accounts enabled, the deposit goes to the "other payments"
		// account instead of the built-in account.
		if (getAccountManager().isMultiplePersonalAccountsEnabled()) {
			// override account association, money goes into "other payments" account
			associatedWithAccount = getAccountManager().getUserAccount(usedByUser,
					getAccountManager().getUserAccountTypeForOtherPayments());
		}

		// create deposit
		try {
			creditOrder = WebCashierOrder.createOrderForCredit(usedByUser, getAmount(), getSelectedPaymentMethod(),
					associatedWithAccount, getComment(), getPaperCutVisit().getUserName());

			getWebCashierManager().processWebCashierOrder(creditOrder);

			logger.debug("Web Cashier - Added credit of " + getAmount() + " to user: " + getUserName());
		} catch (Exception e) {
			logger.error(e);
			addErrorMessage(getMessages().getMessage("unexpected-error"));
			return;
		}

		// Log the transaction.
		getApplicationLogManager().logInfo(
				this.getClass(),
				"WebCashierDeposit.completed-credit-order",
				new String[] { getPaperCutVisit().getUserName(), creditOrder.getUsedByUser().getUserName(),
						getCreditUtilities().formatCost(-creditOrder.getUsageCost(), getLocale()) });

		// check if the SMTP is not configured when we expect the configuration
		// later (e.g. by email receipt feature)
		if (getConfigManager().getBoolean("web-cashier.auto-email-receipt-users")
				&& !getMailManager().isMailConfigured()) {
			addWarningMessage(getMessage("smtp-not-configured"));
		}

		// Launch new page to display order
		WebCashierDepositReceipt page = (WebCashierDepositReceipt) getRequestCycle().getPage(
				"WebCashierDepositReceipt");

		// pass transaction id and return URL to new page
		page.leavePage(creditOrder.getId(), getRequestCycle().getPage().getPageName());
	}

	private void clearForm() {
		logger.debug("Clearing form.");
		setUserName(null);
		setAmount(0);
		setComment("");
		List<String> paymentMethods = getWebCashierManager().getWebCashierPaymentMethods();
		// With no payment methods configured, the previous selection is left unchanged.
		if (paymentMethods.size() > 0) {
			setSelectedPaymentMethod(paymentMethods.get(0));
		}
	}

	/**
	 * Helper function to get the full name of a user.
	 *
	 * @return The full name or an empty string if no name is available. The value returned is wrapped in brackets.
	 */
	public String getFullName() {
		// The lookup is by user name only, so a card number entered in the field yields an empty
		// string.
		if (getUserName() != null && getUserManager().getUser(getUserName()) != null) {
			return "(" + getUserManager().getUser(getUserName()).getFullName() + ")";
		}

		return "";
	}

	public String getClearConfirmJS() {
		return "return confirm(\"" + getMessages().getMessage("clear-order") + "\");";
	}

	/**
	 * Payment methods available.
	 *
	 * @return True if payment methods exist else false to indicate that Web Cashier is not enabled/configured.
	 */
	public Boolean getPaymentMethodsExist() {
		return getWebCashierManager().getWebCashierPaymentMethods().size() > 0;
	}

	public String getDepositInstructions() {
		return getConfigManager().getString("web-cashier.deposit-instructions");
	}

}
