/*
 * Stores printer error notification settings in the shared settings table. The only extra field is
 * the minimum number of minutes between repeated notifications, which defaults to 60. The factory
 * also sets the message template and adds one empty all-printers subscription.
 */
package biz.brarorex.pcng.domain.notification;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("PrinterError")
public class PrinterErrorNotificationSettings extends NotificationSettings {

  private static final boolean DEFAULT_ENABLED = false;

  private static final int DEFAULT_MINUTES_BEFORE_NOTIFY = 60;

  /**
   * Starts disabled, with the given template and a 60-minute gap.
   */
  public static PrinterErrorNotificationSettings createDefaultSettings(String localisedMessageTemplate) {
    PrinterErrorNotificationSettings entity = new PrinterErrorNotificationSettings();
    entity.setEnabled(DEFAULT_ENABLED);
    entity.setMessageTemplate(localisedMessageTemplate);
    entity.setMinutesBeforeNotify(DEFAULT_MINUTES_BEFORE_NOTIFY);
    entity.getSubscriptions().add(new NotificationSubscription());
    return entity;
  }

  /**
   * Mapped to the shared threshold column, which other settings types use for different values.
   * The accessors below expose it under the minutes-before-notify names.
   */
  @Column(name = "threshold")
  private Integer minMinutesBetweenNotifications;


  public void setMinutesBeforeNotify(int minutesBeforeNotify) {
    this.minMinutesBetweenNotifications = minutesBeforeNotify;
  }

  public Integer getMinutesBeforeNotify() {
    return minMinutesBetweenNotifications;
  }

}
