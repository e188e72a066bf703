/*
 * Adapts the credit source interface to a Boscop coin-op device by delegating all device work to
 * one DeviceController. The startup method builds the controller from configuration and runs its
 * one-off setup synchronously. Each session then runs the controller on its own thread until
 * endSession stops and joins it. The debit and canGiveChange methods go through the same
 * controller, so the calls must follow the order startup, beginSession, endSession and finally
 * shutdown. The fields are volatile because callers' threads and the controller thread both read
 * them.
 */
package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation for Boscop coin op devices.
 */
public class BoscopCoinOpCreditSource implements CreditSource {

    public static final String CONFIG_PREFIX = "boscop-coin-op.";
    // Config settings
    private static final String CONFIG_COMM_PORT_NAME = CONFIG_PREFIX + "comm-port";
    private static final String CONFIG_COPIER_CONTROLLER_ENABLED = CONFIG_PREFIX + "copier-controller-enabled";
    private static final String CONFIG_INSTRUCTIONS = CONFIG_PREFIX + "instructions";
    private static final String CONFIG_SERVICE_REQUIRED_MESSAGE = CONFIG_PREFIX + "hardware-error-message";
    private static final String CONFIG_LCD_LOCKED_1 = CONFIG_PREFIX + "lcd.locked.1";
    private static final String CONFIG_LCD_LOCKED_2 = CONFIG_PREFIX + "lcd.locked.2";
    private static final String CONFIG_LCD_LOCKED_3 = CONFIG_PREFIX + "lcd.locked.3";
    private static final String CONFIG_LCD_LOCKED_4 = CONFIG_PREFIX + "lcd.locked.4";
    private static final String CONFIG_LCD_LOGGED_IN_1 = CONFIG_PREFIX + "lcd.logged-in.1";
    private static final String CONFIG_LCD_LOGGED_IN_2 = CONFIG_PREFIX + "lcd.logged-in.2";
    private static final String CONFIG_LCD_LOGGED_IN_3 = CONFIG_PREFIX + "lcd.logged-in.3";

    private static final String VENDOR_ID = "papercut-boscop-coin-op";
    private static final String VENDOR_KEY = "VENDOR_KEY_PLACEHOLDER";

    private volatile Callbacks _callbacks;
    private volatile DeviceController _controller;
    private volatile Thread _controllerThread;

    @Override
    public String getVendorId() {
        return VENDOR_ID;
    }

    @Override
    public String getVendorKey() {
        return VENDOR_KEY;
    }

    @Override
    public Map<String, String> startup(final Callbacks callbacks, final Map<String, String> configuration) {
        _callbacks = callbacks;
        String commPortName = configuration.get(CONFIG_COMM_PORT_NAME);
        if (StringUtils.isBlank(commPortName)) {
            throw new IllegalArgumentException("Comm port name must not be blank");
        }
        String instructions = configuration.get(CONFIG_INSTRUCTIONS);
        String serviceRequiredMessage = configuration.get(CONFIG_SERVICE_REQUIRED_MESSAGE);
        // The array order matters: entry i is loaded as screen line i + 1, and absent keys go
        // through as null.
        String[] lcdLockedMessages = {configuration.get(CONFIG_LCD_LOCKED_1), configuration.get(CONFIG_LCD_LOCKED_2),
            configuration.get(CONFIG_LCD_LOCKED_3), configuration.get(CONFIG_LCD_LOCKED_4)};
        String[] lcdLoggedInMessages = {configuration.get(CONFIG_LCD_LOGGED_IN_1),
            configuration.get(CONFIG_LCD_LOGGED_IN_2), configuration.get(CONFIG_LCD_LOGGED_IN_3)};
        // A missing setting becomes empty, so the copier controller stays off. A value of " yes "
        // becomes "YES" and enables it, while "no" leaves it disabled.
        String copierControllerSetting = StringUtils.trimToEmpty(configuration
                        .get(CONFIG_COPIER_CONTROLLER_ENABLED)).toUpperCase(Locale.US);
        boolean copierControllerEnabled = copierControllerSetting.startsWith("Y");
        _controller = new DeviceController(callbacks, commPortName, instructions, serviceRequiredMessage,
                copierControllerEnabled, lcdLockedMessages, lcdLoggedInMessages);
        // This connects, loads the LCD messages, clears any leftover escrow and disconnects. If
        // the device cannot be reached it throws a RuntimeException, so startup itself fails.
        _controller.startupConfiguration();
        return null;
    }

    @Override
    public void shutdown() {
        // shutdownConfiguration requires the controller loop to be stopped, so endSession must
        // come first or it throws IllegalStateException.
        _controller.shutdownConfiguration();
        _callbacks = null;
        _controller = null;
        _controllerThread = null;
    }

    @Override
    public void beginSession(final Map<String, String> details) {
        // The details are set before the thread starts so that run() can put the username into any
        // %user% messages.
        _controller.setSessionDetails(details);
        // A Java Thread cannot be restarted, so every session gets a new one.
        _controllerThread = new Thread(_controller, "BoscopCoinOpCreditSourceController");
        _controllerThread.start();
    }

    @Override
    public DebitResponse debit(final double amount) {
        boolean success = _controller.debit(amount);
        return new DebitResponse(success, amount, null);
    }

    @Override
    public boolean canGiveChange() {
        return _controller.canGiveChange();
    }

    @Override
    public boolean endSession() {
        _callbacks.logMessage("Asked to end session.", null);
        _callbacks.logMessage("Waiting for device controller thread to end...", null);
        try {
            _controller.endSession();
            // The join returns only after the controller has paid change, refunded leftover escrow
            // and disconnected.
            _controllerThread.join();
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
        _callbacks.logMessage("Device controller thread ended.", null);
        _controllerThread = null;
        return true;
    }
}
