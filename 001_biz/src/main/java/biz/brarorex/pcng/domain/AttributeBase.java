/*
 * Base for named, string-valued attributes that also carry a modification time in milliseconds and
 * a propagate flag through the TimestampAuditable contract. Subclasses are built through
 * AttributeFactory or the protected constructors. The modifiedTicks and propagate getters are
 * marked non-auditable under the property names that getModifiedTicksPropertyName and the
 * annotations use.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.util.TimestampAuditable;
import biz.brarorex.pcng.service.attributes.NonAuditableProperty;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class AttributeBase extends DomainBase implements AttributeType, TimestampAuditable {

	@Override
	public String toString() {
		// Guava applies omitNullValues when toString runs, wherever it appears in the chain, so a
		// null name or value is left out.
		return MoreObjects.toStringHelper(this)
				.add("name", getName())
				.add("value", getValue())
				.add("ticks", _ticks)
				.add("propagate", _propagate)
				.omitNullValues()
				.toString();
	}

	public interface AttributeFactory<T extends AttributeBase> {
		T create(String name, String value);
	}

	/**
	 * Leaves the name null and ticks at 0 but sets an empty value and propagate to true. The other
	 * constructor instead stamps the current time.
	 */
	protected AttributeBase() {
		_value = "";
		_propagate = true;
	}

	protected AttributeBase(String name, String value, boolean isPropagate) {
		_name = name;
		_value = value;
		_propagate = isPropagate;
		_ticks = System.currentTimeMillis();
	}

	@Nullable
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Deprecated
	public String getValue() {
		return _value;
	}

	public void setValue(String v) {
		_value = v;
	}

	@Override
	@NonAuditableProperty(propertyName = "modifiedTicks")
	public long getModifiedTicks() {
		return _ticks;
	}

	@Override
	public void setModifiedTicks(long t) {
		_ticks = t;
	}

	@Override
	@NonAuditableProperty(propertyName = "propagate")
	public boolean isPropagate() {
		return _propagate;
	}

	@Override
	public void setPropagate(boolean isPropagate) {
		_propagate = isPropagate;
	}

	@Override
	public String getModifiedTicksPropertyName() {
		// Returns the same name that the getModifiedTicks annotation uses.
		return "modifiedTicks";
	}

	/**
	 * Returns an empty immutable map, so callers get no entries unless a subclass overrides it.
	 */
	public Map<String, Class<? extends Domain>> getObjectIdAttributes() {
		return ImmutableMap.of();
	}

	private static final long serialVersionUID = -5051826117590461098L;
	private String _name;
	private String _value;
	private long _ticks;
	private boolean _propagate;
}
