/*
 * Event reporting the last user's session on a device: user id, login and logout times, an error
 * value and the recorded job logs. The full constructor sets every field. The short constructor
 * leaves them unset, so the id, times and job list are null and the error value is 0.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class EventLastUserLog extends SerioEvent {

  private String _userId;
  private Date _loginTime;
  private Date _logoutTime;
  private int _errorInfo;
  private ArrayList<JobLog> _jobLogs;

  public EventLastUserLog(Map<String, String> urlParams, String version, String userId,
      Date loginTime, Date logoutTime, int errorInfo, ArrayList<JobLog> jobLogs) {
    super(urlParams, version);
    this._userId = userId;
    this._loginTime = loginTime;
    this._logoutTime = logoutTime;
    this._errorInfo = errorInfo;
    this._jobLogs = jobLogs;
  }

  public String getUserId() {
    return _userId;
  }

  public Date getLoginTime() {
    return _loginTime;
  }

  public Date getLogoutTime() {
    return _logoutTime;
  }

  public int getErrorInfo() {
    return _errorInfo;
  }

  /**
   * Returns the stored list itself rather than a copy, so changes made by a caller affect this
   * event.
   */
  public ArrayList<JobLog> getJobLogs() {
    return _jobLogs;
  }

  @Override
  public String toString() {
    // Joins the job logs with commas using each log's own toString. With a null list,
    // StringUtils.join returns null, so the text ends with jobs: null.
    StringBuilder builder = new StringBuilder();

    builder.append("EventLog: ");
    builder.append("UserId = " + _userId + ", ");
    builder.append("Login time = " + _loginTime + ", ");
    builder.append("Logout time = " + _logoutTime + ", ");
    builder.append("Error info = " + _errorInfo + ", ");
    builder.append("jobs: ");
    builder.append(StringUtils.join(_jobLogs, ", "));

    return builder.toString();
  }

  public EventLastUserLog(Map<String, String> urlParams, String version) {
    super(urlParams, version);
  }
}
