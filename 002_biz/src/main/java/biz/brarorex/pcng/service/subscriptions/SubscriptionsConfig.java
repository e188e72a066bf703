/*
 * Holds the subscription gateway settings kept in ConfigManager. These are the gateway URL,
 * checked against allowed hosts, the refresh token, the activation date (stored encrypted and
 * cached in a field) and the install id used as the encryption key. Spring calls the constructor,
 * then initialise reads the URL and registers config observers. Those observers call no-op hooks
 * until the set...Observer methods install real ones.
 */
package biz.brarorex.pcng.service.subscriptions;

import biz.brarorex.pcng.domain.highavailabilityguard.HighAvailabilityGuardFactory;
import biz.brarorex.pcng.domain.subscriptions.ActivationResponse;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.AESEncDec;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.net.URL;
import java.time.LocalDateTime;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionsConfig {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Used with the install id both to encrypt and to decrypt the activation date; a different
     * value would leave stored dates undecryptable.
     */
    private static final String ENCRYPTION_SALT = "ACTIVATION_DATE_SALT_PLACEHOLDER";

    private final ConfigManager configManager;
    private String apiUrl;
    private LocalDateTime activationDate;
    /**
     * No-op defaults let config changes fire before any observer has been installed.
     */
    private SubscriptionsConfigObserver gatewayApiUrlObserver = () -> {};
    private SubscriptionsConfigObserver subscriptionsSyncScheduleObserver = () -> {};
    private SubscriptionsConfigObserver sfpEntitlementConsumptionConfigObserver = () -> {};

    @PostConstruct
    private void initialise() {
        initialiseBaseUrl();
        initialiseConfigObservers();
        // The shutdown hook logs whatever activation date is cached when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
                logger.info("Cached activation date: {}", activationDate)
        ));
    }

    private void initialiseConfigObservers() {
        configManager.addConfigUpdateObserver("subscriptions.gateway.api-url", (cm, key) -> {
            // The URL is re-read and revalidated before the observer runs, so the observer sees
            // the new apiUrl, or null if it was rejected.
            initialiseBaseUrl();
            gatewayApiUrlObserver.update();
        },true);

        configManager.addConfigUpdateObserver("schedule.subscriptions", (cm, key) ->
                subscriptionsSyncScheduleObserver.update(), true);

        configManager.addConfigUpdateObserver("subscriptions.sfp-entitlement-consumption.enabled", (cm, key) ->
                sfpEntitlementConsumptionConfigObserver.update(), true);
    }

    private void initialiseBaseUrl() {
        apiUrl = configManager.getString("subscriptions.gateway.api-url");

        // A blank value or DEFAULT in any case selects the built-in gateway URL; anything else
        // must pass validation.
        if (isDefaultValue(apiUrl)) {
            apiUrl = "https://mf.cloud.examplecorp.example";
        } else {
            validateConnectionUrl();
        }
    }

    private void validateConnectionUrl() {
        // A malformed URL and a disallowed host both land in the catch and set apiUrl to null,
        // which makes isSubscriptionsApiUrlConfigured return false.
        try {
            if (!isAllowedDomain(new URL(apiUrl).getHost().toLowerCase())) {
                throw new IllegalStateException("API host in [" + apiUrl + "] is not allowed");
            }
        } catch (Exception e) {
            logger.error("Invalid MF Gateway URL {}", apiUrl, e);
            apiUrl = null;
        }
    }

    private boolean isAllowedDomain(String host) {
        // Because each suffix starts with a dot, only subdomains match; a host equal to a suffix
        // without its dot is rejected. localhost passes only in development mode.
        return (host.endsWith(".examplecorp.example") || host.endsWith(".examplecorp-software.example")) || (host.equals("localhost") && ApplicationInfo.getInstance().isDevelopmentMode());
    }

    @Autowired
    public SubscriptionsConfig(ConfigManager configManager) {
        this.configManager = configManager;
    }

    boolean hasRefreshToken() {
        return StringUtils.isNotBlank(getRefreshToken());
    }

    String getRefreshToken() {
        return configManager.getString("subscriptions.refresh-token");
    }

    @Nullable
    public LocalDateTime getSubscriptionsActivationDate() {
        // If initialisation leaves the field null, the next call tries again.
        if (null == activationDate) {
            initialiseActivationDate();
        }
        return activationDate;
    }

    void initialiseActivationDate() {
        final String rawActivationDate = configManager.getString("subscriptions.activation-date");

        if (StringUtils.isNotBlank(rawActivationDate)) {
            try {
                // An IllegalArgumentException from decryption falls back to parsing the value as
                // plain ISO text. Any other failure leaves the date null, and finally logs the
                // outcome either way.
                activationDate = LocalDateTime.parse(AESEncDec.decrypt(rawActivationDate, getInstallId(), ENCRYPTION_SALT));
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to parse encrypted activation date. Parse raw [{}]", rawActivationDate);
                parseRaw(rawActivationDate);
            } catch (Exception e) {
                logger.warn("Failed to parse activation date", e);
            } finally {
                logger.info("Activation date {}", activationDate);
            }
        } else {
            logger.warn("Unable to find activation date in config. Defaulting to current date.");
            // With no stored value, the current time is saved, which also sets the cached field.
            saveActivationDate(LocalDateTime.now());
        }
    }

    private void parseRaw(String rawActivationDate) {
        try {
            activationDate = LocalDateTime.parse(rawActivationDate);
        } catch (Exception e) {
            logger.warn("Failed to parse raw activation date", e);
        }
    }

    void saveActivationState(ActivationResponse activationDetails) {
        // Activation stamps the current time as the activation date and stores the refresh token
        // from the response.
        saveActivationDate(LocalDateTime.now());
        saveRefreshToken(activationDetails.getRefreshToken());
    }

    void saveRefreshToken(String refreshToken) {
        configManager.setString("subscriptions.refresh-token", refreshToken);
    }

    public void saveActivationDate(LocalDateTime activationDate) {
        // A null date is ignored. Otherwise the field is updated and the value stored encrypted
        // with a fresh initialisation vector and the install id.
        if (activationDate != null) {
            this.activationDate = activationDate;
            configManager.setString("subscriptions.activation-date", AESEncDec.encrypt(
                    activationDate.toString(),
                    AESEncDec.generateInitialisationVector(16),
                    getInstallId(),
                    ENCRYPTION_SALT));
        }
    }

    public String getInstallId() {
        String serverUUID = ServerConfig.getInstance().getServerUuid();

        // With the high-availability guard on, the first call stores this server's UUID under
        // server-uuid-ha if blank, and later calls return that stored value instead. This keeps
        // the encryption key fixed even if this server's own UUID differs.
        if (HighAvailabilityGuardFactory.isHighAvailabilityGuardEnabled()) {
            String haServerID = configManager.getString("subscriptions.server-uuid-ha", "");
            if (StringUtils.isBlank(haServerID)) {
                haServerID = serverUUID;

                configManager.setString("subscriptions.server-uuid-ha", haServerID);
            }

            logger.debug("High availability is enabled. server-uuid-ha: {}, server-uuid: {}", haServerID, serverUUID);
            serverUUID = haServerID;
        }

        return serverUUID;
    }

    public Integer getHttpTimeoutInSeconds() {
        return configManager.getInteger("subscriptions.gateway.http-client-timeout-seconds");
    }

    boolean isSubscriptionsActivated() {
        // Counts as activated whenever the property is non-blank, even if it cannot be decrypted.
        return StringUtils.isNotBlank(configManager.getString("subscriptions.activation-date"));
    }

    String getApiUrl() {
        return apiUrl;
    }

    boolean isTrustAllCertificates() {
        return configManager.getBoolean("subscriptions.gateway.trust-all-certs", false);
    }

    public boolean isDisableProxy() {
        return false;
    }

    public boolean isUseTls() {
        return true;
    }

    void setGatewayApiUrlObserver(SubscriptionsConfigObserver gatewayApiUrlObserver) {
        this.gatewayApiUrlObserver = gatewayApiUrlObserver;
    }

    void setSfpEntitlementConsumptionConfigObserver(SubscriptionsConfigObserver sfpEntitlementConsumptionConfigObserver) {
        this.sfpEntitlementConsumptionConfigObserver = sfpEntitlementConsumptionConfigObserver;
    }

    public void setSubscriptionsSyncScheduleObserver(SubscriptionsConfigObserver subscriptionsSyncScheduleObserver) {
        this.subscriptionsSyncScheduleObserver = subscriptionsSyncScheduleObserver;
    }

    boolean isSubscriptionsApiUrlConfigured() {
        return StringUtils.isNotBlank(apiUrl);
    }

    public boolean isSfpEntitlementConsumptionEnabled() {
        return configManager.getBoolean("subscriptions.sfp-entitlement-consumption.enabled", false);
    }

    public boolean hasActivationDate() {
        // Checks only the cached field, so it is false until the activation date has been loaded
        // or saved.
        return activationDate != null;
    }

    boolean isCustomSchedule() {
        return !isDefaultValue(configManager.getString("schedule.subscriptions"));
    }

    private boolean isDefaultValue(String value) {
        return StringUtils.isBlank(value) || "DEFAULT".equalsIgnoreCase(value);
    }

    void clearActivationDate() {
        // Only the stored property is removed; the cached field keeps its current value.
        configManager.deleteProperty("subscriptions.activation-date");
    }
}
