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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Database-related utilities.
 */
public final class DatabaseUtils {
  
  private static final Log logger = LogFactory.getLog(DatabaseUtils.class);


  private DatabaseUtils() {}

  
  public static Connection openConnection(String driverClass, String url, @Nullable String username, @Nullable String password) throws SQLException {
    // Make sure our driver is registered with DriverManager
    try {
      Class.forName(driverClass);
    } catch (ClassNotFoundException e) {
      // A missing driver class is turned into an SQLException so callers handle one exception
      // type. The original cause is not attached.
      throw new SQLException("Unable to find database driver: " + driverClass);
    }

    // Get a connection
    logger.debug("Opening connection to database: " + url + ", driver: " + driverClass + ", with user:" + username);
    return DriverManager.getConnection(url, username, password);
  }
  
  
  /**
   * whereClause is appended after a single space and must include its own keyword. For example,
   * "where id > 5" gives "select count(*) from t where id > 5". If no row comes back, the result
   * is 0.
   */
  public static int countRowsInTable(Connection conn, String table, String whereClause) throws SQLException {
    String sql = "select count(*) from " + table;
    if (StringUtils.isNotBlank(whereClause)) {
      sql += " " + whereClause;
    }
    logger.debug("Counting table rows: " + sql);
    ResultSetHandler handler = new ResultSetHandler() {
      public Object handle(ResultSet rs) throws SQLException {
        if (rs.next()) {
          return rs.getInt(1);
        }
        return 0;
      }
    };
    QueryRunner runner = new QueryRunner();
    return (Integer) runner.query(conn, sql, handler);
  }
  
  
  public static int countRowsInTable(Connection conn, String table) throws SQLException {
    return countRowsInTable(conn, table, null);
  }
  
  
  public static void runScript(Connection conn, String scriptPath, boolean ignoreSQLErrors) throws SQLException {
    runScript(conn, scriptPath, ignoreSQLErrors, null);
  }


  /**
   * @param pmdKnownBroken true if the driver's parameter metadata must not be used (see
   *                       {@link QueryRunner#QueryRunner(boolean)})
   */
  public static void runScript(Connection conn, String scriptPath, boolean ignoreSQLErrors, boolean pmdKnownBroken) throws SQLException {
    runScript(conn, scriptPath, ignoreSQLErrors, null, pmdKnownBroken);
  }


  public static void runScript(Connection conn, String scriptPath, boolean ignoreSQLErrors, MessageReceiver msgs) throws SQLException {
    runScript(conn, scriptPath, ignoreSQLErrors, msgs, false);
  }


  /**
   * A null receiver sends progress messages to the debug log.
   */
  private static void runScript(Connection conn, String scriptPath, boolean ignoreSQLErrors, @Nullable MessageReceiver msgs,
      boolean pmdKnownBroken) throws SQLException {
    if (msgs == null) {
      msgs = new MessageReceiver() {
        @Override
        public void setMessage(String message) {
          logger.debug(message);
        }
      };
    }
    
    File dbScriptFile = new File(scriptPath);
    String dbScriptFileName = dbScriptFile.getAbsolutePath();
    // A missing file raises ApplicationException, not SQLException.
    if (!dbScriptFile.exists()) {
      throw new ApplicationException("Cannot find database script: " + dbScriptFileName);
    }
    
    msgs.setMessage("Running script: " + dbScriptFileName);
    
    BufferedReader reader = null;
    List<String> statements = new ArrayList<String>(100);
    try {
      // The script is read with the platform default charset.
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(dbScriptFileName)));
      StringBuffer statement = new StringBuffer();
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // Lines are trimmed, and blank lines and lines starting with "--" are skipped. A line
        // ending in ';' closes a statement and the ';' is dropped. Other lines are joined with a
        // space. For example, "create table t (" and "id int);" give "create table t ( id int". A
        // ';' mid-line does not split, and text after the last ';' never runs.
        if (StringUtils.isNotBlank(line) && !line.startsWith("--")) {
          if (line.endsWith(";")) {
            statement.append(line.substring(0, line.length() - 1));
            statements.add(statement.toString());
            statement.setLength(0);
          } else {
            statement.append(line).append(' ');
          }
        }
      }

    } catch (IOException e) {
      throw new ApplicationException("Unable to read database creation script: " + dbScriptFileName);
    } finally {
      IOUtils.closeQuietly(reader);
    }

    // The whole file is parsed before anything executes, so a read error runs no statements.
    QueryRunner runner = new QueryRunner(pmdKnownBroken);
    for (String statement : statements) {
      msgs.setMessage("Running statement: " + statement);
      try {
        int affected = runner.update(conn, statement);
        if (affected > 0) {
          msgs.setMessage("Rows affected: " + affected);
        }
      } catch (SQLException e) {
        logger.error("Error running DB statement: " + statement + ". " + e.toString());
        // When errors are ignored, each failure is logged and the next statement still runs.
        // Otherwise the first failure is rethrown, and no rollback happens here.
        if (!ignoreSQLErrors) {
          throw e;
        }
      }
    }
  }
  
  
  /**
   * Returns the previous setting so the caller can restore it. Failures are logged, not thrown,
   * and true is assumed when the setting cannot be read.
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
   * Checks whether a table exists under the given name, or under its upper or lower case form.
   * 
   * @param dbMetaData Database meta data
   * @param tableName the table name of interest
   * @return True if the table exists as given, in upper case or in lower case.
   * @throws SQLException If any type of JDBC error occurs
   * @see #tableExistsCaseSensitive(DatabaseMetaData, String)
   */
  public static boolean tableExists(DatabaseMetaData dbMetaData, String tableName) throws SQLException {
    // Locale.US keeps the case mapping independent of the default locale, where for example
    // Turkish rules change 'i'.
    return (tableExistsCaseSensitive(dbMetaData, tableName) || 
        tableExistsCaseSensitive(dbMetaData, tableName.toUpperCase(Locale.US)) || 
        tableExistsCaseSensitive(dbMetaData, tableName.toLowerCase(Locale.US)));
  }
  
  
  /**
   * Checks whether a table exists with the exact name given.
   * 
   * @param dbMetaData Database meta data
   * @param tableName The table name, case-sensitive
   * @return True if the table exists with the exact case provided.
   * @throws SQLException If any type of JDBC error occurs
   * @see #tableExists(DatabaseMetaData, String)
   */
  public static boolean tableExistsCaseSensitive(DatabaseMetaData dbMetaData, String tableName) throws SQLException {
    // catalog and schema are not restricted
    ResultSet rsTables = dbMetaData.getTables(null, null, tableName, null);
    try {
      // table exists if rs has rows
      return rsTables.next();
    } finally {
      DbUtils.closeQuietly(rsTables);
    }
  }
  
  
  
  /**
   * Set the parameters on the prepared statement using the provided params and types arrays. Gives support to
   * prepared statement params that are null.
   * 
   */
  public static void fillStatement(PreparedStatement stmt, Object[] params, int[] types) throws SQLException {
      if (params == null) {
        return;
      }
      // JDBC parameter indexes are 1-based. When types is given, it must have an entry at every
      // index where params holds null.
      for (int i = 0; i < params.length; i++) {
        if (params[i] != null) {
          stmt.setObject(i + 1, params[i]);
        } else {
          // Without types, nulls are bound as VARCHAR
          if (types != null) {
            stmt.setNull(i + 1, types[i]);
          } else {
            stmt.setNull(i + 1, Types.VARCHAR);
          }
        }
      }
   }
  
  
  /**
   * Deletes all rows from a table, returning the number of rows deleted.
   */
  public static int deleteAllFromTable(Connection conn, String tableName) throws SQLException {
    QueryRunner runner = new QueryRunner();
    return runner.update(conn, "delete from " + tableName); 
  }


  public static void commitIfAutoCommitDisabled(Connection con) throws SQLException {
    // JDBC's commit and rollback throw in auto-commit mode, so they are called only when
    // auto-commit is off.
    if (!con.getAutoCommit()) con.commit();
  }
  
  
  public static void rollbackIfAutoCommitDisabled(Connection con) throws SQLException {
    if (!con.getAutoCommit()) con.rollback();
  }
  
  
  /**
   * @return true if the throwable or any of its causes is an SQLException (e.g. one wrapped by
   *         Hibernate or Spring)
   */
  public static boolean isSQLException(Throwable th) {
    return ExceptionUtils.indexOfType(th, SQLException.class) >= 0;
  }

  public static void logAllSQLErrors(String msg, SQLException se) {
    logger.error(msg + " - " + se.getMessage(), se);
    int i = 1;
    // Logs each exception chained through getNextException, numbered from 1 after the first.
    while ((se = se.getNextException()) != null) {
      logger.error(msg + " (next exception " + i + ") - " + se.getMessage(), se);
      i++;
    }
  }
}
