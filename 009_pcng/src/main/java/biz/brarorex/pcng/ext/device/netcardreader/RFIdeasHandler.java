/*
 * Drives a networked card reader that answers carriage-return-terminated text commands, built by
 * the detection factory after echo and prompt have been turned off. The constructor sets the LED,
 * drains pending output, asks for the part string and builds the display name from it. Card
 * numbers are still read line by line by the base class, with prompt lines rejected. Each login
 * outcome blinks the LED and then leaves it in state 2.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RFIdeasHandler extends ReaderHandler
{
    private static final Log logger = LogFactory.getLog(RFIdeasHandler.class);
    
    private final String _name;
    
    public RFIdeasHandler(Socket socket) throws IOException
    {
        super(socket);
        
        // Sets LED state 2, the state every blink sequence below ends in, then waits and drains so
        // this command's acknowledgement is not taken as the part reply.
        writeAndFlush("rfid:out.led=2\r");
        sleep(250);
        consumeWaitingInput(socket, getReader());
        
        logger.debug("Detecting RFIdeas reader type.");
        // Try to identify reader type.
        this.writeAndFlush("rfid:dev.part\r");

        // Stays null if the stream ends before any 250 ms silence; the name then falls back to the
        // bare prefix.
        String partStr = null;
        int timeoutBefore = socket.getSoTimeout();
        // The reply has no fixed terminator, so everything arriving before a 250 ms pause is the
        // answer; the timeout exception, not end of stream, is the normal exit.
        socket.setSoTimeout(250);
        CharArrayWriter w = new CharArrayWriter();
        
        try
        {
            int ch;
            while ((ch = getReader().read()) >= 0)
                w.write(ch);
        }
        catch (SocketTimeoutException ste)
        {
            partStr = w.toString().trim();
            // Example: a reply "{ABC}\r\n" trims to "{ABC}" and becomes "ABC", giving the name
            // "RFIdeas (ABC)".
            if (partStr.startsWith("{") && partStr.endsWith("}"))
                partStr = partStr.substring(1, partStr.length()-1);
        }
        
        // The caller's timeout is put back before draining, because consumeWaitingInput restores
        // whatever timeout it finds on entry.
        socket.setSoTimeout(timeoutBefore);
        consumeWaitingInput(socket, getReader());
        
        _name = "RFIdeas" + (StringUtils.isBlank(partStr) ? "" : " (" + partStr + ")");
    } // ctor
    
    @Override
    public String getReaderName()
    {
        return _name;
    } // getReaderName
    
    @Override
    public void sendKeepAlive() throws IOException
    {
        // Send a blank command line to keep the connection alive.
        writeAndFlush("\n");
    } // sendKeepAlive
    
    @Override
    public String readCardNo() throws IOException
    {
        String r = super.readCardNo();
        
        // A line starting with the reader's prompt text is not a card number, so it raises
        // IOException instead of being returned.
        if (r != null && r.startsWith("RF IDeas>"))
            throw new IOException("Unexpected card data read from reader.");
        
        return r;
    } // readCardNo
    
    /**
     * Each cycle holds blinkColor and then state 0 for blinkTime each, so the call blocks for 2 ×
     * blinksCount × blinkTime ms: 5 cycles at 250 ms take 2500 ms before endColor is set.
     */
    private void blinkLED(int blinksCount, long blinkTime,
                    String blinkColor, String endColor) throws IOException
    {
        for (int i = 0; i < blinksCount; i++)
        {
            writeAndFlush("rfid:out.led=" + blinkColor + "\r");
            sleep(blinkTime);
            writeAndFlush("rfid:out.led=0\r");
            sleep(blinkTime);
        }
        
        writeAndFlush("rfid:out.led=" + endColor + "\r");
    } // blinkLED
    
    @Override
    public void loginFailed() throws IOException
    {
        blinkLED(5, 250, "1", "2");
    } // loginFailed
    
    @Override
    public void loginNoJobsAvailable() throws IOException
    {
        blinkLED(5, 250, "3", "2");
    } // loginNoJobsAvailable
    
    @Override
    public void loginSuccess(int jobsReleased) throws IOException
    {
        blinkLED(5, 250, "2", "2");
    } // loginSuccess
    
} // RFIdeasHandler
