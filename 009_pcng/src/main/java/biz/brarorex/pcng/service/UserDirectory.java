package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.BasicUserDetails;

import java.util.List;

/**
 * The general interface that offers features to work with users within the
 * system. Typically this is wired to an underlying user directory,
 * but may also work with a backing database.
 * <p/>
 * The data returned by this interface should be assumed to be out of date
 * WRT the source of truth that it represents.  Users and groups can be added,
 * updated or removed at any time.  If you need up-to-date data, query this
 * interface when it is required.
 */
public interface UserDirectory
{
	/**
	 * Gets a list of all users. If no users exist, an empty list is returned.
	 *
	 * @return The list of users.
	 */
	public List<BasicUserDetails> getAllUsers();

	/**
	 * Gets a list of all known group names.
	 *
	 * @return The group names.
	 */
	public List<String> getAllGroupNames();

	/**
	 * Gets an alphabetical list of users from the specified group, or empty if
	 * none were found with the specified group.
	 *
	 * @param groupName The group name to get members for.
	 *
	 * @return The list of user names.
	 */
	public List<String> getGroupMemberUserNames(String groupName);

	/**
	 * Gets an alphabetical list of users from the specified group, or empty if
	 * none were found with the specified group.
	 *
	 * @param groupName The group name to get members for.
	 *
	 * @return The list of user details.
	 */
	public List<BasicUserDetails> getGroupMembers(final String groupName);

	/**
	 * Looks for the specified user. Provides a basic details lookup for the
	 * requested user.
	 *
	 * @param userName The name of the user to look for.
	 *
	 * @return The user's details, otherwise {@code null} if one could not be
	 * found.
	 */
	public BasicUserDetails getUserDetails(String userName);

	/**
	 * Checks to see if the specified user is a member of the specified group.
	 *
	 * @param userName the user name to check.
	 * @param groupName the group name to check.
	 *
	 * @return {@code true} if the specified user is a member of the group, otherwise
	 *        {@code false} if they are not.
	 */
	public boolean isUserInGroup( final String userName, final String groupName );

	/**
	 * Checks to see if a user directory is valid, while parameters are still
	 * unsaved.
	 *
	 * @param userSourceType The user source type.
	 * @return The success of creating a valid (e.g. reachable) specified user directory.
	 */
	boolean isUserSourceValid(final OptionsUserSourceType userSourceType);

	/**
	 * Attempts to authenticate the specified credentials against the user
	 * directory.
	 *
	 * @param userName The username to authenticate.
	 * @param password The password to authenticate.
	 *
	 * @return The authentication response.
	 */
	public UserAuthenticationResponse authenticateUser(String userName, String password);
}
