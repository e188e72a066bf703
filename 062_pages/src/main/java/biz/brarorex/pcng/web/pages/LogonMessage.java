package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryService;
import biz.brarorex.pcng.web.util.LoginRedirectCookieHelper;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Page shown after logon with one of: plain messages, an HTML message, the update-check reminder
 * or the security migration notice. It then continues to nextPage.
 */
public abstract class LogonMessage extends BasePaperCutPage implements PageRenderListener {

  @Autowired
  private LoginRedirectCookieHelper loginRedirectCookieHelper;

  @Autowired
  private ApplicationLogManager applicationLogManager;

  /**
   * Static, so shared by every instance and user in the JVM. Migration failures reach the
   * application log at most once until the class is loaded again.
   */
  static boolean isLogged = false;

  /** Checkbox type identifying the security properties migration form. */
  private static final String SECURITY_PATCH_CHECKBOX = "security-migration";

  /**
   * All three keys are also in ConfigEditor's read-only set, so the config editor cannot change
   * them.
   */
  @VisibleForTesting
  protected static final String OBSOLETED_PRINT_AND_DEVICE_SCRIPT_ENABLED = "print-and-device.script.enabled";
  private static final String OBSOLETED_PRINT_SCRIPT_SANDBOXED = "print.script.sandboxed";
  private static final String OBSOLETED_DEVICE_SCRIPT_SANDBOXED = "device.script.sandboxed";

  public abstract void setHtmlMessage(String htmlMessage);

  public abstract String getHtmlMessage();

  public abstract String getNextPage();

  public abstract void setNextPage(String nextPage);

  public abstract void setDisplayUpdateCheckMessage(boolean displayUpdateCheckMessage);

  public abstract void setLogonMessages(List<String> logonMessages);

  public abstract void setDisplayWithCheckboxForm(boolean displaySecurityProperties);

  public abstract boolean getDisplayWithCheckboxForm();

  public abstract void setDisplaySecurityPropertiesMigrationMessage(boolean displaySecurityPropertiesMigrationMessage);

  public abstract boolean getDisplaySecurityPropertiesMigrationMessage();

  public abstract void setCheckboxType(String checkboxType);

  public abstract String getCheckboxType();

  public abstract boolean isNotShowAgainSelected();

  public abstract void setNotShowAgainSelected(boolean notShowAgainSelected);

  public abstract ScanActionManager getScanActionManager();

  @Override
  public void pageBeginRender(final PageEvent event) {
    WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
    WebUtils.setIECompatibilityHeaders(event.getRequestCycle().getRequestContext().getRequest(), event.getRequestCycle().getRequestContext().getResponse());

  }

  public boolean isMessageIsURL(String msg) {
    return msg.startsWith("http://") || msg.startsWith("https://");
  }

  /**
   * URL messages take the form "url<TAB>text". Without a tab, split gives one element, and the
   * link text lookup at index 1 throws ArrayIndexOutOfBoundsException.
   */
  public String getLinkURLFromMessage(String msg) {
    return msg.split("\\t")[0];
  }

  public String getLinkTextFromMessage(String msg) {
    return msg.split("\\t")[1];
  }

  // Log on message does not require permissions. Only need to know if you are
  // logged on.
  @Override
  public AccessRightList getPageAccessRights() {
    return null;
  }

  /**
   * Display the logon message for the next <code>nextPage</code>
   * page to go to after this login has been processed.
   *
   * @param message the message.
   * @param nextPage the logical name of the next page to go to.
   */
  public void showLogonMessage(String message, @Nullable String nextPage) {
    // Clears the flags of the other display modes so only this mode renders.
    resetDisplayFormatType();
    List<String> l = new ArrayList<>(1);
    l.add(message);
    setLogonMessages(l);
    setNextPage(nextPage);
    // Activation comes last, after every page property is set.
    getRequestCycle().activate(this);
  }

  /**
   * Display an HTML formatted logon message for the next <code>nextPage</code>
   * page to go to after this login has been processed.
   *
   * @param htmlMessage the HTML formatted message.
   * @param nextPage the logical name of the next page to go to.
   */
  public void showHtmlFormattedLoginMessage(String htmlMessage, String nextPage) {
    resetDisplayFormatType();
    setHtmlMessage(htmlMessage);
    setNextPage(nextPage);
    getRequestCycle().activate(this);
  }

  /**
   * Display the security properties migration admin logon message for the next <code>nextPage</code>
   * page to go to after this login has been processed, and write the failing checks
   * to the application log.
   *
   * @param nextPage the logical name of the next page to go to.
   */
  public void showSecurityPropertiesMigrationMessage(final String nextPage) {
    resetDisplayFormatType();
    setDisplaySecurityPropertiesMigrationMessage(true);
    setDisplayWithCheckboxForm(true);
    setCheckboxType(SECURITY_PATCH_CHECKBOX);

    // Logs only when isLogged is unset and the show-message flag is on.
    logSecurityPropertiesMigrationMessages();

    setNextPage(nextPage);
    getRequestCycle().activate(this);
  }

  private void resetDisplayFormatType(){
    setDisplayUpdateCheckMessage(false);
    setDisplaySecurityPropertiesMigrationMessage(false);
    setDisplayWithCheckboxForm(false);
  }

  public boolean hasHtmlMessage() {
    return StringUtils.isNotBlank(getHtmlMessage());
  }

  public boolean hasNextPage() {
    return StringUtils.isNotBlank(getNextPage());
  }
  /**
   * Display the update check logon message for the next <code>nextPage</code>
   * page to go to after this login has been processed, and record the time
   * of this reminder.
   *
   * @param nextPage the logical name of the next page to go to.
   */
  public void showUpdateCheckLogonMessage(String nextPage) {
    resetDisplayFormatType();
    setDisplayUpdateCheckMessage(true);
    setNextPage(nextPage);
    // Records the reminder time in epoch milliseconds before the page is shown.
    getConfigManager().setLong(
        "system.update-check.last-reminder",
        System.currentTimeMillis());
    getRequestCycle().activate(this);
  }

  public void loadNextPage(IRequestCycle cycle) {
    loginRedirectCookieHelper.redirectToCookieIfExists(cycle, getNextPage());
  }

  public String getUpdateCheckMsg() {
    String appName = getApplicationInfo().getApplicationName();
    return getMessages().format("update-check-msg", appName);
  }

  private void logSecurityPropertiesMigrationMessages(){

    // isLogged is set before the checks run, so if a check throws, the checks are not logged again
    // on a later call.
    if (!isLogged && getConfigManager().getBoolean("security-properties-migration.show-message.enabled", false)) {

      isLogged = true;
      if (isPrintDeviceScriptConflicted()) {
        this.applicationLogManager.logError(getClass(), "LogonMessage.security-migration-print-device-conflicted", new String[]{});
      }
      if (isPrintScriptSandboxConflicted()) {
        this.applicationLogManager.logError(getClass(), "LogonMessage.security-migration-print-script-sandbox-conflicted", new String[]{});
      }
      if (isDeviceScriptSandboxConflicted()) {
        this.applicationLogManager.logError(getClass(), "LogonMessage.security-migration-device-script-sandbox-conflicted", new String[]{});
      }
      if (!isCustomSyncSourceValid()) {
        this.applicationLogManager.logError(getClass(), "LogonMessage.security-migration-sync-source-invalid", new String[]{});
      }
      if (!isNotifyCustomProgramValid()) {
        this.applicationLogManager.logError(getClass(), "LogonMessage.security-migration-custom-notification-program-invalid", new String[]{});
      }

      if (!isUserLookupProgramValid()) {
        this.applicationLogManager.logError(getClass(), "LogonMessage.security-migration-user-lookup-program-invalid", new String[]{});
      }
      if (!isDeviceCLAScanValid()) {
        this.applicationLogManager.logError(getClass(), "LogonMessage.security-migration-devices-scan-cla-invalid", new String[]{});
      }
    }

  }

  public String getUpdateCheckURL() {
    return ExternalLicenseURL.getURL(ExternalUrlManager.URLType.UpdateCheck);

  }

  public void handleOptionForm(IRequestCycle cycle) {
    // Only the security migration checkbox turns off its message. getCheckboxType() is read only
    // when the box is ticked.
    if (isNotShowAgainSelected() && getCheckboxType().equals(SECURITY_PATCH_CHECKBOX)) {
      getConfigManager().setBoolean("security-properties-migration.show-message.enabled", false);
    }

    loadNextPage(cycle);
  }

  public boolean shouldShowSecurityPropertiesMigrationMessage() {
    // The flag defaults to false. When it is off, the && short-circuits and none of the checks
    // run.
    return getConfigManager().getBoolean("security-properties-migration.show-message.enabled", false) &&
        ( // Summary failure checks
            isConfigFlagsConflicted()   || !isCustomSyncSourceValid() || !isNotifyCustomProgramValid()
                || !isUserLookupProgramValid() || !isDeviceCLAScanValid());
  }

  public boolean isConfigFlagsConflicted() {
    return isPrintDeviceScriptConflicted()
        || isPrintScriptSandboxConflicted()
        || isDeviceScriptSandboxConflicted();
  }

  public boolean isPrintDeviceScriptConflicted() {
    // An absent key is never a conflict. A present key conflicts when SecurityConfig enables the
    // feature but the stored value is false.
    if (!getConfigManager().propertyExists(OBSOLETED_PRINT_AND_DEVICE_SCRIPT_ENABLED)) {
      return false;
    }

    return SecurityConfig.PRINT_AND_DEVICE_SCRIPT_ENABLED && !getConfigManager().getBoolean(OBSOLETED_PRINT_AND_DEVICE_SCRIPT_ENABLED);
  }

  public boolean isPrintScriptSandboxConflicted() {
    // A missing key counts as sandboxed, which is never a conflict. A conflict arises only when
    // the config is unsandboxed and SecurityConfig disallows unsafe code.
    boolean sandboxed = getConfigManager().getBoolean(OBSOLETED_PRINT_SCRIPT_SANDBOXED, true);
    if (sandboxed) {
      return false;
    }

    return !SecurityConfig.PRINT_SCRIPT_ALLOW_UNSAFE_CODE;
  }

  public boolean isDeviceScriptSandboxConflicted() {
    boolean sandboxed = getConfigManager().getBoolean(OBSOLETED_DEVICE_SCRIPT_SANDBOXED, true);
    if (sandboxed) {
      return false;
    }

    return !SecurityConfig.DEVICE_SCRIPT_ALLOW_UNSAFE_CODE;
  }


  public boolean isCustomSyncSourceValid(){
    String sourceTypeStr = getConfigManager().getString("user-source.type");
    OptionsUserSourceType userSource = OptionsUserSourceType.getEnum(sourceTypeStr);
    // For CUSTOM, both the auth program and the user program must resolve; auth is checked first.
    if (userSource != OptionsUserSourceType.CUSTOM) {
      // Not a concern if the user source is not set as CUSTOM.
      return true;
    }

    String authProgram = getConfigManager().getString("auth.source.custom-program");
    if(!SecurityConfig.resolvePathForCustomExecutable(authProgram).isPresent()){
      return false;
    }

    String userProgram = getConfigManager().getString("user-source.custom-program");
    return SecurityConfig.resolvePathForCustomExecutable(userProgram).isPresent();
  }

  public boolean isNotifyCustomProgramValid(){
    String customProgram = getConfigManager().getString("notify.custom-program");
    if(customProgram.isEmpty()){
      //Not a concern if the program is not set.
      return true;
    }
    return SecurityConfig.resolvePathForCustomExecutable(customProgram).isPresent();
  }

  public boolean isUserLookupProgramValid(){
    // When the card number lookup database is enabled, the lookup program is not checked.
    if(SecurityConfig.isCardNumberLookupDbEnabled()){
      // Not a concern if the database is being loaded.
      return true;
    }

    String userLookup = getConfigManager().getString("user-lookup.custom-program");
    if(userLookup.isEmpty()){
      //Not a concern if the program is not set.
      return true;
    }
    return SecurityConfig.resolvePathForCustomExecutable(userLookup).isPresent();
  }


  public boolean isDeviceCLAScanValid(){
    // Creates a new ScanBinaryService on every call.
    ScanBinaryService sbs = new ScanBinaryService();
    return sbs.isCLAScanActionValid(this.getScanActionManager());

  }

  /**
   * Whether any of the script sandbox or custom program checks fails.
   */
  public boolean hasConflictOrInvalidList(){
    // Unlike shouldShowSecurityPropertiesMigrationMessage, this leaves out the print-and-device
    // script check and the CLA scan check.
    return isPrintScriptSandboxConflicted()
        || isDeviceScriptSandboxConflicted()
        || !isCustomSyncSourceValid()
        || !isNotifyCustomProgramValid()
        || !isUserLookupProgramValid();
  }
}
