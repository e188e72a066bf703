package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.hibernate.exception.GenericJDBCException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.CannotCreateTransactionException;

/**
 * Handles starting up an ExtDevice in its own thread, monitoring it, notifying it.
 *
 * @see #startDevice(int)
 * @see #stopDevice(boolean)
 */
public class ExtDeviceHandler {
    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceHandler.class);

    private final ExtDevice _device;

    /**
     * The thread running the device
     * @see #startDevice(int)
     */
    private final AtomicReference<Thread> _thread = new AtomicReference<>();
    /** The timestamp of when the device was last stopped */
    private final AtomicLong _stoppedTime = new AtomicLong();
    /** Any error that cased the thread to stop */
    @Nullable
    private volatile Throwable _runError;

    ExtDeviceHandler(final ExtDevice device) {
        _device = device;
    }

    /**
     * Starts the device in a thread
     * @param startCount the number of times the device has been started
     */
    synchronized void startDevice(final int startCount) {
        // A non-null thread means a run is in progress. Only the running thread clears it, in its
        // finally block, so a restart is refused until that thread has fully finished.
        if (_thread.get() != null) {
            logger.warn("Attempted to start already started device: {}. Start count: {}", getFullDeviceName(), startCount);
            return;
        }

        // Example: device "lobby" with startCount 3 gives the thread name dev\lobby {3}. A
        // startCount of 0 or 1 adds no suffix. The Java literal "\\" is a single backslash.
        final String threadName = "dev\\" + _device.getDeviceName() + (startCount <= 1 ? "" : " {" + startCount + "}");
        logger.debug("Starting external device: {}, thread name: {}. Start count: {}", getFullDeviceName(), threadName, startCount);
        _runError = null;
        // The new thread clears _thread inside synchronized (this), so it cannot reach that point
        // until this method returns. The clear therefore always comes after this set.
        _thread.set(Runnables.startInDaemonThread(threadName, this::threadRun));
    }

    /** Requests the device to stop */
    public synchronized void requestStop(final boolean isBeingDeleted) {
        logger.debug("Requested to stop device: {}, Is being deleted: {}", getFullDeviceName(), isBeingDeleted);
        // Failures are logged and swallowed, so stopDevice keeps re-sending requests and waiting
        // instead of aborting.
        try {
            _device.signalStopRequested(isBeingDeleted);
        } catch (Exception e) {
            logger.error("Stop request to device failed: {}", getFullDeviceName(), e);
        }
    }

    /** Notifies external device that the configuration has changed */
    public synchronized void deviceConfigurationChanged() {
        logger.debug("Configuration changed for device: {}", getFullDeviceName());

        // This makes up to 5 attempts with 4 waits of 3 seconds, about 12 seconds plus run time.
        // The monitor is held throughout, so startDevice, requestStop and the device thread's
        // final cleanup all wait for it.
        try {
            runWithRetriesOnDBErrors("deviceConfigurationChanged() for: " + getFullDeviceName(),
                    5,
                    3_000,
                    _device::deviceConfigurationChanged);
        } catch (Throwable e) {
            logger.error("Failed when telling device that configuration changed: {}", getFullDeviceName(), e);
            requestStop(false);
            _runError = e;
        }
    }

    /**
     * Notifies the external device that a user has logged in
     * @param username the username of the logged in user
     */
    void notifyUserLoggedIn(final String username) {
        logger.debug("User {} logged into device: {}", username, getFullDeviceName());
        _device.userLoggedIn(username);
    }

    /** Notifies the external device that a user's session has ended */
    void notifyUserLoggedOut() {
        logger.debug("User logout on device: {}", getFullDeviceName());
        _device.userLoggedOut();
    }

    /**
     * Notifies the external device that it has been registered with the server
     * @param ipAddress the device's IP address
     */
    void notifyDeviceRegistered(final String ipAddress) {
        logger.debug("Device {} at IP address {} registered with the server", getFullDeviceName(), ipAddress);
        _device.deviceRegistered(ipAddress);
    }

    /**
     * Requests the device to stop and waits for it to respond
     * @param isBeingDeleted true if the device is going to be deleted as well as stopping
     */
    void stopDevice(final boolean isBeingDeleted) {
        logger.debug("Stopping device: {}", getFullDeviceName());

        if (!isStarted()) {
            logger.debug("Not started, so nothing to do.");
            return;
        }

        final long WAIT_TIME = 15_000;
        final long WAIT_INCREMENT = 5_000;
        final long waitUntil = System.currentTimeMillis() + WAIT_TIME;
        // The overall budget is 15 seconds, taken in 5-second joins. The stop request is re-sent
        // on every pass, so it is sent at most about three times.
        while (isStarted() && System.currentTimeMillis() < waitUntil) {
            requestStop(isBeingDeleted);
            try {
                logger.debug("Waiting for device to stop: {}", getFullDeviceName());
                final Thread thread = _thread.get();
                // The thread can finish and clear itself between isStarted() and get(), so null
                // here means it has already stopped.
                if (thread != null) {
                    thread.join(WAIT_INCREMENT);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // After the timeout the thread is left running and only a warning is logged.
        if (isStarted()) {
            logger.warn("Timed out waiting for device to stop. Device: {}", getFullDeviceName());
        }
    }

    public boolean isStarted() {
        return _thread.get() != null;
    }

    /** @return the time in milliseconds when the device was last stopped */
    long getStoppedTime() {
        return _stoppedTime.get();
    }
    /** @return the error that caused the device to stop or fail to start, or null if none */
    @Nullable
    Throwable getRunError() {
        return _runError;
    }

    private void threadRun() {
        logger.debug("Started thread for: {}.", getFullDeviceName());

        // The flag is reset before the delay. That way a stop left over from the previous run does
        // not end this one, while a stop requested during the delay still counts.
        _device.setStopRequested(false);

        try {
            // delay a bit before starting
            Uninterruptibles.sleepUninterruptibly(2, TimeUnit.SECONDS);

            // This is a per-thread value, so everything this thread runs is attributed to the
            // device access user.
            ThreadDetails.setValue("USER", SystemUserAccessEnum.DEVICE_ACCESS_USER.getName());

            // Read and verify the configuration on every startup, retrying on DB errors
            runWithRetriesOnDBErrors("readAndVerifyConfiguration() for: " + getFullDeviceName(),
                    10,
                    20_000,
                    () -> {
                logger.debug("Read and verify configuration: '{}'.", getFullDeviceName());
                _device.readAndVerifyConfiguration();
            });

            // The configuration step allows 10 attempts with 9 waits of 20 seconds, up to 3
            // minutes, before execute() is reached.
            logger.debug("Execute device handler.");

            // This blocks for the lifetime of the device. Returning normally or throwing
            // ExtDeviceStopRequestedException both count as a stop without error, and _runError
            // stays null.
            _device.execute();

            logger.debug("Device thread stopped without error: {}", getFullDeviceName());
        } catch (ExtDeviceStopRequestedException e) {
            /* clean stop */
        } catch (Throwable t) {
            _runError = t;
            logger.error("Unexpected error occurred with device: {}. Device is now stopped. Error: {}", getFullDeviceName(), t.getMessage(), t);
        } finally {
            // Both fields are updated under the monitor. A startDevice call that sees no thread
            // will therefore also see the matching stopped time.
            synchronized (this) {
                _thread.set(null);
                _stoppedTime.set(System.currentTimeMillis());
            }
            logger.debug("Device thread stopped: {}", getFullDeviceName());
        }
    }

    /**
     * Retries only GenericJDBCException and CannotCreateTransactionException. Any other exception
     * leaves on the first attempt without retrying. Each attempt runs in its own transaction.
     */
    @SuppressWarnings("SameParameterValue")
    private void runWithRetriesOnDBErrors(final String debugTaskDesc,
                                          final int maxAttempts,
                                          final long retryMillis,
                                          final Runnable runnable) {
        Preconditions.checkArgument(maxAttempts >= 1, "maxAttempts must be at least 1");
        Preconditions.checkArgument(retryMillis >= 0, "retryMillis must be at least 1");

        RuntimeException lastError = null;
        for (int i = 0; i < maxAttempts; i++) {
            // There is no wait before the first attempt. Example: maxAttempts 3 and retryMillis
            // 1000 give run, wait, run, wait, run.
            if (i >= 1) {
                _device.sleep(retryMillis);
            }

            try {
                logger.debug("Performing '{}' attempt {}", debugTaskDesc, i + 1);

                final TransactionHelper txnHelper = (TransactionHelper) getExtDevice().getDeviceAPI()
                        .getService("transactionHelper");

                // Runs the task within a transaction, under the monitor, so the device thread's
                // configuration read and a configuration change never commit the same new entry.
                synchronized (this) {
                    txnHelper.runInTransaction(runnable);
                }

                return;
            } catch (GenericJDBCException | CannotCreateTransactionException e) {
                logger.error("Error occurred in {}. Attempt {} of {}. {}",
                        debugTaskDesc, i + 1, maxAttempts, e.getMessage(), e);
                lastError = e;
            }
        }

        // This cannot be null: maxAttempts is at least 1, and every attempt that did not return
        // has set it. Only the last error is thrown; earlier ones are only logged.
        Preconditions.checkNotNull(lastError);
        throw lastError;
    }

    String getFullDeviceName() {
        return _device.getFullDeviceName();
    }

    public ExtDevice getExtDevice() {
        return _device;
    }
}
