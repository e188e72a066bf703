/*
 * Command-line entry point for database maintenance: main takes the sub-command from the first
 * argument, prints application and database details, and passes the remaining arguments to one
 * private handler. Each handler builds its own commons-cli Options and parses them through
 * parseCommandLineArgs, which adds -h and returns null once help or a parse error has been
 * printed. It then checks the positional arguments and asks a y/N question before destructive
 * steps unless a skip flag is set. After that it opens a connection from the BootConfig singleton,
 * delegates the work and closes the connection in a finally block or try-with-resources. Any
 * Throwable a handler throws reaches main's catch, which turns it into a console message, logs it
 * and exits with status 1.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringMessageReceiver;
import biz.brarorex.pcng.util.SystemOutMessageReceiver;

import com.google.common.base.Joiner;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import javax.annotation.Nullable;

import liquibase.Scope;
import liquibase.ui.LoggerUIService;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides CLI access into DB initialization, export and import.
 */
@SuppressWarnings("PMD.SystemPrintln")
public final class DBTools
{
    private static final Logger logger = LoggerFactory.getLogger(DBTools.class);
    /**
     * Used as the program name in help output, in the startup banner and in the startup log line.
     */
    private static final String APP_NAME = "db-tools";

    /**
     * Command words are compared case-insensitively in main. Adding a command needs a constant
     * here, an entry in COMMANDS and a dispatch branch in main.
     */
    private static final String CMD_INIT_DB = "init-db";
    private static final String CMD_EXPORT_DB = "export-db";
    private static final String CMD_IMPORT_DB = "import-db";
    private static final String CMD_DELETE_OLD_LOGS = "delete-old-logs";
    private static final String CMD_CREATE_INTERNAL_DB = "create-internal-db";
    private static final String CMD_OPTIMIZE_INTERNAL_DB = "optimize-internal-db";
    private static final String CMD_SET_CONFIG = "set-config";
    private static final String CMD_GET_CONFIG = "get-config";
    private static final String CMD_RUN_SQL = "run-sql";
    private static final String CMD_FIX_DUPLICATES = "fix-duplicates";
    /**
     * Only feeds the usage text in printBasicUsage; the dispatch in main does not read this array.
     */
    private static final String[] COMMANDS = {CMD_INIT_DB, CMD_EXPORT_DB, CMD_IMPORT_DB, CMD_DELETE_OLD_LOGS,
            CMD_CREATE_INTERNAL_DB, CMD_OPTIMIZE_INTERNAL_DB, CMD_GET_CONFIG, CMD_SET_CONFIG, CMD_RUN_SQL,
            CMD_FIX_DUPLICATES};

    public static void main(final String[] args)
    {
        // Suppress java.util.logging output below SEVERE
        final var rootLogger = java.util.logging.Logger.getLogger("");
        // The root logger is looked up by the empty name; the null check only stops setLevel from
        // being called on a missing logger.
        if (rootLogger != null) {
            rootLogger.setLevel(Level.SEVERE);
        }
        try {
            // Installs a LoggerUIService as the Liquibase UI so Liquibase messages go to logging
            // instead of the console. A failure here does not stop the run; it only leaves
            // Liquibase writing to the console and logs a warning.
            Scope.enter(Map.of(Scope.Attr.ui.name(), new LoggerUIService()));
        } catch (final Exception e) {
            logger.warn("Failed to redirect Liquibase direct console logging to log file.");
        }

        // With no arguments the usage goes to stderr and main returns without touching the
        // configuration or the database.
        if (args.length == 0) {
            printBasicUsage();
            return;
        }
        // Trimmed and lower-cased once so the same string appears in the error message and in the
        // unknown-command text.
        final var command = args[0].trim().toLowerCase();

        try {

            logger.info("=== DBTools ===");
            // Runs before the command is checked, so BootConfig is loaded even for an unknown
            // command; a configuration failure here is reported by the catch below.
            printAppAndDBInfo();

            // Drops the command word. With only a command given the result is an empty array, so
            // the handler parses no options and sees no positional arguments.
            final var argsWithoutCommand = (String[]) ArrayUtils.subarray(args, 1, args.length);
            if (command.equalsIgnoreCase(CMD_INIT_DB)) {
                initialiseDB(argsWithoutCommand);
            } else if (command.equalsIgnoreCase(CMD_CREATE_INTERNAL_DB)) {
                DBInit.createInternalDatabase();
            } else if (command.equalsIgnoreCase(CMD_OPTIMIZE_INTERNAL_DB)) {
                optimizeInternalDB();
            } else if (command.equalsIgnoreCase(CMD_EXPORT_DB)) {
                exportDatabase(argsWithoutCommand);
            } else if (command.equalsIgnoreCase(CMD_IMPORT_DB)) {
                importDatabase(argsWithoutCommand);
            } else if (command.equalsIgnoreCase(CMD_DELETE_OLD_LOGS)) {
                deleteOldLogs(argsWithoutCommand);
            } else if (command.equalsIgnoreCase(CMD_SET_CONFIG)) {
                setConfigValue(argsWithoutCommand);
            } else if (command.equalsIgnoreCase(CMD_GET_CONFIG)) {
                getConfigValue(argsWithoutCommand);
            } else if (command.equalsIgnoreCase(CMD_RUN_SQL)) {
                runSQL(argsWithoutCommand);
            } else if (command.equalsIgnoreCase(CMD_FIX_DUPLICATES)) {
                fixDuplicates(argsWithoutCommand);
            } else {
                // An unknown command prints the usage and returns normally; it does not reach
                // System.exit(1).
                System.err.println("Error: Unknown command: " + command);
                printBasicUsage();
            }

        } catch (final Throwable t) {
            // For the internal database this walks the SQL exception chain; otherwise it is just
            // the Throwable's own message, which may be null and then prints as "null".
            final var exMsg = getMessage(BootConfig.getInstance(), t);
            final var msg = "\nError occurred running db-tools, command: " + command + ". \n\n" + exMsg;
            System.err.println(msg);
            // SQL errors, direct or as the immediate cause, go through
            // DatabaseUtils.logAllSQLErrors and only a pointer to the log is printed. Other
            // Throwables are logged with their stack trace.
            if (t instanceof final SQLException exception) {
                DatabaseUtils.logAllSQLErrors(msg, exception);
                System.err.println("See server.log for full error details");
            } else if ((t.getCause() != null) && (t.getCause() instanceof SQLException)) {
                DatabaseUtils.logAllSQLErrors(msg, (SQLException) t.getCause());
                System.err.println("See server.log for full error details");
            } else {
                logger.error(msg, t);
            }
            // Only this failure path sets a non-zero exit status.
            System.exit(1);
        }
    }

    private static String getMessage(final BootConfig bootConfig, final Throwable t)
    {
        // The SQLException inspection only happens for the internal database; for any other
        // database the plain message is returned even when the cause is an SQLException.
        if (bootConfig.isUsingInternalDatabase()) {
            if (t instanceof final SQLException exception) {
                return getDerbyErrorMessage(exception);
            }
            if ((t.getCause() != null) && (t.getCause() instanceof SQLException)) {
                return getDerbyErrorMessage((SQLException) t.getCause());
            }
        }
        return t.getMessage();
    }

    /**
     * Builds a message from an SQLException and every exception chained through getNextException.
     */
    private static String getDerbyErrorMessage(final SQLException derbyEx)
    {
        // The first exception's message starts the buffer, which is why the loop skips appending
        // when sqlEx is still derbyEx.
        final var fallBackMsg = new StringBuilder(derbyEx.getMessage());
        var dbAlreadyRunning = false;
        var sqlEx = derbyEx;
        do {
            // If any exception in the chain has SQL state XSDB6 the loop stops and the fixed "in
            // use" text replaces the whole collected message. Example: a chain A then B with B in
            // XSDB6 gives the in-use text; a chain A, B, C with no match gives "A\nB\nC" built
            // from their messages.
            if ("XSDB6".equals(sqlEx.getSQLState())) {
                dbAlreadyRunning = true;
                break;
            }
            if (sqlEx != derbyEx) {
                fallBackMsg.append("\n").append(sqlEx.getMessage());
            }
            sqlEx = sqlEx.getNextException();
        } while (sqlEx != null);
        final String exMsg;
        if (dbAlreadyRunning) {
            exMsg = "The database is currently in use.  Shutdown the Application Server first.";
        } else {
            exMsg = fallBackMsg.toString();
        }
        return exMsg;
    }

    private static void importDatabase(final String[] args)
            throws SQLException, IOException, DBToolException
    {
        // Only the first positional argument is used as the import file; any further ones are
        // ignored.
        final var callSyntax = "import-db [options] import-file";
        final var options = new Options();
        options.addOption("k", "ignore-foreign-key-errors", false,
                "Ignores any foreign key errors on import (EXPERT ONLY)");
        options.addOption("t", "ignore-missing-tables", false,
                "Ignores any missing tables errors on import (EXPERT ONLY)");
        options.addOption("s", "skip-log-tables", false, "Do not import any transaction or usage logs (EXPERT ONLY)");
        options.addOption("v", "validate-only", false,
                "Validate that the import is a valid zip file and can be parsed.");
        options.addOption("f", "force", false, "Deletes any existing data before loading the data.");
        options.addOption("q", "quiet", false, "Dont ask for confirmation.");

        // A null result means help or a parse error was already printed, so the handler just
        // returns.
        final var cmdLine = parseCommandLineArgs(options, callSyntax, args);
        if (cmdLine == null) {
            return;
        }

        final var argsNoOpts = cmdLine.getArgs();
        if (argsNoOpts.length == 0) {
            System.out.println("Error: Please specify an import file.");
            printCLIHelp(callSyntax, options);
            return;
        }

        final var file = argsNoOpts[0];
        final var force = cmdLine.hasOption("f");
        final var ignoreFKErrors = cmdLine.hasOption("k");
        final var ignoreMissingTables = cmdLine.hasOption("t");
        final var validateOnly = cmdLine.hasOption("v");
        // Logs are imported by default; -s turns that off, so the flag is inverted here.
        final var importLogs = !cmdLine.hasOption("s");
        final var quiet = cmdLine.hasOption("q");

        // Validation returns before the force prompt and before any connection is opened, so -v
        // never changes the database.
        if (validateOnly) {
            DBExportFileValidator.validateZipFile(file);
            DBExportFileValidator.validateZipFileLiquibaseChangelog(file);
            return;
        }

        // The prompt is only shown with -f, and -q only has an effect together with -f; without -f
        // the import starts with no question.
        if (force) {
            final var confirmationQuestion = """

                    IMPORTANT: Ensure the application server is stopped before proceeding.

                    WARNING: The import-db force option has been specified. This will delete the
                    existing database before importing it.

                    Do you want to continue?  (y/N)\s""";

            if (!quiet && !askForConfirmation(confirmationQuestion)) {
                return;
            }
        }

        final var conf = BootConfig.getInstance();
        // A maintenance connection is opened here, not the plain connection used by the other
        // commands. The same connection serves the import and the cleanup.
        var conn = SchemaUtils.openMaintenanceConnection(conf);
        try {
            final var imp = new DBImport(conn, conf, new SystemOutMessageReceiver());
            imp.importDatabaseZip(file, force, ignoreFKErrors, ignoreMissingTables, importLogs);
            // Cleanup only runs when importDatabaseZip returns without throwing; a failed import
            // goes straight to the finally block and then to main's catch.
            performImportCleanup(conn);
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    private static void deleteOldLogs(final String[] args) throws SQLException
    {
        final var callSyntax = "delete-old-logs [options] delete-older-than-days";

        final var options = new Options();
        options.addOption("n", "non-interactive", false, "Perform deletion without confirmation.");
        options.addOption("a", "delete-associated", false, "Delete data in tables linked to deleted usage logs.");

        final var cmdLine = parseCommandLineArgs(options, callSyntax, args);
        if (cmdLine == null) {
            return;
        }

        final var argsNoOpts = cmdLine.getArgs();
        if (argsNoOpts.length == 0) {
            System.out.println("Error: Please specify the delete-older-than-days parameter.");
            printCLIHelp(callSyntax, options);
            return;
        }

        // Ints.tryParse yields null for text that is not a number or does not fit an int; that
        // null becomes -1 so one check rejects it. Example: "abc" becomes -1 and is rejected, "0"
        // is accepted, "30" deletes logs older than 30 days.
        final int deleteOlderThanDays = Optional.ofNullable(Ints.tryParse(argsNoOpts[0])).orElse(-1);
        if (deleteOlderThanDays < 0) {
            System.out.println("Error: Invalid delete-older-than-days parameter.\n" +
                    "Must be a number zero or greater.");
            printCLIHelp(callSyntax, options);
            return;
        }

        // Confirmation is on by default; -n turns it off.
        final var interactive = !cmdLine.hasOption("n");

        if (interactive) {
            final var msg = "WARNING: This will delete all log data over " + deleteOlderThanDays + " days old\n" +
                    "This will permanently delete this data. Please backup before continuing.\n\n" +
                    "Do you want to continue?  (y/N) ";
            if (!askForConfirmation(msg)) {
                return;
            }
        }

        final var conf = BootConfig.getInstance();
        final var conn = SchemaUtils.openConnection(conf);
        try {
            final var deleter = new DBDataDeleter(conn, new SystemOutMessageReceiver());
            // With -a the deleter also removes data in tables linked to the deleted usage logs.
            deleter.deleteOldLogs(deleteOlderThanDays, cmdLine.hasOption("a"));
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    private static void optimizeInternalDB() throws SQLException
    {
        final var conf = BootConfig.getInstance();
        // The command is refused, with a message and no connection, when the configuration points
        // to an external database.
        if (!conf.isUsingInternalDatabase()) {
            System.out.println("Cannot optimize the internal database, because the application");
            System.out.println("is not configured to use the internal database.");
            return;
        }
        final var conn = SchemaUtils.openConnection(conf);
        try {
            SchemaUtils.optimizeInternalDB(conn, new SystemOutMessageReceiver());
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    private static void exportDatabase(final String[] args) throws SQLException, IOException
    {
        final var callSyntax = "export-db [options]";
        final var options = new Options();
        options.addOption(buildOptWithArgument("d", "dir", "Exports the database to the given directory.", "dir"));
        options.addOption(buildOptWithArgument("f", "file", "Exports the database to the given file.", "file"));

        final var cmdLine = parseCommandLineArgs(options, callSyntax, args);
        if (cmdLine == null) {
            return;
        }

        final var dir = cmdLine.getOptionValue("d");
        final var file = cmdLine.getOptionValue("f");

        // -d and -f are mutually exclusive; giving neither exports to the backup directory from
        // BootConfig.
        if ((dir != null) && (file != null)) {
            System.out.println("Error: Cannot specify both the dir and the file options together.");
            printCLIHelp(callSyntax, options);
            return;
        }

        final var conf = BootConfig.getInstance();
        final var conn = SchemaUtils.openConnection(conf);
        try {
            // This check always prompts when it finds an unfinished upgrade, because the command
            // has no option to skip the question; answering anything but y ends the export.
            if (SchemaUtils.isUpgradeInProgress(conn)) {
                final var msg = """
                        WARNING: It appears a previous database upgrade did not complete successfully.\s
                        This database is likely in an invalid state.

                        Do you acknowledge and want to continue the export?  (y/N)\s""";
                if (!askForConfirmation(msg)) {
                    return;
                }
            }
            final var dbie = new DBExport(conn, new SystemOutMessageReceiver());
            if (dir != null) {
                dbie.exportDatabaseToDir(dir);
            } else if (file != null) {
                dbie.exportDatabaseToZip(file);
            } else { // No dir or file arg
                dbie.exportDatabaseToDir(conf.getBackupDir());
            }
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    private static void setConfigValue(final String[] args) throws SQLException
    {
        final var callSyntax = "set-config [options] config-name config-value";
        final var options = new Options();
        options.addOption("y", "yes", false, "Perform the operation without prompting for confirmation.");

        final var cmdLine = parseCommandLineArgs(options, callSyntax, args);
        if (cmdLine == null) {
            return;
        }

        final var argsNoOpts = cmdLine.getArgs();
        // Exactly two positional arguments are required, so a value with spaces has to be passed
        // as one quoted argument.
        if (argsNoOpts.length != 2) {
            System.out.println("Error: Please specify the config-name and config-value.");
            printCLIHelp(callSyntax, options);
            return;
        }

        final var name = argsNoOpts[0];
        final var value = argsNoOpts[1];
        Connection conn = null;
        try {
            conn = SchemaUtils.openConnection(BootConfig.getInstance());

            // A null current value is taken to mean the property does not exist; the command only
            // updates existing properties and never creates them.
            final var currentValue = SchemaUtils.getConfigProperty(conn, name);

            if (currentValue == null) {
                // Thrown inside the try so the finally block still closes the connection; main
                // then prints this message and exits with status 1.
                throw new DBToolException("The config property '" + name + "' does not exist. \n" +
                        "The set-config command can only be used to update existing properties.");
            }

            // -y skips the prompt that shows the current and the new value side by side.
            if (!cmdLine.hasOption("y")) {
                final var msg = "WARNING: Modifying config properties can cause problems that can only be fixed with reinstallation.\n" +
                        "Config Name:    " + name + "\n" +
                        "Current Value:  " + currentValue + "\n" +
                        "New Value:      " + value + "\n\n" +
                        "Do you want to continue to set this config value?  (y/N) ";
                if (!askForConfirmation(msg)) {
                    return;
                }
            }

            SchemaUtils.setConfigProperty(conn, name, value);

            // The success text comes from the message bundle with the name and value as its two
            // arguments.
            System.out.println(Messages.getString(DBTools.class, "SetConfig.success", new String[] {name, value}));

        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    private static void getConfigValue(final String[] args) throws SQLException
    {
        final var callSyntax = "get-config [options] config-name";
        final var options = new Options();

        final var cmdLine = parseCommandLineArgs(options, callSyntax, args);
        if (cmdLine == null) {
            return;
        }

        final var argsNoOpts = cmdLine.getArgs();
        if (argsNoOpts.length != 1) {
            System.out.println("Error: Please specify the config-name.");
            printCLIHelp(callSyntax, options);
            return;
        }

        final var name = argsNoOpts[0];
        Connection conn = null;
        try {
            conn = SchemaUtils.openConnection(BootConfig.getInstance());
            // A property that does not exist is printed as "null" because println receives a null
            // String.
            final var currentValue = SchemaUtils.getConfigProperty(conn, name);

            System.out.println("Config value below:");
            System.out.println(currentValue);

        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    private static void runSQL(final String[] args) throws SQLException
    {
        final var callSyntax = "run-sql [options] sql";
        final var options = new Options();

        final var cmdLine = parseCommandLineArgs(options, callSyntax, args);
        if (cmdLine == null) {
            return;
        }

        final var argsNoOpts = cmdLine.getArgs();
        // The whole statement must arrive as one positional argument, so it has to be quoted on
        // the shell command line.
        if (argsNoOpts.length != 1) {
            System.out.println("Error: Please specify the sql command.");
            printCLIHelp(callSyntax, options);
            return;
        }

        // Trimming before the prefix check means "  SELECT ..." is rejected as well as "select
        // ...".
        final var sql = StringUtils.trimToEmpty(argsNoOpts[0]);
        if (sql.toLowerCase().startsWith("select")) {
            System.err.println("Error: Select queries not supported at this time.");
            return;
        }

        final var bootConfig = BootConfig.getInstance();
        // try-with-resources closes the connection here, unlike the other handlers that use
        // DbUtils.closeQuietly.
        try (var conn = SchemaUtils.openConnection(bootConfig)) {
            // The flag from BootConfig tells the QueryRunner whether to avoid JDBC parameter
            // metadata.
            final var runner = new QueryRunner(bootConfig.isPmdKnownBroken());
            System.out.println("Running SQL: " + sql);
            logger.info("Running SQL: {}", sql);
            // QueryRunner.update runs the statement without parameters and returns the affected
            // row count it reports.
            final var affectedRows = runner.update(conn, sql);
            System.out.println(affectedRows + " rows were affected by the SQL.");
            logger.info("Rows affected: {}", affectedRows);
        }
    }

    private static void initialiseDB(final String[] args) throws SQLException
    {
        final var callSyntax = "init-db [options]";
        final var options = new Options();
        options.addOption("f", "force", false, "Re-initializes the database even if it already exists.");
        options.addOption("q", "quiet", false, "Dont ask for confirmation.");
        options.addOption("sb", "skip-backup", false, "Don't backup.");
        final var cmdLine = parseCommandLineArgs(options, callSyntax, args);
        if (cmdLine == null) { // Help was printed or error
            return;
        }

        final var conf = BootConfig.getInstance();
        final var force = cmdLine.hasOption("f");
        final var quiet = cmdLine.hasOption("q");
        final var skipBackup = cmdLine.hasOption("sb");

        // This command takes no positional arguments; any leftover word is reported and nothing is
        // changed.
        if (!cmdLine.getArgList().isEmpty()) {
            System.out.println("Invalid additional arguments: " + Joiner.on(", ").join(cmdLine.getArgList()));
            printCLIHelp(callSyntax, options);
            return;
        }

        // The prompt and the backup or upgrade logic only run with -f; -q skips only the prompt.
        if (force) {
            final var confirmationQuestion = """

                    IMPORTANT: Ensure the Application Server is stopped before proceeding.

                    WARNING: The init-db force option has been specified. This will drop the
                    existing database before re-creating it.

                    Do you want to continue?  (y/N)\s""";

            if (!quiet && !askForConfirmation(confirmationQuestion)) {
                return;
            }

            if (conf.isUsingInternalDatabase()) {
                // The internal database directory is the internal data path plus the lower-cased
                // database type name.
                final var dbDir = new File(conf.getInternalDataPath(), conf.getDatabaseType().toString().toLowerCase());
                if (dbDir.exists()) {
                    // With -sb the directory is left in place unless an internal upgrade is
                    // required; in that case the upgrade runs and its collected messages are
                    // printed.
                    if (skipBackup) {
                        if (Upgrader.isInternalDbUpgradeRequired(conf)) {
                            logger.info("Cannot skip backup when internal database upgrade is required...");
                            final var msgs = new StringMessageReceiver();
                            Upgrader.performInternalDbUpgrade(conf, msgs);
                            System.out.println(msgs.getMessageString());
                        } else {
                            logger.debug("Skipping database backup...");
                        }
                    } else {
                        // Without -sb the existing directory is moved aside and a fresh internal
                        // database is created in its place.
                        backupInternalDb(conf, dbDir);
                    }
                } else {
                    // Under -f a missing internal database directory is created before the
                    // initialisation below.
                    logger.info("Internal database doesn't exist. Creating now.");
                    DBInit.createInternalDatabase();
                }
            }
        }

        // The sync data folder is deleted on every init-db run, with or without -f. A failure to
        // delete stops the command before the database is touched.
        final var dbSyncDir = new File(conf.getSyncDataPath());
        if (dbSyncDir.exists()) {
            try {
                FileUtils.deleteDirectory(dbSyncDir);
            } catch (final IOException e) {
                throw new ApplicationException("Unable" + " to delete sync folder \"" +
                        dbSyncDir.getAbsolutePath() + "\": " + e.getMessage());
            }
        }

        try {
            // ApplicationException is rethrown as is so its message reaches the console unwrapped.
            // Any other exception is wrapped with advice to check the connection settings and
            // rerun with -f.
            DBInit.initialiseDatabase(force);
        } catch (final ApplicationException ae) {
            throw ae;
        } catch (final Exception e) {
            final var msg = "An error occurred initializing the database. Error: " +
                    e.getMessage() + "\n\nPlease check the database connections settings" +
                    " and that the database user\nhas full permissions to the access database." +
                    "\n\nThen re-run the initialization using the 'init-db -f' option to force the" +
                    "\ndatabase to be recreated.";
            throw new ApplicationException(msg, e);
        }
    }

    /**
     * Moves the internal database directory to a timestamped backup folder and creates a new empty
     * internal database.
     */
    private static void backupInternalDb(final BootConfig conf, final File derbyDir)
    {
        // The timestamp uses hyphens in the time part, so the folder name contains no colons.
        final var timeStampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");
        // The backup folder sits under the general data path, not the internal data path, and is
        // named from the lower-cased database type followed by "-backup-" and the timestamp.
        final var backupDir =
                new File(conf.getDataPath(), "%s-backup-".formatted(conf.getDatabaseType().toString().toLowerCase()) +
                        timeStampFormat.format(System.currentTimeMillis()));
        logger.info("Moving existing internal database to: {}", backupDir.getAbsolutePath());
        System.out.println("Backing up existing database to: " + backupDir.getAbsolutePath());
        try {
            // createInternalDatabase is only reached when the move succeeds. If the move throws,
            // the error is logged and printed, the old directory stays where it is, and
            // initialiseDB carries on with it.
            Files.move(derbyDir.toPath(), backupDir.toPath(), StandardCopyOption.REPLACE_EXISTING);
            DBInit.createInternalDatabase();
        } catch (final IOException e) {
            logger.error("Could not move existing database to: {} due to: {}. Re-initializing the existing database.",
                    backupDir.getAbsolutePath(), String.valueOf(e));
            System.out.printf("Could not move existing database to %s due to: %s, initializing the existing database.%n",
                    backupDir.getAbsolutePath(), e);
        }
    }

    private static void fixDuplicates(final String[] args) throws SQLException
    {
        final var callSyntax = "fix-duplicates [options]";
        final var options = new Options();

        final var cmdLine = parseCommandLineArgs(options, callSyntax, args);
        if (cmdLine == null) {
            return;
        }

        Connection conn = null;
        try {
            conn = SchemaUtils.openConnection(BootConfig.getInstance());

            // No message receiver is passed, so any detail goes to the log only, not to the
            // console.
            final var m = new DBMaintenance(conn, null);
            // The result is logged at debug level only; nothing about the outcome is printed to
            // the console.
            if (m.removeDuplicates()) {
                logger.debug("Found and fixed duplicate data. See server.log for details.");
            } else {
                logger.debug("No duplicates data found.");
            }

        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    private static void printAppAndDBInfo()
    {
        final var info = ApplicationInfo.getInstance();
        final var conf = BootConfig.getInstance();
        final var out = System.out;
        out.println("Running " +
                APP_NAME);
        out.println("Version: " + info.getDisplayVersion() +
                " Schema version: 40");
        out.println();
        // For the internal database only "Internal" is shown. For an external one the URL, driver
        // and type go both to the console and to the log.
        if (conf.isUsingInternalDatabase()) {
            logger.info("Running: {}, Database: Internal", APP_NAME);
            out.println("Database:     Internal");
        } else {
            logger.info("Running: {}, Database: {}, Type: {}, Driver: {}", APP_NAME,
                    conf.getDatabaseURL(), conf.getDatabaseType(),
                    conf.getDatabaseDriver());
            out.println("Database:     " + conf.getDatabaseURL());
            out.println("Driver:       " + conf.getDatabaseDriver());
            out.println("Type:         " + conf.getDatabaseType());

        }
        out.println();
    }

    /**
     * Written to stderr so that the usage text does not mix with normal command output.
     */
    private static void printBasicUsage()
    {
        final var err = System.err;
        err.println("Usage: db-tools command [options]");
        err.println("\t" +
                "Valid commands: " + StringUtils.join(COMMANDS, ", "));
        err.println();
        err.println("\t" +
                "For more help run: db-tools command -h");
    }

    private static boolean askForConfirmation(final String question)
    {
        // The prompt has no line break, so flush makes sure it appears before the read blocks.
        System.out.print(question);
        System.out.flush();
        try {
            // Only one byte is read. Only a first character of y or Y counts as yes; pressing
            // Enter alone gives a line break, and end of input gives -1, which casts to a
            // character that is not y, so both count as no.
            final var charYN = System.in.read();
            final var yesNoInput = String.valueOf((char) charYN);
            return yesNoInput.equalsIgnoreCase("y");
        } catch (final IOException e) {
            logger.error("Error reading from user input");
            return false;
        }
    }

    private static void printCLIHelp(final String subCommandSyntax, final Options options)
    {
        final var hf = new HelpFormatter();
        hf.printHelp(APP_NAME + " " + subCommandSyntax, options);
    }

    /**
     * Returns null when a parse error or -h has already printed help; callers must then return
     * without doing anything.
     */
    @Nullable
    private static CommandLine parseCommandLineArgs(final Options options, final String callSyntax,
            final String[] args)
    {
        // Adds -h to the caller's Options object, so the help text lists it; the check avoids
        // adding it twice to the same Options.
        if (!options.hasOption("h")) {
            options.addOption("h", "help", false, "Displays this help.");
        }
        final CommandLineParser parser = new DefaultParser();
        CommandLine cmdLine;
        try {
            // DefaultParser throws ParseException for unknown options or a missing option value,
            // which leads to the help text instead of an error trace.
            cmdLine = parser.parse(options, args);
        } catch (final ParseException e) {
            printCLIHelp(callSyntax, options);
            return null;
        }
        if (cmdLine.hasOption("h")) {
            printCLIHelp(callSyntax, options);
            return null;
        }
        return cmdLine;
    }

    /**
     * Builds an option that takes one value, shown as the given argument name in the help text;
     * used for the -d and -f options of export-db.
     */
    private static Option buildOptWithArgument(final String opt, final String longOpt, final String desc,
            final String argName)
    {
        return Option.builder(opt).hasArg().argName(argName).desc(desc).longOpt(longOpt).build();
    }

    private static void performImportCleanup(final Connection conn) throws SQLException
    {
        logger.info("Performing import cleanup operations...");
        // Runs on the connection used for the import, after the data has been loaded.
        SchemaUtils.removeSubscriptionsData(conn);
        logger.info("Import cleanup completed");
    }

    /**
     * All members are static; the private constructor means no instances can be made.
     */
    private DBTools()
    {
    }
}
