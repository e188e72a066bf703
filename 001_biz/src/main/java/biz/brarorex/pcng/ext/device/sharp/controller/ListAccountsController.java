/*
 * Lists the signed-in user's shared accounts one page at a time and records the account the user
 * picks on the current login. The list holds either every account or only those matching the
 * search text kept on the device session. processRequest handles a back press, a next or previous
 * page request, or an account choice. A page request returns this controller, so its setup
 * rebuilds the list at the offset stored as new_offset. setup publishes the accounts, title and
 * paging offsets as request attributes for the page.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListAccountsController extends BaseController {
 private static final Logger logger = LoggerFactory.getLogger(ListAccountsController.class);

 /**
  * This is the page size. setup asks for one more account than this, and the extra row shows
  * whether another page follows.
  */
 private static final int MAX_ACCOUNTS_PER_PAGE = 100;
 private static final String MSG_INVALID_ACCOUNT = "ListAccountsController.invalid-account";
 private static final String MSG_ALL_ACCOUNTS = "ListAccountsController.all-accounts";
 private static final String MSG_ACCOUNTS_MATCHING = "ListAccountsController.accounts-matching";
 private static final String MSG_NO_MATCH = "ListAccountsController.no-match";

 public ListAccountsController() {
  super();
 }

 @Override
 public String getPageName() {
  return "listaccounts.jsp";
 }

 @Override
 public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
  if (request.getParameter("back") != null) {
   return getControllerStore().getAccountSelectionController();
  }

  SharpDeviceSession deviceSession = getDeviceSession(request);
  SharpLoginSession loginSession = deviceSession.getCurrentLogin();

  String accountIdString = request.getParameter("account_id");
  String nextOffsetString = request.getParameter("next_offset");
  String previousOffsetString = request.getParameter("previous_offset");

  BaseController target = null;

  // Paging values are checked before account_id, so a request that carries both moves to another
  // page instead of selecting an account. isNotEmpty is needed because commons-lang isNumeric
  // accepts an empty string. A negative offset such as -100 fails isNumeric and falls through.
  if (StringUtils.isNotEmpty(nextOffsetString) && StringUtils.isNumeric(nextOffsetString)) {
   request.setAttribute("new_offset", Integer.parseInt(nextOffsetString));
   return this;
  }

  if (StringUtils.isNotEmpty(previousOffsetString) && StringUtils.isNumeric(previousOffsetString)) {
   request.setAttribute("new_offset", Integer.parseInt(previousOffsetString));
   return this;
  }

  if (StringUtils.isNotEmpty(accountIdString) && StringUtils.isNumeric(accountIdString)) {
   // account id was chosen
   long accountId = Long.parseLong(accountIdString);

   SharedAccount parentAccount = getExtDevicesIntegrationAPI().getSharedAccountById(accountId);
   // An id that parses but names no account shows the invalid-account message. That message leads
   // back to account selection, and no account is charged.
   if (parentAccount != null) {
    // Selected an account for charging.
    loginSession.setSelectedSharedAccountId(accountId);
    loginSession.setSelectedSharedAccountName(parentAccount.getAccountFullName());
    target = getControllerStore().getEnableDeviceController();
   } else {
    // something is wrong: there is an id in the parameter, but we cannot get a corresponding account
    MessageController mc = getControllerStore().getMessageController();
    mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_INVALID_ACCOUNT), getControllerStore().getAccountSelectionController());
    target = mc;
   }
  } else {
   // Nothing was chosen? Probably a user who 'lost' the session
   logger.debug("Unexpected request");
   // Without a numeric paging value or account id, the user is logged out and sent to the index
   // page.
   performLogout(request);
   target = getControllerStore().getIndexController();
  }

  return target;
 }

 @Override
 public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
  ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
  SharpDeviceSession deviceSession = getDeviceSession(request);
  SharpLoginSession loginSession = deviceSession.getCurrentLogin();

  // paging - default at 0, different if this page is reloaded as result of next/previous is clicked
  int offset = 0;
  // The attribute is set only when processRequest handled a next or previous press on this same
  // request. Otherwise the list starts at offset 0.
  if (request.getAttribute("new_offset") != null) {
   offset = (Integer) request.getAttribute("new_offset");
  }

  List<SharedAccount> accounts = null;
  if (StringUtils.isBlank(deviceSession.getAccountSearchText())) {
   request.setAttribute("title_text", SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ALL_ACCOUNTS));
   accounts = api.getUserSharedAccounts(deviceSession.getSystemDeviceId(), loginSession.getAuthenticatedUser(), false, offset, MAX_ACCOUNTS_PER_PAGE + 1);
  } else {
   request.setAttribute("title_text", SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ACCOUNTS_MATCHING) + " '" + deviceSession.getAccountSearchText() + "' :");
   accounts = api.searchUserSharedAccountsByName(deviceSession.getSystemDeviceId(), loginSession.getAuthenticatedUser(), false, deviceSession.getAccountSearchText(), false, offset, MAX_ACCOUNTS_PER_PAGE + 1);
  }

  // An empty result shows the no-match message and returns to account selection. This also applies
  // to an offset past the last account.
  if (accounts == null || accounts.isEmpty()) {
   MessageController mc = getControllerStore().getMessageController();
   mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_NO_MATCH), getControllerStore().getAccountSelectionController());
   return mc;
  }

  // One extra account was fetched to tell whether a next page exists
  if (accounts.size() > MAX_ACCOUNTS_PER_PAGE) {
   logger.debug("Too many accounts for one page. Paginating accounts");
   accounts.removeLast();
   request.setAttribute("next_offset", offset + MAX_ACCOUNTS_PER_PAGE);
  } else {
   request.setAttribute("next_offset", null);
  }

  // previous_offset is the offset minus the page size, so offset 100 gives 0. Only offset 0 leaves
  // previous_offset null.
  if (offset > 0) {
   request.setAttribute("previous_offset", offset - MAX_ACCOUNTS_PER_PAGE);
  } else {
   request.setAttribute("previous_offset", null);
  }

  request.setAttribute("accounts_list", accounts);

  // Continue as usual: process template, display as in processRequest.
  return null;
 }

 /**
  * Stores the search text that setup later reads. Blank text lists all accounts, and any other
  * text searches accounts by name.
  */
 public void setupSearchCondition(HttpServletRequest request, String searchText) {
  getDeviceSession(request).setAccountSearchText(searchText);
 }

}
