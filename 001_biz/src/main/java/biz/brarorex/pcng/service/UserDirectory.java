package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.BasicUserNameFromDir;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Access data from a user directory source.  Also performs user
 * authentication.
 *
 */
public interface UserDirectory {

  /**
   * Fetch a list of all directory users.
   *
   * @return list of basic user details.
   */
  List<BasicUserDetailsFromDir> getAllUsers();

  /**
   * Fetch a list of all groups within the user source directory.
   *
   * @return list of group names (may be empty).
   */
  List<String> getAllGroupNames();

  /**
   * Fetch the names of users belonging to a given directory group.
   *
   * @param groupName name of group to query
   * @return list of user names (may be empty).
   */
  List<String> getGroupMemberUserNames(String groupName);

  /**
   * Fetch the members of a given directory group.
   *
   * @param groupName name of group to query
   * @return list of group members details (may be empty).
   */
  List<BasicUserDetailsFromDir> getGroupMembers(String groupName);

  /**
   * Fetch the user's details from the directory.
   *
   * @param userName name of user to query
   * @return basic user details or null if the username could not be
   *     matched in the directory
   */
  @Nullable
  BasicUserDetailsFromDir getUserDetails(String userName);

  /**
   * Fetch the user's details from the directory based on his email.
   *
   * @param email email of user to query
   * @return basic user details or null if the email was not found
   *     in the directory
   */
  @Nullable
  default BasicUserDetailsFromDir getUserDetailsByEmail(String email) {
    // Email lookup is unavailable unless overridden. A null result here means both "not supported"
    // and "not found".
    return null;
  }

  /**
   * Determine if a user is members of a directory group.
   *
   * @param userName the user name of the user to check.
   * @param groupName name name of the group to check the user against.
   * @return true if the user is a member of the group otherwise false.
   */
  boolean isUserInGroup(String userName, String groupName);

  /**
   * Test for manager-specific user-source validity.
   *
   * @param userSourceType type of user-source to be validated.
   * @return true if manager determines configuration is valid; otherwise
   *     false.
   */
  boolean isUserSourceValid(OptionsUserSourceType userSourceType);

  /**
   * Perform specific user authentication tasks on user-sources.
   *
   * @param userName name of user for auth lookup.
   * @param password password for auth lookup.
   * @return response with validity, error and the real user name.
   */
  UserAuthenticationResponse authenticateUser(String userName, String password);

  /**
   * Indicate if this user source automatically removes/merges duplicate accounts.
   *
   * @return true if domain will auto-merge/prune duplicates
   */
  default boolean removesDuplicates() {
    // With this default, duplicates are kept and callers must deal with them.
    return false;
  }

  /**
   * Fetch a list of user name information. Not supported by default.
   *
   * @return list of user name details.
   */
  default List<BasicUserNameFromDir> getAllUserNameInfo() {
    // Callers must know that the directory supports this call, because the default throws
    // UnsupportedOperationException rather than returning an empty list.
    throw new UnsupportedOperationException("Current user source directory does not "
        + "support querying names:" + this);
  }

  /**
   * Determine if a name of an object within a domain is a group object.
   *
   * @param groupName the name of the object to query.
   * @return true if the name is a group in the domain. The default
   *  implementation returns true.
   */
  default boolean isUserDirGroup(String groupName) {
    // With this default every name counts as a group, so a directory without its own check never
    // rejects a group name.
    return true;
  }
}
