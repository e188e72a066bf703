/*
 * Coordinates subscription activation, entitlement sync, deactivation and the activated-servers
 * list. Remote calls go through the gateway client, and entitlement state is held by
 * SubscriptionsStateManager. A sync takes one of three paths: an offline-activated server
 * reapplies its offline summary, an unreachable gateway falls back to the last stored state and
 * throws, and otherwise an encrypted claim is fetched, stored and applied. Every claim failure
 * also restores the last stored state before it is rethrown as EntitlementSyncException, so
 * callers see an exception while entitlements stay on the saved copy. Activation saves state
 * through SubscriptionsConfig only when the gateway response carries no error.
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
     * Starts false and is cleared by a successful sync. It is set only through setLastSyncFailed
     * and read through hasFailedLastSync().
     */
    private boolean hasFailedLastSync;
    /**
     * Reported as VALID until a caller stores another status through setLicenseDataLoadStatus;
     * this class never derives the value itself.
     */
    private LicenseManager.LicenseStatusEnum licenseDataLoadStatus = LicenseManager.LicenseStatusEnum.VALID;

    @Autowired
    public SubscriptionsService(
            SubscriptionsGatewayClient subscriptionsGatewayClient,
            SubscriptionsConfig subscriptionsConfig,
            EntitlementUsageService entitlementUsageService,
            ApplicationLogManager applicationLogManager,
            SubscriptionsStateManager subscriptionsStateManager,
            SubscriptionsGatewayConnectivityMonitor subscriptionsGatewayConnectivityMonitor
    ) {
        this.subscriptionsConfig = subscriptionsConfig;
        this.entitlementUsageService = entitlementUsageService;
        this.applicationLogManager = applicationLogManager;
        this.subscriptionsGatewayClient = subscriptionsGatewayClient;
        this.subscriptionsStateManager = subscriptionsStateManager;
        this.subscriptionsGatewayConnectivityMonitor = subscriptionsGatewayConnectivityMonitor;
    }

    /**
     * Returns normally only on the offline-activated path or after a claim has been decrypted,
     * saved and applied; every other outcome throws. The checks run in a fixed order:
     * offline-activated mode first, so such servers need neither activation nor the gateway, then
     * activation, then gateway reachability.
     */
    public void syncEntitlements() {
        if (subscriptionsStateManager.isOperationModeOfflineActivated()) {
            syncEntitlementsForOfflineActivatedServer();
            return;
        }

        if (subscriptionsConfig.isSubscriptionsActivated() == false) {
            throw new DeactivatedInstallationException(new IllegalStateException("Subscriptions not activated yet"));
        }

        // An unreachable gateway still reloads the in-memory entitlements from storage before
        // throwing, so callers get both an exception and a usable state.
        if (!subscriptionsGatewayConnectivityMonitor.isGatewayReachable()) {
            handleGatewayConnectivityFailure();
            throw new GatewayUnreachableException();
        }

        try {
            // setState decrypts before it saves, so a response that cannot be decrypted raises
            // IllegalStateException and is never stored. The success flag and the grace-period
            // removal run only after setState returns.
            EncryptedClaimResponse claimResponse = claimEncryptedEntitlementsUsage();
            subscriptionsStateManager.setState(claimResponse.getData(), claimResponse.getEncryptionSalt(), claimResponse.getEncryptionKeyLength());
            setLastSyncSuccessful();
            subscriptionsGatewayConnectivityMonitor.removeConnectivityGracePeriod();
        } catch (GatewayServiceException gatewayServiceException) {
            handleSyncFailure(gatewayServiceException, "gatewayServiceFailed");
            throw new EntitlementSyncException(gatewayServiceException.getMessage());
        } catch (AccessTokenException accessTokenException) {
            handleSyncFailure(accessTokenException, "invalidAccessToken");
            throw new EntitlementSyncException(accessTokenException.getMessage());
        } catch (IllegalStateException illegalStateException) {
            // Logs only the cause, which for failures wrapped by SubscriptionsStateManager is the
            // underlying decryption or Jackson exception.
            logger.error("Unexpected state on sync", illegalStateException.getCause());
            handleSyncFailure(illegalStateException, "setStateFailed");
            throw new EntitlementSyncException(illegalStateException.getMessage());
        } catch (Exception ex) {
            handleSyncFailure(ex, "exception");
            throw new EntitlementSyncException(ex.getMessage());
        }
    }

    /**
     * Shared by every claim-failure branch. It logs under a key such as
     * SubscriptionsService.invalidAccessToken, then reloads the persisted state so the in-memory
     * entitlements match the last successful sync.
     */
    private void handleSyncFailure(Throwable throwable, String messageSuffix) {
        logger.warn("Failed to sync entitlements. Restoring last saved state instead.", throwable);
        applicationLogManager.logError(this.getClass(), this.getClass().getSimpleName() + "." + messageSuffix, new String[]{throwable.getMessage()});
        syncEntitlementsFromLastStoredState();
    }

    private void handleGatewayConnectivityFailure() {
        logGatewayConnectivityError();
        syncEntitlementsFromLastStoredState();
    }

    /**
     * Logs under SubscriptionsService.gatewayConnectivityFailed with no message arguments, unlike
     * handleSyncFailure.
     */
    void logGatewayConnectivityError() {
        logger.warn("Failed to connect to the gateway. Restoring last saved state instead.");
        applicationLogManager.logError(this.getClass(), this.getClass().getSimpleName() + ".gatewayConnectivityFailed");
    }

    /**
     * Pass-through lookup: unlike activate, it saves nothing and leaves GatewayServiceException to
     * the caller.
     */
    public SubscriptionByActivationCodeResponse getSubscriptionForActivationCode(String activationCode) throws GatewayServiceException {
        return subscriptionsGatewayClient.getSubscriptionByActivationToken(activationCode);
    }

    private EncryptedClaimResponse claimEncryptedEntitlementsUsage() {
        return subscriptionsGatewayClient.claimEntitlementUsageWithEncryption(
                buildClaimEntitlementRequest());
    }

    /**
     * Combines current usage, the display version, the isSfpEntitlementConsumptionEnabled flag and
     * this host's name, IP and branded external device usage. All values are read at call time, so
     * each sync reports fresh usage.
     */
    private ClaimEntitlementsRequest buildClaimEntitlementRequest() {
        return new ClaimEntitlementsRequest(entitlementUsageService.getUsage(),
                ApplicationInfo.getInstance().getDisplayVersion(),
                subscriptionsConfig.isSfpEntitlementConsumptionEnabled(),
                new ServerInformation(
                        NetworkUtils.getComputerName(),
                        NetworkUtils.getIpAddress(),
                        entitlementUsageService.getBrandedExtDeviceUsage()));
    }

    /**
     * Only refreshes the activation date held by SubscriptionsConfig; the entitlements themselves
     * are restored by SubscriptionsStateManager.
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
     * Gateway and IllegalStateException failures become ActivationFailureException. An error
     * carried inside the response is turned into one by the private overload, and the completion
     * entry is logged only when that overload returns.
     */
    public ActivationResponse activate(String actorUserName, String activationCode) {
        try {
            ActivationResponse response = activate(subscriptionsGatewayClient.activate(buildActivationByActivationCodeRequest(actorUserName, activationCode)));
            applicationLogManager.logInfo(this.getClass(), this.getClass().getSimpleName() + ".activationCompleted");
            return response;
        } catch (GatewayServiceException gatewayException) {
            throw new ActivationFailureException(gatewayException);
        } catch (IllegalStateException e) {
            throw new ActivationFailureException(e.getMessage());
        }
    }

    /**
     * Same flow as the activation-code overload, except the request carries no code, the license
     * file is passed as a separate argument and no completion entry is logged.
     */
    public ActivationResponse activate(String actorUserName, File licenseFile) {
        try {
            return activate(subscriptionsGatewayClient.activate(buildActivationByLicenseFileRequest(actorUserName), licenseFile));
        } catch (GatewayServiceException gatewayException) {
            throw new ActivationFailureException(gatewayException);
        } catch (IllegalStateException e) {
            throw new ActivationFailureException(e.getMessage());
        }
    }

    /**
     * Success is decided only by hasError. A clean response is persisted through
     * saveActivationState and returned; an error response is logged with its message and thrown
     * without saving anything.
     */
    private ActivationResponse activate(ActivationResponse response) {
        if (response.hasError() == false) {
            subscriptionsConfig.saveActivationState(response);
        } else {
            applicationLogManager.logError(this.getClass(), this.getClass().getSimpleName() + ".activationFailed", new String[]{response.getErrorMessage().getMessage()});
            throw new ActivationFailureException(response.getErrorMessage().getMessage());
        }
        return response;
    }

    /**
     * Both request builders send the install id and hardware addresses, so both activation routes
     * identify the installation the same way.
     */
    private ActivationRequest buildActivationByActivationCodeRequest(String actorUserName, String activationCode) {
        return new ActivationRequest(
                subscriptionsConfig.getInstallId(),
                NetworkUtils.getHardwareAddresses(),
                actorUserName,
                activationCode);
    }

    private ActivationRequest buildActivationByLicenseFileRequest(String actorUserName) {
        return new ActivationRequest(
                subscriptionsConfig.getInstallId(),
                NetworkUtils.getHardwareAddresses(),
                actorUserName);
    }

    /**
     * True only when the state manager holds a non-empty summary with at least one current
     * subscription.
     */
    public boolean hasEntitlements() {
        return subscriptionsStateManager.hasActiveSubscriptions();
    }

    void setLastSyncFailed() {
        this.hasFailedLastSync = true;
    }

    /**
     * Reloads entitlements from the persisted copy, or from the offline packets in
     * offline-activated mode, and records a localSync warning. On the encrypted path the state
     * manager logs and swallows restore errors, so a corrupt stored blob does not make this throw.
     */
    void syncEntitlementsFromLastStoredState() {
        subscriptionsStateManager.restoreLastStoredState();
        applicationLogManager.logWarn(this.getClass(), this.getClass().getSimpleName() + ".localSync");
    }

    void setLastSyncSuccessful() {
        this.hasFailedLastSync = false;
    }

    public boolean hasFailedLastSync() {
        return this.hasFailedLastSync;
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

    public void clearEntitlements() {
        subscriptionsStateManager.clearState();
    }

    /**
     * The gateway revoke runs before the license file is archived, so an exception from revoke
     * leaves the file in place. An installation that is not activated throws without contacting
     * the gateway.
     */
    public void deactivateInstallation(String serverId, String actorUserName) {
        if (subscriptionsConfig.isSubscriptionsActivated()) {
            subscriptionsGatewayClient.revoke(new DeactivationRequest(serverId, actorUserName));
            this.archiveLicenseFile();
        } else {
            throw new DeactivatedInstallationException(new IllegalStateException("No access token set"));
        }
    }

    /**
     * Archives using the current local date-time; being protected, a subclass can override the
     * file step.
     */
    protected void archiveLicenseFile() {
        LicenseFileUtils.archiveLicense(LocalDateTime.now());
    }

    /**
     * There are four outcomes: an offline-activated server gets one locally built entry, a plain
     * offline server gets an empty list with a warning, an online activated server gets the
     * gateway's list, and an online server that is not activated throws.
     */
    public List<ActivatedServer> retrieveActivatedServersList() {
        ArrayList<ActivatedServer> activatedServersList = new ArrayList<>();

        // Checked before the online check, so offline-activated mode always yields its local
        // entry.
        if (subscriptionsStateManager.isOperationModeOfflineActivated()) {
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
        } else {
            throw new DeactivatedInstallationException( new IllegalStateException("subscription is not activated"));
        }
    }

    /**
     * Built from local configuration, network and state-manager data without calling the gateway.
     */
    private ActivatedServer getOfflineActivatedServerInfo() {
        String serverUuid = subscriptionsConfig.getInstallId();
        String serverHostName = NetworkUtils.getComputerName();
        String serverIp = NetworkUtils.getIpAddress();
        LocalDateTime activationDate = subscriptionsConfig.getSubscriptionsActivationDate();
        Date lastSyncDate = subscriptionsStateManager.getLastSyncedAt();
        // A null last-sync time, meaning nothing has been applied yet, falls back to now.
        // Otherwise the epoch milliseconds are placed in the system default zone, so the same
        // instant shows a different wall-clock time on servers in different zones.
        LocalDateTime lastSync = lastSyncDate != null ?
                Instant.ofEpochMilli(subscriptionsStateManager.getLastSyncedAt().getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime() : LocalDateTime.now();

        return ActivatedServer.from(serverUuid, serverHostName, serverIp, activationDate, lastSync);
    }

    /**
     * Reapplies the offline packet summary stamped with the current time. Because
     * applyEntitlements handles it, the offline policies and license cache refresh also run, and a
     * null summary becomes an empty one.
     */
    private void syncEntitlementsForOfflineActivatedServer() {
        subscriptionsStateManager.applyEntitlements(subscriptionsStateManager.getOfflineActivatedEntitlementSummary(), Instant.now());
    }

}
