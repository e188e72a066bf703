/*
 * Stores subscription data as rows of the application property table through the DAO: an encrypted
 * payload split into numbered segment rows, its encryption salt, its key length, the last-update
 * instant and a single operation-mode row. Both save entry points delete the previous segments and
 * metadata, write the new rows, and only then set the operation mode, so the mode changes after
 * the data is in place. Reading reverses this: rows are fetched by name prefix, sorted by their
 * numeric suffix and joined back into one string. Offline activation also clears three
 * config-manager settings and records an activation date through the subscriptions config, and
 * clearSubscriptionsData removes the rows, those settings and the mode together.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.ApplicationProperty;
import biz.brarorex.pcng.persistence.hibernate.ApplicationPropertyDAO;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsConfig;

import com.google.common.base.Splitter;
import com.papercut.server.lang.service.ConfigManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods called through the Spring proxy run in a transaction, so the delete and rewrite
 * steps of one save commit or roll back together; the private helpers they call join that same
 * transaction.
 */
@Repository
@Transactional
public class SubscriptionsRepository {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionsRepository.class);

    /**
     * Segment rows are named prefix plus a zero-based index, such as "subscriptions-segment-0".
     * The offline prefix ends with the online one, which lets the comparator read the index from
     * both kinds of name.
     */
    public static final String PROPERTY_ONLINE_KEY_PREFIX = "subscriptions-segment-";
    public static final String PROPERTY_OFFLINE_KEY_PREFIX = "offline-subscriptions-segment-";
    /**
     * Single-row property names; deleteAllSubscriptionsData removes the salt, key length and
     * updated-at rows along with the segments, while the operation-mode row is removed only by
     * clearSubscriptionsData.
     */
    public static final String ENCRYPTION_SALT_KEY = "subscriptions-signature";
    public static final String ENCRYPTION_KEY_LENGTH = "subscriptions-versionRef";
    public static final String SUBSCRIPTION_UPDATED_AT = "subscriptions-updatedAt";
    public static final String OPERATION_MODE = "subscriptions-operation-mode";

    private final ApplicationPropertyDAO applicationPropertyDAO;
    private final ConfigManager configManager;
    private final SubscriptionsConfig subscriptionsConfig;

    @Autowired
    public SubscriptionsRepository(ApplicationPropertyDAO applicationPropertyDAO, ConfigManager configManager,
                                   SubscriptionsConfig subscriptionsConfig) {
        this.applicationPropertyDAO = applicationPropertyDAO;
        this.configManager = configManager;
        this.subscriptionsConfig = subscriptionsConfig;
    }

    /**
     * Will save all subscriptions data provided and will reset any offline data included.
     * Note that it does not refresh/reset other subscriptions related settings in the config store, like auth tokens.
     */
    public void saveSubscriptions(String encryptedSubscriptions,
                                  int segmentLengthInChars,
                                  String encryptionSalt,
                                  int encryptionKeyLength,
                                  Instant updatedAt) {
        if (encryptedSubscriptions == null) {
            throw new IllegalArgumentException("Subscriptions data to save cannot be null");
        }

        // Deleting first matters when the new payload is shorter: if the old one had 5 segments
        // and the new one has 3, indices 3 and 4 would survive and be appended on read. It also
        // drops any offline packets, so only online segments remain.
        deleteAllSubscriptionsData();

        // First save all the data; the operation mode is only set once the data is all present
        saveEncryptionSalt(encryptionSalt);
        saveEncryptionKeyLength(encryptionKeyLength);
        saveEncryptedSubscriptionsInSegments(encryptedSubscriptions, segmentLengthInChars, OperationMode.Online);
        saveUpdatedAt(updatedAt);

        setOnlineOperationMode(); // Once saved, set the operation mode to "Online"
    }

    /**
     * Will save offline activation packets.
     */
    public void saveOfflineActivationPackets(String encryptedPackets,
                                  int segmentLengthInChars,
                                  String encryptionSalt,
                                  int encryptionKeyLength,
                                  Instant updatedAt) {
        if (encryptedPackets == null) {
            throw new IllegalArgumentException("Offline activation packets data to save cannot be null");
        }

        // Unlike the online save, this also clears the refresh token, HA server id and activation
        // date settings; the activation date is written again further down.
        deleteAllSubscriptionsData();
        deleteSubscriptionsConfigurations();

        // First save all the data; the operation mode is only set once the data is all present
        saveEncryptionSalt(encryptionSalt);
        saveEncryptionKeyLength(encryptionKeyLength);
        saveEncryptedSubscriptionsInSegments(encryptedPackets, segmentLengthInChars, OperationMode.OfflineActivated);
        saveUpdatedAt(updatedAt);

        // The activation date is taken from updatedAt, not from the current clock.
        setOfflinePacketActivationDate(updatedAt);
        setOfflineActivatedOperationMode(); // Once saved, set the operation mode to "OfflineActivated"
    }

    public void saveEncryptionSalt(String encryptionSalt) {
        applicationPropertyDAO.save(new ApplicationProperty(ENCRYPTION_SALT_KEY, encryptionSalt));
    }

    public void saveEncryptionKeyLength(int encryptionKeyLength) {
        applicationPropertyDAO.save(new ApplicationProperty(ENCRYPTION_KEY_LENGTH, String.valueOf(encryptionKeyLength)));
    }

    /**
     * Instant.toString gives the ISO-8601 form that Instant.parse reads back; a null updatedAt
     * throws NullPointerException here, after earlier rows of the same save were written, and that
     * runtime exception rolls the transaction back.
     */
    public void saveUpdatedAt(Instant updatedAt) {
        applicationPropertyDAO.save(new ApplicationProperty(SUBSCRIPTION_UPDATED_AT, updatedAt.toString()));
    }

    /**
     * Guava's fixedLength needs a positive length and makes the last piece shorter when the text
     * does not divide evenly: 10 characters at length 4 become "abcd", "efgh" and "ij" under
     * indices 0, 1 and 2.
     */
    private void saveEncryptedDataInSegments(String encryptedSubscriptions, int segmentLengthInChars, String propertyKey) {
        // A lambda cannot change a local int, so the counter is an AtomicInteger; it numbers the
        // segments in split order, which the read side restores by sorting.
        AtomicInteger index = new AtomicInteger(0);

        // Segment the subscriptions content and save 1-1 in database:
        Splitter.fixedLength(segmentLengthInChars)
            .splitToList(encryptedSubscriptions)
            .forEach(line -> {
                String key = String.format("%s%s", propertyKey, index.getAndIncrement());
                applicationPropertyDAO.save(new ApplicationProperty(key, line));
            });
    }

    private void saveEncryptedSubscriptionsInSegments(String encryptedSubscriptions,
                                                      int segmentLengthInChars,
                                                      OperationMode operationMode) {
        // Only OfflineActivated maps to the offline prefix; Online and Offline both write under
        // the online prefix.
        saveEncryptedDataInSegments(encryptedSubscriptions, segmentLengthInChars,
                operationMode.equals(OperationMode.OfflineActivated) ? PROPERTY_OFFLINE_KEY_PREFIX : PROPERTY_ONLINE_KEY_PREFIX);
    }

    public void setOnlineOperationMode() {
        setOperationMode(OperationMode.Online);
    }

    public void setOfflineOperationMode() {
        setOperationMode(OperationMode.Offline);
    }

    public void setOfflineActivatedOperationMode() {
        setOperationMode(OperationMode.OfflineActivated);
    }

    /**
     * Returns null when there are no online segments or they join to blank text.
     */
    public String retrieveEncryptedSubscriptions() {
        List<ApplicationProperty> records = applicationPropertyDAO.findAllByNamePrefix(PROPERTY_ONLINE_KEY_PREFIX);
        return assembleEncryptedDataFromSegments(records);
    }

    public String retrieveEncryptedOfflineActivationPackets() {
        List<ApplicationProperty> records = applicationPropertyDAO.findAllByNamePrefix(PROPERTY_OFFLINE_KEY_PREFIX);
        return assembleEncryptedDataFromSegments(records);
    }

    /**
     * Sorts by numeric index rather than by name or fetch order, so a payload of 11 segments keeps
     * segment 10 after segment 9.
     */
    private String assembleEncryptedDataFromSegments(List<ApplicationProperty> records) {
        StringBuilder sb = new StringBuilder();
        records
            .stream()
            .sorted(new ApplicationPropertyNameComparator())
            .map(ApplicationProperty::getPropertyValue)
            .filter(Objects::nonNull)
            .forEach(value -> sb.append(value.trim()));
        // Segments are sorted by their index, nulls are dropped and each segment is trimmed before being appended.
        return StringUtils.isNotBlank(sb.toString()) ? sb.toString() : null;
    }

    /**
     * Throws IllegalStateException when the row is missing; a row that exists but holds a null
     * value returns null.
     */
    public String retrieveEncryptionSalt() {
        return Optional.ofNullable(applicationPropertyDAO.findByName(ENCRYPTION_SALT_KEY))
            .orElseThrow(() -> new IllegalStateException("Encryption salt cannot be null"))
            .getPropertyValue();
    }

    /**
     * Besides the missing-row IllegalStateException, a stored value that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    public int retrieveEncryptionKeyLength() {
        return Integer.parseInt(
            Optional.ofNullable(applicationPropertyDAO.findByName(ENCRYPTION_KEY_LENGTH))
                .orElseThrow(() -> new IllegalStateException("Encryption key length cannot be null"))
                .getPropertyValue()
        );
    }

    @Nullable
    public Instant retrieveSubscriptionLastUpdatedAt() {
        ApplicationProperty property = applicationPropertyDAO.findByName(SUBSCRIPTION_UPDATED_AT);
        // Null when no save has run since the last delete.
        return property == null ? null : Instant.parse(property.getPropertyValue());
    }

    /**
     * After this full reset the operation-mode row is gone, so isOperationModeOnline returns true
     * and isOperationModeOfflineActivated returns false.
     */
    public void clearSubscriptionsData() {
        deleteAllSubscriptionsData();
        deleteSubscriptionsConfigurations();
        deleteOperationMode();
    }

    /**
     * The segment prefixes cover every index. The operation mode is left in place here, so the old
     * mode stays until a save writes the new one last.
     */
    private void deleteAllSubscriptionsData() {
        applicationPropertyDAO.deleteAllByNamePrefix(
            PROPERTY_ONLINE_KEY_PREFIX,
            PROPERTY_OFFLINE_KEY_PREFIX,
            ENCRYPTION_SALT_KEY,
            ENCRYPTION_KEY_LENGTH,
            SUBSCRIPTION_UPDATED_AT
        );
    }

    private void deleteSubscriptionsConfigurations() {
        configManager.deleteProperty("subscriptions.refresh-token");
        configManager.deleteProperty("subscriptions.server-uuid-ha");
        configManager.deleteProperty("subscriptions.activation-date");
    }

    private void deleteOperationMode() {
        applicationPropertyDAO.deleteAllByNamePrefix(OPERATION_MODE);
    }

    /**
     * Updating the found row instead of always inserting keeps a single row under this name.
     */
    private void setOperationMode(OperationMode status) {
        ApplicationProperty property = applicationPropertyDAO.findByName(OPERATION_MODE);
        if (property != null) {
            // Will not save new record, will update existing one
            property.setPropertyValue(status.name());
        } else {
            property = new ApplicationProperty(OPERATION_MODE, status.name());
        }

        applicationPropertyDAO.save(property);
    }

    /**
     * A missing row counts as Online, so a fresh store or one just cleared reports true; the
     * stored name is compared ignoring case.
     */
    public boolean isOperationModeOnline() {
        ApplicationProperty property = applicationPropertyDAO.findByName(OPERATION_MODE);
        return property == null || property.getPropertyValue().equalsIgnoreCase(OperationMode.Online.name());
    }

    /**
     * Unlike the Online check, a missing row here gives false.
     */
    public boolean isOperationModeOfflineActivated() {
        ApplicationProperty property = applicationPropertyDAO.findByName(OPERATION_MODE);
        if (property == null) {
            logger.debug("Could not find in DB property by the name of {}", OPERATION_MODE);
            return false;
        }
        return property.getPropertyValue().equalsIgnoreCase(OperationMode.OfflineActivated.name());
    }

    private void setOfflinePacketActivationDate(Instant now) {
        // The wall-clock value depends on the JVM's default zone, so the same instant saves a
        // different local time on servers in different zones.
        subscriptionsConfig.saveActivationDate(LocalDateTime.ofInstant(now, ZoneId.systemDefault()));
    }

    /**
     * Stored by name(), and the checks compare that text ignoring case.
     */
    private enum OperationMode {
        Online, // NG is operating in Online mode
        Offline,
        OfflineActivated // NG is operating in Offline mode and was initiated with valid subscriptions offline payload
    }

    private static class ApplicationPropertyNameComparator implements Comparator<ApplicationProperty> {

        @Override
        public int compare(ApplicationProperty o1, ApplicationProperty o2) {
            // Ascending numeric order by suffix; a string sort would put "10" before "2".
            return parseIntSuffix(o1.getPropertyName()) - parseIntSuffix(o2.getPropertyName());
        }

        private int parseIntSuffix(String value) {
            // substringAfter takes the text after the first match, so both
            // "subscriptions-segment-3" and "offline-subscriptions-segment-3" yield "3". If the
            // name lacks the prefix the result is empty and parseInt throws NumberFormatException.
            return Integer.parseInt(StringUtils.substringAfter(value, PROPERTY_ONLINE_KEY_PREFIX));
        }
    }

    /**
     * Delegates to the subscriptions config.
     */
    public String getHASafeInstallId() {
        return subscriptionsConfig.getInstallId();
    }
}
