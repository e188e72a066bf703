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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to hold the client application configuration.
 */
public class UserClientConfig {

    private static final Log logger = LogFactory.getLog(UserClientConfig.class);

    /**
     * The default client timeout value.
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
    private boolean _disableAccountCache = false;
    private String _lockDirectory;

    private String _serverName;
    private String _serverIP;
    private int _serverPort;
    private boolean _useStrictSSLVerification = false;

    private String _userName;
    private String _displayUserName;

    /**
     * Default used when no position is configured. The setter stores any string without
     * validation.
     */
    private String _windowPosition = "top-right"; // Default window position
    private String _windowTitle = null;
    /**
     * -1 means no colour configured for this and the three colours below. The string setters never
     * store -1, so an invalid hex string leaves the previous value in place.
     */
    private int _backgroundColor = -1;
    private int _textColor = -1;
    private int _linkColor = -1;
    private int _linkHoverColor = -1;

    private String _userPageURL;
    private String _registerPageURL;

    private boolean _currentlyAuthenticated = false;

    private boolean _startMinimised = false;

    private ChargeToAccountType _defaultSelectedOption = null;
    private String _defaultSelectedAccount;
    private String _defaultSelectedAccountPin;

    /**
     * Zero means no timeout, per getTimeoutSecs. Negative values are not rejected here.
     */
    private int _timeoutSecs = DEFAULT_CLIENT_TIMEOUT_SECS;

    // This is for access by device - string like "10 20 30". values of 0
    // indicates no limit
    private String _authTTLValues = "";

    // This is the default TTL value when no authttlvalues specified or
    // a client doesn't specify one. This allows use to change the default
    // for all devices.
    private Integer _authTTLDefault = null;

    private boolean _disableAuthByIdNumber = false;
    private boolean _doPreAuthentication = false;
    private boolean _usePreAuthentication = false;
    private String _sharedSecretFile;
    private boolean _clearAuthentication = false;

    /**
     * Both server configs start as empty objects rather than null. Getters return non-null unless
     * a setter is given null, which is why getDefaultSelectedAccount still checks for null.
     */
    private ClientGlobalConfigFromServer _serverGlobalConfig = new ClientGlobalConfigFromServer();
    private ClientUserConfigFromServer _serverUserConfig = new ClientUserConfigFromServer();

    /**
     * True if identification has been completed successfully. This is reset for
     * each new identification session, whereas silent etc are not.
     */
    private boolean _successfullyIdentified = false;
    private boolean _disallowExit = false;
    private boolean _disableTaskTray = false;
    private boolean _disableTaskTrayBalloonTips = false;

    private ClientPopupInfo _lastPopupSelection;

    /**
     * Create an instance.
     */
    public UserClientConfig() {
	super();
	// Resolved once at construction. Later changes to the environment are not picked up unless
	// setUserName is called.
	this._userName = determineOSUsername();
	// Display name and login name start out equal. logoutUser relies on _userName to restore the
	// display name after an authenticated session ends.
	this._displayUserName = this._userName; // Synchronise display name to
						// system name by default
    }

    /**
     * Returns the login name from the "user.name" system property. On Windows a non-blank
     * NWUSERNAME environment variable takes priority, then a non-blank %CN one. Any exception
     * while reading the environment is swallowed and the system property value is kept, so this
     * never throws because of the environment lookup.
     */
    public static String determineOSUsername() {
	String userName = System.getProperty("user.name");

	try {

	    if (SystemUtils.IS_OS_WINDOWS) {
		String netwareUsername = System.getenv("NWUSERNAME");
		String novellCNUsername = System.getenv("%CN");
		if (StringUtils.isNotBlank(netwareUsername)) {
		    // String.replace is literal, not a regex, so this turns each backslash-dot pair into a
		    // plain dot. For example, "jo\.smith" becomes "jo.smith".
		    userName = netwareUsername.replace("\\.", ".");
		    logger.debug("Using novell username from environment NWUSERNAME:" + userName + ", original: "
			    + System.getProperty("user.name"));
		} else if (StringUtils.isNotBlank(novellCNUsername)) {
		    // Same literal backslash-dot to dot replacement as for NWUSERNAME. It is only reached
		    // when NWUSERNAME is blank or unset.
		    userName = novellCNUsername.replace("\\.", ".");
		    logger.debug("Using novell username from environment %CN:" + userName + ", original: "
			    + System.getProperty("user.name"));
		}
	    }
	} catch (Exception e) {
	    // Not fatal - just use original
	}
	return userName;
    }

    /**
     * Check if the utility should run silently in the foreground.
     * 
     * @return true to run silently in the foreground.
     */
    public boolean isSilent() {
	return this._silent;
    }

    /**
     * Set a flag to indicate if the utility should run silently in the
     * foreground.
     * 
     * @param silent
     *            true to run silently in the foreground.
     */
    public void setSilent(final boolean silent) {
	this._silent = silent;
    }

    /**
     * @return true if an identity should be requested without option of never
     *         requesting again
     * @see #isNeverRequestIdentity
     */
    public boolean isAlwaysRequestIdentity() {
	return this._alwaysRequestIdentity;
    }

    /**
     * Set a flag to indicate if identification should be requested without
     * option of never requesting again.
     * 
     * @param alwaysRequestIdentity
     *            true if identification should be requested without option of
     *            never requesting again.
     */
    public void setAlwaysRequestIdentity(final boolean alwaysRequestIdentity) {
	this._alwaysRequestIdentity = alwaysRequestIdentity;
    }

    /**
     * Check if identification/authentication requests should never be
     * performed.
     * 
     * @return true if identification/authentication requests should never be
     *         performed.
     */
    public boolean isNeverRequestIdentity() {
	return this._neverRequestIdentity;
    }

    /**
     * Set a flag to indicate if identification/authentication requests should
     * never be performed.
     * 
     * @param neverRequestIdentity
     *            true if identification/authentication requests should never be
     *            performed.
     */
    public void setNeverRequestIdentity(final boolean neverRequestIdentity) {
	this._neverRequestIdentity = neverRequestIdentity;
    }

    /**
     * Determine whether debugging was enabled.
     * 
     * @return true if debugging was enabled.
     */
    public boolean isDebugEnabled() {
	return this._debugEnabled;
    }

    /**
     * Set a flag to indicate if debugging should be enabled.
     * 
     * @param debugEnabled
     *            true if debugging should be enabled.
     */
    public void setDebugEnabled(final boolean debugEnabled) {
	this._debugEnabled = debugEnabled;
    }

    /**
     * Get the global configuration that was loaded from the server.
     * 
     * @return the global configuration that was loaded from the server.
     */
    public ClientGlobalConfigFromServer getServerGlobalConfig() {
	return this._serverGlobalConfig;
    }

    /**
     * Set the global configuration that was loaded from the server.
     * 
     * @param serverConfig
     *            the global configuration to set.
     */
    public void setServerGlobalConfig(final ClientGlobalConfigFromServer serverConfig) {
	this._serverGlobalConfig = serverConfig;
    }

    /**
     * Get the user page URL.
     * 
     * @return the user page URL.
     */
    public String getUserPageURL() {
	return this._userPageURL;
    }

    /**
     * Set the user page URL.
     * 
     * @param userPageURL
     *            the user page URL.
     */
    public void setUserPageURL(final String userPageURL) {
	this._userPageURL = userPageURL;
    }

    /**
     * 
     * Get the signup page URL.
     * 
     * @return the signup page URL.
     */
    public String getRegisterPageURL() {
	return this._registerPageURL;
    }

    /**
     * Set the signup page URL.
     * 
     * @param registerPageURL
     *            the signup page URL.
     */
    public void setRegisterPageURL(final String registerPageURL) {
	this._registerPageURL = registerPageURL;
    }

    /**
     * Query whether it is set to start minimised.
     * 
     * @return true if it is to start minimised.
     */
    public boolean isStartMinimised() {
	return this._startMinimised;
    }

    /**
     * Set whether it is set to start minimised.
     * 
     * @param minimised
     *            true if it is to start minimised.
     */
    public void setStartMinimised(final boolean minimised) {
	this._startMinimised = minimised;
    }

    /**
     * Get the default selected option.
     * 
     * @return if set, the default selected option.
     */
    public ChargeToAccountType getDefaultSelectedOption() {
	return this._defaultSelectedOption;
    }

    /**
     * Set the default selected option.
     * 
     * @param defaultSelectedOption
     *            the default selected option.
     */
    public void setDefaultSelectedOption(final ChargeToAccountType defaultSelectedOption) {
	this._defaultSelectedOption = defaultSelectedOption;
    }

    /**
     * Get the default selected account.
     * 
     * @return if set, the default selected account.
     */
    public String getDefaultSelectedAccount() {
	// Precedence is local config first, then the server user config. A blank local value,
	// including whitespace only, counts as unset and falls through. Null is returned when neither
	// source has a non-blank name.
	if (StringUtils.isNotBlank(this._defaultSelectedAccount)) {
	    logger.debug("Using local config default account: " + this._defaultSelectedAccount);
	    return this._defaultSelectedAccount;
	} else if (getServerUserConfig() != null
		&& StringUtils.isNotBlank(getServerUserConfig().getDefaultSharedAccountName())) {
	    // The server value is read again on each call rather than cached. A replaced server user
	    // config therefore takes effect immediately.
	    logger.debug("Using server config default account: " + getServerUserConfig().getDefaultSharedAccountName());
	    return getServerUserConfig().getDefaultSharedAccountName();
	}
	return null;
    }

    /**
     * Set the default selected account.
     * 
     * @param defaultSelectedAccount
     *            the default selected account.
     */
    public void setDefaultSelectedAccount(final String defaultSelectedAccount) {
	this._defaultSelectedAccount = defaultSelectedAccount;
    }

    /**
     * Get the default selected account PIN or password.
     * 
     * @return the password.
     */
    public String getDefaultSelectedAccountPin() {
	return this._defaultSelectedAccountPin;
    }

    /**
     * Set the default selected account PIN or password.
     * 
     * @param defaultSelectedAccountPin
     *            the password to set.
     */
    public void setDefaultSelectedAccountPin(final String defaultSelectedAccountPin) {
	this._defaultSelectedAccountPin = defaultSelectedAccountPin;
    }

    /**
     * Get the user name to use.
     * 
     * @return the user name to use.
     */
    protected String getUserName() {
	return this._userName;
    }

    /**
     * Set the user name to use.
     * 
     * @param userName
     *            the user name to use.
     */
    protected void setUserName(final String userName) {
	this._userName = userName;
    }

    /**
     * @return the username to display to the user
     * @see #setDisplayUserName(String)
     */
    public String getDisplayUserName() {
	return this._displayUserName;
    }

    /**
     * Set the username to display to the user
     * 
     * @param displayUserName
     *            username to display
     */
    public void setDisplayUserName(final String displayUserName) {
	this._displayUserName = displayUserName;
    }

    /**
     * Get the server IP address to use.
     * 
     * @return the server IP address to use.
     */
    public String getServerIP() {
	return this._serverIP;
    }

    /**
     * Set the server IP address to use.
     * 
     * @param serverIP
     *            the server IP address to use.
     */
    public void setServerIP(final String serverIP) {
	this._serverIP = serverIP;
    }

    /**
     * Get the server name to use.
     * 
     * @return the server name to use.
     */
    public String getServerName() {
	return this._serverName;
    }

    /**
     * Set the server name to use.
     * 
     * @param serverName
     *            the server name to use.
     */
    public void setServerName(final String serverName) {
	this._serverName = serverName;
    }

    /**
     * Get the server port number to use.
     * 
     * @return the server port number to use.
     */
    public int getServerPort() {
	return this._serverPort;
    }

    /**
     * Set the server port number to use.
     * 
     * @param serverPort
     *            the server port number to use.
     */
    public void setServerPort(final int serverPort) {
	this._serverPort = serverPort;
    }

    /**
     * Check if multiple instances of the client are allowed to run.
     * 
     * @return true if multiple instances of the client are allowed to run.
     */
    public boolean isMultipleInstancesAllowed() {
	return this._multipleInstancesAllowed;
    }

    /**
     * Set a flag to indicate if multiple instances of the client are allowed to
     * run.
     * 
     * @param multipleInstancesAllowed
     *            the multipleInstancesAllowed to set.
     */
    public void setMultipleInstancesAllowed(final boolean multipleInstancesAllowed) {
	this._multipleInstancesAllowed = multipleInstancesAllowed;
    }

    /**
     * Get the timeout (in seconds). If 0 was specified, this will return 0 for
     * no timeout.
     * 
     * @return the timeout value (in seconds) or 0 for no timeout.
     */
    public int getTimeoutSecs() {
	return this._timeoutSecs;
    }

    /**
     * Set the timeout (in seconds), or 0 for no timeout.
     * 
     * @param timeoutSec
     *            the timeout period or 0 for no timeout.
     */
    public void setTimeoutSecs(final int timeoutSec) {
	this._timeoutSecs = timeoutSec;
    }

    /**
     * Get the lock directory.
     * 
     * @return the lock directory.
     */
    public String getLockDirectory() {
	return this._lockDirectory;
    }

    /**
     * Set the lock directory.
     * 
     * @param lockDirectory
     *            the lock directory.
     */
    public void setLockDirectory(final String lockDirectory) {
	this._lockDirectory = lockDirectory;
    }

    /**
     * Determine whether to use the standard Windows display look & feel.
     * 
     * @return true if the standard Windows display look & feel should be used.
     */
    public boolean isUseStandardWinLAF() {
	return this._useStandardWinLAF;
    }

    /**
     * Set a flag to indicate the standard Windows look & feel should be used.
     * 
     * @param useStandardWinLAF
     *            true if the standard Windows look & feel should be used.
     */
    public void setUseStandardWinLAF(final boolean useStandardWinLAF) {
	this._useStandardWinLAF = useStandardWinLAF;
    }

    /**
     * Determine whether to disable non-essential GUI effects like alpha
     * transparency on the window.
     * 
     * @return true to disable non-essential GUI effects like alpha transparency
     *         on the window.
     */
    public boolean isDisableGUIEffects() {
	return this._disableGUIEffects;
    }

    /**
     * Set whether to disable non-essential GUI effects like alpha transparency
     * on the window.
     * 
     * @param disableGUIEffects
     *            true to disable non-essential GUI effects.
     */
    public void setDisableGUIEffects(final boolean disableGUIEffects) {
	this._disableGUIEffects = disableGUIEffects;
    }

    /**
     * Mark a user as logged in.
     * 
     * @param username
     *            the username.
     */
    public void loginUser(final String username) {
	// Log that user has been authenticated
	logger.debug("Log in user: " + username);
	// Order matters. The display name switches to the authenticated name, and the popup selection
	// and account cache are cleared so nothing chosen or loaded for the previous identity carries
	// over.
	setCurrentlyAuthenticated(true);
	setDisplayUserName(username); // Use the username the user authenticated
	// with
	setLastPopupSelection(null); // Clear old selection
	// The cache is a shared singleton, so clearing it affects every user of ClientAccountCache,
	// not just this config.
	ClientAccountCache.getInstance().clear();
    }

    /**
     * Mark a user as logged out and reset authenticated username.
     */
    public void logoutUser() {
	// Log that user is being logged out
	logger.debug("Log out user: " + getDisplayUserName());
	// Mirror of loginUser. The display name reverts to the OS login name from the constructor, and
	// the popup selection and account cache are dropped as on login.
	setCurrentlyAuthenticated(false);

	// Mark the user as not-authenticated and anonymous which
	// is considered the default
	setDisplayUserName(getUserName());
	setLastPopupSelection(null); // Clear old selection
	ClientAccountCache.getInstance().clear();
    }

    /**
     * Check if the user is currently authenticated.
     * 
     * @return true if the user is currently authenticated.
     */
    public boolean isCurrentlyAuthenticated() {
	return this._currentlyAuthenticated;
    }

    /**
     * Set a flag to indicate if the user is currently authenticated.
     * 
     * @param currentlyAuthenticated
     *            true if the user is currently authenticated.
     */
    public void setCurrentlyAuthenticated(final boolean currentlyAuthenticated) {
	this._currentlyAuthenticated = currentlyAuthenticated;
    }

    /**
     * Get the window position.
     * 
     * @return the window position.
     */
    public String getWindowPosition() {
	return this._windowPosition;
    }

    /**
     * Set the window position.
     * 
     * @param windowPosition
     *            the window position.
     */
    public void setWindowPosition(final String windowPosition) {
	this._windowPosition = windowPosition;
    }

    /**
     * Get the window title.
     * 
     * @return the window title.
     */
    public String getWindowTitle() {
	return this._windowTitle;
    }

    /**
     * Set the window title.
     * 
     * @param windowTitle
     *            the window title.
     */
    public void setWindowTitle(final String windowTitle) {
	this._windowTitle = windowTitle;
    }

    /**
     * Get the background colour.
     * 
     * @return the background colour as an integer.
     */
    public int getBackgroundColor() {
	return this._backgroundColor;
    }

    /**
     * Set the background colour.
     * 
     * @param backgroundColor
     *            the background colour.
     */
    public void setBackgroundColor(final int backgroundColor) {
	this._backgroundColor = backgroundColor;
    }

    /**
     * Set the background colour.
     * 
     * @param backgroundColor
     *            the background colour as a hex string.
     */

    public void setBackgroundColor(final String backgroundColor) {
	// The parser returns -1 for null, non-hex, negative or out-of-range input. In that case the
	// current colour is kept rather than reset.
	int color = parseRGBHexString(backgroundColor);
	if (color != -1) {
	    // color is valid
	    setBackgroundColor(color);
	}
    }

    /**
     * Get the text colour.
     * 
     * @return the text colour.
     */
    public int getTextColor() {
	return this._textColor;
    }

    /**
     * Set the text colour.
     * 
     * @param textColor
     *            the text colour.
     */
    public void setTextColor(final int textColor) {
	this._textColor = textColor;
    }

    /**
     * Set the text colour.
     * 
     * @param textColor
     *            the text colour as a hex string.
     */
    public void setTextColor(final String textColor) {
	int color = parseRGBHexString(textColor);
	if (color != -1) {
	    // color is valid
	    setTextColor(color);
	}
    }

    /**
     * Get the link colour.
     * 
     * @return the link colour.
     */
    public int getLinkColor() {
	return this._linkColor;
    }

    /**
     * Set the link colour.
     * 
     * @param linkColor
     *            the link colour.
     */
    public void setLinkColor(final int linkColor) {
	this._linkColor = linkColor;
    }

    /**
     * Set the link colour.
     * 
     * @param linkColor
     *            the link colour as a hex string.
     */
    public void setLinkColor(final String linkColor) {
	int color = parseRGBHexString(linkColor);
	if (color != -1) {
	    // Link colour is valid
	    setLinkColor(color);
	}
    }

    /**
     * Set the link hover colour.
     * 
     * @param linkHoverColor
     *            the link hover colour.
     */
    public void setLinkHoverColor(final int linkHoverColor) {
	this._linkHoverColor = linkHoverColor;
    }

    /**
     * Get the link hover colour.
     * 
     * @return the link hover colour.
     */
    public int getLinkHoverColor() {
	return this._linkHoverColor;
    }

    /**
     * Set the link hover colour.
     * 
     * @param linkHoverColor
     *            the link hover colour as a hex string.
     */
    public void setLinkHoverColor(final String linkHoverColor) {
	int color = parseRGBHexString(linkHoverColor);
	if (color != -1) {
	    // Link colour is valid
	    setLinkHoverColor(color);
	}
    }

    /**
     * Convert the hex string representation of a colour to an integer.
     * 
     * @param rgbHexString
     *            the hex string to convert.
     * @return the colour as an integer. If the hex string could not be
     *         converted, this method will return -1.
     */
    private static int parseRGBHexString(final String rgbHexString) {
	// Returns an RGB value in 0 to 0xFFFFFF, or -1 when the input cannot be used. For example,
	// "FF8000" gives 16744448, while "1000000" (0x1000000) and "-10" both give -1.
	int color = -1;
	try {
	    // Null or non-hex text throws NumberFormatException here, which the catch turns into -1.
	    // No "#" or "0x" prefix is accepted.
	    color = Integer.parseInt(rgbHexString, 16);
	} catch (Exception ex) {
	    // Not a valid hex number
	    return -1;
	}
	// Rejects negatives that parseInt allows with a leading minus, and anything wider than 24
	// bits, so alpha is never encoded in the result.
	if (color < 0 || color > 0x00FFFFFF) {
	    // Invalid colour
	    color = -1;
	}
	return color;
    }

    /**
     * Generate a server identification hash for the server information set in
     * this configuration.
     * 
     * @return an MD5 checksum of the server identification information.
     */
    public String getServerIdHash() {
	// Nulls are concatenated as the text "null", so an unset IP still hashes. For example, name
	// "srv", no IP and port 9191 hash the string "srv-null-9191". Changing this format or
	// separator changes every hash previously derived from it.
	return Checksum.getMD5Sum("" + this._serverName + "-" + this._serverIP + "-" + this._serverPort);
    }

    /**
     * Check if identification was completed successfully.
     * 
     * @return true if identification was completed successfully.
     */
    public boolean isSuccessfullyIdentified() {
	return this._successfullyIdentified;
    }

    /**
     * Set a flag to indicate if identification was completed successfully.
     * 
     * @param successfullyIdentified
     *            the successfullyIdentified to set.
     */
    public void setSuccessfullyIdentified(final boolean successfullyIdentified) {
	this._successfullyIdentified = successfullyIdentified;
    }

    /**
     * @return the lastPopupSelection
     */
    public ClientPopupInfo getLastPopupSelection() {
	return this._lastPopupSelection;
    }

    /**
     * @param lastPopupSelection
     *            the lastPopupSelection to set
     */
    public void setLastPopupSelection(final ClientPopupInfo lastPopupSelection) {
	this._lastPopupSelection = lastPopupSelection;
    }

    /**
     * @return the disallowExit
     */
    public final boolean isDisallowExit() {
	return this._disallowExit;
    }

    /**
     * @param disallowExit
     *            the disallowExit to set
     */
    public final void setDisallowExit(final boolean disallowExit) {
	this._disallowExit = disallowExit;
    }

    /**
     * @return the serverUserConfig
     */
    public final ClientUserConfigFromServer getServerUserConfig() {
	return this._serverUserConfig;
    }

    /**
     * @param serverUserConfig
     *            the serverUserConfig to set
     */
    public final void setServerUserConfig(final ClientUserConfigFromServer serverUserConfig) {
	this._serverUserConfig = serverUserConfig;
    }

    /**
     * @return the location of client accounts properties
     */
    public final String getClientAccountsFile() {
	return this._clientAccountsFile;
    }

    /**
     * @param clientAccountsFile
     *            sets the location of client accounts properties
     */
    public final void setClientAccountsFile(final String clientAccountsFile) {
	this._clientAccountsFile = clientAccountsFile;
    }

    /**
     * @return the authTTLValues
     */
    public final String getAuthTTLValues() {
	return this._authTTLValues;
    }

    /**
     * @param authTTLValues
     *            the authTTLValues to set
     */
    public final void setAuthTTLValues(final String authTTLValues) {
	this._authTTLValues = authTTLValues;
    }

    /**
     * @return the authTTLDefault
     */
    public final Integer getAuthTTLDefault() {
	return this._authTTLDefault;
    }

    /**
     * @param authTTLDefault
     *            the authTTLDefault to set
     */
    public final void setAuthTTLDefault(final Integer authTTLDefault) {
	this._authTTLDefault = authTTLDefault;
    }

    /**
     * @return the _disableTaskTray
     */
    public boolean isDisableTaskTray() {
	return this._disableTaskTray;
    }

    /**
     * @param disableTaskTray
     *            the disableTaskTray to set
     */
    public void setDisableTaskTray(final boolean disableTaskTray) {
	this._disableTaskTray = disableTaskTray;
    }

    @Override
    public String toString() {
	// Reflection includes every field of this object in the output except the account PIN.
	return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE).setExcludeFieldNames(
		new String[] { "_defaultSelectedAccountPin" }).toString();
    }

    /**
     * @return true if balloon tips on task tray are disabled.
     */
    public boolean isDisableTaskTrayBalloonTips() {
	return this._disableTaskTrayBalloonTips;
    }

    /**
     * This allows net client to disable tray balloon tips.
     * 
     * @param disableTaskTrayBalloonTips
     *            true to set.
     */
    public void setDisableTaskTrayBalloonTips(final boolean disableTaskTrayBalloonTips) {
	this._disableTaskTrayBalloonTips = disableTaskTrayBalloonTips;
    }

    /**
     * @return the doPreAuthentication
     */
    public boolean isDoPreAuthentication() {
	return this._doPreAuthentication;
    }

    /**
     * @param doPreAuthentication
     *            the doPreAuthentication to set
     */
    public void setDoPreAuthentication(final boolean doPreAuthentication) {
	this._doPreAuthentication = doPreAuthentication;
    }

    /**
     * @return the usePreAuthentication
     */
    public boolean isUsePreAuthentication() {
	return this._usePreAuthentication;
    }

    /**
     * @param usePreAuthentication
     *            the usePreAuthentication to set
     */
    public void setUsePreAuthentication(final boolean usePreAuthentication) {
	this._usePreAuthentication = usePreAuthentication;
    }

    /**
     * @return the sharedSecretFile
     */
    public String getSharedSecretFile() {
	return this._sharedSecretFile;
    }

    /**
     * @param sharedSecretFile
     *            the sharedSecretFile to set
     */
    public void setSharedSecretFile(final String sharedSecretFile) {
	this._sharedSecretFile = sharedSecretFile;
    }

    /**
     * @return the clearAuthentication
     */
    public boolean isClearAuthentication() {
	return this._clearAuthentication;
    }

    /**
     * @param clearAuthentication
     *            the clearAuthentication to set
     */
    public void setClearAuthentication(final boolean clearAuthentication) {
	this._clearAuthentication = clearAuthentication;
    }

    /**
     * @return true if the users balance should be hidden from view
     */
    public boolean isHideBalance() {
	return this._hideBalance;
    }

    /**
     * Hide the balance from being displayed to the user.
     * 
     * @param hideBalance
     *            the hideBalance to set
     */
    public void setHideBalance(final boolean hideBalance) {
	this._hideBalance = hideBalance;
    }

    /**
     * @return the disableAuthByIdNumber
     */
    public boolean isDisableAuthByIdNumber() {
	return this._disableAuthByIdNumber;
    }

    /**
     * If true, the net client needs to ensure that authenticated values do not
     * come from the list; only manually entered ids from a textbox.
     * 
     * @param disableAuthByIdNumber
     *            the disableAuthByIdNumber to set
     */
    public void setDisableAuthByIdNumber(final boolean disableAuthByIdNumber) {
	this._disableAuthByIdNumber = disableAuthByIdNumber;
    }

    /**
     * @return the disableAccountCache
     */
    public boolean isDisableAccountCache() {
	return this._disableAccountCache;
    }

    /**
     * @param disableAccountCache
     *            the disableAccountCache to set
     */
    public void setDisableAccountCache(final boolean disableAccountCache) {
	this._disableAccountCache = disableAccountCache;
    }

    /**
     * @return true if strict SSL verification is enabled.
     */
    public boolean isUseStrictSSLVerification() {
	return this._useStrictSSLVerification;
    }

    /**
     * @param useStrictSSL
     *            true to enable strict SSL verification in clients.
     */
    public void setUseStrictSSLVerification(boolean useStrictSSL) {
	this._useStrictSSLVerification = useStrictSSL;
    }
}
