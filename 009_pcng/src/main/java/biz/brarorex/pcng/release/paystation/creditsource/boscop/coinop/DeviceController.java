package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;

import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

/**
 * Logic for initialising the device, maintaining comms and controlling operational flow.
 * Provides methods for debiting, retrieving credit and ending the session.
 */
public class DeviceController implements Runnable { // NOPMD
    /** The delay between each connection / credit status poll. */
    private static final long POLL_INTERVAL_MS = 500;
    /** The maximum time to wait until giving up on a command. */
    private static final long COMMAND_TIMEOUT_MS = 4000;
    /** The minimum credit required before change can be given. */
    private static final double MIN_CHANGE_RETURN_CREDIT = 0.05;
    /** Text in message to be replaced with the username. */
    private static final String MESSAGE_REPLACEMENT_USERNAME = "%user%";
    /** The limited logger passed into ProtocolHandler. */
    private final Logger _logger;
    /** Handles the sub-protocol of device messages, does not care about the wider flow. */
    private final ProtocolHandler _protocolHandler;
    /** The callbacks from PaperCut for status updates. */
    private final CreditSource.Callbacks _callbacks;
    /** The queue used for synchronising commands from other threads with the device controller thread. */
    private final BlockingQueue<FutureTask<?>> _commandQueue;
    /** Instructions to display to users when credit is available. */
    private final String _instructions;
    /** Message to display to users when a hardware fault / service is required. */
    private final String _serviceRequiredMessage;
    /** Whether the copier controller is enabled. */
    private final boolean _copierControllerEnabled;
    /** Messages to load onto the locked screen on startup. */
    private final String[] _lcdLockedMessages;
    /** Messages to load onto the logged in screen, loaded when a session is started. */
    private final String[] _lcdLoggedInMessages;
    /** Controls whether the device controller runs continuously or not. */
    private final AtomicBoolean _run = new AtomicBoolean(false);
    /** The last seen credit value. */
    private volatile double _lastSeenCredit;
    /** The session details. */
    private volatile Map<String, String> _sessionDetails;

    /**
     * Constructor.
     * @param callbacks Callbacks.
     * @param commPortName The name of the comm port.
     * @param instructions Instructions to display to users.
     * @param serviceRequiredMessage Message to display when service is required.
     * @param copierControllerEnabled Whether the copier controller is enabled.
     * @param lcdLockedMessages Messages for the locked screen.
     * @param lcdLoggedInMessages Messages for the logged in screen.
     */
    public DeviceController(final CreditSource.Callbacks callbacks, final String commPortName,
                            final String instructions, final String serviceRequiredMessage,
                            final boolean copierControllerEnabled, final String[] lcdLockedMessages,
                            final String[] lcdLoggedInMessages) {
        // The logger passed to ProtocolHandler forwards to these callbacks, giving it logging
        // without access to the other callback methods.
        _callbacks = callbacks;
        _logger = new Logger() {
            @Override
            public void logMessage(final String message, final CreditSource.Callbacks.MessageType type) {
                _callbacks.logMessage(message, type);
            }
        };
        _protocolHandler = new ProtocolHandler(commPortName, _logger);
        // Used to synchronously queue commands to the device controller thread
        _commandQueue = new ArrayBlockingQueue<FutureTask<?>>(1);

        _instructions = instructions;
        _serviceRequiredMessage = serviceRequiredMessage;
        _copierControllerEnabled = copierControllerEnabled;
        _lcdLockedMessages = lcdLockedMessages;
        _lcdLoggedInMessages = lcdLoggedInMessages;
    }

    @Override
    public void run() {
        _run.set(true);
        _logger.logMessage("Device controller thread starting.", null);
        // When connection or status checks fail, the service message is already shown and the
        // thread ends without entering the run loop.
        if (!startSessionSequence()) {
            return;
        }
        runLoopSequence();
        endSessionSequence();
        _logger.logMessage("Device controller thread ending.", null);
    }

    /**
     * Connects to and initialises the device at the start of the device controller thread.
     * Loads the screen messages if the device reports that they are not set.
     * @return Success.
     */
    private boolean startSessionSequence() { // NOPMD
        try {
            _protocolHandler.connect();
        } catch (Exception exception) {
            _logger.logMessage("Unable to connect to device: " + exception.getMessage(),
                    CreditSource.Callbacks.MessageType.Error);
            _logger.logMessage("Device controller thread ending.", null);
            _callbacks.displayUserMessage(_serviceRequiredMessage, CreditSource.Callbacks.MessageType.Error);
            return false;
        }
        // Check if service required
        try {
            Set<DeviceStatus> status = _protocolHandler.getStatus();
            if (status.contains(DeviceStatus.ServiceWarning)) {
                // This indicates that the bill acceptor is not connected or not responding
                _logger.logMessage("Device reporting that bill acceptor is not connected/responding.", null);
            }
            if (status.contains(DeviceStatus.ServiceRequired)
                            || status.contains(DeviceStatus.ServiceRequiredLocked)) {
                _logger.logMessage("Device reporting that servicing is required. Payments will be disabled. "
                                + "Status: " + status, CreditSource.Callbacks.MessageType.Error);
                _callbacks.displayUserMessage(_serviceRequiredMessage, CreditSource.Callbacks.MessageType.Error);
                _protocolHandler.disconnect();
                return false;
            }
            // Configure locked screen
            if (!status.contains(DeviceStatus.WelcomeScreeenSet)) {
                _callbacks.logMessage("Loading messages for the locked screen...", null);
                for (int i = 0; i < _lcdLockedMessages.length; i++) {
                    _protocolHandler.loadWelcomeScreenString(i + 1, _lcdLockedMessages[i]);
                }
                _callbacks.logMessage("Completed loading messages for the locked screen.", null);
                _callbacks.logMessage("Loading messages for the add value screen...", null);
                for (int i = 0; i < _lcdLoggedInMessages.length; i++) {
                    _protocolHandler.loadAddValueScreenString(i + 1, _lcdLoggedInMessages[i]);
                }
                _callbacks.logMessage("Completed loading messages for the add value screen.", null);
            }
        } catch (Exception exception) {
            _logger.logMessage("Failed to retrieve device status: " + exception.getMessage(),
                    CreditSource.Callbacks.MessageType.Error);
            _logger.logMessage("Device controller thread ending.", null);
            _callbacks.displayUserMessage(_serviceRequiredMessage, CreditSource.Callbacks.MessageType.Error);
            _protocolHandler.disconnect();
            return false;
        }

        // Configure LCD for session
        reloadMessagesForSessionIfRequired();

        // Enable add value mode when using the copier controller, otherwise coin-op mode, then give instructions
        if (_copierControllerEnabled) {
            _protocolHandler.setAddValueMode(true);
        } else {
            _protocolHandler.setCoinOpEnabled(true);
        }

        _callbacks.displayUserMessage(_instructions, CreditSource.Callbacks.MessageType.Information);
        return true;
    }

    /**
     * Reconfigures the LCD screen with relevant session information if required.
     */
    private void reloadMessagesForSessionIfRequired() {
        // If no session details, nothing to do
        if (_sessionDetails == null) {
            return;
        }
        // A missing username is replaced with an empty string rather than left as the placeholder.
        String username = StringUtils.trimToEmpty(_sessionDetails.get("username"));
        // Only reload messages that contain the %user% placeholder
        for (int i = 0; i < _lcdLoggedInMessages.length; i++) {
            String message = _lcdLoggedInMessages[i];
            // Matching ignores case, so "%USER%" is also replaced; lines without the placeholder
            // keep what is already on the device.
            if (message != null && message.toLowerCase(Locale.US).contains(MESSAGE_REPLACEMENT_USERNAME)) {
                // quoteReplacement makes a username containing $ or \ appear literally instead of
                // being read as a group reference.
                message = message.replaceAll("(?i)" + MESSAGE_REPLACEMENT_USERNAME, Matcher.quoteReplacement(username));
                _protocolHandler.loadAddValueScreenString(i + 1, message);
            }
        }
    }

    /**
     * Runs in between start and end sequence, waits for commands from the rest of PaperCut and periodically polls the
     * device for a status update.
     */
    private void runLoopSequence() {
        // Run until specifically asked to terminate
        while (_run.get()) {
            // Wait for pending commands and execute them
            try {
                // The timed poll also paces the loop: with no command pending, escrow is read
                // about every 500 ms.
                FutureTask<?> nextCommand = _commandQueue.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
                if (nextCommand != null) {
                    // A caller that timed out cancels its task, and a cancelled task is skipped
                    // here instead of being run.
                    if (nextCommand.isCancelled()) {
                        _logger.logMessage("Pending command was cancelled, ignoring.", null);
                    } else {
                        _logger.logMessage("Running pending command.", null);
                        nextCommand.run();
                    }
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // Poll for updated credit and extend the expiry
            if (!_run.get()) {
                continue;
            }
            try {
                double credit = _protocolHandler.readEscrow();
                // Any change in credit counts as user activity and resets the timeout, while the
                // available credit is reported on every poll.
                if (credit != _lastSeenCredit) {
                    _callbacks.resetActivityTimeout();
                }
                _lastSeenCredit = credit;
                _callbacks.updateAvailableCredit(credit);
            } catch (Exception exception) {
                _logger.logMessage("Failed to retrieve balance: " + exception.getMessage(),
                        CreditSource.Callbacks.MessageType.Error);
            }
        }
    }

    /**
     * Pays out change, disables payment and refunds any remaining escrow to the user's account.
     * Called when the device controller thread is asked to terminate.
     */
    private void endSessionSequence() {
        // Pay out any change
        try {
            // Change is requested before payment is disabled, and the payout is then awaited
            // before leftover escrow is read.
            _protocolHandler.payChange();
        } catch (ProtocolException exception) {
            _logger.logMessage("Unable to pay out change: " + exception.getMessage(),
                    CreditSource.Callbacks.MessageType.Error);
        }
        try {
            // Disable add value mode when using the copier controller, otherwise coin-op mode
            if (_copierControllerEnabled) {
                _protocolHandler.setAddValueMode(false);
            } else {
                _protocolHandler.setCoinOpEnabled(false);
            }
            // Wait until device finished paying change
            while (_protocolHandler.getStatus().contains(DeviceStatus.PayingChange)) {
                _logger.logMessage("Waiting for device to finish paying change...", null);
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // The run flag is always false by now, so an interrupt stops the wait for
                    // payout.
                    if (!_run.get()) {
                        break;
                    }
                }
            }
            // Read remaining escrow. If have remaining credit but unable to pay back as change, refund the user via
            // PaperCut
            double escrow = _protocolHandler.readEscrow();
            if (escrow > 0.0) {
                _logger.logMessage("Remaining escrow " + escrow + " could not be returned as change. "
                                + "Adding to user's account.", CreditSource.Callbacks.MessageType.Information);
                // Escrow is cleared on the device before the same amount is credited to the
                // account, so it is not left on the device as well.
                _protocolHandler.debitEscrow(escrow);
                _callbacks.credit(escrow, null);
            }
        } finally {
            _protocolHandler.disconnect();
            _sessionDetails = null;
        }
    }

    /**
     * Should be called once outside of the device controller thread at station startup.
     * Connects to the device, loads the messages onto the device's LCD, sets the payment modes and resets any
     * escrow to zero.
     */
    public void startupConfiguration() {
        // Must not run while the session thread is active, because both use the same protocol
        // handler and port.
        Preconditions.checkState(!_run.get());
        _callbacks.logMessage("Beginning device startup configuration...", null);
        try {
            _protocolHandler.connect();
        } catch (Exception e) {
            // The device controller thread should not be running yet at this stage, so we can not proceed
            String msg = "Unable to connect to device: " + e.getMessage()
                            + ". Restart station once device is connected and powered on.";
            _logger.logMessage(msg, CreditSource.Callbacks.MessageType.Error);
            // Rethrown unchecked so that station startup fails when the device is unreachable.
            throw new RuntimeException(msg);
        }
        try {
            // Load in custom messages
            _callbacks.logMessage("Loading messages for the locked screen...", null);
            for (int i = 0; i < _lcdLockedMessages.length; i++) {
                _protocolHandler.loadWelcomeScreenString(i + 1, _lcdLockedMessages[i]);
            }
            _callbacks.logMessage("Completed loading messages for the locked screen.", null);
            _callbacks.logMessage("Loading messages for the add value screen...", null);
            for (int i = 0; i < _lcdLoggedInMessages.length; i++) {
                _protocolHandler.loadAddValueScreenString(i + 1, _lcdLoggedInMessages[i]);
            }
            _callbacks.logMessage("Completed loading messages for the add value screen.", null);

            if (_copierControllerEnabled) {
                // Setup so add-value mode not enabled
                _protocolHandler.setAddValueMode(false);
                _protocolHandler.setCoinOpEnabled(true);
            } else {
                // Enable add value mode and disable coin-op mode
                _protocolHandler.setAddValueMode(true);
                _protocolHandler.setCoinOpEnabled(false);
            }
            // Read escrow, reset if > 0
            double escrow = _protocolHandler.readEscrow();
            if (escrow > 0.0) {
                _callbacks.logMessage("Station started with device having credit in escrow: " + escrow
                                + ". Resetting escrow to zero.", CreditSource.Callbacks.MessageType.Warning);
                // No session is active, so no account is credited
                _protocolHandler.debitEscrow(escrow);
            }
            _callbacks.logMessage("Device startup configuration complete.", null);
        } finally {
            // The port is released so the session thread can connect to it later.
            _protocolHandler.disconnect();
        }
    }

    /**
     * Should be called once outside of the device controller thread at station shutdown.
     * Disables add value mode and returns the device back to Coin-Op mode.
     */
    public void shutdownConfiguration() {
        // Only valid while no session thread is running, for the same reason as
        // startupConfiguration.
        Preconditions.checkState(!_run.get());
        // Put device back in coin-op mode
        try {
            _protocolHandler.connect();
        } catch (Exception e) {
            _logger.logMessage(
                            "Unable to connect to device to perform shutdown configuration: " + e.getMessage(),
                            CreditSource.Callbacks.MessageType.Error);
            // The device is left in whatever mode it was in when the connection fails.
            return;
        }
        try {
            _protocolHandler.setAddValueMode(false);
            _protocolHandler.setCoinOpEnabled(true);
        } catch (Exception e) {
            _logger.logMessage("Unable to complete shutdown configuration: " + e.getMessage(),
                    CreditSource.Callbacks.MessageType.Error);
        }
        _protocolHandler.disconnect();
    }

    /**
     * Submits a command to the queue and waits for its result.
     * @param callable The command to execute.
     * @return The command's result, or null if interrupted.
     * @throws TimeoutException If execution times out.
     */
    private <T> T submitTask(final Callable<T> callable) throws TimeoutException {
        FutureTask<T> task = new FutureTask<T>(callable);
        try {
            // Worst case a caller waits 4 s for the queue slot and another 4 s for the result,
            // about 8 s in total.
            boolean submitted = _commandQueue.offer(task, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!submitted) {
                // Cancelling keeps the controller loop from running a task whose caller has
                // already given up.
                task.cancel(false);
                throw new TimeoutException("Timed out queuing task");
            }
            // Wait for result
            try {
                return task.get(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException te) {
                // cancel(false) does not stop a task the controller thread has already started.
                task.cancel(false);
                throw new TimeoutException("Timed out waiting for task to execute");
            } catch (ExecutionException ee) {
                // Exceptions thrown inside the command reach callers wrapped in a
                // RuntimeException.
                throw new RuntimeException(ee);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // Callers get null on interrupt and must handle it.
            return null;
        }
    }

    /**
     * Sets the session details, to be used when starting a session.
     * @param sessionDetails The session details.
     */
    public void setSessionDetails(final Map<String, String> sessionDetails) {
        _sessionDetails = sessionDetails;
    }

    /**
     * Retrieves the current credit.
     * Note: avoid running this in the AWT thread as it could cause responsiveness issues.
     * @return The available credit.
     */
    public double getCredit() {
        Double credit = null;
        try {
            credit = submitTask(new Callable<Double>() {
                public Double call() {
                    return _protocolHandler.readEscrow();
                }
            });
        } catch (TimeoutException te) {
            _logger.logMessage("Timed out waiting to issue credit check command.",
                            CreditSource.Callbacks.MessageType.Error);
        } catch (Exception e) {
            _logger.logMessage("Error retrieving credit: " + e.getMessage(), null);
        }
        // A timeout, error or interrupt is reported as zero credit.
        return credit == null ? 0.0 : credit;
    }

    /**
     * Debits credit.
     * Note: avoid running this in the AWT thread as it could cause responsiveness issues.
     * @param amount The amount to debit.
     * @return Whether the debit was successful and the device has updated its escrow or not.
     */
    public synchronized boolean debit(final double amount) {
        boolean success = false;
        try {
            // A null result after an interrupt fails to unbox, is caught below, and is reported as
            // a failed debit.
            success = submitTask(new Callable<Boolean>() {
                public Boolean call() {
                    return _protocolHandler.debitEscrow(amount);
                }
            });
        } catch (TimeoutException te) {
            _logger.logMessage(
                    "Timed out waiting to issue debit command: " + te.getMessage(),
                    CreditSource.Callbacks.MessageType.Error);
        } catch (Exception e) {
            _logger.logMessage("Error performing debit: " + e.getMessage(), null);
        }
        if (success) {
            _logger.logMessage("Debit command successful.", null);
        } else {
            _logger.logMessage("Debit command failed.", CreditSource.Callbacks.MessageType.Error);
        }
        return success;
    }

    /**
     * Returns whether the device can give change, that is, if the last seen credit is at least the minimum change
     * return amount.
     * @return True if change can be returned, false otherwise.
     */
    public boolean canGiveChange() {
        // Uses the last polled value rather than a fresh device read, and needs at least 0.05 of
        // credit.
        if (_lastSeenCredit >= MIN_CHANGE_RETURN_CREDIT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends the continuous run and lets end session sequence commence.
     */
    public void endSession() {
        // The loop sees this after its current poll, so the end sequence starts within about 500
        // ms.
        _run.set(false);
        // Notify waiting threads so they know not to bother waiting
        synchronized (_run) {
            _run.notifyAll();
        }
    }
}
