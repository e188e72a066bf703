/*
 * Print event extended with a workflow id and a WS scan marker; the marker can only be switched
 * on, and once set there is no way to clear it.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import com.papercut.server.lang.PastPrintEvent;

public class ToshibaPastPrintEvent extends PastPrintEvent {

    private String workflowId;
    private boolean isWSScan;

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public void setIsWSScan(){
        this.isWSScan = true;
    }

    public boolean isWSScan() {
        return isWSScan;
    }
}
