/*
 * Per-user settings go from server to client as a Hashtable with keys under the "user." prefix.
 * The server sets the fields and calls convertToHashtable. The client rebuilds the object with the
 * Hashtable constructor, where each boolean falls back to its initial value and the shared account
 * name goes through the setter, which turns null into "". All five fields are written and read, so
 * a round trip keeps their values.
 */
package biz.brarorex.pcng.common;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Per-user settings the server sends to the client as a Hashtable. Keys missing from the table
 * leave the defaults.
 */
public class ClientUserConfigFromServer
{
    private static final String FIELD_PREFIX = "user.";
    private static final String FIELD_USER_EXISTS = FIELD_PREFIX + "exists";
    private static final String FIELD_CLIENT_REQUIRED_TO_PRINT = FIELD_PREFIX + "client-required-to-print";
    private static final String FIELD_UNAUTHENTICATED_USER = FIELD_PREFIX + "unauthenticated";
    private static final String FIELD_DEFAULT_SHARED_ACCOUNT_NAME = FIELD_PREFIX + "default-shared-account-name";
    private static final String FIELD_SHOW_BALANCE = FIELD_PREFIX + "show-balance";

    private boolean _userExists;
    private boolean _clientRequiredToPrint;
    private boolean _unauthenticatedUser;
    private String _defaultSharedAccountName = "";
    /**
     * Defaults to true, so the balance is shown when the table has no show-balance key.
     */
    private boolean _showBalance = true;

    public ClientUserConfigFromServer()
    {
    }

    public ClientUserConfigFromServer(Hashtable<String, Object> data)
    {
        // Each call uses the field's initial value as the fallback, so only keys that are present
        // change it.
        _userExists = getBoolean(data, FIELD_USER_EXISTS, _userExists);
        _clientRequiredToPrint = getBoolean(data, FIELD_CLIENT_REQUIRED_TO_PRINT, _clientRequiredToPrint);
        _unauthenticatedUser = getBoolean(data, FIELD_UNAUTHENTICATED_USER, _unauthenticatedUser);
        _showBalance = getBoolean(data, FIELD_SHOW_BALANCE, _showBalance);
        // Goes through the setter so that a missing key becomes "" instead of null.
        setDefaultSharedAccountName((String) data.get(FIELD_DEFAULT_SHARED_ACCOUNT_NAME));
    }

    /**
     * The value is cast directly, so anything other than a Boolean, such as the string "true",
     * throws ClassCastException. A missing key returns defaultValue.
     */
    private static boolean getBoolean(Hashtable<String, Object> data, String key, boolean defaultValue)
    {
        Boolean b = (Boolean) data.get(key);
        return b != null ? b : defaultValue;
    }

    public Hashtable<String, Object> convertToHashtable()
    {
        Hashtable<String, Object> data = new Hashtable<>();
        data.put(FIELD_USER_EXISTS, _userExists);
        data.put(FIELD_CLIENT_REQUIRED_TO_PRINT, _clientRequiredToPrint);
        data.put(FIELD_UNAUTHENTICATED_USER, _unauthenticatedUser);
        // Never null because the setter normalises it, so Hashtable.put, which throws
        // NullPointerException on a null value, cannot fail here.
        data.put(FIELD_DEFAULT_SHARED_ACCOUNT_NAME, _defaultSharedAccountName);
        data.put(FIELD_SHOW_BALANCE, _showBalance);
        return data;
    }

    public void setUserExists(boolean userExists)
    {
        _userExists = userExists;
    }

    public boolean isClientRequiredToPrint()
    {
        return _clientRequiredToPrint;
    }

    public void setClientRequiredToPrint(boolean clientRequiredToPrint)
    {
        _clientRequiredToPrint = clientRequiredToPrint;
    }

    public boolean isUnauthenticatedUser()
    {
        return _unauthenticatedUser;
    }

    public void setUnauthenticatedUser(boolean unauthenticatedUser)
    {
        _unauthenticatedUser = unauthenticatedUser;
    }

    /**
     * "" when the user has no default shared account.
     */
    public String getDefaultSharedAccountName()
    {
        return _defaultSharedAccountName;
    }

    public void setDefaultSharedAccountName(String defaultSharedAccountName)
    {
        _defaultSharedAccountName = StringUtils.defaultString(defaultSharedAccountName);
    }

    public boolean isShowBalance()
    {
        return _showBalance;
    }

    public void setShowBalance(boolean showBalance)
    {
        _showBalance = showBalance;
    }
}
