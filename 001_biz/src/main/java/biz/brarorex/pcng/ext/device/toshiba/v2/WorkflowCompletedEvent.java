/*
 * Event type that adds nothing to CommonDeviceEvent except its own class, so listeners can tell it
 * apart; it carries only the device id.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import com.papercut.device.web.event.CommonDeviceEvent;

public class WorkflowCompletedEvent extends CommonDeviceEvent {
    private static final long serialVersionUID = 3793688768406332988L;

    public WorkflowCompletedEvent(long deviceId) {
        super(deviceId);
    }
}
