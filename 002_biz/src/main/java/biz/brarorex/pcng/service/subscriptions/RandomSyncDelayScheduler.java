/*
 * Picks a random delay in seconds from a scheduled time, so that a sync runs at a random moment
 * later that day but not past the 23:00 hour. At or after 23:00 no delay is added.
 */
package biz.brarorex.pcng.service.subscriptions;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Random;

public final class RandomSyncDelayScheduler {

    private static final int MINIMUM_DELAY_IN_MINUTES = 5;

    long scheduleDelayFrom(LocalDateTime schedule) {
        // The next midnight minus one hour is always 23:00 on the schedule's date; truncation
        // changes nothing there.
        LocalDateTime oneHourBeforeEndOfDay = midnightAfter(schedule).minusHours(1).truncatedTo(ChronoUnit.HOURS);

        // The guard keeps the schedule's hour at 22 or less, so the hour range in
        // randomHoursFromSchedule is never empty.
        return schedule.isBefore(oneHourBeforeEndOfDay)
                ? generateRandomSeconds(schedule, oneHourBeforeEndOfDay)
                : 0;
    }

    private long generateRandomSeconds(LocalDateTime fromInclusive, LocalDateTime toExclusive) {
        int randomHoursFromSchedule = randomHoursFromSchedule(fromInclusive, toExclusive);
        int randomMinutes = randomInt(MINIMUM_DELAY_IN_MINUTES, 60);
        int randomSeconds = randomInt(0, 60);

        return toSeconds(randomHoursFromSchedule, randomMinutes, randomSeconds);
    }

    private int randomHoursFromSchedule(LocalDateTime fromInclusive, LocalDateTime toExclusive) {
        // Example: a schedule at 20:30 draws an hour from 20 to 22, giving an offset of 0 to 2
        // hours. With 5 to 59 minutes and 0 to 59 seconds added, 2 h 10 m gives 7800 seconds.
        int randomHours = randomInt(fromInclusive.getHour(), toExclusive.getHour());

        return randomHours - fromInclusive.getHour();
    }

    private LocalDateTime midnightAfter(LocalDateTime dateTime) {
        return LocalDateTime.of(dateTime.toLocalDate(), LocalTime.MIDNIGHT).plusDays(1);
    }

    private int randomInt(int fromInclusive, int toExclusive) {
        return new Random().ints(fromInclusive, toExclusive).findFirst().orElseThrow();
    }

    private long toSeconds(int hours, int minutes, int seconds) {
        return toSeconds(hours, ChronoUnit.HOURS)
                + toSeconds(minutes, ChronoUnit.MINUTES)
                + toSeconds(seconds, ChronoUnit.SECONDS);
    }

    private long toSeconds(int value, TemporalUnit unit) {
        return Duration.of(value, unit).toSeconds();
    }
}
