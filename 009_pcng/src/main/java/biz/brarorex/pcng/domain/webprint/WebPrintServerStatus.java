/*
 * Builds a fixed snapshot of a web print server's health from a status file, an activity file and
 * a flag marking the activity file as stale. The constructor derives one overall Status and copies
 * the status file's details. When the status file is missing it falls back to nulls and an empty
 * mime handler map. getStatusMessage picks which message to show, and the three boolean queries
 * map the Status into yes or no answers.
 */
package biz.brarorex.pcng.domain.webprint;

import biz.brarorex.pcng.service.impl.webprint.WebPrintServerActivityFile;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerStatusFile;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collections;
import java.util.Map;

public class WebPrintServerStatus {

  public enum Status {

    RunningOK,
    RunningWithError,
    StoppedOK,
    StoppedWithError,
    NotConfigured

  };

  private final Status _status;
  private final Long   _startedTime;
  private final String _version;
  private final String _machine;
  private final String _logFile;

  private final WebPrintMessage     _startupStatus;
  private final Map<String, String> _mimeHandlerStatus;
  private final Long                _lastActivityTime;
  private final WebPrintMessage     _activityStatus;

  public WebPrintServerStatus(final WebPrintServerStatusFile statusFile, final WebPrintServerActivityFile activityFile, final boolean activityFileIsStale) {

    // Checks run in this order. No status file gives StoppedWithError, not configured comes before
    // not running, and a running server whose activity file is missing or stale gives
    // StoppedWithError. Otherwise an error message in either file gives RunningWithError.
    Status status;

    if (statusFile == null) {

      status = Status.StoppedWithError;

    } else if (!statusFile.isConfigured()) {

      status = Status.NotConfigured;

    } else if (!statusFile.isRunning()) {

      status = Status.StoppedOK;

    } else {

      if ((activityFile == null) || activityFileIsStale) {
        status = Status.StoppedWithError;

      } else {

        // Assumes the status file returns a non-null message when the server is running; an
        // activity file without a status line counts as no error.
        if ((!statusFile.getMessage().isError() && (activityFile.getMessage() == null || !activityFile.getMessage().isError()))) {
          status = Status.RunningOK;
        } else {
          status = Status.RunningWithError;
        }

      }
    }

    _status = status;

    if (statusFile == null) {

      _startedTime = null;
      _version = null;
      _machine = null;
      _logFile = null;
      _startupStatus = null;
      // An empty map rather than null, here and below, so getMimeHandlerStatus never returns null.
      _mimeHandlerStatus = Collections.emptyMap();

    } else {

      _startedTime = statusFile.getStartedTime();
      _version = statusFile.getVersion();
      _machine = statusFile.getMachine();
      _logFile = statusFile.getLogFile();
      _startupStatus = statusFile.getMessage();

      Map<String, String> mimeHandlerStatus = statusFile.getMimeHandlerStatus();
      if (mimeHandlerStatus == null) {
        mimeHandlerStatus = Collections.emptyMap();
      }
      _mimeHandlerStatus = mimeHandlerStatus;

    }

    if (activityFile == null) {

      _lastActivityTime = null;
      _activityStatus = null;

    } else {

      _lastActivityTime = activityFile.getLastActivityTime();
      // A stale activity file has its message replaced by SERVER_UNREACHABLE, while its last
      // activity time is still kept.
      _activityStatus = (activityFileIsStale ? WebPrintMessage.SERVER_UNREACHABLE : activityFile.getMessage());

    }

  }

  public Status getStatus() {
    return _status;
  }

  public Long getStartedTime() {
    return _startedTime;
  }

  public String getVersion() {
    return _version;
  }

  public String getMachine() {
    return _machine;
  }

  public String getLogFile() {
    return _logFile;
  }

  public Map<String, String> getMimeHandlerStatus() {
    return _mimeHandlerStatus;
  }

  public Long getLastActivityTime() {
    return _lastActivityTime;
  }

  /**
   * A startup error wins, then the activity message, then a non-error startup message, and
   * SERVER_UNREACHABLE when neither file gave one. For example, a healthy startup with a stale
   * activity file yields SERVER_UNREACHABLE.
   */
  public WebPrintMessage getStatusMessage() {
    if ((_startupStatus != null) && _startupStatus.isError()) {
      return _startupStatus;
    } else if (_activityStatus != null) {
      return _activityStatus;
    } else if (_startupStatus != null) {
      return _startupStatus;
    } else {
      return WebPrintMessage.SERVER_UNREACHABLE;
    }
  }

  /**
   * Only StoppedWithError and RunningWithError fall through to true.
   */
  public boolean isInError() {
    switch (_status) {
      case RunningOK:
      case StoppedOK:
      case NotConfigured:
        return false;
    }
    return true;
  }

  public boolean isRunning() {
    // Running, even if in error other than a timeout
    switch (_status) {
      case RunningOK:
      case RunningWithError:
        return true;
    }
    return false;
  }

  /**
   * Every state except NotConfigured counts as configured, including StoppedWithError from a
   * missing status file.
   */
  public boolean isConfigured() {
    switch (_status) {
      case NotConfigured:
        return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this)
        .append("status", _status)
        .append("startedTime", _startedTime)
        .append("version", _version)
        .append("machine", _machine)
        .append("logFile", _logFile)
        .append("startupStatus", _startupStatus)
        .append("mimeHandlerStatus", _mimeHandlerStatus)
        .append("lastActivityTime", _lastActivityTime)
        .append("activityStatus", _activityStatus)
        .toString();
  }

}
