/*
 * Boots the server process: main sets up fallback logging, registers a shutdown hook and calls
 * start. start runs a fixed sequence of logging, security, locale, database and upgrade steps,
 * then brings up the embedded web server and blocks until interrupted. The single EmbeddedServer
 * is reused in several modes: database-connection-error, upgrade, upgrade-error,
 * passive-monitoring, error and normal. Each temporary mode is stopped through stopWebServer
 * before the next one starts. A started-status file in the server logs directory is deleted early
 * in start, written once startup gets through, and deleted again by stop, which does its work once
 * per instance.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.domain.highavailabilityguard.HighAvailabilityGuard;
import biz.brarorex.pcng.domain.highavailabilityguard.HighAvailabilityGuardFactory;
import biz.brarorex.pcng.persistence.tools.Derby;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.persistence.tools.Upgrader;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.server.web.EmbeddedServer;
import biz.brarorex.pcng.server.web.JavaSecurityProperties;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.JreCompatibleLocaleApplication;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.StringMessageReceiver;
import biz.brarorex.pcng.util.TempFolderCleaner;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.SecureSerializationFilter;

import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Uninterruptibles;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * NOTE
 * Do not use JDK logging API from here as the embedded Jetty server may have
 * not configured the JDK bridge at this point.
 *
 * It is safe to use Log4j here.
 */
public class AppServer extends JreCompatibleLocaleApplication
{

    private static final Logger logger = LoggerFactory.getLogger(AppServer.class);

    /**
     * Status file that exists while the server is running.
     */
    private static final String STARTED_STATUS_FILE = "server.started.txt";

    /**
     * Logger name fragments. setupSiteServerLoggerDebugMode raises each fragment's logger config
     * to DEBUG when the fragment appears in a live logger's name.
     */
    private static final String[] LOGGER_NAMES = { "biz.brarorex", "com.papercut" };

    /**
     * Period in seconds between attempts by the database connection error server to reconnect to the configured
     * database.
     */
    private static final long DB_RETRY_PERIOD_SECS = 30;

    /**
     * Taken from ServerConfig.getInstance and passed to EmbeddedServer.create two fields below.
     * Field initialisers run in textual order, so this field must stay above embeddedServer.
     */
    private final ServerConfig config = ServerConfig.getInstance();

    private final ServerFileUtils serverFileUtils = new ServerFileUtils();

    /**
     * One instance for every mode. Each start-mode call is paired with stopWebServer before
     * another mode starts, except the last server started, which stays up until stop.
     */
    private final EmbeddedServer embeddedServer = EmbeddedServer.create(config);

    /**
     * Set at the end of stop, so a later call does nothing. For example, the shutdown hook running
     * after start's failure path has already called stop. Read and written only inside the
     * synchronized stop.
     */
    private boolean stopCompleted;

    public static void main(String[] args)
    {
        // Without an external Log4j configuration file, Log4j's built-in default configuration is
        // installed so that this error and later startup logging still have an output.
        if (System.getProperty("log4j.configurationFile") == null)
        {
            Configurator.initialize(new DefaultConfiguration());
            logger.error(
                    "log4j.configurationFile system property not " + "set, using auto discovered logging configuration");
        }

        try
        {
            // The JDK root logger is lowered to WARNING before anything logs through it; start
            // later replaces its handlers with the Log4j bridge.
            final java.util.logging.Logger jdkRootLogger = LogManager.getLogManager().getLogger("");
            if (jdkRootLogger != null)
            {
                jdkRootLogger.setLevel(Level.WARNING);
            }

            // An empty value clears the JDK's list of authentication schemes disabled for HTTPS
            // proxy tunnelling, so Basic authentication is allowed through a proxy.
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

            AppServer appServer = new AppServer();
            // The hook is an inner class bound to this instance, so JVM shutdown stops this same
            // server. It is registered before start because start blocks in waitForInterrupt and
            // may never return.
            final ServerShutdownHook shutdownHook = appServer.new ServerShutdownHook();
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            appServer.start();
        }
        catch (Exception e)
        {
            logger.error("Unable to start the server.", e);
        }
    }

    /**
     * The steps before the try block (banner, logging bridge, exception handler, deserialisation
     * filter, mail command map) are not guarded. Any Throwable after them is logged and answered
     * with stop rather than thrown.
     */
    public void start()
    {
        // Obtained once up front; it decides below whether this node first waits as a passive
        // standby.
        final HighAvailabilityGuard highAvailabilityGuard = HighAvailabilityGuardFactory.getInstance();

        // Log banner first
        logBanner(config);

        // Redirected JDK logging to Log4J before loading config as many things
        // are using the JDK logging API at this
        // time due to common library inter-dependencies.
        redirectJDKLoggingToLog4j();

        // Ensure all unexpected exceptions are logged.
        setupDefaultExceptionHandler();

        // Install global JVM level deserialisation filters that prevent
        // some security vulnerabilities.
        SecureSerializationFilter
                .installGlobalFilter(FilenameUtils.concat(config.getDataConfigPath(), "serialization-filter.properties"));

        // Ensure that Java Mail does not try to load plain text handlers. We
        // want to be safe and ensure that
        // the Java Mail system does not do any processing that will
        // write/delete files that we are not expecting.
        // We should never have situations where files are received over email
        // so just disable the file handlers
        // from magically doing any file operations unexpectedly.
        fixJafCommandMap();

        try
        {
            final ServerConfig.SSLConfig sslConfig = config.getSSLConfig();

            logger.info("Init security settings...");

            logger.info("Loaded secure config properties: {}", SecurityConfig.getLoadedProperties());

            // These JVM-wide security and TLS settings, and the key store and system properties
            // after them, are applied before any server socket or database connection is opened.
            JavaSecurityProperties.configure(sslConfig.isUsingStrongDefaults(),
                    config.isServerUseBouncyCastleCryptoProvider());

            ServerKeyStore.configureHighSecuritySSLCertificate();

            // The value comes from config as true or false, so the JDK session-ticket setting is
            // always set explicitly rather than left at its default.
            System.setProperty("jdk.tls.server.enableSessionTicketExtension",
                    String.valueOf(sslConfig.isSessionTicketExtensionEnabled()));

            if (sslConfig.isDebugOutputEnabled())
            {
                // Turns on JSSE debug output for all categories; it is printed to standard output
                // and is very verbose.
                System.setProperty("javax.net.debug", "all");
            }

            // Only non-primary servers that have site-server debug enabled get their logging
            // raised.
            if (!config.getServerType().isPrimary() && config.isSiteServerDebug())
            {
                setupSiteServerLoggerDebugMode();
            }

            // Timing starts after security setup, so the reported startup time excludes it.
            final Stopwatch stopWatch = Stopwatch.createStarted();

            logger.info("Starting {} server version: {}",
                    config.getServerType().isPrimary() ? "application" : "site",
                    ApplicationInfo.getInstance().getDisplayVersionWithPlatformInfo());

            logSystemDetails(config);

            final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            final List<String> arguments = runtimeMxBean.getInputArguments();

            logger.info("System runtime arguments: {}", arguments);

            // Runs before any date work below; it may replace the default locale and re-initialise
            // Log4j.
            fixCalendarLocale();

            // Removes a status file left by a run that did not stop cleanly, so the file only
            // reappears once this startup gets through.
            deleteStartedStatusFile();

            serverFileUtils.moveFiles(config.getInternalDataPath(), "mapdb", config.getEventStorePath());

            // Set before verifyDBConnection opens the first connection, so the Derby property is
            // already in place when the engine is used.
            configureDerbyDatabaseDefaultsIfRequired(config);

            logger.info("*** Preparing database connection ***");
            // Blocks, possibly indefinitely, until a connection succeeds; a connection-error page
            // is served meanwhile.
            verifyDBConnection(config);

            // Null means no upgrade was needed or it finished. A non-null exception replaces the
            // normal server with an upgrade-error page, but startup still writes the status file
            // and waits below.
            final Exception upgradeException = handleUpgrade(config);
            if (upgradeException != null)
            {
                // upgrade error server shown.. no need to continue
                embeddedServer.startUpgradeErrorServer(upgradeException, config);
            }
            else
            {
                if (config.getServerType().isSite() && !config.isPrimaryServerConfigured())
                {
                    // A site server is allowed to start up without a
                    // configured application server.
                    logger.debug("This is a site server that is not yet " + "configured against an application server.");
                }
                TempFolderCleaner.deleteObsoleteFiles(config.getTempFolderCleanupFontFilesMinAgeInDays());

                // A passive node serves a monitoring page and blocks in beginPassiveMonitoring.
                // When that returns, the page is stopped and continueAsActiveServer decides
                // whether to go on as a normal server or return without serving and without a
                // status file.
                if (highAvailabilityGuard.isPassiveServer())
                {
                    embeddedServer.startPassiveMonitoringServer(config);

                    highAvailabilityGuard.beginPassiveMonitoring();

                    stopWebServer();

                    if (!highAvailabilityGuard.continueAsActiveServer())
                    {
                        return;
                    }
                }

                // Reached by active nodes and by passive nodes that take over.
                highAvailabilityGuard.notifyServerStartup();

                logger.info("*** Starting web server ***");

                // If the normal server reports a start failure, this falls back to an error
                // server.
                startWebServer(config);
            }

            // The status file, started flag, reseller id and plugin log come only after a web
            // server (normal, error or upgrade-error) is up.
            createStartedStatusFile();

            config.setServerStarted();

            setupResellerApplicationInfo();

            logEnabledPlugins();

            logStartupCompleted(config, stopWatch);

            // Blocks the main thread until the embedded server is interrupted; on JVM exit the
            // shutdown hook runs stop.
            embeddedServer.waitForInterrupt();
        }
        catch (Throwable e)
        {
            // Errors are caught here too, so main's own catch only sees failures thrown before
            // start. The running server, if any, is stopped and logging is shut down.
            logger.error("Unable to start server. {}", e.getMessage(), e);
            stop();
        }
    }

    /**
     * Logs one summary line. For example, a 4 GiB heap limit is 4294967296 / 1024 / 1024 = 4096.0
     * MB, formatted with one decimal in US style.
     */
    private static void logSystemDetails(final ServerConfig config)
    {
        final double maxMemoryMB = (Runtime.getRuntime().maxMemory() / 1024.0) / 1024.0;
        final int availableProcessors = Runtime.getRuntime().availableProcessors();

        final long freeSpaceBytes = IOUtils.getFreeSpace(config.getServerHome());
        // -1 marks free space as unknown. A negative result from IOUtils.getFreeSpace leaves it
        // there, and the log line then omits the free-space field.
        double freeSpaceMB = -1.0;
        if (freeSpaceBytes >= 0)
        {
            freeSpaceMB = (freeSpaceBytes / 1024.0) / 1024.0;
        }

        final List<String> ipAddresses = NetworkUtils.getAllIpAddresses();

        if (config.getServerType().isSite())
        {
            logger.info("Primary server address: {}", config.getPrimaryServerAddress());
        }

        // Placeholders pair with the arguments in order. Optional parts are passed as empty
        // strings so they vanish: the database URL (external databases only), free space, and the
        // primary IP (when no addresses were found).
        logger.info(
                "System details - max memory: {} MB, processors: {}, "
                        + "database: {}{}, home: \"{}\"{}, hostname: {}, IP addresses: {}{}, "
                        + "Server ID: {}, time-zone: {}, calendar: {}, " + "locale: {}, encoding: {}",
                Formatter.formatNumber(maxMemoryMB, 1, Locale.US),
                availableProcessors,
                config.getDatabaseType(),
                config.isUsingInternalDatabase() ? "" : ", database url: " + config.getDatabaseURL(),
                config.getServerHome(),
                freeSpaceMB < 0 ? "" : ", free space: " + Formatter.formatNumber(freeSpaceMB, 1, Locale.US) + " MB",
                NetworkUtils.getComputerName(),
                ipAddresses,
                ipAddresses.isEmpty() ? "" : " (Primary: " + NetworkUtils.getIpAddress() + ")",
                config.getServerUuid(),
                TimeZone.getDefault().getID(),
                java.util.Calendar.getInstance().getClass().getSimpleName(),
                Locale.getDefault(),
                Charset.defaultCharset());
    }

    /**
     * Never throws to the caller. Returns null when the database needed no work or every upgrade
     * and init step finished, otherwise the exception that stopped them.
     */
    private @Nullable Exception handleUpgrade(final ServerConfig config)
    {
        Exception upgradeException = null;
        try
        {

            // Init is a plain flag, while the upgrade flag has three states: null means no
            // previous-version data was found.
            final DbState dbState = DbState.detect(config.getBootConfig());
            boolean initRequired = dbState.getInitRequired();
            Boolean upgradeRequired = dbState.getUpgradeRequired();

            // Example: with upgradeRequired null and initRequired false, the block is still
            // entered, because the upgrade need is then decided by Upgrader after any internal
            // database upgrade.
            if (upgradeRequired == null || upgradeRequired || initRequired)
            {
                try
                {
                    final StringMessageReceiver msgs = new StringMessageReceiver();
                    // An upgrade page is served for the whole upgrade and can show the progress
                    // text in msgs. The finally block stops it even when a step throws.
                    embeddedServer.startUpgradeServer(config, msgs);

                    boolean skipBackup = false;
                    if (dbState.isUpgradeInternalDb())
                    {
                        Upgrader.performInternalDbUpgrade(config.getBootConfig(), msgs);
                        // After an internal database upgrade, the later schema upgrade is told to
                        // skip its backup.
                        skipBackup = true;
                    }

                    if (upgradeRequired == null)
                    {
                        // Previous version data not detected so alternative
                        // upgrade method being used.
                        // This is tested after internal database upgrade has
                        // completed.
                        upgradeRequired = Upgrader.isUpgradeRequired(config.getBootConfig());
                    }

                    // By now upgradeRequired is non-null, because the null case was replaced just
                    // above, so unboxing it cannot throw.
                    if (upgradeRequired)
                    {
                        Upgrader.performUpgradeIfRequired(config.getBootConfig(), msgs, skipBackup);
                    }

                    // Initialisation runs only after any upgrade has finished.
                    if (initRequired)
                    {
                        Upgrader.performDatabaseInit(config.getBootConfig(), msgs);
                    }

                    msgs.setMessage("\n\nUpgrade complete, starting server....");
                }
                finally
                {
                    // A failure to stop the upgrade page is only logged. This keeps it from hiding
                    // an upgrade exception or turning a successful upgrade into an error result.
                    try
                    {
                        stopWebServer();
                    }
                    catch (Exception e)
                    {
                        logger.warn("Failed to stop Jetty: {}", String.valueOf(e));
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Error occurred starting server: {}", e.getMessage(), e);
            // Returned so that start shows the upgrade-error server instead of starting normally.
            upgradeException = e;
        }
        return upgradeException;
    }

    /**
     * Surrounds the title with dash lines of the same length; a 40-character title gets 40 dashes
     * above and below.
     */
    private static void logBanner(final ServerConfig serverConfig)
    {
        final ApplicationInfo ai = ApplicationInfo.getInstance();
        final String appName = String.format("--- Starting%s %s Server - %s ---",
                ai.isPaperCutBrand() ? " PaperCut " + ai.getApplicationEdition() : "",
                serverConfig.getServerType().isPrimary() ? "Application" : "Site",
                ai.getDisplayVersion());

        final String bannerDecorator = Strings.repeat("-", appName.length());

        logger.info(bannerDecorator);
        logger.info(appName);
        logger.info(bannerDecorator);
    }

    /**
     * Acts only when the system locale uses a non-Gregorian calendar. If the current default
     * locale does too, it is replaced via LocaleUtils, stored in config and made the JVM default,
     * and Log4j is re-initialised from the bundled properties. Otherwise only a warning is logged.
     */
    private void fixCalendarLocale()
    {
        if (LocaleUtils.isSystemLocaleUsingNonGregorianCalendar())
        {
            // Captured before the default locale changes, so the log message names the previous
            // calendar class.
            final String calendarName = java.util.Calendar.getInstance().getClass().getSimpleName();

            final Locale currentLocale = Locale.getDefault();
            if (LocaleUtils.isLocaleUsingNonGregorianCalendar(currentLocale))
            {
                final Locale newLocale = LocaleUtils.fixRegionlessAndNonGregorianLocale(currentLocale);

                logger.info(
                        "Changing to locale using the gregorian calendar previously: {}. New Locale: {}",
                        calendarName,
                        newLocale);

                config.setInitialSystemLocale(newLocale);
                Locale.setDefault(newLocale);

                // Dates that are interpreted differently when logging. Reset the log configuration to fix the display.
                try
                {
                    final URL log4JProps = this.getClass().getResource("/log4j2.properties");
                    if (log4JProps != null)
                    {
                        logger.info("Resetting log configuration to reset time-zone.");
                        try (InputStream propsStream = log4JProps.openStream())
                        {
                            final ConfigurationSource source = new ConfigurationSource(propsStream);
                            // Any failure while reloading is only logged, and startup continues
                            // with the existing logging setup.
                            Configurator.initialize(null, source);
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error("Unable to reload logging after timezone reset. {}", e.getMessage());
                }
            }
            else
            {
                logger.warn("Detected locale using non-Gregorian calendar. Locale: {}, Calendar: {}",
                        currentLocale,
                        calendarName);
            }
        }
    }

    /**
     * embeddedServer.start reports failure as an Optional value rather than throwing. On failure
     * the partly started server is stopped and an error server is started with the root cause, so
     * the page shows the innermost exception rather than its wrappers.
     */
    private void startWebServer(final ServerConfig config) throws Exception
    {
        Throwable unavailableException = embeddedServer.start().orElse(null);
        if (unavailableException != null)
        {
            logger.error("Error occurred starting server. Start error server.", unavailableException);
            unavailableException = Throwables.getRootCause(unavailableException);

            // Stop previous server
            stopWebServer();
            embeddedServer.startErrorServer(unavailableException, config);
        }
    }

    /**
     * Synchronized together with stopCompleted, so concurrent calls from start's failure path and
     * the shutdown hook shut down only once. The HA guard is notified and the status file deleted
     * in finally, even when stopping the web server fails.
     */
    public synchronized void stop()
    {
        if (!stopCompleted)
        {
            try
            {
                logger.info("Stopping server.");

                stopWebServer();

                logger.info("Stopped server.");
            }
            catch (Exception e)
            {
                logger.error("Unable to stop server", e);
            }
            finally
            {
                HighAvailabilityGuardFactory.getInstance().notifyServerShutdown();

                deleteStartedStatusFile();
            }

            try
            {
                // Log4j is shut down last so the messages above are still written; nothing is
                // logged after this point.
                org.apache.logging.log4j.LogManager.shutdown();
            }
            catch (Exception e)
            {
                // ignore
            }

            stopCompleted = true;
        }
    }

    /**
     * On failure, prints every thread's state to standard error to show what blocked the stop,
     * then rethrows so each caller decides whether to ignore it.
     */
    private void stopWebServer() throws Exception
    {
        try
        {
            embeddedServer.stop();
        }
        catch (Exception e)
        {
            logger.warn("Could not gracefully stop the server, dumping threads...", e);
            threadDump();

            throw e;
        }
    }

    private static void threadDump()
    {
        final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // The two true arguments include locked monitors and ownable synchronizers in each
        // ThreadInfo.
        ThreadInfo[] infos = bean.dumpAllThreads(true, true);
        for (ThreadInfo info : infos)
        {
            System.err.println(info);
        }
    }

    /**
     * Returns empty whenever a connection opens, even if its metadata cannot be read, and
     * otherwise returns the exception. SQLExceptions get database-specific logging through
     * logDatabaseErrors; other exceptions get a plain error log.
     */
    private static Optional<Exception> testDBConnection(final BootConfig config)
    {
        try (Connection connection = SchemaUtils.openConnection(config))
        {
            try
            {
                final DatabaseMetaData dbmd = connection.getMetaData();
                // This only gets major/minor version that database reports.
                // Note: there is the string form also available which
                // has the full version including features like beta/alpha tag.
                logger.info(
                        "Database: {}, Version: {}, Database version: {}.{}",
                        dbmd.getDatabaseProductName(),
                        dbmd.getDatabaseProductVersion(),
                        dbmd.getDatabaseMajorVersion(),
                        dbmd.getDatabaseMinorVersion());
                logger.info("Database driver: {}, Version: {}", dbmd.getDriverName(), dbmd.getDriverVersion());
            }
            catch (final SQLException e)
            {
                // A metadata failure is not treated as a connection failure.
                logger.info("Database: Not Detected");
            }

            return Optional.empty();
        }
        catch (SQLException e)
        {
            logDatabaseErrors(config, e);
            return Optional.of(e);
        }
        catch (Exception e)
        {
            logger.error("Unable to establish database connection. {}", e.getMessage(), e);
            return Optional.of(e);
        }
    }

    /**
     * Does not return until a connection opens. After a first failure it serves a connection-error
     * page built on connInfo and retries every DB_RETRY_PERIOD_SECS seconds, updating the times,
     * last error and retry count the page can show. The page is stopped before returning.
     */
    private void verifyDBConnection(final ServerConfig config)
    {
        final Exception initialError = testDBConnection(config.getBootConfig()).orElse(null);

        if (initialError == null)
        {
            logger.debug("Database connection verified");
            return;
        }

        logger.info("Unable to establish database connection. The connection will be retried every {} seconds",
                DB_RETRY_PERIOD_SECS);

        final DbConnectionErrorInfo connInfo = new DbConnectionErrorInfo(initialError, DB_RETRY_PERIOD_SECS);
        // Example: a failure at t = 1,000,000 ms sets the next retry to 1,030,000 ms (30 * 1000 ms
        // ahead).
        connInfo.setNextRetryTime(new Date(System.currentTimeMillis() + (DB_RETRY_PERIOD_SECS * 1000)));
        embeddedServer.startDBConnectionErrorServer(config, connInfo);

        // Wait and re-test db connection
        while (true)
        {
            // Also reset at the top of every pass, so the first pass writes the same value again
            // just before its wait.
            connInfo.setNextRetryTime(new Date(System.currentTimeMillis() + (DB_RETRY_PERIOD_SECS * 1000)));
            // The wait is uninterruptible, so interrupting the main thread cannot end the loop;
            // only a successful connection does.
            Uninterruptibles.sleepUninterruptibly(DB_RETRY_PERIOD_SECS, TimeUnit.SECONDS);
            logger.info("Re-testing database connection ...");

            // The connection is opened only as a test and is closed at once by try-with-resources.
            try (Connection ignored = SchemaUtils.openConnection(config.getBootConfig()))
            {
                logger.info("Database connection established.  Starting server.");
                break;
            }
            catch (SQLException e)
            {
                connInfo.setLastError(e);
                logDatabaseErrors(config.getBootConfig(), e);
            }
            catch (Exception e)
            {
                connInfo.setLastError(e);
                logger.error("Unable to establish database connection. {}", e.getMessage(), e);
            }

            // Reached only after a failed attempt, since the break skips these updates on success.
            connInfo.setLastRetryTime(new Date());
            connInfo.setRetryCount(connInfo.getRetryCount() + 1);
        }

        try
        {
            // A failure to stop the error page is logged, not thrown, so startup continues now
            // that the database is reachable.
            stopWebServer();
        }
        catch (Exception e)
        {
            logger.error("Error stopping DB error server.", e);
        }
    }

    /**
     * For the internal Derby database, a recognised error first gets an extra log line from
     * Derby.toKnownError. The exception is then logged by DatabaseUtils.logAllSQLErrors in every
     * case.
     */
    private static void logDatabaseErrors(final BootConfig config, final SQLException e)
    {
        if (config.isUsingInternalDatabase())
        {
            Derby.withConfig(config).toKnownError(e).ifPresent(logger::error);
        }
        DatabaseUtils.logAllSQLErrors("Unable to establish database connection.", e);
    }

    private static void configureDerbyDatabaseDefaultsIfRequired(final ServerConfig config)
    {
        if (config.getDatabaseType() == SupportedDatabases.DERBY)
        {
            // Force the Derby to calculate much more frequently.
            // Usually it only calculates when the total estimated join size hits 1mb, but
            // this can be too slow for a lot of smaller sized joins (6 table joins between 200 records...)
            final int maxJoinMemoryKB = (int) ((Runtime.getRuntime().maxMemory() / 1024.0) * 0.15);
            // Worked example: a 1 GiB max heap is 1,048,576 KB; times 0.15 that is 157,286.4,
            // which the int cast truncates to 157,286 KB.
            System.setProperty("derby.language.maxMemoryPerTable", String.valueOf(maxJoinMemoryKB));
        }
    }

    /**
     * Package-private and reads the config singleton, so the absolute path can be built without an
     * AppServer instance.
     */
    static String getStartedStatusFilePath()
    {
        final ServerConfig conf = ServerConfig.getInstance();
        final File f = new File(conf.getServerLogsDir(), STARTED_STATUS_FILE);
        return f.getAbsolutePath();
    }

    /**
     * A missing file only gives a debug message, and any exception is swallowed, so start and stop
     * carry on regardless.
     */
    private static void deleteStartedStatusFile()
    {
        try
        {
            File f = new File(getStartedStatusFilePath());
            if (!f.delete())
            {
                logger.debug("Failed to delete started status file: {}", f.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Create a new status file to indicate that the server is started.
     */
    private static void createStartedStatusFile()
    {
        logger.debug("Create started status file.");
        // FileWriter overwrites any existing file. The contents are a '#'-prefixed readable
        // timestamp line followed by the epoch milliseconds.
        try (final PrintWriter file = new PrintWriter(new FileWriter(getStartedStatusFilePath())))
        {
            // PRINT THE CONTENTS TO THE FILE
            file.println("#" + new Date());
            file.println(System.currentTimeMillis());
        }
        catch (IOException e)
        {
            logger.warn("Unable to write startup status file.", e);
        }
    }

    /**
     * Reads the install data file as UTF-8, treating it as empty when it is missing or unreadable.
     * The reseller id is set from the first matching marker, with "-itsltduk" checked before
     * "-upstream"; with no match the id is left unchanged.
     */
    @SuppressWarnings("deprecation")
    private void setupResellerApplicationInfo()
    {
        File installDataFile = new File(config.getInstallHome(), ".install-data.dat");
        String installData = "";
        try
        {
            if (installDataFile.exists())
            {
                installData = IOUtils.readFile(installDataFile, Charsets.UTF_8);
            }
            else
            {
                logger.debug("Install data file missing.");
            }
        }
        catch (IOException e)
        {
            logger.debug("Unable to read install data file", e);
            // ignore
        }

        if (StringUtils.containsIgnoreCase(installData, "-itsltduk"))
        {
            ApplicationInfo.getInstance().setResellerId("itsltduk");
        }
        else if (StringUtils.containsIgnoreCase(installData, "-upstream"))
        {
            ApplicationInfo.getInstance().setResellerId("upstream");
        }
    }

    private static void logEnabledPlugins()
    {
        logger.info("Enabled plugins: {}", getEnabledPlugins());
    }

    /**
     * Lists the simple class names of the plugins PluginManager returns for EnableablePlugin with
     * the true flag.
     */
    private static List<String> getEnabledPlugins()
    {
        return PluginManager
                .getInstance()
                .getPlugins(EnableablePlugin.class, true)
                .stream()
                .map(plugin -> plugin.getClass().getSimpleName())
                .collect(Collectors.toList());
    }

    /**
     * An inner class so run reaches this instance's stop; the thread name identifies it in thread
     * dumps.
     */
    private class ServerShutdownHook extends Thread
    {
        ServerShutdownHook()
        {
            super("server-shutdown-hook");
        }

        @Override
        public void run()
        {
            AppServer.this.stop();
            // Delays the end of this hook, and so JVM exit, by 500 ms after stop returns.
            Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Send all logging that goes to JDK logging API to Log4j2 logging.
     * <p>
     * JDK logging API used by many components (Apache HttpClient etc) .
     */
    private static void redirectJDKLoggingToLog4j()
    {
        // Every handler is removed from the JDK root logger and replaced by a single
        // JavaToLog4JHandler, so JDK log records reach Log4j instead of the JDK console handler.
        final java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        // Remove JDK root logger handlers
        for (Handler h : rootLogger.getHandlers())
        {
            java.util.logging.Logger.getLogger("").removeHandler(h);
        }
        rootLogger.addHandler(new JavaToLog4JHandler());
    }

    private static void setupDefaultExceptionHandler()
    {
        // Applies to threads that have no handler of their own. The exception is also passed as
        // the final argument so Log4j prints its stack trace.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            logger.error("Exception in thread \"{}\". {}", t.getName(), e.getMessage(), e);
        });
    }

    /**
     * Every mailcap entry starting with text/plain is dropped, so the default command map never
     * registers text/plain handlers; all other entries pass through unchanged.
     */
    private static void fixJafCommandMap()
    {
        CommandMap.setDefaultCommandMap(new MailcapCommandMap()
        {
            @Override
            public synchronized void addMailcap(String mail_cap)
            {
                if (!mail_cap.startsWith("text/plain"))
                {
                    super.addMailcap(mail_cap);
                }
            }
        });
    }

    /**
     * Reads the bundled log4j2.properties only to check logger.app.level. If it is not already
     * debug, the matching LOGGER_NAMES configs are set to DEBUG and the loggers are refreshed. A
     * missing or unreadable file leaves all levels as they are.
     */
    private static void setupSiteServerLoggerDebugMode()
    {
        final Properties props = new Properties();
        try (InputStream configStream = AppServer.class.getResourceAsStream("/log4j2.properties"))
        {
            if (configStream == null)
            {
                logger.error("Unable to find logging configuration file.");
                return;
            }
            props.load(configStream);
        }
        catch (IOException e)
        {
            logger.error("Cannot load logging configuration file.", e);
            return;
        }

        if (!"debug".equalsIgnoreCase(props.getProperty("logger.app.level")))
        {
            final LoggerContext ctx = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
            final Configuration config = ctx.getConfiguration();

            for (final org.apache.logging.log4j.core.Logger log4jLogger : ctx.getLoggers())
            {
                for (String loggerName : LOGGER_NAMES)
                {
                    if (log4jLogger.getName().contains(loggerName))
                    {
                        // getLoggerConfig returns the closest matching configuration, which can be
                        // a parent or the root config when that exact name is not configured.
                        final LoggerConfig lg = config.getLoggerConfig(loggerName);
                        lg.setLevel(org.apache.logging.log4j.Level.DEBUG);
                    }
                }
            }

            // Do not update the configuration here, this will result in a reconfigure taking place
            ctx.updateLoggers();
        }
    }

    /**
     * Asks embeddedServer whether the start failed, then prints the development banner. Elapsed
     * time is logged in milliseconds at debug, and in whole seconds at info, or at error along
     * with the failure. Seconds are truncated, so 2,900 ms shows as 2.
     */
    private void logStartupCompleted(final ServerConfig config, final Stopwatch stopWatch) throws IOException
    {
        final Throwable startError = embeddedServer.startFailed().orElse(null);

        logStartupBanner(config, startError);

        logger.debug("Server started in {} milliseconds.", stopWatch.elapsed(TimeUnit.MILLISECONDS));
        if (startError != null)
        {
            logger.error("Server started in {} seconds with error: {}",
                    stopWatch.elapsed(TimeUnit.SECONDS),
                    String.valueOf(startError));
        }
        else
        {
            logger.info("Server started in {} seconds.", stopWatch.elapsed(TimeUnit.SECONDS));
        }
    }

    /**
     * Prints only in the development environment. It prints the banner resource if present, then a
     * line with the application name, version and either Started or the failure text. Being static
     * synchronized keeps two calls' output from interleaving.
     */
    private static synchronized void logStartupBanner(final ServerConfig config,
            @Nullable final Throwable startError)
            throws IOException
    {
        if (config.isRunningInDevelopmentEnvironment())
        {
            // A relative resource name, so it is looked up in this class's package.
            try (InputStream banner = AppServer.class.getResourceAsStream("banner"))
            {
                if (banner != null)
                {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(banner, StandardCharsets.UTF_8)))
                    {
                        reader.lines().forEachOrdered(System.out::println);
                    }
                }
            }

            System.out.println(ApplicationInfo.getInstance().getApplicationName()
                    + " "
                    + ApplicationInfo.getInstance().getDisplayVersionWithBuildDate()
                    + " - "
                    + (startError == null ? "Started" : "Failed To Start :-(")
            );
        }
    }
}
