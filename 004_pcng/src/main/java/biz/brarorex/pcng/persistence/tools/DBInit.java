/*
 * Builds a fresh application database. It can drop the existing tables first, creates the schema
 * when none of the expected tables exist, and refuses to go on if config or sequence rows are
 * already present. It then seeds config properties and one sequence row per table. After loading,
 * it checks that the stored schema version matches the one requested and, from version 40 on,
 * applies the Liquibase update before clearing sync files on a primary server. Progress keys are
 * resolved through Messages, then both logged and printed to standard output. A separate entry
 * point creates the embedded Derby database by connecting with create=true.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.boot.ServerType;
import biz.brarorex.pcng.persistence.tools.liquibase.LiquibaseSchema;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.Messages;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for creating and loading initial data to a fresh database.
 */
public final class DBInit {

  private static final Logger logger = LoggerFactory.getLogger(DBInit.class);
  
  private DBInit() {
    // no-op
  }

  /**
   * @param dropFirst if <code>true</code> the current database contents are dropped and re-initialized
   * @see #initialiseDatabase(int, boolean, boolean)
   */
  public static void initialiseDatabase(final boolean dropFirst) throws SQLException {
    // The public entry uses schema version 40, which also triggers the Liquibase update at the
    // end, and it does not preserve the setup-completed flag.
    initialiseDatabase(40, dropFirst, false);
  }

  /**
   * Creates and loads data into the database.
   *
   * @param dropFirst if <code>true</code> the current database contents are dropped and re-initialized
   */
  static void initialiseDatabase(final int schemaVersion,
          final boolean dropFirst,
          final boolean preserveSetupCompleted) throws SQLException {
    
    BootConfig config = BootConfig.getInstance();
    LiquibaseSchema liquibaseSchema = LiquibaseSchema.configure(config);

    try (Connection conn = SchemaUtils.openConnection(config)) {
      
      // The flag is read before any drop, because dropping and reloading would otherwise lose it.
      // Null means either preservation is off or the property was absent, and in both cases
      // nothing is written back later.
      final String setupCompleted = preserveSetupCompleted ? SchemaUtils.getConfigProperty(conn, "system.setup-completed") : null;

      // Liquibase-managed tables are dropped before the rest of the schema.
      if (dropFirst) {
        reportStatus("drop-tables");
        liquibaseSchema.dropAllTables();
        SchemaUtils.dropSchema(schemaVersion, conn, config);
      }

      // areTablesCreated throws if only some of the expected tables exist, so reaching the else
      // branch means every one of them is present.
      if (!areTablesCreated(conn, liquibaseSchema)) {
        reportStatus("create-tables");
        SchemaUtils.createSchema(schemaVersion, conn, config);
      }
      else {
        reportStatus("tables-already-exist");
      }

      // Any row in tbl_sequences or tbl_config counts as loaded. After a forced drop, such a row
      // means the drop did not take effect, hence the separate message.
      if (isInitialDataLoaded(conn)) {
        if (dropFirst) {
          throw new ApplicationException("The database '" + config.getDatabaseURL() + "' is already loaded with initial data even after forcing deletion.\n" +
                  "The database user '" + config.getDatabaseUsername() + " may not have permission to drop/create tables.  Please fix the DB permissions and try again.");
        }

        throw new ApplicationException("The database '" + config.getDatabaseURL() + "' is already loaded with initial data.\n" +
                "Please run 'init-db' with the -f option to force deletion of existing data so the database can be re-initialised.");
      }

      reportStatus("init-data");
      loadInitialData(conn, schemaVersion, liquibaseSchema);

      // This is written after loadInitialData so that it overrides any value loading may have set.
      if (setupCompleted != null) {
        // If we are preserving the setup-completed status from the database overwrite
        // the database property
        SchemaUtils.insertOrUpdateConfigProperty(conn, schemaVersion, "system.setup-completed", setupCompleted);
      }

      // Reads back the version that loadInitialData stored, to confirm initialisation reached the
      // requested version.
      int databaseVersion = SchemaUtils.getDatabaseSchemaVersion(conn);
      
      if (databaseVersion != schemaVersion) {
        throw new ApplicationException("Database schema is version " + databaseVersion + " but we are expecting version " + schemaVersion);
      }
      
      logger.debug("Database type '{}' with schema {} initialised", config.getDatabaseType(), schemaVersion);

      // Liquibase changes apply on top of the base schema only from version 40. The connection is
      // still open here because this runs inside the try-with-resources.
      if (schemaVersion >= 40) {
        logger.info("Initialise Liquibase schema...");
        liquibaseSchema.update();
      }
    }

    // Runs after the connection is closed; a failure there is only logged.
    cleanupSyncFiles();
    reportStatus("success");

    logger.info("Database successfully initialized.");
  }

  /**
   * Create internal database (Derby).
   */
  public static void createInternalDatabase() {
    BootConfig config = BootConfig.getInstance();
    Connection conn = null;

    // A first connection attempt decides whether creation is needed. If it succeeds and the
    // configured type is Derby, the database is taken to exist, and the ApplicationException
    // propagates because the SQLException catch below does not handle it.
    try {
      conn = SchemaUtils.openConnection(config);

      if (config.getDatabaseType() == SupportedDatabases.DERBY) {
        throw new ApplicationException("Internal database already exists, cannot re-create");
      }
    } catch (SQLException ex) {
      // Don't know what to do at this point except to try and create the DB
    } finally {
      DbUtils.closeQuietly(conn);    
    }

    try {
      // Derby's create=true URL attribute makes the driver create the database on connect if it is
      // missing. For other database types no connection is opened here.
      String createDbUrl = config.getDatabaseURL() + ";create=true";

      logger.info("Creating internal database: {}", config.getDatabaseURL());

      if (config.getDatabaseType() == SupportedDatabases.DERBY) {          
        conn = DatabaseUtils.openConnection(config.getDatabaseDriver(),
                createDbUrl,
                config.getDatabaseUsername(),
                config.getDatabasePassword());
      }

      logger.info("Internal database successfully created (or already existed).");
    } catch (SQLException e) {
      DatabaseUtils.logAllSQLErrors("Error creating internal DB. " + e.getMessage(), e);
      throw new ApplicationException("Error creating internal DB. " + e.getMessage(), e);
    } finally {
      DbUtils.closeQuietly(conn);
    }

    logger.info("Database successfully created.");
  }

  /**
   * Expects tbl_config and tbl_sequences to be empty, which initialiseDatabase checks beforehand.
   */
  private static void loadInitialData(Connection conn, final int schemaVersion, LiquibaseSchema liquibaseSchema) throws SQLException {
    
    logger.info("Loading initial data");
    
    SchemaUtils.insertOrUpdateConfigProperty(conn, schemaVersion, "system.schema-version", String.valueOf(schemaVersion));

    SchemaUtils.insertOrUpdateConfigProperty(conn, schemaVersion, "license.install-datestamp", "tPaperAreac%100");

    // The returned list is filtered in place: names in TABLES_WITHOUT_SEQUENCES are removed and
    // only names in allTables are kept. For example, with existing tables a, b and c, where b has
    // no sequence and c is not in allTables, only a gets a sequence row.
    final List<String> tablesWithSequences = SchemaUtils.getExistingTables(conn, liquibaseSchema);

    // Remove tables that do not have a sequence
    tablesWithSequences.removeAll(Arrays.asList(SchemaUtils.TABLES_WITHOUT_SEQUENCES));
    // Only insert sequences for tables in the all tables list
    tablesWithSequences.retainAll(SchemaUtils.allTables(liquibaseSchema));

    // Insert sequence values
    for (String tableName : tablesWithSequences) {
      insertInitialSequenceValue(conn, tableName);
    }

    logger.info("Initial data loaded");
  }

  private static void insertInitialSequenceValue(Connection conn, final String table) throws SQLException {
    // Each row uses the table name as the sequence name and starts its next-hi value at 1000. A
    // duplicate name makes the insert fail with an SQLException.
    final String sql = "insert into tbl_sequences (sequence_name, sequence_next_hi_value)  values (?, 1000)";

    QueryRunner runner = new QueryRunner();
    int result = runner.update(conn, sql, table);

    if (result != 1) {
      throw new ApplicationException("Unable to insert initial sequence value for table: " + table);
    }
  }

  /**
   * Returns true when every table in SchemaUtils.ALL_TABLES exists, false when none do, and throws
   * when some exist and others are missing. Names are trimmed and lower-cased before lookup, so
   * matching relies on getExistingTables returning lower-case names. If ALL_TABLES is empty, both
   * flags stay false and the result is false.
   */
  private static boolean areTablesCreated(Connection conn, LiquibaseSchema liquibaseSchema) throws SQLException {
    boolean foundExisting = false, foundMissing = false;

    List<String> existingTables = SchemaUtils.getExistingTables(conn, liquibaseSchema);
    List<String> missingTables = new ArrayList<String>();
    List<String> allTables = new ArrayList<String>(Arrays.asList(SchemaUtils.ALL_TABLES));

    for (String allTable : allTables) {
      String tableName = allTable.trim().toLowerCase();

      if (existingTables.contains(tableName)) {
        foundExisting = true;
      } else {
        foundMissing = true;
        missingTables.add(tableName);
      }
    }

    logger.info("Existing tables: {}", StringUtils.join(existingTables, ", "));
    logger.info("Missing tables: {}", StringUtils.join(missingTables, ", "));

    if (foundExisting && foundMissing) {
      throw new ApplicationException("Some tables exist but others are missing." +
              " \nExisting tables: " + StringUtils.join(existingTables.iterator(), ", ") +
              "\nMissing tables: " + StringUtils.join(missingTables.iterator(), ", ") +
              "\n\nUse the 'force' (-f) option to delete all tables first.");
    }

    return foundExisting;
  }

  /**
   * The message is logged in US English so the logs stay consistent, while the printed copy uses
   * the default locale for the operator.
   */
  private static void reportStatus(String key, String... args) {
    logger.info(Messages.getString(DBInit.class, Locale.US, "DBInit." + key, args));
    System.out.println(Messages.getString(DBInit.class, "DBInit." + key, args));
  }

  private static boolean isInitialDataLoaded(Connection conn) throws SQLException {
    logger.info("Checking if initial data is loaded.");

    int count = DatabaseUtils.countRowsInTable(conn, "tbl_sequences");
    if (count > 0) {
      return true;
    } else {
      count = DatabaseUtils.countRowsInTable(conn, "tbl_config");
      return count > 0;
    }
  }

  /**
   * Only a primary server clears sync data. The directory itself is kept and only its contents are
   * removed. An I/O failure is logged at debug level and does not stop the caller.
   */
  static void cleanupSyncFiles() {
    // remove sync files
    BootConfig conf = BootConfig.getInstance();
    if (conf.getServerType() == ServerType.PRIMARY) {
      File syncPath = new File(conf.getSyncDataPath());
      if (syncPath.exists()) {
        logger.debug("Cleaning up sync files");
        try {
          FileUtils.cleanDirectory(syncPath);
        }
        catch (IOException e) {
          logger.debug("cleanupSyncFiles failed to clean directory {}.", syncPath.getAbsolutePath(), e);
        }
      }
    }
  }

}
