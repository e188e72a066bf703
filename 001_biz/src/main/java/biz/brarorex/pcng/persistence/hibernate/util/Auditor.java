/*
 * Turns persistence change events into audit log entries and writes them on a background thread in
 * a separate transaction. auditChanges receives parallel arrays of property names and old and new
 * values. It keeps only entities of an auditable type whose non-excluded properties changed, and
 * only when any AuditableBy rule admits the acting system user. Each changed property becomes one
 * AuditLogEntry: sensitive values are masked, id values of mapped domain types are turned into
 * friendly names, and associations are reported against their associated object. Entries are
 * handed to a shared single-thread executor, which saves them only if the audit-logging config
 * flag is on at save time.
 */
package biz.brarorex.pcng.persistence.hibernate.util;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AttributeBase;
import biz.brarorex.pcng.domain.AuditLogActionEnum;
import biz.brarorex.pcng.domain.AuditLogEntry;
import biz.brarorex.pcng.domain.AuditableAssociation;
import biz.brarorex.pcng.domain.AuditableBase;
import biz.brarorex.pcng.domain.AuditableEntity;
import biz.brarorex.pcng.domain.Domain;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.persistence.AuditLogDAO;
import biz.brarorex.pcng.persistence.DAO;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.attributes.AnnotationHelper;
import biz.brarorex.pcng.service.attributes.AuditableBy;
import biz.brarorex.pcng.service.attributes.NonAuditableAttribute;
import biz.brarorex.pcng.service.attributes.NonAuditableProperty;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.papercut.server.lang.SensitiveProperty;
import com.papercut.server.lang.service.TransactionHelper;

import java.sql.Blob;
import java.sql.Clob;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Logs all audited property changes of entities.
 * <p>
 * As events come, the audit logs are saved asynchronously in a separate
 * transaction and a separate thread.
 */
public class Auditor implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(Auditor.class);

    /**
     * Required modified by id for system auto changes that don't correspond to a
     * user
     */
    private static final int MODIFIED_BY_ID_UNRESOLVED = 0;

    /**
     * Ten asterisks; sensitive values are replaced by this fixed string, so the logged text never
     * reflects the real value or its length.
     */
    private static final String NOT_SHOWN = StringUtils.leftPad("", 10, '*');

    private AccountDAO _accountDAO;

    private AuditLogDAO _auditLogDAO;

    private TransactionHelper _transactionHelper;

    private UserManager _userManager;

    private AuthenticationManager _authenticationManager;

    private ConfigManager _configManager;

    /**
     * Starts empty and is replaced in setApplicationContext; it is keyed by domain class name, so
     * object-id attributes of any class without an entry get no DAO and keep their raw id text.
     */
    private Map<String, DAO<? extends Domain>> _daoResolversMap = Maps.newHashMap();

    /**
     * Static, so every Auditor instance shares one worker thread, and audit batches are saved one
     * at a time in the order they were submitted.
     */
    private static final ListeningExecutorService _auditingExecutor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "audit-logging-executor");
                // A daemon thread does not keep the JVM alive, so batches still queued at shutdown
                // can be dropped.
                thread.setDaemon(true);
                return thread;
            }));

    /**
     * Auditing logic
     *
     * @param action        the logging action
     * @param auditName     the user or system name making the changes
     * @param entity        the entity to check of which fields was changed
     * @param propertyNames the names of all properties listed in the entity
     * @param currentState  the new values of the properties listed in the entity
     * @param previousState the old values of the properties listed in the entity
     */
    void auditChanges(
            final AuditLogActionEnum action,
            final String auditName,
            final Object entity,
            final String[] propertyNames,
            final Object[] currentState,
            final Object[] previousState) {

        // Non-auditable objects, and accounts that are not a user's personal account, return here
        // before the array lengths are even checked.
        AuditableEntity auditableEntity = getAuditableEntity(entity);
        if (auditableEntity == null) {
            return;
        }

        // Both checks throw IllegalArgumentException, because each property is matched to its
        // values by array position.
        Preconditions.checkArgument(previousState.length == currentState.length,
                "Inconsistent current and previous auditing values: previous has %s changes, current has %s changes",
                previousState.length, currentState.length);

        Preconditions.checkArgument(currentState.length == propertyNames.length,
                "Inconsistent auditing property names and values: %s names vs %s values",
                propertyNames.length, currentState.length);

        // Holds only auditable properties whose old and new text differ according to
        // AuditableValue.isModified, keyed by property name in property order.
        Map<String, AuditableValue> modifiedValues =
                getModifiedValues(auditableEntity, propertyNames, currentState, previousState);

        if (modifiedValues.isEmpty()) {
            logger.trace("None of the changed properties required auditing on entity: {}", entity);
            return;
        }

        // A false result drops the whole change set, not just the restricted fields.
        boolean auditableByUser = isAuditableByUser(auditName, auditableEntity, modifiedValues);
        if (!auditableByUser) {

            logger.debug("System change made by '{}' to field(s): {} does not require auditing on entity: {}",
                    auditName, modifiedValues.keySet(), entity);

            return;
        }

        logger.debug("Auditing change(s) to {} on {} '{}' by '{}'", modifiedValues.keySet(),
                auditableEntity.getTypeName(), auditableEntity.getFriendlyName(), auditName);

        // The overload builds the entries and queues them; this method returns before anything is
        // saved.
        auditChanges(action, auditName, auditableEntity, modifiedValues);
    }

    /**
     * If the entity has a {@link biz.brarorex.pcng.service.attributes.AuditableBy}
     * annotation, then check if the given modified names are user modifiable
     */
    private static boolean isAuditableByUser(
            final String auditName,
            final AuditableEntity auditableEntity,
            final Map<String, AuditableValue> modifiedValues) {

        // For associations the AuditableBy rules come from the associated object; if that object
        // is null the rule map is empty and the change is audited.
        AuditableEntity entity = resolveEntity(auditableEntity);

        Map<String, AuditableBy> annotatedFields = entity instanceof AuditableBase
                ? ((AuditableBase) entity).getAuditableBy()
                : ImmutableMap.of();

        if (annotatedFields.isEmpty()) {
            return true;
        }

        // Modified properties with no AuditableBy annotation add nothing to the set, so they never
        // block auditing.
        Set<AuditableBy> auditableBySet = modifiedValues.keySet().stream()
                .filter(annotatedFields::containsKey)
                .map(annotatedFields::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // allMatch on an empty set is true. If auditName is not the name of a SystemUserAccessEnum
        // constant, every rule passes; if it is one, that constant must appear in systemUsers of
        // every annotation touched, otherwise the change is not audited.
        return auditableBySet.stream().allMatch(auditableBy -> {

            SystemUserAccessEnum accessUserEnum = SystemUserAccessEnum.getByName(auditName).orElse(null);
            return accessUserEnum == null ||
                    Arrays.asList(auditableBy.systemUsers()).contains(accessUserEnum);
        });
    }

    /**
     * Picks the action stored on one entry; it can differ per property within a single change set.
     */
    private static AuditLogActionEnum resolveAction(
            final AuditLogActionEnum action,
            final AuditableEntity auditableEntity,
            final String propertyName,
            final Map<String, AuditableValue> modifiedValues) {

        // Resolve association as update
        if (!action.equals(AuditLogActionEnum.UPDATE) && auditableEntity instanceof AuditableAssociation) {
            // Any non-UPDATE action on an association, such as an insert or delete of a link row,
            // is logged as an UPDATE of the associated object.
            return AuditLogActionEnum.UPDATE;
        }

        // Resolve a change of the deleted property to true as a delete
        boolean deletedProperty = isDeletedProperty(auditableEntity, propertyName);
        // Example: the entity's deleted-flag property going from "false" to "true" is logged as
        // DELETE; going from "true" to "false" keeps the original action.
        if (deletedProperty &&
                String.valueOf(Boolean.TRUE).equals(modifiedValues.get(propertyName).getCurrentValue()) &&
                String.valueOf(false).equals(modifiedValues.get(propertyName).getPreviousValue())) {

            logger.debug("Resolve UPDATE action on property '{}' as DELETE on entity: {}",
                    propertyName, auditableEntity);
            return AuditLogActionEnum.DELETE;
        }

        return action;
    }

    /**
     * Determine if we are processing a changed field which indicates that the
     * entity is marked as deleted or not
     */
    private static boolean isDeletedProperty(
            final AuditableEntity auditableEntity,
            final String propertyName) {

        // Only AuditableBase entities declare a deleted-flag property; for others this is always
        // false.
        return auditableEntity instanceof AuditableBase && propertyName.equals(
                        ((AuditableBase) auditableEntity).getDeletedPropertyName());
    }

    @Nullable
    private static AuditableEntity resolveEntity(final AuditableEntity auditableEntity) {
        // Returns null when an association's associated object is null; callers skip the entry in
        // that case.
        AuditableEntity entity = auditableEntity;
        if (auditableEntity instanceof AuditableAssociation) {
            entity = ((AuditableAssociation) auditableEntity).getAssociatedObject();
        }
        return entity;
    }

    private static String resolvePropertyName(
            final AuditableEntity auditableEntity,
            final String propertyName) {

        String name = propertyName;
        // When the association asks for it, the association's friendly name replaces the raw
        // property name, and that name is also used for the DAO and sensitivity lookups.
        if (auditableEntity instanceof AuditableAssociation &&
                ((AuditableAssociation) auditableEntity).useAssociatedObjectName()) {

            name = auditableEntity.getFriendlyName();
        }

        return name;
    }

    private static String resolveValue(
            final AuditableEntity auditableEntity,
            final String propertyName,
            final String propertyValue,
            @Nullable final DAO<? extends Domain> dao) {

        // Masking comes first, so a sensitive property is never looked up through a DAO.
        if (isSensitiveProperty(auditableEntity, propertyName)) {
            logger.debug("Resolving '{}' as sensitive property", propertyName);
            return NOT_SHOWN;
        }

        // Resolve domain object (like FK user or printer) from its ID
        if (dao == null || StringUtils.isBlank(propertyValue)) {
            return propertyValue;
        }

        // Non-numeric text parses to null and becomes 0, so only positive ids are looked up.
        // Example: "42" resolves via findById(42) to the found object's friendly name, while "abc"
        // or "-1" are returned unchanged.
        long id = MoreObjects.firstNonNull(Longs.tryParse(propertyValue), 0L);

        logger.debug("Resolving '{}' with value '{}' as domain object id via: {}",
                propertyName, propertyValue, dao);

        if (id > 0) {
            try {
                // A missing object falls through to return the raw id text.
                Domain resolved = dao.findById(id);
                if (resolved instanceof AuditableEntity) {
                    return ((AuditableEntity) resolved).getFriendlyName();
                } else if (resolved != null) {
                    return resolved.toString();
                }

                logger.debug("Couldn't find an object with id: {}", id);
                return propertyValue;
            } catch (Exception ex) {
                // Lookup failures are only logged at debug level, and the raw id text is kept so
                // the entry is still written.
                logger.debug("Unresolved value with id '{}': {}", id, String.valueOf(ex));
            }
        }

        return propertyValue;
    }

    private static boolean isSensitiveProperty(
            final AuditableEntity auditableEntity,
            final String propertyName) {

        // Sensitive fields are read from the associated object's class when there is one,
        // otherwise from the entity's own class.
        AuditableEntity entity = getAssociatedObject(auditableEntity).orElse(auditableEntity);
        Set<String> fields = AnnotationHelper.getFieldAnnotationKeys(
                entity.getClass(), SensitiveProperty.class);

        return fields.contains(propertyName);
    }

    /**
     * Empty both for non-associations and for associations whose associated object is null.
     */
    private static Optional<AuditableEntity> getAssociatedObject(final AuditableEntity auditableEntity) {
        return auditableEntity instanceof AuditableAssociation
                ? Optional.ofNullable(((AuditableAssociation) auditableEntity).getAssociatedObject())
                : Optional.empty();
    }

    /**
     * Log the given auditable values changes
     */
    private void auditChanges(
            final AuditLogActionEnum action,
            final String auditName,
            final AuditableEntity entity,
            final Map<String, AuditableValue> values) {

        List<AuditLogEntry> entries = Lists.newArrayList();

        // Taken once so all entries from one change set share the same timestamp.
        LocalDateTime modifiedDate = LocalDateTime.now();
        // Maps property names to the domain class their value is an id of; entities that are not
        // AttributeBase have none.
        Map<String, Class<? extends Domain>> objectIdAttributes = getObjectIdAttributes(entity);
        for (Map.Entry<String, AuditableValue> e : values.entrySet()) {

            String propertyName = e.getKey();
            AuditableValue auditableValue = e.getValue();

            String resolvedPropertyName = resolvePropertyName(entity, propertyName);
            Class<? extends Domain> resolveToDao = objectIdAttributes.get(resolvedPropertyName);
            // A null DAO means resolveValue returns the text as is, apart from masking.
            DAO<? extends Domain> dao = resolveToDao == null ? null : _daoResolversMap.get(resolveToDao.getName());

            AuditableEntity resolvedEntity = resolveEntity(entity);
            if (resolvedEntity != null) {
                // Null old or new values become empty strings before resolution, and the
                // modified-by id is the zero placeholder, filled in later on the worker thread.
                AuditLogEntry entry = new AuditLogEntry(
                        resolveAction(action, entity, propertyName, values),
                        resolvedEntity,
                        resolvedPropertyName,
                        resolveValue(entity, resolvedPropertyName,
                                Strings.nullToEmpty(auditableValue.getPreviousValue()), dao),
                        resolveValue(entity, resolvedPropertyName,
                                Strings.nullToEmpty(auditableValue.getCurrentValue()), dao),
                        modifiedDate,
                        MODIFIED_BY_ID_UNRESOLVED,
                        auditName);

                entries.add(entry);
            } else {
                logger.debug("Skip auditing of entity as its association is not resolved: {}", entity);
            }
        }

        // All entries of one change set are queued together as a single batch.
        saveAuditLogs(entries);
    }

    /**
     * Keyed by property name; looked up with the resolved name, so association names must match
     * these keys to get a DAO.
     */
    private Map<String, Class<? extends Domain>> getObjectIdAttributes(final AuditableEntity entity) {
        return entity instanceof AttributeBase
                ? ((AttributeBase) entity).getObjectIdAttributes()
                : ImmutableMap.of();
    }

    /**
     * Save audit logs in a separate transaction and a separate thread
     */
    private void saveAuditLogs(final List<AuditLogEntry> entries) {
        // Empty batches are not submitted, so no transaction is opened for them.
        if (entries.isEmpty()) {
            return;
        }

        // The caller does not wait; the outcome is only reported through the callback below.
        ListenableFuture<?> future = getAuditingExecutor().submit(() -> {
            // A new Runnable per batch, so the cached user below lasts for one batch only; all
            // entries in a batch carry the same auditName, so at most one user lookup is done per
            // batch.
            _transactionHelper.runInNewTransaction(new Runnable() {

                private User _resolvedUser;

                @Override
                public void run() {
                    // The config flag is read when the batch is saved, not when the change
                    // happened.
                    if (isAuditingEnabled()) {
                        save(entries);
                    }
                }

                private void save(final List<AuditLogEntry> entries) {

                    for (AuditLogEntry entry : entries) {
                        // Entries with the zero placeholder get the id of the user named by
                        // modifiedByName; if no user is found, or the name is the built-in admin,
                        // the id stays 0.
                        if (entry.getModifiedById() == MODIFIED_BY_ID_UNRESOLVED) {

                            // The built-in admin is not looked up through the user manager.
                            if (!resolvedToUser(entry) &&
                                    !_authenticationManager.isBuiltInAdminUser(
                                            entry.getModifiedByName())) {
                                _resolvedUser = _userManager.getUser(entry.getModifiedByName());
                            }

                            if (_resolvedUser != null) {
                                entry.setModifiedById(_resolvedUser.getId());
                            }
                        }

                        try {
                            _auditLogDAO.save(entry);
                        } catch (RuntimeException ex) {
                            logger.error("Failed to save audit log entry: {}, error: {}", entry, String.valueOf(ex));
                            // Rethrowing stops the remaining entries in the batch from being saved
                            // and lets the exception leave the task.
                            throw ex;
                        }
                    }
                }

                private boolean resolvedToUser(final AuditLogEntry entry) {
                    return _resolvedUser != null &&
                            _resolvedUser.getUserName().equals(entry.getModifiedByName());
                }
            });
        });

        // The callback only logs; with directExecutor it runs on the thread that completes the
        // future, normally the audit thread.
        Futures.addCallback(future, new FutureCallback<Object>() {

            @Override
            public void onSuccess(@Nullable final Object result) {
                logger.debug("Saved {} audit log entries: {}", entries.size(), entries);
            }

            @Override
            public void onFailure(final Throwable t) {
                logger.error("Failed to save {} audit log entries: {}, Reason: {}",
                        entries.size(), entries, String.valueOf(t));
            }

        }, MoreExecutors.directExecutor());
    }

    /**
     * Exposed so a test can substitute an executor, for example one that runs tasks immediately.
     */
    @VisibleForTesting
    ListeningExecutorService getAuditingExecutor() {
        return _auditingExecutor;
    }

    private boolean isAuditableType(final AuditableEntity entity) {
        // Every non-Account entity qualifies; an Account qualifies only when
        // isAnyUserPersonalAccount is true.
        return !(entity instanceof Account) ||
                ((Account) entity).isAnyUserPersonalAccount();
    }

    @Nullable
    private AuditableEntity getAuditableEntity(final Object entity) {
        AuditableEntity auditable = null;
        // Returns null for any object that is not an AuditableEntity or fails the type check,
        // which makes the caller skip it.
        if (entity instanceof AuditableEntity && isAuditableType((AuditableEntity) entity)) {
            auditable = (AuditableEntity) entity;
        }
        return auditable;
    }

    private boolean isAuditingEnabled() {
        // Looked up on every batch, so toggling the setting takes effect for batches saved
        // afterwards.
        return _configManager.getBoolean("logging.audit-logging-enabled");
    }

    /**
     * @return the modified audit values only
     */
    private static Map<String, AuditableValue> getModifiedValues(
            final AuditableEntity entity,
            final String[] propertyNames,
            final Object[] currentState,
            final Object[] previousState) {

        Map<String, AuditableValue> auditableValues =
                getAuditableValues(entity, propertyNames, currentState, previousState);

        // filterValues returns a filtered view over the full map rather than a copy.
        return Maps.filterValues(auditableValues, AuditableValue::isModified);
    }

    /**
     * @return all auditable values
     */
    private static Map<String, AuditableValue> getAuditableValues(
            final AuditableEntity entity,
            final String[] propertyNames,
            final Object[] currentState,
            final Object[] previousState) {

        // A whole attribute entity marked non-auditable by its friendly name yields no values, so
        // nothing is audited.
        if (entity instanceof AttributeBase && isAttributeNonAuditable(entity)) {
            return ImmutableMap.of();
        }

        // Properties excluded through NonAuditableProperty on the entity class are dropped before
        // values are built.
        Set<String> nonAuditableFields =
                NonAuditableProperty.NonAuditablePropertyHelper.getNonAuditableProperties(entity.getClass());
        List<String> names = Arrays.asList(propertyNames);

        // Null names are removed first because Maps.toMap rejects null keys.
        List<String> filteredFieldNames = names.stream()
                .filter(Objects::nonNull)
                .filter(propertyName -> !nonAuditableFields.contains(propertyName))
                .collect(Collectors.toList());

        return Maps.toMap(filteredFieldNames, propertyName -> {

            // indexOf returns the first position of the name, so values are read from that index
            // of both state arrays.
            int valueIndex = names.indexOf(propertyName);

            return new AuditableValue(
                    propertyName,
                    toString(previousState[valueIndex]),
                    toString(currentState[valueIndex]));
        });
    }

    private static boolean isAttributeNonAuditable(final AuditableEntity entity) {
        // The non-auditable check uses the associated object's class but the association's own
        // friendly name.
        AuditableEntity associatedObject = getAssociatedObject(entity).orElse(entity);
        return NonAuditableAttribute.NonAuditableAttributeHelper.isNonAuditableAttribute(
                associatedObject.getClass(), entity.getFriendlyName());
    }

    @Nullable
    private static String toString(@Nullable final Object obj) {
        if (obj == null) {
            return null;
        }

        // Large-object and byte-array values are recorded as an empty string instead of their
        // content.
        return (obj instanceof Blob || obj instanceof Clob || obj instanceof byte[]) // can't handle blobs, clobs or byte array
                ? ""
                : obj.toString();
    }

    /* ***************
     *   Injections
     * ***************/

    public void setAuditLogDAO(final AuditLogDAO auditLogDAO) {
        _auditLogDAO = auditLogDAO;
    }

    public void setTransactionHelper(final TransactionHelper transactionHelper) {
        _transactionHelper = transactionHelper;
    }

    public void setUserManager(final UserManager userManager) {
        _userManager = userManager;
    }

    public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
        _authenticationManager = authenticationManager;
    }

    public void setConfigManager(final ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setAccountDAO(final AccountDAO accountDAO) {
        _accountDAO = accountDAO;
    }

    /**
     * Spring calls this after the setters have run, so _accountDAO is available here;
     * ImmutableMap.of rejects a null value, so an unset account DAO fails at startup.
     */
    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        // DAOs used to resolve domain object ids, keyed by domain class name
        _daoResolversMap = ImmutableMap.of(Account.class.getName(), _accountDAO);
    }
}
