/*
 * Registers injected Quartz jobs with the scheduler, each under a cron trigger whose expression is
 * read from a configuration key. setupStandardTasks walks the schedule groups in a fixed order and
 * passes each list to addTasks, which hands every job to addTask; addTask asks createTrigger for a
 * trigger and schedules the job only when one comes back. A bad cron expression is logged,
 * reported to the application log and the job skipped, while a scheduler failure for one job is
 * logged without stopping the others. The config manager and scheduler are injected through the
 * bean setters and must be set before setupStandardTasks runs.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.TaskScheduler;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * See {@link TaskScheduler}.
 */
public class TaskSchedulerImpl extends ServiceBase implements TaskScheduler {

    /** Logger. */
    private static final Log logger = LogFactory
            .getLog(TaskSchedulerImpl.class);

    // Properties injected
    private ConfigManager _configManager;
    private Scheduler _scheduler;
    /**
     * Each group list may be left null, in which case addTasks logs it and schedules nothing for
     * that group.
     */
    private List<JobDetail> _hourlyTasks;
    private List<JobDetail> _dailyTasks;
    private List<JobDetail> _weeklyTasks;
    private List<JobDetail> _monthlyTasks;
    private List<JobDetail> _dailyMaintenanceTasks;
    /**
     * A single job rather than a list, so it goes straight to addTask under its own config key.
     */
    private JobDetail _printerTonerCheckTask;

    /**
     * {@inheritDoc}.
     */
    public void setupStandardTasks() {
        logger.debug("Setting up scheduler tasks.");

        logger.debug("Adding hourly tasks");
        // Every job in one list shares the same config key, so all hourly jobs fire on the same
        // cron expression.
        addTasks(getHourlyTasks(), "schedule.hourly");

        logger.debug("Adding daily tasks");
        addTasks(getDailyTasks(), "schedule.daily");

        logger.debug("Adding weekly tasks");
        addTasks(getWeeklyTasks(), "schedule.weekly");

        logger.debug("Adding monthly tasks");
        addTasks(getMonthlyTasks(), "schedule.monthly");

        logger.debug("Adding maintaince tasks");
        addTasks(getDailyMaintenanceTasks(),
                "schedule.daily-maintenence");

        logger.debug("Adding printer toner check task");
        // Passed to addTask directly, so unlike the lists it is not checked for null first.
        addTask(getPrinterTonerCheckTask(),
                "notify.toner-level.schedule");
    }

    private CronTrigger
            createTrigger(String jobName,
                          String configKey) {
        CronTrigger trigger = null;
        // The expression is read outside the try block, so a failure in the config manager itself
        // is not caught here and propagates to the caller.
        String expression = getConfigManager().getString(configKey);

        try {
            // The trigger name joins key and job name, e.g. key "schedule.daily" and job "cleanup"
            // give "schedule.daily.cleanup", so jobs sharing a key still get distinct trigger
            // names in the default group.
            trigger = new CronTrigger(configKey + "." + jobName,
                    Scheduler.DEFAULT_GROUP, expression);
        } catch (Exception e) {
            logger.error("Unable to parse cron express for "
                    + jobName + " " + expression, e);
            // After reporting, the method returns null, which addTask takes as the signal to skip
            // this job.
            reportCronParseError(expression, configKey);
        }

        return trigger;
    }

    private void reportCronParseError(String expression,
                                      String configKey) {
        // Records the parse failure in the application log under a message key, with the
        // expression and config key as its arguments, on top of the error already written to the
        // debug logger.
        this
                .getApplicationLogManager()
                .log(
                        this.getClass(),
                        ApplicationLogLevelEnum.ERROR,
                        "TaskSchedulerImpl.unable-to-parse-cron-expression",
                        expression, configKey);
    }

    private void addTasks(List<JobDetail> tasks, String configKey) {
        // A null list means no jobs of this group were injected; an empty list simply makes the
        // loop below do nothing.
        if (tasks == null) {
            logger.debug("No tasks to add for:" + configKey);
            return;
        }

        for (JobDetail jd : tasks) {
            addTask(jd, configKey);
        }
    }

    private void addTask(JobDetail jobDetails, String configKey) {
        try {
            CronTrigger trigger = createTrigger(jobDetails.getName(), configKey);
            // A null trigger means the expression could not be parsed and has already been
            // reported, so the job is left unscheduled.
            if (trigger != null) {
                getScheduler().scheduleJob(jobDetails,
                                           trigger);
            }
        } catch (SchedulerException e) {
            // Only SchedulerException is caught here, so one job failing, for instance because a
            // job or trigger of that name already exists in the scheduler, does not stop the
            // remaining jobs from being added.
            logger.error("Unable to schedule job: "
                    + jobDetails.getName() + " for: "
                    + configKey, e);
        }
    }

    /**
     * Bean getter.
     *
     * @return The config manager
     */
    public ConfigManager
            getConfigManager() {

        // Read by createTrigger for each job, so it must be set before setupStandardTasks is
        // called.
        return _configManager;
    }

    /**
     * Bean setter.
     *
     * @param manager
     *            The config manager
     */
    public void
            setConfigManager(
                    final ConfigManager manager) {

        this._configManager = manager;
    }

    /**
     * bean getter.
     *
     * @return The quartz scheduler.
     */
    public Scheduler
            getScheduler() {

        // Used only once a trigger has been built, to register each job together with its trigger.
        return _scheduler;
    }

    /**
     * bean setter.
     *
     * @param scheduler
     *            The quartz scheduler.
     */
    public void
            setScheduler(
                    final Scheduler scheduler) {

        this._scheduler = scheduler;
    }

    /**
     * Bean getter.
     *
     * @return The daily tasks.
     */
    public List<JobDetail>
            getDailyTasks() {

        return _dailyTasks;
    }

    /**
     * Daily tasks setter.
     *
     * @param dailyTasks
     *            The daily tasks.
     */
    public void
            setDailyTasks(
                    final List<JobDetail> dailyTasks) {

        this._dailyTasks = dailyTasks;
    }

    /**
     * Bean getter.
     *
     * @return The hourly tasks
     */
    public List<JobDetail>
            getHourlyTasks() {

        return _hourlyTasks;
    }

    /**
     * Bean setter.
     *
     * @param hourlyTasks
     *            The hourly tasks.
     */
    public void
            setHourlyTasks(
                    final List<JobDetail> hourlyTasks) {

        this._hourlyTasks = hourlyTasks;
    }

    /**
     * Bean getter.
     *
     * @return The monthly tasks .
     */
    public List<JobDetail>
            getMonthlyTasks() {

        return _monthlyTasks;
    }

    /**
     * Bean setter.
     *
     * @param monthlyTasks
     *            The monthly tasks.
     */
    public void
            setMonthlyTasks(
                    final List<JobDetail> monthlyTasks) {

        this._monthlyTasks = monthlyTasks;
    }

    /**
     * Bean getter.
     *
     * @return The weekly tasks.
     */
    public List<JobDetail>
            getWeeklyTasks() {

        return _weeklyTasks;
    }

    /**
     * Bean setter.
     *
     * @param weeklyTasks
     *            The weekly tasks.
     */
    public void
            setWeeklyTasks(
                    final List<JobDetail> weeklyTasks) {

        this._weeklyTasks = weeklyTasks;
    }

    /**
     * @return the dailyMaintenanceTasks
     */
    public List<JobDetail> getDailyMaintenanceTasks() {
        return _dailyMaintenanceTasks;
    }

    /**
     * @param dailyMaintenanceTasks the dailyMaintenanceTasks to set
     */
    public void setDailyMaintenanceTasks(
            List<JobDetail> dailyMaintenanceTasks) {
        this._dailyMaintenanceTasks = dailyMaintenanceTasks;
    }

    /**
     * Bean getter.
     *
     * @return The printerTonerCheckTask
     */
    public JobDetail getPrinterTonerCheckTask() {
        // Scheduled by setupStandardTasks under the toner-level schedule key.
        return _printerTonerCheckTask;
    }

    /**
     * Bean setter.
     *
     * @param printerTonerCheckTask The printerTonerCheckTask to set
     */
    public void setPrinterTonerCheckTask(JobDetail printerTonerCheckTask) {
        this._printerTonerCheckTask = printerTonerCheckTask;
    }
}
