/*
 * Forwards the message of each log record to a syslog server through Syslog on port 514, keeping
 * one shared handler for one host name at a time. getInstance builds a new handler when a
 * different host name is asked for and sets its level to ALL. close and flush do nothing.
 */
package biz.brarorex.pcng.ext.device.fx.aip.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class SysLogHandler extends Handler {

	private final String _hostname;
	private final Syslog _syslogger;
	private static SysLogHandler _handler;
	private Level _level;

	public static synchronized SysLogHandler getInstance(final String aHostname) throws Syslog.SyslogException {
		// When another host is requested, the previous handler is simply replaced and is not
		// closed.
		if(_handler == null || !aHostname.equals(_handler._hostname)) {
			_handler = new SysLogHandler(aHostname);
			_handler.setLevel(Level.ALL);
		}
		return _handler;
	}

	private SysLogHandler(final String aHostname) throws Syslog.SyslogException {
		_syslogger = new Syslog(aHostname, 514, null, 0);
		_hostname = aHostname;
	}

	public void close() throws SecurityException {
	}

	public void flush() {
	}

	public void publish(final LogRecord aRecord) {
		try {
			_syslogger.syslog(4, 6, aRecord.getMessage());
		} catch(final Syslog.SyslogException e) {
			// A failed send is logged at FINE instead of being thrown, so a syslog failure does
			// not reach the caller of publish.
			LoggerFactory.LOGGER.log(Level.FINE, "Syslog logging failed: " + e);
		}
	}

	public boolean equals(final Object aO) {
		if(this == aO) {
			return true;
		}

		// Equality goes by class name alone, so any two instances are equal whatever their host
		// names, and hashCode agrees with that.
		return aO != null && getClass().getName().equals(aO.getClass().getName());
	}

	public int hashCode() { return getClass().getName().hashCode(); }

	/**
	 * The level is kept in this class's own field under the handler's lock.
	 */
	public synchronized Level getLevel() { return _level; }

	public synchronized void setLevel(final Level aLevel) { _level = aLevel; }

	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("SysLogHandler [");

		if(_hostname != null) {
			buffer.append("_hostname=").append(_hostname);
		}

		buffer.append("]");

		return buffer.toString();
	}
}
