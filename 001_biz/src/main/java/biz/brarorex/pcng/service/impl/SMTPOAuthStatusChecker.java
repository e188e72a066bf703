/*
 * Runs a polling loop for an OAuth SMTP manager. Each iterate call reads the manager's state, may
 * configure or refresh the access token, chooses how many seconds to sleep, and then sleeps in its
 * finally block. The loop ends only after iterate sees the manager report stopped. Repeated error
 * passes without working client details eventually call stopService.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.OAuthSMTPManager;
import biz.brarorex.pcng.service.impl.emailprinting.GmailUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMTPOAuthStatusChecker implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(SMTPOAuthStatusChecker.class);

    @VisibleForTesting
    protected static final int CHECK_INTERVAL_WAITING = 10;
    @VisibleForTesting
    protected static final int CHECK_INTERVAL_OK = 120;
    private static final int CHECK_INTERVAL_ERROR = 60;
    private static final int MAX_ERROR_CYCLES_BEFORE_STOPPING = 30;

    private final AtomicBoolean _keepRunning = new AtomicBoolean(true);

    private final OAuthSMTPManager _oauthSMTPManager;

    private String accessToken = "";

    /**
     * Carries over between passes: a pass that sets no interval reuses the previous one. A value
     * of zero skips the sleep entirely.
     */
    private int nextSleepLength = 0;

    /**
     * Counts only error passes whose client details are not known good, and is reset once the stop
     * threshold is reached.
     */
    private int errorCounter = 0;

    private final OAuthSMTPManager.OAuthSMTPProvider provider;

    @VisibleForTesting
    public int getNextSleepLength() {
        return nextSleepLength;
    }

    public void setNextSleepLength(final int nextSleepLength) {
        this.nextSleepLength = nextSleepLength;
    }

    public SMTPOAuthStatusChecker(final OAuthSMTPManager oAuthSMTPManager) {
        _oauthSMTPManager = oAuthSMTPManager;
        provider = _oauthSMTPManager.getOAuthSMTPProvider();
    }

    @Override
    public void run() {
        logger.debug("[SMTP over OAuth] OAuth SMTP manager status checker is now running...");

        while(_keepRunning.get()) {
            logger.debug("Keep Running SMTP OAuth checker: {}", _keepRunning);
            iterate();
        }

        logger.debug("[SMTP over OAuth] Stopping this status checker.");
    }

    @VisibleForTesting
    protected void iterate() {
        OAuthSMTPManager.OAuthNotificationStatus status;

        try {
            status = _oauthSMTPManager.getStatus();
            logger.debug("iterating - current status: {}.", status);

            // Returning here still runs the finally block, so the sleep is the 10-second waiting
            // interval.
            if (_oauthSMTPManager.isNotConfigured()) {
                setNextSleepLength(CHECK_INTERVAL_WAITING);

                return;
            }

            // There is no return after this branch, so a manager that becomes OK during
            // configureAccessToken is handled by the OK branch in the same pass.
            if (_oauthSMTPManager.isWaiting()) {
                _oauthSMTPManager.configureAccessToken(false);
                setNextSleepLength(CHECK_INTERVAL_WAITING);
            }

            // if there are client details present and the SMTP over OAuth manager is ok, stay put
            if (_oauthSMTPManager.isOk() || _oauthSMTPManager.isCurrentClientDetailsOK()) {
                // if access token shouldn't be used update it
                if (_oauthSMTPManager.shouldUpdateAccessToken()) {
                    try {
                        accessToken = _oauthSMTPManager.getNewAccessToken();
                        logger.debug("SMTP over OAuth: Got new access token after the expiration of older one");
                        // Only the GOOGLE provider pushes the new token into GmailUtils and the
                        // manager; for other providers the token is kept only in the accessToken
                        // field.
                        if (provider == OAuthSMTPManager.OAuthSMTPProvider.GOOGLE) {
                            writeNewAccessTokenToGmailUtils(null, accessToken, true);
                            _oauthSMTPManager.setAccessToken(accessToken);
                            _oauthSMTPManager.refreshLastUpdatedTime();
                        }
                    } catch (IOException e) {
                        logger.error("Error occurred while trying to get a new access token, putting status into error");
                        _oauthSMTPManager.setStatus(OAuthSMTPManager.OAuthNotificationStatus.ERROR);
                    }
                }
                // This runs even after the IOException path sets ERROR, so the isError check below
                // can then replace the 120-second interval with 60 or 0.
                setNextSleepLength(CHECK_INTERVAL_OK);
            }

            if (_oauthSMTPManager.isError()) {
            //if the current client details worked before, stay put despite the error
                if (_oauthSMTPManager.isCurrentClientDetailsOK()) {
                    logger.debug("SMTP over OAuth service has error(s) but this set of client details worked before. Staying put");
                    setNextSleepLength(CHECK_INTERVAL_ERROR);
                } else {
                    incrementErrorCount();
                }
            }

            if (_oauthSMTPManager.isStopped()) {
                _keepRunning.set(false);
            }
        } catch (RuntimeException e) {
            logger.error("Runtime Exception: {}", e.getMessage());
        } finally {
            logger.debug("[SMTP over OAuth] Last status: {}, Sleeping for {} seconds before checking again...", _oauthSMTPManager.getStatus(), nextSleepLength);

            if (nextSleepLength > 0) {
                // Guava's uninterruptible sleep finishes the full interval even if the thread is
                // interrupted, and restores the interrupt flag afterward.
                Uninterruptibles.sleepUninterruptibly(nextSleepLength, TimeUnit.SECONDS);
            }
        }
    }

    @VisibleForTesting
    protected void incrementErrorCount() {
        errorCounter++;
        // At a 60-second interval, 29 passes keep waiting and the 30th stops the service; the
        // sleep is set to 0 so the next check runs without delay.
        if (errorCounter < MAX_ERROR_CYCLES_BEFORE_STOPPING) {
            setNextSleepLength(CHECK_INTERVAL_ERROR);
        } else {
            logger.debug("OAuth SMTP Manager is in error state and reached maximum waiting period, stopping service");
            _oauthSMTPManager.stopService();
            setNextSleepLength(0);
            errorCounter = 0;
        }
    }

    protected void writeNewAccessTokenToGmailUtils(@Nullable String refreshToken, String accessToken, boolean isSmtpOnly) {
        GmailUtils.updateGmailCredentials(refreshToken, accessToken, isSmtpOnly);
    }
}
