/*
 * Stores pending-refund notification settings in the shared settings table, with a schedule type
 * string kept in its own column. The template constructor fills in the defaults and one
 * all-printers subscription, and leaves the instance disabled.
 */
package biz.brarorex.pcng.domain.notification;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("PendingRefund")
public class PendingRefundNotificationSettings extends NotificationSettings {

  public static final String DEFAULT_SCHEDULE_TYPE = "DAILY";

  @Column(name = "schedule_type")
  private String scheduleType;

  /**
   * No-argument constructor for JPA, which leaves every field unset.
   */
  public PendingRefundNotificationSettings() {}

  /**
   * Sets the schedule type to "DAILY" and adds one all-printers subscription with no emails.
   */
  public PendingRefundNotificationSettings(String localisedMessageTemplate) {
    setMessageTemplate(localisedMessageTemplate);
    setScheduleType(DEFAULT_SCHEDULE_TYPE);
    getSubscriptions().add(new NotificationSubscription());
  }

  public String getScheduleType() {
    return scheduleType;
  }

  public void setScheduleType(String scheduleType) {
    this.scheduleType = scheduleType;
  }

}
