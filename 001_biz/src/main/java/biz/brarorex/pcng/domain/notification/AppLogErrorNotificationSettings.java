/*
 * Stores the settings for application-log error notifications as one row type of the shared
 * notification settings table. The factory builds a disabled instance with a 60-minute repeat
 * limit, the given message template and one all-printers subscription. Callers then fill in the
 * subscription's emails.
 */
package biz.brarorex.pcng.domain.notification;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("AppLogError")
public class AppLogErrorNotificationSettings extends NotificationSettings {

  /**
   * Used by createDefaultSettings as the starting gap, in minutes, before the same error can be
   * notified again.
   */
  public static final int MINUTES_BEFORE_NOTIFY_DEFAULT = 60;

  /**
   * The added subscription has no printer group, so getAllPrintersSubscription on the base class
   * finds it straight away.
   */
  public static AppLogErrorNotificationSettings createDefaultSettings(String localisedMessageTemplate) {
    AppLogErrorNotificationSettings entity = new AppLogErrorNotificationSettings();
    entity.setEnabled(false);
    entity.setMaxNotificationFrequencyMins(MINUTES_BEFORE_NOTIFY_DEFAULT);
    entity.setMessageTemplate(localisedMessageTemplate);
    entity.getSubscriptions().add(new NotificationSubscription());
    return entity;
  }

  /**
   * Minutes before renotification can occur
   */

  @Column(name = "threshold")
  private Integer maxNotificationFrequencyMins;

  public void setMaxNotificationFrequencyMins(int minutesBeforeNotify) {
    this.maxNotificationFrequencyMins = minutesBeforeNotify;
  }

  /**
   * Returns the boxed column value, which is null if the stored threshold is empty.
   */
  public Integer getMaxNotificationFrequencyMins() {
    return maxNotificationFrequencyMins;
  }
}
