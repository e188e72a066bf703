/*
 * Keeps process-wide Google OAuth state for Gmail in static maps. There are two token slots, one
 * for IMAP email printing and one for SMTP-only sending, each holding tokens and a last-update
 * time, plus a nonce and the OAuth client details. The callback servlet fills these maps and
 * raises the new-credential flag. configureGmailService combines config with the maps to set the
 * email printing status, save the refresh token and return an IMAP access token. New access tokens
 * come from a refresh-token grant, and isSmtp picks the slot from lastOrigin.
 */
package biz.brarorex.pcng.service.impl.emailprinting;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailPrintingManager;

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
     * Refresh threshold: 3,480,000 ms is 58 minutes, so a token stamped at T is renewed on the
     * first check after T plus 58 minutes.
     */
    private static final long UPDATE_INTERVAL = 3480000L;
    /**
     * Tokens, nonce and last-update times, with times stored as epoch-millisecond strings; every
     * key is seeded in the static block so the getters find a value from the start.
     */
    private static final Map<String, String> credential = new ConcurrentHashMap<>();
    /**
     * Socket and redirect URI have no per-slot key, so both slots share whichever values were
     * written last.
     */
    private static final Map<String, String> clientInfo = new HashMap<>();
    
    private static final String REFRESH_TOKEN_IMAP = "RefreshTokenImap";
    private static final String ACCESS_TOKEN_IMAP = "AccessTokenImap";
    private static final String LAST_UPDATED_IMAP = "LastUpdatedImap";
    private static final String REFRESH_TOKEN_SMTP_ONLY = "RefreshTokenSMTPOnly";
    private static final String ACCESS_TOKEN_SMTP_ONLY = "AccessTokenSMTPOnly";
    private static final String LAST_UPDATED_SMTP_ONLY = "LastUpdatedSMTPOnly";
    private static final String NONCE = "nonce";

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
    private static String lastOrigin = "";
    /**
     * Raised once newly obtained credentials are stored; configureGmailService then takes its
     * tokens from the map instead of its empty locals.
     */
    private static final AtomicBoolean isCredentialNew;

    static {
        // Seeding "0" lets the Long getters parse before any token arrives; configureGmailService
        // treats 0 as never updated.
        credential.put(REFRESH_TOKEN_IMAP, "");
        credential.put(ACCESS_TOKEN_IMAP, "");
        credential.put(LAST_UPDATED_IMAP, "0");
        credential.put(REFRESH_TOKEN_SMTP_ONLY, "");
        credential.put(ACCESS_TOKEN_SMTP_ONLY, "");
        credential.put(LAST_UPDATED_SMTP_ONLY, "0");
        credential.put(NONCE, "");

        clientInfo.put(CLIENT_ID_IMAP, "");
        clientInfo.put(CLIENT_SECRET_IMAP, "");
        clientInfo.put(USERNAME_IMAP, "");

        clientInfo.put(CLIENT_ID_SMTP_ONLY, "");
        clientInfo.put(CLIENT_SECRET_SMTP_ONLY, "");
        clientInfo.put(USERNAME_SMTP_ONLY, "");

        clientInfo.put(SOCKET, "");
        clientInfo.put(REDIRECT_URI, "");
        clientInfo.put(AUTH_URI, "https://accounts.google.com/o/oauth2/auth");
        clientInfo.put(TOKEN_URI, "https://oauth2.googleapis.com/token");

        isCredentialNew = new AtomicBoolean(false);
    }

    public static String getRefreshTokenImap(){
        return credential.get(REFRESH_TOKEN_IMAP);
    }
    public static String getAccessTokenImap(){
        return credential.get(ACCESS_TOKEN_IMAP);
    }
    public static Long getLastUpdatedImap(){ return Long.parseLong(credential.get(LAST_UPDATED_IMAP)); }

    public static String getSMTPOnlyRefreshToken(){
        return credential.get(REFRESH_TOKEN_SMTP_ONLY);
    }
    public static String getSMTPOnlyAccessToken(){
        return credential.get(ACCESS_TOKEN_SMTP_ONLY);
    }
    public static Long getSMTPOnlyLastUpdated(){ return Long.parseLong(credential.get(LAST_UPDATED_SMTP_ONLY)); }

    public static String getNonce(){
        return credential.get(NONCE);
    }

    public static String getClientIdImap(){
        return clientInfo.get(CLIENT_ID_IMAP);
    }
    public static String getClientSecretImap(){
        return clientInfo.get(CLIENT_SECRET_IMAP);
    }
    public static String getClientIdSmtpOnly(){
        return clientInfo.get(CLIENT_ID_SMTP_ONLY);
    }
    public static String getClientSecretSmtpOnly(){
        return clientInfo.get(CLIENT_SECRET_SMTP_ONLY);
    }
    public static String getUsernameImap(){
        return clientInfo.get(USERNAME_IMAP);
    }
    public static String getUsernameSmtpOnly(){
        return clientInfo.get(USERNAME_SMTP_ONLY);
    }
    public static String getRedirectUri(){
        return clientInfo.get(REDIRECT_URI);
    }
    public static String getAuthUri(){
        return clientInfo.get(AUTH_URI);
    }
    public static String getTokenUri(){
        return clientInfo.get(TOKEN_URI);
    }
    /**
     * True only for an exact match; any other origin, including empty, selects the IMAP slot.
     */
    public static boolean isSmtp(){
        return lastOrigin.equals("OptionsNotify");
    }
    /**
     * Writes to the slot chosen by smtpOnly and stamps it with the current time. A null refresh
     * token keeps the stored one, which is how plain renewals call it. The access token is always
     * replaced, so an empty string clears it while the timestamp still moves.
     */
    public static void updateGmailCredentials(@Nullable String refreshToken, String accessToken, boolean smtpOnly){
        Long now = System.currentTimeMillis();
        if (!smtpOnly) {
            credential.put(ACCESS_TOKEN_IMAP, accessToken);
            if (refreshToken != null) credential.put(REFRESH_TOKEN_IMAP, refreshToken);
            credential.put(LAST_UPDATED_IMAP, String.valueOf(now));
        } else {
            credential.put(ACCESS_TOKEN_SMTP_ONLY, accessToken);
            if (refreshToken != null) credential.put(REFRESH_TOKEN_SMTP_ONLY, refreshToken);
            credential.put(LAST_UPDATED_SMTP_ONLY, String.valueOf(now));
        }

    }
    public static void writeToClientMap(String clientId,
                                        String clientSecret,
                                        String username,
                                        String socket,
                                        String redirectUri,
                                        boolean smtpOnly){
        clientInfo.put(smtpOnly ? CLIENT_ID_SMTP_ONLY : CLIENT_ID_IMAP, clientId);
        clientInfo.put(smtpOnly ? CLIENT_SECRET_SMTP_ONLY : CLIENT_SECRET_IMAP, clientSecret);
        clientInfo.put(smtpOnly ? USERNAME_SMTP_ONLY : USERNAME_IMAP, username);
        clientInfo.put(SOCKET, socket);
        clientInfo.put(REDIRECT_URI, redirectUri);

    }
    public static void setNonce(String nonce){ credential.put(NONCE, nonce);}
    /**
     * Returns false and leaves the flag alone when its value differs from expected; for example
     * (false, true) fails once the flag is already true.
     */
    public static boolean updateCredentialNewValue(boolean expected, boolean updated){
        return isCredentialNew.compareAndSet(expected, updated);
    }
    public static boolean isCredentialNew(){ return isCredentialNew.get(); }

    /**
     * Example: lastUpdated 1,000,000 and now 4,480,001 gives 3,480,001 elapsed, so true; exactly
     * 3,480,000 gives false. A lastUpdated of 0 yields true at any current time, hence the
     * caller's positive check.
     */
    public static boolean shouldUpdateAccessToken(long lastUpdated) {
        long now = System.currentTimeMillis();
        return (now - lastUpdated) > UPDATE_INTERVAL;
    }
    /**
     * Without a refresh token in config, it only sets NOT_CONFIGURED or WAITING. With one, while
     * starting or waiting, it loads the token into the map, fetches an access token, raises the
     * flag and moves starting to waiting. Then, in waiting or OK, it either saves the map's
     * refresh token to config or renews an access token older than the interval. Otherwise it
     * returns the stored token, which may be empty.
     */
    public static String configureGmailService(EmailPrintingManager em, ConfigManager cm) {
        String refreshToken = "";
        String accessToken = "";

        logger.debug("Start to configure gmail service, current email printing service status: {}", em.getStatus());

        // If a refresh token already exists in config, set credential data as needed
        // and obtain a new access token for it

        if (cm.getString("email-printing.google-api.refresh-token").isEmpty()) {
            logger.debug("config has no refresh token value");
            // Both blocks may run. NOT_CONFIGURED needs the starting state and a missing id or
            // secret, while WAITING needs both values present.
            if (em.isStarting() &&
                    (cm.getString("email-printing.google-api.client-id").isEmpty() ||
                cm.getString("email-printing.google-api.client-secret").isEmpty())){
                em.setStatus(EmailPrintingManager.EmailPrintingStatus.NOT_CONFIGURED);
                logger.debug("email service not configured, yet.");
            }

            if (!cm.getString("email-printing.google-api.client-id").isEmpty() &&
                !cm.getString("email-printing.google-api.client-secret").isEmpty()) {
                    em.setStatus(EmailPrintingManager.EmailPrintingStatus.WAITING);
                    logger.debug("email service has client info in config manager but no refresh token yet, " +
                            "status: waiting.");
            }
        } else if ((em.isStarting() || em.isWaiting()) &&
                    !cm.getString("email-printing.google-api.client-id").isEmpty() &&
                    !cm.getString("email-printing.google-api.client-secret").isEmpty()){
            logger.debug("has refresh token, client id and secret, email service: {}", em.getStatus());
            try {
                // Must precede the two-argument getNewAccessToken, which reads the refresh token
                // from the map.
                credential.put(REFRESH_TOKEN_IMAP, cm.getString("email-printing.google-api.refresh-token"));

                // Using new OAuth values
                accessToken = getNewAccessToken(cm.getString("email-printing.google-api.client-id"),
                        cm.getString("email-printing.google-api.client-secret"));
                // An empty result leaves status and flag unchanged, so this branch is tried again
                // on a later call.
                if (!accessToken.isEmpty()){
                    updateGmailCredentials(null, accessToken, false);
                    // Raising the flag makes the block below save the refresh token to config in
                    // this same call.
                    if (updateCredentialNewValue(false, true))
                        logger.debug("flag update: now credential details are: new.");

                    // If we're in the starting state, move to waiting
                    if (em.isStarting()) em.setStatus(EmailPrintingManager.EmailPrintingStatus.WAITING);
                }
            } catch (IOException e) {
                logger.error("IOException while trying to fetch new access token: {}", e.getMessage());
            }


        }

        if (em.isWaiting() || em.isOk()) {
            if (isCredentialNew.get()) {
                refreshToken = getRefreshTokenImap();
                accessToken = getAccessTokenImap();
                long lastUpdated = getLastUpdatedImap();
                logger.debug("Got fresh values. Credentials last updated at {} millis since epoch.", lastUpdated);
            }
            // Nothing here clears the flag, so while the map holds a refresh token each later call
            // in waiting or OK rewrites it to config. That call also returns the map's access
            // token without an age check.
            if (StringUtils.isNotBlank(refreshToken)) {
                logger.debug("About to update refresh token for Google API in config manager...");
                cm.setString("email-printing.google-api.refresh-token", refreshToken);
                cm.setBoolean("email-printing.gmail-oauth.waiting", false);
                return accessToken;
            } else {
                logger.debug("Did not read token values from hashmap, there must be no valid reason to do so.");

                try {
                    // A blank token or a zero timestamp means nothing was ever stored, so no
                    // renewal happens and the stored value is returned below.
                    if (StringUtils.isNotBlank(getAccessTokenImap()) && getLastUpdatedImap() > 0 && shouldUpdateAccessToken(getLastUpdatedImap())) {
                        long milliElapsed = System.currentTimeMillis() - getLastUpdatedImap();
                        // Example: 3,500,000 ms elapsed is 3,500 seconds, logged as 58 minutes 20
                        // seconds.
                        Long minutes = milliElapsed / 1000 / 60;
                        Long seconds = (milliElapsed / 1000) % 60;
                        logger.debug("[GmailUtils] conditions met to update access token... last updated at {}, now is " +
                                        "{} (in milliseconds), {} minutes {} seconds elapsed", getLastUpdatedImap(),
                                System.currentTimeMillis(), minutes, seconds);

                        // Config client details win; the IMAP values from writeToClientMap are
                        // used only when either config value is blank.
                        if (StringUtils.isNotBlank(cm.getString("email-printing.google-api.client-id")) &&
                                StringUtils.isNotBlank(cm.getString("email-printing.google-api.client-secret"))) {
                            accessToken = getNewAccessToken(cm.getString("email-printing.google-api.client-id"),
                                    cm.getString("email-printing.google-api.client-secret"));
                        } else {
                            accessToken = getNewAccessToken(getClientIdImap(), getClientSecretImap());
                        }
                        updateGmailCredentials(null, accessToken, false);
                        return accessToken;
                    }
                } catch (IOException e) {
                    // On failure the older stored token is returned at the end.
                    logger.error("IO Exception occurred: " + e.getMessage());
                }
            }
        }
        return getAccessTokenImap();
    }


    /**
     * Uses the IMAP refresh token held in the map, so it must be stored there first.
     */
    public static String getNewAccessToken(String clientId, String clientSecret) throws IOException {
        String refreshToken = getRefreshTokenImap();
        return getNewAccessToken(clientId, clientSecret, refreshToken);
    }


    /**
     * Refresh-token grant on a new transport per call, requesting full Gmail scope; an error
     * response or network failure surfaces as IOException. The returned token is not stored here.
     */
    public static String getNewAccessToken(String clientId, String clientSecret, String refreshToken) throws IOException {
        HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
        TokenResponse tokenResponse =
                new GoogleRefreshTokenRequest(HTTP_TRANSPORT, JSON_FACTORY, refreshToken, clientId, clientSecret)
                        .setScopes(Collections.singleton("https://mail.google.com/"))
                        .setGrantType("refresh_token")
                        .execute();
        logger.debug("[Gmail Utils] obtained new access token with refresh token");
        return tokenResponse.getAccessToken();
    }

    /**
     * Build a GoogleClientSecrets object from the stored client details for access to the API.
     */
    public static GoogleClientSecrets generateGoogleClientSecretsFromInput(Boolean smtpOnly) {
        // Builds a web-client section with the single shared redirect URI and the auth and token
        // URIs seeded in the static block.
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

    public static void setLastOrigin(String lastOrigin) {
        GmailUtils.lastOrigin = lastOrigin;
    }


}
