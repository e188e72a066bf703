/*
 * Static JDBC helpers that open a connection through DriverManager, count or delete table rows,
 * run a semicolon-delimited SQL script file, look up table existence through metadata, bind
 * prepared-statement parameters, and commit or roll back only when auto-commit is off. Queries and
 * updates go through a new Commons DbUtils QueryRunner on the caller's connection, so the caller
 * owns the connection and its transaction, and no method here closes it. Messages and SQL errors
 * go to one shared Commons Logging logger, while runScript can send its progress to a
 * MessageReceiver instead.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DatabaseUtils {

    private static final Log logger = LogFactory.getLog(DatabaseUtils.class);

    private DatabaseUtils() {
    }

    public static Connection openConnection(String driverClass, String url, String username, @Nullable String password)
            throws SQLException {
        try {
            // Loading the class runs its static initializer, which lets a JDBC driver register
            // itself with DriverManager before the connection lookup below.
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            throw new SQLException("Unable to find database driver: " + driverClass);
        }
        logger.debug("Opening connection to database: " + url + ", driver: " + driverClass + ", with user:" + username);
        return DriverManager.getConnection(url, username, password);
    }


    /**
     * The where clause is appended verbatim after one space, so it must carry its own 'where'
     * keyword: table 'orders' with 'where status = 1' gives 'select count(*) from orders where
     * status = 1'. A null or blank clause counts every row.
     */
    public static int countRowsInTable(Connection conn, String table, String whereClause) throws SQLException {
        String sql = "select count(*) from " + table;
        if (org.apache.commons.lang.StringUtils.isNotBlank(whereClause)) {
            sql = sql + " " + whereClause;
        }

        logger.debug("Counting table rows: " + sql);

        ResultSetHandler handler = new ResultSetHandler() {
            @Override
            public Object handle(ResultSet rs) throws SQLException {
                // An empty result set yields 0 rather than null, so the cast and unboxing on
                // return get a number from this handler.
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    return 0;
                }
            }
        };

        QueryRunner runner = new QueryRunner();
        Integer count = (Integer) runner.query(conn, sql, handler);
        return count;
    }

    public static int countRowsInTable(Connection conn, String table) throws SQLException {
        return countRowsInTable(conn, table, null);
    }

    public static void runScript(Connection conn, String scriptPath, boolean ignoreSQLErrors) throws SQLException {
        runScript(conn, scriptPath, ignoreSQLErrors, null);
    }

    public static void runScript(Connection conn, String scriptPath, boolean ignoreSQLErrors, MessageReceiver msgs)
            throws SQLException {
        // With no receiver given, progress messages go to the debug log instead.
        if (msgs == null) {
            msgs = new MessageReceiver() {
                public void setMessage(String message) {
                    logger.debug(message);
                }
            };
        }

        File dbScriptFile = new File(scriptPath);
        String dbScriptFileName = dbScriptFile.getAbsolutePath();
        // A missing file fails here, before anything is read or executed.
        if (!dbScriptFile.exists()) {
            throw new ApplicationException("Cannot find database script: " + dbScriptFileName);
        }

        msgs.setMessage("Running script: " + dbScriptFileName);

        BufferedReader reader = null;
        // The whole script is parsed into this list before any statement runs, so a read failure
        // executes nothing.
        List<String> statements = new ArrayList<String>(100);
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(dbScriptFileName)));
            String line;
            StringBuffer statement = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed, and blank ones or those starting with '--' are skipped. A ';'
                // ends a statement only as the last character of a line, and text after the final
                // ';' is dropped: 'create table t (' followed by 'id int);' becomes 'create table
                // t ( id int)'.
                if (org.apache.commons.lang.StringUtils.isNotBlank(line) && !line.startsWith("--")) {

                    if (line.endsWith(";")) {
                        statement.append(line.substring(0, line.length() - 1));
                        statements.add(statement.toString());
                        statement.setLength(0);
                    } else {
                        // The trailing space keeps words from adjacent lines apart once they are
                        // joined.
                        statement.append(line).append(' ');
                    }
                }
            }
        } catch (IOException e) {
            throw new ApplicationException("Unable to read database creation script: " + dbScriptFileName);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        QueryRunner runner = new QueryRunner();
        for (String statement : statements) {
            msgs.setMessage("Running statement: " + statement);
            // Each statement runs on its own. A failure is logged, and unless errors are ignored
            // it is rethrown, which leaves earlier statements applied or pending according to the
            // connection's auto-commit setting.
            try {
                int affected = runner.update(conn, statement);
                if (affected > 0) {
                    msgs.setMessage("Rows affected: " + affected);
                }
            } catch (SQLException e) {
                logger.error("Error running DB statement: " + statement + ". " + e.toString());
                if (!ignoreSQLErrors) {
                    throw e;
                }
            }
        }
    }

    /**
     * Returns the previous auto-commit value so the caller can restore it later. Neither the read
     * nor the write throws; failures are only logged at debug, and a setting that cannot be read
     * is reported as true.
     */
    public static boolean setAutoCommit(Connection conn, boolean autoCommit) {
        boolean origAutoCommit = true;
        try {
            origAutoCommit = conn.getAutoCommit();
        } catch (SQLException e) {
            logger.debug("Unable to determine auto-commit setting, assuming true.", e);
        }

        try {
            conn.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            logger.debug("Unable to set auto-commit to " + autoCommit, e);
        }

        return origAutoCommit;
    }

    /**
     * Tries the name as given, then in upper case, then in lower case, because metadata matching
     * is case sensitive and databases store unquoted identifiers in different cases. The name is a
     * metadata search pattern, so '_' and '%' act as wildcards.
     */
    public static boolean tableExists(DatabaseMetaData dbMetaData, String tableName) throws SQLException {
        return tableExistsCaseSensitive(dbMetaData, tableName)
                || tableExistsCaseSensitive(dbMetaData, tableName.toUpperCase(Locale.US))
                || tableExistsCaseSensitive(dbMetaData, tableName.toLowerCase(Locale.US));
    }

    public static boolean tableExistsCaseSensitive(DatabaseMetaData dbMetaData, String tableName)
            throws SQLException {
        // Null catalog, schema and type arguments search all of them, and any returned row counts
        // as a match.
        ResultSet rsTables = dbMetaData.getTables(null, null, tableName, null);
        try {
            return rsTables.next();
        } finally {
            DbUtils.closeQuietly(rsTables);
        }
    }

    /**
     * Binds params to 1-based parameter positions. A null value is bound as SQL NULL with the type
     * at the same index in types, or VARCHAR when types is null, so a non-null types array needs
     * at least as many entries as params. A null params array binds nothing.
     */
    public static void fillStatement(PreparedStatement stmt, Object[] params, int[] types) throws SQLException {
        if (params == null) {
            return;
        }

        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                stmt.setObject(i + 1, params[i]);
            } else {
                if (types != null) {
                    stmt.setNull(i + 1, types[i]);
                } else {
                    stmt.setNull(i + 1, Types.VARCHAR);
                }
            }
        }
    }

    public static int deleteAllFromTable(Connection conn, String tableName) throws SQLException {
        QueryRunner runner = new QueryRunner();
        return runner.update(conn, "delete from " + tableName);
    }

    /**
     * JDBC rejects commit and rollback while auto-commit is on, so these two helpers act only when
     * a transaction is open.
     */
    public static void commitIfAutoCommitDisabled(Connection conn) throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    public static void rollbackIfAutoCommitDisabled(Connection conn) throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.rollback();
        }
    }

    /**
     * Logs the exception and then each one chained through getNextException, numbered from 1, so
     * every cause of a batch failure is recorded.
     */
    public static void logAllSQLErrors(String msg, SQLException se) {
        logger.error(msg + " - " + se.getMessage(), se);
        int i = 1;
        while ((se = se.getNextException()) != null) {
            logger.error(msg + " (next exception " + i + ") - " + se.getMessage(), se);
            i++;
        }
    }
}
