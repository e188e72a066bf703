/*
 * Keeps shared state and setting defaults for Toshiba devices. On a configuration change it
 * reloads the host name and function set from the device API and fills each blank setting with a
 * default through the manager. It then calls interruptSleep. Subclasses supply the version passed
 * to the manager at registration and may override the hook for the V1/V2 defaults.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

/**
 * A base class for all versions of the Toshiba extension device.
 */
public abstract class ToshibaExtDevice extends ExtDevice {

  protected final ToshibaDeviceManager toshibaManager;

  protected static final long DEFAULT_RECONNECT_PERIOD_MILLIS = 60000;

  /**
   * Written by initFields and read by registerThisDevice; volatile so a value written on one
   * thread is visible on another without locking.
   */
  protected volatile Set<ExtDeviceFunction> functions;
  protected volatile String hostName;

  /**
   * Neither final nor volatile; starts at 60000 ms (one minute) and sets how long
   * sleepBeforeReconnect waits.
   */
  protected long reconnectPeriodMillis = DEFAULT_RECONNECT_PERIOD_MILLIS;

  public ToshibaExtDevice(ToshibaDeviceManager toshibaManager) {
    this.toshibaManager = toshibaManager;
  }

  @Override
  public void deviceConfigurationChanged() {
    // Settings are reread before interruptSleep, so code that wakes up sees the new values.
    readAndVerifyConfiguration();
    interruptSleep();
  }

  /**
   * Writes only when the stored value is blank (null, empty or whitespace); any other existing
   * value is kept unchanged.
   */
  protected void verifyProperty(final ToshibaConfig config, final String defaultValue) {
    final String value = getDeviceConfig(config);
    if (StringUtils.isBlank(value)) {
      setDeviceConfig(config, defaultValue);
    }
  }
  
  /**
   * The supplier is evaluated on every call, even when the stored value is not blank and the
   * result is discarded.
   */
  protected void verifyProperty(final ToshibaConfig config, final Supplier<String> defaultValueSupplier) {
    verifyProperty(config, defaultValueSupplier.get());
  }

  protected boolean isLocaleUsOrCanada() {
    // Example: "en_US" becomes "en_us" and matches; "fr_CA" matches; "en_GB" does not, and neither
    // does a locale with a variant such as "en_US_POSIX".
    final String serverLocale = StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
    return serverLocale.endsWith("_us") || serverLocale.endsWith("_ca");
  }

  protected void initFields() {
    this.hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
    this.functions = getDeviceAPI().getDeviceFunctions(getDeviceId());
  }

  public void readAndVerifyConfiguration() {
    initFields();
    // Overridable hook that runs before the common defaults below.
    readAndVerifyConfigurationV1V2Only();

    verifyProperty(ToshibaConfig.SHOW_PRINTER_ERRORS, "Y");
    verifyProperty(ToshibaConfig.NO_ACCESS_ON_PRINTER_ERRORS, "N");
    verifyProperty(ToshibaConfig.CALC_PRINTER_ERRORS_USING_TRAY_DATA, "Y");

    // The default depends on the JVM default locale at the moment a blank value is filled, not
    // when the device was created.
    verifyProperty(ToshibaConfig.LIMIT_REF_PAPER_SIZE, () -> isLocaleUsOrCanada() ? "Letter" : "A4");
    verifyProperty(ToshibaConfig.LIMIT_REF_DUPLEX, "N");
    verifyProperty(ToshibaConfig.LIMIT_REF_GRAYSCALE, "N");

    verifyProperty(ToshibaConfig.WELCOME_TEXT, "DEFAULT");
    verifyProperty(ToshibaConfig.LOCALE_OVERRIDE, "DEFAULT");
    verifyProperty(ToshibaConfig.DIRECT_TO_RELEASE_PAGE, "N");
    verifyProperty(ToshibaConfig.HEADER_BACKGROUND_COLOR, "DEFAULT");
    verifyProperty(ToshibaConfig.HEADER_FONT_COLOR, "DEFAULT");
    verifyProperty(ToshibaConfig.SHOW_JOB_STATUS_BUTTON, "Y");
    verifyProperty(ToshibaConfig.APP_BUTTONS_ENABLED, "N");

    verifyProperty(ToshibaConfig.APP_BUTTON1_LABEL, "NONE");
    verifyProperty(ToshibaConfig.APP_BUTTON2_LABEL, "NONE");
    verifyProperty(ToshibaConfig.APP_BUTTON1_URL, "NONE");
    verifyProperty(ToshibaConfig.APP_BUTTON2_URL, "NONE");
  }

  /**
   * Subclasses may override this to change or drop these four defaults.
   */
  protected void readAndVerifyConfigurationV1V2Only() {
    verifyProperty(ToshibaConfig.NO_ACCESS_ON_PRINTER_ERRORS_TEXT, "NONE");
    verifyProperty(ToshibaConfig.RELEASE_COLUMNS, "DEFAULT");
    verifyProperty(ToshibaConfig.HIDE_CANCEL_JOB_BUTTON, "N");
    verifyProperty(ToshibaConfig.APP_BUTTONS_HEADING, "DEFAULT");
  }

  protected void setDeviceConfig(final ToshibaConfig config, final String value) {
    toshibaManager.setDeviceConfig(getDeviceId(), config, value);
  }

  protected String getDeviceConfig(final ToshibaConfig config) {
    return toshibaManager.getDeviceConfig(getDeviceId(), config);
  }

  abstract protected ToshibaDeviceVersion getDeviceVersion();

  protected void registerThisDevice(final String serialNo) {
    // Passes the function set from the last initFields call, which is null until
    // readAndVerifyConfiguration has run.
    toshibaManager.registerDevice(getDeviceId(), getDeviceName(), getDeviceVersion(), serialNo, functions);
  }

  /**
   * The activity time is always updated; the error state is cleared only when the caller reports
   * that the device was in error.
   */
  protected void updateStatusAndCleanErrorState(final boolean inError) {
    getDeviceAPI().updateDeviceStatusActivityTime(getDeviceId());
    if (inError) {
      getDeviceAPI().clearDeviceErrorState(getDeviceId());
    }
  }

  protected void sleepBeforeReconnect() {
    sleep(reconnectPeriodMillis);
  }

}
