/*
 * Moves one user source's groups over to names qualified with a domain suffix, and records
 * progress in a TaskStatus. The public migrateGroups wraps performMigration. That method reads the
 * non-special local groups, compares their names with the groups of the selected user source and
 * of every other source, and tags each match RENAME or SPLIT. Each tagged group is then handled
 * once per domain of the source. After that the source's group filter is rewritten and the
 * qualified-names flag is set. One set of taken names is shared by all rename and copy steps, so a
 * name clash is recorded as a conflict and nothing is saved for it.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.UserSourceConfig;
import biz.brarorex.pcng.ldap.LdapConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.TaskStatus;

import com.google.common.base.Stopwatch;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupMigrator {

    private static final Logger logger = LoggerFactory.getLogger(GroupMigrator.class);
    private final ConfigManager configManager;
    private final GroupManager groupManager;
    private final UserDirectoryFactory userDirectoryFactory;

    /**
     * Ties each migration kind to its analysis message key and to the instance method that carries
     * it out. The handler is a function of GroupMigrator because the enum is static and needs an
     * instance to reach the private renameGroup and splitGroup.
     */
    private enum Action {

        RENAME("GroupMigrator.analyse-rename", groupMigrator -> groupMigrator::renameGroup),
        SPLIT("GroupMigrator.analyse-split", groupMigrator -> groupMigrator::splitGroup);

        private final Function<GroupMigrator, ActionHandler> handlerProvider;
        private final String analysisStatsKey;

        Action(
                final String analysisStatsKey,
                final Function<GroupMigrator, ActionHandler> handlerProvider) {

            this.handlerProvider = handlerProvider;
            this.analysisStatsKey = analysisStatsKey;
        }

        /**
         * Binds the handler to the given migrator on every call and passes the arguments on
         * unchanged, so the same constant works for any instance.
         */
        private void migrate(
                final GroupMigrator groupMigrator,
                final TaskStatus taskStatus,
                final String domain,
                final Group group,
                final Set<String> existingGroups,
                final List<Map.Entry<String, String>> conflictingGroupTransitions) {

            this.handlerProvider.apply(groupMigrator)
                    .migrate(taskStatus, domain, group, existingGroups, conflictingGroupTransitions);
        }

        private String getAnalysisStatsKey() {
            return this.analysisStatsKey;
        }

        private interface ActionHandler {

            void migrate(
                    TaskStatus taskStatus,
                    String domain,
                    Group group,
                    Set<String> existingGroups,
                    List<Map.Entry<String, String>> conflictingGroupTransitions);
        }
    }

    @Autowired
    public GroupMigrator(final ConfigManager configManager, final GroupManager groupManager, final UserDirectoryFactory userDirectoryFactory) {
        this.configManager = configManager;
        this.groupManager = groupManager;
        this.userDirectoryFactory = userDirectoryFactory;
    }

    /**
     * No exception leaves this method: a failure is written to the status as the error message
     * followed by the exception text. The finally block marks the status complete in both
     * outcomes, so anything waiting on the status sees the run end.
     */
    public void migrateGroups(
            final TaskStatus taskStatus,
            final UserSourceConfig userSourceConfig) {

        try {

            logger.info("Migrating the {} user source to qualified group names", userSourceConfig.getName());

            final Stopwatch stopwatch = Stopwatch.createStarted();

            performMigration(taskStatus, userSourceConfig);

            // Elapsed whole seconds are truncated, so one is added; a run of 0.4 s is logged as 1
            // sec.
            logger.info("Finished migrating the {} user source to qualified group names in {} secs", userSourceConfig.getName(), stopwatch.elapsed(TimeUnit.SECONDS) + 1L);
        }
        catch (final Exception exception) {

            taskStatus.appendStatusMessage("");
            taskStatus.appendStatusMessage(getMessage("GroupMigrator.completed-error") + ":");
            taskStatus.appendStatusMessage("");
            taskStatus.appendStatusMessage(exception.toString());

            logger.error("Failed to migrate the {} user source to qualified group names: {}", userSourceConfig.getName(), exception.getMessage(), exception);
        }
        finally {

            taskStatus.appendStatusMessage("");
            taskStatus.setComplete(true);
        }
    }

    /**
     * Steps run in a fixed order. The local group list is read once and reused for analysis and
     * migration, and groups are migrated before the filter is rewritten. The qualified-names flag
     * is set only after both, so an exception in an earlier step leaves the flag unset. Conflicts
     * do not stop the run; they only change the closing message.
     */
    private void performMigration(
            final TaskStatus taskStatus,
            final UserSourceConfig userSourceConfig) {

        // Filled by renameGroup and splitGroup with an (old name, wanted name) pair for each step
        // skipped because the wanted name was taken.
        final List<Map.Entry<String, String>> conflictingGroupTransitions = new LinkedList<>();

        final List<Group> groupsInPaperCut = getGroupsInPaperCut();

        final Map<Group, Action> groupActions = analyseGroups(taskStatus, userSourceConfig, groupsInPaperCut);

        migrateGroups(taskStatus, userSourceConfig, groupActions, groupsInPaperCut, conflictingGroupTransitions);

        migrateGroupFilter(userSourceConfig);

        logger.info("Marking the {} user source as using migrated", userSourceConfig.getName());
        this.configManager.setBoolean(userSourceConfig.USER_SOURCE_GSUITE_USE_QUALIFIED_GROUP_NAMES, true);

        if (!conflictingGroupTransitions.isEmpty()) {

            logConflicts(taskStatus, conflictingGroupTransitions);

            taskStatus.appendStatusMessage("");
            taskStatus.appendStatusMessage(getMessage("GroupMigrator.completed-conflict"));
        }
        else {

            taskStatus.appendStatusMessage("");
            taskStatus.appendStatusMessage(getMessage("GroupMigrator.completed-success"));
        }
    }

    /**
     * A local group gets an entry only if its name is among the groups considered in the selected
     * source. It is SPLIT when any other source also provides that name, so the original stays for
     * that source and a copy is made; otherwise it is RENAME. Example: staff in both the selected
     * and another source is SPLIT, staff only in the selected source is RENAME, and guests in
     * neither gets no entry.
     */
    private Map<Group, Action> analyseGroups(
            final TaskStatus taskStatus,
            final UserSourceConfig userSourceConfig,
            final List<Group> groupsInPaperCut) {

        taskStatus.appendStatusMessage("");
        taskStatus.appendStatusMessage(getMessage("GroupMigrator.analyse"));
        taskStatus.appendStatusMessage("");

        logger.debug("Analysing groups");

        final Set<String> groupsInSelectedUserSource = getGroupsInUserSource(userSourceConfig);

        // The same import-filter narrowing from getGroupsInUserSource applies to each other source
        // before the names are merged.
        final Set<String> groupsInAllOtherUserSources = userSourceConfig.getAllOtherUserSources().stream()
                .map(this::getGroupsInUserSource)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // Insertion order follows the name-sorted list, so logs and migration both run
        // alphabetically.
        final Map<Group, Action> groupActions = new LinkedHashMap<>();

        for (final Group group : groupsInPaperCut) {

            if (groupsInSelectedUserSource.contains(group.getGroupName())) {

                if (groupsInAllOtherUserSources.contains(group.getGroupName())) {

                    groupActions.put(group, Action.SPLIT);
                }
                else {

                    groupActions.put(group, Action.RENAME);
                }
            }
        }

        logAnalysisResults(taskStatus, groupsInPaperCut, groupActions);

        logger.debug("Completed analysis");

        return groupActions;
    }

    /**
     * Special groups are kept out of the migration entirely; sorting by name fixes the order of
     * analysis and migration.
     */
    private List<Group> getGroupsInPaperCut() {

        logger.debug("Querying PaperCut for existing groups");

        final List<Group> groups = this.groupManager.getAllGroups().stream()
                .filter(group -> !group.isSpecialGroup())
                .sorted(Comparator.comparing(Group::getGroupName))
                .collect(Collectors.toList());

        logger.info("The following {} groups exist in PaperCut: {}", groups.size(),
                groups.stream().map(Group::getGroupName).collect(Collectors.joining(", ")));

        return groups;
    }

    /**
     * Returns the names to consider for migration: the union over every directory instance of the
     * source, narrowed to the configured import groups. An empty import list means all users are
     * imported regardless of group, so then every group counts. Example: import list {staff} with
     * directory groups staff and guests gives {staff}; an empty import list gives {staff, guests}.
     */
    private Set<String> getGroupsInUserSource(final UserSourceConfig userSourceConfig) {

        logger.debug("Querying the {} user source for groups", userSourceConfig.getName());

        final Set<String> allGroupsInUserSource = new HashSet<>();

        final Set<String> groupsFromWhereUsersAreImported = new HashSet<>(userSourceConfig.getGroupNames(this.configManager));
        final Set<String> groupsRelevantForMigration = new HashSet<>();
        for (final UserDirectory userDirectory : userSourceConfig.getInstances(this.configManager, this.userDirectoryFactory)) {

            final List<String> groupsInCurrentUserDirectory = userDirectory.getAllGroupNames();

            allGroupsInUserSource.addAll(groupsInCurrentUserDirectory);
            for (final String group : groupsInCurrentUserDirectory) {

                if (groupsFromWhereUsersAreImported.isEmpty()
                        || groupsFromWhereUsersAreImported.contains(group)) {
                    groupsRelevantForMigration.add(group);
                }
            }
        }

        logger.info("The {} user source contains the following {} groups: {}",
                userSourceConfig.getName(),
                allGroupsInUserSource.size(),
                allGroupsInUserSource.stream().sorted().collect(Collectors.joining(", ")));

        if (groupsFromWhereUsersAreImported.isEmpty()) {
            logger.info("The {} user source imports all users (independent of their group membership)", userSourceConfig.getName());
        } else {
            logger.info("The {} user source imports users from the following {} groups: {}",
                    userSourceConfig.getName(),
                    groupsFromWhereUsersAreImported.size(),
                    String.join(", ", groupsFromWhereUsersAreImported));
        }

        logger.info("The following {} groups of the {} user source are considered for migration: {}",
                groupsRelevantForMigration.size(),
                userSourceConfig.getName(),
                groupsRelevantForMigration.stream().sorted().collect(Collectors.joining(", ")));

        return groupsRelevantForMigration;
    }

    /**
     * Writes one count line per action in declaration order, then one for the rest. Example: 10
     * local groups with 3 RENAME and 2 SPLIT give the counts 3, 2 and 5.
     */
    private void logAnalysisResults(
            final TaskStatus taskStatus,
            final List<Group> groupsInPaperCut,
            final Map<Group, Action> groupActions) {

        for (final Action action : Action.values()) {

            final List<String> groups = groupActions.entrySet().stream()
                    .filter(item -> item.getValue() == action)
                    .map(Map.Entry::getKey)
                    .map(Group::getGroupName)
                    .collect(Collectors.toList());

            taskStatus.appendStatusMessage(getMessage(action.getAnalysisStatsKey(), groups.size()));

            if (groups.isEmpty()) {
                logger.info("No groups require {}", action.name());
            }
            else {
                logger.info("The following {} groups require {}: {}", groups.size(), action.name(), String.join(", ", groups));
            }
        }

        taskStatus.appendStatusMessage(getMessage("GroupMigrator.analyse-other", groupsInPaperCut.size() - groupActions.size()));
    }

    private void migrateGroups(
            final TaskStatus taskStatus,
            final UserSourceConfig userSourceConfig,
            final Map<Group, Action> groupActions,
            final List<Group> groupsInPaperCut,
            final List<Map.Entry<String, String>> conflictingGroupTransitions) {

        if (!groupActions.isEmpty()) {

            logger.info("Starting group migration for the {} user source", userSourceConfig.getName());

            taskStatus.appendStatusMessage("");
            taskStatus.appendStatusMessage(getMessage("GroupMigrator.migrate"));
            taskStatus.appendStatusMessage("");

            // Seeded with every local name, including groups that are not migrated. Each
            // successful rename or copy adds its new name, so a later step that wants a name an
            // earlier step created is also caught as a conflict.
            final Set<String> existingGroups = groupsInPaperCut.stream().map(Group::getGroupName).collect(Collectors.toSet());
            final List<String> domains = userSourceConfig.getDomainNames(this.configManager);

            // Each tagged group is processed once per domain; with no domain names the inner loop
            // never runs and no group changes.
            for (final Map.Entry<Group, Action> groupAction : groupActions.entrySet()) {

                // A renamed group is copied for every domain but the last, and renamed for the last,
                // so each domain's suffix is applied to the original name.
                for (int i = 0; i < domains.size(); i++) {
                    // Example: with domains a and b, a RENAME group staff is first copied to staff
                    // plus a's suffix, then renamed to staff plus b's suffix. A SPLIT group is
                    // copied for both domains and keeps its own name.
                    final Action action = groupAction.getValue() == Action.RENAME && i < domains.size() - 1
                            ? Action.SPLIT
                            : groupAction.getValue();
                    action.migrate(this, taskStatus, domains.get(i), groupAction.getKey(), existingGroups, conflictingGroupTransitions);
                }
            }

            logger.info("Completed group migration for the {} user source", userSourceConfig.getName());
        }
        else {

            logger.info("No migration needed for the {} user source", userSourceConfig.getName());
        }
    }

    /**
     * On a conflict the group is left as it is and the pair is recorded. Otherwise the same Group
     * object gets the suffixed name and is saved; unlike splitGroup, its user links are not
     * cleared.
     */
    private void renameGroup(
            final TaskStatus taskStatus,
            final String domain,
            final Group group,
            final Set<String> existingGroups,
            final List<Map.Entry<String, String>> conflictingGroupTransitions) {

        final String groupName = group.getGroupName();
        final String newGroupName = groupName + LdapConfig.getGroupNameSuffixForDomainName(domain);

        if (existingGroups.contains(newGroupName)) {

            logger.warn("Can't rename group {} because another group with the name {} already exists", groupName, newGroupName);
            conflictingGroupTransitions.add(new AbstractMap.SimpleEntry<>(groupName, newGroupName));
        }
        else {

            logger.info("Renaming group {} to {}", groupName, newGroupName);
            taskStatus.appendStatusMessage(getMessage("GroupMigrator.migrate-rename", groupName, newGroupName));

            group.setGroupName(newGroupName);
            this.groupManager.saveGroup(group);

            existingGroups.add(newGroupName);
        }
    }

    /**
     * The original group is not modified. On success, a copy built from it with an empty set of
     * user links and the suffixed name is saved as a separate group.
     */
    private void splitGroup(
            final TaskStatus taskStatus,
            final String domain,
            Group group,
            final Set<String> existingGroups,
            final List<Map.Entry<String, String>> conflictingGroupTransitions) {

        final String groupName = group.getGroupName();
        final String newGroupName = groupName + LdapConfig.getGroupNameSuffixForDomainName(domain);

        if (existingGroups.contains(newGroupName)) {

            logger.warn("Can't create a copy of group {} because another group with the name {} already exists", groupName, newGroupName);
            conflictingGroupTransitions.add(new AbstractMap.SimpleEntry<>(groupName, newGroupName));
        }
        else {

            logger.info("Creating group {} as a copy of {}", newGroupName, groupName);
            taskStatus.appendStatusMessage(getMessage("GroupMigrator.migrate-split", groupName, newGroupName));

            // Reassigning the parameter leaves the caller's Group untouched; that object may still
            // be renamed for the last domain.
            group = new Group(group);
            group.setUserLinks(Collections.emptySet());
            group.setGroupName(newGroupName);

            this.groupManager.saveGroup(group);

            existingGroups.add(newGroupName);
        }
    }

    /**
     * Rewrites the source's configured import groups to qualified names. A name that already ends
     * with one of the source's domain suffixes is kept, so a second run adds no second suffix. Any
     * other name is replaced by one entry per domain. Example: with suffixes s1 and s2, [staff]
     * becomes [staff+s1, staff+s2]. An empty list stays empty, so a source that imports all users
     * keeps doing so.
     */
    private void migrateGroupFilter(final UserSourceConfig userSourceConfig) {

        logger.info("Converting the {} user source's selected groups", userSourceConfig.getName());

        final List<String> currentGroups = userSourceConfig.getGroupNames(this.configManager);
        final List<String> migratedGroups = new LinkedList<>();
        final List<String> domainSuffixes = userSourceConfig.getDomainNames(this.configManager).stream()
                .map(LdapConfig::getGroupNameSuffixForDomainName)
                .toList();

        for (final String group : currentGroups) {

            if (domainSuffixes.stream().anyMatch(group::endsWith)) {

                // The group already carries a domain suffix - leave unchanged
                migratedGroups.add(group);
                continue;
            }

            for (final String domainSuffix : domainSuffixes) {

                migratedGroups.add(group + domainSuffix);
            }
        }

        userSourceConfig.setGroupNames(this.configManager, migratedGroups);

        logger.info("Converted the {} user source's selected groups from {} to {}",
                userSourceConfig.getName(),
                String.join(", ", currentGroups),
                String.join(", ", migratedGroups));
    }

    /**
     * Lists each conflict as old -> wanted name, in the order the steps met them.
     */
    private void logConflicts(
            final TaskStatus taskStatus,
            final List<Map.Entry<String, String>> conflictingGroupTransitions) {

        taskStatus.appendStatusMessage("");
        taskStatus.appendStatusMessage(getMessage("GroupMigrator.conflict"));
        taskStatus.appendStatusMessage("");

        for (final Map.Entry<String, String> conflictingGroupTransition : conflictingGroupTransitions) {
            taskStatus.appendStatusMessage(conflictingGroupTransition.getKey() + " -> " + conflictingGroupTransition.getValue());
        }
    }

    /**
     * Looks up the text by key, scoped to this class, and fills the placeholders in order.
     */
    private String getMessage(final String id, final String... placeholderValues) {
        return Messages.getString(this.getClass(), id, placeholderValues);
    }

    /**
     * Turns a count into text for the single placeholder of the count messages.
     */
    private String getMessage(final String id,  final int placeholderValue) {
        return getMessage(id, String.valueOf(placeholderValue));
    }
}
