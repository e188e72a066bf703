/*
 * Serves one Konica Minolta device's panel requests. It authenticates users by card, PIN, ID
 * number, username/password or auto-login, picks the account to charge, and opens a per-user
 * session that holds credit in escrow and records copy, scan and fax jobs against it. Login is a
 * sequence of calls that share the tentative fields: preAuthenticate first, then checkPin,
 * associateCard or setAccount as its result asks, then authenticate, which turns the tentative
 * state into a session and makes it the current panel session. Each session commits its escrow and
 * ends on shared timers, or when its counter ticket is returned. A session can also open a
 * pull-print session that lists, releases and deletes held jobs.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.domain.FaxCostModel;
import biz.brarorex.pcng.domain.ScanCostModel;
import com.papercut.server.lang.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AvailableCreditAndBalance;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CopyDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.EscrowTransactionDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.GeneralAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.HeldPrintJob;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobType;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ReleaseEventStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.UserPasswordAuthResponse;
import biz.brarorex.pcng.ext.device.konicaminolta.KMCardDecoder;
import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.DeviceService;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.PreAuthResult;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.PullPrintSession;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.StatusCallback;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.UserSession;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMDeviceImpl implements DeviceService, OpenAPIConstants, CustomizationConstants
{
	private static final Log logger = LogFactory.getLog(KMDeviceImpl.class);
	
	/**
	 * Passed to every Messages lookup in this file, so all panel texts come from the message set
	 * tied to KMDispatcher.
	 */
	private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;
	/**
	 * Formats the status-line timestamp and the held-job detail time. Locale.ENGLISH keeps this
	 * format independent of the device's configured panel locale.
	 */
	private static final FastDateFormat MEDIUM_DATE_TIME_FORMAT = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM, null, Locale.ENGLISH);
	
	private static final String CONFIG_PREFIX = "ext-device.";
	/**
	 * Every device setting below is read through getDeviceConfig under this prefix. For example,
	 * the multiple-login flag is read as
	 * "ext-device.konica-minolta.restricted.allow-multiple-login".
	 */
	private static final String KM_CONFIG_PREFIX = CONFIG_PREFIX + "konica-minolta.";
	private static final String CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN = KM_CONFIG_PREFIX + "restricted.allow-multiple-login";
	private static final String CONFIG_LOCALE = KM_CONFIG_PREFIX + "locale";
	private static final String CONFIG_CARD_DECODER_HID = KM_CONFIG_PREFIX + "card-decoder-hid";
	private static final String CONFIG_EMAIL_PERSONALIZED_SENDER = KM_CONFIG_PREFIX + "email.personalized-sender";
	private static final String CONFIG_TIMEOUT_ESCROW = KM_CONFIG_PREFIX + "timeout.escrow.mins";
	private static final String CONFIG_TIMEOUT_LATE_JOB = KM_CONFIG_PREFIX + "timeout.late-job.mins";
	private static final String CONFIG_TIMEOUT_SESSION = KM_CONFIG_PREFIX + "timeout.session.mins";
	private static final String CONFIG_COMPATIBILITY_MODE = KM_CONFIG_PREFIX + "compatibility-mode";
	private static final String CONFIG_LOGIN_CONFIRMATION_MESSAGE = KM_CONFIG_PREFIX + "login-confirmation-message";
	private static final String CONFIG_APP_BUTTON_TITLE = KM_CONFIG_PREFIX + "app-button.title";
	
	/**
	 * Minutes before an open escrow is committed. All timeout minutes are turned into milliseconds
	 * as an int product with 60000, so configured values must stay at or below 35791 minutes to
	 * keep the delay positive.
	 */
	private static final int DEFAULT_TIMEOUT_ESCROW_MINS = 60;
	/**
	 * Minutes after the last job report before jobs that arrived after the escrow closed are
	 * committed in their own escrow.
	 */
	private static final int DEFAULT_TIMEOUT_LATE_JOB_MINS = 10;
	private static final int DEFAULT_TIMEOUT_SESSION_MINS = 10080; // 1 week
	
	/**
	 * One static java.util.Timer serves the timeouts of every session on every device. Its single
	 * background thread runs their tasks one at a time.
	 */
	private static final Timer TIMER = new Timer();
	
	private final ExtDeviceIntegrationAPI _extDevIntApi;
	private final long _deviceID;
	private final String _debugName;
	private final short _authAppNo;
	private final boolean _allowHostBasedLogin;
	private final StatusCallback _statusCallback;
	private final SoapOutbound _device;
	/**
	 * Panel screens this device supports. It is checked for selfAssocRequired to decide whether an
	 * unknown card may be associated on the panel.
	 */
	private final Set<PreAuthResult> _authScreens;
	/**
	 * Sessions keyed by ID. Orphan adoption can add extra keys that point to an existing session,
	 * so several keys may map to one object.
	 */
	private final Map<Long,UserSessionImpl> _activeUserSessions = new HashMap<Long, UserSessionImpl>();
	/**
	 * Cleared at the start of each preAuthenticate and when that session ends. While it is null,
	 * the panel falls back to the host-based session if that is allowed.
	 */
	private UserSessionImpl _currentPanelUserSession; // The user logged in at the panel - one user per MFP
	/**
	 * Starts at 1 so no numbered session ever receives ID 0, which getUserSession reserves for the
	 * host-based session.
	 */
	private int _userSessionIdSerial = 1;
	
	/**
	 * Session used for host-based (TWAIN) jobs when nobody is logged in at the panel. It has ID 0
	 * and tracks only scans. Every cost it quotes is "0", it issues no counter ticket, and both
	 * pull-print methods throw.
	 */
	private final UserSession _hostBasedUserSession = new UserSession()
	{
		public String getRealUsername() { return "TWAIN"; } //$NON-NLS-1$
		public String getEmailAddress() { return null; }
		public String getExternalUsername() { return "TWAIN"; } //$NON-NLS-1$
		public long getId() { return 0L; }
		public List<String> getLoginMessage() { return Collections.emptyList(); }
        public String getAccountName() { return ""; } //$NON-NLS-1$
		public void getFunctionLimitation() { }
		public boolean canColorCopy() { return false; }		
		public boolean isTracking(JobType jobType) { return jobType == JobType.SCAN; }
		public String calculateCopyPageCost(PaperSizeEnum[] paperSizes, boolean grayscale, boolean duplex) { 
			return BigDecimal.ZERO.toPlainString();
		}
		public String calculateScanPageCost() { return BigDecimal.ZERO.toPlainString(); }
		public String calculateFaxPageCost() { return BigDecimal.ZERO.toPlainString(); }
		public void addJobDetails(JobDetails jobDetails) { debug("addJobDetails: details=" + jobDetails); } //$NON-NLS-1$
		public void addCopyJobDetails(List<CopyDetails> details, int total, int grayscale) 
		{ 
			debug("addCopyJobDetails: details=" + details + ", total=" + total + ", grayscale=" + grayscale); //$NON-NLS-1$
		} 
		public String getCounterTicket() { return null; }
		public void returnCounterTicket() { }
		public PullPrintSession startPullPrintSession() throws ServiceException 
		{ 
			throw new ServiceException("no pull print session on TWAIN user");  //$NON-NLS-1$
		}
		public PullPrintSession getPullPrintSession(String sessionID) throws ServiceException
		{
			throw new ServiceException("no pull print session on TWAIN user"); //$NON-NLS-1$
		}
	};
	
	/**
	 * Login state carried between preAuthenticate, checkPin, associateCard, setAccount and
	 * authenticate. preAuthenticate clears the username, card, ID and account fields at its start,
	 * so a new attempt never inherits a previous user's card, ID or account.
	 */
	private String _tentativeUsername; // Username that we're in the process of logging in
	private String _tentativeCardNumber;
	private String _tentativeIDNumber;
	private SharedAccount _tentativeAccount;
	/**
	 * Card number delivered by networkCardRead. preAuthenticate prefers it over the reader's card
	 * number and clears it, so it serves one attempt only.
	 */
	private String _networkCardNumber;
	
	KMDeviceImpl(ExtDeviceIntegrationAPI extDevIntApi, long deviceID, String debugName, StatusCallback statusCallback, short authAppNo, Set<PreAuthResult> authScreens, boolean allowHostBasedLogin, SoapOutbound soapOutbound) 
	{
		_extDevIntApi = extDevIntApi;
		_deviceID = deviceID;
		_debugName = debugName;
		_authAppNo = authAppNo;
		_authScreens = authScreens;
		_allowHostBasedLogin = allowHostBasedLogin;
		_statusCallback = statusCallback;
		_device = soapOutbound;
	}
	
	/**
	 * Reports the time of this inbound call plus the panel user's name. The device is flagged as
	 * in use exactly when a panel session exists.
	 */
	synchronized void updateStatus() 
	{
		Date now = new Date();
		_statusCallback.updateExternalStatus(
			Messages.getString(MESSAGES_CLASS, "last-inbound") + " " + MEDIUM_DATE_TIME_FORMAT.format(now) +  //$NON-NLS-1$
			", " + //$NON-NLS-1$
			(_currentPanelUserSession == null ? Messages.getString(MESSAGES_CLASS, "no-panel-user") :  //$NON-NLS-1$
				" " +Messages.getString(MESSAGES_CLASS, "panel-user") + ": " + _currentPanelUserSession.getRealUsername())  //$NON-NLS-1$
			,
			_currentPanelUserSession != null);
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	// DeviceService implementation
	// ---------------------------------------------------------------------------------------------------------------------------------------
	
	public synchronized void confirmConnect() 
	{
		debug("confirmConnect"); //$NON-NLS-1$
	}
	
	/**
	 * Count shown for the account list: the matching shared accounts (all of them when the filter
	 * is blank), plus one for the personal entry when the user may charge personally. For example,
	 * 4 shared accounts plus the personal option give 5. A user must have been set by
	 * preAuthenticate or checkPin, otherwise the call throws.
	 */
	public synchronized int getAccountCount(String filter) throws ServiceException 
	{
		debug("getAccountCount"); //$NON-NLS-1$
		
		if (StringUtils.isBlank(_tentativeUsername))
			throw new ServiceException("uh oh"); //$NON-NLS-1$

		
		return (StringUtils.isNotBlank(filter) ? 
					_extDevIntApi.searchUserSharedAccountsByName(_tentativeUsername, false, filter, false, 0, 0).size() :
					_extDevIntApi.getUserSharedAccounts(_tentativeUsername, false, 0, 0).size()
				) + 
				(_extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).isChargePersonal() ? 1 : 0);
	}
	
	/**
	 * Pages the account list with the personal entry fixed at position 0, shifting the
	 * shared-account window by one. With a personal account, offset 0 and count 10 yield the
	 * personal entry plus shared accounts from 0 with count 9. Offset 10 and count 10 ask for
	 * shared accounts from 9 with count 10, because position 10 of the combined list is shared
	 * index 9.
	 */
	public synchronized List<Pair<String, String>> getAccountNames(String filter, int offset, int count) throws ServiceException 
	{
		debug("getAccounts: searchText= " + filter + ",start=" + offset + ",length=" + count); //$NON-NLS-1$
		if (StringUtils.isBlank(_tentativeUsername))
			throw new ServiceException("uh oh"); //$NON-NLS-1$
		
		Locale locale = getDeviceConfigLocale();

		boolean personalAccount = _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).isChargePersonal();
		
		List<Pair<String, String>> names = new LinkedList<Pair<String,String>>();
		
		if (personalAccount && offset == 0)
			names.add(Pair.from(Messages.getString(MESSAGES_CLASS, locale, "my-personal-account"), (String)null)); //$NON-NLS-1$
		
		int adjOffset = offset - (personalAccount && offset > 0 ? 1 : 0);
		int adjCount = count - (personalAccount && offset == 0 ? 1 : 0);
		
		List<SharedAccount> accounts = StringUtils.isNotBlank(filter) ?
				_extDevIntApi.searchUserSharedAccountsByName(_tentativeUsername, false, filter, false, adjOffset, adjCount) :
				_extDevIntApi.getUserSharedAccounts(_tentativeUsername, false, adjOffset, adjCount);
		
		for (SharedAccount account : accounts)
			names.add(Pair.from(account.getParentAccountName(), StringUtils.trimToNull(account.getSubAccountName())));
		
		return names;
	}
	
	/**
	 * Passes straight through to the integration API. Unlike the account methods, it needs no
	 * tentative user.
	 */
	public int getUserCount() 
	{
		debug("getUserCount"); //$NON-NLS-1$
		return _extDevIntApi.getUserCount();
	}
	
	public List<String> getUserNames(int offset, int count) 
	{
		debug("getAccounts: start=" + offset + ",length=" + count); //$NON-NLS-1$
		return _extDevIntApi.getUserNames(offset, count);
	}
	
	/**
	 * Stores the card read on a network reader, then asks the device to start authentication for
	 * this integration's app number. The device's following preAuthenticate call picks the card
	 * up.
	 */
	public void networkCardRead(String cardNumber) throws ServiceException 
	{
		try
		{
			_networkCardNumber = cardNumber;
			_device.notifyAuthenticate(_authAppNo);
		}
		catch (SetupException ex)
		{
			throw new ServiceException("networkCardRead failed", ex); //$NON-NLS-1$
		}
	}
	
	/**
	 * Runs the first login step and records in the tentative fields who is logging in. Inputs are
	 * tried in a fixed order: a card (network card before reader card), then auto-login, then
	 * username and password, then ID number. It returns ok, pinRequired, selfAssocRequired or
	 * accountRequired. Refusals throw ServiceException, most of them carrying a localized panel
	 * message as the second argument.
	 */
	public synchronized PreAuthResult preAuthenticate(String username, String password, String idNumber, String readerDeviceBasedCardNumber) throws ServiceException 
	{
		debug("preAuthenticate: username=" + username + ",password=<not logged>,idNumber=" + idNumber + ",readerCardNumber=" + readerDeviceBasedCardNumber); //$NON-NLS-1$
		
		// A network card swiped before this call wins over a card number that arrives with the
		// call.
		String cardNumber = Optional.fromNullable(_networkCardNumber).or(Optional.fromNullable(readerDeviceBasedCardNumber)).orNull();
		_networkCardNumber = null;
		
		Locale locale = getDeviceConfigLocale();
		PreAuthResult result;
		
		_tentativeUsername = null;
		_tentativeCardNumber = null;
		_tentativeIDNumber = null;
		_tentativeAccount = null;
		
		// A new attempt drops the panel user. The old session stays in the active map with its
		// escrow and timers running.
		if (_currentPanelUserSession != null)
		{
			debug("authentication invalidates current panel user session"); //$NON-NLS-1$
			_currentPanelUserSession = null;
		}
	
		// The integration and device switches are checked before any credential is looked at.
		if (!_extDevIntApi.isDeviceIntegrationEnabled())
			throw new ServiceException("-- device integration disabled", Messages.getString(MESSAGES_CLASS, locale, "device-integration-disabled")); //$NON-NLS-1$
		
		if (!_extDevIntApi.isDeviceEnabled(_deviceID))
			throw new ServiceException("-- device disabled", Messages.getString(MESSAGES_CLASS, locale, "device-disabled")); //$NON-NLS-1$
		
		if (cardNumber != null)
		{
			if (!_extDevIntApi.getAuthenticationOptions(_deviceID).isAllowLoginByCard())
				throw new ServiceException("card auth: not enabled", Messages.getString(MESSAGES_CLASS, locale, "card-auth-disabled")); //$NON-NLS-1$
			
			// The first attempt passes an empty PIN, so a PIN-protected card comes back as
			// PIN_REQUIRED rather than as a failure.
			CardIDAuthResponse response = _extDevIntApi.authenticateUserWithCard(_deviceID, cardNumber, ""); //$NON-NLS-1$
			
			// The status is either a GeneralAuthStatus, which is a final outcome, or a
			// CardIDAuthStatus, which asks for another step. Any other type counts as an invalid
			// status.
			if (response.getStatus() instanceof GeneralAuthStatus)
			{
				switch ((GeneralAuthStatus)response.getStatus())
				{
					case SUCCESS:
						_tentativeUsername = response.getUserName();
						result = PreAuthResult.ok;
						break;
					case FAILED: 
						throw new ServiceException("card auth: failed", Messages.getString(MESSAGES_CLASS, locale, "card-failed"));						 //$NON-NLS-1$
					case USER_DISABLED:
						throw new ServiceException("card auth: user disabled, username=" + response.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled")); //$NON-NLS-1$
					case ACCESS_DENIED:
						throw new ServiceException("card auth: access denied, username=" + response.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied")); //$NON-NLS-1$
					default: 
						throw new ServiceException("card auth: invalid status"); //$NON-NLS-1$
				}
			}
			else if (response.getStatus() instanceof CardIDAuthStatus)
			{
				switch ((CardIDAuthStatus)response.getStatus())
				{
					case PIN_REQUIRED: 
						// The card is kept so checkPin can retry it with the PIN.
						_tentativeCardNumber = cardNumber;
						result = PreAuthResult.pinRequired;
						break;
					case NEW_PIN_REQUIRED:
						throw new ServiceException("card auth: new pin required: username=" + response.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "new-pin-required")); //$NON-NLS-1$
					case UNKNOWN_CARD_INVALID_TYPE:
						throw new ServiceException("card auth: invalid card type", Messages.getString(MESSAGES_CLASS, locale, "invalid-card-type")); //$NON-NLS-1$
					case UNKNOWN_CARD_REQUEST_ASSOCIATION:
						
						// Association needs either the panel's self-association screen or
						// username/password login. With credentials supplied in the same call, the
						// card is associated at once. Otherwise the self-association screen is
						// requested, with the card kept for associateCard.
						if (!_authScreens.contains(PreAuthResult.selfAssocRequired) && !_extDevIntApi.getAuthenticationOptions(_deviceID).isAllowLoginByUsernamePassword())
							throw new ServiceException("card association: no username/password",  Messages.getString(MESSAGES_CLASS, locale, "card-association-not-supported")); //$NON-NLS-1$
						
						if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password))
						{
							result = associateCard(username, password, cardNumber);
						}
						else
						{
							if (_authScreens.contains(PreAuthResult.selfAssocRequired))
							{
								_tentativeCardNumber = cardNumber;
								result = PreAuthResult.selfAssocRequired;
							}
							else
							{
								throw new ServiceException("card auth: card request association", Messages.getString(MESSAGES_CLASS, locale, "card-request-association")); //$NON-NLS-1$
							}
						}
						break;
					default:
						throw new ServiceException("card auth: invalid status"); //$NON-NLS-1$
				}
			}
			else 
			{
				throw new ServiceException("card auth: invalid status"); //$NON-NLS-1$
			}
		}
		else
		{
			// Auto-login ignores any entered username, password or ID and logs in the configured
			// user, provided getUserId finds that user (result not negative).
			if (_extDevIntApi.getAuthenticationOptions(_deviceID).isEnableAutoLogin())
			{
				_tentativeUsername = _extDevIntApi.getAuthenticationOptions(_deviceID).getAutoLoginUserName();
				if (_extDevIntApi.getUserId(_tentativeUsername) < 0) 
					throw new ServiceException("auto-login: user does not exist: " + _tentativeUsername); //$NON-NLS-1$
				result = PreAuthResult.ok;
			}
			else if (StringUtils.isNotBlank(username))
			{
				if (StringUtils.isEmpty(password))
					throw new ServiceException("user/pw auth: no password entered", Messages.getString(MESSAGES_CLASS, locale, "password-required")); //$NON-NLS-1$

				UserPasswordAuthResponse response = _extDevIntApi.authenticateUserWithPassword(_deviceID, username, password);
				
				// Password authentication is expected to report only a GeneralAuthStatus, so the
				// cast assumes that type.
				switch ((GeneralAuthStatus)response.getStatus())
				{
					case SUCCESS:
						// The real user name from the response is kept rather than the typed one,
						// which may differ.
						_tentativeUsername = response.getRealUserName();
						result = PreAuthResult.ok;
						break;
					case FAILED: 
						throw new ServiceException("user/pw auth: failed (error: " + response.getError() + ")", Messages.getString(MESSAGES_CLASS, locale, "password-auth-failed"));						 //$NON-NLS-1$
					case USER_DISABLED:
						throw new ServiceException("user/pw auth: user disabled: real username=" + response.getRealUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled")); //$NON-NLS-1$
					case ACCESS_DENIED:
						throw new ServiceException("user/pw auth: access denied: real username=" + response.getRealUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied")); //$NON-NLS-1$
					default: 
						throw new ServiceException("user/pw auth: invalid status"); //$NON-NLS-1$
				}
			}
			else
			{
				if (StringUtils.isNotBlank(idNumber))
				{
					CardIDAuthResponse response = _extDevIntApi.authenticateUserWithID(_deviceID, idNumber, ""); //$NON-NLS-1$
					
					if (response.getStatus() instanceof GeneralAuthStatus)
					{
						switch ((GeneralAuthStatus)response.getStatus())
						{
							case SUCCESS:
								_tentativeUsername = response.getUserName();
								result = PreAuthResult.ok;
								break;
							case FAILED: 
								throw new ServiceException("id auth: failed", Messages.getString(MESSAGES_CLASS, locale, "id-auth-failed"));						 //$NON-NLS-1$
							case USER_DISABLED:
								throw new ServiceException("id auth: user disabled: username=" + response.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled")); //$NON-NLS-1$
							case ACCESS_DENIED:
								throw new ServiceException("id auth: access denied, username=" + response.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied")); //$NON-NLS-1$
							default: 
								throw new ServiceException("id auth: invalid status"); //$NON-NLS-1$
						}
					}
					else if (response.getStatus() instanceof CardIDAuthStatus)
					{
						switch ((CardIDAuthStatus)response.getStatus())
						{
							case PIN_REQUIRED: 
								_tentativeIDNumber = idNumber;
								result = PreAuthResult.pinRequired;
								break;
							case NEW_PIN_REQUIRED:
								throw new ServiceException("id auth: new pin required: username=" + response.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "new-pin-required")); //$NON-NLS-1$
							default:
								throw new ServiceException("id auth: invalid status"); //$NON-NLS-1$
						}
					}
					else
					{
						throw new ServiceException("id auth: invalid status"); //$NON-NLS-1$
					}
				}
				else
				{
					// With nothing entered, the message reminds the user to swipe a card when card
					// login is enabled, and otherwise reports an empty login.
					throw new ServiceException("authentication failed/no data", Messages.getString(MESSAGES_CLASS, locale, _extDevIntApi.getAuthenticationOptions(_deviceID).isAllowLoginByCard() ? "swipe-card-reminder" : "empty-login")); //$NON-NLS-1$
				}
			}
		}

		// Only a completed login is upgraded. If the user must charge a shared account, either
		// from a list or by code, accountRequired sends the panel to account selection next.
		// pinRequired and selfAssocRequired pass through unchanged.
		if (result == PreAuthResult.ok)
		{
			result = _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).isChargeSharedAccountFromList() || _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).isChargeSharedAccountWithCode() ? PreAuthResult.accountRequired : PreAuthResult.ok;
		}
		
		debug("--> preAuthResult=" + result); //$NON-NLS-1$
		return result;
	}
	
	/**
	 * Links a card to the user named by the given credentials. The card comes from the argument,
	 * or else from the one preAuthenticate kept; the precondition demands an argument when none
	 * was kept. After a successful link with the self-association screen available, login
	 * continues through preAuthenticate with that card. Otherwise, success is reported as a
	 * ServiceException carrying the success message, which ends this attempt.
	 */
	public PreAuthResult associateCard(String username, String password, String cardNumber) throws ServiceException 
	{
		debug("associateCard: card=" + cardNumber); //$NON-NLS-1$
		
		if (_tentativeCardNumber == null) Preconditions.checkArgument(cardNumber != null, "Card number must be provided for self association"); //$NON-NLS-1$

		Locale locale = getDeviceConfigLocale();

        // Guava's firstNonNull throws when both values are null. The precondition above rules that
        // case out.
        String cardNo = Objects.firstNonNull(
                                        cardNumber,
                                        _tentativeCardNumber
                        );

		switch (_extDevIntApi.associateCardNoWithUserWithUsernamePassword(_deviceID, username, password, cardNo))
		{
			case SUCCESS:
				if (_authScreens.contains(PreAuthResult.selfAssocRequired))
				{
					// Re-running preAuthenticate resets the tentative state and now authenticates
					// the card. It returns ok, pinRequired or accountRequired, like a normal card
					// login.
					return preAuthenticate(null, null, null, cardNo);
				}
				else
				{
					throw new ServiceException("card associated", Messages.getString(MESSAGES_CLASS, locale, "card-association-success")); //$NON-NLS-1$
				}
			case FAILED:
				throw new ServiceException("card association failed", Messages.getString(MESSAGES_CLASS, locale, "password-auth-failed"));						 //$NON-NLS-1$
			default:
				throw new ServiceException("card assocation: invalid status"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Second step after pinRequired. It resubmits the kept card number, or else the kept ID
	 * number, together with the PIN. Success sets the tentative user and applies the same
	 * account-selection check as preAuthenticate; any other status throws.
	 */
	public synchronized PreAuthResult checkPin(String pinNumber) throws ServiceException 
	{
		debug("checkPin: pin=" + pinNumber); //$NON-NLS-1$
		
		Locale locale = getDeviceConfigLocale();
		
		if (StringUtils.isBlank(pinNumber))
			throw new ServiceException("user/pw auth: no pin entered", Messages.getString(MESSAGES_CLASS, locale, "pin-required")); //$NON-NLS-1$
	
		AuthResponse response;
		if (StringUtils.isNotBlank(_tentativeCardNumber))
		{
			response = _extDevIntApi.authenticateUserWithCard(_deviceID, _tentativeCardNumber, pinNumber);
		}
		else if (StringUtils.isNotBlank(_tentativeIDNumber))
		{
			response = _extDevIntApi.authenticateUserWithID(_deviceID, _tentativeIDNumber, pinNumber);
		}
		else
			throw new ServiceException("pin auth: invalid state"); //$NON-NLS-1$
		
		if (response.getStatus() instanceof GeneralAuthStatus)
		{
			switch ((GeneralAuthStatus)response.getStatus())
			{
				case SUCCESS:
					_tentativeUsername = response.getUserName();
					return _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).isChargeSharedAccountFromList() || _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).isChargeSharedAccountWithCode() ? PreAuthResult.accountRequired : PreAuthResult.ok;
				
				case FAILED: 
					throw new ServiceException("pin auth: failed", Messages.getString(MESSAGES_CLASS, locale, "id-pin-auth-failed"));						 //$NON-NLS-1$
				case USER_DISABLED:
					throw new ServiceException("pin auth: user disabled: username=" + response.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled")); //$NON-NLS-1$
				case ACCESS_DENIED:
					throw new ServiceException("pin auth: access denied, username=" + response.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied")); //$NON-NLS-1$
				default: 
					throw new ServiceException("pin auth: invalid status"); //$NON-NLS-1$
			}
		}
		else
		{
			throw new ServiceException("pin auth: invalid status"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Chooses the charge account for the tentative user from exactly one of a name or a code. A
	 * name equal to the localized personal label, or "0", picks the personal account, stored as
	 * null. Other names must match one of the user's shared accounts, and a code is resolved by
	 * its full code. The chosen account must be enabled, and it is kept for authenticate.
	 */
	public synchronized PreAuthResult setAccount(String accountName, String accountCode) throws ServiceException 
	{
		debug("setAccount: accountName=" + accountName + ", accountCode=" + accountCode); //$NON-NLS-1$
		
		Locale locale = getDeviceConfigLocale();
		
		AccountSelectionOptions accountOpts = _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername);
		
		SharedAccount chargeAccount;
		
		if (StringUtils.isNotBlank(accountName) && StringUtils.isNotBlank(accountCode))
		{
			// We should only get an account name or an account code, not both.
			throw new ServiceException("account name and code provided", Messages.getString(MESSAGES_CLASS, locale, "one-account-only")); //$NON-NLS-1$
		}
		else if (StringUtils.isNotBlank(accountName) && StringUtils.isBlank(accountCode))
		{
			if (!Messages.getString(MESSAGES_CLASS, locale, "my-personal-account").equals(accountName) && !"0".equals(accountName)) //$NON-NLS-1$
			{
				if (accountOpts.isChargeSharedAccountFromList())
				{
					SharedAccount targetAccount = null;
					// A "Parent\Sub" name splits at the first backslash. "Dept\Sales" matches the
					// account with parent "Dept" and sub-account "Sales", while "A\B\C" looks for
					// parent "A" and sub-account "B\C".
					if (accountName.contains("\\")) //$NON-NLS-1$
					{
						String parent = accountName.substring(0, accountName.indexOf('\\'));
						String sub = accountName.substring(accountName.indexOf('\\') + 1);
						
						// Offset and count of -1 fetch the whole list. The name must match
						// exactly, so a typed name that is not in the user's list is refused.
						List<SharedAccount> userAccounts = _extDevIntApi.getUserSharedAccounts(_tentativeUsername, false, -1, -1);
						for (SharedAccount userAccount : userAccounts)
							if (userAccount.getParentAccountName().equals(parent) && userAccount.getSubAccountName().equals(sub))
							{
								targetAccount = userAccount;
								break;
							}
					}
					else
					{
						// Without a backslash, only an exact parent-name match is accepted, and
						// the first such match wins.
						List<SharedAccount> userAccounts = _extDevIntApi.searchUserSharedAccountsByName(_tentativeUsername, true, accountName, true, -1, -1);
						for (SharedAccount userAccount : userAccounts)
							if (userAccount.getParentAccountName().equals(accountName))
							{
								targetAccount = userAccount;
								break;
							}
					}
					
					if (targetAccount == null)
						throw new ServiceException("invalid account: " + accountName, Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", new String[]{accountName})); //$NON-NLS-1$
					
					chargeAccount = targetAccount;
				}
				else
				{
					throw new ServiceException("account name entered/not enabled for user", Messages.getString(MESSAGES_CLASS, locale, "account-access-denied")); //$NON-NLS-1$
				}
			}
			else // Personal account
			{	
				if (accountOpts.isChargePersonal())
				{
					chargeAccount = null;
				}
				else
				{
					throw new ServiceException("no personal account", Messages.getString(MESSAGES_CLASS, locale, "no-personal-account")); //$NON-NLS-1$
				}
			}
		}else if (StringUtils.isBlank(accountName) && StringUtils.isNotBlank(accountCode))
		{
			if (accountOpts.isChargeSharedAccountWithCode())
			{
				chargeAccount = _extDevIntApi.getSharedAccountByFullCode(_tentativeUsername, accountCode);
				
				if (chargeAccount == null)
					throw new ServiceException("invalid account code: " + accountCode, Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", new String[]{accountCode})); //$NON-NLS-1$
			}
			else
			{
				throw new ServiceException("account code entered/not enabled for user", Messages.getString(MESSAGES_CLASS, locale, "account-access-denied")); //$NON-NLS-1$
			}
		}
		else
		{
			throw new ServiceException("no account provided", Messages.getString(MESSAGES_CLASS, locale, "no-shared-account")); //$NON-NLS-1$
		}
		
		debug("--> charge account: " + (chargeAccount == null ? "personal account" :  chargeAccount.getAccountId() + "/" + chargeAccount.getAccountFullName())   ); //$NON-NLS-1$
		
		if (chargeAccount != null && !chargeAccount.isEnabled())
			throw new ServiceException("charge account disabled: " + chargeAccount.getAccountFullName(), Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", new String[]{chargeAccount.getAccountFullName()})); //$NON-NLS-1$
		
		// A null value here means the personal account.
		_tentativeAccount = chargeAccount;
		return PreAuthResult.ok;
	}
	
	/**
	 * Final login step: turns the tentative user and account into the current panel session. In
	 * compatibility mode, an existing session with the same external name is reused and its timers
	 * restarted. Otherwise a new session gets a unique external name, an escrow transaction and
	 * its own timers. The tentative user must already have been set by preAuthenticate, and by
	 * checkPin or setAccount where asked.
	 */
	public synchronized void authenticate() throws ServiceException 
	{
		debug("authenticate"); //$NON-NLS-1$
		Locale locale = getDeviceConfigLocale();
		
		UserSessionImpl userSession = null;
		
		String externalUsername;
		
		if (getDeviceConfigBoolean(CONFIG_COMPATIBILITY_MODE))
		{
			externalUsername = _tentativeUsername;
			
			for (UserSessionImpl thisUserSession : _activeUserSessions.values())
			{
				if (thisUserSession.getExternalUsername().equals(externalUsername))
				{
					userSession = thisUserSession;
					userSession.relogin();
					break;
				}
			}
		}
		else
		{
			int serial = 0;
			boolean ok = false;
			do
			{
				serial++;
				// Appends a serial until the name is free. With "alice" and "alice (2)" active,
				// the loop tries "alice", then "alice (2)", then settles on "alice (3)".
				externalUsername = _tentativeUsername + (serial == 1 ? "" : " (" + serial + ")"); //$NON-NLS-1$
				
				ok = true;
				
				for (UserSessionImpl thisUserSession : _activeUserSessions.values())
				{
					if (thisUserSession.getExternalUsername().equals(externalUsername)) 
					{
						ok = false;
						break;
					}
				}
			}
			while (!ok);
		}
		
		debug("--> external username=" + externalUsername); //$NON-NLS-1$
		// userSession is still null when compatibility mode found no match, so that mode also
		// creates a session, named with the plain user name.
		if (userSession == null)
		{
			Preconditions.checkState(_tentativeUsername != null, _debugName + ": Unable to perform authentication without pre-authenticating the user first"); //$NON-NLS-1$

			SharedAccount autoChargeAccount = _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).getAutoChargeToSharedAccount();
			// A configured auto-charge account overrides whatever setAccount chose.
			SharedAccount sharedAccount = autoChargeAccount == null ? _tentativeAccount : autoChargeAccount;
			// The email address is left empty unless the personalized-sender setting starts with
			// Y.
			String emailAddress = getDeviceConfigBoolean(CONFIG_EMAIL_PERSONALIZED_SENDER) ? _extDevIntApi.getBasicUserDetails(_tentativeUsername).getEmailAddress() : ""; //$NON-NLS-1$
			boolean canColor = _extDevIntApi.allowColorCopying(_deviceID, _tentativeUsername);
			// The escrow is opened before the multiple-login check, so the refusal path below must
			// cancel it before throwing.
			EscrowTransactionDetails escrowTxn = _extDevIntApi.beginEscrowTransaction(_deviceID, _tentativeUsername, sharedAccount != null ? sharedAccount.getAccountId() : null);
		
			debug("available credit: " + escrowTxn.getEscrowAmount()); //$NON-NLS-1$
	
			// Check for multiple login
			if (escrowTxn.getEscrowAmount() >= 0 && _extDevIntApi.getDeviceConfig(_deviceID, CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN).equalsIgnoreCase("N")) //$NON-NLS-1$
			{
				for (UserSessionImpl oldUserSession : _activeUserSessions.values())
				{
					debug("active session: " + oldUserSession); //$NON-NLS-1$
					
					// Two sessions conflict when both charge personal accounts of the same real
					// user, or when both charge the same shared account by ID. A personal session
					// and a shared session never conflict. For example, bob charging account 42
					// blocks any other login on account 42 while bob's escrow is open.
					boolean multipleLoginDetected = oldUserSession._sharedAccount == null && sharedAccount == null ? 
							oldUserSession.getRealUsername().equals(_tentativeUsername) : 
							(oldUserSession._sharedAccount == null || sharedAccount == null ? false :
								oldUserSession._sharedAccount.getAccountId() == sharedAccount.getAccountId()
							);
					
					// A conflicting session whose escrow has already been completed does not block
					// the new login.
					if (multipleLoginDetected && oldUserSession.isUnderEscrow())
					{
						_extDevIntApi.cancelEscrowTransaction(escrowTxn.getEscrowTransactionId());
						throw new ServiceException("multiple login disabled", Messages.getString(MESSAGES_CLASS, locale, "multiple-login-denied"));  //$NON-NLS-1$
					}
				}
			}
			
			// Post-increment hands out IDs 1, 2, 3 and so on. The constructor schedules the escrow
			// and session timers straight away.
			userSession = new UserSessionImpl(_userSessionIdSerial++, escrowTxn, _tentativeUsername, externalUsername, emailAddress, canColor, sharedAccount);
			debug("new session: " + userSession); //$NON-NLS-1$
			
			_activeUserSessions.put(userSession.getId(), userSession);
			debug("-- " + _activeUserSessions.size() + " user sessions active"); //$NON-NLS-1$
		}
		
		_currentPanelUserSession = userSession;
		debug("-- current panel user" + (_currentPanelUserSession == null ? "none" : _currentPanelUserSession.getRealUsername())); //$NON-NLS-1$
	}
	
	/**
	 * Turns raw reader bytes into a card number string. For SAXA and OMNIKEY readers the product
	 * and card type are checked first, and the OMNIKEY bytes go to a KMCardDecoder chosen by a
	 * device setting. Bytes from any other reader are treated generically: printable ASCII is used
	 * as text, and any other data as hex.
	 */
	public synchronized String decodeCard(String manufacturer, String product, int cardType, byte[] data) throws ServiceException 
	{
		
		if (logger.isDebugEnabled()) {
			String message = "Card authentication details: " +  //$NON-NLS-1$
					" Manufacturer: " + manufacturer + //$NON-NLS-1$
					" Product: " + product + //$NON-NLS-1$
					" Card Type: " + cardType + //$NON-NLS-1$
					" (" + KMCardType.valueOf(cardType) + ')' + //$NON-NLS-1$
					" Data Raw (Hex): " + new String(Hex.encodeHex(data)); //$NON-NLS-1$
			debug(message);
		}
		
		String cardNumber = null;
		
		if (manufacturer.equals("SAXA,Inc.")) { //$NON-NLS-1$
			
			if (!product.equals("HR330CS")) { //$NON-NLS-1$
				throw new ServiceException("card authentication: invalid product: " + product); //$NON-NLS-1$
			}
			else if (cardType != 1) {
				throw new ServiceException("card authentication: invalid card type: " + cardType); //$NON-NLS-1$
			}
			else if (data == null || data.length < 16) 
			{
				throw new ServiceException("card authentication: invalid card bytes: " + Arrays.toString(data)); //$NON-NLS-1$
			}
			
			// Card number is the first four bytes as an unsigned little-endian value
			long cardNo = (
							((data[3] & 0xff) << 24)
							| ((data[2] & 0xff) << 16)
							| ((data[1] & 0xff) << 8)
							| ((data[0] & 0xff) << 0)
				 	) & 0xffffffffL;
			// For example, bytes 0x39 0x30 0x00 0x00 give 0x3039, which is 12345. The 0xffffffffL
			// mask stops a top byte of 0x80 or more from going negative, so 0x00 0x00 0x00 0x80
			// gives 2147483648.
			cardNumber = Long.toString(cardNo);
		}
		else if (manufacturer.equals("OMNIKEY")) { //$NON-NLS-1$
		
			if (!product.startsWith("CardMan")) { //$NON-NLS-1$
				throw new ServiceException("card authentication: invalid product: " + product); //$NON-NLS-1$
			}
			else if (cardType != 8) {
				throw new ServiceException("card authentication: invalid card type: " + cardType); //$NON-NLS-1$
			}
			else if (data == null || data.length < 16) 
			{
				throw new ServiceException("card authentication: invalid card bytes: " + Arrays.toString(data)); //$NON-NLS-1$
			}
			
			String cardDecoderTypeKey = _extDevIntApi.getDeviceConfig(_deviceID, CONFIG_CARD_DECODER_HID);
			KMCardDecoder d = new KMCardDecoder(cardDecoderTypeKey);
	
			cardNumber = d.decode(data);
		}
		else
		{
		    // Trailing 0xFF bytes are dropped before the text check. For example, '1' '2' '3' '4'
		    // 0xFF 0xFF gives n=4 and the number "1234".
		    int n = data.length;
		    while (n > 0 && data[n-1] == (byte)0xff) n--;

		    boolean asci = true;
		    // Java bytes are signed, so values from 0x80 upward read as negative and fail the test
		    // against 32. Data that fails is hex-encoded in full, including any trailing 0xFF
		    // bytes.
		    for (int i = 0; i < n; i++) if (data[i] < 32 || data[i] > 127) { asci = false; break; }
		    
		    cardNumber = asci ? new String(data).substring(0, n) : new String(Hex.encodeHex(data));
			
			String message = "Card authentication: " +  //$NON-NLS-1$
					"Generic card reader: " +  //$NON-NLS-1$
					" Manufacturer: '" + manufacturer + "'" + //$NON-NLS-1$ //$NON-NLS-2$
					" Product: '" + product + "'" + //$NON-NLS-1$ //$NON-NLS-2$
					" Card Type: '" + cardType + "'" + //$NON-NLS-1$ //$NON-NLS-2$
					" Card number: '" + cardNumber + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			
			debug(message);
		}
		
		return cardNumber;
	}	
	
	/**
	 * When the device refers to a session ID this object does not know, the ID is mapped onto the
	 * current panel session, but only until that session has issued its counter ticket. The ID
	 * serial is not advanced. endSession later removes every key that points to the session.
	 */
	public synchronized void tentativeOrphanAdoption(long userSessionId) 
	{
		UserSession userSession = _activeUserSessions.get(userSessionId);
		
		if (userSession == null && _currentPanelUserSession != null && !_currentPanelUserSession.gotCounterTicket())
		{
			// The ID does not correspond to any known session: tentatively adopt this orphan into 
			// the current panel user session (without incrementing the userSessionIdSerial). 
			logger.warn("session " + _currentPanelUserSession + " adopts orphan ID=" + userSessionId); //$NON-NLS-1$ //$NON-NLS-2$
			_activeUserSessions.put(userSessionId, _currentPanelUserSession);
		}
	}
	
	/**
	 * Returns the panel session, or else the host-based (TWAIN) session when host-based login is
	 * allowed.
	 */
	public synchronized UserSession getCurrentPanelOrHostBasedUserSession() throws ServiceException 
	{
		if (_currentPanelUserSession != null)
		{
			return _currentPanelUserSession;
		}
		else
		{
			if (_allowHostBasedLogin)
			{
				return _hostBasedUserSession;
			}
			else
			{
				throw new ServiceException("no current or host based user session"); //$NON-NLS-1$
			}
		}
	}
	
	public synchronized UserSession getCurrentPanelUserSession() throws ServiceException 
	{
		if (_currentPanelUserSession == null)
			throw new ServiceException("no current user session"); //$NON-NLS-1$
		
		return _currentPanelUserSession;
	}
	
	/**
	 * Holds one user's escrow from login until completeEscrow (escrow timeout or end of session).
	 * Jobs reported after the escrow closes are "late" and go into a separate escrow after the
	 * late-job timeout. endSession takes the device lock only after releasing this session's lock.
	 */
	class UserSessionImpl implements UserSession 
	{
		private final long _id;
		private final String _realUsername;
		private final String _externalUsername;
		private final String _emailAddress;
		private final boolean _canColorCopy;
		/**
		 * Null means the personal account. This value picks the account for escrows, costs and
		 * multiple-login checks.
		 */
		private final SharedAccount _sharedAccount;
		/**
		 * The open escrow. It is null once completed, which isUnderEscrow reports and which routes
		 * later jobs to the late-job path.
		 */
		private EscrowTransactionDetails _escrowTxn;
		private SafeTimerTask _escrowTimeout;
		/**
		 * Job details collected since the last commit; null when nothing is pending.
		 */
		private Vector<JobDetails> _jobDetails;
		private SafeTimerTask _lateJobTimeout;
		/**
		 * Set by the first getCounterTicket. After that, orphan adoption no longer maps unknown
		 * IDs to this session.
		 */
		private boolean _gotCounterTicket;
		private PullPrintSessionImpl _currentPullPrintSession;
		
		/**
		 * These tasks run on the shared Timer thread. An exception escaping a TimerTask would stop
		 * that java.util.Timer for every device, so run catches and logs everything.
		 */
		abstract class SafeTimerTask extends TimerTask 
		{ 
			abstract void safeRun();
			public final void run() 
			{
				try
				{
					safeRun();
				}
				catch (Throwable ex)
				{
					logger.error(ex, ex);
				}
			}
		}
		
		private SafeTimerTask _sessionTimeout;
		
		/**
		 * The fields are set before the timers are scheduled because the timer tasks read them.
		 * The escrow timer completes the escrow after the configured escrow minutes, and the
		 * session timer ends the session after the session minutes. Both are restarted by
		 * resetTimers on relogin and on every job report.
		 */
		private UserSessionImpl(long id, EscrowTransactionDetails escrowTxn, String realUsername, String externalUsername, String emailAddress, boolean canColorCopy, SharedAccount sharedAccount) {
			_id = id;
			_realUsername = realUsername;
			_externalUsername = externalUsername;
			_emailAddress = emailAddress;
			_canColorCopy = canColorCopy;
			_sharedAccount = sharedAccount;
			_escrowTxn = escrowTxn;
			
			// Commit escrow transaction if not completed in time specified by CONFIG_TIMEOUT_ESCROW
			_escrowTimeout = new SafeTimerTask() {
				public void safeRun() {
					completeEscrow();
				}	
			};
			TIMER.schedule(_escrowTimeout,
						   getDeviceConfigInt(CONFIG_TIMEOUT_ESCROW, DEFAULT_TIMEOUT_ESCROW_MINS) * 60 * 1000);
			
			// End session if not completed in time specified by CONFIG_TIMEOUT_SESSION
			_sessionTimeout = new SafeTimerTask() {
				public void safeRun() {
					endSession();
				}	
			};
			TIMER.schedule(_sessionTimeout,
						   getDeviceConfigInt(CONFIG_TIMEOUT_SESSION, DEFAULT_TIMEOUT_SESSION_MINS) * 60 * 1000);
		}
		
		private synchronized boolean gotCounterTicket()
		{
			return _gotCounterTicket;
		}
		
		/**
		 * Called when compatibility mode reuses this session; it restarts the timeouts the same
		 * way a job report does.
		 */
		private synchronized void relogin() {
			debug("relogin"); //$NON-NLS-1$
			resetTimers();
		}

		/**
		 * Commits the escrow with every collected job, or with an empty list when there are none.
		 * It then clears both, so a second call does nothing.
		 */
		private synchronized void completeEscrow() {
			if (_escrowTxn != null)
			{
				_extDevIntApi.completeEscrowTransaction(_escrowTxn.getEscrowTransactionId(), -1, "", true, _jobDetails == null ? new Vector<JobDetails>() : _jobDetails); //$NON-NLS-1$
				_escrowTxn = null;
				_jobDetails = null;
			}
		}
		
		/**
		 * Called after each job report and on relogin. If the escrow is already closed, the job
		 * just reported is late, so the late-job commit is rescheduled and pushed back each time
		 * another job arrives. The escrow and session timeouts both restart from now. The escrow
		 * task keeps being scheduled after commit, where completeEscrow finds no escrow and does
		 * nothing.
		 */
		private synchronized void resetTimers() 
		{
			if (_escrowTxn == null)
			{
				if (_lateJobTimeout != null)
					_lateJobTimeout.cancel();
				
				// Commit "late" job details 
				_lateJobTimeout = new SafeTimerTask() {
					public void safeRun() {
						commitLateJobs();
					}	
				};
				TIMER.schedule(_lateJobTimeout, getDeviceConfigInt(CONFIG_TIMEOUT_LATE_JOB, DEFAULT_TIMEOUT_LATE_JOB_MINS) * 60 * 1000);
			}
			
			if (_escrowTimeout != null)
			{
				// A cancelled TimerTask cannot be scheduled again, so each restart creates a new
				// task.
				_escrowTimeout.cancel();
				_escrowTimeout = new SafeTimerTask() {
					public void safeRun() {
						completeEscrow();
					}	
				};
				TIMER.schedule(_escrowTimeout, getDeviceConfigInt(CONFIG_TIMEOUT_ESCROW, DEFAULT_TIMEOUT_ESCROW_MINS) * 60 * 1000);
			}
			
			if (_sessionTimeout != null)
			{
				_sessionTimeout.cancel();
				_sessionTimeout = new SafeTimerTask() {
					public void safeRun() {
						endSession();
					}	
				};
				logger.debug("scheduling session timeout: " + getDeviceConfigInt(CONFIG_TIMEOUT_SESSION, DEFAULT_TIMEOUT_SESSION_MINS) * 60 * 1000); //$NON-NLS-1$
				TIMER.schedule(_sessionTimeout, getDeviceConfigInt(CONFIG_TIMEOUT_SESSION, DEFAULT_TIMEOUT_SESSION_MINS) * 60 * 1000);
			}
		}
		
		/**
		 * Commits jobs that arrived after the escrow closed: it opens a fresh escrow for the same
		 * user and account and completes it at once with those jobs. It is reached after closure
		 * because the late timer is scheduled only when the escrow is null, and endSession
		 * completes the escrow first.
		 */
		private synchronized void commitLateJobs() 
		{
			if (_jobDetails != null) // Job details not yet committed?
			{
				if (_escrowTxn == null)
				{
					EscrowTransactionDetails lateEscrow = _extDevIntApi.beginEscrowTransaction(
						_deviceID,
						_realUsername,
						_sharedAccount != null ? _sharedAccount.getAccountId() : null);
					
					_extDevIntApi.completeEscrowTransaction(lateEscrow.getEscrowTransactionId(), -1, "", true, _jobDetails); //$NON-NLS-1$
				}
				
				_jobDetails = null;
			}
		}
		
		/**
		 * Commits the escrow and any late jobs and stops the session timer while holding this
		 * session's lock. It then takes the device lock to drop the session from the active map,
		 * and clears the panel user if it is this session.
		 */
		private void endSession() {
			synchronized (this)
			{
				completeEscrow();
				commitLateJobs();
				
				if (_sessionTimeout != null)
				{
					try
					{
						_sessionTimeout.cancel();
					}
					catch (IllegalStateException ex)
					{
						logger.debug(ex);
					}
					_sessionTimeout = null;
				}
			}
			
			synchronized (KMDeviceImpl.this) 
			{
				UserSession oldSession = _activeUserSessions.get(_id);
				
				debug("removing session: " + oldSession); //$NON-NLS-1$
				// removeAll drops every map entry whose value is this session, including IDs added
				// by orphan adoption; removing only _id would leave those behind.
				_activeUserSessions.values().removeAll(Arrays.asList(oldSession));
				debug("-- " + _activeUserSessions.size() + " user sessions active"); //$NON-NLS-1$
				
				if (_currentPanelUserSession == this)
				{
					_currentPanelUserSession = null;
				}
				
				debug("-- current panel user: " + (_currentPanelUserSession == null ? "none" : _currentPanelUserSession.getRealUsername())); //$NON-NLS-1$
			}
		}
		
		public String getRealUsername() {
			return _realUsername;
		}
		
		public String getEmailAddress() {
			return _emailAddress;
		}
		
		public String getExternalUsername() {
			return _externalUsername;
		}
		
		public long getId() {
			return _id;
		}
		
		public boolean isUnderEscrow() {
			return _escrowTxn != null;			
		}
		
		/**
		 * Builds the lines for the panel's login screen on each call. Credit is re-read now and
		 * shown only when it is not negative. With the release function, the held-job count is
		 * added and, if there are jobs, instructions naming the app button (configured title or
		 * default label). A blank line, the general instructions and the configured confirmation
		 * message follow; the last may be an empty line.
		 */
		public List<String> getLoginMessage() {
			
			Locale locale = getDeviceConfigLocale();
		
			double creditAmount = _extDevIntApi.getAvailableCredit(
					_deviceID,
					_realUsername,
					_sharedAccount != null ? _sharedAccount.getAccountId() : null);  // In principle, this might have changed since the credit escrowed (or not). 
			
			List<String> ret = new LinkedList<String>();
			
			if (creditAmount >= 0) 
				ret.add(Messages.getString(MESSAGES_CLASS, locale, "your-credit") + ": " + _extDevIntApi.formatBalance(creditAmount)); //$NON-NLS-1$
			
			if (_extDevIntApi.getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.RELEASE)) {
				
				int jobCount = _extDevIntApi.getHeldPrintJobs(_deviceID, _realUsername, -1, -1).size();
				
				ret.add(Messages.getString(MESSAGES_CLASS, locale, "jobs-pending-release", new String[]{String.valueOf(jobCount)} )); //$NON-NLS-1$

				if (jobCount > 0)
				{
					ret.add(Messages.getString(MESSAGES_CLASS, locale, "release-instructions", new String[]{ 
							getDeviceConfigString(
									CONFIG_APP_BUTTON_TITLE, 
									Messages.getString(MESSAGES_CLASS, locale, "release-button-label"))})); //$NON-NLS-1$
				}
			}
			
			ret.add(""); //$NON-NLS-1$
			ret.add(Messages.getString(MESSAGES_CLASS, locale, "general-operating-instructions")); //$NON-NLS-1$
			
			ret.add(getDeviceConfigString(CONFIG_LOGIN_CONFIRMATION_MESSAGE, "")); //$NON-NLS-1$
			
			return ret;
		}
		
        public String getAccountName() {
            return _sharedAccount == null ? "" : _sharedAccount.getAccountFullName(); //$NON-NLS-1$
        }
        
		/**
		 * Every job report restarts the timers, so ongoing activity keeps the escrow and the
		 * session alive. Jobs reported after the escrow closed wait for the late-job commit.
		 */
		synchronized public void addJobDetails(JobDetails jobDetails) {
			debug("addJobDetails: details=" + jobDetails); //$NON-NLS-1$
			
			if (_jobDetails == null)
				_jobDetails = new Vector<JobDetails>();
			
			_jobDetails.add(jobDetails);
			resetTimers();
		}
		
		/**
		 * Sorts the charge-list entries into duplex, simplex grayscale and simplex color pages and
		 * checks them against the device counters. If the duplex pages implied by the counters
		 * match the charge list, each 0-page duplex entry is rewritten from the counters and its
		 * paired duplicate is dropped. Otherwise every entry is recorded as reported. Each
		 * recorded entry goes through addJobDetails, which also restarts the timers.
		 */
		synchronized public void addCopyJobDetails(List<CopyDetails> details, int total, int grayscale) 
		{
			debug("addCopyJobDetails: details=" + details + ", total=" + total + ", grayscale=" + grayscale); //$NON-NLS-1$
			
			// Consider a duplex A4 *color* copy job: 
			// the detail list may look like: {{total=0, color, duplex, A4}, {total=1, grayscale, duplex, A4}}
			// and the total counter indicates 1 grayscale page. 
			// If it is a single page and we just add all the details, then we'll get 1 grayscale page and ILLEGAL 1 color page?!
			// So adjust the details. 
			
			int chargeListDuplex = 0;
			int chargeListSimplexGrayscale = 0;
			int chargeListSimplexColor = 0;
			
			for (CopyDetails d : details) {
				if (d.isDuplex())
					chargeListDuplex = chargeListDuplex + d.getPages();
				else if (d.isGrayScale())
					chargeListSimplexGrayscale = chargeListSimplexGrayscale + d.getPages();
				else 
					chargeListSimplexColor = chargeListSimplexColor + d.getPages();
			}
			
			int chargeListTotal = chargeListDuplex + chargeListSimplexGrayscale + chargeListSimplexColor;
			
			debug("charge list: duplex pages=" + chargeListDuplex +  //$NON-NLS-1$
						", simplex pages grayscale=" + chargeListSimplexGrayscale +  //$NON-NLS-1$
						", simplex pages color=" + chargeListSimplexColor + //$NON-NLS-1$
						", total=" + chargeListTotal); //$NON-NLS-1$
			
			int counterTotal = total;
			int counterGrayscale = grayscale;
			// Color pages are whatever the total counter holds beyond grayscale; for example,
			// total 5 and grayscale 3 give 2 color.
			int counterColor = counterTotal - counterGrayscale;
			
			debug("counter: total=" + counterTotal + ", grayscale=" + counterGrayscale + ", color=" + counterColor); //$NON-NLS-1$
			
			// Counter pages not explained by simplex entries must be duplex. With counters of 4
			// grayscale and 2 color, and simplex entries of 1 grayscale and 0 color, the duplex
			// pages are 3 grayscale and 2 color.
			int derivedDuplexGrayscale = counterGrayscale - chargeListSimplexGrayscale;
			int derivedDuplexColor = counterColor - chargeListSimplexColor;
			
			// The share of derived duplex pages that are color: 2/(3+2)=0.4 in that example. It is
			// used only when a target entry's page count differs from the duplex total.
			float derivedDuplexColorRatio = ((float)derivedDuplexColor) / ((float)(derivedDuplexGrayscale + derivedDuplexColor));
			
			debug("derived duplex: grayscale=" + derivedDuplexGrayscale + ", color=" + derivedDuplexColor + ", ratio=" + derivedDuplexColorRatio); //$NON-NLS-1$
			
			// Worked example: entries {A4 duplex color, 0 pages} and {A4 duplex grayscale, 2
			// pages}, with total 2 and grayscale 0. The list has 2 duplex pages, and the counters
			// give 0 grayscale plus 2 color, which also makes 2, so the check passes. The color
			// callout finds the 2-page grayscale target, whose pages equal the duplex total, so 0
			// grayscale and 2 color pages are recorded. The 2-page grayscale entry is then skipped
			// as that callout's duplicate.
			if (derivedDuplexGrayscale + derivedDuplexColor == chargeListDuplex) {
				
				// Derived duplex info consistent with charge list
				// Scan + fix charge list 0-page "callouts"
			
				for (CopyDetails callOut : details) 
				{
					if (callOut.isDuplex() && callOut.getPages() == 0)
					{
						debug("found 0 page duplex charge: paper size=" + callOut.getPaperSize() + ", grayscale=" + callOut.isGrayScale()); //$NON-NLS-1$
						
						boolean adjustmentMade = false;
						
						boolean madeExactMatch = false;
						
						// 2nd list scan
						for (CopyDetails target : details) 
						{
							// A target is a duplex entry with pages, of the same paper size and
							// the opposite color mode.
							if (target.isDuplex() && target.getPages() > 0 && callOut.getPaperSize().equals(target.getPaperSize()) && callOut.isGrayScale() != target.isGrayScale())
							{
								if (target.getPages() == chargeListDuplex)
								{
									// When several targets equal the duplex total, only the first
									// records the counter-derived pages, so they are not counted
									// twice.
									if (!madeExactMatch)
									{
										debug("-- exact match, adjusting"); //$NON-NLS-1$
										
										addJobDetails(new CopyDetails(callOut.getPaperSize(), true, true, derivedDuplexGrayscale));
										addJobDetails(new CopyDetails(callOut.getPaperSize(), false, true, derivedDuplexColor));
										
										madeExactMatch = true;
									}
									else
									{
										debug("-- 2nd exact match, ignoring"); //$NON-NLS-1$
									}
								}
								else
								{
									// Splits by the counter ratio: a 3-page target with ratio 0.4
									// gives round(1.2)=1 color page and 2 grayscale pages.
									int adjustedColorPages = Math.round(target.getPages() * derivedDuplexColorRatio);
									
									debug("-- match found, adjusting by ratio: grayscale=" + (target.getPages() - adjustedColorPages) + ", color=" + adjustedColorPages); //$NON-NLS-1$
									
									addJobDetails(new CopyDetails(callOut.getPaperSize(), true, true, target.getPages() - adjustedColorPages));
									addJobDetails(new CopyDetails(callOut.getPaperSize(), false, true, adjustedColorPages));
								}
		
								adjustmentMade = true;
							}
						}
						
						if (!adjustmentMade)
							debug("-- no adjustments!!"); //$NON-NLS-1$
					}
					else if (callOut.isDuplex() && callOut.getPages() > 0) 
					{
						// Remove duplicate (with 0 page callout) 
						boolean foundZeroCallOut = false;
						
						for (CopyDetails c : details)
							if (c.isDuplex() && c.getPages() == 0 && callOut.getPaperSize().equals(c.getPaperSize()) && callOut.isGrayScale() != c.isGrayScale())
							{
								foundZeroCallOut = true;
								break;
							}
						
						// A duplex entry with pages and a matching 0-page partner was already
						// handled through that partner, so recording it again would count it
						// twice.
						if (!foundZeroCallOut)
							addJobDetails(callOut);
					}
					else 
					{
						addJobDetails(callOut);
					}
				}
			}
			else
			{
				// When counters and charge list disagree, the list is recorded as reported rather
				// than adjusted.
				warn("duplex consistency check failed"); //$NON-NLS-1$
				
				for (CopyDetails callOut : details)
					addJobDetails(callOut);
			}
		}

		public void getFunctionLimitation() {
			debug("getFunctionLimitation"); //$NON-NLS-1$
		}
		
		public boolean canColorCopy() {
			debug("canColorCopy"); //$NON-NLS-1$
			return _canColorCopy;
		}
		
		/**
		 * Copy, scan and fax are tracked only when the device has the matching function enabled;
		 * any other job type is never tracked.
		 */
		public boolean isTracking(JobType jobType) {
			switch (jobType) {
				case COPY: return _extDevIntApi.getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.COPIER);
				case SCAN: return _extDevIntApi.getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.SCANNER);
				case FAX: return _extDevIntApi.getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.FAX);
				default: return false;
			}
		}
		
		/**
		 * Quotes the highest per-page copy cost over the given paper sizes for this user and
		 * charge account, rounded half-up to the currency's cost decimals. With 2 decimals, A4 at
		 * 0.10 and A3 at 0.20 give "0.20"; an empty array gives "0.00".
		 */
		public String calculateCopyPageCost(PaperSizeEnum[] paperSizes, boolean grayscale, boolean duplex) {
			
			int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
			
			double maxCost = 0.0;
			for (int i = 0; i < paperSizes.length; i++) {
				Long charged = _sharedAccount == null ? null : _sharedAccount.getAccountId();

				double cost = _extDevIntApi.calculatePageCost(
							_deviceID, 
							_realUsername,
							charged,
							paperSizes[i],
							grayscale,
							(duplex));
				
				maxCost = Math.max(maxCost, cost);
			}
			
			// new BigDecimal(double) keeps the double's exact binary value, so setScale does the
			// only rounding.
			return new BigDecimal(maxCost).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		}
		
		/**
		 * Quotes the larger of the standard and volume per-page scan costs, so neither rate is
		 * higher than the quoted figure.
		 */
		public String calculateScanPageCost() 
		{
			int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
			Long charged = _sharedAccount == null ? null : _sharedAccount.getAccountId();
			ScanCostModel m = (ScanCostModel)_extDevIntApi.getJobCostModel(_deviceID, _realUsername, charged, JobType.SCAN);
			double maxCost = Math.max(m.getCostPerPage(), m.getVolumeCostPerPage());
			
			return new BigDecimal(maxCost).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		}
		
		/**
		 * Same rule as for scans. The cast expects the FAX cost model to be a FaxCostModel.
		 */
		public String calculateFaxPageCost()
		{
			int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
			Long charged = _sharedAccount == null ? null : _sharedAccount.getAccountId();
			FaxCostModel carrierCostModel = (FaxCostModel)_extDevIntApi.getJobCostModel(_deviceID, _realUsername, charged, JobType.FAX);
			double maxCost = Math.max(carrierCostModel.getCostPerPage(), carrierCostModel.getVolumeCostPerPage());
			
			return new BigDecimal(maxCost).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		}
		
		/**
		 * Gives the device its spending limit, once per session. The first call marks the ticket
		 * as taken. A negative escrow amount returns null; otherwise the amount is rounded half-up
		 * to the cost decimals, and a result of zero becomes "0.000001". For example, 5.5 with 2
		 * decimals gives "5.50", and 0.004 rounds to 0.00 and is sent as "0.000001". Later calls
		 * return "0", or null in compatibility mode.
		 */
		synchronized public String getCounterTicket() 
		{
			debug("getCounterTicket"); //$NON-NLS-1$
			
			String ret;
			
			if (_gotCounterTicket)
			{
				logger.debug("--> already got counter ticket"); //$NON-NLS-1$
				if (getDeviceConfigBoolean(CONFIG_COMPATIBILITY_MODE))
				{
					logger.debug("--> compatibility mode override"); //$NON-NLS-1$
					ret = null;
				}
				else
				{
					ret = "0"; //$NON-NLS-1$
				}
			}
			else
			{ 
				_gotCounterTicket = true;
				
				if (_escrowTxn.getEscrowAmount() < 0)
				{
					ret = null;
				}
				else
				{
					int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
					BigDecimal total = new BigDecimal(_escrowTxn.getEscrowAmount());
					total = total.setScale(decimals, RoundingMode.HALF_UP); 
					
					ret = total.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE.scaleByPowerOfTen(-6).toPlainString() : total.toPlainString();
				}
			}
			
			logger.debug("--> limit=" + ret); //$NON-NLS-1$
			return ret;
		}
		
		/**
		 * Returning the ticket ends the whole session: the escrow is committed and the session
		 * leaves the device's active map.
		 */
		public void returnCounterTicket() 
		{
			debug("returnCounterTicket"); //$NON-NLS-1$
			endSession();
		}
		
		private void debug(String message) {
			KMDeviceImpl.this.debug("(user/" + _realUsername + "/" + _id + "): " + message); //$NON-NLS-1$
		}
		
		private void warn(String message) {
			KMDeviceImpl.this.warn("(user/" + _realUsername + "/" + _id + "): " + message); //$NON-NLS-1$
		}
		
		public String toString() {
			return "UserSessionImpl:realUsername=" + _realUsername + ",externalUsername=" + _externalUsername + ",emailAddress=" + _emailAddress + ",canColorCopy=" + _canColorCopy + ",sharedAccount=" + _sharedAccount + ",id=" + _id; //$NON-NLS-1$
		}
		
		/**
		 * A new pull-print session replaces any previous one, whose ID then no longer resolves in
		 * getPullPrintSession.
		 */
		public synchronized PullPrintSession startPullPrintSession() 
		{
			_currentPullPrintSession = null;
			_currentPullPrintSession = new PullPrintSessionImpl();
			return _currentPullPrintSession;
		}

		/**
		 * Callers must present the ID of the current pull-print session; a stale or unknown ID
		 * throws.
		 */
		public synchronized PullPrintSessionImpl getPullPrintSession(String id) throws ServiceException
		{
			if (_currentPullPrintSession == null || ! _currentPullPrintSession.getSessionID().equals(id))
				throw new ServiceException("no current pull print session with ID=" + id); //$NON-NLS-1$
			
			return _currentPullPrintSession;
		}
		
		/**
		 * Maps small job numbers shown on the panel to held-job event IDs. The list stays empty
		 * until updateJobList runs, and numbers are valid only against the latest list.
		 */
		class PullPrintSessionImpl implements PullPrintSession 
		{
			private final String _sessionID;
			
			/**
			 * Both collections are replaced together with unmodifiable copies, never changed in
			 * place, so readers always see one whole list.
			 */
			private List<Integer> _externalIdList = Collections.emptyList();
			private Map<Integer, String> _mapExternalToInternalId = Collections.emptyMap();
			/**
			 * Never reset, so numbers keep rising across refreshes. A first list of three jobs
			 * gets 0, 1 and 2; the next refresh with two jobs gets 3 and 4, and 0 to 2 then fail
			 * in getInternalId.
			 */
			private int externalJobIdSerial = 0;
			
			/**
			 * The ID is 16 decimal digits, drawn one by one from SecureRandom.
			 */
			private PullPrintSessionImpl() {
				Random r = new SecureRandom();
				String id = "";
				while (id.length() < 16) id += String.valueOf(r.nextInt(10));
				_sessionID = id;
			}
			
			public String getSessionID() {
				return _sessionID;
			}
			
			/**
			 * Locks the owning session, because startPullPrintSession and getPullPrintSession
			 * guard _currentPullPrintSession with that same lock.
			 */
			public void disconnect() {
				synchronized (UserSessionImpl.this) {
					_currentPullPrintSession = null;
				}
			}
			
			public void setPrintLimitation(short bwPrint, short colorPrint) {
				debug("setPrintLimitation: bwPrint=" + bwPrint + ",colorPrint=" + colorPrint); //$NON-NLS-1$
			}
			
			public void getApplicationConfiguration() {
				debug("getApplicationConfiguration"); //$NON-NLS-1$
			}
			
			/**
			 * Rebuilds the numbering from the held jobs currently listed for this user on this
			 * device.
			 */
			synchronized public void updateJobList() {
				debug("updateJobList"); //$NON-NLS-1$
				
				// Regenerate maps
				List<Integer> tempExternalIdList = new LinkedList<Integer>();
				Map<Integer, String> tempMapExternalToInternalId = new HashMap<Integer, String>();
				
				List<HeldPrintJob> list = _extDevIntApi.getHeldPrintJobs(_deviceID, _realUsername, -1, -1);
				
				for (HeldPrintJob job : list) {
					int externalJobId = externalJobIdSerial++;
					tempExternalIdList.add(externalJobId);
					tempMapExternalToInternalId.put(externalJobId, job.getJobEventId());
				}
				
				_externalIdList = Collections.unmodifiableList(tempExternalIdList);
				_mapExternalToInternalId = Collections.unmodifiableMap(tempMapExternalToInternalId);
			}
			
			synchronized public int getJobCount() {
				debug("getJobCount ->" + _externalIdList.size()); //$NON-NLS-1$
				return _externalIdList.size();
			}

			synchronized public List<Integer> getJobIDs(int offset, int count) {
				debug("getJobIDs: offset=" + offset + ", count=" + count); //$NON-NLS-1$
				return ListUtils.applyOffsetAndLimit(_externalIdList, offset, count);
			}
			
			/**
			 * Builds a one-line summary: cost and the document name cut to 35 characters, with the
			 * printing user first when "system.is-release-any" is Y. A job gone from the held list
			 * shows the expired marker. An unlisted number throws in getInternalId before any
			 * lookup.
			 */
			public String getJobDisplaySummary(int id) throws ServiceException {

				Locale locale = getDeviceConfigLocale();
	
				HeldPrintJob job = _extDevIntApi.getHeldPrintJob(_deviceID, _realUsername, getInternalId(id));

				boolean isReleaseAny = "Y".equalsIgnoreCase(_extDevIntApi.getDeviceConfig(_deviceID, "system.is-release-any"));//$NON-NLS-1$ //$NON-NLS-2$
				
				return job == null ? "[" + Messages.getString(MESSAGES_CLASS, locale, "job-expired") + "]" : //$NON-NLS-1$
							 (isReleaseAny ? job.getPrintedByUser() + " " : "") + //$NON-NLS-1$ //$NON-NLS-2$
							 job.getFormattedJobCost() + " " + //$NON-NLS-1$
							 job.getDocumentName().substring(0, Math.min(35, job.getDocumentName().length()));
			} 
			
			/**
			 * Builds seven label: value lines for the detail screen; here the document name is cut
			 * to 100 characters instead of 35.
			 */
			public List<String> getJobDisplayDetails(int id) throws ServiceException {
				debug("getJobDisplayDetails: id=" + id + "/" + getInternalId(id)); //$NON-NLS-1$

				Locale locale = getDeviceConfigLocale();
				
				HeldPrintJob job = _extDevIntApi.getHeldPrintJob(_deviceID, _realUsername, getInternalId(id));

				List<String> ret;
				
				if (job == null) {
					ret = Arrays.asList("[" + Messages.getString(MESSAGES_CLASS, locale, "job-expired") + "]"); //$NON-NLS-1$
				}
				else 
				{
					String time = MEDIUM_DATE_TIME_FORMAT.format(job.getTime());
					String docName = job.getDocumentName().substring(0, Math.min(100, job.getDocumentName().length()));
					String grayscale = Messages.getString(MESSAGES_CLASS, locale, job.isGrayscale() ? "grayscale-yes" : "grayscale-no");  //$NON-NLS-1$
					
					ret = Arrays.asList(
							Messages.getString(MESSAGES_CLASS, locale, "time") + ": " + time, //$NON-NLS-1$
							Messages.getString(MESSAGES_CLASS, locale, "user") + ": " + job.getPrintedByUser(), //$NON-NLS-1$
							Messages.getString(MESSAGES_CLASS, locale, "document") + ": " + docName, //$NON-NLS-1$
							Messages.getString(MESSAGES_CLASS, locale, "pages") + ": " + job.getTotalPages(), //$NON-NLS-1$
							Messages.getString(MESSAGES_CLASS, locale, "cost") + ": " + job.getFormattedJobCost(), //$NON-NLS-1$
							Messages.getString(MESSAGES_CLASS, locale, "grayscale") + ": " + grayscale, //$NON-NLS-1$
							Messages.getString(MESSAGES_CLASS, locale, "paper-size") + ": " + job.getPaperSizeName()  //$NON-NLS-1$
							);
				}
				return ret;
			}
			
			/**
			 * Releases the jobs as one batch. The debug loop already resolves each number, so an
			 * unlisted number throws before anything is released. The release status becomes the
			 * last line under a job-status heading, and a status without its own text is shown by
			 * its enum name.
			 */
			public List<String> printJobs(List<Integer> ids) throws ServiceException {
				
				Locale locale = getDeviceConfigLocale();
				
				String debugMessage = "printJobs: "; //$NON-NLS-1$
				for (Integer id : ids)
					debugMessage += id + "/" + getInternalId(id) + " ";  //$NON-NLS-2$
				debug(debugMessage);

				List<String> screenMessage = new LinkedList<String>();
				
				screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "job-status") + ":"); //$NON-NLS-1$
				screenMessage.add(""); //$NON-NLS-1$
				
				List<String> eventIdsToRelease = new ArrayList<String>();
				
				for (Integer id : ids) eventIdsToRelease.add(getInternalId(id));
				
				Pair<ReleaseEventStatus, Integer> releaseStatus = _extDevIntApi.releaseHeldPrintEvents(_deviceID, _realUsername, eventIdsToRelease);

				switch (releaseStatus.get0()) 
				{	
				case Success:
					screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "queueing2")); //$NON-NLS-1$
					break;
					
				case NotEnoughCredit:
					screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "release-insufficient-balance2")); //$NON-NLS-1$
					break;

				case NoPotentialRedirectQueues:
					screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "no-redirect-queues")); //$NON-NLS-1$
					break;

				default:
					screenMessage.add("Unable to release print jobs. Error: " + releaseStatus.get0().name()); //$NON-NLS-1$
					break;
				}
				return screenMessage;
			}
			
			/**
			 * Uses the numbers from the last updateJobList, so jobs held since then are not
			 * included.
			 */
			synchronized public List<String> printAllJobs() throws ServiceException {
				debug("printAllJobs"); //$NON-NLS-1$
				return printJobs(_externalIdList);
			}
			
			/**
			 * Cancels each job, then refreshes the list, which renumbers the remaining jobs and
			 * makes earlier numbers invalid. An unlisted number throws in the debug loop before
			 * any job is cancelled.
			 */
			public void deleteJobs(List<Integer> ids) throws ServiceException {
				
				String debugMessage = "deleteJobs: "; //$NON-NLS-1$
				for (Integer id : ids)
					debugMessage += id + "/" + getInternalId(id) + " ";  //$NON-NLS-2$
				debug(debugMessage);

				for (Integer id : ids)
					_extDevIntApi.cancelHeldPrintEvent(getInternalId(id));
				
				updateJobList();
			}
			
			synchronized public void deleteAllJobs() throws ServiceException {
				debug("deleteAllJobs"); //$NON-NLS-1$
				deleteJobs(_externalIdList);
			}
			
			synchronized private String getInternalId(int externalId) throws ServiceException {
				String internalId = _mapExternalToInternalId.get(externalId);
				if (internalId == null)
					throw new ServiceException("job id not listed: " + externalId); //$NON-NLS-1$
				return internalId;
			}
			
			private void debug(String message) {
				UserSessionImpl.this.debug("(pullprint/" + _sessionID + "): " + message); //$NON-NLS-1$
			}
			
			public String getJobDetailsTitle()
			{
				return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-details-title");  //$NON-NLS-1$
			}
			
			/**
			 * With a restricted balance, the title shows the external user name and the formatted
			 * balance; otherwise a plain title is used.
			 */
			public String getJobListTitle() 
			{
				AvailableCreditAndBalance credit = getUserBalance();
				
				if (credit.isRestricted())
				{
					return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-list-title-detailed", new String[]{_externalUsername, _extDevIntApi.formatBalance(credit.getBalance())});  //$NON-NLS-1$
				}
				else
				{
					return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-list-title"); //$NON-NLS-1$
				}
			}
			
			public String getJobDetailsLink()
			{
				return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-details-link");  //$NON-NLS-1$
			}
			
			/**
			 * Passes no shared account, unlike the cost methods, which pass the session's account.
			 */
			AvailableCreditAndBalance getUserBalance()
			{
				return _extDevIntApi.getAvailableCreditAndBalance(_deviceID, _realUsername, null);
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------
	// Non-SOAP service methods
	// ---------------------------------------------------------------------------------------------------------------------------------------

	synchronized UserSession getUserSession(long userSessionId, boolean expectExists) throws ServiceException 
	{
		// ID 0 always returns the host-based session, because this check runs first; numbered
		// sessions never get 0, since serials start at 1.
		if (userSessionId == _hostBasedUserSession.getId())
		{
			return _hostBasedUserSession;
		}
		else
		{
			UserSessionImpl userSession = _activeUserSessions.get(userSessionId);
			
			if (userSession == null)
			{
				for (UserSessionImpl thisUserSession : _activeUserSessions.values())
					debug("active session: " + thisUserSession); //$NON-NLS-1$
				
				// When a session is missing, the active sessions are logged for diagnosis. With
				// expectExists false, the caller receives null instead of an exception.
				if (expectExists)
					throw new ServiceException("no such user session: " + userSessionId); //$NON-NLS-1$
				
				debug("no such user session: " + userSessionId); //$NON-NLS-1$
			}
			
			return userSession;
		}
	}
	
	/**
	 * Any value starting with Y or y counts as true, such as "Y" or "yes". Null, blank or anything
	 * else is false.
	 */
	private boolean getDeviceConfigBoolean(String configName) {
		String s = _extDevIntApi.getDeviceConfig(_deviceID, configName);
		return (s != null && s.toUpperCase().startsWith("Y")); //$NON-NLS-1$
	}
	
	/**
	 * alternate config locale option <device option>konica-minolta.locale 
	 * Values: 
	 * A two-letter ISO-639 code, as defined by java.util.Locale, optionally followed by "_" and a country code
	 * the constant "default" or "DEFAULT": locale taken as the Java server default settings
	 */
	private Locale getDeviceConfigLocale() {
		
		String strLocale = _extDevIntApi.getDeviceConfig(_deviceID, CONFIG_LOCALE);
		
		Locale locale;
		
		// "default" in any case selects the JVM default locale. "de_CH" gives Locale("de","CH"),
		// and "fr" gives Locale("fr").
		if (strLocale.equalsIgnoreCase("default")) { //$NON-NLS-1$
			locale = Locale.getDefault();
		}  
		else {
			
		    // Only the first two parts around "_" are used, so "de_CH_x" gives de/CH. A leading
		    // "_" (index 0) falls through to the single-argument form.
		    if (strLocale.indexOf("_") > 0) { //$NON-NLS-1$
		       locale =  new Locale(strLocale.split("_")[0], strLocale.split("_")[1]); //$NON-NLS-1$ //$NON-NLS-2$
		    }
		    else {
		    	locale =  new Locale(strLocale);
		    }
		    
		}
		
		return locale;
	}
	
	/**
	 * Blank, "default" or non-numeric values yield the default: "15" gives 15, while "abc" gives
	 * defaultValue.
	 */
	private int getDeviceConfigInt(String configName, int defaultValue) {
		String textValue = _extDevIntApi.getDeviceConfig(_deviceID, configName);
		try
		{
			return StringUtils.isBlank(textValue) || textValue.equalsIgnoreCase("default") ? defaultValue : Integer.valueOf(textValue); //$NON-NLS-1$
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}
	
	/**
	 * Blank or "default" (in any case) yields the default; any other text is returned unchanged.
	 */
	private String getDeviceConfigString(String configName, String defaultValue) 
	{
		String textValue = _extDevIntApi.getDeviceConfig(_deviceID, configName);
		
		if (StringUtils.isBlank(textValue) || "default".equalsIgnoreCase(textValue)) //$NON-NLS-1$
			return defaultValue;
		
		return textValue;
	}
	
	/**
	 * Each log line carries the device's debug name and ID, so output from several devices can be
	 * told apart.
	 */
	private void debug(String message) 
	{
		logger.debug("(" + _debugName + "/" + _deviceID + "):" + message); //$NON-NLS-1$
	}
	
	private void warn(String message) 
	{
		logger.warn("(" + _debugName + "/" + _deviceID + "):" + message); //$NON-NLS-1$
	}
}
