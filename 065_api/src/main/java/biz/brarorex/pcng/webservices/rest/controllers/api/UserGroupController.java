/*
 * Exposes read-only group lookups under an internal path: listing every group, checking whether a
 * named group exists, and listing the groups of one user. Groups are reduced to GroupRecord (id
 * and name) and existence to GroupExists, each serialized through its annotated fields. The user
 * lookup tries the secondary user name first when that feature is switched on, then the primary
 * name, and an unknown user ends the request with HTTP 422 through UserNotFoundException.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserGroupController {

  private static final Logger logger = LoggerFactory.getLogger(UserGroupController.class);

  public static final String PATH = "/internal/groups";

  public static final String GROUP_EXISTS_URL = "/internal/groups/exists";

  private final GroupManager groupManager;

  private final UserManager userManager;

  private final ConfigManager configManager;

  @Autowired
  public UserGroupController(
      final GroupManager groupManager,
      final UserManager userManager,
      final ConfigManager configManager) {
    this.groupManager = groupManager;
    this.userManager = userManager;
    this.configManager = configManager;
  }

  static class GroupExists {

    @JsonProperty final boolean present;

    GroupExists(final boolean present) {
      this.present = present;
    }
  }

  /**
   * Two constructors build the same record: one from a Group, one from an already extracted id and
   * name.
   */
  static class GroupRecord {

    @JsonProperty final long id;

    @JsonProperty final String groupName;

    GroupRecord(Group group) {
      this.id = group.getId();
      this.groupName = group.getGroupName();
    }

    GroupRecord(final long id, final String groupName) {
      this.id = id;
      this.groupName = groupName;
    }
  }

  @GetMapping(
      path = PATH,
      produces = MediaType.APPLICATION_JSON_VALUE)
  public List<GroupRecord> listUserGroups() {

    List<Group> groups = groupManager.getAllGroups(false);
    // Records keep the order in which the group manager returns the groups.
    return groups.stream().map(GroupRecord::new).collect(Collectors.toList());
  }

  /**
   * Checks whether a group exists
   *
   * @param groupName name of the group to be checked for.
   * @return GroupExists true if group exists. Else false
   */
  @GetMapping(
      path = GROUP_EXISTS_URL + "/{groupName:.+}",
      produces = MediaType.APPLICATION_JSON_VALUE)
  public GroupExists isGroupExists(@PathVariable final String groupName) {
    logger.debug("finding if group {} present ", groupName);
    Group g = groupManager.getGroup(groupName);
    // A null lookup result is the only signal that the group is absent.
    return g != null ? new GroupExists(true) : new GroupExists(false);
  }

  /**
   * Returns a user's groups
   *
   * @param userName: user name, or secondary user name when that is enabled
   * @return List of groups the specified user belongs to.
   */
  @GetMapping(
      path = "/internal/groups/{userName:.+}",
      produces = MediaType.APPLICATION_JSON_VALUE)
  public List<GroupRecord> getUserGroups(@PathVariable final String userName) {
    logger.debug("finding groups for user : {} ", userName);

    User usr = null;

    // With the feature off, the name is treated only as a primary user name.
    if (configManager.getBoolean("secondary-user-name.enabled")) {
      // Try the secondary user name first, falling back to the primary one below.
      usr = userManager.getUserBySecondaryUserName(userName);
    }

    // Reached both when the feature is off and when no user has this secondary name; a miss here
    // throws instead of returning an empty list.
    if (usr == null) {
      usr = getExistingUser(userName);
    }

    List<GroupRecord> groups = new ArrayList<>();
    for (Group group : groupManager.getUsersGroups(usr)) {
      // Exact, case-sensitive match, so only this precise internal name is dropped.
      if (group.getGroupName().equals("!!All Users!!")) {
        // Don't include !!All Users!! group as it won't make sense outside of the
        // internal implementation
        continue;
      }
      groups.add(new GroupRecord(group.getId(), group.getGroupName()));
    }

    return groups;
  }

  /**
   * Turns a missing primary user into UserNotFoundException, which Spring converts into the 422
   * status declared on that class.
   */
  private User getExistingUser(final String userName) {
    User user = userManager.getUser(userName);
    if (user == null) {
      throw new UserNotFoundException();
    }
    return user;
  }

  @ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
  private static class UserNotFoundException extends RuntimeException {
    private static final long serialVersionUID = -1235120783581574018L;
  }
}
