/*
 * Holds one open TCP or TLS socket to a CBORD server and exchanges UTF-8 XML messages over it. The
 * constructor connects at once, so a new instance is ready to use. getBalance and performDebit
 * each build a RequestMessage and pass it to sendAndReceive, which writes it, reads up to the
 * closing Message tag, parses a ResponseMessage and checks its sequence number. The status is then
 * mapped into a BalanceResponse or DebitResponse. Every public method and helper is synchronized
 * on the instance, so concurrent callers take turns and one exchange finishes before the next is
 * written.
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
import java.nio.charset.Charset;
import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A socket connection from PaperCut to a CBORD server.
 */
class CBORDDXConnection {

    private static final Log logger = LogFactory.getLog(CBORDDXConnection.class);
    private final CBORDDXConnectionConfig _connectionConfig;
    /**
     * Reader and writer wrap the socket's streams once, both in UTF-8; the writer is buffered, so
     * each send must flush.
     */
    private final Socket _socket;
    private final Reader _reader;
    private final Writer _writer;

    public CBORDDXConnection(CBORDDXConnectionConfig connectionConfig)
    throws IOException {
        
        logger.debug("Opening connection to CBORD server using: " + connectionConfig);
        _connectionConfig = connectionConfig;
        
        SocketFactory socketFactory;
        if (connectionConfig.isSsl()) {
            // Server certificates are verified against the platform's trust store.
            socketFactory = SSLSocketFactory.getDefault();
        } else {
            socketFactory = SocketFactory.getDefault();
        }

        // Set socket options prior to connect.
        _socket = socketFactory.createSocket();
        try {
            if (_socket instanceof SSLSocket) {
                // Verify that the server certificate matches the host name.
                SSLParameters sslParameters = ((SSLSocket) _socket).getSSLParameters();
                // Without an endpoint identification algorithm, JSSE accepts any trusted
                // certificate regardless of the host name it names.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) _socket).setSSLParameters(sslParameters);
            }
            // From the JavaDoc for java.net.Socket:
            // A timeout of zero is interpreted as an infinite timeout. The connection will then block until established or an error occurs.
            _socket.setSoTimeout(connectionConfig.getSocketReadTimeoutMS());
            _socket.setKeepAlive(true);
            
            // The connect timeout bounds only connection setup; after connecting, each blocking
            // read is bounded by the read timeout set above.
            _socket.connect(new InetSocketAddress(connectionConfig.getServerHost(), connectionConfig.getServerPort()), connectionConfig.getSocketConnectTimeoutMS());
            if (_socket instanceof SSLSocket) {
                // Explicitly negotiate the SSL connection.
                ((SSLSocket) _socket).startHandshake();
            }
            
            _reader = new InputStreamReader(_socket.getInputStream(), Charset.forName("UTF-8"));
            _writer = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream(), Charset.forName("UTF-8")));
        } catch (IOException | RuntimeException e) {
            // Any failure after the socket was created, including during the handshake, quietly
            // closes it before the original exception is rethrown.
            biz.brarorex.pcng.util.io.IOUtils.closeQuietly(_socket);
            throw e;
        }
        
    }
    
    /**
     * Sends a BalanceInquiry with no currency or order id and -1 as the amount, stamped with the
     * current time.
     */
    public synchronized BalanceResponse getBalance(
            String provider,
            String cardOrId,
            RequestMessage.CardOrIdType cardOrIdType,
            String location,
            String codeMap,
            int sequenceNumber,
            String operator
            )
        throws IOException, ProtocolException{

        RequestMessage.TransactionType transactionType = RequestMessage.TransactionType.BalanceInquiry;
        RequestMessage req = new RequestMessage(
                _connectionConfig.getServerType(),
                transactionType,
                provider,
                cardOrId,
                cardOrIdType,
                location,
                codeMap,
                sequenceNumber,
                null, // currency
                -1, // amountCents
                null, // orderId
                new Date(),
                null, // originalMessageId
                operator);
        ResponseMessage res = sendAndReceive(req);
        
        Integer balanceCents = res.getNewBalanceCents();
        // Cents become dollars by dividing by 100.0, e.g. 1234 gives 12.34; an absent value is
        // reported as -1.
        double balanceDollars = balanceCents == null ? -1 : balanceCents.intValue() / 100.0;
        Integer availableCreditCents = res.getNewAvailableCreditCents();
        double availableCreditDollars = availableCreditCents == null ? -1 : availableCreditCents.intValue() / 100.0;
        
        boolean success;
        String status;
        
        // Denied and SystemError both map to ERROR; any other status, such as
        // PartialAmountApproved, throws IllegalStateException.
        switch (res.getStatus()) {
        case Approved:
            success = true;
            status = "SUCCESS";
            break;
        case Denied:
        case SystemError:
            success = false;
            status = "ERROR";
            break;
        default:
            throw new IllegalStateException("Unexpected response status: " + res.getStatus());
        }
        
        return new BalanceResponse(
                success,
                status,
                res.getStatusMessage(),
                res.getPatron(),
                res.getTransactionId(),
                balanceDollars,
                availableCreditDollars);
        
    }
    
    /**
     * Sends a Sale and, only when it is Approved, a Commit. The Commit reuses the sale's sequence
     * number and names the sale's transaction id as originalMessageId.
     */
    @SuppressWarnings("null")
    public synchronized DebitResponse performDebit(
            String provider,
            String cardOrId,
            RequestMessage.CardOrIdType cardOrIdType,
            String location,
            String codeMap,
            int sequenceNumber,
            @Nullable String currency,
            int amountCents,
            String orderId,
            @Nullable String operator
            )
        throws IOException, ProtocolException{

        RequestMessage req = new RequestMessage(
                _connectionConfig.getServerType(),
                RequestMessage.TransactionType.Sale,
                provider,
                cardOrId,
                cardOrIdType,
                location,
                codeMap,
                sequenceNumber,
                currency,
                amountCents,
                orderId,
                new Date(),
                null, // originalMessageId
                operator);

        ResponseMessage res = sendAndReceive(req);
        // E.g. amountCents 250 gives 2.5; this amount is reported only for an Approved sale, while
        // the other outcomes report 0.
        double amountDollars = amountCents / 100.0;
        
        String msg = "Order " + orderId + " status: " + res.getStatus();

        // At debug level the full response text goes to both the logger and the event log.
        if (logger.isDebugEnabled()) {
            String debugMsg = msg + " " + res;
            logger.debug(debugMsg);
            getEventLog().logEvent(debugMsg);
        } else {
            logger.info(msg);
            getEventLog().logEvent(msg);
        }
        
        // If debit is successful - instruct CBORD to commit the transaction.
        if (res.getStatus() == ResponseMessage.Status.Approved) {
            
            String msg1 = "Order " + orderId + ": committing...";
            logger.debug(msg1);
            getEventLog().logEvent(msg1);
            
            RequestMessage commitReq = new RequestMessage(
                    _connectionConfig.getServerType(),
                    RequestMessage.TransactionType.Commit,
                    provider,
                    null, // cardOrId
                    null, // cardOrIdType
                    null, // location
                    null, // codeMap
                    sequenceNumber,
                    null, // currency
                    null, // amountCents
                    null, // orderId
                    null, // dateTime
                    res.getTransactionId(),
                    operator);
            
            // The commit is written with send, not sendAndReceive, so no reply to it is read in
            // this method. Only a write failure is detected; it is logged and rethrown, and no
            // DebitResponse is built.
            try {
                send(commitReq.toXML());
            } catch (IOException ioe) {
                String msg2 = "Order " + orderId + ": commit failed! Transaction will be rolled back.";
                logger.error(msg2);
                getEventLog().logEvent("ERROR: " + msg2);
                throw ioe;
            }
            
            String msg2 = "Order " + orderId + ": commit succeeded.";
            logger.debug(msg2);
            getEventLog().logEvent(msg2);
            
        }
        
        // Mapping happens after the commit step, so Approved is returned only once the commit was
        // written.
        switch (res.getStatus()) {
        case Approved:
            return new DebitResponse(
                    true,
                    "SUCCESS",
                    res.getStatusMessage(),
                    res.getReceipt(),
                    res.getPatron(),
                    res.getTransactionId(),
                    amountDollars);
        case Denied:
        case PartialAmountApproved:
            // These can both be treated as 'NO_CREDIT' responses.
            return new DebitResponse(
                    false,
                    "NO_CREDIT",
                    res.getStatusMessage(),
                    res.getReceipt(),
                    res.getPatron(),
                    res.getTransactionId(),
                    0);
        case SystemError:
            return new DebitResponse(
                    false,
                    "ERROR",
                    res.getStatusMessage(),
                    res.getReceipt(),
                    res.getPatron(),
                    res.getTransactionId(),
                    0);
        default:
            throw new IllegalStateException("Unexpected response status: " + res.getStatus());
        }
        
    }
    
    /**
     * A SocketTimeoutException from a read bounded by the socket read timeout becomes a plain
     * IOException. A reply whose sequence number differs from the request's is logged and rejected
     * with ProtocolException, so a reply left over from another exchange is not taken as this
     * one's.
     */
    private synchronized ResponseMessage sendAndReceive(RequestMessage requestMessage)
    throws IOException, ProtocolException {

        String responseXML;
        String requestXML = requestMessage.toXML();
        
        try {
            send(requestXML);
            responseXML = receive();
        } catch (SocketTimeoutException ste) {
            throw new IOException("Timed out reading response from CBORD.");
        }

        if (responseXML == null) {
            throw new IOException("Received empty response from CBORD.");
        }
        
        // A valid message always ends with this tag:
        if (!responseXML.endsWith("</Message>")) {
            throw new IOException("Received incomplete message from CBORD.");
        }

        ResponseMessage responseMessage = ResponseMessage.valueOf(responseXML);
        
        if (responseMessage.getSequenceNumber() != requestMessage.getSequenceNumber()) {
            String msg = "Out of order response. Request: " + requestMessage + ", response: " + responseMessage;
            logger.error(msg);
            getEventLog().logEvent("ERROR: " + msg);
            throw new ProtocolException("Out of order response");
        }

        return responseMessage;
        
    }
    
    private synchronized void send(String requestMessage)
    throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("> " + requestMessage);
        }
        
        // Flushing pushes the buffered request onto the socket; without it the request could sit
        // in the buffer while receive waits for a reply.
        IOUtils.write(requestMessage, _writer);
        _writer.flush();
        
    }
    
    /**
     * Reads one character at a time until the text ends with </Message>. The message timeout is
     * checked only before each read, so one read can overrun it by up to the socket read timeout,
     * or without limit if that is 0. E.g. with 5000 ms, a read starting at 4900 ms that returns at
     * 5200 ms still appends its character, and the next pass throws.
     */
    @CheckForNull
    private synchronized String receive()
    throws IOException {
        
        StringBuilder response = new StringBuilder();
        int i = -1;
        
        long startTime = System.currentTimeMillis();
        
        do {
            
            if (startTime + _connectionConfig.getMessageReceiveTimeoutMS() < System.currentTimeMillis()) {
                logger.warn("Timed out while reading a response from CBORD. Read so far: " + response.toString());
                throw new IOException("CBORD message receive timeout");
            }
            
            i = _reader.read();
            // End of stream before the closing tag means the server closed the socket; the partial
            // text is logged and discarded.
            if (i == -1) {
                logger.warn("CBORD closed connection before reading a full message. Read so far: " + response.toString());
                throw new IOException("CBORD connection closed while reading message");
            }
            response.append((char) i);
            
        } while (!response.toString().endsWith("</Message>"));
        
        if (logger.isDebugEnabled()) {
            logger.debug("< " + response.toString());
        }

        return response.toString();
        
    }

    /**
     * Closing the socket also closes the reader and writer, so a later exchange on this instance
     * fails.
     */
    public synchronized void close() {
        logger.debug("Closing connection to CBORD server.");
        biz.brarorex.pcng.util.io.IOUtils.closeQuietly(_socket);
    }

    private static EventLog getEventLog() {
        return EventLog.getInstance();
    }

}
