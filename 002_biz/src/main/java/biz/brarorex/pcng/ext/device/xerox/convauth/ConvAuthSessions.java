/*
 * Holds conversational authentication sessions in two maps, one keyed by session id and one by
 * device id, with every method synchronized on the instance. addSession, getSession and the device
 * and remote-address lookups first run a throttled sweep that drops sessions idle for 60 minutes;
 * removeSession does not. A newer session for a device replaces the older one only in the device
 * map, so the older session stays reachable by its session id until it is removed or expires.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A synchronized class to store sessions keyed by session id and by device id.
 * 
 */
public class ConvAuthSessions {

	private final static Logger logger = LoggerFactory.getLogger(ConvAuthSessions.class);

	@GuardedBy("this")
	private final Map<String, ConvAuthSession> _sessionsBySessionId = Maps.newHashMap();

	@GuardedBy("this")
	private final Map<Long, ConvAuthSession> _sessionsByDeviceId = Maps.newHashMap();

	// cleanup runs at most every 10 minutes
	private final long CLEANUP_MILLIS = 600000L;

	// sessions inactive for 60 minutes are removed
	private final long MAX_AGE_MILLIS = 3600000L;
	@GuardedBy("this")
	private long _nextCleanupTime = System.currentTimeMillis() + CLEANUP_MILLIS;

	synchronized void addSession(final ConvAuthSession newSession) {
		Preconditions.checkNotNull(newSession, "newSession cannot be null");
		// try removing any dead wood before adding a new session
		cleanupOldSessionsIfRequired();
		if (logger.isDebugEnabled())
			logger.debug("Creating new session: " + newSession + ". Existing: " + _sessionsBySessionId.size());
		// put returns the previous session with the same id, which is used here only for logging.
		ConvAuthSession oldSession = _sessionsBySessionId.put(newSession.getSessionId(), newSession);
		if (oldSession != null && logger.isDebugEnabled())
			logger.debug(
					"New session: " + newSession + " replacing session with same SessionID. Old: " + oldSession);
		oldSession = _sessionsByDeviceId.put(newSession.getDeviceId(), newSession);
		if (oldSession != null && logger.isDebugEnabled())
			logger.debug("New session: " + newSession + " replacing session for this device. Old: " + oldSession);
	}

	synchronized ConvAuthSession removeSession(final String sessionId) {
		if (logger.isDebugEnabled())
			logger.debug("Removing session: " + sessionId);
		final ConvAuthSession s = _sessionsBySessionId.remove(sessionId);
		if (s == null) {
			logger.debug("No matching session found");
			return null;
		}
		if (logger.isDebugEnabled())
			logger.debug("Removed session: " + s);

		// Identity check: if a newer session has since taken this device's slot, that newer
		// session is left in place.
		if (_sessionsByDeviceId.get(s.getDeviceId()) == s)
			_sessionsByDeviceId.remove(s.getDeviceId());
		return s;
	}

	public synchronized ConvAuthSession getSession(final String sessionId) {
		cleanupOldSessionsIfRequired();
		return _sessionsBySessionId.get(sessionId);
	}

	private synchronized void cleanupOldSessionsIfRequired() {
		// Skips the sweep until the scheduled time has passed, so calls between sweeps cost only
		// one clock read.
		if (System.currentTimeMillis() <= _nextCleanupTime)
			return;

		// kill any sessions without activity in the last 60 minutes
		final long oldestTime = System.currentTimeMillis() - MAX_AGE_MILLIS;
		// Example: with oldestTime set 60 minutes back, a session last active 65 minutes ago is
		// removed, while one active 59 minutes ago stays.
		for (Iterator<ConvAuthSession> it = _sessionsBySessionId.values().iterator(); it.hasNext();) {
			ConvAuthSession session = it.next();
			if (session.getLastActivity() <= oldestTime) {
				logger.debug("Expiring session: " + session);
				it.remove();
				if (_sessionsByDeviceId.get(session.getDeviceId()) == session)
					_sessionsByDeviceId.remove(session.getDeviceId());
			}
		}

		// This second pass catches sessions held only in the device map, such as one whose
		// session-id entry was overwritten by a later session with the same id.
		for (Iterator<ConvAuthSession> it = _sessionsByDeviceId.values().iterator(); it.hasNext();) {
			ConvAuthSession session = it.next();
			if (session.getLastActivity() <= oldestTime) {
				logger.debug("Expiring session: " + session);
				it.remove();
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Total sessions after cleanup: " + _sessionsBySessionId.size() + " (" + _sessionsByDeviceId.size()
					+ ")");
		}
		_nextCleanupTime = System.currentTimeMillis() + CLEANUP_MILLIS;
	}

	synchronized ConvAuthSession getSessionForDeviceId(long deviceId) {
		cleanupOldSessionsIfRequired();
		return _sessionsByDeviceId.get(deviceId);
	}

	synchronized ConvAuthSession getSessionForRemoteAddr(String remoteAddr) {
		if (StringUtils.isBlank(remoteAddr))
			return null;

		cleanupOldSessionsIfRequired();
		for (ConvAuthSession s : _sessionsBySessionId.values()) {
			// The scan runs in HashMap order, so when several sessions share an address, which one
			// is returned is not defined.
			if (remoteAddr.equals(s.getRemoteAddr()))
				return s;
		}
		return null;
	}
}
