/*
 * Holds one application log record, with its time, server name, level and message, as a domain
 * object whose id comes from DomainBase; messages are capped in length when they are set.
 */
package biz.brarorex.pcng.domain;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class ApplicationLogEntry extends DomainBase {
  /**
   * setMessage keeps only this many leading characters, so a 2500-character message is stored as
   * its first 2000.
   */
  private static final int MAX_MESSAGE_LENGTH = 2000;
  private Date _logDate;
  private String _serverName = "";
  private ApplicationLogLevelEnum _logLevel;
  private String _message;

  public ApplicationLogEntry() {
  }
  
  /**
   * Goes through the setters so the message cap also applies to constructed entries.
   */
  public ApplicationLogEntry(Date logTime, String serverName, ApplicationLogLevelEnum entryLevel, String message) {
    setLogDate(logTime);
    setServerName(serverName);
    setLogLevel(entryLevel);
    setMessage(message);
  }

  @Override
  public long getId() {
    return super.getId();
  }

  public Date getLogDate() {
    return _logDate;
  }

  public void setLogDate(Date entryTime) {
    this._logDate = entryTime;
  }

  public String getServerName() {
    return _serverName;
  }

  public void setServerName(String serverName) {
    _serverName = serverName;
  }

  public ApplicationLogLevelEnum getLogLevel() {
    return _logLevel;
  }

  public void setLogLevel(ApplicationLogLevelEnum entryLevel) {
    this._logLevel = entryLevel;
  }

  public String getMessage() {
    return _message;
  }

  public void setMessage(String message) {
    // StringUtils.left returns null for null and leaves strings of 2000 characters or fewer
    // unchanged.
    this._message = StringUtils.left(message, MAX_MESSAGE_LENGTH);
  }

  @Override
  public String toString() {
    return createToStringBuilder()
        .append("id", getId())
        .append("entryTime", getLogDate())
        .append("entryLevel", getLogLevel())
        .append("message", getMessage())
        .toString();
  }
}
