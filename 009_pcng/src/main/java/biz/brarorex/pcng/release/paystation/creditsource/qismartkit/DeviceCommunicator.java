/*
 * Owns one serial connection to the QI-SmartKit device and turns each request into a write
 * followed by a blocking read of one framed reply. connect opens and configures the named port
 * after closing any previous one. send writes with retries and then calls read, which gathers
 * bytes until hasFullResponse finds a complete frame or the attempts run out. connect, disconnect
 * and send share the port and streams and are synchronized on this object, and send needs a prior
 * connect because it writes to the stream that connect sets.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.util.io.IOUtils;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;

/**
 * Handles communications to and from the QI-Smartkit device via the assigned
 * comm port. Provides convenience methods for writing data to the device, 
 * and will automatically read and write to the device with timeouts and 
 * retry mechanisms in place. This class also handles basic connection 
 * management to make sure the wrong port is not opened or a stale connection
 * does not prevent reads or writes.
 * 
 */
public class DeviceCommunicator {

	private static final int BAUD = 9600;
	private static final int DATABITS = SerialPort.DATABITS_8;
	private static final int STOPBITS = SerialPort.STOPBITS_1;
	private static final int PARITY = SerialPort.PARITY_NONE;
	
	private static final int CONNECTION_TIMEOUT_MS = 2000;

	/**
	 * An attempt counts only when a read yields no bytes; with the one-second receive timeout plus
	 * the one-second pause, ten empty reads take roughly up to twenty seconds before read gives
	 * up.
	 */
	private static final int MAX_READ_ATTEMPTS = 10;
	private static final int READ_RETRY_INTERVAL_MS = 1000;
	private static final int READ_BUFFER_SIZE = 512;

	private static final int MAX_WRITE_ATTEMPTS = 5;
	private static final int WRITE_RETRY_INTERVAL_MS = 500;

	/**
	 * A frame is a leading byte, a length byte, a command byte, the data and one trailing byte, so
	 * four bytes are not data and at least four must arrive before the length byte can be used.
	 */
	private static final int MINIMUM_RESPONSE_MESSAGE_LENGTH = 4;
	private static final int NON_DATA_BYTES = 4;
	
	private final String _commPortName;
	
	private final Logger _logger;
	
	private volatile boolean _connected;
	private volatile SerialPort _port;
	private volatile BufferedInputStream _reader;
	private volatile OutputStream _writer;

	public DeviceCommunicator(String commPortName, Logger logger) {
		_commPortName = commPortName;
		_logger = logger;
		// Set before any port lookup so the serial library does not print its version output.
		System.setProperty("gnu.io.rxtx.NoVersionOutput", "true");
	}
	
	/**
	 * Closes any current connection first, so calling connect again reopens the port instead of
	 * keeping the old handle.
	 */
	public synchronized void connect() throws Exception {
		disconnect();

		_logger.logMessage("Connecting to QI-SmartKit Console on port " + 
				_commPortName, null);

		CommPortIdentifier portIdentifier;
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(
					_commPortName);
		} catch (NoSuchPortException nspe) {
			throw new Exception("Cannot find the comm port named '" + 
					_commPortName + "'.  Check that the port name is correct.", 
					nspe);
		}
		// Ownership is checked up front so a port held by another application gets a clear
		// message; open below still throws if the port is claimed in between.
		if (portIdentifier.isCurrentlyOwned()) {
			throw new Exception("Comm port '" + _commPortName + "' is " +
					"currently in use.  Check the port name is correct and " + 
					"that no other applications are currently using it.");	
		}
		CommPort commPort;
		try {
			commPort = portIdentifier.open(getClass().getName(), 
					CONNECTION_TIMEOUT_MS);
		} catch (PortInUseException piue) {
			throw new Exception("The comm port '" + _commPortName + "' is " +
					"in use.  Ensure that no other applications are " +
					"currently using it.", piue);
		}
		if (!(commPort instanceof SerialPort)) {
			commPort.close();
			throw new Exception("Comm port '" + _commPortName + "' does not " +
					"appear to be a serial port.");
		}
		_port = (SerialPort) commPort;
		try {
			_port.setSerialPortParams(BAUD, DATABITS, STOPBITS, PARITY);
			// Makes each blocking read return after one second without data, which lets read count
			// empty attempts instead of blocking indefinitely.
			_port.enableReceiveTimeout(READ_RETRY_INTERVAL_MS);
		} catch (UnsupportedCommOperationException ucoe) {
			throw new Exception("Unable to configure comm port '" + 
					_commPortName + "' for this device.  Contact support for " +
					"assistance.", ucoe);
		}
		_reader = new BufferedInputStream(_port.getInputStream());
		_writer = _port.getOutputStream();
		
		_connected = true;
		
		_logger.logMessage("Connected to device.", null);
	}
	
	/**
	 * Works when nothing is open: the port close is inside a catch, so a null port skips only that
	 * step and the streams and flags are still cleared.
	 */
	public synchronized void disconnect() {
		if (_connected) {
			_logger.logMessage("Closing connection to device.", null);
		}
		try { _port.close(); } catch (Exception e) { }
		IOUtils.closeQuietly(_reader);
		IOUtils.closeQuietly(_writer);
		_port = null;
		_reader = null;
		_writer = null;
		_connected = false;
	}
	
	public boolean isConnected() {
		return _connected;
	}
	
	/**
	 * Tries the write up to five times with half a second between tries and returns null without
	 * reading if all of them fail; otherwise it returns read's reply or lets read's exception
	 * propagate. The wait releases this object's monitor, so connect or disconnect can run during
	 * a pause.
	 */
	public synchronized byte[] send(byte[] data) throws Exception {
		boolean writeSuccess;
		int writeAttempts = 0;
		do {
			writeSuccess = false;
			if (writeAttempts > 0) {
				try {
					wait(WRITE_RETRY_INTERVAL_MS);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			try {
				_writer.write(data);
				writeSuccess = true;

				_logger.logMessage("Sent: " + 
						String.valueOf(Hex.encodeHex(data)), null);

			} catch (IOException ioe) {
				_logger.logMessage("Error sending to device: " + 
						ioe.getMessage(), null);
			}
		} while (!writeSuccess && ++writeAttempts < MAX_WRITE_ATTEMPTS);
		
		if (!writeSuccess) {
			_logger.logMessage("Unable to send to device after " + 
					MAX_WRITE_ATTEMPTS + " attempts.", 
					CreditSource.Callbacks.MessageType.Error);
			return null;
		}
		
		byte[] response = read();

		_logger.logMessage("Read: " + String.valueOf(Hex.encodeHex(response)), 
				null);

		return response;
	}
	
	/**
	 * Appends each chunk into one 512-byte buffer at the current offset and checks for a complete
	 * frame after every pass. Only passes that bring no bytes, including those where the stream
	 * throws, count toward the limit, and each one waits a second. Because this runs inside send,
	 * waiting in the synchronized block releases the monitor that send holds.
	 */
	private byte[] read() throws Exception {

		byte[] readBuffer = new byte[READ_BUFFER_SIZE];
		byte[] response;
		int totalBytesRead = 0;
		int readAttempts = 0;
		
		do {
			int bytesRead = 0;
			try {
				bytesRead = _reader.read(readBuffer, totalBytesRead, readBuffer.length - totalBytesRead);
				if (bytesRead > 0) totalBytesRead += bytesRead;
			} catch (Exception e) {
				_logger.logMessage("Error reading from device: " + e.getMessage(), null);
			}
			
			if (bytesRead <= 0) {
				readAttempts ++;
				try {
					synchronized (this) {
						wait(READ_RETRY_INTERVAL_MS);
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
		} while (!hasFullResponse(readBuffer, totalBytesRead) && 
				readAttempts < MAX_READ_ATTEMPTS);
		
		if (!hasFullResponse(readBuffer, totalBytesRead)) {
			throw new Exception("Unable to read from device after " + 
					MAX_READ_ATTEMPTS + " attempts.");
		}
		
		response = ArrayUtils.subarray(readBuffer, 0, totalBytesRead);
		
		return response;
	}

	
	/**
	 * Uses the length byte to size the frame: a length byte of 3 gives 3 + 4 = 7, so six bytes
	 * read is incomplete and seven is complete. More bytes than expected are accepted only for the
	 * revision reply; for any other command the surplus is logged and thrown, and read passes that
	 * exception on.
	 */
	private boolean hasFullResponse(byte[] readBuffer, int bytesRead) 
	throws Exception {

		if (bytesRead < MINIMUM_RESPONSE_MESSAGE_LENGTH) return false;

		int dataLength = readBuffer[1];
		int expectedLength = dataLength + NON_DATA_BYTES;
		
		if (bytesRead < expectedLength) return false;
		
		if (readBuffer[2] == RequestCommand.Revision.getValidResponseCommand() || 
				bytesRead <= expectedLength) {
			
			return true;
		}

		String msg = "Expected " + expectedLength + " bytes, received " + 
			bytesRead;
		String read = String.valueOf(Hex.encodeHex(
				ArrayUtils.subarray(readBuffer, 0, bytesRead)));

		_logger.logMessage(msg + ": [" + read + "].", null);
		
		throw new Exception(msg);
	}
}
