/*
 * Supplies one shared console handler for the plugin's logger, with its own level field and a
 * fixed one-line format. getInstance creates it on the first call at Level.ALL, and equality by
 * class name makes every instance count as the same handler.
 */
package biz.brarorex.pcng.ext.device.fx.aip.logging;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

class ConsoleLogHandler extends ConsoleHandler {
	private static ConsoleLogHandler _handler;

	private Level _level;

	/**
	 * Each record becomes time of day, level and raw message, then a line separator; parameters
	 * and thrown exceptions are not printed. format is synchronized because the shared DateFormat
	 * keeps mutable state between calls.
	 */
	static final Formatter FORMATTER = new SimpleFormatter() {
		private final DateFormat df = XCPUtils.getDateFormatter("HH:mm:ss.SSS", null);

		public synchronized String format(LogRecord record) {
			StringBuilder sb = new StringBuilder(80).append(df.format(new Date(record.getMillis()))).append(' ')
					.append(record.getLevel()).append(" - ").append(record.getMessage()).append(XCPUtils.LINE_SEPARATOR);

			return sb.toString();
		}
	};

	private ConsoleLogHandler() {
	}

	public synchronized void setLevel(Level level) {
		_level = level;
	}

	public synchronized Level getLevel() {
		return _level;
	}

	public Formatter getFormatter() {
		return FORMATTER;
	}

	public static synchronized ConsoleLogHandler getInstance() {
		if (_handler == null) {
			_handler = new ConsoleLogHandler();
			_handler.setLevel(Level.ALL);
		}

		return _handler;
	}

	/**
	 * Any object whose class has the same name is equal, which LoggerFactory.Logger.addHandler
	 * relies on to skip duplicates.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if (o == null)
			return false;
		else
			return getClass().getName().equals(o.getClass().getName());
	}

	public int hashCode() {
		return getClass().getName().hashCode();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ConsoleLogHandler").append(" []");
		return buffer.toString();
	}
}
