/*
 * Drives a bill acceptor over an RXTX serial port: connect opens and configures the port,
 * sendCommand builds an 8-byte request frame, writes it and reads back one 11-byte reply frame,
 * and disconnect closes everything again. Requests and replies are strictly paired, and a failed
 * or malformed reply causes the same frame to be written again, up to five times. The open port,
 * its streams, the connected flag and the alternating acknowledge bit are shared instance state,
 * so connect must succeed before sendCommand is called.
 */
package biz.brarorex.pcng.release.paystation.creditsource.apex5000;

import biz.brarorex.pcng.release.paystation.Logger;
import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;
import biz.brarorex.pcng.util.UnsignedByteUtils;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeviceCommunicatorImpl implements DeviceCommunicator {

    private static final Log logger = LogFactory.getLog(DeviceCommunicatorImpl.class);

    private final static int BAUD = 9600;
    private final static int DATABITS = 7;
    private final static int STOPBITS = 1;
    private final static int PARITY = 2; //SerialPort.PARITY_EVEN
    /**
     * Milliseconds that open may wait for the port to be released before it reports the port as in
     * use.
     */
    private final static int CONNECTION_TIMEOUT_MS = 2000;
    /**
     * Serves as two separate limits: whole-request resends in sendRequest and empty reads in
     * readResponse. One command can therefore go through up to 25 empty reads.
     */
    private final static int MAX_READ_ATTEMPTS = 5;
    /**
     * Used both as the serial receive timeout, so a read with no data returns after at most this
     * long, and as the pause before each retry.
     */
    private final static int READ_RETRY_INTERVAL_MS = 500;
    /**
     * Much larger than one 11-byte reply, so surplus bytes land in the buffer where
     * hasFullResponse can detect them.
     */
    private final static int READ_BUFFER_SIZE = 512;

    private final String _comPortName;
    /**
     * Kept by reference and copied for each request; it must hold seven entries, where index i
     * sets bit i of the request's first data byte, or RequestMessage rejects it.
     */
    private final boolean[] _acceptedBills;

    private SerialPort _port;
    private InputStream _reader;
    private OutputStream _writer;
    private boolean _connected;
    /**
     * Starts false, so the first getAndUpdateAck returns true and later calls alternate.
     */
    private boolean _ackEven;

    /**
     * Opens nothing; connect must be called before sending. The RXTX property is set process-wide,
     * not just for this instance.
     */
    public DeviceCommunicatorImpl(String comPortName, boolean[] acceptedBills) {
        _comPortName = comPortName;
        _acceptedBills = acceptedBills;
        // don't print RXTX version at start-up
        System.setProperty("gnu.io.rxtx.NoVersionOutput","true");
    }

    /**
     * Closes any previous port first, so calling connect again reopens the port instead of keeping
     * the earlier handle. Every failure is reported as an IOException with a readable message, and
     * _connected becomes true only after the port is opened, configured and both streams are
     * obtained.
     */
    public void connect() throws IOException {
        disconnect();

        if (logger.isDebugEnabled()) {
            logger.debug("Connecting to Apex 5000 device on port: " + _comPortName);
        }

        CommPortIdentifier portIdentifier;
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(_comPortName);
        } 
        catch (NoSuchPortException nspe) {
            throw new IOException("Cannot find the COM port with name '" + _comPortName 
                    + "'.  Check that the port name is correct.");
        }
        
        // Checked before open, so a port held by another owner fails at once instead of waiting
        // out the open timeout.
        if (portIdentifier.isCurrentlyOwned()) {
            throw new IOException("COM port is currently in use: " + _comPortName 
                    + ".  Check the port name is " 
                    + "correct and that no other applications are currently using it.");
        }

        CommPort commPort;
        try {
            commPort = portIdentifier.open(this.getClass().getName(), CONNECTION_TIMEOUT_MS);
        } catch (PortInUseException piue) {
            throw new IOException("The COM port '" + _comPortName 
                    + "' is in use.  Ensure that no other applications are currently using it.");
        }

        // The open succeeded, so the handle is closed before throwing to release it.
        if (!(commPort instanceof SerialPort))
        {
            commPort.close();
            throw new IOException("Check COM port name '" + _comPortName + "'. "
                    + "It does not appear to be a COM port.");
        }

        _port = (SerialPort)commPort;
        try {
            _port.setSerialPortParams(BAUD, DATABITS, STOPBITS, PARITY);
            // Makes a read return after at most 500 ms without data; readResponse counts that as
            // an empty read.
            _port.enableReceiveTimeout(READ_RETRY_INTERVAL_MS);
        } catch (UnsupportedCommOperationException ucoe) {
            throw new IOException("Unable to configure COM port '" + _comPortName 
                    + "' for this device.  Contact support for assistance.");
        }

        _reader = _port.getInputStream();
        _writer = _port.getOutputStream();

        _connected = true;
    }

    /**
     * Works even with no port open: _port is then null, the close call throws, the catch absorbs
     * it, and all fields are reset either way.
     */
    public void disconnect() {
        if (isConnected()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Closing connection to Apex 5000.");
            }
        }
        try {
            _port.close();
        } catch (Exception e) {
            //ignore
        }
        _port = null;
        _reader = null;
        _writer = null;
        _connected = false;
    }

    /**
     * Polls with bills disabled to check that the device answers. If it does not, the port is
     * closed again and the method returns normally, so callers learn the outcome only from
     * isConnected; failures in connect itself still propagate.
     */
    public void reconnect() throws Exception {
        disconnect();
        connect();
        try {
            sendCommand(RequestMessage.RequestCommand.Poll, false);
        }
        catch (IOException e) {
            disconnect(); //although at this point it really doesn't matter
        }
    }

    /**
     * Opens the port, polls once with bills disabled, and always closes it again, even when the
     * poll throws. Exceptions from connect or sendCommand propagate, and any connection open
     * before the call is closed by connect's leading disconnect and is not restored.
     */
    public ResponseMessage testConnection() throws Exception {
        ResponseMessage response = null;
        connect();
        try {
            response = sendCommand(RequestMessage.RequestCommand.Poll, false);
        } finally {
            disconnect();
        }
        return response;
    }

    /**
     * This form enables the configured bills.
     */
    public ResponseMessage sendCommand(RequestMessage.RequestCommand command) throws IOException {
        return sendCommand(command, true);
    }

    /**
     * The clone keeps the all-false override from altering the configured array. The ack bit is
     * flipped once per command here, so every resend of this request in sendRequest carries the
     * same bit, while the next command carries the opposite one.
     */
    public ResponseMessage sendCommand(RequestMessage.RequestCommand command, boolean acceptBills)
            throws IOException {

        boolean[] acceptedBills = ArrayUtils.clone(_acceptedBills);
        if (!acceptBills) {
            Arrays.fill(acceptedBills, false);
        }

        return sendRequest(new RequestMessage(getAndUpdateAck(), acceptedBills, command));
    }

    /**
     * Each attempt writes the whole frame again and then reads one reply; only a reply that parses
     * and validates ends the loop. Every attempt after the first waits 500 ms. Read errors are
     * only debug-logged, while invalid replies are also recorded through Logger, and after five
     * failures an IOException is thrown. A failing write is not retried and propagates at once.
     */
    private ResponseMessage sendRequest(RequestMessage request) throws IOException {

        ResponseMessage response = null;

        boolean readSuccess = false;
        int readAttempts = 0;
        while (!readSuccess && readAttempts < MAX_READ_ATTEMPTS) {
            if (readAttempts != 0) {
                try {
                    synchronized (this) {
                        wait(READ_RETRY_INTERVAL_MS);
                    }
                } catch (InterruptedException ie) {
                    //ignore
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Sending " + request);
            }

            _writer.write(request.getRawMessage());

            try {
                // Counted before reading so the log messages number attempts from 1.
                readAttempts++;
                response = readResponse();
                readSuccess = true;
            } catch (IOException ioe) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error reading from Apex 5000: "
                            + ioe.getMessage() 
                            + " (message attempt " + readAttempts + " of " + MAX_READ_ATTEMPTS + ")");
                }
            } catch (ProtocolException pe) {
                String errorMessage = "Invalid message from Apex 5000: "
                        + pe.getMessage() 
                        + " (message attempt " + readAttempts + " of " + MAX_READ_ATTEMPTS + ")";
                logger.error(pe.getMessage());

                // report via the Logger class
                Logger.getInstance().logEvent("ERROR: " + errorMessage);
            }
        }

        if (!readSuccess) {
            throw new IOException("Unable to read from device after " 
                    + MAX_READ_ATTEMPTS + " attempts.");
        }

        return response;
    }



    /**
     * Bytes are accumulated across reads because a reply may arrive in pieces. Only reads that
     * return no data or throw count toward the five allowed, so a steady trickle of bytes does not
     * use up attempts. For example, reads of 4 then 7 bytes end with exactly 11, while 4 then 8
     * make 12 and hasFullResponse throws. After five empty reads with fewer than 11 bytes an
     * IOException is thrown; otherwise the bytes are parsed and validated.
     */
    private ResponseMessage readResponse() throws IOException {

        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        int readAttempts = 0;         
        int totalBytesRead = 0;
        do
        {
            int bytesRead = 0;
            try 
            {
                // Fills only the free tail of the buffer, after the bytes already collected.
                bytesRead = _reader.read(readBuffer, totalBytesRead, (readBuffer.length - totalBytesRead));

                if (bytesRead > 0)
                    totalBytesRead += bytesRead;
            } 
            catch (Exception e) 
            {
                // A read error is treated like an empty read: bytesRead stays 0 and the attempt
                // counter advances.
                logger.debug("Error reading from device: " + e.getMessage());
            }
            if (bytesRead <= 0)
            {
                readAttempts++;
                // Pauses before the next read; an interrupt is set on the thread again rather than
                // ending the loop.
                try
                {
                    synchronized (this)
                    {
                        wait(READ_RETRY_INTERVAL_MS);
                    }
                }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            }

        } while (!hasFullResponse(readBuffer, totalBytesRead) && readAttempts < MAX_READ_ATTEMPTS);
        // Checked again because the loop may also end by running out of attempts; this call also
        // throws if too many bytes arrived.
        if (!hasFullResponse(readBuffer, totalBytesRead))
            throw new IOException("Unable to read from device after " + MAX_READ_ATTEMPTS + " attempts.");

        // Only the received bytes are passed on, which at this point are exactly 11.
        byte[] responseBytes = ArrayUtils.subarray(readBuffer, 0, totalBytesRead);
        ResponseMessage response = ResponseMessage.parseResponse(responseBytes); 

        if (logger.isDebugEnabled())
        {
            logger.debug("Received " + response);
        }
        return response;

    }

    /**
     * Determine if the response is a complete message.
     *
     * @param readBuffer
     * @param lastBytesRead
     * @return true if readBuffer has a full ResponseMessage (11 bytes)
     * @throws IOException if there are more than 11 bytes in the buffer
     *         (each read should only ever be one complete reply)
     */
    private boolean hasFullResponse(byte readBuffer[], int lastBytesRead) throws IOException
    {
        // A short buffer is not an error; the caller keeps reading.
        if (lastBytesRead < ResponseMessage.RESPONSE_LENGTH)
        {
            return false;
        }
        if (lastBytesRead > ResponseMessage.RESPONSE_LENGTH)
        {
            String msg = "Expected " + ResponseMessage.RESPONSE_LENGTH +
                    " bytes, received " + lastBytesRead;
            String read = UnsignedByteUtils.toHexString(ArrayUtils.subarray(readBuffer, 0, lastBytesRead));
            logger.debug(msg + ": [" + read + "].", null);
            throw new IOException(msg);
        }
        return true;
    }

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Flips before returning, so the results alternate true, false, true and so on, starting with
     * true.
     */
    public boolean getAndUpdateAck() {
        _ackEven = !_ackEven;
        return _ackEven;
    }

}
