/*
 * Builds immutable descriptions of the SELECT statements that export one table: the table name,
 * one or more SQL strings, positional parameters, and a flag for whole-table export. Each static
 * factory starts from baseQuery, which splits some tables into two ordered statements. It then
 * appends WHERE conditions to every statement. One params array serves every statement, so each
 * statement carries the same placeholders in the same order.
 */
package biz.brarorex.pcng.persistence.tools;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExportQuery {
    private final String _tableName;
    /**
     * Statements to run in order; appending conditions never changes how many there are.
     */
    private final String[] _query;
    /**
     * Bound in order to the ? placeholders and shared by every entry of _query.
     */
    private final Object[] _params;
    /**
     * True only from selectWholeTable, even when the propagate filter was added.
     */
    private final boolean _entire;

    public String getTableName() {
        return _tableName;
    }

    public String[] getQuery() {
        return _query;
    }

    public Object[] getParams() {
        return _params;
    }

    public boolean isEntireTable() {
        return _entire;
    }

    /**
     * Either 1 or 2, as fixed by baseQuery.
     */
    public int getCount() {
        return _query.length;
    }

    /**
     * The propagate filter is a literal, so no parameters are needed.
     */
    public static ExportQuery selectWholeTable(String tableName, int schemaVersion, boolean usePropagate) {
        String[] query = baseQuery(tableName, schemaVersion);

        if (usePropagate) {
            query = appendWhereClause(query, "propagate = 'Y'");
        }

        return new ExportQuery(tableName, query, true /* entire */, new Object[0]);
    }

    /**
     * A bound of zero or less is left out. For example, fromTicks 100 and toTicks 0 give "...
     * where modified_ticks >= ?" with params [100]. With both bounds set, params are [from, to],
     * matching the order the conditions were appended.
     */
    public static ExportQuery selectSyncUpdate(
            String tableName, int schemaVersion, long fromTicks, long toTicks, boolean usePropagate) {
        String[] query = baseQuery(tableName, schemaVersion);

        final List<Object> params = new ArrayList<>();
        if (usePropagate) {
            query = appendWhereClause(query, "propagate = 'Y'");
        }
        if (fromTicks > 0) {
            query = appendWhereClause(query, "modified_ticks >= ?");
            params.add(fromTicks);
        }
        if (toTicks > 0) {
            query = appendWhereClause(query, "modified_ticks <= ?");
            params.add(toTicks);
        }
        return new ExportQuery(tableName, query, false /* entire */, params.toArray());
    }

    /**
     * idCol is joined into the SQL text as given, while idValue is bound as the single parameter.
     */
    public static ExportQuery selectMatchingRows(
            String tableName, int schemaVersion, String idCol, long idValue, boolean usePropagate) {
        String[] query = baseQuery(tableName, schemaVersion);
        if (usePropagate) {
            query = appendWhereClause(query, "propagate = 'Y'");
        }
        query = appendWhereClause(query, idCol + " = ?");
        final Object[] params = {idValue};
        return new ExportQuery(tableName, query, false /* entire */, params);
    }

    private ExportQuery(String tableName, String[] query, boolean isEntire, Object[] params) {
        _tableName = tableName;
        _query = query;
        _entire = isEntire;
        _params = params;
    }

    /**
     * For example, tbl_printer at schema 39 gets one statement and at schema 40 gets two; the
     * table name is compared case-insensitively.
     */
    private static String[] baseQuery(String tableName, int schemaVersion) {
        // account and printer rows can reference a parent row, so rows
        // without a parent are selected before rows with one.
        if ((schemaVersion >= 11 && tableName.equalsIgnoreCase("tbl_account"))
                || (schemaVersion >= 40 && tableName.equalsIgnoreCase("tbl_printer"))) {
            return new String[] {
                    "select * from " + tableName + " where parent_id is null",
                    "select * from " + tableName + " where parent_id is not null",
            };
        }
        return new String[] {
                "select * from " + tableName,
        };
    }

    /**
     * Returns a new instance and leaves this one unchanged; the entire flag and the same params
     * array carry over.
     */
    public ExportQuery appendWhereClause(String whereClause) {
        return new ExportQuery(_tableName, appendWhereClause(_query, whereClause), isEntireTable(), _params);
    }

    private static String[] appendWhereClause(String[] query, String whereClause) {

        final String[] newQuery = new String[query.length];

        for (int i = 0; i < query.length; i++) {
            // Each statement starts with "select", so a match is never at position 0. For example,
            // "select * from t where parent_id is null" gets " and ", while "select * from t" gets
            // " where ".
            if (query[i].indexOf("where") > 0) {
                newQuery[i] = query[i] + " and " + whereClause;
            } else {
                newQuery[i] = query[i] + " where " + whereClause;
            }
        }
        return newQuery;
    }

    /**
     * Parameters are not included in the text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tableName", _tableName)
                .add("query", Arrays.toString(_query))
                .add("entire", _entire)
                .toString();
    }
}
