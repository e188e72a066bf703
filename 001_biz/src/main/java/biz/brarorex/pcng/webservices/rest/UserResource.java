/*
 * Serves a JSON REST API under /internal/users for searching users, reading one user's details
 * with account balances and email addresses, and adding, deleting, verifying and sending
 * verification mail for a user's secondary email addresses. Each endpoint first calls
 * configureRequest, which sets no-cache headers and stores the web engine's locale as a request
 * attribute that balance formatting and message lookup later read back. Access checks use the
 * injected Visit session and AuthenticationManager before any data is touched. Loading a user with
 * its accounts, and the send-verification flow, run inside TransactionHelper transactions. The
 * entity builders then turn domain objects into ordered maps whose url fields link back to this
 * resource.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.EmailVerificationManager;
import biz.brarorex.pcng.service.EmailVerificationManager.SendVerificationEmailResponse;
import com.papercut.server.lang.service.TransactionHelper;
import com.papercut.server.lang.service.TransactionHelper.InTxnRunnable;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserAccountConfigManager.UserAccountConfig;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserManager.AddEmailResponse;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Resource
@Path("/internal/users")
public class UserResource {

    public static final String PATH = "/internal/users";
    private static final Log logger = LogFactory.getLog(UserResource.class);
    @Context private AccountManager _accountManager;
    @Context private AuthenticationManager _authenticationManager;
    @Context private CreditUtilities _creditUtilities;
    @Context private EmailVerificationManager _emailVerificationManager;
    @Context private HttpServletRequest _httpRequest;
    @Context private HttpServletResponse _httpResponse;
    @Context private ServletContext _servletContext;
    @Context private TransactionHelper _transactionHelper;
    @Context private UserAccountConfigManager _userAccountConfigManager;
    @Context private UserManager _userManager;
    /**
     * Null when the caller has no login session; findUsers and updateUserEmailVerification test
     * for that before reading it.
     */
    @Context private Visit _visit;
    @Context private WebEngine _webEngine;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> findUsers(@Context UriInfo uriInfo,
                                                @QueryParam("t") @DefaultValue("") String term,
                                                @QueryParam("max") @DefaultValue("30") int maxResults) {
        configureRequest();

        Visit visit = getVisit();
        // No session gives 401 and a User login gives 403, so only the other login types reach the
        // search.
        if (visit == null) {
            logger.debug("Denying request with no login session from " + getHttpServletRequest().getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        if (visit.getLoginType() == LoginType.User) {
            logger.debug("Denying request for user login type "
                    + visit.getLoginType() + " from " + getHttpServletRequest().getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        List<Map<String, Object>> users = Lists.newArrayList();
        if (StringUtils.isBlank(term)) {
            return users;
        }

        // First try card number
        User user = getUserManager().getUserByCardNumber(term);
        // A card match short-circuits, so the response holds exactly that user even if other
        // users' names contain the same text.
        if (user != null) {
            users.add(createBasicUserEntity(user, uriInfo));
            return users;
        }

        UserListFilter filter = new UserListFilter();
        // Wraps the term in wildcards for a contains match, so "ann" becomes "%ann%" and matches
        // any name containing ann.
        filter.setLikeName("%" + term + "%");
        // Takes at most maxResults rows from offset 0, which is 30 unless the max query parameter
        // gives another value.
        List<User> matches = getUserManager().getUserList(filter, 0, maxResults, null, false);
        for (User matchedUser : matches) {
            users.add(createBasicUserEntity(matchedUser, uriInfo));
        }

        return users;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{username}")
    public Map<String, Object> findUser(@Context UriInfo uriInfo, @PathParam("username") String username) {
        configureRequest();

        // Runs before the blank test, so whatever rejection it raises applies even to an empty
        // username.
        WebUtils.assertReadAccessToUser(getVisit(), username, getAuthenticationManager());
        if (StringUtils.isBlank(username)) {
            return Collections.emptyMap();
        }

        // Loading, syncing and the account lookup share one transaction; a null result from the
        // runnable signals an unknown user.
        Pair<User, List<Account>> userAndAccounts = getTransactionHelper().runInTransaction(new InTxnRunnable<Pair<User, List<Account>>>() {
            public Pair<User, List<Account>> run() {
                User user = getUserManager().getUser(username);
                if (user == null) {
                    return null;
                }
                // Syncs the external balance before the accounts are read, so the balances listed
                // in the entity reflect the sync.
                getAccountManager().syncExternalUserAccountBalance(user, null);

                // Touch the email addresses so they are loaded inside the
                // transaction
                user.getEmailAddresses().size();

                List<Account> userAccounts = getAccountManager().getUserAccounts(user);
                return Pair.from(user, userAccounts);
            }
        });
        if (userAndAccounts == null) {
            return Collections.emptyMap();
        }
        // The entity is built after the transaction has ended, which is why the email collection
        // has to be touched inside it.
        Map<String, Object> userDetails = createUserEntity(userAndAccounts.get0(), userAndAccounts.get1(), uriInfo);

        return userDetails;
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{username}/emails/{email}")
    public Response createUserEmail(@Context UriInfo uriInfo,
                                     @PathParam("username") String username,
                                     @PathParam("email") String email) {
        configureRequest();

        WebUtils.assertWriteAccessToUser(getVisit(), username, getAuthenticationManager());

        AddEmailResponse result = getUserManager().addSecondaryEmail(username, email);

        switch (result.getStatus()) {
        case SUCCESS:
            return Response.status(Status.OK)
                    .entity(createOtherEmailEntity(result.getEmail(), uriInfo)).build();

        case EMAIL_TAKEN:
            return Response.status(Status.CONFLICT).build();

        case INVALID_EMAIL:
            return Response.status(Status.BAD_REQUEST).build();
        }

        // Shouldn't be reachable
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{username}/emails/{email}/verify")
    public Response updateUserEmailVerification(@Context UriInfo uriInfo,
                                                 @PathParam("username") String username,
                                                 @PathParam("email") String email,
                                                 @Nullable @FormParam("nonce") String nonce) {
        configureRequest();

        Visit visit = getVisit();
        // Without a session the client gets 401 with a Location pointing at /user, carrying
        // username, email and the nonce (when given) as query parameters. replacePath swaps out
        // the whole base path, so the target is /user at the server root.
        if (visit == null) {
            UriBuilder loginPageBuilder = uriInfo.getBaseUriBuilder()
                    .replacePath("/user")
                    .queryParam("username", username)
                    .queryParam("email", email);
            if (nonce != null) {
                loginPageBuilder.queryParam("nonce", nonce);
            }
            URI loginPage = loginPageBuilder.build();
            return Response.status(Status.UNAUTHORIZED).location(loginPage).build();
        }

        // Checks run in this order: email format, then write access, then login type, so a
        // malformed address gives 400 even to a caller lacking access.
        if (!WebUtils.isValidEmailAddress(email)) {
            return Response.status(Status.BAD_REQUEST).build();
        }

        if (!getAuthenticationManager().userHasWriteAccessToUser(visit.getUserName(), username)) {
            return Response.status(Status.FORBIDDEN).build();
        }

        // Both branches answer 404 when the verification manager returns null and 200 with the
        // email entity otherwise.
        if (visit.getLoginType() == LoginType.Admin) {
            // If user is logged in as admin just do it
            UserEmailAddress result = getEmailVerificationManager().verifyAsAdmin(username, email);
            if (result == null) {
                return Response.status(Status.NOT_FOUND).build();
            }

            return Response.status(Status.OK).entity(createOtherEmailEntity(result, uriInfo)).build();
        } else {
            // Otherwise we need the nonce
            if (StringUtils.isBlank(nonce)) {
                // A non-admin with a missing or blank nonce gets 400 before any lookup.
                return Response.status(Status.BAD_REQUEST).build();
            }

            UserEmailAddress result = getEmailVerificationManager().verifyUsingNonce(username, nonce);
            if (result == null) {
                return Response.status(Status.NOT_FOUND).build();
            }

            return Response.status(Status.OK).entity(createOtherEmailEntity(result, uriInfo)).build();
        }
    }

    @DELETE
    @Path("{username}/emails/{email}")
    public Response deleteUserEmail(@PathParam("username") final String username,
                                     @PathParam("email") final String email) {
        configureRequest();

        WebUtils.assertWriteAccessToUser(getVisit(), username, getAuthenticationManager());

        getUserManager().deleteSecondaryEmails(UserEmailFilter.username(username).email(email).build());
        return Response.status(Status.OK).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{username}/emails/{email}/send-verification-email")
    public Response sendVerificationEmail(@Context final UriInfo uriInfo,
                                           @PathParam("username") final String username,
                                           @PathParam("email") final String email) {
        configureRequest();

        Visit visit = getVisit();
        WebUtils.assertWriteAccessToUser(visit, username, getAuthenticationManager());

        Response response = getTransactionHelper().runInTransaction(new InTxnRunnable<Response>() {
            public Response run() {
                SendVerificationEmailResponse r = getEmailVerificationManager()
                        .sendVerificationEmail(username, email);
                switch (r.getStatus()) {
                // SUCCESS answers 202 and TOO_SOON answers 429, both with the email entity so the
                // client sees its current status; ALREADY_VERIFIED and NOT_OWNER both give 409.
                case SUCCESS:
                    return Response.status(Status.ACCEPTED)
                            .entity(createOtherEmailEntity(r.getEmail(), uriInfo)).build();

                case TOO_SOON:
                    return Response.status(429).entity(createOtherEmailEntity(r.getEmail(), uriInfo)).build();

                case ALREADY_VERIFIED:
                case NOT_OWNER:
                    return Response.status(Status.CONFLICT).build();
                }
                // Shouldn't be possible to get here
                return Response.status(Status.INTERNAL_SERVER_ERROR).build();
            }
        });

        return response;
    }

    protected String getMessage(String key) {
        // Casting null to String[] makes the varargs array itself null, instead of a one-element
        // array holding null.
        return format(key, (String[]) null);
    }

    /**
     * Format a message key in the request locale.
     *
     * @param key
     *            the message key
     * @param args
     *            the message arguments
     * @return the formatted message
     */
    protected String format(String key, @Nullable String... args) {
        // Keys are prefixed, so "title" is looked up as "UserResource.title" in the locale that
        // configureRequest stored; that locale is null when no web engine was present.
        return Messages.getString(MobileReleaseResource.class, getUserLocale(), "UserResource."
                + key, args);
    }

    /**
     * Builds the short user form used for search results and as the base of the full entity. Null
     * or blank names and card numbers become empty strings, so these keys always hold a string,
     * and the LinkedHashMap keeps key order stable in the JSON.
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
     * Extends the basic entity with accounts, emails and a total balance; it iterates the user's
     * email collection, so callers must have it loaded.
     */
    protected Map<String, Object> createUserEntity(User user, List<Account> userAccounts,
                                                    UriInfo uriInfo) {

        Map<String, Object> details = createBasicUserEntity(user, uriInfo);

        Locale locale = getUserLocale();
        AccountTypeEnum paymentsAccountType = getAccountManager().getUserAccountTypeForOtherPayments();
        List<UserAccountConfig> accountConfigs = getUserAccountConfigManager().getEnabledAccounts();

        Map<String, Object> accounts = Maps.newLinkedHashMap();
        // Sums every account, for example balances 5.00 and -2.50 give a total of 2.50, which is
        // formatted in the request locale at the end.
        double totalBalance = 0;
        List<Map<String, Object>> allAccounts = Lists.newArrayListWithCapacity(userAccounts.size());
        for (Account account : userAccounts) {
            double balance = account.getBalance();
            totalBalance += balance;

            String accountName = "";
            int priority = 0;
            // There is no break, so when several enabled configs share the account's type the last
            // one's name and priority win. An account with no enabled config keeps the empty name
            // and priority 0.
            for (UserAccountConfig accountConfig : accountConfigs) {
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

            // builtIn and payments hold the same map object as the matching entry in all, and one
            // account can fill both keys; if several accounts match the same key, the last one
            // wins.
            if (account.isBuiltInUserAccount()) {
                accounts.put("builtIn", accountDetails);
            }
            if (account.getAccountType() == paymentsAccountType) {
                accounts.put("payments", accountDetails);
            }
        }
        accounts.put("all", allAccounts);

        Map<String, Object> emails = Maps.newLinkedHashMap();
        // The primary address is reported as it is and takes no part in the deduplication below.
        emails.put("primary", user.getEmail());
        List<Map<String, Object>> otherEmails = Lists.newArrayList();
        Set<String> emailsSeen = Sets.newHashSet();
        for (UserEmailAddress uea : user.getEmailAddresses()) {
            // Set.add returns false for an address already seen, so a repeated address is listed
            // once, taken from its first occurrence.
            if (emailsSeen.add(uea.getEmailAddress())) {
                otherEmails.add(createOtherEmailEntity(uea, uriInfo));
            }
        }
        emails.put("other", otherEmails);
        emails.put("url", uriInfo.getBaseUriBuilder().path(PATH).path(user.getUserName()).path("emails").build());

        details.put("emails", emails);
        details.put("accounts", accounts);
        details.put("balance", totalBalance);
        details.put("balanceFormatted", getCreditUtilities().formatBalance(totalBalance, locale));

        return details;
    }

    /**
     * The URLs stay null when the address has no user, so the map then holds null links rather
     * than leaving the keys out.
     */
    protected Map<String, Object> createOtherEmailEntity(UserEmailAddress email, UriInfo uriInfo) {
        URI url = null;
        URI sendVerificationEmailUrl = null;
        URI verifyUrl = null;
        URI userUrl = null;

        User user = email.getUser();
        if (user != null) {
            UriBuilder ub = uriInfo.getBaseUriBuilder().path(PATH).path(user.getUserName())
                    .path("emails").path(email.getEmailAddress());
            url = ub.build();
            // UriBuilder.path changes the builder it is called on, so each suffix starts from a
            // clone. Without the clones the verify URL would end in
            // send-verification-email/verify.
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

    /**
     * Builds the link on the same base as PATH, so a user named jdoe links to
     * <base>/internal/users/jdoe.
     */
    private URI urlFor(User user, UriInfo uriInfo) {
        URI uri = uriInfo.getBaseUriBuilder().path(PATH).path(user.getUserName())
                .build();
        return uri;
    }

    /**
     * Every endpoint calls this first. It disables caching and stores the web engine's locale in
     * the request attribute "locale" that getUserLocale reads; with no engine the attribute is
     * left unset.
     */
    protected void configureRequest() {
        WebUtils.setNoCacheHeaders(getHttpServletResponse());

        WebEngine webEngine = getWebEngine();
        if (webEngine != null) {
            Locale locale = webEngine.getLocale();
            getHttpServletRequest().setAttribute("locale", locale);
        }
    }

    /**
     * Returns null when configureRequest found no web engine or has not yet run for this request.
     */
    private Locale getUserLocale() {
        return (Locale) getHttpServletRequest().getAttribute("locale");
    }

    protected AccountManager getAccountManager() {
        return _accountManager;
    }

    protected AuthenticationManager getAuthenticationManager() {
        return _authenticationManager;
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

    /**
     * May return null; callers that continue without a session must handle it, as
     * updateUserEmailVerification does with its login redirect.
     */
    @CheckForNull
    protected Visit getVisit() {
        return _visit;
    }

    /**
     * configureRequest accepts a null here and then skips setting the locale.
     */
    @CheckForNull
    protected WebEngine getWebEngine() {
        return _webEngine;
    }
}
