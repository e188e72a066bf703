package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs incremental database upgrades when required.
 * 
 * {@link #isUpgradeRequired(ServerConfig)} checks whether an upgrade is
 * required.
 * 
 * The base call to invoke the upgrade is to the
 * {@link #performUpgradeIfRequired} method. This will check the current DBs schema
 * version and then call other upgrade methods to upgrade.
 * 
 * Note unlike {@link DBInit} this class will never run the complete vanilla schema/data
 * creation sql files.
 */
public final class Upgrader {

    private static final Log logger = LogFactory.getLog(Upgrader.class);

    private Upgrader() {
        // Do nothing - only static helper methods
    }

    /**
     * Check if we need to upgrade the database schema and data.
     * 
     * @param dbConfig
     *            the database configuration object.
     * @return true if an upgrade should be performed.
     */
    public static boolean isUpgradeRequired(ServerConfig dbConfig) {
        // -1 means the version could not be read, so a connection or query failure is logged and
        // reported as "no upgrade needed" rather than thrown.
        int schemaVersion = -1;
        Connection conn = null;
        try {
            // Use the maintenance connection settings.
            conn = SchemaUtils.openMaintenanceConnection(dbConfig);
            schemaVersion = SchemaUtils.getDatabaseSchemaVersion(conn);
        } catch (SQLException e) {
            // SQLException is caught on its own so every chained SQL error is logged, not just the
            // first one.
            DatabaseUtils.logAllSQLErrors("Error checking database version status", e);
        } catch (Exception e) {
            logger.error("Error checking database version status: " + e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(conn);
            conn = null;
        }

        // 31 is the newest schema this code knows. It must match the bound in
        // performUpgradeIfRequired and the target of the last upgrade block there.
        if (schemaVersion == -1) {
            // Could not check the schema version, so report no upgrade.
            return false;
        } else if (schemaVersion > 31) {
            throw new ApplicationException("Database schema is for a newer version of the product than you are running.  This "
                    + "can occur if you have downgraded the system.  You will need to restore "
                    + " the database from a backup prior to you performing the upgrade.  Please contact support for assistance.  "
                    + "DB schema: " + schemaVersion + "  Supported schema: " + 31);
        }

        // Example: stored version 28 returns true and 31 returns false. Versions 0 and below also
        // return true, yet no upgrade block in performUpgradeIfRequired handles them.
        return (schemaVersion < 31);
    }

    /**
     * <p>
     * Performs an upgrade if necessary.
     * 
     * <p>
     * This will commit any operations.
     * 
     * @param dbConfig
     *            the database configuration object.
     * @param msgs
     *            the message receiver to send status updates to.
     */
    public static void performUpgradeIfRequired(ServerConfig dbConfig, MessageReceiver msgs) {

        // Unlike isUpgradeRequired, this method does not reject a schema newer than 31. Every
        // block is skipped and only the commit runs.
        int schemaVersion = -1;
        Connection conn = null;
        try {
            // Use the maintenance connection settings.
            conn = SchemaUtils.openMaintenanceConnection(dbConfig);
            schemaVersion = SchemaUtils.getDatabaseSchemaVersion(conn);
        } catch (Exception e) {
            logger.error("Error checking database version status: " + e.getMessage(), e);
        }

        // With no usable version or connection, this returns without error, so startup is not
        // blocked. The connection may be open even when the version lookup failed, so it is still
        // closed.
        if (((schemaVersion == -1) || (conn == null))) {
            // Could not check the schema version. Just return.
            DbUtils.closeQuietly(conn);
            return;
        }

        try {
            if (schemaVersion < 31) {
                logInfo("Database upgrade required.  Current schema version is: " + schemaVersion, msgs);

                // The backup runs once, before any step, and its file name carries the starting
                // version. A failed backup is logged inside performBackup and the upgrade still
                // goes ahead.
                if (dbConfig.isPerformBackupBeforeUpgrade()) {
                    performBackup(schemaVersion, conn, dbConfig, msgs);
                }
            }

            // These are plain ifs, not else-ifs. Each block sets schemaVersion to its target so
            // the next block also runs. Example: starting at 27 runs the 28, 29, 30 and 31 steps
            // in that order. New steps go at the end, and each must test the version the previous
            // step leaves.
            if (schemaVersion == 1) {
                upgradeToVersion2(conn, dbConfig, msgs);
                schemaVersion = 2;

            }

            if (schemaVersion == 2) {
                upgradeToVersion3(conn, dbConfig, msgs);
                schemaVersion = 3;
            }

            if (schemaVersion == 3) {
                upgradeToVersion4(conn, dbConfig, msgs);
                schemaVersion = 4;
            }

            if (schemaVersion == 4) {
                upgradeToVersion5(conn, dbConfig, msgs);
                schemaVersion = 5;
            }

            if (schemaVersion == 5) {
                upgradeToVersion6(conn, dbConfig, msgs);
                schemaVersion = 6;
            }

            if (schemaVersion == 6) {
                upgradeToVersion7(conn, dbConfig, msgs);
                schemaVersion = 7;
            }

            if (schemaVersion == 7) {
                upgradeToVersion8(conn, dbConfig, msgs);
                schemaVersion = 8;
            }

            if (schemaVersion == 8) {
                upgradeToVersion9(conn, dbConfig, msgs);
                schemaVersion = 9;
            }

            if (schemaVersion == 9) {
                upgradeToVersion10(conn, dbConfig, msgs);
                schemaVersion = 10;
            }

            if (schemaVersion == 10) {
                upgradeToVersion11(conn, dbConfig, msgs);
                schemaVersion = 11;
            }

            if (schemaVersion == 11) {
                upgradeToVersion12(conn, dbConfig, msgs);
                schemaVersion = 12;
            }

            // IMPORTANT: note the order of each block

            if (schemaVersion == 12) {
                // From here on, each step is a single script run by doSchemaUpgrade. That call
                // also stores the new version in the database.
                doSchemaUpgrade(13, "upg-13-1.sql", "Adding scheduled report table", conn, dbConfig, msgs);
                schemaVersion = 13;
            }

            if (schemaVersion == 13) {
                doSchemaUpgrade(14, "upg-14-1.sql", "Adding ext device field to transaction log", conn, dbConfig, msgs);
                schemaVersion = 14;
            }

            if (schemaVersion == 14) {
                doSchemaUpgrade(15, "upg-15-1.sql", "Adding new fields to tbl_user: 'internal' and 'last_user_activity'", conn, dbConfig, msgs);
                schemaVersion = 15;
            }

            if (schemaVersion == 15) {
                doSchemaUpgrade(16, "upg-16-1.sql", "Adding new fields to tbl_printer: 'physical_printer_id' and 'printer_type'", conn, dbConfig, msgs);
                schemaVersion = 16;
            }

            if (schemaVersion == 16) {
                doSchemaUpgrade(17, "upg-17-1.sql", "Adding serial_number to printer table and initial_settings_enabled to group table", conn, dbConfig, msgs);
                schemaVersion = 17;
            }

            if (schemaVersion == 17) {
                doSchemaUpgrade(18, "upg-18-1.sql", "Adding total_sheets to tbl_printer, tbl_printer_usage_log and tbl_user", conn, dbConfig, msgs);
                schemaVersion = 18;
            }

            if (schemaVersion == 18) {
                doSchemaUpgrade(19, "upg-19-1.sql", "Adding columns and tables for web-print and refund requests features.", conn, dbConfig, msgs);
                schemaVersion = 19;
            }

            if (schemaVersion == 19) {
                doSchemaUpgrade(20, "upg-20-1.sql", "Adding printer groups tables.", conn, dbConfig, msgs);
                schemaVersion = 20;
            }

            if (schemaVersion == 20) {
                doSchemaUpgrade(21, "upg-21-1.sql", "Adding printer custom fields.", conn, dbConfig, msgs);
                schemaVersion = 21;
            }

            if (schemaVersion == 21) {
                doSchemaUpgrade(22, "upg-22-1.sql", "Adding account attributes table.", conn, dbConfig, msgs);
                schemaVersion = 22;
            }

            if (schemaVersion == 22) {
                doSchemaUpgrade(23, "upg-23-1.sql", "Adding last usage date column to printer", conn, dbConfig, msgs);
                schemaVersion = 23;

                // Turn off card PIN changes when external device integration is disabled.
                try {
                    // This setting change runs only when passing from 22 to 23, so databases
                    // already at 23 or above never get it. A failure is only logged and does not
                    // stop the upgrade.
                    String val = SchemaUtils.getConfigProperty(conn, "ext-device.integration-enabled");
                    if ("N".equalsIgnoreCase(StringUtils.trimToEmpty(val))) {
                        SchemaUtils.setConfigProperty(conn, "user.can-change-card-pin", "N");
                    }
                } catch (Exception e) {
                    logger.error("Failed to update user.can-change-card-pin: " + e.getMessage(), e);
                }
            }

            if (schemaVersion == 23) {
                doSchemaUpgrade(24, "upg-24-1.sql", "Adding delivery_method, append_datestamp, file_name columns to scheduled report table", conn, dbConfig, msgs);
                schemaVersion = 24;
            }

            if (schemaVersion == 24) {
                doSchemaUpgrade(25, "upg-25-1.sql", "Adding signature and replayed to print log", conn, dbConfig, msgs);
                schemaVersion = 25;
            }

            if (schemaVersion == 25) {
                doSchemaUpgrade(26, "upg-26-1.sql", "Adding user field history table", conn, dbConfig, msgs);
                schemaVersion = 26;
            }

            if (schemaVersion == 26) {
                doSchemaUpgrade(27, "upg-27-1.sql", "Adding hardware check tables and fields", conn, dbConfig, msgs);
                schemaVersion = 27;
            }

            if (schemaVersion == 27) {
                doSchemaUpgrade(28, "upg-28-1.sql", "Adding Web Cashier tables", conn, dbConfig, msgs);
                schemaVersion = 28;
            }

            if (schemaVersion == 28) {
                // The dashboard right is granted to existing administrators before the version-29
                // script runs. Both helpers log SQL errors and return, so a failure here does not
                // abort the upgrade.
                addDashboardAdminRightToExistingAdminUsers(conn);
                addDashboardAdminRightToExistingAdminGroups(conn);
                doSchemaUpgrade(29, "upg-29-1.sql", "Adding fields for archiving", conn, dbConfig, msgs);
                schemaVersion = 29;
            }

            if (schemaVersion == 29) {
                doSchemaUpgrade(30, "upg-30-1.sql", "Adding secondary card field", conn, dbConfig, msgs);
                schemaVersion = 30;
            }

            if (schemaVersion == 30) {
                doSchemaUpgrade(31, "upg-31-1.sql", "Adding centralized reporting field to scheduled reports", conn, dbConfig, msgs);
                schemaVersion = 31;
            }

            // There is one commit after all steps, covering every script and version update made
            // on this connection.
            DatabaseUtils.commitIfAutoCommitDisabled(conn);
        } catch (Exception e) {
            // If anything goes wrong we abort in the major way.
            logger.error("Error occurred attempting to upgrade database: " + e.getMessage(), e);
            // Any failure, including a step's ApplicationException, is rethrown as an
            // ApplicationException with the same message. The caller has to handle an interrupted
            // upgrade.
            throw new ApplicationException(e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    // ##############################################################################################
    // #
    // # GENERIC METHODS START HERE
    // #
    // ##############################################################################################

    private static void addDashboardAdminRightToExistingAdminUsers(Connection conn) {

        try {
            // get the list of admin users
            String listOfAdminUsers = SchemaUtils.getConfigProperty(conn, "auth.admin-users");

            if (StringUtils.isBlank(listOfAdminUsers)) {
                return;
            }

            // The split takes the comma and any surrounding whitespace. Example: "admin1 , admin2"
            // gives "admin1" and "admin2". Empty items between commas come out blank and are
            // skipped below.
            String[] adminUserNames = listOfAdminUsers.split("\\s*,\\s*");

            for (String adminUser : adminUserNames) {

                QueryRunner runner = new QueryRunner();

                if (StringUtils.isBlank(adminUser)) {
                    continue;
                }
                String sql = "select user_id from tbl_user where user_name = ?";

                Number userID = (Number) runner.query(conn, sql, adminUser, new ScalarHandler());

                // Names in the setting that have no matching user row are logged and skipped.
                if (userID == null) {
                    logger.warn("Admin user with user name: " + adminUser + " not found.");
                    continue;
                }

                sql = "select attrib_value from tbl_user_attribute where attrib_name = ? and user_id = ?";

                Object args[] = { "admin-access-rights", userID };
                String listOfAccessRights = (String) runner.query(conn, sql, args, new ScalarHandler());

                String newListOfAccessRights;
                // The new right is appended with a comma separator. If the user has no rights yet,
                // it becomes the whole value.
                if (StringUtils.isNotBlank(listOfAccessRights)) {
                    newListOfAccessRights = listOfAccessRights + "," + AccessRight.CanAccessDashboardSection.toString();
                } else {
                    newListOfAccessRights = AccessRight.CanAccessDashboardSection.toString();
                }

                // Only an existing attribute row is updated. If the user has no
                // admin-access-rights row, 0 rows change and only a warning is logged; nothing is
                // inserted.
                sql = "update tbl_user_attribute set attrib_value  = ?  where attrib_name = ? and user_id = ? ";

                Object args2[] = { newListOfAccessRights, "admin-access-rights", userID };

                int updated = runner.update(conn, sql, args2);

                if (updated != 1) {
                    logger.warn("Unable to update user access rights");
                }

            }
        } catch (SQLException e) {
            // SQL errors stop processing of the remaining users but are not rethrown.
            logger.error("Unable to to update user access rights before preceding with upgrade. " + e.getMessage(), e);
        }

    }

    private static void addDashboardAdminRightToExistingAdminGroups(Connection conn) {
        try {

            // get the list of admin groups
            String listOfAdminGroups = SchemaUtils.getConfigProperty(conn, "auth.admin-groups");

            if (StringUtils.isBlank(listOfAdminGroups)) {
                return;
            }

            // This uses the same comma and whitespace split as for admin users. Blank items are
            // skipped.
            String[] adminGroupNames = listOfAdminGroups.split("\\s*,\\s*");

            for (String adminGroup : adminGroupNames) {

                if (StringUtils.isBlank(adminGroup)) {
                    continue;
                }
                QueryRunner runner = new QueryRunner();
                String sql = "select group_id from tbl_group where group_name = ?";
                Number groupID = (Number) runner.query(conn, sql, adminGroup, new ScalarHandler());

                if (groupID == null) {
                    logger.warn("Admin group with group name: " + adminGroup + " not found.");
                    continue;
                }

                // Get all group attributes whose name starts with "admin-access-rights"
                sql = "select attrib_name, attrib_value from tbl_group_attribute where attrib_name like ? and group_id = ? ";

                // Group rights can be spread over several attributes: "admin-access-rights", then
                // "admin-access-rights.1", ".2" and so on. The LIKE prefix fetches all of them.
                Object args[] = { "admin-access-rights%", groupID };

                @SuppressWarnings("unchecked")
                // this query returns a list object
                List<Map<String, Object>> listOfAttributes = (List<Map<String, Object>>) runner.query(conn, sql, args, new MapListHandler());

                // A group with no access-rights attribute is left as it is; no attribute is
                // created for it.
                if (listOfAttributes.size() == 0) {
                    continue;
                }

                // Find the attribute with the highest numeric suffix (no suffix counts as 0)
                String maxKeyName = "";
                String maxKeyValue = "";
                int maxKeyNumber = -1;

                for (int i = 0; i < listOfAttributes.size(); i++) {

                    Map<String, Object> map = listOfAttributes.get(i);

                    String key = (String) map.get("attrib_name");
                    String value = (String) map.get("attrib_value");

                    String[] splitName = key.split("\\.");
                    // The text after the first dot is the part number. Example:
                    // "admin-access-rights.2" gives 2, and the bare name gives 0. A non-numeric
                    // suffix throws NumberFormatException, which the SQLException catch below does
                    // not cover, so the whole upgrade aborts.
                    int number = splitName.length > 1 ? Integer.parseInt(splitName[1]) : 0;

                    // Only the highest-numbered part is changed, because that is where new rights
                    // are appended.
                    if (number > maxKeyNumber) {
                        maxKeyNumber = number;
                        maxKeyName = key;
                        maxKeyValue = value;
                    }

                }

                String accessRightKey = maxKeyName;
                String accessRights = maxKeyValue;

                String newListOfAccessRights;
                if (StringUtils.isNotBlank(accessRights)) {
                    newListOfAccessRights = accessRights + "," + AccessRight.CanAccessDashboardSection.toString();
                } else {
                    newListOfAccessRights = AccessRight.CanAccessDashboardSection.toString();
                }

                int updated = 0;

                // Values longer than 255 characters go into a new continuation attribute
                if (newListOfAccessRights.length() <= 255) {
                    sql = "update tbl_group_attribute set attrib_value  = ?  where attrib_name = ? and group_id = ? ";
                    Object args2[] = { newListOfAccessRights, accessRightKey, groupID };
                    updated = runner.update(conn, sql, args2);
                } else {
                    // Over 255 characters, the last part is left unchanged and a new part numbered
                    // one higher is inserted. Example: last part ".2" leads to ".3".
                    sql = "insert into tbl_group_attribute  (attrib_name, attrib_value, group_id) values (?, ? , ?)";
                    if (maxKeyNumber >= 0) {
                        accessRightKey = "admin-access-rights." + (maxKeyNumber + 1);
                        // The continuation value starts with a comma. This keeps the same
                        // separator the in-place update would have added before the new right.
                        accessRights = "," + AccessRight.CanAccessDashboardSection.toString();
                    } else {
                        accessRightKey = "admin-access-rights";
                        accessRights = AccessRight.CanAccessDashboardSection.toString();
                    }

                    Object args2[] = { accessRightKey, accessRights, groupID };

                    updated = runner.update(conn, sql, args2);
                }

                // Both branches are expected to touch exactly one row. Anything else is only
                // logged.
                if (updated != 1) {
                    logger.warn("Unable to update group access rights.");
                }
            }

        } catch (SQLException e) {
            // SQL errors stop processing of the remaining groups but are not rethrown.
            logger.error("Unable to to update group access rights before preceding with upgrade. " + e.getMessage(), e);
        }
    }

    /**
     * Performs a database backup. If anything goes wrong we trap this fact but
     * try and finish anyhow.
     * 
     * @param currentSchemaVersion
     *            the current schema version (used for filename generation).
     * @param conn
     *            the connection to use.
     * @param config
     *            the database config object instance.
     * @param msgs
     *            the message receiver.
     */
    private static void performBackup(int currentSchemaVersion, Connection conn, ServerConfig config, MessageReceiver msgs) {
        // Every failure, including an unwritable backup directory, is logged and swallowed, so the
        // upgrade always goes on.
        try {
            logInfo("Performing a pre-upgrade database backup.", msgs);

            // The export uses the same connection as the upgrade, so it captures the data before
            // any upgrade step runs.
            DBExport exporter = new DBExport(conn, msgs);

            // The time part uses hyphens instead of colons because colons are not allowed in
            // Windows file names.
            FastDateFormat timeStampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");

            // The file name holds the pre-upgrade schema version and the time, so repeated upgrade
            // attempts produce separate files.
            String fileName = "schema-" + currentSchemaVersion + "-upgrade-backup-" + timeStampFormat.format(new Date()) + ".zip";

            String backupPath = new File(config.getBackupDir(), fileName).getAbsolutePath();

            exporter.exportDatabaseToZip(backupPath);

            logInfo("Backup saved to: " + backupPath + ". Size:" + new File(backupPath).length() + " bytes", msgs);

        } catch (Exception e) {
            logger.error("Unable to backup database before proceeding with upgrade. " + e.getMessage(), e);
        }
    }

    /**
     * Each message goes to both the server log and the receiver. msgs is dereferenced without a
     * null check, so callers must pass a receiver.
     */
    private static void logInfo(String msg, MessageReceiver msgs) {
        logger.info(msg);
        msgs.setMessage(msg);
    }

    // ##############################################################################################
    // #
    // # SCHEMA VERSION UPGRADES START HERE
    // #
    // ##############################################################################################

    /**
     * Upgrades the database schema and data to version 2.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion2(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        // Versions 2 to 10 use this hand-written form. It is the same sequence as doSchemaUpgrade:
        // run the script, store the version, then log.
        int upgradeToSchemaVersion = 2;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Adding office and department fields to user table.", msgs);

            runUpgradeScript("upg-2-1.sql", conn, config, msgs);

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            // Every failure, including from the version write, is wrapped with the target version
            // so the log shows which step stopped.
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 3.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion3(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 3;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Adding associated account field to printer usage log table.", msgs);

            runUpgradeScript("upg-3-1.sql", conn, config, msgs);

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 4.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion4(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 4;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Adding card_number field to user table.", msgs);

            runUpgradeScript("upg-4-1.sql", conn, config, msgs);

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 5.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion5(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 5;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Adding disabled_printing and disabled_printing_until fields to user table.", msgs);

            runUpgradeScript("upg-5-1.sql", conn, config, msgs);

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 6.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion6(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 6;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Adding net fields to user and creating net log table.", msgs);

            runUpgradeScript("upg-6-1.sql", conn, config, msgs);

            // Give the new net log table an initial sequence value.
            logInfo("Insert new sequence for net log table.", msgs);
            // A failed sequence insert is tolerated and does not block the version-6 upgrade. The
            // step still records version 6.
            try {
                DBInit.insertInitialSequenceValue(conn, "tbl_net_usage_log");
            } catch (Exception e) {
                logger.error("Unable to insert initial sequence for net log table.  Use default.", e);
            }

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 7.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion7(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 7;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Adding disabled_net and disabled_net_until fields to user table.", msgs);

            runUpgradeScript("upg-7-1.sql", conn, config, msgs);

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 8.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion8(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 8;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Adding color detection support to printer and printer log tables.", msgs);

            runUpgradeScript("upg-8-1.sql", conn, config, msgs);

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 9.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion9(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 9;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Changing some fields to be nullable and renaming account transaction comment. This can take some time, please wait ...", msgs);

            runUpgradeScript("upg-9-1.sql", conn, config, msgs);

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 10.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion10(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 10;
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);

            logInfo("Adding device_type to printer, job_type to printer usage log and transaction type to account transaction.", msgs);

            runUpgradeScript("upg-10-1.sql", conn, config, msgs);

            // Upgrade completed
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    /**
     * Upgrades the database schema and data to version 11.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion11(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 11;
        String upgradeScript = "upg-11-1.sql";
        String upgradeDescription = "Adding field required for new account features (sub accounts, invoicing, etc)";

        // Versions 11 and 12 keep their own methods but hand all the work to doSchemaUpgrade.
        doSchemaUpgrade(upgradeToSchemaVersion, upgradeScript, upgradeDescription, conn, config, msgs);
    }

    /**
     * Upgrades the database schema and data to version 12.
     * 
     * @param conn
     *            database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void upgradeToVersion12(Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        int upgradeToSchemaVersion = 12;
        String upgradeScript = "upg-12-1.sql";
        String upgradeDescription = "Adding sub_pin field to account and new pin index";

        doSchemaUpgrade(upgradeToSchemaVersion, upgradeScript, upgradeDescription, conn, config, msgs);
    }

    /**
     * Generic method for upgrading the schema by running a single upgrade
     * script and recording the new schema version.
     * 
     * @param upgradeToSchemaVersion
     *            the new schema version we want to upgrade to.
     * @param upgradeScript
     *            the script name that WE provide (so we can generate the path).
     * @param upgradeDescription
     *            the short description to show in the logging.
     * @param conn
     *            the database connection.
     * @param config
     *            the database config.
     * @param msgs
     *            the message receiver to push messages to for the UI.
     * @throws SQLException
     *             on error.
     */
    private static void doSchemaUpgrade(int upgradeToSchemaVersion, String upgradeScript, String upgradeDescription, Connection conn, ServerConfig config, MessageReceiver msgs)
            throws SQLException {
        // This is the shared step for a single-script upgrade. The ordering rule is the same as in
        // the hand-written steps: the new version is written only after the script succeeds.
        try {
            logInfo("Starting upgrade to schema version: " + upgradeToSchemaVersion, msgs);
            logInfo(upgradeDescription, msgs);
            runUpgradeScript(upgradeScript, conn, config, msgs);
            // If the script throws, this line is skipped and the stored version keeps its previous
            // value for this step.
            SchemaUtils.setDatabaseSchemaVersion(conn, upgradeToSchemaVersion);
            logInfo("Completed upgrading to schema version: " + upgradeToSchemaVersion, msgs);
        } catch (Exception e) {
            // The cause is kept, so the original SQL or script error stays in the logged stack
            // trace.
            throw new ApplicationException("Error occurred trying to upgrade to schema version: " + upgradeToSchemaVersion, e);
        }
    }

    // ##############################################################################################
    // #
    // # UTILS
    // #
    // ##############################################################################################

    /**
     * Generates the upgrade script path and runs it!
     * 
     * @param scriptName
     *            the script name we want to run (we will determine the path).
     * @param conn
     *            the database connection to use.
     * @param config
     *            the database configuration object.
     * @param msgs
     *            the message receiver to output messages to for the user.
     * @throws SQLException
     *             on error.
     */
    private static void runUpgradeScript(String scriptName, Connection conn, ServerConfig config, MessageReceiver msgs) throws SQLException {
        // The script name is resolved to a file path first, and then the script is run on the
        // given connection.
        String scriptPath = getDatabaseUpgradeScriptFile(scriptName, config);
        DatabaseUtils.runScript(conn, scriptPath, false, msgs);
    }

    /**
     * Generates the absolute path to a database upgrade script.
     * 
     * @param fileName
     *            the file name (no path).
     * @param config
     *            the DB configuration.
     * @return the absolute path of the upgrade script file.
     */
    private static String getDatabaseUpgradeScriptFile(String fileName, ServerConfig config) {
        // Example: "upg-13-1.sql" resolves to an absolute path ending in "upgrades/upg-13-1.sql",
        // under the script directory configured for this database.
        return new File(SchemaUtils.getDatabaseScriptDir(config), "upgrades/" + fileName).getAbsolutePath();
    }
}
