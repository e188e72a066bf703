/*
 * Serves Xerox account selection: it renders the selection page, serves its list, search and code
 * tab fragments, returns paged shared-account lists as JSON text, and records the chosen account
 * for the next page. A request lists accounts through getAccountList, then posts either an account
 * id or an account code to set-account; both paths end in setSharedAccount, which needs a login
 * session from the auth manager for the device. The username always comes from the session-scoped
 * user session, so all lookups are for the logged-in user.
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

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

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

    /**
     * Format pattern for the icon file name; the %d is filled with the size the style picks.
     */
    private static final String ICON_FILE_TEMPLATE = "accountselect%d.png";
    private static final String FIRST_GENERATION_BROWSER_TEMPLATE = "xerox/firstgeneration/account-selection";
    private static final String SECOND_GENERATION_BROWSER_TEMPLATE = "xerox/account-selection";

    private static final String LIST_TAB_FRAGMENT = "xerox/firstgeneration/account-list-tab :: list";
    private static final String CODE_TAB_FRAGMENT = "xerox/firstgeneration/account-code-tab :: form";

    private static final String DEFAULT_MODE_ATTR = "defaultMode";

    /**
     * Tab names, compared against the device's initial-tab setting after lower-casing in
     * getDefaultMode.
     */
    private static final String ACCOUNT_TAB_LIST = "list";
    private static final String ACCOUNT_TAB_SEARCH = "search";
    private static final String ACCOUNT_TAB_CODE = "code";

    private static final Set<String> ACCOUNT_MODES = ImmutableSet.of(
            ACCOUNT_TAB_LIST,
            ACCOUNT_TAB_SEARCH,
            ACCOUNT_TAB_CODE);

    /**
     * An account id of 0 in set-account means the user's personal account from the session, not a
     * shared account looked up by id.
     */
    private static final long PERSONAL_ACCOUNT_REQUEST_ID = 0L;

    private final XeroxConvAuthManager manager;
    private final XeroxDeviceResources resources;
    private final XeroxDeviceStyle style;

    @Autowired
    public XeroxAccountSelectionController(ExtDeviceAPI extDeviceAPI,
                                           XeroxDeviceResources resources,
                                           XeroxDeviceStyle style,
                                           MessageSource messageSource,
                                           UserSession userSession,
                                           EventBus eventBus,
                                           ResourceConfig resourceConfig,
                                           XeroxConvAuthManager manager) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);

        this.resources = resources;
        this.style = style;
        this.manager = manager;
    }

    @Override
    protected String accountSelectionPage(final long deviceId, final Model model, final Locale locale, final List<SharedAccount> foundAccounts) {
        // The style receives two suppliers and runs the one it chooses, so the parent page or the
        // first-generation page is built, never both.
        return style.getBrowserTemplatePage(
                deviceId,
                () -> super.accountSelectionPage(deviceId, model, locale, foundAccounts),
                () -> {
                    // Only the first-generation page gets the options and default tab in its
                    // model; getAccountSelectionOptions is called once per attribute.
                    model.addAttribute("accountSelection", getAccountSelectionOptions());
                    model.addAttribute(DEFAULT_MODE_ATTR, getDefaultMode(deviceId, getAccountSelectionOptions().isSharedAccountFromListAllowed()));
                    return FIRST_GENERATION_BROWSER_TEMPLATE;
                });
    }

    protected String getPageTemplate() {
        return SECOND_GENERATION_BROWSER_TEMPLATE;
    }

    @GetMapping("/{deviceId}/account-select/list")
    public String getAccountSelectListFragment() {
        return LIST_TAB_FRAGMENT;
    }

    @GetMapping("/{deviceId}/account-select/search")
    public String getAccountSelectSearchFragment(final Model model) {
        // The search tab reuses the list fragment; this flag is what makes it render a search
        // field.
        model.addAttribute("showSearchField", true);
        return getAccountSelectListFragment();
    }

    @GetMapping("/{deviceId}/account-select/code")
    public String getAccountSelectCodeFragment() {
        return CODE_TAB_FRAGMENT;
    }

    @PostMapping("/{deviceId}/account-select/account-list")
    @ResponseBody
    public String getAccountList(
            @PathVariable("deviceId") @DeviceId long deviceId,
            @RequestParam(value = "search", required = false) @Nullable String search,
            @RequestParam(value = "code", required = false) @Nullable String code,
            @RequestParam("offset") int offset,
            @RequestParam("limit") int limit,
            HttpServletResponse response) throws IOException {

        // The result depends on which selection modes the options allow and on which of search and
        // code are non-blank.
        AccountSelectionOptions options = getAccountSelectionOptions();
        String username = userSession.getUsername();

        List<SharedAccount> accounts = Collections.emptyList();

        if (options.isSharedAccountFromListAllowed()) {
            // With neither search nor code, the full list for the user is fetched unpaged (-1,
            // -1); paging is applied below.
            if (StringUtils.isBlank(search) && StringUtils.isBlank(code)) {
                accounts = extDeviceAPI.getUserSharedAccounts(deviceId, username, false, -1, -1);
                SharedAccount defaultSharedAccount = options.getDefaultSharedAccount();

                // Ensure the default account is at the top so every page uses the same ordering
                if (defaultSharedAccount != null) {
                    // Example: with the default at index 3, it is removed and reinserted at 0, and
                    // the accounts at 0 to 2 shift to 1 to 3; at index 0 or absent (-1) nothing
                    // moves.
                    int ix = accounts.indexOf(defaultSharedAccount);
                    if (ix > 0) {
                        accounts.remove(ix);
                        accounts.addFirst(defaultSharedAccount);
                    }
                }
            }
            else if(StringUtils.isNotBlank(search)) {
                accounts = extDeviceAPI.searchUserSharedAccountsByName(deviceId, username, false, search, false, -1, -1);
            }
        }
        // A code is used only when search is blank or list selection is not allowed, so with list
        // selection on, a search overrides a code; a code that finds nothing leaves the list
        // empty, since no list branch ran.
        if (options.isSharedAccountWithCodeAllowed() && StringUtils.isNotBlank(code)
                && (StringUtils.isBlank(search) || !options.isSharedAccountFromListAllowed())) {
            SharedAccount acct = extDeviceAPI.getSharedAccountByFullCode(deviceId, username, code);
            if (acct != null) {
                accounts = Collections.singletonList(acct);
            }
        }

        // The total is taken before slicing and sent in the model, so the client sees the full
        // count for any page.
        int numAccounts = accounts.size();
        // Example with 25 accounts: offset 0, limit 10 gives items 0 to 9; offset 20, limit 10
        // falls to the next branch and gives 20 to 24; offset 30 gives an empty page.
        if(offset + limit < numAccounts) {
            accounts = accounts.subList(offset, offset + limit);
        }
        else if (offset < numAccounts) {
            accounts = accounts.subList(offset, numAccounts);
        }
        else {
            accounts = Collections.emptyList();
        }

        SharedAccountsListPagedModel model = new SharedAccountsListPagedModel(accounts, options.isPersonalAccountAllowed(), numAccounts);
        // A truncate length is set only when the device config supplies one.
        getDeviceConfig(deviceId, "ext-device.xerox.shared-account-truncate-length").ifPresent(model::setAccountNameTruncateLength);

        // The JSON is returned as plain text
        response.setContentType("text/plain");
        return convertSharedAccountsListPagedModelToJSON(model);
    }

    @PostMapping(value = "/{deviceId}/account-select/set-account", params = "id")
    @ResponseBody
    public String setAccount(Locale locale,
                             @PathVariable("deviceId") @DeviceId long deviceId,
                             @RequestParam("id") long accountId) {

        // The personal account is taken from the session without further checks; any other id must
        // be one of the user's shared accounts.
        return setSharedAccount(
                deviceId,
                locale,
                (accountId == PERSONAL_ACCOUNT_REQUEST_ID)
                        ? userSession.getPersonalAccount() : getUserSharedAccountById(deviceId, accountId));
    }

    /**
     * Look up the shared account with the given id, provided it is one of the shared accounts available to the
     * current user on this device.
     */
    private @Nullable SharedAccount getUserSharedAccountById(final long deviceId, final long accountId) {
        // Null means the id is unknown; the second lookup limits the result to accounts this user
        // may use on this device, compared with List.contains.
        SharedAccount account = extDeviceAPI.getSharedAccountById(accountId);
        if (account == null) {
            return null;
        }
        List<SharedAccount> userAccounts =
                extDeviceAPI.getUserSharedAccounts(deviceId, userSession.getUsername(), false, -1, -1);
        return (userAccounts != null && userAccounts.contains(account)) ? account : null;
    }

    /**
     * Handles the account code and barcode tab actions
     */
    @PostMapping(value = "/{deviceId}/account-select/set-account", params = "code")
    @ResponseBody
    public String setAccount(Locale locale, @PathVariable("deviceId") @DeviceId long deviceId, @RequestParam("code") String code) {

        // The code is resolved for this user and device, so a null result falls to the
        // invalid-selection message in setSharedAccount.
        return setSharedAccount(deviceId, locale, extDeviceAPI.getSharedAccountByFullCode(deviceId, userSession.getUsername(), code));
    }

    private String setSharedAccount(final long deviceId, final Locale locale, final @Nullable SharedAccount sharedAccount) {
        // Without a login session on the device an error string is returned and nothing is
        // selected, even for a valid account.
        return Optional.ofNullable(manager.getSession(deviceId)).map(session -> {

            // Both a missing account and a disabled one give the same localized message.
            if (sharedAccount == null || !sharedAccount.isEnabled()) {
                return getMessage("invalid-account-selection", locale);
            }

            setPreSelectedAccount(sharedAccount);
            // A directive string telling the client which page to open next rather than page
            // content.
            return "nextpage:account-details?return=unlock";
        }).orElse("Error: no login session for device " + deviceId);
    }

    /**
     * For the description element of the {@link biz.brarorex.pcng.ext.device.xerox.eip2.model.Service} prompt the user
     * to ensure they select an appropriate account.
     *
     * @param locale the locale of the call
     * @return the text as an xml fragment
     */
    @GetMapping(path = "/{deviceId}/account-select/description", produces = "text/xml")
    @ResponseBody
    public DisplayText getAppDescription(Locale locale) {

        // Both the title and the description text are looked up in the request locale.
        return new DisplayText(
                getMessage("account-selection-prompt", locale),
                getMessage("account-selection-prompt.description", locale)
        );
    }

    /**
     * Serves the icon for this service
     *
     * @return The icon
     */
    @GetMapping(path = "/{deviceId}/account-select/icon")
    @ResponseBody
    public ResponseEntity<InputStreamResource> getIcon(@RequestHeader(value = "uistyle-servicehome-iconsize", required = false) @Nullable String iconDimensions) {

        // The header may be absent; the style maps it to a size, so a size of 48 gives
        // accountselect48.png.
        String iconFilename = String.format(ICON_FILE_TEMPLATE, style.getIconSize(iconDimensions));
        return resources.createAppIconResponse(iconFilename);
    }

    /**
     * The setting is lower-cased and accepted only if it names a known tab, and list only when
     * list selection is allowed; for example LIST with the list disallowed falls back. The
     * fallback uses the parent's defaultSearchBy, not the override below, and is evaluated even
     * when the setting is accepted.
     */
    private String getDefaultMode(long deviceId, final boolean isSharedAccountFromListAllowed) {
        // list tab can only be the default if shared accounts may be selected from the list
        return Optional.of(extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.initial-account-tab"))
                .map(String::toLowerCase)
                .filter(ACCOUNT_MODES::contains)
                .filter(mode -> !mode.equals(ACCOUNT_TAB_LIST) || isSharedAccountFromListAllowed)
                .orElse(super.defaultSearchBy(deviceId, isSharedAccountFromListAllowed));
    }

    @Override
    protected String defaultSearchBy(long deviceId, final boolean isSharedAccountFromListAllowed) {
        // Unlike getDefaultMode, this match is case-sensitive, so only the exact value code is
        // returned here; anything else goes to the parent.
        String initial = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.initial-account-tab");
        if (ACCOUNT_TAB_CODE.equals(initial)) {
            return initial;
        }

        return super.defaultSearchBy(deviceId, isSharedAccountFromListAllowed);
    }

    private String convertSharedAccountsListPagedModelToJSON(SharedAccountsListPagedModel model) throws IOException {
        // A new mapper with indented output is built for each call.
        ObjectMapper objectMapper = new ObjectMapper();
        // set pretty format for JSON object
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return objectMapper.writeValueAsString(model);
    }
}
