/*
 * Marks duplicate active rows as deleted in the user, printer and shared-account tables, over one
 * connection the caller supplies. The constructor turns auto-commit off, and each duplicate group
 * is then committed or rolled back on its own. A failure in one group therefore leaves the other
 * groups as they were. For each table, a grouping query finds the key values shared by more than
 * one active row. One reusable update then marks every row of the group except the lowest id.
 * Errors are logged rather than thrown, and status text goes to an optional receiver.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBMaintenance {
    private static final Log logger = LogFactory.getLog(DBMaintenance.class);

    /**
     * Supplied by the caller. The class turns auto-commit off on it and commits per group, but
     * never closes it.
     */
    private Connection _connection;

    /**
     * May be null, in which case reportStatus does nothing.
     */
    private MessageReceiver _msgReceiver;

    public DBMaintenance(Connection conn, MessageReceiver msgReceiver) {
        _connection = conn;
        _msgReceiver = msgReceiver;
        // Turned off so that each group's update can be committed or rolled back as a unit by the
        // per-group calls in removeDuplicates.
        DatabaseUtils.setAutoCommit(_connection, false);
    }

    /**
     * Each check is stored in its own variable before the OR, so all three tables are always
     * processed and none is skipped by short-circuiting.
     */
    public boolean removeDuplicates() {
        boolean usersFixed = removeDuplicates("users", "tbl_user", "user_id",
                                              new String[]{ "user_name" }, null);

        boolean printersFixed = removeDuplicates("printers", "tbl_printer", "printer_id",
                                                 new String[]{ "server_name",
                                                              "printer_name"
                                                 }, null);

        // For accounts the key is the lower-cased name pair, and only SHARED accounts are checked.
        // The extra clause starts with "and" because it is appended after deleted = 'N'.
        boolean accountsFixed = removeDuplicates("accounts", "tbl_account", "account_id",
                                                 new String[]{ "account_name_lower",
                                                              "sub_name_lower"
                                                 }, "and account_type = 'SHARED'");

        return usersFixed || printersFixed || accountsFixed;
    }

    /**
     * Automatically remove any duplicated entries in the given table.
     * 
     * Duplicate entries are marked as deleted.<br>
     * One entry with the same unique criteria (including deleted flag) will be preserved. That
     * entry is the oldest entry based on the primary key id (the earlier created entry).
     * 
     * @return true if one or more duplicates were found and fixed.
     */
    private boolean removeDuplicates(String entityDescription, String tableName, String idColumn,
                                     String[] uniqueColumns, String additionalWhere) {

        if (logger.isDebugEnabled()) {
            logger.debug("Checking for duplicate " + entityDescription);
        }

        // For printers this produces: select min(printer_id), count(*), server_name, printer_name
        // from tbl_printer where deleted = 'N' group by server_name, printer_name having count(*)
        // > 1. Columns from 3 onward hold the key values in order.
        String dupeSQL = "select min(" + idColumn + "), count(*), "
                + StringUtils.join(uniqueColumns, ", ") + " from " + tableName + " "
                + " where deleted = 'N' " + (additionalWhere == null ? "" : additionalWhere)
                + " group by " + StringUtils.join(uniqueColumns, ", ")
                + " having count(*) > 1";

        PreparedStatement dupeStmt = null;
        ResultSet dupeRS = null;
        PreparedStatement deleteStmt = null;

        boolean duplicatesFixed = false;
        try {
            dupeStmt = _connection.prepareStatement(dupeSQL);
            dupeRS = dupeStmt.executeQuery();

            while (dupeRS.next()) {
                // Prepared lazily on the first duplicate group and reused for the rest, so a table
                // with no duplicates never prepares it.
                if (deleteStmt == null) {

                    // create the stmt for deleting all but one of the duplicates
                    StringBuilder deleteSQL = new StringBuilder();
                    deleteSQL.append("update ").append(tableName);
                    deleteSQL
                            .append(" set deleted = 'Y', deleted_date = ?, modified_date = ?, modified_by = ? ");
                    deleteSQL.append(" where ");
                    // Excludes the row being kept and touches only rows still active, matching the
                    // filter of the grouping query.
                    deleteSQL.append(idColumn).append(" <> ? and deleted = 'N' ");

                    if (additionalWhere != null) {
                        deleteSQL.append(additionalWhere);
                    }

                    // loop through the unique columns and include them in the 'where' clause
                    for (int i = 0; i < uniqueColumns.length; i++) {
                        deleteSQL.append(" and ").append(uniqueColumns[i]).append(" = ? ");
                    }

                    deleteStmt = _connection.prepareStatement(deleteSQL.toString());
                }

                // The lowest id in the group is the one kept.
                long idToKeep = dupeRS.getLong(1);
                int duplicateCount = dupeRS.getInt(2);
                String[] uniqueName = new String[uniqueColumns.length];
                for (int i = 0; i < uniqueColumns.length; i++) {
                    // Key values are read as strings. A null key value binds as null, so "= ?"
                    // matches no rows, delCount is 0, and that group is rolled back and logged.
                    uniqueName[i] = dupeRS.getString(i + 3); // the unique column values
                }

                logger
                        .warn("Found " + duplicateCount + " " + entityDescription + " with same name "
                                + "(" + StringUtils.join(uniqueName, "\\") + "). " + "Removing "
                                + (duplicateCount - 1) + " duplicates and keeping "
                                + "the oldest with id: " + idToKeep);

                // now update all other entries marking them as deleted
                deleteStmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                deleteStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                deleteStmt.setString(3, "[system] (duplicate)");
                // Parameter 4 is the kept id. Parameters 5 onward are the key values, in the same
                // order as the where clause built above.
                deleteStmt.setLong(4, idToKeep);
                for (int i = 0; i < uniqueColumns.length; i++) {
                    deleteStmt.setString(5 + i, uniqueName[i]);
                }

                try {
                    int delCount = deleteStmt.executeUpdate();
                    // For example, a group of 3 must update exactly 2 rows. Only then is it
                    // committed; any other count rolls the group back, so it is either fully
                    // marked or left untouched.
                    if (delCount == (duplicateCount - 1)) {
                        duplicatesFixed = true;
                        DatabaseUtils.commitIfAutoCommitDisabled(_connection);
                    } else {
                        DatabaseUtils.rollbackIfAutoCommitDisabled(_connection);

                        logger.error("Problem occurred deleting duplicate " + entityDescription
                                            + " with name: " + StringUtils.join(uniqueName, "\\") + ". "
                                            + "Expected to delete " + (duplicateCount - 1)
                                            + " but " + delCount + " were deleted. "
                                            + "Rolling back transaction.");
                    }
                } catch (SQLException delEx) {
                    // Don't stop the processing if an error occurs
                    DatabaseUtils.rollbackIfAutoCommitDisabled(_connection);

                    logger.error("Problem occurred deleting duplicate " + entityDescription
                                         + " with name: " + StringUtils.join(uniqueName, ", ") + ". "
                                         + delEx.getMessage(), delEx);
                }
            }

        } catch (Exception e) {
            logger.error("Problem occurred checking for duplicate " + entityDescription + ". "
                                 + e.getMessage(), e);
        } finally {
            // Closing is done quietly in finally, so a failed close does not hide the method's
            // result.
            DbUtils.closeQuietly(deleteStmt);
            DbUtils.closeQuietly(dupeStmt);
            DbUtils.closeQuietly(dupeRS);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Completed checking for duplicate " + entityDescription);
        }
        return duplicatesFixed;
    }

    /**
     * Report the state of the maintenance process to the message receiver, if any.
     */
    public void reportStatus(String key, String... args) {
        // Does nothing without a receiver. Keys are prefixed "DBMaintenance.", so "done" looks up
        // "DBMaintenance.done".
        if (_msgReceiver != null) {
            String msg = Messages.getString(getClass(), "DBMaintenance." + key, args);
            _msgReceiver.setMessage(msg);
        }
    }

    /**
     * For testing this code.
     */
    public static void main(String[] args) throws Exception {
        ServerConfig conf = ServerConfig.getInstance();

        Connection conn = SchemaUtils.openConnection(conf);

        // Runs the full duplicate check against the configured database, with no message receiver.
        DBMaintenance dbm = new DBMaintenance(conn, null);
        boolean fixed = dbm.removeDuplicates();

        System.out.println("Fixed: " + fixed);
    }
}
