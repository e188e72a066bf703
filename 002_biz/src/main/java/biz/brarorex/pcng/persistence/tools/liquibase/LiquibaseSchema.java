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

/**
 * Application-specific Liquibase integration.
 * 
 * <p>Responsible for interaction with Liquibase to support schema upgrade and rollback regimes.
 * Supports operations against a DB connection using the default master changelog in 
 * {@link #CHANGELOG}.
 * An optional parameter can be provided as a path to an alternative master changelog file. In this case the
 * master changelog should include entries for all intended changelogs. For instance if the 3 tables have schema
 * named {@code product}, {@code task} and {@code user} the default changelogs are expected to exist as follows:
 * <ul>
 *     <li>{@code changelogs/db.changelog-master.yaml}</li>
 *     <li>{@code changelogs/db.changelog-product.yaml}</li>
 *     <li>{@code changelogs/db.changelog-task.yaml}</li>
 *     <li>{@code changelogs/db.changelog-user.yaml}</li>
 * </ul>
 * A suitable master changelog could have contents:
 * 
 * <pre>
 * databaseChangeLog:
 *   - include:
 *       file: db.changelog-product.yaml
 *       relativeToChangelogFile: true
 *   - include:
 *       file: db.changelog-task.yaml
 *       relativeToChangelogFile: true
 *   - include:
 *       file: db.changelog-user.yaml
 *       relativeToChangelogFile: true
 * </pre>
 */
public class LiquibaseSchema {
    private static final Logger logger = LoggerFactory.getLogger(LiquibaseSchema.class);

    /** The default whereabouts of liquibase changelog in relation to the deployed database directory. */
    public static final String CHANGELOG_DIR = "changelogs";
    /** The default master changelog expected. Any other schema changelogs should be include from this. */
    public static final String CHANGELOG = CHANGELOG_DIR + "/db.changelog-master.yaml";

    /** The prefix expected on a changelog file. */
    public static final String CHANGELOG_PREFIX = "db.changelog";

    /** The table to use to record Liquibase change log history, prefixed with {@code TBL_}. */
    public static final String DATABASE_CHANGE_LOG_TABLE_NAME = "TBL_" + Database.databaseChangeLogTableName;
    /** The table to use to record Liquibase locks, prefixed with {@code TBL_}. */
    public static final String DATABASE_CHANGE_LOG_LOCK_TABLE_NAME = "TBL_" + Database.databaseChangeLogLockTableName;

    /** The tag of the initial change-set, used as the target of a rollback. */
    private static final String INITIAL_CHANGE_SET = "pc-001";

    /**
     * Resolved on the first configure(BootConfig) call and reused for every later default
     * configure, whatever BootConfig is passed then.
     */
    private static File defaultChangeLog;
    /**
     * Passed as the rollback context string.
     */
    private static final String EMPTY_CONTEXT = "";

    private final BootConfig bootConfig;
    private final File changeLog;
    /**
     * Shared by every parse and Liquibase instance of this object, so multi-release JAR roots are
     * always excluded.
     */
    private final FileSystemResourceAccessorForPCLiquibase resourceAccessor = new FileSystemResourceAccessorForPCLiquibase();

    private LiquibaseSchema(BootConfig bootConfig, File changeLog) {
        this.bootConfig = bootConfig;
        this.changeLog = changeLog;
        // Registration goes to process-wide factories and happens again for each new instance.
        DatabaseFactory.getInstance().register(new EmbeddedDerbyDatabase());
        ChangeLogParserFactory.getInstance().register(new YamlChangeLogParser());
    }

    /**
     * Retrieve a component to interact with Liquibase. Schema is validated with each operation against
     * the liquibase changelog file identified as the default.
     * @param bootConfig The component to interact with the application DB.
     * @return {@link LiquibaseSchema}.  The component to interact with Liquibase wrt production DB.
     */
    public static LiquibaseSchema configure(BootConfig bootConfig) {
        if (defaultChangeLog == null) {
            defaultChangeLog = findMasterChangeLog(bootConfig, null);
        }

        return new LiquibaseSchema(bootConfig, defaultChangeLog);
    }

    /**
     * Retrieve a component to interact with Liquibase. Schema is validated with each operation against
     * the liquibase changelog file identified in {@code dbChangeLogPath}.
     * @param config The component to interact with the application DB.
     * @param dbChangeLogPath the path to the master changelog file. Optional, if using the default. Should be in canonical form.
     * @return {@link LiquibaseSchema}.  The component to interact with Liquibase wrt DB.
     */
    public static LiquibaseSchema configure(BootConfig config, @Nullable String dbChangeLogPath) {
        // A null path falls back to the cached default changelog.
        if (dbChangeLogPath == null) return configure(config);

        return new LiquibaseSchema(config, findMasterChangeLog(config, dbChangeLogPath));
    }

    private static File findMasterChangeLog(BootConfig bootConfig, @Nullable String changeLogFile) {
        File changeLog;

        if (changeLogFile == null) {
            final String databaseScriptDir = SchemaUtils.getBaseDatabaseScriptDir(bootConfig);

            logger.debug("Locating master liquibase changelog in: {}", databaseScriptDir);
            changeLog = new File(FilenameUtils.concat(databaseScriptDir, CHANGELOG));
        } else {
            logger.debug("Master liquibase changelog specified: {}", changeLogFile);
            changeLog = new File(changeLogFile);
        }

        // Fails with IllegalStateException when the path is missing or is a directory.
        Preconditions.checkState(changeLog.isFile() && changeLog.exists(), "Liquibase changelog not found: %s", changeLog);
        return changeLog;
    }

    /**
     * Test if there are unrun change sets in the changelogs.
     * @return {@code true} when the schema requires upgrading.
     */
    public boolean isUpgradeRequired() {
        // Each call opens a maintenance connection and compares the changelog against the DB
        // history table.
        final List<String> pendingChangeSetFiles = findPendingChangeLogs(getMasterChangeLog().getAbsolutePath());
        logger.debug("{} Liquibase change sets pending: {}", pendingChangeSetFiles.size(), pendingChangeSetFiles);

        return !pendingChangeSetFiles.isEmpty();
    }
    public File getChangeLogDir() {
        // Built from the boot config's script dir, not from the changelog passed to configure.
        final String databaseScriptDir = SchemaUtils.getBaseDatabaseScriptDir(bootConfig);
        return new File(FilenameUtils.concat(databaseScriptDir, CHANGELOG_DIR));
    }
    public File getMasterChangeLog() {
        return changeLog;
    }

    /**
     * Perform updates of the DB schema based on the liquibase changelog specified or default.
     * This should be called when the DB needs to be upgraded to a recent change log level.
     */
    public void update() {
        update(getMasterChangeLog().getPath());
    }

    /**
     * Rollback specified changes associated with the specified changeLog.
     */
    @SuppressWarnings("unused")
    public void rollback() {
        rollback(getMasterChangeLog().getPath());
    }

    /**
     * Escape hatch! To allow recovery from problems such as cross charset database restores.
     * Will drop ALL schema DB tables maintained by Liquibase.
     */
    public void dropAllTables() {
        dropAllTables(getMasterChangeLog().getPath());
    }
    private void dropAllTables(String changelog) {
        logger.debug("Dropping liquibase tables using changelog: {}", changelog);

        // The JDBC connection is closed by try-with-resources after the Database is closed in the
        // finally block.
        try (Connection connection = openConnection()) {
            final Database database = openDatabase(connection);
            final DatabaseChangeLog databaseChangeLog = parseChangeLog(changelog, resourceAccessor);

            try {
                // Every CreateTable change in the whole changelog gets a drop change set, not only
                // pending ones.
                final ArrayDeque<ChangeSet> changeSets = createDropTableChangesForCreateTableChanges(databaseChangeLog, databaseChangeLog.getChangeSets())
                        .collect(Collectors.toCollection(ArrayDeque::new));

                executeDropChangeSets(database, databaseChangeLog, changeSets);

                logger.debug("Dropping Liquibase internal tables");

                // Liquibase's own history and lock tables go last, as raw SQL on the connection.
                // Statement errors are only logged, so a missing table does not abort.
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

    private void executeDropChangeSets(Database database, DatabaseChangeLog databaseChangeLog, ArrayDeque<ChangeSet> changeSets) {
        if (!changeSets.isEmpty()) {
            logger.info("Executing {} drop change-sets", changeSets.size());
            // Runs newest-first, so a table is dropped before the earlier-created tables it may
            // reference. Constraints are not cascaded, so this order matters.
            changeSets.descendingIterator().forEachRemaining(changeSet -> executeChangeSet(database, databaseChangeLog, changeSet));
        }
    }
    /**
     * Update the schema based on the liquibase changelog specified.
     * This should be called when the DB needs to be upgraded to a recent change log level.
     * @param changelog liquibase changelog file. Should be specified in Posix format.
     */
    private void update(String changelog) {
        logger.info("Updating Liquibase schema using changelog: {}", changelog);

        // Computed on its own connection before the update connection is opened. It decides which
        // tables get dropped below.
        final List<ChangeSet> pendingChangeSets = findPendingChangeSets(changelog);
        logger.debug("{} Change-sets pending: {}", pendingChangeSets.size(), pendingChangeSets);

        try (Connection connection = openConnection()) {
            final Database database = openDatabase(connection);

            try {
                final DatabaseChangeLog databaseChangeLog = parseChangeLog(changelog, resourceAccessor);

                // Only tables created by pending change sets are dropped. Leftover tables from an
                // earlier partial run are cleared so the CreateTable changes can run again.
                final ArrayDeque<ChangeSet> changeSets = createDropTableChangesForCreateTableChanges(databaseChangeLog, pendingChangeSets)
                        .collect(Collectors.toCollection(ArrayDeque::new));

                executeDropChangeSets(database, databaseChangeLog, changeSets);

                final Liquibase liquibase = new Liquibase(databaseChangeLog, resourceAccessor, database);

                // Must run before update; it disables the check, so update itself does not repeat
                // it.
                liquibase.checkLiquibaseTables();

                liquibase.update(new Contexts(), new LabelExpression());

            } finally {
                database.close();
            }
        } catch (LiquibaseException | SQLException e) {
            throw new ApplicationException("Liquibase operation failed", e);
        }
    }

    private void executeChangeSet(Database database, DatabaseChangeLog databaseChangeLog, ChangeSet changeSet) {
        logger.debug("executeChangeSet: {}", changeSet);
        try {
            // A change set whose table is absent is marked ran by its precondition instead of
            // failing.
            changeSet.execute(databaseChangeLog, database);

            // taking the approach of running the change-set then logging the SQL
            sqlLoggingChangeExecListener().ran(changeSet, databaseChangeLog, database, ChangeSet.ExecType.EXECUTED);

        } catch (LiquibaseException e) {
            // Failures are logged and swallowed, so remaining drop change sets still run.
            logger.error("Error while executing liquibase change sets {}", e.toString());
        }
    }

    private void dropTable(String tableName, Connection conn, Database database) {
        logger.info("Dropping table : {}", tableName);
        // The fourth argument cascades constraints, unlike the per-table drops which do not.
        final DropTableStatement dropTableStatement = new DropTableStatement(database.getDefaultCatalogName(), database.getDefaultSchemaName(), tableName, true);
        // Errors do not abort the drop.
        dropTableStatement.setContinueOnError(true);

        final SqlGeneratorFactory sqlGeneratorFactory = SqlGeneratorFactory.getInstance();

        Arrays.stream(sqlGeneratorFactory.generateSql(dropTableStatement, database)).map(Sql::toSql).forEach(sql -> executeSqlStatement(conn, sql));
    }

    private static void executeSqlStatement(Connection conn, String sql) {
        logger.debug("Running statement: {}", sql);
        // One statement per SQL string. Failures are logged, not thrown, so callers continue with
        // the next statement.
        try (Statement statement = conn.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            logger.error("Error running DB statement: {}. {}", sql, e.toString());
        }
    }

    /**
     * Modify schema using liquibase to reverse the changes accumulated by the specified changeLog.
     * Finds liquibase tag for initial change-set in the target changelog.
     * Then tries to apply schema modifications that reverse changes in the log up to (not including) the initial change-set.
     * @param changelog liquibase changelog file. Should be specified in Posix format.
     */
    private void rollback(String changelog) {
        logger.info("Rollback schema using liquibase changelog: {}", changelog);

        try (Connection conn = openConnection() ) {
            final Database database = openDatabase(conn);
            try {
                final Liquibase liquibase = new Liquibase(changelog, resourceAccessor, database);

                // The first check clears the flag, so rollback does not run the check again.
                liquibase.checkLiquibaseTables();

                // find the initial state change-set by convention
                // if present can roll DB back to it
                if (liquibase.tagExists(INITIAL_CHANGE_SET)) {
                    // Rolls back every change set applied after the tag. The tagged change set
                    // itself stays.
                    liquibase.rollback(INITIAL_CHANGE_SET, EMPTY_CONTEXT);
                }

            } finally {
                database.close();
            }
        } catch (LiquibaseException | SQLException e) {
            throw new ApplicationException("Liquibase operation failed", e);
        }
    }

    private Database openDatabase(Connection connection) throws DatabaseException {
        final Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));

        // Every operation goes through here, so history and lock tables always use the TBL_ names.
        // Without this, Liquibase would look in its default tables and see every change set as
        // unrun.
        database.setDatabaseChangeLogTableName(DATABASE_CHANGE_LOG_TABLE_NAME);
        database.setDatabaseChangeLogLockTableName(DATABASE_CHANGE_LOG_LOCK_TABLE_NAME);

        return database;
    }

    /**
     * Find if there are any un-run change-sets in the liquibase changelog.
     * @param changelogFile The full or relative path to a liquibase changelog.
     * @return a list of un-run change sets.
     */
    private List<ChangeSet> findPendingChangeSets(String changelogFile) {
        logger.info("Checking Liquibase schema using changelog: {}", changelogFile);

        try (Connection connection = openConnection()) {
            final Database database = openDatabase(connection);

            try {
                final Liquibase liquibase = new Liquibase(changelogFile, resourceAccessor, database);
                // Copied into a new list so callers get a list of their own.
                return new ArrayList<>(liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression()));
            } finally {
                database.close();
            }
        } catch (LiquibaseException | SQLException e) {
            throw new ApplicationException("Liquibase operation failed", e);
        }
    }
    /**
     * Find if there are any un-run change-sets in the liquibase changelog and return them as list of changelog file paths.
     * @param changelogFile The full or relative path to a liquibase changelog.
     * @return changelog file paths.
     */
    public List<String> findPendingChangeLogs(String changelogFile) {
        // One entry per pending change set, so a file with three pending change sets appears three
        // times.
        return findPendingChangeSets(changelogFile).stream().map(ChangeSet::getFilePath).collect(Collectors.toList());
    }

    /**
     * Scans changelog file for all changes to find those that create tables.
     * Forms a list of these table names.
     * @param changeLogFile The full or relative path to a liquibase changelog.
     * @return a list of TABLE names.
     * @throws ApplicationException if the scan fails.
     */
    public List<String> findTablesCreatedByChangeLog(String changeLogFile) {
        try {
            // Tables come in changelog order. A table created by two change sets appears twice.
            // Other ways of creating tables are not counted.
            return parseChangeLog(changeLogFile, resourceAccessor).getChangeSets().stream()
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

        // Converts to forward slashes and resolves "..". For example,
        // "C:\db\changelogs\..\changelogs\db.changelog-master.yaml" becomes
        // "C:/db/changelogs/db.changelog-master.yaml". Commons IO returns null if ".." climbs
        // above the root.
        final String normalizedChangeLog = FilenameUtils.normalize(changeLogFile, true);

        return ChangeLogParserFactory.getInstance()
                .getParser(normalizedChangeLog, resourceAccessor)
                .parse(normalizedChangeLog, new ChangeLogParameters(), resourceAccessor);
    }

    /**
     * A new listener per call; it holds no state.
     */
    static SQLLoggingChangeExecListener sqlLoggingChangeExecListener() {
        return new SQLLoggingChangeExecListener();
    }

    /**
     * Hook to get reports on the SQL in a change set.
     */
    static class SQLLoggingChangeExecListener extends AbstractChangeExecListener {

        private SQLLoggingChangeExecListener() {}

        @Override
        public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
            // The SQL is regenerated from the changes after they ran, so the logged text is what
            // the generators produce now, not captured from execution.
            final SqlGeneratorFactory sqlGeneratorFactory = SqlGeneratorFactory.getInstance();

            final List<Change> changes = changeSet.getChanges();

            changes.stream().flatMap(change -> Stream.of(change.generateStatements(database)))
                    .filter(sqlStatement -> !(sqlStatement instanceof SetColumnRemarksStatement))
                    .flatMap(statement -> Stream.of(sqlGeneratorFactory.generateSql(statement, database)))
                    .map(Sql::toSql)
                    .forEach(sql -> LiquibaseSchema.logger.debug("Running statement: {}", sql));

            LiquibaseSchema.logger.info("Executed {} changes from change-set: {} in changelog: {}", changes.size(), changeSet, databaseChangeLog);
        }
    }
    private Stream<ChangeSet> createDropTableChangesForCreateTableChanges(DatabaseChangeLog databaseChangeLog, List<ChangeSet> changeSets) {
        return changeSets.stream().flatMap(changeSet -> changeSet.getChanges().stream())
                .filter(change -> change instanceof CreateTableChange)
                .map(CreateTableChange.class::cast)
                .map(createTableChange -> createDropChangeSet(databaseChangeLog, createTableChange));
    }
    private static ChangeSet createDropChangeSet(DatabaseChangeLog databaseChangeLog, CreateTableChange createTableChange) {
        // The id comes from the creating change set, e.g. "pc-001" gives "pc-001-drop-table". The
        // author is "[system]", with no file path, contexts or DBMS filter.
        final ChangeSet dropChangeSet = new ChangeSet(createTableChange.getChangeSet().getId() + "-drop-table", "[system]", false, false,
                "", null, null, databaseChangeLog);
        final TableExistsPrecondition tableExists = new TableExistsPrecondition();
        tableExists.setSchemaName(createTableChange.getSchemaName());
        tableExists.setCatalogName(createTableChange.getCatalogName());
        tableExists.setTableName(createTableChange.getTableName());

        final PreconditionContainer preconditionContainer = new PreconditionContainer();
        // A missing table marks the drop change set as ran instead of failing it, so dropping is
        // idempotent.
        preconditionContainer.setOnFail(PreconditionContainer.FailOption.MARK_RAN.name());

        preconditionContainer.addNestedPrecondition(tableExists);

        dropChangeSet.setPreconditions(preconditionContainer);
        dropChangeSet.addChange(createDropTableChange(dropChangeSet, createTableChange.getTableName(), createTableChange.getSchemaName(),
                createTableChange.getCatalogName()));
        // Sets run order "first" on the drop change set.
        dropChangeSet.setRunOrder("first");

        return dropChangeSet;
    }
    private static DropTableChange createDropTableChange(ChangeSet changeSet, String tableName, String schemaName, String catalogName) {
        final DropTableChange dropTableChange = new DropTableChange();
        dropTableChange.setChangeSet(changeSet);
        dropTableChange.setTableName(tableName);
        dropTableChange.setCatalogName(catalogName);
        dropTableChange.setSchemaName(schemaName);
        // No cascade, so drop order decides whether a referenced table can go; see
        // executeDropChangeSets.
        dropTableChange.setCascadeConstraints(false);

        logger.debug("Creating drop change set for table: {}", dropTableChange.getTableName());

        return dropTableChange;
    }
}
