/*
 * Stores and loads notification settings through JPA. Each typed save runs in a transaction and
 * goes through one private save, which merges or persists and then posts a
 * NotificationSettingsUpdated event. The low-toner schedule is kept in configuration instead of
 * being read from its entity: saveLowTonerSettings writes it there, and findLowTonerSettings
 * copies it back onto the loaded entity. The other typed finders expect exactly one row, and
 * findAll loads by the NotificationSettings type.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.notification.AppLogErrorNotificationSettings;
import biz.brarorex.pcng.domain.notification.LicenseErrorNotificationSettings;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationSettings;
import biz.brarorex.pcng.domain.notification.NotificationSettings;
import biz.brarorex.pcng.domain.notification.NotificationSettingsUpdated;
import biz.brarorex.pcng.domain.notification.PendingRefundNotificationSettings;
import biz.brarorex.pcng.domain.notification.PrinterErrorNotificationSettings;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.EventBusImpl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Just a simple repository (but lots of code)
 *
 */
@Repository("notificationSettingsRepository")
public class NotificationSettingsRepository {

    /**
     * Container-injected; shared by save and by every finder.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Config key for the low-toner schedule; save and find both use it, so they must agree on it.
     */
    public static String NOTIFY_TONER_LEVEL_SCHEDULE = "notify.toner-level.schedule";

    private final ConfigManager configManager;

    @Autowired
    public NotificationSettingsRepository(final ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * An id above zero is treated as an existing row and merged; zero or less is persisted as new.
     * merge returns a managed copy that is not used here, so the event carries the object passed
     * in. The event is posted before the calling transactional method returns, so before its
     * commit.
     */
    private void save(final NotificationSettings notificationSettings) {
        if (notificationSettings.getId() > 0) {
            entityManager.merge(notificationSettings);
        } else {
            entityManager.persist(notificationSettings);
        }
        EventBusImpl.getInstance().post(new NotificationSettingsUpdated(notificationSettings));
    }

    /**
     * Like the other typed saves, this only delegates; the parameter type limits which settings
     * subclass each entry point accepts.
     */
    @Transactional
    public void savePrinterErrorNotificationSettings(final PrinterErrorNotificationSettings notificationSettings) {
        save(notificationSettings);
    }

    @Transactional
    public void saveAppLogErrorSettings(final AppLogErrorNotificationSettings notificationSettings) {
        save(notificationSettings);
    }

    @Transactional
    public void savePendingRefundSettings(final PendingRefundNotificationSettings notificationSettings) {
        save(notificationSettings);
    }

    @Transactional
    public void saveLicenseErrorSettings(final LicenseErrorNotificationSettings notificationSettings) {
        save(notificationSettings);
    }

    /**
     * The schedule goes to configuration before the entity is saved. A schedule held only on the
     * entity would be replaced, because findLowTonerSettings overwrites it from configuration.
     */
    @Transactional
    public void saveLowTonerSettings(final LowTonerNotificationSettings notificationSettings) {
        configManager.setString(NOTIFY_TONER_LEVEL_SCHEDULE, notificationSettings.getSchedule());
        save(notificationSettings);
    }

    /**
     * We are only supporting one instance of these things, so no more than one record should exist per table.
     *
     * @return a lowTonerNotificationSettings or null.
     */
    @Nullable
    public LowTonerNotificationSettings findLowTonerSettings() {
        // Unlike the other finders, this tolerates zero or several rows: it returns null for none
        // and the first row otherwise.
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        // distinct(true) drops duplicate rows from the result list.
        CriteriaQuery<LowTonerNotificationSettings> criteriaQuery = builder.createQuery(LowTonerNotificationSettings.class).distinct(true);
        Root<LowTonerNotificationSettings> root = criteriaQuery.from(LowTonerNotificationSettings.class);
        criteriaQuery.select(root);
        List<LowTonerNotificationSettings> resultList = entityManager.createQuery(criteriaQuery).getResultList();
        LowTonerNotificationSettings settings = null;
        if (!resultList.isEmpty()) { // cron string is in config
            settings = resultList.getFirst();
            // Replaces whatever schedule the entity holds with the configured one.
            settings.setSchedule(configManager.getString(NOTIFY_TONER_LEVEL_SCHEDULE));
        }
        return settings;
    }

    /**
     * There is only ever one of these records (and it will always exist)
     *
     * @return a PrinterErrorNotificationSettings
     */
    public PrinterErrorNotificationSettings findPrinterErrorSettings() {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<PrinterErrorNotificationSettings> criteriaQuery = builder.createQuery(PrinterErrorNotificationSettings.class).distinct(true);
        Root<PrinterErrorNotificationSettings> root = criteriaQuery.from(PrinterErrorNotificationSettings.class);
        criteriaQuery.select(root);
        // Per JPA, getSingleResult throws NoResultException when no row exists and
        // NonUniqueResultException when more than one does.
        return entityManager.createQuery(criteriaQuery).getSingleResult();
    }

    /**
     * There is only ever one of these records (and it will always exist)
     *
     * @return a AppLogErrorNotificationSettings
     */
    public AppLogErrorNotificationSettings findAppLogErrorSettings() {
        // Same single-row query as findPrinterErrorSettings, against the app-log entity.
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<AppLogErrorNotificationSettings> criteriaQuery = builder.createQuery(AppLogErrorNotificationSettings.class).distinct(true);
        Root<AppLogErrorNotificationSettings> root = criteriaQuery.from(AppLogErrorNotificationSettings.class);
        criteriaQuery.select(root);
        return entityManager.createQuery(criteriaQuery).getSingleResult();
    }

    /**
     * There is only ever one of these records (and it will always exist)
     *
     * @return a PendingRefundNotificationSettings
     */
    public PendingRefundNotificationSettings findPendingRefundSettings() {
        // Same pattern for pending refunds; the exceptions for zero or several rows apply here
        // too.
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<PendingRefundNotificationSettings> criteriaQuery = builder.createQuery(PendingRefundNotificationSettings.class).distinct(true);
        Root<PendingRefundNotificationSettings> root = criteriaQuery.from(PendingRefundNotificationSettings.class);
        criteriaQuery.select(root);
        return entityManager.createQuery(criteriaQuery).getSingleResult();
    }

    /**
     * There is only ever one of these records (and it will always exist)
     *
     * @return a LicenseErrorNotificationSettings
     */
    public LicenseErrorNotificationSettings findLicenseErrorSettings() {
        // Same pattern for license errors.
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<LicenseErrorNotificationSettings> criteriaQuery = builder.createQuery(LicenseErrorNotificationSettings.class).distinct(true);
        Root<LicenseErrorNotificationSettings> root = criteriaQuery.from(LicenseErrorNotificationSettings.class);
        criteriaQuery.select(root);
        return entityManager.createQuery(criteriaQuery).getSingleResult();
    }

    /**
     * Uses no distinct and no configuration step, so any low-toner row returned here keeps the
     * schedule stored in its row.
     */
    public List<NotificationSettings> findAll() {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<NotificationSettings> criteriaQuery = builder.createQuery(NotificationSettings.class);
        Root<NotificationSettings> root = criteriaQuery.from(NotificationSettings.class);
        criteriaQuery.select(root);
        return entityManager.createQuery(criteriaQuery).getResultList();
    }

}
