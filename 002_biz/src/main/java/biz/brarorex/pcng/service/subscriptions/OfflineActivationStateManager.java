/*
 * Caches the decrypted offline activation data held by the subscriptions repository and derives
 * server permission, packet version, expiry and current entitlements from it. The first getter
 * call runs getOfflineActivationData, which reads the encrypted text, marks the database as
 * offline activated if needed, decrypts it with the install id and parses the JSON. Every getter
 * then reads the one cached field. getOfflinePacketForCurrentTime checks this server's id and the
 * packet version, then picks the most recently begun packet, whose data
 * getEntitlementSummaryFromOfflinePackets parses into entitlements. Saving writes new encrypted
 * text but leaves the cache as it was, so forceReloadOfflineActivationData has to follow before
 * the new data is seen.
 */
package biz.brarorex.pcng.service.subscriptions;

import biz.brarorex.pcng.domain.subscriptions.ClaimEntitlementsResponse;
import biz.brarorex.pcng.domain.subscriptions.EntitlementsSummary;
import biz.brarorex.pcng.domain.subscriptions.OfflineActivatedSubscription;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.persistence.SubscriptionsRepository;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.AESEncDec;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class for retrieving and caching the offline activation data and related
 */
@Component
public class OfflineActivationStateManager {

    private static final Logger logger = LoggerFactory.getLogger(OfflineActivationStateManager.class);
    /**
     * Passed unchanged to the repository when saving; this class does nothing else with it.
     */
    private static final int SEGMENT_LENGTH = 2000;
    /**
     * isThisServerAllowed requires the cached data's version to equal this value, and missing data
     * gives 0, which never matches.
     */
    public static final int OFFLINE_PACKET_VERSION = 1;
    /**
     * The same key length is used to encrypt, to decrypt and to record the encryption settings in
     * the database, so all three must agree or stored data cannot be read back.
     */
    private static final int OFFLINE_PACKET_ENC_KEY_LENGTH = 128;
    /**
     * Used as the salt in encrypt, in decrypt and in the stored settings; changing it makes
     * previously saved packets fail to decrypt.
     */
    static final String OFFLINE_PACKET_ENC_SALT = "OFFLINE_PACKET_SALT_PLACEHOLDER";

    /**
     * Null means either not loaded yet or nothing usable in the database; it is filled lazily by
     * getCachedOfflineActivationData and replaced by forceReloadOfflineActivationData.
     */
    private OfflineActivatedSubscription offlineActivationData;

    private final SubscriptionsRepository subscriptionsRepository;
    private final ApplicationLogManager applicationLogManager;

    @Autowired
    public OfflineActivationStateManager(SubscriptionsRepository subscriptionsRepository, ApplicationLogManager applicationLogManager) {
        this.subscriptionsRepository = subscriptionsRepository;
        this.applicationLogManager = applicationLogManager;
    }

    public OfflineActivatedSubscription getCachedOfflineActivationData() {
        // A null result is not remembered, so while the database holds no usable data every call
        // goes back to the database.
        if (offlineActivationData == null) {
            logger.debug("Offline activation data not found in memory. Reading from DB...");
            offlineActivationData = getOfflineActivationData();
            logger.debug("Finished reading offline activation data from DB.");
        } else {
            logger.debug("Offline activation data already in memory. Skipping read from DB.");
        }

        return offlineActivationData;
    }

    public List<OfflineActivatedSubscription.Packet> getOfflineActivationPackets() {
        // A new list is returned, so callers can change it without altering the cached packet
        // list.
        ArrayList<OfflineActivatedSubscription.Packet> result = new ArrayList<>();

        OfflineActivatedSubscription offlineActivationData = getCachedOfflineActivationData();
        if (offlineActivationData == null) return result;

        result.addAll(offlineActivationData.getPackets());
        return result;
    }

    public List<String> getAllowedServerUuids() {
        OfflineActivatedSubscription offlineActivationData = getCachedOfflineActivationData();
        if (offlineActivationData == null) {
            return new ArrayList<>();
        }
        return offlineActivationData.getServerIds();
    }

    public Integer getAllowedOfflinePacketVersion() {
        OfflineActivatedSubscription offlineActivationData = getCachedOfflineActivationData();
        if (offlineActivationData == null) {
            // Differs from getOfflineActivationPacketVersion only in the value for missing data: 0
            // here, -1 there.
            return 0;
        }
        return offlineActivationData.getVersion();
    }

    public Integer getOfflineActivationPacketVersion() {
        OfflineActivatedSubscription offlineActivationData = getCachedOfflineActivationData();
        if (offlineActivationData == null) {
            return -1;
        }
        return offlineActivationData.getVersion();
    }

    public String getCrn() {
        OfflineActivatedSubscription offlineActivationData = getCachedOfflineActivationData();
        if (offlineActivationData == null) {
            return "";
        }

        return offlineActivationData.getCRN();
    }

    public Date getExpiryDate() {
        OfflineActivatedSubscription offlineActivationData = getCachedOfflineActivationData();
        if (offlineActivationData == null) {
            // With no data the current time is returned, so the expiry reads as now.
            return new Date();
        }

        return offlineActivationData.getExpiryDate();
    }

    public String getOfflinePacketUuid() {
        OfflineActivatedSubscription offlineActivationData = getCachedOfflineActivationData();
        if (offlineActivationData == null) return "";

        return offlineActivationData.getId();
    }

    @Nullable
    public OfflineActivatedSubscription.Packet getOfflinePacketForCurrentTime() {
        List<OfflineActivatedSubscription.Packet> packets = getOfflineActivationPackets();

        // isThisServerAllowed is evaluated first and logs its result even in development mode,
        // where the server and version check is then bypassed.
        if (!isThisServerAllowed() && !ApplicationInfo.getInstance().isDevelopmentMode()) {
            return null;
        }

        if (packets.isEmpty()) {
            return null;
        }

        // The filter uses a strict before, so a packet whose begin date is exactly now, or any
        // later date, is skipped.
        final Date now = new Date();

        // Get packet that is closest to now but never in the future
        return packets.stream()
                .filter(p -> p.getBeginDate().before(now))
                .reduce((p1, p2) -> {
                    // Keeps whichever packet began later; on equal begin dates p2, the later one
                    // in list order, wins. Example: packets begun 10, 5 and 2 days ago plus one
                    // starting tomorrow give the one from 2 days ago.
                    if (p1.getBeginDate().after(p2.getBeginDate())) {
                        return p1;
                    } else {
                        return p2;
                    }
                })
                .orElse(null);
    }

    @Nullable
    public EntitlementsSummary getEntitlementSummaryFromOfflinePackets() {
        OfflineActivatedSubscription.Packet currentPacket = getOfflinePacketForCurrentTime();
        if (currentPacket == null) return null;

        ClaimEntitlementsResponse claimResponse;
        try {
            // The packet payload is JSON for a ClaimEntitlementsResponse; a parse failure is
            // logged and yields null, which isCurrentPacketExpired treats as expired.
            claimResponse = new ObjectMapper().readValue(currentPacket.getData(), ClaimEntitlementsResponse.class);
        } catch (JacksonException e) {
            logger.error("Failed to parse packet internal data to entitlements", e);
            return null;
        }

        return claimResponse.toEntitlementsSummary();
    }

    /**
     * Encrypts and stores the new text but does not touch the cached field, so callers reload
     * afterwards to use it.
     */
    public void saveOfflineActivatedSubscriptions(String rawTextOfflinePackets) {
        logger.debug("Saving offline activation data to DB...");
        subscriptionsRepository.saveOfflineActivationPackets(
                encrypt(rawTextOfflinePackets),
                SEGMENT_LENGTH,
                OFFLINE_PACKET_ENC_SALT,
                OFFLINE_PACKET_ENC_KEY_LENGTH,
                Instant.now());
        logger.debug("Finished saving offline activation data to DB.");
    }

    /**
     * Expired when no summary exists (no data, server or version rejected, no packet begun yet, or
     * unreadable payload), or when the summary has no current subscriptions and no pre-activated
     * ones.
     */
    public boolean isCurrentPacketExpired() {
        EntitlementsSummary summary = getEntitlementSummaryFromOfflinePackets();

        if (summary == null) {
            return true;
        }

        List<Subscription> currentSubscriptionsList = summary.getCurrentSubscriptionsList();

        return currentSubscriptionsList.isEmpty() && !summary.hasPreActivatedSubscriptions();
    }

    /**
     * A fresh initialisation vector is generated on each save; the install id, key length and salt
     * match those used by decrypt in getOfflineActivationData.
     */
    private String encrypt(String rawTextOfflinePackets) {
        return AESEncDec.encrypt(
                rawTextOfflinePackets,
                AESEncDec.generateInitialisationVector(16),
                subscriptionsRepository.getHASafeInstallId(),
                OFFLINE_PACKET_ENC_KEY_LENGTH,
                OFFLINE_PACKET_ENC_SALT);
    }

    @Nullable
    private OfflineActivatedSubscription getOfflineActivationData() {

        String jsonStringEnc = readOfflinePacketsFromDB();
        boolean hasOfflinePacketData = StringUtils.isNotBlank(jsonStringEnc);
        if (!hasOfflinePacketData) {
            logger.debug("Empty offline activation packets content read from database");
            return null;
        }

        // Make sure that the DB operation mode is set to offline activated if it isn't
        if (!subscriptionsRepository.isOperationModeOfflineActivated()) {
            logger.debug("DB has offline activation data, setting operation mode as offline activated now...");
            updateApplicationPropertyTableForOfflineActivationData();
        }

        OfflineActivatedSubscription mappedData;
        try {
            String clearTextData = AESEncDec.decrypt(jsonStringEnc, subscriptionsRepository.getHASafeInstallId(), OFFLINE_PACKET_ENC_KEY_LENGTH, OFFLINE_PACKET_ENC_SALT);
            // parseOfflineActivatedSubscriptionData returns null instead of throwing on bad JSON,
            // so a parse failure returns null without clearing the stored data.
            mappedData = parseOfflineActivatedSubscriptionData(clearTextData);
            logger.debug("Decrypted offline activation packets from DB, data to be cached: {}", mappedData);
        } catch (Exception e) {
            logger.error("Failed to decrypt saved offline activation data packet", e);
            // Only a decryption error or another exception thrown here wipes the stored
            // subscription data and records the importDbFailed error key.
            subscriptionsRepository.clearSubscriptionsData();
            applicationLogManager.logError(getClass(), getClass().getSimpleName() + ".importDbFailed");
            return null;
        }

        return mappedData;
    }

    /**
     * Returns null, after logging, when the text is not valid JSON for
     * OfflineActivatedSubscription.
     */
    public static OfflineActivatedSubscription parseOfflineActivatedSubscriptionData(String jsonString) {
        OfflineActivatedSubscription result;
        try {
            logger.debug("Parsing offline activated subscription data from json: {}", jsonString);
            result = new ObjectMapper().readValue(jsonString, OfflineActivatedSubscription.class);
        } catch (JacksonException e) {
            logger.error("Failed to parse the saved offline packet data into data: OfflineActivatedSubscription class", e);
            return null;
        }
        return result;
    }

    private String readOfflinePacketsFromDB() {
        return subscriptionsRepository.retrieveEncryptedOfflineActivationPackets();
    }

    public void forceReloadOfflineActivationData() {
        logger.debug("Forcing reload offline activation data. Reading from DB...");
        // Clearing first means that if the read throws, no stale data stays cached.
        offlineActivationData = null;
        offlineActivationData = getOfflineActivationData();
        logger.debug("Finished reloading offline activation data from DB.");
    }

    protected boolean isThisServerAllowed() {
        // The same install id that keys the encryption must appear in the packet's server id list.
        final String currentServerUuid = subscriptionsRepository.getHASafeInstallId();
        boolean serverAllowed = getAllowedServerUuids().contains(currentServerUuid);
        logger.debug("This server (UUID: {}) is {}allowed to use the offline packet.", currentServerUuid, serverAllowed ? "" : "not ");

        // Missing data yields 0 here, so the check fails and the error is logged.
        boolean versionAllowed = getAllowedOfflinePacketVersion() == OFFLINE_PACKET_VERSION;
        if (!versionAllowed) {
            logger.error("The installed offline packet is incompatible with this version of Examplecorp.");
        }

        return serverAllowed && versionAllowed;
    }

    /**
     * Writes the key length, salt, offline-activated mode and an update time so the database
     * records how the stored packets are encrypted.
     */
    private void updateApplicationPropertyTableForOfflineActivationData() {
        logger.debug("Database currently has offline packet data but no encryption information, saving now...");
        subscriptionsRepository.saveEncryptionKeyLength(OFFLINE_PACKET_ENC_KEY_LENGTH);
        subscriptionsRepository.saveEncryptionSalt(OFFLINE_PACKET_ENC_SALT);
        subscriptionsRepository.setOfflineActivatedOperationMode();
        subscriptionsRepository.saveUpdatedAt(Instant.now());
    }
}
