package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.persistence.tools.liquibase.LiquibaseSchema;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NullMessageReceiver;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.NonPropagate;
import com.papercut.server.lang.service.ConfigManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SchemaUtils {
    private static final Logger logger = LoggerFactory.getLogger(SchemaUtils.class);

    /**
     * The schema version that this server uses. Used in setting the schema version config property after a schema upgrade.
     */
    public static final int SCHEMA_VERSION = 40;
    /**
     * Resolved against the server home when no development src/sql directory exists.
     */
    private static final String SQL_DIR = "lib/sql";

    /**
     * Table name prefix
     */
    public static final String TABLE_NAME_PREFIX = "TBL_";

    // Tables
    public static final String ACCOUNT_TABLE = "tbl_account";
    public static final String ACCOUNT_GROUP_TABLE = "tbl_account_group";
    public static final String ACCOUNT_TRANS_TABLE = "tbl_account_transaction";
    public static final String ACCOUNT_ATTR_TABLE = "tbl_account_attribute";
    public static final String APP_LOG_TABLE = "tbl_application_log";
    public static final String CONFIG_TABLE = "tbl_config";
    public static final String GROUP_TABLE = "tbl_group";
    public static final String GROUP_ATTR_TABLE = "tbl_group_attribute";
    public static final String JOB_LOG_JOURNAL_TABLE = "tbl_job_log_journal";
    public static final String PRINTER_TABLE = "tbl_printer";
    public static final String PRINTER_GROUP_TABLE = "tbl_printer_group";
    public static final String PRINTER_PRINTER_GROUP_TABLE = "tbl_printer_printer_group";
    public static final String PRINTER_ATTR_TABLE = "tbl_printer_attribute";
    @SuppressWarnings({ "WeakerAccess", "unused" })
    public static final String PRINTER_USAGE_LOG_TABLE = "tbl_printer_usage_log";
    public static final String PRINT_HARDWARE_CHECK = "tbl_print_hardware_check";
    public static final String REFUND_REQUEST_TABLE = "tbl_refund_request";
    public static final String NOTIFICATION_SETTINGS = "tbl_notification_settings";
    public static final String NOTIFICATION_SUBSCRIBER = "tbl_notification_subscriber";
    public static final String NOTIFICATION_SUBSCRIPTION = "tbl_notification_subscription";
    public static final String SEQUENCES_TABLE = "tbl_sequences";
    public static final String SERVER_TABLE = "tbl_server";
    @SuppressWarnings({ "WeakerAccess", "unused" })
    public static final String TOPUP_CARD_TABLE = "tbl_topup_card";
    public static final String USER_TABLE = "tbl_user";
    public static final String USER_ACCOUNT_TABLE = "tbl_user_account";
    public static final String USER_EMAIL_ADDRESS_TABLE = "tbl_user_email_address";
    public static final String USER_ATTR_TABLE = "tbl_user_attribute";
    public static final String USER_GROUP_TABLE = "tbl_user_group";
    public static final String SCHEDULED_REPORT_TABLE = "tbl_scheduled_report";
    public static final String USER_FIELD_HISTORY_TABLE = "tbl_user_field_history";
    public static final String WEB_CASHIER_ORDER_TABLE = "tbl_web_cashier_order";
    public static final String WEB_CASHIER_ORDER_DETAIL_TABLE = "tbl_web_cashier_order_detail";
    public static final String WEB_CASHIER_ITEM_TABLE = "tbl_web_cashier_item";
    public static final String SCAN_ACTION_TABLE = "tbl_scan_action";
    public static final String SCAN_ACTION_ATTR_TABLE = "tbl_scan_action_attribute";
    public static final String SCAN_ACTION_USER_TABLE = "tbl_scan_action_user";
    public static final String SCAN_ACTION_GROUP_TABLE = "tbl_scan_action_group";
    @SuppressWarnings("unused")
    public static final String AUDIT_LOG_TABLE = "tbl_audit_log";
    private static final String APP_PROPERTY_TABLE = "tbl_application_property";

    // config properties
    @SuppressWarnings("WeakerAccess")
    static final String PROP_INSTALL_DATE = "license.install-datestamp";
    static final String PROP_SCHEMA_VERSION = "system.schema-version";
    static final String PROP_DB_UPGRADE_IN_PROGRESS = "system.db-upgrade-in-progress";
    static final String PROP_SETUP_COMPLETED = "system.setup-completed";
    static final String PROP_SITE_SYNC_TICKS = "system.site.database-sync-ticks";

    /**
     * Entries are lower case. This array seeds allTables and is its fallback when the changelog
     * cannot be read.
     */
    static final String[] ALL_TABLES = new String[] {
            ACCOUNT_TABLE,
            ACCOUNT_ATTR_TABLE,
            GROUP_TABLE,
            GROUP_ATTR_TABLE,
            SERVER_TABLE,
            PRINTER_TABLE,
            PRINTER_ATTR_TABLE,
            USER_TABLE,
            USER_ATTR_TABLE,
            REFUND_REQUEST_TABLE,
            PRINTER_GROUP_TABLE,
            PRINT_HARDWARE_CHECK,
            WEB_CASHIER_ORDER_TABLE,
            WEB_CASHIER_ORDER_DETAIL_TABLE,
            SCAN_ACTION_TABLE,
            SCAN_ACTION_ATTR_TABLE,
            NOTIFICATION_SETTINGS,
            NOTIFICATION_SUBSCRIPTION,
            NOTIFICATION_SUBSCRIBER,
            USER_ACCOUNT_TABLE,
            USER_GROUP_TABLE,
            ACCOUNT_GROUP_TABLE,
            PRINTER_PRINTER_GROUP_TABLE,
            USER_FIELD_HISTORY_TABLE,
            SCAN_ACTION_USER_TABLE,
            SCAN_ACTION_GROUP_TABLE,
            PRINTER_USAGE_LOG_TABLE,
            ACCOUNT_TRANS_TABLE,
            TOPUP_CARD_TABLE,
            JOB_LOG_JOURNAL_TABLE,
            AUDIT_LOG_TABLE,
            APP_LOG_TABLE,
            CONFIG_TABLE,
            SCHEDULED_REPORT_TABLE,
            SEQUENCES_TABLE,
            WEB_CASHIER_ITEM_TABLE,
            USER_EMAIL_ADDRESS_TABLE,
            APP_PROPERTY_TABLE
    };

    /**
     * Return a list of the known tables plus all tables created by the liquibase changelog.
     * <p>
     * If there is an exception querying the tables, then return a list of the known tables only.
     *
     * @param liquibaseSchema the liquibase schema
     */
    static List<String> allTables(final LiquibaseSchema liquibaseSchema) {
        logger.debug("Locating all schema tables...");
        try {
            final String changeLogPath = liquibaseSchema.getChangeLogList().getPath();
            // The collector starts from a copy of ALL_TABLES, so the known tables come first,
            // followed by the changelog tables lower-cased. On any failure only the known tables
            // are returned.
            return liquibaseSchema
                    .findTablesCreatedByChangeLog(changeLogPath)
                    .stream()
                    .peek((tableName) -> logger.debug("Found table: {}", tableName))
                    .map(String::toLowerCase)
                    .collect(Collectors.toCollection(() -> Lists.newArrayList(ALL_TABLES)));
        } catch (final Exception ex) {
            logger.error("Failed to query tables in Liquibase changelog scripts", ex);
            return Lists.newArrayList(ALL_TABLES);
        }
    }

    /**
     * Built once when the class loads. Tables created after that are not in this list, so
     * optimizeInternalDB never compresses them.
     */
    private static final List<String> ALL_SCHEMA_TABLES = allTables(LiquibaseSchema.configure(BootConfig.getInstance()));

    /**
     * Tables which do not require a sequence to generate the primary key for a new row.
     */
    static final String[] TABLES_WITHOUT_SEQUENCES = new String[] {
            CONFIG_TABLE,
            ACCOUNT_ATTR_TABLE,
            GROUP_ATTR_TABLE,
            PRINTER_ATTR_TABLE,
            PRINTER_PRINTER_GROUP_TABLE,
            SEQUENCES_TABLE,
            USER_ATTR_TABLE,
            SCAN_ACTION_ATTR_TABLE,
            APP_PROPERTY_TABLE
    };

    /**
     * Log tables
     */
    static final Set<String> LOG_TABLES =
            Collections.unmodifiableSet(Sets.newHashSet(PRINTER_USAGE_LOG_TABLE, ACCOUNT_TRANS_TABLE,
                    JOB_LOG_JOURNAL_TABLE));

    /**
     * The primary keys (top level PK - not PK of sub-tables like account attributes) of all synced entity tables.
     */
    static final String[][] SYNCED_ENTITY_TABLES = new String[][] {
            // @formatter:off
            { ACCOUNT_TABLE, "account_id"},
            { GROUP_TABLE, "group_id"},
            { USER_TABLE, "user_id"},
            { PRINTER_TABLE, "printer_id"},
            { SERVER_TABLE, "server_id"},
            { SCAN_ACTION_TABLE, "scan_action_id"}
            // @formatter:on
    };

    /**
     * Synced entity tables mapped to the tables that reference them.
     */
    static final ImmutableMap<String, List<String>> SYNCED_ENTITY_TABLE_CONSTRAINTS =
            ImmutableMap.<String, List<String>> builder()
                    .put(GROUP_TABLE, Lists.newArrayList(
                                    ACCOUNT_GROUP_TABLE,
                                    USER_GROUP_TABLE,
                                    SCAN_ACTION_GROUP_TABLE,
                                    GROUP_ATTR_TABLE))
                    .build();

    /**
     * These are the linking tables that get synced.
     *
     */
    static final String[][] SYNCED_LINK_TABLES = new String[][] {
            // @formatter:off
            {USER_ACCOUNT_TABLE, "system.link-row-remove-ticks.user-account", "user_account_id"},
            {USER_GROUP_TABLE, "system.link-row-remove-ticks.user-group", "user_group_id"},
            {ACCOUNT_GROUP_TABLE, "system.link-row-remove-ticks.account-group", "account_group_id"},
            {SCAN_ACTION_USER_TABLE, "system.link-row-remove-ticks.scan-action-user", "scan_action_user_id"},
            {SCAN_ACTION_GROUP_TABLE, "system.link-row-remove-ticks.scan-action-group", "scan_action_group_id"}
            // @formatter:on
    };

    /**
     * Column indexes into each SYNCED_LINK_TABLES row. Index 0 is the table name, 1 is the config
     * property holding remove ticks, and 2 is the primary key column.
     */
    static final int IX_LINK_CONFIG = 1;
    static final int IX_LINK_PK = 2;

    static final String ATTRIB_NAME = "attrib_name";
    static final String PROPERTY_NAME = "property_name";

    /**
     * The attribute tables. Each entry includes the table name, the parent entity's PK field name, and the name of the field
     * that hold the attribute name.
     *
     * Note that tbl_config has no parent PK field, only the property name field.
     */
    static final String[][] ATTRIBUTE_TABLES = new String[][] {
            // @formatter:off
            { CONFIG_TABLE, PROPERTY_NAME},
            { ACCOUNT_ATTR_TABLE, "account_id", ATTRIB_NAME},
            { GROUP_ATTR_TABLE, "group_id", ATTRIB_NAME},
            { USER_ATTR_TABLE, "user_id", ATTRIB_NAME},
            { PRINTER_ATTR_TABLE, "printer_id", ATTRIB_NAME},
            { SCAN_ACTION_ATTR_TABLE, "scan_action_id", ATTRIB_NAME},
            // @formatter:on
    };

    static final String MODIFIED_TICKS_COLUMN_NAME = "modified_ticks";

    /**
     * The tables that store account entity info.
     */
    public static final String[][] ACCOUNT_ENTITY = new String[][] {
            // @formatter:off
            { ACCOUNT_TABLE, "account_id"},
            { ACCOUNT_ATTR_TABLE, "account_id"},
            // @formatter:on
    };

    /**
     * The tables that store user entity info.
     */
    public static final String[][] USER_ENTITY = new String[][] {
            // @formatter:off
            { USER_TABLE, "user_id"},
            { USER_ATTR_TABLE, "user_id"},
            // @formatter:on
    };

    /**
     * The tables that store printer entity info.
     */
    static final String[][] PRINTER_ENTITY = new String[][] {
            // @formatter:off
            { PRINTER_TABLE, "printer_id"},
            { PRINTER_ATTR_TABLE, "printer_id"}
            // @formatter:on
    };

    /**
     * The tables that store the user accounts entity
     */
    static final String[][] USER_ACCOUNT_ENTITY = new String[][] {
            // @formatter:off
            {USER_ACCOUNT_TABLE, "user_id"}
            // @formatter:on
    };

    public static final String SYNC_FILE_PREFIX = "dbsync_";
    private static final String SYNC_FILE_FORMAT = SYNC_FILE_PREFIX + "%d_%d_%d.zip";

    /**
     * This is the schema where tbl_config gained modified_ticks and propagate. The insert and
     * update helpers branch on it.
     */
    static final int SCHEMA_35_RESILIENCE = 35;
    static final int SCHEMA_40_NOTIFICATION_SETTINGS = 40;

    private SchemaUtils() {
    }

    /**
     * For example, getSyncFileName(100, 200) gives "dbsync_40_100_200.zip". The schema version is
     * embedded, so files from another version have a different name.
     */
    public static String getSyncFileName(long fromTicks, long toTicks) {
        return String.format(SYNC_FILE_FORMAT, SCHEMA_VERSION, fromTicks, toTicks);
    }

    static List<String> getExistingTables(final Connection conn, final LiquibaseSchema liquibaseSchema) throws SQLException {
        final List<String> allTables = allTables(liquibaseSchema);
        final Predicate<String> anyTableInSchema = (tableName) -> allTables
                .stream()
                .anyMatch((schemaTable) -> schemaTable.equalsIgnoreCase(tableName));

        // A table is kept if it is in the schema list, compared case-insensitively, or if its name
        // starts with "tbl_".
        return getAllTables(
                conn,
                (tableName) -> StringUtils.lowerCase(tableName.trim(), Locale.US),
                anyTableInSchema.or((tableName) -> StringUtils.startsWith(tableName, "tbl_")),
                true
        );
    }

    static List<String> getAllTables(final Connection conn) throws SQLException {
        // No filtering is applied here, so the Liquibase tables and any other tables in the
        // database are included.
        return getAllTables(conn, (tableName) -> StringUtils.lowerCase(tableName.trim(), Locale.US), (tableName) -> true, false);
    }

    private static  List<String> getAllTables(final Connection conn,
                                              final Function<String, String> tableMapper,
                                              final Predicate<String> tableFilter,
                                              final boolean skipLiquibaseInternalTables) throws SQLException {

        final List<String> tables = new ArrayList<>();
        final DatabaseMetaData metaData = conn.getMetaData();
        // A null catalog and "%" schema pattern search every catalog and schema. Only type TABLE
        // is returned, which leaves out views and system tables.
        try (final ResultSet rs = metaData.getTables(null, "%", "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                // Names are trimmed and lower-cased before filtering, so the filter and the result
                // always use lower case.
                final String tableName = tableMapper.apply(rs.getString("TABLE_NAME"));
                // Liquibase's own bookkeeping tables are left out only when
                // skipLiquibaseInternalTables is set.
                if ((tableFilter.test(tableName)) && !(skipLiquibaseInternalTables && (
                        tableName.equalsIgnoreCase(LiquibaseSchema.DATABASE_CHANGE_LOG_TABLE_NAME) ||
                                tableName.equalsIgnoreCase(LiquibaseSchema.DATABASE_CHANGE_LOG_LOCK_TABLE_NAME)
                        ))) {
                    tables.add(tableName);
                }
            }
        }
        return tables;
    }

    public static Connection openConnection(BootConfig config) throws SQLException {
        return DatabaseUtils.openConnection(config.getDatabaseDriver(), config.getDatabaseURL(), config.getDatabaseUsername(),
                config.getDatabasePassword());
    }

    public static Connection openMaintenanceConnection(BootConfig config) throws SQLException {
        return DatabaseUtils.openConnection(config.getDatabaseDriver(), config.getDatabaseMaintenanceURL(),
                config.getDatabaseUsername(), config.getDatabasePassword());
    }

    public static int getDatabaseSchemaVersion(Connection conn) throws SQLException {
        String verString = getConfigProperty(conn, PROP_SCHEMA_VERSION);
        // A missing, blank or non-numeric version is treated as a broken database and raises
        // ApplicationException instead of defaulting.
        if (StringUtils.isBlank(verString)) {
            throw new ApplicationException("Missing schema version property");
        }

        try {
            return Integer.parseInt(verString);
        } catch (NumberFormatException e) {
            throw new ApplicationException("Invalid schema version property: " + verString, e);
        }
    }

    @Nullable
    static String getDatabaseSyncTicks(Connection conn) {
        // A missing row and an SQL error both come back as null.
        try {
            return getConfigProperty(conn, PROP_SITE_SYNC_TICKS);
        } catch (SQLException e) {
            return null;
        }
    }

    @Nullable
    public static String getConfigProperty(Connection conn, String propertyName) throws SQLException {
        String sql = "select property_value from tbl_config where property_name = ?";
        QueryRunner runner = new QueryRunner();
        // ScalarHandler gives null when no row matches, so callers must handle a missing property.
        return runner.query(conn, sql, new ScalarHandler<String>(), propertyName);
    }

    static boolean doesConfigPropertyExist(Connection conn, String propertyName) throws SQLException {
        String sql = "select count(*) from tbl_config where property_name = ?";
        QueryRunner runner = new QueryRunner();
        // The count is read as a Number because its Java type depends on the driver.
        int rows = runner.query(conn, sql, new ScalarHandler<Number>(), propertyName).intValue();
        return rows > 0;
    }

    static void setDatabaseSchemaVersion(Connection conn, int schemaVersion) throws SQLException {
        logger.debug("Set schema version to: {}", schemaVersion);
        setConfigProperty(conn, schemaVersion, PROP_SCHEMA_VERSION, Integer.toString(schemaVersion));
    }

    static void setConfigProperty(Connection conn, String propertyName, String propertyValue) throws SQLException {
        // Reading the stored schema version first means this throws when the version row is
        // missing or not numeric.
        int schemaVersion = getDatabaseSchemaVersion(conn);
        setConfigProperty(conn, schemaVersion, propertyName, propertyValue);
    }

    /**
     * Insert or update a config property
     *
     * @param conn the database connection
     * @param currentSchema the active schema
     * @param propertyName the property name
     * @param propertyValue the property value
     */
    static void insertOrUpdateConfigProperty(Connection conn,
                                             int currentSchema,
                                             String propertyName,
                                             String propertyValue) throws SQLException {
        // The existence check and the write are separate statements. The update path then still
        // requires exactly one matching row.
        if (doesConfigPropertyExist(conn, propertyName)) {
            setConfigProperty(conn, currentSchema, propertyName, propertyValue);
        } else {
            insertConfigProperty(conn, currentSchema, propertyName, propertyValue);
        }
    }

    /**
     * Insert the initial config property
     * @param conn the database connection
     * @param currentSchema the active schema
     * @param propertyName the property name
     * @param propertyValue the property value
     */
    private static void insertConfigProperty(Connection conn,
                                             int currentSchema,
                                             String propertyName,
                                             String propertyValue) throws SQLException {
        // From schema 35 the config table has modified_ticks and propagate columns and no
        // config_id column. Below 35 it has config_id and no ticks, so the insert must match the
        // layout of the schema being written.
        if (currentSchema >= SCHEMA_35_RESILIENCE) {
            insertConfigPropertyPostSchema35(conn, propertyName, propertyValue);
        } else {
            //Pre-schema 35 config table has an id column
            insertConfigPropertyPreSchema35(conn, propertyName, propertyValue);
        }
    }

    /**
     * Insert the config property with a generated id and without modified ticks (Schema < 35)
     * @param conn the database connection
     * @param propertyName the config property name
     * @param propertyValue the config property value
     */
    private static void insertConfigPropertyPreSchema35 (Connection conn,
                                                         String propertyName,
                                                         String propertyValue) throws SQLException {
        // The id is derived from the property name's hash and is never positive, so the same name
        // always gets the same id. For example, "a".hashCode() is 97, which gives config_id -97.
        int configId = -Math.abs(propertyName.hashCode());
        String sql = "insert into tbl_config "
                + "( config_id,property_name, property_value, created_date, created_by, modified_date, modified_by) "
                + "values (?, ?, ?, ?, ?, ?, ?)";

        Timestamp now = new Timestamp(System.currentTimeMillis());
        QueryRunner runner = new QueryRunner();
        Object[] args =
                new Object[] {configId, propertyName, propertyValue, now, "[system]", now, "[system]"};
        logger.debug("Insert config '{}' value '{}'", propertyName, propertyValue);
        int updated = runner.update(conn, sql, args);
        if (updated != 1) {
            throw new ApplicationException("Unable to insert config property: " + propertyName + " value: " + propertyValue);
        }
    }

    /**
     * Insert the config property with modified ticks and propagation flag (Schema >= 35)
     * @param conn the database connection
     * @param propertyName the config property name
     * @param propertyValue the config property value
     */
    private static void insertConfigPropertyPostSchema35 (Connection conn,
                                                          String propertyName,
                                                          String propertyValue) throws SQLException {
        String sql = "insert into tbl_config "
                + "( property_name, property_value, created_date, created_by, modified_date, modified_by, modified_ticks, propagate) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?)";

        Timestamp now = new Timestamp(System.currentTimeMillis());
        QueryRunner runner = new QueryRunner();
        // Created and modified columns share one timestamp, and modified_ticks is its value in
        // milliseconds.
        Object[] args =
                new Object[] {
                        propertyName, propertyValue, now, "[system]", now, "[system]",
                        now.getTime(), isPropagatingConfigProperty(propertyName) ? "Y" : "N"};
        logger.debug("Insert config '{}' value '{}'", propertyName, propertyValue);
        int updated = runner.update(conn, sql, args);
        if (updated != 1) {
            throw new ApplicationException("Unable to insert config property: " + propertyName + " value: " + propertyValue);
        }
    }

    /**
     * Return true if the property should be propagated in the site. This will default to true if the property is not found in the
     * configuration manager.
     * @param propertyName the property name
     * @return true if propagation is permitted
     */
    private static boolean isPropagatingConfigProperty(String propertyName) {
        // The lookup uses a static String field whose value equals the property name exactly. A
        // property with no such field counts as propagating and is stored with propagate "Y".
        for (Field property : ConfigManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(property.getModifiers()) && property.getType() == String.class) {
                try {
                    property.setAccessible(true);
                    if (propertyName.equals(property.get(null))) {
                        return (!property.isAnnotationPresent(NonPropagate.class));
                    }
                } catch (IllegalAccessException e) {
                    // skip fields that cannot be read
                }
            }
        }
        return true;
    }

    /**
     * Set new config value updating the modified timestamps
     *
     * @param conn the database connection
     * @param propertyName the property name
     * @param propertyValue the property value
     * @throws SQLException
     */
    private static void setConfigPropertyWithTimestamps(Connection conn, String propertyName, String propertyValue) throws SQLException {
        String sql =
                "update tbl_config set property_value = ?, modified_date = ?, modified_ticks = ?, modified_by = ? "
                        + "where property_name = ?";

        // A single timestamp feeds both modified_date and modified_ticks, so the two columns
        // always describe the same instant.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        QueryRunner runner = new QueryRunner();
        Object[] args = new Object[] { propertyValue, now, now.getTime(), "[system]", propertyName };
        logger.debug("Set config '{}' to '{}'", propertyName, propertyValue);
        // Exactly one row must change. An update of a property that does not exist yet throws
        // ApplicationException, so new properties go through insertOrUpdateConfigProperty.
        int updated = runner.update(conn, sql, args);
        if (updated != 1) {
            throw new ApplicationException("Unable to update config property: " + propertyName + " to: " + propertyValue);
        }
    }
    /**
     * Set new config value without updating the modified timestamp
     *
     * @param conn the database connection
     * @param propertyName the property name
     * @param propertyValue the property value
     * @throws SQLException
     */
    @Deprecated
    private static void setConfigPropertyNoTimestampUpdates(Connection conn, String propertyName, String propertyValue) throws SQLException {
        String sql =
                "update tbl_config set property_value = ? where property_name = ?";

        QueryRunner runner = new QueryRunner();
        logger.debug("Set config '{}' to '{}' (no timestamp update)", propertyName, propertyValue);
        int updated = runner.update(conn, sql, propertyValue, propertyName);
        if (updated != 1) {
            throw new ApplicationException("Unable to update config property: " + propertyName + " to: " + propertyValue);
        }
    }

    /**
     * Set config property and update timestamps if supported
     *
     * @param conn the database connection
     * @param currentSchema the active schema
     * @param propertyName the property name
     * @param propertyValue the property value
     * @throws SQLException
     */
    private static void setConfigProperty(Connection conn, int currentSchema, String propertyName, String propertyValue)
            throws SQLException {
        // This is the same threshold as SCHEMA_35_RESILIENCE, so updates and inserts agree on
        // which columns exist.
        if (currentSchema >= SCHEMA_35_RESILIENCE) {
            setConfigPropertyWithTimestamps(conn, propertyName, propertyValue);
        } else {
            //Pre-schema 35 config table has no modified ticks
            setConfigPropertyNoTimestampUpdates(conn, propertyName, propertyValue);
        }
    }

    static void removeConfigProperty(Connection conn, String propertyName) throws SQLException {
        String sql = "delete from tbl_config where property_name = ?";
        Object[] params = {propertyName};
        QueryRunner runner = new QueryRunner();
        // The affected row count is not checked, so removing a property that does not exist is not
        // an error.
        runner.update(conn, sql, params);
    }

    /**
     * Create the schema from the SQL database scripts for the specified version.
     *
     * @param createSchemaVersion the schema version
     * @param conn the database connection
     * @param config the server boot configuration
     * @throws SQLException if an SQL error occurs
     */
    static void createSchema(int createSchemaVersion, Connection conn, BootConfig config) throws SQLException {
        logger.info("Creating tables for database type: {} for schema version: {}", config.getDatabaseType(), createSchemaVersion);
        if (config.getDatabaseType() == SupportedDatabases.DERBY) {
            // The page size is set before the create script runs so the new tables are built with
            // 32K pages. A failure here is only logged and table creation continues.
            try (CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)")) {
                cs.setString(1, "derby.storage.pageSize");
                cs.setString(2, "32768");
                cs.execute();
            } catch (Exception e) {
                logger.error("Failed to set database page size to 32K. {}", e.getMessage(), e);
            }
        }
        // The script name is built from the version, so createSchema(40, …) runs create-40.sql
        // from the database type's directory.
        String dbScriptFileName = "create-" + createSchemaVersion + ".sql";
        File dbScriptFile = new File(getDatabaseScriptDir(config), dbScriptFileName);
        DatabaseUtils.runScript(conn, dbScriptFile.getAbsolutePath(), false, config.isPmdKnownBroken());
    }

    /**
     * Optimize the internal database for performance
     *
     * @param conn the database connection
     */
    public static void optimizeInternalDB(final Connection conn, @Nullable final MessageReceiver msgRcvr) {
        final BootConfig conf = BootConfig.getInstance();
        // Compression uses Derby system procedures, so any other database type returns without
        // doing anything.
        if (conf.getDatabaseType() != SupportedDatabases.DERBY) {
            logger.warn("The application is not configured to run on derby. Cannot perform optimization.");
            return;
        }

        logger.info("Starting optimization of internal database.");
        reportStatus(msgRcvr, "internal-db-opt-start");
        final MessageReceiver msg = (msgRcvr == null) ? new NullMessageReceiver() : msgRcvr;
        // Tables are compressed in the APP schema. The non-zero third argument selects Derby's
        // sequential mode.
        try (final CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', ?, 1)")) {
            for (final String tableName : ALL_SCHEMA_TABLES) {
                try {
                    logger.info("Optimizing internal database table: {}", tableName);
                    reportStatus(msg, "internal-db-opt-table", tableName);
                    // The Derby name is upper-cased because Derby stores unquoted identifiers in
                    // upper case. Locale.US keeps the result independent of the default locale.
                    cs.setString(1, tableName.toUpperCase(Locale.US));
                    cs.execute();
                    // Committing after each table keeps completed work if a later table fails.
                    // Per-table SQL errors are logged and the loop moves on.
                    DatabaseUtils.commitIfAutoCommitDisabled(conn);
                } catch (final SQLException e) {
                    logger.error("Error occurred optimizing table: {}. {}", tableName, e.getMessage(), e);
                }
            }
        } catch (final SQLException se) {
            // Only a failure to prepare the call aborts the whole optimization.
            throw new ApplicationException("Unable to optimize internal database. " + se.getMessage(), se);
        }
        logger.info("Completed optimization of internal database.");
        reportStatus(msg, "internal-db-opt-end");
    }

    /**
     * A null receiver makes status reporting a no-op. Keys are looked up in the message bundle
     * with a "SchemaUtils." prefix.
     */
    private static void reportStatus(@Nullable final MessageReceiver receiver, final String key, final String... args) {
        if (receiver != null) {
            final String msg = Messages.getString(SchemaUtils.class, "SchemaUtils." + key, args);
            receiver.setMessage(msg);
        }
    }

    /**
     * Drop the schema back to the specified version.
     *
     * @param dropSchemaVersion the schema version to roll back to
     * @param conn the database connection
     * @param config the server boot configuration
     * @throws SQLException if an SQL error occurs
     */
    static void dropSchema(int dropSchemaVersion, Connection conn, BootConfig config) throws SQLException {
        logger.info("Dropping tables for database type: {} for schema version: {}", config.getDatabaseType(), dropSchemaVersion);
        // The drop script follows the same naming, for example drop-40.sql for version 40.
        File dbScriptFile = new File(getDatabaseScriptDir(config), "drop-" + dropSchemaVersion + ".sql");
        DatabaseUtils.runScript(conn, dbScriptFile.getAbsolutePath(), true, config.isPmdKnownBroken());
    }

    /**
     * Returns the specific schema versions that can be dropped. These are determined by the create scripts available in the SQL
     * scripts directory.
     *
     * @param config the server boot configuration
     * @return the list of schema versions that can be created/dropped
     */
    static Set<Integer> getSchemaVersionsThatCanBeCreatedDropped(BootConfig config) {
        Set<Integer> versions = new HashSet<>();

        File scriptDir = new File(getDatabaseScriptDir(config));
        FileFilter fileFilter =
                (File f1) -> (f1.getName().startsWith("create-")) && (f1.getName().endsWith(".sql")) && f1.isFile();
        // listFiles returns null when the directory is missing or unreadable, which becomes an
        // ApplicationException. An existing directory with no create scripts yields an empty set.
        File[] createFiles = Optional.ofNullable(scriptDir.listFiles(fileFilter))
                .orElseThrow(() -> new ApplicationException("Failed to find create SQL scripts"));
        for (File f : createFiles) {
            // The cut drops the 7 characters of "create-" and the 4 of ".sql". For example,
            // "create-40.sql" yields "40".
            final String versionStr = f.getName().substring(7, f.getName().length() - 4);
            try {
                versions.add(Integer.parseInt(versionStr));
            } catch (NumberFormatException nfe) {
                // A file whose middle part is not an integer, such as "create-40a.sql", is logged
                // and skipped rather than failing the scan.
                logger.error("Unexpected version in create script name: {}. Version Str: {}", f.getName(), versionStr);
            }
        }

        logger.debug("Schema versions we can create DBs for: {}", versions);
        return versions;
    }

    static String getDatabaseScriptDir(BootConfig config) {
        // Scripts are looked up per database type, in a subdirectory named after the type under
        // the base script directory.
        return new File(getBaseDatabaseScriptDir(config), config.getDatabaseType().toString()).getAbsolutePath();
    }

    public static String getBaseDatabaseScriptDir(BootConfig config) {
        File devSQLDir = new File("src/sql");
        // A relative src/sql under the working directory takes precedence over the server home, so
        // running from a source tree uses those scripts.
        if (devSQLDir.exists()) {
            String path = devSQLDir.getAbsolutePath();
            logger.debug("Found development SQL directory, using this for DB scripts: {}", path);
            return path;
        }
        return new File(config.getServerHome(), SQL_DIR).getAbsolutePath();
    }

    static boolean isUpgradeInProgress(Connection conn) throws SQLException {
        String inProgStr = getConfigProperty(conn, PROP_DB_UPGRADE_IN_PROGRESS);
        // A missing or blank property means no upgrade is running. Only "Y", trimmed and
        // case-insensitive, counts as in progress.
        return StringUtils.isNotBlank(inProgStr) && (inProgStr.trim().equalsIgnoreCase("Y"));
    }

    static void setUpgradeInProgress(Connection conn, int schemaVersion, boolean inProgress) throws SQLException {
        insertOrUpdateConfigProperty(conn, schemaVersion, PROP_DB_UPGRADE_IN_PROGRESS, inProgress ? "Y" : "N");
        // The flag is committed at once, so it is stored even if the following upgrade steps are
        // rolled back.
        DatabaseUtils.commitIfAutoCommitDisabled(conn);
    }

    /**
     * Remove subscriptions data.
     *
     * @param conn a DB connection
     * @throws SQLException if there is an error
     */
    static void removeSubscriptionsData(final Connection conn) throws SQLException {
        logger.info("Removing subscriptions data...");
        // remove properties
        new QueryRunner().update(conn, "DELETE FROM tbl_application_property WHERE property_name LIKE 'subscriptions-%'");

        // remove config property
        removeConfigProperty(conn, "subscriptions.activation-date");
        // The deletions are committed together after both statements have run.
        DatabaseUtils.commitIfAutoCommitDisabled(conn);
        logger.info("Subscriptions data removed");
    }
}
