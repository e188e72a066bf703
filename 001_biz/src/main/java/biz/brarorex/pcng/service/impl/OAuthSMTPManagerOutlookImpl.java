package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.OAuthSMTPManager;
import biz.brarorex.pcng.service.oauth2.AzureGraphOAuthCallbackServlet;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.annotations.VisibleForTesting;
import com.papercut.server.lang.service.ConfigManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.GuardedBy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Specific OAuth Service Manager for Microsoft-Outlook implementation.
 * <p>
 * The access token, refresh token and the access token's expected expiry are
 * kept in the config.
 */
@Service("OAuthSMTPManagerOutlookImpl")
public class OAuthSMTPManagerOutlookImpl implements OAuthSMTPManager {

    private static final Logger logger = LoggerFactory.getLogger(OAuthSMTPManagerOutlookImpl.class);

    @GuardedBy("this")
    private volatile OAuthNotificationStatus _status = OAuthNotificationStatus.NOT_CONFIGURED;

    private static OAuthSMTPManagerOutlookImpl instance;

    private final ConfigManager configManager;

    private Thread statusCheckerThread;

    /**
     * Held only in memory and false on a new instance, so after a restart an errored configuration
     * clears its tokens until this is set.
     */
    private final AtomicBoolean currentClientDetailsOK = new AtomicBoolean(false);

    private OAuthSMTPManagerOutlookImpl(ConfigManager cm) {
        this.configManager = cm;
    }

    /**
     * Created on the first call. Later calls return the same instance and ignore cm.
     */
    public static OAuthSMTPManagerOutlookImpl getInstance(ConfigManager cm) {
        if (instance == null) {
            instance = new OAuthSMTPManagerOutlookImpl(cm);
        }
        return instance;
    }

    @VisibleForTesting
    protected static void setInstance(@Nullable OAuthSMTPManagerOutlookImpl impl) {
        instance = impl;
    }

    @Override
    public void startService() {
        logger.debug("OAUTH SMTP Manager Outlook: starting... current status: {}", _status);

        if (!configManager.getBoolean("notify.smtp.is-oauth")) {
            logger.debug("Should not start OAuth SMTP Manager for Outlook, SMTP is not OAuth type");
            // The status is left untouched here, so a previous status stays visible.
            return;
        }
        // tenant id, app id and client secret are all required
        if (StringUtils.isBlank(configManager.getString("notify.smtp.outlook-tenant-id")) ||
                StringUtils.isBlank(configManager.getString("notify.smtp.outlook-app-id")) ||
                StringUtils.isBlank(configManager.getString("notify.smtp.outlook-client-secret"))) {
            // client is not properly configured
            logger.debug("Outlook SMTP over OAuth: client not properly configured. Missing details.");
            // Also returns without changing the status or starting a checker thread.
            return;
        }
        if (StringUtils.isBlank(configManager.getLongString("notify.smtp.oauth-refresh-token", ""))) {
            // no refresh token yet: wait for sign in
            _status = OAuthNotificationStatus.WAITING;
        }
        if (!isServiceThreadValid()) {
            // A checker is started only when none is alive, so repeated starts never run two.
            statusCheckerThread = Runnables.startInDaemonThread("SMTPOverOAuthStatusChecker", new SMTPOAuthStatusChecker(this));
        }
        // try to get or update the access token
        configureAccessToken(false);
    }

    @Override
    public void stopService() {
        // clear all the values
        configManager.setString("notify.smtp.username", "");
        configManager.setString("notify.smtp.oauth-refresh-token", "");
        configManager.setString("notify.smtp.azure-oauth-access-token", "");
        configManager.setString("notify.smtp.outlook-tenant-id", "");
        configManager.setString("notify.smtp.outlook-app-id", "");
        configManager.setString("notify.smtp.outlook-client-secret", "");
        configManager.setLong("notify.smtp.azure-access-token-expected-expiry", 0L);

        // Tenant, app id and secret were blanked above, so a later configureAccessToken ends in
        // NOT_CONFIGURED until they are re-entered.
        _status = OAuthNotificationStatus.STOPPED;

        if (statusCheckerThread != null) {
            statusCheckerThread.interrupt();
        }
    }

    @Override
    public boolean isNotConfigured() {
        return _status == OAuthNotificationStatus.NOT_CONFIGURED;
    }

    @Override
    public boolean isOk() {
        return _status == OAuthNotificationStatus.OK;
    }

    @Override
    public boolean isWaiting() {
        return _status == OAuthNotificationStatus.WAITING;
    }

    @Override
    public boolean isError() {
        return _status == OAuthNotificationStatus.ERROR;
    }

    @Override
    public boolean isStopped() {
        return _status == OAuthNotificationStatus.STOPPED;
    }

    @Override
    public OAuthNotificationStatus getStatus() {
        return _status;
    }

    @Override
    public OAuthSMTPProvider getOAuthSMTPProvider() {
        return OAuthSMTPProvider.MICROSOFT;
    }

    @Override
    public String getAccessToken() {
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

    /**
     * Evaluates the tokens in the config and sets the status accordingly:
     * <ul>
     *     <li>If not in error and the access token is present and not due for update, the status is OK</li>
     *     <li>If in error and the client details never worked, clear the tokens</li>
     *     <li>With a refresh token but no access token, get a new access token</li>
     *     <li>Without a refresh token, wait for sign in</li>
     * </ul>
     * @param reconfigureWhenError Boolean for configuring the status to be waiting
     *                             when it encounters an error.
     */
    @Override
    public void configureAccessToken(boolean reconfigureWhenError) {
        // not configured
        if (StringUtils.isBlank(configManager.getString("notify.smtp.outlook-tenant-id")) ||
                StringUtils.isBlank(configManager.getString("notify.smtp.outlook-app-id")) ||
                StringUtils.isBlank(configManager.getString("notify.smtp.outlook-client-secret")) ||
                !configManager.getBoolean("notify.smtp.is-oauth")) {
            // All three client details and the OAuth flag are required. Any one missing sets
            // NOT_CONFIGURED.
            _status = OAuthNotificationStatus.NOT_CONFIGURED;
            return;
        }

        if (!isError()) {
            // The early return needs a token with at least two minutes left. Anything else falls
            // through to the refresh-token checks.
            if (StringUtils.isNotBlank(getAccessToken()) &&
                    !shouldUpdateAccessToken()) {
                // has valid access tokens and quite a bit of lifespan left
                logger.debug("Configuring access token. Current status is {}", _status);
                _status = OAuthNotificationStatus.OK;
                return;
            }
        } else if (!isCurrentClientDetailsOK()) {
            // error with details that never worked: clear the tokens
            configManager.setLongString("notify.smtp.azure-oauth-access-token", "");
            configManager.setLongString("notify.smtp.oauth-refresh-token", "");

            if (!reconfigureWhenError) {
                // Status stays ERROR unless the caller asked to reconfigure.
                return;
            } else {
                setStatus(OAuthNotificationStatus.WAITING);
            }

        } else {
            // there were error(s) but is an existing configuration that has already had a
            // connection, let it pass
            logger.debug("OAuthSMTPManager has error(s) but the same set of details has had successful connection before, letting it pass");
        }

        String refreshTokenFromConfig = configManager.getLongString("notify.smtp.oauth-refresh-token", "");

        if (StringUtils.isNotBlank(refreshTokenFromConfig)) {
            if (StringUtils.isBlank(getAccessToken())) {
                logger.debug("No access token exists just yet, should get access token, current time: {}",
                        System.currentTimeMillis());

                // Never throws. Failures come back as "", and a success is already written to the
                // config.
                String accessToken = getNewAccessToken();

                if (StringUtils.isNotBlank(accessToken)) {
                    setStatus(OAuthNotificationStatus.OK);
                } else {
                    logger.debug("Unexpected error. Access token became empty after an update. Should re-authorize.");
                    setStatus(OAuthNotificationStatus.ERROR);
                }
            } else if (!isError()) {
                // A present token is accepted even when near expiry. This method only fetches a
                // new token when the stored one is blank.
                setStatus(OAuthNotificationStatus.OK);
            }
        } else {
            // if it is not already an error state
            if (!isError()) {
                // An ERROR status is kept until a token is obtained.
                _status = OAuthNotificationStatus.WAITING;
            }
        }
    }

    /**
     * Checks whether the access token is close to its expiry.
     *
     * @return if current time is less than 2 minute away from the expiry time or
     * has passed the access token's expiry time.
     */
    @Override
    public boolean shouldUpdateAccessToken() {
        final Long expectedExpiry = configManager.getLong("notify.smtp.azure-access-token-expected-expiry");
        final Long now = System.currentTimeMillis();
        final long TwoMinutesInMillis = 120000;
        // Expiry 1,000,000 with now 890,000 gives 110,000 < 120,000, so true. After stopService
        // the expiry is 0, so this is always true.
        return (expectedExpiry - now < TwoMinutesInMillis);
    }

    @Override
    public void setStatus(OAuthNotificationStatus status) {
        logger.debug("Setting SMTP Manager for Outlook to the status of {}", status);
        _status = status;
    }

    /**
     * Gets a new access token with the refresh token from the config and stores
     * it with its expected expiry.
     *
     * @return success: access token, failed: empty string
     */
    @Override
    public String getNewAccessToken() {

        final String region = configManager.getString("auth.microsoft.region");
        // A new client is built on every call.
        final OkHttpClient client = new OkHttpClient();

        String refreshTokenFromConfig = configManager.getLongString("notify.smtp.oauth-refresh-token", "");

        // if its blank return "";
        if (StringUtils.isBlank(refreshTokenFromConfig)) {
            // No request is made without a refresh token.
            return "";
        }

        Request req = AzureGraphOAuthCallbackServlet.buildNewAccessTokenRequest(region, configManager, null,
                refreshTokenFromConfig);

        // try-with-resources closes the response on every path.
        try (Response resp = client.newCall(req).execute()) {
            if (resp.body() != null) {
                // The body can be read only once. It is read before the status check so a failure
                // message can include it.
                String responseBody = resp.body().string();
                if (!resp.isSuccessful())
                    throw new IOException("Unexpected code " + resp + "Response body: " + responseBody);

                // parse the token response
                AzureGraphOAuthCallbackServlet.TokenResponse tokenResponse = AzureGraphOAuthCallbackServlet.TokenResponse
                        .fromJson(responseBody, AzureGraphOAuthCallbackServlet.TokenResponse.class);
                String accessToken = tokenResponse.getAccessToken();
                Integer expiresIn = tokenResponse.getExpiresIn();
                String refreshToken = tokenResponse.getRefreshToken();

                // Write new to cm for permanence
                configManager.setLongString("notify.smtp.azure-oauth-access-token", accessToken);

                // register the expected expiry time of the new access token
                long expectedExpiry = System.currentTimeMillis() + (expiresIn != null ? expiresIn * 1000L : 0L);
                configManager.setLong("notify.smtp.azure-access-token-expected-expiry", expectedExpiry);

                logger.debug("Retrieved access token, expires in {} seconds, expectedExpiry registered as {}", expiresIn,
                        expectedExpiry);

                // if has new refresh token, add it to the config too
                if (!StringUtils.isBlank(refreshToken) && !refreshToken.equals(refreshTokenFromConfig)) {
                    configManager.setLongString("notify.smtp.oauth-refresh-token", refreshToken);
                }

                // A missing access token in the reply comes back as "".
                return accessToken != null ? accessToken : "";
            }

            return "";
        } catch (IOException ioe) {
            logger.error("Error retrieving access token. Exception is: {}", ioe.toString());

            return "";
        }
    }

    /**
     * Empty implementation for outlook
     */
    @Override
    public void refreshLastUpdatedTime() {
    }

    @Override
    public boolean isServiceThreadValid() {
        return statusCheckerThread != null && statusCheckerThread.isAlive();
    }

    @Override
    public boolean isCurrentClientDetailsOK() {
        return currentClientDetailsOK.get();
    }

    @Override
    public void setCurrentClientDetailsOK(boolean value) {
        currentClientDetailsOK.set(value);
    }
}
