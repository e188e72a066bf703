/*
 * Declares the operations the client uses to drive a device through the Xlet lifecycle, job
 * monitoring, locking and inactivity tracking. It also defines two callback types and the
 * exception raised when initialization fails.
 */
package biz.brarorex.ricohmfd.device;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.device.scan.listener.TrackingListener;

import jp.co.velralio.dsdk.xlet.XletContext;

public interface RicohDevice {
    public interface DeviceJobListener {
        boolean completedCopies(ServerConnection.JobDetails completedJob);
    }

    public interface InactivityTimerEnabler {
        void enableInactivityTimer(boolean enable);
    }

    /**
     * Carries two texts: the message passed to Exception for logs and a separate user message for
     * display. The cause is stored in its own field and returned by getCause, which is final so
     * subclasses keep that behavior.
     */
    public static class RicohDeviceInitException extends Exception {
        private static final long serialVersionUID = 1L;
        private final Throwable _cause;
        private final String _userMessage;

        public RicohDeviceInitException(String message, String userMessage, Throwable cause) {
            super(message);
            _cause = cause;
            _userMessage = userMessage;
        }

        public String getUserMessage() {
            return _userMessage;
        }

        @Override
        public final Throwable getCause() {
            return _cause;
        }
    }

    void onInitXlet(XletContext context) throws RicohDeviceInitException;

    void onDestroyXlet();

    void invokeZeroStop();

    void beginDeviceMonitoring();

    ServerConnection.JobDetails endDeviceMonitoring();

    void cleanupDeviceMonitoring();

    ServerConnection.JobDetails getIncompleteSessionJobDetails();

    void clearIncompleteSessionJobDetails();

    boolean isJobInProgress();

    long getDeviceLastInUseTime();

    void lock();

    void unlock();

    void setDeviceJobListener(DeviceJobListener deviceJobListener);

    TrackingListener getIntegratedScanTrackingListener();

    void setInactivityTimerEnabler(InactivityTimerEnabler enableInactivityTimer);

}
