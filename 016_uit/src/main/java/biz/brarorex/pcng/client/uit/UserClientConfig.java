/*
 * Holds the standalone client's settings: display and window options, server address and port,
 * request timeout, authentication choices, and the configuration objects received from the server.
 * Most members are plain accessors. The logic sits in four places: the constructor, which picks
 * the login name from the environment; the colour setters, which accept hex strings; the default
 * account, which falls back to the server's user configuration; and the server id hash built from
 * name, IP and port.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ChargeToAccountType;
import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.common.ClientPopupInfo;
import biz.brarorex.pcng.common.ClientUserConfigFromServer;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Configuration items for the standalone client.
 */
public class UserClientConfig {

    /**
     * The default timeout for client requests, in seconds
     */
    public static final int DEFAULT_CLIENT_TIMEOUT_SECS = 90;

    private boolean _debugEnabled = false;

    private boolean _silent = false;

    private boolean _neverRequestIdentity = false;

    private boolean _alwaysRequestIdentity = false;

    private boolean _multipleInstancesAllowed = false;

    private boolean _useStandardWinLAF = false;

    private boolean _disableGUIEffects = false;

    private boolean _hideBalance = false;

    private String _clientAccountsFile = null;

    /**
     * The directory to use for lock files.
     */
    private String _lockDirectory;

    private String _serverName;

    private String _serverIP;

    private int _serverPort;

    private String _userPageURL;

    private String _registerPageURL;

    private String _windowPosition = "top-right";

    private String _windowTitle = null;

    /**
     * -1 is the starting value of all three colours. The string setters never store it, because
     * parseRGBHexString returns -1 for input it rejects.
     */
    private int _backgroundColor = -1;

    private int _textColor = -1;

    private int _linkColor = -1;

    /**
     * Seconds of time to wait before server request times-out.
     */
    private int _timeoutSecs = DEFAULT_CLIENT_TIMEOUT_SECS;

    /**
     * Starts empty and is stored exactly as given; nothing in this class reads its contents.
     */
    private String _authTTLValues = "";
    
    /**
     * null means no default has been set, which is why the boxed Integer is used.
     */
    private Integer _authTTLDefault = null;
    
    private boolean _doPreAuthentication = false;

    private boolean _usePreAuthentication = false;

    /**
     * A file which contains the key used for encryption.
     */
    private String _sharedSecretFile;

    /**
     * If set, then the authentication is always sent in the clear.
     */
    private boolean _clearAuthentication = false;

    private String _userName;

    private String _displayUserName;

    private boolean _currentlyAuthenticated = false;

    private boolean _startMinimised = false;

    /**
     * null until a caller chooses an option.
     */
    private ChargeToAccountType _defaultSelectedOption = null;

    private String _defaultSelectedAccount;

    private String _defaultSelectedAccountPin;

    private boolean _successfullyIdentified = false;

    private boolean _disallowExit = false;

    private boolean _disableTaskTray = false;

    private boolean _disableTaskTrayBalloonTips = false;

    /**
     * The last popup that was displayed and the user selected.
     */
    private ClientPopupInfo _lastPopupSelection;

    /**
     * The global configuration from the server.
     */
    private ClientGlobalConfigFromServer _serverGlobalConfig = new ClientGlobalConfigFromServer();

    /**
     * The configuration for this user from the server.
     */
    private ClientUserConfigFromServer _serverUserConfig = new ClientUserConfigFromServer();

    /**
     * Sets both user names once, from the JVM and, on Windows, from two environment variables.
     * Later changes to one name never touch the other.
     */
    public UserClientConfig()
    {
        // This is the starting value, which the Windows branch may replace.
        _userName = System.getProperty("user.name");

        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                // Handle Novell login names
                final String netwareUsername = System.getenv("NWUSERNAME");
                final String novellCNUsername = System.getenv("%CN");

                if (StringUtils.isNotBlank(netwareUsername)) {
                    // String.replace is literal, not a regex, so each backslash-dot pair becomes a
                    // dot: "staff\.north" becomes "staff.north".
                    _userName = netwareUsername.replace("\\.", ".");
                } else if (StringUtils.isNotBlank(novellCNUsername)) {
                    _userName = novellCNUsername.replace("\\.", ".");
                }
            }
        } catch (Exception e) {
            // Don't care, carry on with the normal user name
        }
        // Copied after the lookup so the display name starts out matching whichever login name
        // won.
        _displayUserName = _userName;
    }

    public boolean isSilent()
    {
        return _silent;
    }

    public void setSilent(boolean silent)
    {
        _silent = silent;
    }

    public boolean isAlwaysRequestIdentity()
    {
        return _alwaysRequestIdentity;
    }

    public void setAlwaysRequestIdentity(boolean alwaysRequestIdentity)
    {
        _alwaysRequestIdentity = alwaysRequestIdentity;
    }

    public boolean isNeverRequestIdentity()
    {
        return _neverRequestIdentity;
    }

    public void setNeverRequestIdentity(boolean neverRequestIdentity)
    {
        _neverRequestIdentity = neverRequestIdentity;
    }

    public boolean isDebugEnabled()
    {
        return _debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled)
    {
        _debugEnabled = debugEnabled;
    }

    public ClientGlobalConfigFromServer getServerGlobalConfig()
    {
        return _serverGlobalConfig;
    }

    public void setServerGlobalConfig(ClientGlobalConfigFromServer serverConfig)
    {
        this._serverGlobalConfig = serverConfig;
    }

    public String getUserPageURL()
    {
        return _userPageURL;
    }

    public void setUserPageURL(String userPageURL)
    {
        this._userPageURL = userPageURL;
    }

    public String getRegisterPageURL()
    {
        return _registerPageURL;
    }

    public void setRegisterPageURL(String registerPageURL)
    {
        this._registerPageURL = registerPageURL;
    }

    public boolean isStartMinimised()
    {
        return _startMinimised;
    }

    public void setStartMinimised(boolean minimised)
    {
        _startMinimised = minimised;
    }

    public ChargeToAccountType getDefaultSelectedOption()
    {
        return _defaultSelectedOption;
    }

    public void setDefaultSelectedOption(ChargeToAccountType defaultSelectedOption)
    {
        _defaultSelectedOption = defaultSelectedOption;
    }

    /**
     * A locally set account wins unless it is blank; null, "" and whitespace all count as unset.
     * Next comes the server user config's default shared account name under the same test,
     * otherwise null. For example, with " " set locally and "Dept" from the server, this returns
     * "Dept".
     */
    public String getDefaultSelectedAccount()
    {
        if (StringUtils.isNotBlank(_defaultSelectedAccount)) {
            return _defaultSelectedAccount;
        }

        // The null check is needed because setServerUserConfig can replace the initial empty
        // object with null.
        if (getServerUserConfig() != null
                && StringUtils.isNotBlank(getServerUserConfig().getDefaultSharedAccountName())) {
            return getServerUserConfig().getDefaultSharedAccountName();
        }

        return null;
    }

    public void setDefaultSelectedAccount(String defaultSelectedAccount)
    {
        _defaultSelectedAccount = defaultSelectedAccount;
    }

    public String getDefaultSelectedAccountPin()
    {
        return _defaultSelectedAccountPin;
    }

    public void setDefaultSelectedAccountPin(String defaultSelectedAccountPin)
    {
        _defaultSelectedAccountPin = defaultSelectedAccountPin;
    }

    /**
     * Login name sent to the server; only this package and subclasses may read or change it.
     */
    protected String getUserName()
    {
        return _userName;
    }

    protected void setUserName(String userName)
    {
        _userName = userName;
    }

    public String getDisplayUserName()
    {
        return _displayUserName;
    }

    /**
     * Independent of the login name: changing this leaves getUserName unchanged.
     */
    public void setDisplayUserName(String displayUserName)
    {
        _displayUserName = displayUserName;
    }

    public String getServerIP()
    {
        return _serverIP;
    }

    public void setServerIP(String serverIP)
    {
        this._serverIP = serverIP;
    }

    public String getServerName()
    {
        return _serverName;
    }

    public void setServerName(String serverName)
    {
        this._serverName = serverName;
    }

    public int getServerPort()
    {
        return _serverPort;
    }

    public void setServerPort(int serverPort)
    {
        this._serverPort = serverPort;
    }

    public boolean isMultipleInstancesAllowed()
    {
        return _multipleInstancesAllowed;
    }

    public void setMultipleInstancesAllowed(boolean multipleInstancesAllowed)
    {
        _multipleInstancesAllowed = multipleInstancesAllowed;
    }

    /**
     * Stored as given with no range check; starts at DEFAULT_CLIENT_TIMEOUT_SECS, 90.
     */
    public int getTimeoutSecs()
    {
        return _timeoutSecs;
    }

    public void setTimeoutSecs(int timeoutSec)
    {
        this._timeoutSecs = timeoutSec;
    }

    public String getLockDirectory()
    {
        return _lockDirectory;
    }

    public void setLockDirectory(String lockDirectory)
    {
        this._lockDirectory = lockDirectory;
    }

    public boolean isUseStandardWinLAF()
    {
        return _useStandardWinLAF;
    }

    public void setUseStandardWinLAF(boolean useStandardWinLAF)
    {
        _useStandardWinLAF = useStandardWinLAF;
    }

    public boolean isDisableGUIEffects()
    {
        return _disableGUIEffects;
    }

    public void setDisableGUIEffects(boolean disableGUIEffects)
    {
        _disableGUIEffects = disableGUIEffects;
    }

    public boolean isCurrentlyAuthenticated()
    {
        return _currentlyAuthenticated;
    }

    public void setCurrentlyAuthenticated(boolean currentlyAuthenticated)
    {
        this._currentlyAuthenticated = currentlyAuthenticated;
    }

    public String getWindowPosition()
    {
        return _windowPosition;
    }

    public void setWindowPosition(String windowPosition)
    {
        _windowPosition = windowPosition;
    }

    public String getWindowTitle()
    {
        return _windowTitle;
    }

    public void setWindowTitle(String windowTitle)
    {
        _windowTitle = windowTitle;
    }

    public int getBackgroundColor()
    {
        return _backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        _backgroundColor = backgroundColor;
    }

    /**
     * A string that cannot be parsed or is out of range leaves the current colour unchanged.
     * "ff8800" stores 16746496.
     */
    public void setBackgroundColor(String backgroundColor)
    {
        int color = parseRGBHexString(backgroundColor);
        if (color != -1) {
            setBackgroundColor(color);
        }
    }

    public int getTextColor()
    {
        return _textColor;
    }

    public void setTextColor(int textColor)
    {
        _textColor = textColor;
    }

    /**
     * Same rules as the background colour: rejected strings keep the previous text colour.
     */
    public void setTextColor(String textColor)
    {
        int color = parseRGBHexString(textColor);
        if (color != -1) {
            setTextColor(color);
        }
    }

    public int getLinkColor()
    {
        return _linkColor;
    }

    public void setLinkColor(int linkColor)
    {
        _linkColor = linkColor;
    }

    /**
     * Same rules again: only six-digit-or-shorter hex within 0 to 0xffffff changes the link
     * colour.
     */
    public void setLinkColor(String linkColor)
    {
        int color = parseRGBHexString(linkColor);
        if (color != -1) {
            setLinkColor(color);
        }
    }

    /**
     * Parses plain base-16 text, so "#ff8800", "0xff8800" and null all fail and give -1. Values
     * above 0xffffff, such as "1000000" (16777216), and negatives such as "-5" are rejected by the
     * range check. "000000" gives 0 and is still accepted.
     */
    private static int parseRGBHexString(String rgbHexString)
    {
        int color;
        try {
            color = Integer.parseInt(rgbHexString, 16);
        } catch (Exception e) {
            return -1;
        }
        if (color >= 0 && color <= 0xffffff) {
            return color;
        } else {
            return -1;
        }
    }

    /**
     * Joins name, IP and port with dashes and passes the text to Checksum.getMD5Sum; a null field
     * appears as the word "null". For example, name "print", no IP and port 9191 give
     * "print-null-9191". Changing any of the three changes the hashed text.
     */
    public String getServerIdHash()
    {
        return Checksum.getMD5Sum("" + _serverName + "-" + _serverIP + "-" + _serverPort);
    }

    public boolean isSuccessfullyIdentified()
    {
        return _successfullyIdentified;
    }

    public void setSuccessfullyIdentified(boolean successfullyIdentified)
    {
        this._successfullyIdentified = successfullyIdentified;
    }

    public ClientPopupInfo getLastPopupSelection()
    {
        return _lastPopupSelection;
    }

    public void setLastPopupSelection(ClientPopupInfo lastPopupSelection)
    {
        this._lastPopupSelection = lastPopupSelection;
    }

    /**
     * Marked final, like several accessors below, so subclasses cannot override them.
     */
    public final boolean isDisallowExit()
    {
        return _disallowExit;
    }

    public final void setDisallowExit(boolean disallowExit)
    {
        this._disallowExit = disallowExit;
    }

    /**
     * Returns the empty object created with this config unless a setter has replaced it.
     */
    public final ClientUserConfigFromServer getServerUserConfig()
    {
        return _serverUserConfig;
    }

    /**
     * Accepts null; getDefaultSelectedAccount guards against that case.
     */
    public final void setServerUserConfig(ClientUserConfigFromServer serverUserConfig)
    {
        this._serverUserConfig = serverUserConfig;
    }

    public final String getClientAccountsFile()
    {
        return _clientAccountsFile;
    }

    public final void setClientAccountsFile(String clientAccountsFile)
    {
        this._clientAccountsFile = clientAccountsFile;
    }

    public final String getAuthTTLValues()
    {
        return _authTTLValues;
    }

    public final void setAuthTTLValues(String authTTLValues)
    {
        this._authTTLValues = authTTLValues;
    }

    public final Integer getAuthTTLDefault()
    {
        return _authTTLDefault;
    }

    public final void setAuthTTLDefault(Integer authTTLDefault)
    {
        this._authTTLDefault = authTTLDefault;
    }

    public boolean isDisableTaskTray()
    {
        return _disableTaskTray;
    }

    public void setDisableTaskTray(boolean disableTaskTray)
    {
        this._disableTaskTray = disableTaskTray;
    }

    /**
     * Reflects over every field of this object, so new fields appear without changing this method;
     * the layout comes from ObjectUtils.TO_STRING_STYLE.
     */
    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }

    public boolean isDisableTaskTrayBalloonTips()
    {
        return _disableTaskTrayBalloonTips;
    }

    public void setDisableTaskTrayBalloonTips(boolean disableTaskTrayBalloonTips)
    {
        this._disableTaskTrayBalloonTips = disableTaskTrayBalloonTips;
    }

    public boolean isDoPreAuthentication()
    {
        return _doPreAuthentication;
    }

    public void setDoPreAuthentication(boolean doPreAuthentication)
    {
        this._doPreAuthentication = doPreAuthentication;
    }

    public boolean isUsePreAuthentication()
    {
        return _usePreAuthentication;
    }

    public void setUsePreAuthentication(boolean usePreAuthentication)
    {
        this._usePreAuthentication = usePreAuthentication;
    }

    /**
     * Only the path is held here; the file itself is not opened by this class.
     */
    public String getSharedSecretFile()
    {
        return _sharedSecretFile;
    }

    public void setSharedSecretFile(String sharedSecretFile)
    {
        this._sharedSecretFile = sharedSecretFile;
    }

    public boolean isClearAuthentication()
    {
        return _clearAuthentication;
    }

    public void setClearAuthentication(boolean clearAuthentication)
    {
        this._clearAuthentication = clearAuthentication;
    }

    public boolean isHideBalance()
    {
        return _hideBalance;
    }

    /**
     * Plain flag with no link to the server configuration objects.
     */
    public void setHideBalance(boolean hideBalance)
    {
        this._hideBalance = hideBalance;
    }

}
