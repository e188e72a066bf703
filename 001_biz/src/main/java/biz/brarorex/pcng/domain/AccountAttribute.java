/*
 * Holds one account attribute as an embeddable key-value element, stored in tbl_account_attribute
 * through Account's element collection. The getter overrides add the column mappings: the value
 * goes in attrib_value, modified ticks are required, and the propagate flag is stored as Y/N and
 * indexed with the ticks.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.hibernate.type.YesNoConverter;

/**
 * Attributes persisted against an account
 */
@Table(name = "tbl_account_attribute",
		indexes = @Index(name = "ix_account_attribute_modified", columnList = "modified_ticks,propagate")
)
@Embeddable
public class AccountAttribute extends AttributeBase {

	private static final long serialVersionUID = 492498286360824910L;

	public AccountAttribute() {
		super();
	}

	/**
	 * Account.create sets isPropagate to false for keys in its non-propagate list and to true for
	 * all others.
	 */
	public AccountAttribute(final String key, final String value, final boolean isPropagate) {
		super(key, value, isPropagate);
	}

	@Override
	@Column(name = "attrib_value")
	public String getValue() {
		return super.getValue();
	}

	@Override
	@Column(nullable = false)
	public long getModifiedTicks() {
		return super.getModifiedTicks();
	}

	@Override
	@Column(nullable = false)
	@Convert(converter = YesNoConverter.class)
	public boolean isPropagate() {
		return super.isPropagate();
	}
}
