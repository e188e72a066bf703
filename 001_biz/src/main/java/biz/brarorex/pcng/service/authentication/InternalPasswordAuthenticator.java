/*
 * Checks credentials against users in the internal user store, either by password or by card PIN,
 * and returns a success or failure response. Password checks run only while the
 * internal-users.enable setting is on. A user not found by the name given is looked up again under
 * the configured username prefix. A null result means the user is not handled as an internal user
 * here. Both paths ask the rate limiter before comparing credentials and record each wrong
 * password or PIN with it. After a successful match, a password hash stored in an older or
 * non-preferred form is re-encoded into the user's attributes.
 */
package biz.brarorex.pcng.service.authentication;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.BCryptPasswordEncoder;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class InternalPasswordAuthenticator {

    private static final Logger logger = LoggerFactory.getLogger(InternalPasswordAuthenticator.class);

    private final ConfigManager configManager;
    private final UserManager userManager;
    private final InternalPasswordEncoder passwordEncoder;
    /**
     * Only ever asked to match, against the username, as a fallback; it never writes a hash.
     */
    private final InternalPasswordEncoder legacyPasswordEncoder;
    private final ServerConfig serverConfig;
    private final UserActivityRateLimiter userActivityRateLimiter;

    @Autowired
    public InternalPasswordAuthenticator(ConfigManager configManager,
                                         UserManager userManager,
                                         InternalPasswordEncoder passwordEncoder,
                                         InternalPasswordEncoder legacyPasswordEncoder,
                                         ServerConfig serverConfig,
                                         UserActivityRateLimiter userActivityRateLimiter) {
        this.configManager = configManager;
        this.userManager = userManager;
        this.passwordEncoder = passwordEncoder;
        this.legacyPasswordEncoder = legacyPasswordEncoder;
        this.serverConfig = serverConfig;
        this.userActivityRateLimiter = userActivityRateLimiter;
    }

    /**
     * <p/>
     * Login a user with a username and password from Internal store.
     * </p>
     *
     * @param networkUserName user name
     * @param password        password
     * @return User Authentication Response, or null if Internal user Auth is not enabled or the user is not handled
     *         as an internal user
     */
    @Nullable
    public UserAuthenticationResponse authenticate(@NotNull String networkUserName, @NotNull String password) {
        // With the setting off, no lookup, rate-limit check or encoder work happens at all.
        if (configManager.getBoolean("internal-users.enable")) {
            return authenticateInternalUser(networkUserName, password);
        }
        return null;
    }

    /**
     * Check user credentials using username and pin.
     *
     * @param networkUserName The username of the user
     * @param pin            The pin associated with the user
     * @return UserAuthenticationResponse corresponding to the pin authentication attempt
     */
    @NotNull
    public UserAuthenticationResponse authenticationUserUsingPin(@NotNull String networkUserName, @NotNull String pin) {

        // The limit is checked before the lookup, so a limited request gets the same failure
        // whether or not the user exists.
        if (userActivityRateLimiter.isAtRateLimit(networkUserName)) {
            return UserAuthenticationResponse.fail("User authentication rate limit exceeded");
        }

        User user = userManager.getUser(networkUserName);
        // An exact-name miss falls back to the name after both normalisation steps; the prefixed
        // lookup is the last resort.
        if (user == null) {
            // try the normalised user name
            String normalizedUser = UserUtils.normaliseUsername(userManager.normaliseNetworkUsername(networkUserName));
            user = userManager.getUser(normalizedUser);
        }

        if (user == null) {
            user = getInternalUserWithPrefix(networkUserName);
        }

        if (user != null) {
            // A user with no PIN fails here without a failure being recorded against the limit,
            // unlike a mismatch.
            if (!user.isCardPin()) {
                logger.debug("User {} does not have pin defined", networkUserName);
                return UserAuthenticationResponse.fail("User does not have pin defined");
            } else {
                if (user.isCardPinMatch(pin)) {
                    logger.debug("Successful authentication of user {}", networkUserName);
                    // Success carries the stored user name, which can differ from the name typed
                    // when it was found by normalising or by prefix.
                    return UserAuthenticationResponse.success(user.getUserName());
                } else {
                    logger.debug("Pin mismatch for {}", networkUserName);
                    userActivityRateLimiter.recordRateLimitedAction(networkUserName);
                    return UserAuthenticationResponse.fail("Pin mismatch");
                }
            }
        }
        logger.debug("Could not find user {}", networkUserName);
        // Unknown users are not counted against the limit.
        return UserAuthenticationResponse.fail("Could not find user");
    }

    /**
     * Login a user with a username and password from Internal store.
     *
     * @param originalUsername the username
     * @param password the password
     * @return the response
     */
    private UserAuthenticationResponse authenticateInternalUser(String originalUsername, String password) {
        String username = originalUsername;
        User user = userManager.getUser(username);
        // Set whenever the direct lookup misses, even if the prefixed lookup also misses. It
        // decides whether later refusals return null instead of a failure.
        boolean prefixApplied = false;

        if (user == null) {
            user = getInternalUserWithPrefix(username);
            prefixApplied = true;
            if (user != null) {
                username = user.getUserName();
            }
        }

        // Null, not a failure, for a missing user or for one found directly who is not flagged
        // internal.
        if (user == null || !user.isInternal()) {
            return null;
        }

        logger.debug("Authenticating user {} as an internal user", username);

        // There is a username, but maybe it is a blank password which should effectively disable login
        String encodedPassword = getEncodedPassword(user);
        // A blank hash is refused here, before the limit is consulted, and no failure is recorded
        // for it.
        if (StringUtils.isBlank(encodedPassword)) {
            logger.debug("User '{}' is internal but has a blank password. Denying authentication.", username);
            return UserAuthenticationResponse.fail("user has a blank password, so cannot log in");
        }

        // Reject internal users that share the built-in admin's name
        if (StringUtils.equalsIgnoreCase(serverConfig.getAdminUserName(), username)) {
            logger.debug("Internal user '{}', has same name as built-in admin, disallow.", username);
            // With prefix 'x-' and admin name 'x-admin', typing 'admin' finds 'x-admin', which
            // matches the admin name, so null is returned instead of a failure.
            return prefixApplied ? null : UserAuthenticationResponse.fail("Internal user has same name as built-in admin");
        }

        if (userActivityRateLimiter.isAtRateLimit(username)) {
            return UserAuthenticationResponse.fail("User authentication rate limit exceeded");
        }

        // Captured so that success responses carry the stored spelling of the name.
        String storedUserName = user.getUserName();
        // The preferred form is keyed by the user's id as a string; for id 42 the first argument
        // is '42'.
        if (passwordEncoder.matches(String.valueOf(user.getId()), password, encodedPassword)) {
            // Transparently upgrade hashes that need migration to the preferred format
            if (passwordEncoder instanceof BCryptPasswordEncoder bcrypt) {
                if (bcrypt.needsMigration(encodedPassword)) {
                    String newHash = passwordEncoder.encode(String.valueOf(user.getId()), password);
                    // Same attribute key that getEncodedPassword reads, so the next login compares
                    // against the new hash.
                    user.getAttributes().setString("internal-password", newHash);
                }
            }

            // Only the id-keyed match updates last activity; the fallback below does not.
            user.setLastUserActivity(new java.util.Date());

            logger.debug("Successfully authenticated internal user: {}", storedUserName);
            return UserAuthenticationResponse.success(storedUserName);
        }
        // Fallback keyed by the resolved username rather than the id, tried with both encoders.
        // Any match here rewrites the hash in the main encoder's id-keyed form.
        if (passwordEncoder.matches(username, password, encodedPassword) || legacyPasswordEncoder.matches(username, password, encodedPassword)) {
            // re-encode password with the latest encoder when valid password is provided
            user.getAttributes().setString("internal-password", passwordEncoder.encode(String.valueOf(user.getId()), password));
            logger.debug("Successfully authenticated internal user '{}' using legacy password encoder. Password has been re-encoded.", storedUserName);
            return UserAuthenticationResponse.success(storedUserName);
        }
        // A wrong password for a prefix-found user returns null but still records the failure
        // against the limit.
        if (prefixApplied) {
            logger.debug("Found internal user after applying username prefix, but authentication failed.");
            userActivityRateLimiter.recordRateLimitedAction(username);
            return null;
        }
        logger.debug("Failed to authenticate internal user: {}. Incorrect password.", username);
        // A direct-lookup failure is counted and reported as a failure rather than null.
        userActivityRateLimiter.recordRateLimitedAction(username);
        return UserAuthenticationResponse.fail("password incorrect");
    }

    private User getInternalUserWithPrefix(String username) {
        String prefix = configManager.getString("internal-users.prefix-for-usernames");
        // Applied only when the prefix is non-blank and the name lacks it. With prefix 'int-',
        // 'bob' is looked up as 'int-bob', while 'int-bob' is never tried as 'int-int-bob'.
        if (StringUtils.isNotBlank(prefix) && !StringUtils.startsWith(username, prefix)) {
            User user = userManager.getUser(prefix + username);
            // A prefixed match that is not internal counts as not found.
            if (user != null && user.isInternal()) {
                return user;
            }
        }
        return null;
    }

    private String getEncodedPassword(User user) {
        // A missing attribute becomes the empty string, which the blank-password check then
        // refuses.
        return user.getAttributes().getString("internal-password").orElse("");
    }
}
