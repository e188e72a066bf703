/*
 * Handles Google's OAuth authorization-code callback. The flow is built from GmailUtils client
 * details for the slot chosen by GmailUtils.isSmtp, with offline access and a forced consent
 * prompt. On success, the state parameter must equal the stored nonce. A match puts the tokens
 * into GmailUtils, and the refresh token and expiry into SMTP or email-printing config keys; a
 * mismatch clears that slot's access token. In both cases the nonce is reset and the browser
 * returns to the originating page.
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

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class GoogleOAuth2CallbackServlet extends AbstractAuthorizationCodeCallbackServlet {
    private static final Logger logger = LoggerFactory.getLogger(GoogleOAuth2CallbackServlet.class);
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    private ConfigManager configManager;

    @Override
    public void init() throws ServletException {
        // Base init must run first; autowiring then injects the config manager via
        // setConfigManager, since the container creates this servlet.
        super.init();
        this.getWebApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
    }

    protected WebApplicationContext getWebApplicationContext() {
        return
                WebApplicationContextUtils.getRequiredWebApplicationContext(this.getServletContext());
    }

    @Override
    protected AuthorizationCodeFlow initializeFlow() throws ServletException, IOException {
        boolean smtpOnly = GmailUtils.isSmtp();

        GoogleClientSecrets clientSecrets = GmailUtils.generateGoogleClientSecretsFromInput(smtpOnly);

        return new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(), JSON_FACTORY, clientSecrets,
                    Collections.singleton("https://mail.google.com/"))
                    .setAccessType("offline")
                    .setApprovalPrompt("force")
                    .build();
    }

    @Override
    protected String getUserId(HttpServletRequest req) throws ServletException, IOException {
        // Keys the credential to the browser session that completes the callback.
        return req.getSession().getId();
    }

    @Override
    protected String getRedirectUri(HttpServletRequest req) throws ServletException, IOException {

        // The code exchange sends this value, so it must match the redirect URI used to start
        // authorization.
        return GmailUtils.getRedirectUri();
    }

    @Override
    protected void onSuccess(HttpServletRequest req, HttpServletResponse resp, Credential credential) throws ServletException,
            IOException {

        boolean smtpOnly = GmailUtils.isSmtp();
        // State echoes the nonce sent with the authorization request; an empty or different value
        // rejects the response.
        String returnedNonce = req.getParameter("state");
        String originalNonce = GmailUtils.getNonce();
        // Null when the response has no expiry; the fallback then stores one hour ahead (3600 *
        // 1000 ms).
        Long expectedExpiry = credential.getExpirationTimeMilliseconds();
        logger.debug("Callback servlet Google OAuth - This call is SMTP only: {}", smtpOnly);

        if (StringUtils.isNotEmpty(returnedNonce) && returnedNonce.equals(originalNonce)) {
            long currentSysTime = System.currentTimeMillis();

            logger.debug("[Callback servlet] Writing to credentials concurrently at " + currentSysTime);
            GmailUtils.updateGmailCredentials(credential.getRefreshToken(), credential.getAccessToken(), smtpOnly);

            if (smtpOnly) {
                // A blank refresh token leaves the configured value untouched.
                if (StringUtils.isNotBlank(credential.getRefreshToken())){
                    logger.debug("SMTP over OAuth: Request Success. Setting new refresh token.");
                    configManager.setString("notify.smtp.oauth-refresh-token", credential.getRefreshToken());
                }
                if (expectedExpiry != null){
                    logger.debug("SMTP over OAuth: setting expected expiry times with value from server response: " +
                            "{}",expectedExpiry);
                    configManager.setLong("notify.smtp.google-oauth-access-token-expiry", expectedExpiry);
                } else {
                    configManager.setLong("notify.smtp.google-oauth-access-token-expiry", currentSysTime + 3600 * 1000);
                }
            } else {
                if (StringUtils.isNotBlank(credential.getRefreshToken()))
                    configManager.setString("email-printing.google-api.refresh-token", credential.getRefreshToken());
                if (expectedExpiry != null) configManager.setLong("email-printing.google-api.access-token-expiry",expectedExpiry);
                else configManager.setLong("email-printing.google-api.access-token-expiry", currentSysTime + 3600 * 1000);
            }

            // Raised even for SMTP-only results, although configureGmailService reads only the
            // IMAP slot.
            if (GmailUtils.updateCredentialNewValue(false, true))
                logger.debug("flag update: now credential details are: new.");

        } else {
            // Null keeps the slot's refresh token while its access token is emptied.
            GmailUtils.updateGmailCredentials(null, "", smtpOnly);

            final String timestamp = getTimeStamp();

            logger.warn("{} - Nonce mismatch happened! Treating this as a security issue and dropping any " +
                    "received data", timestamp);
        }
        // After clearing, a replayed callback fails the check, since a non-empty state never
        // equals an empty nonce.
        GmailUtils.setNonce("");
        // An unknown or empty origin falls back to the application root.
        if (GmailUtils.getLastOrigin().equals("OptionsNotify"))
            resp.sendRedirect("/app?service=page/OptionsNotify");
        else if (GmailUtils.getLastOrigin().equals(OptionsMobile.PAGE_NAME))
            resp.sendRedirect("/app?service=page/OptionsMobile");
        else
            resp.sendRedirect("/app");
    }

    @Override
    protected void onError(HttpServletRequest req, HttpServletResponse resp, AuthorizationCodeResponseUrl errorResponse)
            throws ServletException, IOException {

         logger.error("Error occurred while trying to authenticate. Error: " + resp + "\nand: " + errorResponse);
        // Every error returns to the mobile options page, whatever the origin.
        resp.sendRedirect("/app?service=page/OptionsMobile");
    }

    private String getTimeStamp() {
        final DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        final LocalDateTime now = LocalDateTime.now();

        return f.format(now);
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

}
