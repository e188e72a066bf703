/*
 * Sends email notices for subscriptions that expire within 30 days, expire today or expired
 * yesterday, and remembers what was sent so each subscription and notice type pair is mailed once.
 * sendSubscriptionExpiryNotifications checks the license error settings and forces an entitlement
 * sync. It then builds the three candidate lists and reads the sent records, stored as JSON under
 * a config key. Pairs already recorded are dropped, the rest are mailed, and successful sends are
 * appended and saved back. The cached subscription list and last sync time are instance state,
 * refreshed by loadAllSubscriptions, which the query methods also call.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.notification.LicenseErrorNotificationSettings;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionExpiryNotificationRecord;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.SubscriptionExpiryNotificationManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsAliasManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsService;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("SubscriptionExpiryNotificationManager")
public class SubscriptionExpiryNotificationManagerImpl implements SubscriptionExpiryNotificationManager {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionExpiryNotificationManagerImpl.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final SubscriptionsStateManager subscriptionsStateManager;
    private final SubscriptionsService subscriptionsService;
    private final NotificationSettingsRepository notificationSettingsRepository;
    private final ConfigManager configManager;
    private final MailManager mailManager;
    private final ApplicationLogManager applicationLogManager;
    private final SubscriptionsAliasManager subscriptionsAliasManager;

    /**
     * Copy of all subscriptions from the state manager, replaced on every load; null until the
     * first load.
     */
    private List<Subscription> subscriptions;
    /**
     * Epoch millis of the last entitlement sync; -1 means never, so the 24 hour check is true on
     * the first call.
     */
    private long lastSync = -1;

    @Autowired
    public SubscriptionExpiryNotificationManagerImpl(SubscriptionsStateManager subscriptionsStateManager, SubscriptionsService subscriptionsService,
            NotificationSettingsRepository notificationSettingsRepository, ConfigManager configManager, MailManager mailManager,
            ApplicationLogManager applicationLogManager, SubscriptionsAliasManager subscriptionsAliasManager) {
        this.subscriptionsStateManager = subscriptionsStateManager;
        this.subscriptionsService = subscriptionsService;
        this.notificationSettingsRepository = notificationSettingsRepository;
        this.configManager = configManager;
        this.mailManager = mailManager;
        this.applicationLogManager = applicationLogManager;
        this.subscriptionsAliasManager = subscriptionsAliasManager;
    }

    /**
     * Syncs entitlements only when the cache is empty, a refresh is forced or the last sync is
     * over a day old, but always re-copies the state list, so the cache follows the state manager
     * even when no sync runs.
     */
    private synchronized void loadAllSubscriptions(boolean refreshDataFromGES) {
        if (this.subscriptions == null || this.subscriptions.isEmpty() || refreshDataFromGES || isLastSyncOver24Hours()) {
            subscriptionsService.syncEntitlements();
            this.lastSync = System.currentTimeMillis();
        }
        this.subscriptions = new ArrayList<>(subscriptionsStateManager.getState().getAllSubscriptions());
    }

    @Override
    public List<Subscription> getExpiringSoonSubscriptions(@Nullable Integer daysThreshold) {
        loadAllSubscriptions(false);
        // A null threshold means 30 days; 0 means only subscriptions whose expiry falls on today's
        // calendar day.
        int days = daysThreshold == null ? 30 : daysThreshold;
        return subscriptions.stream()
                .filter(subscription -> !subscription.isPseudoSubscription())
                .filter(subscription -> isApproachingGivenDaysFromExpiry(subscription, days))
                .toList();
    }

    @Override
    public List<Subscription> getRecentlyExpiredSubscriptions() {
        loadAllSubscriptions(false);
        // Matches expiry dates on the calendar day before today at any time of day, e.g. running
        // on the 10th picks up an expiry at 23:59 on the 9th; pseudo subscriptions are excluded.
        return subscriptions.stream()
                .filter(subscription -> !subscription.isPseudoSubscription())
                .filter(subscription -> isExactlyDaysAgo(subscription.getExpiryDate(), new Date(), 1))
                .toList();
    }

    @Override
    public Set<String> getTargetEmails() {
        LicenseErrorNotificationSettings settings = notificationSettingsRepository.findLicenseErrorSettings();
        Set<String> targetEmails = new HashSet<>();
        // Without an all-printers subscription the result is an empty set; otherwise the set from
        // the settings is returned as is, not copied.
        if (settings.getAllPrintersSubscription() != null) {
            targetEmails = settings.getAllPrintersSubscription().getEmails();
            logger.debug("Target emails for subscription expiry notifications are {}", targetEmails);
        }
        return targetEmails;
    }

    @Override
    public synchronized void sendSubscriptionExpiryNotifications() {
        LicenseErrorNotificationSettings settings = notificationSettingsRepository.findLicenseErrorSettings();

        if (!settings.isEnabled()) {
            logger.debug("Licensing and Subscription Expiry related notifications are disabled. Skipping...");
            return;
        }

        // The forced sync makes the candidate lists current; the three calls below load again with
        // false, which only re-copies the state unless it is empty or stale.
        loadAllSubscriptions(true);

        // 1. Fetch candidate subscriptions from the underlying service
        List<Subscription> expiringSoon = getExpiringSoonSubscriptions(null);
        // A subscription expiring today also passes the 30 day filter, so it lands in both lists;
        // the keys differ by type, so both notices go out.
        List<Subscription> expiringToday = getExpiringSoonSubscriptions(0);
        List<Subscription> recentlyExpired = getRecentlyExpiredSubscriptions();
        // Exit if no subscriptions match any notification criteria
        if (expiringSoon.isEmpty() && expiringToday.isEmpty() && recentlyExpired.isEmpty()) {
            logger.debug("No subscriptions expiring soon or expired recently. Exiting early.");
            return;
        }

        logger.debug("Notifications to send: Expiring soon - {}, Expiring Today - {}, Recently Expired - {}", expiringSoon, expiringToday, recentlyExpired);

        // 2. Fetch previously sent notification records from ConfigManager
        List<SubscriptionExpiryNotificationRecord> sentRecords = new ArrayList<>();
        // An empty default means no notice has been recorded yet.
        String recordsJson = configManager.getLongString("subscriptions.expiry-notification-records", "");
        if (StringUtils.isNotBlank(recordsJson)) {
            try {
                sentRecords = OBJECT_MAPPER.readValue(
                        recordsJson,
                        OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, SubscriptionExpiryNotificationRecord.class)
                );
            } catch (IOException e) {
                // On a parse failure the list stays empty, so every candidate is treated as unsent
                // and the save below replaces the stored value with only this run's sends.
                logger.error("Failed to deserialize subscription expiry notification records from ConfigManager", e);
            }
        }

        // Keys have the form "subscriptionId:TYPE", e.g. "abc:EXPIRING_SOON"; records with a null
        // or empty audience are left out, so they do not stop a new notice for that pair.
        Set<String> alreadySentKeys = sentRecords.stream()
                .filter(record -> record.intendedAudience() != null && !record.intendedAudience().isEmpty())
                .map(record -> record.subscriptionId() + ":" + record.notificationType().name())
                .collect(Collectors.toSet());

        // One recipient list is shared by all three notice types and is also copied into each new
        // record.
        List<String> recipientEmails = new ArrayList<>(getTargetEmails());
        Locale locale = getLocale();

        // 3. Worker functions handle validation against the 'alreadySentKeys' hashset.
        // 4. Determine which notifications need to be sent in the current execution
        List<SubscriptionExpiryNotificationRecord> notificationsExpiringSoon = processAndRecordNotifications(expiringSoon, SubscriptionExpiryNotificationRecord.NotificationType.EXPIRING_SOON, alreadySentKeys, recipientEmails);
        // Each call adds its new keys to alreadySentKeys, so a subscription repeated within a list
        // yields one record, while the same subscription can still get a record under each type.
        List<SubscriptionExpiryNotificationRecord> notificationsExpiringToday = processAndRecordNotifications(expiringToday, SubscriptionExpiryNotificationRecord.NotificationType.EXPIRING_TODAY, alreadySentKeys, recipientEmails);
        List<SubscriptionExpiryNotificationRecord> notificationsExpiredRecently = processAndRecordNotifications(recentlyExpired, SubscriptionExpiryNotificationRecord.NotificationType.RECENTLY_EXPIRED, alreadySentKeys, recipientEmails);

        // 5. Copy the existing records, then send notifications for each type and add the sent records
        List<SubscriptionExpiryNotificationRecord> updatedRecords = new ArrayList<>(sentRecords);

        // Only records whose mail call succeeded are appended, so failed or unmailed pairs are not
        // stored and come up again on a later run.
        sendNotificationForType(notificationsExpiringSoon, SubscriptionExpiryNotificationRecord.NotificationType.EXPIRING_SOON, updatedRecords, recipientEmails, locale);
        sendNotificationForType(notificationsExpiringToday, SubscriptionExpiryNotificationRecord.NotificationType.EXPIRING_TODAY, updatedRecords, recipientEmails, locale);
        sendNotificationForType(notificationsExpiredRecently, SubscriptionExpiryNotificationRecord.NotificationType.RECENTLY_EXPIRED, updatedRecords, recipientEmails, locale);

        // 6. Serialize the updated list and save it back to ConfigManager
        try {
            // The whole list is written back every run, including the old records, even when
            // nothing new was sent.
            String newRecordsJson = OBJECT_MAPPER.writeValueAsString(updatedRecords);
            configManager.setLongString("subscriptions.expiry-notification-records", newRecordsJson);
        } catch (IOException e) {
            logger.error("Failed to serialize subscription expiry notification records to ConfigManager", e);
        }
    }

    /**
     * Creates one record per subscription whose key is new, stamped with the current time; with no
     * recipients it returns at once, adding no keys and no records.
     */
    private List<SubscriptionExpiryNotificationRecord> processAndRecordNotifications(
            List<Subscription> subscriptions,
            SubscriptionExpiryNotificationRecord.NotificationType type,
            Set<String> alreadySentKeys,
            List<String> targetEmails
    ) {
        List<SubscriptionExpiryNotificationRecord> newlyCreatedRecords = new ArrayList<>();

        if (targetEmails.isEmpty()) {
            return newlyCreatedRecords;
        }

        for (Subscription sub : subscriptions) {
            String key = sub.getId() + ":" + type.name();
            // Set.add() returns true if the element was not already present.
            if (alreadySentKeys.add(key)) {
                // "alreadySentKeys" Set now contains the new key for the rest of this run.
                newlyCreatedRecords.add(new SubscriptionExpiryNotificationRecord(
                        sub.getId(),
                        sub.getOrderId(),
                        new ArrayList<>(targetEmails),
                        type,
                        System.currentTimeMillis()
                ));
            }
        }
        // These records are only candidates; they are persisted solely if sending succeeds.
        return newlyCreatedRecords;
    }

    /**
     * Sends one email per record to every recipient, with a subject naming the subscription.
     * Successes go into updatedRecords, and each outcome is written to the application log.
     */
    private void sendNotificationForType(List<SubscriptionExpiryNotificationRecord> records,
            SubscriptionExpiryNotificationRecord.NotificationType type,
            List<SubscriptionExpiryNotificationRecord> updatedRecords,
            List<String> recipients,
            Locale locale) {

        // Without mail set up nothing is sent or recorded, so the candidates stay eligible once
        // mail is configured.
        if (!mailManager.isMailConfigured()) {
            logger.debug("Cannot send notification for type {}. Mail notification has not been set up.", type);
            return;
        }

        if (records.isEmpty()) {
            logger.debug("No notification for type {}. No subscriptions in this scenario found.", type);
            return;
        }

        // Recipients are quoted and comma-joined for the application log only, e.g. a@x and b@y
        // become "\"a@x\", \"b@y\"".
        List<String> recipientsWithQuotationMarks = recipients.stream()
                .map(s -> "\"" + s + "\"")
                .toList();
        String recipientsAsSingleString = String.join(", ", recipientsWithQuotationMarks);

        // Deduplicate records before sending
        Set<SubscriptionExpiryNotificationRecord> uniqueRecords = new HashSet<>(records);

        // The set is a HashSet, so the send order is not defined, and removing duplicates depends
        // on the record class's equals.
        uniqueRecords.forEach(record -> {
            logger.debug("Sending type: {} notifications for subscription ID: {}", type, record.subscriptionId());
            try {
                mailManager.send(
                        recipients,
                        getSubjectForType(type, getSubscriptionDisplayValue(record), locale),
                        getEmailBodyForType(type, locale)
                );
                // Added only after send returns without a ServiceException.
                updatedRecords.add(record);
                applicationLogManager.log(
                        SubscriptionExpiryNotificationManager.class,
                        ApplicationLogLevelEnum.INFORMATION,
                        "SubscriptionExpiryNotificationManager.subscriptions-notification-sent",
                        new String[] { recipientsAsSingleString, getSubscriptionDisplayValue(record), type.name() }
                );
            } catch (ServiceException e) {
                // The failed record is not added to updatedRecords, and the failure is logged with
                // the exception message.
                logger.error("Errors sending type - {} notifications for subscription ID: {}", type, record.subscriptionId(), e);
                applicationLogManager.log(
                        SubscriptionExpiryNotificationManager.class,
                        ApplicationLogLevelEnum.INFORMATION,
                        "SubscriptionExpiryNotificationManager.subscriptions-notification-failed",
                        new String[] { recipientsAsSingleString, getSubscriptionDisplayValue(record), type.name() , e.getMessage()}
                );
            }
        });
    }

    /**
     * Prefers the alias for the order id, then the order id, and uses the subscription id only
     * when the order id is blank.
     */
    private String getSubscriptionDisplayValue(SubscriptionExpiryNotificationRecord record) {
        if (StringUtils.isBlank(record.orderId())) {
            return record.subscriptionId();
        }

        String subscriptionAliasOnRegistrationPage = subscriptionsAliasManager.getAlias(record.orderId());
        return StringUtils.isBlank(subscriptionAliasOnRegistrationPage) ?
                record.orderId() : subscriptionAliasOnRegistrationPage;
    }

    /**
     * The default branch covers RECENTLY_EXPIRED and any other type; the display value is the only
     * message argument.
     */
    private String getSubjectForType(SubscriptionExpiryNotificationRecord.NotificationType type, String subscriptionId, Locale locale) {
        return switch (type) {
            case EXPIRING_SOON -> Messages.getString(
                    SubscriptionExpiryNotificationManager.class,
                    locale,
                    "SubscriptionExpiryNotificationManager.expiring-soon-title",
                    new String[] { subscriptionId }
            );
            case EXPIRING_TODAY -> Messages.getString(
                    SubscriptionExpiryNotificationManager.class,
                    locale,
                    "SubscriptionExpiryNotificationManager.expiring-today-title",
                    new String[] { subscriptionId }
            );
            default -> Messages.getString(
                    SubscriptionExpiryNotificationManager.class,
                    locale,
                    "SubscriptionExpiryNotificationManager.expired-recently-title",
                    new String[] { subscriptionId }
            );
        };
    }

    /**
     * Bodies take no arguments, so every email of one type has the same body text.
     */
    private String getEmailBodyForType(SubscriptionExpiryNotificationRecord.NotificationType type, Locale locale) {
        return switch (type) {
            case EXPIRING_SOON -> Messages.getString(
                    SubscriptionExpiryNotificationManager.class,
                    locale,
                    "SubscriptionExpiryNotificationManager.expiring-soon-body",
                    new String[] { }
            );
            case EXPIRING_TODAY -> Messages.getString(
                    SubscriptionExpiryNotificationManager.class,
                    locale,
                    "SubscriptionExpiryNotificationManager.expiring-today-body",
                    new String[] { }
            );
            default -> Messages.getString(
                    SubscriptionExpiryNotificationManager.class,
                    locale,
                    "SubscriptionExpiryNotificationManager.expired-recently-body",
                    new String[] { }
            );
        };
    }

    /**
     * A non-blank system.default-locale setting overrides the JVM default locale.
     */
    private Locale getLocale() {
        Locale locale = Locale.getDefault();
        if (StringUtils.isNotBlank(configManager.getString("system.default-locale"))) {
            locale = LocaleUtils.getLocaleFromString(configManager.getString("system.default-locale"));
        }
        return locale;
    }

    /**
     * Compares calendar days after truncating the time, e.g. now 10th 15:00 with daysAgo 1 gives
     * the 9th 00:00, which matches a target of the 9th 08:30; daysAgo 0 means today.
     */
    private boolean isExactlyDaysAgo(Date targetDate, Date now, int daysAgo) {
        if (targetDate == null) {
            return false;
        }
        Date truncatedNow = DateTimeUtils.truncateTime(now);
        Date truncatedTarget = DateTimeUtils.truncateTime(targetDate);
        Date comparisonDate = DateTimeUtils.truncateTime(DateTimeUtils.addDays(truncatedNow, - daysAgo));
        return truncatedTarget.equals(comparisonDate);
    }

    /**
     * For a positive threshold, accepts expiries from today's midnight through the day of now plus
     * the threshold, inclusive, e.g. today the 1st with 30 accepts up to the 31st.
     */
    private boolean isApproachingGivenDaysFromExpiry(Subscription subscription, int daysThreshold) {
        if (subscription.getExpiryDate() == null) {
            return false;
        }

        Date now = new Date();

        // Skip subscriptions that expired before today
        if (subscription.getExpiryDate().before(DateTimeUtils.truncateTime(now)) && daysThreshold > 0) {
            return false;
        }

        // A zero threshold skips the range check and matches only expiries on today's calendar
        // day.
        if (daysThreshold == 0) {
            return isExactlyDaysAgo(subscription.getExpiryDate(), now, 0);
        }

        Date expiryDate = DateTimeUtils.truncateTime(subscription.getExpiryDate());
        // The threshold is added to the untruncated time and then truncated, so the whole last day
        // counts.
        Date projectedDate = DateTimeUtils.truncateTime(DateTimeUtils.addDays(now, daysThreshold));

        return !expiryDate.after(projectedDate);
    }

    private boolean isLastSyncOver24Hours() {
        // 24*60*60*1000 is 86,400,000, which fits in an int, so the product does not overflow.
        return System.currentTimeMillis() - lastSync > (24 * 60 * 60 * 1000); // 24 hours in millis
    }
}
