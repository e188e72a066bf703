/*
 * Checks a user name together with a password or a PIN against users held by the user manager, and
 * answers with a success, a failure, or null. On the password path, authenticate checks the
 * internal-users flag and then calls authenticateInternalUser. That method finds the user,
 * directly or under a configured prefix, and applies several checks before trying the current
 * encoder and then the legacy one. Null means the name is not handled as an internal user, which
 * is different from a failure response. Both paths share the rate limiter: they check it by name
 * and record only wrong passwords or PINs.
 */
package biz.brarorex.pcng.service.authentication

import biz.brarorex.pcng.domain.User
import biz.brarorex.pcng.domain.util.UserUtils
import biz.brarorex.pcng.server.ServerConfig
import biz.brarorex.pcng.service.ConfigManager
import biz.brarorex.pcng.service.InternalPasswordEncoder
import biz.brarorex.pcng.service.UserAuthenticationResponse
import biz.brarorex.pcng.service.UserManager

import java.util.Date

import mu.KotlinLogging

import org.apache.commons.lang.StringUtils
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class InternalPasswordAuthenticator(private val configManager: ConfigManager,
                                    private val userManager: UserManager,
                                    private val passwordEncoder: InternalPasswordEncoder,
                                    private val legacyPasswordEncoder: InternalPasswordEncoder,
                                    private val serverConfig: ServerConfig,
                                    private val userActivityRateLimiter: UserActivityRateLimiter) {

    private val logger = KotlinLogging.logger {}

    /**
     * Returns null when internal users are disabled or when authenticateInternalUser declines the
     * user, so a caller can tell "not an internal user" apart from a definite failure.
     */
    fun authenticate(networkUserName: String, password: String): UserAuthenticationResponse? {
        if (configManager.getBoolean("internal-users.enable")) {
            val response = authenticateInternalUser(networkUserName, password)
            if (response != null) {
                return response
            }
        }

        return null
    }

    /**
     * Unlike authenticate, this is not gated by the internal-users flag and never returns null.
     * The rate limit is checked before lookup, and only a PIN mismatch is recorded, so unknown
     * users or users without a PIN never count toward the limit.
     */
    fun authenticationUserUsingPin(networkUserName: String, pin: String): UserAuthenticationResponse {

        if (userActivityRateLimiter.isAtRateLimit(networkUserName)) {
            return UserAuthenticationResponse
                    .fail("User authentication rate limit exceeded")
        }

        // Lookup order is the exact name, then the normalised name, then the prefixed internal
        // user; with prefix "int-" and name "bob", the last step asks for "int-bob" and accepts it
        // only if internal.
        var user: User? = userManager.getUser(networkUserName)
        if (user == null) {
            user = userManager.getUser(UserUtils.normaliseUsername(userManager.normaliseNetworkUsername(networkUserName)))
        }
        if (user == null) {
            user = getInternalUserWithPrefix(networkUserName)
        }

        if (user == null) {
            logger.debug("Could not find user {}", networkUserName)
            return UserAuthenticationResponse.fail("Could not find user")
        }

        if (!user.isCardPin) {
            logger.debug("User {} does not have pin defined", networkUserName)
            return UserAuthenticationResponse.fail("User does not have pin defined")
        }

        return if (user.isCardPinMatch(pin)) {
            logger.debug("Successful authentication of user {}", networkUserName)
            // The success carries the stored user name, which may differ from the name given, for
            // example when the prefixed user was found.
            UserAuthenticationResponse.success(user.userName)
        } else {
            logger.debug("Pin mismatch for {}", networkUserName)
            userActivityRateLimiter.recordRateLimitedAction(networkUserName)
            UserAuthenticationResponse.fail("Pin mismatch")
        }

    }

    private fun authenticateInternalUser(originalUsername: String, password: String): UserAuthenticationResponse? {

        var username = originalUsername
        var user: User? = userManager.getUser(username)
        var prefixApplied = false

        // Lookup internal user based on prefix-ed username
        if (user == null) {
            // prefixApplied is set whenever the direct lookup fails, even if the prefixed lookup
            // also finds nothing; that case then returns null at the next check.
            user = getInternalUserWithPrefix(username)
            prefixApplied = true
            if (user != null) {
                // From here on, username is the stored prefixed name, so the admin check, the rate
                // limit and both encoders all use it.
                username = user.userName
            }
        }
        if (user == null || !user.isInternal) {
            return null
        }

        logger.debug("Authenticating user " + username + " as an internal user")

        val encodedInternalPassword = getEncodedPassword(user)
        // A missing "internal-password" attribute becomes "" in getEncodedPassword, so such a user
        // is failed here before any encoder runs.
        if (StringUtils.isBlank(encodedInternalPassword)) {
            logger.debug("User '" + username + "' is internal but has a blank password. Denying authentication.")
            return UserAuthenticationResponse.fail("user has a blank password, so cannot log in")
        }

        // The comparison ignores case, so "ADMIN" clashes with an admin name of "admin".
        if (serverConfig.adminUserName.equals(username, ignoreCase = true)) {
            logger.debug("Internal user '" + username + "', has same name as built-in admin, disallow.")
            return if (prefixApplied) {
                // With a prefix applied, don't return a fail response.
                null
            } else {
                UserAuthenticationResponse.fail("Internal user has same name as built-in admin")
            }
        }

        // The rate limit is consulted only once a usable internal user is found, keyed on the
        // possibly prefixed name.
        if (userActivityRateLimiter.isAtRateLimit(username)) {
            return UserAuthenticationResponse.fail("User authentication rate limit exceeded")

        }

        val storedUsername = user.userName

        // Both encoders take the user name as well as the password, so a match depends on which
        // name was resolved above.
        if (passwordEncoder.matches(username, password, encodedInternalPassword)) {
            user.lastUserActivity = Date()
            logger.debug("Successfully authenticated internal user: $storedUsername")
            return UserAuthenticationResponse.success(storedUsername)
        } else if (legacyPasswordEncoder.matches(username, password, encodedInternalPassword)) {
            // After a legacy match, the stored value is overwritten with the current encoder's
            // output, so the next login matches on the first branch.
            user.attributes.setString("internal-password", passwordEncoder.encode(username, password))
            user.lastUserActivity = Date()
            logger.debug("Successfully authenticated internal user " +
                    "'$storedUsername' using legacy password encoder. Password has been re-encoded.")
            return UserAuthenticationResponse.success(storedUsername)
        } else {
            // A failed prefixed login neither records a rate-limited action nor returns a failure.
            if (prefixApplied) {
                // With a prefix applied, don't return a fail response.
                logger.debug("Found internal user after applying username prefix, but authentication failed.")
                return null
            }

            logger.debug("Failed to authenticate internal user: $username. Incorrect password.")
            userActivityRateLimiter.recordRateLimitedAction(username)
            return UserAuthenticationResponse.fail("password incorrect")
        }
    }

    /**
     * Returns null when the prefix is blank, when the name already starts with it ("int-bob" is
     * never turned into "int-int-bob"), or when the prefixed user is not internal.
     */
    private fun getInternalUserWithPrefix(username: String): User? {
        val prefixForUsernames = configManager.getString("internal-users.prefix-for-usernames")
        if (StringUtils.isNotBlank(prefixForUsernames) && !username.startsWith(prefixForUsernames)) {
            val prefixedUser = userManager.getUser(prefixForUsernames + username)
            if (prefixedUser != null && prefixedUser.isInternal) {
                return prefixedUser
            }
        }
        return null
    }

    private fun getEncodedPassword(user: User): String {
        return user.attributes.getString("internal-password").orElse("")
    }

}
