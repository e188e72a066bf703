/*
 * Coordinates this installation's subscription lifecycle: activation by code or license file,
 * entitlement sync against the gateway, deactivation, and listing activated servers. For a sync,
 * an offline-activated server applies its stored offline entitlement summary. Otherwise the
 * installation must be activated and the gateway reachable; the current usage is then claimed and
 * the encrypted reply is stored through the state manager. Every failed online sync restores the
 * last stored state before an exception is thrown, so callers still see the previous entitlements.
 * The last-sync-failed flag and a license data load status are kept here for other services, and
 * several package-private methods are driven by the sync scheduler.
 */
package biz.brarorex.pcng.service.subscriptions;

import biz.brarorex.pcng.domain.subscriptions.AccessTokenException;
import biz.brarorex.pcng.domain.subscriptions.ActivatedServer;
import biz.brarorex.pcng.domain.subscriptions.ActivationFailureException;
import biz.brarorex.pcng.domain.subscriptions.ActivationRequest;
import biz.brarorex.pcng.domain.subscriptions.ActivationResponse;
import biz.brarorex.pcng.domain.subscriptions.ClaimEntitlementsRequest;
import biz.brarorex.pcng.domain.subscriptions.DeactivatedInstallationException;
import biz.brarorex.pcng.domain.subscriptions.DeactivationRequest;
import biz.brarorex.pcng.domain.subscriptions.EncryptedClaimResponse;
import biz.brarorex.pcng.domain.subscriptions.EntitlementSyncException;
import biz.brarorex.pcng.domain.subscriptions.GatewayServiceException;
import biz.brarorex.pcng.domain.subscriptions.GatewayUnreachableException;
import biz.brarorex.pcng.domain.subscriptions.ServerInformation;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionByActivationCodeResponse;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.impl.LicenseFileUtils;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.NetworkUtils;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionsService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SubscriptionsGatewayClient subscriptionsGatewayClient;

    private final SubscriptionsConfig subscriptionsConfig;

    private final EntitlementUsageService entitlementUsageService;

    private final ApplicationLogManager applicationLogManager;

    private final SubscriptionsStateManager subscriptionsStateManager;

    private final SubscriptionsGatewayConnectivityMonitor subscriptionsGatewayConnectivityMonitor;

    /**
     * Cleared here after a successful claim, but never set here when a sync fails:
     * setLastSyncFailed is called by the sync scheduler. As a plain boolean field it starts false.
     */
    private boolean hasFailedLastSync;

    /**
     * Only stored and returned by this class, starting as VALID until a caller sets another
     * status.
     */
    private LicenseManager.LicenseStatusEnum licenseDataLoadStatus = LicenseManager.LicenseStatusEnum.VALID;

    @Autowired
	public SubscriptionsService(SubscriptionsGatewayClient subscriptionsGatewayClient,
								SubscriptionsConfig subscriptionsConfig,
								EntitlementUsageService entitlementUsageService,
								ApplicationLogManager applicationLogManager,
								SubscriptionsStateManager subscriptionsStateManager,
								SubscriptionsGatewayConnectivityMonitor subscriptionsGatewayConnectivityMonitor) {
        this.subscriptionsConfig = subscriptionsConfig;
        this.entitlementUsageService = entitlementUsageService;
        this.applicationLogManager = applicationLogManager;
        this.subscriptionsGatewayClient = subscriptionsGatewayClient;
        this.subscriptionsStateManager = subscriptionsStateManager;
        this.subscriptionsGatewayConnectivityMonitor = subscriptionsGatewayConnectivityMonitor;
    }

    /**
     * Synchronises the entitlements from the subscriptions gateway. If the sync fails, then any
     * entitlements that were found on the last sync are loaded instead and an
     * {@link EntitlementSyncException} is thrown.
     * <p>
     * If the client is not activated yet, a {@link DeactivatedInstallationException} is thrown; if the
     * gateway is unreachable, a {@link GatewayUnreachableException} is thrown.
     * <p>
     * If this is an offline activated server, then the entitlements synchronisation is adjusted to fit the offline activation mode.
     */
    public void syncEntitlements() {
        // Checked before the activation flag and gateway reachability, so an offline-activated
        // server never needs either one; its entitlements come from the stored offline summary.
        if (subscriptionsStateManager.isOperationModeOfflineActivated()) {
            syncEntitlementsForOfflineActivatedServer();
            return;
        }
        // Unlike the unreachable-gateway case below, no stored state is restored before this
        // exception is thrown.
        if (!subscriptionsConfig.isSubscriptionsActivated()) {
            throw new DeactivatedInstallationException(new IllegalStateException("Subscriptions not activated yet"));
        }
        if (!subscriptionsGatewayConnectivityMonitor.isGatewayReachable()) {
            // Restores the last stored state before the exception is thrown, so entitlements stay
            // at their previous values rather than being left empty.
            handleGatewayConnectivityFailure();
            throw new GatewayUnreachableException();
        }
        try {
            // The claim request is built at this moment from the current usage, so the reported
            // usage is what the usage service returns now. Data, salt and key length from one
            // reply are passed to the state manager together.
            EncryptedClaimResponse claimResponse = claimEncryptedEntitlementsUsage();
            subscriptionsStateManager.setState(claimResponse.getData(), claimResponse.getEncryptionSalt(),
                    claimResponse.getEncryptionKeyLength());
            // The failure flag is cleared and the grace period removed only after setState
            // returns, so a failed setState leaves both as they were.
            setLastSyncSuccessful();
            subscriptionsGatewayConnectivityMonitor.removeConnectivityGracePeriod();
        } catch (GatewayServiceException e) {
            handleSyncFailure(e, "gatewayServiceFailed");
            throw new EntitlementSyncException(e.getMessage());
        } catch (AccessTokenException e) {
            handleSyncFailure(e, "invalidAccessToken");
            throw new EntitlementSyncException(e.getMessage());
        } catch (IllegalStateException e) {
            // Logs the cause of the IllegalStateException rather than the exception itself, before
            // the shared failure handling runs.
            this.logger.error("Unexpected state on sync", e.getCause());
            handleSyncFailure(e, "setStateFailed");
            throw new EntitlementSyncException(e.getMessage());
        } catch (Exception e) {
            handleSyncFailure(e, "exception");
            throw new EntitlementSyncException(e.getMessage());
        }
    }

    /**
     * Writes a developer log entry with the stack trace and an application log entry keyed by
     * class name plus suffix, e.g. "SubscriptionsService.invalidAccessToken" with the exception
     * message as its only argument. It then restores the last stored state.
     */
    private void handleSyncFailure(Throwable cause, String messageSuffix) {
        this.logger.warn("Failed to sync entitlements. Restoring last saved state instead.", cause);
        applicationLogManager.logError(getClass(), getClass().getSimpleName() + "." + messageSuffix,
                new String[]{cause.getMessage()});
        syncEntitlementsFromLastStoredState();
    }

    private void handleGatewayConnectivityFailure() {
        logGatewayConnectivityError();
        syncEntitlementsFromLastStoredState();
    }

    /**
     * Package-private so it can be called on its own; the application log entry has no arguments.
     */
    void logGatewayConnectivityError() {
        this.logger.warn("Failed to connect to the gateway. Restoring last saved state instead.");
        applicationLogManager.logError(getClass(), getClass().getSimpleName() + ".gatewayConnectivityFailed",
                new String[0]);
    }

    /**
     * Retrieves the details for subscriptions linked to the activation code
     *
     * @param activationCode the activation code for which to retrieve the subscription details
     * @return the details for subscriptions linked to the activation code
     * @throws GatewayServiceException if there is any issue relating to the subscription gateway
     */
    public SubscriptionByActivationCodeResponse getSubscriptionForActivationCode(String activationCode) throws GatewayServiceException {
        // Passes the code unchanged to the gateway client's lookup by activation token; gateway
        // errors propagate as GatewayServiceException.
        return subscriptionsGatewayClient.getSubscriptionByActivationToken(activationCode);
    }

    /**
     * Attempts to claim entitlements from the gateway, returning an encrypted response indicating the usage.
     *
     * @return an encrypted version of the usage of entitlements.
     */
    private EncryptedClaimResponse claimEncryptedEntitlementsUsage() {
        return subscriptionsGatewayClient
                .claimEntitlementUsageWithEncryption(buildClaimEntitlementRequest());
    }

    /**
     * Bundles current entitlement usage, the displayed application version, the SFP consumption
     * setting and this machine's name, IP address and branded external-device usage.
     */
    private ClaimEntitlementsRequest buildClaimEntitlementRequest() {
        return new ClaimEntitlementsRequest(entitlementUsageService.getUsage(),
                ApplicationInfo.getInstance().getDisplayVersion(),
                subscriptionsConfig.isSfpEntitlementConsumptionEnabled(),
                new ServerInformation(NetworkUtils.getComputerName(),
                        NetworkUtils.getIpAddress(),
                        entitlementUsageService.getBrandedExtDeviceUsage()));
    }

    /**
     * Only reloads the activation date from config. The sync scheduler runs it just before
     * syncEntitlements in its asynchronous chain.
     */
    void loadSavedState() {
        reloadSubscriptionsActivationDate();
    }

    private void reloadSubscriptionsActivationDate() {
        subscriptionsConfig.initialiseActivationDate();
    }

    public boolean isOperationModeOfflineActivated() {
        return subscriptionsStateManager.isOperationModeOfflineActivated();
    }

    /**
     * Attempt to activate this installation using the given activation code
     *
     * @param actorUserName the name of the user performing the activation
     * @param activationCode the code to use to activate the installation
     * @return the {@link ActivationResponse}
     */
    public ActivationResponse activate(String actorUserName, String activationCode) {
        // The gateway reply goes through the shared private activate, which saves state or throws.
        // The "activationCompleted" entry is logged only on this code path; the license-file
        // variant writes none. GatewayServiceException is kept as the cause, while
        // IllegalStateException is reduced to its message.
        try {
            ActivationResponse response = activate(subscriptionsGatewayClient
                    .activate(buildActivationByActivationCodeRequest(actorUserName, activationCode)));
            applicationLogManager.logInfo(getClass(), getClass().getSimpleName() + ".activationCompleted",
                    new String[0]);
            return response;
        } catch (GatewayServiceException e) {
            throw new ActivationFailureException(e);
        } catch (IllegalStateException e) {
            throw new ActivationFailureException(e.getMessage());
        }
    }

    /**
     * Attempt to activate this installation using the given license file
     *
     * @param actorUserName the name of the user performing the activation
     * @param licenseFile the license file
     * @return the {@link ActivationResponse}
     */
    public ActivationResponse activate(String actorUserName, File licenseFile) {
        // Same flow as activation by code, except that the file is sent alongside a request with
        // no activation code.
        try {
            return activate(subscriptionsGatewayClient
                    .activate(buildActivationByLicenseFileRequest(actorUserName), licenseFile));
        } catch (GatewayServiceException e) {
            throw new ActivationFailureException(e);
        } catch (IllegalStateException e) {
            throw new ActivationFailureException(e.getMessage());
        }
    }

    /**
     * Activation state is saved only when the reply has no error. Otherwise the error message is
     * written to the application log and thrown as ActivationFailureException, so nothing is
     * saved.
     */
    private ActivationResponse activate(ActivationResponse response) {
        if (!response.hasError()) {
            subscriptionsConfig.saveActivationState(response);
            return response;
        }
        applicationLogManager.logError(getClass(), getClass().getSimpleName() + ".activationFailed",
                new String[]{response.getErrorMessage().getMessage()});
        throw new ActivationFailureException(response.getErrorMessage().getMessage());
    }

    private ActivationRequest buildActivationByActivationCodeRequest(String actorUserName, String activationCode) {
        // Identifies the installation by its install id and hardware addresses, together with the
        // acting user and the code.
        return new ActivationRequest(subscriptionsConfig.getInstallId(), NetworkUtils.getHardwareAddresses(), actorUserName, activationCode);
    }

    private ActivationRequest buildActivationByLicenseFileRequest(String actorUserName) {
        return new ActivationRequest(subscriptionsConfig.getInstallId(), NetworkUtils.getHardwareAddresses(), actorUserName);
    }

    /**
     * Returns true if there are active subscriptions, otherwise false.
     *
     * @return true if there are active subscriptions, otherwise false.
     */
    @TestOnly
    public boolean hasEntitlements() {
        return subscriptionsStateManager.hasActiveSubscriptions();
    }

    void setLastSyncFailed() {
        this.hasFailedLastSync = true;
    }

    /**
     * Restores the state manager's last stored entitlements and logs a "localSync" warning. It is
     * used by the failure paths here and by the sync scheduler.
     */
    void syncEntitlementsFromLastStoredState() {
        subscriptionsStateManager.restoreLastStoredState();
        applicationLogManager.logWarn(getClass(), getClass().getSimpleName() + ".localSync", new String[0]);
    }

    void setLastSyncSuccessful() {
        this.hasFailedLastSync = false;
    }

    public boolean hasFailedLastSync() {
        return hasFailedLastSync;
    }

    public boolean isSubscriptionsActivated() {
        return subscriptionsConfig.isSubscriptionsActivated();
    }

    public void setLicenseDataLoadStatus(LicenseManager.LicenseStatusEnum status) {
        this.licenseDataLoadStatus = status;
    }

    public LicenseManager.LicenseStatusEnum getLicenseDataLoadStatus() {
        return this.licenseDataLoadStatus;
    }

    /**
     * Clears the stored entitlements, leaving the server with no licensed entitlements.
     */
    public void clearEntitlements() {
        // Delegates to the state manager; the activation state in config is left untouched.
        subscriptionsStateManager.clearState();
    }

    /**
     * Revokes the installation at the gateway and archives the license file.
     */
    public void deactivateInstallation(String serverId, String actorUserName) {
        // Revocation at the gateway happens before the license file is archived, so if revoke
        // throws, the file stays in place. An installation that is not activated throws without
        // contacting the gateway.
        if (subscriptionsConfig.isSubscriptionsActivated()) {
            this.subscriptionsGatewayClient.revoke(new DeactivationRequest(serverId, actorUserName));
            archiveLicenseFile();
        } else {
            throw new DeactivatedInstallationException(new IllegalStateException("No access token set"));
        }
    }

    /**
     * Archives with the current local date-time; protected so subclasses can replace the archiving
     * step.
     */
    protected void archiveLicenseFile() {
        LicenseFileUtils.archiveLicense(LocalDateTime.now());
    }

    /**
     * Offline-activated mode is checked first and yields a one-entry list describing this server.
     * Any other mode that is not online returns an empty list with only a warning. An online,
     * activated server copies the gateway's list. Online but not activated throws.
     */
    public List<ActivatedServer> retrieveActivatedServersList() {
        List<ActivatedServer> activatedServersList = new ArrayList<>();
        if ( subscriptionsStateManager.isOperationModeOfflineActivated()) {
            activatedServersList.add(getOfflineActivatedServerInfo());
            return activatedServersList;
        }

        if (!subscriptionsStateManager.isOperationModeOnline()) {
            logger.warn("Server operating offline. Skipping retrieval of active servers list.");
            return activatedServersList;
        }

        if (subscriptionsConfig.isSubscriptionsActivated()) {
            activatedServersList.addAll(subscriptionsGatewayClient.getActivatedServersList().getServers());
            return activatedServersList;
        }
        throw new DeactivatedInstallationException(new IllegalStateException("subscription is not activated"));
    }

    private ActivatedServer getOfflineActivatedServerInfo() {
        String serverUuid = subscriptionsConfig.getInstallId();
        String serverHostName = NetworkUtils.getComputerName();
        String serverIp = NetworkUtils.getIpAddress();
        LocalDateTime activationDate = subscriptionsConfig.getSubscriptionsActivationDate();
        final Date lastSyncDate = subscriptionsStateManager.getLastSyncedAt();
        // Converts the stored Date to local time in the system default zone through its epoch
        // milliseconds; a missing last-sync date is reported as the current time.
        var lastSync = lastSyncDate != null ?
                Instant.ofEpochMilli(subscriptionsStateManager.getLastSyncedAt().getTime())
                .atZone(ZoneId.systemDefault()).toLocalDateTime() :
                LocalDateTime.now(); // NOSONAR - last sync, if not recorded, should be set to "now"
        return ActivatedServer.from(serverUuid, serverHostName, serverIp, activationDate, lastSync);
    }

    private void syncEntitlementsForOfflineActivatedServer() {
        // Applies the stored offline summary and stamps it with the current instant; no gateway
        // call is made.
        subscriptionsStateManager.applyEntitlements(subscriptionsStateManager.getOfflineActivatedEntitlementSummary(), Instant.now());
    }

}
