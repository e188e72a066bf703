/*
 * Keeps one DeviceService per device id and hands them to callers. newService builds an
 * HPServiceImpl and replaces any earlier registration for that id, while removeService and
 * withDevice throw when the id is unknown. withDevice runs its callback while holding this
 * manager's monitor, so callbacks for all devices run one at a time. The integration API should be
 * set before newService, since each new service keeps the reference it is given.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPServiceManagerImpl implements HPServiceManager {
    private static final Logger logger = LoggerFactory.getLogger(HPServiceManagerImpl.class);

    // config items
    @Nullable
    private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;

    // guarded by this
    private final Map<Long, DeviceService> _deviceServices = Maps.newHashMap();

    @Override
    public synchronized DeviceService newService(SoapOutbound soapOutbound, long deviceID, String debugName,
            StatusCallback statusCallback) {
        HPServiceImpl newDevice = new HPServiceImpl(_extDeviceIntegrationAPI, soapOutbound, deviceID, debugName,
                statusCallback);
        // put returns the earlier service, which is only logged and can no longer be reached
        // through this manager.
        DeviceService oldDevice = _deviceServices.put(deviceID, newDevice);
        if (oldDevice != null) {
            logger.debug("HP device registration replacing previous: {}", oldDevice);
        }
        return newDevice;
    }

    @Override
    public synchronized void removeService(long deviceID) throws SetupException {
        if (_deviceServices.remove(deviceID) == null) {
            throw new SetupException("device id not registered: " + deviceID);
        }
    }

    @Override
    public synchronized void withDevice(long deviceID, DeviceWrapper deviceWrapper) throws ServiceException {
        deviceWrapper.run(getDevice(deviceID));
    }

    // note: synchronized to ensure return value is up-to-date
    private synchronized DeviceService getDevice(long deviceID) throws ServiceException {
        DeviceService deviceService = _deviceServices.get(deviceID);
        if (deviceService == null) {
            throw new ServiceException("unknown device: " + deviceID);
        }
        return deviceService;
    }

    public synchronized void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
        _extDeviceIntegrationAPI = extDeviceIntegrationAPI;
    }
}
