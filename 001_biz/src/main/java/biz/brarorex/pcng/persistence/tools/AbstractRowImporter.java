/*
 * Wraps one JDBC prepared statement that writes rows into a single table, with the SQL text
 * supplied by a subclass. The constructor asks the subclass for the SQL and prepares it on the
 * given connection. Callers then either run rows one at a time through execute, which commits on
 * success, or queue them with addBatch and flush them with runBatchAndCommit. Both paths pass
 * values through sortValuesInStatementSequence and bind them with the stored JDBC types, and close
 * releases the statement.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.util.DatabaseUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRowImporter {
	
	@SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory.getLogger(AbstractRowImporter.class);
	
	private final Connection _connection;
	private final PreparedStatement _statement;
	private final List<String> _pkColumnNames;
	
	/**
	 * Per-parameter SQL types handed to DatabaseUtils.fillStatement; stays null until setJdbcTypes
	 * is called.
	 */
	private int[] _jdbcTypes;
	
	/**
	 * Set by addBatch and cleared after a flush, so runBatchAndCommit skips executeBatch when
	 * nothing is queued.
	 */
	private boolean _batchPending;
	
	public AbstractRowImporter(Connection connection
			, String operation
			, String tableName
			, List<DBImport.DBColumnDef> dbColumns
			, List<String> pkColumnNames
			, boolean conditionalOnModifiedTicks) throws SQLException, DBToolException {
		_connection = connection;
		_pkColumnNames = pkColumnNames;
		
		// buildStatementSQL runs inside this constructor, before any subclass constructor body, so
		// an override can rely only on its arguments and not on subclass fields.
		String sql = buildStatementSQL(tableName, dbColumns, conditionalOnModifiedTicks);
		logger.debug(operation + " SQL: " + sql);
		_statement = _connection.prepareStatement(sql);	
	}

	public List<String> getPkColumnNames() {
		return _pkColumnNames;
	}

	public void setJdbcTypes(int[] jdbcTypes) {
		_jdbcTypes = jdbcTypes;
	}

	public int[] getJdbcTypes() {
		return _jdbcTypes;
	}

	/**
	 * The default keeps the caller's order; a subclass whose SQL lists parameters in another order
	 * can override this to reorder values before binding.
	 */
	public Object[] sortValuesInStatementSequence(Object[] dbValues) {
		return dbValues;	
	}
	
	public boolean execute(Object[] dbValues) throws SQLException {
		Object[] values = sortValuesInStatementSequence(dbValues);
		DatabaseUtils.fillStatement(_statement, values, _jdbcTypes);
		boolean isResultSet = _statement.execute();
		boolean success;
		if (isResultSet) {
			success = true;
		} else {
			// Check the number of rows updated
			int count = _statement.getUpdateCount();
			// A count of zero means no row matched, for example an update whose key is absent, and
			// the caller then sees false and no commit happens.
			success = (count != 0);
		}
		if (success) {
			DatabaseUtils.commitIfAutoCommitDisabled(_connection);
		}
		return success;
	}
	
	public void addBatch(Object[] dbValues) throws SQLException {
		Object[] values = sortValuesInStatementSequence(dbValues);
		DatabaseUtils.fillStatement(_statement, values, _jdbcTypes);
		_statement.addBatch();
		_batchPending = true;
	}
	
	public int runBatchAndCommit() throws SQLException {
		int total = 0;
		if (_batchPending) {
			int[] result = _statement.executeBatch();
			DatabaseUtils.commitIfAutoCommitDisabled(_connection);
			_batchPending = false;
			// The result is the sum of the per-statement counts the driver reports; with nothing
			// pending it is 0.
			for (int count : result) {
				total += count;
			}
		}
		return total;
	}
	
	public void close() {
		DbUtils.closeQuietly(_statement);
	}

	protected abstract String buildStatementSQL(String tableName, List<DBImport.DBColumnDef> dbColumns
			, boolean conditionalOnModifiedTicks);
}
