/*
 * Stores low-toner notification settings in the shared settings table. The stored fields are a
 * percentage threshold, a maximum age in days and a flag for sending only when new. A schedule
 * string is kept only in memory. getFrequency maps that schedule onto a
 * LowTonerNotificationFrequency constant.
 */
package biz.brarorex.pcng.domain.notification;

import com.google.common.base.MoreObjects;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import org.hibernate.type.YesNoConverter;

@Entity
@DiscriminatorValue("LowToner")
public class LowTonerNotificationSettings extends NotificationSettings {

  private static final int DEFAULT_THRESHOLD = 10;
  private static final boolean DEFAULT_ENABLED = false;
  private static final int DEFAULT_MAX_AGE_DAYS = 30;
  private static final boolean DEFAULT_ONLY_SEND_IF_NEW = false;

  /**
   * The schedule is set to the DAILY cron string, so a fresh instance reports the DAILY frequency.
   * Because that field is transient, the value is lost once the entity is saved and loaded again.
   */
  public static LowTonerNotificationSettings createDefaultSettings(String localisedMessageTemplate) {
    LowTonerNotificationSettings entity = new LowTonerNotificationSettings();
    entity.setEnabled(DEFAULT_ENABLED);
    entity.setThreshold(DEFAULT_THRESHOLD);
    entity.setMaxAgeDays(DEFAULT_MAX_AGE_DAYS);
    entity.setOnlySendIfNew(DEFAULT_ONLY_SEND_IF_NEW);
    entity.setMessageTemplate(localisedMessageTemplate);
    entity.getSubscriptions().add(new NotificationSubscription());
    entity.setSchedule(LowTonerNotificationFrequency.DAILY.getCronSchedule());
    return entity;
  }

  /**
   * Holds a whole percentage. In the shared single-table layout, other subclasses use the same
   * column for minute values.
   */
  @Column
  private Integer threshold;

  @Column(name = "max_age_days")
  private Integer maxAgeDays;

  /**
   * Stored as Y/N, and starts as false even on instances made without the factory.
   */
  @Column(name = "only_send_if_new")
  @Convert(converter = YesNoConverter.class)
  private Boolean onlySendIfNew = DEFAULT_ONLY_SEND_IF_NEW;

  /**
   * Not persisted, so after loading it stays null until setSchedule is called.
   */
  @Transient
  private String schedule;

  /**
   * Turns the stored percentage into a fraction. For example, the default 10 becomes 10 / 100.0 =
   * 0.1.
   */
  public double getThreshold() {
    return threshold / (double) 100;
  }

  public void setThreshold(Integer threshold) {
    this.threshold = threshold;
  }

  public Integer getMaxAgeDays() {
    return maxAgeDays;
  }

  public void setMaxAgeDays(Integer maxAgeDays) {
    this.maxAgeDays = maxAgeDays;
  }

  public Boolean isOnlySendIfNew() {
    return onlySendIfNew;
  }

  public void setOnlySendIfNew(Boolean onlySendIfNew) {
    this.onlySendIfNew = onlySendIfNew;
  }

  /**
   * The schedule is matched exactly against each constant's cron string. "0 0 * * * ?" gives
   * HOURLY, "" gives IMMEDIATE, and null or any other string gives CUSTOM_SCHEDULE.
   */
  public LowTonerNotificationFrequency getFrequency() {
    return LowTonerNotificationFrequency.fromCronSchedule(schedule);
  }

  public String getSchedule() {
    return schedule;
  }

  public void setSchedule(String schedule) {
    this.schedule = schedule;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("id", getId())
                      .add("messageTemplate", getMessageTemplate())
                      .add("threshold", threshold)
                      .add("maxAgeDays", maxAgeDays)
                      .add("onlySendIfNew", onlySendIfNew)
                      .toString();
  }
}
