/*
 * Runs one polling loop per eraser device. Each loop reads the device's erased, rejected and
 * reused sheet counts over a SOAP service and adds any growth to totals kept by the eraser
 * manager. readAndVerifyConfiguration must run before execute, because it looks up the manager and
 * transaction helper and fills blank configuration with defaults. Each pass builds a connection
 * from persisted config, reads the three counters, logs out and sleeps for the configured poll
 * period; on failure the device is flagged in error and retried after a minute. The last raw
 * reading of each counter is stored in device config and compared with the next one.
 */
package biz.brarorex.pcng.ext.device.toshiba.eraser;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.util.SimpleObjectPool;

import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import com.sun.xml.ws.client.ClientTransportException;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import toshiba.eraser.outputmanagementservice.EBridgeServiceException;
import toshiba.eraser.outputmanagementservice.OutputManagementServicePortType;

/**
 * Prototype scope gives each device its own instance, with its own loop state and its own stored
 * counters.
 */
@Component
@Scope("prototype")
public class ToshibaEraserExtDevice extends ExtDevice {

	private static final Logger logger = LoggerFactory.getLogger(ToshibaEraserExtDevice.class);

	/**
	 * Both fields stay null until readAndVerifyConfiguration looks them up. Declaring them
	 * volatile makes the values it sets visible to the thread running execute.
	 */
	private volatile ToshibaEraserManager eraserManager;
	private volatile TransactionHelper transactionHelper;
	/**
	 * Set on the first stop for deletion; it is never reset.
	 */
	private boolean deleted = false;

	/**
	 * Serves as the poll period when none is configured, and as the time value handed to the
	 * shared port pool.
	 */
	private static final int DEFAULT_POLL_PERIOD_SECS = 600;
	/**
	 * These are the plain and secure ports; which one applies depends on the secure-odca setting.
	 */
	private static final int DEFAULT_ODCA_PORT = 49629;
	private static final int DEFAULT_ODCA_SECURE_PORT = 49630;

	/**
	 * Static, so one pool is shared by every eraser device. Entries are keyed by service URI and
	 * built by the factory method, so devices with the same URI use the same key.
	 */
	private static final SimpleObjectPool<URI, OutputManagementServicePortType> portPool = new SimpleObjectPool<>(
			ToshibaEraserSoapOutbound::getOutputManagementServicePort,
			DEFAULT_POLL_PERIOD_SECS,
			TimeUnit.SECONDS);

	@Autowired
	public ToshibaEraserExtDevice(ExtDeviceAPI extDeviceAPI) {
		super.setDeviceAPI(extDeviceAPI);
	}

	/**
	 * Reads the host, admin credentials, security flag and port inside one transaction, then takes
	 * a pooled port for the resulting URI. The values are carried out of the lambda through
	 * AtomicReference because a lambda can only capture effectively final locals.
	 */
	private ToshibaEraserSoapOutbound getSoapOutbound(final long deviceId) throws EBridgeServiceException {
		AtomicReference<URI> uri = new AtomicReference<>();
		AtomicReference<String> adminUser = new AtomicReference<>();
		AtomicReference<String> adminPassword = new AtomicReference<>();

		transactionHelper.runInTransaction(() -> {
			String hostName = getDeviceAPI().getDeviceConfig(deviceId, "system.hostname");
			if (StringUtils.isBlank(hostName)) {
				// A blank hostname aborts the whole call, and the exception propagates out into
				// the handlers in execute.
				throw new ServiceException("Device network hostname not defined for device id: " + deviceId);
			}

			adminUser.set(getDeviceAPI().getDeviceConfig(deviceId, "ext-device.admin.username"));
			adminPassword.set(getDeviceAPI().getDeviceConfig(deviceId, "ext-device.admin.password"));

			// Only "Y", in any case, selects the secure port. The "N" default written by
			// readAndVerifyConfiguration, or any other value, gives the plain port.
			final boolean secure = "Y".equalsIgnoreCase(
					getDeviceConfig(ToshibaEraserManager.ODCA_SECURE));
			final int defaultPort = secure ? DEFAULT_ODCA_SECURE_PORT : DEFAULT_ODCA_PORT;

			int portNum = defaultPort;
			String portConfig = getDeviceConfig(ToshibaEraserManager.DEVICE_PORT);

			// For example, secure "Y" with port "DEFAULT" or blank gives 49630, and port "8080"
			// gives 8080. Port "x1" is logged and falls back to 49630.
			if (StringUtils.isNotBlank(portConfig) && !"DEFAULT".equalsIgnoreCase(portConfig)) {
				try {
					portNum = Integer.parseInt(portConfig);
				} catch (NumberFormatException nfe) {
					logger.error("Invalid port number ({}) for toshiba device, using default: {}", 
							portConfig, defaultPort);
				}
			}

			uri.set(ToshibaEraserSoapOutbound.getOutputManagerServiceURI(hostName, portNum, secure));
		});

		// It is quite unexpected that anything here clash or throw errors caused by invalid but
		// persisted configuration. But if any of the above string of calls blew up, certainly that
		// would make this connection to MFD impossible. So, that should really be done outside of
		// try / finally that handles release...
		SimpleObjectPool<URI, OutputManagementServicePortType>.PoolRef port = portPool.acquire(uri.get());
		ToshibaEraserSoapOutbound soapOutbound = null;
		try {
			soapOutbound = new ToshibaEraserSoapOutbound(port, adminUser.get(), adminPassword.get());
		} finally {
			// The port is released only when construction failed. On success the pool reference is
			// not released here and stays with the returned object.
			if (soapOutbound == null) {
				port.release();
			}
		}
		return soapOutbound;
	}

	@Override
	public void execute() {
		// Records that the last pass failed, so the next successful pass clears the device's error
		// state.
		boolean inError = false;
		// Forces one status update on the first successful pass and after recovery from an error,
		// even if no counter moved.
		boolean doStatus = true;

		// Counted once per execute call; requestStop decrements it only when the device is
		// deleted.
		eraserManager.incEraserDevices();
		logger.debug("Start Toshiba Eraser loop: enabled devices = {}", eraserManager.getNumEraserDevices());

		// The outer loop restarts polling after any failure, while the inner loop polls until a
		// stop or an exception.
		while (!isStopRequested()) {
			try {
				while (!isStopRequested()) {
					long deviceId = getDeviceId();
					// A fresh connection is built on every pass, so a changed hostname, port or
					// credentials take effect on the next poll.
					ToshibaEraserSoapOutbound soapOutbound = getSoapOutbound(deviceId);
					getDeviceAPI().updateDeviceStatusActivityTime(deviceId);
					if (inError) {
						getDeviceAPI().clearDeviceErrorState(deviceId);
						inError = false;
						doStatus = true;
					}
					try {
						// Only the change in the erased counter decides whether the status is
						// refreshed; the rejected and reused results are not used for that.
						boolean changed = updateErasedSheetsCounter(soapOutbound.getEraseCount());
						updateRejectedSheetsCounter(soapOutbound.getRejectCount());
						updateReusedSheetsCounter(soapOutbound.getReuseCount());
						if (changed || doStatus) {
							doStatus = false;
							if (logger.isDebugEnabled()) {
								logger.debug("Successfully retrieved counters: {} Erased Sheets, {} Reused Sheets, {} Rejected Sheets.",
										getErasedSheetsCounter(),
										getReusedSheetsCounter(),
										getRejectedSheetsCounter());
							}
							getDeviceAPI().updateDeviceStatus(deviceId, false, "Successfully retrieved counters from device.");
						}
					} finally {
						// Logging out in finally ends the device session even if a counter read
						// throws.
						soapOutbound.logout();
					}

					int pollSeconds = getConfigInt(ToshibaEraserManager.POLL_PERIOD_SECS, DEFAULT_POLL_PERIOD_SECS);
					// Multiplying by a long keeps large periods from overflowing int; for example,
					// 600 seconds gives 600000 ms.
					sleep(pollSeconds * 1000L);
				}
			} catch (ExtDeviceStopRequestedException ignore) {

			} catch (EBridgeServiceException e) {
				// EBridge service faults, transport failures and any other throwable each go to
				// their own ToshibaUtils handler with this device's id.
				inError = true;
				ToshibaUtils.handleEBridgeServiceException(e, getDeviceId(), getDeviceAPI());
			} catch (ClientTransportException e) {
				inError = true;
				ToshibaUtils.handleConnectionException(e, getDeviceId(), getDeviceAPI());
			} catch (Throwable e) {
				inError = true;
				ToshibaUtils.handleThrowable(e, getDeviceId(), getDeviceAPI());
			}

			if (!isStopRequested()) {
				// After a failure the loop waits a minute before reconnecting; once a stop is
				// requested it exits without waiting.
				sleep(1000L * 60);
			}
		}
	}

	/**
	 * Stored 100, read 130: the total grows by 30 and 130 is stored. Read 20: this is treated as a
	 * reset, so the total grows by 20 and 20 is stored. Stored 0, read 500: 500 is only stored as
	 * a baseline. The method returns true only when the stored value changed.
	 */
	private boolean updateErasedSheetsCounter(int latestErasedSheetsCounter) {
		int erasedSheetsCounter = getErasedSheetsCounter();
		int delta = latestErasedSheetsCounter - erasedSheetsCounter;
		if (delta < 0) {
			// gone backward!
			delta = latestErasedSheetsCounter;
			logger.debug("Eraser Device sheet counter gone backward. Assumed reset.  Previous erased sheets counter = {} Latest erased sheets counter = {} Use erased sheets delta = {}",
					erasedSheetsCounter,
					latestErasedSheetsCounter,
					delta);
		}
		if (delta > 0) {
			if (erasedSheetsCounter > 0) {
				eraserManager.updateTotalNumberOfErasedSheets(delta);
			}
			setErasedSheetsCounter(latestErasedSheetsCounter);
			return true;
		}
		return false;
	}

	/**
	 * Follows the same rules as the erased counter. Stored 0 and read 7 only sets a baseline of 7;
	 * stored 7 and read 3 is treated as a reset, adding 3 to the rejected total.
	 */
	private boolean updateRejectedSheetsCounter(int latestRejectedSheetsCounter) {
		int rejectedSheetsCounter = getRejectedSheetsCounter();
		int delta = latestRejectedSheetsCounter - rejectedSheetsCounter;
		if (delta < 0) {
			// gone backward!
			delta = latestRejectedSheetsCounter;
			logger.debug("Rejected Device sheet counter gone backward. Assumed reset.  Previous rejected sheets counter = {} Latest rejected sheets counter = {} Use rejected sheets delta = {}",
					rejectedSheetsCounter,
					latestRejectedSheetsCounter,
					delta);
		}
		if (delta > 0) {
			if (rejectedSheetsCounter > 0) {
				eraserManager.updateTotalNumberOfRejectedSheets(delta);
			}
			setRejectedSheetsCounter(latestRejectedSheetsCounter);
			return true;
		}
		return false;
	}

	/**
	 * Follows the same rules for reused sheets. Stored 100 and read 0 gives a delta of 0 after the
	 * reset check, so nothing is stored; a later read of 5 then gives -95, becomes 5 and adds 5.
	 */
	private boolean updateReusedSheetsCounter(int latestReusedSheetsCounter) {
		int reusedSheetsCounter = getReusedSheetsCounter();
		int delta = latestReusedSheetsCounter - reusedSheetsCounter;
		if (delta < 0) {
			// gone backward!
			delta = latestReusedSheetsCounter;
			logger.debug("Reused Device sheet counter gone backward. Assumed reset.  Previous reused sheets counter = {} Latest reused sheets counter = {} Use reused sheets delta = {}",
					reusedSheetsCounter,
					latestReusedSheetsCounter,
					delta);
		}
		if (delta > 0) {
			if (reusedSheetsCounter > 0) {
				eraserManager.updateTotalNumberOfReusedSheets(delta);
			}
			setReusedSheetsCounter(latestReusedSheetsCounter);
			return true;
		}
		return false;
	}

	/**
	 * Counters are kept in device config rather than in fields, so they persist. Each getter and
	 * setter holds this instance's lock for its own call, and a non-numeric stored value reads as
	 * 0.
	 */
	public synchronized int getErasedSheetsCounter() {
		return getConfigInt(ToshibaEraserManager.ERASED_SHEETS_COUNTER, 0);
	}

	public synchronized void setErasedSheetsCounter(int eraserCount) {
		logger.debug("Set persistent config eraser count to {}", eraserCount);
		setDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_COUNTER, Integer.toString(eraserCount));
	}

	public synchronized int getRejectedSheetsCounter() {
		return getConfigInt(ToshibaEraserManager.ERASED_SHEETS_REJECT_COUNTER, 0);
	}

	public synchronized void setRejectedSheetsCounter(int rejectCount) {
		logger.debug("Set persistent config eraser attempts count to {}", rejectCount);
		setDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_REJECT_COUNTER, Integer.toString(rejectCount));
	}

	public synchronized int getReusedSheetsCounter() {
		return getConfigInt(ToshibaEraserManager.ERASED_SHEETS_REUSE_COUNTER, 0);
	}

	public synchronized void setReusedSheetsCounter(int reusedCount) {
		logger.debug("Set persistent config reused count to {}", reusedCount);
		setDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_REUSE_COUNTER, Integer.toString(reusedCount));
	}

	@Override
	public void deviceConfigurationChanged() {
		// Re-reading also refreshes the manager and helper references and fills any keys that the
		// change left blank.
		readAndVerifyConfiguration();
		// if sleeping in device-loop, trigger loop at earliest!
		interruptSleep();
	}

	private void setDeviceConfig(String name, String value) {
		this.eraserManager.setDeviceConfig(this.getDeviceId(), name, value);
	}

	private String getDeviceConfig(String name) {
		return this.eraserManager.getDeviceConfig(getDeviceId(), name);
	}

	/**
	 * Read the persisted Device Configuration and initialize the transient fields. Among other things, ensure default
	 * configuration is initialized correctly.
	 */
	public void readAndVerifyConfiguration() {
		// The service lookups come first because every config read and write below goes through
		// eraserManager.
		eraserManager = (ToshibaEraserManager) getDeviceAPI().getService("toshibaEraserManager");
		transactionHelper = (TransactionHelper) getDeviceAPI().getService("transactionHelper");

		// Each blank key gets a default so later reads see an explicit value: port "DEFAULT",
		// secure "N", zero for each counter and a 600-second poll period.
		String portConfig = getDeviceConfig(ToshibaEraserManager.DEVICE_PORT);
		if (StringUtils.isBlank(portConfig)) {
			setDeviceConfig(ToshibaEraserManager.DEVICE_PORT, "DEFAULT");
		}

		String portSecureConfig = getDeviceConfig(ToshibaEraserManager.ODCA_SECURE);
		if (StringUtils.isBlank(portSecureConfig)) {
			setDeviceConfig(ToshibaEraserManager.ODCA_SECURE, "N");
		}

		String erasedSheetCounterConfig = getDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_COUNTER);
		if (StringUtils.isBlank(erasedSheetCounterConfig)) {
			setDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_COUNTER, "0");
		}

		String erasedSheetRejectConfig = getDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_REJECT_COUNTER);
		if (StringUtils.isBlank(erasedSheetRejectConfig)) {
			setDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_REJECT_COUNTER, "0");
		}

		String erasedSheetReuseConfig = getDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_REUSE_COUNTER);
		if (StringUtils.isBlank(erasedSheetReuseConfig)) {
			setDeviceConfig(ToshibaEraserManager.ERASED_SHEETS_REUSE_COUNTER, "0");
		}

		String pollPeriodConfig = getDeviceConfig(ToshibaEraserManager.POLL_PERIOD_SECS);
		if (StringUtils.isBlank(pollPeriodConfig)) {
			setDeviceConfig(ToshibaEraserManager.POLL_PERIOD_SECS, Integer.toString(DEFAULT_POLL_PERIOD_SECS));
		}
	}

	/**
	 * Update the enabled eraser device count when the device is being deleted.
	 */
	public void requestStop(boolean isBeingDeleted) {
		// Only a stop for deletion changes the count, and the deleted flag keeps repeated calls
		// from decrementing it again.
		if (isBeingDeleted && !deleted) {
			deleted = true;
			eraserManager.decEraserDevices();
			logger.debug("Delete Toshiba device: enabled devices = {}", eraserManager.getNumEraserDevices());
		}
	}

	/**
	 * A null or empty value gives the default. Text that is blank but not empty, or non-numeric,
	 * is logged and also gives the default; for example "600" gives 600, while "ten" logs an error
	 * and returns defaultVal.
	 */
	private int getConfigInt(String key, int defaultVal) {
		String s = getDeviceConfig(key);
		int val = defaultVal;
		if (StringUtils.isNotEmpty(s)) {
			try {
				val = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				logger.error("{} has invalid value '{}' ,error={}", key, s, e);
			}
		}
		return val;
	}
}
