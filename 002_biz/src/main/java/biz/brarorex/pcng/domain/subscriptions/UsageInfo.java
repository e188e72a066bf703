/*
 * Pairs an entitlement id with a usage value kept as text. The entitlement-based constructors take
 * the id from the entitlement without checks. The id-and-int constructor accepts only ids in one
 * of two DeviceEntitlementRegistry groups.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.service.subscriptions.DeviceEntitlementRegistry;

import java.io.Serializable;
import java.util.Objects;

/**
 * Usage value recorded for an entitlement ID.
 */
public class UsageInfo implements Serializable {
    private final String id;

    private final String value;

    public UsageInfo(Entitlement entitlement, String value) {
        this.id = entitlement.id();
        this.value = value;
    }

    /**
     * Stores the number as its decimal text, so the value 5 equals an instance built with "5".
     */
    public UsageInfo(Entitlement entitlement, int value) {
        this(entitlement, String.valueOf(value));
    }

    /**
     * Throws IllegalArgumentException when the id is in neither the full embedded app group nor
     * the lite release app group.
     */
    public UsageInfo(String id, int value) {
        if (!DeviceEntitlementRegistry.getFullEmbeddedAppGroup().contains(id)
                && !DeviceEntitlementRegistry.getLiteReleaseAppGroup().contains(id)) {
            throw new IllegalArgumentException(id + " is not a valid ID to track branded device usage");
        }
        this.id = id;
        this.value = String.valueOf(value);
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain UsageInfo.
        if (o == null || getClass() != o.getClass()) return false;
        UsageInfo usageInfo = (UsageInfo) o;
        return value.equals(usageInfo.value) && Objects.equals(id, usageInfo.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }

    @Override
    public String toString() {
        return "UsageInfo{" +
                "id='" + id + '\'' +
                ", value=" + value +
                '}';
    }
}
