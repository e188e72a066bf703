/*
 * Carries the mutable state of handling one print event: the response, the denied reason,
 * notification data, script state and two flags. It also remembers the last printer and user it
 * resolved. Each fetch method checks a small cache of the last id and names. On a match it loads
 * by id, otherwise by name, then overwrites the cache with the result or clears it when nothing is
 * found. A fetchPrinter call for a non-redirected event copies the current printer cache into the
 * original one, so a later fetchOriginalPrinter for the same names can load by id.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.scripting.print.ScriptWorkflowState;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class PrintWorkflowState {

  /**
   * Starts at PRINT and ALLOWED; deniedReason can only leave ALLOWED through setDeniedReason and
   * can never be set back to it.
   */
  private PrintEventResponse response = PrintEventResponse.PRINT;
  private PrintDeniedReasonEnum deniedReason = PrintDeniedReasonEnum.ALLOWED;
  private boolean logDisallowedFinalResponse;

  @Nullable
  private Map<String, Object> notificationData;

  @Nullable
  private ScriptWorkflowState scriptWorkflowState;

  private PrinterInfoCache printerCache = PrinterInfoCache.empty();
  private PrinterInfoCache originalPrinterCache = PrinterInfoCache.empty();
  private UserInfoCache userCache = UserInfoCache.empty();
  private boolean forcePrintEventTransactionProcessing;

  @Nullable
  public Printer fetchPrinter(PrintEvent printEvent, PrinterManager printerManager) {

    final String serverName = printEvent.getServerName();
    final String printerName = printEvent.getPrinterName();

    // Returns before touching either cache, so earlier cache entries survive a blank printer name.
    if (StringUtils.isBlank(printerName)) {
      return null;
    }

    // Example: the cache holds id 7 for "srv"/"lab", and the event has " SRV " and "Lab"; after
    // trimming and a case-insensitive compare they match, so getPrinterById(7) is used instead of
    // a name lookup.
    final Printer printer = (printerCache.has(serverName, printerName)) ?
      printerManager.getPrinterById(this.printerCache.printerId) :
      printerManager.findPrinter(serverName, printerName);

    // Clearing on a failed lookup keeps a stale id from being reused by the next fetch.
    printerCache = (printer == null) ?
      PrinterInfoCache.empty() :
      PrinterInfoCache.of(printer.getId(), serverName, printerName);

    // For a redirected event the original cache keeps its earlier entry.
    if (!printEvent.isRedirected()) {
      originalPrinterCache = PrinterInfoCache.of(printerCache);
    }

    return printer;
  }

  @Nullable
  public Printer fetchOriginalPrinter(PrintEvent printEvent, PrinterManager printerManager) {
    // Unlike fetchPrinter there is no blank-name guard here, so a cache miss always goes to
    // findPrinter.
    final String serverName = printEvent.getOriginalServerName();
    final String printerName = printEvent.getOriginalPrinterName();

    final Printer printer = (originalPrinterCache.has(serverName, printerName)) ?
      printerManager.getPrinterById(this.originalPrinterCache.printerId) :
      printerManager.findPrinter(serverName, printerName);

    originalPrinterCache = (printer == null) ?
      PrinterInfoCache.empty() :
      PrinterInfoCache.of(printer.getId(), serverName, printerName);

    return printer;
  }

  /**
   * Seeds the cache so the next fetchPrinter with these names loads by id; originalPrinterCache is
   * left unchanged.
   */
  public void cachePrinterInfo(long printerId, String serverName, String printerName) {
    printerCache = PrinterInfoCache.of(printerId, serverName, printerName);
  }

  @Nullable
  public User fetchAssociatedUser(PrintEvent printEvent, UserManager userManager) {
    // Null becomes an empty string and the name is trimmed and lowercased, so "  Alice " is looked
    // up as "alice".
    final String eventUserName = StringUtils.trimToEmpty(printEvent.getAssociatedUser()).toLowerCase();
    return fetchUser(eventUserName, userManager);
  }

  @Nullable
  public User fetchUser(String userName, UserManager userManager) {
    // The cache match is exact and case-sensitive against the stored user's getUserName, and
    // fetchUser itself does no trimming or lowercasing.
    final User user = (userCache.has(userName)) ?
      userManager.getUserById(this.userCache.userId) :
      userManager.getUser(userName);

    userCache = (user == null) ?
      UserInfoCache.empty() :
      UserInfoCache.of(user);

    return user;
  }

  /**
   * Immutable snapshot of one resolved printer; a null printerId marks the empty cache.
   */
  private static class PrinterInfoCache {
    @Nullable
    private final Long printerId;
    @Nullable
    private final String serverName;
    @Nullable
    private final String printerName;

    private PrinterInfoCache(@Nullable final Long printerId, @Nullable final String serverName, @Nullable final String printerName) {
      this.printerId = printerId;
      // Stored trimmed, with null as an empty string, so has can compare without null checks.
      this.serverName = StringUtils.trimToEmpty(serverName);
      this.printerName = StringUtils.trimToEmpty(printerName);
    }

    public static PrinterInfoCache empty() {
      return new PrinterInfoCache(null, null, null);
    }

    public static PrinterInfoCache of(final PrinterInfoCache cache) {
      return new PrinterInfoCache(cache.printerId, cache.serverName, cache.printerName);
    }

    public static PrinterInfoCache of(final long id, final String serverName, final String printerName) {
      return new PrinterInfoCache(id, serverName, printerName);
    }

    /**
     * Needs a cached id, so the empty cache never matches. Both names are trimmed and compared
     * without regard to case.
     */
    public boolean has(@Nullable final String serverName, @Nullable final String printerName) {
      return (printerId != null) &&
        StringUtils.trimToEmpty(printerName).equalsIgnoreCase(this.printerName) &&
        StringUtils.trimToEmpty(serverName).equalsIgnoreCase(this.serverName);
    }

    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
        .append("printerId", printerId)
        .append("serverName", serverName)
        .append("printerName", printerName)
        .toString();
    }
  }

  /**
   * Unlike the printer cache, the user name is stored as given and not trimmed.
   */
  private static class UserInfoCache {
    @Nullable
    private final Long userId;

    @Nullable
    private final String userName;

    private UserInfoCache(@Nullable final Long userId, @Nullable final String userName) {
      this.userId = userId;
      this.userName = userName;
    }

    public static UserInfoCache empty() {
      return new UserInfoCache(null, null);
    }

    public static UserInfoCache of(final User user) {
      return new UserInfoCache(user.getId(), user.getUserName());
    }

    public boolean has(final String userName) {
      // The argument must not be null, since equals is called on it; fetchAssociatedUser always
      // passes a non-null string.
      return userId != null && userName.equals(this.userName);
    }

    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
        .append("userId", userId)
        .append("userName", userName)
        .toString();
    }
  }

  /**
   * True once any setDeniedReason call has succeeded.
   */
  public boolean hasPrintingBeenDeniedOrCancelled() {
    return this.deniedReason != PrintDeniedReasonEnum.ALLOWED;
  }

  public PrintEventResponse getResponse() {
    return this.response;
  }

  public void setResponse(final PrintEventResponse response) {
    this.response = response;
  }

  public PrintDeniedReasonEnum getDeniedReason() {
    return this.deniedReason;
  }

  /**
   * Throws IllegalArgumentException on null or ALLOWED, so a denial cannot be cleared through this
   * setter.
   */
  public final void setDeniedReason(@Nullable final PrintDeniedReasonEnum deniedReason) {
    if (deniedReason == null || deniedReason == PrintDeniedReasonEnum.ALLOWED) {
      throw new IllegalArgumentException("Invalid denied reason: " + deniedReason);
    }

    this.deniedReason = deniedReason;
  }

  public boolean isLogDisallowedFinalResponse() {
    return logDisallowedFinalResponse;
  }

  public void setLogDisallowedFinalResponse(final boolean logDisallowedFinalResponse) {
    this.logDisallowedFinalResponse = logDisallowedFinalResponse;
  }

  @Nullable
  public final Map<String, Object> getNotificationData() {
    return this.notificationData;
  }

  public final void setNotificationData(Map<String, Object> notificationData) {
    this.notificationData = notificationData;
  }

  @Nullable
  public ScriptWorkflowState getScriptWorkflowState() {
    return scriptWorkflowState;
  }

  public void setScriptWorkflowState(final ScriptWorkflowState scriptWorkflowState) {
    this.scriptWorkflowState = scriptWorkflowState;
  }

  public boolean isForcePrintEventTransactionProcessing() {
    return forcePrintEventTransactionProcessing;
  }

  public void setForcePrintEventTransactionProcessing(boolean forcePrintEventTransactionProcessing) {
    this.forcePrintEventTransactionProcessing = forcePrintEventTransactionProcessing;
  }

  @Override
  public String toString() {
    // Only response, deniedReason and the log flag are included; the caches and the other fields
    // are left out.
    return ObjectUtils.createToStringBuilder(this)
      .append("response", response)
      .append("deniedReason", deniedReason)
      .append("logDisallowedFinalResponse", logDisallowedFinalResponse)
      .toString();
  }
}
