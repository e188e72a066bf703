/*
 * Device event carrying only the device id, which it hands to CommonDeviceEvent.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import com.papercut.device.web.event.CommonDeviceEvent;

public class WorkflowCompletedEvent extends CommonDeviceEvent {
    public WorkflowCompletedEvent(final long deviceId) {
        super(deviceId);
    }
}
