/*
 * Serves the device-panel screens and AJAX endpoints through which a logged-in user picks the
 * account to charge. getAccountSelectionScreen reads the user's AccountSelectionOptions and does
 * one of three things: assigns an automatic or personal account, jumps to the summary, or renders
 * the selection page with list, code and search tabs. From that page the client calls accountlist
 * for paged account XML, setaccount to store the choice, and setdetails for invoice and comment
 * input. Their plain-text replies ("nextpage:details", "nextpage:summary", "" or an error) tell
 * the client which page to load next. The state shared by all endpoints is the ConvAuthSession for
 * the device, where a null shared account id means the personal account.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Maps;
import com.sun.jersey.api.view.Viewable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/device/xerox/eip2/ui/account/")
public final class AccountSelectionController extends XeroxEip2BaseController {

  private static final Log logger = LogFactory.getLog(AccountSelectionController.class);

  private static final String ACCOUNT_SELECT_ICON_NAME = "accountselect";

  /**
   * Get the XML account selection description.
   *
   * @param deviceId the device id.
   * @return the account selection description.
   */
  @GET
  @Produces(MediaType.APPLICATION_XML)
  @Path("{deviceid}/description")
  public Response getDescription(@PathParam("deviceid") final long deviceId) {
    // The user's locale picks the language of the label and description the device shows for this
    // prompt.
    final Locale userLocale = getUserLocale(deviceId);

    final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    sb.append("<displayText>\n");
    writeElementString(
        sb, "label", Message.getHtmlString("AccountPrompt.label", userLocale.getLanguage(), null));
    writeElementString(
        sb,
        "description",
        Message.getHtmlString("AccountPrompt.description", userLocale.getLanguage(), null));
    sb.append("</displayText>");
    final String descXml = sb.toString();
    return Response.ok(descXml).build();
  }

  /**
   * Returns the account screen icon.
   *
   * @return the account screen icon.
   */
  @GET
  @Produces("image/png")
  @Path("icon")
  public Response getIcon() {
    // The icon size from the base controller is added to the name, so a size of 48 would give
    // accountselect48.png under the image folder.
    final String filename = ACCOUNT_SELECT_ICON_NAME + getIconSize() + ".png";
    final String filepath = "/device/xerox/eip2/img/" + filename;
    return Response.ok(_servletContext.getResourceAsStream(filepath))
        .header("Content-Disposition", "attachment; filename=" + filename)
        .build();
  }

  /**
   * Returns the account selection screen.
   *
   * @return the account selection screen.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  @Path("{deviceid}")
  public Response getAccountSelectionScreen(@PathParam("deviceid") final long deviceId) {
    final Map<String, Object> model = createModel(deviceId);
    model.put("headerKey", "AccountPrompt.header");

    final String username = getUsername(deviceId);
    final AccountSelectionOptions aso =
        getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);
    // If the user has no selection options, both tabs stay hidden and the tab is "none".
    boolean showCode = false;
    boolean showList = false;
    String defaultTab = "none";
    if (aso != null) {
      showCode = aso.isChargeSharedAccountWithCode();
      showList = aso.isChargeSharedAccountFromList();

      final ConvAuthSession session = getSession(deviceId);
      if (aso.getAutoChargeToSharedAccount() != null) {
        // A shared account already in the session means another prompt has already chosen, so the
        // page goes straight to confirmation.
        if (session != null && session.isSharedAccountIdSet()) {
          return getAccountSummaryPage(deviceId); // await confirmation from other prompt
        }

        // setAccount returns true only when the auto-charged account needs invoice or comment
        // input from the user.
        if (setAccount(deviceId, username, aso.getAutoChargeToSharedAccount())) {
          return getAccountDetailsPage(deviceId); // goto advanced account option selections
        }
        // If neither details nor a summary are needed, control falls through and renders the
        // selection page.
        if (isShowSummaryPage(deviceId)) {
          return getAccountSummaryPage(deviceId);
        }
      } else if (aso.isChargePersonal() && !showCode && !showList) {
        // personal but not shared accounts
        if (session == null || session.isSharedAccountIdSet()) {
          return getAccountSummaryPage(deviceId); // await confirmation from other prompt
        }
        // Clears the shared account id so the job is charged to the personal account.
        setAccount(deviceId, username, null);
        if (isShowSummaryPage(deviceId)) {
          return getAccountSummaryPage(deviceId);
        }
      } else if (showCode || showList) {
        // The configured first tab is lowercased before the checks below, and a blank value
        // becomes "list".
        defaultTab =
            getExtDeviceIntegrationAPI()
                .getDeviceConfig(deviceId, "ext-device.xerox.initial-account-tab")
                .toLowerCase();
        if (StringUtils.isBlank(defaultTab)) {
          defaultTab = "list";
        }
        // The list tab wins unless the config allows otherwise. Traces: showList false gives
        // "code". With only the list shown, "search" is kept and anything else becomes "list".
        // With both shown, "code" or "search" is kept and other values become "list".
        if (!showList) {
          defaultTab = "code";
        } else if (!showCode && !defaultTab.equals("search")) {
          defaultTab = "list";
        } else if (!defaultTab.equals("code") && !defaultTab.equals("search")) {
          defaultTab = "list";
        }
      }
    }

    model.put("showList", showList);
    model.put("showCode", showCode);
    model.put("defaultTab", defaultTab);

    if (logger.isDebugEnabled()) {
      logger.debug(
          "getAccountSelection user="
              + username
              + ", showList="
              + String.valueOf(showList)
              + ", showCode="
              + String.valueOf(showCode)
              + ", defaultTab="
              + defaultTab);
    }

    // The page depends on session state, so the no-cache and past-expiry headers make the device
    // fetch it fresh each time.
    return Response.ok(new Viewable("/accountSelect.jsp", model))
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Returns the account selection list page.
   *
   * @param deviceId the device Id.
   * @return the page.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  @Path("{deviceid}/list")
  public Response getAccountSelectionList(@PathParam("deviceid") final long deviceId) {
    final Map<String, Object> model = createModel(deviceId);
    logger.debug("getAccountSelectionList");
    return Response.ok(new Viewable("/accountSelectList.jsp", model))
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Returns the account selection search page.
   *
   * @param deviceId the device Id.
   * @return the page.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  @Path("{deviceid}/search")
  public Response getAccountSelectionSearch(@PathParam("deviceid") final long deviceId) {
    final Map<String, Object> model = createModel(deviceId);
    logger.debug("getAccountSelectionSearch");
    return Response.ok(new Viewable("/accountSelectSearch.jsp", model))
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Returns the account selection code page.
   *
   * @param deviceId the device Id.
   * @return the page.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  @Path("{deviceid}/code")
  public Response getAccountSelectionCode(@PathParam("deviceid") final long deviceId) {
    final Map<String, Object> model = createModel(deviceId);
    logger.debug("getAccountSelectionCode");
    return Response.ok(new Viewable("/accountSelectCode.jsp", model))
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Returns the account invoice and comment screen.
   *
   * @param deviceId the device Id.
   * @return the account invoice and comment screen.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  @Path("{deviceid}/details")
  public Response getAccountDetailsPage(@PathParam("deviceid") final long deviceId) {
    final Map<String, Object> model = createModel(deviceId);

    final ConvAuthSession session = getSession(deviceId);
    // An id below 1 means no shared account was chosen, so there is nothing to ask and the flow
    // goes to the summary.
    final long accountId = session.getSharedAccountId();
    if (accountId < 1) {
      return getAccountSummaryPage(deviceId); // skip to summary
    }

    if (logger.isDebugEnabled()) {
      logger.debug("getAccountDetailsPage - " + session);
    }
    final SharedAccount account = getExtDeviceIntegrationAPI().getSharedAccountById(accountId);
    // If the account is not found, the invoice and comment options are left out of the model.
    if (account != null) {
      model.put("commentOption", account.getCommentOption().toString());
      model.put("invoiceOption", account.getInvoiceOption().toString());
    }
    // Tells the details page whether to go on to the summary after saving.
    model.put("showSummary", isShowSummaryPage(deviceId));
    return Response.ok(new Viewable("/accountDetails.jsp", model))
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Returns the account summary page.
   *
   * @param deviceId the device Id.
   * @return the account summary page.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  @Path("{deviceid}/summary")
  public Response getAccountSummaryPage(@PathParam("deviceid") final long deviceId) {
    final Map<String, Object> model = createModel(deviceId);
    logger.debug("getAccountSummaryPage");
    final String username = getUsername(deviceId);
    final ConvAuthSession session = getSession(deviceId);
    // A missing session and an unset id are both shown as the personal account.
    final Long acctId = session == null ? null : session.getSharedAccountId();
    if (acctId == null) {
      model.put(
          "account",
          Message.getHtmlString(
              "AccountPrompt.personalAccount", getUserLocale(deviceId).getLanguage(), null));
    } else {
      final SharedAccount account = getExtDeviceIntegrationAPI().getSharedAccountById(acctId);
      model.put("account", account.getAccountFullName());
    }
    // Only the second element of the returned array is used, and it is shown as the formatted
    // balance.
    final double[] creditAndBalance =
        getExtDeviceIntegrationAPI().getAvailableCreditAndBalance(deviceId, username, acctId);

    final String formattedBalance = getExtDeviceIntegrationAPI().formatBalance(creditAndBalance[1]);
    model.put("balanceFormatted", formattedBalance);

    return Response.ok(new Viewable("/accountSummary.jsp", model))
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Bean to hold account filter settings.
   */
  public static class AccountFilter {
    public String search = "";
    public String code = "";
    /**
     * Offset and size of the page of accounts cut out in getAccountList.
     */
    public int start = -1;
    public int count = -1;
  }

  /**
   * Returns the XML account list.
   *
   * @param deviceId the device Id.
   * @param filter filter request body.
   * @return the XML account list.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_XML)
  @Path("{deviceid}/accountlist")
  public Response getAccountList(
      @PathParam("deviceid") final long deviceId, final AccountFilter filter) {
    List<SharedAccount> accounts = null;
    final String username = getUsername(deviceId);
    final AccountSelectionOptions aso =
        getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);
    boolean isPersonal = false;
    boolean isChargeList = false;
    boolean isChargeCode = false;
    if (aso != null) {
      isPersonal = aso.isChargePersonal();
      isChargeList = aso.isChargeSharedAccountFromList();
      isChargeCode = aso.isChargeSharedAccountWithCode();
    }

    // Picks the source list: all of the user's accounts when list mode is on and no search or code
    // is given, a name search when search text is given, or a single exact full-code match in code
    // mode. Any other case gives an empty list.
    if (isChargeList && StringUtils.isBlank(filter.search) && StringUtils.isBlank(filter.code)) {
      accounts = getExtDeviceIntegrationAPI().getUserSharedAccounts(username, false, -1, -1);
      // Only on the first page, the default account is moved to the front; an index of 0 means it
      // is already first, and -1 means it is absent.
      if (filter.start == 0 && aso != null && aso.getDefaultSharedAccount() != null) {
        int ix = accounts.indexOf(aso.getDefaultSharedAccount());
        if (ix > 0) {
          accounts.remove(ix);
          accounts.add(0, aso.getDefaultSharedAccount());
        }
      }
    } else if (isChargeList && !StringUtils.isBlank(filter.search)) {
      accounts =
          getExtDeviceIntegrationAPI()
              .searchUserSharedAccountsByName(username, false, filter.search, false, -1, -1);
    } else if (isChargeCode && StringUtils.isNotBlank(filter.code)) {
      // A new list holds at most the one account found by its full code.
      accounts = new ArrayList<SharedAccount>();
      final SharedAccount acct =
          getExtDeviceIntegrationAPI().getSharedAccountByFullCode(username, filter.code);
      if (acct != null) {
        accounts.add(acct);
      }
    } else {
      accounts = Collections.emptyList();
    }
    // The total is taken before paging and sent as totalCount so the client can page. Example:
    // with 25 accounts, start 20 and count 10, the sum 30 is not below 25, so items 20 to 24 are
    // returned; with start 30 the result is empty.
    final int numAccounts = accounts.size();
    if (filter.start + filter.count < numAccounts) {
      accounts = accounts.subList(filter.start, filter.start + filter.count);
    } else if (filter.start < numAccounts) {
      accounts = accounts.subList(filter.start, numAccounts);
    } else {
      accounts = Collections.emptyList();
    }

    final String acctXml = buildAccountListXml(deviceId, numAccounts, isPersonal, accounts);

    return Response.ok(acctXml)
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Bean to hold the selected account id or code.
   */
  public static class AccountInfo {
    /**
     * An id of -1 means the account is looked up by code; an id of 0 selects the personal account.
     */
    public long id = -1L;
    public String code = "";
  }

  /**
   * Sets the account.
   *
   * @param deviceId the device Id.
   * @param accountInfo form values bean.
   * @return "", "nextpage:details" to ask for invoice and comment details, "nextpage:summary",
   *     or an error message.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.TEXT_PLAIN)
  @Path("{deviceid}/setaccount")
  public Response setAccount(
      @PathParam("deviceid") final long deviceId, final AccountInfo accountInfo) {
    logger.debug("setAccount: id=" + String.valueOf(accountInfo.id) + ", code=" + accountInfo.code);
    final ConvAuthSession session = getSession(deviceId);
    String result;
    if (session == null) {
      result = "Error: no login session for device " + deviceId;
    } else {
      // Default reply: go to the summary if an account was already set or confirmation is
      // configured, otherwise "".
      result = session.isSharedAccountIdSet() || isShowSummaryPage(deviceId) ? "nextpage:summary" : "";
      long accountId = -1;
      final String username = getUsername(deviceId);
      if (accountInfo.id != -1) {
        accountId = accountInfo.id;
      } else {
        final SharedAccount acct =
            getExtDeviceIntegrationAPI().getSharedAccountByFullCode(username, accountInfo.code);
        if (acct != null && acct.isEnabled()) {
          accountId = acct.getAccountId();
        }
      }
      // The localized invalid-code message replaces the next-page marker as the plain-text reply.
      if (accountId == -1) {
        // bad code entered
        result = Message.getHtmlString("AccountCodePrompt.invalid", getUserLocale(deviceId).getLanguage(), null);
      } else if (accountId == 0) {
        // personal account
        session.setSharedAccountId(null);
      } else {
        // Ids above 0 are stored through setAccount. The reply becomes "nextpage:details" only
        // when invoice or comment input is needed; otherwise it keeps the default set above.
        final SharedAccount account = getExtDeviceIntegrationAPI().getSharedAccountById(accountId);
        if (setAccount(deviceId, username, account)) {
          // ask for invoice and comment details
          result = "nextpage:details";
        }
      }
    }

    return Response.ok(result)
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Bean to hold account details.
   */
  public static class AccountDetails {
    public String comment = "";
    /**
     * Any non-zero value means show on invoice.
     */
    public int invoice = 0;
  }

  /**
   * Sets the account details.
   *
   * @param deviceId the device Id.
   * @param details form values bean.
   * @return "nextpage:summary" if the summary page is shown, otherwise "".
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.TEXT_PLAIN)
  @Path("{deviceid}/setdetails")
  public Response setDetails(
      @PathParam("deviceid") final long deviceId, final AccountDetails details) {
    logger.debug(
        "setDetails: comment=" + details.comment + ", showOnInvoice=" + String.valueOf(details.invoice));
    final ConvAuthSession session = getSession(deviceId);
    final SharedAccount acct =
        getExtDeviceIntegrationAPI().getSharedAccountById(session.getSharedAccountId());

    if (acct != null) {
      final AccountInvoiceOption invoiceOption = acct.getInvoiceOption();
      final AccountCommentOption commentOption = acct.getCommentOption();
      // The submitted invoice flag is applied only when the account lets the user choose, and the
      // comment only when the account takes comments. Otherwise the values set in setAccount stay.
      if (invoiceOption == AccountInvoiceOption.USER_CHOICE_OFF
          || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON) {
        session.setShowOnInvoice(details.invoice != 0);
      }
      if (commentOption != AccountCommentOption.NO_COMMENT) {
        session.setComment(details.comment);
      }
    }
    final String result = isShowSummaryPage(deviceId) ? "nextpage:summary" : "";

    return Response.ok(result)
        .header("Cache-Control", "no-cache, no-store") // HTTP 1.1
        .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT") // HTTP 1.0
        .build();
  }

  /**
   * Creates the display model.
   */
  private Map<String, Object> createModel(final long deviceId) {
    final ApplicationInfo ai = getApplicationInfo();
    final String version =
        ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();

    final Map<String, Object> model = Maps.newHashMap();
    // These paths let the JSP pages build the URLs of the endpoints and assets; the device id is
    // escaped for use inside single-quoted JavaScript strings.
    model.put("rootpath", "/device/xerox/eip2");
    model.put("basepath", "/device/xerox/eip2/ui/account/" + deviceId);
    model.put("logopath", getLogoPath());
    model.put("deviceId", WebUtils.escapeForSingleQuotedJSString(String.valueOf(deviceId)));
    model.put("lang", getUserLocale(deviceId).getLanguage());
    model.put("username", getUsername(deviceId));
    model.put(
        "applicationName", WebUtils.escapeForSingleQuotedJSString(getApplicationInfo().getApplicationName()));
    model.put("version", version);
    model.put("smallScreen", getIsSmallScreen());
    model.put("showClose", true);

    return model;
  }

  /**
   * Builds the account list XML.
   */
  private String buildAccountListXml(
      final long deviceId, final int totalCount, final boolean isPersonal,
      final List<SharedAccount> accounts) {
    // Account names are cut to 100 characters unless the device config gives another integer; a
    // non-numeric value is logged and the default kept.
    int truncateLen = 100;
    final String truncateStr =
        getExtDeviceIntegrationAPI()
            .getDeviceConfig(deviceId, "ext-device.xerox.shared-account-truncate-length");
    if (!StringUtils.isBlank(truncateStr)) {
      try {
        truncateLen = Integer.parseInt(truncateStr);
      } catch (NumberFormatException nfe) {
        logger.debug("Config ext-device.xerox.shared-account-truncate-length is not a valid integer");
      }
    }

    final StringBuilder sb = createXmlStringBuilder();
    // totalCount is the count before paging, and isPersonal ("1" or "0") tells the client whether
    // to offer the personal account.
    sb.append(
        "<accounts totalCount=\""
            + Integer.toString(totalCount)
            + "\" isPersonal=\""
            + (isPersonal ? "1" : "0")
            + "\">");
    if (accounts != null) {
      for (final SharedAccount acct : accounts) {
        sb.append("<account>");
        writeElementString(sb, "id", Long.toString(acct.getAccountId()));
        writeElementString(sb, "enabled", acct.isEnabled() ? "1" : "0");
        writeElementString(sb, "displayname", acct.getTruncatedAccountFullName(truncateLen));
        sb.append("</account>");
      }
    }
    sb.append("</accounts>");

    final String acctXml = sb.toString();
    return acctXml;
  }

  /**
   * Just sets the account ID.
   *
   * @param account or null for Personal
   * @return true if account details prompt is needed
   */
  private boolean setAccount(
      final long deviceId, final String username, final SharedAccount account) {
    // Returns false without any change when the device has no session.
    final ConvAuthSession session = getSession(deviceId);
    if (session == null) {
      return false;
    }
    boolean askDetails = false;
    // A null account means the personal account, stored as a null shared account id.
    if (account == null) {
      session.setSharedAccountId(null);
    } else {
      session.setSharedAccountId(account.getAccountId());

      final AccountSelectionOptions aso =
          getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);
      // Invoice and comment handling applies only when the user has advanced account options.
      if (aso != null && aso.hasAdvancedAccountOptions()) {
        final AccountInvoiceOption invoiceOption = account.getInvoiceOption();
        final AccountCommentOption commentOption = account.getCommentOption();
        // Fixed invoice options are set in the session at once; user-choice invoice options and
        // any comment option other than NO_COMMENT make the details prompt necessary.
        if (invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE) {
          session.setShowOnInvoice(true);
        } else if (invoiceOption == AccountInvoiceOption.NEVER_INVOICE) {
          session.setShowOnInvoice(false);
        }
        if ((invoiceOption == AccountInvoiceOption.USER_CHOICE_OFF
                || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON)
            || commentOption != AccountCommentOption.NO_COMMENT) {

          askDetails = true;
        }
      }
    }
    return askDetails;
  }

  /**
   * Answers if we want to show a confirmation summary page.
   */
  private boolean isShowSummaryPage(final long deviceId) {
    final String showText =
        getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "system.account-confirmation");
    // Any value starting with "n" after trimming and lowercasing, such as "No" or " n", hides the
    // summary; every other value, blank included, shows it.
    return !showText.trim().toLowerCase().startsWith("n");
  }
}
