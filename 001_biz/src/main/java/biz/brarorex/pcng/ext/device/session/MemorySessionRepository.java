/*
 * Keeps device sessions in memory under random IDs and drops any session that has gone 20 minutes
 * without access. create draws an unused ID and stores a new Session for the vendor, and retrieve
 * returns that session until it expires.
 */
package biz.brarorex.pcng.ext.device.session;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MemorySessionRepository implements SessionRepository {
    private static final Logger logger = LoggerFactory.getLogger(MemorySessionRepository.class);

    private static final long SESSION_MAX_INACTIVITY_MINS = 20;

    /**
     * 32 characters from the 62-symbol alphabet give 62^32 possible IDs, about 190 bits of
     * randomness.
     */
    private static final int SESSION_ID_LENGTH = 32;

    private static final char[] SESSION_ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private final SecureRandom random = new SecureRandom();

    /**
     * A Guava cache viewed as a Map. Expired entries are removed during later cache activity
     * rather than on a timer, so the expiry log line can appear some time after the 20 minutes.
     */
    private final Map<String, Session> sessions = CacheBuilder.newBuilder()
            .expireAfterAccess(SESSION_MAX_INACTIVITY_MINS, TimeUnit.MINUTES)
            .removalListener((RemovalNotification<String, Session> notification) -> {
                    // wasEvicted separates expiry from an explicit removal or replacement; those
                    // log their cause instead.
                    if (notification.wasEvicted()) {
                        logger.debug("Expiring external device session: {} after {} minutes of inactivity",
                                notification.getValue(), SESSION_MAX_INACTIVITY_MINS);
                    }
                    else {
                        logger.debug("External device session: {} ended because: {}", notification.getValue(), notification.getCause());
                    }
            })
            .build().asMap();

    @Override
    public String create(String vendorId) {
        String sessionId;
        synchronized (sessions) {
            // note: find free unique key
            do {
                // Given the size of the ID space, a repeat is very unlikely, so this loop nearly
                // always runs once.
                sessionId = randomSessionId();
            } while (sessions.containsKey(sessionId));
        }
        Session session = new Session(sessionId, vendorId);

        sessions.put(session.id(), session);
        logger.debug("Created new session: {}. Total sessions: {}", session, sessions.size());
        return sessionId;

    }

    @Override
    @Nullable
    public Session retrieve(String sessionId) {
        // Returns null for an ID that was never issued or whose session has expired.
        return sessions.get(sessionId);
    }

    private String randomSessionId() {
        final char[] chars = new char[SESSION_ID_LENGTH];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = SESSION_ID_CHARS[random.nextInt(SESSION_ID_CHARS.length)];
        }
        return new String(chars);
    }

}
