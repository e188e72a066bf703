/*
 * Holds one entitlement entry: its resolved key, its type, a raw string value and an unlimited
 * flag. It can report whether a usage or limit is positive. Equality compares the resolved key
 * rather than the raw id.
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
        // Unrecognised ids become UNKNOWN, so getKey then returns "unknown" and the original
        // string is lost.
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
     * Only Usage or Limit values are parsed: Limit "5" gives true. Blank, non-numeric or
     * int-overflowing text, or any other type, counts as 0, so the result is then just
     * isUnlimited.
     */
    public boolean hasValueGreaterThanZero() {
        int intValue = 0;
        if (StringUtils.isNotBlank(value) && List.of(EntitlementType.Usage, EntitlementType.Limit).contains(type)) {
            try {
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return (intValue > 0) || isUnlimited;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntitlementView that)) return false;
        return (type.equals(that.type) && id.equals(that.id) && Objects.equals(value, that.value) && (isUnlimited == that.isUnlimited));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, value, isUnlimited);
    }
}
