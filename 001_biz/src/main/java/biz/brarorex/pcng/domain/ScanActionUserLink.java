/*
 * Stores one pairing of a user with a scan action as an audited row in tbl_scan_action_user,
 * giving the many-to-many link its own id and audit columns. The mapping annotations sit on the
 * getters, so properties are accessed through getter and setter pairs. Inherited getters are
 * overridden to attach the id generator and the NOT NULL audit columns. Equality and hashing
 * depend on the user and scan action, not the id, so two links for the same pair compare equal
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
 * Linkage class for {@link ScanAction} - {@link User} many to many relationship.
 */
@Entity
@Table(name = "tbl_scan_action_user", indexes = {
    @Index(name = "ix_scan_action_user_modified", columnList = "modified_ticks"),
    @Index(name = "ix_scan_action_user_scan_action", columnList = "scan_action_id"),
    @Index(name = "ix_scan_action_user_user", columnList = "user_id")
})
public class ScanActionUserLink extends AuditableBase {

    private static final long serialVersionUID = -3378651622016202373L;

    private User _user;
    private ScanAction _scanAction;

    public ScanActionUserLink() {
    }
    
    public ScanActionUserLink(User u, ScanAction sa) {
        this.setUser(u);
        this.setScanAction(sa);
    }
    
    // Ids are drawn from the tbl_sequences row keyed tbl_scan_action_user in blocks of 1000. This
    // row is separate from the group link's row, so the two tables number their ids independently.
    @Override
    @Id
    @Column(name = "scan_action_user_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences",
            pkColumnName = "sequence_name", pkColumnValue = "tbl_scan_action_user",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    // Required and join-fetched, so the user arrives in the same query as the link, and a link
    // without a user cannot be stored.
    @ManyToOne(optional = false)
    @Fetch(FetchMode.JOIN)
    @JoinColumn(name = "user_id", foreignKey = @ForeignKey(name = "fk_scan_action_user_user"))
    public User getUser() {
        return _user;
    }

    public void setUser(User user) {
        this._user = user;
    }

    @ManyToOne(optional = false)
    @Fetch(FetchMode.JOIN)
    @JoinColumn(name = "scan_action_id", foreignKey = @ForeignKey(name = "fk_scan_action_user_scan_action"))
    public ScanAction getScanAction() {
        return _scanAction;
    }

    public void setScanAction(ScanAction scanAction) {
        this._scanAction = scanAction;
    }

    // The audit properties are redeclared here only to mark their inherited columns NOT NULL in
    // this table.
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

    // Compares the linked user and scan action through their own equals, ignoring id and audit
    // fields. A null or non-link argument fails the instanceof test and returns false.
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ScanActionUserLink) {
            ScanActionUserLink other = (ScanActionUserLink) obj;
            return new EqualsBuilder()
                    .append(this._user, other._user)
                    .append(this._scanAction, other._scanAction)
                    .isEquals();
        } else {
            return false;
        }
    }

    // Hashes exactly the fields that equals compares. The seeds must stay odd and non-zero for
    // HashCodeBuilder. With both ends null, the result is (71 × 9 + 0) × 9 + 0 = 5751.
    @Override
    public int hashCode() {
        int seed1 = 71;
        int seed2 = 9;
        return new HashCodeBuilder(seed1, seed2)
            .append(this._user)
            .append(this._scanAction)
            .toHashCode();
    }

    // Embeds the linked scan action's and user's own toString output alongside the id and dates.
    @Override
    public String toString() {
        return createToStringBuilder()
            .append("id", getId())
            .append("scanAction", _scanAction)
            .append("user", _user)
            .append("createdDate", getCreatedDate())
            .append("modifiedDate", getModifiedDate())
            .toString();
    }
}
