/*
 * Creates internal users and generates their usernames, PINs and card numbers. createInternalUser
 * trims its inputs and returns a failure status at the first check that fails. Only after all
 * checks pass does it ask the user coordinator to create the account, then it fills in name,
 * email, card number and PIN on the fetched user. Minimum password length is the configured
 * self-registration value, raised to at least 8 where admin rights are involved. Collaborators
 * arrive through setters and must be set before use, and the username counter is the only mutable
 * state.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailVerificationManager;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NumberUtils;

import com.papercut.server.lang.service.CreateInternalUserResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalUserManagerImpl implements InternalUserManager
{
  private static final Logger logger = LoggerFactory.getLogger(InternalUserManagerImpl.class);

  private ConfigManager _configManager;
  private UserManager _userManager;
  private EmailVerificationManager _emailVerificationManager;
  private UserCoordinator _userCoordinator;
  private ApplicationLogManager _applicationLogManager;
  private AuthenticationManager _authenticationManager;

  @Override
  public CreateInternalUserResponse createInternalUser(String userName, String password, String idNumber, String pin,
      String fullName, String email, boolean isAdminMode)
  {
    // trimToEmpty turns null into an empty string, so the checks below never see null.
    userName = StringUtils.trimToEmpty(userName);
    password = StringUtils.trimToEmpty(password);
    idNumber = StringUtils.trimToEmpty(idNumber);
    pin = StringUtils.trimToEmpty(pin);
    fullName = StringUtils.trimToEmpty(fullName);
    email = StringUtils.trimToEmpty(email);

    // Computed up front, before the internal-users switch is checked.
    int minPassLength = getMinPasswordLengthForUserCreation();

    // Internal users enabled?
    if (!_configManager.getBoolean("internal-users.enable"))
    {
      logger.error("Cannot create internal user. Internal users are not enabled.");
      return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.INTERNAL_USERS_NOT_ENABLED, null,
          null);
    }

    // Check user name validity
    if (StringUtils.isNotBlank(userName)
        && ServerConfig.getInstance().getAdminUserName().equalsIgnoreCase(userName))
    {
      logger.error("Tried to create internal user with the built-in admin username: {}", userName);
      return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.USERNAME_EXISTS, null,
          null);
    }

    // Compares the trimmed length, so surrounding spaces do not count toward the minimum.
    if (password.length() < minPassLength)
    {
      logger.error("Passwords for internal users must contain at least {} characters.", minPassLength);
      return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.PASSWORD_TOO_SHORT, null,
          null);
    }

    if (userName.contains("@"))
    {
      logger.error("Tried to create internal user with username containing an '@' sign. Username: {}", userName);
      return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.INVALID_USERNAME, null,
          null);
    }

    // Check if the card/ID number already exists
    if (!_userManager.isCardNumberUnique("", idNumber))
    {
      logger.error("Tried to create internal user but card/id is taken: {}", idNumber);
      return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.CARD_NO_EXISTS, null, null);
    }

    // Check that card/id number length is at least the required minimum
    if (StringUtils.isNotBlank(idNumber)
        && idNumber.length() < _configManager.getInteger("user.card-id-min-length"))
    {
      logger.error("Could not create user: {}. You must enter at least {} characters for card/ID number.", userName,
          _configManager.getInteger("user.card-id-min-length"));
      return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.CARD_NO_TOO_SHORT, null, null);
    }

    // The email check passes the new username along with the address.
    if (!_userManager.isEmailUnique(userName, email))
    {
      logger.error("Tried to create internal user but email address is taken: {}", email);
      return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.EMAIL_EXISTS, null, null);
    }

    // Only EXISTS stops creation here; any other result goes on to fill in the user.
    final UserManagerImpl.UserCreationEnum uce = _userCoordinator.createInternalUser(userName, password);

    if (uce == UserManagerImpl.UserCreationEnum.EXISTS)
    {
      logger.error("Tried to create internal user but username is taken: {}", userName);
      return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.USERNAME_EXISTS, null, null);
    }

    // Fetch the freshly created user
    User u = _userManager.getUser(userName);

    // Assign the user's full name
    u.setFullName(fullName);

    // Assign email address
    if (StringUtils.isNotBlank(email))
    {
      // Admins set the address directly. Self-registering users get a verification email when an
      // SMTP server is configured, and the address is set directly only when one is not.
      if (isAdminMode)
      {
        _userManager.setPrimaryEmail(userName, email);
      }
      else
      {
        if (StringUtils.isBlank(_configManager.getString("notify.smtp.server")))
        {
          // SMTP not set up so a verification email can't be sent. Instead
          // just set it.
          logger.warn("SMTP server is not enabled so email verification for internal users will not happen.");
          _applicationLogManager.logWarn(this.getClass(),
              "InternalUserManager.smtp-not-enabled-app-log");
          _userManager.setPrimaryEmail(userName, email);
        }
        else
        {
          // The address is not set as primary in this branch.
          _emailVerificationManager.sendVerificationEmail(userName, email);
        }
      }
    }

    // Set card number
    u.setCardNumber(idNumber);

    // Set PIN
    if (StringUtils.isNotEmpty(pin))
    {
      u.setCardPin(pin);
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Created internal user: {}", u);
    }
    // The response carries the name and card number read back from the user.
    return new CreateInternalUserResponse(CreateInternalUserResponse.CreateStatus.SUCCESS, u.getUserName(),
        u.getCardNumber());
  }

  @Override
  public String generateCardPIN()
  {
    // Four random digits; uniqueness is not checked.
    return NumberUtils.generateRandomNumberString(4);
  }

  /**
   * -1 means not yet loaded, so the first call to generateNewInternalUserName reads the saved
   * value from config.
   */
  private int _userNameCounter = -1;

  @Override
  public synchronized String generateNewInternalUserName()
  {
    if (_userNameCounter < 0)
    {
      // Initial setup. Grab it from DB
      _userNameCounter = _configManager.getInteger("internal-users.username-counter");
    }

    String userNamePrefix = StringUtils.trimToEmpty(_configManager.getString("internal-users.prefix-for-usernames"));
    // The counter is left-padded to four digits but never cut. With prefix "guest", counter 7
    // gives "guest0007" and 12345 gives "guest12345".
    String userName = userNamePrefix + StringUtils.leftPad(String.valueOf(_userNameCounter), 4, '0');

    // Check that the generated user name doesn't exist for some reason.
    // If so, increment it.
    while (_userManager.userExists(userName))
    {
      _userNameCounter++;
      userName = userNamePrefix + StringUtils.leftPad(String.valueOf(_userNameCounter), 4, '0');
    }

    // Increment the user name counter and save
    _userNameCounter++;
    // The counter is stepped past the chosen number and saved, so the next call starts at the
    // following number even after a restart.
    _configManager.setInteger("internal-users.username-counter", _userNameCounter);

    logger.debug("Generated internal username: {}", userName);
    return userName;
  }

  @Override
  public String generateUniqueCardIDNumber()
  {
    int length = _configManager.getInteger("internal-users.auto-gen-card-id-num-length");
    // Makes up to 1000 random tries at the configured length; only if all are taken does the
    // exception below follow.
    for (int i = 0; i < 1000; i++)
    {
      String cardIDNum = NumberUtils.generateRandomNumberString(length);
      if (_userManager.isCardNumberUnique("", cardIDNum))
      {
        logger.debug("Generated unique card/id number: {}", cardIDNum);
        return cardIDNum;
      }
    }

    // If we can't generate a unique card number in 1000 tries, then something
    // is amiss
    throw new ApplicationException("Cannot generate unique card number for internal user." + "  Card number length: "
        + length
        + " Please contact support for assistance.");
  }

  private int getMinPasswordLength(boolean isAdmin)
  {
    int normalPasswordLength = _configManager.getInteger("internal-users.self-registration.min-password-length");
    // Admins need at least 8 characters. A configured 6 becomes 8 for them and stays 6 for others,
    // while a configured 10 applies to both.
    return isAdmin ? Math.max(8, normalPasswordLength) : normalPasswordLength;
  }

  @Override
  public int getMinPasswordLengthForUserCreation()
  {
    // Uses the admin minimum when any admin group is the internal users group.
    return getMinPasswordLength(_authenticationManager.getAdminGroups().stream().anyMatch(Group::isInternalUsersGroup));
  }

  @Override
  public int getMinPasswordLengthForExistingUser(User user)
    {
        // Uses the admin minimum when this user holds any admin rights.
        return getMinPasswordLength(_authenticationManager.getUserRights(user.getUserName()).hasAnyAdminRights());
    }

  /**
   * Each setter wires in one collaborator, and all of them must be set before the service is used.
   */
  public void setConfigManager(ConfigManager configManager)
  {
    this._configManager = configManager;
  }

  public void setUserManager(UserManager _userManager)
  {
    this._userManager = _userManager;
  }

  public void setEmailVerificationManager(EmailVerificationManager _emailVerificationManager)
  {
    this._emailVerificationManager = _emailVerificationManager;
  }

  public void setUserCoordinator(UserCoordinator _userCoordinator)
  {
    this._userCoordinator = _userCoordinator;
  }

  public void setApplicationLogManager(ApplicationLogManager _applicationLogManager)
  {
    this._applicationLogManager = _applicationLogManager;
  }

  public void setAuthenticationManager(AuthenticationManager authenticationManager)
  {
    this._authenticationManager = authenticationManager;
  }

}
