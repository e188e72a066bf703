/*
 * Provides a base for Toshiba devices whose settings live in the device manager, keyed by device
 * id. readAndVerifyConfiguration first loads the hostname and functions, then fills each blank
 * setting with a default and leaves set values alone. deviceConfigurationChanged repeats that read
 * and then interrupts the device's sleep. registerThisDevice passes the functions field, so it
 * relies on initFields having run first. Subclasses supply the version.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import static biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig.*;

import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

public abstract class ToshibaExtDevice extends ExtDevice {
    protected final ToshibaDeviceManager toshibaManager;

    /**
     * 60 * 1000 = 60,000 ms, which is one minute.
     */
    protected static final long DEFAULT_RECONNECT_PERIOD_MILLIS = 60 * 1000;

    /**
     * Volatile, so values written by initFields on a configuration change become visible to other
     * threads that read them.
     */
    protected volatile Set<ExtDeviceFunction> functions;
    protected volatile String hostName;

    protected long reconnectPeriodMillis = DEFAULT_RECONNECT_PERIOD_MILLIS;

    public ToshibaExtDevice(ToshibaDeviceManager toshibaManager) {
        this.toshibaManager = toshibaManager;
    }

    public void deviceConfigurationChanged() {
        // Reading comes first, so whatever wakes from the interrupted sleep already sees the new
        // values.
        readAndVerifyConfiguration();
        interruptSleep();
    }

    /**
     * Only null, empty or whitespace values are replaced. An existing "N" or "NONE" is kept as
     * set.
     */
    protected void verifyProperty(ToshibaConfig config, String defaultValue) {
        String value = getDeviceConfig(config);
        if (StringUtils.isBlank(value)) {
            setDeviceConfig(config, defaultValue);
        }
    }

    /**
     * The supplier is evaluated on every call, even when a value is already present.
     */
    protected void verifyProperty(ToshibaConfig config, Supplier<String> defaultValueSupplier) {
        verifyProperty(config, defaultValueSupplier.get());
    }

    /**
     * For example, a default locale of en_US becomes "en_us", which ends with "_us" and gives
     * true. de_DE gives false.
     */
    protected boolean isLocaleUsOrCanada() {
        String serverLocale = StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
        return serverLocale.endsWith("_us") || serverLocale.endsWith("_ca");
    }

    protected void initFields() {
        hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
        functions = getDeviceAPI().getDeviceFunctions(getDeviceId());
    }

    public void readAndVerifyConfiguration() {
        initFields();

        // Runs on every version here. Because it is protected, a subclass can override it.
        readAndVerifyConfigurationV1V2Only();

        verifyProperty(SHOW_PRINTER_ERRORS, "Y");
        verifyProperty(NO_ACCESS_ON_PRINTER_ERRORS, "N");
        verifyProperty(CALC_PRINTER_ERRORS_USING_TRAY_DATA, "Y");
        // Gives "Letter" under a US or Canadian server locale and "A4" otherwise.
        verifyProperty(LIMIT_REF_PAPER_SIZE, () -> isLocaleUsOrCanada() ? "Letter" : "A4");

        verifyProperty(LIMIT_REF_DUPLEX, "N");
        verifyProperty(LIMIT_REF_GRAYSCALE, "N");

        verifyProperty(WELCOME_TEXT, "DEFAULT");
        verifyProperty(LOCALE_OVERRIDE, "DEFAULT");
        verifyProperty(DIRECT_TO_RELEASE_PAGE, "N");

        verifyProperty(HEADER_BACKGROUND_COLOR, "DEFAULT");
        verifyProperty(HEADER_FONT_COLOR, "DEFAULT");
        verifyProperty(SHOW_JOB_STATUS_BUTTON, "Y");

        verifyProperty(APP_BUTTONS_ENABLED, "N");
        verifyProperty(APP_BUTTON1_LABEL, "NONE");
        verifyProperty(APP_BUTTON2_LABEL, "NONE");
        verifyProperty(APP_BUTTON1_URL, "NONE");
        verifyProperty(APP_BUTTON2_URL, "NONE");
    }

    protected void readAndVerifyConfigurationV1V2Only() {

        verifyProperty(NO_ACCESS_ON_PRINTER_ERRORS_TEXT, "NONE");
        verifyProperty(RELEASE_COLUMNS, "DEFAULT");
        verifyProperty(HIDE_CANCEL_JOB_BUTTON, "N");
        verifyProperty(APP_BUTTONS_HEADING, "DEFAULT");
    }

    protected void setDeviceConfig(ToshibaConfig config, String value) {
        toshibaManager.setDeviceConfig(getDeviceId(), config, value);
    }

    protected String getDeviceConfig(ToshibaConfig config) {
        return toshibaManager.getDeviceConfig(getDeviceId(), config);
    }

    protected abstract ToshibaDeviceVersion getDeviceVersion();

    protected void registerThisDevice(String serialNo) {
        toshibaManager.registerDevice(getDeviceId(), getDeviceName(), getDeviceVersion(), serialNo, functions);
    }

    /**
     * The activity time is refreshed on every call. The error state is cleared only when the
     * caller reports the device was in error.
     */
    protected void updateStatusAndCleanErrorState(boolean inError) {
        getDeviceAPI().updateDeviceStatusActivityTime(getDeviceId());
        if (inError) {
            getDeviceAPI().clearDeviceErrorState(getDeviceId());
        }
    }

    protected void sleepBeforeReconnect() {
        sleep(reconnectPeriodMillis);
    }
}
