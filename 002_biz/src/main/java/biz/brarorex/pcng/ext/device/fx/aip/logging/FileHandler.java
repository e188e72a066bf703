/*
 * Writes log output to the plugin's log file and keeps a fixed number of numbered backups. The
 * constructor builds the list of names, and openOutputStream opens the base file with a byte meter
 * that starts at the file's current size. When the one-mebibyte limit is hit, sizeLimitExceeded
 * renames each file one slot up and reopens the base file. restart closes and reopens the stream
 * under this handler's monitor, which LoggerFactory.getPluginLog also holds while it reads.
 */
package biz.brarorex.pcng.ext.device.fx.aip.logging;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPlugin;
import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;

class FileHandler extends MeteredLogHandler implements LoggerFactory.Restartable {
	static final int FILE_LIMIT_BYTES = 1024 * 1024;

	private static FileHandler _handler;

	private final XCPPlugin _plugin;

	private final int _limitLogFiles;

	private final String[] _logFileNames;

	/**
	 * Reuses the single instance unless the backup count changes; a different plugin with the same
	 * count still gets the existing handler.
	 */
	static synchronized FileHandler getInstance(XCPPlugin plugin, int maxFileNumber) throws IOException {
		if (_handler == null || maxFileNumber != _handler._limitLogFiles) {
			_handler = new FileHandler(plugin, true, maxFileNumber);
		}

		return _handler;
	}

	/**
	 * Constructor.
	 */
	FileHandler(XCPPlugin plugin, boolean append, int maxFileNumber) throws IOException {
		super(append, FILE_LIMIT_BYTES);

		_plugin = plugin;
		_limitLogFiles = maxFileNumber;

		// Index 0 is the plain log file name and index i adds ".i", so a count of 3 gives name,
		// name.1 and name.2. A count of zero leaves the array empty, and a negative count throws
		// NegativeArraySizeException.
		_logFileNames = new String[_limitLogFiles];
		for (int i = 0; i < _limitLogFiles; i++) {
			_logFileNames[i] = new StringBuffer().append(XCPPlugin.getPluginLogFileName())
					.append(i == 0 ? "" : new StringBuffer().append(".").append(i).toString()).toString();
		}
	}

	MeteredLogHandler.MeteredPrintStream openStream(boolean append) throws IOException {
		MeteredLogHandler.MeteredPrintStream stream = openOutputStream(_plugin, append);
		log(Level.ALL,
				new StringBuffer().append("openStream: _plugin=").append(_plugin).append(", append=").append(append)
						.toString());
		return stream;
	}

	static MeteredLogHandler.MeteredPrintStream openOutputStream(XCPPlugin plugin, boolean append) throws IOException {
		File logFile = plugin.getPluginFile(XCPPlugin.getPluginLogFileName());

		// When appending, the meter starts at the size already on disk, so the limit counts
		// existing bytes; otherwise it starts at zero.
		int len = append ? (int) logFile.length() : 0;

		OutputStream outputStream = new BufferedOutputStream(plugin.getPluginOutput(append));

		return new MeteredPrintStream(new MeteredOutputStream(outputStream, len), true);
	}

	public synchronized void restart() throws Exception {
		try {
			close();
		} finally {
			// init runs in finally so the stream is reopened even when close throws.
			init(true);
		}
	}

	void sizeLimitExceeded() {
		rotate();
	}

	private void rotate() {
		try {
			log(Level.ALL,
					new StringBuffer().append("rotate: logFileNames=").append(XCPUtils.toString(_logFileNames))
							.toString());

			// Held at OFF while the files are closed and renamed, then set back to null in the
			// finally block, including on the early return below.
			_level = Level.OFF;

			close();

			// Rotate the log files, removing the last file (if all
			// the log files already exist)
			File f1, f2;
			// Walks downward so each file moves before the one below overwrites its slot. With 3
			// names, i=1 moves name.1 to name.2 after deleting the old name.2, then i=0 moves name
			// to name.1. With a count of 1 nothing is renamed.
			for (int i = _limitLogFiles - 2; i >= 0; i--) {
				f1 = _plugin.getPluginFile(_logFileNames[i]);
				f2 = _plugin.getPluginFile(_logFileNames[i + 1]);

				System.out.println(
						new StringBuffer().append(_plugin.getDescriptor().getName()).append(": Rotate file: ").append(f1)
								.toString());
				System.out.println(
						new StringBuffer().append(_plugin.getDescriptor().getName()).append(": Rotate file: ").append(f2)
								.toString());

				SecurityManager security = System.getSecurityManager();
				// A refused write or delete ends rotation at once, leaving the handler closed
				// without calling init.
				if (security != null) {
					try {
						security.checkWrite(f1.getPath());
						security.checkDelete(f2.getPath());
					} catch (SecurityException ignored) {
						return;
					}
				}

				if (f1.exists()) {
					if (f2.exists()) {
						f2.delete();
					}

					f1.renameTo(f2);
				}
			}

			// A failed reopen is only logged at FINE on the factory's own logger and is not
			// rethrown.
			try {
				init(_append);
			} catch (IOException e) {
				LoggerFactory.LOGGER.log(Level.FINE, new StringBuffer().append("Log rotation failed: ").append(e).toString());
			}
		} finally {
			_level = null;
		}
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FileHandler").append(" [");
		if (_logFileNames != null) {
			builder.append("_logFileNames").append("=").append(Arrays.asList(_logFileNames));
		}

		builder.append("]");
		return builder.toString();
	}
}
