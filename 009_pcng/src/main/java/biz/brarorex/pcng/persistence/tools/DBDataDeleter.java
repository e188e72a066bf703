/*
 * Purges old rows from the application log, account transaction, and print and net usage log
 * tables over a JDBC connection whose auto-commit the constructor turns off. Each public entry
 * point turns a day count into a cutoff with calcMaxAge and removes rows dated at or before it.
 * Application logs and account transactions are removed in one bulk delete each. Usage logs are
 * first listed by ID, then deleted one at a time, each after clearing the account transactions
 * that point at it and each with its own commit. Progress goes to the optional MessageReceiver
 * through reportStatus.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.SystemOutMessageReceiver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBDataDeleter {
	private static final Log logger = LogFactory.getLog(DBDataDeleter.class);
	
	/**
	 * Progress is reported each time a usage table's running deletion count reaches a multiple of
	 * this, for example at 2000 and 4000.
	 */
	private static final int DELETE_PROGRESS_ROWS = 2000;
	
	private Connection _connection;
	
	private MessageReceiver _msgReceiver;
	
	public DBDataDeleter(Connection conn, MessageReceiver msgReceiver) {
		_connection = conn;
		_msgReceiver = msgReceiver;
		
		// With auto-commit off, the commitIfAutoCommitDisabled calls below decide when work is
		// committed.
		DatabaseUtils.setAutoCommit(_connection, false);
	}
	

	/**
	 * Runs app logs, then account transactions, then print and net usage logs; a failure in either
	 * bulk step throws and stops the later steps.
	 */
	public void deleteOldLogs(int deleteOlderThanDays) {
		deleteOldAppLogs(deleteOlderThanDays);		
		deleteOldAccountTransactionLogs(deleteOlderThanDays);
		deleteOldPrintUsageLogs(deleteOlderThanDays);
		deleteOldNetUsageLogs(deleteOlderThanDays);
	}

	
	public int deleteOldPrintUsageLogs(int deleteOlderThanDays) {
		return deleteOldUsageLogs("PRINT", deleteOlderThanDays);
	}
	
	public int deleteOldNetUsageLogs(int deleteOlderThanDays) {
		return deleteOldUsageLogs("NET", deleteOlderThanDays);
	}
	
	/**
	 * Only PRINT and NET pass this check, so they are the only values concatenated into the update
	 * statement.
	 */
	private int deleteOldUsageLogs(String usageLogType, int deleteOlderThanDays) {
		String tableName;
		String idColumn;

		if ("PRINT".equals(usageLogType)) {
			tableName = "tbl_printer_usage_log";
			idColumn = "printer_usage_log_id";

		} else if ("NET".equals(usageLogType)) {
			tableName = "tbl_net_usage_log";
			idColumn = "net_usage_log_id";
		} else {
			throw new DBToolException("Unknown usage type: " + usageLogType);
		}
		
		List<Long> idsToDelete = getIDsToDelete(tableName, idColumn, "usage_date", deleteOlderThanDays);
		PreparedStatement deleteStmt = null;
		PreparedStatement unlinkAcctTxnStmt = null;
		
		int deleted = 0;
		
		try {
			deleteStmt = _connection.prepareStatement("delete from " + tableName + " where " + idColumn + " = ?");
			
			unlinkAcctTxnStmt = _connection.prepareStatement(
					"update tbl_account_transaction" + 
					" set usage_log_type = NULL, usage_log_id = NULL " +
					" where usage_log_type = '" + usageLogType + "'" +
					" and usage_log_id = ?");
	
			// A failing row is rolled back and skipped inside the helper, so the loop goes on;
			// only errors while preparing the statements end the run.
			for (Long id : idsToDelete) {
				deleted = deleteUsageRowAndUnlinkAcctTxn(id, deleteStmt, unlinkAcctTxnStmt, tableName, deleted);
			}

		} catch (SQLException e) {
			throw new DBToolException("Unable to delete old logs from " + tableName + ". " + e.getMessage(), e);
			
		} finally {
			DbUtils.closeQuietly(deleteStmt);
			DbUtils.closeQuietly(unlinkAcctTxnStmt);
		}

		// Inform of completion
		reportStatus("deleted-rows", Formatter.formatInteger(deleted, Locale.getDefault()), tableName);
		logger.info("Deleted " + deleted + " rows from table '" + tableName + "' more than " + deleteOlderThanDays + " days old.");

		return deleted;
	}


	/**
	 * Returns deletedCount plus one when a row was actually removed, otherwise unchanged, so the
	 * caller threads the running total through each call.
	 */
	private int deleteUsageRowAndUnlinkAcctTxn(Long id, PreparedStatement deleteStmt,
			PreparedStatement unlinkAccountTxnStmt, String tableName, int deletedCount) {
		
		try {
			// note: order is important here
			unlinkAccountTxnStmt.setLong(1, id);
			// Clearing usage_log_type and usage_log_id first means no transaction still names this
			// row once it is deleted.
			unlinkAccountTxnStmt.execute();

			deleteStmt.setLong(1, id);
			deleteStmt.execute();
			
			// Committing per row keeps each unlink-and-delete pair together while earlier rows
			// survive a later failure.
			DatabaseUtils.commitIfAutoCommitDisabled(_connection);

			// An update count of zero, when no row matched the ID, is not counted.
			if (deleteStmt.getUpdateCount() > 0) {
				deletedCount++;
				
				if ((deletedCount % DELETE_PROGRESS_ROWS) == 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("Deleted " + deletedCount + " rows from table " + tableName + " so far");
					}
					reportStatus("deleted-rows-so-far", Formatter.formatInteger(deletedCount, Locale.getDefault()), tableName);
				}
			}
			
		} catch (SQLException e) {
			try {
				// Also undoes the uncommitted unlink for this ID.
				DatabaseUtils.rollbackIfAutoCommitDisabled(_connection);

			} catch (SQLException e1) {
				// ignore
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Error deleting ID " + id + " from " + tableName + ". " + e.getMessage(), e);
			}
			// note: ignore individual problems
		}
		return deletedCount;
	}


	/**
	 * Loads every matching ID into memory before any deletion starts. The comparison is <=, so
	 * rows dated exactly at the cutoff are included.
	 */
	public List<Long> getIDsToDelete(String tableName, String idColumn, String dateColumn, int deleteOlderThanDays) {
		Date maxAge = calcMaxAge(deleteOlderThanDays);
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.info("Finding rows from rows from " + tableName + " to delete, older than " + maxAge);
			reportStatus("performing-deletion", Formatter.formatStandardDate(maxAge, Locale.getDefault()), tableName);

			stmt = _connection.prepareStatement("select " + idColumn + " from " + tableName + " where " + dateColumn + " <= ?");
			// Fetch size hints to the driver to pull 100 rows per round trip.
			stmt.setFetchSize(100);
			stmt.setTimestamp(1, new Timestamp(maxAge.getTime()));
			
			rs = stmt.executeQuery();
			
			List<Long> ids = new ArrayList<Long>(1000);
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			
			// The found-rows message is skipped when nothing matched, though the log line is
			// always written.
			if (ids.size() > 0) {
				reportStatus("found-rows-to-delete", Formatter.formatInteger(ids.size(), Locale.getDefault()), tableName);
			}
			logger.info("Found " + ids.size() + " rows from " + tableName + " to delete.");
			
			return ids;
			
		} catch (SQLException e) {
			throw new DBToolException("Error determining rows to delete from table: " + tableName + ". " + e.getMessage(), e);
			
		} finally {
			DbUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(rs);
		}
	}
	
	
	
	public int deleteOldAppLogs(int deleteOlderThanDays) {
		Date maxAge = calcMaxAge(deleteOlderThanDays);

		return performDeletion("tbl_application_log", "log_date", maxAge);
	}

	
	public int deleteOldAccountTransactionLogs(int deleteOlderThanDays) {
		Date maxAge = calcMaxAge(deleteOlderThanDays);

		return performDeletion("tbl_account_transaction", "transaction_date", maxAge);
	}
	

	/**
	 * Removes all qualifying rows with one statement and one commit. Any exception, not only
	 * SQLException, is reported to the receiver, logged and rethrown as DBToolException.
	 */
	private int performDeletion(String tableName, String dateColumn, Date maxAge) {
		String sql = "delete from " + tableName + " where " + dateColumn + " <= ?";
		
		PreparedStatement ps = null;
		try {
			logger.debug("Deleting data from: " + tableName + " older than " + maxAge);
			reportStatus("performing-deletion", Formatter.formatStandardDate(maxAge, Locale.getDefault()), tableName);
			
			ps = _connection.prepareStatement(sql);
			ps.setTimestamp(1, new Timestamp(maxAge.getTime()));
			
			int rowsDeleted = ps.executeUpdate();
			DatabaseUtils.commitIfAutoCommitDisabled(_connection);
			
			logger.debug("Deleted " + rowsDeleted + " from table " + tableName);
			
			reportStatus("deleted-rows", Formatter.formatInteger(rowsDeleted, Locale.getDefault()), tableName);
			logger.info("Deleted " + rowsDeleted + " rows from table '" + tableName + "' old than: " + maxAge);

			return rowsDeleted;
			
		} catch (Exception e) {
			reportStatus("error-performing-deletion", tableName, e.getMessage());
			logger.error("Error performing deletion: " + dateColumn + ". " + e.getMessage(), e);
			throw new DBToolException("Error performing deletion from table: " + tableName + ". " + e.getMessage(), e);
			
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}
	

	/**
	 * Example: 5 gives the date five days before now, passed through DateTimeUtils.truncateTime. 0
	 * gives the current instant, so every row dated up to now qualifies. Negative values throw.
	 */
	private Date calcMaxAge(int deleteOlderThanDays) {
		if (deleteOlderThanDays < 0) {
			throw new IllegalArgumentException("deleteOlderThanDays must 0 or greater");
			
		} else if (deleteOlderThanDays == 0) {
			// date == right now
			return new Date();
			
		} else {
			return DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(), -deleteOlderThanDays));
		}
	}

	/**
	 * Keys are prefixed, so deleted-rows becomes DBDataDeleter.deleted-rows, and args fill the
	 * message; with no receiver nothing is looked up.
	 */
	public void reportStatus(String key, String... args) {
		if (_msgReceiver != null) {
			String msg = Messages.getString(getClass(), "DBDataDeleter." + key, args);
			_msgReceiver.setMessage(msg);
		}
	}

	
	
	/**
	 * Standalone run: opens a connection from the server configuration and purges all four tables
	 * of rows older than five days, sending progress to a SystemOutMessageReceiver.
	 */
	public static void main(String[] args) throws Exception {
		ServerConfig config = ServerConfig.getInstance();
		Connection conn = SchemaUtils.openConnection(config);
		
		DBDataDeleter deleter = new DBDataDeleter(conn, new SystemOutMessageReceiver());
		deleter.deleteOldLogs(5);
	}
}
