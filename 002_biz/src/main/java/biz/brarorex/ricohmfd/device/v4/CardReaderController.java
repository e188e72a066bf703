/*
 * Finds card readers among the connected USB devices, attaches a listener to each, turns valid
 * card reads into login or logout attempts, and stops and releases the readers on a background
 * thread at shutdown. initialiseCardReadersIfRequired must run before any swipe is handled, and
 * any reader error or uncertified reader it records is shown later by
 * displayCardReaderInitErrorIfRequired. An enabled flag gates swipes: a swipe that starts a login
 * clears it and enableCardReaderLogin sets it again, so only one card login runs at a time.
 * doCardLogin maps the authentication status to a login, a PIN prompt, an association dialog or an
 * error message, and an entered PIN feeds back into doCardLogin.
 */
package biz.brarorex.ricohmfd.device.v4;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.gui.CardAssociationYesNoDialog;
import biz.brarorex.ricohmfd.gui.MessageDialog;
import biz.brarorex.ricohmfd.gui.PinAssociationDialog;
import biz.brarorex.ricohmfd.utils.RicohUtils;
import biz.brarorex.ricohmfd.utils.USBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbException;

import jp.co.velralio.dsdk.panel.SoftKeyboardOpenException;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.usb.UsbDeviceManager;
import jp.co.velralio.dsdk.usb.core.hid.prox.UnsupportedCardReader;
import jp.co.velralio.dsdk.usb.prox.CardListener;
import jp.co.velralio.dsdk.usb.prox.CardReaderManager;
import jp.co.velralio.dsdk.usb.prox.CardReaderService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CardReaderController {

    private static final Logger logger = Logger.getLogger(CardReaderController.class);
    
    /**
     * A non-null manager marks the readers as initialised; both initialiseCardReadersIfRequired
     * and shutdownCardReadersIfRequired use it as their guard.
     */
    private UsbDeviceManager _usbDeviceManager = null;
    /**
     * Synchronized because reader listener callbacks change it as well as the synchronized
     * methods. Iterations elsewhere work on a copy.
     */
    private final List _usbCardReaders = Collections.synchronizedList(new ArrayList());
    private final Controller _controller;
    /**
     * Only the last failure is kept: if two devices fail, the second one overwrites the first and
     * is the one the error dialog reports.
     */
    private UsbDevice _readerInitErrorDevice = null;
    private Throwable _readerInitError = null;
    /**
     * Last reader found to be an UnsupportedCardReader; it is still used, only reported.
     */
    private UsbDevice _unknownReaderDevice = null;
    
    /**
     * Swipes start a login only while this is true; it starts false, so enableCardReaderLogin must
     * be called before card logins are accepted.
     */
    private boolean _cardReaderLoginEnabled = false;
    private boolean _cardReaderLoginInProgress = false;
    
    /**
     * One instance is reused across shutdowns; its manager and reader list are overwritten before
     * each run.
     */
    private ShutdownRunnable _shutdown = new ShutdownRunnable();

    public CardReaderController(Controller controller) {
        _controller = controller;
    }
    
    public synchronized void initialiseCardReadersIfRequired() {
        if (_usbDeviceManager != null) {
            logger.debug("Card readers already initialized: " + _usbCardReaders);
            return;
        }
        logger.debug("Initialising USB card readers");
        // Clears results from any earlier run so the error dialog reflects only this
        // initialisation.
        _readerInitError = null;
        _readerInitErrorDevice = null;
        _unknownReaderDevice = null;
        
        try {    
            _usbDeviceManager = new UsbDeviceManager();
            _usbCardReaders.clear();
        } catch (UsbException e) {
            // Leaving the manager null lets a later call try initialisation again instead of
            // returning early.
            _usbDeviceManager = null;
            _controller.restartDueToError("Unable to initialize USB interface for card readers. " + e.getMessage(),
                    e);
            return;
        }
        final ClientConfig conf = ClientConfig.getInstance();    
        final List devices = _usbDeviceManager.getDevices();
        logger.debug("Connected USB devices: " + devices.size());
        for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
            final UsbDevice device = (UsbDevice) iterator.next();
            try {
                // Any Throwable from obtaining, configuring or starting a reader for this device
                // is caught below, so one bad device does not stop the others from being tried.
                final CardReaderService cs = CardReaderManager.getCardReaderService(device, conf.getInstallDirectory());
                cs.addListener(new CardListener() {
                    public void disconnect() {
                        logger.debug("Card reader disconnected: " + cs);
                        // On disconnect the reader is stopped, this listener detached and the
                        // reader dropped from the list; power-off is unlocked once the last reader
                        // is gone.
                        cs.stopReader();
                        cs.removeListener(this);
                        _usbCardReaders.remove(cs);
                        logger.debug("Initialised readers: " + _usbCardReaders);
                        if (_usbCardReaders.size() == 0) {
                            logger.debug("No more readers connected, unlock power-off");
                            RicohUtils.unlockPowerOff();
                        }
                    }
                    public void readByte(byte[] data) {
                        // Invalid reads are dropped, and readCompleted follows both branches to
                        // finish the read with the reader.
                        if (cs.isReadValid()) {
                            handleCardSwipe(data);
                        } else {
                            logger.debug("Ignored invalid card read");
                        }
                        cs.readCompleted();
                    }
                });
                logger.debug("Starting card reader: " + cs);
                cs.startReader();
                // Added only after startReader returns, so a reader that fails to start never
                // enters the list.
                _usbCardReaders.add(cs);
                
                if (cs instanceof UnsupportedCardReader) {
                    _controller.writeApplicationLog("WARN", getString("uncertified-usb-card-reader") + ". " + 
                                getString("uncertified-usb-card-reader-msg-2") +
                                " Reader details: " + USBUtils.getDeviceIDString(device));
                    _unknownReaderDevice = device;
                }
                
                
            } catch (Throwable e) {
                logger.error("Error occurred initialising card reader for device: " + USBUtils.toString(device), e);
                // Falls back to toString when the message is blank so the log entry still names
                // the exception type.
                String errorMsg = e.getMessage();
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = e.toString();
                }

                _controller.writeApplicationLog("ERROR", getString("cannot-init-usb") + " Error: " + errorMsg + " Reader details: " + USBUtils.getDeviceIDString(device));

                _readerInitError = e;
                _readerInitErrorDevice = device;
            }
        }
        logger.debug("Initialized readers: " + _usbCardReaders);
        
        if (_usbCardReaders.size() == 0) {
            _controller.writeApplicationLog("ERROR", getString("no-usb-card-reader-connected"));
        }
        
        // Power-off is locked only with at least one reader and sleep disallowed; for example, 2
        // readers with sleep disallowed locks, while 0 readers or sleep allowed unlocks.
        if ((_usbCardReaders.size() > 0) && (!conf.isCardReaderAllowSleep())) {
            RicohUtils.lockPowerOff();
        } else {
            RicohUtils.unlockPowerOff();
        }
    }
    
    /**
     * Shows at most one dialog, in this order of precedence: a reader init error, then no readers
     * found, then an uncertified reader.
     */
    public void displayCardReaderInitErrorIfRequired(Window parent) {
        if (_readerInitError != null) {
            MessageDialog md = new MessageDialog(parent);
            md.showMessage(getString("reader-error"),
                    getString("reader-error-msg") + "\n\nError: "
                            + _readerInitError.getMessage() + "\n\nReader details: " + USBUtils.getDeviceIDString(_readerInitErrorDevice));
            return;
        }

        if ((_usbCardReaders.size() == 0)) {
            MessageDialog md = new MessageDialog(parent);
            md.showMessage(getString("no-usb-card-reader-found"), getString("no-usb-card-reader-found-msg-1") + "\n\n" +
                            getString("no-usb-card-reader-found-msg-2"));
        } else if (_unknownReaderDevice != null) {
            MessageDialog md = new MessageDialog(parent);
            md.showMessage(getString("uncertified-usb-card-reader"), getString("uncertified-usb-card-reader-msg-1") + " " + 
                            getString("uncertified-usb-card-reader-msg-2") + " " + 
                        getString("uncertified-usb-card-reader-msg-3") +
                            "\n\nReader details: " + USBUtils.getDeviceIDString(_unknownReaderDevice));
        }
    }
    
    private void handleCardSwipe(byte[] data) {
        // The checks and clearing the enabled flag happen in one lock, so two swipes arriving
        // together cannot both start a login; the slower authentication runs outside the lock.
        synchronized (this) {
            final ClientConfig config = ClientConfig.getInstance();
            if (ClientGlobal.getInstance().isUserLoggedIn()) {
                // A logged-in user is logged out by a swipe whether or not card login is enabled;
                // with swipe logout off the swipe falls through to the login checks below.
                if (config.isSwipeLogoutEnabled()) {
                    logger.debug("Card swipe while user is logged in. Trigger logout.");
                    _controller.userRequestedExit();
                    return;
                }
                logger.debug("Card swipe to log out is disabled.");
            }
            if (!isCardReaderLoginEnabled()) {
                logger.debug("Card login currently disabled. Ignore card swipe.");
                return;
            }
            if (!config.isAuthCardEnabled()) {
                logger.debug("Card authentication not enabled. Ignore card swipe.");
                return;
            }
            // Marks a login in progress and stops further swipes until login is re-enabled.
            setCardReaderLoginEnabled(false, true);
        }
        
        RicohUtils.wakeFromStandby();

        // Decoded with the platform default charset.
        String cardData = new String(data);
        logger.debug("Card data received, length: " + cardData.length());
        _controller.reportActivity("card swipe");

        try {
            // First attempt goes without a PIN; a PIN_REQUIRED answer prompts for one and repeats
            // the call.
            doCardLogin(cardData, "");
        } catch (Exception e) {
            // Any failure in authentication leads to a restart instead of leaving login disabled.
            _controller.restartDueToError( "Error occurred performing card authentication: " 
                     +
                    e.getMessage(), e);
        }
    }
    
    private void doCardLogin(final String cardNumber, final String pin) {

        // Handed to the message dialog; when it fires, card login is enabled again so another
        // swipe is accepted.
        ActionListener retryCardListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableCardReaderLogin();    
            }
        };
        final MessageDialog md = new MessageDialog(_controller.getRootFrame(), retryCardListener, true, ClientConfig.getInstance().getInactivityTimeMillis());
        
        Hashtable r;
        String status;
        try {
            r = _controller.authenticateUserWithCard(cardNumber, pin);
            // Only SUCCESS, PIN_REQUIRED, UNKNOWN_CARD_REQUEST_ASSOCIATION and NEW_PIN_REQUIRED
            // return inside this block; any other status falls through to the error message below.
            status = (String) r.get("status");
            logger.debug("authenticateUserWithCard: " + status);
            if ("SUCCESS".equals(status)) {
                String authUser = (String) r.get("userName");
                _controller.userAuthenticated(authUser, "", cardNumber, Controller.getAutoReleasedJobCount(r));
                return;
            } else if ("PIN_REQUIRED".equals(status)) {
                logger.debug("swipe card authentication: pin required");
                try {
                    // The app is brought forward first because the soft keyboard may fail to open
                    // while it is in the background.
                    _controller.bringToForegroundIfRequired();

                    final RicohUtils.SoftKeyboardResultListener pinResultListener = new RicohUtils.SoftKeyboardResultListener() {
                        public void result(String enteredPin) {
                            // A null or whitespace-only PIN ends the attempt with a message and
                            // re-enables card login rather than calling the server again.
                            if ((enteredPin == null) || (enteredPin.trim().length() <= 0)) {
                                md.showMessage(
                                        ClientConfig.getString("AuthIDAndPinDialog.login-failed"),
                                        ClientConfig.getString("AuthIDAndPinDialog.login-unable")
                                                + " - "
                                                + ClientConfig
                                                        .getString("AuthIDAndPinDialog.pin-required"));
                                enableCardReaderLogin();
                                return;
                            }
                            // OK, now trying again.
                            doCardLogin(cardNumber, enteredPin); 
                        }
                    };

                    try {
                        // If the keyboard does not open, one more attempt is made after 4 seconds
                        // on a separate thread; a second failure restarts the app.
                        displaySoftKeyboardForPin(pinResultListener);
                    } catch (Exception e) {
                        logger.debug("Unable to open keyboard. We may still be in background. Wait and try again", e);
                        // Wait to see if we get foreground ok.
                        Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // 4 * 1000 = 4000 ms. An interrupt only cuts the wait
                                        // short; the keyboard is still tried.
                                        Thread.sleep(4 * 1000);
                                    } catch (InterruptedException e1) {
                                        // ignore
                                    }
                                    try {
                                        displaySoftKeyboardForPin(pinResultListener);
                                    } catch(Throwable t) {
                                        _controller.bringToForegroundIfRequired();
                                        _controller.restartDueToError(getString("cannot-open-keyboard-pin"), t);
                                    }
                                }
                        }, "card-pin-keyboard-" + System.currentTimeMillis());
                        // Daemon, so this waiting thread does not keep the JVM alive.
                        t.setDaemon(true);
                        t.start();
                    }

                    // Login stays disabled here; the PIN listener either retries authentication or
                    // re-enables login.
                    return;
                } catch (Throwable e) {
                    _controller.bringToForegroundIfRequired();
                    _controller.restartDueToError(getString("cannot-open-keyboard-pin"), e);
                    return;
                }
            } else if ("UNKNOWN_CARD_REQUEST_ASSOCIATION".equals(status)) {
                logger.debug("swipe card authentication: card association requested");
                _controller.bringToForegroundIfRequired();
                // Unknown card: the user is offered to associate it, and other windows are closed.
                CardAssociationYesNoDialog dialog = new CardAssociationYesNoDialog(
                        _controller.getRootFrame(), cardNumber);
                _controller.showAndStartDialogAndCloseOtherWindows(dialog);
                return;
            } else if ("NEW_PIN_REQUIRED".equals(status)) {
                logger.debug("swipe card authentication: new pin required");
                _controller.bringToForegroundIfRequired();                
                // The server wants a new PIN for this card, so the PIN association dialog is
                // shown.
                PinAssociationDialog dialog = new PinAssociationDialog(
                        _controller.getRootFrame(), cardNumber, false);
                _controller.showAndStartDialogAndCloseOtherWindows(dialog);
                return;
            }

        } catch (Exception e) {
            // status and r stay unassigned only on this path, which returns, so the code after the
            // block can read both.
            logger.debug("Exception: " + e.getMessage());
            _controller.bringToForegroundIfRequired();
            _controller.restartDueToError(getString("error-while-authenticating") + " " + e.getMessage(), e);
            return;
        }
        
        // Other error message
        _controller.bringToForegroundIfRequired();
        
        String errorMsg;
        
        // ACCESS_DENIED and FAILED get local messages; other statuses use the server's
        // statusMessage, or a generic message if it is blank.
        if ("ACCESS_DENIED".equals(status)) {
            errorMsg = getString("access-denied");
        } else if ("FAILED".equals(status)) {
            errorMsg = getString("bad-authentication");
        } else {
            errorMsg = (String) r.get("statusMessage");
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = getString("unknown-login-error");
            }
        }
        logger.debug("Unable to Login: status=" + status + ", statusMessage=" + errorMsg);
        // Shown through the dialog built with the retry listener, which re-enables card login.
        md.showMessage(ClientConfig.getString("AuthIDAndPinDialog.login-failed"), errorMsg);        
    }
    
    /**
     * PIN entry allows up to 20 characters, masked, starting empty.
     */
    private void displaySoftKeyboardForPin(RicohUtils.SoftKeyboardResultListener resultListener) throws SoftKeyboardOpenException {  
        String defaultText = "";
        int maxLength = 20;
        boolean maskInput = true;
        RicohUtils.displaySoftKeyboard(_controller.getRootFrame(), 
                getString("enter-pin"),
                defaultText, maxLength, maskInput, ClientConfig.getInstance().isForceQwertySoftKeyboard(), resultListener);
    }
    
    
    /**
     * Hands a copy of the reader list and the manager to a background thread, resets state at once
     * so a later initialisation can run, then waits at most 3 seconds for the thread.
     */
    public synchronized void shutdownCardReadersIfRequired() {
        if (_usbDeviceManager == null) {
            return;
        }
        logger.debug("Shutting down card readers");
        _shutdown.setUsbDeviceManager(_usbDeviceManager);
        // A copy, so clearing the live list just below does not empty what the shutdown thread is
        // working through.
        _shutdown.setUsbCardReaders(new ArrayList(_usbCardReaders));
        Thread t = new Thread(_shutdown, "card-reader-shutdown-" + System.currentTimeMillis());
        t.setDaemon(true);
        t.start();
        _usbCardReaders.clear();
        _usbDeviceManager = null;
        _readerInitError = null;
        _readerInitErrorDevice = null;
        _unknownReaderDevice = null;
        // Unlocked unconditionally, since no readers remain tracked.
        RicohUtils.unlockPowerOff();
        try {
            logger.debug("Wait up to 3 secs for card readers to shutdown.");
            // Returns after 3000 ms even if readers are still stopping; the daemon thread carries
            // on alone.
            t.join(3000);
        } catch (InterruptedException e) {
            // Ignore;
        }
        logger.debug("Card Controller shutdown complete.");
    }
    
    private synchronized boolean isCardReaderLoginEnabled() {
        return _cardReaderLoginEnabled;
    }

    /**
     * The two flags are always set together: a swipe sets (false, true), enableCardReaderLogin
     * (true, false), and disableCardReaderLogin (false, false).
     */
    private synchronized void setCardReaderLoginEnabled(boolean cardReaderLoginEnabled, boolean cardReaderLoginInProgress) {
        logger.debug("Set Card Reader Login Enabled: " + cardReaderLoginEnabled + ", in progress: " + cardReaderLoginInProgress);
        _cardReaderLoginEnabled = cardReaderLoginEnabled;
        _cardReaderLoginInProgress = cardReaderLoginInProgress;
        if (cardReaderLoginEnabled) {
            // Enabling clears any partial card data on every reader, iterating a copy of the list,
            // so a half-read card from before does not mix into the next swipe.
            for (Iterator iterator = new ArrayList(_usbCardReaders).iterator(); iterator.hasNext();) {
                CardReaderService reader = (CardReaderService) iterator.next();
                reader.clearPartialCardData();
            }
        }
    }
    public void enableCardReaderLogin() {
        setCardReaderLoginEnabled(true, false);
    }

    /**
     * True from the moment a swipe starts a login until card login is enabled or disabled again.
     */
    public synchronized boolean isCardReaderLoginInProgress() {
        return _cardReaderLoginInProgress;
    }
    
    public void disableCardReaderLogin() {
        setCardReaderLoginEnabled(false, false);
    }

    /**
     * Prefixes the key with the class name, so "enter-pin" looks up
     * "CardReaderController.enter-pin".
     */
    private static String getString(String key) {
        return ClientConfig.getString("CardReaderController." + key);
    }

    /**
     * Stops the readers and closes the manager given before each run; any Throwable is printed and
     * swallowed so the thread always ends.
     */
    private class ShutdownRunnable implements Runnable {
        
        public UsbDeviceManager _manager;
        public List _readers;

        public void setUsbDeviceManager(UsbDeviceManager manager) {
            _manager = manager;
        }
        
        public void setUsbCardReaders(List readers) {
            _readers = readers;
        }
        
        public void run() {
            try {
                System.out.println("Shutting down card readers");
                shutdownReaders();
                if (_manager != null) {
                    _manager.close();
                }
                System.out.println("Completed shutting down card readers");
            } catch (Throwable t) {
                System.out.println("Error shutting down card readers: " + t);
                t.printStackTrace();
            }
        }
        
        /**
         * Listeners are cleared on every reader before any reader is stopped, so this controller's
         * callbacks are detached first; failures are caught per reader so the remaining readers
         * are still handled.
         */
        private void shutdownReaders() {
            if (_readers == null) {
                return;
            }
            for (Iterator iterator = _readers.iterator(); iterator.hasNext();) {
                CardReaderService reader = (CardReaderService) iterator.next();
                try {
                    System.out.println("Clearing listeners for reader: " + reader);
                    reader.clearListeners();
                } catch (Throwable t) {
                    System.out.println("Error occurred clearing listeners for reader: " + reader);
                    t.printStackTrace();
                }
            }
            for (Iterator iterator = _readers.iterator(); iterator.hasNext();) {
                CardReaderService reader = (CardReaderService) iterator.next();
                try {
                    System.out.println("Stopping reader: " + reader);
                    reader.stopReader();
                    System.out.println("Releasing USB interface for: " + reader);
                    reader.releaseUsbInterface();
                } catch (Throwable t) {
                    System.out.println("Error occurred releasing USB interface for reader: " + reader);
                    t.printStackTrace();
                }
                // Each reader is removed from the copied list after being handled, whether or not
                // stopping it threw.
                iterator.remove();
            }
            _readers.clear();
        }
    }
}
