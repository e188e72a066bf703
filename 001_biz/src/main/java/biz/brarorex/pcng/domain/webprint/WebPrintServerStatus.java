/*
 * Builds an immutable snapshot of a web print server's health from two optional inputs. A status
 * file describes startup, configuration and capabilities, and an activity file shows whether the
 * server is still active. The constructor first derives one Status value, then copies fields from
 * each file, falling back to defaults when a file is missing. The getters answer running, error,
 * capability and supported-type questions from that snapshot, and getStatusMessage picks the most
 * relevant message.
 */
package biz.brarorex.pcng.domain.webprint;

import biz.brarorex.pcng.service.impl.webprint.WebPrintMIMETypeAliasHelper;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerActivityFile;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerStatusFile;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

public class WebPrintServerStatus
{
  public enum Status
  { 
    // started - appears healthy
    RunningOK, 
    // started - but reporting an error
    RunningWithError, 
    // stopped normally
    StoppedOK, 
    // exited abnormally or not reachable
    StoppedWithError,
    // not configured
    NotConfigured,
  };

  // status file based fields
  private final Status _status;
  private final Long _startedTime;
  private final String _version;
  private final int _capability;
  private final String _machine;
  private final String _logFile;
  private final WebPrintMessage _startupStatus;
  private final Set<String> _mimeHandlerStatus;
  private final boolean _usingAcrobat;

  // activity file based fields
  private final Long _lastActivityTime;
  private final WebPrintMessage _activityStatus;

  public WebPrintServerStatus(final WebPrintServerStatusFile statusFile, final WebPrintServerActivityFile activityFile, boolean isOpenOfficeSupportEnabled)
  {
    // Checked in order: no status file means StoppedWithError, and not configured takes precedence
    // over not running. A running server is only trusted when its activity file is present and not
    // stale. After that, an error message on either file downgrades RunningOK to RunningWithError.
    Status status;
    if (statusFile == null)
    {
      status = Status.StoppedWithError;
    }
    else if (!statusFile.isConfigured())
    {
      status = Status.NotConfigured;
    }
    else if (!statusFile.isRunning())
    {
      status = Status.StoppedOK;
    }
    else
    {
      // check activity file to see if server is still active
      if (activityFile == null || activityFile.isStale())
      {
        // missing or stale activity file - consider the server to be stopped
        status = Status.StoppedWithError;
      }
      else if ((statusFile.getMessage() != null && statusFile.getMessage().isError()) || (activityFile.getMessage() != null && activityFile.getMessage().isError()))
      {
        status = Status.RunningWithError;
      }
      else
      {
        status = Status.RunningOK;
      }
    }
    _status = status;

    if (statusFile == null)
    {
      _startedTime = null;
      _version = null;
      // Without a status file, capability defaults to 1, so both capability checks report false,
      // and Acrobat use defaults to true.
      _capability = 1;
      _machine = null;
      _logFile = null;
      _startupStatus = null;
      _mimeHandlerStatus = Collections.emptySet();
      _usingAcrobat = true;
    }
    else
    {
      _startedTime = statusFile.getStartedTime();
      _version = statusFile.getVersion();
      _capability = statusFile.getCapability();
      _machine = statusFile.getMachine();
      _logFile = statusFile.getLogFile();
      _startupStatus = statusFile.getMessage();
      // The supported MIME set depends on whether OpenOffice support is enabled, as passed in by
      // the caller.
      _mimeHandlerStatus = statusFile.getMimeHandlerStatus(isOpenOfficeSupportEnabled);
      _usingAcrobat = statusFile.isUsingAcrobat();
    }

    if (activityFile == null)
    {
      _lastActivityTime = null;
      _activityStatus = WebPrintMessage.SERVER_UNREACHABLE;
    }
    else
    {
      _lastActivityTime = activityFile.getLastActivityTime();
      // A stale activity file keeps its last activity time, but its message is replaced by
      // SERVER_UNREACHABLE.
      _activityStatus = activityFile.isStale() ? WebPrintMessage.SERVER_UNREACHABLE : activityFile.getMessage();
    }
  }

  public Status getStatus()
  {
    return _status;
  }

  public Long getStartedTime()
  {
    return _startedTime;
  }

  public String getVersion()
  {
    return _version;
  }
  
  /**
   * Capability works as a level: 2 enables conversion only, while 3 or more also allows multiple
   * copies in one job.
   */
  public boolean getSupportsDocumentConversion()
  {
    return (_capability > 1);
  }
 
  public boolean isSupportingMultipleCopiesInOneJob()
  {
    return (_capability > 2);
  }

  public boolean isUsingAcrobatForPDFProcessing() {
    return _usingAcrobat;
  }

  public String getMachine()
  {
    return _machine;
  }

  public String getLogFile()
  {
    return _logFile;
  }

  public Long getLastActivityTime()
  {
    return _lastActivityTime;
  }
  
  public WebPrintMessage getStatusMessage()
  {
    // startup status reporting an error has priority
    if (_startupStatus != null && _startupStatus.isError())
    {
      return _startupStatus;
    }

    // if we don't have one, report activity status
    if (_activityStatus != null)
    {
      return _activityStatus;
    }

    // lastly fallback on startup status (even if it's not really an error)
    if (_startupStatus != null)
    {
      return _startupStatus;
    }
    
    // got no information
    return WebPrintMessage.SERVER_UNREACHABLE;
  }

  /**
   * Only RunningWithError and StoppedWithError count as errors; a cleanly stopped or unconfigured
   * server does not.
   */
  public boolean isInError()
  {
    switch (_status)
    {
    case RunningOK:
    case StoppedOK:
    case NotConfigured:
      return false;
    default:
      return true;
    }
  }
  
  /**
   * Running covers both healthy and error-reporting servers.
   */
  public boolean isRunning()
  {
    switch (_status)
    {
    case RunningOK:
    case RunningWithError:
      return true;
    default:
      return false;
    }
  }
  
  /**
   * Every status except NotConfigured counts as configured, including StoppedWithError from a
   * missing status file.
   */
  public boolean isConfigured()
  {
    switch (_status)
    {
    case NotConfigured:
      return false;
    default:
      return true;
    }
  }

  public Set<String> getSupportedTypes()
  {
    // Types are only offered while the server is running without error; any other status yields an
    // empty set.
    if (Status.RunningOK.equals(_status))
    {
      return _mimeHandlerStatus;
    }
    
    return Collections.emptySet();
  }
  
  /**
   * Maps the MIME types reported by the server to their MIME aliases.
   */
  public Set<String> getSupportedAliasTypes()
  {
    // Unlike getSupportedTypes, this ignores the server status, and types that map to the same
    // alias collapse into one entry.
    return _mimeHandlerStatus.stream()
        .map(WebPrintMIMETypeAliasHelper::getMIMEAliasFromMIMEType)
        .collect(Collectors.toSet());
  }

  /**
   * Returns the stored set without the status check that getSupportedTypes applies.
   */
  public Set<String> getMimeHandlerStatus()
  {
    return _mimeHandlerStatus;
  }
  
  @Override
  public String toString()
  {
    return ObjectUtils.createToStringBuilder(this)
        .append("status",            _status)
        .append("startedTime",       _startedTime)
        .append("version",           _version)
        .append("machine",           _machine)
        .append("logFile",           _logFile)
        .append("startupStatus",     _startupStatus)
        .append("mimeHandlerStatus", _mimeHandlerStatus)
        .append("lastActivityTime",  _lastActivityTime)
        .append("activityStatus",    _activityStatus)
        .append("usingAcrobat",      _usingAcrobat)
        .toString();
  }
}
