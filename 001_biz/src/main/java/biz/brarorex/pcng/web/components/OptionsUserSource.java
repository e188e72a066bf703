/*
 * Backs the user and group synchronisation options form. It loads the primary and secondary user
 * source settings from ConfigManager and the LDAP, card ID and certificate helpers into abstract
 * page properties, then validates the edited values and writes them back. pageBeginRender seeds
 * the form from config while the type property is still empty and refreshes the card ID settings
 * on each render. save handles form submission and branches on the submit tag: it can refresh
 * status, gate on a G_SUITE_LDAP group migration, persist settings, open group selection, test
 * settings or start a sync. Long-running work goes to BackgroundTaskManager as TaskStatus objects
 * registered with the LongRunningTaskStatus page under the form's task ID. The saved type
 * properties record what the form last loaded or saved, and several display checks read them
 * rather than the live dropdowns.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupSyncModeEnum;
import biz.brarorex.pcng.domain.NewUserManagementSchemeEnum;
import biz.brarorex.pcng.domain.UserSourceConfig;
import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.ldap.LdapConfig;
import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.impl.AADUserDirectory;
import biz.brarorex.pcng.service.impl.GroupMigrator;
import biz.brarorex.pcng.service.impl.UserDirectoryFactoryImpl;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.userSync.CardIdSyncOption;
import biz.brarorex.pcng.service.userSync.CardIdSyncSettings;
import biz.brarorex.pcng.service.userSync.LdapConnectionConfig;
import biz.brarorex.pcng.service.userSync.LdapSettings;
import biz.brarorex.pcng.service.userSync.SyncMethod;
import biz.brarorex.pcng.service.userSync.UserSourceCardIdSettings;
import biz.brarorex.pcng.service.userSync.UserSourceTypeConfig;
import biz.brarorex.pcng.service.userSync.gsuite.GSuiteSyncConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.pages.LongRunningTaskStatus;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.UserSourceUtils;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.net.InternetDomainName;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.request.IUploadFile;
import org.apache.tapestry.valid.ValidationDelegate;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class OptionsUserSource extends BaseComponent implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(OptionsUserSource.class);

  private LdapSettings ldapSettings;

  private NetworkSettings networkSettings;

  private CardIdSyncSettings cardIdSyncSettings;

  /**
   * The certificate uploads are plain fields rather than abstract page properties; the form
   * reaches them through the public accessors further down, and each stays null until a file is
   * bound.
   */
  private IUploadFile primaryGoogleClientCertificateFile;

  private IUploadFile secondaryGoogleClientCertificateFile;

  private GSuiteSyncConfig gSuiteSyncConfig;
  /**
   * These are the default card ID attributes used when no field is stored: employeeNumber for
   * LDAP-style sources and the secondary source, and pager for WIN_AD.
   */
  private static final String DEFAULT_CARD_FIELD_LDAP = "employeeNumber";
  private static final String DEFAULT_CARD_FIELD_AD = "pager";

  private ConfigManager configManager;
  private ApplicationLogManager applicationLogManager;
  private BackgroundTaskManager backgroundTaskManager;
  private UserDirectoryFactory userDirectoryFactory;
  private SynchronisationManager synchronisationManager;
  private UserSourceUtils userSourceUtils;

  private UserSourceTypeConfig userSourceTypeConfig;

  /**
   * Handed to the background migration queued by startGroupMigration.
   */
  private GroupMigrator groupMigrator;

  /**
   * Routes each per-source form property to the primary or the secondary page accessor, so the
   * migration code is written once for both sources. It holds no form state of its own and always
   * reads or writes through the page passed in.
   */
  private static class UserSourceFormData {
    private final boolean isPrimary;

    protected UserSourceFormData(boolean isPrimary) {
      this.isPrimary = isPrimary;
    }

    /**
     * The primary source counts as enabled unconditionally; the secondary only when the page's
     * second-source checkbox is on.
     */
    public boolean isEnabled(OptionsUserSource page) {
      return isPrimary || page.isUserSource2Enabled();
    }

    /**
     * The form's type can be null before settings are loaded, so it is wrapped and callers compare
     * with orElse(null).
     */
    public Optional<OptionsUserSourceType> getUserSourceType(OptionsUserSource page) {
      return Optional.ofNullable(isPrimary ? page.getUserSourceType() : page.getSecondaryUserSourceType());
    }

    public LdapConnectionConfig getLdap(OptionsUserSource page) {
      return isPrimary ? page.getPrimaryLdap() : page.getSecondaryLdap();
    }

    public void showGSuiteGroupMigrationButton(OptionsUserSource page, boolean required) {
      if (isPrimary) {
        page.setShowPrimaryGSuiteGroupMigrationButton(required);
      } else {
        page.setShowSecondaryGSuiteGroupMigrationButton(required);
      }
    }

    /**
     * Confirmation means the form was submitted by that source's own migrate button: the submit
     * tag must equal migratePrimaryGSuiteGroups or migrateSecondaryGSuiteGroups exactly.
     */
    public boolean hasConfirmedToStartMigration(OptionsUserSource page) {
      final String tag = isPrimary ? "migratePrimaryGSuiteGroups" : "migrateSecondaryGSuiteGroups";
      return tag.equals(page.getSubmitTag());
    }

    public void setSelectedGroups(OptionsUserSource page, List<String> selectedGroups) {
      if (isPrimary) {
        page.setSelectedGroups(selectedGroups);
      } else {
        page.setSelectedGroups2(selectedGroups);
      }
    }
  }

  /**
   * Pairs the stored-config view of one source (UserSourceConfig) with its form view; each
   * constant builds its UserSourceFormData once, when the enum is initialised.
   */
  private enum UserSource {
    PRIMARY(true),
    SECONDARY(false);

    private final UserSourceConfig userSourceConfig;
    private final UserSourceFormData userSourceFormData;

    /**
     * One flag picks both the matching UserSourceConfig constant and the form adapter, so the two
     * views cannot refer to different sources.
     */
    UserSource(final boolean isPrimary) {
      this.userSourceConfig = isPrimary ? UserSourceConfig.PRIMARY : UserSourceConfig.SECONDARY;
      this.userSourceFormData = new UserSourceFormData(isPrimary);
    }

    public UserSourceConfig getConfig() {
      return userSourceConfig;
    }

    public UserSourceFormData getFormData() {
      return userSourceFormData;
    }
  }

  /**
   * Tapestry implements these abstract accessors as page properties. The form binds to them, and
   * the load, save and validate methods read and write through them rather than through fields.
   */
  public abstract void setUserSourceType(
      @Nullable OptionsUserSourceType userSourceType);

  /**
   * The currently configured user source.
   */
  @Nullable
  public abstract OptionsUserSourceType getUserSourceType();

  public abstract void setSavedUserSourceType(
      OptionsUserSourceType savedUserSourceType);

  /**
   * The user source which was saved on page load in case it changed.
   */
  public abstract OptionsUserSourceType getSavedUserSourceType();

  public abstract void setSecondaryUserSourceType(
      @Nullable OptionsUserSourceType secondaryUserSourceType);

  /**
   * The currently configured auxiliary user source.
   */
  @Nullable
  public abstract OptionsUserSourceType getSecondaryUserSourceType();

  public abstract void setSavedSecondaryUserSourceType(
      OptionsUserSourceType savedSecondaryUserSourceType);

  /**
   * The auxiliary user source which was saved on page load in case it
   * changed.
   */
  public abstract OptionsUserSourceType getSavedSecondaryUserSourceType();

  /**
   * Null means no specific groups are selected; saveGroupSelectionSettings sets it back to null
   * when the import option is ALLUSERS.
   */
  @Nullable
  public abstract List<String> getSelectedGroups();

  public abstract void setSelectedGroups(@Nullable List<String> selectedGroups);

  @Nullable
  public abstract List<String> getSelectedGroups2();

  public abstract void setSelectedGroups2(@Nullable List<String> selectedGroups2);

  /**
   * Holds GROUPS or ALLUSERS. loadSavedSettings picks GROUPS when user-source.group is non-blank,
   * and saveGroupSelectionSettings clears the stored groups when it is ALLUSERS.
   */
  public abstract String getImportGroupOption();

  public abstract void setImportGroupOption(String importGroupOption);

  public abstract String getImportGroupOption2();

  public abstract void setImportGroupOption2(String importGroupOption2);

  public abstract void setListGroupError(String listGroupError);

  /**
   * True while the group picker is open. The changeGroup submit sets it, and
   * saveGroupSelectionSettings consumes it by writing the selected groups and clearing it.
   */
  public abstract boolean isSelectingGroup();

  public abstract void setSelectingGroup(boolean selectingGroup);

  public abstract String getUserNameAliasFieldName();

  public abstract void setUserNameAliasFieldName(String userNameAliasFieldName);

  /**
   * Holds a SyncMethod name as a string, NONE or ADLDAPSYNC; the save and validate paths compare
   * it case-insensitively against SyncMethod.ADLDAPSYNC.
   */
  public abstract String getUserNameAliasSyncMethod();

  public abstract void setUserNameAliasSyncMethod(
      String userNameAliasSyncMethod);

  public abstract String getUserNameAlias2FieldName();

  public abstract void setUserNameAlias2FieldName(String userNameAlias2FieldName);

  public abstract String getUserNameAlias2SyncMethod();

  public abstract void setUserNameAlias2SyncMethod(
      String userNameAlias2SyncMethod);

  public abstract boolean isCardIdRegexEnabled();

  public abstract void setCardIdRegexEnabled(boolean cardIdRegexEnabled);

  public abstract String getCardIdRegex();

  public abstract void setCardIdRegex(String cardIdRegex);

  /**
   * The auto-generate checkbox and length pairs are used only when the full card ID options are
   * not displayed; otherwise card settings live in the UserSourceCardIdSettings properties.
   */
  public abstract boolean isCardIdAutoGenerateOptionEnabled();

  public abstract void setCardIdAutoGenerateOptionEnabled(
      boolean cardIdAutoGenerateOptionEnabled);

  public abstract boolean isSecondaryCardIdAutoGenerateOptionEnabled();

  public abstract void setSecondaryCardIdAutoGenerateOptionEnabled(
      boolean secondaryCardIdAutoGenerateOptionEnabled);

  public abstract void setCardIdAutoGenerateLength(int cardIdAutoGenerateLength);

  public abstract int getCardIdAutoGenerateLength();

  public abstract void setSecondaryCardIdAutoGenerateLength(
      int secondaryCardIdAutoGenerateLength);

  public abstract int getSecondaryCardIdAutoGenerateLength();

  public abstract String getUserEmailSyncMethod();

  public abstract void setUserEmailSyncMethod(String userEmailSyncMethod);

  public abstract String getUserEmailFieldName();

  public abstract void setUserEmailFieldName(String userEmailFieldName);

  /**
   * Checked means disabled AD accounts are imported. It is stored inversely, as the absence of
   * enabled-users-only in user-source.config-arg.
   */
  public abstract boolean isAdImportDisabledUsers();

  public abstract void setAdImportDisabledUsers(boolean adImportDisabledUsers);

  public abstract boolean isAdDisabledUserDisabledPrinting();

  public abstract void setAdDisabledUserDisabledPrinting(
      boolean adDisabledUserDisabledPrinting);

  public abstract boolean isAdMultiDomainsEnabled();

  public abstract void setAdMultiDomainsEnabled(boolean adMultiDomainsEnabled);

  /**
   * Semicolon-separated domain list as typed; saveActiveDirectorySettings normalises it before
   * storing it in both conf args.
   */
  public abstract String getAdDomains();

  public abstract void setAdDomains(String adDomains);

  public abstract boolean getUseUpnAsUsername();

  public abstract void setUseUpnAsUsername(boolean useUpnAsUsername);

  /**
   * Set by loadSavedSettings: to a fresh object for non-LDAP types, and to the stored connection
   * from LdapSettings for the LDAP family.
   */
  public abstract LdapConnectionConfig getPrimaryLdap();

  public abstract void setPrimaryLdap(LdapConnectionConfig primaryLdap);

  /**
   * The schema is stored by name; getLdapSchemaType converts it back and falls back to
   * STANDARD_UNIX.
   */
  public abstract String getLdapSchemaTypeName();

  public abstract void setLdapSchemaTypeName(String ldapSchemaTypeName);

  /**
   * The Samba fields are parsed from, and written back to, the pipe-separated user-source.env-vars
   * string.
   */
  public abstract String getSambaDomainServer();

  public abstract void setSambaDomainServer(String sambaDomainServer);

  public abstract String getSambaUserName();

  public abstract void setSambaUserName(String sambaUserName);

  public abstract String getSambaPassword();

  public abstract void setSambaPassword(String sambaPassword);

  public abstract String getCustomUserProgram();

  public abstract void setCustomUserProgram(String customUserProgram);

  public abstract String getCustomAuthProgram();

  public abstract void setCustomAuthProgram(String customAuthProgram);

  public abstract boolean getAADGraphImportDisabledUsers();

  public abstract void setAADGraphImportDisabledUsers(boolean flag);

  public abstract String getAADGraphTenantID();

  public abstract void setAADGraphTenantID(String setting);

  public abstract String getAADGraphAppID();

  public abstract void setAADGraphAppID(String setting);

  public abstract String getAADGraphClientSecret();

  public abstract void setAADGraphClientSecret(String setting);

  /**
   * Mirrors user-source.2.enabled and gates secondary saving, validation and group migration.
   */
  public abstract boolean isUserSource2Enabled();

  public abstract void setUserSource2Enabled(boolean userSource2Enabled);

  public abstract void setListGroup2Error(String listGroup2Error);

  public abstract boolean isSelectingGroup2();

  public abstract void setSelectingGroup2(boolean selectingGroup2);

  public abstract boolean isCardId2RegexEnabled();

  public abstract void setCardId2RegexEnabled(boolean cardId2RegexEnabled);

  public abstract String getCardId2Regex();

  public abstract void setCardId2Regex(String cardId2Regex);

  public abstract LdapConnectionConfig getSecondaryLdap();

  public abstract void setSecondaryLdap(LdapConnectionConfig secondaryLdap);

  public abstract String getLdap2SchemaTypeName();

  public abstract void setLdap2SchemaTypeName(String ldap2SchemaTypeName);

  public abstract boolean isUpdateUserDetails();

  public abstract void setUpdateUserDetails(boolean updateUserDetails);

  public abstract boolean isAutoUserSync();

  public abstract void setAutoUserSync(boolean autoUserSync);

  /**
   * Read once by syncUsers at the moment a sync is queued.
   */
  public abstract boolean isDeleteUsersOnSync();

  public abstract void setSyncInProgress(boolean syncInProgress);

  public abstract void setSyncPending(boolean syncPending);

  /**
   * Identifies the TaskStatus for the next background run. It is replaced after each run is
   * queued, so popups for different runs do not share an ID.
   */
  public abstract String getTaskID();

  public abstract void setTaskID(String taskID);

  /**
   * The tag of the button pressed to submit the form.
   */
  public abstract String getSubmitTag();

  public abstract void setPrimaryGroupModel(IPropertySelectionModel primaryGroupModel);

  public abstract void setSecondaryGroupModel(
      IPropertySelectionModel secondaryGroupModel);

  public abstract UserSourceCardIdSettings getPrimarySourceCardSettings();

  public abstract void setPrimarySourceCardSettings(
      UserSourceCardIdSettings primarySourceCardSettings);

  public abstract UserSourceCardIdSettings getSecondarySourceCardSettings();

  public abstract void setSecondarySourceCardSettings(
      UserSourceCardIdSettings secondarySourceCardSettings);

  /**
   * These flags show each source's migration button. migrateGroupsIfNecessary sets them on saves
   * that reach it, and pageBeginRender hides both on a fresh load.
   */
  public abstract boolean isShowPrimaryGSuiteGroupMigrationButton();

  public abstract void setShowPrimaryGSuiteGroupMigrationButton(
      boolean showPrimaryGSuiteGroupMigrationButton);

  public abstract boolean isShowSecondaryGSuiteGroupMigrationButton();

  public abstract void setShowSecondaryGSuiteGroupMigrationButton(
      boolean showGroupMigrationButton);


  @Override
  public void pageBeginRender(PageEvent event) {
    // A task ID exists from the first render, so the task buttons can already build popup
    // JavaScript for it.
    if (getTaskID() == null) {
      setTaskID(TaskStatus.getUniqueTaskID());
    }

    // A null type marks a form that has not loaded config yet. Once set, the type stays set, so
    // later renders keep the form's values instead of reloading them.
    if (getUserSourceType() == null) {
      loadSavedSettings();

      if (!event.getRequestCycle().isRewinding()) {
        // The migration buttons stay hidden until a save asks for confirmation.
        setShowPrimaryGSuiteGroupMigrationButton(false);
        setShowSecondaryGSuiteGroupMigrationButton(false);
      }
    }

    // Warnings are added only on the render pass, not while the rewind replays the submitted form,
    // and they reflect the stored type rather than the dropdown.
    if (!event.getRequestCycle().isRewinding()) {
      if (userSourceTypeConfig.get().equals(OptionsUserSourceType.NONE)) {
        getPaperCutPage().addWarningMessage(OptionsUserSourceType.getWarnMessageForNoUserSource());
      } else if (userSourceTypeConfig.get().equals(OptionsUserSourceType.CUSTOM)
          && !SecurityConfig.isCustomExecutableAllowedDirectoryListConfigured()) {
        getPaperCutPage().addWarningMessage(format("custom-sync-sources-allowed-directory-list-empty", "security.custom-executable.allowed-directory-list"));
      }
    }
    // Card ID settings are reloaded from config on every render pass, because the config keys and
    // defaults they use depend on the primary type currently in the form.
    populateCardIdSettings();
    populateCardId2Settings();
  }


  @Nullable
  public String getSelectedGroupsText() {
    // The property list is sorted in place, case-insensitively, before it is joined, so its order
    // changes as a side effect. For [beta, Alpha] the text is "Alpha, beta".
    if (getSelectedGroups() != null) {
      getSelectedGroups().sort(String.CASE_INSENSITIVE_ORDER);
      return StringUtils.join(getSelectedGroups(), ", ");
    }
    return null;
  }

  @Nullable
  public String getSelectedGroupsText2() {
    // Same as getSelectedGroupsText for the secondary source's groups; the result is null when
    // none are selected.
    if (getSelectedGroups2() != null) {
      getSelectedGroups2().sort(String.CASE_INSENSITIVE_ORDER);
      return StringUtils.join(getSelectedGroups2(), ", ");
    }
    return null;
  }


  public void uploadPrimaryGoogleClientCertificateFile(IRequestCycle cycle) {
    uploadGoogleClientCertificateFile(GSuiteSyncConfig.SyncSource.PRIMARY);
  }

  public void uploadSecondaryGoogleClientCertificateFile(
      IRequestCycle cycle) {
    uploadGoogleClientCertificateFile(GSuiteSyncConfig.SyncSource.SECONDARY);
  }

  /**
   * A missing or zero-byte upload is rejected with the unsupported-zip message before anything is
   * read. A stream or service failure reports the same message, while an ApplicationException
   * during storage reports cannot-import; all three cases are logged.
   */
  private void uploadGoogleClientCertificateFile(
      final GSuiteSyncConfig.SyncSource source) {
    if (!isGoogleClientCertificateFileSelected(source == GSuiteSyncConfig.SyncSource.PRIMARY)) {
      setPageErrorMessage(getMessage("gsuite-ldap-cert-fail-msg-unsupported-zip"));
      return;
    }
    try {
      gSuiteSyncConfig.saveClientCertificateFile(source,source ==GSuiteSyncConfig.SyncSource.PRIMARY?primaryGoogleClientCertificateFile.getStream():secondaryGoogleClientCertificateFile.getStream());
    } catch (IOException | ServiceException e) {
      logger.error("Failed to upload the certificate file: {}",
                   String.valueOf(e));
      setPageErrorMessage(getMessage("gsuite-ldap-cert-fail-msg-unsupported-zip"));
    } catch (ApplicationException e) {
      logger.error("Failed to store the certificate file: {}",
                   String.valueOf(e));
      setPageErrorMessage(getMessage("gsuite-ldap-cert-fail-msg-cannot-import"));
    }
  }

  public void deletePrimaryGcdCert(IRequestCycle cycle) {
    deleteGcdCert(GSuiteSyncConfig.SyncSource.PRIMARY);
  }

  public void deleteSecondaryGcdCert(IRequestCycle cycle) {
    deleteGcdCert(GSuiteSyncConfig.SyncSource.SECONDARY);
  }

  /**
   * Builds an onclick snippet. The message is escaped for a single-quoted JavaScript string, and
   * returning the confirm result cancels the click when the user declines.
   */
  public String getConfirmDeleteCertJs() {
    return "return confirm('"
        + StringEscapeUtils.escapeJavaScript(getMessage("gcd-cert-delete-confirm"))
        + "');";
  }

  /**
   * Deletes the installed certificate for the source without a server-side check; the confirmation
   * happens in the browser through getConfirmDeleteCertJs.
   */
  private void deleteGcdCert(final GSuiteSyncConfig.SyncSource source) {
    gSuiteSyncConfig.deleteClientCertificate(source);
  }

  /**
   * A selection counts only when an upload object exists and holds more than zero bytes.
   */
  public boolean isGoogleClientCertificateFileSelected(final boolean isPrimary) {
    if (isPrimary) {
      return primaryGoogleClientCertificateFile != null
          && primaryGoogleClientCertificateFile.getSize() > 0;
    }
    return secondaryGoogleClientCertificateFile != null
        && secondaryGoogleClientCertificateFile.getSize() > 0;
  }

  /**
   * Returns the formatted success message with the expiry, using an empty expiry when none is
   * known. Any failure is logged and yields an empty string, so the page still renders.
   */
  private String getGoogleClientCertificateFileExpireDate(
      final GSuiteSyncConfig.SyncSource source) {
    try {
      String expireDate = gSuiteSyncConfig.getCertExpireDate(source);
      return format("gsuite-ldap-cert-succ-msg", expireDate == null ? "" : expireDate);
    } catch (Exception e) {
      logger.error("Failed to read certificate expiry date", e);
      return "";
    }
  }

  /**
   * Group sync counts as disabled only when user-source.sync-groups resolves to
   * GroupSyncModeEnum.NEVER.
   */
  public boolean isGroupSyncDisabled() {
    return GroupSyncModeEnum.NEVER == GroupSyncModeEnum
        .getEnum(getConfigManager().getString("user-source.sync-groups"));
  }

  public String getPrimaryGoogleClientCertInstallSuccMsg() {
    return getGoogleClientCertificateFileExpireDate(GSuiteSyncConfig.SyncSource.PRIMARY);
  }

  public String getSecondaryGoogleClientCertInstallSuccMsg() {
    return getGoogleClientCertificateFileExpireDate(GSuiteSyncConfig.SyncSource.SECONDARY);
  }

  /**
   * A certificate counts as installed when a file exists at the path GSuiteSyncConfig reports for
   * that source.
   */
  public boolean isPrimaryGoogleClientCertificateFileInstalled() {
    return gSuiteSyncConfig.getClientCertificatePath(GSuiteSyncConfig.SyncSource.PRIMARY).toFile().exists();
  }

  public boolean isSecondaryGoogleClientCertificateFileInstalled() {
    return gSuiteSyncConfig.getClientCertificatePath(GSuiteSyncConfig.SyncSource.SECONDARY).toFile().exists();
  }

  private boolean isSyncSourceTypeOnChange(boolean isPrimary) {
    if (isPrimary) {
      return getUserSourceType() != null
          && getUserSourceType() != userSourceTypeConfig.get();
    } else {
      return getSecondaryUserSourceType() != null
          && getSecondaryUserSourceType() != OptionsUserSourceType
          .getEnum(configManager
                       .getString("user-source.2.type"));
    }
  }

  /**
   * Copies the editable settings from config into the form properties. Both the live and the saved
   * type properties receive the stored type, so a later save can detect a type change by comparing
   * them.
   */
  private void loadSavedSettings() {
    setSyncInProgress(synchronisationManager.isSyncRunning());

    setUpdateUserDetails(configManager.getBoolean("user-source.update-user-details"));
    setAutoUserSync(configManager.getBoolean("schedule.auto-sync.user"));

    OptionsUserSourceType type = userSourceTypeConfig.get();
    setUserSourceType(type);
    setSavedUserSourceType(type);
    // A fresh primary LDAP object is set before the type branches, so non-LDAP types still have an
    // object for the form to bind; populateLDAPSettings replaces it for the LDAP family.
    setPrimaryLdap(new LdapConnectionConfig());

    // Only the settings of the stored primary type are loaded; fields belonging to other types
    // keep their current property values.
    if (type == OptionsUserSourceType.UNIX_SAMBA || type == OptionsUserSourceType.MAC_SAMBA) {
      populateSambaSettings();
    } else if (type == OptionsUserSourceType.WIN_AD) {
      populateADSettings();
    } else if (type.isLdapFamily()) {
      populateLDAPSettings();
    } else if (type == OptionsUserSourceType.CUSTOM) {
      setCustomUserProgram(SecurityConfig
                               .safeGetCustomExecutableFileName(configManager.getString("user-source.custom-program")));
      setCustomAuthProgram(SecurityConfig
                               .safeGetCustomExecutableFileName(configManager.getString("auth.source.custom-program")));
    } else if (type == OptionsUserSourceType.AZURE_AD_GRAPH) {
      populateAADGraphSettings();
    }

    // The group restriction is stored under user-source.group as names joined by tabs. A non-blank
    // value selects GROUPS and fills the selection list; an empty one selects ALLUSERS.
    if (StringUtils.isNotBlank(configManager.getLongString("user-source.group", ""))) {
      setImportGroupOption("GROUPS");
      setSelectedGroups(StringDataUtils.stringToListOfStrings(configManager
                                                                  .getLongString("user-source.group", "")));
    } else {
      setImportGroupOption("ALLUSERS");
    }

    setUserSource2Enabled(configManager
                              .getBoolean("user-source.2.enabled", false));
    // When the stored secondary type does not resolve, the first secondary option, G_SUITE_LDAP,
    // is used, so the secondary dropdown has a value even before a second source was ever saved.
    OptionsUserSourceType type2 = OptionsUserSourceType
        .getEnum(configManager.getString("user-source.2.type"));
    if (type2 == null) {
      type2 = getSecondaryUserSourceOptions().getFirst();
    }
    setSecondaryUserSourceType(type2);
    setSavedSecondaryUserSourceType(type2);
    // Secondary LDAP settings load whether or not the second source is enabled, so enabling it
    // shows the values stored earlier.
    setSecondaryLdap(new LdapConnectionConfig());
    populateLDAP2Settings();

    if (StringUtils.isNotBlank(configManager.getLongString("user-source.2.group", ""))) {
      setImportGroupOption2("GROUPS");
      setSelectedGroups2(StringDataUtils
                             .stringToListOfStrings(configManager.getLongString("user-source.2.group", "")));
    } else {
      setImportGroupOption2("ALLUSERS");
    }
  }

  /**
   * Parses user-source.env-vars, a pipe-separated list of NAME=value pairs, into the Samba fields.
   * The value split is limited to two parts, so a value may itself contain '='. For
   * SMBSERVER=srv|SMBUSER=u the server becomes srv and the user u. Pieces without '=' and unknown
   * names are ignored, and an empty string sets nothing.
   */
  private void populateSambaSettings() {
    String envString = configManager
        .getString("user-source.env-vars");
    String[] envVariables = envString.split("\\|");
    for (String env : envVariables) {
      String[] nameAndValue = env.split("=", 2);
      if (nameAndValue.length == 2) {
        switch (nameAndValue[0]) {
          case "SMBSERVER" -> setSambaDomainServer(nameAndValue[1]);
          case "SMBUSER" -> setSambaUserName(nameAndValue[1]);
          case "SMBPASSWD" -> setSambaPassword(nameAndValue[1]);
          default -> {
          }
        }
      }
    }
  }

  /**
   * Reverses saveActiveDirectorySettings by recovering the flags and domains from the
   * pipe-separated user-source.config-arg. The multi-domain fields are reset before parsing, so a
   * conf arg without domains= leaves them off and empty.
   */
  private void populateADSettings() {
    String confArg = StringUtils.trimToEmpty(configManager.getString("user-source.config-arg"));
    setAdImportDisabledUsers(!confArg.contains("enabled-users-only"));
    setAdDisabledUserDisabledPrinting(configManager.getBoolean("user-source.ad.user.disabled.printing.disabled"));
    setAdMultiDomainsEnabled(false);
    setAdDomains("");
    setUseUpnAsUsername(
        configManager.getBoolean("user-source.ad.upn-as-username"));
    if (confArg.contains("domains=")) {
      // The lazy group stops at the next pipe or at the end: for
      // enabled-users-only|domains=a.com;b.com|card-id-field=pager| the domains become
      // a.com;b.com.
      Matcher m = Pattern.compile("domains=(.+?)(\\||$)").matcher(confArg);
      if (m.find()) {
        String domains = StringUtils.trimToEmpty(m.group(1));
        setAdMultiDomainsEnabled(true);
        setAdDomains(domains);
      }
    }

    // Alias fields load only when secondary usernames are enabled. A blank stored field gives sync
    // method NONE and leaves the field-name property as it was.
    if (configManager.getBoolean("secondary-user-name.enabled")) {
      if (StringUtils.isNotBlank(configManager.getString("user-source.ad.secondary-username-field"))) {
        setUserNameAliasFieldName(configManager
                                      .getString("user-source.ad.secondary-username-field"));
        setUserNameAliasSyncMethod(SyncMethod.ADLDAPSYNC.toString());
      } else {
        setUserNameAliasSyncMethod(SyncMethod.NONE.toString());
      }
    }
  }

  /**
   * Loads the saved primary LDAP connection, falls back to STANDARD_UNIX when no schema is stored,
   * and then loads the username alias settings.
   */
  private void populateLDAPSettings() {
    // Load saved data
    setPrimaryLdap(ldapSettings.loadConnectionConfig());
    LdapSchemaType schemaType = getPrimaryLdap().getLdapSchemaType();
    if (schemaType == null) {
      schemaType = LdapSchemaType.STANDARD_UNIX;
    }
    setLdapSchemaTypeName(schemaType.getName());
    populateUserNameAlias();
  }

  /**
   * Shared by LDAP and AZURE_AD_GRAPH loading; it reads ldap.schema.secondary-username-field and
   * does nothing while secondary usernames are disabled.
   */
  private void populateUserNameAlias() {
    if (configManager.getBoolean("secondary-user-name.enabled")) {
      if (StringUtils.isNotBlank(configManager.getString("ldap.schema.secondary-username-field"))) {
        setUserNameAliasFieldName(configManager
                                      .getString("ldap.schema.secondary-username-field"));
        setUserNameAliasSyncMethod(SyncMethod.ADLDAPSYNC.toString());
      } else {
        setUserNameAliasSyncMethod(SyncMethod.NONE.toString());
      }
    }
  }

  /**
   * A non-blank ldap.schema.user-email-field means the email comes from the directory
   * (ADLDAPSYNC). Otherwise the method is DEFAULT and the field name is cleared.
   */
  private void populateUserEmail() {
    String emailField = configManager
        .getString("ldap.schema.user-email-field");
    if (StringUtils.isNotBlank(emailField)) {
      setUserEmailSyncMethod(SyncMethod.ADLDAPSYNC.toString());
      setUserEmailFieldName(emailField);
    } else {
      setUserEmailSyncMethod(SyncMethod.DEFAULT.toString());
      setUserEmailFieldName("");
    }
  }

  /**
   * Loads the AZURE_AD_GRAPH flag and identifiers from their own config keys, then the alias and
   * email fields, which share the ldap.schema keys with LDAP sources.
   */
  private void populateAADGraphSettings() {
    setAADGraphImportDisabledUsers(
        configManager.getBoolean("azure-ad-sync-disabled-user"));

    setAADGraphTenantID(
        configManager.getString("azure-ad-tenant-id-user-sync"));
    setAADGraphAppID(
        configManager.getString("azure-ad-app-id-user-sync"));
    setAADGraphClientSecret(
        configManager.getString("azure-ad-client-secret-user-sync"));
    populateUserNameAlias();
    populateUserEmail();
  }

  /**
   * Chooses the card ID config keys and defaults from the form's primary type, loads them through
   * CardIdSyncSettings and stores the result in primarySourceCardSettings. LDAP-style types use
   * the ldap.schema keys with employeeNumber as default. WIN_AD reads the whole
   * user-source.config-arg with pager as default. AZURE_AD_GRAPH keeps the ldap.schema keys but
   * defaults to employeeId.
   */
  @VisibleForTesting
  void populateCardIdSettings() {
    String cardIdFieldConfigKey = "ldap.schema.user-card-id-field";
    String defaultCardIdFieldValue = DEFAULT_CARD_FIELD_LDAP;
    String secondaryCardIdFieldConfigKey = "ldap.schema.user-second-card-id-field";

    if (getUserSourceType() == OptionsUserSourceType.WIN_AD) {
      cardIdFieldConfigKey = "user-source.config-arg";
      defaultCardIdFieldValue = DEFAULT_CARD_FIELD_AD;
      secondaryCardIdFieldConfigKey = "user-source.ad.user-second-card-id-field";
    } else if (getUserSourceType() == OptionsUserSourceType.AZURE_AD_GRAPH) {
      defaultCardIdFieldValue = "employeeId";
    }
    UserSourceCardIdSettings primarySourceCardIdSettings =
        cardIdSyncSettings
            .load(cardIdFieldConfigKey, defaultCardIdFieldValue, secondaryCardIdFieldConfigKey);

    // For WIN_AD the loaded field name is the whole conf arg, so the card-id-field entry is cut
    // out of it: from enabled-users-only|card-id-field=pager| the name becomes pager.
    if (getUserSourceType() == OptionsUserSourceType.WIN_AD) {
      // Special case for AD. Just extract out the card-id-field value from conf arg.
      String adConfArg = primarySourceCardIdSettings.getPrimary().getCardIdFieldName();

      if (adConfArg != null) {
        if (adConfArg.contains("card-id-field=")) {
          Matcher m = Pattern.compile("card-id-field=(.+?)(\\||$)").matcher(adConfArg);

          if (m.find()) {
            String fieldName = StringUtils.trimToEmpty(m.group(1));
            primarySourceCardIdSettings.getPrimary().setCardIdFieldName(fieldName);
          }
        }
      }
    }

    setPrimarySourceCardSettings(primarySourceCardIdSettings);

    // Only applicable when it is not user source card ID option
    if (!isUserSourceCardIDOptionDisplayed()) {
      // Lengths are copied for both cards, and each checkbox is turned on when its loaded sync
      // method is AUTOGENERATE.
      setCardIdAutoGenerateLength(primarySourceCardIdSettings.getPrimary().getGeneratedCardLength());
      if (primarySourceCardIdSettings.getPrimary().getSyncMethod() == SyncMethod.AUTOGENERATE) {
        setCardIdAutoGenerateOptionEnabled(true);
      }

      setSecondaryCardIdAutoGenerateLength(primarySourceCardIdSettings.getSecondary().getGeneratedCardLength());
      if (primarySourceCardIdSettings.getSecondary().getSyncMethod() == SyncMethod.AUTOGENERATE) {
        setSecondaryCardIdAutoGenerateOptionEnabled(true);
      }
    }

    // The regex checkbox is derived from the stored value: it is enabled exactly when
    // user-source.card-id-regex is non-blank. This matches save, which stores an empty regex
    // whenever the option is off.
    setCardIdRegex(getConfigManager()
                       .getString("user-source.card-id-regex"));
    setCardIdRegexEnabled(StringUtils.isNotBlank(getCardIdRegex()));

  }

  /**
   * Secondary counterpart of populateLDAPSettings plus alias loading, using the ldap.2.schema
   * keys; the secondary source is stored only as an LDAP connection.
   */
  private void populateLDAP2Settings() {
    setSecondaryLdap(ldapSettings.loadSecondaryConnectionConfig());

    LdapSchemaType schemaType = getSecondaryLdap().getLdapSchemaType();
    if (schemaType == null) {
      schemaType = LdapSchemaType.STANDARD_UNIX;
    }
    setLdap2SchemaTypeName(schemaType.getName());

    if (configManager.getBoolean("secondary-user-name.enabled")) {
      if (StringUtils.isNotBlank(configManager.getString("ldap.2.schema.secondary-username-field"))) {
        setUserNameAlias2FieldName(configManager
                                       .getString("ldap.2.schema.secondary-username-field"));
        setUserNameAlias2SyncMethod(SyncMethod.ADLDAPSYNC.toString());
      } else {
        setUserNameAlias2SyncMethod(SyncMethod.NONE.toString());
      }
    }
  }

  /**
   * Secondary card settings always use the ldap.2.schema keys with employeeNumber as default,
   * whatever secondary type is chosen. The regex checkbox follows whether
   * user-source.2.card-id-regex is non-blank.
   */
  private void populateCardId2Settings() {
    getSecondaryUserSourceType();
    setSecondarySourceCardSettings(cardIdSyncSettings
                                       .loadSecondarySource("ldap.2.schema.user-card-id-field",
                                                            DEFAULT_CARD_FIELD_LDAP,
                                                            "ldap.2.schema.user-second-card-id-field"));
    setCardId2Regex(getConfigManager()
                        .getString("user-source.2.card-id-regex"));
    setCardId2RegexEnabled(StringUtils.isNotBlank(getCardId2Regex()));
  }

  public IPropertySelectionModel getPrimaryUserSourceModel() {
    List<OptionsUserSourceType> primaryOptions = OptionsUserSourceType.getPlatformOptions(true);

    return new LocalizedEnumPropertySelectionModel(primaryOptions, getLocale());
  }

  public IPropertySelectionModel getSecondaryUserSourceModel() {
    return new LocalizedEnumPropertySelectionModel(getSecondaryUserSourceOptions(), getLocale());
  }

  /**
   * A fixed list whose first entry, G_SUITE_LDAP, also serves as the default secondary type in
   * loadSavedSettings; reordering it changes that default.
   */
  @NotNull
  private List<OptionsUserSourceType> getSecondaryUserSourceOptions() {
    List<OptionsUserSourceType> secondaryOptions = new ArrayList<>();
    secondaryOptions.add(OptionsUserSourceType.G_SUITE_LDAP);
    secondaryOptions.add(OptionsUserSourceType.AZURE_AD);
    secondaryOptions.add(OptionsUserSourceType.LDAP);
    return secondaryOptions;
  }

  public IPropertySelectionModel getLdapSchemaTypeModel() {
    return new LocalizedEnumPropertySelectionModel(LdapSchemaType
                                                       .getEnumList(), getLocale());
  }

  /**
   * Offers the three card ID sync methods, pairing each localized label with the SyncMethod at the
   * same index.
   */
  public IPropertySelectionModel getCardIdSyncModel(OptionsUserSourceType optionsUserSourceType) {
    String[] labels = {getMessage("NONE"), getMessage("ADLDAPSYNC"),
        getMessage("AUTOGENERATE")
    };
    SyncMethod[] values = {SyncMethod.NONE,
        SyncMethod.ADLDAPSYNC,
        SyncMethod.AUTOGENERATE
    };

    return new ValueAndLabelSelectionModel(values, labels, true);
  }

  /**
   * The values are plain strings matching SyncMethod names, because the alias sync method
   * properties are strings compared with equalsIgnoreCase.
   */
  public IPropertySelectionModel getUserNameAliasingSyncModel() {
    String[] values = {"NONE", "ADLDAPSYNC"};
    String[] labels = {getMessage("NONE"), getMessage("ADLDAPSYNC")};

    return new ValueAndLabelSelectionModel(values, labels);
  }

  public IPropertySelectionModel getUserEmailSyncModel() {
    String[] values = {SyncMethod.DEFAULT.toString(), SyncMethod.ADLDAPSYNC.toString()};
    String[] labels = {getMessage(SyncMethod.DEFAULT.toString()), getMessage(SyncMethod.ADLDAPSYNC.toString())};

    return new ValueAndLabelSelectionModel(values, labels);
  }

  /**
   * The primary and secondary group models differ only in which factory accessors they use and
   * which error property receives a listing failure.
   */
  public IPropertySelectionModel buildPrimaryUserSourceGroupModel() {
    return buildUserSourceGroupModel(
        UserSourceConfig.PRIMARY,
        userDirectoryFactory::getPrimaryInstance,
        userDirectoryFactory::getPrimaryInstances,
        this::setListGroupError);
  }

  public IPropertySelectionModel buildSecondaryUserSourceGroupModel() {
    return buildUserSourceGroupModel(
        UserSourceConfig.SECONDARY,
        userDirectoryFactory::getSecondaryInstance,
        userDirectoryFactory::getSecondaryInstances,
        this::setListGroup2Error);
  }

  /**
   * Collects group names for one source. For a stored G_SUITE_LDAP type it merges the names from
   * every directory instance; otherwise it asks the single instance. The type is read from config,
   * not the form, so a type change must be saved first. A failure is reported through the error
   * setter and logged, and the model is built from whatever names were gathered, possibly none.
   * Names are sorted in natural order and de-duplicated, so [b, A, b] becomes [A, b].
   */
  private IPropertySelectionModel buildUserSourceGroupModel(
      final UserSourceConfig userSourceConfig,
      final Supplier<UserDirectory> getUserDirectoryInstance,
      final Supplier<List<UserDirectory>> getUserDirectoryInstances,
      final Consumer<String> setListGroupError) {

    logger.debug("Fetching group names from {} user directory...",
                 userSourceConfig.getName());

    List<String> groupList = Lists.newArrayList();
    try {
      if (OptionsUserSourceType.G_SUITE_LDAP.equals(userSourceConfig.getType(configManager).orElse(null))) {
        for (UserDirectory userDirectory : getUserDirectoryInstances.get()) {
          groupList.addAll(userDirectory.getAllGroupNames());
        }
      } else {
        groupList.addAll(getUserDirectoryInstance.get().getAllGroupNames());
      }
    } catch (Exception e) {
      setListGroupError.accept(getMessage("error-listing-groups") + ": " + e.getMessage());
      logger.error("Error occurred fetching groups.", e);
    }

    return new StringPropertySelectionModel(groupList.stream().sorted().distinct().collect(Collectors.toList()));
  }


  /**
   * Handles each submit of the form and branches on the submit tag. The order matters: status
   * refresh, field errors, the migration gate and the empty-tag check can each end the request
   * before the bulk of the settings is written.
   */
  public void save(IRequestCycle cycle) {
    // refreshStatus only re-reads whether a sync is running and clears the pending flag; no form
    // values are stored.
    if ("refreshStatus".equals(getSubmitTag())) {
      boolean syncRunning = synchronisationManager.isSyncRunning();
      setSyncInProgress(syncRunning);
      setSyncPending(false);
      return;
    }

    // Tapestry field validation errors stop the save, and only the first error is shown.
    ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean(
        "delegate");
    if (delegate.getHasErrors()) {
      getPaperCutPage().addErrorMessage(
          delegate.getFirstError().toString());
      return;
    }

    // A false result means the migration step has put a message and, where needed, a button on the
    // page; the rest of the save is skipped.
    if (!migrateGroupsIfNecessary()) {
      return;
    }

    ConfigManager cm = configManager;

    // False once the new type was sent on its own (the type list submits the form) and the form shows its fields.
    final boolean sourceChanged = getUserSourceType() != getSavedUserSourceType();
    // On a primary type change the stored group restriction and both env-var strings are cleared
    // at once, the saved type is advanced, and card settings are reloaded for the new type's keys.
    // user-source.type itself is written only by a save that has a submit tag.
    if (sourceChanged) {
      getPaperCutPage().addWarningMessage(getMessages().getMessage("source-change-warning"));

      configManager.setLongString("user-source.group", "");
      setSelectingGroup(false);
      setSelectedGroups(null);
      setSavedUserSourceType(getUserSourceType());

      configManager.setString("user-source.env-vars", "");
      configManager.setString("auth.source.env-vars", "");
      getPrimaryLdap().setLdapPort(0); // the new source's default port, shown until one is typed

      populateCardIdSettings();
    }

    // The saved secondary type follows the form so that display checks reflect it; unlike the
    // primary, nothing in config is cleared here.
    if (getSecondaryUserSourceType() != getSavedSecondaryUserSourceType()) {
      setSavedSecondaryUserSourceType(getSecondaryUserSourceType());
    }

    // Only check for validation errors when saving or syncing.

    if (StringUtils.isEmpty(getSubmitTag())) {
      // Without a button tag the request ends here, before validation, so a half-filled form for a
      // newly chosen type is not rejected.
      return;
    }

    // Demo mode still registers a completed task under the current ID, so the progress popup
    // opened by the button has something to show.
    if (getPaperCutPage().isDemoMode()) {
      // Do not actually save settings in demo mode.
      TaskStatus taskStatus = createTaskStatus("User/group sync");
      taskStatus.setMessage("You cannot run user/group sync in demo mode.");
      taskStatus.setComplete(true);

      notifyLongRunningTask(taskStatus);
      // Use a fresh task ID for any later run
      setTaskID(TaskStatus.getUniqueTaskID());

      getPaperCutPage().addWarningMessage(
          "You cannot save or run user/group sync in demo mode.");
      return;
    }

    // validate adds its own message. After this point the settings are written piece by piece, so
    // this is the last point at which config is left as it was.
    if (!validate()) {
      return;
    }

    String user = (getPaperCutPage()).getPaperCutVisit().getUserName();
    applicationLogManager.logInfo(getClass(), "OptionsUserSource.settings-changed-by",
                          user);

    // The previous type must be read before user-source.type is overwritten. Leaving or re-saving
    // AZURE_AD_GRAPH first restores the user creation scheme; when the type stays AZURE_AD_GRAPH,
    // saveAADGraphSettings then writes its own values back.
    OptionsUserSourceType prevSource = userSourceTypeConfig.get();
    if (prevSource.getType() == UserSourceType.AZURE_AD_GRAPH) {
      undoAADGraphSettings(getUserSourceType() == OptionsUserSourceType.WIN_AD);
    }

    cm.setString("user-source.type", getUserSourceType().getName());

    // Both program names go through the same SecurityConfig file-name helper used in
    // loadSavedSettings, and the results replace the form values before they are stored.
    if (getUserSourceType() == OptionsUserSourceType.CUSTOM) {
      setCustomUserProgram(SecurityConfig
                               .safeGetCustomExecutableFileName(getCustomUserProgram()));
      setCustomAuthProgram(SecurityConfig
                               .safeGetCustomExecutableFileName(getCustomAuthProgram()));

      logger.debug("Setting custom user program to: {}",
                   getCustomUserProgram());
      cm.setString("user-source.custom-program", getCustomUserProgram());
      logger.debug("Setting custom auth program to: {}",
                   getCustomAuthProgram());
      cm.setString("auth.source.custom-program", getCustomAuthProgram());

    } else if (getUserSourceType() == OptionsUserSourceType.UNIX_SAMBA
        || getUserSourceType() == OptionsUserSourceType.MAC_SAMBA) {
      logger.debug("Setting custom Samba parameters");
      // Blank Samba fields are left out of the env string, so they read back empty in
      // populateSambaSettings.
      String envConfigStr = formatSambaEnvConfigString(
          getSambaDomainServer(), getSambaUserName(), getSambaPassword());
      cm.setString("user-source.env-vars", envConfigStr);

      // The auth source uses the same Samba environment as the user source.
      cm.setString("auth.source.env-vars", envConfigStr);

    } else if (getUserSourceType() == OptionsUserSourceType.WIN_AD) {
      saveActiveDirectorySettings();
    } else if (getUserSourceType() == OptionsUserSourceType.WIN_STD) {
      // Switching to WIN_STD clears both conf args and the card ID update and auto-generate flags
      // left by an earlier type; re-saving WIN_STD leaves them as they are.
      if (prevSource != getUserSourceType()) {
        cm.setString("auth.source.config-arg", "");
        cm.setString("user-source.config-arg", "");
        cm.setBoolean("user-source.update-user-details-card-id", false);
        cm.setBoolean("user-source.auto-generate-user-details-card-id", false);
      }
    } else if (getUserSourceType().isLdapFamily()) {
      // sourceChanged is passed on so that the LDAP port is reset to the default when the type was
      // switched.
      saveLdapSettings(sourceChanged);
    } else if (getUserSourceType() == OptionsUserSourceType.AZURE_AD_GRAPH) {
      saveAADGraphSettings();
    }

    // isUserSourceCardIDOptionDisplayed reads the saved type, which the type-change branch above
    // has already advanced, so this choice follows the type being saved.
    if (!isUserSourceCardIDOptionDisplayed()) {
      if (isCardIdAutoGenerateOptionEnabled()) {
        // For simple types the checkboxes map straight to config: the first card uses a boolean
        // plus a length, the second card a SyncMethod name plus a length. The stored lengths are
        // kept when an option is turned off.
        cm.setBoolean("user-source.auto-generate-user-details-card-id", true);
        cm.setInteger("user-source.auto-generate-card-id-length", getCardIdAutoGenerateLength());
      } else {
        cm.setBoolean("user-source.auto-generate-user-details-card-id", false);
      }

      if (isSecondaryCardIdAutoGenerateOptionEnabled()) {
        cm.setString("user-source.second-card-id-sync-method", SyncMethod.AUTOGENERATE.toString());
        cm.setInteger("user-source.auto-generate-second-card-id-length", getSecondaryCardIdAutoGenerateLength());
      } else {
        cm.setString("user-source.second-card-id-sync-method", SyncMethod.NONE.toString());
      }
    } else if (getUserSourceType() != OptionsUserSourceType.WIN_AD) {
      // AD stores its card ID options in the conf arg
      cardIdSyncSettings.save(getPrimarySourceCardSettings());
    }


    // The regex is kept only for types that import card IDs from a directory, when at least one
    // card uses ADLDAPSYNC and the regex option is on; any other case stores an empty regex.
    if (((getUserSourceType().isLdapFamily())
        || (getUserSourceType() == OptionsUserSourceType.WIN_AD)
        || (getUserSourceType() == OptionsUserSourceType.AZURE_AD_GRAPH))
        && (isCardIdImportEnabled())
        && (isCardIdRegexEnabled())) {
      cm.setString("user-source.card-id-regex", getCardIdRegex());
    } else {
      cm.setString("user-source.card-id-regex", "");
    }


    // The previous enabled flag is read before saveSecondaryUserSourceSettings overwrites it, so
    // the application log records only real toggles.
    boolean userSource2PreviouslyEnabled = cm.getBoolean("user-source.2.enabled");
    if (isUserSource2Enabled() != userSource2PreviouslyEnabled) {
      String enabledDisabled = Messages.getString(getClass(),
                                                  getLocale(),
                                                  "OptionsUserSource." + (isUserSource2Enabled() ? "enabled" : "disabled"));
      applicationLogManager.logInfo(getClass(),
                            "OptionsUserSource.toggling-user-source-2",
                            enabledDisabled,
                            user);
    }

    // The previous secondary type is also read from config before saving, so the LDAP setup knows
    // whether to reset the port.
    OptionsUserSourceType prevSecondarySource = OptionsUserSourceType
        .getEnum(configManager.getString("user-source.2.type"));
    saveSecondaryUserSourceSettings(prevSecondarySource != getSecondaryUserSourceType());

    // This warning appears on every save while the factory reports that the group list override is
    // active.
    if (userDirectoryFactory.isGroupListOverrideEnabled()) {
      getPaperCutPage().addWarningMessage("The list of group names is not sourced from the operating system, but from the config key 'user-source.group-list-override'.");
    }

    cm.setBoolean("user-source.update-user-details", isUpdateUserDetails());
    cm.setBoolean("schedule.auto-sync.user", isAutoUserSync());

    // Group selection is written after the type settings, so the changeGroup branch below builds
    // its model from the source just saved.
    saveGroupSelectionSettings();

    // changeGroup and changeGroup2 open the group picker after saving and return without a status
    // message; the picker's selection is stored on the next submit by saveGroupSelectionSettings.
    if ("changeGroup".equals(getSubmitTag())) {
      setSelectingGroup(true);
      setImportGroupOption("GROUPS");
      setPrimaryGroupModel(buildPrimaryUserSourceGroupModel());
      return;
    }

    if ("changeGroup2".equals(getSubmitTag())) {
      setSelectingGroup2(true);
      setImportGroupOption2("GROUPS");
      setSecondaryGroupModel(buildSecondaryUserSourceGroupModel());
      return;
    }

    // Test and sync run in the background against the settings just stored.
    if ("testSettings".equals(getSubmitTag())) {
      // Start test settings
      testSettings();
    } else if ("userSync".equals(getSubmitTag())) {
      // Start User Sync
      syncUsers();
      setPageStatusMessage(getMessage("sync-started"));
    } else {
      setPageStatusMessage(getMessage("save-success"));
    }
  }

  private void migrateGroups(final String userSourceGroupKey,
                             final Consumer<List<String>> setSelectedGroups,
                             final Function<Stream<String>, Stream<String>> transformation) {
    final String groupNames = configManager.getLongString(userSourceGroupKey, "");
    final Stream<String> stream = Arrays.stream(groupNames.split("\t"));

    final List<String> migratedGroupNames = transformation.apply(stream).collect(Collectors.toList());
    final String migratedGroupNamesString = String.join("\t", migratedGroupNames);

    if (!groupNames.equals(migratedGroupNamesString)) {
      configManager.setLongString(userSourceGroupKey, migratedGroupNamesString);
      setSelectedGroups.accept(migratedGroupNames);
      logger.debug("Migrated group names from {} to {}", groupNames.replaceAll("\t", ","), migratedGroupNamesString.replaceAll("\t", ","));
    }
  }

  private List<String> getGroupNameSuffixes(final String ldapBaseDN) {
    return UserDirectoryFactoryImpl.splitDomainNames(ldapBaseDN).stream()
        .map(LdapConfig::getGroupNameSuffixForDomainName)
        .collect(Collectors.toList());
  }

  /**
   * Handles each source in turn. An open picker writes the selected groups joined by tabs and
   * closes; ALLUSERS then overrides that and clears both the config key and the selection. With
   * selection [A, B] and option GROUPS, the key becomes A and B separated by a tab.
   */
  private void saveGroupSelectionSettings() {

    if (this.isSelectingGroup()) {
      configManager
          .setLongString("user-source.group",
                         StringUtils.join(getSelectedGroups(),
                                          "\t"));
      setSelectingGroup(false);
    }

    if ((getImportGroupOption().equals("ALLUSERS"))) {
      configManager.setLongString("user-source.group", "");
      setSelectedGroups(null);
    }

    if (this.isSelectingGroup2()) {
      configManager
          .setLongString("user-source.2.group",
                         StringUtils.join(getSelectedGroups2(), "\t"));
      setSelectingGroup2(false);
    }

    if ((getImportGroupOption2().equals("ALLUSERS"))) {
      configManager.setLongString("user-source.2.group", "");
      setSelectedGroups2(null);
    }

  }

  /**
   * Besides the form values, choosing AZURE_AD_GRAPH turns on UPN usernames and sets the user
   * creation scheme to DONT_CREATE_DONT_ALLOW_USAGE; undoAADGraphSettings reverses these when the
   * type is saved again.
   */
  private void saveAADGraphSettings() {
    ConfigManager cm = getConfigManager();

    logger.debug("Saving AD Graph settings");

    cm.setBoolean("azure-ad-sync-disabled-user", getAADGraphImportDisabledUsers());
    cm.setString("azure-ad-tenant-id-user-sync", getAADGraphTenantID());
    cm.setString("azure-ad-app-id-user-sync", getAADGraphAppID());
    cm.setString("azure-ad-client-secret-user-sync", getAADGraphClientSecret());
    cm.setBoolean("user-source.ad.upn-as-username", true);
    cm.setString("user.creation.scheme", NewUserManagementSchemeEnum.DONT_CREATE_DONT_ALLOW_USAGE.toString());

    saveUserNameAlias();
    saveUserEmail();
  }

  /**
   * Resets the creation scheme to CREATE. The UPN flag is left alone when moving to WIN_AD,
   * because saveActiveDirectorySettings sets it from the multi-domain settings.
   */
  private void undoAADGraphSettings(final boolean toWindowsAD) {
    ConfigManager cm = getConfigManager();

    logger.debug("Reverting Azure AD Graph settings");

    cm.setString("user.creation.scheme", NewUserManagementSchemeEnum.CREATE.getName());

    if (!toWindowsAD) {
      cm.setBoolean("user-source.ad.upn-as-username", false);
    }
  }

  /**
   * Applies the type's fixed values to the form's primary LDAP object in place, saves the alias
   * from the form properties, then persists that same object.
   */
  private void saveLdapSettings(boolean sourceChanged) {
    LdapConnectionConfig primaryLdap = getPrimaryLdap();
    setupLdapConnectionConfig(getPrimaryLdap(), getUserSourceType(), getLdapSchemaTypeName(), sourceChanged);
    saveUserNameAlias();
    ldapSettings.saveConnectionConfig(primaryLdap);
  }

  /**
   * Writes the primary alias field only while secondary usernames are enabled. Choosing NONE or
   * leaving the field blank stores an empty field and also blanks the form value.
   */
  @VisibleForTesting
  void saveUserNameAlias() {
    if (configManager
        .getBoolean("secondary-user-name.enabled")) {
      if (SyncMethod.ADLDAPSYNC.toString().equalsIgnoreCase(
          getUserNameAliasSyncMethod())
          && StringUtils.isNotBlank(getUserNameAliasFieldName())) {
        configManager.setString("ldap.schema.secondary-username-field",
                                getUserNameAliasFieldName());
      } else {
        configManager.setString("ldap.schema.secondary-username-field", "");
        setUserNameAliasFieldName("");
      }
    }
  }

  /**
   * Unlike the alias, no feature flag gates this. ADLDAPSYNC with a non-blank field stores that
   * field; anything else stores and shows an empty field, which populateUserEmail reads back as
   * DEFAULT.
   */
  @VisibleForTesting
  void saveUserEmail() {
    if (SyncMethod.ADLDAPSYNC.toString().equalsIgnoreCase(
        getUserEmailSyncMethod())
        && StringUtils.isNotBlank(getUserEmailFieldName())) {
      configManager.setString("ldap.schema.user-email-field",
                              getUserEmailFieldName());
    } else {
      configManager.setString("ldap.schema.user-email-field", "");
      setUserEmailFieldName("");
    }
  }

  /**
   * Overrides form values that the chosen type fixes. AZURE_AD forces SSL with the
   * ACTIVE_DIRECTORY schema. G_SUITE_LDAP forces SSL, the DEFAULT_TYPE schema, certificate
   * checking, its fixed host and an empty admin DN and password. Other types take the schema
   * chosen by name. The primary and secondary sources both use this.
   */
  private void setupLdapConnectionConfig(LdapConnectionConfig ldapConnectionConfig,
                                         final OptionsUserSourceType sourceType,
                                         final String ldapSchemaTypeName,
                                         final boolean sourceChanged) {
    if (sourceType == OptionsUserSourceType.AZURE_AD) {
      ldapConnectionConfig.setUseSSL(true);
      ldapConnectionConfig.setLdapSchemaType(LdapSchemaType.ACTIVE_DIRECTORY);
    } else if (sourceType == OptionsUserSourceType.G_SUITE_LDAP) {
      ldapConnectionConfig.setUseSSL(true);
      ldapConnectionConfig.setLdapSchemaType(LdapSchemaType.DEFAULT_TYPE);
      ldapConnectionConfig.setSkipCertCheck(false);
      ldapConnectionConfig.setLdapHost("ldap.google.com");
      ldapConnectionConfig.setAdminDN("");
      ldapConnectionConfig.setAdminPassword("");
    } else {
      ldapConnectionConfig.setLdapSchemaType(LdapSchemaType.getEnum(ldapSchemaTypeName));
    }
    if (sourceChanged) {
      // Use default port
      ldapConnectionConfig.setLdapPort(0);
    }
  }

  /**
   * Builds user-source.config-arg as pipe-terminated entries that populateADSettings and
   * populateCardIdSettings parse back, and writes the related AD flags. With disabled-user import
   * off, domains "a.com; ;b.com;" and card field pager, the conf arg becomes
   * enabled-users-only|domains=a.com;b.com|card-id-field=pager|.
   */
  private void saveActiveDirectorySettings() {
    ConfigManager cm = getConfigManager();

    logger.debug("Saving AD settings");

    String confArg = "";

    if (!isAdImportDisabledUsers()) {
      confArg += "enabled-users-only" + "|";
    }

    // Disabled printing for disabled users is stored as true only when such users are imported at
    // all.
    configManager.setBoolean("user-source.ad.user.disabled.printing.disabled",
                             isAdImportDisabledUsers() && isAdDisabledUserDisabledPrinting());

    String adDomains = getAdDomains();
    // Multi-domain also sets the auth conf arg and the UPN flag, and UPN login additionally
    // switches user creation to DONT_CREATE_DONT_ALLOW_USAGE. Without multi-domain, the auth conf
    // arg and the UPN flag are cleared.
    if (isAdMultiDomainsEnabled() && StringUtils.isNotBlank(adDomains)) {
      adDomains = StringUtils.deleteWhitespace(adDomains);
      adDomains = StringUtils.strip(adDomains, ";");
      adDomains = CharSetUtils.squeeze(adDomains, ";");
      confArg += "domains=" + adDomains + "|";
      configManager.setString("auth.source.config-arg", "domains=" + adDomains);

      boolean useUpnAuthentication = getUseUpnAsUsername();
      configManager.setBoolean("user-source.ad.upn-as-username", useUpnAuthentication);
      if (useUpnAuthentication) {
        configManager
            .setString("user.creation.scheme", NewUserManagementSchemeEnum.DONT_CREATE_DONT_ALLOW_USAGE.getName());
      }
    } else {
      configManager.setString("auth.source.config-arg", "");
      configManager.setBoolean("user-source.ad.upn-as-username", false);
    }

    // The card-id-field entry and the update flag require the primary card to use ADLDAPSYNC with
    // a non-blank field name.
    CardIdSyncOption primaryCardIdOptions = getPrimarySourceCardSettings().getPrimary();
    String cardIdFieldName = primaryCardIdOptions.getCardIdFieldName();
    if (isPrimaryCardIdImportEnabledForPrimarySource() && StringUtils.isNotBlank(cardIdFieldName)) {
      confArg += "card-id-field=" + StringUtils.trimToEmpty(cardIdFieldName) + "|";

      cm.setBoolean("user-source.update-user-details-card-id", true);
    } else {
      cm.setBoolean("user-source.update-user-details-card-id", false);
    }

    cm.setString("user-source.config-arg", confArg);
    // Auto-generate settings are stored outside the conf arg, under the same keys save uses for
    // the simple card options.
    if (primaryCardIdOptions.getSyncMethod() == SyncMethod.AUTOGENERATE) {
      cm.setBoolean("user-source.auto-generate-user-details-card-id", true);
      cm.setInteger("user-source.auto-generate-card-id-length", primaryCardIdOptions.getGeneratedCardLength());
    } else {
      cm.setBoolean("user-source.auto-generate-user-details-card-id", false);
    }

    CardIdSyncOption secondaryCardIdOptions = getPrimarySourceCardSettings().getSecondary();
    String secondaryCardIdFieldName = secondaryCardIdOptions.getCardIdFieldName();
    // The second card is stored as a SyncMethod name plus either an AD field or a generated
    // length; the field is blanked unless ADLDAPSYNC has a non-blank name.
    if (secondaryCardIdOptions.getSyncMethod() == SyncMethod.ADLDAPSYNC
        && StringUtils.isNotBlank(secondaryCardIdFieldName)) {
      cm.setString("user-source.second-card-id-sync-method", SyncMethod.ADLDAPSYNC.toString());
      cm.setString("user-source.ad.user-second-card-id-field",
                   StringUtils.trimToEmpty(secondaryCardIdFieldName));
    } else if (secondaryCardIdOptions.getSyncMethod() == SyncMethod.AUTOGENERATE) {
      cm.setString("user-source.second-card-id-sync-method", SyncMethod.AUTOGENERATE.toString());
      cm.setInteger("user-source.auto-generate-second-card-id-length", secondaryCardIdOptions.getGeneratedCardLength());

      cm.setString("user-source.ad.user-second-card-id-field", "");
    } else {
      cm.setString("user-source.second-card-id-sync-method", SyncMethod.NONE.toString());
      cm.setString("user-source.ad.user-second-card-id-field", "");
    }

    // AD keeps its alias under user-source.ad.secondary-username-field rather than the ldap.schema
    // key used by saveUserNameAlias.
    if (configManager.getBoolean("secondary-user-name.enabled")) {
      getUserNameAliasSyncMethod();
      getUserNameAliasFieldName();
      if (getUserNameAliasSyncMethod().equalsIgnoreCase(SyncMethod.ADLDAPSYNC.toString())
          && StringUtils.isNotBlank(getUserNameAliasFieldName())) {
        cm.setString("user-source.ad.secondary-username-field", getUserNameAliasFieldName());
      } else {
        cm.setString("user-source.ad.secondary-username-field", "");
        setUserNameAliasFieldName("");
      }
    }

  }

  /**
   * The enabled flag is always written. The type, LDAP connection, card settings, regex and alias
   * are written only while the second source is enabled, so disabling it keeps the last stored
   * values.
   */
  private void saveSecondaryUserSourceSettings(boolean sourceChanged) {
    configManager.setBoolean("user-source.2.enabled", isUserSource2Enabled());

    if (isUserSource2Enabled()) {
      configManager.setString("user-source.2.type", getSecondaryUserSourceType().getName());

      LdapConnectionConfig secondaryLdap = getSecondaryLdap();
      setupLdapConnectionConfig(secondaryLdap,
                                getSecondaryUserSourceType(),
                                getLdap2SchemaTypeName(),
                                sourceChanged);
      ldapSettings.saveSecondaryConnectionConfig(secondaryLdap);
      cardIdSyncSettings.saveSecondarySource(getSecondarySourceCardSettings());

      // The secondary regex is kept only when a secondary card uses ADLDAPSYNC and the option is
      // on; otherwise an empty regex is stored.
      if (isCardId2ImportEnabled()
          && isCardId2RegexEnabled()) {
        configManager.setString("user-source.2.card-id-regex", getCardId2Regex());
      } else {
        configManager.setString("user-source.2.card-id-regex", "");
      }

      if (configManager.getBoolean(
          "secondary-user-name.enabled")) {
        if (getUserNameAlias2SyncMethod().equalsIgnoreCase(
            SyncMethod.ADLDAPSYNC.toString())
            && StringUtils.isNotBlank(getUserNameAlias2FieldName())) {
          configManager
              .setString("ldap.2.schema.secondary-username-field",
                         getUserNameAlias2FieldName());
        } else {
          configManager
              .setString("ldap.2.schema.secondary-username-field",
                         "");
          setUserNameAlias2FieldName("");
        }
      }
    }
  }


  /**
   * Stops at the first failed check, adds one error message for it and returns false. The checks
   * run from the source-specific required fields through card ID, alias and email to the secondary
   * source.
   */
  @VisibleForTesting
  boolean validate() {
    // Rough front-end checks

    if ((getUserSourceType() == null || getUserSourceType() == OptionsUserSourceType.NONE)
        && isUserSource2Enabled()) {
      // Secondary user source requires primary to be set
      getPaperCutPage().addErrorMessage(
          getMessage("secondary-with-no-primary-user-source-error"));
      return false;
    }

    // CUSTOM needs both program names, and both must resolve under
    // security.custom-executable.allowed-directory-list; a path that does not resolve is also
    // written to the application log.
    if (getUserSourceType() == OptionsUserSourceType.CUSTOM) {
      if (StringUtils.isBlank(getCustomUserProgram())) {
        getPaperCutPage().addErrorMessage(
            format("required-field",
                   getMessage("custom-user-program")));
        return false;
      }
      if (StringUtils.isBlank(getCustomAuthProgram())) {
        getPaperCutPage().addErrorMessage(
            format("required-field",
                   getMessage("custom-auth-program")));
        return false;
      }

      if (!SecurityConfig.canResolvePathForCustomExecutable(getCustomUserProgram())) {
        getPaperCutPage().addErrorMessage(
            format("invalid-user-prog", getCustomUserProgram(), "security.custom-executable.allowed-directory-list")
        );
        applicationLogManager.logError(
            getClass(),
            "OptionsUserSource.invalid-user-prog",
            getCustomUserProgram(),
            "security.custom-executable.allowed-directory-list"
        );
        return false;
      }

      if (!SecurityConfig.canResolvePathForCustomExecutable(getCustomAuthProgram())) {
        getPaperCutPage().addErrorMessage(
            format("invalid-auth-prog", getCustomAuthProgram(), "security.custom-executable.allowed-directory-list")
        );
        applicationLogManager.logError(
            getClass(),
            "OptionsUserSource.invalid-auth-prog",
            getCustomAuthProgram(),
            "security.custom-executable.allowed-directory-list");
        return false;
      }

    } else if (getUserSourceType().isLdapFamily(false)) {
      // For the LDAP-family types checked here only the host is required; the label in the message
      // depends on whether the type is AZURE_AD.
      if (StringUtils.isBlank(getPrimaryLdap().getLdapHost())) {
        String key = OptionsUserSourceType.AZURE_AD.equals(getUserSourceType()) ? "azureAdHost" : "ldapHost";
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage(key)));
        return false;
      }
    } else if (getUserSourceType() == OptionsUserSourceType.UNIX_SAMBA
        || getUserSourceType() == OptionsUserSourceType.MAC_SAMBA) {
      if (StringUtils.isBlank(getSambaUserName())) {
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage("username")));
        return false;
      }
      if (StringUtils.isBlank(getSambaPassword())) {
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage("password")));
        return false;
      }
    } else if (getUserSourceType() == OptionsUserSourceType.G_SUITE_LDAP) {
      // Each comma-separated base DN entry, trimmed, must be a valid internet domain name. "a.com,
      // b.org" passes; "a.com,,b.org" fails on the empty middle entry, while a trailing comma
      // passes because String.split drops trailing empty strings.
      if (StringUtils.isEmpty(getPrimaryLdap().getBaseDN())) {
        getPaperCutPage().addErrorMessage(
            getMessage("gsuite-ldap-setup-invalid-domain-name1"));
        return false;
      }
      for (String baseDN : getPrimaryLdap().getBaseDN().split(",")) {
        if (!InternetDomainName.isValid(StringUtils.trimToEmpty(baseDN))) {
          getPaperCutPage().addErrorMessage(
              getMessage("gsuite-ldap-setup-invalid-domain-name1"));
          return false;
        }
      }
    } else if (getUserSourceType() == OptionsUserSourceType.AZURE_AD_GRAPH) {
      // After the three required fields, AADUserDirectory.checkConfiguration runs with the form
      // values plus the stored region, field mappings, proxy certificate setting and network
      // settings; a false result gives a generic error.
      if (StringUtils.isBlank(getAADGraphTenantID())) {
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage("azure-ad-graph-app-id-label")));
        return false;
      }
      if (StringUtils.isBlank(getAADGraphAppID())) {
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage("azure-ad-graph-client-id-label")));
        return false;
      }
      if (StringUtils.isBlank(getAADGraphClientSecret())) {
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage("azure-ad-graph-client-secret-label")));
        return false;
      }
      boolean configured = AADUserDirectory.checkConfiguration(getAADGraphTenantID(),
          getAADGraphAppID(), getAADGraphClientSecret(), getAADGraphImportDisabledUsers(),
          configManager.getString("auth.microsoft.region"),
          configManager.getString("ldap.schema.secondary-username-field"),
          configManager.getString("ldap.schema.user-card-id-field"),
          configManager.getString("ldap.schema.user-second-card-id-field"),
          configManager.getString("ldap.schema.user-email-field"),
          configManager.getBoolean("azure-ad-user-sync-proxy-trust-all-certs"),
          networkSettings);

      if (!configured) {
        getPaperCutPage().addErrorMessage(
            getMessage("azure-ad-graph-error"));
        return false;
      }
    }

    // When the full card options are shown, both cards and the regex are checked together;
    // otherwise only the two auto-generate lengths are checked against the minimum.
    if (isUserSourceCardIDOptionDisplayed()) {

      UserSourceCardIdSettings cardIdSyncSettings = getPrimarySourceCardSettings();
      if (!validateUserSourceCardIdSettings(getUserSourceType(), cardIdSyncSettings, isCardIdRegexEnabled(), getCardIdRegex())) {
        return false;
      }
    } else {
      if (checkForInvalidAutoGenerateOnlyOption(isCardIdAutoGenerateOptionEnabled(), getCardIdAutoGenerateLength())) {
        return false;
      }

      if (checkForInvalidAutoGenerateOnlyOption(isSecondaryCardIdAutoGenerateOptionEnabled(), getSecondaryCardIdAutoGenerateLength())) {
        return false;
      }
    }

    // The username alias field is required when alias sync is chosen for an AD or LDAP source
    if ((getUserSourceType().isLdapFamily(false)
        || getUserSourceType() == OptionsUserSourceType.WIN_AD)
        && configManager
        .getBoolean("secondary-user-name.enabled")) {
      if (SyncMethod.ADLDAPSYNC.toString().equalsIgnoreCase(
          getUserNameAliasSyncMethod())
          && StringUtils.isBlank(getUserNameAliasFieldName())) {
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage("sync-import-username-alias")));
        return false;
      }
    }

    // The email field is required only for AZURE_AD_GRAPH with directory email sync.
    if ((getUserSourceType() == OptionsUserSourceType.AZURE_AD_GRAPH)
        && SyncMethod.ADLDAPSYNC.toString().equalsIgnoreCase(
        getUserEmailSyncMethod())
        && StringUtils.isBlank(getUserEmailFieldName())) {
      getPaperCutPage().addErrorMessage(
          format("required-field", getMessage("sync-import-user-email")));
      return false;
    }

    if (isUserSource2Enabled()) {
      if (!validateSecondarySourceFields()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true when the setting is invalid, the opposite sense of validate. With
   * user.card-id-min-length 5, an enabled option with length 4 adds card-id-length-too-short and
   * returns true, while a disabled option passes at any length.
   */
  private boolean checkForInvalidAutoGenerateOnlyOption(boolean autoGenerateOptionEnabled, int givenLength) {
    int minCardLength = configManager.getInteger("user.card-id-min-length");

    if (autoGenerateOptionEnabled && givenLength < minCardLength) {
      getPaperCutPage().addErrorMessage(
          format("card-id-length-too-short", minCardLength));
      return true;
    }

    return false;
  }

  /**
   * Checks both cards, then the regex when either card imports from the directory. The pattern
   * must compile and contain at least one capturing group: (\d+) passes, and \d+ fails with
   * invalid-card-regex-no-group. groupCount depends only on the pattern, so the sample input does
   * not affect the result.
   */
  private boolean validateUserSourceCardIdSettings(OptionsUserSourceType optionsUserSourceType,
                                                   UserSourceCardIdSettings cardIdSyncSettings,
                                                   boolean regexOptionEnabled, String regexValue) {
    CardIdSyncOption primary = cardIdSyncSettings.getPrimary();
    CardIdSyncOption secondary = cardIdSyncSettings.getSecondary();

    if (checkForInvalidCardIdSyncOption(primary, "sync-import-primary-card-id")) {
      return false;
    }

    if (checkForInvalidCardIdSyncOption(secondary, "sync-import-secondary-card-id")) {
      return false;
    }

    if ((primary.getSyncMethod() == SyncMethod.ADLDAPSYNC
        || secondary.getSyncMethod() == SyncMethod.ADLDAPSYNC)
        && regexOptionEnabled) {
      if (StringUtils.isBlank(regexValue)) {
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage("card-id-apply-regex")));
        return false;
      }
      try {
        Pattern p = Pattern.compile(regexValue);
        Matcher m = p.matcher("12345");
        if (m.groupCount() == 0) {
          getPaperCutPage().addErrorMessage(
              getMessage("invalid-card-regex-no-group"));
          return false;
        }
      } catch (PatternSyntaxException e) {
        getPaperCutPage()
            .addErrorMessage(
                format("invalid-card-regex",
                       e.getMessage()));
        return false;

      }
    }
    return true;
  }

  /**
   * Returns true when invalid: ADLDAPSYNC without a field name, or AUTOGENERATE with a length
   * below user.card-id-min-length. NONE passes.
   */
  private boolean checkForInvalidCardIdSyncOption(CardIdSyncOption cardIdSyncOption, String cardIdFieldNameKey) {
    int minCardLength = configManager.getInteger("user.card-id-min-length");

    if (cardIdSyncOption.getSyncMethod() == SyncMethod.ADLDAPSYNC
        && StringUtils.isBlank(cardIdSyncOption.getCardIdFieldName())) {
      getPaperCutPage().addErrorMessage(
          format("required-field", getMessage(cardIdFieldNameKey)));
      return true;
    }

    if (cardIdSyncOption.getSyncMethod() == SyncMethod.AUTOGENERATE
        && cardIdSyncOption.getGeneratedCardLength() < minCardLength) {
      getPaperCutPage().addErrorMessage(
          format("card-id-length-too-short", minCardLength));
      return true;
    }

    return false;
  }

  /**
   * Mirrors the primary checks for the secondary type, then validates the secondary card settings
   * with the secondary regex options.
   */
  private boolean validateSecondarySourceFields() {
    if (getSecondaryUserSourceType().isLdapFamily(false)) {
      if (StringUtils.isBlank(getSecondaryLdap().getLdapHost())) {
        String key = OptionsUserSourceType.AZURE_AD.equals(getSecondaryUserSourceType()) ? "azureAdHost" : "ldapHost";
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage(key)));
        return false;
      }
      if (SyncMethod.ADLDAPSYNC.toString().equalsIgnoreCase(getUserNameAlias2SyncMethod())
          && StringUtils.isBlank(getUserNameAlias2FieldName())) {
        getPaperCutPage().addErrorMessage(
            format("required-field", getMessage("sync-import-username-alias")));
        return false;
      }
    } else if (getSecondaryUserSourceType() == OptionsUserSourceType.G_SUITE_LDAP) {
      if (StringUtils.isEmpty(getSecondaryLdap().getBaseDN())) {
        getPaperCutPage().addErrorMessage(
            getMessage("gsuite-ldap-setup-invalid-domain-name1"));
        return false;
      }
      for (String baseDN : getSecondaryLdap().getBaseDN().split(",")) {
        if (!InternetDomainName.isValid(StringUtils.trimToEmpty(baseDN))) {
          getPaperCutPage().addErrorMessage(
              getMessage("gsuite-ldap-setup-invalid-domain-name1"));
          return false;
        }
      }
    }

    UserSourceCardIdSettings cardIdSyncSettings = getSecondarySourceCardSettings();
    return (validateUserSourceCardIdSettings(getSecondaryUserSourceType(), cardIdSyncSettings, isCardId2RegexEnabled(), getCardId2Regex()));
  }

  /**
   * True when either card of the primary source imports from the directory; save uses it to decide
   * whether to keep the regex.
   */
  public boolean isCardIdImportEnabled() {
    return (isPrimaryCardIdImportEnabledForPrimarySource()
        || isSecondaryCardIdImportEnabledForPrimarySource());

  }

  public boolean isPrimaryCardIdImportEnabledForPrimarySource() {
    return (getPrimarySourceCardSettings().getPrimary().getSyncMethod() == SyncMethod.ADLDAPSYNC);
  }

  public boolean isSecondaryCardIdImportEnabledForPrimarySource() {
    return (getPrimarySourceCardSettings().getSecondary().getSyncMethod() == SyncMethod.ADLDAPSYNC);
  }

  /**
   * Secondary-source counterpart of isCardIdImportEnabled, used by saveSecondaryUserSourceSettings
   * for the same regex decision.
   */
  public boolean isCardId2ImportEnabled() {
    return (getSecondarySourceCardSettings().getPrimary().getSyncMethod() == SyncMethod.ADLDAPSYNC
        || getSecondarySourceCardSettings().getSecondary().getSyncMethod() == SyncMethod.ADLDAPSYNC);
  }

  /**
   * Builds the pipe-separated env string read by populateSambaSettings, trimming each value and
   * leaving out blank ones so no empty NAME= entries appear. For server srv, a blank user and
   * password x the result is SMBSERVER=srv|SMBPASSWD=x; all blank gives an empty string.
   */
  public static String formatSambaEnvConfigString(String sambaServer, String sambaUser, String sambaPassword) {

    StringBuilder envConfigStr = new StringBuilder();
    if (StringUtils.isNotBlank(sambaServer)) {
      envConfigStr.append("SMBSERVER=").append(StringUtils.trimToEmpty(sambaServer));
    }
    if (StringUtils.isNotBlank(sambaUser)) {
      if (!envConfigStr.isEmpty()) {
        envConfigStr.append('|');
      }
      envConfigStr.append("SMBUSER=").append(StringUtils.trimToEmpty(sambaUser));
    }
    if (StringUtils.isNotBlank(sambaPassword)) {
      if (!envConfigStr.isEmpty()) {
        envConfigStr.append('|');
      }
      envConfigStr.append("SMBPASSWD=").append(StringUtils.trimToEmpty(sambaPassword));
    }
    return envConfigStr.toString();
  }


  /**
   * Queues a read-only test run. The status is created with the current task ID, which the
   * button's popup already watches, and a fresh ID is then set for any later run; a scheduling
   * failure is shown on the page and logged.
   */
  public void testSettings() {
    TaskStatus taskStatus = createTaskStatus(getMessage("test-sync-settings"));
    try {
      taskStatus.setReadOnly(true);
      setTaskID(TaskStatus.getUniqueTaskID());
      setSyncPending(true);
      notifyLongRunningTask(taskStatus);

      backgroundTaskManager.addSingleRunTask(taskStatus, () -> testSettingsTask(taskStatus));
    } catch (Exception e) {
      getPaperCutPage().addErrorMessage(
          getMessage("test-settings-error") + ": " + e.getMessage());
      logger.error("Error occurred testing user sync settings", e);
    }
  }

  /**
   * Body of the task queued by testSettings; the work is delegated to UserSourceUtils.
   */
  public void testSettingsTask(TaskStatus taskStatus) {
    userSourceUtils.performTestSettingsTask(taskStatus);
  }


  /**
   * The delete and update flags are captured before queuing, so the background sync uses this
   * submit's values. As in testSettings, the status keeps the current task ID and a new ID is set
   * afterwards.
   */
  public void syncUsers() {
    boolean deleteUsers = isDeleteUsersOnSync();
    boolean updateUserDetails = isUpdateUserDetails();

    TaskStatus taskStatus = createTaskStatus(getMessage("user-sync"));
    backgroundTaskManager.addSingleRunTask(taskStatus,
                                           () -> synchronisationManager
                                               .syncUsersAndGroups(deleteUsers, updateUserDetails, taskStatus));
    setSyncPending(true);

    // Use a fresh task ID for any later run
    setTaskID(TaskStatus.getUniqueTaskID());

    notifyLongRunningTask(taskStatus);

  }

  /**
   * Ties the status to the form's current task ID; callers create it before replacing the ID, so
   * the popup already opened for this run can find it.
   */
  TaskStatus createTaskStatus(final String message) {
    return new TaskStatus(message, getTaskID());
  }

  /**
   * Registers the status with the LongRunningTaskStatus page of the same request cycle, whose
   * popup shows the task's progress.
   */
  private void notifyLongRunningTask(TaskStatus taskStatus) {
    IRequestCycle cycle = getPage().getRequestCycle();

    LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
        .getPage("LongRunningTaskStatus");

    page.addTask(taskStatus);
  }

  private String getLocalizedAllUsersText() {
    return Group.getAllUsersDisplayName(getPage().getLocale());
  }

  /**
   * With showDeleteWarning, the onclick first checks the #delete-users-on-sync checkbox. When it
   * is checked, the user must confirm the text of #confirm-sync-delete, and declining returns
   * false to cancel the submit. Otherwise, or when unchecked, it opens the popup for the current
   * task ID.
   */
  public String getTaskOnClickJS(boolean showDeleteWarning) {
    IRequestCycle cycle = getPage().getRequestCycle();
    LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
        .getPage("LongRunningTaskStatus");

    String js;

    if (showDeleteWarning) {
      js = "if ($('#delete-users-on-sync').prop('checked')) {" +
          " if (confirm($('#confirm-sync-delete').text())) {" +
          page.getPopupJavaScriptForPage(getTaskID()) +
          " return true; } else { return false; }" +
          "} else {" +
          page.getPopupJavaScriptForPage(getTaskID()) +
          "}";
    } else {
      js = page.getPopupJavaScriptForPage(getTaskID());
    }

    return js;
  }

  /**
   * Returns an empty string when no sync is running, so nothing is attached to the click;
   * otherwise the popup targets the running task's ID rather than the form's.
   */
  public String getCurrentlyRunningTaskOnClickJS() {
    TaskStatus taskStatus = synchronisationManager.getCurrentlyRunningTask();
    if (taskStatus == null) {
      return "";
    }

    String runningTask = synchronisationManager
        .getCurrentlyRunningTask().getTaskID();

    IRequestCycle cycle = getPage().getRequestCycle();

    LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
        .getPage("LongRunningTaskStatus");

    return page.getPopupJavaScriptForPage(runningTask);
  }

  /**
   * Reads the saved type, so the answer follows the last loaded or saved type rather than the
   * dropdown.
   */
  public boolean isPrimaryUserSourceUnixSamba() {
    return getSavedUserSourceType() == OptionsUserSourceType.UNIX_SAMBA
        || getSavedUserSourceType() == OptionsUserSourceType.MAC_SAMBA;

  }

  /**
   * True only when the form has a type and the given type equals the type that typeName resolves
   * to.
   */
  public boolean isUserSourceOfType(OptionsUserSourceType userSourceType, String typeName) {
    return (getUserSourceType() != null) && (userSourceType == OptionsUserSourceType.getEnum(typeName));
  }

  /**
   * True only when the form has a type and the given type is one of validTypes.
   */
  public boolean isUserSourceOfType(OptionsUserSourceType userSourceType, OptionsUserSourceType... validTypes) {
    return ((getUserSourceType() != null) && (Arrays.asList(validTypes).contains(userSourceType)));
  }

  /**
   * Uses the saved type, so the full card ID options appear for a new type only after it has been
   * submitted; G_SUITE_LDAP is included here but not in the alias options.
   */
  public boolean isUserSourceCardIDOptionDisplayed() {
    return isUserSourceOfType(getSavedUserSourceType(), OptionsUserSourceType.WIN_AD,
        OptionsUserSourceType.AZURE_AD, OptionsUserSourceType.AZURE_AD_GRAPH, OptionsUserSourceType.LDAP,
        OptionsUserSourceType.G_SUITE_LDAP);
  }

  /**
   * Alias options need secondary usernames enabled and a saved type of WIN_AD, AZURE_AD,
   * AZURE_AD_GRAPH or LDAP.
   */
  public boolean isDisplayUserNameAliasingOptions() {
    return (configManager.getBoolean("secondary-user-name.enabled"))
        && (isUserSourceOfType(getSavedUserSourceType(), OptionsUserSourceType.WIN_AD,
        OptionsUserSourceType.AZURE_AD, OptionsUserSourceType.AZURE_AD_GRAPH, OptionsUserSourceType.LDAP));
  }

  public boolean isDisplayUserEmailOptions() {
    return OptionsUserSourceType.AZURE_AD_GRAPH.equals(getSavedUserSourceType());
  }

  /**
   * Picks the instruction message by type; G_SUITE_LDAP and all types not listed get an empty
   * string.
   */
  public String getUserSourceCardIDFieldInstr(OptionsUserSourceType optionsUserSourceType) {
    if (optionsUserSourceType == OptionsUserSourceType.WIN_AD) {
      return getMessage("card-id-instr-ad");
    } else if (isUserSourceOfType(optionsUserSourceType, OptionsUserSourceType.AZURE_AD, OptionsUserSourceType.LDAP)) {
      return getMessage("card-id-instr-ldap");
    } else if (optionsUserSourceType == OptionsUserSourceType.AZURE_AD_GRAPH) {
      return getMessage("card-id-instr-azure-ad-graph");
    } else {
      return "";
    }
  }


  public boolean isCardIDNotificationOptionEnabled() {
    return configManager.getBoolean("notify.card-id-auto-generate.enable");
  }

  public boolean isReinstateDeletedUsers() {
    return configManager.getBoolean("user-source.reinstate-deleted-users");
  }

  /**
   * A name that does not resolve reads back as STANDARD_UNIX; the setter stores null as an empty
   * name.
   */
  public LdapSchemaType getLdapSchemaType() {
    final LdapSchemaType ldapSchemaType = LdapSchemaType.getEnum(getLdapSchemaTypeName());
    return ldapSchemaType == null ? LdapSchemaType.STANDARD_UNIX : ldapSchemaType;
  }

  public void setLdapSchemaType(@Nullable LdapSchemaType ldapSchemaType) {
    setLdapSchemaTypeName(ldapSchemaType == null ? "" : ldapSchemaType.getName());
  }

  public LdapSchemaType getLdap2SchemaType() {
    final LdapSchemaType ldapSchemaType = LdapSchemaType.getEnum(getLdap2SchemaTypeName());
    return ldapSchemaType == null ? LdapSchemaType.STANDARD_UNIX : ldapSchemaType;
  }

  public void setLdap2SchemaType(@Nullable LdapSchemaType ldapSchemaType) {
    setLdap2SchemaTypeName(ldapSchemaType == null ? "" : ldapSchemaType.getName());
  }

  public String getUserSource2ADWarning() {
    return format("user-source-2-ad-warning", getMessage("enable-multi-domain"));
  }

  /**
   * Returns a path relative to the manual for each directory type; the other types get an empty
   * string.
   */
  public String getCardIdManualLink(OptionsUserSourceType userSourceType) {
    if (OptionsUserSourceType.LDAP.equals(userSourceType)) {
      return "common/sys-user-group-sync-ldap/#add-cardidentity-numbers";
    } else if (OptionsUserSourceType.AZURE_AD.equals(userSourceType)
        || OptionsUserSourceType.AZURE_AD_GRAPH.equals(userSourceType)) {
      return "common/sys-user-group-sync-azure";
    } else if (OptionsUserSourceType.WIN_AD.equals(userSourceType)) {
      return "common/sys-user-group-sync-active-directory/#import-the-cardidentity-number-from-active-directory";
    } else if (OptionsUserSourceType.G_SUITE_LDAP.equals(userSourceType)) {
      return "common/sys-user-group-sync-gcd";
    } else {
      return "";
    }
  }

  public void optionsNotifications(IRequestCycle cycle) {
    WebUtils.redirectToPage(cycle, "OptionsNotify", "card-id-notify");
  }

  /**
   * Null until the form binds an upload; isGoogleClientCertificateFileSelected treats a null
   * upload and an empty one alike.
   */
  @Nullable
  public IUploadFile getPrimaryGoogleClientCertificateFile() {
    return primaryGoogleClientCertificateFile;
  }

  public void setPrimaryGoogleClientCertificateFile(
      IUploadFile primaryGoogleClientCertificateFile) {
    this.primaryGoogleClientCertificateFile = primaryGoogleClientCertificateFile;
  }

  @Nullable
  public IUploadFile getSecondaryGoogleClientCertificateFile() {
    return secondaryGoogleClientCertificateFile;
  }

  public void setSecondaryGoogleClientCertificateFile(
      IUploadFile secondaryGoogleClientCertificateFile) {
    this.secondaryGoogleClientCertificateFile = secondaryGoogleClientCertificateFile;
  }

  /**
   * Spring fills the collaborators through these setters. The methods above use them without null
   * checks, so each must be injected before the first render.
   */
  @Autowired
  public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @Autowired
  public void setBackgroundTaskManager(final BackgroundTaskManager backgroundTaskManager) {
    this.backgroundTaskManager = backgroundTaskManager;
  }

  @Autowired
  public void setCardIdSyncSettings(final CardIdSyncSettings cardIdSyncSettings) {
    this.cardIdSyncSettings = cardIdSyncSettings;
  }

  @Autowired
  public void setConfigManager(final ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Autowired
  public void setGSuiteSyncConfig(
      final GSuiteSyncConfig gSuiteSyncConfig) {
    this.gSuiteSyncConfig = gSuiteSyncConfig;
  }

  @Autowired
  public void setLdapSettings(final LdapSettings ldapSettings) {
    this.ldapSettings = ldapSettings;
  }

  @Autowired
  public void setNetworkSettings(final NetworkSettings networkSettings) {
    this.networkSettings = networkSettings;
  }

  @Autowired
  public void setSynchronisationManager(final SynchronisationManager synchronisationManager) {
    this.synchronisationManager = synchronisationManager;
  }

  @Autowired
  public void setUserDirectoryFactory(final UserDirectoryFactory userDirectoryFactory) {
    this.userDirectoryFactory = userDirectoryFactory;
  }

  @Autowired
  public void setUserSourceTypeConfig(UserSourceTypeConfig userSourceTypeConfig) {
    this.userSourceTypeConfig = userSourceTypeConfig;
  }

  @Autowired
  public void setUserSourceUtils(final UserSourceUtils userSourceUtils) {
    this.userSourceUtils = userSourceUtils;
  }

  @Autowired
  public void setGroupMigrator(final GroupMigrator groupMigrator) {
    this.groupMigrator = groupMigrator;
  }

  /**
   * The secondary source is checked only if the primary needs no action, because && stops at the
   * first false; save stops while either check returns false.
   */
  private boolean migrateGroupsIfNecessary() {
    return migrateGroupsIfNecessary(UserSource.PRIMARY) && migrateGroupsIfNecessary(UserSource.SECONDARY);
  }

  /**
   * Returns true when no migration blocks the save. If the stored domain names are all empty, the
   * qualified-group-names flag is simply turned on. Otherwise the first submit only prompts and
   * shows the button, a submit through that button is refused while a sync runs, and a successful
   * start hides the button; each of these cases returns false.
   */
  private boolean migrateGroupsIfNecessary(final UserSource userSource) {
    if (!requiresMigration(userSource)) {
      userSource.getFormData().showGSuiteGroupMigrationButton(this, false);
      return true;
    }

    if (userSource.getConfig().getDomainNames(configManager).stream().allMatch(String::isEmpty)) {
      configManager.setBoolean(userSource.getConfig().USER_SOURCE_GSUITE_USE_QUALIFIED_GROUP_NAMES, true);
      userSource.getFormData().showGSuiteGroupMigrationButton(this, false);
      return true;
    }

    if (!userSource.getFormData().hasConfirmedToStartMigration(this)) {
      getPaperCutPage().addErrorMessage(getMessage("gsuite-group-migration-notification-prompt"));
      userSource.getFormData().showGSuiteGroupMigrationButton(this, true);
    } else if (synchronisationManager.isSyncRunning()) {
      getPaperCutPage().addErrorMessage(getMessage("gsuite-group-migration-notification-running"));
      userSource.getFormData().showGSuiteGroupMigrationButton(this, true);
    } else if (startGroupMigration(userSource)) {
      getPaperCutPage().addStatusMessage(getMessage("gsuite-group-migration-notification-started"));
      userSource.getFormData().showGSuiteGroupMigrationButton(this, false);
    } else {
      userSource.getFormData().showGSuiteGroupMigrationButton(this, true);
    }

    return false;
  }

  /**
   * Migration is needed only for an enabled G_SUITE_LDAP source in the form, with usernames that
   * include the domain, a base DN that splitDomainNames splits into more than one domain, and
   * group names not yet qualified.
   */
  private boolean requiresMigration(final UserSource userSource) {
    return userSource.getFormData().isEnabled(this)
        && OptionsUserSourceType.G_SUITE_LDAP == userSource.getFormData().getUserSourceType(this).orElse(null)
        && getConfigManager().getBoolean("user-source.gsuite.username-with-domain")
        && 1 < UserDirectoryFactoryImpl.splitDomainNames(userSource.getFormData().getLdap(this).getBaseDN()).size()
        && !userSource.getConfig().usesQualifiedGroupNames(configManager);
  }

  /**
   * Queues the migration the same way testSettings queues a test: the status takes the current
   * task ID, a fresh ID follows, and the popup page is notified. A scheduling failure is shown and
   * logged, and the false result keeps the migration button visible.
   */
  private boolean startGroupMigration(final UserSource userSource) {
    TaskStatus taskStatus = createTaskStatus(getMessage("gsuite-group-migration-task-name"));
    try {
      setTaskID(TaskStatus.getUniqueTaskID());
      setSyncPending(true);
      notifyLongRunningTask(taskStatus);
      backgroundTaskManager.addSingleRunTask(
          taskStatus,
          () -> synchronisationManager.migrateGSuiteGroupsToQualifiedNames(taskStatus, groupMigrator, userSource.getConfig()));
      logger.info("Scheduled the group migration");
      return true;
    } catch (Exception e) {
      getPaperCutPage().addErrorMessage(getMessage("gsuite-group-migration-notification-failed") + ": " + e.getMessage());
      logger.error("Failed to schedule the group migration: {}", e, e);
      return false;
    }
  }
}
