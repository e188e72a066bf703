/*
 * Runs a thread that reads card numbers typed on a USB keyboard and passes each finished number to
 * a CardNoListener. Each outer pass lists the USB host devices, keeps the last one of kind 1, 4 or
 * 7, and either sleeps 3 seconds or opens a server socket for it and accepts one connection.
 * Reports are read as a 4-byte header followed by a body. A body without NUL characters is taken
 * as text that ends at a carriage return. Other bodies are handled key by key. interrupt() closes
 * the open connection so a blocked read ends, and the thread then leaves both loops.
 */
package biz.brarorex.hp;

import hp.laserjet.io.IoFactory;
import hp.laserjet.io.usbhost.USBDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Provides card number entry using a USB keyboard.
 * Responsible for constructing a card number from the raw
 * keyboard input, and then notifying listeners.
 */
public class KeyboardServiceListener extends Thread {
  private static final Logger logger = Logger.getLogger(KeyboardServiceListener.class);

  //reference to the CardNoListener so entered card numbers can be passed on
  final CardNoListener _cardNolistener;

  /**
   * The connection being read, set and cleared under this thread's monitor so interrupt() can
   * close it from another thread.
   */
  private Socket closeOnInterrupt;

  private static final char[] charArray = {};
  private static final char[] shiftCharArray = {};

  /**
   * Basic constructor.
   *
   * @param cardNoListener object to pass entered card number to
   */
  public KeyboardServiceListener(final CardNoListener cardNoListener) {
    super("keyboard service listener");

    this._cardNolistener = cardNoListener;
  }

  /**
   * Closing the socket first unblocks a pending read, which a plain thread interrupt would not do.
   */
  @Override
  public synchronized void interrupt() {
    if (closeOnInterrupt != null) {
      try {
        closeOnInterrupt.close();
      }
      catch (final IOException ex) {
        logger.error("error closing socket on interrupt", ex);
      }
    }

    super.interrupt();
  }

  public void run() {
    try {
      for (; !interrupted(); ) {
        try {
          USBDevice usbKeyboard = null;
          //Search for a USBDevice
          final Vector usbDeviceList = IoFactory.getUSBHostDevices();
          for (final Iterator usbItr = usbDeviceList.iterator(); usbItr.hasNext(); ) {
                                      final USBDevice device = (USBDevice)usbItr.next();

            logger.debug("USB device \"" + device.getProductDescription() + "\" [kind=" + device.getDeviceKind() + "]");

            // Every device is scanned, so with several matching devices the last one in the list
            // is used.
            switch (device.getDeviceKind()) {
            case 1:
            case 4:
            case 7:
              usbKeyboard = device;
              //Keep looking (and log other devices) but return a keyboard if there is one
              break;
            default:
              continue;
            }
          }

          if (usbKeyboard == null) {
            //try again in 3 seconds
            logger.debug("no usb keyboard found");
            Thread.sleep(3 * 1000);
          }
          else {
            logger.debug("opening server socket");

            final ServerSocket usbSocket = IoFactory.generateServerSocket(usbKeyboard);
            try {
              logger.debug("accepting socket connection");
              final Socket usbConnection = usbSocket.accept();

              try {
                // Publishing happens under the same lock as interrupt(), so interrupt() sees
                // either null or a connection that is still open.
                synchronized (this) {
                  closeOnInterrupt = usbConnection;
                }

                String cardNo = "";
                char potentialCharacter = 0; //char that might be added to end of cardNo, or might be released on key up

                logger.debug("opening input stream");
                final InputStream input = usbConnection.getInputStream();

                // Taken once per connection; card numbers completed within the first 500 ms after
                // it are treated as stale and dropped.
                final long startTime = System.currentTimeMillis();

                while (!interrupted()) {
                  final byte[] reportHeader = new byte[4];
                  input.read(reportHeader);
                  final long firstReportTime = System.currentTimeMillis();

                  // Header bytes 2 and 3 give the body length, low byte first; for example bytes
                  // 0x10 and 0x01 give 0x0110 = 272.
                  final short length = (short)((reportHeader[3] << 8) | (reportHeader[2] & 0xff));

                  final byte[] report = new byte[length];
                  input.read(report);

                  final String tmpAsciiReport = new String(report);
                  final boolean hasCR = tmpAsciiReport.indexOf('\r') >= 0;
                  // Anything after the first carriage return in the body is discarded.
                  final String asciiReport = hasCR
                      ? tmpAsciiReport.substring(0, tmpAsciiReport.indexOf('\r'))
                      : tmpAsciiReport;

                  // A body with no NUL is text: it is appended, and a carriage return delivers the
                  // number and starts a new one.
                  if (asciiReport.indexOf((char)0) < 0) {
                    cardNo += asciiReport;
                    if (hasCR) {
                      _cardNolistener.updateCardNo(cardNo);
                      cardNo = "";
                    }
                  } else if (report[2] == 0) {
                    // When byte 2 is zero, a pending character is appended; if none is pending,
                    // the number built so far is delivered and reset.
                    if (potentialCharacter != 0) {
                      cardNo += potentialCharacter;
                      logger.debug("char: " + potentialCharacter);
                      potentialCharacter = 0;
                    } else if (cardNo.length() > 0) {
                      if (firstReportTime - startTime < 500) {
                        logger.debug("ignoring buffered card no: " + cardNo);
                      } else {
                        _cardNolistener.updateCardNo(cardNo);
                      }
                      cardNo = "";
                    }
                  } else if (potentialCharacter != 0) {
                    // Another key arriving while a character is still pending discards the partial
                    // number.
                    cardNo = "";
                  } else if (report[2] < charArray.length) {
                    // Bit 0x2 of byte 0 selects shiftCharArray instead of charArray for the key
                    // code in byte 2.
                    potentialCharacter = (report[0] & 0x2) == 0
                        ? charArray[report[2]]
                        : shiftCharArray[report[2]];
                  }

                  String reportLog = "";
                  for (int i = 0; i < report.length; i++) {
                    reportLog += Integer.toString(report[i], 16) + " ";
                  }

                  logger.debug("report [" + length + " bytes]: " + reportLog);
                } //end of while loop

                logger.debug("thread interrupted -- pt1");
                // interrupted() cleared the flag when the while loop ended, so it is set again for
                // the outer loop's check to see.
                Thread.currentThread().interrupt();
              }
              finally {
                synchronized (this) {
                  closeOnInterrupt = null;
                  logger.debug("closing usb connection");
                  usbConnection.close();
                }
              }
            }
            finally {
              logger.debug("closing usb socket");
              usbSocket.close();
              logger.debug("usb socket closed");
            }
          }
        }
        catch (final IOException ex) {
          logger.error(ex, ex);
        }

        logger.debug("thread interrupted -- pt2");
      }
    }
    catch (final InterruptedException ex) {
      logger.debug(ex);
    }
    catch (final Throwable ex) {
      logger.error(ex, ex);
    }
  }
}
