/*
 * Audited join entity in tbl_user_account that links one User to one Account. Ids come from a
 * table generator. Equality and hashing use the user and account pair rather than the id, so a new
 * link and its stored copy compare equal. Indexes on modified_ticks, user_id and account_id back
 * lookups by change time or by either side.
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

@Entity
@Table(name="tbl_user_account",
	 indexes={
       @Index(name="ix_user_account_modified", columnList="modified_ticks"),
	   @Index(name="ix_user_account_user", columnList="user_id"),
       @Index(name="ix_user_account_account", columnList="account_id")
	})
public class UserAccountLink
	extends AuditableBase
{
	private static final long serialVersionUID = -137223800078385488L;

	private User _user;
	private Account _account;

	// UserAccountLink constructors
	public UserAccountLink() { }
	// Neither argument is checked, but both join columns are not-null, so a null user or account
	// fails when the link is flushed.
	public UserAccountLink( final User user, final Account account )
	{
		setUser( user );
		setAccount( account );
	}

	// UserAccountLink ID (unique handle)
	public @Override @Id @Column(name="user_account_id") @GeneratedValue(strategy=GenerationType.TABLE, generator="table-sequence-generator")
	@TableGenerator(name="table-sequence-generator", table="tbl_sequences", pkColumnName="sequence_name", pkColumnValue="tbl_user_account", valueColumnName="sequence_next_hi_value", initialValue=1000, allocationSize=1000)
	long getId()
	{
		// Ids come from the tbl_sequences row keyed "tbl_user_account", starting at 1000 and
		// reserved in blocks of 1000.
		return super.getId();
	}

	// UserAccountLink user column
	public @ManyToOne(cascade= { CascadeType.PERSIST, CascadeType.MERGE, }) @JoinColumn(name="user_id", nullable = false,
			foreignKey = @ForeignKey(name="fk_user_account_user"))
	User getUser()
	{
		// The PERSIST and MERGE cascade means that saving or merging a link also saves or merges
		// its user and account.
		return _user;
	}

	public void setUser( final User user )
	{
		_user = user;
	}

	// UserAccountLink account column
	public @ManyToOne(cascade= { CascadeType.PERSIST, CascadeType.MERGE, }) @JoinColumn(name="account_id", nullable = false,
		foreignKey = @ForeignKey(name="fk_user_account_account"))
	Account getAccount()
	{
		// The account side has the same cascade as the user side and is also required.
		return _account;
	}

	public void setAccount( final Account account )
	{
		_account = account;
	}

	// AuditableBase properties and overrides
	public @Override @Column(nullable=false) @Temporal(TemporalType.TIMESTAMP) Date getCreatedDate()
	{
		// Audit getters delegate to AuditableBase and only add not-null column mappings.
		return super.getCreatedDate();
	}

	public @Override @Column(nullable=false) String getCreatedBy()
	{
		return super.getCreatedBy();
	}

	public @Override @Column(nullable=false) @Temporal(TemporalType.TIMESTAMP) Date getModifiedDate()
	{
		return super.getModifiedDate();
	}

	public @Override @Column(nullable=false) String getModifiedBy()
	{
		return super.getModifiedBy();
	}

	public @Override @Column(nullable=false) long getModifiedTicks()
	{
		return super.getModifiedTicks();
	}

	// Object overrides
	@Override
	public boolean equals( final Object obj )
	{
		// A null or foreign object fails the instanceof test and yields false. The id is ignored,
		// and user and account are compared with their own equals.
		if( obj instanceof UserAccountLink )
		{
			final UserAccountLink rhs = (UserAccountLink)obj;

			return ( new EqualsBuilder() ).append( _user, rhs._user ).append( _account, rhs._account ).isEquals();
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		final int seed1 = 91;
		final int seed2 = 125;

		// HashCodeBuilder needs odd seeds, and 91 and 125 are both odd. The result is (91 × 125 +
		// hash(user)) × 125 + hash(account), where a null side adds 0.
		return ( new HashCodeBuilder( seed1, seed2 ) ).append( _user ).append( _account ).toHashCode();
	}

	@Override
	public String toString()
	{
		// Shows the account's display name, or null when no account is set yet.
		return createToStringBuilder()
			.append( "id", getId() )
			.append( "account", _account == null ? null : _account.getDisplayName() )
			.append( "user", _user )
			.append( "createdDate", getCreatedDate() )
			.toString();
	}
}
