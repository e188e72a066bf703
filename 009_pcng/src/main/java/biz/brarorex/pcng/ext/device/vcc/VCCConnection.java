package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NumberUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class abstracts and simplifies interaction between our back-end code
 * and the VCC device using the VCC protocol.
 */

public class VCCConnection
{
	/**
	 * Shared by all connections; debug text is built only inside isDebugEnabled() checks.
	 */
	private static final Log logger = LogFactory.getLog(VCCConnection.class);

	/**
	 * Used by the constructor when it is given a reader port of zero or less.
	 */
	public static final int DEFAULT_READER_PORT = 1234;
	/**
	 * Used by the constructor when it is given a controller port of zero or less.
	 */
	public static final int DEFAULT_CONTROLLER_PORT = 1235;

	/**
	 * Reported by getDeviceNetworkTimeoutSecs() until setGlobalControl() replaces it with a value
	 * from 10 to 90.
	 */
	private static final int DEFAULT_NETWORK_TIMEOUT_SECS = 30;

	/**
	 * The display buffer index used for "immediate" prompts.
	 */
	private static final int CUSTOM_DISPLAY_BUFFER_INDEX = 37;

	/**
	 * The global socket timeout for all socket operations.
	 */
	private static final int SOCKET_TIMEOUT = 5000;

	/**
	 * The amount of time to wait for input before polling for status during
	 * long-running sessions.
	 */
	private static final int LONG_COMMAND_STATUS_PERIOD_SECS = 63;

	/**
	 * Each retry is one read bounded by SOCKET_TIMEOUT, so 6 retries give up after about 6 x 5 s =
	 * 30 s.
	 */
	private static final int LONG_COMMAND_STATUS_RETRIES = 6;
	/**
	 * Fixed at construction; toString() and the debug messages use these.
	 */
	private final String _hostName;
	private final int _readerPort;
	private final int _controllerPort;

	/**
	 * The network address of the network adapter that the application server
	 * should use when communicating with this device.
	 */
	private final String _localNetworkAddress;

	/**
	 * True only between a connect() that got both sockets open and the next close(); sendCommand
	 * refuses to run while false.
	 */
	private boolean _connected;
	/**
	 * All commands are written to and all responses are read from this socket.
	 */
	private Socket _readerSocket;
	private Socket _controllerSocket;
	private int _deviceNetworkTimeoutSecs;
	/**
	 * Read and written only under the object lock, so requestStop() from another thread is seen by
	 * checkIfStopRequested().
	 */
	private boolean _requestStop = false;
	/**
	 * Stays 0.000 when the reader version cannot be parsed, and below either threshold in
	 * isSupportsNegativeEscrow() that value gives false.
	 */
	private BigDecimal _firmwareVersion = new BigDecimal("0.000");
	/**
	 * Replaced in connect(); until then the display truncation and wrapping use this default
	 * object.
	 */
	private VCCTerminalCapabilities _terminalCapabilities = new VCCTerminalCapabilities();

	/**
	 * Bytes received but not yet parsed are kept here between calls, so a response split across
	 * reads or timeouts is completed later.
	 */
	private final byte[] _receiveBuffer;
	/**
	 * Number of valid bytes at the start of _receiveBuffer; bytes past this count are not
	 * meaningful.
	 */
	private int _receiveBufferByteCount;

	/**
	 * Only changed after the device acknowledges SetCurrencyParameters; the price conversions
	 * scale by 10 to this power.
	 */
	private int _currencyDecimals = 2;
	/**
	 * Null means commands are assembled and responses parsed without a cipher key.
	 */
	private byte[] _cipherKey = null;

	/**
	 * Guarded by the object lock through the synchronized setter and notifier.
	 */
	private LongCommandActiveListener _longCommandActiveListener = null;

	/**
	 * Zero before any command, so the first command never waits for the gap.
	 */
	private long _lastCommandCompletedTime = 0;
	/**
	 * Milliseconds kept between the end of one command (including its response read) and the start
	 * of the next; zero or less turns the gap off.
	 */
	private long _minimumCommandGapMillis = 30;

	/**
	 * No network activity happens here; connect() opens the sockets.
	 */
	public VCCConnection(String hostName, int readerPort, int controllerPort,
			String localNetworkAddress)
	{
		this._hostName = hostName;
		// Zero or negative ports fall back to the defaults, e.g. (host, 0, -1, null) uses 1234 and
		// 1235.
		this._readerPort = readerPort <= 0 ? DEFAULT_READER_PORT : readerPort;
		this._controllerPort = controllerPort <= 0 ? DEFAULT_CONTROLLER_PORT
				: controllerPort;
		this._localNetworkAddress = localNetworkAddress;
		this._connected = false;
		this._deviceNetworkTimeoutSecs = DEFAULT_NETWORK_TIMEOUT_SECS;

		_receiveBuffer = new byte[1024];
		_receiveBufferByteCount = 0;
	}

	/**
	 * Open the socket connection to the device.
	 * 
	 * @throws java.net.UnknownHostException
	 *             if the reader host cannot be resolved on the network.
	 */
	public void connect() throws UnknownHostException, IOException
	{

		// A connection object cannot be reopened while open; close() must run first.
		if (_connected)
		{
			throw new IllegalStateException(
					"Cannot call connect() on an open connection. Call close() first.");
		}

		// Set only after the display set-up completes, so the finally block closes the sockets on
		// any earlier failure.
		boolean initialised = false;
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Connecting to VCC device (reader port) - "
						+ _hostName + ":" + _readerPort);
			}

			// Null means the operating system chooses the local interface.
			SocketAddress localAddress = null;
			if (StringUtils.isNotBlank(_localNetworkAddress))
			{
				logger.debug("Binding to local network address: "
						+ _localNetworkAddress);
				// Port 0 lets the operating system choose a free local port for each socket.
				localAddress = new InetSocketAddress(_localNetworkAddress, 0);
			}

			// Use explicit socket connect so we can set connect time-out.
			_readerSocket = new Socket();
			if (localAddress != null)
			{
				try
				{
					_readerSocket.bind(localAddress);
				}
				catch (BindException be)
				{
					logger.error("Unable to bind to local address: "
							+ _localNetworkAddress
							+ ". Does this machine have this IP? - Using default. "
							+ be.getMessage(), be);
					// After a failed bind the controller socket is not bound either, so both
					// sockets use the default interface.
					localAddress = null;
				}
			}
			// The 10 s connect timeout is separate from the 5 s read timeout set next.
			_readerSocket.connect(new InetSocketAddress(_hostName, _readerPort),
					10 * 1000);
			// Every blocking read on this socket throws SocketTimeoutException after 5 s without
			// data.
			_readerSocket.setSoTimeout(SOCKET_TIMEOUT);

			if (logger.isDebugEnabled())
			{
				logger.debug("Connecting to VCC device (controller port) - "
						+ _hostName + ":" + _controllerPort);
			}

			_controllerSocket = new Socket();
			if (localAddress != null)
			{
				// No BindException fallback here; a bind failure on this socket ends connect() and
				// closes both sockets.
				_controllerSocket.bind(localAddress);
			}
			_controllerSocket.connect(
					new InetSocketAddress(_hostName, _controllerPort),
					10 * 1000);
			_controllerSocket.setSoTimeout(SOCKET_TIMEOUT);

			// Must be true before the first command below, since sendCommand rejects calls while
			// not connected.
			_connected = true;
			_receiveBufferByteCount = 0;
			// Drops any bytes left from an earlier connection so they are not parsed as a reply to
			// the first command.
			java.util.Arrays.fill(_receiveBuffer, (byte) 0);

			// Retrieve terminal version
			try
			{
				// A failure here is only logged, so a device with an unexpected version string can
				// still be used.
				String[] versions = getReaderVersion();
				String softwareVerStr = versions[0];
				if (softwareVerStr.startsWith("AV"))
				{
					// For example "AV2.011" becomes "2.011", which is then parsed as 2.011.
					softwareVerStr = softwareVerStr.substring("AV".length());
				}
				// A value that is not a plain number throws NumberFormatException, which the catch
				// below logs.
				_firmwareVersion = new BigDecimal(softwareVerStr);

				if (logger.isDebugEnabled())
				{
					logger.debug("Terminal version: " + _firmwareVersion
							+ ", " + versions[1]);
				}
			}
			catch (Exception e)
			{
				// The previous _firmwareVersion is kept, which is 0.000 on a new object.
				logger.debug("Unable to determine terminal version. "
						+ e.getMessage(), e);
			}

			// Fetched before any display text is sent, because setDisplayBufferedData truncates to
			// the terminal's characters per line.
			_terminalCapabilities = getTerminalCapabilitiesInternal();
			String exitText = "";
			// A controller with a touchscreen keeps the empty exit text.
			if (_terminalCapabilities.getTerminalType() == VCCTerminalCapabilities.TerminalType.VCCController)
			{
				if (!_terminalCapabilities.isTouchscreen())
				{
					exitText = " Press C/CE to Exit";
				}
			}
			if (_terminalCapabilities.getTerminalType() == VCCTerminalCapabilities.TerminalType.VCCCashAcceptor)
			{
				exitText = "   Press * to end";
			}

			// TODO: Globalize
			if (_terminalCapabilities.getDisplayLines() == 4)
			{
				setDisplayBufferedData(6, "Please wait ...");
				setDisplayBufferedData(7, "");
				setDisplayBufferedData(18, exitText);
			}
			else
			{
				setDisplayBufferedData(3, "Please wait ...");
				setDisplayBufferedData(4, "");
				setDisplayBufferedData(9, exitText);
			}

			initialised = true;
		}
		catch (IOException ioe)
		{
			// Only ConnectException gets a new message; other IOExceptions are rethrown unchanged.
			if (ioe instanceof ConnectException)
			{
				String exMsg = StringUtils.trimToEmpty(ioe.getMessage());
				String msg;

				// The check ignores case, so "Connection refused" and "connection refused" both
				// match.
				if (exMsg.toLowerCase().contains("refused"))
				{
					// TODO, use the external device ID to get a nice display
					// name etc.
					msg = "Connection actively refused by device. Ensure the device 'server address' is set to the application server's IP address.";
				}
				else
				{
					msg = "Connection error: " + exMsg;
				}

				// Re-throw.
				throw new ConnectException(msg);
			}

			throw ioe;
		}
		finally
		{
			// Runs for runtime exceptions from the set-up commands too, leaving the object closed
			// and reusable with connect().
			if (!_connected || !initialised)
			{
				close();
			}
		}
	}

	public void restoreDisplayIndex() throws IOException
	{
		VCCResponse r = sendCommand(VCCProtocol.Command.RestoreDisplayIndex);
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Unable to restore display index.");
		}
	}

	/**
	 * Data is the two symbols followed by the decimals, e.g. ('$', '.', 2) sends "$.2".
	 */
	public void setCurrencyParameters(char currencySymbol, char decimalSymbol,
			int decimals) throws IOException
	{
		StringBuilder data = new StringBuilder();
		data.append(currencySymbol).append(decimalSymbol).append(decimals);

		VCCResponse r = sendCommand(
				VCCProtocol.Command.SetCurrencyParameters, data.toString());
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Unable to set currency parameters. Currency Symbol: "
							+ currencySymbol + ", decimal symbol: "
							+ decimalSymbol + ", decimals: " + decimals);
		}

		// Stored only after the device acknowledged the command, so the conversions match what the
		// device uses.
		_currencyDecimals = decimals;
	}

	public void setVendingInterfaceParameters(boolean steeringMode,
			boolean trailingEdgeR1, boolean trailingEdgeR2) throws IOException
	{
		// Each flag is one character in fixed order, e.g. (true, false, true) sends "101".
		String data = (steeringMode ? "1" : "0") + (trailingEdgeR1 ? "1" : "0")
				+ (trailingEdgeR2 ? "1" : "0");

		VCCResponse r = sendCommand(
				VCCProtocol.Command.SetVendingInterfaceParameters, data);
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Unable to set vending interface parameters. Data: " + data);
		}
	}

	/**
	 * Data for example (1, 50, 100, 200, 300) is "150,100,200,300".
	 */
	public void setVendingInterfaceTiming(int relayNo, int senseTime,
			int blindTime, int resetTime, int ejectDelay) throws IOException
	{
		StringBuilder data = new StringBuilder();

		// Relay number directly followed by sense time
		data.append(relayNo);
		// The relay number has no separator before the sense time, so relay 1 and sense 50 give
		// "150".
		data.append(senseTime).append(',');

		data.append(blindTime).append(',');
		data.append(resetTime).append(',');
		data.append(ejectDelay);

		VCCResponse r = sendCommand(
				VCCProtocol.Command.SetVendingInterfaceTiming, data.toString());
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Unable to set vending interface timing. Data: "
							+ data.toString());
		}
	}

	public void enableEncryptionWithRandomKey() throws IOException
	{
		// Key bytes come from SecureRandom.
		Random r = new SecureRandom();
		byte[] key = new byte[2];
		do
		{
			r.nextBytes(key);
		}
		while (key[0] == (byte) 0 && key[1] == (byte) 0);

		setCipherKey(key[0], key[1]);
	}

	public void setCipherKey(byte keyUpper, byte keyLower) throws IOException
	{
		// The key travels as the hex of the upper byte followed by the lower byte.
		String valStr = VCCProtocol.toHexString(keyUpper)
				+ VCCProtocol.toHexString(keyLower);

		// Do not encrypt this one, the current key is not relevant, but the
		// new one will be.
		_cipherKey = null;
		// A NAK throws with _cipherKey already null, so later commands go out without a key.
		VCCResponse r = sendCommand(VCCProtocol.Command.SetCipherKey, valStr);
		if (!r.isAck())
		{
			throw new VCCProtocolException("Unable to set cipher key.");
		}
		// The key is stored only after the device acknowledged it, and it is used for the next
		// command and response.
		if (keyLower == 0 && keyUpper == 0)
		{
			_cipherKey = null; // Not encrypting.
		}
		else
		{
			_cipherKey = new byte[] { keyUpper, keyLower };
		}
	}

	/**
	 * Set page set (job) timeout and copier warm-up period.
	 * 
	 * @param resetTimeOut
	 *            the reset time-out in seconds (0 to 90, sent in units of 10
	 *            seconds, rounded up, at least 1 unit).
	 * @param copierWarmupSecs
	 *            the copier warm-up time in seconds (0 to 90, sent in units of
	 *            10 seconds, rounded up).
	 * @param enableReceiptPrinting
	 *            Whether or not to enable the receipt printer.
	 * @param keyPadControl
	 *            the keypad control mode, 0 to 3. Other values use 0.
	 */
	public void setGlobalControl(int resetTimeOut, int copierWarmupSecs,
			boolean enableReceiptPrinting, int keyPadControl)
			throws IOException
	{
		// Limit to 0-90 secs.
		resetTimeOut = Math.min(90, Math.max(0, resetTimeOut));
		// Clamping both to 0 to 90 keeps each count a single digit, so the fields below are one
		// character each.
		copierWarmupSecs = Math.min(90, Math.max(0, copierWarmupSecs));

		// Convert times to units of 10. Round up.
		int resetTimeOutCount = Math.max(1,
				(int) Math.ceil(resetTimeOut / (double) 10));
		// A reset time of 0 still sends 1 unit, but a warm-up of 0 sends 0 units, e.g. warm-up 15
		// secs gives 2 units.
		int copierWarmupSecsCount = Math.max(0,
				(int) Math.ceil(copierWarmupSecs / (double) 10));

		if (keyPadControl < 0 || keyPadControl > 3)
		{
			// Out of range, use 0.
			keyPadControl = 0;
		}

		// Set before the command is sent, so it changes even if the device rejects the command;
		// e.g. 25 secs gives 3 units and 30 secs here.
		_deviceNetworkTimeoutSecs = resetTimeOutCount * 10;

		StringBuilder data = new StringBuilder();
		// Five fixed-width characters: receipt flag, reset units, warm-up units, keypad mode, then
		// '0', e.g. "13210".
		data.append(enableReceiptPrinting ? '1' : '0');
		data.append(resetTimeOutCount);
		data.append(copierWarmupSecsCount);
		// keyPadControl is 0 to 3 here, so this is its single digit.
		data.append(String.valueOf(keyPadControl).charAt(0));
		data.append('0');

		VCCResponse r = sendCommand(VCCProtocol.Command.SetGlobalControl,
				data.toString());
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Unable to set global control. Data: " + data.toString());
		}
	}

	/**
	 * A null array throws NullPointerException.
	 */
	public void loadPageSetPrice(int[] pricesIn) throws IOException
	{
		// At most 8 prices; fewer are padded with zeros.
		if (pricesIn.length > 8)
		{
			throw new IllegalArgumentException(
					"Can only load up to 8 page prices.");
		}
		// Always sends 8 values, e.g. {10, 20} sends "10,20,0,0,0,0,0,0".
		int[] prices = new int[8];
		System.arraycopy(pricesIn, 0, prices, 0, pricesIn.length);

		StringBuilder sb = new StringBuilder(50);
		for (int i = 0; i < prices.length; i++)
		{
			if (i == 0)
			{
				sb.append(prices[i]);
			}
			else
			{
				sb.append(',').append(prices[i]);
			}
		}

		VCCResponse r = sendCommand(VCCProtocol.Command.LoadPageSetPrice,
				sb.toString());

		if (!r.isAck())
		{
			throw new VCCProtocolException("Unable to load page set price.");
		}
	}

	public VCCTerminalStatus getStatus() throws IOException
	{
		// The data value depends on firmware and terminal type; "2" is sent only when
		// isSupportsNegativeEscrow() is true.
		VCCResponse r = sendCommand(VCCProtocol.Command.GetStatus,
				isSupportsNegativeEscrow() ? "2" : "1");

		VCCTerminalStatus status = new VCCTerminalStatus(r);
		return status;
	}

	/**
	 * Depends on the capabilities and firmware read in connect(); before that it uses the default
	 * capabilities and version 0.000.
	 */
	private boolean isSupportsNegativeEscrow()
	{
		// Cash acceptors never get the "2" status request.
		if (_terminalCapabilities.getTerminalType() == VCCTerminalCapabilities.TerminalType.VCCCashAcceptor)
		{
			return false;
		}
		// Touchscreen terminals need firmware 2.011 or later, other terminals 4.000 or later.
		if (_terminalCapabilities.isTouchscreen()
				&& _firmwareVersion.compareTo(new BigDecimal("2.011")) >= 0)
		{
			return true;
		}
		if (!_terminalCapabilities.isTouchscreen()
				&& _firmwareVersion.compareTo(new BigDecimal("4.000")) >= 0)
		{
			return true;
		}
		return false;
	}

	private VCCTerminalCapabilities getTerminalCapabilitiesInternal()
			throws IOException
	{
		VCCResponse r = sendCommand(VCCProtocol.Command.ProjectEmbeddedID);
		VCCTerminalCapabilities c = new VCCTerminalCapabilities(r);
		return c;
	}

	public VCAPeripheralStatus getVCAPeripheralStatus() throws IOException
	{
		VCCResponse r = sendCommand(VCCProtocol.Command.GetVCAPeripheralStatus);
		VCAPeripheralStatus ps = new VCAPeripheralStatus(r);
		return ps;
	}

	public VCACashAcceptorStatus getVCAStatus() throws IOException
	{
		VCCResponse r = sendCommand(
				VCCProtocol.Command.GetCashAcceptorStatus);

		VCACashAcceptorStatus status = new VCACashAcceptorStatus(r);
		return status;
	}

	public VCAAddValueResponse enableAddValueMode(char terminateChar,
			int timeOutSecs, int balanceUnits) throws IOException
	{
		// Max is 3200
		timeOutSecs = Math.max(1, Math.min(3200, timeOutSecs));

		// Fields are comma separated in fixed order: terminate character, timeout, balance, then a
		// fixed last value.
		VCCResponse r = sendCommand(
				VCCProtocol.Command.EnableAddValueMode,
				terminateChar + "," + timeOutSecs + "," + balanceUnits + ","
						+ "4294967295");

		// Only the acknowledgement is checked here; the session result arrives later.
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Unable to enable cash acceptor to accept cash. Response: "
							+ r.getResponseCodeAsHexString());
		}

		// Now we wait for the end of add value session.
		VCAAddValueResponse response = waitForAddValueResponse();
		return response;
	}

	public void terminateAddValueMode() throws IOException
	{
		// The response is read but not checked.
		sendCommand(VCCProtocol.Command.TerminateAddValueMode);
	}

	// TODO: Gloablise
	public void setReceiptStrings(String txnNo, String date, String time,
			String machineNameNo) throws IOException
	{
		// Remove any commas in the strings, they are not allowed.
		txnNo = StringUtils.replace(txnNo, ",", "");
		date = StringUtils.replace(date, ",", "");
		time = StringUtils.replace(time, ",", "");
		machineNameNo = StringUtils.replace(machineNameNo, ",", "");

		// Fields are truncated to 12, 10, 10 and 10 characters.
		sendCommand(VCCProtocol.Command.SetReceiptStrings,
				StringUtils.left(txnNo, 12) + "," + StringUtils.left(date, 10)
						+ "," + StringUtils.left(time, 10) + ","
						+ StringUtils.left(machineNameNo, 10));
		// TODO: check return code
	}

	/**
	 * Between 0 and 10.
	 */
	public void setReceiptHeaderFooter(int index, String text)
			throws IOException
	{
		// Index 0 and 10 are both accepted.
		if (index < 0 || index > 10)
		{
			throw new IllegalArgumentException(
					"Receipt header/footer index must be between 0 and 10.");
		}

		// Text over 40 characters is truncated; the response is not checked.
		sendCommand(VCCProtocol.Command.SetReceiptHeaderFooter, index + ","
				+ StringUtils.left(text, 40));
		// TODO: Check return code
	}

	/**
	 * 
	 * @param text
	 *            the text to print, truncated to 44 characters.
	 * @throws IOException
	 */
	public void serverControlledPrintout(String text) throws IOException
	{
		// The response is read but not checked.
		sendCommand(VCCProtocol.Command.ServerControlledPrint, StringUtils
				.left(text, 44));
		// TODO: check return code
	}

	public VCCCopierSessionResponse enableCopierInCreditMode(
			char terminateChar, int timeOutSecs, int copiesToDate,
			int copiesAllowed) throws IOException
	{
		// timeout between 1 and 3200, copies between 0 to 999999 for these
		timeOutSecs = Math.max(1, Math.min(3200, timeOutSecs));
		// Counts are clamped to 0 to 999999 rather than rejected.
		copiesToDate = Math.max(0, Math.min(999999, copiesToDate));
		copiesAllowed = Math.max(0, Math.min(999999, copiesAllowed));

		VCCResponse r1 = sendCommand(
				VCCProtocol.Command.EnableCopierCreditMode,
				terminateChar + "," + timeOutSecs + "," + copiesToDate + ","
						+ copiesAllowed);

		if (!r1.isAck())
		{
			throw new VCCProtocolException(
					"Unable to enable copier in credit mode. Response: "
							+ r1.getResponseCodeAsHexString());
		}

		// Now we wait for the end of the copier session.
		VCCCopierSessionResponse response = waitForCopierSessionResponse();
		return response;
	}

	/**
	 * 
	 * @param terminateChar
	 *            the character that terminates the session.
	 * @param timeOutSecs
	 *            time before timeout, 1 to 3200.
	 * @param escrowUnits
	 *            the escrow amount in price units.
	 * @return the copier session response.
	 * @throws IOException
	 */
	public VCCCopierSessionResponse enableCopierInDebitMode(
			char terminateChar, int timeOutSecs, int escrowUnits)
			throws IOException
	{
		// Clamped to 1 to 3200 like the other session commands.
		timeOutSecs = Math.max(1, Math.min(3200, timeOutSecs));

		VCCResponse r1 = sendCommand(
				VCCProtocol.Command.EnableCopierDebitMode,
				terminateChar + "," + timeOutSecs + "," + escrowUnits);

		if (!r1.isAck())
		{
			throw new VCCProtocolException(
					"Unable to enable copier in debit mode. Response: "
							+ r1.getResponseCodeAsHexString());
		}

		// Now we wait for the end of the copier session.
		VCCCopierSessionResponse response = waitForCopierSessionResponse();
		return response;
	}

	/**
	 * Waits for the end of a copier session, polling for status while the
	 * session is active. The session end response carries at least 3
	 * characters of data.
	 * 
	 * @return the copier session response.
	 */
	private VCCCopierSessionResponse waitForCopierSessionResponse()
	{
		// Returned with session completion false if the wait fails with anything other than a stop
		// request.
		VCCCopierSessionResponse response = new VCCCopierSessionResponse();

		try
		{
			while (true)
			{
				VCCResponse r = null;
				// Tracks whether a GetStatus reply is still owed, so an early session-end response
				// does not leave that reply queued.
				boolean sentStatusCommand = false;

				// Check for any unhandled input,
				if (waitForUnprocessedInput(LONG_COMMAND_STATUS_PERIOD_SECS))
				{
					r = readResponse();
				}
				else
				{
					// No input detected, request status.
					sendCommandNoResponse(VCCProtocol.Command.GetStatus,
							isSupportsNegativeEscrow() ? "2" : "1");
					sentStatusCommand = true;

					// Try [default:6] times to get some status...
					for (int retry = 0; retry < LONG_COMMAND_STATUS_RETRIES
							&& r == null; retry++)
					{
						try
						{
							// Looking for status
							r = readResponse();
						}
						catch (SocketTimeoutException ste)
						{
							if (logger.isDebugEnabled())
							{
								logger
										.debug("Network time-out getting device status. Retrying to get status during copier session. "
												+ getReceiveBufferDebugState());
							}
							checkIfStopRequested(); // May result in
							// ExtDeviceStopRequestedException
						}
					}

					if (r == null)
					{
						// We tried 6 times. Error.
						throw new VCCProtocolException(
								"Unable to retrieve status of device during copier session.");
					}
				}

				// The session-end response came first; any status reply that was requested is
				// still waiting.
				if (r.isResponseTo(VCCProtocol.Command.EnableCopierDebitMode)
						|| r
								.isResponseTo(VCCProtocol.Command.EnableCopierCreditMode))
				{
					// Session has terminated. Parse this response for
					// termination status.
					response.setTerminationStatus(parseCopierSessionResponse(r));
					// Consumes the owed status reply so it is not mistaken for the response to the
					// next command.
					if (sentStatusCommand)
					{
						r = readResponse(); // Status response
						response.setStatus(new VCCTerminalStatus(r));
					}

					// Get a fresh status at the end of the session.
					response.setStatus(getStatus());
					// Reached only after both the termination status and a final status were read.
					response.setSessionCompletedSuccessfully(true);
					return response;
				}

				// Parse status and check for terminated session
				response.setStatus(new VCCTerminalStatus(r));

				// Any termination status other than still active means the session-end response
				// follows.
				if (response.getStatus().getTerminationStatus() != VCCProtocol.ControllerTerminationStatus.CopierStillActive)
				{
					// Status reports the session has ended, so read the
					// response ending the copier session and parse it.
					r = readResponse();
					response
							.setTerminationStatus(parseCopierSessionResponse(r));
					response.setSessionCompletedSuccessfully(true);
					return response;
				}

				// Session still active...
				notifyListenerThatConnectionIsActive();
				// Checked once per loop, at most about every 63 s plus the status retries.
				checkIfStopRequested(); // May result in
				// ExtDeviceStopRequestedException
			}
		}
		catch (ExtDeviceStopRequestedException stopEx)
		{
			// Stop requests propagate so the caller can end its work, instead of being reported as
			// a failed session.
			logger.debug("Device requested to stop during copier session.");

			// Propagate the stop.
			throw stopEx;
		}
		catch (Throwable t)
		{
			// Any other error, including protocol and socket errors, ends the wait without an
			// exception to the caller.
			logger.error("Copier session terminated unexpectedly: "
					+ t.getMessage(), t);
			response.setSessionCompletedSuccessfully(false);
		}

		return response;
	}

	/**
	 * Waits for the end of an add value session, polling for cash acceptor
	 * status while the session is active.
	 * 
	 * @return the add value response.
	 */
	private VCAAddValueResponse waitForAddValueResponse()
	{
		// Returned with session completion false if the wait fails with anything other than a stop
		// request.
		VCAAddValueResponse response = new VCAAddValueResponse();

		try
		{
			while (true)
			{
				VCCResponse r = null;
				// Tracks whether a cash acceptor status reply is still owed after an early
				// session-end response.
				boolean sentStatusCommand = false;

				// Check for any unhandled input,
				if (waitForUnprocessedInput(LONG_COMMAND_STATUS_PERIOD_SECS))
				{
					r = readResponse();
				}
				else
				{
					// No input detected, request cash acceptor status.
					sendCommandNoResponse(
							VCCProtocol.Command.GetCashAcceptorStatus, "");
					sentStatusCommand = true;

					// Try [default:6] times to get some status...
					for (int retry = 0; retry < LONG_COMMAND_STATUS_RETRIES
							&& r == null; retry++)
					{
						try
						{
							// Looking for status
							r = readResponse();
						}
						catch (SocketTimeoutException ste)
						{
							if (logger.isDebugEnabled())
							{
								logger
										.debug("Network time-out getting device status. Retrying to get status during add value process. "
												+ getReceiveBufferDebugState());
							}
							checkIfStopRequested(); // May result in
							// ExtDeviceStopRequestedException
						}
					}

					if (r == null)
					{
						// We tried 6 times. Error.
						throw new VCCProtocolException(
								"Unable to retrieve status of device during add-value session.");
					}
				}

				// The session-end response came first; any requested status reply is still
				// waiting.
				if (r.isResponseTo(VCCProtocol.Command.EnableAddValueMode))
				{
					// Session has terminated. Initialise the response object
					// with that data.
					response = new VCAAddValueResponse(r);
					if (sentStatusCommand)
					{
						// Swallow the status response we asked for.
						r = readResponse(); // Status response
					}
					response.setSessionCompletedSuccessfully(true);
					return response;
				}

				// Parse status and check for terminated session
				VCACashAcceptorStatus status = new VCACashAcceptorStatus(r);
				// Any termination status other than still active means the session-end response
				// follows.
				if (status.getTerminationStatus() != VCCProtocol.CashAcceptorTerminationStatus.SessionStillActive)
				{
					// Status reports the session has ended, so read the
					// response ending the session and parse it.
					r = readResponse();

					// Built from the session-end response, replacing the default response object.
					response = new VCAAddValueResponse(r);
					response.setSessionCompletedSuccessfully(true);
					return response;
				}

				// Session still active...
				notifyListenerThatConnectionIsActive();
				checkIfStopRequested(); // May result in
				// ExtDeviceStopRequestedException
			}
		}
		catch (ExtDeviceStopRequestedException stopEx)
		{
			// Stop requests propagate instead of being reported as a failed session.
			logger.debug("Device requested to stop during add value session.");

			// Propagate the stop.
			throw stopEx;
		}
		catch (Throwable t)
		{
			// Any other error ends the wait with session completion false instead of an exception.
			logger.error("Add value session terminated unexpectedly: "
					+ t.getMessage(), t);
			response.setSessionCompletedSuccessfully(false);
		}

		return response;
	}

	/**
	 * Notify any listener we have made 'progress' waiting for a long interaction
	 * to complete.
	 */
	private synchronized void notifyListenerThatConnectionIsActive()
	{
		LongCommandActiveListener l = _longCommandActiveListener;
		if (l != null)
		{
			try
			{
				// A failing listener is only logged, so it cannot end the session being waited on.
				l.connectionIsActive();
			}
			catch (Throwable e)
			{
				logger
						.error("Error notifying that the connection is still active. "
								+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Reads the termination status from the third data character; shorter data throws
	 * VCCProtocolException.
	 */
	private VCCProtocol.ControllerTerminationStatus parseCopierSessionResponse(
			VCCResponse r)
	{
		String data = r.getDataAsString();
		if (data.length() < 3)
		{
			throw new VCCProtocolException(
					"Expected 3 bytes of data in result of copier transaction.");
		}

		// Third character is the termination status code.
		VCCProtocol.ControllerTerminationStatus terminationStatus = VCCProtocol.ControllerTerminationStatus
				.getStatusFromCode(data.charAt(2));

		return terminationStatus;
	}

	/**
	 * Wait for VCC to return keypress response. This method blocks for the
	 * timeout period while waiting for a keypress from the VCC. If no keypress
	 * received in timeout period, 0 will be returned.
	 * 
	 * @param row1index
	 *            request that the row one be displayed while the terminal waits
	 *            for a key press. For that to happen, the row needs to have been
	 *            previously set using {@link #setDisplayBufferedData} or another
	 *            method that calls that method indirectly.
	 * @param row2index
	 *            request that the row two be displayed while the terminal waits
	 *            for a key press. For that to happen, the row needs to have been
	 *            previously set using {@link #setDisplayBufferedData} or another
	 *            method that calls that method indirectly.
	 * @param timeOutSecs
	 *            the timeout period to wait fro a keypress
	 * @return the character that was pressed, or 0 if no key was pressed in the
	 *         timeout period.
	 * @throws IOException
	 */
	public char waitForKeyPress2Lines(int row1index, int row2index,
			int timeOutSecs) throws IOException
	{
		// Fields are row indices and timeout in that order, e.g. "37,38,30".
		VCCResponse r = sendCommand(VCCProtocol.Command.WaitForKeyPress,
				row1index + "," + row2index + "," + timeOutSecs);

		return handleWaitForKeyPressResponse(timeOutSecs, r);
	}

	/**
	 * Handle the processing for WaitForKeyPress VCC response. The VCC returns
	 * two responses to this command. The initial ACK, and a further response
	 * when the key is pressed or time out occurs. Use given parts of the
	 * response to workout what to do.
	 * 
	 * @param timeOutSecs
	 *            the timeout (waitForResponse() adds one to this for operation
	 *            slop)
	 * @param part1Response
	 *            the first part response that was already received (typically
	 *            an ACK).
	 * @return a single character representing the key pressed, or 0 if no
	 *         key was pressed.
	 * @throws IOException
	 */
	private char handleWaitForKeyPressResponse(int timeOutSecs,
			VCCResponse part1Response) throws IOException
	{
		// The first reply must be an acknowledgement; the key press arrives as a second reply.
		if (!part1Response.isAck())
		{
			throw new VCCProtocolException("Unable to wait for keypress.");
		}

		// So, we wait... and possibly get a key.
		part1Response = waitForResponse(timeOutSecs + 1); // 1 sec extra, so
		// we don't time out at
		// the same time as the
		// reader.

		if (part1Response == null)
		{
			throw new VCCProtocolException(
					"No response received in expected time when waiting for keypress. "
							+ getReceiveBufferDebugState());
		}

		// Only response code 17 carries a key; any other second reply returns 0.
		if (part1Response.getResponseCode() == 17)
		{
			String s = part1Response.getDataAsString();
			if (s.length() < 3)
			{
				throw new VCCProtocolException(
						"Expected 3 bytes of data in response when waiting for keypress.");
			}

			// The key is the third data character, e.g. data "xy5" returns '5'.
			char pressed = s.charAt(2);
			if (logger.isDebugEnabled())
			{
				logger.debug("Key pressed: " + pressed);
			}

			return pressed;
		}

		// Any other response: no key pressed.
		return 0;
	}

	/**
	 * Display string on two lines and wait for a key to be pressed. Will set
	 * the 37 and 38 display buffers before calling waitForKeyPress.
	 * 
	 * 
	 * @param row1
	 *            the first row text to display, can be blank and will be left
	 *            justified and padded to the terminal width.
	 * @param row2
	 *            the second row text to display, can be blank and will be left
	 *            justified and padded to the terminal width.
	 * @param timeOutSecs
	 *            the timeout period to wait fro a keypress
	 * @return the character that was pressed, or 0 if no key was pressed in the
	 *         timeout period.
	 * @throws IOException
	 */
	public char waitForKeyPressImmediate2Lines(String row1, String row2,
			int timeOutSecs) throws IOException
	{
		// We use row index 37 and 38 for this "immediate" command
		setDisplayBufferedData(37, row1);
		setDisplayBufferedData(38, row2);

		return waitForKeyPress2Lines(37, 38, timeOutSecs);

	}

	/**
	 * Display string on two lines and wait for a key to be pressed. Will set
	 * the 37 and 38 display buffers before calling waitForKeyPress.
	 * 
	 * @param prompt
	 *            the prompt text to display - will be wrapped if necessary.
	 * @param timeOutSecs
	 *            the timeout period to wait fro a keypress
	 * @return the character that was pressed, or 0 if no key was pressed in the
	 *         timeout period.
	 * @throws IOException
	 */
	public char waitForKeyPressImmediate(String prompt, int timeOutSecs)
			throws IOException
	{
		// Always two lines; extra wrapped lines are dropped and missing ones are sent as empty
		// text.
		String[] lines = splitForDisplay(prompt, 2);
		return waitForKeyPressImmediate2Lines(lines[0], lines[1], timeOutSecs);
	}

	/**
	 * Wait for a key to be pressed while displaying the given buffer rows.
	 * 
	 * This is similar to WaitForKeyPress command, but sets the soft keys as a
	 * graphical button display on the VCC.
	 * 
	 * @param row1index
	 * @param row2index
	 * @param timeOutSecs
	 * @param font
	 *            {@link VCCTerminalCapabilities#getFonts()}, 1 to 10.
	 * @param buttons
	 *            {@link VCCProtocol.GraphicButton}, applicable for
	 *            touchscreens.
	 * @return
	 * @throws IOException
	 */
	public char waitForKeyPress2LinesGraphic(int row1index, int row2index,
			int timeOutSecs, int font, VCCProtocol.GraphicButton buttons)
			throws IOException
	{
		// Checked before anything is sent, so an invalid font sends no command.
		if (font < 1 || font > 10)
		{
			throw new VCCProtocolException("Invalid font: " + font
					+ " Must be 1-10.");
		}

		// Same fields as waitForKeyPress2Lines plus font and button code, e.g.
		// "37,38,30,2,<code>".
		VCCResponse r = sendCommand(VCCProtocol.Command.WaitForKeyPress,
				row1index + "," + row2index + "," + timeOutSecs + "," + font
						+ "," + buttons.getCode()); // Data Format

		return handleWaitForKeyPressResponse(timeOutSecs, r);
	}

	/**
	 * Display string on two lines and wait for a key to be pressed. Will set
	 * the 37 and 38 display buffers before calling waitForKeyPress, unless
	 * both rows are blank.
	 * 
	 * This is similar to WaitForKeyPress command, but sets the soft keys as a
	 * graphical button display on the VCC.
	 * 
	 * @param row1
	 *            the first row text to display, can be blank and will be left
	 *            justified and padded to the terminal width.
	 * @param row2
	 *            the second row text to display, can be blank and will be left
	 *            justified and padded to the terminal width.
	 * @param timeOutSecs
	 * @param font
	 *            {@link VCCTerminalCapabilities#getFonts()}, 1 to 10.
	 * @param buttons
	 *            {@link VCCProtocol.GraphicButton}, applicable for
	 *            touchscreens.
	 * @return
	 * @throws IOException
	 */
	public char waitForKeyPressImmediate2LinesGraphic(String row1, String row2,
			int timeOutSecs, int font, VCCProtocol.GraphicButton buttons)
			throws IOException
	{
		// With both rows blank, buffer indices 0 and 0 are sent and buffers 37 and 38 are left
		// unchanged.
		if (StringUtils.isBlank(row1) && StringUtils.isBlank(row2))
		{
			// May be on controller with no display.
			return waitForKeyPress2LinesGraphic(0, 0, timeOutSecs, font,
					buttons);
		}
		
		// We use row index 37 and 38 for this "immediate" command
		setDisplayBufferedData(37, row1);
		setDisplayBufferedData(38, row2);

		return waitForKeyPress2LinesGraphic(37, 38, timeOutSecs, font, buttons);
	}

	/**
	 * Display string on two lines and wait for a key to be pressed. Will set
	 * the 37 and 38 display buffers before calling waitForKeyPress, unless
	 * the prompt is blank.
	 * 
	 * This is similar to WaitForKeyPress command, but sets the soft keys as a
	 * graphical button display on the VCC.
	 * 
	 * @param prompt
	 *            the prompt text to display - will be wrapped if necessary.
	 * @param timeOutSecs
	 *            the timeout period to wait fro a keypress
	 * @param font
	 *            {@link VCCTerminalCapabilities#getFonts()}, 1 to 10.
	 * @param buttons
	 *            {@link VCCProtocol.GraphicButton}, applicable for
	 *            touchscreens.
	 * @return
	 * @throws IOException
	 */
	public char waitForKeyPressImmediateGraphic(String prompt, int timeOutSecs,
			int font, VCCProtocol.GraphicButton buttons) throws IOException
	{
		// A blank prompt skips wrapping, which would otherwise use the terminal width.
		if (StringUtils.isBlank(prompt))
		{
			// May be on controller with no display / capabilities.
			return waitForKeyPressImmediate2LinesGraphic("", "", timeOutSecs,
					font, buttons);
		}

		String[] lines = splitForDisplay(prompt, 2);
		return waitForKeyPressImmediate2LinesGraphic(lines[0], lines[1],
				timeOutSecs, font, buttons);
	}

	/**
	 * 
	 * @param reset
	 *            if true then initialise the dispenser
	 * @return
	 * @throws IOException
	 */
	public VCADispenseCardStatus getDispenserStatus(boolean reset)
			throws IOException
	{
		// Data is "1" to reset and empty otherwise.
		VCCResponse r = sendCommand(VCCProtocol.Command.GetDispenserStatus,
				reset ? "1" : "");

		// A NAK throws, so a status object is only built from an acknowledged response.
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Failed to get dispenser status. reset=" + reset + ",r="
							+ r);
		}

		return new VCADispenseCardStatus(r);
	}

	/**
	 * Dispenses a card immediately.
	 * 
	 * @param timeOutSecs
	 * @return
	 * @throws IOException
	 */
	public VCADispenseCardResponse dispenseCardImmediate(int timeOutSecs)
			throws IOException
	{
		// The device timeout argument is ignored by this handler; the data is always "0".
		VCADispenseCardResponse response = handleLongRunningCommand(
				"dispense card immediate",
				timeOutSecs,
				new LongRunningCommandHandler<VCADispenseCardResponse>()
				{
					public VCCResponse sendCommand(int commandTimeOutSecs)
							throws IOException
					{
						return VCCConnection.this.sendCommand(
								VCCProtocol.Command.DispenseCard, "0");
					}

					public boolean isSecondPartResponseCode(byte responseCode)
					{
						// Codes 17 and 18 are the results of the dispense; receiving one before
						// the acknowledgement triggers the out-of-order handling.
						return responseCode == 17
								|| responseCode == 18;
					}

					public VCADispenseCardResponse parseSecondPartResponse(
							VCCResponse r)
					{
						return new VCADispenseCardResponse(r);
					}
				});
		return response;
	}

	/**
	 * See handleLongRunningCommand() for details, same quirks etc. apply.
	 * 
	 * @param cardPrice
	 *            the card price in price units.
	 * @param maxEscrow
	 *            the maximum escrow in price units.
	 * @param timeOutSecs
	 *            the device timeout in seconds.
	 * @param terminateChar
	 *            the character that terminates the session.
	 * @return
	 * @throws IOException
	 */
	public VCADispenseCardResponse dispenseCardLong(final char terminateChar,
			final int timeOutSecs, final int cardPrice, final int maxEscrow)
			throws IOException
	{
		VCADispenseCardResponse response = handleLongRunningCommand(
				"dispense card",
				timeOutSecs + 5,
				new LongRunningCommandHandler<VCADispenseCardResponse>()
				{
					public VCCResponse sendCommand(int commandTimeOutSecs)
							throws IOException
					{
						// The data uses the caller's timeout, not commandTimeOutSecs; "1" is
						// followed directly by the terminate character, e.g. "1#,30,250,500".
						return VCCConnection.this.sendCommand(
								VCCProtocol.Command.DispenseCard, "1"
										+ terminateChar + "," + timeOutSecs
										+ "," + cardPrice + "," + maxEscrow);
					}

					public boolean isSecondPartResponseCode(byte responseCode)
					{
						return responseCode == 17
								|| responseCode == 18;
					}

					public VCADispenseCardResponse parseSecondPartResponse(
							VCCResponse r)
					{
						return new VCADispenseCardResponse(r);
					}
				});
		return response;
	}

	/**
	 * Load a buffer to be used in the DisplayList command. The list heading is
	 * stored at index 60. Indexes 0 to 59 are used to store text items.
	 * 
	 * @param index
	 *            range 0 to 60.
	 * @param text
	 *            the text to load, will be truncated to 40 characters.
	 * @throws IOException
	 */
	public void loadListBuffer(int index, String text) throws IOException
	{
		// Index 60 is the list title; 0 to 59 are items.
		if (index < 0 || index > 60)
		{
			throw new VCCProtocolException("List index is invalid: " + index
					+ " Must be 0-60.");
		}
		// Null is sent as empty text so the buffer at that index is cleared.
		if (text == null)
		{
			text = "";
		}
		else
		{
			text = StringUtils.left(text, 40);
		}

		// Commas in the text are not removed; only the 40-character limit is applied.
		VCCResponse r = sendCommand(VCCProtocol.Command.LoadListBuffer, index
				+ "," + text);
		if (!r.isAck())
		{
			throw new VCCProtocolException("Failed to load list buffer line: "
					+ index + " Text: " + text);
		}
	}

	/**
	 * Loads the given list and title into the VCC. The title is set into
	 * index 60 which tells the VCC that this is the title header. Only the
	 * first 60 list elements are loaded.
	 * 
	 * @param title
	 *            the header title for the list.
	 * @param list
	 *            a list of strings that can be presented to the user for
	 *            selection.
	 * @throws IOException
	 */
	public void loadListBuffer(String title, List<String> list)
			throws IOException
	{
		// The gap is restored in finally, even if a load fails part way.
		final long oldGap = _minimumCommandGapMillis;
		_minimumCommandGapMillis = 0;
		try
		{
			// Load up the title as the 61st item, if a title is set.
			if (StringUtils.isNotBlank(title))
			{
				// A blank title leaves whatever was in buffer 60 before.
				loadListBuffer(60, title);
			}

			int index = 0;
			for (String item : list)
			{
				// Load these at full speed, without the command gap.
				loadListBuffer(index, item);
				// Loads at most 60 items, indices 0 to 59; the rest are only counted in the debug
				// log.
				if (++index == 60)
				{
					if (logger.isDebugEnabled())
					{
						logger
								.debug("Only loading 60 list entries.  List count: "
										+ list.size());
					}
					break;
				}
			}
		}
		finally
		{
			_minimumCommandGapMillis = oldGap;
		}
	}

	/**
	 * From the data already loaded with loadListBuffer() methods, display this
	 * list.
	 * 
	 * @param startIndex
	 *            indicates the location in the list to start from
	 * @param endIndex
	 *            indicates the location in the list to end at
	 * @param displayHeader
	 *            to display a header title
	 * @param font
	 *            can take value 1 to 10 - see {@link VCCTerminalCapabilities}
	 * @param maxSelections
	 *            0-60 is there to limit items selected
	 * @param timeOutSecs
	 *            time before timeout is called, 1 to 3200
	 * @return
	 * @throws IOException
	 */
	public VCCMultiSelectResponse displayList(int startIndex, int endIndex,
			boolean displayHeader, int font, int maxSelections, int timeOutSecs)
			throws IOException
	{
		// Both checks run before anything is sent, so invalid arguments send no command.
		if (font < 1 || font > 10)
		{
			throw new VCCProtocolException("Invalid font: " + font
					+ ". Must be 1-10.");
		}

		if (timeOutSecs < 1 || timeOutSecs > 3200)
		{
			throw new VCCProtocolException(
					"Invalid list timeOutSecs: " + timeOutSecs
							+ " Must be 1-3200.");
		}

		// Indices outside 0 to 59 are clamped, e.g. -1 becomes 0 and 75 becomes 59.
		startIndex = Math.max(0, Math.min(59, startIndex));
		endIndex = Math.max(0, Math.min(59, endIndex));
		// Max selections between 0 and 60.
		maxSelections = Math.max(0, Math.min(60, maxSelections));

		// Fields: start, end, timeout, header flag, max selections, font, e.g. "0,9,60,1,1,2".
		VCCResponse r = sendCommand(VCCProtocol.Command.DisplayList,
				startIndex + "," + endIndex + "," + timeOutSecs + ","
						+ (displayHeader ? "1" : "0") + "," + maxSelections
						+ "," + font);
		if (!r.isAck())
		{
			throw new VCCProtocolException("Failed to display list.");
		}

		// One extra second so the device times out first and its timeout reply can still be read.
		r = waitForResponse(timeOutSecs + 1); // 1 for slop.
		if (r == null)
		{
			throw new VCCProtocolException(
					"No list selection response within timeout (" + timeOutSecs
							+ " secs).");
		}

		return new VCCMultiSelectResponse(VCCProtocol.Command.DisplayList, r);
	}

	/**
	 * Set up the controller list buffer with given data and display it. See
	 * displayList() for additional details.
	 * 
	 * @param title
	 *            the header title for the list.
	 * @param list
	 *            a list of strings that can be presented to the user for
	 *            selection.
	 * @param font
	 *            can take value 1 to 10 - see {@link VCCTerminalCapabilities}
	 * @param maxSelections
	 *            0-60 is there to limit items selected
	 * @param timeOutSecs
	 *            time before timeout is called, 1 to 3200
	 * @return
	 * @throws IOException
	 */
	public VCCMultiSelectResponse displayList(String title, List<String> list,
			int font, int maxSelections, int timeOutSecs) throws IOException
	{
		// Loads buffers first; the display command then refers to them by index.
		loadListBuffer(title, list);

		// An empty list gives end index -1, which displayList clamps to 0; lists over 60 give an
		// end clamped to 59.
		return displayList(0, list.size() - 1, StringUtils.isNotBlank(title),
				font, maxSelections, timeOutSecs);
	}

	/**
	 * Load a buffer to be used for print job selection.
	 * 
	 * @param index
	 *            range 0 to 59.
	 * @param jobName
	 *            the job name to load, will be truncated to 30 characters and
	 *            has commas, quotes, semicolons and backslashes removed.
	 * @param pages
	 *            the number of pages in this job, 0 to 9999.
	 * @param jobCostUnits
	 *            job cost in units
	 * @throws IOException
	 */
	public void loadPrintJobBuffer(int index, String jobName, int pages,
			int jobCostUnits) throws IOException
	{
		// Unlike loadListBuffer, 60 is rejected; print job buffers are 0 to 59.
		if (index < 0 || index > 59)
		{
			throw new VCCProtocolException("List index is invalid: " + index
					+ " Must be 0-59.");
		}
		// Max 9999 pages, 0 min
		pages = Math.max(0, Math.min(pages, 9999));
		// ensure >= 0
		jobCostUnits = Math.max(0, jobCostUnits);

		// Null is sent as empty text.
		if (jobName == null)
		{
			jobName = "";
		}
		else
		{
			// remove matching invalid input
			jobName = jobName.replace(",", "");
			jobName = jobName.replace("\"", "");
			jobName = jobName.replace("'", "");
			jobName = jobName.replace(";", "");
			jobName = jobName.replace("\\", "");

			// Only 30 chars
			jobName = StringUtils.left(jobName, 30);
		}

		// Fields: index, name, pages, cost, e.g. "3,Report,12,150".
		VCCResponse r = sendCommand(VCCProtocol.Command.LoadPrintJobBuffer,
				index + "," + jobName + "," + pages + "," + jobCostUnits);
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Failed to load print job buffer: " + index + " Job: "
							+ jobName);
		}
	}

	/**
	 * Displays a list of print jobs, previously loaded with
	 * loadPrintJobBuffer(), that can be selected and printed.
	 * 
	 * @param startIndex
	 *            where to start in the list buffers.
	 * @param endIndex
	 *            where to end in the list buffers.
	 * @param balanceUnits
	 *            the user's balance in units to compare with the job's cost.
	 * @param mode
	 *            the print job list mode.
	 * @param timeOutSecs
	 *            the timeout for selecting a job, 1 to 3200.
	 * @return The selection response.
	 * 
	 * @throws IOException
	 */
	public VCCMultiSelectResponse displayPrintJobs(int startIndex,
			int endIndex, int balanceUnits, VCCProtocol.PrintJobListMode mode,
			int timeOutSecs) throws IOException
	{
		// Only the timeout is rejected; the other arguments are clamped below.
		if (timeOutSecs < 1 || timeOutSecs > 3200)
		{
			throw new VCCProtocolException(
					"Invalid print job timeOutSecs: " + timeOutSecs
							+ " Must be 1-3200.");
		}

		startIndex = Math.max(0, Math.min(59, startIndex));
		endIndex = Math.max(0, Math.min(59, endIndex));
		balanceUnits = Math.max(0, balanceUnits);

		// The last field is always "1".
		VCCResponse r = sendCommand(VCCProtocol.Command.DisplayPrintJobs,
				startIndex + "," + endIndex + "," + balanceUnits + ","
						+ timeOutSecs + "," + mode.getCode() + ",1");
		if (!r.isAck())
		{
			throw new VCCProtocolException("Failed to display print job list.");
		}

		// One extra second so the device's own timeout reply arrives first.
		r = waitForResponse(timeOutSecs + 1); // 1 for slop.
		if (r == null)
		{
			throw new VCCProtocolException(
					"No print job list selection response within timeout ("
							+ timeOutSecs + " secs).");
		}

		return new VCCMultiSelectResponse(VCCProtocol.Command.DisplayPrintJobs,
				r);
	}

	/**
	 * Displays a custom dialog with given options. Caller is expected to load
	 * body and title text before calling this method.
	 * 
	 * @param titleFont
	 *            the font to set the title at, 1 to 10.
	 * @param bodyFont
	 *            the font to set the body at, 1 to 10.
	 * @param buttons
	 *            the buttons bit-mask, 0 to 15.
	 * @param timeOutSecs
	 *            the timeout for selecting a button.
	 * @param titleBufferIndex
	 *            the buffer that holds the title text.
	 * @param bodyTextIndices
	 *            at least one.
	 * @return the button pressed, could be 0 if the timeout occurred.
	 * @throws IOException
	 */
	public char displayDialogBox(int titleFont, int bodyFont, int buttons,
			int timeOutSecs, int titleBufferIndex, int[] bodyTextIndices)
			throws IOException
	{
		if (titleFont < 1 || titleFont > 10)
		{
			throw new VCCProtocolException("Invalid dialog title font: : "
					+ titleFont + " Must be 1-10.");
		}
		if (bodyFont < 1 || bodyFont > 10)
		{
			throw new VCCProtocolException("Invalid dialog body font: "
					+ bodyFont + " Must be 1-10.");
		}
		// Four button bits, so 0 to 15.
		if (buttons < 0 || buttons > 15) // Bit-mask
		{
			throw new VCCProtocolException("Invalid dialog buttons: : "
					+ buttons + " Must be 0-15.");
		}

		// At least one body text index is required; they are appended after the title index.
		if (bodyTextIndices == null || bodyTextIndices.length == 0)
		{
			throw new VCCProtocolException("No dialog body text specified.");
		}

		// The timeout is clamped rather than rejected, unlike displayList.
		timeOutSecs = Math.max(1, Math.min(3200, timeOutSecs));

		StringBuilder data = new StringBuilder();
		data.append(titleFont).append(',');
		data.append(bodyFont).append(',');
		data.append(buttons).append(',');
		data.append(timeOutSecs).append(',');
		data.append(titleBufferIndex);
		for (int i : bodyTextIndices)
		{
			data.append(',').append(i);
		}

		VCCResponse r = sendCommand(VCCProtocol.Command.DialogBox, data
				.toString());
		if (!r.isAck())
		{
			throw new VCCProtocolException("Failed to display dialog box.");
		}

		r = waitForResponse(timeOutSecs + 1); // 1 for slop.
		if (r == null)
		{
			throw new VCCProtocolException("No dialog box response within"
					+ " timeout (" + timeOutSecs + " secs).");
		}

		if (r.getResponseCode() == 17)
		{
			// Data is "B3" followed by the button pressed.
			String d = r.getDataAsString();
			// Any other data with code 17 throws instead of returning a button.
			if (d.length() >= 3 && d.startsWith("B3"))
			{
				return d.charAt(2);
			}

			throw new VCCProtocolException("Unexpected data in dialog box "
					+ "response: " + d);
		}
		else if (r.getResponseCode() == 18)
		{
			// Timeout
			return 0;
		}

		// Codes other than 17 and 18 throw VCCProtocolException.
		throw new VCCProtocolException("Unexpected response code from"
				+ " dialog box: " + r.getResponseCodeAsHexString());
	}

	/**
	 * Shows the screen saver with the given security mode and timeout.
	 * 
	 * @param screen
	 *            screen (logo) to show.
	 * @param mode
	 *            the screen saver mode.
	 * @param timeOutSecs
	 *            the timeout, up to 255. 0 means wait until a response is
	 *            returned.
	 * @param textIndex1
	 *            the normal list buffer index to show on row 1. Screen saver
	 *            must support this attribute.
	 * @param textIndex2
	 *            the normal list buffer index to show on row 2. Screen saver
	 *            must support this attribute.
	 * @param font
	 *            the font number to show both rows in.
	 * @return the card number, if this was returned, an empty string for any
	 *         other input, or null if no response was returned.
	 * @throws IOException
	 */
	public String displayScreenSaver(final VCCProtocol.ScreenSaverScreen screen,
			final VCCProtocol.ScreenSaverMode mode, final int timeOutSecs,
			final int textIndex1, final int textIndex2, final int font)
			throws IOException
	{
		// Arguments are checked before any command is sent.
		if (screen == null)
		{
			throw new VCCProtocolException("No screen saver screen specified.");
		}

		if (mode == null)
		{
			throw new VCCProtocolException("No screen saver mode specified.");
		}

		if (font < 1 || font > 10)
		{
			throw new VCCProtocolException("Invalid font: " + font
					+ " Must be 1-10.");
		}

		// The timeout is capped at 255 by handleLongRunningCommand, and 0 makes it wait until a
		// reply arrives.
		return handleLongRunningCommand("display screen saver", timeOutSecs,
				new LongRunningCommandHandler<String>()
				{
					public VCCResponse sendCommand(int commandTimeOutSecs)
							throws IOException
					{
						// Screen code, mode code and timeout are joined with no separators; the
						// rest are comma separated.
						return VCCConnection.this.sendCommand(
								VCCProtocol.Command.DisplayScreenSaver, ""
										+ screen.getCode() + mode.getCode()
										+ commandTimeOutSecs + "," + textIndex1
										+ "," + textIndex2 + "," + font);
					}

					public boolean isSecondPartResponseCode(byte responseCode)
					{
						return responseCode == 17
								|| responseCode == 18;
					}

					public String parseSecondPartResponse(VCCResponse r)
					{
						if (r.getResponseCode() == 17)
						{
							String s = r.getDataAsString();
							if (s.length() < 3)
							{
								throw new VCCProtocolException(
										"Unexpected response to screensaver command: "
												+ s);
							}
							// The third data character tells the source of the input; only '2'
							// returns text.
							char source = s.charAt(2);
							// '2' means a card number was entered.
							if (source == '2')
							{
								// Code 17 with source '2' must carry at least one character after
								// the source.
								if (s.length() < 4)
								{
									throw new VCCProtocolException(
											"No card number in screen saver response: "
													+ r);
								}
								return s.substring(3);
							}
							// Any other source returns empty text, distinct from null for no
							// reply.
							return "";
						}
						else
						{
							// This occurs when the timeout expires in the
							// device.
							if (logger.isDebugEnabled())
							{
								logger
										.debug("No screensaver response within timeout. Response code: "
												+ r.getResponseCodeAsHexString());
							}
						}

						// Reached for code 18 and any other second reply.
						return null;
					}
				});
	}

	/**
	 * Retrieves an account number entered on the keypad or read from the card
	 * reader.
	 * 
	 * @param enableKeyPad
	 *            whether or not to enable the keypad, if you only want card
	 *            reader (if supported) then set to false.
	 * @param keypadMaskMode
	 *            how characters echoed to the display as keypress entries are
	 *            made.
	 * @param enableCardReader
	 *            whether or not to enable the card reader, some models may not
	 *            support card reading during this command.
	 * @param timeOutSecs
	 *            the timeout, up to 255. 0 will result in the method waiting
	 *            until an account number is entered.
	 * @return the account number entered, or null if no account number was
	 *         entered before the timeout.
	 * @throws IOException
	 */
	public VCCAccountNumber retrieveAccountNumber(final boolean enableKeyPad,
			final VCCProtocol.KeypadMaskMode keypadMaskMode,
			final boolean enableCardReader, final int timeOutSecs)
			throws IOException
	{
		// Checked even when the keypad is disabled and the mask mode is not sent.
		Preconditions.checkNotNull(keypadMaskMode, "Mask mode cannot be null");

		return handleLongRunningCommand("retrieve account number",
				timeOutSecs, new LongRunningCommandHandler<VCCAccountNumber>()
				{
					public VCCResponse sendCommand(int commandTimeOutSecs)
							throws IOException
					{
						// Data is keypad mode or "0", card reader flag, then timeout, with no
						// separators, e.g. "1130".
						return VCCConnection.this.sendCommand(
								VCCProtocol.Command.RetrieveAccountNo, (enableKeyPad ? keypadMaskMode
										.getCode()
										: "0")
										+ (enableCardReader ? "1" : "0")
										+ commandTimeOutSecs);
					}

					public boolean isSecondPartResponseCode(byte responseCode)
					{
						// Code 19 is also a second reply here, unlike the other long running
						// commands.
						return responseCode == 17
								|| responseCode == 18
								|| responseCode == 19;
					}

					public VCCAccountNumber parseSecondPartResponse(
							VCCResponse r)
					{
						if (r.getResponseCode() == 17)
						{
							String s = r.getDataAsString();
							// The third data character is the source and the rest is the account
							// number.
							VCCAccountNumber.AccountNumberSource source = VCCAccountNumber
									.parseSourceCode(s.charAt(2));
							return new VCCAccountNumber(source, s.substring(
									3, s.length()));
						}
						else
						{
							// This occurs when the timeout expires in the
							// device.
							if (logger.isDebugEnabled())
							{
								logger
										.debug("No account number entered within timeout. Response code: "
												+ r.getResponseCodeAsHexString());
							}
						}

						return null;
					}
				});
	}

	/**
	 * Runs a command that can block for lengthy periods. The device first
	 * acknowledges the command and later returns a 'second part' response.
	 * While waiting for that response, the command is re-sent periodically and
	 * the {@link LongCommandActiveListener} is notified that the connection is
	 * still active.
	 * 
	 * @param commandDesc
	 *            command description used for logging.
	 * @param timeOutSecs
	 *            up to 255, where 0 = forever (not advised)
	 * @param handler
	 *            the long running command handler
	 * @return the response returned by the 'second part' of the command, or
	 *         null if no response returned before the timeout time has expired.
	 * @throws IOException
	 */
	private <T> T handleLongRunningCommand(final String commandDesc,
			int timeOutSecs, LongRunningCommandHandler<T> handler)
			throws IOException
	{
		// Capped at 255; 0 or less means no host deadline and a device timeout of 90 s.
		timeOutSecs = Math.min(255, timeOutSecs);
		int deviceTimeOutSecs = 90;
		// Without a caller timeout, each wait is 80 s, 10 s less than the 90 s the device is
		// given.
		int responseWaitSecs = deviceTimeOutSecs - 10;
		long waitUntil = -1;

		if (timeOutSecs > 0)
		{
			// For example 200 secs: the device gets 200, each wait is 80 s, and the command is
			// resent until 200 s have passed.
			waitUntil = System.currentTimeMillis() + (timeOutSecs * 1000);
			deviceTimeOutSecs = timeOutSecs;
			if (responseWaitSecs > timeOutSecs)
			{
				responseWaitSecs = timeOutSecs;
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Running command: " + commandDesc + " TimeOutSecs: "
					+ timeOutSecs);
		}

		VCCResponse r = null;
		// Each pass resends the command, restarting the device's own timeout.
		do
		{
			r = handler.sendCommand(deviceTimeOutSecs);
			// Received a 2nd part response out of order.
			if (handler.isSecondPartResponseCode(r.getResponseCode()))
			{
				// Ignore this response and wait for the acknowledgement.
				logger
						.warn("Received 2nd part response from VCC out of order. "
								+ "Ignoring response and re-requesting.");
				// Waits at least about 1 s for the acknowledgement that should follow.
				r = waitForResponse(1);
				if (r == null)
				{
					throw new VCCProtocolException("Did not receive "
							+ "acknowledgement of " + commandDesc
							+ " command within time-out");
				}
			}

			if (!r.isAck())
			{
				throw new VCCProtocolException("Unable to execute "
						+ commandDesc + " command. Response: "
						+ r.getResponseCodeAsHexString());
			}
			// Null here means no second reply within this pass, not that the device failed.
			r = waitForResponse(responseWaitSecs);
			if (r == null)
			{
				// Keeps the listener informed between resends, e.g. every 80 s with no caller
				// timeout.
				notifyListenerThatConnectionIsActive();
			}

			// Repeat if still waiting for a response and our timeout has not
			// expired. waitUntil time will be -1 for blocking indefinitely.
		}
		// A stop request or IOException ends the loop by throwing.
		while (r == null
				&& (waitUntil < 0 || System.currentTimeMillis() < waitUntil));

		// Null is returned after the deadline instead of an exception; callers must handle it.
		if (r == null)
		{
			logger
					.debug("No response returned from terminal for command: "
							+ commandDesc + ". " + getReceiveBufferDebugState());
			return null;
		}

		return handler.parseSecondPartResponse(r);
	}

	/**
	 * Display text immediately on screen. This writes the text immediately to
	 * the screen, but does not store the text in the display buffer so it is
	 * lost when the screen is cleared.
	 * 
	 * @param row
	 *            the row to display at where the top row is 0
	 * @param text
	 *            the text to display, truncated to the no. of characters per
	 *            line of the terminal
	 * @throws IOException
	 */
	public void displayImmediate(int row, String text) throws IOException
	{
		// The row number is followed by the text with no separator, e.g. row 1 and "Hello" send
		// "1Hello".
		VCCResponse r = sendCommand(VCCProtocol.Command.DisplayImmediate, row
				+ StringUtils.left(text, _terminalCapabilities
						.getCharsPerLine()));
		if (!r.isAck())
		{
			throw new VCCProtocolException(
					"Unable to set immediate data: " + text);
		}
	}

	/**
	 * Writes the given data to the specified buffer. This does not change the
	 * current state of the LCD screen, to change that you must call
	 * {@link #displayBufferedData2Lines} with a display line matching a line we
	 * have called this method with.
	 * 
	 * @param index
	 *            buffer index
	 * @param text
	 *            the text, truncated to the no. of characters per line of the
	 *            terminal
	 * @throws IOException
	 */
	public void setDisplayBufferedData(int index, String text)
			throws IOException
	{
		// Truncated to the current terminal's line width; before connect() that is the default
		// capabilities' width.
		VCCResponse r = sendCommand(VCCProtocol.Command.SetDisplayBuffer,
				index
						+ ","
						+ StringUtils.left(text, _terminalCapabilities
								.getCharsPerLine()));
		if (!r.isAck())
		{
			throw new VCCProtocolException("Unable to set display buffered "
					+ "data: " + index + " = " + text);
		}
	}

	/**
	 * Write the contents of the given buffer lines to the device.
	 * 
	 * @param row1Index
	 *            the index to write to the first line of the LCD display.
	 * @param row2Index
	 *            the index to write to the second line of the LCD display.
	 * @throws IOException
	 *             if unable to write to the LCD
	 */
	public void displayBufferedData2Lines(int row1Index, int row2Index)
			throws IOException
	{
		VCCResponse r = sendCommand(VCCProtocol.Command.DisplayBufferData,
				row1Index + "," + row2Index);
		if (!r.isAck())
		{
			throw new VCCProtocolException("Unable to display buffered lines");
		}
	}

	// Displaying 4 Lines is not supported
	/**
	 * Write the contents of the given buffer lines to the device.
	 * 
	 * @param row1Index
	 *            the index to write to the first line of the LCD display.
	 * @param row2Index
	 *            the index to write to the second line of the LCD display.
	 * @return whether the device acknowledged the command.
	 * @throws IOException
	 *             if unable to write to the LCD
	 */
	public boolean displayBufferedData4Lines(int row1Index, int row2Index,
			int row3Index, int row4Index) throws IOException
	{
		// The command sends only the first two row indices.
		VCCResponse r = sendCommand(VCCProtocol.Command.DisplayBufferData,
				row1Index + "," + row2Index);

		return r.isAck();
	}

	public String[] getReaderVersion() throws IOException
	{
		// Defaults are returned when the device does not acknowledge or the data is not exactly 10
		// characters.
		final String[] versions = new String[] { "0.000", "0.000" };

		// Response data: two 5 character versions.
		VCCResponse r = sendCommand(VCCProtocol.Command.GetReaderVersion);
		if (r.isAck())
		{
			String s = r.getDataAsString();
			if (s.length() == 10)
			{
				// Two 5-character versions, e.g. "AV2.0V1.00" gives "AV2.0" and "V1.00".
				versions[0] = s.substring(0, 5);
				versions[1] = s.substring(5, 10);
			}
		}

		return versions;
	}

	/**
	 * @param priceUnits
	 *            the integer price unit to convert (according to the last
	 *            SetCurrencyParameters() command sent to the device).
	 * @return the price in currency (double).
	 */
	public double convertPriceUnitsToCurrency(int priceUnits)
	{
		// Uses the decimals from the last acknowledged SetCurrencyParameters, e.g. 250 units with
		// 2 decimals gives 2.5.
		double currency = priceUnits / Math.pow(10, _currencyDecimals);
		return currency;
	}

	/**
	 * @param currencyValue
	 *            the currency price to convert.
	 * @return the currency value converted to price units (int) according to
	 *         the last SetCurrencyParameters() command sent to the device.
	 */
	public int convertCurrencyToPriceUnits(double currencyValue)
	{
		// Rounded half up to whole units, e.g. 0.125 with 2 decimals gives 12.5 and then 13.
		double priceUnits = currencyValue * Math.pow(10, _currencyDecimals);
		return (int) NumberUtils.round(priceUnits, 0,
				BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Splits every 20 characters without regard to words or the terminal width, e.g. 45 characters
	 * into 2 lines keeps 40 and drops the rest.
	 */
	public String[] splitForDisplayNoWordBoundary(String s, int resultSize)
	{
		final int lineLength = 20;

		String[] r = new String[resultSize];
		int arrayPos = 0;
		for (int currentIndex = 0; currentIndex < s.length()
				&& arrayPos < resultSize; currentIndex += lineLength)
		{
			r[arrayPos++] = s.substring(currentIndex, Math.min(currentIndex
					+ lineLength, s.length()));
		}

		// Clear anything left over
		Arrays.fill(r, arrayPos, r.length, "");

		return r;
	}

	/**
	 * Centre the given line on a 20 character display by padding it with
	 * spaces on the left. Empty lines and lines of 19 or more characters are
	 * returned as-is.
	 * 
	 * @param line
	 * @return
	 */
	public String centreLine(String line)
	{
		// Fixed at 20 regardless of the terminal's reported width.
		int maxChars = 20;
		int len = line.length();
		// A null line throws NullPointerException.
		if (len == 0 || len >= (maxChars - 1))
		{
			// Cannot centre line, so just return as-is.
			return line;
		}

		// Pads only on the left, e.g. "ABCD" gets (20 - 4) / 2 = 8 spaces.
		int leftSpaces = (maxChars - len) / 2;

		StringBuilder sb = new StringBuilder(len + leftSpaces);
		for (int i = 0; i < leftSpaces; i++)
		{
			sb.append(' ');
		}
		sb.append(line);

		return sb.toString();
	}

	public String[] centreLines(String[] lines)
	{
		// Changes the given array in place and returns the same array.
		for (int i = 0; i < lines.length; i++)
		{
			lines[i] = centreLine(lines[i]);
		}
		return lines;
	}

	/**
	 * Split a string into result lines. If the string has no line feeds, it
	 * is wrapped to the terminal's characters per line, keeping words intact.
	 * Otherwise it is split on the line feeds.
	 * 
	 * @param s
	 * @param resultLines
	 * @return
	 */
	public String[] splitForDisplay(String s, int resultLines)
	{
		// A null string throws NullPointerException.
		return splitForDisplay(s, resultLines, false);
	}
	
	/**
	 * @param centreLines
	 *            whether to centre each resulting line.
	 * @see #splitForDisplay(String, int)
	 */
	public String[] splitForDisplay(String s, int resultLines,
			boolean centreLines)
	{
		String[] split;
		// Wrapping is used only when the text has no line feeds; text with line feeds is never
		// wrapped.
		if (s.indexOf('\n') < 0)
		{
			// No LF chars, wrap to the terminal width, not breaking words.
			String wrapped = WordUtils.wrap(s, _terminalCapabilities
					.getCharsPerLine(), "\n", false);
			// For example "Insert card now" at 10 characters per line gives "Insert" and "card
			// now".
			split = wrapped.split("\n");
		}
		else
		{
			// Using LF's from the input, split on them.
			split = s.split("\n");
		}

		String[] r;
		// Extra lines are dropped and missing lines become empty strings, so the result always has
		// resultLines entries.
		if (split.length == resultLines)
		{
			r = split;
		}
		else if (split.length > resultLines)
		{
			r = new String[resultLines];
			System.arraycopy(split, 0, r, 0, resultLines);
		}
		else
		{
			r = new String[resultLines];
			System.arraycopy(split, 0, r, 0, split.length);
			// Clear anything left over.
			Arrays.fill(r, split.length, r.length, "");
		}

		if (centreLines)
		{
			return centreLines(r);
		}

		return r;
	}

	// //////////////////////// Send and receive data ///////////////////////////
	public void close()
	{
		// Can run more than once, since null sockets are skipped and the state is reset each time.
		if (logger.isDebugEnabled() && _readerSocket != null)
		{
			logger.debug("Closing connection to terminal: " + _hostName);
		}

		closeQuietly(_readerSocket);
		closeQuietly(_controllerSocket);
		_readerSocket = null;
		_controllerSocket = null;
		_connected = false;

		_receiveBufferByteCount = 0;
		// Drops partial responses so the next connect() starts with an empty buffer.
		java.util.Arrays.fill(_receiveBuffer, (byte) 0);
	}

	/**
	 * Request that sending / receiving commands on this connection stop and
	 * close connected sockets.
	 */
	public synchronized void requestStop()
	{
		// Set under the lock; the wait loops see it and throw ExtDeviceStopRequestedException.
		_requestStop = true;

		// Try close the connections to trigger socket exceptions, etc.
		Socket readerSocket = _readerSocket;
		if (readerSocket != null)
		{
			try
			{
				// Closing from this thread makes a read blocked in another thread fail, so the
				// wait does not last until its timeout.
				readerSocket.close();
			}
			catch (IOException ioe)
			{
				// Ignore.
			}
		}

		Socket controllerSocket = _controllerSocket;
		if (controllerSocket != null)
		{
			try
			{
				// The socket fields are left set; close() later clears them.
				controllerSocket.close();
			}
			catch (IOException ioe)
			{
				// Ignore.
			}
		}
	}

	private VCCResponse sendCommand(VCCProtocol.Command command)
			throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("SEND: " + command);
		}

		// The cast picks the byte array overload for a null data value.
		return sendCommand(command, (byte[]) null, true);
	}

	private VCCResponse sendCommand(VCCProtocol.Command command, String data)
			throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("SEND: " + command + " Data: " + data);
		}

		// The string is converted by VCCProtocol before the command is assembled with the current
		// cipher key.
		return sendCommand(command, VCCProtocol.toBytes(data), true);
	}

	/**
	 * Used where the reply is read later, in the session wait loops.
	 */
	private void sendCommandNoResponse(VCCProtocol.Command command, String data)
			throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("SEND: " + command + " Data: " + data);
		}

		sendCommand(command, VCCProtocol.toBytes(data), false);
	}

	/**
	 * Send a VCC command on the socket associated with the given command code.
	 * 
	 * @param command
	 *            the command code for the VCC command to send.
	 * @param data
	 *            optional data that should be included with the command code in
	 *            the command sent.
	 * @param readResponse
	 *            whether to read (and return) response from this call.
	 * @return the response data received from the VCC.
	 * @throws IOException
	 *             if network ops fail.
	 */
	private VCCResponse sendCommand(VCCProtocol.Command command, byte[] data,
			boolean readResponse) throws IOException
	{
		// Throws ApplicationException rather than an IOException when not connected.
		if (!_connected)
		{
			throw new ApplicationException("Not connected to terminal.");
		}

		// Keep the minimum gap between consecutive commands.
		if (_minimumCommandGapMillis > 0)
		{
			long earliestNextCommand = _lastCommandCompletedTime
					+ _minimumCommandGapMillis;
			long now = System.currentTimeMillis();
			// The gap is measured from the end of the previous command, including its response
			// read.
			if (now < earliestNextCommand)
			{
				long sleepTime = earliestNextCommand - now;
				sleep(sleepTime);
			}
		}

		// The command is assembled with the current cipher key, which setCipherKey clears first so
		// its own command is sent without one.
		byte[] cmd = VCCProtocol.assembleCommand(command.getCommandByte(),
				data, _cipherKey);
		// Always written to the reader socket.
		_readerSocket.getOutputStream().write(cmd);
		_readerSocket.getOutputStream().flush();

		// Record when the command completed so the next command can keep the
		// gap.
		try
		{
			if (!readResponse)
			{
				return null;
			}

			return readResponse();
		}
		finally
		{
			// Recorded even when the read throws, so a failed command still counts for the gap.
			_lastCommandCompletedTime = System.currentTimeMillis();
		}
	}

	private void sleep(long millis)
	{
		try
		{
			// An interrupt cuts the sleep short and is not restored or rethrown.
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// Nothing major
		}
	}

	/**
	 * Waits for a response from the VCC.
	 * 
	 * @return the VCC response, or null if no response was returned in
	 *         timeOutSecs.
	 * @param timeOutSecs
	 *            the time out to wait for a response, blocks for this duration.
	 * @throws IOException
	 *             if a network operation fails to read or write to the stream.
	 */
	private VCCResponse waitForResponse(int timeOutSecs) throws IOException
	{
		// Clears any stop request made before this wait; only one made during the wait ends it.
		synchronized (this)
		{
			_requestStop = false;
		}

		VCCResponse r = null;
		// Each read can block for the 5 s socket timeout, so the wait can run up to about 5 s past
		// endTime.
		long endTime = System.currentTimeMillis() + (timeOutSecs * 1000);
		do
		{
			// Checked before each read so a stop request ends the wait within one socket timeout.
			checkIfStopRequested();

			try
			{
				logger.trace("Waiting for response to be returned.");
				r = readResponse();
			}
			catch (SocketTimeoutException ste)
			{
				// ignore.
			}
		}
		while (r == null && System.currentTimeMillis() <= endTime);

		return r;
	}

	/**
	 * Throws an unchecked exception, so callers stop wherever they call this.
	 */
	private synchronized void checkIfStopRequested()
	{
		if (_requestStop)
		{
			logger.debug("Requested to stop.");
			throw new ExtDeviceStopRequestedException(
					"Requested to stop connection.");
		}
	}

	/**
	 * Waits for any unprocessed input from the VCC terminal.
	 * 
	 * @param seconds
	 *            the no. of seconds to wait (in 1 sec. blocks) for input.
	 * @return whether or not input was detected.
	 */
	private boolean waitForUnprocessedInput(int seconds) throws IOException
	{
		// Check if any input available at the start of this method.
		if (hasUnprocessedInput())
		{
			// A partial response in the buffer also counts as input here.
			return true;
		}

		for (int i = 0; i < seconds; i++)
		{
			// Sleeps in 1 s steps, so input is noticed up to 1 s late.
			sleep(1000);
			if (hasUnprocessedInput())
			{
				return true;
			}

			checkIfStopRequested();

			// Once every 20 seconds, notify the listener that the connection is
			// still active...
			if ((i + 1) % 20 == 0)
			{
				notifyListenerThatConnectionIsActive();
			}
		}

		// No input within the given period.
		return false;
	}

	/**
	 * Checks if any unprocessed input has arrived from the VCC terminal.
	 * 
	 * @return if input is buffered or available on the socket.
	 */
	private boolean hasUnprocessedInput() throws IOException
	{
		// Counts any buffered bytes, complete response or not.
		if (_receiveBufferByteCount > 0)
		{
			return true;
		}

		// Check for input available on the socket.
		if (_readerSocket.getInputStream().available() > 0)
		{
			return true;
		}

		return false;
	}

	private VCCResponse readResponse() throws IOException
	{
		// Check if we have unprocessed response data...
		int responseLen = 0;
		try
		{
			while ((responseLen = VCCProtocol.containsResponse(_receiveBuffer,
					_receiveBufferByteCount)) < 0)
			{
				// Reads only into the free end of the buffer, after the bytes already held.
				int readLen = _readerSocket.getInputStream().read(
						_receiveBuffer, _receiveBufferByteCount,
						_receiveBuffer.length - _receiveBufferByteCount);

				// end of stream
				if (readLen < 0)
				{
					// End of stream always throws; the buffered bytes are logged only when there
					// are some.
					if (_receiveBufferByteCount > 0)
					{
						logger.error("Connection closed unexpectedly while waiting "
								+ "for response. " + getReceiveBufferDebugState());
					}
					throw new VCCProtocolException(
							"Connection unexpectedly closed by device. "
									+ "Ensure the device is configured correctly.");
				}
				// A socket timeout leaves these bytes in the buffer for the next call to complete.
				_receiveBufferByteCount += readLen;
			}
		}
		catch (SocketTimeoutException ste)
		{
			if (_receiveBufferByteCount > 0 && logger.isDebugEnabled())
			{
				logger.debug("Timed-out waiting for a complete response. "
						+ getReceiveBufferDebugState());
			}

			// Re-throwing and handling this is the caller's responsibility.
			throw ste;
		}

		// Parsed with the current cipher key, which must match the key the device used for this
		// response.
		VCCResponse r = VCCProtocol.parseResponse(_receiveBuffer, responseLen,
				_cipherKey);

		// Remove the used up response buffer. Most of the time the buffer will
		// just be reset to 0.
		if (_receiveBufferByteCount <= responseLen)
		{
			_receiveBufferByteCount = 0;
		}
		else
		{
			// Bytes of a following response are moved to the start, e.g. 30 bytes with a 12-byte
			// response leaves 18.
			int unused = _receiveBufferByteCount - responseLen;
			System.arraycopy(_receiveBuffer, responseLen, _receiveBuffer, 0,
					unused);
			_receiveBufferByteCount = unused;

			if (logger.isDebugEnabled())
			{
				logger
						.debug("Receive buffer still contains data after reading response. "
								+ getReceiveBufferDebugState());
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("RECV: "
					+ r.getResponseCodeDesc()
					+ (r.getDataLength() > 0 ? (" Data: " + r
							.getDataAsString()) : ""));
		}

		// These three codes are the device rejecting the command and always throw; every other
		// code is returned to the caller.
		switch (r.getResponseCode())
		{
			case -1:
				throw new VCCProtocolException(
						"Terminal indicated command had checksum error.");

			case -2:
				throw new VCCProtocolException(
						"Terminal indicated command was unrecognized.");

			case -3:
				throw new VCCProtocolException(
						"Terminal indicated command was incomplete.");
		}

		return r;
	}

	private String getReceiveBufferDebugState()
	{
		if (_receiveBufferByteCount == 0)
		{
			return "Receive buffer for " + _hostName + " empty.";
		}

		// Shows only the valid bytes, as hex.
		return "Receive buffer for " + _hostName + " - Byte count: "
				+ _receiveBufferByteCount + " Data: "
				+ VCCProtocol.toHexString(_receiveBuffer, 0,
						_receiveBufferByteCount);
	}

	private void closeQuietly(Socket socket)
	{
		if (socket != null)
		{
			try
			{
				// Close failures are ignored, so close() always resets its state.
				socket.close();
			}
			catch (IOException ioe)
			{
				// Ignore.
			}
		}
	}

	// //////////////////////// Getters / Setters ///////////////////////////////

	public int getControllerPort()
	{
		return _controllerPort;
	}

	public String getHostName()
	{
		return _hostName;
	}

	public int getReaderPort()
	{
		return _readerPort;
	}

	/**
	 * This automatically changes by using SetGlobalControl()
	 * 
	 * @return timeout in secs enforced by the VCC, 10 to 90 secs after
	 *         SetGlobalControl()
	 */
	public int getDeviceNetworkTimeoutSecs()
	{
		// Set to the reset time-out units times 10 when setGlobalControl() runs, e.g. 30.
		return _deviceNetworkTimeoutSecs;
	}

	@Override
	public String toString()
	{
		// @formatter:off
		return ObjectUtils.createToStringBuilder(this).append("host", _hostName)
				.append("readerPort", _readerPort).append("controllerPort",
						_controllerPort).toString();
		// @formatter:on
	}

	public VCCTerminalCapabilities getTerminalCapabilities()
	{
		return _terminalCapabilities;
	}

	/**
	 * {@link LongCommandActiveListener}
	 * 
	 * @param longCommandActiveListener
	 */
	public final synchronized void setLongCommandActiveListener(
			LongCommandActiveListener longCommandActiveListener)
	{
		// Synchronized with notifyListenerThatConnectionIsActive(), so the change is seen by the
		// thread waiting on the device.
		this._longCommandActiveListener = longCommandActiveListener;
	}

	public final long getMinimumCommandGapMillis()
	{
		return _minimumCommandGapMillis;
	}

	/**
	 * @param minimumCommandGapMillis
	 *            the minimum time between sending of consecutive commands,
	 *            at most 1000.
	 */
	public final void setMinimumCommandGapMillis(long minimumCommandGapMillis)
	{
		// Safety
		if (minimumCommandGapMillis > 1000)
		{
			minimumCommandGapMillis = 1000;
		}
		this._minimumCommandGapMillis = minimumCommandGapMillis;
	}

	public BigDecimal getFirmwareVersion()
	{
		return _firmwareVersion;
	}

	// ///////////////////////////////// Inner types //////////////////
	/**
	 * Listener notified while a long running command is in progress, so the
	 * connection to the device can be recognised as still active.
	 */
	public interface LongCommandActiveListener
	{
		/**
		 * Called while the connection is still active.
		 */
		void connectionIsActive();
	}

	/**
	 * Supplies the pieces that differ between long running commands; handleLongRunningCommand
	 * handles the acknowledgement and waiting.
	 */
	private interface LongRunningCommandHandler<T>
	{
		/**
		 * Receives the device timeout to send, which may differ from the caller's timeout.
		 */
		VCCResponse sendCommand(int commandTimeOutSecs) throws IOException;

		/**
		 * Decides which codes are the second reply, so one arriving before the acknowledgement can
		 * be recognised.
		 */
		boolean isSecondPartResponseCode(byte responseCode);

		/**
		 * Receives the second reply and may return null when it carries no result.
		 */
		T parseSecondPartResponse(VCCResponse r);
	}
}
