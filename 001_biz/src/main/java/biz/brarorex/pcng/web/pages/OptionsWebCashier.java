/*
 * Backs the administration page for Web Cashier settings. On each non-rewind render it reads the
 * instruction texts, receipt headers, payment methods and auto-email flag from the ConfigManager
 * into page properties, writing built-in message defaults back to config where a value is missing.
 * Form submission either returns to the general options page or writes those properties back to
 * config, logging any payment-method change. Separate listeners add and delete sellable items
 * through WebCashierManager, and the add-item dialog reports its errors through the validation
 * delegate. An inner table model pages the item list straight from WebCashierManager.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.WebCashierItem;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays details of the Web Cashier feature.
 */
public abstract class OptionsWebCashier extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(OptionsWebCashier.class);

    public static final String PAGE_NAME = "OptionsWebCashier";

    /**
     * One table model per page object; it reads through the page's WebCashierManager on every call
     * and keeps no item data of its own beyond a cached row count.
     */
    private final IBasicTableModel _tableModel = new WebCashierItemListTableModel();

    public abstract String getPurchaseInstructions();

    public abstract void setPurchaseInstructions(String purchaseInstructions);

    public abstract String getDepositInstructions();

    public abstract void setDepositInstructions(String depositInstructions);

    public abstract String getPurchaseReceiptHeader();

    public abstract void setPurchaseReceiptHeader(String purchaseReceiptHeader);

    public abstract String getDepositReceiptHeader();

    public abstract void setDepositReceiptHeader(String depositReceiptHeader);

    public abstract String getPaymentMethods();

    public abstract void setPaymentMethods(String paymentMethods);

    public abstract boolean getEnableAutoEmailReceipt();

    public abstract void setEnableAutoEmailReceipt(boolean enableAutoEmailReceipt);

    /**
     * Holds which submit button was pressed; formSubmit acts only on "CANCEL" and "APPLY".
     */
    public abstract String getSelectedButton();

    // bound to the "add item" dialog form component
    public abstract String getItemName();

    public abstract void setItemName(String itemName);

    public abstract double getItemCost();

    public abstract void setItemCost(double itemCost);

    /**
     * Flags a failed add-item attempt; addItem sets it both when field validation fails and when
     * the name is already taken.
     */
    public abstract void setHasErrorsInDialog(boolean b);


    public abstract ApplicationLogManager getApplicationLogManager();
    public abstract MailManager getMailManager();
    public abstract WebCashierManager getWebCashierManager();

    /**
     * @see biz.brarorex.pcng.web.pages.BasePaperCutPage#getPageAccessRights()
     */
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessOptionsSection);
    }

    public void activate(IRequestCycle cycle) {
        cycle.activate(this);
    }

    /**
     * @see org.apache.tapestry.event.PageRenderListener#pageBeginRender(org.apache.tapestry.event.PageEvent)
     */
    public void pageBeginRender(PageEvent event) {
        // Config is read, and defaults written, only when the page is rendered, not when a
        // submitted form is being rewound.
        if (!event.getRequestCycle().isRewinding()) {
            ConfigManager cm = getConfigManager();
            String purchaseInstructions = cm.getString("web-cashier.purchase-instructions");
            String purchaseReceiptHeader = cm.getString("web-cashier.purchase-receipt-header");
            String depositInstructions = cm.getString("web-cashier.deposit-instructions");
            String depositReceiptHeader = cm.getString("web-cashier.deposit-receipt-header");
            String paymentMethods = cm.getString("web-cashier.payment-methods");

            // populate field and set up defaults if needed
            if (StringUtils.isEmpty(purchaseInstructions)) {
                purchaseInstructions = getMessage("purchase-instructions-default");
                cm.setString("web-cashier.purchase-instructions", purchaseInstructions);
            }
            if (StringUtils.isEmpty(purchaseReceiptHeader)) {
                purchaseReceiptHeader = getMessage("purchase-receipt-header-default");
                cm.setString("web-cashier.purchase-receipt-header", purchaseReceiptHeader);
            }
            if (StringUtils.isEmpty(depositInstructions)) {
                depositInstructions = getMessage("deposit-instructions-default");
                cm.setString("web-cashier.deposit-instructions", depositInstructions);
            }
            if (StringUtils.isEmpty(depositReceiptHeader)) {
                depositReceiptHeader = getMessage("deposit-receipt-header-default");
                cm.setString("web-cashier.deposit-receipt-header", depositReceiptHeader);
            }
            // Payment methods are replaced only when the stored value is exactly "default"; an
            // empty value is kept as it is.
            if ("default".equals(paymentMethods)) {
                paymentMethods = getMessage("payment-methods-default");
                cm.setString("web-cashier.payment-methods", paymentMethods);
            }

            setPurchaseInstructions(purchaseInstructions);
            setPurchaseReceiptHeader(purchaseReceiptHeader);
            // Only the deposit texts go through sanitizeHtmlContent before binding; APPLY later
            // saves whatever is bound, so the sanitized form is what gets stored for them.
            setDepositInstructions(WebUtils.sanitizeHtmlContent(depositInstructions));
            setDepositReceiptHeader(WebUtils.sanitizeHtmlContent(depositReceiptHeader));
            setPaymentMethods(paymentMethods);
            // The auto-email flag reads as false when it has never been set.
            setEnableAutoEmailReceipt(cm.getBoolean("web-cashier.auto-email-receipt-users", false));

            // Warns, without changing the flag, when receipts are to be emailed but no mail server
            // is configured.
            if (getEnableAutoEmailReceipt() && !getMailManager().isMailConfigured()) {
                addWarningMessage(getMessage("smtp-not-configured"));
            }
        }
    }

    /**
     * Code to be executed when the form is submitted.
     *
     * @param cycle
     *            The IRequestCycle
     */
    public void formSubmit(IRequestCycle cycle) {
        // Validation errors are checked before the button is looked at, so invalid input blocks
        // even CANCEL.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }
        String selectedButton = getSelectedButton();

        if ("CANCEL".equals(selectedButton)) {
            logger.debug("Cancel pressed, returning to Options page.");
            cycle.activate("OptionsGeneral");
            return;
        }

        // Any button value other than CANCEL or APPLY falls through and does nothing.
        if ( "APPLY".equals(selectedButton)) {
            logger.debug("Applying settings.");
            ConfigManager cm = getConfigManager();

            cm.setString("web-cashier.purchase-instructions", getPurchaseInstructions());
            cm.setString("web-cashier.deposit-instructions", getDepositInstructions());
            cm.setString("web-cashier.deposit-receipt-header", getDepositReceiptHeader());
            cm.setString("web-cashier.purchase-receipt-header", getPurchaseReceiptHeader());

            // The submitted text is split with csvToList and rejoined with commas, and that joined
            // form is both compared and saved. The comparison ignores case: if csvToList keeps
            // entries as given, submitting "Cash,Card" over a stored "cash,card" writes no log
            // entry but still saves the new casing.
            List<String> paymentMethods = biz.brarorex.pcng.util.StringUtils.csvToList(getPaymentMethods());
            if (!StringUtils.join(paymentMethods, ",").equalsIgnoreCase(cm.getString("web-cashier.payment-methods"))) {
                getApplicationLogManager().logInfo(
                        getClass(),
                        "OptionsWebCashier.updated-payment-methods",
                        new String[] { getPaperCutVisit().getUserName(), StringUtils.join(paymentMethods, ",") });
            }
            cm.setString("web-cashier.payment-methods", StringUtils.join(paymentMethods, ","));
            cm.setBoolean("web-cashier.auto-email-receipt-users", getEnableAutoEmailReceipt());
            // Stays on this page after saving; only CANCEL navigates away.
            addStatusMessage(getMessages().getMessage("save-success"));
            return;
        }
    }

    /**
     * Deletes the clicked on Web Cashier item.
     * @param cycle The IRequestCycle
     */
    public void deleteItem(IRequestCycle cycle) {
        // The item id arrives as the first service parameter and must be a Long; the cast and
        // unboxing fail on anything else.
        final long itemId = (Long) cycle.getServiceParameters()[0];
        logger.debug("Deleting Web Cashier item with id: {}", itemId);
        // Looking the item up by id first turns a stale link into an error message; the delete
        // itself goes by the item's name, which is kept for the status message and audit entry.
        final WebCashierItem item = getWebCashierManager().getWebCashierItemById(itemId);
        if (item == null) {
            addErrorMessage("Item may already have been deleted.  Please try again.");
            return;
        }
        final String itemName = item.getItemName();
        getWebCashierManager().deleteWebCashierItem(itemName);
        addStatusMessage(format("delete-item", itemName));
        getApplicationLogManager().logInfo(getClass(),
                "OptionsWebCashier.deleted-item",
                new String[] { getPaperCutVisit().getUserName(),
                               itemName });
    }

    /**
     * Adds a new Web Cashier item.
     * @param cycle The IRequestCycle
     */
    public void addItem(IRequestCycle cycle) {
        logger.debug("Adding new Web Cashier item. Name = {}, cost = {}", getItemName(), getItemCost());

        // Errors the delegate has already recorded for the dialog fields mark the dialog as failed
        // and stop the add.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            setHasErrorsInDialog(true);
            return;
        }

        // A blank name ends the action without adding anything or recording an error.
        if (StringUtils.isBlank(getItemName())) {
            return;
        }
        // Names must be unique: an existing item with this name records a CONSISTENCY error
        // against the itemName component and nothing is added.
        if (getWebCashierManager().getWebCashierItemByName(getItemName()) != null) {
            delegate.setFormComponent((IFormComponent) getComponent("itemName"));
            delegate.record(format("item-already-exists", getItemName()), ValidationConstraint.CONSISTENCY);
            setHasErrorsInDialog(true);
            return;
        }

        getWebCashierManager().addNewWebCashierItem(getItemName(), getItemCost());
        addStatusMessage(format("added-new-item", getItemName()));

        getApplicationLogManager().logInfo(
                getClass(),
                "OptionsWebCashier.added-new-item",
                new String[] { getPaperCutVisit().getUserName(), getItemName() });

        // The dialog fields are cleared only after a successful add, so a failed attempt keeps
        // what the user typed.
        setItemCost(0);
        setItemName("");
    }

    private String getWebCashierLoginURL() {
        final HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
        // Built from the current request's scheme, server name and port, always including the
        // port, then the WebCashier login suffix, so it reflects how the administrator reached
        // this page.
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                   + "/" + LoginType.WebCashier.getLoginURLSuffix();
    }

    /**
     * the web cashier description including the direct login url.
     */
    public String getWebCashierLoginDesc() {
        // The formatted description embeds the login URL and is passed through sanitizeHtmlContent
        // before display.
        return WebUtils.sanitizeHtmlContent(format("items-desc3", getWebCashierLoginURL()));
    }

    /**
     * Delegates entirely to editAdminList on the AdminRightsList page; nothing on this page
     * changes.
     */
    public void addWebCashierCashier(IRequestCycle cycle) {
        final AdminRightsList rightsList = (AdminRightsList) cycle.getPage("AdminRightsList");
        rightsList.editAdminList();
    }

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    public boolean isShowItemList() {
        // Loads the full item list only to test for emptiness; with no items the list is not
        // shown.
        return !getWebCashierManager().getWebCashierItems().isEmpty();
    }

    public String getPaymentMethodsDesc() {
        // Embeds the built-in default payment-methods text in the description.
        return format("payment-methods-desc", getMessage("payment-methods-default"));
    }

    private class WebCashierItemListTableModel implements IBasicTableModel {
        /**
         * Cached row count; -1 means it has not been loaded yet.
         */
        private int _itemCount = -1;

        public int getRowCount() {
            // The count is fetched once and reused until getCurrentPageRows resets it.
            if (_itemCount < 0) {
                _itemCount = getWebCashierManager().getWebCashierItems().size();
            }
            return _itemCount;
        }

        @SuppressWarnings("unchecked")
        public Iterator<WebCashierItem> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn,
                boolean bSortOrder) {
            // A null sort column is passed on as a null column name, leaving the ordering to
            // WebCashierManager.
            final String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
            final List<WebCashierItem> items =
                    getWebCashierManager().getWebCashierItems(sortColumn, bSortOrder, nFirst, nPageSize);
            // Resetting the cached count after each page fetch makes the next getRowCount query
            // again, so adds and deletes between requests show up in the count.
            _itemCount = -1;
            return items.iterator();
        }
    }
}
