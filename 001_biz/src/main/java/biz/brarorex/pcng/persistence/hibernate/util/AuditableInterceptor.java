package biz.brarorex.pcng.persistence.hibernate.util;

import biz.brarorex.pcng.domain.AuditLogActionEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.attributes.NonModificationAuditable;
import biz.brarorex.pcng.util.ThreadDetails;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.CallbackException;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.metamodel.RepresentationMode;
import org.hibernate.resource.jdbc.spi.StatementInspector;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Uses hibernate events to automatically update created and modified dates and
 * users, and holds updated entities per thread until the transaction ends, when
 * they are audited.
 *
 */
@Component
public class AuditableInterceptor implements Interceptor, StatementInspector, ApplicationListener<ApplicationEvent> {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(AuditableInterceptor.class);

    /** No user information. */
    private static final String UNKNOWN = "[system]";

    /** Updates collected on the current thread, keyed by entity type and id, until the transaction completes. */
    private static final ThreadLocal<Map<Object, AuditableUpdate>> auditableUpdates = ThreadLocal.withInitial(HashMap::new);

    /** Set when the current thread's transaction goes on to commit; a rollback never sets it. */
    private static final ThreadLocal<Boolean> committing = ThreadLocal.withInitial(() -> false);

    /** Is running for the primary server instance. */
    private final boolean isPrimary;

    /** Looked up from the application context once it has been refreshed. */
    private Auditor auditor;

    /**
     * Creates a new instance of AuditableInterceptor.
     */
    public AuditableInterceptor(@Nullable final String auditName) {
        // The name is stored in ThreadDetails, so it applies only to the thread that builds this
        // instance; without a name, any name already set on that thread is kept.
        if (auditName != null) {
            setAuditName(auditName);
        }
        // Read once at construction. A non-primary server never audits, and onSave does not set
        // ticks there.
        isPrimary = ServerConfig.getInstance().getServerType().isPrimary();
    }

    public AuditableInterceptor() {
        this(null);
    }

    /**
     * Obtain the audit name from the ThreadDetails.
     */
    private String getAuditName() {
        // A missing or empty USER value is recorded as "[system]".
        final String auditName = (String) ThreadDetails.getValue("USER");
        return StringUtils.defaultIfEmpty(auditName, UNKNOWN);
    }

    /**
     * Set the name used for audit purposes.
     */
    private void setAuditName(final String auditName) {
        ThreadDetails.setValue("USER", auditName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onFlushDirty(final Object entity, final Object id, final Object[] currentState,
            final Object[] previousState, final String[] propertyNames, final Type[] types) {

        // Returning true tells Hibernate that currentState was changed and must be written.
        boolean modified = false;

        try {

            final boolean isModificationAuditable = entity instanceof ModificationAuditable;
            final boolean isTimestampAuditable = entity instanceof TimestampAuditable;

            // Types that are neither kind still reach the finally block, so their updates are
            // audited too.
            if (!isModificationAuditable && !isTimestampAuditable) {
                return false;
            }

            // If only excluded properties changed, the dates, user and ticks stay as they are, but
            // the update is still held for auditing.
            if (!isModifiedPropertiesAuditable(entity, currentState, previousState, propertyNames)) {
                return false;
            }

            // One instant is shared, so the modified date and the ticks always agree. For example,
            // a date of 1000 ms gives ticks of 1000.
            final var now = new java.util.Date();

            if (isModificationAuditable) {
                modified = updateModificationAuditableProperties((ModificationAuditable) entity, currentState,
                        propertyNames, now);
            }

            // The earlier result is passed in so that a true from the modification step is not
            // lost. Unlike onSave, ticks are set here even on a non-primary server.
            if (isTimestampAuditable) {
                modified = updateTimestampAuditableProperties((TimestampAuditable) entity, currentState, propertyNames,
                        modified, now);
            }
        } finally {
            // hold the update until the transaction completes, when it is
            // written to the audit log
            final Object key = java.util.List.of(entity.getClass(), id);
            final AuditableUpdate earlier = auditableUpdates.get().get(key);
            auditableUpdates.get().put(key, new AuditableUpdate(entity, propertyNames, currentState,
                    earlier == null ? previousState : earlier.previousState()));
        }

        return modified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSave(final Object entity, final Object id, final Object[] currentState,
            final String[] propertyNames, final Type[] types) {

        boolean modified = false;
        String auditName = null;
        final Date now = new java.util.Date();

        if (entity instanceof CreationAuditable creationAuditable) {
            auditName = getAuditName();

            logger.debug("New object: {}", entity);

            // The created date and the modified date get the same instant.
            if (updatePropertyNamed(creationAuditable.getCreatedDatePropertyName(), now, propertyNames, currentState)) {
                    modified = true;
            }

            if (updatePropertyNamed(creationAuditable.getCreatedByPropertyName(), auditName, propertyNames, currentState)) {
                modified = true;
            }
        }

        if (entity instanceof ModificationAuditable auditable) {

            // Reuse the name read in the creation branch.
            if (auditName == null) {
                auditName = getAuditName();
            }

            final int index = indexOfProperty(auditable.getModifiedDatePropertyName(), propertyNames);
            if (index >= 0) {
                final Date initialModifiedDate = (Date) currentState[index];
                // The date is written only if it differs from now, so an equal value leaves
                // modified unchanged.
                if (initialModifiedDate == null || !initialModifiedDate.equals(now)) {
                    currentState[index] = now;
                    modified = true;
                }
            }

            if (updatePropertyNamed(auditable.getModifiedByPropertyName(), auditName, propertyNames, currentState)) {
                modified = true;
            }
        }

        if (isPrimary && entity instanceof TimestampAuditable) {
            modified = updateTimestampAuditableProperties((TimestampAuditable) entity, currentState, propertyNames, modified,
                    now);
        }

        // Every saved entity is audited at once, not only auditable ones. An all-null array stands
        // as the "from" state.
        auditChanges(AuditLogActionEnum.CREATE, getAuditName(), entity, propertyNames, currentState, new String[currentState.length]);

        return modified;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public int[] findDirty(final Object entity, final Object id, final Object[] currentState,
            final Object[] previousState, final String[] propertyNames, final Type[] types) {
        // Null leaves Hibernate's own dirty check in charge.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Object instantiate(final String entityName, final RepresentationMode entityMode, final Object id) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Boolean isTransient(final Object entity) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelete(final Object entity, final Object id, final Object[] state, final String[] propertyNames, final Type[] types) {
        logger.debug("Deleting {}", entity);
        // Deletes are audited at once. The "to" state is all nulls and the old state is the "from"
        // state.
        auditChanges(AuditLogActionEnum.DELETE, getAuditName(), entity, propertyNames, new Object[state.length], state);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCollectionRecreate(final Object collection, final Object key) throws CallbackException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCollectionRemove(final Object collection, final Object key) throws CallbackException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCollectionUpdate(final Object collection, final Object key) throws CallbackException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onLoad(final Object entity, final Object id, final Object[] state, final String[] propertyNames,
            final Type[] types) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postFlush(final Iterator<Object> entities) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preFlush(final Iterator<Object> entities) {
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getEntityName(final Object object) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Object getEntity(final String entityName, final Object id) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterTransactionBegin(final Transaction tx) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeTransactionCompletion(final Transaction tx) {
        // Hibernate calls this on the way to a commit only, never before a rollback.
        committing.set(true);
    }

    /**
     * Instruct the auditor to audit any changes.
     *
     * @param tx
     *            {@inheritDoc}
     */
    @Override
    public void afterTransactionCompletion(final Transaction tx) {

        // Held updates are not audited when the transaction was rolled back. The audit name is
        // read at this point, not at flush time.
        if (committing.get()) {
            for (final AuditableUpdate update : auditableUpdates.get().values()) {
                auditChanges(AuditLogActionEnum.UPDATE, getAuditName(), update.entity(), update.propertyNames(), update.currentState(),
                        update.previousState());
            }
        }

        // Clears the thread's map so a pooled thread does not carry updates into its next
        // transaction.
        committing.remove();
        auditableUpdates.remove();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String inspect(final String sql) {
        // SQL passes through unchanged.
        return sql;
    }

    /**
     * Checks a entity class for the annotation {@link NonModificationAuditable}
     * and checks if any of the modified properties are not configured for
     * auditing.
     *
     * @return <tt>true</tt> if at least one of the modified properties is
     *         configured for auditing or no {@link NonModificationAuditable}
     *         annotation is on the class; <tt>false</tt> if all modified
     *         properties are excluded from auditing
     */
    private boolean isModifiedPropertiesAuditable(final Object entity, final Object[] currentState,
            final Object[] previousState, final String[] propertyNames) {

        // Only the entity's runtime class is checked for the annotation.
        final NonModificationAuditable nonAuditableAnnotation = entity.getClass()
                .getAnnotation(NonModificationAuditable.class);

        if (nonAuditableAnnotation == null || previousState == null) {
            return true;
        }

        final String[] fields = nonAuditableAnnotation.fields();
        boolean foundChange = false;

        // Stops at the first changed property not listed in fields. If nothing changed, the result
        // is false. For example, with fields={"a"}, a change to "a" alone gives false, while a
        // change to both "a" and "b" gives true.
        for (int i = 0; !foundChange && i < propertyNames.length; i++) {
            // This comparison is null-safe, so null to null counts as unchanged.
            if (!ObjectUtils.equals(currentState[i], previousState[i])) {
                foundChange = true;
                for (final String field : fields) {
                    if (propertyNames[i].equals(field)) {
                        foundChange = false;
                        break;
                    }
                }
            }
        }

        return foundChange;
    }

    /**
     * Sets the modified ticks property to the given time.
     */
    private boolean updateTimestampAuditableProperties(final TimestampAuditable entity, final Object[] currentState,
            final String[] propertyNames, boolean modified, final java.util.Date now) {
        // Ticks are milliseconds since the epoch, taken from the same instant.
        if (updatePropertyNamed(entity.getModifiedTicksPropertyName(), now.getTime(), propertyNames, currentState)) {
            modified = true;
        }
        return modified;
    }

    /**
     * Sets the modified date and modified by properties.
     */
    private boolean updateModificationAuditableProperties(final ModificationAuditable auditable, final Object[] currentState,
            final String[] propertyNames, final java.util.Date now) {

        boolean modified = false;
        logger.debug("Updating: {}", auditable);

        final String auditName = getAuditName();

        if (updatePropertyNamed(auditable.getModifiedDatePropertyName(), now, propertyNames, currentState)) {
            modified = true;
        }

        if (updatePropertyNamed(auditable.getModifiedByPropertyName(), auditName, propertyNames, currentState)) {
            modified = true;
        }

        return modified;
    }

    /**
     * Update the property with the given name with the given value.
     *
     * @param propertyName
     * @param value
     *
     * @return true if update made, false otherwise
     */
    private boolean updatePropertyNamed(final String propertyName, final Object value, final String[] propertyNames,
            final Object[] currentState) {
        // If the name is absent, the state is untouched and false is returned.
        final int index = indexOfProperty(propertyName, propertyNames);
        if (index >= 0) {
            currentState[index] = value;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the last index of the named property, or -1 if absent.
     */
    private int indexOfProperty(final String propertyName, final String[] propertyNames) {
        // Searching from the end means the last match wins. Entries in propertyNames must not be
        // null.
        for (int i = propertyNames.length - 1; i >= 0; i--) {
            final String name = propertyNames[i];
            if (name.equals(propertyName)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onApplicationEvent(final ApplicationEvent event) {

        // look up the auditor bean once the application context is ready
        if (event instanceof ContextRefreshedEvent) {
            logger.debug("Initialise auditing after application event: {}", event);

            final ApplicationContext ctx = ((ContextRefreshedEvent) event).getApplicationContext();

            // Spring throws if no bean named "auditor" exists. Until this runs, auditChanges skips
            // auditing, and a later refresh fetches the bean again.
            this.auditor = ctx.getBean("auditor", Auditor.class);
        }

    }

    /**
     * Do the change auditing.
     */
    private void auditChanges(final AuditLogActionEnum action, final String auditName, final Object entity,
            final String[] propertyNames, final Object[] currentState, @Nullable final Object[] previousState) {

        // Only the primary server writes audit records.
        if (isPrimary) {
            if (auditor != null) {
                try {
                    // A null previous state becomes an all-null array of the same length as the
                    // current state.
                    final Object[] fromState = previousState == null ? new Object[currentState.length] : previousState;
                    auditor.auditChanges(action, auditName, entity, propertyNames, currentState, fromState);
                } catch (final Exception e) {
                    // Failures are logged and not rethrown, so auditing never aborts the flush or
                    // transaction completion.
                    logger.error("'{}' Auditing on {} failed:", action, entity, e);
                }
            } else {
                logger.debug("Application is not yet initialised, not auditing entity: {}", entity);
            }
        }
    }
}
