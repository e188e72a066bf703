/*
 * Serves a browser print client over REST under /internal/webclient. logIn authenticates by one of
 * three paths: a remember-me cookie, a Base64 password, or a username-only SSO attempt. On success
 * it marks a ClientSession, keyed by the real username, "WEB_CLIENT" and the remote IP, as
 * authenticated for a configured time. Most other endpoints first pass requireClientLoginFor, then
 * delegate to ClientRPCHandler and turn its Hashtable and Vector results into JSON maps by
 * stripping dotted key prefixes. The jobs status endpoint merges held jobs, jobs awaiting
 * verification and recent print logs into one newest-first list, with duplicates removed by job
 * id. Service beans are fetched from the Spring web application context on each call; the request,
 * response and servlet context are injected per request.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.common.ClientPrintPopupConfig;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.AzureMFAUtils;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.xmlrpc.ClientRPCHandler;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path(WebClientResource.PATH)
public class WebClientResource {

  private static final Logger logger = LoggerFactory.getLogger(WebClientResource.class);
  public static final String PATH = "/internal/webclient";
  /**
   * Equals the start of verifyEmail's relative path "jobs/verify/{emailJobId}", so the two must be
   * kept in step.
   */
  public static final String VERIFY_PATH_PREFIX = "jobs/verify";
  /**
   * A single instance is shared by every request; the comparator has no fields, so sharing needs
   * no locking.
   */
  private static final JobTimeComparator JOB_TIME_COMPARATOR_DESC = new JobTimeComparator();
  /**
   * Injected per request by JAX-RS; the bean getters below resolve the Spring context through it.
   */
  @Context private ServletContext _servletContext;
  /**
   * Supplies the remote IP, the HTTP session, the base URL and the "locale" attribute used
   * throughout.
   */
  @Context private HttpServletRequest _httpRequest;
  /**
   * Used only to set no-cache headers through configureResponse.
   */
  @Context private HttpServletResponse _httpResponse;

  /** Returns only the client auth response Hashtable. */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/log-in")
  public Map<String, Object> logIn(
      @PathParam("username") String inputUsername,
      @FormParam("password") String passwordBase64,
      @FormParam("authCookie") String authCookie) {

    // The path is chosen by which field is non-blank, checked in this order: authCookie, then
    // password, then neither (username only). Each path yields a ClientAuthResponse. Only a
    // success falls through to session registration at the end. Every return is the response's
    // Hashtable form, except the encoding failure, which returns an empty map.
    String remoteIP = getRemoteIP();
    logger.debug(
        "Performing Web Client login for: {} from {}. Has password: {}, Has authCookie: {}",
        inputUsername,
        remoteIP,
        isNotBlank(passwordBase64),
        isNotBlank(authCookie));

    ConfigManager configManager = getConfigManager();
    // Both flags are read once and passed into every response, so the client always learns whether
    // remember-me is offered.
    boolean mobileReleaseEnabled = configManager.getBoolean("mobile-release.enable");
    boolean rememberMeEnabled = configManager.getBoolean("mobile-release.remember-me");
    ClientAuthResponse result;
    boolean ssoLogin = false;
    if (isNotBlank(authCookie)) {
      // With remember-me switched off, any cookie is refused at once, and the response reports
      // remember-me as false.
      if (!rememberMeEnabled) {
        return ClientAuthResponse.newFail(null, false).saveToHashtable();
      }
      // The cookie must have the form "username:hash". For example, "alice:abc" splits into two
      // parts and passes. "alice", "a:b:c" and "alice:" (split drops the trailing empty string)
      // all fail this check.
      final String[] cookieUsernameAndHash = StringUtils.trimToEmpty(authCookie).split(":");
      if (cookieUsernameAndHash.length != 2) {
        logger.debug("Invalid auth cookie");
        return ClientAuthResponse.newFail(null, rememberMeEnabled).saveToHashtable();
      }

      // Auth cookie handling
      result =
          getTransactionHelper()
              .runInTransaction(
                  () -> {
                    // The user comes from the cookie's first part; the path username appears only
                    // in the log line below.
                    String usernameFromCookie = cookieUsernameAndHash[0];
                    User user = getUserManager().getUser(usernameFromCookie);
                    if (user == null) {
                      logger.debug("User in cookie does not exist: " + usernameFromCookie);
                      return ClientAuthResponse.newFail(null, rememberMeEnabled);
                    }
                    // This attribute is written by the password path; users who never logged in
                    // with a password have none and are refused.
                    String storedHash =
                        user.getAttributes().getString("client-auth-cookie-hash", "");
                    if (isBlank(storedHash)) {
                      logger.debug("Received cookie but user has no stored hash");
                      return ClientAuthResponse.newFail(null, rememberMeEnabled);
                    }
                    // The hash is computed over the whole cookie string. On a match, the same
                    // cookie is returned, so the client keeps using it.
                    final String calculatedHash = getClientManager().calculateAuthCookieHash(authCookie);
                    if (storedHash.equals(calculatedHash)) {
                      return ClientAuthResponse.newSuccess(
                          user.getUserName(), authCookie, mobileReleaseEnabled, rememberMeEnabled);
                    }
                    logger.info(
                        "User client tried authenticating with invalid authentication cookie. User: "
                            + inputUsername
                            + ", IP:"
                            + remoteIP);
                    return ClientAuthResponse.newFail(null, rememberMeEnabled);
                  });
    } else if (isNotBlank(passwordBase64)) {
      // Username+password login case
      String password;
      try {
        // The password arrives as Base64 of UTF-8 bytes. The checked exception can come only from
        // the charset name, and UTF-8 is required on every Java platform.
        password =
            new String(
                Base64.decodeBase64(passwordBase64.getBytes(Charsets.UTF_8.name())),
                Charsets.UTF_8.name());
      } catch (UnsupportedEncodingException uee) {
        return Collections.emptyMap();
      }

      // A password that decodes to blank or whitespace only gets the localized "password-required"
      // message without any authentication attempt.
      if (isBlank(password)) {
        return ClientAuthResponse.newFail(getMessage("password-required"), rememberMeEnabled)
            .saveToHashtable();
      }

      UserAuthenticationResponse authResponse =
          getAuthenticationManager().authenticateUser(inputUsername, password);
      if (!authResponse.isValid()) {

        // Special case handling for Multi-Factor authentication login
        if (AzureMFAUtils.isMfaRequired(authResponse)) {
          _httpRequest.getSession().setAttribute("oAuth2RequestOrigin", "/client");
          String mfaLoginUrl =
              AzureMFAUtils.generateLoginUrl(
                  _httpRequest,
                  OAuth2Flow.MICROSOFT_USERNAME_LOGIN,
                  configManager.getString("auth.microsoft.region"),
                  configManager.getString("azure-ad-tenant-id-user-sync"),
                  configManager.getString("azure-ad-app-id-user-sync"));
          logger.debug("Web client log in: requires MFA. Using url {}.", mfaLoginUrl);
          return ClientAuthResponse.newMfaFail("", mfaLoginUrl).saveToHashtable();
        } else {
          return ClientAuthResponse.newFail(authResponse.getError(), rememberMeEnabled)
              .saveToHashtable();
        }
      }
      // From here on, the real username returned by authentication is used, not the path username.
      final String normalizedUsername = authResponse.getRealUserName();
      result =
          getTransactionHelper()
              .runInTransaction(
                  () -> {
                    User user = getUserManager().getUser(normalizedUsername);
                    if (user == null) {
                      return ClientAuthResponse.newFail(
                          "User account does not exist.", rememberMeEnabled);
                    }

                    // Users carrying the "unauthenticated" attribute are refused, with a localized
                    // message that includes their name.
                    if (user.getAttributes()
                        .getBoolean("unauthenticated", false)) {
                      String errorMsg = format("unauth-user-not-permitted", normalizedUsername);
                      return ClientAuthResponse.newFail(errorMsg, rememberMeEnabled);
                    }

                    // A new cookie is issued on every password login. Only its hash is stored on
                    // the user, replacing any earlier hash, so an older cookie is checked against
                    // the new value. The plain cookie goes to the client.
                    ClientManager.ClientAuthCookie cac =
                        getClientManager().generateAuthCookie(normalizedUsername);
                    user.getAttributes()
                        .setString("client-auth-cookie-hash", cac.getHashedCookie());
                    return ClientAuthResponse.newSuccess(
                        normalizedUsername, cac.getCookie(), mobileReleaseEnabled, rememberMeEnabled);
                  });
    } else {
      // Username Only case (e.g. for SSO scenarios)
      final String normalizedUsername = UserUtils.normaliseUsername(
          getUserManager().normaliseNetworkUsername(inputUsername));

      // Look up existing client session
      ClientIdentity identity = ClientIdentity.create(
          normalizedUsername,
          "WEB_CLIENT",
          remoteIP);
      // Fetches the session for this name and IP before SSO, so an existing authentication can be
      // detected.
      final ClientSession session = getClientManager().getClientSession(identity);

      // A username only login for a session already authenticated as this user means remember me
      // is off, so clear the authentication and require a password.
      if (normalizedUsername.equals(session.getAuthenticatedUser())) {
        logger.debug(
            "Remember me disabled either on a server config level or in the front end UI by end "
                + "user. Username only login for {} not allowed.", normalizedUsername);

        // The authentication is cleared before the refusal, so later calls to the protected
        // endpoints for this user and IP fail until a new login.
        getClientRPCHandler()
            .clearAuthentication(normalizedUsername, "WEB_CLIENT", remoteIP);

        return ClientAuthResponse.newFail(getMessage("password-required"), rememberMeEnabled).saveToHashtable();
      }

      // For a username only login, attempt an SSO login to see if the user should be logged in.
      ClientAuthResponse ssoResult = getTransactionHelper()
          .runInTransaction(() -> getClientManager().attemptSsoLogin(_httpRequest, getUserManager()));

      if (ssoResult.isSuccess()) {
        // A valid SSO login process succeeded for the user
        ssoLogin = true;
        result = ssoResult;
      } else {
        // In the username only case the client has failed to authenticate, so a password is required.
        logger.debug("Have username only, login refused.");
        result = ClientAuthResponse.newFail(getMessage("password-required"), rememberMeEnabled);
      }
    }

    // Guards against a transaction callback that produced no response; the client gets a generic
    // failure.
    if (result == null) {
      return ClientAuthResponse.newFail(null, rememberMeEnabled).saveToHashtable();
    }

    // Failures are returned as is, so no session is touched.
    if (!result.isSuccess()) {
      return result.saveToHashtable();
    }

    // Login was OK. Register client session.
    final ClientIdentity identity =
        ClientIdentity.create(
            result.getRealName(), "WEB_CLIENT", remoteIP);
    logger.debug("Registering authenticated client session for Web Client login: {}", identity);
    final ClientSession session = getClientManager().getClientSession(identity);
    session.setSsoLogin(ssoLogin);

    logger.debug("Registered Web Client session: {}", session);

    // Minutes become milliseconds in long arithmetic, because the 60L promotes the product. For
    // example, 30 mins gives 30 * 60 * 1000 = 1,800,000 ms, and large values cannot overflow int.
    int ttlMins = getConfigManager().getInteger("web-client.config.auth.ttl-default-mins");
    long ttlMillis = ttlMins * 60L * 1000L;
    session.setAuthenticatedUser(result.getRealName(), ttlMillis, false);
    return result.saveToHashtable();
  }

  /**
   * Serialized as JSON; logoutUrl stays null unless the session came from SSO and a logout URL is
   * configured.
   */
  private static class LogoutResp {
    String logoutUrl;
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/log-out")
  public LogoutResp logOut(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    // The session is taken before authentication is cleared, and its SSO flag is read afterwards
    // to choose the logout URL.
    final ClientSession session = requireClientLoginFor(username, _httpRequest);
    final String ipAddress = getRemoteIP();
    getClientRPCHandler().clearAuthentication(username, "WEB_CLIENT", ipAddress);

    // The configured SSO logout URL is returned only for sessions created through the SSO path.
    String logoutUrl = getConfigManager().getString("auth.web-login.sso-logout-url");

    LogoutResp resp = new LogoutResp();
    if (session.isSsoLogin() && logoutUrl != null) {
      resp.logoutUrl = logoutUrl;
    }

    return resp;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/pending-actions")
  @SuppressWarnings("unchecked")
  public List<String> getPendingActions(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    final String ipAddress = getRemoteIP();
    // Passed as the query timeout, in seconds, to the pending-actions lookup.
    final int queryTimeoutSecs = 90;
    return getClientRPCHandler().getPendingActions(
        username, "WEB_CLIENT", ipAddress, queryTimeoutSecs, 1);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}")
  public Map<String, Object> getUserDetails(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    final String ipAddress = getRemoteIP();
    getClientRPCHandler()
        .getUserBalance(username, "WEB_CLIENT", ipAddress, username);
    return getClientRPCHandler().getUserDetails(
        username, "WEB_CLIENT", ipAddress, username, false);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/messages")
  @SuppressWarnings("unchecked")
  public List<String> getUserMessages(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    final String ipAddress = getRemoteIP();
    return getClientRPCHandler()
        .getUserMessages(username, "WEB_CLIENT", ipAddress);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/jobs/status")
  public Map<String, Object> getJobsStatus(@PathParam("username") String username) {
    // Sources are added in a fixed order: held jobs, then jobs awaiting verification, then recent
    // print logs. The holder keeps the first entry seen for each job id, so a held job hides a
    // verification event or log row with the same id.
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    final String ipAddress = getRemoteIP();
    ClientIdentity identity =
        ClientIdentity.create(username, "WEB_CLIENT", ipAddress);

    final EclecticJobHolder jobHolder = new EclecticJobHolder();

    // Held Jobs
    jobHolder.addAllHeldPrintEvents(
        getTransactionHelper()
            .runInTransaction(
                () ->
                    getReleaseStationManager()
                        .getHeldPrintEvents(
                            false,
                            username,
                            null,
                            null,
                            null,
                            false,
                            "date",
                            true,
                            true)));

    // Jobs to be verified
    jobHolder.addAllAuthPrintEvents(
        getAuthenticationPrintEventManager().getPendingAuthEventsForClient(identity));

    // Recent print jobs list
    jobHolder.addAllPrintLogs(getPrintLogsForUser(username));

    // Sorts the holder's own list in place, newest first.
    List<Object> jobs = jobHolder.getList();
    jobs.sort(JOB_TIME_COMPARATOR_DESC);

    List<Map<String, Object>> jobDetailsList = Lists.newArrayListWithCapacity(jobs.size());

    // Entries are dispatched by runtime type. Anything that is not an auth event or a held event
    // is taken to be a print log row array.
    for (Object job : jobs) {
      Map<String, Object> jobDetails;
      if (job instanceof AuthenticationPrintEventManager.AuthPrintEvent) {
        jobDetails = detailsFor((AuthenticationPrintEventManager.AuthPrintEvent) job);
      } else if (job instanceof HeldPrintEvent) {
        jobDetails = detailsFor((HeldPrintEvent) job);
      } else {
        jobDetails = detailsForPrinterUsageLog((Object[]) job);
      }

      jobDetailsList.add(jobDetails);
    }

    Map<String, Object> result = Maps.newHashMap();
    result.put("jobs", jobDetailsList);

    // A hash that can be used to quickly determine if the job list has remained constant.
    result.put("hashCode", jobDetailsList.hashCode());
    return result;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/jobs/pending")
  @SuppressWarnings("unchecked")
  public Map<String, Object> getPendingPrintJobs(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    final String ipAddress = getRemoteIP();
    List<Hashtable<String, Object>> pendingJobs =
        getClientRPCHandler()
            .getPendingPrintJobs(username, "WEB_CLIENT", ipAddress);
    // With no pending job, the client receives an empty JSON object. Only the first pending job is
    // described.
    if (pendingJobs == null || pendingJobs.size() == 0) {
      return Collections.emptyMap();
    }
    Map<String, Object> firstPendingJob = Maps.newHashMap(pendingJobs.get(0));
    final Map<String, Object> result = Maps.newHashMap();

    // The job id is read with its prefixed key before the prefixes are stripped.
    final String jobId = (String) firstPendingJob.get("job.id");
    final Map<String, Object> job = removeJobPrefix(firstPendingJob);
    result.put("job", job);

    // Popup config keys lose everything up to their last dot. For example, "print.conf.popup-type"
    // becomes "popup-type" inside "conf".
    Hashtable<String, Object> popupConfig =
        getClientRPCHandler()
            .getPrintJobPopupConfig(username, "WEB_CLIENT", ipAddress, jobId);
    final Map<String, Object> print = Maps.newHashMapWithExpectedSize(1);
    final Map<String, Object> conf = Maps.newHashMapWithExpectedSize(popupConfig.size());
    for (Map.Entry<String, Object> e : popupConfig.entrySet()) {
      String keyWithoutPrefix = StringUtils.substringAfterLast(e.getKey(), ".");
      conf.put(keyWithoutPrefix, e.getValue());
    }
    print.put("conf", conf);
    result.put("print", print);

    // The same PIN visibility setting is read again below to decide whether account PINs are sent.
    Map<String, Object> config = Maps.newHashMap();
    config.put(
        "account-pin-is-visible",
        getConfigManager().getBoolean("account.pin-is-visible", false));
    result.put("config", config);

    // If pop-ups are configured as standard or advanced, get the shared accounts
    final String popupType = (String) popupConfig.get("print.conf.popup-type");
    if (ClientPrintPopupConfig.PopupType.Standard.name().equals(popupType)
        || ClientPrintPopupConfig.PopupType.Advanced.name().equals(popupType)) {

      List<Vector<Object>> accounts;
      // Shared accounts are listed for the user who printed the job, not for the path user. A
      // blank printer name yields an empty list.
      String printedByUserName = getUserPrintEventManager().getPrintedByUserName(jobId);
      if (isBlank(printedByUserName)) {
        accounts = Collections.emptyList();
      } else {
        boolean sendPin = getConfigManager().getBoolean("account.pin-is-visible", false);
        List<Account> accountsList = getAccountManager().getSharedAccountsForUser(printedByUserName);

        accounts = Lists.newArrayListWithCapacity(accountsList.size());
        for (Account account : accountsList) {
          accounts.add(
              account
                  .sharedAccountToClientAccount(sendPin)
                  .saveToVector(3));
        }
      }
      result.put("accounts", accounts);
    }

    return result;
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/jobs/pending")
  @SuppressWarnings("unchecked")
  public Object[] updatePendingPrintJob(
      @PathParam("username") String username,
      @FormParam("jobId") String jobId,
      @FormParam("cancelPrint") boolean cancelPrint,
      @FormParam("accountToChargeType") @DefaultValue("PersonalAccount")
      String accountToChargeType,
      @FormParam("accountId") @DefaultValue("") String accountId,
      @FormParam("accountPIN") @DefaultValue("") String accountPIN) {
    // Missing form fields take their defaults: PersonalAccount, and empty strings for the account
    // id and PIN. The handler's array is returned unchanged.
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    final String ipAddress = getRemoteIP();

    // Hashtable rejects null values; the @DefaultValue annotations ensure each of the three
    // entries is non-null.
    Hashtable<String, Object> params = new Hashtable<>();
    params.put("account-to-charge-type", accountToChargeType);
    params.put("account-id", accountId);
    params.put("account-pin", accountPIN);

    return getClientRPCHandler()
        .updatePendingPrintJob(
            username, "WEB_CLIENT", ipAddress, jobId, cancelPrint, params);
  }

  @GET
  @Path("jobs/verify/{emailJobId}")
  public Response verifyEmail(@PathParam("emailJobId") String emailJobId)
      throws IllegalArgumentException, UnsupportedEncodingException {

    // No session check is made here. A malformed id makes UUID.fromString throw
    // IllegalArgumentException. releaseJob returns the owning username, or null when the release
    // fails.
    final String username = getEmailPrintingManager().releaseJob(UUID.fromString(emailJobId));

    UriBuilder urlBuilder = UriBuilder.fromUri(WebUtils.getBaseUrl(_httpRequest));

    if (username != null) {
      logger.info("User {} verified Email to Print job [emailPrintingJobId={}]", username, emailJobId);

      // On success, the web client session for this IP is authenticated for the default TTL
      // without a password, and a post-verification message is queued for it.
      ClientIdentity identity = ClientIdentity.create(username, "WEB_CLIENT", getRemoteIP());
      ClientSession session = getClientManager().getClientSession(identity);

      int ttlMins = getConfigManager().getInteger("web-client.config.auth.ttl-default-mins");
      long ttlMillis = ttlMins * 60L * 1000L;

      session.setAuthenticatedUser(username, ttlMillis, false);

      session.addMessage(getMessage("post-verify-msg"));

      // URLEncoder uses form encoding, where a space becomes "+". Replacing it gives "%20", so "jo
      // smith" becomes "jo%20smith".
      urlBuilder.queryParam(
          "user", URLEncoder.encode(username, "UTF-8").replaceAll("\\+", "%20"));

    } else {
      // On failure, no user is added; the fragment selects the failure page instead.
      urlBuilder.fragment("page-verify-fail");
    }

    URI clientUrl = urlBuilder.path("/client").build();

    // Sends an HTTP 307 redirect to the base URL plus "/client", carrying either the user query or
    // the failure fragment.
    return Response.temporaryRedirect(URI.create(clientUrl.toString())).build();
  }

  @GET
  @Path("users/{username}/dialogs/pending")
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressWarnings("unchecked")
  public Map<String, Object> getPendingClientDialog(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);

    Vector<Vector> dialogs =
        getClientRPCHandler()
            .getClientDialogs(username, "WEB_CLIENT", getRemoteIP());

    // Stays empty when there is no dialog; otherwise only the first dialog is returned.
    Map<String, Object> clientDialogAsMap = new HashMap<>();
    if (!dialogs.isEmpty()) {
      // Each dialog vector holds the request at index 0 and the job, with prefixed keys, at index
      // 1.
      Vector<Hashtable<String, Object>> dialog = dialogs.get(0);
      clientDialogAsMap.put("request", dialog.get(0));
      Map<String, Object> job = removeJobPrefix(dialog.get(1));
      clientDialogAsMap.put("job", job);
    }

    return clientDialogAsMap;
  }

  /**
   * Bound from the JSON request body. Only selected is always forwarded; choice, text and formData
   * are optional.
   */
  private static class DialogResponseParam {
    public String jobId;
    public String uniqueId;
    public String selected;
    public String text;
    public String choice;
    public Map<String, String> formData;
  }

  @POST
  @Path("users/{username}/dialogs/pending")
  @Consumes(MediaType.APPLICATION_JSON)
  public void setClientDialogResponse(
      @PathParam("username") String username, DialogResponseParam dialogResp) {
    requireClientLoginFor(username, _httpRequest);

    // Hashtable rejects null values, so selected must be present in the body, while the optional
    // fields are added only when non-null.
    Hashtable<String, Object> responseData = new Hashtable<>();
    responseData.put("selected", dialogResp.selected);
    if (dialogResp.choice != null) {
      responseData.put("choice", dialogResp.choice);
    }
    if (dialogResp.text != null) {
      responseData.put("text", dialogResp.text);
    }
    if (dialogResp.formData != null) {
      responseData.put("formData", dialogResp.formData);
    }
    getClientRPCHandler()
        .setClientDialogResponse(
            username,
            "WEB_CLIENT",
            getRemoteIP(),
            dialogResp.jobId,
            dialogResp.uniqueId,
            responseData);
  }

  /**
   * A cancelled verification event maps to CANCELING and any other to IN_PROGRESS. Only
   * IN_PROGRESS gets a localized detail text.
   */
  private Map<String, Object> detailsFor(AuthenticationPrintEventManager.AuthPrintEvent event) {
    JobStatus status;
    if (event.isCancelled()) {
      status = JobStatus.CANCELING;
    } else {
      status = JobStatus.IN_PROGRESS;
    }

    String statusText = status.name();
    String statusFormatted = getMessage("JobStatus." + statusText);
    String statusDetail;
    switch (status) {
      case IN_PROGRESS:
        statusDetail = getMessage("JobStatus." + JobStatus.IN_PROGRESS.name() + ".detail");
        break;
      case CANCELING:
      case PRINTED:
      case DENIED:
      case CANCELED:
      default:
        statusDetail = "";
    }

    // Before a pre-notification event has a real cost, the placeholder "..." is shown instead of a
    // formatted balance.
    String usageCostFormatted = "...";
    if (!event.getPrintEvent().isPreNotification()) {
      usageCostFormatted =
          getCreditUtilities().formatBalance(event.getPrintEvent().getCost(), getUserLocale());
    }

    Map<String, Object> job = Maps.newHashMap();
    job.put("id", event.getPrintEvent().getJobID());
    job.put("status", statusText);
    job.put("statusFormatted", statusFormatted);
    job.put("statusDetail", statusDetail);
    job.put("documentName", event.getPrintEvent().getDocumentName());
    job.put("usageCostFormatted", usageCostFormatted);
    job.put("totalPages", event.getPrintEvent().getTotalPages());
    job.put("copies", event.getPrintEvent().getCopies());
    job.put("serverName", event.getPrintEvent().getServerName());
    job.put("printerName", event.getPrintEvent().getPrinterName());
    job.put("grayscaleFormatted", formatBooleanYesNo(event.getPrintEvent().isGrayScale()));
    job.put("paperSizeFormatted", event.getPrintEvent().getPaperSize().getDisplayName());
    job.put(
        "usageTimeFormatted",
        Formatter.formatStandardTime(event.getPrintEvent().getEventTime(), getUserLocale()));
    return job;
  }

  /**
   * Held jobs always report HELD_IN_HOLD_RELEASE and carry no statusDetail key, unlike the other
   * two job shapes.
   */
  private Map<String, Object> detailsFor(HeldPrintEvent event) {
    String statusText = JobStatus.HELD_IN_HOLD_RELEASE.name();
    String statusFormatted = getMessage("JobStatus." + statusText);
    String usageCostFormatted = getCreditUtilities().formatBalance(event.getCost(), getUserLocale());

    Map<String, Object> job = Maps.newHashMap();
    job.put("id", event.getJobID());
    job.put("status", statusText);
    job.put("statusFormatted", statusFormatted);
    job.put("documentName", event.getDocumentName());
    job.put("usageCostFormatted", usageCostFormatted);
    job.put("totalPages", event.getTotalPages());
    job.put("copies", event.getCopies());
    job.put("serverName", event.getServerName());
    job.put("printerName", event.getPrinterName());
    job.put("grayscaleFormatted", formatBooleanYesNo(event.isGrayScale()));
    job.put("paperSizeFormatted", event.getPaperSize().getDisplayName());
    job.put(
        "usageTimeFormatted",
        Formatter.formatStandardTime(event.getEventTime(), getUserLocale()));

    return job;
  }

  private Map<String, Object> detailsForPrinterUsageLog(Object[] stuff) {

    // The row layout is fixed by the usage log query: index 0 is the log and index 3 is the
    // charged account.
    PrinterUsageLog log = (PrinterUsageLog) stuff[0];
    Account account = (Account) stuff[3];

    JobStatus status = JobStatus.PRINTED;
    String deniedReasonFormatted = null;
    // A denied reason turns the status into CANCELED or DENIED by its type. A reason of neither
    // type leaves PRINTED, but its localized name is still reported.
    if (log.getDeniedReason() != null) {
      if (log.getDeniedReason().isCancellationType()) {
        status = JobStatus.CANCELED;
      } else if (log.getDeniedReason().isDeniedType()) {
        status = JobStatus.DENIED;
      }
      deniedReasonFormatted = log.getDeniedReason().getLocalizedName(getUserLocale());
    }

    String statusText = status.name();
    String statusFormatted = getMessage("JobStatus." + statusText);
    String statusDetail;
    // The reason text is shown as the detail only for CANCELED and DENIED; CANCELING never arises
    // from a log row.
    switch (status) {
      case CANCELED:
      case CANCELING:
      case DENIED:
        statusDetail = deniedReasonFormatted;
        break;
      case HELD_IN_HOLD_RELEASE:
      case IN_PROGRESS:
      case PRINTED:
      default:
        statusDetail = "";
    }

    String usageCostFormatted =
        getCreditUtilities().formatBalance(log.getUsageCost(), getUserLocale());

    Map<String, Object> job = Maps.newHashMap();
    job.put("id", log.getId());
    job.put("status", statusText);
    job.put("statusFormatted", statusFormatted);
    job.put("statusDetail", statusDetail);
    job.put("deniedReasonFormatted", deniedReasonFormatted);
    job.put("documentName", log.getDocumentName());
    job.put("usageCostFormatted", usageCostFormatted);
    job.put("totalPages", log.getTotalPages());
    job.put("copies", log.getCopies());
    job.put("serverName", log.getPrinter().getServerName());
    job.put("printerName", log.getPrinter().getPrinterName());
    job.put("grayscaleFormatted", formatBooleanYesNo(log.isGrayScale()));
    job.put("paperSizeFormatted", log.getPaperSize().getDisplayName());
    job.put("usageTimeFormatted", Formatter.formatStandardTime(log.getUsageDate(), getUserLocale()));
    // Uses the account from index 3 of the row, shown in the user's locale.
    job.put("chargedToAccountName", account.getDisplayName(getUserLocale()));
    return job;
  }

  /**
   * Applied by the JSON endpoints so that browsers and proxies do not serve stale client data.
   */
  private static void configureResponse(HttpServletResponse response) {
    WebUtils.setNoCacheHeaders(response);
  }

  /**
   * A blank name is refused at once with 403. Otherwise the session for this name, "WEB_CLIENT"
   * and the remote IP must be authenticated as exactly this name (case-sensitive equals), or 403
   * is thrown.
   */
  private ClientSession requireClientLoginFor(String username, HttpServletRequest request) {
    if (isBlank(username)) {
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }
    final String remoteIP = getRemoteIP();
    ClientIdentity identity =
            ClientIdentity.create(username, "WEB_CLIENT", remoteIP);
    final ClientSession session = getClientManager().getClientSession(identity);
    if (session != null && username.equals(session.getAuthenticatedUser())) {
      return session;
    }
    logger.debug(
        "Denying Web Client API access for {} from {}. Session: {}", username, remoteIP, session);
    throw new WebApplicationException(Response.Status.FORBIDDEN);
  }

  /**
   * Returns the print logs for a given user. The result excludes non-print jobs and jobs older
   * than the configured "recent" time frame.
   *
   * <p>Return type is List of Object[], where the first element is the PrinterUsageLog and the
   * fourth is the charged Account.
   */
  List<Object[]> getPrintLogsForUser(String username) {
    // Builds a filter for PRINT jobs from the configured number of recent minutes up to now. An
    // unknown user yields an empty list.
    PrinterUsageLogFilter filter = new PrinterUsageLogFilter();

    User user = getUserManager().getUser(username);
    if (user == null) {
      return Collections.emptyList();
    }
    filter.setUser(user);

    Date maxDate = new Date();
    Calendar c = Calendar.getInstance();
    c.setTime(maxDate);
    // Subtracting the configured minutes sets the lower bound. For example, 60 gives a window from
    // one hour ago to now.
    c.add(Calendar.MINUTE, -getConfigManager().getInteger("web-client.config.recent-jobs-mins"));
    Date minDate = c.getTime();

    filter.setMaxDate(maxDate);
    filter.setMinDate(minDate);
    filter.setRefunded(null);
    filter.setAllowed(null);
    filter.setProducedPaper(null);

    List<PrintJobType> jobTypes = new ArrayList<>();
    jobTypes.add(PrintJobType.PRINT);
    filter.setJobTypes(jobTypes);

    // Rows are ordered by usageDate; each row follows the Object[] layout described above.
    List<Object[]> printLogs =
        getUsageLogManager().getPrintLogs(filter, "usageDate", true, -1, -1);
    return printLogs;
  }

  protected String getMessage(String key) {
    // Passes a null argument array, so the message is looked up with no arguments.
    return format(key, (String[])null);
  }

  protected String format(String key, @Nullable String... args) {
    // Every key is prefixed with "WebClientResource.". For example, "password-required" is looked
    // up as "WebClientResource.password-required" for the request's locale.
    return Messages.getString(WebClientResource.class, getUserLocale(), "WebClientResource." + key, args);
  }

  protected String formatBooleanYesNo(boolean value) {
    return value ? getMessage("yes") : getMessage("no");
  }

  protected Locale getUserLocale() {
    // Read from the request attribute "locale"; getAttribute returns null when the attribute is
    // absent.
    return (Locale) _httpRequest.getAttribute("locale");
  }

  protected WebApplicationContext getContext() {
    // Resolved on every call, so each bean getter below performs a fresh context lookup.
    return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
  }

  protected AccountManager getAccountManager() {
    return (AccountManager) getContext().getBean("accountManager");
  }

  protected AuthenticationManager getAuthenticationManager() {
    return (AuthenticationManager) getContext().getBean("authenticationManager");
  }

  protected AuthenticationPrintEventManager getAuthenticationPrintEventManager() {
    return (AuthenticationPrintEventManager) getContext().getBean("authenticationPrintEventManager");
  }

  protected ClientManager getClientManager() {
    return (ClientManager) getContext().getBean("clientManager");
  }

  protected ClientRPCHandler getClientRPCHandler() {
    // Looked up by type rather than by bean name, unlike the other getters.
    return (ClientRPCHandler) getContext().getBean(ClientRPCHandler.class);
  }

  protected ConfigManager getConfigManager() {
    return (ConfigManager) getContext().getBean("configManager");
  }

  protected CreditUtilities getCreditUtilities() {
    return (CreditUtilities) getContext().getBean("creditUtilities");
  }

  protected ReleaseStationManager getReleaseStationManager() {
    return (ReleaseStationManager) getContext().getBean("releaseStationManager");
  }

  protected TransactionHelper getTransactionHelper() {
    return (TransactionHelper) getContext().getBean("transactionHelper");
  }

  protected UsageLogManager getUsageLogManager() {
    return (UsageLogManager) getContext().getBean("usageLogManager");
  }

  protected UserManager getUserManager() {
    return (UserManager) getContext().getBean("userManager");
  }

  protected UserPrintEventManager getUserPrintEventManager() {
    return (UserPrintEventManager) getContext().getBean("userPrintEventManager");
  }

  private EmailPrintingManager getEmailPrintingManager() {
    return (EmailPrintingManager) getContext().getBean("emailPrintingManager");
  }

  /**
   * Each name also forms a message key, "JobStatus.<NAME>", plus ".detail" for IN_PROGRESS.
   */
  private enum JobStatus {
    CANCELED,
    CANCELING,
    DENIED,
    HELD_IN_HOLD_RELEASE,
    IN_PROGRESS,
    PRINTED
  }

  /**
   * Collects the three job shapes in insertion order and drops any entry whose job id was already
   * seen. Because of this, the first source added wins for a shared id.
   */
  private static class EclecticJobHolder {
    private final List<Object> _jobs = Lists.newArrayList();
    private final Set<String> _jobIds = Sets.newHashSet();

    EclecticJobHolder() {}

    /**
     * Each add checks and records the id under the holder's lock, so the check and the insert
     * happen together.
     */
    public synchronized void add(AuthenticationPrintEventManager.AuthPrintEvent ape) {
      String jobId = ape.getPrintEvent().getJobID();
      if (_jobIds.contains(jobId)) {
        return;
      }

      _jobIds.add(jobId);
      _jobs.add(ape);
    }

    public synchronized void add(HeldPrintEvent hpe) {
      String jobId = hpe.getJobID();
      if (_jobIds.contains(jobId)) {
        return;
      }

      _jobIds.add(jobId);
      _jobs.add(hpe);
    }

    public synchronized void add(Object[] printLog) {
      PrinterUsageLog pul = (PrinterUsageLog) printLog[0];
      String jobId = pul.getJobID();
      if (_jobIds.contains(jobId)) {
        return;
      }

      _jobIds.add(jobId);
      _jobs.add(printLog);
    }

    public void addAllAuthPrintEvents(List<AuthenticationPrintEventManager.AuthPrintEvent> apes) {
      for (AuthenticationPrintEventManager.AuthPrintEvent ape : apes) {
        add(ape);
      }
    }

    public void addAllHeldPrintEvents(List<HeldPrintEvent> hpes) {
      for (HeldPrintEvent hpe : hpes) {
        add(hpe);
      }
    }

    public void addAllPrintLogs(List<Object[]> printLogs) {
      for (Object[] printLog : printLogs) {
        add(printLog);
      }
    }

    /**
     * Returns the internal list, not a copy; getJobsStatus sorts it in place.
     */
    public List<Object> getList() {
      return _jobs;
    }
  }

  /**
   * Orders jobs newest first, by the date each shape carries. A null entry sorts before any
   * non-null one, and an unknown type uses the current time.
   */
  private static class JobTimeComparator implements Comparator<Object>, Serializable {
    @Override
    public int compare(Object lhs, Object rhs) {
      if (lhs == null) {
        return -1;
      }

      if (rhs == null) {
        return 1;
      }

      if (lhs == rhs) {
        return 0;
      }

      // Note reversal of ordering to ensure latest is first
      Date lhsDate = getDateFromEvent(lhs);
      Date rhsDate = getDateFromEvent(rhs);

      // The arguments are swapped, which makes the order descending. For example, with A at 10:00
      // and B at 11:00, compare(A, B) compares 11:00 with 10:00 and is positive, so B comes first.
      return new CompareToBuilder()
          .append(rhsDate, lhsDate)
          .toComparison();
    }

    private Date getDateFromEvent(Object event) {
      if (event instanceof AuthenticationPrintEventManager.AuthPrintEvent) {
        return ((AuthenticationPrintEventManager.AuthPrintEvent) event).getPrintEvent().getEventTime();
      } else if (event instanceof HeldPrintEvent) {
        return ((HeldPrintEvent) event).getEventTime();
      } else if (event instanceof Object[]) {
        PrinterUsageLog pul = (PrinterUsageLog) ((Object[]) event)[0];
        return pul.getUsageDate();
      } else {
        return new Date();
      }
    }
  }

  /**
   * Keeps only the part after the last dot, so "job.id" becomes "id". A key without a dot becomes
   * the empty string, and keys sharing a last segment overwrite each other.
   */
  private Map<String, Object> removeJobPrefix(Map<String, Object> job) {
    Map<String, Object> newJob = Maps.newHashMapWithExpectedSize(job.size());
    for (Map.Entry<String, Object> e : job.entrySet()) {
      String keyWithoutPrefix = StringUtils.substringAfterLast(e.getKey(), ".");
      newJob.put(keyWithoutPrefix, e.getValue());
    }
    return newJob;
  }

  private String getRemoteIP() {
    // The remote IP depends on configuration, so the config manager is passed along with the
    // request.
    return WebUtils.getRemoteIP(_httpRequest, getConfigManager());
  }
}
