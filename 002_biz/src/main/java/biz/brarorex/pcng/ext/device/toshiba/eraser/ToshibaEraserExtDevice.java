/*
 * Polls one Toshiba eraser over SOAP for its erase, reject and reuse counts, stores them per
 * device, and adds the positive changes to the shared totals held by ToshibaEraserManager. execute
 * relies on the eraserManager and transactionHelper fields, which are only set by
 * readAndVerifyConfiguration, so that must run first. Each poll builds a SOAP client from the
 * device's config using a static port pool, reads the three counts, logs out, then sleeps for the
 * configured period. Any failure marks the device as in error, waits one minute and retries. The
 * next successful connection clears the error state.
 */
package biz.brarorex.pcng.ext.device.toshiba.eraser;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.util.SimpleObjectPool;

import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import com.sun.xml.ws.client.ClientTransportException;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import toshiba.eraser.outputmanagementservice.EBridgeServiceException;
import toshiba.eraser.outputmanagementservice.OutputManagementServicePortType;

@Component
@Scope("prototype")
public class ToshibaEraserExtDevice
        extends ExtDevice {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaEraserExtDevice.class);

    /**
     * Volatile so that values assigned by readAndVerifyConfiguration are visible to whichever
     * thread runs execute.
     */
    private volatile ToshibaEraserManager eraserManager;
    private volatile TransactionHelper transactionHelper;
    /**
     * Guards requestStop so that repeated delete calls decrement the shared device count only
     * once.
     */
    private boolean deleted = false;

    private static final int DEFAULT_POLL_PERIOD_SECS = 600;
    
    /**
     * Used when port-num is blank, "DEFAULT" or not a number; secure-odca chooses between this and
     * the secure port.
     */
    private static final int DEFAULT_ODCA_PORT = 49629;
    private static final int DEFAULT_ODCA_SECURE_PORT = 49630;

    /**
     * Static, so every eraser device draws ports from one pool keyed by service URI; the factory
     * builds a port for a URI.
     */
    static private final SimpleObjectPool<URI, OutputManagementServicePortType> portPool = new SimpleObjectPool<>(uri -> ToshibaEraserSoapOutbound.getOutputManagementServicePort(uri), 600, TimeUnit.SECONDS);
    
    @Autowired
    public ToshibaEraserExtDevice(final ExtDeviceAPI extDeviceAPI) {
        super.setDeviceAPI(extDeviceAPI);
    }

    /**
     * Reads hostname, credentials and port inside a transaction. AtomicReferences carry the values
     * out of the lambda, whose captured locals must be effectively final. A blank hostname aborts
     * with ServiceException.
     */
    private ToshibaEraserSoapOutbound getSoapOutbound(final long deviceId) throws EBridgeServiceException {
        final AtomicReference<URI> uri = new AtomicReference<>();
        final AtomicReference<String> adminUser = new AtomicReference<>();
        final AtomicReference<String> adminPassword = new AtomicReference<>();
        transactionHelper.runInTransaction(() -> {
            final String hostName = getDeviceAPI().getDeviceConfig(deviceId, "system.hostname");
            if (StringUtils.isBlank(hostName)) {
                throw new ServiceException("Device network hostname not defined for device id: " + deviceId);
            }
            // Keys are prefixed by the manager, so this reads
            // "ext-device.toshiba.eraser.ext-device.admin.username".
            adminUser.set(getDeviceConfig("ext-device.admin.username"));
            adminPassword.set(getDeviceConfig("ext-device.admin.password"));
            
            // Only "Y" or "y" selects the secure connection; blank or any other value means plain.
            final boolean secure = "Y".equalsIgnoreCase(getDeviceConfig("secure-odca"));
            int portNum = secure ? DEFAULT_ODCA_SECURE_PORT : DEFAULT_ODCA_PORT;
            final String portConfig = getDeviceConfig("port-num");
            // Example: "DEFAULT" with secure-odca "Y" gives 49630; "8080" gives 8080 whatever
            // secure is; "abc" logs an error and keeps the default.
            if (StringUtils.isNotBlank(portConfig) && !"DEFAULT".equalsIgnoreCase(portConfig)) {
                try {
                    portNum = Integer.parseInt(portConfig);
                } catch (final NumberFormatException nfe) {
                    logger.error("Invalid port number ({}) for toshiba device, using default: {}", portConfig, portNum);
                }
            }
            
            uri.set(ToshibaEraserSoapOutbound.getOutputManagerServiceURI(hostName, portNum, secure));
        });

        // Once the outbound object is built it holds the pooled port; the finally block only
        // returns the port to the pool when the constructor threw.
        final SimpleObjectPool.PoolRef<OutputManagementServicePortType> port = portPool.acquire(uri.get());
        ToshibaEraserSoapOutbound soapOutbound = null;
        try {
            soapOutbound = new ToshibaEraserSoapOutbound(port, adminUser.get(), adminPassword.get());
        } finally {
            if (soapOutbound == null) {
                // Couldn't create so put back to pool
                port.release();
            }
        }
        
        return soapOutbound;
    }

    /**
     * The outer loop restarts after an error, and the inner loop polls until a stop is requested.
     * An ExtDeviceStopRequestedException is swallowed, so the outer loop condition decides whether
     * to exit.
     */
    @Override
    public void execute() {
        boolean inError = false;
        boolean doStatus = true;

        // Registered once per execute call, so the manager's anyErasersEnabled reflects running
        // devices.
        eraserManager.incEraserDevices();
        logger.debug("Start Toshiba Eraser loop: enabled devices = " + eraserManager.getNumEraserDevices());
        
        while (!isStopRequested()) {
            try {
                for (;;) {
                    if (isStopRequested()) {
                        return;
                    }
                    // Rebuilt on every poll, so changes to host, port or credentials take effect
                    // on the next cycle.
                    final ToshibaEraserSoapOutbound soapOutbound = getSoapOutbound(getDeviceId());
                    getDeviceAPI().updateDeviceStatusActivityTime(getDeviceId());
                    // inError is set only by the catch blocks, so the first successful connection
                    // after a failure clears the error state and forces a status update.
                    if (inError) {
                        getDeviceAPI().clearDeviceErrorState(getDeviceId());
                        inError = false;
                        doStatus = true;
                    }
                    try {
                        // Only a change in the erased count sets changed; if only reject or reuse
                        // counts rise, they are stored but the status text is not rewritten.
                        final boolean changed = updateErasedSheetsCounter(soapOutbound.getEraseCount());
                        updateRejectedSheetsCounter(soapOutbound.getRejectCount());
                        updateReusedSheetsCounter(soapOutbound.getReuseCount());
                        
                        // doStatus starts true and is reset on recovery, so the status is written
                        // on the first good poll even if nothing changed.
                        if (changed || doStatus) {
                            doStatus = false;
                            if (logger.isDebugEnabled()) {
                                logger.debug("Successfully retrieved counters: " + getErasedSheetsCounter()
                                        + " Erased Sheets, " + getReusedSheetsCounter() + " Reused Sheets, "
                                        + getRejectedSheetsCounter() + " Rejected Sheets.");
                            }
                            getDeviceAPI().updateDeviceStatus(
                                    getDeviceId(),
                                    false,
                                    "Successfully retrieved counters from device.");
                        }
                    } finally {
                        // Logging out in finally ends the device session even when reading a
                        // counter throws.
                        soapOutbound.logout();
                    }

                    // Re-read every cycle; the default of 600 sleeps 600000 ms, and the long
                    // multiplication avoids int overflow for large periods.
                    final int pollSeconds = getConfigInt("polling-period-seconds", DEFAULT_POLL_PERIOD_SECS);
                    sleep(pollSeconds * 1000L);
                }
            } catch (final ExtDeviceStopRequestedException ignored) {

            } catch (final EBridgeServiceException ebse) {
                // Each failure type is passed to its own ToshibaUtils handler with the device API,
                // and inError makes the next successful poll clear the reported error.
                inError = true;
                ToshibaUtils.handleEBridgeServiceException(ebse, getDeviceId(), getDeviceAPI());
                
            } catch (final ClientTransportException cte) {
                inError = true;
                ToshibaUtils.handleConnectionException(cte, getDeviceId(), getDeviceAPI());

            } catch (final Throwable t) {
                inError = true;
                ToshibaUtils.handleThrowable(t, getDeviceId(), getDeviceAPI());
            }

            // The retry delay is fixed and does not depend on polling-period-seconds; it is
            // skipped when stopping so the loop exits promptly.
            if (!isStopRequested()) {
                // Wait 1 minute before retrying
                sleep(60 * 1000);
            }
        }
    }

    /**
     * @param latestErasedSheetsCounter
     * @return true if the sheets count value has changed
     */
    private boolean updateErasedSheetsCounter(final int latestErasedSheetsCounter) {
        // Examples: stored 100, device 130 gives a delta of 30, which is added to the total, and
        // 130 is stored. Stored 100, device 20 looks like a reset, so 20 is added. Stored 0,
        // device 500 only sets a baseline. Stored 100, device 0 gives a delta of 0, so nothing is
        // stored and 100 is kept until the count rises again.
        final int erasedSheetsCounter = getErasedSheetsCounter();
        int delta = latestErasedSheetsCounter - erasedSheetsCounter;
        if (delta < 0) {
            // assume reset of eraser sheet count device-side
            delta = latestErasedSheetsCounter;
            logger.debug("Eraser Device sheet counter gone backward. Assumed reset.  "
                    + "Previous erased sheets counter = " + erasedSheetsCounter
                    + " Latest erased sheets counter = " + latestErasedSheetsCounter
                    + " Use erased sheets delta = " + delta);
        }
        if (delta > 0) {
            if (erasedSheetsCounter > 0) {
                // A zero previous count is the initial value and is not added to the total
                eraserManager.updateTotalNumberOfErasedSheets(delta);
            }
            setErasedSheetsCounter(latestErasedSheetsCounter);
            return true;
        }
        return false;
    }

    /**
     * @param latestRejectedSheetsCounter
     * @return true if the sheets count value has changed
     */
    private boolean updateRejectedSheetsCounter(final int latestRejectedSheetsCounter) {
        // Same delta and reset rules as the erased counter, applied to rejected sheets; execute
        // ignores the return value.
        final int rejectedSheetsCounter = getRejectedSheetsCounter();
        int delta = latestRejectedSheetsCounter - rejectedSheetsCounter;
        if (delta < 0) {
            // assume reset of eraser sheet count device-side
            delta = latestRejectedSheetsCounter;
            logger.debug("Rejected Device sheet counter gone backward. Assumed reset.  "
                    + "Previous rejected sheets counter = " + rejectedSheetsCounter
                    + " Latest rejected sheets counter = " + latestRejectedSheetsCounter
                    + " Use rejected sheets delta = " + delta);
        }
        if (delta > 0) {
            if (rejectedSheetsCounter > 0) {
                // A zero previous count is the initial value and is not added to the total
                eraserManager.updateTotalNumberOfRejectedSheets(delta);
            }
            setRejectedSheetsCounter(latestRejectedSheetsCounter);
            return true;
        }
        return false;
    }

    /**
     * @param latestReusedSheetsCounter
     * @return true if the sheets count value has changed
     */
    private boolean updateReusedSheetsCounter(final int latestReusedSheetsCounter) {
        // Same delta and reset rules as the erased counter, applied to reused sheets; execute
        // ignores the return value.
        final int reusedSheetsCounter = getReusedSheetsCounter();
        int delta = latestReusedSheetsCounter - reusedSheetsCounter;
        if (delta < 0) {
            // assume reset of eraser sheet count device-side
            delta = latestReusedSheetsCounter;
            logger.debug("Reused Device sheet counter gone backward. Assumed reset.  "
                    + "Previous reused sheets counter = " + reusedSheetsCounter
                    + " Latest reused sheets counter = " + latestReusedSheetsCounter
                    + " Use reused sheets delta = " + delta);
        }
        if (delta > 0) {
            if (reusedSheetsCounter > 0) {
                // A zero previous count is the initial value and is not added to the total
                eraserManager.updateTotalNumberOfReusedSheets(delta);
            }
            setReusedSheetsCounter(latestReusedSheetsCounter);
            return true;
        }
        return false;
    }

    /**
     * Counters live in device config rather than fields, so they persist across restarts; blank or
     * invalid values read as 0.
     */
    public synchronized int getErasedSheetsCounter() {
        return getConfigInt("num-erased-sheets", 0);
    }

    public synchronized void setErasedSheetsCounter(final int eraserCount) {
        logger.debug("Set persistent config eraser count to " + eraserCount);
        setDeviceConfig("num-erased-sheets", Integer.toString(eraserCount));
    }

    public synchronized int getRejectedSheetsCounter() {
        return getConfigInt("num-rejected-sheets", 0);
    }

    public synchronized void setRejectedSheetsCounter(final int rejectCount) {
        logger.debug("Set persistent config eraser attempts count to " + rejectCount);
        setDeviceConfig("num-rejected-sheets", Integer.toString(rejectCount));
    }

    public synchronized int getReusedSheetsCounter() {
        return getConfigInt("num-reused-sheets", 0);
    }

    public synchronized void setReusedSheetsCounter(final int reusedCount) {
        logger.debug("Set persistent config reused count to " + reusedCount);
        setDeviceConfig("num-reused-sheets", Integer.toString(reusedCount));
    }

    /**
     * Re-runs readAndVerifyConfiguration so any newly blank settings get defaults again before
     * interruptSleep is called.
     */
    @Override
    public void deviceConfigurationChanged() {
        readAndVerifyConfiguration();

        interruptSleep();
    }

    /**
     * The manager prefixes the name, so "port-num" is stored as
     * "ext-device.toshiba.eraser.port-num" for this device id.
     */
    private void setDeviceConfig(final String name, final String value) {
        eraserManager.setDeviceConfig(getDeviceId(), name, value);
    }

    private String getDeviceConfig(final String name) {
        return eraserManager.getDeviceConfig(getDeviceId(), name);
    }

    /**
     * Looks up the two services, then fills in only blank settings with defaults and never
     * overwrites a set value; for example, a blank port-num becomes "DEFAULT" and a blank
     * num-erased-sheets becomes "0".
     */
    @Override
    public void readAndVerifyConfiguration() {
        eraserManager = (ToshibaEraserManager) getDeviceAPI().getService("toshibaEraserManager");
        transactionHelper = (TransactionHelper) getDeviceAPI().getService("transactionHelper");

        final String portConfig = getDeviceConfig("port-num");
        if (StringUtils.isBlank(portConfig)) {
            setDeviceConfig("port-num", "DEFAULT");
        }
        
        final String portSecureConfig = getDeviceConfig("secure-odca");
        if (StringUtils.isBlank(portSecureConfig)) {
            setDeviceConfig("secure-odca", "N");
        }

        final String erasedSheetCounterConfig = getDeviceConfig("num-erased-sheets");
        if (StringUtils.isBlank(erasedSheetCounterConfig)) {
            setDeviceConfig("num-erased-sheets", "0");
        }
        
        final String erasedSheetRejectConfig = getDeviceConfig("num-rejected-sheets");
        if (StringUtils.isBlank(erasedSheetRejectConfig)) {
            setDeviceConfig("num-rejected-sheets", "0");
        }
        
        final String erasedSheetReuseConfig = getDeviceConfig("num-reused-sheets");
        if (StringUtils.isBlank(erasedSheetReuseConfig)) {
            setDeviceConfig("num-reused-sheets", "0");
        }
        
        final String pollPeriodConfig = getDeviceConfig("polling-period-seconds");
        if (StringUtils.isBlank(pollPeriodConfig)) {
            setDeviceConfig("polling-period-seconds", Integer.toString(DEFAULT_POLL_PERIOD_SECS));
        }
    }

    /**
     * Only deletion unregisters the device from the manager's count; a plain stop leaves the count
     * unchanged.
     */
    @Override
    public void requestStop(final boolean isBeingDeleted) {
        if (isBeingDeleted) {
            if (!deleted) {
                deleted = true;
                eraserManager.decEraserDevices();
                logger.debug("Delete Toshiba device: enabled devices = " + eraserManager.getNumEraserDevices());
            }
        }
    }

    /**
     * An empty value returns the default silently. A non-numeric value, including one with spaces
     * such as " 5", logs an error and also returns the default.
     */
    private int getConfigInt(final String key, final int defaultVal) {
        final String s = getDeviceConfig(key);
        int val = defaultVal;
        if (StringUtils.isNotEmpty(s)) {
            try {
                val = Integer.parseInt(s);
            } catch (final NumberFormatException e) {
                logger.error(key + " has invalid value '" + s + "' ,error=" + e);
            }
        }
        return val;

    }
}
