/*
 * Runs a background loop that connects to a Xerox device by hostname, reads its current settings
 * and pushes any needed changes. The changes cover off-box authentication, print bypass, a
 * 20-second authorization timeout, and the server URL and path the device calls back to. It then
 * repeatedly downloads, processes and purges the device's job log. Settings are read and defaulted
 * by readAndVerifyConfiguration, and a configuration change or two hours since the last connection
 * ends the download loop, so the outer loop reconnects and reconfigures. Any failure other than a
 * stop request is recorded as the device's error state, followed by a 60-second wait before
 * retrying.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceException;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.DeviceHTTPException;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.JobLogResponse;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.XeroxDeviceParams;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.XeroxJob;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XeroxExtDevice extends ExtDevice {
	private static final Log logger = LogFactory.getLog(XeroxExtDevice.class);

	private static final long ERROR_RETRY_DELAY_SECS = 60L;

	private volatile XeroxManager _xeroxManager;
	/**
	 * Replaced with a new instance on each (re)connection, so no per-connection state survives an
	 * error or a periodic reinitialisation.
	 */
	private volatile XeroxDeviceConnection _deviceConnection;
	private volatile String _hostName;
	private volatile long _jobDownloadPeriodMillis;
	/**
	 * Time of the last connection attempt; isReinitialiseRequired compares it against a two-hour
	 * limit.
	 */
	private volatile long _lastInitialised = 0;
	/**
	 * Set by deviceConfigurationChanged and cleared by initialiseConnection; while true, the
	 * download loop returns so execute reconnects with the new settings.
	 */
	private volatile boolean _configUpdated = false;

	@Override
	protected void execute() {
		// The inner loop only ends by a stop request or an exception, so the retry sleep below is
		// reached only after a failure.
		while (!isStopRequested()) {			
			try {
				// Each pass makes a fresh connection; periodicallyDownloadJobs returns when a
				// reinitialisation is due, and the loop comes back here to reconnect and
				// reconfigure.
				while (!isStopRequested()) {
					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");
					initialiseConnection();
					// The settings read here are the baseline configureDevice compares against, so
					// this must run before configuring.
					XeroxDeviceParams existingConf = _deviceConnection.detectConnectionTypeAndGetConfiguration();
					// The error state is cleared only after the device has answered the
					// configuration request.
					getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());

					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Configuring device ...");
					configureDevice(existingConf);
					periodicallyDownloadJobs();
				}
			} catch (ExtDeviceStopRequestedException sre) {
				// nothing to do
			} catch (Throwable ioe) {
				try {
					getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), ioe);
					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Error occurred, retrying to connect.");
				} catch (Exception e2) {
					logger.error("Error updating device status. " + e2.getMessage(), e2);
				}
			}
			if (!isStopRequested()) {
				// poll less aggressively on error.
				sleep(ERROR_RETRY_DELAY_SECS * 1000L);
			}
		}
	}

	/**
	 * Clearing _configUpdated and stamping the time means isReinitialiseRequired stays false for
	 * two hours unless the configuration changes again.
	 */
	private void initialiseConnection() {
		_deviceConnection = new XeroxDeviceConnection(_hostName);
		_lastInitialised = System.currentTimeMillis();
		_configUpdated = false;
	}

	private void setIdleStatus() {
		getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Waiting for user to login.");
	}

	/**
	 * Starts at 0, so the first check after startup downloads at once; it is an instance field, so
	 * it survives reconnects.
	 */
	private long _lastJobDownloadTime = 0L;

	private void periodicallyDownloadJobs() throws IOException {
		// Checks every 20 seconds whether a download is due; isReinitialiseRequired is only
		// consulted between these ticks.
		while (!isStopRequested() && !isReinitialiseRequired()) {
			if (isTimeToDownloadJobs()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Downloading job log for: " + getFullDeviceName());
				}

				int jobsProcessed = 0;
				int batchNo = 0;

				// Each batch is downloaded, checked for repeats, processed and purged; a true
				// purge result means more jobs may remain, so another batch follows after 2
				// seconds. A batch with zero records or a false purge ends the run.
				while (true) {
					batchNo++;
					if (logger.isDebugEnabled()) {
						logger.debug("Downloading batch " + batchNo + ". Jobs processed: " + jobsProcessed);
					}
					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Downloading job log ... " + (batchNo > 1 ? "(Batch: " + batchNo + ")" : ""));
					JobLogResponse r = _deviceConnection.getJobLog();
					// Checked before processing so a batch the device failed to clear is never
					// passed to the manager twice; a repeat throws out to execute.
					checkForDuplicateJobRecordDownload(r);

					if (r.getJobRecordsDownloaded() == 0) {
						break;
					}

					List<XeroxJob> jobs = r.getJobs();

					// An empty job list skips processing but the log is still purged.
					if (jobs.size() > 0) {
						getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Processing " + jobs.size() + " downloaded jobs." + (batchNo > 1 ? " (Batch: " + batchNo + ")" : ""));
						_xeroxManager.processDeviceJobs(getDeviceId(), jobs);
						jobsProcessed += jobs.size();
					}

					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Clearing device job log ...");
					if (!_deviceConnection.purgeJobLog()) {
						break;
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Job purge completed. More jobs available for: " + getFullDeviceName());
						}
						// wait a couple of seconds before re-downloading
						sleep(2000L);
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Downloaded and processed " + jobsProcessed + " jobs for: " + getFullDeviceName());
				}
				// Stamped after the last batch, so the download period is measured from the end of
				// a run.
				_lastJobDownloadTime = System.currentTimeMillis();
			}
			setIdleStatus();
			sleep(20000L);
		}
	}

	/**
	 * Counts how many ids in this batch also appeared in the previous one, then replaces the
	 * stored ids with this batch. Example: previous {a, b}, current {b, c} gives a count of 1, so
	 * the log is purged again and an exception is thrown.
	 */
	private void checkForDuplicateJobRecordDownload(JobLogResponse resp) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking for duplicate download.  Last batch size: " + _lastBatchJobsIDs.size() + " Current batch size: " + resp.getJobRecordIds().size());
		}
		
		int duplicateCount = 0;
		
		for (String jobId : resp.getJobRecordIds()) {
			if (_lastBatchJobsIDs.contains(jobId)) {
				duplicateCount++;
			}
		}
		// Copied before the set is cleared so the error message can still show the previous batch.
		Set<String> previousBatchJobsIDs = new HashSet<String>(_lastBatchJobsIDs);
		_lastBatchJobsIDs.clear();
		_lastBatchJobsIDs.addAll(resp.getJobRecordIds());
		
		if (duplicateCount > 0) {
			logger.error("Detected problem with Xerox job download for device: " + getDeviceName() + 
					". The device is not clearing the downloaded jobs, causing" +
					" jobs to be re-downloaded. " + duplicateCount + " of " + 
					resp.getJobRecordIds().size() + " job records duplicated. " + 
					"Job Ids from last batch: " + 
					previousBatchJobsIDs + ". Lastest batch: " + resp.getJobRecordIds());
			// purge again, delay the download and throw exception. 
			_deviceConnection.purgeJobLog();
			// Resetting the download time makes the retry after reconnecting wait a full download
			// period instead of fetching the same records at once.
			_lastJobDownloadTime = System.currentTimeMillis();
			throw new ExtDeviceException("The Xerox device is not clearing/purging downloaded jobs, causing " +
					"jobs to be re-downloaded. These logs will be ignored and attempted to be deleted again. " +
					"The job download will be re-tried soon. If the problem persists, please collect server " +
					"debug logs and contact support.  A Xerox technician may be required to clear the Network Accounting logs.");
		}
	}
	
	/**
	 * Ids from the most recent batch; not reset on reconnect, so the comparison spans
	 * reconnections.
	 */
	private final Set<String> _lastBatchJobsIDs = new HashSet<String>();

	/**
	 * The period drops to at most 20 seconds while a user was active within the last 15 minutes.
	 * Example: a 5-minute period (300000 ms) and activity 10 minutes ago give min(300000, 20000) =
	 * 20000, so a download is due once 20 s have passed since the last one.
	 */
	private boolean isTimeToDownloadJobs() {
		final long RECENT_ACTIVITY_MILLIS = 15 * 60 * 1000L;
		final long FAST_POLL_PERIOD = 20 * 1000L;
		long downloadPeriodMillis;
		
		Date deviceLastUserActivity = _xeroxManager.getDeviceLastUserActivityTime(getDeviceId());
		if (deviceLastUserActivity != null 
				&& deviceLastUserActivity.getTime() + RECENT_ACTIVITY_MILLIS > System.currentTimeMillis()) {
			logger.debug("Recent login activity on device, download jobs faster.");
			downloadPeriodMillis = Math.min(_jobDownloadPeriodMillis, FAST_POLL_PERIOD);
		} else {
			downloadPeriodMillis = _jobDownloadPeriodMillis;
		}
		return (_lastJobDownloadTime + downloadPeriodMillis < System.currentTimeMillis());
	}

	/**
	 * Only settings that differ go into newConf. The three feature flags are forced only when the
	 * device reported them, while a missing URL or path counts as different and is always set.
	 */
	private void configureDevice(XeroxDeviceParams existingConf) throws IOException {
		XeroxDeviceParams newConf = new XeroxDeviceParams();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Checking existing configuration: " + existingConf);
		}
		
		boolean updateRequired = false;
		if (existingConf.enableOffBoxAuthentication != null 
				&& existingConf.enableOffBoxAuthentication == false) {
			newConf.enableOffBoxAuthentication = true;
			updateRequired = true;
		}

		if (existingConf.enablePrintBypass != null
				&& existingConf.enablePrintBypass == false) {
			newConf.enablePrintBypass = true;
			updateRequired = true;
		}

		if (existingConf.authorizationTimeoutSec != null 
				&& existingConf.authorizationTimeoutSec != 20) {
			newConf.authorizationTimeoutSec = 20;
			updateRequired = true;
		}

		// Uses the configured server network address, falling back to the local IP address when it
		// is blank.
		String serverNetAddress = getDeviceIntegrationAPI().getServerConfig("system.network-address", "");
		if (StringUtils.isBlank(serverNetAddress)) {
			serverNetAddress = NetworkUtils.getIpAddress();
			logger.debug("Using system network address: " + serverNetAddress);
		}

		String httpsConf = StringUtils.trimToEmpty(getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.use-https-for-offbox-validation"));
		// Only "Y" in any case selects HTTPS; the default value "DEFAULT" selects HTTP.
		boolean useHTTPS = httpsConf.equalsIgnoreCase("Y");

		String server;
		if (useHTTPS && ServerConfig.getInstance().getServerSslPort() > 0) {
			server = "https://" + serverNetAddress + ":" + ServerConfig.getInstance().getServerSslPort();
		} else {
			server = "http://" + serverNetAddress + ":" + ServerConfig.getInstance().getServerPort();
		}	
		
		// The device id in the path tells the callback which device it came from.
		String path = "device/xerox/soap/?deviceId=" + getDeviceId();
		
		if (!server.equals(existingConf.authServerUrl)) {
			newConf.authServerUrl = server;
			updateRequired = true;
		}
		
		if (!path.equals(existingConf.authServerPath)) {
			newConf.authServerPath = path;
			updateRequired = true;
		}
		
		if (updateRequired) {
			if (logger.isDebugEnabled()) {
				logger.debug("Setting configuration on device: " + getDeviceName() + " - " + newConf);
			}
			
			try {
				_deviceConnection.setConfiguration(newConf);
			} catch (DeviceHTTPException dhe) {
				// A 400 reply is rewrapped with an unsupported-feature hint only when the device
				// never reported the off-box setting and the text matches one of the two phrases;
				// code, body, redirect URL and cause are kept.
				if (dhe.getResponseCode() == 400 &&
						existingConf.enableOffBoxAuthentication == null &&
						(StringUtils.containsIgnoreCase(dhe.getResponseBody(), 
								"Missing, or misclassified trait record") ||
						StringUtils.containsIgnoreCase(dhe.getMessage(), 
								"Could not parse attribute authorization-server"))) {
					throw new DeviceHTTPException(dhe.getMessage() + 
							". This Xerox appears to not support Network Accounting (JBA) Off-Box" +
							" authentication feature. Please check with Xerox if a firmware upgrade is" +
							" available.", dhe.getResponseCode(), dhe.getResponseBody(), dhe.getRedirectURL(), dhe);
				} else {
					throw dhe;
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("No device configuration changes required for: " + getDeviceName());
			}
		}		
	}

	@Override
	public void requestStop(boolean isBeingDeleted) {	
	}

	@Override
	protected void networkCardRead(String cardNo) {
		// Card reads are handed to the manager keyed by this device's id.
		_xeroxManager.registerDeviceCardRead(getDeviceId(), cardNo);
	}

	@Override
	protected void readAndVerifyConfiguration() {
		// Loads the manager and hostname, failing on a blank hostname, then writes a default for
		// each blank setting so it shows in the stored configuration.
		_xeroxManager = (XeroxManager)getDeviceIntegrationAPI().getService("xeroxManager");
		_hostName = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "system.hostname");

		if (StringUtils.isBlank(_hostName)) {
			throw new ApplicationException("Device '" + getFullDeviceName() + "' hostname not specified. ");
		}
		
		String v = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.paper-size");
		if (StringUtils.isBlank(v)) {
			// Example: default locale en_US becomes "en_us", which ends in "_us", so Letter; en_GB
			// keeps A4.
			String serverLocale = StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
			String limitPaperSize = "A4";			
			if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
				limitPaperSize = "Letter";
			}
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.paper-size", limitPaperSize);
		}
		
		v = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.duplex");
		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.duplex", "N");
		}
		
		v = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.use-https-for-offbox-validation");
		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.use-https-for-offbox-validation", "DEFAULT");
		}
		
		v  = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.auth-mode");
		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.auth-mode", "DEFAULT");
		}
		
		final int DEFAULT_JOB_DOWNLOAD_PERIOD_MINS = 5;
		// -1 marks "not parsed": a blank value writes and uses the default 5, an unparsable value
		// is logged and falls back to 5, and 0 becomes 1. Example: "0" gives 60000 ms, "abc" gives
		// 300000 ms.
		int periodMins = -1;
		_jobDownloadPeriodMillis = -1L;

		v = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.job-download-period-mins");
		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.job-download-period-mins", String.valueOf(DEFAULT_JOB_DOWNLOAD_PERIOD_MINS));
			periodMins = DEFAULT_JOB_DOWNLOAD_PERIOD_MINS;
		} else {
			try {
				periodMins = Integer.parseInt(v);
			} catch (NumberFormatException nfe) {
				logger.error("Invalid job-download-period-mins setting for device: " + getFullDeviceName() + ". Value: " + v);
			}
		}
		
		if (periodMins == -1) {
			periodMins = DEFAULT_JOB_DOWNLOAD_PERIOD_MINS;
		} else if (periodMins == 0) {
			periodMins = 1;
		}
		// The 1000L literal makes the product a long.
		_jobDownloadPeriodMillis = periodMins * 60 * 1000L;
	}

	@Override
	public void deviceConfigurationChanged() {
		// Settings are re-read before the flag is set, so the reconnect that follows uses the new
		// hostname and period.
		readAndVerifyConfiguration();
		
		_configUpdated = true;
		interruptSleep();
	}
	
	/**
	 * A true result makes periodicallyDownloadJobs return so execute reconnects; either two hours
	 * since initialiseConnection or a configuration change triggers it.
	 */
	private boolean isReinitialiseRequired() {
		final long REINIT_TIME = 2 * 60 * 60 * 1000L; // 2 hours
		if (_lastInitialised + REINIT_TIME < System.currentTimeMillis()) {
			logger.debug("Performing periodic reinitialisation of xerox device.");
			return true;
		}
		
		if (_configUpdated) {
			logger.debug("Device configuration changed for: " + getFullDeviceName());
			return true;
		}
		return false;
	}
}
