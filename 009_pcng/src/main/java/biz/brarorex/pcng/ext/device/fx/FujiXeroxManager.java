/*
 * Looks up per-device sessions by id and exposes a shared refresh flag, the application name, and
 * the integration API.
 */
package biz.brarorex.pcng.ext.device.fx;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import java.util.concurrent.atomic.AtomicReference;

public interface FujiXeroxManager {

	public AtomicReference<Boolean> getRefreshReference();

	public DeviceSession getDeviceSession(long deviceId);

	public String getApplicationName();

	public ExtDeviceIntegrationAPI getExtDevAPI();
}
