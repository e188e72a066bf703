/*
 * Keeps a registry of device services keyed by device ID and runs caller callbacks against a
 * device, one of its user sessions, or a pull print session. Registration, removal, lookup and the
 * API setter are synchronized on the manager, but the callbacks run outside that lock. Each with
 * method looks the device up, refreshes its status, runs the callback, then refreshes the status
 * again in a finally block. Each new device is handed the integration API reference held when it
 * is created, so replacing that reference later does not reach devices that already exist.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KMDeviceManagerImpl implements OpenAPIConstants, KMServiceManager {

	private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
	/**
	 * A plain HashMap; every access goes through a synchronized method, and that keeps it
	 * consistent across threads.
	 */
	private final Map<Long, KMDeviceImpl> _deviceServices = new HashMap<Long, KMDeviceImpl>();
	
	@Override
	public synchronized DeviceService newDevice(
		long deviceID, String debugName, StatusCallback statusCallback, short authAppNo,
		Set<PreAuthResult> authScreens, boolean allowHostBasedLogin, SoapOutbound soapOutbound) throws SetupException {
		
		// A second registration for the same ID is refused rather than replacing the existing
		// service.
		if (_deviceServices.containsKey(deviceID)) {
			throw new SetupException("device service already registered: " + deviceID);
		}
		
		KMDeviceImpl newDevice = new KMDeviceImpl(
			_extDeviceIntegrationAPI,
			deviceID,
			debugName,
			statusCallback,
			authAppNo,
			authScreens, 
			allowHostBasedLogin,
			soapOutbound);
		
		_deviceServices.put(deviceID, newDevice);
		
		return newDevice;
	}
	
	@Override
	public synchronized void removeDevice(long deviceID) throws SetupException {
		// remove returns null when no entry existed, so removing an unknown ID fails instead of
		// passing silently.
		if (_deviceServices.remove(deviceID) == null) {
			throw new SetupException("device id not registered: " + deviceID);
		}
	}

	@Override
	public void withDevice(long deviceID, DeviceWrapper wrapper) throws ServiceException {
		KMDeviceImpl deviceService = getDevice(deviceID);
		
		// Status is refreshed both before and after the callback; the second call sits in finally
		// so it still runs when the callback throws.
		deviceService.updateStatus();
		
		try {
			wrapper.run(deviceService);
		} finally {
			deviceService.updateStatus();
		}
	}

	@Override
	public void withUserSession(long deviceID, long userID, UserSessionWrapper wrapper, boolean mustExist) throws ServiceException {
		KMDeviceImpl deviceService = getDevice(deviceID);
		
		deviceService.updateStatus();
		
		try {
			
			// mustExist is passed through to decide how a missing session is handled; if the
			// lookup returns null, the callback is skipped without error.
			UserSession session = deviceService.getUserSession(userID, mustExist);
			if (session != null) {
				wrapper.run(session);
			}
			
		} finally {
			deviceService.updateStatus();
		}
	}

	@Override
	public void withCurrentUserSession(long deviceID, UserSessionWrapper wrapper) throws ServiceException {
		KMDeviceImpl deviceService = getDevice(deviceID);
		
		deviceService.updateStatus();

		try {
			// The current panel session goes straight to the callback here, with no null check as
			// in withUserSession.
			wrapper.run(deviceService.getCurrentPanelUserSession());
		} finally {
			deviceService.updateStatus();
		}
	}
	
	@Override
	public void withPullPrintSession(long deviceID, String sessionID, PullPrintSessionWrapper wrapper) throws ServiceException {
		KMDeviceImpl deviceService = getDevice(deviceID);
		
		deviceService.updateStatus();
		
		try {
			
			// Any exception from finding the current session or the pull print session still
			// triggers the status refresh below.
			wrapper.run(
				deviceService
					.getCurrentPanelUserSession()
					.getPullPrintSession(sessionID));
			
		} finally {
			deviceService.updateStatus();
		}
	}

	/**
	 * Fails with ServiceException for an unregistered ID, so callers never get a null device.
	 */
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
