/*
 * Runs an OSGi bundle whose background maintenance thread keeps this device registered with a
 * print-management server, fetches its configuration and runs one device session per connection,
 * reconnecting after any failure or config change. ApplicationInstanceImpl is published as a
 * service and holds shared state behind its own monitor: the status message, job count, header
 * colours, logout timer and certificate-approval flag. Each DeviceSessionImpl tracks the logged-in
 * user, card swipes and the current transaction. TxnWrapperImpl counts copy, scan and fax pages
 * against server-priced credit and writes them to numbered .txn files on its own thread. It
 * commits them once no jobs are pending and the session has let go, and commitPendingTxns replays
 * any files left over before the next session starts.
 */
package biz.brarorex.samsung;

import biz.brarorex.extdevice.client.BinaryRPCHttpsConnectionClient;
import biz.brarorex.extdevice.client.BinaryRPCSocketConnectionClient;
import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ConnectionCertificateException;
import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.ServerConnection.ConnectionException;
import biz.brarorex.extdevice.client.ServerConnection.CopyDetails;
import biz.brarorex.extdevice.client.ServerConnection.DeviceTransactionDetails;
import biz.brarorex.extdevice.client.ServerConnection.FaxCostModel;
import biz.brarorex.extdevice.client.ServerConnection.FaxJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobType;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.extdevice.client.ServerConnection.ScanCostModel;
import biz.brarorex.extdevice.client.ServerConnection.ScanJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.SharedAccount;
import biz.brarorex.samsung.lui.login.AaProvider;
import biz.brarorex.samsung.service.ConfigService;
import biz.brarorex.samsung.util.BooleanReference;
import biz.brarorex.samsung.util.Interruptible;
import biz.brarorex.samsung.util.LogAppenderResource;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiEventHandler;
import biz.brarorex.samsung.util.OsgiMustHaveResource;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.OsgiServiceRegistration;
import biz.brarorex.samsung.util.Resource;
import biz.brarorex.samsung.util.Resources;
import biz.brarorex.samsung.util.SettingsWrapper;
import biz.brarorex.samsung.util.ThreadResource;
import biz.brarorex.samsung.util.Utils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.xoaframework.aa.AaLoginUI;
import net.xoaframework.aa.AaManager;
import net.xoaframework.app.XOAAppContainer;
import net.xoaframework.app.application.Application;
import net.xoaframework.app.application.EAppKey;
import net.xoaframework.app.application.configuration.AppConfiguration;
import net.xoaframework.ce.jiow.SecurePartitions;
import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.idreader.IdReaderManager;
import net.xoaframework.idreader.event.IdReaderEvent;
import net.xoaframework.persistence.PersistenceManager;
import net.xoaframework.plugincontext.XOAPluginContext;
import net.xoaframework.types.ServiceSelector;
import net.xoaframework.types.ServiceUsage;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;
import net.xoaframework.ui.local.definition.templatemanager.PortalRegister;
import net.xoaframework.ui.message.ResourceManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SyslogAppender;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class Activator implements BundleActivator {
	private static final String APP_NAME = "PaperCut MF";
	private static final String VERSION = "v1.4.0";
	private static final String DEVICE_TYPE = "SAMSUNG";
	/**
	 * Used both for the TLS port probe and as the timeout of the server connection itself.
	 */
	private static final int NETWORK_TIMEOUT = 10000; // milliseconds
	private static final PatternLayout SYSLOG_PATTERN = new PatternLayout("%5p %c{1}:%L - %m [%t]%n");
	private static final PatternLayout LOGFILE_PATTERN = new PatternLayout("%d{ISO8601} %5p %c{1}:%L - %m [%t]%n");
	private static final String LOG_FILE_NAME = "papercut.log";
	/**
	 * Serves as the rolling appender's backup count and as the number of files writeLog reads:
	 * with 3, writeLog reads ".2", ".1" and the base file.
	 */
	private static final int MAX_LOG_TO_DOWNLOAD = 3; // maximum number of log files available for download
	/**
	 * The session sends status every 30 s for FAST_UPDATE_PERIOD_COUNT rounds (60 × 30 s = 30
	 * minutes), then every 4 minutes until it ends.
	 */
	private static final int IDLE_UPDATE_PERIOD_FAST = 30 * 1000; // 30 seconds
	private static final int IDLE_UPDATE_PERIOD_SLOW = 4 * 60 * 1000; // 4 minutes
	private static final int FAST_UPDATE_PERIOD_COUNT = 60; // 30 mins
	/**
	 * Pause between failed connection attempts in the main loop.
	 */
	private static final int WAIT_AFTER_ERROR = 5 * 1000; // 5 seconds
	/**
	 * How often each transaction's persistence thread checks its dirty flag and rewrites its file.
	 */
	private static final int TXN_PERSIST_INTERVAL = 2 * 1000; // 2 seconds
	private static final String TXN_FILE_SUFFIX = ".txn";
	private static final String TXN_BACKUP_SUFFIX = ".txn-backup";
	/**
	 * Number of transaction file slots, 0 to 19. New transactions take slot counter mod 20, and
	 * commitPendingTxns scans the same range.
	 */
	private static final int TXN_MAX_CONCURRENT = 20;
	/**
	 * Digest used both to compute the server certificate fingerprint and to pin it in the TLS
	 * client factory.
	 */
	private static final String FINGERPRINT_ALGORITHM = "SHA1";
	/**
	 * Certificate strings are cut to this length before being stored in bundle settings.
	 */
	private static final int MAX_BUNDLE_CONFIG_VALUE_LENGTH = 255;

	private static final Logger logger = Logger.getLogger(Activator.class);
	/**
	 * Shared parent logger for the whole package prefix. The file appender is attached here and
	 * debug mode switches its level between DEBUG and INFO.
	 */
	private static final Logger papercutRootLogger = Logger.getLogger("biz.brarorex");

	/**
	 * Holds the instance service registration and maintenance thread added in start; stop releases
	 * them.
	 */
	private final Resources _bundleResources = new Resources();

	/**
	 * Owns the reconnect loop and the state shared between sessions. Fields are read and written
	 * through synchronized methods on this instance, and the logout timer task is guarded by the
	 * same monitor, even when code inside a session touches it.
	 */
	class ApplicationInstanceImpl implements ApplicationInstance {
		private final BundleContext _bundleContext;
		/**
		 * Message key for the current connection status, with its parameters in the next field. It
		 * is set to "connecting" at each attempt and to the failure's key after an error.
		 */
		private String _statusMessageKey;
		private Object[] _statusMessageParams; // associated params if any
		/**
		 * Updated by callers of setJobCount; isBusyPrinting reports true while it is above zero.
		 */
		private int _jobCount;
		private int _jobCountTimeoutSecs;
		/**
		 * Set just before each session runs and not cleared here, so after a session ends it still
		 * points to the ended one until the next connect.
		 */
		private DeviceSession _mostRecentDeviceSession;
		/**
		 * Increases once per transaction under this monitor; its value mod TXN_MAX_CONCURRENT
		 * picks the file slot.
		 */
		private int _txnCounter;
		private File _fileStorageRoot;
		/**
		 * Created once in run and shared by every session's logout tasks; _logoutTask is the one
		 * scheduled task, or null.
		 */
		private Timer _timer;
		private TimerTask _logoutTask;
		/**
		 * Set true when the server presents a certificate that has not been accepted; cleared at
		 * the start of every connection attempt.
		 */
		private boolean isCertificateApprovalRequired;
		
		/**
		 * Start values only; each connect overwrites both colours from device config, and the
		 * getters turn empty or "DEFAULT" into null.
		 */
		private String headerColor = "white";
		private String headerTextColor = "black";

		/**
		 * Synchronized so readers never see a new key paired with the old parameters.
		 */
		private synchronized void updateStatusMessage(String messageKey,
				Object[] params) {
			_statusMessageKey = messageKey;
			_statusMessageParams = params;
		}

		private ApplicationInstanceImpl(BundleContext bundleContext) {
			_bundleContext = bundleContext;
		}

		/**
		 * Publishes a ConfigService backed by bundle configuration. getSettings builds a fresh
		 * SettingsWrapper on every call, so it always reflects the latest saved values.
		 */
		private OsgiServiceRegistration<ConfigService> createConfigService() {
			return new OsgiServiceRegistration<ConfigService>(_bundleContext,
					"config service", ConfigService.class,
					new ConfigService() {
						public Map<String, String> getSettings()
								throws InterruptedException {
							return (new SettingsWrapper(_bundleContext))
									.getProperties();
						}

						// Errors are logged and rethrown as IOException, so a caller can tell a
						// failed save.
						public void saveSettings(Map<String, String> settings)
								throws IOException {
							// A per-call Resources is released in finally, so the Configuration
							// service reference is returned on success and on failure.
							Resources resources = new Resources();
							try {
								Configuration configService = resources.add(new OsgiMustHaveResource<Configuration>(
										_bundleContext, Configuration.class));

								BundleConfiguration bundleConfig = configService
										.getBundleConfiguration();
								// putAll merges, so keys absent from the passed map keep their
								// stored values.
								bundleConfig.putAll(settings);
							} catch (Exception ex) {
								logger.error(ex, ex);
								IOException ioex = new IOException(ex.toString());
								ioex.initCause(ex);
								throw ioex;
							} finally {
								resources.release();
							}
						}

						public void writeLog(OutputStream out)
								throws IOException {
							// write at most MAX_LOG_TO_DOWNLOAD files, oldest first
							String baseLogFile = getLogFile();
							long totalBytes = 0;

							for (int i = MAX_LOG_TO_DOWNLOAD - 1; i >= 0; --i) {
								String logFileName = baseLogFile
										+ (i == 0 ? "" : "." + i);
								File logFile = new File(logFileName);
								// Missing files are skipped, so a fresh install streams only the
								// base file. Files are concatenated into out with nothing between
								// them.
								if (logFile.exists()) {
									logger.debug("Sending contents of file: "
											+ logFileName);
									FileInputStream fis = new FileInputStream(logFile);
									try {
										byte[] buffer = new byte[4096];  // size arbitrary
										int read;
										
										// Copies in 4096-byte chunks until read returns -1;
										// totalBytes sums the bytes over all files, only for the
										// debug line.
										while ((read = fis.read(buffer)) >= 0) {
											out.write(buffer,0,read);
											totalBytes += read;
										}
									} finally {
										fis.close();
									}
								}
							}

							logger.debug("Total log file bytes written: "
									+ totalBytes);
						}
					});
		}

		/**
		 * Copies the server's device config, fills in defaults for keys that are blank, sends only
		 * the newly defaulted keys back to the server, and returns the merged map as read-only.
		 */
		private Map<String, Object> fetchAndUpdateDeviceConfig(
				ServerConnection connection, final String serverLocale)
				throws ServerConnection.ConnectionException,
				InterruptedException {
			Hashtable<String, Object> deviceConfig = new Hashtable<String, Object>();
			deviceConfig.putAll(connection.getAllDeviceConfig());

			// check for newly reported properties and set default values
			final Hashtable<String, Object> newDeviceConfig = new Hashtable<String, Object>();

			// A key counts as missing when absent, empty or only whitespace; for example a stored
			// "  " is replaced by the default, while a stored "N" is kept.
			class SetDefault {
				void run(String key, String defaultValue) {
					String currentValue = (String) deviceConfig.get(key);
					if (StringUtils.isBlank(currentValue)) {
						newDeviceConfig.put(key, defaultValue);
					}
				}
			}

			new SetDefault().run(
					"ext-device.samsung.restricted.allow-multiple-login", "N");
			new SetDefault().run(
					"ext-device.samsung.email.personalized-sender", "Y");
			new SetDefault()
					.run("ext-device.samsung.email.locked-sender", "Y");
			new SetDefault().run(
					"ext-device.samsung.email.personalized-destination", "Y");
			new SetDefault().run("ext-device.samsung.login.show-release", "Y");
			new SetDefault().run(
					"ext-device.samsung.login.select-function", "DEFAULT");
			new SetDefault().run(
					"ext-device.samsung.delete-blocked-jobs-after-mins", "-1");
			new SetDefault().run(
					"ext-device.samsung.delete-blocked-jobs-on-logout", "N");
			new SetDefault().run("ext-device.samsung.header.color", "DEFAULT");
			new SetDefault().run("ext-device.samsung.header.textcolor",
					"DEFAULT");
			// update default config if we found any missing
			if (newDeviceConfig.size() > 0) {
				connection.setDeviceConfigs(newDeviceConfig);
				// Merged locally as well, so the returned map holds the defaults without
				// re-reading them from the server.
				deviceConfig.putAll(newDeviceConfig);
			}

			return Collections.unmodifiableMap(deviceConfig);
		}
		
		/**
		 * Fills the caller's table in place with the server's device messages. Any listed key that
		 * is blank is set to "DEFAULT", and only those keys are pushed back to the server.
		 */
		private void fetchAndUpdateCustomMessages(
			Hashtable<String, String> customMessages, ServerConnection connection) 
					throws ServerConnection.ConnectionException, InterruptedException {
			
			customMessages.putAll(connection.getAllDeviceMessages());
			final Hashtable<String, String> newMessages = new Hashtable<String, String>();
			
			class NewMessage {
				void run(String key) {
					String currentValue = customMessages.get(key);
					if (StringUtils.isBlank(currentValue)) {
						newMessages.put(key, "DEFAULT");
					}
				}
			}
			
			// setup any new custom messages with default as their value
			new NewMessage().run("welcome");
			if (newMessages.size() > 0) {
				connection.setDeviceMessages(newMessages);
				customMessages.putAll(newMessages);
			}
		}

		/**
		 * Opens a connection and registers the device, returning it only when registration yields
		 * a device id. Every other exit, including MessageKeyException and runtime errors, closes
		 * the connection first.
		 */
		private ServerConnection obtainServerConnection(
				final String serverHostname, final int serverPort,
				final String fingerprint, String deviceName)
				throws MessageKeyException, ServerConnection.ConnectionException {
			// Checked before any connection exists, so nothing needs closing on this path.
			if (StringUtils.isBlank(serverHostname)) {
				throw new MessageKeyException("Activator.hostNameNotSet",
						null, "serverHostname not set");
			}
			// The port is probed first: a TLS port gets the HTTPS client pinned to the given
			// fingerprint, otherwise a plain socket client is used.
			ServerConnection connection = new ServerConnection(
					serverHostname,
					serverPort,
					BinaryRPCHttpsConnectionClient.isSslPort(serverHostname,
							serverPort, "TLS", NETWORK_TIMEOUT) ? BinaryRPCHttpsConnectionClient
							.getFactory("TLS", FINGERPRINT_ALGORITHM,
									fingerprint)
							: BinaryRPCSocketConnectionClient.getFactory(),
					NETWORK_TIMEOUT);
			// Drives the finally block: it closes the connection unless the line just before the
			// return has run.
			boolean registered = false;
			try {
			// clear any pending certificate approval
			setCertificateApprovalRequired(false);
			
			// Checked after the connection is opened, which is why it sits inside the try that
			// closes it.
			if (StringUtils.isBlank(deviceName)) {
				throw new MessageKeyException("Activator.deviceNameNotSet",
						null, "deviceName not set");
			}

			String ourDeviceType = DEVICE_TYPE;
			Hashtable<String, Object> registerResult = connection
					.registerDevice(deviceName, ourDeviceType);

			// A blank deviceId means failure. DUPLICATE_NAME reports the device name, NOT_LICENSED
			// reports the device type, and any other code reports the raw code and message.
			if (StringUtils.isBlank((String) registerResult.get("deviceId"))) {
				String logMessage = "error registering device: "
						+ registerResult.get("errorCode") + " / "
						+ registerResult.get("errorMessage");
				if ("DUPLICATE_NAME".equals(registerResult.get("errorCode"))) {
					throw new MessageKeyException(
							"Activator.duplicateName",
							new Object[] { deviceName },
							logMessage);
				} else if ("NOT_LICENSED".equals(registerResult
						.get("errorCode"))) {
					throw new MessageKeyException(
							"Activator.licenseExceeded",
							new Object[] { ourDeviceType }, logMessage);
				}
				throw new MessageKeyException(
						"Activator.registrationError",
						new Object[] { registerResult.get("errorCode"),
								registerResult.get("errorMessage") },
						logMessage);
			}

			registered = true;
			return connection;
			} finally {
				if (!registered) {
					try {
						connection.close();
					} catch (Exception ex) {
						logger.error(ex, ex);
					}
				}
			}
		}

		/**
		 * Replays transaction files left by a previous run, one slot at a time, to the server.
		 * Holding this monitor makes it exclusive with the slot counter used by new transactions.
		 */
		private synchronized void commitPendingTxns(
				ServerConnection connection) {
			for (int i = 0; i < TXN_MAX_CONCURRENT; ++i) {
				File originalTxnFile = new File(getFileStorageRoot(), i
						+ TXN_FILE_SUFFIX);
				File backupTxnFile = new File(getFileStorageRoot(), i
						+ TXN_BACKUP_SUFFIX);
				if (originalTxnFile.exists() || backupTxnFile.exists()) {
					logger.warn("persisted txn found - committing");
					try {
						// Reads the fields in the order the persistence thread writes them: id,
						// comment, invoiced flag, then detail objects. It rebuilds one JobDetails
						// and completes the transaction with it, deleting the file it read in
						// every case.
						class CommitCopyDetails {
							void run(File txnFile) throws IOException,
									ClassNotFoundException,
									ServerConnection.ConnectionException,
									InterruptedException {
								try {
									logger.debug("Loading txn file: "
											+ txnFile);
									ObjectInputStream txnFileInput = new ObjectInputStream(
											new FileInputStream(txnFile));
									try {
										String transactionId = (String) txnFileInput
												.readObject();
										String comment = (String) txnFileInput
												.readObject();
										Boolean invoiced = (Boolean) txnFileInput
												.readObject();
										logger.debug("persisted txn read: "
												+ transactionId);

										// collate the data into multiple copy details
										ServerConnection.JobDetails jobDetails = new ServerConnection.JobDetails();
										boolean done = false;
										// Ends on the first IOException; EOFException after the
										// last object is one, so everything read up to that point
										// is committed. Objects of other types are skipped.
										while (!done) {
											try {
												Object details = txnFileInput
														.readObject();
												if (details instanceof ServerConnection.CopyDetails) {
													jobDetails
															.appendCopyDetails((ServerConnection.CopyDetails) details);
													logger.debug("found copy details: "
															+ details
																	.toString());
												}
												if (details instanceof ServerConnection.FaxJobDetails) {
													jobDetails
															.appendFaxDetails((ServerConnection.FaxJobDetails) details);
													logger.debug("found fax details: "
															+ details
																	.toString());
												}
												if (details instanceof ServerConnection.ScanJobDetails) {
													jobDetails
															.appendScanDetails((ServerConnection.ScanJobDetails) details);
													logger.debug("found scan details: "
															+ details
																	.toString());
												}
											} catch (IOException ex) {
												logger.debug("txn file: "
														+ ex.toString());
												done = true;
											}
										}

										// commit the job
										connection
												.completeDeviceTransaction(
														transactionId, -1,
														jobDetails, comment,
														invoiced);
										logger.debug("persisted txn committed");
									} finally {
										txnFileInput.close();
									}
								} finally {
									// Deleted even when the commit throws, so a file that fails is
									// not replayed on the next connect.
									txnFile.delete();
								}
							}
						}
						try {
							// Primary file first. If it cannot be read (IOException), the backup
							// holding the previous full write is tried; any other failure skips
							// the backup.
							new CommitCopyDetails().run(originalTxnFile);
							// Once the primary is committed, the backup is removed so it is not
							// replayed as a second charge on a later scan.
							backupTxnFile.delete();
						} catch (IOException ex) {
							new CommitCopyDetails().run(backupTxnFile);
						}
					} catch (ClientException ex) {
						logger.error(
								"can't commit persisted txn, txn data lost",
								ex);
					} catch (IOException ex) {
						logger.error(ex, ex);
					} catch (Throwable ex) { // anything goes wrong, delete the txn files!
						logger.error(ex, ex);
					}
				}
			}
		}

		/**
		 * Builds the session's look and feel. The footer image is fetched once over HTTP while the
		 * object is constructed; any IOException leaves the footer null.
		 */
		private DeviceSession.LookAndFeel createLookAndFeel(
				final String serverHostname, final int serverPortHttp,
				final Hashtable<String, String> customMessages) {
			return new DeviceSession.LookAndFeel() {
				private final byte[] cachedFooter;

				{
					byte[] tmpCache;
					try {
						URL imageUrl = new URL("http", serverHostname,
								serverPortHttp, "/custom/device/samsung/footer.png");

						DataInputStream input = new DataInputStream(
								imageUrl.openStream());
						// Fixed 51200-byte buffer: readFully stops at end of stream with
						// EOFException, which is swallowed. A shorter image therefore leaves zero
						// bytes after its data, and a longer one is cut at 51200 bytes.
						tmpCache = new byte[50 * 1024];
						try {
							input.readFully(tmpCache);
						} catch (EOFException ex) {
						} finally {
							input.close();
						}
						logger.info("using external footer");
					} catch (IOException ex) {
						logger.info("no external footer");
						tmpCache = null;
					}
					cachedFooter = tmpCache;
				}

				public byte[] getFooter() {
					return cachedFooter;
				}

				// Returns the same table the caller passed in, not a copy.
				public Hashtable<String, String> getCustomMessages() {
					return customMessages;
				}
			};
		}

		/**
		 * Logs only when the value actually changes.
		 */
		private synchronized void setJobCountTimeoutSecs(
				int jobCountTimeOutSecs) {
			if (jobCountTimeOutSecs != _jobCountTimeoutSecs) {
				logger.debug("updateJobCountTimeOutSecs: "
						+ jobCountTimeOutSecs);
				_jobCountTimeoutSecs = jobCountTimeOutSecs;
			}
		}

		private synchronized void setMostRecentDeviceSession(
				DeviceSession deviceSession) {
			_mostRecentDeviceSession = deviceSession;
		}
		
		private synchronized void setFileStorageRoot(File root) {
			logger.debug("File storage root to: " +  root);
			_fileStorageRoot = root;
		}
		
		private synchronized File getFileStorageRoot() {
			return _fileStorageRoot;
		}
		
		/**
		 * Before setFileStorageRoot runs the root is null, and File treats a null parent as
		 * absent, giving the bare file name.
		 */
		public synchronized String getLogFile() {
			return new File(_fileStorageRoot, LOG_FILE_NAME).getPath();
		}

		/**
		 * Sets DEBUG or INFO on every call, but logs only when the level changes.
		 */
		private synchronized void updateDebugMode(boolean debugMode) {
			final Level newMode = debugMode ? Level.DEBUG : Level.INFO;

			if (newMode != papercutRootLogger.getLevel()) {
				logger.info("Enable debug logging: " + debugMode);
			}

			papercutRootLogger.setLevel(newMode);
		}

		/**
		 * A non-blank override is applied directly. A blank one falls back to the resource
		 * manager's default site language, or does nothing if that manager is not yet available.
		 * Any throwable is only logged, so the session loop that calls this on every status round
		 * keeps running.
		 */
		private synchronized void setLocaleOverride(String localeOverrideText) {
			try {
				if (StringUtils.isNotBlank(localeOverrideText)) {
					logger.info("Setting locale override: " + localeOverrideText);
					Message.changeSamsungLocale(localeOverrideText);
				} else {
					// If we're not using an overridden locale,
					// we will use the default site language
					final ResourceManager resourceManager = net.xoaframework.ui.message.Message.getResourceManager("papercut");
					if (resourceManager == null) {
						// resource may not be instantiated yet
						logger.warn("PaperCut message resource is not yet available; cannot retrieve default language yet.");
					} else {
						final String defaultSiteLanguage = resourceManager.getDefaultSiteLanguage();
						logger.info("Setting locale override to default: " + defaultSiteLanguage);
						Message.changeSamsungLocale(defaultSiteLanguage);
					}
				}
			} catch (final Throwable ex) {
				logger.warn("setLocaleOverride(" + localeOverrideText + "): " + ex, ex);
			}
		}

		/**
		 * Synchronized on the instance, the same monitor resetLogoutTimer and dispatchLogout use
		 * for _logoutTask.
		 */
		public synchronized void stopLogoutTimer() {
			if (_logoutTask != null) {
				logger.debug("Stop logout timer.");
				_logoutTask.cancel();
				_logoutTask = null;
			}
		}

		/**
		 * The outer resource pairs a SyslogAppender with asyncAppender, while the inner Resources
		 * pairs asyncAppender with the root logger. releaseAppender releases only the inner one.
		 */
		private synchronized Resource<?> createSyslogAppender(
				final String syslogServer) throws Exception {
			final AsyncAppender asyncAppender = new AsyncAppender();
			return new LogAppenderResource(asyncAppender, "syslog appender") {
				@Override
				protected Appender obtainAppender() {
					return new SyslogAppender(SYSLOG_PATTERN, syslogServer,
							SyslogAppender.LOG_USER);
				}

				// Created by an instance initializer, so the inner resource is obtained as soon as
				// the outer resource object is constructed.
				Resources resources = new Resources() {
					{
						add(new LogAppenderResource(Logger.getRootLogger(),
								"async appender") {
							@Override
							protected Appender obtainAppender() {
								return asyncAppender;
							}
						});
					}
				};

				@Override
				protected void releaseAppender() {
					resources.release();
					// XXX arguably we could change level to close immediately,
					// but ...
				}
			};
		}

		/**
		 * Logs the platform system configuration on every loop iteration. The Configuration
		 * service is optional here, so each level is null-checked, and failures are only logged.
		 */
		private synchronized void logSystemConfig() {
			Resources resources = new Resources();
			try {
				Configuration xoaConfig = resources
						.add(new OsgiResource<Configuration>(_bundleContext,
								Configuration.class));
				if (xoaConfig != null
						&& xoaConfig.getSystemConfiguration() != null
						&& xoaConfig.getSystemConfiguration().getAll() != null
						&& xoaConfig.getSystemConfiguration().getAll()
								.entrySet() != null) {
					logger.info("system configuration:"
							+ xoaConfig.getSystemConfiguration().getAll());
				}

			} catch (Exception ex) {
				logger.error(ex, ex);
			} finally {
				resources.release();
			}
		}

		/**
		 * Runs on the maintenance thread. Setup comes first: storage root, file log, config
		 * service, timer, job-tracker thread and login integration. Each loop iteration then reads
		 * settings, connects, replays pending transactions, reads device config and blocks in a
		 * device session. Message-key errors set the status and retry after WAIT_AFTER_ERROR. Any
		 * other throwable, including an interrupt, ends the loop, and appResources releases
		 * everything set up here.
		 */
		private void run() throws InterruptedException {
			System.out.println("appInstance.run");

			Resources appResources = new Resources();
			try {
				PersistenceManager pmRes = appResources
						.add(new OsgiMustHaveResource<PersistenceManager>(
								_bundleContext, PersistenceManager.class));
				URL storageRootURI = pmRes
						.getPrivateStorage(SecurePartitions.HDD_SYS);

				// URL.getFile yields the path part of the private storage URL.
				final File storageRoot = new File(storageRootURI.getFile());
				setFileStorageRoot(storageRoot);

				// A failed file log does not stop the app; the failure goes to standard output
				// since the file appender is what failed.
				try {
					appResources
							.add(new LogAppenderResource(papercutRootLogger,
									"file appender") {

								@SuppressWarnings("synthetic-access")
								@Override
								protected Appender obtainAppender()
										throws Exception {

									return new RollingFileAppender(
											LOGFILE_PATTERN, getLogFile()) {
										{
											// Keeps up to MAX_LOG_TO_DOWNLOAD rolled files of 10
											// MB each besides the current one.
											this.setMaxBackupIndex(MAX_LOG_TO_DOWNLOAD);
											this.setMaxFileSize("10MB");
											this.setEncoding("UTF8");
										}
									};
								}
							});

					// DEBUG until the first loop iteration applies settings.debugMode.
					papercutRootLogger.setLevel(Level.DEBUG);

					logger.info("Starting: " + APP_NAME + " " + VERSION);
				} catch (Exception e) {
					System.out
							.println("Unable to setup log appender. "
									+ e.getMessage());
					e.printStackTrace(System.out);
				}

				// Registered before the loop because each iteration looks up ConfigService to read
				// its settings.
				appResources.add(createConfigService());

				// Stored in _timer so resetLogoutTimer can schedule on it; releasing the resource
				// cancels the timer and any pending task.
				_timer = appResources.add(new Resource<Timer>("timer") {

					@Override
					protected <Ex extends Exception> Timer obtainImpl()
							throws Ex {
						return new Timer();
					}

					@Override
					protected void releaseImpl() {
						_value.cancel();
					}
				});

				// The thread name ends with the current milliseconds mod 10000; for example a
				// clock ending in 5678 gives "job-tracker-5678".
				appResources
						.add(new ThreadResource("job-tracker-"
								+ (System.currentTimeMillis() % 10000),
								new Interruptible() {
									public void run()
											throws InterruptedException {
										(new JobTracker())
												.run(_bundleContext);
									}
								}));

				// Start of AA setup code.
				final AaManager aaMgr = appResources.add(new OsgiMustHaveResource<AaManager>(_bundleContext, AaManager.class));
				// The bundle's own provider is registered under the platform provider interface so
				// it can be looked up and selected below.
				final AaProvider aaProv = new AaProvider(
						_bundleContext,
						aaMgr,
						appResources.add(new OsgiMustHaveResource<PortalRegister>(
								_bundleContext, PortalRegister.class)));
				
				appResources.add(
						new OsgiServiceRegistration<net.xoaframework.aa.AaProvider>(
								_bundleContext, "aa provider",
								net.xoaframework.aa.AaProvider.class, aaProv));
				
				final AaManager.AaMode currentAuthMode = aaMgr.getAuthenticationMode();
				logger.debug("Current authentication mode: " + currentAuthMode);
				// Only NONE is changed, to DEVICE; any other mode is left as configured.
				if (currentAuthMode==AaManager.AaMode.NONE ) {
					logger.debug("Authentication not enable - enable device authentication.");
					aaMgr.setAuthenticationMode(AaManager.AaMode.DEVICE);
				} else {
					logger.debug("Leave authentication mode unchanged.");
				}

				// Fixed 8-second pause before the login UI lookup. An interrupt here ends run
				// through the outer catch.
				Thread.sleep(8000);
				// The filter keeps only the login UI whose name equals the literal. Each
				// getService is balanced by ungetService in finally.
				final AaLoginUI loginUI = appResources
						.add(new OsgiMustHaveResource<AaLoginUI>(_bundleContext,
								AaLoginUI.class,
								new Utils.ServiceFilter() {
									public boolean allow(ServiceReference ref) {
										try {
											return "PaperCut"
													.equals(((AaLoginUI) _bundleContext
															.getService(ref))
															.getName());
										} finally {
											_bundleContext.ungetService(ref);
										}
									}
								}));

				logger.debug("Setup PaperCut as the login UI: " + loginUI);
				aaMgr.setCurrentAaLoginUiForLUI(loginUI.getName());

				Thread.sleep(5000);
				// Matches by the name of aaProv, so the provider registered above is chosen among
				// all registered providers.
				final net.xoaframework.aa.AaProvider myProv = appResources
						.add(new OsgiMustHaveResource<net.xoaframework.aa.AaProvider>(
								_bundleContext,
								net.xoaframework.aa.AaProvider.class,
								new Utils.ServiceFilter() {
									public boolean allow(ServiceReference ref) {
										try {
											return aaProv.getName()
													.equals(((net.xoaframework.aa.AaProvider) _bundleContext
															.getService(ref))
															.getName());
										} finally {
											_bundleContext.ungetService(ref);
										}
									}
								}));
				
				logger.debug("Setup PaperCut as the AA provder: " + myProv);
				aaMgr.setCurrentAaProvider(myProv.getName());

			
				// Disable print authentication for the current authentication mode.
				if (aaMgr.getAuthenticationMode()==AaManager.AaMode.DEVICE) {
					logger.debug("Disable print authentication (device auth).");	
					aaMgr.setPrintAuthentication(false);
				}
				else if (aaMgr.getAuthenticationMode()==AaManager.AaMode.APPLICATION) {
					logger.debug("Disable print authentication (application auth).");
					aaMgr.setApplicationSecurity("Print", false);
				}
			// End of AA setup code. 
				
				while (true) {
					// Thread.interrupted clears the flag, and it is checked once per reconnect.
					if (Thread.interrupted()) {
						logger.debug("appInstance: Thread.interrupted()");
						break;
					}

					// Per-iteration resources: released in finally, so the config service and
					// syslog appender are obtained again with fresh settings on the next attempt.
					Resources sessionResources = new Resources();
					try {
						logger.debug("appInstance.run loop: " + APP_NAME + " "
								+ VERSION);

						logSystemConfig();

						final ConfigService configService = sessionResources
								.add(new OsgiResource<ConfigService>(
										_bundleContext, ConfigService.class));
						SettingsWrapper settings = new SettingsWrapper(
								configService);

						// A syslog appender is added only when a server is set; changing it takes
						// effect on the next reconnect.
						if (StringUtils.isNotBlank(settings
								.getString("settings.syslogServer"))) {
							sessionResources
									.add(createSyslogAppender(settings
											.getString("settings.syslogServer")));
						}
						updateDebugMode(settings.getBoolean("settings.debugMode"));

						setLocaleOverride(settings.getString("settings.localeOverride"));

						updateStatusMessage("Activator.statusConnecting2",
								null);

						try {
							// The stored fingerprint is passed only once the user has accepted the
							// certificate; otherwise an empty string is passed.
							final ServerConnection connection = obtainServerConnection(
									settings.getString("settings.serverHostname"),
									settings.getInt("settings.serverPort"),
									settings.getBoolean("settings.serverAccept") ? settings
											.getString("settings.serverFingerprint")
											: "",
									settings.getString("settings.deviceName"));
							try {

								// if we've just connected successfully, record it in the settings
								if (!settings
										.getBoolean("settings.serverConnection")) {
									settings.putBoolean(
											"settings.serverConnection", true);
									try {
										settings.save();
										logger.debug("Persisted successful connection to server: "
												+ settings
														.getString("settings.serverHostname"));
									} catch (IOException e) {
										logger.error("Unable to persist successful server connection.");
									}
								}

								// flush any pending txn data from a previous boot
								commitPendingTxns(connection);
								if (Thread.interrupted()) {
									throw new InterruptedException();
								}

								// fetch server currency information
								Hashtable<String, Object> globalConfig = connection
										.getAllGlobalConfig();

								// fetch device display configuration
								Map<String, Object> deviceConfig = fetchAndUpdateDeviceConfig(
										connection,
										(String) globalConfig
												.get("server-locale"));
								// A device disabled by the admin goes down the retry path: status
								// set, 5-second sleep, reconnect.
								if ("Y".equals(deviceConfig
										.get("system.disabled-by-admin"))) {
									throw new MessageKeyException(
											"Activator.deviceDisabled", null,
											"device disabled");
								}

								if (Thread.interrupted()) {
									throw new InterruptedException();
								}

								// fetch custom message configuration 
								final Hashtable<String, String> customMessages = new Hashtable<String, String>();
								fetchAndUpdateCustomMessages(customMessages, connection);
								
								// Missing or non-numeric values fall back to the default: parseInt
								// of null or "abc" throws NumberFormatException, so both give the
								// default, such as 60.
								class GetConfigInt {
									int run(String key, int defaultValue) {
										try {
											return Integer
													.parseInt((String) deviceConfig
															.get(key));
										} catch (NumberFormatException ex) {
											return defaultValue;
										}
									}
								}

								setJobCountTimeoutSecs(new GetConfigInt().run("ext-device.samsung.release.show-busy.job-timeout", 60));

								// Comma-separated function list; for example "COPIER,FAX" tracks
								// copying and faxing but not scanning, and is not a release
								// station.
								List<String> deviceFunctions = Arrays
										.asList(StringUtils.split(
												(String) deviceConfig
														.get("system.device-function"),
												','));

								// set header background color
								String headerColor = (String) deviceConfig.get("ext-device.samsung.header.color");
								setHeaderColor(headerColor);
								
								// set header text color
								String headerTextColor = (String) deviceConfig.get("ext-device.samsung.header.textcolor");
								setHeaderTextColor(headerTextColor);

								// spin up a new device session
								final DeviceSessionImpl deviceSession = new DeviceSessionImpl(
										connection,
										(String) deviceConfig
												.get("system.config-last-updated"),
										new GetConfigInt()
												.run("system.inactivity-timeout-secs", 60),
										deviceFunctions.contains("COPIER"),
										deviceFunctions.contains("SCANNER"),
										deviceFunctions.contains("FAX"),
										deviceFunctions.contains("RELEASE_STATION"),
										Collections
												.unmodifiableList(Arrays
														.asList(StringUtils
																.split((String) deviceConfig
																		.get("system.allowed-auth-modes"),
																','))),
										"Y".equals(deviceConfig
												.get("system.auth-id-login-requires-pin")),
										"Y".equals(deviceConfig
												.get("system.auth-mask-id-number")),
										(String) deviceConfig
												.get("system.auto-login-user-name"),
										createLookAndFeel(
												settings.getString("settings.serverHostname"),
												settings.getInt("settings.serverPortHttp"),
												customMessages),
										DeviceUtils.getCurrencyFormat(
												(String) globalConfig
														.get("currency-symbol"),
												(globalConfig
														.get("currency-symbol-position-start") == null ? true : (Boolean) globalConfig
														.get("currency-symbol-position-start")),
												(String) globalConfig
														.get("decimal-symbol"),
												(globalConfig
														.get("balance-decimals") == null ? 2 : (Integer) globalConfig
														.get("balance-decimals"))),
										settings.getString("settings.localeOverride"),
										"Y".equalsIgnoreCase((String) deviceConfig
												.get("system.account-confirmation")),
										"Y".equalsIgnoreCase((String) deviceConfig
												.get("ext-device.samsung.login.show-release")),
										(String) deviceConfig
												.get("ext-device.samsung.login.select-function"),
										"Y".equalsIgnoreCase((String) deviceConfig
												.get("ext-device.samsung.email.personalized-sender")),
										"Y".equalsIgnoreCase((String) deviceConfig
												.get("ext-device.samsung.email.locked-sender")),
										"Y".equalsIgnoreCase((String) deviceConfig
												.get("ext-device.samsung.email.personalized-destination")),
										"Y".equalsIgnoreCase((String) deviceConfig
												.get("ext-device.samsung.restricted.allow-multiple-login")),
										new GetConfigInt()
												.run("ext-device.samsung.delete-blocked-jobs-after-mins",
														-1),
										"Y".equalsIgnoreCase((String) deviceConfig
												.get("ext-device.samsung.delete-blocked-jobs-on-logout")));
								// Set before run so the running session can be fetched through
								// getMostRecentDeviceSession.
								setMostRecentDeviceSession(deviceSession);

								// keep running the session until it is terminated
								Resources runSessionResources = new Resources();
								try {
									runSessionResources
											.add(new OsgiServiceRegistration<DeviceSession>(
													_bundleContext,
													"device session service",
													DeviceSession.class,
													deviceSession));
									// Blocks until the session is released by a config change, a
									// connection error or an interrupt.
									deviceSession.run();
								} finally {
									// Cleanup order: withdraw the service, mark the session
									// invalid, then clearLogin, which releases the current
									// transaction and starts its commit attempt.
									logger.debug("appInstance.run() release run session resources.");
									runSessionResources.release();
									deviceSession.release();
									deviceSession.clearLogin();
									logger.debug("appInstance.run() run session resources released.");
								}
							} finally {
								// Closed only after the session's cleanup has run.
								connection.close();
							}
						} catch (ConnectionCertificateException ex) {
							logger.error("Error connecting to server. "
									+ ex.getMessage());
							 processCertificateException(ex, settings);
						} catch (ClientException ex) {
							// Other client errors become a failed-to-connect status naming the
							// host, and go down the retry path.
							throw new MessageKeyException(
									"Activator.failedToConnect",
									new Object[] { settings
											.getString("settings.serverHostname") },
									ex.getMessage());
						}
					} catch (MessageKeyException ex) { // sleep and retry, may be a transient error
						// This key and its parameters stay visible until the next attempt sets the
						// connecting status.
						updateStatusMessage(ex.getMessageKey(),
								ex.getParameters());
						logger.error(
								"Error: " + ex.getMessage() + " Key: "
										+ ex.getMessageKey() + ", params: "
										+ Arrays.toString(ex.getParameters()),
								ex);
						logger.debug("sleeping " + WAIT_AFTER_ERROR
								+ " msec after error");
						Thread.sleep(WAIT_AFTER_ERROR);
					} finally {
						sessionResources.release();
					}
				}
			} catch (Throwable t) {
				logger.error(
						"Unexpected error in appInstance.run session run() - version: "
								+ VERSION + ": " + t.getMessage(), t);
			} finally {
				appResources.release();
			}
			logger.debug("appInstance.run end");
		}

		/**
		 * Logs the presented chain and computes its fingerprint. A fingerprint that differs from
		 * the stored one is persisted as pending. The approval flag is raised while the
		 * certificate is not accepted. Every path ends in failed-to-connect.
		 */
		private void processCertificateException(ConnectionCertificateException ex, SettingsWrapper settings) throws MessageKeyException, InterruptedException {
		
				ConnectionCertificateException certificateException = ex;
				X509Certificate[] certificates = certificateException
						.getCertificates();
				DeviceUtils.dumpCertificates(FINGERPRINT_ALGORITHM,
						certificates);
				String fingerprint = DeviceUtils.getFingerprint(
						FINGERPRINT_ALGORITHM, certificates);
				if (StringUtils.isNotBlank(fingerprint)) {
					if (!fingerprint.equals(settings
							.getString("settings.serverFingerprint"))) {
						// persistCertificate also writes serverAccept as false into the same
						// settings, so a changed certificate needs fresh approval before the check
						// below.
						persistCertificate(certificates[0], fingerprint, settings);
					}
					
					// if a certificate was detected and it has not been accepted yet,
					// mark it as requiring approval.
					if (!isCertificateApprovalRequired() && !settings
							.getBoolean("settings.serverAccept")) {
						setCertificateApprovalRequired(true);
					}
				}
				throw new MessageKeyException(
						"Activator.failedToConnect",
						new Object[] { settings
								.getString("settings.serverHostname") },
						ex.getMessage());
			}

		/**
		 * Stores the fingerprint, subject, issuer and validity dates, and sets serverAccept to
		 * false. A failed save is only logged. Each text is passed through abbreviate: a
		 * 300-character subject becomes 252 characters plus "...", 255 in all.
		 */
		private void persistCertificate(final X509Certificate certificate, final String fingerprint, final SettingsWrapper settings) {
					logger.debug("Storing new certificate and fingerprint: "
							+ fingerprint);
					
					// store the new fingerprint
					settings.putString(
							"settings.serverFingerprint", fingerprint);

					// store the certificate info
					settings
							.putString(
									"settings.certificateSubject",
									StringUtils.abbreviate(certificate
											.getSubjectDN().toString(),
											MAX_BUNDLE_CONFIG_VALUE_LENGTH));
					settings.putString(
								"settings.certificateIssuer",
								StringUtils
								.abbreviate(certificate
										.getIssuerDN()
										.toString(),
										MAX_BUNDLE_CONFIG_VALUE_LENGTH));
					// Dates use long date and time styles in the override locale, so the stored
					// text follows the configured language.
					String validFrom = DateFormat
							.getDateTimeInstance(
									DateFormat.LONG,
									DateFormat.LONG,
									new Locale(
											settings.getString("settings.localeOverride")))
							.format(certificate.getNotBefore());
					settings.putString(
							"settings.certificateValidFrom",
							StringUtils
									.abbreviate(validFrom,
											MAX_BUNDLE_CONFIG_VALUE_LENGTH));
					String validTo = DateFormat
									.getDateTimeInstance(
											DateFormat.LONG,
											DateFormat.LONG,
											new Locale(
													settings.getString("settings.localeOverride")))
									.format(certificate.getNotAfter());
					settings.putString(
							"settings.certificateValidTo",
							StringUtils.abbreviate(validTo,
											MAX_BUNDLE_CONFIG_VALUE_LENGTH));
					
					//set the accept value back to false so that the user has to approve again
					settings.putBoolean(
							"settings.serverAccept",
							false);
					
					try {
						settings.save();
					} catch (IOException ioex) {
						logger.error("Failed to store fingerprint.");
					}
		}

		public String getApplicationName() {
			return APP_NAME + " " + VERSION;
		}

		public synchronized String getStatusMessageKey() {
			return _statusMessageKey;
		}

		/**
		 * Returns the stored array itself, so callers share it with this instance.
		 */
		public synchronized Object[] getStatusMessageParams() {
			return _statusMessageParams;
		}

		public synchronized void setJobCount(int jobCount) {
			if (jobCount != _jobCount) {
				logger.debug("updateJobCount: " + jobCount);
				_jobCount = jobCount;
			}
		}

		public synchronized boolean isBusyPrinting() {
			return _jobCount > 0;
		}

		public synchronized int getJobCountTimeoutSecs() {
			return _jobCountTimeoutSecs;
		}

		public synchronized DeviceSession getMostRecentDeviceSession() {
			return _mostRecentDeviceSession;
		}

		/**
		 * Logs at debug level on every read.
		 */
		public synchronized boolean isCertificateApprovalRequired() {
			logger.debug("isCertificateApprovalRequired: "
					+ isCertificateApprovalRequired);
			return isCertificateApprovalRequired;
		}

		public synchronized void setCertificateApprovalRequired(
				boolean isCertificateApprovalRequired) {
			logger.debug("setCertificateApprovalRequired: Setting flag to "
					+ isCertificateApprovalRequired);
			this.isCertificateApprovalRequired = isCertificateApprovalRequired;
		}

		public synchronized void setHeaderColor(String headerColor) {
			this.headerColor = headerColor;
		}

		/**
		 * Empty or "DEFAULT" maps to null, while any other value is returned as is; for example
		 * "#336699" stays "#336699" and "DEFAULT" gives null. Only empty counts, so a value of
		 * spaces is passed through.
		 */
		public synchronized String getHeaderColor() {
			return !StringUtils.isEmpty(headerColor)
					&& !headerColor.equals("DEFAULT") ? headerColor : null;
		}

		public synchronized void setHeaderTextColor(String headerTextColor) {
			this.headerTextColor = headerTextColor;
		}

		public synchronized String getHeaderTextColor() {
			return !StringUtils.isEmpty(headerTextColor)
					&& !headerTextColor.equals("DEFAULT") ? headerTextColor : null;
		}

		/**
		 * One session per successful connection. Its configuration fields are fixed at
		 * construction, and login, status and transaction state are guarded by this object's
		 * monitor. run holds that monitor except while it waits, so server calls and login updates
		 * run between status rounds.
		 */
		class DeviceSessionImpl implements DeviceSession {
			private final ServerConnection _connection;
			private final String _configUpdate;
			private final int _idleTimeoutSecs;
			private final boolean _trackCopying;
			private final boolean _trackScanning;
			private final boolean _trackFaxing;
			private final boolean _isReleaseStation;
			private final List<String> _authModes;
			private final boolean _authIdWithPin;
			private final boolean _authMaskId;
			private final String _authAutoUsername;
			private final DecimalFormat _balanceFormat;
			private final DeviceSession.LookAndFeel _lookAndFeel;
			private final String _localeOverride;
			private final boolean _showAccountConfirmation;
			private final boolean _showReleaseOnLogin;
			private final String _selectFunctionAfterLogin;
			private final boolean _personalizedEmailSender;
			private final boolean _lockedEmailSender;
			private final boolean _personalizedEmailDestination;
			private final boolean _restrictedMultipleTxn;
			private final int _deleteBlockedJobsAfterMins;
			private final boolean _deleteBlockedJobsOnLogout;
			/**
			 * Once false it is never set back, so the run loop, acquire and the reconnect all
			 * treat the session as finished.
			 */
			private boolean _valid = true;
			private String _statusText;
			private String _loggedInUsername;
			private String _loggedInPassword;
			private String _loggedInEmailAddress;
			private String _loggedInCardNo;
			/**
			 * Holds a swiped card number for about one second, then a helper thread clears it.
			 */
			private String _swipedCardNo;
			private String _loginTarget;
			/**
			 * Restricted transactions by username and by shared account. They are added only when
			 * multiple transactions are not allowed and credit is limited, and removed on commit
			 * or cancel. While an entry exists, startTxn refuses a new one.
			 */
			private final Map<String, TxnWrapper> _restrictedUserTxns = new HashMap<String, TxnWrapper>();
			private final Map<SharedAccount, TxnWrapper> _restrictedAccountTxns = new HashMap<SharedAccount, TxnWrapper>();
			/**
			 * _lastTxn and _lastTxnTime let getLastTxn return the most recent transaction for 24
			 * hours.
			 */
			private TxnWrapperImpl _currentTxn;
			private TxnWrapperImpl _lastTxn;
			private long _lastTxnTime;

			private DeviceSessionImpl(ServerConnection connection,
					String configUpdate, int idleTimeoutSecs,
					boolean trackCopying, boolean trackScanning,
					boolean trackFaxing, boolean isReleaseStation,
					List<String> authModes, boolean authIdWithPin,
					boolean authMaskId, String authAutoUsername,
					DeviceSession.LookAndFeel lookAndFeel,
					DecimalFormat balanceFormat, String localeOverride,
					boolean showAccountConfirmation,
					boolean showReleaseOnLogin, String selectFunctionAfterLogin,
					boolean personalizedEmailSender, boolean lockedEmailSender, boolean personalizedEmailDestination,
					boolean restrictedMultipleTxn,
					int deleteBlockedJobsAfterMins,
					boolean deleteBlockedJobsOnLogout) {
				_connection = connection;
				_configUpdate = configUpdate;
				_idleTimeoutSecs = idleTimeoutSecs;
				_trackCopying = trackCopying;
				_trackScanning = trackScanning;
				_trackFaxing = trackFaxing;
				_isReleaseStation = isReleaseStation;
				_authModes = authModes;
				_authIdWithPin = authIdWithPin;
				_authMaskId = authMaskId;
				_authAutoUsername = authAutoUsername;
				_lookAndFeel = lookAndFeel;
				_balanceFormat = balanceFormat;
				_localeOverride = localeOverride;
				_showAccountConfirmation = showAccountConfirmation;
				_showReleaseOnLogin = showReleaseOnLogin;
				_selectFunctionAfterLogin = selectFunctionAfterLogin;
				_personalizedEmailSender = personalizedEmailSender;
				_lockedEmailSender = lockedEmailSender;
				_personalizedEmailDestination = personalizedEmailDestination;
				_restrictedMultipleTxn = restrictedMultipleTxn;
				_deleteBlockedJobsAfterMins = deleteBlockedJobsAfterMins;
				_deleteBlockedJobsOnLogout = deleteBlockedJobsOnLogout;
			}

			/**
			 * Asks the login provider to log out through the event manager; dispatch failures are
			 * only logged. Any pending logout timer task is then cancelled under the instance
			 * monitor.
			 */
			private void dispatchLogout() {
				Resources resources = new Resources();
				try {
					EventManager em = resources
							.add(new OsgiResource<EventManager>(_bundleContext,
									EventManager.class));
					if (em.getEventProcessor().processEvent("loginProvider",
							"logout", "")) {
						logger.debug("dispatched logout to client");
					} else {
						logger.warn("*** could not dispatch logout to client");
					}
				} catch (Exception ex) {
					logger.error(ex, ex);
				} finally {
					resources.release();
				}
				synchronized (ApplicationInstanceImpl.this) {
					if (_logoutTask != null) {
						_logoutTask.cancel();
					}
				}
			}

			/**
			 * Handles only the data-received topic. String data is treated as a card swipe, while
			 * byte-array data is only logged as at least 40 zero-padded hex digits of its
			 * BigInteger value. Other types are logged as unsupported.
			 */
			private EventHandler createCardListener() {
				return new EventHandler() {
					public void handleEvent(final Event event) {
						if (logger.isDebugEnabled()) {
							logger.debug("id reader event: " + event);
							StringBuilder sb = new StringBuilder();
							for (String propName : event.getPropertyNames()) {
								sb.append(" --" + propName + "="
										+ event.getProperty(propName));
							}
							logger.debug(sb.toString());
						}
						if (event
								.getTopic()
								.equals("system/idreader/IdReaderEvent/"
										+ IdReaderEvent.IdReaderEventType.IdReaderDataReceiveEv)) {
							IdReaderEvent.IdReaderDataType dataType = (IdReaderEvent.IdReaderDataType) event
									.getProperty("idReaderDataType");
							if (dataType == IdReaderEvent.IdReaderDataType.String) {
								String data = (String) event
										.getProperty("idReaderData");
								logger.info("id reader data received: " + data);
								updateSwipedCardNo(data);
							} else if (dataType == IdReaderEvent.IdReaderDataType.ByteArray) {
								byte[] data = (byte[]) event
										.getProperty("idReaderData");
								logger.info("id reader data received: "
										+ String.format("%040x",
												new BigInteger(data)));
							} else {
								logger.warn("Unsupported ID data type: "
										+ dataType + " data: "
										+ event.getProperty("idReaderData"));
							}
						}
					}
				};
			}
			
			/**
			 * Finds the app container and, in every app configuration named ScanToEmailAddress
			 * (any case), sets the recipient and sender flags from this session's login. A missing
			 * container is only logged, and any other exception is logged.
			 */
			private void updateScanEmailAddress() {
				// populate email destination
				try {
					XOAPluginContext pluginContext = new XOAPluginContext(_bundleContext);
					ServiceSelector<XOAAppContainer> serviceSelector = new ServiceSelector<XOAAppContainer>(XOAAppContainer.class);
					ServiceUsage<XOAAppContainer> usage = pluginContext.getServiceUsage(serviceSelector);
					XOAAppContainer appContainer = null;

					if (usage != null) {
						// Takes the first service and releases the usage at once; the reference is
						// still used below.
						appContainer = usage.getServices()[0];
						usage.releaseServices();
					}
					if (appContainer == null) {
						// can't find XOAAppContainer
						logger.debug("XOAAppContainer could not "
								+ "be found. Cannot populate email address");
					} else {
						try {
							List<Application> apps = appContainer.getAllApplications();
							for (Application app : apps) {
								logger.debug("app name="
										+ app.getMetaInfo(EAppKey.NAME));
	
								List<AppConfiguration> configurations = app
										.getConfigurations();
	
								if (configurations != null) {
									for (AppConfiguration config : configurations) {
										logger.debug("-- config="
												+ config.getDescriptor().name);
										if ("ScanToEmailAddress"
												.equalsIgnoreCase(config
														.getDescriptor().name)) {
											if (_personalizedEmailDestination) {
												// A null address is written as "", so a logout
												// clears the recipient field.
												config.put("to", (_loggedInEmailAddress != null ? _loggedInEmailAddress : ""));
											}
											// Sender field is editable only when the locked-sender
											// option is off.
											config.put("from_editable",
													!_lockedEmailSender);
											config.put("from_usedefaultsetting",
													_personalizedEmailSender);
										}
									}
								}
							}
						} catch (NoSuchMethodError ex) {
							// For firmware pre-1.16, there isn't the getAllApplications method
							logger.warn("pre-1.16 XOA -- no email address prepopulation");
						}
					}
				} catch (Exception ex) {
					logger.error(ex, ex);
				}
			}

			/**
			 * Registers a configuration-event handler, sets up the card reader and its event
			 * handler, then reports status to the server repeatedly until the session is invalid.
			 * Whatever way it exits, handlers are unregistered and a logout is dispatched.
			 */
			private void run() throws InterruptedException, ClientException {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}

				// while the device session is running, register interest in notifications
				Resources runSessionResources = new Resources();
				try {
					// A configuration event whose bundle id matches this bundle's symbolic name
					// ends the session, so the outer loop reconnects and rereads settings.
					runSessionResources.add(new OsgiEventHandler(
							_bundleContext,
							"system/configuration/NotificationEvent/*",
							new EventHandler() {
								public void handleEvent(final Event event) {
									String bundleId = (String) event
											.getProperty("bundleID");
									String ourBundleId = String
											.valueOf(_bundleContext.getBundle()
													.getSymbolicName());
									logger.debug("configuration event: "
											+ bundleId + " our bundle id: "
											+ ourBundleId);
									if (ourBundleId.equals(bundleId)) {
										release();
									}
								}
							}));

					// A missing card reader manager is logged and the session runs without card
					// login.
					try {
						IdReaderManager idReaderManager = runSessionResources
								.add(new OsgiResource<IdReaderManager>(
										_bundleContext, IdReaderManager.class));
						idReaderManager.setUseDefaultHIDCardReader(true);
						idReaderManager.setUseRawKeyCodes(false);
					} catch (Exception ex) {
						logger.error(
								"Unable to get card reader manager. Card reader will not work: "
										+ ex, ex);
					}
					runSessionResources.add(new OsgiEventHandler(
							_bundleContext, "system/idreader/IdReaderEvent/*",
							createCardListener()));

					//
					// send updates to the server
					//

					class SendStatus {
						void run() throws ServerConnection.ConnectionException,
								InterruptedException {
							// inform the server of our current status
							String newConfigUpdate = _connection
									.updateDeviceStatus(
											_loggedInUsername != null, false,
											_statusText == null ? "" : _statusText);
							if (!newConfigUpdate.equals(_configUpdate)) {
								logger.debug("New config update from server.");
								release();
							}
						}
					}

					new SendStatus().run();
					// The monitor is needed for wait. wait gives it up during each pause, which
					// lets the synchronized login and server methods run in between.
					synchronized (this) {
						for (int i = 0; _valid
								&& i < FAST_UPDATE_PERIOD_COUNT; ++i) {
							setLocaleOverride(_localeOverride);
							// Math.max keeps the timeout at 1 ms or more, since wait(0) would
							// block until notified. release's notifyAll ends a wait early.
							wait(Math.max(1, IDLE_UPDATE_PERIOD_FAST));
							new SendStatus().run();
						}
						// After the 30-minute fast phase, status goes out every 4 minutes for as
						// long as the session is valid.
						while (_valid) {
							setLocaleOverride(_localeOverride);
							wait(Math.max(1, IDLE_UPDATE_PERIOD_SLOW));
							new SendStatus().run();
						}
					}
				} finally {
					// Runs also when SendStatus throws a connection error, so the UI is told to
					// log out of the ended session.
					runSessionResources.release();
					dispatchLogout();
				}

				logger.debug("deviceSession.run end");
			}

			/**
			 * Synchronized for notifyAll; it wakes the waiting run loop, which then sends one more
			 * status and exits.
			 */
			private synchronized void release() {
				_valid = false;
				notifyAll();
			}

			public boolean isTracking(JobType jobType) {
				switch (jobType) {
				case COPY:
					return _trackCopying;
				case SCAN:
					return _trackScanning;
				case FAX:
					return _trackFaxing;
				default:
					return false;
				}
			}

			public DecimalFormat getBalanceFormat() {
				return _balanceFormat;
			}

			public LookAndFeel getLookAndFeel() {
				return _lookAndFeel;
			}

			/**
			 * True when any of copy, scan or fax is tracked.
			 */
			public boolean isCopier() {
				if (_trackCopying || _trackScanning || _trackFaxing) {
					return true;
				}
				return false;
			}
			
			public boolean isReleaseStation() {
				return _isReleaseStation;
			}

			public List<String> getAuthModes() {
				return _authModes;
			}

			public boolean isAuthIdWithPin() {
				return _authIdWithPin;
			}

			public boolean isAuthMaskId() {
				return _authMaskId;
			}

			public String getAuthAutoUsername() {
				return _authAutoUsername;
			}
			
			public boolean isShowAccountConfirmation() {
				return _showAccountConfirmation;
			}

			public boolean isShowReleaseOnLogin() {
				return _showReleaseOnLogin;
			}

			/**
			 * Synchronized on the session, so server calls never overlap the status rounds. An
			 * interrupt or connection error also ends the session, forcing a reconnect; other
			 * client errors just propagate.
			 */
			public synchronized void withServerConnection(
					DeviceSession.ServerRunnable serverRunnable)
					throws ClientException, InterruptedException {
				try {
					serverRunnable.run(_connection);
				} catch (InterruptedException ex) {
					release();
					throw ex;
				} catch (ServerConnection.ConnectionException ex) {
					release();
					throw ex;
				}
			}

			public synchronized void setStatus(String statusText) {
				logger.debug("updateStatus: " + statusText);
				_statusText = statusText;
			}

			/**
			 * A null username is rejected, and the session should be cleared with clearLogin
			 * instead. An existing login is cleared first, which releases its transaction. The
			 * password is logged as "[hidden]" unless blank.
			 */
			public synchronized void updateLoggedInUser(String username,
					String password, String cardNo, String emailAddress) {
				if (username == null) { // can't reset to null! use clearLogin
					logger.error("username==null, use clearLogin() instead");
					return;
				}
				if (_loggedInUsername != null) {
					clearLogin();
				}
				logger.debug("updateLoggedInUser: username=" + username
						+ ", password=" + (StringUtils.isNotBlank(password) ? "[hidden]" : password)
						+ ", emailAddress=" + emailAddress
						+ ", cardNo=" + cardNo);
				_loggedInUsername = username;
				_loggedInPassword = password;
				_loggedInCardNo = cardNo;
				_loggedInEmailAddress = emailAddress;
				
				updateScanEmailAddress();
			}

			/**
			 * Asks the job tracker to delete blocked jobs when that option is on and someone was
			 * logged in. Scan-to-email config is refreshed only if an address had been set. The
			 * current transaction is released, which starts a commit attempt.
			 */
			public synchronized void clearLogin() {
				if (_deleteBlockedJobsOnLogout && _loggedInUsername != null) {
					JobTracker.setDeleteBlockedJobsNow(true);
				}
				_loggedInUsername = null;
				_loggedInPassword = null;
				_loggedInCardNo = null;
				if (_loggedInEmailAddress != null) {
					_loggedInEmailAddress = null;
					updateScanEmailAddress();
				}
				logger.debug("login cleared");
				if (_currentTxn != null) {
					_currentTxn.release();
					_currentTxn = null;
				}
				logger.debug("current txn: null");
			}

			public synchronized String getLoggedInUsername() {
				return _loggedInUsername;
			}

			public synchronized String getLoggedInPassword() {
				return _loggedInPassword;
			}

			public synchronized String getLoggedInCardNo() {
				return _loggedInCardNo;
			}

			public synchronized String getSwipedCardNo() {
				return _swipedCardNo;
			}

			public synchronized String getLoginTarget() {
				final List<String> oobAppTargets = Arrays.asList("HOME",
						"COPY", "SCANTOEMAIL", "SCANTOSERVER", "SCANTOPC",
						"FAX");
				final String function = StringUtils
						.trimToEmpty(_selectFunctionAfterLogin).toUpperCase();
				return "DEFAULT".equals(function) ? (StringUtils
						.isBlank(_loginTarget) ? "APP://HOME" : _loginTarget)
						: "RELEASE".equals(function) ? "/papercut/printReleaseApp.xoa"
								: oobAppTargets.contains(function) ? ("APP://" + function)
										: "APP://HOME";
			}

			/**
			 * Ignored unless CARD is an allowed auth mode. With a user logged in, a swipe logs
			 * them out instead of logging in. Otherwise the number is stored, sent to the login
			 * provider as a cardSwiped event, and cleared after one second by a separate thread.
			 */
			public synchronized void updateSwipedCardNo(String cardNo) {
				// do nothing if card authentication mode not enabled
				if (!_authModes.contains("CARD")) {
					logger.debug("card authentication not enabled, ignore card. Auth modes: "
							+ _authModes);
					return;
				}

				// if user already logged in, log them out
				if (StringUtils.isNotBlank(_loggedInUsername)) {
					logger.debug("User already logged in, logging out. User: "
							+ _loggedInUsername);
					dispatchLogout();
					return;
				}

				_swipedCardNo = cardNo;

				// notify the login provider that a card has been swiped
				Resources resources = new Resources();
				try {
					EventManager em = resources
							.add(new OsgiResource<EventManager>(_bundleContext,
									EventManager.class));
					em.getEventProcessor().processEvent("loginProvider",
							"cardSwiped", _swipedCardNo);
				} catch (Exception ex) {
					logger.error(ex, ex);
				} finally {
					resources.release();
				}

				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
							logger.debug("clear swiped card number: "
									+ _swipedCardNo);
							synchronized (DeviceSessionImpl.this) {
								_swipedCardNo = null;
							}
						} catch (InterruptedException e) {
						}
					}
				}, "update swiped card no.").start();
			}

			/**
			 * Synchronized on the instance because _logoutTask is shared with dispatchLogout and
			 * stopLogoutTimer. Any earlier task is cancelled and a new one is scheduled after the
			 * idle timeout; for example 60 seconds gives a 60000 ms delay.
			 */
			public void resetLogoutTimer() {
				synchronized (ApplicationInstanceImpl.this) {
					if (_logoutTask != null) {
						_logoutTask.cancel();
					}
					final Date resetTime = new Date();
					if (logger.isDebugEnabled()) {
						logger.debug("reset logout timer: " + _idleTimeoutSecs
								+ " secs at " + resetTime);
					}
					_timer.schedule(_logoutTask = new TimerTask() {
						@Override
						public void run() {
							try {
								synchronized (ApplicationInstanceImpl.this) {
									_logoutTask = null;
								}
								logger.debug("Logout timer fired.  Was set at: "
										+ resetTime);
								// The timed logout is skipped while a transaction is current.
								// Every throwable is caught, because a TimerTask that throws stops
								// the shared Timer thread.
								if (getCurrentTxn() == null) {
									dispatchLogout();
								} else {
									logger.debug("current txn, not logging out");
								}
							} catch (Throwable e) {
								logger.error("Error occurred handling logout timer: "
										+ e.getMessage(), e);
							}
						}
					}, _idleTimeoutSecs * 1000);
				}
			}

			public synchronized void setLoginTarget(String target) {
				logger.debug("setting login target=" + target);
				_loginTarget = target;
			}

			/**
			 * An existing restricted transaction for the user or account blocks a new one:
			 * restrictedRef becomes true and null is returned. Otherwise a new transaction begins
			 * on the server and is kept only if some job type still has credit. If none has, it is
			 * cancelled at once, restrictedRef becomes false and null is returned.
			 */
			public synchronized TxnWrapper startTxn(boolean personal,
					SharedAccount account, String comment, Boolean invoiced,
					BooleanReference restrictedRef) throws ClientException,
					InterruptedException {
				// Only logged; a new transaction still replaces _currentTxn without releasing the
				// old one.
				if (_currentTxn != null) {
					logger.error("existing current txn");
				}

				final String username = _loggedInUsername;
				logger.debug("selected account: "
						+ (personal ? username
								: (account == null ? "[no account]" : account
										.toString())));
				final TxnWrapperImpl existingTxn = (TxnWrapperImpl) (personal ? _restrictedUserTxns
						.get(username) : _restrictedAccountTxns.get(account));
				if (existingTxn == null) {
					TxnWrapperImpl newTxn = new TxnWrapperImpl(username,
							account, comment, invoiced);

					if (newTxn.hasCreditForMore(JobType.COPY)
							|| newTxn.hasCreditForMore(JobType.SCAN)
							|| newTxn.hasCreditForMore(JobType.FAX)) {
						_lastTxn = newTxn;
						_currentTxn = newTxn;
						_lastTxnTime = System.currentTimeMillis();
						logger.debug("new current txn: " + _currentTxn);
						return newTxn;
					}

					logger.debug("not enough credit");
					newTxn.cancel();
					if (restrictedRef != null) {
						restrictedRef.value = false;
					}
					return null;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("existing txn: " + existingTxn);
				}
				if (restrictedRef != null) {
					restrictedRef.value = true;
				}
				return null;
			}

			public synchronized TxnWrapper getCurrentTxn() {
				return _currentTxn;
			}

			/**
			 * Older than 24 hours (86,400,000 ms) returns null; before any transaction
			 * _lastTxnTime is 0, so this also returns null.
			 */
			public synchronized TxnWrapper getLastTxn() {
				if ((System.currentTimeMillis() - _lastTxnTime) > (24 * 60 * 60 * 1000)) {
					return null;
				}
				return _lastTxn;
			}

			public synchronized void setUserMessage(String userMessage) {
			}

			public synchronized int getDeleteBlockedJobsAfterMins() {
				return _deleteBlockedJobsAfterMins;
			}

			/**
			 * One server transaction for one user or shared account. Pending pages live in the
			 * three page maps until completeJob moves them into _jobDetails. A persistence thread
			 * mirrors both to a slot file, and the transaction is committed once nothing is
			 * pending and the session has released it.
			 */
			class TxnWrapperImpl implements TxnWrapper {
				// copies of constructor parameters
				final String _username;
				final SharedAccount _account;
				final String _comment;
				final Boolean _invoiced;

				// base transaction information
				final transient DeviceTransactionDetails _txn;
				final transient Map<PriceLine, Double> _copyCostModel;
				final transient ScanCostModel _scanCostModel;
				final transient FaxCostModel _faxCostModel;

				// persistence support
				final transient Thread _persistenceThread;

				// the following summaries are a short form of the underlying job details. they can be used to
				// calculate the running balance and are also the source of truth for persisted state. hence
				// job completion cannot be noted until the notification has been written to disk.
				final transient Map<String, Map<PriceLine, Integer>> _copyPages = new HashMap<String, Map<PriceLine, Integer>>();
				final transient Map<String, Integer> _scanPages = new HashMap<String, Integer>();
				final transient Map<String, Integer> _faxPages = new HashMap<String, Integer>();

				// the job details object is the record of completed jobs
				final transient JobDetails _jobDetails = new JobDetails();

				// transaction state flags
				transient boolean _isDirty;
				transient boolean _attached;
				transient boolean _committed;

				TxnWrapperImpl(String username, SharedAccount account,
						String comment, Boolean invoiced)
						throws ClientException, InterruptedException {
					this(username, account, comment, invoiced, true);
				}

				/**
				 * Begins the server transaction and fetches a cost model for each tracked job
				 * type. It records itself as restricted when needed, takes a file slot, and starts
				 * the persistence thread. The attached flag distinguishes the session's
				 * transaction from those created by acquire after release.
				 */
				private TxnWrapperImpl(final String username,
						final SharedAccount account, final String comment,
						final Boolean invoiced, boolean attached)
						throws ClientException, InterruptedException {
					_attached = attached;
					_username = username;
					_account = account;
					_comment = comment;
					_invoiced = invoiced;

					if (logger.isDebugEnabled()) {
						logger.debug("Create new txn for user: " + username
								+ ", account: " + account + ", attached: "
								+ attached);
					}

					// Holder class, because the anonymous runnable below cannot assign this
					// constructor's final fields directly.
					class CopierTransactionDetailsRef {
						DeviceTransactionDetails txn;
						Map<PriceLine, Double> copyCostModel;
						ScanCostModel scanCostModel;
						FaxCostModel faxCostModel;
					}

					final CopierTransactionDetailsRef txnRef = new CopierTransactionDetailsRef();
					withServerConnection(new ServerRunnable() {
						public void run(ServerConnection connection)
								throws ConnectionException, InterruptedException {
							txnRef.txn = connection
									.beginDeviceTransaction(
											_username,
											_account == null ? null
													: _account.sharedAccountId);

							Vector<String> copySizes = new Vector<String>() {
								{
									add("A4");
									add("A3");
									add("LETTER");
									add("TABLOID");
								}
							};

							Collection<PriceLine> priceLines = DeviceUtils
									.buildPriceLineCombinations(copySizes,
											false, false);
							if (_trackCopying) {
								txnRef.copyCostModel = connection
										.calculateCopierPageCosts(_username,
												priceLines);
							}

							if (_trackScanning) {
								txnRef.scanCostModel = connection
										.getScanCostModel(_username);
							}

							if (_trackFaxing) {
								txnRef.faxCostModel = connection
										.getFaxCostModel(_username);
							}
						}
					});

					this._txn = txnRef.txn;
					this._copyCostModel = txnRef.copyCostModel;
					this._scanCostModel = txnRef.scanCostModel;
					this._faxCostModel = txnRef.faxCostModel;

					// Registered as restricted only when limited credit and single transactions
					// apply; for example availableCredit -1 is unrestricted and is not registered.
					if (!_restrictedMultipleTxn && !isUnrestricted()) {
						if (_account == null) {
							_restrictedUserTxns.put(username, this);
						} else {
							_restrictedAccountTxns.put(account, this);
						}
					}

					// Slot number from the shared counter; for example counter value 21 gives slot
					// 1.
					final int txnCounter;
					synchronized (ApplicationInstanceImpl.this) {
						txnCounter = _txnCounter++ % TXN_MAX_CONCURRENT;
					}
					_persistenceThread = new Thread(new Runnable() {
						public void run() {
							final File txnFile = new File(
									getFileStorageRoot(), txnCounter
											+ TXN_FILE_SUFFIX);
							final File txnBackupFile = new File(
									getFileStorageRoot(), txnCounter
											+ TXN_BACKUP_SUFFIX);
							try {
								// Every TXN_PERSIST_INTERVAL, a dirty transaction is rewritten
								// under its own monitor, so each file is a consistent snapshot of
								// the page maps and completed details.
								while (!Thread.interrupted()) {
									// regular route - no memory or IO errors, just write state periodically and poll for interruption
									synchronized (TxnWrapperImpl.this) {
										try {
											if (_isDirty) {
												logger.debug("txn file: "
														+ txnFile.toString());
												// keep the previous txn file as the backup
												txnBackupFile.delete();
												txnFile.renameTo(txnBackupFile);
												txnFile.createNewFile();

												ObjectOutputStream out = new ObjectOutputStream(
														new FileOutputStream(
																txnFile));
												try {
													// write out transaction fields such as comment, invoiced flag
													//
													// TODO wait until end to write details to save flash, only
													// retain in memory
													//
													out.writeObject(_txn.transactionId);
													out.writeObject(_comment);
													out.writeObject(_invoiced);

													// write copier pages
													for (Map<PriceLine, Integer> job : _copyPages
															.values()) {
														for (Entry<PriceLine, Integer> entry : job
																.entrySet()) {
															CopyDetails copyDetails = new CopyDetails(
																	entry.getKey(),
																	entry.getValue());
															logger.debug("writing copy details: "
																	+ copyDetails
																			.toString());
															out.writeObject(copyDetails);
														}
													}

													// write out completed copier jobs
													for (CopyDetails copyDetails : _jobDetails
															.getCopies()) {
														logger.debug("writing copy details: "
																+ copyDetails
																		.toString());
														out.writeObject(copyDetails);
													}

													// write scan pages
													for (Integer pages : _scanPages
															.values()) {
														logger.debug("writing scan pages: "
																+ pages);
														ScanJobDetails scanDetails = new ScanJobDetails(
																"", pages);
														out.writeObject(scanDetails);
													}

													// write out completed scan jobs
													for (ScanJobDetails scanDetails : _jobDetails
															.getScans()) {
														logger.debug("writing scan details: "
																+ scanDetails
																		.toString());
														out.writeObject(scanDetails);
													}

													// write fax pages
													for (Integer pages : _faxPages
															.values()) {
														logger.debug("writing fax pages: "
																+ pages);
														FaxJobDetails faxDetails = new FaxJobDetails(
																"", pages);
														out.writeObject(faxDetails);
													}

													// write out completed fax jobs
													for (FaxJobDetails faxDetails : _jobDetails
															.getFaxes()) {
														logger.debug("writing fax details: "
																+ faxDetails
																		.toString());
														out.writeObject(faxDetails);
													}
												} finally {
													out.flush();
													out.close();
												}
												// Cleared only after a write without IOException; a
												// failed write stays dirty and is retried two
												// seconds later.
												_isDirty = false;
											}
										} catch (IOException ex) {
											logger.error(ex, ex);
										}
									}
									// Sleeps outside the monitor, so page updates are not blocked
									// between writes.
									Thread.sleep(TXN_PERSIST_INTERVAL);
								}
							} catch (InterruptedException ex) {
								// the interrupt should be due to release or cancel. the txn file gets deleted
							}

							// leaving no trace - we've committed or canceled (and canceling will mean that no one cares)
							logger.debug("deleting txn file: "
									+ txnFile.toString());
							// Reached after commit or cancel interrupts the thread; both files are
							// removed since the server now holds the result.
							txnFile.delete();
							logger.debug("deleting backup file: "
									+ txnBackupFile.toString());
							txnBackupFile.delete();
						}
					}, "txn persistence: " + txnCounter);

					_persistenceThread.start();
				}

				/**
				 * Completes the server transaction with empty job details and no comment or
				 * invoice flag, removes any restricted entry and marks the transaction committed.
				 * The persistence thread is then stopped, which deletes its files.
				 */
				private synchronized void cancel()
						throws ClientException, InterruptedException {
					logger.debug("canceling txn: " + this.toString());
					if (_committed) {
						logger.debug("[txn already canceled/committed]");
					} else {
						withServerConnection(new ServerRunnable() {
							public void run(ServerConnection connection)
									throws ConnectionException,
									InterruptedException {

								connection.completeDeviceTransaction(
										_txn.transactionId, -1,
										new JobDetails(), null, null);
								if (_account == null) {
									_restrictedUserTxns.remove(_username);
								} else {
									_restrictedAccountTxns.remove(_account);
								}
							}
						});
						_committed = true;

						// just force interrupt the persistence holdups
						_persistenceThread.interrupt();
					}
				}

				/**
				 * Runs the commit attempt on a new thread. That thread needs this object's
				 * monitor, so it proceeds only after the calling synchronized method returns.
				 */
				private void asyncTentativeCommit() {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								TxnWrapperImpl.this.syncTentativeCommit();
							} catch (ClientException ex) {
								logger.error("error committing txn", ex);
							} catch (InterruptedException ex) { // shouldn't happen
								logger.error("should not be happening", ex);
							}
						}
					}, "PaperCut: txn commit: " + _txn.transactionId);
					thread.start();
				}
				
				/**
				 * A job counts as pending until completeJob removes it; cancelling pages alone
				 * leaves the entry, even at zero pages.
				 */
				private boolean hasPendingJobs() {
					if (_copyPages.size() + _scanPages.size() + _faxPages.size() > 0) {
						return true;
					}
					return false;
				}

				/**
				 * Does nothing while jobs are pending or the session still holds this transaction.
				 * Every completion and release tries again, so whichever comes last commits. For
				 * example, a logout during a scan does not commit; the scan's completion then
				 * commits it.
				 */
				private synchronized void syncTentativeCommit()
						throws ClientException, InterruptedException {
					boolean hasPendingJobs = hasPendingJobs();
					logger.debug("syncTentativeCommit - has pending: " + hasPendingJobs + ", attached: " + _attached);
					
					if (hasPendingJobs || _attached) {
						if (logger.isDebugEnabled()) {
							logger.debug("Not committing txn yet: "
									+ this.toString());
						}
						return;
					}

					logger.debug("committing txn: " + this.toString());
					if (_committed) {
						logger.debug("[txn already canceled/committed]");
					} else {
						withServerConnection(new ServerRunnable() {
							public void run(ServerConnection connection)
									throws ConnectionException,
									InterruptedException {
								connection.completeDeviceTransaction(
										_txn.transactionId, -1, _jobDetails,
										_comment, _invoiced);
								if (_account == null) {
									_restrictedUserTxns.remove(_username);
								} else {
									_restrictedAccountTxns.remove(_account);
								}
							}
						});
						_committed = true;

						// just force interrupt the persistence holdups
						_persistenceThread.interrupt();
					}
				}

				/**
				 * Returns this while attached. After release it returns a new detached transaction
				 * for the same user and account, so later jobs go to a separate server
				 * transaction. It returns null when the session is invalid or creation fails.
				 */
				public synchronized TxnWrapper acquire() {
					if (!_valid) {
						logger.warn("TxnWrapper.acquire on invalid DeviceSession");
						return null;
					}

					try {
						if (logger.isDebugEnabled() && !_attached) {
							logger.debug("Creating new txn because existing is not attached to current session: "
									+ this.toString());
						}
						return (_attached) ? this : new TxnWrapperImpl(
								_username, _account, _comment, _invoiced,
								false);
					} catch (Exception ex) {
						logger.error(ex, ex);
						return null;
					}
				}

				/**
				 * Job types other than copy, scan and fax are ignored.
				 */
				public synchronized void completeJob(final JobType job,
						final String jobId) {
					if (logger.isDebugEnabled()) {
						logger.debug("Complete job: " + job + ", jobId: "
								+ jobId + ", txn: " + this.toString());
					}
					if (job.equals(JobType.COPY)) {
						completeCopyJob(jobId);
					} else if (job.equals(JobType.SCAN)) {
						completeScanJob(jobId);
					} else if (job.equals(JobType.FAX)) {
						completeFaxJob(jobId);
					}
				}

				/**
				 * Moves each price line count of the job into the completed details and drops the
				 * job. A commit attempt follows even for an unknown job id, which appends nothing.
				 */
				synchronized void completeCopyJob(String jobId) {
					if (_copyPages.get(jobId) != null) {
						for (Entry<PriceLine, Integer> entry : _copyPages
								.get(jobId).entrySet()) {
							CopyDetails copyDetails = new CopyDetails(
									entry.getKey(), entry.getValue());
							_jobDetails.appendCopyDetails(copyDetails);
						}
						_isDirty = true;
					}
					logger.debug("completeCopyJob: "
							+ _jobDetails.toString());
					_copyPages.remove(jobId);
					logger.debug("txn copy jobs: " + _copyPages.size());

					asyncTentativeCommit();
				}

				synchronized void completeScanJob(String jobId) {
					if (_scanPages.get(jobId) != null) {
						_jobDetails.appendScanDetails(new ScanJobDetails("",
								_scanPages.get(jobId)));
						_isDirty = true;
					}
					logger.debug("completeScanJob: "
							+ _jobDetails.toString());
					_scanPages.remove(jobId);
					logger.debug("txn scan jobs: " + _scanPages.size());

					asyncTentativeCommit();
				}

				synchronized void completeFaxJob(String jobId) {
					if (_faxPages.get(jobId) != null) {
						_jobDetails.appendFaxDetails(new FaxJobDetails("",
								_faxPages.get(jobId)));
						_isDirty = true;
					}
					logger.debug("completeFaxJob: "
							+ _jobDetails.toString());
					_faxPages.remove(jobId);
					logger.debug("txn fax jobs: " + _faxPages.size());

					asyncTentativeCommit();
				}

				/**
				 * Credit is computed on a copy of the completed details plus all pending pages, so
				 * the running balance includes jobs in progress.
				 */
				private DeviceUtils.CreditRemainingResponse getCreditRemaining() {
					// optimize: we've written completed jobs to job details.  make a copy and add the pending
					// jobs, then do the calculation.  not terribly expensive and don't have to worry about
					// keeping two totals in sync.
					JobDetails tmpDetails = new JobDetails(_jobDetails);
					for (Map<PriceLine, Integer> job : _copyPages.values()) {
						for (Entry<PriceLine, Integer> entry : job.entrySet()) {
							CopyDetails copyDetails = new CopyDetails(
									entry.getKey(), entry.getValue());
							tmpDetails.appendCopyDetails(copyDetails);
						}
					}
					for (int pages : _scanPages.values()) {
						tmpDetails.appendScanDetails(new ScanJobDetails("",
								pages));
					}
					for (int pages : _faxPages.values()) {
						tmpDetails
								.appendFaxDetails(new FaxJobDetails("", pages));
					}

					return DeviceUtils.getCreditRemaining(_txn, _copyCostModel, _scanCostModel, _faxCostModel, tmpDetails);
				}

				public synchronized boolean hasCreditForMore(JobType jobType) {
					return getCreditRemaining().hasCreditForMore(jobType);
				}

				public synchronized boolean isCostOverrun() {
					return getCreditRemaining().isCostOverrun();
				}

				/**
				 * Negative available credit marks the account as unrestricted; for example -1
				 * gives true and 0 gives false.
				 */
				public synchronized boolean isUnrestricted() {
					if (_txn.availableCredit < 0) {
						return true;
					}
					return false;
				}

				public synchronized double getBalance() {
					return getCreditRemaining().getBalance();
				}

				public synchronized SharedAccount getAccount() {
					return _account;
				}

				/**
				 * Detaches from the session and tries to commit, which succeeds only if no jobs
				 * are pending.
				 */
				synchronized void release() {
					_attached = false;
					logger.debug("txn released: " + this.toString());

					// perform async commit now - otherwise risk having a perpetually attached txn
					// maintained by a single user holding onto a login screen
					asyncTentativeCommit();
				}

				/**
				 * Adds pages per job and price line; for example adding 3 then 2 to the same job
				 * and line stores 5.
				 */
				public synchronized void addCopyPages(String jobId,
						PriceLine priceLine, int pages) {
					if (_copyPages.get(jobId) == null) {
						_copyPages.put(jobId, new HashMap<PriceLine, Integer>());
						logger.debug("txn copy jobs: " + _copyPages.size());
					}
					Map<PriceLine, Integer> job = _copyPages.get(jobId);
					if (job.get(priceLine) == null) {
						job.put(priceLine, pages);
					} else {
						job.put(priceLine, job.get(priceLine) + pages);
					}
					_isDirty = true;
				}

				/**
				 * Subtracts from an existing job and line, for example 5 minus 2 leaves 3. An
				 * unknown job returns without marking dirty, while an unknown line is logged but
				 * still marks dirty.
				 */
				public synchronized void cancelCopyPages(String jobId,
						PriceLine priceLine, int pages) {
					if (_copyPages.get(jobId) == null) {
						logger
								.error("cancelCopyPages: no such job");
						return;
					}
					Map<PriceLine, Integer> jobMap = _copyPages.get(jobId);
					if (jobMap.get(priceLine) == null) {
						logger
								.error("cancelCopyPages: no such priceline");
					} else {
						jobMap.put(priceLine, jobMap.get(priceLine) - pages);
					}
					_isDirty = true;
				}

				/**
				 * Same accumulation as copy pages, with a single count per scan job.
				 */
				public synchronized void addScanPages(String jobId, int pages) {
					if (_scanPages.get(jobId) == null) {
						_scanPages.put(jobId, 0);
						logger.debug("txn scan jobs: "
								+ _scanPages.size());
					}
					_scanPages.put(jobId, _scanPages.get(jobId) + pages);
					_isDirty = true;
				}

				/**
				 * Subtracts from the job's count; an unknown job is logged and left unchanged.
				 */
				public synchronized void cancelScanPages(String jobId, int pages) {
					if (_scanPages.get(jobId) == null) {
						logger
								.error("cancelScanPages: no such job");
						return;
					}
					_scanPages.put(jobId, _scanPages.get(jobId) - pages);
					_isDirty = true;
				}

				/**
				 * Same accumulation as scan pages, per fax job.
				 */
				public synchronized void addFaxPages(String jobId, int pages) {
					if (_faxPages.get(jobId) == null) {
						_faxPages.put(jobId, 0);
						logger.debug("txn fax jobs: " + _faxPages.size());
					}
					_faxPages.put(jobId, _faxPages.get(jobId) + pages);
					_isDirty = true;
				}

				public synchronized void cancelFaxPages(String jobId, int pages) {
					if (_faxPages.get(jobId) == null) {
						logger
								.error("cancelFaxPages: no fax job");
						return;
					}
					_faxPages.put(jobId, _faxPages.get(jobId) - pages);
					_isDirty = true;
				}

				/**
				 * Summary used in log lines; it is not synchronized, so it may read fields
				 * mid-update.
				 */
				@Override
				public String toString() {
					return new StringBuilder()
							.append("username=")
							.append(_username)
							.append(",account=")
							.append(_account == null ? "[personal]" : _account
									.toString())
							.append(",attached=")
							.append(_attached)
							.append(_committed ? ",committed" : "")
							.append(",copyJobs=")
							.append(_copyPages.size())
							.append(",scanJobs=")
							.append(_scanPages.size())
							.append(",faxJobs=")
							.append(_faxPages.size())
							.append(",txn=")
							.append(_txn == null ? "[no txn]" : _txn)
							.toString();
				}
			}
		}
	}

	/**
	 * Method called by the LifeCycle Manager when the bundle is started. When
	 * this method exits, the bundle must have finished starting.
	 * 
	 * @exception java.lang.Exception
	 */
	public void start(BundleContext bundleContext) throws Exception {
		// Written to standard output because log4j configuration is reset on the next line.
		System.out.println("starting bundle ...");

		try {
			// Clears any existing log4j appenders and settings before run attaches its own file
			// appender.
			LogManager.resetConfiguration();

			final ApplicationInstanceImpl appInstance = new ApplicationInstanceImpl(
					bundleContext);

			// The instance is registered before the maintenance thread starts, so other components
			// can read its status while it is connecting.
			_bundleResources
					.add(new OsgiServiceRegistration<ApplicationInstance>(
							bundleContext, "application instance service",
							ApplicationInstance.class, appInstance));

			// The maintenance thread runs appInstance.run; its name ends with the current
			// milliseconds mod 10000.
			_bundleResources.add(new ThreadResource("maintenance-thread-"
					+ (System.currentTimeMillis() % 10000), new Interruptible() {
				public void run() throws InterruptedException {
					appInstance.run();
				}
			}));
		} catch (Exception ex) {
			logger.error(ex, ex);
			throw ex;
		} catch (Throwable ex) { // some things in the OSGi API appear to throw errors ...
			logger.error(ex, ex);
			throw new Exception(ex);
		}
	}

	public void stop(BundleContext bundleContext) throws Exception {
		logger.info("stopping bundle ...");
		// Releases the instance registration and the maintenance thread; log4j is then reset,
		// removing the file appender.
		_bundleResources.release();
		LogManager.resetConfiguration();
		System.out.println("bundle stopped");
		logger.debug("Reset log configuration.");
	}

}
