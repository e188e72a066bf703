/*
 * Routes all plugin logging through one custom Logger registered with the LogManager under the
 * package name, whatever name a caller asks for. The enable methods attach singleton handlers for
 * console, file, syslog, socket and HTTP output, logging caught setup errors as warnings instead
 * of throwing them. The disable methods detach the first attached handler of a type. restart
 * cycles every Restartable handler while it is detached, and getPluginLog gathers the plugin's log
 * files into one text report. Every public method except getPluginLog is synchronized on the
 * class.
 */
package biz.brarorex.pcng.ext.device.fx.aip.logging;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPlugin;
import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Factory for logging. Contains various convenience method for persisting and treatment of logs.
 */
public class LoggerFactory {
	/**
	 * Implemented by handlers that can close and reopen their output; restart invokes it on each
	 * attached handler.
	 */
	interface Restartable {
		void restart() throws Exception;
	}

	/**
	 * Obtained straight from java.util.logging under this class's own name, not through getLogger,
	 * and used for the factory's own messages.
	 */
	static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(LoggerFactory.class.getName());

	/**
	 * The name argument is ignored. Every caller gets the logger named after this package, e.g.
	 * "biz.brarorex.pcng.ext.device.fx.aip.logging".
	 */
	public static synchronized java.util.logging.Logger getLogger(String name) {
		name = getRootLoggerName();
		LogManager manager = LogManager.getLogManager();

		// After the first call the registered instance is found here; otherwise the singleton is
		// created and registered. It is looked up again after addLogger so the returned object is
		// whatever the LogManager holds under that name.
		java.util.logging.Logger result = manager.getLogger(name);
		if (result == null) {
			result = Logger.getInstance(name);
			manager.addLogger(result);
			result = manager.getLogger(name);
		}

		return result;
	}

	private static String getRootLoggerName() {
		String name = LoggerFactory.class.getName();
		// Cuts the class name at its last dot, giving the package name; this is not the
		// LogManager's root logger, whose name is empty.
		return name.substring(0, name.lastIndexOf('.'));
	}

	/**
	 * Restarts every restartable handler of the root logger.
	 */
	public static synchronized void restart(String name) throws Exception {
		java.util.logging.Logger logger = getLogger(name);
		// getHandlers returns a fresh array, so removing and re-adding handlers inside the loop
		// does not disturb the iteration.
		Handler[] handlers = logger.getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			Handler handler = handlers[i];

			if (handler instanceof Restartable) {
				try {
					LOGGER.info(new StringBuffer().append("Restart handler: ").append(handler).append(" on logger: ")
							.append(logger.getName()).toString());

					// Detach the handler while it restarts
					logger.removeHandler(handler);

					((Restartable) handler).restart();
				} finally {
					// Runs even when restart throws, so the handler is always re-attached; the
					// exception still propagates and the remaining handlers are not restarted.
					logger.addHandler(handler);
				}
			}
		}
	}

	public static synchronized Handler[] getActiveLoggerHandlers() {
		java.util.logging.Logger logger = getLogger(getRootLoggerName());
		return logger.getHandlers();
	}

	public static synchronized void enableConsoleLogging() {
		java.util.logging.Logger logger = getLogger(getRootLoggerName());
		try {
			// Adding the same singleton twice has no effect because the custom Logger skips
			// handlers already in its list.
			logger.addHandler(ConsoleLogHandler.getInstance());
		} catch (Exception ex) {
			logger.warning(new StringBuffer().append("Couldn't setup console log handler: ").append(ex).toString());
		}
	}

	public static synchronized void enableFileLogging(XCPPlugin plugin, int maxFileNumber) {
		java.util.logging.Logger logger = getLogger(getRootLoggerName());
		try {
			// getInstance returns a new FileHandler when maxFileNumber differs from the cached
			// one.
			logger.addHandler(FileHandler.getInstance(plugin, maxFileNumber));
		} catch (Exception ex) {
			logger.warning(new StringBuffer().append("Couldn't setup file log handler: ").append(ex).toString());
		}
	}

	public static synchronized void disableFileLogging() {
		disableHandler(FileHandler.class);
	}

	public static synchronized void enableSyslogLogging(String host) {
		java.util.logging.Logger logger = getLogger(getRootLoggerName());
		try {
			// Only SyslogException is caught here; other exceptions from setup reach the caller.
			logger.addHandler(SysLogHandler.getInstance(host));
		} catch (Syslog.SyslogException e) {
			logger.warning(new StringBuffer().append("Couldn't setup syslog log handler for host: ").append(host)
					.append(": ").append(e).toString());
		}
	}

	public static synchronized void disableSyslogLogging() {
		disableHandler(SysLogHandler.class);
	}

	public static synchronized void enableSocketLogging(String host, int port) {
		java.util.logging.Logger logger = getLogger(getRootLoggerName());
		try {
			logger.addHandler(SocketHandler.getInstance(host, port));
		} catch (Exception ex) {
			logger.warning(new StringBuffer().append("Couldn't setup socket log handler for host: ").append(host)
					.append(':').append(port).append(" :").append(ex).toString());
		}
	}

	public static synchronized void disableSocketLogging() {
		disableHandler(SocketHandler.class);
	}

	private static synchronized void disableHandler(Class cl) {
		// Only the first handler assignable to the type is removed; if none is attached, nothing
		// is logged or removed.
		Handler handler = getHandlerOfType(cl);
		if (handler != null) {
			java.util.logging.Logger logger = getLogger(getRootLoggerName());
			logger.info(new StringBuffer().append("Handler disabled: ").append(handler).toString());
			logger.removeHandler(handler);
		}
	}

	public static synchronized Handler getHandlerOfType(Class cl) {
		java.util.logging.Logger logger = getLogger(getRootLoggerName());
		// Subclasses of cl also match because the test uses isAssignableFrom.
		for (int i = 0; i < logger.getHandlers().length; i++) {
			Handler handler = logger.getHandlers()[i];
			if (cl.isAssignableFrom(handler.getClass())) {
				return handler;
			}
		}

		return null;
	}

	public static synchronized void enableHttpLogging(String url, int triggerFrequency) {
		java.util.logging.Logger logger = getLogger(getRootLoggerName());
		try {
			// A malformed url makes new URL throw MalformedURLException, which is caught and
			// logged like any other setup error.
			logger.addHandler(HttpHandler.getInstance(new URL(url), triggerFrequency));
		} catch (Exception e) {
			logger.warning(new StringBuffer().append("Couldn't setup http log handler: ").append(e).toString());
		}
	}

	public static synchronized void disableHttpLogging() {
		disableHandler(HttpHandler.class);
	}

	/**
	 * Empty files are skipped. Each other file gets a header. Its text is read, holding the monitor
	 * of an attached FileHandler if there is one, which its synchronized restart also
	 * uses. lineCount sums what each read returns.
	 */
	public static String getPluginLog(XCPPlugin plugin, int maxLines) {
		int i, lineCount = 0;
		StringBuilder logOutput = new StringBuilder(16384);
		File[] logFiles = plugin.getPluginLogFiles();
		if (logFiles != null) {
			for (i = 0; i < logFiles.length; i++) {
				File logFile = logFiles[i];
				if (logFile.length() != 0) {
					logOutput.append("**************************************************\n").append("Log file: ")
							.append(logFile).append('\n').append("Size: ").append(logFile.length()).append(" bytes")
							.append('\n').append("Readable: ").append(logFile.canRead()).append('\n').append("Writable: ")
							.append(logFile.canWrite()).append('\n').append("Last Modified: ")
							.append(new Date(logFile.lastModified())).append('\n')
							.append("**************************************************\n");

					try {
						Handler fileHandler = getHandlerOfType(FileHandler.class);
						if (fileHandler != null) {
							synchronized (fileHandler) {
								// maxLines is passed to the read of every file on its own and is
								// not shared across files.
								lineCount += XCPUtils.readTextFile(logFile, logOutput, maxLines);
							}
						} else {
							lineCount += XCPUtils.readTextFile(logFile, logOutput, maxLines);
						}
					} catch (IOException e) {
						// A read failure is written into the report itself, and the remaining
						// files are still read.
						logOutput.append("Failed to read log file ").append(logFile).append(": ").append(e);
					}

					logOutput.append("\n");
				}
			}
		}

		// The file count includes skipped empty files, so three files with one empty still print 3
		// FILES. With no file list it prints 0 FILES, 0 LINES.
		logOutput.append("***").append(' ').append(logFiles == null ? 0 : logFiles.length).append(" FILES, ")
				.append(lineCount).append(" LINES OF LOG OUTPUT GENERATED ON ").append(new Date()).append(' ')
				.append("***").append('\n');

		return logOutput.toString();
	}

	/**
	 * Package-wide logger that keeps its own handler list, ignoring duplicates by equals. getLevel
	 * reports Level.ALL, and each record's source class and method are filled in from the call
	 * stack.
	 */
	static class Logger extends java.util.logging.Logger {
		private static Logger _logger;

		private final List _handlers = new ArrayList();

		private final Level _level = Level.ALL;

		private Logger(String name) {
			super(name, null);
		}

		static synchronized Logger getInstance(String name) {
			// Created once; later calls return it regardless of the name passed.
			if (_logger == null) {
				_logger = new Logger(name);
			}

			return _logger;
		}

		public synchronized void addHandler(Handler handler) throws SecurityException {
			// contains uses equals, so ConsoleLogHandler instances, which are equal by class name,
			// are attached at most once.
			if (!_handlers.contains(handler)) {
				_handlers.add(handler);
			}
		}

		public synchronized void removeHandler(Handler handler) throws SecurityException {
			_handlers.remove(handler);
		}

		public synchronized Handler[] getHandlers() {
			return (Handler[]) _handlers.toArray(new Handler[_handlers.size()]);
		}

		public Level getLevel() {
			return _level;
		}

		// First frame outside java.util.logging after the logging frames
		private StackTraceElement getCallerFrame() {
			// Example: the frames are getCallerFrame, log, then java.util.logging.Logger frames,
			// then the caller. The first loop stops at the first java.util.logging frame and the
			// second returns the caller. If there is no such frame, as when log(LogRecord) is
			// called directly, null is returned and the source fields keep their values.
			StackTraceElement[] stack = new Throwable().getStackTrace();
			int i = 0;
			for (i = 0; i < stack.length; i++) {
				StackTraceElement frame = stack[i];
				if (frame.getClassName().startsWith("java.util.logging")) {
					break;
				}
			}

			for (; i < stack.length; i++) {
				StackTraceElement frame = stack[i];
				if (!frame.getClassName().startsWith("java.util.logging")) {
					return frame;
				}
			}

			return null;
		}

		public void log(LogRecord record) {
			try {
				// Any Throwable from locating the caller or from super.log is printed to
				// System.err with the message rather than thrown to the caller.
				StackTraceElement frame = getCallerFrame();
				if (frame != null) {
					record.setSourceClassName(frame.getClassName());
					record.setSourceMethodName(frame.getMethodName());
				}

				super.log(record);
			} catch (Throwable th) {
				System.err.println(new StringBuffer().append("Failed to log message: ").append(record.getMessage())
						.append(", reason: ").append(th).toString());
			}
		}
	}

}
