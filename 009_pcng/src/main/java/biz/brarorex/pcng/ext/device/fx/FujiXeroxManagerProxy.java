/*
 * Delegates every FujiXeroxManager call to an implementation that is loaded at construction time.
 * If loading fails, each getter returns null instead of throwing. The two setters reach the
 * delegate's own setter methods by reflection.
 */
package biz.brarorex.pcng.ext.device.fx;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.CreditUtilities;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class FujiXeroxManagerProxy implements FujiXeroxManager {

	private static final Logger logger = Logger
			.getLogger(FujiXeroxManagerProxy.class);

	/**
	 * Stays null whenever loading failed; every method checks it first.
	 */
	private FujiXeroxManager _delegate;
	
	public FujiXeroxManagerProxy() {
		try {
			// Because the class is named only as a string, there is no compile-time dependency on
			// it. A missing class, a ClassCastException or a constructor failure all fall into the
			// catch below.
			_delegate = (FujiXeroxManager)Class.forName("biz.brarorex.pcng.ext.device.fx.FujiXeroxManagerImpl").newInstance();
		} catch (Exception ex) {
			_delegate = null;
		}
	}

	@Override
	public AtomicReference<Boolean> getRefreshReference() {
		return _delegate != null ? _delegate.getRefreshReference() : null;
	}

	@Override
	public DeviceSession getDeviceSession(long deviceId) {
		return _delegate != null ? _delegate.getDeviceSession(deviceId) : null;
	}

	@Override
	public String getApplicationName() {
		return _delegate != null ? _delegate.getApplicationName() : null;
	}

	@Override
	public ExtDeviceIntegrationAPI getExtDevAPI() {
		return _delegate != null ? _delegate.getExtDevAPI() : null;
	}

	public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
		// With no delegate, the value is dropped without logging.
		if (_delegate != null) {
			try {
				// Reflection is used because this setter is not part of the FujiXeroxManager
				// interface. A delegate lacking it throws NoSuchMethodException, which is logged
				// and not rethrown.
				_delegate.getClass().getMethod("setExtDeviceIntegrationAPI", ExtDeviceIntegrationAPI.class).invoke(_delegate, extDeviceIntegrationAPI);
			} catch (Exception ex) {
				logger.error(ex,ex);
			}
		}
	}
	
	public void setCreditUtilities(CreditUtilities creditUtilities) {
		if (_delegate != null) {
			try {
				_delegate.getClass().getMethod("setCreditUtilities", CreditUtilities.class).invoke(_delegate, creditUtilities);
			} catch (Exception ex) {
				logger.error(ex,ex);
			}
		}
	}
}
