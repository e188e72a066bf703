/*
 * Tracks live sessions in two hash maps, one keyed by session id and one by device id, so a
 * session can be found either way and each device indexes at most one session. Every public method
 * is synchronized on this instance, so both maps change together under one lock. Expiry is lazy:
 * addSession and the three lookups call cleanupOldSessionsIfRequired, which runs at most once per
 * ten minutes and drops sessions idle for an hour or more, while removeSession never triggers it.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConvAuthSessions {
  private static final Log logger = LogFactory.getLog(ConvAuthSessions.class);
  
  private final Map<String, ConvAuthSession> _sessionsBySessionId = Maps.newHashMap();
  private final Map<Long, ConvAuthSession> _sessionsByDeviceId = Maps.newHashMap();

  // clean up every ten minutes
  private final long CLEANUP_MILLIS = 10 * 60 * 1000;

  // expire sessions older than an hour
  private final long MAX_AGE_MILLIS = 60 * 60 * 1000;

  /**
   * The first cleanup can happen no sooner than ten minutes after construction.
   */
  private long _nextCleanupTime = System.currentTimeMillis() + CLEANUP_MILLIS;

  public synchronized void addSession(ConvAuthSession newSession) {
    Preconditions.checkNotNull(newSession, "newSession cannot be null");
    cleanupOldSessionsIfRequired();

    if (logger.isDebugEnabled()) {
      logger.debug("Creating new session: " + newSession + ". Existing: " + _sessionsBySessionId.size());
    }

    // Only the keys of the new session are replaced; an old session displaced here stays indexed
    // under its own device id until it expires or its device gets a new session.
    ConvAuthSession oldSession = _sessionsBySessionId.put(newSession.getSessionId(), newSession);
    if (oldSession != null && logger.isDebugEnabled()) {
      logger.debug("New session: " + newSession + " replacing session with same SessionID. Old: " + oldSession);
    }
    
    // A session displaced from the device map stays findable by its own session id.
    oldSession = _sessionsByDeviceId.put(newSession.getDeviceId(), newSession);
    if (oldSession != null && logger.isDebugEnabled()) {
      logger.debug("New session: " + newSession + " replacing session for this device. Old: " + oldSession);
    }
  }

  public synchronized ConvAuthSession removeSession(String sessionId) {
    if (logger.isDebugEnabled()) {
      logger.debug("Removing session: " + sessionId);
    }
    ConvAuthSession s = _sessionsBySessionId.remove(sessionId);
    
    if (s == null) {
      logger.debug("No matching session found");
      return null;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Removed session: " + s);
    }
      
    // Identity check, so removing an older session does not drop a newer session that now holds
    // this device's slot.
    if (_sessionsByDeviceId.get(s.getDeviceId()) == s) {
      _sessionsByDeviceId.remove(s.getDeviceId());
    }
    
    return s;
  }

  public synchronized ConvAuthSession getSession(String sessionId) {
    cleanupOldSessionsIfRequired();
    return _sessionsBySessionId.get(sessionId);
  }

  private synchronized void cleanupOldSessionsIfRequired() {
    // Uses a strict cutoff, so cleanup runs only after the scheduled time has passed.
    if (System.currentTimeMillis() <= _nextCleanupTime) {
      return;
    }
    
    // Example: at now = 7,200,000 ms the cutoff is 3,600,000, so a session last active at
    // 3,600,000 expires and one at 3,600,001 stays.
    long oldestTime = System.currentTimeMillis() - MAX_AGE_MILLIS;
    // Removes through the iterator, so the map can shrink during the loop without a
    // ConcurrentModificationException.
    for (Iterator<ConvAuthSession> it = _sessionsBySessionId.values().iterator(); it.hasNext();) {
      ConvAuthSession session = it.next();
      if (session.getLastActivity() <= oldestTime) {
        logger.debug("Expiring session: " + session);
        it.remove();
        if (_sessionsByDeviceId.get(session.getDeviceId()) == session) {
          _sessionsByDeviceId.remove(session.getDeviceId());
        }
      }
    }

    // Second pass reaches sessions indexed only by device, such as one displaced from the
    // session-id map by a newer session with the same id.
    for (Iterator<ConvAuthSession> it = _sessionsByDeviceId.values().iterator(); it.hasNext();) {
      ConvAuthSession session = it.next();
      if (session.getLastActivity() <= oldestTime) {
        logger.debug("Expiring session: " + session);
        it.remove();
      }
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Total sessions after cleanup: " + _sessionsBySessionId.size() + " (" + _sessionsByDeviceId.size() + ")");
    }
    // Counted from the end of this run, so the interval is ten minutes between runs.
    _nextCleanupTime = System.currentTimeMillis() + CLEANUP_MILLIS;
  }

  public synchronized ConvAuthSession getSessionForDeviceId(long deviceId) {
    cleanupOldSessionsIfRequired();
    return _sessionsByDeviceId.get(deviceId);
  }

  /**
   * A blank address returns null before any cleanup; otherwise a linear scan returns the first
   * match in HashMap order, which is unspecified when several sessions share an address.
   */
  public synchronized ConvAuthSession getSessionForRemoteAddr(String remoteAddr) {
    if (StringUtils.isBlank(remoteAddr)) {
      return null;
    }
    
    cleanupOldSessionsIfRequired();
    for (ConvAuthSession s : _sessionsBySessionId.values()) {
      if (remoteAddr.equals(s.getRemoteAddr())) {
        return s;
      }
    }
    
    return null;
  }

}
