/*
 * Holds the client's settings as mutable fields, mostly behind plain getters and setters. A few
 * members add behaviour. The constructor seeds the login and display names from the operating
 * system, and the string colour setters parse six-digit hex and ignore bad input. The default
 * account falls back to the server's user config, login and logout swap the display name and clear
 * cached state, and the server id is hashed from name, IP and port. Server-supplied global and
 * user config objects are held alongside the local values, and some getters consult them.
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
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserClientConfig {

    private static final Logger logger = LoggerFactory.getLogger(UserClientConfig.class);
    /**
     * Start value of _timeoutSecs until setTimeoutSecs changes it.
     */
    public static final int DEFAULT_CLIENT_TIMEOUT_SECS = 90;
    private boolean _debugEnabled;
    private boolean _silent;
    private boolean _neverRequestIdentity;
    private boolean _alwaysRequestIdentity;
    private boolean _multipleInstancesAllowed;
    private boolean _useStandardWinLAF;
    private boolean _disableGUIEffects;
    private boolean _hideBalance;
    private String _clientAccountsFile;
    private boolean clientAccountsFileDisablePreload;
    private boolean _disableAccountCache;
    private String _lockDirectory;
    private String _serverName;
    private String _serverIP;
    private int _serverPort;
    private boolean _useStrictSSLVerification;
    private boolean connectionWatcherEnabled;
    private String _userPageURL;
    private String _registerPageURL;
    /**
     * Used until setWindowPosition replaces it; no check is made on the value given.
     */
    private String _windowPosition = "top-right";
    private String _windowTitle;
    /**
     * Each of the six colour fields starts at -1, the same value parseRGBHexString returns for
     * rejected text, and keeps it until a valid colour is set.
     */
    private int _backgroundColor = -1;
    private int _textColor = -1;
    private int _linkColor = -1;
    private int _linkHoverColor = -1;
    private int _additionalLinkColor = -1;
    private int _negativeBalanceColor = -1;
    private int _timeoutSecs = DEFAULT_CLIENT_TIMEOUT_SECS;
    private String _authTTLValues = "";
    /**
     * Null until setAuthTTLDefault is called, unlike the primitive fields, which start at zero or
     * false.
     */
    private Integer _authTTLDefault;
    private boolean _disableAuthByIdNumber;
    private boolean _doPreAuthentication;
    private boolean _usePreAuthentication;
    private String _sharedSecretFile;
    private boolean _clearAuthentication;
    /**
     * OS login name from the constructor, replaced through setUserName once an identity is
     * confirmed; logoutUser copies it back into the display name.
     */
    private String _userName;
    /**
     * Name shown to the user; loginUser overwrites it with the signed-in name.
     */
    private String _displayUserName;
    private boolean _currentlyAuthenticated;
    private boolean _startMinimised;
    private ChargeToAccountType _defaultSelectedOption;
    private String _defaultSelectedAccount;
    private String _defaultSelectedAccountPin;
    private boolean _successfullyIdentified;
    private boolean _disallowExit;
    private boolean _disableTaskTray;
    private boolean _disableTaskTrayBalloonTips;
    private boolean _disableToastNotifications;
    private String _serverUrl;
    private boolean _loadDisabledAccounts;

    /**
     * Cleared by both loginUser and logoutUser, so a selection made by one user is dropped when
     * the user changes.
     */
    private ClientPopupInfo _lastPopupSelection;

    // Global config from the server, and user config from login
    private ClientGlobalConfigFromServer _serverGlobalConfig = new ClientGlobalConfigFromServer();
    /**
     * Like the global config above, starts as an empty object, so the null check in
     * getDefaultSelectedAccount only matters after setServerUserConfig(null).
     */
    private ClientUserConfigFromServer _serverUserConfig = new ClientUserConfigFromServer();

    /**
     * Both names start as the OS login name; login and logout later change the display name alone.
     */
    public UserClientConfig() {
        _userName = determineOSUsername();
        _displayUserName = _userName;
    }

    /**
     * Returns the user.name system property, except on Windows, where determineUsernameWin may
     * substitute a value from the environment; any exception there leaves the property value in
     * place.
     */
    static String determineOSUsername() {
        String userName = System.getProperty("user.name");
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                userName = determineUsernameWin(userName);
            }
        } catch (Exception ex) {
            // ignored, keep the system property value
        }
        return userName;
    }

    /**
     * NWUSERNAME takes precedence over %CN. A variable that is null, empty or whitespace is
     * skipped, and when both are skipped the passed-in name comes back unchanged.
     */
    private static String determineUsernameWin(String userName) {
        String netwareUsername = System.getenv("NWUSERNAME");
        String novellCNUsername = System.getenv("%CN");

        // prefer the Novell username from the environment when set
        if (StringUtils.isNotBlank(netwareUsername)) {
            // String.replace is literal, not a regular expression, so this turns each
            // two-character sequence backslash-dot into a plain dot.
            userName = netwareUsername.replace("\\.", ".");
            logger.debug(
                    "Using novell username from environment NWUSERNAME:{}, original: {}",
                    userName,
                    System.getProperty("user.name"));
        } else if (StringUtils.isNotBlank(novellCNUsername)) {
            userName = novellCNUsername.replace("\\.", ".");
            logger.debug(
                    "Using novell username from environment %CN:{}, original: {}",
                    userName,
                    System.getProperty("user.name"));
        }
        return userName;
    }

    public boolean isSilent() {
        return _silent;
    }

    public void setSilent(boolean silent) {
        _silent = silent;
    }

    public boolean isAlwaysRequestIdentity() {
        return _alwaysRequestIdentity;
    }

    public void setAlwaysRequestIdentity(boolean alwaysRequestIdentity) {
        _alwaysRequestIdentity = alwaysRequestIdentity;
    }

    public boolean isNeverRequestIdentity() {
        return _neverRequestIdentity;
    }

    public void setNeverRequestIdentity(boolean neverRequestIdentity) {
        _neverRequestIdentity = neverRequestIdentity;
    }

    public boolean isDebugEnabled() {
        return _debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        _debugEnabled = debugEnabled;
    }

    public ClientGlobalConfigFromServer getServerGlobalConfig() {
        return _serverGlobalConfig;
    }

    /**
     * Replaces the object that isUpnSearchEnabled reads from.
     */
    public void setServerGlobalConfig(ClientGlobalConfigFromServer serverConfig) {
        _serverGlobalConfig = serverConfig;
    }

    public String getUserPageURL() {
        return _userPageURL;
    }

    public void setUserPageURL(String userPageURL) {
        _userPageURL = userPageURL;
    }

    public String getRegisterPageURL() {
        return _registerPageURL;
    }

    public void setRegisterPageURL(String registerPageURL) {
        _registerPageURL = registerPageURL;
    }

    public String getServerUrl() {
        return _serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        _serverUrl = serverUrl;
    }

    public boolean isStartMinimised() {
        return _startMinimised;
    }

    public void setStartMinimised(boolean minimised) {
        _startMinimised = minimised;
    }

    public ChargeToAccountType getDefaultSelectedOption() {
        return _defaultSelectedOption;
    }

    public void setDefaultSelectedOption(ChargeToAccountType defaultSelectedOption) {
        _defaultSelectedOption = defaultSelectedOption;
    }

    /**
     * The local setting wins when it is not blank. Otherwise the server user config's default
     * shared account is used if it is set and not blank, and otherwise the result is null. A local
     * value of only spaces counts as blank and falls through to the server value.
     */
    public String getDefaultSelectedAccount() {
        if (StringUtils.isNotBlank(_defaultSelectedAccount)) {
            logger.debug("Using local config default account: {}", _defaultSelectedAccount);
            return _defaultSelectedAccount;
        } else if (getServerUserConfig() != null
                && StringUtils.isNotBlank(getServerUserConfig().getDefaultSharedAccountName())) {
            logger.debug(
                    "Using server config default account: {}",
                    getServerUserConfig().getDefaultSharedAccountName());
            return getServerUserConfig().getDefaultSharedAccountName();
        }
        return null;
    }

    public void setDefaultSelectedAccount(String defaultSelectedAccount) {
        _defaultSelectedAccount = defaultSelectedAccount;
    }

    public String getDefaultSelectedAccountPin() {
        return _defaultSelectedAccountPin;
    }

    public void setDefaultSelectedAccountPin(String defaultSelectedAccountPin) {
        _defaultSelectedAccountPin = defaultSelectedAccountPin;
    }

    /**
     * Protected so same-package code can read and replace the login name; logoutUser reads it to
     * restore the display name.
     */
    protected String getUserName() {
        return _userName;
    }

    protected void setUserName(String userName) {
        _userName = userName;
    }

    public String getDisplayUserName() {
        return _displayUserName;
    }

    /**
     * Changes only the shown name; getUserName keeps the login name that logoutUser restores.
     */
    public void setDisplayUserName(String displayUserName) {
        _displayUserName = displayUserName;
    }

    public String getServerIP() {
        return _serverIP;
    }

    public void setServerIP(String serverIP) {
        _serverIP = serverIP;
    }

    public String getServerName() {
        return _serverName;
    }

    public void setServerName(String serverName) {
        _serverName = serverName;
    }

    public int getServerPort() {
        return _serverPort;
    }

    public void setServerPort(int serverPort) {
        _serverPort = serverPort;
    }

    public boolean isMultipleInstancesAllowed() {
        return _multipleInstancesAllowed;
    }

    public void setMultipleInstancesAllowed(boolean multipleInstancesAllowed) {
        _multipleInstancesAllowed = multipleInstancesAllowed;
    }

    public int getTimeoutSecs() {
        return _timeoutSecs;
    }

    public void setTimeoutSecs(int timeoutSec) {
        _timeoutSecs = timeoutSec;
    }

    public String getLockDirectory() {
        return _lockDirectory;
    }

    public void setLockDirectory(String lockDirectory) {
        _lockDirectory = lockDirectory;
    }

    public boolean isUseStandardWinLAF() {
        return _useStandardWinLAF;
    }

    public void setUseStandardWinLAF(boolean useStandardWinLAF) {
        _useStandardWinLAF = useStandardWinLAF;
    }

    public boolean isDisableGUIEffects() {
        return _disableGUIEffects;
    }

    public void setDisableGUIEffects(boolean disableGUIEffects) {
        _disableGUIEffects = disableGUIEffects;
    }

    /**
     * Marks the session authenticated and shows the given name. It then drops the last popup
     * selection and clears the shared account cache, so accounts cached before this login are not
     * reused.
     */
    public void loginUser(String username) {
        logger.debug("Log in user: {}", username);
        setCurrentlyAuthenticated(true);
        setDisplayUserName(username);
        setLastPopupSelection(null);
        ClientAccountCache.getInstance().clear();
    }

    /**
     * Reverses loginUser: the display name goes back to the login name, and the popup selection
     * and account cache are cleared the same way.
     */
    public void logoutUser() {
        logger.debug("Log out user: {}", getDisplayUserName());
        setCurrentlyAuthenticated(false);
        setDisplayUserName(getUserName());
        setLastPopupSelection(null);
        ClientAccountCache.getInstance().clear();
    }

    public boolean isCurrentlyAuthenticated() {
        return _currentlyAuthenticated;
    }

    public void setCurrentlyAuthenticated(boolean currentlyAuthenticated) {
        _currentlyAuthenticated = currentlyAuthenticated;
    }

    public String getWindowPosition() {
        return _windowPosition;
    }

    public void setWindowPosition(String windowPosition) {
        _windowPosition = windowPosition;
    }

    public String getWindowTitle() {
        return _windowTitle;
    }

    public void setWindowTitle(String windowTitle) {
        _windowTitle = windowTitle;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    /**
     * Applies the parsed value only when parsing succeeds, so text such as "#336699" or "zz"
     * leaves the current colour as it was; the other string colour setters below work the same
     * way.
     */
    public void setBackgroundColor(String backgroundColor) {
        int color = parseRGBHexString(backgroundColor);
        // Since -1 is the rejection signal, -1 itself can never be set through this overload; only
        // the int setter can put the field back to -1.
        if (color != -1) {
            setBackgroundColor(color);
        }
    }

    public int getTextColor() {
        return _textColor;
    }

    public void setTextColor(int textColor) {
        _textColor = textColor;
    }

    public void setTextColor(String textColor) {
        int color = parseRGBHexString(textColor);
        if (color != -1) {
            setTextColor(color);
        }
    }

    public int getLinkColor() {
        return _linkColor;
    }

    public void setLinkColor(int linkColor) {
        _linkColor = linkColor;
    }

    public void setLinkColor(String linkColor) {
        int color = parseRGBHexString(linkColor);
        if (color != -1) {
            setLinkColor(color);
        }
    }

    public void setLinkHoverColor(int linkHoverColor) {
        _linkHoverColor = linkHoverColor;
    }

    public int getLinkHoverColor() {
        return _linkHoverColor;
    }

    public void setLinkHoverColor(String linkHoverColor) {
        int color = parseRGBHexString(linkHoverColor);
        if (color != -1) {
            setLinkHoverColor(color);
        }
    }

    public void setAdditionalLinkColor(int additionalLinkColor) {
        _additionalLinkColor = additionalLinkColor;
    }

    public int getAdditionalLinkColor() {
        return _additionalLinkColor;
    }

    public void setAdditionalLinkColor(String additionalLinkColor) {
        int color = parseRGBHexString(additionalLinkColor);
        if (color != -1) {
            setAdditionalLinkColor(color);
        }
    }

    public int getNegativeBalanceColor() {
        return _negativeBalanceColor;
    }

    public void setNegativeBalanceColor(int negativeBalanceColor) {
        _negativeBalanceColor = negativeBalanceColor;
    }

    public void setNegativeBalanceColor(String negativeBalanceColor) {
        int color = parseRGBHexString(negativeBalanceColor);
        if (color != -1) {
            setNegativeBalanceColor(color);
        }
    }

    /**
     * Returns the parsed colour, or -1 for text that fails to parse or falls outside 0 to
     * 0xFFFFFF. For example, "FF0000" gives 16711680, "1000000" parses to 16777216 and is
     * rejected, and null makes parseInt throw, giving -1.
     */
    private static int parseRGBHexString(String rgbHexString) {
        int color = 0;

        try {
            // Radix 16 accepts an optional sign but no prefix, so "#FF0000" and "0xFF0000" throw,
            // while "-FF" parses to -255 and is caught by the range check.
            color = Integer.parseInt(rgbHexString, 16);
        } catch (Exception e) {
            return -1;
        }

        // Check it's 6 digit hex, -1 indicates the system default
        if (color < 0 || color > 16777215) {
            return -1;
        }

        return color;
    }

    /**
     * Hashes the concatenation of name, IP and port joined by dashes. Unset fields appear as the
     * text null and port 0, so a server named srv with no IP set hashes the string srv-null-0.
     */
    public String getServerIdHash() {
        return Checksum.getMD5Sum(_serverName + "-" + _serverIP + "-" + _serverPort);
    }

    public boolean isSuccessfullyIdentified() {
        return _successfullyIdentified;
    }

    public void setSuccessfullyIdentified(boolean successfullyIdentified) {
        _successfullyIdentified = successfullyIdentified;
    }

    public ClientPopupInfo getLastPopupSelection() {
        return _lastPopupSelection;
    }

    public void setLastPopupSelection(ClientPopupInfo lastPopupSelection) {
        _lastPopupSelection = lastPopupSelection;
    }

    public final boolean isDisallowExit() {
        return _disallowExit;
    }

    public final void setDisallowExit(boolean disallowExit) {
        _disallowExit = disallowExit;
    }

    public final ClientUserConfigFromServer getServerUserConfig() {
        return _serverUserConfig;
    }

    /**
     * Replaces the object consulted by getDefaultSelectedAccount; passing null makes that lookup
     * return null whenever the local account is blank.
     */
    public final void setServerUserConfig(ClientUserConfigFromServer serverUserConfig) {
        this._serverUserConfig = serverUserConfig;
    }

    public final String getClientAccountsFile() {
        return _clientAccountsFile;
    }

    public final void setClientAccountsFile(String clientAccountsFile) {
        _clientAccountsFile = clientAccountsFile;
    }

    /**
     * Raw TTL list text as configured; no parsing happens here.
     */
    public final String getAuthTTLValues() {
        return _authTTLValues;
    }

    public final void setAuthTTLValues(String authTTLValues) {
        _authTTLValues = authTTLValues;
    }

    public final Integer getAuthTTLDefault() {
        return _authTTLDefault;
    }

    public final void setAuthTTLDefault(Integer authTTLDefault) {
        _authTTLDefault = authTTLDefault;
    }

    public boolean isDisableTaskTray() {
        return _disableTaskTray;
    }

    public void setDisableTaskTray(boolean disableTaskTray) {
        _disableTaskTray = disableTaskTray;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over the fields, so a newly added field is included
        // without changes here.
        return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }

    public boolean isDisableTaskTrayBalloonTips() {
        return _disableTaskTrayBalloonTips;
    }

    public void setDisableTaskTrayBalloonTips(boolean disableTaskTrayBalloonTips) {
        _disableTaskTrayBalloonTips = disableTaskTrayBalloonTips;
    }

    public boolean isDisableToastNotifications() {
        return _disableToastNotifications;
    }

    public void setDisableToastNotifications(boolean disableToastNotifications) {
        _disableToastNotifications = disableToastNotifications;
    }

    public boolean isDoPreAuthentication() {
        return _doPreAuthentication;
    }

    public void setDoPreAuthentication(boolean doPreAuthentication) {
        _doPreAuthentication = doPreAuthentication;
    }

    public boolean isUsePreAuthentication() {
        return _usePreAuthentication;
    }

    public void setUsePreAuthentication(boolean usePreAuthentication) {
        _usePreAuthentication = usePreAuthentication;
    }

    public String getSharedSecretFile() {
        return _sharedSecretFile;
    }

    public void setSharedSecretFile(String sharedSecretFile) {
        _sharedSecretFile = sharedSecretFile;
    }

    public boolean isClearAuthentication() {
        return _clearAuthentication;
    }

    public void setClearAuthentication(boolean clearAuthentication) {
        _clearAuthentication = clearAuthentication;
    }

    public boolean isHideBalance() {
        return _hideBalance;
    }

    public void setHideBalance(boolean hideBalance) {
        _hideBalance = hideBalance;
    }

    public boolean isDisableAuthByIdNumber() {
        return _disableAuthByIdNumber;
    }

    public void setDisableAuthByIdNumber(boolean disableAuthByIdNumber) {
        _disableAuthByIdNumber = disableAuthByIdNumber;
    }

    public boolean isDisableAccountCache() {
        return _disableAccountCache;
    }

    public void setDisableAccountCache(boolean disableAccountCache) {
        _disableAccountCache = disableAccountCache;
    }

    public boolean isUseStrictSSLVerification() {
        return _useStrictSSLVerification;
    }

    public void setUseStrictSSLVerification(boolean useStrictSSL) {
        _useStrictSSLVerification = useStrictSSL;
    }

    public void setClientAccountsFileDisablePreload(final boolean clientAccountsFileDisablePreload) {
        this.clientAccountsFileDisablePreload = clientAccountsFileDisablePreload;
    }

    public boolean isClientAccountsFileDisablePreload() {
        return clientAccountsFileDisablePreload;
    }

    public boolean isConnectionWatcherEnabled() {
        return connectionWatcherEnabled;
    }

    public void setConnectionWatcherEnabled(final boolean connectionWatcherEnabled) {
        this.connectionWatcherEnabled = connectionWatcherEnabled;
    }

	public boolean isLoadDisabledAccounts() {
		return _loadDisabledAccounts;
	}

	public void setLoadDisabledAccounts(boolean _loadDisabledAccounts) {
		this._loadDisabledAccounts = _loadDisabledAccounts;
	}

  /**
   * Reads the flag from the current server global config rather than from a local field, so it
   * follows whatever setServerGlobalConfig last stored.
   */
  public boolean isUpnSearchEnabled() {
    return _serverGlobalConfig.isUpnSearchEnabled();
  }
}
