package com.papercut.server.lang.ext.device;

import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatusManager;

/**
 * A device handler whose device may be created staged and deployed later. While staged it waits (see
 * {@link #shouldEnterStagingWait()}); {@link #deploy()} ends the wait.
 */
public abstract class DeployableExtDevice extends ExtDevice {

    private final DeviceDeploymentStatusManager _deploymentStatusManager = new DeviceDeploymentStatusManager();

    private volatile boolean _deployRequested = false;

    @Override
    public boolean isDeployable() {
        return true;
    }

    /**
     * Requests deployment: the device leaves the staging wait and sets itself up.
     */
    @Override
    public void deploy() {
        super.deploy();
        _deployRequested = true;
        _deploymentStatusManager.setDeploying(true);
        _deploymentStatusManager.setError(null);
        notifyDeploymentStatus();
        interruptSleep();
    }

    @Override
    public DeviceDeploymentStatusManager getDeploymentStatusManager() {
        return _deploymentStatusManager;
    }

    /**
     * @return true if the device is staged and no deployment was requested, so it should wait.
     */
    protected boolean shouldEnterStagingWait() {
        return isDeviceStaged() && !_deployRequested;
    }

    /**
     * @return true while the staging wait should go on.
     */
    protected boolean shouldRemainStaged() {
        return !isStopRequested() && shouldEnterStagingWait();
    }

    /**
     * Records that deploying failed with the given message and publishes the status.
     */
    protected void updateDeploymentErrorMessage(String errorMessage) {
        _deploymentStatusManager.setError(errorMessage);
        notifyDeploymentStatus();
    }

    /**
     * Marks deploying as done: the device is no longer staged and the error state is cleared.
     */
    protected void completeSuccessfulSetup() {
        _deployRequested = false;
        _deploymentStatusManager.setDeploying(false);
        _deploymentStatusManager.setError(null);
        if (isDeviceStaged()) {
            setDeviceStaged(false);
        }
        getDeviceAPI().clearDeviceErrorState(getDeviceId());
        notifyDeploymentStatus();
    }
}
