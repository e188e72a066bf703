package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;

import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Manage the authentication functions for the system.
 *
 */
public interface AuthenticationManager
{

    /**
     * Text prefix "group:". A limit value that begins with it is read by callers as a group of
     * printers, not a single printer.
     */
    public static final String ADMIN_LIMIT_PRINTER_ACCESS_PRINTER_GROUP_PREFIX = "group:";

    /**
     * Result of a card login. A successful result always carries a non-blank username; a failed
     * one may carry any username, null included.
     */
    public static class CardAuthenticationResponse
    {
        public static enum CardAuthenticationStatus
        {
            Success, Fail
        };

        private final CardAuthenticationStatus _status;
        private final String _username;

        public CardAuthenticationResponse(CardAuthenticationStatus status, String username)
        {
            // A null status throws NullPointerException here, so getStatus never returns null.
            Preconditions.checkNotNull(status);
            // Only Success is checked. A null or blank username throws IllegalArgumentException
            // for Success and is accepted for Fail.
            Preconditions.checkArgument(status != CardAuthenticationStatus.Success || StringUtils.isNotBlank(username),
                    "Success must have valid username");

            _status = status;
            _username = username;
        }

        public boolean isSuccess()
        {
            // Identity comparison works because each enum constant exists exactly once.
            return _status == CardAuthenticationStatus.Success;
        }

        public CardAuthenticationStatus getStatus()
        {
            return _status;
        }

        public String getUsername()
        {
            return _username;
        }
    }

    /**
     * Authenticate the given shared secret. This check should be performed before any
     * remote calls are allowed to proceed.
     *
     * @param sharedSecret the value to compare against the system shared secret string
     * @return the result of the authentication
     */
    AuthenticationResponse authenticateSharedSecret(String sharedSecret);

    UserAuthenticationResponse authenticateUser(String username, String password);

    /**
     * The result's username is the one to trust after a card swipe. Use getUsername only after
     * isSuccess, since a Fail may hold null.
     */
    CardAuthenticationResponse authenticateUserWithCard(
            String cardNumber, String machineName, boolean allowSwipeAndGo, String defaultAccountLookupName);

    AccessRightList getUserRights(final String username);

    boolean isBuiltInAdminUser(String inputUsername);

    /**
     * Get the group that a user should be limited to for print jobs.
     *
     * @param user user to lookup
     * @return group name
     */
    String getLimitAccessToGroup(User user);

    String getLimitAccessToPrintersOrDevices(User inputUser, String additionalRequiredAccessRight,
                                             String printerNameOrIpOrMac);

    List<Group> getAdminGroups();

    List<User> getAdminUsers();

    void addAdminUser(User adminUser);

    void removeAdminUser(User adminUser);

    void addAdminGroup(Group adminGroup);

    void removeAdminGroup(Group adminGroup);

    AuthenticationResponse authenticateProviderAddress(String machineOrIP);

    AuthenticationResponse authenticateAdminAddress(String ipAddress);

    AuthenticationResponse authenticateWebServicesApiAddress(String ipAddress);

    AuthenticationResponse authenticateAccountApiAddress(String ipAddress);

    /**
     * Authenticate the incoming client address.
     *
     * @param machineOrIP either the clients IP or machine name
     */
    AuthenticationResponse authenticateClientAddress(String machineOrIP);

    AuthenticationResponse authenticateReleaseStationAddress(String ipAddress);

    AuthenticationResponse authenticateNetProviderAddress(String inputIPAddress);

    void addAccessRightToAdminUser(String username, AccessRight adminRight);

}
