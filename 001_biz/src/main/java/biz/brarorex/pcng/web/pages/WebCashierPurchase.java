/*
 * Lets an operator debit priced items from a user's personal account or from a shared account.
 * Each render escapes the currency symbols for JavaScript and, when the row list is absent, builds
 * MAX_ITEMS blank rows. On submit, the CLEAR button resets the form; any other button runs
 * processDebit. processDebit validates the input, resolves the user and the account, and prices
 * each row from the configured items. It then checks that the balance allows the charge, creates
 * and processes the order, and logs it. Finally it hands off to the purchase receipt page. The row
 * list is kept as a page property between requests, and clearing sets it to null so the next
 * render rebuilds it.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.WebCashierItem;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.WebCashierOrderDetail;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.web.components.StringPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;
import com.papercut.server.lang.CurrencyFormatSymbols;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page for debiting purchased items from a user's or shared account.
 */
public abstract class WebCashierPurchase extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(WebCashierPurchase.class);

    public static final String PAGE_NAME = "WebCashierPurchase";

    /**
     * Number of item rows on the order form; rows whose item name stays blank are ignored when
     * debiting.
     */
    public static final int MAX_ITEMS = 50;

    public abstract String getUserName();

    public abstract @CheckForNull void setUserName(@Nullable String userName);

    public abstract String getSelectAccountType();

    public abstract void setSelectAccountType(String selectAccountType);

    public abstract AccountTypeEnum getSelectedPersonalAccount();

    public abstract void setSelectedPersonalAccount(AccountTypeEnum selectedPersonalAccount);

    public abstract String getSharedAccountName();

    public abstract @CheckForNull void setSharedAccountName(@Nullable String sharedAccountName);

    public abstract String getComment();

    public abstract void setComment(String comment);

    /**
     * List of item rows on the order form.
     */
    public abstract @CheckForNull List<PageWebCashierItemConfig> getItemList();

    public abstract void setItemList(@Nullable List<PageWebCashierItemConfig> itemOrderList);

    public abstract String getSelectedButton();

    public abstract AccountManager getAccountManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract MailManager getMailManager();

    public abstract UserManager getUserManager();

    public abstract WebCashierManager getWebCashierManager();

    /**
     * Currency symbols escaped for use inside single-quoted JavaScript strings; set during
     * rendering and read through getCurrencyFormatSymbols.
     */
    @Nullable
    private CurrencyFormatSymbols _currencyFormatSymbols;

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessWebCashierPurchaseSection);
    }

    public void pageBeginRender(PageEvent event) {
        // Symbols are escaped only during a normal render, not during the rewind phase of a form
        // submit.
        if (!getRequestCycle().isRewinding()) {
            // Escape single quotes
            this._currencyFormatSymbols = escapeCurrencyFormatSymbolsForSingleQuoteString(getCreditUtilities()
                    .getCurrencyFormatSymbols());
        }
        // A null list, on first render or after clearForm, is replaced by MAX_ITEMS rows, each
        // with a blank name, quantity 1 and cost 0.
        if (getItemList() == null) {
            List<PageWebCashierItemConfig> pageItems = Lists.newArrayListWithCapacity(MAX_ITEMS);
            for (int i = 0; i < MAX_ITEMS; i++) {
                pageItems.add(new PageWebCashierItemConfig("", 1, 0D));
            }
            setItemList(pageItems);
        }
    }

    /**
     * Only a selected button of exactly "CLEAR" resets the form; any other value, including null,
     * starts a debit.
     */
    public void formSubmit(IRequestCycle cycle) {
        if ("CLEAR".equals(getSelectedButton())) {
            clearForm();
        } else {
            processDebit();
        }
    }

    /**
     * The confirmation text is escaped for JavaScript so quotes in the message cannot end the
     * double-quoted string.
     */
    public String getClearConfirmJS() {
        return "return confirm(\"" + StringEscapeUtils.escapeJavaScript(getMessages().getMessage("clear-order")) + "\");";
    }

    public String getConfirmOverdraftMsg() {
        return StringEscapeUtils.escapeJavaScript(getMessage("confirm-overdraft"));
    }

    /**
     * The checks run in order, and each failure adds an error message and returns before any order
     * is created.
     */
    private void processDebit() {
        // Field validation errors from the form delegate stop the debit, and only the first error
        // is reported.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        if (StringUtils.isBlank(getUserName())) {
            addErrorMessage(getMessage("username-blank"));
            return;
        }

        // The entered text is first looked up as a username; if no user matches, it is tried as a
        // card number using the configured card regex.
        User usedByUser = getUserManager().getUser(getUserName());
        if (usedByUser == null) {
            usedByUser = getUserManager().getUserByCardNumberWithRegex(getUserName(), getCardRegEx());

            if (usedByUser == null) {
                addErrorMessage(format("user-not-exist", getUserName()));
                return;
            }
        }

        List<PageWebCashierItemConfig> pageWebCashierOrderDetailList = getItemList();

        // The row list lives in page state; a null here is reported as a session timeout.
        if (pageWebCashierOrderDetailList == null) {
            addErrorMessage("Session timed out, please try again.");
            return;
        }

        Account associatedWithAccount = null;
        if (getSelectAccountType().equals("PERSONAL")) {
            // The built-in account is used unless multiple personal accounts are enabled, in which
            // case the account of the selected type is looked up.
            associatedWithAccount = usedByUser.getBuiltInUserAccount();

            if (getAccountManager().isMultiplePersonalAccountsEnabled()) {
                associatedWithAccount = getAccountManager().getUserAccount(usedByUser.getUserName(),
                        getSelectedPersonalAccount());
            }
        } else if (getSelectAccountType().equals("SHARED")) {
            if (StringUtils.isBlank(getSharedAccountName())) {
                addErrorMessage(getMessage("shared-account-name-blank"));
                return;
            }

            // The shared account display name is split into two parts, which become the two name
            // arguments of the lookup.
            String[] splitName = Account.splitSharedAccountDisplayName(getSharedAccountName());
            associatedWithAccount = getAccountManager().getSharedAccountByName(
                    splitName[0],
                    splitName[1]);

            if (associatedWithAccount == null) {
                addErrorMessage(format("shared-account-does-not-exist", getSharedAccountName()));
                return;
            }

            // The user must be allowed to charge to the shared account, not just the operator.
            if (!getAccountManager().userCanChargeToAccount(usedByUser, associatedWithAccount)) {
                addErrorMessage(format("cannot-access-shared-account", getUserName(), getSharedAccountName()));
                return;
            }
        }

        // Prices come from the configured items, keyed by name, rather than from the cost
        // submitted with each row; if two items share a name, the later one wins.
        Map<String, Double> configuredItemCosts = new HashMap<>();
        for (WebCashierItem item : getWebCashierManager().getWebCashierItems()) {
            configuredItemCosts.put(item.getItemName(), item.getItemCost());
        }

        double total = 0;
        List<WebCashierOrderDetail> details = Lists.newArrayList();
        int numItemsSelected = 0;
        // For example, a row "Pen" with quantity 3 and configured cost 1.50 gets subtotal 4.50,
        // which is added to the total, and the row's cost is overwritten with 1.50.
        for (PageWebCashierItemConfig pageWebCashierOrderDetail : pageWebCashierOrderDetailList) {
            // skip rows where no item was picked.
            if (StringUtils.isBlank(pageWebCashierOrderDetail.getItemName())) {
                continue;
            }

            Double itemCost = configuredItemCosts.get(pageWebCashierOrderDetail.getItemName());
            if (itemCost == null) {
                addErrorMessage("Unknown item: " + pageWebCashierOrderDetail.getItemName());
                return;
            }

            int quantity = pageWebCashierOrderDetail.getQuantity();
            // A zero quantity passes this check and still counts as a selected item, with a
            // subtotal of 0.
            if (quantity < 0) {
                addErrorMessage("Invalid quantity for item: " + pageWebCashierOrderDetail.getItemName());
                return;
            }

            pageWebCashierOrderDetail.setItemCost(itemCost);
            double subTotal = quantity * itemCost;
            total += subTotal;
            details.add(new WebCashierOrderDetail(pageWebCashierOrderDetail.getItemName(), quantity, itemCost,
                    subTotal));

            numItemsSelected++;
        }

        List<Account> accounts = Lists.newArrayList(associatedWithAccount);
        // The total is passed as a negative adjustment because the debit lowers the account
        // balance.
        boolean allowBalanceAdjustment = getAccountManager().allowBalanceAdjustment(accounts, -total);

        if (!allowBalanceAdjustment) {
            addErrorMessage(format("cost-greater-than-credit", formatCost(total)));
            return;
        }

        // This check runs after the balance check; with no rows selected the total is 0.
        if (numItemsSelected == 0) {
            addErrorMessage(getMessage("atleast-one-item-selected"));
            return;
        }

        WebCashierOrder debitOrder;
        // Creating and processing the order share one try block, so any exception is logged and
        // shown as a generic error, with no application log entry and no redirect.
        try {
            debitOrder = WebCashierOrder.createOrderForDebit(
                    usedByUser,
                    associatedWithAccount,
                    getComment(),
                    getPaperCutVisit().getUserName(),
                    details);
            getWebCashierManager().processWebCashierOrder(debitOrder);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            addErrorMessage(getMessages().getMessage("unexpected-error"));
            return;
        }

        // Records the operator, the charged account as described for the receipt, the formatted
        // cost and the charged user in the application log.
        getApplicationLogManager().logInfo(
                this.getClass(),
                "WebCashierDeposit.completed-debit-order",
                new String[] {
                        getPaperCutVisit().getUserName(),
                        getWebCashierManager().getChargeToAccountForPurchaseReceipt(debitOrder),
                        getCreditUtilities().formatCost(debitOrder.getUsageCost(), getLocale()),
                        debitOrder.getUsedByUser().getUserName() });

        // Warn if receipts should be e-mailed but mail is not configured.
        if (getConfigManager().getBoolean("web-cashier.auto-email-receipt-users")
                && !getMailManager().isMailConfigured()) {
            addWarningMessage(getMessage("smtp-not-configured"));
        }

        // Passes the new order id and this page's name to the receipt page so it can return here
        // afterwards.
        WebCashierPurchaseReceipt page = (WebCashierPurchaseReceipt) getRequestCycle().getPage(
                "WebCashierPurchaseReceipt");
        page.leavePage(debitOrder.getId(), getRequestCycle().getPage().getPageName());
    }

    /**
     * Restores the defaults; setting the item list to null makes the next pageBeginRender rebuild
     * the blank rows.
     */
    private void clearForm() {
        logger.debug("Clearing form.");

        setUserName(null);
        setComment("");
        setSharedAccountName(null);
        setSelectedPersonalAccount(AccountTypeEnum.USER);
        setSelectAccountType("PERSONAL");
        setItemList(null);
    }

    /**
     * Returns the full name in parentheses, or an empty string when no username is set or no user
     * has that name; card numbers are not resolved here.
     */
    public String getFullName() {
        if (getUserName() != null && getUserManager().getUser(getUserName()) != null) {
            return "(" + getUserManager().getUser(getUserName()).getFullName() + ")";
        } else {
            return "";
        }
    }

    public boolean isDisplayAccountList() {
        return getConfigManager().getBoolean("multi-personal-accounts.enable");
    }

    public IPropertySelectionModel getAccountTypeModel() {
        return getAccountManager().getAccountTypeSelectionModel(false, getLocale());
    }

    public Boolean isEnableWebCashier() {
        return getWebCashierManager().isWebCashierEnabled();
    }

    /**
     * The configured instructions are sanitized before being rendered as HTML.
     */
    public String getPurchaseInstructions() {
        return WebUtils.sanitizeHtmlContent(getConfigManager().getString("web-cashier.purchase-instructions"));
    }

    /**
     * Gets a selection model of web cashier item names.
     */
    public IPropertySelectionModel getWebCashierItemModel() {
        return new StringPropertySelectionModel(getItemNames());
    }

    /**
     * The leading empty string is the "no item" choice that processDebit skips; getItemCostsCSV
     * adds a matching leading 0.0, so each position refers to the same item in both lists. Items
     * Pen 1.5 and Pad 2.0 give names "", "Pen", "Pad" and costs "0.0, 1.5, 2.0".
     */
    public List<String> getItemNames() {
        List<WebCashierItem> items = getWebCashierManager().getWebCashierItems();
        List<String> itemNameList = new ArrayList<String>(items.size() + 1);
        itemNameList.add("");
        for (WebCashierItem item : items) {
            itemNameList.add(item.getItemName());
        }
        return itemNameList;
    }

    /**
     * Joins the costs with ", " in the same order as getItemNames, including the leading 0.0 for
     * the blank choice.
     */
    public String getItemCostsCSV() {
        List<WebCashierItem> items = getWebCashierManager().getWebCashierItems();
        List<Double> itemCostList = new ArrayList<>(items.size() + 1);
        itemCostList.add(0.0);
        for (WebCashierItem item : items) {
            itemCostList.add(item.getItemCost());
        }
        return StringUtils.join(itemCostList, ", ");
    }

    /**
     * Used by processDebit when the entered name does not match a username.
     */
    public String getCardRegEx() {
        return getConfigManager().getString("auth.web-cashier-interface.card-id.card-regex");
    }

    public CurrencyFormatSymbols getCurrencyFormatSymbols() {
        return this._currencyFormatSymbols;
    }

    /**
     * See
     * {@link WebUtils#escapeForSingleQuotedJSString(java.lang.String)}.
     */
    protected CurrencyFormatSymbols escapeCurrencyFormatSymbolsForSingleQuoteString(CurrencyFormatSymbols cfs) {
        return new CurrencyFormatSymbols(
                WebUtils.escapeForSingleQuotedJSString(cfs.getGroupingSeparator()),
                WebUtils.escapeForSingleQuotedJSString(cfs.getDecimalSeparator()),
                cfs.getNumDecimalsCost(),
                cfs.getNumDecimalsCredit(),
                WebUtils.escapeForSingleQuotedJSString(cfs.getPositivePrefix()),
                WebUtils.escapeForSingleQuotedJSString(cfs.getNegativePrefix()),
                WebUtils.escapeForSingleQuotedJSString(cfs.getPositiveSuffix()),
                WebUtils.escapeForSingleQuotedJSString(cfs.getNegativeSuffix()));
    }

    /**
     * Mutable row bean bound to one form row; the subtotal is computed only in the constructor and
     * is not updated by the setters, while processDebit replaces the cost with the configured
     * price.
     */
    public static class PageWebCashierItemConfig {

        public PageWebCashierItemConfig(String itemName, int quantity, double itemCost) {
            setItemName(itemName);
            setQuantity(quantity);
            setItemCost(itemCost);
            setSubTotal(quantity * itemCost);
        }

        private String _itemName;

        private int _quantity;

        private double _itemCost;

        private double _subTotal;

        public String getItemName() {
            return _itemName;
        }

        public void setItemName(String itemName) {
            this._itemName = itemName;
        }

        public int getQuantity() {
            return _quantity;
        }

        public void setQuantity(int quantity) {
            this._quantity = quantity;
        }

        public double getItemCost() {
            return _itemCost;
        }

        public void setItemCost(double itemCost) {
            this._itemCost = itemCost;
        }

        public double getSubTotal() {
            return _subTotal;
        }

        public void setSubTotal(double subTotal) {
            this._subTotal = subTotal;
        }
    }
}
