/*
 * Tracks the runtime state of external devices, keyed by device id, and controls each device's
 * handler and optional network card reader. Start, reconfigure and stop calls create or reuse a
 * DeviceState record, drive its ExtDeviceHandler, and then rebuild the card reader from the
 * authentication options. Those options are built here from device attributes, global config and
 * device type defaults. Status and error updates all go through getStatusForUpdate, which creates
 * state on demand and stamps the update time. Repeated identical errors are logged at error level
 * at most once per 20-minute window per device. The license check counts started devices that
 * share a license key. The injected managers must be set before use, because state creation and
 * card reader start-up both look the device up through the printer manager.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.netcardreader.NetworkCardReaderHelperAsync;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ObjectUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtDeviceStateManagerImpl implements ExtDeviceStateManager {
    private static final Log logger = LogFactory.getLog(ExtDeviceStateManagerImpl.class);
    /**
     * Single get and put calls are atomic on this synchronized map, but create-if-absent is done
     * under synchronized(_state). No method in this class removes entries, so a stopped device
     * keeps its state, start count and throttle history.
     */
    private final Map<Long, DeviceState> _state = Collections.synchronizedMap(new HashMap<Long, DeviceState>());
    /**
     * A plain HashMap, so every read and write is wrapped in
     * synchronized(_deviceNetworkCardReader). Holds at most one running reader per device id.
     */
    private final Map<Long, NetworkCardReaderHelperAsync> _deviceNetworkCardReader = new HashMap<Long, NetworkCardReaderHelperAsync>();
    private LicenseManager _licenseManager;
    private PrinterManager _printerManager;
    private ConfigManager _configManager;
    private UserManager _userManager;
    private RecentActivityLogManager _recentActivityLogManager;

    /**
     * Does nothing for devices with no state. Otherwise it stamps configUpdateTime, which
     * getDeviceConfigurationChangedTime returns. A stopped handler is started directly, while a
     * running handler is signalled from a background thread so the caller does not wait for the
     * handler.
     */
    public void deviceConfigurationChanged(final long deviceId) {
        final DeviceState state = _state.get(deviceId);
        if (state == null) return;

        state.configUpdateTime = System.currentTimeMillis();

        if (state.handler != null) {
            if (!state.handler.isStarted()) {
                // device not currently started, so start it when the config is reloaded
                logger.debug("Starting device due to reconfiguration: " + state.deviceName);
                // startDeviceHandler may return without starting anything if the device is marked
                // not licensed.
                startDeviceHandler(state);
            } else {
                // signal in the background that config changed.
                final Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // wait briefly before signalling the handler
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {/*ignore*/ }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Signal handler that device config changed. Device: " + state.deviceName);
                        }
                        // state.handler is read again when the thread runs, after the delay. If
                        // startDevice installed a new handler in the meantime, the new handler
                        // receives the signal.
                        state.handler.deviceConfigurationChanged();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Completed signalling handler that device config changed. Device: " + state.deviceName);
                        }
                    }
                }, "device-reconfig " + state.deviceName);
                t.setDaemon(true);
                t.start();
            }
        }

        // The reader is rebuilt on every config change, with or without a handler, so changes to
        // host, port or the enabled flag take effect.
        restartNetworkCardReaderIfRequired(deviceId);
    }

    /**
     * Forwards to the handler. The call is silently dropped when the device has no state or no
     * handler.
     */
    public void notifyUserLoggedIn(long deviceId, String userName) {
        final DeviceState state = _state.get(deviceId);
        if (state == null) return;

        if (state.handler != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Notify handler that a user has logged in. Device: " + state.deviceName);
            }
            state.handler.notifyUserLoggedIn(userName);
        }
    }

    /**
     * Same forwarding rule as notifyUserLoggedIn: there is no effect without state and a handler.
     */
    public void notifyDeviceRegistered(long deviceId, String ipAddress) {
        final DeviceState state = _state.get(deviceId);
        if (state == null) return;

        if (state.handler != null) {
             if (logger.isDebugEnabled()) {
                logger.debug("Notify handler that the device registered itself with the server. Device: " + state.deviceName);
            }
            state.handler.notifyDeviceRegistered(ipAddress);
        }
    }

    /**
     * Precondition: deviceState.handler is non-null. Both callers ensure this, one by checking it
     * and one by assigning it just before the call. startCount is incremented before it is passed
     * on, so the first start passes 1, the second passes 2, and so on.
     */
    private void startDeviceHandler(DeviceState deviceState){
        if (deviceState.status.isNotLicensed()){
            // check if the device has a license...
            logger.debug("Device not licensed, don't start: " + deviceState);
            return;
        }

        // note! device state now marked as started, even though it may not have been started yet.
        deviceState.status.setStarted(true);
        // Clears any earlier error text so that getDeviceStatus can later fill it from the new
        // run's handler error.
        deviceState.status.resetStatusAndErrorInfo();
        deviceState.startCount++;
        deviceState.handler.startDevice(deviceState.startCount);
    }

    /**
     * Returns 0 for devices with no state. Otherwise it returns the time set at state creation, at
     * the last config change or at the last stopDevice.
     */
    public long getDeviceConfigurationChangedTime(long deviceId) {
        final DeviceState state = _state.get(deviceId);
        if (state == null) return 0L;
        return state.configUpdateTime;
    }

    /**
     * An unknown device gets a fresh non-started status and no state is created. For known devices
     * the shared ExtDeviceStatus object itself is updated and returned, not a copy.
     */
    public ExtDeviceStatus getDeviceStatus(long deviceId) {
        final DeviceState state = _state.get(deviceId);
        if (state == null) return new ExtDeviceStatus(false);

        final ExtDeviceStatus status = state.status;
        // An explicitly recorded error wins. The handler's run error is copied in only when no
        // error text is set and the handler has stopped with an error. In that case the handler's
        // stop time becomes the status update time and the status is marked not started.
        if (StringUtils.isBlank(status.getErrorDescription()) && state.handler != null) {
            final ExtDeviceHandler h = state.handler;
            if (!h.isStarted() && h.getRunError() != null) {
                status.setErrorDescription(ExtDeviceUtils.getErrorDescription(h.getRunError()));
                status.setStatusDescription("Error occurred with device, see error details.");
                status.setStatusUpdateTime(h.getStoppedTime());
                status.setStarted(false);
            }
        }

        // The reader status is empty when no reader runs. When a reader runs, it is the reader's
        // error message, or "Connected. Type: <name>" whenever that message is blank.
        synchronized (_deviceNetworkCardReader) {
            final NetworkCardReaderHelperAsync n = _deviceNetworkCardReader.get(deviceId);
            if (n == null) {
                status.setNetworkCardReaderStatus("");
            } else {
                final NetworkCardReaderHelperAsync.CardReaderStatus s = n.getStatus();
                final String msg;
                if (StringUtils.isNotBlank(s.getErrorMessage())) {
                    msg = s.getErrorMessage();
                } else {
                    msg = "Connected. Type: " + s.getCardReaderName();
                }
                status.setNetworkCardReaderStatus(msg);
            }
        }
        return status;
    }

    /**
     * May create state. Because no name is passed, this can throw ServiceException if the printer
     * lookup fails. Example: licensed=false gives started=false and notLicensed=true, and
     * startDeviceHandler then refuses to start the device.
     */
    public void setDeviceLicensed(long deviceId, boolean licensed) {
        DeviceState state = getStateCreateIfRequired(deviceId, null);
        state.status.setStarted(licensed);
        state.status.setNotLicensed(!licensed);
    }

    public void startDevice(ExtDeviceManager.ExtDeviceDefinition deviceDef) {
        if (logger.isDebugEnabled()) {
            logger.debug("Initialising device: " + deviceDef.getDisplayName()
                    + ", Type: " + deviceDef.getDeviceType().getDisplayName());
        }
        // Holding the map lock across the check and the handler creation keeps two concurrent
        // starts of one device from both creating a handler.
        synchronized (_state) {
            final DeviceState state = getStateCreateIfRequired(deviceDef.getDeviceId(), deviceDef.getDisplayName());
            // Device types without a handler only get a state record and, if configured, a card
            // reader.
            if (deviceDef.getDeviceType().hasHandler()) {
                if (state.handler != null && state.handler.isStarted()) {
                    logger.warn("Device is already started.  Do not restart. Device: " + state.deviceName);
                    // This return leaves the method, so the card reader restart below is skipped
                    // for a device that is already started.
                    return;
                }

                // A new device instance and handler replace any earlier, stopped handler on each
                // start.
                state.handler = new ExtDeviceHandler(deviceDef.constructExtDevice());
                startDeviceHandler(state);
            }
        }

        restartNetworkCardReaderIfRequired(deviceDef.getDeviceId());
    }

    /**
     * Always stops any existing reader first. It starts a new one only when all of these hold: the
     * printer exists, is external and is not deleted; its type is known and supports a
     * server-managed reader; the auth options enable it; the host is non-blank; and the port is
     * positive.
     */
    private void restartNetworkCardReaderIfRequired(long deviceId) {
        synchronized (_deviceNetworkCardReader) {
            stopNetworkCardReader(deviceId);

            final Printer p = getPrinterManager().getPrinterById(deviceId);
            if (p == null || !p.isExternalDevice() || p.isDeleted()) {
                logger.debug("Cannot find printer to start card reader for: " + deviceId);
                return;
            }

            final ExtDeviceType type = ExtDeviceTypes.getType(p.getDeviceType());
            if (type == null) {
                logger.debug("Can't find device type: " + p.getDeviceType());
                return;
            }
            if (!type.isSupportsNetworkCardReader()
                    || !type.isServerManagedNetworkCardReader()) {
                return;
            }

            final AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);

            // When an auto-login user is configured, getAuthenticationOptions leaves the reader
            // disabled, so no reader starts.
            if (authOpts.isNetworkCardReaderEnabled()) {
                final String host = authOpts.getNetworkCardReaderHost();
                if (StringUtils.isBlank(host)) {
                    logger.debug("Network card reader host is blank for device: " + p.getPrinterName());
                    return;
                }

                final int port = authOpts.getNetworkCardReaderPort();
                if (port <= 0) {
                    logger.debug("Network card reader port is not set for device: " + p.getPrinterName());
                    return;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Start network card reader for device: " + deviceId);
                }

                // The listener captures deviceId, so each card read is routed to netCardRead for
                // this device.
                final NetworkCardReaderHelperAsync nrh = new NetworkCardReaderHelperAsync(host, port, new NetworkCardReaderHelperAsync.CardReaderListener() {
                    public void cardRead(String cardNo) {
                        netCardRead(deviceId, cardNo);
                    }
                });
                nrh.start();
                // The reader is stored under the same lock it was started under, so
                // stopNetworkCardReader and stopAll can find it.
                _deviceNetworkCardReader.put(deviceId, nrh);
            }
        }
    }

    /**
     * Stops the reader and removes it from the map. It is a no-op when the device has no reader.
     */
    private void stopNetworkCardReader(long deviceId) {
        synchronized (_deviceNetworkCardReader) {
            final NetworkCardReaderHelperAsync nrh = _deviceNetworkCardReader.get(deviceId);
            if (nrh != null) {
                logger.debug("Stop reader for device id: " + deviceId);
                nrh.stop();
                _deviceNetworkCardReader.remove(deviceId);
            }
        }
    }

    /**
     * Invoked by a network card reader for a device.
     * @param cardNo - the card number just read by the reader.
     */
    protected void netCardRead(long deviceId, String cardNo) {
        // Reads are dropped rather than queued when the device has no state or its handler is not
        // started.
        final DeviceState state = _state.get(deviceId);
        if (state == null) {
            logger.debug("No device state for network card read. deviceId: " + deviceId + ", card: " + cardNo);
            return;
        }

        final ExtDeviceHandler handler = state.handler;
        if (handler != null && handler.isStarted()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Signalling card read: " + cardNo + ", to device: " + handler.getExtDevice());
            }
            handler.getExtDevice().networkCardRead(cardNo);
        } else {
            logger.debug("No handler for device.");
        }
    }

    /**
     * Throws ServiceException for a missing or non-external device. The presence of the
     * username-password attribute marks the device as having its own auth settings. In that case
     * every mode comes from device attributes. Otherwise the type defaults apply, adjusted by
     * global config.
     */
    public AuthenticationOptions getAuthenticationOptions(long deviceId) {
        String autoLoginUserName = "";
        boolean allowLoginByCard = false;
        boolean allowLoginById = false;
        boolean maskIdNumber = false;
        boolean allowLoginByUsernamePassword = false;
        boolean pinRequiredForId = false;
        boolean pinRequiredForCard = false;
        boolean allowSelfRegistrationWithCard = false;
        boolean allowSelfAssociationWithCard = false;
        boolean netCardReaderEnabled = false;
        String netCardReaderHost = "";
        int netCardReaderPort = 0;

        final Printer dev = getPrinterManager().getPrinterById(deviceId);
        if (dev == null || !dev.isExternalDevice()) {
            throw new ServiceException("No device found with id: " + deviceId);
        }

        final Attributes attr = dev.getAttributes();
        final boolean hasDeviceAuthSettings = attr.exists("ext-device.auth-mode.username-password");

        // check for auto login
        if (!dev.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
            if (!hasDeviceAuthSettings) {
                final String userName = getConfigManager().getString("ext-device.auto-login.username");
                // checkAutoLoginUsername returns "" when the configured user does not exist, so a
                // stale name simply turns auto-login off.
                autoLoginUserName = checkAutoLoginUsername(userName);
            } else {
                final String userName = attr.getString("ext-device.auth.auto-login-username", "");
                autoLoginUserName = checkAutoLoginUsername(userName);
            }
        }

        // With a valid auto-login user, this block is skipped. Every login mode and PIN flag then
        // stays false, the reader stays disabled, the host stays empty and the port stays 0.
        if (!StringUtils.isNotBlank(autoLoginUserName)) {
            // get device specific auth settings
            final ExtDeviceType devType = ExtDeviceTypes.getType(dev.getDeviceType());

            if (!hasDeviceAuthSettings) {
                // device does not have auth settings - use the defaults from the type

                final Set<ExtDeviceType.AuthMode> defaultModes = devType.getDefaultAuthModes();
                allowLoginByUsernamePassword = defaultModes.contains(ExtDeviceType.AuthMode.UsernameAndPassword);
                allowLoginByCard = defaultModes.contains(ExtDeviceType.AuthMode.CardNoAndPIN);
                allowLoginById = defaultModes.contains(ExtDeviceType.AuthMode.IdentityNoAndPIN);

                // The global property only replaces the type's default when it exists.
                if (getConfigManager().propertyExists("ext-device.auth.allow-id-with-keypad")) {
                    allowLoginById = getConfigManager().getBoolean("ext-device.auth.allow-id-with-keypad", true);
                }

                // One global flag sets both PIN requirements. Without it, both follow the type
                // default.
                if (getConfigManager().propertyExists("ext-device.card-pin.enabled")) {
                    pinRequiredForId = getConfigManager().getBoolean("ext-device.card-pin.enabled", true);
                    pinRequiredForCard = pinRequiredForId;
                } else {
                    pinRequiredForCard = devType.isDefaultAuthRequirePIN();
                    pinRequiredForId = devType.isDefaultAuthRequirePIN();
                }
            } else {
                // Each of these device attributes defaults to true when absent.
                allowLoginByUsernamePassword = attr.getBoolean("ext-device.auth-mode.username-password", true);
                allowLoginById = attr.getBoolean("ext-device.auth-mode.identity-no", true);
                allowLoginByCard = attr.getBoolean("ext-device.auth-mode.card", true);
                pinRequiredForId = attr.getBoolean("ext-device.auth.pin-required-for-id", true);
                pinRequiredForCard = attr.getBoolean("ext-device.auth.pin-required-for-card", true);
            }

            // A PIN is only kept where the type supports it. Example: the device attribute
            // requires a card PIN but the type lacks card PIN support, so pinRequiredForCard
            // becomes false.
            pinRequiredForCard = pinRequiredForCard && devType.isSupportsCardPIN();
            pinRequiredForId = pinRequiredForId && devType.isSupportsIDPIN();

            // Example: card login is allowed, the type supports a reader but does not require one,
            // and the enable attribute is absent. The result is false. Setting the attribute to
            // true, or having a type that requires a reader, makes it true.
            netCardReaderEnabled = allowLoginByCard
                    && devType.isSupportsNetworkCardReader()
                    && (devType.isRequiresNetworkCardReader() || attr.getBoolean("ext-device.net-card-reader.enabled", false));

            netCardReaderHost = attr.getString("ext-device.net-card-reader.host", "");
            netCardReaderPort = attr.getInteger("ext-device.net-card-reader.port", 0);
            // A missing, zero or negative port falls back to 7778.
            if (netCardReaderPort <= 0) netCardReaderPort = 7778;

            // For this one device type, card login and the reader are both turned off unless the
            // global config flag is on. When the flag is on and card login is allowed, card
            // becomes the only login mode.
            if (devType.getType().equals("EXT_XEROX")) {
                boolean cardReaderHackEnabled = getConfigManager().getBoolean("ext-device.xerox-jba.allow-net-card-reader");
                if (!cardReaderHackEnabled) {
                    netCardReaderEnabled = false;
                    allowLoginByCard = false;
                } else {
                    logger.debug("Xerox JBA network card reader option enabled.");
                    if (allowLoginByCard) {
                        allowLoginByUsernamePassword = false;
                        allowLoginById = false;
                    }
                }
            }
        }

        // common
        maskIdNumber = attr.getBoolean("ext-device.auth.mask-id-number", false);
        allowSelfRegistrationWithCard = attr.getBoolean("ext-device.self-registration-enabled", false);
        allowSelfAssociationWithCard = attr.getBoolean("ext-device.self-association-with-card-enabled", false);

        // The auto-login enabled flag is derived from the resolved username being non-blank.
        return new AuthenticationOptions(
                StringUtils.isNotBlank(autoLoginUserName),
                autoLoginUserName,
                allowLoginByUsernamePassword,
                allowLoginById,
                maskIdNumber,
                allowLoginByCard,
                pinRequiredForId,
                pinRequiredForCard,
                allowSelfRegistrationWithCard,
                allowSelfAssociationWithCard,
                netCardReaderEnabled,
                netCardReaderHost,
                netCardReaderPort
        );
    }

    /**
     * Checks whether the auto-login username refers to a valid user name.
     * @param userName - the username to check
     * @return the username only if valid (i.e. matches a real user)
     */
    private String checkAutoLoginUsername(String userName) {
        if (StringUtils.isNotBlank(userName)) {
            final User u = getUserManager().getUser(userName);
            if (u != null) {
                // return username case as stored for the user
                return u.getUserName();
            }
        }
        return "";
    }

    /**
     * A separate lock from _state, so a running stopAll does not block reads or writes of device
     * state.
     */
    private final Object _stopAllLock = new Object();

    /**
     * Every started handler gets requestStop before stopDevice is called on any of them. A failure
     * on one device is logged and the loops continue with the rest.
     */
    public void stopAll() {
        // serialise calls to stopAll so all devices are stopped before returning
        synchronized (_stopAllLock) {


            // Copying through the ArrayList constructor snapshots the values under the map's lock.
            // The loops below then run without holding it and are not disturbed by concurrent
            // inserts.
            final List<DeviceState> states = new ArrayList<DeviceState>(_state.values());

            for (DeviceState state : states) {
                if (state.handler != null && state.handler.isStarted()) {
                    try {
                        state.handler.requestStop(false);
                    } catch (Exception e) {
                        logger.error("Failed to request device stop: " + state.handler.getFullDeviceName() + " " + e.getMessage(), e);
                    }
                }
            }

            for (DeviceState state : states) {
                // isStarted is checked again, so handlers that stopped after the request are
                // skipped.
                if (state.handler != null && state.handler.isStarted()) {
                    try {
                        state.handler.stopDevice(false);
                    } catch (Exception e) {
                        logger.error("Failed to stop device: " + state.handler.getFullDeviceName() + " " + e.getMessage(), e);
                    }
                }
            }
        }

        // Every reader is stopped and the map is emptied, whether or not its device's handler was
        // started.
        synchronized (_deviceNetworkCardReader) {
            for (NetworkCardReaderHelperAsync e : _deviceNetworkCardReader.values()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Stopping network reader: " + e);
                }
                e.stop();
            }
            _deviceNetworkCardReader.clear();
        }
    }

    /**
     * Does nothing for devices with no state. The card reader is stopped first, then the handler
     * gets requestStop and stopDevice with the deletion flag. configUpdateTime is stamped so that
     * callers polling getDeviceConfigurationChangedTime see a change.
     */
    public void stopDevice(long deviceId, boolean isBeingDeleted) {
        DeviceState state = _state.get(deviceId);
        if (state == null) {
            logger.debug("No state found for for deviceId: " + deviceId);
            return;
        }

        stopNetworkCardReader(deviceId);

        if (state.handler != null) {
            state.handler.requestStop(isBeingDeleted);
        }
        if (state.handler != null) {
            state.handler.stopDevice(isBeingDeleted);
        }

        state.configUpdateTime = System.currentTimeMillis();
    }

    /**
     * Creates state if needed and stamps the update time through getStatusForUpdate. Nothing is
     * logged.
     */
    public void clearDeviceErrorState(long deviceId) {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);
        status.setErrorDescription("");
        status.setStatusDescription("");
    }

    /**
     * Records the error text as given and clears the status text. Nothing is logged here.
     */
    public void setDeviceErrorState(long deviceId, String error) {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);
        status.setErrorDescription(error);
        status.setStatusDescription("");
    }

    /**
     * A null error becomes "Unknown error.". The message is logged through the throttle before it
     * is stored.
     */
    public void setDeviceErrorState(long deviceId, Throwable error) {
        final String errorMsg;
        if (error == null) errorMsg = "Unknown error.";
        else errorMsg = ExtDeviceUtils.getErrorDescription(error);

        logErrorThrottled(deviceId, errorMsg, error);
        setDeviceErrorState(deviceId, errorMsg);

    }

    /**
     * In error, a blank description becomes "Unknown error." and the status text is cleared. The
     * error is logged through the throttle, but no activity log entry is written. Otherwise the
     * error is cleared and the three-argument overload records any change.
     */
    public void updateDeviceStatus(long deviceId, boolean inUse, boolean inError, String statusDesc) {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);

        if (inError) {
            status.setInUse(inUse);

            status.setErrorDescription(StringUtils.isBlank(statusDesc) ? "Unknown error." : statusDesc);
            status.setStatusDescription("");
            logErrorThrottled(deviceId, status.getErrorDescription(), null);
        } else {
            status.setErrorDescription("");
            updateDeviceStatus(deviceId, inUse, statusDesc);
        }
    }

    /**
     * The only effect is creating state if needed and stamping the status update time.
     */
    public void updateDeviceStatusActivityTime(long deviceId) {
        getStatusForUpdate(deviceId);
    }

    /**
     * The values are compared before they are overwritten, so an activity log entry is written
     * only on a real change. Example: repeating inUse=true with "Printing" writes nothing, while
     * switching to "Idle" writes one entry. null and "" count as different.
     */
    public void updateDeviceStatus(long deviceId, boolean inUse, String statusDesc) {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);
        final boolean updated = inUse != status.isInUse()
                || !StringUtils.equals(statusDesc, status.getStatusDescription());

        status.setInUse(inUse);
        status.setStatusDescription(statusDesc);

        if (updated) {
            logUpdatedStatus(deviceId, status);

            // State already exists here because getStatusForUpdate created it, so no printer
            // lookup happens.
            DeviceState state = getStateCreateIfRequired(deviceId, null);
            getRecentActivityLogManager().logInfo(state.deviceName + ": " + statusDesc);
        }
    }

    private void logUpdatedStatus(long deviceId, ExtDeviceStatus status) {
        if (logger.isDebugEnabled() && StringUtils.isNotBlank(status.getStatusDescription())) {
            DeviceState state = getStateCreateIfRequired(deviceId, null);
            logger.debug("Status update for: " + state.deviceName + ": " + status.getStatusDescription());
        }
    }

    /**
     * Every update path passes through here, which guarantees state exists and the update time is
     * current before the caller changes fields. It can throw ServiceException for an unknown
     * device.
     */
    private ExtDeviceStatus getStatusForUpdate(long deviceId) {
        // ensure state created
        final DeviceState state = getStateCreateIfRequired(deviceId, null);
        if (logger.isDebugEnabled()){
            logger.debug("Retrieve status for update. Last updated: " + new Date(state.status.getStatusUpdateTime()));
        }

        state.status.setStatusUpdateTime(System.currentTimeMillis());
        return state.status;
    }

    /**
     * 20 × 60 × 1000 = 1,200,000 ms.
     */
    private static final long THROTTLE_TIME_MILLIS = 20 * 60 * 1000; // 20 mins

    /**
     * A message is suppressed to debug level only when it equals the last error-level message and
     * falls within the window. The window runs from that last error-level log and is not extended
     * by suppressed repeats. Example: logged at t=0, debug at t=10 min, logged again at t=21 min.
     * A different message logs at once and becomes the tracked one.
     */
    private final void logErrorThrottled(long deviceId, String msg, Throwable exception) {
        DeviceState state = getStateCreateIfRequired(deviceId, null);
        if (StringUtils.equals(msg, state.lastThrottledError)
                && System.currentTimeMillis() - state.lastThrottledTime <= THROTTLE_TIME_MILLIS) {
            if (logger.isDebugEnabled()) {
                String logMsg = "Error occurred on device: " + state.deviceName + ". " + msg;
                if (exception != null
                        && !(exception instanceof ConnectException) // don't log stack traces for common connection errors
                        && !(exception instanceof UnknownHostException)) {
                    logger.debug(logMsg, exception);
                } else {
                    logger.debug(logMsg);
                }
            }
        } else {
            String logMsg = "Error occurred on device: " + state.deviceName + ". " + msg
                                + " (This error will be suppressed for this device for " + (THROTTLE_TIME_MILLIS / (60 * 1000)) + " mins)";
            if (exception != null
                    && !(exception instanceof ConnectException) // don't log stack traces for common connection errors
                    && !(exception instanceof UnknownHostException)) {
                logger.error(logMsg, exception);
            } else {
                logger.error(logMsg);
            }
            state.lastThrottledError = msg;
            state.lastThrottledTime = System.currentTimeMillis();
        }
    }

    /**
     * Creates the record under the map lock when it is absent. A non-blank name is used as given;
     * otherwise the printer's displayable name in the default locale is used. If the printer is
     * missing or not external, ServiceException is thrown and nothing is stored. An existing
     * record keeps its name even if a new one is passed.
     */
    private DeviceState getStateCreateIfRequired(long deviceId, String deviceName) {
        DeviceState state;
        synchronized (_state) {
            state = _state.get(deviceId);
            if (state == null) {
                state = new DeviceState(deviceId);
                if (StringUtils.isNotBlank(deviceName)) {
                    state.deviceName = deviceName;
                } else {
                    final Printer p = getPrinterManager().getPrinterById(deviceId);
                    if (p == null || !p.isExternalDevice()) {
                        throw new ServiceException("Unable to find external device with id: " + deviceId);
                    }
                    state.deviceName = p.getDisplayableName(Locale.getDefault());
                }
                state.status = new ExtDeviceStatus(true, false, "", "", System.currentTimeMillis());
                _state.put(deviceId, state);
            }
        }
        return state;
    }

    /**
     * A null type counts as at the limit. A trial or unrestricted license is never at the limit,
     * and an allowance of 0 always is. Otherwise the method counts started devices whose type has
     * the same license extra key. Example: with an allowance of 2, the second such device makes it
     * return true, while one device returns false.
     */
    public boolean isAtLicenseLimitForDeviceType(ExtDeviceType type) {
        if (type == null) return true;

        // check for enterprise/trial
        final LicenseManager.License l = getLicenseManager().getLicence();
        if (l.isTrialLicense() || l.hasUnrestrictedExtras()) return false;

        String licenseKeyName = type.getLicenseExtraKey();

        // check for specific license allocation for type
        int allowedCount = l.getExtraValue(licenseKeyName, 0);

        if (allowedCount == 0) return true;
        else {
            // count running device types related to extra key
            int deviceCount = 0;
            PrinterFilter f = new PrinterFilter();
            f.setExtDevicesOnly(true);
            Set<String> types = new HashSet<String>();
            final List<BasicPrinter> devices = getPrinterManager().findBasicPrinters(f, null, false, -1, -1);
            for (BasicPrinter device : devices) {
                // Devices are checked as external again, even though the filter already asks for
                // external devices only.
                if (!device.isExternalDevice()) continue;
                final DeviceState state = _state.get(device.getId());
                if (state == null) continue;
                // The started flag is set by startDeviceHandler and setDeviceLicensed, and cleared
                // by getDeviceStatus when a handler has failed.
                if (state.status.isStarted()) {
                    final ExtDeviceType devType = ExtDeviceTypes.getType(device.getDeviceType());
                    if (licenseKeyName.equals(devType.getLicenseExtraKey())) {
                        // The type names are collected only for the debug message.
                        types.add(device.getDeviceType());
                        if (++deviceCount >= allowedCount) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("At license limit for ext device type: "
                                             + StringUtils.join(types.iterator(), ", "));
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    //--- injected dependencies ---------------------------------------------------------

    public LicenseManager getLicenseManager() {
        return _licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        _licenseManager = licenseManager;
    }

    //--- inner class ------------------------------------------------------------------

    private static class DeviceState {
        /**
         * Set once in the constructor and used only in toString.
         */
        public long deviceId;
        /**
         * Starts as "DeviceId: <id>" and is replaced in getStateCreateIfRequired. It prefixes
         * activity log and error messages.
         */
        public String deviceName;

        /**
         * These fields are volatile because request threads write them while background threads,
         * such as the reconfig signaller, read them.
         */
        public volatile ExtDeviceStatus status;
        public volatile ExtDeviceHandler handler;
        public volatile long configUpdateTime;
        /**
         * Incremented only in startDeviceHandler and passed to the handler as the run number.
         */
        public volatile int startCount = 0;
        /**
         * Together with lastThrottledTime, this holds the last error-level message and when it was
         * logged. Both start unset, so the first error is always logged.
         */
        public volatile String lastThrottledError;
        public volatile long lastThrottledTime;

        public DeviceState(long deviceId) {
            this.deviceId = deviceId;
            this.deviceName = "DeviceId: " + deviceId;
            this.configUpdateTime = System.currentTimeMillis();
        }

        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("id", deviceId)
                    .append("name", deviceName)
                    .append("status", status)
                    .toString();
        }
    }

    /**
     * getStateCreateIfRequired, getAuthenticationOptions, the card reader restart and the license
     * count all rely on this manager being set.
     */
    public final PrinterManager getPrinterManager() {
        return _printerManager;
    }

    public final void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public RecentActivityLogManager getRecentActivityLogManager() {
        return _recentActivityLogManager;
    }

    public void setRecentActivityLogManager(RecentActivityLogManager recentActivityLogManager) {
        _recentActivityLogManager = recentActivityLogManager;
    }
}
