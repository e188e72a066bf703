package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;

/**
 * This is the request object that will be sent across the wire when requesting the subscription
 * details for a given activation code.
 */
public class SubscriptionByActivationCodeRequest implements Serializable {

  /**
   * Travels inside the serialized request, so this class must stay Serializable.
   */
  private final String activationCode;


  public SubscriptionByActivationCodeRequest(String activationCode) {
    this.activationCode = activationCode;
  }

  public String getActivationCode() {
    return activationCode;
  }
}
