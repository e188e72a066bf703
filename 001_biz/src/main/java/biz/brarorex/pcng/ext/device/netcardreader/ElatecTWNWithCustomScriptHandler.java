package biz.brarorex.pcng.ext.device.netcardreader;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for an Elatec TWN reader behind a network adapter that runs the custom reader script.
 * The script answers the version command "v" with a line starting "PC-ELA." (see
 * {@link ReaderHandler#detectReaderType(Socket)}) and sends one card number per line.
 * <p>
 * The feedback commands below are one-letter commands in the style of the version command.
 */
public class ElatecTWNWithCustomScriptHandler extends ReaderHandler {

	private static final Logger logger = LoggerFactory.getLogger(ElatecTWNWithCustomScriptHandler.class);

	static final String SCRIPT_ID_PREFIX = "PC-ELA.";

	private static final String CMD_VERSION = "v\r";
	private static final String CMD_LOGIN_SUCCESS = "s\r";
	private static final String CMD_LOGIN_FAILED = "f\r";
	private static final String CMD_NO_JOBS = "n\r";

	private final String _name;

	public ElatecTWNWithCustomScriptHandler(final Socket socket) throws IOException {
		super(socket);

		consumeWaitingInput(socket, getReader());

		// ask the script for its version, to show it in the reader name
		logger.debug("Reading Elatec custom script version.");
		writeAndFlush(CMD_VERSION);

		String version = null;
		final int timeoutBefore = socket.getSoTimeout();
		socket.setSoTimeout(1000);
		try {
			for (;;) {
				final String line = getReader().readLine();
				if (line == null) throw new IOException("Card reader has disconnected the connection.");
				if (line.startsWith(SCRIPT_ID_PREFIX)) {
					version = line.substring(SCRIPT_ID_PREFIX.length()).trim();
					break;
				}
			}
		} catch (final SocketTimeoutException ste) {
			// no version, name without it
		}
		socket.setSoTimeout(timeoutBefore);

		consumeWaitingInput(socket, getReader());
		_name = "Elatec TWN (custom script" + (StringUtils.isBlank(version) ? "" : " " + version) + ")";
	}

	@Override
	public String getReaderName() {
		return _name;
	}

	@Override
	public String readCardNo() throws IOException {
		String r = super.readCardNo();
		// a late reply to the version command is no card number
		while (r.startsWith(SCRIPT_ID_PREFIX)) {
			r = super.readCardNo();
		}
		return r;
	}

	@Override
	public void loginSuccess(final int jobsReleased) throws IOException {
		writeAndFlush(CMD_LOGIN_SUCCESS);
	}

	@Override
	public void loginFailed() throws IOException {
		writeAndFlush(CMD_LOGIN_FAILED);
	}

	@Override
	public void loginNoJobsAvailable() throws IOException {
		writeAndFlush(CMD_NO_JOBS);
	}
}
