/*
 * Holds a bounded in-memory list of recent activity messages and returns them filtered by the
 * caller's rights and by time. The three public log methods all go through one synchronized log
 * method, which drops blank text and stamps each entry from the clock. Reads are synchronized on
 * the same monitor, because Guava's EvictingQueue is not thread-safe. Entries flagged as
 * application-log messages are hidden from callers who lack the application-log access right.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.service.AuthorizationChecker;
import biz.brarorex.pcng.service.RecentActivityLogManager;

import com.google.common.base.Preconditions;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.ImmutableList;

import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RecentActivityLogManagerImpl implements RecentActivityLogManager {

    private final static int MAX_LOGS = 50;

    private final AuthorizationChecker authorizationChecker;
    private final Clock clock;
    /**
     * Once MAX_LOGS (50) entries are held, each add evicts the oldest one, so at most the latest
     * 50 messages survive.
     */
    private final Collection<Log> logs = EvictingQueue.create(MAX_LOGS);

    @Autowired
    public RecentActivityLogManagerImpl(final AuthorizationChecker authorizationChecker) {
        this.authorizationChecker = authorizationChecker;
        this.clock = Clock.systemDefaultZone();
    }

    /**
     * This package-private constructor lets code in the same package supply a fixed Clock, so the
     * timestamps become predictable.
     */
    RecentActivityLogManagerImpl(final AuthorizationChecker authorizationChecker, final Clock clock) {
        this.authorizationChecker = authorizationChecker;
        this.clock = clock;
    }

    @Override
    public synchronized List<Log> getLogsAfter(final Optional<Instant> after) {

        // The access right is checked once per call rather than once per entry.
        final boolean canAccessAppLog = authorizationChecker.isAccessible(AccessRight.CanAccessApplicationLogSection);
        return
            logs.stream()
                .filter(log -> canAccessAppLog || !log.isAppLog())
                .filter(input -> Instant.ofEpochMilli(input.getDate().getTime()).isAfter(after.orElse(Instant.MIN)))
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf)) // Newest logs first
                .reverse();
    }

    private synchronized void log(final Level level, String msg, boolean appLog) {

        Preconditions.checkNotNull(level, "level cannot be null");
        // Null, empty or whitespace-only messages become null and are dropped, and any other
        // message is stored trimmed.
        msg = StringUtils.trimToNull(msg);

        if (msg == null) {
            return;
        }

        logs.add(new Log(new Date(Instant.now(clock).toEpochMilli()), level, msg, appLog));
    }

    @Override
    public void logInfo(final String msg, final boolean appLog) {
        log(Level.Info, msg, appLog);
    }

    @Override
    public void logError(final String msg, final boolean appLog) {
        log(Level.Error, msg, appLog);
    }

    @Override
    public void logWarn(final String msg, final boolean appLog) {
        log(Level.Warning, msg, appLog);
    }
}
