/*
 * Holds the state of one login flow on one device. The device id, session id, authentication
 * options and mag-stripe track list are fixed when the session is built. Login state, swiped card,
 * credentials, account choice and confirm actions are mutable volatile fields, so each single read
 * or write is seen across threads, but a run of setters is not atomic. The constructor validates
 * its inputs, stamps the created and last-activity times to the same millisecond and starts in
 * New. reset returns the login fields to their starting values and keeps the identity, remote
 * address, options and both timestamps.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ConvAuthSession {
  private final long _deviceId;

  private final String _sessionId;

  final AuthenticationOptions _authOptions;

  /**
   * Stored as given with no null check or copy; getMagStripeTracks hands back this same reference.
   */
  final List<Integer> _magStripeTracks;

  private volatile String _remoteAddr;

  private final long _createdTime;

  private volatile LoginState _loginState;

  private volatile String _swipedCardNumber;

  private volatile String _userName;

  private volatile String _userPassword;

  private volatile Long _sharedAccountId;

  /**
   * Separate from _sharedAccountId so a caller can tell "explicitly set to null" from "never set",
   * because setSharedAccountId(null) still raises this flag.
   */
  private volatile boolean _isSharedAccountIdSet = false;

  private volatile String _comment;

  private volatile boolean _showOnInvoice = true;

  /**
   * Starts at 0 after construction but becomes -1 after reset, so the two starting points differ.
   */
  private volatile int _autoReleasedJobs;

  private volatile ExtDeviceIntegrationAPI.AccountSelectionOptions _acctSelectionOptions;

  private volatile String _enteredUserId;

  private volatile String _enteredNewPIN;

  private volatile String _enteredCardAssocUsername;

  private volatile ValidateAndContinueAction _confirmYesAction;

  private volatile ValidateAndContinueAction _confirmNoAction;

  /**
   * Moved only by updateLastActivity; ConvAuthSessions compares it with its one-hour cutoff to
   * expire idle sessions.
   */
  private volatile long _lastActivity;

  /**
   * True only once updateLastActivity has run in a later millisecond than construction; an update
   * in the same millisecond leaves this false.
   */
  public boolean hasActivitySinceCreation() {
    return _lastActivity > _createdTime;
  }

  public static enum LoginState {
    New, CardSwiped, CardPINEntry, CardAssocUsername, CardAssocPassword, UserIDEntry, UserPasswordEntry, NewPinEntry, ConfirmPinEntry, SelectAccount, Confirm, Completed, BadCardSwipe;
  }

  public ConvAuthSession(long deviceId,
      String sessionId,
      AuthenticationOptions authOptions,
      List<Integer> magStripeTracks,
      String remoteAddr) {
    // A null session id or options throws NullPointerException, and a device id of 0 or below
    // throws IllegalArgumentException; remoteAddr and magStripeTracks may be null.
    Preconditions.checkNotNull(sessionId);
    Preconditions.checkNotNull(authOptions);
    Preconditions.checkArgument(deviceId > 0, "deviceId must be greater than 0");

    _deviceId = deviceId;
    _sessionId = sessionId;
    _authOptions = authOptions;
    _magStripeTracks = magStripeTracks;
    _remoteAddr = remoteAddr;
    _createdTime = System.currentTimeMillis();
    // Equal to the created time, so hasActivitySinceCreation is false until the first later
    // update.
    _lastActivity = _createdTime;
    _loginState = LoginState.New;
  }
  
  /**
   * Clears every login-flow field, so a new swipe or entry starts from New; device, session,
   * remote address, options and timestamps are kept.
   */
  public void reset() {
    _loginState = LoginState.New;
    _autoReleasedJobs = -1;
    _confirmNoAction = null;
    _confirmYesAction = null;

    _enteredUserId = null;
    _enteredNewPIN = null;
    _enteredCardAssocUsername = null;

    _userName = null;
    _userPassword = null;
    _sharedAccountId = null;
    // Cleared together with the id, so isSharedAccountIdSet reports false again after a reset.
    _isSharedAccountIdSet = false;
    _comment = null;
    _showOnInvoice = true;
    _acctSelectionOptions = null;

    _swipedCardNumber = null;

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

  public void setLoginState(LoginState loginState) {
    // Rejects null with NullPointerException, so getLoginState never returns null.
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

  public ExtDeviceIntegrationAPI.AccountSelectionOptions getAcctSelectionOptions() {
    return _acctSelectionOptions;
  }

  public void setAcctSelectionOptions(ExtDeviceIntegrationAPI.AccountSelectionOptions acctSelectionOptions) {
    this._acctSelectionOptions = acctSelectionOptions;
  }

  public void updateLastActivity() {
    this._lastActivity = System.currentTimeMillis();
  }

  public long getLastActivity() {
    return _lastActivity;
  }

  public String getEnteredUserId() {
    return _enteredUserId;
  }

  public void setEnteredUserId(String fieldUserId) {
    this._enteredUserId = fieldUserId;
  }

  @Override
  public String toString() {
    // Password, PIN, entered user id, comment and confirm actions are never appended; optional
    // fields appear only when non-null.
    ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this).append("deviceId", _deviceId)
        .append("sessionId", _sessionId)
        .append("remoteAddr", _remoteAddr)
        .append("loginState", _loginState);

    if (_swipedCardNumber != null) {
      tsb.append("swipedCardNo", _swipedCardNumber);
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
    // The constructor rejects null options, so this branch always appends them.
    if (_authOptions != null) {
      tsb.append("authOpts", _authOptions);
    }
    tsb.append("magStripeTracks", _magStripeTracks);
    // Wrapped in Date so the epoch milliseconds print as readable times.
    tsb.append("created", new Date(_createdTime));
    tsb.append("lastActivity", new Date(_lastActivity));

    return tsb.toString();
  }

  public Long getSharedAccountId() {
    return _sharedAccountId;
  }

  /**
   * Marks the id as set even when the value is null, which selects the personal account.
   */
  public void setSharedAccountId(Long sharedAccountId) {
    this._sharedAccountId = sharedAccountId;
    this._isSharedAccountIdSet = true;
  }

  /**
   * Stays true until reset clears it.
   */
  public boolean isSharedAccountIdSet() {
    return _isSharedAccountIdSet;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String comment) {
    this._comment = comment;
  }

  public boolean isShowOnInvoice() {
    return _showOnInvoice;
  }

  public void setShowOnInvoice(boolean showOnInvoice) {
    this._showOnInvoice = showOnInvoice;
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

  public String getEnteredCardAssocUsername() {
    return _enteredCardAssocUsername;
  }

  public void setEnteredCardAssocUsername(String enteredCardAssocUsername) {
    this._enteredCardAssocUsername = enteredCardAssocUsername;
  }

}
