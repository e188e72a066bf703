/*
 * Embeddable composite key for a user attribute, pairing a User with an attribute name. The values
 * sit in CompositeKey's first and second slots, and the getters here map those slots to user_id
 * and attrib_name.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;

@Embeddable
public class UserAttributeKey
	extends CompositeKey<User, String>
	implements Serializable
{
	private static final long serialVersionUID = 5809490142300724735L;

	// UserAttributeKey constructors
	public UserAttributeKey() { }
	public UserAttributeKey( final User user, final String name )
	{
		setUser( user );
		setName( name );
	}

	// UserAttributeKey properties
	public @ManyToOne( cascade={ CascadeType.PERSIST, CascadeType.REFRESH, }, optional=false )
	@JoinColumn(name = "user_id", foreignKey = @ForeignKey(name = "fk_user_id"))
	User getUser()
	{
		// The user is required (optional=false). Persisting or refreshing the key cascades to the
		// user.
		return super.getFirst();
	}

	public void setUser( final User user )
	{
		super.setFirst( user );
	}

	public @Column(name="attrib_name", nullable=false) String getName()
	{
		// The name slot is not nullable because it forms half of the key.
		return getSecond();
	}

	public void setName( final String name )
	{
		setSecond( name );
	}
}
