/*
 * Runs a background status loop for one Brother device and fills in default device settings.
 * readAndVerifyConfiguration must run before execute, because it assigns the _brotherManager
 * service that the loop and the printer lookup dereference; it also writes a default for each
 * listed setting that is blank. execute looks up the device hostname from its printer record and
 * then calls the manager's status check on a fixed interval. Any failure restarts the loop after a
 * retry delay. deviceConfigurationChanged rereads the settings and then wakes the sleeping loop.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.service.PrinterManager;

import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.service.ServiceException;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a fresh instance for each bean lookup, so the manager
 * reference and loop state are not shared between lookups.
 */
@Component
@Scope(value = "prototype")
public class BrotherExtDevice extends ExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(BrotherExtDevice.class);

    /**
     * Volatile because readAndVerifyConfiguration can replace this reference while execute reads
     * it on the loop thread; volatile makes the new value visible there.
     */
    private volatile BrotherDeviceManager _brotherManager;

    /**
     * Delay after a failed pass, in seconds; it is multiplied by 1000 before sleep (60 * 1000 =
     * 60000).
     */
    private static final long ERROR_RETRY_DELAY_SECS = 60;

    /**
     * Interval between status checks, in seconds, converted the same way as the retry delay.
     */
    private static final long DEVICE_STATUS_CHECK_TIME_SECS = 60;

    @Override
    public void execute() {
        logger.debug("Executing device status loop");
        // The outer loop restarts the status loop after an error, until a stop is requested.
        while (!isStopRequested()) {

            try {
                // Both values reset on each restart, so after an error the hostname is read again
                // and the online state starts as false.
                String deviceIP = null;
                boolean isOnline = false;

                while (!isStopRequested()) {

                    // The hostname is read only while blank; if the printer has no such attribute,
                    // the empty result causes a fresh read on every cycle.
                    if (StringUtils.isBlank(deviceIP)) {
                        deviceIP = getDeviceAttribFromPrinter(getDeviceId(), "ext-device.hostname");
                    }

                    // The previous online result is passed in, and the returned value is carried
                    // into the next cycle.
                    isOnline = _brotherManager.checkDeviceStatus(getDeviceId(), deviceIP, isOnline);
                    sleep(DEVICE_STATUS_CHECK_TIME_SECS * 1000);
                }
            } catch (ExtDeviceStopRequestedException e) {
            } catch (Throwable e) {
                // Any other failure, including the ServiceException from getPrinterForDeviceId for
                // an unknown, deleted or non-external device, is logged here and retried after the
                // delay.
                logger.error("Error updating Brother device status. " + e.getMessage(), e);
            }

            // Skipping the delay when a stop is pending lets the loop exit at once.
            if (!isStopRequested()) {
                sleep(ERROR_RETRY_DELAY_SECS * 1000);
            }
        }
    }

    @Override
    public void deviceConfigurationChanged() {
        // Settings are reread first, so the loop uses the updated manager once its sleep is
        // interrupted.
        readAndVerifyConfiguration();
        interruptSleep();
    }

    @Override
    public void readAndVerifyConfiguration() {
        logger.debug("Reading and verifying config for device");
        long deviceId = getDeviceId();

        // The manager is fetched again on every reread, which replaces the reference the loop
        // uses.
        _brotherManager = (BrotherDeviceManager) getDeviceAPI().getService("brotherDeviceManager");

        // limits:
        String value =
                getDeviceAPI().getDeviceConfig(deviceId, "ext-device.brother.limit-reference.quota.paper-size");
        // Defaults are written only when the stored value is blank, so existing settings are never
        // overwritten.
        if (StringUtils.isBlank(value)) {
            // try to set some default value based on system locale (guess)
            String serverLocale = StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
            String limitPaperSize = "A4"; // default;
            if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
                limitPaperSize = "Letter";
            }
            getDeviceAPI().setDeviceConfig(deviceId, "ext-device.brother.limit-reference.quota.paper-size",
                    limitPaperSize);
        }

        value = getDeviceAPI().getDeviceConfig(deviceId, "ext-device.brother.limit-reference.quota.duplex");
        // Duplex defaults to "Y".
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(deviceId, "ext-device.brother.limit-reference.quota.duplex",
                    "Y");
        }

        value = getDeviceAPI().getDeviceConfig(deviceId, "ext-device.brother.limit-reference.quota.grayscale");
        // Grayscale defaults to "Y".
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(deviceId, "ext-device.brother.limit-reference.quota.grayscale",
                    "Y");
        }

        // branding:

        value = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.brother.welcome-text");
        // The literal "DEFAULT" is stored as the welcome text.
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.brother.welcome-text",
                    "DEFAULT");
        }

        // limits:

        value = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.brother.maximum-accounts-list");
        // Numeric defaults come from manager constants and are stored as decimal strings.
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.brother.maximum-accounts-list",
                    Integer.toString(BrotherDeviceManager.MAX_ACCOUNTS_LIST_DEFAULT));
        }

        value = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.brother.accounts-search-at");
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.brother.accounts-search-at",
                    Integer.toString(BrotherDeviceManager.ACCOUNTS_SEARCH_AT_DEFAULT));
        }

        // logs:

        value = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.brother.received-logs");
        // Received logs default to "N".
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.brother.received-logs", "N");
        }

        // timeouts:

        value = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.brother.screen-timeout-secs");
        // The screen timeout is stored as the literal "DEFAULT" rather than a number.
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.brother.screen-timeout-secs",
                    "DEFAULT");
        }

        // card input:

        value = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.brother.use-numeric-input-for-id");
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.brother.use-numeric-input-for-id",
                    "DEFAULT");
        }
    }

    /**
     * Stopping needs no cleanup, because the loop checks isStopRequested itself.
     */
    public void requestStop(boolean isBeingDeleted) {
        // nothing needed here
    }

    private String getDeviceAttribFromPrinter(long deviceId, String configName) {
        Printer printer = getPrinterForDeviceId(deviceId);
        // A missing attribute gives "" rather than null, which the blank check in execute relies
        // on.
        return printer.getAttributes().getString(configName.toLowerCase(), ""); // config key needs to be all lowercase
    }

    private Printer getPrinterForDeviceId(long deviceId) {
        PrinterManager printerManager = _brotherManager.getPrinterManager();
        Printer device = printerManager.getPrinterById(deviceId);
        // A deleted record is treated the same as a missing one; both throw, and execute catches
        // the exception.
        if (device == null || device.isDeleted()) {
            throw new ServiceException("Unknown device with id: " + deviceId);
        } else if (!device.isExternalDevice()) {
            throw new ServiceException("Device with id: " + deviceId + " is not an external device: "
                    + device.getDisplayName());
        }

        return device;
    }

}
