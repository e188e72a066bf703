/*
 * Drives an RFIdeas network card reader over the socket that ReaderHandler wraps. On connect it
 * sets the LED, drains pending output, asks the reader for its part identifier and builds a
 * display name from the reply. Afterwards card numbers come from the base handler, with reader
 * prompt text rejected, and login outcomes are shown by blinking the LED.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RFIdeasHandler extends ReaderHandler {
  private static final Logger logger = LoggerFactory.getLogger(RFIdeasHandler.class);
  private final String _name;

  public RFIdeasHandler(Socket socket) throws IOException {
    super(socket);

    // Sets the LED to the value every blink sequence ends on, then waits 250 ms so the reader's
    // reply can arrive and be drained before the part query.
    writeAndFlush("rfid:out.led=2\r");
    sleep(250);
    consumeWaitingInput(socket, getReader());

    logger.debug("Detecting RFIdeas reader type.");
    writeAndFlush("rfid:dev.part\r");

    String partStr = null;
    // The part reply has no terminator, so reads run under a short 250 ms timeout and the timeout
    // itself ends the reply; the earlier timeout is saved to restore afterwards.
    int timeoutBefore = socket.getSoTimeout();
    socket.setSoTimeout(250);
    CharArrayWriter w = new CharArrayWriter();
    
    try {
      int ch = -1;
      while ((ch = getReader().read()) >= 0) {
        w.write(ch);
      }
    } catch(SocketTimeoutException ste) {
      // partStr is set only when the timeout fires; if the stream ends first it stays null and the
      // name is plain "RFIdeas". A reply of "{X}" becomes "X", giving "RFIdeas (X)".
      partStr = w.toString().trim();
      if (partStr.startsWith("{") && partStr.endsWith("}")) {
        partStr = partStr.substring(1, partStr.length() - 1);
      }
    }
    socket.setSoTimeout(timeoutBefore);

    // Drains anything still waiting so it is not later read as card data.
    consumeWaitingInput(socket, getReader());
    _name = "RFIdeas" + (StringUtils.isBlank(partStr) ? "" : " (" + partStr + ")");
  }

  @Override
  public String getReaderName() {
    return _name;
  }

  @Override
  public void sendKeepAlive() throws IOException {
    // Send a newline as the keep-alive.
    writeAndFlush("\n");
  }

  @Override
  public String readCardNo() throws IOException {
    String r = super.readCardNo();
    
    // we handle RF IDeas commands "out.led=" and "dev.part" in the constructor
    if (r != null && r.startsWith("RF IDeas>")) {
      // A prompt here means reader output from a command reached the card read path, so the read
      // fails instead of returning it as a card number.
      throw new IOException("Unexpected card data read from reader.");
    }

    return r;
  }
  
  /**
   * Flashes blinkColor and then off, blinksCount times with blinkTime ms per half, and leaves the
   * LED at endColor; 5 blinks of 250 ms block the caller for about 2.5 s.
   */
  private void blinkLED(int blinksCount, long blinkTime, String blinkColor, String endColor) throws IOException {
    for(int i=0; i < blinksCount; ++i) {
      writeAndFlush("rfid:out.led=" + blinkColor + "\r");
      sleep(blinkTime);
      writeAndFlush("rfid:out.led=0\r");
      sleep(blinkTime);
    }
    
    writeAndFlush("rfid:out.led="+endColor+"\r");
  }

  @Override
  public void loginFailed() throws IOException {
    blinkLED(5, 250, "1", "2");
  }

  @Override
  public void loginNoJobsAvailable() throws IOException {
    blinkLED(5, 250, "3", "2");
  }

  @Override
  public void loginSuccess(int jobsReleased) throws IOException {
    blinkLED(5, 250, "2", "2");
  }
}
