/*
 * Serves JSON under /internal/users for user search, for single-user details with account
 * balances, and for adding, deleting, verifying and re-sending verification for a user's secondary
 * email addresses. Every endpoint first calls configureRequest, which sets no-cache headers and
 * stores the web engine's locale as a request attribute; getUserLocale reads that attribute later
 * when balances or messages are formatted. Access is checked against the injected Visit and
 * AuthenticationManager before any data is read or changed. Responses are built as
 * insertion-ordered maps, so JSON keys keep a fixed order, and every link in them is built from
 * FULLPATH.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.EmailVerificationManager;
import biz.brarorex.pcng.service.SessionManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserManager.AddEmailResponse;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.papercut.server.lang.service.TransactionHelper;
import com.papercut.server.lang.service.TransactionHelper.InTxnRunnable;

import jakarta.annotation.Nullable;
import jakarta.annotation.Resource;
import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS resource whose collaborators are all injected fields, reached through protected getters
 * so subclasses can substitute them.
 */
@Resource
@Path("/internal/users")
public class UserResource {
  private static final Logger logger = LoggerFactory.getLogger(UserResource.class);

  public static final String PATH = "/internal/users";
  /**
   * Links in responses are built from this constant rather than from the request's base URI, so
   * they assume the resource is mounted under this prefix.
   */
  public static final String FULLPATH = "/rpc/api/rest" + PATH;

  @Inject private AccountManager _accountManager;
  @Inject private AuthenticationManager _authenticationManager;
  @Inject private CreditSourceManager _creditSourceManager;
  @Inject private CreditUtilities _creditUtilities;
  @Inject private EmailVerificationManager _emailVerificationManager;
  @Inject private HttpServletRequest _httpRequest;
  @Inject private HttpServletResponse _httpResponse;
  @Inject private ServletContext _servletContext;
  @Inject private TransactionHelper _transactionHelper;
  @Inject private UserAccountConfigManager _userAccountConfigManager;
  @Inject private UserManager _userManager;

  @Inject private Visit _visit;
  @Inject private WebEngine _webEngine;
  @Inject private SessionManager _sessionManager;
  @Inject private WebCashierManager _webCashierManager;

  /**
   * Search for a user picker: a blank term gives an empty list, a card-number match gives exactly
   * one result, and otherwise up to maxResults users whose name contains the term are returned.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<Map<String, Object>> findUsers(
      @Context UriInfo uriInfo,
      @QueryParam("t") @DefaultValue("") String term,
      @QueryParam("max") @DefaultValue("30") int maxResults,
      @QueryParam("regexp") @DefaultValue("") String regexp) {
    configureRequest();
    logger.debug("term is {}, regexp is {}", term, regexp);
    var visit = getVisit();
    // A missing visit and a visit without a login are both treated as unauthenticated and get 401.
    if (visit == null || !visit.isLoggedIn()) {
      logger.debug(
          "Denying request with no login session from {}", getHttpServletRequest().getRemoteAddr());
      throw new WebApplicationException(Status.UNAUTHORIZED);
    }
    // Admins always pass; a WebCashier login passes only while web cashier is enabled; every other
    // login type gets 403. For example, a WebCashier login with the feature disabled is refused
    // here.
    if (visit.getLoginType() != LoginType.Admin
        && (!_webCashierManager.isWebCashierEnabled()
            || visit.getLoginType() != LoginType.WebCashier)) {
      logger.debug(
          "Denying request for user login type {} from {}",
          visit.getLoginType(),
          getHttpServletRequest().getRemoteAddr());
      throw new WebApplicationException(Status.FORBIDDEN);
    }

    List<Map<String, Object>> users;
    // A blank term returns an empty list without querying, rather than listing every user.
    if (StringUtils.isBlank(term)) {
      users = Lists.newArrayList();
    } else {
      // A card-number match short-circuits the name search, so a term that is both a card number
      // and part of other users' names returns just the card holder.
      var exactMatch = getUserManager().getUserByCardNumberWithRegex(term, regexp);
      if (exactMatch != null) {
        users = Collections.singletonList(createBasicUserEntity(exactMatch, uriInfo));
      } else {
        var filter = new UserListFilter();
        // The term is escaped with UserListFilter.escapeLikeWildcards and then wrapped in % on
        // both sides, which turns it into a contains match on the name.
        filter.setLikeName("%" + UserListFilter.escapeLikeWildcards(term) + "%");
        var matches = getUserManager().getUserList(filter, 0, maxResults, null, false);
        users =
            matches.stream()
                .map(user -> createBasicUserEntity(user, uriInfo))
                .collect(Collectors.toList());
      }
    }
    return users;
  }

  /**
   * Read access is asserted before the blank check. A blank username and an unknown user both
   * produce an empty JSON object, not a 404.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{username}")
  public Map<String, Object> findUser(
      @Context UriInfo uriInfo, @PathParam("username") final String username) {
    configureRequest();
    WebUtils.assertReadAccessToUser(getVisit(), username, getAuthenticationManager());
    if (StringUtils.isBlank(username)) {
      return Collections.emptyMap();
    }
    // The entity is built after this transaction returns, so everything createUserEntity needs,
    // including the email collection, must already be loaded when the lambda exits.
    var userAndAccounts =
        getTransactionHelper()
            .runInTransaction(
                () -> {
                  var user = getUserManager().getUser(username);
                  if (user == null) {
                    return null;
                  }
                  // The external balance is synced before the accounts are read, so the balances
                  // returned include the synced value.
                  getCreditSourceManager().syncExternalUserAccountBalance(user, null);
                  user.getEmailAddresses().size(); // force initialization
                  var userAccounts = getAccountManager().getUserAccounts(user);
                  return Pair.from(user, userAccounts);
                });
    // A null from the transaction means the lookup found no user.
    if (userAndAccounts == null) {
      return Collections.emptyMap();
    }
    return createUserEntity(userAndAccounts.get0(), userAndAccounts.get1(), uriInfo);
  }

  /**
   * Adds a secondary email while the session user is set to the visit's user name. The switch
   * expression has no default, so a new AddEmailResponse status will not compile until it is
   * mapped to a response here.
   */
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{username}/emails/{email}")
  public Response createUserEmail(
      @Context UriInfo uriInfo,
      @PathParam("username") final String username,
      @PathParam("email") final String email) {
    configureRequest();
    WebUtils.assertWriteAccessToUser(
        getVisit(), getHttpServletRequest(), username, getAuthenticationManager());

    var result =
        withCurrentSessionUser(
            new InTxnRunnable<AddEmailResponse>() {
              @Override
              @Nullable
              public AddEmailResponse run() {
                return getUserManager().addSecondaryEmail(username, email);
              }
            });

    Response response =
        switch (result.getStatus()) {
          // 200 with the new email's entity; a taken address gives 409 and an invalid one gives
          // 400, both with no body.
          case SUCCESS ->
              Response.status(Status.OK)
                  .entity(createOtherEmailEntity(result.getEmail(), uriInfo))
                  .build();
          case EMAIL_TAKEN -> Response.status(Status.CONFLICT).build();
          case INVALID_EMAIL -> Response.status(Status.BAD_REQUEST).build();
        };
    return response;
  }

  /**
   * The checks run in a fixed order: no visit gives 401, an invalid email gives 400, no write
   * access gives 403, an admin verifies directly, and a non-admin needs a non-blank nonce. A null
   * result from either verification path becomes 404.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{username}/emails/{email}/verify")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Response updateUserEmailVerification(
      @Context UriInfo uriInfo,
      @PathParam("username") String username,
      @PathParam("email") String email,
      /* may be null if admin is authenticated and this is ignored if so */ @FormParam("nonce")
          @Nullable
          String nonce) {
    configureRequest();
    var visit = getVisit();
    // With no visit, the 401 points at the /user page. The page's URL carries the username, email
    // and any nonce from this request.
    if (visit == null) {
      UriBuilder loginPageBuilder =
          uriInfo
              .getBaseUriBuilder()
              .replacePath("/user")
              .queryParam("username", username)
              .queryParam("email", email);
      if (nonce != null) {
        loginPageBuilder.queryParam("nonce", nonce);
      }
      URI loginPage = loginPageBuilder.build();
      return Response.status(Status.UNAUTHORIZED).location(loginPage).build();
    } else if (!WebUtils.isValidEmailAddress(email)) {
      return Response.status(Status.BAD_REQUEST).build();
    } else if (!getAuthenticationManager().userHasWriteAccessToUser(visit.getUserName(), username)) {
      return Response.status(Status.FORBIDDEN).build();
    } else if (visit.getLoginType() == LoginType.Admin) {
      var result = getEmailVerificationManager().verifyAsAdmin(username, email);
      if (result == null) {
        return Response.status(Status.NOT_FOUND).build();
      } else {
        return Response.status(Status.OK).entity(createOtherEmailEntity(result, uriInfo)).build();
      }
    } else if (StringUtils.isBlank(nonce)) {
      return Response.status(Status.BAD_REQUEST).build();
    } else {
      // Only the username and the nonce are passed here; the email from the path is used only for
      // the format check above.
      var result = getEmailVerificationManager().verifyUsingNonce(username, nonce);
      if (result == null) {
        return Response.status(Status.NOT_FOUND).build();
      } else {
        return Response.status(Status.OK).entity(createOtherEmailEntity(result, uriInfo)).build();
      }
    }
  }

  /**
   * Deletes every secondary email matching both the username and the email. The response is 200
   * whether or not anything matched.
   */
  @DELETE
  @Path("{username}/emails/{email}")
  public Response deleteUserEmail(
      @PathParam("username") final String username, @PathParam("email") final String email) {
    configureRequest();
    WebUtils.assertWriteAccessToUser(
        getVisit(), getHttpServletRequest(), username, getAuthenticationManager());
    withCurrentSessionUser(
        new InTxnRunnable<Void>() {
          @Override
          @Nullable
          public Void run() {
            getUserManager()
                .deleteSecondaryEmails(
                    UserEmailFilter.username(username).email(email).build());
            return null;
          }
        });
    return Response.status(Status.OK).build();
  }

  /**
   * Sending happens inside a transaction, and the response entity is built inside it as well.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{username}/emails/{email}/send-verification-email")
  public Response sendVerificationEmail(
      @Context final UriInfo uriInfo,
      @PathParam("username") final String username,
      @PathParam("email") final String email) {
    configureRequest();
    var visit = getVisit();
    WebUtils.assertWriteAccessToUser(visit, getHttpServletRequest(), username, getAuthenticationManager());

    return getTransactionHelper()
        .runInTransaction(
            () -> {
              var sendResult = getEmailVerificationManager().sendVerificationEmail(username, email);
              Response response =
                  switch (sendResult.getStatus()) {
                    case SUCCESS ->
                        Response.status(Status.ACCEPTED)
                            .entity(createOtherEmailEntity(sendResult.getEmail(), uriInfo))
                            .build();
                    // 429 still carries the email entity. ALREADY_VERIFIED and NOT_OWNER both map
                    // to 409 with no body.
                    case TOO_SOON ->
                        Response.status(429).entity(createOtherEmailEntity(sendResult.getEmail(), uriInfo)).build();
                    case ALREADY_VERIFIED, NOT_OWNER -> Response.status(Status.CONFLICT).build();
                  };
              return response;
            });
  }

  /**
   * Passes a null varargs array, so the message is looked up with no arguments.
   */
  protected String getMessage(String key) {
    return format(key, (String[]) null);
  }

  /**
   * Keys get the "UserResource." prefix and are looked up against the MobileReleaseResource class
   * in the request locale, which is null if configureRequest found no web engine.
   */
  protected String format(String key, @Nullable String... args) {
    return Messages.getString(MobileReleaseResource.class, getUserLocale(), "UserResource." + key, args);
  }

  /**
   * Blank names and card numbers are sent as empty strings rather than null, so clients always
   * receive strings for these keys.
   */
  protected Map<String, Object> createBasicUserEntity(User user, UriInfo uriInfo) {
    String fullName = user.getFullName();
    String cardId = user.getCardNumber();
    String cardId2 = user.getCardNumber2();
    Map<String, Object> details = Maps.newLinkedHashMap();
    details.put("username", user.getUserName());
    details.put("fullName", StringUtils.isBlank(fullName) ? "" : fullName);
    details.put("cardId", StringUtils.isBlank(cardId) ? "" : cardId);
    details.put("cardId2", StringUtils.isBlank(cardId2) ? "" : cardId2);
    details.put("url", urlFor(user, uriInfo));
    return details;
  }

  /**
   * Adds accounts and emails to the basic entity. The top-level balance is the sum over all
   * accounts; for example, balances 5.0 and -2.5 give 2.5, formatted in the request locale.
   */
  protected Map<String, Object> createUserEntity(
      User user, List<Account> userAccounts, UriInfo uriInfo) {
    Map<String, Object> details = createBasicUserEntity(user, uriInfo);
    var locale = getUserLocale();
    var paymentsAccountType = getAccountManager().getUserAccountTypeForOtherPayments();
    var accountConfigs = getUserAccountConfigManager().getEnabledAccounts();
    Map<String, Object> accounts = Maps.newLinkedHashMap();
    double totalBalance = 0;
    List<Map<String, Object>> allAccounts = Lists.newArrayListWithCapacity(userAccounts.size());
    for (var account : userAccounts) {
      double balance = account.getBalance();
      totalBalance += balance;
      String accountName = "";
      int priority = 0;
      // Every config is scanned and the last one whose type matches wins. An account with no
      // enabled config keeps the name "" and priority 0.
      for (var accountConfig : accountConfigs) {
        if (accountConfig.getAccountType() == account.getAccountType()) {
          accountName = accountConfig.getName();
          priority = accountConfig.getPriority();
        }
      }
      Map<String, Object> accountDetails = Maps.newLinkedHashMap();
      accountDetails.put("name", accountName);
      accountDetails.put("balance", balance);
      accountDetails.put("balanceFormatted", getCreditUtilities().formatBalance(balance, locale));
      accountDetails.put("priority", priority);
      accountDetails.put("restricted", account.isRestricted());
      allAccounts.add(accountDetails);

      // The two checks are independent, so one account can appear under both builtIn and payments;
      // these entries are the same map object that is also in all. If several accounts qualify,
      // the last one wins.
      if (account.isBuiltInUserAccount()) {
        accounts.put("builtIn", accountDetails);
      }
      if (account.getAccountType() == paymentsAccountType) {
        accounts.put("payments", accountDetails);
      }
    }
    accounts.put("all", allAccounts);

    Map<String, Object> emails = Maps.newLinkedHashMap();
    emails.put("primary", user.getEmail());
    List<Map<String, Object>> otherEmails = createOtherEmails(user, uriInfo);
    emails.put("other", otherEmails);
    emails.put("url", UriBuilder.fromPath(FULLPATH).path(user.getUserName()).path("emails").build());
    details.put("emails", emails);
    details.put("accounts", accounts);
    details.put("balance", totalBalance);
    details.put("balanceFormatted", getCreditUtilities().formatBalance(totalBalance, locale));
    return details;
  }

  /**
   * Duplicate addresses are dropped by exact string: Set.add returns false for an address already
   * seen, so the first occurrence is kept. For example, a@x, a@x, b@x produce two entries, in
   * iteration order.
   */
  private List<Map<String, Object>> createOtherEmails(final User user, final UriInfo uriInfo) {
    List<Map<String, Object>> otherEmails = Lists.newArrayList();
    Set<String> emailsSeen = Sets.newHashSet();
    otherEmails.addAll(
        user.getEmailAddresses().stream()
            .filter(uea -> emailsSeen.add(uea.getEmailAddress()))
            .map(uea -> createOtherEmailEntity(uea, uriInfo))
            .toList());
    return otherEmails;
  }

  /**
   * An email with no user still gets its address and status, but all four links stay null.
   */
  protected Map<String, Object> createOtherEmailEntity(UserEmailAddress email, UriInfo uriInfo) {
    URI sendVerificationEmailUrl = null;
    URI url = null;
    URI verifyUrl = null;
    URI userUrl = null;
    var user = email.getUser();
    if (user != null) {
      var ub =
          UriBuilder.fromPath(FULLPATH)
              .path(user.getUserName())
              .path("emails")
              .path(email.getEmailAddress());
      url = ub.build();
      // clone() is needed because UriBuilder is mutable. Without it, the verify link would become
      // .../emails/a@x/send-verification-email/verify instead of .../emails/a@x/verify.
      sendVerificationEmailUrl = ub.clone().path("send-verification-email").build();
      verifyUrl = ub.clone().path("verify").build();
      userUrl = urlFor(email.getUser(), uriInfo);
    }
    Map<String, Object> entity = Maps.newLinkedHashMap();
    entity.put("email", email.getEmailAddress());
    entity.put("status", email.getEmailStatus().getName());
    entity.put("url", url);
    entity.put("sendVerificationEmailUrl", sendVerificationEmailUrl);
    entity.put("verifyUrl", verifyUrl);
    entity.put("userUrl", userUrl);
    return entity;
  }

  private URI urlFor(User user, UriInfo uriInfo) {
    return UriBuilder.fromPath(FULLPATH).path(user.getUserName()).build();
  }

  /**
   * Must run before any formatting in the request, since getUserLocale only reads the attribute
   * set here. If there is no web engine, no attribute is set and the locale is null.
   */
  protected void configureRequest() {
    WebUtils.setNoCacheHeaders(getHttpServletResponse());
    var webEngine = getWebEngine();
    if (webEngine != null) {
      Locale locale = webEngine.getLocale();
      getHttpServletRequest().setAttribute("locale", locale);
    }
  }

  private Locale getUserLocale() {
    return (Locale) getHttpServletRequest().getAttribute("locale");
  }

  /**
   * Saves the current session user, swaps in the visit's user name for the call, and restores the
   * saved value in finally, even when run throws. The visit must not be null here. run is called
   * directly, so this method opens no transaction itself.
   */
  private <T> T withCurrentSessionUser(final InTxnRunnable<T> runnable) {
    String name = getSessionManager().getSessionUser();
    try {
      getSessionManager().setSessionUser(getVisit().getUserName());
      return runnable.run();
    } finally {
      getSessionManager().setSessionUser(name);
    }
  }

  protected AccountManager getAccountManager() {
    return _accountManager;
  }

  protected AuthenticationManager getAuthenticationManager() {
    return _authenticationManager;
  }

  protected CreditSourceManager getCreditSourceManager() {
    return _creditSourceManager;
  }

  protected CreditUtilities getCreditUtilities() {
    return _creditUtilities;
  }

  protected EmailVerificationManager getEmailVerificationManager() {
    return _emailVerificationManager;
  }

  protected HttpServletRequest getHttpServletRequest() {
    return _httpRequest;
  }

  protected HttpServletResponse getHttpServletResponse() {
    return _httpResponse;
  }

  protected ServletContext getServletContext() {
    return _servletContext;
  }

  protected TransactionHelper getTransactionHelper() {
    return _transactionHelper;
  }

  protected UserAccountConfigManager getUserAccountConfigManager() {
    return _userAccountConfigManager;
  }

  protected UserManager getUserManager() {
    return _userManager;
  }

  @Nullable
  protected Visit getVisit() {
    return _visit;
  }

  @Nullable
  protected WebEngine getWebEngine() {
    return _webEngine;
  }

  protected SessionManager getSessionManager() {
    return _sessionManager;
  }
}
