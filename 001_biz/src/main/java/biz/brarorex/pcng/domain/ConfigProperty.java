package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.service.attributes.AnnotationHelper;
import biz.brarorex.pcng.util.StringDataUtils;

import com.papercut.server.lang.NonPropagate;
import com.papercut.server.lang.SensitiveProperty;
import com.papercut.server.lang.service.ConfigManager;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.type.YesNoConverter;

/**
 * Stores one config key and its string value. The typed getters and setters convert through this
 * string.
 */
@Entity
@Table(name = "tbl_config", indexes = {
	@Index(name = "ix_config_modified", columnList = "modified_ticks,propagate")
})
public class ConfigProperty extends AuditableBase {

	private static final long serialVersionUID = 3917510164819625460L;

	private String _propertyName;
	private String _value = "";

  // Both key sets are read once, when the class loads, from annotated fields of ConfigManager.
  private static final Set<String> NONPROPAGATE_KEYS = AnnotationHelper.getFieldAnnotationKeys(ConfigManager.class, NonPropagate.class);
  private static final Set<String> SENSITIVE_KEYS = AnnotationHelper.getFieldAnnotationKeys(ConfigManager.class, SensitiveProperty.class);

	public ConfigProperty() {
	}

	public ConfigProperty(final String name, final String value) {
		setPropertyName(name);
		setValue(value);
	}

	/**
	 * @return Property name
	 */
	@Id
	@Column(nullable = false, length = 100)
	public String getPropertyName() {
		return _propertyName;
	}

	public void setPropertyName(final String propertyName) {
		// The name is trimmed and lower-cased, so " Foo " and "foo" become the same key. A null
		// name stays null.
		_propertyName = normalisePropertyName(propertyName);
	}

	/**
	 * @return Property value
	 */
	@Column(name = "property_value", length = 1000)
	@Nullable
	public String getValue() {
		return _value;
	}

	public void setValue(final String value) {
		// Values are cut to 1000 characters to fit the column. A null value stays null.
		_value = StringUtils.left(value, 1000); // truncated to the column length
	}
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

	/**
	 * propagate based on {@link NonPropagate} annotation on fields of {@link ConfigManager}
   */
  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isPropagate() {
    // The stored column is always derived from the property name. Any value loaded into it is
    // ignored because setPropagate does nothing.
    return isPropagatingProperty(getPropertyName());
  }

  private static boolean isPropagatingProperty(final String propertyName) {
    return !NONPROPAGATE_KEYS.contains(propertyName);
  }

  @Transient
  public boolean isSensitiveProperty() {
    return SENSITIVE_KEYS.contains(_propertyName);
  }

  public void setPropagate(final boolean p) {
    // not used as based on {@link NonPropagate} annotation on fields of {@link ConfigManager}
	}

	/**
	 * @return only valid when the value is an integer type
	 */
	@Transient
	public int getIntValue(final int defaultValue) {
		// Returns the default when the value cannot be parsed as an int.
		return StringDataUtils.stringToInt(getValue(), defaultValue);
	}

	/**
	 * @return only valid when the value is an integer type
	 */
	@Transient
	public int getIntValue() {
		return StringDataUtils.stringToInt(getValue(), 0);
	}

	public void setIntValue(final int value) {
		setValue(StringDataUtils.intToString(value));
	}

	public void setLongValue(final long value) {
		setValue(StringDataUtils.longToString(value));
	}

	/**
	 * @return only valid when the value is an integer type
	 */
	@Transient
	public long getLongValue() {
		return StringDataUtils.stringToLong(getValue(), 0);
	}

	/**
	 * @return the double value if it can be parsed, zero otherwise.
	 */
	@Transient
	public double getDoubleValue() {
		return StringDataUtils.stringToDouble(getValue(), 0);
	}

	public void setDoubleValue(final double value) {
		setValue(StringDataUtils.doubleToString(value));
	}

	/**
	 * Returns the date value if the value can be parsed as such, or null otherwise.
	 *
	 * @return date value
	 * @see StringDataUtils#stringToDate(String, java.util.Date)
	 */
	@Transient
	public Date getDateValue() {
		// Returns null when the value is missing or cannot be parsed as a date.
		return StringDataUtils.stringToDate(getValue(), null);
	}

	public void setDateValue(final Date value) {
		setValue(StringDataUtils.dateToString(value));
	}

	/**
	 * @return the boolean value, false if it cannot be parsed.
	 */
	@Transient
	public boolean getBooleanValue() {
		return StringDataUtils.stringToBoolean(getValue(), false);
	}

	public void setBooleanValue(final boolean value) {
		setValue(StringDataUtils.booleanToString(value));
	}

	public static String normalisePropertyName(final String propertyName) {
		return StringUtils.lowerCase(StringUtils.trim(propertyName));
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof ConfigProperty) {
			final ConfigProperty rhs = (ConfigProperty) obj;
			// Compares the normalised names only, so two properties with the same key but
			// different values are equal.
			return new EqualsBuilder().append(getPropertyName(), rhs.getPropertyName()).isEquals();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getPropertyName()).toHashCode();
	}

  @Override
  public String toString() {
    // Sensitive values are printed as "****" so they stay out of logs.
    return createToStringBuilder()
      .append("id", getId())
      .append("propertyName", getPropertyName())
      .append("value", isSensitiveProperty() ? "****" : getValue())
      .toString();
  }
}
