package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides features for deleting old data from the database.
 *
 */
public class DBDataDeleter {

    private static final Logger logger = LoggerFactory.getLogger(DBDataDeleter.class);

    /** Sends a debug message every 2000 delete rows processed. */
    private static final int DELETE_PROGRESS_ROWS = 2000;

    private final Connection _connection;
    private final MessageReceiver _msgReceiver;

    public DBDataDeleter(final Connection conn, final MessageReceiver msgReceiver) {
        _connection = conn;
        _msgReceiver = msgReceiver;

        // This switches off auto-commit on the caller's connection, and the connection is left
        // that way. Each delete step commits or rolls back itself.
        DatabaseUtils.setAutoCommit(_connection, false);
    }

    /**
     * Deletes all logs more than a number of days old.
     * @param deleteOlderThanDays the number of days, rows older than this date are deleted.
     */
    public void deleteOldLogs(int deleteOlderThanDays, boolean deleteAssociatedUsageLogsData) {

        // Account transactions are deleted before print usage logs. The unlink step for usage logs
        // therefore only updates transactions newer than the cutoff. An exception from any step
        // stops the steps after it.
        deleteOldAppLogs(deleteOlderThanDays);
        deleteOldAccountTransactionLogs(deleteOlderThanDays);
        deleteOldPrintUsageLogs(deleteOlderThanDays, deleteAssociatedUsageLogsData);
        deleteOldAuditLogs(deleteOlderThanDays);
    }

    public int deleteOldPrintUsageLogs(int deleteOlderThanDays, boolean deleteAssociated) {
        final String tableName = "tbl_printer_usage_log";
        final String idColumn = "printer_usage_log_id";

        List<Long> idsToDelete = getIDsToDelete(tableName, idColumn, "usage_date", deleteOlderThanDays);

        // Usage logs are deleted one row at a time. The other tables are cleared with a single
        // statement each.
        int deleted = deleteOldPrintUsageLogs(tableName, idColumn, idsToDelete);
        reportStatus("deleted-rows", Formatter.formatInteger(deleted, Locale.getDefault()), tableName);
        logger.info("Deleted {} rows from table '{}' more than {} days old.", deleted, tableName, deleteOlderThanDays);

        if (deleteAssociated) {
            // Clean up any associated rows with no other relationship to the print usage logs.
            deletePreviouslyAssociatedHardwareCheckRows();
            deletePreviouslyAssociatedRefundRequestRows();
        }
        return deleted;
    }

    private int deleteOldPrintUsageLogs(String tableName, String idColumn, List<Long> idsToDelete) {
        try (
                PreparedStatement deleteStmt = _connection.prepareStatement(
                        "delete from " + tableName + " where " + idColumn + " = ?");
                // clear any account transactions that reference this log ID
                PreparedStatement unlinkAcctTxnStmt = _connection.prepareStatement(
                        "update tbl_account_transaction" +
                        " set usage_log_type = NULL, " +
                                  "usage_log_id = NULL "+
                        " where usage_log_id = ?")
        )
        {
            int deleted = 0;

            for (Long id : idsToDelete) {
                // Each row is handled separately so that a failure on one ID doesn't stop the others.
                deleted = deleteUsageRowAndUnlinkAcctTxn(id, deleteStmt, unlinkAcctTxnStmt, tableName, deleted);
            }
            return deleted;
        }
        catch (SQLException e) {
            throw new DBToolException("Unable to delete old logs from " + tableName + ". " + e.getMessage(), e);
        }
    }

    /**
     * Unlink and delete for one ID are committed together. If either fails, both are rolled back,
     * the ID is skipped with only a debug log, and the count is returned unchanged. The count
     * rises only when a row was actually deleted.
     */
    private int deleteUsageRowAndUnlinkAcctTxn(Long id, PreparedStatement deleteStmt, PreparedStatement unlinkAccountTxnStmt, String tableName, int deletedCount) {
        try {
            // Step 1: clear any account transactions that reference this log ID
            unlinkAccountTxnStmt.setLong(1, id);
            unlinkAccountTxnStmt.execute();
            // Step 2: attempt to delete using the provided ID
            deleteStmt.setLong(1, id);
            deleteStmt.execute();
            DatabaseUtils.commitIfAutoCommitDisabled(_connection);

            if (deleteStmt.getUpdateCount() > 0) {
                deletedCount++;

                // Progress is reported after 2000, 4000, 6000 deleted rows, and so on.
                if (deletedCount % DELETE_PROGRESS_ROWS == 0) {
                    logger.debug("Deleted {} rows from table {} so far", deletedCount, tableName);
                    reportStatus("deleted-rows-so-far", Formatter.formatInteger(deletedCount, Locale.getDefault()), tableName);
                }
            }
        }
        catch (SQLException e) {
            try {
                DatabaseUtils.rollbackIfAutoCommitDisabled(_connection);
            }
            catch (SQLException e1) { /* do nothing */ }
            logger.debug("Error deleting ID {} from {}. {}", id, tableName, e.getMessage(), e);
        }
        return deletedCount;
    }

    private int deletePreviouslyAssociatedHardwareCheckRows() {
        return deletePreviouslyAssociatedUsageRowData(
                "tbl_print_hardware_check", "print_hardware_check_id",
                "tbl_printer_usage_log", "hardware_check_id");
    }

    private int deletePreviouslyAssociatedRefundRequestRows() {
        return deletePreviouslyAssociatedUsageRowData(
                "tbl_refund_request", "refund_request_id",
                "tbl_printer_usage_log", "refund_request_id");
    }

    /**
     * This removes every associated row that no remaining usage row references, including rows
     * that were never referenced at all. On SQLException the delete is rolled back, logged at
     * debug level, and 0 is returned.
     */
    private int deletePreviouslyAssociatedUsageRowData(String associatedTableName, String associatedIdColumn, String usageTableName, String usageIdColumn) {
        int deletedRows = 0;
        try (
            PreparedStatement deleteAssociatedDataStmt = _connection.prepareStatement(
                    "delete from " + associatedTableName +
                     " where " + associatedIdColumn + " NOT IN (select " + usageIdColumn + " from " + usageTableName +
                     " where " + usageIdColumn + " is not null)")
        )
        {
            deleteAssociatedDataStmt.execute();
            DatabaseUtils.commitIfAutoCommitDisabled(_connection);
            deletedRows = deleteAssociatedDataStmt.getUpdateCount();
            reportStatus("deleted-rows", Formatter.formatInteger(deletedRows, Locale.getDefault()), associatedTableName);
            logger.info("Deleted {} rows from table '{}'.", deletedRows, associatedTableName);
        }
        catch (SQLException e) {
            try {
                DatabaseUtils.rollbackIfAutoCommitDisabled(_connection);
            }
            catch (SQLException e1) { /* do nothing */ }
            logger.debug("Error deleting associated data from table {} from {}. {}", associatedTableName, e.getMessage(), e);
        }
        return deletedRows;
    }

    /**
     * Returns a list of row IDs in the provided table,
     * the rows are older than the provided number of days.
     */
    private List<Long> getIDsToDelete(String tableName, String idColumn, String dateColumn, int deleteOlderThanDays) {
        Date maxAge = calcMaxAge(deleteOlderThanDays);

        try {
            logger.info("Finding rows from rows from {} to delete, older than {}", tableName, maxAge);
            reportStatus("performing-deletion", Formatter.formatStandardDate(maxAge, Locale.getDefault()), tableName);

            try (
                PreparedStatement stmt = _connection.prepareStatement(
                        "select " + idColumn + " from " + tableName +
                        " where " + dateColumn + " <= ?")
            ) {
                stmt.setFetchSize(100);
                stmt.setTimestamp(1, new Timestamp(maxAge.getTime()));
                try (ResultSet rs = stmt.executeQuery()) {
                    // Every matching ID is loaded into memory before any delete runs. The fetch
                    // size and the initial capacity are only sizing hints.
                    List<Long> ids = new ArrayList<>(1000);
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    if (!ids.isEmpty()) {
                        reportStatus("found-rows-to-delete", Formatter.formatInteger(ids.size(), Locale.getDefault()), tableName);
                    }
                    logger.info("Found {} rows from {} to delete.", ids.size(), tableName);
                    return ids;
                }
            }
        }
        catch (SQLException e) {
            throw new DBToolException("Error determining rows to delete from table: " + tableName + ". " + e.getMessage(), e);
        }
    }

    /**
     * Deletes audit logs more than a number of days old.
     *
     * @param deleteOlderThanDays the number of days, rows older than this date are deleted
     * @return returns the number of rows deleted
     */
    public int deleteOldAuditLogs(int deleteOlderThanDays) {
        Date maxAge = calcMaxAge(deleteOlderThanDays);
        return performDeletion("tbl_audit_log", "modified_date", maxAge);
    }

    /**
     * Deletes application logs more than a number of days old.
     *
     * @param deleteOlderThanDays the number of days, rows older than this date are deleted
     * @return returns the number of rows deleted
     */
    public int deleteOldAppLogs(int deleteOlderThanDays) {
        Date maxAge = calcMaxAge(deleteOlderThanDays);
        return performDeletion("tbl_application_log", "log_date", maxAge);
    }

    /**
     * Deletes account transactions more than a number of days old.
     *
     * @param deleteOlderThanDays the number of days, rows older than this date are deleted
     * @return returns the number of rows deleted
     */
    public int deleteOldAccountTransactionLogs(int deleteOlderThanDays) {
        Date maxAge = calcMaxAge(deleteOlderThanDays);
        return performDeletion("tbl_account_transaction", "transaction_date", maxAge);
    }

    /**
     * Everything older than the cutoff goes in one statement and one commit. Any failure is
     * reported to the receiver and rethrown as DBToolException.
     */
    private int performDeletion(String tableName, String dateColumn, Date maxAge) {
        String sql = "delete from " + tableName + " where " + dateColumn + " <= ?";

        try (PreparedStatement ps = _connection.prepareStatement(sql)) {
            logger.debug("Deleting data from: {} older than {}", tableName, maxAge);
            reportStatus("performing-deletion", Formatter.formatStandardDate(maxAge, Locale.getDefault()), tableName);

            ps.setTimestamp(1, new Timestamp(maxAge.getTime()));

            int rowsDeleted = ps.executeUpdate();
            DatabaseUtils.commitIfAutoCommitDisabled(_connection);

            logger.debug("Deleted {} from table {}", rowsDeleted, tableName);
            reportStatus("deleted-rows", Formatter.formatInteger(rowsDeleted, Locale.getDefault()), tableName);
            logger.info("Deleted {} rows from table '{}' old than: {}", rowsDeleted, tableName, maxAge);

            return rowsDeleted;
        }
        catch (Exception e) {
            reportStatus("error-performing-deletion", tableName, e.getMessage());
            logger.error("Error performing deletion: {}. {}", dateColumn, e.getMessage(), e);
            throw new DBToolException("Error performing deletion from table: " + tableName + ". " + e.getMessage(), e);
        }
    }

    /**
     * Example: run at 14:00 with 7, the cutoff is 00:00 seven days earlier, so rows up to 7 days
     * 14 hours old are kept. Zero deletes everything up to now, and a negative value throws.
     */
    private Date calcMaxAge(int deleteOlderThanDays) {
        if (deleteOlderThanDays < 0) {
            throw new IllegalArgumentException("deleteOlderThanDays must 0 or greater");
        }
        else if (deleteOlderThanDays == 0) {
            // Delete all rows up to the current date/time.
            return new Date();
        }
        // The date deleteOlderThanDays ago, set to 00:00 h.
        return DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(), -deleteOlderThanDays));
    }

    private void reportStatus(String key, String... args) {
        // With a null receiver, status messages are skipped, but logging still happens.
        if (_msgReceiver != null) {
            // Message keys are looked up with the "DBDataDeleter." prefix, for example
            // "DBDataDeleter.deleted-rows".
            String msg = Messages.getString(getClass(), "DBDataDeleter." + key, args);
            _msgReceiver.setMessage(msg);
        }
    }
}
