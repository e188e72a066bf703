/*
 * Schedules each run at a random early-hours time on the day after the clock's current date. Each
 * call yields a fresh random time, so runs land once per day at varying times.
 */
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.util.DateTimeUtils;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

public class FindMyMfdPublishUrlConfigTrigger implements Trigger {
    private final ThreadLocalRandom random;
    private final Clock clock;

    FindMyMfdPublishUrlConfigTrigger(final Clock clock) {
        this.random = ThreadLocalRandom.current();
        this.clock = clock;
    }

    @Override
    public Date nextExecutionTime(final TriggerContext triggerContext) {
        return getNextDayExecutionTime();
    }

    /**
     * Returns the same next-day time as nextExecutionTime, as an Instant.
     */
    public Instant nextExecution(final TriggerContext triggerContext) {
        return getNextDayExecutionTime().toInstant();
    }

    private Date getNextDayExecutionTime() {
        // The hour is 0 to 4 and the minute 0 to 58, so draws of 3 and 17 give 03:17 tomorrow. The
        // clock's zone decides which date counts as tomorrow.
        return DateTimeUtils.asDateTime(LocalDate.now(clock).plusDays(1).atTime(LocalTime.of(random.nextInt(5), random.nextInt(59))));
    }
}
