/*
 * Event for a launch request, carrying a card value and a user id that are set after construction;
 * either one stays null if it is never set.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.Map;

public class EventLaunchReq extends SerioEvent {

  private String _cardValue;
  private String _userId;

  public EventLaunchReq(Map<String, String> urlParams, String version) {
    super(urlParams, version);
  }

  public void setCardValue(String cardValue) {
    _cardValue = cardValue;
  }

  public void setUserId(String userId) {
    _userId = userId;
  }

  public String getCardValue() {
    return _cardValue;
  }

  public String getUserId() {
    return _userId;
  }
}
