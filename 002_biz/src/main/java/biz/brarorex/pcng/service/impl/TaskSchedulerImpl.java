/*
 * Schedules Quartz cron jobs from JobDetail lists injected through setters, and reads each group's
 * cron expression from a config key. setupStandardTasks must run after all setters. It adds the
 * fixed groups and picks one of two maintenance lists. It rewrites a DEFAULT grows schedule to a
 * random second and minute, and adds the toner check according to the stored settings. On non-site
 * servers it also adds the subscriptions jobs and installs an observer that reschedules them.
 * After registering on the event bus, it re-creates the toner check whenever low toner settings
 * change. A job that fails to schedule is logged and reported but does not stop the others.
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
import biz.brarorex.pcng.service.subscriptions.SubscriptionsConfig;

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
   * Used only to pick the second and minute in fuzzDefaultSchedule.
   */
  private final Random random = new Random();

  private ConfigManager configManager;
  private NotificationSettingsRepository notificationSettingsRepository;

  private Scheduler scheduler;

  /**
   * Any of these lists may be left null; addTasks then logs and skips that group.
   */
  private List<JobDetail> hourlyTasks;
  private List<JobDetail> dailyTasks;

  private List<JobDetail> weeklyTasks;
  private List<JobDetail> monthlyTasks;

  // Daily maintenance tasks.
  // -- Only one of these two lists is scheduled.
  // If a report is set on the schedule.daily-maintenence-reports cron 
  // then that will run on its own, otherwise it will be part of
  // the dailyMaintenanceTasksIncludingReports.
  private List<JobDetail> dailyMaintenanceTasksIncludingReports;
  private List<JobDetail> dailyMaintenanceTasksExcludingReports;

  private List<JobDetail> growsTasks;
  private List<JobDetail> scheduledReportTasks;

  private List<JobDetail> subscriptionsTasks;

  /**
   * Its key is how removeLowTonerNotifications finds the scheduled check, so it must be set before
   * any settings-change event arrives.
   */
  private JobDetail printerTonerCheckTask;
  private TransactionHelper transactionHelper;

  private EventBus eventBus;
  private ApplicationLogManager applicationLogManager;

  private SubscriptionsConfig subscriptionsConfig;

  @Override
  public void setupStandardTasks() {
    logger.debug("Setting up scheduler tasks.");

    logger.debug("Adding hourly tasks");
    addTasks(getHourlyTasks(), "schedule.hourly");
    
    logger.debug("Adding daily tasks");
    addTasks(getDailyTasks(), "schedule.daily");
    
    logger.debug("Adding weekly tasks");
    addTasks(getWeeklyTasks(), "schedule.weekly");
    
    logger.debug("Adding monthly tasks");
    addTasks(getMonthlyTasks(), "schedule.monthly");

    // A missing key yields the empty default, which counts as blank and takes the
    // including-reports branch.
    String reportSchedule = getConfigManager().getStringWithDefault("schedule.daily-maintenence-reports", "");
    if (StringUtils.isBlank(reportSchedule)) {
    	logger.debug("Adding maintenance tasks (including reports)");
    	addTasks(getDailyMaintenanceTasksIncludingReports(), "schedule.daily-maintenence");
    } else {
    	logger.debug("Adding maintenance tasks (without reports)");
    	addTasks(getDailyMaintenanceTasksExcludingReports(), "schedule.daily-maintenence");
     	logger.debug("Adding scheduled report tasks");
    	addTasks(getScheduledReportTasks(), "schedule.daily-maintenence-reports");
    }
  	
    // Replace the default of "0 0 6,18 * * ?" with something fuzzed to the second and minute.
    logger.debug("Adding grows tasks");
    // This must run before addTasks, because addTask reads the cron from config and so picks up
    // the rewritten expression.
    fuzzDefaultSchedule("schedule.grows", "0 0 6,18 * * ?");
    addTasks(getGrowsTasks(), "schedule.grows");

    // The settings are read in a new transaction, and a null result means no toner job is added.
    initLowTonerNotifications(findLowTonerSettingsInTxn());

    // subscriptions
    if (ServerConfig.getInstance().getServerType().isSite()) {
      logger.debug("Not adding subscriptions tasks or config observer as this is a site server.");
    } else {
      logger.debug("Adding subscriptions tasks");
      initialiseSubscriptionsTasks();

      logger.debug("Setting subscriptions config observer");
      initialiseSubscriptionsConfigObserver();
    }

    // Only after this call do NotificationSettingsUpdated events reach
    // restartLowTonerNotifications; destroy removes the registration.
    eventBus.register(this);
  }

  @Override
  public void destroy() {
    eventBus.unregister(this);
  }

  /**
   * Looks for 'DEFAULT' in the value for the configKey and 
   * replaces the cron expression portion with fuzzed parts -
   * Just needs the first two pieces to fill out to second and minute.
   */
  private void fuzzDefaultSchedule(String configKey, String defaultSchedule) {
    String expr = getConfigManager().getString(configKey);

    // Only the literal DEFAULT, in any case, is replaced; null or a custom cron is left as it is.
    if (expr != null && expr.equalsIgnoreCase("DEFAULT")) {
      String[] parts = defaultSchedule.split(" ");
      // A default that is not in six-field form is skipped, and the config keeps DEFAULT.
      if (parts.length == 6) {
        
        // nextInt(60) gives 0 to 59, which fits both the second and the minute fields.
        int sec = random.nextInt(60);
        parts[0] = String.valueOf(sec);

        int min = random.nextInt(60);
        parts[1] = String.valueOf(min);

        // For example, sec 17 and min 42 turn "0 0 6,18 * * ?" into "17 42 6,18 * * ?", which is
        // written back under the same key.
        String expr2 = String.join(" ", parts);
        getConfigManager().setString(configKey, expr2);
      }
    }
  }
  
  private void initLowTonerNotifications(@Nullable LowTonerNotificationSettings settings) {
    logger.debug("initLowTonerNotifications, settings: {}", settings);

    // An IMMEDIATE frequency gets no periodic job here; the same applies to disabled or missing
    // settings.
    if (settings != null && settings.isEnabled() && LowTonerNotificationFrequency.IMMEDIATE != settings.getFrequency()) {

      logger.debug("Adding printer toner check task");
      // The cron comes from the config key named by the repository constant, not from the standard
      // schedule keys.
      addTask(getPrinterTonerCheckTask(), NotificationSettingsRepository.NOTIFY_TONER_LEVEL_SCHEDULE);
    }
  }

  @Nullable
  private LowTonerNotificationSettings findLowTonerSettingsInTxn() {
    return transactionHelper.runInNewTransaction(() -> notificationSettingsRepository.findLowTonerSettings());
  }

  private void removeLowTonerNotifications() {
    // Quartz deleteJob also removes the job's triggers, so the old schedule is fully cleared.
    JobKey key = printerTonerCheckTask.getKey();
    try {
      if (getScheduler().checkExists(key)) {
        getScheduler().deleteJob(key);
      }
    } catch (SchedulerException e) {
      // The failure is only logged, so the restart still re-adds the job. If the old job remains,
      // Quartz rejects the duplicate and addTask logs that error.
      logger.error("Could not remove low toner notification job with key {}", key, e);
    }
  }

  @Subscribe
  public void restartLowTonerNotifications(NotificationSettingsUpdated event) {
    // Events for other settings types are ignored.
    if (event.getSettings() instanceof LowTonerNotificationSettings) {
      // The job is removed first so that re-adding it under the same key does not clash with the
      // existing one.
      removeLowTonerNotifications();
      initLowTonerNotifications((LowTonerNotificationSettings) event.getSettings());
    }
  }

  private void reportCronParseError(@Nullable String expression, String configKey) {
    // only publish message on the core server
    if (ServerConfig.getInstance().getServerType().isPrimary()) {
      // The message key is filled in with the expression and the config key; the expression is
      // null if the failure came before the config was read.
      applicationLogManager
          .log(getClass(),
                  ApplicationLogLevelEnum.ERROR,
                  "TaskSchedulerImpl.unable-to-parse-cron-expression",
                  new String[] { expression, configKey });
    }
  }

  private void initialiseSubscriptionsTasks() {
    String cronExpression = getConfigManager().getString("schedule.subscriptions");
    // If the value is blank or DEFAULT, the jobs use the schedule.daily cron. For example,
    // "DEFAULT" here makes them run with the daily tasks.
    if (!StringUtils.isBlank(cronExpression) && !cronExpression.equalsIgnoreCase("DEFAULT")) {
      addTasks(getSubscriptionsTasks(), "schedule.subscriptions");
    } else {
      addTasks(getSubscriptionsTasks(), "schedule.daily");
    }
  }

  private void initialiseSubscriptionsConfigObserver() {
    // The observer rebuilds the jobs from config each time the sync schedule changes: old jobs
    // out, then new ones in.
    subscriptionsConfig.setSubscriptionsSyncScheduleObserver(() -> {
      removeSubscriptionTasks();
      initialiseSubscriptionsTasks();
    });
  }

  private void removeSubscriptionTasks() {
    // A thrown exception ends the forEach at the first failure; jobs already deleted stay deleted,
    // and the caller skips initialiseSubscriptionsTasks.
    getSubscriptionsTasks().forEach(task -> {
      try {
        if (getScheduler().checkExists(task.getKey())) {
          logger.debug("Removing job {}", task.getKey());
          getScheduler().deleteJob(task.getKey());
        }
      } catch (SchedulerException e) {
        logger.error("Could not remove schedule.subscriptions job with key {}", task.getKey(), e);
        // propagate it so that we don't schedule new tasks if we don't remove old ones.
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * A null list means the group has nothing to schedule.
   */
  private void addTasks(@Nullable List<JobDetail> tasks, String configKey) {
    if (tasks == null) {
      logger.debug("No tasks to add for:{}", configKey);
      return;
    }

    for (JobDetail jd : tasks) {
      addTask(jd, configKey);
    }
  }

  /**
   * Each job gets its own trigger named configKey.jobName in group DEFAULT, for example
   * schedule.hourly.<job name>, so one cron key can drive many jobs without trigger names
   * clashing.
   */
  private void addTask(JobDetail jobDetails, String configKey) {
    String jobName = null;
    String expression = null;
    try {
      jobName = jobDetails.getKey().getName();
      expression = getConfigManager().getString(configKey);
      logger.debug("Schedule: {} Cron schedule ({}): {}", jobName, configKey, expression);

      // cronSchedule throws on a null or unparseable expression, and the catch below handles it.
      CronTrigger trigger = TriggerBuilder.newTrigger()
          .withIdentity(configKey + "." + jobName, "DEFAULT")
          .withSchedule(CronScheduleBuilder.cronSchedule(expression))
          .build();

      getScheduler().scheduleJob(jobDetails, trigger);
    } catch (Exception e) {
      reportCronParseError(expression, configKey);
      logger.error("Unable to schedule job: {} for: {}. Cron: {}. Error: {}",
              jobName, configKey, expression, e.getMessage(), e);
    }
  }

  public ConfigManager getConfigManager() {
    return configManager;
  }

  /**
   * All setters are injection points and have to be called before setupStandardTasks.
   */
  public void setConfigManager(ConfigManager manager) {
    configManager = manager;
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

	/**
	 * These two lists feed the branch in setupStandardTasks, and only one of them is scheduled.
	 */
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

  public List<JobDetail> getSubscriptionsTasks() {
    return subscriptionsTasks;
  }

  public void setSubscriptionsTasks(List<JobDetail> subscriptionsTasks) {
    this.subscriptionsTasks = subscriptionsTasks;
  }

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

  /**
   * This is only used on non-site servers, where setupStandardTasks installs the schedule observer
   * on it.
   */
  public void setSubscriptionsConfig(SubscriptionsConfig subscriptionsConfig) {
    this.subscriptionsConfig = subscriptionsConfig;
  }
}
