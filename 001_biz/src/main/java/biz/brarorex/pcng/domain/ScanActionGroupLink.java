/*
 * Stores one pairing of a group with a scan action as its own audited row in
 * tbl_scan_action_group, so the many-to-many link carries an id and created and modified audit
 * data. The mapping annotations sit on the getters, so the persistence provider reads and writes
 * each property through its getter and setter pair. Inherited getters are overridden only to
 * attach column mappings to properties held by AuditableBase. Equality and hashing use the two
 * linked objects, not the id, so two links for the same group and scan action compare equal
 * whatever their ids.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Linkage class for {@link ScanAction} - {@link Group} many to many relationship.
 */

@Entity
@Table(name = "tbl_scan_action_group", indexes = {
    @Index(name = "ix_scan_action_group_group", columnList = "group_id"),
    @Index(name = "ix_scan_action_group_scan_action", columnList = "scan_action_id"),
    @Index(name = "ix_scan_action_group_modified", columnList = "modified_ticks")
})
public class ScanActionGroupLink extends AuditableBase {

    private static final long serialVersionUID = 348137047105223638L;
    
    private Group _group;
    private ScanAction _scanAction;
    
    public ScanActionGroupLink() {
    }
    
    // Either argument may be null here, but both associations are mapped as non-optional, so a
    // link can only be stored once both ends are set.
    public ScanActionGroupLink(Group g, ScanAction sa) {
        this.setGroup(g);
        this.setScanAction(sa);
    }
    
    // Ids come from the tbl_sequences row keyed tbl_scan_action_group and are reserved 1000 at a
    // time, so about 1000 inserts share one update of that row.
    @Override
    @Id
    @Column(name = "scan_action_group_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences",
            pkColumnName = "sequence_name", pkColumnValue = "tbl_scan_action_group",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    // Mapped as required and join-fetched, so loading a link brings its group in the same query
    // rather than a separate select.
    @ManyToOne(optional = false)
    @JoinColumn(name = "group_id", foreignKey = @ForeignKey(name = "fk_scan_action_group_group"))
    @Fetch(FetchMode.JOIN)
    public Group getGroup() {
        return _group;
    }

    public void setGroup(Group group) {
        this._group = group;
    }

    @ManyToOne(optional = false)
    @JoinColumn(name = "scan_action_id", foreignKey = @ForeignKey(name = "fk_scan_action_group_scan_action"))
    @Fetch(FetchMode.JOIN)
    public ScanAction getScanAction() {
        return _scanAction;
    }

    
    public void setScanAction(ScanAction scanAction) {
        this._scanAction = scanAction;
    }
    
    // The audit properties are redeclared here only to make their columns NOT NULL in this table;
    // the values themselves are held by the base class.
    @Override
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedDate() {
        return super.getCreatedDate();
    }

    @Override
    @Column(nullable = false)
    public String getCreatedBy() {
        return super.getCreatedBy();
    }

    @Override
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getModifiedDate() {
        return super.getModifiedDate();
    }

    @Override
    @Column(nullable = false)
    public String getModifiedBy() {
        return super.getModifiedBy();
    }

    @Override
    @Column(nullable = false)
    public long getModifiedTicks() {        
        return super.getModifiedTicks();
    }

    // Compares only the linked group and scan action, delegating to their own equals; id and audit
    // fields are ignored, and two null ends count as equal. A null argument fails the instanceof
    // test and returns false.
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ScanActionGroupLink) {
            ScanActionGroupLink other = (ScanActionGroupLink) obj;
            if(this == obj) {
                return true;
            } else {
                return new EqualsBuilder()
                    .append(this._group, other._group)
                    .append(this._scanAction, other._scanAction)
                    .isEquals();
            }
        } else {
            return false;
        }
    }

    // Hashes exactly the two fields that equals compares, which keeps the two methods consistent.
    // HashCodeBuilder needs both seeds to be odd and non-zero. With both ends null, the result is
    // (55 × 67 + 0) × 67 + 0 = 246895.
    @Override
    public int hashCode() {
        int seed1 = 55;
        int seed2 = 67;
        return new HashCodeBuilder(seed1, seed2)
            .append(this._group)
            .append(this._scanAction)
            .toHashCode();
    }

    // Embeds the linked scan action's and group's own toString output alongside the id and dates.
    @Override
    public String toString() {
        return createToStringBuilder()
            .append("id", getId())
            .append("scanAction", _scanAction)
            .append("group", _group)
            .append("createdDate", getCreatedDate())
            .append("modifiedDate", getModifiedDate())
            .toString();
    }
}
