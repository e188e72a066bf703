/*
 * Keeps the latest device status in synchronized fields and sends it to the server on a
 * short-lived daemon thread, both on every status update and on each timer tick. A
 * send-in-progress flag lets only one send run at a time; requests made while it is set are
 * dropped, not queued. Each send also compares the server's config timestamp with the stored one
 * and flags the controller for reconfiguration when they differ or when no timestamp comes back.
 * start, stop and shutdown pass straight through to the timer.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.Client;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.SimpleTimer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Sends the device status to the server and resends the last status every 4
 * minutes. Flags a reconfiguration when the server reports a changed config or
 * the status cannot be sent.
 */
public class StatusUpdater {

	private static Logger logger = Logger.getLogger(StatusUpdater.class);

	/**
	 * 1000 * 60 * 4 = 240000 ms between timer ticks.
	 */
	private static final long POLL_PERIOD_MILLIS = 1000 * 60 * 4;

	private final SimpleTimer _timer;

	private long _lastStatusSent = 0;
	private boolean _statusInUse = false;
	private boolean _statusInError = false;
	private boolean _isRemoteLogging = false;
	private String _statusDesc = null;
	private boolean _statusSendInProgress = false;

	/**
	 * The catch logs a failed tick instead of letting it propagate out of the timer callback.
	 */
	public StatusUpdater() {
		_timer = new SimpleTimer(new Runnable() {
			@Override
			public void run() {
				try {
					resendLastStatusIfRequired();
				} catch (Throwable t) {
					logger.error("Error occurred when updating status. " + t.getMessage(), t);
				}
			}
		}, POLL_PERIOD_MILLIS);
	}

	public void start() {
		_timer.start();
	}

	public void stop() {
		logger.debug("Stopping...");
		_timer.stop();
		logger.debug("Stopped");
	}

	public void shutdown() {
		logger.debug("Shutdown");
		_timer.shutdown();
	}

	/**
	 * Stores the new status under the lock, then sends at once, without the throttle the timer
	 * uses. trimToEmpty turns a null description into "", which the send step treats as nothing to
	 * send.
	 */
	public void updateDeviceStatusSafe(boolean inUse, boolean inError, boolean isRemoteLogging, String statusDesc) {
		synchronized (this) {
			_statusInUse = inUse;
			_statusInError = inError;
			_isRemoteLogging = isRemoteLogging;
			_statusDesc = StringUtils.trimToEmpty(statusDesc);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Update device status: " + statusDesc + (inUse ? ", In use" : "")
					+ (inError ? ", In error" : "") + " Version: " + Client.VERSION);
		}

		resendLastStatusAndCheckIfReconfigurationRequired();
	}

	private void resendLastStatusIfRequired() {
		boolean send = false;

		// Two minutes. A tick 100000 ms after the last send skips sending; a tick 130000 ms after
		// it sends.
		long throttleTime = 120000L;

		synchronized (this) {
			if (_statusSendInProgress) {
				logger.debug("Status send is in progress, don't send (A).");
				return;
			}

			if (System.currentTimeMillis() < _lastStatusSent + throttleTime) {
				// status sent very recently, don't bother again
				logger.debug("Status updated recently, don't do it again yet.");
			} else {
				// Set here as well as in the send step, so the window also applies when the send
				// then returns early for a blank description.
				_lastStatusSent = System.currentTimeMillis();
				send = true;
			}
		}

		if (send) {
			resendLastStatusAndCheckIfReconfigurationRequired();
		}
	}

	private void resendLastStatusAndCheckIfReconfigurationRequired() {
		final boolean inUse;
		final boolean inError;
		final String desc;
		final boolean isRemoteLogging;
		// The fields are copied into finals under the lock, so the thread sends one consistent
		// snapshot even if updateDeviceStatusSafe changes them meanwhile.
		synchronized (this) {
			if (_statusSendInProgress) {
				logger.debug("Status send is in progress, don't send (B).");
				return;
			}

			inUse = _statusInUse;
			inError = _statusInError;
			desc = _statusDesc;
			isRemoteLogging = _isRemoteLogging;

			if (StringUtils.isBlank(_statusDesc)) {
				logger.debug("Status is blank, don't send.");
				return;
			}

			_lastStatusSent = System.currentTimeMillis();
			// Once this is set it must be cleared; the outer finally in the thread does so on
			// every path, including the early return when there is no connection.
			_statusSendInProgress = true;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ServerConnection conn = Controller.getInstance().getConnection();

					if (conn == null) {
						logger.debug("Connection not initialised, do not send status update: " + desc);
						return;
					}

					// Status is sent over a duplicate of the shared connection
					ServerConnection statusConn = null;

					try {
						ClientConfig conf = ClientConfig.getInstance();

						String lastConfUpdatedStr = null;

						String newConfUpdatedStr = null;

						try {
							// Any failure here, including in duplicate, leaves newConfUpdatedStr
							// null, which sends it into the reconfiguration branch below.
							statusConn = conn.duplicate();
							// A null result means a restart is required
							newConfUpdatedStr = statusConn.updateDeviceStatus(inUse, inError, isRemoteLogging, desc);
						} catch (Throwable t) {
							if (logger.isDebugEnabled()) {
								logger.debug(
										"Unable to update status on server, assume restart required. "
												+ t.getMessage(), t);
							}
						}

						lastConfUpdatedStr = conf.getConfigLastUpdatedStr();

						logger.debug("Checking if config update required. Prev: " + lastConfUpdatedStr + " New: "
								+ newConfUpdatedStr);

						// && binds tighter than ||, so this reconfigures when no timestamp came
						// back, or when both are non-blank and differ. For example, a blank stored
						// value with new value "x" neither triggers nor stores "x".
						if (newConfUpdatedStr == null
								|| StringUtils.isNotBlank(lastConfUpdatedStr)
								&& StringUtils.isNotBlank(newConfUpdatedStr)
								&& !lastConfUpdatedStr.equals(newConfUpdatedStr)) {
							// On the null path this stores null as the last-updated value.
							conf.setConfigLastUpdatedStr(newConfUpdatedStr);

							Controller.getInstance().setReconfigurationRequired();
						}
					} catch (Throwable t) {
						if (logger.isDebugEnabled()) {
							logger.debug("Unable to update status on server and check for"
									+ " reconfiguration. " + t.getMessage(), t);
						}
					} finally {
						try {
							if (statusConn != null) {
								statusConn.close();
							}
						} catch (Exception e) {
							// Ignored
						}
					}
				} finally {
					synchronized (StatusUpdater.this) {
						_statusSendInProgress = false;
					}
				}

				logger.debug("Status update completed");
			}
		}, "StatusUpdateSender-" + System.currentTimeMillis());

		// Daemon threads do not keep the JVM running, so a pending send does not hold up exit.
		t.setDaemon(true);
		t.start();
	}

}
