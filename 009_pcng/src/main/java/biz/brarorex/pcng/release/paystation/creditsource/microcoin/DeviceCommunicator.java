package biz.brarorex.pcng.release.paystation.creditsource.microcoin;

import biz.brarorex.pcng.release.paystation.Logger;
import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;
import biz.brarorex.pcng.util.io.IOUtils;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens and manages a connection to a Microcoin validator and encapsulates all
 * communication with the device.
 */
class DeviceCommunicator {

    /**
     * Serial settings applied in connect: 9600 baud, 8 data bits, 1 stop bit, no parity.
     */
    private static final Log logger = LogFactory.getLog(DeviceCommunicator.class);

    private static final int BAUD = 9600;
    private static final int DATABITS = 8;
    private static final int STOPBITS = 1;
    private static final int PARITY = SerialPort.PARITY_NONE;

    /**
     * How long open waits for the port to become free before throwing PortInUseException.
     */
    private static final int CONNECTION_TIMEOUT_MS = 2000;

    /**
     * readResponse makes up to 5 reads and waits 1 s only between them, so a reply that never
     * arrives costs about 4 s of waiting plus the read times.
     */
    private static final int MAX_READ_ATTEMPTS = 5;
    private static final int READ_RETRY_INTERVAL_MS = 1000;

    private static final String COMMAND_TERMINATOR = "\r";

    private String _commPortName;
    private SerialPort _port;
    private BufferedReader _reader;
    private DataOutputStream _writer;

    /**
     * Text sent for each command. Per-note enable and disable reuse the EN and DN text with a
     * two-digit note number appended.
     */
    private static enum Command {

        DataRequest("#"),
        EnableCoinValidator("EV"),
        DisableCoinValidator("DV"),
        EnableNoteReader("EN"),
        DisableNoteReader("DN");

        private String _commandData;

        Command(String commandData) {
            _commandData = commandData;
        }

        public String getCommandData() {
            return _commandData;
        }
    }

    private boolean _connected = false;

    public DeviceCommunicator(String commPortName) {
        _commPortName = commPortName;
        // Set here so it is already in place when connect first uses the RXTX classes.
        System.setProperty("gnu.io.rxtx.NoVersionOutput", "true");
    }

    public void connect() throws IOException {
        // Releases any earlier port and streams first, so connect can be called again. An existing
        // connection gets the disable commands before it closes.
        disconnect();

        if (logger.isDebugEnabled()) logger.debug("Connecting to Microcoin device on port: " + _commPortName);

        // Limits the ports RXTX looks at to the configured name.
        System.setProperty("gnu.io.rxtx.SerialPorts", _commPortName);
        CommPortIdentifier portIdentifier;
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(_commPortName);
        } catch (NoSuchPortException nspe) {
            throw new IOException("Cannot find the comm port with name '" + _commPortName + "'.  Check that the port name is correct.");
        }

        // Checked first only for a clearer message. Another process can still take the port before
        // open, which is handled below.
        if (portIdentifier.isCurrentlyOwned()) {
            throw new IOException("Comm port is currently in use: " + _commPortName + ".  Check the port name is "
                    + "correct and that no other applications are currently using it.");
        }

        CommPort commPort;

        try {
            commPort = portIdentifier.open(getClass().getName(), CONNECTION_TIMEOUT_MS);
        } catch (PortInUseException piue) {
            throw new IOException("The comm port '" + _commPortName + "' is in use.  Ensure that no other applications " +
                    "are currently using it.");
        }

        if (!(commPort instanceof SerialPort)) {
            commPort.close();
            throw new IOException("Check comm port name '" + _commPortName + "'. It does not appear to be a comm port.");
        }

        _port = (SerialPort)commPort;
        try {
            _port.setSerialPortParams(BAUD, DATABITS, STOPBITS, PARITY);
            _port.enableReceiveTimeout(READ_RETRY_INTERVAL_MS);
        } catch (UnsupportedCommOperationException ucoe) {
            throw new IOException("Unable to configure comm port '" + _commPortName + "' for this device.  Contact support for assistance.");
        }

        // Uses the platform default charset. readLine ends a line at \n, \r or \r\n.
        _reader = new BufferedReader(new InputStreamReader(_port.getInputStream()));
        _writer = new DataOutputStream(_port.getOutputStream());

        // Set only after every step above has succeeded. Any earlier throw leaves this false.
        _connected = true;
    }

    /**
     * The only command that reads a reply. Enable and disable commands are write-only.
     */
    public ResponseMessage sendDataRequest() throws IOException {
        sendCommand(Command.DataRequest);

        return readResponse();
    }

    public void enableCoinValidator() throws IOException {
        sendCommand(Command.EnableCoinValidator);
    }

    public void disableCoinValidator() throws IOException {
        sendCommand(Command.DisableCoinValidator);
    }

    public void enableNoteReader() throws IOException {
        sendCommand(Command.EnableNoteReader);
    }

    public void disableNoteReader() throws IOException {
        sendCommand(Command.DisableNoteReader);
    }

    public void enableNote(int noteIndex) throws IOException {
        // For example, noteIndex 0 sends "EN01".
        sendCommand(Command.EnableNoteReader, formatNoteIndex(noteIndex));
    }

    public void disableNote(int noteIndex) throws IOException {
        sendCommand(Command.DisableNoteReader, formatNoteIndex(noteIndex));
    }

    /**
     * Microcoin API defines note indices starting at 1, but the system defines
     * them starting at 0.  This is confusing; therefore, in an effort to reduce
     * the confusion in this code we convert indices to Microcoin notation here.
     *
     * The Microcoin notation is then passed on to the device label enable and
     * disable commands, which expect a numeric picture 00 value.
     *
     * @param noteIndex The zero based index of the note.
     * @return The corresponding one based index of the note formatted as numeric picture 00.
     */
    private String formatNoteIndex(int noteIndex) {
        int noteNumber = noteIndex + 1;
        // 0 gives "01" and 9 gives "10". leftPad never truncates, so 99 and above give three
        // digits.
        return StringUtils.leftPad(String.valueOf(noteNumber), 2, '0');
    }

    private void sendCommand(Command command) throws IOException {
        sendCommand(command, null);
    }

    private void sendCommand(Command command, String data) throws IOException {
        StringBuilder message = new StringBuilder();

        message.append(command.getCommandData());
        if (data != null) {
            message.append(data);
        }

        // Logged before the terminator is added, so the log shows only the command text.
        if (logger.isDebugEnabled()) logger.debug("Sending message to device: " + command + " [" + message.toString() + "]");

        message.append(COMMAND_TERMINATOR);

        // writeBytes sends the low byte of each char, so only ASCII text goes out unchanged.
        _writer.writeBytes(message.toString());
    }

    /**
     * Reads a response, validates it as a message and returns the resulting message.
     *
     * @return The message read from the serial port.
     * @throws IOException  Thrown if there is an IO problem with reading the serial port (e.g., connection lost), or if the
     *                      number of attempts to read from the device has failed and no message is received.
     * @throws ProtocolException Thrown if a response from the device was received, but it was not a valid response.
     */
    private ResponseMessage readResponse() throws IOException, ProtocolException {
        String response = null;

        int readAttempts = 0;

        while (response == null && readAttempts < MAX_READ_ATTEMPTS) {
            // No wait before the first attempt, so an immediate reply costs no delay.
            if (readAttempts != 0) {
                try {
                    synchronized(this) {
                        // Needs this object's monitor. An interrupt is swallowed, and the next
                        // read then starts at once.
                        wait(READ_RETRY_INTERVAL_MS);
                    }
                } catch (InterruptedException ie) { }
            }

            try {
                readAttempts++;
                // readLine returns null at end of stream, which counts as a failed attempt.
                response = _reader.readLine();
            } catch (IOException ioe) {
                if (logger.isDebugEnabled()) logger.debug("Error reading from Microcoin device: " + ioe.getMessage());
                // will try again
            } catch (ProtocolException pe) {
                String errorMessage = "Invalid message from Microcoin device: " + pe.getMessage();

                logger.error(pe.getMessage());
                Logger.getInstance().logEvent("ERROR: " + errorMessage);
            }
        }

        if (response == null) {
            // Callers treat this IOException as a lost connection.
            throw new IOException("Unable to read from device after " + MAX_READ_ATTEMPTS + " attempts.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Received message from device [" + response + "]");
        }

        return new ResponseMessage(response);
    }

    /**
     * Can be called before connect or more than once. Every step tolerates a missing port or
     * stream.
     */
    public void disconnect() {
        if (isConnected()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Closing connection to Microcoin device.");
            }

            try {
                // Sent only while the port is still open, so the device stops taking money before
                // the port is released.
                disableNoteReader();
                disableCoinValidator();
            } catch (Exception e) {
                // ignore, this is a best effort thing
            }
        }

        try {
            // _port is null before the first connect, and the resulting exception is swallowed
            // here.
            _port.close();
        } catch (Exception e) {
            // ignore, this is a best effort thing
        }
        IOUtils.closeQuietly(_reader);
        IOUtils.closeQuietly(_writer);

        // A send after this fails with NullPointerException until connect runs again.
        _port = null;
        _reader = null;
        _writer = null;

        _connected = false;
    }

    public boolean isConnected() {
        return _connected;
    }
}
