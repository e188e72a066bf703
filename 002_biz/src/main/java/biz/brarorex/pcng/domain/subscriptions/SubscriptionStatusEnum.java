/*
 * Maps status text onto constants: fromString compares case-insensitively, returns the first match
 * and falls back to Unknown for null or unmatched input, so "revoked" gives Revoked.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.util.Arrays;

/**
 * This is the enumeration of possible values of a Subscription Status.
 */
public enum SubscriptionStatusEnum {

  Unknown("Unknown"),
  New("New"),
  Active("Active"),
  Expired("Expired"),
  Revoked("Revoked"),
  PreActivated("PreActivated");

  private final String status;

  SubscriptionStatusEnum(String status) {
    this.status = status;
  }

  public static SubscriptionStatusEnum fromString(String status) {
    return Arrays.stream(values()).filter(t -> t.status.equalsIgnoreCase(status)).findFirst()
        .orElse(Unknown);
  }
}
