/*
 * Owns the serial link to the device. connect opens the named port at 9600 baud, 8 data bits, 1
 * stop bit and no parity, then binds the streams, which stay null until that point. send writes a
 * request with retries, then read gathers bytes until hasFullResponse sees a frame whose size
 * comes from its second byte. connect, disconnect and send lock this instance, so exchanges never
 * overlap. Volatile fields let isConnected read state without the lock.
 */
package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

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

public class DeviceCommunicator {

  private static final int BAUD = 9600;
  private static final int DATABITS = 8;
  private static final int STOPBITS = 1;
  private static final int PARITY = SerialPort.PARITY_NONE;
  private static final int CONNECTION_TIMEOUT_MS = 2000;
  private static final int MAX_READ_ATTEMPTS = 5;
  private static final int READ_DELAY_MS = 50;
  private static final int READ_RETRY_INTERVAL_MS = 500;
  private static final int READ_BUFFER_SIZE = 512;
  private static final int MAX_WRITE_ATTEMPTS = 5;
  private static final int WRITE_RETRY_INTERVAL_MS = 500;
  /**
   * One data byte plus the five framing bytes, which is the smallest frame hasFullResponse
   * accepts.
   */
  private static final int MINIMUM_RESPONSE_MESSAGE_LENGTH = 6;
  /**
   * Frame bytes outside the data section; they are added to the length byte to get the expected
   * frame size.
   */
  private static final int NON_DATA_BYTES = 5;

  private final String _commPortName;
  private final Logger _logger;

  private volatile boolean _connected;
  private volatile SerialPort _port;
  private volatile BufferedInputStream _reader;
  private volatile OutputStream _writer;

  public DeviceCommunicator(String commPortName, Logger logger) {

    _commPortName = commPortName;
    _logger = logger;

    // Suppress RXTX version output
    System.setProperty("gnu.io.rxtx.NoVersionOutput", "true");
  }

  public synchronized void connect() throws Exception {

    // Releases any previously opened port and streams first, so calling connect again reconnects
    // instead of keeping the old port open.
    disconnect();

    _logger.logMessage("Connecting to SEM-ACS device on port " + _commPortName, null);

    // Locate the serial port
    CommPortIdentifier portIdentifier;
    try {
      portIdentifier = CommPortIdentifier.getPortIdentifier(_commPortName);
    } catch (NoSuchPortException nspe) {
      throw new Exception("Cannot find the comm port named '" + _commPortName + "'.  Check that the "
          + "port name is correct.", nspe);
    }

    // Verify non-ownership
    if (portIdentifier.isCurrentlyOwned()) {
      throw new Exception("Comm port '" + _commPortName + "' is currently in use.  Check the port name is "
          + "correct and that no other applications are currently using it.");
    }

    // Open the port
    CommPort commPort;
    try {
      // Blocks up to CONNECTION_TIMEOUT_MS for the port to become free, registering this class
      // name as the owner.
      commPort = portIdentifier.open(getClass().getName(), CONNECTION_TIMEOUT_MS);
    } catch (PortInUseException piue) {
      throw new Exception("The comm port '" + _commPortName + "' is in use.  Ensure that no other "
          + "applications are currently using it.", piue);
    }

    // Verify the port
    if (!(commPort instanceof SerialPort)) {
      commPort.close();
      throw new Exception("Comm port '" + _commPortName + "' does not appear to be a serial port.");
    }
    // Assigned before configuration, so if setting the parameters fails below, the port is still
    // closed by the next disconnect or connect.
    _port = (SerialPort) commPort;

    // Set port parameters
    try {
      _port.setSerialPortParams(BAUD, DATABITS, STOPBITS, PARITY);
      // Each read on the input stream then returns after at most 500 ms even when no data arrives,
      // which lets read count empty attempts instead of blocking.
      _port.enableReceiveTimeout(READ_RETRY_INTERVAL_MS);
    } catch (UnsupportedCommOperationException ucoe) {
      throw new Exception("Unable to configure comm port '" + _commPortName + "' for this device.  Contact "
          + "support for assistance.", ucoe);
    }

    // Hook up to I/O
    _reader = new BufferedInputStream(_port.getInputStream());
    _writer = _port.getOutputStream();

    // Done
    _connected = true;
    _logger.logMessage("Connected to SEM-ACS device.", null);
  }

  public synchronized void disconnect() {

    if (_connected) {
      _logger.logMessage("Closing connection to SEM-ACS device.", null);
    }

    try {
      // On the first call, or after an earlier disconnect, _port is null; the resulting exception
      // is swallowed here just like a close failure.
      _port.close();
    } catch (Exception e) {
      // ignore
    }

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

  public synchronized byte[] send(byte[] data) throws Exception {

    // Writes are retried on failure, then after a short delay the next
    // full message is read as the device's response.

    boolean writeSuccess;
    int writeAttempts = 0;

    // Makes up to MAX_WRITE_ATTEMPTS writes with a 500 ms pause before each retry, so five
    // failures cost about 2 s before null is returned.
    do {
      if (writeAttempts > 0) {
        try {
          // Sleeping keeps this object's lock held during the pause.
          Thread.sleep(WRITE_RETRY_INTERVAL_MS);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }

      try {
        _writer.write(data);
        writeSuccess = true;
        _logger.logMessage("Sent: " + String.valueOf(Hex.encodeHex(data)), null);
      } catch (IOException ioe) {
        writeSuccess = false;
        _logger.logMessage("Error sending to device: " + ioe.getMessage(), null);
      }

    } while (!writeSuccess && (++writeAttempts < MAX_WRITE_ATTEMPTS));

    if (!writeSuccess) {
      _logger.logMessage("Unable to send to device after " + MAX_WRITE_ATTEMPTS + " attempts.",
          CreditSource.Callbacks.MessageType.Error);
      // A null result means nothing was written and nothing was read; a write failure raises no
      // exception.
      return null;
    }

    try {
      Thread.sleep(READ_DELAY_MS);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }

    // Throws instead of returning null when no complete frame arrives, so the logging below always
    // has a response.
    byte[] response = read();

    _logger.logMessage("Read: " + String.valueOf(Hex.encodeHex(response)), null);

    return response;
  }

  private byte[] read() throws Exception {

    byte[] readBuffer = new byte[READ_BUFFER_SIZE];
    int readAttempts = 0;
    int totalBytesRead = 0;

    do {
      int bytesRead = 0;

      // Read into the buffer
      try {
        bytesRead = _reader.read(readBuffer, totalBytesRead, readBuffer.length - totalBytesRead);
        if (bytesRead > 0) {
          totalBytesRead += bytesRead;
        }
      } catch (Exception e) {
        _logger.logMessage("Error reading from device: " + e.getMessage(), null);
      }

      // An empty read, whether it timed out or failed, uses one attempt and adds a 500 ms pause;
      // five empty reads end the loop.
      if (bytesRead <= 0) {
        readAttempts++;
        try {
          // Re-enters the lock already held through send; sleeping keeps it held.
          synchronized (this) {
            Thread.sleep(READ_RETRY_INTERVAL_MS);
          }
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }

    } while (!hasFullResponse(readBuffer, totalBytesRead) && (readAttempts < MAX_READ_ATTEMPTS));

    if (!hasFullResponse(readBuffer, totalBytesRead)) {
      // Send error to caller
      throw new Exception("Unable to read from device after " + MAX_READ_ATTEMPTS + " attempts.");
    }

    // Trims the 512-byte buffer to exactly the bytes read, which at this point equals the expected
    // frame length.
    byte[] response = ArrayUtils.subarray(readBuffer, 0, totalBytesRead);

    return response;
  }

  private boolean hasFullResponse(byte[] readBuffer, int bytesRead) throws Exception {

    if (bytesRead < MINIMUM_RESPONSE_MESSAGE_LENGTH) {
      return false;
    }

    // The second byte is the data length, read unsigned so that values from 128 to 255 do not
    // become negative.
    int dataLength = UnsignedByteUtils.toInt(readBuffer[1]);
    if (dataLength == 0) {
      // 0 Length messages use length 0x01;
      dataLength = 1;
    }

    // Example: a length byte of 0x03 expects 8 bytes; a length of 0 is treated as 1 and expects 6,
    // the minimum.
    int expectedLength = dataLength + NON_DATA_BYTES;

    if (bytesRead < expectedLength) {
      return false;
    }

    // Bytes beyond the frame are not kept for a later message; after logging the raw bytes in hex,
    // they abort this read with an exception.
    if (bytesRead > expectedLength) {
      String msg = "Expected " + expectedLength + " bytes, received " + bytesRead;
      String read = UnsignedByteUtils.toHexString(readBuffer, 0, bytesRead);
      _logger.logMessage(msg + ": [" + read + "].", null);
      throw new Exception(msg);
    }

    return true;
  }
}
