/*
 * Serves the JSON endpoints a browser-based print client uses to log in, read the user's details,
 * messages and pending actions, answer dialogs, and view or act on print jobs. logIn accepts a
 * remember-me cookie, a Base64 password, or neither (then single sign-on is tried). On success it
 * marks the ClientSession for the identity (username, WEB_CLIENT, remote IP) as authenticated for
 * a configured time. Every user endpoint after it first calls requireClientLoginFor, which builds
 * the same identity from the path username and the request's IP and answers 403 unless that
 * session holds the user. Service beans are fetched by name from the web application context on
 * each call, and database work runs inside TransactionHelper.runInTransaction. The jobs-status
 * endpoint merges held, in-progress and recently logged jobs, drops duplicate job IDs and sorts
 * the result newest first.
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
import biz.brarorex.pcng.service.AuthenticationPrintEventManager.AuthPrintEvent;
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
import biz.brarorex.pcng.webservices.xmlrpc.ClientApiHelper;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
   * Matches the relative path of verifyEmail, so the full verification link is PATH plus this
   * prefix plus the email job ID.
   */
  public static final String VERIFY_PATH_PREFIX = "jobs/verify";

  /**
   * The comparator keeps no state, so a single static instance is shared by all requests.
   */
  private static final JobTimeComparator JOB_TIME_COMPARATOR_DESC = new JobTimeComparator();

  /**
   * The injected request supplies the HTTP session, the "locale" attribute and the remote IP; the
   * servlet context is used to reach the Spring web application context.
   */
  @Inject
  private ServletContext _servletContext;
  @Inject
  private HttpServletRequest _httpRequest;
  @Inject
  private HttpServletResponse _httpResponse;

  /**
   * Tries exactly one credential kind: a non-blank authCookie wins over a password, and a password
   * wins over the username-only SSO attempt. Every outcome is turned into a map by
   * ClientAuthResponse.saveToHashtable; only a successful result reaches the session registration
   * at the end.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/log-in")
  public Map<String, Object> logIn(@PathParam("username") final String inputUsername,
                                   @FormParam("password") final String passwordBase64,
                                   @FormParam("authCookie") final String authCookie) {
    // Resolved once here and reused both in log messages and in the session identity built on
    // success.
    String remoteIP = getRemoteIP();
    logger.debug("Performing Web Client login for: {} from {}. Has password: {}, Has authCookie: {}",
      inputUsername, remoteIP, isNotBlank(passwordBase64), isNotBlank(authCookie));

    ConfigManager configManager = getConfigManager();

    // mobileReleaseEnabled is only forwarded in success responses; rememberMeEnabled decides
    // whether the cookie branch runs and is echoed in most failures.
    boolean mobileReleaseEnabled = configManager.getBoolean("mobile-release.enable");
    boolean rememberMeEnabled = configManager.getBoolean("mobile-release.remember-me");

    ClientAuthResponse result;
    boolean ssoLogin = false;
    if (isNotBlank(authCookie)) {
      if (!rememberMeEnabled) {
        // With remember-me switched off, the cookie is not examined at all.
        return ClientAuthResponse.newFail(null, false).saveToHashtable();
      }
      // The cookie must split into exactly two parts, username and hash: "alice:xyz" gives two
      // parts, while "alice" or "a:b:c" gives one or three and is refused.
      String[] cookieUsernameAndHash = StringUtils.trimToEmpty(authCookie).split(":");
      if (cookieUsernameAndHash.length != 2) {
        logger.debug("Invalid auth cookie");
        return ClientAuthResponse.newFail(null, rememberMeEnabled).saveToHashtable();

      }

      // The user lookup and hash check run in one transaction, and the lambda's ClientAuthResponse
      // becomes the result.
      result = getTransactionHelper().runInTransaction(() -> {
        String usernameFromCookie = cookieUsernameAndHash[0];
        User user = getUserManager().getUser(usernameFromCookie);
        if (user == null) {
          logger.debug("User in cookie does not exist: {}", usernameFromCookie);
          return ClientAuthResponse.newFail(null, rememberMeEnabled);
        }

        // This attribute is written by the password branch below; a user who never logged in with
        // a password has no hash to compare.
        String storedHash = user.getAttributes().getString("client-auth-cookie-hash", "");
        if (isBlank(storedHash)) {
          logger.debug("Received cookie but user has no stored hash");
          return ClientAuthResponse.newFail(null, rememberMeEnabled);
        }

        // The hash is computed over the whole cookie string. Each password login overwrites the
        // stored hash, so only the cookie issued most recently matches.
        String calculatedHash = getClientManager().calculateAuthCookieHash(authCookie);

        if (storedHash.equals(calculatedHash)) {
          // On a match the same cookie is returned, so the client keeps using it.
          return ClientAuthResponse.newSuccess(user.getUserName(), authCookie, mobileReleaseEnabled, rememberMeEnabled);
        }

        logger.info("User client tried authenticating with invalid authentication cookie. User: {}, IP:{}",
          inputUsername, remoteIP);
        return ClientAuthResponse.newFail(null, rememberMeEnabled);
      });

    } else if (isNotBlank(passwordBase64)) {
      // The form value is Base64 of the UTF-8 password; for example "cGFzcw==" decodes to "pass".
      String password = new String(Base64.decodeBase64(passwordBase64.getBytes(Charsets.UTF_8)), Charsets.UTF_8);

      // Covers an empty or whitespace-only password after decoding, which is refused without
      // calling the authentication manager.
      if (StringUtils.isBlank(password)) {
        return ClientAuthResponse.newFail(getMessage("password-required"), rememberMeEnabled).saveToHashtable();
      }

      UserAuthenticationResponse authResponse = getAuthenticationManager().authenticateUser(inputUsername, password);

      if (!authResponse.isValid()) {
        // When authentication failed because multi-factor login is needed, /client is stored in
        // the HTTP session under oAuth2RequestOrigin. A login URL is then built from the region,
        // tenant ID and app ID settings, and returned in an MFA-specific failure in place of an
        // error message.
        if (AzureMFAUtils.isMfaRequired(authResponse)) {
          _httpRequest.getSession().setAttribute("oAuth2RequestOrigin", "/client");
          String mfaLoginUrl = AzureMFAUtils.generateLoginUrl(_httpRequest,
            OAuth2Flow.MICROSOFT_USERNAME_LOGIN,
            configManager.getString("auth.microsoft.region"),
            configManager.getString("azure-ad-tenant-id-user-sync"),
            configManager.getString("azure-ad-app-id-user-sync"));
          logger.debug("Web client log in: requires MFA. Using url {}.", mfaLoginUrl);
          return ClientAuthResponse.newMfaFail("", mfaLoginUrl).saveToHashtable();
        }

        return ClientAuthResponse.newFail(authResponse.getError(), rememberMeEnabled).saveToHashtable();
      }

      // From here on the name reported by the authentication manager is used, not the one typed in
      // the path.
      String normalizedUsername = authResponse.getRealUserName();

      // A user who passed authentication must still exist locally and must not carry the
      // "unauthenticated" attribute.
      result = getTransactionHelper().runInTransaction(() -> {
        User user = getUserManager().getUser(normalizedUsername);
        if (user == null) {
          return ClientAuthResponse.newFail("User account does not exist.", rememberMeEnabled);
        }

        if (user.getAttributes().getBoolean("unauthenticated", false)) {
          String errorMsg = format("unauth-user-not-permitted", normalizedUsername);
          return ClientAuthResponse.newFail(errorMsg, rememberMeEnabled);
        }

        // A fresh cookie is generated on every password login; only its hash is kept on the user,
        // while the plain cookie is sent back to the client.
        ClientManager.ClientAuthCookie cac = getClientManager().generateAuthCookie(normalizedUsername);
        user.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());

        return ClientAuthResponse.newSuccess(normalizedUsername, cac.getCookie(), mobileReleaseEnabled, rememberMeEnabled);
      });
    } else {

      // Username-only branch: the path name is normalised first, so the comparison below and the
      // session lookup use the same form the server stores.
      String normalizedUsername = UserUtils.normaliseUsername(getUserManager().normaliseNetworkUsername(inputUsername));
      ClientIdentity identity = ClientIdentity.create(normalizedUsername, "WEB_CLIENT", remoteIP);
      ClientSession session = getClientManager().getClientSession(identity);

      // A session already authenticated for this user combined with a request carrying neither
      // cookie nor password clears that authentication and demands a password instead of reusing
      // it.
      if (normalizedUsername.equals(session.getAuthenticatedUser())) {
        logger.debug("Remember me disabled either on a server config level or " +
          "in the front end UI by end user. Username only login for {} not allowed.", normalizedUsername);
        getClientApiHelper().clearAuthentication(normalizedUsername, "WEB_CLIENT", remoteIP);
        return ClientAuthResponse.newFail(getMessage("password-required"), rememberMeEnabled).saveToHashtable();
      }

      // Falls back to single sign-on, which ClientManager evaluates from the HTTP request itself.
      ClientAuthResponse ssoResult = getTransactionHelper().runInTransaction(() ->
        getClientManager().attemptSsoLogin(_httpRequest, getUserManager()));
      if (ssoResult.isSuccess()) {
        // Recorded on the session so logOut can later hand back the SSO logout URL.
        ssoLogin = true;
        result = ssoResult;
      } else {
        logger.debug("Have username only, login refused.");
        result = ClientAuthResponse.newFail(getMessage("password-required"), rememberMeEnabled);
      }
    }

    // Guards against a null response from any branch before the success check.
    if (result == null) {
      return ClientAuthResponse.newFail(null, rememberMeEnabled).saveToHashtable();
    } else if (!result.isSuccess()) {
      return result.saveToHashtable();
    }

    // getRealName holds the name the success response was built with: the stored user name (cookie
    // branch), the normalised name (password branch) or the SSO result.
    ClientIdentity identity = ClientIdentity.create(result.getRealName(), "WEB_CLIENT", remoteIP);
    logger.debug("Registering authenticated client session for Web Client login: {}", identity);
    ClientSession session = getClientManager().getClientSession(identity);
    session.setSsoLogin(ssoLogin);
    logger.debug("Registered Web Client session: {}", session);
    int ttlMins = getConfigManager().getInteger("web-client.config.auth.ttl-default-mins");
    // Minutes become milliseconds in long arithmetic; for example 30 minutes gives 30 × 60000 =
    // 1,800,000 ms.
    long ttlMillis = ttlMins * 60000L;
    session.setAuthenticatedUser(result.getRealName(), ttlMillis, false);

    return result.saveToHashtable();
  }


  /**
   * JSON body of logOut; logoutUrl stays null unless the ended session came from SSO and a logout
   * URL is configured.
   */
  private static class LogoutResp {
    String logoutUrl;
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/log-out")
  public LogoutResp logOut(@PathParam("username") String username) {

    // Marks the response as not cacheable, like every JSON user endpoint except
    // setClientDialogResponse.
    configureResponse(_httpResponse);
    // The session is fetched and checked before the authentication is cleared; its SSO flag is
    // read afterwards.
    ClientSession session = requireClientLoginFor(username, _httpRequest);
    String ipAddress = getRemoteIP();
    getClientApiHelper().clearAuthentication(username, "WEB_CLIENT", ipAddress);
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
  public List<String> getPendingActions(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);

    String ipAddress = getRemoteIP();
    // The 90-second timeout is handed to the helper together with the other query arguments.
    int queryTimeoutSecs = 90;

    return getTransactionHelper().runInTransaction(() ->
      getClientApiHelper().getPendingActions(username, "WEB_CLIENT", ipAddress, queryTimeoutSecs, 1));
  }


  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}")
  public Map<String, Object> getUserDetails(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);

    String ipAddress = getRemoteIP();
    return getTransactionHelper().runInTransaction(() -> {
      // The balance call runs first in the same transaction; its result is discarded and only the
      // details map is returned.
      getClientApiHelper().getUserBalance(username, "WEB_CLIENT", ipAddress, username);
      return getClientApiHelper().getUserDetails(username, "WEB_CLIENT", ipAddress, username, false);
    });
  }


  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/messages")
  public List<String> getUserMessages(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    String ipAddress = getRemoteIP();
    return getTransactionHelper().runInTransaction(() ->
      getClientApiHelper().getUserMessages(username, "WEB_CLIENT", ipAddress));

  }

  /**
   * Combines three sources into one newest-first list of display maps. The list's hashCode is
   * returned beside it, and that hash changes whenever any job's details change.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/jobs/status")
  public Map<String, Object> getJobsStatus(@PathParam("username") final String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    final String ipAddress = getRemoteIP();
    final ClientIdentity identity = ClientIdentity.create(username, "WEB_CLIENT", ipAddress);

    List<Map<String, Object>> jobDetailsList = getTransactionHelper().runInTransaction(() -> {
      // The holder keeps the first entry seen for each job ID, so adding held events first, then
      // in-progress events, then logs means a job present in several sources is shown with its
      // earlier, live state.
      EclecticJobHolder jobHolder = new EclecticJobHolder();

      jobHolder.addAllHeldPrintEvents(getReleaseStationManager().getHeldPrintEvents(
        false,
        username,
        null,
        null,
        null,
        false,
        "date",
        true,
        true));
      // In-progress events are looked up by the full client identity, including the remote IP, not
      // by username alone.
      jobHolder.addAllAuthPrintEvents(getAuthenticationPrintEventManager().getPendingAuthEventsForClient(identity));

      // Only logs within the configured recent window are included; see getPrintLogsForUser.
      jobHolder.addAllPrintLogs(getPrintLogsForUser(username));

      List<Object> jobs = jobHolder.getList();
      // Sorts the holder's own list in place, newest event first.
      jobs.sort(JOB_TIME_COMPARATOR_DESC);
      List<Map<String, Object>> detailsList = Lists.newArrayListWithCapacity(jobs.size());
      for (Object job : jobs) {
        Map<String, Object> jobDetails;
        if (job instanceof AuthPrintEvent) {
          jobDetails = detailsFor((AuthPrintEvent) job);
        } else if (job instanceof HeldPrintEvent) {
          jobDetails = detailsFor((HeldPrintEvent) job);
        } else {
          // Anything neither AuthPrintEvent nor HeldPrintEvent came from addAllPrintLogs and is
          // therefore an Object[] log row.
          jobDetails = detailsForPrinterUsageLog((Object[]) job);
        }
        detailsList.add(jobDetails);
      }

      return detailsList;
    });
    Map<String, Object> result = Maps.newHashMap();
    result.put("jobs", jobDetailsList);
    result.put("hashCode", jobDetailsList.hashCode());
    return result;
  }

  /**
   * Returns only the first pending job, or an empty map when there is none. The result holds the
   * job, its popup configuration under print.conf, the PIN-visibility setting and, for Standard or
   * Advanced popups, the shared accounts available to the job's printing user.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/jobs/pending")
  public Map<String, Object> getPendingPrintJobs(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    String ipAddress = getRemoteIP();
    return getTransactionHelper().runInTransaction(() -> {

      List<Hashtable<String, Object>> pendingJobs = getClientApiHelper().getPendingPrintJobs(username, "WEB_CLIENT", ipAddress);
      if (pendingJobs == null || pendingJobs.isEmpty()) {
        return Collections.emptyMap();
      }
      Map<String, Object> firstPendingJob = Maps.newHashMap(pendingJobs.getFirst());

      Map<String, Object> result = Maps.newHashMap();

      // The job ID is read with its "job." prefix before removeJobPrefix strips it; for example
      // "job.id" becomes "id".
      String jobId = (String) firstPendingJob.get("job.id");
      Map<String, Object> job = removeJobPrefix(firstPendingJob);
      result.put("job", job);

      Hashtable<String, Object> popupConfig = getClientApiHelper().getPrintJobPopupConfig(username, "WEB_CLIENT",
        ipAddress, jobId);
      Map<String, Object> print = Maps.newHashMapWithExpectedSize(1);
      Map<String, Object> conf = Maps.newHashMapWithExpectedSize(popupConfig.size());
      for (Map.Entry<String, Object> e : popupConfig.entrySet()) {
        // Popup keys lose everything up to the last dot, so "print.conf.popup-type" becomes
        // "popup-type".
        String keyWithoutPrefix = StringUtils.substringAfterLast(e.getKey(), ".");
        conf.put(keyWithoutPrefix, e.getValue());
      }
      print.put("conf", conf);
      result.put("print", print);

      Map<String, Object> config = Maps.newHashMap();
      config.put("account-pin-is-visible", getConfigManager().getBoolean("account.pin-is-visible", false));

      result.put("config", config);

      // Read from the unstripped popupConfig, so the full prefixed key is used here.
      String popupType = (String) popupConfig.get("print.conf.popup-type");
      // Other popup types produce no "accounts" key at all.
      if (ClientPrintPopupConfig.PopupType.Standard.name().equals(popupType)
        || ClientPrintPopupConfig.PopupType.Advanced.name().equals(popupType)) {
        // Accounts come from the user who printed the job, which is looked up by job ID and need
        // not be the path username.
        String printedByUserName = getUserPrintEventManager().getPrintedByUserName(jobId);
        List<Vector<Object>> accounts;
        if (StringUtils.isBlank(printedByUserName)) {
          accounts = Collections.emptyList();
        } else {
          boolean sendPin = getConfigManager().getBoolean("account.pin-is-visible", false);
          List<Account> accountsList = getAccountManager().getSharedAccountsForUser(printedByUserName);
          accounts = Lists.newArrayListWithCapacity(accountsList.size());
          for (Account account : accountsList) {
            accounts.add(account.sharedAccountToClientAccount(sendPin).saveToVector(3));
          }
        }
        result.put("accounts", accounts);
      }

      return result;
    });
  }

  /**
   * Forwards the user's choice for a pending job. Missing form values default to the personal
   * account with empty account ID and PIN; the map passes them on under hyphenated keys.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("users/{username}/jobs/pending")
  public Object[] updatePendingPrintJob(@PathParam("username") String username,
                                        @FormParam("jobId") String jobId,
                                        @FormParam("cancelPrint") boolean cancelPrint,
                                        @FormParam("accountToChargeType") @DefaultValue("PersonalAccount") String accountToChargeType,
                                        @FormParam("accountId") @DefaultValue("") String accountId,
                                        @FormParam("accountPIN") @DefaultValue("") String accountPIN) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);
    String ipAddress = getRemoteIP();
    Hashtable<String, Object> params = new Hashtable<>();
    params.put("account-to-charge-type", accountToChargeType);
    params.put("account-id", accountId);
    params.put("account-pin", accountPIN);

    return getTransactionHelper().runInTransaction(() ->
      getClientApiHelper().updatePendingPrintJob(username, "WEB_CLIENT", ipAddress, jobId, cancelPrint, params));

  }


  /**
   * Releases an email print job by its UUID; this endpoint has no login check. A malformed ID
   * makes UUID.fromString throw IllegalArgumentException. On success the user's web client session
   * for this IP is authenticated and a message queued; either way the browser is redirected to
   * /client, with ?user= on success or #page-verify-fail on failure.
   */
  @GET
  @Path("jobs/verify/{emailJobId}")
  public Response verifyEmail(@PathParam("emailJobId") String emailJobId) throws IllegalArgumentException {
    String username = getEmailPrintingManager().releaseJob(UUID.fromString(emailJobId));
    UriBuilder urlBuilder = UriBuilder.fromUri(WebUtils.getBaseUrl(_httpRequest));
    if (username != null) {
      logger.info("User {} verified Email to Print job [emailPrintingJobId={}]", username, emailJobId);
      ClientIdentity identity = ClientIdentity.create(username, "WEB_CLIENT", getRemoteIP());
      ClientSession session = getClientManager().getClientSession(identity);

      int ttlMins = getConfigManager().getInteger("web-client.config.auth.ttl-default-mins");
      // Same minutes-to-milliseconds conversion as in logIn.
      long ttlMillis = ttlMins * 60000L;
      session.setAuthenticatedUser(username, ttlMillis, false);
      session.addMessage(getMessage("post-verify-msg"));
      // URLEncoder turns spaces into "+", so they are rewritten as "%20": "jo smith" becomes
      // "jo%20smith".
      urlBuilder.queryParam("user", URLEncoder.encode(username, StandardCharsets.UTF_8).replaceAll("\\+", "%20"));
    } else {
      urlBuilder.fragment("page-verify-fail");
    }

    // The path is added after the query or fragment were set; UriBuilder still assembles them in
    // URI order.
    String clientUrl = urlBuilder.path("/client").build().toString();

    // Answers with HTTP 307, so the browser repeats the request method at the new location.
    return Response.temporaryRedirect(URI.create(clientUrl)).build();
  }

  /**
   * Only the first queued dialog is returned; element 0 is the request data and element 1 the job,
   * whose keys lose their prefixes. An empty map means no dialog is pending.
   */
  @GET
  @Path("users/{username}/dialogs/pending")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Object> getPendingClientDialog(@PathParam("username") String username) {
    configureResponse(_httpResponse);
    requireClientLoginFor(username, _httpRequest);

    return getTransactionHelper().runInTransaction(() -> {
      Vector<Vector<Hashtable<String, Object>>> dialogs = getClientApiHelper().getClientDialogs(username,
        "WEB_CLIENT", getRemoteIP());

      Map<String, Object> clientDialogAsMap = new HashMap<>();
      if (!dialogs.isEmpty()) {
        Vector<Hashtable<String, Object>> dialog = dialogs.getFirst();
        clientDialogAsMap.put("request", dialog.get(0));
        Map<String, Object> job = removeJobPrefix(dialog.get(1));
        clientDialogAsMap.put("job", job);
      }

      return clientDialogAsMap;
    });
  }


  /**
   * JSON body of setClientDialogResponse, bound by field name.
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
  public void setClientDialogResponse(@PathParam("username") String username, DialogResponseParam dialogResp) {
    requireClientLoginFor(username, _httpRequest);

    Hashtable<String, Object> responseData = new Hashtable<>();
    responseData.put("selected", dialogResp.selected);
    // Optional fields are added only when present, because Hashtable does not accept null values.
    if (dialogResp.choice != null) {
      responseData.put("choice", dialogResp.choice);
    }
    if (dialogResp.text != null) {
      responseData.put("text", dialogResp.text);
    }
    if (dialogResp.formData != null) {
      responseData.put("formData", dialogResp.formData);
    }

    // The endpoint returns no body; the lambda returns null only because runInTransaction expects
    // a value.
    getTransactionHelper().runInTransaction(() -> {
      getClientApiHelper().setClientDialogResponse(username, "WEB_CLIENT",
        getRemoteIP(), dialogResp.jobId, dialogResp.uniqueId, responseData);
      return null;
    });
  }

  /**
   * An event still awaiting authorization is shown as CANCELING if cancelled, otherwise
   * IN_PROGRESS with a detail message. Cost shows "..." while the event is only a
   * pre-notification, since only a full event's cost is formatted.
   */
  private Map<String, Object> detailsFor(AuthPrintEvent event) {
    final JobStatus status;
    if (event.isCancelled()) {
      status = JobStatus.CANCELING;
    } else {
      status = JobStatus.IN_PROGRESS;
    }
    String statusText = status.name();
    String statusFormatted = getMessage("JobStatus." + statusText);
    final String statusDetail;
    if (status == JobStatus.IN_PROGRESS) {
      statusDetail = getMessage("JobStatus." + JobStatus.IN_PROGRESS.name() + ".detail");
    } else {
      statusDetail = StringUtils.EMPTY;
    }
    String usageCostFormatted = "...";
    if (!event.getPrintEvent().isPreNotification()) {
      usageCostFormatted = getCreditUtilities().formatBalance(event.getPrintEvent().getCost(), getUserLocale());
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
    job.put("usageTimeFormatted", Formatter.formatStandardTime(event.getPrintEvent().getEventTime(), getUserLocale()));
    return job;
  }

  /**
   * A held job always gets HELD_IN_HOLD_RELEASE and, unlike the other two mappers, no statusDetail
   * key.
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
    job.put("usageTimeFormatted", Formatter.formatStandardTime(event.getEventTime(), getUserLocale()));
    return job;
  }

  /**
   * Row element 0 is the PrinterUsageLog and element 3 the charged Account. Without a denied
   * reason the job counts as PRINTED; a cancellation-type reason gives CANCELED and a denied-type
   * reason gives DENIED.
   */
  private Map<String, Object> detailsForPrinterUsageLog(Object[] stuff) {
    PrinterUsageLog log = (PrinterUsageLog) stuff[0];
    Account account = (Account) stuff[3];

    JobStatus status = JobStatus.PRINTED;
    String deniedReasonFormatted = null;

    if (log.getDeniedReason() != null) {
      if (log.getDeniedReason().isCancellationType()) {
        status = JobStatus.CANCELED;
      } else if (log.getDeniedReason().isDeniedType()) {
        status = JobStatus.DENIED;
      }
      // The localized reason is kept even when the reason is neither type and the status stays
      // PRINTED.
      deniedReasonFormatted = log.getDeniedReason().getLocalizedName(getUserLocale());
    }
    String statusText = status.name();
    String statusFormatted = getMessage("JobStatus." + statusText);
    final String statusDetail;
    // statusDetail repeats the denied reason for the failure statuses and is empty otherwise.
    switch (status) {
      case CANCELED:
      case CANCELING:
      case DENIED:
        statusDetail = deniedReasonFormatted;
        break;
      default:
        statusDetail = StringUtils.EMPTY;
        break;
    }
    String usageCostFormatted = getCreditUtilities().formatBalance(log.getUsageCost(), getUserLocale());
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

    job.put("chargedToAccountName", account.getDisplayName(getUserLocale()));
    return job;
  }

  private static void configureResponse(final HttpServletResponse response) {
    WebUtils.setNoCacheHeaders(response);
  }

  /**
   * Answers 403 for a blank username, or when the session for (username, WEB_CLIENT, remote IP) is
   * missing or authenticated as someone else. A login from one IP therefore does not cover
   * requests from another.
   */
  private ClientSession requireClientLoginFor(String username, HttpServletRequest request) {
    if (StringUtils.isBlank(username)) {
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    String remoteIP = getRemoteIP();
    ClientIdentity identity = ClientIdentity.create(username, "WEB_CLIENT", remoteIP);

    ClientSession session = getClientManager().getClientSession(identity);
    if (session == null || !username.equals(session.getAuthenticatedUser())) {
      logger.debug("Denying Web Client API access for {} from {}. Session: {}",
        username, remoteIP, session);
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }
    return session;
  }

  /**
   * Returns PRINT-type usage logs for the user between now and the configured number of minutes
   * ago; for example a setting of 60 at 14:00 covers 13:00 to 14:00. An unknown user gives an
   * empty list rather than an error.
   */
  List<Object[]> getPrintLogsForUser(String username) {
    PrinterUsageLogFilter filter = new PrinterUsageLogFilter();

    User user = getUserManager().getUser(username);
    if (user == null) {
      return Collections.emptyList();
    }
    filter.setUser(user);

    Date maxDate = new Date();

    Calendar c = Calendar.getInstance();
    c.setTime(maxDate);
    c.add(Calendar.MINUTE, -getConfigManager().getInteger("web-client.config.recent-jobs-mins"));

    Date minDate = c.getTime();
    filter.setMaxDate(maxDate);
    filter.setMinDate(minDate);

    // The refunded, allowed and produced-paper filters are cleared, so these flags do not limit
    // the result.
    filter.setRefunded(null);
    filter.setAllowed(null);
    filter.setProducedPaper(null);

    List<PrintJobType> jobTypes = new ArrayList<>();
    jobTypes.add(PrintJobType.PRINT);

    filter.setJobTypes(jobTypes);

    return getUsageLogManager().getPrintLogs(filter, "usageDate", true, -1, -1);
  }

  protected String getMessage(String key) {
    return format(key, (String[]) null);
  }

  /**
   * Keys are looked up with a "WebClientResource." prefix in the user's locale; getMessage("yes")
   * reads "WebClientResource.yes".
   */
  protected String format(String key, @Nullable String... args) {
    return Messages.getString(WebClientResource.class, getUserLocale(), "WebClientResource." + key, args);
  }

  protected String formatBooleanYesNo(boolean value) {
    return value ? getMessage("yes") : getMessage("no");
  }

  /**
   * Returns null when the request carries no "locale" attribute.
   */
  protected Locale getUserLocale() {
    return (Locale) _httpRequest.getAttribute("locale");
  }

  /**
   * Looked up on each call; every getter below fetches its bean by name, except ClientApiHelper,
   * which is fetched by type.
   */
  protected WebApplicationContext getContext() {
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

  protected ClientApiHelper getClientApiHelper() {
    return getContext().getBean(ClientApiHelper.class);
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
   * Each name is sent as the job's status and also forms the message key "JobStatus.<name>".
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
   * Collects jobs of three unrelated types in insertion order, keeping only the first one added
   * for each job ID. getList returns the internal list itself, which getJobsStatus sorts in place.
   */
  private static class EclecticJobHolder {
    private final List<Object> _jobs = Lists.newArrayList();
    private final Set<String> _jobIds = Sets.newHashSet();

    EclecticJobHolder() {
    }

    public synchronized void add(AuthPrintEvent ape) {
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

    public void addAllAuthPrintEvents(List<AuthPrintEvent> apes) {
      for (AuthPrintEvent ape : apes) {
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

    public List<Object> getList() {
      return _jobs;
    }
  }

  /**
   * Orders newest first by each job's event time; a null object sorts before any other. A job of
   * unknown type is dated now, so it sorts as newest.
   */
  private static class JobTimeComparator implements Comparator<Object>, Serializable {
    private static final long serialVersionUID = -37459620940994642L;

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

      Date lhsDate = getDateFromEvent(lhs);
      Date rhsDate = getDateFromEvent(rhs);
      // Arguments are swapped to make the order descending: events at 10:00 and 11:00 come out
      // 11:00 first. CompareToBuilder treats a null date as smaller, so dateless jobs sort last.
      return new CompareToBuilder().append(rhsDate, lhsDate).toComparison();
    }

    private Date getDateFromEvent(final Object event) {
      switch (event) {
        case AuthPrintEvent authPrintEvent -> {
          return authPrintEvent.getPrintEvent().getEventTime();
        }
        case HeldPrintEvent heldPrintEvent -> {
          return heldPrintEvent.getEventTime();
        }
        case Object[] objects -> {
          PrinterUsageLog pul = (PrinterUsageLog) objects[0];
          return pul.getUsageDate();
        }
        default -> {
          return new Date();
        }
      }
    }
  }

  /**
   * Keeps only the part after the last dot of each key, so "job.document-name" becomes
   * "document-name"; two keys with the same last part overwrite each other.
   */
  private Map<String, Object> removeJobPrefix(Map<String, Object> job) {
    Map<String, Object> newJob = Maps.newHashMapWithExpectedSize(job.size());
    for (Map.Entry<String, Object> e : job.entrySet()) {
      String keyWithoutPrefix = StringUtils.substringAfterLast(e.getKey(), ".");
      newJob.put(keyWithoutPrefix, e.getValue());
    }
    return newJob;
  }

  /**
   * Delegates to WebUtils with the config manager, so the resolved address depends on server
   * settings as well as the request.
   */
  private String getRemoteIP() {
    return WebUtils.getRemoteIP(_httpRequest, getConfigManager());
  }
}
