package com.papercut.server.lang.ext.device.deploy;

/**
 * The deployment state of a device.
 */
public enum DeploymentStatusEnum {
    WAITING_FOR_STATUS,
    STAGED,
    STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT,
    REQUESTED_SITE_SERVER_DEPLOY,
    ATTEMPTING_TO_DEPLOY,
    DEPLOYED_SUCCESSFULLY,
    DEVICE_NOT_DEPLOYABLE
}
