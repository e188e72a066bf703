package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.SharedSecret;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.CryptoUtils;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.IPAddressChecker;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The authentication manager verifies shared secrets, user name and
 * password logins, card logins, user access rights and the addresses
 * allowed to connect to the server interfaces.
 */

public class AuthenticationManagerImpl extends ServiceBase implements
        AuthenticationManager {

    private static final Log logger =
            LogFactory.getLog(AuthenticationManagerImpl.class);

    private static final String SHARED_SECRET_FILE = "data/pc-shared-secret.dat";

    private ConfigManager _configManager;

    private GroupManager _groupManager;

    private UserManager _userManager;

    private PrinterManager _printerManager;

    private UserDirectoryFactory _userDirectoryFactory;

    private String[] _providerAllowedAddressesArray = null;

    private String _providerAllowedAddressesString = null;

    private String[] _netProviderAllowedAddressesArray = null;

    private String _netProviderAllowedAddressesString = null;

    private String[] _webServicesAllowedAddressesArray = null;

    private String _webServicesAllowedAddressesString = null;

    private String[] _accountApiAllowedAddressesArray = null;

    private String _accountApiAllowedAddressesString = null;

    private String[] _releaseStationAllowedAddressesArray = null;

    private String _releaseStationAllowedAddressesString = null;

    private String[] _clientsAllowedAddressesArray = null;

    private String _clientsAllowedAddressesString = null;

    /**
     * One shared, immutable "allowed" response is returned by every successful check.
     */
    private static final AuthenticationResponse ALLOWED =
            new AuthenticationResponse(true, "");

    public AuthenticationManagerImpl() {
    } // end constructor

    /**
     * Checks pc-shared-secret.dat and makes sure that its value matches that
     * which has been passed in.
     *
     * @return an allowed response if the secrets match, otherwise a failed
     *         response with an error message
     */
    public AuthenticationResponse authenticateSharedSecret(
            final String sharedSecret) {

        // Only the length is logged, never the secret itself.
        if (logger.isDebugEnabled()) {
            logger.debug("Authenticating Shared Secret. " + "Length: "
                    + StringUtils.length(sharedSecret));
        }

        // A blank incoming secret fails before the file is read. Since it is not blank, it can
        // never equal a blank or missing server secret either.
        if (StringUtils.isBlank(sharedSecret)) {
            return new AuthenticationResponse(false, "Invalid secret");
        }

        String serversSecret = null;

        // A missing file or any read error leaves serversSecret null, and the comparison below
        // then fails.
        try {
            // Get the shared secret from the server's shared secret file
            File f =
                    new File(ServerConfig.getInstance().getServerHome(),
                            SHARED_SECRET_FILE);
            if (f.exists()) {
                SharedSecret secret = new SharedSecret(f);
                serversSecret = secret.getSecret();
            } else {
                logger.debug("Could not find server's shared secret.");
            }
        } catch (Exception e) {
            logger.error("Unable to load server's shared secret file", e);
        }

        if (StringUtils.isBlank(serversSecret)) {
            logger.error("Invalid server secret");
        }

        // Compare the shared secret passed in the request with the server's secret
        if (StringUtils.equals(sharedSecret, serversSecret)) {
            return ALLOWED;
        } else {
            return new AuthenticationResponse(false, "Invalid shared secret");
        }
    }

    public UserAuthenticationResponse authenticateUser(
            String networkUserName, String password) {

        logger.debug("Authenticating user: " + networkUserName);

        // Null credentials become empty strings, so the later checks never receive null.
        if (networkUserName == null) {
            networkUserName = "";
        }
        if (password == null) {
            password = "";
        }

        // Check to see if it's an aliased username
        String aliasedName = getUserManager().aliasToUsername(networkUserName);

        if (aliasedName != null) {
            networkUserName = aliasedName;
        }

        // Are these the built-in admin credentials?
        UserAuthenticationResponse response =
                validDefaultAdminUser(networkUserName, password);
        if (response.isValid()) {
            logger.debug("User authenticated with admin username and password");
            return response;
        }

        // Try authenticate internally
        if (getConfigManager().getBoolean("internal-users.enable")) {

            response = authenticateInternalUser(networkUserName, password);

            // A null result means the name is not an internal user, or the prefixed internal user
            // failed. Any non-null result, success or failure, is final and skips the directory
            // login.
            if (response != null) {
                return response;
            }
        }

        // Perform the network login and
        // get a normalised user name.
        response =
                getUserDirectoryFactory().getInstance().authenticateUser(
                        networkUserName, password);

        if (response.isValid()) {

            // The directory's real user name is normalised twice, by the user manager and then by
            // UserUtils. The success response carries that form rather than the name that was
            // typed.
            String normalizedUser =
                    UserUtils.normaliseUsername(getUserManager()
                            .normaliseNetworkUsername(
                                    response.getRealUserName()));

            User user = getUserManager().getUser(normalizedUser);

            // A user unknown to the database can still authenticate through the directory. Only
            // the activity date is skipped.
            if (user != null) {
                user.setLastUserActivity(new Date());
            }

            logger.debug("Successfully authenticated user: " + networkUserName
                    + ", normalized username: " + normalizedUser);

            return UserAuthenticationResponse.success(normalizedUser);
        } else {
            logger.debug("Failed to authenticate user: " + networkUserName
                    + " with error: " + response.getError());
            return response;
        }
    } // end authenticateUser

    /**
     * Returns the internal user stored as prefix + username, or null. A name that already starts
     * with the prefix is not prefixed again, so "p-" is never applied twice to "p-bob".
     */
    private User getInternalUserWithPrefix(String username) {

        // Is an internal user name prefix configured?
        String prefix =
                getConfigManager().getString(
                        "internal-users.prefix-for-usernames");

        if (StringUtils.isNotBlank(prefix) && !username.startsWith(prefix)) {

            // Check the users name with the prefix
            User user = getUserManager().getUser(prefix + username);

            if (user != null && user.isInternal()) {
                return user;
            }
        }

        return null;
    }

    private UserAuthenticationResponse authenticateInternalUser(
            String username, String password) {

        // A null result means authentication continues with the network
        User user = getUserManager().getUser(username);
        boolean prefixApplied = false;

        // The prefixed name is tried only when the plain name has no user at all. A plain network
        // user with the same name therefore hides the prefixed internal user.
        if (user == null) {
            user = getInternalUserWithPrefix(username);
            prefixApplied = true;
            if (user != null) {
                // From here username is the stored prefixed name, which the password hash below is
                // computed with.
                username = user.getUserName();
            }
        }

        if (user == null || !user.isInternal()) {
            // there is no user, or if it's the wrong type
            //  continue with other authentication
            return null;
        }

        logger.debug("Authenticating user " + username
                + " as an internal user");

        String storedDigest =
                user.getAttributes().getString("internal-password", null);

        // An internal user with no stored digest is refused outright and does not fall through to
        // the directory.
        if (StringUtils.isBlank(storedDigest)) {
            logger.debug("User '" + username
                    + "' is internal but has a blank password. "
                    + "Denying authentication.");
            return UserAuthenticationResponse
                    .fail("user has a blank password, so cannot log in");
        }

        // Internal users may not take the built-in admin's name, compared case-insensitively. A
        // prefixed match only falls back to the directory, while a direct match is refused.
        if (ServerConfig.getInstance().getAdminUserName()
                .equalsIgnoreCase(username)) {

            logger.debug("Internal user '" + username
                    + "', has same name as built-in admin, disallow.");

            if (prefixApplied) {
                // We are testing the prefixed user. Don't disallow network
                // login for this user.
                return null;
            }

            return UserAuthenticationResponse
                    .fail("Internal user has same name as built-in admin");
        }

        // The hash takes the user name as well as the password, so the same password gives
        // different digests for different users.
        String calcDigest =
                CryptoUtils.getHashedInternalUserPassword(username, password);

        if (calcDigest.equals(storedDigest)) {

            user.setLastUserActivity(new Date());

            logger
                    .debug("Successfully authenticated internal user: "
                            + username);

            return UserAuthenticationResponse.success(username);
        } else {
            // it is an internal user login, but the password is
            // incorrect

            if (prefixApplied) {
                // We are testing the prefixed user. Don't disallow network
                // login for this user.
                logger
                        .debug("Found internal user after applying "
                                + "username prefix, but authentication failed.");
                return null;
            }

            final String error = "password incorrect";
            logger.debug("Failed to authenticate internal user: " + username
                    + " with error: " + error);
            return UserAuthenticationResponse.fail(error);
        }
    } // end authenticateInternalUser

    public CardAuthenticationResponse authenticateUserWithCard(String cardNo, String pin,
            boolean pinRequired, String cardRegex) {

        cardNo = StringUtils.trimToNull(cardNo);

        // trimToNull maps null, empty and whitespace-only card numbers alike to an immediate
        // failure. No user lookup is made for them.
        if (cardNo == null) {
            return new CardAuthenticationResponse(
                    CardAuthenticationResponse.CardAuthenticationStatus.Fail, null);
        }

        pin = StringUtils.trimToNull(pin);

        if (pinRequired && pin == null) {
            return new CardAuthenticationResponse(
                    CardAuthenticationResponse.CardAuthenticationStatus.Fail, null);
        }

        // If a card regex is defined do some further card processing
        if (StringUtils.isNotBlank(cardRegex)) {
            try {
                Pattern re = Pattern.compile(cardRegex);
                Matcher m = re.matcher(cardNo);
                // Only capture group 1 is used, so a pattern with no group is logged and the card
                // number is used unchanged. groupCount() depends only on the pattern, not on the
                // input.
                if (m.groupCount() < 1) {
                    getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.WARNING, 
                            "Card number regex: " + cardRegex + " does not contain a capture group.");
                } else if (m.find()) {
                    String match = StringUtils.trimToNull(m.group(1));
                    // A group that matches only blanks leaves the card number unchanged rather
                    // than emptying it.
                    if (match != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Regex extracted: " + match + " from card number: " + cardNo);
                        }
                        cardNo = match;
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Card number regex: " + cardRegex
                                + " did not match: " + cardNo);
                    }
                }
            } catch (PatternSyntaxException pse) {
                getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.WARNING, 
                        "Invalid card number regex: " + cardRegex 
                                + ". Error: " + pse.getMessage());
            }
        }

        User u = getUserManager().getUserByCardNumber(cardNo);

        // Retry without the leading ';' and trailing '?' track markers
        if (u == null && cardNo.length() > 2 && cardNo.startsWith(";") && cardNo.endsWith("?")) {
            cardNo = cardNo.substring(1, cardNo.length() - 1);
            u = getUserManager().getUserByCardNumber(cardNo);
            if (u != null) {
                logger.debug("Using card without track markers");
            }
        }

        // Retry with the checksum after the last '=' removed
        if (u == null && cardNo.contains("=")) {
            int eqIndex = cardNo.lastIndexOf('=');
            if (eqIndex >= 0) {
                String cardWithoutChecksum =  cardNo.substring(0, eqIndex);

                // A number that starts with '=', such as "=56", leaves nothing before the checksum
                // and is not retried.
                if (StringUtils.isNotBlank(cardWithoutChecksum)) {
                    u = getUserManager().getUserByCardNumber(cardWithoutChecksum);
                    if (u != null) {
                        logger.debug("Using card with checksum removed");
                        // cardNo is only replaced when the shorter number finds a user. A failed
                        // retry leaves the earlier value unchanged.
                        cardNo = cardWithoutChecksum;
                    }
                }
            }
        }

        if (u == null) {
            return new CardAuthenticationResponse(
                    CardAuthenticationResponse.CardAuthenticationStatus.Fail, null);
        }

        // Without pinRequired any supplied PIN is ignored. With it, a user who has no stored PIN
        // can never log in by card.
        if (pinRequired) {
            String userPIN =
                u.getAttributes().getString(
                        "card-pin",
                        "");

            if (StringUtils.isBlank(userPIN)) {
                logger.debug("User does not have pin defined");
                return new CardAuthenticationResponse(
                        CardAuthenticationResponse.CardAuthenticationStatus.Fail, null);
            }

            if (!StringUtils.equals(userPIN, pin)) {
                logger.debug("Pin mismatch");
                return new CardAuthenticationResponse(
                        CardAuthenticationResponse.CardAuthenticationStatus.Fail, null);
            }
        }

        return new CardAuthenticationResponse(
                CardAuthenticationResponse.CardAuthenticationStatus.Success, u.getUserName());

    } // end authenticateUserWithCard

    @SuppressWarnings("deprecation")
    public AccessRightList getUserRights(
            String networkUsername) {

        AccessRightList rights = new AccessRightList();

        String userName =
                getUserManager().normaliseNetworkUsername(networkUsername);

        // Check to see if the user has privileged access.
        // The built-in admin user has all rights
        if (isBuiltInAdminUser(userName)) {

            rights.add(AccessRight.Administrator);
            rights.add(AccessRight.getAllAdminPermissions());
        } else {

            // Try get the user object. It might not exist if it is
            // a network user or card user that has not been added
            // to PaperCut as a "user" yet.
            User u = getUserManager().getUser(userName);

            if (u == null) {
                logger.debug("Unknown user: " + userName + " no rights.");
                // no point in checking for group rights
                // since the user has no account.
                return rights;
            }

            // Check to see if the user is a nominated admin user.
            if (isAdminUser(userName)) {
                rights.add(AccessRight.Administrator);

                String userRights =
                        u.getAttributes().getString("admin-access-rights", "");

                // A blank rights attribute means all admin permissions, not none.
                if (StringUtils.isBlank(userRights)) {
                    // if no access rights are explicitly defined
                    // assume the user has all rights
                    logger.debug("Assigning default admin rights to "
                            + "admin user: " + userName);
                    rights.add(AccessRight.getAllAdminPermissions());

                } else {
                    // add on the rights from user attribute.
                    // An invalid rights list is logged rather than
                    // passed on to the caller.
                    try {
                        rights.parseAndAdd(userRights);
                    } catch (IllegalArgumentException iae) {
                        logger.error("Invalid admin rights list: " + userRights);
                    }
                }
            } // end if isAdminUser

            // Check to see if the user is a member of
            // administrative groups.
            List<Group> userAdminGroups = getAdminGroups(u);

            // Membership in any admin group grants Administrator. The group's own rights string
            // adds only the specific permissions, which is why addAdminGroup does not store
            // Administrator.
            if (userAdminGroups.size() > 0) {
                rights.add(AccessRight.Administrator);

                // combine the rights from each group
                for (Group g : userAdminGroups) {
                    // as per user attribute rights, invalid
                    // rights lists are only logged
                    try {
                        rights.parseAndAdd(g.getAttributes().getLongString(
                                "admin-access-rights", ""));
                    } catch (IllegalArgumentException iae) {
                        logger.error("Invalid group admin rights.");
                    }
                }
            } // end if userAdminGroups.size() > 0

        } // end else (is not BuiltInAdminUser)

        // If the user is allowed, or is a release station manager then
        // grant the special "Allow close full screen release station"
        // access right.

        if (isReleaseStationManager(userName)) {
            rights.add(AccessRight.ReleaseStationManager);
        }

        // allow users with full-screen privilges the ability
        // to close full screen release
        if (rights.hasAccessRight(AccessRight.ReleaseStationManager)
                || canCloseFullScreenReleaseStation(userName)) {

            rights.add(AccessRight.ReleaseStationCloseFullScreen);
        }

        // If the user is a registered user then the default
        // "RegisteredUser" access right applies.
        if (isRegisteredUser(userName)) {
            rights.add(AccessRight.RegisteredUser);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("User: " + userName + " has rights: " + rights);
        }

        return rights;

    } // end getUserRights

    /**
     * Returns "" when there is no user or no limit. The first admin group, in sorted order, that
     * has the attribute wins. For a nominated or built-in admin, the user's own attribute then
     * replaces the group result even if it is unset.
     */
    public String getLimitAccessToGroup(User user) {
        String limitGroup = "";
        if (user == null) {
            return limitGroup;
        }

        // check the sorted admin groups first
        List<Group> adminGroups = this.getAdminGroups(user);
        Group.sortGroups(adminGroups);

        for (Group g : adminGroups) {
            String groupLimitGroup =
                    g.getAttributes().getString(
                            "admin-limit-user-access-to-group", null);

            if (groupLimitGroup != null) {
                // we only take the first match, so we'll break out
                // of the loop
                limitGroup = groupLimitGroup;
                break;
            }
        }

        // for an admin user the user's own setting replaces
        // the result from the groups
        if (this.isAdminUser(user.getUserName())) {
            limitGroup =
                    user.getAttributes().getString(
                            "admin-limit-user-access-to-group", null);
        }

        return limitGroup;
    } // getLimitAccessToGroup

    /**
     * Returns a comma-separated list of printer ids, or "" for no restriction. A blank value on
     * any of the user's admin groups, or on an admin user, lifts every restriction. Otherwise all
     * lists are combined: group "1,2" plus user "2, 3" gives the ids 1, 2 and 3 in no fixed order,
     * because a HashSet is used.
     */
    public String getLimitAccessToPrintersOrDevices(
            User user,
            String userAttribute,
            String groupAttribute) {

        if (user == null) {
            return "";
        }

        // It is possible for a group to grant access to a printer
        // while another group or the user grants access to other
        // printers. We use a set to consolidate both results
        Set<String> limitPrinters = new HashSet<String>();

        // check group first because user-limited printers should
        // not override group-limiting
        for (Group g : this.getAdminGroups(user)) {
            // if any of the user's groups have no restrictions on prnters
            // then the user will have no restrictions
            String groupLimitPrinters =
                    g.getAttributes().getLongString(groupAttribute, "");
            if (StringUtils.isBlank(groupLimitPrinters)) {
                return ""; // no printer restrictions
            } else if (StringUtils.startsWith(groupLimitPrinters, "group:")) {
                // if its a group:groupName result, then we unpack the printer
                // ids from the groupName
                String printerGroupName =
                        StringUtils.remove(groupLimitPrinters, "group:");
                for (Printer p : getPrintersInPrinterGroup(printerGroupName)) {
                    limitPrinters.add(Long.toString(p.getId()));
                }

            } else {
                // split up the "0,1,2"-style list into an array
                for (String lp : groupLimitPrinters.split("\\s*,\\s*")) {
                    limitPrinters.add(lp);
                }
            }
        }

        if (this.isAdminUser(user.getUserName())) {
            String userLimitPrinters =
                    user.getAttributes().getLongString(userAttribute, "");

            if (StringUtils.isBlank(userLimitPrinters)) {
                // if no printer limiting is specified, then the user is 
                // permitted to access all printers.
                return "";
            } else if (StringUtils.startsWith(userLimitPrinters, "group:")) {
                // if its a group:groupName result, then we unpack the
                // printer ids from the groupName
                String printerGroupName =
                        StringUtils.remove(userLimitPrinters, "group:");
                for (Printer p : getPrintersInPrinterGroup(printerGroupName)) {
                    limitPrinters.add(Long.toString(p.getId()));
                }

            } else {
                for (String lp : userLimitPrinters.split("\\s*,\\s*")) {
                    limitPrinters.add(lp);
                }
            }
        }

        // return the "0,1,2"-style list of integer printer ids
        String limitPrintersString =
                StringUtils.join(limitPrinters, ",");

        return limitPrintersString;
    } // end getLimitAccessToPrintersOrDevices

    private List<Printer> getPrintersInPrinterGroup(String printerGroupName) {
        PrinterFilter filter = new PrinterFilter();
        filter.setPrinterGroup(printerGroupName);
        // (Don't want to limit number returned.)
        List<Printer> printers =
                getPrinterManager().findPrinters(filter, null, true, -1, -1);

        return printers;
    }

    /**
     * Returns a list of groups that are defined as admin groups
     *
     * @return List of {@link biz.brarorex.pcng.domain.Group}s - an empty list if there are no
     *         admin groups.
     */
    public List<Group> getAdminGroups() {

        // Blank entries and names with no matching group are skipped, so an empty setting gives an
        // empty list rather than a list with one blank name.
        List<Group> adminGroups = new ArrayList<Group>();

        String adminGroupsCSV =
                getConfigManager().getLongString("auth.admin-groups", "");

        for (String g : adminGroupsCSV.split("\\s*,\\s*")) {
            if (!StringUtils.isBlank(g)) {
                Group group = getGroupManager().getGroup(g);
                if (group != null) {
                    adminGroups.add(group);
                }
            }
        }

        return adminGroups;
    } // end getAdminGroups



    /**
     * Returns a list of groups that are defined as admin groups
     * and for which the given user is a member.
     *
     * @return List of Groups - an empty list if there are no admin groups.
     */
    private List<Group> getAdminGroups(User user) {

        if (user == null) {
            return new ArrayList<Group>();
        }

        List<Group> adminGroups = getAdminGroups();
        List<Group> userGroups = user.getGroups();

        // Keeps only the admin groups found in the user's own group list, using the groups'
        // contains/equals.
        Iterator<Group> i = adminGroups.iterator();
        while (i.hasNext()) {
            if (!userGroups.contains(i.next())) {
                i.remove();
            }
        }

        return adminGroups;
    } // end getAdminGroups()

    /**
     * Returns the users nominated as admin users in the config.
     *
     * @return List of Users - an empty list if there are no admin users.
     */
    public List<User> getAdminUsers() {
        List<User> adminUsers = new ArrayList<User>();

        String adminUsersCSV =
                getConfigManager().getLongString("auth.admin-users", "");

        for (String u : adminUsersCSV.split("\\s*,\\s*")) {
            if (!StringUtils.isBlank(u)) {
                User user = getUserManager().getUser(u);
                if (user != null) {
                    adminUsers.add(user);
                }
            }
        }

        return adminUsers;
    }

    /**
     * Adds the user to the admin users list.
     * <p/>
     * IMPORTANT: new admins get ALL rights granted to them - if some
     * rights are to be merged in from groups etc, they need to do that
     * after this method is called.
     *
     * @param u - the User object that represents the new admin user
     */
    public synchronized void addAdminUser(User u) {
        List<User> adminUsers = getAdminUsers();

        // An existing admin is left untouched, so the existing rights are not reset to all rights.
        if (!adminUsers.contains(u)) {
            adminUsers.add(u);

            List<String> userNames = new ArrayList<String>();
            for (User user : adminUsers) {
                userNames.add(user.getUserName());
            }

            getConfigManager().setLongString("auth.admin-users",
                    StringUtils.join(userNames, ","));

            // by default, the user is granted all admin rights
            AccessRightList accessRightList = new AccessRightList();
            accessRightList.add(AccessRight.Administrator);
            accessRightList.add(AccessRight.getAllAdminPermissions());

            u.getAttributes().setString("admin-access-rights",
                    accessRightList.toSerializedString());

            getUserManager().saveUser(u);
        }
    } // end addAdminUser

    /**
     * Remove user from the list of admin users.
     *
     * @param u
     */
    public synchronized void removeAdminUser(User u) {
        List<User> adminUsers = getAdminUsers();

        if (adminUsers.contains(u)) {
            adminUsers.remove(u);

            List<String> userNames = new ArrayList<String>();
            for (User user : adminUsers) {
                userNames.add(user.getUserName());
            }

            getConfigManager().setString("auth.admin-users",
                    StringUtils.join(userNames, ","));

            u.getAttributes().setString("admin-access-rights", "");
            getUserManager().saveUser(u);
        }
    }

    /**
     * Add a new admin group to the list of admin groups.
     *
     * @param g
     */
    public synchronized void addAdminGroup(Group g) {
        List<Group> adminGroups = getAdminGroups();

        if (!adminGroups.contains(g)) {
            adminGroups.add(g);

            List<String> groupNames = new ArrayList<String>();
            for (Group group : adminGroups) {
                groupNames.add(group.getGroupName());
            }

            getConfigManager().setLongString("auth.admin-groups",
                    StringUtils.join(groupNames, ","));

            // by default, all rights are assigned to group admins
            AccessRightList accessRightList = new AccessRightList();
            // Administrator is left out because getUserRights adds it for any admin group member.
            accessRightList.add(AccessRight.getAllAdminPermissions());

            g.getAttributes().setLongString("admin-access-rights",
                    accessRightList.toSerializedString(), 255);

            getGroupManager().saveGroup(g);
        }
    } // end addAdminGroup(g)

    /**
     * Remove group from the list of admin groups.
     *
     * @param g
     */
    public synchronized void removeAdminGroup(Group g) {
        List<Group> adminGroups = getAdminGroups();

        if (adminGroups.contains(g)) {
            adminGroups.remove(g);

            List<String> groupNames = new ArrayList<String>();
            for (Group group : adminGroups) {
                groupNames.add(group.getGroupName());
            }

            getConfigManager().setString("auth.admin-groups",
                    StringUtils.join(groupNames, ","));

            g.getAttributes().setLongString("admin-access-rights", "", 255);

            getGroupManager().saveGroup(g);
        }
    } // end removeAdminGroup(g)

    /**
     * This method will check to see if the user is one
     * of the users in the admin user list, or the
     * built-in admin user.
     */
    private boolean isAdminUser(String userName) {

        //check to see if the user is one of the
        //authorized admin users
        String validUsers =
                getConfigManager().getString("auth.admin-users");

        if (isUserNameInCSVList(userName, validUsers)) {
            if (logger.isDebugEnabled()) {
                logger.debug(userName + " is a nominated admin user.");
            }
            return true;
        }

        // see if the user is the built-in admin user
        if (isBuiltInAdminUser(userName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(userName + " is the built-in admin user.");
            }
            return true;
        }
        return false;
    } // end isAdminUser

    public boolean isBuiltInAdminUser(String userName) {

        ServerConfig config = ServerConfig.getInstance();
        final String defaultAdminUser = config.getAdminUserName();

        // Always trim only for username
        if (defaultAdminUser.equalsIgnoreCase(StringUtils.trimToEmpty(userName))) {
            return true;
        }
        return false;
    }

    /**
     * Test the userName against the access right list defined
     * in CSV format in userList.
     *
     * @param testUserName
     * @param userList
     * @return true if the testUserName is in the userList CSV
     */
    private boolean isUserNameInCSVList(String testUserName, String userList) {
        // Matching is case-insensitive and ignores spaces around names and commas. For example
        // "Bob" matches " alice , bob ".
        userList = StringUtils.trimToEmpty(userList).toLowerCase();
        testUserName = StringUtils.trimToEmpty(testUserName).toLowerCase();

        String[] users = userList.split("\\s*,\\s*"); // could be one

        int i = 0;
        for (; i < users.length; ++i) {
            if (testUserName.equals(users[i])) return true;
        }
        return false;
    }

    /**
     * Checks whether user really is a registered user
     *
     * @param userName
     */
    private boolean isRegisteredUser(String userName) {
        // check if the user is a registered user (has a user entry)
        User u = getUserManager().getUser(userName);
        if (u == null) {
            return false;
        }

        return true;
    }

    /**
     * Checks to see if the given user name can close full screen
     * release stations
     *
     * @param userName
     * @return true if user is permitted, false if not
     */
    private boolean canCloseFullScreenReleaseStation(String userName) {
        String managers =
                getConfigManager().getString("release-station.can-close-full-screen");

        if (isUserNameInCSVList(userName, managers)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks to see if the given user name can manage release stations
     *
     * @param userName
     * @return true if user is permitted, false if not
     */
    private boolean isReleaseStationManager(String userName) {
        String managers =
                getConfigManager().getString("release-station.managers");

        return isUserNameInCSVList(userName, managers);
    }

    // Address authentication methods for server interfaces

    public AuthenticationResponse authenticateProviderAddress(String address) {

        String addresses =
                getConfigManager().getString("auth.providers.allowed-addresses");

        if (isLocalOrAnyAddressAllowed(address, addresses)) {
            return ALLOWED;
        }

        // The split array is rebuilt only when the configured string differs from the one cached
        // last time. A changed setting takes effect on the next call.
        String[] providerAllowedAddressesArray;
        synchronized (this) {
            if (_providerAllowedAddressesString == null
                    || _providerAllowedAddressesArray == null
                    || !addresses.equals(_providerAllowedAddressesString)) {

                _providerAllowedAddressesString = addresses;
                _providerAllowedAddressesArray = addresses.split("\\s*,\\s*");
            }
            providerAllowedAddressesArray = _providerAllowedAddressesArray;
        }

        if (IPAddressChecker.isAddressMatchInSet(
                address,
                providerAllowedAddressesArray)) {
            return ALLOWED;
        } else {
            return new AuthenticationResponse(false,
                    "Address not in allowed range");
        }
    } // end authenticateProviderAddress

    public AuthenticationResponse authenticateAdminAddress(String address) {

        String addresses =
                getConfigManager().getString("auth.admin.allowed-addresses");

        if (isLocalOrAnyAddressAllowed(address, addresses)) {
            return ALLOWED;
        }

        // Unlike the other interfaces, the admin list is split on every call and not cached.
        String[] adminAllowedAddressesArray =
                addresses.split("\\s*,\\s*");

        if (IPAddressChecker.isAddressMatchInSet(
                address,
                adminAllowedAddressesArray)) {
            return ALLOWED;
        } else {
            return new AuthenticationResponse(
                    false,
                    "Address not in allowed range");
        }
    } // end authenticateAdminAddress

    public AuthenticationResponse authenticateWebServicesApiAddress(
            String address) {

        String addresses =
                getConfigManager().getString("auth.webservices.allowed-addresses");

        if (isLocalOrAnyAddressAllowed(address, addresses)) {
            return ALLOWED;
        }

        if (_webServicesAllowedAddressesString == null
                || _webServicesAllowedAddressesArray == null
                || !addresses.equals(_webServicesAllowedAddressesString)) {

            _webServicesAllowedAddressesString = addresses;
            _webServicesAllowedAddressesArray =
                    addresses.split("\\s*,\\s*");
        }

        if (IPAddressChecker.isAddressMatchInSet(
                address,
                _webServicesAllowedAddressesArray)) {
            return ALLOWED;
        } else {
            return new AuthenticationResponse(false,
                    "Address not in allowed range");
        }
    } // end authenticateWebServicesApiAddress

    public AuthenticationResponse authenticateAccountApiAddress(String address) {

        boolean enabled =
            getConfigManager().getBoolean("auth.account-api.enabled");

        if (!enabled) {
            return new AuthenticationResponse(false,
                   "Account server not enabled");
        }

        String addresses =
                getConfigManager().getString("auth.account-api.allowed-addresses");

        if (isLocalOrAnyAddressAllowed(address, addresses)) {
            return ALLOWED;
        }

        if (_accountApiAllowedAddressesString == null
                || _accountApiAllowedAddressesArray == null
                || !addresses.equals(_accountApiAllowedAddressesString)) {

            _accountApiAllowedAddressesString = addresses;
            _accountApiAllowedAddressesArray =
                    addresses.split("\\s*,\\s*");
        }

        if (IPAddressChecker.isAddressMatchInSet(
                address,
                _accountApiAllowedAddressesArray)) {
            return ALLOWED;
        } else {
            return new AuthenticationResponse(false,
                    "Address not in allowed range");
        }
    } // end authenticateAccountApiAddress

    public AuthenticationResponse authenticateReleaseStationAddress(
            String address) {

        String addresses =
                getConfigManager().getString("auth.release-station.allowed-addresses");

        if (isLocalOrAnyAddressAllowed(address, addresses)) {
            return ALLOWED;
        }

        if (_releaseStationAllowedAddressesString == null
                || _releaseStationAllowedAddressesArray == null
                || !addresses.equals(_releaseStationAllowedAddressesString)) {

            _releaseStationAllowedAddressesString = addresses;
            _releaseStationAllowedAddressesArray =
                    addresses.split("\\s*,\\s*");
        }

        if (IPAddressChecker.isAddressMatchInSet(
                address,
                _releaseStationAllowedAddressesArray)) {
            return ALLOWED;
        } else {
            return new AuthenticationResponse(false,
                    "Address not in allowed range");
        }
    } // end authenticateReleaseStationAddress

    /**
     * Determines if the address is allowed to connect
     * to the net-provider.
     *
     * @return AuthenticationResponse.isValid() is true if address is OK
     * false if not, AuthenticationResponse.getError() describes error condition.
     */
    public AuthenticationResponse authenticateNetProviderAddress(
            String address) {

        String addresses =
                getConfigManager().getString("auth.net-provider.allowed-addresses");

        if (isLocalOrAnyAddressAllowed(address, addresses)) {
            return ALLOWED;
        }

        if (_netProviderAllowedAddressesString == null
                || _netProviderAllowedAddressesArray == null
                || !addresses.equals(_netProviderAllowedAddressesString)) {

            _netProviderAllowedAddressesString = addresses;
            _netProviderAllowedAddressesArray =
                    addresses.split("\\s*,\\s*");
        }

        if (IPAddressChecker.isAddressMatchInSet(
                address,
                _netProviderAllowedAddressesArray)) {
            return ALLOWED;
        } else {
            return new AuthenticationResponse(false,
                    "Address not in allowed range");
        }
    } // end authenticateNetProviderAddress

    /**
     * True when the setting is blank or exactly "*", which means any address. Otherwise it is true
     * only for a loopback address. "*" inside a longer list is not treated as open here.
     */
    private boolean isLocalOrAnyAddressAllowed(
            String address, String allowedAddresses) {

        if (StringUtils.isBlank(allowedAddresses)
                || allowedAddresses.equals("*")) {
            // Do not do further checks if open for public access
            return true;
        }

        // Loopback addresses are always allowed
        try {
            // getByName may do a DNS lookup when given a host name. A name that cannot be resolved
            // counts as not local, and the range check still runs.
            if (InetAddress.getByName(address).isLoopbackAddress()) {
                return true;
            } else {
                return false;
            }
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Determines if the address is allowed to connect
     * as a client.
     *
     * @return AuthenticationResponse.isValid() is true if address is OK
     * false if not, AuthenticationResponse.getError() describes error condition.
     */
    public AuthenticationResponse authenticateClientAddress(
            String address) {

        String addresses =
                getConfigManager().getString("auth.clients.allowed-addresses");

        if (isLocalOrAnyAddressAllowed(address, addresses)) {
            return ALLOWED;
        }

        if (_clientsAllowedAddressesString == null
                || _clientsAllowedAddressesArray == null
                || !addresses.equals(_clientsAllowedAddressesString)) {

            _clientsAllowedAddressesString = addresses;
            _clientsAllowedAddressesArray =
                    addresses.split("\\s*,\\s*");
        }

        if (IPAddressChecker.isAddressMatchInSet(
                address,
                _clientsAllowedAddressesArray)) {
            return ALLOWED;
        } else {
            return new AuthenticationResponse(false,
                    "Address not in allowed range");
        }
    } // end authenticateClientAddress

    private UserAuthenticationResponse validDefaultAdminUser(
            final String userName,
            final String password) {

        // Check against the built-in admin credentials
        ServerConfig config = ServerConfig.getInstance();

        if (config.isValidAdminPassword(userName, password)) {
            return UserAuthenticationResponse.success(userName);
        } else {
            // The empty message is never shown, because the caller only checks isValid and moves
            // on to other methods.
            return UserAuthenticationResponse.fail("");
        }
    }

    public void addAccessRightToAdminUser(String userName, AccessRight accessRight) {

        if (isAdminUser(userName)) {
            // The built-in admin already holds every right through getUserRights, so nothing is
            // added for that name.
            AccessRightList rights = getUserRights(userName);
            if (!rights.hasAccessRight(accessRight)) {
                User user = getUserManager().getUser(userName);
                if (user != null) {
                    String userRights = user.getAttributes().getString("admin-access-rights", "");
                    // The right is appended to the comma-separated attribute. For example "A"
                    // becomes "A,B". A blank attribute becomes just the new right.
                    if (StringUtils.isBlank(userRights)) {
                        user.getAttributes().setString("admin-access-rights", accessRight.toString());
                    } else {
                        user.getAttributes().setString("admin-access-rights", userRights + "," + accessRight.toString());
                    }
                }
            }
        }
    }

    /**
     * @return the configManager
     */
    public ConfigManager getConfigManager() {
        return _configManager;
    }

    /**
     * @param configManager the configManager to set
     */
    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    /**
     * @return the groupManager
     */
    public GroupManager getGroupManager() {
        return _groupManager;
    }

    /**
     * @param groupManager the groupManager to set
     */
    public void setGroupManager(GroupManager groupManager) {
        this._groupManager = groupManager;
    }

    /**
     * @return the userManager
     */
    public UserManager getUserManager() {
        return _userManager;
    }

    /**
     * @param userManager the userManager to set
     */
    public void setUserManager(UserManager userManager) {
        this._userManager = userManager;
    }

    public UserDirectoryFactory getUserDirectoryFactory() {
        return _userDirectoryFactory;
    }

    public void setUserDirectoryFactory(UserDirectoryFactory userDirectoryFactory) {
        this._userDirectoryFactory = userDirectoryFactory;
    }

    /**
     * @param printerManager the printerManager to set
     */
    public void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    /**
     * @return the printerManager
     */
    public PrinterManager getPrinterManager() {
        return _printerManager;
    }

}
