/*
 * Serves the Xerox account selection UI. It renders the full page per browser generation and the
 * list, search and code tab fragments for first-generation devices. It also provides a paged JSON
 * account list, endpoints that set the chosen account, and the service description and icon. The
 * account list is filtered by the superclass's selection options, sliced by offset and limit, and
 * serialised with Jackson. Setting an account needs a conv-auth session for the device and an
 * enabled account. The first-generation default tab comes from the
 * "ext-device.xerox.initial-account-tab" device config.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.model.DisplayText;
import biz.brarorex.pcng.ext.device.xerox.eip2.model.SharedAccountsListPagedModel;
import biz.brarorex.pcng.ext.device.xerox.eip2.resource.XeroxDeviceResources;
import biz.brarorex.pcng.ext.device.xerox.eip2.resource.XeroxDeviceStyle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.ImmutableSet;
import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.AccountSelectionController;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.SharedAccount;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@XeroxController
public class XeroxAccountSelectionController extends AccountSelectionController {

  private static final String ICON_FILE_TEMPLATE = "accountselect%d.png";

  private static final String FIRST_GENERATION_BROWSER_TEMPLATE = "xerox/firstgeneration/account-selection";

  private static final String SECOND_GENERATION_BROWSER_TEMPLATE = "xerox/account-selection";

  private static final String LIST_TAB_FRAGMENT = "xerox/firstgeneration/account-list-tab :: list";

  private static final String CODE_TAB_FRAGMENT = "xerox/firstgeneration/account-code-tab :: form";

  private static final String DEFAULT_MODE_ATTR = "defaultMode";

  private static final String ACCOUNT_TAB_LIST = "list";

  private static final String ACCOUNT_TAB_SEARCH = "search";

  private static final String ACCOUNT_TAB_CODE = "code";

  /**
   * Accepted values of the initial-tab config after lowercasing.
   */
  private static final Set<String> ACCOUNT_MODES = ImmutableSet.of(ACCOUNT_TAB_LIST, ACCOUNT_TAB_SEARCH,
      ACCOUNT_TAB_CODE);

  /**
   * An id of 0 on set-account selects the user's personal account rather than a shared account
   * lookup.
   */
  private static final long PERSONAL_ACCOUNT_REQUEST_ID = 0L;

  private final XeroxConvAuthManager manager;

  private final XeroxDeviceResources resources;

  private final XeroxDeviceStyle style;

  @Autowired
  public XeroxAccountSelectionController(ExtDeviceAPI extDeviceAPI, XeroxDeviceResources resources,
      XeroxDeviceStyle style, MessageSource messageSource, UserSession userSession, EventBus eventBus,
      ResourceConfig resourceConfig, XeroxConvAuthManager manager) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    this.resources = resources;
    this.style = style;
    this.manager = manager;
  }

  @Override
  protected String accountSelectionPage(long deviceId, Model model, Locale locale,
      List<SharedAccount> foundAccounts) {
    // Style picks one supplier. Only the first-generation one adds the accountSelection and
    // defaultMode model attributes; the other defers fully to the superclass.
    return style.getBrowserTemplatePage(deviceId,
        () -> super.accountSelectionPage(deviceId, model, locale, foundAccounts), () -> {
          model.addAttribute("accountSelection", getAccountSelectionOptions());
          model.addAttribute(DEFAULT_MODE_ATTR,
              getDefaultMode(deviceId, getAccountSelectionOptions().isSharedAccountFromListAllowed()));
          return FIRST_GENERATION_BROWSER_TEMPLATE;
        });
  }

  protected String getPageTemplate() {
    return SECOND_GENERATION_BROWSER_TEMPLATE;
  }

  @GetMapping(value = "/{deviceId}/account-select/list")
  public String getAccountSelectListFragment() {
    return LIST_TAB_FRAGMENT;
  }

  /**
   * Search reuses the list fragment, with showSearchField set so the fragment shows the search
   * input.
   */
  @GetMapping(value = "/{deviceId}/account-select/search")
  public String getAccountSelectSearchFragment(Model model) {
    model.addAttribute("showSearchField", true);
    return getAccountSelectListFragment();
  }

  @GetMapping(value = "/{deviceId}/account-select/code")
  public String getAccountSelectCodeFragment() {
    return CODE_TAB_FRAGMENT;
  }

  @PostMapping(value = "/{deviceId}/account-select/account-list")
  @ResponseBody
  public String getAccountList(@PathVariable("deviceId") @DeviceId long deviceId,
      @RequestParam(value = "search", required = false) @Nullable String search,
      @RequestParam(value = "code", required = false) @Nullable String code, @RequestParam("offset") int offset,
      @RequestParam("limit") int limit, HttpServletResponse response) throws IOException {
    // With listing allowed and no search or code, the full list is used; a search runs a name
    // search. A code, where allowed, replaces the result with the single matching account; if no
    // account matches, the earlier result stays.
    AccountSelectionOptions options = getAccountSelectionOptions();
    String username = userSession.getUsername();
    List<SharedAccount> accounts = Collections.emptyList();

    if (options.isSharedAccountFromListAllowed()) {
      if (StringUtils.isBlank(search) && StringUtils.isBlank(code)) {
        accounts = extDeviceAPI.getUserSharedAccounts(deviceId, username, false, -1, -1);
        SharedAccount defaultSharedAccount = options.getDefaultSharedAccount();
        // The default account is moved to the front only on the first page, and only if it is
        // present but not already first; for example, [A, B, D] with default D becomes [D, A, B].
        if (offset == 0 && defaultSharedAccount != null) {
          int ix = accounts.indexOf(defaultSharedAccount);
          if (ix > 0) {
            accounts.remove(ix);
            accounts.add(0, defaultSharedAccount);
          }
        }

      } else if (StringUtils.isNotBlank(search)) {
        accounts = extDeviceAPI.searchUserSharedAccountsByName(deviceId, username, false, search, false, -1, -1);
      }
    }
    // When listing is allowed and both search and code are given, search wins and code is ignored;
    // when listing is not allowed, the code is used even alongside a search.
    if (options.isSharedAccountWithCodeAllowed() && StringUtils.isNotBlank(code)
        && (StringUtils.isBlank(search) || !options.isSharedAccountFromListAllowed())) {
      SharedAccount acct = extDeviceAPI.getSharedAccountByFullCode(deviceId, username, code);
      if (acct != null) {
        accounts = Collections.singletonList(acct);
      }
    }

    // The total is taken before slicing. For example, with 25 accounts, offset 20 and limit 10: 30
    // is not less than 25, and 20 is, so items 20 to 24 are returned; offset 30 returns an empty
    // list.
    int numAccounts = accounts.size();
    if (offset + limit < numAccounts) {
      accounts = accounts.subList(offset, offset + limit);
    } else if (offset < numAccounts) {
      accounts = accounts.subList(offset, numAccounts);
    } else {
      accounts = Collections.emptyList();
    }

    // Set total number of accounts so that we can compute how many pages to query
    SharedAccountsListPagedModel model = new SharedAccountsListPagedModel(accounts,
        options.isPersonalAccountAllowed(), numAccounts);
    // The truncate length is applied only when the device config supplies one.
    getDeviceConfig(deviceId, "ext-device.xerox.shared-account-truncate-length").ifPresent(
        model::setAccountNameTruncateLength);

    // The JSON body is sent with a text/plain content type.
    response.setContentType("text/plain");
    return convertSharedAccountsListPagedModelToJSON(model);

  }

  @PostMapping(value = "/{deviceId}/account-select/set-account", params = "id")
  @ResponseBody
  public String setAccount(Locale locale, @PathVariable("deviceId") @DeviceId long deviceId,
      @RequestParam("id") long accountId) {
    // Any id other than 0 is looked up as a shared account by id.
    return setSharedAccount(deviceId, locale, accountId == PERSONAL_ACCOUNT_REQUEST_ID ? userSession.getPersonalAccount()
        : extDeviceAPI.getSharedAccountById(accountId));
  }

  @PostMapping(value = "/{deviceId}/account-select/set-account", params = "code")
  @ResponseBody
  public String setAccount(Locale locale, @PathVariable("deviceId") @DeviceId long deviceId,
      @RequestParam("code") String code) {
    return setSharedAccount(deviceId, locale,
        extDeviceAPI.getSharedAccountByFullCode(deviceId, userSession.getUsername(), code));
  }

  /**
   * Returns the next-page directive on success, the localized invalid-selection message for a null
   * or disabled account, or an error string when the device has no conv-auth session. The session
   * is only checked for existence.
   */
  private String setSharedAccount(long deviceId, Locale locale, @Nullable SharedAccount sharedAccount) {
    return Optional.ofNullable(manager.getSession(deviceId)).map(session -> {
      if (sharedAccount != null && sharedAccount.isEnabled()) {
        setPreSelectedAccount(sharedAccount);
        return "nextpage:account-details?return=unlock";
      } else {
        return getMessage("invalid-account-selection", locale);
      }
    }).orElse("Error: no login session for device " + deviceId);
  }

  @GetMapping(path = "/{deviceId}/account-select/description", produces = "text/xml")
  @ResponseBody
  public DisplayText getAppDescription(Locale locale) {
    return new DisplayText(getMessage("account-selection-prompt", locale),
        getMessage("account-selection-prompt.description", locale));
  }

  @GetMapping(path = "/{deviceId}/account-select/icon")
  @ResponseBody
  public ResponseEntity<InputStreamResource> getIcon(
      @RequestHeader(value = "uistyle-servicehome-iconsize", required = false) @Nullable String iconDimensions) {
    // The icon size is formatted into the file name; for example, size 48 gives
    // "accountselect48.png".
    String iconFilename = String.format(ICON_FILE_TEMPLATE, style.getIconSize(iconDimensions));
    return resources.createAppIconResponse(iconFilename);
  }

  /**
   * The config value is lowercased and kept only if it is a known mode, and "list" only when
   * listing is allowed; otherwise the superclass default is used, calling super directly rather
   * than the override below. For example, "LIST" with listing disallowed falls back.
   */
  private String getDefaultMode(long deviceId, boolean isSharedAccountFromListAllowed) {
    return Optional.of(extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.initial-account-tab"))
        .map(String::toLowerCase).filter(ACCOUNT_MODES::contains)
        .filter(mode -> !mode.equals(ACCOUNT_TAB_LIST) || isSharedAccountFromListAllowed).orElse(
            super.defaultSearchBy(deviceId, isSharedAccountFromListAllowed));
  }

  @Override
  protected String defaultSearchBy(long deviceId, boolean isSharedAccountFromListAllowed) {
    // Matches "code" exactly, so "Code" falls through to the superclass, unlike getDefaultMode,
    // which lowercases first.
    String initial = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.initial-account-tab");
    if ("code".equals(initial)) {
      return initial;
    }
    return super.defaultSearchBy(deviceId, isSharedAccountFromListAllowed);
  }

  private String convertSharedAccountsListPagedModelToJSON(SharedAccountsListPagedModel model) throws IOException {
    // A new mapper is built on every call, with indented output.
    ObjectMapper sharedAccountsListMapper = new ObjectMapper();
    sharedAccountsListMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    return sharedAccountsListMapper.writeValueAsString(model);
  }
}
