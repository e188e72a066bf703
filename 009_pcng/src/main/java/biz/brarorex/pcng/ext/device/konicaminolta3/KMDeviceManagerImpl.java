/*
 * Keeps a registry of KMDeviceImpl instances keyed by device ID and runs caller-supplied callbacks
 * against a device, its user session or its pull-print session. Registration and lookup lock this
 * manager, but callbacks run outside that lock. Each with* method refreshes device status before
 * the callback and again in a finally block, so the second refresh runs even when the callback
 * throws.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import java.util.HashMap;
import java.util.Map;

public class KMDeviceManagerImpl implements OpenAPIConstants, KMServiceManager {

	/**
	 * Guarded by this object's monitor; only synchronized methods touch it.
	 */
	private final Map<Long, KMDeviceImpl> _deviceServices = new HashMap<Long, KMDeviceImpl>();
    private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
	
	@Override
	public synchronized DeviceService newDevice(long deviceID, String debugName, StatusCallback statusCallback, boolean eagerTimeout) throws SetupException {
		// A duplicate ID is rejected rather than replacing the existing device.
		if (_deviceServices.containsKey(deviceID)) {
			throw new SetupException("device service already registered: " + deviceID);
		}

		// The device gets whatever integration API the field holds at this moment, so
		// setExtDeviceIntegrationAPI has to run before devices are created.
		KMDeviceImpl newDevice = new KMDeviceImpl(_extDeviceIntegrationAPI, deviceID, debugName, statusCallback, eagerTimeout);
		_deviceServices.put(deviceID, newDevice);
		return newDevice;
	}

	public synchronized void removeDevice(long deviceID) throws SetupException {
		// Map.remove returns null for an unknown ID, which becomes a SetupException; a with* call
		// that already fetched the device keeps using it.
		if (_deviceServices.remove(deviceID) == null) {
			throw new SetupException("device id not registered: " + deviceID);
		}
	}

	public void withDevice(long deviceID, DeviceWrapper wrapper) throws ServiceException {
		KMDeviceImpl deviceService = getDevice(deviceID);

		deviceService.updateStatus();
		try {
			wrapper.run(deviceService);
		} finally {
			deviceService.updateStatus();
		}
	}
	
	public void withUserSession(long deviceID, long userID, UserSessionWrapper wrapper, boolean mustExist) throws ServiceException {
		KMDeviceImpl deviceService = getDevice(deviceID);
		deviceService.updateStatus();
		try {
			UserSession session = deviceService.getUserSession(userID, mustExist);
			// A null session skips the callback without error, and the final status refresh still
			// runs.
			if (session != null) {
				wrapper.run(session);
			}
		} finally {
			deviceService.updateStatus();
		}
	}
	
	public void withCurrentUserSession(long deviceID, UserSessionWrapper wrapper) throws ServiceException {
		KMDeviceImpl deviceService = getDevice(deviceID);
		deviceService.updateStatus();
		try {
			wrapper.run(deviceService.getCurrentPanelUserSession());
		} finally {
			deviceService.updateStatus();
		}
	}

	public void withPullPrintSession(long deviceID, String sessionID, PullPrintSessionWrapper wrapper) throws ServiceException {
		KMDeviceImpl deviceService = getDevice(deviceID);
		deviceService.updateStatus();
		try {
			wrapper.run(deviceService.getCurrentPanelUserSession().getPullPrintSession(sessionID));
		} finally {
			deviceService.updateStatus();
		}
	}

	private synchronized KMDeviceImpl getDevice(long deviceID) throws ServiceException {
		KMDeviceImpl deviceService = _deviceServices.get(deviceID);
		if (deviceService == null) {
			throw new ServiceException("unknown device: " + deviceID);
		}
		return deviceService;
	}

	public synchronized void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
		_extDeviceIntegrationAPI = extDeviceIntegrationAPI;
	}
}
