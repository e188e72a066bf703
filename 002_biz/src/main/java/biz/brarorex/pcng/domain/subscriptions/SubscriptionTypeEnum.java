/*
 * fromString matches case-insensitively and falls back to Unknown; Default holds the empty string,
 * and MFMaintenanceAndSupport matches "MFMaintainAndSupport" rather than its own name.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.util.Arrays;

public enum SubscriptionTypeEnum {
  Unknown("Unknown"), Default(""), MFMaintenanceAndSupport(
      "MFMaintainAndSupport"), MFPerpetualLicence("MFPerpetualLicence");

  private final String type;

  SubscriptionTypeEnum(String type) {
    this.type = type;
  }

  public static SubscriptionTypeEnum fromString(String type) {
    return Arrays.stream(values()).filter(t -> t.type.equalsIgnoreCase(type)).findFirst()
        .orElse(Unknown);
  }
}
