/*
 * Resolves the CBORD card number for a PaperCut user from the configured lookup mode. The mode
 * picks one of three sources: the user's own card/id number, the username, or a value read from an
 * external database through a pooled JDBC connection. getCBORDCardNumber reads the mode from
 * GatewayConfig on every call. In database mode it builds a prepared statement from a configured
 * SQL template, and the template's {username}, {idnumber} and {fullname} placeholders become bound
 * parameters. The pool is built on the first lookup under this object's lock and then reused.
 * Database failures are logged and yield null, and getCBORDCardNumber answers that by falling back
 * to the PaperCut card number.
 */
package biz.brarorex.pcng.ext.paymentgateway.cbord.dx;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.ConfigurationException;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;

import com.mchange.v2.c3p0.ComboPooledDataSource;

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
import org.springframework.context.ApplicationContext;

/**
 * Maps a PaperCut user to a CBORD card number.
 */
class CBORDDXCardLookup {

    private static final Log logger = LogFactory.getLog(CBORDDXCardLookup.class);

    /**
     * Every key shares the cbord-dx.card-id-lookup. prefix, so for example the mode key is
     * cbord-dx.card-id-lookup.mode.
     */
    private static final String CONFIG_PREFIX = "cbord-dx.";
    private static final String CONFIG_CARD_ID_LOOKUP_PREFIX = CONFIG_PREFIX + "card-id-lookup.";
    private static final String CONFIG_CARD_ID_LOOKUP_MODE = CONFIG_CARD_ID_LOOKUP_PREFIX + "mode";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_DRIVER = CONFIG_CARD_ID_LOOKUP_PREFIX + "db-driver";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_URL = CONFIG_CARD_ID_LOOKUP_PREFIX + "db-url";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_USERNAME = CONFIG_CARD_ID_LOOKUP_PREFIX + "db-username";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_PASSWORD = CONFIG_CARD_ID_LOOKUP_PREFIX + "db-password";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_SQL = CONFIG_CARD_ID_LOOKUP_PREFIX + "db-sql";

    /**
     * Only needed to fetch the applicationLogManager bean when a database lookup fails; it is
     * volatile and its accessors are also synchronized.
     */
    @Nullable
    private volatile ApplicationContext _ctx;
    @Nullable
    private CBORDDXPlugin _plugin;
    
    /**
     * Created on the first openDBConnection call and kept for the life of this object, so pool
     * settings are read from configuration only once; both openDBConnection and createDataSource
     * hold this object's monitor while touching it.
     */
    @Nullable
    @GuardedBy("this")
    private ComboPooledDataSource _dataSource;
    

    public CBORDDXCardLookup(CBORDDXPlugin plugin) {
        _plugin = plugin;
    }

    /**
     * Check all card lookup configuration items have values.
     */
    public void checkConfiguration() throws ConfigurationException {
        final String errorPrefix = "Configuration problem: ";
        final String errorSuffix = "  Please check the payment gateway config file.";
        GatewayConfig conf = GatewayConfig.getInstance();
        // Only the database mode has required settings here. The checks run in order and stop at
        // the first blank item (null, empty or whitespace only), so one problem is reported per
        // call.
        if (isDBLookupEnabled()) {
            if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_CARD_ID_LOOKUP_DB_DRIVER))) {
                throw new ConfigurationException(errorPrefix + "No database driver specified (" + CONFIG_CARD_ID_LOOKUP_DB_DRIVER + ")." + errorSuffix);
            } else if (StringUtils.isBlank(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_URL))) {
                throw new ConfigurationException(errorPrefix + "No database connection URL specified (" + CONFIG_CARD_ID_LOOKUP_DB_URL + ")." + errorSuffix);
            } else if (StringUtils.isBlank(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_USERNAME))) {
                throw new ConfigurationException(errorPrefix + "No database username specified (" + CONFIG_CARD_ID_LOOKUP_DB_USERNAME + ")." + errorSuffix);
            } else if (StringUtils.isBlank(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_SQL))) {
                throw new ConfigurationException(errorPrefix + "No database lookup SQL specified (" + CONFIG_CARD_ID_LOOKUP_DB_SQL + ")." + errorSuffix);
            }
        }
    }

    /**
     * Returns the card and/or id number in a form suitable for logging.
     * @param cardId the card/id number to process.
     */
    public String visibleCardId(String cardId) {
        return _plugin.visibleCardId(cardId);
    }

    /**
     * @return the CBORD card number for the PaperCut user or null if it cannot be determined.
     */
    @CheckForNull
    public String getCBORDCardNumber(User user) {
        
        // Try to determine the CBORD card number.
        // If the configuration is correct, we should always end up with a card.
        String cardId;
        // Mode matching trims whitespace and ignores case, so a value of ' external_database '
        // selects the database path.
        if (isDBLookupEnabled()) {
            // Look up the card/id number in an external database.
            cardId = lookUpCBORDCardInDatabase(user);
            // A database miss, including a lookup that ended in a logged error, falls back to the
            // PaperCut card number only when that number is non-blank; otherwise cardId stays
            // blank and is rejected below.
            if (StringUtils.isBlank(cardId) && StringUtils.isNotBlank(user.getCardNumber())) {
                // Fall-back to the PaperCut card/id number - if no result was found via external database lookup.
                cardId = user.getCardNumber();
                logger.debug("Unable to determine card number for user '" + user.getUserName() + "' in external database. Using internal card/id number: " + visibleCardId(cardId));
            }
        } else {
            // Locale.US makes the upper-casing independent of the server's default locale, so
            // 'username' becomes 'USERNAME' on any host.
            String mode = StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_CARD_ID_LOOKUP_MODE)).toUpperCase(Locale.US);
            if (mode.equals("USERNAME")) {
                // Use the username as the CBORD card number.  No external lookup required.
                cardId = user.getUserName();
                logger.debug("Using username: " + cardId);
            } else {
                // PAPERCUT_INTERNAL - Use the PaperCut card/id number as the CBORD card number.
                // Default - also used if an unexpected config option is present.
                cardId = user.getCardNumber();
                logger.debug("Using internal card/id number: " + visibleCardId(cardId));
            }
        }
        
        // Blank covers null, empty and whitespace-only results from every mode; the caller gets
        // null rather than a blank string, and the event log records which user had no card.
        if (StringUtils.isBlank(cardId)) {
            getEventLog().logEvent("Cannot determine CBORD card number for user: " + user.getUserName());
            return null;
        }
        
        return cardId;
    }

    /**
     * The mode is read fresh on each call, so a mode change applies to the next lookup, while an
     * existing pool keeps the connection settings it was built with.
     */
    private boolean isDBLookupEnabled() {
        GatewayConfig conf = GatewayConfig.getInstance();
        String mode = StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_MODE)).toUpperCase(Locale.US);
        return mode.equals("EXTERNAL_DATABASE");
    }

    /**
     * Looks up the CBORD card/id number for the PaperCut user in an external database.
     */
    @SuppressWarnings("resource")
    @CheckForNull
    private String lookUpCBORDCardInDatabase(User user) {
        logger.debug("Looking up CBORD card number in database.");
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Connection, statement and result set are opened in that order and closed in reverse in
        // the finally block, whether the lookup returns a card, finds no row or throws.
        try {
            conn = openDBConnection();
            stmt = createLookupSQLStatement(conn, user);
            rs = stmt.executeQuery();
            // Only the first column of the first row is used; further rows never change the
            // result.
            if (rs.next()) {
                String card = rs.getString(1);
                // At debug level the cursor is advanced to report a second match and whether a
                // third exists; card was read beforehand, so the returned value is the same either
                // way.
                if (logger.isDebugEnabled() && rs.next()) {
                    String nextId = rs.getString(1);
                    logger.debug("CBORD card lookup returned more than one result for user: " + user.getUserName() + ". Match 1: " + visibleCardId(card) + " Match 2: " + visibleCardId(nextId) + " More matches: " + rs.next() + ". Using first match.");
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Found CBORD card: " + visibleCardId(card) + " for user: " + user.getUserName() + " in lookup DB.");
                }
                return card;
            }
        } catch (Exception e) {
            // Every exception lands here and the method returns null. That includes the
            // RuntimeExceptions for bad templates from createLookupSQLStatement and the wrapped
            // SQLException from openDBConnection. Writing to the application log needs
            // setApplicationContext to have been called first.
            String msg = "Error occurred looking up CBORD card number in external database for user: " + user.getUserName() + ". " + e.getMessage();
            EventLog.getInstance().logEvent(msg);
            logger.error(msg, e);
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(conn);
        }
        // Reached when the query returns no rows or after a logged error.
        return null;
    }

    /**
     * Turns the template into a parameterised statement, e.g. "SELECT card FROM t WHERE uname =
     * {username} OR id = { IdNumber }" becomes "SELECT card FROM t WHERE uname = ? OR id = ?" with
     * parameters [user name, card number], kept in the order the placeholders appear.
     */
    private PreparedStatement createLookupSQLStatement(Connection conn, User user) throws SQLException {

        String sqlTemplate = getGatewayConfig().getString(CONFIG_CARD_ID_LOOKUP_DB_SQL);
        
        // Replacements must be inside brackets and we also allow whitespace.
        Matcher matcher = Pattern.compile("\\{\\s*(\\p{Alpha}+)\\s*\\}").matcher(sqlTemplate);

        if (logger.isDebugEnabled()) {
            logger.debug("SQL template: " + sqlTemplate);            
        }

        List<String> params = new ArrayList<>();
        StringBuffer sql = new StringBuffer();
        while (matcher.find()) {
            // Lower-casing makes keys case-insensitive, so {UserName} and {username} both bind the
            // user name.
            String key = matcher.group(1).trim().toLowerCase();
            if (key.equals("username")) {
                params.add(user.getUserName());
            } else if (key.equals("idnumber")) {
                params.add(user.getCardNumber());
            } else if (key.equals("fullname")) {
                params.add(user.getFullName());
            } else {
                // An unknown key aborts the lookup before any statement is prepared;
                // lookUpCBORDCardInDatabase catches and logs it.
                throw new RuntimeException("Configuration error - unexpected replacement in SQL: " + key);
            }
            // The replacement "?" contains no $ or backslash, so appendReplacement inserts it
            // literally and copies the text between matches unchanged.
            matcher.appendReplacement(sql, "?");
        }
        matcher.appendTail(sql);
        
        // A template with no placeholders is rejected here and never reaches the database.
        if (params.size() == 0) {
            throw new RuntimeException("Configuration error - CBORD lookup SQL does not contain any parameters/replacements. SQL: " + sqlTemplate);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Parsed SQL: \"" + sql.toString() + "\", params: " + params);
        }

        PreparedStatement stmt = conn.prepareStatement(sql.toString());
        // A quoted placeholder such as '{username}' becomes the literal '?', which the driver does
        // not count as a parameter, so the counts differ and the template is rejected.
        if (stmt.getParameterMetaData().getParameterCount() != params.size()) {
            throw new SQLException("Problem with replacements in card lookup SQL (" + CONFIG_CARD_ID_LOOKUP_DB_SQL + "). Ensure replacements are not quoted.");
        }
        for (int i = 0; i < params.size(); i++) {
           // JDBC parameter indexes start at 1, hence i+1.
           stmt.setString(i+1, params.get(i));
        }
        
        return stmt;
    }

    /**
     * Synchronized so concurrent first lookups create a single pool. On failure the driver's
     * message is kept and a hint about database availability and settings is appended.
     */
    private synchronized Connection openDBConnection() throws SQLException {
        if (_dataSource == null) {
            _dataSource = createDataSource();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Getting DB connection from: " + _dataSource);
        }
        try {
            return _dataSource.getConnection();
        }
        catch (SQLException e) {
            throw new SQLException(StringUtils.trimToEmpty(e.getMessage()) + " - Please check database is available and CBORD payment gateway card lookup database settings are correct.");
        }
    }

    /**
     * Driver, URL, username and password are trimmed, with a missing value read as an empty
     * string.
     */
    private synchronized ComboPooledDataSource createDataSource() {
        
        GatewayConfig conf = getGatewayConfig();
        
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        
        try {
            dataSource.setDriverClass(StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_DRIVER)));
        } catch (PropertyVetoException ve) {
            throw new RuntimeException("Unable to configure database driver: " + conf.getString(CONFIG_CARD_ID_LOOKUP_DB_DRIVER) + ". " + ve.getMessage(), ve);
        }
        dataSource.setJdbcUrl(StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_URL)));
        dataSource.setUser(StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_USERNAME)));
        dataSource.setPassword(StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_PASSWORD)));
        
        // No connections are opened until the first request, then the pool keeps at least one and
        // at most 50. Idle connections are dropped after 300 seconds, and a caller waits at most
        // 10000 ms for a connection before getConnection fails.
        dataSource.setInitialPoolSize(0);
        dataSource.setMinPoolSize(1);
        dataSource.setMaxPoolSize(50);
        dataSource.setMaxIdleTime(300);
        dataSource.setCheckoutTimeout(10000);

        // Number of connections to acquire when the pool is exhausted.
        dataSource.setAcquireIncrement(1);

        // Try reconnecting to the DB two more times before giving up.
        dataSource.setAcquireRetryAttempts(2);
        // Delay between acquisition attempts, in milliseconds.
        dataSource.setAcquireRetryDelay(500);

        return dataSource;
    }

    public synchronized ApplicationContext getApplicationContext() {
        return _ctx;
    }

    public synchronized void setApplicationContext(ApplicationContext ctx) {
        _ctx = ctx;
    }

    /**
     * Needs setApplicationContext to have been called with a context holding an
     * ApplicationLogManager bean named applicationLogManager.
     */
    private ApplicationLogManager getApplicationLogManager() {
        return getApplicationContext().getBean("applicationLogManager", ApplicationLogManager.class);
    }

    private EventLog getEventLog() {
        return EventLog.getInstance();
    }

    private GatewayConfig getGatewayConfig() {
        return GatewayConfig.getInstance();
    }

}
