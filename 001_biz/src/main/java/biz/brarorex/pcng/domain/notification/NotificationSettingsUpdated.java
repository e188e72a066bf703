/*
 * Event object that carries a NotificationSettings instance which has been changed.
 */
package biz.brarorex.pcng.domain.notification;

public class NotificationSettingsUpdated {

  private final NotificationSettings settings;

  public NotificationSettingsUpdated(NotificationSettings settings) {
    this.settings = settings;
  }

  public NotificationSettings getSettings() {
    return settings;
  }

}
