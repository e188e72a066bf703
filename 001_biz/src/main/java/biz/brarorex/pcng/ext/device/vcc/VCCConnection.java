/*
 * Runs a command/response session with a VCC payment terminal over two TCP sockets. The reader
 * socket carries every command and reply; the controller socket is opened, kept and closed but
 * never read or written here. connect() opens both sockets, reads the firmware version and
 * capabilities, then shows a waiting message. Every later command goes through sendCommand, which
 * enforces a minimum gap between commands, builds the frame with the current cipher key and reads
 * one reply through readResponse's shared receive buffer. Long operations such as copier sessions,
 * add-value, card dispensing, account entry and screensavers are acknowledged first and send a
 * second reply later, which is polled for while a listener hears that the connection is alive.
 * requestStop, called from another thread, closes the sockets and sets a flag that the wait loops
 * check.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NumberUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class VCCConnection {

    private static final Logger logger = LoggerFactory.getLogger(VCCConnection.class);

    /**
     * Used by the constructor when the reader port passed in is zero or negative.
     */
    private static final int DEFAULT_READER_PORT = 1234;
    /**
     * Used by the constructor when the controller port passed in is zero or negative.
     */
    private static final int DEFAULT_CONTROLLER_PORT = 1235;
    /**
     * Starting value for _deviceNetworkTimeoutSecs until setGlobalControl derives a new one.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT_SECS = 30;
    /**
     * Display buffer slots 37 and 38 hold the ad hoc two-line prompts written by the "immediate"
     * key-press methods, so each such prompt overwrites the previous one.
     */
    private static final int CUSTOM_DISPLAY_BUFFER_INDEX = 37;

    /**
     * Read timeout in milliseconds for both sockets; the connect timeout is twice this, 10000 ms.
     */
    private static final int SOCKET_TIMEOUT = 5000;
    /**
     * How long the session loops wait for unsolicited input before they poll the device for
     * status.
     */
    private static final int LONG_COMMAND_STATUS_PERIOD_SECS = 63;
    /**
     * Number of reads attempted for a status poll reply; each read can block for one socket
     * timeout, so about 30 seconds in total.
     */
    private static final int LONG_COMMAND_STATUS_RETRIES = 6;


    private final String _hostName;
    private final int _readerPort;
    private final int _controllerPort;
    private final String _localNetworkAddress;
    /**
     * Becomes true only after both sockets connect; sendCommand refuses to run while it is false.
     */
    private boolean _connected;
    private Socket _readerSocket;
    private Socket _controllerSocket;
    /**
     * Always a multiple of 10 once setGlobalControl has run, e.g. 50 for a reset timeout of 45.
     */
    private int _deviceNetworkTimeoutSecs;
    /**
     * Set by requestStop, cleared at the start of each waitForResponse and read by
     * checkIfStopRequested, always under the instance lock because another thread writes it.
     */
    private boolean _requestStop;
    /**
     * Stays at 0.000 if the version cannot be read at connect, which makes
     * isSupportsNegativeEscrow return false.
     */
    private BigDecimal _firmwareVersion = new BigDecimal("0.000");
    /**
     * Placeholder until connect replaces it with the device's reported capabilities; line widths
     * and display layout are read from it.
     */
    private VCCTerminalCapabilities _terminalCapabilities = new VCCTerminalCapabilities();

    /**
     * Bytes read from the reader socket but not yet consumed as a complete response; only the
     * first _receiveBufferByteCount bytes are valid, and readResponse keeps any leftover bytes at
     * the front.
     */
    private final byte[] _receiveBuffer;
    private int _receiveBufferByteCount;

    /**
     * Scale for the price-unit conversions; it changes only after the device acknowledges
     * setCurrencyParameters.
     */
    private int _currencyDecimals = 2;
    /**
     * Passed to both frame assembly and response parsing; null means no key is applied.
     */
    private byte[] _cipherKey;

    private LongCommandActiveListener _longCommandActiveListener;
    /**
     * Written in sendCommand's finally block, so it advances even when a send or read fails.
     */
    private long _lastCommandCompletedTime;
    /**
     * Cap of 1000 ms in the setter; loadListBuffer sets it to zero for the length of a bulk load.
     */
    private long _minimumCommandGapMillis = 30;

    /**
     * Source of the two random cipher key bytes in enableEncryptionWithRandomKey.
     */
    private final Random random = new SecureRandom();

    /**
     * Stores settings only; no socket is opened until connect. A port of 0 or less becomes the
     * default, e.g. readerPort 0 gives 1234.
     */
    VCCConnection(String hostName, int readerPort, int controllerPort, String localNetworkAddress) {
        _hostName = hostName;
        _readerPort = readerPort <= 0 ? DEFAULT_READER_PORT : readerPort;
        _controllerPort = controllerPort <= 0 ? DEFAULT_CONTROLLER_PORT : controllerPort;
        _localNetworkAddress = localNetworkAddress;
        _connected = false;
        _deviceNetworkTimeoutSecs = DEFAULT_NETWORK_TIMEOUT_SECS;
        _receiveBuffer = new byte[1024];
        _receiveBufferByteCount = 0;
    }


    /**
     * Must not be called while already connected. Opens the reader socket, then the controller
     * socket, then queries the device. Any failure, checked or unchecked, leaves initialised
     * false, so the finally block closes both sockets and resets the buffer.
     */
    public void connect() throws UnknownHostException, IOException {
        if (_connected) {
            throw new IllegalStateException("Cannot call connect() on an open connection. Call close() first.");
        }
        boolean initialised = false;
        try {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Connecting to VCC device (reader port) - {}:{}", _hostName, _readerPort);
                }

                // Port 0 lets the operating system pick an ephemeral local port on the chosen
                // interface.
                SocketAddress localAddress = null;
                if (StringUtils.isNotBlank(_localNetworkAddress)) {
                    logger.debug("Binding to local network address: {}", _localNetworkAddress);
                    localAddress = new InetSocketAddress(_localNetworkAddress, 0);
                }

                _readerSocket = new Socket();
                if (localAddress != null) {
                    try {
                        // If the address cannot be bound, localAddress is set to null so the
                        // controller socket below is not bound to it either.
                        _readerSocket.bind(localAddress);
                    }
                    catch (BindException be) {
                        logger.error("Unable to bind to local address: {}. Does this machine have this IP?" +
                                " - Using default. {}", _localNetworkAddress, be.getMessage(), be);
                        localAddress = null;
                    }
                }
                // Connect waits up to 10000 ms; later reads on this socket time out after 5000 ms
                // and raise SocketTimeoutException.
                _readerSocket.connect(new InetSocketAddress(_hostName, _readerPort), SOCKET_TIMEOUT * 2);
                _readerSocket.setSoTimeout(SOCKET_TIMEOUT);

                if (logger.isDebugEnabled()) {
                    logger.debug("Connecting to VCC device (controller port) - {}:{}", _hostName, _controllerPort);
                }
                _controllerSocket = new Socket();
                if (localAddress != null) {
                    _controllerSocket.bind(localAddress);
                }
                _controllerSocket.connect(new InetSocketAddress(_hostName, _controllerPort), SOCKET_TIMEOUT * 2);
                _controllerSocket.setSoTimeout(SOCKET_TIMEOUT);

                // Must be set before the queries below, because sendCommand throws while
                // _connected is false. Clearing the buffer discards any bytes left from an earlier
                // session.
                _connected = true;
                _receiveBufferByteCount = 0;
                Arrays.fill(_receiveBuffer, (byte) 0);
                try {
                    // Version lookup failures are logged and swallowed; a first version string
                    // that does not parse as a decimal throws here and leaves _firmwareVersion
                    // unchanged.
                    String[] versions = getReaderVersion();
                    String softwareVerStr = versions[0];
                    // A leading "AV" is stripped so that the rest can be parsed as a BigDecimal.
                    if (softwareVerStr.startsWith("AV")) {
                        softwareVerStr = softwareVerStr.substring(2);
                    }
                    _firmwareVersion = new BigDecimal(softwareVerStr);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Terminal version: {}, {}", _firmwareVersion, versions[1]);
                    }
                }
                catch (Exception e) {
                    logger.debug("Unable to determine terminal version. {}", e.getMessage(), e);
                }
                // The capability query is not guarded like the version query; an error here aborts
                // connect and the finally block closes the sockets.
                _terminalCapabilities = getTerminalCapabilitiesInternal();

                // Show a waiting message on the terminal display
                String exitText = "";
                // The exit hint depends on terminal type: a non-touch controller gets the C/CE
                // text, a touchscreen controller gets none, a cash acceptor gets the '*' text, and
                // any other type stays blank.
                if (_terminalCapabilities.getTerminalType() == VCCTerminalCapabilities.TerminalType.VCCController) {
                    if (_terminalCapabilities.isTouchscreen()) {
                        exitText = "";
                    }
                    else {
                        exitText = " Press C/CE to Exit";
                    }
                }
                if (_terminalCapabilities.getTerminalType() == VCCTerminalCapabilities.TerminalType.VCCCashAcceptor) {
                    exitText = "   Press * to end";
                }

                // Four-line displays use buffer slots 6, 7 and 18; all other displays use slots 3,
                // 4 and 9.
                if (_terminalCapabilities.getDisplayLines() == 4) {
                    setDisplayBufferedData(6, "Please wait ...");
                    setDisplayBufferedData(7, "");
                    setDisplayBufferedData(18, exitText);
                }
                else {
                    setDisplayBufferedData(3, "Please wait ...");
                    setDisplayBufferedData(4, "");
                    setDisplayBufferedData(9, exitText);
                }

            }
            catch (IOException ioe) {
                // The ConnectException is rethrown with a clearer message. A message that mentions
                // "refused" (any case) gets the server address hint, and any other message is
                // prefixed with "Connection error: ".
                if (ioe instanceof ConnectException) {
                    final String exMsg = StringUtils.trimToEmpty(ioe.getMessage());
                    final String msg;
                    if (exMsg.toLowerCase().contains("refused")) {
                        msg = "Connection actively refused by device. Ensure the device 'server address' is" +
                                " set to the application server's IP address.";
                    }
                    else {
                        msg = "Connection error: " + exMsg;
                    }
                    throw new ConnectException(msg);
                }
                throw ioe;
            }
            // Reached only when every step above succeeded.
            initialised = true;
        }
        finally {
            // Either flag being false means connect did not finish, so the partly opened sockets
            // are closed.
            if (!_connected || !initialised) {
                close();
            }
        }
    }


    /**
     * Throws VCCProtocolException unless the device acknowledges.
     */
    void restoreDisplayIndex() throws IOException {
        VCCResponse r = sendCommand(VCCProtocol.Command.RestoreDisplayIndex);
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to restore display index.");
        }
    }

    /**
     * Data is the two symbols followed by the decimals, e.g. '$', '.', 2 gives "$.2".
     * _currencyDecimals changes only after an ack, so the conversions keep matching what the
     * device accepted.
     */
    void setCurrencyParameters(char currencySymbol, char decimalSymbol, int decimals) throws IOException {
        VCCResponse r = sendCommand(VCCProtocol.Command.SetCurrencyParameters, "" + currencySymbol + decimalSymbol +
                decimals);
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to set currency parameters. Currency Symbol: " + currencySymbol +
                    ", decimal symbol: " + decimalSymbol + ", decimals: " + decimals);
        }
        _currencyDecimals = decimals;
    }

    void setVendingInterfaceParameters(boolean steeringMode, boolean trailingEdgeR1, boolean trailingEdgeR2) throws
            IOException {
        // Each flag becomes one digit in the order given, e.g. true, false, true gives "101".
        String data = (steeringMode ? "1" : "0") +
                (trailingEdgeR1 ? "1" : "0") +
                (trailingEdgeR2 ? "1" : "0");
        VCCResponse r = sendCommand(VCCProtocol.Command.SetVendingInterfaceParameters, data);

        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to set vending interface parameters. Data: " + data);
        }
    }

    /**
     * Fields are appended as written, e.g. relay 1, sense 50, blind 20, reset 30, eject 10
     * produces "150,20,30,10".
     */
    void setVendingInterfaceTiming(int relayNo, int senseTime, int blindTime, int resetTime, int ejectDelay) throws
            IOException {
        StringBuilder data = new StringBuilder();
        data.append(relayNo);
        data.append(senseTime).append(',');
        data.append(blindTime).append(',');
        data.append(resetTime).append(',');
        data.append(ejectDelay);

        VCCResponse r = sendCommand(VCCProtocol.Command.SetVendingInterfaceTiming, data.toString());
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to set vending interface timing. Data: " + data);
        }
    }

    /**
     * Two random bytes are drawn again while both are zero, because setCipherKey stores a zero
     * pair as no key.
     */
    void enableEncryptionWithRandomKey() throws IOException {
        byte[] key = new byte[2];
        do {
            random.nextBytes(key);
        }
        while (key[0] == 0 && key[1] == 0);
        setCipherKey(key[0], key[1]);
    }

    /**
     * The key goes out as the hex of the upper byte then the lower byte. _cipherKey is cleared
     * first, so the SetCipherKey command and its reply pass without a key. The new key is stored
     * only after an ack; on a rejection it stays null.
     */
    private void setCipherKey(byte keyUpper, byte keyLower) throws IOException {
        String valStr = VCCProtocol.toHexString(keyUpper) + VCCProtocol.toHexString(keyLower);

        _cipherKey = null;
        VCCResponse r = sendCommand(VCCProtocol.Command.SetCipherKey, valStr);
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to set cipher key.");
        }

        if (keyLower == 0 && keyUpper == 0) {
            _cipherKey = null;
        }
        else {
            _cipherKey = new byte[]{keyUpper, keyLower};
        }
    }

    /**
     * Both times are clamped to 0-90 s and sent as counts of ten seconds, rounded up. For example,
     * resetTimeOut 45 gives a count of 5 and a 50 s timeout, while 0 gives max(1, 0) = 1, i.e. 10
     * s. A keypad value outside 0-3 becomes 0.
     */
    void setGlobalControl(int resetTimeOut, int copierWarmupSecs, boolean enableReceiptPrinting, int keyPadControl)
            throws IOException {
        resetTimeOut = Math.min(90, Math.max(0, resetTimeOut));
        copierWarmupSecs = Math.min(90, Math.max(0, copierWarmupSecs));

        int resetTimeOutCount = Math.max(1, (int) Math.ceil(resetTimeOut / 10.0));
        int copierWarmupSecsCount = Math.max(0, (int) Math.ceil(copierWarmupSecs / 10.0));
        if (keyPadControl < 0 || keyPadControl > 3) {
            keyPadControl = 0;
        }

        // Updated before the command is sent, so it changes even if the device rejects the
        // settings.
        _deviceNetworkTimeoutSecs = resetTimeOutCount * 10;

        StringBuilder data = new StringBuilder();
        // Layout is receipt flag, reset count, warmup count, keypad digit, then '0'; every count
        // is one digit because the clamps cap it at 9. For example, true, 45, 30, 2 gives "15320".
        data.append(enableReceiptPrinting ? '1' : '0');
        data.append(resetTimeOutCount);
        data.append(copierWarmupSecsCount);
        data.append(String.valueOf(keyPadControl).charAt(0));
        data.append('0'); // bypass denials
        VCCResponse r = sendCommand(VCCProtocol.Command.SetGlobalControl, data.toString());
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to set global control. Data: " + data);
        }
    }


    /**
     * Takes at most 8 prices, and shorter arrays are padded with zeros, e.g. {10, 20} is sent as
     * "10,20,0,0,0,0,0,0".
     */
    void loadPageSetPrice(int[] pricesIn) throws IOException {
        if (pricesIn.length > 8) {
            throw new IllegalArgumentException("Can only load up to 8 page prices.");
        }
        int[] prices = new int[8];
        System.arraycopy(pricesIn, 0, prices, 0, pricesIn.length);

        StringBuilder sb = new StringBuilder(50);
        for (int i = 0; i < prices.length; i++) {
            if (i == 0) {
                sb.append(prices[i]);
            }
            else {
                sb.append(',').append(prices[i]);
            }
        }
        VCCResponse r = sendCommand(VCCProtocol.Command.LoadPageSetPrice, sb.toString());
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to load page set price.");
        }
    }

    public VCCTerminalStatus getStatus() throws IOException {
        // Asks for status form "2" when isSupportsNegativeEscrow is true and "1" otherwise; the
        // reply is wrapped without an ack check.
        VCCResponse r = sendCommand(VCCProtocol.Command.GetStatus, isSupportsNegativeEscrow() ? "2" : "1");
        return new VCCTerminalStatus(r);
    }

    /**
     * Cash acceptors are always excluded. Touchscreens need firmware 2.011 or later and other
     * terminals 4.000 or later, so the default 0.000 always gives false.
     */
    private boolean isSupportsNegativeEscrow() {
        if (_terminalCapabilities.getTerminalType() == VCCTerminalCapabilities.TerminalType.VCCCashAcceptor) {
            return false;
        }

        if (_terminalCapabilities.isTouchscreen() && _firmwareVersion.compareTo(new BigDecimal("2.011")) >= 0) {
            return true;
        }
        else if (!_terminalCapabilities.isTouchscreen() && _firmwareVersion.compareTo(new BigDecimal("4.000")) >= 0) {
            return true;
        }

        return false;
    }


    /**
     * The capability record is built from the ProjectEmbeddedID reply.
     */
    private VCCTerminalCapabilities getTerminalCapabilitiesInternal() throws IOException {
        VCCResponse r = sendCommand(VCCProtocol.Command.ProjectEmbeddedID);
        return new VCCTerminalCapabilities(r);
    }


    VCAPeripheralStatus getVCAPeripheralStatus() throws IOException {
        VCCResponse r = sendCommand(VCCProtocol.Command.GetVCAPeripheralStatus);
        return new VCAPeripheralStatus(r);
    }

    VCACashAcceptorStatus getVCAStatus() throws IOException {
        VCCResponse r = sendCommand(VCCProtocol.Command.GetCashAcceptorStatus);
        return new VCACashAcceptorStatus(r);
    }


    /**
     * The timeout is clamped to 1-3200 s and the last field is a fixed value, e.g. 'X', 5000, 250
     * sends "X,3200,250,4294967295". After the ack, the call blocks until the add-value session
     * ends.
     */
    VCAAddValueResponse enableAddValueMode(char terminateChar, int timeOutSecs, int balanceUnits) throws IOException {
        timeOutSecs = Math.max(1, Math.min(3200, timeOutSecs));

        VCCResponse r = sendCommand(VCCProtocol.Command.EnableAddValueMode, "" + terminateChar + "," +
                timeOutSecs + "," + balanceUnits + ",4294967295");
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to enable cash acceptor to accept cash. Response: " +
                    r.getResponseCodeAsHexString());
        }
        return waitForAddValueResponse();
    }

    public void terminateAddValueMode() throws IOException {
        // The reply is read but its code is not checked.
        sendCommand(VCCProtocol.Command.TerminateAddValueMode);
    }

    /**
     * Commas are removed from every field because the fields are comma separated. The fields are
     * then cut to 12, 10, 10 and 10 characters, and the reply is not checked.
     */
    void setReceiptStrings(String txnNo, String date, String time, String machineNameNo) throws IOException {
        txnNo = StringUtils.replace(txnNo, ",", "");
        date = StringUtils.replace(date, ",", "");
        time = StringUtils.replace(time, ",", "");
        machineNameNo = StringUtils.replace(machineNameNo, ",", "");

        sendCommand(VCCProtocol.Command.SetReceiptStrings, StringUtils.left(txnNo, 12) + "," +
                StringUtils.left(date, 10) + "," + StringUtils.left(time, 10) + "," +
                StringUtils.left(machineNameNo, 10));
    }

    /**
     * Index must be 0-10. The text is cut to 40 characters and the reply is not checked.
     */
    void setReceiptHeaderFooter(int index, String text) throws IOException {
        if (index < 0 || index > 10) {
            throw new IllegalArgumentException("Receipt header/footer index must be between 0 and 10.");
        }
        text = StringUtils.left(text, 40);
        sendCommand(VCCProtocol.Command.SetReceiptHeaderFooter, index + "," + text);
    }

    public void serverControlledPrintout(String text) throws IOException {
        // Text is cut to 44 characters and the reply is ignored.
        sendCommand(VCCProtocol.Command.ServerControlledPrint, StringUtils.left(text, 44));
    }

    /**
     * The timeout is clamped to 1-3200 s and both copy counts to 0-999999 before sending. After
     * the ack, the call blocks in waitForCopierSessionResponse until the session ends.
     */
    VCCCopierSessionResponse enableCopierInCreditMode(char terminateChar, int timeOutSecs, int copiesToDate,
                                                      int copiesAllowed) throws IOException {
        timeOutSecs = Math.max(1, Math.min(3200, timeOutSecs));

        copiesToDate = Math.max(0, Math.min(999999, copiesToDate));
        copiesAllowed = Math.max(0, Math.min(999999, copiesAllowed));

        VCCResponse r1 = sendCommand(VCCProtocol.Command.EnableCopierCreditMode, "" + terminateChar + "," +
                timeOutSecs + "," + copiesToDate + "," + copiesAllowed);
        if (!r1.isAck()) {
            throw new VCCProtocolException("Unable to enable copier in credit mode. Response: " +
                    r1.getResponseCodeAsHexString());
        }

        return waitForCopierSessionResponse();
    }

    /**
     * Same flow as credit mode, but escrowUnits is sent unclamped.
     */
    VCCCopierSessionResponse enableCopierInDebitMode(char terminateChar, int timeOutSecs, int escrowUnits) throws
            IOException {
        timeOutSecs = Math.max(1, Math.min(3200, timeOutSecs));

        VCCResponse r1 = sendCommand(VCCProtocol.Command.EnableCopierDebitMode, "" + terminateChar + "," +
                timeOutSecs + "," + escrowUnits);

        if (!r1.isAck()) {
            throw new VCCProtocolException("Unable to enable copier in debit mode. Response: " +
                    r1.getResponseCodeAsHexString());
        }
        return waitForCopierSessionResponse();
    }


    /**
     * Loops until the copier session ends. Each pass waits up to 63 s for unsolicited data, or
     * else sends a status poll and reads its reply up to 6 times. A reply to either enable command
     * ends the session. A status that is still active notifies the listener and loops, and any
     * other status is followed by reading the session result. A stop request propagates; every
     * other failure returns a response marked unsuccessful.
     */
    private VCCCopierSessionResponse waitForCopierSessionResponse() {

        VCCCopierSessionResponse response = new VCCCopierSessionResponse();
        try {
            while (true) {
                VCCResponse r = null;
                boolean sentStatusCommand = false;
                if (waitForUnprocessedInput(LONG_COMMAND_STATUS_PERIOD_SECS)) {
                    r = readResponse();
                }
                else {
                    // The reply is not read here (readResponse false), because the retry loop
                    // below reads it and can tolerate socket timeouts.
                    sendCommandNoResponse(VCCProtocol.Command.GetStatus, isSupportsNegativeEscrow() ? "2" : "1");
                    sentStatusCommand = true;
                    int retry = 0;
                    while (retry < LONG_COMMAND_STATUS_RETRIES && r == null) {
                        try {
                            r = readResponse();
                        }
                        catch (SocketTimeoutException ste) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Network time-out getting device status. Retrying to get status during" +
                                        " copier session. {}", getReceiveBufferDebugState());
                            }
                            // Lets a stop request end the retries between timed-out reads.
                            checkIfStopRequested();
                        }
                        retry++;
                    }
                    if (r == null) {
                        throw new VCCProtocolException("Unable to retrieve status of device during copier session.");
                    }
                }

                // The session result arrived before the poll reply. Its third character carries
                // the termination status.
                if (r.isResponseTo(VCCProtocol.Command.EnableCopierDebitMode) ||
                        r.isResponseTo(VCCProtocol.Command.EnableCopierCreditMode)) {
                    response.setTerminationStatus(parseCopierSessionResponse(r));
                    // When a poll was sent, its reply is still queued behind the result and is
                    // read now so that the stream stays in step.
                    if (sentStatusCommand) {
                        r = readResponse();
                        response.setStatus(new VCCTerminalStatus(r));
                    }
                    // A fresh status query replaces any status stored just above.
                    response.setStatus(getStatus());
                    response.setSessionCompletedSuccessfully(true);
                    return response;
                }
                else {
                    // Any other reply is treated as the status reply to the poll.
                    response.setStatus(new VCCTerminalStatus(r));
                    if (response.getStatus().getTerminationStatus() ==
                            VCCProtocol.ControllerTerminationStatus.CopierStillActive) {
                        notifyListenerThatConnectionIsActive();
                        checkIfStopRequested();
                    }
                    else {
                        // After a status that is no longer active, the next message is read as the
                        // session result.
                        r = readResponse();
                        response.setTerminationStatus(parseCopierSessionResponse(r));
                        response.setSessionCompletedSuccessfully(true);
                        return response;
                    }
                }

            }
        }
        catch (ExtDeviceStopRequestedException stopEx) {
            logger.debug("Device requested to stop during copier session.");
            throw stopEx;
        }
        catch (Throwable t) {
            logger.error("Copier session terminated unexpectedly: {}", t.getMessage(), t);
            response.setSessionCompletedSuccessfully(false);
            return response;
        }

    }

    /**
     * Mirrors the copier loop for a cash acceptor add-value session, with cash acceptor status in
     * place of terminal status and an empty poll argument.
     */
    private VCAAddValueResponse waitForAddValueResponse() {

        VCAAddValueResponse response = new VCAAddValueResponse();
        try {
            while (true) {
                VCCResponse r = null;
                boolean sentStatusCommand = false;
                if (waitForUnprocessedInput(LONG_COMMAND_STATUS_PERIOD_SECS)) {
                    r = readResponse();
                }
                else {
                    sendCommandNoResponse(VCCProtocol.Command.GetCashAcceptorStatus, "");
                    sentStatusCommand = true;
                    int retry = 0;
                    while (retry < LONG_COMMAND_STATUS_RETRIES && r == null) {
                        try {
                            r = readResponse();
                        }
                        catch (SocketTimeoutException ste) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Network time-out getting device status. Retrying to get status during" +
                                        " add value process. {}", getReceiveBufferDebugState());
                            }
                            checkIfStopRequested();
                        }
                        retry++;
                    }
                    if (r == null) {
                        throw new VCCProtocolException("Unable to retrieve status of device during add-value session.");
                    }
                }

                // The add-value result arrived first, so the response is built from it.
                if (r.isResponseTo(VCCProtocol.Command.EnableAddValueMode)) {
                    response = new VCAAddValueResponse(r);
                    if (sentStatusCommand) {
                        r = readResponse(); // read extra 'timeout' message
                    }
                    response.setSessionCompletedSuccessfully(true);
                    return response;
                }
                else {
                    // Otherwise the reply is read as cash acceptor status; an active session loops
                    // again, and any other state is followed by reading the result.
                    VCACashAcceptorStatus status = new VCACashAcceptorStatus(r);
                    if (status.getTerminationStatus() == VCCProtocol.CashAcceptorTerminationStatus.SessionStillActive) {
                        notifyListenerThatConnectionIsActive();
                        checkIfStopRequested();
                    }
                    else {
                        r = readResponse();
                        response = new VCAAddValueResponse(r);
                        response.setSessionCompletedSuccessfully(true);
                        return response;
                    }
                }
            }
        }
        catch (ExtDeviceStopRequestedException stopEx) {
            logger.debug("Device requested to stop during add value session.");
            throw stopEx;
        }
        catch (Throwable t) {
            logger.error("Add value session terminated unexpectedly: {}", t.getMessage(), t);
            response.setSessionCompletedSuccessfully(false);
            return response;
        }
    }

    /**
     * Synchronized with the listener setter so a listener set from another thread is seen.
     * Listener exceptions are logged and swallowed so that they cannot abort a session loop.
     */
    private synchronized void notifyListenerThatConnectionIsActive() {
        LongCommandActiveListener l = _longCommandActiveListener;
        if (l != null) {
            try {
                l.connectionIsActive();
            }
            catch (Throwable e) {
                logger.error("Error notifying that the connection is still active. {}", e.getMessage(), e);
            }
        }
    }

    /**
     * The termination status code is the third character of the reply data; data shorter than 3
     * characters throws.
     */
    private VCCProtocol.ControllerTerminationStatus parseCopierSessionResponse(VCCResponse r) {
        String data = r.getDataAsString();
        if (data.length() < 3) {
            throw new VCCProtocolException("Expected 3 bytes of data in result of copier transaction.");
        }

        return VCCProtocol.ControllerTerminationStatus.getStatusFromCode(data.charAt(2));
    }


    /**
     * The row arguments are display buffer indices, not text. The key is read from the second
     * reply.
     */
    char waitForKeyPress2Lines(int row1index, int row2index, int timeOutSecs) throws IOException {
        VCCResponse r = sendCommand(VCCProtocol.Command.WaitForKeyPress, row1index + "," + row2index + "," +
                timeOutSecs);
        return handleWaitForKeyPressResponse(timeOutSecs, r);
    }

    /**
     * The first reply must be an ack. The second is awaited for timeOutSecs + 1 seconds; having
     * none throws. Code 17 carries the key at data index 2, and any other code returns 0.
     */
    private char handleWaitForKeyPressResponse(int timeOutSecs, VCCResponse part1Response) throws IOException {
        if (!part1Response.isAck()) {
            throw new VCCProtocolException("Unable to wait for keypress.");
        }
        // part 2
        part1Response = waitForResponse(timeOutSecs + 1);
        if (part1Response == null) {
            throw new VCCProtocolException("No response received in expected time when waiting for keypress. " +
                    getReceiveBufferDebugState());
        }
        if (part1Response.getResponseCode() == 17) {
            String data = part1Response.getDataAsString();
            if (data.length() < 3) {
                throw new VCCProtocolException("Expected 3 bytes of data in response when waiting for keypress.");
            }

            final char pressed = data.charAt(2);
            if (logger.isDebugEnabled()) {
                logger.debug("Key pressed: {}", pressed);
            }
            return pressed;
        }
        return 0; // no key pressed
    }

    char waitForKeyPressImmediate2Lines(String row1, String row2, int timeOutSecs) throws IOException {
        // Writes the two lines into the custom slots, replacing whatever they held, then shows
        // them by index.
        setDisplayBufferedData(CUSTOM_DISPLAY_BUFFER_INDEX, row1);
        setDisplayBufferedData(CUSTOM_DISPLAY_BUFFER_INDEX + 1, row2);

        return waitForKeyPress2Lines(CUSTOM_DISPLAY_BUFFER_INDEX, CUSTOM_DISPLAY_BUFFER_INDEX + 1, timeOutSecs);
    }

    char waitForKeyPressImmediate(String prompt, int timeOutSecs) throws IOException {
        // The prompt is wrapped or split into exactly two lines; extra lines are dropped and
        // missing ones are blank.
        String[] lines = splitForDisplay(prompt, 2);
        return waitForKeyPressImmediate2Lines(lines[0], lines[1], timeOutSecs);
    }


    /**
     * Font must be 1-10. The button set's code is appended after the font, and the reply is
     * handled like the text variant.
     */
    private char waitForKeyPress2LinesGraphic(int row1index, int row2index, int timeOutSecs, int font,
                                              VCCProtocol.GraphicButton buttons) throws IOException {
        if (font < 1 || font > 10) {
            throw new VCCProtocolException("Invalid font: " + font + " Must be 1-10.");
        }
        VCCResponse r = sendCommand(VCCProtocol.Command.WaitForKeyPress, row1index + "," + row2index + "," +
                timeOutSecs + "," + font + "," + buttons.getCode());
        return handleWaitForKeyPressResponse(timeOutSecs, r);
    }

    private char waitForKeyPressImmediate2LinesGraphic(String row1, String row2, int timeOutSecs, int font,
                                                       VCCProtocol.GraphicButton buttons) throws IOException {
        // When both rows are blank, indices 0,0 are sent and no display buffer is written.
        if (StringUtils.isBlank(row1) && StringUtils.isBlank(row2)) {
            return waitForKeyPress2LinesGraphic(0, 0, timeOutSecs, font, buttons);
        }
        else {
            setDisplayBufferedData(CUSTOM_DISPLAY_BUFFER_INDEX, row1);
            setDisplayBufferedData(CUSTOM_DISPLAY_BUFFER_INDEX + 1, row2);

            return waitForKeyPress2LinesGraphic(CUSTOM_DISPLAY_BUFFER_INDEX, CUSTOM_DISPLAY_BUFFER_INDEX + 1,
                    timeOutSecs, font, buttons);
        }
    }

    /**
     * A blank prompt skips splitting and leads to the 0,0 index form; otherwise the prompt is
     * split into two lines first.
     */
    char waitForKeyPressImmediateGraphic(String prompt, int timeOutSecs, int font, VCCProtocol.GraphicButton buttons) throws
            IOException {
        if (StringUtils.isBlank(prompt)) {
            return waitForKeyPressImmediate2LinesGraphic("", "", timeOutSecs, font, buttons);
        }
        else {
            String[] lines = splitForDisplay(prompt, 2);
            return waitForKeyPressImmediate2LinesGraphic(lines[0], lines[1], timeOutSecs, font, buttons);
        }
    }


    VCADispenseCardStatus getDispenserStatus(boolean reset) throws IOException {
        // Sends "1" to reset the dispenser status and empty data otherwise; a reply other than an
        // ack throws.
        VCCResponse r = sendCommand(VCCProtocol.Command.GetDispenserStatus, reset ? "1" : "");
        if (!r.isAck()) {
            throw new VCCProtocolException("Failed to get dispenser status. reset=" + reset + ",r=" + r);
        }
        return new VCADispenseCardStatus(r);
    }

    /**
     * The command data is always "0". timeOutSecs only bounds how long the second reply is
     * awaited, and codes 17 and 18 count as that reply.
     */
    VCADispenseCardResponse dispenseCardImmediate(int timeOutSecs) throws IOException {
        return handleLongRunningCommand("dispense card immediate", timeOutSecs,
                new LongRunningCommandHandler<VCADispenseCardResponse>() {
                    @Override
                    public VCCResponse sendCommand(int commandTimeOutSecs) throws IOException {
                        return VCCConnection.this.sendCommand(VCCProtocol.Command.DispenseCard, "0");
                    }

                    @Override
                    public boolean isSecondPartResponseCode(byte responseCode) {
                        return responseCode == 17 || responseCode == 18;
                    }

                    @Override
                    public VCADispenseCardResponse parseSecondPartResponse(VCCResponse r) {
                        return new VCADispenseCardResponse(r);
                    }
                });
    }

    /**
     * @param terminateChar     Immediate exit button. If greater than zero, this button character is enabled in the display and can be used to end data entry at any point.
     * @param timeOutSecs       The maximum time in seconds to wait for the user to respond.
     * @param cardPriceUnits    The amount debited for each card.
     * @param maxEscrowPriceUnits The maximum amount to request into escrow from the VCA (card price + collected change should be subtracted).
     * @return the dispense card response, or null if no response was returned.
     */
    VCADispenseCardResponse dispenseCardLong(final char terminateChar, final int timeOutSecs, final int cardPriceUnits,
                                             final int maxEscrowPriceUnits)
            throws IOException {
        // The wait is given 5 s more than the device timeout in the data. For example, 'C', 60,
        // 200, 1000 sends "1C,60,200,1000" and waits up to 65 s. The handler ignores
        // commandTimeOutSecs.
        return handleLongRunningCommand("dispense card", timeOutSecs + 5,
                // add 5 seconds as a buffer
                new LongRunningCommandHandler<VCADispenseCardResponse>() {
                    @Override
                    public VCCResponse sendCommand(int commandTimeOutSecs) throws IOException {
                        return VCCConnection.this.sendCommand(VCCProtocol.Command.DispenseCard, "1" + terminateChar +
                                "," + timeOutSecs + "," + cardPriceUnits + "," + maxEscrowPriceUnits);
                    }

                    @Override
                    public boolean isSecondPartResponseCode(byte responseCode) {
                        return responseCode == 17 || responseCode == 18;
                    }

                    @Override
                    public VCADispenseCardResponse parseSecondPartResponse(VCCResponse r) {
                        return new VCADispenseCardResponse(r);
                    }
                });
    }


    /**
     * Load a line of a 'list' buffer.
     *
     * @param index of the list entry (0-59 or 60 for title).
     * @param text  to save at the buffer location.
     * @throws IOException if a network error occurs
     */
    private void loadListBuffer(int index, String text) throws IOException {
        // Slot 60 is used for the title and slots 0-59 for items. A null text is sent as empty;
        // other text is cut to 40 characters.
        if (index < 0 || index > 60) {
            throw new VCCProtocolException("List index is invalid: " + index + " Must be 0-60.");
        }

        if (text == null) {
            text = "";
        }
        else {
            text = StringUtils.left(text, 40);
        }

        VCCResponse r = sendCommand(VCCProtocol.Command.LoadListBuffer, index + "," + text);
        if (!r.isAck()) {
            throw new VCCProtocolException("Failed to load list buffer line: " + index + " Text: " + text);
        }
    }

    /**
     * Utility method to load a single list.
     *
     * @param title is the title of the list. Can be blank if no title needed.
     * @param list  items of the list.
     * @throws IOException if a network error occurs
     */
    private void loadListBuffer(String title, List<String> list) throws IOException {
        // The command gap is zeroed for the bulk load and restored in the finally block, even if a
        // line fails to load.
        long oldGap = _minimumCommandGapMillis;
        _minimumCommandGapMillis = 0; // no need for extra delay when doing list.
        try {
            // The title goes into slot 60 only when it is non-blank.
            if (StringUtils.isNotBlank(title)) {
                loadListBuffer(60, title);
            }

            int index = 0;
            for (String item : list) {
                loadListBuffer(index, item);
                index++;
                // Stops after the 60th item, so only slots 0-59 are ever written.
                if (index == 60) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Only loading 60 list entries.  List count: {}", list.size());
                    }
                    break;
                }
            }
        }
        finally {
            _minimumCommandGapMillis = oldGap;
        }
    }

    /**
     * Font and timeout outside their ranges throw, while indices are clamped to 0-59 and
     * maxSelections to 0-60. After the ack, the selection is awaited for timeOutSecs + 1 seconds;
     * having none throws.
     */
    private VCCMultiSelectResponse displayList(int startIndex, int endIndex, boolean displayHeader, int font,
                                               int maxSelections, int timeOutSecs) throws IOException {
        if (font < 1 || font > 10) {
            throw new VCCProtocolException("Invalid font: " + font + ". Must be 1-10.");
        }

        if (timeOutSecs < 1 || timeOutSecs > 3200) {
            throw new VCCProtocolException("Invalid list timeOutSecs: " + timeOutSecs + " Must be 1-3200.");
        }

        startIndex = Math.max(0, Math.min(59, startIndex));
        endIndex = Math.max(0, Math.min(59, endIndex));
        maxSelections = Math.max(0, Math.min(60, maxSelections));
        VCCResponse r = sendCommand(VCCProtocol.Command.DisplayList, startIndex + "," + endIndex + "," + timeOutSecs +
                "," + (displayHeader ? "1" : "0") + "," + maxSelections + "," + font);

        if (!r.isAck()) {
            throw new VCCProtocolException("Failed to display list.");
        }

        r = waitForResponse(timeOutSecs + 1);
        if (r == null) {
            throw new VCCProtocolException("No list selection response within timeout (" + timeOutSecs + " secs).");
        }

        return new VCCMultiSelectResponse(VCCProtocol.Command.DisplayList, r);
    }

    /**
     * Loads the title and items, then shows slots 0 to size-1. An empty list gives -1, which is
     * clamped to 0, and lists longer than 60 are clamped to 59, matching the slots loaded.
     */
    VCCMultiSelectResponse displayList(String title, List<String> list, int font, int maxSelections, int timeOutSecs)
            throws IOException {
        loadListBuffer(title, list);
        return displayList(0, list.size() - 1, StringUtils.isNotBlank(title), font, maxSelections, timeOutSecs);
    }

    /**
     * Index must be 0-59. Pages are clamped to 0-9999 and a negative cost becomes 0.
     */
    void loadPrintJobBuffer(int index, String jobName, int pages, int jobCostUnits) throws IOException {
        if (index < 0 || index > 59) {
            throw new VCCProtocolException("List index is invalid: " + index + " Must be 0-59.");
        }

        pages = Math.max(0, Math.min(pages, 9999));
        jobCostUnits = Math.max(0, jobCostUnits);

        if (jobName == null) {
            jobName = "";
        }
        else {
            // remove illegal chars
            jobName = jobName.replace(",", "");
            // Commas, quotes, semicolons and backslashes are removed before the name is cut to 30
            // characters, so the cut applies to the cleaned name.
            jobName = jobName.replace("\"", "");
            jobName = jobName.replace("'", "");
            jobName = jobName.replace(";", "");
            jobName = jobName.replace("\\", "");

            jobName = StringUtils.left(jobName, 30);
        }

        VCCResponse r = sendCommand(VCCProtocol.Command.LoadPrintJobBuffer, index + "," + jobName + "," +
                pages + "," + jobCostUnits);
        if (!r.isAck()) {
            throw new VCCProtocolException("Failed to load print job buffer: " + index + " Job: " + jobName);
        }

    }


    /**
     * Timeout outside 1-3200 throws, indices are clamped to 0-59 and a negative balance becomes 0.
     * The mode code is followed by a fixed trailing "1".
     */
    VCCMultiSelectResponse displayPrintJobs(int startIndex, int endIndex, int balanceUnits, VCCProtocol.PrintJobListMode
            mode, int timeOutSecs) throws IOException {
        if (timeOutSecs < 1 || timeOutSecs > 3200) {
            throw new VCCProtocolException("Invalid print job timeOutSecs: " + timeOutSecs + " Must be 1-3200.");
        }

        startIndex = Math.max(0, Math.min(59, startIndex));
        endIndex = Math.max(0, Math.min(59, endIndex));
        balanceUnits = Math.max(0, balanceUnits);
        VCCResponse r = sendCommand(VCCProtocol.Command.DisplayPrintJobs,
                startIndex + "," + endIndex + "," + balanceUnits + "," + timeOutSecs + "," + mode.getCode() + ",1");

        if (!r.isAck()) {
            throw new VCCProtocolException("Failed to display print job list.");
        }

        r = waitForResponse(timeOutSecs + 1);
        if (r == null) {
            throw new VCCProtocolException("No print job list selection response within timeout (" + timeOutSecs +
                    " secs).");
        }

        return new VCCMultiSelectResponse(VCCProtocol.Command.DisplayPrintJobs, r);
    }


    /**
     * Fonts must be 1-10, buttons 0-15 and at least one body index is required; the timeout is
     * clamped to 1-3200. For example, fonts 2 and 3, buttons 1, 30 s, title 40 and body {41, 42}
     * send "2,3,1,30,40,41,42".
     */
    char displayDialogBox(int titleFont, int bodyFont, int buttons, int timeOutSecs, int titleBufferIndex,
    int[] bodyTextIndices) throws IOException {

        if (titleFont < 1 || titleFont > 10) {
            throw new VCCProtocolException("Invalid dialog title font: : " + titleFont + " Must be 1-10.");
        }
        if (bodyFont < 1 || bodyFont > 10) {
            throw new VCCProtocolException("Invalid dialog body font: " + bodyFont + " Must be 1-10.");
        }
        if (buttons < 0 || buttons > 15) {
            throw new VCCProtocolException("Invalid dialog buttons: : " + buttons + " Must be 0-15.");
        }

        if (bodyTextIndices == null || bodyTextIndices.length == 0) {
            throw new VCCProtocolException("No dialog body text specified.");
        }

        timeOutSecs = Math.max(1, Math.min(3200, timeOutSecs));

        StringBuilder data = new StringBuilder();
        data.append(titleFont).append(',');
        data.append(bodyFont).append(',');
        data.append(buttons).append(',');
        data.append(timeOutSecs).append(',');
        data.append(titleBufferIndex);
        for (int i : bodyTextIndices) {
            data.append(',').append(i);
        }

        VCCResponse r = sendCommand(VCCProtocol.Command.DialogBox, data.toString());
        if (!r.isAck()) {
            throw new VCCProtocolException("Failed to display dialog box.");
        }

        r = waitForResponse(timeOutSecs + 1);
        if (r == null) {
            throw new VCCProtocolException("No dialog box response within timeout (" + timeOutSecs + " secs).");
        }

        // Code 17 with data starting "B3" returns the third character as the button. Code 18
        // returns 0, and any other code or data throws.
        if (r.getResponseCode() == 17) {
            // dialog box response
            String d = r.getDataAsString();
            if (d.length() >= 3 && d.startsWith("B3")) {
                return d.charAt(2); // button code
            }
            else {
                throw new VCCProtocolException("Unexpected data in dialog box response: " + d);
            }
        }
        else if (r.getResponseCode() == 18) {
            // dialog box timed out.
            return 0;
        }
        else {
            throw new VCCProtocolException("Unexpected response code from dialog box: " + r.getResponseCodeAsHexString());
        }
    }

    /**
     * Screen and mode must be non-null and the font 1-10. The data joins screen code, mode code
     * and timeout with no separator before the commas.
     */
    String displayScreenSaver(final VCCProtocol.ScreenSaverScreen screen, final VCCProtocol.ScreenSaverMode mode, final int timeOutSecs,
                              final int textIndex1, final int textIndex2, final int font) throws IOException {
        if (screen == null) throw new VCCProtocolException("No screen saver screen specified.");
        if (mode == null) throw new VCCProtocolException("No screen saver mode specified.");
        if (font < 1 || font > 10) throw new VCCProtocolException("Invalid font: " + font + " Must be 1-10.");

        return handleLongRunningCommand("display screen saver", timeOutSecs, new LongRunningCommandHandler<String>() {
            @Override
            public VCCResponse sendCommand(int commandTimeOutSecs) throws IOException {
                return VCCConnection.this.sendCommand(VCCProtocol.Command.DisplayScreenSaver, screen.getCode() +
                        "" + mode.getCode() + commandTimeOutSecs + "," +
                        textIndex1 + "," + textIndex2 + "," + font);
            }

            @Override
            public boolean isSecondPartResponseCode(byte responseCode) {
                return responseCode == 17 || responseCode == 18;
            }

            @Override
            public String parseSecondPartResponse(VCCResponse r) {
                // Code 17 returns the text after index 3 when the source character is '2', and an
                // empty string for any other source. Code 18 returns null.
                if (r.getResponseCode() == 17) {
                    final String s = r.getDataAsString();
                    if (s.length() < 3) {
                        throw new VCCProtocolException("Unexpected response to screensaver command: " + s);
                    }
                    final char source = s.charAt(2);
                    if (source == '2') { // reader
                        if (s.length() < 4) {
                            throw new VCCProtocolException("No card number in screen saver response: " + r);
                        }
                        return s.substring(3);
                    }
                    return "";
                }
                else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No screensaver response within timeout. Response code: {}", r.getResponseCodeAsHexString());
                    }
                    return null;
                }
            }
        });
    }

    /**
     * Allow user to input account number.
     *
     * @param enableKeyPad        - if true, enables keypad on the VCC terminal allowing user to enter account number
     * @param keypadMaskMode      - the mask mode to use if the keypad is enabled
     * @param enableCardReader    - if true, enables card readers so users can swipe their card
     * @param timeoutSecs         - time the device waits for input
     * @return the VCCAccountNumber object, or null if unsuccessful.
     */
    VCCAccountNumber retrieveAccountNumber(final boolean enableKeyPad, final VCCProtocol.KeypadMaskMode keypadMaskMode,
                                           final boolean enableCardReader, final int timeoutSecs) throws IOException {
        // A null mask mode fails here, before anything is sent.
        Preconditions.checkNotNull(keypadMaskMode, "Mask mode cannot be null");

        return handleLongRunningCommand("retrieve account number", timeoutSecs, new LongRunningCommandHandler<VCCAccountNumber>() {
            @Override
            public VCCResponse sendCommand(int commandTimeOutSecs) throws IOException {
                // The first field is the mask mode code, or "0" when the keypad is off, followed
                // by "1"/"0" for the reader and then the timeout, with no separators.
                return VCCConnection.this.sendCommand(VCCProtocol.Command.RetrieveAccountNo, (enableKeyPad ?
                        keypadMaskMode.getCode() : "0") +
                        (enableCardReader ? "1" : "0") +
                        commandTimeOutSecs
                );
            }

            @Override
            public boolean isSecondPartResponseCode(byte responseCode) {
                // Codes 17, 18 and 19 are all taken as second-part replies, but only 17 carries an
                // account number.
                return responseCode == 17 || responseCode == 18 || responseCode == 19;
            }

            @Override
            public VCCAccountNumber parseSecondPartResponse(VCCResponse r) {
                // Index 2 of the data is the source code and the rest is the account number.
                if (r.getResponseCode() == 17) {
                    final String s = r.getDataAsString();
                    final VCCAccountNumber.AccountNumberSource source =
                            VCCAccountNumber.parseSourceCode(s.charAt(2));
                    return new VCCAccountNumber(source, s.substring(3));
                }
                else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No account number entered within timeout. Response code: {}",
                                r.getResponseCodeAsHexString());
                    }
                    return null;
                }
            }
        });

    }

    /**
     * Plugs one command into handleLongRunningCommand. sendCommand receives the device timeout
     * computed there, isSecondPartResponseCode spots a stale late reply, and
     * parseSecondPartResponse turns the final reply into the result.
     */
    private interface LongRunningCommandHandler<T> {

        VCCResponse sendCommand(int commandTimeOutSecs) throws IOException;

        boolean isSecondPartResponseCode(byte responseCode);

        T parseSecondPartResponse(VCCResponse r);

    }

    /**
     * The timeout is capped at 255. Zero or less means no deadline: the device gets 90 s and each
     * wait lasts 80 s, repeating until a reply or a stop. Otherwise the device gets timeOutSecs
     * and each wait lasts min(80, timeOutSecs). For example, 200 gives 80 s waits, and the command
     * is re-sent after each empty wait until 200 s pass.
     */
    private <T> T handleLongRunningCommand(String commandDesc, int timeOutSecs,
                              LongRunningCommandHandler<T> handler)
            throws IOException {
        timeOutSecs = Math.min(255, timeOutSecs);

        int deviceTimeOutSecs = 90;
        int responseWaitSecs = deviceTimeOutSecs - 10;
        long waitUntil = -1;
        if (timeOutSecs > 0) {
            waitUntil = System.currentTimeMillis() + timeOutSecs * 1000;
            deviceTimeOutSecs = timeOutSecs;

            if (responseWaitSecs > timeOutSecs) {
                responseWaitSecs = timeOutSecs;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Running command: {} TimeOutSecs: {}", commandDesc, timeOutSecs);
        }
        VCCResponse r = null;
        do {
            r = handler.sendCommand(deviceTimeOutSecs);
            // A late second-part reply from an earlier command can arrive in place of the ack; it
            // is discarded, and the real ack must arrive within about one more second.
            if (handler.isSecondPartResponseCode(r.getResponseCode())) {
                // unexpected case, we can ignore this response from previous command
                logger.warn("Received 2nd part response from VCC out of order. Ignoring response and re-requesting.");
                r = waitForResponse(1);
                if (r == null) {
                    throw new VCCProtocolException("Did not receive acknowledgement of " + commandDesc +
                            " command within time-out");
                }
            }
            if (!r.isAck()) {
                throw new VCCProtocolException("Unable to execute " + commandDesc + " command. Response: " +
                        r.getResponseCodeAsHexString());
            }
            // An empty wait notifies the listener, and the loop re-sends the command unless the
            // deadline has passed.
            r = waitForResponse(responseWaitSecs);
            if (r == null) {
                notifyListenerThatConnectionIsActive();
            }
        } while (r == null && (waitUntil < 0 || System.currentTimeMillis() < waitUntil)); // keep looping until waitUntil time expires

        // Returns null when the deadline passes with no second reply; otherwise the handler parses
        // it.
        if (r == null) {
            logger.debug("No response returned from terminal for command: {}. {}", commandDesc, getReceiveBufferDebugState());
            return null;
        }
        else {
            return handler.parseSecondPartResponse(r);
        }

    }


    void displayImmediate(int row, String text) throws IOException {
        // The row number is followed directly by the text, cut to the terminal's characters per
        // line.
        VCCResponse r = sendCommand(VCCProtocol.Command.DisplayImmediate, row + StringUtils.left(text,
                _terminalCapabilities.getCharsPerLine()));
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to set immediate data: " + text);
        }
    }

    void setDisplayBufferedData(int index, String text) throws IOException {
        // Text is cut to the terminal's characters per line; a reply other than an ack throws.
        VCCResponse r = sendCommand(VCCProtocol.Command.SetDisplayBuffer, index + "," +
                StringUtils.left(text, _terminalCapabilities.getCharsPerLine()));
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to set display buffered data: " + index + " = " +
                    text);
        }
    }

    public void displayBufferedData2Lines(int row1Index, int row2Index) throws IOException {
        VCCResponse r = sendCommand(VCCProtocol.Command.DisplayBufferData, row1Index + "," + row2Index);
        if (!r.isAck()) {
            throw new VCCProtocolException("Unable to display buffered lines");
        }
    }

    /**
     * Unlike the two-line form, this reports a rejection through its return value instead of
     * throwing.
     */
    public boolean displayBufferedData4Lines(int row1Index, int row2Index, int row3Index, int row4Index) throws
            IOException {
        VCCResponse r = sendCommand(VCCProtocol.Command.DisplayBufferData, row1Index + "," + row2Index + "," +
                row3Index + "," + row4Index);
        return r.isAck();
    }

    /**
     * @return array of software and hardware versions. At least 2 items.
     */
    String[] getReaderVersion() throws IOException {
        // Both entries default to "0.000". They are replaced only when the device acks with
        // exactly 10 characters, which are split into two 5-character halves.
        String[] versions = new String[]{"0.000", "0.000"};
        VCCResponse r = sendCommand(VCCProtocol.Command.GetReaderVersion);
        if (r.isAck()) {
            String s = r.getDataAsString();
            if (s.length() == 10) {
                versions[0] = s.substring(0, 5);
                versions[1] = s.substring(5, 10);
            }
        }
        return versions;
    }


    double convertPriceUnitsToCurrency(int priceUnits) {
        // Divides by 10^decimals, e.g. 250 units with 2 decimals gives 2.5.
        return priceUnits / (Math.pow(10, _currencyDecimals));
    }

    int convertCurrencyToPriceUnits(double currencyValue) {
        // Multiplies by 10^decimals and rounds half-up to whole units, e.g. 0.125 with 2 decimals
        // is 12.5 before rounding.
        double priceUnits = currencyValue * Math.pow(10, _currencyDecimals);
        return (int) NumberUtils.round(priceUnits, 0, RoundingMode.HALF_UP);
    }


    /**
     * Cuts the text into fixed 20-character chunks, ignoring word boundaries. Chunks beyond
     * resultSize are dropped and missing ones become "", e.g. 45 characters with size 2 keeps
     * characters 0-39.
     */
    public String[] splitForDisplayNoWordBoundary(String s, int resultSize) {
        final int lineLength = 20;

        String[] r = new String[resultSize];
        int arrayPos = 0;
        for (int currentIndex = 0; currentIndex < s.length() && arrayPos < resultSize; currentIndex +=
                lineLength) {
            r[arrayPos++] = s.substring(currentIndex, Math.min(currentIndex + lineLength, s.length()));
        }
        // apply empty strings to any remaining elements of array
        Arrays.fill(r, arrayPos, r.length, "");
        return r;
    }

    /**
     * Centres within 20 columns by left padding only, e.g. "Hello" (5 chars) gets (20-5)/2 = 7
     * spaces. Empty lines and lines of 19 or more characters are returned unchanged.
     */
    private String centreLine(String line) {
        final int maxChars = 20;

        final int len = line.length();
        if (len == 0 || len >= maxChars - 1) {
            return line;
        } else {
            final int leftSpaces = (maxChars - len) / 2;
            return " ".repeat(leftSpaces) + line;
        }
    }

    private String[] centreLines(String[] lines) {
        // Changes the passed array in place and returns the same array.
        for (int i = 0; i < lines.length; i++) {
            lines[i] = centreLine(lines[i]);
        }
        return lines;
    }

    String[] splitForDisplay(String s, int resultLines) {
        return splitForDisplay(s, resultLines, false);
    }

    private String[] splitForDisplay(String s, int resultLines, boolean centreLines) {
        final String[] split;
        // Text without a newline is word-wrapped at the terminal's line width, and long words are
        // not broken. Text with a newline is split only at newlines, with no wrapping.
        if (s.indexOf('\n') < 0) {
            final String wrapped = WordUtils.wrap(s, _terminalCapabilities.getCharsPerLine(), "\n", false);
            split = wrapped.split("\n");
        }
        else {
            split = s.split("\n");
        }

        final String[] r;
        // The result always has resultLines entries: extra lines are dropped and missing ones
        // padded with "". For example, "a\nb\nc" with 2 gives ["a","b"]. String.split drops
        // trailing empty strings, so "a\n" pads to ["a",""].
        if (split.length == resultLines) {
            r = split;
        }
        else if (split.length > resultLines) {
            // use first few entries
            r = new String[resultLines];
            System.arraycopy(split, 0, r, 0, resultLines);
        }
        else {
            // fill with blanks from back
            r = new String[resultLines];
            System.arraycopy(split, 0, r, 0, split.length);
            Arrays.fill(r, split.length, r.length, "");
        }
        if (centreLines) return centreLines(r);
        return r;
    }


    /**
     * Can be called repeatedly and leaves the object ready for connect again. The cipher key,
     * capabilities, firmware version and stop flag are not reset.
     */
    public void close() {
        if (logger.isDebugEnabled() && _readerSocket != null) {
            logger.debug("Closing connection to terminal: {}", _hostName);
        }
        closeQuietly(_readerSocket);
        closeQuietly(_controllerSocket);
        _readerSocket = null;
        _controllerSocket = null;
        _connected = false;
        _receiveBufferByteCount = 0;
        Arrays.fill(_receiveBuffer, (byte) 0);
    }

    /**
     * Called from another thread. Closing the sockets makes a read blocked in a session fail, and
     * the flag is seen by the next checkIfStopRequested. _connected is left unchanged.
     */
    public synchronized void requestStop() {
        _requestStop = true;
        Socket readerSocket = _readerSocket;
        if (readerSocket != null) {
            try {
                readerSocket.close();
            }
            catch (IOException ignored) {
            }
        }
        Socket controllerSocket = _controllerSocket;
        if (controllerSocket != null) {
            try {
                controllerSocket.close();
            }
            catch (IOException ignored) {
            }
        }
    }

    /**
     * These overloads log and then delegate; a command with no data passes null bytes.
     */
    private VCCResponse sendCommand(VCCProtocol.Command command) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("SEND: {}", command);
        }
        return sendCommand(command, null, true);
    }

    private VCCResponse sendCommand(VCCProtocol.Command command, String data) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("SEND: {} Data: {}", command, data);
        }
        return sendCommand(command, VCCProtocol.toBytes(data), true);
    }

    /**
     * Used for status polls whose reply is read later by the caller's retry loop.
     */
    private void sendCommandNoResponse(VCCProtocol.Command command, String data) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("SEND: {} Data: {}", command, data);
        }
        sendCommand(command, VCCProtocol.toBytes(data), false);
    }

    /**
     * Throws if not connected. If the gap since the last command is too short, it sleeps for the
     * rest: last completion at 1000, a 30 ms gap and now at 1010 means a 20 ms sleep. The frame is
     * written and flushed to the reader socket, and one reply is then read when requested.
     */
    private VCCResponse sendCommand(VCCProtocol.Command command, byte[] data, boolean readResponse) throws IOException {
        if (!_connected) {
            throw new ApplicationException("Not connected to terminal.");
        }
        if (_minimumCommandGapMillis > 0) {
            long earliestNextCommand = _lastCommandCompletedTime + _minimumCommandGapMillis;
            long now = System.currentTimeMillis();
            if (now < earliestNextCommand) {
                long sleepTime = earliestNextCommand - now;
                sleep(sleepTime);
            }
        }
        byte[] cmd = VCCProtocol.assembleCommand(command.getCommandByte(), data, _cipherKey);

        _readerSocket.getOutputStream().write(cmd);
        _readerSocket.getOutputStream().flush();
        try {
            if (!readResponse) return null;
            return readResponse();
        }
        finally {
            // Recorded even when the read throws, so the next command still waits the minimum gap.
            _lastCommandCompletedTime = System.currentTimeMillis();
        }
    }

    /**
     * An interrupt is swallowed, so the sleep can end early without any signal to the caller.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ignored) {
        }
    }

    /**
     * @param timeOutSecs maximum time to wait for response.
     * @return the VCCResponse or null if timed out.
     */
    private VCCResponse waitForResponse(int timeOutSecs) throws IOException {
        // Clears any earlier stop request, so only a stop requested during this wait is seen by
        // checkIfStopRequested.
        synchronized (this) {
            _requestStop = false;
        }
        VCCResponse r = null;
        // Each read blocks up to the 5 s socket timeout, so the real wait can run past timeOutSecs
        // by one socket timeout; at least one read is always made.
        long endTime = System.currentTimeMillis() + (timeOutSecs * 1000L);
        do {
            checkIfStopRequested();
            try {
                logger.trace("Waiting for response to be returned.");
                r = readResponse();
            }
            catch (SocketTimeoutException ignored) {
            }
        } while (r == null && System.currentTimeMillis() <= endTime);

        return r;
    }

    /**
     * Synchronized so that a flag set by requestStop on another thread is seen. Throws an
     * unchecked exception that the session loops rethrow.
     */
    private synchronized void checkIfStopRequested() {
        if (_requestStop) {
            logger.debug("Requested to stop.");
            throw new ExtDeviceStopRequestedException("Requested to stop connection.");
        }

    }

    /**
     * Checks for input once a second for up to the given number of seconds. It checks for a stop
     * after each check, and notifies the listener every 20 s, e.g. at 20, 40 and 60 s of a 63 s
     * wait.
     */
    private boolean waitForUnprocessedInput(int seconds) throws IOException {
        if (hasUnprocessedInput()) {
            return true;
        }
        for (int i = 0; i < seconds; i++) {
            sleep(1000);
            if (hasUnprocessedInput()) {
                return true;
            }
            checkIfStopRequested();
            if ((i + 1) % 20 == 0) {
                notifyListenerThatConnectionIsActive();
            }

        }
        return false;
    }

    private boolean hasUnprocessedInput() throws IOException {
        // Even a partial frame in the buffer counts as input, so the next readResponse may still
        // block for the rest of it.
        if (_receiveBufferByteCount > 0) return true; // data in receive buffer
        return _readerSocket.getInputStream().available() > 0;
    }

    private VCCResponse readResponse() throws IOException {
        int responseLen = 0;
        try {
            // Reads into the free tail of the buffer until VCCProtocol reports a complete response
            // length. End of stream throws, noting any partial bytes.
            while ((responseLen = VCCProtocol.containsResponse(_receiveBuffer, _receiveBufferByteCount)) < 0) {
                int readLen = _readerSocket.getInputStream().read(_receiveBuffer, _receiveBufferByteCount,
                        _receiveBuffer.length - _receiveBufferByteCount);
                if (readLen < 0) {
                    // EOF
                    if (_receiveBufferByteCount > 0) {
                        logger.error("Connection closed unexpectedly while waiting for response. {}",
                                getReceiveBufferDebugState());
                    }
                    throw new VCCProtocolException("Connection unexpectedly closed by device. Ensure the device is " +
                            "configured correctly.");
                }
                _receiveBufferByteCount += readLen;
            }
        }
        catch (SocketTimeoutException ste) {
            if (_receiveBufferByteCount > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Timed-out waiting for a complete response. {}", getReceiveBufferDebugState());
                }
            }
            throw ste;
        }

        // retrieve full response
        VCCResponse r = VCCProtocol.parseResponse(_receiveBuffer, responseLen, _cipherKey);

        if (_receiveBufferByteCount <= responseLen) {
            _receiveBufferByteCount = 0;
        }
        else {
            // Bytes after the parsed response are moved to the front, e.g. 30 buffered bytes with
            // a 12-byte response leave 18 bytes at index 0.
            int unused = _receiveBufferByteCount - responseLen;
            System.arraycopy(_receiveBuffer, responseLen, _receiveBuffer, 0, unused); // shift buffer contents
            _receiveBufferByteCount = unused;
            if (logger.isDebugEnabled()) {
                logger.debug("Receive buffer still contains data after reading response. {}",
                        getReceiveBufferDebugState());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("RECV: {}{}",
                    r.getResponseCodeDesc(),
                    r.getDataLength() > 0 ? " Data: " + r.getDataAsString() : "");
        }

        // Response codes -1, -2 and -3 are turned into protocol exceptions; every other code is
        // returned to the caller.
        switch (r.getResponseCode()) {
            case -1:
                throw new VCCProtocolException("Terminal indicated command had checksum error.");
            case -2:
                throw new VCCProtocolException("Terminal indicated command was unrecognized.");
            case -3:
                throw new VCCProtocolException("Terminal indicated command was incomplete.");
            default:
                return r;
        }
    }

    /**
     * Builds a diagnostic string with the byte count and a hex dump of the unconsumed buffer.
     */
    private String getReceiveBufferDebugState() {
        if (_receiveBufferByteCount == 0) {
            return "Receive buffer for " + _hostName + " empty.";
        }
        else {
            return "Receive buffer for " + _hostName + " - Byte count: " + _receiveBufferByteCount + " Data: " +
                    VCCProtocol.toHexString(_receiveBuffer, 0, _receiveBufferByteCount);
        }
    }


    /**
     * Close errors are ignored because the socket is being discarded anyway.
     */
    private void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ignored) {
            }
        }
    }

    // Properties =======================================================

    public int getControllerPort() {
        return _controllerPort;
    }

    public String getHostName() {
        return _hostName;
    }

    public int getReaderPort() {
        return _readerPort;
    }

    int getDeviceNetworkTimeoutSecs() {
        return _deviceNetworkTimeoutSecs;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("host", _hostName)
                .append("readerPort", _readerPort)
                .append("controllerPort", _controllerPort)
                .toString();
    }

    VCCTerminalCapabilities getTerminalCapabilities() {
        return _terminalCapabilities;
    }

    /**
     * Synchronized to pair with notifyListenerThatConnectionIsActive, which reads the field under
     * the same lock.
     */
    final synchronized void setLongCommandActiveListener(LongCommandActiveListener longCommandActiveListener) {
        _longCommandActiveListener = longCommandActiveListener;
    }

    public final long getMinimumCommandGapMillis() {
        return _minimumCommandGapMillis;
    }

    /**
     * Values above 1000 are stored as 1000. Zero or negative values disable the gap, since
     * sendCommand waits only when the value is positive.
     */
    final void setMinimumCommandGapMillis(long minimumCommandGapMillis) {
        if (minimumCommandGapMillis > 1000) {
            minimumCommandGapMillis = 1000;
        }
        _minimumCommandGapMillis = minimumCommandGapMillis;
    }

    public BigDecimal getFirmwareVersion() {
        return _firmwareVersion;
    }

    /**
     * Called from the long-command and session wait loops while they are still waiting on the
     * device.
     */
    public interface LongCommandActiveListener {
        void connectionIsActive();
    }

}
