/*
 * Reads the pay-and-release settings once, in the constructor, from a Properties object and keeps
 * them as final values that the getters return. When "enabled" reads as yes, the credit-source
 * property names a plugin class, or the short alias for the built-in one. That class is loaded
 * through CreditSourceManager's plugin manager, and a properties file name is derived from it; a
 * load failure is logged rather than thrown. The charge order, user filter, balance flag and
 * labels are parsed whether or not the feature is enabled. isYes is the single yes/no test used
 * for the flags.
 */
package biz.brarorex.pcng.release.paystation;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pay-and-release settings read from properties: jobs at the release station are paid from the
 * user's account and from credit held in a credit source, in the configured order. When not
 * enabled, the credit source and labels stay null.
 */
public class PayAndReleaseConfig
{
    private static final Logger logger = LoggerFactory.getLogger(PayAndReleaseConfig.class);

    /**
     * The accounts a pay-and-release job can be paid from.
     */
    public enum AccountToCharge
    {
        /** The user's account on the server. */
        Personal,
        /** The credit held in the credit source. */
        CreditSource
    }

    /**
     * users=all|anonymous|named
     */
    private static final String USERS_ANONYMOUS = "anonymous";
    private static final String USERS_NAMED = "named";

    private final boolean _enabled;

    /**
     * credit-source=server-payment-gateway (or a class name)
     */
    private final CreditSource _creditSource;

    /**
     * Derived from credit-source, e.g. ServerPaymentGatewayCreditSource.properties
     */
    private final String _creditSourceConfigFileName;

    /**
     * station-name=...
     */
    private final String _stationName;

    /**
     * account-charge-order=personal,credit-source
     */
    private final List<AccountToCharge> _accountChargeOrder;

    private final String _users;

    /**
     * show-credit-source-balance=Y
     */
    private final boolean _showCreditSourceBalance;

    private final String _personalBalanceLabel;

    private final String _creditSourceBalanceLabel;

    public PayAndReleaseConfig(Properties properties)
    {
        // A missing "enabled" property gives an empty string in isYes, so pay-and-release is off
        // unless it is set explicitly.
        _enabled = isYes(properties.getProperty("enabled"));

        CreditSource creditSource = null;
        String configFileName = null;
        if (_enabled)
        {
            // trimToNull makes a blank value count as absent, which leaves both the credit source
            // and the config file name null.
            String value = StringUtils.trimToNull(properties.getProperty("credit-source"));
            if (value != null)
            {
                // built-in plugin mapped from its short name
                final String className = "server-payment-gateway".equals(value)
                        ? "biz.brarorex.pcng.release.paystation.creditsource.serverpaymentgateway.ServerPaymentGatewayCreditSource"
                        : value;
                // Prepending "." means a dot always exists, so a name without a package still
                // yields itself: "com.x.Foo" gives "Foo.properties", and "Foo" becomes ".Foo",
                // which also gives "Foo.properties".
                configFileName = StringUtils.substringAfterLast("." + className, ".") + ".properties";
                try
                {
                    // Any exception here is caught below, leaving _creditSource null while
                    // configFileName, computed above, stays set.
                    creditSource = CreditSourceManager.CreditSourcePluginManager.loadByName(className);
                    logger.info("Loaded credit source plugin (pay and release mode): {}",
                            creditSource.getClass().getSimpleName());
                }
                catch (Exception e)
                {
                    // The exception is the argument after the three placeholders, so SLF4J logs it
                    // as a throwable with its stack trace.
                    logger.error("Error initializing the credit source plugin (pay and release mode) '{}', class: {}, error: {}",
                            value, className, e.getMessage(), e);
                }
            }
        }
        _creditSource = creditSource;
        _creditSourceConfigFileName = configFileName;
        _stationName = StringUtils.trimToNull(properties.getProperty("station-name"));

        final List<AccountToCharge> order = new ArrayList<AccountToCharge>(2);
        // Splitting on the characters ", " treats any comma or space as a separator and collapses
        // runs of them, so "personal, credit-source" gives two tokens. Tokens match
        // case-insensitively, and duplicates are kept: "personal,personal" adds Personal twice.
        for (String s : StringUtils.split(properties.getProperty("account-charge-order", "personal,credit-source"), ", "))
        {
            if ("personal".equalsIgnoreCase(s))
            {
                order.add(AccountToCharge.Personal);
            }
            else if ("credit-source".equalsIgnoreCase(s))
            {
                order.add(AccountToCharge.CreditSource);
            }
            else
            {
                logger.warn("Unknown account in account-charge-order: {}", s);
            }
        }
        // When no token is recognised, for example "account-charge-order=foo" or an empty value,
        // the default order is used, so the list is never empty.
        if (order.isEmpty())
        {
            order.add(AccountToCharge.Personal);
            order.add(AccountToCharge.CreditSource);
        }
        _accountChargeOrder = Collections.unmodifiableList(order);

        // Lower-casing lets "Anonymous" or "NAMED" match the constants in isEnabledForUser. A
        // missing property gives "", which allows all users.
        _users = StringUtils.trimToEmpty(properties.getProperty("users")).toLowerCase();
        final String show = properties.getProperty("show-credit-source-balance");
        // A missing or blank value shows the balance. Any other value shows it only if it starts
        // with Y, so "N" or "false" hide it.
        _showCreditSourceBalance = StringUtils.isBlank(show) || isYes(show);
        _personalBalanceLabel = StringUtils.trimToNull(properties.getProperty("personal-balance-label"));
        _creditSourceBalanceLabel = StringUtils.trimToNull(properties.getProperty("credit-source-balance-label"));
    }

    /**
     * True when the trimmed value starts with Y in any case, e.g. "Y" or "yes".
     */
    static boolean isYes(String value)
    {
        // For example, " yes " and "Yep" are true, while "N", "true" and null are false.
        return StringUtils.trimToEmpty(value).toUpperCase().startsWith("Y");
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public CreditSource getCreditSource()
    {
        return _creditSource;
    }

    public String getCreditSourceConfigFileName()
    {
        return _creditSourceConfigFileName;
    }

    public String getStationName()
    {
        return _stationName;
    }

    public List<AccountToCharge> getAccountChargeOrder()
    {
        return _accountChargeOrder;
    }

    /**
     * "users=anonymous" limits pay-and-release to anonymous users, "users=named" to named users;
     * anything else allows all.
     */
    boolean isEnabledForUser(boolean anonymous)
    {
        if (USERS_ANONYMOUS.equals(_users))
        {
            return anonymous;
        }
        if (USERS_NAMED.equals(_users))
        {
            return !anonymous;
        }
        return true;
    }

    public boolean isShowCreditSourceBalance()
    {
        return _showCreditSourceBalance;
    }

    public String getPersonalBalanceLabel()
    {
        return _personalBalanceLabel;
    }

    public String getCreditSourceBalanceLabel()
    {
        return _creditSourceBalanceLabel;
    }
}
