/*
 * Records a cashier deposit. An operator enters a user name or card number, an amount, a payment
 * method and a comment, and each submit either clears the form or creates a credit order. The
 * payment method dropdown model is built from the web cashier manager on the first render and
 * reused while it is non-null. A credit passes input checks, then a user and account lookup, then
 * order creation and processing, then an application log entry, and finally hands the order id to
 * the receipt page.
 */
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

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebCashierDeposit extends BasePaperCutPage implements PageRenderListener
{

    private static final Logger logger = LoggerFactory.getLogger(WebCashierDeposit.class);
    public static final String PAGE_NAME = "WebCashierDeposit";
    
    /**
     * The text the operator entered. It is tried first as a user name and then as a card number,
     * and clearForm sets it to null.
     */
    @CheckForNull
    public abstract String getUserName();
    public abstract void setUserName(@Nullable String userName);
    
    /**
     * processCredit rejects zero and negative amounts; clearForm resets the amount to 0.
     */
    public abstract double getAmount();
    public abstract void setAmount(double amount);

    public abstract String getComment();
    public abstract void setComment(String comment);
    
    @CheckForNull
    public abstract IPropertySelectionModel getPaymentMethodModel();
    public abstract void setPaymentMethodModel(IPropertySelectionModel model);
    
    public abstract String getSelectedPaymentMethod();
    public abstract void setSelectedPaymentMethod(String selectedPaymentMethod);
    
    /**
     * Value of the button that submitted the form; only CLEAR is handled differently.
     */
    public abstract String getSelectedButton();
    
    public abstract AccountManager getAccountManager();
    public abstract ApplicationLogManager getApplicationLogManager();
    public abstract MailManager getMailManager();
    public abstract UserManager getUserManager();
    public abstract WebCashierManager getWebCashierManager();
    
    @Override
    public AccessRightList getPageAccessRights()
    {
        return new AccessRightList(AccessRight.CanAccessWebCashierDepositSection);
    }
    
    @Override
    public void pageBeginRender(PageEvent event)
    {
        // The model is built only while it is null, so later renders reuse the same list of
        // methods.
        if (getPaymentMethodModel() == null)
        {
            List<String> paymentMethods = getWebCashierManager().getWebCashierPaymentMethods();
            String[] paymentMethodArray = paymentMethods.toArray(new String[]{});
            IPropertySelectionModel model = new StringPropertySelectionModel(paymentMethodArray);
            setPaymentMethodModel(model);
        }
    }

    @Override
    public void pageValidate(PageEvent event)
    {
        super.pageValidate(event);
        
        // A disabled feature is only logged here; this method does not redirect.
        if (!isEnableWebCashier())
        {
            logger.info("Attempt to access Web Cashier page when feature is disabled.");
        }
    }
    
    public Boolean isEnableWebCashier()
    {
        return getWebCashierManager().isWebCashierEnabled();
    }
    
    public void formSubmit(IRequestCycle cycle)
    {
        // Any other button value, including null, runs the credit.
        if ("CLEAR".equals(getSelectedButton()))
        {
           clearForm();
        }
        else
        {
            processCredit();
        }
    }
    
    private void processCredit()
    {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        // Field validation errors are checked before the user name and amount checks.
        if (delegate.getHasErrors())
        {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }
        
        if (StringUtils.isBlank(getUserName()))
        {
            addErrorMessage(getMessage("username-blank"));
            return;
        }
        
        // Zero is rejected along with negative amounts, so an entry of 0.00 gets the
        // amount-greater-than-zero message.
        if (getAmount() <= 0)
        {
            addErrorMessage(getMessage("amount-greater-than-zero"));
            return;
        }
        
        User usedByUser = getUserManager().getUser(getUserName());
        if (usedByUser == null)
        {
            // If null then try to find by card number with regex
            usedByUser = getUserManager().getUserByCardNumberWithRegex(getUserName(),
                    getCardRegEx());
            // The card search uses the regex from getCardRegEx, and the error message repeats the
            // entered text.
            if (usedByUser == null)
            {
                addErrorMessage(format("user-not-exist", getUserName()));
                return;
            }
        }
        
        // The credit goes to the user's built-in account by default. With multiple personal
        // accounts enabled, it goes to the user's account of the type configured for other
        // payments.
        Account associatedWithAccount = usedByUser.getBuiltInUserAccount();
        
        if (getAccountManager().isMultiplePersonalAccountsEnabled())
        {
            associatedWithAccount = getAccountManager().getUserAccount(usedByUser, getAccountManager().getUserAccountTypeForOtherPayments());
        }
        
        WebCashierOrder creditOrder;
        try
        {
            // The operator's user name from the visit is passed last, separate from the user being
            // credited.
            creditOrder = WebCashierOrder.createOrderForCredit(usedByUser, 
                    getAmount(), getSelectedPaymentMethod(), associatedWithAccount, getComment(), 
                    getPaperCutVisit().getUserName());
            
            getWebCashierManager().processWebCashierOrder(creditOrder);
                    
            logger.debug("Web Cashier - Added credit of {} to user: {}", getAmount(),
                    getUserName());
        }
        catch (Exception e)
        {
            logger.error(e.toString(), e);
            // Any failure while creating or processing the order shows a generic error and stops
            // before the log entry and the receipt.
            addErrorMessage(getMessages().getMessage("unexpected-error"));
            return;
        }
        
        // The order's usage cost is negated before formatting, so a usage cost of -5.00 appears as
        // 5.00 in the log message.
        getApplicationLogManager().logInfo(this.getClass(), "WebCashierDeposit.completed-credit-order", 
                new String[] {
                getPaperCutVisit().getUserName(), creditOrder.getUsedByUser().getUserName(),
                getCreditUtilities().formatCost(-creditOrder.getUsageCost(), getLocale()) });
        
        // Warn if receipts should be emailed to users but SMTP is not configured.
        if (getConfigManager().getBoolean("web-cashier.auto-email-receipt-users")
                && !getMailManager().isMailConfigured())
        {
            addWarningMessage(getMessage("smtp-not-configured"));
        }

        WebCashierDepositReceipt page = (WebCashierDepositReceipt) getRequestCycle().getPage(
                "WebCashierDepositReceipt");
        // The receipt page receives the order id together with the name of the current page.
        page.leavePage(creditOrder.getId(), getRequestCycle().getPage().getPageName());
        
    }
    
    private void clearForm()
    {
        logger.debug("Clearing form.");
        
        // Resets the entry fields but keeps the payment method model. With no payment methods, the
        // selected method keeps its old value.
        setUserName(null);
        setAmount(0);
        setComment("");
        List<String> paymentMethods = getWebCashierManager().getWebCashierPaymentMethods();
        if (!paymentMethods.isEmpty())
        {
            setSelectedPaymentMethod(paymentMethods.getFirst());
        }
    }
    
    public String getFullName()
    {
        // An unknown or empty name gives an empty string; a known user is shown as their full name
        // in parentheses, for example (Jane Smith).
        if (getUserName() != null && getUserManager().getUser(getUserName()) != null)
        {
            return "(" + getUserManager().getUser(getUserName()).getFullName() + ")";
        }
        return "";
    }
    
    public String getClearConfirmJS()
    {
        // confirm returns false when cancelled, and the script returns that value.
        return "return confirm(\"" + getMessages().getMessage("clear-order") + "\");";
    }
    
    public Boolean getPaymentMethodsExist()
    {
        return !getWebCashierManager().getWebCashierPaymentMethods().isEmpty();
    }
    
    public String getDepositInstructions()
    {
        return getConfigManager().getString("web-cashier.deposit-instructions");
    }

    public String getCardRegEx()
    {
        return getConfigManager().getString("auth.web-cashier-interface.card-id.card-regex");
    }
}
