/*
 * Internal JSON endpoints about groups: list every group, check whether a group name exists, and
 * list a user's groups. Group data comes from the group manager. User lookup goes through the user
 * manager, first by secondary user name when that feature is enabled and then by the primary user
 * name. A user found by neither raises UserNotFoundException, returned as 422.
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
    public UserGroupController(final GroupManager groupManager,
                               final UserManager userManager,
                               final ConfigManager configManager) {

        this.groupManager = groupManager;
        this.userManager = userManager;
        this.configManager = configManager;
    }

    /**
     * Wraps the boolean so the existence check returns a JSON object with a "present" field
     * instead of a bare value.
     */
    static class GroupExists {

        @JsonProperty
        final boolean present;

        GroupExists(final boolean present) {
            this.present = present;
        }
    }

    static class GroupRecord {

        @JsonProperty
        final long id;

        @JsonProperty
        final String groupName;

        GroupRecord(Group group) {
            this.id = group.getId();
            this.groupName = group.getGroupName();
        }

        GroupRecord(final long id, final String groupName) {
            this.id = id;
            this.groupName = groupName;
        }
    }

    @GetMapping(path = PATH, produces = "application/json")
    public List<GroupRecord> listUserGroups()  {

        // Maps every group the manager returns to an id/name record; no group is filtered out
        // here, unlike in getUserGroups.
        return groupManager.getAllGroups(false)
            .stream()
            .map(GroupRecord::new)
            .collect(Collectors.toList());
    }

    /**
     * The ".+" pattern keeps the whole path segment, including any dots, as groupName.
     */
    @GetMapping(path = GROUP_EXISTS_URL + "/{groupName:.+}", produces = "application/json")
    public GroupExists isGroupExists(@PathVariable String groupName) {
        logger.debug("finding if group {} present ", groupName);

        Group g = groupManager.getGroup(groupName);
        // A null lookup result means absent; any non-null group means present.
        return g != null ? new GroupExists(true) : new GroupExists(false);
    }

    @GetMapping(path = PATH + "/{userName:.+}", produces = "application/json")
    public List<GroupRecord> getUserGroups(@PathVariable String userName) {
        logger.debug("finding groups for user : {} ", userName);

        User usr = null;

        // With secondary names enabled, that lookup is tried first; on a null result the code
        // falls back to the primary name. For example, with the flag on and no secondary match,
        // "jsmith" is then looked up as a normal user name.
        if (this.configManager.getBoolean("secondary-user-name.enabled")) {
            usr = userManager.getUserBySecondaryUserName(userName);
        }

        if (usr == null) {
            usr = getExistingUser(userName);
        }

        final List<GroupRecord> groups = new ArrayList<>();
        for (Group group : groupManager.getUsersGroups(usr)) {
            // The built-in "!!All Users!!" group is left out of the result even when the manager
            // returns it.
            if (group.getGroupName().equals("!!All Users!!")) {
                continue;
            }

            groups.add(new GroupRecord(group.getId(), group.getGroupName()));
        }
        return groups;
    }

    /**
     * Turns a null lookup into UserNotFoundException, so the caller always receives a non-null
     * user.
     */
    private User getExistingUser(String userName) {
        User user = userManager.getUser(userName);
        if (user == null) {
            throw new UserNotFoundException();
        }
        return user;
    }

    /**
     * Unlike the user-details endpoint, a missing user here gives 422 rather than 404.
     */
    @ResponseStatus(value = HttpStatus.UNPROCESSABLE_ENTITY)
    private static class UserNotFoundException extends RuntimeException {
        private static final long serialVersionUID = -1235120783581574018L;
    }
}
