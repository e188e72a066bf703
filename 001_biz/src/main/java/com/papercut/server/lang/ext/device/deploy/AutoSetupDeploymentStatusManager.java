/*
 * Reports a device's deployment status from two values that other code sets: the latest auto-setup
 * task ID and the error from creating that task. An unstaged device always counts as deployed. For
 * a staged one, a stored error comes first, then a task ID, else plain staged.
 */
package com.papercut.server.lang.ext.device.deploy;

import javax.annotation.Nullable;

/**
 * Deployment status of a device deployed through auto-setup: deploying while an auto-setup task is known, failed if
 * starting the task failed.
 */
public class AutoSetupDeploymentStatusManager implements DeploymentStatusManager {
    @Nullable
    private volatile String _latestAutoSetupTaskId;
    @Nullable
    private volatile String _autoSetupCreationError;

    public void setLatestAutoSetupTaskId(@Nullable String taskId) {
        _latestAutoSetupTaskId = taskId;
    }

    public void setAutoSetupCreationError(@Nullable String error) {
        _autoSetupCreationError = error;
    }

    @Override
    public DeviceDeploymentStatus getDeploymentStatus(boolean staged) {
        if (!staged) {
            return new DeviceDeploymentStatus(DeploymentStatusEnum.DEPLOYED_SUCCESSFULLY);
        }
        // Checked before the task ID, so a failed creation shows as an error even while a task ID
        // is still set.
        if (_autoSetupCreationError != null) {
            return new DeviceDeploymentStatus(DeploymentStatusEnum.STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT,
                    _autoSetupCreationError);
        }
        return new DeviceDeploymentStatus(_latestAutoSetupTaskId != null
                ? DeploymentStatusEnum.ATTEMPTING_TO_DEPLOY : DeploymentStatusEnum.STAGED);
    }
}
