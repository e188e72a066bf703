/*
 * Entity row in tbl_user_attribute holding one named value, up to 1000 characters, for a User. The
 * key is an embedded user-and-name pair. The ObjectIdAttributes annotation marks two attribute
 * names whose values hold Account ids, and getObjectIdAttributes exposes that mapping. As an
 * AuditableAssociation, it reports the owning user, the attribute name and User's type name.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.service.attributes.ObjectIdAttribute;
import biz.brarorex.pcng.service.attributes.ObjectIdAttributes;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Map;
import java.util.WeakHashMap;

import org.hibernate.type.YesNoConverter;

@Entity
@Table(name="tbl_user_attribute",
       indexes=@Index(name="ix_user_attribute_modified", columnList="modified_ticks,propagate"))
@ObjectIdAttributes( mappings = {
		@ObjectIdAttribute(name="auto-charge-shared-account-id", objectClass=Account.class),
		@ObjectIdAttribute(name="default-shared-account-id", objectClass=Account.class)
})
public class UserAttribute
	extends AttributeBase
	implements AuditableAssociation<User>
{
	private static final long serialVersionUID = 249222932778761527L;

	private UserAttributeKey _key;

	// Built once when the class loads, from the ObjectIdAttributes annotation on this class, and
	// shared by every instance.
	private static final Map<String, Class<? extends Domain>> ID_ATTRIBUTES = new WeakHashMap<>(
			ObjectIdAttributes.AttributeHelper.getObjectIdAttributes(UserAttribute.class));

	// Default constructor
	public UserAttribute() { }

	// UserAttribute constructor
	public UserAttribute( final String name, final String value, final boolean isPropagate )
	{
		super( name, value, isPropagate );
	}

	public @Override @Transient Map<String, Class<? extends Domain>> getObjectIdAttributes() {
		return ID_ATTRIBUTES;
	}

	// User attribute ID (unique handle)
	public @EmbeddedId UserAttributeKey getKey()
	{
		return _key;
	}

	// Copies the key's name into the base class so getName matches the key. A null key throws
	// NullPointerException here.
	void setKey( final UserAttributeKey key )
	{
		_key = key;
		setName( key.getName() );
	}

	// AttributeBase properties and overrides
	public @Override @Column(name="attrib_value", length=1000) String getValue()
	{
		return super.getValue();
	}

	public @Override @Column(nullable=false) long getModifiedTicks()
	{
		return super.getModifiedTicks();
	}

	public @Override @Column( nullable=false ) @Convert(converter = YesNoConverter.class) boolean isPropagate()
	{
		return super.isPropagate();
	}

	// AuditableAssociation overrides
	public @Override @Transient User getAssociatedObject()
	{
		// Requires the key to be set first; an unset key throws NullPointerException.
		return _key.getUser();
	}

	public @Override boolean useAssociatedObjectName() { return true; }

	public @Override @Transient String getFriendlyName()
	{
		return getName();
	}

	public @Override @Transient String getTypeName()
	{
		// Audit entries use User's type name rather than this class's.
		return getTypeName( User.class );
	}
}
