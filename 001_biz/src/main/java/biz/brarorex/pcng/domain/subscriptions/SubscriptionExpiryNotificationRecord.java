/*
 * Records that a subscription expiry notice of a given kind was sent, to whom and when. Equality
 * and hashing cover only subscriptionId and notificationType, so a set keeps one record per
 * subscription and kind.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.List;
import java.util.Objects;

public record SubscriptionExpiryNotificationRecord(
  String subscriptionId,
  String orderId,
  List<String> intendedAudience,
  NotificationType notificationType,
  long sentTimestampMillis
) {

  /**
   * Jackson writes these constants as numbers by ordinal; the declared values match the ordinals,
   * so reordering constants changes the numbers written.
   */
  @JsonFormat(shape = JsonFormat.Shape.NUMBER)
  public enum NotificationType {
    EXPIRING_SOON(0),
    EXPIRING_TODAY(1),
    RECENTLY_EXPIRED(2);
    @SuppressWarnings("FieldCanBeLocal")
    private final int value;

    NotificationType(int v) {
      this.value = v;
    }
  }

  public SubscriptionExpiryNotificationRecord {
    // List.copyOf makes an unmodifiable copy and throws on a null list or null entries.
    intendedAudience = List.copyOf(intendedAudience);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof SubscriptionExpiryNotificationRecord that))
      return false;
    return Objects.equals(subscriptionId, that.subscriptionId) &&
      notificationType == that.notificationType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(subscriptionId, notificationType);
  }
}
