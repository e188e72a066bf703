/*
 * Keeps one DeviceService per device id and hands it to callers through withDevice. newService
 * builds an HPServiceImpl using the integration API set through setExtDeviceIntegrationAPI, so
 * that setter must run before the first registration; registering an id again replaces its
 * service. Every method synchronizes on the manager.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service implementation.
 */
public class HPServiceManagerImpl implements HPServiceManager {

   private static final Log logger = LogFactory.getLog(HPServiceManagerImpl.class);

   /**
    * Null until setExtDeviceIntegrationAPI runs; services created before then are given a null
    * API.
    */
   @Nullable
   private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;

   /**
    * A plain HashMap, safe here because every access happens inside a synchronized method.
    */
   private final Map<Long, DeviceService> _deviceServices = Maps.newHashMap();

   /**
    * {@inheritDoc}
    */
   public synchronized DeviceService newService(SoapOutbound soapOutbound,
         long deviceID, String serviceName, StatusCallback statusCallback)
         throws SetupException {
      HPServiceImpl newDevice = new HPServiceImpl(_extDeviceIntegrationAPI,
            soapOutbound, deviceID, serviceName, statusCallback);

      // put returns the replaced service, which is only logged and no longer reachable through
      // this manager.
      DeviceService oldDevice = _deviceServices.put(deviceID, newDevice);

      if (oldDevice != null && logger.isDebugEnabled()) {
         logger.debug("HP device registration replacing previous: "
               + oldDevice);
      }

      return newDevice;
   }

   /**
    * {@inheritDoc}
    */
   public synchronized void removeService(long deviceID) throws SetupException {
      if (_deviceServices.remove(deviceID) == null) {
         throw new SetupException("device id not registered: " + deviceID);
      }
   }

   /**
    * {@inheritDoc}
    */
   public synchronized void withDevice(long deviceID,
         DeviceWrapper deviceWrapper) throws ServiceException {
      // The action runs inside this synchronized method, so actions for all devices run one at a
      // time while the manager lock is held.
      deviceWrapper.run(getDevice(deviceID));
   }

   /**
    * Get the service for the specified device, or fail.
    */
   private synchronized DeviceService getDevice(long deviceID)
         throws ServiceException {
      DeviceService deviceService = _deviceServices.get(deviceID);

      if (deviceService == null) {
         throw new ServiceException("unknown device: " + deviceID);
      }

      return deviceService;
   }

   /**
    * Sets the external device integration API.
    */
   public synchronized void setExtDeviceIntegrationAPI(
         ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
      _extDeviceIntegrationAPI = extDeviceIntegrationAPI;
   }
}
