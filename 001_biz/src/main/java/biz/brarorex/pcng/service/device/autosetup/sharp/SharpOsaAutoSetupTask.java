/*
 * Sets up a Sharp device in ordered steps. It waits for the device to answer ping, resolves its
 * host, runs the configuration tool, waits for a reboot (down, then up), then polls until the
 * device shows as deployed. Each step goes through executeIfNotInError, and state records the
 * current step for getStatus. getStatus turns state into a localized Status, with any recorded
 * error taking precedence. The fields are volatile so a getStatus call on another thread sees
 * current values.
 */
package biz.brarorex.pcng.service.device.autosetup.sharp;

import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.device.autosetup.AbstractDeviceAutoSetupTask;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.device.autosetup.StatusEnum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.papercut.server.lang.ext.device.Device;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.helper.WebUtil;
import com.papercut.server.lang.service.UserLocaleManager;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharpOsaAutoSetupTask extends AbstractDeviceAutoSetupTask {
    private static final Logger logger = LoggerFactory.getLogger(SharpOsaAutoSetupTask.class);
    /**
     * 120 seconds bounds the reboot and deployment waits; polling runs every second, or every five
     * while looking for the device.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = Duration.ofSeconds(120).toMillis();
    private static final long DEFAULT_SLEEP_MILLIS = Duration.ofSeconds(1).toMillis();

    protected enum State {
        NOT_STARTED,
        CONNECTING_TO_DEVICE,
        RUNNING_BROWSER_UI_EXECUTOR,
        DEVICE_IS_SHUTTING_DOWN,
        DEVICE_IS_STARTING_UP,
        FINDING_DEVICE_IN_PAPERCUT,
        SUCCESS
    }

    private volatile State state = State.NOT_STARTED;
    /**
     * Stays -1 until the deployment poll reports an id; getStatus checks it with
     * Device.isValidDeviceId.
     */
    private volatile long deviceId = -1;
    protected final SharpConfigurationToolHandler sharpConfigurationToolHandler;


    public SharpOsaAutoSetupTask(String id,
                                 SharpAutoSetupParams params,
                                 ExtDeviceAPI extDeviceAPI,
                                 PrinterManager printerManager,
                                 UserLocaleManager userLocaleManager) {
        super(id, params, extDeviceAPI, printerManager, userLocaleManager);
        // isUsingN2 is called here to choose whether the tool gets the N2 flag, so subclasses must
        // answer it without relying on their own fields.
        this.sharpConfigurationToolHandler = new SharpConfigurationToolHandler(extDeviceAPI, params, isUsingN2());
    }

    @Override
    protected void pushPaperCutToDevice() {
        try {
            executeIfNotInError(this::checkIfCanConnectToDevice);
            executeIfNotInError(this::fetchCorrespondingHostnameOrIp);
            executeIfNotInError(this::configureDeviceViaBrowserUiExecutor);
            executeIfNotInError(this::waitForDeviceToReboot);
            executeIfNotInError(this::waitUntilDeviceIsDeployed);
        } finally {
            if (checkDeviceDeployed()) {
                state = State.SUCCESS;
                setError(null);
            } else if (getError() == null) {
                setError(new AutoSetupError(getMessage("failed-to-create")));
            }
        }
    }

    private void checkIfCanConnectToDevice() {
        state = State.CONNECTING_TO_DEVICE;
        // Wait at most 20 seconds for the device to become pingable
        waitUntilTrue(() -> WebUtil.ping(getParams().getHostnameOrIp()),
                DEFAULT_SLEEP_MILLIS,
                Duration.ofSeconds(20).toMillis());
    }

    private void fetchCorrespondingHostnameOrIp() {
        state = State.CONNECTING_TO_DEVICE;
        String correspondingHostnameOrIp = NetworkUtils.fetchCorrespondingHostnameOrIpV4Address(getParams().getHostnameOrIp());
        // Only the null check matters here: an unresolvable host records an error and stops the
        // later steps.
        if (correspondingHostnameOrIp == null) {
            setError(new AutoSetupError(getMessage("unable-to-resolve-hostname")));
        }
    }

    private void configureDeviceViaBrowserUiExecutor() {
        state = State.RUNNING_BROWSER_UI_EXECUTOR;

        try {
            sharpConfigurationToolHandler.execute();

        } catch (Exception e) {
            logger.error("Error when running the sharp-configuration-tool process", e);
            setError(new AutoSetupError(getMessage("error-in-process")));
        }

        // Checked even after an exception; when both apply, the tool's error replaces the one set
        // in the catch block.
        if (!sharpConfigurationToolHandler.isExecutionCompletedSuccessfully()) {
            // Report the tool's own error if it gave one, otherwise a generic failure
            setError(sharpConfigurationToolHandler.getError().orElse(new AutoSetupError(getMessage("config-failed"))));
        }
    }

    private void waitForDeviceToReboot() {
        state = State.DEVICE_IS_SHUTTING_DOWN;
        // First wait for the device to stop being pingable
        waitUntilTrue(() -> !WebUtil.ping(getParams().getHostnameOrIp()),
                DEFAULT_SLEEP_MILLIS,
                DEFAULT_TIMEOUT_MILLIS);

        state = State.DEVICE_IS_STARTING_UP;
        // Then wait for the device to become pingable again
        waitUntilTrue(() -> WebUtil.ping(getParams().getHostnameOrIp()),
                DEFAULT_SLEEP_MILLIS,
                DEFAULT_TIMEOUT_MILLIS);
    }

    private void waitUntilDeviceIsDeployed() {
        state = State.FINDING_DEVICE_IN_PAPERCUT;
        // Polls every 5 seconds for up to 120; the callback stores the found id so getStatus can
        // report it.
        waitUntilTrue(() -> checkDeviceDeployed(deviceId -> this.deviceId = deviceId),
                DEFAULT_SLEEP_MILLIS * 5,
                DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Device type string for this task; the N2 subclass returns its own.
     */
    protected String getDeviceType() {
        return "EXT_SHARP_OSA";
    }

    protected boolean isUsingN2() {
        return false;
    }

    @Override
    public Status getStatus() {
        // A recorded error wins over every state, including SUCCESS.
        if (getError() != null) {
            return new Status(StatusEnum.ERROR, getMessage("failed-to-create"), null, getError());
        }

        Status status;
        switch (state) {
            case NOT_STARTED:
                status = new Status(StatusEnum.INITIALIZING, getMessage("not-started"), null, null);
                break;
            case CONNECTING_TO_DEVICE:
                status =  new Status(StatusEnum.INITIALIZING, getMessage("connecting-to-device"), null, null);
                break;
            case RUNNING_BROWSER_UI_EXECUTOR:
                // Tool messages are read live while the tool runs, so this case changes between
                // calls.
                List<String> messages = sharpConfigurationToolHandler.getFormattedMessages();
                if (messages.isEmpty()) {
                    status = new Status(StatusEnum.INITIALIZING, getMessage("waiting-for-browser-config"), null, null);
                } else {
                    // The tool's own messages are shown as they are, untranslated
                    status = new Status(StatusEnum.INITIALIZING, messages, null, null);
                }
                break;
            case DEVICE_IS_SHUTTING_DOWN:
                status = new Status(StatusEnum.INITIALIZING, getMessage("rebooting-shutting-down"), null, null);
                break;
            case DEVICE_IS_STARTING_UP:
                status = new Status(StatusEnum.INITIALIZING, getMessage("rebooting-starting-up"), null, null);
                break;
            case FINDING_DEVICE_IN_PAPERCUT:
                status = new Status(StatusEnum.INITIALIZING, getMessage("device-rebooted"), null, null);
                break;
            case SUCCESS:
                status = new Status(StatusEnum.SUCCESS, getMessage("device-created"), Long.toString(deviceId), null);
                break;
            default:
                // Every current constant has a case, so this is reached only if State gains a
                // constant without a matching case.
                throw new IllegalStateException(getMessage("unknown-state", state.name()));
        }

        // Once a valid id exists and the device is no longer staged, SUCCESS is reported whatever
        // step state shows.
        if (Device.isValidDeviceId(deviceId)) {
            // Report success once the device is known and no longer staged
            if (!extDeviceAPI.isDeviceStaged(deviceId)) {
                status = new Status(StatusEnum.SUCCESS, getMessage("device-created"), Long.toString(deviceId), null);
            }
        }

        return status;
    }

    private String getMessage(String key, String... args) {
        // Looked up on each call in the current user's locale, so status text follows locale
        // changes.
        return Messages.getString(SharpOsaAutoSetupTask.class, userLocaleManager.getUserLocale(), key, args);
    }
}
