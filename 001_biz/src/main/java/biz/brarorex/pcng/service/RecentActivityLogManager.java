/*
 * Contract for recording info, warning and error messages and reading them back as Log entries.
 * getLogsAfter takes an optional instant to bound the results. Each message carries an appLog
 * flag.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.ObjectUtils;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public interface RecentActivityLogManager {
  void logInfo(String message, boolean appLog);

  void logWarn(String message, boolean appLog);

  void logError(String message, boolean appLog);

  List<Log> getLogsAfter(Optional<Instant> after);

  /**
   * Severity stored in each Log, one value for each of the three log methods.
   */
  enum Level {
    Info, Warning, Error
  }

  /**
   * Immutable record of one logged message; toString lists every field by reflection in the shared
   * ObjectUtils style.
   */
  class Log {
    private final Date date;
    private final Level level;
    private final String message;
    private final boolean appLog;

    public Log(Date date, Level level, String message, boolean appLog) {
      this.date = date;
      this.level = level;
      this.message = message;
      this.appLog = appLog;
    }

    public Date getDate() {
      return date;
    }

    public Level getLevel() {
      return level;
    }

    public String getMessage() {
      return message;
    }

    public boolean isAppLog() {
      return appLog;
    }

    @Override
    public String toString() {
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }
}
