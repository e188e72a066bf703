/*
 * Holds the in-memory entitlements summary and its last-update time, and persists encrypted
 * subscription data and the operation mode through SubscriptionsRepository. New data arrives three
 * ways: an encrypted claim through setState, an offline packet through setStateFromOfflinePacket,
 * or a restore from storage through restoreLastStoredState, and each ends in applyEntitlements.
 * applyEntitlements replaces a null summary with an empty one and stamps the time. It then runs
 * the offline policies, which in plain offline mode restrict device entitlements and may expire
 * subscriptions, and finally refreshes the cached license state. The mode checks ask the
 * repository on every call.
 */
package biz.brarorex.pcng.service.subscriptions;

import biz.brarorex.pcng.domain.subscriptions.ClaimEntitlementsResponse;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementsSummary;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionStatusEnum;
import biz.brarorex.pcng.domain.util.SubscriptionUtils;
import biz.brarorex.pcng.persistence.SubscriptionsRepository;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionsStateManager {
    private static final int SEGMENT_LENGTH = 2000;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ConfigManager configManager;
    private final UserManager userManager;
    private final SubscriptionsRepository subscriptionsRepository;
    private final ApplicationLogManager applicationLogManager;
    private final SubscriptionsConfig subscriptionsConfig;
    private final OfflineActivationStateManager offlineActivationStateManager;

    /**
     * Null until the first apply and again after clearSubscriptions; getState and the has* checks
     * treat null as empty.
     */
    private EntitlementsSummary entitlementsSummary;
    /**
     * Set only by applyEntitlements and reported through getLastSyncedAt; clearSubscriptions
     * leaves it unchanged.
     */
    private Instant lastUpdatedAt;
    /**
     * Set before the first restore runs, so initialise restores at most once even if that restore
     * throws.
     */
    private boolean hasInitialised;

    @Autowired
    public SubscriptionsStateManager(
            ConfigManager configManager,
            UserManager userManager,
            SubscriptionsRepository subscriptionsRepository,
            ApplicationLogManager applicationLogManager,
            SubscriptionsConfig subscriptionsConfig,
            OfflineActivationStateManager offlineActivationStateManager
    ) {
        this.configManager = configManager;
        this.userManager = userManager;
        this.subscriptionsRepository = subscriptionsRepository;
        this.applicationLogManager = applicationLogManager;
        this.subscriptionsConfig = subscriptionsConfig;
        this.offlineActivationStateManager = offlineActivationStateManager;
    }

    /**
     * Drops the in-memory summary and the stored encrypted data, but not lastUpdatedAt or the
     * operation mode. clearState adds the license cache refresh that this method skips.
     */
    public void clearSubscriptions() {
        entitlementsSummary = null;
        subscriptionsRepository.clearSubscriptionsData();
    }

    public void clearState() {
        clearSubscriptions();
        refreshCachedLicenseState();
    }

    public void initialise() {
        if (!hasInitialised) {
            hasInitialised = true;
            restoreLastStoredState();
        }
    }

    /**
     * In offline-activated mode the packet data is reloaded before it is applied, so a changed
     * packet is picked up. On the encrypted path, any failure is logged and swallowed, and a blank
     * stored blob applies nothing; in both cases the previous in-memory summary stays.
     */
    void restoreLastStoredState() {
        if (isOperationModeOfflineActivated()) {
           forceReloadOfflineActivationData();
           applyEntitlements(offlineActivationStateManager.getEntitlementSummaryFromOfflinePackets(), Instant.now());
        } else {
            try {
                String subscriptionsInJsonFormat = decryptRetrievedSubscriptions();

                if (subscriptionsInJsonFormat != null) {
                    Instant updatedAt = subscriptionsRepository.retrieveSubscriptionLastUpdatedAt();
                    applyEntitlements(toEntitlementSummary(subscriptionsInJsonFormat), updatedAt);
                }
            } catch (Exception e) {
                logger.error("Failed to restore subscriptions data", e);
                applicationLogManager.logError(SubscriptionsStateManager.class, "SubscriptionsStateManager.restoreFailed");
            }
        }
    }

    public void forceReloadOfflineActivationData() {
        offlineActivationStateManager.forceReloadOfflineActivationData();
    }

    /**
     * Forces a reload first, so the answer reflects the current packet data. It is true only when
     * data exists and this server is allowed.
     */
    public boolean hasOfflineActivationData() {
        forceReloadOfflineActivationData();
        return offlineActivationStateManager.getCachedOfflineActivationData() != null &&
                isOfflineActivationDataAllowedOnThisServer();
    }

    /**
     * Applies only when no non-empty summary is held. It assigns through
     * setState(EntitlementsSummary), which skips the timestamp, the offline policies and the
     * license refresh that applyEntitlements performs.
     */
    public void setOfflineActivationDataAsState() {
        logger.debug("Setting offline activation data as entitlements summary for state manager if conditions are met.");

        if (hasCurrentSubscriptions() == false) {
            logger.debug("System has no current online subscriptions, applying offline activation data...");
            setState(getOfflineActivatedEntitlementSummary() != null ?
                    getOfflineActivatedEntitlementSummary() : EntitlementsSummary.createEmpty());
        }
    }

    private boolean isOfflineActivationDataAllowedOnThisServer() {
        return offlineActivationStateManager.isThisServerAllowed();
    }

    /**
     * Returns null when the stored blob is blank; otherwise it decrypts with the stored salt and
     * key length. Any failure, including an IllegalStateException from decrypt, is rewrapped as
     * RuntimeException for restoreLastStoredState to catch.
     */
    private String decryptRetrievedSubscriptions() {
        String subscriptionsInJsonFormat = null;
        try {
            String encryptedSubscriptions = subscriptionsRepository.retrieveEncryptedSubscriptions();
            if(StringUtils.isNotBlank(encryptedSubscriptions)) {
                String encryptionSalt = subscriptionsRepository.retrieveEncryptionSalt();
                int encryptionKeyLength = subscriptionsRepository.retrieveEncryptionKeyLength();
                subscriptionsInJsonFormat = decrypt(encryptedSubscriptions, encryptionSalt, encryptionKeyLength);
            }

            return subscriptionsInJsonFormat;
        } catch (Exception exception) {
            throw new RuntimeException("Failed to retrieve encrypted subscriptions", exception);
        }
    }

    /**
     * Decryption runs before the save, so data that cannot be decrypted throws
     * IllegalStateException and is never stored. A failed save is only logged, so the in-memory
     * state still updates. JSON mapping runs after the save, so a payload that decrypts but does
     * not map is already stored when the exception propagates. One instant stamps both the stored
     * copy and the in-memory copy.
     */
    void setState(String encryptedSubscriptions, String encryptionSalt, int encryptionKeyLength) {
        String decryptedSubscriptions = decrypt(encryptedSubscriptions, encryptionSalt, encryptionKeyLength);
        Instant now = Instant.now();
        save(encryptedSubscriptions, encryptionSalt, encryptionKeyLength, now);
        applyEntitlements(toEntitlementSummary(decryptedSubscriptions), now);
    }

    /**
     * Switching to offline refreshes the license cache but does not rerun the offline policies on
     * the current summary.
     */
    void setOffline() {
        subscriptionsRepository.setOfflineOperationMode();
        refreshCachedLicenseState();
    }

    public void setOnline() {
        subscriptionsRepository.setOnlineOperationMode();
    }

    /**
     * The assignment must come first: both policies dereference entitlementsSummary, which is
     * non-null after this line. The policies then adjust the summary before the license cache
     * refresh.
     */
    protected void applyEntitlements(@Nullable EntitlementsSummary entitlementsSummary, Instant updatedAt) {
        this.entitlementsSummary = entitlementsSummary != null ? entitlementsSummary : EntitlementsSummary.createEmpty();
        this.lastUpdatedAt = updatedAt;

        applyOfflinePolicyToRestrictDeviceEntitlementUsage();
        applyOfflinePolicyToExpireAllActiveSubscriptions();
        refreshCachedLicenseState();
    }

    protected void refreshCachedLicenseState() {
        LicenseUtils.refreshCachedLicenseState(configManager, userManager);
    }

    private String decrypt(String encryptedSubscriptions, String encryptionSalt, int encryptionKeyLength) {
        try {
            return decryptSubscriptions(encryptedSubscriptions, encryptionKeyLength, encryptionSalt);
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to decrypt claim response", exception);
        }
    }

    /**
     * Passes the install id from SubscriptionsConfig to SubscriptionUtils together with the salt
     * and key length.
     */
    protected String decryptSubscriptions(String encryptedSubscriptions, int encryptionKeyLength, String encryptionSalt) throws Exception {
        return SubscriptionUtils.decryptSubscriptions(encryptedSubscriptions,
                subscriptionsConfig.getInstallId(),
                encryptionKeyLength,
                encryptionSalt);
    }

    /**
     * Reads a ClaimEntitlementsResponse with a new ObjectMapper on each call and converts it to a
     * summary. Mapping errors become IllegalStateException, which syncEntitlements reports under
     * setStateFailed.
     */
    protected EntitlementsSummary toEntitlementSummary(String jsonString) {
        try {
            return new ObjectMapper().readValue(jsonString, ClaimEntitlementsResponse.class).toEntitlementsSummary();
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to map JSON string to subscriptions", e);
        }
    }

    private void save(String encryptedSubscriptions, String encryptionSalt, int encryptionKeyLength, Instant updatedAt) {
        try {
            subscriptionsRepository.saveSubscriptions(encryptedSubscriptions, SEGMENT_LENGTH, encryptionSalt, encryptionKeyLength, updatedAt);
        } catch (Exception e) {
            logger.error("Failed to save encrypted subscriptions data", e);
            applicationLogManager.logError(SubscriptionsStateManager.class, "SubscriptionsStateManager.saveFailed");
        }
    }

    /**
     * Stricter than hasCurrentSubscriptions, because the summary must also list at least one
     * current subscription.
     */
    public boolean hasActiveSubscriptions() {
        return hasCurrentSubscriptions() && !entitlementsSummary.getCurrentSubscriptionsList().isEmpty();
    }

    public boolean hasCurrentSubscriptions() {
        return entitlementsSummary != null && !entitlementsSummary.isEmpty();
    }

    public boolean hasCurrentOfflineActivatedEntitlements() {
        return getOfflineActivatedEntitlementSummary() != null &&
                !getOfflineActivatedEntitlementSummary().getCurrentSubscriptionsList().isEmpty();
    }

    public boolean hasInitialised() {
        return hasInitialised;
    }

    /**
     * Never returns null: when nothing is held, a new empty summary is created on each call and is
     * not stored.
     */
    public EntitlementsSummary getState() {
        return entitlementsSummary != null ? entitlementsSummary : EntitlementsSummary.createEmpty();
    }

    /**
     * Null until applyEntitlements has run; each call returns a new Date.
     */
    @Nullable
    public Date getLastSyncedAt() {
        if (lastUpdatedAt == null) {
            return null;
        }
        return Date.from(lastUpdatedAt);
    }

    /**
     * Only plain offline mode, meaning neither online nor offline-activated, restricts
     * FULL_EMBEDDED_APP and LITE_RELEASE_APP; any other mode releases them. It needs a non-null
     * summary, which applyEntitlements guarantees.
     */
    public void applyOfflinePolicyToRestrictDeviceEntitlementUsage() {
        List<Entitlement> entitlementList = List.of(Entitlement.FULL_EMBEDDED_APP, Entitlement.LITE_RELEASE_APP);
        if (!isOperationModeOnline() && !isOperationModeOfflineActivated()) {
            entitlementsSummary.applyAvailableEntitlementUsageRestriction(entitlementList);
        } else {
            entitlementsSummary.releaseAvailableEntitlementUsageRestriction(entitlementList);
        }
    }

    /**
     * In plain offline mode, if any current subscription has expired and the overall status is not
     * yet Expired, every current subscription is expired and a warning is logged. The status check
     * stops repeated applies from logging again.
     */
    public void applyOfflinePolicyToExpireAllActiveSubscriptions() {
        if (!isOperationModeOnline() && !isOperationModeOfflineActivated() &&
                entitlementsSummary.hasExpiredCurrentSubscription() && !isCurrentStateExpired()) {
            applicationLogManager.logWarn(SubscriptionsStateManager.class, "SubscriptionsStateManager.expireAll");
            entitlementsSummary.expireAllCurrentSubscriptions();
        }
    }

    private boolean isCurrentStateExpired() {
        return entitlementsSummary.getCurrentStatus() == SubscriptionStatusEnum.Expired;
    }

    /**
     * Uses the same mode rule as the device policy, applied to USERS_LICENSED. It is not part of
     * applyEntitlements and also needs a non-null summary.
     */
    public void applyOfflinePolicyToSetUserEntitlementUsageAsRestricted() {
        List<Entitlement> entitlementList = List.of(Entitlement.USERS_LICENSED);
        if (!isOperationModeOnline() && !isOperationModeOfflineActivated()) {
            entitlementsSummary.applyAvailableEntitlementUsageRestriction(entitlementList);
        } else {
            entitlementsSummary.releaseAvailableEntitlementUsageRestriction(entitlementList);
        }
    }

    public boolean isOperationModeOnline() {
        return subscriptionsRepository.isOperationModeOnline();
    }

    public boolean isOperationModeOfflineActivated() {
        return subscriptionsRepository.isOperationModeOfflineActivated();
    }

    /**
     * Persists the packet, reloads the offline data, then applies the reloaded summary stamped
     * with the current time.
     */
    public void setStateFromOfflinePacket(String jsonString) {
        offlineActivationStateManager.saveOfflineActivatedSubscriptions(jsonString);
        offlineActivationStateManager.forceReloadOfflineActivationData();
        applyEntitlements(offlineActivationStateManager.getEntitlementSummaryFromOfflinePackets(), Instant.now());
    }

    @Nullable
    public EntitlementsSummary getOfflineActivatedEntitlementSummary() {
        return offlineActivationStateManager.getEntitlementSummaryFromOfflinePackets();
    }

    /**
     * False in every other mode, regardless of the packet's own dates.
     */
    public boolean isOfflinePacketExpired() {
        return  isOperationModeOfflineActivated() && offlineActivationStateManager.isCurrentPacketExpired();
    }

    /**
     * Bare assignment: it sets no timestamp, runs no policies or license refresh, and stores null
     * as given.
     */
    protected void setState(EntitlementsSummary entitlementsSummary) {
        this.entitlementsSummary = entitlementsSummary;
    }

    public void setOperationModeOfflineActivated() {
        subscriptionsRepository.setOfflineActivatedOperationMode();
    }

    /**
     * Returns the install id, the same value passed to decryption.
     */
    public String getHASafeServerUuid() { return subscriptionsConfig.getInstallId(); }

}
