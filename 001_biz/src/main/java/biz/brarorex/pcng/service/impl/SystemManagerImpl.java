/*
 * Runs server start-up and scheduled upkeep as a Spring singleton. Once every singleton exists,
 * afterSingletonsInstantiated runs the start-up steps in one transaction: logging, licensing,
 * server identity, config defaults and keys. Slower work goes to daemon threads, most of which
 * wait for the server to finish starting first: the binary RPC server, devices, spooling, state
 * saving and property encryption. The daily maintenance, report and Grows entry points run only
 * after setup is complete and outside demo mode, and most of their steps run only on the primary
 * server. ConfigManager values are the state that start-up, the logging observers and the
 * maintenance tasks share.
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
import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.reports.ReportSchedulePeriodData;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.InternalAPIKey;
import biz.brarorex.pcng.service.JarrahApiKey;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.SubscriptionExpiryNotificationManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.service.SystemStateSerializer;
import biz.brarorex.pcng.service.UserDataHistory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.dataexport.DataExportEvents;
import biz.brarorex.pcng.service.diagnostics.JavaDiagnostics;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsSyncService;
import biz.brarorex.pcng.service.usertoken.UserTokenSecretKey;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.NullMessageReceiver;
import biz.brarorex.pcng.util.PCRandomStringUtil;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.web.util.CustomContentProxy;
import biz.brarorex.pcng.webservices.binrpc.BinaryRPCServer;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.helper.LogUtil;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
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

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Implementation of the system manager.
 *
 */
@Service("systemManager")
public class SystemManagerImpl implements SystemManager, ApplicationContextAware, SmartInitializingSingleton {

	private static final Logger logger = LoggerFactory.getLogger(SystemManagerImpl.class);

	/**
	 * Logger names raised to DEBUG on the root logger's appenders when debug logging is on; the
	 * non-debug path reloads the log4j configuration, which drops them again.
	 */
	private static final String[] DEBUG_LOGGERS =
			{ "biz.brarorex", "com.papercut", "org.apache.directory.server.core.DefaultOperationManager", "waffle" };

	/**
	 * Added on top of DEBUG_LOGGERS only when both debug mode and system.log.debug.sql are on.
	 */
	private static final String[] SQL_DEBUG_LOGGERS = { "org.hibernate.jdbc.ConnectionManager", "org.hibernate.SQL" };
	/**
	 * Backup spacing in days, used to work out how many backup files to keep.
	 * startOptimizeInternalDBIfRequired also uses it as the last day of the month's "first week".
	 */
	private static final int BACKUP_INTERVAL = 7; // in days
	/**
	 * Used when system.save-state.interval-seconds is unset; a configured value of zero or less
	 * turns off both the restore and the periodic save.
	 */
	private static final int SAVE_STATE_DEFAULT_INTERVAL_SECONDS = 6;
	/**
	 * Build-number threshold: the user-attribute upgrade runs only when the stored build number is
	 * below it.
	 */
	private static final int BUILD_FIX_SITE_SERVER_USER_ATTRIBUTES = 33771;
	/**
	 * Build-number threshold: the deleted-printer group unlink runs only when the stored build
	 * number is below it.
	 */
	private static final int BUILD_FIX_DELETED_PRINTERS = 33829;
	/**
	 * Number of alphanumeric characters in a generated health.api.key.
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
	private final GrowsManager growsManager;
	private final SubscriptionsSyncService subscriptionsSyncService;
	private final ScanArchiveManager scanArchiveManager;
	private final SubscriptionExpiryNotificationManager subscriptionExpiryNotificationManager;

	/**
	 * Not final so that setClock can replace it. Only doRunScheduledReports reads it; the other
	 * date checks use new Date() or the system time directly.
	 */
	private Clock clock;

	/**
	 * Set by Spring through setApplicationContext. It is handed to ApplicationContextBeanProvider
	 * and to the binary RPC server thread.
	 */
	private ApplicationContext applicationContext;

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
			UserDataHistory userDataHistory,
			GrowsManager growsManager,
			SubscriptionsSyncService subscriptionsSyncService,
			ScanArchiveManager scanArchiveManager,
			SubscriptionExpiryNotificationManager subscriptionExpiryNotificationManager) {
		// Only stores the collaborators. The clock defaults to the system default zone, and all
		// start-up work waits for afterSingletonsInstantiated.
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
		this.growsManager = growsManager;
		this.subscriptionsSyncService = subscriptionsSyncService;
		this.scanArchiveManager = scanArchiveManager;
		this.subscriptionExpiryNotificationManager = subscriptionExpiryNotificationManager;
	}

	@PostConstruct
	public void initializeApplicationContextBeanProvider() {
		// Spring calls the ApplicationContextAware callback before @PostConstruct methods, so
		// applicationContext is already set here. Static code that reaches beans through
		// ApplicationContextBeanProvider depends on this call.
		ApplicationContextBeanProvider.setApplicationContext(applicationContext);
	}

	@Override
	public void afterSingletonsInstantiated() {
		// Spring calls this once all non-lazy singletons exist, so the start-up steps can use any
		// collaborator without ordering problems.
		systemInitialization();
	}

	@Override
	public void systemInitialization() {
		logger.info("Starting system initialization");
		// The whole start-up sequence shares one transaction. Work moved to daemon threads runs
		// outside it, and some of that work opens its own transaction.
		transactionHelper.runInTransaction((Runnable) this::execSystemInitialization);
		logger.info("System initialization complete");
	}

	private void execSystemInitialization() {
		// Read once. Site (non-primary) servers skip template creation, the external account
		// provider, state save/restore, license logging, archiving checks and the spool,
		// print-settings and Grows threads.
		boolean isPrimary = serverConfig.getServerType().isPrimary();

		// Comes first so that every later step logs at the configured level into the configured
		// rollover.
		initializeServerLogging();
		setupLicenseInfo();
		systemDefaultLocaleManager.setupDefaultLocale(systemDefaultLocaleManager.getDefaultLocale());
		updateLastServerId();
		// Must run before generateServerInstallId. The migration flag treats an existing
		// install-id as an upgrade, and generating the id first would make a fresh install look
		// like an upgrade.
		securityMigrationSetup();
		generateServerInstallId();
		setupIntegratedScanning();

		// Templates and notification defaults are only created once the setup wizard has finished;
		// before that, these steps are skipped on every start.
		if (configManager.getBoolean("system.setup-completed")) {
			notificationManager.setupNotificationDefaults();
			if (isPrimary) {
				accountManager.createTemplateAccountIfRequired();
				scanActionManager.createTemplateScanActionIfRequired();
			}
		}

		setupCustomContentProxy();
		startBinaryRPCServer();
		setupExternalDevicesIfRequired();

		if (isPrimary) {
			setupExternalAccountProviderIfRequired();
		}

		setupSystemStateSaveRestoreIfRequired();
		logServerConfigInfo();

		if (isPrimary) {
			logLicenseInfo();
			// The archive location is checked synchronously. Warming the PDL type cache is left to
			// a daemon thread so start-up does not wait on it.
			if (archiveManager.isArchivingEnabled()) {
				archiveManager.validateArchiveLocation();
				Runnables.startInDaemonThread(
						"pre-fetch archive pdls",
						archiveManager::getPdlTypesCurrentlySupportedCached);
			}

			// These three threads and analytics run only on the primary. The spool and
			// print-settings threads each open their own transaction rather than using the
			// start-up one.
			Runnables.startInDaemonThread("sm-delayed-init", this::spoolManagerInitTasks);
			Runnables.startInDaemonThread("init-chps-defaults", this::initChangePrintSettingsDefaults);
			Runnables.startInDaemonThread("init-grows-connection", this::initGrowsConnection);
			analyticsConfigurationService.initialize(false);
		}


		// Runs after the other start-up steps, still inside the start-up transaction. The
		// build-number upgrades and key creation run on primary and site servers alike.
		performPostStartupDataUpgrades();
		generateInitialApiKeys();
		// Runs in the background because it waits for the server to finish starting before
		// touching any property files.
		Runnables.startInDaemonThread("encrypt-properties", this::ScanAndEncryptAESPProperties);

		logger.debug("System initialization complete.");
	}

	private void ScanAndEncryptAESPProperties() {
		// Blocks this daemon thread until start-up completes. When
		// encrypt.properties-files.enabled is false, nothing is encrypted.
		serverConfig.waitForServerToStart();
		if (configManager.getBoolean("encrypt.properties-files.enabled")) {
			serverConfig.ScanAndEncryptAESPProperties();
			PluginManager.getInstance().scanAndEncryptAESPluginProperties();
		} else {
			logger.debug("encrypt.properties-files.enabled" + "is disabled");

		}

	}

	private void spoolManagerInitTasks() {
		logger.debug("Starting spool manager init tasks...");

		// Spooling must start before email printing, which only starts when email-printing.enabled
		// is true. Both run in this thread's own transaction.
		transactionHelper.runInTransaction((Runnable) () -> {
			spooledJobManager.start();
			if (configManager.getBoolean("email-printing.enabled")) {
				emailPrintingManager.startService();
			}
		});

		logger.debug("Completed spool manager init tasks");
	}

	private void initChangePrintSettingsDefaults() {
		transactionHelper.runInTransaction((Runnable) this::execChangePrintSettingsDefaults);
	}

	private void initGrowsConnection() {
		growsManager.initGrowsConnection();
	}

	private void execChangePrintSettingsDefaults() {
		logger.debug("Starting change print settings defaults init task...");

		// A sentinel default. A setting that still reads as DEFAULT has never been decided, and
		// only those settings are written below.
		final String CONFIG_DEFAULT = "DEFAULT";

		String configAccount = configManager.getString(
				"ext-device.change-print-job-settings.account.enabled", CONFIG_DEFAULT);
		String configCopies = configManager.getString(
				"ext-device.change-print-job-settings.copies.enabled", CONFIG_DEFAULT);
		String configDuplex = configManager.getString(
				"ext-device.change-print-job-settings.duplex.enabled", CONFIG_DEFAULT);
		String configGrayscale = configManager.getString(
				"ext-device.change-print-job-settings.grayscale.enabled", CONFIG_DEFAULT);

		// The printer count query runs only when at least one of the four settings is undecided.
		// Settings holding any other value are left as they are.
		if (CONFIG_DEFAULT.equals(configAccount)
				|| CONFIG_DEFAULT.equals(configCopies)
				|| CONFIG_DEFAULT.equals(configDuplex)
				|| CONFIG_DEFAULT.equals(configGrayscale)) {
			// If advanced scripting, default to disabled
			boolean enable = !arePrintersAdvancedScripting();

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

	private boolean arePrintersAdvancedScripting() {
		// Counts non-template printers whose script.enabled attribute is true. One such printer is
		// enough to make the result true.
		PrinterFilter printerFilter = PrinterFilter.nonTemplatePrinters();
		printerFilter.setWithAttributeBool("script.enabled", true);
		return printerManager.countPrinters(printerFilter) > 0;
	}

	private void generateInitialApiKeys() {
		// Each key is created only when missing and is otherwise loaded, so restarting keeps
		// existing keys stable.
		generateHealthApiKey();
		jarrahApiKey.createOrLoad();
		internalApiKey.createOrLoad();
		userTokenSecretKey.createOrLoad();
	}

	private void generateHealthApiKey() {
		// An empty or missing value gets a new 32-character random alphanumeric key. An existing
		// key is never replaced here.
		if(StringUtils.isEmpty(configManager.getString(("health.api.key")))) {
			configManager.setString("health.api.key", PCRandomStringUtil.randomAlphanumeric(HEALTH_API_KEY_LENGTH));
		}
	}

	@Override
	public void configureServerLogging(boolean debugMode, int serverLogsToKeepMB) {
		// Only writes config. The observers that initializeServerLogging registers on a primary
		// server react to these keys. The size goes into the debug or default key depending on the
		// mode, so each mode keeps its own size.
		configManager.setBoolean("system.enable-debug", debugMode);
		if (debugMode) {
			configManager.setInteger("system.log.keep-mb", serverLogsToKeepMB);
		} else {
			configManager.setInteger("system.log.default.keep-mb", serverLogsToKeepMB);
		}
	}

	@Override
	public void runGrowsTasks() {
		// Grows reporting runs only on the primary and only when maintenance is allowed.
		if (isMaintenanceEnabled() && serverConfig.getServerType().isPrimary()) {
			growsManager.reportUpdate();
		}
	}

	@Override
	public void runDailyMaintenanceTasksIncludingReports() {
		// The two daily entry points differ only in whether scheduled reports run inside the daily
		// pass.
		runDailyMaintenanceTasks(true);
	}

	@Override
	public void runDailyMaintenanceTasksExcludingReports() {
		runDailyMaintenanceTasks(false);
	}

	@Override
	public void runScheduledReportTasks() {
		// Lets reports run on their own schedule, under the same setup and demo gates as daily
		// maintenance.
		if (isMaintenanceEnabled()) {
			doRunScheduledReports();
		}
	}

	private void runDailyMaintenanceTasks(boolean includeReports) {
		if (isMaintenanceEnabled()) {
			// Some steps below catch their own exceptions. An exception from one that does not,
			// such as the account or user/group sync, leaves every later step in this run undone.
			if (serverConfig.getServerType().isPrimary()) {
				// The export event is published first, before the syncs and deletions below change
				// any data.
				doNightlyDataExport();
				synchroniseAccounts();
				synchroniseUserGroups();
				if (includeReports) {
					doRunScheduledReports();
				}
				checkLicenses();
				sendSubscriptionExpiryNotificationIfRequired();
				checkPrinterStatuses();
				updatePrinterTonerInformation();
				performArchiveMaintenance();
				deleteUnusedPrinterGroupTask();
				deleteExpiredUnverifiedEmails();
				fetchUpdatedSupportInfo();
				performSyncPacketMaintenance();
				deleteOldAuditLogs();
				redactDocumentInformation();
				updateDatabaseSizeStatisticsWeekly();
			} else {
				// On a site server, internal DB optimisation is skipped on the first day of the
				// week; other days still depend on startOptimizeInternalDBIfRequired's own checks.
				if (!DateTimeUtils.isFirstDayOfWeek(new Date())) {
					startOptimizeInternalDBIfRequired();
				}
			}

			// These three steps run on primary and site servers alike.
			doScanRepositoryMaintenance();
			fixDuplicateDatabaseData();
			javaDiagnostics.dumpDeadlockedThreads();
		}
	}

	/**
	 * False until system.setup-completed is true, and false while demo.enabled is true;
	 * demo.enabled defaults to false when unset.
	 */
	private boolean isMaintenanceEnabled() {
		if (!configManager.getBoolean("system.setup-completed")) {
			logger.debug("Skipping maintenance tasks as setup not yet complete.");
			return false;
		}
		if (configManager.getBoolean("demo.enabled", false)) {
			logger.info("Demo mode enabled, don't run daily maintenance tasks.");
			return false;
		}
		return true;
	}

	@SuppressWarnings("checkstyle:magicnumber")
	@Override
	public void doScheduledDatabaseBackupIfEnabled() {
		// Backups are taken only on the primary. Site servers return at once without touching
		// backups, old data or the DB.
		if (!serverConfig.getServerType().isPrimary()) {
			return;
		}

		if (!configManager.getBoolean("backup.enable-automatic-backups")) {
			logger.debug("Automatic backups not enabled. Skipping backup");
			return;
		}

		// perform the backup and write to the backup location
		TaskStatus taskStatus = new TaskStatus("automatic-backup", TaskStatus.getUniqueTaskID());
		// backupDatabase throws on failure, so old data is deleted only after a successful backup.
		backupDatabase(taskStatus);
		deleteOldData();

		// now clean up old backup files if keep for days has been setup
		final int keepDays = configManager.getInteger("backup.days-to-keep");
		if (keepDays < 0) {
			// keep them forever
			logger.debug("keep for days set to forever");
			return;
		}

		logger.debug("cleaning up any old backup files");

		final File backupDir = new File(serverConfig.getBackupDir());
		// Only names like export-*.zip are considered; other files in the backup directory are
		// never deleted.
		final FilenameFilter filter = (dir, name) -> name.startsWith("export-") && name.endsWith(".zip");

		// The newest files are always kept, and only older ones may go. For example, keepDays 30
		// keeps 30 / 7 = 4 files; keepDays 3 still keeps 1. The rest are deleted only if last
		// modified more than keepDays ago.
		final int minBackupFilesToKeep = Math.max(1, keepDays / BACKUP_INTERVAL);
		final Date oldestAllowedDate = DateTimeUtils.addDays(new Date(), -keepDays);

		// listFiles returns null when the directory cannot be read, and that is turned into an
		// ApplicationException. An empty directory gives an empty array and deletes nothing.
		File[] files = Optional.ofNullable(backupDir.listFiles(filter)).orElseThrow(
				() -> new ApplicationException("Failed to list files in directory: " + backupDir.getPath()));
		// Sorted newest first, so the subarray below starts after the minBackupFilesToKeep newest
		// files.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		if (files.length > minBackupFilesToKeep) {
			File[] deletableFiles = (File[]) ArrayUtils.subarray(files, minBackupFilesToKeep, files.length);
			for (File file : deletableFiles) {
				Date dateModified = new Date(file.lastModified());
				// A file past the minimum count is still kept while it is younger than keepDays.
				// With keepDays 0 the cutoff is now, so every file but the newest goes.
				if (dateModified.before(oldestAllowedDate)) {
					logger.debug("Deleting old backup file: {}", file.getName());
					// A failed delete is only logged, and the loop carries on with the other
					// files.
					if (!file.delete()) {
						logger.error("Could not delete old backup file: {}", file.getName());
					}
				}
			}
		}
		startOptimizeInternalDBIfRequired();
	}

	private void doNightlyDataExport() {
		// The export is started by publishing an event; the handler decides what runs. neverThrow
		// keeps failures here from stopping the rest of the daily maintenance.
		DataExportEventHandler.neverThrow(() -> {
			logger.debug("Data export: called from SystemManagerImpl");
			applicationEventPublisher.publishEvent(DataExportEvents.NightlyExportEvent.using());
		}, logger);
	}

	@Override
	public void backupDatabaseNow() {
		// Same task name as the scheduled backup, but this path skips the old-data deletion, file
		// clean-up and optimisation.
		TaskStatus taskStatus = new TaskStatus("automatic-backup", TaskStatus.getUniqueTaskID());
		backupDatabase(taskStatus);
	}

	@Override
	public String backupDatabase(TaskStatus taskStatus) {
		// The connection is closed on every path. The task status is added only once a connection
		// is open, but it is marked complete in the finally block either way.
		try (Connection conn = dataSource.getConnection()) {
			backgroundTaskManager.addTaskStatusToHolder(taskStatus); // mark this task in progress
			DBExport exporter = new DBExport(conn, taskStatus);
			// The returned path of the export file is also this method's result.
			final String exportFile = exporter.exportDatabaseToDir(serverConfig.getBackupDir());
			// update config with last backup run.
			configManager.setLong("system.backup.last-run-time", System.currentTimeMillis());
			logger.info("Database successfully backed up to: {}", exportFile);
			applicationLogManager.logInfo(this.getClass(), "SystemManager.log-backup-success", exportFile);
			return exportFile;

		} catch (Exception e) {
			logger.error("Error backing up database.", e);
			applicationLogManager.logError(this.getClass(), "SystemManager.log-backup-failed", e.getMessage());
			// Failures are logged twice, to the server log and to the application log, and then
			// rethrown. Callers such as doScheduledDatabaseBackupIfEnabled stop at this point.
			throw new ApplicationException("Error backing up database. " + e.getMessage(), e);

		} finally {
			taskStatus.setComplete(true); // finished with the task
		}
	}

	private void initializeServerLogging() {
		// These log4j2 system properties are set from config before any logging set-up below.
		System.setProperty("log4j2.asyncLoggerRingBufferSize", configManager.getString("async.logger.ring.buffer.size"));
		System.setProperty("log4j2.asyncLoggerWaitStrategy", configManager.getString("async.logger.wait.strategy"));
		System.setProperty("log4j2.contextSelector",
				"org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");

		// Site servers take the debug flag and log size from server config and register no config
		// observers. Changing the config keys below does not reapply their logging through this
		// method.
		if (!serverConfig.getServerType().isPrimary()) {
			int logSize = serverConfig.isSiteServerDebug() ? serverConfig.getSiteServerDebugLogKeepSize()
					: serverConfig.getSiteServerLogKeepSize();
			setupServerLogging(serverConfig.isSiteServerDebug(), logSize);
			return;
		}

		// On the primary, each mode has its own size key: system.log.keep-mb for debug and
		// system.log.default.keep-mb for normal logging.
		boolean isDebugLogging = configManager.getBoolean("system.enable-debug");
		int logSize = isDebugLogging ? configManager.getInteger("system.log.keep-mb")
				: configManager.getInteger("system.log.default.keep-mb");
		setupServerLogging(isDebugLogging, logSize);

		// Reapplies logging whenever the debug flag changes, sized from the same settings as at
		// startup.
		configManager.addConfigUpdateObserver("system.enable-debug", (cm, key) -> {
			boolean debugEnabled = configManager.getBoolean("system.enable-debug");
			setupServerLogging(debugEnabled, debugEnabled ? configManager.getInteger("system.log.keep-mb")
					: configManager.getInteger("system.log.default.keep-mb"));
		}, false);
		// Applies a new default size only while debug is off. The hard-coded flag evaluates to
		// false, so this reapplies non-debug logging.
		configManager.addConfigUpdateObserver("system.log.default.keep-mb", (cm, key) -> {
			if (!configManager.getBoolean("system.enable-debug")) {
				final boolean isMainServer = true;
				setupServerLogging(!isMainServer, configManager.getInteger("system.log.default.keep-mb"));
			}
		}, false);
		// Applies a new debug size only while debug is on. The flag here evaluates to true, so
		// debug loggers are added again with the new size.
		configManager.addConfigUpdateObserver("system.log.keep-mb", (cm, key) -> {
			if (configManager.getBoolean("system.enable-debug")) {
				final boolean isMainServer = true;
				setupServerLogging(isMainServer, configManager.getInteger("system.log.keep-mb"));
			}
		}, false);
	}

	private void updateLastServerId() {
		String lastId = configManager.getString("system.last-server.unique-id");
		// A change is logged only when a non-blank previous ID differs from the current one. On a
		// first start the stored ID is blank and nothing is logged.
		if (!serverConfig.getServerUuid().equals(lastId) && StringUtils.isNotBlank(lastId)) {
			String lastName = configManager.getString("system.last-server.name");
			String lastIps = configManager.getString("system.last-server.ip-addresses");
			long lastTime = configManager.getLong("system.last-server.time");
			logger.info("Detected change to server ID during startup. "
					+ "New Server ID: {}. Last Server ID: {}. Last Server Name: {}. IPs: {}. Last Connected: {}.)",
					serverConfig.getServerUuid(), lastId, lastName, lastIps, new Date(lastTime));
		}
		// Always overwritten, so the next start compares against this server's ID, name, addresses
		// and time.
		configManager.setString("system.last-server.unique-id", serverConfig.getServerUuid());
		configManager.setString("system.last-server.name", NetworkUtils.getComputerName());
		configManager.setString("system.last-server.ip-addresses",
				Joiner.on(",").join(NetworkUtils.getAllIpAddresses()));
		configManager.setLong("system.last-server.time", System.currentTimeMillis());
	}

	private void generateServerInstallId() {
		// Created once. The ID stays the same across restarts until the stored value is cleared.
		if (StringUtils.isBlank(configManager.getString("system.install-id"))) {
			configManager.setString("system.install-id", UUID.randomUUID().toString());
		}
	}

	private void securityMigrationSetup() {
		// Decided only while the flag is still blank, so the first start that sees it fixes its
		// value for good. An existing install-id marks the database as an upgrade.
		if (StringUtils.isBlank(configManager.getString("security-properties-migration.show-message.enabled"))) {
			if (StringUtils.isNotBlank(configManager.getString("system.install-id"))) {
				configManager.setBoolean("security-properties-migration.show-message.enabled", true);
				logger.debug("{} is enabled because the server runs from an upgrade installation", "security-properties-migration.show-message.enabled");
			} else {
				configManager.setBoolean("security-properties-migration.show-message.enabled", false);
				logger.debug("{} is disabled because the server runs from a fresh installation", "security-properties-migration.show-message.enabled");
			}
		}
	}

	private void logLicenseInfo() {
		try {
			// Only ServiceException is caught. The license and support details are logged, and the
			// customer reference only when it is not empty.
			LicenseManager.License license = licenseManager.getLicence();
			logger.info("********  License Details {} ********", license);
			logger.info("Support ID - {}", license.getSupportId(configManager.getInstallDate()));
			logger.info("Server ID - {}", ServerConfig.getInstance().getServerUuid());
			if (!license.getCustomerReferenceNo().isEmpty()) {
				logger.info("Customer Reference No - {}", license.getCustomerReferenceNo());
			}
		} catch (ServiceException ex) {
			logger.error("Unable to get license details", ex);
		}
	}

	private void performPostStartupDataUpgrades() {
		int newBuildNo;
		try {
			// A build ID that is not numeric skips every upgrade step and leaves the stored build
			// number unchanged.
			newBuildNo = Integer.parseInt(ApplicationInfo.getInstance().getBuildID());
		} catch (Exception e) {
			logger.error("New build number not a number: {}", ApplicationInfo.getInstance().getBuildID());
			return;
		}

		int currentBuildNo = configManager.getInteger("system.current-build-no");
		// Nothing runs when the stored and current build numbers match. When they differ, each
		// upgrade below runs if the stored number is under its threshold, so a stored build below
		// both thresholds runs both steps.
		if (newBuildNo != currentBuildNo) {
			logger.debug("Update build number to: {}", newBuildNo);

			if (currentBuildNo < BUILD_FIX_SITE_SERVER_USER_ATTRIBUTES) { // Fix site server user attributes
				updateUserAttributeModifiedTicks();
			}
			if (currentBuildNo < BUILD_FIX_DELETED_PRINTERS) {
				unlinkGroupsFromDeletedPrinters();
			}

			try {
				// If this write fails, the stored number stays old and the same upgrades run again
				// on the next start.
				configManager.setInteger("system.current-build-no", newBuildNo);
			} catch (Exception e) {
				logger.error("Error updating build number to: {}", ApplicationInfo.getInstance().getBuildID(), e);
			}
		}
	}

	private void logServerConfigInfo() {

		// The per-account type details are read only when debug logging is on.
		if (configManager.getBoolean("multi-personal-accounts.enable")) {
			logger.info("Server is configured to use multiple personal accounts.");
			if (logger.isDebugEnabled()) {
				logger.debug("Multi-account config: {}", configManager.getLongString(
						"multi-personal-accounts.definitions", ""));
				logger.debug("Topup card payment account type: {}",
						configManager.getString("multi-personal-accounts.payment-topup-card-account-type"));

				logger.debug("Payment gateway payment account type: {}",
						configManager.getString("multi-personal-accounts.payment-gateway-account-type"));

				logger.debug("Other payment account type: {}",
						configManager.getString("multi-personal-accounts.cash-account-type"));
			}
		}

		long dbStatsUpdateTime = configManager.getLong("db-stats.last-updated");
		// Skipped until the weekly statistics task has stored a last-updated time greater than
		// zero.
		if (dbStatsUpdateTime > 0) {
			int userCount = configManager.getInteger("stats.user-count");
			int printLogs = configManager.getInteger("db-stats.print-log-count");
			int printLogsLastWeek = configManager.getInteger("db-stats.print-log-count.last-week");
			int txnLogs = configManager.getInteger("db-stats.account-trans-count");
			logger.info("Database size statistics - users: {}, print logs: {} (last week: {}), account transactions: {}, updated: {}",
					userCount, printLogs, printLogsLastWeek, txnLogs, new Date(dbStatsUpdateTime));
		}
	}

	private void setupExternalAccountProviderIfRequired() {
		try {
			String providerClass = configManager.getString("ext.acct-prov.class-name");
			if (StringUtils.isNotBlank(providerClass)) {
				// Strip the prefix from the provider property names
				final String acctProviderStart = "ext.acct-prov.props.";
				// Keys keep the prefix. For example, ext.acct-prov.props.url is handed to the
				// provider as url; a key without the prefix is passed on unchanged.
				Properties p = configManager.getPropertiesWithPrefix(acctProviderStart);
				Properties provProps = new Properties();
				for (Object o : p.keySet()) {
					String prop = (String) o;
					String value = p.getProperty(prop);
					if (prop.startsWith(acctProviderStart)) {
						prop = prop.substring(acctProviderStart.length());
					}
					provProps.setProperty(prop, value);
				}
				// A failure in provider set-up is written to both logs and swallowed, so start-up
				// continues without the provider.
				extAccountManager.setProviderClassName(providerClass, provProps);
				applicationLogManager.logInfo(this.getClass(), "SystemManager.using-ext-acct-prov",
						extAccountManager.safeGetProviderName());
			}
		} catch (Exception e) {
			applicationLogManager.logInfo(this.getClass(), "SystemManager.unable-to-init-ext-acct-prov", e.getMessage());
			logger.error("Failed to initialize external account provider.", e);
		}
	}

	private void startBinaryRPCServer() {
		// Runs off the start-up thread and waits for the server to finish starting before the RPC
		// server is given the application context.
		Runnables.startInDaemonThread("bin-rpc-start-thread", () -> {
			logger.debug("Waiting for server to start to start binary RPC");
			serverConfig.waitForServerToStart();

			BinaryRPCServer.startServer(applicationContext);
		});
	}

	private void setupCustomContentProxy() {
		// Provide the manager to the custom content proxy
		CustomContentProxy.setServerStateManager(serverStateManager);
	}

	private void setupIntegratedScanning() {
		// ScanSettingsFactory gets these managers through static setters, and they must be set
		// before scan settings are created.
		ScanSettingsFactory.setSystemDefaultLocaleManager(systemDefaultLocaleManager);
		ScanSettingsFactory.setConfigManager(configManager);
	}

	private void setupExternalDevicesIfRequired() {
		// Checked once at start-up. If device integration is off, no device initialisation thread
		// is started here.
		if (extDeviceManager.isExtDeviceIntegrationEnabled()) {
			Runnables.startInDaemonThread("device-startup", () -> {
				serverConfig.waitForServerToStart();
				try {
					try {
						logger.debug("Initialising the external devices.");
						// Initialisation waits for the server to finish starting. Exceptions are
						// logged and end the thread without affecting start-up.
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

	private void setupSystemStateSaveRestoreIfRequired() {
		if (!serverConfig.getServerType().isPrimary()) {
			return;
		}

		final int saveIntervalSeconds = configManager.getInteger(
				"system.save-state.interval-seconds", SAVE_STATE_DEFAULT_INTERVAL_SECONDS);
		// The saved state is restored synchronously during start-up, before the save thread
		// exists, so a save cannot overwrite it before it is read.
		if (saveIntervalSeconds > 0 && systemStateSerializer != null) {
			systemStateSerializer.restoreSystemState();
			Runnables.startInDaemonThread("system-state-save-thread", () -> {
				serverConfig.waitForServerToStart();
				// Never exits, because the sleep ignores interrupts; as a daemon thread it ends
				// with the JVM. Each pass sleeps the interval, logs how long it actually slept,
				// and then saves.
				while (true) {
					long then = System.currentTimeMillis();
					Uninterruptibles.sleepUninterruptibly(saveIntervalSeconds, TimeUnit.SECONDS);
					long now = System.currentTimeMillis();
					logger.debug("System state save thread sleep time: {} ms", now - then);
					systemStateSerializer.saveSystemState();
				}
			});
		}
	}

	private void setupLicenseInfo() {
		licenseManager.initialiseLicensing();
	}

	private void setupServerLogging(final boolean isDebug, int serverLogKeepMB) {
		// A size of zero or less throws IllegalArgumentException. A misconfigured size reaching
		// this point fails the start-up or observer call.
		Preconditions.checkArgument(serverLogKeepMB > 0, "Server log size must be kept > 0");

		logger.debug("Setting up debug mode: {}. Keep: {}MB of server logs", isDebug, serverLogKeepMB);

		String log4jConfSystemProp = System.getProperty("log4j.configurationFile");
		// Without the log4j.configurationFile property, the method returns before any change: no
		// debug loggers and no rollover.
		if (log4jConfSystemProp == null) {
			logger.error("log4j.configurationFile system property is missing");
			return;
		}

		final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		final Configuration config = ctx.getConfiguration();
		// Appenders are taken from the root logger, so the added debug loggers write to the same
		// outputs as the root.
		final Collection<Appender> appenders =
				config.getRootLogger().getAppenders().values();

		if (isDebug) {

			LogUtil.addLoggers(DEBUG_LOGGERS, Level.DEBUG, appenders, config);

			if (configManager.getBoolean("system.log.debug.sql")) {
				LogUtil.addLoggers(SQL_DEBUG_LOGGERS, Level.DEBUG, appenders, config);
			}

		} else {

			// Reload default configuration when not in debug mode
			ctx.setConfigLocation(ctx.getConfigLocation());
		}

		// SSL logging level depends on whether SSL protocol and cipher suites are auto-selected
		LogUtil.addLoggers(new String[] { "org.eclipse.jetty.util.ssl" },
				serverConfig.getSSLConfig().isServerSslProtocolAutoSelected()
						&& serverConfig.getSSLConfig().isServerSslCipherSuiteAutoSelected() ? Level.INFO : Level.ERROR,
				appenders, config);

		// updateLoggers follows this, so the new levels and rollover apply to existing loggers.
		configureRolloverStrategy(config, serverLogKeepMB);

		ctx.updateLoggers();
		logger.debug("Debug mode is set to: {}. Keep: {}MB of server logs", isDebug, serverLogKeepMB);
	}

	private void configureRolloverStrategy(Configuration config, int serverLogKeepMB) {

		// 52428800 = 50 * 1024 * 1024, the largest size a single log file may grow to.
		final long MAX_SIZE_BYTES = 52428800; // 50 MB maximum per file

		long serverLogKeepBytes = serverLogKeepMB * 1024 * 1024L;
		long logFiles = 10;
		// The budget is split over 10 files unless that makes files bigger than 50 MB. For
		// example, 100 MB gives 10 files of 10 MB.
		long logFileSizeBytes = serverLogKeepBytes / logFiles;

		if (logFileSizeBytes > MAX_SIZE_BYTES) {
			logFileSizeBytes = MAX_SIZE_BYTES;
			// Above 500 MB the file size is capped and the file count is rounded up. For example,
			// 1000 MB gives 1048576000 / 52428800 = 20 files, and 510 MB gives 10 files plus 1 for
			// the remainder, so 11.
			logFiles = serverLogKeepBytes / MAX_SIZE_BYTES + (serverLogKeepBytes % MAX_SIZE_BYTES == 0 ? 0 : 1);
		}

		SizeBasedTriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(String.valueOf(logFileSizeBytes));
		DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(logFiles))
				.withFileIndex("min").build();

		// Looks up the appender named FileLogger. Only the two rolling appender types can take the
		// new policy; any other appender is left as is, with a warning.
		Appender fileLogger = config.getAppender("FileLogger");
		logger.debug("Configuring rollover using FileLogger={}, rolling over {} files", fileLogger, logFiles);
		if (fileLogger instanceof RollingFileAppender) {
			RollingFileAppender fileAppender = (RollingFileAppender) fileLogger;
			fileAppender.getManager().setRolloverStrategy(strategy);
			fileAppender.getManager().setTriggeringPolicy(policy);
		} else if (fileLogger instanceof RollingRandomAccessFileAppender) {
			RollingRandomAccessFileAppender randomAccessFileAppender = (RollingRandomAccessFileAppender) fileLogger;
			randomAccessFileAppender.getManager().setRolloverStrategy(strategy);
			randomAccessFileAppender.getManager().setTriggeringPolicy(policy);
		} else {
			logger.warn("Configured using non-rolling logging configuration, roll-over disabled...");
		}
	}

	private void synchroniseAccounts() {
		// The sync runs in the daily pass only when account.sync.interval equals the DAILY name;
		// other intervals are handled elsewhere.
		if (configManager.getString("account.sync.interval")
				.equals(AccountSyncIntervalEnum.DAILY.getName())) {
			logger.info("Performing daily account sync");
			AccountSyncOperations.AccountSyncResponse response = accountSyncOperations.performScheduledAccountSync();
			logger.info("Daily account sync complete. Added {} accounts, updated {} accounts.",
					response.getCreated(), response.getUpdated());
		}
	}

	private void synchroniseUserGroups() {
		// Does the automatic sync option exist and is it enabled?
		if (!configManager.getBoolean("schedule.auto-sync")) {
			logger.debug("Automatic user/group sync is disabled. Skipping sync.");
		} else {
			String taskID = TaskStatus.getUniqueTaskID();
			TaskStatus taskStatus = null;
			try {
				// Do the sync depending on what's enabled (user & group or
				// group only).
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
				// The task is always marked complete, but exceptions are not caught and stop the
				// daily pass.
				if (taskStatus != null) {
					taskStatus.setComplete(true);
				}
			}
		}
	}

	private void doRunScheduledReports() {
		// Taken from the clock field, so setClock can fix the date every period check below uses.
		Date now = Date.from(clock.instant());

		// run the daily scheduled reports
		reportManager.runScheduledReports(ReportSchedulePeriod.DAILY);

		// retrieve report schedule settings
		ReportSchedulePeriodData reportSchedulePeriodData = reportManager.createReportScheduleDailyPeriod();

		// Fortnightly reports run only on the weekly report day, and only in weeks
		// DateTimeUtils.isFortnightWeekOfYear accepts.
		DayOfWeek dayOfWeek = reportSchedulePeriodData.getDayOfWeekForWeeklyScheduledReports();
		logger.debug("Configured day of week for weekly/fortnightly scheduled reports: {}", dayOfWeek);
		boolean isDayOfWeekForWeeklyScheduledReports = DateTimeUtils.getDayOfWeek(now) == dayOfWeek;

		if (isDayOfWeekForWeeklyScheduledReports) {
			reportManager.runScheduledReports(ReportSchedulePeriod.WEEKLY);
		}
		if (isDayOfWeekForWeeklyScheduledReports && DateTimeUtils.isFortnightWeekOfYear(now)) {
			reportManager.runScheduledReports(ReportSchedulePeriod.FORTNIGHTLY);
		}
		// A day that never occurs in the current month, for example 31 in April, means no monthly
		// run that month.
		int dayOfMonth = reportSchedulePeriodData.getDayOfMonthForMonthlyScheduledReports();
		logger.debug("Configured day of month for monthly scheduled reports: {}", dayOfMonth);
		if (DateTimeUtils.getDayOfMonth(now) == dayOfMonth) {
			reportManager.runScheduledReports(ReportSchedulePeriod.MONTHLY);
		}

		// Quarterly reports run on the first day of each quarter counted from this start month.
		Month startMonthOfQuarterlyReport = reportSchedulePeriodData.getStartMonthForQuarterlyScheduledReports();
		logger.debug("Configured start of month for quarterly scheduled reports: {}", startMonthOfQuarterlyReport);
		if (DateTimeUtils.isFirstDayOfAnnualQuarter(DateTimeUtils.asLocalDate(now), startMonthOfQuarterlyReport)) {
			reportManager.runScheduledReports(ReportSchedulePeriod.QUARTERLY);
		}

		int dayOfYear = reportSchedulePeriodData.getNextDayOfYearForScheduledReports();
		logger.debug("Configured day of year for yearly scheduled reports: {}", dayOfYear);
		if (DateTimeUtils.getDayOfYear(now) == dayOfYear) {
			reportManager.runScheduledReports(ReportSchedulePeriod.YEARLY);
		}

		// perform check for central reports and run if necessary
		reportManager.doScheduledCentralReportsCheck();
	}

	private void checkLicenses() {
		sendLicenseWarningNotificationIfRequired();

		// The license is read without checks here, after the warning has been sent. Once the
		// device grace period has passed, all devices are reinitialised.
		LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
		if (license.hasGracePeriodDevicesExpired()) {
			// Device limit exceeded for too long. Flick the switch.
			extDeviceManager.reinitialiseAll();
		}
	}

	private void performSyncPacketMaintenance() {
		Date now = new Date();
		int fullSyncDays = configManager.getIntegerWithDefault("system.site.create-full-sync-period-days", 1);
		// Runs on days of the year divisible by the period. With the default of 1 it runs every
		// day; with 7 it runs on days 7, 14, …, 364. A value of zero or less turns it off.
		if (fullSyncDays > 0 && DateTimeUtils.getDayOfYear(now) % fullSyncDays == 0) {
			serverManager.requestFullSyncPacket();
		}
	}

	private void deleteOldAuditLogs() {
		// The default is -1, so deletion happens only when the key holds a positive number of
		// days.
		final int auditLogDays = configManager.getInteger("logging.audit-logging-max-days", -1);
		if (auditLogDays <= 0) {
			logger.debug("Old audit log deletion not enabled.");
			return;
		}

		logger.info("Deleting audit logs older than (days): {}", auditLogDays);
		try (Connection conn = dataSource.getConnection()) {
			int deleted = new DBDataDeleter(conn, new NullMessageReceiver()).deleteOldAuditLogs(auditLogDays);
			// Only an actual deletion is written to the application log, with both numbers
			// formatted in the default locale.
			if (deleted > 0) {
				applicationLogManager.logInfo(
						this.getClass(),
						"SystemManager.deleted-audit-logs",
						Formatter.formatInteger(deleted, Locale.getDefault()),
						Formatter.formatInteger(auditLogDays, Locale.getDefault()));
			}
		} catch (Throwable e) {
			logger.error("Error occurred deleting old audit log data. {}", e.getMessage(), e);
			applicationLogManager.logError(this.getClass(), "SystemManager.delete-error", e.getMessage());
		}
	}

	private void redactDocumentInformation() {
		if (configManager.getBoolean("redact-document-information.enabled")) {
			// When redaction is enabled, months default to 6.
			userDataHistory.redactDocumentInformation(
					configManager.getInteger("redact-document-information.older-than-months", 6));
		}
	}

	private void fetchUpdatedSupportInfo() {
		Random r = new Random();
		// About one daily run in four fetches support info. The fetch then waits a random 0–4
		// hours on its own daemon thread, so the rest of the maintenance is not held up.
		if (r.nextInt(4) == 0) {
			Runnables.startInDaemonThread("fetch-support-info", () -> {
				int sleepMillis = r.nextInt((int) TimeUnit.HOURS.toMillis(4));
				logger.debug("Waiting for {} mins to fetch support info", TimeUnit.MILLISECONDS.toMinutes(sleepMillis));
				Uninterruptibles.sleepUninterruptibly(sleepMillis, TimeUnit.MILLISECONDS);
				supportInfo.fetchSupportInfo();
			});
		}
	}

	private void deleteExpiredUnverifiedEmails() {
		int hoursToExpire = configManager.getInteger("email-verification.expiry-hours", 24);
		// Values below 1 are raised to 1 hour. The default of 24 gives a cutoff of 86,400,000 ms
		// before now.
		if (hoursToExpire < 1) {
			hoursToExpire = 1;
		}
		logger.debug("Deleting expired email verification emails. Older than: {} hours.", hoursToExpire);
		long expiryDurationMillis = hoursToExpire * 3600000L;

		// Only unverified secondary emails whose verification was sent before the cutoff are
		// deleted.
		UserEmailFilter filter = UserEmailFilter.verificationStatus(EmailVerificationStatus.NOT_VERIFIED)
				.verificationSentTimeBefore(new Date(System.currentTimeMillis() - expiryDurationMillis)).build();

		userManager.deleteSecondaryEmails(filter);
	}

	private void performArchiveMaintenance() {
		try {
			// Print and scan archives are checked separately. A failure in the print archive
			// clean-up skips the scan archive clean-up, because both share this one catch.
			if (archiveManager.isArchivingEnabled()) {
				archiveManager.deleteUnneededArchiveFiles();
			}
			if (scanArchiveManager.isArchivingEnabled()) {
				scanArchiveManager.deleteUnneededArchiveFiles();
			}
		} catch (Exception e) {
			logger.error("Error occurred performing archive maintenance. {}", e.getMessage(), e);
		}
	}

	private void deleteUnusedPrinterGroupTask() {
		try {
			List<PrinterGroup> printerGroups = printerManager.getAllPrinterGroups();
			logger.debug("Looking for unused printer groups to delete from {} groups", printerGroups.size());

			// The catch is outside the loop, so an exception on one group stops the check for
			// every group after it.
			for (PrinterGroup pg : printerGroups) {
				PrinterFilter filter = new PrinterFilter();
				filter.setPrinterGroup(pg.getGroupName());
				List<BasicPrinter> printersAndDevices = printerManager.findBasicDevicesOfType(DeviceType.any(),
						filter, null, true, 0, 0);
				// A group is deleted only when no printer or device of any type belongs to it and
				// no notification subscription uses it.
				if (printersAndDevices.isEmpty()) {
					logger.debug("Printer group '{}' is not associated with any printers/devices", pg.getDisplayName());
					if (!isPrinterGroupUsedForNotificationSubscription(pg)) {
						logger.debug("Printer group '{}' is not associated with any notifications", pg.getDisplayName());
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
	 * Check if the given printer group is used by subscriptions for notifications.
	 *
	 * @param printerGroup printer group
	 * @return if the printer group is used for subscriptions
	 */
	private boolean isPrinterGroupUsedForNotificationSubscription(final PrinterGroup printerGroup) {
		// Every subscription that reaches this point already matches the group, so the result is
		// true exactly when that stream is not empty.
		return notificationSubscriptionsForPrinterGroup(printerGroup)
				.anyMatch(notificationSubscription -> notificationSubscription.getPrinterGroup().equals(printerGroup));
	}

	/**
	 * Returns a stream of all notification subscriptions associated with the given printer group.
	 *
	 * @param printerGroup printer group
	 * @return stream of all notification subscriptions associated with the given printer group
	 */
	private Stream<NotificationSubscription> notificationSubscriptionsForPrinterGroup(final PrinterGroup printerGroup) {
		// Reads all notification settings on each call, which happens once for each printer group
		// with no devices.
		return notificationSettingsRepository.findAll()
				.stream()
				.flatMap(notificationSettings -> notificationSettings.getPrinterGroupSubscriptions().stream())
				.filter(notificationSubscription -> printerGroup.equals(notificationSubscription.getPrinterGroup()));
	}

	private void updatePrinterTonerInformation() {
		// printer.snmp.enabled defaults to true. The printers' SNMPv3 attributes are loaded so
		// that the event handler has them.
		if (!configManager.getBoolean("printer.snmp.enabled", true)) {
			logger.debug("SNMP updated disabled globally.");
			return;
		}

		try {
			logger.debug("Updating toner information for all printers/devices.");
			PrinterFilter filter = new PrinterFilter();
			filter.setIncludeTemplate(false);
			final List<BasicPrinterWithAttributes> printers =
					printerManager.findBasicDevicesOfTypeWithAttributes(
							DeviceType.any(), filter, null, false, 0, 0,
							"toner.last-updated",
							"snmpv3.enabled",
							"snmpv3.username",
							"snmpv3.context-name",
							"snmpv3.auth-protocol",
							"snmpv3.auth-password",
							"snmpv3.privacy-protocol",
							"snmpv3.privacy-password");

			// When there are no printers, no event is published.
			if (!printers.isEmpty()) {
				applicationEventPublisher.publishEvent(Events.PrinterTonerUpdate.onPrinters(printers, false));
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
				// The stored status is compared with the freshly worked-out one, and a printer is
				// saved only when they differ.
				PrinterStatusEnum before = printer.getStatusWithoutUpdate();
				PrinterStatusEnum after = printer.getStatus();
				if (before != after) {
					// Status has changed, so save it.
					printerManager.savePrinter(printer);
				}
			}
			logger.debug("Completed printer status check.");
		} catch (Exception e) {
			logger.error("Error occurred processing printer status check: {}", e.getMessage(), e);
		}
	}

	private void fixDuplicateDatabaseData() {
		try (Connection conn = dataSource.getConnection()) {
			DBMaintenance dbm = new DBMaintenance(conn, null);
			// The database is changed only when duplicates are found and removed, and that case is
			// flagged to the application log as a warning.
			if (dbm.removeDuplicates()) {
				applicationLogManager.logRaw("",
						ApplicationLogLevelEnum.WARNING,
						"Found and fixed some duplicate database records. Please consider sending server.log "
								+ "and a database backup to support for further investigation.");
			}
		} catch (Throwable e) {
			logger.error("Error occurred checking for duplicate data. {}", e.getMessage(), e);
		}
	}

	private void updateUserAttributeModifiedTicks() {
		// Only the primary updates the shared attribute table. Site servers return without
		// touching it.
		if (!serverConfig.getServerType().isPrimary()) {
			return;
		}

		try (Connection conn = dataSource.getConnection()) {
			QueryRunner runner = new QueryRunner();
			long now = System.currentTimeMillis();
			// Every propagated user attribute gets the same current-time tick.
			String sql = "update tbl_user_attribute set modified_ticks  = ? where propagate = 'Y'";
			runner.update(conn, sql, now);
			logger.info("Updated modified_ticks to {})", now);
		} catch (Throwable e) {
			logger.error("Unable to update modified_ticks. Error: {}", e.getMessage(), e);
		}
	}

	private void unlinkGroupsFromDeletedPrinters() {
		logger.info("Unlinking groups from deleted printers");
		PrinterFilter printerFilter = new PrinterFilter();
		printerFilter.setDeleted(true);
		int count = printerManager.countPrinters(printerFilter);
		// paging
		final int batchSize = 100;
		for (int i = 0; i < count; i += batchSize) {
			List<Printer> printers = printerManager.findPrinters(printerFilter, null, false, i, batchSize);
			for (Printer printer : printers) {
				// Passing an empty list keeps no groups, which removes every group link of the
				// printer.
				printerManager.retainPrinterGroups(printer.getId(), new ArrayList<>());
			}
		}
	}

	private void updateDatabaseSizeStatisticsWeekly() {
		// Statistics are refreshed only on the first day of the week, so the counts span roughly a
		// week.
		if (!DateTimeUtils.isFirstDayOfWeek(new Date())) {
			return;
		}

		try (Connection conn = dataSource.getConnection()) {
			logger.info("Updating database size statistics");
			int printLogs = DatabaseUtils.countRowsInTable(conn, "tbl_printer_usage_log");
			Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
			int txnLogs = DatabaseUtils.countRowsInTable(conn, "tbl_account_transaction");

			long previousPrintLogs = configManager.getLong("db-stats.print-log-count");

			configManager.setLong("db-stats.print-log-count", printLogs);
			configManager.setLong("db-stats.account-trans-count", txnLogs);
			configManager.setLong("db-stats.last-updated", System.currentTimeMillis());
			// last-week is the growth since the previous weekly count. For example, 10,000 last
			// week and 12,500 now give 2,500. It is stored only when both counts are zero or more;
			// otherwise the logged value is 0.
			long lastWeekPrintLogs = 0L;
			if (previousPrintLogs >= 0 && printLogs >= 0) {
				lastWeekPrintLogs = printLogs - previousPrintLogs;
				configManager.setLong("db-stats.print-log-count.last-week", lastWeekPrintLogs);
			}

			int userCount = configManager.getInteger("stats.user-count");
			logger.info("Database size statistics - Print logs: {} (Week: {}), Txn logs: {}{}", printLogs,
					lastWeekPrintLogs, txnLogs, userCount > 0 ? ", Users: " + userCount : "");

		} catch (Throwable e) {
			logger.error("Error occurred calculating db size stats.{} ", e.getMessage(), e);
		}
	}

	private void startOptimizeInternalDBIfRequired() {
		// Only the internal DERBY database is optimised; every other type returns at once.
		if (serverConfig.getDatabaseType() != SupportedDatabases.DERBY) {
			// only optimize for internal databases
			return;
		}
		Calendar c = Calendar.getInstance();
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		// optimize statistics during first week of month
		if (dayOfMonth > BACKUP_INTERVAL) {
			logger.debug("Not in first week of month, skipping internal DB optimization.");
			return;
		}

		// perform the optimisation in a background thread
		Runnables.startInDaemonThread("optimize-db", () -> {
			Uninterruptibles.sleepUninterruptibly(2, TimeUnit.SECONDS); // 2 second pause
			try (Connection conn = dataSource.getConnection()) {
				SchemaUtils.optimizeInternalDB(conn, null);
			} catch (Exception e) {
				logger.error("Error occurred optimizing internal database. {}", e.getMessage(), e);
			}
		});
	}

	private void deleteOldData() {
		final int txnLogDays = configManager.getInteger("delete.acct-txn-log.days");
		final int appLogDays = configManager.getInteger("delete.app-log.days");
		// Print logs are never deleted while the PRINT module is unlicensed, whatever
		// delete.print-log.days holds.
		final int printLogDays = licenseManager.isModuleEnabled(ApplicationModuleEnum.PRINT) ?
				configManager.getInteger("delete.print-log.days") : -1;

		// Each category counts only when its days value is above zero. When none is, no connection
		// is opened.
		if (txnLogDays <= 0 && appLogDays <= 0 && printLogDays <= 0) {
			logger.debug("Old data deletion not enabled.");
			return;
		}

		logger.info("Deleting data older than (days): txnLogs={}, appLogs={}, printLogs={}", txnLogDays, appLogDays, printLogDays);
		try (Connection conn = dataSource.getConnection()) {
			MessageReceiver msgReceiver = new NullMessageReceiver();
			DBDataDeleter deleter = new DBDataDeleter(conn, msgReceiver);

			// App logs, transactions and print logs are deleted in that order on one connection. A
			// failure stops the later categories and is logged to both logs.
			if (appLogDays > 0) {
				int deleted = deleter.deleteOldAppLogs(appLogDays);
				if (deleted > 0) {
					applicationLogManager.logInfo(
							this.getClass(),
							"SystemManager.deleted-app-logs",
							Formatter.formatInteger(deleted, Locale.getDefault()),
							Formatter.formatInteger(appLogDays, Locale.getDefault()));
				}
			}
			if (txnLogDays > 0) {
				int deleted = deleter.deleteOldAccountTransactionLogs(txnLogDays);
				if (deleted > 0) {
					applicationLogManager.logInfo(
							this.getClass(),
							"SystemManager.deleted-acct-txn-logs",
							Formatter.formatInteger(deleted, Locale.getDefault()),
							Formatter.formatInteger(txnLogDays, Locale.getDefault()));
				}
			}
			if (printLogDays > 0) {
				int deleted = deleter.deleteOldPrintUsageLogs(printLogDays,
						configManager.getBoolean("delete.print-log.delete-associated-data"));
				if (deleted > 0) {
					applicationLogManager.logInfo(
							this.getClass(),
							"SystemManager.deleted-print-logs",
							Formatter.formatInteger(deleted, Locale.getDefault()),
							Formatter.formatInteger(printLogDays, Locale.getDefault()));
				}
			}

		} catch (Throwable e) {
			logger.error("Error occurred deleting old log data. {}", e.getMessage(), e);
			applicationLogManager.logError(this.getClass(), "SystemManager.delete-error", e.getMessage());
		}
	}

	private void sendLicenseWarningNotificationIfRequired() {
		LicenseManager.License license = licenseManager.getLicence();
		LicenseManager.LicenseStatusEnum status = license.getStatus();

		// Device statuses are checked before user statuses, so at most one notification is sent
		// per call.
		if (status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED_GRACE_PERIOD
				|| status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED) {
			adminNotificationManager.sendLicensedDevicesExceededNotification(license.getGracePeriodDevicesDaysRemaining());
		} else if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD
				|| status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED) {
			adminNotificationManager.sendLicensedUsersExceededNotification(license.getNumberOfLicensedUsers(),
					license.getAvailableUsers(), LicenseUtils.getNumberOfUsers(license),
					license.getGracePeriodDaysRemaining());
		}
	}

	/**
	 * Package-private. Only doRunScheduledReports reads the clock, so replacing it changes which
	 * report periods that method picks.
	 */
	void setClock(final Clock clock) {
		this.clock = clock;
	}

	private void doScanRepositoryMaintenance() {
		// Runs on primary and site servers alike, reading its settings from ConfigManager.
		ScanJobUtils.cleanupJobsBackup(configManager);
		ScanJobUtils.cleanupFailedJobs(configManager);
	}

	private void sendSubscriptionExpiryNotificationIfRequired() {
		try {
			subscriptionExpiryNotificationManager.sendSubscriptionExpiryNotifications();
		} catch (Exception e) {
			// Failures are logged at debug level only, so the rest of the daily pass goes on.
			logger.debug("Skipping expiry notification sending due to errors.", e);
		}
	}

	@Override
	public void runSubscriptionsTasks() {
		// Unlike the maintenance entry points, this runs without the setup, demo or primary
		// checks.
		logger.info("Running subscriptions scheduled task");
		subscriptionsSyncService.syncEntitlements();
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		// Spring sets this before @PostConstruct runs. It is read at start-up and later by the
		// binary RPC server thread.
		this.applicationContext = applicationContext;
	}
}
