/*
 * Base for HID card readers that read raw reports from a USB interrupt-in pipe on a background
 * thread and hand them to CardListener objects. setDevice must come first: init claims interface 0
 * and opens the pipe, which startReader then reads in a loop until stopReader clears _reading.
 * Bytes read after a stop are parked in a file under the client home directory, and the next
 * reading thread prepends them if the file is under 5 seconds old. Subclasses supply listener
 * management and partial-data clearing. A failure in the read loop releases the interface and
 * sends disconnect to every listener.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.AtomicBoolean;
import biz.brarorex.ricohmfd.utils.IOUtils;
import biz.brarorex.ricohmfd.utils.USBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbPipe;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;
import jp.co.velralio.dsdk.usb.prox.CardReaderService;
import jp.co.velralio.dsdk.util.usb.JavaxUsbUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

abstract class AbstractCardReader implements CardReaderService {
    final static Logger logger = Logger.getLogger(AbstractCardReader.class);

    //---- Parameter for USB-reader -----
    public static final String BLANK = "00";
    public static final String RETURN = "28";
    public static final String KEYPAD_RETURN = "58";

    private UsbDevice device;
    UsbPipe pipe;
    private UsbInterface interf;
    /**
     * Listeners that receive raw report bytes; every access is synchronized on this Vector because
     * the reader thread iterates it.
     */
    final Vector lis;

    /**
     * Volatile so that stopReader, called on another thread, is seen by the reader thread's loop
     * condition.
     */
    volatile boolean _reading;
    /**
     * Cleared when parked last bytes could not be recovered, and set again only by readCompleted,
     * so the read in between can be recognised as invalid.
     */
    AtomicBoolean _isReadValid;
    /**
     * Size of each interrupt read, and also the cap on bytes taken back from a last-bytes file.
     */
    int buffer_size;
    private final byte SCHOMAKER_ENDPOINT_ADDR = (byte) 0x81;
    /**
     * Home directory from ClientConfig, where last-bytes files are written and searched for.
     */
    private String _home;

    //--------------------------------------

    public AbstractCardReader() {
        device = null;
        pipe = null;
        interf = null;
        lis = new Vector();

        _reading = false;
        _isReadValid = new AtomicBoolean(true);
        buffer_size = 1024;

        _home = ClientConfig.getInstance().getHomeDirectory();
    }

    public void setDevice(UsbDevice device) throws UsbException {
        this.device = device;
        init();            // UsbPipe取得
    }

    /**
     * Picks interface 0 of the active configuration and opens an interrupt-in pipe on it; that
     * pipe is what the reader thread reads from.
     */
    protected void init() throws UsbException {
        UsbEndpoint endptIn;

        //----------------------------------------
        //    UsbInterface取得
        //----------------------------------------

        logger.debug("init() ");
        UsbConfiguration config = device.getActiveUsbConfiguration();
        logger.debug("got USB configuration ");
        endptIn = null;
        UsbEndpoint ep = null;
        if (config != null) {
            interf = config.getUsbInterface((byte) 0);
        }
        logger.debug("got USB interface ");

        // Claim problems are only logged, so init carries on to endpoint lookup even when the
        // claim fails.
        try {
            if (!interf.isClaimed()) {
                interf.claim();
                logger.debug("interface is claimed ");
            }
        } catch (UsbClaimException e) {
            logger.error("UsbClaimException was caught, but continue processing.", e);
        } catch (UsbNotActiveException e) {
            logger.error("UsbNotActiveException was caught, but continue processing.", e);
        } catch (UsbDisconnectedException e) {
            logger.error("UsbDisconnectedException was caught, but continue processing.", e);
        }


        //------------------------------------------
        //    USB-Pipe取得
        //------------------------------------------

        List eps = interf.getUsbEndpoints();
        int t;
        boolean foundEp = false; //found the expected end point?
        logger.debug("got endpoints ");
        // First pass wants an interrupt IN endpoint whose address also equals
        // SCHOMAKER_ENDPOINT_ADDR. The second pass accepts the first interrupt IN endpoint at any
        // address.
        for (int j = 0; j < eps.size(); j++) {
            ep = (UsbEndpoint) eps.get(j);
            t = ep.getType();
            logger.debug("endpointaddress: " + ep.getUsbEndpointDescriptor().bEndpointAddress());
            if (t == UsbConst.ENDPOINT_TYPE_INTERRUPT
                    && ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN
                    && ep.getUsbEndpointDescriptor().bEndpointAddress() == SCHOMAKER_ENDPOINT_ADDR) {
                endptIn = ep;
                logger.debug("endpoint is selected ");
                foundEp = true;
                break;
            }
        }
        if (!foundEp) {
            logger.debug("Have NOT found endpoint with address 0x81 try next best");
            for (int j = 0; j < eps.size(); j++) {
                ep = (UsbEndpoint) eps.get(j);
                t = ep.getType();
                logger.debug("endpointaddress: " + ep.getUsbEndpointDescriptor().bEndpointAddress());
                if (t == UsbConst.ENDPOINT_TYPE_INTERRUPT
                        && ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN) {
                    endptIn = ep;
                    logger.debug("endpoint is selected");
                    foundEp = true;
                    break;
                }
            }
        }

        // Neither pass matched, so the device offers no interrupt IN endpoint and cannot be read.
        if (!foundEp) {
            throw new UsbException("Incompatible card reader - USB endpoint not found");
        }

        logger.debug("endpoint information = " + endptIn.getUsbEndpointDescriptor().toString().replace('\n', ','));
        pipe = endptIn.getUsbPipe();
        logger.debug("got pipe");
        // The pipe is opened only if needed, so a second init on the same device reuses an already
        // open pipe.
        if (!pipe.isOpen()) {
            pipe.open();
            logger.debug("open pipe");
        }
    }

    public void addListener(CardListener listener) {
        synchronized (lis) {
            lis.add(listener);
        }
    }

    public UsbDevice getDevice() {
        return device;
    }


    /**
     * Only clears the flag. The thread notices it after its current blocking syncSubmit returns,
     * and those bytes are then parked through writeLastBytes.
     */
    public void stopReader() {
        _reading = false;
    }

    public boolean isReading() {
        return _reading;
    }

    //
    //	call this when device is not attached anymore
    //
    public void releaseUsbInterface() throws UsbException {
        if (interf != null) {

            //---- release ----
            JavaxUsbUtil.reset(interf);

            //---- release ----
            pipe.close();
            interf.release();

        }
    }


    //--------------------------------------------------
    //
    //	start the read thread
    //
    //--------------------------------------------------

    public void startReader() {
        // Set before the thread starts, so isReading is true as soon as this returns. The thread
        // name includes the start time and also names this thread's last-bytes file.
        _reading = true;
        new Thread("card-reader-" + System.currentTimeMillis()) { //constructs a thread with the specified name
            public void run() {
                while (_reading) {
                    try {
                        // Read a card
                        byte[] temp = new byte[buffer_size];
                        // Blocks until the device delivers a report; len is the count actually
                        // transferred, so only that many bytes are kept.
                        int len = pipe.syncSubmit(temp);
                        byte[] buffer = new byte[len];
                        for (int i = 0; i < buffer.length; i++) { // Populate a semi-complete byte array.
                            buffer[i] = temp[i];
                        }

                        // A stop arrived while the read was blocked, so these bytes are saved for
                        // the next reader thread instead of being delivered.
                        if (!_reading) { // If reader is not reading anymore
                            writeLastBytes(buffer); // Save last bytes to file
                            // Will be aggregated in next read
                            break;
                        }
                        // The 250 ms pause gives a stopping thread time to write its file before
                        // this thread looks for it.
                        Thread.sleep(250); // Allow for Last Bytes to be written from other thread
                        if (_reading) { // Still reading? Check for partial bytes on file
                            try {
                                File file = getLastBytesFile();
                                if (file != null) {
                                    // Parked bytes go in front of the new ones. For a stale file
                                    // readLastBytes returns null, and ArrayUtils.addAll then
                                    // yields a copy of buffer alone. Example: parked {0x1e} and
                                    // new {0x1f} give {0x1e, 0x1f}.
                                    buffer = ArrayUtils.addAll(readLastBytes(file), buffer);
                                }
                            } catch (Exception e) {
                                logger.error("Failed to get last bytes", e);
                                // Finding several parked files, or any other failure here, marks
                                // the read invalid until readCompleted, but the buffer is still
                                // delivered.
                                _isReadValid.set(false); // Invalidate reading!
                                logger.debug("This is an invalid card read");
                            }
                        }

                        // Debug
                        for (int i = 0; i < buffer.length; i++) {
                            if (!UsbUtil.toHexString(buffer[i]).equals("00")) {
                                logger.debug(i + ": 0x" + UsbUtil.toHexString(buffer[i]));
                            }
                        }

                        // Get valid data
                        for (int i = 0; i < buffer.length; i++) {
                            if (buffer[i] != 0) {
                                // valid data is read
                                // Notify listener
                                synchronized (lis) {
                                    for (int j = 0; j < lis.size(); j++) {
                                        CardListener local_lis = (CardListener) lis.get(j);
                                        local_lis.readByte(buffer);
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        System.out.println("exception of send command " + e.getMessage());
                        e.printStackTrace();
                        try {
                            releaseUsbInterface();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        _reading = false;
                        synchronized (lis) {
                            for (int j = 0; j < lis.size(); j++) {
                                CardListener local_lis = (CardListener) lis.get(j);
                                local_lis.disconnect();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    public boolean isReadValid() {
        return _isReadValid.get();
    }

    /**
     * Resets validity to true, undoing the flag set when parked bytes could not be recovered.
     */
    public void readCompleted() {
        _isReadValid.set(true);
    }

    public String toString() {
        return getClass().getName() + '[' + USBUtils.toString(device) + ']';
    }

    final static private String LAST_BYTES_FILE_PREFIX = "card-bytes-";
    /**
     * Parked bytes older than this many milliseconds, counted from the file's modification time,
     * are ignored.
     */
    final static private long LAST_BYTES_MAX_AGE_MS = 5000;

    /**
     * Writes to card-bytes- followed by the current thread name in the home directory, overwriting
     * any file of that name. Write errors are only logged, and the bytes are then lost.
     */
    final void writeLastBytes(byte[] buffer) {
        FileOutputStream output = null;
        try {
            // Write to file
            String filename = LAST_BYTES_FILE_PREFIX
                    + Thread.currentThread().getName();
            output = new FileOutputStream(new File(_home, filename));
            output.write(buffer);
            logger.debug("last bytes written (" + buffer.length + "): "
                    + UsbUtil.toHexString("", buffer));
        } catch (IOException e) {
            logger.error("failed to write last bytes", e);
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Returns at most buffer_size bytes of the parked file, or null when it is older than
     * LAST_BYTES_MAX_AGE_MS or unreadable. Example: a file modified at 1000 ms is still used at
     * 6000 and rejected at 6001. The finally block deletes the file in every case, so parked bytes
     * are consumed at most once.
     */
    final byte[] readLastBytes(File file) {
        FileInputStream input = null;
        try {
            // Read from file
            if ((file.lastModified() + LAST_BYTES_MAX_AGE_MS)
                    < System.currentTimeMillis()) {
                logger.debug("last bytes too old");
                return null; // Too old
            } else { // Recent enough
                input = new FileInputStream(file);
                byte[] read = new byte[buffer_size]; //limit to 1 buffer value
                int numRead = input.read(read);
                byte[] buffer = ArrayUtils.subarray(read, 0, numRead); //read numRead bytes;
                logger.debug("last bytes read (" + buffer.length + "): "
                        + UsbUtil.toHexString("", buffer));
                return buffer;
            }
        } catch (IOException e) {
            logger.error("failed to read last bytes", e);
            return null; // Too bad
        } finally {
            IOUtils.closeQuietly(input);
            file.delete(); // Delete
        }
    }

    /**
     * Exactly one parked file is returned and none gives null. With several, all are deleted
     * before throwing, so the next read starts without parked bytes.
     */
    final File getLastBytesFile() throws Exception {
        File[] files = IOUtils.getFilesWithPrefix(_home, LAST_BYTES_FILE_PREFIX);
        if (files.length < 1) { // No files, no acceptable byffer read
            return null;
        } else if (files.length > 1) { // More than 1 file
            for (int index = 0; index < files.length; index++) {
                files[index].delete(); // Delete files, no simple method for safe aggregation
            }
            throw new Exception("too many (" + files.length + ") last bytes files");
        } else { // File must be ok
            return files[0];
        }
    }

    /**
     * Subclasses keep their own listener list behind the single internal listener they register on
     * lis; these abstract methods act on that list and on the subclass's accumulated text.
     */
    public abstract void clearListeners();

    public abstract void clearPartialCardData();

    public abstract void removeListener(CardListener lis);
}
