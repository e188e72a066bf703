package biz.brarorex.pcng.release.authentication;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * An external source of logins for the release station (e.g. a hardware reader), named in the
 * station's "plugins" or "authentication-provider" setting and created by its no-argument
 * constructor. Its settings come from
 * {@code extensions/authentication-providers/<SimpleClassName>.properties}.
 */
public interface AuthenticationProvider {

    /**
     * Called once when the release station window is built.
     *
     * @param callbacks used by the provider to log users in and out
     * @param config the provider's settings
     */
    void startup(Callbacks callbacks, Map<String, String> config);

    /**
     * Called each time the release station shows its login screen.
     */
    void onLoginScreen();

    /**
     * Services the release station offers to an authentication provider. The login requests are
     * refused (return false) unless the login screen is showing.
     */
    interface Callbacks {

        /**
         * @return true if the anonymous login succeeded
         */
        boolean authenticateAsAnonymous();

        /**
         * @return true if the login with the card number or identity number succeeded
         */
        boolean authenticateWithCardId(String cardOrId);

        /**
         * @param sharedSecretFile a file holding the secret that proves the provider's trust
         * @return true if the login succeeded
         */
        boolean authenticateWithUsername(String username, @Nullable String sharedSecretFile);

        boolean isOnLoginScreen();

        /**
         * Ends the current session and returns to the login screen.
         */
        void logOut();
    }
}
