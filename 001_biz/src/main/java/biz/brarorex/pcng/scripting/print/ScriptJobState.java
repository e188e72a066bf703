/*
 * Holds per-job memory for print scripts, tied to one event ID, so a named action runs at most
 * once across repeated calls on the same object. Results, done-markers and timeout start times all
 * live in one map under prefixed keys, and every method that touches the map locks the instance.
 * The result-returning variant treats a PrintScriptContinuation from its action as "not ready
 * yet". Once the timeout has passed, it abandons the action and returns null.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptJobState implements Serializable {
  private static final Logger logger = LoggerFactory.getLogger(ScriptJobState.class);

  private static final long serialVersionUID = 1L;

  private final String _jobEventID;
  private final long _createdTime;

  /**
   * Keys are the trimmed ID prefixed with run-no-result#, run-with-result# or
   * run-with-result-timeout#, so the two perform methods never share an entry for the same ID.
   */
  private final Map<String, Object> _data = new HashMap<>();

  public ScriptJobState(PrintEvent printEvent) {
    _jobEventID = printEvent.getEventID();
    _createdTime = System.currentTimeMillis();
  }

  public String getEventID() {
    return _jobEventID;
  }

  /**
   * The ID is trimmed, and a null ID becomes "". The done-marker is stored only after run returns,
   * so an action that throws is attempted again on the next call; the lock is held while it runs.
   */
  public synchronized void performActionIfNotDone(String uniqueID, Runnable runnable) {
    uniqueID = StringUtils.trimToEmpty(uniqueID);
    String key = "run-no-result#" + uniqueID;
    Boolean r = (Boolean) _data.get(key);
    if (r != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Action '{}' already performed.", uniqueID);
      }
    } else {
      runnable.run();

      _data.put(key, Boolean.TRUE);
    }
  }

  public abstract static class ActionWithResult<T> {
    public abstract T run();

    /**
     * Called once when the timeout expires; exceptions thrown from it are logged and not
     * propagated.
     */
    public void timedOut() {
      // Do nothing by default
    }
  }

  public synchronized <T> T performActionIfNotDone(
      String uniqueID, int timeOutSecs, ActionWithResult<T> action) {
    uniqueID = StringUtils.trimToEmpty(uniqueID);
    String key = "run-with-result#" + uniqueID;
    @SuppressWarnings("unchecked")
    T r = (T) _data.get(key);
    // A non-null cached result short-circuits everything, including any timeout bookkeeping.
    if (r != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Action '{}' already performed. Result: {}", uniqueID, r);
      }
      return r;
    }

    // A timeout of zero or less disables tracking, so a continuation is rethrown on every call.
    String timeOutKey = (timeOutSecs > 0) ? ("run-with-result-timeout#" + uniqueID) : null;
    Long timeOutStart = null;
    if (timeOutKey != null) {
      timeOutStart = (Long) _data.get(timeOutKey);

      if (timeOutStart == null) {
        // Now
        timeOutStart = System.currentTimeMillis();
        // Stored only on the first attempt so that later retries measure elapsed time from this
        // start.
        _data.put(timeOutKey, timeOutStart);
      } else if (timeOutStart <= 0) {
        // Timed out already
        logger.debug("Timed out");
        return null;
      }
    }

    try {
      r = action.run();
      // A null result is refused because a null in the map means "not done" and a null return
      // means timed out.
      if (r == null) {
        // Do not allow
        throw new ApplicationException("Invalid result type for: " + uniqueID + ": null");
      }
    } catch (PrintScriptContinuation e) {
      // Check if timed out
      if (timeOutStart != null && (timeOutStart > 0)
          && timeOutStart + (timeOutSecs * 1000L) < System.currentTimeMillis()) {
        // Timed out
        logger.debug("Timed out after {} seconds waiting for: {}", timeOutSecs, uniqueID);
        // Replacing the start time with 0 makes every later call return null immediately without
        // running the action, e.g. with 30 s and a continuation 31 s after the first attempt.
        _data.put(timeOutKey, 0L);
        try {
          action.timedOut();
        } catch (Exception ex) {
          logger.error("Error signalling timeout to action. {}", ex.getMessage(), ex);
        }
        return null;
      }

      // Before the timeout the continuation reaches the caller, and the stored start time is kept
      // for the next attempt.
      throw e;
    }

    if (timeOutKey != null) {
      // On success the timeout entry is dropped and the result is cached under the result key.
      _data.remove(timeOutKey);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Got result for action '{}'. Result: {}", uniqueID, r);
    }
    _data.put(key, r);
    return r;
  }

  @Override
  public synchronized String toString() {
    return ObjectUtils.createToStringBuilder(this)
        .append("jobEventID", _jobEventID)
        .append("created", new Date(_createdTime))
        .append("data", _data)
        .toString();
  }
}
