/*
 * Writes database contents as UTF-8 XML in three forms: a full export zipped with the Liquibase
 * change-log files, an incremental sync zip covering a tick range, or an in-memory XML string
 * holding one entity's rows. Every form goes through invokeTableQuery, which runs one or more SQL
 * parts per table on the shared connection. It writes a table header from column metadata, then
 * one row element per result row via exportRow. The zip forms write to a file ending in
 * .incomplete and rename it only after the zip stream has closed. Full and sync exports switch
 * auto-commit off while they run and restore the original setting in a finally block, and
 * reportStatus sends progress and errors to both the logger and the MessageReceiver.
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
import java.sql.Timestamp;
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
  public static final String EXPORT_FILE_PREFIX = "export-";
  public static final String EXPORT_FILE_SUFFIX = ".zip";
  private static final Logger logger = LoggerFactory.getLogger(DBExport.class);
  /**
   * Row interval for progress messages: a 25000-row table reports at 10000 and 20000, then reports
   * its total.
   */
  private static final int EXPORT_PROGRESS_ROWS = 10000;
  /**
   * The time part uses hyphens, so the generated file name contains no colons; FastDateFormat is
   * thread-safe, which lets this one static instance serve every caller.
   */
  private static final FastDateFormat FILE_TIME_STAMP = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");
  /**
   * Every export method on this instance shares this one connection; full and sync exports change
   * its auto-commit setting only while they run, and the static entity helpers pass in a
   * connection that they open and close themselves.
   */
  private final Connection _connection;
  private final MessageReceiver _statusReceiver;

  public DBExport(final Connection conn, final MessageReceiver statusReceiver) {
    _connection = conn;
    _statusReceiver = statusReceiver;
  }

  /**
   * Creates the directory when it is absent, writes a timestamp-named zip inside it and returns
   * the zip's absolute path; for example, a relative dir 'backups' yields
   * 'backups/export-<timestamp>.zip' resolved against the working directory.
   */
  public String exportDatabaseToDir(String exportDir) throws IOException, SQLException {
    final File dirFile = new File(exportDir);
    if (!dirFile.exists() || !dirFile.isDirectory()) {
      createDirectory(dirFile);
    }
    final File exportFile = new File(exportDir, createExportFilename());
    final String exportFileName = exportFile.getAbsolutePath();
    exportDatabaseToZip(exportFileName);
    return exportFileName;
  }

  String createExportFilename() {
    return EXPORT_FILE_PREFIX + FILE_TIME_STAMP.format(new Date()) + EXPORT_FILE_SUFFIX;
  }

  /**
   * A failure here is only logged, not thrown; callers go on to open the export file, and that
   * open raises its own error.
   */
  private static void createDirectory(final File dirFile) {
    if (!dirFile.mkdirs()) {
      logger.error("Failed to create directory: {}", dirFile);
    }
  }

  public void exportDatabaseToZip(String zipFileName) throws IOException, SQLException {
    final File zipFile = new File(zipFileName);
    // The canonical path is used so the status messages and the .incomplete sibling all carry the
    // resolved name.
    zipFileName = zipFile.getCanonicalPath();
    // Data goes to this temporary name so a half-written export never carries the final name; the
    // rename after the stream closes makes the final file appear.
    final File zipFileTemp = new File(zipFileName + ".incomplete");
    reportStatus("creating-export-file", zipFileName);

    final File parentDir = new File(zipFileName).getParentFile();
    if (!parentDir.exists()) {
      createDirectory(parentDir);
    }
    // The zip holds db-data.xml first, then the change-log directory; each putNextEntry closes the
    // previous entry, so the XML must be fully written before the scripts are added.
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileTemp))) {
      zos.putNextEntry(new ZipEntry("db-data.xml"));
      exportDatabase(zos);
      exportLiquibaseScripts(zos);
    }
    if (!zipFileTemp.renameTo(zipFile)) {
      logger.error("Failed to rename: {} to {}", zipFileTemp, zipFile);
    }
    logger.debug("Database exported to: {}. Size: {} bytes", zipFileName, zipFile.length());
    reportStatus("export-success", zipFileName);
  }

  /**
   * Takes the folder that holds the change-log list file and copies its yaml, yml, xml, sql and
   * json files into the zip under that folder's own name.
   */
  void exportLiquibaseScripts(final ZipOutputStream zos) throws IOException {
    logger.debug("Adding Liquibase scripts to the zip...");
    File changeLogDir = getLiquibaseSchema().getChangeLogList().getParentFile();
    addDirToZip(zos, changeLogDir, ".yaml", ".yml", ".xml", ".sql", ".json");
  }

  /**
   * Adds a directory entry 'name/' and then one entry for each matching file directly inside it;
   * subdirectories are not walked, and a directory that does not exist is logged and skipped
   * without failing the export.
   */
  private static void addDirToZip(final ZipOutputStream zos, final File dir, final String... fileExtensions)
    throws IOException {
    if (dir.isDirectory() && dir.exists()) {
      final String entryDir = dir.getName() + "/";
      zos.putNextEntry(new ZipEntry(entryDir));
      for (File changeLogFile : listFiles(dir, fileExtensions)) {
        // Each file is streamed into its own entry, which the next putNextEntry call closes.
        zos.putNextEntry(new ZipEntry(entryDir + changeLogFile.getName()));
        try (FileInputStream in = new FileInputStream(changeLogFile)) {
          logger.debug("Adding {}", changeLogFile.getName());
          IOUtils.copy(in, zos);
        }
      }
    } else {
      logger.error("Directory '{}' does not exist, not adding to export zip", dir.getAbsolutePath());
    }
  }

  /**
   * Matches on the name suffix, so 'a.sql' passes with '.sql' but 'a.sql.bak' does not.
   * File.listFiles returns null on an I/O error or when the path is not a directory, and here that
   * becomes a DBToolException.
   */
  private static File[] listFiles(final File dir, final String... extensions) {
    final FilenameFilter filter = (d, name) -> StringUtils.endsWithAny(name, extensions);
    return Optional.ofNullable(dir.listFiles(filter))
      .orElseThrow(() -> new DBToolException("Unable to list database scripts in: " + dir.getPath()));
  }

  /**
   * Exports all rows that have changed since fromTicks
   *
   * @return Returns the number of tables that have rows. Does not create a file if 0 rows.
   */
  public synchronized int exportSyncUpdateToZip(@Nullable final ConfigManager configManager, File syncDir, long fromTicks, long toTicks) throws IOException, SQLException {
    long start = System.currentTimeMillis();
    if (!syncDir.exists()) {
      createDirectory(syncDir);
    }
    // The file name is derived from the tick range, so a rerun for the same range replaces the
    // earlier file; this is why both the final and the temporary names are deleted first.
    final String zipName = SchemaUtils.getSyncFileName(fromTicks, toTicks);
    logger.debug("Exporting sync file: {}", zipName);
    final File zipFile = new File(syncDir, zipName);
    // ensure not there already
    FileUtils.deleteQuietly(zipFile);
    final File zipFileTemp = new File(zipFile.getCanonicalPath() + ".incomplete");
    FileUtils.deleteQuietly(zipFileTemp);

    int rows;
    // Auto-commit is off for the export queries; the original value returned here is restored in
    // the finally block even if writing fails.
    boolean origAutoCommit = DatabaseUtils.setAutoCommit(getConnection(), false);
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileTemp))) {

      // First export the linked tables (attribute and link tables)
      zos.putNextEntry(new ZipEntry("db-attr-data.xml"));
      logger.debug("Exporting sync attribute and link tables. schema {}, ticks from {} to {}, (period {} ms)",
        40, fromTicks, toTicks, 1 + toTicks - fromTicks);
      // Link and attribute tables each get a flag array indexed in the same order as their table
      // arrays; a true flag selects a whole-table dump instead of a tick-range query.
      boolean[] syncEntireTableFlags = getSyncEntireTableFlagForLinkTables(configManager, fromTicks);
      boolean[] syncEntireAttributeTableFlags = getSyncEntireTableFlagForAttributeTables(configManager);
      // Link tables are queried without propagate and attribute tables with it, and both go into
      // the single db-attr-data.xml entry.
      HashMap<String, Integer> counts = exportSyncUpdate(zos, SchemaUtils.SYNCED_LINK_TABLES, syncEntireTableFlags,
        SchemaUtils.ATTRIBUTE_TABLES, syncEntireAttributeTableFlags, fromTicks, toTicks);

      // now export the core entity tables
      zos.putNextEntry(new ZipEntry("db-entity-data.xml"));
      logger.debug("Exporting sync entity tables. schema {}, ticks from {} to now", 40, fromTicks);
      syncEntireTableFlags = getSyncEntireTableFlagForEntityTables(configManager, fromTicks);
      // Entity tables use toTicks 0 and have no attribute pass; their counts merge into the same
      // map, so a table name that appears in both passes keeps the later count.
      counts.putAll(exportSyncUpdate(zos, SchemaUtils.SYNCED_ENTITY_TABLES, syncEntireTableFlags, null, null, fromTicks, 0));

      // write out the row count file
      zos.putNextEntry(new ZipEntry("db-export-counts.ser"));
      // The map from table name to exported row count is Java-serialized as the last entry.
      try (ObjectOutputStream oos = new ObjectOutputStream(zos)) {
        oos.writeObject(counts);
        oos.flush();
      }

      // The map holds only tables with at least one row, so this is the number of non-empty
      // tables, as the method's javadoc states; for example, 120 rows spread over two tables gives
      // 2.
      rows = counts.size();
    } finally {
      DatabaseUtils.setAutoCommit(getConnection(), origAutoCommit);
    }
    // When no table has rows, the temporary file is deleted and no sync file exists for this
    // range.
    if (rows != 0) {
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
   * With a config manager and a positive fromTicks, a link table is dumped whole when fromTicks is
   * at or before the tick value stored under the config key named in its definition's second
   * column. For example, fromTicks 500 with a stored 700 gives true, and with a stored 400 gives
   * false. Without a config manager every flag stays false, so every link table uses a range
   * query.
   */
  private boolean[] getSyncEntireTableFlagForLinkTables(@Nullable ConfigManager configManager, final long fromTicks) {
    boolean[] syncEntireTableFlags = new boolean[SchemaUtils.SYNCED_LINK_TABLES.length];
    if (configManager != null) {
      for (int i = 0; i < syncEntireTableFlags.length; i++) {
        if (fromTicks > 0) {
          long lastRemoveTicks = configManager.getLong(SchemaUtils.SYNCED_LINK_TABLES[i][1]);
          syncEntireTableFlags[i] = fromTicks <= lastRemoveTicks;
        } else {
          // always do a full table sync when configManager present and fromTicks is not positive
          syncEntireTableFlags[i] = true;
        }
      }
    }
    return syncEntireTableFlags;
  }

  /**
   * Only tbl_group_attribute can be flagged, and only when its stored tick value is positive;
   * fromTicks plays no part here, so while that value stays positive the table is dumped whole on
   * every sync.
   */
  private boolean[] getSyncEntireTableFlagForAttributeTables(@Nullable ConfigManager configManager) {
    boolean[] syncEntireTableFlags = new boolean[SchemaUtils.ATTRIBUTE_TABLES.length];
    if (configManager != null) {
      long groupAttributeEntireTableFlag = configManager.getLong("system.row-remove-ticks.group-attribute");
      if (groupAttributeEntireTableFlag > 0) {
        for (int i = 0; i < SchemaUtils.ATTRIBUTE_TABLES.length; i++) {
          if (SchemaUtils.ATTRIBUTE_TABLES[i][0].equals("tbl_group_attribute")) {
            syncEntireTableFlags[i] = true;
            break;
          }
        }
      }
    }
    return syncEntireTableFlags;
  }

  /**
   * Flags only tbl_group for a whole dump, and only when its stored tick value is strictly greater
   * than fromTicks: a stored 900 with fromTicks 500 gives true, while equal values give false,
   * unlike the link-table check, which uses <=.
   */
  private boolean[] getSyncEntireTableFlagForEntityTables(@Nullable ConfigManager configManager, final long fromTicks) {
    boolean[] syncEntireTableFlags = new boolean[SchemaUtils.SYNCED_ENTITY_TABLES.length];
    if (configManager != null) {
      long groupTableLastDeleteTicks = configManager.getLong("system.row-remove-ticks.group");
      if (groupTableLastDeleteTicks > fromTicks) {
        for (int i = 0; i < SchemaUtils.SYNCED_ENTITY_TABLES.length; i++) {
          if (SchemaUtils.SYNCED_ENTITY_TABLES[i][0].equals("tbl_group")) {
            syncEntireTableFlags[i] = true;
            break;
          }
        }
      }
    }
    return syncEntireTableFlags;
  }

  /**
   * Writes one <sync> document with the tick range as attributes, then one table element for each
   * table that returns rows or is dumped whole; returns table name to row count for the tables
   * that had rows.
   */
  private HashMap<String, Integer> exportSyncUpdate(final OutputStream outputStream, @Nullable String[][] syncTables,
                                                    @Nullable boolean[] syncEntire,
                                                    @Nullable String[][] syncTablesWithPropagate,
                                                    @Nullable boolean[] syncEntireWithPropagate, long fromTicks,
                                                    long toTicks)
    throws SQLException, IOException {
    // This fixed value is written as the schema-version attribute and is also passed to every
    // query builder.
    int schemaVersion = 40;
    HashMap<String, Integer> counts = Maps.newHashMap();
    XMLOutputter output = createXmlOutputter(outputStream);
    output.declaration();
    output.getWriter().write('\n');
    output.startTag("sync");
    output.attribute("schema-version", String.valueOf(schemaVersion));
    output.attribute("from", String.valueOf(fromTicks));
    output.attribute("to", String.valueOf(toTicks));

    if (syncTables != null) {
      int ix = 0;
      for (String[] table : syncTables) {
        ExportQuery query;
        // ix advances only when a flag array is given, because && skips the increment otherwise;
        // the array needs one entry for each table, in table order.
        if (syncEntire != null && syncEntire[ix++]) {
          query = ExportQuery.selectWholeTable(table[0], schemaVersion, false);
        } else {
          query = ExportQuery.selectSyncUpdate(table[0], schemaVersion, fromTicks, toTicks, false);
        }
        int rows = invokeTableQuery(query, output);
        if (rows > 0) {
          counts.put(table[0], rows);
        }
      }
    }

    if (syncTablesWithPropagate != null) {
      int ix = 0;
      for (String[] table : syncTablesWithPropagate) {
        ExportQuery query;
        if (syncEntireWithPropagate != null && syncEntireWithPropagate[ix++]) {
          // Only this second list is queried with the propagate argument set to true.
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
   * Runs the full table export with auto-commit off; success is reported only if every table was
   * written, and the connection's original auto-commit setting is restored whatever happens.
   */
  public void exportDatabase(final OutputStream outputStream) throws SQLException, IOException {
    logger.info("Starting database export");
    final boolean origAutoCommit = DatabaseUtils.setAutoCommit(getConnection(), false);
    try {
      exportDatabaseTables(outputStream);
      reportStatus("success");
      logger.info("Completed database export");
    } finally {
      DatabaseUtils.setAutoCommit(getConnection(), origAutoCommit);
    }
  }

  /**
   * Writes a <data> root whose attributes describe the application, schema and database versions,
   * then every schema table in the schema's own order, then any other tables found in the
   * database.
   */
  private void exportDatabaseTables(final OutputStream outputStream) throws SQLException, IOException {
    List<String> existingTables = getExistingTables();
    DatabaseMetaData meta = getConnection().getMetaData();

    XMLOutputter output = createXmlOutputter(outputStream);
    output.declaration();
    output.getWriter().write('\n');
    output.startTag("data");

    reportStatus("getting-database-info");
    // Every attribute of <data> is written here, before any table element, because an attribute
    // can only follow its start tag.
    exportAppVersion(output);
    int schemaVersion = exportSchemaVersion(output);

    output.attribute("export-time", ExportFormat.formatDataDate(new Date()));
    output.attribute("db-product-name", meta.getDatabaseProductName());
    output.attribute("db-product-version", meta.getDatabaseProductVersion());

    // Schema order decides export order; each table found is removed from both lists, so
    // existingTables ends up holding only tables the schema does not define. This relies on the
    // returned list supporting Iterator.remove.
    final List<String> preferredOrder = getAllSchemaTables();
    Iterator<String> iter = preferredOrder.iterator();
    while (iter.hasNext()) {
      String tableName = iter.next();
      if (existingTables.contains(tableName)) {
        if (!isExportTable(tableName)) {
          logger.debug("Skipping export for table '{}' requested...", tableName);
        } else {
          exportTable(tableName, schemaVersion, output);
        }
        iter.remove();
        existingTables.remove(tableName);
      } else {
        // A schema table that is absent from the database is reported and not exported, and the
        // export goes on.
        logger.warn("Database is missing the table: {}", tableName);
        reportStatus("error-table-missing", tableName);
      }
    }
    // Export the remaining tables that are not part of the schema
    for (String tableName : existingTables) {
      // A failure on an unmanaged table rolls back the connection and moves on to the next table
      // instead of ending the export.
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
   * Package-private hook that here exports every table; a subclass in this package can return
   * false to skip a table, which is still removed from the unmanaged list.
   */
  boolean isExportTable(String tableName) {
    return true;
  }

  private void exportTable(final String tableName, final int schemaVersion, final XMLOutputter output) throws SQLException {
    final ExportQuery query = createExportTableQuery(tableName, schemaVersion);
    logger.debug("Export table '{}' with: {}", tableName, query);
    debugLogMemStats();
    invokeTableQuery(query, output);
  }

  /**
   * Hook that builds the query for a full-export table; by default it selects the whole table
   * without propagate.
   */
  ExportQuery createExportTableQuery(final String tableName, final int schemaVersion) {
    return ExportQuery.selectWholeTable(tableName, schemaVersion, false);
  }

  private List<String> getExistingTables() throws SQLException {
    return SchemaUtils.getExistingTables(getConnection(), getLiquibaseSchema());
  }

  private List<String> getAllSchemaTables() {
    return SchemaUtils.allTables(getLiquibaseSchema());
  }

  /**
   * Built from the boot configuration on each call, so the schema table list, the existing-table
   * lookup and the change-log directory all come from the same configuration.
   */
  LiquibaseSchema getLiquibaseSchema() {
    return LiquibaseSchema.configure(BootConfig.getInstance());
  }

  /**
   * The writer and the declared XML encoding are both UTF-8, and exportEntity decodes its buffer
   * with the same charset.
   */
  private static XMLOutputter createXmlOutputter(final OutputStream outputStream) throws UnsupportedEncodingException {
    final OutputStreamWriter writer = new OutputStreamWriter(outputStream, Charsets.UTF_8);
    return new XMLOutputter(writer, Charsets.UTF_8.name());
  }

  /**
   * On any failure this returns -1, writes no schema-version attribute and reports the error; the
   * export still goes on, and its queries are built with -1.
   */
  private int exportSchemaVersion(final XMLOutputter output) {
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
   * Errors reading application info are reported but not thrown, so some or all of the version
   * attributes can be absent.
   */
  private void exportAppVersion(final XMLOutputter output) {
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
   * Values are logged in megabytes as doubles; for example, 268435456 bytes logs as 256.0.
   */
  private void debugLogMemStats() {
    if (logger.isDebugEnabled()) {
      Runtime r = Runtime.getRuntime();
      logger.debug("FreeMemMB: {} TotalMemMB: {} MaxMemMB: {}",
        r.freeMemory() / 1024.0 / 1024.0, r.totalMemory() / 1024.0 / 1024.0, r.maxMemory() / 1024.0 / 1024.0);
    }
  }

  /**
   * Builds an <entity> XML string from the rows in each listed table whose column, named in the
   * definition's second entry, equals entityId. A table with no match only logs, while any
   * exception makes the result null.
   */
  @Nullable
  public String exportEntity(long entityId, String[][] entityTableDefinition) {
    long start = System.currentTimeMillis();
    int schemaVersion = 40;
    // This is only the starting capacity; ByteArrayOutputStream grows past 2048 bytes as needed.
    final int byteArraySize = 2 * 1024;
    String result = null;
    try {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream(byteArraySize);
      XMLOutputter output = createXmlOutputter(bos);
      output.declaration();
      output.getWriter().write('\n');
      output.startTag("entity");
      output.attribute("schema-version", String.valueOf(schemaVersion));
      for (String[] tableDefn : entityTableDefinition) {
        final String tableName = tableDefn[0];
        // Attribute tables, matched by name against the attribute-table list, are queried with
        // propagate.
        ExportQuery query = ExportQuery.selectMatchingRows(tableName, schemaVersion, tableDefn[1], entityId,
          DBExport.supportsPropagate(tableName));
        if (invokeTableQuery(query, output) == 0) {
          logger.debug("No rows exported for table {} - no entity found matching id {}", tableName, entityId);
        }
      }
      output.endTag();
      output.endDocument();
      // Decoded with UTF-8 to match the writer created in createXmlOutputter.
      result = bos.toString(Charsets.UTF_8);
    } catch (Exception e) {
      logger.error("exportEntity failed with {}", e.getMessage(), e);
    }
    long durationMillis = System.currentTimeMillis() - start;
    logger.debug("Database export entity took {} ms", durationMillis);
    return result;
  }

  private static boolean supportsPropagate(final String tableName) {
    return Arrays.stream(SchemaUtils.ATTRIBUTE_TABLES).anyMatch(tableDefn -> tableName.equals(tableDefn[0]));
  }

  /**
   * Opens a connection from the boot configuration just for this call and closes it afterwards;
   * any failure, including failing to open the connection, is logged and gives null.
   */
  @Nullable
  public static String exportAccount(long accountId) {
    logger.debug("Exporting accounts {}", accountId);
    try (Connection connection = SchemaUtils.openConnection(BootConfig.getInstance()))
    {
      DBExport dbExport = new DBExport(connection, new NullMessageReceiver());
      return dbExport.exportEntity(accountId, SchemaUtils.ACCOUNT_ENTITY);
    } catch (Exception e) {
      logger.error("Failed to export account", e);
    }
    return null;
  }

  @Nullable
  public static String exportPrinter(long printerId) {
    logger.debug("Export printer id: {}", printerId);
    try (Connection connection = SchemaUtils.openConnection(BootConfig.getInstance())) {
      DBExport dbExport = new DBExport(connection, new NullMessageReceiver());
      return dbExport.exportEntity(printerId, SchemaUtils.PRINTER_ENTITY);
    } catch (Exception e) {
      logger.error("exportPrinter failed with {}", e.getMessage(), e);
    }
    return null;
  }

  @Nullable
  public static String exportUser(long userId) {
    logger.debug("Exporting user {}", userId);
    try (Connection connection = SchemaUtils.openConnection(BootConfig.getInstance())) {
      DBExport dbExport = new DBExport(connection, new NullMessageReceiver());
      return dbExport.exportEntity(userId, SchemaUtils.USER_ENTITY);
    } catch (Exception e) {
      logger.error("Failed to export user", e);
    }
    return null;
  }

  /**
   * Follows the same pattern as the other helpers; the user id is looked up through the
   * user-account entity definition.
   */
  @Nullable
  public static String exportUserAccountLink(long userId) {
    logger.debug("Exporting user_account link for user {}", userId);
    try (Connection connection = SchemaUtils.openConnection(BootConfig.getInstance())) {
      DBExport dbExport = new DBExport(connection, new NullMessageReceiver());
      return dbExport.exportEntity(userId, SchemaUtils.USER_ACCOUNT_ENTITY);
    } catch (Exception e) {
      logger.error("Failed to export user_account link for user: {}", userId, e);
    }
    return null;
  }

  /**
   * Snapshot of one column's JDBC metadata, taken once per query part so the header can be written
   * before any row is read, or when no row exists.
   */
  private static class TableColumnMeta {
    final String colClassName;
    final String colName;
    final int colDisplaySize;
    final int colType;
    final String colTypeName;

    /**
     * col is the 1-based JDBC column index.
     */
    private TableColumnMeta(final ResultSetMetaData m, int col) throws SQLException {
      colClassName = m.getColumnClassName(col);
      colName = m.getColumnName(col);
      colDisplaySize = m.getColumnDisplaySize(col);
      colType = m.getColumnType(col);
      colTypeName = m.getColumnTypeName(col);
    }
  }

  /**
   * Runs each SQL part of the query in turn, writes them all under one table element and returns
   * the total row count across parts. For a whole-table query the header is written before any row
   * is read, so an empty table still appears; otherwise the header is written at the first row,
   * and a query that returns no rows writes nothing.
   */
  private int invokeTableQuery(final ExportQuery query, final XMLOutputter output) throws SQLException {
    int rows = 0;
    boolean tableExported = false;
    for (int i = 0; i < query.getCount(); i++) {
      String sql = query.getQuery()[i];
      if (query.getCount() == 1) {
        reportStatus("exporting-table", query.getTableName());
      } else {
        reportStatus("exporting-table-parts", query.getTableName(), String.valueOf(i + 1), String.valueOf(query.getCount()));
      }

      // Prequery statements to write table meta data
      final TableColumnMeta[] columnMeta = getTableMetaData(query.getTableName());
      logger.debug("Exporting data with SQL: {}", sql);
      try (PreparedStatement stmt = getConnection().prepareStatement(sql,
        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
        // Parameters are bound only when the query defines some.
        if (query.getParams().length > 0) {
          DatabaseUtils.fillStatement(stmt, query.getParams(), null);
        }
        if (BootConfig.getInstance().getDatabaseType() == SupportedDatabases.MYSQL) {
          // Integer.MIN_VALUE is the MySQL driver's setting for streaming rows one at a time
          // instead of loading the whole result set; other databases fetch 100 rows per round
          // trip.
          stmt.setFetchSize(Integer.MIN_VALUE);
        } else {
          stmt.setFetchSize(100);
        }
        if (query.isEntireTable() && !tableExported) {
          // Always export header if entire table - even if there is no data
          exportTableHeader(output, query.getTableName(), query.isEntireTable(), columnMeta);
          tableExported = true;
        }
        try (final ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            if (!tableExported) {
              exportTableHeader(output, query.getTableName(), query.isEntireTable(), columnMeta);
              tableExported = true;
            }
            exportRow(output, rs);
            output.getWriter().write('\n');
            rows++;
            // rows counts across all parts; for example, with two parts of 6000 rows each, the
            // progress message fires once, at 10000.
            if (rows % EXPORT_PROGRESS_ROWS == 0) {
              reportStatus("export-row-progress", String.valueOf(rows));
            }
          }
        } catch (Exception e) {
          // Any failure while reading rows or writing XML is wrapped in an exception that names
          // the table.
          throw new DBToolException("Error exporting table: " + query.getTableName() + ". Error: " + e.getMessage(), e);
        }
      }
      if (query.getCount() == 1) {
        reportStatus("export-row-total", query.getTableName(), String.valueOf(rows));
      } else {
        reportStatus("export-row-total-parts", query.getTableName(), String.valueOf(rows), String.valueOf(i + 1), String.valueOf(query.getCount()));
      }
    }
    // The table element is closed only if a header opened it, which keeps the XML balanced when no
    // rows came back.
    if (tableExported) {
      try {
        output.endTag();
        output.getWriter().write('\n');
      } catch (Exception e) {
        throw new DBToolException("Error exporting table: " + query.getTableName() + ". Error: " + e.getMessage(), e);
      }
    }
    return rows;
  }

  /**
   * Metadata comes from an empty select on the table name instead of the export SQL, so the header
   * always lists the table's full set of columns; it is read again for each query part.
   */
  private TableColumnMeta[] getTableMetaData(String tableName) throws SQLException {
    String metadataSQL = getTableExportSQLForMetadata(tableName);
    try (PreparedStatement stmt = getConnection().prepareStatement(metadataSQL,
      ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         ResultSet rs = stmt.executeQuery())
    {
      ResultSetMetaData tableMeta = rs.getMetaData();
      int columnCount = tableMeta.getColumnCount();
      final TableColumnMeta[] columnMeta = new TableColumnMeta[columnCount];
      for (int i = 0; i < columnCount; i++) {
        columnMeta[i] = new TableColumnMeta(tableMeta, i + 1);
      }
      return columnMeta;
    }
  }

  /**
   * Opens <table> and leaves it open for the rows. entire is Y or N, and each column gets its
   * normalised name, Java class, JDBC type id and lower-cased database type name; only String
   * columns also get a length.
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
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        output.attribute("db-type", meta.colTypeName.toLowerCase(Locale.ROOT));
        output.endTag();
      }
      output.endTag();
      output.getWriter().write('\n');
    }  catch (Exception e) {
      throw new DBToolException("Error exporting table: " + tableName + ". Error: " + e.getMessage(), e);
    }
  }

  private String getTableExportSQLForMetadata(String tableName) {
    // The always-false condition returns no rows but still provides full column metadata.
    return "select * from " + tableName + " where 1 = 2";
  }

  /**
   * Writes one <row> holding a <v> for each column in result order. Null values get null='Y' and
   * no text, dates and timestamps go through ExportFormat, and everything else is written as text.
   */
  private void exportRow(XMLOutputter output, final ResultSet rs) throws SQLException, IOException {
    ResultSetMetaData meta = rs.getMetaData();
    int cols = meta.getColumnCount();
    output.startTag("row");
    for (int i = 1; i <= cols; i++) {
      output.startTag("v");
      Object objValue = rs.getObject(i);
      if (objValue == null) {
        // The attribute must be set right after startTag, before any text in the element.
        exportNull(output);
      } else {
        int type = meta.getColumnType(i);
        switch (type) {
          case Types.DATE:
          case Types.TIMESTAMP:
            // DATE columns are also read as Timestamp, so both types share one date format.
            Timestamp timestamp = rs.getTimestamp(i);
            exportDate(output, timestamp);
            break;
          default:
            exportValue(output, objValue);
            break;
        }
      }
      output.endTag();
    }
    output.endTag();
  }

  private void exportValue(XMLOutputter output, Object obj) throws IOException {
    if (obj instanceof String) {
      String value = (String) obj;
      // An empty string writes an empty <v> with no null attribute, which keeps it distinct from
      // SQL null.
      if (!value.isEmpty()) {
        value = StringDataUtils.sanitiseString(value);
        // Throws NullPointerException if sanitising yields null, instead of writing the text
        // 'null'.
        Preconditions.checkNotNull(value);
        output.pcdata(value);
      }
    } else {
      // Non-string values use their string form; for example, a Long 42 is written as 42.
      output.pcdata(String.valueOf(obj));
    }
  }

  private void exportDate(XMLOutputter output, final Date date) throws IOException {
    output.pcdata(ExportFormat.formatDataDate(date));
  }

  private void exportNull(XMLOutputter output) throws IOException {
    output.attribute("null", "Y");
  }

  /**
   * Runs a full export into a fixed directory over a connection opened from the boot
   * configuration.
   */
  public static void main(String[] args) throws Exception {
    final BootConfig config = BootConfig.getInstance();
    final Connection conn = SchemaUtils.openConnection(config);
    DBExport dbie = new DBExport(conn, new SystemOutMessageReceiver());
    dbie.exportDatabaseToDir("C:/temp/");
  }

  /**
   * Keys are looked up with a 'DBExport.' prefix, and args fill the message's placeholders; the
   * log always gets the US-locale text, while the receiver gets the text for the default locale.
   */
  public void reportStatus(final String key, final String... args) {
    logger.info(Messages.getString(getClass(), Locale.US, "DBExport." + key, args));
    final String msg = Messages.getString(getClass(), "DBExport." + key, args);
    _statusReceiver.setMessage(msg);
  }

  public Connection getConnection() {
    return _connection;
  }
}
