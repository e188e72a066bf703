/*
 * JPA entity for a row in tbl_account_group that links one Account to one Group, with audit fields
 * inherited from AuditableBase. Both sides are required many-to-one associations loaded by join
 * fetch, and persisting or merging a link cascades to its group and account. The audit getters are
 * overridden only to add column annotations to the inherited properties. Equality and hashing use
 * the group/account pair, not the generated id.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.CascadeType;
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

@SuppressWarnings("serial")
@Entity
@Table(name = "tbl_account_group", indexes = {
        @Index(name = "ix_account_group_account", columnList = "account_id"),
        @Index(name = "ix_account_group_group", columnList = "group_id"),
        @Index(name = "ix_account_group_modified", columnList = "modified_ticks")}
)
public class AccountGroupLink extends AuditableBase {
    private static final long serialVersionUID = 2699881756489450859L;

    private Group _group;
    private Account _account;

    public AccountGroupLink() {
    }

    public AccountGroupLink(Group group, Account account) {
        setGroup(group);
        setAccount(account);
    }

    // Ids come from a table-backed sequence. The row keyed tbl_account_group in tbl_sequences
    // holds the next high value, starting at 1000, and ids are reserved in blocks of 1000, so an
    // insert does not read the sequence table each time.
    @Override
    @Id
    @Column(name = "account_group_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_account_group",
            valueColumnName = "sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    // Group is mandatory through optional = false and a NOT NULL join column. Cascading only
    // PERSIST and MERGE means saving a link can save a new group, but removing a link does not
    // remove its group.
    @ManyToOne(optional = false, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "group_id", nullable = false, foreignKey = @ForeignKey(name = "fk_account_group_group"))
    @Fetch(FetchMode.JOIN)
    public Group getGroup() {
        return _group;
    }

    public void setGroup(Group group) {
        _group = group;
    }

    // Same rules as the group side: required, join-fetched, and only persist and merge cascade to
    // the account.
    @ManyToOne(optional = false, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "account_id", nullable = false, foreignKey = @ForeignKey(name = "fk_account_group_account"))
    @Fetch(FetchMode.JOIN)
    public Account getAccount() {
        return _account;
    }

    public void setAccount(Account account) {
        _account = account;
    }

    // Bodies only delegate to AuditableBase. The annotations make every audit column NOT NULL, so
    // all audit values must be set before the row is flushed.
    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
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

    @Override
    public boolean equals(Object obj) {
        // Links are equal when their groups and accounts are equal, whatever their ids, so an
        // unsaved link equals a saved one for the same pair. Two links with both sides null are
        // also equal.
        if (obj instanceof AccountGroupLink rhs) {
            return new EqualsBuilder().append(_group, rhs._group).append(_account, rhs._account).isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, with odd seeds as HashCodeBuilder requires.
        // Changing group or account after adding a link to a hash set changes its hash.
        int seed1 = 99;
        int seed2 = 7;
        return new HashCodeBuilder(seed1, seed2).append(_group).append(_account).toHashCode();
    }

    @Override
    public String toString() {
        // Shows the account by display name, or null when no account is set, and shows the group
        // through its own toString.
        return createToStringBuilder()
                .append("id", getId())
                .append("account", _account == null ? null : _account.getDisplayName())
                .append("group", _group)
                .append("createdDate", getCreatedDate())
                .toString();
    }
}
