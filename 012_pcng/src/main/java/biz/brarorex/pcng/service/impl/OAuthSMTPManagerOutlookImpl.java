/*
 * Manages Outlook SMTP-over-OAuth sign-in state for one static shared manager, keeping only the
 * status and the checker thread in fields. The access token, refresh token and expected expiry all
 * live in ConfigManager. startService checks the OAuth flag and the tenant, app and secret
 * settings, starts a daemon SMTPOAuthStatusChecker thread if none is alive, then runs
 * configureAccessToken. That method marks the status OK while a stored token is fresh, and
 * otherwise calls getNewAccessToken. getNewAccessToken posts a refresh-token request built by
 * AzureGraphOAuthCallbackServlet through OkHttp and saves the returned access token, its expiry
 * and any rotated refresh token. stopService wipes those config keys, marks the status STOPPED and
 * interrupts the thread.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.OAuthSMTPManager;
import biz.brarorex.pcng.service.oauth2.AzureGraphOAuthCallbackServlet;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.annotations.VisibleForTesting;
import com.papercut.server.lang.service.ConfigManager;

import java.io.IOException;

import javax.annotation.concurrent.GuardedBy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("OAuthSMTPManagerOutlookImpl")
public class OAuthSMTPManagerOutlookImpl implements OAuthSMTPManager {

    private final static Logger logger = LoggerFactory.getLogger(OAuthSMTPManagerOutlookImpl.class);

    @GuardedBy("this")
    private OAuthNotificationStatus _status = OAuthNotificationStatus.NOT_CONFIGURED;

    private static OAuthSMTPManagerOutlookImpl instance = null;

    private ConfigManager configManager;

    /**
     * Null until startService first launches the checker; kept afterwards so isAlive decides
     * whether a later start needs a new thread.
     */
    private Thread statusCheckerThread;

    private OAuthSMTPManagerOutlookImpl(ConfigManager cm) {
        this.configManager = cm;
    }

    /**
     * The ConfigManager from the first call is used for the instance's whole life; later arguments
     * are ignored.
     */
    public static OAuthSMTPManagerOutlookImpl getInstance(ConfigManager cm) {
        if (instance == null) {
            instance = new OAuthSMTPManagerOutlookImpl(cm);
        }
        return instance;
    }

    @VisibleForTesting
    protected static void setInstance(@Nullable OAuthSMTPManagerOutlookImpl impl) {
        // Null clears the singleton so the next getInstance builds a new one.
        instance = impl;
    }

    @Override
    public void startService() {
        logger.debug("OAUTH SMTP Manager Outlook: starting... current status: {}", _status);

        if (!configManager.getBoolean("notify.smtp.is-oauth")) {
            logger.debug("Should not start OAuth SMTP Manager for Outlook, SMTP is not OAuth type");
            return;
        }

        // Any blank client setting ends the start without changing the status or starting a
        // thread.
        if (StringUtils.isBlank(configManager.getString("notify.smtp.outlook-tenant-id")) ||
                StringUtils.isBlank(configManager.getString("notify.smtp.outlook-app-id")) ||
                StringUtils.isBlank(configManager.getString("notify.smtp.outlook-client-secret"))) {
            logger.debug("Outlook SMTP over OAuth: client not properly configured. Missing details.");
            return;
        }

        // The refresh token is read as a long string with an empty default, which is how every
        // method here stores it.
        if (StringUtils.isBlank(configManager.getLongString("notify.smtp.oauth-refresh-token", ""))) {
            _status = OAuthNotificationStatus.WAITING;
        }

        // A new checker starts only when there is none or the last one has ended.
        if (statusCheckerThread == null || !statusCheckerThread.isAlive()) {
            statusCheckerThread = Runnables.startInDaemonThread("SMTPOverOAuthStatusChecker",
                    new SMTPOAuthStatusChecker(this)
            );
        }

        // With false, an ERROR status has its tokens wiped but stays ERROR.
        configureAccessToken(false);
    }

    @Override
    public void stopService() {
        configManager.setString("notify.smtp.username", "");
        configManager.setString("notify.smtp.oauth-refresh-token", "");
        configManager.setString("notify.smtp.azure-oauth-access-token", "");
        configManager.setString("notify.smtp.outlook-tenant-id", "");
        configManager.setString("notify.smtp.outlook-app-id", "");
        configManager.setString("notify.smtp.outlook-client-secret", "");
        // A zero expiry makes shouldUpdateAccessToken true until a new token is fetched.
        configManager.setLong("notify.smtp.azure-access-token-expected-expiry", 0L);

        this._status = OAuthNotificationStatus.STOPPED;

        if (statusCheckerThread != null) {
            statusCheckerThread.interrupt();
        }
    }

    @Override
    public boolean isNotConfigured() {
        return this._status == OAuthNotificationStatus.NOT_CONFIGURED;
    }

    @Override
    public boolean isOk() {
        return this._status == OAuthNotificationStatus.OK;
    }

    @Override
    public boolean isWaiting() {
        return this._status == OAuthNotificationStatus.WAITING;
    }

    @Override
    public boolean isError() {
        return this._status == OAuthNotificationStatus.ERROR;
    }

    @Override
    public boolean isStopped() {
        return this._status == OAuthNotificationStatus.STOPPED;
    }

    @Override
    public OAuthNotificationStatus getStatus() {
        return this._status;
    }

    @Override
    public OAuthSMTPProvider getOAuthSMTPProvider() {
        return OAuthSMTPProvider.MICROSOFT;
    }

    @Override
    public String getAccessToken() {
        // Read from config on every call, with an empty string when the key is unset.
        return configManager.getLongString("notify.smtp.azure-oauth-access-token", "");
    }

    @Override
    public void setAccessToken(String accessToken) {
        configManager.setLongString("notify.smtp.azure-oauth-access-token", accessToken);
    }

    @Override
    public String getRefreshToken() {
        return configManager.getLongString("notify.smtp.oauth-refresh-token", "");
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        configManager.setLongString("notify.smtp.oauth-refresh-token", refreshToken);
    }

    @Override
    public void configureAccessToken(boolean reconfigureWhenError) {
        // Any missing client setting, or OAuth being off, sets NOT_CONFIGURED quietly with no log
        // line.
        if (StringUtils.isBlank(configManager.getString("notify.smtp.outlook-tenant-id")) ||
                StringUtils.isBlank(configManager.getString("notify.smtp.outlook-app-id")) ||
                StringUtils.isBlank(configManager.getString("notify.smtp.outlook-client-secret")) ||
                !configManager.getBoolean("notify.smtp.is-oauth")) {
            this._status = OAuthNotificationStatus.NOT_CONFIGURED;
            return;
        }

        if (!isError()) {
            // access token present and not near its expected expiry: nothing more to do
            if (!StringUtils.isBlank(getAccessToken()) && !shouldUpdateAccessToken()) {
                // The fast path: the status becomes OK with no network call.
                logger.debug("Configuring access token. Current status is {}", this._status);
                this._status = OAuthNotificationStatus.OK;
                return;
            }
        }
        else {
            // error situation: reset relevant credentials
            configManager.setLongString("notify.smtp.azure-oauth-access-token", "");
            // The refresh token is wiped too, so the code below finds it blank and lands in
            // WAITING.
            configManager.setLongString("notify.smtp.oauth-refresh-token", "");

            // With false the status stays ERROR after the wipe.
            if (!reconfigureWhenError) {
                return;
            }

            setStatus(OAuthNotificationStatus.WAITING);
        }

        // reaching here means the access token is missing, due for an update, or was just reset
        String refreshToken = configManager.getLongString("notify.smtp.oauth-refresh-token", "");

        // Example: on the ERROR path with true, the refresh token was just cleared, so this is
        // false and the status ends WAITING.
        if (StringUtils.isNotBlank(refreshToken)) {
            // On the non-error path this branch is reached only when the token is blank or due, so
            // this check normally fails and a fetch follows.
            if (!shouldUpdateAccessToken() && !StringUtils.isBlank(getAccessToken())) {
                // current access token is still valid, no need to contact Azure
                setStatus(OAuthNotificationStatus.OK);
            }
            else {
                // request a new access token from Azure
                logger.debug("Current millis: {}, expected expiry: {}, should update access token", System.currentTimeMillis(), configManager.getLong("notify.smtp.azure-access-token-expected-expiry"));
                try {
                    // HTTP failures inside getNewAccessToken are caught there and come back as an
                    // empty string, which leads to ERROR in the else branch.
                    String accessToken = getNewAccessToken();
                    if (StringUtils.isNotBlank(accessToken)) {
                        setStatus(OAuthNotificationStatus.OK);
                    } else {
                        logger.debug("unexpected behaviour. Access token became empty after an update. Should re-authorize.");
                        setStatus(OAuthNotificationStatus.ERROR);
                    }
                } catch (IOException e) {
                    logger.debug("Error occurred while trying to get new access token, {}", e.getMessage());
                    setStatus(OAuthNotificationStatus.ERROR);
                }
            }
        }
        else {
            this._status = OAuthNotificationStatus.WAITING;
        }
    }

    @Override
    public boolean shouldUpdateAccessToken() {
        // Example: a token with expiresIn 3600 fetched at time T gets expiry T+3,600,000, so this
        // turns true once the clock passes T+3,480,000.
        Long expectedExpiry = configManager.getLong("notify.smtp.azure-access-token-expected-expiry");
        Long now = System.currentTimeMillis();
        long TwoMinutesInMillis = 2 * 60 * 1000L;

        return expectedExpiry - now < TwoMinutesInMillis;
    }

    @Override
    public void setStatus(OAuthNotificationStatus status) {
        logger.debug("Setting SMTP Manager for Outlook to the status of {}", status);
        this._status = status;
    }

    @Override
    public String getNewAccessToken() throws IOException {
        // The region setting is passed to the request builder along with the refresh token.
        String region = configManager.getString("auth.microsoft.region");
        OkHttpClient client = new OkHttpClient();

        String refreshTokenFromConfig = configManager.getLongString("notify.smtp.oauth-refresh-token", "");
        // With no refresh token, nothing is sent over the network and the caller sees an empty
        // token.
        if (StringUtils.isBlank(refreshTokenFromConfig)) {
            return "";
        }

        Request req = AzureGraphOAuthCallbackServlet.buildNewAccessTokenRequest(
                region, configManager, null, refreshTokenFromConfig
        );

        try (Response resp = client.newCall(req).execute()) {
            // A missing body returns empty without touching any stored token or expiry.
            if (resp.body() == null) {
                return "";
            }
            String responseBody = resp.body().string();
            // The body is read before the status check so an error message can include it. The
            // exception is caught below, logged, and an empty string is returned.
            if (!resp.isSuccessful()) {
                throw new IOException("Unexpected code " + resp + "Response body: " + responseBody);
            }

            AzureGraphOAuthCallbackServlet.TokenResponse tokenResponse = AzureGraphOAuthCallbackServlet.TokenResponse.fromJson(responseBody, AzureGraphOAuthCallbackServlet.TokenResponse.class);
            String accessToken = tokenResponse.getAccessToken();
            Integer expiresIn = tokenResponse.getExpiresIn();
            String refreshToken = tokenResponse.getRefreshToken();

            configManager.setLongString("notify.smtp.azure-oauth-access-token", accessToken);
            // Example: expiresIn 3599 gives an expiry of now plus 3,599,000 ms. A missing
            // expiresIn gives an expiry of now, so the token counts as due at once.
            long expectedExpiry = System.currentTimeMillis() + (expiresIn != null ? (long) expiresIn * 1000 : 0L);
            configManager.setLong("notify.smtp.azure-access-token-expected-expiry", expectedExpiry);

            logger.debug("Retrieved access token, expires in {} seconds, expectedExpiry registered as {}", expiresIn, expectedExpiry);

            // A rotated refresh token is saved only when it is non-blank and differs from the one
            // sent.
            if (!StringUtils.isBlank(refreshToken) && !refreshToken.equals(refreshTokenFromConfig)) {
                configManager.setLongString("notify.smtp.oauth-refresh-token", refreshToken);
            }

            return accessToken != null ? accessToken : "";
        } catch (IOException e) {
            // This covers the non-success response and any read or parse IOException, all of which
            // fall through to an empty result.
            logger.error("Error retrieving access token. Exception is: {}", e.toString());
        }

        return "";
    }

    @Override
    public void refreshLastUpdatedTime() {
        // nothing to do here; the expected expiry is stored when a new access token is obtained
    }

    @Nullable
    @Override
    public Thread getServiceThread() {
        return this.statusCheckerThread;
    }
}
