/*
 * Runs a long-lived worker for one Toshiba device that it reaches over SOAP. On each pass the
 * worker logs in through the device manager and, each on its own interval, re-registers the
 * device, sets up roles, renews event subscriptions and pulls new job-log entries into the print
 * event system. Per-task timestamps decide what is due; resetting them to zero makes every task
 * due on the next pass, which happens after configuration changes and after any failure. Failures
 * are caught in the outer loop, reported as device error state, and retried after a fixed delay.
 * readAndVerifyConfiguration writes configuration defaults and fetches the manager and function
 * set that the worker and job-log processing rely on. A pending-download flag plus sleep
 * interruption lets other callers trigger an immediate job-log download.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManagerImpl;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.sun.xml.ws.client.ClientTransportException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;

import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * External Device for Toshiba devices which use the v2 SOAP interface.
 * 
 */
public class ToshibaV2ExtDevice extends ExtDevice {

	private final static Log logger = LogFactory.getLog(ToshibaV2ExtDevice.class);
	/**
	 * Appended to the server's address and port to form the URL given to the device for event
	 * subscriptions; see getAppServerURL.
	 */
	public static final String SOAP_PATH = "/device/toshiba/soap/";

	/**
	 * Only used as the default written to the "v2.port-num" setting when that setting is blank.
	 */
	private volatile int _devicePort = 49629; // default
	/**
	 * Functions configured for this device; registration passes them to the manager and
	 * trackingEventType filters job types by them.
	 */
	private volatile Set<ExtDeviceFunction> _functions;
	private volatile ToshibaDeviceManager _toshibaManager;

	private static final long ERROR_RETRY_DELAY_SECS = 60;
	/**
	 * Each "last...Time" field plus its interval decides when a task runs again; since the timers
	 * start at 0 and are reset to 0, every task is due on the first pass after a reset.
	 */
	private static final long POLL_PERIOD_MILLIS = 240000; // 4mins
	private static final long REGISTER_DEVICE_MILLIS = POLL_PERIOD_MILLIS; // 4mins
	private static final long DOWNLOAD_INTERVAL_MILLIS = 900000; // 15mins
	private static final long SUBSCRIPTION_INTERVAL_MILLIS = 3600000; // 60mins
	private static final long RBAC_INTERVAL_MILLIS = 43200000; // 12 hours

	private static final String CONNECT_RETRY_MSG =
			"Error occurred, retrying to connect.";


	/**
	 * Cached from the latest login so setDeviceConfig can pick its key prefix without asking the
	 * integration API.
	 */
	private volatile ExtDeviceType _cachedDeviceType;

	private long _lastSubscriptionTime = 0;
	private long _lastJobDownloadTime = 0;
	private long _lastRegisterDeviceTime = 0;
	private long _lastRBACTime = 0;
	/**
	 * Once set, it stays set for the life of this object, so only the first role import failure is
	 * raised as an error.
	 */
	private boolean _roleImportFailureHappened = false;

	@Override
	protected void execute() {

		// Lets a later successful registration clear the error state that a failed pass set.
		boolean inError = false; // true on last iteration
		ToshibaSoapOutbound soapOutbound = null;

		_toshibaManager.sleepForLogDownload(this, 0);

		while (!isStopRequested()) {

			try {
				// One pass per poll period while all goes well; any exception leaves this loop for
				// the handlers below, which set the error state and retry after a delay.
				while (!isStopRequested()) {

					// A fresh login for each pass; the finally block below logs it out whether or
					// not the pass succeeds.
					soapOutbound =
							_toshibaManager.getSoapOutbound(
									getDeviceId(), false);
					_cachedDeviceType = soapOutbound.getDeviceType();

					try {

						// Registration runs at most once per REGISTER_DEVICE_MILLIS (4 minutes)
						// and also records the device's current serial number.
						if (isTimeToRegisterDevice()) {
							
							// record serial number
							String serialNo = soapOutbound.getSerialNumber();
							setSerialNumber(serialNo);
							
							_toshibaManager.registerDevice(_cachedDeviceType, getDeviceId(),
									getDeviceName(), ToshibaDeviceManager.ToshibaDeviceVersion.V2,
									serialNo,
									_functions);

							getDeviceIntegrationAPI().updateDeviceStatusActivityTime(getDeviceId());

							if (inError) {

								// Clear the device's error message (if any),
								// because recent attempts to register/login
								// have been
								// successful again.
								getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());
								inError = false;
							}

							_lastRegisterDeviceTime = System.currentTimeMillis();
						}

						// Role setup runs every 12 hours; _lastRBACTime is set only when the
						// import succeeds, so after a failed import the roles are created and
						// imported again on the next pass.
						if (isTimeToSetRBAC()) {

							soapOutbound.createRoles();

							// give the device a moment after creating the roles before importing
							sleep(2000);

							try {
								soapOutbound.importRoleInfoFile();
								_lastRBACTime = System.currentTimeMillis();
							} catch (EBridgeServiceException e) {
								// Only the first import failure is treated as an error; later ones are just logged.
								if(!_roleImportFailureHappened) {
									_roleImportFailureHappened = true;
									// Rethrowing sends this pass to the EBridgeServiceException
									// handler, which sets the device error state and resets all
									// timers.
									throw e;
								} else {
									logger.error("Role import mapping failure: " + e);	
								}
							}
						}

						// Subscriptions are renewed hourly. Before each subscribe, existing
						// subscriptions are listed and cleaned up; a non-null address returned by
						// that step is reported as another server's subscription in the
						// application log.
						if (isTimeToSubscribe()) {

							String appServerURL = getAppServerURL();
	
							long deviceId = getDeviceId();
							Printer device = _toshibaManager.getPrinterManager().getPrinterById(deviceId);
							String printerName;
							// Falls back to a localized "unknown device" text with the id so the
							// warning can still name the printer.
							if (device == null) {
								printerName =
										Messages.getString(getClass(),
												"Toshibav2ExtDevice.unknown-device-id",
												new String[] { Long.toString(deviceId) });
							} else {
								printerName = device.getDisplayName();
							}
							logger.debug("Subscribing to tosh v2 soap inbound events");
							String otherServerAddr1;
							otherServerAddr1  = soapOutbound.dumpAndCleanupUserEventSubscriptions("before", appServerURL);
							if (otherServerAddr1 != null) {
								appLogOtherServerSubscription(printerName, otherServerAddr1);
							}
							soapOutbound.subscribeUserEvent(appServerURL);
							soapOutbound.dumpAndCleanupUserEventSubscriptions("after", null);
							
							String otherServerAddr2;
							otherServerAddr2 = soapOutbound.dumpAndCleanupWorkflowEventSubscriptions("before", appServerURL, true);
							// The second warning is skipped when it names the same address as the
							// first, so one server is not reported twice.
							if (otherServerAddr2 != null && !StringUtils.equals(otherServerAddr1, otherServerAddr2)) {
								appLogOtherServerSubscription(printerName, otherServerAddr2);
							}
							soapOutbound.subscribeWorkflowEvent(appServerURL);
							soapOutbound.dumpAndCleanupWorkflowEventSubscriptions("after", appServerURL, false);

							_lastSubscriptionTime = System.currentTimeMillis();
						}


						// The flag is cleared before downloading, not after, so a request that
						// arrives during the download keeps the flag set and is seen by the check
						// below.
						if (isTimeToDownloadJobs()) {
							resetDownloadLogsNow();
							downloadJobLogAndUpdateDB(soapOutbound);
							_lastJobDownloadTime = System.currentTimeMillis();
						}

					} finally {
						soapOutbound.logout();
						soapOutbound = null;
					}

					// if a download was requested again meanwhile, don't sleep before the next one
					if (isTimeToDownloadJobs()) {
						logger.debug("We triggered the logs download while doing the previous download so don't sleep");
					} else {
						_toshibaManager.sleepForLogDownload(this, POLL_PERIOD_MILLIS);
					}
				}

			} catch (ExtDeviceStopRequestedException stopException) {

				// This is a normal way to exit this try block.
				// ignore and let while-test end the loop correctly

			} catch (EBridgeServiceException e) {

				// Known SOAP error texts are replaced by admin-facing hints for the device error
				// state, while the log keeps the raw message.
				try {
					String message = e.getMessage();
					if (message.contains("Invalid user name") || message.contains("User does not have the rights")) {
						message = "Device's Administrator username and/or password are invalid.";
					} else if (message.contains("User is operating another service")) {
						message = "Issue configuring the copier. Will try again in " + ERROR_RETRY_DELAY_SECS + " seconds. If this persists, restart the device and reconfigure.";
					}
					logger.error("SOAP error: " + e.getMessage());
					inError = true;

					getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), message);
					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, CONNECT_RETRY_MSG);
				} catch (Exception statusException) {
					logger.error("Error updating device status. " + statusException.getMessage(), statusException);
				}

			} catch (ClientTransportException e) {

				// Timeouts and refused connections get admin-facing hints; other transport
				// messages are stored as they are.
				try {
					String message = e.getMessage();
					if (message.contains("Connection timed out")) {
						message = "Timed out connecting to device. Is the device offline or the IP address correct?";
					} else if (message.contains("Connection refused")) {
						message = "The device refused the connection. Check that the ODCA setting in TopAccess is correct.";
					}

					logger.error("Connection error: " + e.getMessage());
					inError = true;

					getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), message);
					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, CONNECT_RETRY_MSG);
				} catch (Exception statusException) {
					logger.error("Error updating device status. " + statusException.getMessage(), statusException);
				}

			} catch (Throwable e) {
				// Any other failure stores the throwable itself as the device error state.
				try {

					logger.error("Encountered error: " + e.getMessage(), e);
					inError = true;

					getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), e);
					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, CONNECT_RETRY_MSG);
				} catch (Exception statusException) {
					logger.error("Error updating device status. " + statusException.getMessage(), statusException);
				}
			} finally {
				// Resetting the timers after every exit from the inner loop makes every task due
				// again, so a retry starts with a full register, role, subscription and download
				// pass.
				resetTimers();
			}

			// Waits ERROR_RETRY_DELAY_SECS * 1000 = 60000 ms before retrying; skipped when
			// stopping so shutdown is not delayed.
			if (!isStopRequested()) {
				sleep(ERROR_RETRY_DELAY_SECS * 1000);
			}
		}
	}

	/**
	 * Builds a localized warning naming the other server's host and this printer and writes it to
	 * the application log for this device.
	 */
	private void appLogOtherServerSubscription(
			String printerName,
			String otherServerAddr) {

		String hostFromURL;
		try {
			hostFromURL = (new URL(otherServerAddr).getHost());
		} catch (MalformedURLException exception) {
			hostFromURL = Messages.getString(getClass(),
					"ToshibaV2ExtDevice.unknown-host-from-url",
					new String[] { otherServerAddr });
		}
		String msg =
				Messages.getString(getClass(),
						"ToshibaV2ExtDevice.detected-other-server-event-subscription",
						new String[] {
								hostFromURL,
								printerName == null ? "" : printerName });

		getDeviceIntegrationAPI().appLogWarn(getDeviceId(), msg);
	}

	private String getAppServerURL() {
		String serverNetAddress = getDeviceIntegrationAPI().getServerConfig("system.network-address", "");
		if (StringUtils.isBlank(serverNetAddress)) {
			// we autodetect it using our normal code
			serverNetAddress = NetworkUtils.getIpAddress();
			logger.debug("Using auto-detected system network address: " + serverNetAddress);
		} else {
			logger.debug("Using admin configured system network address: " + serverNetAddress);
		}
		String appServerURL =
				"http://" + serverNetAddress + ":"
						+ ServerConfig.getInstance().getServerPort()
						+ SOAP_PATH;
		return appServerURL;
	}

	/**
	 * readLogsOneOffIfNecessary compares this stored value with the serial the device reports, to
	 * detect a replaced device.
	 */
	public synchronized String getSerialNumber() {
		return getDeviceConfig("v2.serial-number");
	}

	public synchronized void setSerialNumber(String serialNumber) {
		logger.debug("Set persistent config serial number to " + serialNumber);
		setDeviceConfig("v2.serial-number", serialNumber);
	}

	@Override
	public void deviceConfigurationChanged() {
		// Re-reading the configuration also resets the timers, and waking the worker lets the new
		// settings apply on an immediate full pass rather than after the current sleep.
		readAndVerifyConfiguration();
		interruptSleep();
	}

	// Set when an immediate log download has been requested
	private volatile boolean _downloadNow = false;
	/**
	 * Batch size for job-log reads; batch n starts at entry 1 + 50*n, so batch 2 reads entries 101
	 * to 150.
	 */
	private static final int ENTRIES_PER_READ = 50;
	private boolean isDownloadLogsNow() {
		return _downloadNow;
	}

	private void resetDownloadLogsNow() {
		_downloadNow = false;
	}

	/**
	 * Writes under a prefix chosen by device type, "ext-device.oki." for EXT_TOSHIBA_OKI and
	 * "ext-device.toshiba." otherwise, so "v2.port-num" becomes for example
	 * "ext-device.toshiba.v2.port-num".
	 */
	private void setDeviceConfig(String name, String value) {

		final String configPrefix;
		// Before the first login the cached type is null, so the registered type is fetched from
		// the integration API.
		ExtDeviceType deviceType = _cachedDeviceType != null ? _cachedDeviceType : getDeviceIntegrationAPI()
				.getRegisteredDeviceType(getDeviceId());

		if (deviceType.getType().equals("EXT_TOSHIBA_OKI"))
		{
			configPrefix = "ext-device.oki.";
		}
		else
		{
			configPrefix = "ext-device.toshiba.";
		}

		getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), configPrefix + name, value);
	}

	private String getDeviceConfig(String name) {
		// Reads through the manager using the name without the prefix that setDeviceConfig adds.
		return _toshibaManager.getDeviceConfig(getDeviceId(), name);
	}



	// Sleeps until the next log download is due, or until interrupted
	public void sleepForLogDownload(long millis) {
		sleep(millis);
	}

	/**
	 * The flag is set before the interruption so the woken worker finds the download due through
	 * isTimeToDownloadJobs.
	 */
	public void interruptSleepForLogDownload() {
		_downloadNow = true;
		interruptSleep();
	}

	@Override
	protected void readAndVerifyConfiguration() {
		// Execute, requestStop and job tracking all use the manager and function set fetched here;
		// each setting below is written only when blank, so values an admin has set are kept.
		_toshibaManager =
				(ToshibaDeviceManager) getDeviceIntegrationAPI().getService("toshibaDeviceManager");

		_functions = getDeviceIntegrationAPI().getDeviceFunctions(getDeviceId());


		// Start configuration processing here.
		// Should ensure we have defaults set for *all* configuration settings.
		// Should also remember to write the default.
		String value;

		value = getDeviceConfig("v2.port-num");
		if (StringUtils.isBlank(value)) {
			setDeviceConfig("v2.port-num", Integer.toString(this._devicePort));
		}

		// Default the paper-size (for the printer quota), based on the locale for US or CA
		value = getDeviceConfig("limit-reference.paper-size");
		if (StringUtils.isBlank(value)) {
			// The locale picks the default: "en_US" lowercases to "en_us", which ends with "_us"
			// and gives Letter, while "de_DE" gives A4; the large-size default below follows the
			// same rule with Ledger and A3.
			String serverLocale =
					StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
			String limitPaperSize = "A4";

			if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
				// US and CA
				limitPaperSize = "Letter";
			}
			setDeviceConfig("limit-reference.paper-size", limitPaperSize);
		}
		
		// Default the paper-size (for the printer quota)
		value = getDeviceConfig("v2.limit-reference.quota.small-paper-size");
		if (StringUtils.isBlank(value)) {
			String serverLocale =
					StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
			String limitPaperSize = "A4";

			if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
				// US and CA
				limitPaperSize = "Letter";
			}
			setDeviceConfig("v2.limit-reference.quota.small-paper-size", limitPaperSize);
		}
		
		// Default the paper-size (for the printer quota)
		value = getDeviceConfig("v2.limit-reference.quota.large-paper-size");
		if (StringUtils.isBlank(value)) {
			String serverLocale =
					StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
			String limitPaperSize = "A3";

			if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
				// US and CA
				limitPaperSize = "Ledger";
			}
			setDeviceConfig("v2.limit-reference.quota.large-paper-size", limitPaperSize);
		}

		value = getDeviceConfig("v2.limit-reference.quota.duplex");
		if (StringUtils.isBlank(value)) {
			setDeviceConfig("v2.limit-reference.quota.duplex", "Y");
		}
		
		value = getDeviceConfig("limit-reference.duplex");
		if (StringUtils.isBlank(value)) {
			setDeviceConfig("limit-reference.duplex", "N");
		}

		value = getDeviceConfig("release-columns");
		if (StringUtils.isBlank(value)) {
			setDeviceConfig("release-columns", "DEFAULT");
		}

		value = getDeviceConfig("welcome-text");
		if (StringUtils.isBlank(value)) {
			setDeviceConfig("welcome-text", "DEFAULT");
		}

		value = getDeviceConfig("locale-override");
		if (StringUtils.isBlank(value)) {
			setDeviceConfig("locale-override", "DEFAULT");
		}

		value = getDeviceConfig("header-background-color");
		if (StringUtils.isBlank(value)) {
			setDeviceConfig("header-background-color", "DEFAULT");
		}

		value = getDeviceConfig("header-font-color");
		if (StringUtils.isBlank(value)) {
			setDeviceConfig("header-font-color", "DEFAULT");
		}

		value = getDeviceConfig("v2.zero-quota-logout");
		if(StringUtils.isBlank(value)) {
			setDeviceConfig("v2.zero-quota-logout", "N");
		}

		// Makes every task due on the worker's next pass.
		resetTimers();
	}

	private void resetTimers() {
		_lastSubscriptionTime = 0;
		_lastJobDownloadTime = 0;
		_lastRegisterDeviceTime = 0;
		_lastRBACTime = 0;
	}

	@Override
	public void requestStop(boolean isBeingDeleted) {

		// Delete ourselves from the device manager
		_toshibaManager.unregisterDevice(getDeviceId());

		if (isBeingDeleted) {
			// Unsubscribe from server events.
			try {
				ToshibaSoapOutbound soapOutbound;
				// A separate login for the unsubscribe calls, logged out in the finally block
				// below.
				soapOutbound = _toshibaManager.getSoapOutbound(getDeviceId(), false);

				try {
					String serverURL = getAppServerURL();
					soapOutbound.unsubscribeWorkflowEvent(serverURL);
					soapOutbound.unsubscribeUserEvent(serverURL);
				} finally {
					soapOutbound.logout();
				}
			} catch (Exception e) {
				// the device is being removed anyway, so a failed unsubscribe is only logged
				logger.debug("Failed to unsubscribe to Toshiba events: " + e);
			}
		}
	}

	private boolean isTimeToSubscribe() {
		// With _lastSubscriptionTime at 0 this is true at once; after a subscription at time t it
		// becomes true again only once the clock passes t + 3600000.
		return _lastSubscriptionTime + SUBSCRIPTION_INTERVAL_MILLIS < System.currentTimeMillis();
	}

	private boolean isTimeToDownloadJobs() {
		// An explicit request makes the download due regardless of the 15-minute interval.
		if (isDownloadLogsNow()) {
			return true;
		}
		return _lastJobDownloadTime + DOWNLOAD_INTERVAL_MILLIS < System.currentTimeMillis();
	}
	private boolean isTimeToRegisterDevice() {
		return _lastRegisterDeviceTime + REGISTER_DEVICE_MILLIS < System.currentTimeMillis();
	}
	private boolean isTimeToSetRBAC() {
		return _lastRBACTime + RBAC_INTERVAL_MILLIS < System.currentTimeMillis();
	}

	/*
	 * Resolves the shared account and invoice status of the past print event and processes it.
	 */
	private void savePastPrintEvent(
			ToshibaLogReader.ToshibaPastPrintEvent pastPrintEvent, String serverName,
			String printerName, ToshibaDeviceManager.ToshibaLoginSession session) {

		// Zero-page events are dropped before any lookup or processing.
		if (pastPrintEvent.getTotalPages() == 0) {
			logger.debug("Detected zero page job and ignoring it");
			return;
		}

		pastPrintEvent.setServerName(serverName);
		pastPrintEvent.setPrinterName(printerName);

		// Events are invoiced by default; only a resolved shared account can change that below.
		pastPrintEvent.setInvoice(true);

		Long sharedAcctId = null;

		String workflowId = pastPrintEvent.getWorkflowId();

		// prefer the workflow's details; otherwise fall back to the user's login session

		ToshibaDeviceManagerImpl.Workflow workflow = null;
		if (workflowId == null) {
			logger.debug("Null workflowid for pastPrintEvent: " + pastPrintEvent);
		} else {
			workflow = _toshibaManager.getWorkflow(getDeviceId(), workflowId);
		}

		if (workflow != null) {

			logger.debug("Using workflow " + workflow + " for workflow id: " + pastPrintEvent.getWorkflowId());
			// For a Guest-owned WSScan event, the workflow's user name replaces the associated
			// user.
			if (pastPrintEvent.getAssociatedUser().equalsIgnoreCase("Guest") && pastPrintEvent.isWSScan()) {
				logger.debug("Overriding guest and WSScan username with workflow username: " + workflow.getUserName());
				pastPrintEvent.setAssociatedUser(workflow.getUserName());
			}

			sharedAcctId = workflow.getSelectedSharedAccountId();
			logger.debug("Using shared acct id with workflow acct id: " + sharedAcctId);

		} else if (session != null) { // use the shared account id from the user's session
			// Used only when no workflow was found, because the id was null or the manager
			// returned none for it.
			sharedAcctId = session.getSelectedSharedAccountId();
			logger.debug("Using shared acct id from the session history: " + sharedAcctId);
		}
		pastPrintEvent.setOverrideSharedAccountId(sharedAcctId);
		if(sharedAcctId != null) {
			// use shared account setting to set the invoice status
			boolean isInvoiced = getDeviceIntegrationAPI().isSharedAccountInvoiced(null, sharedAcctId);
			logger.debug("Using account settings to set invoice to " + isInvoiced);
			pastPrintEvent.setInvoice(isInvoiced);
		}
		// Processing errors are logged, not thrown, so one bad event does not stop the rest of the
		// batch or the download.
		try {
			_toshibaManager.getPrintEventManager().processPastPrintEvent(pastPrintEvent);
		} catch (Exception e) {
			logger.error("Error processing past Toshiba print event: " + pastPrintEvent
					+ ". " + e.getMessage(), e);
		}
	}

	/**
	 * Missing, empty or non-numeric values give defaultVal; for example "abc" logs an error and
	 * returns the default, while "42" returns 42.
	 */
	private int getConfigInt(String key, int defaultVal) {
		String configValue = getDeviceConfig(key);
		int result = defaultVal;

		if (StringUtils.isNotEmpty(configValue))
			try {
				result = Integer.parseInt(configValue);
			} catch (NumberFormatException e) {
				logger.error(key + " has invalid value '" + configValue + "' ,error=" + e);
			}

		return result;
	}

	/**
	 * Tries to find the most recent job log id
	 * @param logReader
	 * @return the highest job log id found on the device
	 * @throws EBridgeServiceException
	 * @throws DatatypeConfigurationException
	 */
	private int findMostRecentToshibaJobId(
			ToshibaLogReader logReader) throws EBridgeServiceException, DatatypeConfigurationException {

		int jobsProcessed = 0;
		// Starts at 1, so the result is at least 1 even when the first read returns nothing.
		int mostRecentToshibaJobId = 1;
		long lastUpdateTime = 0;

		logger.debug("findMostRecentToshibaJobId");

		// Reads from log id 1 in batches of 50 until the reader returns null, keeping the highest
		// id seen across all batches.
		for (int batchNo = 0;; batchNo++) {

			if (logger.isDebugEnabled())
				logger.debug("findMostRecentToshibaJobId: Downloading batch " + batchNo + ". Jobs processed: " + jobsProcessed);

			ToshibaLogReader.JobLogResponse response = logReader.getJobLog(1, 1+(ENTRIES_PER_READ*batchNo), ENTRIES_PER_READ);
			long now = System.currentTimeMillis();

			// Limits this debug line to once per 5000 ms, except that the final read, with no
			// response, always logs.
			if(now > lastUpdateTime + 5000 || response == null || response.getPastPrintEvents() == null) {
				logger.debug("Downloading all job log: batchNo=" + batchNo + ",mostRecentToshibaJobId=" + mostRecentToshibaJobId  +",jobsProcessed="  +  jobsProcessed);
				lastUpdateTime = now;
			}

			if (response == null) {
				break;
			}

			jobsProcessed += response.getPastPrintEvents().size();

			if(mostRecentToshibaJobId < response.getHighestId()) {
				mostRecentToshibaJobId = response.getHighestId();
			}

			sleep(100);

		}

		return mostRecentToshibaJobId;
	}


	/*
	 * Returns the highest job log id already handled. If it is unknown, or the device's
	 * serial number has changed, the most recent job id is looked up on the device.
	 */
	private int readLogsOneOffIfNecessary(ToshibaSoapOutbound soapOutbound)
			throws EBridgeServiceException, DatatypeConfigurationException {

		// just in case the user has replaced the device, reset our serial no so we read logs from the new device from the beginning
		String newSerialNo = soapOutbound.getSerialNumber();
		String oldSerialNo = getSerialNumber();
		int highestId;
		
		// On first use the stored serial is null, so no change is detected and the saved id, if
		// any, is used.
		if (oldSerialNo != null && !oldSerialNo.equals(newSerialNo)) {
			logger.info("Device serial# changed from " + oldSerialNo + " to " + newSerialNo + "so refinding start of log on new device");
			setSerialNumber(newSerialNo);
			highestId = -1;
		} else {

			// the highest id that we have saved

			highestId = getConfigInt("v2.log-highest-id", -1);

		}

		// A negative id, from a serial change or a missing or unparsable saved value, triggers a
		// full scan of the device log; for example no saved value gives -1, and the scan's result
		// is used instead.
		if (highestId < 0) {

			ToshibaLogReader logReader = new ToshibaLogReader(soapOutbound);

			highestId = findMostRecentToshibaJobId(logReader);

		}

		// Saved even when unchanged, so a value found by a scan is kept for later downloads.
		setDeviceConfig("v2.log-highest-id", String.valueOf(highestId));

		return highestId;
	}

	/*
	 * Downloads the Toshiba's job log and updates the db accordingly.
	 */
	private void downloadJobLogAndUpdateDB(
			ToshibaSoapOutbound soapOutbound) throws MalformedURLException, EBridgeServiceException, DatatypeConfigurationException {

		// Reads entries after the saved highest id in batches, processes tracked events, and saves
		// each new highest id as soon as a batch raises it, so a download that fails midway
		// resumes from the last saved id.
		ToshibaLogReader logReader = new ToshibaLogReader(soapOutbound);

		int highestPreviousId = readLogsOneOffIfNecessary(soapOutbound);

		logger.debug("Start job log download for: " + getFullDeviceName() + ", highestPreviousId=" + highestPreviousId);

		// Repeats whole batch sweeps until a sweep processes no events.
		for (;;) {

			// Counts every event in the sweep's batches, including ones later skipped by
			// trackingEventType or for having zero pages.
			int jobsProcessed = 0;

			for (int batchNo = 0;; batchNo++) {

				logger.debug("Downloading job log: batchNo=" + batchNo + ", highestPreviousId=" + highestPreviousId);

				ToshibaLogReader.JobLogResponse response = logReader.getJobLog(highestPreviousId, 1+(ENTRIES_PER_READ*batchNo), ENTRIES_PER_READ);

				// A null response is the only way out of the batch loop.
				if (response == null) {
					logger.debug("No more log entries found");
					break;
				}

				List<ToshibaLogReader.ToshibaPastPrintEvent> events = response.getPastPrintEvents();

				if (events != null && events.size() > 0) {

					logger.debug("Processing " + response.getPastPrintEvents().size() + " downloaded jobs."  + (batchNo > 1 ? " (Batch: " + batchNo + ")" : ""));

					// Looked up once per batch to supply the server and printer names for each
					// event.
					Printer printer = _toshibaManager.getPrinterManager().getPrinterById(getDeviceId());

					for (ToshibaLogReader.ToshibaPastPrintEvent pastPrintEvent : response.getPastPrintEvents()) {

						// The user's session gives the shared account fallback that
						// savePastPrintEvent uses when no workflow matches.
						ToshibaDeviceManager.ToshibaLoginSession session =
								_toshibaManager.getToshibaLoginSessionForUser(getDeviceId(),
										pastPrintEvent.getAssociatedUser());

						if (trackingEventType(pastPrintEvent)) {

							savePastPrintEvent(pastPrintEvent, printer.getServerName(),
									printer.getPrinterName(), session);
						}
					}
					jobsProcessed += response.getPastPrintEvents().size();
				} else {
					logger.debug("This batch of logs was not interesting. Keep going.");
				}

				if (response.getHighestId() > highestPreviousId) {

					logger.debug("New highest log id - previous: " + highestPreviousId + ", new: "
							+ response.getHighestId());

					highestPreviousId = response.getHighestId();
					setDeviceConfig("v2.log-highest-id", String.valueOf(highestPreviousId));
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Downloaded and processed " + jobsProcessed + " relevant jobs for: "
							+ getFullDeviceName());
				}

				// Refreshed after each batch, so the 15-minute interval counts from the last batch
				// of a long download.
				_lastJobDownloadTime = System.currentTimeMillis();

				sleep(250);

			}

			if (jobsProcessed <= 0) {

				// done
				break;

			}
		}
	}

	/**
	 * COPY and PRINT both need the COPIER function, FAX needs FAX and SCAN needs SCANNER; any
	 * other job type is always tracked.
	 */
	private boolean trackingEventType(PastPrintEvent pastPrintEvent) {
		PrintJobType type = pastPrintEvent.getJobType();
		if (((type == PrintJobType.COPY)||(type == PrintJobType.PRINT)) && !_functions.contains(ExtDeviceFunction.COPIER)) {
			logger.debug("Ignore copy job - device not configured to track copies");
			return false;
		} else if (type == PrintJobType.FAX && !_functions.contains(ExtDeviceFunction.FAX)) {
			logger.debug("Ignore fax job - device not configured to track faxes");
			return false;
		} else if (type == PrintJobType.SCAN && !_functions.contains(ExtDeviceFunction.SCANNER)) {
			logger.debug("Ignore scan job - device not configured to track scans");
			return false;
		}
		return true;
	}

}
