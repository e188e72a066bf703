/*
 * Treats each raw report as key codes, maps them to characters through KeyBoard and, once the end
 * code arrives, delivers the collected decimal number as upper-case hex text. The constructor
 * registers one internal listener on the base class. Text accumulates in str_data across reports
 * until an end code is seen and is then handed to the listeners kept in this class. addListener,
 * removeListener and clearListeners maintain that list under a lock on it, and disconnect events
 * are relayed to those listeners unchanged.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

public class InterflexReader extends AbstractCardReader {
    private static final Logger logger = Logger.getLogger(InterflexReader.class);
    private Vector listener = null;
    /**
     * Characters decoded so far for the card being read; it can span several reports until the end
     * code or clearPartialCardData.
     */
    private StringBuffer str_data = null;
    /**
     * Lookup from a two-digit hex code plus a shift flag to the text appended for it.
     */
    private KeyBoard keyboard = null;

    public InterflexReader() throws UsbException {
        super();
        logger.debug("Constructor InterflexReader");

        listener = new Vector();
        str_data = new StringBuffer();
        keyboard = new KeyBoard();

        super.addListener(
                new CardListener() {
                    public void readByte(byte[] data) {
                        // endflag marks that the end code was seen. shiftOption applies only to
                        // the single code that follows a shift code.
                        boolean endflag = false;
                        boolean badflag = false;		// never set
                        boolean shiftOption = false;	// shift option

                        //	get data
                        for (int i = 0; i < data.length; i++) {
                            // Processing stops at the end code, and anything after it in the same
                            // report is dropped.
                            if (UsbUtil.toHexString(data[i]).equals("2b"))	// end of data
                            {
                                endflag = true;
                            }
                            if (endflag)
                                break;

                            // Zero bytes are padding and do not clear a pending shift.
                            if (UsbUtil.toHexString(data[i]).equals("00"))	// blank
                                continue;

                            // The shift code itself appends nothing; it makes the next non-padding
                            // code look up its shifted value.
                            if (UsbUtil.toHexString(data[i]).equals("02")) {
                                shiftOption = true;
                                continue;
                            }

                            String value;
                            if (shiftOption)
                                value = keyboard.getData(UsbUtil.toHexString(data[i]), true);
                            else
                                value = keyboard.getData(UsbUtil.toHexString(data[i]), false);

                            str_data.append(value);

                            // Reset after every appended character, so a shift never carries past
                            // one code.
                            shiftOption = false;
                        }

                        if (!badflag) {
                            // Without the end code nothing is sent, and the digits wait in
                            // str_data for the next report.
                            if (endflag) {
                                // send data to listener
                                synchronized (listener) {
                                    // code is read once, so replacing str_data inside the loop
                                    // does not change what later listeners receive.
                                    String code = str_data.toString();
                                    for (int i = 0; i < listener.size(); i++) {
                                        if (listener.get(i) instanceof CardListener) {
                                            CardListener lis = (CardListener) listener.get(i);

                                            // code must parse as a decimal long. Otherwise a
                                            // NumberFormatException leaves readByte, and the base
                                            // reader thread handles it as a failure. Example:
                                            // "255" becomes "ff", which is sent as the bytes of
                                            // "FF".
                                            Long num = new Long(code);
                                            String hexnum = Long.toHexString(num);
                                            byte[] b = hexnum.toUpperCase().getBytes();
                                            str_data = new StringBuffer();
                                            lis.readByte(b);
                                            // Delay after notifying the listener
                                            try {
                                                // This one-second wait runs for each listener while
                                                // the list lock is held. It delays add and remove
                                                // calls and the reader thread's next report.
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                Thread.currentThread().interrupt();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    public void disconnect() {
                        synchronized (listener) {
                            for (int i = 0; i < listener.size(); i++) {
                                if (listener.get(i) instanceof CardListener) {
                                    CardListener lis = (CardListener) listener.get(i);

                                    //	disconnect
                                    lis.disconnect();
                                }
                            }
                        }
                    }
                }
        );
    }

    public void addListener(CardListener lis) {
        synchronized (listener) {
            listener.add(lis);
        }
    }

    public void removeListener(CardListener lis) {

        synchronized (listener) {
            for (int i = 0; i < listener.size(); i++) {
                CardListener cl = (CardListener) listener.get(i);
                if (cl == lis) {
                    listener.remove(i);
                    break;
                }
            }
        }
    }

    public void clearListeners() {
        synchronized (listener) {
            listener.clear();
        }
    }

    /**
     * Drops digits gathered before an end code, so the next card does not append to them.
     */
    public void clearPartialCardData() {
        if (str_data != null && str_data.length() > 0) {
            logger.debug("Clearing partial card data: " + str_data
                    + " for: " + this);
            str_data.setLength(0); // Remove all bytes
        }
    }
}
