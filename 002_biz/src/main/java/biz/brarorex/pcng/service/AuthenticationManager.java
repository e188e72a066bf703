package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.oauth2.OAuth2AuthenticationResponse;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.web.LoginType;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public interface AuthenticationManager
{
    /**
     * Constant value "group:", used as a prefix in admin printer access limits.
     */
    static final String ADMIN_LIMIT_PRINTER_ACCESS_PRINTER_GROUP_PREFIX = "group:";
    
    /**
     * Immutable card login result. A success always carries a non-blank username, a failure always
     * has a null username, and the error is never null.
     */
    public static class CardAuthenticationResponse
    {
        public static enum CardAuthenticationStatus
        {
            Success, Fail
        }

        private final CardAuthenticationStatus status;
        private final @Nullable
        String username;
        private final String error;

        /**
         * Throws IllegalArgumentException if the username is null or blank.
         */
        public static CardAuthenticationResponse success (String username)
        {
            return new CardAuthenticationResponse(CardAuthenticationStatus.Success, username, null);
        }

        /**
         * A null error becomes "".
         */
        public static CardAuthenticationResponse fail (@Nullable String error)
        {
            return new CardAuthenticationResponse(CardAuthenticationStatus.Fail, null, error);
        }

        public static CardAuthenticationResponse fail ()
        {
            return new CardAuthenticationResponse(CardAuthenticationStatus.Fail, null, null);
        }

        private CardAuthenticationResponse (final CardAuthenticationStatus status, final @Nullable
                                            String username, final @Nullable
                                                    String error)
        {
            Preconditions.checkNotNull(status);
            // Blocks a success that has no usable username, so callers can rely on getUsername
            // when isSuccess is true.
            Preconditions.checkArgument((status != CardAuthenticationStatus.Success)
                                        || StringUtils.isNotBlank(username), "Success must have valid username");

            this.status = status;
            this.username = username;
            // Trimmed so that, for example, null gives "" and " bad card " gives "bad card".
            this.error = StringUtils.trimToEmpty(error);
        }

        public boolean isSuccess ()
        {
            return status == CardAuthenticationStatus.Success;
        }

        public CardAuthenticationStatus getStatus ()
        {
            return status;
        }

        public @Nullable
        String getUsername ()
        {
            return username;
        }

        public String getError ()
        {
            return error;
        }
    }

    public abstract AuthenticationResponse authenticateSharedSecret (String source);

    public abstract UserAuthenticationResponse authenticateUser (@Nullable String userName,
                                                                 @Nullable String password);

    public abstract UserAuthenticationResponse authenticateUserUsingPasswordOrPin (@Nullable String userName,
                                                                                   @Nullable String passOrPin);

    /**
     * Authenticates a user and returns the user's details.
     *
     * @param userName user's name.
     * @param password user's password.
     * @return the authentication response including the user's details.
     */
    public abstract UserDetailsAuthenticationResponse authenticateUserWithDetails (@Nullable String userName,
                                                                                   @Nullable String password);

    public abstract CardAuthenticationResponse authenticateUserWithCard (@Nullable String cardId, @Nullable String source,
                                                                         boolean tapIn, String verifiedFromBestCopyMechanism);

    public abstract AccessRightList getUserRights (String userName);

    public abstract Set<String> getUserGroups (final String userName);

    /**
     * Accepts a null user name.
     */
    public boolean isBuiltInAdminUser (@Nullable String userName);

    /**
     * Get the set of group names that this user has limited access to.
     *
     * @param user may be null
     */
    public Set<String> getLimitAccessToGroups (final @Nullable
                                               User user);

    /**
     * Gets the printer and device names that the user's access is limited to.
     *
     * @return null means access to all printers and devices.
     */
    public @Nullable
    Set<String> getLimitAccessToPrintersOrDevices (User user,
                                                   String operatorProviderConnectorType,
                                                   String operatorProviderIdentifier);

    public abstract List<Group> getAdminGroups ();

    public abstract List<User> getAdminUsers ();

    public abstract List<String> getAdminUserNames ();

    public abstract void renameAdminInList (User user, String newName);

    public abstract void addAdminUser (final User adminUser);

    /**
     * Removes by versioned id rather than by User, unlike addAdminUser.
     */
    public abstract void removeAdminUser (final long versionedId);

    public abstract void addAdminGroup (final Group adminGroup);

    public abstract void removeAdminGroup (final Group adminGroup);

    public abstract AuthenticationResponse authenticateProviderAddress (final String ip);

    /**
     *  Resolves the given name to a user name.
     *  
     *  @param name the name to resolve.
     *   
     *  @return the resolved user name.
     * */
    public abstract String resolveUser (final String name);

    public abstract AuthenticationResponse authenticateAdminAddress (final String ip);

    public abstract AuthenticationResponse authenticateWebServicesApiAddress (final String ip);

    public abstract AuthenticationResponse authenticateAccountApiAddress (final String ip);

    public abstract AuthenticationResponse authenticateClientAddress (final String ip);

    public abstract AuthenticationResponse authenticateReleaseStationAddress (final String ip);

    public abstract AuthenticationResponse authenticateDeviceAddress (final String ip);

    /**
     * Takes a host instead of an IP address, unlike the other address checks.
     */
    public abstract AuthenticationResponse authenticateSiteServerAddress (final String host);

    public abstract void addAccessRightToAdminUser (final String userName, final AccessRight accessRight);

    /**
     * Return whether the given user has read access to the other user.
     *
     * @param loginType eg admin or web portal
     * @param userName  the user to test as
     * @param otherUserName  the user to see if `userName` has read access to
     */
    public abstract boolean userHasReadAccessToUser (LoginType loginType, final String userName, final String otherUserName);

    /**
     * Overload taking User objects instead of names.
     */
    public abstract boolean userHasReadAccessToUser (LoginType loginType, final User user, final User otherUser);

    public abstract boolean userHasWriteAccessToUser (final String userName, final String otherUserName);

    public abstract boolean userHasWriteAccessToUser (final User user, final User otherUser);
    
    /**
     * Test if the provided username and password are valid for the PaperCut NG 
     * BuiltIn Admin User.
     * @return true if successful
     */
    public abstract boolean authenticateBuiltInAdmin (String username, String password);

    /**
     * Returns an OAuth2AuthenticationResponse
     */
    public abstract OAuth2AuthenticationResponse authenticateOAuth2UserIDToken(String userId, String source, OAuth2Flow oAuth2Flow);

    /**
     * Counterpart of authenticateOAuth2UserIDToken that takes a code instead of a user ID token.
     */
    public abstract OAuth2AuthenticationResponse authenticateOAuth2UserAuthCode(String code, String source, OAuth2Flow oAuth2Flow);
    
    /**
     * Test if the provided username and password are valid for the PaperCut NG 
     * BuiltIn Admin User. 
     * @param username
     * @param password
     * @param wipePassword true if the password in memory should be wiped after a successful check
     * @return true if successful
     */
    public abstract boolean authenticateBuiltInAdmin (String username, String password, boolean wipePassword);

        /**
         * Gets the ids of the shared accounts the user's access is limited to, if any.
         */
        Optional<Set<Long>> getLimitAccessToSharedAccounts(final User user);
    /**
     * Returns an Optional rather than null.
     */
    public abstract Optional<BasicUserDetails> resolveExternalUser (final String name);

    /**
     * Resolves the user alias or email to a user identifier IF it matches an existing users
     * alias, email from database / LDAP
     *
     * @param aliasOrEmail email or alias of user as entered by AuthenticationProvider
     * @return the username as stored in the database
     */
    public abstract Optional<String> resolveUserWithAliasOrEmail (final String aliasOrEmail);
}
