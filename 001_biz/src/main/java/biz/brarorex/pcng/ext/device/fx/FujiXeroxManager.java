/*
 * Declares how to get a device's session by id, plain or validated, either possibly null, plus the
 * application name and integration API.
 */
package biz.brarorex.pcng.ext.device.fx;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import javax.annotation.Nullable;

public interface FujiXeroxManager {

  @Nullable
  DeviceSession getDeviceSession(long deviceId);

  @Nullable
  DeviceSession getAndValidateDeviceSession(long deviceId);

  String getApplicationName();

  ExtDeviceIntegrationAPI getExtDevAPI();

}
