/*
 * Runs one HP device integration as a background loop that registers this server's quota,
 * job-accounting and UI buttons on the device over SoapOutbound, then keeps the registration alive
 * with periodic confirm calls. Before each pass, execute resolves the server's reachable address
 * and reads the admin credentials and the ping and error periods inside a transaction. Other
 * threads signal the loop through volatile flags and then call interruptSleep. deviceRegistered
 * supplies or changes the device IP, deviceConfigurationChanged revalidates the config, and
 * requestStop records whether the device is being deleted. When a change ends the inner loops, the
 * outer loop rereads the config and registers again from scratch, and a stop with deletion tears
 * the registrations down. Setup failures are sorted by their message into an offline status or an
 * error state, followed by a wait of the error period.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HPExtDevice extends ExtDevice {
    private static final Log logger = LogFactory.getLog(HPExtDevice.class);

    private static final String CONFIG_PREFIX = "ext-device.";
    private static final String HP_CONFIG_PREFIX = CONFIG_PREFIX + "hp.";
    /**
     * The admin credentials use the general ext-device. prefix rather than the hp. one, so the key
     * is ext-device.admin.username, not ext-device.hp.admin.username.
     */
    private static final String CONFIG_ADMIN_PASSWORD = CONFIG_PREFIX + "admin.password";
    private static final String CONFIG_ADMIN_USERNAME = CONFIG_PREFIX + "admin.username";
    private static final String CONFIG_RESTRICTED_MULTIPLE_TXN = HP_CONFIG_PREFIX + "restricted.multiple-txns";
    private static final String CONFIG_PING_PERIOD_SECS = HP_CONFIG_PREFIX + "period.ping";
    private static final String CONFIG_ERROR_PERIOD_SECS = HP_CONFIG_PREFIX + "period.error";
    private static final String CONFIG_INITIAL_SETUP_COMPLETE = HP_CONFIG_PREFIX + "initial-setup.complete";
    private static final String CONFIG_SOAP_INBOUND_USE_SSL = HP_CONFIG_PREFIX + "soap.inbound.use-ssl";

    protected static final String CONFIG_ACKS_PENDING = HP_CONFIG_PREFIX + "acks.pending";

    private static final String SERVER_UI_PATH = "/device/hp/futuresmart/ui";
    private static final String ACCOUNT_SELECTION_PATH = SERVER_UI_PATH + "/select-account";
    private static final String PRINT_RELEASE_PATH = SERVER_UI_PATH + "/print-release";

    /**
     * Fixed UUIDs identify the two buttons, so registering again targets the same button and the
     * release button can be unregistered by its string form.
     */
    protected static final UUID ACCOUNT_SELECTION_UUID = UUID.fromString("1cd1b160-aa22-11e1-afa6-0800200c9a66");
    protected static final UUID PRINT_RELEASE_UUID = UUID.fromString("30f5ca50-aa22-11e1-afa6-0800200c9a66");

    /**
     * Set by deviceConfigurationChanged, and by deviceRegistered when the IP changes; cleared at
     * the top of each outer pass. Both inner loops exit when it turns true, which forces a fresh
     * registration.
     */
    private volatile boolean _deviceConfigurationChanged;
    /**
     * Written by requestStop; once the inner loop ends, a true value triggers teardown of the
     * device registrations.
     */
    private volatile boolean _isBeingDeleted;

    /**
     * Written by deviceRegistered on another thread and copied once per pass into a local, so a
     * whole pass works with one address.
     */
    @CheckForNull
    private volatile String _ipAddress;
    /**
     * Set once in execute before the main loop and used both for the SoapOutbound callback address
     * and for the button URLs.
     */
    @CheckForNull
    private volatile String _serverNetAddress;
    /**
     * Refreshed from the device config inside the transaction at the start of every pass.
     */
    @CheckForNull
    private volatile String _deviceAdminUsername;
    @CheckForNull
    private volatile String _deviceAdminPassword;

    private void setDeviceConfig(String key, String value) {
        getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), key, value);
    }

    /**
     * Throws with the given message when the value is null, empty or whitespace only; unlike the
     * default variants it never writes a value.
     */
    private void verifyConfig(String keyName, String message) {
        String value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), keyName);
        if (StringUtils.isBlank(value)) {
            throw new ApplicationException(message);
        }
    }

    /**
     * Writes the default only when the stored value is blank; any existing value is kept without
     * checking it.
     */
    private void verifyConfigWithDefault(String keyName, String defaultValue) {
        String value = getDeviceConfig(keyName);
        if (StringUtils.isBlank(value)) {
            setDeviceConfig(keyName, defaultValue);
        }
    }

    /**
     * A blank value is replaced by the default, which is stored before parsing. For example, a
     * blank ping period becomes "30", parses to 30 and passes [1, 3600]; "0" fails the range check
     * and "abc" fails with a format error.
     */
    private void verifyConfigWithDefault(String keyName, int minimum, int maximum, int defaultValue) {
        String valueText = getDeviceConfig(keyName);
        if (StringUtils.isBlank(valueText)) {
            valueText = String.valueOf(defaultValue);
            setDeviceConfig(keyName, valueText);
        }

        int value;
        try {
            value = Integer.valueOf(valueText);
        } catch (NumberFormatException ex) {
            throw new ApplicationException(format("config-number-format", keyName));
        }

        if (value < minimum || value > maximum) {
            throw new ApplicationException(format("config-number-range", keyName, String.valueOf(minimum),
                                                  String.valueOf(maximum)));
        }
    }

    private String getDeviceConfig(String key) {
        return getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), key);
    }

    /**
     * No guard on parsing: this relies on readAndVerifyConfiguration having stored a valid number,
     * and a blank or non-numeric value throws NumberFormatException.
     */
    private int getIntegerDeviceConfig(String key) {
        return Integer.valueOf(getDeviceConfig(key));
    }

    /**
     * Only the exact string "Y" counts as true; "y", "yes" or null give false.
     */
    private boolean getBooleanDeviceConfig(String key) {
        return StringUtils.equals(getDeviceConfig(key), "Y");
    }

    @Override
    protected void execute() {
        // Null means "not read yet". Because the read passes "" as its default, a successful read
        // with no setting yields a blank value and still ends the retry loop.
        String serverNetAddress = null;

        // Retry until the server config can be read
        while (serverNetAddress == null && !isStopRequested()) {
            try {
                serverNetAddress = getDeviceIntegrationAPI().getServerConfig("system.network-address", "");
            } catch (RuntimeException re) {
                logger.error("Unable to retrieve config, waiting before retrying. Error: " + re.getMessage(), re);
                // This wait is not wrapped, so a stop requested here can leave execute through
                // ExtDeviceStopRequestedException.
                sleep(TimeUnit.SECONDS.toMillis(15));
            }
        }

        // The device needs the network address at which this server is
        // visible. If none is configured, use this host's IP address.
        if (StringUtils.isBlank(serverNetAddress)) {
            serverNetAddress = NetworkUtils.getIpAddress();
            logger.debug("Using system network address: " + serverNetAddress);
        }
        _serverNetAddress = serverNetAddress;

        while (!isStopRequested()) {
            try {
                // Cleared before the config is read, so a change signalled during this pass sets
                // it again and ends the inner loops.
                _deviceConfigurationChanged = false;
                String ipAddress = _ipAddress;

                // Set from inside the transaction callback, so held in
                // AtomicLongs.
                final AtomicLong pingPeriod = new AtomicLong();
                final AtomicLong errorPeriod = new AtomicLong();

                // Periods are converted from seconds to milliseconds, e.g. 30 becomes 30000; the
                // 1000L factor keeps the product in long arithmetic.
                getTransactionHelper().runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        _deviceAdminUsername = getDeviceConfig(CONFIG_ADMIN_USERNAME);
                        _deviceAdminPassword = getDeviceConfig(CONFIG_ADMIN_PASSWORD);
                        pingPeriod.set(getIntegerDeviceConfig(CONFIG_PING_PERIOD_SECS) * 1000L);
                        errorPeriod.set(getIntegerDeviceConfig(CONFIG_ERROR_PERIOD_SECS) * 1000L);
                    }
                });

                try {
                    // Until deviceRegistered supplies an address, each pass ends here: status
                    // offline, a wait of the error period, then a retry.
                    if (StringUtils.isBlank(ipAddress)) {
                        throw new SetupException("device-ip-not-registered");
                    }
                    final SoapOutbound device = new SoapOutbound(ipAddress, _deviceAdminUsername, _deviceAdminPassword,
                                                                 _serverNetAddress, String.valueOf(getDeviceId()));

                    // Merges two status sources: internal text set by this loop and external text
                    // reported by HPServiceManager through the callback. Synchronized so
                    // concurrent updates do not interleave. For example, "Online" and "Busy" are
                    // posted as "Online (Busy)"; an empty external status posts just the internal
                    // text.
                    class DeviceStatus implements HPServiceManager.StatusCallback {
                        private String _internalStatus = "";
                        private String _externalStatus = "";
                        private boolean _inUse;

                        private synchronized void updateInternal(String status) {
                            _internalStatus = StringUtils.trimToEmpty(status);
                            update();
                        }

                        @Override
                        public synchronized void updateExternalStatus(String status, boolean inUse) {
                            _externalStatus = StringUtils.trimToEmpty(status);
                            _inUse = inUse;
                            update();
                        }

                        /**
                         * Called only from the synchronized methods. It swallows exceptions so
                         * that a failed status report does not break the device loop.
                         */
                        private void update() {
                            try {
                                getDeviceIntegrationAPI().updateDeviceStatus(
                                        getDeviceId(),
                                        _inUse,
                                        _internalStatus + (StringUtils.isEmpty(_externalStatus) ? "" : " (" +
                                                           _externalStatus + ")"));
                            } catch (Exception ex) {
                                logger.error("error updating device status: " + ex.getMessage(), ex);
                            }
                        }
                    }
                    final DeviceStatus deviceStatus = new DeviceStatus();

                    logger.debug("registering device " + getDeviceName() + "/" + getDeviceId());
                    HPServiceManager deviceManager = (HPServiceManager) getDeviceIntegrationAPI()
                                                            .getService("hpServiceManager");
                    // Registers the SoapOutbound with the service manager under the device id;
                    // teardown later removes it by the same id.
                    deviceManager.newService(device, getDeviceId(), getDeviceName(), deviceStatus);

                    deviceStatus.updateInternal(getMessage("status-setting-up") + " ...");
                    // Setup order: the quota service is registered with the inbound SSL flag, then
                    // the quota agent and job accounting are each cleared before being registered,
                    // then the accounting level is set, and finally any error state is cleared.
                    device.registerQuotaService(
                                true,
                                getBooleanDeviceConfig(CONFIG_SOAP_INBOUND_USE_SSL)
                    );
                    device.clearQuotaAgent();
                    device.registerQuotaAgentService();
                    device.clearJobAccounting();
                    device.registerJobAccounting();
                    device.setJobAccountingLevel();
                    getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());
                    deviceStatus.updateInternal(getMessage("status-set-up-ok"));

                    // Each iteration registers the buttons again and checks job accounting. A
                    // ConnectionException stays within this loop as offline plus a ping-period
                    // wait, while a SetupException leaves to the outer handler.
                    while (!_deviceConfigurationChanged && !isStopRequested()) {
                        logger.debug("Confirm registration");
                        try {
                            deviceStatus.updateInternal(getMessage("status-confirming-registration") + " ...");
                            boolean setupConfirmed;
                            try {
                                logger.debug("Registering buttons on device " + getDeviceName() + "/" + getDeviceId());
                                Map<String, String> buttonParams = Maps.newLinkedHashMap();
                                buttonParams.put("deviceId", String.valueOf(getDeviceId()));

                                int httpPort = ServerConfig.getInstance().getServerPort();
                                device.registerButton(ACCOUNT_SELECTION_UUID,
                                                      getMessage("account-selection-title"),
                                                      getMessage("account-selection-description"),
                                                      HPExtDevice.class.getResource("account_icon.gif"),
                                                      "http://" + _serverNetAddress + ":" + httpPort
                                                      + ACCOUNT_SELECTION_PATH, buttonParams);

                                // The release button exists only while the device functions
                                // include RELEASE; otherwise it is unregistered, which removes a
                                // button left from earlier config.
                                if (getDeviceIntegrationAPI().getDeviceFunctions(getDeviceId()).contains(
                                            ExtDeviceFunction.RELEASE)) {
                                    device.registerButton(PRINT_RELEASE_UUID,
                                                          getMessage("print-release-title"),
                                                          getMessage("print-release-description"),
                                                          HPExtDevice.class.getResource("release_icon.gif"),
                                                          "http://" + _serverNetAddress + ":" + httpPort
                                                          + PRINT_RELEASE_PATH, buttonParams);
                                } else {
                                    device.unregisterButton(PRINT_RELEASE_UUID.toString());
                                }

                                setupConfirmed = device.hasJobAccounting();
                            } catch (SetupException ex) {
                                // A SetupException from button registration or the accounting
                                // check becomes a ConnectionException, so it is retried here as an
                                // offline state rather than restarting the whole setup.
                                throw new ConnectionException(ex);
                            }

                            if (setupConfirmed) {
                                try {
                                    // Before setup is marked complete, pending acknowledgements
                                    // are handled through the service manager's DeviceService for
                                    // this id; a failure becomes "pending-ack-fail", which the
                                    // outer handler reports as an error state.
                                    getHPServiceManager().withDevice(getDeviceId(), new HPServiceManager.DeviceWrapper() {
                                        @Override
                                        public void run(HPServiceManager.DeviceService device) throws ServiceException {
                                            try {
                                                device.handlePendingAcks();
                                            } catch (SetupException e) {
                                                throw new ServiceException("Failed to ACK a pending message");
                                            }
                                        }
                                    });
                                } catch (ServiceException ex) {
                                    throw new SetupException("pending-ack-fail");
                                }

                                setDeviceConfig(CONFIG_INITIAL_SETUP_COMPLETE, "Y");

                                // Here we have registered for job accounting
                                while (!_deviceConfigurationChanged && !isStopRequested()) {
                                    device.confirm();
                                    try {
                                        sleep(pingPeriod.get());
                                    } catch (ExtDeviceStopRequestedException ex) {
                                        // ignored
                                    }
                                }
                            } else {
                                // "not-set-up" is one of the messages the outer handler turns into
                                // a plain offline status.
                                throw new SetupException("not-set-up");
                            }
                        } catch (ConnectionException ex) {
                            deviceStatus.updateInternal(getMessage("status-offline"));
                            logger.debug("Waiting after connection error: " + ex.getMessage());
                            try {
                                sleep(pingPeriod.get());
                            } catch (ExtDeviceStopRequestedException ex2) {
                                // ignored
                            }
                        }
                    }

                    // Teardown runs only when the stop came with deletion. It mirrors setup: the
                    // quota service is registered with false, accounting and buttons are cleared,
                    // then the service entry is removed.
                    if (_isBeingDeleted) {
                        deviceStatus.updateInternal(getMessage("status-tearing-down") + " ...");
                        device.registerQuotaService(
                                false,
                                getBooleanDeviceConfig(CONFIG_SOAP_INBOUND_USE_SSL)
                        );
                        device.clearQuotaAgent();
                        device.clearJobAccounting();
                        device.clearButtons();
                        deviceStatus.updateInternal(getMessage("status-tear-down-ok"));
                        try {
                            deviceManager.removeService(getDeviceId());
                        } catch (SetupException ex) {
                            // Not expected, since the device was registered
                            // above.
                            throw new ApplicationException(ex);
                        }
                    }    

                } catch (SetupException e) {
                    // Dispatch is by exception message. Three transient cases only show offline
                    // without setting an error state, bad credentials and a failed acknowledgement
                    // set fixed error texts, and anything else is logged and stored as the error
                    // state.
                    if (StringUtils.equals("device-ip-not-registered", e.getMessage())
                        || StringUtils.equals("device-booting", e.getMessage())
                        || StringUtils.equals("not-set-up", e.getMessage())) {
                        getDeviceIntegrationAPI().updateDeviceStatus(
                            getDeviceId(), false, getMessage("status-offline"));
                    } else if (StringUtils.equals("admin-credentials-wrong", e.getMessage())) {
                        getDeviceIntegrationAPI().setDeviceErrorState(
                            getDeviceId(), "Could not authenticate to device. " +
                                    "Check the admin username and password.");
                    } else if (StringUtils.equals("pending-ack-fail", e.getMessage())) {
                        getDeviceIntegrationAPI().setDeviceErrorState(
                                getDeviceId(), "Device communication error during initialization " + 
                                "(pending ACK failed), restarting...");
                    } else {
                        logger.error(e.getMessage(), e);
                        getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), e);
                    }
                    try {
                        // Uses the error period read at the start of this pass; a stop request
                        // during the wait is swallowed and the outer loop condition ends the loop.
                        sleep(errorPeriod.get());
                    } catch (ExtDeviceStopRequestedException ex) {
                        // ignored
                    }
                }
            } catch (RuntimeException re) {
                // Any RuntimeException, including a failed config read or an ApplicationException,
                // waits a fixed 15 seconds and restarts the pass from the config read.
                logger.error(re.getMessage() + ", waiting before retrying.", re);
                try {
                    sleep(TimeUnit.SECONDS.toMillis(15));
                } catch (ExtDeviceStopRequestedException ex) {
                    // ignored
                }
            }
        }
    }

    @Override
    public void requestStop(boolean isBeingDeleted) {
        // The flag is written before the sleep is interrupted, so the loop sees it when teardown
        // is decided.
        _isBeingDeleted = isBeingDeleted;
        interruptSleep();
    }

    @Override
    protected void readAndVerifyConfiguration() {
        // Both credentials are required; the ping period defaults to 30 seconds and the error
        // period to 10, each limited to 1 to 3600.
        verifyConfig(CONFIG_ADMIN_USERNAME, format("error-no-admin-credentials", getFullDeviceName()));
        verifyConfig(CONFIG_ADMIN_PASSWORD, format("error-no-admin-credentials", getFullDeviceName()));
        verifyConfigWithDefault(CONFIG_RESTRICTED_MULTIPLE_TXN, "N");
        verifyConfigWithDefault(CONFIG_PING_PERIOD_SECS, 1, 3600, 30);
        verifyConfigWithDefault(CONFIG_ERROR_PERIOD_SECS, 1, 3600, 10);
        verifyConfigWithDefault(CONFIG_ERROR_PERIOD_SECS, 1, 3600, 10);
        verifyConfigWithDefault(CONFIG_INITIAL_SETUP_COMPLETE, "N");
        verifyConfigWithDefault(CONFIG_SOAP_INBOUND_USE_SSL, "N");
    }

    @Override
    public void deviceConfigurationChanged() {
        // Validation comes before the flag is set, so an invalid change throws to the caller and
        // the running loop is not told to register again.
        readAndVerifyConfiguration(); // Throws if the configuration is invalid
        _deviceConfigurationChanged = true;
        interruptSleep();
    }

    @Override
    public void userLoggedIn(final String userName) {
        try {
            // Forwards the login to the device service for this id; a failure is only logged and
            // does not reach the caller.
            getHPServiceManager().withDevice(getDeviceId(), new HPServiceManager.DeviceWrapper() {
                @Override
                public void run(HPServiceManager.DeviceService device) throws ServiceException {
                    device.userLoggedIn(userName);
                }
            });
        } catch (ServiceException ex) {
            logger.warn("device login notification failed", ex);
        }
    }

    protected String getMessage(String key) {
        // Keyed by getClass(), the runtime class, rather than by HPExtDevice.
        return Messages.getString(getClass(), key);
    }

    protected String format(String key, String... args) {
        return Messages.getString(getClass(), key, args);
    }

    @Override
    public synchronized void deviceRegistered(String ipAddress) {
        // StringUtils.equals treats null safely, so the first address after null counts as a
        // change. Registering the same IP again only wakes the sleep and does not force a new
        // registration.
        boolean ipAddressChanged = !StringUtils.equals(_ipAddress, ipAddress);
        _ipAddress = ipAddress;
        if (ipAddressChanged) {
            // IP Address of device has changed
            _deviceConfigurationChanged = true;
        }
        interruptSleep();
    }

    protected HPServiceManager getHPServiceManager() {
        // Looked up by name from the integration API on every call rather than cached.
        return (HPServiceManager) getDeviceIntegrationAPI().getService("hpServiceManager");
    }

    protected TransactionHelper getTransactionHelper() {
        return (TransactionHelper) getDeviceIntegrationAPI().getService("transactionHelper");
    }

}
