/*
 * Process-wide registry that maps device IDs to KMDeviceImpl services and runs caller callbacks
 * against a device, a user session, the current panel user session, or a pull-print session. A
 * device must be registered with newDevice before any with* call, or getDevice throws
 * ServiceException; removeDevice drops it. Each with* call refreshes the device status before and
 * after the callback, the second time in a finally block so it runs even when the callback throws.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import java.util.HashMap;
import java.util.Map;

public class KMDeviceManagerImpl implements OpenAPIConstants, KMServiceManager {

	private static KMDeviceManagerImpl _instance = null;

	private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
	
	private final Map<Long, KMDeviceImpl> _deviceServices = new HashMap<Long, KMDeviceImpl>();
	
	/**
	 * Lazily creates the singleton; synchronized so concurrent first calls create only one
	 * instance.
	 */
	public static synchronized KMServiceManager getInstance() {
		if (_instance == null) {
			_instance = new KMDeviceManagerImpl();
		}
		return _instance;
	}

	/**
	 * A second registration of the same ID is rejected rather than replacing the existing service.
	 */
	public synchronized DeviceService newDevice(long deviceID, String debugName, StatusCallback statusCallback) throws SetupException {
		
		if (_deviceServices.containsKey(deviceID)) {
			throw new SetupException("device service already registered: " + deviceID);
		}
		
		KMDeviceImpl newDevice = new KMDeviceImpl(this, deviceID, debugName, statusCallback);
		_deviceServices.put(deviceID, newDevice);
		
		return newDevice;
	}

	public synchronized void removeDevice(long deviceID) throws SetupException {
		
		if (_deviceServices.remove(deviceID) == null) {
			throw new SetupException("device id not registered: " + deviceID);
		}
	}

	/**
	 * The registry lock covers only the lookup in getDevice, so callbacks for different or the
	 * same device can run concurrently, and a device can be removed while its callback is still
	 * running.
	 */
	public void withDevice(long deviceID, DeviceWrapper wrapper) throws ServiceException {

		KMDeviceImpl deviceService = getDevice(deviceID);

		deviceService.updateStatus();
	
		try {
			wrapper.run(deviceService);
		}
		finally {
			deviceService.updateStatus();
		}
	}

	public void withUserSession(long deviceID, long userID, UserSessionWrapper wrapper) throws ServiceException {

		KMDeviceImpl deviceService = getDevice(deviceID);

		deviceService.updateStatus();

		try {
			wrapper.run(deviceService.getUserSession(userID));
		}
		finally {
			deviceService.updateStatus();
		}
	}
	
	public void withCurrentUserSession(long deviceID, UserSessionWrapper wrapper) throws ServiceException {
		
		KMDeviceImpl deviceService = getDevice(deviceID);

		deviceService.updateStatus();

		try {
			wrapper.run(deviceService.getCurrentPanelUserSession());
		}
		finally {
			deviceService.updateStatus();
		}
	}
	
	public void withPullPrintSession(long deviceID, String sessionID, PullPrintSessionWrapper wrapper) throws ServiceException {

		KMDeviceImpl deviceService = getDevice(deviceID);

		deviceService.updateStatus();

		try {
			// The pull-print session is found through the current panel user's session, not
			// through a user ID.
			wrapper.run(deviceService.getCurrentPanelUserSession().getPullPrintSession(sessionID));
		}
		finally {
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
	
	public synchronized ExtDeviceIntegrationAPI getExtDevIntAPI() {
		return _extDeviceIntegrationAPI;
	}

	public synchronized void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
		_extDeviceIntegrationAPI = extDeviceIntegrationAPI;
	}
}
