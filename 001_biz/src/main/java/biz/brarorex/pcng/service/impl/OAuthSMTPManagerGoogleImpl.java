package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.OAuthSMTPManager;
import biz.brarorex.pcng.service.impl.emailprinting.GmailUtils;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.annotations.VisibleForTesting;
import com.papercut.server.lang.service.ConfigManager;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Specific OAuth Service Manager for Google's implementation. Held as a
 * singleton {@link OAuthSMTPManager}.
 * <p>
 * Main responsibility is to keep the two OAuth tokens (access token and
 * refresh token) up to date.
 * <p>
 * Tokens set from the OptionsNotify page are read back from
 * {@link GmailUtils}.
 * <p>
 * Via a helper class <code>SMTPOAuthStatusChecker</code>, it runs in a daemon
 * thread until the service is stopped.
 */
@Service("OAuthSMTPManagerGoogleImpl")
public class OAuthSMTPManagerGoogleImpl implements OAuthSMTPManager {

    /**
     * Counter is compared with MAX_GET_NEW_ACCESS_TOKEN_ATTEMPTS using ">", so the refresh token
     * is cleared on the fourth consecutive failure (counter 4 > 3), not the third.
     */
    private static final Logger logger = LoggerFactory.getLogger(OAuthSMTPManagerGoogleImpl.class);

    private static final int MAX_GET_NEW_ACCESS_TOKEN_ATTEMPTS = 3;

    private String accessToken;

    private String refreshToken;

    private long lastUpdateForAccessToken;

    private final ConfigManager cm;

    private int accessTokenErrorCounter;

    private OAuthSMTPManagerGoogleImpl(ConfigManager configManager) {
        cm = configManager;
    }

    private static OAuthSMTPManagerGoogleImpl instance;

    /**
     * Returns the shared instance, creating it on the first call.
     *
     * @param configManager ConfigManager used when the instance is created.
     * @return {@link OAuthSMTPManagerGoogleImpl} static instance.
     */
    public synchronized static OAuthSMTPManagerGoogleImpl getInstance(ConfigManager configManager) {
        // Created once under the class lock. The configManager passed on later calls is ignored.
        if (instance == null) {
            instance = new OAuthSMTPManagerGoogleImpl(configManager);
        }
        return instance;
    }

    @VisibleForTesting
    public synchronized static void setTestInstance(@Nullable OAuthSMTPManagerGoogleImpl testInstance) {
        // Passing null lets the next getInstance call build a fresh instance.
        instance = testInstance;
    }

    @VisibleForTesting
    public synchronized static OAuthSMTPManagerGoogleImpl getTestInstance() {
        return instance;
    }

    @GuardedBy("this")
    private volatile OAuthNotificationStatus _status = OAuthNotificationStatus.NOT_CONFIGURED;

    @Nullable
    @GuardedBy("this")
    private Thread statusCheckerThread;

    @Override
    public synchronized void startService() {
        logger.debug("Google SMTP over OAuth service starting... current status: {}", _status);

        // With OAuth off, no checker thread is started and no token work is done.
        if (!cm.getBoolean("notify.smtp.is-oauth")) {
            logger.debug("Attempted to start OAuth SMTP Manager, but SMTP type is not OAuth. Aborting...");
            setStatus(OAuthNotificationStatus.NOT_CONFIGURED);
            return;
        }

        if (cm.getString("notify.smtp.gmail-oauth-client-id").isEmpty() ||
                cm.getString("notify.smtp.gmail-oauth-client-secret").isEmpty()) {
            logger.debug("Gmail SMTP service - OAuth client not configured client id and secret are empty");
            setStatus(OAuthNotificationStatus.NOT_CONFIGURED);
            return;
        }

        // Failures from an earlier run must not count toward clearing the refresh token after a
        // restart.
        resetAccessTokenErrorCounter();

        // if initial configuration (no refresh token) then set as Waiting
        if (cm.getString("notify.smtp.oauth-refresh-token").isEmpty()) {
            // Only sets WAITING on first setup. An existing refresh token leaves the current
            // status for configureAccessToken to decide.
            _status = OAuthNotificationStatus.WAITING;
        }

        // A checker is started only when none is alive, so repeated starts never run two checkers.
        if (!isServiceThreadValid()) {
            statusCheckerThread = Runnables.startInDaemonThread("SMTPOverOAuthStatusChecker", new SMTPOAuthStatusChecker(this));
        }

        // starts a new attempt to get or update the access token
        configureAccessToken(false);
    }

    @Override
    public synchronized void stopService() {
        // clear all the values
        cm.setString("notify.smtp.username", "");
        cm.setString("notify.smtp.oauth-refresh-token", "");

        cm.setLong("notify.smtp.google-oauth-access-token-expiry", 0L);
        // Blanking the SMTP-only credentials in GmailUtils stops readTokensFromGmailUtils from
        // restoring the old tokens on the next configure.
        GmailUtils.updateGmailCredentials("", "", true);

        _status = OAuthNotificationStatus.STOPPED;

        if (statusCheckerThread != null) {
            // Interrupt only signals the thread. The field keeps the reference, and
            // isServiceThreadValid turns false once the thread has exited.
            statusCheckerThread.interrupt();
        }
    }

    @Override
    public boolean isServiceThreadValid() {
        return statusCheckerThread != null && statusCheckerThread.isAlive();
    }

    @Override
    public boolean isCurrentClientDetailsOK() {
        return cm.getBoolean("notify.smtp.gmail-oauth-client-details-ok");
    }

    @Override
    public void setCurrentClientDetailsOK(boolean value) {
        cm.setBoolean("notify.smtp.gmail-oauth-client-details-ok", value);
    }

    @Override
    public boolean isNotConfigured() {
        return (_status == OAuthNotificationStatus.NOT_CONFIGURED);
    }

    @Override
    public boolean isOk() {
        return (_status == OAuthNotificationStatus.OK);
    }

    @Override
    public boolean isWaiting() {
        return (_status == OAuthNotificationStatus.WAITING);
    }

    @Override
    public boolean isError() {
        return (_status == OAuthNotificationStatus.ERROR);
    }

    @Override
    public boolean isStopped() {
        return (_status == OAuthNotificationStatus.STOPPED);
    }

    @Override
    public synchronized OAuthNotificationStatus getStatus() {
        return _status;
    }

    @Override
    public OAuthSMTPProvider getOAuthSMTPProvider() {
        return OAuthSMTPProvider.GOOGLE;
    }

    /**
     * Represents the instance's access token that it uses for sending SMTP.
     *
     * @return Returns the in-memory access token.
     */
    @Override
    public synchronized String getAccessToken() {
        return accessToken;
    }

    /**
     * Sets the current in-memory access token this instance uses to send SMTP.
     *
     * @param accessToken
     */
    @Override
    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * @return Returns the in-memory refresh token.
     */
    @Override
    public synchronized String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Sets the current in-memory refresh token this instance uses to get new
     * access tokens.
     *
     * @param refreshToken
     */
    @Override
    public synchronized void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Evaluates the tokens and sets the status accordingly:
     * <ul>
     *     <li>If not in error, read the tokens from {@link GmailUtils} and store a new refresh token in the config</li>
     *     <li>If in error and the client details never worked, clear the tokens</li>
     *     <li>Without a refresh token, wait for sign in</li>
     *     <li>With a refresh token but no access token, get a new access token</li>
     * </ul>
     *
     * @param reconfigureWhenError Boolean for configuring the status to be waiting
     *                             when it encounters an error.
     */
    @Override
    public void configureAccessToken(boolean reconfigureWhenError) {
        if (!cm.getBoolean("notify.smtp.is-oauth") ||
                cm.getString("notify.smtp.gmail-oauth-client-id").isEmpty() ||
                cm.getString("notify.smtp.gmail-oauth-client-secret").isEmpty()) {
            logger.debug("SMTP over OAuth: not configured.");
            setStatus(OAuthNotificationStatus.NOT_CONFIGURED);
            return;
        }

        // Tokens are copied from GmailUtils only outside ERROR. In ERROR the in-memory tokens are
        // kept or cleared below.
        if (!isError()) {
            logger.debug("The last auth attempt came from OptionsNotify page. Copying tokens");
            readTokensFromGmailUtils();

            // A blank token from GmailUtils never overwrites the stored one. The counter resets
            // only when the stored token really changes.
            if (!cm.getString("notify.smtp.oauth-refresh-token").equals(refreshToken) &&
                    StringUtils.isNotBlank(refreshToken)) {
                cm.setString("notify.smtp.oauth-refresh-token",
                        refreshToken);

                // a new refresh token resets the error counter
                resetAccessTokenErrorCounter();
            }

            // A passed expiry blanks the in-memory token so the branch below fetches a new one. An
            // unset expiry of 0 always counts as passed.
            if ((cm.getLong("notify.smtp.google-oauth-access-token-expiry") < System.currentTimeMillis())) {
                accessToken = "";
            }

            // after more than 3 failures to get an access token, treat it as a
            // persistent error and clear the refresh token
            if (getAccessTokenErrorCounter() > MAX_GET_NEW_ACCESS_TOKEN_ATTEMPTS) {
                // With the config token blank, the check below takes the sign-in branch and the
                // status becomes WAITING.
                cm.setString("notify.smtp.oauth-refresh-token", "");
            }
        } else if (!isCurrentClientDetailsOK()) {

            accessToken = "";
            refreshToken = "";
            GmailUtils.updateGmailCredentials("", "", true);

            cm.setString("notify.smtp.oauth-refresh-token", "");

            // only switch to waiting when asked to reconfigure
            if (!reconfigureWhenError) {
                // Status stays ERROR, but the tokens above are already cleared.
                return;
            } else {
                setStatus(OAuthNotificationStatus.WAITING);
            }
        } else {
            // there was an error, but previous connections with these details were
            // successful
            logger.debug("Gmail SMTP over OAuth in error state but has had previous successful connections, passing");
        }

        // If no refresh token, wait for sign in. Else check the access token.
        if (StringUtils.isBlank(cm.getString("notify.smtp.oauth-refresh-token"))) {

            logger.debug("OAuth SMTP client - waiting for sign in");

            // An ERROR status is kept until a token fetch succeeds.
            if (!isError()) {
                setStatus(OAuthNotificationStatus.WAITING);
            }

        } else {
            // check the access token as long as there is a refresh token
            if (StringUtils.isBlank(accessToken)) {

                logger.warn("Starting service but access token is not available yet.");

                if (!isError()) {
                    setStatus(OAuthNotificationStatus.WAITING);
                }

                // The new token is requested with the refresh token held in the config, not the
                // in-memory field.
                try {
                    // try and get an access token.
                    accessToken = getNewAccessToken();

                    if (StringUtils.isNotBlank(accessToken)) {
                        logger.debug("Got new access token. Access token freshly set. Previously blank");
                    }

                    // The expiry is recorded before the token is handed to GmailUtils, so both
                    // describe the same fetch.
                    refreshLastUpdatedTime();
                    writeNewAccessTokenToGmailUtils(null, accessToken, true);

                    setStatus(OAuthNotificationStatus.OK);

                    resetAccessTokenErrorCounter();

                } catch (IOException ioe) {
                    // Each failed fetch counts toward the limit checked above and leaves the
                    // status in ERROR.
                    incrementAccessTokenErrorCounter();
                    setStatus(OAuthNotificationStatus.ERROR);
                    logger.error("Error occurred while trying to obtain access token, {}", ioe.getMessage());
                }
            } else {
                // already has access token, then check the time difference
                if (shouldUpdateAccessToken()) {
                    // The status is left unchanged here and no fetch is made.
                    logger.debug("Access token due for updates soon... Waiting for service thread to update it.");
                } else {
                    if (!isError()) {
                        logger.debug("Refresh and access tokens both have value and not due for updates, A-OK");
                        setStatus(OAuthNotificationStatus.OK);
                    }
                }
            }
        }
    }

    /**
     * Reads the access and refresh token and the last update time from
     * <code>biz.brarorex.pcng.service.impl.emailprinting.GmailUtils</code>
     * into this instance.
     */
    protected void readTokensFromGmailUtils() {
        accessToken = GmailUtils.getSMTPOnlyAccessToken();
        refreshToken = GmailUtils.getSMTPOnlyRefreshToken();
        lastUpdateForAccessToken = GmailUtils.getSMTPOnlyLastUpdated();
    }

    protected void writeNewAccessTokenToGmailUtils(
            @Nullable String refreshToken, String accessToken, boolean isSmtpOnly) {
        GmailUtils.updateGmailCredentials(refreshToken, accessToken, isSmtpOnly);
    }

    /**
     * Checks whether the access token is close to its expiry.
     *
     * @return if current time is less than 2 minute away from the expiry time or
     * has passed the access token's expiry time.
     */
    @Override
    public boolean shouldUpdateAccessToken() {
        final Long expectedExpiry = cm.getLong("notify.smtp.google-oauth-access-token-expiry");
        final Long currentSysTime = System.currentTimeMillis();
        final long TwoMinutesInMillis = 120000;
        // Expiry 1,000,000 with now 890,000 gives 110,000 < 120,000, so true. After stopService or
        // with no stored expiry (0) this is always true.
        return (expectedExpiry - currentSysTime < TwoMinutesInMillis);
    }

    @Override
    public void setStatus(OAuthNotificationStatus status) {
        logger.debug("Setting Google's OAuth SMTP Manager to status: {}", status);

        _status = status;
    }

    @Override
    public String getNewAccessToken() throws IOException {
        logger.debug("Gmail SMTP: attempting to get new access token");

        return GmailUtils.getNewAccessToken(
                cm.getString("notify.smtp.gmail-oauth-client-id"),
                cm.getString("notify.smtp.gmail-oauth-client-secret"),
                cm.getString("notify.smtp.oauth-refresh-token"));
    }

    /**
     * Let the access token expire in 1 hrs.
     */
    @Override
    public void refreshLastUpdatedTime() {
        // record the update time and store the expiry one hour later
        lastUpdateForAccessToken = System.currentTimeMillis();
        final long oneHour = 3600000;
        // Update at 10,000 gives expiry 3,610,000, so shouldUpdateAccessToken turns true from
        // 3,490,001, 58 minutes later.
        cm.setLong("notify.smtp.google-oauth-access-token-expiry",
                lastUpdateForAccessToken + oneHour);
    }

    @VisibleForTesting
    protected void incrementAccessTokenErrorCounter() {
        // Reset to 0 on a successful fetch, on a new refresh token and on startService.
        accessTokenErrorCounter++;
    }

    private void resetAccessTokenErrorCounter() {
        accessTokenErrorCounter = 0;
    }

    @VisibleForTesting
    protected int getAccessTokenErrorCounter() {
        return accessTokenErrorCounter;
    }
}
