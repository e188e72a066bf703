package biz.brarorex.pcng.ext.device.fx.aip.logging;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Common base of the plugin's log handlers. Subclasses write the records; this class gives them a
 * default one-line formatter, a level override and equality by class name (so the plugin logger
 * keeps at most one handler of each kind).
 */
abstract class BaseLogHandler extends Handler {

	/**
	 * One line per record as date, time, level, class and message, e.g.
	 * "2024-01-31 09:15:02.123 INFO LoginModule text".
	 */
	static final Formatter FORMATTER = new SimpleFormatter() {
		private final DateFormat df = XCPUtils.getDateFormatter("yyyy-MM-dd HH:mm:ss.SSS", null);

		public synchronized String format(final LogRecord aRecord) {
			return new StringBuilder(100)
					.append(df.format(new Date(aRecord.getMillis()))).append(' ')
					.append(aRecord.getLevel()).append(' ')
					.append(XCPUtils.getSimpleClassName(aRecord.getSourceClassName())).append(' ')
					.append(aRecord.getMessage()).append(XCPUtils.LINE_SEPARATOR)
					.toString();
		}
	};

	/**
	 * When set (e.g. OFF while log files rotate) this level replaces the handler's own level; null
	 * means no override.
	 */
	Level _level;

	BaseLogHandler() {
		setLevel(Level.ALL);
	}

	public Formatter getFormatter() {
		return FORMATTER;
	}

	public synchronized Level getLevel() {
		return _level != null ? _level : super.getLevel();
	}

	/**
	 * Does nothing; subclasses write the record.
	 */
	public void publish(final LogRecord aRecord) {
	}

	public void flush() {
	}

	public void close() throws SecurityException {
	}

	public boolean equals(final Object aO) {
		if (this == aO) {
			return true;
		}
		return aO != null && getClass().getName().equals(aO.getClass().getName());
	}

	public int hashCode() {
		return getClass().getName().hashCode();
	}
}
