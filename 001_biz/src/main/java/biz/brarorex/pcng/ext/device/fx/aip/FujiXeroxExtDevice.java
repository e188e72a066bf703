/*
 * Runs one device's integration with a network multifunction device over SOAP, as a Spring
 * prototype bean, so each device gets its own instance and fields. execute loops until a stop is
 * requested. Each pass reads configuration, builds a SoapOutbound client, installs custom
 * services, plugins and authentication settings through FujiXeroxInstallManager, then polls job
 * logs and turns completed jobs into past print events. A SHA-256 hash of the local UI options is
 * stored and compared, so a changed UI setting forces the services to be installed again.
 * requestStop and deviceConfigurationChanged run on other threads and reach the loop through
 * volatile flags and interruptSleep.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;
import biz.brarorex.pcng.ext.device.fx.LocalUIOptions;
import biz.brarorex.pcng.ext.device.fx.LogRetrievalState;
import biz.brarorex.pcng.ext.device.fx.SetupException;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.primitives.Doubles;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.DeployableExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.TransactionHelper;
import com.sun.xml.ws.api.pipe.TransportTubeFactory;
import com.sun.xml.ws.client.ClientTransportException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import jakarta.xml.ws.soap.SOAPFaultException;

import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a fresh instance on each lookup, so the volatile fields below
 * hold state for one device only.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@Component
@Scope(value = "prototype")
public class FujiXeroxExtDevice extends DeployableExtDevice {

	final static Logger logger = LoggerFactory.getLogger(FujiXeroxExtDevice.class);

    // This fully qualified class name is used twice: as the resource name that createDevice
    // intercepts, and as the file looked up beside SoapOutbound.
    private final static String JAX_WS_TRANSPORT_TUBE_FACTORY_NAME = TransportTubeFactory.class.getName();

    final static boolean EXCLUSIVE_SESSION_JOB_RESTRICTION = true;
    // Seconds execute waits after any setup or polling error before it starts a new pass; 120
    // becomes 120000 ms passed to sleep.
    private static final long ERROR_RETRY_DELAY_SECS = 120L;
    final static int EXCLUSIVE_SESSION_EXPIRY_SECS = 120;

    // The number of times we will try to get a lock/session on the printer before giving up
    protected volatile int _exclusiveSessionTriesSleep;
    protected volatile int _exclusiveSessionTries;

	// Vendor, model and generation are captured from the device at the start of each execute pass
	// and passed into LocalUIOptions. They stay null until the first connect.
	protected volatile String _deviceGeneration;

	// Host name and admin credentials are reloaded on every configuration read. Host name and user
	// must be non-blank or the read throws; the password may be blank.
	protected volatile String _adminPassword;

	protected volatile String _deviceVendor;

	protected volatile String _deviceModel;

	protected volatile String _adminUser;

	protected volatile String _hostName;

	// Force flags are passed as the force argument of the matching install manager calls, so each
	// step runs even when the stored state would skip it.
	protected volatile boolean _forceConfigureAuthMode;

	protected volatile boolean _forceUninstallPlugins;

	protected volatile boolean _forceInstallServices;

	protected volatile boolean _forceInstallPlugins;

	protected volatile boolean _printReleaseEnabled;

	protected volatile boolean _forceInstallReboot;

	// When false, execute tears down the installation and then idles until the configuration
	// changes.
	protected volatile boolean _integrationEnabled;

	protected volatile boolean _setAuthModeEnabled;

	// Set by requestStop; it decides whether stopping also uninstalls from the device.
	protected volatile boolean _isBeingDeleted;

	// Set by deviceConfigurationChanged on another thread and cleared at the start of each pass.
	// It ends both the setup loop and the polling loop, so the next pass starts with fresh
	// settings.
	protected volatile boolean _configUpdated;

	// Looked up by service name in readAndVerifyConfiguration; null until the first read.
	protected volatile PrintEventManager _printEventManager;

	protected volatile PrinterManager _printerManager;

	protected volatile FujiXeroxManager _fxManager;

	// Wall-clock millis of the last download or log-state reset. It starts at 0, so the first
	// remaining-time calculation is negative and polling begins at once.
	private long _lastJobDownloadTime;

	// A single holder, so the internal and external status parts are always merged before being
	// reported.
	private final DeviceStatus _deviceStatus = new DeviceStatus();

	/**
	 * This state is to drive updating the device "installation" when the local UI options change (e.g. custom URL changed)
	 */
	protected final AtomicReference<String> _configStateHash = new AtomicReference<String>();

	/**
	 *
	 * Returns device's vendor
	 */
	public String getDeviceVendor() {
		return _deviceVendor;
	}

	// Merges the handler's own status line with an external status and an in-use flag into one
	// device status text. Both update methods are synchronized, so the two parts and the flag are
	// reported together. A failed report is logged and swallowed, so it never aborts the caller.
	// Example: internal "Set up OK" plus external "Busy" is sent as "Set up OK (Busy)"; an empty
	// external part adds nothing.
	class DeviceStatus
	{
		@GuardedBy("this")
		private String _internalStatus = "";

		@GuardedBy("this")
		private String _externalStatus = "";

		@GuardedBy("this")
		private boolean _inUse;

		synchronized void updateInternal(String status) {
			// A null status is trimmed to empty, so the concatenation in update never prints
			// "null".
			_internalStatus = StringUtils.trimToEmpty(status);
			update();
		}

		public synchronized void updateExternalStatus(String status, boolean inUse) {
			_externalStatus = StringUtils.trimToEmpty(status);
			_inUse = inUse;
			update();
		}

		/**
		 * Runs while the DeviceStatus lock is held, because both synchronized updaters call it.
		 */
		private void update() {
			try {
				getDeviceAPI().updateDeviceStatus(getDeviceId(), _inUse, _internalStatus
						+ (StringUtils.isEmpty(_externalStatus) ? "" : " (" + _externalStatus + ")"));
			} catch (Exception ex) {
				logger.error("error updating device status: " + ex.getMessage(), ex);
			}
		}
	}

	// Exposed so other components can set the external part of the status.
	public DeviceStatus getDeviceStatus() {
		return _deviceStatus;
	}

	public String getHostName() {
		return _hostName;
	}

	public String getAdminUser() {
		return _adminUser;
	}

	public String getAdminPassword() {
		return _adminPassword;
	}

	public boolean isPrintReleaseEnabled() {
		return _printReleaseEnabled;
	}

	// Prefers the printer name that the printer manager holds for the same id. It falls back to
	// the device name when there is no printer or its name is null. The result is the device name
	// written into parsed job logs.
	private String getActiveDeviceName() {
		String name = null;
		Printer printer = _printerManager.getPrinterById(getDeviceId());
		if (printer != null)
			name = printer.getPrinterName();
		return MoreObjects.firstNonNull(name, getDeviceName());
	}

	//-------------------------------------------------------------------------
	// Main entrance upon Device launch
	// --------------------------------------------------------------------------
	@Override
	public void execute() {
		// Fetched once; its device type drives the vendor check and the UI URL path.
		ExtDeviceDefinition extDeviceDefinition = getDeviceDefinition();

		// almost infinite loop...
		while (isRunning()) {
			// A staged device waits here, reporting deployment status every five minutes, until it
			// is unstaged or stopped.
			if (shouldEnterStagingWait()) {
				logger.debug("Device is staged, sleeping ...");
				while (shouldRemainStaged()) {
					notifyDeploymentStatus();
					sleep((int) Duration.of(5, ChronoUnit.MINUTES).toMillis());
				}
				// A stop during staging leaves the loop at once and skips setup.
				if (isStopRequested())
					break;
				// else proceed to initialize the device
			}

			try {
				// Cleared before the configuration is read, so only changes notified after this
				// read end the pass.
				_configUpdated = false;
				// Throws when the host name or admin user is blank. The generic error branch below
				// catches this and retries after the delay.
				readAndVerifyConfiguration();

				// A new SOAP client is built on each pass, so new host or credential values take
				// effect on the next pass.
				final SoapOutbound device = createDevice();
				_deviceVendor = device.getDeviceInfo().getVendor();
				_deviceModel = device.getDeviceInfo().getName();
				_deviceGeneration = device.getProductInfo().getGenerationNumber();
				// Must follow the generation read, because the card timing defaults depend on it.
				setDeviceConfigDefaults(device);

				// The install manager is bound to this client for the whole pass and is reused for
				// teardown below.
				final FujiXeroxInstallManager installManager = new FujiXeroxInstallManager(this, device);
				try {
					// The inner loop runs setup again whenever periodicallyDownloadJobs returns
					// normally, which happens when the UI options hash changed. A configuration
					// update, disabled integration or a stop ends it.
					while (isRunning() && _integrationEnabled && !_configUpdated) {
						// Clears any earlier error before each setup attempt, so a stale error
						// does not outlive a successful setup.
						getDeviceAPI().clearDeviceErrorState(getDeviceId());

						logger.debug("Setup: {}, device type: {}", this, extDeviceDefinition.getDeviceType().getDisplayName());
						configureDevice(installManager, extDeviceDefinition.getDeviceType(), device);
						logger.debug("Setup complete: {}", this);
						// Called only after configureDevice has returned without throwing.
						completeSuccessfulSetup();

						// Device setup has succeeded.
						getDeviceAPI().clearDeviceErrorState(getDeviceId());
						_deviceStatus.updateInternal(getMessage("status-set-up-ok"));

					    try
					    {
							// Enter the main service loop; it re-downloads jobs periodically and checks for configuration changes.
							periodicallyDownloadJobs(device);
					    }
					    catch (SetupException jle)
					    {
					    	// Detect a probable authentication issue and include a hint in the new exception thrown
					    	String msg = StringUtils.trimToEmpty(jle.getMessage());
					    	// The hint is picked by matching text in the SetupException message. A
					    	// message containing HTTP_401 gets the credentials hint; any other
					    	// message is appended to the generic prefix.
					    	String newMsg = "Unable to download device job logs. " + msg;

					    	if (msg.contains("HTTP_401") ||
					    		msg.contains("Authentication required to access web resource"))
					    	{
					    		newMsg = "Unable to download device job logs, because authentication was denied. Please check the device admin username and password.";
					    	}

					    	// Wrapping the exception sends it to the generic branch below, where
					    	// the message becomes the device error state and the pass retries
					    	// after the delay.
					    	throw new ApplicationException(newMsg, jle);
					    }
				    }
				} catch (ExtDeviceStopRequestedException ex) {
					logger.info("Device stop requested: {}", getDeviceName());
				}

				// Teardown runs only when the device is being deleted or integration is off, not
				// on a plain stop.
				if (_isBeingDeleted || !_integrationEnabled) {
					logger.debug("Deleting: {}", this);
					_deviceStatus.updateInternal(getMessage("status-tearing-down") + " ...");
					unconfigureDevice(device, installManager);
					_deviceStatus.updateInternal(getMessage("status-tear-down-ok"));
				}

				if (!_integrationEnabled) {
					logger.debug("integration not enabled, sleeping ...");
					// With integration off, this checks once per second until the configuration
					// changes or a stop arrives. Interrupted sleeps are ignored and the flags are
					// checked again.
					while (!_configUpdated && !isStopRequested()) {
						try {
							sleep(1000L);
						} catch (ExtDeviceStopRequestedException ignore) {
						}
					}
				}
			} catch (ExtDeviceStopRequestedException ignore) {
			} catch (Throwable ex) {
				logger.error("Device in error: {}", ex.getMessage());
				try {
					// Known failure shapes get friendlier text. A transport error with an I/O root
					// cause names the host. Other transport errors include the root cause. A SOAP
					// fault from the exclusion endpoint means the device is in use. A CSV fault
					// with an illegal state means an authentication service is already present.
					// Any other error records the exception itself.
					String errMsg = null;
					// FIXME Would be better to check the root cause...
					if (ex.getCause() instanceof ClientTransportException) {
						Throwable rootCause = Throwables.getRootCause(ex);
						if (rootCause instanceof IOException)
							// more obvious for user to check server IP
							errMsg = getMessage("status-connection-error", _hostName);
						else
							errMsg = getMessage("status-communication-error", _hostName, rootCause.toString());
					} else if (ex.getCause() instanceof SOAPFaultException
							&& StringUtils.containsIgnoreCase(ex.getMessage(), "/ssm/Management/Exclusion")) {
						errMsg = getMessage("status-device-inuse");
					} else if (ex.getCause() instanceof SOAPFaultException
							&& StringUtils.containsIgnoreCase(ex.getMessage(), "/ssm/Management/Csv")
							&& StringUtils.containsIgnoreCase(ex.getMessage(), "Resource Illegal State")) {
						errMsg = getMessage("status-device-auth-service-already-present");
					} else {
						getDeviceAPI().setDeviceErrorState(getDeviceId(), ex);
						updateDeploymentErrorMessage(ex.getLocalizedMessage());
					}
					if (errMsg != null) {
						getDeviceAPI().setDeviceErrorState(getDeviceId(), errMsg);
						updateDeploymentErrorMessage(errMsg);
					}
				} catch (Exception e) {
					// A failure while reporting the error is only logged, so the retry delay below
					// still happens.
					logger.error("Error updating device status. " + e.getMessage(), e);
				}

				// The pass waits 120 seconds after an error. A stop cuts the wait short, and a
				// deleted device then gets no teardown because this pass never reached it.
				if (isRunning()) {
					logger.debug("waiting after error: {}s", ERROR_RETRY_DELAY_SECS);
					try {
						sleep(ERROR_RETRY_DELAY_SECS * 1000L);
					} catch (ExtDeviceStopRequestedException sre) {
						// Just stop waiting and drop through the loop.
						if (_isBeingDeleted) {
							logger.warn("Device '{}' deleted while in error state, no uninstall will be done on the device",
									getDeviceName());
						}
					}
				}
			}
		}

		// After the loop ends, a disabled device is marked as disabled.
		if (!isDeviceEnabled())
			_deviceStatus.updateInternal(getMessage("status-disabled"));
		logger.debug("Device '{}' exiting device handler: enabled={}, stopped={}, deleted={}, error={}",
				getDeviceName(), isDeviceEnabled(), isStopRequested(), _isBeingDeleted,
				getExtDeviceManager().getDeviceStatus(getDeviceId()).getErrorDescription());
	}

	boolean isRunning() {
		return !isStopRequested();
	}

	/*
	 * Gets a reference to Fuji Xerox device definition
	 */
	protected ExtDeviceDefinition getDeviceDefinition() {
		// Looked up by device id from the device manager on every call.
		return getExtDeviceManager().getExtDeviceDefinition(getDeviceId());
	}

	/**
	 * Creates device interface
	 */
	private SoapOutbound createDevice() throws Exception {
		// Use a class loader that serves a custom SPI configuration for the JAX-WS
		// TransportTubeFactory while the SOAP client is created.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// The supplier that builds SoapOutbound runs through runWithClassLoader with this wrapping
		// loader. Its getResources answers lookups for the transport tube factory service file
		// with the copy stored beside SoapOutbound.
		return FujiXeroxUtils.runWithClassLoader(new ClassLoader(cl) {
			@Override
			public Enumeration<URL> getResources(String name) throws IOException {
				// In development only, a lookup touching the JDK's internal JAX-WS package fails
				// fast. This flags a classpath that picks the built-in implementation instead of
				// the RI.
				if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment())
					Preconditions.checkArgument(!name.contains("com.sun.xml.internal.ws.api.pipe"),
							"Running with wrong JAX-WS version on the classpath: "
							+ "using built-in, JAX WS RI (Metro) required");

				// Any resource name ending in the factory class name, such as a META-INF/services
				// entry, gets exactly one URL: the file beside SoapOutbound. If that file is
				// missing, the lookup fails with IllegalStateException.
				if (StringUtils.endsWith(name, JAX_WS_TRANSPORT_TUBE_FACTORY_NAME)) {
					URL resource = SoapOutbound.class.getResource(JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
					Preconditions.checkState(resource != null, "Custom SPI configuration for JAX-WS not found: "
							+ JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
					return Collections.enumeration(Collections.singletonList(resource));
				}

				// All other resources come from the parent loader unchanged.
				return super.getResources(name);
			}

			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				// Class loading goes straight to the original loader; only resource lookup is
				// altered.
				return cl.loadClass(name);
			}
		}, () -> new SoapOutbound(getDeviceId(), getDeviceName(), _hostName, _adminUser, _adminPassword,
				_exclusiveSessionTries, _exclusiveSessionTriesSleep));
	}

	private void configureDevice(FujiXeroxInstallManager installManager, ExtDeviceType deviceType, SoapOutbound device) throws SetupException {
		// Brings the device to its required installed state, in this order: device checks,
		// prepareDevice, load the stored hash, install custom services, persist the hash, then
		// plugins if supported and settings if enabled. Each install step returns a reboot flag,
		// and the install manager combines them. A null combined result means nothing was
		// installed.
		_deviceStatus.updateInternal(getMessage("status-setting-up"));

		List<PluginInformation> plugins = device.listPlugins();
		// A null plugin list marks a device without plugin management; an empty list still counts
		// as supported.
		boolean pluginManagementSupported = (plugins != null);

		checkDevice(deviceType, device, pluginManagementSupported);
		// The listing calls below contact the device only when debug logging is on.
		if (logger.isDebugEnabled()) {
			if (pluginManagementSupported) {
				for (PluginInformation plugin : plugins) {
					logger.debug("Found plugin: {}", FujiXeroxConstants.APIUtils.toString(plugin));
				}
			}
			for (ListCsvFolderResponse.Folder folder : device.listCsvFolder(null)) {
				logger.debug("Found custom service folder: {} ({})", folder.getName(), folder.getState());
			}
			for (ListCsvResponse.Service service : device.listCsv(null)) {
				logger.debug("Found custom service: {}", FujiXeroxConstants.APIUtils.toString(service));
			}
		}

		// Read the service version
		installManager.prepareDevice(device, false);
		// Loads the persisted hash, so the next comparison is against the last installed state
		// rather than an in-memory value from polling.
		initWithLastKnownConfig(); // initialise config state as installManager updates the persistent state

		// Configure the CSV service and app
		boolean force = requireUpdateConfigState() || _forceInstallServices;
		// The requireUpdateConfigState call just above also stores the new hash, so it must come
		// after initWithLastKnownConfig and before the hash is persisted. Example: a stored hash
		// that differs from the current UI options gives force true, and the custom services are
		// installed again.
		logger.debug("Config service state hash: {}, forceInstall: {}", _configStateHash.get(), force);
		List<Boolean> rebootStatus = Lists.newArrayList();
		rebootStatus.add(installManager.installCustomServices(device, force));
		// The new hash is persisted only after installCustomServices returns. If that call throws,
		// the old hash stays stored and the next pass forces the install again.
		updateWithCurrentConfigState(); // update as installManager updates the persistent state

		// Configure and start plugins, if plugins are supported
		if (pluginManagementSupported)
			rebootStatus.add(installManager.installPlugins(device, _forceInstallPlugins));
		else
			logger.debug("Plugin management not supported on: {}", getDeviceName());

		// Configure settings, if enabled
		if (_setAuthModeEnabled)
			rebootStatus.add(installManager.configureSettings(device, _forceConfigureAuthMode));

		// Handle a reboot, if one of the install operations requested it
		Boolean rebootRequired = installManager.combinedStatus(rebootStatus.toArray(new Boolean[rebootStatus.size()]));
		logger.debug("Device configuration completed: " + "installPerformed={}, rebootRequired={}", (rebootRequired != null),
				MoreObjects.firstNonNull(rebootRequired, Boolean.FALSE));

		// Example: the steps report false, but force-install-reboot is Y, so a reboot is
		// requested. A null combined result means no reboot at all, even when forced.
		if (rebootRequired != null && (rebootRequired || _forceInstallReboot)) {
			logger.info("Reboot of device {}: {}", rebootRequired ? "required" : "requested", getDeviceName());
			// Plugin ids are passed to rebootAndWait; an empty list is used when plugin management
			// is absent.
			List<String> pluginIds = pluginManagementSupported ? device.getInstalledPluginIds() : Collections.emptyList();
			installManager.rebootAndWait(pluginIds, true);

			// Settings are applied again after the reboot. A TRUE result means they changed on the
			// device, so it reboots a second time.
			if (_setAuthModeEnabled && Boolean.TRUE.equals(installManager.configureSettings(device, _forceConfigureAuthMode))) {
				logger.debug("Configuration on device {} had to be updated one more time, rebooting again...", getDeviceName());
				installManager.rebootAndWait(pluginIds, true);
			}
		}
	}

	/**
	 * Updates the device config state persistent store with the current config state stored locally.
	 */
	protected void updateWithCurrentConfigState() {
		// Writes the in-memory hash to the config-state key; the counterpart of
		// initWithLastKnownConfig.
		setDeviceConfig("ext-device.fuji_xerox_aip.device-config-state", _configStateHash.get());
	}


	/**
	 * Initialises the local config state with the last persistently stored config state.
	 */
	protected void initWithLastKnownConfig() {
		// If the stored value is null, the next requireUpdateConfigState call reports a change,
		// because a computed hash never equals null.
		_configStateHash.set(getDeviceConfig("ext-device.fuji_xerox_aip.device-config-state"));
	}

	private void checkDevice(ExtDeviceType deviceType, SoapOutbound device, boolean pluginManagementSupported)
			throws SetupException {
		// Check that we're pointing at a supported device.
		checkDeviceVendor(deviceType, device);
		// The generation floor of 9.0 applies only outside development; missing plugin support is
		// only logged. Example: generation 8.5 in production throws a SetupException naming the
		// model.
		logger.debug("Checking device '{}' is compatibile...", getDeviceName());
		Double generationNumber = device.getProductInfo().getDeviceGenerationNumber();
		logger.debug("Detected device: {} - {}, DMP/Generation: {}", device.getDeviceInfo().getVendor(),
				device.getDeviceInfo().getName(), generationNumber);
		if (Doubles.compare(generationNumber, 9.0d) < 0 && !ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
			logger.error("Cannot setup on device '{}' - minimum supported device generation (DMP) is {}",
					getDeviceName(), 9.0d);
			throw new SetupException(
					"Device is not supported: '" + device.getDeviceInfo().getName() + "' - minimum generation is: 9.0");
		}

		// Check device for plugin management support
		if (!pluginManagementSupported && !ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
			// TODO flag up a problem here - setup the error status properly
			logger.error("Device '{}'- no plugin management support.", getDeviceName());
		}
	}

	private void unconfigureDevice(final SoapOutbound device, FujiXeroxInstallManager installManager) {
		// Reverses setup in this order: authentication mode off, custom services removed, then
		// plugins. Each step catches its own SetupException, so one failure does not stop the
		// rest. Reboot flags from the first two steps are combined. When plugins are managed, the
		// plugin uninstall handles the reboot; otherwise a reboot happens here only if it is
		// required.
		List<Boolean> rebootStatus = Lists.newArrayList();

		// Disable authentication mode on the device, if enabled
		try {
			if (_setAuthModeEnabled)
				rebootStatus.add(device.setAuthenticationMode(false));
		} catch (SetupException e) {
			logger.error("Failed to reset device configuration: {}", device, e);
		}

		try {
			rebootStatus.add(installManager.uninstallCustomServices(device));
		} catch (SetupException e) {
			logger.error("Failed to unregister custom services: {}", device, e);
		}

		// Handle a reboot, if one of the uninstall operations requested it
		Boolean rebootRequired = installManager.combinedStatus(rebootStatus.toArray(new Boolean[rebootStatus.size()]));
		// A null combined status, meaning no step reported, counts as no reboot.
		rebootRequired = MoreObjects.firstNonNull(rebootRequired, Boolean.FALSE);
		logger.debug("Device un-configuration completed: rebootRequired={}", rebootRequired);

		try {
			if (installManager.isPluginManagementSupported())
				// uninstallPlugins will always handle reboot (if force or required by plugin removal)
				installManager.uninstallPlugins(device, _forceUninstallPlugins);
			else if (rebootRequired)
				installManager.rebootAndWait(null, false);
		} catch (SetupException e) {
			logger.error("Failed to uninstall plugins: {}", device, e);
		}
	}

	private static void checkDeviceVendor(ExtDeviceType deviceType, SoapOutbound device) throws SetupException {
		boolean valid = true;
		// Whitespace is removed before comparing, so a vendor reported with spaces still matches.
		// Device types other than the two checked skip the vendor check.
		String vendor = StringUtils.deleteWhitespace(device.getDeviceInfo().getVendor());
		logger.debug("Checking device '{}' matches device type '{}'...", device.getDeviceName(), vendor);
		if (deviceType.getType().equals("EXT_DELL"))
			valid = "DELL".equalsIgnoreCase(vendor);
		else if (deviceType.getType().equals("EXT_FUJI_XEROX_AIP"))
			valid = "FUJIXEROX".equalsIgnoreCase(vendor);
		if (!valid)
			throw new SetupException(
					"Unsupported device vendor for this device type: " + device.getDeviceInfo().getVendor());
	}

	/*
	 * Builds the URL of the device UI served by this server, using HTTPS when an SSL port is configured.
	 */
	protected URL getDeviceURL(final ExtDeviceType deviceType) {
		String serverNetAddress = getDeviceAPI().getServerNetworkAddress();
		// Without a known server address this throws IllegalStateException.
		Preconditions.checkState(!Strings.isNullOrEmpty(serverNetAddress), "Server network address unavailable");
		ServerConfig serverConfig = ServerConfig.getInstance();
		// HTTPS is used whenever the SSL port is above zero. Example: SSL port 9192 gives https on
		// 9192; SSL port 0 gives http on the plain server port. Device 42 of the fx type gets the
		// path /device/fx/ui/42.
		boolean useHTTPS = serverConfig.getServerSslPort() > 0;
		int serverPort = useHTTPS ? serverConfig.getServerSslPort() : serverConfig.getServerPort();
		String baseURL = String.format("/device/%s/ui/%d", "EXT_DELL".equals(deviceType.getType()) ? "dell" : "fx",
				getDeviceId());

		try {
			return FujiXeroxUtils.getURI(useHTTPS ? "https" : "http", serverNetAddress, serverPort, baseURL).toURL();
		} catch (MalformedURLException e) {
			// MalformedURLException is rethrown unchecked.
			throw new ApplicationException(e);
		}
	}

	protected LocalUIOptions getLocalUIOptions(final long deviceId) {
		// Reads, in one transaction, the options the on-device UI is set up with. The URL is the
		// server's own device UI URL unless force-device-url holds something other than DEFAULT
		// (case ignored). Card login comes from the authentication options; the rest comes from
		// device config with the defaults shown.
		return (LocalUIOptions) getTransactionHelper().runInTransaction((TransactionHelper.InTxnRunnable) () -> {

			AuthenticationOptions authOpts = getDeviceAPI().getAuthenticationOptions(deviceId);
			String url = getDeviceConfig("ext-device.fuji_xerox_aip.ui.force-device-url", "DEFAULT");
			LocalUIOptions options = new LocalUIOptions(_deviceVendor, _deviceModel, _deviceGeneration,
					"DEFAULT".equalsIgnoreCase(url) ? getDeviceURL(getDeviceDefinition().getDeviceType()).toExternalForm()
							: url,
					authOpts.isAllowLoginByCard(),
					getDeviceConfig("ext-device.fuji_xerox_aip.plugin.card-hold-time-millis", Integer.valueOf(1000)),
					getDeviceConfig("ext-device.fuji_xerox_aip.ui.console-enabled", Boolean.FALSE),
					getDeviceConfig("ext-device.fuji_xerox_aip.ui.debug-enabled", Boolean.FALSE),
					getDeviceConfig("ext-device.fuji_xerox_aip.ui.lock-input", Boolean.FALSE),
					getDeviceConfig("ext-device.fuji_xerox_aip.ui.statusbar-enabled", Boolean.FALSE),
					getDeviceConfig("ext-device.fuji_xerox_aip.ui.toolbar-enabled", Boolean.FALSE),
					getDeviceConfig("ext-device.fuji_xerox_aip.ui.initial-screen", "DEFAULT"),
					getDeviceConfig("ext-device.fuji_xerox_aip.ui.connection-check-timeout-millis", Integer.valueOf(5000)));
			logger.debug("Retrieved local UI options: {}", options);
			return options;
		});
	}

	/**
	 * Set the device status to wait for the user to login.
	 */
	private void setIdleStatus() {
		// Reported after each download pass, with in-use false.
		getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Waiting for user to login.");
	}

	/**
	 * Stop the device.
	 */
	@Override
	public void requestStop(boolean isBeingDeleted) {
		// The flag is set before the wake-up, so the woken loop already knows whether to tear
		// down.
		_isBeingDeleted = isBeingDeleted;
		interruptSleep();
	}

	/**
	 * Update the device configuration.
	 */
	@Override
	public void deviceConfigurationChanged() {
		// Reads the configuration on the caller's thread first. If the read throws, the flag stays
		// unset and the loop is not woken.
		readAndVerifyConfiguration();
		_configUpdated = true;

		// Wake the device loop so it can reconfigure.
		interruptSleep();
	}

	public void readAndVerifyConfiguration() {
		// Resolves the services by name, then loads host name, admin credentials and the
		// print-release flag in a transaction, and seeds defaults for the advanced settings there
		// too.
		_printerManager = (PrinterManager) getDeviceAPI().getService("printerManager");
		_printEventManager = (PrintEventManager) getDeviceAPI().getService("printEventManager");
		_fxManager = (FujiXeroxManager) getDeviceAPI().getService("fujiXeroxManager");
		// Fails fast with NullPointerException when the fujiXeroxManager service is absent.
		Preconditions.checkNotNull(_fxManager, "fujiXeroxManager could not be found");

		// Read the host name, admin credentials and advanced configuration within a transaction
		TransactionHelper txnHelper = (TransactionHelper) getDeviceAPI().getService("transactionHelper");
		txnHelper.runInTransaction((Runnable) () -> {
			_hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
			if (StringUtils.isBlank(_hostName)) {
				throw new ApplicationException("Device '" + getFullDeviceName() + "' hostname not specified. ");
			}

			_adminUser = getDeviceAPI().getDeviceConfig(getDeviceId(),
					"ext-device.admin.username");
			if (StringUtils.isBlank(_adminUser)) {
				throw new ApplicationException(
						"Device '" + getFullDeviceName() + "' admin username not specified. ");
			}

			_adminPassword = getDeviceAPI().getDeviceConfig(getDeviceId(),
					"ext-device.admin.password");
			_printReleaseEnabled = getDeviceAPI().isPrintReleaseEnabled(getDeviceId());

			// Runs inside the same transaction, so a blank-value default is written alongside the
			// credential reads.
			readAndVerifyAdvancedConfiguration();
		});

	}

	/**
	 * Reads the advanced configuration.
	 */
	protected void readAndVerifyAdvancedConfiguration() {

		// Integration
		_integrationEnabled = readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.integration.enabled", "Y");

		// Installation
		_forceInstallServices = readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.force-install-services", "N");
		// Every key here is read, and written with its default when blank. After one pass, each
		// listed key holds a stored value. Only some results are kept in fields; the rest just
		// seed defaults for other readers. A boolean is true only for Y, in any case.
		_forceInstallPlugins = readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.force-install-plugins", "N");
		_forceInstallReboot = readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.force-install-reboot", "N");
		_forceUninstallPlugins = readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.force-uninstall-plugins", "Y");

		// Authentication Configuration
		_forceConfigureAuthMode = readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.force-configure-authentication", "N");
		_setAuthModeEnabled = readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.set-authentication-mode-enabled", "Y");
		// Integer.valueOf parses these, so a non-numeric stored value throws NumberFormatException
		// out of the configuration read.
		_exclusiveSessionTries = readAndVerifyConfigurationItemInt("ext-device.fuji_xerox_aip.force-device-login-tries", 10);
		_exclusiveSessionTriesSleep = readAndVerifyConfigurationItemInt(
				"ext-device.fuji_xerox_aip.force-device-login-tries-sleep-secs", 5);

		// Locale
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.locale", "DEFAULT");

		// Release queue
		readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.release.show-cost", "Y");
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.release.list-format", "DEFAULT");

		// Login page display
		readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.login.show-release", "Y");
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.accounts.initial-tab", "DEFAULT");

		// Services
		readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.email.personalized-sender", "Y");
		readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.home-directory.personalized", "Y");

		// Local UI
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.ui.initial-screen", "DEFAULT");
		readAndVerifyConfigurationItemInt("ext-device.fuji_xerox_aip.ui.connection-check-timeout-millis", 5000);
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.ui.header-color", "DEFAULT");
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.ui.header-text-color", "DEFAULT");

		// Plugin
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.plugin.log-syslog-server", "DEFAULT");
		readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.plugin.inbound-connections", "N");
		readAndVerifyConfigurationItemInt("ext-device.fuji_xerox_aip.plugin.log-app-server-frequency", 0);
		readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.plugin.log-file-enabled", "Y");
		readAndVerifyConfigurationItemInt("ext-device.fuji_xerox_aip.plugin.log-file-max-number", 10);

		// Login page extras
		readAndVerifyConfigurationItemInt("ext-device.fuji_xerox_aip.login.in-progress-time-millis", 5000);
		readAndVerifyConfigurationItemInt("ext-device.fuji_xerox_aip.login.card-hold-time-millis", 5000);

		// Default limit reference settings
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.limit-reference.paper-size",
				PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault()).getName());
		readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.limit-reference.duplex", "N");
		readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.login.job-limits", "Y");

		// Dev mode config settings - only if running in dev environment.
		if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
			// These keys feed getLocalUIOptions and are seeded only in development;
			// getLocalUIOptions passes its own defaults for them.
			readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.ui.console-enabled", "N");
			readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.ui.debug-enabled", "N");
			readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.ui.lock-input", "N");
			readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.ui.statusbar-enabled", "N");
			readAndVerifyConfigurationItemBool("ext-device.fuji_xerox_aip.ui.toolbar-enabled", "N");
			readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.ui.force-device-url", "DEFAULT");
		}
	}

	// Records the device generation and seeds card timing defaults from it, keeping any non-blank
	// stored value. Example: generation 9.x seeds hold 3000 ms and poll 100 ms; 10.0 or later
	// seeds 1000 and 50.
	protected void setDeviceConfigDefaults(SoapOutbound device) {
		// Store the device's DMP/generation and card timing defaults that depend on it
		Double generationNumber = device.getProductInfo().getDeviceGenerationNumber();
		readAndVerifyConfigurationItem("ext-device.fuji_xerox_aip.device-platform-generation",
				String.valueOf(generationNumber));

		readAndVerifyConfigurationItemInt("ext-device.fuji_xerox_aip.plugin.card-hold-time-millis",
				(generationNumber < 10.0d) ? 3000 : 1000);
		readAndVerifyConfigurationItemInt("ext-device.fuji_xerox_aip.plugin.card-poll-time-millis",
				(generationNumber < 10.0d) ? 100 : 50);
	}

	protected String readAndVerifyConfigurationItem(String configKey, String def) {
		// A null default is rejected up front. A null, empty or whitespace-only stored value is
		// replaced by the default, both in the return value and in storage.
		Preconditions.checkNotNull(def);
		String s = getDeviceConfig(configKey);
		if (StringUtils.isBlank(s)) {
			setDeviceConfig(configKey, def); // Make sure it is saved in the DB
			s = def;
		}
		return s;
	}

	protected Boolean readAndVerifyConfigurationItemBool(String configKey, String def) {
		String val = readAndVerifyConfigurationItem(configKey, def);
		// Anything other than Y, including N or a typo, reads as false.
		return "Y".equalsIgnoreCase(val);
	}

	protected Integer readAndVerifyConfigurationItemInt(String configKey, Integer def) {
		String val = readAndVerifyConfigurationItem(configKey, Integer.toString(def));
		// Example: default 5000 with nothing stored saves "5000" and returns 5000.
		return Integer.valueOf(val);
	}

	protected ExtDeviceManager getExtDeviceManager() {
		return (ExtDeviceManager) getDeviceAPI().getService("extDeviceManager");
	}

	private void periodicallyDownloadJobs(final SoapOutbound soapDevice) throws IOException, SetupException {
		// Each pass asks how long until the next download. When a download is due, it loads the
		// log position, checks for rollback, finishes jobs that were active, downloads new ones,
		// then reports idle. Sleeps last at most 20 seconds, so stops and configuration changes
		// are seen within that bound. Returns normally only on a stop or a reinitialisation;
		// device errors propagate to execute.
		LogRetrievalState lastState = null;

		while (!isStopRequested() && !isReinitialiseRequired()) {
			long millisRemainingUntilNextDownload = getMillisRemainingUntilNextDownload();

			if (millisRemainingUntilNextDownload <= 0) {
				logger.debug("Checking job logs for: {}", getFullDeviceName());

				LogRetrievalState state = loadJobState(soapDevice);
				// A null state means the position was just reset, so nothing is processed on this
				// pass.
				if (state != null) {
					checkLogState(lastState, state);
					checkAndProcessActiveJobs(soapDevice, state);
					downloadAndProcessNewJobs(soapDevice, state);
					lastState = state;
				}
				millisRemainingUntilNextDownload = getMillisRemainingUntilNextDownload();

				// idle status is only set AFTER process has completed.
				setIdleStatus();
			}

			// Sleep (timeout value cannot be negative)
			sleep(Math.min(20000L, Math.max(0, millisRemainingUntilNextDownload)));
		}
	}

	private void checkLogState(LogRetrievalState lastState, LogRetrievalState state) {
		// Detect log rollback
		if (lastState != null && lastState.getLastJobNoString() != null && state.getLastJobNoString() != null
				&& ((MoreObjects.firstNonNull(lastState.getLastJobNoInt(), 0) > MoreObjects.firstNonNull(state.getLastJobNoInt(), 0))
						|| (lastState.getLastLogNo() > state.getLastLogNo()))) {
			logger.warn("Log retrieval state rolled back! Old: {}, New: {}", lastState, state);
		}
	}

	private void checkAndProcessActiveJobs(SoapOutbound soapDevice, LogRetrievalState state) throws SetupException {
		// There may be previously non-completed jobs we need to parse the completed log for
		if (state.getActiveJobIds().size() > 0) {
			logger.debug("Checking if active jobs are completed. Jobs: {}", state.getActiveJobIds());
			// Iterates over a copy, because removeActiveJob changes the set during the loop.
			for (String jobId : Lists.newArrayList(state.getActiveJobIds())) {
				JobTracking.FujiXeroxJob job = soapDevice.getJob(jobId);
				if (job == null) {
					logger.debug("Active job ID: {} does not exist.  Removing from active list.", jobId);
					removeActiveJob(state, jobId);
				} else if (job.isCompleted() == false) {
					logger.debug("Active job ID: {} not yet completed, try later", jobId);
					// Do nothing.
				} else {
					try {
						logger.debug("Active job ID: {} is completed, process.", jobId);
						List<PastPrintEvent> logsToSave = job.parse(getActiveDeviceName());
						postProcessAndSave(logsToSave);
					} catch (Exception e) {
						logger.error("Failed to process previously active job with ID: {} - {}", jobId, e.getMessage(), e);
					} finally {
						removeActiveJob(state, jobId);
					}
				}
			}
		}
	}

	private void removeActiveJob(LogRetrievalState state, String jobId) {
		state.getActiveJobIds().remove(jobId);
		// State is saved after each removal, so a job already removed is not processed again if a
		// later step fails.
		state.saveState(this);
	}

	private void postProcessAndSave(List<PastPrintEvent> logs) {
		// Returns at once on an empty list. Otherwise each event passes these filters and matches
		// in turn, and a failure on one event is logged while the rest continue.
		if (logs.size() == 0) {
			return;
		}

		logger.debug("Saving {} job logs...", logs.size());
		for (PastPrintEvent log : logs) {
			logger.debug("Saving job log: {}", log);

			// Events without a user are skipped, since session matching compares user names.
			if (StringUtils.isBlank(log.getAssociatedUser())) {
				logger.debug("Log does not have a username, do not log: {}", log);
				continue;
			}

			// Only log if function enabled
			Set<ExtDeviceFunction> functions = getDeviceAPI().getDeviceFunctions(getDeviceId());
			if (!((log.getJobType().equals(PrintJobType.COPY) && functions.contains(ExtDeviceFunction.COPIER))
					|| (log.getJobType().equals(PrintJobType.SCAN) && functions.contains(ExtDeviceFunction.SCANNER))
					|| (log.getJobType().equals(PrintJobType.FAX) && functions.contains(ExtDeviceFunction.FAX)))) {
				logger.debug("Ignore job Id '{}', type '{}' due to device tracking functions: {}", log.getJobID(),
						log.getJobType(), functions);
				continue;
			}

			// getDeviceSession throws ApplicationException when no session exists or the device is
			// unlicensed. That ends the batch and propagates up.
			DeviceSession devSession = getDeviceSession();
			if (devSession == null)
				logger.debug("Cannot find device session for device Id: {}", getDeviceId());
			else {
				List<? extends DeviceSession.TxnWrapper> recentTxns = devSession.getRecentTxns();
				DeviceSession.TxnWrapper session = findClosestSession(log, recentTxns);
				if (session != null) {
					// Only a matched transaction with an account id changes the event: shared
					// account, invoice flag and comment. Any other event is saved as parsed.
					Long sharedAcctId = session.getAccountId();
					if (sharedAcctId != null) {
						logger.debug("Linking shared account to log.  Account Id: {}, invoiced: {}, comment: {}", sharedAcctId,
								session.isInvoiced(), session.getComment());
						log.setOverrideSharedAccountId(sharedAcctId);
						log.setInvoice(session.isInvoiced());
						log.setComment(session.getComment());
					}
				} else
					logger.debug("Unable to match job log to any device transaction: {}", log);
			}

			try {
				_printEventManager.processPastPrintEvent(log);
			} catch (Exception e) {
				logger.error("Error processing past FujiXerox print event: {}. {}", log, e.getMessage(), e);
			}
		}
	}

	// FIXME ML: better matching based on active job ID
	@Nullable
	private static DeviceSession.TxnWrapper findClosestSession(PastPrintEvent log, List<? extends DeviceSession.TxnWrapper> recentTxns) {
		// Gets the "closest" session (taking username into account) to assign to the job log.
		// 1st check is match within time register also match with user.
		for (DeviceSession.TxnWrapper txn : recentTxns) {
			// First pass: returns the first transaction for the same user, compared ignoring case,
			// whose device-time window contains the event. An end time of 0 or less means the
			// window is still open.
			if (log.getEventTime().getTime() >= txn.getStartDeviceTime()
					&& (txn.getEndDeviceTime() <= 0 || log.getEventTime().getTime() <= txn.getEndDeviceTime())
					&& txn.getUsername().equalsIgnoreCase(log.getAssociatedUser())) {
				logger.debug("Found perfect match for job: {}", txn);
				return txn;
			}
		}

		// 2nd check is match before found time register also match with user.
		DeviceSession.TxnWrapper closest = null;
		// Second pass: the last transaction in list order for that user that started no more than
		// 5 s after the event. Example: event at 100000 ms, open transaction starting at 103000 ms
		// fails the first pass but matches here, since 100000 >= 98000.
		for (DeviceSession.TxnWrapper txn : recentTxns) {
			if (txn.getUsername().equalsIgnoreCase(log.getAssociatedUser())
					&& log.getEventTime().getTime() >= txn.getStartDeviceTime() - 5000) {
				closest = txn;
			}
		}

		if (closest != null) {
			logger.debug("Found closest match for job: {}", closest);
		} else {
			logger.debug("No session match found for job for user: {} at: {} from sessions: {}", log.getAssociatedUser(),
					log.getEventTime(), recentTxns);
		}
		return closest;
	}

	private void downloadAndProcessNewJobs(SoapOutbound soapDevice, LogRetrievalState state) throws SetupException {
		// Asks for logs after the stored log and job numbers, parses the valid completed jobs (a
		// parse error on one job is logged and skipped) and saves them. It then adds the newly
		// active job ids and stores the new position. The position is saved only after processing,
		// so an exception before that retries the same range on the next pass.
		int jobsProcessed = 0;
		logger.debug("Request new logs - hostname: {}", _hostName);
		JobTracking.FujiXeroxJobLogList jobLogList = soapDevice.getJobLogList(state.getLastLogNo(), state.getLastJobNoString());
		logger.debug("New jobs response: {}", jobLogList);

		List<PastPrintEvent> completedJobs = Lists.newArrayListWithCapacity(jobLogList.getCompletedJobList().size());
		for (final JobTracking.FujiXeroxJob job : jobLogList.getCompletedJobList()) {
			if (job.isValid()) {
				try {
					final List<PastPrintEvent> ppes = job.parse(getActiveDeviceName());
					completedJobs.addAll(ppes);
				} catch (Exception e) {
					logger.error("Error processing log download. {} - Log: {}", e.getMessage(), job, e);
				}
			} else
				logger.debug("Skip invalid job: {}", job);
			// Counts every job returned, valid or not.
			jobsProcessed++;
		}

		// This can be done more efficiently (i.e. in a transaction)
		logger.debug("{} new jobs completed", completedJobs.size());
		postProcessAndSave(completedJobs);

		state.getActiveJobIds().addAll(jobLogList.getActiveJobIdList());
		logger.debug("Active job Ids: {}", state.getActiveJobIds());

		// The position moves to what the device reported, even past jobs that failed to parse.
		state.setLastJobLogPosition(jobLogList.getLastLogNo(), jobLogList.getLastJobNo());
		state.saveState(this);
		logger.debug("Downloaded and processed {} jobs.", jobsProcessed);
		// Recorded only when the whole download succeeded.
		_lastJobDownloadTime = System.currentTimeMillis();
	}

	/*
	 * Looks at recent user logins to determine the delay until the next download. After a login event, the job logs
	 * are polled more frequently.
	 */
	private long getMillisRemainingUntilNextDownload() {
		// Takes the latest transaction start time in the device session. Within 10 minutes of it,
		// polling runs every 30 s; otherwise every 5 minutes. The result is last download plus
		// period minus now, and a negative value means overdue. Example: login 2 minutes ago, now
		// 10 s after the last download, gives 30000 - 10000 = 20000 ms.
		final long RECENT_ACTIVITY_MILLIS = 600000L;
	    final long POLL_MILLIS_AFTER_LOGIN = 30000L;
	    final long POLL_MILLIS = 300000L;

		// Throws when no session exists, which ends polling with an error.
		DeviceSession deviceSession = getDeviceSession();
		long deviceLastUserActivity = 0;

		if (deviceSession != null) {
			long latest = deviceLastUserActivity;
			for (DeviceSession.TxnWrapper txnWrapper : deviceSession.getRecentTxns()) {
				if (txnWrapper.getStartSystemTime() > latest)
					latest = txnWrapper.getStartSystemTime();
			}
			deviceLastUserActivity = latest;
		}

		long downloadPeriodMillis = 0;

		if (deviceLastUserActivity + RECENT_ACTIVITY_MILLIS > System.currentTimeMillis()) {
			logger.debug("Recent login activity on device, download jobs faster - {}ms", POLL_MILLIS_AFTER_LOGIN);
			downloadPeriodMillis = Math.min(POLL_MILLIS_AFTER_LOGIN, POLL_MILLIS);
		} else
			downloadPeriodMillis = POLL_MILLIS;

		return _lastJobDownloadTime + downloadPeriodMillis - System.currentTimeMillis();
	}

	/**
	 * Flag indicating that we have another reason to reinitialise to main service loop.
	 */
	private boolean isReinitialiseRequired() {
		// Re-initialise if configuration has changed
		if (_configUpdated) {
			// Checked first, so a notified change ends polling without computing the hash.
			logger.debug("Device configuration changed for: {}", getFullDeviceName());
			return true;
		}

		// Re-initialise if computed configuration state has changed
		if (requireUpdateConfigState()) {
			// requireUpdateConfigState also replaces the in-memory hash. configureDevice then
			// reloads the persisted one, so the same change is found again there and forces the
			// service install.
			logger.debug("Device configuration state changed for: {}", getFullDeviceName());
			return true;
		}

		// Otherwise, don't re-initialise.
		return false;
	}

	/**
	 * Compares the stored state hash with the current state and returns true if setup is required, based on config
	 * change
	 */
	synchronized boolean requireUpdateConfigState() {
		// Computes the current hash, stores it, and reports whether it differs from the previous
		// value; a null previous value counts as a change. A second call with nothing changed in
		// between returns false. Each call reads the UI options in a transaction.
		String newState = computeDeviceConfigHash().toString();
		String oldState = _configStateHash.getAndSet(newState);
		boolean result = !newState.equals(oldState);

		if (result)
			logger.debug("Device reconfiguration required: oldState={}, newState={}", oldState, newState);

		return result;
	}

	/*
	 * Calculates hash code based on current local UI configuration state (e.g. custom URL). Given the same state,
	 * always produces the same hash.
	 */
	HashCode computeDeviceConfigHash() {
		LocalUIOptions options = getLocalUIOptions(getDeviceId());

		// Hashes URL, card login, console, debug, lock input, status bar, toolbar and initial
		// screen, in that fixed order. Card hold time and connection timeout are not hashed, so
		// changing them does not force a reinstall.
		return Hashing.sha256().newHasher()
				.putString(options.getUrl(), Charsets.UTF_8)
				.putBoolean(options.isCardEnabled())
				.putBoolean(options.isConsoleEnabled())
				.putBoolean(options.isDebugEnabled())
				.putBoolean(options.isLockInput())
				.putBoolean(options.isStatusBar())
				.putBoolean(options.isToolBar())
				.putString(options.getInitialScreen(), Charsets.UTF_8).hash();
	}

	@Nullable
	private LogRetrievalState loadJobState(SoapOutbound soapDevice) throws SetupException {
		// On the first download, or when the stored state belongs to another device, the position
		// is reset to the device's current log status and null is returned. History already on the
		// device is skipped rather than imported.
		LogRetrievalState state = LogRetrievalState.loadState(this);
		if (!state.hasDownloadedPreviously()) {
			// NEVER downloaded logs before -  prevents MFP device logs being downloaded from 0 when first installed.
			logger.debug("No previous download for device '{}', determine current device logs.", getDeviceName());
			JobTracking.FujiXeroxJobLogStatus logStatus = soapDevice.getJobLogStatus();
			LogRetrievalState.resetState(this, soapDevice, logStatus);
			// Counting from now pushes the first real download a full polling period later.
			_lastJobDownloadTime = System.currentTimeMillis();
			return null;
		} else if (!state.isSameDevice(soapDevice)) {
			// maybe the hardware has been replaced
			logger.debug("Stored state is for a device different to '{}', reset log state.", getDeviceName());
			JobTracking.FujiXeroxJobLogStatus logStatus = soapDevice.getJobLogStatus();
			LogRetrievalState.resetState(this, soapDevice, logStatus);
			_lastJobDownloadTime = System.currentTimeMillis();
			return null;
		} else
			return state;
	}

	DeviceSession getDeviceSession() {
		// Never returns null. A missing session throws ApplicationException with a licensing or
		// general message, and the config getters below pass that on to their callers.
		DeviceSession session = _fxManager.getDeviceSession(getDeviceId());
		if (session == null) {
			// Need to rather return a standard dto such that UI can display something clearer
			if (getDeviceAPI().isDeviceNotLicensed(getDeviceId())) {
				logger.error("Device '{}' is not licensed", getDeviceName());
				throw new ApplicationException(getMessage("status-device-not-licensed", getDeviceName()));
			} else {
				logger.error("Device '{}' session couldn't be created", getDeviceName());
				throw new ApplicationException(getMessage("status-device-error", getDeviceName()));
			}
		}
		return session;
	}

	// Every config read and write goes through this mapping, so an override renames all keys at
	// once.
	public String getDeviceConfigName(final String configKey) {
		// Return the configKey as is; derived types may resolve it differently.
		return configKey;
	}

	protected Boolean getDeviceConfig(final String key, final Boolean def) {
		// Reads go through the device session, while setDeviceConfig writes through the device
		// API.
		return getDeviceSession().getDeviceConfig(getDeviceConfigName(key), def);
	}

	protected Integer getDeviceConfig(final String key, final Integer def) {
		return getDeviceSession().getDeviceConfig(getDeviceConfigName(key), def);
	}

	protected String getDeviceConfig(final String key) {
		return getDeviceSession().getDeviceConfig(getDeviceConfigName(key), (String) null);
	}

	protected String getDeviceConfig(final String key, final String def) {
		return getDeviceSession().getDeviceConfig(getDeviceConfigName(key), def);
	}

	protected void setDeviceConfig(final String key, @Nullable final String value) {
		getDeviceAPI().setDeviceConfig(getDeviceId(), getDeviceConfigName(key), value);
	}

	protected static String getMessage(String key, String... args) {
		// Looks up the key in this class's message bundle with the given arguments.
		return Messages.getString(FujiXeroxExtDevice.class, key, args);
	}

	protected TransactionHelper getTransactionHelper() {
		// Looked up by service name on every call.
		return (TransactionHelper) this.getDeviceAPI().getService("transactionHelper");
	}
}
