/*
 * Adds a query for the extended device type to the base device definition contract.
 */
package biz.brarorex.pcng.ext.device;

import com.papercut.server.lang.ext.device.DeviceDefinition;
import com.papercut.server.lang.ext.device.ExtDeviceType;

public interface ExtDeviceDefinition extends DeviceDefinition {
    ExtDeviceType getDeviceType();
}
