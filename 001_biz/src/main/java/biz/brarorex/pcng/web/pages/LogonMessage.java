/*
 * Shows messages after logon and then sends the user on. The show methods reset the display flags,
 * set the message, checkbox or next-page properties, and activate this page. A per-session queue
 * in a static cache holds named follow-up notices, and executeFirstDisplayMessageTask shows them
 * one at a time. On submit, handleOptionForm stores any opt-out in config, shows the next queued
 * notice if one remains, and otherwise calls loadNextPage. The should and is checks read config
 * and security settings to decide whether the security-migration or database-driver notices apply.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryService;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.LoginRedirectCookieHelper;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class LogonMessage extends BasePaperCutPage implements PageRenderListener {

  @Autowired
  private LoginRedirectCookieHelper loginRedirectCookieHelper;
  @Autowired
  private ApplicationLogManager applicationLogManager;

  /**
   * Static, so every instance of the page shares it: once set, the security-migration errors are
   * not logged again until the class is reloaded.
   */
  static boolean isLogged = false;
  /**
   * These checkbox type ids are stored by the show methods and compared in handleOptionForm to
   * pick which config flag an opt-out writes.
   */
  private static final String SECURITY_PATCH_CHECKBOX = "security-migration";
  private static final String DB_DRIVER_UPDATE_CHECKBOX = "db-driver-update";
  private static final String EOL_DEVICE_CHECKBOX = "eol-device";

  @VisibleForTesting
  protected static final String OBSOLETED_PRINT_AND_DEVICE_SCRIPT_ENABLED = "print-and-device.script.enabled";
  private static final String OBSOLETED_PRINT_SCRIPT_SANDBOXED = "print.script.sandboxed";
  private static final String OBSOLETED_DEVICE_SCRIPT_SANDBOXED = "device.script.sandboxed";

  /**
   * Holds pending notice names keyed by session ID; an entry lives five minutes after its last
   * put, and beyond 1000 sessions older entries may be evicted, which drops their notices.
   */
  private static final Cache<String, List<String>> displayMessageTaskCache = CacheBuilder.newBuilder()
          .maximumSize(1000)
          .expireAfterWrite(5, TimeUnit.MINUTES)
          .build();

  /**
   * Queue entries are matched against these names case-insensitively in
   * executeFirstDisplayMessageTask.
   */
  public static final String SHOW_DB_DRIVER_UPDATE_MESSAGE_TASK = "showDBDriverUpdateMessage";
  public static final String SHOW_SECURITY_PROPERTIES_MIGRATION_MESSAGE_TASK = "showSecurityPropertiesMigrationMessage";
  public static final String SHOW_EOL_DEVICE_MESSAGE_TASK = "showEolDeviceMessage";

  /**
   * The abstract accessors are page properties whose storage the framework provides; the show
   * methods set them before activating the page.
   */
  public abstract void setHtmlMessage(String value);

  public abstract String getHtmlMessage();

  public abstract String getNextPage();

  public abstract void setNextPage(String nextPage);

  public abstract void setDisplayUpdateCheckMessage(boolean displayUpdateCheckMessage);

  public abstract void setLogonMessages(List<String> logonMessages);

  public abstract void setDisplayWithCheckboxForm(boolean displayWithCheckboxForm);

  public abstract boolean getDisplayWithCheckboxForm();

  public abstract void setDisplaySecurityPropertiesMigrationMessage(boolean displaySecurityPropertiesMigrationMessage);

  public abstract boolean getDisplaySecurityPropertiesMigrationMessage();

  public abstract void setRequestUri(String requestUri);

  public abstract String getRequestUri();

  public abstract void setCheckboxType(String checkType);

  public abstract String getCheckboxType();

  public abstract boolean isNotShowAgainSelected();

  public abstract void setNotShowAgainSelected(boolean yes);

  public abstract ScanActionManager getScanActionManager();

  /**
   * Adds no-cache and IE compatibility headers to the response.
   *
   * @param event notification that this pages rendering is about to begin
   */
  @Override public void pageBeginRender(PageEvent event) {
    WebUtils.setNoCacheHeaders(event.getRequestCycle().getRequestContext().getResponse());
    WebUtils.setIECompatibilityHeaders(event.getRequestCycle().getRequestContext().getRequest(), event.getRequestCycle().getRequestContext().getResponse());
  }

  /**
   * Messages built as a URL, a tab, and then link text are split by the two methods below;
   * getLinkTextFromMessage needs that tab, or index 1 is out of bounds.
   */
  public boolean isMessageIsURL(String msg) {
    return msg.startsWith("http://") || msg.startsWith("https://");
  }

  public String getLinkURLFromMessage(String msg) {
    return msg.split("\\t")[0];
  }

  public String getLinkTextFromMessage(String msg) {
    return msg.split("\\t")[1];
  }

  @Override public AccessRightList getPageAccessRights() {
    return null;
  }

  /**
   * Resets the display flags first so that a checkbox form or update notice from an earlier show
   * call is not rendered with this message; activate then makes this page the one rendered for the
   * cycle.
   */
  public void showLogonMessage(final String message, @Nullable final String nextPage) {
    resetDisplayFormatType();

    List<String> l = new ArrayList<>(1);
    l.add(message);
    setLogonMessages(l);
    setNextPage(nextPage);
    getRequestCycle().activate(this);
  }

  public void showHtmlFormattedLoginMessage(String htmlMessage, String nextPage) {
    resetDisplayFormatType();

    // The HTML is used as given, unlike showEolDeviceMessage, which sanitizes its message first.
    setHtmlMessage(htmlMessage);
    setNextPage(nextPage);
    getRequestCycle().activate(this);
  }

  public void enqueueDisplayMessageTask(String sessionID, String taskName){
    List<String> displayMessageTasks = displayMessageTaskCache.getIfPresent(sessionID);

    if (displayMessageTasks == null){
      displayMessageTasks = new ArrayList<>();
    }

    displayMessageTasks.add(taskName);
    // Appends to the session's existing list or to a new one; distinct keeps first occurrences, so
    // enqueuing a name already queued leaves the order unchanged: [A, B] plus A stays [A, B].
    displayMessageTasks = displayMessageTasks.stream()
            .distinct()
            .collect(Collectors.toList());

    // The put also restarts the five-minute expiry for this session.
    displayMessageTaskCache.put(sessionID, displayMessageTasks);
  }

  private void showDBDriverUpdateMessage() {
    resetDisplayFormatType();

    setDisplayWithCheckboxForm(true);
    // This checkbox type tells handleOptionForm to turn off the database-driver notice if the user
    // opts out.
    setCheckboxType(DB_DRIVER_UPDATE_CHECKBOX);
    setHtmlMessage(getMessages().getMessage("db-driver-update-sql-driver"));

    getRequestCycle().activate(this);
  }

  private void showEolDeviceMessage() {
    resetDisplayFormatType();

    setDisplayWithCheckboxForm(true);
    setCheckboxType(EOL_DEVICE_CHECKBOX);
    // The warning text is passed through the HTML sanitizer before it becomes the page's HTML
    // message.
    setHtmlMessage(WebUtils.sanitizeHtmlContent(Messages.getString(ExtDeviceManager.class, "ExtDeviceManager.eol-device-warning")));

    getRequestCycle().activate(this);
  }

  private void showSecurityPropertiesMigrationMessage() {
    resetDisplayFormatType();

    setDisplaySecurityPropertiesMigrationMessage(true);
    setDisplayWithCheckboxForm(true);
    setCheckboxType(SECURITY_PATCH_CHECKBOX);
    // Writes the underlying conflicts to the application log, at most once per class load (see
    // isLogged).
    logSecurityPropertiesMigrationMessages();
    getRequestCycle().activate(this);
  }

  public boolean executeFirstDisplayMessageTask(String sessionID){
    // Only the head of the queue is examined: a known name is shown and then removed in place from
    // the cached list, so the next call sees the following task; a null or empty list, or an
    // unrecognized head, returns false and removes nothing.
    List<String> displayMessageTasks = displayMessageTaskCache.getIfPresent(sessionID);

    if (displayMessageTasks == null || displayMessageTasks.isEmpty())
      return false;

    if (SHOW_DB_DRIVER_UPDATE_MESSAGE_TASK.equalsIgnoreCase(displayMessageTasks.getFirst())){
      showDBDriverUpdateMessage();
      displayMessageTasks.removeFirst();
      return true;
    } else if (SHOW_EOL_DEVICE_MESSAGE_TASK.equalsIgnoreCase(displayMessageTasks.getFirst())){
      showEolDeviceMessage();
      displayMessageTasks.removeFirst();
      return true;
    } else if (SHOW_SECURITY_PROPERTIES_MIGRATION_MESSAGE_TASK.equalsIgnoreCase(displayMessageTasks.getFirst())){
      showSecurityPropertiesMigrationMessage();
      displayMessageTasks.removeFirst();
      return true;
    }
    return false;
  }

  /**
   * Clears only the three display flags; htmlMessage, nextPage and the checkbox type keep their
   * earlier values until a show method overwrites them.
   */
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

  public void showUpdateCheckLogonMessage(String nextPage) {
    resetDisplayFormatType();
    setDisplayUpdateCheckMessage(true);
    setNextPage(nextPage);
    // As we've displayed this message don't run the check again for another whole reminder cycle.
    getConfigManager().setLong("system.update-check.last-reminder", System.currentTimeMillis());

    getRequestCycle().activate(this);
  }

  /**
   * Redirects to the pending unified auth request if there is one, otherwise continues to the redirect cookie
   * target or the next page.
   */
  public void loadNextPage(IRequestCycle cycle) {
    // Order matters: a pending unified-auth request throws RedirectException, so the cookie or
    // next-page redirect runs only when no request is pending.
    redirectIfUnifiedAuthPending(cycle);
    loginRedirectCookieHelper.redirectToCookieIfExists(cycle, getNextPage());
  }

  private void redirectIfUnifiedAuthPending(IRequestCycle cycle) {
    // Unified auth is off by default, so without that setting this never redirects.
    if (!getConfigManager().getBoolean("auth.unified.enabled", false)) {
      return;
    }

    String requestUri = getRequestUri();

    // Falls back to scanning the service parameters when the page property was not set.
    if (StringUtils.isBlank(requestUri)) {
      requestUri = getUnifiedAuthUriFromCycle(cycle);
    }

    if (StringUtils.isNotBlank(requestUri)) {
      // requestUri is appended as it is, without URL encoding.
      final String target = "/app?request_uri=" + requestUri;
      throw new RedirectException(target);
    }
  }

  /**
   * Returns the first String service parameter that carries the request_uri URN prefix, or null
   * when there are no parameters or none match.
   */
  protected String getUnifiedAuthUriFromCycle(IRequestCycle cycle) {
    final String REQUEST_URI_PARAM = "urn:papercut:params:oauth:request_uri:";
    Object[] params = cycle.getServiceParameters();
    if (params != null) {
      for (Object param : params) {
        if (param instanceof String && ((String) param).startsWith(REQUEST_URI_PARAM)) {
          return (String) param;
        }
      }
    }
    return null;
  }

  public String getUpdateCheckMsg() {
    String appName = getApplicationInfo().getApplicationName();
    return getMessages().format("update-check-msg", appName);
  }

  private void logSecurityPropertiesMigrationMessages() {
    // Skips when the errors were already logged or the migration notice is disabled; the flag is
    // set before the checks run, so the checks are not repeated later.
    if (isLogged || !getConfigManager().getBoolean("security-properties-migration.show-message.enabled", false)) {
      return;
    }
    isLogged = true;
    // Each check logs on its own, so one pass can record several errors.
    if (isPrintDeviceScriptConflicted()) {
      applicationLogManager.logError(getClass(), "LogonMessage.security-migration-print-device-conflicted");
    }

    if (isPrintScriptSandboxConflicted()) {
      applicationLogManager.logError(getClass(), "LogonMessage.security-migration-print-script-sandbox-conflicted");
    }
    if (isDeviceScriptSandboxConflicted()) {
      applicationLogManager.logError(getClass(), "LogonMessage.security-migration-device-script-sandbox-conflicted");
    }

    if (!isCustomSyncSourceValid()) {
      applicationLogManager.logError(getClass(), "LogonMessage.security-migration-sync-source-invalid");
    }

    if (!isNotifyCustomProgramValid()) {
      applicationLogManager.logError(getClass(), "LogonMessage.security-migration-custom-notification-program-invalid");
    }

    if (!isUserLookupProgramValid()) {
      applicationLogManager.logError(getClass(), "LogonMessage.security-migration-user-lookup-program-invalid");
    }

    if (!isDeviceCLAScanValid()) {
      applicationLogManager.logError(getClass(), "LogonMessage.security-migration-devices-scan-cla-invalid");
    }
  }

  public String getUpdateCheckURL() {
    return ExternalLicenseURL.getURL(ExternalUrlManager.URLType.UpdateCheck);
  }

  public void handleOptionForm(IRequestCycle cycle) {
    // An opt-out writes one flag per checkbox type; the EOL flag is set to true because it records
    // a dismissal, while the other two flags turn their notices off.
    if (isNotShowAgainSelected()) {
      if (getCheckboxType().equals(SECURITY_PATCH_CHECKBOX)) {
        getConfigManager().setBoolean("security-properties-migration.show-message.enabled", false);
      } else if (getCheckboxType().equals(DB_DRIVER_UPDATE_CHECKBOX)){
        getConfigManager().setBoolean("db-driver-update.v25.show-message.enabled", false);
      } else if (getCheckboxType().equals(EOL_DEVICE_CHECKBOX)){
        getConfigManager().setBoolean("ext-device.unsupported-legacy.logon-message-dismissed", true);
      }
    }

    String sessionID = cycle.getRequestContext().getRequest().getSession().getId();
    // A remaining queued notice is shown instead of navigating; the user moves on only when the
    // queue is empty or its head is unrecognized.
    if (!executeFirstDisplayMessageTask(sessionID)) {
      loadNextPage(cycle);
    }
  }

  public boolean shouldShowSecurityPropertiesMigrationMessage() {
    // only shown when enabled and some setting conflicts or is invalid
    return getConfigManager().getBoolean("security-properties-migration.show-message.enabled", false) &&
            (isConfigFlagsConflicted() ||
                    !isCustomSyncSourceValid() ||
                    !isNotifyCustomProgramValid() ||
                    !isUserLookupProgramValid() ||
                    !isDeviceCLAScanValid());
  }

  public boolean shouldShowDBDriverUpdateMessage(){
    // A missing setting defaults to true, so the notice applies until the user opts out; only SQL
    // Server installs are checked.
    if (!getConfigManager().getBoolean("db-driver-update.v25.show-message.enabled", true)){
      return false;
    }

    ServerConfig serverConfig = ServerConfig.getInstance();
    if (serverConfig.getDatabaseType() == SupportedDatabases.SQLSERVER){

      int[] versions = extractVersion(serverConfig.getDatabaseDriverVersion());
      int major = versions[0], minor = versions[1], patch = versions[2];

      // True for driver versions below 12.8.1: '12.6.1' gives {12, 6, 1} and true, while '12.8.1'
      // and '13.0.0' give false; a null or unparseable version yields -1 as the major number and
      // so shows the notice.
      return major < 12 || (major == 12 && minor < 8) || (major == 12 && minor == 8 && patch < 1);
    }

    return false;
  }

  /**
   * Returns up to three integers from a version string, with -1 in any slot not found; e.g.
   * 'driver 12.8.1.jre11' loses its leading text, and the first three numbers give {12, 8, 1}.
   */
  private static int[] extractVersion(@Nullable String input) {
    int[] version = {-1, -1, -1};

    if (input == null){
      return version;
    }

    // Remove any leading or trailing non-numeric characters
    String cleaned = input.replaceAll("^[^\\d]+|[^\\d.]+$", "");

    // Regex to find up to three integers
    Pattern pattern = Pattern.compile("(\\d+)");
    Matcher matcher = pattern.matcher(cleaned);

    int i = 0;
    // find runs before the count test, so scanning stops once three numbers are stored and any
    // later numbers are ignored.
    while (matcher.find() && i < 3) {
      try {
        version[i++] = Integer.parseInt(matcher.group());
      } catch (NumberFormatException e) {
        // The index expression i++ has already run when parseInt throws, so i - 1 is the slot
        // being filled; a number too large for int, such as 99999999999, leaves -1 there.
        version[i - 1] = -1;
      }
    }

    return version;
  }

  public boolean isConfigFlagsConflicted() {
    return isPrintDeviceScriptConflicted() || isPrintScriptSandboxConflicted() || isDeviceScriptSandboxConflicted();
  }

  public boolean isPrintDeviceScriptConflicted() {
    // Returns false unless the obsolete property is present in config, so installs that never set
    // it are not flagged.
    if (!getConfigManager().propertyExists(OBSOLETED_PRINT_AND_DEVICE_SCRIPT_ENABLED)) {
      return false;
    }
    // conflict arises when the security config enables print and device scripts but the config manager has them set to false
    return SecurityConfig.isPrintAndDeviceScriptEnabled() && !getConfigManager().getBoolean(OBSOLETED_PRINT_AND_DEVICE_SCRIPT_ENABLED);
  }

  public boolean isPrintScriptSandboxConflicted() {
    // A missing property defaults to sandboxed, so only an explicit false can conflict.
    boolean sandboxed = getConfigManager().getBoolean(OBSOLETED_PRINT_SCRIPT_SANDBOXED, true);
    if (sandboxed) {
      return false;
    }
    // conflict arises when the security config disallows unsafe print script code but print script sandboxed is false in the config manager
    return !SecurityConfig.isPrintScriptAllowUnsafeCode();
  }

  public boolean isDeviceScriptSandboxConflicted() {
    // Uses the same rule as the print-script check, with a missing property counted as sandboxed.
    boolean sandboxed = getConfigManager().getBoolean(OBSOLETED_DEVICE_SCRIPT_SANDBOXED, true);
    if (sandboxed) {
      return false;
    }
    // conflict arises when the security config disallows unsafe device script code but device script sandboxed is false in the config manager
    return !SecurityConfig.isDeviceScriptAllowUnsafeCode();
  }

  public boolean isCustomSyncSourceValid() {
    // Only the custom user source is checked; both the auth program and the user-sync program must
    // then resolve to a path, and if either fails the source is invalid.
    final OptionsUserSourceType userSource = OptionsUserSourceType.getEnum(getConfigManager().getString("user-source.type"));
    if (userSource != OptionsUserSourceType.CUSTOM) {
      return true;
    }

    final String authProgram = getConfigManager().getString("auth.source.custom-program");
    if (SecurityConfig.resolvePathForCustomExecutable(authProgram).isEmpty()) {
      return false;
    }

    final String userProgram = getConfigManager().getString("user-source.custom-program");
    if (SecurityConfig.resolvePathForCustomExecutable(userProgram).isEmpty()) {
      return false;
    }
    return true;
  }

  public boolean isNotifyCustomProgramValid() {
    String customProgram = getConfigManager().getString("notify.custom-program");
    // An empty program setting means there is no custom notifier, which counts as valid; otherwise
    // its path must resolve.
    if(customProgram.isEmpty()){
      return true;
    }

    if (SecurityConfig.resolvePathForCustomExecutable(customProgram).isEmpty()) {
      return false;
    }
    return true;
  }

  public boolean isUserLookupProgramValid() {
    // Valid whenever lookup is disabled or no program is set; otherwise the program path must
    // resolve.
    if(!getConfigManager().getBoolean("user-lookup.enabled", false)) {
      return true;
    }

    final String userLookup = getConfigManager().getString("user-lookup.custom-program");
    if(userLookup.isEmpty()){
      return true;
    }

    if (SecurityConfig.resolvePathForCustomExecutable(userLookup).isEmpty()) {
      return false;
    }
    return true;
  }

  public boolean isDeviceCLAScanValid() {
    // Creates a new scan binary service on each call and hands it the scan action manager for the
    // check.
    ScanBinaryService sbs = new ScanBinaryService();
    return sbs.isCLAScanActionValid(getScanActionManager());
  }

  public boolean hasConflictOrInvalidList() {
    // Unlike shouldShowSecurityPropertiesMigrationMessage, this leaves out the print-and-device
    // script conflict and the device scan check.
    return isPrintScriptSandboxConflicted() || isDeviceScriptSandboxConflicted() || !isCustomSyncSourceValid() ||!isNotifyCustomProgramValid() || !isUserLookupProgramValid();
  }
}
