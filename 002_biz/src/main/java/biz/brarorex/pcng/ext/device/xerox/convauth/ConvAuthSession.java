package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthenticationOptions;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ConvAuthSession {

	public enum LoginState {
		/**
		 * Intial state of a new ConvAuthSession, log into device here.
		 */
		New,
		/**
		 * A magstripe was read on the device
		 */
		CardSwiped,
		/**
		 * The device is asking for a PIN used with a magstripe
		 */
		CardPINEntry,
		/**
		 * A request to locate a user by a particular card associated property
		 */
		CardAssocUsername,
		/**
		 * A request to enter a user password based on a card associated property
		 */
		CardAssocPassword,
		/**
		 * Waiting on a specific User ID after an event that did not cause one to
		 * be provided, if a UserID is already provided, Completed may be more
		 * appropriate
		 */
		UserIDEntry,
		/**
		 * The device is asking for a password
		 */
		UserPasswordEntry,
		/**
		 * The user is asked to enter a new PIN value
		 */
		NewPinEntry,
		/**
		 * The user is asked to confirm the previously input PIN
		 */
		ConfirmPinEntry,
		/**
		 * The user is asked to select an account to use
		 */
		SelectAccount,
		/**
		 * The user is asked a yes/no style question
		 */
		Confirm,
		/**
		 * The user has now 'logged in'
		 */
		Completed,
		/**
		 * The swiped card was not found
		 */
		BadCardSwipe,
		/**
		 * The user is in the user profile and has now been verified with their
		 * password.
		 */
		Verified;

		/**
		 * Only Completed and Verified count as logged in.
		 */
		public static boolean isInLoggedInState(LoginState loginState) {
			return loginState == LoginState.Completed ||
					loginState == LoginState.Verified;
		}
	}

	/**
	 * Fields are volatile so each write is seen by other threads; a change spanning several fields
	 * is not atomic as a whole.
	 */
	private final long _deviceId;
	private final String _sessionId;
	final AuthenticationOptions _authOptions;
	final List<Integer> _magStripeTracks;
	private volatile String _remoteAddr;
	private final long _createdTime;
	private volatile LoginState _loginState;
	private volatile String _swipedCardNumber;
	private volatile boolean _isCardPinRequired;
	private volatile String _userName;
	private volatile String _userPassword;
	private volatile Long _sharedAccountId;
	private volatile boolean _isSharedAccountIdSet;
	private volatile String _comment;
	private volatile boolean _showOnInvoice = true; // default
	private volatile int _autoReleasedJobs;
	private volatile AccountSelectionOptions _acctSelectionOptions;

	private volatile String _jbaAccountId;

	/**
	 * The UserIDEntry LoginState uses this to stash the entered user ID
	 * Then, it prompts for password
	 */
	private volatile String _enteredUserId;

	/**
	 * Stash the entered new PIN if we're confirming (ie, they have to enter the
	 * confirmed new PIN)
	 */
	private volatile String _enteredNewPIN;

	/**
	 * A user provides one of the CardAutoCreateProps singleton values when a
	 * card is provided.
	 */
	private volatile String _enteredCardAssocUsername;

	/**
	 * Used when confirmation yes/no actions are used. This field is used to
	 * stash an action/target of the previous state (before going into the
	 * Confirm state), and if Yes is chosen, we will go back to that state and
	 * finish off processing
	 */
	private volatile ValidateAndContinueAction _confirmYesAction;

	/** Used when confirmation yes/no actions are used */
	private volatile ValidateAndContinueAction _confirmNoAction;

	private volatile long _lastActivity;

	private volatile boolean deviceUnlocked;

	public ConvAuthSession(long deviceId, String sessionId, AuthenticationOptions authOptions,
			List<Integer> magStripeTracks, String remoteAddr) {
		// sessionId and authOptions must be non-null and deviceId must be positive;
		// magStripeTracks and remoteAddr may be null.
		Preconditions.checkNotNull(sessionId);
		Preconditions.checkNotNull(authOptions);
		Preconditions.checkArgument(deviceId > 0, "deviceId must be greater than 0");
		this._deviceId = deviceId;
		this._sessionId = sessionId;
		_authOptions = authOptions;
		_magStripeTracks = magStripeTracks;
		_remoteAddr = remoteAddr;
		_createdTime = System.currentTimeMillis();
		// Starting last activity at the creation time keeps hasActivitySinceCreation false until
		// updateLastActivity runs.
		_lastActivity = _createdTime;
		_loginState = LoginState.New;
	}

	/**
	 * Compares millisecond times, so an update in the same millisecond as creation still reads as
	 * no activity.
	 */
	public boolean hasActivitySinceCreation() {
		return _lastActivity > _createdTime;
	}

	/**
	 * Returns the session to New for a fresh login while keeping its device, session id, remote
	 * address, options, tracks and timestamps. Fields not listed here, such as the unlocked flag,
	 * keep their values.
	 */
	public void reset() {

		this._loginState = LoginState.New;
		this._autoReleasedJobs = -1;

		this._confirmNoAction = null;
		this._confirmYesAction = null;
		this._enteredUserId = null;
		this._enteredNewPIN = null;
		this._enteredCardAssocUsername = null;
		this._userName = null;
		this._userPassword = null;
		this._sharedAccountId = null;
		this._isSharedAccountIdSet = false;
		this._comment = null;
		this._showOnInvoice = true;
		this._acctSelectionOptions = null;
		this._swipedCardNumber = null;
		this._isCardPinRequired = false;
		// note: _authOptions not cleared
		// note: _remoteAddr not cleared

		this._jbaAccountId = "";

	}

	public LoginState getLoginState() {

		return _loginState;
	}

	public AuthenticationOptions getAuthOptions() {
		return _authOptions;
	}

	public List<Integer> getMagStripeTracks() {
		return _magStripeTracks;
	}

	/**
	 * Null is rejected so getLoginState never returns null.
	 */
	public void setLoginState(LoginState loginState) {
		Preconditions.checkNotNull(loginState);
		this._loginState = loginState;

	}

	public long getDeviceId() {
		return _deviceId;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public long getCreatedTime() {
		return _createdTime;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		this._userName = userName;
	}

	public String getUserPassword() {
		return _userPassword;
	}

	public void setUserPassword(String userPassword) {
		this._userPassword = userPassword;
	}

	public AccountSelectionOptions getAcctSelectionOptions() {
		return _acctSelectionOptions;
	}

	public void setAcctSelectionOptions(AccountSelectionOptions acctSelectionOptions) {
		_acctSelectionOptions = acctSelectionOptions;
	}

	public void updateLastActivity() {
		_lastActivity = System.currentTimeMillis();
	}

	public long getLastActivity() {
		return _lastActivity;
	}

	public String getEnteredUserId() {
		return _enteredUserId;
	}

	public void setEnteredUserId(String enteredUserId) {
		_enteredUserId = enteredUserId;
	}

	/**
	 * The password and entered PINs are left out of this text; the swiped card number and user
	 * name are included when set.
	 */
	@Override
	public String toString() {
		ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
		tsb.append("deviceId", this._deviceId);
		tsb.append("sessionId", this._sessionId);
		tsb.append("remoteAddr", _remoteAddr);
		tsb.append("loginState", _loginState);

		// The PIN flag is printed only together with a card number, and only when true.
		if (_swipedCardNumber != null) {
			tsb.append("swipedCardNo", _swipedCardNumber);
			if (_isCardPinRequired)
				tsb.append("isCardPinRequired", _isCardPinRequired);
		}

		if (_userName != null) {
			tsb.append("username", _userName);
		}

		if (_sharedAccountId != null) {
			tsb.append("sharedAccountId", _sharedAccountId);
		}
		if (_acctSelectionOptions != null) {
			tsb.append("accountSelOpts", _acctSelectionOptions);
		}

		if (_authOptions != null) {
			tsb.append("authOpts", _authOptions);
		}

		tsb.append("magStripeTracks", _magStripeTracks);
		tsb.append("created", new Date(_createdTime));
		tsb.append("lastActivity", new Date(_lastActivity));

		return tsb.toString();
	}

	public Long getSharedAccountId() {
		return _sharedAccountId;
	}

	/**
	 * Marks the account as chosen, unlike initSharedAccountId.
	 */
	public void setSharedAccountId(Long sharedAccountId) {
		this._sharedAccountId = sharedAccountId;
		_isSharedAccountIdSet = true;
	}

	/**
	 * Stores a starting value without touching the flag, so isSharedAccountIdSet keeps its
	 * previous value.
	 */
	public void initSharedAccountId(Long sharedAccountId) {
		this._sharedAccountId = sharedAccountId;
	}

	public boolean isSharedAccountIdSet() {
		return _isSharedAccountIdSet;
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		this._comment = comment;
	}

	public String getJBAAccountId() {
		return _jbaAccountId;
	}

	public void setJBAAccountId(String id) {
		_jbaAccountId = id;
	}

	public boolean isShowOnInvoice() {
		return _showOnInvoice;
	}

	public void setShowOnInvoice(boolean show) {
		_showOnInvoice = show;
	}

	public ValidateAndContinueAction getConfirmYesAction() {
		return _confirmYesAction;
	}

	public void setConfirmYesAction(ValidateAndContinueAction confirmYesAction) {
		this._confirmYesAction = confirmYesAction;
	}

	public ValidateAndContinueAction getConfirmNoAction() {
		return _confirmNoAction;
	}

	public void setConfirmNoAction(ValidateAndContinueAction confirmNoAction) {
		this._confirmNoAction = confirmNoAction;
	}

	public int getAutoReleasedJobs() {
		return _autoReleasedJobs;
	}

	public void setAutoReleasedJobs(int autoReleasedJobs) {
		this._autoReleasedJobs = autoReleasedJobs;
	}

	public String getRemoteAddr() {
		return _remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this._remoteAddr = remoteAddr;
	}

	public String getEnteredNewPIN() {
		return _enteredNewPIN;
	}

	public void setEnteredNewPIN(String fieldNewPIN) {
		this._enteredNewPIN = fieldNewPIN;
	}

	public String getSwipedCardNumber() {
		return _swipedCardNumber;
	}

	public void setSwipedCardNumber(String swipedCardNumber) {
		this._swipedCardNumber = swipedCardNumber;
	}

	public boolean isCardPinRequired() {
		return _isCardPinRequired;
	}

	public void setCardPinRequired(boolean isCardPinRequired) {
		this._isCardPinRequired = isCardPinRequired;
	}

	public String getEnteredCardAssocUsername() {
		return _enteredCardAssocUsername;
	}

	public void setEnteredCardAssocUsername(String enteredCardAssocUsername) {
		this._enteredCardAssocUsername = enteredCardAssocUsername;
	}

	public boolean isDeviceUnlocked() {
		return deviceUnlocked;
	}

	public void setDeviceUnlocked(boolean deviceUnlocked) {
		this.deviceUnlocked = deviceUnlocked;
	}
}
