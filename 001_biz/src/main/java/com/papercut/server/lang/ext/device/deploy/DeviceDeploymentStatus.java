package com.papercut.server.lang.ext.device.deploy;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * The deployment state of a device, with the error message of the last failed attempt.
 */
public final class DeviceDeploymentStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DeploymentStatusEnum _status;
    @Nullable
    private final String _message;

    public DeviceDeploymentStatus(DeploymentStatusEnum status) {
        this(status, null);
    }

    public DeviceDeploymentStatus(DeploymentStatusEnum status, @Nullable String message) {
        _status = status;
        _message = message;
    }

    public DeploymentStatusEnum getStatus() {
        return _status;
    }

    @Nullable
    public String getError() {
        return _message;
    }

    public boolean isWaitingForStatus() {
        return _status == DeploymentStatusEnum.WAITING_FOR_STATUS;
    }

    public boolean isStaged() {
        return _status == DeploymentStatusEnum.STAGED
                || _status == DeploymentStatusEnum.STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT;
    }

    /**
     * @return true while a deployment is in progress.
     */
    public boolean isRunning() {
        return _status == DeploymentStatusEnum.ATTEMPTING_TO_DEPLOY
                || _status == DeploymentStatusEnum.REQUESTED_SITE_SERVER_DEPLOY;
    }

    /**
     * @return false if the device cannot be deployed by the server at all
     */
    public boolean isCanBeDeployed() {
        return _status != DeploymentStatusEnum.DEVICE_NOT_DEPLOYABLE;
    }

    public boolean isReadyToBeDeployed() {
        return isStaged();
    }

    @Override
    public String toString() {
        return _status + (_message == null ? "" : ": " + _message);
    }
}
