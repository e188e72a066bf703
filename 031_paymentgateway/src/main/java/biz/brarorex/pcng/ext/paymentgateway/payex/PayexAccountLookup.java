package biz.brarorex.pcng.ext.paymentgateway.payex;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.ConfigurationException;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.plugin.PluginManager;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enables checks to be performed and lookups to be made to find the user's PayEx account details.
 */
class PayexAccountLookup {

  private static final Log logger = LogFactory.getLog(PayexAccountLookup.class);

  // config names
  private static final String CONFIG_PREFIX = "payex.";
  private static final String CONFIG_ACCOUNT_LOOKUP_PREFIX = CONFIG_PREFIX + "account-lookup.";
  private static final String CONFIG_ACCOUNT_LOOKUP_MODE = CONFIG_ACCOUNT_LOOKUP_PREFIX + "mode";
  private static final String CONFIG_ACCOUNT_LOOKUP_DB_DRIVER = CONFIG_ACCOUNT_LOOKUP_PREFIX + "db-driver";
  private static final String CONFIG_ACCOUNT_LOOKUP_DB_URL = CONFIG_ACCOUNT_LOOKUP_PREFIX + "db-url";
  private static final String CONFIG_ACCOUNT_LOOKUP_DB_USERNAME = CONFIG_ACCOUNT_LOOKUP_PREFIX + "db-username";
  private static final String CONFIG_ACCOUNT_LOOKUP_DB_PASSWORD = CONFIG_ACCOUNT_LOOKUP_PREFIX + "db-password";
  private static final String CONFIG_ACCOUNT_LOOKUP_DB_SQL = CONFIG_ACCOUNT_LOOKUP_PREFIX + "db-sql";

  /**
   * Created lazily on first DB lookup and then reused. Access goes only through the synchronized
   * methods below.
   */
  @Nullable
  @GuardedBy("this")
  private ComboPooledDataSource _dataSource;

  /**
   * Checks the configuration settings are good.
   * @throws ConfigurationException if there is a configuration problem
   */
  public void checkConfiguration() throws ConfigurationException {
    final String errorPrefix = "Configuration problem: ";
    final String errorSuffix = "  Please check the payment gateway config file.";

    // Only the mode value is checked here. It must already be upper case and is rejected when
    // blank. The DB password is not checked, so a blank one is accepted.
    final GatewayConfig gc = GatewayConfig.getInstance();
    if (isDBLookupEnabled()) {
      if (StringUtils.isBlank(gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_DRIVER))) {
        throw new ConfigurationException(errorPrefix + "No database driver specified (" + CONFIG_ACCOUNT_LOOKUP_DB_DRIVER + ")."
            + errorSuffix);
      }
      if (StringUtils.isBlank(gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_URL))) {
        throw new ConfigurationException(errorPrefix + "No database connection URL specified (" + CONFIG_ACCOUNT_LOOKUP_DB_URL + ")."
            + errorSuffix);
      }
      if (StringUtils.isBlank(gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_USERNAME))) {
        throw new ConfigurationException(errorPrefix + "No database username specified (" + CONFIG_ACCOUNT_LOOKUP_DB_USERNAME
            + ")." + errorSuffix);
      }
      if (StringUtils.isBlank(gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_SQL))) {
        throw new ConfigurationException(errorPrefix + "No database lookup SQL specified (" + CONFIG_ACCOUNT_LOOKUP_DB_SQL + ")."
            + errorSuffix);
      }
    } else {
      final String mode = StringUtils.trimToNull(gc.getString(CONFIG_ACCOUNT_LOOKUP_MODE));
      if (!"USERNAME".equals(mode) && !"EMAIL".equals(mode) && !"INTERNAL_ID_NO".equals(mode)) {
        throw new ConfigurationException(errorPrefix + "Invalid " + CONFIG_ACCOUNT_LOOKUP_MODE + ": " + mode + " (choose from: "
            + "EXTERNAL_DATABASE, USERNAME, EMAIL, INTERNAL_ID_NO)");
      }
    }
  }

  /**
   * Looks up the PayEx client details that can be used to identify the user's account in the PayEx
   * system. This depends on the "lookup mode" that the system is configured to use:
   * <ul>
   * <li>If mode is EXTERNAL_DATABASE then we lookup the details in the external database.
   * <li>If mode is USERNAME then we use the user's username
   * <li>If mode is EMAIL then we use the user's email
   * <li>Otherwise (INTERNAL_ID_NO) we use the user's ID number
   * </ul>
   * @param user the user to look up
   * @return null if account not found
   */
  @CheckForNull
  public ClientDetails getPayexAccount(User user) {
    ClientDetails details = null;
    if (isDBLookupEnabled()) {
      details = lookUpAccountInDatabase(user);
    } else {
      // Any mode other than EMAIL or USERNAME falls through to the card-number branch, including a
      // blank or unknown mode.
      final String mode = StringUtils.trimToEmpty(GatewayConfig.getInstance().getString(CONFIG_ACCOUNT_LOOKUP_MODE)).toUpperCase(Locale.US);
      if (mode.equals("EMAIL")) {
        final String email = user.getEmail();
        if (email != null && email.length() > 0) {
          details = new ClientDetails(email);
          logger.debug("Using email: " + email);
        } else {
          logger.error("Cannot identify Payex account for user " + user.getUserName() + " as email is blank");
        }
      } else if (mode.equals("USERNAME")) {
        final String username = user.getUserName();
        if (username != null && username.length() > 0) {
          details = new ClientDetails(username);
          logger.debug("Using username: " + username);
        } else {
          logger.error("Cannot identify Payex user " + user.getFullName() + " as username is blank");
        }
      } else {
        // assume internal Id Number mode
        final String cardno = user.getCardNumber();
        if (cardno != null && cardno.length() > 0) {
          details = new ClientDetails(cardno);
          logger.debug("Using internal id number: " + cardno);
        } else {
          logger.error("Cannot identify Payex account for user " + user.getUserName() + " as card number is blank");
        }
      }
    }
    return details;
  }

  /**
   * Checks configuration and returns true if DB lookup is enabled.
   */
  private boolean isDBLookupEnabled() {
    final GatewayConfig conf = GatewayConfig.getInstance();
    final String s = StringUtils.trimToEmpty(conf.getString(CONFIG_ACCOUNT_LOOKUP_MODE)).toUpperCase(Locale.US);
    return s.equals("EXTERNAL_DATABASE");
  }
  
  /**
   * Looks up PayEx account details in the external database.
   * @param user the user that we want the account details for 
   * @returns null if no match found
   */
  @CheckForNull
  private ClientDetails lookUpAccountInDatabase(User user) {
    logger.debug("Looking up Payex client details in database for user: " + user.getUserName());

    Connection conn = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      conn = openDBConnection();
      stmt = createLookupSQLStatement(conn, user);
      rs = stmt.executeQuery();
      // Only the first row is used; its first column is the client reference.
      if (!rs.next()) {
        // no match
        return null;
      }

      final String clientRef = rs.getString(1);
      String agreementRef = null;
      
      // A second column, if the SQL selects one, is taken as the agreement reference. Otherwise
      // the reference stays null.
      if (rs.getMetaData().getColumnCount() > 1) {
        agreementRef = rs.getString(2);
      }

      // If debug logging is enabled, then report if query has returned more than one result, with
      // some extra debugging info about the first two matches
      if (logger.isDebugEnabled() && rs.next()) {
        final String nextAcctNo = rs.getString(1);
        logger.debug("Payex account lookup returned more than one result for user: " + user.getUserName() + ". " +
            "Match 1: " + clientRef + " Match 2: " + nextAcctNo + " More matches: " + rs.next() + ". Using first match."); 
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Found Payex account: " + clientRef + ", agreementRef: " + agreementRef +  " for user: " + user.getUserName() + " in lookup DB.");
      }
      
      // A row with a null client reference counts as no match.
      if (clientRef == null) { return null; }  // if account-id is null then we will treat this as a no match

      return new ClientDetails(clientRef, agreementRef);
    } catch (Exception e) {
      // Any failure, including config errors thrown while building the statement, is written to
      // the event log, the server log and the application log. It is then reported as no match.
      final String msg = "Error occurred looking up Payex account details in external database for user: " + user.getUserName() + ". " + e.getMessage();
      EventLog.getInstance().logEvent(msg);
      logger.error(msg, e);
      getPayexPlugin().getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
      return null;
    } finally {
      // Resources are closed in the reverse order of opening. Each call tolerates null, for when
      // an earlier step failed.
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(conn);
    }
  }

  /**
   * Creates the PreparedStatement to look up the PayEx account details using the configured SQL statement.
   * The SQL comes from the configuration file.  Replacements of the form {username}, {idnumber} etc will
   * be replaced with the user's details to perform the lookup.
   */
  private PreparedStatement createLookupSQLStatement(Connection conn, User user) throws SQLException {
    // parse the SQL and convert the replacements into statement parameters
    final String sqlTemplate = GatewayConfig.getInstance().getString(CONFIG_ACCOUNT_LOOKUP_DB_SQL);
    // Matches letter-only keys in braces with optional inner spaces, case-insensitive after
    // lowercasing. Example: "SELECT ref FROM acct WHERE login = { UserName }" becomes "SELECT ref
    // FROM acct WHERE login = ?" with params [the user's username].
    final Matcher m = Pattern.compile("\\{\\s*(\\p{Alpha}+)\\s*\\}").matcher(sqlTemplate);

    if (logger.isDebugEnabled()) {
      logger.debug("SQL template: " + sqlTemplate);
    }

    final List<String> params = new ArrayList<String>();
    StringBuffer sql = new StringBuffer();
    while (m.find()) {
      final String key = m.group(1).trim().toLowerCase();
      if (key.equals("username")) {
        params.add(user.getUserName());
      } else if (key.equals("idnumber")) {
        params.add(user.getCardNumber());
      } else if (key.equals("fullname")) {
        params.add(user.getFullName());
      } else {
        // Any unknown key aborts the lookup rather than leaving a literal brace in the SQL.
        throw new RuntimeException("Configuration error - unexpected replacement in SQL: " + key);
      }
      // The replacement "?" contains no $ or backslash, so appendReplacement inserts it literally.
      m.appendReplacement(sql, "?");
    }
    m.appendTail(sql);

    // if no params then the SQL was invalid and this isn't what we want
    if (params.size() == 0) {
      throw new RuntimeException("Configuration error - Payex lookup SQL does not contain any parameters/replacements. SQL: " + sqlTemplate);
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Parsed SQL: \"" + sql.toString() + "\", params: " + params);
    }
    
    final PreparedStatement stmt = conn.prepareStatement(sql.toString());

    // check that the parameters were parsed correctly and the SQL is ok
    if (stmt.getParameterMetaData().getParameterCount() != params.size()) {
      throw new SQLException("Problem with replacements in account lookup SQL (" + CONFIG_ACCOUNT_LOOKUP_DB_SQL + "). Ensure replacements are not quoted.");
    }

    for (int i = 0; i < params.size(); i++) {
      // JDBC parameters are 1-based, so list index 0 binds to parameter 1.
      stmt.setString(i + 1, params.get(i));
    }
    return stmt;
  }

  /**
   * Attempts to open a connection the external database as referred to by the
   * configuration file.
   * 
   * @return the JDBC connection
   * @throws SQLException
   *           if problem connecting
   */
  private synchronized Connection openDBConnection() throws SQLException {
    // The data source is built from config only once. Later changes to the DB settings are not
    // picked up by the kept pool.
    if (_dataSource == null) {
      _dataSource = createDataSource();
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Getting DB connection from: " + _dataSource);
    }
    try {
      return _dataSource.getConnection();
    } catch (SQLException e) {
      // Only the original message is kept, with a hint appended; the original exception is not
      // attached as the cause.
      throw new SQLException(StringUtils.trimToEmpty(e.getMessage()) + 
          " - Please check database is available and Payex payment gateway account lookup database settings are correct.");
    }
  }

  /**
   * Creates a pooled datasource for getting connections. A datasource is
   * thread-safe, creates connections on-demand and cleans up connections when
   * no longer used.
   */
  private synchronized ComboPooledDataSource createDataSource() {
    final GatewayConfig gc = GatewayConfig.getInstance();

    final ComboPooledDataSource dataSource = new ComboPooledDataSource();
    try {
      dataSource.setDriverClass(StringUtils.trimToEmpty(gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_DRIVER)));
    } catch (PropertyVetoException ve) {
      throw new RuntimeException("Unable to configure database driver: "
          + gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_DRIVER) + ". " + ve.getMessage(), ve);
    }
    dataSource.setJdbcUrl(StringUtils.trimToEmpty(gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_URL)));
    dataSource.setUser(StringUtils.trimToEmpty(gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_USERNAME)));
    dataSource.setPassword(StringUtils.trimToEmpty(gc.getString(CONFIG_ACCOUNT_LOOKUP_DB_PASSWORD)));

    // pool settings are hard-coded
    dataSource.setInitialPoolSize(0);
    dataSource.setMinPoolSize(1);
    dataSource.setMaxPoolSize(50);
    dataSource.setMaxIdleTime(5 * 60);
    dataSource.setCheckoutTimeout(10 * 1000); // 10sec
    dataSource.setAcquireIncrement(1);
    dataSource.setAcquireRetryAttempts(2);
    dataSource.setAcquireRetryDelay(500); // 500ms delay between attempts to get a connection
    return dataSource;
  }

  private static PayexPlugin getPayexPlugin() {
    return PluginManager.getInstance().getPluginByClass(PayexPlugin.class);
  }

}
