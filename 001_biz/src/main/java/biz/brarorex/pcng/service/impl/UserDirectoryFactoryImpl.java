/*
 * Builds the UserDirectory objects the rest of the program queries for users, groups and logins,
 * based on the configured primary and secondary user source types. A base directory is created
 * first: one LdapUserDirectory per base DN for LDAP-family types, a NoConfiguredUserDirectory for
 * NONE, an AADUserDirectory for AZURE_AD_GRAPH, or the "userDirectoryExtProcess" bean for anything
 * else. That base is then wrapped in decorator proxies that all extend BaseUserDirectoryProxy,
 * except the multi-source one. One proxy adds groups from a text file, one replaces the group
 * list, one filters card numbers with a regex, and one fans calls out across several directories.
 * Spring must inject the config manager, LDAP and network settings and the bean factory before any
 * getter is called.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.BasicUserNameFromDir;
import biz.brarorex.pcng.domain.UserSourceConfig;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ldap.LdapConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.userSync.LdapConnectionConfig;
import biz.brarorex.pcng.service.userSync.LdapSettings;
import biz.brarorex.pcng.service.userSync.NoConfiguredUserDirectory;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "userDirectoryFactory"; BeanFactoryAware supplies the factory
 * that getExtProcessBaseInstance uses to look up the external-process directory by name.
 */
@Service("userDirectoryFactory")
public class UserDirectoryFactoryImpl implements UserDirectoryFactory, BeanFactoryAware
{
  private static final Logger logger = LoggerFactory.getLogger(UserDirectoryFactoryImpl.class);

  /**
   * Bean name fetched whenever a source type is not LDAP-family, not NONE and not AZURE_AD_GRAPH.
   */
  private static final String BEAN_USER_DIRECTORY_EXT_PROCESS = "userDirectoryExtProcess";

  /**
   * Set as the fallback email attribute on primary or secondary configs of type AZURE_AD, and only
   * when no email field is configured for that side.
   */
  private static final String AZURE_AD_USER_PRINCIPAL_NAME_FIELD = "userPrincipalName";

  /**
   * These four dependencies are null until the setters and setBeanFactory run; every getter below
   * reads at least one of them.
   */
  private ConfigManager _configManager;

  private BeanFactory _beanFactory;

  private LdapSettings ldapSettings;

  private NetworkSettings networkSettings;

  @Override
  public UserDirectory getInstance()
  {
    OptionsUserSourceType sourceType = getPrimaryInstanceSourceType();
    logger.debug("Getting instance of user directory type: {}", sourceType);

    // For G_SUITE_LDAP with more than one base DN, this is already a
    // MultipleSourceUserDirectoryProxy over one directory per DN.
    UserDirectory instance = userDirectoryOfTypeOrTypes(sourceType, true);
    // NONE returns the bare NoConfiguredUserDirectory, with no regex, secondary, additional-groups
    // or override proxy around it.
    if (sourceType == OptionsUserSourceType.NONE)
    {
      return instance;
    }
    // The order gives the final nesting. The primary regex proxy is innermost, so the secondary
    // source, merged next, keeps its own user-source.2 regex. The additional-groups and override
    // proxies wrap last, so they cover groups from both sources. Example with regex set, secondary
    // enabled and an override list: GroupListOverride → AdditionalGroups →
    // MultipleSource[PostProcess(primary), PostProcess(secondary)].
    instance = proxyUserDirectoryWithIdRegex(instance, _configManager.getString("user-source.card-id-regex"));
    instance = proxyWithSecondaryIfRequired(instance);
    instance = proxyWithAdditionalGroups(instance);
    instance = proxyWithGroupListOverrideIfRequired(instance);
    return instance;
  }

  /**
   * Wraps only for a non-blank pattern; null or blank returns the same instance, so callers can
   * pass the raw config value without checking it.
   */
  private UserDirectory proxyUserDirectoryWithIdRegex(final UserDirectory instance, final String cardIdRegex)
  {
    if (StringUtils.isNotBlank(cardIdRegex))
    {
      return new PostProcessUserDirectoryProxy(instance, cardIdRegex);
    }
    return instance;
  }

  @Override
  public List<UserDirectory> getPrimaryInstances()
  {
    // Unlike getInstance, every LDAP-family type is split per base DN here, each directory is
    // wrapped on its own, and the secondary source is never merged in.
    OptionsUserSourceType sourceType = getPrimaryInstanceSourceType();
    List<UserDirectory> instances = userDirectoryOfTypes(sourceType, true);
    if (sourceType == OptionsUserSourceType.NONE)
    {
      return instances;
    }
    return updateUserDirectoriesProxyData(instances);
  }

  /**
   * Uses the primary regex key; the secondary list passes user-source.2.card-id-regex to the
   * two-argument overload instead.
   */
  private List<UserDirectory> updateUserDirectoriesProxyData(List<UserDirectory> instances)
  {
    return updateUserDirectoriesProxyData(instances, _configManager.getString("user-source.card-id-regex"));
  }

  private List<UserDirectory> updateUserDirectoriesProxyData(List<UserDirectory> instances, String cardIdRegex)
  {
    // A null or empty list is returned as it is, so a null input stays null.
    if (CollectionUtils.isEmpty(instances))
    {
      return instances;
    }

    List<UserDirectory> userDirectories = new ArrayList<>();

    // Nesting here is PostProcess outermost, then GroupListOverride, then AdditionalGroups around
    // the directory. getInstance puts the regex innermost instead. The regex proxy changes only
    // getAllUsers, getGroupMembers and getUserDetails, and the other two proxies pass those calls
    // through or call getUserDetails on the layer below. So card numbers from those calls are
    // filtered in both layouts.
    for (UserDirectory userDirectory : instances){
      userDirectory = proxyWithAdditionalGroups(userDirectory);
      userDirectory = proxyWithGroupListOverrideIfRequired(userDirectory);
      userDirectory = proxyUserDirectoryWithIdRegex(userDirectory, cardIdRegex);
      userDirectories.add(userDirectory);
    }

    return userDirectories;
  }

  @Override
  public UserDirectory getPrimaryInstance()
  {
    OptionsUserSourceType sourceType = getPrimaryInstanceSourceType();
    // Builds a single directory even for LDAP-family types: one LdapConfig from the connection
    // config, without splitting base DNs and without the secondary source.
    UserDirectory instance = userDirectoryOfType(sourceType, true);
    if (sourceType == OptionsUserSourceType.NONE)
    {
      return instance;
    }
    instance = proxyWithAdditionalGroups(instance);
    instance = proxyWithGroupListOverrideIfRequired(instance);
    instance = proxyUserDirectoryWithIdRegex(instance, _configManager.getString("user-source.card-id-regex"));
    return instance;
  }

  @Override
  public List<UserDirectory> getSecondaryInstances()
  {
    // Reads the secondary type, which becomes LDAP when unset, but does not check
    // user-source.2.enabled, unlike getSecondaryInstance.
    OptionsUserSourceType sourceType = getSecondaryInstanceSourceType();
    List<UserDirectory> instances = userDirectoryOfTypes(sourceType, false);
    if (sourceType == OptionsUserSourceType.NONE)
    {
      return instances;
    }
    // Each secondary directory gets the secondary card-id regex rather than the primary one.
    return updateUserDirectoriesProxyData(instances, _configManager.getString("user-source.2.card-id-regex"));
  }

  private OptionsUserSourceType getPrimaryInstanceSourceType()
  {
    OptionsUserSourceType sourceType = OptionsUserSourceType.getEnum(_configManager.getString("user-source.type"));
    // An unrecognised or missing value gives null from getEnum here and is treated the same as an
    // explicit NONE, with a warning.
    if (sourceType == null || sourceType == OptionsUserSourceType.NONE)
    {
      logger.warn("No user details were synced because the user information source has not been set up.");
      sourceType = OptionsUserSourceType.NONE;
      return sourceType;
    }

    // A type that cannot run on this platform also falls back to NONE, but this is logged only at
    // debug level, so it is quieter than the unset case.
    if (!sourceType.isSupportedOnThisPlatform())
    {
      logger.debug("Primary user source type ({}) not supported on this platform.", sourceType);
      sourceType = OptionsUserSourceType.NONE;
    }
    return sourceType;
  }

  @Override
  public UserDirectory getSecondaryInstance()
  {
    // Returns null when user-source.2.enabled is false, so callers must check for null before use.
    UserDirectory instance = getSecondaryBaseInstance();
    if (instance == null)
    {
      return null;
    }

    // Same wrapping order as getPrimaryInstance, with the regex outermost and read from the
    // secondary key.
    instance = proxyWithAdditionalGroups(instance);
    instance = proxyWithGroupListOverrideIfRequired(instance);
    instance = proxyUserDirectoryWithIdRegex(instance, _configManager.getString("user-source.2.card-id-regex"));
    return instance;
  }

  private OptionsUserSourceType getSecondaryInstanceSourceType()
  {
    // An unset or unrecognised secondary type falls back to LDAP, not NONE, and it is not checked
    // for platform support the way the primary type is.
    return Optional.ofNullable(OptionsUserSourceType.getEnum(_configManager.getString("user-source.2.type")))
        .orElse(OptionsUserSourceType.LDAP);
  }

  @Nullable
  private UserDirectory getSecondaryBaseInstance()
  {
    // Returns the bare directory with no proxies; getSecondaryInstance and
    // proxyWithSecondaryIfRequired each add their own wrapping.
    boolean enabled = _configManager.getBoolean("user-source.2.enabled");
    if (!enabled)
    {
      return null;
    }
    logger.debug("Getting secondary instance.");
    OptionsUserSourceType userSourceType = getSecondaryInstanceSourceType();
    return userDirectoryOfTypeOrTypes(userSourceType, false);
  }

  /**
   * Create the UserDirectory instance based on the specified user source type and whether primary user source
   *
   * @param sourceType  Source type. Can either be primary or secondary user source type
   * @param primary True if primary, False if secondary.
   * @return a create UserDirectory instance
   */
  private UserDirectory userDirectoryOfTypeOrTypes(final OptionsUserSourceType sourceType, final boolean primary)
  {
    // Only G_SUITE_LDAP is split per base DN on this path; other LDAP-family types get one
    // combined config. A single-element list is returned unwrapped because
    // MultipleSourceUserDirectoryProxy rejects fewer than two directories. An empty list also
    // reaches that constructor, which then throws IllegalArgumentException.
    if (OptionsUserSourceType.G_SUITE_LDAP == sourceType)
    {
      List<UserDirectory> userDirectories = userDirectoryOfTypes(sourceType, primary);

      if (1 == userDirectories.size())
      {
        return userDirectories.getFirst();
      }

      return new MultipleSourceUserDirectoryProxy(userDirectories);
    }

    return userDirectoryOfType(sourceType, primary);
  }

  /**
   * Create the UserDirectory instance based on the specified user source type and whether primary user source
   *
   * @param sourceType  Source type. Can either be primary or secondary user source type
   * @param  primary True if primary, False if secondary
   * @return a create UserDirectory instance
   */
  private UserDirectory userDirectoryOfType(final OptionsUserSourceType sourceType, final boolean primary)
  {
    UserDirectory instance;
    // LDAP-family types are checked first, so none of them reach the NONE, AZURE_AD_GRAPH or
    // external-process branches. The primary flag only chooses which connection config and which
    // schema key set (ldap.* or ldap.2.*) are used.
    if (sourceType.isLdapFamily())
    {
      if (primary)
      {
        instance = new LdapUserDirectory(getPrimaryLDAPConfig(sourceType), _configManager);
      }
      else
      {
        instance = new LdapUserDirectory(getSecondaryLDAPConfig(sourceType), _configManager);
      }
    }
    else if (sourceType.equals(OptionsUserSourceType.NONE))
    {
      instance = new NoConfiguredUserDirectory();
    }
    else if (sourceType.equals(OptionsUserSourceType.AZURE_AD_GRAPH))
    {
      // AZURE_AD_GRAPH is built from the config manager and network settings, not from an
      // LdapConfig, so none of the ldap.schema keys apply to it.
      instance = new AADUserDirectory(_configManager, networkSettings);
    }
    else
    {
      // The fallback for every remaining type; it is fetched from the bean factory by name instead
      // of being constructed here.
      instance = getExtProcessBaseInstance();
    }
    logger.debug("Selected {} {} user source: {}", primary ? "primary" : "secondary", sourceType, instance);
    return instance;
  }

  /**
   * Create a list of UserDirectory instances based on specified type and whether primary or secondary type.
   *
   * @param sourceType  Either primary or secondary type
   * @param primary Specify whether Primary or Secondary user source type
   * @return a list of user directory that matches the specified sourceType.
   */
  private List<UserDirectory> userDirectoryOfTypes(final OptionsUserSourceType sourceType, final boolean primary)
  {
    // Same dispatch as userDirectoryOfType, but LDAP-family types yield one directory per base DN.
    // Null configs are skipped, so the LDAP-family list can be empty. Every other type adds
    // exactly one element.
    List<UserDirectory> instances = new ArrayList<>();
    if (sourceType.isLdapFamily())
    {
      if (primary)
      {
        for (LdapConfig ldapConfig : getPrimaryLDAPConfigs(sourceType))
        {
          if (ldapConfig == null)
          {
            continue;
          }
          instances.add(new LdapUserDirectory(ldapConfig, _configManager));
        }
      }
      else
      {
        for (LdapConfig ldapConfig : getSecondaryLDAPConfigs(sourceType))
        {
          if (ldapConfig == null)
          {
            continue;
          }
          instances.add(new LdapUserDirectory(ldapConfig, _configManager));
        }
      }
    }
    else if (sourceType.equals(OptionsUserSourceType.NONE))
    {
      instances.add(new NoConfiguredUserDirectory());
    }
    else if (sourceType.equals(OptionsUserSourceType.AZURE_AD_GRAPH))
    {
      instances.add(new AADUserDirectory(_configManager, networkSettings));
    }
    else
    {
      instances.add(getExtProcessBaseInstance());
    }

    logger.debug("Selected {} {} user sources: {}", primary ? "primary" : "secondary", sourceType, instances);
    return instances;
  }

  private LdapConfig getPrimaryLDAPConfig(final OptionsUserSourceType sourceType)
  {
    // Builds one config from the whole primary connection config, without a base DN argument, then
    // applies the ldap.schema.* overrides.
    LdapConfig conf = ldapSettings.loadConnectionConfig().createLdapConfig(sourceType.getType(), true);
    populateLDAPConfigWithPrimaryConfigurations(conf, sourceType);
    return conf;
  }

  private List<LdapConfig> getPrimaryLDAPConfigs(final OptionsUserSourceType sourceType)
  {
    List<LdapConfig> ldapConfigs = new ArrayList<>();
    // The base DN string is split on commas by splitDomainNames, which never returns an empty
    // list. So at least one config is built even when no base DN is set.
    List<String> baseDNs = splitDomainNames(ldapSettings.loadConnectionConfig().getBaseDN());
    // When qualified group names are in use, each config also gets its base DN through
    // setDomainName; otherwise only the schema overrides are applied.
    boolean useQualifiedGroupNames = UserSourceConfig.PRIMARY.usesQualifiedGroupNames(_configManager);

    for (String baseDN : baseDNs)
    {
      // loadConnectionConfig is called again for each base DN instead of reusing the result read
      // above.
      LdapConnectionConfig connectionConfig = ldapSettings.loadConnectionConfig();
      LdapConfig conf = connectionConfig.createLdapConfig(sourceType.getType(), true, baseDN);
      if (useQualifiedGroupNames)
      {
        populateLDAPConfigWithPrimaryConfigurations(conf, sourceType, baseDN);
      }
      else
      {
        populateLDAPConfigWithPrimaryConfigurations(conf, sourceType);
      }

      logger.debug("Primary LDAP config: {}", conf);
      ldapConfigs.add(conf);
    }

    return ldapConfigs;
  }

  public static List<String> splitDomainNames(String domainNames)
  {
    // Trims each comma-separated part, drops empty ones and removes repeats while keeping
    // first-seen order. Example: " dc=a , ,dc=b,dc=a" gives ["dc=a", "dc=b"]. A null argument
    // throws NullPointerException from split.
    List<String> list = Arrays.stream(domainNames.split(","))
        .map(String::trim)
        .filter(domainName -> !domainName.isEmpty())
        .distinct()
        .collect(Collectors.toList());

    // When no part is left, for example "" or " , ", a single empty-string entry is added so that
    // callers still loop once.
    if (list.isEmpty())
    {
      list.add("");
    }

    return list;
  }

  private void populateLDAPConfigWithPrimaryConfigurations(LdapConfig conf, OptionsUserSourceType sourceType, String domainName)
  {
    // The shared schema overrides run first, and then the domain name is stored on the same
    // config.
    populateLDAPConfigWithPrimaryConfigurations(conf, sourceType);
    conf.setDomainName(domainName);
  }

  private void populateLDAPConfigWithPrimaryConfigurations(LdapConfig conf, OptionsUserSourceType sourceType)
  {
    // Each ldap.schema.* key below is applied only when non-blank, so any value already placed in
    // conf by createLdapConfig stays when the key is unset. The exceptions are noted where they
    // occur.
    String strValue = _configManager.getString("ldap.schema.user-name-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserNameField(strValue);
    }

    strValue = _configManager.getString("ldap.schema.user-full-name-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserFullNameField(strValue);
    }

    strValue = _configManager.getString("ldap.schema.user-email-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserEmailField(strValue);
    }
    else if (sourceType == OptionsUserSourceType.AZURE_AD)
    {
      // For Azure AD, use "userPrincipalName" as a fall back email field if not set
      conf.setFallbackEmailField(AZURE_AD_USER_PRINCIPAL_NAME_FIELD);
    }

    strValue = _configManager.getString("ldap.schema.other-emails-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserOtherEmailsField(strValue);
    }

    strValue = _configManager.getString("ldap.schema.user-card-id-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setCardIdField(strValue);
    }

    strValue = _configManager.getString("ldap.schema.user-second-card-id-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setSecondCardIdField(strValue);
    }

    strValue = _configManager.getString("ldap.schema.secondary-username-field");
    // Needs both the secondary-user-name.enabled switch and a non-blank field name. The switch key
    // has no ldap prefix and is shared with the secondary population.
    if (_configManager.getBoolean("secondary-user-name.enabled") && StringUtils.isNotBlank(strValue))
    {
      conf.setSecondaryUserNameField(strValue);
    }

    strValue = _configManager.getString("ldap.schema.user-office-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserOfficeField(strValue);
    }

    strValue = _configManager.getString("ldap.schema.user-department-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserDepartmentField(strValue);
    }

    // Allow for an override of the default 'ldap.schema.user-name-search' search string
    strValue = _configManager.getString("ldap.schema.user-name-search");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserNameSearch(strValue);
    }

    strValue = _configManager.getString("ldap.schema.group-name-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setGroupNameField(strValue);
    }

    strValue = _configManager.getString("ldap.schema.group-member-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setGroupMemberField(strValue);
    }

    // Allow for override of the default 'ldap.schema.group-search' search string
    strValue = _configManager.getString("ldap.schema.group-search");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setGroupSearch(strValue);
    }

    // The string is checked first so that an unset key leaves the existing posix setting alone,
    // while an explicit value, including false, is parsed and applied.
    strValue = _configManager.getString("ldap.schema.posix-groups");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setPosixGroups(_configManager.getBoolean("ldap.schema.posix-groups"));
    }

    // Allow override for home-directory-field
    strValue = _configManager.getString("ldap.schema.home-directory-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setHomeField(strValue);
    }

    // Allow override for user-pin-field
    strValue = _configManager.getString("ldap.schema.user-pin-field");
    if (StringUtils.isNotBlank(strValue))
    {
      // Reads the same key a second time instead of using strValue; the result is the same value.
      conf.setUserPinField(_configManager.getString("ldap.schema.user-pin-field"));
    }

    // Allow skip cert check
    conf.setSkipCertCheck(_configManager.getBoolean("ldap.skip-cert-check", true));

    // Applied on every call, whatever the source type, and the same unprefixed key is read for
    // both the primary and the secondary side.
    boolean isUpnEnabledForUsername = _configManager.getBoolean("user-source.gsuite.username-with-domain");
    conf.setUpnEnabledForUsername(isUpnEnabledForUsername);

    // Set the error codes to ignore
    strValue = _configManager.getString("ldap.schema.user-search-ignored-error-codes");
    // The raw string is handed to the config unparsed. The secondary population has no ldap.2
    // counterpart for this key.
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserSearchIgnoredErrorLDAPCodes(strValue);
    }

    logger.debug("Primary LDAP config: {}", conf);
  }

  private List<LdapConfig> getSecondaryLDAPConfigs(final OptionsUserSourceType sourceType)
  {
    List<LdapConfig> ldapConfigs = new ArrayList<>();
    // Mirrors getPrimaryLDAPConfigs, but uses the secondary connection config, the SECONDARY
    // qualified-group-names setting and false as the flag passed to createLdapConfig.
    List<String> baseDNs = splitDomainNames(ldapSettings.loadSecondaryConnectionConfig().getBaseDN());
    boolean useQualifiedGroupNames = UserSourceConfig.SECONDARY.usesQualifiedGroupNames(_configManager);

    for (String baseDN : baseDNs)
    {
      LdapConnectionConfig connectionConfig = ldapSettings.loadSecondaryConnectionConfig();
      LdapConfig conf = connectionConfig.createLdapConfig(sourceType.getType(), false, baseDN);
      if (useQualifiedGroupNames)
      {
        populateLDAPConfigWithSecondaryConfigurations(conf, sourceType, baseDN);
      }
      else
      {
        populateLDAPConfigWithSecondaryConfigurations(conf, sourceType);
      }

      logger.debug("Secondary LDAP config: {}", conf);
      ldapConfigs.add(conf);
    }

    return ldapConfigs;
  }

  private LdapConfig getSecondaryLDAPConfig(final OptionsUserSourceType sourceType)
  {
    // Single secondary config without base DN splitting; used by userDirectoryOfType when primary
    // is false.
    LdapConfig conf = ldapSettings.loadSecondaryConnectionConfig().createLdapConfig(sourceType.getType(), false);
    populateLDAPConfigWithSecondaryConfigurations(conf, sourceType);
    logger.debug("Secondary LDAP config: {}", conf);
    return conf;
  }

  private void populateLDAPConfigWithSecondaryConfigurations(LdapConfig conf, OptionsUserSourceType sourceType, String domainName)
  {
    // Secondary schema overrides first, then the base DN stored as the domain name.
    populateLDAPConfigWithSecondaryConfigurations(conf, sourceType);
    conf.setDomainName(domainName);
  }

  private void populateLDAPConfigWithSecondaryConfigurations(LdapConfig conf, OptionsUserSourceType sourceType)
  {
    // Same rules as the primary population but reads ldap.2.* keys. The only keys it shares with
    // the primary side are secondary-user-name.enabled and
    // user-source.gsuite.username-with-domain.
    String strValue = _configManager.getString("ldap.2.schema.user-name-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserNameField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.user-full-name-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserFullNameField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.user-email-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserEmailField(strValue);
    }
    else if (sourceType == OptionsUserSourceType.AZURE_AD)
    {
      // For Azure AD, use "userPrincipalName" as a fall back email field if not set
      conf.setFallbackEmailField(AZURE_AD_USER_PRINCIPAL_NAME_FIELD);
    }

    strValue = _configManager.getString("ldap.2.schema.other-emails-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserOtherEmailsField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.user-card-id-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setCardIdField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.user-second-card-id-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setSecondCardIdField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.secondary-username-field");
    if (_configManager.getBoolean("secondary-user-name.enabled") && StringUtils.isNotBlank(strValue))
    {
      conf.setSecondaryUserNameField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.user-office-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserOfficeField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.user-department-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserDepartmentField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.user-name-search");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserNameSearch(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.group-name-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setGroupNameField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.group-member-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setGroupMemberField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.group-search");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setGroupSearch(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.posix-groups");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setPosixGroups(_configManager.getBoolean("ldap.2.schema.posix-groups"));
    }

    strValue = _configManager.getString("ldap.2.schema.home-directory-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setHomeField(strValue);
    }

    strValue = _configManager.getString("ldap.2.schema.user-pin-field");
    if (StringUtils.isNotBlank(strValue))
    {
      conf.setUserPinField(_configManager.getString("ldap.2.schema.user-pin-field"));
    }

    // True is passed as the default value when ldap.2.skip-cert-check is absent, the same as on
    // the primary side.
    conf.setSkipCertCheck(_configManager.getBoolean("ldap.2.skip-cert-check", true));

    boolean isUpnEnabledForUsername = _configManager.getBoolean("user-source.gsuite.username-with-domain");
    conf.setUpnEnabledForUsername(isUpnEnabledForUsername);

    logger.debug("Secondary LDAP config: {}", conf);
  }

  private UserDirectory proxyWithSecondaryIfRequired(final UserDirectory userDirectory)
  {
    // Returns the primary directory unchanged when the secondary source is disabled.
    UserDirectory secondaryDirectory = getSecondaryBaseInstance();
    if (secondaryDirectory == null)
    {
      return userDirectory;
    }
    // The secondary gets only its own regex here; the caller adds additional groups and the
    // override around the combined result.
    secondaryDirectory = proxyUserDirectoryWithIdRegex(secondaryDirectory, _configManager.getString("user-source.2.card-id-regex"));

    // Primary is listed first, so it wins for authentication and for single-user lookups whenever
    // both sources answer.
    return new MultipleSourceUserDirectoryProxy(Lists.newArrayList(userDirectory, secondaryDirectory));
  }

  private static UserDirectory proxyWithAdditionalGroups(final UserDirectory userDirectory)
  {
    // Always wraps, with no condition. The additional-groups file is read at query time, so a
    // missing file makes this proxy pass every call through.
    return new AdditionalGroupsUserDirectoryProxy(userDirectory);
  }

  private UserDirectory proxyWithGroupListOverrideIfRequired(final UserDirectory userDirectory)
  {
    // Reads the override settings again on every build, so the file in file mode is read once per
    // call here.
    List<String> groupListOverride = getGroupListOverride();
    if (groupListOverride == null || groupListOverride.isEmpty())
    {
      return userDirectory;
    }

    return new GroupListOverrideUserDirectoryProxy(userDirectory, groupListOverride);
  }

  private UserDirectory getExtProcessBaseInstance()
  {
    // Looked up by name from the bean factory on each call rather than being held in a field.
    return _beanFactory.getBean(BEAN_USER_DIRECTORY_EXT_PROCESS, UserDirectory.class);
  }

  @Override
  public boolean isGroupListOverrideEnabled()
  {
    // True only for a non-empty list. In file mode this depends on what the additional-groups file
    // and the NONE directory return at the time of the call.
    List<String> groupListOverride = getGroupListOverride();
    return groupListOverride != null && !groupListOverride.isEmpty();
  }

  @Nullable
  private List<String> getGroupListOverride()
  {
    List<String> groups = null;

    // Two modes. An inline list in user-source.group-list-override takes precedence. Otherwise,
    // when the file flag is set, group names come from the additional-groups file. With neither
    // set, null is returned.
    String groupListOverride = _configManager.getLongString("user-source.group-list-override", "");
    boolean groupListOverrideFile = _configManager.getBooleanWithDefault("user-source.group-list-override-file", false);

    if (StringUtils.isNotBlank(groupListOverride))
    {
      String[] splitGroups;
      // If any '|' is present, the list is split on '|' and commas are kept inside names;
      // otherwise it is split on commas. Whitespace around each separator is removed.
      if (groupListOverride.contains("|"))
      {
        splitGroups = groupListOverride.split("\\s*\\|\\s*");
      }
      else
      {
        splitGroups = groupListOverride.split("\\s*,\\s*");
      }

      groups = new ArrayList<>(splitGroups.length);

      // Duplicates are compared case-sensitively, and the sort is case-insensitive and stable.
      // Example: "Staff | Sales,East | staff" gives ["Sales,East", "Staff", "staff"].
      for (String g : splitGroups)
      {
        if (StringUtils.isNotBlank(g) && !groups.contains(g))
        {
          groups.add(g);
        }
      }
      groups.sort(String.CASE_INSENSITIVE_ORDER);
      // Input made only of separators or blanks, such as ",", becomes null, the same result as an
      // unset key.
      if (groups.isEmpty())
      {
        groups = null;
      }
    }
    else if (groupListOverrideFile)
    {
      // File mode wraps a NoConfiguredUserDirectory in only the additional-groups proxy. The
      // result is the file's group names merged with that directory's group names. It can be an
      // empty list rather than null.
      UserDirectory ud = userDirectoryOfType(OptionsUserSourceType.NONE, true);
      UserDirectory additionalGroupsProxy = proxyWithAdditionalGroups(ud);
      groups = additionalGroupsProxy.getAllGroupNames();
    }

    return groups;
  }

  @Override
  public boolean isUserSourceValid(final OptionsUserSourceType type)
  {
    try
    {
      // Builds a bare primary-side directory for the given type, ignoring the configured type and
      // all proxies, and asks it to validate itself.
      UserDirectory instance = userDirectoryOfType(type, true);
      return instance.isUserSourceValid(type);
    }
    catch (Exception e)
    {
      logger.error("Error checking if user source type is valid. Assuming not valid type. Type: {} Error: {}", type, e.getMessage(), e);
      return false;
    }
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager)
  {
    _configManager = configManager;
  }

  @Autowired
  public void setLdapSettings(LdapSettings ldapSettings) {
    this.ldapSettings = ldapSettings;
  }

  @Autowired
  public void setNetworkSettings(NetworkSettings networkSettings)
  {
    this.networkSettings = networkSettings;
  }

  @Override
  public void setBeanFactory(BeanFactory beanFactory) throws BeansException
  {
    _beanFactory = beanFactory;
  }

  /**
   * Combines at least two directories, kept in list order in an immutable copy. List queries
   * return the union of all sources, with duplicates removed through a HashSet and the result
   * sorted. Single-user lookups and logins return the first source that succeeds. Validity
   * requires every source to pass.
   */
  private static class MultipleSourceUserDirectoryProxy implements UserDirectory
  {

    private final List<UserDirectory> _userDirectories;

    private MultipleSourceUserDirectoryProxy(List<UserDirectory> userDirectories)
    {
      Preconditions.checkArgument(userDirectories.size() > 1, "Require at least 2 user directories");
      _userDirectories = ImmutableList.copyOf(userDirectories);
    }

    @Override
    public UserAuthenticationResponse authenticateUser(String networkUserName, String password)
    {
      // Sources are tried in order, and the first valid response returns at once, so later sources
      // are not queried. Failed responses are collected only to build the combined error.
      List<UserAuthenticationResponse> failedResponses = Lists.newArrayList();
      for (UserDirectory ud : _userDirectories)
      {
        UserAuthenticationResponse response = ud.authenticateUser(networkUserName, password);
        if (response.isValid())
        {
          return response;
        }
        failedResponses.add(response);
      }

      return createFailedResponse(failedResponses);
    }

    private static UserAuthenticationResponse createFailedResponse(final List<UserAuthenticationResponse> failedResponses)
    {
      // The error texts are collected into a set, so identical messages from several sources
      // collapse into one.
      Set<String> allErrors = failedResponses.stream()
          .map(UserAuthenticationResponse::getError)
          .collect(Collectors.toSet());

      String combinedErrors;
      // One distinct error is passed through as it is. Several distinct errors become the set's
      // toString, for example "[Bad password, No such user]", in HashSet order, which is not
      // fixed.
      if (allErrors.size() == 1)
      {
        combinedErrors = allErrors.iterator().next();
      }
      else
      {
        combinedErrors = allErrors.toString();
      }
      return UserAuthenticationResponse.fail(combinedErrors);
    }

    @Override
    public List<String> getAllGroupNames()
    {
      // Names that differ only in case remain separate set entries; the final sort just places
      // them side by side.
      Set<String> groupNameSet = Sets.newHashSet();
      for (UserDirectory ud : _userDirectories)
      {
        groupNameSet.addAll(ud.getAllGroupNames());
      }
      List<String> groupNameList = Lists.newArrayList(groupNameSet);
      groupNameList.sort(String.CASE_INSENSITIVE_ORDER);
      return groupNameList;
    }

    @Override
    public List<BasicUserDetailsFromDir> getAllUsers()
    {
      // Removing duplicates across sources depends on how BasicUserDetailsFromDir defines equals
      // and hashCode; the merged list is then sorted by user name.
      Set<BasicUserDetailsFromDir> userSet = Sets.newHashSet();
      for (UserDirectory ud : _userDirectories)
      {
        userSet.addAll(ud.getAllUsers());
      }
      List<BasicUserDetailsFromDir> userList = Lists.newArrayList(userSet);
      userList.sort(UserUtils.buildBasicDetailsUserNameComparator());
      return userList;
    }

    @Override
    public List<BasicUserDetailsFromDir> getGroupMembers(String groupName)
    {
      // Each source is asked for the same group name; the members are merged and sorted the same
      // way as getAllUsers.
      Set<BasicUserDetailsFromDir> userSet = Sets.newHashSet();
      for (UserDirectory ud : _userDirectories)
      {
        logger.debug("Get group from directory: {}", ud);
        userSet.addAll(ud.getGroupMembers(groupName));
      }
      List<BasicUserDetailsFromDir> userList = Lists.newArrayList(userSet);
      userList.sort(UserUtils.buildBasicDetailsUserNameComparator());
      return userList;
    }

    @Override
    public List<String> getGroupMemberUserNames(String groupName)
    {
      Set<String> userNameSet = Sets.newHashSet();
      for (UserDirectory ud : _userDirectories)
      {
        userNameSet.addAll(ud.getGroupMemberUserNames(groupName));
      }
      List<String> userNameList = Lists.newArrayList(userNameSet);
      userNameList.sort(String.CASE_INSENSITIVE_ORDER);
      return userNameList;
    }

    @Override
    public BasicUserDetailsFromDir getUserDetails(String externalUserName)
    {
      // Returns the first non-null result, so a user found in the primary source hides a user with
      // the same name in the secondary source.
      for (UserDirectory ud : _userDirectories)
      {
        BasicUserDetailsFromDir userDetails = ud.getUserDetails(externalUserName);
        if (userDetails != null)
        {
          return userDetails;
        }
      }
      return null;
    }

    @Nullable
    @Override
    public BasicUserDetailsFromDir getUserDetailsByEmail(String email)
    {
      for (UserDirectory ud : _userDirectories)
      {
        BasicUserDetailsFromDir userDetails = ud.getUserDetailsByEmail(email);
        if (userDetails != null)
        {
          return userDetails;
        }
      }
      return null;
    }

    @Override
    public boolean isUserInGroup(String externalUserName, String groupName)
    {
      // True as soon as any source reports membership; false only after every source has said no.
      for (UserDirectory ud : _userDirectories)
      {
        if (ud.isUserInGroup(externalUserName, groupName))
        {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean isUserSourceValid(final OptionsUserSourceType userSource)
    {
      // Stops at the first source that reports invalid, so the remaining sources are not checked.
      for (UserDirectory ud : _userDirectories)
      {
        if (!ud.isUserSourceValid(userSource))
        {
          return false;
        }
      }
      return true;
    }

  }

  /**
   * Replaces only the group name list. Membership, user and authentication calls still go to the
   * wrapped directory through the base proxy.
   */
  private static class GroupListOverrideUserDirectoryProxy extends BaseUserDirectoryProxy
  {
    private final List<String> _groupListOverride;

    private GroupListOverrideUserDirectoryProxy(UserDirectory realDirectory, List<String> groupListOverride)
    {
      super(realDirectory);
      // The constructor stores an immutable copy, and getAllGroupNames returns a new mutable list
      // on each call, so callers can edit the result without changing the override.
      _groupListOverride = ImmutableList.copyOf(groupListOverride);
    }

    @Override
    public List<String> getAllGroupNames()
    {
      logger.debug("User source group list override defined. Override Groups: {}", _groupListOverride);
      return Lists.newArrayList(_groupListOverride);
    }
  }

  /**
   * Adds groups from additional-groups.txt. Each non-comment line is "group<sep>user". A group
   * listed in the file has its membership taken entirely from the file, while group names from the
   * file are merged into the wrapped directory's list.
   */
  private static class AdditionalGroupsUserDirectoryProxy extends BaseUserDirectoryProxy
  {
    private static final String ADDITIONAL_GROUPS_FILENAME = "additional-groups.txt";

    /**
     * Splits on any single tab, '=' or ':'. "Staff:alice" gives two parts. "Staff=dom:alice" gives
     * three and is rejected. "Staff:" gives one part, because Pattern.split drops trailing empty
     * strings, and is also rejected.
     */
    private static final Pattern SPLIT_LIST = Pattern.compile("\t|=|:");

    private final File _groupsFile;

    private AdditionalGroupsUserDirectoryProxy(UserDirectory origUserDirectory)
    {
      super(origUserDirectory);
      // The file path is fixed at construction from ServerConfig's data config path, but the
      // file's contents are read again on every query.
      String confDir = ServerConfig.getInstance().getDataConfigPath();
      _groupsFile = new File(confDir, ADDITIONAL_GROUPS_FILENAME);
    }

    /**
     * Extract user details for the specified group name from the additional groups file.
     * If group name is null, then the returned {@link Set} will contain all group names
     * from within the additional-groups file.
     *
     * @param groupName the group name. Can be null - if null then all groups in file returned.
     * @return A {@link Set} of users for the specified group name. If group is not found,
     *         then empty set will be returned
     */
    private Set<String> extractDetailsFromFile(@Nullable String groupName)
    {
      // A missing or unreadable file gives an empty set, and every query method treats an empty
      // set as "use the wrapped directory".
      if (!_groupsFile.exists() || !_groupsFile.canRead())
      {
        return new HashSet<>(0);
      }
      logger.debug("Loading group members from file for group: {}, file: {}", groupName, _groupsFile);
      Set<String> resultsSet = new HashSet<>();

      try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(_groupsFile), StandardCharsets.UTF_8)))
      {
        // If reading fails part way, the exception skips this assignment, so the method returns
        // the empty set created above rather than a partial result.
        resultsSet = extractDetailsFromReader(br, groupName);
      }
      catch (Exception e)
      {
        logger.error("IO error raised when trying additional groups file: {}", _groupsFile.getAbsolutePath(), e);
      }

      logger.debug("Loaded users from group file: {}", resultsSet.size());
      return resultsSet;
    }

    /**
     * Extract user details for the specified group name from the {@link BufferedReader}.
     * The {@link BufferedReader} is expected to be the contents of the additional-groups file.
     *
     * @param br {@link BufferedReader} instance containing contents of additional-groups file
     * @param groupName The name of the group. Can be null - if null all groups in the file will be returned
     * @return A {@link Set} of users for the specified group name. If group is not found,
     *         then empty set will be returned
     */
    private Set<String> extractDetailsFromReader(final BufferedReader br, @Nullable final String groupName) throws IOException
    {
      Set<String> resultsSet = new HashSet<>();
      int lineNo = 0;
      String line;
      while ((line = br.readLine()) != null)
      {
        lineNo++;

        // Lines are trimmed before the comment check, so an indented "#" line is also skipped; the
        // counter still counts skipped lines for error messages.
        line = StringUtils.trimToNull(line);
        if (line == null || line.startsWith("#"))
        {
          continue;
        }

        String[] temp = SPLIT_LIST.split(line);
        // Lines with more or fewer than two parts are logged with their line number and skipped;
        // the rest of the file is still read.
        if (temp.length != 2)
        {
          logger.error("Invalid line format in {} on line {}", _groupsFile.getAbsolutePath(), lineNo);
          continue;
        }

        String group = StringUtils.trimToNull(temp[0]);
        String username = StringUtils.trimToNull(temp[1]);

        // With a null group name, every group column with text is collected as written, without
        // lowercasing, and user names are ignored.
        if (groupName == null)
        {
          if (group != null)
          {
            resultsSet.add(group);
          }
          continue;
        }

        // Group names are matched case-sensitively, but user names are lowercased before being
        // stored.
        if (!groupName.equals(group))
        {
          continue;
        }

        if (username != null)
        {
          resultsSet.add(username.toLowerCase());
        }
      }
      return resultsSet;
    }

    @Override
    public boolean isUserDirGroup(String groupName)
    {
      // Returns true when the group is not listed in the file, and false for groups that the file
      // defines.
      Set<String> addedGroups = extractDetailsFromFile(null);
      return !addedGroups.contains(groupName);
    }

    @Override
    public List<String> getAllGroupNames()
    {
      Set<String> additionalGroups = extractDetailsFromFile(null);
      // With no groups in the file, the wrapped directory's list is returned unchanged. Otherwise
      // the two sets are merged and sorted case-insensitively.
      if (additionalGroups.isEmpty())
      {
        return _origUserDirectory.getAllGroupNames();
      }

      Set<String> amalgamated = new HashSet<>(additionalGroups);
      amalgamated.addAll(_origUserDirectory.getAllGroupNames());

      List<String> ret = new ArrayList<>(amalgamated);
      ret.sort(String.CASE_INSENSITIVE_ORDER);
      return ret;
    }

    @Override
    public List<String> getGroupMemberUserNames(String groupName)
    {
      // When the file lists the group, its lowercased user names replace the wrapped directory's
      // members completely instead of being added to them.
      Set<String> usersFromFile = extractDetailsFromFile(groupName);
      if (usersFromFile.isEmpty())
      {
        return _origUserDirectory.getGroupMemberUserNames(groupName);
      }
      List<String> ret = new ArrayList<>(usersFromFile);
      ret.sort(String.CASE_INSENSITIVE_ORDER);
      return ret;
    }

    @Override
    public List<BasicUserDetailsFromDir> getGroupMembers(String groupName)
    {
      Set<String> usersFromFile = extractDetailsFromFile(groupName);
      if (usersFromFile.isEmpty())
      {
        return _origUserDirectory.getGroupMembers(groupName);
      }

      List<BasicUserDetailsFromDir> ret = new ArrayList<>(usersFromFile.size());
      // Each file user name, in lowercase, is resolved through the wrapped directory. Names it
      // cannot find are skipped with a debug log, so the result can be shorter than the file's
      // entry list.
      for (String username : usersFromFile)
      {
        BasicUserDetailsFromDir bud = _origUserDirectory.getUserDetails(username);
        if (bud != null)
        {
          ret.add(bud);
        }
        else
        {
          logger.debug("Warning! User '{}' in addition groups file does not exist in user directory. Ignoring", username);
        }
      }
      ret.sort(UserUtils.buildBasicDetailsUserNameComparator());
      return ret;
    }

    @Override
    public boolean isUserInGroup(String externalUserName, String groupName)
    {
      Set<String> usersFromFile = extractDetailsFromFile(groupName);
      if (usersFromFile.isEmpty())
      {
        return _origUserDirectory.isUserInGroup(externalUserName, groupName);
      }
      // Compares the trimmed, lowercased name with the file entries, so " Alice " matches "alice";
      // a null name becomes an empty string.
      return usersFromFile.contains(StringUtils.trimToEmpty(externalUserName).toLowerCase());
    }

  }

  /**
   * Applies the card No filter regex.
   */
  private static class PostProcessUserDirectoryProxy extends BaseUserDirectoryProxy
  {

    /**
     * Stays null when the regex is blank or fails to compile; the compile error is logged, and
     * every method then returns its results unchanged.
     */
    private Pattern _cardRegex;

    private PostProcessUserDirectoryProxy(UserDirectory realDirectory, String cardIdRegex)
    {
      super(realDirectory);
      if (StringUtils.isNotBlank(cardIdRegex))
      {
        try
        {
          _cardRegex = Pattern.compile(cardIdRegex);
        }
        catch (PatternSyntaxException pse)
        {
          logger.error("Error compiling card regex: {}", pse.getMessage(), pse);
        }
      }
    }

    private BasicUserDetailsFromDir postProcessUser(BasicUserDetailsFromDir user)
    {
      if (_cardRegex == null)
      {
        return user;
      }

      // Changes the user object in place, both card numbers, and returns the same object.
      user.setCardNumber(applyRegexToCardNo(user.getCardNumber(), user.getUserName()));
      user.setCardNumber2(applyRegexToCardNo(user.getCardNumber2(), user.getUserName()));

      return user;
    }

    @Nullable
    private String applyRegexToCardNo(String cardNo, String username)
    {
      // A blank or null card number becomes null and is not matched against the regex.
      cardNo = StringUtils.trimToNull(cardNo);
      if (cardNo == null)
      {
        return null;
      }

      Matcher m = _cardRegex.matcher(cardNo);
      // find() accepts a match anywhere in the number. With "(\\d{6})$", "AB123456" becomes
      // "123456", while "ABC" has no match and becomes "", not null.
      if (!m.find())
      {
        // rogue card number - doesn't meet requirements
        logger.debug("Card: {} does not match regex, so card number ignored for user: {}", cardNo, username);
        cardNo = "";
      }
      else
      {
        // A regex without capturing groups works only as a filter: a matching number is kept as
        // trimmed. With groups, the number is replaced by group 1, which is null if that group did
        // not take part in the match.
        if (m.groupCount() == 0)
        {
          logger.debug("No groups defined, so don't use the card/id regex.");
        }
        else
        {
          logger.debug("Extracted: {} from card no: {} for user: {}", m.group(0), cardNo, username);
          cardNo = m.group(1);
        }
      }

      return cardNo;
    }

    private List<BasicUserDetailsFromDir> postProcessUsers(List<BasicUserDetailsFromDir> users)
    {
      if (_cardRegex == null)
      {
        return users;
      }

      // The list's elements are changed in place, and the same list object is returned.
      users.forEach(this::postProcessUser);
      return users;
    }

    @Override
    public List<BasicUserDetailsFromDir> getAllUsers()
    {
      return postProcessUsers(super.getAllUsers());
    }

    @Override
    public List<BasicUserDetailsFromDir> getGroupMembers(String groupName)
    {
      return postProcessUsers(super.getGroupMembers(groupName));
    }

    @Override
    public BasicUserDetailsFromDir getUserDetails(String externalUserName)
    {
      // A null from the wrapped directory stays null. getUserDetailsByEmail and authenticateUser
      // are not overridden, so their results are passed through without the regex.
      Optional<BasicUserDetailsFromDir> userDetails = Optional.ofNullable(super.getUserDetails(externalUserName));
      return userDetails.map(this::postProcessUser).orElse(null);
    }

  }

  /**
   * Helper class providing pass though implementations for the specified realDirectory
   */
  private static abstract class BaseUserDirectoryProxy implements UserDirectory
  {
    /**
     * Package-private so subclasses can call the wrapped directory directly, skipping their own
     * overrides, as the additional-groups proxy does for user lookups.
     */
    final UserDirectory _origUserDirectory;

    private BaseUserDirectoryProxy(UserDirectory realDirectory)
    {
      // A null directory fails here with NullPointerException from Preconditions instead of
      // failing later on the first delegated call.
      Preconditions.checkNotNull(realDirectory, "Delegating to null directory is not valid");
      _origUserDirectory = realDirectory;
    }

    @Override
    public UserAuthenticationResponse authenticateUser(String networkUserName, String password)
    {
      return _origUserDirectory.authenticateUser(networkUserName, password);
    }

    @Override
    public List<String> getAllGroupNames()
    {
      return _origUserDirectory.getAllGroupNames();
    }

    @Override
    public List<BasicUserDetailsFromDir> getAllUsers()
    {
      return _origUserDirectory.getAllUsers();
    }

    @Override
    public List<BasicUserDetailsFromDir> getGroupMembers(String groupName)
    {
      return _origUserDirectory.getGroupMembers(groupName);
    }

    @Override
    public List<String> getGroupMemberUserNames(String groupName)
    {
      return _origUserDirectory.getGroupMemberUserNames(groupName);
    }

    @Override
    public boolean isUserInGroup(String externalUserName, String groupName)
    {
      return _origUserDirectory.isUserInGroup(externalUserName, groupName);
    }

    @Override
    public boolean isUserSourceValid(final OptionsUserSourceType userSource)
    {
      return _origUserDirectory.isUserSourceValid(userSource);
    }

    @Override
    public BasicUserDetailsFromDir getUserDetails(String externalUserName)
    {
      return _origUserDirectory.getUserDetails(externalUserName);
    }

    @Nullable
    @Override
    public BasicUserDetailsFromDir getUserDetailsByEmail(String email)
    {
      return _origUserDirectory.getUserDetailsByEmail(email);
    }

    /**
     * removesDuplicates and getAllUserNameInfo are forwarded unchanged by every subclass in this
     * file, since none of them overrides these two methods.
     */
    @Override
    public boolean removesDuplicates()
    {
      return _origUserDirectory.removesDuplicates();
    }

    @Override
    public List<BasicUserNameFromDir> getAllUserNameInfo()
    {
      return _origUserDirectory.getAllUserNameInfo();
    }

  }

}
