package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.JobLogJournal;
import biz.brarorex.pcng.domain.journaledevent.SetUserCardNumberEvent;
import biz.brarorex.pcng.domain.journaledevent.SetUserPinEvent;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.persistence.JobLogJournalDAO;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.UserCoordinatorImpl;
import biz.brarorex.pcng.service.impl.UserManagerImpl;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * An implementation of {@link UserCoordinator} for when the site server is offline. It partly
 * delegates to the default implementation ({@link UserCoordinatorImpl}), while unavailable operations
 * return empty or failed results.
 */
@Profile("siteServer")
public class UserCoordinatorOffline implements UserCoordinator
{
    private static final Logger logger = LoggerFactory.getLogger(UserCoordinatorOffline.class);

    private UserCoordinatorImpl _userCoordinatorImpl;

    /**
     * Used only to check whether a user exists.
     */
    private UserManager userManager;

    private ConfigManager _configManager;

    private JobLogJournalDAO _jobLogJournalDAO;

    /**
     * Uses the underlying coordinator if user directory access is enabled at the local site server.
     *
     * {@inheritDoc}
     */
    @Override
    public UserAuthenticationResponse authenticateDirectoryUser(String username, String password)
    {
        // When this setting is false, the password is never checked and a failure response is
        // returned.
        if (_configManager.getBoolean("system.site.enable-user-directory"))
        {
            logger.debug("Authenticating user {} locally", username);
            return _userCoordinatorImpl.authenticateDirectoryUser(username, password);
        }

        return UserAuthenticationResponse.fail("App server is offline; user directory authentication unavailable");
    }

    /**
     * Unsupported by site server.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean authenticateBuiltInAdmin(String username, String password, boolean allowExactMatch)
    {
        logger.info("Built-in admin authentication is not supported in offline mode.");
        // Always false, so built-in admin login never succeeds on an offline site server.
        return false;
    }

    /**
     * Only applicable to detecting user existence.
     *
     * {@inheritDoc}
     */
    @Override
    public UserManagerImpl.UserCreationEnum createInternalUser(String username, @Nullable String password)
    {
        // The password is ignored and no user is created. Only existence is reported.
        return getCreationResult(username);
    }

    /**
     * Only applicable to detecting user existence.
     *
     * {@inheritDoc}
     */
    @Override
    public UserManagerImpl.UserCreationEnum createUserIfRequired(String username)
    {
        // forceCreation is ignored by the overload, so passing false changes nothing.
        return createUserIfRequired(username, false);
    }

    /**
     * Only applicable to detecting user existence.
     *
     * {@inheritDoc}
     */
    @Override
    public UserManagerImpl.UserCreationEnum createUserIfRequired(String username, boolean forceCreation)
    {
        // Even with forceCreation set, no user is created offline.
        return getCreationResult(username);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getExportedAccount(String username)
    {
        logger.debug("Unable to get exported account for user {} while offline", username);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getExportedUserAccountLink(String username)
    {
        logger.debug("Unable to get exported user-account link for user {} while offline", username);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getExportedUser(String username)
    {
        logger.debug("Unable to get exported user {} while offline", username);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setUserCardNumber(long userId, String cardNumber, boolean useSecondary)
    {
        logger.debug("Setting {} card number locally for user {}",
                useSecondary ? "secondary" : "primary", userId);

        // The card number is set locally first. The journal entry is written only if that
        // succeeds, so a failed set leaves no record.
        boolean result = _userCoordinatorImpl.setUserCardNumber(userId, cardNumber, useSecondary);
        if (result)
        {
            // Card number was set locally; record the change in the journal
            String payload = DomainMarshaller.marshalAsJson(new SetUserCardNumberEvent(userId, cardNumber, useSecondary));
            JobLogJournal journal = new JobLogJournal("setUserCardNumber", payload);

            _jobLogJournalDAO.save(journal);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CardPinValidity setUserPin(long userId, String pin)
    {
        logger.debug("Setting PIN locally for user {}", userId);

        // The PIN is set locally first. An invalid result journals nothing.
        CardPinValidity result = _userCoordinatorImpl.setUserPin(userId, pin);
        if (result.isValid())
        {
            // PIN was set locally; record the change in the journal
            String payload = DomainMarshaller.marshalAsJson(new SetUserPinEvent(userId, pin));
            JobLogJournal journal = new JobLogJournal("setUserPin", payload);

            _jobLogJournalDAO.save(journal);
        }
        return result;
    }

    private UserManagerImpl.UserCreationEnum getCreationResult(String username)
    {
        if (userManager.userExists(username))
        {
            return UserManagerImpl.UserCreationEnum.EXISTS;
        }

        logger.debug("Unable to create user {} while offline", username);
        // Unknown users are reported as NOT_CREATED_ALLOW rather than created.
        return UserManagerImpl.UserCreationEnum.NOT_CREATED_ALLOW;
    }

    public void setUserCoordinatorImpl(UserCoordinatorImpl impl)
    {
        _userCoordinatorImpl = impl;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        _configManager = configManager;
    }

    public void setJobLogJournalDAO(JobLogJournalDAO jobLogJournalDAO)
    {
        _jobLogJournalDAO = jobLogJournalDAO;
    }


    public void setUserManager(final UserManager userManager)
    {
        this.userManager = userManager;
    }



}
