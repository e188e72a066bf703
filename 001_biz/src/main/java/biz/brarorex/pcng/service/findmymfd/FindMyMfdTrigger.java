/*
 * Schedules a job by computing each next run time at random inside a night window, so that runs
 * from different installations are spread out. Before any completion it picks a time tomorrow;
 * after that it picks a random weekday from Monday to Saturday in the week that follows the last
 * completion. Both Spring Trigger entry points go through one private calculation, which draws
 * fresh random values on every call.
 */
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.util.DateTimeUtils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

public class FindMyMfdTrigger implements Trigger {

    private static final Logger logger = LoggerFactory.getLogger(FindMyMfdTrigger.class);

    /**
     * Shared by both date builders; each call draws new values, so two calls for the same context
     * can give different times.
     */
    private final Random random = new Random();

    @Override
    public Instant nextExecution(TriggerContext triggerContext) {
        return calculateNextExecutionTime(triggerContext).toInstant();
    }

    @Override
    public Date nextExecutionTime(TriggerContext triggerContext) {
        return calculateNextExecutionTime(triggerContext);
    }

    private Date calculateNextExecutionTime(TriggerContext triggerContext) {
        Date nextExecutionDate;

        // This is null until the task has completed once, which chooses the first-run branch
        // below.
        Date date = triggerContext.lastCompletionTime();

        if (date != null) {
            logger.debug("Last execution was performed at: {}", date);
            nextExecutionDate = getNextWeekRandomExecutionTime(date);
        } else {
            logger.debug("No execution is performed yet!");
            nextExecutionDate = getNextDayExecutionTime();
        }

        logger.debug("Next execution will perform at: {}", nextExecutionDate);

        return nextExecutionDate;
    }

    /**
     * Job runs tomorrow at a random time between 0:00 AM and 4:58 AM, so the
     * clients are spread out over the night.
     */
    private Date getNextDayExecutionTime() {
        // nextInt(5) gives hours 0 to 4 and nextInt(59) gives minutes 0 to 58; for example, draws
        // of 3 and 41 give 03:41 tomorrow in the system default time zone.
        return DateTimeUtils.asDateTime(LocalDate.now().plusDays(1)
                                                 .atTime(LocalTime.of(random.nextInt(5), random.nextInt(59))));
    }

    /**
     * Job runs on a random day of the next week between 0:00 AM and 4:58 AM.
     */
    private Date getNextWeekRandomExecutionTime(Date lastExecutedDate) {
        // DayOfWeek.of(nextInt(6) + 1) takes values 1 to 6, so Sunday (7) is never chosen; the
        // helper turns the last completion date and that weekday into the target date.
        LocalDate nextExecutionDate = DateTimeUtils.getNextWeekWithDayOfWeek(
                DateTimeUtils.asLocalDate(lastExecutedDate),
                DayOfWeek.of(random.nextInt(6) + 1)); // From Monday to Saturday.
        LocalTime localTime = LocalTime.of(random.nextInt(5), random.nextInt(59));

        return DateTimeUtils.asDateTime(nextExecutionDate.atTime(localTime));
    }
}
