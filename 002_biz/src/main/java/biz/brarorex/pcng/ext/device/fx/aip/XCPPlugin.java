package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.security.auth.AuthPermission;

import jp.co.fujixerox.xcp.plugin.repository.Plugin;
import jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor;
import jp.co.fujixerox.xcp.plugin.repository.PluginException;
import jp.co.fujixerox.xcp.plugin.repository.StatusImpl;

/**
 * XCPPlugin base class. Generic and common functionality for Plugin classes.
 */
@SuppressWarnings("restriction")
public abstract class XCPPlugin extends Plugin {

	/** Logger. */
	private final static Logger logger = LoggerFactory.getLogger(XCPPlugin.class.getName());

	/** Default authentication plugin-port. */
	public static final int DEFAULT_AUTH_PLUGIN_PORT = 8080;
	/** Default card plugin-port. */
	public static final int DEFAULT_CARD_PLUGIN_PORT = DEFAULT_AUTH_PLUGIN_PORT + 1;

	/** Plugin configuration: PaperCut server URL. */
	public static final String PLUGIN_APP_SERVER = "plugin.application-server";
	/** Plugin configuration: Syslog host:port. */
	public static final String PLUGIN_LOG_SYSLOG_SERVER = "plugin.log-syslog-server";
	/** Plugin configuration: TCP socket host:port. */
	public static final String PLUGIN_LOG_SOCKET_SERVER = "plugin.log-socket-server";
	/** Plugin configuration: Log to file enabled. */
	public static final String PLUGIN_LOG_FILE_ENABLED = "plugin.log-file-enabled";
	/** Plugin configuration: Maximum number of log files. */
	public static final String PLUGIN_LOG_FILE_MAX_NUMBER = "plugin.log-file-max-number";
	/** Plugin configuration: Frequency to log to HTTP application server. */
	public static final String PLUGIN_LOG_HTTP_APP_SERVER_FREQUENCY = "plugin.log-app-server-frequency";
	/** Plugin configuration: Plugin allows inbound external connections. */
	public static final String PLUGIN_INBOUND_CONNECTIONS = "plugin.inbound-connections";
	/** Plugin configuration: Card hold time. */
	public static final String PLUGIN_CARD_HOLD_TIME_MILLIS = "plugin.card-hold-time-millis";
	/** Plugin configuration: Card hold polling frequency. */
	public static final String PLUGIN_CARD_POLL_TIME_MILLIS = "plugin.card-poll-time-millis";
	/** Plugin configuration: Login plugin user access - in progress time. */
	public static final String LOGIN_IN_PROGRESS_TIME_MILLIS = "login.in-progress-time-millis";
	/** Plugin configuration: Login plugin user access - card hold time. */
	public static final String LOGIN_CARD_HOLD_TIME_MILLIS = "login.card-hold-time-millis";

	/** Standard PaperCut config file name. */
	protected static final String PAPERCUT_PROPERTIES = "papercut.properties";

	/** PaperCut App server URL. */
	protected static final String PROPERTY_APP_SERVER = XCPProvider.pluginProperties.getProperty("app.server", "");
	/** Plugin version. */
	protected static final String PROPERTY_APP_VERSION = XCPProvider.pluginProperties.getProperty("app.version", "");
	/** Plugin name. */
	protected static final String PROPERTY_APP_NAME = XCPProvider.pluginProperties.getProperty("app.name", "");

	/**
	 * Action list for the SocketPermission probes in logSecurityManager.
	 */
	public static final String SOCKET_CONNECT_ACCEPT_LISTEN_ACTION = "connect,accept,listen";
	/**
	 * Permission name for the AuthPermission probe.
	 */
	public static final String DO_AS_PRIVILEGED_ACTION = "doAsPrivileged";
	/**
	 * Permission name for the RuntimePermission probe.
	 */
	public static final String GET_CLASS_LOADER_ACTION = "getClassLoader";
	/** Applies to all non-privileged TCP ports. */
	public static final String NON_PRIVILEGED_PORT = ":1024-";

	/** Plugin description. */
	private final String pluginDescription;

	/** Plugin config. */
	private Properties _pluginProperties;

	/** Hosted embedded server. */
	private EmbeddedServer _server;

	/**
	 * Constructor.
	 * @param descriptor Plugin descriptor
	 */
	public XCPPlugin(final PluginDescriptor descriptor) {
		super(descriptor);
		// Combines name and version, e.g. "Login 1.2", used in log messages.
		pluginDescription = descriptor.getName() + " " + descriptor.getVersion();
	}


	/**
	 * Handler for when the plugin is started by the Plugin framework.
	 * @throws PluginException if plugin start failed
	 */
	@Override
	public void onStart() throws PluginException {
		// Config must load before initLogging, which reads _pluginProperties. This class returns
		// an empty set, never null, when the file is missing or unreadable.
		try {
			_pluginProperties = loadPluginConfig();
			initLogging();

			logger.info("--------------------------");
			logger.info("Start Plugin: " + pluginDescription);
			logger.info("Version: " + PROPERTY_APP_NAME + " " + PROPERTY_APP_VERSION);
			logger.info("Server URL: " + PROPERTY_APP_SERVER);
			logger.info("Operating System: " + System.getProperty("os.name") + "/" +
					System.getProperty("os.arch") + " " + System.getProperty("os.version"));
			logger.info("Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
			logger.info("Locale: " + System.getProperty("user.language") + "/" + System.getProperty("user.country"));
			logger.info("Timezone: " + System.getProperty("user.timezone"));
			logger.info("Plugin platform: " + XCPUtils.getPluginEngineVersion());
			logger.info("Plugin path: " + getPluginFile(".").getAbsolutePath());
			logger.info("Hostname: " + XCPUtils.getHostname() + " [" + XCPUtils.getIpAddress() + "]");
			logger.info("Memory (Free/Max/Total): " +
					(Runtime.getRuntime().freeMemory() / 1024) + "KB/" +
					(Runtime.getRuntime().maxMemory() / 1024) + "KB/" +
					(Runtime.getRuntime().totalMemory() / 1024) + "KB");
			logger.info("--------------------------");

		} catch (Throwable th) {
			logger.severe("Failed to start plugin " + pluginDescription + ": " + th);
			// Any Throwable aborts the start with status code 1. Registration and the embedded
			// server are then skipped.
			throw new PluginException(new StatusImpl(getDescriptor().getId(), 1, "Failed to start plugin", th));
		}

		logger.info(this + " configuration: " + _pluginProperties);

		// Registration happens before the server starts. Server failures are only logged, so the
		// plugin stays registered even if binding fails.
		XCPPluginRegistry.getInstance().register(this);
		startEmbeddedServer();
	}


	/**
	 * Initializes logging.
	 */
	void initLogging() {
		initLogging(_pluginProperties, false);
	}

	/**
	 * Initializes logging.
	 * @param properties Config properties
	 * @param changedOnly Enable only if values have changed
	 */
	void initLogging(final Properties properties, final boolean changedOnly) {
		// Tracks whether any sink was touched, so the summary is logged only when something was
		// reconfigured.
		boolean loggingInit = false;

		// always enable console logging
		LoggerFactory.enableConsoleLogging();

		// syslog
		if (!changedOnly || isPluginPropertyChanged(properties, PLUGIN_LOG_SYSLOG_SERVER)) {
			loggingInit = true;
			LoggerFactory.disableSyslogLogging();
			final String sysLogServer = properties.getProperty(PLUGIN_LOG_SYSLOG_SERVER);
			if (isConfigSet(sysLogServer)) {
				LoggerFactory.enableSyslogLogging(sysLogServer);
			}
		}

		// tcp socket
		if (!changedOnly || isPluginPropertyChanged(properties, PLUGIN_LOG_SOCKET_SERVER)) {
			loggingInit = true;
			LoggerFactory.disableSocketLogging();
			final String socketServer = properties.getProperty(PLUGIN_LOG_SOCKET_SERVER);
			if (isConfigSet(socketServer)) {
				initSocketLogging(socketServer);
			}
		}

		// http to application server
		if (!changedOnly || isPluginPropertyChanged(properties, PLUGIN_LOG_HTTP_APP_SERVER_FREQUENCY)
				|| isPluginPropertyChanged(properties, PLUGIN_APP_SERVER)) {
			loggingInit = true;
			LoggerFactory.disableHttpLogging();
			final String appServer = properties.getProperty(PLUGIN_APP_SERVER, "");
			final int logToAppServerFrequency = XCPUtils.getPropertyInt(properties, PLUGIN_LOG_HTTP_APP_SERVER_FREQUENCY, 0);
			if ((!XCPUtils.isEmpty(appServer)) && (logToAppServerFrequency > 0)) {
				LoggerFactory.enableHttpLogging(appServer + "/logFiles", logToAppServerFrequency);
			}
		}

		// file
		if (!changedOnly || isPluginPropertyChanged(properties, PLUGIN_LOG_FILE_MAX_NUMBER)
				|| isPluginPropertyChanged(properties, PLUGIN_LOG_FILE_ENABLED)) {
			loggingInit = true;
			LoggerFactory.disableFileLogging();
			final boolean fileLogging = XCPUtils.getPropertyBool(properties, PLUGIN_LOG_FILE_ENABLED, true);
			if (fileLogging) {
				final int maxFileNumber = XCPUtils.getPropertyInt(properties, PLUGIN_LOG_FILE_MAX_NUMBER, 10);
				LoggerFactory.enableFileLogging(this, maxFileNumber);
			}
		}

		if (loggingInit) {
			logger.info("Loggers enabled: " + XCPUtils.toString(LoggerFactory.getActiveLoggerHandlers()));
		}
	}


	/**
	 * Is the config property set to a valid value (i.e. not "", "DEFAULT")?
	 * @param confValue Value to check
	 * @return Is configured?
	 */
	static boolean isConfigSet(final String confValue) {
		// "DEFAULT" in any letter case counts as unset, the same as null or empty.
		return (!XCPUtils.isEmpty(confValue) && !"DEFAULT".equalsIgnoreCase(confValue));
	}

	/**
	 * Handler for when the plugin is stopped by the Plugin framework.
	 * @throws PluginException if plugin stop failed
	 */
	@Override
	public void onStop() throws PluginException {
		logger.info("Stop Plugin: " + pluginDescription);
		// Reverse of onStart: unregister first, then stop the server.
		XCPPluginRegistry.getInstance().unregister(this);
		stopEmbeddedServer();
	}

	/**
	 * Gets the plugin application log file name.
	 *
	 * @return Log file name
	 */
	public static String getPluginLogFileName() {
		// Fixed name, also used as the prefix match in getPluginLogFiles.
		return "papercut.log";
	}

	/**
	 * Gets all plugin output files.
	 * @return Plugin output files
	 */
	public File[] getPluginLogFiles() {
		// Lists every file whose name starts with the log name, so rotated files such as
		// "papercut.log.1" are included. Returns null if the work directory can't be listed.
		final File pluginDir = getDescriptor().getWorkFile(".");
		final File[] files = pluginDir.listFiles(new FilenameFilter() {
			public boolean accept(final File dir, final String name) {
				return name.startsWith(getPluginLogFileName());
			}
		});

		if (files != null) {
			Arrays.sort(files, new Comparator() {
				public int compare(Object o1, Object o2) {
					final File f1 = (File) o1;
					final File f2 = (File) o2;
					// The long difference is turned into -1/0/1 rather than cast to int. A cast
					// would overflow once two files differ by more than Integer.MAX_VALUE ms
					// (about 24.8 days). The sort puts the oldest file first.
					final long diff = f1.lastModified() - f2.lastModified();
					return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
				}
			});
		}

		return files;
	}

	/**
	 * Creates plugin output file stream for the given flags
	 *
	 * @param append Append or overwrite data to the file
	 * @return File stream containing all plugin output
	 * @throws IOException if unable to create and open file
	 */
	public synchronized FileOutputStream getPluginOutput(final boolean append) throws IOException {
		final String logFileName = getPluginLogFileName();
		File logFile = getPluginFile(logFileName);
		System.out.println(this + "getPluginOutput: " + logFile + ", append=" + append);

		if (append) {
			if (!logFile.isDirectory()) {
				if (!logFile.exists()) {
					try {
						if (!logFile.createNewFile()) {
							throw new IOException("Couldn't create output file: " + logFileName);
						}
					} catch (IOException e) {
						throw new IOException("Failed to write to output file: " + logFileName);
					}
				}

				return new FileOutputStream(logFile, true);
			}

			// A directory occupying the log name cannot be opened for appending.
			throw new IOException("Output file is a directory: " + logFileName);
		}

		// Overwrite mode: the existing log is removed before the file is reopened.
		getPluginFile(logFileName).delete();
		return getPluginOutput(logFileName);
	}

	/**
	 * Gets file defined by the file name in the plugin work file directory.
	 * @param fileName Work file name
	 * @return Plugin working file
	 */
	public synchronized File getPluginFile(final String fileName) {
		return getDescriptor().getWorkFile(fileName);
	}

	/**
	 * Applies changed logging configuration.
	 *
	 * @param properties Config properties
	 */
	public void notifyPluginConfig(final Properties properties) {
		logger.info(this + ": notifyPluginConfig: " + properties);
		// changedOnly=true compares against _pluginProperties, so this must run while those still
		// hold the old values.
		initLogging(properties, true);
	}

	/**
	 * Initializes the socket logging for the specified host and port.
	 * @param socketServer Server host:port
	 */
	static void initSocketLogging(final String socketServer) {
		// Expects exactly "host:port", e.g. "loghost:514" gives ["loghost", "514"]. Any other
		// number of colons only logs a warning. A non-numeric port throws NumberFormatException to
		// the caller.
		final String[] hostAndPort = socketServer.split(":");
		if (hostAndPort.length == 2) {
			LoggerFactory.enableSocketLogging(hostAndPort[0], Integer.valueOf(hostAndPort[1]));
		} else {
			logger.warning("Invalid host:port value: " + socketServer);
		}
	}

	/**
	 * Refreshes plugin configuration.
	 *
	 * @param properties Config properties
	 */
	void refreshPluginConfig(final Properties properties) {
		// Contents are replaced in place, so the object returned by getPluginProperties sees the
		// new values. They are then persisted.
		_pluginProperties.clear();
		_pluginProperties.putAll(properties);
		savePluginConfig(properties);
	}

	/**
	 * Saves plugin configuration to the plugin work directory.
	 * @param properties Properties to persist
	 */
	public void savePluginConfig(final Properties properties) {
		logger.info(this + ": savePluginConfig: " + properties);
		// Save failures are only logged; the in-memory config is already updated by then.
		try {
			final FileOutputStream out = getPluginOutput(PAPERCUT_PROPERTIES);
			try {
				properties.store(out, "PaperCut Configuration");
			} finally {
				out.close();
			}
		} catch (final IOException ex) {
			logger.severe("Failed to save plugin config: " + ex);
		}
	}

	/**
	 * Loads plugin configuration from the plugin work directory.
	 *
	 * @return Loaded properties (empty if the file is missing or unreadable)
	 * @throws IOException declared for subclasses
	 */
	public Properties loadPluginConfig() throws IOException {
		final Properties props = new Properties();
		try {
			File configFile = getPluginFile(PAPERCUT_PROPERTIES);
			if (configFile.exists()) {
				logger.info("Reading configuration file: " + configFile);
				FileInputStream in = new FileInputStream(configFile);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} else {
				logger.info("Configuration file not found: " + configFile);
			}
		} catch (IOException ex) {
			logger.severe("Failed to load plugin config: " + ex);
		}
		logger.info(this + ": loadPluginConfig: " + props);
		return props;
	}

	/**
	 * @return Plugin properties
	 */
	public Properties getPluginProperties() {
		return _pluginProperties;
	}

	/**
	 * Checks if the plugin property has changed.
	 *
	 * @param properties Properties to check (null counts as changed)
	 * @param propName Property name to check
	 * @return Changed?
	 */
	protected boolean isPluginPropertyChanged(Properties properties, final String propName) {
		// A null set counts as changed, which forces every logger to be reinitialised.
		if (properties == null) {
			return true;
		}
		// A missing key reads as "", so absent and empty compare equal. The comparison ignores
		// case.
		final String value = properties.getProperty(propName, "");
		final String origValue = getPluginProperties().getProperty(propName, "");
		return (!origValue.equalsIgnoreCase(value));
	}

	/**
	 * @return Embedded plugin server port
	 */
	public abstract int getEmbeddedServerPort();

	/**
	 * Starts the embedded server.
	 *
	 * @param externalServerEnabled            Is the server accessible externally?
	 * @param port                  Server port
	 */
	protected void startEmbeddedServer(final boolean externalServerEnabled, final int port) {
		try {
			final byte[] addr = externalServerEnabled ? new byte[] { 0, 0, 0, 0 } : null;
			_server = new EmbeddedServer(externalServerEnabled ? InetAddress.getByAddress(addr) : null,
											port > 0 ? port : DEFAULT_AUTH_PLUGIN_PORT, this);
		} catch (IOException e) {
			// On failure _server keeps its previous value.
			logger.severe(getDescriptor().getId() + ": Failed to start embedded server: " + e);
		}
	}

	/**
	 * Gets a list of network addresses on this machine.
	 *
	 * @return Network addresses on this machine
	 * @throws SocketException Network access exception
	 */
	static InetAddress[] listNetworkAddresses() throws SocketException {
		final List ret = new ArrayList();

		final Enumeration e = NetworkInterface.getNetworkInterfaces();
		// A null enumeration means no interfaces and yields an empty array. Loopback and IPv6
		// addresses are included.
		if (e != null) {
			while (e.hasMoreElements()) {
				final NetworkInterface ni = (NetworkInterface)e.nextElement();
				final Enumeration ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					final InetAddress ia = (InetAddress)ee.nextElement();
					ret.add(ia);
				}
			}
		}
		return (InetAddress[])ret.toArray(new InetAddress[ret.size()]);
	}

	/**
	 * Starts embedded server.
	 */
	protected synchronized void startEmbeddedServer() {
		// Inbound external connections stay off unless configured true.
		boolean externalServerEnabled = XCPUtils.getPropertyBool(getPluginProperties(), PLUGIN_INBOUND_CONNECTIONS, false);
		int port = getEmbeddedServerPort();

		// Diagnostic only. Failures are logged and the server start still proceeds.
		testNetworking(port);

		logger.info("Starting embedded web server: external=" + externalServerEnabled + ", port=" + port);
		startEmbeddedServer(externalServerEnabled, port);
	}

	/**
	 * Tests basic networking to help with diagnosing environment issues.
	 * @param port Desired listening port for the embedded server
	 */
	static void testNetworking(final int port) {
		logger.info("Network interface test: hostname=" + XCPUtils.getHostname() + ", IP=" + XCPUtils.getIpAddress());

		try {
			final InetAddress[] addresses = listNetworkAddresses();
			logger.info("Found network addresses: " + XCPUtils.toString(addresses));
		} catch (SocketException e) {
			logger.severe("Failed network test: " + e);
		}

		testServerSocket(port);
	}

	/**
	 * Tests server socket.
	 * @param port Desired listening port (0 to let system choose)
	 */
	static void testServerSocket(final int port) {
		logger.info("Server socket test: port=" + ((port > 0) ? String.valueOf(port) : "any"));

		try {
			// Port 0 lets the system pick a free port. The socket is closed at once so the real
			// server can bind the same port.
			final ServerSocket socket = new ServerSocket(port);
			socket.close();
			logger.info("Bound to port: " + port);
		} catch (IOException e) {
			logger.severe("Couldn't bind to port: " + port + ", error: " + e);
		}
	}

	/**
	 * Stops embedded server.
	 */
	protected synchronized void stopEmbeddedServer() {
		logger.info(getDescriptor().getId() + ": Stopping embedded server...");

		// After the first call _server is null, so repeated stops do nothing.
		if (_server != null) {
			_server.stop();
			_server = null;
		}
	}


	/**
	 * Logs the plugin security manager.
	 */
	protected static void logSecurityManager() {
		final SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			// ":1024-" covers ports 1024 and up, e.g. "localhost:1024-". These checks only log
			// their results.
			permissionEnabled(sm, new SocketPermission("localhost" + NON_PRIVILEGED_PORT, SOCKET_CONNECT_ACCEPT_LISTEN_ACTION));
			permissionEnabled(sm, new SocketPermission(XCPUtils.getIpAddress() + NON_PRIVILEGED_PORT, SOCKET_CONNECT_ACCEPT_LISTEN_ACTION));
			permissionEnabled(sm, new RuntimePermission(GET_CLASS_LOADER_ACTION));
			permissionEnabled(sm, new AuthPermission(DO_AS_PRIVILEGED_ACTION));
		} else {
			logger.info("No SecurityManager installed");
		}
	}


	/**
	 * Checks if the provided SecurityManager permission is enabled.
	 * @param manager Active security manager
	 * @param permission Permission to test
	 * @return Whether the permission is allowed
	 */
	static boolean permissionEnabled(final SecurityManager manager, final Permission permission) {
		boolean result = true;
		// A null permission returns true without being checked or logged.
		if (permission != null) {
			try {
				manager.checkPermission(permission);
			} catch (SecurityException e) {
				result = false;
			}
			logger.info("JVM permission: " + permission + "=" + result);
		}
		return result;
	}
}
