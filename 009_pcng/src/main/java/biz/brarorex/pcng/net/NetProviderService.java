package biz.brarorex.pcng.net;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetProviderService
{

	private static final Log logger =
	    LogFactory.getLog(NetProviderService.class);

	private static final String SYSPROP_PREFIX = "net-provider.";
	private static final String SYSPROP_HOME_DIRECTORY =
	    SYSPROP_PREFIX + "home";

	private static final long RPC_TIMEOUT_MILLIS = 30000L;

	private String _homeDirectory = null;

	private boolean _isHostedInAppServer = false;

	private NetProviderConfig _config;

	private ServerConnection _conn;

	public static void main(String[] args) throws IOException
	{
		runServiceStandalone();
	}

	private static void runServiceStandalone()
	{
		try
		{
			logger.info("Net provider service starting: "
			    + ApplicationInfo.getInstance().getDisplayVersionWithPlatformInfo());

			NetProviderService service = new NetProviderService();
			if (!service.initialiseStandaloneMode())
			{
				// Pause for a bit before exiting, so we don't immediately close
				// and cause a restart loop when running as a service
				try
				{
					Thread.sleep(10000);
				}
				catch (InterruptedException ie)
				{
					// do nothing, just shutdown
				}
				// Exit code 0 is used for a disabled or misconfigured service and 1 for an
				// unexpected error.
				System.exit(0);
			}

			service.startService();
		}
		catch (Throwable t)
		{
			logger.error("Unexpected error in net provider service: "
			    + t.getMessage(), t);
			System.exit(1);
		}
	}

	public static void runServiceHostedInAppServer(String serverHome,
	    int serverPort)
	{
		// Only a false return from initialiseHostedMode ends this loop. A throw is logged, and a
		// fresh service instance is built after 20 seconds.
		while (true)
		{
			try
			{
				NetProviderService service = new NetProviderService();

				if (service.initialiseHostedMode(serverHome, serverPort))
				{
					service.startService();
				}
				else
				{
					return;
				}
			}
			catch (Throwable t)
			{
				logger.error("Error occurred in hosted net provider service: "
				    + t.getMessage(), t);
				try
				{
					Thread.sleep(20000);
				}
				catch (InterruptedException e)
				{
					// do nothing
				}
			}
		}
	}

	public boolean initialiseStandaloneMode()
	{
		_isHostedInAppServer = false;
		_config = loadConfiguration(true);

		if (!_config.isEnabled())
		{
			logger.error("Net Provider service is not enabled.  Please make sure the service is configured. Shutting down...");
			return false;
		}

		if (_config.isHostedInAppServer())
		{
			logger.error("Net Provider service is configured to run in Application Server, not in standalone mode. Shutting down...");
			return false;
		}

		try
		{
			_config.verifyConfig();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			logger.error("Net Provider service is not correctly configured. Please make sure the service is configured. Shutting down...");
			return false;
		}

		// Connect to server
		_conn = setupServerConnection(_config);

		// Install shutdown hook
		Runtime.getRuntime().addShutdownHook(new ServiceShutdownHook());

		return true;
	}

	public boolean initialiseHostedMode(String serverHome, int serverPort)
	{
		_isHostedInAppServer = true;

		// This must come before loadConfiguration, which reads the home directory through
		// getHomeDirectory and would otherwise resolve it without the server location.
		_homeDirectory = findHostedHomeDirectory(serverHome);

		// connection.properties is not read in hosted mode. The connection always goes to the
		// loopback address on the port passed in.
		_config = loadConfiguration(false);

		if (!_config.isEnabled())
		{
			logger.debug("Not starting hosted net provider service, because it is not enabled.");
			return false;
		}

		if (!_config.isHostedInAppServer())
		{
			logger.debug("Not starting hosted net provider service, because it is not " +
			  "configured to run in hosted in the app server.");
			return false;
		}

		// These values overwrite any server address from config.properties, because they are set
		// after loading.
		_config.setServerIP("127.0.0.1");
		_config.setServerName("localhost");
		_config.setServerPort(serverPort);

		try
		{
			_config.verifyConfig();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			logger.error("Net Provider service is not correctly configured. Please make sure the service is configured. Not starting in hosted mode.");
			return false;
		}

		// Connect to server
		_conn = setupServerConnection(_config);

		return true;
	}

	public void startService()
	{
		sendStatusToServer("status-starting");

		logger.info("Start processing net log files.");

		processNetLogFile();

		sendStatusToServer("status-stopping");
	}

	private void processNetLogFile()
	{
		final LogParser parser = new LogParser();
		parser.setStatusHandler(new LogParser.ParserStatusHandler()
		{
			public void receiveParserStatus(String status)
			{
				// Parser status messages are passed straight to the server.
				_conn.setNetProviderStatus(status);
			}
		});

		final NetProviderState state = loadProviderState();

		// Start processing from the end of the log file, if the state file
		// does not exist
		boolean startProcessingFromEndOfFile = !state.isStateLoadedFromFile();

		// The helper threads share this parser and state with the main loop and start before the
		// first parse.
		setupServiceHelperThreads(parser, state);

		// Connect to server and receive any config updates
		updateConfigFromServer();

		while (true)
		{
			try
			{
				// parseLog returns only when stopped or failing. Each return leads back here,
				// where the rotation check decides whether to switch files before parsing resumes.
				if (hasLogBeenRotated(state))
				{
					state.reset();
					while (true)
					{
						String newLogFile = _config.findCurrentLogFile();
						// This uses the same 1024-byte minimum as hasLogBeenRotated, so a file
						// that check would refuse is not picked up here either. The loop polls
						// every 10 seconds until such a file appears.
						if (StringUtils.isNotBlank(newLogFile)
						    && IOUtils.getFileSize(newLogFile) >= 1024)
						{
							state.setLogFileName(newLogFile);
							// The checksum must be recalculated after the new name is set, because
							// hasLogBeenRotated compares it to detect a replaced file.
							state.recalcHeaderChecksum();
							break;
						}
						else
						{
							sendStatusToServer("cant-find-log-file",
							    _config.getLogFileMask(),
							    _config.getLogFileDirectory());
							logger.info("Cannot find log file to process, waiting for 10 secs.");
							Thread.sleep(10000);
						}
					}
				}

				// Process lines of the net log as they appear in the file
				parser.parseLog(_config, state, startProcessingFromEndOfFile,
				    true, -1);
				// Only the first parse after start may skip to the end of the file. Later passes
				// resume at the saved position.
				startProcessingFromEndOfFile = false;

				// On the slight chance that the "sending data" thread
				// notices that the log parser is not working and signals
				// it to stop (just after it starts parsing), make sure
				// we store the state
				sendParserDataToServer(parser, state);
			}
			catch (Throwable t)
			{
				// The 30 seconds reported to the server and the log must match the sleep below.
				long restartSecs = 30;
				sendStatusToServer("error-occurred-will-restart",
				    String.valueOf(restartSecs), t.getMessage());
				logger.error("Error occurred processing log files.  Will restart processing in 30 secs. "
				    + t.getMessage(), t);

				try
				{
					Thread.sleep(30000);
				}
				catch (InterruptedException e)
				{
					// Interrupted, how rude - but don't worry about it!
				}
			}

		}
	}

	private void setupServiceHelperThreads(final LogParser parser,
	    final NetProviderState state)
	{

		// Setup thread that sends net data to server periodically
		Thread sendToServerThread = new Thread(new Runnable()
		{
			public void run()
			{
				sendDataToServerPeriodically(state, parser);
			}
		}, "net-service-data-saver");
		// These are daemon threads, so they never keep the JVM alive on their own.
		sendToServerThread.setDaemon(true);
		sendToServerThread.start();

		// Setup thread that checks for log rotation periodically
		Thread checkForLogRotationThread = new Thread(new Runnable()
		{
			public void run()
			{
				checkForLogRotationPeriodically(state, parser);
			}
		}, "net-service-log-rotate-checker");
		checkForLogRotationThread.setDaemon(true);
		checkForLogRotationThread.start();

		// Setup thread that updates group membership
		if (_config.isGroupUpdatesEnabled())
		{
			logger.debug("Group updates enabled.  Starting group update thread.");

			Thread groupMembershipThread = new Thread(new Runnable()
			{
				public void run()
				{
					updateGroupMembershipPeriodically();
				}
			}, "net-service-group-updater");
			groupMembershipThread.setDaemon(true);
			groupMembershipThread.start();
		}
		else
		{
			logger.debug("Group updates not enabled.  Not starting group update thread.");

		}

	}

	private void updateGroupMembershipPeriodically()
	{

		final int maxToFetch = 100;
		final long millisBetweenGroupChecks = 60000; // Every minute

		while (true)
		{
			try
			{
				while (true)
				{
					// Each row holds the user name (String) at index 0 and whether the user has
					// net access (Boolean) at index 1.
					Vector<Vector<Object>> users =
					    _conn.getUsersThatRequireGroupChange(maxToFetch);

					performGroupChange(users);

					// A full batch of 100 refetches at once. A batch of 37 waits a minute before
					// the next fetch.
					if (users.size() != maxToFetch)
					{
						// No point waiting around if we've processed a full
						// batch.
						// There might be more users to update.
						try
						{
							Thread.sleep(millisBetweenGroupChecks);
						}
						catch (InterruptedException ie)
						{
							// do nothing
						}
					}
				}
			}
			catch (Throwable t)
			{
				logger.error("Error occurred in thread that checks for group membership changes: "
				    + t.getMessage(), t);
			}
		}
	}

	private void performGroupChange(Vector<Vector<Object>> users)
	{
		// An empty batch returns early, so the external process never runs with only the trailing
		// blank lines as input.
		if (users.size() == 0)
			return;

		boolean isDenyGroup = _config.isSecurityGroupContainsDeniedUsers();

		if (logger.isDebugEnabled())
		{
			logger.debug("Performing group membership update for group '"
			    + _config.getSecurityGroup() + "' for " + users.size()
			    + " users. IsDenyGroup: " + isDenyGroup);
		}

		// Build input that will be added and removed from group
		// Windows specific code
		String LINE_SEP = SystemUtils.LINE_SEPARATOR;
		StringBuilder input = new StringBuilder(users.size() * 10);
		for (Vector<Object> user : users)
		{
			String userName = (String)user.get(0);
			boolean userHasNetAccess = (Boolean)user.get(1);

			// In a deny group the membership is inverted. For example, a user with net access gets
			// 0 (removed) and a user without it gets 1 (added).
			boolean addToGroup =
			    isDenyGroup ? !userHasNetAccess : userHasNetAccess;

			// Each input line is the user name, a tab, then 1 to add or 0 to remove.
			input.append(userName).append('\t').append(addToGroup ? '1' : '0');

			input.append(LINE_SEP);
		}
		input.append(LINE_SEP);
		input.append(LINE_SEP);

		// Run group maintenance app to insert into group.
		String exePath =
		    new File(getHomeDirectory(), "bin/win/GroupMembers.exe")
		        .getAbsolutePath();
		final String[] cmd =
		    { exePath, ".", "change-members", _config.getSecurityGroup() };

		// Capture the std err/out
		final StringBufferLineHandler stdOutHandler =
		    new StringBufferLineHandler();
		final StringBufferLineHandler stdErrHandler =
		    new StringBufferLineHandler();
		final String inputString = input.toString();

		if (logger.isDebugEnabled())
		{
			logger.debug("Input to group modification process:\n" + inputString);
		}

		try
		{
			// Input is written as UTF-8. Failures are logged and not rethrown, so the update loop
			// moves on to its next fetch.
			int exitCode = ProcessUtils
			    .exec(
			        cmd,
			        new ProcessUtils.LineStreamHandler(new StringReader(
			            inputString), stdOutHandler, stdErrHandler, Charset
			            .forName("UTF-8")));
			String stdErr = stdErrHandler.getStringBuffer().toString();
			String stdOut = stdOutHandler.getStringBuffer().toString();
			if (exitCode != 0)
			{
				logger.error("Process to modify group membership exited with code: "
				    + exitCode + "\nStdErr: " + stdErr + "\nStdOut: " + stdOut);
			}
			else
			{
				if (StringUtils.isNotBlank(stdErr))
				{
					logger.warn("Some errors occurred modifying group membership. Errors: \n"
					    + stdErr);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error occurred modifying group membership. "
			    + e.getMessage(), e);
		}
	}

	private void checkForLogRotationPeriodically(NetProviderState state,
	    LogParser parser)
	{
		// This method is a bit of a hack, but should work in most situations.
		// Basically it works because it's hard to guarantee that we'll be
		// processing
		// the log file at all times. The log file gets filled up gradually, and
		// it's
		// possible we might not open the file in the minute it is rotated.

		final long millisBetweenRotateChecks = 120000; // 2 minutes
		final long millisBetweenRefreshes = 600000; // 10 minutes
		long lastRefresh = System.currentTimeMillis();

		while (true)
		{
			try
			{

				try
				{
					Thread.sleep(millisBetweenRotateChecks);
				}
				catch (InterruptedException ie)
				{
					// do nothing
				}

				if (!parser.isCurrentlyParsing())
				{
					// Parser not running now, so don't do anything
					logger.debug("Not currently parsing, do not perform log rotation check");
					// While the parser is idle the refresh timer keeps being reset, so the
					// 10-minute refresh counts only time spent parsing.
					lastRefresh = System.currentTimeMillis();
					continue;
				}

				// If time to refresh (and restart parser)
				if (((System.currentTimeMillis() - lastRefresh) >= millisBetweenRefreshes))
				{
					logger.debug("Refresh required, signal log parser to restart.");
					lastRefresh = System.currentTimeMillis();
					// Stopping the parser makes parseLog return in processNetLogFile, whose loop
					// then runs its own rotation check and opens the new file if one is found.
					parser.stopParsing();
					continue;
				}

				// Check if the log has been rotated
				boolean hasRotated = hasLogBeenRotated(state);
				if (!hasRotated)
				{
					continue;
				}

				logger.debug("Log rotated, signal log parser to restart.");
				lastRefresh = System.currentTimeMillis();
				parser.stopParsing();

			}
			catch (Throwable t)
			{
				logger.error("Error occurred whilst checking for log rotation: "
				    + t.getMessage(), t);
			}
		}

	}

	public static boolean netConfigFileExistsForHostedMode(String serverHome)
	{
		String homeDirectory = findHostedHomeDirectory(serverHome);

		// Try and find config file
		if (findConfigFile(homeDirectory, "config.properties") == null)
		{
			return false;
		}

		return true;
	}

	/**
	 * Do not call this with a lock out on state or parser, since it may "hang"
	 * for a little bit when checking for file existence and such.
	 * 
	 * @param currentLogState
	 * @return true if a new log file should be processed
	 */
	private boolean hasLogBeenRotated(NetProviderState currentLogState)
	{
		logger.debug("Checking to see if log file has been rotated.");
		File logDir = _config.getLogFileDirectoryFile();
		if (!logDir.exists() || !logDir.isDirectory() || !logDir.canRead())
		{
			// In the main loop this throw leads to a restart after 30 seconds. In the checker
			// thread it is only logged.
			throw new ApplicationException(
			    "Log directory does not exist. Please check configuration and log directory permissions: "
			        + logDir.getAbsolutePath());
		}

		// There was no previous log, so look for one
		if (StringUtils.isBlank(currentLogState.getLogFileName()))
		{
			logger.debug("No previous log, look for a new one.");
			return true;
		}

		// If the file no longer exists, it's definitely rotated.
		File oldFile = new File(currentLogState.getLogFileName());
		if (!oldFile.exists() || !oldFile.isFile())
		{
			logger.debug("Previous log no longer exists, look for a new one. Old file: "
			    + currentLogState.getLogFileName());
			return true;
		}

		// A current log file must exist and be large enough before rotating
		String newFileName = _config.findCurrentLogFile();
		// The old file still exists here, so rotation waits until a replacement is found and
		// reaches 1024 bytes.
		if (StringUtils.isBlank(newFileName))
		{
			logger.debug("Cannot find a new file, don't rotate yet.");
			return false;
		}
		long newFileSize = IOUtils.getFileSize(newFileName);
		if (newFileSize < 1024)
		{
			logger.debug("New file isn't large enough, don't rotate yet: "
			    + newFileName);
			return false;
		}

		// Does current filename match the current log file?
		if (!newFileName.equals(currentLogState.getLogFileName()))
		{
			logger.info("Found a new net log file (different name): "
			    + newFileName + " Old:  " + currentLogState.getLogFileName());
			return true;
		}

		// Is the file now smaller than when it was last read?
		if ((newFileSize >= 0)
		    && (newFileSize < currentLogState.getLogFilePosition()
		        .getFileSize()))
		{
			logger.info("Found a new net log file (smaller): "
			    + newFileSize
			    + " < "
			    + currentLogState.getLogFilePosition().getFileSize());
			return true;
		}

		// Does current checksum match the current log file?
		String newFileCheckSum =
		    NetProviderState.calcLogHeaderChecksum(newFileName);
		if (!newFileCheckSum.equals(currentLogState.getLogFileHeaderChecksum()))
		{
			logger.info("Found new log file (different checksums): "
			    + newFileCheckSum + " != "
			    + currentLogState.getLogFileHeaderChecksum());
			return true;
		}

		return false;
	}

	private void sendDataToServerPeriodically(NetProviderState currentState,
	    LogParser parser)
	{

		while (true)
		{
			try
			{

				// Wait for the set interval between sends
				try
				{
					// The period is read on every pass, so a changed value applies from the next
					// wait.
					Thread.sleep(_config.getSendToServerPeriodMillis());
				}
				catch (InterruptedException e)
				{
					// Do nothing
				}

				if (!parser.isCurrentlyParsing())
				{
					// Parser not running now, so don't do anything
					continue;
				}

				// Send data
				sendParserDataToServer(parser, currentState);

				// Check to see if config has changed
				if (updateConfigFromServer())
				{
					logger.debug("Signal log parser to restart.");
					parser.stopParsing();
				}

			}
			catch (Throwable t)
			{
				logger.error("Error occurred in thread that sends net data to application server: "
				    + t.getMessage(), t);
			}
		}

	}

	private void sendParserDataToServer(LogParser parser,
	    NetProviderState currentState)
	{
		// Check if time period has expired, requiring commit of usage data
		if (parser.isCommitOfTimePeriodDataOverdue())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Commit of time period data is overdue.  Forcing commit now.");
			}

			parser.commitCurrentTimePeriodData();
		}

		// Get parser state, clearing the current usage data.
		LogParser.LogParserState parserState =
		    parser.getParserStateAndClearCurrentUsageData();

		// Send usage data to server
		List<UserNetData> data = parserState.getUsageData();
		if (data.size() > 0)
		{
			if (logger.isDebugEnabled())
			{
				LogFileReader.FilePosition pos = parserState.getLogFilePosition();
				logger.debug("Sending usage data to server, for data up to line "
				    + (pos.getLineNumber() + 1)
				    + " of file: "
				    + currentState.getLogFileName());
			}

			sendStatusToServer("status-sending-usage-data");
			_conn.recordUsageData(data, _config.getTimePeriodSecs());
			sendStatusToServer("status-completed-sending-usage-data");
		}

		// The state is set after sending the usage data. If the service
		// stops after sending but before saving the state, the data is sent
		// again on restart rather than lost.
		currentState.setLogFilePosition(parserState.getLogFilePosition());
		currentState.setCustomParserState(parserState.getCustomState());
		// The state is saved on every call, even when no usage data was sent, so the file position
		// keeps up with lines that produced no usage.
		saveProviderState(currentState);
	}

	private ServerConnection setupServerConnection(NetProviderConfig conf)
	{
		// Set timeout to 30 seconds
		System.setProperty("sun.net.client.defaultReadTimeout",
		    String.valueOf(RPC_TIMEOUT_MILLIS));
		System.setProperty("sun.net.client.defaultConnectTimeout",
		    String.valueOf(RPC_TIMEOUT_MILLIS));

		// Connect and init a session with the app server.
		ServerConnection connection = null;
		String errorMsg = null;
		// This retries every 10 seconds until connected, so initialisation blocks until the server
		// is reachable. Each round tries the server name first, then the IP.
		while (connection == null)
		{
			try
			{
				connection =
				    new ServerConnection(conf.getServerName(),
				        conf.getServerPort(), false);

				// A failure in initSession also falls through to the IP attempt, not only a
				// failure to construct the connection.
				connection.initSession(conf.isGroupUpdatesEnabled());
			}
			catch (Exception e)
			{
				// Could not connect, but still alive, assume that some things
				// just take time to come online
				errorMsg = e.getMessage();

				logger.debug("Error connecting using server name. "
				    + e.getMessage(), e);

				// Try and connect using the ip address, in case that works
				try
				{
					connection =
					    new ServerConnection(conf.getServerIP(),
					        conf.getServerPort(), false);
					connection.initSession(conf.isGroupUpdatesEnabled());
				}
				catch (Exception e2)
				{
					logger.debug(
					    "Error connecting using IP. " + e2.getMessage(), e2);
					errorMsg = e2.getMessage();
					connection = null;
				}
			}

			if (connection == null)
			{
				try
				{
					int waitSecs = 10;
					logger.error("Unable to connect to server, waiting for "
					    + waitSecs + " seconds before retrying.  Error: "
					    + errorMsg);
					Thread.sleep(waitSecs * 1000);
				}
				catch (InterruptedException ie)
				{
					// Do nothing
				}
			}
		}

		return connection;
	}

	@SuppressWarnings("unused")
	private static void testLogParse() throws IOException
	{
		final String logFile =
		    "S:\\Development\\PaperCut Quota\\Sample Log Files\\Squid\\squid_httpd.log";
		NetProviderConfig config = new NetProviderConfig();
		config.setProxyFileFormat(ProxyFileFormat.SquidHTTPD);
		config.setTimePeriodSecs(120);

		final NetProviderState state = new NetProviderState();
		state.setLogFileName(logFile);

		final LogParser parser = new LogParser();

		// Tests the "Refresh" of a parser:
		// Thread 't' will cause the parser to stop after 8 seconds
		Thread t = new Thread(new Runnable()
		{
			public void run() throws RuntimeException
			{
				try
				{
					Thread.sleep(8000);
					System.out.println("STOP!");
					parser.stopParsing();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		t.setDaemon(true);
		t.start();

		parser.parseLog(config, state, false, true, -1);

		parser.printLogData();
	}

	// ---------------- LOAD CONFIG - MAIN METHOD --------------

	private NetProviderConfig loadConfiguration(boolean loadConnectionSettings)
	{
		return loadConfiguration(getHomeDirectory(), loadConnectionSettings);
	}

	private static NetProviderConfig loadConfiguration(String homeDirectory,
	    boolean loadConnectionSettings)
	{
		NetProviderConfig conf = new NetProviderConfig();

		conf.loadFromProperties(loadConfigFile(homeDirectory,
		    "config.properties", true));

		if (loadConnectionSettings)
		{
			conf.loadFromProperties(loadConfigFile(homeDirectory,
			    "connection.properties", true));
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Net config: " + conf);
		}

		return conf;
	}

	public static NetProviderConfig tryToLoadConfiguration(
	    boolean loadConnectionSettings)
	{
		try
		{
			return loadConfiguration(findHomeDirectory(), loadConnectionSettings);
		}
		catch (Exception e)
		{
			logger.error("Unable to load configuration file. " + e.getMessage());
			// On failure the caller gets a default config instead of an exception.
			return new NetProviderConfig();
		}
	}

	private boolean updateConfigFromServer()
	{
		try
		{
			NetProviderConfig configToUpdate = _config;
			boolean changed = false;

			Hashtable<String, Object> serverConf = _conn.getConfig();

			// Update all parts of config
			Integer intValue = (Integer)serverConf.get("time-period-secs");
			if (intValue != null)
			{
				int valueBefore = configToUpdate.getTimePeriodSecs();

				configToUpdate.setTimePeriodSecs(intValue);

				// This compares after the setter runs, so a value the setter adjusts is judged by
				// what was actually stored.
				if (valueBefore != configToUpdate.getTimePeriodSecs())
				{
					changed = true;
				}
			}

			Date d =
			    (Date)serverConf.get("ignored-remote-hosts-last-modified");
			// The host list is fetched only when the server's timestamp is newer than the one last
			// applied.
			if (d != null
			    && d.getTime() > configToUpdate
			        .getIgnoredRemoteHostsLastModified())
			{
				// Hosts were modified!
				configToUpdate.setIgnoredRemoteHosts(_conn
				    .getIgnoredRemoteHosts());

				configToUpdate.setIgnoredRemoteHostsLastModified(d.getTime());
				changed = true;
			}

			if (changed && logger.isDebugEnabled())
			{
				logger.debug("Received updated configuration from server.");
			}

			return changed;
		}
		catch (Exception e)
		{
			// Any failure returns false, so the parser is not restarted and the old settings
			// remain in use.
			logger.error("Unable to retrieve config settings from server.  Using the existing settings. ",
			    e);
			return false;
		}
	}

	private static Properties loadConfigFile(String homeDirectory,
	    String fileName, boolean errorIfFileDoesntExist)
	{

		// Search for the file
		String fullFilePath = findConfigFile(homeDirectory, fileName);
		if (fullFilePath == null)
		{
			if (errorIfFileDoesntExist) { throw new ApplicationException(
			    "Cannot find config file: " + fileName); }
			return new Properties();
		}

		// Read file
		Properties prop = new Properties();
		FileInputStream fin = null;
		try
		{
			logger.debug("Reading configuration from file: " + fullFilePath);
			fin = new FileInputStream(fullFilePath);
			prop.load(fin);
		}
		catch (Exception e)
		{
			logger.error("Unable to read config file: " + fullFilePath, e);
			throw new ApplicationException("Unable to load config file: "
			    + fullFilePath, e);
		}
		finally
		{
			IOUtils.closeQuietly(fin);
		}

		return prop;
	}

	private static String findConfigFile(String homeDirectory, String fileName)
	{
		// Search for the file

		String fullFilePath = null;
		// Lookup order is the name as given (relative to the working directory, or absolute), then
		// the home directory, then src/conf under home. The first readable match wins, and null
		// means none was found.
		File f = new File(fileName);
		if (f.exists() && f.canRead())
		{
			fullFilePath = f.getAbsolutePath();
		}
		else
		{
			f = new File(homeDirectory, fileName);
			if (f.exists() && f.canRead())
			{
				fullFilePath = f.getAbsolutePath();
			}
			else
			{
				f = new File(homeDirectory, "src/conf/" + fileName);
				if (f.exists() && f.canRead())
				{
					fullFilePath = f.getAbsolutePath();
				}
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Found config file: " + fullFilePath);
		}

		return fullFilePath;
	}

	private String getStateFileName()
	{
		return (new File(getHomeDirectory(), "net-provider.state"))
		    .getAbsolutePath();
	}

	private void sendStatusToServer(String key, String... args)
	{
		String s =
		    Messages.getString(NetProviderService.class, "NetProviderService."
		        + key, args);
		_conn.setNetProviderStatus(s);
	}

	private NetProviderState loadProviderState()
	{

		NetProviderState state = new NetProviderState();
		state.setStateLoadedFromFile(false);
		String fileName = getStateFileName();
		File f = new File(fileName);
		if (!f.exists())
		{
			logger.debug("Provider state file does not exist: " + fileName);
			return state;
		}

		Properties p = new Properties();
		FileInputStream fis = null;
		try
		{
			logger.debug("Loading provider state from file: " + fileName);
			fis = new FileInputStream(fileName);
			p.load(fis);

			// Load state
			state.loadFromProperties(p);
			// This stays true even when the checks below reset the state, so a state file that was
			// reset still stops processing from starting at the end of the log.
			state.setStateLoadedFromFile(true);

			// Validate / reset state
			if (StringUtils.isNotBlank(state.getLogFileName()))
			{
				LogFileReader.FilePosition pos = state.getLogFilePosition();
				// A negative position, or an offset past the recorded file size, cannot be resumed
				// from, so the state is reset instead of seeking there.
				if (pos.getBlockByteOffset() < 0 || pos.getFileSize() < 0
				    || pos.getNextCharInBlock() < 0)
				{
					logger.warn("Provider state invalid. Invalid file position. Resetting state. Pos: "
					    + pos);
					state.reset();
				}
				else if (pos.getBlockByteOffset() > pos.getFileSize())
				{
					logger.warn("Provider state invalid. File position larger than file size. Resetting state. "
					    + pos);
					state.reset();
				}
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("Loaded net provider state: " + state);
			}
		}
		catch (IOException e)
		{
			logger.error("Unable to read net provider state from file: "
			    + fileName + ". " + e.getMessage(), e);
			throw new ApplicationException(
			    "Unable to read net provider state from file: " + fileName);
		}
		finally
		{
			IOUtils.closeQuietly(fis);
		}

		return state;
	}

	private void saveProviderState(NetProviderState state)
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("Saving net provider state: " + state);
		}

		Properties p = new Properties();
		state.saveToProperties(p);

		String fileName = getStateFileName();
		FileOutputStream fos = null;
		try
		{
			// The state file is truncated and rewritten on every save.
			fos = new FileOutputStream(fileName);
			p.store(
			    fos,
			    "Do not modify this file.  Changing this may cause the net provider to fail.");
		}
		catch (IOException e)
		{
			logger.error("Unable to write net provider state to file: "
			    + fileName + ". " + e.getMessage(), e);
			throw new ApplicationException(
			    "Unable to write net provider state to file: " + fileName);
		}
		finally
		{
			IOUtils.closeQuietly(fos);
		}
	}

	public String getHomeDirectory()
	{
		// The home directory is resolved once and cached. In hosted mode it is already set by
		// initialiseHostedMode, so this lookup is skipped.
		if (StringUtils.isBlank(_homeDirectory))
		{
			_homeDirectory = findHomeDirectory();
		}

		return _homeDirectory;
	}

	public static String findHomeDirectory()
	{
		String home = System.getProperty(SYSPROP_HOME_DIRECTORY);

		if (home != null)
		{
			File homeDir = new File(home);
			if (!homeDir.exists() || !homeDir.isDirectory())
			{
				logger.warn("Specified " + SYSPROP_HOME_DIRECTORY
				    + " does not exist, using current dir.");
				home = null;
			}
			else
			{
				home = homeDir.getAbsolutePath();
			}
		}

		if (home == null)
		{
			home = new File("").getAbsolutePath();
		}

		// Make home directory normalised and canonical
		try
		{
			// If canonicalisation fails, the uncanonicalised path is kept.
			home = (new File(home)).getCanonicalPath();
		}
		catch (Exception e)
		{
			// don't fail, not fatal
		}

		return home;
	}

	private static String findHostedHomeDirectory(String serverHome)
	{
		// The system property overrides the location derived from the server home. Otherwise
		// ../providers/net is used if it exists, else ../../providers/net.
		String home =
		    System.getProperty(NetProviderService.SYSPROP_HOME_DIRECTORY);

		if (home == null)
		{
			// Find net provider directory based on location of server. (based
			// on distribution structure)
			File f = new File(serverHome, "../providers/net");
			if (f.exists() && f.isDirectory())
			{
				// Running in distribution
				home = f.getAbsolutePath();
			}
			else
			{
				// Running on a dev system
				home =
				    (new File(serverHome, "../../providers/net"))
				        .getAbsolutePath();
			}
		}

		// Canonicalise
		try
		{
			home = (new File(home)).getCanonicalPath();
		}
		catch (Exception e)
		{
			// don't fail, not fatal
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Got hosted net provider home: " + home);
		}

		return home;
	}

	// ===========================================================
	// Private inner classes
	// ===========================================================

	private class ServiceShutdownHook extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				if (_conn != null)
				{
					logger.info("Net provider service stopping.");
					sendStatusToServer("status-stopping");
				}
			}
			catch (Exception e)
			{
				// do nothing
			}

			try
			{
				// Wait a bit to allow shutdown things to occur
				int delay = 500;
				// The short delay gives the stopping status a chance to reach the server before
				// the JVM exits.
				Thread.sleep(delay);
			}
			catch (Exception e)
			{
				// do nothing
			}

		}
	}

	public NetProviderConfig getConfig()
	{
		return _config;
	}

	public boolean isHostedInAppServer()
	{
		return _isHostedInAppServer;
	}

}
