/*
 * Builds user directories from configuration by choosing a base source and wrapping it in
 * decorator proxies. The base is either an LdapUserDirectory built from "ldap.*" keys, or, for any
 * other source type, the external-process bean taken from the Spring BeanFactory. getInstance adds
 * card-id regex rewriting, an optional secondary LDAP source merged through
 * MultipleSourceUserDirectoryProxy, extra groups read from a file in the conf directory, and a
 * group-list override. getPrimaryInstance and getSecondaryInstance build single-source chains and
 * stack the same proxies in a different order. The proxies extend BaseUserDirectoryProxy, which
 * forwards calls to the wrapped directory, so each proxy overrides only the calls it changes.
 * Configuration and the bean factory are read on every factory call, so both must be injected
 * before any directory is requested.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ldap.LdapConfig;
import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Spring calls setBeanFactory on this class because it implements BeanFactoryAware, and only that
 * injection supplies the bean used for non-LDAP sources.
 */
public class UserDirectoryFactoryImpl implements UserDirectoryFactory, BeanFactoryAware {

    private static final Log logger = LogFactory.getLog(UserDirectoryFactoryImpl.class);

    /**
     * Every non-LDAP source type is served by this single bean name.
     */
    private static final String BEAN_USER_DIRECTORY_EXT_PROCESS = "userDirectoryExtProcess";
    /**
     * Used only when "ldap.max-batch-size" or "ldap.2.max-batch-size" has no value.
     */
    private static final int LDAP_DEFAULT_MAX_BATCH_SIZE = 500;

    // Properties
    private ConfigManager _configManager;
    private BeanFactory _beanFactory;

    public UserDirectoryFactoryImpl() {
    }

    /**
     * Wraps the base source from the inside out, so the last proxy applied is the one callers
     * reach first. With a secondary source and both regexes set, a call passes through the
     * group-list override, then additional groups, then the secondary regex, then the merge of
     * both sources, and reaches the primary regex only on the primary branch.
     */
    @Override
    public UserDirectory getInstance() {

        // Read on each call, so changing the setting affects the next directory built rather than
        // ones already handed out.
        String sourceTypeStr = getConfigManager().getString("user-source.type");
        OptionsUserSourceType sourceType = OptionsUserSourceType.getEnum(sourceTypeStr);
        // An unset or unrecognised type, which getEnum reports as null, falls back to the platform
        // default and does not fail.
        if (sourceType == null) {
            sourceType = OptionsUserSourceType.getPlatformDefault();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Getting instance of user directory type: " + sourceType.getName());
        }

        UserDirectory instance;
        if (sourceType == OptionsUserSourceType.LDAP) {
            // deliberately set up LDAP connection as our base to proxy other things around.
            instance = getPrimaryLDAPBaseInstance();
        } else {
            // The source type is passed on, but getExtProcessBaseInstance returns the same bean
            // whatever the type is.
            instance = getExtProcessBaseInstance(sourceType);
        }

        // setup card id regex post process proxy if it's required
        String cardIdRegex = getConfigManager().getString("user-source.card-id-regex");
        // This regex wraps only the primary base, so it rewrites card numbers of primary users
        // before they are merged with the secondary source.
        if (StringUtils.isNotBlank(cardIdRegex)) {
            instance = new PostProcessUserDirectoryProxy(instance, cardIdRegex);
        }

        // Proxy with secondary sources, if we have them
        instance = proxyWithSecondaryIfRequired(instance);

        // setup card id regex post process proxy if it's required for secondary directory too
        String secondaryCardIdRegex = getConfigManager().getString("user-source.2.card-id-regex");
        // This proxy sits outside the merged directory, so it applies to users from either source,
        // including primary users already rewritten by the primary regex.
        if (StringUtils.isNotBlank(secondaryCardIdRegex)) {
            instance = new PostProcessUserDirectoryProxy(instance, secondaryCardIdRegex);
        }


        // Always applied; when the additional-groups file is missing or has no matching lines,
        // this proxy simply defers to the directory it wraps.
        instance = proxyWithAdditionalGroups(instance);
        // if the group list override is defined, then put the proxy in play.
        instance = proxyWithGroupListOverrideIfRequired(instance);

        return instance;
    }

    /**
     * Does NOT have the secondary user source tagged in.
     */
    @Override
    public UserDirectory getPrimaryInstance() {
        // Stacks the proxies in a different order from getInstance: the card-id regex proxy is the
        // outermost layer here, above the additional-groups and override proxies.
        String sourceTypeStr = getConfigManager().getString("user-source.type");
        OptionsUserSourceType sourceType = OptionsUserSourceType.getEnum(sourceTypeStr);
        if (sourceType == null) {
            sourceType = OptionsUserSourceType.getPlatformDefault();
        }

        UserDirectory instance;
        if (sourceType == OptionsUserSourceType.LDAP) {
            // deliberately set up LDAP connection as our base to proxy other things around.
            instance = getPrimaryLDAPBaseInstance();
        } else {
            instance = getExtProcessBaseInstance(sourceType);
        }

        // Because the regex proxy goes on last here, users that AdditionalGroupsUserDirectoryProxy
        // fetches for file-defined groups also have their card numbers rewritten.
        instance = proxyWithAdditionalGroups(instance);
        instance = proxyWithGroupListOverrideIfRequired(instance);

        String cardIdRegex = getConfigManager().getString("user-source.card-id-regex");
        if (StringUtils.isNotBlank(cardIdRegex)) {
            instance = new PostProcessUserDirectoryProxy(instance, cardIdRegex);
        }

        return instance;
    }

    /**
     * Will return null if the secondary user source is not enabled.
     */
    @Override
    public UserDirectory getSecondaryInstance() {
        // Callers must handle a null return, since a disabled secondary source produces no
        // directory at all.
        boolean enabled = getConfigManager().getBoolean("user-source.2.enabled");
        if (!enabled) {
            return null;
        }

        logger.debug("Getting secondary LDAP instance.");
        // The secondary source is always LDAP, whatever "user-source.type" holds for the primary.
        UserDirectory instance = getSecondaryLDAPBaseInstance();

        instance = proxyWithAdditionalGroups(instance);
        instance = proxyWithGroupListOverrideIfRequired(instance);

        String cardIdRegex = getConfigManager().getString("user-source.2.card-id-regex");
        if (StringUtils.isNotBlank(cardIdRegex)) {
            instance = new PostProcessUserDirectoryProxy(instance, cardIdRegex);
        }

        return instance;
    }

    private UserDirectory getPrimaryLDAPBaseInstance() {
        return new LdapUserDirectory(getPrimaryLDAPConfig());
    }

    /**
     * Repeats the enabled check so that proxyWithSecondaryIfRequired can take a null return to
     * mean there is nothing to merge.
     */
    private UserDirectory getSecondaryLDAPBaseInstance() {
        boolean enabled = getConfigManager().getBoolean("user-source.2.enabled");
        if (!enabled) {
            return null;
        }
        return new LdapUserDirectory(getSecondaryLDAPConfig());
    }

    /**
     * Fills the connection settings first, then applies the schema defaults for the chosen type,
     * then overrides single schema fields that have a non-blank value. The override block comes
     * after setupSchemaDefaults so that explicitly set fields are the values that remain.
     */
    private LdapConfig getPrimaryLDAPConfig() {
        LdapConfig conf = new LdapConfig();
        ConfigManager cm = getConfigManager();

        conf.setLdapHost(cm.getString("ldap.host"));
        conf.setLdapPort(cm.getInteger("ldap.port"));

        conf.setBaseDN(cm.getString("ldap.base-dn"));
        conf.setAdminDN(cm.getString("ldap.admin-dn"));
        conf.setAdminPassword(cm.getString("ldap.admin-password"));

        conf.setUseSSL(cm.getBoolean("ldap.use-ssl"));
        conf.setFollowReferrals(cm.getBoolean("ldap.follow-referrals"));
        conf.setDereferenceAliases(cm.getString("ldap.dereference-aliases"));
        // For example, a missing key gives a batch size of 500, and "200" gives 200.
        conf.setMaxBatchSize(cm.getInteger("ldap.max-batch-size", LDAP_DEFAULT_MAX_BATCH_SIZE));
        conf.setAuthenticateDuplicateUsers(cm.getBoolean("ldap.authenticate-duplicate-users"));

        LdapSchemaType schemaType = LdapSchemaType.getEnum(cm.getString("ldap.schema.type"));
        // A missing or unrecognised schema type falls back to STANDARD_UNIX defaults.
        if (schemaType == null) {
            schemaType = LdapSchemaType.STANDARD_UNIX;
        }

        // setup all the defaults
        conf.setupSchemaDefaults(schemaType);

        // override fields which are explicitly set.
        String strValue = cm.getString("ldap.schema.user-name-field");
        // Blank or unset values keep the default field chosen by setupSchemaDefaults; this rule
        // holds for each override below.
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserNameField(strValue);
        }
        strValue = cm.getString("ldap.schema.user-full-name-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserFullNameField(strValue);
        }
        strValue = cm.getString("ldap.schema.user-email-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserEmailField(strValue);
        }
        strValue = cm.getString("ldap.schema.user-card-id-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setCardIdField(strValue);
        }
        strValue = cm.getString("ldap.schema.user-office-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserOfficeField(strValue);
        }
        strValue = cm.getString("ldap.schema.user-department-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserDepartmentField(strValue);
        }
        strValue = cm.getString("ldap.schema.user-name-search");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserNameSearch(strValue);
        }
        strValue = cm.getString("ldap.schema.group-name-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setGroupNameField(strValue);
        }
        strValue = cm.getString("ldap.schema.group-member-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setGroupMemberField(strValue);
        }
        strValue = cm.getString("ldap.schema.group-search");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setGroupSearch(strValue);
        }
        strValue = cm.getString("ldap.schema.posix-groups");
        // The raw string is tested first so that an absent key keeps the schema default; only a
        // present value is read as a boolean.
        if (StringUtils.isNotBlank(strValue)) {
            conf.setPosixGroups(cm.getBoolean("ldap.schema.posix-groups"));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Primary LDAP config: " + conf.toString());
        }

        return conf;
    }

    /**
     * Mirrors getPrimaryLDAPConfig key for key under the "ldap.2." prefix, so a new setting added
     * to one method has to be added to the other as well.
     */
    private LdapConfig getSecondaryLDAPConfig() {
        LdapConfig conf = new LdapConfig();
        ConfigManager cm = getConfigManager();

        conf.setLdapHost(cm.getString("ldap.2.host"));
        conf.setLdapPort(cm.getInteger("ldap.2.port"));

        conf.setBaseDN(cm.getString("ldap.2.base-dn"));
        conf.setAdminDN(cm.getString("ldap.2.admin-dn"));
        conf.setAdminPassword(cm.getString("ldap.2.admin-password"));

        conf.setUseSSL(cm.getBoolean("ldap.2.use-ssl"));
        conf.setFollowReferrals(cm.getBoolean("ldap.2.follow-referrals"));
        conf.setDereferenceAliases(cm.getString("ldap.2.dereference-aliases"));
        conf.setMaxBatchSize(cm.getInteger("ldap.2.max-batch-size", LDAP_DEFAULT_MAX_BATCH_SIZE));
        conf.setAuthenticateDuplicateUsers(cm.getBoolean("ldap.2.authenticate-duplicate-users"));

        LdapSchemaType schemaType = LdapSchemaType.getEnum(cm.getString("ldap.2.schema.type"));
        if (schemaType == null) {
            schemaType = LdapSchemaType.STANDARD_UNIX;
        }

        // setup all the defaults
        conf.setupSchemaDefaults(schemaType);

        // override fields which are explicitly set.
        String strValue = cm.getString("ldap.2.schema.user-name-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserNameField(strValue);
        }
        strValue = cm.getString("ldap.2.schema.user-full-name-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserFullNameField(strValue);
        }
        strValue = cm.getString("ldap.2.schema.user-email-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserEmailField(strValue);
        }
        strValue = cm.getString("ldap.2.schema.user-card-id-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setCardIdField(strValue);
        }
        strValue = cm.getString("ldap.2.schema.user-office-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserOfficeField(strValue);
        }
        strValue = cm.getString("ldap.2.schema.user-department-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserDepartmentField(strValue);
        }
        strValue = cm.getString("ldap.2.schema.user-name-search");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setUserNameSearch(strValue);
        }
        strValue = cm.getString("ldap.2.schema.group-name-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setGroupNameField(strValue);
        }
        strValue = cm.getString("ldap.2.schema.group-member-field");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setGroupMemberField(strValue);
        }
        strValue = cm.getString("ldap.2.schema.group-search");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setGroupSearch(strValue);
        }
        strValue = cm.getString("ldap.2.schema.posix-groups");
        if (StringUtils.isNotBlank(strValue)) {
            conf.setPosixGroups(cm.getBoolean("ldap.2.schema.posix-groups"));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Secondary LDAP config: " + conf.toString());
        }

        return conf;
    }

    /**
     * Returns the input unchanged when the secondary source is disabled. Otherwise the primary
     * goes first in the list, which gives it precedence in authenticateUser and getUserDetails of
     * the merged proxy.
     */
    private UserDirectory proxyWithSecondaryIfRequired(UserDirectory userDirectory) {
        UserDirectory secondaryDirectory = getSecondaryLDAPBaseInstance();
        if (secondaryDirectory == null) {
            return userDirectory;
        }
        return new MultipleSourceUserDirectoryProxy(Lists.newArrayList(userDirectory, secondaryDirectory));
    }

    /**
     * Always wraps; the additional-groups file is looked up on each query, not here.
     */
    private static UserDirectory proxyWithAdditionalGroups(UserDirectory userDirectory) {
        return new AdditionalGroupsUserDirectoryProxy(userDirectory);
    }

    private UserDirectory proxyWithGroupListOverrideIfRequired(UserDirectory userDirectory) {
        List<String> groupListOverride = getGroupListOverride();
        // getGroupListOverride returns either null or a non-empty list, so an override that leaves
        // no group names never installs the proxy.
        if (groupListOverride != null && groupListOverride.size() > 0) {
            userDirectory = new GroupListOverrideUserDirectoryProxy(userDirectory, groupListOverride);
        }
        return userDirectory;
    }

    /*
     * At the moment the user-source can be ExtProcess or LDAP. The first thing to do is to instantiate an non-proxy
     * version of the ext process of the LDAP. Next we can wrap in various proxied.
     */
    private UserDirectory getExtProcessBaseInstance(OptionsUserSourceType type) {
        // For now they both come out the same.
        return (UserDirectory) _beanFactory.getBean(BEAN_USER_DIRECTORY_EXT_PROCESS);
    }

    @Override
    public boolean isGroupListOverrideEnabled() {
        // Uses the same test as proxyWithGroupListOverrideIfRequired, so this reports exactly
        // whether built directories carry the override proxy.
        List<String> groupListOverride = getGroupListOverride();
        return groupListOverride != null && groupListOverride.size() > 0;
    }

    // Returns the group list override, if there is one configured. Null otherwise.
    private List<String> getGroupListOverride() {
        // Parses the override setting. For example, "Staff | Admin,IT | staff" contains a pipe, so
        // it splits only on pipes into "Staff", "Admin,IT" and "staff". The duplicate check is
        // case-sensitive, so both spellings of staff are kept, and the stable case-insensitive
        // sort gives "Admin,IT", "Staff", "staff".
        List<String> groups = null;
        String groupListOverride = getConfigManager().getString("user-source.group-list-override");
        if (StringUtils.isNotBlank(groupListOverride)) {

            // Pipe '|' overrides commas, so if both pipes and commas are defined, then split only on pipes.
            String[] splitGroups;
            if (groupListOverride.contains("|")) {
                // Whitespace around each separator is consumed by the pattern, and String.split
                // drops trailing empty entries, so "A|B|" yields just "A" and "B".
                splitGroups = groupListOverride.split("\\s*\\|\\s*");
            } else {
                splitGroups = groupListOverride.split("\\s*,\\s*");
            }

            groups = new ArrayList<String>(splitGroups.length);
            for (String g : splitGroups) {
                // Blank entries such as the middle one in "A,,B" are skipped. Duplicates are
                // dropped only when they match exactly, including case.
                if (StringUtils.isNotBlank(g) && !groups.contains(g)) {
                    groups.add(g);
                }
            }

            Collections.sort(groups, String.CASE_INSENSITIVE_ORDER);
            // A value made only of separators and spaces leaves the list empty, and it is turned
            // into null here to match the no-override case.
            if (groups.size() == 0) {
                groups = null;
            }
        }
        return groups;
    }

    @Override
    public boolean isUserSourceValid(OptionsUserSourceType type) {
        // Checks the type passed in, not the configured one, using a base instance without
        // proxies. Any exception, including a failed bean lookup, is logged and reported as not
        // valid.
        try {
            UserDirectory instance;
            if (type == OptionsUserSourceType.LDAP) {
                // we need to use LDAP mode if the type is LDAP
                instance = getPrimaryLDAPBaseInstance();
            } else {
                instance = getExtProcessBaseInstance(type);
            }
            return instance.isUserSourceValid(type);
        } catch (Exception e) {
            logger.error("Error checking if user source type is valid. Assuming not valid type. Type: " + type + " Error: " + e.getMessage(), e);
            return false;
        }
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    /**
     * Must be set before any factory method runs, since each method reads configuration through
     * getConfigManager.
     */
    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        _beanFactory = beanFactory;
    }

    /*
     * USER DIRECTORY PROXIES
     */

    private static class MultipleSourceUserDirectoryProxy implements UserDirectory {
        /**
         * Immutable copy; its order is the order of precedence for authentication and user
         * lookups.
         */
        private final List<UserDirectory> _userDirectories;

        private MultipleSourceUserDirectoryProxy(List<UserDirectory> userDirectories) {
            // A single directory is rejected, because proxyWithSecondaryIfRequired returns an
            // unwrapped directory in that case.
            Preconditions.checkArgument(userDirectories.size() > 1, "Require at least 2 user directories");
            _userDirectories = ImmutableList.copyOf(userDirectories);
        }

        @Override
        public UserAuthenticationResponse authenticateUser(String networkUserName, String password) {
            // As soon as we get a successful authentication back, return it. If we have a list of auth fails
            // then we get those and add them to a decent error state.
            List<UserAuthenticationResponse> failedResponses = Lists.newArrayList();

            // Stops at the first valid response, so later sources are never asked once an earlier
            // one accepts the credentials.
            for (UserDirectory ud : _userDirectories) {
                UserAuthenticationResponse response = ud.authenticateUser(networkUserName, password);
                if (response.isValid()) {
                    return response;
                }
                failedResponses.add(response);
            }

            // must have had failures. Good opportunity to combine all the errors.
            Set<String> allErrors = Sets.newLinkedHashSet();
            for (UserAuthenticationResponse response : failedResponses) {
                allErrors.add(response.getError());
            }

            String combinedErrors;
            if (allErrors.size() == 1) {
                combinedErrors = allErrors.iterator().next();
            } else {
                combinedErrors = allErrors.toString();
            }

            return UserAuthenticationResponse.fail(combinedErrors);
        }

        @Override
        public List<String> getAllGroupNames() {
            // Takes the union of all sources. Duplicates are removed by exact string equality,
            // while the sort ignores case, so "Staff" and "staff" both appear next to each other.
            Set<String> groupNameSet = Sets.newHashSet();
            for (UserDirectory ud : _userDirectories) {
                groupNameSet.addAll(ud.getAllGroupNames());
            }

            // sort list and return
            List<String> groupNameList = Lists.newArrayList(groupNameSet);
            Collections.sort(groupNameList, String.CASE_INSENSITIVE_ORDER);
            return groupNameList;
        }

        @Override
        public List<BasicUserDetails> getAllUsers() {
            // Users returned by more than one source are merged only when BasicUserDetails
            // equality treats them as equal; otherwise both entries are returned.
            Set<BasicUserDetails> userSet = Sets.newHashSet();
            for (UserDirectory ud : _userDirectories) {
                userSet.addAll(ud.getAllUsers());
            }

            // sort list and return
            List<BasicUserDetails> userList = Lists.newArrayList(userSet);
            Collections.sort(userList, UserUtils.buildBasicDetailsUserNameComparator());
            return userList;
        }

        @Override
        public List<BasicUserDetails> getGroupMembers(String groupName) {
            // Merged the same way as getAllUsers, so the group can draw members from every source.
            Set<BasicUserDetails> userSet = Sets.newHashSet();
            for (UserDirectory ud : _userDirectories) {
                userSet.addAll(ud.getGroupMembers(groupName));
            }

            // sort list and return
            List<BasicUserDetails> userList = Lists.newArrayList(userSet);
            Collections.sort(userList, UserUtils.buildBasicDetailsUserNameComparator());
            return userList;
        }

        @Override
        public List<String> getGroupMemberUserNames(String groupName) {
            // The names come from each source's own lookup; names differing only in case stay as
            // separate entries.
            Set<String> userNameSet = Sets.newHashSet();
            for (UserDirectory ud : _userDirectories) {
                userNameSet.addAll(ud.getGroupMemberUserNames(groupName));
            }

            // sort list and return
            List<String> userNameList = Lists.newArrayList(userNameSet);
            Collections.sort(userNameList, String.CASE_INSENSITIVE_ORDER);
            return userNameList;
        }

        @Override
        public BasicUserDetails getUserDetails(String externalUserName) {
            // Logic here is that the FIRST source to find the user is authoritative. Hence if we find a user in the
            // first source, we need NOT proceed to second source for user details.
            for (UserDirectory ud : _userDirectories) {
                BasicUserDetails userDetails = ud.getUserDetails(externalUserName);
                if (userDetails != null) {
                    return userDetails;
                }
            }
            return null;
        }

        @Override
        public boolean isUserInGroup(String externalUserName, String groupName) {
            // A user counts as a member if any source says so.
            for (UserDirectory ud : _userDirectories) {
                if (ud.isUserInGroup(externalUserName, groupName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isUserSourceValid(OptionsUserSourceType userSource) {
            // Valid only when every source reports the type as valid; the first refusal ends the
            // check.
            for (UserDirectory ud : _userDirectories) {
                if (!ud.isUserSourceValid(userSource)) {
                    return false;
                }
            }
            return true;
        }
    }

    private static class GroupListOverrideUserDirectoryProxy extends BaseUserDirectoryProxy {
        /**
         * Only getAllGroupNames is replaced; membership and user queries still go to the wrapped
         * directory.
         */
        private final List<String> _groupListOverride;

        /**
         * @param realDirectory      the underlying 'real' user directory implementation
         * @param groupListOverride  the list of groups to overrides the 'real' list from the underlying directory.
         */
        private GroupListOverrideUserDirectoryProxy(UserDirectory realDirectory, List<String> groupListOverride) {
            super(realDirectory);
            _groupListOverride = ImmutableList.copyOf(groupListOverride);
        }

        @Override
        public List<String> getAllGroupNames() {
            if (logger.isDebugEnabled()) {
                logger.debug("User source group list override defined. Override Groups: " + _groupListOverride);
            }
            // Returns a new mutable copy each time, so callers can change the list without
            // touching the immutable field.
            return Lists.newArrayList(_groupListOverride);
        }
    }

    private static class AdditionalGroupsUserDirectoryProxy extends BaseUserDirectoryProxy {

        /**
         * A split pattern that accepts a tab, '=' or ':' between a group and a user. "Staff=jdoe"
         * gives group "Staff" and user "jdoe". "a:b:c" gives three parts and is rejected, and
         * "Staff=" loses its empty trailing part to split, so it is rejected too.
         */
        private static final String SPLIT_LIST = "\t|=|:";
        private static final String ADDITIONAL_GROUPS_FILENAME = "additional-groups.txt";
        /**
         * Only the path is fixed at construction time. The file is reread on every query, so edits
         * take effect without building a new directory.
         */
        private File _groupsFile = null;

        /**
         * @param origUserDirectory the underlying 'real' user directory implementation
         */
        private AdditionalGroupsUserDirectoryProxy(UserDirectory origUserDirectory) {
            super(origUserDirectory);

            // look for additional groups file in the conf directory
            final String confDir = ServerConfig.getInstance().getConfPath();
            // The conf path comes from the ServerConfig singleton when the proxy is built, so it
            // must be available by then.
            _groupsFile = new File(confDir, ADDITIONAL_GROUPS_FILENAME);
        }

        /**
         * Extract: group==>user values from the file and return if there are any.
         *
         * @return set of users in the group defined in the file (or all group names when groupName is null), or an
         *         empty set if there are none.
         */
        private Set<String> extractDetailsFromFile(String groupName) {

            // A missing or unreadable file yields an empty set, which every caller treats as
            // "nothing defined" and answers from the wrapped directory.
            if (!_groupsFile.exists() || !_groupsFile.canRead()) {
                return new HashSet<String>(0);
            }

            Set<String> resultsSet = new HashSet<String>();
            FileInputStream fstream = null;
            DataInputStream in = null;
            BufferedReader br = null;

            try {
                int lineNo = 0;
                String line;
                fstream = new FileInputStream(_groupsFile);
                // The file is decoded with the platform default character set.
                br = new BufferedReader(new InputStreamReader(fstream));
                while ((line = br.readLine()) != null) {
                    lineNo++;

                    // Leading and trailing whitespace is removed first, so blank lines and lines
                    // whose first visible character is '#' are skipped.
                    line = StringUtils.trimToNull(line);
                    if (line == null || line.startsWith("#")) {
                        continue;
                    }

                    String[] temp = line.split(SPLIT_LIST);
                    if (temp.length != 2) {
                        logger.error("Invalid line format in " + _groupsFile.getAbsolutePath() + " on line " + lineNo);
                        continue;
                    }

                    String group = StringUtils.trimToNull(temp[0]);
                    String username = StringUtils.trimToNull(temp[1]);

                    // A null group name collects the distinct group names in the file; otherwise
                    // it collects the users of that one group.
                    if (groupName == null) {
                        if (group != null) {
                            resultsSet.add(group);
                        }
                    } else {
                        // Group names must match exactly, including case, while user names are
                        // stored in lower case so later lookups can compare them in lower case.
                        if (groupName.equals(group) && username != null) {
                            resultsSet.add(username.toLowerCase());
                        }
                    }
                }

            } catch (Exception e) {
                // Lines read before the error stay in the set, so a failure part way through
                // returns a partial result rather than an empty one.
                logger.error("IO error raised when trying additional groups file: " + _groupsFile.getAbsolutePath(), e);
            } finally {
                IOUtils.closeQuietly(br);
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(fstream);
            }

            return resultsSet;
        }

        @Override
        public List<String> getAllGroupNames() {
            // get the additional groups first.
            Set<String> additionalGroups = this.extractDetailsFromFile(null); // null means get all groups.
            // Without file groups the wrapped list is returned as is, with its own order; only the
            // merged list is sorted here.
            if (additionalGroups.size() == 0) {
                return _origUserDirectory.getAllGroupNames();
            }

            // Create an amalgamated list
            Set<String> amalgamated = new HashSet<String>(additionalGroups);
            amalgamated.addAll(_origUserDirectory.getAllGroupNames());

            // copy to return list and sort it.
            List<String> ret = new ArrayList<String>(amalgamated);
            Collections.sort(ret, String.CASE_INSENSITIVE_ORDER);
            return ret;
        }

        @Override
        public List<String> getGroupMemberUserNames(String groupName) {
            // get any users specified for the group from the file.
            Set<String> usersFromFile = extractDetailsFromFile(groupName);
            // Once the file names any user for a group, the file's list replaces the directory's
            // members for that group entirely.
            if (usersFromFile.size() == 0) {
                return _origUserDirectory.getGroupMemberUserNames(groupName);
            }

            // copy to return list and sort
            List<String> ret = new ArrayList<String>(usersFromFile);
            Collections.sort(ret, String.CASE_INSENSITIVE_ORDER);
            return ret;
        }

        @Override
        public List<BasicUserDetails> getGroupMembers(String groupName) {
            // get any users specified for the group from the file.
            Set<String> usersFromFile = extractDetailsFromFile(groupName);
            if (usersFromFile.size() == 0) {
                return _origUserDirectory.getGroupMembers(groupName);
            }

            // Each lower-cased name from the file is looked up in the wrapped directory, and names
            // it does not know are dropped. The result can therefore be smaller than the file's
            // list, or even empty.
            List<BasicUserDetails> ret = new ArrayList<BasicUserDetails>(usersFromFile.size());
            for (String username : usersFromFile) {
                BasicUserDetails bud = _origUserDirectory.getUserDetails(username);
                if (bud != null) {
                    ret.add(bud);
                }
            }

            Collections.sort(ret, UserUtils.buildBasicDetailsUserNameComparator());
            return ret;
        }

        @Override
        public boolean isUserInGroup(String externalUserName, String groupName) {
            // look at file first
            Set<String> usersFromFile = extractDetailsFromFile(groupName);
            // A group defined in the file decides membership from the file alone, without asking
            // the wrapped directory.
            if (usersFromFile.size() == 0) {
                // nothing defined for group in file, so refer to underlying.
                return _origUserDirectory.isUserInGroup(externalUserName, groupName);
            }

            // Now look at the file contents only
            return usersFromFile.contains(StringUtils.trimToEmpty(externalUserName).toLowerCase());
        }
    }



    private static class PostProcessUserDirectoryProxy extends BaseUserDirectoryProxy {

        /**
         * Stays null when the regex is blank or fails to compile, which turns every
         * post-processing call into a pass-through.
         */
        private Pattern _cardRegex;

        /**
         * @param realDirectory  the underlying 'real' user directory implementation
         */
        private PostProcessUserDirectoryProxy(UserDirectory realDirectory, String cardIdRegex) {
            super(realDirectory);

            if (StringUtils.isNotBlank(cardIdRegex)) {
                try {
                    // A bad pattern is logged and not rethrown, so the directory still works, just
                    // without card-number rewriting.
                    _cardRegex = Pattern.compile(cardIdRegex);
                } catch (PatternSyntaxException pse) {
                    logger.error("Error compiling card regex: " + pse.getMessage(), pse);
                }

            }
        }

        private BasicUserDetails postProcessUser(BasicUserDetails user) {
            // if there is no card id regex defined, then we don't need to process the card id/no field.
            // A null user (not found) is passed through unchanged.
            if (_cardRegex == null || user == null) {
                return user;
            }

            String cardNo = StringUtils.trimToNull(user.getCardNumber());
            if (cardNo == null) {
                return user;
            }

            Matcher m = _cardRegex.matcher(cardNo);
            // Uses find, so the regex may match anywhere in the card number. For example,
            // "0*(\d+)" applied to "000123" captures "123" as group 1, and that value replaces the
            // card number. A pattern with no capture group leaves the trimmed card number as it
            // is.
            if (m.find()) {
                if (m.groupCount() == 0) {
                    // don't use the regex, if there are no groups defined in it.
                    logger.debug("No groups defined, so don't use the card/id regex.");
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Extracted: " + m.group(0) + " from card no: " + cardNo + " for user: " + user.getUserName());
                    }
                    cardNo = m.group(1);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Card: " + cardNo + " does not match regex, so card number ignored for user: " + user.getUserName());
                }
                // A card number the regex does not match is blanked, not kept.
                cardNo = StringUtils.EMPTY;
            }

            // Changes the object returned by the wrapped directory in place and returns that same
            // object.
            user.setCardNumber(cardNo);
            return user;
        }

        private List<BasicUserDetails> postProcessUsers(List<BasicUserDetails> users) {
            // Lists are also processed in place, so the caller gets the same list with its
            // elements changed.
            if (_cardRegex == null) {
                return users;
            }

            for (BasicUserDetails u : users) {
                postProcessUser(u);
            }
            return users;
        }

        @Override
        public List<BasicUserDetails> getAllUsers() {
            // Only the three calls that return BasicUserDetails are post-processed; authentication
            // and name-only queries pass through unchanged.
            return postProcessUsers(super.getAllUsers());
        }

        @Override
        public List<BasicUserDetails> getGroupMembers(String groupName) {
            return postProcessUsers(super.getGroupMembers(groupName));
        }

        @Override
        public BasicUserDetails getUserDetails(String externalUserName) {
            return postProcessUser(super.getUserDetails(externalUserName));
        }
    }

    /**
     * Forwards calls to the wrapped directory so that each subclass overrides only the calls it
     * changes.
     */
    private static abstract class BaseUserDirectoryProxy implements UserDirectory {

        /**
         * Protected so subclasses can call the wrapped directory directly, bypassing their own
         * overrides, as AdditionalGroupsUserDirectoryProxy does when it fetches user details.
         */
        protected final UserDirectory _origUserDirectory;

        private BaseUserDirectoryProxy(UserDirectory realDirectory) {
            _origUserDirectory = realDirectory;
        }

        @Override
        public UserAuthenticationResponse authenticateUser(String networkUserName, String password) {
            return _origUserDirectory.authenticateUser(networkUserName, password);
        }

        @Override
        public List<String> getAllGroupNames() {
            return _origUserDirectory.getAllGroupNames();
        }

        @Override
        public List<BasicUserDetails> getAllUsers() {
            return _origUserDirectory.getAllUsers();
        }

        @Override
        public List<BasicUserDetails> getGroupMembers(String groupName) {
            return _origUserDirectory.getGroupMembers(groupName);
        }

        @Override
        public List<String> getGroupMemberUserNames(String groupName) {
            return _origUserDirectory.getGroupMemberUserNames(groupName);
        }

        @Override
        public boolean isUserInGroup(String externalUserName, String groupName) {
            return _origUserDirectory.isUserInGroup(externalUserName, groupName);
        }

        @Override
        public boolean isUserSourceValid(OptionsUserSourceType userSource) {
            return _origUserDirectory.isUserSourceValid(userSource);
        }

        @Override
        public BasicUserDetails getUserDetails(String externalUserName) {
            return _origUserDirectory.getUserDetails(externalUserName);
        }
    }
}
