/*
 * Exports users, printers, accounts, servers and printer usage logs as CSV files, once for each
 * data-integration config read from the .properties files in the integrations home directory.
 * Spring events for startup, nightly runs, single types, usage logs, environment values and
 * cleanup each queue a task on one single-thread executor, so exports run one after another. A
 * task picks the configs that enable a type, has that type's loader read one day's records inside
 * a transaction, and hands them to the type's exporter. Full runs then rewrite the
 * environment-values file, delete files older than each config's limit and remove empty
 * directories.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.ConfigProperty;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.persistence.ServerDAO;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.util.ConfigFile;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.togglz.core.util.Strings;

@Service
public class DataExportEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(DataExportEventHandler.class);

    /**
     * File-name suffix that marks a file in the integrations home as an export config; it is
     * matched against the lowercased name, so ".PROPERTIES" also counts.
     */
    private static final String CONFIG_FILE_EXT = ".properties";

    private final TransactionHelper transactionHelper;

    private final ConfigManager configManager;

    /**
     * Maps each Type to its loader and exporter; it is filled once in the constructor and only
     * read after that.
     */
    final TypeHandlerMap handlers;

    /**
     * Resolved once at construction from the reports.csv-charset setting and shared by every
     * exporter and by the environment-values writer, so a changed setting takes effect only in a
     * new instance.
     */
    private final Charset csvCharSet;

    /**
     * Replaced as a whole list on reload, not edited in place; an empty list makes every export,
     * environment write and cleanup do nothing.
     */
    private List<DataExportConfig> dataExportConfigs;

    // This service is using a single threaded Executor service so any export operation
    // submitted to it will be executed serially, one at a time.
    private ExecutorService executorService = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("data-export-csv-writer").build());

    /**
     * Typed constants for each exportable kind of data; the type parameter ties a constant to the
     * record class its loader returns and its exporter writes, which lets TypeHandlerMap return
     * correctly typed handlers.
     */
    public static class Type<T> extends org.apache.commons.lang.enums.Enum {
        private static final long serialVersionUID = -2335544470752158445L;

        private Type(final String name) {
            super(name);
        }

        public static final Type<User> USERS = new Type<>("USERS");
        public static final Type<Printer> PRINTERS = new Type<>("PRINTERS");
        public static final Type<PrinterUsageLog> PRINTER_USAGE_LOG = new Type<>("PRINTER_USAGE_LOG");
        public static final Type<Account> ACCOUNTS = new Type<>("ACCOUNTS");
        public static final Type<Server> SERVERS = new Type<>("SERVERS");

        @SuppressWarnings("unchecked")
        public static List<Type<?>> getEnumList() {
            return getEnumList(Type.class);
        }

        /**
         * Returns the bare name, e.g. "USERS"; getAllExportTypes lowercases it and log messages
         * print it.
         */
        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * The getters cast the stored pair members back using the key's type parameter; this holds
     * because addHandler only accepts a loader and exporter of the key's type. Asking for a Type
     * never registered makes map.get return null, and the getter then throws NullPointerException.
     */
    public static class TypeHandlerMap {
        private final Map<Type<?>, Pair<DataLoader<?>, DataExporter<?>>> map = new HashMap<>();

        @SuppressWarnings("unchecked")
        public <T> DataLoader<T> getLoader(final Type<T> type) {
            return (DataLoader<T>) map.get(type).get0();
        }

        @SuppressWarnings("unchecked")
        public <T> DataExporter<T> getExporter(final Type<T> type) {
            return (DataExporter<T>) map.get(type).get1();
        }

        /**
         * Registering the same type again replaces its earlier pair.
         */
        public <T> void addHandler(final Type<T> type, final DataLoader<T> loader, final DataExporter<T> exporter) {
            map.put(type, Pair.from(loader, exporter));
        }
    }

    public List<DataExportConfig> getDataExportConfigs() {
        return dataExportConfigs;
    }

    void setDataExportConfigs(final List<DataExportConfig> dataConfigs) {
        this.dataExportConfigs = dataConfigs;
    }

    /**
     * Later submissions go to the new executor; tasks already queued on the previous one stay on
     * it.
     */
    void setExecutorService(final ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * configManager is assigned before getCSVCharset runs because that method reads from it, and
     * the charset is resolved before the handlers are built because every exporter receives it.
     */
    @Autowired
    public DataExportEventHandler(
            final TransactionHelper transactionHelper,
            final UserDAO userDAO,
            final PrinterUsageLogDAO printerUsageLogDAO,
            final PrinterDAO printerDAO,
            final AccountDAO accountDAO,
            final ServerDAO serverDAO,
            final ConfigManager configManager
    ) {
        this.transactionHelper = transactionHelper;
        this.configManager = configManager;

        this.dataExportConfigs = loadDataExportConfigs(ServerConfig.getInstance().getDataIntegrationsHome());
        this.csvCharSet = this.getCSVCharset();
        this.handlers = new TypeHandlerMap();

        handlers.addHandler(Type.USERS, new UserDataLoader(userDAO), new UserDataExporter(csvCharSet));
        handlers.addHandler(Type.PRINTERS, new PrinterDataLoader(printerDAO), new PrinterDataExporter(csvCharSet));
        handlers.addHandler(Type.PRINTER_USAGE_LOG, new PrinterUsageLogDataLoader(printerUsageLogDAO), new PrinterUsageLogDataExporter(csvCharSet));
        handlers.addHandler(Type.ACCOUNTS, new AccountDataLoader(accountDAO), new AccountDataExporter(csvCharSet));
        handlers.addHandler(Type.SERVERS, new ServerDataLoader(serverDAO), new ServerDataExporter(csvCharSet));
    }

    /**
     * At system start, runs the historical export for every type, without re-reading configs.
     */
    @EventListener
    public void handleStartUpEvent(final Events.SystemStarted event) {
        loadDataIntegrations(false);
    }

    /**
     * With reload true, the configs are re-read on the calling thread before the task is queued,
     * so the task sees the new list. Historical mode skips any config already marked done for a
     * type, so a config added on reload gets its backfill while existing ones do not repeat
     * theirs; usage logs come last, then the environment file and cleanup.
     */
    public void loadDataIntegrations(final boolean reload) {
        if (reload) {
            setDataExportConfigs(loadDataExportConfigs(ServerConfig.getInstance().getDataIntegrationsHome()));
        }

        executorService.execute(() -> {
            doExport(Type.USERS, true, LocalDate.now());
            doExport(Type.PRINTERS, true, LocalDate.now());
            doExport(Type.ACCOUNTS, true, LocalDate.now());
            doExport(Type.SERVERS, true, LocalDate.now());
            doExport(Type.PRINTER_USAGE_LOG, true, LocalDate.now());
            finalizeExportingData();
        });
    }

    /**
     * Exports yesterday, from 00:00:00 to 23:59:59 local time, for four types to every config that
     * enables them, then runs the finishing steps. Printer usage logs are not part of this run;
     * they reach the files through the usage-log events below.
     */
    @EventListener
    public void handleNightlyEvent(final DataExportEvents.NightlyExportEvent event) {
        executorService.execute(() -> {
            doExport(Type.USERS, false, LocalDate.now().minusDays(1L));
            doExport(Type.PRINTERS, false, LocalDate.now().minusDays(1L));
            doExport(Type.ACCOUNTS, false, LocalDate.now().minusDays(1L));
            doExport(Type.SERVERS, false, LocalDate.now().minusDays(1L));

            finalizeExportingData();
        });
    }

    /**
     * Exports only the event's type for yesterday; the environment file and cleanup are not run.
     */
    @EventListener
    public void handleDataExportEvent(final DataExportEvents.DataExportEvent event) {
        executorService.execute(() -> {
            logger.debug("Data Export: Event {}", event);
            doExport(event.type, false, LocalDate.now().minusDays(1L));
        });
    }

    /**
     * The one log is wrapped in a list because the exporter takes a list. It is written for
     * today's date straight to the exporter, with no loader and no transaction, unlike doExport.
     */
    @EventListener
    public void handlePrintUsageLogDataExportEvent(final DataExportEvents.PrinterUsageLogEvent event) {
        final List<PrinterUsageLog> usageLogs = new ArrayList<>();
        usageLogs.add(event.printerUsageLog);

        executorService.execute(() -> {
            logger.debug("Data Export: Printer Usage Event {}", event);
            final List<DataExportConfig> dataConfigs = getToBeExportedDataConfigs(Type.PRINTER_USAGE_LOG, false);
            handlers.getExporter(Type.PRINTER_USAGE_LOG).export(usageLogs, dataConfigs, false, LocalDate.now());
        });
    }

    /**
     * Like the printer-usage handler, but the event already carries a list, which is passed on as
     * is.
     */
    @EventListener
    public void handleDeviceUsageLogDataExportEvent(final DataExportEvents.DeviceUsageLogEvent event) {
        executorService.execute(() -> {
            logger.debug("Data Export: Device Usage Event {}", event);
            final List<DataExportConfig> dataConfigs = getToBeExportedDataConfigs(Type.PRINTER_USAGE_LOG, false);
            handlers.getExporter(Type.PRINTER_USAGE_LOG).export(event.usageLogs, dataConfigs, false, LocalDate.now());
        });
    }

    /**
     * Rewrites only the environment-values.csv file in each config's directory.
     */
    @EventListener
    public void handleEnvironmentExportEvent(final DataExportEvents.EnvironmentEvent event) {
        executorService.execute(() -> {
            for (final DataExportConfig dataIntegrationConfig : getDataExportConfigs()) {
                exportEnvironmentValues(dataIntegrationConfig);
            }
        });
    }

    /**
     * Files are cleaned before directories so that a directory emptied by deleting old files is
     * removed in the same pass.
     */
    @EventListener
    public void handleDataExportCleanupEvent(final DataExportEvents.DataExportCleanup event) {
        executorService.execute(() -> {
            for (final DataExportConfig dataIntegrationConfig : getDataExportConfigs()) {
                cleanUpFiles(dataIntegrationConfig);
                cleanupEmptyDirectories(dataIntegrationConfig);
            }
        });
    }

    /**
     * shutdown lets queued exports finish but accepts no new tasks, and it does not wait for the
     * queue to drain.
     */
    @PreDestroy
    void destroy() {
        logger.debug("Data Export: Shutting down data export service.");
        executorService.shutdown();
    }

    /**
     * Keeps the configs that enable the type; in historical mode it also drops those already
     * marked done for it, so a restart does not repeat a finished backfill. With historicalExport
     * false the done flag is ignored.
     */
    private List<DataExportConfig> getToBeExportedDataConfigs(final Type<?> type, final boolean historicalExport) {
        return getDataExportConfigs().stream()
                .filter(dataExportConfig -> dataExportConfig.isExportEnabled(type))
                .filter(dataExportConfig -> {
                    if (historicalExport && dataExportConfig.isHistoricalExportDone(type)) {
                        logger.debug("Data Export: Skipping {} historical data export for '{}' because it is done.",
                                type.toString(), dataExportConfig.getName());
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * Keeps the configs whose days-back reaches the given offset. Example: configs set to 3 and 7
     * days back with offset 5 keep only the 7-day config, so each config receives just its own
     * range of days.
     */
    private List<DataExportConfig> getToBeExportedDataConfigs(
            final List<DataExportConfig> dataConfigs, final int days) {
        return dataConfigs.stream()
                .filter(dataExportConfig -> dataExportConfig.getHistoricalDataDaysBack() >= days)
                .collect(Collectors.toList());
    }

    private void finalizeExportingData() {
        for (final DataExportConfig dataConfig : getDataExportConfigs()) {
            exportEnvironmentValues(dataConfig);
            cleanUpFiles(dataConfig);
            cleanupEmptyDirectories(dataConfig);
        }
    }

    /**
     * Synchronized on the handler, so only one export runs at a time even if tasks were queued on
     * more than one executor. It returns before opening a transaction when no config wants the
     * type. Non-historical mode loads the single day localDate; historical mode walks back one day
     * at a time and sends each day's records only to the configs whose days-back reaches that
     * offset.
     */
    private synchronized <T> void doExport(final Type<T> dataType, final boolean historicalExport, final LocalDate localDate) {
        final List<DataExportConfig> dataConfigs = getToBeExportedDataConfigs(dataType, historicalExport);

        if (dataConfigs.isEmpty()) {
            return;
        }

        transactionHelper.runInTransaction((Runnable) () -> {
            if (!historicalExport) {
                final Date from = getExportDate(localDate, true);
                final Date to = getExportDate(localDate, false);

                handlers.getExporter(dataType).export(handlers.getLoader(dataType).loadData(from, to), dataConfigs, false, localDate);
            } else {
                // Example: with a largest days-back of 2 and localDate D, days 0, 1 and 2 load D,
                // D-1 and D-2, three loads in all; a largest value of 0 still exports D itself.
                for (int days = 0; days <= getMaxExportDataDaysBack(dataConfigs); days++) {
                    final Date from = getExportDate(localDate.minusDays(days), true);
                    final Date to = getExportDate(localDate.minusDays(days), false);

                    handlers.getExporter(dataType).export(handlers.getLoader(dataType).loadData(from, to),
                            getToBeExportedDataConfigs(dataConfigs, days), true, localDate.minusDays(days));
                }
            }

            // Marking happens only after every day was passed to the exporter; a config left in
            // error stays unmarked and is picked up again on the next historical run.
            if (historicalExport) {
                setExportDone(dataConfigs, dataType);
            }
        });
    }

    /**
     * Only configs not in error are marked, so a failed backfill is not recorded as done.
     */
    private void setExportDone(final List<DataExportConfig> dataExportConfigs, final Type<?> type) {
        dataExportConfigs.stream()
                .filter(dataExportConfig -> !dataExportConfig.isInError())
                .forEach(dataExportConfig -> {
                    logger.debug("Data Export: Set historical export done to {}", dataExportConfig.getName());
                    dataExportConfig.setHistoricalExportDone(type);
                });
    }

    /**
     * Only the properties that configManager returns are written. The writer is looked up by
     * absolute path for each row with the same header; if none of the three properties is found,
     * the deleted file is not recreated here.
     */
    private void exportEnvironmentValues(final DataExportConfig dataIntegrationConfig) {
        // The file is deleted and the current values are written into it again on every export.
        final String[] header = new String[] {"NAME", "VALUE"};
        final String[] envVars = {
                "environment.co2-grams-per-sheet",
                "environment.sheets-per-tree",
                "environment.watt-hours-per-sheet"
        };

        final File file = Paths.get(dataIntegrationConfig.getDirectory(), "environment-values.csv").toFile();
        FileUtils.deleteQuietly(file);

        for (final String envVar : envVars) {
            final ConfigProperty configProperty = configManager.getConfigProperty(envVar);

            if (configProperty != null) {
                DataExportCSVWriter
                        .getOrCreate(file.getAbsolutePath(), csvCharSet, header)
                        .addRowAndTryWrite(
                                Arrays.asList(configProperty.getPropertyName(), configProperty.getValue()));
            }
        }
    }

    private void cleanUpFiles(final DataExportConfig dataIntegrationConfig) {
        logger.debug("Data Export: Cleaning up files older than {} days", dataIntegrationConfig.getDeleteFilesOlderThanDays());

        // The walk has no depth limit and only regular files are checked; directories are left to
        // cleanupEmptyDirectories. An I/O error from the walk is logged and ends file cleanup for
        // this config only, and try-with-resources closes the stream.
        try (Stream<Path> walk = Files.walk(Paths.get(dataIntegrationConfig.getDirectory()), Integer.MAX_VALUE)) {
            walk.filter(candidate -> Files.isRegularFile(candidate))
                    .forEach(path -> deleteOldFile(dataIntegrationConfig, path));
        } catch (IOException e) {
            logger.error("Data Export: File cleanup failed - {}", String.valueOf(e));
        }
    }

    /**
     * An error reading one file's modification time is logged and skips only that file.
     */
    private void deleteOldFile(final DataExportConfig dataIntegrationConfig, final Path path) {
        try {
            final Instant now = Instant.now();

            final Instant fileInstant = Files.getLastModifiedTime(path.toAbsolutePath()).toInstant();
            final Duration difference = Duration.between(fileInstant, now);

            // toDays truncates, so with a limit of 60 a file 60 days and 23 hours old is kept, and
            // one 61 days old is deleted.
            if (difference.toDays() > dataIntegrationConfig.getDeleteFilesOlderThanDays()) {
                logger.debug("Data Export: Deleted file {}", path.toAbsolutePath());
                FileUtils.deleteQuietly(path.toFile());
            }
        } catch (IOException e) {
            logger.error("Data Export: File cleanup failed - {}", String.valueOf(e));
        }
    }

    private void cleanupEmptyDirectories(final DataExportConfig dataIntegrationConfig) {
        logger.debug("Data Export: Cleaning up empty directories");

        try {
            // Deletion happens in postVisitDirectory, after a directory's children were visited,
            // so a parent holding only empty subdirectories is empty by then and goes in the same
            // walk. The configured root itself is also deleted if it ends up empty.
            Files.walkFileTree(Paths.get(dataIntegrationConfig.getDirectory()), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) {
                    try (Stream<Path> files = Files.list(dir)) {
                        if (files.findAny().isEmpty()) {
                            Files.delete(dir);
                            logger.debug("Data Export: Deleted directory {}", dir);
                        }
                    } catch (IOException e) {
                        // A failure on one directory is logged and the walk continues with the
                        // rest.
                        logger.error("Data Export: Failed to delete directory - {}", String.valueOf(e));
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logger.error("Data Export: Empty directories cleanup failed - {}", String.valueOf(e));
        }
    }

    /**
     * Starts at 0, so an empty list or negative settings give 0, which still exports the start
     * day.
     */
    int getMaxExportDataDaysBack(final List<DataExportConfig> dataConfigs) {
        int maxDays = 0;
        for (final DataExportConfig dataExportConfig : dataConfigs) {
            if (dataExportConfig.getHistoricalDataDaysBack() > maxDays) {
                maxDays = dataExportConfig.getHistoricalDataDaysBack();
            }
        }

        return maxDays;
    }

    /**
     * Each matching file becomes one config named after its base file name. If the directory is
     * missing or cannot be listed, listFiles returns null, which ArrayUtils.isEmpty treats as
     * empty, so an empty list is returned.
     */
    List<DataExportConfig> loadDataExportConfigs(final String configHome) {
        final File dataIntegrationDir = new File(configHome);

        final File[] propFiles = dataIntegrationDir.listFiles(
                (dir, name) -> name.toLowerCase().endsWith(CONFIG_FILE_EXT)
        );

        if (ArrayUtils.isEmpty(propFiles)) {
            logger.debug("Data Export: No config file found, disabling Data Export functions");
            return Collections.emptyList();
        }

        final List<DataExportConfig> configProps = new ArrayList<>();
        for (final File propFile : propFiles) {
            final String confFilePath = propFile.getAbsolutePath();
            final String configName = FilenameUtils.getBaseName(propFile.getName());

            try {
                final Properties dataExportProps = ConfigFile.load(confFilePath);

                // A missing or non-numeric value gives 0, e.g. "abc" parses to null and falls
                // back; the file-age limit below falls back to 60 in the same way.
                final int exportDaysBack = Optional.ofNullable(
                        Ints.tryParse(StringUtils.defaultString(dataExportProps.getProperty("data.export-historical-data.days-back")))
                ).orElse(0);

                final int deleteFilesOlderThanDays = Optional.ofNullable(
                        Ints.tryParse(StringUtils.defaultString(dataExportProps.getProperty("data.export.delete-files-older-than.days")))
                ).orElse(60);

                final String directory = dataExportProps.getProperty("data.export.directory");
                final String types = dataExportProps.getProperty("data.export.types");

                final String name = dataExportProps.getProperty("integration.name");
                final String info = dataExportProps.getProperty("integration.info");
                final String help = dataExportProps.getProperty("integration.help");
                final String url = dataExportProps.getProperty("integration.url");

                boolean testMode = false;
                if (dataExportProps.getProperty("test.mode") != null) {
                    testMode = Boolean.parseBoolean(dataExportProps.getProperty("test.mode"));
                }

                // A file missing any of these six properties is logged and skipped, and the other
                // files still load.
                if (directory == null || name == null || info == null || help == null || url == null || types == null) {
                    logger.error("Data Export: Config is invalid, Data Export disabled: {}", confFilePath);
                    continue;
                }

                final DataExportConfig dataExportConfig = new DataExportConfig(
                        exportDaysBack, deleteFilesOlderThanDays, configName, directory, types, name, info, help, url, testMode
                );

                logger.debug("Data Export: Config loaded successfully: {}", confFilePath);
                configProps.add(dataExportConfig);
            } catch (IOException e) {
                logger.debug("Data Export: Unable to load config file, disabling Data Export functions: {}.", confFilePath);
            }
        }

        return configProps;
    }

    /**
     * Returns the bounds of one local calendar day in the system time zone: 00:00:00 when from is
     * true, otherwise 23:59:59 with no fraction of a second.
     */
    private Date getExportDate(final LocalDate localDate, final boolean from) {
        if (from) {
            return Date.from(localDate.atTime(0, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
        }

        return Date.from(localDate.atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A blank setting uses the platform default. An unknown or illegal name makes Charset.forName
     * throw an IllegalArgumentException subtype, which is logged, and the default is kept.
     */
    private Charset getCSVCharset() {
        Charset cs = Charset.defaultCharset();

        final String csName = configManager.getString("reports.csv-charset");
        if (StringUtils.isBlank(csName)) {
            logger.debug("Data Export: use system CSV charset:  {}", cs);
            return cs;
        }

        try {
            cs = Charset.forName(csName);
        } catch (final IllegalArgumentException e) {
            logger.error("Data Export: Unable to set CSV charset: {}. Using default.", csName, e);
        }

        logger.debug("Data Export: CSV charset: {}", cs);
        return cs;
    }

    /**
     * Catches every Throwable, including Errors, and logs its full stack trace instead of passing
     * it on; logParam is used when non-null, otherwise this class's logger.
     */
    public static void neverThrow(final Runnable runnable, @Nullable final Logger logParam) {
        try {
            runnable.run();
        } catch (final Throwable t) {
            Logger log = logger;
            if (logParam != null) {
                log = logParam;
            }

            log.error("Data Export: Caught - {}", ExceptionUtils.getStackTrace(t));
        }
    }

    /**
     * Collects the lowercase names of the types that at least one config enables, with duplicates
     * removed by the set; e.g. configs enabling USERS and USERS,SERVERS give users and servers.
     * HashSet order sets the order in the joined string.
     */
    public String getAllExportTypes() {
        final Set<String> exportTypes = new HashSet<>();

        getDataExportConfigs().forEach(it -> {
            for (final Type<?> type : Type.getEnumList()) {
                if (it.isExportEnabled(type)) {
                    exportTypes.add(type.toString().toLowerCase());
                }
            }
        });

        return Strings.join(exportTypes, ",");
    }
}
