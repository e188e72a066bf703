package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.Messages;

import java.io.IOException;
import java.util.Locale;

/**
 * Keeps the OAuth tokens used to send mail over SMTP up to date for one provider, and reports the
 * state of that connection.
 */
public interface OAuthSMTPManager {

    /**
     * State of the OAuth SMTP connection. The message key is "OAuthSMTPManager.OAuthNotificationStatus."
     * plus the constant's name.
     */
    enum OAuthNotificationStatus {
        NOT_CONFIGURED,
        WAITING,
        OK,
        ERROR,
        STOPPED;

        public String getLocalizedDescription(Locale locale) {
            return Messages.getString(OAuthSMTPManager.class, locale,
                    "OAuthSMTPManager.OAuthNotificationStatus." + name(), new String[0]);
        }
    }

    /**
     * The provider whose OAuth endpoints give the tokens.
     */
    enum OAuthSMTPProvider {
        GOOGLE,
        MICROSOFT
    }

    /**
     * Starts the status checker thread and the first attempt to get an access token.
     */
    void startService();

    /**
     * Clears the stored tokens and stops the status checker thread.
     */
    void stopService();

    boolean isServiceThreadValid();

    /**
     * @return true when the configured client details have connected successfully before
     */
    boolean isCurrentClientDetailsOK();

    void setCurrentClientDetailsOK(boolean value);

    boolean isNotConfigured();

    boolean isOk();

    boolean isWaiting();

    boolean isError();

    boolean isStopped();

    OAuthNotificationStatus getStatus();

    void setStatus(OAuthNotificationStatus status);

    OAuthSMTPProvider getOAuthSMTPProvider();

    String getAccessToken();

    void setAccessToken(String accessToken);

    String getRefreshToken();

    void setRefreshToken(String refreshToken);

    /**
     * Checks the tokens and sets the status to match.
     *
     * @param reconfigureWhenError whether an error state goes back to waiting for sign in
     */
    void configureAccessToken(boolean reconfigureWhenError);

    /**
     * @return true when the access token expires soon or has expired
     */
    boolean shouldUpdateAccessToken();

    /**
     * Gets a new access token from the provider with the stored refresh token.
     */
    String getNewAccessToken() throws IOException;

    /**
     * Records now as the time of the last access token update.
     */
    void refreshLastUpdatedTime();
}
