/*
 * Runs one ExtDevice on its own daemon thread and tracks its life. startDevice creates the thread,
 * which runs threadRun: a two-second pause, readAndVerifyConfiguration, then execute, with a
 * finally block that clears the thread and started flag and records the stop time. requestStop and
 * deviceConfigurationChanged pass signals to the device, and stopDevice keeps signalling while
 * joining the thread until it ends or a minute passes. _thread, _started, _stoppedTime and
 * _runError are guarded by this handler's monitor, which is released during the device's work and
 * the join so threadRun's finally can take it.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ThreadDetails;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtDeviceHandler {

    private static final Log logger = LogFactory.getLog(ExtDeviceHandler.class);

    private ExtDevice _device;
    /**
     * Non-null from startDevice until threadRun's finally clears it; startDevice uses it to refuse
     * a second start.
     */
    private Thread _thread;
    private boolean _started;
    /**
     * Zero until the device thread has ended once; set from System.currentTimeMillis().
     */
    private long _stoppedTime;
    /**
     * Reset on each start; set by threadRun on an uncaught throwable other than a stop request, or
     * by deviceConfigurationChanged.
     */
    private Throwable _runError;

    public ExtDeviceHandler(ExtDevice device) {
        _device = device;
        _started = false;
    }

    /**
     * startCount only shapes the thread name: 1 or less gives "dev\name", 3 gives "dev\name {3}".
     */
    public synchronized void startDevice(final int startCount) {

        if (_thread != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Attempted to start already started device: " + getFullDeviceName());
            }
            return;
        }

        // Set before the thread runs, so isStarted is already true and a stopDevice call made
        // right away waits instead of returning.
        _started = true;
        _runError = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Starting external device: " + getFullDeviceName());
        }

        // Clears a flag left by an earlier stop; otherwise the device's first sleep in the new run
        // would throw straight away.
        _device.setStopRequested(false);

        _thread = new Thread(new Runnable() {
            public void run() {
                threadRun();
            }
        }, "dev\\" + _device.getDeviceName() +
                (startCount <= 1 ? "" : " {" + startCount + "}"));
        _thread.setDaemon(true);
        _thread.start();
    }

    public synchronized void requestStop(boolean isBeingDeleted) {
        if (logger.isDebugEnabled()) {
            logger.debug("Requested to stop device: " + getFullDeviceName());
        }

        try {
            // Sets the stop flag, waking any sleep, and then calls the device's own requestStop;
            // failures are only logged so stopDevice's loop keeps running.
            _device.signalStopRequested(isBeingDeleted);
        } catch (Exception e) {
            // log. swallow
            logger.error("Stop request to device failed: " + getFullDeviceName(), e);
        }
    }

    public synchronized void deviceConfigurationChanged() {
        if (logger.isDebugEnabled()) {
            logger.debug("Configuration changed for device: " + getFullDeviceName());
        }

        try {
            _device.deviceConfigurationChanged();
        } catch (Throwable e) {
            // log and then request this device to stop.
            logger.error("Failed when telling device that configuration changed: " + getFullDeviceName(), e);
            // The error is stored after the stop request; threadRun may replace it if the thread
            // then ends with another error.
            requestStop(false);
            _runError = e;
        }
    }


    public void stopDevice(boolean isBeingDeleted) {

        synchronized (this) {
            if (logger.isDebugEnabled()) {
                logger.debug("Stopping device: " + getFullDeviceName());
            }
            // The lock is dropped after this check so the join below never blocks threadRun's
            // finally from taking the monitor.
            if (!isStarted() || _thread == null) {
                // Not started correctly, or already stopped
                logger.debug("Not started, so nothing to do: " + _thread);
                return;
            }
        }

        final long WAIT_TIME = 1000 * 60;
        final long WAIT_INCREMENT = 1000 * 5;

        // The stop signal is resent on each pass; a 60-second budget with 5-second joins allows
        // about twelve passes.
        final long waitUntil = System.currentTimeMillis() + WAIT_TIME;

        while (isStarted() && System.currentTimeMillis() < waitUntil) {

            requestStop(isBeingDeleted);

            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("Waiting for device to stop: " + getFullDeviceName());
                }

                Thread t;
                synchronized (this) {
                    if (_thread == null) {
                        // Thread stopped on its own
                        break;
                    }
                    // The reference is copied under the lock because threadRun may set _thread to
                    // null at any moment.
                    t = _thread;
                }

                // wait to stop
                t.join(WAIT_INCREMENT);
            } catch (InterruptedException e) {
                // Restores the interrupt status and leaves the loop; the check below then throws
                // if the device is still running.
                Thread.currentThread().interrupt();
                break;
            }
        }

        if (isStarted()) {
            // We have not been able to stop this device in the time allocated. Throw error back
            // to caller so they are aware that this device is still running.
            throw new ApplicationException(
                    "Unable to stop ext device: " + getFullDeviceName() + ". Timed out, waiting for stop.");
        }
    }


    public synchronized boolean isStarted() {
        return _started;
    }

    public synchronized long getStoppedTime() {
        return _stoppedTime;
    }

    public synchronized Throwable getRunError() {
        return _runError;
    }

    private final void threadRun() {
        try {
            // sleep 2 seconds on startup
            try {
                // An interruption of this pause is swallowed and start-up goes on.
                Thread.sleep(2000);
            } catch (Exception e) {
            }


            ThreadDetails.setValue("USER", "[system] (device)");
            // A failure here skips execute and goes to the catch below, so the device stops with
            // that error recorded.
            _device.readAndVerifyConfiguration();
            synchronized (this) {
                _started = true;
            }
            _device.execute();
        } catch (ExtDeviceStopRequestedException sre) {
            // swallow. This is expected to occur.
        } catch (Throwable t) {
            // Capture error details so they can be retrieved via getRunError().
            synchronized (this) {
                _runError = t;
            }
            logger.error("Unexpected error occurred with device: " + getFullDeviceName()
                    + ". Device is now stopped. Error: " + t.getMessage(), t);
        } finally {
            synchronized (this) {
                // Clearing these lets startDevice start the device again and ends stopDevice's
                // wait loop.
                _started = false;
                _thread = null;
                _stoppedTime = System.currentTimeMillis();
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Device thread stopped: " + getFullDeviceName());
            }
        }
    }

    public String getFullDeviceName() {
        return _device.getFullDeviceName();
    }

    public ExtDevice getExtDevice() {
        return _device;
    }
}
