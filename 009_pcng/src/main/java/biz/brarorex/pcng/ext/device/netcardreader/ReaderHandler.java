/*
 * Talks to a network card reader over a socket in US-ASCII text, acting both as the generic
 * handler and as the factory that picks a specialised one. detectReaderType sends each
 * reader-specific probe in turn and constructs the handler that matches. The returned handler
 * reads one card number per line and can send keep-alives and login-outcome signals, which do
 * nothing here. The socket read timeout is shared state: every probe and drain changes it, and
 * consumeWaitingInput restores what it found, so the timeout a handler inherits depends on which
 * probe ran last.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReaderHandler
{
    private static final Log logger = LogFactory.getLog(ReaderHandler.class);
    
    private final Socket _socket;
    /**
     * The reader and writer wrap the socket streams once; subclasses go through getReader and
     * writeAndFlush so their reads see whatever this reader has already buffered.
     */
    private final BufferedReader _reader;
    private final Writer _writer;

    public ReaderHandler(Socket socket) throws IOException
    {
        _socket = socket;
        _reader =  new BufferedReader(new InputStreamReader(
                                    socket.getInputStream(), Charsets.US_ASCII));
        _writer = new OutputStreamWriter(socket.getOutputStream(),
                                                            Charsets.US_ASCII);
    } // ctor
    
    public String getReaderName()
    {
        return "Generic Card Reader";
    } // getReaderName

    /**
     * Blocks in readLine until a full line arrives or the socket timeout expires; a
     * SocketTimeoutException reaches the caller unchanged, which lets it tell "no card yet" from a
     * closed connection.
     */
    public String readCardNo() throws IOException
    {
        String r = getReader().readLine();
        
        if (r == null)
        {
            // Presumed EOF.
            throw new IOException("Card reader has disconnected the connection.");
        }
        
        return r;
    } // readCardNo

    public void sendKeepAlive() throws IOException
    {
        writeAndFlush("\r");
    } // sendKeepAlive

    public void loginSuccess(int jobsReleased) throws IOException
    {
        // Do nothing
    } // loginSuccess

    public void loginFailed() throws IOException
    {
        // Do nothing
    } // loginFailed

    public void loginNoJobsAvailable() throws IOException
    {
        // Do nothing
    } // loginNoJobsAvailable
    
    @Override
    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this).append("name",
                                                        getReaderName()).toString();
    } // toString
    
    /**
     * Returns early if interrupted and ignores the interruption.
     */
    protected static void sleep(long timeMillis)
    {
        try
        {
            Thread.sleep(timeMillis);
        }
        catch (InterruptedException ie) { }
    } // sleep
    
    protected void writeAndFlush(String s) throws IOException
    {
        _writer.write(s);
        _writer.flush();
    } // writeAndFlush
    
    protected Socket getSocket()
    {
        return _socket;
    } // getSocket
    
    public BufferedReader getReader()
    {
        return _reader;
    } // getReader
    
    public Writer getWriter()
    {
        return _writer;
    } // getWriter
    
    /**
     * Factory
     */
    public static ReaderHandler detectReaderType(Socket socket) throws IOException
    {
        // This 5000 ms timeout lasts only until the first probe replaces it; the returned
        // handler's socket keeps the 3000 or 1000 ms value the last probe set.
        socket.setSoTimeout(5000);
        // These wrap the same streams as the handler created below, which builds its own reader,
        // so the final drain uses this reader to discard anything still held in its buffer.
        BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), Charsets.US_ASCII));
        BufferedReader r = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), Charsets.US_ASCII));

        // Waiting and draining first keeps any output sent on connect from being read as a probe
        // reply.
        sleep(500);
        consumeWaitingInput(socket, r);
        logger.debug("Detect network reader type.");

        ReaderHandler handler;
        
        // Order matters: a matching first probe turns echo and prompt off, and the second probe
        // runs only when the first saw no recognised answer.
        if (tryDetectRFIDeas(socket, r, w))
        {
            handler = new RFIdeasHandler(socket);
        }
        else if (tryDetectCustomElatec(socket, r, w))
        {
            handler = new ElatecTWNWithCustomScriptHandler(socket);
        }
        else
            handler = new ReaderHandler(socket);

        consumeWaitingInput(socket, r);
        
        if (logger.isDebugEnabled())
            logger.debug("Using handler: " + handler);

        return handler;
    } // detectReaderType
    
    private static boolean tryDetectCustomElatec(Socket socket, BufferedReader r,
                                            BufferedWriter w) throws IOException
    {
        consumeWaitingInput(socket, r);
        // Try to detect Elatec reader.
        socket.setSoTimeout(3000);

        logger.debug("Try detecting Elatec reader with custom script.");
        w.write("v\r");
        w.flush();

        boolean isCustomElatec = false;

        try
        {
            // Any unmatched line drops the wait to 1000 ms, so a reader that keeps talking without
            // sending the expected prefix is given up on after one second of silence instead of
            // three.
            for (;;)
            {
                String result = r.readLine();
                if (result == null)
                    throw new IOException("Detected connection to card reader has closed.");

                if (logger.isDebugEnabled())
                    logger.debug("Custom Elatec reader probe returned: " + result);

                if (result.startsWith("PC-ELA."))
                {
                    isCustomElatec = true;
                    break;
                }
                // Set the timeout for consequent reads lower so we don't hang
                // the connection while attempting to detect.
                socket.setSoTimeout(1000);
            }
        }
        catch (SocketTimeoutException ste) { /* Ignore */ }

        consumeWaitingInput(socket, r);
        
        return isCustomElatec;
    } // tryDetectCustomElatec

    /**
     * A blank line plus a drain clears any partly typed command before the prompt query is sent.
     */
    private static boolean tryDetectRFIDeas(Socket socket, BufferedReader r,
                                            BufferedWriter w) throws IOException
    {
        consumeWaitingInput(socket, r);
        // Try to detect RFIdeas reader.
        socket.setSoTimeout(3000);

        logger.debug("Try detecting RFIdeas reader.");
        w.write("\r");
        w.flush();
        
        sleep(250);
        consumeWaitingInput(socket, r);

        logger.debug("Send: rfid:cmd.prompt?");
        w.write("rfid:cmd.prompt?\r");
        w.flush();

        boolean isRFIdeas = false;

        try
        {
            for (;;)
            {
                String result = r.readLine();
                if (result == null)
                    throw new IOException("Detected connection to card reader has closed.");

                if (logger.isDebugEnabled())
                    logger.debug("RFIDeas detection returned: " + result);

                // The reader's echo of the query is skipped without lowering the timeout.
                if (result.equals("rfid:cmd.prompt?"))
                    continue;
                
                // Either answer shows the query was understood; the value itself is not used.
                if (result.equals("{True}") || result.equals("{False}"))
                {
                    isRFIdeas = true;
                    break;
                }
                
                // Set the timeout for consequent reads lower so we don't hang
                // the connection while attempting to detect.
                socket.setSoTimeout(1000);
            }
        }
        catch (SocketTimeoutException ste)
        {
            // Returns without draining; the next probe drains before it sends anything.
            return false;
        }
        
        // Each command is preceded by a 250 ms wait and a drain, and one more drain follows the
        // last, so acknowledgements are cleared before the handler takes over the stream.
        if (isRFIdeas)
        {
            // Disable echo and prompt.
            sleep(250);
            consumeWaitingInput(socket, r);
            logger.debug("RFIdeas: Disable echo. Send: rfid:cmd.echo=False");
            w.write("rfid:cmd.echo=False\r");
            w.flush();
            
            sleep(250);
            consumeWaitingInput(socket, r);
            logger.debug("RFIdeas: Disable prompt. Send: rfid:cmd.prompt=False");
            w.write("rfid:cmd.prompt=False\r");
            w.flush();
            
            sleep(250);
            consumeWaitingInput(socket, r);
        }
        
        return isRFIdeas;
    } // tryDetectRFIDeas
    
    /**
     * Discards characters until 250 ms pass with nothing arriving, logging anything discarded,
     * then restores the caller's timeout. Characters already in r's buffer are consumed first. If
     * the stream ends instead, the loop stops without the timeout exception and the timeout is
     * still restored.
     */
    protected static void consumeWaitingInput(Socket socket,
            BufferedReader r) throws IOException
    {
        int beforeTimeout = socket.getSoTimeout();
        socket.setSoTimeout(250);
        CharArrayWriter caw = new CharArrayWriter();
        
        try
        {
            int ch;
            while ((ch = r.read()) >= 0)
                caw.write(ch);
        }
        catch (SocketTimeoutException ste)
        {
            if (logger.isDebugEnabled() && caw.size() > 0)
                logger.debug("Consumed: " + caw.toString());
        }
        
        socket.setSoTimeout(beforeTimeout);
    } // consumeWaitingInput

    /**
     * Runs detection three times on one socket, showing it can be repeated, then loops forever.
     * Each pass does one card read bounded by the timeout detection left, not the 10000 ms set
     * here, then plays the three login signals.
     */
    public static void main (String[] args) throws IOException, InterruptedException
    {
        Socket socket = new Socket("192.168.1.15", 10001);
        socket.setSoTimeout(10000);
        
        ReaderHandler handler = detectReaderType(socket);
        logger.info("Handler: " + handler);

        handler = detectReaderType(socket);
        logger.info("Handler: " + handler);
        
        handler = detectReaderType(socket);
        logger.info("Handler: " + handler);
        
        for (;;)
        {
            try
            {
                String cardNo = handler.readCardNo();
                logger.info("Card No: " + cardNo);
            }
            catch (SocketTimeoutException ste)
            {
                logger.info("No card no read within timeout.");
            }
            
            logger.info("Test login success");
            handler.loginSuccess(10);
            Thread.sleep(2000);

            logger.info("Test login success - no jobs");
            handler.loginNoJobsAvailable();
            Thread.sleep(2000);

            logger.info("Test login failure");
            handler.loginFailed();
            Thread.sleep(2000);
            
            // A hundred keep-alives 100 ms apart keep the link busy for about ten seconds before
            // the next card read.
            for (int i = 0; i < 100; i++)
                {
                    handler.sendKeepAlive();
                    Thread.sleep(100);
                }
        }
    } // main
} // ReaderHandler
