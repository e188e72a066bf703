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

/**
 * A link between the many-to-many relationship of User and Groups.
 */

@Entity
@Table(name = "tbl_user_group",
       indexes = {
               @Index(name = "ix_user_group_group", columnList = "group_id"),
               @Index(name = "ix_user_group_user", columnList = "user_id"),
               @Index(name = "ix_user_group_modified", columnList = "modified_ticks") })
public class UserGroupLink
        extends AuditableBase {

    /**
     * Serialization id.
     */
    private static final long serialVersionUID = -2767498677090989570L;

    private User _user;

    private Group _group;

    /**
     * Creates new user group association.
     */
    public UserGroupLink() {
        // NOOP
    }

    /**
     * Creates new user group association for the supplied user / group.
     *
     * @param user
     *            The user this link is associated with.
     * @param group
     *            The group to which the user belongs.
     */
    public UserGroupLink(User user, Group group) {

        // Both ends are required by the mapping, so a link must have a user and a group before it
        // is flushed.
        setUser(user);
        setGroup(group);
    }

    @Id
    @Column(name = "user_group_id")
    @GeneratedValue(
            strategy = GenerationType.TABLE,
            generator = "table-sequence-generator")
    @TableGenerator(
            name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_user_group",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000,
            allocationSize = 1000)
    @Override
    public long getId() {
        return super.getId();
    }

    /**
     * Gets the user object associated with this link.
     *
     * @return The user object
     */
    @ManyToOne(cascade = {
            CascadeType.PERSIST,
            CascadeType.MERGE }, optional = false)
    @JoinColumn(name = "user_id", nullable = false, foreignKey = @ForeignKey(name = "fk_user_group_user"))
    @Fetch(FetchMode.JOIN)
    public User getUser() {
        return _user;
    }

    /**
     * Sets the user object associated with this link.
     *
     * @param user
     *            The user object associated with this link.
     */
    public void setUser(User user) {
        this._user = user;
    }

    /**
     * Gets the group object associated with this link.
     *
     * @return The group object
     */
    @ManyToOne(cascade = {
            CascadeType.PERSIST,
            CascadeType.MERGE }, optional = false)
    @JoinColumn(name = "group_id", nullable = false, foreignKey = @ForeignKey(name = "fk_user_group_group"))
    @Fetch(FetchMode.JOIN)
    public Group getGroup() {
        return _group;
    }

    /**
     * Sets the group object associated with this link.
     *
     * @param group
     *            The group object associated with this link.
     */
    public void setGroup(Group group) {
        this._group = group;
    }

    // Overriding the base class getters and setters to set the
    // the column properties for any of the inherited values.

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

    /**
     * Returns the modifiedTicks value - the time expressed in milliseconds.
     *
     * @return the modifiedTicks
     */
    @Override
    public long getModifiedTicks() {
        return super.getModifiedTicks();
    }

    // Equality depends only on user and group, so two links for the same pair are equal whatever
    // their ids or audit fields.
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof UserGroupLink) {
            UserGroupLink rhs = (UserGroupLink) obj;

            return new EqualsBuilder().append(
                    _user,
                    rhs.getUser()).append(
                            _group,
                            rhs.getGroup()).isEquals();
        }

        return false;
    }

    // This hashes the same two fields as equals. HashCodeBuilder needs odd numbers, and 101 and 13
    // both are.
    @Override
    public int hashCode() {

        final int seed1 = 101;
        final int seed2 = 13;

        return new HashCodeBuilder(
                seed1,
                seed2).append(_user).append(_group).toHashCode();
    }

    @Override
    public String toString() {

        // Shows the group name, or null if no group is set.
        return createToStringBuilder().append(
                "id",
                getId()).append(
                        "user",
                        _user).append(
                                "_group",
                                getGroup() == null ? null : getGroup().getGroupName()).append(
                                        "createdDate",
                                        getCreatedDate()).toString();
    }
}
