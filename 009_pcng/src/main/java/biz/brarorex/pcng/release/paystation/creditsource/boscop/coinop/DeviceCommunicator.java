package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.util.UnsignedByteUtils;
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
 * Sub-component which handles the comm port connection to the device. Responsible for connecting/disconnecting and
 * sending/receiving messages.
 */
public class DeviceCommunicator {

    // comm parameters
    private static final int BAUD = 9600;
    /**
     * The port is set to 9600 baud, 8 data bits, one stop bit and no parity.
     */
    private static final int DATABITS = 8;
    private static final int STOPBITS = 1;
    private static final int PARITY = 0;
    // Delays
    private static final int CONNECTION_TIMEOUT_MS = 2000;
    /**
     * Only reads that return nothing count as attempts, so 20 empty reads at 100 ms each allow
     * about 2 s of silence before giving up.
     */
    private static final int MAX_READ_ATTEMPTS = 20;
    private static final int READ_RETRY_INTERVAL_MS = 100;
    private static final int READ_BUFFER_SIZE = 512;
    /**
     * Five writes in total with 500 ms between them, so a failing send waits about 2 s before
     * returning null.
     */
    private static final int MAX_WRITE_ATTEMPTS = 5;
    private static final int WRITE_RETRY_INTERVAL_MS = 500;
    // Params
    private final String _commPortName;
    private final Logger _logger;
    // Connection objects
    private volatile boolean _connected;
    private volatile SerialPort _port;
    private volatile BufferedInputStream _reader;
    private volatile OutputStream _writer;

    public DeviceCommunicator(String commPortName, Logger logger) {
        _commPortName = commPortName;
        _logger = logger;
        // Stops RXTX printing its version banner; set here so it applies before the first
        // CommPortIdentifier lookup.
        System.setProperty("gnu.io.rxtx.NoVersionOutput", "true");
    }

    /**
     * Connects to the device.
     * @throws Exception If comm port does not exist, is in use, or unable to configure.
     */
    public synchronized void connect() throws Exception {
        // Releases any port left open by an earlier connect, so calling connect twice does not
        // hold the port twice.
        disconnect();
        _logger.logMessage("Connecting to Boscop Coin-Op device on port " + _commPortName, null);
        CommPortIdentifier portIdentifier;
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(_commPortName);
        } catch (NoSuchPortException nspe) {
            throw new Exception("Cannot find the comm port named '" + _commPortName
                    + "'.  Check that the port name is correct.", nspe);
        }
        // Gives a clearer message for a known owner; open below can still report the port in use
        // if it is taken in between.
        if (portIdentifier.isCurrentlyOwned()) {
            throw new Exception("Comm port '" + _commPortName + "' is currently in use.  Check the port name is "
                            + "correct and that no other applications are currently using it.");
        }
        CommPort commPort;
        try {
            // The owner name is this class name, and open waits up to 2000 ms for the port.
            commPort = portIdentifier.open(this.getClass().getName(), CONNECTION_TIMEOUT_MS);
        } catch (PortInUseException piue) {
            throw new Exception("The comm port '" + _commPortName
                    + "' is in use.  Ensure that no other applications are currently using it.", piue);
        }
        if (!(commPort instanceof SerialPort)) {
            commPort.close();
            throw new Exception("Comm port '" + _commPortName + "' does not appear to be a serial port.");
        }
        _port = (SerialPort) commPort;
        try {
            _port.setSerialPortParams(BAUD, DATABITS, STOPBITS, PARITY);
            _port.enableReceiveTimeout(READ_RETRY_INTERVAL_MS);
        } catch (UnsupportedCommOperationException ucoe) {
            throw new Exception("Unable to configure comm port '" + _commPortName
                    + "' for this device.  Contact support for assistance.", ucoe);
        }
        _reader = new BufferedInputStream(_port.getInputStream());
        _writer = _port.getOutputStream();
        _connected = true;
        _logger.logMessage("Connected to Boscop Coin-Op device.", null);
    }

    /**
     * Disconnects from the device.
     */
    public synchronized void disconnect() {
        if (_connected) {
            _logger.logMessage("Closing connection to Boscop Coin-Op device.", null);
        }
        try {
            // When never connected the port is null, and the resulting exception is swallowed here
            // along with close failures.
            _port.close();
        } catch (Exception e) {
            // port may not be open
        }
        IOUtils.closeQuietly(_reader);
        IOUtils.closeQuietly(_writer);
        // All handles are cleared so a later connect starts from a closed state.
        _port = null;
        _reader = null;
        _writer = null;
        _connected = false;
    }

    /**
     * Query for connection status.
     * @return True if connected, false otherwise.
     */
    public boolean isConnected() {
        return _connected;
    }

    /**
     * Sends data to the device.
     * @param data The data to send.
     * @return Response data, or null if the write failed.
     * @throws Exception If reading the response fails.
     */
    public synchronized byte[] send(final byte[] data) throws Exception { // NOPMD
        // write
        int writeAttempts = 0;
        boolean writeSuccess = false;
        // The first write runs without waiting; wait is used as a sleep and needs the monitor this
        // synchronized method already holds.
        do {
            // Wait
            if (writeAttempts > 0) {
                try {
                    wait(WRITE_RETRY_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    // Once the interrupt flag is restored, later waits return at once, so the
                    // remaining retries run back to back.
                    Thread.currentThread().interrupt();
                }
            }
            try {
                _writer.write(data);
                writeSuccess = true;
                _logger.logMessage("Sent: " + String.valueOf(Hex.encodeHex(data)), null);
            } catch (IOException ioe) {
                _logger.logMessage("Error sending to device: " + ioe.getMessage(), null);
            }
        } while (!writeSuccess && ++writeAttempts < MAX_WRITE_ATTEMPTS);
        if (!writeSuccess) {
            _logger.logMessage("Unable to send to device after " + MAX_WRITE_ATTEMPTS + " attempts.",
                            CreditSource.Callbacks.MessageType.Error);
            // Null means only that the write failed; a failed read throws instead.
            return null;
        }
        // read
        byte[] response = read();
        _logger.logMessage("Read: " + String.valueOf(Hex.encodeHex(response)), null);
        return response;
    }

    /**
     * Reads a response from the device after sending a command.
     * @return Response data from the device.
     * @throws IOException If unable to read after repeated attempts.
     */
    private byte[] read() throws IOException { // NOPMD
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        int readAttempts = 0;
        int totalBytesRead = 0;
        do {
            int bytesRead = 0;
            try {
                // Each read appends at the current end of the buffer, so a response arriving in
                // pieces is reassembled in order.
                bytesRead = _reader.read(readBuffer, totalBytesRead, readBuffer.length - totalBytesRead);
                if (bytesRead > 0) {
                    totalBytesRead += bytesRead;
                }
            } catch (Exception e) {
                // A read exception leaves bytesRead at zero, so it counts as an empty attempt.
                _logger.logMessage("Error reading from device: " + e.getMessage(), null);
            }
            // Wait only if nothing read this attempt
            if (bytesRead <= 0) {
                readAttempts++;
                try {
                    // Reentrant: read is only called from send, which already holds this monitor.
                    synchronized (this) {
                        wait(READ_RETRY_INTERVAL_MS);
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        } while (!hasFullResponse(readBuffer, totalBytesRead) && readAttempts < MAX_READ_ATTEMPTS);
        if (!hasFullResponse(readBuffer, totalBytesRead)) {
            throw new IOException("Unable to read from device after " + MAX_READ_ATTEMPTS + " attempts.");
        }
        // Only the bytes actually received are returned, not the whole 512-byte buffer.
        return ArrayUtils.subarray(readBuffer, 0, totalBytesRead);
    }

    /**
     * Checks to see whether a full response has been read from the device.
     *
     * The third byte of a message holds the length of the returned data; a full message is that length plus five
     * bytes.
     *
     * @param buffer The buffer holding the data read so far.
     * @param bytesRead The number of bytes read.
     * @return True if a full response has been read.
     * @throws IOException If more bytes than expected have been read.
     */
    private boolean hasFullResponse(final byte[] buffer, int bytesRead) throws IOException { // NOPMD
        // We need at least 5 bytes to even attempt to parse it
        if (bytesRead < 5) {
            // A frame is never shorter than five bytes, so nothing is parsed before that.
            return false;
        }
        int dataLength = buffer[2]; // read N value
        // Five bytes of framing plus N data bytes, e.g. N = 3 gives a complete 8-byte message.
        int expectedLength = dataLength + 5; // total message length
        // keep reading until the length read so far is >= the expected length
        if (bytesRead < expectedLength) {
            return false;
        }
        // Extra bytes mean the stream no longer lines up with one frame, so the response is
        // rejected rather than trimmed.
        if (bytesRead > expectedLength) {
            String msg = "Expected " + expectedLength + " bytes, received " + bytesRead;
            String read = UnsignedByteUtils.toHexString(ArrayUtils.subarray(buffer, 0, bytesRead));
            _logger.logMessage(msg + ": [" + read + "].", CreditSource.Callbacks.MessageType.Error);
            throw new IOException(msg);
        }
        return true;
    }
}
