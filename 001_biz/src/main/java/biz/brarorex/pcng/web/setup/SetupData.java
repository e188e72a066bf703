/*
 * Holds the settings gathered while the application is being set up: administrator login, default
 * page cost and starting credit, where users are imported from and how to connect to that source,
 * how accounts are chosen, and two navigation flags. The constructor fills every field with a
 * default, and loadFromProperties then overwrites only the keys that carry a non-blank value, so
 * it must run after construction for the defaults to survive where a key is absent. Everything
 * else is plain getters and setters; only the test-user setter alters the value it is given.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class SetupData
{
    /**
     * Public constant for callers to refer to an instance by; nothing in this class reads it.
     */
    public static final String DATA_KEY = "setup.data";

    private String _adminUserName;

    private String _adminPassword;

    private double _defaultPageCost;

    private double _initialUserCredit;
    
    private boolean _userInitiallyRestricted;
    
    private boolean _importFromGroup;

    /**
     * Stays null after construction unless set, so readers must be ready for a null source type.
     */
    private OptionsUserSourceType _userSourceType;

    /**
     * Only changed from its constructor default by a setter or by a non-blank
     * "user-sync-source-group" property.
     */
    private String _userSourceGroup;

    private String _userSourceADMultipleDomains;

    private String _userSourceServer;

    private String _userSourceUserName;

    private String _userSourcePassword;

    private String _userSourceBaseDN;

    private String _userSourceAdminDN;

    private String _userSourceAdminPassword;

    private boolean _userSourceUseSSL;

    private LdapSchemaType _ldapSchemaType;

    /**
     * Null by default, like the user source type; only loadFromProperties or the setter gives it a
     * value.
     */
    private AccountSelectionStrategy _accountSelectionStrategy;

    private String _accountSelectionTestUser;

    /**
     * Two ways of choosing accounts; the constant names double as the accepted text of the
     * "account-selection-strategy" property.
     */
    public enum AccountSelectionStrategy
    {
        SingleUser, AllUsers;
    }
    
    private boolean _disableBackButton;

    private boolean _jumpToVerifyPage;
    
    /**
     * Every String field starts as an empty string except the admin user name and the source
     * group. The source type and selection strategy start null, and the LDAP schema takes its
     * default type.
     */
    public SetupData()
    {
        this._adminUserName = "admin";
        this._adminPassword = "";
        this._defaultPageCost = 0d;
        this._initialUserCredit = 0d;
        // Restricted by default; the edition check below is the only place in the constructor that
        // changes it.
        this._userInitiallyRestricted = true;
        this._userSourceType = null;
        this._userSourceGroup = "!!All Users!!";
        this._importFromGroup = false;
        this._userSourceADMultipleDomains = "";
        this._userSourceServer = "";
        this._userSourceUserName = "";
        this._userSourcePassword = "";
        this._userSourceBaseDN = "";
        this._userSourceAdminDN = "";
        this._userSourceAdminPassword = "";
        this._userSourceUseSSL = false;
        this._ldapSchemaType = LdapSchemaType.DEFAULT_TYPE;
        this._accountSelectionStrategy = null;
        this._accountSelectionTestUser = "";
        this._disableBackButton = false;
        this._jumpToVerifyPage = true;

        // Specifically setup is being run for chargeback, make sure we modify
        // defaults
        if (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.ChargeBack)
        {
            _userInitiallyRestricted = false;
        }
    }

    /**
     * Every key follows the same rule: a missing, empty or whitespace-only value is skipped, and
     * the field keeps whatever it held before. For example, "initial-user-credit" set to three
     * spaces leaves the credit at 0. Server, user name, password, base DN, admin DN, SSL and LDAP
     * schema have no keys here. They change only through their setters. Keys are applied in order,
     * so an exception from a later parse leaves the earlier fields already overwritten.
     */
    public void loadFromProperties(Properties props)
    {
        String value = null;

        value = props.getProperty("admin-username");
        if (StringUtils.isNotBlank(value))
        {
            setAdminUserName(value);
        }

        value = props.getProperty("admin-password");
        if (StringUtils.isNotBlank(value))
        {
            setAdminPassword(value);
        }

        value = props.getProperty("print-default-page-cost");
        if (StringUtils.isNotBlank(value))
        {
            // Non-numeric text such as "1,50" makes parseDouble throw NumberFormatException, which
            // leaves this method. Blank text never reaches the parse.
            setDefaultPageCost(Double.parseDouble(value));
        }

        value = props.getProperty("initial-user-credit");
        if (StringUtils.isNotBlank(value))
        {
            setInitialUserCredit(Double.parseDouble(value));
        }

        value = props.getProperty("users-initially-restricted");
        if (StringUtils.isNotBlank(value))
        {
            // Only the first character is tested, and only against uppercase 'Y'. "Yes" and "Y"
            // give true. "yes" and "N" give false, and so does " Y", because the leading space is
            // the first character.
            setUserInitiallyRestricted(value.charAt(0) == 'Y');
        }

        value = props.getProperty("user-sync-source-type");
        if (StringUtils.isNotBlank(value))
        {
            setUserSourceType(OptionsUserSourceType.getEnum(value));
        }

        value = props.getProperty("user-sync-import-from-group");
        if (StringUtils.isNotBlank(value))
        {
            setImportFromGroup(value.charAt(0) == 'Y');
        }

        value = props.getProperty("user-sync-source-group");
        if (StringUtils.isNotBlank(value))
        {
            setUserSourceGroup(value);
        }

        value = props.getProperty("user-sync-ad-multiple-domains");
        if (StringUtils.isNotBlank(value))
        {
            setUserSourceADMultipleDomains(value);
        }

        value = props.getProperty("account-selection-strategy");
        if (StringUtils.isNotBlank(value))
        {
            // valueOf needs the exact constant name: "AllUsers" works, while "allusers" or "All
            // Users" throws IllegalArgumentException out of this method.
            setAccountSelectionStrategy(AccountSelectionStrategy.valueOf(value));
        }

        value = props.getProperty("account-selection-test-user");
        if (StringUtils.isNotBlank(value))
        {
            // The setter trims the value, so surrounding spaces in the property are dropped.
            setAccountSelectionTestUser(value);
        }

        value = props.getProperty("disable-back-button");
        if (StringUtils.isNotBlank(value))
        {
            setDisableBackButton(value.charAt(0) == 'Y');
        }

        value = props.getProperty("jump-to-verify-page");
        if (StringUtils.isNotBlank(value))
        {
            setJumpToVerifyPage(value.charAt(0) == 'Y');
        }
    }
    
    public String getAdminUserName()
    {
        return _adminUserName;
    }

    public void setAdminUserName(String adminUserName)
    {
        _adminUserName = adminUserName;
    }

    public String getAdminPassword()
    {
        return _adminPassword;
    }

    public void setAdminPassword(String adminPassword)
    {
        _adminPassword = adminPassword;
    }

    public double getDefaultPageCost()
    {
        return _defaultPageCost;
    }

    public void setDefaultPageCost(double defaultPageCost)
    {
        _defaultPageCost = defaultPageCost;
    }

    public String getUserSourceGroup()
    {
        return _userSourceGroup;
    }

    public void setUserSourceGroup(String userSourceGroup)
    {
        _userSourceGroup = userSourceGroup;
    }

    public OptionsUserSourceType getUserSourceType()
    {
        return _userSourceType;
    }

    public void setUserSourceType(OptionsUserSourceType userSourceType)
    {
        _userSourceType = userSourceType;
    }

    public double getInitialUserCredit()
    {
        return _initialUserCredit;
    }

    public void setInitialUserCredit(double initialUserCredit)
    {
        _initialUserCredit = initialUserCredit;
    }

    public boolean isUserInitiallyRestricted()
    {
        return _userInitiallyRestricted;
    }

    public void setUserInitiallyRestricted(boolean userInitiallyRestricted)
    {
        _userInitiallyRestricted = userInitiallyRestricted;
    }

    public boolean isImportFromGroup()
    {
        return _importFromGroup;
    }

    public void setImportFromGroup(boolean importFromGroup)
    {
        _importFromGroup = importFromGroup;
    }

    public String getUserSourceADMultipleDomains()
    {
        return _userSourceADMultipleDomains;
    }

    public void setUserSourceADMultipleDomains(String userSourceADMultipleDomains)
    {
        _userSourceADMultipleDomains = userSourceADMultipleDomains;
    }

    public String getUserSourcePassword()
    {
        return _userSourcePassword;
    }

    public void setUserSourcePassword(String userSourcePassword)
    {
        _userSourcePassword = userSourcePassword;
    }

    public String getUserSourceServer()
    {
        return _userSourceServer;
    }

    public void setUserSourceServer(String userSourceServer)
    {
        _userSourceServer = userSourceServer;
    }

    public String getUserSourceUserName()
    {
        return _userSourceUserName;
    }

    public void setUserSourceUserName(String userSourceUserName)
    {
        _userSourceUserName = userSourceUserName;
    }

    public String getUserSourceAdminDN()
    {
        return _userSourceAdminDN;
    }

    public void setUserSourceAdminDN(String userAdminDN)
    {
        _userSourceAdminDN = userAdminDN;
    }

    public String getUserSourceAdminPassword()
    {
        return _userSourceAdminPassword;
    }

    public void setUserSourceAdminPassword(String userAdminPassowrd)
    {
        _userSourceAdminPassword = userAdminPassowrd;
    }

    public String getUserSourceBaseDN()
    {
        return _userSourceBaseDN;
    }

    public void setUserSourceBaseDN(String userSourceBaseDN)
    {
        _userSourceBaseDN = userSourceBaseDN;
    }

    public LdapSchemaType getLdapSchemaType()
    {
        return _ldapSchemaType;
    }

    public void setLdapSchemaType(LdapSchemaType ldapSchemaType)
    {
        this._ldapSchemaType = ldapSchemaType;
    }

    public boolean isUserSourceUseSSL()
    {
        return _userSourceUseSSL;
    }

    public void setUserSourceUseSSL(boolean userSourceUseSSL)
    {
        _userSourceUseSSL = userSourceUseSSL;
    }
    
    public AccountSelectionStrategy getAccountSelectionStrategy()
    {
        return _accountSelectionStrategy;
    }

    public void setAccountSelectionStrategy(AccountSelectionStrategy accountSelectionStrategy)
    {
        _accountSelectionStrategy = accountSelectionStrategy;
    }

    public String getAccountSelectionTestUser()
    {
        return _accountSelectionTestUser;
    }

    public void setAccountSelectionTestUser(String accountSelectionTestUser)
    {
        // trimToEmpty turns null into "" and "  test1 " into "test1", so this field is never null
        // after any call to the setter.
        _accountSelectionTestUser = StringUtils.trimToEmpty(accountSelectionTestUser);
    }
    
    public boolean isDisableBackButton()
    {
        return _disableBackButton;
    }

    public void setDisableBackButton(boolean disableBackButton)
    {
        this._disableBackButton = disableBackButton;
    }

    public boolean isJumpToVerifyPage()
    {
        return _jumpToVerifyPage;
    }

    public void setJumpToVerifyPage(boolean jumpToVerifyPage)
    {
        // Starts true from the constructor and is cleared only by an explicit setter call or a
        // property value whose first character is not 'Y'.
        this._jumpToVerifyPage = jumpToVerifyPage;
    }
    
}
