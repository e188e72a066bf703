/*
 * Serves the Xerox EIP2 account-selection UI for a device. It provides the label XML and icon, JSP
 * screens for choosing a shared account by list, search or code, a details page for comment and
 * invoice choices, and a summary page. JSON endpoints page the account list and store the chosen
 * account and details. State lives in the per-device ConvAuthSession from getSession, where a null
 * shared account id means the personal account. setAccount stores a choice and reports whether the
 * details page must follow, and the "nextpage:details" and "nextpage:summary" replies tell the
 * client which page comes next.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Maps;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.SharedAccount;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/xerox/eip2/ui/account/")
public final class AccountSelectionController extends XeroxEip2BaseController {
  private static final Logger logger = LoggerFactory.getLogger(AccountSelectionController.class);
  
  private static final String ACCOUNT_SELECT_ICON_NAME = "accountselect";

  @GET
  @Produces({ MediaType.TEXT_XML })
  @Path("{deviceid}/description")
  public Response getDescription(@PathParam("deviceid") long deviceId) {
    // Label and description are localized for the user signed in on this device and wrapped in a
    // displayText XML document.
    Locale userLocale = getUserLocale(deviceId);

    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    sb.append("<displayText>\n");
    writeElementString(sb, "label", Messages.getString(this.getClass(), userLocale, "AccountPrompt.label"));
    writeElementString(sb, "description", Messages.getString(this.getClass(), userLocale, "AccountPrompt.description"));
    sb.append("</displayText>");

    String descXml = sb.toString();

    return Response.ok(descXml).build();
  }

  @GET
  @Produces({ "image/png" })
  @Path("icon")
  public Response getIcon() {
    // The file name is the icon base name followed by the base controller's icon size, loaded from
    // the webapp's EIP2 image folder.
    String filename = ACCOUNT_SELECT_ICON_NAME + getIconSize() + ".png";
    String filepath = "/device/xerox/eip2/img/" + filename;

    return Response.ok(_servletContext.getResourceAsStream(filepath))
       .header("Content-Disposition", "attachment; filename="+filename).build();
  }

  @GET
  @Produces({ MediaType.TEXT_HTML })
  @Path("{deviceid}")
  public Response getAccountSelectionScreen(@PathParam("deviceid") long deviceId) {
    // Entry screen: it either skips the chooser (auto-charge account or personal-only) by going to
    // details or summary, or renders the chooser with the tabs the user may use.
    Map<String, Object> model = createModel(deviceId);
    model.put("headerKey", "AccountPrompt.header");

    String username = getUsername(deviceId);
    AccountSelectionOptions aso = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);
    if (logger.isDebugEnabled()) {
      logger.debug("called getAccountSelectionScreen on device: " + deviceId + " userName: " + username 
          + " selectOptions: " + aso + " session: " + getSession(deviceId));
    }

    // With no selection options for the user, both tabs stay hidden and defaultTab stays "none".
    boolean showCode = false;
    boolean showList = false;
    String defaultTab = "none";

    if (aso != null) {      
      showCode = aso.isSharedAccountWithCodeAllowed();
      showList = aso.isSharedAccountFromListAllowed();
      
      ConvAuthSession session = getSession(deviceId);

      // if there is an auto-charge account set, try and set this for the session ...
      if (aso.getAutoChargedSharedAccount() != null) {
        // ... unless that has been done, then only action may be to show the summary page.
        if (session != null && session.isSharedAccountIdSet()) {
          return getAccountSummaryPage(deviceId);

        // ... otherwise set it, and show the details page if needed, else the summary page if enabled.
        } else if (setAccount(deviceId, username, aso.getAutoChargedSharedAccount())) {
          // setAccount returns true only when details must be asked; otherwise the summary is
          // shown if enabled, and if not, control falls through and the chooser page is rendered.
          return getAccountDetailsPage(deviceId);
        } else if (isShowSummaryPage(deviceId)) {
          return getAccountSummaryPage(deviceId);
        }
      }  
      // otherwise, if we can only charge to personal...
      else if (aso.isPersonalAccountAllowed() && !showCode && !showList) {
        // ... if no shared account is set yet, set the personal account and show the summary if enabled.
        if (session == null || session.isSharedAccountIdSet()) {
          // This branch is also taken when there is no session at all.
          return getAccountSummaryPage(deviceId);
        } else {
          // A null account selects the personal account.
          setAccount(deviceId, username, null);
          if (isShowSummaryPage(deviceId)) {
            return getAccountSummaryPage(deviceId);
          }
        }
      }
      
      // If still here (no autocharge) and we must choose code or select list, then determine
      // which of the tabs will show initially
      else if (showCode || showList) {
        defaultTab = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.xerox.initial-account-tab");
        // The configured tab name is lower-cased so it matches the "code", "search" and "list"
        // comparisons below.
        defaultTab = defaultTab.toLowerCase();
        if (StringUtils.isBlank(defaultTab)) {
          defaultTab = "list";
        }
        
        // ... if list not allowed, default to code
        if (!showList) {
          // With only code entry allowed, any configured "list" or "search" becomes "code".
          defaultTab = "code";
        }
        
        // ... otherwise (list is allowed), keep a configured code or search default when allowed;
        //  otherwise list default.
        else {
          // Worked cases with the list allowed: showCode false and "search" keeps "search";
          // showCode false and "code" gives "list"; showCode true and "code" or "search" is kept;
          // any other value gives "list".
          if (showCode || defaultTab.equals("search")) {
            if (defaultTab.equals("code") || defaultTab.equals("search")) {
              // value is ok
            } else {
              defaultTab = "list";
            }
          } else {
            defaultTab = "list";
          }
        }
      }
    }

    model.put("showList", showList);
    model.put("showCode", showCode);
    model.put("defaultTab", defaultTab);

    if (logger.isDebugEnabled()) {
      logger.debug("getAccountSelection deviceId=" + deviceId + ", user=" + username + ", showList=" + String.valueOf(showList) 
        + ", showCode=" + String.valueOf(showCode) + ", defaultTab=" + defaultTab);
    }

    // Cache-Control and an Expires date in the past stop the device browser from reusing a stale
    // screen; every page and reply here sends the same pair.
    return Response.ok(new Viewable("/accountSelect.jsp", model))
        .header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();

  }

  @GET
  @Produces({ MediaType.TEXT_HTML })
  @Path("{deviceid}/list")
  public Response getAccountSelectionList(@PathParam("deviceid") long deviceId) {
    Map<String, Object> model = createModel(deviceId);

    logger.debug("getAccountSelectionList");

    return Response.ok(new Viewable("/accountSelectList.jsp", model))
        .header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();
  }

  @GET
  @Produces({ MediaType.TEXT_HTML })
  @Path("{deviceid}/search")
  public Response getAccountSelectionSearch(@PathParam("deviceid") long deviceId) {
    Map<String, Object> model = createModel(deviceId);

    logger.debug("getAccountSelectionSearch");
    
    return Response.ok(new Viewable("/accountSelectSearch.jsp", model))
        .header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();
  }

  @GET
  @Produces({ MediaType.TEXT_HTML })
  @Path("{deviceid}/code")
  public Response getAccountSelectionCode(@PathParam("deviceid") long deviceId) {
    Map<String, Object> model = createModel(deviceId);

    logger.debug("getAccountSelectionCode");
    
    return Response.ok(new Viewable("/accountSelectCode.jsp", model))
        .header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();
  }

  @GET
  @Produces({ MediaType.TEXT_HTML })
  @Path("{deviceid}/details")
  public Response getAccountDetailsPage(@PathParam("deviceid") long deviceId) {
    Map<String, Object> model = createModel(deviceId);

    ConvAuthSession session = getSession(deviceId);
    // Personal selection (null) or an id below 1 has no details to ask, so the summary is shown
    // instead.
    Long accountId = session == null ? null : session.getSharedAccountId();
    
    if (accountId == null || accountId < 1) {
      return getAccountSummaryPage(deviceId);
    }
    
    if (logger.isDebugEnabled()) { logger.debug("getAccountDetailsPage - " + session); }
    
    SharedAccount account = getExtDeviceIntegrationAPI().getSharedAccountById(accountId);
    if (account != null) {
      // The option enums go into the model as their toString names for the JSP.
      model.put("commentOption", account.getCommentOption().toString());
      model.put("invoiceOption", account.getInvoiceOption().toString());
    }
    model.put("showSummary", isShowSummaryPage(deviceId));

    return Response.ok(new Viewable("/accountDetails.jsp", model))
        .header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();  
  }

  @GET
  @Produces({ MediaType.TEXT_HTML })
  @Path("{deviceid}/summary")
  public Response getAccountSummaryPage(@PathParam("deviceid") long deviceId) {
    Map<String, Object> model = createModel(deviceId);
    
    logger.debug("getAccountSummaryPage");
    
    String username = getUsername(deviceId);
    ConvAuthSession session = getSession(deviceId);
    // A null id means the personal account, whose label is localized rather than looked up.
    Long acctId = session == null ? null : session.getSharedAccountId();
    if (acctId == null) {
      model.put("account", Message.getHtmlString("AccountPrompt.personalAccount", getUserLocale(deviceId).getLanguage(), null));
    } else {    
      SharedAccount account = getExtDeviceIntegrationAPI().getSharedAccountById(acctId);
      model.put("account", account.getAccountFullName());
    }
    // The balance is fetched for the selected account id, or with null for the personal account.
    AvailableCreditAndBalance creditAndBalance = getExtDeviceIntegrationAPI().getAvailableCreditAndBalance(deviceId, username, acctId);
    String formattedBalance = getExtDeviceIntegrationAPI().formatBalance(creditAndBalance.getBalance());
    model.put("balanceFormatted", formattedBalance);

    return Response.ok(new Viewable("/accountSummary.jsp", model))
        .header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();  
  }  

  
  /**
   * JSON body for the account-list query; blank search and code mean the full list, and start and
   * count select one page.
   */
  public static class AccountFilter {
    public String search = "";
    public String code = "";
    public int start = -1;
    public int count = -1;
  }
  
  @POST
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_XML })
  @Path("{deviceid}/accountlist")
  public Response getAccountList(@PathParam("deviceid") long deviceId, AccountFilter filter) {
    
    List<SharedAccount> accounts = null;
    String username = getUsername(deviceId);
    
    AccountSelectionOptions aso = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);

    boolean isPersonal = false;
    boolean isChargeList = false;
    boolean isChargeCode = false;
    
    if (aso != null) {
      isPersonal = aso.isPersonalAccountAllowed();
      isChargeList = aso.isSharedAccountFromListAllowed();
      isChargeCode = aso.isSharedAccountWithCodeAllowed();
    }
    
    // If list allowed, handle list and list-search via avail shared accounts method...
    if (isChargeList && StringUtils.isBlank(filter.search) && StringUtils.isBlank(filter.code)) {
      accounts = getExtDeviceIntegrationAPI().getUserSharedAccounts(username, false, -1, -1);
      if (aso != null && aso.getDefaultSharedAccount() != null) {
        int ix = accounts.indexOf(aso.getDefaultSharedAccount());
        // Moves the default account to the front; an index of 0 (already first) or -1 (not in the
        // list) leaves the order unchanged.
        if (ix > 0) {
          accounts.remove(ix);
          accounts.add(0, aso.getDefaultSharedAccount());
        }
      }
    }
    // ... search by name ... 
    else if (isChargeList && !StringUtils.isBlank(filter.search)) {
      accounts = getExtDeviceIntegrationAPI().searchUserSharedAccountsByName(username, false, filter.search, false, -1, -1);
    }
    
    // ... search by full code ...
    else if (isChargeCode && StringUtils.isNotBlank(filter.code)) {
      // A code lookup yields at most one account.
      accounts = new ArrayList<SharedAccount>();
      SharedAccount acct = getExtDeviceIntegrationAPI().getSharedAccountByFullCode(username, filter.code);
      if (acct != null) {
        accounts.add(acct);
      }
    }
    
    // ... none of the methods for getting the list are configured for the user. 
    else {
      accounts = Collections.<SharedAccount>emptyList();
    }
 
    
    // handle pagination
    int numAccounts = accounts.size();
    // Example with 10 accounts: start 0 and count 5 gives items 0 to 4; start 8 and count 5 gives
    // 8 and 9; start 12 gives an empty page.
    if (filter.start + filter.count < numAccounts) {
      accounts = accounts.subList(filter.start, filter.start + filter.count);
    } else if (filter.start < numAccounts) {
      accounts = accounts.subList(filter.start, numAccounts);
    } else {
      accounts = Collections.<SharedAccount>emptyList();
    }
    
    // totalCount is the size before paging, so the client can tell how many pages exist.
    String acctXml = buildAccountListXml(deviceId, numAccounts, isPersonal, accounts);
    return Response.ok(acctXml).header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();
  }
  
  
  /**
   * JSON body for a selection: id -1 means look the account up by code, 0 means the personal
   * account, and any other value is a shared account id.
   */
  public static class AccountInfo {
    public long id = -1;
    public String code = "";
  }
  
  @POST
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.TEXT_PLAIN })
  @Path("{deviceid}/setaccount")  
  public Response setAccount(@PathParam("deviceid") long deviceId, AccountInfo accountInfo) {
    logger.debug("setAccount: id=" + String.valueOf(accountInfo.id) + ", code=" + accountInfo.code);
    
    String result;
    ConvAuthSession session = getSession(deviceId);
    if (session == null) {
      result = "Error: no login session for device " + deviceId;
    } else {
      // This starting reply is kept when a valid selection does not need the details page.
      result = isShowSummaryPage(deviceId) ? "nextpage:summary" : "";
    
      long accountId = -1;
      
      String username = getUsername(deviceId);
      
      if (accountInfo.id != -1) {
        accountId = accountInfo.id;
        if (accountId != 0) {
          SharedAccount acct = getExtDeviceIntegrationAPI().getSharedAccountById(accountId);
          // A shared id is accepted only if the account exists, is enabled and is among the user's
          // shared accounts; otherwise it becomes -1.
          if (acct == null || !acct.isEnabled()
              || !getExtDeviceIntegrationAPI().getUserSharedAccounts(username, false, -1, -1).contains(acct)) {
            accountId = -1;
          }
        }
      } else {
        SharedAccount acct = getExtDeviceIntegrationAPI().getSharedAccountByFullCode(username, accountInfo.code);
        // By code, only an enabled account is accepted; a missing one leaves accountId at -1.
        if (acct != null && acct.isEnabled()) {
          accountId = acct.getAccountId();
        }
      }
      
      if (accountId == -1) {
        // An invalid choice returns a localized message as the reply text instead of a nextpage
        // token.
        result = Message.getHtmlString("AccountCodePrompt.invalid", getUserLocale(deviceId).getLanguage(), null);
      } else {
      
        // accountId 0 is 'Personal Account'
        if (accountId == 0) { 
          // The username can be null here because setAccount reads it only when an account is
          // given.
          setAccount(deviceId, null, null);
        } else {
          SharedAccount account = getExtDeviceIntegrationAPI().getSharedAccountById(accountId);

          if (setAccount(deviceId, username, account)) {
            // This overrides the summary token so the client asks for comment or invoice details
            // first.
            result = "nextpage:details";
          }
        }
      }
    }
    
    return Response.ok(result)
        .header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();
  }
  

  /**
   * JSON body for the details page; a nonzero invoice means show on invoice.
   */
  public static class AccountDetails {
    public String comment = "";
    public int invoice;
  }

  @POST
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.TEXT_PLAIN })
  @Path("{deviceid}/setdetails")  
  public Response setDetails(@PathParam("deviceid") long deviceId, AccountDetails details) {
    logger.debug("setDetails: comment=" + details.comment + ", showOnInvoice=" + String.valueOf(details.invoice));

    ConvAuthSession session = getSession(deviceId);
    SharedAccount acct = getExtDeviceIntegrationAPI().getSharedAccountById(session.getSharedAccountId());
    
    if (acct != null) {
      AccountInvoiceOption invoiceOption = acct.getInvoiceOption();
      AccountCommentOption commentOption = acct.getCommentOption();
      
      // Only the two user-choice invoice options let the user's flag override the value set when
      // the account was chosen.
      if (invoiceOption == AccountInvoiceOption.USER_CHOICE_OFF || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON) {
        session.setShowOnInvoice(details.invoice != 0);
      }
      
      // The comment is stored unless the account takes no comments.
      if (commentOption != AccountCommentOption.NO_COMMENT) {
        session.setComment(details.comment);
      }
    }

    String result = isShowSummaryPage(deviceId) ? "nextpage:summary" : "";
    return Response.ok(result)
        .header("Cache-Control", "no-cache, no-store").header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT").build();    
  }

  
  
  /**
   * Builds the model entries every JSP page shares; the version is "major.minor.build", and
   * deviceId and the application name are escaped for use inside single-quoted JavaScript strings.
   */
  private Map<String, Object> createModel(long deviceId) {

    ApplicationInfo ai = getApplicationInfo();
    String version = ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();

    Map<String, Object> model = Maps.newHashMap();

    // resource paths
    model.put("rootpath", "/device/xerox/eip2");
    model.put("basepath", "/device/xerox/eip2/ui/account/" + deviceId);    
    model.put("logopath", getLogoPath());

    model.put("deviceId", WebUtils.escapeForSingleQuotedJSString(String.valueOf(deviceId)));
    model.put("lang", getUserLocale(deviceId).getLanguage());
    model.put("username", getUsername(deviceId));
    model.put("applicationName", WebUtils.escapeForSingleQuotedJSString(getApplicationInfo().getApplicationName()));
    model.put("version", version);
    model.put("smallScreen", getIsSmallScreen());
    model.put("showClose", true);
    return model;
  }

  private String buildAccountListXml(long deviceId, int totalCount, boolean isPersonal, List<SharedAccount> accounts) {
    
    // Display names are cut to 100 characters unless the device config gives another integer; a
    // non-numeric value is logged and 100 is kept.
    int truncateLen = 100;
    String truncateStr = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.xerox.shared-account-truncate-length");
    if (!StringUtils.isBlank(truncateStr)) {
      try {
        truncateLen = Integer.parseInt(truncateStr);
      } catch (NumberFormatException nfe) {
        logger.debug("Config ext-device.xerox.shared-account-truncate-length is not a valid integer");
      }
    }

    StringBuilder sb = createXmlStringBuilder();
    // The root carries the unpaged total and 1 or 0 for whether the personal account may be
    // chosen.
    sb.append("<accounts totalCount=\"" +  Integer.toString(totalCount) + "\" isPersonal=\"" + (isPersonal ? "1" : "0") + "\">");
    if (accounts != null) {
      for (SharedAccount acct : accounts) {
        sb.append("<account>");
        writeElementString(sb, "id", Long.toString(acct.getAccountId()));
        writeElementString(sb, "enabled", acct.isEnabled() ? "1" : "0");
        writeElementString(sb, "displayname", acct.getTruncatedAccountFullName(truncateLen));
        sb.append("</account>");
      }
    }
    sb.append("</accounts>");
    String acctXml = sb.toString();
    return acctXml;
  }

  /*
   * Returns true/false if the account details page should be interposed.
   */
  private boolean setAccount(long deviceId, String username, SharedAccount account) {
    // Without a session nothing is stored and no details page is asked for.
    ConvAuthSession session = getSession(deviceId);
    if (session == null) { return false; }
    boolean askDetails = false;

    if (account == null) {
      session.setSharedAccountId(null);
    }   
    else { 
      session.setSharedAccountId(account.getAccountId());

      AccountInvoiceOption invoiceOption = account.getInvoiceOption();
      // Show-on-invoice starts true for ALWAYS_INVOICE and USER_CHOICE_ON; setDetails can later
      // change it for the user-choice options.
      session.setShowOnInvoice(
        invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE || 
        invoiceOption == AccountInvoiceOption.USER_CHOICE_ON);
 
      AccountSelectionOptions aso = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);
      // Details are asked only when the user has advanced account options and the account offers
      // an invoice choice or takes comments.
      if (aso != null && aso.hasAdvancedAccountOptions()) {
        if (invoiceOption == AccountInvoiceOption.USER_CHOICE_OFF || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON
            || account.getCommentOption() != AccountCommentOption.NO_COMMENT) {
          askDetails = true;
        }
      }
    }
    
    // The session's selection, including the personal case, is recorded for the user after every
    // change.
    setUserAccountSelectionFromCurrentSession(deviceId);
    return askDetails;
  }
  
  private boolean isShowSummaryPage(long deviceId) {
    // The device's account-confirmation setting decides whether the summary page is shown.
    return getExtDeviceIntegrationAPI().isAccountConfirmationEnabled(deviceId);
  }
}
