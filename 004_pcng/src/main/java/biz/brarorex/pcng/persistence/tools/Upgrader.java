package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.persistence.tools.liquibase.LiquibaseSchema;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs database upgrades when required.
 *
 * Three kinds of upgrade are handled, in this order:
 * <ol>
 * <li>the internal (Derby) database files, when they were written by an older Derby engine
 * ({@link #isInternalDbUpgradeRequired}, {@link #performInternalDbUpgrade});</li>
 * <li>the SQL script upgrades "upgrades/upg-N-1.sql" up to {@link SchemaUtils#SCHEMA_VERSION};</li>
 * <li>the Liquibase change sets applied on top of that schema.</li>
 * </ol>
 * {@link #performDatabaseInit} creates and loads a database that has no tables yet.
 *
 * Unlike {@link DBInit} this class never runs the complete schema/data creation scripts on a
 * database that already has data.
 */
public final class Upgrader {

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);

    private Upgrader() {
        // Do nothing - only static helper methods
    }

    /**
     * True when the internal Derby database exists and its files are of an older Derby version
     * than the running engine, so a full (hard) upgrade of the database files is needed.
     */
    public static boolean isInternalDbUpgradeRequired(BootConfig config) throws SQLException {
        if (!config.isUsingInternalDatabase() || config.getDatabaseType() != SupportedDatabases.DERBY
                || !getInternalDbDir(config).exists()) {
            return false;
        }

        try (Connection conn = SchemaUtils.openMaintenanceConnection(config)) {
            final String dbVersion = Derby.withConfig(config).detectDbVersion(conn);
            final DatabaseMetaData metaData = conn.getMetaData();
            final String engineVersion = metaData.getDatabaseMajorVersion() + "." + metaData.getDatabaseMinorVersion();
            logger.debug("Internal database version: {}, database engine version: {}", dbVersion, engineVersion);
            return dbVersion != null && compareVersions(dbVersion, engineVersion) < 0;
        } catch (SQLException e) {
            final String knownError = Derby.withConfig(config).toKnownError(e).orElse(null);
            if (knownError != null) {
                throw new ApplicationException(knownError, e);
            }
            throw e;
        }
    }

    /**
     * Backs up the internal database (if backups before upgrade are enabled) and then upgrades its
     * files to the running Derby version.
     */
    public static void performInternalDbUpgrade(BootConfig config, MessageReceiver msgs) {
        logInfo("Upgrading the internal database to the current database engine version.", msgs);
        try {
            if (config.isPerformBackupBeforeUpgrade()) {
                try (Connection conn = SchemaUtils.openMaintenanceConnection(config)) {
                    performBackup("internal-db", conn, config, msgs);
                }
            }
            Derby.withConfig(config).upgradeDb();
            logInfo("Internal database upgrade complete.", msgs);
        } catch (SQLException e) {
            DatabaseUtils.logAllSQLErrors("Error upgrading internal database", e);
            throw new ApplicationException("Error upgrading internal database: " + e.getMessage(), e);
        }
    }

    /**
     * True when the database has no application tables yet (or the internal database does not
     * exist), so it has to be created and loaded with initial data.
     */
    public static boolean isInitRequired(BootConfig config) throws SQLException {
        if (config.isUsingInternalDatabase() && !getInternalDbDir(config).exists()) {
            return true;
        }
        try (Connection conn = SchemaUtils.openMaintenanceConnection(config)) {
            return !hasTables(conn, LiquibaseSchema.configure(config));
        }
    }

    /**
     * Creates the internal database if it does not exist and loads the schema and initial data.
     */
    public static void performDatabaseInit(BootConfig config, MessageReceiver msgs) {
        logInfo("Initializing the database.", msgs);
        try {
            if (config.isUsingInternalDatabase() && !getInternalDbDir(config).exists()) {
                DBInit.createInternalDatabase();
            }
            DBInit.initialiseDatabase(false);
        } catch (SQLException e) {
            DatabaseUtils.logAllSQLErrors("Error initializing database", e);
            throw new ApplicationException("Error initializing database: " + e.getMessage(), e);
        }
        logInfo("Database initialization complete.", msgs);
    }

    /**
     * Check if we need to upgrade the database schema and data, using the default changelog.
     */
    public static boolean isUpgradeRequired(BootConfig config) throws SQLException {
        return isUpgradeRequired(config, null);
    }

    /**
     * Check if we need to upgrade the database schema and data.
     *
     * @param config the database configuration.
     * @param changeLogPath the Liquibase changelog list to compare against, or null for the
     *            default one.
     * @return true if the SQL schema version is older than this version's, or Liquibase change sets
     *         are pending. False for a database with no tables (that needs init instead).
     */
    public static boolean isUpgradeRequired(BootConfig config, @Nullable String changeLogPath) throws SQLException {
        final LiquibaseSchema liquibaseSchema = LiquibaseSchema.configure(config, changeLogPath);
        final int schemaVersion;
        try (Connection conn = SchemaUtils.openMaintenanceConnection(config)) {
            if (!hasTables(conn, liquibaseSchema)) {
                return false;
            }
            schemaVersion = SchemaUtils.getDatabaseSchemaVersion(conn);
        }

        checkNotNewerSchema(schemaVersion);

        if (schemaVersion < SchemaUtils.SCHEMA_VERSION) {
            return true;
        }
        return liquibaseSchema.isUpgradeRequired();
    }

    /**
     * Performs an upgrade if necessary: the SQL script upgrades up to
     * {@link SchemaUtils#SCHEMA_VERSION} and then the pending Liquibase change sets. This will
     * commit any operations.
     *
     * @param config the database configuration object.
     * @param msgs the message receiver to send status updates to.
     * @param skipBackup true when a backup was already taken (e.g. by the internal database
     *            upgrade), so no further backup is made.
     */
    public static void performUpgradeIfRequired(BootConfig config, MessageReceiver msgs, boolean skipBackup) {
        final LiquibaseSchema liquibaseSchema = LiquibaseSchema.configure(config);

        try (Connection conn = SchemaUtils.openMaintenanceConnection(config)) {
            int schemaVersion = SchemaUtils.getDatabaseSchemaVersion(conn);
            checkNotNewerSchema(schemaVersion);

            final boolean schemaUpgradeRequired = schemaVersion < SchemaUtils.SCHEMA_VERSION;
            if (!schemaUpgradeRequired && !liquibaseSchema.isUpgradeRequired()) {
                return;
            }

            logInfo("Database upgrade required.  Current schema version is: " + schemaVersion, msgs);

            // The backup runs once, before any step, and its file name carries the starting version.
            if (!skipBackup && config.isPerformBackupBeforeUpgrade()) {
                performBackup("schema-" + schemaVersion, conn, config, msgs);
            }

            if (schemaUpgradeRequired) {
                SchemaUtils.setUpgradeInProgress(conn, schemaVersion, true);

                // Each step runs the next script and records the new version, so starting at 27
                // runs the 28, 29, ... steps in order.
                while (schemaVersion < SchemaUtils.SCHEMA_VERSION) {
                    final int nextVersion = schemaVersion + 1;
                    if (nextVersion == 29) {
                        // The dashboard right is granted to existing administrators before the
                        // version-29 script runs.
                        addDashboardAdminRightToExistingAdminUsers(conn);
                        addDashboardAdminRightToExistingAdminGroups(conn);
                    }

                    doSchemaUpgrade(nextVersion, "upg-" + nextVersion + "-1.sql", conn, config, msgs);

                    if (nextVersion == 6) {
                        insertInitialSequenceValue(conn, "tbl_net_usage_log");
                    } else if (nextVersion == 23) {
                        disableCardPinChangesIfNoDeviceIntegration(conn);
                    }
                    schemaVersion = nextVersion;
                }

                // Old notification config properties are moved into the notification tables.
                logInfo("Upgrading notification settings.", msgs);
                new NotificationSettingsUpgrader(conn, schemaVersion).upgrade();

                SchemaUtils.setUpgradeInProgress(conn, schemaVersion, false);
                DatabaseUtils.commitIfAutoCommitDisabled(conn);
            }
        } catch (Exception e) {
            // If anything goes wrong we abort in the major way.
            logger.error("Error occurred attempting to upgrade database: {}", e.getMessage(), e);
            throw new ApplicationException(e.getMessage(), e);
        }

        logInfo("Applying database change sets.", msgs);
        liquibaseSchema.update();
        logInfo("Database upgrade complete.", msgs);
    }

    // ##############################################################################################
    // #
    // # GENERIC METHODS START HERE
    // #
    // ##############################################################################################

    private static void checkNotNewerSchema(int schemaVersion) {
        if (schemaVersion > SchemaUtils.SCHEMA_VERSION) {
            throw new ApplicationException("Database schema is for a newer version of the product than you are running.  This "
                    + "can occur if you have downgraded the system.  You will need to restore "
                    + " the database from a backup prior to you performing the upgrade.  Please contact support for assistance.  "
                    + "DB schema: " + schemaVersion + "  Supported schema: " + SchemaUtils.SCHEMA_VERSION);
        }
    }

    private static boolean hasTables(Connection conn, LiquibaseSchema liquibaseSchema) throws SQLException {
        return SchemaUtils.getExistingTables(conn, liquibaseSchema).contains(SchemaUtils.CONFIG_TABLE);
    }

    private static File getInternalDbDir(BootConfig config) {
        return new File(config.getInternalDataPath(), config.getDatabaseType().toString().toLowerCase());
    }

    /**
     * Compares dotted version strings numerically, e.g. "10.14" is less than "10.16".
     */
    private static int compareVersions(String a, String b) {
        final String[] as = a.trim().split("\\.");
        final String[] bs = b.trim().split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            final int ai = i < as.length ? Integer.parseInt(as[i]) : 0;
            final int bi = i < bs.length ? Integer.parseInt(bs[i]) : 0;
            if (ai != bi) {
                return Integer.compare(ai, bi);
            }
        }
        return 0;
    }

    private static void disableCardPinChangesIfNoDeviceIntegration(Connection conn) {
        // Turn off card PIN changes when external device integration is disabled. A failure is
        // only logged and does not stop the upgrade.
        try {
            final String val = SchemaUtils.getConfigProperty(conn, "ext-device.integration-enabled");
            if ("N".equalsIgnoreCase(StringUtils.trimToEmpty(val))) {
                SchemaUtils.setConfigProperty(conn, "user.can-change-card-pin", "N");
            }
        } catch (Exception e) {
            logger.error("Failed to update user.can-change-card-pin: {}", e.getMessage(), e);
        }
    }

    private static void insertInitialSequenceValue(Connection conn, String table) {
        // A failed sequence insert is tolerated; the default is used.
        try {
            new QueryRunner().update(conn,
                    "insert into tbl_sequences (sequence_name, sequence_next_hi_value) values (?, 1000)", table);
        } catch (SQLException e) {
            logger.error("Unable to insert initial sequence for table {}.  Use default.", table, e);
        }
    }

    private static void addDashboardAdminRightToExistingAdminUsers(Connection conn) {
        try {
            final String listOfAdminUsers = SchemaUtils.getConfigProperty(conn, "auth.admin-users");
            if (StringUtils.isBlank(listOfAdminUsers)) {
                return;
            }

            final QueryRunner runner = new QueryRunner();
            for (String adminUser : listOfAdminUsers.split("\\s*,\\s*")) {
                if (StringUtils.isBlank(adminUser)) {
                    continue;
                }
                final Number userID = runner.query(conn, "select user_id from tbl_user where user_name = ?",
                        new ScalarHandler<Number>(), adminUser);
                if (userID == null) {
                    logger.warn("Admin user with user name: {} not found.", adminUser);
                    continue;
                }

                final String listOfAccessRights = runner.query(conn,
                        "select attrib_value from tbl_user_attribute where attrib_name = ? and user_id = ?",
                        new ScalarHandler<String>(), "admin-access-rights", userID);

                final String newListOfAccessRights = StringUtils.isNotBlank(listOfAccessRights)
                        ? listOfAccessRights + "," + AccessRight.CanAccessDashboardSection
                        : AccessRight.CanAccessDashboardSection.toString();

                final int updated = runner.update(conn,
                        "update tbl_user_attribute set attrib_value = ? where attrib_name = ? and user_id = ?",
                        newListOfAccessRights, "admin-access-rights", userID);
                if (updated != 1) {
                    logger.warn("Unable to update user access rights");
                }
            }
        } catch (SQLException e) {
            logger.error("Unable to update user access rights before proceeding with upgrade. {}", e.getMessage(), e);
        }
    }

    private static void addDashboardAdminRightToExistingAdminGroups(Connection conn) {
        try {
            final String listOfAdminGroups = SchemaUtils.getConfigProperty(conn, "auth.admin-groups");
            if (StringUtils.isBlank(listOfAdminGroups)) {
                return;
            }

            final QueryRunner runner = new QueryRunner();
            for (String adminGroup : listOfAdminGroups.split("\\s*,\\s*")) {
                if (StringUtils.isBlank(adminGroup)) {
                    continue;
                }
                final Number groupID = runner.query(conn, "select group_id from tbl_group where group_name = ?",
                        new ScalarHandler<Number>(), adminGroup);
                if (groupID == null) {
                    logger.warn("Admin group with group name: {} not found.", adminGroup);
                    continue;
                }

                // Group rights can be spread over "admin-access-rights", "admin-access-rights.1", ...
                final List<Map<String, Object>> attributes = runner.query(conn,
                        "select attrib_name, attrib_value from tbl_group_attribute where attrib_name like ? and group_id = ?",
                        new MapListHandler(), "admin-access-rights%", groupID);
                if (attributes.isEmpty()) {
                    continue;
                }

                // Find the attribute with the highest numeric suffix (no suffix counts as 0).
                String maxKeyName = "";
                String maxKeyValue = "";
                int maxKeyNumber = -1;
                for (Map<String, Object> attribute : attributes) {
                    final String key = (String) attribute.get("attrib_name");
                    final String[] splitName = key.split("\\.");
                    final int number = splitName.length > 1 ? Integer.parseInt(splitName[1]) : 0;
                    if (number > maxKeyNumber) {
                        maxKeyNumber = number;
                        maxKeyName = key;
                        maxKeyValue = (String) attribute.get("attrib_value");
                    }
                }

                final String right = AccessRight.CanAccessDashboardSection.toString();
                final String newListOfAccessRights = StringUtils.isNotBlank(maxKeyValue) ? maxKeyValue + "," + right : right;

                final int updated;
                if (newListOfAccessRights.length() <= 255) {
                    updated = runner.update(conn,
                            "update tbl_group_attribute set attrib_value = ? where attrib_name = ? and group_id = ?",
                            newListOfAccessRights, maxKeyName, groupID);
                } else {
                    // Values longer than 255 characters go into a new continuation attribute.
                    updated = runner.update(conn,
                            "insert into tbl_group_attribute (attrib_name, attrib_value, group_id) values (?, ?, ?)",
                            "admin-access-rights." + (maxKeyNumber + 1), "," + right, groupID);
                }
                if (updated != 1) {
                    logger.warn("Unable to update group access rights.");
                }
            }
        } catch (SQLException e) {
            logger.error("Unable to update group access rights before proceeding with upgrade. {}", e.getMessage(), e);
        }
    }

    /**
     * Performs a database backup. If anything goes wrong we trap this fact but try and finish
     * anyhow.
     *
     * @param namePrefix start of the backup file name, e.g. "schema-38".
     */
    private static void performBackup(String namePrefix, Connection conn, BootConfig config, MessageReceiver msgs) {
        try {
            logInfo("Performing a pre-upgrade database backup.", msgs);

            final DBExport exporter = new DBExport(conn, msgs);

            // The time part uses hyphens instead of colons because colons are not allowed in
            // Windows file names.
            final FastDateFormat timeStampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");
            final String fileName = namePrefix + "-upgrade-backup-" + timeStampFormat.format(new Date()) + ".zip";
            final String backupPath = new File(config.getBackupDir(), fileName).getAbsolutePath();

            exporter.exportDatabaseToZip(backupPath);

            logInfo("Backup saved to: " + backupPath + ". Size:" + new File(backupPath).length() + " bytes", msgs);
        } catch (Exception e) {
            logger.error("Unable to backup database before proceeding with upgrade. {}", e.getMessage(), e);
        }
    }

    /**
     * Runs a single upgrade script and records the new schema version.
     */
    private static void doSchemaUpgrade(int upgradeToSchemaVersion, String upgradeScript, Connection conn,
            BootConfig config, MessageReceiver msgs) {
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);
            final String scriptPath = new File(SchemaUtils.getDatabaseScriptDir(config), "upgrades/" + upgradeScript)
                    .getAbsolutePath();
            DatabaseUtils.runScript(conn, scriptPath, false, msgs);
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Each message goes to both the server log and the receiver.
     */
    private static void logInfo(String msg, MessageReceiver msgs) {
        logger.info(msg);
        msgs.setMessage(msg);
    }
}
