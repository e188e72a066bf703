/*
 * Loads an XML data export into the database over one connection, with auto-commit turned off,
 * from a plain file, an input stream, or the db-data.xml entry of a zip. A SAX parser reads the
 * data and hands it to a DBExportFileHandler, which is given this object as its DataSaver.
 * startData checks the schema version and prepares the database, by recreating the schema or
 * deleting existing rows. Each table then goes through startTable, many saveRow calls and
 * endTable, which share the per-table fields: column metadata, the name-to-position map, the value
 * and type arrays and one prepared insert statement. Rows are inserted in batches and committed
 * after each batch; when constraint violations are ignored, the batch size drops to one so a
 * failing row can be logged and skipped on its own.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.SystemOutMessageReceiver;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.ReplaceInvalidUnicodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Imports the XML data export into the database.
 */
public class DBImport implements DBExportFileHandler.DataSaver {

    private static final Log logger = LogFactory.getLog(DBImport.class);

    /**
     * Row numbers that are a multiple of this trigger a progress log and status message.
     */
    private static final int IMPORT_PROGRESS_ROWS = 5000;
    /**
     * Rows per executeBatch call; importDatabase replaces it with 1 when foreign key errors are
     * ignored.
     */
    private static final int INSERT_BATCH_SIZE_DEFAULT = 500;

    private Connection _connection;
    private ServerConfig _config;
    private MessageReceiver _statusReceiver;
    /**
     * Copied from the force argument in importDatabase and read later by startData.
     */
    private boolean _forceImport;
    private boolean _ignoreConstraintViolations = false;
    private boolean _ignoreMissingTables = false;
    /**
     * Message of the previous ignored violation, so a repeat of the same message is logged without
     * its stack trace.
     */
    private String _lastConstraintViolationMsg = null;
    /**
     * Set to null by startTable when a missing table is being skipped; saveRow and endTable check
     * for that null and return at once.
     */
    private String _currentTable;
    /**
     * Export column definitions in the order of the value list that saveRow receives, so index i
     * in one matches index i in the other.
     */
    private List<DBExportFileHandler.ExportColumnDef> _columns;
    /**
     * Destination columns in the order getColumns returned them, which is also the order of the
     * insert parameters.
     */
    private List<DBColumnDef> _dbColumns;
    /**
     * Maps a normalised database column name to its position in _dbColumns, _valueArray and
     * _typeArray.
     */
    private Map<String, Integer> _dbColumnIndexMap;
    /**
     * Table name to export columns that may be missing from the destination without failing the
     * row; looked up with the exact table name given to startTable.
     */
    private Map<String, Set<String>> _ignoredColumns;
    private Set<String> _tableIgnoredColumns;
    /**
     * One slot per destination column, sized in startTable and bound to the insert parameters for
     * each row.
     */
    private Object[] _valueArray;
    /**
     * JDBC type of each destination column, passed with the values when the statement is filled.
     */
    private int[] _typeArray;
    private int _insertBatchSize = INSERT_BATCH_SIZE_DEFAULT;
    /**
     * Prepared once per table in startTable and closed in endTable, endData and importDatabase's
     * finally block.
     */
    private PreparedStatement _insertStatement;

    public DBImport(Connection conn, ServerConfig config, MessageReceiver statusReceiver) {
        setConnection(conn);
        setConfig(config);
        setStatusReceiver(statusReceiver);

        _ignoredColumns = new HashMap<String, Set<String>>();
        //NOTE: we don't import comments.
        Set<String> cols = new HashSet<String>();
        cols.add("comment");
        // The key must match the name from the export exactly, because startTable looks it up with
        // a plain map get.
        _ignoredColumns.put("tbl_account_transaction", cols);
    }

    /**
     * Import the data from the compressed data file.
     *
     * @param zipFileName
     * @param force
     * @param ignoreConstraintFKErrors
     * @param ignoreMissingTables
     * @throws IOException
     * @throws SQLException
     */
    public void importDatabaseZip(String zipFileName, boolean force,
            boolean ignoreConstraintFKErrors, boolean ignoreMissingTables) throws IOException, SQLException {

        // Declared outside the try so the finally block can close it even when a file check fails
        // before it is opened.
        ZipFile zipFile = null;

        try {
            File f = new File(zipFileName);
            // The canonical path is used both in the error messages and to open the zip.
            zipFileName = f.getCanonicalPath();
            // Checked in order: a directory, then a missing file, then an unreadable file; each
            // one stops the import with a message.
            if (f.isDirectory()) {
                throw new DBToolException("Import path is a directory: " + zipFileName + ". "
                        + "Please enter the full backup file path.");
            }
            else if (!f.exists()) {
                throw new DBToolException("Cannot find import file: " + zipFileName);
            }
            else if (!f.canRead()) {
                throw new DBToolException("Cannot to read from import file. "
                        + "Please check file permissions. File: " + zipFileName);
            }

            zipFile = new ZipFile(zipFileName);

            // Looks the entry up by name; ZipFile returns null when there is no such entry, which
            // the next check turns into an error.
            InputStream inputStream = zipFile.getInputStream(new ZipEntry(
                    "db-data.xml"));
            if (inputStream == null) {
                throw new DBToolException("Export zip file does not contain the entry: "
                        + "db-data.xml");
            }

            logger.info("Starting database import from: " + zipFileName + ". Size: "
                    + f.length() + " bytes. Force: " + force);

            // The zip is closed only in the finally block, so the entry stream stays readable for
            // the whole import.
            importDatabase(inputStream, force, ignoreConstraintFKErrors, ignoreMissingTables);
        }
        finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Import the data from the data XML file.
     *
     * @param file
     * @param force
     * @param ignoreConstraintFKErrors
     * @param ignoreMissingTables
     * @throws IOException
     * @throws SQLException
     */
    public void importDatabase(String file, boolean force,
            boolean ignoreConstraintFKErrors, boolean ignoreMissingTables) throws IOException, SQLException {

        FileInputStream fin = null;
        try {
            logger.info("Starting database import from: " + file + ". Force: " + force);
            fin = new FileInputStream(file);
            importDatabase(fin, force, ignoreConstraintFKErrors, ignoreMissingTables);
        }
        catch (Exception e) {
            // Any failure, including SQL and tool errors, is rethrown with the file name added to
            // the message.
            throw new DBToolException("Database import from \"" + file + "\" failed: " + e.getMessage(), e);
        }
        finally {
            IOUtils.closeQuietly(fin);
        }
    }

    /**
     * Import the data from the data XML file.
     *
     * @param inputStream
     * @param force
     * @param ignoreConstraintFKErrors
     * @param ignoreMissingTables
     * @throws IOException
     * @throws SQLException
     */
    public void importDatabase(InputStream inputStream, boolean force,
            boolean ignoreConstraintFKErrors, boolean ignoreMissingTables) throws IOException, SQLException {

        long startTime = System.currentTimeMillis();
        logger.debug("Starting database import. Force: " + force);

        if (ignoreConstraintFKErrors) {
            logger.info("Database import is ignoring foreign key constraint errors");
        }

        reportStatus("starting-import");

        // Auto-commit is off so that runBatchAndCommit and the final commit decide when rows
        // become permanent.
        DatabaseUtils.setAutoCommit(getConnection(), false);
        _forceImport = force;
        _ignoreConstraintViolations = ignoreConstraintFKErrors;
        _ignoreMissingTables = ignoreMissingTables;
        // With one row per batch, each row is executed and committed, or skipped, on its own.
        _insertBatchSize = _ignoreConstraintViolations ? 1 : INSERT_BATCH_SIZE_DEFAULT;

        SAXParser parser;
        try {
            parser = SAXParserFactory.newInstance().newSAXParser();
        }
        catch (Exception e) {
            throw new DBToolException("Unable to create XML parser: " + e.getMessage(), e);
        }

        DBExportFileHandler handler = new DBExportFileHandler(this);

        try {
            // Decodes the bytes as UTF-8 and wraps the reader in ReplaceInvalidUnicodeReader,
            // passing a space as the replacement character.
            Reader r = new ReplaceInvalidUnicodeReader(new InputStreamReader(inputStream, "UTF8"), ' ');
            InputSource source = new InputSource(r);
            // Parsing drives all the DataSaver callbacks, so every table is checked and loaded
            // inside this call.
            parser.parse(source, handler);
            
            // Commits whatever the last callbacks left pending.
            DatabaseUtils.commitIfAutoCommitDisabled(getConnection());
        }
        catch (SAXException e) {
            throw new DBToolException("Unable to parse db export file: " + e.getMessage(), e);
        }
        finally {
            // Closes the last prepared statement even when parsing or an insert failed.
            DbUtils.closeQuietly(_insertStatement);
            logger.debug("Took " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds.");
        }

        logger.info("Completed database import");
        reportStatus("success");
    }

    /**
     * Runs from startData before any row is loaded; it either rebuilds the schema to the file's
     * version or checks that the existing tables may receive data.
     */
    private void checkAndPrepareDestinationDatabase(DBExportFileHandler.ExportFileInfo info, boolean force) throws SQLException {

        if (force) {
            reportStatus("force-enabled");
        }

        int fileSchemaVersion = info.getSchemaVersion();
        int dbSchemaVersion;

        try {
            dbSchemaVersion = SchemaUtils.getDatabaseSchemaVersion(getConnection());
        }
        catch (Exception e) {
            throw new DBToolException("Unable to get the database schema version. " + e.getMessage()
                    + "\nIf the database tables are not created, use the 'init-db -f' "
                    + "\ncommand recreate the database.", e);
        }

        if (fileSchemaVersion != dbSchemaVersion) {
            if (force) {
                logger.info("Need to recreate schema to match import file.  Import schema: "
                        + fileSchemaVersion + ", DB Schema: " + dbSchemaVersion);
                reportStatus("schema-mismatch-need-recreate");

                Set<Integer> supportedVersions = SchemaUtils.getSchemaVersionsThatCanBeCreatedDropped(getConfig());
                // Both the current and the file's version must be ones that SchemaUtils can drop
                // and create, or the rebuild is refused.
                if (!supportedVersions.contains(dbSchemaVersion) || !supportedVersions.contains(fileSchemaVersion)) {
                    throw new DBToolException("The export file does not match the current database schema version, "
                            + "\nand cannot support importing data from schema " + fileSchemaVersion + " into "
                            + dbSchemaVersion + "."
                            + "\nThis error is likely due to a software version mismatch."
                            + "\nPlease ensure the version installed matches the version that produced "
                            + "\nthe export data."
                            + "\n\nThis importer is designed to import data from version: "
                            + ApplicationInfo.getInstance().getFullVersion() + "\n");
                }

                // Auto-commit is switched on while the schema is dropped and created, and the
                // returned value is set back afterwards.
                boolean origAutoCommit = DatabaseUtils.setAutoCommit(getConnection(), true);

                reportStatus("drop-tables");
                SchemaUtils.dropSchema(dbSchemaVersion, getConnection(), getConfig());
                reportStatus("create-tables");
                SchemaUtils.createSchema(fileSchemaVersion, getConnection(), getConfig());

                DatabaseUtils.commitIfAutoCommitDisabled(getConnection());
                DatabaseUtils.setAutoCommit(getConnection(), origAutoCommit);
            }
            else {
                throw new DBToolException(
                        "The export file does not match the current database schema version.\n\n"
                        + "Use the 'force' option to import this file. This will delete and \n"
                        + "re-create the database so the data can be imported. When the \n"
                        + "application is started the database will automatically upgrade \n"
                        + "to the current version as required.\n");
            }
        }
        else {
            // With matching versions, a database still waiting for an upgrade is rejected rather
            // than loaded.
            if (Upgrader.isUpgradeRequired(getConfig())) {
                throw new DBToolException("Cannot import the data because the database requires an upgrade. "
                        + "\nStarting the application server, will automatically upgrade the database.");
            }

            // Tables are visited from the end of ALL_TABLES to the start, so with force the rows
            // are deleted in the reverse of that list's order.
            for (int i = SchemaUtils.ALL_TABLES.length - 1; i >= 0; i--) {
                String table = SchemaUtils.ALL_TABLES[i];

                int count = 0;
                try {
                    count = DatabaseUtils.countRowsInTable(getConnection(), table);
                }
                catch (SQLException e) {
                    //This can happen if a table is new in the schema version.
                    throw new DBToolException("Unable to count rows in table: "
                            + table + ". Table may not exist. "
                            + "\nUse the 'init-db' command to recreate the database.", e);
                }

                // Without force, rows left in tbl_config or tbl_sequences are allowed because
                // startTable clears those two tables before loading them; rows in any other table
                // stop the import.
                if (count > 0) {

                    //The default config needs to be there for upgrader.
                    if (force) {
                        int delCount = DatabaseUtils.deleteAllFromTable(getConnection(), table);
                        logger.debug("Deleted " + delCount + " rows from table " + table);
                        reportStatus("delete-rows",String.valueOf(delCount), table);
                    }
                    else if(!table.equalsIgnoreCase("tbl_config")
                    		&& !table.equalsIgnoreCase("tbl_sequences")) {
                        throw new DBToolException("Database is not empty.  "
                                + "Table: " + table + " contains " + count + " rows. To delete the data before "
                                + "loading use the 'force' option.");
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.persistence.tools.DBExportFileHandler.DataSaver#startData(biz.brarorex.pcng.persistence.tools.DBExportFileHandler.ExportFileInfo)
     */
    public void startData(DBExportFileHandler.ExportFileInfo info) {

        // Only schema versions 1 through 31 are accepted; anything else throws before the database
        // is checked or changed.
        if (info.getSchemaVersion() < 1
                || info.getSchemaVersion() > 31) {

            throw new DBToolException("The export file is from a version that cannot be imported into this "
                    + "\nversion of the application. The schema version of the export file "
                    + "\nis:" + info.getSchemaVersion() + ". The import cannot continue.");
        }

        try {
            // The SQLException is rewrapped because this callback declares no checked exceptions.
            checkAndPrepareDestinationDatabase(info, _forceImport);
        }
        catch (SQLException e) {
            throw new DBToolException(e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.persistence.tools.DBExportFileHandler.DataSaver#startTable(java.lang.String, java.util.List)
     */
    public void startTable(String tableName, List<DBExportFileHandler.ExportColumnDef> columns) {
        logger.info("Importing data into table: " + tableName);
        reportStatus("starting-table", tableName);

        // Set before the lookup and reset to null below if the table is skipped, so later
        // callbacks know to do nothing.
        _currentTable = tableName;
        _columns = columns;

        ResultSet columnsRS = null;

        try {
            DatabaseMetaData meta = getConnection().getMetaData();
            // Tries the name as given, then in upper case, then in lower case, and returns null
            // when none of them exists.
            String realTableName = findTableCaseSensitiveName(meta, tableName);
            if (realTableName == null) {
                if (_ignoreMissingTables) {
                    logger.warn("Table '" + tableName + "' does not exist in destination, ignoring data.");
                    _currentTable = null;
                    _columns = null;
                    return;
                }
                throw new DBToolException("Table " + tableName + " does not exist in database.");
            }

            // The metadata query needs the name in the exact case the database stores, hence the
            // lookup above.
            columnsRS = getConnection().getMetaData().getColumns(
                    null, null, realTableName, "%");

            _dbColumns = new ArrayList<DBColumnDef>();
            _dbColumnIndexMap = new HashMap<String, Integer>();
            int i = 0;

            while (columnsRS.next()) {
                DBColumnDef col = new DBColumnDef(columnsRS);
                _dbColumns.add(col);
                // The counter i gives the same position in the list, the index map and the
                // insert's parameters.
                _dbColumnIndexMap.put(col.getColumnName(), i++);
            }

            _valueArray = new Object[_dbColumns.size()];
            // Null when the table has no ignorable columns, which saveRow handles.
            _tableIgnoredColumns = _ignoredColumns.get(tableName);

            _typeArray = new int[_dbColumns.size()];
            for (int j = 0; j < _dbColumns.size(); j++) {
                DBColumnDef col = _dbColumns.get(j);
                _typeArray[j] = col.getJdbcType();
            }

            // The insert uses the table name from the export and every destination column, so
            // columns that are not in the export are still bound.
            String insertSQL = buildInsertSQL(tableName, _dbColumns);
            _insertStatement = getConnection().prepareStatement(insertSQL);

            logger.debug("SQL: " + insertSQL);

            //Config and sequence rows may have been kept, so clear them before loading the imported ones.
            if (tableName.equalsIgnoreCase("tbl_config")
            		|| tableName.equalsIgnoreCase("tbl_sequences")) {
            	// This delete runs inside the import transaction and is committed along with the
            	// table's first batch.
            	DatabaseUtils.deleteAllFromTable(getConnection(), tableName);
            }
        }
        catch (SQLException e) {
            throw new DBToolException("Unable to query table info: " + e, e);
        }
        finally {
            DbUtils.closeQuietly(columnsRS);
        }
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.persistence.tools.DBExportFileHandler.DataSaver#endTable(int)
     */
    public void endTable(int totalRows) {

        // Skipped tables have no statement or metadata to flush.
        if (_ignoreMissingTables && _currentTable == null) {
            return;
        }

        try {
            logger.debug("Running final batch insert for table: " + _currentTable);

            reportStatus("finished-table", String.valueOf(totalRows), _currentTable);

            // Flushes the rows left after the last full batch; for example, with a batch of 500
            // and rows numbered 1 to 1234, saveRow flushes at 500 and 1000 and the last 234 rows
            // run here.
            runBatchAndCommit();
        }
        catch (SQLException e) {
            throw new DBToolException("Error inserting into table: " + _currentTable + ". " + e.getMessage(), e);
        }

        // Closed per table; the next startTable prepares a new statement.
        DbUtils.closeQuietly(_insertStatement);
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.persistence.tools.DBExportFileHandler.DataSaver#endData()
     */
    public void endData() {
        DbUtils.closeQuietly(_insertStatement);
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.persistence.tools.DBExportFileHandler.DataSaver#saveRow(int, java.util.List)
     */
    @SuppressWarnings("boxing")
    public void saveRow(int rowNo, List<String> values) {

        if (_ignoreMissingTables && _currentTable == null) {
            return;
        }

        // Fresh for each row; it records which destination columns received a value from the
        // export.
        boolean[] valueSet = new boolean[_dbColumns.size()];

        try {
            for (int i = 0; i < _columns.size(); i++) {
                DBExportFileHandler.ExportColumnDef columnDef = _columns.get(i);
                Integer intObj = _dbColumnIndexMap.get(columnDef.getName());
                if (intObj == null) {
                    // An export column with no destination column is fatal unless it is listed for
                    // this table in _ignoredColumns.
                    if (_tableIgnoredColumns == null || !_tableIgnoredColumns.contains(columnDef.getName())) {
                        throw new DBToolException("Column '" + columnDef.getName() + "' does not exist in new DB.");
                    }
                }
                else {
                    // values is indexed like _columns, and the text is converted according to that
                    // export column's definition.
                    _valueArray[intObj] = ExportFormat.parseValue(columnDef, values.get(i));
                    valueSet[intObj] = true;

                }
            }

            //make sure any unset non-nullable values are set to their default
            for (int i = 0; i < _valueArray.length; i++) {
                if (!valueSet[i]) {
                    DBColumnDef dbColumn = _dbColumns.get(i);
                    // A NOT NULL column missing from the export gets its type default, for example
                    // 0 for INTEGER or "" for VARCHAR; other types get null.
                    if (!dbColumn.isNullable()) {
                        _valueArray[i] = dbColumn.getDefaultValue();
                    }
                }
            }

            // now that we have all the params add the to the insert stmt
            DatabaseUtils.fillStatement(_insertStatement, _valueArray, _typeArray);
            // Rows build up in the batch until the row number reaches a multiple of the batch
            // size.
            _insertStatement.addBatch();

            // --- batch
            if ((rowNo % _insertBatchSize) == 0) {
                if (logger.isDebugEnabled() && _insertBatchSize > 1) {
                    logger.debug("Running batch insert for table: " + _currentTable
                            + " Row: " + rowNo);
                }
                // With a batch size of 1, every row is executed and committed here.
                runBatchAndCommit();
            }

            if ((rowNo % IMPORT_PROGRESS_ROWS) == 0) {
                logger.debug("Imported " + rowNo + " rows ...");
                reportStatus("import-row-progres", String.valueOf(rowNo));
            }
        }
        catch (Exception e) {
            // Every failure, including missing columns and parse errors, is reported with the row
            // number and table.
            throw new DBToolException("Error inserting row no: " + rowNo + " into table "
                    + _currentTable + ".\n" + e.getMessage(), e);
        }
    }

    /**
     * Executes the pending batch and commits it; a foreign key error is swallowed only when
     * violations are being ignored.
     */
    private void runBatchAndCommit() throws SQLException {
        try {
            _insertStatement.executeBatch();
            DatabaseUtils.commitIfAutoCommitDisabled(getConnection());
        }
        catch (SQLException e) {
            // The failure counts as a foreign key violation when the message contains one of
            // several vendor-specific phrases, or when the chained exception's message does.
            if (_ignoreConstraintViolations
                    && (e.getMessage().contains("violation of foreign key constraint")
                    || e.getMessage().contains("The INSERT statement conflicted with the FOREIGN KEY constraint")
                    || (e.getNextException() != null && e.getNextException().getMessage().contains("violates foreign key constraint"))
                    || e.getMessage().contains("a foreign key constraint fails")
                    || e.getMessage().contains("violation of foriegn key constraint")))
            {
                // _valueArray holds the last row that was bound, which with a batch size of 1 is
                // the row that was rejected.
                String valuesStr = Arrays.toString(_valueArray);

                // The stack trace is logged only the first time a given message appears in a row,
                // and never on PostgreSQL.
                boolean suppressStack = StringUtils.equals(e.getMessage(), _lastConstraintViolationMsg)
                        || _config.getDatabaseType().equals("PostgreSQL");

                if (suppressStack) {
                    logger.warn("Ignoring SQL contraint violation: "
                            + e.getMessage() + " - " + valuesStr + " - (suppress stack trace)");
                }
                else {
                    logger.warn("Ignoring SQL contraint violation: "
                            + e.getMessage() + " - " + valuesStr, e);
                }

                _lastConstraintViolationMsg = e.getMessage();

                if (_config.getDatabaseType().equals("PostgreSQL")) {
                    // PostgreSQL aborts the whole transaction after an error, so it is rolled back
                    // before the next row is inserted.
                    _connection.rollback();
                }
            }
            else {
                // Other SQL errors, or any error when violations are not ignored, are passed to
                // the caller.
                throw e;
            }
        }
    }

    /**
     * For table t with columns a, b and c this builds "insert into t (a, b, c) values (?, ?, ?)",
     * using the names as given and one placeholder per column.
     */
    private String buildInsertSQL(String tableName, List<DBColumnDef> dbColumns) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ");
        sql.append(tableName);
        sql.append(" (");
        boolean firstCol = true;
        for (DBColumnDef colDef : dbColumns) {
            if (!firstCol) {
                sql.append(", ");
            }
            sql.append(colDef.getColumnName());
            firstCol = false;
        }
        sql.append(") values (");

        firstCol = true;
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

    /**
     * @param meta
     * @param tableName
     * @return null if the table does not exists
     * @throws SQLException
     */
    private String findTableCaseSensitiveName(DatabaseMetaData meta, String tableName) throws SQLException {
        // Locale.US keeps the case conversions below from depending on the default locale, whose
        // case rules can change letters such as i.
        if (DatabaseUtils.tableExistsCaseSensitive(meta, tableName)) {
            return tableName;
        }

        String t = tableName.toUpperCase(Locale.US);
        if (DatabaseUtils.tableExistsCaseSensitive(meta, t)) {
            return t;
        }

        t = tableName.toLowerCase(Locale.US);
        if (DatabaseUtils.tableExistsCaseSensitive(meta, t)) {
            return t;
        }

        return null;
    }

    /**
     * Opens a connection from the server config and runs a forced zip import of a fixed file path,
     * printing status to standard output.
     */
    public static void main(String[] args) throws Exception {
        ServerConfig config = ServerConfig.getInstance();
        Connection conn = SchemaUtils.openConnection(config);

        DBImport imp = new DBImport(conn, config, new SystemOutMessageReceiver());
        imp.importDatabaseZip("C:/temp/zzzzz-booger/blah-blah.zip", true, false, false);
    }

    /**
     * Looks up the message under the key "DBImport." plus key, passing args in; nothing happens
     * when no receiver is set.
     */
    public void reportStatus(String key, String... args) {
        if (getStatusReceiver() != null) {
            String msg = Messages.getString(getClass(), "DBImport." + key, args);
            getStatusReceiver().setMessage(msg);
        }
    }

    /**
     * @return the statusReceiver
     */
    public MessageReceiver getStatusReceiver() {
        return _statusReceiver;
    }

    /**
     * @param statusReceiver the statusReceiver to set
     */
    public void setStatusReceiver(MessageReceiver statusReceiver) {
        _statusReceiver = statusReceiver;
    }

    /**
     * @return the connection
     */
    public Connection getConnection() {
        return _connection;
    }

    /**
     * @param connection the connection to set
     */
    public void setConnection(Connection connection) {
        _connection = connection;
    }

    /**
     * One destination column, read from a single row of DatabaseMetaData.getColumns.
     */
    public static class DBColumnDef {

        private String _columnName;
        private boolean _isNullable;
        private Object _defaultValue;
        private int _jdbcType;

        public DBColumnDef(ResultSet columnDefRow) throws SQLException {
            // The name is normalised so it can match the names in the export file through the
            // index map.
            _columnName = ExportFormat.normaliseColumnName(columnDefRow.getString("COLUMN_NAME"));

            int nullInt = columnDefRow.getInt("NULLABLE");
            // JDBC reports 1 for nullable, 0 for no nulls and 2 for unknown, so both 0 and 2 count
            // as not nullable here.
            _isNullable = (nullInt == 1 ? true : false);

            int dataType = columnDefRow.getInt("DATA_TYPE");
            _jdbcType = dataType;

            // The default is used only for NOT NULL columns missing from the export: an empty
            // string for text types, zero of a matching numeric class for number types, and null
            // for every other type.
            switch (dataType) {
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    _defaultValue = "";
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.REAL:
                case Types.DOUBLE:
                    _defaultValue = Double.valueOf(0.0);
                    break;
                case Types.FLOAT:
                    _defaultValue = Float.valueOf(0.0f);
                    break;
                case Types.INTEGER:
                    _defaultValue = Integer.valueOf(0);
                    break;
                case Types.BIGINT:
                    _defaultValue = Long.valueOf(0);
                    break;
                default:
                    _defaultValue = null;
                    break;
            }
        }

        /**
         * @return the columnName
         */
        public String getColumnName() {
            return _columnName;
        }

        /**
         * @return the isNullable
         */
        public boolean isNullable() {
            return _isNullable;
        }

        /**
         * @return the defaultValue
         */
        public Object getDefaultValue() {
            return _defaultValue;
        }

        /**
         * @return the jdbcType
         */
        public int getJdbcType() {
            return _jdbcType;
        }
    }

    /**
     * @return the config
     */
    public ServerConfig getConfig() {
        return _config;
    }

    /**
     * @param config the config to set
     */
    public void setConfig(ServerConfig config) {
        _config = config;
    }
}
