/*
 * Subtype labels used to classify a subscription, each tied to the text it is parsed from.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.util.Arrays;

public enum SubscriptionSubtypeEnum {
  Unknown("Unknown"),
  Default(""),
  NFR("NFR"),
  Trial("Trial"),
  Bridging("Bridging"),
  Test("Test"),
  Promotion("Promotion");

  private final String subtype;

  SubscriptionSubtypeEnum(String subtype) {
    this.subtype = subtype;
  }

  public static SubscriptionSubtypeEnum fromString(String subtype) {
    // Scans constants in declaration order and returns the first whose text equals the input
    // ignoring case; null or unmatched input gives Unknown.
    return Arrays
      .stream(SubscriptionSubtypeEnum.values())
      .filter(t -> t.subtype.equalsIgnoreCase(subtype))
      .findFirst()
      .orElse(Unknown);
  }
}
