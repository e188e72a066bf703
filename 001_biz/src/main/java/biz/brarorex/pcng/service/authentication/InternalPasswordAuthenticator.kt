/*
 * Authenticates internal users by password or by card PIN. Users are looked up through
 * UserManager, with a retry under a configured username prefix. UserActivityRateLimiter is
 * consulted before a check, and failed checks are recorded against it. Passwords are tried first
 * with the current encoder, given the user id, then with the legacy encoder, given the username; a
 * legacy match stores a freshly encoded password. A null result means no answer from this class,
 * while a fail response is a definite rejection.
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
open class InternalPasswordAuthenticator(
    private val configManager: ConfigManager,
    private val userManager: UserManager,
    private val passwordEncoder: InternalPasswordEncoder,
    private val legacyPasswordEncoder: InternalPasswordEncoder,
    private val serverConfig: ServerConfig,
    private val userActivityRateLimiter: UserActivityRateLimiter
) {

    private val logger = KotlinLogging.logger {}

    /**
     * The result is null when internal users are disabled or when authenticateInternalUser itself
     * returns null.
     */
    open fun authenticate(networkUserName: String, password: String): UserAuthenticationResponse? {
        if (configManager.getBoolean("internal-users.enable")) {
            val response = authenticateInternalUser(networkUserName, password)
            if (response != null) {
                return response
            }
        }

        return null
    }

    /**
     * The rate limit is checked before any lookup. Only a PIN mismatch is recorded against it, not
     * a missing user or missing PIN.
     */
    open fun authenticationUserUsingPin(networkUserName: String, pin: String): UserAuthenticationResponse {
        if (userActivityRateLimiter.isAtRateLimit(networkUserName)) {
            return UserAuthenticationResponse.fail("User authentication rate limit exceeded")
        }

        // Lookup order is the exact name, then the normalised name, then the prefixed name. The
        // first two accept any user, but the prefixed lookup returns only internal users.
        var user: User? = userManager.getUser(networkUserName)
        if (user == null) {
            val normalizedUser = UserUtils.normaliseUsername(userManager.normaliseNetworkUsername(networkUserName))
            user = userManager.getUser(normalizedUser)
        }

        if (user == null) {
            user = getInternalUserWithPrefix(networkUserName)
        }

        if (user != null) {
            // A user without a PIN fails without being recorded against the rate limit.
            if (!user.isCardPin) {
                logger.debug("User {} does not have pin defined", networkUserName)
                return UserAuthenticationResponse.fail("User does not have pin defined")
            }

            if (!user.isCardPinMatch(pin)) {
                logger.debug("Pin mismatch for {}", networkUserName)
                userActivityRateLimiter.recordRateLimitedAction(networkUserName)
                return UserAuthenticationResponse.fail("Pin mismatch")
            }

            logger.debug("Successful authentication of user {}", networkUserName)
            return UserAuthenticationResponse.success(user.userName)
        } else {
            logger.debug("Could not find user {}", networkUserName)
            return UserAuthenticationResponse.fail("Could not find user")
        }
    }

    /**
     * After a prefixed match, username is rebound to the stored name. The admin comparison, the
     * rate-limit key and the legacy encoder then all see it. With prefix "int-" and no user "bob",
     * input "bob" finds "int-bob" and continues as "int-bob".
     */
    private fun authenticateInternalUser(originalUsername: String, password: String): UserAuthenticationResponse? {
        var username = originalUsername
        var user = userManager.getUser(username)

        var prefixApplied = false
        if (user == null) {
            user = getInternalUserWithPrefix(username)
            // The flag is set even when the prefixed lookup finds nothing, but then user is null
            // and the method returns null below.
            prefixApplied = true

            if (user != null) {
                username = user.userName
            }
        }

        // A user found by exact name who is not internal yields null rather than a failure.
        if (user != null && user.isInternal) {

            logger.debug("Authenticating user $username as an internal user")
            val encodedPassword = getEncodedPassword(user)

            // An absent attribute reads as "" and lands here. The check runs before the rate-limit
            // check, so these attempts are never recorded.
            if (StringUtils.isBlank(encodedPassword)) {
                logger.debug("User '$username' is internal but has a blank password. Denying authentication.")
                return UserAuthenticationResponse.fail("user has a blank password, so cannot log in")
            }

            // The match ignores case, so an internal "ADMIN" is rejected when the built-in admin
            // is "admin". A prefixed match gives null instead of a failure.
            if (serverConfig.adminUserName.equals(username, ignoreCase = true)) {
                logger.debug("Internal user '$username', has same name as built-in admin, disallow.")
                return if (prefixApplied) {
                    null
                } else
                    UserAuthenticationResponse.fail("Internal user has same name as built-in admin")
            }

            if (userActivityRateLimiter.isAtRateLimit(username)) {
                return UserAuthenticationResponse.fail("User authentication rate limit exceeded")
            }

            val storedUserName = user.userName

            // The current encoder receives the user id as a string, so renaming a user does not
            // change what it is given.
            if (passwordEncoder.matches(user.id.toString(), password, encodedPassword)) {
                user.lastUserActivity = Date()
                logger.debug("Successfully authenticated internal user: $storedUserName")
                return UserAuthenticationResponse.success(storedUserName)
            }

            if (legacyPasswordEncoder.matches(username, password, encodedPassword)) {
                // Writing under "internal-password", the key getEncodedPassword reads, makes the
                // next login match through the current encoder.
                user.attributes.setString("internal-password", passwordEncoder.encode(user.id.toString(), password))
                user.lastUserActivity = Date()
                logger.debug("Successfully authenticated internal user '$storedUserName' using legacy password encoder. Password has been re-encoded.")
                return UserAuthenticationResponse.success(storedUserName)
            }

            // Failures reached through the prefix return null but are still recorded against the
            // rate limit.
            return if (prefixApplied) {
                logger.debug("Found internal user after applying username prefix, but authentication failed.")
                userActivityRateLimiter.recordRateLimitedAction(username)
                null
            } else {
                logger.debug("Failed to authenticate internal user: $username. Incorrect password.")
                userActivityRateLimiter.recordRateLimitedAction(username)
                UserAuthenticationResponse.fail("password incorrect")
            }
        }

        return null
    }

    /**
     * The prefix is added only when configured non-blank and not already present; with prefix
     * "int-", "int-bob" is looked up as-is by the callers, never as "int-int-bob".
     */
    private fun getInternalUserWithPrefix(username: String): User? {
        val prefix = configManager.getString("internal-users.prefix-for-usernames")
        if (StringUtils.isNotBlank(prefix)) {
            if (!username.startsWith(prefix)) {
                val user = userManager.getUser(prefix + username)
                if (user != null && user.isInternal) {
                    return user
                }
            }
        }

        return null
    }

    private fun getEncodedPassword(user: User): String {
        // A missing attribute becomes an empty string, which authenticateInternalUser treats as a
        // blank password.
        return user.attributes.getString("internal-password").orElse("")
    }

}
