/*
 * Serializable wrapper around one activation code, set once in the constructor and read back
 * through its getter.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serial;
import java.io.Serializable;

public class SubscriptionByActivationCodeRequest implements Serializable {

  @Serial
  private static final long serialVersionUID = 7080276915928398178L;

  private final String activationCode;

  public SubscriptionByActivationCodeRequest(String activationCode) {
    this.activationCode = activationCode;
  }

  public String getActivationCode() {
    return activationCode;
  }
}
