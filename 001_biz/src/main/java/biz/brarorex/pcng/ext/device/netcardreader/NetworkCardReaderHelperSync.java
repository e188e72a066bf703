package biz.brarorex.pcng.ext.device.netcardreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous networked card reader helper.  Connects to the card reader on construction;
 * {@link #readCardNo()} then waits until a card is presented.
 */
public class NetworkCardReaderHelperSync {

  private static final Logger logger =
      LoggerFactory.getLogger(NetworkCardReaderHelperSync.class);

  /**
   * Used both as the connect timeout and as the timeout for each read.
   */
  private final int DEFAULT_TIMEOUT = 10000;
  private Socket _socket;
  private final ReaderHandler _handler;

  public NetworkCardReaderHelperSync(String host, int port) throws IOException {
    boolean connected = false;

    try {
      _socket = new Socket();

      _socket.connect(new InetSocketAddress(host, port), DEFAULT_TIMEOUT);
      InputStream is = _socket.getInputStream();

      // Clear the input buffer if reader sends greeting
      while (is.available() > 0) {
        // available() only counts bytes already received, so a greeting that arrives later is not
        // cleared here.
        is.read();
      }

      // From here on, reads time out after 10 s instead of blocking forever. This lets readCardNo
      // send keep-alives; reader detection also runs under this timeout.
      _socket.setSoTimeout(DEFAULT_TIMEOUT);

      _handler = ReaderHandler.detectReaderType(_socket);

      connected = true;
    } finally {
      // On any failure in the constructor, the socket is closed before the exception propagates.
      if (!connected && _socket != null) {
        try {
          _socket.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  public String getReaderName() {
    return _handler.getReaderName();
  }

  ReaderHandler getHandler() {
    return _handler;
  }

  public void close() {
    if (_socket != null) {
      try {
        _socket.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  public String readCardNo() throws IOException {
    String cardNo;
    long lastCommunicationTime = System.currentTimeMillis();

    while (true) {
      // Check and send keep alive if required
      if (System.currentTimeMillis() - lastCommunicationTime > 30000L) {
        logger.debug("Send keep alive");
        _handler.sendKeepAlive();
        lastCommunicationTime = System.currentTimeMillis();
      }

      try {
        // read the card ID
        if ((cardNo = _handler.readCardNo()) == null) {
          continue;
        }

        lastCommunicationTime = System.currentTimeMillis();

        if (logger.isDebugEnabled()) {
          logger.debug("Read: " + cardNo + " Len: " + cardNo.length() + " Hex: " + new String(
              Hex.encodeHex(cardNo.getBytes())));
        }

        // The trimmed value is returned, while the debug log above shows the untrimmed one.
        return cardNo.trim();
      } catch (SocketTimeoutException e) {
        // ignore this, just means we haven't received anything from the card reader
      }
    }
  }
}
