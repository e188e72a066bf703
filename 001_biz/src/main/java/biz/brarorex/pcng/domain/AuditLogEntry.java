/*
 * A JPA entity records one audited change to a single property of another entity: the action, the
 * entity's type, id and friendly name, the property, its old and new values as text, the time, and
 * who made it. Mapping annotations sit on the getters, so Hibernate reads and writes the state
 * through the getters and setters rather than the fields. The constructor copies identifying
 * details out of the audited entity, so the row does not depend on that entity later. Ids come
 * from a row in a shared sequences table, and the action is stored through a custom Hibernate user
 * type.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.AuditLogActionUserType;

import com.google.common.base.MoreObjects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.time.LocalDateTime;

import org.hibernate.annotations.Type;

/**
 * The two indexes serve queries that filter or sort audit rows by action or by modification date.
 */
@Entity
@Table(name = "tbl_audit_log", indexes = { //
        @Index(name = "ix_audit_log_action", columnList = "action"), //
        @Index(name = "ix_audit_log_date", columnList = "modified_date") //
})
public class AuditLogEntry extends DomainBase {

    private static final long serialVersionUID = 1825376669841993375L;

    private AuditLogActionEnum action;

    private String entityType;

    // Primitive longs, so these ids are never null and default to 0 when unset.
    private long entityId;

    private String entityName;

    private long modifiedById;

    private String modifiedByName;

    private LocalDateTime modifiedDate;

    private String propertyName;

    private String previousValue;

    private String modifiedValue;

    public AuditLogEntry() {
        // For Hibernate
    }

    // Reads the type name, id and friendly name from the entity at call time, so the log keeps
    // those values even if the entity is renamed or removed later. The entity must be non-null or
    // this throws a NullPointerException.
    public AuditLogEntry(AuditLogActionEnum action, AuditableEntity entity, String propertyName, String previousValue, String modifiedValue, LocalDateTime modifiedDate, long modifiedById, String modifiedByName) {
        super();
        this.action = action;
        this.entityType = entity.getTypeName();
        this.entityId = entity.getId();
        this.entityName = entity.getFriendlyName();
        this.propertyName = propertyName;
        this.previousValue = previousValue;
        this.modifiedValue = modifiedValue;
        this.modifiedDate = modifiedDate;
        this.modifiedById = modifiedById;
        this.modifiedByName = modifiedByName;
    }

    // Overridden only to attach the id mapping, since this class uses getter-based mapping. The
    // tbl_sequences row keyed by tbl_audit_log holds the next hi value. With allocationSize 1000,
    // one read of that table reserves a block of 1000 ids for in-memory use, so ids can jump
    // between blocks.
    @Id
    @Column(name = "audit_log_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences", pkColumnName = "sequence_name", pkColumnValue = "tbl_audit_log", valueColumnName = "sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
    @Override
    public long getId() {
        return super.getId();
    }

    // The user type converts the enum to and from a non-null column at most 20 characters wide.
    @Column(nullable = false, length = 20)
    @Type(AuditLogActionUserType.class)
    public AuditLogActionEnum getAction() {
        return action;
    }

    public void setAction(AuditLogActionEnum action) {
        this.action = action;
    }

    @Column(nullable = false)
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    @Column(nullable = false)
    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    @Column(nullable = false)
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Column(nullable = false)
    public LocalDateTime getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Column(nullable = false)
    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    // Unlike the other text columns this one may be null, and it holds at most 1000 characters, so
    // callers must keep values within that width.
    @Column(length = 1000)
    public String getPreviousValue() {
        return previousValue;
    }

    public void setPreviousValue(String previousValue) {
        this.previousValue = previousValue;
    }

    @Column(length = 1000)
    public String getModifiedValue() {
        return modifiedValue;
    }

    public void setModifiedValue(String modifiedValue) {
        this.modifiedValue = modifiedValue;
    }

    @Column(nullable = false)
    public long getModifiedById() {
        return modifiedById;
    }

    public void setModifiedById(long modifiedById) {
        this.modifiedById = modifiedById;
    }

    @Column(nullable = false)
    public String getModifiedByName() {
        return modifiedByName;
    }

    public void setModifiedByName(String modifiedByName) {
        this.modifiedByName = modifiedByName;
    }

    @Override
    public String toString() {
        // Includes the previous and modified values verbatim, so any logged output carries
        // whatever data those strings hold.
        return MoreObjects.toStringHelper(this)
                .add("action", action)
                .add("entityType", entityType)
                .add("entityId", entityId)
                .add("entityName", entityName)
                .add("propertyName", propertyName)
                .add("previousValue", previousValue)
                .add("modifiedValue", modifiedValue)
                .add("modifiedDate", modifiedDate)
                .add("modifiedById", modifiedById)
                .add("modifiedByName", modifiedByName)
                .toString();
    }
}
