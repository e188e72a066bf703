/*
 * Contract for one session with an external device: typed config reads with fallbacks, the
 * device's role and screen options, the logged-in user, and the transaction lifecycle. startTxn
 * opens a transaction described by TxnWrapper, getCurrentTxn returns it while one is open, and
 * getRecentTxns lists others; LookAndFeel and TxnLimits carry display settings and per-user page
 * limits.
 */
package biz.brarorex.pcng.ext.device.fx;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.SharedAccount;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface DeviceSession {

  public enum ColorDepth {
    Color16bit,
    Color8bit
  }

  public interface LookAndFeel {
    Map<String, String> getCustomMessages();

    String getHeaderColor();

    String getHeaderTextColor();

    @Deprecated
    Object getLogo();

    String getReleaseListFormat();

    int getInactivityTimeout();
  }

  /**
   * Page limits split by function and, for copy and print, by colour versus grayscale.
   */
  public interface TxnLimits {
    public int getColorCopyPages();

    public int getGrayScaleCopyPages();

    public int getColorPrintPages();

    public int getGrayScalePrintPages();

    public int getScanPages();

    public int getFaxPages();

  }

  /**
   * View of one transaction: who runs it, the account charged, the features enabled for it, and
   * start and end times on both the device clock and the system clock.
   */
  public interface TxnWrapper {
    public String getUsername();

    /**
     * May be null, so callers must not unbox it without a check.
     */
    @Nullable
    public Long getAccountId();

    public boolean isUnrestricted();

    public double getBalance();

    public boolean isEnableCopy();

    public boolean isEnableColorCopy();

    public boolean isEnableScan();

    public boolean isEnableFax();

    public TxnLimits getUserLimits();

    public String getEncodedUserSession();

    public void logDeviceTime(long deviceStartTimeEpochSeconds);

    public long getStartDeviceTime();

    public long getEndDeviceTime();

    public long getStartSystemTime();

    public long getEndSystemTime();

    public boolean isInvoiced();

    public @Nullable
    String getComment();
  }

  /**
   * The three overloads differ only in the type of the default, which picks the type of the
   * returned value; a null default is allowed and the result may be null.
   */
  @Nullable
  String getDeviceConfig(String deviceConfig, @Nullable String defaultValue);

  @Nullable
  Integer getDeviceConfig(String deviceConfig, @Nullable Integer defaultValue);

  @Nullable
  Boolean getDeviceConfig(String deviceConfig, @Nullable Boolean defaultValue);

  ColorDepth getColorDepth();

  void setColorDepth(ColorDepth colorDepth);

  String formatBalance(double balance);

  AuthenticationOptions getAuthenticationOptions();

  boolean allowCopying();

  boolean allowColorCopying();

  boolean isCopier();

  boolean isFax();

  boolean isScanner();

  boolean isReleaseStation();

  boolean isShowReleaseOnLogin();

  boolean isShowBusyOnRelease();

  boolean isShowCostOnRelease();

  boolean isShowReleaseAll();

  boolean isShowAccountConfirmation();

  void clearLogin();

  void updateLoggedInUser(String username);

  @Nullable
  String getLoggedInUsername();

  void setComment(@Nullable String comment);

  void setInvoiced(@Nullable Boolean invoiced);

  @Nullable
  String getComment();

  @Nullable
  Boolean getInvoiced();

  String getAccountsInitialTab();

  boolean isPersonalizedEmail();

  boolean isPersonalizedHomeDirectory();

  TxnWrapper startTxn(@Nullable SharedAccount account, BooleanReference logoutOnError);

  List<? extends TxnWrapper> getRecentTxns();

  long getDeviceId();

  LookAndFeel getLookAndFeel();

  /**
   * Get the current transaction (or null if not in a txn)
   */
  @Nullable
  TxnWrapper getCurrentTxn();

  boolean isBusyPrinting();

  /**
   * Nullable, so callers must handle a device that reports no generation number.
   */
  @Nullable
  Double getDeviceGenerationNumber();

}
