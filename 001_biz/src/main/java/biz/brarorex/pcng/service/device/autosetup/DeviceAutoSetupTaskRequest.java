/*
 * Pairs a task id with its auto-setup parameters. Equality and hashing use the task id alone, and
 * the no-argument constructor leaves both fields null.
 */
package biz.brarorex.pcng.service.device.autosetup;

public class DeviceAutoSetupTaskRequest {

    private final String taskId;
    private final AutoSetupParams params;

    public DeviceAutoSetupTaskRequest() {
        taskId = null;
        params = null;
    }

    public DeviceAutoSetupTaskRequest(final String taskId, final AutoSetupParams params) {
        this.taskId = taskId;
        this.params = params;
    }

    public String getTaskId() {
        return taskId;
    }

    public AutoSetupParams getParams() {
        return params;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof DeviceAutoSetupTaskRequest) {
            DeviceAutoSetupTaskRequest other = (DeviceAutoSetupTaskRequest) obj;
            // With a null id, this falls back to Object identity, so two requests without an id
            // are never equal even when their params match.
            if (taskId == null) {
                return super.equals(obj);
            } else {
                return taskId.equals(other.getTaskId());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (taskId == null) {
            return super.hashCode();
        } else {
            return taskId.hashCode();
        }
    }
}
