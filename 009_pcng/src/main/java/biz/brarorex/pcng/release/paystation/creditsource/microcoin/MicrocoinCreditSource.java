/*
 * Connects a serial note reader and coin validator to the CreditSource contract, turning the
 * device's reported insert counts into credit callbacks. startup reads the port and the note and
 * coin values from the configuration, connects once to disable everything, enables only the notes
 * that have values, checks the device alarms with one data request, then disconnects. beginSession
 * starts a daemon thread that reconnects, enables both readers and polls about once a second,
 * reporting each inserted item as a separate payment. endSession clears the shared run flag and
 * joins that thread, which then disables the readers, does a final read and disconnects.
 */
package biz.brarorex.pcng.release.paystation.creditsource.microcoin;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Supports validators that connect via a serial connection and support the Microcoin protocol.
 */
public class MicrocoinCreditSource implements CreditSource {

    private static final Log logger = LogFactory.getLog(MicrocoinCreditSource.class);
    
    /**
     * Note indexes run from 0 to 7 and coin indexes from 0 to 5; both loops in startup and
     * reportCreditAddition are bounded by these counts.
     */
    public static final int NO_OF_SUPPORTED_NOTES = 8;
    public static final int NO_OF_SUPPORTED_COINS = 6;

    // source configuration settings...
    public static final String CONFIG_PREFIX = "microcoin.";
    public static final String CONFIG_COMM_PORT_NAME = CONFIG_PREFIX + "comm-port";
    public static final String CONFIG_INSTRUCTIONS = CONFIG_PREFIX + "instructions";
    /**
     * Keys are built as prefix, one-based number and suffix, so index 2 reads
     * "microcoin.note-3-value" and coin index 0 reads "microcoin.coin-1-value".
     */
    public static final String CONFIG_NOTE_X_VALUE_PREFIX = CONFIG_PREFIX + "note-";
    public static final String CONFIG_NOTE_X_VALUE_SUFFIX = "-value";
    public static final String CONFIG_COIN_X_VALUE_PREFIX = CONFIG_PREFIX + "coin-";
    public static final String CONFIG_COIN_X_VALUE_SUFFIX = "-value";

    private static final String VENDOR_ID = "papercut-microcoin";
    private static final String VENDOR_KEY = "YOUR_VENDOR_KEY";

    /**
     * Shared by the initial connect loop in handleDeviceCommunication and by reconnect;
     * RECONNECT_TIMEOUT is the wait in milliseconds between failed attempts.
     */
    private static final int CONNECT_ATTEMPTS = 3;
    private static final int RECONNECT_TIMEOUT = 2000;

    private static final int POLL_INTERVAL_MS = 1000;

    /**
     * A null entry means no value was configured; items of that type are logged as errors and earn
     * no credit.
     */
    private Double[] _noteValues, _coinValues;

    private DeviceCommunicator _communicator;
    /**
     * Volatile so that endSession, called on another thread, sees the thread stored by
     * beginSession before it joins it.
     */
    private volatile Thread _communicatorThread;

    private CreditSource.Callbacks _callbacks;

    private String _instructions;

    /**
     * Read and written only through the synchronized accessors, whose monitor is also the one the
     * polling waits use.
     */
    private boolean _keepRunning = true;   // true until the background polling thread should stop

    @Override
    public String getVendorId() {
        return VENDOR_ID;
    }

    @Override
    public String getVendorKey() {
        return VENDOR_KEY;
    }

    @Override
    public Map<String, String> startup(Callbacks callbacks, Map<String, String> configuration) {
        // Returns null; configuration or device failures are thrown as IllegalArgumentException or
        // RuntimeException, and the later failure paths disconnect first.
        logger.info("Initializing device handler for Microcoin.");

        _callbacks = callbacks;

        String commPortName = configuration.get(CONFIG_COMM_PORT_NAME);
        _instructions = configuration.get(CONFIG_INSTRUCTIONS);

        if (StringUtils.isBlank(commPortName)) {
            throw new IllegalArgumentException("comm port name must not be blank");
        }

        setCommunicator(new DeviceCommunicator(commPortName));

        try {
            getCommunicator().connect();

            // we disable all by default then enable those for which the user has set
            // values...
            getCommunicator().disableNoteReader();
            getCommunicator().disableCoinValidator();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Arrays are rebuilt on each startup, so values from an earlier configuration do not carry
        // over.
        _noteValues = new Double[NO_OF_SUPPORTED_NOTES];
        _coinValues = new Double[NO_OF_SUPPORTED_COINS];

        for (int i = 0; i < NO_OF_SUPPORTED_NOTES; i++) {
            // For i = 0 this reads the note-1 key; enableNote(0) and disableNote(0) convert the
            // index to the device's one-based "01" form themselves.
            String value = configuration.get(CONFIG_NOTE_X_VALUE_PREFIX + (i + 1) + CONFIG_NOTE_X_VALUE_SUFFIX);
            if (StringUtils.isBlank(value)) {
                // value not set, deactivate this denomination...
                try {
                    getCommunicator().disableNote(i);
                } catch (Exception e) {
                    getCommunicator().disconnect();
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    // Parsing happens before enableNote, so a value such as "abc" disconnects and
                    // fails startup without that note having been enabled.
                    _noteValues[i] = Double.valueOf(value);

                    // denomination is enabled and has value, let it rip!
                    getCommunicator().enableNote(i);
                } catch (NumberFormatException nfe) {
                    getCommunicator().disconnect();
                    throw new IllegalArgumentException("Unknown value for note " + (i + 1) + ": " + value + ". Check configuration and try again.");
                } catch (Exception e) {
                    getCommunicator().disconnect();
                    throw new RuntimeException(e);
                }
            }
        }

        // Coins have no per-denomination enable or disable here; only their values are stored.
        for (int i = 0; i < NO_OF_SUPPORTED_COINS; i++) {
            String value = configuration.get(CONFIG_COIN_X_VALUE_PREFIX + (i + 1) + CONFIG_COIN_X_VALUE_SUFFIX);
            // a blank value leaves the entry null; reported coins of this type get no credit and an
            // error is logged...
            if (StringUtils.isNotBlank(value)) {
                try {
                    _coinValues[i] = Double.valueOf(value);
                } catch (NumberFormatException nfe) {
                    getCommunicator().disconnect();
                    throw new IllegalArgumentException("Unknown value for coin " + (i + 1) + ": " + value + ". Check configuration and try again.");
                }
            }
        }

        try {
            // One status read checks the alarms before startup is accepted; a full stacker, jam or
            // cheat report disconnects and fails startup.
            ResponseMessage response = getCommunicator().sendDataRequest();
            validateResponseState(response);
        } catch (Exception e) {
            getCommunicator().disconnect();
            throw new RuntimeException(e);
        }

        // The connection is not held between sessions; each session's polling thread opens its
        // own.
        getCommunicator().disconnect();

        logger.info("Microcoin device handler successfully initialized.");

        return null;
    }

    @Override
    public void shutdown() {
        // Only clears the reference; disconnecting is done by finishDeviceSession or the error
        // paths of the polling thread.
        setCommunicator(null);
    }

    @Override
    public void beginSession(Map<String, String> details) {
        _callbacks.displayUserMessage(_instructions, CreditSource.Callbacks.MessageType.Information);
        // Reset to true before the thread starts, so the false left by a previous endSession does
        // not stop the new polling loop at once.
        setKeepRunning(true);

        // spin up thread for polling...
        Thread t = new Thread(new Runnable() {
            public void run() {
                handleDeviceCommunication();
            }
        });
        // Daemon so that a polling thread still running does not keep the JVM alive.
        t.setDaemon(true);
        t.start();

        _communicatorThread = t;
    }

    @Override
    public CreditSource.DebitResponse debit(double amount) {
        // This source only adds credit; it never takes a debit and cannot give change.
        return null;
    }

    @Override
    public boolean canGiveChange() {
        return false;
    }

    @Override
    public boolean endSession() {
        if (getCommunicator().isConnected()) {
            logger.debug("Station requested end of transaction. Closing connection to device.");
        }
        // setKeepRunning also calls notifyAll, cutting short the poll wait so the loop ends within
        // one iteration; join then waits for the final read and disconnect.
        setKeepRunning(false);

        try {
            _communicatorThread.join();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that join cleared when it threw.
            Thread.currentThread().interrupt();
        }

        return true;
    }

    /**
     * The yo-yo alarm is checked first; each alarm ends in an IllegalStateException whose message
     * is shown to the user, and cheating is also logged through the callbacks. Note reader alarms
     * other than the three cases fall through without an exception.
     */
    private void validateResponseState(ResponseMessage response) throws Exception {
        if (response.isCoinValidatorYoYoAlarmActive()) {
            _callbacks.logMessage("Coin validator device has reported cheating.  Transaction has been applied but coin may have been returned.", CreditSource.Callbacks.MessageType.Error);
            throw new IllegalStateException("Cheating detected.");
        }

        if (response.isNoteReaderAlarmActive()) {
            switch (response.getNoteReaderAlarm()) {
                case StackerFull:
                    throw new IllegalStateException("The note reader is reporting a full stacker.  Empty the stacker or replace the cassette and try again.");
                case Jammed:
                    throw new IllegalStateException("The note reader is reporting a jam.  Clear the jam and try again.");
                case Cheated:
                    _callbacks.logMessage("Note reader device has reported cheating.  Transaction has been applied but note may have been returned.", CreditSource.Callbacks.MessageType.Error);
                    throw new IllegalStateException("Cheating detected.");
            }
        }
    }

    protected void handleDeviceCommunication() {
        ResponseMessage response = null;

        int connectAttempt = 0;
        // Up to three tries, two seconds apart; connect and enabling both readers share one try
        // block, and connect disconnects first on its own.
        while (!getCommunicator().isConnected() && connectAttempt < CONNECT_ATTEMPTS) {
            try {
                connectAttempt++;

                getCommunicator().connect();

                getCommunicator().enableNoteReader();
                getCommunicator().enableCoinValidator();
            } catch (Exception e) {
                _callbacks.logMessage("Error connecting to device (attempt " + connectAttempt + " of " + CONNECT_ATTEMPTS +
                        "), error: " + e.getMessage(), null);
                try {
                    synchronized(this) {
                        // Waits on this object rather than sleeping so that setKeepRunning's
                        // notifyAll can end the wait early.
                        wait(RECONNECT_TIMEOUT);
                    }
                } catch (InterruptedException ie) { }
            }
        }

        // Reached after every attempt failed; the session is ended through the callbacks instead
        // of polling.
        if (!getCommunicator().isConnected()) {
            String errorMsg = "Unable to connect to device.";
            _callbacks.displayUserDialog(null, errorMsg, CreditSource.Callbacks.MessageType.Error);

            getCommunicator().disconnect();
            _callbacks.endSession();
            return;
        }

        while (isKeepRunning()) {
            try {
                // One request per pass; after alarms and credits are handled the thread waits up
                // to POLL_INTERVAL_MS, or less if woken by setKeepRunning.
                response = getCommunicator().sendDataRequest();
                validateResponseState(response);

                if (response.hasCreditAdditions()) {
                    _callbacks.resetActivityTimeout();
                    reportCreditAddition(response);
                }

                try {
                    synchronized(this) {
                        wait(POLL_INTERVAL_MS);
                    }
                } catch (InterruptedException ie) { }
            } catch (IOException ioe) {
                // Read failures, including the communicator giving up after five tries, land here;
                // on a successful reconnect the loop polls again without waiting.
                _callbacks.logMessage("Error communicating with device: " + ioe.getMessage(), CreditSource.Callbacks.MessageType.Warning);

                if (!reconnect()) {
                    setKeepRunning(false);

                    _callbacks.displayUserDialog(null, "Lost connection with device.", CreditSource.Callbacks.MessageType.Error);
                    _callbacks.endSession();
                    return;
                }
            } catch (Exception e) {
                // Any other exception, such as an alarm from validateResponseState, stops polling,
                // disables and disconnects the device, and shows the message to the user.
                setKeepRunning(false);
                finishDeviceSession();

                _callbacks.displayUserDialog(null, e.getMessage(), CreditSource.Callbacks.MessageType.Error);
                _callbacks.endSession();
                return;
            }
        }

        // Normal exit after endSession cleared the flag.
        logger.debug("Ending/cancelling any pending transactions.");
        finishDeviceSession();
    }

    private boolean reconnect() {
        int reconnectAttempt = 0;
        // The reconnectAttempt == 0 test forces at least one full disconnect and connect, because
        // a failed read leaves the communicator's connected flag set.
        while ((reconnectAttempt == 0 || !getCommunicator().isConnected()) && reconnectAttempt < CONNECT_ATTEMPTS) {
            reconnectAttempt++;

            _callbacks.logMessage("Trying to reconnect to device (attempt " + reconnectAttempt + " of " + CONNECT_ATTEMPTS + ").", null);
            try {
                getCommunicator().disconnect();
                getCommunicator().connect();

                getCommunicator().enableNoteReader();
                getCommunicator().enableCoinValidator();
            } catch (Exception e) {
                // Disconnecting after a failure clears the connected flag so the loop condition
                // allows another attempt.
                getCommunicator().disconnect();
                try {
                    synchronized(this) {
                        wait(RECONNECT_TIMEOUT);
                    }
                } catch (InterruptedException ie) { }
            }
        }

        return getCommunicator().isConnected();
    }

    private void finishDeviceSession() {
        try {
            // Disabling first stops further items being accepted; after the one-second pause a
            // last data request collects counts for items inserted just before.
            getCommunicator().disableNoteReader();
            getCommunicator().disableCoinValidator();

            try {
                // first wait a second and try reading again - this ensures any
                // final pieces of the most recent inserted coin have been read
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }

            ResponseMessage response = getCommunicator().sendDataRequest();
            validateResponseState(response);

            if (response.hasCreditAdditions()) {
                _callbacks.resetActivityTimeout();
                reportCreditAddition(response);
            }
        } catch (Exception e) {
            // already best effort at this point so ignore...
        }

        // Runs whether or not the final read succeeded.
        getCommunicator().disconnect();
    }

    /**
     * Each counted item becomes its own payment: if getNumNotes(2) is 2 and _noteValues[2] is
     * 10.0, two Bill credits of 10.0 are reported.
     */
    private void reportCreditAddition(ResponseMessage response) {
        for (int i = 0; i < _noteValues.length; i++) {
            if (response.getNumNotes(i) > 0) {
                Double value = _noteValues[i];

                if (value == null) {
                    _callbacks.logMessage("Accepted note type " + (i + 1) + " for which there was no configured " +
                            "value.  User will not receive any credit.  Check configuration.", CreditSource.Callbacks.MessageType.Error);
                } else {
                    logger.debug("Note type " + (i + 1) + " converted to value " + value +
                            " as per configuration.");

                    for (int j = 0; j < response.getNumNotes(i); j++) {
                        reportValueAdded(CreditSource.Callbacks.Payment.DenominationType.Bill, value);
                    }
                }
            }
        }

        for (int i = 0; i < _coinValues.length; i++) {
            if (response.getNumCoins(i) > 0) {
                Double value = _coinValues[i];

                if (value == null) {
                    _callbacks.logMessage("Accepted coin type " + (i + 1) + " for which there was no configured " +
                            "value.  User will not receive any credit.  Check configuration.", CreditSource.Callbacks.MessageType.Error);
                } else {
                    logger.debug("Coin type " + (i + 1) + " converted to value " + value +
                            " as per configuration.");

                    for (int j = 0; j < response.getNumCoins(i); j++) {
                        reportValueAdded(CreditSource.Callbacks.Payment.DenominationType.Coin, value);
                    }
                }
            }
        }
    }

    private void reportValueAdded(CreditSource.Callbacks.Payment.DenominationType denominationType, double value) {
        // Sends a one-element payment list per item, with null as the second argument.
        _callbacks.credit(Arrays.asList(
                new CreditSource.Callbacks.Payment(value, denominationType)), null);
    }

    /**
     * Synchronized so the polling thread and the thread calling endSession share the flag through
     * the same monitor.
     */
    private synchronized boolean isKeepRunning() {
        return _keepRunning;
    }

    private synchronized void setKeepRunning(boolean keepRunning) {
        _keepRunning = keepRunning;
        // Wakes any poll or reconnect wait on this object so the new flag value is seen without
        // waiting out the full interval.
        notifyAll();
    }

    public DeviceCommunicator getCommunicator() {
        return _communicator;
    }

    public void setCommunicator(DeviceCommunicator communicator) {
        _communicator = communicator;
    }
}
