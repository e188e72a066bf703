package biz.brarorex.pcng.ext.paymentgateway.heartland;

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
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates a connection to HPS Heartland (payment processor).
 *
 */
class HeartlandConnection
{
    private static final Log logger = LogFactory.getLog(HeartlandConnection.class);

    /**
     * Each instance owns a single socket. All traffic goes through synchronized methods, so one
     * request and its response are never interleaved with another's.
     */
    private final HeartlandConnectionConfig _connectionConfig;
    private final Socket _socket;
    private final Reader _reader;
    private final Writer _writer;

    public HeartlandConnection(
            HeartlandConnectionConfig connectionConfig) throws IOException
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("Opening connection to Heartland server using: " + connectionConfig);
        }
        _connectionConfig = connectionConfig;

        SocketFactory socketFactory;
        if (connectionConfig.isSsl())
        {
            socketFactory = SSLSocketFactory.getDefault();
        }
        else
        {
            socketFactory = SocketFactory.getDefault();
        }

        _socket = socketFactory.createSocket();
        // The read timeout bounds each single read() call. receive() separately enforces an
        // overall deadline for the whole message.
        _socket.setSoTimeout(connectionConfig.getSocketReadTimeoutMS()); // timeout for read operations
        _socket.setKeepAlive(true);
        // The connect timeout applies only to establishing the TCP connection.
        _socket.connect(new InetSocketAddress(connectionConfig.getServerHost(), connectionConfig.getServerPort()), connectionConfig.getSocketConnectTimeoutMS());
        // The handshake is forced here so that TLS failures surface from the constructor rather
        // than on the first send.
        if (_socket instanceof SSLSocket)
        {
            SSLParameters sslParams = ((SSLSocket)_socket).getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket)_socket).setSSLParameters(sslParams);
            ((SSLSocket)_socket).startHandshake(); //ensure that connection errors are caught
        }
        // The reader is unbuffered, so each read() in receive() fetches one character.
        _reader = new InputStreamReader(_socket.getInputStream(), Charset.forName("UTF-8"));
        // The writer is buffered, so send() must flush after every message.
        _writer =
                new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream(),
                        Charset.forName("UTF-8")));
    }

    /**
     * Checks the balance of a debit account and returns a result that indicates the status of the
     * balance checking, along with the balance.
     *
     * @param account The account to check.
     * @param pin Account PIN.
     * @param terminalId terminal device ID.
     * @param dsn terminal device serial number, should be sequentially increasing with each transaction.
     * @return Result of the balance request.
     * @throws IOException On problem with connection or communication with HPS Heartland.
     * @throws ProtocolException Received response not in expected format.
     */
    public synchronized TransactionResponse getBalance(
            HeartlandAccount account,
            String pin,
            int terminalId,
            int dsn) throws IOException, ProtocolException
    {

        // A balance query sends fixed zero values for the amount and other fields. Only the
        // account, PIN, terminal and DSN vary.
        RequestMessage.TransactionType transactionType = RequestMessage.TransactionType.BalanceQuery;
        Date transmissionDate = new Date();
        boolean doBufferedTransactions = false;
        int amountInCents = 0;
        int units = 0;
        int billType = 0;
        int specialFieldQueryNumber = 0;
        boolean unitMode = false;
        RequestMessage req =
                new RequestMessage(
                        account,
                        transactionType,
                        pin,
                        transmissionDate,
                        doBufferedTransactions,
                        amountInCents,
                        units,
                        terminalId,
                        billType,
                        specialFieldQueryNumber,
                        dsn,
                        unitMode);
        final ResponseMessage res = sendAndReceive(req);

        Integer balanceCents = res.getBalance();
        // The balance in cents is converted to dollars, e.g. 1234 becomes 12.34. A missing balance
        // becomes -1.00.
        double balanceDollars = balanceCents == null ? -1.00d : ((double)balanceCents / 100.0d);

        return
                new TransactionResponse(res.isSuccess(), res.getStatus(), res.getMessage(),
                        balanceDollars);
    }

    /**
     * Performs a debit with the supplied account and amount and returns the result and new balance.
     *
     * @param account The account to debit.
     * @param amountInCents The amount to debit in cents.
     * @param pin The pin.
     * @param terminalId terminal device ID.
     * @param dsn terminal device serial number, should be sequentially increasing with each transaction.
     * @return The result of debit action.
     * @throws java.io.IOException On problem with connection or communication with HPS Heartland.
     * @throws biz.brarorex.pcng.ext.paymentgateway.heartland.ProtocolException Received response not in expected format.
     */
    public synchronized TransactionResponse performDebit(HeartlandAccount account, int amountInCents,
            String pin, int terminalId, int dsn, String orderId) throws IOException, ProtocolException
    {
        RequestMessage.TransactionType transactionType = RequestMessage.TransactionType.RegularVend;
        Date transmissionDate = new Date();
        boolean doBufferedTransactions = false;
        int units = 0;
        int billType = 0;
        int specialFieldQueryNumber = 0;
        boolean unitMode = false;
        RequestMessage req =
                new RequestMessage(
                        account,
                        transactionType,
                        pin,
                        transmissionDate,
                        doBufferedTransactions,
                        amountInCents,
                        units,
                        terminalId,
                        billType,
                        specialFieldQueryNumber,
                        dsn,
                        unitMode);
        final ResponseMessage res = sendAndReceive(req);

        Integer balanceCents = res.getBalance();
        double balanceDollars = balanceCents == null ? -1.00d : ((double)balanceCents / 100.0d);
        // The order id appears only in the log text and is not sent to Heartland.
        String msg = "Order " + orderId + " status: " + res.getStatus();
        try
        {
            // At debug level the whole response is logged; otherwise only the status is.
            if (logger.isDebugEnabled())
            {
                String debugMsg = msg + " " + res;
                logger.debug(debugMsg);
                getEventLog().logEvent(debugMsg);
            }
            else
            {
                logger.info(msg);
                getEventLog().logEvent(msg);
            }
        }
        catch (Exception e)
        {
            //use a noisy catch so a payment result that could not be written to the event log
            //is still recorded in the application log.
            logger.error("Unable to write to payment gateway event log: " + e.getMessage());
            logger.error("Missed msg: " + msg);
        }

        return
                new TransactionResponse(res.isSuccess(), res.getStatus(), res.getMessage(),
                        balanceDollars);
    }

    private synchronized ResponseMessage sendAndReceive(RequestMessage requestMessage)
            throws IOException, ProtocolException
    {
        String request = requestMessage.toMessage();

        String response;
        try
        {
            send(request);
            response = receive();
        }
        catch (SocketTimeoutException ste)
        {
            throw new IOException("Timed out reading transaction response from Heartland.");
        }

        if (response == null)
        {
            throw new IOException("Received empty transaction response from Heartland.");
        }

        ResponseMessage responseMessage;
        responseMessage = ResponseMessage.valueOf(response);

        return responseMessage;
    }

    /**
     * Retrieves the current terminal device serial number.
     * 
     * @param terminalAddress terminal device address
     * @return current terminal DSN, or 1 if not known.
     * @throws IOException On problem with connection or communication with HPS Heartland.
     * @throws ProtocolException Received response not in expected format.
     */
    public synchronized int getCurrentDSN(int terminalAddress) throws IOException, ProtocolException
    {
        DSNMessage dsnMessage = new DSNMessage(terminalAddress);
        String request = dsnMessage.toMessage();

        String response;
        try
        {
            send(request);
            response = receive();
        }
        catch (SocketTimeoutException ste)
        {
            throw new IOException("Timed out reading DSN response from Heartland.");
        }

        if (response == null)
        {
            throw new IOException("Received empty DSN response from Heartland.");
        }

        DSNResponse dsnResponse = DSNResponse.valueOf(response);
        // Any unsuccessful DSN reply restarts the sequence at 1 instead of failing.
        if (!dsnResponse.isSuccess())
        {
            logger.debug("Failed to get current DSN and so start from 1");
            return 1;
        }

        return dsnResponse.getDSN();
    }

    private synchronized void send(String requestMessage) throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("> " + requestMessage);
        }
        IOUtils.write(requestMessage, _writer);
        _writer.flush();
    }

    @CheckForNull
    private synchronized String receive() throws IOException
    {
        // A message is everything up to and including the ASCII ETX character (0x03), followed by
        // one LRC character.
        final StringBuilder response = new StringBuilder();

        int i = -1;
        final long startTime = System.currentTimeMillis();

        do
        {
            // The deadline is checked only between reads. A blocked read can therefore overrun it
            // by up to the socket read timeout.
            if (startTime + _connectionConfig.getMessageReceiveTimeoutMS() <
                    System.currentTimeMillis())
            {
                logger.warn("Timed out while reading a response from Heartland. Read so far: "
                        + response.toString());
                throw new IOException("Heartland message receive timeout");
            }

            i = _reader.read();
            if (i == -1)
            {
                logger.warn("Heartland closed connection before reading a full message. Read so far: "
                        + response.toString());
                throw new IOException("Heartland connection closed while reading message");
            }
            // read() returns 0 to 65535 once -1 is excluded, so this cast keeps the full
            // character.
            response.append((char)i);
        }
        while (i != 0x03);

        // Read and validate checksum

        char lrc = RequestMessage.calculateLRC(response.toString().getBytes());

        // The LRC is computed over the collected message including the ETX terminator. The next
        // character must equal it.
        i = _reader.read();
        if (i == -1)
        {
            logger.warn("Heartland closed connection before reading LRC. Read so far: "
                    + response.toString());
            throw new IOException("Heartland connection close while reading LRC");
        }

        if (i != lrc)
        {
            logger.warn("Heartland message received with LRC mismatch. Expected LRC: " + lrc + " Got LRC: " + i);
            throw new IOException("Heartland message received with LRC mismatch");
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("< " + response.toString());
        }
        return response.toString();
    }

    /**
     * Closing the socket also closes its streams, so the instance cannot be used after this.
     */
    public synchronized void close()
    {
        logger.debug("Closing connection to Heartland server.");
        biz.brarorex.pcng.util.io.IOUtils.closeQuietly(_socket);
    }

    private static EventLog getEventLog()
    {
        return EventLog.getInstance();
    }

}
