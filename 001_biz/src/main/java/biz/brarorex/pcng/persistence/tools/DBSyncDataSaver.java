/*
 * Takes a parsed export table by table and writes its rows into the database, inserting new rows
 * and updating existing ones. startData checks the header, startTable resolves columns and key
 * columns and builds an inserter and an updater, saveRow converts and routes each row, and
 * endTable flushes leftover batches and closes both helpers. Per table one of three strategies
 * separates new rows from existing ones: a full delete then inserts only, a loaded set of key
 * values, or an update attempt with an insert as fallback. Insert and update counts and the
 * progress total carry across tables.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the incremental updates of database entities and attributes.
 */
public class DBSyncDataSaver implements DataSaver {

	private static final Logger logger = LoggerFactory.getLogger(DBSyncDataSaver.class);
	
	private static final int IMPORT_PROGRESS_ROWS = 1000;
	private static final int BATCH_SIZE = 100;
	
	/**
	 * Threshold on existing rows divided by incoming rows; above it, loading every key into memory
	 * is skipped in favour of per-row update-then-insert.
	 */
	private static final int PK_MAP_EXISTING_TO_NEW_MAX_RATIO = 1000;
	
	private final Connection _connection;
	private final MessageReceiver _statusReceiver;
	
	private final Map<String, Integer> _tableRowCountMap;
	private final int _importTotal;
	private int _importCurrent;

	@SuppressWarnings("unused")
	private final long _fromTicks;
	@SuppressWarnings("unused")
	private final long _toTicks;
	/**
	 * Turned on for "entity" exports, which makes the updater receive the modified_ticks column
	 * index.
	 */
	private boolean _conditionalUpdate;
	
	/**
	 * Rows per batch flush; set to 1 in the per-row update-then-insert mode, where no batch flush
	 * happens in saveRow.
	 */
	private int _batchSize = BATCH_SIZE;
	
	private String _tableName;
	private List<DBExportFileHandler.ExportColumnDef> _syncColumns;
	private DBSyncRowInserter _inserter;
	private DBSyncRowUpdater _updater;
	/**
	 * Maps each sync column position to the position of the same column in the database table.
	 */
	private int[] _dbColumnIndices;
	/**
	 * For each key column, the position of its value in an incoming row's value list, used by
	 * rowExists.
	 */
	private int[] _pkValueIndices;
	/**
	 * Key values already in the table as (first key, second key or null); null selects the per-row
	 * update-then-insert mode.
	 */
	private Set<Pair<String, String>> _pkValueSet;
	
	private int _inserted;
	private int _updated;
	
	public DBSyncDataSaver(Connection connection, MessageReceiver statusReceiver
			, int importCurrent, @Nullable Map<String, Integer> tableRowCountMap
			, long fromTicks, long toTicks) {
		_connection = connection;
		_statusReceiver = statusReceiver;
		_tableRowCountMap = tableRowCountMap;
		_importCurrent = importCurrent;
		_fromTicks = fromTicks;
		_toTicks = toTicks;
		
		// The progress total is the sum of all per-table counts, or 0 when no map is given.
		int importTotal = 0;
		if (tableRowCountMap != null) {
			for (int count : tableRowCountMap.values()) {
				importTotal += count;
			}
		}
		_importTotal = importTotal;
	}
	
	public int getInsertCount() {
		return _inserted;
	}
	
	public int getUpdateCount() {
		return _updated;
	}

	@Override
	public void startData(DBExportFileHandler.ExportFileInfo info) {
		// The header must declare schema version 40, otherwise the whole import is rejected.
		if (40 != info.getSchemaVersion()) {
			throw new DBToolException(String.format("Mismatching schema version %d [expected %d]"
					, info.getSchemaVersion(), 40));
		}
		if (StringUtils.equals(info.getExportType(), "sync")) 
		{
			if (info.getFromTicks() != _fromTicks) {
				throw new DBToolException(String.format("Unexpected fromTicks %d [expected %d]",
						info.getFromTicks(), _fromTicks));
			}
			// A file toTicks of 0 is accepted; any other value must equal the expected toTicks.
			if (info.getToTicks() != 0L && info.getToTicks() != _toTicks) {
				throw new DBToolException(String.format("Unexpected toTicks %d [expected %d]",
						info.getToTicks(), _toTicks));
			}
		}
		if (StringUtils.equals(info.getExportType(), "entity")) {
			_conditionalUpdate = true;
		}
	}

	@SuppressWarnings("null")
	@Override
	public void startTable(String tableName, boolean entireTable, List<DBExportFileHandler.ExportColumnDef> columns) {
		int importRows = 0;
		if (_tableRowCountMap != null) {
			// Tables missing from the count map count as 0 incoming rows, which disables the ratio
			// test below.
			importRows = Optional.ofNullable(_tableRowCountMap.get(tableName)).orElse(0);
		}
		logger.debug("Importing {} rows into table {}", importRows, tableName);
		_tableName = tableName;
		_syncColumns = columns;
		
		ResultSet columnsRS = null;
		try {
			DatabaseMetaData meta = _connection.getMetaData();
			String realTableName = DBImportDataSaver.findTableCaseSensitiveName(meta, tableName);
			columnsRS = meta.getColumns(null, null, realTableName, "%");
			List<DBImport.DBColumnDef> dbColumns = new ArrayList<DBImport.DBColumnDef>();
			Map<String, Integer> dbColumnIndexMap = Maps.newHashMap();
			int index = 0;
			while (columnsRS.next()) {
				DBImport.DBColumnDef col = new DBImport.DBColumnDef(columnsRS);
				dbColumns.add(col);
				dbColumnIndexMap.put(col.getColumnName(), index++);
			}
			
			List<String> pkColumnNames = getPkColumnNames(tableName);
			
			// Every key column must exist in the table, otherwise the table cannot be imported.
			int[] pkColumnIndices = new int[pkColumnNames.size()];
			for (int ix = 0; ix < pkColumnIndices.length; ix++) {
				String pkName = pkColumnNames.get(ix);
				Integer intObj = dbColumnIndexMap.get(pkName);
				if (intObj == null) {
					throw new DBToolException("Primary key column '" + pkName + "' does not exist in table " + tableName);
				}
				pkColumnIndices[ix] = intObj;
			}
			
			// Stays -1 when updates are not conditional or the table has no modified_ticks column.
			int modifiedTicksColumnIndex = -1;
			if (_conditionalUpdate) {
				Integer intObj = dbColumnIndexMap.get("modified_ticks");
				if (intObj != null) {
					modifiedTicksColumnIndex = intObj;
				}
			}
			
			// Map from sync columns to db table columns to populate in custom parameter insert/update statements
			_dbColumnIndices = new int[_syncColumns.size()];
			_pkValueIndices = new int[pkColumnNames.size()];
			for (int syncIx = 0; syncIx < _syncColumns.size(); syncIx++) {
				String colName = _syncColumns.get(syncIx).getName();
				Integer dbIxObj = dbColumnIndexMap.get(colName);
				if (dbIxObj == null) {
					throw new DBToolException("Column " + colName + " does not exist in table " + tableName);
				}
				int dbIx = dbIxObj.intValue();
				_dbColumnIndices[syncIx] = dbIx;
				// Key names are matched here ignoring case, while the column lookup above matches
				// exactly.
				for (int pkIx = 0; pkIx < _pkValueIndices.length; pkIx++) {
					if (StringUtils.equalsIgnoreCase(colName, pkColumnNames.get(pkIx))) {
						_pkValueIndices[pkIx] = syncIx;
					}
				}
			}
			
			_inserter = new DBSyncRowInserter(_connection, tableName, dbColumns, pkColumnNames);
			// The updater reuses the JDBC types obtained from the inserter so both statements bind
			// values the same way.
			_updater = new DBSyncRowUpdater(_connection, tableName, dbColumns, pkColumnNames
					, pkColumnIndices, _inserter.getJdbcTypes(), modifiedTicksColumnIndex);
			if (entireTable) {
				// Delete all rows in this table
				if (SchemaUtils.SYNCED_ENTITY_TABLE_CONSTRAINTS.containsKey(tableName)) {
					List<String> constraintTables = SchemaUtils.SYNCED_ENTITY_TABLE_CONSTRAINTS.get(tableName);
					for (String constraintTableName : constraintTables) {
						deleteAllRows(constraintTableName);
					}
				}
				deleteAllRows();
				// Structures are empty - we only need to insert rows 
				_pkValueSet = Sets.newHashSet();
				_batchSize = BATCH_SIZE;
			} else {
				int existingRows = countTableRows();
				if (existingRows == 0) {
					// Table is empty - no Pk checking needed
					_pkValueSet = Sets.newHashSet();
					_batchSize = BATCH_SIZE;
				} else {
					// Integer division: 500000 existing and 100 incoming gives 5000 > 1000, so one
					// update-then-insert per row; 150000 and 150 gives exactly 1000, so keys are
					// loaded.
					if (importRows != 0 
							&& (existingRows / importRows) > PK_MAP_EXISTING_TO_NEW_MAX_RATIO) 
					{
						// Large amount of existing data - switching to try update/insert method
						_pkValueSet = null;
						_batchSize = 1;
					} else {
						// Upload PKs to a set for the fastest possible check speeds
						_pkValueSet = populatePkValues();
						_batchSize = BATCH_SIZE;
					}
				}
			}
		} catch (SQLException e) {
			throw new DBToolException("Unable to query table info: " + e, e);
		} finally {
			DbUtils.closeQuietly(columnsRS);
		}
	}

	@Override
	public void saveRow(int rowNo, List<String> values) {
		try {
			// Transform the data to a native-typed object array
			Object[] dbValues = new Object[_syncColumns.size()];
			// Each parsed value is stored at its database column position rather than its position
			// in the file.
			for (int syncIx = 0; syncIx < _syncColumns.size(); syncIx++) {
				DBExportFileHandler.ExportColumnDef columnDef = _syncColumns.get(syncIx);
				int dbIx = _dbColumnIndices[syncIx];
				dbValues[dbIx] = ExportFormat.parseValue(columnDef, values.get(syncIx));
			}
			
			// In this mode both helpers run single statements that commit on their own, so only
			// the counters change here.
			if (_pkValueSet == null) {
				// Try update first for sync of large tables
				try {
					logger.debug("Try updating row {} in table {}", rowNo, _tableName);
					// False from the updater means no row matched the key, so the row is inserted
					// instead.
					if (_updater.execute(dbValues)) {
						_updated++;
					} else {
						logger.debug("Try update failed - now inserting row {} into table {}", rowNo, _tableName);
						if (_inserter.execute(dbValues)) {
							_inserted++;
						}
					}					
				} catch (SQLException ex) {
					logger.error("Unable to update or insert row {} into table {}", rowNo, _tableName, ex);
					// Throw this exception now because something is definitely wrong
					throw ex;
				}
			} else if (rowExists(values)) {
				_updater.addBatch(dbValues);
			} else {
				_inserter.addBatch(dbValues);
			}
			// Flushes only when rowNo is a multiple of the batch size, for example rows 100, 200
			// and so on with size 100; endTable flushes the rest.
			if (_batchSize > 1 && (rowNo % _batchSize) == 0) {
				if (logger.isDebugEnabled() && _batchSize > 1) {
					logger.debug("Running batch commit for table {} row {}", _tableName, rowNo);
				}
				_inserted += _inserter.runBatchAndCommit();
				_updated += _updater.runBatchAndCommit();
				// Progress is the rows done in earlier tables plus this table's row number.
				updateImportStatus(_importCurrent + rowNo);
			}
			if ((rowNo % IMPORT_PROGRESS_ROWS) == 0) {
				logger.debug("Imported {} rows ...", rowNo);
			}
		} catch (Exception e) {
			// Log and possibly show an error on the console
			logger.error("Sync error for row no: {} in table {}: {}", rowNo, _tableName, e.getMessage());
			throw new DBToolException("Sync error for row no: " + rowNo + " in table " + _tableName + ": " + e, e);
		}
	}
	
	private void updateImportStatus(int rowsImported) {
		final String msg;
		// The percentage form is used only while the total is known and not exceeded, for example
		// 2500 of 10000 shows 25.0; otherwise only the count is shown.
		if (_importTotal >= rowsImported) {
			msg = Messages.getString(getClass(), "DBSyncDataSaver.import-full",
					new String[] {Formatter.formatInteger(rowsImported, Locale.getDefault())
					, Formatter.formatInteger(_importTotal, Locale.getDefault()),
					Formatter.formatNumber((100.0 * rowsImported) / _importTotal, 1, Locale.getDefault())});
		} else {
			msg = Messages.getString(getClass(), "DBSyncDataSaver.import-brief",
					new String[] {Formatter.formatInteger(rowsImported, Locale.getDefault())});
		}
		_statusReceiver.setMessage(msg);
	}

	@SuppressWarnings("unused")
	@Override
	public void endTable(int totalRows) {
		try {
			logger.debug("Running final batch import for table: {}", _tableName);
			_inserted += _inserter.runBatchAndCommit();
			_updated += _updater.runBatchAndCommit();
		} catch (SQLException e) {
			logger.error("Error inserting/updating table {}: {}", _tableName, e.getMessage());
			throw new DBToolException("Error inserting/updating table " + _tableName + ": " + e, e);
		}
		// Adds this table's rows to the running total so the next table's progress continues from
		// here.
		if (totalRows > 0) {
			_importCurrent += totalRows;
			updateImportStatus(_importCurrent);
		}
		// The helpers are nulled so endData does not close them a second time.
		_inserter.close();
		_inserter = null;
		_updater.close();
		_updater = null;
	}

	@Override
	public void endData() {
		// Closes helpers left open when a table ended without reaching endTable, for example after
		// an exception.
		if (_inserter != null) {
			_inserter.close();
		}
		if (_updater != null) {
			_updater.close();
		}
	}
	
	/**
	 * For keys a and b on table t this builds "select a, b from t".
	 */
	private String buildPrimaryKeyQuerySQL(String tableName, List<String> pkColumns) {
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		boolean firstCol = true;
		for (String pk : pkColumns) {
			if (!firstCol) {
				sql.append(", ");
			}
			firstCol = false;
			sql.append(pk);
		}
		sql.append(" from ");
		sql.append(tableName);
		return sql.toString();
	}
	
	private List<String> getPkColumnNames(String tableName) {
		// Entity tables hold their key columns from index 1, link tables from index 2, and
		// attribute tables from index 1; an unknown table is an error.
		for (String[] table : SchemaUtils.SYNCED_ENTITY_TABLES) {
			if (table[0].equals(tableName)) {
				return Arrays.asList(Arrays.copyOfRange(table, 1, table.length));
			}
		}
		for (String[] table : SchemaUtils.SYNCED_LINK_TABLES) {
			if (table[0].equals(tableName)) {
				return Arrays.asList(Arrays.copyOfRange(table, 2, table.length));
			}
		}
		for (String[] table : SchemaUtils.ATTRIBUTE_TABLES) {
			if (table[0].equals(tableName)) {
				return Arrays.asList(Arrays.copyOfRange(table, 1, table.length));
			}
		}
		
		throw new DBToolException("Cannot find primary key columns for table " + tableName); 
	}

	private Set<Pair<String, String>> populatePkValues() throws SQLException {
		Set<Pair<String, String>> pkValues = Sets.newHashSet();
		
		String sql = buildPrimaryKeyQuerySQL(_tableName, _inserter.getPkColumnNames());
		logger.debug("Load primary keys for table: {}", _tableName);
		try (PreparedStatement stmt = _connection.prepareStatement(sql
				, ResultSet.TYPE_FORWARD_ONLY ,ResultSet.CONCUR_READ_ONLY);
				ResultSet rs = stmt.executeQuery()) {
					
			while (rs.next()) {
				// Only the first two key columns form the stored pair; a single-key table stores
				// null as the second value, matching rowExists.
				String pk0 = resultObjectToString(rs, 0);
				String pk1 = _inserter.getPkColumnNames().size() > 1 ? 
							resultObjectToString(rs, 1) : null;
				Pair<String, String> vals = Pair.from(pk0, pk1);
				pkValues.add(vals);
			}
		}
		logger.debug("Loaded {} primary keys for table {}", pkValues.size(), _tableName);
		return pkValues;
	}
	
	private int countTableRows() throws SQLException {
		int count = 0;
		
		String sql = "select count(*) from " + _tableName;
		try (PreparedStatement stmt = _connection.prepareStatement(sql
				, ResultSet.TYPE_FORWARD_ONLY ,ResultSet.CONCUR_READ_ONLY)) 
		{
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					String countStr = resultObjectToString(rs, 0);
					count = Integer.parseInt(countStr);
				}
			}
			logger.debug("Counted {} rows in table {}", count, _tableName);
		} catch (NumberFormatException nfe) {
			logger.error("Unable to count rows in table {}", _tableName);
		}
		return count;
	}
	
	private void deleteAllRows() throws SQLException {
		deleteAllRows(_tableName);
	}
	
	private void deleteAllRows(String tableName) throws SQLException {
		String sql = "delete from " + tableName;
		logger.debug("Deleting all rows for table: {}", tableName);
		try (PreparedStatement stmt = _connection.prepareStatement(sql)) {
			stmt.execute();
		}
	}

	private boolean rowExists(List<String> values) {
		Preconditions.checkArgument(_pkValueSet != null);
		// An empty set means no row can exist, so the lookup is skipped.
		if (_pkValueSet.size() == 0) {
			return false;
		}
		String pk0 = values.get(_pkValueIndices[0]);
		String pk1 = _pkValueIndices.length > 1 ? values.get(_pkValueIndices[1]) : null;
		return _pkValueSet.contains(Pair.from(pk0, pk1));
	}
	
	private String resultObjectToString(ResultSet rs, int index) throws SQLException {
		Object val;
		try {
			// Callers pass zero-based positions, while JDBC columns start at 1.
			val = rs.getObject(index+1);
		} catch (SQLException e) {
			logger.debug("Failed getting data from result", e);
			throw e;
		}
		if (val instanceof String) {
			return (String) val;
		} else {
			// Non-string values are turned into text so they compare with the file's text values;
			// a SQL NULL becomes the string "null".
			return String.valueOf(val);
		}
	}
	
}
