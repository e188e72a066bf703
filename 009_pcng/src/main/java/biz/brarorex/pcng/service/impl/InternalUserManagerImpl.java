/*
 * Creates internal user accounts and generates the usernames, PINs and card/ID numbers they use.
 * createInternalUser trims every input, then rejects the request in this order: internal users
 * disabled in config, a name matching the server admin name, a name containing '@', a card/ID
 * already taken, and a name found taken at creation. On success it fills in the new user's details
 * and returns its name and card number. generateNewInternalUserName keeps a counter loaded from
 * config and writes it back after each name, while generateUniqueCardIDNumber retries random
 * numbers against the user manager. Both managers must be set through the setters before any
 * method runs.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.InternalUserManager.CreateInternalUserResponse.CreateStatus;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.NumberUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InternalUserManagerImpl implements InternalUserManager {

    private static final Log logger = LogFactory.getLog(InternalUserManagerImpl.class);

    private ConfigManager _configManager;
    private UserManager _userManager;

    public CreateInternalUserResponse createInternalUser(String userName,
            String password, String idNumber, String pin, String fullName, String email) {

        //sanitise user input
        userName = StringUtils.trimToEmpty(userName);
        password = StringUtils.trimToEmpty(password);
        idNumber = StringUtils.trimToEmpty(idNumber);
        pin = StringUtils.trimToEmpty(pin);
        fullName = StringUtils.trimToEmpty(fullName);
        email = StringUtils.trimToEmpty(email);

        if (!getConfigManager().getBoolean("internal-users.enable")) {
            logger.error("Cannot create internal user. Internal users are not enabled.");
            return new CreateInternalUserResponse(CreateStatus.INTERNAL_USERS_NOT_ENABLED, null, null);
        }

        // The admin name is compared case-insensitively; a blank name skips this check and goes on
        // to the '@' test.
        if (StringUtils.isNotBlank(userName)
                && ServerConfig.getInstance().getAdminUserName().equalsIgnoreCase(userName)) {
            logger.error("Tried to create internal user with the built-in admin username: " + userName);
            return new CreateInternalUserResponse(CreateStatus.USERNAME_EXISTS, null, null);
        }

        if (userName.contains("@")) {
            logger.error("Tried to create internal user with username containing an '@' sign. Username: " + userName);
            return new CreateInternalUserResponse(CreateStatus.INVALID_USERNAME, null, null);
        }

        // Card uniqueness is checked before the account is created, so a clash returns early
        // without creating a user.
        if (!getUserManager().isCardNumberUnique("", idNumber)) {
            logger.error("Tried to create internal user but card/id is taken: " + idNumber);
            return new CreateInternalUserResponse(CreateStatus.CARD_NO_EXISTS, null, null);
        }


        // Only the EXISTS outcome is treated as failure here; any other result goes on to look the
        // user up by name.
        UserManagerImpl.UserCreationEnum uce =
                ServiceUtils.createInternalUser(getUserManager(), userName, password);
        if (uce == UserManagerImpl.UserCreationEnum.EXISTS) {
            logger.error("Tried to create internal user but username is taken: " + userName);
            return new CreateInternalUserResponse(CreateStatus.USERNAME_EXISTS, null, null);
        }

        // fill in user details and attributes
        User u = getUserManager().getUser(userName);
        // The user is re-read by name after creation so its details and attributes can be filled
        // in.
        Attributes attrib = u.getAttributes();
        u.setFullName(fullName);
        u.setEmail(email);
        u.setCardNumber(idNumber);
        // With a blank PIN no card-pin attribute is set at all.
        if (StringUtils.isNotEmpty(pin)) {
            attrib.setString("card-pin", pin);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Created internal user: " + u);
        }

        return new CreateInternalUserResponse(CreateStatus.SUCCESS, u.getUserName(), u.getCardNumber());
    }

    public String generateCardPIN() {
        // Returns a random number string of length 4; it is not checked against other users' PINs.
        return NumberUtils.generateRandomNumberString(4);
    }

    /**
     * -1 means the counter has not been loaded yet, so the first call reads it from config.
     */
    private int _userNameCounter = -1;

    /**
     * Synchronized so concurrent callers cannot read, bump and save the shared counter at the same
     * time and hand out the same name.
     */
    public synchronized String generateNewInternalUserName() {
        if (_userNameCounter < 0) {
            _userNameCounter = getConfigManager().getInteger("internal-users.username-counter");
        }

        String userNamePrefix = StringUtils.trimToEmpty(
                getConfigManager().getString("internal-users.prefix-for-usernames"));

        // The counter is left-padded to at least four characters: prefix "lab" with counter 7
        // gives "lab0007", and counter 12345 gives "lab12345" unpadded.
        String userName = userNamePrefix + StringUtils.leftPad(String.valueOf(_userNameCounter), 4, '0');

        // In case this username is already in use.
        while (getUserManager().userExists(userName)) {
            _userNameCounter++;
            userName = userNamePrefix + StringUtils.leftPad(String.valueOf(_userNameCounter), 4, '0');
        }

        // Advanced past the returned name and saved to config so the next call starts beyond it
        // even after the cached value is lost.
        _userNameCounter++;
        getConfigManager().setInteger("internal-users.username-counter", _userNameCounter);

        logger.debug("Generated internal username: " + userName);
        return userName;
    }

    public String generateUniqueCardIDNumber() {
        int length = getConfigManager().getInteger("internal-users.auto-gen-card-id-num-length");
        // Makes at most 1000 random attempts; with a short configured length most numbers may
        // already be taken, and then the ApplicationException below is thrown.
        for (int i = 0; i < 1000; i++) {
            final String cardIDNum = NumberUtils.generateRandomNumberString(length);
            if (getUserManager().isCardNumberUnique("", cardIDNum)) {
                logger.debug("Generated unique card/id number: " + cardIDNum);
                return cardIDNum;
            }
        }

        throw new ApplicationException(
                "Cannot generate unique card number for internal user.  "
                + "Card number length: " + length + " "
                + "Please contact support for assistance.");
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }
}
