/*
 * Tracks Gmail SMTP-over-OAuth credentials and a status value for one static shared manager,
 * reading the client id, client secret and refresh token from ConfigManager. startService checks
 * that OAuth is enabled and the client is configured, starts a daemon SMTPOAuthStatusChecker
 * thread bound to this manager if none is alive, then runs configureAccessToken.
 * configureAccessToken copies the tokens GmailUtils holds, persists a changed refresh token to
 * config, and fetches an access token through GmailUtils when none is held. Access token expiry is
 * not read from Google; it is written to config as the fetch time plus one hour and compared
 * against the clock with a two-minute margin. stopService wipes the config keys and GmailUtils
 * credentials, marks the status STOPPED and interrupts the checker thread.
 */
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

@Service("OAuthSMTPManagerGoogleImpl")
public class OAuthSMTPManagerGoogleImpl implements OAuthSMTPManager {

    private static final Logger logger = LoggerFactory.getLogger(OAuthSMTPManagerGoogleImpl.class);

    /**
     * In-memory token copies, loaded from GmailUtils or a token fetch in configureAccessToken; the
     * getters and setters below read and write them under the instance lock.
     */
    private String accessToken;
    private String refreshToken;

    /**
     * Millisecond timestamp of the last access token update; shouldUpdateAccessToken uses the
     * expiry stored in config, not this field.
     */
    private long lastUpdateForAccessToken;

    private ConfigManager cm;

    /**
     * Shared singleton handed out by getInstance; the test hooks below can replace or clear it.
     */
    private static OAuthSMTPManagerGoogleImpl instance = null;

    @GuardedBy("this")
    private OAuthNotificationStatus _status = OAuthNotificationStatus.NOT_CONFIGURED;

    /**
     * Null until the first successful startService; it keeps the old thread after stopService so a
     * later start can test isAlive.
     */
    @Nullable
    @GuardedBy("this")
    private Thread statusCheckerThread;

    private OAuthSMTPManagerGoogleImpl(ConfigManager configManager) {
        cm = configManager;
    }

    /**
     * Only the first call's ConfigManager is used; later arguments are ignored while an instance
     * exists. Synchronizing on the class keeps concurrent first calls from building two instances.
     */
    public static synchronized OAuthSMTPManagerGoogleImpl getInstance(ConfigManager configManager) {
        if (instance == null) {
            instance = new OAuthSMTPManagerGoogleImpl(configManager);
        }
        return instance;
    }

    @VisibleForTesting
    public static synchronized void setTestInstance(@Nullable OAuthSMTPManagerGoogleImpl testInstance) {
        // Passing null makes the next getInstance build a fresh instance.
        instance = testInstance;
    }

    @VisibleForTesting
    public static synchronized OAuthSMTPManagerGoogleImpl getTestInstance() {
        return instance;
    }

    @Override
    public synchronized void startService() {
        logger.debug("Google SMTP over OAuth service starting... current status: {}", _status);
        // Leaves the status as it is and starts no checker thread.
        if (!cm.getBoolean("notify.smtp.is-oauth")) {
            logger.debug("Attempted to start OAuth SMTP Manager, but SMTP type is not OAuth. Aborting...");
            return;
        }

        if (cm.getString("notify.smtp.gmail-oauth-client-id").isEmpty() ||
                cm.getString("notify.smtp.gmail-oauth-client-secret").isEmpty())
        {
            logger.debug("Gmail SMTP service - OAuth client not configured client id and secret are empty");
            return;
        }
        else if (cm.getString("notify.smtp.oauth-refresh-token").isEmpty()) {
            // The client is set up but no user has signed in yet, so the status shows WAITING
            // before the checker starts.
            _status = OAuthNotificationStatus.WAITING;
        }

        // A second checker is started only when none exists or the previous one has ended, so
        // repeated starts do not pile up threads.
        if (statusCheckerThread == null || !statusCheckerThread.isAlive()) {
            statusCheckerThread = Runnables.startInDaemonThread("SMTPOverOAuthStatusChecker",
                    new SMTPOAuthStatusChecker(this));
        }

        // Passing false means an ERROR status has its tokens cleared but stays ERROR instead of
        // going back to WAITING.
        configureAccessToken(false);
    }

    @Override
    public synchronized void stopService() {
        cm.setString("notify.smtp.username", "");
        cm.setString("notify.smtp.oauth-refresh-token", "");
        cm.setString("notify.smtp.gmail-oauth-client-id", "");
        cm.setString("notify.smtp.gmail-oauth-client-secret", "");
        cm.setLong("notify.smtp.google-oauth-access-token-expiry", 0L);

        // Empties the SMTP-only tokens in GmailUtils so that readTokensFromGmailUtils cannot copy
        // the old sign-in back later.
        GmailUtils.updateGmailCredentials("", "", true);

        _status = OAuthNotificationStatus.STOPPED;

        if (statusCheckerThread != null) {
            statusCheckerThread.interrupt();
        }
    }

    @Override
    public Thread getServiceThread() {
        return statusCheckerThread;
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
    public synchronized OAuthNotificationStatus getStatus() {
        return _status;
    }

    @Override
    public OAuthSMTPProvider getOAuthSMTPProvider() {
        return OAuthSMTPProvider.GOOGLE;
    }

    @Override
    public synchronized String getAccessToken() {
        return this.accessToken;
    }

    @Override
    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public synchronized String getRefreshToken() {
        return this.refreshToken;
    }

    @Override
    public synchronized void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public void configureAccessToken(boolean reconfigureWhenError) {
        // Unlike startService, this also downgrades the status to NOT_CONFIGURED when the client
        // details or the OAuth flag are missing.
        if (!cm.getBoolean("notify.smtp.is-oauth") ||
                cm.getString("notify.smtp.gmail-oauth-client-id").isEmpty() ||
                cm.getString("notify.smtp.gmail-oauth-client-secret").isEmpty())
        {
            logger.debug("SMTP over OAuth: not configured.");
            setStatus(OAuthNotificationStatus.NOT_CONFIGURED);
            return;
        }

        // this portion was done from the web UI
        if (!isError()) {
            logger.debug("The last auth attempt came from OptionsNotify page. Copying tokens");
            // Overwrites all three in-memory fields with what GmailUtils holds, which is where a
            // sign-in from the web page leaves its tokens.
            readTokensFromGmailUtils();

            // A blank or unchanged refresh token from GmailUtils never overwrites the value
            // already in config.
            if (!cm.getString("notify.smtp.oauth-refresh-token").equals(this.refreshToken) &&
                    StringUtils.isNotBlank(this.refreshToken))
            {
                cm.setString("notify.smtp.oauth-refresh-token", this.refreshToken);
            }
        }
        else {
            // On ERROR the tokens are dropped from memory, GmailUtils and config, so a fresh
            // sign-in is needed.
            this.accessToken = "";
            this.refreshToken = "";

            // clear gmail utils
            GmailUtils.updateGmailCredentials("", "", true);
            cm.setString("notify.smtp.oauth-refresh-token", "");

            // With false the status stays ERROR; with true it moves to WAITING and the blank
            // config token below keeps it WAITING.
            if (!reconfigureWhenError) {
                return;
            }

            setStatus(OAuthNotificationStatus.WAITING);
        }

        // The decision uses the refresh token in config, not the in-memory copy.
        if (StringUtils.isBlank(cm.getString("notify.smtp.oauth-refresh-token"))) {
            logger.debug("OAuth SMTP client - waiting for sign in");
            setStatus(OAuthNotificationStatus.WAITING);
        }
        else {
            if (StringUtils.isBlank(this.accessToken)) {
                logger.warn("Starting service but access token is not available just yet. " +
                        "Will attempt to obtain a new one with the refresh token in the config manager. " +
                        "GmailUtil's refresh token value is currently: {}",
                    this.refreshToken.isEmpty() ? "Empty" : "Existing");

                // The status reads WAITING while the token request is running.
                setStatus(OAuthNotificationStatus.WAITING);

                try {
                    this.accessToken = getNewAccessToken();
                    if (StringUtils.isNotBlank(this.accessToken)) {
                        logger.debug("Got new access token. Access token freshly set. Previously blank");
                    }
                    // Writes an expiry one hour from now into config for shouldUpdateAccessToken.
                    refreshLastUpdatedTime();

                    // update gmail utils with newly obtained access token
                    writeNewAccessTokenToGmailUtils(null, this.accessToken, true);
                    // Reached whenever getNewAccessToken throws no IOException, whether or not the
                    // returned token is blank.
                    setStatus(OAuthNotificationStatus.OK);
                } catch (IOException e) {
                    setStatus(OAuthNotificationStatus.ERROR);
                    logger.error("Error occurred while trying to obtain access token, {}", e.getMessage());
                }
            } else {
                // since SMTP service thread checks if it's time to update every so often, this should be caught by
                // that thread to update the access token.
                if(shouldUpdateAccessToken()) {
                    logger.debug("Gmail SMTP OAuth manager: access token due for updates soon... Waiting for service " +
                        "thread to update it.");
                }
                else {
                    // nothing to do here, but to refresh status
                    logger.debug("Refresh and access tokens both have value and not due for updates, A-OK");
                    setStatus(OAuthNotificationStatus.OK);
                }
            }
        }
    }

    protected void readTokensFromGmailUtils() {
        this.accessToken = GmailUtils.getSMTPOnlyAccessToken();
        this.refreshToken = GmailUtils.getSMTPOnlyRefreshToken();
        this.lastUpdateForAccessToken = GmailUtils.getSMTPOnlyLastUpdated();
    }

    protected void writeNewAccessTokenToGmailUtils(@Nullable String refreshToken, String accessToken, boolean isSmtpOnly) {
        GmailUtils.updateGmailCredentials(refreshToken, accessToken, isSmtpOnly);
    }

    @Override
    public boolean shouldUpdateAccessToken() {
        // Example: an expiry of 1,000,000 at a time of 900,000 leaves 100,000 ms, below 120,000,
        // so true. After stopService the expiry is 0, so this is true.
        Long expectedExpiry = cm.getLong("notify.smtp.google-oauth-access-token-expiry");
        Long currentSysTime = System.currentTimeMillis();
        Long TwoMinutesInMillis = 120000L;

        return expectedExpiry - currentSysTime < TwoMinutesInMillis;
    }

    @Override
    public void setStatus(OAuthNotificationStatus status) {
        logger.debug("Setting Google's OAuth SMTP Manager to status: {}", status);
        this._status = status;
    }

    @Override
    public String getNewAccessToken() throws IOException {
        logger.debug("Gmail SMTP: attempting to get new access token");

        return GmailUtils.getNewAccessToken(
                cm.getString("notify.smtp.gmail-oauth-client-id"),
                cm.getString("notify.smtp.gmail-oauth-client-secret"),
                // from config manager
                cm.getString("notify.smtp.oauth-refresh-token")
        );
    }

    @Override
    public void refreshLastUpdatedTime() {
        // Example: at 10,000,000 ms the expiry becomes 13,600,000, and shouldUpdateAccessToken
        // turns true once the clock passes 13,480,000.
        this.lastUpdateForAccessToken = System.currentTimeMillis();
        long oneHour = 3600000;
        cm.setLong("notify.smtp.google-oauth-access-token-expiry",
                this.lastUpdateForAccessToken + oneHour
        );
    }
}
