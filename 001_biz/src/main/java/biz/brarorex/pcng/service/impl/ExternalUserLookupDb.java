package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ExternalUserLookupSQLMapsToEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.UserDAO;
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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ExternalUserLookupDb
 * User lookup functionality allowing for mapping external identifiers, such as a non-PaperCut card ID, to known users.
 * This implementation is based on retrieving this information from an external database using a user defined SQL
 * statement.
 */
@Component
public class ExternalUserLookupDb {
    private static final Logger logger = LoggerFactory.getLogger(ExternalUserLookupDb.class);

    private ApplicationLogManager _applicationLogManager;
    private ConfigManager _configManager;
    private UserDAO _userDAO;

    /**
     * Check to see if external user lookup functionality is enabled.
     * @return true if enabled, otherwise false.
     */
    public boolean isEnabled() {
        return _configManager.getBoolean("user-lookup.enabled");
    }

    /**
     * Lookup a user using an external card identifier
     * @param externalCardNumber external card number
     * @return Optional containing user if found, otherwise empty
     */
    public Optional<User> lookupUserByExternalCardNumber(String externalCardNumber) {
        // When disabled, no database connection is attempted.
        if (!isEnabled()) {
            return Optional.empty();
        }

        ConfigManager cm = _configManager;
        try (Connection conn = DatabaseUtils.openConnection(cm.getString("user-lookup.db-driver"),
                cm.getString("user-lookup.db-url"),
                cm.getString("user-lookup.db-username"),
                cm.getString("user-lookup.db-password"))) {
            // A connection is opened per lookup from the current settings, so changed settings
            // apply on the next call. Resources close in reverse order: result set, statement,
            // connection.
            try (PreparedStatement stmt = createLookupSQLStatement(conn, externalCardNumber); ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Only the first column of the first row is used. How it is matched depends on
                    // the configured user mapping.
                    String result = rs.getString(1);

                    // Expect 0 or 1 results to be returned. Fail the lookup if we get more.
                    if (rs.next()) {
                        String nextResult = rs.getString(1);
                        // This is caught by the generic handler below, so callers get empty rather
                        // than an exception. The final rs.next() only reports whether a third row
                        // exists.
                        throw new RuntimeException("Found multiple matches when performing external card->username lookup " +
                                " for card: " + externalCardNumber + ". Match 1: " + result + " Match 2: " +
                                nextResult + " More matches: " + rs.next());
                    }

                    // At this point we have a single match - we lookup the user and return either empty or the User.
                    return Optional.ofNullable(getUserFromResult(result));
                } else {
                    logger.debug("External user lookup database query returned no results.");
                }
            }

        } catch (SQLException e) {
            // The message carries the URL, driver and username, never the password.
            DatabaseUtils.logAllSQLErrors(
                    "Database error looking up cardID: " + externalCardNumber + ".  Error: "
                            + e.getMessage() + ". DB URL: " + cm.getString("user-lookup.db-url") + " DB Driver: "
                            + cm.getString("user-lookup.db-driver") + " DB Username: "
                            + cm.getString("user-lookup.db-username"),
                    e);
            _applicationLogManager.logError(getClass(),
                    "ExternalUserLookupManager.error-performing-lookup",
                    new String[]{externalCardNumber, e.getMessage()});
        } catch (Exception e) {
            // ensure all unexpected errors are logged
            logger.error("Error occurred looking up external user with card: {}. {}",
                    new Object[]{externalCardNumber, e.getMessage(), e});
        }
        // Reached on no rows, SQL errors, configuration errors and multiple matches.
        return Optional.empty();
    }

    /**
     * Create SQL statement for external card to user lookup
     * @param conn Database connection
     * @param cardID External/foreign card ID number
     * @return PreparedStatement used to perform external->user lookup
     * @throws SQLException exception
     */
    private PreparedStatement createLookupSQLStatement(Connection conn, String cardID) throws SQLException {
        // If the SQL is blank, this feature has not been configured.
        String sqlTemplate =_configManager.getString("user-lookup.id-to-username-sql");
        if (StringUtils.isBlank(sqlTemplate)) {
            // ApplicationException must be unchecked, because this method declares only
            // SQLException. The caller's generic catch logs it, and the lookup returns empty.
            throw new ApplicationException("User ID lookup SQL not defined.");
        }

        // The form of the SQL statement is that user variables are denoted enclosed in {}. We keep a list of
        // parameters in the order in they appear and perform them when the connection is prepared.
        // Available parameters are
        // {cardNumber}       The user lookup card ID number
        // Unknown values will result in exceptions.

        java.util.regex.Matcher m = Pattern.compile("\\{\\s*(\\p{Alpha}+)\\s*\\}").matcher(sqlTemplate);

        logger.debug("SQL template: {}", sqlTemplate);

        List<String> params = new ArrayList<>();
        StringBuffer sql = new StringBuffer();
        // Each {name} placeholder becomes a "?" in the order it appears, and params gets the value
        // at the same index. The name is letters only, with spaces allowed inside the braces. So
        // "WHERE a={cardNumber} OR b={ CardNumber }" gives two "?" and params [card, card]. Name
        // matching ignores case.
        while (m.find()) {
            // Handle each possible parameter.
            String key = m.group(1).trim().toLowerCase();
            if (key.equals("cardnumber")) {
                params.add(cardID);
            } else {
                // Unknown parameter.
                throw new RuntimeException("Configuration error - unexpected replacement in SQL: " + key);
            }

            // Append this parameter
            m.appendReplacement(sql, "?");
        }
        // Copies the SQL after the last placeholder. Without it, the end of the statement would be
        // lost.
        m.appendTail(sql);

        // We must have at least 1 parameter in SQL
        if (params.isEmpty()) {
            // Without a placeholder, every card would run the same query. No statement has been
            // prepared yet, so nothing is left open.
            throw new ApplicationException("Configuration error - ID user lookup SQL does not contain any parameters/replacements. SQL: "
                    + sqlTemplate);
        }

        logger.debug("Lookup SQL: {} Params: {}", sql, params);

        // Return desired SQL statement with parameters filled in:
        PreparedStatement stmt = conn.prepareStatement(sql.toString());
        for (int i = 0; i < params.size(); i++) {
            // JDBC parameter indexes start at 1.
            stmt.setString(i + 1, params.get(i));
        }

        return stmt;
    }

    /**
     * Retrieve user based on external user lookup mechanism result
     * @param externalLookupResult External user lookup result
     * @return User matching external result
     */
    @Nullable
    private User getUserFromResult(String externalLookupResult) {
        // Every branch below assigns user, and null means no match.
        User user;
        // If the mapping setting is missing, it defaults to USERNAME. Any value other than the
        // four handled below is logged and yields null.
        ExternalUserLookupSQLMapsToEnum userMapping =
                ExternalUserLookupSQLMapsToEnum.getEnum(
                        _configManager.getString("user-lookup.id-to-username-sql.user-mapping",
                                ExternalUserLookupSQLMapsToEnum.USERNAME.getName()));
        if (userMapping == ExternalUserLookupSQLMapsToEnum.USERNAME ||
                userMapping == ExternalUserLookupSQLMapsToEnum.USERNAME_OR_ALIAS) {
            logger.debug("External user lookup retrieved username: {}, looking up user...", externalLookupResult);
            user = _userDAO.getUser(externalLookupResult); //username
            // USERNAME_OR_ALIAS tries the username first. It falls back to the alias only when
            // that finds no user.
            if (user == null && userMapping == ExternalUserLookupSQLMapsToEnum.USERNAME_OR_ALIAS) {
                logger.debug("External user lookup retrieved username is null. Checking user alias: {}, looking up user...",
                        externalLookupResult);
                user = _userDAO.getUserBySecondaryUserName(externalLookupResult); // Map username by alias
            }
        } else if (userMapping == ExternalUserLookupSQLMapsToEnum.ID_NUMBER) {
            logger.debug("External user lookup retrieved user id number: {}, looking up user...", externalLookupResult);
            user = _userDAO.getUserByCardNumber(externalLookupResult); // Map username by user id number
        } else if (userMapping == ExternalUserLookupSQLMapsToEnum.USER_ALIAS) {
            logger.debug("External user lookup retrieved user alias: {}, looking up user...", externalLookupResult);
            user = _userDAO.getUserBySecondaryUserName(externalLookupResult); // Map username by alias
        } else if (userMapping == ExternalUserLookupSQLMapsToEnum.EMAIL) {
            logger.debug("External user lookup retrieved email: {}, looking up user...", externalLookupResult);
            user = _userDAO.getUserByEmail(externalLookupResult); // Map username by email
        } else {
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
        _applicationLogManager = applicationLogManager;
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    @Autowired
    public void setUserDAO(UserDAO userDAO) {
        _userDAO = userDAO;
    }
}
