/*
 * Completes the Google authorization code flow. The library base class exchanges the returned code
 * for tokens using the flow from initializeFlow and the redirect URI, then calls onSuccess or
 * onError. The client settings and the mode (IMAP printing or SMTP-only) both come from GmailUtils
 * static state, chosen by the last origin. onSuccess accepts tokens only when the returned state
 * matches the stored nonce, then stores them, raises the new-credential flag, clears the nonce and
 * redirects back.
 */
package biz.brarorex.pcng.service.impl.emailprinting;

import biz.brarorex.pcng.web.pages.OptionsMobile;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeResponseUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.servlet.auth.oauth2.AbstractAuthorizationCodeCallbackServlet;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.papercut.server.lang.service.ConfigManager;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class GoogleOAuth2CallbackServlet extends AbstractAuthorizationCodeCallbackServlet{

  private static final Logger logger = LoggerFactory.getLogger(GoogleOAuth2CallbackServlet.class);

  private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

  private static final long serialVersionUID = 6433022053277111509L;

  private ConfigManager configManager;

  /**
   * The container creates this servlet, not Spring, so autowiring here is what calls
   * setConfigManager; onSuccess needs configManager set.
   */
  @Override
  public void init() throws ServletException {
    super.init();
    getWebApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
  }

  /**
   * Fetches the Spring context from the servlet context, adapted to the jakarta type, and throws
   * if no context is registered.
   */
  protected WebApplicationContext getWebApplicationContext(){
    return WebApplicationContextUtils
        .getRequiredWebApplicationContext(JakartaAdapters.asJakarta(getServletContext()));
  }

  /**
   * Built from GmailUtils settings at callback time, so writeToClientMap and setLastOrigin have to
   * have run earlier in this process with the values that started the flow.
   */
  @Override
  protected AuthorizationCodeFlow initializeFlow(){
    boolean smtpOnly = GmailUtils.isSmtp();
    GoogleClientSecrets clientSecrets = GmailUtils.generateGoogleClientSecretsFromInput(smtpOnly);
    return new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(), JSON_FACTORY,
        clientSecrets, Collections.singleton("https://mail.google.com/"))
        .setAccessType("offline")  // force google to give refresh tokens
        .setApprovalPrompt("force")  // always show the consent prompt
        .build();
  }

  /**
   * Keys the stored credential by HTTP session ID, so each browser session has its own entry.
   */
  @Override
  protected String getUserId(HttpServletRequest req){
    return req.getSession().getId();
  }

  /**
   * Must equal the redirect URI sent with the authorization request, or Google rejects the code
   * exchange.
   */
  @Override
  protected String getRedirectUri(HttpServletRequest req){
    return GmailUtils.getRedirectUri();
  }

  @Override
  protected void onSuccess(HttpServletRequest req, final HttpServletResponse resp,
                           final Credential credential)
      throws IOException {
    boolean smtpOnly = GmailUtils.isSmtp();
    final String returnedNonce = req.getParameter("state");
    String originalNonce = GmailUtils.getNonce();
    final Long expectedExpiry = credential.getExpirationTimeMilliseconds();
    logger.debug("Callback servlet Google OAuth - This call is SMTP only: {}", smtpOnly);
    // Requires a non-empty stored nonce equal to the state parameter. An empty stored nonce
    // rejects every callback, and because the nonce is cleared below whatever the outcome, each
    // nonce is accepted only once.
    if (StringUtils.isNotEmpty(originalNonce) && returnedNonce.equals(originalNonce)){
      long currentSysTime = System.currentTimeMillis();
      logger.debug("[Callback servlet] Writing to credentials concurrently at {}", currentSysTime);
      GmailUtils.updateGmailCredentials(credential.getRefreshToken(),
          credential.getAccessToken(), smtpOnly);

      if (smtpOnly) {
        if (StringUtils.isNotBlank(credential.getRefreshToken())) {
          logger.debug("SMTP over OAuth: Request Success. Setting new refresh token.");
          configManager.setString("notify.smtp.oauth-refresh-token", credential.getRefreshToken());
        }
        // Uses the expiry from the token response when present, otherwise one hour from now (3600
        // * 1000 ms).
        if(expectedExpiry != null){
          logger.debug("SMTP over OAuth: setting expected expiry times with value from server response: {}", expectedExpiry);
          configManager.setLong("notify.smtp.google-oauth-access-token-expiry", expectedExpiry);
        } else{
          configManager.setLong("notify.smtp.google-oauth-access-token-expiry", currentSysTime + 3600 * 1000);
        }
      } else{
        if (StringUtils.isNotBlank(credential.getRefreshToken())) {
          configManager.setString("email-printing.google-api.refresh-token", credential.getRefreshToken());
        }
        // Same expiry rule as the SMTP branch: the response value, or one hour from now.
        configManager.setLong("email-printing.google-api.access-token-expiry", Objects.requireNonNullElseGet(expectedExpiry, () -> currentSysTime + 3600 * 1000));
      }
      // The raised flag makes configureGmailService copy the new tokens into the configuration.
      if(GmailUtils.updateCredentialNewValue(false, true)) logger.debug("flag update: now credential details are: new.");
    } else {
      // Blanks the access token for this mode but keeps its refresh token.
      GmailUtils.updateGmailCredentials(null, "", smtpOnly);
      String timestamp = getTimeStamp();
      logger.warn("{} - Nonce mismatch happened! Treating this as a security issue and dropping any " +
          "received data", timestamp);
    }
    // Cleared in both branches so that a replayed callback with the same state fails.
    GmailUtils.setNonce("");

    // for SMTP, use the SMTP username as the sender address when none is set
    if (smtpOnly && StringUtils.isBlank(configManager.getString("notify.mail.from"))) {
      configManager.setString("notify.mail.from", configManager.getString("notify.smtp.username"));
    }
    // route back to the page the authorization flow was started from
    if(GmailUtils.getLastOrigin().equals("OptionsNotify")){
      resp.sendRedirect("/app?service=page/OptionsNotify");
    } else if (GmailUtils.getLastOrigin().equals(OptionsMobile.PAGE_NAME)){
      resp.sendRedirect("/app?service=page/OptionsMobile");
    } else {
      // unknown origin
      resp.sendRedirect("/app");
    }
  }

  @Override
  protected void onError(final HttpServletRequest req, final HttpServletResponse resp,
                         final AuthorizationCodeResponseUrl errorResponse)
      throws IOException {
    // Logs the response object and the error response URL.
    logger.error("Error occurred while trying to authenticate. Error: {}\nand: {}", resp, errorResponse);
    // Always returns to OptionsMobile, whatever the origin.
    resp.sendRedirect("/app?service=page/OptionsMobile");
  }

  /**
   * Local date and time in the system default zone, used only to stamp the mismatch warning.
   */
  private String getTimeStamp(){
    DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    LocalDateTime now = LocalDateTime.now();
    return f.format(now);
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }
}
