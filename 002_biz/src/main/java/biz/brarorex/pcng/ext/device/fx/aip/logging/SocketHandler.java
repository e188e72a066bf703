/*
 * Sends log records as text lines over one shared TCP connection. getInstance connects on first
 * use and returns that same handler afterwards, while publish writes the socket's local address,
 * then the record formatted by FORMATTER, and flushes after every record. close clears the shared
 * reference, so the next getInstance opens a new connection.
 */
package biz.brarorex.pcng.ext.device.fx.aip.logging;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

class SocketHandler extends BaseLogHandler {

	private static SocketHandler _handler;
	private final Socket _socket;
	private final PrintStream _stream;

	static final Formatter FORMATTER = new SimpleFormatter() {

		private final DateFormat df = XCPUtils.getDateFormatter("HH:mm:ss.SSS", null);

		// Synchronized because the shared DateFormat keeps mutable state; each line holds the time
		// with milliseconds, the level, the simple class name and the raw message, with no
		// parameter substitution.
		public synchronized String format(final LogRecord aRecord) {
			final String simpleClassName = XCPUtils.getSimpleClassName(aRecord.getSourceClassName());

			final StringBuilder sb = new StringBuilder(80)
					.append(df.format(new Date(aRecord.getMillis()))).append(' ')
					.append(aRecord.getLevel()).append(' ')
					.append(simpleClassName).append(' ')
					.append(aRecord.getMessage()).append(XCPUtils.LINE_SEPARATOR);
			return sb.toString();
		}
	};

	/**
	 * Until the handler is closed, only the first successful call's host and port are used, and
	 * later arguments are ignored. If
	 * connecting throws, no instance is kept and the next call retries.
	 */
	static synchronized SocketHandler getInstance(final String aHostname, final int aPort) throws IOException {
		if(_handler == null) {
			_handler = new SocketHandler(aHostname, aPort);
		}

		return _handler;
	}

	private SocketHandler(final String aHostname, final int aPort) throws IOException {
		_socket = new Socket(aHostname, aPort);
		_stream = new PrintStream(_socket.getOutputStream());
	}

	public Formatter getFormatter() {
		return FORMATTER;
	}

	public synchronized void publish(final LogRecord aRecord) {
		// The socket's local address, in angle brackets, comes before every formatted line.
		_stream.print("<" + _socket.getLocalAddress().getHostAddress() + "> ");
		_stream.print( getFormatter().format(aRecord) );
		flush();
	}

	public synchronized void close() throws SecurityException {
		// Clears the shared reference only if it still points to this instance, so closing an
		// older handler cannot discard a newer one.
		synchronized (SocketHandler.class) {
			if (_handler == this) {
				_handler = null;
			}
		}
		_stream.close();
		try {
			_socket.close();
		} catch(final IOException e) {
			// Failures while closing are ignored
		}
	}

	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("SocketHandler [");

		if (_socket != null) {
			buffer.append("_socket=").append(_socket);
		}

		buffer.append("]");
		return buffer.toString();
	}
}
