package biz.brarorex.pcng.persistence.tools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class DBSyncRowUpdater extends AbstractRowImporter {

    // Database column numbers of any primary key columns.
    private final int[] _pkColumnIndices;

    // Database column number of the modified_ticks column, or -1 if none.
    private final int _modifiedTicksColumnIndex;

    public DBSyncRowUpdater(Connection dbcon, String tableName, List<DBImport.DBColumnDef> dbColumns, List<String>
            pkColumnNames, int[] pkColumnIndices, int[] allJdbcTypes, int modifiedTicksColumnIndex) throws SQLException, DBToolException {

        // The update carries the modified_ticks condition only when the table has that column
        // (index other than -1).
        super(dbcon, "Update", tableName, dbColumns, pkColumnNames, modifiedTicksColumnIndex != -1);

        this._pkColumnIndices = pkColumnIndices;
        this._modifiedTicksColumnIndex = modifiedTicksColumnIndex;

        // The modified_ticks type appears twice: once among the set columns and once more for the
        // trailing where condition.
        int arrayLength = dbColumns.size() + (modifiedTicksColumnIndex == -1 ? 0 : 1);
        int[] updateJdbcTypes = new int[arrayLength];
        int updateIx = 0;

        // Add all non-pk columns first. Then Pk columns. Finally the modified-ticks column.
        for (int dbIx=0; dbIx < allJdbcTypes.length; dbIx++) {
            // If not a pk column...
            if (!isPrimaryKeyDatabaseColumn(dbIx)) {
                updateJdbcTypes[updateIx++] = allJdbcTypes[dbIx];
            }
        }
        // Now do the pk columns.
        for (int pkColIx : _pkColumnIndices) {
            updateJdbcTypes[updateIx++] = allJdbcTypes[pkColIx];
        }

        if (_modifiedTicksColumnIndex != -1) {
            // One additional value past all the columns, for the modified_ticks condition.
            updateJdbcTypes[updateIx++] = allJdbcTypes[_modifiedTicksColumnIndex];
        }
        setJdbcTypes(updateJdbcTypes);

        buildStatementSQL(tableName, dbColumns, _modifiedTicksColumnIndex != -1);
    }

    // Sort the data object values into the correct sequence to match the update statement
    // Sequence is: non-pk columns, pk columns, optional modified ticks column at the end.
    @Override
    public Object[] sortValuesInStatementSequence(Object[] dbValues) {

        Object[] updateValues = new Object[dbValues.length +
                (_modifiedTicksColumnIndex == -1 ? 0 : 1)];
        int updateIx = 0;
        for (int dbIx=0; dbIx < dbValues.length; dbIx++) {
            // If not a pk column...
            if (!isPrimaryKeyDatabaseColumn(dbIx)) {
                updateValues[updateIx++] = dbValues[dbIx];
            }
        }
        // Now do the pk columns.
        for (int pkColIx : _pkColumnIndices) {
            updateValues[updateIx++] = dbValues[pkColIx];
        }

        if (_modifiedTicksColumnIndex != -1) {
            updateValues[updateIx++] = dbValues[_modifiedTicksColumnIndex];
        }
        return updateValues;
    }

    /**
     * pkColumnIndices must hold at least one entry. Only the first two entries are compared.
     */
    private boolean isPrimaryKeyDatabaseColumn(int dbIx) {
        return (dbIx == _pkColumnIndices[0] || _pkColumnIndices.length > 1 && dbIx == _pkColumnIndices[1]);
    }

    @Override
    protected String buildStatementSQL(String tableName, List<DBImport.DBColumnDef> dbColumns, boolean conditionalOnModifiedTicks) {
        StringBuilder sql = new StringBuilder();
        sql.append("update ");
        sql.append(tableName);
        sql.append(" set ");

        // Note: It doesn't really matter what order we list columns in so long as the order of dbColumns doesn't change (except for the pk fields)
        boolean firstCol = true;
        for (DBImport.DBColumnDef colDef : dbColumns) {
            if (!getPkColumnNames().contains(colDef.getColumnName())) {
                if (!firstCol) {
                    sql.append(", ");
                }
                sql.append(colDef.getColumnName());
                sql.append(" = ?");
                firstCol = false;
            }
        }
        sql.append(" where ");
        firstCol = true;
        for (String pkCol : getPkColumnNames()) {
            if (!firstCol) {
                sql.append(" and ");
            }
            sql.append(pkCol);
            sql.append(" = ?");
            firstCol = false;
        }

        if (conditionalOnModifiedTicks) {
            if (!firstCol) {
                sql.append(" and ");
            }
            sql.append("modified_ticks");
            sql.append(" < ?");
        }

        return sql.toString();
    }
}
