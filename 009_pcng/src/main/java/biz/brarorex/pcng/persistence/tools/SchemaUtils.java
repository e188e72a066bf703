package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NullMessageReceiver;

import java.io.File;
import java.io.FileFilter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SchemaUtils contains utility methods for creating, dropping and inspecting
 * the database schema.
 */
public final class SchemaUtils {

    private static final Log logger =
            LogFactory.getLog(SchemaUtils.class);

    // latest schema version the software knows about.
    public static final int SCHEMA_VERSION = 31;

    // location of the repository of SQL files.
    private static final String SQL_DIR = "lib/sql";

    // table names
    public static final String ACCOUNT_TABLE = "tbl_account";

    public static final String ACCOUNT_GROUP_TABLE = "tbl_account_group";

    public static final String ACCOUNT_TRANS_TABLE = "tbl_account_transaction";

    public static final String ACCOUNT_ATTR_TABLE = "tbl_account_attribute";

    public static final String APP_LOG_TABLE = "tbl_application_log";

    public static final String CONFIG_TABLE = "tbl_config";

    public static final String GROUP_TABLE = "tbl_group";

    public static final String GROUP_ATTR_TABLE = "tbl_group_attribute";

    public static final String PRINTER_TABLE = "tbl_printer";

    public static final String PRINTER_GROUP_TABLE = "tbl_printer_group";

    public static final String PRINTER_PRINTER_GROUP_TABLE =
            "tbl_printer_printer_group";

    public static final String PRINTER_ATTR_TABLE =
            "tbl_printer_attribute";

    public static final String PRINTER_USAGE_LOG_TABLE =
            "tbl_printer_usage_log";

    public static final String PRINT_HARDWARE_CHECK =
            "tbl_print_hardware_check";

    public static final String REFUND_REQUEST_TABLE = "tbl_refund_request";

    public static final String NET_USAGE_LOG_TABLE = "tbl_net_usage_log";

    public static final String SEQUENCES_TABLE = "tbl_sequences";

    public static final String TOPUP_CARD_TABLE = "tbl_topup_card";

    public static final String USER_TABLE = "tbl_user";

    public static final String USER_ACCOUNT_TABLE = "tbl_user_account";

    public static final String USER_ATTR_TABLE = "tbl_user_attribute";

    public static final String USER_GROUP_TABLE = "tbl_user_group";

    public static final String SCHEDULED_REPORT_TABLE =
            "tbl_scheduled_report";

    public static final String USER_FIELD_HISTORY_TABLE =
        "tbl_user_field_history";

    public static final String WEB_CASHIER_ORDER_TABLE =
            "tbl_web_cashier_order";
    public static final String WEB_CASHIER_ORDER_DETAIL_TABLE =
            "tbl_web_cashier_order_detail";
    public static final String WEB_CASHIER_ITEM_TABLE =
        "tbl_web_cashier_item";

    static final String PROP_INSTALL_DATE = "license.install-datestamp";

    static final String PROP_SCHEMA_VERSION = "system.schema-version";

    /**
     * This is the order in which optimizeInternalDB compresses tables. A table missing from this
     * list is never optimized.
     */
    static final String[] ALL_TABLES = {
        ACCOUNT_TABLE,
        ACCOUNT_ATTR_TABLE,
        GROUP_TABLE,
        GROUP_ATTR_TABLE,
        PRINTER_TABLE,
        PRINTER_ATTR_TABLE,
        USER_TABLE,
        USER_ATTR_TABLE,
        REFUND_REQUEST_TABLE,
        PRINTER_GROUP_TABLE,
        PRINT_HARDWARE_CHECK,
        WEB_CASHIER_ORDER_TABLE,
        WEB_CASHIER_ORDER_DETAIL_TABLE,
        USER_ACCOUNT_TABLE,
        USER_GROUP_TABLE,
        ACCOUNT_GROUP_TABLE,
        PRINTER_PRINTER_GROUP_TABLE,
        USER_FIELD_HISTORY_TABLE,
        PRINTER_USAGE_LOG_TABLE,
        NET_USAGE_LOG_TABLE,
        ACCOUNT_TRANS_TABLE,
        TOPUP_CARD_TABLE,
        APP_LOG_TABLE,
        CONFIG_TABLE,
        SCHEDULED_REPORT_TABLE,
        SEQUENCES_TABLE,
        WEB_CASHIER_ITEM_TABLE
        };

    /**
     * Every entry here also appears in ALL_TABLES.
     */
    static final String[] TABLES_WITHOUT_SEQUENCES = {
        ACCOUNT_ATTR_TABLE,
        GROUP_ATTR_TABLE,
        PRINTER_ATTR_TABLE,
        PRINTER_PRINTER_GROUP_TABLE,
        SEQUENCES_TABLE,
        USER_ATTR_TABLE };

    /**
     * Private to prevent instantiation.
     */
    private SchemaUtils() {
    }

    /**
     * @param conn connection
     * @return list of tables in current schema
     * @throws SQLException on error
     */
    public static List<String> getExistingTables(final Connection conn)
            throws SQLException {
        List<String> tables = new ArrayList<String>();
        DatabaseMetaData metaData = conn.getMetaData();
        // The null catalog and the "%" schema pattern list tables in every visible schema. The
        // TABLE type excludes views and system tables.
        ResultSet rs = metaData.getTables(
                null, "%", "%", new String[] { "TABLE" });

        while (rs.next()) {
            String tableName = rs.getString("TABLE_NAME");
            // Names are trimmed and lower-cased so that upper-case names reported by some
            // databases match the tbl_ prefix and the table constants.
            tableName = tableName.trim().toLowerCase(Locale.US);

            // only include our tables. Avoid system tables. Assuming all our
            // tables start with tbl_
            if (tableName.startsWith("tbl_")) {
                tables.add(tableName);
            }
        }

        DbUtils.closeQuietly(rs);

        return tables;
    }

    /**
     * Opens a connection using the supplied parameters.
     * 
     * @param config server config 
     * @return new connection
     * @throws SQLException on error
     */
    public static Connection openConnection(final ServerConfig config)
            throws SQLException {
        return DatabaseUtils.openConnection(config.getDatabaseDriver(),
                config.getDatabaseURL(), config.getDatabaseUsername(),
                config.getDatabasePassword());
    }

    /**
     * Opens a maintenance schema connection using the supplied parameters.
     * 
     * @param config server config 
     * @return new connection
     * @throws SQLException on error
     */
    public static Connection openMaintenanceConnection(
            final ServerConfig config) throws SQLException {
        // This differs from openConnection only in using the maintenance URL, with the same driver
        // and credentials.
        return DatabaseUtils.openConnection(config.getDatabaseDriver(),
                config.getDatabaseMaintenanceURL(), config.getDatabaseUsername(),
                config.getDatabasePassword());
    }

     /**
     * Attempts to read the schema version from the database's configuration
     * table. If the version is missing/invalid an exception will be thrown.
     * 
     * @param conn
     *            open database connection
     * @return the database schema version
     * @throws SQLException on error
     */
    public static int getDatabaseSchemaVersion(final Connection conn)
            throws SQLException {

        String verString = getConfigProperty(conn, PROP_SCHEMA_VERSION);

        // A missing row gives null, and both null and blank values throw here.
        if (StringUtils.isBlank(verString)) {
            throw new ApplicationException("Missing schema version property");
        }

        try {
            // The text "31" gives 31, but " 31" throws because parseInt does not trim.
            return Integer.parseInt(verString);
        } catch (NumberFormatException e) {
            throw new ApplicationException("Invalid schema version property: "
                    + verString, e);
        }
    }

     /**
     * Writes the schema version to the database's configuration
     * table.
     * 
     * @param conn
     *            open database connection
     * @param schemaVersion
     *            the schema version to write
     * @throws SQLException on error
     */
    public static void setDatabaseSchemaVersion(
            final Connection conn, final int schemaVersion)
            throws SQLException {
        logger.debug("Set schema version to: " + schemaVersion);
        // The version row must already exist, because setConfigProperty only updates.
        setConfigProperty(conn, PROP_SCHEMA_VERSION,
                Integer.toString(schemaVersion));
    }

    /**
     * Read a config property by property name.
     * 
     * @param conn open connection
     * @param propertyName property name
     * @return value of the property or null if not found
     * @throws SQLException on error
     */
    public static String getConfigProperty(
            final Connection conn, final String propertyName)
            throws SQLException {

        String sql = "select property_value from " + CONFIG_TABLE
                + " where property_name = ?";

        QueryRunner runner = new QueryRunner();
        // ScalarHandler returns the first column of the first row, or null when no row matches.
        // The cast assumes the driver returns property_value as a String.
        String value = (String) runner.query(conn, sql, propertyName,
                new ScalarHandler());
        return value;
    }

     /**
     * Set a config property by property name. Throws an ApplicationException
     * if the property doesn't exist.
     * 
     * @param conn open connection
     * @param propertyName property name
     * @param propertyValue property value
     * @throws SQLException on error
     */
    public static void setConfigProperty(
            final Connection conn, final String propertyName,
            final String propertyValue)
            throws SQLException {

        String sql = "update " + CONFIG_TABLE
                + " set property_value = ? where property_name = ?";

        QueryRunner runner = new QueryRunner();
        int updated = runner.update(conn, sql, new String[] {
            propertyValue, propertyName });

        // Zero rows means the property does not exist, because this method never inserts. More
        // than one row means duplicate names. Both cases throw, and in the duplicate case the
        // update has already run on conn.
        if (updated != 1) {
            throw new ApplicationException(
                    "Unable to update config property: " + propertyName
                    + " to: " + propertyValue);
        }
    }

    /**
     * Creates the database schema for the specified version on the database
     * to be attached to by conn.
     * 
     * @param createSchemaVersion schema version to create
     * @param conn connection we should use
     * @param config ServerConfig
     * @throws SQLException on error
     */
    public static void createSchema(final int createSchemaVersion,
            final Connection conn, final ServerConfig config)
            throws SQLException {

        logger.info("Creating tables for database type: "
                + config.getDatabaseType() + " for schema version: "
                + createSchemaVersion);

        // set the Derby page size to 32K.
        if (config.getDatabaseType().equals("Derby")) {
            CallableStatement cs = null;
            try {
                cs = conn.prepareCall(
                    "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)");
                cs.setString(1, "derby.storage.pageSize");
                cs.setString(2, "32768");
                cs.execute();
            } catch (Exception e) {
                logger.error("Failed to set database page size to 32K. "
                        + e.getMessage(), e);
            } finally {
                DbUtils.closeQuietly(cs);
            }
        }

        // Version 31 resolves to <script dir>/create-31.sql.
        File dbScriptFile = new File(getDatabaseScriptDir(config),
            "create-" + createSchemaVersion + ".sql");
        
        DatabaseUtils.runScript(conn, dbScriptFile.getAbsolutePath(), false);
    }
    
    /**
     * This method is intended only for the Internal Database. It compresses
     * each table to optimize the storage of the database.
     * <p> 
     * At present only the Internal Database (Derby) can be optimized.
     * 
     * @param conn Connection to use.
     * @param msgRcvr MessageReceiver for progress listener. OK to pass null.
     */
    public static void optimizeInternalDB(
        final Connection conn, final MessageReceiver msgRcvr) {       

        ServerConfig conf = ServerConfig.getInstance();

        if (!conf.getDatabaseType().equals("Derby")) {
            logger.warn("The application is not configured to run the internal "
                + "database. Cannot perform optimization.");
            return;
        }

        CallableStatement cs = null;

        try {
            // The statement is prepared once and reused for every table. The tables must live in
            // the APP schema, and the non-zero third argument selects Derby's sequential compress
            // mode.
            cs = conn.prepareCall(
                "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', ?, 1)");
        } catch (SQLException se) {
            // A prepare failure aborts the whole run before any progress message is sent.
            throw new ApplicationException(
                "Unable to optimize internal database. " + se.getMessage(), se);
        }

        logger.info("Starting optimization of internal database.");
        reportStatus(msgRcvr, "internal-db-opt-start");

        // The start message above goes to msgRcvr directly, which reportStatus tolerates when it
        // is null. Later calls use the non-null substitute.
        MessageReceiver rcvr = msgRcvr == null
            ? new NullMessageReceiver() : msgRcvr;

        try {            
            // A failure on one table is logged and the loop moves on, so a missing or locked table
            // never stops the rest, and the end message is still reported.
            for (String tableName : ALL_TABLES) {
                try {
                    logger.info("Optimizing internal database table: "
                        + tableName);
                    reportStatus(rcvr, "internal-db-opt-table", tableName);

                    // Derby uses sql identifiers in upper case.
                    cs.setString(1, tableName.toUpperCase(Locale.US));
                    cs.execute();
                    // Each table's compression is committed on its own, so work done on earlier
                    // tables survives a later failure.
                    DatabaseUtils.commitIfAutoCommitDisabled(conn);
                } catch (SQLException se) {
                    logger.error("Error occurred optimizing table: "
                        + tableName + ". " + se.getMessage(), se);
                }
            }
        } finally {
            DbUtils.closeQuietly(cs);
        }

        logger.info("Completed optimization of internal database.");
        reportStatus(rcvr, "internal-db-opt-end");
    }

    /** Uses the message receiver to report a string message. */
    private static void reportStatus(MessageReceiver receiver,
            final String key, final String... args) {
        if (receiver != null) {
            // The key is prefixed with the class name, so "internal-db-opt-table" is looked up as
            // SchemaUtils.internal-db-opt-table and the table name is passed as its argument.
            String msg = Messages.getString(SchemaUtils.class,
                "SchemaUtils." + key, args);
            receiver.setMessage(msg);
        }
    }

    /**
     * Drops the tables for the specified schema version on the database
     * to be attached to by conn.
     * 
     * @param dropSchemaVersion schema version to drop
     * @param conn connection we should use
     * @param config ServerConfig
     * @throws SQLException on error
     */
    public static void dropSchema(final int dropSchemaVersion,
            final Connection conn, final ServerConfig config)
            throws SQLException {

        logger.info("Dropping tables for database type: "
                + config.getDatabaseType() + " for schema version: "
                + dropSchemaVersion);

        File dbScriptFile = new File(getDatabaseScriptDir(config),
            "drop-" + dropSchemaVersion + ".sql");
        DatabaseUtils.runScript(conn, dbScriptFile.getAbsolutePath(), true);
    }

    /**
     * @param config ServerConfig
     * @return set of schema version for which we can create/drop DBs.
     */
    public static Set<Integer> getSchemaVersionsThatCanBeCreatedDropped(
            final ServerConfig config) {

        // The argument is only the initial capacity, so the set starts empty and holds only
        // versions found on disk.
        HashSet<Integer> versions = new HashSet<Integer>(SCHEMA_VERSION);

        File scriptDir = new File(getDatabaseScriptDir(config));
        FileFilter fileFilter = new FileFilter() {
                public boolean accept(final File f) {
                    // The isFile check excludes directories whose names look like scripts.
                    return f.getName().startsWith("create-")
                            && f.getName().endsWith(".sql")
                            && f.isFile();
                }
            };

        File[] createFiles = scriptDir.listFiles(fileFilter);
        if (createFiles == null) {
            createFiles = new File[0];
        }

        for (File f : createFiles) {
            // The name create-31.sql gives "31". A name such as create-x.sql is logged and
            // skipped.
            String versionStr = f.getName().substring("create-".length(),
                    f.getName().length() - ".sql".length());

            try {
                versions.add(Integer.parseInt(versionStr));
            } catch (NumberFormatException nfe) {
                logger.error(
                    "Unexpected version in create script name: " + versionStr
                        + ". Version Str: " + versionStr);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Schema versions we can create DBs for: "
                    + versions.toString());
        }

        return versions;
    }

    /**
     * The full path to the directory where the setup scripts for creating,
     * dropping and updating are located for this database type.
     * 
     * @param config ServerConfig
     * @return database script directory
     */
    public static String getDatabaseScriptDir(final ServerConfig config) {
        // A database type of Derby gives <base>/Derby, so the type string must match the directory
        // name exactly.
        return new File(getBaseDatabaseScriptDir(config),
            config.getDatabaseType()).getAbsolutePath();
    }

    /**
     * This method can be used to return the "root" directory for all database
     * scripts.
     * 
     * @param config ServerConfig
     * @return database script directory (base) of the application.
     */
    public static String getBaseDatabaseScriptDir(final ServerConfig config) {

        // The path is relative to the working directory. When src/sql exists there, it takes
        // precedence over the server home, whatever the config says.
        File devSQLDir = new File("src/sql");
        if (devSQLDir.exists()) {
            String path = devSQLDir.getAbsolutePath();
            logger.debug("Found development SQL directory, using "
                    + "this for DB scripts: " + path);
            return path;
        }

        return new File(config.getServerHome(),
                SQL_DIR).getAbsolutePath();
    }

    /**
     * Escapes a column name that is reserved for the given database type.
     * 
     * @param dbType the db type
     * @param columnName column name
     * @return Escaped column name, or the same column name if the db type is
     *         null.
     */
    public static String escapeColumnName(final String dbType,
            final String columnName) {
        if (dbType == null) {
            return columnName;
        }

        // The match applies to any type containing "Oracle", and to "comment" in any case. The
        // quoted lower-case form is case-sensitive in Oracle, so it only matches a column created
        // under that exact quoted name.
        if (dbType.contains("Oracle")
                && columnName.equalsIgnoreCase("comment")) {
            return "\"comment\"";
        } 
        return columnName;

    }

}
