/*
 * Drives the page where the user adds a comment or chooses invoicing for the selected shared
 * account before the device is enabled. setup reads the user's account selection options and the
 * selected account's invoice and comment options. It forces the invoice flag for fixed options and
 * sets page attributes for the choices. If nothing needs showing it skips straight to the scan app
 * or the enable-device controller; otherwise it returns null so the page renders. processRequest
 * then checks the posted comment, stores comment and invoice on the login session and moves on the
 * same way, both steps reading the shared account id stored on the login session.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountDetailsController extends BaseController {

  private static final Logger logger = LoggerFactory.getLogger(AccountDetailsController.class);

  @Override
  public String getPageName() {
    return "accountDetails.jsp";
  }

  @Override
  public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
    SharpDeviceSession deviceSession = getDeviceSession(request);
    SharpLoginSession loginSession = deviceSession.getCurrentLogin();

    // comment option of the selected shared account
    AccountCommentOption commentOption = AccountCommentOption.NO_COMMENT;
    // These defaults apply when no shared account is selected: NO_COMMENT never triggers the
    // required-comment check, and a null invoice option falls into the user-choice branch below,
    // so the flag follows the checkbox.
    AccountInvoiceOption invoiceOption = null;
    String accountName = "";
    Long accountId = loginSession.getSelectedSharedAccountId();
    if (accountId != null) {
      SharedAccount parentAccount =
          getExtDevicesIntegrationAPI().getSharedAccountById(accountId);
      commentOption = parentAccount.getCommentOption();
      invoiceOption = parentAccount.getInvoiceOption();
      accountName = parentAccount.getParentAccountName();
    }

    String comment = request.getParameter("comment");
    String invoice = request.getParameter("invoice");

    // A null, empty or whitespace-only comment fails a COMMENT_REQUIRED account; returning this
    // re-renders the same page with a warning that names the account, and nothing is stored on the
    // session.
    if (commentOption == AccountCommentOption.COMMENT_REQUIRED && StringUtils.isBlank(comment)) {
      String msg = Messages.getString(request, "AccountDetails.commentRequired", accountName);
      request.setAttribute("comment_required_warning", msg);
      // return here so the warning can be displayed.
      return this;
    }

    logger.debug("invoice={},comment='{}'", invoice != null, comment);
    // The comment is stored as posted, so it is null when the comment field was not on the page.
    loginSession.setComment(comment);
    // The invoice checkbox counts as ticked whenever the parameter is present, whatever its value.
    // ALWAYS_INVOICE and NEVER_INVOICE keep the flag set by setup.
    if (invoiceOption != AccountInvoiceOption.ALWAYS_INVOICE
        && invoiceOption != AccountInvoiceOption.NEVER_INVOICE) {
      loginSession.setInvoice(invoice != null);
    }

    // Scan workflows go straight to the device scan app; other workflows go to the enable-device
    // step.
    if (deviceSession.isScanAppWorkflow()) {
      return launchScanApp(request, deviceSession, logger);
    } else {
      return getControllerStore().getEnableDeviceController();
    }
  }

  @Override
  public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
    ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
    SharpDeviceSession deviceSession = getDeviceSession(request);
    SharpLoginSession loginSession = deviceSession.getCurrentLogin();

    logger.debug(
        "setup({}) \n " + "api={} \n " + "deviceSession={} \n " + "loginSession={}",
        request, api, deviceSession, loginSession);

    AccountSelectionOptions accountSelectionOptions =
        api.getUserAccountSelectionOptions(
            loginSession.getAuthenticatedUser(), deviceSession.getSystemDeviceId());

    // Without advanced account options the page is skipped entirely, routed the same way as after
    // a submission.
    if (!accountSelectionOptions.hasAdvancedAccountOptions()) {
      if (deviceSession.isScanAppWorkflow()) {
        return launchScanApp(request, deviceSession, logger);
      } else {
        return getControllerStore().getEnableDeviceController();
      }
    }

    Long accountId = loginSession.getSelectedSharedAccountId();
    boolean somethingToShow = false;
    if (accountId != null) {
      SharedAccount parentAccount = getExtDevicesIntegrationAPI().getSharedAccountById(accountId);
      AccountInvoiceOption invoiceOption = parentAccount.getInvoiceOption();
      AccountCommentOption commentOption = parentAccount.getCommentOption();
      // USER_CHOICE_ON also pre-ticks the checkbox through the "invoice" attribute; the
      // empty-string values only mark that an attribute is present.
      if (invoiceOption == AccountInvoiceOption.USER_CHOICE_OFF
          || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON) {
        request.setAttribute("show_invoice", "");

        if (invoiceOption == AccountInvoiceOption.USER_CHOICE_ON) {
          request.setAttribute("invoice", "");
        }
        somethingToShow = true;
      } else if (invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE) {
        loginSession.setInvoice(true);
      } else if (invoiceOption == AccountInvoiceOption.NEVER_INVOICE) {
        loginSession.setInvoice(false);
      }

      if (commentOption != AccountCommentOption.NO_COMMENT) {
        request.setAttribute("show_comment", "");
        somethingToShow = true;
      }
    }

    // For example, an account with NEVER_INVOICE and NO_COMMENT leaves somethingToShow false, so
    // the invoice flag is set to false and the page is skipped.
    if (!somethingToShow) {
      if (deviceSession.isScanAppWorkflow()) {
        return launchScanApp(request, deviceSession, logger);
      } else {
        return getControllerStore().getEnableDeviceController();
      }
    } else {
      // Null tells the caller to render accountDetails.jsp.
      return null;
    }
  }
}
