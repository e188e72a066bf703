package biz.brarorex.pcng.persistence.hibernate.util;

import java.util.Objects;

import javax.annotation.Nullable;

import com.google.common.base.Strings;

/**
 * The previous and current values of one entity property, as strings, for the audit log.
 */
public class AuditableValue {

    private final String propertyName;
    @Nullable
    private final String previousValue;
    @Nullable
    private final String currentValue;

    public AuditableValue(final String propertyName, @Nullable final String previousValue,
            @Nullable final String currentValue) {
        this.propertyName = propertyName;
        this.previousValue = previousValue;
        this.currentValue = currentValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Nullable
    public String getPreviousValue() {
        return previousValue;
    }

    @Nullable
    public String getCurrentValue() {
        return currentValue;
    }

    /**
     * True when the value changed. Null and empty count as the same value.
     */
    public boolean isModified() {
        return !Objects.equals(Strings.nullToEmpty(previousValue), Strings.nullToEmpty(currentValue));
    }
}
