/*
 * Exports database contents as XML in three forms: a full dump zipped with the Liquibase
 * change-log files, an incremental sync zip covering a tick range, or one entity's rows returned
 * as a string. Each form builds ExportQuery objects and runs them through invokeTableQuery. That
 * method reads the column metadata, writes a table element with a columns header and one row
 * element per result row, and reports progress through reportStatus to both the logger and the
 * MessageReceiver. The full and sync exports switch the shared connection to manual commit while
 * they run and restore the earlier setting in a finally block. Zip files are written under an
 * .incomplete name and renamed once the zip stream has closed.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.persistence.tools.liquibase.LiquibaseSchema;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NullMessageReceiver;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.SystemOutMessageReceiver;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.papercut.server.lang.service.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.znerd.xmlenc.XMLOutputter;

public class DBExport {

    /**
     * Frames full-export file names, with the timestamp placed between this prefix and
     * EXPORT_FILE_SUFFIX, as built in createExportFilename.
     */
    public static final String EXPORT_FILE_PREFIX = "export-";
    public static final String EXPORT_FILE_SUFFIX = ".zip";

    private static final Logger logger = LoggerFactory.getLogger(DBExport.class);
    /**
     * invokeTableQuery sends an export-row-progress status each time its running row count reaches
     * a multiple of this, e.g. at 10000, 20000 and 30000 rows; the count runs across all parts of
     * one query.
     */
    private static final int EXPORT_PROGRESS_ROWS = 10000;
    /**
     * Uses hyphens instead of colons in the time part, so generated names contain no colon;
     * FastDateFormat is thread-safe, so one static instance serves every export.
     */
    private static final FastDateFormat FILE_TIME_STAMP = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");

    /**
     * Every query here runs on this one connection; the full and sync exports change its
     * auto-commit setting while they run.
     */
    private final Connection _connection;
    /**
     * Receives the localised text of each reportStatus call.
     */
    private final MessageReceiver _statusReceiver;

    public DBExport(Connection conn, MessageReceiver statusReceiver) {
        this._connection = conn;
        this._statusReceiver = statusReceiver;
    }

    /**
     * Creates the directory when the path is missing or is not a directory, writes a timestamped
     * zip into it and returns that file's absolute path. A mkdirs failure is only logged here;
     * opening the zip stream then throws if the directory is still absent.
     */
    public String exportDatabaseToDir(String exportDir) throws IOException, SQLException {
        File dirFile = new File(exportDir);

        if (!dirFile.exists() || !dirFile.isDirectory()) {
            createDirectory(dirFile);
        }

        final File exportFile = new File(exportDir, createExportFilename());
        final String exportFileName = exportFile.getAbsolutePath();
        exportDatabaseToZip(exportFileName);
        return exportFileName;

    }

    /**
     * Reads the clock on each call, so the name reflects when the export began, to the second.
     */
    String createExportFilename() {
        return EXPORT_FILE_PREFIX + FILE_TIME_STAMP.format(new Date()) + EXPORT_FILE_SUFFIX;
    }

    /**
     * Failure is logged rather than thrown; callers carry on, and later file operations fail if
     * the directory is still absent.
     */
    private static void createDirectory(final File dirFile) {
        if (!dirFile.mkdirs()) {
            logger.error("Failed to create directory: {}", dirFile);
        }
    }

    /**
     * Resolves the name to its canonical path for logs and status messages and writes everything
     * to a sibling file ending in .incomplete. That file is renamed to the requested name only
     * after try-with-resources has closed the zip stream, so a partly written zip never carries
     * the final name.
     */
    public void exportDatabaseToZip(String zipFileName) throws IOException, SQLException {
        File zipFile = new File(zipFileName);
        zipFileName = zipFile.getCanonicalPath(); // - use in logs later on...
        File zipFileTemp = new File(zipFileName + ".incomplete");

        reportStatus("creating-export-file", zipFileName);

        // The canonical path is absolute, so even a bare relative file name yields a parent
        // directory here.
        File parentDir = new File(zipFileName).getParentFile();

        if (!parentDir.exists()) {
            createDirectory(parentDir);
        }

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileTemp))) {
            // The database XML must be complete before exportLiquibaseScripts runs, because each
            // putNextEntry closes the entry before it.
            zos.putNextEntry(new ZipEntry("db-data.xml"));
            exportDatabase(zos);

            exportLiquibaseScripts(zos);
        }
        // renameTo reports failure by returning false; here that is only logged, and the method
        // still goes on to report export-success.
        if (!zipFileTemp.renameTo(zipFile)) {
            logger.error("Failed to rename: {} to {}", zipFileTemp, zipFile);
        }
        logger.debug("Database exported to: {}. Size: {} bytes", zipFileName, zipFile.length());
        reportStatus("export-success", zipFileName);
    }

    /**
     * Copies the matching files from the directory holding the Liquibase change-log list into the
     * zip, under a folder named after that directory.
     */
    void exportLiquibaseScripts(final ZipOutputStream zos) throws IOException {
        logger.debug("Adding Liquibase scripts to the zip...");
        final File changeLogDir = getLiquibaseSchema().getChangeLogList().getParentFile();
        addDirToZip(zos, changeLogDir, ".yaml", ".yml", ".xml", ".sql", ".json");
    }

    /**
     * Writes a directory entry named after dir, then one entry per matching file among its
     * immediate children, streaming each file's bytes into the open zip entry. A missing directory
     * is logged and skipped, and the zip is otherwise still completed.
     */
    private static void addDirToZip(final ZipOutputStream zos, final File dir, final String... fileExtensions) throws IOException {
        if (dir.isDirectory() && dir.exists()) {
            String entryDir = dir.getName() + "/";
            zos.putNextEntry(new ZipEntry(entryDir));
            for (final File changeLogFile : listFiles(dir, fileExtensions)) {
                zos.putNextEntry(new ZipEntry(entryDir + changeLogFile.getName()));
                // Each input file is closed after its copy, while the zip stream stays open for
                // the next entry.
                try(FileInputStream in = new FileInputStream(changeLogFile)){
                    logger.debug("Adding {}", changeLogFile.getName());
                    IOUtils.copy(in, zos);
                }
            }
        } else {
            logger.error("Directory '{}' does not exist, not adding to export zip", dir.getAbsolutePath());
        }
    }

    /**
     * Matches names by case-sensitive suffix, so with the extensions above db.changelog.xml is
     * included but README.XML is not. File.listFiles returns null when the directory cannot be
     * read, and that becomes a DBToolException here.
     */
    private static File[] listFiles(File dir, String... extensions) {

        final FilenameFilter filter = (directory, name) -> {
            return StringUtils.endsWithAny(name, extensions);
        };
        return Optional.ofNullable(dir.listFiles(filter)) //
            .orElseThrow(() -> new DBToolException("Unable to list database scripts in: " + dir.getPath()));
    }

    /**
     * @param configManager (OPTIONAL) If supplied, used to determine which tables need to be exported in full (ie if a
     *                      row-remove-ticks option has been set)
     */
    public synchronized int exportSyncUpdateToZip(@Nullable final ConfigManager configManager, //
        final File syncDir, final long fromTicks, final long toTicks) throws IOException, SQLException {

        // The method is synchronized, so two calls of it on one instance cannot run at once; this
        // start time feeds the duration logged after the rename.
        final long start = System.currentTimeMillis();

        if (!syncDir.exists()) {
            createDirectory(syncDir);
        }

        // The name depends only on the tick range, so an earlier file for the same range and any
        // leftover .incomplete file are deleted before writing.
        final String zipName = SchemaUtils.getSyncFileName(fromTicks, toTicks);
        logger.debug("Exporting sync file: {}", zipName);

        File zipFile = new File(syncDir, zipName);
        FileUtils.deleteQuietly(zipFile);
        File zipFileTemp = new File(zipFile.getCanonicalPath() + ".incomplete");
        FileUtils.deleteQuietly(zipFileTemp);

        // The returned value is handed back in the finally block, so the connection's commit mode
        // is restored even when an export step throws.
        boolean origAutoCommit = DatabaseUtils.setAutoCommit(getConnection(), false);
        int rows;
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileTemp))) {
            // First entry: link tables plus attribute tables, both bounded by fromTicks and
            // toTicks, with the attribute tables passed as the tables that have a _propagate
            // field.
            zos.putNextEntry(new ZipEntry("db-attr-data.xml"));

            logger.debug("Exporting sync attribute and link tables. schema {}, ticks from {} to {}, (period {} ms)", 40, fromTicks, toTicks, toTicks - fromTicks + 1);
            // Each flag array is index-aligned with its table array; a true entry switches that
            // table from a tick-range query to a whole-table query.
            boolean entireTable_Link[] = getSyncEntireTableFlagForLinkTables(configManager, fromTicks);
            boolean entireTable_Attrib[] = getSyncEntireTableFlagForAttributeTables(configManager);
            HashMap<String, Integer> counts = exportSyncUpdate(zos, SchemaUtils.SYNCED_LINK_TABLES, //
                entireTable_Link, SchemaUtils.ATTRIBUTE_TABLES, entireTable_Attrib, fromTicks, toTicks);

            // Second entry: entity tables, with 0 passed as toTicks and no propagate list; their
            // counts merge into the same map, and a repeated table name replaces the earlier
            // count.
            zos.putNextEntry(new ZipEntry("db-entity-data.xml"));
            logger.debug("Exporting sync entity tables. schema {}, ticks from {} to now", 40, fromTicks);
            boolean entireTable_Entity[] = getSyncEntireTableFlagForEntityTables(configManager, fromTicks);
            counts.putAll(exportSyncUpdate(zos, SchemaUtils.SYNCED_ENTITY_TABLES, entireTable_Entity, null, null, fromTicks, 0));

            // Third entry: the serialised HashMap of table name to exported row count. Closing the
            // ObjectOutputStream also closes the zip stream beneath it, so this entry has to
            // remain the last one written.
            zos.putNextEntry(new ZipEntry("db-export-counts.ser"));
            try (ObjectOutputStream oos = new ObjectOutputStream(zos)) {
                oos.writeObject(counts);
                oos.flush();
            }

            // counts holds only tables that exported at least one row, so this is the number of
            // such tables, not a row total; zero means every query returned no rows.
            rows = counts.size();
        } finally {
            DatabaseUtils.setAutoCommit(getConnection(), origAutoCommit);
        }

        // With zero, the partial zip is deleted; the final file was already removed above, so no
        // sync file exists for this range afterwards.
        if (rows != 0) {
            // A failed rename is logged at debug level only, and the count is still returned.
            if (!zipFileTemp.renameTo(zipFile)) {
                logger.debug("Unable to rename database sync export file: {} to {}", zipFileTemp, zipFile);
            }

            long durationMillis = System.currentTimeMillis() - start;
            logger.debug("Database sync exported to: {}. Took: {} ms. Size: {} bytes. Rows: {}", zipName, durationMillis, zipFile.length(), rows);
        } else {
            FileUtils.deleteQuietly(zipFileTemp);
            logger.debug("Database sync {} has no rows - no sync file created", zipName);
        }

        return rows;
    }

    /**
     * For each link-table, determine whether the entire table needs to be exported due to removal rows set in config options
     */
    private boolean[] getSyncEntireTableFlagForLinkTables(final @Nullable ConfigManager configManager, final long fromTicks) {
        // With no ConfigManager every entry stays false, and each link table uses a tick-range
        // query. Otherwise, when fromTicks is 0 or less, every table is exported whole. In all
        // other cases column 1 of the table definition names a config key holding the last removal
        // tick, and the table goes whole when fromTicks is at or before it: fromTicks 500 with
        // removal 700 gives true, removal 400 gives false.
        boolean entireTable[] = new boolean[SchemaUtils.SYNCED_LINK_TABLES.length];
        if (configManager != null) {
            for (int i = 0; i < entireTable.length; i++) {
                if (fromTicks > 0) {
                    long lastRemoveTicks = configManager.getLong(SchemaUtils.SYNCED_LINK_TABLES[i][1]);
                    entireTable[i] = fromTicks <= lastRemoveTicks;
                } else {
                    entireTable[i] = true;
                }
            }
        }
        return entireTable;
    }

    /**
     * Special processing for tbl_group_attribute where the row-remove-ticks option has been set (for gradual deletion of the table over time)
     */
    private boolean[] getSyncEntireTableFlagForAttributeTables(final @Nullable ConfigManager configManager) {
        // Only the tbl_group_attribute entry can become true, and only when the config value is
        // positive; every other attribute table keeps a tick-range query, and the loop returns at
        // the first match.
        boolean entireTable[] = new boolean[SchemaUtils.ATTRIBUTE_TABLES.length];

        if (configManager != null) {
            final long groupAttributeEntireTableFlag = configManager.getLong("system.row-remove-ticks.group-attribute");
            if (groupAttributeEntireTableFlag > 0) {
                for (int i = 0; i < SchemaUtils.ATTRIBUTE_TABLES.length; i++) {
                    if (SchemaUtils.ATTRIBUTE_TABLES[i][0].equals("tbl_group_attribute")) {
                        entireTable[i] = true;
                        return entireTable;
                    }
                }
            }
        }

        return entireTable;
    }

    /**
     * Entity tables (tbl_user, tbl_group, etc) records get updated and inserted as well as having rows physically deleted - as a crude way to determine this we compare the last config item
     * delete time with the last synced
     */
    private boolean[] getSyncEntireTableFlagForEntityTables(final @Nullable ConfigManager configManager, final long fromTicks) {
        // Only tbl_group can be flagged: it is exported whole when the group removal tick is
        // strictly later than fromTicks. Removal 700 with fromTicks 500 gives true, but 500 with
        // 500 gives false, unlike the link-table check, where equal ticks count.
        boolean entireTable[] = new boolean[SchemaUtils.SYNCED_ENTITY_TABLES.length];

        if (configManager != null) {
            final long groupTableLastDeleteTicks = configManager.getLong("system.row-remove-ticks.group");
            if (groupTableLastDeleteTicks > fromTicks) {
                for (int i = 0; i < SchemaUtils.SYNCED_ENTITY_TABLES.length; i++) {
                    if (SchemaUtils.SYNCED_ENTITY_TABLES[i][0].equals("tbl_group")) {
                        entireTable[i] = true;
                        return entireTable;
                    }
                }
            }
        }

        return entireTable;
    }

    /**
     * @param syncTablesWithPropagate As syncTables but for tables that include a _propagate field
     */
    private HashMap<String, Integer> exportSyncUpdate(final OutputStream outputStream, final @Nullable String syncTables[][], //
        final @Nullable boolean entireTable[], //
        final @Nullable String syncTablesWithPropagate[][], final @Nullable boolean entireTableWithPropagate[],//
        final long fromTicks, final long toTicks) throws SQLException, IOException {

        // Written into the sync element and passed to every ExportQuery built in this call.
        final int schemaVersion = 40;
        // Maps table name to rows exported; tables that export zero rows are left out.
        HashMap<String, Integer> counts = Maps.newHashMap();
        // All tables of one call go inside a single sync element that carries the schema version
        // and the tick range.
        final XMLOutputter output = createXmlOutputter(outputStream);
        output.declaration();
        // put a newline after the declaration
        output.getWriter().write('\n');

        output.startTag("sync");
        output.attribute("schema-version", String.valueOf(schemaVersion));
        output.attribute("from", String.valueOf(fromTicks));
        output.attribute("to", String.valueOf(toTicks));

        // most records do not have the _propagate column
        if (syncTables != null) {
            // ix advances only when entireTable is non-null, because the && short-circuits; when
            // the array is null, every table uses the tick-range query and the index is never
            // read.
            int ix = 0;
            for (String table[] : syncTables) {
                ExportQuery query;
                if (entireTable != null && entireTable[ix++]) {
                    query = ExportQuery.selectWholeTable(table[0], schemaVersion, false);
                } else {
                    query = ExportQuery.selectSyncUpdate(table[0], schemaVersion, fromTicks, toTicks, false);
                }

                // invokeTableQuery opens a table element only when rows come back or the query
                // reports isEntireTable, so a table with nothing in range adds no XML.
                int rows = invokeTableQuery(query, output);
                if (rows > 0) {
                    counts.put(table[0], rows);
                }
            }
        }

        // some records have the _propagate column
        if (syncTablesWithPropagate != null) {
            // Same pass as above with the propagate flag set to true, using its own index into
            // entireTableWithPropagate.
            int ix = 0;
            for (String table[] : syncTablesWithPropagate) {
                ExportQuery query;
                if (entireTableWithPropagate != null && entireTableWithPropagate[ix++]) {
                    query = ExportQuery.selectWholeTable(table[0], schemaVersion, true);
                } else {
                    query = ExportQuery.selectSyncUpdate(table[0], schemaVersion, fromTicks, toTicks, true);
                }

                int rows = invokeTableQuery(query, output);
                if (rows > 0) {
                    counts.put(table[0], rows);
                }
            }
        }

        output.endTag();
        output.endDocument();
        outputStream.flush();

        return counts;
    }

    /**
     * Auto-commit is off for the whole export and the earlier value is restored in the finally
     * block even when a table fails; the success status is reported only after every table has
     * been written.
     */
    public void exportDatabase(OutputStream outputStream) throws SQLException, IOException {
        logger.info("Starting database export");
        boolean origAutoCommit = DatabaseUtils.setAutoCommit(getConnection(), false);
        try {
            exportDatabaseTables(outputStream);
            reportStatus("success");
            logger.info("Completed database export");
        } finally {
            DatabaseUtils.setAutoCommit(getConnection(), origAutoCommit);
        }
    }

    private void exportDatabaseTables(OutputStream outputStream) throws SQLException, IOException {
        // Serves as a work list: each table handled in schema order is removed from it, so what
        // remains afterwards is the set of tables outside the schema.
        List<String> existingTables = getExistingTables();

        DatabaseMetaData meta = getConnection().getMetaData();

        XMLOutputter output = createXmlOutputter(outputStream);
        output.declaration();
        // put a newline after the declaration
        output.getWriter().write('\n');
        // Every attribute written below belongs to this data element, so all of them must come
        // before the first table element opens.
        output.startTag("data");

        reportStatus("getting-database-info");

        exportAppVersion(output);
        // May be -1 when the version could not be read; the value is still passed to every table
        // query.
        int schemaVersion = exportSchemaVersion(output);

        // database information
        output.attribute("export-time", ExportFormat.formatDataDate(new Date()));
        output.attribute("db-product-name", meta.getDatabaseProductName());
        output.attribute("db-product-version", meta.getDatabaseProductVersion());

        // Schema tables are exported first, in the order this list gives.
        List<String> preferredOrder = getAllSchemaTables();

        Iterator<String> iter = preferredOrder.iterator();
        while (iter.hasNext()) {
            String tableName = iter.next();
            // A schema table absent from the database is reported and skipped; since it is not in
            // existingTables, it cannot reappear in the unmanaged pass.
            if (!existingTables.contains(tableName)) {
                logger.warn("Database is missing the table: {}", tableName);
                reportStatus("error-table-missing", tableName);
                continue;
            }

            if (!isExportTable(tableName)) {
                logger.debug("Skipping export for table '{}' requested...", tableName);
            } else {
                exportTable(tableName, schemaVersion, output);
            }
            // Removing the name from both lists, even for tables refused by isExportTable, keeps a
            // skipped schema table from being exported later as unmanaged.
            iter.remove();
            existingTables.remove(tableName);
        }
        // export any other tables not within the schema
        for (String tableName : existingTables) {
            // Failures on tables outside the schema are logged and skipped instead of ending the
            // export; with auto-commit off, the rollback clears the failed transaction state
            // before the next table is read.
            try {
                logger.debug("Export unmanaged table: {}...", tableName);
                exportTable(tableName, schemaVersion, output);
            } catch (SQLException e) {
                logger.warn("Could not export unmanaged table: {}", tableName);
                getConnection().rollback();
            }
        }

        output.endTag();
        output.endDocument();
        outputStream.flush();
    }

    /**
     * Override if you don't want to export the table.
     */
    boolean isExportTable(final String tableName) {
        // Consulted only for schema tables; tables outside the schema are exported regardless of
        // this result.
        return true;
    }

    /**
     * Used by both the schema pass and the unmanaged pass, so an override of
     * createExportTableQuery applies to both.
     */
    private void exportTable(String tableName, int schemaVersion, XMLOutputter output) throws SQLException {
        ExportQuery query = createExportTableQuery(tableName, schemaVersion);
        logger.debug("Export table '{}' with: {}", tableName, query);
        debugLogMemStats();
        invokeTableQuery(query, output);
    }

    /**
     * Override if you want to export the specific table in a different way. (eg a restricted set of rows)
     */
    ExportQuery createExportTableQuery(String tableName, int schemaVersion) {
        // The default passes false as the propagate flag for every table it exports.
        return ExportQuery.selectWholeTable(tableName, schemaVersion, false);
    }

    private List<String> getExistingTables() throws SQLException {
        // This and getAllSchemaTables each call getLiquibaseSchema afresh, so an override of that
        // method changes both table lists and the script directory.
        return SchemaUtils.getExistingTables(getConnection(), getLiquibaseSchema());
    }

    private List<String> getAllSchemaTables() {
        return SchemaUtils.allTables(getLiquibaseSchema());
    }

    /**
     * Package-private, so the schema source can be replaced; it is configured from the BootConfig
     * singleton on every call.
     */
    LiquibaseSchema getLiquibaseSchema() {
        return LiquibaseSchema.configure(BootConfig.getInstance());
    }

    /**
     * The writer encodes in UTF-8 and the same name goes into the XML declaration, so the bytes
     * and the declared charset agree.
     */
    private static XMLOutputter createXmlOutputter(final OutputStream outputStream) throws UnsupportedEncodingException {
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, Charsets.UTF_8);
        return new XMLOutputter(writer, Charsets.UTF_8.name());
    }

    /**
     * On any failure it logs, reports error-schema-version, leaves out the schema-version
     * attribute and returns -1, letting the export continue.
     */
    private int exportSchemaVersion(XMLOutputter output) {
        int schemaVersion = -1;

        try {
            schemaVersion = SchemaUtils.getDatabaseSchemaVersion(getConnection());
            output.attribute("schema-version", String.valueOf(schemaVersion));
        } catch (Exception e) {
            logger.error("Error getting schema version from database", e);
            reportStatus("error-schema-version");
        }

        return schemaVersion;
    }

    /**
     * Failures are logged and reported, and the export continues; the version attributes written
     * before the exception stay, so they may be partly or wholly absent.
     */
    private void exportAppVersion(XMLOutputter output) {
        try {
            ApplicationInfo appInfo = ApplicationInfo.getInstance();
            output.attribute("app-version-major", String.valueOf(appInfo.getMajorVersion()));
            output.attribute("app-version-minor", String.valueOf(appInfo.getMinorVersion()));
            output.attribute("app-version-build", appInfo.getBuildID());
        } catch (Exception e) {
            logger.error("Error getting app info", e);
            reportStatus("error-app-info", e.getMessage());
        }
    }

    /**
     * Converts byte counts to megabytes as doubles, and does nothing unless debug logging is
     * enabled.
     */
    private void debugLogMemStats() {
        if (logger.isDebugEnabled()) {
            Runtime r = Runtime.getRuntime();
            logger.debug("FreeMemMB: {} TotalMemMB: {} MaxMemMB: {}", r.freeMemory() / 1024d / 1024d, r.totalMemory() / 1024d / 1024d, r.maxMemory() / 1024d / 1024d);
        }
    }

    /**
     * Builds one entity's XML document in memory. For each table definition, element 0 is the
     * table name and element 1 is passed with the id to selectMatchingRows; tables listed in
     * ATTRIBUTE_TABLES get the propagate flag. Any exception is logged and the method returns
     * null, so callers must handle a missing result.
     */
    @Nullable
    public String exportEntity(final long entityId, final String[][] entityTableDefinition) {
        final long start = System.currentTimeMillis();
        final int schemaVersion = 40;
        // Initial buffer capacity only; the stream grows as the document does.
        final int byteArraySize = 2048;
        String result = null;

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(byteArraySize);
            XMLOutputter output = createXmlOutputter(bos);
            output.declaration();
            // put a newline after the declaration
            output.getWriter().write('\n');

            output.startTag("entity");
            output.attribute("schema-version", String.valueOf(schemaVersion));
            for (String[] tableDefn : entityTableDefinition) {

                final String tableName = tableDefn[0];
                final ExportQuery query = ExportQuery.selectMatchingRows(tableName, schemaVersion, tableDefn[1], entityId, supportsPropagate(tableName));

                // A zero count is only logged, and the document is still built and returned.
                final int rows = invokeTableQuery(query, output);
                if (rows == 0) {
                    logger.debug("No rows exported for table {} - no entity found matching id {}", tableName, entityId);
                }
            }

            output.endTag();
            output.endDocument();

            // Decodes with the same UTF-8 charset the writer used.
            result = bos.toString(Charsets.UTF_8);
        } catch (final Exception e) {
            logger.error("exportEntity failed with {}", e.getMessage(), e);
        }

        final long durationMillis = System.currentTimeMillis() - start;

        logger.debug("Database export entity took {} ms", durationMillis);
        return result;
    }

    /**
     * True when the name equals the first element of any ATTRIBUTE_TABLES definition, compared
     * exactly and case-sensitively.
     */
    private static boolean supportsPropagate(final String tableName) {
        return Arrays.stream(SchemaUtils.ATTRIBUTE_TABLES).anyMatch(tableDefn -> tableName.equals(tableDefn[0]));
    }

    /**
     * Opens its own connection from BootConfig, closed by try-with-resources, and passes a
     * NullMessageReceiver for status; returns null when opening the connection or the export
     * fails.
     */
    @Nullable
    public static String exportAccount(final long accountId) {
        logger.debug("Exporting accounts {}", accountId);

        try (Connection connection = SchemaUtils.openConnection(BootConfig.getInstance())) {
            final DBExport dbExport = new DBExport(connection, new NullMessageReceiver());
            return dbExport.exportEntity(accountId, SchemaUtils.ACCOUNT_ENTITY);
        } catch (Exception e) {
            logger.error("Failed to export account", e);
            return null;
        }
    }

    /**
     * Same pattern as exportAccount, using the printer entity definition.
     */
    @Nullable
    public static String exportPrinter(final long printerId) {
        logger.debug("Export printer id: {}", printerId);

        try (Connection connection = SchemaUtils.openConnection(BootConfig.getInstance())) {
            final DBExport dbExport = new DBExport(connection, new NullMessageReceiver());
            return dbExport.exportEntity(printerId, SchemaUtils.PRINTER_ENTITY);
        } catch (final Exception e) {
            logger.error("exportPrinter failed with {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Same pattern as exportAccount, using the user entity definition.
     */
    @Nullable
    public static String exportUser(final long userId) {
        logger.debug("Exporting user {}", userId);

        try (Connection connection = SchemaUtils.openConnection(BootConfig.getInstance())) {
            final DBExport dbExport = new DBExport(connection, new NullMessageReceiver());
            return dbExport.exportEntity(userId, SchemaUtils.USER_ENTITY);
        } catch (Exception e) {
            logger.error("Failed to export user", e);
            return null;
        }
    }

    /**
     * Same pattern as exportAccount, keyed by the user id with the user-account definition.
     */
    @Nullable
    public static String exportUserAccountLink(final long userId) {
        logger.debug("Exporting user_account link for user {}", userId);

        try (Connection connection = SchemaUtils.openConnection(BootConfig.getInstance())) {
            final DBExport dbExport = new DBExport(connection, new NullMessageReceiver());
            return dbExport.exportEntity(userId, SchemaUtils.USER_ACCOUNT_ENTITY);
        } catch (final Exception e) {
            logger.error("Failed to export user_account link for user: {}", userId, e);
            return null;
        }
    }

    /**
     @return Total number of rows exported from this table
     */
    private int invokeTableQuery( //
        final ExportQuery query, //
        final XMLOutputter output //
    ) throws SQLException {
        // rows counts across every part of the query, and tableExported makes sure at most one
        // table element is opened for all parts together.
        int rows = 0;
        boolean tableExported = false;

        // A query may hold several SQL statements; each part runs in turn, and all their rows land
        // in the same table element.
        for (int i = 0; i < query.getCount(); i++) {
            final String sql = query.getQuery()[i];

            // Single-part queries use the plain status keys; multi-part ones add the 1-based part
            // number and the total, e.g. part 2 of 3.
            if (query.getCount() == 1) {
                reportStatus("exporting-table", query.getTableName());
            } else {
                reportStatus("exporting-table-parts", query.getTableName(), String.valueOf(i + 1), String.valueOf(query.getCount()));
            }

            // invoke the actual export request...
            final TableColumnMeta[] columnMeta = getTableMetaData(query.getTableName());

            logger.debug("Exporting data with SQL: {}", sql);

            // Forward-only and read-only, since the rows are read in a single pass.
            try (PreparedStatement stmt = getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                if (query.getParams().length > 0) {
                    DatabaseUtils.fillStatement(stmt, query.getParams(), null);
                }

                // If MySQL then set fetch size to MIN_VALUE (will stream result set from the server)
                if (BootConfig.getInstance().getDatabaseType() == SupportedDatabases.MYSQL) {
                    stmt.setFetchSize(Integer.MIN_VALUE);
                } else {
                    // Other databases fetch 100 rows per round trip, so large tables are not
                    // loaded into memory all at once.
                    stmt.setFetchSize(100);
                }

                // Whole-table queries write the header before executing, so the element appears
                // even for an empty table; other queries wait for the first row, so an empty
                // result writes nothing.
                if (query.isEntireTable() && !tableExported) {
                    exportTableHeader(output, query.getTableName(), query.isEntireTable(), columnMeta);
                    tableExported = true;
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        if (!tableExported) {
                            exportTableHeader(output, query.getTableName(), query.isEntireTable(), columnMeta);
                            tableExported = true;
                        }

                        exportRow(output, rs);
                        output.getWriter().write('\n');

                        rows++;
                        if (rows % EXPORT_PROGRESS_ROWS == 0) {
                            reportStatus("export-row-progress", String.valueOf(rows));
                        }
                    }
                } catch (final Exception e) {
                    // Any failure while reading or writing rows, including I/O from the writer,
                    // becomes a DBToolException that names the table.
                    throw new DBToolException("Error exporting table: " + query.getTableName() + ". Error: " + e.getMessage(), e);
                }
            }

            // The reported total is the running count across parts so far, not the count for this
            // part alone.
            if (query.getCount() == 1) {
                reportStatus("export-row-total", query.getTableName(), String.valueOf(rows));
            } else {
                reportStatus("export-row-total-parts", query.getTableName(), String.valueOf(rows), String.valueOf(i + 1), String.valueOf(query.getCount()));
            }
        }

        if (tableExported) {
            try {
                // even if there are no rows to dump we still need to close the table tag
                output.endTag();
                output.getWriter().write('\n');
            } catch (final Exception e) {
                throw new DBToolException("Error exporting table: " + query.getTableName() + ". Error: " + e.getMessage(), e);
            }
        }

        return rows;
    }

    /**
     * Reads column metadata with a query that returns no rows, so the header can be written even
     * when the real query returns nothing; JDBC numbers columns from 1, hence i + 1.
     */
    private TableColumnMeta[] getTableMetaData(String tableName) throws SQLException {
        final String metadataSQL = getTableExportSQLForMetadata(tableName);
        try (PreparedStatement stmt = getConnection().prepareStatement(metadataSQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
             ResultSet rs = stmt.executeQuery()) {
            final ResultSetMetaData tableMeta = rs.getMetaData();
            final int columnCount = tableMeta.getColumnCount();
            TableColumnMeta[] columnMeta = new TableColumnMeta[columnCount];
            for (int i = 0; i < columnCount; i++) {
                columnMeta[i] = new TableColumnMeta(tableMeta, i + 1);
            }
            return columnMeta;
        }
    }

    /**
     * Writes the table element, left open for the rows, and a closed columns element listing each
     * column's normalised name, Java class name, SQL type id and lower-cased database type. length
     * is added only for columns whose class is String, taken from the display size.
     */
    private void exportTableHeader(final XMLOutputter output, final String tableName, final boolean isEntireTable, final TableColumnMeta[] columnMeta) {
        try {
            output.getWriter().write('\n');
            output.startTag("table");
            output.attribute("name", tableName);
            output.attribute("entire", isEntireTable ? "Y" : "N");

            output.startTag("columns");
            for (final TableColumnMeta meta : columnMeta) {
                output.startTag("column");
                output.attribute("name", ExportFormat.normaliseColumnName(meta.colName));
                output.attribute("class", meta.colClassName);
                if (String.class.getName().equals(meta.colClassName)) {
                    output.attribute("length", String.valueOf(meta.colDisplaySize));
                }
                output.attribute("type-id", String.valueOf(meta.colType));
                output.attribute("db-type", meta.colTypeName.toLowerCase(Locale.ROOT));
                output.endTag();
            }
            output.endTag();
            output.getWriter().write('\n');
        } catch (final Exception e) {
            throw new DBToolException("Error exporting table: " + tableName + ". Error: " + e.getMessage(), e);
        }
    }

    /**
     * Holds the per-column metadata read once per query part, so the header writer needs no live
     * ResultSetMetaData.
     */
    private static class TableColumnMeta {

        final String colClassName;
        final String colName;
        final int colDisplaySize;
        final int colType;
        final String colTypeName;

        private TableColumnMeta(ResultSetMetaData m, int col) throws SQLException {
            colClassName = m.getColumnClassName(col);
            colName = m.getColumnName(col);
            colDisplaySize = m.getColumnDisplaySize(col);
            colType = m.getColumnType(col);
            colTypeName = m.getColumnTypeName(col);
        }
    }

    private String getTableExportSQLForMetadata(final String tableName) {
        // The always-false condition returns an empty result whose metadata still describes every
        // column.
        return "select * from " + tableName + " where 1 = 2";
    }

    /**
     * Writes one v element per column in result-set order. A null becomes an empty v carrying
     * null=Y, while an empty string becomes an empty v without it, so the two stay distinct.
     */
    private void exportRow(XMLOutputter output, ResultSet rs) throws SQLException, IOException {
        ResultSetMetaData meta = rs.getMetaData();
        int cols = meta.getColumnCount();

        output.startTag("row");
        for (int i = 1; i <= cols; i++) {
            output.startTag("v");
            Object objValue = rs.getObject(i);
            if (objValue == null) {
                exportNull(output);
            } else {
                // DATE and TIMESTAMP columns are re-read with getTimestamp and written in
                // ExportFormat's date format; every other type uses the object's String.valueOf
                // form.
                int type = meta.getColumnType(i);
                switch (type) {
                    case Types.DATE:
                    case Types.TIMESTAMP:
                        exportDate(output, rs.getTimestamp(i));
                        break;
                    default:
                        exportValue(output, objValue);
                        break;
                }
            }
            output.endTag(); // v
        }
        output.endTag(); // row
    }

    private void exportValue(final XMLOutputter output, final Object obj) throws IOException {
        if (obj instanceof String) {
            String value = (String) obj;
            // Empty strings write no text; non-empty ones go through sanitiseString first, and
            // checkNotNull throws if that returns null.
            if (!value.isEmpty()) {
                value = StringDataUtils.sanitiseString(value);
                Preconditions.checkNotNull(value);
                output.pcdata(value);
            }
        } else {
            output.pcdata(String.valueOf(obj));
        }
    }

    private void exportDate(XMLOutputter output, Date date) throws IOException {
        output.pcdata(ExportFormat.formatDataDate(date));
    }

    private void exportNull(XMLOutputter output) throws IOException {
        // Set as an attribute on the current v element, which then gets no text.
        output.attribute("null", "Y");
    }

    /**
     * Package-private entry point that exports the configured database to a fixed directory, with
     * status going to a SystemOutMessageReceiver.
     */
    static void main(String args[]) throws Exception {
        final BootConfig config = BootConfig.getInstance();
        final Connection conn = SchemaUtils.openConnection(config);

        DBExport dbie = new DBExport(conn, new SystemOutMessageReceiver());
        dbie.exportDatabaseToDir("C:/temp/");
    }

    /**
     * Logs the message looked up for Locale.US, then sends a second lookup made without an
     * explicit locale to the status receiver; keys gain a DBExport. prefix, so success becomes
     * DBExport.success.
     */
    public void reportStatus(String key, String... args) {
        logger.info(Messages.getString(this.getClass(), Locale.US, "DBExport." + key, args));
        String msg = Messages.getString(this.getClass(), "DBExport." + key, args);
        this._statusReceiver.setMessage(msg);
    }

    /**
     * Every query in this class obtains its connection through this method, which returns the one
     * given at construction.
     */
    public Connection getConnection() {
        return _connection;
    }
}
