package biz.brarorex.pcng.ext.device.fx.aip.logging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends messages to a syslog server as UDP datagrams in the BSD syslog format (RFC 3164):
 * {@code <PRI>Mmm dd hh:mm:ss host [name: ]message}, where PRI is facility * 8 + severity.
 */
class Syslog {

	/**
	 * A syslog message could not be prepared or sent.
	 */
	static class SyslogException extends Exception {
		private static final long serialVersionUID = 1L;

		SyslogException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}

	/** Longest datagram sent; longer messages are cut. */
	private static final int MAX_PACKET_BYTES = 1024;

	private final InetAddress _address;
	private final int _port;
	private final String _name;
	private final int _flags;
	private final DatagramSocket _socket;
	private final String _localHost;

	/**
	 * @param hostname syslog server
	 * @param port     syslog port, normally 514
	 * @param name     tag put before each message, or null for none
	 * @param flags    unused, kept for callers
	 */
	Syslog(final String hostname, final int port, final String name, final int flags) throws SyslogException {
		try {
			_address = InetAddress.getByName(hostname);
		} catch (final UnknownHostException e) {
			throw new SyslogException("Unknown syslog host: " + hostname, e);
		}
		_port = port;
		_name = name;
		_flags = flags;
		try {
			_socket = new DatagramSocket();
		} catch (final SocketException e) {
			throw new SyslogException("Unable to open syslog socket", e);
		}
		String localHost;
		try {
			localHost = InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException e) {
			localHost = "localhost";
		}
		_localHost = localHost;
	}

	/**
	 * @param facility syslog facility code (0-23)
	 * @param severity syslog severity (0 emergency - 7 debug)
	 * @param message  message text
	 */
	synchronized void syslog(final int facility, final int severity, final String message) throws SyslogException {
		final int pri = (facility & 0x1f) * 8 + (severity & 0x07);
		final SimpleDateFormat stamp = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US);
		final StringBuilder sb = new StringBuilder(128)
				.append('<').append(pri).append('>')
				.append(stamp.format(new Date())).append(' ')
				.append(_localHost).append(' ');
		if (_name != null && _name.length() > 0) {
			sb.append(_name).append(": ");
		}
		sb.append(message == null ? "" : message);

		byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
		if (data.length > MAX_PACKET_BYTES) {
			final byte[] cut = new byte[MAX_PACKET_BYTES];
			System.arraycopy(data, 0, cut, 0, MAX_PACKET_BYTES);
			data = cut;
		}
		try {
			_socket.send(new DatagramPacket(data, data.length, _address, _port));
		} catch (final IOException e) {
			throw new SyslogException("Unable to send syslog message", e);
		}
	}
}
