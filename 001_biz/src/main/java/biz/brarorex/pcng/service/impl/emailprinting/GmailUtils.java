/*
 * Holds process-wide Gmail OAuth state in static maps and renews access tokens for two flows:
 * email printing over IMAP and SMTP-only notifications. The callback servlet reads the values
 * stored by writeToClientMap, setNonce and setLastOrigin to build its client secrets and check the
 * nonce. It then writes the tokens with updateGmailCredentials and raises the isCredentialNew
 * flag. configureGmailService later reads that flag and the configuration to set the printing
 * status, save the refresh token and return an IMAP access token. It asks the token endpoint for a
 * new token through getNewAccessToken once the stored one is older than the renewal interval.
 */
package biz.brarorex.pcng.service.impl.emailprinting;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.EmailPrintingManager.EmailPrintingStatus;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GmailUtils {

  private static final Logger logger = LoggerFactory.getLogger(GmailUtils.class);

  private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

  /**
   * Two minutes under the one-hour expiry that the callback servlet falls back to when a token
   * response carries none.
   */
  private static final long UPDATE_INTERVAL = 58 * 60 * 1000; // 58 minutes

  /**
   * Token store shared by servlet threads and configureGmailService. Every key is seeded in the
   * static block, so the getters return "" or "0" rather than null, and Long.parseLong in the
   * last-updated getters succeeds before any token arrives.
   */
  private static final Map<String, String> credential = new ConcurrentHashMap<>();
  /**
   * Client settings written by writeToClientMap. The auth and token endpoints are preset defaults
   * that nothing here overwrites.
   */
  private static final Map<String, String> clientInfo = new HashMap<>();

  // keys of fields for server side storage of access and refresh tokens
  private static final String REFRESH_TOKEN_IMAP = "RefreshTokenImap";
  private static final String ACCESS_TOKEN_IMAP = "AccessTokenImap";
  private static final String LAST_UPDATED_IMAP = "LastUpdatedImap";
  private static final String REFRESH_TOKEN_SMTP_ONLY = "RefreshTokenSMTPOnly";
  private static final String ACCESS_TOKEN_SMTP_ONLY = "AccessTokenSMTPOnly";
  private static final String LAST_UPDATED_SMTP_ONLY = "LastUpdatedSMTPOnly";

  // other important parameters, stored locally, clear after use
  private static final String NONCE = "nonce";

  // keys of fields for oauth client configuration
  private static final String CLIENT_ID_IMAP = "client_id_imap";
  private static final String CLIENT_SECRET_IMAP = "client_secret_imap";
  private static final String CLIENT_ID_SMTP_ONLY = "client_id_smtp_only";
  private static final String CLIENT_SECRET_SMTP_ONLY = "client_secret_smtp_only";
  private static final String USERNAME_IMAP = "username_imap";
  private static final String USERNAME_SMTP_ONLY = "username_smtp_only";
  private static final String SOCKET = "socket";
  private static final String REDIRECT_URI = "redirect_uri";
  private static final String AUTH_URI = "auth_uri";
  private static final String TOKEN_URI = "token_uri";


  static {
    // server-side fields
    credential.put(REFRESH_TOKEN_IMAP, "");
    credential.put(ACCESS_TOKEN_IMAP, "");
    credential.put(LAST_UPDATED_IMAP, "0");
    credential.put(REFRESH_TOKEN_SMTP_ONLY, "");
    credential.put(ACCESS_TOKEN_SMTP_ONLY, "");
    credential.put(LAST_UPDATED_SMTP_ONLY, "0");
    credential.put(NONCE, "");

    // parameters for creating a client secrets object - oauth
    clientInfo.put(CLIENT_ID_IMAP, "");
    clientInfo.put(CLIENT_SECRET_IMAP,"");
    clientInfo.put(USERNAME_IMAP, "");
    clientInfo.put(CLIENT_ID_SMTP_ONLY, "");
    clientInfo.put(CLIENT_SECRET_SMTP_ONLY,"");
    clientInfo.put(USERNAME_SMTP_ONLY, "");
    clientInfo.put(SOCKET, "");
    clientInfo.put(REDIRECT_URI, "");
    clientInfo.put(AUTH_URI, "https://accounts.google.com/o/oauth2/auth");
    clientInfo.put(TOKEN_URI, "https://oauth2.googleapis.com/token");
  }

  /**
   * Page name that started the last authorization flow. isSmtp and the callback's redirect both
   * read it, so it has to be set before the flow begins.
   */
  private static String lastOrigin = "";
  /**
   * Raised when new tokens are stored, either by the callback or by configureGmailService, so that
   * configureGmailService copies them into the configuration.
   */
  private static final AtomicBoolean isCredentialNew;

  static {
    isCredentialNew = new AtomicBoolean(false);
  }

  public static String getRefreshTokenImap(){
    return credential.get(REFRESH_TOKEN_IMAP);
  }
  public static String getAccessTokenImap(){
    return credential.get(ACCESS_TOKEN_IMAP);
  }
  /**
   * Milliseconds since the epoch of the last IMAP token write; 0 means it was never written.
   */
  public static Long getLastUpdatedImap(){
    return Long.parseLong(credential.get(LAST_UPDATED_IMAP));
  }
  public static String getSMTPOnlyRefreshToken(){
    return credential.get(REFRESH_TOKEN_SMTP_ONLY);
  }
  public static String getSMTPOnlyAccessToken(){
    return credential.get(ACCESS_TOKEN_SMTP_ONLY);
  }
  public static Long getSMTPOnlyLastUpdated(){
    return Long.parseLong(credential.get(LAST_UPDATED_SMTP_ONLY));
  }

  public static String getNonce() { return credential.get(NONCE); }


  public static String getClientIdImap() { return clientInfo.get(CLIENT_ID_IMAP); }

  public static String getClientSecretImap() { return clientInfo.get(CLIENT_SECRET_IMAP); }

  public static String getClientIdSmtpOnly() { return clientInfo.get(CLIENT_ID_SMTP_ONLY); }

  public static String getClientSecretSmtpOnly() { return clientInfo.get(CLIENT_SECRET_SMTP_ONLY); }

  public static String getUsernameImap() { return clientInfo.get(USERNAME_IMAP); }

  public static String getUsernameSmtpOnly() { return clientInfo.get(USERNAME_SMTP_ONLY); }

  public static String getRedirectUri() { return clientInfo.get(REDIRECT_URI); }

  public static String getAuthUri() { return clientInfo.get(AUTH_URI); }

  public static String getTokenUri() { return clientInfo.get(TOKEN_URI); }

  /**
   * True only for the exact origin "OptionsNotify". Every other origin, including the empty
   * default, selects the IMAP client settings and token slots.
   */
  public static boolean isSmtp() {
    return lastOrigin.equals("OptionsNotify");
  }

  /**
   * Update access token and update refresh token if a valid one is passed in as param.
   * @param refreshToken the refresh token to update - pass null to keep this unchanged.
   * @param accessToken the access token to set as new.
   * @param smtpOnly true if this is for smtp only credential.
   */
  public static void updateGmailCredentials(@Nullable String refreshToken, String accessToken, boolean smtpOnly){
    // The time is stamped even when accessToken is empty, as happens on a nonce mismatch in the
    // callback. A later renewal check in configureGmailService then skips because the token is
    // blank.
    Long now = System.currentTimeMillis();
    if (!smtpOnly) {
      credential.put(ACCESS_TOKEN_IMAP, accessToken);
      // Null keeps the stored refresh token, which is what configureGmailService passes when only
      // the access token was renewed.
      if (refreshToken != null) {
        credential.put(REFRESH_TOKEN_IMAP, refreshToken);
      }
      credential.put(LAST_UPDATED_IMAP, String.valueOf(now));
    } else {
      credential.put(ACCESS_TOKEN_SMTP_ONLY, accessToken);
      if (refreshToken != null) {
        credential.put(REFRESH_TOKEN_SMTP_ONLY, refreshToken);
      }
      credential.put(LAST_UPDATED_SMTP_ONLY, String.valueOf(now));
    }
  }

  /**
   * Stores the client settings for one mode. Socket and redirect URI have a single slot shared by
   * both modes, so the last call wins and generateGoogleClientSecretsFromInput uses it for either
   * mode.
   */
  public static void writeToClientMap(String clientId, String clientSecret, String username,
                                      String socket, String redirectUri, boolean smtpOnly){
    clientInfo.put(smtpOnly ? CLIENT_ID_SMTP_ONLY : CLIENT_ID_IMAP, clientId);
    clientInfo.put(smtpOnly ? CLIENT_SECRET_SMTP_ONLY : CLIENT_SECRET_IMAP, clientSecret);
    clientInfo.put(smtpOnly ? USERNAME_SMTP_ONLY : USERNAME_IMAP, username);
    clientInfo.put(SOCKET, socket);
    clientInfo.put(REDIRECT_URI, redirectUri);
  }

  public static void setNonce(final String nonce){
    credential.put(NONCE, nonce);
  }

  /**
   * Compare-and-set on the shared flag; it returns true only if the flag held expectedValue. With
   * (false, true), only a caller that finds the flag still false gets true, so the debug line logs
   * once per change.
   */
  public static boolean updateCredentialNewValue(final boolean expectedValue, final boolean newValue){
    return isCredentialNew.compareAndSet(expectedValue, newValue);
  }

  public static boolean isCredentialNew(){
    return isCredentialNew.get();
  }

  /**
   * True when more than UPDATE_INTERVAL has passed. A token stamped 59 minutes ago gives 3,540,000
   * > 3,480,000 and is due; one stamped exactly 58 minutes ago is not. A lastUpdated of 0 always
   * counts as due, which is why configureGmailService checks it is above 0.
   */
  public static boolean shouldUpdateAccessToken(long lastUpdated){
    long now = System.currentTimeMillis();
    return (now - lastUpdated) > UPDATE_INTERVAL;
  }

  /**
   * Updates the email printing status from the stored Google API configuration and returns
   * the current IMAP access token, fetching a new one when the stored one is due for renewal.
   */
  public static String configureGmailService(EmailPrintingManager em, ConfigManager cm){

    String refreshToken = "";
    String accessToken = "";
    logger.debug("Start to configure gmail service, current email printing service status: {}", em.getStatus());

    // No stored refresh token, so only the status changes and no token request is made.
    // NOT_CONFIGURED applies only while starting with a missing client ID or secret. With both
    // present, the status becomes WAITING whatever it was before.
    if(cm.getString("email-printing.google-api.refresh-token").isEmpty()){
      logger.debug("config has no refresh token value");
      // no refresh token value in config manager
      if(em.isStarting() && (cm.getString("email-printing.google-api.client-id").isEmpty() ||
          cm.getString("email-printing.google-api.client-secret").isEmpty())){
        em.setStatus(EmailPrintingStatus.NOT_CONFIGURED);
        logger.debug("email service not configured, yet.");
      }
      if(!cm.getString("email-printing.google-api.client-id").isEmpty() &&
          !cm.getString("email-printing.google-api.client-secret").isEmpty()){
        em.setStatus(EmailPrintingStatus.WAITING);
        logger.debug("email service has client info in config manager but no refresh token yet, status: waiting.");
      }
    } else if ((em.isStarting() || em.isWaiting()) &&
                !cm.getString("email-printing.google-api.client-id").isEmpty() &&
                !cm.getString("email-printing.google-api.client-secret").isEmpty()) {
      // has refresh token
      logger.debug("has refresh token, client id and secret, email service: {}", em.getStatus());
      // The configured refresh token goes into the shared store before the request, because the
      // two-argument getNewAccessToken reads it from there; it stays even if the request fails. A
      // non-empty token is stored, raises the flag and moves a starting service to WAITING, which
      // lets the block below run in this same call.
      try {
        credential.put(REFRESH_TOKEN_IMAP, cm.getString("email-printing.google-api.refresh-token"));
        accessToken = getNewAccessToken(cm.getString("email-printing.google-api.client-id"),
            cm.getString("email-printing.google-api.client-secret"));
        if (!accessToken.isEmpty()) {
          updateGmailCredentials(null, accessToken, false);
          if(updateCredentialNewValue(false, true)) logger.debug("flag update: now credential details are: new.");
          if (em.isStarting()) {
            em.setStatus(EmailPrintingStatus.WAITING);
          }
        }
      } catch (IOException e) {
        // A failed request is only logged. Status and the stored access token stay as they were,
        // and the method carries on to the checks below.
        logger.error("IOException while trying to fetch new access token: {}", e.getMessage());
      }
    }
    if(em.isWaiting() || em.isOk()){
      // waiting for info from google servers or already have
      if(isCredentialNew.get()){
        // The local refreshToken is filled only while the flag is set. The flag is read but not
        // lowered here, so each later call takes this path and rewrites the configuration.
        refreshToken = getRefreshTokenImap();
        accessToken = getAccessTokenImap();
        long lastUpdated = getLastUpdatedImap();
        logger.debug("Got fresh values. Credentials last updated at {} millis since epoch.", lastUpdated);
      }
      // Saves the refresh token, clears the waiting flag and returns the access token without
      // checking its age.
      if (StringUtils.isNotBlank(refreshToken)) {
        logger.debug("About to update refresh token for Google API in config manager...");
        cm.setString("email-printing.google-api.refresh-token", refreshToken);
        cm.setBoolean("email-printing.gmail-oauth.waiting", false);
        return accessToken;
      }

      // there must be no valid reason to come here - leaving this logging to rule out
      logger.debug("Did not read token values from hashmap, there must be no valid reason to do so.");

      // Renewal runs only when a token exists, has been stamped and is older than UPDATE_INTERVAL.
      // Otherwise the stored token is returned at the end.
      try {
        if (StringUtils.isNotBlank(getAccessTokenImap()) &&
            getLastUpdatedImap() > 0 &&
            shouldUpdateAccessToken(getLastUpdatedImap())) {
          long milliElapsed = System.currentTimeMillis() - getLastUpdatedImap();
          // convert elapsed milliseconds into minutes and seconds parts for logging purposes
          Long minutes = (milliElapsed / 1000) / 60;
          Long seconds = (milliElapsed / 1000) % 60;
          logger.debug("[GmailUtils] conditions met to update access token... last updated at {}, " +
                  "now is {} (in milliseconds), {} minutes {} seconds elapsed",
              getLastUpdatedImap(), System.currentTimeMillis(), minutes, seconds);
          // Client credentials from the configuration take precedence. The in-memory IMAP ones
          // from writeToClientMap are the fallback.
          if (StringUtils.isNotBlank(cm.getString("email-printing.google-api.client-id")) &&
              StringUtils.isNotBlank(cm.getString("email-printing.google-api.client-secret"))){
            accessToken = getNewAccessToken(
                cm.getString("email-printing.google-api.client-id"),
                cm.getString("email-printing.google-api.client-secret")
            );
          } else{
            accessToken = getNewAccessToken(getClientIdImap(), getClientSecretImap());
          }
          updateGmailCredentials(null, accessToken, false);
          return accessToken;
        }
      } catch (IOException e) {
        logger.error("IO Exception occurred: {}", e.getMessage());
      }
    }
    // The stored IMAP token, which is empty if no token was ever obtained or the last callback
    // failed its nonce check.
    return getAccessTokenImap();
  }

  /**
   * Always uses the IMAP refresh token from the store, whichever client ID is passed.
   */
  public static String getNewAccessToken(String clientId, String clientSecret) throws IOException {
    String refreshToken = getRefreshTokenImap();
    return getNewAccessToken(clientId, clientSecret, refreshToken);
  }

  public static String getNewAccessToken(String clientId, String clientSecret, String refreshToken) throws IOException {
    // Sends a refresh-token grant to Google's token endpoint with full mail scope and builds a new
    // HTTP transport on every call. Error replies from the server and network failures both reach
    // the caller as IOException.
    HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    TokenResponse tokenResponse = new GoogleRefreshTokenRequest(HTTP_TRANSPORT, JSON_FACTORY,
        refreshToken, clientId, clientSecret)
        .setScopes(Collections.singleton("https://mail.google.com/"))
        .setGrantType("refresh_token")
        .execute();
    logger.debug("[Gmail Utils] obtained new access token with refresh token");
    return tokenResponse.getAccessToken();
  }

  /**
   * Builds a web-type client configuration from the in-memory settings. It takes the chosen mode's
   * client ID and secret, the one shared redirect URI, and the preset auth and token endpoints.
   */
  public static GoogleClientSecrets generateGoogleClientSecretsFromInput(Boolean smtpOnly) {
    GoogleClientSecrets clientSecrets = new GoogleClientSecrets();
    GoogleClientSecrets.Details details = new GoogleClientSecrets.Details();
    details.setClientId(smtpOnly ? getClientIdSmtpOnly() : getClientIdImap());
    details.setClientSecret(smtpOnly ? getClientSecretSmtpOnly() : getClientSecretImap());
    List<String> redirectUris = new ArrayList<>();
    redirectUris.add(getRedirectUri());
    details.setRedirectUris(redirectUris);
    details.setAuthUri(getAuthUri());
    details.setTokenUri(getTokenUri());
    clientSecrets.setWeb(details);
    return clientSecrets;
  }

  public static String getLastOrigin() {
    return lastOrigin;
  }

  /**
   * Has to be called before the flow starts, since the callback reads it both to pick the mode and
   * to choose where to redirect.
   */
  public static void setLastOrigin(String lastOrigin) {
    GmailUtils.lastOrigin = lastOrigin;
  }

}
