/*
 * Runs the Web Cashier options page: text settings held in ConfigManager, plus a paged list of
 * sale items. On a normal render, empty texts are replaced by localized defaults and written back,
 * and a payment-methods value of "default" is swapped for the localized list. formSubmit saves the
 * texts when APPLY is pressed; addItem and deleteItem change items through WebCashierManager. Each
 * item change and each changed payment-methods list writes an application log entry naming the
 * acting user. The inner table model fetches one page of items at a time and caches the row count
 * in between.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
import biz.brarorex.pcng.domain.WebCashierItem;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.web.LoginType;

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
 * Options page for the Web Cashier settings and item list.
 *
 */
@EverythingIsNonnullByDefault
public abstract class OptionsWebCashier extends BasePaperCutPage implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(OptionsWebCashier.class);

  public static final String PAGE_NAME = "OptionsWebCashier";

  public abstract String getPurchaseInstructions();

  public abstract void setPurchaseInstructions(String instr);

  public abstract String getDepositInstructions();

  public abstract void setDepositInstructions(String instr);

  public abstract String getPurchaseReceiptHeader();

  public abstract void setPurchaseReceiptHeader(String header);

  public abstract String getDepositReceiptHeader();

  public abstract void setDepositReceiptHeader(String header);

  public abstract String getPaymentMethods();

  public abstract void setPaymentMethods(String paymentMethods);

  public abstract boolean getEnableAutoEmailReceipt();

  public abstract void setEnableAutoEmailReceipt(boolean enable);

  public abstract String getSelectedButton();

  public abstract String getItemName();

  public abstract void setItemName(String name);

  public abstract double getItemCost();

  public abstract void setItemCost(double cost);

  public abstract void setHasErrorsInDialog(boolean hasErrors);

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract MailManager getMailManager();

  public abstract WebCashierManager getWebCashierManager();

  /**
   * Inner-class instance, one per page object, so it reaches WebCashierManager through the
   * enclosing page.
   */
  private final IBasicTableModel _tableModel = new WebCashierItemListTableModel();

  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessOptionsSection);
  }

  public void activate(IRequestCycle cycle) {
    cycle.activate(this);
  }

  /**
   * Only on a non-rewind render, so submitted form values are not replaced by stored config.
   */
  @Override
  public void pageBeginRender(PageEvent event) {
    if (!event.getRequestCycle().isRewinding()) {
      ConfigManager cm = getConfigManager();

      String purchaseInstructions = cm.getString("web-cashier.purchase-instructions");
      String purchaseReceiptHeader = cm.getString("web-cashier.purchase-receipt-header");
      String depositInstructions = cm.getString("web-cashier.deposit-instructions");
      String depositReceiptHeader = cm.getString("web-cashier.deposit-receipt-header");
      final String paymentMethods = cm.getString("web-cashier.payment-methods");

      // Uses isEmpty rather than isBlank, so whitespace-only text is kept as stored and not
      // replaced by the default.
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

      String updatedPaymentMethods = paymentMethods;
      // Only the exact string "default" triggers the replacement; an empty value is shown as
      // empty.
      if ("default".equals(paymentMethods)) {
        updatedPaymentMethods = getMessage("payment-methods-default");
        cm.setString("web-cashier.payment-methods", updatedPaymentMethods);
      }

      setPurchaseInstructions(purchaseInstructions);
      setPurchaseReceiptHeader(purchaseReceiptHeader);
      setDepositInstructions(depositInstructions);
      setDepositReceiptHeader(depositReceiptHeader);
      setPaymentMethods(updatedPaymentMethods);
      // Falls back to false when the key is unset.
      setEnableAutoEmailReceipt(cm.getBoolean("web-cashier.auto-email-receipt-users", false));

      // Only a warning: the page still renders and the setting keeps its value even without mail
      // configured.
      if (getEnableAutoEmailReceipt() && !getMailManager().isMailConfigured()) {
        addWarningMessage(getMessage("smtp-not-configured"));
      }
    }
  }

  /**
   * Recorded validation errors stop the save. CANCEL leaves for OptionsGeneral without saving,
   * APPLY writes all settings, and any other button value does nothing.
   */
  public void formSubmit(IRequestCycle cycle) {

    ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

    if (delegate.getHasErrors()) {
      addErrorMessage(((Object) delegate.getFirstError()).toString());
      return;
    }
    String selectedButton = getSelectedButton();

    if ("CANCEL".equals(selectedButton)) {
      logger.debug("Cancel pressed, returning to Options page.");
      cycle.activate("OptionsGeneral");
    } else if ("APPLY".equals(selectedButton)) {
      logger.debug("Applying settings.");
      //Save the new info text into configuration
      ConfigManager cm = getConfigManager();
      cm.setString("web-cashier.purchase-instructions", getPurchaseInstructions());
      cm.setString("web-cashier.deposit-instructions", getDepositInstructions());
      cm.setString("web-cashier.deposit-receipt-header", getDepositReceiptHeader());
      cm.setString("web-cashier.purchase-receipt-header", getPurchaseReceiptHeader());
      // The list is passed through csvToList and rejoined with commas before comparing and saving.
      // The log entry is written only when the result differs from the stored value ignoring case:
      // stored "Cash,Card" and new "cash,card" log nothing, yet the new casing is still saved
      // below.
      List<String> paymentMethods = biz.brarorex.pcng.util.StringUtils.csvToList(getPaymentMethods());
      if (!StringUtils.join(paymentMethods, ",").equalsIgnoreCase(cm.getString("web-cashier.payment-methods"))) {
        getApplicationLogManager().logInfo(getClass(),
            "OptionsWebCashier.updated-payment-methods",
            new String[]{getPaperCutVisit().getUserName(), StringUtils.join(paymentMethods, ",")});
      }
      cm.setString("web-cashier.payment-methods", StringUtils.join(paymentMethods, ","));
      cm.setBoolean("web-cashier.auto-email-receipt-users", getEnableAutoEmailReceipt());

      addStatusMessage(getMessages().getMessage("save-success"));
    }


  }

  public void deleteItem(IRequestCycle cycle) {
    // The first service parameter must be the item's id as a Long; the id is used only to look up
    // the item.
    long itemId = (Long) cycle.getServiceParameters()[0];
    logger.debug("Deleting Web Cashier item with id: {}", itemId);
    WebCashierItem item = getWebCashierManager().getWebCashierItemById(itemId);
    // A missing item produces an error message instead of an exception. An existing one is deleted
    // by its name, which addItem keeps unique.
    if (item == null) {
      // could have changed between UI render and reference
      addErrorMessage("Item may already have been deleted.  Please try again.");
      return;
    } else {
      String itemName = item.getItemName();
      getWebCashierManager().deleteWebCashierItem(itemName);
      addStatusMessage(format("delete-item", itemName));
      getApplicationLogManager().logInfo(getClass(),
          "OptionsWebCashier.deleted-item", new String[]{getPaperCutVisit().getUserName(), itemName});
    }

  }

  /**
   * Validation errors and duplicate names set the dialog error flag and return. A blank name
   * returns without any message, and success clears the inputs for the next entry.
   */
  public void addItem(IRequestCycle cycle) {

    logger.debug("Adding new Web Cashier item. Name = {}, cost = {}", getItemName(), getItemCost());

    ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

    if (delegate.getHasErrors()) {
      setHasErrorsInDialog(true);
      return;
    }
    if (StringUtils.isBlank(getItemName())) {
      // nothing to do here really... will prompt user to add name
      return;
    }
    // Names must be unique: an existing item with this name records an error against the itemName
    // field.
    if (getWebCashierManager().getWebCashierItemByName(getItemName()) != null) {
      delegate.setFormComponent((IFormComponent) getComponent("itemName"));
      delegate.record(format("item-already-exists", getItemName()),
          ValidationConstraint.CONSISTENCY);
      setHasErrorsInDialog(true);
      return;
    }


    getWebCashierManager().addNewWebCashierItem(getItemName(), getItemCost());
    addStatusMessage(format("added-new-item", getItemName()));
    getApplicationLogManager().logInfo(getClass(),
        "OptionsWebCashier.added-new-item", new String[]{getPaperCutVisit().getUserName(), getItemName()});

    setItemCost(0.0);
    setItemName("");
  }


  private String getWebCashierLoginURL() {
    HttpServletRequest r = getRequestCycle().getRequestContext().getRequest();
    StringBuilder sb = new StringBuilder();
    sb.append(r.getScheme());
    sb.append("://");
    sb.append(r.getServerName());
    sb.append(":");
    sb.append(r.getServerPort());
    sb.append("/");
    sb.append(LoginType.WebCashier.getLoginURLSuffix());
    return sb.toString();
  }


  public String getWebCashierLoginDesc() {
    return format("items-desc3", getWebCashierLoginURL());
  }

  /**
   * Hands off to AdminRightsList.editAdminList, which decides what the admin list page shows.
   */
  public void addWebCashierCashier(IRequestCycle cycle) {
    AdminRightsList p = (AdminRightsList) cycle.getPage("AdminRightsList");
    p.editAdminList();
  }

  public IBasicTableModel getTableModel() {
    return _tableModel;
  }

  /**
   * Loads the full item list just to test whether it is empty.
   */
  public boolean isShowItemList() {
    return getWebCashierManager().getWebCashierItems().size() > 0;
  }

  public String getPaymentMethodsDesc() {
    return format("payment-methods-desc", getMessage("payment-methods-default"));
  }

  private class WebCashierItemListTableModel implements IBasicTableModel {
    // Cached row count; reset after each page of rows is fetched.
    private int _itemCount = -1;

    @Override
    public int getRowCount() {
      // Counted lazily from the full item list and reused until the next page fetch resets it.
      if (_itemCount < 0) {
        _itemCount = getWebCashierManager().getWebCashierItems().size();
      }
      return _itemCount;
    }

    @Override
    public Iterator<WebCashierItem> getCurrentPageRows(int nFirst, int nPageSize,
        ITableColumn objSortColumn, boolean bSortOrder) {

      // With no sort column, null is passed to the manager as the sort column name.
      String sortColumn = (objSortColumn == null) ? null : objSortColumn.getColumnName();

      List<WebCashierItem>
          r =
          getWebCashierManager().getWebCashierItems(sortColumn, bSortOrder, nFirst, nPageSize);
      // Clearing the cache after each fetch makes the next render recount, so items added or
      // deleted in between show up.
      _itemCount = -1;
      return r.iterator();
    }

  }

}
