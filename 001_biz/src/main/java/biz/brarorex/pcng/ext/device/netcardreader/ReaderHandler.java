/*
 * Wraps a TCP socket to a network card reader as an ASCII text channel, where each line read is
 * one card number and a lone carriage return serves as keep-alive. The static detection routine
 * probes the device with text commands, one probe after another, and picks a specialised subclass
 * when a reply matches, falling back to this plain handler. Between steps, consumeWaitingInput
 * drains any buffered input under a short timeout and then restores the previous timeout, so each
 * probe only sees replies to its own command. The login notification hooks do nothing here and are
 * left for subclasses.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderHandler {

	private static final Logger logger = LoggerFactory.getLogger(ReaderHandler.class);

	private final Socket _socket;
	private final BufferedReader _reader;
	private final Writer _writer;

	/**
	 * Both streams use US-ASCII, and the socket timeout is left as the caller set it, so
	 * readCardNo can throw SocketTimeoutException while waiting for a card.
	 */
	public ReaderHandler(final Socket socket) throws IOException {
		_socket = socket;
		_reader = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), Charsets.US_ASCII));
		_writer = new OutputStreamWriter(socket.getOutputStream(), Charsets.US_ASCII);
	}

	public String getReaderName() {
		return "Generic Card Reader";
	}

	/**
	 * readLine drops the line terminator, and null means the stream has ended. That case becomes
	 * an IOException, so callers see a disconnect as an error rather than as a null card number.
	 */
	public String readCardNo() throws IOException {
		final String r = getReader().readLine();
		if (r == null) throw new IOException("Card reader has disconnected the connection.");
		return r;
	}

	public void sendKeepAlive() throws IOException {
		writeAndFlush("\r");
	}

	public void loginSuccess(final int jobsReleased) throws IOException {
		// empty - can be overriden in subclass
	}

	public void loginFailed() throws IOException {
		// empty - can be overriden in subclass
	}

	public void loginNoJobsAvailable() throws IOException {
		// empty - can be overriden in subclass
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append("name", getReaderName())
				.toString();
	}

	/**
	 * An interrupt ends the pause early and is swallowed, so the caller carries on as if the full
	 * time had passed.
	 */
	protected static void sleep(final long timeMillis) {
		try {
			Thread.sleep(timeMillis);
		} catch (final InterruptedException e) {
			// ignore
		}
	}

	/**
	 * Flushing pushes the bytes onto the socket at once, which matters for short commands that
	 * would otherwise sit in the writer's buffer.
	 */
	protected void writeAndFlush(final String s) throws IOException {
		_writer.write(s);
		_writer.flush();
	}

	protected Socket getSocket() {
		return _socket;
	}

	public BufferedReader getReader() {
		return _reader;
	}

	public Writer getWriter() {
		return _writer;
	}

	/**
	 * The prompt-status probe runs first and the version probe second, and the first one that
	 * matches wins.
	 */
	public static ReaderHandler detectReaderType(final Socket socket) throws IOException {
		ReaderHandler handler = null;

		// This 5000 ms value is what the first drain saves and then restores.
		socket.setSoTimeout(5000);

		final BufferedWriter w = new BufferedWriter(
				new OutputStreamWriter(socket.getOutputStream(), Charsets.US_ASCII));
		final BufferedReader r = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), Charsets.US_ASCII));

		// clear out any pre-push data
		sleep(500);
		consumeWaitingInput(socket, r);

		// detect rfideas reader
		logger.debug("Detect network reader type.");
		if (tryDetectRFIDeas(socket, r, w)) {
			// is rfideas
			handler = new RFIdeasHandler(socket);
		} else if (tryDetectCustomElatec(socket, r, w)) {
			// is custom elatec
			handler = new ElatecTWNWithCustomScriptHandler(socket);
		} else {
			// just a basic reader, no script required
			handler = new ReaderHandler(socket);
		}

		// This drains leftover probe replies before the chosen handler builds its own reader on
		// the same input stream.
		consumeWaitingInput(socket, r);

		logger.debug("Using handler: {}", handler);
		return handler;
	}

	/**
	 * Sends a version command and reads reply lines, allowing 3000 ms for the first line and 1000
	 * ms for each later one. It returns true only for a line with the expected prefix. For
	 * example, two non-matching lines followed by silence wait at most about 3 + 1 + 1 seconds and
	 * then return false through the timeout.
	 */
	private static boolean tryDetectCustomElatec(final Socket socket, final BufferedReader r, final BufferedWriter w) throws IOException {
		consumeWaitingInput(socket, r);
		socket.setSoTimeout(3000);

		logger.debug("Try detecting Elatec reader with custom script.");
		w.write("v\r");
		w.flush();

		boolean isCustomElatec = false;
		try {
			for (;;) {
				final String result = r.readLine();
				if (result == null) throw new IOException("Detected connection to card reader has closed.");
				logger.debug("Custom Elatec reader probe returned: {}", result);

				// the custom script identifies itself with a PC-ELA. prefix
				if (result.startsWith("PC-ELA.")) {
					isCustomElatec = true;
					break;
				}

				// Once some non-matching output has arrived, later lines are expected to follow
				// quickly.
				socket.setSoTimeout(1000);
			}
		} catch (final SocketTimeoutException ste) {
			// handled below
		}

		consumeWaitingInput(socket, r);
		return isCustomElatec;
	}

	/**
	 * Sends a bare carriage return, drains, and then asks for the prompt status. A reply of {True}
	 * or {False} confirms the match. After that, it turns off command echo and the prompt.
	 */
	private static boolean tryDetectRFIDeas(final Socket socket, final BufferedReader r, final BufferedWriter w) throws IOException {

		// first check to see whether it's an rfideas reader
		consumeWaitingInput(socket, r);
		socket.setSoTimeout(3000);

		logger.debug("Try detecting RFIdeas reader.");
		w.write("\r"); // empty command packet to get any garbage in rfideas readers input buffer processed
		w.flush();
		sleep(250);
		consumeWaitingInput(socket, r);
		logger.debug("Send: rfid:cmd.prompt?");
		w.write("rfid:cmd.prompt?\r"); // read reply prompt status
		w.flush();

		boolean isRFIdeas = false;
		try {
			while (true) {
				final String result = r.readLine();
				if (result == null) throw new IOException("Detected connection to card reader has closed.");
				logger.debug("RFIDeas detection returned: {}", result);
				// The device echoes the command back, so the echo is skipped without shortening
				// the timeout.
				if (result.equals("rfid:cmd.prompt?")) {
					continue; // skip to the next line
				} else if (result.equals("{True}") || result.equals("{False}")) {
					// looks like an rfid reader, let's continue and further
					// disable the prompt and echo
					break;
				} else {
					// unexpected line, keep reading with a shorter timeout
					socket.setSoTimeout(1000);
				}
			}
			// yes looks to be an rfideas
			isRFIdeas = true;
		} catch (final SocketTimeoutException ste) {
			// treat as not an rfideas
			return false;
		}

		// Each sleep-then-drain step throws away the reply to the previous command before the next
		// one is sent.
		sleep(250);
		consumeWaitingInput(socket, r);
		logger.debug("RFIdeas: Disable echo. Send: rfid:cmd.echo=False");
		w.write("rfid:cmd.echo=False\r");
		w.flush();

		sleep(250);
		consumeWaitingInput(socket, r);
		logger.debug("RFIdeas: Disable prompt. Send: rfid:cmd.prompt=False");
		w.write("rfid:cmd.prompt=False\r");
		w.flush();

		sleep(250);
		consumeWaitingInput(socket, r);

		return isRFIdeas;
	}

	/**
	 * Reads one character at a time until 250 ms of silence or end of stream. For example, a saved
	 * timeout of 5000 is lowered to 250 and then set back to 5000. The drained text is only logged
	 * when debug logging is on and something was read.
	 */
	protected static void consumeWaitingInput(final Socket socket, final BufferedReader r)
			throws IOException {
		final int beforeTimeout = socket.getSoTimeout();
		socket.setSoTimeout(250);
		int ch;
		final CharArrayWriter caw = new CharArrayWriter();
		try {
			while ((ch = r.read()) >= 0) {
				caw.write(ch);
			}
		} catch (final SocketTimeoutException ste) {
			// ignore, treat as eof
			if (logger.isDebugEnabled() && caw.size() > 0) {
				logger.debug("Consumed: {}", caw.toString());
			}
		}
		socket.setSoTimeout(beforeTimeout);
	}

	/**
	 * Manual test harness that runs detection three times on the same socket. It then loops
	 * forever: read one card, fire each login hook two seconds apart, and send 100 keep-alives 100
	 * ms apart, which takes about ten seconds.
	 */
	public static void main(final String[] args) throws IOException, InterruptedException {
		try (final Socket socket = new Socket("192.168.1.15", 10001)) {
			socket.setSoTimeout(10000);

			ReaderHandler handler = ReaderHandler.detectReaderType(socket);
			logger.info("Handler: {}", handler);
			handler = ReaderHandler.detectReaderType(socket);
			logger.info("Handler: {}", handler);
			handler = ReaderHandler.detectReaderType(socket);
			logger.info("Handler: {}", handler);

			for (;;) {
				try {
					String cardNo = handler.readCardNo();
					logger.info("Card No: {}", cardNo);
				} catch (final java.net.SocketTimeoutException ste) {
					logger.info("No card no read within timeout.");
				}

				logger.info("Test login success");
				handler.loginSuccess(10);
				Thread.sleep(2000);

				logger.info("Test login success - no jobs");
				handler.loginNoJobsAvailable();
				Thread.sleep(2000);

				logger.info("Test login failure");
				handler.loginFailed();
				Thread.sleep(2000);

				for (int i = 0; i < 100; i++) {
					handler.sendKeepAlive();
					Thread.sleep(100);
				}
			}
		}
	}
}
