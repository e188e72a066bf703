/*
 * Stores and loads notification settings through the Hibernate session bound to the current
 * context, so every call needs such a session to be open. Each finder runs a Criteria query on one
 * settings subclass and expects at most one row of that type. Saving also posts a
 * NotificationSettingsUpdated event on the shared event bus, so other parts of the program learn
 * of the change without polling.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.notification.AppLogErrorNotificationSettings;
import biz.brarorex.pcng.domain.notification.LicenseErrorNotificationSettings;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationSettings;
import biz.brarorex.pcng.domain.notification.NotificationSettings;
import biz.brarorex.pcng.domain.notification.NotificationSettingsUpdated;
import biz.brarorex.pcng.domain.notification.PendingRefundNotificationSettings;
import biz.brarorex.pcng.domain.notification.PrinterErrorNotificationSettings;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.util.EventBusImpl;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("notificationSettingsRepository")
public class HibernateNotificationSettingsRepository implements NotificationSettingsRepository {

    private final SessionFactory sessionFactory;

    @Autowired
    public HibernateNotificationSettingsRepository(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void save(NotificationSettings notificationSettings) {
        // save only schedules the insert in the session; the row reaches the database at flush or
        // commit, not necessarily before this method returns.
        sessionFactory.getCurrentSession().save(notificationSettings);

        // The event is posted in the same call, right after the session save, so listeners may
        // receive it before the surrounding transaction has committed.
        EventBusImpl.getInstance().post(new NotificationSettingsUpdated(notificationSettings));
    }

    @Override
    public LowTonerNotificationSettings findLowTonerSettings() {
        // uniqueResult gives null when no row of this type exists and throws when more than one
        // matches, so each settings type is kept as a single row. The other finders below follow
        // the same rule.
        return (LowTonerNotificationSettings) sessionFactory.getCurrentSession()
                .createCriteria(LowTonerNotificationSettings.class)
                .uniqueResult();
    }

    @Override
    public PrinterErrorNotificationSettings findPrinterErrorSettings() {
        return (PrinterErrorNotificationSettings) sessionFactory.getCurrentSession()
                .createCriteria(PrinterErrorNotificationSettings.class)
                .uniqueResult();
    }

    @Override
    public AppLogErrorNotificationSettings findAppLogErrorSettings() {
        return (AppLogErrorNotificationSettings) sessionFactory.getCurrentSession()
                .createCriteria(AppLogErrorNotificationSettings.class)
                .uniqueResult();
    }

    @Override
    public PendingRefundNotificationSettings findPendingRefundSettings() {
        return (PendingRefundNotificationSettings) sessionFactory.getCurrentSession()
                .createCriteria(PendingRefundNotificationSettings.class)
                .uniqueResult();
    }

    @Override
    public LicenseErrorNotificationSettings findLicenseErrorSettings() {
        return (LicenseErrorNotificationSettings) sessionFactory.getCurrentSession()
                .createCriteria(LicenseErrorNotificationSettings.class)
                .uniqueResult();
    }

    @Override
    public List<NotificationSettings> findAll() {
        // A Criteria on the base type is polymorphic in Hibernate, so this returns rows of every
        // mapped settings subclass. The raw list is returned unchecked as
        // List<NotificationSettings>.
        return sessionFactory.getCurrentSession()
                .createCriteria(NotificationSettings.class)
                .list();
    }

}
