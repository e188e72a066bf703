/*
 * Declares the configuration keys and shared totals that eraser devices use. Per-device settings
 * and the last counter readings are read and written by device id, while sheet totals and the
 * count of enabled eraser devices are held by the manager for all devices together.
 */
package biz.brarorex.pcng.ext.device.toshiba.eraser;

import com.papercut.server.lang.ext.device.EraserDevicesModel;

public interface ToshibaEraserManager  extends EraserDevicesModel {
	
	public static final String TOSHIBA_PREFIX = "ext-device.toshiba.eraser.";
	/**
	 * A blank value or "DEFAULT" selects the built-in port for the chosen protocol.
	 */
	public static final String DEVICE_PORT = "port-num";
	public static final String SERIAL_NUMBER = "serial-number";
	public static final String ODCA_SECURE = "secure-odca";
	/**
	 * The three counter keys hold the last raw reading from the device, not a running total.
	 */
	public static final String ERASED_SHEETS_COUNTER = "num-erased-sheets";
	public static final String ERASED_SHEETS_REJECT_COUNTER = "num-rejected-sheets";
	public static final String ERASED_SHEETS_REUSE_COUNTER = "num-reused-sheets";
	
	public static final String POLL_PERIOD_SECS = "polling-period-seconds";
	
	public String getDeviceConfig(long deviceId, String name);
	public void setDeviceConfig(long deviceId, String name, String value);

	/**
	 * Called with the positive growth of a counter since its last stored reading.
	 */
	public void updateTotalNumberOfErasedSheets(int n);
	public void updateTotalNumberOfRejectedSheets(int n);
	public long getTotalNumberOfRejectedSheets();
	public void updateTotalNumberOfReusedSheets(int n);
	public long getTotalNumberOfReusedSheets();
	
	public int getNumEraserDevices();
	public void incEraserDevices();
	public void decEraserDevices();
}
