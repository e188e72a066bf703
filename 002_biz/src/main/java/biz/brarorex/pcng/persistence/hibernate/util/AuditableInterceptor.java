/*
 * Hibernate interceptor that writes creation, modification and tick stamps into the state arrays
 * Hibernate passes to it, and sends each create, flushed update and delete to an Auditor bean.
 * Entities opt in by implementing CreationAuditable, ModificationAuditable or TimestampAuditable,
 * each of which names the property to fill. A value is found by name in propertyNames and written
 * at the same index of currentState; returning true tells Hibernate that the state changed. The
 * user comes from the "USER" value in ThreadDetails, or "[system]" when that is missing. Audit
 * records are sent only on a primary server, and only after a context refresh has supplied the
 * auditor.
 */
package biz.brarorex.pcng.persistence.hibernate.util;

import biz.brarorex.pcng.domain.AuditLogActionEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.attributes.NonModificationAuditable;
import biz.brarorex.pcng.util.ThreadDetails;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.CallbackException;
import org.hibernate.EntityMode;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * @see ModificationAuditable
 * @see TimestampAuditable
 * @see CreationAuditable
 */
public class AuditableInterceptor implements Interceptor, ApplicationListener<ApplicationEvent> {

    private static final Logger logger = LoggerFactory.getLogger(AuditableInterceptor.class);

    private static final String UNKNOWN = "[system]";

    /**
     * Read once at construction; when false, no audit records are sent and onSave writes no tick
     * stamp.
     */
    private final boolean isPrimary;

    /**
     * Null until onApplicationEvent sees a context refresh; auditChanges skips auditing while it
     * is null.
     */
    private Auditor auditor;

    /**
     * A non-null name is stored under the same "USER" key that getAuditName reads.
     */
    public AuditableInterceptor(@Nullable String auditName) {
        if (auditName != null) {
            setAuditName(auditName);
        }
        this.isPrimary = ServerConfig.getInstance().getServerType().isPrimary();
    }

    public AuditableInterceptor() {
        this(null);
    }

    private String getAuditName() {
        String auditName = (String) ThreadDetails.getValue("USER");
        // A null or empty user falls back to "[system]".
        return StringUtils.defaultIfEmpty(auditName, UNKNOWN);
    }

    private void setAuditName(String auditName) {
        ThreadDetails.setValue("USER", auditName);
    }

    @Override
    public @Nullable int[] findDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
                                     String[] propertyNames, Type[] types) {
        // Returning null leaves dirty checking to Hibernate's default.
        return null;
    }

    /**
     * Mark the dirty field in the modifiable table
     *
     * @see Interceptor#onFlushDirty(Object, Serializable, Object[], Object[], String[], Type[])
     * @see ModificationAuditable#getModifiedDatePropertyName()
     * @see ModificationAuditable#getModifiedByPropertyName()
     * @see TimestampAuditable#getModifiedTicksPropertyName()
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
                                String[] propertyNames, Type[] types) {
        boolean modified = false;
        try {
            boolean isModificationAuditable = entity instanceof ModificationAuditable;
            boolean isTimestampAuditable = entity instanceof TimestampAuditable;
            if (isModificationAuditable || isTimestampAuditable) {
                // When only fields listed in @NonModificationAuditable changed, no stamps are
                // written and false is returned; the finally block still audits the change.
                if (!isModifiedPropertiesAuditable(entity, currentState, previousState, propertyNames)) {
                    return false;
                }
                Date now = new Date();

                if (isModificationAuditable) {
                    modified = updateModificationAuditableProperties((ModificationAuditable) entity, currentState,
                                                                     propertyNames, now);
                }

                if (isTimestampAuditable) {
                    // Passing modified in keeps a true from the modification step even when the
                    // tick property is not found.
                    modified = updateTimestampAuditableProperties((TimestampAuditable) entity, currentState,
                                                                  propertyNames, modified, now);
                }
                return modified;
            }
            else {
                return false;
            }

        } finally {
            // Runs for every flushed entity, auditable or not, and also when the body throws; it
            // audits currentState after the stamps were written into it.
            auditChanges(AuditLogActionEnum.UPDATE, getAuditName(), entity, propertyNames, currentState, previousState);
        }
    }

    private boolean isModifiedPropertiesAuditable(Object entity, Object[] currentState, Object[] previousState,
                                                  String[] propertyNames) {
        NonModificationAuditable nonAuditableAnnotation = entity.getClass()
                                                                .getAnnotation(NonModificationAuditable.class);
        // Without the annotation, or with no previous state to compare against, any change counts
        // as auditable.
        if (nonAuditableAnnotation == null || previousState == null) {
            return true;
        }
        String[] fields = nonAuditableAnnotation.fields();

        boolean foundChange = false;
        // Stops at the first changed property that is not listed. Example: with fields =
        // {"lastSeen"}, a change to lastSeen alone gives false, while a change to lastSeen and
        // name gives true.
        for (int i = 0; !foundChange && i < propertyNames.length; i++) {
            if (!ObjectUtils.equals(currentState[i], previousState[i])) {
                foundChange = true;
                for (String field : fields) {
                    if (propertyNames[i].equals(field)) {
                        foundChange = false;
                        break;
                    }
                }
            }
        }
        return foundChange;
    }

    private boolean updateTimestampAuditableProperties(TimestampAuditable entity, Object[] currentState,
                                                       String[] propertyNames, boolean modified, Date now) {
        // Ticks are milliseconds since the epoch, taken from the same now that the date stamps
        // use.
        if (updatePropertyNamed(entity.getModifiedTicksPropertyName(), now.getTime(), propertyNames, currentState)) {
            modified = true;
        }
        return modified;
    }

    private boolean updateModificationAuditableProperties(ModificationAuditable auditable, Object[] currentState,
                                                          String[] propertyNames, Date now) {
        boolean modified = false;
        logger.debug("Updating: {}", auditable);

        String auditName = getAuditName();

        // Both stamps are attempted, and the result is true if either property was found.
        if (updatePropertyNamed(auditable.getModifiedDatePropertyName(), now, propertyNames, currentState)) {
            modified = true;
        }
        if (updatePropertyNamed(auditable.getModifiedByPropertyName(), auditName, propertyNames, currentState)) {
            modified = true;
        }
        return modified;
    }

    /**
     * Mark details in the creatable table
     *
     * @see Interceptor#onSave(Object, Serializable, Object[], String[], Type[])
     * @see CreationAuditable#getCreatedByPropertyName()
     * @see CreationAuditable#getCreatedDatePropertyName()
     * @see ModificationAuditable#getModifiedDatePropertyName()
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] currentState, String[] propertyNames, Type[] types) {
        boolean modified = false;
        // The user name is fetched at most once and then reused by the modification block.
        String auditName = null;
        Date now = new Date();

        if (entity instanceof CreationAuditable) {
            CreationAuditable creationAuditable = (CreationAuditable) entity;
            auditName = getAuditName();
            logger.debug("New object: {}", entity);
            if (updatePropertyNamed(creationAuditable.getCreatedDatePropertyName(), now, propertyNames, currentState)) {
                modified = true;
            }

            if (updatePropertyNamed(creationAuditable.getCreatedByPropertyName(), auditName, propertyNames,
                                    currentState)) {
                modified = true;
            }

        }

        if (entity instanceof ModificationAuditable) {
            ModificationAuditable auditable = (ModificationAuditable) entity;
            if (auditName == null) {
                auditName = getAuditName();
            }

            // Set the modified date to now unless it already holds exactly this time.
            int index = indexOfProperty(auditable.getModifiedDatePropertyName(), propertyNames);
            if (index >= 0) {
                // The cast assumes the modified-date property holds a Date or null.
                Date initialModifiedDate = (Date) currentState[index];

                if (initialModifiedDate == null || !initialModifiedDate.equals(now)) {
                    currentState[index] = now;
                    modified = true;
                }
            }

            // Always set the modified by.
            if (updatePropertyNamed(auditable.getModifiedByPropertyName(), auditName, propertyNames, currentState)) {
                modified = true;
            }
        }

        // On save, ticks are stamped only on a primary server, whereas onFlushDirty stamps them on
        // any server.
        if (isPrimary && (entity instanceof TimestampAuditable)) {
            modified = updateTimestampAuditableProperties((TimestampAuditable) entity, currentState, propertyNames,
                                                          modified, now);
        }

        // The from-state is an all-null array of the same length, so every property is recorded as
        // newly set.
        auditChanges(AuditLogActionEnum.CREATE, getAuditName(), entity, propertyNames, currentState,
                     new String[currentState.length]);
        return modified;
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        logger.debug("Deleting {}", entity);
        // Mirrors onSave: the current state becomes the from-state and the to-state is all null.
        auditChanges(AuditLogActionEnum.DELETE, getAuditName(), entity, propertyNames, new Object[state.length], state);
    }

    @Override
    public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
    }

    @Override
    public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {

    }

    @Override
    public void onCollectionUpdate(Object collection, Serializable key) throws CallbackException {

    }

    @Override
    public @Nullable Object instantiate(String entityName, EntityMode entityMode, Serializable id) {
        return null;
    }

    @Override
    public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // False reports that the loaded state was not changed.
        return false;
    }

    @Override
    public void postFlush(@SuppressWarnings("rawtypes") Iterator entities) {

    }

    @Override
    public void preFlush(@SuppressWarnings("rawtypes") Iterator entities) {

    }

    @Override
    public @Nullable Boolean isTransient(Object entity) {
        // Null leaves the transient check to Hibernate.
        return null;
    }

    @Override
    public @Nullable String getEntityName(Object object) {
        return null;
    }

    @Override
    public @Nullable Object getEntity(String entityName, Serializable id) {
        return null;
    }

    @Override
    public void afterTransactionBegin(Transaction tx) {

    }

    @Override
    public void beforeTransactionCompletion(Transaction tx) {

    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
    }

    @Override
    public String onPrepareStatement(String sql) {
        // The SQL is passed through unchanged.
        return sql;
    }

    /**
     * Set property value if it is found
     *
     * @return true if it was found
     */
    private boolean updatePropertyNamed(String propertyName, Object value, String[] propertyNames,
                                        Object[] currentState) {
        int index = indexOfProperty(propertyName, propertyNames);
        if (index >= 0) {
            // This writes into Hibernate's state array, not into the entity object; Hibernate uses
            // the array when the callback returns true.
            currentState[index] = value;
            return true;
        }
        return false;
    }

    /**
     * @return index of the property, or -1 if not found
     */
    private int indexOfProperty(String propertyName, String[] propertyNames) {
        // Searches from the end, so if a name appears twice, the last index is the one returned.
        for (int i = propertyNames.length - 1; i >= 0; i--) {
            String name = propertyNames[i];
            if (name.equals(propertyName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            logger.debug("Initialise auditing after application event: {}", event);
            ApplicationContext ctx = ((ContextRefreshedEvent) event).getApplicationContext();
            // Every refresh event replaces the auditor with the bean named "auditor"; getBean
            // throws if no such bean exists.
            this.auditor = ctx.getBean("auditor", Auditor.class);

        }
    }

    private void auditChanges(AuditLogActionEnum action, String auditName, Object entity, String[] propertyNames,
                              Object[] currentState, @Nullable Object[] fromState) {
        // Non-primary servers send no audit records at all.
        if (isPrimary) {
            if (auditor != null) {
                try {
                    if (fromState == null) {
                        fromState = new Object[currentState.length];
                    }
                    auditor.auditChanges(action, auditName, entity, propertyNames, currentState, fromState);
                } catch (Exception e) {
                    // Audit failures are logged and swallowed, so the save, flush or delete goes
                    // on.
                    logger.error("'{}' Auditing on {} failed:", action, entity, e);
                }
            } else {
                logger.debug("Application is not yet initialised, not auditing entity: {}", entity);
            }
        }
    }

}
