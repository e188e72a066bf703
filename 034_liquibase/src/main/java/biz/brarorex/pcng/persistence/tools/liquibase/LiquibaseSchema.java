/*
 * Builds and maintains a database schema from a master Liquibase changelog. It finds the
 * changelog, reports pending change sets, applies them, rolls back to an initial tag, and drops
 * the tables the changelog creates. Each operation opens a maintenance connection and wraps it in
 * a Liquibase Database whose tracking tables carry a TBL_ prefix. It then parses the changelog
 * through a file-system resource accessor and runs the work. Before an update, any table a pending
 * change set would create is dropped first by generated drop change sets. Most Liquibase and SQL
 * failures become ApplicationException, but a failed drop step is only logged.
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
    public static final String CHANGELOG = CHANGELOG_DIR + "/db.changelog-master.yaml";
    public static final String CHANGELOG_PREFIX = "db.changelog";

    /**
     * Both tracking-table names are the library defaults with TBL_ prepended. openDatabase
     * installs them on every Database, and dropAllTables later drops tables by these same names,
     * so the two must stay in step.
     */
    public final static String DATABASE_CHANGE_LOG_TABLE_NAME = "TBL_" + Database.databaseChangeLogTableName;
    public final static String DATABASE_CHANGE_LOG_LOCK_TABLE_NAME = "TBL_" + Database.databaseChangeLogLockTableName;

    /**
     * Tag that rollback looks for and rolls back to; if the tag is absent, rollback does nothing.
     */
    private static final String INITIAL_CHANGE_SET = "pc-001";

    /**
     * Static cache shared by all instances, filled on the first configure(BootConfig) call. Later
     * calls reuse it even if their BootConfig points at a different script directory.
     */
    private static File defaultChangeLog;

    /**
     * Passed as the contexts argument to Liquibase rollback.
     */
    private static final String EMPTY_CONTEXT = "";

    private final BootConfig bootConfig;
    private final File changeLog;
    private final FileSystemResourceAccessorForPCLiquibase resourceAccessor;

    /**
     * Registers the embedded Derby database and the YAML parser with the global Liquibase
     * factories each time an instance is built. openDatabase and parseChangeLog then find them.
     */
    private LiquibaseSchema(final BootConfig bootConfig, final File changeLog) {
        this.bootConfig = bootConfig;
        this.changeLog = changeLog;
        this.resourceAccessor = new FileSystemResourceAccessorForPCLiquibase(changeLog);
        DatabaseFactory.getInstance().register(new EmbeddedDerbyDatabase());
        ChangeLogParserFactory.getInstance().register(new YamlChangeLogParser());
    }

    /**
     * On the first call, resolves the default master changelog and caches it. This throws
     * IllegalStateException if the file is missing, and in that case the cache stays null.
     */
    public static LiquibaseSchema configure(final BootConfig bootConfig) {
        if (defaultChangeLog == null) {
            defaultChangeLog = findMasterChangeLog(bootConfig, null);
        }
        return new LiquibaseSchema(bootConfig, defaultChangeLog);
    }

    /**
     * A null path falls back to the cached default. A non-null path is resolved and checked on
     * every call and is never cached.
     */
    public static LiquibaseSchema configure(final BootConfig config, @Nullable final String dbChangeLogPath) {
        if (dbChangeLogPath == null) {
            return configure(config);
        }
        return new LiquibaseSchema(config, findMasterChangeLog(config, dbChangeLogPath));
    }

    /**
     * With no explicit file, the path is the base script directory plus
     * changelogs/db.changelog-master.yaml; for example, base "/opt/db" gives
     * "/opt/db/changelogs/db.changelog-master.yaml". Preconditions.checkState throws
     * IllegalStateException unless the path is an existing regular file.
     */
    private static File findMasterChangeLog(final BootConfig bootConfig, @Nullable final String changeLogFile) {
        final File changeLog;
        if (changeLogFile == null) {
            final String databaseScriptDir = SchemaUtils.getBaseDatabaseScriptDir(bootConfig);
            logger.debug("Locating master liquibase changelog in: {}", databaseScriptDir);
            changeLog = new File(FilenameUtils.concat(databaseScriptDir, CHANGELOG));
        } else {
            logger.debug("Master liquibase changelog specified: {}", changeLogFile);
            changeLog = new File(changeLogFile);
        }
        Preconditions.checkState(changeLog.isFile() && changeLog.exists(), "Liquibase changelog not found: %s", changeLog);
        return changeLog;
    }

    /**
     * Asks Liquibase for unrun change sets over a fresh connection and returns true when at least
     * one remains.
     */
    public boolean isUpgradeRequired() {
        final List<String> pendingChangeSetFiles = findPendingChangeLogs(getMasterChangeLog().getAbsolutePath());
        logger.debug("{} Liquibase change sets pending: {}", pendingChangeSetFiles.size(), pendingChangeSetFiles);
        return !pendingChangeSetFiles.isEmpty();
    }

    /**
     * Always derived from the BootConfig script directory, not from the changeLog field, so it can
     * differ from the master changelog's folder when a custom path was configured.
     */
    public File getChangeLogDir() {
        final String databaseScriptDir = SchemaUtils.getBaseDatabaseScriptDir(bootConfig);
        return new File(FilenameUtils.concat(databaseScriptDir, CHANGELOG_DIR));
    }

    public File getMasterChangeLog() {
        return changeLog;
    }

    public void update() {
        update(getMasterChangeLog().getPath());
    }

    public void rollback() {
        rollback(getMasterChangeLog().getPath());
    }

    public void dropAllTables() {
        dropAllTables(getMasterChangeLog().getPath());
    }

    /**
     * Builds a guarded drop change set for every create-table change in the whole changelog, runs
     * them newest first, then drops both tracking tables. The Database is closed in the finally
     * block, and the connection is closed by try-with-resources.
     */
    private void dropAllTables(final String changelog) {
        logger.debug("Dropping liquibase tables using changelog: {}", changelog);
        try (final Connection connection = openConnection()) {
            final Database database = openDatabase(connection);
            final DatabaseChangeLog databaseChangeLog = parseChangeLog(changelog, resourceAccessor);
            try {
                // Collected into a deque so executeDropChangeSets can walk it backwards. The
                // stream is lazy and only runs here.
                final ArrayDeque<ChangeSet> changeSets = createDropTableChangesForCreateTableChanges(databaseChangeLog, databaseChangeLog.getChangeSets()).collect(Collectors.toCollection(ArrayDeque::new));
                executeDropChangeSets(database, databaseChangeLog, changeSets);
                logger.debug("Dropping Liquibase internal tables");
                dropTable(DATABASE_CHANGE_LOG_TABLE_NAME, connection, database);
                dropTable(DATABASE_CHANGE_LOG_LOCK_TABLE_NAME, connection, database);
            } finally {
                database.close();
            }
        } catch (LiquibaseException | SQLException e) {
            throw new ApplicationException("Liquibase operation failed", e);
        }
    }

    private Connection openConnection() throws SQLException {
        return SchemaUtils.openMaintenanceConnection(bootConfig);
    }

    /**
     * Runs each drop change set from last to first. For example, if change sets create A and then
     * B, the deque holds [A-drop, B-drop] and B is dropped before A. A failure in one drop is
     * logged by executeChangeSet and the rest still run.
     */
    private void executeDropChangeSets(
            final Database database,
            final DatabaseChangeLog databaseChangeLog,
            final ArrayDeque<ChangeSet> changeSets) {
        // Execute the drop chain, in reverse order
        if (!changeSets.isEmpty()) {
            logger.info("Executing {} drop change-sets", changeSets.size());
            changeSets.descendingIterator().forEachRemaining(changeSet -> executeChangeSet(database, databaseChangeLog, changeSet));
        }
    }

    /**
     * Pending change sets are found first over their own connection, which is closed before the
     * update connection opens. Only tables those pending sets create are pre-dropped, so their
     * create statements do not hit an existing table. The update then runs with empty contexts and
     * labels.
     */
    private void update(final String changelog) {
        logger.info("Updating Liquibase schema using changelog: {}", changelog);

        final List<ChangeSet> pendingChangeSets = findPendingChangeSets(changelog);
        logger.debug("{} Change-sets pending: {}", pendingChangeSets.size(), pendingChangeSets);

        try (final Connection connection = openConnection()) {
            final Database database = openDatabase(connection);
            final DatabaseChangeLog databaseChangeLog = parseChangeLog(changelog, resourceAccessor);

            // Pre-drop tables , if the file would create them
            final ArrayDeque<ChangeSet> dropChangeSets = createDropTableChangesForCreateTableChanges(databaseChangeLog, pendingChangeSets).collect(Collectors.toCollection(ArrayDeque::new));
            executeDropChangeSets(database, databaseChangeLog, dropChangeSets);

            // checkLiquibaseTables prepares the TBL_-prefixed tracking tables before update reads
            // them.
            try (final Liquibase liquibase = new Liquibase(databaseChangeLog, resourceAccessor, database)) {
                liquibase.checkLiquibaseTables();
                liquibase.update(new Contexts(), new LabelExpression());
            }
        } catch (LiquibaseException | SQLException e) {
            throw new ApplicationException("Liquibase operation failed", e);
        }
    }

    /**
     * Runs one change set directly against the database, outside Liquibase update. On success, the
     * listener logs the SQL the changes generate. A LiquibaseException is logged and swallowed, so
     * the caller's loop continues.
     */
    private void executeChangeSet(final Database database, final DatabaseChangeLog databaseChangeLog, final ChangeSet changeSet) {
        logger.debug("executeChangeSet: {}", changeSet);
        try {
            changeSet.execute(databaseChangeLog, database);
            sqlLoggingChangeExecListener().ran(changeSet, databaseChangeLog, database, ChangeSet.ExecType.EXECUTED);
        } catch (final LiquibaseException e) {
            logger.error("Error while executing liquibase change sets {}", e.toString());
        }
    }

    private void dropTable(final String tableName, final Connection conn, final Database db) {
        logger.info("Dropping table : {}" , tableName);
        // The boolean here is cascadeConstraints, so dependent constraints are dropped with the
        // table. setContinueOnError marks the statement as allowed to fail.
        DropTableStatement dropTableStatement = new DropTableStatement(db.getDefaultCatalogName(), db.getDefaultSchemaName(), tableName, true);
        dropTableStatement.setContinueOnError(true);
        SqlGeneratorFactory sqlGeneratorFactory = SqlGeneratorFactory.getInstance();

        // Turns the statement into dialect-specific SQL strings and runs each one separately. A
        // failure on a table that does not exist is logged and does not stop the caller.
        Arrays.stream(sqlGeneratorFactory.generateSql(dropTableStatement, db))
            .map(Sql::toSql)
            .forEach(sql -> executeSqlStatement(conn, sql));
    }

    /**
     * Each SQL string gets its own Statement, closed by try-with-resources. An SQLException is
     * logged and not rethrown.
     */
    private static void executeSqlStatement(Connection conn, String sql) {
        logger.debug("Running statement: {}", sql);
        try (Statement statement = conn.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            logger.error("Error running DB statement: {}. {}", sql, e.toString());
        }
    }

    private void rollback(final String changelog) {
        logger.info("Rollback schema using liquibase changelog: {}", changelog);

        try (final Connection conn = openConnection()) {
            // Here the Liquibase object is built from the changelog path rather than a parsed
            // DatabaseChangeLog. Its Database is the one openDatabase configured with the prefixed
            // table names.
            try (final Liquibase liquibase = new Liquibase(changelog, resourceAccessor, openDatabase(conn))) {
                liquibase.checkLiquibaseTables();
                // Rolls back the change sets applied after the pc-001 tag only when that tag is
                // recorded; otherwise the call leaves the schema unchanged.
                if (liquibase.tagExists(INITIAL_CHANGE_SET)) {
                    liquibase.rollback(INITIAL_CHANGE_SET, EMPTY_CONTEXT);
                }
            }
        } catch (LiquibaseException | SQLException e) {
            throw new ApplicationException("Liquibase operation failed", e);
        }
    }

    /**
     * findCorrectDatabaseImplementation picks the registered implementation that matches the JDBC
     * connection. The tracking-table names must be set before any Liquibase call reads or creates
     * those tables.
     */
    private Database openDatabase(final Connection connection) throws DatabaseException {
        final Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
        database.setDatabaseChangeLogTableName(DATABASE_CHANGE_LOG_TABLE_NAME);
        database.setDatabaseChangeLogLockTableName(DATABASE_CHANGE_LOG_LOCK_TABLE_NAME);
        return database;
    }

    private List<ChangeSet> findPendingChangeSets(final String changelogFile)  {
        logger.info("Checking Liquibase schema using changelog: {}", changelogFile);
        try (final Connection connection = openConnection()) {
            try (final Liquibase liquibase = new Liquibase(changelogFile, resourceAccessor, openDatabase(connection))) {
                // Copies the unrun change sets into a new ArrayList before the Liquibase object
                // and connection close.
                return new ArrayList<>(liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression()));
            }
        } catch (LiquibaseException | SQLException e) {
            throw new ApplicationException("Liquibase operation failed", e);
        }
    }

    /**
     * Yields one path per pending change set, so a file with three pending sets appears three
     * times.
     */
    public List<String> findPendingChangeLogs(final String changelogFile)  {
        return findPendingChangeSets(changelogFile).stream().map(ChangeSet::getFilePath).collect(Collectors.toList());
    }

    /**
     * Parses the changelog without touching the database and returns create-table names in
     * change-set order. Duplicates are kept.
     */
    public List<String> findTablesCreatedByChangeLog(final String changeLogFile) {
        try {
            return parseChangeLog(changeLogFile, resourceAccessor)
                    .getChangeSets()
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

    private static DatabaseChangeLog parseChangeLog(final String changeLogFile, final ResourceAccessor resourceAccessor) throws LiquibaseException {
        logger.debug("Parsing change sets in changelog: {}", changeLogFile);
        // Normalizes to forward slashes and collapses dot segments; for example, "a\\b/../c.yaml"
        // becomes "a/c.yaml". The parser is chosen by this name, which picks the YAML parser
        // registered in the constructor for .yaml files.
        final String normalizedChangeLog = FilenameUtils.normalize(changeLogFile, true);
        return ChangeLogParserFactory.getInstance().getParser(normalizedChangeLog, resourceAccessor).parse(normalizedChangeLog, new ChangeLogParameters(), resourceAccessor);
    }

    /**
     * Returns a new stateless listener on each call, used only for logging after a direct
     * change-set run.
     */
    static SQLLoggingChangeExecListener sqlLoggingChangeExecListener() {
        return new SQLLoggingChangeExecListener();
    }

    private static class SQLLoggingChangeExecListener extends AbstractChangeExecListener {

        @Override
        public void ran(final ChangeSet changeSet, final DatabaseChangeLog databaseChangeLog, final Database database, final ChangeSet.ExecType execType) {
            final SqlGeneratorFactory sqlGeneratorFactory = SqlGeneratorFactory.getInstance();
            final List<Change> changes = changeSet.getChanges();
            changes.stream()
                    .flatMap(change -> Stream.of(change.generateStatements(database)))
                    .filter(sqlStatement -> !(sqlStatement instanceof SetColumnRemarksStatement))
                    .flatMap(statement -> Stream.of(sqlGeneratorFactory.generateSql(statement, database)))
                    .map(Sql::toSql)
                    .forEach(sql -> logger.debug("Running statement: {}", sql));
            logger.info("Executed {} changes from change-set: {} in changelog: {}", changes.size(), changeSet, databaseChangeLog);
        }
    }


    /**
     * Produces one drop change set per create-table change, in the order the changes appear across
     * the given change sets. Change sets without create-table changes contribute nothing.
     */
    private Stream<ChangeSet> createDropTableChangesForCreateTableChanges(final DatabaseChangeLog databaseChangeLog, final List<ChangeSet> changeSets) {
        return changeSets.stream()
                .flatMap(changeSet -> changeSet.getChanges().stream())
                .filter(change -> change instanceof CreateTableChange)
                .map(CreateTableChange.class::cast)
                .map(createTableChange -> createDropChangeSet(databaseChangeLog, createTableChange));
    }

    private static ChangeSet createDropChangeSet(final DatabaseChangeLog databaseChangeLog, final CreateTableChange createTableChange) {
        // The id is the original change set's id plus "-drop-table", so "pc-001" gives
        // "pc-001-drop-table"; the author is "[system]".
        final ChangeSet dropChangeSet = new ChangeSet(createTableChange.getChangeSet().getId()+"-drop-table", "[system]", false, false, "", null, null, databaseChangeLog);
        final TableExistsPrecondition tableExists = new TableExistsPrecondition();
        tableExists.setSchemaName(createTableChange.getSchemaName());
        tableExists.setCatalogName(createTableChange.getCatalogName());
        tableExists.setTableName(createTableChange.getTableName());
        final PreconditionContainer preconditionContainer = new PreconditionContainer();
        // With MARK_RAN on failure, a missing table makes the change set count as run without
        // executing the drop. This is what lets pre-drops run safely on a fresh database.
        preconditionContainer.setOnFail(PreconditionContainer.FailOption.MARK_RAN.name());
        preconditionContainer.addNestedPrecondition(tableExists);
        dropChangeSet.setPreconditions(preconditionContainer);
        dropChangeSet.addChange(createDropTableChange(dropChangeSet, createTableChange.getTableName(), createTableChange.getSchemaName(), createTableChange.getCatalogName()));
        // Run order "first" is set on the generated change set. Reverse execution order comes from
        // executeDropChangeSets, not from this setting.
        dropChangeSet.setRunOrder("first");
        return dropChangeSet;
    }

    /**
     * Builds a plain drop bound to its owning change set, with cascadeConstraints false. A table
     * still referenced by others may then fail to drop, and executeChangeSet logs that failure.
     */
    private static DropTableChange createDropTableChange(final ChangeSet changeSet, final String tableName, final String schemaName, final String catalogName) {
        final DropTableChange dropTableChange = new DropTableChange();
        dropTableChange.setChangeSet(changeSet);
        dropTableChange.setTableName(tableName);
        dropTableChange.setCatalogName(catalogName);
        dropTableChange.setSchemaName(schemaName);
        dropTableChange.setCascadeConstraints(false);
        logger.debug("Creating drop change set for table: {}", dropTableChange.getTableName());
        return dropTableChange;
    }
}
