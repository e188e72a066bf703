/*
 * Tapestry page where a user chooses an amount to add, starts the embedded checkout, and later
 * sees a receipt or an error. pageBeginRender fills in the user and amounts model and adds
 * messages for a missing HTTPS login, a missing email, a missing license or missing configuration.
 * formSubmit passes a positive amount to the CybersourceUcEmbedded page. activateExternalPage runs
 * when the postback servlet redirects back here, and reads the query parameters written by
 * CybersourceUcPlugin through its shared constants.
 */
package biz.brarorex.pcng.ext.paymentgateway.cybersource.uc;

import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.ext.paymentgateway.pages.BasePaymentGatewayPage;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.AccountManager;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.core5.http.URIScheme;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page to embed the Cybersource order page management.
 */
public abstract class ExtnCybersourceUnifiedCheckout extends BasePaymentGatewayPage implements PageRenderListener, IExternalPage {

  private static final Logger logger = LoggerFactory.getLogger(ExtnCybersourceUnifiedCheckout.class);

  public static final String PAGE_NAME = "ExtnCybersourceUnifiedCheckout";

  /**
   * The framework implements these setters; activateExternalPage calls them only on success.
   */
  public abstract void setShowReceipt(boolean showReceipt);
  public abstract void setReceiptOrderId(String orderId);
  public abstract void setReceiptAmount(String formattedCost);
  public abstract void setReceiptRequestId(String transactionId);

  public abstract void setReceiptReconciliationId(String reconciliationId);

  public abstract void setReceiptTimestamp(String timestamp);

  @Override
  public abstract AccountManager getAccountManager();

  public double getUserBalance() {
    // The user is reloaded by id before the balance lookup.
    return GatewayUtils.getUserBalance(getAccountManager(), getUserManager().getUserById(getUser().getId()));
  }

  @Override
  public void pageBeginRender(PageEvent event) {
    if (null == getUser()) {
      // When no user is set, it is loaded from the visit's user name, and the email check below
      // relies on it.
      setUser(getUserManager().getUser(getPaperCutVisit().getUserName()));
    }

    // These checks add error messages but don't stop the page from rendering.
    if (!getRequest().getScheme().equalsIgnoreCase(URIScheme.HTTPS.toString())) {
      addErrorMessage("An HTTPS login is required to use this payment gateway.");
    }

    if (StringUtils.isBlank(getUser().getEmail())) {
      addErrorMessage("A user email address is required to use this payment gateway.");
    }

    if (null == getAmountsModel()) {
      setAmountsModel(createAmountsModel());
    }

    // Only check plugin and config when the request cycle is not rewinding
    if (!getRequestCycle().isRewinding()) {
      // A missing license and a configuration error both show as warnings; the configuration error
      // is also logged.
      if (!getCybersourceUnifiedCheckoutPlugin().isLicensed()) {
        addWarningMessage(GatewayUtils.getNotLicensedUserMessage());
      }
      String configError = getCybersourceUnifiedCheckoutPlugin().getIsConfigured();
      if (configError != null) {
        addWarningMessage(configError);
        logger.error(configError);
      }
    }
  }

  /**
   * Page is being submitted.
   * @param cycle IRequestCycle
   */
  public void formSubmit(IRequestCycle cycle) {
    final Double amount = getAmount();
    // A null, zero or negative amount is rejected; for example 0.0 shows the error and 10.0 moves
    // on to the embedded page.
    if (null == amount || 0 >= amount) {
      addErrorMessage("Please select an amount to add");
    } else {
      // The page named "CybersourceUcEmbedded" must be a CybersourceUcEmbedded, or the cast fails.
      CybersourceUcEmbedded page = (CybersourceUcEmbedded) cycle.getPage("CybersourceUcEmbedded");
      page.activate(cycle, getUser(), amount);
    }
  }

  public void redirectToSummaryPage(IRequestCycle cycle) {
    cycle.activate("UserSummary");
  }

  @Override
  public BasePaymentGatewayPlugin getPlugin() {
    return getCybersourceUnifiedCheckoutPlugin();
  }

  @Override
  public void activateExternalPage(Object[] parameters, IRequestCycle cycle) {
    final HttpServletRequest r = getRequest();
    final String message = r.getParameter(CybersourceUcPlugin.RECEIPT_MESSAGE);
    // parseBoolean is true only for "true" in any case, so a missing parameter counts as failure;
    // "TRUE" counts as success.
    if (Boolean.parseBoolean(r.getParameter(CybersourceUcPlugin.RECEIPT_SUCCESS))) {
      String statusMessage = "Funds have been added to your account";
      if (StringUtils.isNotBlank(message)) {
        statusMessage += ". " + message;
      }
      addStatusMessage(statusMessage);
      setShowReceipt(true);
      setReceiptOrderId(r.getParameter(CybersourceUcPlugin.RECEIPT_ORDER_ID));
      final String receiptAmount = r.getParameter(CybersourceUcPlugin.RECEIPT_ORDER_AMOUNT);
      try {
        // "25" is shown as formatCost(25.0); a missing or unparsable amount makes parseDouble
        // throw, and the raw parameter is shown instead.
        setReceiptAmount(formatCost(Double.parseDouble(receiptAmount)));
      } catch (Exception e) {
        setReceiptAmount(receiptAmount);
      }
      setReceiptRequestId(r.getParameter(CybersourceUcPlugin.RECEIPT_TRANSACTION_ID));
      setReceiptReconciliationId(r.getParameter(CybersourceUcPlugin.RECEIPT_RECONCILIATION_ID));
      setReceiptTimestamp(r.getParameter(CybersourceUcPlugin.RECEIPT_TIMESTAMP));
    } else {
      // CybersourceUcPlugin.RECEIPT_SUCCESS is false and a message should be provided
      addErrorMessage(message);
    }
  }

  public String getReceiptHeader() {
    // The configured header passes through GatewayConfig.sanitizeHtmlContent before the page
    // receives it.
    return GatewayConfig.sanitizeHtmlContent(getCybersourceUnifiedCheckoutPlugin().getReceiptHeader());
  }

  public String getReceiptPaymentDescription() {
    return getCybersourceUnifiedCheckoutPlugin().getPaymentDescription();
  }

  private CybersourceUcPlugin getCybersourceUnifiedCheckoutPlugin() {
    // The plugin is looked up from PluginManager on every call rather than cached on the page.
    return PluginManager.getInstance().getPluginByClass(CybersourceUcPlugin.class);
  }
}
