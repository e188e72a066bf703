/*
 * Maps an external card number to a local user by querying a separately configured database. A
 * lookup passes two gates, the feature switch and a JDBC URL prefix check, then opens a connection
 * from configuration, turns the configured SQL template into a prepared statement with the card
 * number bound to each placeholder, and expects at most one row. The first column of that row is
 * resolved to a local user according to the configured mapping. Disabled state, misses and errors
 * raised inside the query block all end as an empty Optional.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ExternalUserLookupSQLMapsToEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DatabaseUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalUserLookupDb {

  private static final Logger logger = LoggerFactory.getLogger(ExternalUserLookupDb.class);

  /**
   * All three collaborators arrive through the setters at the end of the class and must be set
   * before a lookup.
   */
  private ApplicationLogManager _applicationLogManager;
  private ConfigManager _configManager;
  private UserDAO _userDAO;

  /**
   * Both the SecurityConfig switch and the user-lookup.enabled setting must be true; either one
   * off disables lookups.
   */
  public boolean isEnabled() {
    return SecurityConfig.isCardNumberLookupEnabled()
        && _configManager.getBoolean("user-lookup.enabled");
  }

  public Optional<User> lookupUserByExternalCardNumber(String externalCardNumber) {
    if (!isEnabled()) {
      logger.debug(
          "Lookup skipped: feature is disabled in configuration or disallowed in security.properties");
      return Optional.empty();
    }

    if (!isJdbcConnectionSupported()) {
      logger.warn("External user lookup attempted with unsupported JDBC connection URL.");
      return Optional.empty();
    }

    final ConfigManager cm = _configManager;
    // Connection, statement and result set are closed in reverse order by try-with-resources, on
    // the return path as well as when an exception leaves the block.
    try (Connection conn =
        DatabaseUtils.openConnection(
            cm.getString("user-lookup.db-driver"),
            cm.getString("user-lookup.db-url"),
            cm.getString("user-lookup.db-username"),
            cm.getString("user-lookup.db-password"))) {
      try (PreparedStatement stmt = createLookupSQLStatement(conn, externalCardNumber);
          ResultSet rs = stmt.executeQuery()) {
        // The first and only result is the "extID" intermediate ID - let's return
        // it.
        if (rs.next()) {
          // Only the first column is read; extra columns in the configured query are ignored.
          String result = rs.getString(1);
          // If we get another result, fail - we cannot be sure which user to assign
          // it to
          if (rs.next()) {
            // Provide useful and accurate feedback here!!!
            String nextResult = rs.getString(1);
            // A second row makes the match ambiguous; this exception is caught by the general
            // catch below and ends as an empty result, and the final rs.next() only reports
            // whether a third row exists.
            throw new RuntimeException(
                "Found multiple matches when performing external card->username lookup  for card: "
                    + externalCardNumber
                    + ". Match 1: "
                    + result
                    + " Match 2: "
                    + nextResult
                    + " More matches: "
                    + rs.next());
          }
          // A value that matches no local user becomes an empty Optional rather than null.
          return Optional.ofNullable(getUserFromResult(result));
        }
      }
      logger.debug("External user lookup database query returned no results.");
    } catch (SQLException e) {
      DatabaseUtils.logAllSQLErrors(
          "Database error looking up cardID: "
              + externalCardNumber
              + ".  Error: "
              + e.getMessage()
              + ". DB URL: "
              + cm.getString("user-lookup.db-url")
              + " DB Driver: "
              + cm.getString("user-lookup.db-driver")
              + " DB Username: "
              + cm.getString("user-lookup.db-username"),
          e);
      _applicationLogManager.logError(
          getClass(),
          "ExternalUserLookupManager.error-performing-lookup",
          new String[] {externalCardNumber, e.getMessage()});
    } catch (Exception e) {
      // Catches everything else, including the ambiguous-match exception and configuration errors
      // thrown while building the statement.
      logger.error(
          "Error occurred looking up external user with card: {}. {}",
          externalCardNumber,
          e.getMessage(),
          e);
    }
    // No matches, or error occurred: return empty
    return Optional.empty();
  }

  private boolean isJdbcConnectionSupported() {
    String dbUrl = _configManager.getString("user-lookup.db-url");
    if (StringUtils.isBlank(dbUrl)) {
      return false;
    }
    String normalizedDbUrl = dbUrl.trim().toLowerCase();
    return Stream.of(
            "jdbc:sqlserver:",
            "jdbc:postgresql:",
            "jdbc:mysql:",
            "jdbc:oracle:thin:",
            "jdbc:jtds:sqlserver:")
        .anyMatch(normalizedDbUrl::startsWith);
  }

  /**
   * Each {cardnumber} token, in any case and with inner spaces, becomes ? and adds one copy of the
   * card number to the parameters, so WHERE a = {cardNumber} OR b = { CARDNUMBER } gives WHERE a =
   * ? OR b = ? with two identical values. Any other letters-only name is a configuration error,
   * and a template with no token is rejected, so the card number is always bound, never spliced
   * into the SQL text.
   */
  private PreparedStatement createLookupSQLStatement(Connection conn, String cardID)
      throws SQLException {
    String sqlTemplate = _configManager.getString("user-lookup.id-to-username-sql");
    if (StringUtils.isBlank(sqlTemplate)) {
      throw new ApplicationException("User ID lookup SQL not defined.");
    }
    // Only letters are matched inside the braces, so a token such as {card1} is not recognised and
    // stays in the SQL as written.
    Matcher m = Pattern.compile("\\{\\s*(\\p{Alpha}+)\\s*\\}").matcher(sqlTemplate);
    logger.debug("SQL template: {}", sqlTemplate);
    List<String> params = new ArrayList<>();
    StringBuffer sql = new StringBuffer();
    while (m.find()) {
      String key = m.group(1).trim().toLowerCase();
      if (!key.equals("cardnumber")) {
        throw new RuntimeException("Configuration error - unexpected replacement in SQL: " + key);
      }
      params.add(cardID);
      // Copies the text before the token followed by the question mark; appendTail after the loop
      // adds whatever follows the last token.
      m.appendReplacement(sql, "?");
    }
    m.appendTail(sql);
    if (params.isEmpty()) {
      throw new ApplicationException(
          "Configuration error - ID user lookup SQL does not contain any parameters/replacements. SQL: "
              + sqlTemplate);
    }

    logger.debug("Lookup SQL: {} Params: {}", sql, params);

    PreparedStatement stmt = conn.prepareStatement(sql.toString());
    for (int i = 0; i < params.size(); i++) {
      stmt.setString(i + 1, params.get(i));
    }

    return stmt;
  }

  @Nullable
  private User getUserFromResult(String externalLookupResult) {
    // When the setting has no value, the USERNAME mapping is used.
    ExternalUserLookupSQLMapsToEnum userMapping =
        ExternalUserLookupSQLMapsToEnum.getEnum(
            _configManager.getString(
                "user-lookup.id-to-username-sql.user-mapping",
                ExternalUserLookupSQLMapsToEnum.USERNAME.getName()));

    User user;

    if (userMapping == ExternalUserLookupSQLMapsToEnum.USERNAME
        || userMapping == ExternalUserLookupSQLMapsToEnum.USERNAME_OR_ALIAS) {
      logger.debug("External user lookup retrieved username: {}, looking up user...", externalLookupResult);
      user = _userDAO.getUser(externalLookupResult);
      // USERNAME_OR_ALIAS tries the username first and falls back to the secondary user name only
      // when no user is found.
      if (user == null && userMapping == ExternalUserLookupSQLMapsToEnum.USERNAME_OR_ALIAS) {
        logger.debug("External user lookup retrieved username is null. Checking user alias: {}, looking up user...", externalLookupResult);
        user = _userDAO.getUserBySecondaryUserName(externalLookupResult);
      }
    } else if (userMapping == ExternalUserLookupSQLMapsToEnum.ID_NUMBER) {
      logger.debug("External user lookup retrieved user id number: {}, looking up user...", externalLookupResult);
      user = _userDAO.getUserByCardNumber(externalLookupResult);
    } else if (userMapping == ExternalUserLookupSQLMapsToEnum.USER_ALIAS) {
      logger.debug("External user lookup retrieved user alias: {}, looking up user...", externalLookupResult);
      user = _userDAO.getUserBySecondaryUserName(externalLookupResult);
    } else if (userMapping == ExternalUserLookupSQLMapsToEnum.EMAIL) {
      logger.debug("External user lookup retrieved email: {}, looking up user...", externalLookupResult);
      user = _userDAO.getUserByEmail(externalLookupResult);
    } else {
      // Any mapping value not handled above yields no user.
      logger.error("Unexpected external user lookup setting (mapping: {})", userMapping);
      user = null;
    }

    if (user == null) {
      logger.debug("External user lookup did not match a user.");
    } else {
      logger.debug("Found matching user after external lookup: {}", user.getUserName());
    }

    return user;
  }

  @Autowired
  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    this._applicationLogManager = applicationLogManager;
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this._configManager = configManager;
  }

  @Autowired
  public void setUserDAO(UserDAO userDAO) {
    this._userDAO = userDAO;
  }
}
