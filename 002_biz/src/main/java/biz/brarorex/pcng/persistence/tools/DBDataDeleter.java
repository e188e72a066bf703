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
 * Provides a number of methods for deleting data from the normal tables.
 */
public class DBDataDeleter {

  private static final Logger logger = LoggerFactory.getLogger(DBDataDeleter.class);

  /**
   * Progress is reported at every 2000th deleted print usage row: 2000, 4000, 6000 and so on.
   */
  private static final int DELETE_PROGRESS_ROWS = 2000;

  private final Connection _connection;
  private final MessageReceiver _msgReceiver;

  /**
   * @param msgReceiver an optional MessageReceiver to be notified
   */
  public DBDataDeleter(Connection conn, MessageReceiver msgReceiver) {
    _connection = conn;
    // msgReceiver may be null, in which case reportStatus does nothing. Note that autocommit is
    // switched off on the caller's connection too.
    _msgReceiver = msgReceiver;
    // We need to commit manually as we don't care if things blow up... this lets us get the most
    // out of data we can manage.
    DatabaseUtils.setAutoCommit(_connection, false);
  }

  /**
   * Will delete logs older than a certain date
   */
  public void deleteOldLogs(int deleteOlderThanDays) {

    // Each step commits its own work. If a step throws DBToolException, the later steps do not
    // run, but earlier deletions stay committed. Account transactions go before print usage logs,
    // so the per-row unlink only touches transactions newer than the cutoff.
    deleteOldAppLogs(deleteOlderThanDays);

    deleteOldAccountTransactionLogs(deleteOlderThanDays);

    deleteOldPrintUsageLogs(deleteOlderThanDays);

    deleteOldAuditLogs(deleteOlderThanDays);
  }

  /**
   * Deletes old print usage logs and unlinks any account transactions which are associated with
   * them.
   *
   * @param deleteOlderThanDays limit
   * @return the number of logs deleted.
   */
  public int deleteOldPrintUsageLogs(int deleteOlderThanDays) {

    String tableName = "tbl_printer_usage_log";
    String idColumn = "printer_usage_log_id";

    // All matching IDs are loaded into memory first, then deleted one by one.
    List<Long>
        idsToDelete =
        getIDsToDelete(tableName, idColumn, "usage_date", deleteOlderThanDays);

    // Each row is its own transaction, so one failing row does not undo the others.
    int deleted = deleteOldPrintUsageLogs(tableName, idColumn, idsToDelete);

    reportStatus("deleted-rows", Formatter.formatInteger(deleted, Locale.getDefault()), tableName);

    logger.info("Deleted {} rows from table '{}' more than {} days old.",
                deleted,
                tableName,
                deleteOlderThanDays);

    return deleted;
  }

  private int deleteOldPrintUsageLogs(String tableName,
                                      String idColumn,
                                      List<Long> idsToDelete) {

    int deleted = 0;

    try (PreparedStatement deleteStmt = _connection.prepareStatement("delete from "
                                                                     + tableName
                                                                     + " where "
                                                                     + idColumn
                                                                     + " = ?");

         PreparedStatement unlinkAcctTxnStmt = _connection.prepareStatement(
             "update tbl_account_transaction set usage_log_type = NULL, usage_log_id = NULL  where usage_log_id = ?")) {

      // Per-row failures are swallowed inside the helper, so the loop always reaches the end of
      // the list.
      for (Long id : idsToDelete) {

        // delete the usage row and unlink any linked account transactions
        deleted = deleteUsageRowAndUnlinkAcctTxn(id, deleteStmt, unlinkAcctTxnStmt, tableName,
                                                 deleted);
      }
      return deleted;
    } catch (SQLException e) {
      throw new DBToolException("Unable to delete old logs from " + tableName + ". " + e.getMessage(),
                                e);
    }
  }

  private int deleteUsageRowAndUnlinkAcctTxn(Long id,
                                             PreparedStatement deleteStmt,
                                             PreparedStatement unlinkAcctTxnStmt,
                                             String tableName,
                                             int deleted) {

    try {

      // unlink account transactions if necessary
      unlinkAcctTxnStmt.setLong(1, id);
      // Unlinking comes before the delete, so no account transaction is left pointing at a removed
      // usage log. Both statements are committed together below.
      unlinkAcctTxnStmt.execute();

      // delete the usage log
      deleteStmt.setLong(1, id);
      deleteStmt.execute();
      DatabaseUtils.commitIfAutoCommitDisabled(_connection);

      // A row already gone when deleted has an update count of 0 and is not counted.
      if (deleteStmt.getUpdateCount() > 0) {
        deleted++;
        if (deleted % DELETE_PROGRESS_ROWS == 0) {
          logger.debug("Deleted {} rows from table {} so far",
                       deleted,
                       tableName);

          reportStatus("deleted-rows-so-far",
                       Formatter.formatInteger(deleted, Locale.getDefault()),
                       tableName);
        }
      }
    } catch (SQLException e) {
      try {
        // The rollback also undoes this row's unlink, so the usage log and its transactions stay
        // as they were. The row is skipped uncounted and logged only at debug level.
        DatabaseUtils.rollbackIfAutoCommitDisabled(_connection);
      } catch (SQLException e1) {
        // ignored
      }
      logger.debug("Error deleting ID {} from {}. {}",
                   id,
                   tableName,
                   e.getMessage(),
                   e);
    }

    // Returns the running count. The caller feeds it back in for the next row.
    return deleted;
  }

  /**
   * Retrieves list of id's to delete from a tables that match constraints.
   *
   * @param tableName        Table to retrieve IDs for
   * @param idColumn         The name of the ID column to return
   * @param dateColumn       The names of the date column to use for comparison against
   *                         deleteOlderThanDays
   * @param deleteOlderThanDays The maximum age of records to delete.
   * @return list of IDs to delete
   */
  private List<Long> getIDsToDelete(String tableName,
                                    String idColumn,
                                    String dateColumn,
                                    int deleteOlderThanDays) {

    Date maxAge = calcMaxAge(deleteOlderThanDays);

    try {

      logger.info("Finding rows from rows from {} to delete, older than {}",
                  tableName,
                  maxAge);

      reportStatus("performing-deletion",
                   Formatter.formatStandardDate(maxAge, Locale.getDefault()),
                   tableName);

      // "<=" includes rows dated exactly at the cutoff.
      try (PreparedStatement stmt = _connection.prepareStatement("select " + idColumn + " from "
                                                                 + tableName
                                                                 + " where "
                                                                 + dateColumn
                                                                 + " <= ?")) {

        // Rows are fetched 100 per round trip.
        stmt.setFetchSize(100);
        stmt.setTimestamp(1, new Timestamp(maxAge.getTime()));

        try (ResultSet rs = stmt.executeQuery()) {

          // 1000 is only an initial capacity; the list grows as needed.
          List<Long> ids = new ArrayList<>(1000);

          while (rs.next()) {
            ids.add(rs.getLong(1));
          }

          // The status message is skipped when nothing matches, but the count is always logged.
          if (ids.size() > 0) {
            reportStatus("found-rows-to-delete",
                         Formatter.formatInteger(ids.size(), Locale.getDefault()),
                         tableName);
          }

          logger.info("Found {} rows from {} to delete.", ids.size(), tableName);

          return ids;
        }
      }
    } catch (SQLException e) {
      throw new DBToolException("Error determining rows to delete from table: "
                                + tableName
                                + ". "
                                + e.getMessage(), e);
    }
  }

  /**
   * Audit rows are aged by modified_date, not by creation.
   */
  public int deleteOldAuditLogs(int deleteOlderThanDays) {
    Date maxAge = calcMaxAge(deleteOlderThanDays);
    return performDeletion("tbl_audit_log", "modified_date", maxAge);
  }

  /**
   * Will delete application logs (but not transaction logs). Parameters will define the maximum age
   * for logs to delete.
   *
   * @param deleteOlderThanDays limit (zero means to delete all logs)
   * @return number of rows deleted
   */
  public int deleteOldAppLogs(int deleteOlderThanDays) {
    Date maxAge = calcMaxAge(deleteOlderThanDays);
    return performDeletion("tbl_application_log", "log_date", maxAge);
  }

  /**
   * Will delete transaction logs older than a specific date.
   *
   * @param deleteOlderThanDays limit (zero means to delete all transactions)
   * @return number of rows deleted
   */
  public int deleteOldAccountTransactionLogs(int deleteOlderThanDays) {
    Date maxAge = calcMaxAge(deleteOlderThanDays);
    return performDeletion("tbl_account_transaction", "transaction_date", maxAge);
  }

  private int performDeletion(String tableName, String dateColumn, Date maxAge) {

    // A single statement per table, so a table is cleared all at once or not at all. tableName and
    // dateColumn are concatenated into the SQL, so callers pass only fixed names.
    String sql = "delete from " + tableName + " where " + dateColumn + " <= ?";

    try (PreparedStatement ps = _connection.prepareStatement(sql)) {
      logger.debug("Deleting data from: {} older than {}", tableName, maxAge);
      reportStatus("performing-deletion",
                   Formatter.formatStandardDate(maxAge, Locale.getDefault()),
                   tableName);

      ps.setTimestamp(1, new Timestamp(maxAge.getTime()));
      int rowsDeleted = ps.executeUpdate();
      // Committed before any status is reported, so the reported count reflects committed rows.
      DatabaseUtils.commitIfAutoCommitDisabled(_connection);

      logger.debug("Deleted {} from table {}", rowsDeleted, tableName);

      reportStatus("deleted-rows",
                   Formatter.formatInteger(rowsDeleted, Locale.getDefault()),
                   tableName);

      logger.info("Deleted {} rows from table '{}' old than: {}",
                  rowsDeleted,
                  tableName,
                  maxAge);

      return rowsDeleted;
    } catch (Exception e) {
      // The error is reported to the receiver and logged, then rethrown wrapped as
      // DBToolException.
      reportStatus("error-performing-deletion", tableName, e.getMessage());
      logger.error("Error performing deletion: {}. {}",
                   dateColumn,
                   e.getMessage(),
                   e);

      throw new DBToolException("Error performing deletion from table: "
                                + tableName
                                + ". "
                                + e.getMessage(), e);
    }
  }

  private Date calcMaxAge(int deleteOlderThanDays) {
    // Negative ages are rejected before any query runs.
    if (deleteOlderThanDays < 0) {
      throw new IllegalArgumentException("deleteOlderThanDays must 0 or greater");
    }

    // Zero uses the current instant, untruncated, so everything dated up to now is deleted.
    if (deleteOlderThanDays == 0) {
      return new Date();
    }

    // Otherwise the days are subtracted from now and the result passed through
    // DateTimeUtils.truncateTime. For example, 30 subtracts thirty days from the current moment
    // before truncating.
    return DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(),
                                                            -deleteOlderThanDays));
  }

  private void reportStatus(String key, String... args) {
    if (_msgReceiver != null) {
      // Message keys are prefixed with the class name, e.g. "deleted-rows" looks up
      // "DBDataDeleter.deleted-rows" with args as its parameters.
      String msg = Messages.getString(getClass(), "DBDataDeleter." + key, args);
      _msgReceiver.setMessage(msg);
    }

  }
}
