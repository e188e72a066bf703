/*
 * Embeddable name/value entry of an Sso's attribute map in tbl_sso_attribute. Name, value and the
 * propagate flag come from AttributeBase, and this class only adds their column mappings;
 * Sso.create builds entries with propagate false.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.type.YesNoConverter;

@Embeddable
@Table(name="tbl_sso_attribute")
public class SsoAttribute extends AttributeBase
{
	private static final long serialVersionUID = 1L;

	private Long id;

	public void setId( Long id )
	{
		this.id = id;
	}

	public SsoAttribute() { }
	public SsoAttribute( final String name, final String value, final boolean propagate )
	{
		super( name, value, propagate );
	}

	public @Override @Column(name="attrib_value") String getValue()
	{
		return super.getValue();
	}

	public @Override @Column(nullable=false) long getModifiedTicks()
	{
		return super.getModifiedTicks();
	}

	/**
	 * The propagate flag is stored as a not-null Y or N column.
	 */
	public @Override @Column( nullable=false ) @Convert(converter = YesNoConverter.class) boolean isPropagate()
	{
		return super.isPropagate();
	}
}
