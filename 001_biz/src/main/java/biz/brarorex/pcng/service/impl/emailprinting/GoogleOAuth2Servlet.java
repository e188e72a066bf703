/*
 * Starts a Google OAuth2 authorization for Gmail access, for either the email printing settings or
 * the SMTP notification settings, and answers with the authorization URL as JSON. Each request
 * enters service, which runs doGet to check the parameters, compare the client details with those
 * the other feature already uses, store the settings, record them in GmailUtils and build the
 * flow. If doGet sent no error, service builds the URL, and onAuthorization adds a random state
 * nonce and writes the JSON. doGet writes clientDetails and subflow, and getRedirectUri,
 * getUserId, initializeFlow and service read them, so service is synchronized to run one request
 * at a time on this instance.
 */
package biz.brarorex.pcng.service.impl.emailprinting;

import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.impl.OAuthSMTPManagerGoogleImpl;
import biz.brarorex.pcng.web.pages.OptionsMobile;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.extensions.servlet.auth.oauth2.AbstractAuthorizationCodeServlet;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.Gson;
import com.papercut.server.lang.service.ConfigManager;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class GoogleOAuth2Servlet extends AbstractAuthorizationCodeServlet {

  /**
   * Appended to the socket parameter in doGet and set as the path in getRedirectUri, so both give
   * the same callback for a plain host socket.
   */
  private static final String GOOGLE_OAUTH2_CALLBACK_PATH = "/google-oauth2-callback";

  private static final Logger logger = LoggerFactory.getLogger(GoogleOAuth2Servlet.class);

  private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

  private static final long serialVersionUID = 3011582905151347728L;

  /**
   * One shared generator draws every nonce character.
   */
  private static final SecureRandom NONCE_RANDOM = new SecureRandom();

  private static final String NONCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private static final int NONCE_LENGTH = 32;

  /**
   * Holds only the latest request's values, which each successful doGet overwrites.
   */
  private final Map<String, String> clientDetails = new HashMap<>();

  private ConfigManager configManager;

  private EmailPrintingManager emailPrintingManager;

  /**
   * Rebuilt by each successful doGet and used by service right after it to create the
   * authorization URL.
   */
  private AuthorizationCodeFlow subflow;

  @Override
  public void init() throws ServletException {
    super.init();
    // Calls the @Autowired setters below; without this configManager and emailPrintingManager stay
    // null and doGet fails on its first config access.
    getWebApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
  }

  /**
   * Obtain a reference to the application context in which this servlet is running.
   *
   * @return the application context in which this servlet is running
   */
  protected WebApplicationContext getWebApplicationContext() {
    // The javax ServletContext is wrapped as a jakarta one for Spring's lookup, which throws
    // IllegalStateException if no root web application context is registered.
    return WebApplicationContextUtils
        .getRequiredWebApplicationContext(JakartaAdapters.asJakarta(getServletContext()));
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

    String clientId = request.getParameter("client_id");
    String clientSecret = request.getParameter("client_secret");
    String userName = request.getParameter("username");
    String socket = request.getParameter("socket");
    String origin = request.getParameter("origin");

    // Origin is checked first, so a request missing every parameter gets 403 rather than 400.
    if (StringUtils.isBlank(origin)) {
      response.sendError(403, "Request from unknown sources. Unauthorized.");
      return;
    }

    if (StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret) || StringUtils.isBlank(userName)) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "Details missing. Check if client details are properly filled in.");
      return;
    }

    // Rejection sends 400 with a message naming the other feature whose stored Gmail OAuth client
    // details differ.
    if (!clientDetailsConform(origin, clientId, clientSecret)) {
      if (origin.equals("OptionsNotify")) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST,
            "Email Printing (Enable Printing > Mobile & BYOD) is using Gmail over OAuth with different client details. " +
                "Make sure Email Printing and SMTP Notifications with Gmail over OAuth use the same client details.");
      }
      if (origin.equals(OptionsMobile.PAGE_NAME)) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST,
            "SMTP service (Options > Notifications) is using Gmail over OAuth with different client details. " +
                "Make sure Email Printing and SMTP Notifications with Gmail over OAuth use the same client details.");
      }
      // Returning after sendError leaves the response committed, which makes service stop before
      // building a URL.
      return;
    }

    logger.debug("[OAuth2 Servlet] incoming request from {}", origin);

    // Kept for getRedirectUri, getUserId and initializeFlow, which run after this method within
    // the same request.
    clientDetails.put("client_id", clientId);
    clientDetails.put("client_secret", clientSecret);
    clientDetails.put("username", userName);
    clientDetails.put("socket", socket);

    String redirectUri = socket + GOOGLE_OAUTH2_CALLBACK_PATH;
    clientDetails.put("redirect_uris", redirectUri);
    logger.debug("Socket is {}, redirect URI is {}", socket, redirectUri);

    // Only "OptionsNotify" selects the SMTP path; every other origin, including
    // OptionsMobile.PAGE_NAME, takes the email printing path.
    boolean smtpOnly = origin.equals("OptionsNotify");
    logger.debug("GoogleOAuth2Servlet: last origin is for smtp? {}", smtpOnly);

    // Email printing is enabled, switched to Gmail OAuth, given the new credentials, marked as
    // waiting and started before the user has granted access.
    if (!smtpOnly) {
      configManager.setBoolean("email-printing.enabled", true);

      emailPrintingManager.setProtocol(EmailPrintingManager.EmailPrintingProtocol.GMAIL_OAUTH);
      configManager.setString("email-printing.google-api.client-id", clientId);
      configManager.setString("email-printing.google-api.client-secret", clientSecret);
      configManager.setString("email-printing.user", userName);
      configManager.setBoolean("email-printing.gmail-oauth.waiting", true);
      emailPrintingManager.setStatus(EmailPrintingManager.EmailPrintingStatus.WAITING);
      emailPrintingManager.startService();
    } else {
      // The SMTP path only writes settings and starts no service.
      configManager.setBoolean("notify.smtp.is-oauth", true);
      configManager.setString("notify.smtp.username", userName);
      configManager.setString("notify.smtp.gmail-oauth-client-id", clientId);
      configManager.setString("notify.smtp.gmail-oauth-client-secret", clientSecret);
    }

    // The stored origin is always one of the two known values, whatever origin string arrived.
    GmailUtils.setLastOrigin(smtpOnly ? "OptionsNotify" : OptionsMobile.PAGE_NAME);

    GmailUtils.writeToClientMap(clientId, clientSecret, userName, socket, redirectUri, smtpOnly);

    // build the flow used to create the authorization URL for this request
    logger.debug("initialising subflow inside sub class.");
    // Offline access asks Google for a refresh token, the forced approval prompt shows the consent
    // screen each time, and the scope grants full Gmail access.
    subflow = new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(),
        JSON_FACTORY, clientDetails.get("client_id"), clientDetails.get("client_secret"),
        Collections.singleton("https://mail.google.com/")).setAccessType("offline").setApprovalPrompt("force").build();

  }

  /**
   * Every HTTP method goes through doGet and then the flow it built; a committed response is the
   * signal that doGet already sent an error.
   */
  @Override
  protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    doGet(req, resp);
    // an error has already been sent
    if (resp.isCommitted()) {
      return;
    }
    // The redirect URI comes from the socket just stored, so it matches the callback GmailUtils
    // recorded in doGet for a plain host socket.
    AuthorizationCodeRequestUrl authorizationUrl = subflow.newAuthorizationUrl();
    authorizationUrl.setRedirectUri(getRedirectUri(req));
    onAuthorization(req, resp, authorizationUrl);
  }

  /**
   * Builds the same flow as doGet does, using the client ID and secret of the most recent request.
   */
  @Override
  protected AuthorizationCodeFlow initializeFlow() {
    return new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(),
        JSON_FACTORY, clientDetails.get("client_id"), clientDetails.get("client_secret"),
        Collections.singleton("https://mail.google.com/")).setAccessType("offline").setApprovalPrompt("force").build();
  }

  @Override
  protected String getRedirectUri(HttpServletRequest req) {
    GenericUrl url = new GenericUrl(clientDetails.get("socket"));
    url.setRawPath(GOOGLE_OAUTH2_CALLBACK_PATH);
    return url.build();
  }

  @Override
  protected String getUserId(HttpServletRequest req) {
    logger.debug("[OAuth2 Servlet] from params user name is {} but user from session is {}",
        clientDetails.get("username"), req.getSession().getId());
    // The user ID is the HTTP session ID, not the username parameter; getSession creates a session
    // if the request has none.
    return req.getSession().getId();
  }

  @Override
  protected void onAuthorization(HttpServletRequest req, HttpServletResponse resp, AuthorizationCodeRequestUrl authorizationUrl)
      throws IOException {

    // The nonce becomes the OAuth state parameter, which Google sends back to the callback along
    // with the code.
    String nonce = newNonce();
    authorizationUrl.setState(nonce);

    // keep the nonce so it can be checked later
    GmailUtils.setNonce(nonce);

    // Gson serialises the private url field, so the body has the form {"url": "<authorization
    // URL>"}.
    URLResponse urlResponse = new URLResponse(authorizationUrl.build());

    logger.debug("[Google OAuth2 Servlet] #onAuthorization: built url to write into response: {}", urlResponse.getUrl());

    String responseJsonString = new Gson().toJson(urlResponse);

    resp.setContentType("application/json");
    resp.setCharacterEncoding("UTF-8");
    resp.getWriter().write(responseJsonString);

  }

  /**
   * Builds 32 characters, each picked independently and uniformly from the 62 letters and digits.
   */
  private static String newNonce() {
    StringBuilder sb = new StringBuilder(NONCE_LENGTH);
    for (int i = 0; i < NONCE_LENGTH; i++) {
      sb.append(NONCE_CHARS.charAt(NONCE_RANDOM.nextInt(NONCE_CHARS.length())));
    }
    return sb.toString();
  }

  /**
   * Returns whether current client details (ID and Secret) conform to what has already been set previously.
   * <p>
   * If origin is OptionsNotify, lest not conform to Email Printing's.<br/>
   * If origin is OptionsMobile, lest not conform to SMTP's.<br/>
   *
   * @param origin       where this request comes from
   * @param clientId     current client ID
   * @param clientSecret current client secret
   * @return whether client details conform
   */
  private boolean clientDetailsConform(String origin, String clientId, String clientSecret) {
    // Returns false only when the other feature already runs Gmail OAuth in a healthy state and
    // the ID or secret differs; any other case, including an unrecognised origin, returns true.
    if ((configManager.getBoolean("email-printing.enabled")) &&
        //make sure the protocol is gmail oauth too
        (emailPrintingManager.getProtocol() == EmailPrintingManager.EmailPrintingProtocol.GMAIL_OAUTH) &&
        emailPrintingManager.isOk() &&
        origin.equals("OptionsNotify")) {
      String imapClientId = configManager.getString("email-printing.google-api.client-id");
      String imapClientSecret = configManager.getString("email-printing.google-api.client-secret");
      return clientId.equals(imapClientId) && clientSecret.equals(imapClientSecret);
    } else if ((configManager.getBoolean("notify.smtp.is-oauth")) &&
        ((configManager.getString("notify.smtp.server").contains("gmail")) ||
            (configManager.getString("notify.smtp.server").contains("google"))) &&
        origin.equals(OptionsMobile.PAGE_NAME)) {
      // Reached only when SMTP uses OAuth and its server name contains "gmail" or "google"; the
      // stored SMTP details count only if that manager reports isOk.
      OAuthSMTPManagerGoogleImpl smtpManagerGoogle = OAuthSMTPManagerGoogleImpl.getInstance(configManager);
      if (smtpManagerGoogle.isOk()) {
        String smtpClientId = configManager.getString("notify.smtp.gmail-oauth-client-id");
        String smtpClientSecret = configManager.getString("notify.smtp.gmail-oauth-client-secret");
        return clientId.equals(smtpClientId) && clientSecret.equals(smtpClientSecret);
      }
    }
    return true;
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Autowired
  public void setEmailPrintingManager(EmailPrintingManager em) {
    this.emailPrintingManager = em;
  }

  /**
   * Holds the authorization URL for Gson to serialise as the JSON response body.
   */
  protected static class URLResponse {
    private final String url;

    protected URLResponse(String authUrl) {
      this.url = authUrl;
    }

    protected String getUrl() {
      return url;
    }
  }

}
