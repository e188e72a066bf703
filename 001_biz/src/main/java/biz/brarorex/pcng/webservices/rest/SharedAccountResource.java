/*
 * Serves a JSON search over shared accounts at an internal REST path. Each request first passes
 * the admin UI security check. A blank term then yields an empty list, an exact full-PIN match
 * yields that one account, and otherwise a name-like search capped at the requested maximum
 * supplies the results. Each account becomes a small map of name, code, parent and a URL built
 * from the incoming request's scheme, host, port and servlet path. The injected request, response
 * and servlet context are shared by all helpers, and the account manager is fetched from the
 * Spring web application context on each call.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Resource
@Path(SharedAccountResource.PATH)
@DefaultAnnotation(Nonnull.class)
public class SharedAccountResource {

  /**
   * Appended to the servlet path in getBaseURL as well as naming the resource path, so account
   * URLs follow this value if it changes.
   */
  public static final String PATH = "/internal/shared-accounts";

  /**
   * Used only to reach the Spring web application context from which the account manager bean is
   * fetched.
   */
  @Context private ServletContext _servletContext;
  @Context private HttpServletRequest _httpRequest;
  @Context private HttpServletResponse _httpResponse;

  /**
   * Perform a search on shared accounts and return account details.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<Map<String, Object>> searchSharedAccounts(
      @QueryParam("t") @DefaultValue("") String term,
      @QueryParam("max") @DefaultValue("30") int maxResults) {

    // Only return details for authorized requests
    validateSecurityAndConfigure();

    List<Map<String, Object>> accounts = Lists.newArrayList();
    // Blank covers null, empty and whitespace-only terms, so the default empty parameter returns
    // an empty JSON array instead of searching.
    if (StringUtils.isBlank(term)) {
      return accounts;
    }

    // First check for a direct PIN match on the search term. If this is found we return it.
    Account account = getAccountManager().getSharedAccountByFullPin(term, null);
    if (account != null) {
      accounts.add(shortDetailsFor(account));
      return accounts;
    }

    // Find all shared accounts that match
    SharedAccountFilter filter = new SharedAccountFilter();
    filter.setIncludeTemplateAccount(false);
    filter.setNameLike(term);

    // Results start at offset 0 and are capped by maxResults, so with the default of 30 at most 30
    // entries come back.
    List<Account> matches = getAccountManager().findSharedAccounts(filter, null, false, 0, maxResults);
    for (Account match : matches) {
      accounts.add(shortDetailsFor(match));
    }

    return accounts;
  }

  /**
   * The name shown is localised to the request locale, while the URL is built from the display
   * name without a locale.
   */
  private Map<String, Object> shortDetailsFor(Account account) {
    Map<String, Object> details = Maps.newHashMap();
    details.put("name", account.getDisplayName(getRequestLocale()));
    details.put("code", account.getFullPin());

    Map<String, Object> parent;
    // A top-level account still gets a "parent" key, with a null value.
    if (account.getParent() == null) {
      parent = null;
    } else {
      parent = Maps.newHashMap();
      parent.put("name", account.getParentName());
      parent.put("code", account.getParentPin());

      // A shared account carrying only the parent name is built here so that urlFor can be reused
      // to produce the parent's URL.
      Account parentAccount = new Account();
      parentAccount.setAccountType(AccountTypeEnum.SHARED);
      parentAccount.setParentName(account.getParentName());
      parent.put("url", urlFor(parentAccount));
    }
    details.put("parent", parent);

    details.put("url", urlFor(account));

    return details;
  }

  private String getBaseURL() {
    StringBuilder sb = new StringBuilder();
    HttpServletRequest request = _httpRequest;
    sb.append(request.getScheme());
    sb.append("://");
    sb.append(request.getServerName());
    sb.append(":");
    sb.append(request.getServerPort());
    sb.append(request.getServletPath());
    sb.append(PATH);
    return sb.toString();
  }

  private String urlFor(Account account) {
    String encodedName;

    try {
      // Spaces become plus signs and slashes are escaped, so a name like "Dept A/B" becomes
      // "Dept+A%2FB" and stays a single path segment.
      encodedName = URLEncoder.encode(account.getDisplayName(), "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      // Every Java platform must support UTF-8, so this branch is not expected to run; if it did,
      // the URL would end in a bare slash.
      encodedName = "";
    }

    return getBaseURL() + "/" + encodedName;
  }

  private void validateSecurityAndConfigure() {
    WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse);
  }

  private Locale getRequestLocale() {
    // The locale comes from a request attribute; when it is absent, the server JVM's default
    // locale is used.
    Locale locale = (Locale)_httpRequest.getAttribute("locale");
    if (locale == null) {
      return Locale.getDefault();
    } else {
      return locale;
    }
  }
  private WebApplicationContext getContext() {
    return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
  }

  private AccountManager getAccountManager() {
    // The bean is looked up by name on every call and is not kept in a field.
    return (AccountManager)getContext().getBean("accountManager");
  }

}
