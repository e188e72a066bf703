/*
 * Resolves an external card number to a local user by running a configured SQL query against a
 * separate database and mapping the single value it returns to a user record.
 * lookupUserByExternalCardNumber drives the flow. It warns once about ignored legacy settings,
 * checks the feature switch and connection settings from SecurityConfig, builds a bound statement
 * from the SQL template in createLookupSQLStatement, and passes the first column of the only row
 * to getUserFromResult. Failures inside the database block are logged and become an empty result.
 * The injected collaborators are used without null checks, so the setters must run before any
 * lookup.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
     * These keys are read from the general application configuration only to detect outdated
     * settings. The actual lookup reads every setting from SecurityConfig.
     */
    static final String LEGACY_USER_LOOKUP_DB_DRIVER = "user-lookup.db-driver";
    static final String LEGACY_USER_LOOKUP_DB_URL = "user-lookup.db-url";
    static final String LEGACY_USER_LOOKUP_ENABLED = "user-lookup.enabled";
    static final String LEGACY_USER_LOOKUP_ID_TO_USERNAME_SQL = "user-lookup.id-to-username-sql";

    /**
     * compareAndSet on this flag lets exactly one caller per instance run the legacy check, even
     * when the first lookups arrive concurrently.
     */
    private final AtomicBoolean legacyWarningChecked = new AtomicBoolean(false);

    private ApplicationLogManager _applicationLogManager;
    private ConfigManager _configManager;
    private UserDAO _userDAO;

    public boolean isEnabled() {
        return SecurityConfig.isCardNumberLookupDbEnabled();
    }

    public Optional<User> lookupUserByExternalCardNumber(String externalCardNumber) {

        // Runs before the enabled test because the warning matters exactly when the feature is
        // off.
        checkLegacyConfigWarningOnFirstLookup();

        if (!isEnabled()) {
            return Optional.empty();
        }

        String dbDriver = SecurityConfig.getCardNumberLookupDbDriver();
        String dbUrl = SecurityConfig.getCardNumberLookupDbUrl();
        String dbUsername = SecurityConfig.getCardNumberLookupDbUsername();
        String dbPassword = SecurityConfig.getCardNumberLookupDbPassword();

        // Username and password may be blank; only the driver and URL are required before a
        // connection is attempted.
        if (StringUtils.isBlank(dbDriver) || StringUtils.isBlank(dbUrl)) {
            String errorMsg = "External user lookup database driver or URL is not configured in security.properties.";
            logger.error(errorMsg);
            _applicationLogManager.logError(getClass(), "ExternalUserLookupManager.error-performing-lookup", new String[]{externalCardNumber, errorMsg});
            return Optional.empty();
        }

        // Try-with-resources closes the result set, statement and connection in reverse order,
        // including on the early return of a matched user.
        try (Connection conn = DatabaseUtils.openConnection(dbDriver, dbUrl, dbUsername, dbPassword)) {
            try (PreparedStatement stmt = createLookupSQLStatement(conn, externalCardNumber);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String result = rs.getString(1);
                    // A second row makes the mapping ambiguous. The exception is caught by the
                    // generic handler below, so the caller gets an empty result rather than an
                    // arbitrary user; the message's final rs.next() reports whether a third row
                    // exists.
                    if (rs.next()) {
                        String nextResult = rs.getString(1);
                        throw new RuntimeException("Found multiple matches when performing external card->username lookup " +
                                " for card: " + externalCardNumber + ". Match 1: " + result + " Match 2: " + nextResult +
                                " More matches: " + rs.next() );
                    }

                    return Optional.ofNullable(getUserFromResult(result));
                }
            }
            // Reached only when the query produced no row at all.
            logger.debug("External user lookup database query returned no results.");

        } catch (SQLException e) {
            // Connection details except the password are included to help diagnose driver or URL
            // problems.
            DatabaseUtils.logAllSQLErrors("Database error looking up cardID: " + externalCardNumber + ".  Error: " + e.getMessage() +
                    ". DB URL: " + dbUrl + " DB Driver: " + dbDriver + " DB Username: " + dbUsername, e);
            _applicationLogManager.logError(getClass(), "ExternalUserLookupManager.error-performing-lookup", new String[]{externalCardNumber, e.getMessage()});
        } catch (Exception e) {
            // Putting the exception last in the argument array lets SLF4J treat it as the
            // throwable and log its stack trace.
            logger.error("Error occurred looking up external user with card: {}. {}", new Object[]{externalCardNumber, e.getMessage(), e});
            _applicationLogManager.logError(getClass(), "ExternalUserLookupManager.error-performing-lookup", new String[]{externalCardNumber, e.getMessage()});
        }

        return Optional.empty();
    }

    private void checkLegacyConfigWarningOnFirstLookup() {
        // The first caller flips the flag and proceeds; every later call returns here, so settings
        // changed afterwards are never re-examined.
        if (!legacyWarningChecked.compareAndSet(false, true)) {
            return;
        }

        // When the current settings enable the feature, leftover legacy keys are ignored without a
        // warning.
        if (SecurityConfig.isCardNumberLookupDbEnabled()) {
            return;
        }

        String legacySql = _configManager.getString(LEGACY_USER_LOOKUP_ID_TO_USERNAME_SQL, "");
        String legacyDriver = _configManager.getString(LEGACY_USER_LOOKUP_DB_DRIVER, "");
        String legacyUrl = _configManager.getString(LEGACY_USER_LOOKUP_DB_URL, "");
        boolean legacyEnabled = _configManager.getBoolean(LEGACY_USER_LOOKUP_ENABLED, false);

        // Any one non-blank legacy value, or the legacy enabled flag alone, is enough to trigger
        // the warning.
        if (StringUtils.isNotBlank(legacySql) || StringUtils.isNotBlank(legacyDriver)
                || StringUtils.isNotBlank(legacyUrl) || legacyEnabled) {
            logger.warn("External user lookup settings are present in application configuration but are ignored." +
                    " Enable and configure this feature in security.properties and restart the service; consult the manual for setup instructions.");
            _applicationLogManager.logWarn(getClass(), "ExternalUserLookupManager.legacy-config-ignored", new String[0]);
        }
    }

    private PreparedStatement createLookupSQLStatement(Connection conn, String cardID) throws SQLException {
        String sqlTemplate = SecurityConfig.getCardNumberLookupIdToUsernameSql();
        // Thrown inside the caller's try block, so it is logged there and the lookup returns
        // empty.
        if (StringUtils.isBlank(sqlTemplate)) {
            throw new ApplicationException("User ID lookup SQL not defined in security.properties.");
        }

        // Matches letters inside braces with optional surrounding spaces. Example: "SELECT u FROM
        // t WHERE c = { CardNumber } OR d = {cardnumber}" gives two matches, both keys lowercase
        // to "cardnumber", and the result is "... c = ? OR d = ?" with params holding the card
        // number twice. Placeholders containing digits or underscores do not match and stay as
        // literal SQL text.
        Matcher m = Pattern.compile("\\{\\s*(\\p{Alpha}+)\\s*\\}").matcher(sqlTemplate);
        logger.debug("SQL template: {}", sqlTemplate);
        List<String> params = new ArrayList<String>();
        StringBuffer sql = new StringBuffer();

        // Replace each {cardnumber} placeholder with a bind parameter
        while (m.find()) {
            String key = m.group(1).trim().toLowerCase();
            if (!key.equals("cardnumber")) {
                throw new RuntimeException("Configuration error - unexpected replacement in SQL: " + key);
            }
            params.add(cardID);

            // appendReplacement copies the text since the previous match and then "?"; appendTail
            // adds what follows the last match. The card number therefore enters only as a bind
            // value, never as SQL text.
            m.appendReplacement(sql, "?");
        }
        m.appendTail(sql);

        // A template with no placeholder would ignore the card number, so it is rejected.
        if (params.isEmpty()) {
            throw new ApplicationException("Configuration error - ID user lookup SQL does not contain any parameters/replacements. SQL: " + sqlTemplate);
        }

        logger.debug("Lookup SQL: {} Params: {}", sql, params);

        PreparedStatement stmt = conn.prepareStatement(sql.toString());
        // JDBC parameter indexes start at 1; list order follows placeholder order in the template.
        for (int i = 0; i < params.size(); i++) {
            stmt.setString(i + 1, params.get(i));
        }

        return stmt;
    }

    @Nullable
    private User getUserFromResult(String externalLookupResult) {
        ExternalUserLookupSQLMapsToEnum userMapping = ExternalUserLookupSQLMapsToEnum.getEnum(SecurityConfig.getCardNumberLookupIdToUsernameSqlUserMapping());
        // A missing or unrecognised mapping setting, for which getEnum yields null, falls back to
        // username matching.
        if (userMapping == null) {
            // Default to username mapping when none is configured
            userMapping = ExternalUserLookupSQLMapsToEnum.USERNAME;
        }
        User user;

        // USERNAME_OR_ALIAS tries the username first and falls back to the alias only when that
        // finds nothing.
        if (userMapping == ExternalUserLookupSQLMapsToEnum.USERNAME || userMapping == ExternalUserLookupSQLMapsToEnum.USERNAME_OR_ALIAS) {
            logger.debug("External user lookup retrieved username: {}, looking up user...", externalLookupResult);

            user = _userDAO.getUser(externalLookupResult);

            // Not matched... If requested, try the lookup result as an alias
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
            // Reached for any mapping constant not handled by the branches above.
            logger.error("Unexpected external user lookup setting (mapping: {})", userMapping);
            user = null;
        }

        if (user == null) {
            logger.debug("External user lookup did not match a user.");
        } else {
            logger.debug("Found matching user after external lookup: {}", user.getUserName());
        }
        // A null here becomes an empty Optional in the caller through ofNullable.
        return user;
    }

    /**
     * Setter injection. Lookups call this collaborator on error paths without a null check.
     */
    @Autowired
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    /**
     * Used only by the one-time legacy check.
     */
    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    /**
     * Every mapping branch in getUserFromResult depends on this DAO.
     */
    @Autowired
    public void setUserDAO(UserDAO userDAO) {
        this._userDAO = userDAO;
    }
}
