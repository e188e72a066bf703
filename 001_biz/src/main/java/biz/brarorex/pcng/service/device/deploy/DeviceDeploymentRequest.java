/*
 * Wraps deployment request params and keeps their device id for direct access.
 */
package biz.brarorex.pcng.service.device.deploy;

public class DeviceDeploymentRequest {

    private final Long deviceId;

    private final DeviceDeploymentRequestParams params;

    public DeviceDeploymentRequest() {
        this.params = null;
        this.deviceId = null;
    }

    /**
     * params must be non-null, because its device id is read here.
     */
    public DeviceDeploymentRequest(final DeviceDeploymentRequestParams params) {
        this.params = params;
        this.deviceId = params.getDeviceId();
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public DeviceDeploymentRequestParams getParams() {
        return params;
    }
}
