/*
 * Prepares the application database in one pass over a single connection opened from the shared
 * server configuration. It optionally drops the schema, creates the tables when none exist, and
 * stops if the sequence or config tables already hold rows. Otherwise it seeds the initial rows
 * and checks the schema version. Progress goes to standard output through message keys prefixed
 * "DBInit.", and details go to the log. A separate entry point creates the internal database by
 * adding ";create=true" to the configured URL, but only after a plain connection attempt has
 * failed.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds only static methods; the private constructor below stops instances being made.
 */
public final class DBInit {

    private static final Logger logger = Logger.getLogger(DBInit.class);

    private DBInit() {
    }

    /**
     * Initialise the database.
     * 
     * @param dropFirst should the database structure be dropped first?
     */
    public static void initialiseDatabase(boolean dropFirst) throws SQLException {
        ServerConfig config = ServerConfig.getInstance();
        Connection conn = null;
        try {
            conn = SchemaUtils.openConnection(config);
            if (dropFirst) {
                reportStatus("drop-tables");
                // Called with the same value 31 that the final version check expects. After the
                // drop, areTablesCreated below should find no tables and so trigger creation.
                SchemaUtils.dropSchema(31, conn, config);
            }

            // areTablesCreated throws when only some of the tables exist, so a partial schema
            // stops the run here rather than being completed.
            if (!areTablesCreated(conn)) {
                reportStatus("create-tables");
                SchemaUtils.createSchema(31, conn, config);
            } else {
                logger.info("Tables have already been created.");
            }

            // make sure that we are empty
            if (isInitialDataLoaded(conn)) {
                // Rows still present after a forced drop mean the drop did not take effect, so the
                // message points at database permissions instead of suggesting -f.
                if (dropFirst) {
                    throw new ApplicationException("The database '" + config.getDatabaseURL()
                            + "' is already loaded with initial data even after forcing deletion."
                            + "\nThe database user '" + config.getDatabaseUsername() + " may not have permission"
                            + " to drop/create tables.  Please fix the DB permissions and try again.");
                } else {
                    throw new ApplicationException("The database '" + config.getDatabaseURL()
                            + "' is already loaded with initial data."
                            + "\nPlease run 'init-db' with the -f option to force deletion"
                            + " of existing data so the database can be re-initialised.");
                }
            }

            reportStatus("init-data");
            loadInitialData(conn, config);

            // Runs only after the seed rows are written. Any version other than 31 aborts with an
            // ApplicationException.
            int databaseVersion = SchemaUtils.getDatabaseSchemaVersion(conn);
            if (databaseVersion != 31) {
                throw new ApplicationException("Database schema is version " + databaseVersion
                        + " but we are expecting version " + 31);
            }
        } finally {
            DbUtils.closeQuietly(conn);
        }
        // Reached only when nothing was thrown above, so the success message comes after the
        // connection is closed.
        reportStatus("success");
        logger.info("Database successfully initialized.");
    }

    /**
     * Creates the internal database. Fails if it can already be connected to.
     */
    public static void createInternalDatabase() {
        ServerConfig config = ServerConfig.getInstance();
        Connection conn = null;
        try {
            // Success here means the database already exists. The ApplicationException thrown next
            // is not an SQLException, so it skips the catch below and goes to the caller.
            conn = SchemaUtils.openConnection(config);
            DbUtils.closeQuietly(conn);
            throw new ApplicationException("Internal database already exists, cannot re-create");
        } catch (SQLException noDb) {
            try {
                // Builds the creation URL by appending to the configured one; for example,
                // ".../pcdb" becomes ".../pcdb;create=true".
                String createDbUrl = config.getDatabaseURL() + ";create=true";
                logger.info("Creating internal database: " + config.getDatabaseURL());
                conn = DatabaseUtils.openConnection(config.getDatabaseDriver(), createDbUrl,
                                                    config.getDatabaseUsername(), config.getDatabasePassword());
                // The connection is opened only so that the database gets created, and the finally
                // block closes it straight away.
                logger.info("Internal database successfully created (or already existed).");
            } catch (SQLException e1) {
                DatabaseUtils.logAllSQLErrors("Error creating internal DB. " + e1.getMessage(), e1);
                throw new ApplicationException("Error creating internal DB. " + e1.getMessage(), e1);
            } finally {
                DbUtils.closeQuietly(conn);
            }
        }

        logger.info("Database successfully initialized.");
    }

    /**
     * Load the initial default data.
     */
    private static void loadInitialData(Connection conn, ServerConfig config) throws SQLException {
        logger.info("Loading initial data");

        // The version written to tbl_config comes from schema.properties, not from the constant 31
        // that initialiseDatabase checks afterwards.
        int schemaVersion = getVersionFromSchemaPropertiesFile(config);

        // Insert into the config table with initial entries
        insertConfigProperty(conn, 1, "system.schema-version", String.valueOf(schemaVersion));

        // Initial install datestamp
        StringBuffer initialStamp = new StringBuffer();
        // Assembled from fixed literals, not from the clock, so every install stores the same
        // value under this key.
        initialStamp.append('t').append("PaperArea").append("c").append('%').append(100);
        insertConfigProperty(conn, 2, "license.install-datestamp", initialStamp.toString());

        // Insert next hi values into sequence tables
        List<String> tablesWithoutSequences = Arrays.asList(SchemaUtils.TABLES_WITHOUT_SEQUENCES);
        // Each name in ALL_TABLES gets one tbl_sequences row unless it appears in
        // TABLES_WITHOUT_SEQUENCES. The match is exact, without the trim and lower-casing that
        // areTablesCreated applies.
        for (int i = 0; i < SchemaUtils.ALL_TABLES.length; i++) {
            String tableName = SchemaUtils.ALL_TABLES[i];

            if (!tablesWithoutSequences.contains(tableName)) {
                insertInitialSequenceValue(conn, tableName);
            }
        }
    }

    /**
     * Reads the schema version from the schema properties file.
     */
    private static int getVersionFromSchemaPropertiesFile(ServerConfig config) {
        Properties schemaProps = new Properties();
        FileInputStream fin = null;
        // schema.properties is read from the base script directory that SchemaUtils resolves from
        // the configuration.
        File schemaPropFile = new File(SchemaUtils.getBaseDatabaseScriptDir(config),
                                       "schema.properties");
        try {
            fin = new FileInputStream(schemaPropFile);
            schemaProps.load(fin);
        } catch (Exception e) {
            throw new ApplicationException("Unable to load the schema properties file: " +
                                                   schemaPropFile.getAbsolutePath(), e);
        } finally {
            IOUtils.closeQuietly(fin);
        }

        // Validate the schema version
        String schemaVersionStr = schemaProps.getProperty("schema-version");
        // isBlank covers both a missing key, which gives null, and a value made only of
        // whitespace.
        if (StringUtils.isBlank(schemaVersionStr)) {
            throw new ApplicationException("Missing 'schema-version' in schema properties file");
        }

        int schemaVersion = 0;
        try {
            // parseInt does not trim, so "31" gives 31, while " 31" or "31a" throws and is wrapped
            // with the raw text.
            schemaVersion = Integer.parseInt(schemaVersionStr);
        } catch (Exception e) {
            throw new ApplicationException("Problem parsing schema version: " + schemaVersionStr, e);
        }
        return schemaVersion;
    }

    /**
     * Inserts the intial sequence value for the given table.
     */
    public static void insertInitialSequenceValue(Connection conn, String table) throws SQLException {
        // sequence_name is bound to the table name exactly as passed, and the next hi value always
        // starts at 1.
        String sql = "insert into tbl_sequences"
                + " (sequence_name, sequence_next_hi_value) "
                + " values (?, 1)";

        QueryRunner runner = new QueryRunner();
        // update returns the affected row count, and any count other than 1 is treated as failure.
        int result = runner.update(conn, sql, table);
        if (result != 1) {
            throw new ApplicationException("Unable to insert initial sequence value for table: " + table);
        }
    }

    /**
     * Add entry into the dynamic config table
     */
    private static void
            insertConfigProperty(Connection conn, int id, String name, String value) throws SQLException {
        String sql = "insert into tbl_config"
                + " (config_id, property_name, property_value, "
                + "created_date, created_by, modified_date, modified_by) "
                + "values(?, ?, ?, ?, '[install]', ?, '[install]')";

        // A single timestamp is used for both created_date and modified_date, so the two match on
        // every install row.
        Timestamp now = new Timestamp(System.currentTimeMillis());

        // The order follows the five placeholders: config_id, property_name, property_value,
        // created_date, modified_date. Both "by" columns are the literal '[install]'.
        Object[] params = new Object[] { id, name, value, now, now };

        QueryRunner runner = new QueryRunner();
        int result = runner.update(conn, sql, params);
        if (result != 1) {
            throw new ApplicationException("Unable setup initial config value: " + name);
        }
    }

    /**
     * Checks if all the necessary tables are created. If some but not all tables have been created
     * an ApplicationException is thrown.
     * 
     * @return true if all the tables have been created/exist, false if none of the tables exist
     */
    private static boolean areTablesCreated(Connection conn) throws SQLException {
        // Track which tables exist and which are missing
        boolean foundExisting = false;
        boolean foundMissing = false;

        List<String> existingTables = SchemaUtils.getExistingTables(conn);
        List<String> missingTables = new ArrayList<String>();

        for (int i = 0; i < SchemaUtils.ALL_TABLES.length; i++) {
            // Names are trimmed and lower-cased before lookup, so a table counts as existing only
            // if getExistingTables reports it in lower case.
            String tableName = SchemaUtils.ALL_TABLES[i].trim().toLowerCase();

            if (existingTables.contains(tableName)) {
                foundExisting = true;
            } else {
                foundMissing = true;
                missingTables.add(tableName);
            }
        }

        // Make sure that either all of the tables exist or none of them exist
        if (foundExisting && foundMissing) {
            throw new ApplicationException("Some tables exist but others are missing. \nExisting tables: "
                    + StringUtils.join(existingTables.iterator(), ", ")
                    + "\nMissing tables: " + StringUtils.join(missingTables.iterator(), ", ")
                    + "\n\nUse the 'force' (-f) option to delete all tables first.");
        }

        // True means every table exists. False means none was found, which also holds when
        // ALL_TABLES is empty.
        return foundExisting;
    }

    /**
     * Report the state of the init process.
     */
    public static void reportStatus(String key, String... args) {
        // For example, reportStatus("success") looks up the message key "DBInit.success" and fills
        // in any args.
        String msg = Messages.getString(DBInit.class, "DBInit." + key, args);
        System.out.println(msg);
    }

    /**
     * @return true if the the db already contains any data.
     */
    private static boolean isInitialDataLoaded(Connection conn) throws SQLException {
        // A row in either table counts as already loaded. tbl_config is counted only when
        // tbl_sequences is empty.
        int count = DatabaseUtils.countRowsInTable(conn, "tbl_sequences");
        if (count > 0) {
            return true;
        }
        count = DatabaseUtils.countRowsInTable(conn, "tbl_config");
        if (count > 0) {
            return true;
        }
        return false;
    }
}
