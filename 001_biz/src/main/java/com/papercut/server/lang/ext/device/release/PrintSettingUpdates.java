package com.papercut.server.lang.ext.device.release;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A set of changes to the print settings of a held job. Only the settings that were set are present. Kept with held
 * jobs, so it is serializable.
 */
public final class PrintSettingUpdates implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> _values;

    private PrintSettingUpdates(Map<String, Object> values) {
        _values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the new value of the setting, or empty if this update leaves it unchanged.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(PrintSettingType<T> type) {
        return Optional.ofNullable((T) _values.get(type.name()));
    }

    /**
     * @return true if the updates set the given setting.
     */
    public boolean contains(PrintSettingType<?> type) {
        return _values.containsKey(type.name());
    }

    public boolean isEmpty() {
        return _values.isEmpty();
    }

    /**
     * @return new updates holding these updates overridden by the given ones.
     */
    public PrintSettingUpdates merge(PrintSettingUpdates other) {
        return builder().set(this).set(other).build();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrintSettingUpdates && ((PrintSettingUpdates) o)._values.equals(_values);
    }

    @Override
    public int hashCode() {
        return _values.hashCode();
    }

    @Override
    public String toString() {
        return _values.toString();
    }

    /**
     * Builds {@link PrintSettingUpdates}.
     */
    public static final class Builder {
        private final Map<String, Object> _values = new LinkedHashMap<>();

        private Builder() {
        }

        public <T> Builder set(PrintSettingType<T> type, T value) {
            _values.put(type.name(), value);
            return this;
        }

        /**
         * Sets every setting present in the given updates.
         */
        public Builder set(PrintSettingUpdates updates) {
            _values.putAll(updates._values);
            return this;
        }

        /**
         * Charges the job to the shared account with the given id, or to the personal account
         * when the id is null.
         */
        public Builder chargeAccount(@Nullable Long sharedAccountId, @Nullable String comment,
                @Nullable Boolean invoiced) {
            return set(PrintSettingType.ACCOUNT_INFO, sharedAccountId != null
                    ? SharedAccountInfo.builder(sharedAccountId).comment(comment).invoiced(invoiced).build()
                    : AccountInfo.personalAccount());
        }

        public PrintSettingUpdates build() {
            return new PrintSettingUpdates(new LinkedHashMap<>(_values));
        }
    }
}
