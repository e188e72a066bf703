/*
 * Immutable view of one entitlement holding its resolved Entitlement, type, raw string value and
 * unlimited flag. The constructor resolves the id through Entitlement.fromId, so an unrecognised
 * id becomes UNKNOWN and getKey then returns "unknown" rather than the original string.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class EntitlementView {
    private final Entitlement id;
    private final EntitlementType type;
    private final String value;
    private final boolean isUnlimited;

    public EntitlementView(String id, EntitlementType type, String value, boolean isUnlimited) {
        this.id = Entitlement.fromId(id);
        this.type = type;
        this.value = value;
        this.isUnlimited = isUnlimited;
    }

    public Entitlement getId() {
        return id;
    }

    public String getKey() {
        return id.id();
    }

    public EntitlementType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    /**
     * Only Usage and Limit values are parsed. "5" gives true. "abc", "-3", an overflowing number,
     * or any Date or Other value leaves 0 and gives false. The exception is when isUnlimited is
     * set, which makes the result true regardless of value.
     */
    public boolean hasValueGreaterThanZero() {
        var intValue = 0;

        if (StringUtils.isNotBlank(value) && List.of(EntitlementType.Usage, EntitlementType.Limit).contains(type)) {
            try {
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException ignored) { }
        }

        return intValue > 0 || isUnlimited;
    }

    /**
     * Compares the resolved Entitlement, so two views built from different unrecognised ids are
     * equal when their type, value and flag match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntitlementView )) return false;
        EntitlementView that = (EntitlementView) o;
        return type.equals(that.type)
                && id.equals(that.id)
                && Objects.equals(value, that.value)
                && isUnlimited == that.isUnlimited;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, value, isUnlimited);
    }
}
