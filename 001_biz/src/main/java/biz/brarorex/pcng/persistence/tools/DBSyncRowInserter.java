/*
 * Inserts table rows: the constructor records each column's JDBC type in column order, and the
 * insert SQL comes from DBImportDataSaver.buildInsertSQL.
 */
package biz.brarorex.pcng.persistence.tools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class DBSyncRowInserter extends AbstractRowImporter {

    public DBSyncRowInserter(Connection dbcon, String tableName, List<DBImport.DBColumnDef> dbColumns, List<String> pkColumnNames) throws SQLException, DBToolException {
        // Passes false because inserts are never conditional on modified_ticks.
        super(dbcon, "Insert", tableName, dbColumns, pkColumnNames, false);

        // Lookup the jdbc type for all DB columns.
        int[] jdbcTypes = new int[dbColumns.size()];
        int dbIx = 0;
        for (DBImport.DBColumnDef col : dbColumns) {
            // Stores one type per column, in dbColumns order.
            jdbcTypes[dbIx++] = col.getJdbcType();
        }
        setJdbcTypes(jdbcTypes);
    }

    @Override
    protected String buildStatementSQL(String tableName, List<DBImport.DBColumnDef> dbColumns, boolean conditionalOnModifiedTicks) {
        // Ignores the conditionalOnModifiedTicks flag.
        return DBImportDataSaver.buildInsertSQL(tableName, dbColumns);
    }
}
