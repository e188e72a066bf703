/*
 * Drives Liquibase schema maintenance from a changelog list file: locating the list, reporting
 * pending change sets, updating, rolling back and dropping tables. Each operation opens its own
 * maintenance connection through SchemaUtils and wraps it in a Database whose tracking tables
 * carry the "TBL_" prefix. Changelogs are parsed through a file-system resource accessor built
 * from the list file. Before an update, the pending change sets are gathered and any table they
 * would create is dropped first, in reverse order, so the later Liquibase update recreates it from
 * scratch. The default list file is resolved once and cached in a static field shared by all
 * instances.
 */
package biz.brarorex.pcng.persistence.tools.liquibase;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Preconditions;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.DropTableChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.parser.core.yaml.YamlChangeLogParser;
import liquibase.precondition.core.PreconditionContainer;
import liquibase.precondition.core.TableExistsPrecondition;
import liquibase.resource.ResourceAccessor;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.core.DropTableStatement;
import liquibase.statement.core.SetColumnRemarksStatement;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiquibaseSchema {

  private static final Logger logger = LoggerFactory.getLogger(LiquibaseSchema.class);

  public static final String CHANGELOG_DIR = "changelogs";
  /**
   * Resolves to "changelogs/db.changelog-list.yaml" and is joined to the base database script
   * directory when no explicit path is given.
   */
  public static final String CHANGELOG = CHANGELOG_DIR + "/db.changelog-list.yaml";
  public static final String CHANGELOG_PREFIX = "db.changelog";

  // Rename default Liquibase tables
  public static final String DATABASE_CHANGE_LOG_TABLE_NAME = "TBL_" + Database.databaseChangeLogTableName;
  /**
   * openDatabase applies both prefixed names to every Database it opens, so reads, updates,
   * rollbacks and drops all use the same tracking tables.
   */
  public static final String DATABASE_CHANGE_LOG_LOCK_TABLE_NAME = "TBL_" + Database.databaseChangeLogLockTableName;

  // This is what we refer to as the INITIAL_CHANGE_SET which is PaperCut specific.
  private static final String INITIAL_CHANGE_SET = "pc-001";

  // Tracks the default changelog file that should be used
  private static File defaultChangeLog;

  /**
   * Passed as the contexts string to rollback.
   */
  private static final String EMPTY_CONTEXT = "";

  private final BootConfig bootConfig;
  private final File changeLog;
  /**
   * Built from the list file and shared by every parse and Liquibase instance this object creates,
   * so relative changelog includes resolve against the same location.
   */
  private final FileSystemResourceAccessorForPCLiquibase resourceAccessor;

  /**
   * Both factory registrations run on every construction, not just the first one.
   */
  private LiquibaseSchema(BootConfig bootConfig, File changeLog) {
    this.bootConfig = bootConfig;
    this.changeLog = changeLog;

    resourceAccessor = new FileSystemResourceAccessorForPCLiquibase(changeLog);

    // EmbeddedDerbyDatabase reports priority 5, so findCorrectDatabaseImplementation picks it over
    // the stock DerbyDatabase when both support a connection.
    DatabaseFactory.getInstance().register(new EmbeddedDerbyDatabase());
    // Register support for YAML config
    ChangeLogParserFactory.getInstance().register(new YamlChangeLogParser());
  }

  /**
   * The first call resolves the list from that call's bootConfig and caches it; later calls reuse
   * that cached file even when a different bootConfig is passed.
   */
  public static LiquibaseSchema configure(BootConfig bootConfig) {
    if (defaultChangeLog == null) {
      defaultChangeLog = findChangeLogList(bootConfig, null);
    }
    return new LiquibaseSchema(bootConfig, defaultChangeLog);
  }

  /**
   * A null path falls back to the cached default, while an explicit path is resolved and checked
   * again on every call and is never cached.
   */
  public static LiquibaseSchema configure(BootConfig bootConfig, @Nullable String dbChangeLogPath) {
    if (dbChangeLogPath == null) {
      return configure(bootConfig);
    } else {
      return new LiquibaseSchema(bootConfig, findChangeLogList(bootConfig, dbChangeLogPath));
    }
  }

  /**
   * With no file given, the list is looked up under the script directory; a given path is used as
   * is, either relative to the working directory or absolute. checkState throws
   * IllegalStateException when the path is missing or is a directory.
   */
  private static File findChangeLogList(BootConfig bootConfig, @Nullable String changeLogFile) {
    File changeLog;
    if (changeLogFile == null) {
      String databaseScriptDir = SchemaUtils.getBaseDatabaseScriptDir(bootConfig);
      logger.debug("Locating Liquibase changelog list in: {}", databaseScriptDir);
      changeLog = new File(FilenameUtils.concat(databaseScriptDir, CHANGELOG));
    } else {
      logger.debug("Liquibase changelog list specified: {}", changeLogFile);
      changeLog = new File(changeLogFile);
    }
    Preconditions.checkState(changeLog.isFile() && changeLog.exists(), "Liquibase changelog list not found: %s",
        changeLog);
    return changeLog;
  }

  /**
   * True when at least one change set is not yet recorded in the tracking table. The logged count
   * is the number of change sets, not the number of files, because findPendingChangeLogs returns
   * one path per change set.
   */
  public boolean isUpgradeRequired() {
    List<String> pendingChangeSetFiles = findPendingChangeLogs(getChangeLogList().getAbsolutePath());
    logger.debug("{} Liquibase change sets pending: {}", pendingChangeSetFiles.size(), pendingChangeSetFiles);
    return !pendingChangeSetFiles.isEmpty();
  }

  /**
   * Derived from bootConfig rather than from the list file, so it can differ from the list's
   * directory when an explicit changelog path was configured.
   */
  public File getChangeLogDir() {
    String databaseScriptDir = SchemaUtils.getBaseDatabaseScriptDir(bootConfig);
    return new File(FilenameUtils.concat(databaseScriptDir, CHANGELOG_DIR));
  }

  public File getChangeLogList() {
    return changeLog;
  }

  /**
   * Create or update the DB tables using the configured Liquibase changelog list file
   */
  public void update() {
    update(getChangeLogList().getPath());
  }

  /**
   * Rollback all DB tables using the configured Liquibase changelog list file
   */
  public void rollback() {
    rollback(getChangeLogList().getPath());
  }

  public void dropAllTables() {
    dropAllTables(getChangeLogList().getPath());
  }

  /**
   * Builds a guarded drop for every create-table change in the whole changelog, not only pending
   * ones, then drops both tracking tables. The resources close in reverse order, so the Database
   * is closed before the Connection.
   */
  private void dropAllTables(String changelog) {
    logger.debug("Dropping Liquibase tables using changelog: {}", changelog);
    try (Connection connection = openConnection(); Database database = openDatabase(connection)) {
      DatabaseChangeLog databaseChangeLog = parseChangeLog(changelog, resourceAccessor);

      // Collected into a deque so executeDropChangeSets can walk it backwards.
      ArrayDeque<ChangeSet> changeSets = createDropTableChangesForCreateTableChanges(databaseChangeLog,
          databaseChangeLog.getChangeSets()).collect(Collectors.toCollection(ArrayDeque::new));

      executeDropChangeSets(database, databaseChangeLog, changeSets);

      logger.debug("Dropping Liquibase internal tables");
      // Failures here are logged by executeSqlStatement and not rethrown, so a missing tracking
      // table does not stop the second drop.
      dropTable(DATABASE_CHANGE_LOG_TABLE_NAME, connection, database);
      dropTable(DATABASE_CHANGE_LOG_LOCK_TABLE_NAME, connection, database);

    } catch (LiquibaseException | SQLException e) {
      throw new ApplicationException("Liquibase operation failed", e);
    }
  }

  private Connection openConnection() throws SQLException {
    return SchemaUtils.openMaintenanceConnection(bootConfig);
  }

  /**
   * Runs in reverse creation order: if table A is created before table B, the deque holds [A-drop,
   * B-drop] and B is dropped first, so later tables that may depend on earlier ones go first. A
   * failing change set is logged inside executeChangeSet and the remaining drops still run.
   */
  private void executeDropChangeSets(Database database, DatabaseChangeLog databaseChangeLog,
      ArrayDeque<ChangeSet> changeSets) {
    if (!changeSets.isEmpty()) {
      logger.info("Executing {} drop change-sets", changeSets.size());
      // This will be executed in reverse order
      changeSets.descendingIterator()
          .forEachRemaining(changeSet -> executeChangeSet(database, databaseChangeLog, changeSet));
    }
  }

  /**
   * Pending change sets are listed over a separate connection before anything is dropped, because
   * the drops must be computed from what is still unapplied. Only tables created by pending change
   * sets are dropped, so a half-applied earlier attempt leaves no table blocking the recreation.
   */
  private void update(String changelog) {
    logger.info("Updating Liquibase schema using changelog: {}", changelog);

    // We gather up the pending change sets before we execute them and therefore log these for debugging
    List<ChangeSet> pendingChangeSets = findPendingChangeSets(changelog);
    logger.debug("{} Change-sets pending: {}", pendingChangeSets.size(), pendingChangeSets);

    try (Connection connection = openConnection()) {
      Database database = openDatabase(connection);

      DatabaseChangeLog databaseChangeLog = parseChangeLog(changelog, resourceAccessor);

      ArrayDeque<ChangeSet> dropChangeSets = createDropTableChangesForCreateTableChanges(databaseChangeLog,
          pendingChangeSets).collect(Collectors.toCollection(ArrayDeque::new));

      executeDropChangeSets(database, databaseChangeLog, dropChangeSets);

      try (Liquibase liquibase = new Liquibase(databaseChangeLog, resourceAccessor, database)) {
        // Creates or checks the tracking tables once, tolerating a DatabaseException, then
        // disables the check so the overridden checkLiquibaseTables skips it during update.
        liquibase.checkLiquibaseTables();
        liquibase.update(new Contexts(), new LabelExpression());
      }
    } catch (LiquibaseException | SQLException e) {
      throw new ApplicationException("Liquibase operation failed", e);
    }
  }

  /**
   * Runs the change set directly against the database and then calls the logging listener by hand
   * so the generated SQL still appears in the log. A LiquibaseException is logged and swallowed,
   * so callers carry on with the next change set.
   */
  private void executeChangeSet(Database database, DatabaseChangeLog databaseChangeLog, ChangeSet changeSet) {
    logger.debug("executeChangeSet: {}", changeSet);
    try {
      changeSet.execute(databaseChangeLog, database);
      sqlLoggingChangeExecListener().ran(changeSet, databaseChangeLog, database, ChangeSet.ExecType.EXECUTED);
    } catch (LiquibaseException e) {
      logger.error("Error while executing Liquibase change sets {}", e.toString());
    }
  }

  /**
   * Targets the default catalog and schema with cascadeConstraints set to true. Each generated SQL
   * string is run on the raw JDBC connection, and failures are only logged.
   */
  private void dropTable(String tableName, Connection conn, Database database) {
    logger.info("Dropping table : {}", tableName);
    DropTableStatement dropTableStatement = new DropTableStatement(database.getDefaultCatalogName(),
        database.getDefaultSchemaName(), tableName, true);
    dropTableStatement.setContinueOnError(true);
    SqlGeneratorFactory sqlGeneratorFactory = SqlGeneratorFactory.getInstance();
    Arrays.stream(sqlGeneratorFactory.generateSql(dropTableStatement, database)).map(Sql::toSql)
        .forEach(sql -> executeSqlStatement(conn, sql));
  }

  /**
   * Each statement is created and closed on its own; an SQLException is logged and not propagated,
   * so the connection stays usable for the next statement.
   */
  private static void executeSqlStatement(Connection conn, String sql) {
    logger.debug("Running statement: {}", sql);
    try (Statement statement = conn.createStatement()) {
      statement.execute(sql);
    } catch (SQLException e) {
      logger.error("Error running DB statement: {}. {}", sql, e.toString());
    }
  }

  /**
   * Rolls back every change set applied after the INITIAL_CHANGE_SET tag. When the tag is absent,
   * nothing is rolled back and the method returns normally.
   */
  private void rollback(String changelog) {
    logger.info("Rollback schema using Liquibase changelog: {}", changelog);

    try (Connection conn = openConnection();
        Liquibase liquibase = new Liquibase(changelog, resourceAccessor, openDatabase(conn))) {
      liquibase.checkLiquibaseTables();
      // The following check exists in cases the user choose to reset but the first install
      // did not finish and did not actually create a change sets for this changelog.
      if (liquibase.tagExists(INITIAL_CHANGE_SET)) {
        liquibase.rollback(INITIAL_CHANGE_SET, EMPTY_CONTEXT);
      }
    } catch (LiquibaseException | SQLException e) {
      throw new ApplicationException("Liquibase operation failed", e);
    }
  }

  /**
   * Chooses among the implementations registered with DatabaseFactory, then overrides the tracking
   * table names so this Database uses the prefixed tables.
   */
  private Database openDatabase(Connection conn) throws DatabaseException {
    Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
    database.setDatabaseChangeLogTableName(DATABASE_CHANGE_LOG_TABLE_NAME);
    database.setDatabaseChangeLogLockTableName(DATABASE_CHANGE_LOG_LOCK_TABLE_NAME);
    return database;
  }

  /**
   * Opens the use configured connection and searches it against the given liquibase changelog file for any changes that have not yet applied. Singular and individual change sets not just full changelog files.
   *
   */
  private List<ChangeSet> findPendingChangeSets(String changelogFile) {
    logger.info("Checking Liquibase schema using changelog: {}", changelogFile);

    // The connection belongs to this method and is closed before the list is returned, which is
    // why the result is copied into a new ArrayList. Both exception kinds become
    // ApplicationException.
    try (Connection connection = openConnection()) {
      try (Liquibase liquibase = new Liquibase(changelogFile, resourceAccessor, openDatabase(connection))) {
        return new ArrayList<>(liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression()));
      } catch (LiquibaseException e) {
        throw new ApplicationException("Liquibase operation failed", e);
      }
    } catch (SQLException e) {
      throw new ApplicationException("Liquibase operation failed", e);
    }
  }

  /**
   * Finds and returns any change log files with pending change sets that not been applied.
   */
  public List<String> findPendingChangeLogs(String changelogFile) {
    // One path per pending change set, so a file with three pending change sets appears three
    // times; order follows listUnrunChangeSets.
    return findPendingChangeSets(changelogFile).stream().map(ChangeSet::getFilePath).collect(Collectors.toList());
  }

  /**
   * Parses the changelog without touching the database and returns table names in changelog order,
   * keeping duplicates when several change sets create the same name.
   */
  public List<String> findTablesCreatedByChangeLog(String changeLogFile) {

    try {
      DatabaseChangeLog parsedChangeLog = parseChangeLog(changeLogFile, resourceAccessor);
      return parsedChangeLog.getChangeSets()
          .stream()
          .flatMap(changeSet -> changeSet.getChanges().stream())
          .filter(change -> change instanceof CreateTableChange)
          .map(CreateTableChange.class::cast)
          .map(CreateTableChange::getTableName)
          .collect(Collectors.toList());
    } catch (LiquibaseException e) {
      logger.error("Liquibase scan failed on changelog: {}", changeLogFile);
      throw new ApplicationException("Liquibase operation failed", e);
    }
  }

  private static DatabaseChangeLog parseChangeLog(String changeLogFile, ResourceAccessor resourceAccessor)
      throws LiquibaseException {
    logger.debug("Parsing change sets in changelog: {}", changeLogFile);
    // Normalises with forward slashes, so "a\b\..\c.yaml" becomes "a/c.yaml" before parser lookup
    // and parsing both use that same path.
    String normalizedChangeLog = FilenameUtils.normalize(changeLogFile, true);
    return ChangeLogParserFactory.getInstance().getParser(normalizedChangeLog, resourceAccessor)
        .parse(normalizedChangeLog, new ChangeLogParameters(), resourceAccessor);
  }

  /**
   * Returns a fresh listener on each call; the listener keeps no state between calls.
   */
  static SQLLoggingChangeExecListener sqlLoggingChangeExecListener() {
    return new SQLLoggingChangeExecListener();
  }

  /**
   * Rebuilds SQL from the change objects rather than capturing what the database ran, and leaves
   * out column-remark statements from the debug output.
   */
  private static class SQLLoggingChangeExecListener extends AbstractChangeExecListener {

    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database,
        ChangeSet.ExecType execType) {
      SqlGeneratorFactory sqlGeneratorFactory = SqlGeneratorFactory.getInstance();
      final List<Change> changes = changeSet.getChanges();
      changes.stream().flatMap(change -> Stream.of(change.generateStatements(database))).filter(
          sqlStatement -> !(sqlStatement instanceof SetColumnRemarksStatement))
          .flatMap(statement -> Stream.of(sqlGeneratorFactory.generateSql(statement, database))).map(Sql::toSql)
          .forEach(sql -> logger.debug("Running statement: {}", sql));
      logger.info("Executed {} changes from change-set: {} in changelog: {}", changes.size(), changeSet,
          databaseChangeLog);
    }
  }

  /**
   * Returns a stream of drop ChangeSets for each CreateTableChange found in the provided parameter (scanning each ChangeSet)
   */
  private Stream<ChangeSet> createDropTableChangesForCreateTableChanges(DatabaseChangeLog databaseChangeLog,
      List<ChangeSet> changeSets) {
    // Flattens change sets into their changes while keeping their order, giving one drop change
    // set per create-table change and ignoring every other change type.
    return changeSets.stream().flatMap(changeSet -> changeSet.getChanges().stream())
        .filter(change -> change instanceof CreateTableChange).map(CreateTableChange.class::cast)
        .map(createTableChange -> createDropChangeSet(databaseChangeLog, createTableChange));
  }

  /**
   * Creates a drop ChangeSet using the createTableChange with a table exists precondition for safety
   */
  private static ChangeSet createDropChangeSet(DatabaseChangeLog databaseChangeLog,
      CreateTableChange createTableChange) {
    // Derives the id from the source change set, so "pc-010" becomes "pc-010-drop-table", with
    // author "[system]" and neither runAlways nor runOnChange set.
    ChangeSet dropChangeSet = new ChangeSet(createTableChange.getChangeSet().getId() + "-drop-table", "[system]", false, false, "", null, null, databaseChangeLog);

    TableExistsPrecondition tableExists = new TableExistsPrecondition();
    tableExists.setSchemaName(createTableChange.getSchemaName());
    tableExists.setCatalogName(createTableChange.getCatalogName());
    tableExists.setTableName(createTableChange.getTableName());

    PreconditionContainer preconditionContainer = new PreconditionContainer();
    preconditionContainer.setOnFail(PreconditionContainer.FailOption.MARK_RAN.name()); // Skip when the table does not exist
    preconditionContainer.addNestedPrecondition(tableExists);
    dropChangeSet.setPreconditions(preconditionContainer);

    dropChangeSet.addChange(createDropTableChange(dropChangeSet, createTableChange.getTableName(),
        createTableChange.getSchemaName(), createTableChange.getCatalogName()));

    // Drop table change sets are run first, before any other change set.
    dropChangeSet.setRunOrder("first");
    return dropChangeSet;
  }

  /**
   * Cascade constraints are turned off, so a drop that other tables still depend on can fail; the
   * reverse execution order in executeDropChangeSets drops later tables first.
   */
  private static DropTableChange createDropTableChange(ChangeSet changeSet, String tableName, String schemaName,
      String catalogName) {
    DropTableChange dropTableChange = new DropTableChange();
    dropTableChange.setChangeSet(changeSet);

    dropTableChange.setTableName(tableName);
    dropTableChange.setCatalogName(catalogName);
    dropTableChange.setSchemaName(schemaName);
    dropTableChange.setCascadeConstraints(false);
    logger.debug("Creating drop change set for table: {}", dropTableChange.getTableName());
    return dropTableChange;
  }

}
