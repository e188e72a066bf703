/*
 * Command-line maintenance tool that sends the first argument to one handler per command. Each
 * handler parses its remaining arguments with Commons CLI and may ask for a y/N answer on standard
 * input. It then opens a connection from the BootConfig singleton, passes the work to a helper
 * such as DBImport, DBExport, DBInit or SchemaUtils, and closes the connection in a finally block
 * or try-with-resources. Any throwable that escapes a handler is caught once in main, turned into
 * a readable message, logged, and ends the process with exit status 1.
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
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import javax.annotation.Nullable;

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
 * A utility class for Database Tools functionality mostly executed via a command line
 * interface.
 */
public final class DBTools {

  private static final Logger logger = LoggerFactory.getLogger(DBTools.class);

  /**
   * Used as the program name in the banner, usage text, per-command help headers and error
   * messages.
   */
  private static final String APP_NAME = "db-tools";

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
   * Only feeds the usage listing; main compares against the individual constants, so a new command
   * must be added both here and to the dispatch chain in main.
   */
  private static final String[] COMMANDS = { CMD_INIT_DB, CMD_EXPORT_DB, CMD_IMPORT_DB, CMD_DELETE_OLD_LOGS,
      CMD_CREATE_INTERNAL_DB, CMD_OPTIMIZE_INTERNAL_DB, CMD_GET_CONFIG, CMD_SET_CONFIG, CMD_RUN_SQL,
      CMD_FIX_DUPLICATES
  };

  /**
   * Program entry point.
   * 
   * @param args
   *          the arguments passed in from the shell
   * 
   */
  public static void main(String[] args) {
    // With no arguments, usage goes to stderr and main returns normally, so the exit status stays
    // 0.
    if (args.length == 0) {
      printBasicUsage();
      return;
    }

    // Trimmed and lower-cased once; the same value drives dispatch and the error message in the
    // catch block.
    String command = args[0].trim().toLowerCase();

    try {
      logger.info("=== DBTools ===");

      // Printed before dispatch, so even a failing command shows which database it targeted; a
      // BootConfig failure here is also caught below.
      printAppAndDBInfo();

      // Drops the command word so each handler's parser sees only its own arguments, e.g.
      // ["import-db","-f","a.zip"] becomes ["-f","a.zip"]; a lone command gives an empty array.
      String[] argsWithoutCommand = (String[]) ArrayUtils.subarray(args, 1, args.length);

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
        // An unknown command prints an error and usage but does not call System.exit, so the exit
        // status stays 0.
        System.err.println("Error: Unknown command: " + command);
        printBasicUsage();
      }
    } catch (Throwable t) {
      // BootConfig is fetched again here, so the message can depend on whether the internal
      // database is in use.
      String exMsg = getMessage(BootConfig.getInstance(), t);
      String msg = "\nError occurred running " + APP_NAME + ", command: " + command + ". \n\n" + exMsg;
      System.err.println(msg);
      // SQL errors, either thrown directly or wrapped exactly one level deep, go to
      // DatabaseUtils.logAllSQLErrors; anything nested deeper or not SQL-related goes through
      // logger.error with its stack trace.
      if (t instanceof SQLException) {
        DatabaseUtils.logAllSQLErrors(msg, (SQLException) t);
        System.err.println("See server.log for full error details");
      } else if (t.getCause() != null && t.getCause() instanceof SQLException) {
        DatabaseUtils.logAllSQLErrors(msg, (SQLException) t.getCause());
        System.err.println("See server.log for full error details");
      } else {
        logger.error(msg, t);
      }
      // Exit status 1 is used only for thrown errors; validation failures in the handlers just
      // return.
      System.exit(1);
    }
  }

  /**
   * Only for the internal database does it unwrap an SQLException (direct or one-level cause) into
   * a Derby-specific message; all other cases return the throwable's own message, which may be
   * null.
   */
  private static String getMessage(BootConfig bootConfig, Throwable t) {
    if (bootConfig.isUsingInternalDatabase()) {
      if (t instanceof SQLException) {
        return getDerbyErrorMessage((SQLException) t);
      } else if (t.getCause() != null && t.getCause() instanceof SQLException) {
        return getDerbyErrorMessage((SQLException) t.getCause());
      }
    }

    return t.getMessage();
  }

  /**
   * Walks the chain of SQLExceptions linked by getNextException, joining their messages with
   * newlines; if any link reports the in-use state, the joined text is replaced by a single
   * instruction to stop the application server.
   */
  private static String getDerbyErrorMessage(SQLException derbyEx) {
    StringBuilder fallBackMsg = new StringBuilder(derbyEx.getMessage());
    // See if the database is already in use by another process
    SQLException sqlEx = derbyEx;
    boolean dbAlreadyRunning = false;
    do {
      // SQLState XSDB6 means the database is already in use.
      if (sqlEx.getSQLState().equals("XSDB6")) {
        dbAlreadyRunning = true;
        break;
      }
      // The first exception's message already seeds the builder, so it is skipped here to avoid
      // printing it twice.
      if (sqlEx != derbyEx) {
        fallBackMsg.append("\n").append(sqlEx.getMessage());
      }
      sqlEx = sqlEx.getNextException();
    } while (sqlEx != null);

    String exMsg;
    if (dbAlreadyRunning) {
      exMsg = "The database is currently in use.  Shutdown the Application Server first.";
    } else {
      exMsg = fallBackMsg.toString();
    }

    return exMsg;
  }

  private static void importDatabase(String[] args) throws SQLException, IOException, ParseException {

    // Shown as the usage line in the help output for this sub-command.
    String callSyntax = "import-db [options] import-file";

    Options options = new Options();
    options.addOption("k", "ignore-foreign-key-errors", false, "Ignores any foreign key errors on import (EXPERT ONLY)");
    options.addOption("t", "ignore-missing-tables", false, "Ignores any missing tables errors on import (EXPERT ONLY)");
    options.addOption("s", "skip-log-tables", false, "Do not import any transaction or usage logs (EXPERT ONLY)");
    options.addOption("v", "validate-only", false, "Validate that the import is a valid zip file and can be parsed.");
    options.addOption("f", "force", false, "Deletes any existing data before loading the data.");
    options.addOption("q", "quiet", false, "Dont ask for confirmation.");

    // A null result means the arguments failed to parse or -h was given; help has already been
    // printed in both cases.
    CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
    if (cmdLine == null) {
      return;
    }

    String[] argsNoOpts = cmdLine.getArgs();
    if (argsNoOpts.length == 0) {
      System.out.println("Error: Please specify an import file.");
      printCLIHelp(callSyntax, options);
      return;
    }

    // Only the first positional argument is used; any further positional arguments are ignored.
    String file = argsNoOpts[0];

    boolean force = cmdLine.hasOption("f");
    boolean ignoreFKErrors = cmdLine.hasOption("k");
    boolean ignoreMissingTables = cmdLine.hasOption("t");
    boolean validateOnly = cmdLine.hasOption("v");
    // Log import is on by default and turned off by -s, hence the negation.
    boolean importLogs = !cmdLine.hasOption("s");
    boolean quiet = cmdLine.hasOption("q");

    // Validation checks the zip and its changelog, then returns before any prompt or connection,
    // so the database is never touched.
    if (validateOnly) {
      DBExportFileValidator.validateZipFile(file);
      DBExportFileValidator.validateZipFileLiquibaseChangelog(file);
      return;
    }

    // Only a forced import, which deletes existing data, asks for confirmation; -q skips the
    // question, and a non-forced import never asks.
    if (force) {
      String confirmationQuestion = "\nIMPORTANT: Ensure the application server is stopped before proceeding.\n\n"
          + "WARNING: The import-db force option has been specified. This will delete the\n"
          + "existing database before importing it.\n\nDo you want to continue?  (y/N) ";

      if (!quiet) {
        if (!askForConfirmation(confirmationQuestion)) {
          return;
        }
      }
    }

    BootConfig conf = BootConfig.getInstance();
    // Import uses a maintenance connection, unlike the other commands, which call openConnection.
    Connection conn = SchemaUtils.openMaintenanceConnection(conf);
    try {
      DBImport imp = new DBImport(conn, conf, new SystemOutMessageReceiver());

      imp.importDatabaseZip(file, force, ignoreFKErrors, ignoreMissingTables, importLogs);
    } finally {
      DbUtils.closeQuietly(conn);
    }
  }

  private static void deleteOldLogs(String[] args) throws SQLException, IOException, ParseException {

    String callSyntax = "delete-old-logs [options] delete-older-than-days";

    Options options = new Options();
    options.addOption("n", "non-interactive", false, "Perform deletion without confirmation.");

    CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
    if (cmdLine == null) {
      return;
    }

    String[] argsNoOpts = cmdLine.getArgs();
    if (argsNoOpts.length == 0) {
      System.out.println("Error: Please specify the delete-older-than-days parameter.");
      printCLIHelp(callSyntax, options);
      return;
    }

    // Ints.tryParse returns null for non-numeric or out-of-range text, which maps to -1 and is
    // rejected below; e.g. "abc" or "99999999999" fails and "0" is accepted.
    int deleteOlderThanDays = Optional.ofNullable(Ints.tryParse(argsNoOpts[0])).orElse(-1);
    if (deleteOlderThanDays < 0) {
      System.out.println("Error: Invalid delete-older-than-days parameter.\nMust be a number zero or greater.");
      printCLIHelp(callSyntax, options);
      return;
    }

    // Prompting is the default; -n turns it off.
    boolean interactive = !cmdLine.hasOption("n");

    if (interactive) {
      if (!askForConfirmation("WARNING: This will delete all log data over " + deleteOlderThanDays
          + " days old\nThis will permanently delete this data. Please backup before continuing.\n\n"
          + "Do you want to continue?  (y/N) ")) {
        return;
      }
    }

    BootConfig conf = BootConfig.getInstance();
    Connection conn = SchemaUtils.openConnection(conf);
    try {
      DBDataDeleter deleter = new DBDataDeleter(conn, new SystemOutMessageReceiver());

      deleter.deleteOldLogs(deleteOlderThanDays);

    } finally {
      DbUtils.closeQuietly(conn);
    }
  }

  private static void optimizeInternalDB() throws SQLException {

    BootConfig conf = BootConfig.getInstance();
    // The type check is case-sensitive here, while printAppAndDBInfo compares with
    // equalsIgnoreCase, so a differently cased type shows as internal there but is refused here.
    if (!conf.getDatabaseType().equals("Derby")) {
      System.out.println("Cannot optimize the internal database, because the application");
      System.out.println("is not configured to use the internal database.");
      return;
    }

    Connection conn = SchemaUtils.openConnection(conf);
    try {
      SchemaUtils.optimizeInternalDB(conn, new SystemOutMessageReceiver());
    } finally {
      DbUtils.closeQuietly(conn);
    }
  }

  private static void exportDatabase(String[] args) throws SQLException, IOException {

    String callSyntax = "export-db [options]";

    Options options = new Options();
    options.addOption(buildOptWithArgument("d", "dir", "Exports the database to the given directory.", "dir"));
    options.addOption(buildOptWithArgument("f", "file", "Exports the database to the given file.", "file"));

    CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
    if (cmdLine == null) {
      return;
    }

    // Both are null when neither option is given, which selects the configured backup directory
    // below.
    String dir = cmdLine.getOptionValue("d");
    String file = cmdLine.getOptionValue("f");

    // The two targets are mutually exclusive; giving both prints help and exports nothing.
    if (dir != null && file != null) {
      System.out.println("Error: Cannot specify both the dir and the file options together.");
      printCLIHelp(callSyntax, options);
      return;
    }

    BootConfig conf = BootConfig.getInstance();

    Connection conn = SchemaUtils.openConnection(conf);
    try {
      // A half-finished upgrade always prompts; export-db has no option to skip this question.
      if (SchemaUtils.isUpgradeInProgress(conn)) {
        String msg = "WARNING: It appears a previous database upgrade did not complete successfully. \n"
            + "This database is likely in an invalid state.\n\n"
            + "Do you acknowledge and want to continue the export?  (y/N) ";

        if (!askForConfirmation(msg)) {
          return;
        }
      }

      DBExport dbie = new DBExport(conn, new SystemOutMessageReceiver());

      if (dir != null) {
        dbie.exportDatabaseToDir(dir);
      } else if (file != null) {
        dbie.exportDatabaseToZip(file);
      } else {
        // Default target when neither -d nor -f is supplied.
        dbie.exportDatabaseToDir(conf.getBackupDir());
      }
    } finally {
      DbUtils.closeQuietly(conn);
    }
  }

  private static void setConfigValue(String[] args) throws SQLException, ParseException {

    String callSyntax = "set-config [options] config-name config-value";

    Options options = new Options();
    options.addOption("y", "yes", false, "Perform the operation without prompting for confirmation.");

    CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
    if (cmdLine == null) {
      return;
    }

    String[] argsNoOpts = cmdLine.getArgs();
    // Needs exactly two positional arguments, so a value containing spaces must be quoted as one
    // shell argument.
    if (argsNoOpts.length != 2) {
      System.out.println("Error: Please specify the config-name and config-value.");
      printCLIHelp(callSyntax, options);
      return;
    }

    String name = argsNoOpts[0];
    String value = argsNoOpts[1];

    Connection conn = null;
    try {
      conn = SchemaUtils.openConnection(BootConfig.getInstance());

      String currentValue = SchemaUtils.getConfigProperty(conn, name);

      // A null current value counts as a missing property, so set-config can only change existing
      // entries, never create new ones.
      if (currentValue == null) {
        throw new DBToolException("The config property '" + name + "' does not exist. \nThe set-config command "
            + "can only be used to update existing properties.");
      }

      // -y skips the prompt; otherwise the old and new values are shown before asking.
      if (!cmdLine.hasOption("y")) {
        String question = "WARNING: Modifying config properties can cause problems that can only be fixed "
            + "with reinstallation.\nConfig Name:    " + name + "\nCurrent Value:  " + currentValue + "\nNew Value:      " + value
            + "\n\nDo you want to continue to set this config value?  (y/N) ";
        if (!askForConfirmation(question)) {
          return;
        }
      }

      SchemaUtils.setConfigProperty(conn, name, value);

      // The success text comes from the message bundle, filled with the name and the new value.
      System.out.println(Messages.getString(DBTools.class, "SetConfig.success", new String[] { name, value }));

    } finally {
      DbUtils.closeQuietly(conn);
    }
  }

  private static void getConfigValue(String[] args) throws SQLException, ParseException {

    String callSyntax = "get-config [options] config-name";

    Options options = new Options(); // No options at this time.

    CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
    if (cmdLine == null) {
      return;
    }

    String[] argsNoOpts = cmdLine.getArgs();
    // Exactly one positional argument, the config name, is accepted.
    if (argsNoOpts.length != 1) {
      System.out.println("Error: Please specify the config-name.");
      printCLIHelp(callSyntax, options);
      return;
    }

    String name = argsNoOpts[0];

    Connection conn = null;
    try {
      conn = SchemaUtils.openConnection(BootConfig.getInstance());

      String currentValue = SchemaUtils.getConfigProperty(conn, name);

      System.out.println("Config value below:");
      // A missing property yields null, which println prints as the text "null" rather than
      // raising an error.
      System.out.println(currentValue);

    } finally {
      DbUtils.closeQuietly(conn);
    }
  }

  private static void runSQL(String[] args) throws SQLException, ParseException {

    String callSyntax = "run-sql [options] sql";

    Options options = new Options(); // No options at this time.

    CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
    if (cmdLine == null) {
      return;
    }

    String[] argsNoOpts = cmdLine.getArgs();
    if (argsNoOpts.length != 1) {
      System.out.println("Error: Please specify the sql command.");
      printCLIHelp(callSyntax, options);
      return;
    }

    // trimToEmpty turns surrounding whitespace into nothing, so the prefix check below sees the
    // first real characters.
    String sql = StringUtils.trimToEmpty(argsNoOpts[0]);

    // The check is case-insensitive on the start of the trimmed text, e.g. "  SELECT id FROM t" is
    // rejected, because only update-style statements are run.
    if (sql.toLowerCase().startsWith("select")) {
      System.err.println("Error: Select queries not supported at this time.");
      return;
    }

    BootConfig bootConfig = BootConfig.getInstance();
    // try-with-resources closes the connection even if the update fails.
    try (Connection conn = SchemaUtils.openConnection(bootConfig)) {
      // The BootConfig flag is passed to the QueryRunner constructor, which controls whether the
      // runner uses JDBC parameter metadata.
      QueryRunner runner = new QueryRunner(bootConfig.isPmdKnownBroken());

      System.out.println("Running SQL: " + sql);
      logger.info("Running SQL: {}", sql);

      // QueryRunner.update runs the statement with no parameters and returns the driver's
      // affected-row count.
      int affectedRows = runner.update(conn, sql);

      System.out.println(affectedRows + " rows were affected by the SQL.");
      logger.info("Rows affected: {}", affectedRows);
    }
  }

  private static void initialiseDB(String[] args) throws SQLException, ParseException {

    String callSyntax = "init-db [options]";

    Options options = new Options();
    options.addOption("f", "force", false, "Re-initializes the database even if it already exists.");
    options.addOption("q", "quiet", false, "Dont ask for confirmation.");
    options.addOption("sb", "skip-backup", false, "Don't backup.");

    CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
    if (cmdLine == null) {
      return; // Bad command line args or help was required.
    }

    BootConfig conf = BootConfig.getInstance();

    boolean force = cmdLine.hasOption("f");
    boolean quiet = cmdLine.hasOption("q");
    boolean skipBackup = cmdLine.hasOption("sb");

    // Leftover positional arguments are rejected before any prompt or file change, e.g. "init-db
    // now" prints help and stops.
    if (!cmdLine.getArgList().isEmpty()) {
      System.out.println("Invalid additional arguments: " + Joiner.on(", ").join(cmdLine.getArgList()));
      printCLIHelp(callSyntax, options);
      return;
    }

    // Only a forced init prompts and deals with the existing internal database; without -f,
    // control goes straight to clearing the sync folder and DBInit.
    if (force) {
      String confirmationQuestion = "\nIMPORTANT: Ensure the Application Server is stopped before proceeding.\n\n"
          + "WARNING: The init-db force option has been specified. This will drop the\n"
          + "existing database before re-creating it.\n\nDo you want to continue?  (y/N) ";

      if (!quiet) {
        if (!askForConfirmation(confirmationQuestion)) {
          return;
        }
      }

      // The backup, upgrade or create steps apply only to the internal database; for an external
      // database, force is simply passed on to DBInit.
      if (conf.isUsingInternalDatabase()) {
        File derbyDir = new File(conf.getInternalDataPath(), "derby");
        if (derbyDir.exists()) {
          // With skip-backup, the existing derby folder stays in place and is only upgraded when
          // an upgrade is required, with the upgrade messages printed afterwards.
          if (skipBackup) {
            if (Upgrader.isInternalDbUpgradeRequired(conf)) {
              logger.info("Cannot skip backup when internal database upgrade is required...");
              StringMessageReceiver msgs = new StringMessageReceiver();
              Upgrader.performInternalDbUpgrade(conf, msgs);
              System.out.println(msgs.getMessageString());
            } else {
              logger.debug("Skipping database backup...");
            }
          } else {
            // Moves the existing derby folder aside and creates a fresh database in its place.
            backupInternalDb(conf, derbyDir);
          }
        } else {
          logger.info("Derby database doesn't exist. Creating now.");
          // When no derby folder exists, there is nothing to back up and the internal database is
          // created directly.
          DBInit.createInternalDatabase();
        }
      }
    }

    // Remove the sync data folder before initialising the database.
    File dbSyncDir = new File(conf.getSyncDataPath());
    // The sync data folder is deleted on every init-db run that gets this far, forced or not,
    // before DBInit runs.
    if (dbSyncDir.exists()) {
      try {
        FileUtils.deleteDirectory(dbSyncDir);
      } catch (IOException e) {
        throw new ApplicationException("Unable to delete sync folder \"" + dbSyncDir.getAbsolutePath() + "\": " + e.getMessage());
      }
    }
    // ApplicationExceptions pass through unchanged; any other failure is wrapped with guidance
    // telling the user to check the connection settings and rerun with -f.
    try {
      DBInit.initialiseDatabase(force);
    } catch (ApplicationException ae) {
      throw ae; // rethrow
    } catch (Exception e) {
      String msg = "An error occurred initializing the database. Error: " + e.getMessage() + "\n\n"
          + "Please check the database connections settings and that the database user\n"
          + "has full permissions to the access database.\n\n"
          + "Then re-run the initialization using the 'init-db -f' option to force the\n" + "database to be recreated.";

      throw new ApplicationException(msg, e);
    }

  }

  /**
   * Try create backup of current internal database before init'ing new one.
   */
  private static void backupInternalDb(BootConfig conf, File derbyDir) {
    // Hyphens stand in for colons in the time part, so the timestamp is usable in a directory name
    // on file systems that forbid colons.
    FastDateFormat timeStampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");
    File backupDir = new File(conf.getDataPath(), "derby-backup-" + timeStampFormat.format(System.currentTimeMillis()));
    logger.info("Moving existing derby database to: {}", backupDir.getAbsolutePath());
    System.out.println("Backing up existing database to: " + backupDir.getAbsolutePath());

    try {
      // A fresh internal database is created only when the move succeeds; REPLACE_EXISTING applies
      // if a backup folder with the same timestamp already exists.
      Files.move(derbyDir.toPath(), backupDir.toPath(), StandardCopyOption.REPLACE_EXISTING);
      DBInit.createInternalDatabase();
    } catch (IOException e) {
      // When the move fails, nothing is moved and no new database is created here; the failure is
      // logged and printed, and initialisation goes on against the existing folder.
      logger.error("Could not move existing database to: {} due to: {}. Re-initializing the existing database.",
          backupDir.getAbsolutePath(), String.valueOf(e));
      System.out.println(String.format("Could not move existing database to %s due to: %s, initializing the existing database.",
          backupDir.getAbsolutePath(), e));
    }
  }

  private static void fixDuplicates(String[] args) throws SQLException, ParseException {

    String callSyntax = "fix-duplicates [options]";

    Options options = new Options();

    CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
    if (cmdLine == null) {
      return;
    }

    Connection conn = null;
    try {
      conn = SchemaUtils.openConnection(BootConfig.getInstance());

      // No message receiver is given, so the maintenance step has no console output channel from
      // this caller.
      DBMaintenance m = new DBMaintenance(conn, null);

      // The outcome is logged only at debug level, so nothing about duplicates is printed on the
      // console.
      if (m.removeDuplicates()) {
        logger.debug("Found and fixed duplicate data. See server.log for details.");
      } else {
        logger.debug("No duplicates data found.");
      }

    } finally {
      DbUtils.closeQuietly(conn);
    }
  }

  /**
   * Prints to stdout and logs which database the tool will act on; the internal database shows
   * only "Internal", while others show URL, driver and type.
   */
  private static void printAppAndDBInfo() {
    ApplicationInfo info = ApplicationInfo.getInstance();
    BootConfig conf = BootConfig.getInstance();
    PrintStream out = System.out;

    out.println("Running " + APP_NAME);
    out.println("Version: " + info.getDisplayVersion() + " " + "Schema version: 40");
    out.println();

    String dbType = conf.getDatabaseType();

    // The type match ignores case here.
    if ("Derby".equalsIgnoreCase(dbType)) {
      logger.info("Running: {}, Database: Internal", APP_NAME);
      out.println("Database:     Internal");
    } else {
      logger.info("Running: {}, Database: {}, Type: {}, Driver: {}", APP_NAME, conf.getDatabaseURL(), conf.getDatabaseType(),
          conf.getDatabaseDriver());
      out.println("Database:     " + conf.getDatabaseURL());
      out.println("Driver:       " + conf.getDatabaseDriver());
      out.println("Type:         " + conf.getDatabaseType());
    }

    out.println();
  }

  private static void printBasicUsage() {
    PrintStream err = System.err;
    err.println("Usage: " + APP_NAME + " command [options]");
    err.println("\tValid commands: " + StringUtils.join(COMMANDS, ", "));
    err.println();
    err.println("\tFor more help run: " + APP_NAME + " command -h");
  }

  /**
   * Reads a single byte, so only the first character counts: "yes" gives true, a bare Enter gives
   * '\n' and false, and end of input (-1) casts to a non-'y' char and gives false. Any remaining
   * typed characters stay unread in System.in.
   */
  private static boolean askForConfirmation(String question) {
    System.out.print(question);
    System.out.flush();
    try {
      int charYN = System.in.read();
      String yesNoInput = new String(new char[] { (char) charYN });
      return (yesNoInput.toLowerCase().equals("y"));
    } catch (IOException e) {
      // A read failure is treated as a "no", so the caller aborts rather than proceeding.
      logger.error("Error reading from user input");
      return false;
    }
  }

  /**
   * Prints Commons CLI help with the program name prefixed to the sub-command syntax.
   */
  private static void printCLIHelp(String subCommandSyntax, Options options) {
    HelpFormatter hf = new HelpFormatter();
    hf.printHelp(APP_NAME + " " + subCommandSyntax, options);
  }

  @Nullable
  private static CommandLine parseCommandLineArgs(Options options, String callSyntax, String[] args) {
    // Adds -h/--help to the caller's Options in place; the guard avoids adding it twice if the
    // same Options object is parsed again.
    if (!options.hasOption("h")) {
      options.addOption("h", "help", false, "Displays this help.");
    }

    CommandLineParser parser = new DefaultParser();

    CommandLine cmdLine;
    try {
      cmdLine = parser.parse(options, args);
    } catch (ParseException e) {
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
   * Builds an option that takes one value, shown in help under argName, e.g. "-d,--dir <dir>".
   */
  private static Option buildOptWithArgument(String opt, String longOpt, String desc, String argName) {
    return Option.builder(opt).hasArg().argName(argName).desc(desc).longOpt(longOpt).build();
  }

  /**
   * Private so the class, which has only static members, cannot be instantiated.
   */
  private DBTools() {
  }
}
