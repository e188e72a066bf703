package com.papercut.server.lang.ext.device.deploy;

import javax.annotation.Nullable;

/**
 * Deployment status of a device handler that deploys itself: deploying, failed with a message, staged or deployed.
 */
public class DeviceDeploymentStatusManager implements DeploymentStatusManager {
    private volatile boolean _deploying;
    @Nullable
    private volatile String _errorMessage;

    public void setDeploying(boolean deploying) {
        _deploying = deploying;
    }

    public boolean isDeploying() {
        return _deploying;
    }

    /**
     * @param errorMessage the error of the last deploy attempt, or null to clear it
     */
    public void setError(@Nullable String errorMessage) {
        _errorMessage = errorMessage;
    }

    @Override
    public DeviceDeploymentStatus getDeploymentStatus(boolean staged) {
        if (!staged) {
            return new DeviceDeploymentStatus(DeploymentStatusEnum.DEPLOYED_SUCCESSFULLY);
        }
        if (_errorMessage != null) {
            return new DeviceDeploymentStatus(DeploymentStatusEnum.STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT,
                    _errorMessage);
        }
        return new DeviceDeploymentStatus(
                _deploying ? DeploymentStatusEnum.ATTEMPTING_TO_DEPLOY : DeploymentStatusEnum.STAGED);
    }
}
