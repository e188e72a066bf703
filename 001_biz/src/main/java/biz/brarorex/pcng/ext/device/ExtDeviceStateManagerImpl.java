/*
 * Keeps the runtime state of each external device, keyed by device id: a status record, the
 * handler that runs the device, when its configuration last changed, how many times it was
 * started, and the last error logged at error level. startDevice creates a handler, starts it if
 * the device is licensed, replays any registration IP received earlier, and then restarts a
 * server-managed network card reader. stopDevice and stopAll undo this. Status setters go through
 * getStatusForUpdate, which creates state on demand and stamps the update time, then post a
 * status-changed event on site servers. Login options and feature support come from printer
 * attributes, global config and stored per-device capability maps.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.ExtDeviceCapabilitiesStore;
import biz.brarorex.pcng.ext.device.netcardreader.CardReaderStatus;
import biz.brarorex.pcng.ext.device.netcardreader.NetworkCardReaderHelperAsync;
import biz.brarorex.pcng.ext.device.netcardreader.NetworkCardReaderHelperAsyncBuilder;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.cardreader.HpCommonCardReaderConfig;
import com.papercut.server.lang.cardreader.HpCommonCardType;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.Device;
import com.papercut.server.lang.ext.device.DeviceAuthMode;
import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.NetworkCardReaderConfig;
import com.papercut.server.lang.ext.device.NetworkCardReaderConnectionMode;
import com.papercut.server.lang.ext.device.SupportsAuthGuestAccessEnum;
import com.papercut.server.lang.ext.device.SupportsLanguageSelection;
import com.papercut.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.papercut.server.lang.ext.device.SupportsRemoteLoggingEnum;
import com.papercut.server.lang.ext.device.SupportsScanActionIconsFromUrl;
import com.papercut.server.lang.ext.device.deploy.DeploymentStatusEnum;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;
import com.papercut.server.lang.service.ServiceException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * Spring supplies the event publisher through setApplicationEventPublisher; userLoggedIn needs it
 * to be set before any device reports that it is in use.
 */
public class ExtDeviceStateManagerImpl implements ExtDeviceStateManager, ApplicationEventPublisherAware
{
    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceStateManagerImpl.class);
    /**
     * Per-device state, created lazily by getStateCreateIfRequired. Single get calls rely on the
     * synchronized wrapper, while the create step and startDevice also lock on the map itself so
     * they can run compound steps.
     */
    private final Map<Long, DeviceState> _state = Collections.synchronizedMap(new HashMap<>());

    /**
     * Filled on every registration, even before any state exists, so that startDeviceHandler can
     * pass a registration that arrived early to the handler. Later registrations overwrite the
     * entry, and this class has no code that removes one.
     */
    private final ConcurrentMap<Long, String> registeredDevicesIps = new ConcurrentHashMap<>();

    /**
     * Every read, write and stop/start of a reader holds this map's monitor, so a reader cannot be
     * replaced while getDeviceStatus is reading it.
     */
    @GuardedBy ("_deviceNetworkCardReader")
    private final Map<Long, NetworkCardReaderHelperAsync> _deviceNetworkCardReader = new HashMap<>();
    private ApplicationEventPublisher applicationEventPublisher;
    @Nullable
    private ExtDeviceCapabilitiesStore deviceCapabilitiesStore;
    /**
     * Kept apart from DeviceState, so stopping a device does not clear its locale.
     */
    private final Map<Long, Locale> _deviceUserLocales = new ConcurrentHashMap<>();
    private LicenseManager _licenseManager;
    private DeviceNameCache deviceNameCache;
    private PrinterManager _printerManager;
    private ExtDeviceManager _extDeviceManager;
    private ConfigManager _configManager;
    private UserManager _userManager;
    private RecentActivityLogManager _recentActivityLogManager;
    private NetworkCardReaderHelperAsyncBuilder _netCardReaderHelperBuilder;

    @Override
    public void deviceConfigurationChanged (long deviceId)
    {
        DeviceState state = _state.get(deviceId);
        if (state == null)
            return;

        // This timestamp is what getDeviceConfigurationChangedTime returns.
        state.configUpdateTime = System.currentTimeMillis();
        final ExtDeviceHandler extDeviceHandler = state.handler;
        if (extDeviceHandler != null)
        {
            if (!extDeviceHandler.isStarted())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Starting device due to reconfiguration: {}", deviceNameCache.lookupDeviceName(deviceId));
                }
                // startDeviceHandler returns without doing anything when the device is unlicensed,
                // so a change to an unlicensed device only updates the timestamp and the card
                // reader.
                startDeviceHandler(state);
            }
            else
            {
                // Signal the handler in a separate thread after a short delay to allow the reconfiguration to proceed.
                Thread t = new Thread(() -> {
                    // Sleeping uninterruptibly means the full 2 second delay always elapses before
                    // the handler is signalled.
                    Uninterruptibles.sleepUninterruptibly(2000, TimeUnit.MILLISECONDS);

                    final String deviceName = deviceNameCache.lookupDeviceName(deviceId);
                    logger.debug("Signal handler that device config changed. Device: {}", deviceName);

                    extDeviceHandler.deviceConfigurationChanged();

                    logger.debug("Completed signalling handler that device config changed. Device: {}", deviceName);
                }, "device-reconfig " + deviceNameCache.lookupDeviceName(deviceId));
                // A daemon thread, so a pending signal does not keep the JVM alive at shutdown.
                t.setDaemon(true);
                t.start();
            }
        }
        // Runs whether or not a handler exists, so changed reader host, port or enable settings
        // take effect on each reconfiguration.
        restartNetworkCardReaderIfRequired(deviceId);
    }

    @Override
    public void notifyUserLoggedIn (long deviceId, String userName)
    {
        DeviceState state = _state.get(deviceId);
        if (state == null)
            return;

        final ExtDeviceHandler extDeviceHandler = state.handler;
        if (extDeviceHandler != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Notify handler that a user has logged in. Device: {}", deviceNameCache.lookupDeviceName(deviceId));
            }
            extDeviceHandler.notifyUserLoggedIn(userName);
        }
    }

    @Override
    public void notifyUserLoggedOut (long deviceId)
    {
        DeviceState state = _state.get(deviceId);
        if (state == null)
            return;

        final ExtDeviceHandler extDeviceHandler = state.handler;
        if (extDeviceHandler != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Notify handler that a user has logged out. Device: {}", deviceNameCache.lookupDeviceName(deviceId));
            }
            extDeviceHandler.notifyUserLoggedOut();
        }
    }

    @Override
    public boolean isDeviceRegistered (long deviceId)
    {
        DeviceState state = _state.get(deviceId);
        if (state == null)
            return false;

        final ExtDeviceHandler extDeviceHandler = state.handler;
        return extDeviceHandler != null && !extDeviceHandler.getExtDevice().hasRegistrationError();
    }

    /**
     * Called only from updateInUseStatus, and only when a device moves from not in use to in use.
     */
    private void userLoggedIn (long deviceId)
    {
        applicationEventPublisher.publishEvent(new DeviceLoginEvent(this, deviceId));
    }

    @Override
    public void notifyDeviceRegistered (long deviceId, String ipAddress)
    {
        // Stored before the state lookup so the IP is not lost if the device registers before
        // startDevice has created its state.
        registeredDevicesIps.put(deviceId, ipAddress);

        DeviceState state = _state.get(deviceId);
        if (state == null)
            return;

        logger.debug("Notify register device: {}, IP: {}", deviceId, ipAddress);
        final ExtDeviceHandler extDeviceHandler = state.handler;
        if (extDeviceHandler != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Notify handler that the device registered itself with the server. Device: {}",
                        deviceNameCache.lookupDeviceName(deviceId));
            }
            extDeviceHandler.notifyDeviceRegistered(ipAddress);
        }
        else
        {
            logger.debug("Device handler is null. Skipped handler notification.");
        }
    }

    private void notifyDeviceStatusChanged (long deviceId, ExtDeviceStatus status)
    {
        // only posted on slave servers
        if (ServerConfig.getInstance().getServerType().isSite())
        {
            EventBusImpl.getInstance().post(new DeviceStatusChangedEvent(deviceId, status));
        }
    }

    /**
     * Returns early for unlicensed devices and leaves the status as it is. Otherwise it marks the
     * status started, clears old status and error text, and bumps the start counter before
     * starting the handler.
     */
    private void startDeviceHandler (final DeviceState deviceState)
    {
        if (!isDeviceLicensed(deviceState.deviceId))
        {
            logger.debug("Device not licensed, don't start: {}", deviceState);
            return;
        }

        deviceState.status.setStarted(true);
        deviceState.status.resetStatusAndErrorInfo();
        deviceState.startCount++;

        final ExtDeviceHandler extDeviceHandler = deviceState.handler;

        // Throws IllegalStateException when the state has no handler; startDevice always assigns
        // one before calling here.
        Preconditions.checkState(extDeviceHandler != null, "Cannot start device: %s - no handler assigned", deviceState.deviceId);

        // Only a deployable device that is also staged waits for a deployment status. A deployable
        // device that is not staged is reported as not deployable, the same as a device that
        // cannot be deployed at all.
        if (extDeviceHandler.getExtDevice().isDeployable() && extDeviceHandler.getExtDevice().isDeviceStaged())
        {
            deviceState.status.setDeploymentStatus(new DeviceDeploymentStatus(DeploymentStatusEnum.WAITING_FOR_STATUS));
        }
        else
        {
            deviceState.status.setDeploymentStatus(new DeviceDeploymentStatus(DeploymentStatusEnum.DEVICE_NOT_DEPLOYABLE));
        }

        // The counter is incremented first, so the first start passes 1, the second passes 2, and
        // so on.
        extDeviceHandler.startDevice(deviceState.startCount);

        // Pass on any registration that was received before the handler was started.
        if (registeredDevicesIps.containsKey(deviceState.deviceId))
        {
            extDeviceHandler.notifyDeviceRegistered(registeredDevicesIps.get(deviceState.deviceId));
        }

        // Publishes the freshly reset status, including its deployment state.
        notifyDeviceStatusChanged(deviceState.deviceId, deviceState.status);
    }

    @Override
    public boolean isDeviceSupportsStaging (long deviceId)
    {
        final DeviceState state = _state.get(deviceId);
        if (state == null)
        {
            logger.debug("Cannot find DeviceState for {}, assuming not supporting staging.", deviceId);
            return false;
        }

        // Device ids are used directly as printer ids here and in the other printer lookups in
        // this class.
        final Printer p = _printerManager.getPrinterById(deviceId);
        if (p == null)
        {
            logger.debug("No printer found for {}, assuming not supporting staging.", deviceId);
            return false;
        }

        final ExtDeviceType deviceType = _extDeviceManager.getDeviceType(p.getDeviceType().getName());
        if (deviceType == null)
        {
            logger.debug("No device type found for {}, assuming not supporting staging.", deviceId);
            return false;
        }

        return deviceType.supportsStaging();
    }

    @Override
    public long getDeviceConfigurationChangedTime (long deviceId)
    {
        DeviceState state = _state.get(deviceId);
        if (state == null)
            return 0;

        return state.configUpdateTime;
    }

    @Override
    public ExtDeviceStatus getDeviceStatus (long deviceId)
    {
        final DeviceState state = _state.get(deviceId);
        if (state == null)
        {
            return new ExtDeviceStatus();
        }

        boolean changed = false;
        final ExtDeviceStatus status = state.status;
        // Only when no error text is set already, so an error recorded through setDeviceErrorState
        // is not replaced by the handler's run error.
        if (StringUtils.isBlank(status.getErrorDescription()) && state.handler != null)
        {
            final ExtDeviceHandler h = state.handler;
            Preconditions.checkState(h != null, "Handler not set for device: %s", state.deviceId);

            // A handler that stopped with a run error turns the status into an error state,
            // timestamped with the moment the handler stopped.
            if (!h.isStarted() && h.getRunError() != null)
            {
                status.setErrorDescription(ExtDeviceUtils.getErrorDescription(h.getRunError()));
                status.setStatusDescription("Error occurred with device, see error details.");
                status.setStatusUpdateTime(h.getStoppedTime());
                status.setStarted(false);
                changed = true;
            }
        }

        // Captured before the refresh so the comparison below can tell whether the reader text
        // changed.
        final String cardReaderStatus = status.getNetworkCardReaderStatus();
        synchronized (_deviceNetworkCardReader)
        {
            NetworkCardReaderHelperAsync n = _deviceNetworkCardReader.get(deviceId);
            if (n == null)
            {
                status.setNetworkCardReaderStatus("");
            }
            else
            {
                final CardReaderStatus s = n.getStatus();
                final String msg;
                // The reader's error message wins; a reader with no error and name R shows
                // "Connected. Type: R".
                if (StringUtils.isNotBlank(s.getErrorMessage()))
                    msg = s.getErrorMessage();
                else
                    msg = "Connected. Type: " + s.getCardReaderName();

                status.setNetworkCardReaderStatus(msg);
            }
        }

        // Also runs the first time a reader appears or disappears, because the text then changes
        // from or to an empty string.
        if (changed || !StringUtils.equals(cardReaderStatus, status.getNetworkCardReaderStatus()))
        {
            notifyDeviceStatusChanged(deviceId, status);
        }

        return status;
    }

    @Override
    public void setDeviceStatus (long deviceId, ExtDeviceStatus status)
    {
        status.setNotLicensed(!isDeviceLicensed(deviceId));
        logger.debug("Setting status of device {} to {}", deviceId, status);
        final DeviceState deviceState = getStateCreateIfRequired(deviceId);
        // Compares the new in-use flag with the old status before it is replaced, so a login event
        // fires when a device goes from not in use to in use.
        updateInUseStatus(deviceId, status.isInUse(), deviceState.status);
        deviceState.status = status;
        final DeviceDeploymentStatus deploymentStatus = status.getDeploymentStatus();
        // A null deployment status, or one still waiting or running, leaves the staged attribute
        // as it is. Any other deployment state writes status.isStaged() through setDeviceStaged,
        // which also saves the printer.
        if (deploymentStatus != null && !deploymentStatus.isWaitingForStatus() && !deploymentStatus.isRunning())
        {
            // Once the deployment is no longer pending or running, update the staged state accordingly.
            setDeviceStaged(deviceId, status.isStaged());
        }
    }

    @Override
    public boolean isDeviceStaged (long deviceId)
    {
        final Printer p = _printerManager.getPrinterById(deviceId);
        Preconditions.checkNotNull(p, String.format("Device %d does not exist.", deviceId));
        return p.getAttributes().getBoolean("ext-device.staged-device.staged", false);
    }

    @Override
    public void setDeviceStaged (long deviceId, boolean willBeStaged)
    {
        final boolean wasStagedBefore = isDeviceStaged(deviceId);

        final Printer p = _printerManager.getPrinterById(deviceId);
        Preconditions.checkNotNull(p, String.format("Device %d does not exist.", deviceId));

        if (wasStagedBefore != willBeStaged)
        {
            // only change attribute value if there is a change from the current value
            p.getAttributes().setBoolean("ext-device.staged-device.staged", willBeStaged);
        }

        _printerManager.savePrinter(p);

        // Only the true to false transition triggers this; false to true or no change does not.
        if (wasStagedBefore && !willBeStaged)
        {
            // refresh all the license infos
            logger.debug("Deploying device {}, refreshing licenses.", deviceId);
            _extDeviceManager.reinitialiseAll(true);
        }
    }

    @Override
    public boolean isDeviceLicensed (long deviceId)
    {
        return _licenseManager.isDeviceLicensed(deviceId);
    }

    @Override
    public void setDeviceLicensed (long deviceId, boolean requiresLicense, @Nullable String usedLicenseKey,
                                   boolean refreshStartedStatus)
    {
        boolean licensed = !requiresLicense || StringUtils.isNotEmpty(usedLicenseKey);
        _licenseManager.setDeviceLicensed(deviceId, licensed);

        final DeviceState state = getStateCreateIfRequired(deviceId);
        if (refreshStartedStatus)
            state.status.setStarted(licensed);
        state.status.setNotLicensed(!licensed);

        // Posted after both flags are set, so listeners see a consistent licence and started
        // state.
        notifyDeviceStatusChanged(deviceId, state.status);
    }

    @Override
    public void startDevice (ExtDeviceDefinition deviceDef, @Nullable ExtDevice extDevice)
    {
        logger.debug("Initialising device: {}, Type: {}", deviceDef.getDisplayName(), deviceDef.getDeviceType()
                .getDisplayName());

        synchronized (_state)
        {
            final DeviceState state = getStateCreateIfRequired(deviceDef.getDeviceId());

            if (deviceDef.getDeviceType().hasHandler() && extDevice != null)
            {
                if (state.handler != null && state.handler.isStarted())
                {
                    // This early return also skips the card reader restart below, so a running
                    // device keeps its current reader.
                    logger.warn("Device is already started.  Do not restart. Device: {}", deviceNameCache.lookupDeviceName(deviceDef.getDeviceId()));
                    return;
                }

                // Any earlier stopped handler is replaced, so each start gets a new handler built
                // from the given device object.
                state.handler = new ExtDeviceHandler(extDevice);
                startDeviceHandler(state);
            }

            // Goes through getDeviceStatus, which may also post a change event for a run error or
            // reader change.
            getDeviceStatus(deviceDef.getDeviceId()).setStarted(true);
        }

        // Runs outside the state lock; the reader map has its own lock.
        restartNetworkCardReaderIfRequired(deviceDef.getDeviceId());
    }

    private void restartNetworkCardReaderIfRequired (long deviceId)
    {
        synchronized (_deviceNetworkCardReader)
        {
            // Stopping first means a reader using an old host or port never runs alongside its
            // replacement; the monitor is reentrant, so the nested lock is fine.
            stopNetworkCardReader(deviceId);

            Printer p = _printerManager.getPrinterById(deviceId);
            if (p == null || !p.isExternalDevice() || p.isDeleted())
            {
                logger.debug("Cannot find printer to start card reader for: {}", deviceId);
                return;
            }

            // An unknown type is only logged here, whereas getAuthenticationOptions throws for it
            // through getExtDeviceType.
            ExtDeviceType type = ExtDeviceTypes.getType(p.getDeviceType().getName());
            if (type == null)
            {
                logger.debug("Can't find device type: {}", p.getDeviceType());
                return;
            }

            if (type.isSupportsNetworkCardReader() && type.isServerManagedNetworkCardReader())
            {
                final NetworkCardReaderConfig netCardReaderConfig =
                        getAuthenticationOptions(deviceId).getNetworkCardReaderConfig();

                if (netCardReaderConfig.isNetworkCardReaderEnabled())
                {
                    String host = netCardReaderConfig.getNetworkCardReaderHost();
                    if (StringUtils.isBlank(host))
                    {
                        logger.debug("Network card reader host is blank for device: {}", p.getPrinterName());
                        return;
                    }

                    final int port = netCardReaderConfig.getNetworkCardReaderPort();
                    if (port <= 0)
                    {
                        logger.debug("Network card reader port is not set for device: {}", p.getPrinterName());
                        return;
                    }

                    logger.debug("Start network card reader for device: {}", deviceId);
                    // The callback captures the device id, so every card read from this reader
                    // goes to netCardRead for the same device.
                    NetworkCardReaderHelperAsync nrh =
                            _netCardReaderHelperBuilder.build(netCardReaderConfig.getConnectionMode(),
                                    host, port, cardNo -> netCardRead(deviceId, cardNo));
                    nrh.start();

                    // Registered after start so that stopNetworkCardReader, stopAll and
                    // getDeviceStatus can find it.
                    _deviceNetworkCardReader.put(deviceId, nrh);
                }
            }
        }
    }

    private void stopNetworkCardReader (long deviceId)
    {
        synchronized (_deviceNetworkCardReader)
        {
            NetworkCardReaderHelperAsync nrh = _deviceNetworkCardReader.get(deviceId);
            if (nrh != null)
            {
                logger.debug("Stop reader for device id: {}", deviceId);
                nrh.stop();
                _deviceNetworkCardReader.remove(deviceId);
            }
        }
    }

    private void netCardRead (long deviceId, String cardNo)
    {
        DeviceState state = _state.get(deviceId);
        if (state == null)
        {
            logger.debug("No device state for network card read. deviceId: {}, card: {}", deviceId, cardNo);
            return;
        }

        final ExtDeviceHandler handler = state.handler;
        if (handler != null && handler.isStarted())
        {
            logger.debug("Signalling card read: {}, to device: {}", cardNo, handler.getExtDevice());
            handler.getExtDevice().networkCardRead(cardNo);
        }
        else
        {
            logger.debug("No handler for device.");
        }
    }

    @Override
    public AuthenticationOptions getAuthenticationOptions (long deviceId)
    {
        // Defaults
        String autoLoginUserName = "";
        boolean allowLoginByCard = false;
        boolean allowLoginById = false;
        boolean allowLoginByUsernamePassword = false;
        boolean pinRequiredForId = false;
        boolean pinRequiredForCard = false;
        boolean netCardReaderEnabled = false;
        String netCardReaderHost = "";
        int netCardReaderPort = 0;
        NetworkCardReaderConnectionMode connectionMode = NetworkCardReaderConnectionMode.GENERIC;

        Printer dev = _printerManager.getPrinterById(deviceId);
        if (dev != null && dev.isExternalDevice())
        {
            Attributes<PrinterAttribute> attr = dev.getAttributes();
            // The presence of this single attribute is the marker that per-device login settings
            // were saved; the other auth attributes are read only when it exists.
            boolean hasDeviceAuthSettings = attr.exists("ext-device.auth-mode.username-password");

            // Devices with the value-loader function never get an auto-login user.
            if (!dev.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER))
            {
                if (!hasDeviceAuthSettings)
                {
                    // Fall back to the global auto login setting
                    String userName = _configManager.getString("ext-device.auto-login.username");
                    // checkAutoLoginUsername turns a blank or unknown name into "", which disables
                    // auto-login.
                    autoLoginUserName = checkAutoLoginUsername(userName);
                }
                else
                {
                    String userName = attr.getString("ext-device.auth.auto-login-username").orElse("");
                    autoLoginUserName = checkAutoLoginUsername(userName);
                }
            }

            // Throws IllegalStateException for an unregistered type, before any type default is
            // read.
            ExtDeviceType devType = getExtDeviceType(dev.getDeviceType().getName());
            // With an auto-login user set and no guest access, every login mode stays false and
            // the card reader stays disabled.
            if (StringUtils.isBlank(autoLoginUserName) || isSupportsAuthGuestAccess(deviceId))
            {
                if (!hasDeviceAuthSettings)
                {
                    Set<DeviceAuthMode> defaultModes = devType.getDefaultAuthModes();
                    allowLoginByUsernamePassword = defaultModes.contains(DeviceAuthMode.UsernameAndPassword);
                    allowLoginByCard = defaultModes.contains(DeviceAuthMode.CardNoAndPIN);
                    allowLoginById = defaultModes.contains(DeviceAuthMode.IdentityNoAndPIN);
                    // The global keypad setting overrides the type default only when the property
                    // exists at all.
                    if (_configManager.propertyExists("ext-device.auth.allow-id-with-keypad"))
                    {
                        allowLoginById = _configManager.getBoolean("ext-device.auth.allow-id-with-keypad", true);
                    }

                    // One global PIN setting covers both ID and card login; without it, both come
                    // from the type default.
                    if (_configManager.propertyExists("ext-device.card-pin.enabled"))
                    {
                        pinRequiredForId = _configManager.getBoolean("ext-device.card-pin.enabled", true);
                        pinRequiredForCard = pinRequiredForId;
                    }
                    else
                    {
                        pinRequiredForCard = devType.isDefaultAuthRequirePIN();
                        pinRequiredForId = devType.isDefaultAuthRequirePIN();
                    }
                }
                else
                {
                    // Each missing attribute defaults to true, so a device that has the marker
                    // attribute but lacks the others allows all modes with PINs.
                    allowLoginByUsernamePassword = attr.getBoolean("ext-device.auth-mode.username-password", true);
                    allowLoginById = attr.getBoolean("ext-device.auth-mode.identity-no", true);
                    allowLoginByCard = attr.getBoolean("ext-device.auth-mode.card", true);
                    pinRequiredForId = attr.getBoolean("ext-device.auth.pin-required-for-id", true);
                    pinRequiredForCard = attr.getBoolean("ext-device.auth.pin-required-for-card", true);
                }

                // A PIN is never required where the type cannot take one; an attribute of true
                // with isSupportsCardPIN false ends as false.
                pinRequiredForCard = pinRequiredForCard && devType.isSupportsCardPIN();
                pinRequiredForId = pinRequiredForId && devType.isSupportsIDPIN();

                // Needs card login and reader support. Types that require a reader enable it
                // without looking at the per-device attribute.
                netCardReaderEnabled = allowLoginByCard &&
                        devType.isSupportsNetworkCardReader() &&
                        (devType.isRequiresNetworkCardReader() ||
                                attr.getBoolean("ext-device.net-card-reader.enabled", false));
                netCardReaderHost = attr.getString("ext-device.net-card-reader.host").orElse("");
                netCardReaderPort = attr.getInteger("ext-device.net-card-reader.port", 0);
                // A missing, zero or negative port becomes 7778, so readers built from these
                // options always get a positive port.
                if (netCardReaderPort <= 0) {netCardReaderPort = 7778;}
                // Unknown or missing modes fall back to the enum's default; the GENERIC value
                // above is used only when this branch is skipped.
                connectionMode = attr.getString("ext-device.net-card-reader.connection-mode")
                        .map(NetworkCardReaderConnectionMode::getEnum)
                        .orElseGet(NetworkCardReaderConnectionMode::getDefault);

                // For this one device type, card login is possible only when the global flag is
                // on. When it is on and card login is allowed, card becomes the only login mode,
                // turning off username/password and ID login.
                if (devType.getType().equals("EXT_XEROX"))
                {
                    boolean cardReaderHackEnabled = _configManager.getBoolean("ext-device.xerox-jba.allow-net-card-reader");
                    if (!cardReaderHackEnabled)
                    {
                        netCardReaderEnabled = false;
                        allowLoginByCard = false;
                    }
                    else
                    {
                        logger.debug("Xerox JBA network card reader option enabled.");
                        if (allowLoginByCard)
                        {
                            allowLoginByUsernamePassword = false;
                            allowLoginById = false;
                        }
                    }
                }
            }

            // Built even when the login branch was skipped, in which case the reader is disabled
            // with an empty host, port 0 and GENERIC mode.
            final NetworkCardReaderConfig netCardReaderConfigOptions =
                    new NetworkCardReaderConfig(netCardReaderEnabled, netCardReaderHost, netCardReaderPort, connectionMode);

            // Read whatever the login mode decisions were.
            final HpCommonCardReaderConfig hpCommonCardReaderConfig = createHpCommonCardReaderConfig(attr);

            boolean maskIdNumber = attr.getBoolean("ext-device.auth.mask-id-number", false);
            boolean allowSelfRegistrationWithCard = attr.getBoolean("ext-device.self-registration-enabled", false);
            boolean allowSelfAssociationWithCard =
                    attr.getBoolean("ext-device.self-association-with-card-enabled", false);
            boolean allowSwipeLogout = attr.getBoolean("ext-device.swipe-logout-allowed", false);
            boolean allowOfflineMode = attr.getBoolean("ext-device.offline-allowed", false);
            // The default of 120 applies when the attribute is absent.
            long offlineDelay = attr.getLong("ext-device.offline-delay-seconds", 120);
            boolean requireOfflineUnlock = attr.getBoolean("ext-device.offline-unlock-required", false);
            String offlineUnlockCode = attr.getString("ext-device.offline-unlock-code").orElse("");

            // The auto-login flag is derived from the name, so a name that checkAutoLoginUsername
            // blanked also turns the flag off.
            final AuthenticationOptions authenticationOptions = new AuthenticationOptions(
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
                    allowSwipeLogout, allowOfflineMode, offlineDelay, requireOfflineUnlock, offlineUnlockCode,
                    netCardReaderConfigOptions, hpCommonCardReaderConfig);

            logger.debug("Authentication options for device {} - '{}': {}", deviceId, dev.getDisplayName(), authenticationOptions);

            return authenticationOptions;
        }
        else
        {
            throw new ServiceException("No device found with id: " + deviceId);
        }
    }

    private HpCommonCardReaderConfig createHpCommonCardReaderConfig (Attributes<PrinterAttribute> attr)
    {
        boolean hpCardReaderConfigEnabled = attr.getBoolean("ext-device.hp-x3d03a-config-enabled", false);

        HpCommonCardType hpCard1 = cardTypeFromAttribute(attr, "ext-device.hp-x3d03a-config-card-1");
        HpCommonCardType hpCard2 = cardTypeFromAttribute(attr, "ext-device.hp-x3d03a-config-card-2");
        HpCommonCardType hpCard3 = cardTypeFromAttribute(attr, "ext-device.hp-x3d03a-config-card-3");
        HpCommonCardType hpCard4 = cardTypeFromAttribute(attr, "ext-device.hp-x3d03a-config-card-4");
        return new HpCommonCardReaderConfig(hpCardReaderConfigEnabled, hpCard1, hpCard2, hpCard3, hpCard4);
    }

    private HpCommonCardType cardTypeFromAttribute (Attributes<PrinterAttribute> attr, String attribute)
    {
        // A missing attribute is passed on as null.
        return HpCommonCardType.fromCardTypeBytes(attr.getString(attribute).orElse(null));
    }

    private String checkAutoLoginUsername (@Nullable final String userName)
    {
        if (StringUtils.isNotBlank(userName))
        {
            User u = _userManager.getUser(userName);
            if (u != null)
                return u.getUserName();
        }
        return "";
    }

    /**
     * Serialises stopAll calls so two shutdowns cannot run their passes at the same time.
     */
    private final Object _stopAllLock = new Object();
    /**
     * Window during which the same error for a device is logged only at debug level after its
     * first error-level entry.
     */
    private final static long THROTTLE_TIME_MILLIS = TimeUnit.MINUTES.toMillis(20);

    @Override
    public void stopAll ()
    {
        synchronized (_stopAllLock)
        {
            // A single snapshot, so both passes walk the same devices even if states are added
            // meanwhile.
            final List<DeviceState> states = new ArrayList<>(_state.values());
            withDeviceStateConsumer(states, extDeviceHandler -> {
                try
                {
                    extDeviceHandler.requestStop(false);
                }
                catch (Exception e)
                {
                    logger.error("Failed to request device stop: {}", extDeviceHandler.getFullDeviceName(), e);
                }
            });

            // This is done in a second pass - first all of the devices are flagged to stop
            withDeviceStateConsumer(states, extDeviceHandler -> {
                try
                {
                    extDeviceHandler.stopDevice(false);
                }
                catch (Exception e)
                {
                    logger.error("Failed to stop device: {}", extDeviceHandler.getFullDeviceName(), e);
                }
            });
        }

        synchronized (_deviceNetworkCardReader)
        {
            for (NetworkCardReaderHelperAsync e : _deviceNetworkCardReader.values())
            {
                logger.debug("Stopping network reader: {}", e);
                e.stop();
            }
            // Cleared after stopping, so restartNetworkCardReaderIfRequired later starts readers
            // from scratch.
            _deviceNetworkCardReader.clear();
        }
    }

    /**
     * Passes only handlers that exist and are started, skipping states without a handler.
     */
    private static void withDeviceStateConsumer(List<DeviceState> states, Consumer<ExtDeviceHandler> consumer)
    {
        for (DeviceState state : states)
        {
            final ExtDeviceHandler extDeviceHandler = state.handler;
            if (extDeviceHandler != null && extDeviceHandler.isStarted())
            {
                consumer.accept(extDeviceHandler);
            }
        }
    }

    @Override
    public void stopDevice (long deviceId, boolean isBeingDeleted)
    {
        DeviceState state = _state.get(deviceId);
        if (state == null)
        {
            logger.debug("No state found for for deviceId: {}", deviceId);
            return;
        }

        stopNetworkCardReader(deviceId);

        final ExtDeviceHandler extDeviceHandler = state.handler;
        if (extDeviceHandler != null)
        {
            extDeviceHandler.requestStop(isBeingDeleted);
            extDeviceHandler.stopDevice(isBeingDeleted);
        }

        // Goes through getDeviceStatus, which may post a change event, before started is set to
        // false.
        getDeviceStatus(deviceId).setStarted(false);
        // Makes the stop visible through getDeviceConfigurationChangedTime.
        state.configUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void clearDeviceErrorState (long deviceId)
    {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);
        status.setErrorDescription("");
        status.setStatusDescription("");
        notifyDeviceStatusChanged(deviceId, status);
    }

    @Override
    public void setDeviceDeploymentStatus (long deviceId, DeviceDeploymentStatus deploymentStatus)
    {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);
        status.setDeploymentStatus(deploymentStatus);
        notifyDeviceStatusChanged(deviceId, status);
    }

    @Override
    public void setDeviceUpgradeStatus (long deviceId, @Nullable ExtDeviceUpgradeStatus upgradeStatus)
    {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);
        status.setUpgradeStatus(upgradeStatus);
        notifyDeviceStatusChanged(deviceId, status);
    }

    @Override
    public void setDeviceErrorState (long deviceId, String error)
    {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);
        status.setErrorDescription(error);
        status.setStatusDescription("");
        notifyDeviceStatusChanged(deviceId, status);
    }

    @Override
    public void setDeviceErrorState (long deviceId, @Nullable Throwable error)
    {
        final String errorMsg;
        if (error == null)
        {
            errorMsg = "Unknown error.";
        }
        else
        {
            errorMsg = ExtDeviceUtils.getErrorDescription(error);
        }

        logErrorThrottled(deviceId, errorMsg, error);

        setDeviceErrorState(deviceId, errorMsg);
    }

    @Override
    public void setDeviceWarning (long deviceId, @Nullable String warning)
    {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);
        status.setWarningDescription(warning);
        notifyDeviceStatusChanged(deviceId, status);
    }

    @Override
    public void updateDeviceStatus (long deviceId, boolean inUse, boolean inError, boolean isRemoteLogging, String statusDesc)
    {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);

        status.setRemoteLogging(isRemoteLogging);

        if (inError)
        {
            // Runs before setInUse so the comparison sees the old value and the login event can
            // fire.
            updateInUseStatus(deviceId, inUse, status);
            status.setInUse(inUse);
            status.setErrorDescription(StringUtils.isBlank(statusDesc) ? "Unknown error." : statusDesc);
            status.setStatusDescription("");

            logErrorThrottled(deviceId, status.getErrorDescription(), null);
            notifyDeviceStatusChanged(deviceId, status);
        }
        else
        {
            status.setErrorDescription("");
            updateDeviceStatus(deviceId, inUse, statusDesc);
        }
    }

    @Override
    public void updateDeviceStatusActivityTime (long deviceId)
    {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);

        notifyDeviceStatusChanged(deviceId, status);
    }

    @Override
    public void updateDeviceStatus (long deviceId, boolean inUse, String statusDesc)
    {
        final ExtDeviceStatus status = getStatusForUpdate(deviceId);

        // Must run before setInUse below, because it compares against the stored flag.
        boolean useChange = updateInUseStatus(deviceId, inUse, status);

        boolean updated = useChange || !StringUtils.equals(statusDesc, status.getStatusDescription());

        status.setInUse(inUse);
        status.setStatusDescription(statusDesc);

        if (updated)
        {
            logUpdatedStatus(deviceId, status);
            // The entry has the form "device name: description".
            _recentActivityLogManager.logInfo(deviceNameCache.lookupDeviceName(deviceId) + ": " + statusDesc, false);
        }

        notifyDeviceStatusChanged(deviceId, status);
    }

    private boolean updateInUseStatus (long deviceId, boolean inUse, ExtDeviceStatus status)
    {
        boolean inUseChange = inUse != status.isInUse();
        if (inUseChange)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Device '{}' is now {}", deviceNameCache.lookupDeviceName(deviceId), inUse ? "in use" : "not in use");
            }

            if (inUse)
            {
                userLoggedIn(deviceId);
            }
        }
        return inUseChange;
    }

    private void logUpdatedStatus (long deviceId, ExtDeviceStatus status)
    {
        if (logger.isDebugEnabled() && StringUtils.isNotBlank(status.getStatusDescription()))
        {
            logger.debug("Status update for: {}: {}", deviceNameCache.lookupDeviceName(deviceId), status.getStatusDescription());
        }
    }

    private ExtDeviceStatus getStatusForUpdate (long deviceId)
    {
        final DeviceState state = getStateCreateIfRequired(deviceId);
        // Logs the previous timestamp before it is overwritten below.
        logger.debug("Retrieve status for update. Last updated: {}", new Date(state.status.getStatusUpdateTime()));
        state.status.setStatusUpdateTime(System.currentTimeMillis());
        return state.status;
    }

    private void logErrorThrottled (long deviceId, String msg, @Nullable Throwable exception)
    {
        final DeviceState state = getStateCreateIfRequired(deviceId);
        if (StringUtils.equals(msg, state.lastThrottledError) &&
                System.currentTimeMillis() - state.lastThrottledTime <= THROTTLE_TIME_MILLIS)
        {
            if (logger.isDebugEnabled())
            {
                final String logMsg =
                        "Error occurred on device: " + deviceNameCache.lookupDeviceName(deviceId) + ". " + msg;
                if (exception != null &&
                        !(exception instanceof ConnectException) &&
                        !(exception instanceof UnknownHostException))
                {
                    logger.debug(logMsg, exception);
                }
                else
                {
                    logger.debug(logMsg);
                }
            }
        }
        else
        {
            final String logMsg =
                    "Error occurred on device: " + deviceNameCache.lookupDeviceName(deviceId) + ". " + msg +
                            " (This error will be suppressed for this device for 20 mins)";
            if (exception != null &&
                    !(exception instanceof ConnectException) &&
                    !(exception instanceof UnknownHostException))
            {
                logger.error(logMsg, exception);
            }
            else
            {
                logger.error(logMsg);
            }
            // Updated only on error-level logging, so the window runs from the last error-level
            // entry and not from the last occurrence.
            state.lastThrottledError = msg;
            state.lastThrottledTime = System.currentTimeMillis();
        }
    }

    private DeviceState getStateCreateIfRequired (long deviceId)
    {
        DeviceState state;
        synchronized (_state)
        {
            state = _state.computeIfAbsent(deviceId, id -> {
                DeviceState state1 = new DeviceState(id);
                state1.status = new ExtDeviceStatus();
                return state1;
            });
        }
        return state;
    }

    /**
     * Mutable per-device record shared across threads; the fields are volatile because callers
     * read them without locking.
     */
    private static class DeviceState
    {
        long deviceId;
        /**
         * Replaced whole by setDeviceStatus and changed in place by the other status setters.
         */
        volatile ExtDeviceStatus status;
        @Nullable
        volatile ExtDeviceHandler handler;
        volatile long configUpdateTime;
        /**
         * Incremented on each licensed start and passed to the handler.
         */
        volatile int startCount;

        /**
         * This field and the next hold the last message logged at error level and when it was
         * logged, for logErrorThrottled.
         */
        volatile String lastThrottledError;
        volatile long lastThrottledTime;

        DeviceState (long deviceId)
        {
            this.deviceId = deviceId;
            // Seeds the configuration time with the moment of creation, so a fresh state never
            // reports 0.
            this.configUpdateTime = System.currentTimeMillis();
        }

        @Override
        public String toString ()
        {
            return
                    ObjectUtils.createToStringBuilder(this).append("id", deviceId).append("status", status).toString();
        }
    }

    private static ExtDeviceType getExtDeviceType (String deviceType)
    {
        ExtDeviceType devType = ExtDeviceTypes.getType(deviceType);
        Preconditions.checkState(devType != null, "Unknown or unsupported device type: %s", deviceType);
        return devType;
    }

    @Override
    public void setDeviceCapabilities (long deviceId,
                                       @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities)
    {
        loadDeviceCapabilitiesStoreIfNeeded();

        // if no capabilities, delete any we have
        if (capabilities == null)
        {
            getDeviceCapabilitiesStore().removeDeviceCapabilities(deviceId);
            return;
        }

        getDeviceCapabilitiesStore().setDeviceCapabilities(deviceId, capabilities);
    }

    private ExtDeviceCapabilitiesStore getDeviceCapabilitiesStore ()
    {
        Preconditions.checkState(deviceCapabilitiesStore != null, "Device capabilities store is not initialised");
        return deviceCapabilitiesStore;
    }

    @Override
    @Nullable
    public Map<String, List<? extends org.apache.commons.lang.enums.Enum>> getDeviceCapabilities (long deviceId)
    {
        loadDeviceCapabilitiesStoreIfNeeded();

        return getDeviceCapabilitiesStore().getDeviceCapabilities(deviceId);
    }

    @Override
    public boolean isSupportsIntegratedScanning (long deviceId)
    {
        return isDeviceFeatureSupported(deviceId,
                IntegratedScanSupportedEnum.getMappingKey(),
                IntegratedScanSupportedEnum.TRUE);
    }

    @Override
    public boolean isSupportsAuthGuestAccess(long deviceId)
    {
        final BasicPrinter device = _printerManager.getBasicPrinterById(deviceId);
        if (device == null)
        {
            logger.info("Device {} does not exist", deviceId);
            return false;
        }

        ExtDeviceType type = ExtDeviceTypes.getType(device.getDeviceType().getName());
        if (type == null)
        {
            logger.debug("Can not find device type: {}", device.getDeviceType());
            return false;
        }

        return isDeviceFeatureSupported(deviceId, SupportsAuthGuestAccessEnum.getMappingKey(), SupportsAuthGuestAccessEnum.TRUE)
                || type.supportsGuestAccessAndUserAuthMix();
    }

    @Override
    public boolean isSupportsLanguageSelection (long deviceId)
    {
        return isDeviceFeatureSupported(deviceId, SupportsLanguageSelection.getMappingKey(), SupportsLanguageSelection.TRUE);
    }

    @Override
    public boolean isSupportsRemoteLogging (long deviceId)
    {
        return isDeviceFeatureSupported(deviceId, SupportsRemoteLoggingEnum.getMappingKey(), SupportsRemoteLoggingEnum.TRUE);
    }

    @Override
    public boolean isSupportsScanActionIconsFromUrl (long deviceId)
    {
        return isDeviceFeatureSupported(deviceId,
                SupportsScanActionIconsFromUrl.getMappingKey(),
                SupportsScanActionIconsFromUrl.TRUE);
    }

    @Override
    public boolean isSupportsPrintReleaseAccountSelection (long deviceId)
    {
        return isDeviceFeatureSupported(deviceId,
                SupportsPrintReleaseAccountSelection.getMappingKey(),
                SupportsPrintReleaseAccountSelection.TRUE);
    }

    private void loadDeviceCapabilitiesStoreIfNeeded ()
    {
        if (deviceCapabilitiesStore == null)
        {
            deviceCapabilitiesStore = ExtDeviceCapabilitiesStore.getInstance(_configManager);
        }
    }

    private boolean isDeviceFeatureSupported (long deviceId, String mappingKey, org.apache.commons.lang.enums.Enum value)
    {
        final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = getDeviceCapabilities(deviceId);
        if (capabilities == null || capabilities.isEmpty())
            return false;

        final List<? extends org.apache.commons.lang.enums.Enum> l = capabilities.get(mappingKey);
        return l != null && l.contains(value);
    }

    @Override
    public void setUserLocale(long deviceId, Locale locale)
    {
        // Replaces any earlier locale for the device.
        _deviceUserLocales.put(deviceId, locale);
    }

    @Override
    @Nullable
    public Locale getUserLocale(long deviceId)
    {
        return _deviceUserLocales.get(deviceId);
    }

    @Override
    public <T extends Device> Optional<T> findDevice (long deviceId, Class<T> deviceClass)
    {
        Preconditions.checkNotNull(deviceClass);
        return Optional.ofNullable(_state.get(deviceId))
                .map(state -> state.handler)
                .flatMap(this::extDeviceFromState)
                .filter(device -> deviceClass.isAssignableFrom(device.getClass()))
                .map(deviceClass::cast);
    }

    private Optional<ExtDevice> extDeviceFromState(@Nullable ExtDeviceHandler extDeviceHandler)
    {
        return extDeviceHandler == null
                ? Optional.empty()
                : Optional.of(extDeviceHandler.getExtDevice());
    }

    // Spring injected dependencies

    @Override
    public void setApplicationEventPublisher (ApplicationEventPublisher applicationEventPublisher)
    {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public void setLicenseManager (LicenseManager licenseManager)
    {
        _licenseManager = licenseManager;
    }

    public final void setPrinterManager (PrinterManager printerManager)
    {
        _printerManager = printerManager;
    }

    public final void setExtDeviceManager (ExtDeviceManager extDeviceManager)
    {
        _extDeviceManager = extDeviceManager;
    }

    public void setConfigManager (ConfigManager configManager)
    {
        _configManager = configManager;
    }

    public void setUserManager (UserManager userManager)
    {
        _userManager = userManager;
    }

    @Autowired
    public void setNetCardReaderHelperBuilderFactory (final NetworkCardReaderHelperAsyncBuilder netCardReaderHelperBuilder)
    {
        this._netCardReaderHelperBuilder = netCardReaderHelperBuilder;
    }

    public void setRecentActivityLogManager (RecentActivityLogManager recentActivityLogManager)
    {
        _recentActivityLogManager = recentActivityLogManager;
    }

    /**
     * The name cache is used by nearly every log and activity message, so it must be set before
     * devices start reporting.
     */
    public void setDeviceNameCache (DeviceNameCache deviceNameCache)
    {
        this.deviceNameCache = deviceNameCache;
    }

}
