/*
 * Opens one plain or TLS socket to a CBORD server and exchanges XML request and reply messages
 * over it, one exchange at a time. getBalance and performDebit each build a RequestMessage and
 * pass it to sendAndReceive. That method writes the XML, reads characters up to a "</Message>"
 * terminator, parses a ResponseMessage and checks that its sequence number matches the request's.
 * The caller then maps the reply's status to a result object. Every I/O method is synchronized on
 * the connection, so one call's request and reply cannot interleave with another's; the socket
 * fields are final, so a closed connection cannot be reopened.
 */
package biz.brarorex.pcng.ext.paymentgateway.cbord.dx;

import biz.brarorex.pcng.ext.paymentgateway.EventLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CBORDDXConnection {
    private static final Logger logger = LoggerFactory.getLogger(CBORDDXConnection.class);

    private final CBORDDXConnectionConfig _connectionConfig;

    /**
     * The socket belongs to this object; the reader and writer wrap its streams as UTF-8, and
     * closing the socket in close() or after a failed constructor is the only cleanup.
     */
    private final Socket _socket;
    private final Reader _reader;
    private final Writer _writer;

    /**
     * Keeps the elements of l1 that also appear in l2, in l1's order, with duplicates removed;
     * e.g. l1 [A, B, A, C] and l2 [C, A] give [A, C], and no overlap gives an empty array.
     */
    private static String[] intersectStrings(final List<String> l1, final String[] l2) {
        return l1.stream().distinct().filter(s -> Arrays.asList(l2).contains(s)).toList().toArray(new String[0]);
    }

    /**
     * Narrows the enabled cipher suites to the configured ones the socket already enables; a null
     * or empty list, or one with no overlap, leaves the socket's defaults in place.
     */
    private static void setCipherSuite(final CBORDDXConnectionConfig config, final SSLSocket socket) {
        if (config.getCiphers() == null || config.getCiphers().isEmpty()) {
            return;
        }
        final String[] ciphers = intersectStrings(config.getCiphers(), socket.getEnabledCipherSuites());
        if (ciphers.length == 0) {
            logger.error("No viable ciphers in properties: {}. Reverting to defaults.", config.getCiphers());
        } else {
            logger.debug("Using ciphers: {} for config: {}", ciphers, config);
            socket.setEnabledCipherSuites(ciphers);
        }
    }

    /**
     * Same rule as setCipherSuite, applied to the enabled TLS protocol versions.
     */
    private static void setProtocols(final CBORDDXConnectionConfig config, final SSLSocket socket) {
        if (config.getProtocols() == null || config.getProtocols().isEmpty()) {
            return;
        }
        final String[] protocols = intersectStrings(config.getProtocols(), socket.getEnabledProtocols());
        if (protocols.length == 0) {
            logger.error("No viable protocols in properties: {}. Reverting to defaults.", config.getProtocols());
        } else {
            logger.debug("Using protocols: {} for config: {}", protocols, config);
            socket.setEnabledProtocols(protocols);
        }
    }

    /**
     * Steps run in a fixed order: create an unconnected socket, set timeouts and TLS options,
     * connect, handshake, then wrap the streams. Any failure closes the socket and rethrows, so
     * the caller gets either a ready connection or an exception.
     */
    public CBORDDXConnection(final CBORDDXConnectionConfig connectionConfig) throws IOException {
        logger.debug("Opening connection to CBORD server using: {}", connectionConfig);

        _connectionConfig = connectionConfig;

        // open connection
        final SocketFactory socketFactory;
        if (connectionConfig.isSsl()) {
            socketFactory = SSLSocketFactory.getDefault();
        } else {
            socketFactory = SocketFactory.getDefault();
        }
        _socket = socketFactory.createSocket();
        try {
            // The read timeout bounds each blocking read; when it expires the read throws
            // SocketTimeoutException, which sendAndReceive turns into an IOException.
            _socket.setSoTimeout(connectionConfig.getSocketReadTimeoutMS());
            _socket.setKeepAlive(true);
            // Cipher and protocol choices must be set before the handshake to take effect. The
            // "HTTPS" endpoint identification makes the handshake check the server certificate
            // against the host name being connected.
            if (_socket instanceof SSLSocket) {
                setCipherSuite(connectionConfig, (SSLSocket) _socket);
                setProtocols(connectionConfig, (SSLSocket) _socket);
                final SSLParameters sslParameters = ((SSLSocket) _socket).getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) _socket).setSSLParameters(sslParameters);
            }
            // The connect timeout is separate from the read timeout and only bounds establishing
            // the TCP connection.
            _socket.connect(
                    new InetSocketAddress(connectionConfig.getServerHost(), connectionConfig.getServerPort()),
                    connectionConfig.getSocketConnectTimeoutMS());
            // Forcing the handshake here makes certificate and protocol failures surface in the
            // constructor rather than on the first write.
            if (_socket instanceof SSLSocket) {
                ((SSLSocket) _socket).startHandshake();
            }
            // The reader is unbuffered because receive reads one character at a time and stops
            // exactly at the terminator.
            _reader = new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8);
            // The writer is buffered, and send flushes it after each message.
            _writer = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream(), StandardCharsets.UTF_8));
        } catch (final IOException | RuntimeException e) {
            biz.brarorex.pcng.util.io.IOUtils.closeQuietly(_socket);
            throw e;
        }
    }


    /**
     * Sends a BalanceInquiry with no amount, currency or order id and maps the reply to a
     * BalanceResponse. Each amount is in dollars, or -1 when the reply has no amount.
     */
    public synchronized BalanceResponse getBalance(final String provider, final String cardOrId, final RequestMessage.CardOrIdType cardOrIdType, final String location, final String codeMap, final int sequenceNumber, final String operator) throws IOException, ProtocolException {
        final RequestMessage.TransactionType transactionType = RequestMessage.TransactionType.BalanceInquiry;
        final RequestMessage req = new RequestMessage(_connectionConfig.getServerType(), transactionType, provider, cardOrId, cardOrIdType, location, codeMap, sequenceNumber, null, -1, null, new Date(), null, operator);
        final ResponseMessage res = sendAndReceive(req);
        final Integer balanceCents = res.getNewBalanceCents();
        // Cents become dollars, e.g. 1234 gives 12.34; a missing balance gives -1.
        double balanceDollars = balanceCents == null ? -1 : (balanceCents / 100.0);
        final Integer availableCreditCents = res.getNewAvailableCreditCents();
        double availableCreditDollars = availableCreditCents == null ? -1 : (availableCreditCents / 100.0);
        final String status;
        final boolean success;
        String statusMessage = res.getStatusMessage();
        String transactionId = res.getTransactionId();

        switch (res.getStatus()) {
            case Approved:
                success = true;
                status = "SUCCESS";
                break;
            case Denied:
            case SystemError:
                // A Denied reply whose message contains "LOW BALANCE" counts as a successful
                // inquiry. It reports a zero balance and zero credit with an empty message, and
                // uses a placeholder transaction id when the server sent none.
                if (res.getStatus() == ResponseMessage.Status.Denied &&
                        statusMessage.contains("LOW BALANCE")) {
                    success = true;
                    status = "SUCCESS";
                    balanceDollars = 0.0;
                    availableCreditDollars = 0.0;
                    statusMessage = "";
                    if (transactionId == null || transactionId.isEmpty()) {
                        transactionId = "<zero balance>";
                    }
                } else {
                    // Replaces the server's terse "BAD ISSUE NUMBER" text with an explanatory
                    // message; every other Denied or SystemError reply keeps the server's own
                    // text.
                    if (statusMessage.contains("BAD ISSUE NUMBER")) {
                        statusMessage = "BAD ISSUE NUMBER - attempt to use old card which has been replaced";
                    }
                    success = false;
                    status = "ERROR";
                }
                break;
            // Any other status raises IllegalStateException, which is not caught here.
            default:
                throw new IllegalStateException("Unexpected response status: " + res.getStatus());
        }

        return new BalanceResponse(success, status, statusMessage, res.getPatron(), transactionId, balanceDollars, availableCreditDollars);
    }

    /**
     * Sends a Sale and maps the reply to a DebitResponse. The approved amount equals the requested
     * amount, and every failure reports 0. isRetry must be true only when an earlier attempt for
     * the same order may have reached the server.
     */
    public synchronized DebitResponse performDebit(final String provider, final String cardOrId, final RequestMessage.CardOrIdType cardOrIdType, final String location, final String codeMap, final int sequenceNumber, @Nullable final String currency, final int amountCents, final String orderId, @Nullable final String operator, final boolean isRetry) throws IOException, ProtocolException {

        final RequestMessage req = new RequestMessage(_connectionConfig.getServerType(), RequestMessage.TransactionType.Sale, provider, cardOrId, cardOrIdType, location, codeMap, sequenceNumber, currency, amountCents, orderId, new Date(), null, operator);
        final ResponseMessage res = sendAndReceive(req);
        // E.g. 250 cents becomes 2.5 dollars; this figure is reported only for approved outcomes.
        final double amountDollars = amountCents / 100.0;

        final String msg = "Order " + orderId + " status: " + res.getStatus();
        // With debug enabled, the full reply is appended to the log and event-log text; otherwise
        // only the order status is written at info level.
        if (logger.isDebugEnabled()) {
            final String debugMsg = msg + " " + res;
            logger.debug(debugMsg);
            getEventLog().logEvent(debugMsg);
        } else {
            logger.info(msg);
            getEventLog().logEvent(msg);
        }
        // For CS Gold an approved sale needs a separate Commit carrying the sale's transaction id
        // and the same sequence number. The commit is only sent, and no reply is read for it. A
        // write failure is logged and rethrown, so the caller gets an exception instead of a
        // response. For other server types no commit message is sent.
        if (res.getStatus() == ResponseMessage.Status.Approved) {
            if (_connectionConfig.getServerType() == CBORDDXPlugin.ServerType.CSGold) {
                final String msg1 = "Order " + orderId + ": committing (CS Gold)...";
                logger.debug(msg1);
                getEventLog().logEvent(msg1);
                final RequestMessage commitReq = new RequestMessage(_connectionConfig.getServerType(), RequestMessage.TransactionType.Commit, provider, null, null, null, null, sequenceNumber, null, null, null, null, res.getTransactionId(), operator);
                try {
                    send(commitReq.toXML());
                } catch (final IOException ioe) {
                    final String msg2 = "Order " + orderId + ": commit failed! Transaction will be rolled back.";
                    logger.error(msg2);
                    getEventLog().logEvent("ERROR: " + msg2);
                    throw ioe;
                }
                final String msg2 = "Order " + orderId + ": commit succeeded (CS Gold).";
                logger.debug(msg2);
                getEventLog().logEvent(msg2);
            } else {
                final String msg1 = "Order " + orderId + ": commit succeeded (Odyssey).";
                logger.debug(msg1);
                getEventLog().logEvent(msg1);
            }
        }

        final DebitResponse response;
        switch (res.getStatus()) {
            case Approved:
                response = new DebitResponse(true, "SUCCESS", res.getStatusMessage(), res.getReceipt(), res.getPatron(), res.getTransactionId(), amountDollars);
                break;
            case PartialAmountApproved:
            case Denied:
                // On a resend, a DOUBLE POST denial means the first attempt was already processed.
                // It is reported as success for the full amount; any other partial or denied reply
                // becomes NO_CREDIT with amount 0.
                if (isRetry && "DOUBLE POST".equalsIgnoreCase(res.getStatusMessage())) {
                    final String msg1 = "Order " + orderId + " was already processed by CBORD before connection dropped. Recovering DOUBLE POST as Approved.";
                    logger.info(msg1);
                    getEventLog().logEvent(msg1);
                    response = new DebitResponse(true, "SUCCESS", res.getStatusMessage(), res.getReceipt(), res.getPatron(), res.getTransactionId(), amountDollars);
                } else {
                    response = new DebitResponse(false, "NO_CREDIT", res.getStatusMessage(), res.getReceipt(), res.getPatron(), res.getTransactionId(), 0.0);
                }
                break;
            // SystemError gives an ERROR result with amount 0.
            case SystemError:
                response = new DebitResponse(false, "ERROR", res.getStatusMessage(), res.getReceipt(), res.getPatron(), res.getTransactionId(), 0.0);
                break;
            default:
                throw new MatchException(null, null);
        }
        return response;
    }

    /**
     * Synchronized so that no other call can write between this request and the reading of its
     * reply.
     */
    private synchronized ResponseMessage sendAndReceive(final RequestMessage requestMessage) throws IOException, ProtocolException {
        final String requestXML = requestMessage.toXML();
        final String responseXML;
        try {
            send(requestXML);
            responseXML = receive();
        } catch (final SocketTimeoutException ste) {
            throw new IOException("Timed out reading response from CBORD.");
        }
        if (responseXML == null) {
            throw new IOException("Received empty response from CBORD.");
        } else if (!responseXML.endsWith("</Message>")) {
            throw new IOException("Received incomplete message from CBORD.");
        }

        final ResponseMessage responseMessage = ResponseMessage.valueOf(responseXML);
        // A reply left over from an earlier request would carry that request's sequence number, so
        // a mismatch raises ProtocolException rather than returning another request's result.
        if (responseMessage.getSequenceNumber() != requestMessage.getSequenceNumber()) {
            final String msg = "Out of order response. Request: " + requestMessage + ", response: " + responseMessage;
            logger.error(msg);
            getEventLog().logEvent("ERROR: " + msg);
            throw new ProtocolException("Out of order response");
        }

        return responseMessage;
    }

    /**
     * Flushing after each write ensures the whole request has left the buffer before the reply is
     * awaited.
     */
    private synchronized void send(final String requestMessage) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("> {}", requestMessage);
        }
        IOUtils.write(requestMessage, _writer);
        _writer.flush();
    }

    /**
     * Reads one character at a time, drops anything before the first '<', and stops once the
     * buffered text ends with "</Message>". The overall deadline is checked only between reads,
     * and each read can block for up to the socket read timeout. So the total time can exceed the
     * message timeout by up to one read timeout.
     */
    @CheckForNull
    private synchronized String receive() throws IOException {
        final StringBuilder response = new StringBuilder();
        int i = -1;
        final long startTime = System.currentTimeMillis();
        do {
            // E.g. a 5000 ms message timeout with 5200 ms elapsed throws, even if data is still
            // arriving.
            if (startTime + _connectionConfig.getMessageReceiveTimeoutMS() < System.currentTimeMillis()) {
                logger.warn("Timed out while reading a response from CBORD. Read so far: {}", response);
                throw new IOException("CBORD message receive timeout");
            }
            if ((i = _reader.read()) == -1) {
                logger.warn("CBORD closed connection before reading a full message. Read so far: {}", response);
                throw new IOException("CBORD connection closed while reading message");
            } else if (response.isEmpty() && i != '<') {
                continue;
            }
            response.append((char) i);
        } while (!response.toString().endsWith("</Message>"));

        if (logger.isDebugEnabled()) {
            logger.debug("< {}", response);
        }
        return response.toString();
    }


    /**
     * Closing the socket also closes the reader's and writer's underlying streams; the object
     * cannot be used afterwards.
     */
    public synchronized void close() {
        logger.debug("Closing connection to CBORD server.");
        biz.brarorex.pcng.util.io.IOUtils.closeQuietly(_socket);
    }

    private static EventLog getEventLog() {
        return EventLog.getInstance();
    }

}
