/*
 * Works out which users or printers a release station manager may release jobs for. Both public
 * methods resolve the user's restriction group names through findReleaseStationManagerRestriction.
 * They then expand those names into member user names or printer display names, deduplicated and
 * sorted. An empty list means no restriction, which the debug logs show as "all". The built-in
 * admin always gets an empty list. A user without the ReleaseStationManager right, held directly
 * or through a group, gets NoSuchReleaseStationManagerException.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.NoSuchReleaseStationManagerException;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SystemPermissionsService;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.StringDataUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemPermissionsServiceImpl implements SystemPermissionsService {

    private static final Logger logger = LoggerFactory.getLogger(SystemPermissionsServiceImpl.class);

    private final UserManager userManager;
    private final GroupManager groupManager;
    private final PrinterManager printerManager;
    private final AuthenticationManager authenticationManager;

    public SystemPermissionsServiceImpl(final UserManager userManager,
        final GroupManager groupManager,
        final PrinterManager printerManager,
        final AuthenticationManager authenticationManager) {
        // Each collaborator is checked at construction, so a missing dependency fails here with
        // NullPointerException rather than on first use.
        this.printerManager = Preconditions.checkNotNull(printerManager);
        this.userManager = Preconditions.checkNotNull(userManager);
        this.groupManager = Preconditions.checkNotNull(groupManager);
        this.authenticationManager = Preconditions.checkNotNull(authenticationManager);
    }

    @Override
    public List<String> findReleaseStationManagerUsersRestriction(final String username) throws NoSuchReleaseStationManagerException {
        // The built-in admin short-circuits before any user lookup, so that name never throws and
        // is always unrestricted.
        if (authenticationManager.isBuiltInAdminUser(username)) {
            return Lists.newArrayList();
        }

        final Stream<String> userGroupNames = findReleaseStationManagerRestriction(
            username,
            ReleaseManagerRestrictionType.UserGroupBased);

        // Each restriction group name is replaced by its members. For example, groups Staff [bob,
        // amy] and Lab [amy, carl] give [amy, bob, carl].
        final List<String> userNames = userGroupNames
            .map(groupManager::getGroupMemberUserNames)
            .flatMap(Collection::stream)
            .distinct()
            .sorted()
            .collect(Collectors.toList());

        logger.debug("User '{}' can release jobs for the following users: {}.", username, userNames.isEmpty() ? "all" : userNames);
        return userNames;
    }

    @Override
    public List<String> findReleaseStationManagerPrintersRestriction(final String username) throws NoSuchReleaseStationManagerException {
        if (authenticationManager.isBuiltInAdminUser(username)) {
            return Lists.newArrayList();
        }

        final Stream<String> printerGroupNames = findReleaseStationManagerRestriction(
            username,
            ReleaseManagerRestrictionType.PrinterGroupBased);

        // Printer group names are lowercased before lookup, so "Lab-Printers" is looked up as
        // "lab-printers". The user-group path does not lowercase.
        final List<String> printerNames = printerGroupNames
            .map(String::toLowerCase)
            .map(printerManager::getPrinterDisplayNamesByGroupName)
            .flatMap(Collection::stream)
            .distinct()
            .sorted()
            .collect(Collectors.toList());

        logger.debug("User '{}' can release jobs for the following printers: {}.", username, printerNames.isEmpty() ? "all" : printerNames);

        return printerNames;
    }

    /**
     * Get the restriction for the supplied release manager of the given restriction type.
     *
     * The restriction can be applied directly to the user or inherited via a group.
     *
     * The result is a distinct set of names. If no restriction was found, an empty stream is returned.
     *
     * @param username           the name of the supplied user
     * @param restrictionType    the type of the restriction to retrieve
     * @return a stream of names, possibly empty, representing the specified restriction
     * @throws NoSuchReleaseStationManagerException if the specified username can't be found or
     *                                              the specified user does not have the release station manager access right
     */
    private Stream<String> findReleaseStationManagerRestriction(
        final String username,
        final ReleaseManagerRestrictionType restrictionType) throws NoSuchReleaseStationManagerException {

        // find user by username
        final User user = userManager.getUser(username);
        // An unknown user raises the exception instead of yielding an empty stream, which callers
        // would otherwise read as unrestricted.
        if (user == null) {
            final String message = String.format("User '%s' does not exist.", username);
            logger.debug(message);
            throw new NoSuchReleaseStationManagerException(message);
        }

        // determine whether the user or any of its groups have the release station manager access right
        final List<Group> releaseStationManagerGroups = groupManager.getUsersGroups(user).stream()
            .filter(this::hasReleaseStationManagerAccessRight)
            .collect(Collectors.toList());

        // The direct right comes from authenticationManager.getUserRights. Group rights are parsed
        // from each group's own "admin-access-rights" attribute.
        final boolean releaseStationManagerAssignedDirectly = hasReleaseStationManagerAccessRight(user);
        final boolean releaseStationManagerInherited = !releaseStationManagerGroups.isEmpty();
        // Only groups that themselves grant the right are kept. A group carrying a restriction
        // attribute without the right contributes nothing.
        if (!releaseStationManagerAssignedDirectly && !releaseStationManagerInherited) {
            final String message = String.format("User '%s' is not a release station manager.", username);
            logger.debug(message);
            throw new NoSuchReleaseStationManagerException(message);
        }

        // Starting from an empty stream lets each source be concatenated only when it applies.
        Stream<String> groupNames = Lists.<String>newArrayList().stream();

        // find directly assigned limitations
        if (releaseStationManagerAssignedDirectly) {
            final Stream<String> directRestrictions = readReleaseStationManagerRestriction(
                user,
                restrictionType.getUserAttributeName());
            // Restrictions from the user and the qualifying groups are unioned. For example,
            // direct [A] plus group [B] gives [A, B], and a direct empty restriction plus group
            // [B] still gives [B].
            groupNames = Stream.concat(groupNames, directRestrictions);
        }

        // find indirectly inherited limitations through groups
        if (releaseStationManagerInherited) {
            final Stream<String> inheritedRestrictions = readReleaseStationManagerRestrictionInherited(
                releaseStationManagerGroups,
                restrictionType.getGroupAttributeName());
            groupNames = Stream.concat(groupNames, inheritedRestrictions);
        }

        // aggregate all results: from user and its groups
        return groupNames.distinct();
    }

    private boolean hasReleaseStationManagerAccessRight(final User user) {
        // The user's rights are looked up by user name through the authentication manager.
        final AccessRightList accessRights = authenticationManager.getUserRights(user.getUserName());
        return accessRights.hasAccessRight(AccessRight.ReleaseStationManager);
    }

    private boolean hasReleaseStationManagerAccessRight(final Group group) {
        final AccessRightList accessRights = readAccessRights(group);
        return accessRights.hasAccessRight(AccessRight.ReleaseStationManager);
    }

    private AccessRightList readAccessRights(final User user) {
        final String accessRightsAttribute = user.getAttributes().getLongString(
            "admin-access-rights");
        return accessRightsFromAttribute(accessRightsAttribute);
    }

    private AccessRightList readAccessRights(final Group group) {
        final String accessRightsAttribute = group.getAttributes().getLongString(
            "admin-access-rights");
        return accessRightsFromAttribute(accessRightsAttribute);
    }

    /**
     * A null attribute yields an empty list, so hasAccessRight then returns false.
     */
    private AccessRightList accessRightsFromAttribute(@Nullable final String accessRightsAttribute) {
        final AccessRightList accessRights = new AccessRightList();
        if (accessRightsAttribute != null) {
            accessRights.parseAndAdd(accessRightsAttribute);
        }
        return accessRights;
    }

    private Stream<String> readReleaseStationManagerRestriction(
        final User user,
        final String restrictionAttribute) {
        // The raw attribute, possibly null, is split into names by StringDataUtils.
        final String attribute = user.getAttributes().getLongString(restrictionAttribute);
        return restrictionFromAttribute(attribute).stream();
    }

    private Stream<String> readReleaseStationManagerRestrictionInherited(
        final List<Group> groups,
        final String restrictionAttribute) {
        // Each group's list is flattened into one stream. Duplicates across groups are removed by
        // the distinct call in findReleaseStationManagerRestriction.
        return groups.stream()
            .map(group -> group.getAttributes().getLongString(restrictionAttribute))
            .map(this::restrictionFromAttribute)
            .flatMap(Collection::stream);
    }

    private List<String> restrictionFromAttribute(@Nullable final String attribute) {
        return StringDataUtils.stringToListOfStrings(attribute);
    }

    /**
     * Each type names the attribute key read from users and from groups. Both types currently use
     * the same key for users and for groups.
     */
    private enum ReleaseManagerRestrictionType {
        UserGroupBased(
            "release-manager-limit-access-to-user-groups",
            "release-manager-limit-access-to-user-groups"
        ), PrinterGroupBased(
            "release-manager-limit-access-to-printer-groups",
            "release-manager-limit-access-to-printer-groups"
        );

        private final String userAttributeName;
        private final String groupAttributeName;

        ReleaseManagerRestrictionType(
            final String userAttributeName,
            final String groupAttributeName) {
            this.userAttributeName = userAttributeName;
            this.groupAttributeName = groupAttributeName;
        }

        private String getUserAttributeName() {
            return userAttributeName;
        }

        private String getGroupAttributeName() {
            return groupAttributeName;
        }
    }
}
