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

/**
 * This manager exposes methods that perform various user based activities such as login
 * credentials, access privilege resolution etc.
 *
 */
public interface AuthenticationManager {
  /**
   * Marks an entry in an admin's printer access limit as a printer group rather than a single
   * printer.
   */
  String ADMIN_LIMIT_PRINTER_ACCESS_PRINTER_GROUP_PREFIX = "group:";

  /**
   * Authenticates the shared secret. Exposed for devices that register and then use this shared secret to talk with the server.
   * This is not authentication as a user. This is registration access E.g. putPrinter, putDevice
   */
  public AuthenticationResponse authenticateSharedSecret(String credentialsAsProvided);

  /**
   * Authenticates the username and password string provided.
   * See {@link #authenticateUser(String, String, boolean)}.
   */
  public UserAuthenticationResponse authenticateUser(@Nullable String userNameOrAliasAsProvided, @Nullable String passwordAsProvided);

  /**
   * <p>
   * Authenticates the username and password</p>
   *
   * @param userNameOrAliasAsProvided may be null but usually won't be
   * @param passwordAsProvided        may be null if there is no password set for this user (but there may be an PIN)
   * @param resolveAlias              when true, indicates that a user alias should be resolved.
   *
   */
  public UserAuthenticationResponse authenticateUser(@Nullable String userNameOrAliasAsProvided, @Nullable String passwordAsProvided, boolean resolveAlias);

  /**
   * <p>
   * Authenticates the username and password OR PIN. Do not allow a null userNameAsProvided.</p>
   *
   * @param userNameAsProvided    should never be null
   * @param passwordOrPinProvided the password or PIN number as provided by the user
   *
   */
  public UserAuthenticationResponse authenticateUserUsingPasswordOrPin(@Nullable String userNameAsProvided, @Nullable String passwordOrPinProvided);

  /**
   * <p>
   * Authenticates the username and password. If this was successful it will also find additional details
   * matching the usernameOrAlias</p>
   *
   * @param userNameOrAliasAsProvided    may be null but usually won't be
   * @param passwordAsProvided           may be null if there is no password set for this user (but there may be an PIN)
   *
   * @return a non null Response (only isAuthenticated() == true if authenticated)
   */
  public UserDetailsAuthenticationResponse authenticateUserWithDetails(@Nullable String userNameOrAliasAsProvided,@Nullable String passwordAsProvided);

  /**
   * <p>
   * Authenticates a card number and PIN for a user. This can never be used to authenticate as an admin. The card number
   * is tested to validate the number length against the card type of the card in the table. The result is a User object
   * containing access rights etc but not containing effectiveAdminAccessRight or effectiveEventAccessRight which must
   * be determined by the calling context.<p>
   *
   * @param cardNumberAsProvided  the card number or PIN
   * @param pinAsProvided         the PIN or card number
   * @param resolveAlias          if true then resolve alias to user account
   * @return CardAuthenticationResponse
   */
  public CardAuthenticationResponse authenticateUserWithCard(@Nullable String cardNumberAsProvided, @Nullable String pinAsProvided, boolean resolveAlias, String uiAccessingAddress);



  /**
   * <p>
   * Return a list of access rights for a local user or alias. Groups are not considered here.</p>
   *
   * @param usernameOrAlias a username or user alias
   *
   */
  public AccessRightList getUserRights(String usernameOrAlias);

  /**
   * <p>
   * Return a list of groups that a username or alias resolves to.</p>
   *
   * @param usernameOrAlias a username or alias
   *
   * @return a non-null set of group names (not including the con prefix) or empty if the resolved user is not a member of any groups
   */
  public Set<String> getUserGroups(String usernameOrAlias);



  /**
   * <p>
   * Is the resolved user a user that should have built in access to everything (essentially an Admin user)? System caches this list but
   * generally security, domain or application admins belong to this group.</p>
   *
   * @return true if the user belongs to the super administrator groups or is configured directly as an admin user in the system, false otherwise
   */
  public boolean isBuiltInAdminUser(@Nullable String usernameOrAlias);

  /**
   * <p>
   * Get a list of groups that the usernameOrAlias is allowed access too via secondary admin group membership limitations. When this list is null then access is not limited and when
   * not null access is limited to just these groups.</p>
   */
  public Set<String> getLimitAccessToGroups(@Nullable User user);

  /**
   * <p>
   * Get a list of printer and device names that the usernameOrAlias is allowed access to via secondary admin ACL limitations. When this list is null then access is not limited and when
   * not null access is limited to just these printers and devices.</p>
   *
   * @param user                   the user for which we are localizing access rights limitations
   * @param printerGroupsOrPrinter the printer groups or printers the access is limited to
   * @param deviceGroupsOrDevices  the device groups or devices the access is limited to
   * @return allowed printer and device names or null if not limited
   */
  @Nullable
  public Set<String> getLimitAccessToPrintersOrDevices(User user,String printerGroupsOrPrinter,  String deviceGroupsOrDevices);

  /**
   * Admin rights come from both groups and individual users. Users are added as objects but
   * removed by id.
   */
  public List<Group> getAdminGroups();

  public List<User> getAdminUsers();

  public List<String> getAdminUserNames();

  public void renameAdminInList(User userToRenameOldNewName, String userName);

  public void addAdminUser(User adminUser);

  public void removeAdminUser(long adminUserId);

  public void addAdminGroup(Group adminGroup);

  public void removeAdminGroup(Group adminGroup);

  /**
   * Provider register its address here and get validated. If not provider 503 exception response. (notAuthenticated) to prevent provide running while on a standby node. This is super strict
   * such that provider must posts its address here before it gets a valid token on which to access it data or make puts etc.
   */
  public AuthenticationResponse authenticateProviderAddress(String clientAddress);

  /**
   * This is used by the administrative REST API to validate a user. This is separated from the same user login-redirect SAML type validation.
   */
  public String resolveUser(String basicAuthUsernameOrAlias);

  public AuthenticationResponse authenticateAdminAddress(String address);

  public AuthenticationResponse authenticateWebServicesApiAddress(String address);

  public AuthenticationResponse authenticateAccountApiAddress(String address);

  public AuthenticationResponse authenticateClientAddress(String address);

  public AuthenticationResponse authenticateReleaseStationAddress(String address);

  public AuthenticationResponse authenticateDeviceAddress(String address);

  public AuthenticationResponse authenticateSiteServerAddress(String address);

  public AuthenticationResponse authenticateNetProviderAddress(String address);

  public void addAccessRightToAdminUser(String username, AccessRight accessRight);

  /**
   * Read access also depends on the login type, which the write access checks below do not take.
   */
  boolean userHasReadAccessToUser(LoginType loginType, String userName, String otherUserNameOrAlias);

  /**
   * Same check for users already loaded, skipping name or alias resolution.
   */
  boolean userHasReadAccessToUser(LoginType loginType, User user, User otherUser);

  /**
   * Write access overloads take either a name or alias for the other user, or loaded User objects.
   */
  public boolean userHasWriteAccessToUser(String userName, String otherUserNameOrAlias);

  public boolean userHasWriteAccessToUser(User user, User otherUser);

  /**
   * <p>
   * Determines if the <code>admin</code> user credentials are valid or not.</p>
   *
   * <p>
   * The <code>admin</code> user is a built-in super-user account that <strong>also</strong> happens to be conceptually the
   * sole member of the <code>"System Administrators"</code> group.</p>
   *
   * <p>
   * This is a hard-coded user so we allow authentication to proceed with a local authenticator which is allowed to be empty.
   * In addition we have to exclude the case where someone makes another user called admin and changes their name to admin. So
   * has to be the local <code>admin</code> account and if they are authenticating against a local NPS. If they have edited/changed
   * anything about admin then they get puked and need to enter a legit admin account.</p>
   *
   * @param adminUserName the name of the admin user, this should always be the static value <code>"admin"</code>
   */
  public boolean authenticateBuiltInAdmin(final String adminUserName, final String passwordAsProvided);

  /**
   * <p>
   * Determines if the <code>admin</code> user credentials are valid or not.</p>
   *
   * <p>
   * The <code>admin</code> user is a built-in super-user account that <strong>also</strong> happens to be conceptually the
   * sole member of the <code>"System Administrators"</code> group.</p>
   *
   * <p>
   * This is a hard-coded user so we allow authentication to proceed with a local authenticator which is allowed to be empty.
   * In addition we have to exclude the case where someone makes another user called admin and changes their name to admin. So
   * has to be the local <code>admin</code> account and if they are authenticating against a local NPS. If they have edited/changed
   * anything about admin then they get puked and need to enter a legit admin account.</p>
   *
   * @param adminUserName the name of the admin user, this should always be the static value <code>"admin"</code>
   * @param resolveAlias  if true then resolve an alias
   */
  public boolean authenticateBuiltInAdmin(final String adminUserName, final String passwordAsProvided, final boolean resolveAlias);

  /**
   * Authenticate a user via a token in a Oauth2 auth flow using the "Authorization Code" or its id token.
   *
   * @param idTokenOAuth2Code    the id token from the oauth2 authorization code flow
   * @param clientIpAddress      the client ip address
   * @param preferredOAuth2Flow when a flow is configured more than once, this flow is preferred (in the
   *                             case of duplicates)
   */
  public OAuth2AuthenticationResponse authenticateOAuth2UserIDToken(String idTokenOAuth2Code, String clientIpAddress, OAuth2Flow preferredOAuth2Flow);

  /**
   * Authorization code counterpart of the ID token method above. preferredOAuth2Flow breaks ties
   * when a flow is configured more than once.
   */
  public OAuth2AuthenticationResponse authenticateOAuth2UserAuthCode(String authToken, String clientIpAddress, OAuth2Flow preferredOAuth2Flow);

  /**
   * Gets the limit access to shared accounts, for a user.
   *
   * @param user target {@link User}
   *
   * @return <code>{@link Optional#empty()}</code> if the user does not have access limited, an empty set if the user
   * has limited access to shares and has no shares as well as a populated list if the user has limited access and limited shares
   */
  public Optional<Set<Long>> getLimitAccessToSharedAccounts(User user);

  /**
   * Returns valid Basic User object. We tend to resolve users in the user directory.
   */
  public Optional<BasicUserDetails> resolveExternalUser(String usernameOrAliasOrEmail);

  /**
   * Resolves a user name from a username, alias or email. See also resolveExternalUser(), which
   * provides more content about the user than the resolved name.
   */
  public Optional<String> resolveUserWithAliasOrEmail(String usernameOrAliasOrEmail);

  /* A cache of domain user names, if present attempt to validate against users local user directory. Not applicable to sync source users, use local only for this. */
  public Optional<String> resolveUserUsingUserDirectory(String resolvedUsername);

  /**
   * Result of a card login. Success always has a non-blank username, Fail never has one, and the
   * error is never null.
   */
  static class CardAuthenticationResponse {
    public enum CardAuthenticationStatus {Success, Fail}

    private final CardAuthenticationStatus status;
    @Nullable
    private final String username;
    /**
     * Not nullable, because the constructor turns a null error into an empty string.
     */
    private final String error;

    /**
     * A blank or null username makes this throw IllegalArgumentException instead of building a
     * success.
     */
    public static CardAuthenticationResponse success(final String username) {
      return new CardAuthenticationResponse(CardAuthenticationStatus.Success, username, null);
    }

    /**
     * fail(null) is equivalent to fail(), and both end with an empty error.
     */
    public static CardAuthenticationResponse fail(@Nullable final String error) {
      return new CardAuthenticationResponse(CardAuthenticationStatus.Fail, null, error);
    }

    public static CardAuthenticationResponse fail() {
      return new CardAuthenticationResponse(CardAuthenticationStatus.Fail, null, null);
    }

    /**
     * Private so every instance comes from the factories, which fix the username for each status.
     */
    private CardAuthenticationResponse(final CardAuthenticationStatus status, @Nullable final String username, @Nullable final String error) {
      Preconditions.checkNotNull(status);
      Preconditions.checkArgument(status != CardAuthenticationStatus.Success || StringUtils.isNotBlank(username), "Success must have valid username");
      this.status = status;
      this.username = username;
      // Trimmed, so " Invalid PIN " becomes "Invalid PIN" and null becomes "".
      this.error = StringUtils.trimToEmpty(error);
    }

    public boolean isSuccess() {
      return status == CardAuthenticationStatus.Success;
    }

    public CardAuthenticationStatus getStatus() {
      return status;
    }

    @Nullable
    public String getUsername() {
      // Always null for a failed response.
      return username;
    }

    public String getError() {
      // Empty, never null, when no error was given.
      return error;
    }
  }
}
