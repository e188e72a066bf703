/*
 * Resolves the account number to charge for a user and builds a HeartlandAccount from it, reading
 * every setting from the shared GatewayConfig singleton at call time. When the lookup mode is
 * EXTERNAL_DATABASE, getHeartlandAccountNumber runs a configured SQL template against a lazily
 * created c3p0 pool, and falls back to the user's card number if nothing is found. In any other
 * mode it uses the card number directly. checkConfiguration validates the same keys that
 * getAccount and the lookup read later. The application context must be set before a database
 * error is handled, because the error path fetches a log bean from it.
 */
package biz.brarorex.pcng.ext.paymentgateway.heartland;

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
 * Optional support for Heartland account number lookup from an external database.
 * 
 */
class HeartlandCardLookup
{
    private static final Log logger = LogFactory.getLog(HeartlandCardLookup.class);

    /**
     * Every key shares this prefix, so for example CONFIG_CARD_ID_LOOKUP_MODE resolves to
     * "heartland.account-id-lookup.mode".
     */
    private static final String CONFIG_PREFIX = "heartland.";
    private static final String CONFIG_CARD_ID_LOOKUP_PREFIX =
            CONFIG_PREFIX + "account-id-lookup.";
    private static final String CONFIG_CARD_ID_LOOKUP_MODE =
            CONFIG_CARD_ID_LOOKUP_PREFIX + "mode";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_DRIVER =
            CONFIG_CARD_ID_LOOKUP_PREFIX + "db-driver";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_URL =
            CONFIG_CARD_ID_LOOKUP_PREFIX + "db-url";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_USERNAME =
            CONFIG_CARD_ID_LOOKUP_PREFIX + "db-username";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_PASSWORD =
            CONFIG_CARD_ID_LOOKUP_PREFIX + "db-password";
    private static final String CONFIG_CARD_ID_LOOKUP_DB_SQL =
            CONFIG_CARD_ID_LOOKUP_PREFIX + "db-sql";

    private static final String CONFIG_CUSTOMER_NUMBER = CONFIG_PREFIX + "customer-number";
    private static final String CONFIG_ACCOUNT_TYPE = CONFIG_PREFIX + "account-type";
    /**
     * Parsed by HeartlandAccount.FormatType.fromString in getFormatType; a blank value means
     * ManualCard.
     */
    private static final String CONFIG_ACCOUNT_FORMAT = CONFIG_PREFIX + "account-id-format";

    /**
     * Stays null until setApplicationContext is called, and getApplicationLogManager dereferences
     * it.
     */
    private volatile ApplicationContext _ctx;
    /**
     * Null until the first openDBConnection call creates it. After that the same pool is reused
     * and is never reset here, so later changes to the database settings do not reach it.
     */
    @GuardedBy("this")
    @Nullable
    private ComboPooledDataSource _dataSource;

    /**
     * Checks the configuration for any issues and throws {@link ConfigurationException} as soon as one is detected.
     * 
     * @throws ConfigurationException On any kind of issue.
     */
    public void checkConfiguration() throws ConfigurationException
    {
        String errorPrefix = "Configuration problem: ";
        String errorSuffix = "  Please check the payment gateway config file.";

        GatewayConfig conf = GatewayConfig.getInstance();

        // The database keys are required only in external-database mode. The password is not
        // checked, and a missing one becomes an empty string in createDataSource.
        if (isDBLookupEnabled())
        {
            if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_CARD_ID_LOOKUP_DB_DRIVER)))
            {
                throw new ConfigurationException(errorPrefix + "No database driver specified ("
                        + CONFIG_CARD_ID_LOOKUP_DB_DRIVER + ")." + errorSuffix);
            }
            if (StringUtils.isBlank(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_URL)))
            {
                throw new ConfigurationException(errorPrefix
                        + "No database connection URL specified ("
                        + CONFIG_CARD_ID_LOOKUP_DB_URL + ")." + errorSuffix);
            }
            if (StringUtils.isBlank(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_USERNAME)))
            {
                throw new ConfigurationException(errorPrefix + "No database username specified ("
                        + CONFIG_CARD_ID_LOOKUP_DB_USERNAME + ")." + errorSuffix);
            }
            if (StringUtils.isBlank(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_SQL)))
            {
                throw new ConfigurationException(errorPrefix + "No database lookup SQL specified ("
                        + CONFIG_CARD_ID_LOOKUP_DB_SQL + ")."
                        + errorSuffix);
            }
        }

        // A blank or missing format key yields ManualCard, so null here means only that a
        // non-blank value was not recognised.
        HeartlandAccount.FormatType format = getFormatType();
        if (format == null)
        {
            throw new ConfigurationException(errorPrefix + "Account format has incorrect value ("
                    + CONFIG_ACCOUNT_FORMAT + ")." + errorSuffix);
        }
        
        // Type and customer number are needed only for ManualCard, because getAccount passes them
        // to HeartlandAccount only in that branch.
        if (format == HeartlandAccount.FormatType.ManualCard)
        {
            Integer accountType = getGatewayConfig().getInteger(CONFIG_ACCOUNT_TYPE);
            if (accountType == null)
            {
                throw new ConfigurationException(errorPrefix
                        + "No account type specified (" + CONFIG_ACCOUNT_TYPE + ")."
                        + errorSuffix);
            }
            // The accepted range is 0 to 3 inclusive, so a configured value of 4 or -1 is
            // rejected.
            if (accountType < 0 || accountType > 3)
            {
                throw new ConfigurationException(errorPrefix
                        + "Account type specified (" + CONFIG_ACCOUNT_TYPE + ") is invalid."
                        + errorSuffix);
            }
            
            Integer customerNumber = getGatewayConfig().getInteger(CONFIG_CUSTOMER_NUMBER);
            if (customerNumber == null)
            {
                throw new ConfigurationException(errorPrefix
                        + "No account customer number specified (" + CONFIG_CUSTOMER_NUMBER + ")."
                        + errorSuffix);
            }
            // The accepted range is 0 to 9999 inclusive.
            if (customerNumber < 0 || customerNumber > 9999)
            {
                throw new ConfigurationException(errorPrefix
                        + "Customer number(" + CONFIG_CUSTOMER_NUMBER + ") is invalid."
                        + errorSuffix);
            }
        }
    }
    
    private HeartlandAccount.FormatType getFormatType()
    {
        GatewayConfig conf = GatewayConfig.getInstance();
        String acctFormatStr = conf.getString(CONFIG_ACCOUNT_FORMAT);
        if (StringUtils.isBlank(acctFormatStr))
        {
            //default value
            return HeartlandAccount.FormatType.ManualCard;
        }
        
        // checkConfiguration treats a null result from here as an invalid format value.
        return HeartlandAccount.FormatType.fromString(acctFormatStr);
    }

    /**
     * Derives the Heartland account from the PaperCut user.
     *
     * @param user PaperCut user.
     * @return The Heartland account.
     */
    public HeartlandAccount getAccount(User user)
    {
        // May be null when no number could be found; that value is passed on to HeartlandAccount
        // unchanged.
        String accountNumber = getHeartlandAccountNumber(user);
        
        HeartlandAccount.FormatType format = getFormatType(); 
        // Type and customer number are re-read from config on each call; they are the values
        // validated by checkConfiguration.
        if (format == HeartlandAccount.FormatType.ManualCard)
        {
            GatewayConfig conf = GatewayConfig.getInstance();
            Integer accountType = conf.getInteger(CONFIG_ACCOUNT_TYPE);
            Integer customerNumber = conf.getInteger(CONFIG_CUSTOMER_NUMBER);
            // No check digit suffix is supplied.
            String suffix = "";
            
            return new HeartlandAccount(accountNumber, accountType, customerNumber, suffix);
        }
        else
        {
            // Formats other than ManualCard carry only the account number.
            return new HeartlandAccount(accountNumber);
        }
    }

    /**
     * Returns the user's Heartland account number.
     * <p>
     * First checks an external database if support has been enabled or otherwise uses the user's
     * card number. If the external database does not have an entry for the user in the lookup
     * table, falls back to the user's card number.
     *
     * @param user PaperCut user.
     * @return The user's Heartland account number.
     */
    @CheckForNull
    public String getHeartlandAccountNumber(User user)
    {
        String cardId;

        if (isDBLookupEnabled())
        {
            // Returns null both when no row matches and when the lookup failed.
            cardId = lookUpHeartlandAccountNumberInDatabase(user);

            // Fall back to user card number
            if (StringUtils.isBlank(cardId) && StringUtils.isNotBlank(user.getCardNumber()))
            {
                cardId = user.getCardNumber();
                logger.debug("Unable to determine account number for user '"
                        + user.getUserName()
                        + "' in external database. Using internal card/id number: " + cardId);
            }
        }
        else
        {
            cardId = user.getCardNumber();
            logger.debug("Using internal card/id number: " + cardId);
        }

        // isBlank covers null, empty and whitespace-only values; each is logged to the event log
        // and reported as null.
        if (StringUtils.isBlank(cardId))
        {
            // None of the above. No account number available.
            getEventLog().logEvent(
                    "Cannot determine Heartland account number for user: " + user.getUserName());
            return null;
        }
        return cardId;
    }

    public String getPin(User user)
    {
        // PINs are not supported; always empty.
        return "";
    }

    private boolean isDBLookupEnabled()
    {
        GatewayConfig conf = GatewayConfig.getInstance();

        // Trimmed and upper-cased with Locale.US, so " external_database " matches, and casing
        // does not depend on the default locale. A missing key trims to "", which disables the
        // lookup.
        String s =
                StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_MODE)).toUpperCase(
                        Locale.US);
        return s.equals("EXTERNAL_DATABASE");
    }

    @CheckForNull
    private String lookUpHeartlandAccountNumberInDatabase(User user)
    {
        logger.debug("Looking up Heartland account number in database.");

        // Declared outside the try so the finally block can close whatever was opened;
        // DbUtils.closeQuietly ignores nulls.
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try
        {
            conn = openDBConnection();
            stmt = createLookupSQLStatement(conn, user);
            rs = stmt.executeQuery();

            // Only the first column of the first row is used. With zero rows, control falls
            // through to return null.
            if (rs.next())
            {
                String card = rs.getString(1);

                // Extra rows are inspected only when debug logging is on. The final rs.next() in
                // the message reports whether a third row exists.
                if (logger.isDebugEnabled() && rs.next())
                {
                    String nextId = rs.getString(1);

                    // Help user to identify issues with match capturing too many rows.
                    // If there are more than two rows we can't report more info to keep
                    // logs manageable (should usually be enough at this point).
                    logger.debug("Heartland account id lookup returned more than one result for user: "
                            + user.getUserName()
                            + ". Match 1: "
                            + card
                            + " Match 2: "
                            + nextId
                            + " More matches: "
                            + rs.next()
                            + ". Using first match.");
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug("Found Heartland account id: " + card + " for user: "
                            + user.getUserName() + " in lookup DB.");
                }
                return card;
            }
        }
        catch (Exception e)
        {
            // Any exception is logged to the event log, the logger and the application log, then
            // swallowed so the caller falls back to the card number. This includes the
            // RuntimeException thrown for a bad SQL template.
            String msg =
                    "Error occurred looking up Heartland account number in external database for user: "
                            + user.getUserName() + ". " + e.getMessage();
            EventLog.getInstance().logEvent(msg);
            logger.error(msg, e);
            getApplicationLogManager().logRaw(
                    "",
                    ApplicationLogLevelEnum.ERROR,
                    msg);
        }
        finally
        {
            // Closed in reverse order of opening: result set, then statement, then connection.
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(conn);
        }
        return null;
    }

    private PreparedStatement createLookupSQLStatement(Connection conn, User user)
            throws SQLException
    {

        String sqlTemplate = getGatewayConfig().getString(CONFIG_CARD_ID_LOOKUP_DB_SQL);

        // Matches ASCII letters inside braces, with optional spaces inside the braces. For
        // example, "SELECT acct FROM t WHERE login = { UserName }" gives the key "username", the
        // SQL "SELECT acct FROM t WHERE login = ?" and the params [user name].
        final Matcher m = Pattern.compile("\\{\\s*(\\p{Alpha}+)\\s*\\}").matcher(sqlTemplate);
        if (logger.isDebugEnabled())
        {
            logger.debug("SQL template: " + sqlTemplate);
        }
        final List<String> params = new ArrayList<String>();
        final StringBuffer sql = new StringBuffer();

        while (m.find())
        {
            // The key is lower-cased, so placeholder names are matched case-insensitively.
            String key = m.group(1).trim().toLowerCase();
            if (key.equals("username"))
            {
                params.add(user.getUserName());
            }
            else if (key.equals("idnumber"))
            {
                params.add(user.getCardNumber());
            }
            else if (key.equals("fullname"))
            {
                params.add(user.getFullName());
            }
            else
            {
                throw new RuntimeException(
                        "Configuration error - unexpected replacement in SQL: " + key);
            }
            // Copies the text since the previous match, then a "?". Params therefore line up with
            // the "?" markers in order, and a key used twice adds its value twice.
            m.appendReplacement(sql, "?");
        }

        // Copies any text after the last placeholder.
        m.appendTail(sql);

        // A template with no placeholders is rejected, so the query always depends on the user.
        if (params.size() == 0)
        {
            throw new RuntimeException(
                    "Configuration error - Heartland lookup SQL does not contain any parameters/replacements. SQL: "
                            + sqlTemplate);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Parsed SQL: \"" + sql.toString() + "\", params: " + params);
        }

        PreparedStatement stmt = conn.prepareStatement(sql.toString());
        // The driver's parameter count catches quoted placeholders. For example, '{username}'
        // becomes the literal '?', which the driver does not count, so one placeholder gives a
        // count of 0 against 1 param.
        if (stmt.getParameterMetaData().getParameterCount() != params.size())
        {
            throw new SQLException(
                    "Problem with replacements in card lookup SQL ("
                            + CONFIG_CARD_ID_LOOKUP_DB_SQL
                            + "). Ensure replacements are not quoted.");
        }

        for (int i = 0; i < params.size(); i++)
        {
            // JDBC parameter indexes start at 1, so param i binds to index i + 1.
            stmt.setString(i + 1, params.get(i));
        }

        return stmt;
    }

    /**
     * Locks on 'this' because the data source should not be created concurrently.
     * 
     * @return A DB connection.
     * @throws SQLException
     */
    private synchronized Connection openDBConnection() throws SQLException
    {
        // Lazy creation happens under the instance lock, so concurrent first callers share one
        // pool instead of each building their own.
        if (_dataSource == null)
        {
            _dataSource = createDataSource();
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Getting DB connection from: " + _dataSource);
        }
        try
        {
            return _dataSource.getConnection();
        }
        catch (SQLException e)
        {
            // Rethrows with a hint appended to the driver's message.
            throw new SQLException(
                    StringUtils.trimToEmpty(e.getMessage())
                            + " - Please check database is available and Heartland payment gateway account lookup database settings are correct.");
        }
    }

    /**
     * Locks on 'this' because the data source should not be created concurrently.
     * 
     * @return Newly created data source.
     */
    private synchronized ComboPooledDataSource createDataSource()
    {
        GatewayConfig conf = getGatewayConfig();

        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        try
        {
            // c3p0 throws PropertyVetoException for an unusable driver class. It is rethrown
            // unchecked and ends up in the catch of lookUpHeartlandAccountNumberInDatabase.
            dataSource.setDriverClass(StringUtils.trimToEmpty(conf
                    .getString(CONFIG_CARD_ID_LOOKUP_DB_DRIVER)));
        }
        catch (PropertyVetoException ve)
        {
            throw new RuntimeException("Unable to configure database driver: "
                    + conf.getString(CONFIG_CARD_ID_LOOKUP_DB_DRIVER) + ". " + ve.getMessage(), ve);
        }
        dataSource.setJdbcUrl(StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_URL)));
        dataSource.setUser(StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_USERNAME)));
        dataSource.setPassword(StringUtils.trimToEmpty(conf.getString(CONFIG_CARD_ID_LOOKUP_DB_PASSWORD)));
        // With 0 initial connections, nothing connects until the first checkout. The pool holds 1
        // to 50 connections and drops one after 300 seconds idle. A checkout waits up to 10000 ms,
        // and connections are acquired one at a time, with 2 retries 500 ms apart.
        dataSource.setInitialPoolSize(0);
        dataSource.setMinPoolSize(1);
        dataSource.setMaxPoolSize(50);
        dataSource.setMaxIdleTime(300);
        dataSource.setCheckoutTimeout(10000);
        dataSource.setAcquireIncrement(1);
        dataSource.setAcquireRetryAttempts(2);
        dataSource.setAcquireRetryDelay(500);
        return dataSource;
    }

    /**
     * @return The Spring application context.
     */
    public synchronized ApplicationContext getApplicationContext()
    {
        return _ctx;
    }

    /**
     * @param ctx The Spring application context.
     */
    public synchronized void setApplicationContext(ApplicationContext ctx)
    {
        // Must be called before a database lookup error occurs, because getApplicationLogManager
        // reads this value.
        _ctx = ctx;
    }

    private ApplicationLogManager getApplicationLogManager()
    {
        // The bean is looked up by name and type on every call.
        return getApplicationContext().getBean("applicationLogManager",
                ApplicationLogManager.class);
    }

    private EventLog getEventLog()
    {
        return EventLog.getInstance();
    }

    private GatewayConfig getGatewayConfig()
    {
        return GatewayConfig.getInstance();
    }

}
