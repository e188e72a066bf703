/*
 * Connects the user directory, user manager, account manager and server config for authentication,
 * user creation, data export and card or PIN updates. Directory logins are mapped to a normalized
 * local username and update that user's last activity time. Built-in admin login checks the
 * configured credentials behind a rate limiter and accepts plain or "HASH:"-prefixed stored
 * passwords, re-encoding legacy hashes when they match. User creation runs under a per-username
 * lock, and the export methods return DBExport strings or null when a record is missing.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.persistence.tools.DBExport;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.authentication.UserActivityRateLimiter;

import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Responsible for coordinating operations involving both the user manager and the
 * user directory.
 */
@Service
public class UserCoordinatorImpl implements UserCoordinator {
    private static final Logger logger = LoggerFactory.getLogger(UserCoordinatorImpl.class);

    private final UserDirectoryFactory userDirectoryFactory;
    private final UserManager userManager;
    private final AccountManager accountManager;
    private final ServerConfig serverConfig;
    private final InternalPasswordEncoder passwordEncoder;
    /**
     * This encoder is used only for admin hashes that the current encoder rejects. After such a
     * match, the password is re-saved with passwordEncoder.
     */
    private final InternalPasswordEncoder legacyPasswordEncoder;
    private final UserActivityRateLimiter userActivityRateLimiter;

    @Autowired
    public UserCoordinatorImpl(UserDirectoryFactory userDirectoryFactory,
                               UserManager userManager,
                               AccountManager accountManager,
                               ServerConfig serverConfig,
                               InternalPasswordEncoder passwordEncoder,
                               InternalPasswordEncoder legacyPasswordEncoder,
                               UserActivityRateLimiter userActivityRateLimiter) {
        this.userDirectoryFactory = userDirectoryFactory;
        this.userManager = userManager;
        this.accountManager = accountManager;
        this.serverConfig = serverConfig;
        this.passwordEncoder = passwordEncoder;
        this.legacyPasswordEncoder = legacyPasswordEncoder;
        this.userActivityRateLimiter = userActivityRateLimiter;
    }

    @Override
    public UserAuthenticationResponse authenticateDirectoryUser(String username, String password) {
        UserAuthenticationResponse response = userDirectoryFactory.getInstance().authenticateUser(username, password);

        if (response.isValid()) {
            // Username here comes from the directory, not the input
            String normalizedUser = UserUtils.normaliseUsername(userManager.normaliseNetworkUsername(response.getRealUserName()));
            User user = userManager.getUser(normalizedUser);
            // A directory user with no local record is still reported as authenticated; only the
            // last-activity time is skipped.
            if (user != null) {
                user.setLastUserActivity(new Date());
            }
            logger.debug("Successfully authenticated user: {}, normalized username: {}", username, normalizedUser);
            return UserAuthenticationResponse.success(normalizedUser);
        } else {
            logger.debug("Failed to authenticate user: {}, with error: {}", username, response.getError());
            return response;
        }
    }

    @Override
    public boolean authenticateBuiltInAdmin(String username, String password, boolean allowExactMatch) {
        String adminUsername = serverConfig.getAdminUserName();
        String adminPassword = serverConfig.getAdminPasswordRaw();

        // Both settings must be non-blank, otherwise every admin login attempt fails.
        if (StringUtils.isBlank(adminUsername) || StringUtils.isBlank(adminPassword)) {
            logger.warn("Admin user/password not configured. To use default admin user set values 'admin.username' and 'admin.password' in server.properties file.");
            return false;
        }
        // The username is compared case-insensitively, and a mismatch returns before the rate
        // limiter is checked or recorded.
        if (!StringUtils.equalsIgnoreCase(username, adminUsername)) {
            return false;
        }

        // A rate-limited name is refused even when the password is correct.
        if (userActivityRateLimiter.isAtRateLimit(username)) {
            return false;
        }

        // A raw match returns straight away and is compared against the stored value whether or
        // not it is hashed. Only failures further down are recorded with the rate limiter.
        if (allowExactMatch && (StringUtils.equals(password, adminPassword))) {
            return true;
        }

        boolean authenticated = false;

        // The current encoder is tried first. On a legacy match, the admin password is re-encoded
        // and saved under the username as given.
        if (adminPassword.startsWith("HASH:")) {
            if (passwordEncoder.matchesAdmin(username, password, adminPassword)) {
                logger.debug("Successfully authenticated built-in admin: {}", username);
                authenticated = true;
            } else if (legacyPasswordEncoder.matchesAdmin(username, password, adminPassword)) {
                serverConfig.saveAdminUserAndPassword(username, passwordEncoder.encode(username, password));
                logger.debug("Successfully authenticated internal user '{}' using legacy password encoder. Password has been re-encoded.", username);
                authenticated = true;
            }
        } else {
            // A stored password without the prefix is compared as plain text.
            authenticated = StringUtils.equals(password, adminPassword);
        }
        if (!authenticated) {
            logger.debug("Failed to authenticate as built-in admin user.");
            userActivityRateLimiter.recordRateLimitedAction(username);
        }

        return authenticated;
    }

    @Override
    public UserManagerImpl.UserCreationEnum createInternalUser(String username, @Nullable String password) {
        // Creation runs under the UserCreation lock for this username, so requests for the same
        // name take turns.
        return ServiceLocks.runWithLock(ServiceLocks.LockType.UserCreation, username, () -> userManager.createInternalUser(username, password));
    }

    @Override
    public UserManagerImpl.UserCreationEnum createUserIfRequired(String username) {
        return createUserIfRequired(username, false);
    }

    @Override
    public UserManagerImpl.UserCreationEnum createUserIfRequired(String username, boolean forceCreation) {
        return ServiceLocks.runWithLock(ServiceLocks.LockType.UserCreation, username, () -> userManager.createUserIfRequired(username, forceCreation));
    }

    @Nullable
    @Override
    public String getExportedAccount(String username) {
        // Only the account of type USER is exported.
        Account account = accountManager.getUserAccount(username, AccountTypeEnum.USER);
        if (account == null) {
            logger.error("Account for user {} does not exist", username);
            return null;
        }
        return DBExport.exportAccount(account.getId());
    }

    @Nullable
    @Override
    public String getExportedUserAccountLink(String username) {
        // Both the user and its USER account must exist, although the export itself uses only the
        // user ID.
        User user = userManager.getUser(username);
        if (user == null) {
            logger.error("User {} does not exist", username);
            return null;
        }
        Account account = accountManager.getUserAccount(username, AccountTypeEnum.USER);
        if (account == null) {
            logger.error("Account for user {} does not exist", username);
            return null;
        }
        return DBExport.exportUserAccountLink(user.getId());
    }

    @Nullable
    @Override
    public String getExportedUser(String username) {
        User user = userManager.getUser(username);
        if (user != null) {
            return DBExport.exportUser(user.getId());
        }
        else {
            logger.error("User {} does not exist", username);
            return null;
        }
    }

    /**
     * Set the card number for a user
     *
     * @param userId          ID of user to update
     * @param cardNumber      card number to set
     * @param useSecondary    true for supplementary card number, false - primary
     * @return                true if the card number was set
     */
    @Override
    public boolean setUserCardNumber(long userId, String cardNumber, boolean useSecondary) {
        User user = userManager.getUserById(userId);
        if (user != null) {
            // If another user holds the card number, nothing is set and false is returned. On a
            // primary server the user is also saved with a new modification time.
            if (!userManager.isCardNumberUnique(user.getUserName(), cardNumber)) {
                // On the master, touch the user so its modification time changes
                if (ServerConfig.getInstance().getServerType().isPrimary()) {
                    logger.debug("Updating user {} to avoid duplicate card number", userId);
                    user.setModifiedTicks(System.currentTimeMillis());
                    userManager.saveUser(user);
                }
                return false;
            }
            // The secondary flag chooses which of the two card number fields is written.
            if (useSecondary) {
                user.setCardNumber2(cardNumber);
            }
            else {
                user.setCardNumber(cardNumber);
            }
            userManager.saveUser(user);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Set PIN for user
     *
     * @param userId          ID of user to update
     * @param pin             card pin number to set
     * @return                validity of the given PIN
     */
    @Override
    public CardPinValidity setUserPin(long userId, String pin) {
        // Validity is returned whether or not a save happened. A valid PIN for an unknown user ID
        // is still reported as valid, even though nothing is stored.
        CardPinValidity validity = ExtDeviceUtils.checkPinValidity(pin);
        if (validity.isValid()) {
            User user = userManager.getUserById(userId);
            if (user != null) {
                user.setCardPin(pin);
                userManager.saveUser(user);
            }
        }
        return validity;
    }
}
