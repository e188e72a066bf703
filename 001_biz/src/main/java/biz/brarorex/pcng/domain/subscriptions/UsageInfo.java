/*
 * Pairs a tracked usage id with its value, always stored as a string. Ids come either from an
 * Entitlement, or from a raw string that must belong to one of two DeviceEntitlementRegistry app
 * groups.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.service.subscriptions.DeviceEntitlementRegistry;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

public class UsageInfo implements Serializable {

  @Serial
  private static final long serialVersionUID = -4448448218864967570L;

  /**
   * Both fields are final, and equals and hashCode use both.
   */
  private final String id; // `id` field represents the type of value we are tracking
  private final String value;

  public UsageInfo(Entitlement entitlement, String value) {
    this.id = entitlement.id();
    this.value = value;
  }

  public UsageInfo(Entitlement entitlement, int value) {
    this(entitlement, String.valueOf(value));
  }

  public UsageInfo(String id, int value) {
    // Rejects ids found in neither the full embedded app group nor the lite release app group,
    // throwing IllegalArgumentException before any field is set.
    if (!DeviceEntitlementRegistry.getFullEmbeddedAppGroup().contains(id) && !DeviceEntitlementRegistry.getLiteReleaseAppGroup().contains(id))
      throw new IllegalArgumentException(id + " is not a valid ID to track branded device usage");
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
    if (this == o)
      return true;
    // The exact class check keeps a subclass instance from ever equalling a plain UsageInfo.
    if (o == null || getClass() != o.getClass())
      return false;
    UsageInfo usageInfo = (UsageInfo) o;
    return value.equals(usageInfo.value) &&
      Objects.equals(id, usageInfo.id); // nullable safe comparison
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
