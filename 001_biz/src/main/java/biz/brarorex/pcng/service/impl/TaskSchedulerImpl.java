/*
 * Registers Quartz cron jobs at startup and keeps the low-toner check job in step with its
 * settings. setupStandardTasks walks each injected list of JobDetails and gives every job a cron
 * trigger read from a config key. Which daily maintenance list is used depends on whether a
 * separate report schedule key is blank, and a grows schedule of "DEFAULT" is first rewritten with
 * random seconds and minutes. The toner check job is added only for enabled, non-IMMEDIATE
 * settings; afterwards this object registers on the event bus so that a settings update deletes
 * and re-adds that job. All setters must run before setupStandardTasks, and destroy unregisters
 * from the bus.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.notification.LowTonerNotificationFrequency;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationSettings;
import biz.brarorex.pcng.domain.notification.NotificationSettingsUpdated;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.TaskScheduler;

import com.google.common.eventbus.Subscribe;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskSchedulerImpl implements TaskScheduler {
    private static final Logger logger = LoggerFactory.getLogger(TaskSchedulerImpl.class);

    /**
     * Used only by fuzzDefaultSchedule; it is unseeded, so each instance picks its own second and
     * minute values.
     */
    private final Random random = new Random();

    private ConfigManager configManager;
    private NotificationSettingsRepository notificationSettingsRepository;
    private Scheduler scheduler;
    private List<JobDetail> hourlyTasks;
    private List<JobDetail> dailyTasks;
    private List<JobDetail> weeklyTasks;
    private List<JobDetail> monthlyTasks;
    /**
     * This list and the next are alternatives: setupStandardTasks schedules exactly one of them
     * under the same config key.
     */
    private List<JobDetail> dailyMaintenanceTasksIncludingReports;
    private List<JobDetail> dailyMaintenanceTasksExcludingReports;
    private List<JobDetail> growsTasks;
    private List<JobDetail> scheduledReportTasks;
    /**
     * Besides being scheduled, this job's key is how removeLowTonerNotifications finds the job to
     * delete, so the same JobDetail must stay set for the object's lifetime.
     */
    private JobDetail printerTonerCheckTask;
    private TransactionHelper transactionHelper;
    private EventBus eventBus;
    private ApplicationLogManager applicationLogManager;

    @Override
    public void setupStandardTasks() {
        logger.debug("Setting up scheduler tasks.");

        // Hourly Tasks
        logger.debug("Adding hourly tasks");
        addTasks(getHourlyTasks(), "schedule.hourly");

        // Daily Tasks
        logger.debug("Adding daily tasks");
        addTasks(getDailyTasks(), "schedule.daily");

        // Weekly Tasks
        logger.debug("Adding weekly tasks");
        addTasks(getWeeklyTasks(), "schedule.weekly");

        // Monthly Tasks
        logger.debug("Adding monthly tasks");
        addTasks(getMonthlyTasks(), "schedule.monthly");

        // Daily Maintenance Tasks
        // Depending on whether a separate report schedule is set - different
        // daily maintenance tasks are scheduled.
        String reportSchedule = getConfigManager().getStringWithDefault("schedule.daily-maintenence-reports", "");
        if (StringUtils.isBlank(reportSchedule)) {
            // Add all daily maintenance tasks including report tasks.
            logger.debug("Adding maintenance tasks (including reports)");
            addTasks(getDailyMaintenanceTasksIncludingReports(), "schedule.daily-maintenence");
        } else {
            logger.debug("Adding maintenance tasks (without reports)");
            // With a report schedule set, the maintenance jobs and the report jobs get separate
            // triggers from two different keys.
            addTasks(getDailyMaintenanceTasksExcludingReports(), "schedule.daily-maintenence");

            logger.debug("Adding scheduled report tasks");
            addTasks(getScheduledReportTasks(), "schedule.daily-maintenence-reports");
        }

        // Grows tasks
        logger.debug("Adding grows tasks");
        // This must run before addTasks so that the trigger reads the rewritten expression instead
        // of the literal DEFAULT.
        fuzzDefaultSchedule("schedule.grows", "0 0 6,18 * * ?");
        addTasks(getGrowsTasks(), "schedule.grows");

        // The bus registration comes last, so restartLowTonerNotifications can only run once the
        // initial toner job has been scheduled.
        initLowTonerNotifications(findLowTonerSettingsInTxn());
        eventBus.register(this);
    }

    @Override
    public void destroy() {
        // Only stops further settings events from reaching this object; jobs already scheduled
        // remain in the scheduler.
        eventBus.unregister(this);
    }

    /**
     * Acts only when the stored value equals DEFAULT, ignoring case; a null or any other value is
     * left as configured. For example, "0 0 6,18 * * ?" with sec 17 and min 42 becomes "17 42 6,18
     * * * ?". The result is written back with setString, so later reads of the key return the
     * concrete expression rather than DEFAULT.
     */
    private void fuzzDefaultSchedule(String configKey, String defaultSchedule) {
        final String expr = getConfigManager().getString(configKey);
        if (expr != null && expr.equalsIgnoreCase("DEFAULT")) {
            // Randomise the seconds and minutes of the default schedule so that
            // not all sites run these tasks at the same time.
            String[] parts = defaultSchedule.split(" ");
            // If the default does not split into six fields, nothing is written and the key keeps
            // DEFAULT.
            if (parts.length == 6) {
                // nextInt(60) yields 0 to 59, which is valid for both the seconds and minutes
                // fields.
                int sec = random.nextInt(60);
                parts[0] = String.valueOf(sec);

                int min = random.nextInt(60);
                parts[1] = String.valueOf(min);

                String expr2 = String.join(" ", parts);

                getConfigManager().setString(configKey, expr2);
            }
        }
    }

    /**
     * Initialize or add the tasks for notifications about low toner levels.
     * 
     * @param settings
     *            The settings (may be {@code null})
     */
    private void initLowTonerNotifications(@Nullable LowTonerNotificationSettings settings) {
        logger.debug("initLowTonerNotifications, settings: {}", settings);
        // Missing, disabled or IMMEDIATE settings leave nothing scheduled; immediate alerts are
        // raised per toner update by TonerLevelUpdatedEventHandler instead.
        if (settings == null || !settings.isEnabled()
                || LowTonerNotificationFrequency.IMMEDIATE == settings.getFrequency()) {
            return;
        }
        logger.debug("Adding printer toner check task");
        // The check job's cron expression comes from the repository's schedule key and goes
        // through the same addTask path as the standard lists.
        addTask(getPrinterTonerCheckTask(), NotificationSettingsRepository.NOTIFY_TONER_LEVEL_SCHEDULE);
    }

    /**
     * Finds the low toner notification settings in a new transaction.
     * 
     * @return The low toner notification settings or {@code null} if not
     *         configured
     */
    @Nullable
    private LowTonerNotificationSettings findLowTonerSettingsInTxn() {
        // The lookup runs inside its own new transaction; a null result passes through the cast
        // and is handled by initLowTonerNotifications.
        return (LowTonerNotificationSettings) transactionHelper.runInNewTransaction(
                (TransactionHelper.InTxnRunnable) () -> notificationSettingsRepository.findLowTonerSettings());
    }

    private void removeLowTonerNotifications() {
        // Quartz deleteJob also removes the job's triggers. A scheduler failure is only logged, so
        // the caller still goes on to re-add the job.
        JobKey key = printerTonerCheckTask.getKey();
        try {
            if (getScheduler().checkExists(key)) {
                getScheduler().deleteJob(key);
            }
        } catch (SchedulerException e) {
            logger.error("Could not remove low toner notification job with key {}", key, e);
        }
    }

    /**
     * Subscribe to modifications to the settings, restarting the low toner
     * notifications.
     * 
     * @param event
     *            The event
     */
    @Subscribe
    public void restartLowTonerNotifications(NotificationSettingsUpdated event) {
        // Events carrying other settings types are ignored. The old job is removed first because
        // scheduleJob fails when a job with the same key already exists; if the new settings are
        // disabled or IMMEDIATE, the removal alone stops the checks.
        if (event.getSettings() instanceof LowTonerNotificationSettings) {
            removeLowTonerNotifications();
            initLowTonerNotifications((LowTonerNotificationSettings) event.getSettings());
        }
    }

    private void reportCronParseError(@Nullable String expression, String configKey) {
        // Only need to display this error on the master node. Doesn't make
        // sense do it on every client node as well. If a bad cron string gets
        // entered this message will be shown for every schedule task.
        if (ServerConfig.getInstance().getServerType().isPrimary()) {
            // The message key is logged with the expression and the config key as arguments so the
            // admin can see which schedule failed.
            applicationLogManager.log(getClass(), ApplicationLogLevelEnum.ERROR,
                    "TaskSchedulerImpl.unable-to-parse-cron-expression", expression, configKey);
        }
    }

    private void addTasks(@Nullable List<JobDetail> tasks, String configKey) {
        // A null list is logged and skipped, while an empty list simply schedules nothing.
        if (tasks == null) {
            logger.debug("No tasks to add for:{}", configKey);
            return;
        }

        for (JobDetail jd : tasks) {
            addTask(jd, configKey);
        }
    }

    private void addTask(JobDetail jobDetails, String configKey) {
        // Declared outside the try so the catch block can report them; either may still be null if
        // the failure came before it was set.
        String jobName = null;
        String expression = null;
        try {
            jobName = jobDetails.getKey().getName();

            expression = getConfigManager().getString(configKey);

            logger.debug("Schedule: {} Cron schedule ({}): {}", jobName, configKey, expression);

            // The trigger is named configKey + "." + jobName, for example "schedule.daily.myJob",
            // in the default group. The same job under two keys would therefore get two distinct
            // trigger names.
            CronTrigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(configKey + "." + jobName, Scheduler.DEFAULT_GROUP)
                    .withSchedule(CronScheduleBuilder.cronSchedule(expression)).build();

            getScheduler().scheduleJob(jobDetails, trigger);
        } catch (Exception e) {
            // Every exception in the try, whether from a missing or invalid cron expression or
            // from scheduleJob, goes through the cron-parse error report. One failing job does not
            // stop the rest of the list.
            reportCronParseError(expression, configKey);

            logger.error("Unable to schedule job: {} for: {}. Cron: {}. Error: {}", jobName, configKey, expression,
                    e.getMessage(), e);
        }
    }

    /**
     * Plain injection accessors; every list and collaborator must be set before
     * setupStandardTasks, and a list left null is skipped by addTasks.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public void setConfigManager(ConfigManager manager) {
        this.configManager = manager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public List<JobDetail> getDailyTasks() {
        return dailyTasks;
    }

    public void setDailyTasks(List<JobDetail> dailyTasks) {
        this.dailyTasks = dailyTasks;
    }

    public List<JobDetail> getHourlyTasks() {
        return hourlyTasks;
    }

    public void setHourlyTasks(List<JobDetail> hourlyTasks) {
        this.hourlyTasks = hourlyTasks;
    }

    public List<JobDetail> getMonthlyTasks() {
        return monthlyTasks;
    }

    public void setMonthlyTasks(List<JobDetail> monthlyTasks) {
        this.monthlyTasks = monthlyTasks;
    }

    public List<JobDetail> getWeeklyTasks() {
        return weeklyTasks;
    }

    public void setWeeklyTasks(List<JobDetail> weeklyTasks) {
        this.weeklyTasks = weeklyTasks;
    }

    public List<JobDetail> getDailyMaintenanceTasksIncludingReports() {
        return dailyMaintenanceTasksIncludingReports;
    }

    public void setDailyMaintenanceTasksIncludingReports(List<JobDetail> dailyMaintenanceTasksIncludingReports) {
        this.dailyMaintenanceTasksIncludingReports = dailyMaintenanceTasksIncludingReports;
    }

    public List<JobDetail> getDailyMaintenanceTasksExcludingReports() {
        return dailyMaintenanceTasksExcludingReports;
    }

    public void setDailyMaintenanceTasksExcludingReports(List<JobDetail> dailyMaintenanceTasksExcludingReports) {
        this.dailyMaintenanceTasksExcludingReports = dailyMaintenanceTasksExcludingReports;
    }

    public List<JobDetail> getGrowsTasks() {
        return growsTasks;
    }

    public void setGrowsTasks(List<JobDetail> growsTasks) {
        this.growsTasks = growsTasks;
    }

    public List<JobDetail> getScheduledReportTasks() {
        return scheduledReportTasks;
    }

    public void setScheduledReportTasks(List<JobDetail> scheduledReportTasks) {
        this.scheduledReportTasks = scheduledReportTasks;
    }

    public JobDetail getPrinterTonerCheckTask() {
        return printerTonerCheckTask;
    }

    public void setPrinterTonerCheckTask(JobDetail printerTonerCheckTask) {
        this.printerTonerCheckTask = printerTonerCheckTask;
    }

    /**
     * The collaborators set here are read directly as fields by setupStandardTasks, destroy and
     * the toner and error-report methods.
     */
    public void setNotificationSettingsRepository(NotificationSettingsRepository notificationSettingsRepository) {
        this.notificationSettingsRepository = notificationSettingsRepository;
    }

    public void setTransactionHelper(TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }
}
