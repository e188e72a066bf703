package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.subscriptions.OfflineActivatedSubscription;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.subscriptions.OfflineActivationStateManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.TextFileSigner;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a signed offline packet into a license. The checks run in a fixed order (signature, parse,
 * version, server ID, expiry), and the subscription state is changed only after all of them pass.
 */
public class OfflineDataPacketReader {

    private final Logger logger = LoggerFactory.getLogger(OfflineDataPacketReader.class);

    @Nullable
    private final SubscriptionsStateManager stateManager;

    @Nullable
    private final ApplicationLogManager appLogger;

    /**
     * Either argument may be null. In that case readOfflinePacketFromJSON returns null, and
     * isPacketServerIDValid uses the server config UUID instead of the HA-safe one.
     */
    OfflineDataPacketReader(@Nullable SubscriptionsStateManager stateManager, @Nullable ApplicationLogManager appLogger) {
        this.stateManager = stateManager;
        this.appLogger = appLogger;
    }

    /**
     * Use the data in the <code>Map</code>, which is simply deserialized from the JSON representation of the
     * offline data packet to create a full <code>License</code>.  Note that this will have a side-effect
     * of setting the subscriptions state according to the data in the offline packet.  If anything
     * about the packet is invalid, this will return an <code>INVALID_OFFLINE_PACKET</code> license.
     * 
     * @param offlineFileMap The <code>Map</code> representing the offline packet file as JSON.
     * @param publicKey The public key to use in verifying the signature of the packet.
     * @return A <code>License</code> object extracted from the packet, or null if no state manager
     *         or application log manager is available.
     */
    @Nullable
    public LicenseManager.License readOfflinePacketFromJSON(Map<String,String> offlineFileMap, String publicKey) {
        // Both the application log manager and the state manager are required to read the packet.
        if ((appLogger == null) || (stateManager == null)) {
            logger.warn("Attempted to load offline packet outside the context of the MF app server.");
            return null;
        }

        // The signature covers the UTF-8 bytes of the raw "data" string. That same string is what
        // gets parsed and applied below.
        byte[] byteArray = offlineFileMap.get("data").getBytes(StandardCharsets.UTF_8);
        byte[] signature = offlineFileMap.get("signature").getBytes(StandardCharsets.UTF_8);

        // Every failure branch returns this one instance; only the log message differs.
        LicenseManager.License invalidPacketLicense = new LicenseManager.License();
        invalidPacketLicense.setStatus(LicenseManager.LicenseStatusEnum.INVALID_OFFLINE_PACKET);

        // Make sure it's signed correctly before reading any data.
        if (!verifySignedByteArray(publicKey, byteArray, signature)) {
            appLogger.logError(
                    OfflineDataPacketReader.class,
                    "OfflineDataPacketReader.offline-data-file-failure-validation",
                    new String[] {});
            return invalidPacketLicense;
        }
        OfflineActivatedSubscription data =
                OfflineActivationStateManager.parseOfflineActivatedSubscriptionData(offlineFileMap.get("data"));
        if (data == null) {
            appLogger.logError(
                    OfflineDataPacketReader.class,
                    "OfflineDataPacketReader.offline-data-file-failure-parsing",
                    new String[] {});
            return invalidPacketLicense;
        }
        // Validate the version
        if (!isPacketVersionValid(data.getVersion())) {
            appLogger.logError(
                    OfflineDataPacketReader.class,
                    "OfflineDataPacketReader.offline-data-file-failure-wrong-version",
                    new String[] {});
            return invalidPacketLicense;
        }
        // Verify this packet applies to this particular HA group, based on Server ID,
        //     unless we're in development mode.
        if (!isPacketServerIDValid(data.getServerIds()) && !ApplicationInfo.getInstance().isDevelopmentMode()) {
            appLogger.logError(
                    OfflineDataPacketReader.class,
                    "OfflineDataPacketReader.offline-data-file-failure-serverID",
                    new String[] {});
            return invalidPacketLicense;
        }
        // Validate the expiry date of the packet
        if (!isPacketWithinExpirationDate(data.getExpiryDate())) {
            appLogger.logError(
                    OfflineDataPacketReader.class,
                    "OfflineDataPacketReader.offline-data-file-failure-expired",
                    new String[] { String.valueOf(data.getExpiryDate())});
            return invalidPacketLicense;
        }
        // If we get this far, go ahead and apply the data 
        stateManager.setStateFromOfflinePacket(offlineFileMap.get("data"));

        //  Apply offline policies and create the License instance
        stateManager.applyOfflinePolicyToRestrictDeviceEntitlementUsage();
        //  Apply offline policies/safe guards
        stateManager.applyOfflinePolicyToExpireAllActiveSubscriptions();
        //  Apply offline policies/safe guards
        stateManager.applyOfflinePolicyToSetUserEntitlementUsageAsRestricted();

        // Built after the policies have run, so the license reflects the restricted state.
        LicenseManager.SubscriptionLicense l = new LicenseManager.SubscriptionLicense(stateManager.getState());
        l.setIsFromOfflinePacket(true);
        return l;
    }

    /**
     * Protected so a subclass can replace the signature check.
     */
    protected boolean verifySignedByteArray(String publicKey, byte[] byteArray, byte[] signature) {
        return TextFileSigner.verifySignedByteArray(publicKey, byteArray, signature);
    }

    protected boolean isPacketVersionValid(Integer version) {
        // Only version 1 is accepted.
        return (version == 1);
    }

    /**
     * A null list never matches. The packet must list this group's HA-safe UUID, or this server's
     * UUID when there is no state manager.
     */
    protected boolean isPacketServerIDValid(@Nullable List<String> serverIDs) {
        // Verify this packet applies to this particular HA group, based on Server ID,
        return
            (serverIDs != null)
            && ( (stateManager != null)
                 ? (serverIDs.contains(stateManager.getHASafeServerUuid()))
                 : (serverIDs.contains(ServerConfig.getInstance().getServerUuid())) );
    }

    /**
     * Both dates are truncated to the day, so a packet is rejected on its expiry day. For example,
     * one expiring tomorrow still passes today. A null date fails.
     */
    protected boolean isPacketWithinExpirationDate(@Nullable Date expiryDate) {
        // Validate the expiry date of the packet
        return ((expiryDate != null)
                    && DateTimeUtils
                        .truncateTime(expiryDate)
                        .after(DateTimeUtils.truncateTime(new Date())));
    }
}
