/*
 * Stores the settings for license error notifications as one row type of the shared notification
 * settings table, with no fields of its own.
 */
package biz.brarorex.pcng.domain.notification;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("LicenseError")
public class LicenseErrorNotificationSettings extends NotificationSettings {

  private static final boolean DEFAULT_ENABLED = false;

  /**
   * Starts disabled, with no message template and one empty all-printers subscription.
   */
  public static LicenseErrorNotificationSettings createDefaultSettings() {
    LicenseErrorNotificationSettings entity = new LicenseErrorNotificationSettings();
    entity.setEnabled(DEFAULT_ENABLED);
    entity.getSubscriptions().add(new NotificationSubscription());
    return entity;
  }

}
