/*
 * Base class for device implementations. It stores the job listener and inactivity enabler that
 * are supplied from outside, builds SNMP readers from client configuration, and leaves all device
 * behavior abstract. Both callback fields are read and written under the instance lock, so a
 * subclass reading them on one thread sees the value set on another thread.
 */
package biz.brarorex.ricohmfd.device;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.device.scan.listener.TrackingListener;
import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;

import jp.co.velralio.dsdk.xlet.XletContext;

public abstract class AbstractRicohDevice implements RicohDevice {
    private DeviceJobListener _deviceJobListener;
    private InactivityTimerEnabler _inactivityTimerEnabler;

    /**
     * Final, so subclasses cannot replace this synchronized store; null is accepted and later
     * handed back by the getter.
     */
    public final synchronized void setDeviceJobListener(
            DeviceJobListener deviceJobListener) {
        _deviceJobListener = deviceJobListener;
    }

    protected synchronized DeviceJobListener getDeviceJobListener() {
        return _deviceJobListener;
    }

    /**
     * Same locking rule as the listener: the setter is final and the getter below shares the
     * instance lock.
     */
    public final synchronized void setInactivityTimerEnabler(
            InactivityTimerEnabler inactivityTimerEnabler) {
        _inactivityTimerEnabler = inactivityTimerEnabler;
    }

    protected synchronized InactivityTimerEnabler getInactivityTimerEnabler() {
        return _inactivityTimerEnabler;
    }

    /**
     * Each call builds a new reader from the configured device IP and SNMP community, and applies
     * the MIB config only when one is set. Any failure while building is thrown as a
     * ClientException, which must be unchecked because the method declares no throws clause.
     */
    protected RicohSNMPReader newSNMPReader() {
        ClientConfig conf = ClientConfig.getInstance();
        try {
            RicohSNMPReader r = new RicohSNMPReader(conf.getDeviceIP(),
                    conf.getSnmpCommunity());
            if (conf.getMibConfig() != null) {
                r.setMibConfig(conf.getMibConfig());
            }
            return r;
        } catch (Exception e) {
            throw new ClientException("Unable to create SNMP connection.");
        }
    }

    public abstract TrackingListener getIntegratedScanTrackingListener();

    public abstract void unlock();

    public abstract void lock();

    public abstract long getDeviceLastInUseTime();

    public abstract boolean isJobInProgress();

    public abstract void clearIncompleteSessionJobDetails();

    public abstract ServerConnection.JobDetails getIncompleteSessionJobDetails();

    public abstract void cleanupDeviceMonitoring();

    public abstract ServerConnection.JobDetails endDeviceMonitoring();

    public abstract void beginDeviceMonitoring();

    public abstract void invokeZeroStop();

    public abstract void onDestroyXlet();

    public abstract void onInitXlet(XletContext context) throws RicohDeviceInitException;
}
