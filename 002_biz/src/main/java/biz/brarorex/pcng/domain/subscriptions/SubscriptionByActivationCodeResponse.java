/*
 * Wraps the subscription returned for an activation code; Jackson fills it through the setter and
 * skips unknown JSON properties, and the field stays null when absent.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionByActivationCodeResponse {

  private SubscriptionResponse subscription;

  @Nullable
  public SubscriptionResponse getSubscription() {
    return subscription;
  }

  public void setSubscription(SubscriptionResponse subscription) {
    this.subscription = subscription;
  }

}
