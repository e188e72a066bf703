/*
 * Works out which user names to add to a group and which to remove from it, so that its stored
 * members match a source list. One factory takes the source as user names. The other takes
 * directory entries and first maps them to database users, so directory members without a matching
 * database user are left out. Both factories build the two lists once at construction through the
 * same set difference, and the package-level getters hand them out.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.service.userSync.UserMatchers;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSyncGroupMemberships {

  // --- Internals ----------------------------------------------------------------------------- //

  private static final Logger logger = LoggerFactory.getLogger(UserSyncGroupMemberships.class);

  /**
   * Holds names in the source that are not yet members; the list below holds current members
   * missing from the source. The order follows the iteration order of the given sets.
   */
  private final List<String> userNamesToAdd;
  private final List<String> userNamesToRemove;

  // --- Construction -------------------------------------------------------------------------- //

  private UserSyncGroupMemberships(final List<String> userNamesToAdd,
                                   final List<String> userNamesToRemove) {
    this.userNamesToAdd = userNamesToAdd;
    this.userNamesToRemove = userNamesToRemove;
  }

  // --- Factories ----------------------------------------------------------------------------- //

  public static UserSyncGroupMemberships from(final Set<String> existingMemberUserNames,
                                              final Set<String> groupMembers) {
    logger.debug("Create memberships for {} users for DB based groups...", existingMemberUserNames.size());

    return new UserSyncGroupMemberships(
        syncGroupWithDB(existingMemberUserNames, groupMembers, true),
        syncGroupWithDB(existingMemberUserNames, groupMembers, false));
  }

  public static UserSyncGroupMemberships from(final Set<String> existingMemberUserNames,
                                              final Set<BasicUserDetailsFromDir> groupMembersFromDir,
                                              final List<BasicUserDetailsFromDB> allUsers) {
    logger.debug("Create memberships for {} users for directory based groups...", existingMemberUserNames.size());

    return new UserSyncGroupMemberships(
        syncGroupWithDir(existingMemberUserNames, groupMembersFromDir, allUsers, true),
        syncGroupWithDir(existingMemberUserNames, groupMembersFromDir, allUsers, false));
  }

  // --- (Internals) --------------------------------------------------------------------------- //

  List<String> getUserNamesToAdd() {
    return userNamesToAdd;
  }

  List<String> getUserNamesToRemove() {
    return userNamesToRemove;
  }

  /**
   * Database groups need no matching step, so the given names are compared directly.
   */
  private static List<String> syncGroupWithDB(final Set<String> existingMemberUserNames,
                                              final Set<String> groupMembers,
                                              final boolean additions) {
    return syncGroupMembers(existingMemberUserNames, groupMembers, additions);
  }

  private static List<String> syncGroupWithDir(final Set<String> existingMemberUserNames,
                                               final Set<BasicUserDetailsFromDir> groupMembersFromDir,
                                               final List<BasicUserDetailsFromDB> allUsers,
                                               final boolean additions) {
    // Each call builds its own matcher over all database users, and directory entries it cannot
    // match are dropped by the null filter below.
    final UserMatchers.Matcher matcher = UserMatchers.from(allUsers);

    // Get the DB user names of the group members found in the directory
    final Set<String> groupMembersMatchedInDb = groupMembersFromDir.stream()
        .map(matcher::matchUser)
        .filter(Objects::nonNull)
        .map(BasicUserDetails::getUserName)
        .collect(Collectors.toSet());

    logger.debug("{} users in user directory matched to {} in DB", groupMembersFromDir.size(), groupMembersMatchedInDb.size());

    // Removals compare against the matched names, so an existing member whose directory entry
    // finds no database user counts as removed.
    return syncGroupMembers(existingMemberUserNames, groupMembersMatchedInDb, additions);
  }

  /**
   * Computes a set difference in one direction. With existing {a, b} and group {b, c}, additions
   * gives [c] and removals gives [a]; empty inputs give an empty list. Membership uses the sets'
   * own contains, so for hash-based sets the names must match exactly, case included.
   */
  private static List<String> syncGroupMembers(final Set<String> existingMemberUserNames,
                                               final Set<String> groupMembers,
                                               final boolean additions) {
    final List<String> memberUserNames = new ArrayList<>();

    if (additions) {
      for (String groupMember : groupMembers) {
        if (!existingMemberUserNames.contains(groupMember)) {
          memberUserNames.add(groupMember);
        }
      }
    }
    else {
      for (String existingMemberUserName : existingMemberUserNames) {
        if (!groupMembers.contains(existingMemberUserName)) {
          memberUserNames.add(existingMemberUserName);
        }
      }
    }

    return memberUserNames;
  }

  // --- (Overrides) --------------------------------------------------------------------------- //

  @Override
  public String toString() {
    // Only the list sizes are printed, so user names stay out of the output.
    return MoreObjects.toStringHelper(this)
        .add("usersToAdd", userNamesToAdd.size())
        .add("usersToRemove", userNamesToRemove.size())
        .toString();
  }
}
