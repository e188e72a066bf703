/*
 * Starts up and maintains the server's system-wide state: at startup it builds the log4j
 * configuration, sets up licensing, server identifiers and API keys, and starts background
 * services, and later it serves the daily maintenance run and the database backups.
 * systemInitialization does its synchronous work in one transaction and hands slower work to
 * daemon threads, most of which block until the server has finished starting. Many steps run only
 * on a master server, and others use the server type to decide where their settings come from.
 * State is shared mainly through ConfigManager keys, which several steps both read and write, and
 * through config observers that rebuild logging when the debug flag or a log-size key changes.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.AccountSyncIntervalEnum;
import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.EmailVerificationStatus;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.notification.NotificationSubscription;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.persistence.tools.DBDataDeleter;
import biz.brarorex.pcng.persistence.tools.DBExport;
import biz.brarorex.pcng.persistence.tools.DBMaintenance;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.reports.ReportSchedulePeriodData;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.GoogleCloudPrintManager;
import biz.brarorex.pcng.service.InternalAPIKey;
import biz.brarorex.pcng.service.JarrahApiKey;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.service.SystemStateSerializer;
import biz.brarorex.pcng.service.UserDataHistory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.dataexport.DataExportEvents;
import biz.brarorex.pcng.service.diagnostics.JavaDiagnostics;
import biz.brarorex.pcng.service.usertoken.UserTokenSecretKey;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.NullMessageReceiver;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.web.util.CustomContentProxy;
import biz.brarorex.pcng.webservices.binrpc.BinaryRPCServer;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Connection;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.util.DeprecationWarning;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Spring registers this bean under the name systemManager. As ApplicationContextAware it receives
 * the context, which startBinaryRPCServer later hands to the RPC server. Every collaborator is
 * final and set by the constructor, apart from clock and applicationContext.
 */
@Service("systemManager")
public class SystemManagerImpl implements SystemManager, ApplicationContextAware {

  private static final Logger logger = LoggerFactory.getLogger(SystemManagerImpl.class);

  /**
   * This constant is used in two places with different meanings.
   * doScheduledDatabaseBackupIfEnabled divides the days to keep by it to get a minimum backup
   * count (30 days gives 4 files). startOptimizeInternalDBIfRequired treats days 1 to 7 of the
   * month as the window for optimization.
   */
  private static final int BACKUP_INTERVAL = 7;

  /**
   * Default for system.save-state.interval-seconds. The state-save thread sleeps this many seconds
   * between saves, and a value of zero or less turns off both restore and save.
   */
  private static final int SAVE_STATE_DEFAULT_INTERVAL_SECONDS = 6;

  /**
   * Build thresholds for performPostStartupDataUpgrades. A fix-up runs when the stored build
   * number is below its threshold, so a database last run on build 33,800 gets only the
   * deleted-printer fix, while one on build 33,000 gets both.
   */
  private static final int BUILD_FIX_SITE_SERVER_USER_ATTRIBUTES = 33_771;

  private static final int BUILD_FIX_DELETED_PRINTERS = 33_829;

  /**
   * Number of characters in the generated health API key. RandomStringUtils limits them to letters
   * and digits.
   */
  private static final int HEALTH_API_KEY_LENGTH = 32;

  private final ServerConfig serverConfig;

  private final TransactionHelper transactionHelper;

  private final DataSource dataSource;

  private final AccountManager accountManager;

  private final AccountSyncOperations accountSyncOperations;

  private final AdminNotificationManager adminNotificationManager;

  private final ArchiveManager archiveManager;

  private final BackgroundTaskManager backgroundTaskManager;

  private final ConfigManager configManager;

  private final EmailPrintingManager emailPrintingManager;

  private final ExtAccountManager extAccountManager;

  private final ExtDeviceManager extDeviceManager;

  private final GoogleCloudPrintManager googleCloudPrintManager;

  private final LicenseManager licenseManager;

  private final NotificationManager notificationManager;

  private final PrinterManager printerManager;

  private final ReportManager reportManager;

  private final SpooledJobManager spooledJobManager;

  private final SynchronisationManager synchronisationManager;

  private final UserManager userManager;

  private final SupportInfo supportInfo;

  private final SystemStateSerializer systemStateSerializer;

  private final ServerManager serverManager;

  private final ServerStateManager serverStateManager;

  private final SystemDefaultLocaleManager systemDefaultLocaleManager;

  private final AnalyticsConfigurationService analyticsConfigurationService;

  private final ScanActionManager scanActionManager;

  private final NotificationSettingsRepository notificationSettingsRepository;

  private final JavaDiagnostics javaDiagnostics;

  private final ApplicationLogManager applicationLogManager;

  private final ApplicationEventPublisher applicationEventPublisher;

  private final JarrahApiKey jarrahApiKey;

  private final InternalAPIKey internalApiKey;

  private final UserTokenSecretKey userTokenSecretKey;

  private final UserDataHistory userDataHistory;

  /**
   * Not final, so setClock can replace it. Only runScheduledReports reads it; every other date in
   * this class comes from new Date(), Calendar or System.currentTimeMillis().
   */
  private Clock clock;

  private ApplicationContext applicationContext;

  /**
   * Only stores the collaborators; no startup work runs here, because that waits for
   * systemInitialization. The clock starts as the system clock in the default zone.
   */
  @Autowired
  public SystemManagerImpl(
      ApplicationLogManager applicationLogManager,
      TransactionHelper transactionHelper,
      ServerConfig serverConfig,
      DataSource dataSource,
      AccountManager accountManager,
      AccountSyncOperations accountSyncOperations,
      AdminNotificationManager adminNotificationManager,
      ArchiveManager archiveManager,
      BackgroundTaskManager backgroundTaskManager,
      ConfigManager configManager,
      EmailPrintingManager emailPrintingManager,
      ExtAccountManager extAccountManager,
      ExtDeviceManager extDeviceManager,
      GoogleCloudPrintManager googleCloudPrintManager,
      LicenseManager licenseManager,
      NotificationManager notificationManager,
      PrinterManager printerManager,
      ReportManager reportManager,
      SpooledJobManager spooledJobManager,
      SupportInfo supportInfo,
      SynchronisationManager synchronisationManager,
      UserManager userManager,
      SystemStateSerializer systemStateSerializer,
      ServerManager serverManager,
      ServerStateManager serverStateManager,
      SystemDefaultLocaleManager systemDefaultLocaleManager,
      AnalyticsConfigurationService analyticsConfigurationService,
      ScanActionManager scanActionManager,
      NotificationSettingsRepository notificationSettingsRepository,
      JavaDiagnostics javaDiagnostics,
      ApplicationEventPublisher applicationEventPublisher,
      JarrahApiKey jarrahApiKey,
      InternalAPIKey internalApiKey,
      UserTokenSecretKey userTokenSecretKey,
      UserDataHistory userDataHistory) {
    this.supportInfo = supportInfo;
    this.applicationLogManager = applicationLogManager;
    this.serverConfig = serverConfig;
    this.transactionHelper = transactionHelper;
    this.dataSource = dataSource;
    this.accountManager = accountManager;
    this.accountSyncOperations = accountSyncOperations;
    this.adminNotificationManager = adminNotificationManager;
    this.archiveManager = archiveManager;
    this.backgroundTaskManager = backgroundTaskManager;
    this.configManager = configManager;
    this.emailPrintingManager = emailPrintingManager;
    this.extAccountManager = extAccountManager;
    this.extDeviceManager = extDeviceManager;
    this.googleCloudPrintManager = googleCloudPrintManager;
    this.licenseManager = licenseManager;
    this.notificationManager = notificationManager;
    this.printerManager = printerManager;
    this.reportManager = reportManager;
    this.spooledJobManager = spooledJobManager;
    this.synchronisationManager = synchronisationManager;
    this.userManager = userManager;
    this.systemStateSerializer = systemStateSerializer;
    this.serverManager = serverManager;
    this.serverStateManager = serverStateManager;
    this.systemDefaultLocaleManager = systemDefaultLocaleManager;
    this.analyticsConfigurationService = analyticsConfigurationService;
    this.scanActionManager = scanActionManager;
    this.notificationSettingsRepository = notificationSettingsRepository;
    this.applicationEventPublisher = applicationEventPublisher;
    this.clock = Clock.systemDefaultZone();
    this.javaDiagnostics = javaDiagnostics;
    this.jarrahApiKey = jarrahApiKey;
    this.internalApiKey = internalApiKey;
    this.userTokenSecretKey = userTokenSecretKey;
    this.userDataHistory = userDataHistory;
  }

  /**
   * Spring calls this after construction and injection. All synchronous startup steps share a
   * single transaction through the TransactionHelper. Work started on daemon threads runs outside
   * that transaction, which is why spoolManagerInitTasks and initChangePrintSettingsDefaults open
   * transactions of their own.
   */
  @Override
  @PostConstruct
  public void systemInitialization() {
    transactionHelper.runInTransaction(this::execSystemInitialization);
  }

  /**
   * Order matters here. Logging is rebuilt first, so later steps log through the configured log4j
   * setup. Licensing is initialised before logLicenseInfo reads the licence, and the API keys are
   * created last. Steps that need the server to be up (binary RPC, devices, state saving) start
   * threads that block on waitForServerToStart, so this method does not wait for them.
   */
  private void execSystemInitialization() {

    boolean isMaster = serverConfig.getServerType().isMaster();

    initializeServerLogging();

    setupLicenseInfo();

    systemDefaultLocaleManager.setupDefaultLocale(systemDefaultLocaleManager.getDefaultLocale());

    updateLastServerId();

    generateServerInstallId();

    setupIntegratedScanning();

    // Notification defaults and templates are created only after initial setup has been completed,
    // so a fresh install skips them. Only a master creates the template account and the template
    // scan action.
    if (configManager.getBoolean("system.setup-completed")) {
      notificationManager.setupNotificationDefaults();
      if (isMaster) {
        accountManager.createTemplateAccountIfRequired();
        scanActionManager.createTemplateScanActionIfRequired();
      }
    }

    setupCustomContentProxy();

    // Returns at once; the RPC server itself starts on a daemon thread after the web server is up.
    startBinaryRPCServer();

    setupExternalDevicesIfRequired();

    if (isMaster) {
      setupExternalAccountProviderIfRequired();
    }

    // Returns early on non-master servers. On a master it restores the saved state synchronously
    // here, before the periodic save thread starts.
    setupSystemStateSaveRestoreIfRequired();

    logServerConfigInfo();

    if (isMaster) {
      logLicenseInfo();
      // validateArchiveLocation runs inline on the startup thread; only the PDL lookup is moved
      // off it.
      if (archiveManager.isArchivingEnabled()) {
        archiveManager.validateArchiveLocation();
        // pre-cache supported PDLs in a daemon thread.
        Runnables.startInDaemonThread(
            "pre-fetch archive pdls", archiveManager::getPdlTypesCurrentlySupportedCached);
      }
      // Each task gets its own daemon thread, so startup does not wait for the spool services or
      // the printer count query. Each task opens its own transaction because this method's
      // transaction does not reach those threads.
      Runnables.startInDaemonThread("sm-delayed-init", this::spoolManagerInitTasks);
      Runnables.startInDaemonThread("init-chps-defaults", this::initChangePrintSettingsDefaults);
      analyticsConfigurationService.initialize(false);
    }

    // Runs on masters and other servers alike. Each fix-up decides for itself whether to act; for
    // example, updateUserAttributeModifiedTicks returns at once when the server is not a master.
    performPostStartupDataUpgrades();

    // The health key is generated only when its config value is empty. The other three keys are
    // delegated to their createOrLoad methods.
    generateInitialApiKeys();

    logger.debug("System initialization complete.");
  }

  /**
   * Runs on the sm-delayed-init daemon thread. The spooled job manager always starts; email
   * printing and cloud print start only when enabled. All three share one transaction, so an
   * exception from any of them ends the block and the completion message is not logged.
   */
  private void spoolManagerInitTasks() {
    logger.debug("Starting spool manager init tasks...");
    transactionHelper
        .runInTransaction(
            () -> {
              spooledJobManager.start();

              if (configManager.getBoolean("email-printing.enabled")) {
                emailPrintingManager.startService();
              }

              if (googleCloudPrintManager.getStatus().isEnabled()) {
                googleCloudPrintManager.start();
              }
            });
    logger.debug("Completed spool manager init tasks");
  }

  private void initChangePrintSettingsDefaults() {
    transactionHelper.runInTransaction(this::execChangePrintSettingsDefaults);
  }

  /**
   * Each of the four change-print-setting keys is read with the fallback string DEFAULT, so a key
   * that was never set, or that holds DEFAULT, counts as undecided. Undecided keys are replaced
   * with a real boolean, so later startups find a decision and leave the settings alone.
   */
  private void execChangePrintSettingsDefaults() {
    logger.debug("Starting change print settings defaults init task...");
    String CONFIG_DEFAULT = "DEFAULT";
    String configAccount =
        configManager.getString(
            "ext-device.change-print-job-settings.account.enabled", CONFIG_DEFAULT);
    String configCopies =
        configManager.getString(
            "ext-device.change-print-job-settings.copies.enabled", CONFIG_DEFAULT);
    String configDuplex =
        configManager.getString(
            "ext-device.change-print-job-settings.duplex.enabled", CONFIG_DEFAULT);
    String configGrayscale =
        configManager.getString(
            "ext-device.change-print-job-settings.grayscale.enabled", CONFIG_DEFAULT);

    // The printer count query runs only when at least one setting is still undecided.
    if (CONFIG_DEFAULT.equals(configAccount)
        || CONFIG_DEFAULT.equals(configCopies)
        || CONFIG_DEFAULT.equals(configDuplex)
        || CONFIG_DEFAULT.equals(configGrayscale)) {
      // Settings are enabled only when no non-template printer has advanced scripting turned on.
      // For example, with two scripted printers, enable is false and every undecided key is stored
      // as false; keys that already hold a decision keep their values.
      boolean enable = !(arePrintersAdvancedScripting());

      if (CONFIG_DEFAULT.equals(configAccount)) {
        logger.debug("{} 'account selection' change print setting.", enable ? "Enabling" : "Disabling");
        configManager.setBoolean("ext-device.change-print-job-settings.account.enabled", enable);
      }
      if (CONFIG_DEFAULT.equals(configCopies)) {
        logger.debug("{} 'copies' change print setting.", enable ? "Enabling" : "Disabling");
        configManager.setBoolean("ext-device.change-print-job-settings.copies.enabled", enable);
      }
      if (CONFIG_DEFAULT.equals(configDuplex)) {
        logger.debug("{} 'duplex' change print setting.", enable ? "Enabling" : "Disabling");
        configManager.setBoolean("ext-device.change-print-job-settings.duplex.enabled", enable);
      }
      if (CONFIG_DEFAULT.equals(configGrayscale)) {
        logger.debug("{} 'grayscale' change print setting.", enable ? "Enabling" : "Disabling");
        configManager.setBoolean("ext-device.change-print-job-settings.grayscale.enabled", enable);
      }
    }
    logger.debug("Completed change print settings defaults init task.");
  }

  /**
   * Counts non-template printers whose script.enabled attribute is true, and returns true for any
   * count above zero.
   */
  private boolean arePrintersAdvancedScripting() {
    PrinterFilter printerFilter = PrinterFilter.nonTemplatePrinters();
    printerFilter.setWithAttributeBool("script.enabled", true);

    return printerManager.countPrinters(printerFilter) > 0;
  }

  private void generateInitialApiKeys() {
    generateHealthApiKey();
    jarrahApiKey.createOrLoad();
    internalApiKey.createOrLoad();
    userTokenSecretKey.createOrLoad();
  }

  /**
   * Generates the key only when the stored value is null or empty, drawing characters from
   * SecureRandom. With start and end both 0, RandomStringUtils chooses its own character range,
   * and the letters and numbers flags keep only letters and digits.
   */
  private void generateHealthApiKey() {
    if (StringUtils.isEmpty(configManager.getString("health.api.key"))) {
      configManager.setString(
          "health.api.key",
          RandomStringUtils.random(HEALTH_API_KEY_LENGTH, 0, 0, true, true, null, new SecureRandom()));
    }
  }

  /**
   * Only writes configuration: the debug flag, the retained log size and the gcp trace flag. The
   * size goes to the debug key when debugMode is true and to the default key otherwise, so each
   * mode keeps its own size. For example, enabling debug with 200 leaves the non-debug size
   * untouched.
   */
  @Override
  public void configureServerLogging(boolean debugMode, int serverLogsToKeepMB, boolean enableGcpTrace) {
    configManager.setBoolean("system.enable-debug", debugMode);
    if (debugMode) {
      configManager.setInteger("system.log.keep-mb", serverLogsToKeepMB);
    } else {
      configManager.setInteger("system.log.default.keep-mb", serverLogsToKeepMB);
    }
    // No observer watches gcp.debug, so a change here takes effect the next time
    // setupServerLogging runs, such as when one of the three watched keys changes or on restart.
    configManager.setBoolean("gcp.debug", enableGcpTrace);
  }

  /**
   * Does nothing until setup has completed, and nothing while demo mode is on. A master runs the
   * full list in order; other servers only consider the Derby optimization. Some steps do not
   * catch their own exceptions, such as synchroniseAccounts and runScheduledReports. An exception
   * from one of them ends the run and skips every step after it.
   */
  @Override
  public void runDailyMaintenanceTasks() {
    if (!configManager.getBoolean("system.setup-completed")) {
      logger.debug("Skipping maintenance tasks as setup not yet complete.");
      return;
    }
    if (configManager.getBoolean("demo.enabled", false)) {
      logger.info("Demo mode enabled, don't run daily maintenance tasks.");
      return;
    }
    if (serverConfig.getServerType().isMaster()) {
      doNightlyDataExport();
      synchroniseAccounts();
      synchroniseUserGroups();
      runScheduledReports();
      checkLicenses();
      checkPrinterStatuses();
      updatePrinterTonerInformation();
      performPrintArchiveMaintenance();
      deleteUnusedPrinterGroupTask();
      deleteExpiredUnverifiedEmails();
      fetchUpdatedSupportInfo();
      performSyncPacketMaintenance();
      deleteOldAuditLogs();
      doScanRepositoryMaintenance();
      redactDocumentInformation();
      updateDatabaseSizeStatisticsWeekly();
    } else {
      // Non-master servers skip optimization on the first day of the week.
      // startOptimizeInternalDBIfRequired narrows it further, to a Derby database and the first
      // seven days of the month.
      if (!DateTimeUtils.isFirstDayOfWeek(new Date())) {
        startOptimizeInternalDBIfRequired();
      }
    }
    // Runs on every server type, after the branch above.
    fixDuplicateDatabaseData();
    javaDiagnostics.dumpDeadlockedThreads();
  }

  /**
   * Only a master with automatic backups enabled takes part. The sequence is backup, old-data
   * deletion, backup file cleanup, then an optional Derby optimization. An exception from
   * backupDatabase stops the whole sequence.
   */
  @Override
  public void doScheduledDatabaseBackupIfEnabled() {
    if (!serverConfig.getServerType().isMaster()) {
      return;
    }
    if (!configManager.getBoolean("backup.enable-automatic-backups")) {
      logger.debug("Automatic backups not enabled. Skipping backup");
      return;
    }
    TaskStatus taskStatus = new TaskStatus("automatic-backup", TaskStatus.getUniqueTaskID());

    // Old data is deleted only after the backup, so the rows removed here are still in the backup
    // just taken.
    backupDatabase(taskStatus);
    deleteOldData();

    // A negative value keeps backup files forever, and returning here also skips the optimization
    // step at the end of this method.
    int keepDays = configManager.getInteger("backup.days-to-keep");
    if (keepDays < 0) {
      logger.debug("keep for days set to forever");
      return;
    }

    logger.debug("cleaning up any old backup files");

    File backupDir = new File(serverConfig.getBackupDir());
    // Only files named export-*.zip in the backup directory are candidates, so other files there
    // are never deleted.
    FilenameFilter filter = (dir, name) -> name.startsWith("export-") && name.endsWith(".zip");

    // Worked example: keepDays 30 gives max(1, 30/7) = 4, so the four newest backups survive
    // regardless of age. keepDays 3 gives 3/7 = 0, which is raised to 1, so the newest backup is
    // always kept.
    int minBackupFilesToKeep = Math.max(1, keepDays / BACKUP_INTERVAL);
    Date oldestAllowedDate = DateTimeUtils.addDays(new Date(), -keepDays);

    // listFiles returns null when the directory does not exist or cannot be read. That case
    // becomes an ApplicationException, and the optimization step then does not run.
    File[] files =
        Optional.ofNullable(backupDir.listFiles(filter))
            .orElseThrow(
                () -> new ApplicationException("Failed to list files in directory: " + backupDir.getPath()));
    // Sorted newest first, so the protected minimum is the head of the array and only the tail is
    // considered for deletion.
    Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
    // A tail file is deleted only when it is older than keepDays. With keepDays 30 and ten files,
    // files five to ten are deleted only if they were last modified more than 30 days ago. A
    // failed delete is logged and the loop continues.
    if (files.length > minBackupFilesToKeep) {
      File[] deletableFiles = (File[]) ArrayUtils.subarray(files, minBackupFilesToKeep, files.length);

      for (File file : deletableFiles) {
        Date dateModified = new Date(file.lastModified());
        if (dateModified.before(oldestAllowedDate)) {
          logger.debug("Deleting old backup file: {}", file.getName());
          if (!file.delete()) {
            logger.error("Could not delete old backup file: {}", file.getName());
          }
        }
      }
    }

    // Reached only when keepDays is zero or positive.
    startOptimizeInternalDBIfRequired();
  }

  /**
   * Publishes the nightly export event through Spring, where listeners do the export work.
   * DataExportEventHandler.neverThrow wraps the publishing and is given this class's logger.
   */
  private void doNightlyDataExport() {
    DataExportEventHandler.neverThrow(
        () -> {
          logger.debug("Data export: called from SystemManagerImpl");
          applicationEventPublisher.publishEvent(DataExportEvents.NightlyExportEvent.using());
        },
        logger);
  }

  /**
   * Runs a backup straight away with a new task ID. It skips the master and enabled checks, and it
   * does none of the old-data deletion or file cleanup that the scheduled path does. The returned
   * file path is discarded.
   */
  @Override
  public void backupDatabaseNow() {
    TaskStatus taskStatus = new TaskStatus("automatic-backup", TaskStatus.getUniqueTaskID());
    backupDatabase(taskStatus);
  }

  /**
   * Registers the task status for tracking, exports the database into the backup directory over a
   * connection from the data source, records the run time, and logs the result to both the server
   * log and the application log. try-with-resources closes the connection.
   */
  @Override
  public String backupDatabase(TaskStatus taskStatus) {
    try (Connection conn = dataSource.getConnection()) {
      backgroundTaskManager.addTaskStatusToHolder(taskStatus);
      DBExport exporter = new DBExport(conn, taskStatus);
      String exportFile = exporter.exportDatabaseToDir(serverConfig.getBackupDir());
      // Stored only after a successful export, so a failed backup leaves the previous last-run
      // time in place.
      configManager.setLong("system.backup.last-run-time", System.currentTimeMillis());
      logger.info("Database successfully backed up to: {}", exportFile);
      applicationLogManager.logInfo(
          getClass(), "SystemManager.log-backup-success", new String[] {exportFile});
      return exportFile;
    } catch (Exception e) {
      logger.error("Error backing up database.", e);
      applicationLogManager.logError(
          getClass(), "SystemManager.log-backup-failed", new String[] {e.getMessage()});
      // Any failure is logged twice and rethrown wrapped, so callers such as
      // doScheduledDatabaseBackupIfEnabled stop at this point.
      throw new ApplicationException("Error backing up database. " + e.getMessage(), e);
    } finally {
      // Marks the task complete on success and on failure alike, so a tracked task never stays in
      // progress.
      taskStatus.setComplete(true);
    }
  }

  /**
   * A non-master takes its debug flag and log size from the server configuration and registers no
   * observers. A master reads them from config keys and then registers three observers. As a
   * result, changing the debug flag or either log size rebuilds logging without a restart.
   */
  private void initializeServerLogging() {

    if (!serverConfig.getServerType().isMaster()) {
      int logSize =
          serverConfig.isSlaveServerDebug()
              ? serverConfig.getSlaveServerDebugLogKeepSize()
              : serverConfig.getSlaveServerLogKeepSize();
      setupServerLogging(
          serverConfig.isSlaveServerDebug(), logSize, configManager.getBoolean("gcp.debug"));
      return;
    }

    boolean isDebugLogging = configManager.getBoolean("system.enable-debug");
    // first setup using the current debug config settings
    int logSize =
        isDebugLogging
            ? configManager.getInteger("system.log.keep-mb")
            : configManager.getInteger("system.log.default.keep-mb");
    // setupServerLogging rejects a size of zero or less. A zero value in the chosen key therefore
    // throws here, and the exception propagates out of systemInitialization.
    setupServerLogging(isDebugLogging, logSize, configManager.getBoolean("gcp.debug"));

    // now setup listeners to reset logging config for different states
    configManager.addConfigUpdateObserver(
        "system.enable-debug",
        (cm, key) -> {
          // Switching the debug flag picks the size key of the new mode. For example, turning
          // debug off with a default size of 50 rebuilds logging at 50MB, whatever the debug size
          // is.
          boolean debugEnabled = configManager.getBoolean("system.enable-debug");
          setupServerLogging(
              debugEnabled,
              debugEnabled
                  ? configManager.getInteger("system.log.keep-mb")
                  : configManager.getInteger("system.log.default.keep-mb"),
              configManager.getBoolean("gcp.debug"));
        },
        false);

    // A change to the non-debug size only matters while debug is off. In debug mode the active
    // size comes from the other key, so nothing is rebuilt.
    configManager.addConfigUpdateObserver(
        "system.log.default.keep-mb",
        (cm, key) -> {
          if (!configManager.getBoolean("system.enable-debug")) {
            setupServerLogging(
                false,
                configManager.getInteger("system.log.default.keep-mb"),
                configManager.getBoolean("gcp.debug"));
          }
        },
        false);

    // Mirrors the previous observer: a change to the debug size rebuilds logging only while debug
    // is on.
    configManager.addConfigUpdateObserver(
        "system.log.keep-mb",
        (cm, key) -> {
          if (configManager.getBoolean("system.enable-debug")) {
            setupServerLogging(
                true,
                configManager.getInteger("system.log.keep-mb"),
                configManager.getBoolean("gcp.debug"));
          }
        },
        false);
  }

  /**
   * Compares this server's UUID with the one stored at the last startup, and logs the old name,
   * IPs and time when it has changed. The stored values are overwritten on every start, so the
   * comparison always reflects the previous run.
   */
  private void updateLastServerId() {
    String lastId = configManager.getString("system.last-server.unique-id");
    // A blank stored ID means there is no earlier record, as on a first start, so nothing is
    // logged.
    if (!serverConfig.getServerUuid().equals(lastId) && StringUtils.isNotBlank(lastId)) {
      String lastName = configManager.getString("system.last-server.name");
      String lastIps = configManager.getString("system.last-server.ip-addresses");
      long lastTime = configManager.getLong("system.last-server.time");
      logger.info(
          "Detected change to server ID during startup. New Server ID: {}. "
              + "Last Server ID: {}. Last Server Name: {}. IPs: {}. Last Connected: {}.)",
          serverConfig.getServerUuid(),
          lastId,
          lastName,
          lastIps,
          new Date(lastTime));
    }
    configManager.setString("system.last-server.unique-id", serverConfig.getServerUuid());
    configManager.setString("system.last-server.name", NetworkUtils.getComputerName());
    configManager.setString(
        "system.last-server.ip-addresses", Joiner.on(",").join(NetworkUtils.getAllIpAddresses()));
    configManager.setLong("system.last-server.time", System.currentTimeMillis());
  }

  /**
   * A random UUID is written only when the key is blank, so the install ID stays the same across
   * restarts.
   */
  private void generateServerInstallId() {
    if (StringUtils.isBlank(configManager.getString("system.install-id"))) {
      configManager.setString("system.install-id", UUID.randomUUID().toString());
    }
  }

  /**
   * A ServiceException while reading the licence is logged and swallowed, so startup continues.
   * Other exceptions are not caught here.
   */
  private void logLicenseInfo() {
    try {
      LicenseManager.License license = licenseManager.getLicence();
      logger.info("********  License Details {} ********", license);
      logger.info("Support ID - {}", license.getSupportId(configManager.getInstallDate()));
      if (!license.getCustomerReferenceNo().isEmpty()) {
        logger.info("Customer Reference No - {}", license.getCustomerReferenceNo());
      }
    } catch (ServiceException ex) {
      logger.error("Unable to get license details", ex);
    }
  }

  /**
   * If we need to set defaults, upgrade data or run something else, because of a change in build
   * number, that is done here.
   */
  private void performPostStartupDataUpgrades() {
    // A build ID that is not an integer logs an error and returns, leaving the stored build number
    // untouched and running no fix-ups.
    int newBuildNo;
    try {
      newBuildNo = Integer.parseInt(ApplicationInfo.getInstance().getBuildID());
    } catch (Exception e) {
      logger.error("New build number not a number: {}", ApplicationInfo.getInstance().getBuildID());
      return;
    }

    int currentBuildNo = configManager.getInteger("system.current-build-no");
    // Any difference, including a downgrade, runs the threshold checks and then stores the new
    // number. Example: stored 33,800 and new 34,000 runs only unlinkGroupsFromDeletedPrinters,
    // because 33,800 is not below 33,771 but is below 33,829.
    if (newBuildNo != currentBuildNo) { // upgrade or downgrade
      logger.debug("Update build number to: {}", newBuildNo);
      //update the numbers to match the build numbers in which this functionality was added.
      if (currentBuildNo < BUILD_FIX_SITE_SERVER_USER_ATTRIBUTES) {
        updateUserAttributeModifiedTicks();
      }
      if (currentBuildNo < BUILD_FIX_DELETED_PRINTERS) {
        unlinkGroupsFromDeletedPrinters();
      }

      // If storing fails, the error is logged and the fix-ups run again on the next start, because
      // the stored number still differs.
      try {
        configManager.setInteger("system.current-build-no", newBuildNo);
      } catch (Exception e) {
        logger.error("Error updating build number to: {}", ApplicationInfo.getInstance().getBuildID(), e);
      }
    }
  }

  /**
   * Only logs; nothing is changed. The multi-account details are read only when debug logging is
   * on.
   */
  private void logServerConfigInfo() {

    // log multi-account config
    if (configManager.getBoolean("multi-personal-accounts.enable")) {
      logger.info("Server is configured to use multiple personal accounts.");
      if (logger.isDebugEnabled()) {
        logger.debug(
            "Multi-account config: {}",
            configManager.getLongString("multi-personal-accounts.definitions", ""));
        logger.debug(
            "Topup card payment account type: {}",
            configManager.getString("multi-personal-accounts.payment-topup-card-account-type"));
        logger.debug(
            "Payment gateway payment account type: {}",
            configManager.getString("multi-personal-accounts.payment-gateway-account-type"));
        logger.debug(
            "Other payment account type: {}",
            configManager.getString("multi-personal-accounts.cash-account-type"));
      }
    }

    // The statistics line is logged only when db-stats.last-updated is positive, which is the case
    // once updateDatabaseSizeStatisticsWeekly has stored values.
    long dbStatsUpdateTime = configManager.getLong("db-stats.last-updated");
    if (dbStatsUpdateTime > 0) {
      int userCount = configManager.getInteger("stats.user-count");
      int printLogs = configManager.getInteger("db-stats.print-log-count");
      int printLogsLastWeek = configManager.getInteger("db-stats.print-log-count.last-week");
      int txnLogs = configManager.getInteger("db-stats.account-trans-count");
      logger.info(
          "Database size statistics - "
              + "users: {}, print logs: {} (last week: {}), account transactions: {}, "
              + "updated: {}",
          userCount,
          printLogs,
          printLogsLastWeek,
          txnLogs,
          new Date(dbStatsUpdateTime));
    }
  }

  /**
   * Master only. When a provider class name is configured, every config entry under
   * ext.acct-prov.props. is passed to the provider with that prefix removed; for example,
   * ext.acct-prov.props.url becomes url. Any exception is written to the application log and the
   * server log and then swallowed, so startup goes on without the provider.
   */
  private void setupExternalAccountProviderIfRequired() {
    try {
      String providerClass = configManager.getString("ext.acct-prov.class-name");
      if (StringUtils.isNotBlank(providerClass)) {
        Properties p = configManager.getPropertiesWithPrefix("ext.acct-prov.props.");
        Properties provProps = new Properties();
        for (Object o : p.keySet()) {
          String prop = (String) o;
          String value = p.getProperty(prop);
          // Keys without the prefix are passed on unchanged.
          if (prop.startsWith("ext.acct-prov.props.")) {
            prop = prop.substring("ext.acct-prov.props.".length());
          }
          provProps.setProperty(prop, value);
        }
        extAccountManager.setProviderClassName(providerClass, provProps);
        applicationLogManager.logInfo(
            getClass(),
            "SystemManager.using-ext-acct-prov",
            new String[] {extAccountManager.safeGetProviderName()});
      }
    } catch (Exception e) {
      applicationLogManager.logInfo(
          getClass(), "SystemManager.unable-to-init-ext-acct-prov", new String[] {e.getMessage()});
      logger.error("Failed to initialize external account provider.", e);
    }
  }

  /**
   * Returns at once. The thread blocks until the server has started, then starts the binary RPC
   * server with the Spring context, which has already been set by then.
   */
  private void startBinaryRPCServer() {
    Runnables.startInDaemonThread(
        "bin-rpc-start-thread",
        () -> {
          logger.debug("Waiting for server to start to start binary RPC");
          serverConfig.waitForServerToStart();
          BinaryRPCServer.startServer(applicationContext);
        });
  }

  /**
   * Hands the state manager to CustomContentProxy through a static setter, so code there can reach
   * it without injection.
   */
  private void setupCustomContentProxy() {
    CustomContentProxy.setServerStateManager(serverStateManager);
  }

  /**
   * Same pattern as setupCustomContentProxy: ScanSettingsFactory receives the locale and config
   * managers through static setters.
   */
  private void setupIntegratedScanning() {
    ScanSettingsFactory.setSystemDefaultLocaleManager(systemDefaultLocaleManager);
    ScanSettingsFactory.setConfigManager(configManager);
  }

  /**
   * Nothing starts when device integration is disabled. Otherwise device initialisation waits for
   * server start on its own daemon thread, and every exception is logged there, so none reaches
   * the caller.
   */
  private void setupExternalDevicesIfRequired() {
    if (extDeviceManager.isExtDeviceIntegrationEnabled()) {
      Runnables.startInDaemonThread(
          "device-startup",
          () -> {
            serverConfig.waitForServerToStart();
            try {
              try {
                logger.debug("Initialising the external devices.");
                extDeviceManager.initialiseAll();
              } catch (Exception e) {
                logger.error("Error occurred setting up external devices. {}", e.getMessage(), e);
              }
            } catch (Exception e) {
              logger.error("Error occurred initialising device integration. {}", e.getMessage(), e);
            }
          });
    }
  }

  /**
   * With the default interval of 6 seconds, state is restored once here on the startup thread. A
   * daemon thread then waits for the server to start and saves state every 6 seconds for the life
   * of the process. When the serializer is null, nothing is restored or saved.
   */
  private void setupSystemStateSaveRestoreIfRequired() {
    if (!serverConfig.getServerType().isMaster()) {
      return;
    }
    int saveIntervalSeconds =
        configManager.getInteger(
            "system.save-state.interval-seconds", SAVE_STATE_DEFAULT_INTERVAL_SECONDS);
    if (saveIntervalSeconds > 0 && systemStateSerializer != null) {
      systemStateSerializer.restoreSystemState();
      Runnables.startInDaemonThread(
          "system-state-save-thread",
          () -> {
            serverConfig.waitForServerToStart();
            // The loop never ends. As a daemon thread it does not keep the JVM alive, and the
            // uninterruptible sleep means an interrupt does not stop it.
            while (true) {
              Uninterruptibles.sleepUninterruptibly(saveIntervalSeconds, TimeUnit.SECONDS);
              systemStateSerializer.saveSystemState();
            }
          });
    }
  }

  /**
   * Initialises licensing before logLicenseInfo and checkLicenses read licence data.
   */
  private void setupLicenseInfo() {
    licenseManager.initialiseLicensing();
  }

  /**
   * Rebuilds the log4j configuration from scratch. It reloads the base properties from the URL in
   * the log4j.configuration system property, overlays the SSL, debug and size settings, then
   * resets log4j and applies them. Because the base is reloaded each time, switching debug off
   * drops the DEBUG overrides instead of leaving them behind.
   */
  private void setupServerLogging(boolean isDebug, int serverLogKeepMB, boolean enableGcpTrace) {
    // A size of zero or less throws IllegalArgumentException before anything is changed.
    Preconditions.checkArgument(serverLogKeepMB > 0, "Server log size must be kept > 0");
    logger.debug(
        "Setting up debug mode: {}. Keep: {}MB of server logs", isDebug, serverLogKeepMB);

    // When the property is missing or the file cannot be read, the method logs an error and
    // returns, leaving the current log4j configuration in place.
    String log4jConfSystemProp = System.getProperty("log4j.configuration");
    if (log4jConfSystemProp == null) {
      logger.error("log4j.configuration system property is missing");
      return;
    }

    Properties props = new Properties();

    try (InputStream log4jConfInputStream = new URL(log4jConfSystemProp).openStream()) {
      props.load(log4jConfInputStream);
    } catch (IOException e) {
      logger.error("Cannot load logging configuration file.", e);
      return;
    }

    // Jetty SSL logging stays at INFO only while both protocol and cipher suites are
    // auto-selected; otherwise it is limited to ERROR.
    props.setProperty(
        "log4j.logger.org.eclipse.jetty.util.ssl",
        (serverConfig.getSSLConfig().isServerSslProtocolAutoSelected()
                && serverConfig.getSSLConfig().isServerSslCipherSuiteAutoSelected())
            ? "INFO"
            : "ERROR");

    // Debug mode raises the listed loggers to DEBUG and turns off immediate flushing for the file
    // appender. The gcp trace loggers are set only inside debug mode, so enableGcpTrace alone has
    // no effect.
    if (isDebug) {
      props.setProperty("log4j.logger.biz.papercut", "DEBUG");
      props.setProperty("log4j.logger.com.papercut", "DEBUG");
      props.setProperty(
          "log4j.logger.org.apache.directory.server.core.DefaultOperationManager", "DEBUG");
      props.setProperty("log4j.logger.waffle", "DEBUG");
      props.setProperty("log4j.logger.org.hibernate.jdbc.ConnectionManager", "DEBUG");
      props.setProperty("log4j.logger.org.hibernate.SQL", "DEBUG");
      props.setProperty("log4j.appender.file.immediateFlush", "false");
      if (enableGcpTrace) {
        props.setProperty("log4j.logger.biz.papercut.pcng.service.impl.GoogleCloudPrintManagerImpl", "TRACE");
        props.setProperty("log4j.logger.biz.papercut.pcng.service.impl.gcp", "TRACE");
      }
    }

    // Cap on the size of one log file: 50 * 1024 = 51,200KB.
    int MAX_SIZE_KB = 50 * 1024;

    int serverLogKeepKB = serverLogKeepMB * 1024;
    int logFiles = 10;
    // The kept total is split over ten files; for 100MB that is 102,400KB / 10 = 10,240KB per
    // file.
    int logFileSizeKB = serverLogKeepKB / logFiles;
    if (logFileSizeKB > MAX_SIZE_KB) {
      logFileSizeKB = MAX_SIZE_KB;
      // Above the cap, the file size is fixed and the file count grows instead, rounding up.
      // 1000MB is 1,024,000KB, giving 20 files of 51,200KB. 1001MB is 1,025,024KB, which leaves a
      // remainder of 1,024KB and so gives 21 files.
      logFiles = (serverLogKeepKB / MAX_SIZE_KB) + (((serverLogKeepKB % MAX_SIZE_KB) != 0) ? 1 : 0);
    }

    props.setProperty("log4j.appender.file.MaxFileSize", logFileSizeKB + "KB");
    props.setProperty("log4j.appender.file.MaxBackupIndex", String.valueOf(logFiles));

    // resetConfiguration discards all existing appenders and levels first, so configure applies
    // only the properties built here.
    LogManager.resetConfiguration();
    PropertyConfigurator.configure(props);

    // This must follow the reset and configure calls; done earlier, resetConfiguration would clear
    // this level again.
    if (!serverConfig.isRunningInDevelopmentEnvironment()) {
      LogManager.getLogger(DeprecationWarning.class).setLevel(Level.OFF);
    }

    logger.debug(
        "Debug mode is set to: {}. Keep: {}MB of server logs", isDebug, serverLogKeepMB);
  }

  /**
   * Runs only when the configured account sync interval equals the DAILY name. Exceptions from the
   * sync propagate to runDailyMaintenanceTasks.
   */
  private void synchroniseAccounts() {
    if (configManager.getString("account.sync.interval").equals(AccountSyncIntervalEnum.DAILY.getName())) {
      logger.info("Performing daily account sync");
      AccountSyncOperations.AccountSyncResponse response = accountSyncOperations.performScheduledAccountSync();
      logger.info(
          "Daily account sync complete. Added {} accounts, updated {} accounts.",
          response.getCreated(),
          response.getUpdated());
    }
  }

  /**
   * When automatic sync is on, the user flag chooses between a full user and group sync and a
   * groups-only sync. Either way the task status is registered for tracking and marked complete in
   * the finally block, even when the sync throws; the exception itself still propagates.
   */
  private void synchroniseUserGroups() {

    if (!configManager.getBoolean("schedule.auto-sync")) {
      logger.debug("Automatic user/group sync is disabled. Skipping sync.");
      return;
    }

    String taskID = TaskStatus.getUniqueTaskID();
    TaskStatus taskStatus = null;
    try {
      if (configManager.getBoolean("schedule.auto-sync.user")) {
        taskStatus = new TaskStatus("User/Group Sync", taskID);
        backgroundTaskManager.addTaskStatusToHolder(taskStatus);
        boolean updateUserDetails = configManager.getBoolean("user-source.update-user-details");
        synchronisationManager.syncUsersAndGroups(false, updateUserDetails, taskStatus);
      } else {
        taskStatus = new TaskStatus("Group Sync", taskID);
        backgroundTaskManager.addTaskStatusToHolder(taskStatus);
        synchronisationManager.syncAllGroups(taskStatus);
      }
    } finally {
      // taskStatus is null only if the TaskStatus constructor itself failed. The check keeps the
      // finally block from throwing a NullPointerException over the original error.
      if (taskStatus != null) {
        taskStatus.setComplete(true);
      }
    }
  }

  /**
   * Daily reports always run; each longer period runs only when today matches its configured day.
   * Example: with Monday as the weekly day, a Monday runs the weekly reports, and also the
   * fortnightly ones when isFortnightWeekOfYear is true that week. On any other day neither runs.
   * The central reports check runs last, every time.
   */
  private void runScheduledReports() {
    // now comes from the replaceable clock, so a clock set through setClock shifts every period
    // check below.
    Date now = Date.from(clock.instant());
    reportManager.runScheduledReports(ReportSchedulePeriod.DAILY);

    ReportSchedulePeriodData reportSchedulePeriodData = reportManager.createReportScheduleDailyPeriod();
    DayOfWeek dayOfWeek = reportSchedulePeriodData.getDayOfWeekForWeeklyScheduledReports();
    logger.debug("Configured day of week for weekly/fortnightly scheduled reports: {}", dayOfWeek);

    boolean isDayOfWeekForWeeklyScheduledReports = DateTimeUtils.getDayOfWeek(now) == dayOfWeek;
    if (isDayOfWeekForWeeklyScheduledReports) {
      reportManager.runScheduledReports(ReportSchedulePeriod.WEEKLY);
    }
    if (isDayOfWeekForWeeklyScheduledReports && DateTimeUtils.isFortnightWeekOfYear(now)) {
      reportManager.runScheduledReports(ReportSchedulePeriod.FORTNIGHTLY);
    }

    int dayOfMonth = reportSchedulePeriodData.getDayOfMonthForMonthlyScheduledReports();
    logger.debug("Configured day of month for monthly scheduled reports: {}", dayOfMonth);

    if (DateTimeUtils.getDayOfMonth(now) == dayOfMonth) {
      reportManager.runScheduledReports(ReportSchedulePeriod.MONTHLY);
    }

    Month startMonthOfQuarterlyReport = reportSchedulePeriodData.getStartMonthForQuarterlyScheduledReports();
    logger.debug(
        "Configured start of month for quarterly scheduled reports: {}", startMonthOfQuarterlyReport);

    if (DateTimeUtils.isFirstDayOfAnnualQuarter(DateTimeUtils.asLocalDate(now), startMonthOfQuarterlyReport)) {
      reportManager.runScheduledReports(ReportSchedulePeriod.QUARTERLY);
    }

    // Compared directly with today's day-of-year number, so yearly reports run on exactly one day.
    int dayOfYear = reportSchedulePeriodData.getNextDayOfYearForScheduledReports();
    logger.debug("Configured day of year for yearly scheduled reports: {}", dayOfYear);

    if (DateTimeUtils.getDayOfYear(now) == dayOfYear) {
      reportManager.runScheduledReports(ReportSchedulePeriod.YEARLY);
    }

    reportManager.doScheduledCentralReportsCheck();
  }

  /**
   * Sends any licence warning first, then reinitialises every external device once the device
   * grace period has expired.
   */
  private void checkLicenses() {
    sendLicenseWarningNotificationIfRequired();

    LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
    if (license.hasGracePeriodDevicesExpired()) {
      extDeviceManager.reinitialiseAll();
    }
  }

  /**
   * Requests a full sync packet on days whose day-of-year divides evenly by the configured period.
   * The default of 1 requests one every day; a period of 7 fires on days 7, 14, 21 and so on. Zero
   * or a negative value disables it.
   */
  private void performSyncPacketMaintenance() {
    Date now = new Date();
    int fullSyncDays =
        configManager.getIntegerWithDefault("system.site.create-full-sync-period-days", 1);
    if (fullSyncDays > 0 && DateTimeUtils.getDayOfYear(now) % fullSyncDays == 0) {
      serverManager.requestFullSyncPacket();
    }
  }

  /**
   * The default of -1, like any value of zero or less, disables deletion. Errors, including any
   * Throwable, are logged to both logs and never leave this method, so the remaining maintenance
   * steps still run.
   */
  private void deleteOldAuditLogs() {
    int auditLogDays = configManager.getInteger("logging.audit-logging-max-days", -1);
    if (auditLogDays <= 0) {
      logger.debug("Old audit log deletion not enabled.");
      return;
    }
    logger.info("Deleting audit logs older than (days): {}", auditLogDays);
    try (Connection conn = dataSource.getConnection()) {

      int deleted =
          new DBDataDeleter(conn, new NullMessageReceiver()).deleteOldAuditLogs(auditLogDays);

      if (deleted > 0) {
        applicationLogManager.logInfo(
            getClass(),
            "SystemManager.deleted-audit-logs",
            new String[] {
              Formatter.formatInteger(deleted, Locale.getDefault()),
              Formatter.formatInteger(auditLogDays, Locale.getDefault())
            });
      }
    } catch (Throwable e) {
      logger.error("Error occurred deleting old audit log data. {}", e.getMessage(), e);
      applicationLogManager.logError(
          getClass(), "SystemManager.delete-error", new String[] {e.getMessage()});
    }
  }

  /**
   * Only when the feature is enabled, redacts document details older than the configured number of
   * months, which defaults to 6.
   */
  private void redactDocumentInformation() {
    if (configManager.getBoolean("redact-document-information.enabled")) {
      userDataHistory.redactDocumentInformation(
          configManager.getInteger("redact-document-information.older-than-months", 6));
    }
  }

  /**
   * Spreads support info fetches out over time. On each call there is a one in four chance, when
   * nextInt(4) returns 0, of starting a thread. That thread then waits a random time below four
   * hours before fetching.
   */
  private void fetchUpdatedSupportInfo() {
    Random r = new Random();
    if (r.nextInt(4) == 0) {
      //run in roughly 25% of task calls
      Runnables.startInDaemonThread(
          "fetch-support-info",
          () -> {
            // The bound is 14,400,000 ms, which fits in an int. The same Random instance is shared
            // with the outer check.
            int sleepMillis = r.nextInt((int) TimeUnit.HOURS.toMillis(4));
            logger.debug(
                "Waiting for {} mins to fetch support info",
                TimeUnit.MILLISECONDS.toMinutes(sleepMillis));

            Uninterruptibles.sleepUninterruptibly(sleepMillis, TimeUnit.MILLISECONDS);

            supportInfo.fetchSupportInfo();
          });
    }
  }

  /**
   * Removes secondary email addresses that are still unverified and whose verification was sent
   * longer ago than the expiry. The expiry defaults to 24 hours and is raised to at least 1 hour.
   */
  private void deleteExpiredUnverifiedEmails() {

    int hoursToExpire = configManager.getInteger("email-verification.expiry-hours", 24);
    if (hoursToExpire < 1) {
      hoursToExpire = 1;
    }
    logger.debug("Deleting expired email verification emails. Older than: {} hours.", hoursToExpire);
    // The long literal keeps the multiplication in long arithmetic; 24 hours gives 86,400,000 ms.
    long expiryDurationMillis = hoursToExpire * 3_600_000L;

    UserEmailFilter filter =
        UserEmailFilter.verificationStatus(EmailVerificationStatus.NOT_VERIFIED)
            .verificationSentTimeBefore(new Date(System.currentTimeMillis() - expiryDurationMillis))
            .build();

    userManager.deleteSecondaryEmails(filter);
  }

  /**
   * Runs only when archiving is enabled. Any exception is logged, so the remaining maintenance
   * steps continue.
   */
  private void performPrintArchiveMaintenance() {
    try {
      if (archiveManager.isArchivingEnabled()) {
        archiveManager.deleteUneededArchiveFiles();
      }
    } catch (Exception e) {
      logger.error("Error occurred performing print archive maintenance. {}", e.getMessage(), e);
    }
  }

  /**
   * A group is deleted only when no device of any type is in it and no notification subscription
   * refers to it. The whole loop shares one try block, so an exception on one group stops the
   * check for every group after it.
   */
  private void deleteUnusedPrinterGroupTask() {
    try {
      List<PrinterGroup> printerGroups = printerManager.getAllPrinterGroups();
      logger.debug("Looking for unused printer groups to delete from {} groups", printerGroups.size());
      //check if any of them are not associated with printers and notifications
      for (PrinterGroup pg : printerGroups) {

        PrinterFilter filter = new PrinterFilter();
        filter.setPrinterGroup(pg.getGroupName());

        // DeviceType.any() makes printers and other devices count alike, so a group used only by a
        // device is kept.
        List<BasicPrinter> printersAndDevices =
            printerManager.findBasicDevicesOfType(DeviceType.any(), filter, null, true, 0, 0);
        if (printersAndDevices.isEmpty()) {
          logger.debug("Printer group '{}' is not associated with any printers/devices", pg.getDisplayName());
          if (!isPrinterGroupUsedForNotificationSubscription(pg)) {
            logger.debug("Printer group '{}' is not associated with any notifications", pg.getDisplayName());
            //ok it is not used. Delete it
            logger.info("Deleting unused printer group '{}'", pg.getDisplayName());
            printerManager.deletePrinterGroup(pg);
          }
        }
      }

    } catch (Exception e) {
      logger.error("Error occurred deleting unused printer groups {}", e.getMessage(), e);
    }
  }

  /**
   * The stream is already filtered on equality with printerGroup, so anyMatch returns true as soon
   * as one subscription references the group. All notification settings are loaded again for each
   * group checked.
   */
  private boolean isPrinterGroupUsedForNotificationSubscription(PrinterGroup printerGroup) {
    return notificationSubscriptionsForPrinterGroup(printerGroup)
        .anyMatch(
            notificationSubscription -> notificationSubscription.getPrinterGroup().equals(printerGroup));
  }

  /**
   * Flattens the printer group subscriptions of every notification settings record and keeps those
   * whose group equals printerGroup. Calling equals on printerGroup, not on the subscription's
   * group, means a subscription with no group is simply left out.
   */
  private Stream<NotificationSubscription> notificationSubscriptionsForPrinterGroup(
      PrinterGroup printerGroup) {
    return notificationSettingsRepository
        .findAll()
        .stream()
        .flatMap(notificationSettings -> notificationSettings.getPrinterGroupSubscriptions().stream())
        .filter(
            notificationSubscription -> printerGroup.equals(notificationSubscription.getPrinterGroup()));
  }

  /**
   * SNMP counts as enabled when the key is absent. All non-template printers are loaded with their
   * toner.last-updated attribute and handed to listeners in one PrinterTonerUpdate event. No event
   * is published when the list is empty.
   */
  private void updatePrinterTonerInformation() {
    if (!configManager.getBoolean("printer.snmp.enabled", true)) {
      logger.debug("SNMP updated disabled globally.");
      return;
    }
    try {
      logger.debug("Updating toner information for all printers/devices.");
      PrinterFilter filter = new PrinterFilter();
      filter.setIncludeTemplate(false);

      List<BasicPrinterWithAttributes> printers =
          printerManager.findBasicPrintersWithAttributes(filter, "toner.last-updated");

      if (!printers.isEmpty()) {
        applicationEventPublisher.publishEvent(
            Events.PrinterTonerUpdate.onPrinters(printers, false));
      }

    } catch (Exception e) {
      logger.error("Error occurred processing overnight toner updates: {}", e.getMessage(), e);
    }
  }

  private void checkPrinterStatuses() {
    try {
      logger.debug("Check and invalidate old printer statuses.");
      PrinterFilter filter = new PrinterFilter();
      filter.setIncludeTemplate(false);

      List<Printer> printers = printerManager.findPrinters(filter, "", false, -1, -1);

      logger.debug("Checking status on {} printers.", printers.size());
      for (Printer printer : printers) {
        PrinterStatusEnum before = printer.getStatusWithoutUpdate();
        PrinterStatusEnum after = printer.getStatus();
        // A printer is saved only when its stored status differs from the status getStatus
        // reports, so unchanged printers cause no writes.
        if (before != after) {
          printerManager.savePrinter(printer);
        }
      }
      logger.debug("Completed printer status check.");
    } catch (Exception e) {
      logger.error("Error occurred processing printer status check: {}", e.getMessage(), e);
    }
  }

  /**
   * Runs on every server type. The DBMaintenance instance gets no message receiver. When
   * removeDuplicates reports that it fixed anything, a warning goes to the application log. Any
   * Throwable is logged and swallowed.
   */
  private void fixDuplicateDatabaseData() {
    try (Connection conn = dataSource.getConnection()) {

      DBMaintenance dbm = new DBMaintenance(conn, null);
      if (dbm.removeDuplicates()) {
        applicationLogManager.logRaw(
            "",
            ApplicationLogLevelEnum.WARNING,
            "Found and fixed some duplicate database records. Please consider sending "
                + "server.log and a database backup to support for further investigation.");
      }
    } catch (Throwable e) {
      logger.error("Error occurred checking for duplicate data. {}", e.getMessage(), e);
    }
  }

  /**
   * Master only. Sets modified_ticks to the current time on every user attribute flagged to
   * propagate, using a direct SQL update. A failure is logged and swallowed.
   * performPostStartupDataUpgrades still stores the new build number afterwards, so the update is
   * not retried.
   */
  private void updateUserAttributeModifiedTicks() {
    if (!serverConfig.getServerType().isMaster()) {
      return;
    }
    try (Connection conn = dataSource.getConnection()) {
      QueryRunner runner = new QueryRunner();
      long now = System.currentTimeMillis();
      String sql = "update tbl_user_attribute set modified_ticks  = ? where propagate = 'Y'";
      runner.update(conn, sql, now);
      logger.info("Updated modified_ticks to {})", now);

    } catch (Throwable e) {
      logger.error("Unable to update modified_ticks. Error: {}", e.getMessage(), e);
    }
  }

  /**
   * Removes every group link from deleted printers by retaining an empty group list. Printers are
   * fetched in pages of 100, starting from a deleted-printer count taken once up front; a count of
   * 250 reads offsets 0, 100 and 200.
   */
  private void unlinkGroupsFromDeletedPrinters() {
    logger.info("Unlinking groups from deleted printers");
    // now find any deleted printers left linked to groups
    PrinterFilter printerFilter = new PrinterFilter();
    printerFilter.setDeleted(true);
    int count = printerManager.countPrinters(printerFilter);
    int batchSize = 100;
    for (int i = 0; i < count; i += batchSize) {
      List<Printer> printers = printerManager.findPrinters(printerFilter, null, false, i, batchSize);
      for (Printer printer : printers) {
        printerManager.retainPrinterGroups(printer.getId(), new ArrayList<>());
      }
    }
  }

  /**
   * Runs only on the first day of the week, which makes the print log difference a weekly figure.
   * Example: a stored count of 10,000 and a new count of 12,500 store 2,500 as last week's print
   * logs.
   */
  private void updateDatabaseSizeStatisticsWeekly() {
    if (!DateTimeUtils.isFirstDayOfWeek(new Date())) {
      return;
    }

    try (Connection conn = dataSource.getConnection()) {

      logger.info("Updating database size statistics");
      int printLogs = DatabaseUtils.countRowsInTable(conn, "tbl_printer_usage_log");
      Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS); // let other stuff hog DB for
      // a second to stay responsive
      int txnLogs = DatabaseUtils.countRowsInTable(conn, "tbl_account_transaction");
      // Read before the new count overwrites it, because the weekly difference needs the old
      // value.
      long previousPrintLogs = configManager.getLong("db-stats.print-log-count");

      configManager.setLong("db-stats.print-log-count", printLogs);
      configManager.setLong("db-stats.account-trans-count", txnLogs);
      configManager.setLong("db-stats.last-updated", System.currentTimeMillis());

      long lastWeekPrintLogs = 0;
      // The difference is stored only when both counts are non-negative. Otherwise last week's
      // stored value is kept, and 0 is logged.
      if (previousPrintLogs >= 0 && printLogs >= 0) {
        lastWeekPrintLogs = printLogs - previousPrintLogs;
        configManager.setLong("db-stats.print-log-count.last-week", lastWeekPrintLogs);
      }
      int userCount = configManager.getInteger("stats.user-count");
      logger.info(
          "Database size statistics - Print logs: {} (Week: {}), Txn logs: {}{}",
          printLogs,
          lastWeekPrintLogs,
          txnLogs,
          userCount > 0 ? ", Users: " + userCount : "");
    } catch (Throwable e) {
      logger.error("Error occurred calculating db size stats.{} ", e.getMessage(), e);
    }
  }

  /**
   * Optimization applies only to a Derby database, and only on days 1 to 7 of the month according
   * to the default calendar.
   */
  private void startOptimizeInternalDBIfRequired() {
    if (!serverConfig.getDatabaseType().equals("Derby")) {
      return;
    }
    Calendar c = Calendar.getInstance();
    int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
    if (dayOfMonth > BACKUP_INTERVAL) {
      logger.debug("Not in first week of month, skipping internal DB optimization.");
      return;
    }
    //run in background thread and start after short delay
    Runnables.startInDaemonThread(
        "optimize-db",
        () -> {
          // The work runs on a new daemon thread after a 2 second pause, so the calling
          // maintenance or backup path returns without waiting; errors are only logged.
          Uninterruptibles.sleepUninterruptibly(2, TimeUnit.SECONDS);
          try (Connection conn = dataSource.getConnection()) {
            SchemaUtils.optimizeInternalDB(conn, null);
          } catch (Exception e) {
            logger.error("Error occurred optimizing internal database. {}", e.getMessage(), e);
          }
        });
  }

  /**
   * Each kind of log has its own retention in days, and zero or less skips that kind. Print logs
   * are skipped whenever the PRINT module is not licensed, because their days are forced to -1.
   * Deletion order is application logs, account transactions, then print logs, all on one
   * connection.
   */
  private void deleteOldData() {
    int txnLogDays = configManager.getInteger("delete.acct-txn-log.days");
    int appLogDays = configManager.getInteger("delete.app-log.days");
    int printLogDays =
        licenseManager.isModuleEnabled(ApplicationModuleEnum.PRINT)
            ? configManager.getInteger("delete.print-log.days")
            : -1;

    // Example: txn 0, app 90 and print -1 still proceeds, deleting only application logs older
    // than 90 days.
    if (txnLogDays <= 0 && appLogDays <= 0 && printLogDays <= 0) {
      logger.debug("Old data deletion not enabled.");
      return;
    }
    logger.info(
        "Deleting data older than (days): txnLogs={}, appLogs={}, printLogs={}",
        txnLogDays,
        appLogDays,
        printLogDays);
    // Any Throwable, including one partway through the sequence, is logged to both logs and not
    // rethrown. doScheduledDatabaseBackupIfEnabled therefore still goes on to clean up backup
    // files.
    try (Connection conn = dataSource.getConnection()) {

      MessageReceiver msgReceiver = new NullMessageReceiver();
      DBDataDeleter deleter = new DBDataDeleter(conn, msgReceiver);

      if (appLogDays > 0) {
        int deleted = deleter.deleteOldAppLogs(appLogDays);
        if (deleted > 0) {
          applicationLogManager.logInfo(
              getClass(),
              "SystemManager.deleted-app-logs",
              new String[] {
                Formatter.formatInteger(deleted, Locale.getDefault()),
                Formatter.formatInteger(appLogDays, Locale.getDefault())
              });
        }
      }

      if (txnLogDays > 0) {
        int deleted = deleter.deleteOldAccountTransactionLogs(txnLogDays);
        if (deleted > 0) {
          applicationLogManager.logInfo(
              getClass(),
              "SystemManager.deleted-acct-txn-logs",
              new String[] {
                Formatter.formatInteger(deleted, Locale.getDefault()),
                Formatter.formatInteger(txnLogDays, Locale.getDefault())
              });
        }
      }

      if (printLogDays > 0) {
        int deleted = deleter.deleteOldPrintUsageLogs(printLogDays);
        if (deleted > 0) {
          applicationLogManager.logInfo(
              getClass(),
              "SystemManager.deleted-print-logs",
              new String[] {
                Formatter.formatInteger(deleted, Locale.getDefault()),
                Formatter.formatInteger(printLogDays, Locale.getDefault())
              });
        }
      }
    } catch (Throwable e) {
      logger.error("Error occurred deleting old log data. {}", e.getMessage(), e);
      applicationLogManager.logError(
          getClass(), "SystemManager.delete-error", new String[] {e.getMessage()});
    }
  }

  /**
   * Device limits are checked before user limits, so each call sends at most one notification;
   * other statuses send nothing.
   */
  private void sendLicenseWarningNotificationIfRequired() {
    LicenseManager.License license = licenseManager.getLicence();
    LicenseManager.LicenseStatusEnum status = license.getStatus();

    if (status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED_GRACE_PERIOD
        || status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED) {
      adminNotificationManager.sendLicensedDevicesExceededNotification(
          license.getGracePeriodDevicesDaysRemaining());
    } else if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD
        || status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED) {
      adminNotificationManager.sendLicensedUsersExceededNotification(
          license.getNumberOfLicensedUsers(),
          license.getNumberOfUsersInDatabase(),
          license.getGracePeriodDaysRemaining());
    }
  }

  /**
   * Package-private; replaces the clock that runScheduledReports reads.
   */
  void setClock(Clock clock) {
    this.clock = clock;
  }

  /**
   * Both cleanups read their settings from configManager. There is no exception handling here, so
   * a failure propagates to runDailyMaintenanceTasks.
   */
  private void doScanRepositoryMaintenance() {
    ScanJobUtils.cleanupJobsBackup(configManager);
    ScanJobUtils.cleanupFailedJobs(configManager);
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }
}
