/*
 * Drives server start-up and the recurring housekeeping of the server. On start it applies logging
 * and locale settings and starts licensing, then hands slower work (binary RPC, net provider,
 * external devices, pool monitoring) to daemon threads that wait for the server to be up. Daily
 * maintenance runs account and directory syncs, period reports, licence warnings, toner refresh,
 * weekly size statistics and duplicate repair. Scheduled backups export the database, prune old
 * data and backup files, then may optimise an internal Derby database. Settings come from the
 * config manager, and database work borrows connections from the injected data source and closes
 * them in finally blocks.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.AccountSyncIntervalEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.net.NetProviderService;
import biz.brarorex.pcng.persistence.tools.DBDataDeleter;
import biz.brarorex.pcng.persistence.tools.DBExport;
import biz.brarorex.pcng.persistence.tools.DBMaintenance;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.PluginUtilsImpl;
import biz.brarorex.pcng.plugin.PluginUtilsPlugin;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterTonerManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.NullMessageReceiver;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.webservices.binrpc.BinaryRPCServer;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Collaborators and the application context are injected through the setters at the end, and each
 * one is read through its getter at the moment of use.
 */
public class SystemManagerImpl extends ServiceBase implements SystemManager,
        ApplicationContextAware {

    private static final Logger logger = Logger.getLogger(SystemManagerImpl.class);

    /**
     * Captured once when the class is initialised, before setupDefaultLocale ever changes the JVM
     * default, so passing a null locale restores the JVM's starting locale.
     */
    private static final Locale INITAL_SYSTEM_DEFAULT_LOCALE = Locale.getDefault();

    // Last day of the month on which the internal DB optimization may run
    private static final int BACKUP_INTERVAL = 7;

    /**
     * Source of every connection used by backups, old-data deletion, duplicate repair, size counts
     * and optimisation; each user closes its connection in a finally block.
     */
    private DataSource _dataSource;

    /**
     * Spring context given through setApplicationContext; plugin setup, pool monitoring and the
     * binary RPC server read it, so it must be set before systemInitialization runs.
     */
    private ApplicationContext _ctx;

    private AccountManager _accountManager;

    private AccountSyncOperations _accountSyncOperations;

    private AdminNotificationManager _adminNotificationManager;

    private BackgroundTaskManager _backgroundTaskManager;

    private ConfigManager _configManager;

    private ExtAccountManager _extAccountManager;

    private PrinterManager _printerManager;

    private PrinterTonerManager _printerTonerManager;

    private ExtDeviceManager _extDeviceManager;

    private LicenseManager _licenseManager;

    private NotificationManager _notificationManager;

    private ReportManager _reportManager;

    private SynchronisationManager _synchronisationManager;

    public SystemManagerImpl() {}

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#systemInitialization()
     */
    public void systemInitialization() {

        // Logging is configured first so that every later step logs under the chosen debug level;
        // reading the flag needs the config manager already injected.
        setupDebugMode(getDebugMode());

        setupLicenseInfo();

        // A null locale from getDefaultLocale (setting absent or blank) resets the JVM default to
        // the starting locale.
        setupDefaultLocale(getDefaultLocale());
        // This step only logs the pool settings and starts a monitoring daemon thread; its
        // failures are logged and do not stop start-up.
        setupDBConnectionPoolLogging();

        // Notification defaults and the template account are prepared only once initial setup has
        // been completed; on a fresh install they are skipped.
        if (getConfigManager().getBoolean("system.setup-completed")) {

            getNotificationManager().setupNotificationDefaults();
            getAccountManager().createTemplateAccountIfRequired();
        }

        // Each of the following steps either finishes quickly or hands its work to a daemon
        // thread, so this method returns without waiting for the web server to be up.
        startNetProviderServiceIfRequired();
        startBinaryRPCServer();
        setupExternalDevicesIfRequired();
        setupExternalAccountProviderIfRequired();
        setupPlugins();
        logServerConfigInfo();
    }

    private void logServerConfigInfo() {

        ConfigManager cm = getConfigManager();

        // Multi-account details are written only at debug level; the info line just records that
        // the feature is on.
        if (cm.getBoolean("multi-personal-accounts.enable")) {
            logger.info("Server is configured to use multiple personal accouunts.");
            if (logger.isDebugEnabled()) {
                logger.debug("Multi-account config: "
                        + cm.getLongString("multi-personal-accounts.definitions", ""));
                logger.debug("Cash account type: "
                        + cm.getString("multi-personal-accounts.cash-account-type"));
            }
        }

        // A value of 0 or less means updateDatabaseSizeStatistics has never stored counts, so the
        // statistics line is skipped until that first runs on a first day of the week.
        long dbStatsUpdateTime = cm.getLong("db-stats.last-updated");
        if (dbStatsUpdateTime > 0) {
            int userCount = getConfigManager().getInteger("stats.user-count");
            int printLogs = cm.getInteger("db-stats.print-log-count");
            int txnLogs = cm.getInteger("db-stats.account-trans-count");

            logger.info("Database size statistics"
                    + " - users: "
                    + userCount
                    + ", "
                    + "print logs: "
                    + printLogs
                    + ", "
                    + "account transactions: "
                    + txnLogs
                    + ", "
                    + "updated: "
                    + new Date(dbStatsUpdateTime));
        }
    }

    private void setupExternalAccountProviderIfRequired() {

        try {
            // A blank class name means no external account provider: nothing is configured and
            // nothing is logged.
            String providerClass =
                    getConfigManager().getString("ext.acct-prov.class-name");

            if (StringUtils.isNotBlank(providerClass)) {

                Properties p =
                        getConfigManager().getPropertiesWithPrefix(
                                "ext.acct-prov.props.");

                // Copies the prefixed properties into a new set with the prefix removed, e.g.
                // ext.acct-prov.props.timeout=30 becomes timeout=30; keys without the prefix are
                // copied unchanged.
                Properties provProps = new Properties();
                for (Iterator<Object> iter = p.keySet().iterator(); iter.hasNext();) {
                    String prop = (String) iter.next();
                    String value = p.getProperty(prop);

                    if (prop.startsWith("ext.acct-prov.props.")) {
                        prop = prop.substring("ext.acct-prov.props.".length());
                    }
                    provProps.setProperty(prop, value);
                }

                // The provider name for the application log is read through safeGetProviderName
                // only after the class name and properties are set.
                getExtAccountManager().setProviderClassName(providerClass, provProps);
                getApplicationLogManager().logInfo(
                        this.getClass(),
                        "SystemManager.using-ext-acct-prov",
                        getExtAccountManager().safeGetProviderName());
            }
        } catch (Exception e) {
            // Any exception, including one from loading the provider class, is recorded in the
            // application log and the server log but does not stop initialisation.
            getApplicationLogManager().logInfo(
                    this.getClass(),
                    "SystemManager.unable-to-init-ext-acct-prov",
                    e.getMessage());
            logger.error("Failed to initialize external account provider.", e);
        }
    }

    private void setupPlugins() {
        // Only enabled plugins are given the context; each call is wrapped separately, so a plugin
        // that throws, even an Error, does not stop the others.
        List<SpringContextPlugin> plugins =
                PluginManager.getInstance().getPlugins(SpringContextPlugin.class,
                        /* includeDisabledPlugins= */false);

        for (SpringContextPlugin plugin : plugins) {
            try {
                plugin.setApplicationContext(_ctx);
            } catch (Throwable t) {
                logger.error("Error occurred executing 'setApplicationContext' on plugin: "
                        + plugin
                        + ". "
                        + t.getMessage(), t);
            }
        }

        List<PluginUtilsPlugin> utilsPlugins =
                PluginManager.getInstance().getPlugins(
                        PluginUtilsPlugin.class,
                        /* includeDisabledPlugins= */false);

        if (utilsPlugins.size() > 0) {
            logger.debug("Initialising Command plugins. Count: " + utilsPlugins.size());

            // One PluginUtilsImpl built on the context is shared by every utility plugin.
            PluginUtilsImpl pluginUtils = new PluginUtilsImpl(_ctx);
            for (Iterator iterator = utilsPlugins.iterator(); iterator.hasNext();) {
                PluginUtilsPlugin plugin = (PluginUtilsPlugin) iterator.next();
                try {
                    plugin.setPluginUtils(pluginUtils);
                } catch (Throwable t) {
                    logger.error("Error occurred executing 'setPluginUtils' on plugin: "
                            + plugin
                            + ". "
                            + t.getMessage(), t);
                }
            }
        }
    }

    private void setupDBConnectionPoolLogging() {

        // The casts expect both named beans to be c3p0 pools; a missing bean or another pool type
        // throws, which the catch below turns into an error log, so start-up continues without
        // monitoring.
        try {
            // Get each connection pool
            final ComboPooledDataSource mainDS =
                    (ComboPooledDataSource) _ctx
                            .getBean("internalDataSourceMain");
            final ComboPooledDataSource secondaryDS =
                    (ComboPooledDataSource) _ctx
                            .getBean("internalDataSourceSecondary");

            logger.debug("Database connection pool settings (main)      - "
                    + "Max pool size: "
                    + mainDS.getMaxPoolSize()
                    + ", "
                    + "Min pool size: "
                    + mainDS.getMinPoolSize()
                    + ", "
                    + "Max idle time: "
                    + mainDS.getMaxIdleTime()
                    + ", "
                    + "Max idle time (Excess): "
                    + mainDS.getMaxIdleTimeExcessConnections());

            logger.debug("Database connection pool settings (secondary) - "
                    + "Max pool size: "
                    + secondaryDS.getMaxPoolSize()
                    + ", "
                    + "Min pool size: "
                    + secondaryDS.getMinPoolSize()
                    + ", "
                    + "Max idle time: "
                    + secondaryDS.getMaxIdleTime()
                    + ", "
                    + "Max idle time (Excess): "
                    + secondaryDS.getMaxIdleTimeExcessConnections());

            // The monitor loops forever, so it runs on a named daemon thread that does not hold
            // the JVM open at shutdown.
            Thread dbPoolThread = new Thread(new Runnable() {
                public void run() {
                    performDBConnectionPoolLogging(mainDS, secondaryDS);
                }
            }, "db-connection-logger");

            dbPoolThread.setDaemon(true);
            dbPoolThread.start();
        } catch (Exception e) {
            logger.error("Unable to set up DB connection pool logging.", e);
        }
    }

    /**
     * Polls both pools forever: it tracks peak totals, writes a daily info line with the peaks,
     * and at debug level logs connection and memory figures whenever the main pool is above its
     * minimum or has changed.
     */
    protected void performDBConnectionPoolLogging(ComboPooledDataSource pds,
            ComboPooledDataSource secondaryDS) {
        int lastMainTotal = 0;
        int lastMainActive = 0;

        // Poll period: 5 seconds after a debug line is written, 20 seconds while nothing new is
        // worth logging.
        long debugWaitMillis = 1000 * 5;

        final int minPoolSizeMain = pds.getMinPoolSize();
        int mainPeakTotal = 0;
        int secPeakTotal = 0;
        // Whole days since the epoch in UTC (86,400,000 ms per day); e.g. 1,700,000,000,000 ms
        // gives day 19675.
        long lastLoggedPeakSizeDay = System.currentTimeMillis() / 86400000;

        while (true) {
            try {
                // Interrupts are swallowed, so the thread just polls again.
                Thread.sleep(debugWaitMillis);
            } catch (InterruptedException e) {}

            final long currentDay = System.currentTimeMillis() / 86400000;
            // When the UTC day number changes, the peaks seen so far are logged at info; they are
            // not reset, so each figure is the highest since the thread started.
            if (lastLoggedPeakSizeDay != currentDay) {
                logger.info("Peak database pools sizes"
                        + " - Main: "
                        + mainPeakTotal
                        + ", "
                        + "Secondary: "
                        + secPeakTotal);
                lastLoggedPeakSizeDay = currentDay;
            }

            try {
                // Any exception while reading pool counts is ignored and the loop keeps running
                // with the previous wait.
                final int mainTotal = pds.getNumConnectionsDefaultUser();
                final int mainActive = pds.getNumBusyConnectionsDefaultUser();
                final int mainIdle = pds.getNumIdleConnectionsDefaultUser();
                final int secTotal = secondaryDS.getNumConnectionsDefaultUser();

                // Peaks are updated on every poll, even with debug logging off, so the daily info
                // line reflects every sample.
                mainPeakTotal = Math.max(mainTotal, mainPeakTotal);
                secPeakTotal = Math.max(secTotal, secPeakTotal);

                // Example: min pool size 5 with total 5 and active 2, both unchanged since the
                // last debug line, logs nothing and sets a 20 s wait; a total of 6, or any change
                // in total or active, logs and sets 5 s.
                if (logger.isDebugEnabled()
                        && (mainTotal > minPoolSizeMain || mainTotal != lastMainTotal || mainActive != lastMainActive)) {

                    final Runtime r = Runtime.getRuntime();
                    final Locale l = Locale.getDefault();

                    // Heap figures are in whole megabytes, e.g. 536,870,912 bytes free formats as
                    // 512, using the current default locale for grouping.
                    final String freeMemoryMB =
                            Formatter.formatNumber(
                                    r.freeMemory() / 1024.0 / 1024.0,
                                    0 /* decimal places */,
                                    l);
                    final String totalMemoryMB =
                            Formatter.formatNumber(
                                    r.totalMemory() / 1024.0 / 1024.0,
                                    0 /* decimal places */,
                                    l);
                    final String maxMemoryMB =
                            Formatter.formatNumber(
                                    r.maxMemory() / 1024.0 / 1024.0,
                                    0 /* decimal places */,
                                    l);

                    logger.debug("Database connections (total/active/idle/peak) - "
                            + "Main: "
                            + mainTotal
                            + "/"
                            + mainActive
                            + "/"
                            + mainIdle
                            + "/"
                            + mainPeakTotal

                            + ", "
                            + "Secondary: "
                            + secTotal
                            + "/"
                            + secondaryDS.getNumBusyConnectionsDefaultUser()
                            + "/"
                            + secondaryDS.getNumIdleConnectionsDefaultUser()
                            + "/"
                            + secPeakTotal

                            + ", "
                            + "Memory MB (free/total/max): "
                            + freeMemoryMB
                            + "/"
                            + totalMemoryMB
                            + "/"
                            + maxMemoryMB

                            + ", "
                            + "DB URL: "
                            + pds.getJdbcUrl());
                    // Last values advance only when a line is logged, so changes are measured
                    // against the last logged state.
                    lastMainTotal = mainTotal;
                    lastMainActive = mainActive;
                    debugWaitMillis = 1000 * 5;
                } else {
                    // Extend the wait if connection was relatively stable
                    debugWaitMillis = 1000 * 20;
                }
            } catch (Exception e) {
            /* no-op */
            }
        }
    }

    /**
     * Starts the binary RPC server on a daemon thread that first blocks until the server reports
     * it has started, so initialisation is not held up.
     */
    private void startBinaryRPCServer() {

        Thread t = new Thread(new Runnable() {
            public void run() {

                ServerConfig.getInstance().waitForServerToStart();
                BinaryRPCServer.startServer(_ctx);
            }
        }, "bin-rpc-start-thread");

        t.setDaemon(true);
        t.start();
    }

    private void setupExternalDevicesIfRequired() {

        // Device integration starts only when enabled; the thread waits for server start before
        // initialising all devices, and errors are only logged.
        if (getExtDeviceManager().isExtDeviceIntegrationEnabled()) {

            Thread t = new Thread(new Runnable() {
                public void run() {

                    ServerConfig.getInstance().waitForServerToStart();

                    try {
                        try {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Initialising the external devices.");
                            }
                            getExtDeviceManager().initialiseAll();
                        } catch (Exception e) {
                            logger.error(
                                    "Error occurred setting up external devices. " + e.getMessage(),
                                    e);
                        }
                    } catch (Exception e) {
                        logger.error(
                                "Error occurred initialising device integration. " + e.getMessage(),
                                e);
                    }
                }
            }, "device-startup");

            t.setDaemon(true);
            t.start();
        }
    }

    private void setupLicenseInfo() {
        getLicenseManager().initialiseLicensing();
    }

    private void startNetProviderServiceIfRequired() {

        ServerConfig conf = ServerConfig.getInstance();
        ConfigManager cm = getConfigManager();

        // Clear any previous net status
        cm.setString("net.provider.status", "");
        cm.setLong("net.provider.status-time", -1);

        // Without the hosted-mode config file under the server home the service is not started,
        // and the status keys stay cleared.
        if (!NetProviderService.netConfigFileExistsForHostedMode(conf.getServerHome())) {
            logger.debug("Net provider config does not exist, so don't try to start.");
            return;
        }

        // NORM_PRIORITY - 2 is 5 - 2 = 3, below normal priority; both the thread group and the
        // thread are daemon.
        int threadPriority = Thread.NORM_PRIORITY - 2;
        final ThreadGroup threadGroup = new ThreadGroup("net-service");
        threadGroup.setDaemon(true);

        final Thread svc = new Thread(threadGroup, new Runnable() {
            public void run() {

                final ServerConfig conf = ServerConfig.getInstance();
                // Polls the server-started flag every 10 seconds, ignoring interrupts, then runs
                // the service with the server home and the port read at thread start.
                int serverPort = conf.getServerPort();

                // Let server start before running NetProviderService
                while (!conf.isServerStarted()) {
                    try {
                        logger.debug("Waiting for server to start before starting net provider service.");
                        Thread.sleep(1000 * 10);
                    } catch (InterruptedException e) {}
                }

                NetProviderService.runServiceHostedInAppServer(conf.getServerHome(), serverPort);
            }
        }, "net-service");

        svc.setPriority(threadPriority);
        svc.setDaemon(true);
        svc.start();
    }

    /**
     * Reloads log4j from the log4j.properties resource on the classpath and forces one logger to
     * DEBUG when debug is on; when it is off, the file's own levels apply.
     */
    private void setupDebugMode(boolean isDebug) {

        if (logger.isDebugEnabled()) {
            logger.debug("Setting up debug mode: " + isDebug);
        }

        Properties props = new Properties();
        try {
            InputStream configStream =
                    this.getClass().getResourceAsStream("/log4j.properties");

            // If the resource is missing or unreadable, the current logging configuration is left
            // as it is.
            if (configStream == null) {
                logger.error("Unable to find logging configuration file.");
                return;
            }

            props.load(configStream);
            configStream.close();
        } catch (IOException e) {
            logger.error("Cannot load logging configuration file.", e);
            return;
        }

        if (isDebug) {
            props.setProperty("log4j.logger.biz.papercut", "DEBUG");
        }

        // Resetting first removes appenders and levels set earlier, so repeated calls from
        // setDebugMode do not stack configuration.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(props);

        if (logger.isDebugEnabled()) {
            logger.debug("Debug mode is set to: " + Boolean.toString(isDebug));
        }
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#getDebugMode()
     */
    public boolean getDebugMode() {
        // Reads the persisted flag; systemInitialization applies it at start-up.
        return getConfigManager().getBoolean("system.enable-debug");
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#setDebugMode(boolean)
     */
    public void setDebugMode(boolean debugMode) {
        // Persists first, then reconfigures logging at once, so the choice also holds after a
        // restart.
        getConfigManager().setBoolean("system.enable-debug", debugMode);
        setupDebugMode(debugMode);
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#runDailyMaintenanceTasks()
     */
    public void runDailyMaintenanceTasks() {

        // No maintenance task runs before initial setup is completed.
        if (!getConfigManager().getBoolean("system.setup-completed")) {
            logger.debug("Skipping maintenance tasks as setup not yet complete.");
            return;
        }

        // Captured once so that every period check below uses the same instant, even if the
        // earlier tasks take long.
        Date now = new Date();

        // Do account sync if configured to run daily.
        if (getConfigManager().getString("account.sync.interval").equals(
                AccountSyncIntervalEnum.DAILY.getName())) {

            // Only the DAILY interval is handled here; other intervals are not run by this method.
            logger.info("Performing daily account sync");

            AccountSyncOperations.AccountSyncResponse response =
                    getAccountSyncOperations().performScheduledAccountSync();

            logger.info("Daily account sync complete. "
                    + "Added "
                    + response.getCreated()
                    + " accounts, "
                    + "updated "
                    + response.getUpdated()
                    + " accounts.");
        }

        if (!getConfigManager().getBoolean("schedule.auto-sync")) {
            logger.debug("Automatic user/group sync is disabled. Skipping sync.");
        } else {

            // One task ID serves whichever sync variant runs below.
            String taskID = TaskStatus.getUniqueTaskID();

            TaskStatus taskStatus = null;

            try {
                // With user sync on, users and groups are synced; otherwise only groups are.
                if (getConfigManager().getBoolean("schedule.auto-sync.user")) {

                    taskStatus = new TaskStatus("User/Group Sync", taskID);
                    getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);

                    boolean updateUserDetails =
                            getConfigManager().getBoolean(
                                    "user-source.update-user-details");

                    getSynchronisationManager().syncUsersAndGroups(
                            false,
                            updateUserDetails,
                            taskStatus);

                } else {
                    taskStatus = new TaskStatus("Group Sync", taskID);
                    getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
                    getSynchronisationManager().syncAllGroups(taskStatus);
                }
            } finally {
                // Marking the status complete in finally means a failed sync also stops showing as
                // running; the exception still propagates and skips every task after it.
                taskStatus.setComplete(true);
            }
        }

        // Schedule daily reports
        getReportManager().runScheduledReports(ReportSchedulePeriod.DAILY);

        // Schedule weekly reports
        if (DateTimeUtils.isFirstDayOfWeek(now)) {
            // Periods stack: on a day that starts both a week and a month, daily, weekly and
            // monthly reports all run, plus fortnightly if that day also starts a fortnight.
            getReportManager().runScheduledReports(ReportSchedulePeriod.WEEKLY);
        }

        // Schedule fortnightly reports
        if (DateTimeUtils.isFirstDayOfFortnight(now)) {
            getReportManager().runScheduledReports(ReportSchedulePeriod.FORTNIGHTLY);
        }

        // Schedule monthly reports
        if (DateTimeUtils.isFirstDayOfMonth(now)) {
            getReportManager().runScheduledReports(ReportSchedulePeriod.MONTHLY);
        }

        // Send license notification if required.
        sendLicenseWarningNotificationIfRequired();

        // Update printer toner and other information via SNMP if enabled.
        updatePrinterTonerInformation();

        // Weekly things

        if (DateTimeUtils.isFirstDayOfWeek(now)) {
            // Table counts run only on the first day of the week, judged by the same now.
            updateDatabaseSizeStatistics();
        }

        // Runs last; its own errors are caught and logged.
        fixDuplicateData();
    }

    private void updatePrinterTonerInformation() {

        // The second argument makes SNMP updates default to enabled when the key is absent.
        if (!getConfigManager().getBoolean("printer.snmp.enabled", true)) {
            logger.debug("SNMP updated disabled globally.");
            return;
        }

        try {
            logger.debug("Updating toner information for all printers/devices.");
            PrinterFilter filter = new PrinterFilter();
            // Template printers are excluded; every other printer returned gets a toner update
            // request.
            filter.setIncludeTemplate(false);

            List<Printer> l = getPrinterManager().findPrinters(filter, "", false, -1, -1);

            for (Printer printer : l) {
                getPrinterTonerManager().requestTonerUpdate(printer, false);
            }
        } catch (Exception e) {
            // A failure stops requests for the remaining printers but is only logged, so daily
            // maintenance continues.
            logger.error("Error occurred processing overnight toner updates: " + e.getMessage(), e);
        }
    }

    private void fixDuplicateData() {

        Connection conn = null;
        try {
            conn = getDataSource().getConnection();

            // A null message receiver is passed; the result of removeDuplicates decides whether a
            // warning goes to the application log.
            DBMaintenance dbm = new DBMaintenance(conn, null /* msgReceiver */);
            if (dbm.removeDuplicates()) {
                getApplicationLogManager()
                        .logRaw(
                                "",
                                ApplicationLogLevelEnum.WARNING,
                                "Found and fixed some duplicate database records. Please consider sending server.log and a database backup to support for further investigation.");
            }
        } catch (Throwable e) {
            // Throwable is caught, so even an Error here is logged and not passed to the
            // maintenance caller.
            logger.error("Error occurred checking for duplicate data. " + e.getMessage(), e);
            return;
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    private void updateDatabaseSizeStatistics() {
        Connection conn = null;
        try {
            logger.info("Updating database size statistics");

            conn = getDataSource().getConnection();

            // Three tables are counted on one connection with a one-second pause between counts.
            int printLogs = DatabaseUtils.countRowsInTable(conn, "tbl_printer_usage_log");
            Thread.sleep(1000);
            int netLogs = DatabaseUtils.countRowsInTable(conn, "tbl_net_usage_log");
            Thread.sleep(1000);
            int txnLogs = DatabaseUtils.countRowsInTable(conn, "tbl_account_transaction");

            // These stored counts are what logServerConfigInfo prints at the next start;
            // last-updated is written after all counts.
            getConfigManager().setLong("db-stats.print-log-count", printLogs);
            getConfigManager().setLong("db-stats.account-trans-count", txnLogs);
            getConfigManager().setLong("db-stats.net-log-count", netLogs);
            getConfigManager().setLong(
                    "db-stats.last-updated",
                    System.currentTimeMillis());

            int userCount = getConfigManager().getInteger("stats.user-count");

            // Net logs and users appear only when above zero, e.g. 1200 print logs, 300
            // transactions, 0 net logs and 0 users log just the print and transaction parts.
            logger.info("Database size statistics"
                    + " - Print logs: "
                    + printLogs
                    + ", Txn logs: "
                    + txnLogs
                    + (netLogs > 0 ? ", Net logs: " + netLogs : "")
                    + (userCount > 0 ? ", Users: " + userCount : ""));

        } catch (Throwable e) {
            logger.error("Error occurred calculating db size stats. " + e.getMessage(), e);
            return;
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#doScheduledDatabaseBackupIfEnabled()
     */
    public void doScheduledDatabaseBackupIfEnabled() {

        // With automatic backups off, old-data deletion, backup pruning and optimisation are
        // skipped as well.
        if (!getConfigManager().getBoolean("backup.enable-automatic-backups")) {
            logger.debug("Automatic backups not enabled. Skipping backup");
            return;
        }

        TaskStatus taskStatus =
                new TaskStatus("automatic-backup",
                        TaskStatus.getUniqueTaskID());
        // backupDatabase throws on failure, so the deletion and pruning below run only after a
        // successful export.
        backupDatabase(taskStatus);

        // Clean up any data that may need to be deleted (if enabled).
        deleteOldData();

        // Clean up backups
        int keepDays = getConfigManager().getInteger("backup.days-to-keep");
        // A negative value keeps every file and also returns before the internal database
        // optimisation.
        if (keepDays < 0) {
            logger.debug("keep for days set to forever");
            return;
        }

        logger.debug("cleaning up any old backup files");
        File backupDir = new File(ServerConfig.getInstance().getBackupDir());

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only files named export-*.zip are candidates; other files in the backup
                // directory are left alone.
                return name.startsWith("export-") && name.endsWith(".zip");
            }
        };

        // Keep a minimum of 1 copy, and roughly 1 copy per week
        int minBackupFilesToKeep = Math.max(1, keepDays / 7);
        // Example: keepDays 30 always keeps the max(1, 30 / 7) = 4 newest files and deletes older
        // ones only if modified more than 30 days ago; keepDays 3 gives max(1, 0) = 1.
        Date oldestAllowedDate = DateTimeUtils.addDays(new Date(), -keepDays);

        File[] files = backupDir.listFiles(filter);

        // Order the array to get the most recent ones first.
        Arrays.sort(files, new Comparator<File>() {
            // Newest first by modification time; equal times compare as 0.
            public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                }

                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                }
                return 0;
            }
        });

        // Files after the first minBackupFilesToKeep are candidates; with keepDays 0 the cut-off
        // is now, so every candidate is deleted.
        if (files.length > minBackupFilesToKeep) {
            File[] deletableFiles =
                    (File[]) ArrayUtils.subarray(files, minBackupFilesToKeep, files.length);

            for (File file : deletableFiles) {
                Date dateModified = new Date(file.lastModified());

                if (dateModified.before(oldestAllowedDate)) {
                    logger.debug("Deleting old backup file: " + file.getName());
                    // A failed delete is logged and the loop goes on with the next file.
                    if (!file.delete()) {
                        logger.error("Could not delete old backup file: " + file.getName());
                    }
                }
            }
        }

        // Do the DB optimization on a different thread.
        startOptimizeInternalDBIfRequired();
    }

    private void startOptimizeInternalDBIfRequired() {

        // Runs only when the configured database type is exactly Derby.
        if (!ServerConfig.getInstance().getDatabaseType().equals("Derby")) {
            // Can't optimize non-internal DB.
            return;
        }

        Calendar c = Calendar.getInstance();
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        // Days 1 to 7 pass; the 8th or later returns here.
        if (dayOfMonth > BACKUP_INTERVAL) {
            logger.debug("Not in first week of month, skipping internal DB optimization.");
            return;
        }

        // Optimisation runs on its own daemon thread after a 2-second pause, with its own
        // connection, so the backup caller returns first.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Short delay before starting the optimization.
                    Thread.sleep(1000 * 2);
                } catch (InterruptedException e1) {}

                Connection conn = null;

                try {
                    conn = getDataSource().getConnection();
                    SchemaUtils.optimizeInternalDB(conn, null /* log receiver */);
                } catch (Exception e) {
                    logger.error("Error occurred optimizing internal database. " + e.getMessage(), e);
                    return;
                } finally {
                    DbUtils.closeQuietly(conn);
                }
            }
        }, "optimize-db");

        t.setDaemon(true);
        t.start();
    }

    /**
     *  This method deletes old data which is older than the configured
     *  date.
     */
    private void deleteOldData() {

        // Each retention value of 0 or below disables that category; print and net values stay -1
        // unless their module is licensed.
        int txnLogDays =
                getConfigManager().getInteger("delete.acct-txn-log.days");
        int appLogDays =
                getConfigManager().getInteger("delete.app-log.days");
        int printLogDays = -1;
        int netLogDays = -1;

        if (getLicenseManager().isModuleEnabled(ApplicationModuleEnum.PRINT)) {
            printLogDays =
                    getConfigManager().getInteger("delete.print-log.days");
        }

        if (getLicenseManager().isModuleEnabled(ApplicationModuleEnum.NET)) {
            netLogDays =
                    getConfigManager().getInteger("delete.net-log.days");
        }

        // Example: txn 0, app 0, and a print setting of 365 with the print module unlicensed (so
        // -1) means nothing is deleted and the method returns.
        if (txnLogDays <= 0 && appLogDays <= 0 && printLogDays <= 0 && netLogDays <= 0) {
            logger.debug("Old data deletion not enabled.");
            return;
        }

        logger.info("Deleting data older than (days): "
                + "txnLogs="
                + txnLogDays
                + ", "
                + "appLogs="
                + appLogDays
                + ", "
                + "printLogs="
                + printLogDays
                + ", "
                + "netLogs="
                + netLogDays);

        Connection conn = null;
        try {
            conn = getDataSource().getConnection();

            // Ignore these messages. They aren't sent to any user.
            MessageReceiver msgReceiver = new NullMessageReceiver();

            // All four deletions share one connection and run in the order app, transaction,
            // print, net; a failure in one skips those after it.
            DBDataDeleter deleter = new DBDataDeleter(conn, msgReceiver);

            if (appLogDays > 0) {
                int deleted = deleter.deleteOldAppLogs(appLogDays);
                // Only non-zero deletions are recorded in the application log, with counts
                // formatted for the default locale.
                if (deleted > 0) {
                    getApplicationLogManager().logInfo(
                            this.getClass(),
                            "SystemManager.deleted-app-logs",
                            Formatter.formatInteger(deleted, Locale.getDefault()),
                            Formatter.formatInteger(appLogDays, Locale.getDefault()));
                }
            }

            if (txnLogDays > 0) {
                int deleted = deleter.deleteOldAccountTransactionLogs(txnLogDays);
                if (deleted > 0) {
                    getApplicationLogManager().logInfo(
                            this.getClass(),
                            "SystemManager.deleted-acct-txn-logs",
                            Formatter.formatInteger(deleted, Locale.getDefault()),
                            Formatter.formatInteger(txnLogDays, Locale.getDefault()));
                }
            }

            if (printLogDays > 0) {
                int deleted = deleter.deleteOldPrintUsageLogs(printLogDays);
                if (deleted > 0) {
                    getApplicationLogManager().logInfo(
                            this.getClass(),
                            "SystemManager.deleted-print-logs",
                            Formatter.formatInteger(deleted, Locale.getDefault()),
                            Formatter.formatInteger(printLogDays, Locale.getDefault()));
                }
            }

            if (netLogDays > 0) {
                int deleted = deleter.deleteOldNetUsageLogs(netLogDays);
                if (deleted > 0) {
                    getApplicationLogManager().logInfo(
                            this.getClass(),
                            "SystemManager.deleted-net-logs",
                            Formatter.formatInteger(deleted, Locale.getDefault()),
                            Formatter.formatInteger(netLogDays, Locale.getDefault()));
                }
            }
        } catch (Throwable e) {
            // Errors go to both the server log and the application log.
            logger.error("Error occurred deleting old log data. " + e.getMessage(), e);
            getApplicationLogManager()
                    .logError(this.getClass(), "SystemManager.delete-error", e.getMessage());
            return;
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#backupDatabaseNow()
     */
    public void backupDatabaseNow() {

        // Uses the same task name as the scheduled backup, but skips old-data deletion, file
        // pruning and optimisation.
        TaskStatus taskStatus =
                new TaskStatus("automatic-backup",
                        TaskStatus.getUniqueTaskID());

        backupDatabase(taskStatus);
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#backupDatabase(biz.brarorex.pcng.util.TaskStatus)
     */
    public String backupDatabase(TaskStatus taskStatus) {

        Connection conn = null;
        try {

            // The status is registered before connecting so the task is visible while the export
            // runs.
            getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);

            conn = getDataSource().getConnection();

            DBExport dbie = new DBExport(conn, taskStatus);

            // The returned path of the export written to the backup directory is also this
            // method's result.
            String exportFile =
                    dbie.exportDatabaseToDir(ServerConfig.getInstance().getBackupDir());

            // The last-run time is stored only after a successful export.
            getConfigManager().setLong(
                    "system.backup.last-run-time",
                    System.currentTimeMillis());

            logger.info("Database successfully backed up to: " + exportFile);

            getApplicationLogManager().logInfo(
                    this.getClass(),
                    "SystemManager.log-backup-success",
                    exportFile);

            return exportFile;

        } catch (Exception e) {

            logger.error("Error backing up database. ", e);

            getApplicationLogManager().logError(
                    this.getClass(),
                    "SystemManager.log-backup-failed",
                    e.getMessage());

            // Failures are wrapped in ApplicationException, so callers such as
            // doScheduledDatabaseBackupIfEnabled stop at this point.
            throw new ApplicationException("Error backing up database. " + e.getMessage(), e);

        } finally {
            // The status is marked complete on success and failure alike.
            taskStatus.setComplete(true);
            DbUtils.closeQuietly(conn);
        }
    }

    private void setupDefaultLocale(Locale locale) {

        // Null resets; any other locale replaces the JVM-wide default, which every later
        // Locale.getDefault call sees, including the pool monitor and deletion messages.
        if (locale == null) {
            // Reset to original system default.
            locale = INITAL_SYSTEM_DEFAULT_LOCALE;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("System locale set to: " + locale.toString());
        }

        Locale.setDefault(locale);
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#getDefaultLocale()
     */
    public Locale getDefaultLocale() {

        // An absent or blank setting yields null, which setupDefaultLocale treats as the starting
        // system locale.
        String l = getConfigManager().getString("system.default-locale", null);
        Locale locale = null;
        if (StringUtils.isNotBlank(l)) {
            locale = LocaleUtils.getLocaleFromString(l);
        }
        return locale;
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.SystemManager#setDefaultLocale(java.util.Locale)
     */
    public void setDefaultLocale(Locale locale) {
        String loc;
        // Null is stored as an empty string, which getDefaultLocale reads back as null, so
        // clearing the locale round-trips.
        if (locale == null) {
            loc = "";
        } else {
            loc = locale.toString();
        }
        getConfigManager().setString("system.default-locale", loc);
        setupDefaultLocale(locale);
    }

    /**
     * Send the license warning, if required.
     */
    private void sendLicenseWarningNotificationIfRequired() {

        // Only the two users-exceeded statuses trigger the notification, and it is sent on each
        // daily maintenance run while the status holds.
        if (getConfigManager().getBoolean("notify.errors.license.enable")) {

            LicenseManager.License license = getLicenseManager().getLicence();
            LicenseManager.LicenseStatusEnum status = license.getStatus();

            if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD
                    || status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED) {

                getAdminNotificationManager().sendLicensedUsersExceededNotification(
                        license.getNumberOfLicensedUsers(),
                        license.getNumberOfUsersInDatabase(),
                        license.getGracePeriodDaysRemaining());
            }
        }
    }

    /**
     * @return the _backgroundTaskManager
     */
    public BackgroundTaskManager getBackgroundTaskManager() {
        // Holds the TaskStatus objects registered by syncs and backups.
        return _backgroundTaskManager;
    }

    /**
     * @param backgroundTaskManager the _backgroundTaskManager to set
     */
    public void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
        _backgroundTaskManager = backgroundTaskManager;
    }

    /**
     * @return the _configManager
     */
    public ConfigManager getConfigManager() {
        // Source and store of every setting this class reads or writes.
        return _configManager;
    }

    /**
     * @param configManager the _configManager to set
     */
    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    /**
     * @return the _synchronisationManager
     */
    public SynchronisationManager getSynchronisationManager() {
        return _synchronisationManager;
    }

    /**
     * @param synchronisationManager the _synchronisationManager to set
     */
    public void setSynchronisationManager(SynchronisationManager synchronisationManager) {
        _synchronisationManager = synchronisationManager;
    }

    /**
     * @return the _dataSource
     */
    public DataSource getDataSource() {
        // Read at each use, so a replaced data source takes effect on the next maintenance or
        // backup call.
        return _dataSource;
    }

    /**
     * @param dataSource the _dataSource to set
     */
    public void setDataSource(DataSource dataSource) {
        _dataSource = dataSource;
    }

    /**
     * @return the _extAccountManager
     */
    public ExtAccountManager getExtAccountManager() {
        return _extAccountManager;
    }

    /**
     * @param extAccountManager the _extAccountManager to set
     */
    public void setExtAccountManager(ExtAccountManager extAccountManager) {
        _extAccountManager = extAccountManager;
    }

    /**
     * @return the _notificationManager
     */
    public NotificationManager getNotificationManager() {
        return _notificationManager;
    }

    /**
     * @param notificationManager the _notificationManager to set
     */
    public void setNotificationManager(NotificationManager notificationManager) {
        _notificationManager = notificationManager;
    }

    /**
     * @return the _reportManager
     */
    public ReportManager getReportManager() {
        return _reportManager;
    }

    /**
     * @param reportManager the _reportManager to set
     */
    public void setReportManager(ReportManager reportManager) {
        _reportManager = reportManager;
    }

    /**
     * @return the _licenseManager
     */
    public LicenseManager getLicenseManager() {
        return _licenseManager;
    }

    /**
     * @param licenseManager the _licenseManager to set
     */
    public void setLicenseManager(LicenseManager licenseManager) {
        _licenseManager = licenseManager;
    }

    /**
     * @return the _extDeviceManager
     */
    public ExtDeviceManager getExtDeviceManager() {
        return _extDeviceManager;
    }

    /**
     * @param extDeviceManager the _extDeviceManager to set
     */
    public void setExtDeviceManager(ExtDeviceManager extDeviceManager) {
        _extDeviceManager = extDeviceManager;
    }

    /**
     * @return the _accountSyncOperations
     */
    public AccountSyncOperations getAccountSyncOperations() {
        return _accountSyncOperations;
    }

    /**
     * @param accountSyncOperations the _accountSyncOperations to set
     */
    public void setAccountSyncOperations(AccountSyncOperations accountSyncOperations) {
        _accountSyncOperations = accountSyncOperations;
    }

    /**
     * @return the _accountManager
     */
    public AccountManager getAccountManager() {
        return _accountManager;
    }

    /**
     * @param accountManager the _accountManager to set
     */
    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    /* (non-Javadoc)
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this during bean set-up; systemInitialization needs it before it runs.
        _ctx = applicationContext;
    }

    /**
     * @return the _adminNotificationManager
     */
    public AdminNotificationManager getAdminNotificationManager() {
        return _adminNotificationManager;
    }

    /**
     * @param adminNotificationManager the _adminNotificationManager to set
     */
    public void setAdminNotificationManager(AdminNotificationManager adminNotificationManager) {
        _adminNotificationManager = adminNotificationManager;
    }

    /**
     * @return the _printerManager
     */
    public PrinterManager getPrinterManager() {
        return _printerManager;
    }

    /**
     * @param printerManager the _printerManager to set
     */
    public void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    /**
     * @return the _printerTonerManager
     */
    public PrinterTonerManager getPrinterTonerManager() {
        return _printerTonerManager;
    }

    /**
     * @param printerTonerManager the _printerTonerManager to set
     */
    public void setPrinterTonerManager(PrinterTonerManager printerTonerManager) {
        _printerTonerManager = printerTonerManager;
    }
}
