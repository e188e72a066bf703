/*
 * Runs a V1 Toshiba device as a prototype-scoped worker. Its execute loop repeatedly reads the
 * serial number through ToshibaDeviceManager and registers the device with it. A successful round
 * clears any earlier error state and waits four minutes. A failure is reported through
 * ToshibaUtils.handleThrowable and followed by a reconnect delay, until a stop is requested.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ToshibaV1ExtDevice extends ToshibaExtDevice {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaV1ExtDevice.class);

    /**
     * 240,000 ms, that is four minutes between serial fetches.
     */
    private static final long FETCH_SERIAL_PERIOD_MILLIS = 240000L;

    @Autowired
    public ToshibaV1ExtDevice(ToshibaDeviceManager toshibaManager, ExtDeviceAPI extDeviceAPI) {
        super(toshibaManager);
        super.setDeviceAPI(extDeviceAPI);
    }

    @Override
    public void readAndVerifyConfiguration() {
        super.readAndVerifyConfiguration();
    }

    @Override
    protected ToshibaDeviceVersion getDeviceVersion() {
        return ToshibaDeviceVersion.V1;
    }

    public void execute() {
        boolean inError = false;
        // The outer loop restarts the inner one after a failure. inError carries across rounds, so
        // the next successful round knows to clear the error state.
        while (!isStopRequested()) {
            try {
                while (!isStopRequested()) {
                    String serialNo = toshibaManager.getDeviceSerialNumber(hostName, getDeviceId());
                    registerThisDevice(serialNo);
                    updateStatusAndCleanErrorState(inError);

                    inError = false;
                    sleepBetweenSerialFetch();
                }
            } catch (ExtDeviceStopRequestedException e) {
                // Normal signal to stop device; swallow
            } catch (Throwable e) {
                inError = true;
                ToshibaUtils.handleThrowable(e, getDeviceId(), getDeviceAPI());
            }
            if (!isStopRequested()) {
                sleepBeforeReconnect();
            }
        }
    }

    public void requestStop(boolean isBeingDeleted) {
        // Only unregisters from the manager, whatever isBeingDeleted says. The execute loop itself
        // ends when isStopRequested turns true.
        toshibaManager.unregisterDevice(getDeviceId());
    }

    protected void sleepBetweenSerialFetch() {
        sleep(FETCH_SERIAL_PERIOD_MILLIS);
    }
}
