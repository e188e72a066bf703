/*
 * Serves the admin UI's shared account search as JSON under /internal/shared-accounts. A search
 * term is first tried as an exact full PIN and, failing that, as a name-like search through the
 * account manager. Both paths can be narrowed to the accounts the current admin visit may access.
 * Each result is flattened into a map of localized name, code, parent summary and a URL built from
 * the incoming request, and all managers are looked up by bean name from the Spring web context on
 * each call.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.web.services.WebVisit;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Maps;

import jakarta.annotation.Resource;
import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Resource
@Path(SharedAccountResource.PATH)
public class SharedAccountResource {

    public static final String PATH = "/internal/shared-accounts";

    @Inject
    private ServletContext _servletContext;

    @Inject
    private HttpServletRequest _httpRequest;
    @Inject
    private HttpServletResponse _httpResponse;


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> searchSharedAccounts(
            @QueryParam("t") @DefaultValue("") String term,
            @QueryParam("isAccessibleAccountsOnly") @DefaultValue("false") boolean isAccessibleAccountsOnly,
            @QueryParam("max") @DefaultValue("30") int maxResults
    ) {
        // Security runs before the blank check, so even an empty search goes through it; a blank
        // term then returns an empty list without touching any manager.
        validateSecurityAndConfigure();

        if(StringUtils.isBlank(term)) {
            return Collections.emptyList();
        }

        // An exact PIN hit short-circuits the search and returns exactly one item, ignoring max,
        // even when other account names also contain the term.
        Optional<Account> account = getSharedAccountByFullPin(term, isAccessibleAccountsOnly);
        if (account.isPresent()) {
            return Collections.singletonList(account.map(this::shortDetailsFor).get());
        }
        else {
            SharedAccountFilter filter = createSharedAccountFilter(term, isAccessibleAccountsOnly);

            // The name search starts at offset 0 and returns up to maxResults accounts (30 by
            // default), with template accounts excluded by the filter.
            return getAccountManager().findSharedAccounts(filter, null, false, 0, maxResults)
                    .stream()
                    .map(this::shortDetailsFor)
                    .toList();
        }
    }

    private Optional<Account> getSharedAccountByFullPin(String term, boolean isAccessibleAccountsOnly) {
        Account account = getCreditSourceManager().getSharedAccountByFullPin(term, null);
        // A PIN match is hidden only when accessible accounts were requested and the visit has an
        // access restriction that omits its id; an admin with no restriction (empty Optional) sees
        // any match.
        if (account != null && isAccessibleAccountsOnly && getAccessibleAccountIds().isPresent() &&
                !getAccessibleAccountIds().get().contains(account.getId())) {
            return Optional.empty();
        }
        return Optional.ofNullable(account);
    }

    private SharedAccountFilter createSharedAccountFilter(String term, boolean isAccessibleAccountsOnly) {
        SharedAccountFilter filter = new SharedAccountFilter();
        filter.setIncludeTemplateAccount(false);
        filter.setNameLike(term);
        if (isAccessibleAccountsOnly) {
            // The id set is copied into a list for the filter; without a restriction, the filter
            // keeps only the name condition.
            getAccessibleAccountIds().ifPresent(accountIds -> filter.setAccountIdList(new ArrayList<>(accountIds)));
        }
        return filter;
    }

    private Optional<Set<Long>> getAccessibleAccountIds() {
        return getWebVisit().getVisit(_httpRequest).adminLimitAccessToAccounts();
    }

    private Map<String, Object> shortDetailsFor(Account account) {
        Map<String, Object> details = Maps.newHashMap();
        details.put("name", account.getDisplayName(getRequestLocale()));
        details.put("code", account.getFullPin());

        final Map<String, Object> parent;
        // parent is null for accounts without a parent and otherwise holds the parent's name, code
        // and url.
        if (account.getParent() == null) {
            parent = null;
        } else {
            parent = Maps.newHashMap();
            parent.put("name", account.getParentName());
            parent.put("code", account.getParentPin());

            // The parent URL is built from a temporary Account holding only the SHARED type and
            // the parent name, not from a loaded parent record.
            Account p = new Account();
            p.setAccountType(AccountTypeEnum.SHARED);
            p.setParentName(account.getParentName());
            parent.put("url", urlFor(p));
        }

        details.put("parent", parent);
        details.put("url", urlFor(account));

        return details;
    }

    private String getBaseURL() {
        HttpServletRequest r = _httpRequest;
        // Joins scheme, host, port, servlet path and PATH, always with an explicit port; for
        // example, servlet path /api on port 9191 ends in :9191/api/internal/shared-accounts.
        return r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort() + r.getServletPath() + PATH;
    }

    private String urlFor(Account account) {
        // URLEncoder applies form encoding in UTF-8, so a display name of "Art Dept" is appended
        // after a slash as Art+Dept.
        String encodedName = URLEncoder.encode(account.getDisplayName(), StandardCharsets.UTF_8);
        return getBaseURL() + "/" + encodedName;
    }

    private void validateSecurityAndConfigure() {
        WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse, true);
    }

    private Locale getRequestLocale() {
        // Reads the locale stored as a request attribute, not the request's Accept-Language
        // locale, and falls back to the JVM default when none is set.
        Locale l = (Locale) _httpRequest.getAttribute("locale");
        if (l == null) {
            return Locale.getDefault();
        }
        return l;
    }

    /**
     * Resolved on every call; each bean getter below goes through it.
     */
    private WebApplicationContext getContext() {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }

    private AccountManager getAccountManager() {
        return (AccountManager) getContext().getBean("accountManager");
    }

    private CreditSourceManager getCreditSourceManager() {
        return (CreditSourceManager) getContext().getBean("creditSourceManager");
    }

    private WebVisit getWebVisit() {
        return (WebVisit) getContext().getBean("webVisit");
    }


}
