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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class to hold user client configuration data. Used to
 * store the configuration data items which are not global in nature
 * and specific to each user.
 */
public class UserClientConfig {
	private static final Logger logger = LoggerFactory.getLogger(UserClientConfig.class);
	/**
	 * Public so other code can fall back to the same 90 second popup timeout.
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
	 * The popup window position used when none is configured.
	 */
	private String _windowPosition = "top-right";
	private String _windowTitle;
	
	/**
	 * -1 marks each color as unset. The String setters only replace it with a value from 0 to
	 * 0xFFFFFF, but the int setters store any value.
	 */
	private int _backgroundColor = -1;
	private int _textColor = -1;
	private int _linkColor = -1;
	private int _linkHoverColor = -1;
	private int _additionalLinkColor = -1;
	private int _negativeBalanceColor = -1;
	/**
	 * The popup timeout starts at 90 seconds. setTimeoutSecs accepts any int without a range
	 * check.
	 */
	private int _timeoutSecs = DEFAULT_CLIENT_TIMEOUT_SECS;

	/**
	 * Starts empty rather than null, so a read before configuration returns "".
	 */
	private String _authTTLValues = "";
	/**
	 * Null until setAuthTTLDefault is called.
	 */
	private Integer _authTTLDefault;
	
	private boolean _disableAuthByIdNumber;

	private boolean _doPreAuthentication;
	private boolean _usePreAuthentication;
	private String _sharedSecretFile;
	private boolean _clearAuthentication;

	// Username as determined from OS
	private String _userName;
	
	// Username used for display purposes
	private String _displayUserName;
	
	private boolean _currentlyAuthenticated;
	private boolean _startMinimised;
	
	/**
	 * The default selected <code>ChargeToAccountType</code> option.
	 */
	private ChargeToAccountType _defaultSelectedOption;
	// The default selected account to charge to
	private String _defaultSelectedAccount;
	// The PIN associated with the default shared account. Nullable.
	private String _defaultSelectedAccountPin;
	
	// This flag will be true if user has previously successfully
	// identified to the server from this client.
	private boolean _successfullyIdentified;
	
	// True if we don't want the user to be able to Exit from the program. They have to
	// logout first.
	private boolean _disallowExit;
	
	// True if the task tray is disabled.
	private boolean _disableTaskTray;
	// This flag disables only the balloon tips from the tray.
	private boolean _disableTaskTrayBalloonTips;
	// If true, toast notifications will not be displayed. User will need to rely on logging in/out to get account balance/status.
	private boolean _disableToastNotifications;
	// Forces Auth popup to take focus
	private boolean _forceAuthPopupFocus;
	
	// The display URL for the configured NG server
	private String _serverUrl;

	private boolean _loadDisabledAccounts;

	// The selection made from the latest popup.
	private ClientPopupInfo _lastPopupSelection;
	
	/**
	 * Both server config objects start non-null, so their getters return usable objects before the
	 * first sync. Their setters can still replace them with null.
	 */
	private ClientGlobalConfigFromServer _serverGlobalConfig = new ClientGlobalConfigFromServer();
	private ClientUserConfigFromServer _serverUserConfig = new ClientUserConfigFromServer();

	public UserClientConfig() {		
		// The OS lookup runs once per instance. The raw name is kept in _userName so that
		// logoutUser can restore the display name from it.
		_userName = determineOSUsername();
		// Until someone logs in, the display name equals the OS name.
		_displayUserName = _userName;
	}
	
	// Determine the username to show as reported by OS. On windows systems extra handling required.
	static String determineOSUsername() {
		// This value is returned as is on systems other than Windows.
		String userName = System.getProperty("user.name");

		// Any failure in the Windows lookup is swallowed and the user.name value is kept, so this
		// step never makes construction fail.
		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				userName = determineUsernameWin(userName);
			}
		} catch (Exception e) {
		}

		return userName;
	}

	// If environment variables suggest it's a Novell login we return the
	// Novell user name instead of the given one.
	private static String determineUsernameWin(final String userName) {
		String userName2 = userName;				// Local working storage
		
		// NWUSERNAME is checked first and wins when both variables are set. A blank value counts
		// as absent.
		String netwareUsername = System.getenv("NWUSERNAME");
		String novellCNUsername = System.getenv("%CN");
		
		// Check for Novell. If it exists, return that name
		// and translate any escaped dots to plain dots.
		if (StringUtils.isNotBlank(netwareUsername)) {
			// String.replace is literal, so each backslash-dot pair becomes a plain dot:
			// "john\.smith" gives "john.smith". All other text is left untouched.
			userName2 = netwareUsername.replace("\\.", ".");
			
			// The "original" shown is read again from the user.name property, not from the
			// parameter passed in.
			logger.debug("Using novell username from environment NWUSERNAME:{}, original: {}", 
					userName2, System.getProperty("user.name"));						 
			
		} else if (StringUtils.isNotBlank(novellCNUsername)) {
			// Used only when NWUSERNAME is blank or unset. The same backslash-dot translation
			// applies.
			userName2 = novellCNUsername.replace("\\.", ".");
			
			logger.debug("Using novell username from environment %CN:{}, original: {}", 
					userName2, System.getProperty("user.name"));
		}
				
		// When both variables are blank or unset, the incoming name is returned unchanged.
		return userName2;
	}

	/**
	 * Determines whether this client is silent (without GUI)
	 * @return
	 */
	public boolean isSilent() {
		return _silent;
	}

	/**
	 * Set whether this client is silent (without GUI)
	 * @param silent
	 */
	public void setSilent(boolean silent) {
		_silent = silent;
	}

	/**
	 * Set this client to always prompt the user to identify
	 * @return
	 */
	public boolean isAlwaysRequestIdentity() {
		return _alwaysRequestIdentity;
	}

	/**
	 * Set this client to always prompt the user to identify
	 * @param alwaysRequestIdentity
	 */
	public void setAlwaysRequestIdentity(boolean alwaysRequestIdentity) {
		_alwaysRequestIdentity = alwaysRequestIdentity;
	}

	/**
	 * Set this client to never prompt to identify the user
	 * @return
	 */
	public boolean isNeverRequestIdentity() {
		return _neverRequestIdentity;
	}

	/**
	 * Set this client to never prompt to identify the user
	 * @param neverRequestIdentity
	 */
	public void setNeverRequestIdentity(boolean neverRequestIdentity) {
		_neverRequestIdentity = neverRequestIdentity;
	}

	/**
	 * Indicates whether debug messages to the console are to be sent
	 * @return
	 */
	public boolean isDebugEnabled() {
		return _debugEnabled;
	}

	/**
	 * Set whether debug messages to the console are to be sent
	 * @param debugEnabled
	 */
	public void setDebugEnabled(boolean debugEnabled) {
		_debugEnabled = debugEnabled;
	}

	/**
	 * Configuration values which are kept in sync with the
	 * server.
	 * @return
	 */
	public ClientGlobalConfigFromServer getServerGlobalConfig() {
		return _serverGlobalConfig;
	}

	/**
	 * Configuration values which are kept in sync with the
	 * server.
	 * @param serverConfig
	 */
	public void setServerGlobalConfig(
			ClientGlobalConfigFromServer serverConfig) {
		_serverGlobalConfig = serverConfig;
	}

	/**
	 * Get the URL to launch when user wishes to revisit their profile page
	 * @return
	 */
	public String getUserPageURL() {
		return _userPageURL;
	}

	/**
	 * Set the URL to launch when user wishes to revisit their profile page
	 * @param profilePageURL
	 */
	public void setUserPageURL(String profilePageURL) {
		_userPageURL = profilePageURL;
	}
	
	/**
	 * Get the URL to launch when user wishes to register 
	 * @return
	 */
	public String getRegisterPageURL() {
		return _registerPageURL;
	}

	/**
	 * Set the URL to launch when user wishes to register user
	 * @param registerPageURL
	 */	
	public void setRegisterPageURL(String registerPageURL) {
		_registerPageURL = registerPageURL;
	}	

	/**
	 * Returns the server URL we are configured to connect to.
	 *  
	 * @return
	 */
	public String getServerUrl() {
		return _serverUrl;
	}
	
	/**
	 * Sets the server URL we are configured to connect to.
	 *  
	 * @param newServerUrl
	 */
	public void setServerUrl(final String newServerUrl) {
		_serverUrl = newServerUrl;
	}

	/**
	 * Determines if we want the client to be started minimised
	 * @return true if we want the client to be started minimised, otherwise false
	 */
	public boolean isStartMinimised() {
		return _startMinimised;
	}

	/**
	 * Sets whether we want the client to be started minimised
	 * @param minimised
	 */
	public void setStartMinimised(boolean minimised) {
		this._startMinimised = minimised;
	}
	
	/**
	 * Returns the default selected <code>ChargeToAccountType</code> option.
	 * 
	 * @return the _defaultSelectedOption
	 */
	public ChargeToAccountType getDefaultSelectedOption() {
		return _defaultSelectedOption;
	}

	/**
	 * Sets the default selected <code>ChargeToAccountType</code> option.
	 * 
	 * @param defaultSelectedOption the _defaultSelectedOption to set
	 */
	public void setDefaultSelectedOption(
			ChargeToAccountType defaultSelectedOption) {
		_defaultSelectedOption = defaultSelectedOption;
	}

	/**
	 * Returns the default selected account to charge to. The account
	 * will be retrieved from the local config, and if blank (null or empty),
	 * the value from the server side user config will be used.
	 * 
	 * @return the defaultSelectedAccount
	 */
	public String getDefaultSelectedAccount() {
		// The local setting takes precedence. A blank local value (null, empty or whitespace only)
		// falls through to the server value. Both paths log on every call.
		if (StringUtils.isNotBlank(_defaultSelectedAccount)) {
			logger.debug("Using local config default account: {}", _defaultSelectedAccount);
			return _defaultSelectedAccount;
			
		} else if ((getServerUserConfig() != null) 
				&& StringUtils.isNotBlank(getServerUserConfig().getDefaultSharedAccountName())) {
			// The server user config can be replaced with null through setServerUserConfig, which
			// is why it is checked for null before it is read.
			logger.debug("Using server config default account: {}", getServerUserConfig().getDefaultSharedAccountName());

			return getServerUserConfig().getDefaultSharedAccountName();
		}
		
		// Null means neither the local nor the server source holds a non-blank account name.
		return null;
	}

	/**
	 * Sets the default selected account to charge to.
	 * 
	 * @param defaultSelectedAccount the defaultSelectedAccount to set
	 */
	public void setDefaultSelectedAccount(String defaultSelectedAccount) {
		_defaultSelectedAccount = defaultSelectedAccount;
	}
	
	/**
	 * The PIN associated with the default shared account. Nullable.
	 * 
	 * @return the _defaultSelectedAccountPin
	 */
	public String getDefaultSelectedAccountPin() {
		return _defaultSelectedAccountPin;
	}

	/**
	 * The PIN associated with the default shared account. Nullable.
	 * 
	 * @param defaultSelectedAccountPin the _defaultSelectedAccountPin to set
	 */
	public void setDefaultSelectedAccountPin(String defaultSelectedAccountPin) {
		_defaultSelectedAccountPin = defaultSelectedAccountPin;
	}	

	/**
	 * The username as determined from the OS.  This returns the raw 
	 * name as determined directly from the OS and is generated by the <code>determineOSUsername</code>.
	 * 
	 * @return the username
	 */
	protected String getUserName() {
		return _userName;
	}

	/**
	 * The username as determined from the OS.  This is the raw 
	 * name as determined directly from the OS and is generated by the <code>determineOSUsername</code>.
	 * 
	 * @param userName the username to set
	 */
	protected void setUserName(String userName) {
		this._userName = userName;
	}
	
	/**
	 * The username as used for display purposes only.  Note that
	 * the value returned here may not be the same as what was 
	 * returned by <code>getUserName</code>.
	 * 
	 * @return the display username
	 */
	public String getDisplayUserName() {
		return _displayUserName;
	}

	/**
	 * The username as used for display purposes only.  Note that
	 * the value set here may not be the same as what is 
	 * returned by <code>getUserName</code>.
	 * 
	 * @param displayUserName the display username to set
	 */
	public void setDisplayUserName(String displayUserName) {
		_displayUserName = displayUserName;
	}
	
	/**
	 * Returns the server IP to contact
	 * @return
	 */
	public String getServerIP() {
		return _serverIP;
	}

	/**
	 * Sets the server IP address to contact
	 * @param serverIP
	 */
	public void setServerIP(String serverIP) {
		_serverIP = serverIP;
	}

	/** 
	 * Returns the server name to contact
	 * @return
	 */
	public String getServerName() {
		return _serverName;
	}

	/**
	 * Set the server name to contact (ie. hostname or IP)
	 * @param serverName
	 */
	public void setServerName(String serverName) {
		_serverName = serverName;
	}

	/**
	 * Returns the server port number used to contact the server
	 * @return
	 */
	public int getServerPort() {
		return _serverPort;
	}

	/**
	 * Set the server port number used to contact the server
	 * @param serverPort
	 */
	public void setServerPort(int serverPort) {
		_serverPort = serverPort;
	}

	/**
	 * Determines whether multiple instances of the program is allowed to run
	 * @return
	 */
	public boolean isMultipleInstancesAllowed() {
		return _multipleInstancesAllowed;
	}

	/**
	 * Set whether to allow multiple instances of the program to run
	 * @param multipleInstanceAllowed
	 */
	public void setMultipleInstancesAllowed(boolean multipleInstanceAllowed) {
		this._multipleInstancesAllowed = multipleInstanceAllowed;
	}

	/**
	 * Returns the timeout seconds for the clients popup window
	 * @return the timeoutSec
	 */
	public int getTimeoutSecs() {
		return _timeoutSecs;
	}

	/**
	 * Set the timeout seconds for the clients popup window
	 * @param timeoutSec the timeoutSec to set
	 */
	public void setTimeoutSecs(int timeoutSec) {
		this._timeoutSecs = timeoutSec;
	}

	/**
	 * Returns the directory where the single instance lock file is located
	 * @return
	 */
	public String getLockDirectory() {
		return _lockDirectory;
	}

	/**
	 * Set the directory where the single instance lock file is located
	 * @param lockDirectory
	 */
	public void setLockDirectory(String lockDirectory) {
		_lockDirectory = lockDirectory;
	}

	/**
	 * Determines whether we should use the standard Windows Look and Feel.
	 * @return true if Windows Look and Feel will be used, otherwise false.
	 */
	public boolean isUseStandardWinLAF() {
		return _useStandardWinLAF;
	}

	/**
	 * Sets whether we should use the standard Windows Look and Feel.
	 * @param useWinLAF true if Windows Look and Feel will be used, otherwise false.
	 */
	public void setUseStandardWinLAF(boolean useWinLAF) {
		this._useStandardWinLAF = useWinLAF;
	}

	/**
	 * Determines whether we should disable the GUI effects.
	 * @return true if the effects should be disabled, otherwise false
	 */
	public boolean isDisableGUIEffects() {
		return _disableGUIEffects;
	}

	/**
	 * Sets whether we should disable the GUI effects.
	 * @param disableEffect true if the effects should be disabled, otherwise false
	 */
	public void setDisableGUIEffects(boolean disableEffect) {
		this._disableGUIEffects = disableEffect;
	}

	/**
	 * Call this when a user has logged in. This sets the authentication status to true 
	 */
	public void loginUser(String loginUsername) {
		// Login marks the session authenticated and shows the login name. It then drops the last
		// popup selection and the cached accounts, so nothing from a previous session carries
		// over.
		logger.debug("Log in user: {}", loginUsername);
		
		setCurrentlyAuthenticated(true);
		setDisplayUserName(loginUsername);
		// Clearing this stops the popup from offering the selection made in an earlier session.
		setLastPopupSelection(null);
		
		// Clear any cached account data from a previous session.
		ClientAccountCache.getInstance().clear();
	}

	/**
	 * Call this when a user has logged out. This sets the authentication status to false
	 */
	public void logoutUser() {
		// The display name is logged before it is reset below.
		logger.debug("Log out user: {}", getDisplayUserName());
		
		setCurrentlyAuthenticated(false);
		// Restores the display name to the OS name recorded at construction or set through
		// setUserName.
		setDisplayUserName(getUserName());
		// Logout clears the same state as loginUser, so the next session starts from the same
		// point whichever path ran last.
		setLastPopupSelection(null);
		
		// Clear all cached account data.
		ClientAccountCache.getInstance().clear();
	}

	/**
	 * True if user has logged in
	 * @return the authenticated
	 */
	public boolean isCurrentlyAuthenticated() {
		return _currentlyAuthenticated;
	}

	/**
	 * True if user has logged in
	 * @param authenticated the authenticated to set
	 */
	public void setCurrentlyAuthenticated(boolean authenticated) {
		_currentlyAuthenticated = authenticated;
	}

	/**
	 * Returns the position for the client popup window.
	 * @return The position for the client popup window
	 */
	public String getWindowPosition() {
		return _windowPosition;
	}

	/**
	 * Sets the client popup window position.
	 * @param windowPosition The client popup window position
	 */
	public void setWindowPosition(String windowPosition) {
		_windowPosition = windowPosition;
	}

	/**
	 * Returns the title of the client windows
	 * @return The title of the client windows
	 */
	public String getWindowTitle() {
		return _windowTitle;
	}

	/**
	 * Sets the title of the client windows
	 * @param windowTitle The title to use for the client windows
	 */
	public void setWindowTitle(String windowTitle) {
		_windowTitle = windowTitle;
	}

	/**
	 * Gets the RGB hex value of background color
	 * @return The RGB hex value of background color
	 */
	public int getBackgroundColor() {
		return _backgroundColor;
	}

	/**
	 * Sets the RGB hex value of background color
	 * @param backgroundColor The RGB hex value of background color
	 */
	public void setBackgroundColor(int backgroundColor) {
		_backgroundColor = backgroundColor;
	}
	
	/**
	 * Sets the RGB hex value of background color
	 * @param backgroundColor The RGB hex value of background color as a String
	 */
	public void setBackgroundColor(String backgroundColor) {
		// Bad input leaves the current background color as it was, rather than resetting it to -1.
		int bgColor = parseRGBHexString(backgroundColor);
		if (bgColor != -1) {
			setBackgroundColor(bgColor);
		}
	}

	/**
	 * Gets the RGB hex value of text color
	 * @return The RGB hex value of text color
	 */
	public int getTextColor() {
		return _textColor;
	}

	/**
	 * Sets the RGB hex value of text color
	 * @param textColor The RGB hex value of text color
	 */
	public void setTextColor(int textColor) {
		_textColor = textColor;
	}
	
	/**
	 * Sets the RGB hex value of text color
	 * @param textColor The RGB hex value of text color as a String
	 */
	public void setTextColor(String textColor) {
		// Same rule as the background color: text that fails to parse or is out of range leaves
		// the text color unchanged.
		int textCol = parseRGBHexString(textColor);
		if (textCol != -1) {
			setTextColor(textCol);
		}
	}

	/**
	 * Gets the RGB hex value of link color
	 * @return The RGB hex value of link color
	 */
	public int getLinkColor() {
		return _linkColor;
	}

	/**
	 * Sets the RGB hex value of link color
	 * @param linkColor The RGB hex value of link color
	 */
	public void setLinkColor(int linkColor) {
		_linkColor = linkColor;
	}

	/**
	 * Sets the RGB hex value of link color
	 * @param linkColor The RGB hex value of link color as a String
	 */
	public void setLinkColor(String linkColor) {
		// Text that fails to parse or is out of range leaves the link color unchanged.
		int linkCol = parseRGBHexString(linkColor);
		if (linkCol != -1) {
			setLinkColor(linkCol);
		}
	}

	/**
	 * Sets the RGB hex value of link hover color
	 * @param linkHoverColor The RGB hex value of linkHover color
	 */
	public void setLinkHoverColor(int linkHoverColor) {
		_linkHoverColor = linkHoverColor;
	}
	
	/**
	 * Gets the RGB hex value of link hover color
	 * @return The RGB hex value of linkHover color
	 */
	public int getLinkHoverColor() {
		return _linkHoverColor;
	}
	
	/**
	 * Sets the RGB hex value of link hover color
	 * @param linkHoverColor The RGB hex value of link hover color as a String
	 */
	public void setLinkHoverColor(String linkHoverColor) {
		// Text that fails to parse or is out of range leaves the link hover color unchanged.
		int linkHoverCol = parseRGBHexString(linkHoverColor);
		if (linkHoverCol != -1) {
			setLinkHoverColor(linkHoverCol);
		}
	}

	/**
	 * Sets the RGB hex value of an additional link color
	 * @param additionalLinkColor The RGB hex value of an additional link color
	 */
	public void setAdditionalLinkColor(int additionalLinkColor) {
		_additionalLinkColor = additionalLinkColor;
	}
	
	/**
	 * Gets the RGB hex value of an additional link color
	 * @return The RGB hex value of an additional link color
	 */
	public int getAdditionalLinkColor() {
		return _additionalLinkColor;
	}
	
	/**
	 * Sets the RGB hex value of an additional link color
	 * @param additionalLinkColor The RGB hex value of an additional link color as a String
	 */
	public void setAdditionalLinkColor(String additionalLinkColor) {
		// Text that fails to parse or is out of range leaves the additional link color unchanged.
		int addLinkCol = parseRGBHexString(additionalLinkColor);
		
		if (addLinkCol != -1) {
			setAdditionalLinkColor(addLinkCol);
		}		
	}

	/**
	 * Gets the RGB hex value of negative account balance color
	 * @return The RGB hex value of negative account balance color
	 */
	public int getNegativeBalanceColor() {
		return _negativeBalanceColor;
	}

	/**
	 * Sets the RGB hex value of negative account balance color
	 * @param negativeBalanceColor The RGB hex value of negative account balance color
	 */
	public void setNegativeBalanceColor(int negativeBalanceColor) {
		_negativeBalanceColor = negativeBalanceColor;
	}
	
	/**
	 * Sets the RGB hex value of negative account balance color
	 * @param negativeBalanceColor The RGB hex value of negative account balance color specified as a String
	 */
	public void setNegativeBalanceColor(String negativeBalanceColor) {
		// Text that fails to parse or is out of range leaves the negative balance color unchanged.
		int nBalColor = parseRGBHexString(negativeBalanceColor);
		if (nBalColor != -1) {
			setNegativeBalanceColor(nBalColor);
		}
	}	


	/**
	 * Attempts to parse a String to an integer
	 * @param rgbHexString The RGB hex String to parse
	 * @return An integer value representing the RGB hex String, returns -1 if not correctly 
	 * parsed or not within the RGB range 0 to 0xFFFFFF
	 */
	private static int parseRGBHexString(String rgbHexString) {
		// Returns either a value from 0 to 0xFFFFFF or the sentinel -1. Every color field also
		// starts at -1, so -1 always means "not set". The input is read as bare hex digits:
		// "FF8800" gives 16746496, while "#FF8800" or "0xFF8800" fail to parse and give -1.
		int value;
		try {
			// A null, empty or non-hex string throws here and is caught below, so callers never
			// get an exception from a bad color string.
			value = Integer.parseInt(rgbHexString, 16);
		} catch (Exception e) {
			// Parse failed. Swallow and return -1, which leads to nothing being changed in calling method
			return -1;
		}
		
		// Rejects parsed negatives such as "-1" and anything wider than six hex digits such as
		// "1000000", so valid input can never produce the -1 sentinel.
		if ((value < 0) || (value > 0xFFFFFF)) {
			// Value is negative or not representable in RGB hex. Swallow and return -1, which leads to nothing 
			// being changed in calling method
			return -1;
		}
		return value;
	}

	/**
	 * Constructs a hash value that uniquely identify the server details we
	 * are connecting to. Based on the server name, IP and port values
	 * @return
	 */
	public String getServerIdHash() {
		// Name, IP and port are joined with "-" before hashing, so "print1", null and 9191 hash
		// the text "print1-null-9191", with a null field written as "null". Any change to this
		// format, or to which fields go in, gives a different hash for the same server.
		return Checksum.getMD5Sum(_serverName + "-" + _serverIP + "-" + _serverPort);
	}

	/**
	 * This flag will be true if user has previously successfully
	 * identified to the server from this workstation. This is
	 * designed to be used in conjunction with NeverRequestIdentity 
	 * for when we want to require the user to identify the first
	 * time they run the tool. 
	 * 
	 * @return the successfullyIdentified
	 */
	public boolean isSuccessfullyIdentified() {
		return _successfullyIdentified;
	}

	/**
	 * This flag will be true if user has previously successfully
	 * identified to the server from this workstation. This is
	 * designed to be used in conjunction with NeverRequestIdentity 
	 * for when we want to require the user to identify the first
	 * time they run the tool. 
	 * 
	 * @param successfullyIdentified the successfullyIdentified to set
	 */
	public void setSuccessfullyIdentified(boolean successfullyIdentified) {
		this._successfullyIdentified = successfullyIdentified;
	}

	/**
	 * Returns the last popup selection. When the popup selection is not present, 
	 * the returned value will <code>null</code>.
	 * 
	 * @return the lastPopupSelection
	 */
	public ClientPopupInfo getLastPopupSelection() {
		return _lastPopupSelection;
	}

	/**
	 * Set the last popup selection.  When the popup selection is not present, the 
	 * <code>lastPopupSelection</code> should be set to <code>null</code>.
	 * 
	 * @param lastPopupSelection the PopupInfo object to set
	 */
	public void setLastPopupSelection(ClientPopupInfo lastPopupSelection) {
		this._lastPopupSelection = lastPopupSelection;
	}

	/**
	 * Returns true if the client is configured to disallow Exit.
	 * 
	 * @return The flag value.
	 */
	public final boolean isDisallowExit() {
		return _disallowExit;
	}

	/**
	 * Set the disallow exit flag.
	 * 
	 * @param disallowExit The flag value.
	 */
	public final void setDisallowExit(boolean disallowExit) {
		_disallowExit = disallowExit;
	}

	/**
	 * Return the cached server side user configuration object.
	 * 
	 * @return The cached user configuration.
	 */
	public final ClientUserConfigFromServer getServerUserConfig() {
		return _serverUserConfig;
	}

	/**
	 * Set the cached server side user configuration object.
	 * 
	 * @param serverUserConfig The user configuration to cache.
	 */
	public final void setServerUserConfig(
			ClientUserConfigFromServer serverUserConfig) {
		_serverUserConfig = serverUserConfig;
	}

	/**
	 * Return the local file to load the shared accounts from. Nullable.
	 * 
	 * @return The shared accounts file to load.
	 */
	public final String getClientAccountsFile() {
		return _clientAccountsFile;
	}

	/**
	 * Sets the local file to load the shared accounts from.
	 * 
	 * @param clientAccountsFile The shared accounts file.
	 */
	public final void setClientAccountsFile(String clientAccountsFile) {
		_clientAccountsFile = clientAccountsFile;
	}

	/**
	 * Return the configured shared account time to live values.
	 * 
	 * @return the authTTLValues
	 */
	public final String getAuthTTLValues() {
		return _authTTLValues;
	}

	/**
	 * Set the configured shared account time to live values.
	 * 
	 * @param authTTLValues the authTTLValues to set
	 */
	public final void setAuthTTLValues(String authTTLValues) {
		_authTTLValues = authTTLValues;
	}

	/**
	 * Return the default shared account time to live value.
	 * 
	 * @return the authTTLDefault
	 */
	public final Integer getAuthTTLDefault() {
		return _authTTLDefault;
	}

	/**
	 * Set the default shared account time to live value.
	 * 
	 * @param authTTLDefault the authTTLDefault to set
	 */
	public final void setAuthTTLDefault(Integer authTTLDefault) {
		_authTTLDefault = authTTLDefault;
	}

	/**
	 * Determines whether to disable the task tray
	 * @return true if task tray should be disabled, otherwise false
	 */
	public boolean isDisableTaskTray() {
		return _disableTaskTray;
	}

	/**
	 * Set whether to disable the task tray
	 */
	public void setDisableTaskTray(boolean _disableTaskTray) {
		this._disableTaskTray = _disableTaskTray;
	}
		
	@Override
	public String toString() {
		// Output is built by reflection, so every field except the account PIN, including fields
		// added later, is listed without any change to this method.
		return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE).setExcludeFieldNames(
				new String[] { "_defaultSelectedAccountPin" }).toString();
	}

	public boolean isDisableTaskTrayBalloonTips() {
		return _disableTaskTrayBalloonTips;
	}

	public void setDisableTaskTrayBalloonTips(boolean _disableTaskTrayBalloonTips) {
		this._disableTaskTrayBalloonTips = _disableTaskTrayBalloonTips;
	}
	
	public boolean isDisableToastNotifications() {
		return _disableToastNotifications;
	}

	public void setDisableToastNotifications(boolean _disableToastNotifications) {
		this._disableToastNotifications = _disableToastNotifications;
	}	

	public boolean isDoPreAuthentication() {
		return _doPreAuthentication;
	}

	public void setDoPreAuthentication(boolean preAuthentication) {
		_doPreAuthentication = preAuthentication;
	}
	
	public boolean isUsePreAuthentication() {
		return _usePreAuthentication;
	}

	public void setUsePreAuthentication(boolean usePreAuth) {
		_usePreAuthentication = usePreAuth;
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

	public void setClearAuthentication(boolean clearAuth) {
		_clearAuthentication = clearAuth;
	}

	public boolean isHideBalance() {
		return _hideBalance;
	}

	public void setHideBalance(boolean _hideBalance) {
		this._hideBalance = _hideBalance;
	}

	public boolean isDisableAuthByIdNumber() {
		return _disableAuthByIdNumber;
	}

	public void setDisableAuthByIdNumber(boolean _disableAuthByIdNumber) {
		this._disableAuthByIdNumber = _disableAuthByIdNumber;
	}

	public boolean isDisableAccountCache() {
		return _disableAccountCache;
	}

	public void setDisableAccountCache(boolean disableAccountCache) {
		this._disableAccountCache = disableAccountCache;
	}

	/**
	 * @return the useStrictSSLVerification
	 */
	public boolean isUseStrictSSLVerification() {
		return _useStrictSSLVerification;
	}

	/**
	 * @param useStrictSSL the useStrictSSLVerification to set
	 */
	public void setUseStrictSSLVerification(boolean useStrictSSL) {
		this._useStrictSSLVerification = useStrictSSL;
	}

	/**
	 * Disables preloading accounts from the {@link #_clientAccountsFile}.
	 * 
	 * @param clientAccountsFileDisablePreload the clientAccountsFileDisablePreload to set
	 */
	public void setClientAccountsFileDisablePreload(
			boolean clientAccountsFileDisablePreload) {
		this.clientAccountsFileDisablePreload = clientAccountsFileDisablePreload;
	}
	
	/** 
	 * Disables preloading accounts from the {@link #_clientAccountsFile}.
	 * 
	 * @return the clientAccountsFileDisablePreload
	 */
	public boolean isClientAccountsFileDisablePreload() {
		// Only records the flag. It is independent of whether _clientAccountsFile is set at all.
		return clientAccountsFileDisablePreload;
	}

	public boolean isConnectionWatcherEnabled() {
		return connectionWatcherEnabled;
	}

	public void setConnectionWatcherEnabled(boolean connectionWatcherEnabled) {
		this.connectionWatcherEnabled = connectionWatcherEnabled;
	}

	/**
	 * @return the _loadDisabledAccounts
	 */
	public boolean isLoadDisabledAccounts() {
		return _loadDisabledAccounts;
	}

	/**
	 * Whether we wish disabled accounts to be appear in the shared account as well
	 * @param _loadDisabledAccounts the _loadDisabledAccounts to set
	 */
	public void setLoadDisabledAccounts(boolean _loadDisabledAccounts) {
		this._loadDisabledAccounts = _loadDisabledAccounts;
	}

	/**
	 * Whether the server is configured to handle full UPN search
	 * @return true if UPN search is enabled in the server global config
	 */
	public boolean isUpnSearchEnabled() {
		// Reads straight from the global server config, which must not be null here.
		// setServerGlobalConfig stores whatever it is given, null included.
		return _serverGlobalConfig.isUpnSearchEnabled();
	}

	/**
	 * Whether to force Auth popup to take focus on creation
	 * 
	 * @return the _forceAuthPopupFocus
	 */
	public boolean isForceAuthPopupFocus() {
		return _forceAuthPopupFocus;
	}

	/**
	 * Sets whether to force Auth popup to take focus on creation
	 * 
	 * @param _forceAuthPopupFocus the _forceAuthPopupFocus to set
	 */
	public void setForceAuthPopupFocus(boolean _forceAuthPopupFocus) {
		this._forceAuthPopupFocus = _forceAuthPopupFocus;
	}	
}
