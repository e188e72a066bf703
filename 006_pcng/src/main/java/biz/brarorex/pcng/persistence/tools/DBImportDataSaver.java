/*
 * Writes rows read from a database export file into the destination database through a sequence of
 * callbacks. startData runs once: it checks the file's schema version and prepares the database,
 * either recreating the schema on a mismatch or clearing rows on a match, and both paths need the
 * force option. For each table, startTable resolves the real table name, reads its column metadata
 * and prepares one insert covering every destination column. saveRow then maps each file row onto
 * that column order and adds it to a batch. endTable flushes the last partial batch, and endData
 * closes the statement. The per-table fields are shared by these calls and are reset by every
 * startTable, so the callbacks must arrive in that order.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.persistence.tools.liquibase.LiquibaseSchema;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBImportDataSaver implements DataSaver {
    private static final Logger logger = LoggerFactory.getLogger(DBImportDataSaver.class);

    private static final int IMPORT_PROGRESS_ROWS = 5000;
    private final Connection _connection;
    private final MessageReceiver _statusReceiver;
    private final BootConfig _config;
    private final boolean _forceImport;
    private final boolean _ignoreConstraintViolations;
    private final boolean _ignoreMissingTables;
    private final boolean _importLogs;

    /**
     * Holds the previous ignored violation message so that repeated identical failures are logged
     * without a stack trace.
     */
    private String _lastConstraintViolationMsg;
    private final File _changeLogTempPath;
    private String _currentTable;
    /**
     * Set for log tables when logs are not imported, or for tables missing from the destination;
     * saveRow and endTable then do no inserts.
     */
    private boolean _skipCurrentTable;
    private List<DBExportFileHandler.ExportColumnDef> _columns;
    private List<DBImport.DBColumnDef> _dbColumns;
    /**
     * Maps a destination column name to its position in _dbColumns, which is also its position in
     * _valueArray, _typeArray and the insert's parameters.
     */
    private Map<String, Integer> _dbColumnIndexMap;
    private final Map<String, Set<String>> _ignoredColumns;
    private Set<String> _tableIgnoredColumns;
    /**
     * Reused from row to row rather than reallocated; each saveRow overwrites the slots it maps.
     */
    private Object[] _valueArray;
    private int[] _typeArray;
    private final int _insertBatchSize;
    private PreparedStatement _insertStatement;


    DBImportDataSaver(Connection connection, BootConfig config, @Nullable File changeLogPath,
                      MessageReceiver statusReceiver,
                      int insertBatchSize, boolean forceImport,
                      boolean ignoreConstraintViolations, boolean ignoreMissingTables, boolean importLogs) {
        _connection = connection;
        _config = config;
        _changeLogTempPath = changeLogPath;
        _statusReceiver = statusReceiver;
        _insertBatchSize = insertBatchSize;
        _forceImport = forceImport;
        _ignoreConstraintViolations = ignoreConstraintViolations;
        _ignoreMissingTables = ignoreMissingTables;
        _importLogs = importLogs;
        // Per-table sets of columns that may appear in the export file but be absent from the
        // destination. Currently only "comment" of tbl_account_transaction is listed. Lookup is by
        // the exact table name string passed to startTable.
        _ignoredColumns = new HashMap<String, Set<String>>();
        Set<String> cols = new HashSet<String>();
        cols.add("comment");
        _ignoredColumns.put("tbl_account_transaction", cols);
    }

    @Override
    public void startData(DBExportFileHandler.ExportFileInfo info) {
        // Only schema versions 1 through 40 inclusive are accepted; for example a file at version
        // 0 or 41 is rejected before the database is touched.
        if (info.getSchemaVersion() < 1 ||
                info.getSchemaVersion() > 40)
            throw new DBToolException(
                    "The export file is from a version that cannot be imported into this \n" +
                            "version of the application. The schema version of the export file \n" +
                            "is: " + info.getSchemaVersion() + ", produced by: " +
                            info.getAppVersionMajor() + "." + info.getAppVersionMinor() + ". The import cannot continue."
            );
        try {
            // Checked exceptions from preparation are rewrapped so that callers only see
            // DBToolException.
            checkAndPrepareDestinationDatabase(info, _forceImport);
        } catch (SQLException e) {
            throw new DBToolException(e.getMessage(), e);
        }
    }

    @Override
    public void startTable(String tableName, boolean entireTable, List<DBExportFileHandler.ExportColumnDef> columns) {
        logger.info("Importing data into table: {}", tableName);
        _currentTable = tableName;
        _columns = columns;
        // The skip flag is still cleared or set per table, but metadata loading and statement
        // preparation below run even for skipped log tables.
        _skipCurrentTable = !_importLogs && SchemaUtils.LOG_TABLES.contains(tableName.toLowerCase());
        reportStatus(_skipCurrentTable ? "skipping-table" : "starting-table", tableName);

        ResultSet columnsRS = null;
        try {
            DatabaseMetaData meta = _connection.getMetaData();
            // The export file does not say how the table name is cased, so the real name is looked
            // up before the metadata query, which needs the exact case.
            String realTableName = findTableCaseSensitiveName(meta, tableName);
            if (realTableName == null) {
                if (_ignoreMissingTables) {
                    logger.warn("Table '{}' does not exist in destination, ignoring data.", tableName);
                    _skipCurrentTable = true;
                    // Returns before any statement is prepared, so saveRow relies on the skip flag
                    // to avoid touching the per-table fields.
                    return;
                } else {
                    throw new DBToolException("Table " + tableName + " does not exist in database.");
                }
            }
            // The column order from metadata fixes the order of both the insert's column list and
            // its parameters.
            columnsRS = meta.getColumns(null, null, realTableName, "%");

            _dbColumns = new ArrayList<DBImport.DBColumnDef>();
            _dbColumnIndexMap = new HashMap<String, Integer>();
            int i = 0;

            while (columnsRS.next()) {
                DBImport.DBColumnDef col = new DBImport.DBColumnDef(columnsRS);
                _dbColumns.add(col);
                _dbColumnIndexMap.put(col.getColumnName(), i++);
            }

            // Sized to the destination's columns, not the file's, because the insert always lists
            // every destination column.
            _valueArray = new Object[_dbColumns.size()];
            _tableIgnoredColumns = _ignoredColumns.get(tableName);

            _typeArray = new int[_dbColumns.size()];
            for (int j = 0; j < _dbColumns.size(); j++) {
                DBImport.DBColumnDef col = _dbColumns.get(j);
                _typeArray[j] = col.getJdbcType();
            }
            // Built with the name as given in the file, while the metadata used the case-resolved
            // name.
            String insertSQL = buildInsertSQL(tableName, _dbColumns);
            _insertStatement = _connection.prepareStatement(insertSQL);

            logger.debug("SQL: {}", insertSQL);

            // These two tables are emptied for every import, even though other tables are only
            // cleared by the force path in startData.
            if (tableName.equalsIgnoreCase("tbl_config") || tableName.equalsIgnoreCase("tbl_sequences")) {
                //*** Always clear out config and sequence tables before importing
                DatabaseUtils.deleteAllFromTable(_connection, tableName);
            }
        } catch (SQLException e) {
            throw new DBToolException("Unable to query table info: " + e, e);
        } finally {
            DbUtils.closeQuietly(columnsRS);
        }
    }

    @Override
    public void saveRow(int rowNo, List<String> values) {
        if (_skipCurrentTable) return;
        // Tracks which destination slots this row supplied, so the second loop can tell which
        // columns the file did not provide.
        boolean[] valueSet = new boolean[_dbColumns.size()];

        try {
            for (int i = 0; i < _columns.size(); i++) {
                DBExportFileHandler.ExportColumnDef columnDef = _columns.get(i);
                Integer intObj = _dbColumnIndexMap.get(columnDef.getName());
                // A file column with no destination match is an error unless it is listed for this
                // table in _ignoredColumns, in which case its value is dropped.
                if (intObj == null) {
                    if (_tableIgnoredColumns == null || !_tableIgnoredColumns.contains(columnDef.getName())) {
                        throw new DBToolException(
                                "Column '" + columnDef.getName() + "' does not exist in new DB."
                        );
                    }
                } else {
                    _valueArray[intObj] = ExportFormat.parseValue(columnDef, values.get(i));
                    valueSet[intObj] = true;
                }
            }

            // Re-set any values not set from the file using default or null values
            for (int i = 0; i < _valueArray.length; i++) {
                if (!valueSet[i]) {
                    DBImport.DBColumnDef dbColumn = _dbColumns.get(i);
                    // Only non-nullable columns are given the metadata default here; other unset
                    // slots are not assigned in this loop.
                    if (!dbColumn.isNullable()) {
                        _valueArray[i] = dbColumn.getDefaultValue();
                    }
                }
            }

            DatabaseUtils.fillStatement(_insertStatement, _valueArray, _typeArray);
            _insertStatement.addBatch();
            // Flushes whenever the file row number is a multiple of the batch size. With a size of
            // 100, rows 100, 200 and so on run the batch, and endTable flushes any remainder.
            // _insertBatchSize must be nonzero for the modulo.
            if ((rowNo % _insertBatchSize) == 0) {
                if (_insertBatchSize > 1) {
                    logger.debug("Running batch insert for table: {} Row: {}", _currentTable, rowNo);
                }
                runBatchAndCommit();
            }

            // Progress is reported every 5000 rows, for example at rows 5000 and 10000,
            // independently of batching.
            if ((rowNo % IMPORT_PROGRESS_ROWS) == 0) {
                logger.debug("Imported {} rows ...", rowNo);
                reportStatus("import-row-progres", String.valueOf(rowNo));
            }
        } catch (Exception e) {
            // Any failure, including an unknown column, a parse error or a batch error, is
            // rewrapped with the row number and table name.
            throw new DBToolException(
                    "Error inserting row no: " + rowNo + " into table " + _currentTable + ".\n" + e.getMessage(), e);
        }
    }

    @Override
    public void endTable(int totalRows) {
        if (_skipCurrentTable) {
            reportStatus("finished-table-skip", String.valueOf(totalRows), _currentTable);
        } else {
            try {
                logger.debug("Running final batch insert for table: {}", _currentTable);
                reportStatus("finished-table", String.valueOf(totalRows), _currentTable);
                // Sends the rows added since the last multiple of the batch size; with size 100
                // and 250 rows, rows 201 to 250 are inserted here.
                runBatchAndCommit();
            } catch (SQLException e) {
                throw new DBToolException("Error inserting into table: " + _currentTable + ". " + e.getMessage(), e);
            }
        }
        DbUtils.closeQuietly(_insertStatement);
    }

    @Override
    public void endData() {
        DbUtils.closeQuietly(_insertStatement);
    }

    /**
     * Checks the schema version from the import file against the database.
     * If the versions differ and the force option is enabled, the schema is
     * re-created for the file's version.  If they match and the force option
     * is enabled, the existing rows are deleted.  Otherwise aborts.
     *
     * @param info the export settings
     * @param force whether to re-create the schema or clear existing data
     * @throws SQLException if there is an error accessing the database
     */
    private void checkAndPrepareDestinationDatabase(DBExportFileHandler.ExportFileInfo info, boolean force)
            throws SQLException {
        // force is required on both the mismatch and match paths below; it only decides between
        // recreating the schema and clearing the data.
        if (force) {
            reportStatus("force-enabled");
        }

        int fileSchemaVersion = info.getSchemaVersion();
        int dbSchemaVersion = getDbSchemaVersion();

        if (fileSchemaVersion != dbSchemaVersion) {
            if (!force) {
                throw new DBToolException(
                        "The export file does not match the current database schema version.\n\n" +
                                "Use the 'force' option to import this file. This will delete and \n" +
                                "re-create the database so the data can be imported. When the \n" +
                                "application is started the database will automatically upgrade \n" +
                                "to the current version as required.\n");
            } else {
                logger.info(
                        "Need to recreate schema to match import file.  Import schema: {}, DB Schema: {}",
                        fileSchemaVersion, dbSchemaVersion);
                reportStatus("schema-mismatch-need-recreate");

                // Both the current and the target version must be ones SchemaUtils can drop and
                // create; otherwise the recreate is refused before anything is dropped.
                Set<Integer> supportedVersions = SchemaUtils.getSchemaVersionsThatCanBeCreatedDropped(_config);
                if (!supportedVersions.contains(dbSchemaVersion) || !supportedVersions.contains(fileSchemaVersion)) {
                    throw new DBToolException(
                            "The export file does not match the current database schema version, \n" +
                                    "and cannot support importing data from schema " + fileSchemaVersion +
                                    " into " + dbSchemaVersion + ".\n" +
                                    "This error is likely due to a software version mismatch.\n" +
                                    "Please ensure the version installed matches the version that produced \n" +
                                    "the export data.\n\n" +
                                    "This importer is designed to import data from version: " +
                                    ApplicationInfo.getInstance().getDisplayVersion() + "\n"
                    );
                }

                // Need some schema manipulation so ensure autocommit is enabled
                boolean origAutoCommit = DatabaseUtils.setAutoCommit(_connection, true);
                // Drops using the database's own version and creates using the file's version, so
                // the tables then match the export layout.
                reportStatus("drop-tables");
                SchemaUtils.dropSchema(dbSchemaVersion, _connection, _config);
                reportStatus("create-tables");
                SchemaUtils.createSchema(fileSchemaVersion, _connection, _config);
                // Commits in case the autocommit setting did not take effect, then restores the
                // caller's original mode.
                DatabaseUtils.commitIfAutoCommitDisabled(_connection);
                DatabaseUtils.setAutoCommit(_connection, origAutoCommit);

                // Apply the change log from the import
                updateSchemaToChangeLog(_changeLogTempPath, false);
            }
        } else {
            // Ensure we are not pending a commit
            DatabaseUtils.commitIfAutoCommitDisabled(_connection);
            // A database at the file's version but behind its own change log is refused, because
            // the data would not fit the expected tables.
            if (Upgrader.isUpgradeRequired(_config, getDatabaseChangeLogPath())) {
                throw new DBToolException("Cannot import the data because the database requires an upgrade. \n" +
                        "Starting the application server, will automatically upgrade the database.");
            }

            if (!force) {
                throw new DBToolException(
                        "Database is not empty. To delete the data before loading use the 'force' option.");
            }
            // On this path the current change log is rolled back and all tables are dropped before
            // the import's change log is applied.
            updateSchemaToChangeLog(_changeLogTempPath, true);
            // Walks ALL_TABLES from last to first, so tables later in the list are emptied before
            // earlier ones.
            for (int i = SchemaUtils.ALL_TABLES.length - 1; i >= 0; i--) {
                String table = SchemaUtils.ALL_TABLES[i];
                int count = getRowCount(_connection, table);

                if (count > 0) {
                    if (force) {
                        int delCount = DatabaseUtils.deleteAllFromTable(_connection, table);
                        logger.debug("Deleted {} rows from table {}", delCount, table);
                        reportStatus("delete-rows", String.valueOf(delCount), table);
                    } else {
                        if (!table.equalsIgnoreCase("tbl_config") && !table.equalsIgnoreCase("tbl_sequences")) {
                            throw new DBToolException("Database is not empty.  Table: " +
                                    table + " contains " + count + " rows. " +
                                    "To delete the data before loading use the 'force' option.");
                        }
                    }
                }
            }
        }
    }

    private int getDbSchemaVersion() {
        try {
            // Any failure, not just SQLException, becomes a DBToolException that suggests
            // recreating the database.
            return SchemaUtils.getDatabaseSchemaVersion(_connection);
        } catch (Exception e) {
            throw new DBToolException("Unable to get the database schema version. " +
                    e.getMessage() + "\nIf the database tables are not created, use the 'init-db -f' \n" +
                    "command recreate the database.", e);
        }
    }

    private String getDatabaseChangeLogPath() {
        // Gives the path of the default change log list, which the upgrade check above compares
        // against.
        return getLiquibaseSchema().getChangeLogList().getPath();
    }

    /**
     * Optionally rolls back the current change log, drops all tables through
     * Liquibase and then applies the change log list found in the given path,
     * or the default one if no path is given.
     */
    private void updateSchemaToChangeLog(@Nullable final File changeLogPath,
                                                 final boolean rollbackBefore) {
        LiquibaseSchema liquibaseSchema = getLiquibaseSchema();
        if (rollbackBefore) {
            liquibaseSchema.rollback();
        }
        liquibaseSchema.dropAllTables();

        // FilenameUtils.getName keeps only the last part, so a path of /tmp/import gives
        // /tmp/import/db.changelog-list.yaml. A null path passes null on to configure.
        String tempChangeLog = changeLogPath == null ? null :
                FilenameUtils.concat(changeLogPath.getPath(),
                        FilenameUtils.getName("changelogs/db.changelog-list.yaml"));
        // A second schema object is configured from the import's change log, separate from the
        // default one used for rollback and drop.
        LiquibaseSchema liquibaseSchemaInImport = LiquibaseSchema.configure(_config, tempChangeLog);
        liquibaseSchemaInImport.update();
    }

    LiquibaseSchema getLiquibaseSchema() {
        return LiquibaseSchema.configure(_config);
    }

    private static int getRowCount(final Connection connection, final String table) {
        try {
            return DatabaseUtils.countRowsInTable(connection, table);
        } catch (SQLException e) {
            throw new DBToolException("Unable to count rows in table: " + table +
                    ". Table may not exist. \nUse the 'init-db' command to recreate the database.", e);
        }
    }

    /**
     * This method attempts to find the table by checking different case options as
     * the export format does not include case information of the table name.
     *
     * @param meta      the database metadata
     * @param tableName original case of table
     * @return correct name of table incl case or null not found
     * @throws SQLException if there is an error accessing the database
     */
    @Nullable
    static String findTableCaseSensitiveName(DatabaseMetaData meta, String tableName) throws SQLException {
        // Check exact case
        if (DatabaseUtils.tableExistsCaseSensitive(meta, tableName)) {
            // Tries the name exactly as given first, then all upper case, then all lower case. For
            // example, Tbl_Users is tried as Tbl_Users, then TBL_USERS, then tbl_users.
            return tableName;
        }

        // Check upper
        String t = tableName.toUpperCase(Locale.US);
        if (DatabaseUtils.tableExistsCaseSensitive(meta, t)) {
            return t;
        }

        // Check lower
        t = tableName.toLowerCase(Locale.US);
        if (DatabaseUtils.tableExistsCaseSensitive(meta, t)) {
            return t;
        }
        return null;
    }

    /**
     * Builds a parameterized insert statement for the table provided using the columns
     * specified in the list.  The parameters are un-named.  It is the caller's responsibility
     * to pass them in the correct order
     *
     * @param tableName   the table to insert data
     * @param dbColumns the list of columns to include
     * @return the parameterized insert statement
     */
    static String buildInsertSQL(String tableName, List<DBImport.DBColumnDef> dbColumns) {
        // For columns id and name in table t this yields: insert into t (id, name) values (?, ?).
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(tableName).append(" (");
        boolean firstCol = true;
        for (DBImport.DBColumnDef colDef : dbColumns) {
            if (!firstCol) {
                sql.append(", ");
            }
            sql.append(colDef.getColumnName());
            firstCol = false;
        }
        sql.append(") values (");
        firstCol = true;
        // Adds one placeholder per column, so the parameter count always equals the column count.
        for (int i = 0; i < dbColumns.size(); i++) {
            if (!firstCol) {
                sql.append(", ");
            }
            sql.append('?');
            firstCol = false;
        }
        sql.append(")");
        return sql.toString();
    }

    private void runBatchAndCommit() throws SQLException {
        try {
            // Commits only when autocommit is off; with autocommit on, the batch is already
            // applied by executeBatch.
            _insertStatement.executeBatch();
            DatabaseUtils.commitIfAutoCommitDisabled(_connection);
        } catch (SQLException se) {
            // Matches several wordings of a foreign key failure, including the chained next
            // exception, and swallows it only when _ignoreConstraintViolations is set. Any other
            // error, or any error when ignoring is off, is rethrown.
            if (_ignoreConstraintViolations &&
                    (se.getMessage().contains("violation of foreign key constraint") ||
                            se.getMessage().contains(
                                    "The INSERT statement conflicted with the FOREIGN KEY constraint") ||
                            (se.getNextException() != null && se.getNextException().getMessage().contains(
                                    "violates foreign key constraint"))
                            || se.getMessage().contains(
                            "a foreign key constraint fails") ||
                            se.getMessage().contains("violation of foriegn key constraint")
                    )
                    ) {
                // _valueArray holds the most recently filled row, and that row is what the warning
                // shows.
                String valuesStr = Arrays.toString(_valueArray);

                // Log the full stack trace only for a new message and never for PostgreSQL
                boolean suppressStack =
                        StringUtils.equals(se.getMessage(), _lastConstraintViolationMsg) ||
                                _config.getDatabaseType() == SupportedDatabases.POSTGRESQL;
                if (suppressStack) {
                    logger.warn("Ignoring SQL constraint violation: {} - {} - (suppress stack trace)",
                            se.getMessage(), valuesStr);
                } else {
                    logger.warn("Ignoring SQL constraint violation: {} - {}", se.getMessage(), valuesStr, se);
                }
                _lastConstraintViolationMsg = se.getMessage();

                // Roll back the failed batch on PostgreSQL
                if (_config.getDatabaseType() == SupportedDatabases.POSTGRESQL) {
                    // On PostgreSQL the current transaction is rolled back after the ignored
                    // error.
                    _connection.rollback();
                }
            } else {
                throw se;
            }
        }
    }

    /**
     * Does nothing without a receiver. The key is prefixed with "DBImport." and looked up with
     * args; for example, finished-table with row count and table name becomes the message
     * DBImport.finished-table.
     */
    private void reportStatus(String key, String... args) {
        if (_statusReceiver != null) {
            String msg = Messages.getString(getClass(), "DBImport." + key, args);
            _statusReceiver.setMessage(msg);
        }
    }
}
