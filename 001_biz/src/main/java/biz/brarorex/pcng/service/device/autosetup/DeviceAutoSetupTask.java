package biz.brarorex.pcng.service.device.autosetup;

/**
 * DeviceAutoSetupManager runs start once on a dedicated thread, while getStatus may be polled from
 * other threads during the run.
 */
public interface DeviceAutoSetupTask {
    /**
     * A unique identifier for querying the status of the task and retrieving the parameters used to start the task.
     *
     * @return The task id.
     */
    String getId();

    /**
     * Gets the parameters for the Auto Setup Task, as used to construct it.
     *
     * @return The parameters
     */
    AutoSetupParams getParams();

    /**
     * Begin the auto setup task to deploy the device with a print environment.
     */
    void start();

    /**
     * Returns the the current status of the task.
     *
     * @return The task status.
     */
    Status getStatus();
}
