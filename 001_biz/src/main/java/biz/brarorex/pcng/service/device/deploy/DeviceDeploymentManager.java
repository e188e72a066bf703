/*
 * Validates and dispatches deployment of an external device, choosing the path by where the device
 * is hosted. A device hosted on this server is deployed in place, a primary server forwards the
 * request to the hosting site server through the event bus, and any other server records the
 * attempt as failed. Both public deploy methods end in deployDevice, and deploySiteServerDevice
 * first adopts the requester's locale so every message read through getMessage is in that
 * language. Status reads go through getDeviceDeploymentStatus, which can roll a running deployment
 * back to a staged-with-errors state when its site server is offline, so validation sees the
 * rolled-back status. Failed checks surface as Guava precondition exceptions that carry localized
 * messages.
 */
package biz.brarorex.pcng.service.device.deploy;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.deploy.DeploymentStatusEnum;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;
import com.papercut.server.lang.service.UserLocaleManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("deviceDeploymentManager")
public class DeviceDeploymentManager {

    private static final Logger logger = LoggerFactory.getLogger(DeviceDeploymentManager.class);

    private final ExtDeviceAPI extDeviceAPI;

    private final PrinterManager printerManager;

    private final ServerManager serverManager;

    private final UserLocaleManager userLocaleManager;

    private final ConfigManager configManager;

    @Autowired
    public DeviceDeploymentManager(final ExtDeviceAPI extDeviceAPI,
        final PrinterManager printerManager,
        final ServerManager serverManager,
        final UserLocaleManager userLocaleManager,
        final ConfigManager configManager) {
        this.extDeviceAPI = extDeviceAPI;
        this.printerManager = printerManager;
        this.serverManager = serverManager;
        this.userLocaleManager = userLocaleManager;
        this.configManager = configManager;
    }

    /**
     * Sets the user locale from the request's params before deploying, so localized errors and any
     * locale forwarded onwards match the requester; a request built with the no-argument
     * constructor has null params and fails here with NullPointerException.
     */
    public void deploySiteServerDevice(final DeviceDeploymentRequest request) {
        userLocaleManager.setUserLocale(request.getParams().getLocale());
        deployDevice(request.getDeviceId());
    }

    /**
     * An unknown device throws NullPointerException and a rejected validation throws
     * IllegalArgumentException, both before any status is written. Exactly one branch then runs:
     * local hosting wins even on the primary, and otherwise only the primary may forward.
     */
    public void deployDevice(final long deviceId) {
        final Printer printer = printerManager.getPrinterById(deviceId);
        Preconditions.checkNotNull(printer, String.format("Cannot find device %d, assume not deployable.", deviceId));
        // Validation runs before branching, so forwarded and local deployments face the same
        // checks on this server.
        preDeploymentValidation(deviceId);
        final String siteServerUuid = printer.getSiteServerUuid();
        if (printer.isDeviceHostedOnThisServer()) {
            deployDeviceLocally(deviceId);
        } else if (ServerConfig.getInstance().getServerType().isPrimary()) {
            // Forwarding needs a site server UUID that resolves to a known server; either missing
            // value aborts with NullPointerException before anything is posted.
            Preconditions.checkNotNull(siteServerUuid, String.format("Device %d does not have a site server id", deviceId));
            logger.debug("Device {} is hosted on site server: {}", deviceId, siteServerUuid);
            final Server siteServer = serverManager.getServerByUuid(siteServerUuid);
            Preconditions.checkNotNull(siteServer, String.format("Cannot find site server %s.", siteServerUuid));
            logger.debug("Sending deploy request of device {} to site server {}.", deviceId, siteServerUuid);
            // The event carries the current user locale so the site server can reply in it; the
            // counter and the REQUESTED_SITE_SERVER_DEPLOY status are written only after the post
            // returns, so a throwing post leaves the status unchanged.
            EventBusImpl.getInstance().post(new ExtDeviceManager.DeviceDeploymentEvent(siteServerUuid,
                new DeviceDeploymentRequestParams(deviceId, siteServerUuid, userLocaleManager.getUserLocale())));
            configManager.incrementInteger("fleet-deploy.site.deploy");
            extDeviceAPI.setDeviceDeploymentStatus(deviceId, new DeviceDeploymentStatus(DeploymentStatusEnum.REQUESTED_SITE_SERVER_DEPLOY));
        } else {
            // A site server that does not host the device cannot forward it, so it records a
            // generic unknown-error failure instead of throwing.
            extDeviceAPI.setDeviceDeploymentStatus(deviceId, new DeviceDeploymentStatus(
                DeploymentStatusEnum.STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT, getMessage("unknown-error")));
            logger.error("This site server should not have received the deploy event of device {}, it is hosted on {}.", deviceId, siteServerUuid);
        }
    }

    /**
     * The status checks run in this order, so the first failing one decides the message: waiting
     * for status, not staged, already running, not ready. The last check asks the device's
     * registered type whether its creation options show a deploy button, and a type that hides it
     * is refused.
     */
    private void preDeploymentValidation(final long deviceId) {
        final DeviceDeploymentStatus deploymentStatus = getDeviceDeploymentStatus(deviceId);
        Preconditions.checkArgument(!deploymentStatus.isWaitingForStatus(), getMessage("device-waiting-for-status"));
        Preconditions.checkArgument(deploymentStatus.isStaged(), getMessage("device-already-deployed"));
        Preconditions.checkArgument(!deploymentStatus.isRunning(), getMessage("device-already-deploying"));
        Preconditions.checkArgument(deploymentStatus.isReadyToBeDeployed(), getMessage("device-not-ready-to-be-deployed"));

        final ExtDeviceType deviceType = extDeviceAPI.getRegisteredDeviceType(deviceId);
        Preconditions.checkArgument(deviceType.getDeviceCreationOptions().displayDeployButton(), getMessage("device-does-not-support-deployment"));
    }

    /**
     * Reads the status twice: the first read decides whether to roll back, and the second returns
     * what is stored after any rollback. Example: a running deployment whose site server is
     * disabled is rewritten to STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT with the
     * host-server-offline message, and that rewritten status is returned.
     */
    public DeviceDeploymentStatus getDeviceDeploymentStatus(final long deviceId) {
        logger.debug("Getting deployment status for device {}", deviceId);
        try {
            final DeviceDeploymentStatus currentDeploymentStatus = extDeviceAPI.getDeviceStatus(deviceId).getDeploymentStatus();
            if (currentDeploymentStatus == null) {
                // Thrown only to reach the catch below, which turns a missing status into
                // DEVICE_NOT_DEPLOYABLE carrying this text.
                throw new RuntimeException("No deploymentStatus for device " + deviceId);
            } else if (currentDeploymentStatus.isRunning() && isServerOffline(deviceId)) {
                final String errorMessage = getMessage("host-server-offline");
                extDeviceAPI.setDeviceDeploymentStatus(deviceId, new DeviceDeploymentStatus(
                    DeploymentStatusEnum.STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT, errorMessage));
                extDeviceAPI.setDeviceErrorState(deviceId, errorMessage);
                logger.error("Host server offline for device {}, roll back to STAGED_WITH_ERROR status.", deviceId);
            }

            final DeviceDeploymentStatus status = extDeviceAPI.getDeviceStatus(deviceId).getDeploymentStatus();
            logger.debug("Deployment status for device {} is {}", deviceId, status);

            return status;
        } catch (final Exception e) {
            logger.error("Unable to get deployment status for {}", deviceId);
            return new DeviceDeploymentStatus(DeploymentStatusEnum.DEVICE_NOT_DEPLOYABLE, e.getMessage());
        }
    }

    /**
     * Deploys only when the device's hostname is available; otherwise a hostname-occupied failure
     * goes into both the deployment status and the device error state. A device that is not an
     * ExtDevice, not deployable or not ready is only logged here, and its status is left as it
     * was.
     */
    private void deployDeviceLocally(final long deviceId) {
        if (printerManager.isHostnameAvailable(getDeviceHostname(deviceId), false)) {
            logger.debug("Preparing to deploy device {} locally.", deviceId);
            extDeviceAPI
                .findDevice(deviceId, ExtDevice.class)
                .filter(ExtDevice::isDeployable)
                .filter(device -> device.getDeploymentStatus().isReadyToBeDeployed())
                .ifPresentOrElse(ExtDevice::deploy,
                    () -> logger.error("Device {} does not support Deploy or is not ready to be deployed.", deviceId));
            // Only the primary counts local app deployments.
            if (ServerConfig.getInstance().getServerType().isPrimary()) {
                configManager.incrementInteger("fleet-deploy.app.deploy");
            }
        } else {
            final String errorMessage = getMessage("hostname-occupied");
            extDeviceAPI.setDeviceDeploymentStatus(deviceId, new DeviceDeploymentStatus(
                DeploymentStatusEnum.STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT, errorMessage));
            extDeviceAPI.setDeviceErrorState(deviceId, errorMessage);
            logger.error("Device with this hostname already deployed.");
        }
    }

    private String getDeviceHostname(final long deviceId) {
        final Printer printer = printerManager.getPrinterById(deviceId);
        Preconditions.checkNotNull(printer, String.format("Cannot find printer with deviceId %d", deviceId));
        // A missing hostname attribute yields an empty string, which is what the availability
        // check then receives.
        return printer.getAttributes().getString("ext-device.hostname").orElse("");
    }

    /**
     * Offline means the site server is disabled or its state is not site-online, while a device
     * with an empty or null site server UUID counts as online. Example: an enabled server that is
     * not site-online gives !(true && false), which is true.
     */
    private boolean isServerOffline(final long deviceId) {
        final Printer printer = printerManager.getPrinterById(deviceId);
        Preconditions.checkNotNull(printer, String.format("Cannot find device %d.", deviceId));
        final String siteServerUuid = printer.getSiteServerUuid();
        if (StringUtils.isEmpty(siteServerUuid)) {
            return false;
        }

        final Server siteServer = serverManager.getServerByUuid(siteServerUuid);
        Preconditions.checkNotNull(siteServer, String.format("Cannot find site server %s.", siteServerUuid));
        return !(siteServer.isEnabled() && siteServer.getServerState().isSiteOnline());
    }

    /**
     * Resolves the localized text for key, looked up by this class, in the current user locale,
     * with args substituted.
     */
    private String getMessage(final String key, final String...args) {
        return Messages.getString(DeviceDeploymentManager.class, userLocaleManager.getUserLocale(), key, args);
    }
}
