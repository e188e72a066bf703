package biz.brarorex.pcng.domain.notification;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum LowTonerNotificationFrequency {

  DAILY  ("0 30 10 ? * MON-FRI"), // 10:30 on weekdays
  HOURLY ("0 0 * * * ?"),         // At min 00, every hour of every day
  /**
   * fromCronSchedule matches this empty string, so an empty schedule maps to IMMEDIATE rather than
   * CUSTOM_SCHEDULE.
   */
  IMMEDIATE (""),                 // This value is just used to represent the immediate option

  CUSTOM_SCHEDULE (null);         // Not accessible from the configuration menu, but used if a non-standard schedule was used

  private final String cronSchedule;

  LowTonerNotificationFrequency(String cronSchedule) {
    this.cronSchedule = cronSchedule;
  }

  public String getCronSchedule() {
    return cronSchedule;
  }

  /**
   * Returns the first constant whose cron string equals the input exactly. A null input or any
   * unlisted string gives CUSTOM_SCHEDULE, whose own null cron never matches.
   */
  public static LowTonerNotificationFrequency fromCronSchedule(String cronSchedule) {

    return Arrays.stream(LowTonerNotificationFrequency.values())
                 .filter(f -> cronSchedule != null && cronSchedule.equals(f.getCronSchedule()))
                 .findFirst()
                 .orElse(CUSTOM_SCHEDULE);
  }

  /**
   * All constants except CUSTOM_SCHEDULE, in declaration order.
   */
  public static LowTonerNotificationFrequency[] standardValues() {
    return Arrays.stream(LowTonerNotificationFrequency.values())
                 .filter(f -> f != CUSTOM_SCHEDULE)
                 .collect(Collectors.toList())
                 .toArray(new LowTonerNotificationFrequency[] {});
  }
}
