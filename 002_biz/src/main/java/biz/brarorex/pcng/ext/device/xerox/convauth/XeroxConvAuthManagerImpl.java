/*
 * Tracks convenience-authentication sessions for networked devices and answers per-device
 * configuration and capability questions. A login starts when the device reports a card swipe or
 * button press, or when a network card reader reports a card. Either way a session is registered
 * and a background thread asks the device over SOAP to begin login; a failed start removes the
 * session again. When a user picks an account on the device UI, an event-bus handler copies the
 * choice into the session and into two caches. Later, job-log processing reads those caches to
 * fill in account, invoice and comment details on jobs that lack them. Capability flags are cached
 * per device in memory, and most settings are read straight from device config on each call.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.XeroxJob;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.ext.device.xerox.convauth.AccountSettingsCache.AccountSettingsInfo;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession.LoginState;
import biz.brarorex.pcng.ext.device.xerox.convauth.JobAccountCache.JobAccountInfo;
import biz.brarorex.pcng.ext.device.xerox.eip2.AccessConfigSoapOutbound;
import biz.brarorex.pcng.ext.device.xerox.eip2.AccountingMethodConfigPayload;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2MultiFunctionExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2SingleFunctionExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.FeedOrientation;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.concurrent.Threads;

import com.google.common.eventbus.Subscribe;
import com.papercut.device.web.event.AccountSelectedEvent;
import com.papercut.device.web.event.LogoutCompletedEvent;
import com.papercut.device.web.scan.PaperDimension;
import com.papercut.device.web.session.UserLogoutEvent;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceCommon;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.xerox.webservices.office.smart_auth._1.CannotAbortStartedJobsException_Exception;
import com.xerox.webservices.office.smart_auth._1.NoSuchSessionException_Exception;
import com.xerox.webservices.office.smart_auth._1.NotAllowedException;
import com.xerox.webservices.office.smart_auth._1.NotAllowedException_Exception;
import com.xerox.webservices.office.smart_auth._1.UnauthorizedException_Exception;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service under an explicit bean name. Its constructor-injected
 * collaborators are final, so it relies on the container to supply them before init registers it
 * with the event bus.
 */
@Service("xeroxConvAuthManager")
public class XeroxConvAuthManagerImpl implements XeroxConvAuthManager {
	
	private static final Logger logger = LoggerFactory.getLogger(XeroxConvAuthManagerImpl.class);

	/**
	 * Registry of live sessions, looked up by session id, by remote address or by device id.
	 * Entries are added in createNewSession and removed on failed login, on close or when a stale
	 * card session is replaced.
	 */
	private final ConvAuthSessions _sessions = new ConvAuthSessions();
	/**
	 * One counter feeds both the "u-" and "c-" session id prefixes, so ids stay distinct within
	 * this instance's lifetime. For example, device 7 with the counter at 11 gets "u-7-12" or
	 * "c-7-12".
	 */
	private final AtomicInteger _sessionUniqueId = new AtomicInteger();

	/**
	 * Holds, per device, a list of account selections keyed by job id or by a "user:" key. It is
	 * read back when job logs are enriched.
	 */
	private final JobAccountCache _jobAccountCache = new JobAccountCache();
	/**
	 * Maps a generated numeric key to the comment and invoice flag of an account selection. This
	 * lets a job payload that carries only the key recover those settings.
	 */
	private final AccountSettingsCache _accountSettingsCache = new AccountSettingsCache();
	
	/**
	 * Per-device capability flags. Only the UI-registration flag is written to device config; job
	 * limits, browser, media size and keyboard support live only in memory and must be
	 * re-registered after a restart.
	 */
	private final Map<Long, XeroxDeviceCapabilities> _capabilitiesByDeviceId = new ConcurrentHashMap<>();
	
	private final ExtDeviceAPI _extDeviceAPI;
	private final XeroxManager _xeroxManager;
	private final EventBus eventBus;
		
	/**
	 * Track number used when no valid track is configured, or when card data is not read locally.
	 */
	private static final int DEFAULT_TRACK = 2;

	/**
	 * Upper bound on initiate-login attempts. Only a "try again later" fault from the device leads
	 * to another attempt.
	 */
	private static final int MAX_LOGIN_ATTEMPTS = 3;

	/**
	 * Compared with equals against the device's fault reason, so the wording and punctuation must
	 * match exactly for a retry to happen.
	 */
	private static final String NOT_ALLOWED_MSG_TRY_AGAIN_LATER = "Not allowed at this time; try again later.";

	/**
	 * Prefix that separates per-user entries in the job account cache from entries keyed by job
	 * id.
	 */
	private static final String USERNAME_ACCOUNT_PREFIX = "user:";

	@Autowired
	public XeroxConvAuthManagerImpl(ExtDeviceAPI extDeviceAPI,
			XeroxManager xeroxManager, EventBus eventBus) {
		_extDeviceAPI = extDeviceAPI;
		_xeroxManager = xeroxManager;
		this.eventBus = eventBus;
	}

	/**
	 * Registration is what lets handleAccountSelected receive AccountSelectedEvent posts; destroy
	 * undoes it on shutdown.
	 */
	@PostConstruct
	void init() {
		eventBus.register(this);
	}

	@PreDestroy
	void destroy() {
		eventBus.unregister(this);
	}

	@Override
	public void registerUIRegisterSupport(long deviceId, boolean supportsUIRegister) {
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		boolean currentValue = capabilities.isSupportsUIRegister();
		if (currentValue != supportsUIRegister) {
			logger.debug("Update support UI config to disk because value has changed");
			capabilities.setSupportsUIRegister(supportsUIRegister);
			_extDeviceAPI.setDeviceConfig(deviceId, "ext-device.xerox.supports-ui-registration", supportsUIRegister ? "Y" : "N");
		}
	}

	@Override
	public void registerJobLimitsSupport(long deviceId, boolean supportsJobLimits) {
		// Unlike the UI-register flag, this value is not persisted; it only updates the in-memory
		// capabilities.
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		capabilities.setSupportsJobLimits(supportsJobLimits);
	}

	@Override
	public void registerDeviceCapabilities(long deviceId, Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
		_extDeviceAPI.setDeviceCapabilities(deviceId, capabilities);
	}

	/**
	 * Builds the capabilities object once per device through computeIfAbsent, seeding only the
	 * UI-register flag from config. A value starting with Y in any case enables it ("yes" becomes
	 * true, "N" becomes false); a blank value leaves the new object's default.
	 */
	private XeroxDeviceCapabilities loadCapabilities(long deviceId) {
		return _capabilitiesByDeviceId.computeIfAbsent(deviceId, key -> {
			logger.debug("Load xerox capabilities. Device Id: {}", deviceId);
			XeroxDeviceCapabilities capabilities = new XeroxDeviceCapabilities();
			
			// UI Registration supported..
			String value = _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.supports-ui-registration");
			if (StringUtils.isNotBlank(value)) {
				capabilities.setSupportsUIRegister(value.toUpperCase().startsWith("Y"));
			}
			return capabilities;
		});
	}

	@Override
	public void registerLatestSupportedBrowser(long deviceId, EIPBrowser browser) {
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		capabilities.setLatestSupportedBrowser(browser);
	}

	@Override
	public void registerScannerMediaSize(long deviceId, Map<FeedOrientation, PaperDimension> maxMediaSize) {
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		capabilities.setScannerMaxMediaSize(maxMediaSize);
	}
	
	@Override
	public void registerNativeKeyboardSupport(long deviceId, boolean nativeKeyboardSupported) {
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		capabilities.setNativeKeyboardSupported(nativeKeyboardSupported);
	}
	
	@Override
	public boolean isSupportsUIRegister(long deviceId) {
		return loadCapabilities(deviceId).isSupportsUIRegister();
	}

	@Override
	public boolean isSupportsAccountSelectionByApp(long deviceId) {
		// Needs both device-level UI-register support and the select-account config switch.
		return isSupportsUIRegister(deviceId) && getDeviceConfigBoolean(deviceId, "ext-device.xerox.select-account");
	}
	
	@Override
	public boolean isSupportsJobLimits(long deviceId) {
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		return capabilities != null && capabilities.isSupportsJobLimits();
	}

	@Override
	public Optional<EIPBrowser> getLatestSupportedBrowser(long deviceId) {
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		return Optional.ofNullable(capabilities.getLatestSupportedBrowser());
	}

	@Override
	public Map<FeedOrientation, PaperDimension> getScannerMaxMediaSize(long deviceId) {
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		return capabilities.getScannerMaxMediaSize();
	}
	/**
	 * The force-widget-keyboard config wins over the detected capability, so an admin can disable
	 * the native keyboard even on devices that report support.
	 */
	@Override
	public boolean isNativeKeyboardSupported(long deviceId) {
		if (getDeviceConfigBoolean(deviceId, "ext-device.xerox.force-widget-keyboard")) {
			return false;
		}
		XeroxDeviceCapabilities capabilities = loadCapabilities(deviceId);
		return capabilities.isNativeKeyboardSupported();
	}
	
	@Override
	public Optional<Boolean> isEnhancedClickHandlingEnabled(long deviceId) {
		// Three states: empty when the value is unset, blank or exactly "DEFAULT", otherwise true
		// only if it starts with Y. The "DEFAULT" test is case-sensitive, so "default" passes the
		// filter and maps to false.
		return Optional.ofNullable(getDeviceConfig(deviceId, "ext-device.xerox.enable-enhanced-click-handling"))
				.filter(StringUtils::isNotBlank)
				.filter(v -> ! "DEFAULT".equals(v))
				.map(v -> v.toUpperCase().startsWith("Y"));
	}

	/**
	 * Entry point when the device reports a login trigger. Valid card data either logs out an
	 * existing session or starts a card login; anything else is treated as a plain login request
	 * that still opens a new session.
	 */
	@Override
	public void deviceInitiatedSession(
		final long deviceId, final String remoteAddr,
		final List<String> authDetailXml) {

		// The card check decides which path runs: swipe-to-logout, card login, or button-press
		// login.
		boolean validCard = XeroxCardUtils.validCardReaderData(authDetailXml);

		if (validCard) {
			ConvAuthSession existingSession = getSession(deviceId);
			if (existingSession != null) {
				// With a session already open and swipe-to-logout off, the swipe is ignored
				// entirely and no new session is created.
				if (! getDeviceConfigBoolean(deviceId, "ext-device.xerox.swipe-to-logout")) {
					logger.debug("Ignore card swipe with user logged in and do NOT do swipe to logout");
					return;
				}
				//Card swiped to logout.
				logger.debug("Card read with existing session, trigger logout. Session: {}", existingSession);
				final String sessionId = existingSession.getSessionId();
				// The logout runs on its own thread so this callback returns to the device first.
				// The 350 ms pause comes before contacting the device, and any failure is only
				// logged.
				Threads.start("force-logout-for-card, session: "
						+ sessionId,
						() -> {
							try {
								// Short delay before contacting the device.
								Thread.sleep(350);

								final String msgToUser = "";
								final String residualText = "";
								final String loggedText = "Logged out by card swipe.";
								forceLogout(sessionId, msgToUser, residualText, loggedText);
							} catch (Throwable e) {
								logger.error(
										"Unable to initiate logout from device from card swipe: {}",
										e.getMessage(), e);
							}
						});

				return;
			}
		}
		
		// The "u-" prefix marks sessions started by the device, as opposed to "c-" sessions
		// started from network card reads.
		final String sessionId = "u-" + deviceId + "-" + _sessionUniqueId.incrementAndGet();
		// The session is registered before login is initiated, so callbacks from the device can
		// find it by id or address.
		ConvAuthSession session = createNewSession(deviceId, sessionId, remoteAddr);
		if (validCard) {
			// When card login is disabled, the card data is dropped but the session and login
			// request still go ahead as for a button press.
			if (! session.getAuthOptions().isAllowLoginByCard()) {
				logger.debug("Auth XML recevied but card login disabled, so ignore");
				// do nothing
			} else {
				// Card swiped on Xerox, no existing session.
				logger.debug("Process the authDetailXML to retrieve card number.");
				// Only the first auth detail entry is parsed, using the tracks chosen for this
				// session in createNewSession.
				String cardNo = XeroxCardUtils.extractCardNumber(
						session.getMagStripeTracks(), authDetailXml.getFirst());
				// An unreadable card still produces a session, marked BadCardSwipe so later steps
				// can react to the failed read.
				if (StringUtils.isBlank(cardNo)) {
					session.setLoginState(LoginState.BadCardSwipe);
				} else {
					session.setSwipedCardNumber(cardNo);
					session.setLoginState(LoginState.CardSwiped);
				}
			}
		} else {
			logger.debug("No valid authDetailXML data and so probably just an 'Alternate Login' button push");
		}
		
		// Login runs off the calling thread with MAX_LOGIN_ATTEMPTS. Its outcome is seen only
		// through the session registry, which drops the session on failure.
		Threads.start("xerox-conv-init-login, sess: " + sessionId +", device id: " + deviceId, 
				() -> login(remoteAddr, sessionId, session, MAX_LOGIN_ATTEMPTS));
		
	}
	
	/**
	 * Sends initiate-login up to maxAttempts times, with a 350 ms pause before each call. Only a
	 * NotAllowed fault whose reason equals the try-again text reaches continue; success and every
	 * other failure hit a break. For example, with 3 attempts and try-again faults on all three,
	 * the loop ends and the session is removed.
	 */
	private void login(String remoteAddr, final String sessionId, ConvAuthSession session, int maxAttempts) {
		
		ConvAuthSoapOutbound outbound = new ConvAuthSoapOutbound(remoteAddr);
		
		boolean succeeded = false;
		
		for (int i = 0; i < maxAttempts; i++) {

			try {
				// Short delay before contacting the device.
				Thread.sleep(350);

				if (i > 0) {
					logger.debug("Attempting to initiate login again. Attempt number {} of {} attempts.", i + 1, maxAttempts);
				}
				outbound.initiateLogin(sessionId);
				succeeded = true;
				logger.debug("Initiate login sent for session. Card: {}", session.getSwipedCardNumber());
				break;
			} catch (NotAllowedException_Exception e) {
				NotAllowedException faultInfo = e.getFaultInfo();
				logger.error(
						"Not allowed exception initiating login based on user input. Card: {} - Reason: {}, current session: {}",
						session.getSwipedCardNumber(), 
						faultInfo.getReason(), 
						faultInfo.getCurrentSession(),
						e);
				// Any other NotAllowed reason falls through to the break below and is treated as
				// final.
				if (NOT_ALLOWED_MSG_TRY_AGAIN_LATER.equals(faultInfo.getReason())) {
					continue;
				}
			} catch (UnauthorizedException_Exception e) {
				logger.error("Unauthorized exception initiating login based on user input: {}", e.getMessage(), e);
			} catch (Throwable e) {
				logger.error(
						"Error occurred trying to initiate device login. {}", e.getMessage(), e);
			}
			// Reached by every non-retryable exception, ending the attempts at the first such
			// failure.
			break;
		}
		
		// A session whose login never started is removed so it cannot be matched by later lookups.
		if (! succeeded) {
			_sessions.removeSession(sessionId);
		}
	}

	@Override
	public ConvAuthSession getSession(final @Nullable String sessionID, 
			final String remoteAddress) {
		// The session id takes priority; only a null id falls back to lookup by remote address.
		return sessionID != null ?
				_sessions.getSession(sessionID) : 
					_sessions.getSessionForRemoteAddr(remoteAddress);
	}
	
	@Override
	public ConvAuthSession getSession(long deviceId) {
		return _sessions.getSessionForDeviceId(deviceId);
	}

	/**
	 * Events and the ready-to-login status are sent only when a session was actually found and
	 * removed. The device login is cleared in both cases, using the given address, or the removed
	 * session's address when the given one is blank.
	 */
	@Override
	public void closeSession(final String sessionId, final String remoteAddress) {
		final Optional<ConvAuthSession> removedSession = Optional.ofNullable(getSession(sessionId, remoteAddress))
				.map(session -> _sessions.removeSession(session.getSessionId()));
		removedSession.ifPresent(session -> {
			eventBus.post(new LogoutCompletedEvent(session.getDeviceId()));
			eventBus.post(new UserLogoutEvent(session.getDeviceId(), session.getUserName()));
			_extDeviceAPI.updateDeviceStatus(session.getDeviceId(), false, 
				Messages.getString(XeroxConvAuthManager.class, "device-ready-to-login"));
		});

		if (StringUtils.isNotBlank(remoteAddress)) {
			_xeroxManager.clearDeviceLogin(remoteAddress);
		} else {
			removedSession.ifPresent(convAuthSession -> _xeroxManager.clearDeviceLogin(convAuthSession.getRemoteAddr()));
		}
	}

	/**
	 * Asks the device to end the session, then always closes it locally.
	 */
	@Override
	public void forceLogout(String sessionId, String msgToUser, String residualText,
			String loggedText) {
		final ConvAuthSession session = _sessions.getSession(sessionId);
		
		if (session == null) {
			logger.debug("Cannot force logout for session. Session id does not exist: {}", sessionId);
			return;
		}
		
		logger.debug("Forcing logout of session: {}", session);
		
		ConvAuthSoapOutbound outbound = new ConvAuthSoapOutbound(session.getRemoteAddr());
		
		// A device that cannot abort started jobs, or that has no such session, is only logged.
		// Other failures become an ApplicationException, but the finally block still runs
		// closeSession first, so the local session is gone either way.
		try {
			outbound.forceLogout(sessionId, loggedText, msgToUser, residualText, true);
		} catch (CannotAbortStartedJobsException_Exception e) {
			logger.debug("When forcing logout, device cannot abort started jobs. {}", e.getMessage());
		} catch (NoSuchSessionException_Exception e) {
			logger.debug("Device indicated no existing session. Closing session. {}", e.getMessage());
		} catch (Exception e) {
			throw new ApplicationException("Error forcing logout of user session - " + e.getMessage(), e);
		} finally {
			closeSession(sessionId, "");
		}
	}

	/**
	 * Sends a logout with an empty session id when no local session exists. Errors are swallowed,
	 * and the finally block resets the device status even on the early return.
	 */
	@Override
	public void forceLogoutNoSession(long deviceId, String remoteAddress) {
		ConvAuthSoapOutbound convAuthSoapOutbound = new ConvAuthSoapOutbound(remoteAddress);

		try {
			convAuthSoapOutbound.forceLogout("", "", "", "", true);
		} catch (Exception e) {
			// ignore...
			return;
		} finally {
			_extDeviceAPI.updateDeviceStatus(deviceId, false,
					Messages.getString(XeroxConvAuthManager.class, "device-ready-to-login"));
		}
	}

	/**
	 * Parses a comma-separated list of track numbers, keeping entries 1 to 3 in order and logging
	 * the rest. For example, "1, 3,x,5" yields [1, 3] with errors for "x" and "5"; "" or ",,"
	 * yields [2] from the default.
	 */
	private List<Integer> getMagStripeTracks(long deviceId, String remoteAddr) {
	    final String trackConfig = _extDeviceAPI.getDeviceConfig(
	            deviceId,
	            "ext-device.xerox.card.magstripe-track-no");
	    List<Integer> magStripeTracks = new ArrayList<>();
	    String[] parts = trackConfig.split(",");
	    for (String part : parts) {
	        // Empty entries such as the middle of "1,,3" are skipped silently rather than logged
	        // as invalid.
	        if (! StringUtils.isNotBlank(part)) {
	            continue;
	        }        
	        try {
	            part = StringUtils.strip(part);
	            int magStripeTrack = Integer.parseInt(part);
	            if (magStripeTrack >= 1 && magStripeTrack <= 3) {
	                magStripeTracks.add(magStripeTrack);
	            } else {
	                logger.error("Magstripe track number out of range ({}) defined for device: {} ({}). Must be between 1, 2 or 3.",
	                        trackConfig,
	                        deviceId, remoteAddr);
	            }
	        } catch (NumberFormatException nfe) {
	            logger.error("Invalid magstripe track number ({}) defined for device: {} ({}).",
	                    part,
	                    deviceId, remoteAddr);
	        }
	    }
        if (magStripeTracks.isEmpty()) {
            logger.debug("For magstripe on device: {} using default track: {}", deviceId, DEFAULT_TRACK);
            magStripeTracks.add(DEFAULT_TRACK);
        }

	    return magStripeTracks;
	}
	
	/**
	 * Track config matters only when card login is on and no network card reader is used;
	 * otherwise the single default track is used. The new session is added to the registry before
	 * it is returned, so callers may still change its state afterwards.
	 */
	private ConvAuthSession createNewSession(long deviceId, String sessionId, String remoteAddr) {
		final AuthenticationOptions authOptions = _extDeviceAPI.getAuthenticationOptions(deviceId);
        final List<Integer> magStripeTracks;
        if (authOptions.isAllowLoginByCard() && ! authOptions.getNetworkCardReaderConfig().isNetworkCardReaderEnabled()) {
            // Only use track data if doing local magstripe or no card reader at all..
	        magStripeTracks = getMagStripeTracks(deviceId, remoteAddr);
	    } else {
	        magStripeTracks = Collections.singletonList(DEFAULT_TRACK);
	    }

		ConvAuthSession session = new ConvAuthSession(deviceId, sessionId, authOptions, magStripeTracks, remoteAddr);
		_sessions.addSession(session);

		return session;
	}

	@Override
	public void registerLogin(long deviceId, String remoteAddr, String userName) {
		_xeroxManager.registerDeviceLogin(deviceId, remoteAddr, userName);
	}

	/**
	 * Handles a card read from a network reader. It either starts a fresh card session or logs out
	 * the one in progress.
	 */
	@Override
	public void receivedCardRead(final long deviceId, final String deviceAddr,
			final String cardNo) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Received card read for device id: {}, Addr: {}, card: {}", deviceId, deviceAddr, cardNo);
		}
		
		ConvAuthSession session = _sessions.getSessionForDeviceId(deviceId);
		
		// A session that came from an earlier card read and has seen no activity is discarded. A
		// second swipe then starts a new login instead of logging out an idle one.
		if (session != null &&
				StringUtils.isNotBlank(session.getSwipedCardNumber()) && 
				!session.hasActivitySinceCreation()
				) {

			// Look for an existing session where session was created only after card read and then no activity on the session. 
			logger.debug("Found previous card session without any activity. Removing and re-creating.");
			_sessions.removeSession(session.getSessionId());
			session = null;
		}
		
		if (session == null) {
			// Card swiped at Xerox but no existing session:
			// need to initiate one on behalf of the user.
			final String newSessionId = "c-" + deviceId + "-" + _sessionUniqueId.incrementAndGet();
			session = createNewSession(deviceId, newSessionId, deviceAddr);
			session.setSwipedCardNumber(cardNo);
			session.setLoginState(LoginState.CardSwiped);
			
			// There is a single initiate-login attempt here, with no pause or retry, unlike the
			// device-initiated path. On any failure the new session is removed.
			Threads.start("init-session-for-card, session: "
					+ newSessionId,
					() -> {
						ConvAuthSoapOutbound outbound = new ConvAuthSoapOutbound(deviceAddr);
						try {
							outbound.initiateLogin(newSessionId);
						} catch (Throwable e) {
							logger.error(
									"Unable to initiate login to device from card swipe: {}",
									e.getMessage(), e);
							_sessions.removeSession(newSessionId);
						}
					});
			
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Card swiped for existing session: {}. Trigger force logout.", session);
			}
			
			// The active session is reset and tagged with the new card before the logout thread
			// starts, so its state reflects the swipe while the device is contacted.
			session.reset();
			session.setSwipedCardNumber(cardNo);
			session.setLoginState(LoginState.CardSwiped);

			final String sessionId = session.getSessionId();
			Threads.start("force-logout-for-net-card, session: "
					+ sessionId,
					() -> {
						try {
							final String msgToUser = "";
							final String residualText = "";
							final String loggedText = "Logged out by card swipe.";
							forceLogout(sessionId, msgToUser, residualText, loggedText);
						} catch (Throwable e) {
							logger.error(
									"Unable to initiate logout from device from net card swipe: {}",
									e.getMessage(), e);
						}
					});
		}
		
	}

	@Override
	public boolean hasSufficientBalanceToLogin(long deviceId, String username, final Long sharedAccountId) {
		return _xeroxManager.hasSufficientBalanceToLogin(deviceId, username, sharedAccountId);
	}
	
	/**
	 * Empty when there is no session, when the session is not logged in, or when the session holds
	 * no shared account id (the personal account).
	 */
	@Override
	public Optional<Long> getCurrentAccountId(long deviceId) {
		ConvAuthSession currentSession = getSession(deviceId);
		if (currentSession == null) {
			logger.debug("No current session to retrieve account id.");
			return Optional.empty();
		} else if (!LoginState.isInLoggedInState(currentSession.getLoginState())) {
			logger.debug("Current session is not in logged in state: {}", currentSession);
			return Optional.empty();
		}
		return Optional.ofNullable(currentSession.getSharedAccountId());
	}

	/**
	 * Snapshots the session's user, account, comment and invoice flag against the job id. Later
	 * changes to the session do not affect the stored entry.
	 */
	@Override
	public void setJobAccountInfoFromCurrentSession(long deviceId,
			String jobId, double cost) {
		final ConvAuthSession session = getSession(deviceId);
        if (session == null) {
			logger.debug("No current session set in order to store account info for job " +
					"device: {} jobid: {}", deviceId, jobId);
			return;
		}
        
        logger.debug("Getting from session: user={}, acct={}, comment={}, invoice={}",
        		session.getUserName(), session.getSharedAccountId(), session.getComment(), session.isShowOnInvoice());

        final JobAccountCache.JobAccountInfo info = new JobAccountCache.JobAccountInfo(jobId,
                cost, session.getUserName(),
                session.getSharedAccountId(), session.getComment(), session.isShowOnInvoice());
        
        updateJobAccountInfo(deviceId, info);
		
	}
	
	/**
	 * Comment and invoice flag come from the settings cache only when a payload key is given and
	 * still cached; otherwise they are "" and false.
	 */
	@Override
	public void setJobAccountInfoFromPayload(long deviceId, String jobId, double cost,
			String payloadUserName, @Nullable Long payloadAccountId, @Nullable Long payloadAccountKey) {
		Optional<AccountSettingsInfo> settingsInfo = payloadAccountKey == null
				? Optional.empty() : getAccountSettingsInfo(deviceId, payloadAccountKey);
		String comment = settingsInfo.map(AccountSettingsCache.AccountSettingsInfo::getComment).orElse("");
		boolean invoiced = settingsInfo.map(AccountSettingsCache.AccountSettingsInfo::isInvoiced).orElse(false);

		logger.debug("Getting from payload: user={}, acct={}, comment=\"{}\", invoice={}",
				payloadUserName, payloadAccountKey, comment, invoiced);

		final JobAccountCache.JobAccountInfo info = new JobAccountCache.JobAccountInfo(jobId, cost, payloadUserName,
				payloadAccountId, comment, invoiced);

		updateJobAccountInfo(deviceId, info);
	}

	/**
	 * With charge-by-start-time on, the new entry is appended to the existing list after expired
	 * entries are pruned, keeping a history to match against job start times. Otherwise a fresh
	 * one-element list replaces any previous one. For example, with a 30-minute timeout and
	 * entries 50 and 10 minutes old, adding one leaves the 10-minute entry plus the new one.
	 */
	private void updateJobAccountInfo(long deviceId, JobAccountInfo info) {
		final boolean chargeByJobStartTime = getDeviceConfigBoolean(deviceId, "ext-device.xerox.dmp-device-charge-account-by-start-time");
		List<JobAccountCache.JobAccountInfo> accountInfoList = null;

		if (chargeByJobStartTime) {
			accountInfoList = _jobAccountCache.getAccountInfo(deviceId, info.getJobId());
			if (accountInfoList != null) {
				pruneExpiredJobAccountInfos(deviceId, info.getJobId(), accountInfoList);
			}
		}
		if (accountInfoList == null) {
			accountInfoList = new ArrayList<>();
		}

		accountInfoList.add(info);
		// The list is stored again after the append, so the cache holds the updated list whether
		// it was reused or new.
		_jobAccountCache.addAccountInfo(deviceId, info.getJobId(), accountInfoList);
		logger.debug("Setting Job Account Info for deviceId: {} info: {}", deviceId, info);
	}

	@Override
	public void setJobAccountInfoForUserFromCurrentSession(long deviceId) {
	       
        final ConvAuthSession session = getSession(deviceId);
        if (session == null) {
            logger.debug(
                    "No current session set in order to store account selection info for device: {}",
                    deviceId);
            return;
        }

        // The entry is keyed "user:" plus the user name, with zero cost. It records only the
        // account choice, as a fallback for jobs whose id has no entry.
        final String userKey = USERNAME_ACCOUNT_PREFIX + session.getUserName(); 
        setJobAccountInfoFromCurrentSession(deviceId, userKey, 0);
	}

	private List<JobAccountCache.JobAccountInfo> getJobAccountInfo(long deviceId,
			String jobId) {
		return _jobAccountCache.getAccountInfo(deviceId, jobId);
	}

	private void removeJobAccountInfo(long deviceId, String jobId) {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing Job Account Info for deviceId: {} info: {}", deviceId, getJobAccountInfo(deviceId, jobId));
		}
		_jobAccountCache.removeAccountInfo(deviceId, jobId);
	}

	@Override
	public double getCostForAllCurrentJobs(long deviceId, String username, Long accountId) {
		logger.debug("Getting sum of costs for all current jobs on deviceId: {}accountId: {}", deviceId, accountId == null ? "personal" : accountId);
		return _jobAccountCache.getCostForAllCurrentJobs(deviceId, username, accountId);
	}
	
	/**
	 * For each job, it either accepts an account key already in the job or takes account, invoice
	 * and comment from the cache by job id, falling back to the user's last selection. Per-job
	 * cache entries are removed once used.
	 */
	@Override
	public void updateXeroxJobLogWithAccountInfo(final long deviceId,
			List<XeroxJob> jobs) {
	
		final boolean findAccountByStartTime = getDeviceConfigBoolean(deviceId, "ext-device.xerox.dmp-device-charge-account-by-start-time");
		
		for (XeroxJob job : jobs) {
			// The lookup flag is cleared up front, so every job leaves this loop marked as
			// processed, whichever branch it takes.
			job.setLookupRequired(false);
			String jobId = job.getJobId();

			final String acctIdStr = job.getAccountId();
			// A key parsed from the job's account string means the job already names its account.
			// The id is taken from the same string, and settings are looked up by the key.
			Optional<Long> acctKey = XeroxConvAuthManager.accountKeyStringToAccountKey(acctIdStr);
			if (acctKey.isPresent()) {
				Optional<Long> acctId = XeroxConvAuthManager.accountKeyStringToAccountId(acctIdStr);
				logger.debug("Job {} already has a proper accountId {}, so no extra processing required", jobId, acctId);
				job.setAccountId(Long.toString(acctId.get()));
				Optional<AccountSettingsInfo> info = getAccountSettingsInfo(deviceId, acctKey.get());
				if (info.isPresent()) {
					job.setInvoice(info.get().isInvoiced());
					job.setComment(info.get().getComment());
				}
				logger.debug("Setting invoice {} and comment \"{}\"", job.getInvoice(), job.getComment());
				if (jobId != null) {
					removeJobAccountInfo(deviceId, jobId);
				}
				continue;
			} 
			
			logger.debug("Job {} does not have session API acct id in it", jobId);
			List<JobAccountInfo> acctInfoList = getJobAccountInfo(deviceId, jobId);
			
			logger.debug("Looking up job id {} and got acct info: {}", jobId, acctInfoList == null ? "nothing" : acctInfoList);

			// Setting jobId to null stops the final removal, so the per-user entry stays available
			// for the user's later jobs.
			if (acctInfoList == null) {
			    jobId = null;
			    // Fall back to the accounts last selected by the job's user.
				acctInfoList = getJobAccountInfo(deviceId, USERNAME_ACCOUNT_PREFIX + job.getUserId());
				logger.debug("Looking up username {}{} and got acct info: {}", USERNAME_ACCOUNT_PREFIX, job.getUserId(), acctInfoList == null ? "nothing" : acctInfoList);
			}
			if (acctInfoList != null) {

				JobAccountInfo acctInfo = null;
				// Start-time matching needs both the config switch and a start time on the job;
				// otherwise the most recent selection is charged.
				if (findAccountByStartTime && job.getJobStartTime() != null) {
					// Charge the account selected before the job started.
					acctInfo = getJobAccountBeforeJobStartTime(job, acctInfoList);
				} else { 
					// Charge the last account selected for the device.
					acctInfo = getLastSelectedJobAccount(acctInfoList);
				}
				
				logger.debug("Update Xerox job for device: {} acctid: {}", deviceId, acctInfo.getAccountId());
				
				job.setInvoice(acctInfo.isInvoiced());
				job.setComment(acctInfo.getComment());

				// A null account id means the personal account, so the job's account is cleared
				// rather than set.
				if (acctInfo.getAccountId() != null) {
					job.setAccountId(acctInfo.getAccountId().toString());
				} else {
					job.setAccountId(null);
				}
			}

			if (jobId != null) {
				removeJobAccountInfo(deviceId, jobId);
			}
		}
	}

	/**
	 * Removes, in place, entries dated before now minus the timeout. For example, with a 30-minute
	 * timeout an entry 31 minutes old is removed and one 29 minutes old is kept.
	 */
	private void pruneExpiredJobAccountInfos(long deviceId, String userId, List<JobAccountInfo> accountInfoList) {
		final long timeoutMins = getAccountCacheTimeoutConfig(deviceId);
		final long dateNowMillis = (new Date()).getTime();
		final long expiryDateMillis = dateNowMillis - TimeUnit.MINUTES.toMillis(timeoutMins);
		final Date expiryPeriod = new Date(expiryDateMillis);

		logger.debug("Pruning job accounts for device {} if older than {} mins. Accounts: {}",
				deviceId, timeoutMins, accountInfoList);

		boolean expiredAccountsRemoved = accountInfoList.removeIf(info -> info.getDate().before(expiryPeriod));
		if (expiredAccountsRemoved) {
			logger.debug("After pruning job accounts list for device {}: {}", deviceId, accountInfoList);
		}
	}

	/**
	 * Keeps selections dated before the job start and sorts them by date, so the last one is the
	 * latest selection before the job began. If none qualify, it falls back to the last entry of
	 * the full list in stored order.
	 */
	private JobAccountInfo getJobAccountBeforeJobStartTime(
			XeroxJob job, List<JobAccountInfo> accountInfoList) {
		
		List<JobAccountInfo> filteredList = accountInfoList.stream()
					.filter(info -> info.getDate().before(job.getJobStartTime()))
					.sorted(Comparator.comparing(JobAccountInfo::getDate))
					.collect(Collectors.toList());
		
		long count = filteredList.size();
		
		return getLastSelectedJobAccount(count >= 1 ? filteredList : accountInfoList);
	}
	
	/**
	 * The list must be non-empty; List.getLast throws NoSuchElementException otherwise. Callers
	 * pass only lists taken from the cache or a non-empty filtered list.
	 */
	private JobAccountInfo getLastSelectedJobAccount(
			List<JobAccountInfo> accountInfoList) {
		return accountInfoList.getLast();
	}

	@Override
	public Locale getLocaleOverride(long deviceId) {
		// Optional.of means the config lookup must return a non-null string here. A blank value
		// falls back to the user locale from the device API.
		return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.locale-override"))
				.filter(StringUtils::isNotBlank)
				.map(lang -> {
					logger.debug("Using configured language: {}", lang);
					return LocaleUtils.getLocaleFromString(lang);
				})
				.orElseGet(() -> _extDeviceAPI.getUserLocale(deviceId));
	}
	
	@Override
	public void addAccountCacheForDevice(long deviceId) {
		// Both caches get the same timeout, computed when the device is added.
		_jobAccountCache.addAccountCacheForDevice(deviceId, getAccountCacheTimeoutConfig(deviceId));
		_accountSettingsCache.addAccountCacheForDevice(deviceId, getAccountCacheTimeoutConfig(deviceId));
	}
	
	@Override
	public void removeAccountCacheForDevice(long deviceId) {
		_jobAccountCache.removeAccountCacheForDevice(deviceId);
		_accountSettingsCache.removeAccountCacheForDevice(deviceId);
	}

    @Override
    public boolean getDeviceConfigBoolean(long deviceId, String key) {
        String value = _extDeviceAPI.getDeviceConfig(deviceId, key);
        // Only values starting with Y in any case count as true, so "DEFAULT", "N" or "" all give
        // false.
        return value.toUpperCase().startsWith("Y");
    }

    @Override
    public boolean getDeviceConfigBooleanDefault(long deviceId, String key, boolean defaultVal) {
        String value = _extDeviceAPI.getDeviceConfig(deviceId, key);
        // "DEFAULT" is matched case-insensitively here, unlike in getDeviceConfigInt and
        // getDeviceConfigLong, where the match is case-sensitive.
        if (value.equalsIgnoreCase("DEFAULT")) {
            return defaultVal;
        }
        return value.toUpperCase().startsWith("Y");
    }

	@Override
	public int getDeviceConfigInt(long deviceId, String key, int defaultValue) {
        String value = getDeviceConfig(deviceId, key);
        // A non-numeric value such as "abc" is logged and replaced by the default; "default" in
        // lower case also reaches parseInt and ends up there.
        if ("DEFAULT".equals(value)) {
            return defaultValue;
		}
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            logger.error("Got invalid int value '{}' of config key {} for device: {}. Return default int value: {}",
                value, key, deviceId, defaultValue);
            return defaultValue;
        }
    }

	@Override
	public long getDeviceConfigLong(long deviceId, String key, long defaultValue) {
        String value = getDeviceConfig(deviceId, key);
        if ("DEFAULT".equals(value)) {
            return defaultValue;
		}
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            logger.error("Got invalid long value '{}' of config key {} for device: {}. Return default long value: {}",
                value, key, deviceId, defaultValue);
            return defaultValue;
        }
    }

	@Override
	public String getDeviceConfig(long deviceId, String key) {
		return _extDeviceAPI.getDeviceConfig(deviceId, key);
	}
	
	/**
	 * The default is 30 minutes on devices with job limits and 1440 (24 × 60) otherwise. A
	 * configured value is clamped to at least one minute, so "0" or "-5" become 1, while "abc"
	 * gives the default.
	 */
	private long getAccountCacheTimeoutConfig(long deviceId) {

		long defaultTimeout;
		if (isSupportsJobLimits(deviceId)) {
			defaultTimeout = 30;
		} else {
			defaultTimeout = 24 * 60;
		}

		final String configValue = _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.account-cache-timeout-mins");

		if (StringUtils.isBlank(configValue) || configValue.equalsIgnoreCase("DEFAULT")) {
			return defaultTimeout;
		}

		long timeout;
		try {
			timeout = Long.parseLong(configValue);
			// Enforce a minimum timeout of one minute.
			timeout = Long.max(1, timeout);
		} catch (NumberFormatException e) {
			timeout = defaultTimeout;
		}

		return timeout;
	}

	@Override
	public boolean isSharedAccountIdSet(long deviceId) {
		final ConvAuthSession session = getSession(deviceId);
		if (session == null) {
			logger.debug("No current session to retrieve whether account is is set or not.");
			return false;
		}
		return session.isSharedAccountIdSet();
	}

	/**
	 * Reacts to an account chosen on the device UI, for registered devices only. The settings are
	 * cached even when no session exists, so a payload key can still resolve them later.
	 */
	@Subscribe
	public void handleAccountSelected(AccountSelectedEvent accountSelectedEvent) {

		if (! _xeroxManager.isDeviceRegistered(accountSelectedEvent.getDeviceId())) {
			return;
		}

		final SharedAccount acct = accountSelectedEvent.getAccount();
		final long acctId = acct.getAccountId();

		final Optional<Long> acctKey = setAccountSettingsInfoFromEvent(accountSelectedEvent);
		
        final ConvAuthSession session = getSession(accountSelectedEvent.getDeviceId());
        if (session == null) {
            logger.error(
                    "Received account selection event {} with no active session",
                    accountSelectedEvent);
        } else {
        	
            // setAccountInSession derives the invoice flag from the account's invoice option, but
            // the next line overwrites it with the event's own flag, so the event value is what
            // the session ends up with.
            setAccountInSession(accountSelectedEvent, session);
            session.setShowOnInvoice(accountSelectedEvent.isInvoiced());
            session.setComment(accountSelectedEvent.getComment());

            // Stores the selection under the user key, so jobs without their own cache entry are
            // charged to this account.
            setJobAccountInfoForUserFromCurrentSession(accountSelectedEvent.getDeviceId());
       	
            // USB print permission is recalculated for every selection, because it depends on the
            // chosen account's balance.
            configureUsbAccess(accountSelectedEvent.getDeviceId(), session.getUserName(), accountSelectedEvent.getAccount().getAccountId());

        	// When the settings cache returned a key, the session string encodes both key and
        	// account id, letting job processing recover invoice and comment; otherwise only the
        	// plain id is sent.
        	if (acctKey.isPresent()) {
	            // Specifically ensure Xerox will pick the correct account
	            String jbaAcctStr = XeroxConvAuthManager.accountIdKeyToMFPSessionString(acctKey.get(), acctId);
	            session.setJBAAccountId(jbaAcctStr);
        	} else {
        		session.setJBAAccountId(Long.toString(acctId));
        	}
        }
	}
	
	private Optional<Long> setAccountSettingsInfoFromEvent(
			AccountSelectedEvent accountSelectedEvent) {
		AccountSettingsInfo info = new AccountSettingsCache.AccountSettingsInfo(accountSelectedEvent.getComment(), accountSelectedEvent.isInvoiced());
		Optional<Long> key = _accountSettingsCache.addAccountInfo(accountSelectedEvent.getDeviceId(), info);
		logger.debug("Added new account info: {} to cache and got back key: {}", info, key);
		return key;
	}

	private Optional<AccountSettingsInfo> getAccountSettingsInfo(long deviceId, long key) {
		return _accountSettingsCache.getAccountInfo(deviceId, key);
	}

	/**
	 * An account id of -1 stands for the personal account and clears the shared account. Only
	 * shared accounts set the invoice flag from their invoice option.
	 */
	protected void setAccountInSession(AccountSelectedEvent accountSelectedEvent,
			final ConvAuthSession session) {
		final long accountId = accountSelectedEvent.getAccount().getAccountId();
		// -1 denotes the personal account
		if (accountId == -1L) {
			session.setSharedAccountId(null);
		} else {
			session.setSharedAccountId(accountId);
			final AccountInvoiceOption invoiceOption = 
					accountSelectedEvent.getAccount().getInvoiceOption();
			session.setShowOnInvoice(invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON);
		}
	}

    /**
     * Reads the current USB print state from the device and writes a new accounting configuration
     * only when it differs from the desired state, using the admin credentials from config. Any
     * failure, including reading the current state, is logged and not thrown.
     */
    protected void configureUsbAccess(long deviceId, String username, long accountId) {
        AccountingMethodConfigPayload payload = null;
        AccessConfigSoapOutbound soap = createAccessConfigSoapOutbound(deviceId);
        try {
            boolean usbPrint = allowUsbPrint(deviceId, username, accountId);
            boolean usbPrintEnabledOnDevice = isUsbPrintEnabledOnDevice(deviceId);
            logger.debug("Configuring USB access for device {}, setting USB print to {}", deviceId, usbPrint);
            if (usbPrintEnabledOnDevice != usbPrint) {
                // Only the USB access part of the payload is filled in; the other sections are
                // passed as null.
                payload = new AccountingMethodConfigPayload(null, null, null,
                        new AccountingMethodConfigPayload.USBAccessConfig(usbPrint, true));
				payload.clearJBAReadOnly();
                String user = _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.username");
                String password = _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.password");
                soap.setAccountingMethodConfiguration(payload, user, password);
                logger.debug("Successfully configured USB access for device {}, USB print set to {}", deviceId, usbPrint);
            } else {
                logger.debug("USB print is already set to {} on device {}", usbPrint, deviceId);
            }
        } catch (Exception e) {
            logger.error("Failed to updated the accounting method configuration with {}: {}", payload, e);
        }
    }

    @Override
    public boolean isUsbPrintEnabledOnDevice(long deviceId) throws Exception {
        AccessConfigSoapOutbound soap = createAccessConfigSoapOutbound(deviceId);
        AccountingMethodConfigPayload payload = soap.getAccountingMethodConfiguration();
        return payload.getUsbAccess().printFromUSB();
    }

    protected AccessConfigSoapOutbound createAccessConfigSoapOutbound(long deviceId) {
        String hostName = _extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");
        return new AccessConfigSoapOutbound(hostName);
    }

    /**
     * USB print needs the enable-usb-print switch. On copiers it also needs enough balance for the
     * chosen account, with -1 mapped to null so the personal balance is checked.
     */
    protected boolean allowUsbPrint(long deviceId, String username, long accountId) {
        boolean usbPrintPermitted = getDeviceConfigBoolean(deviceId, "ext-device.xerox.enable-usb-print");
        Long resolvedAccountId = Optional.of(accountId).filter(id -> id != -1L).orElse(null);
        return usbPrintPermitted &&
                (! _extDeviceAPI.getDeviceFunctions(deviceId).contains(ExtDeviceFunction.COPIER) || 
                 hasSufficientBalanceToLogin(deviceId, username, resolvedAccountId));
    }

	@Override
	public String getWelcomeMessage(long deviceId) {
		String message = _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.welcome-text");
		// "DEFAULT" in any case yields null, meaning no custom welcome text.
		return "DEFAULT".equalsIgnoreCase(message) ? null : message;
	}

	@Override
	public Optional<String> getHeaderBackgroundColorConfig(long deviceId) {
		return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.header.color"))
				.filter(ExtDeviceCommon::isNotBlankOrDefault);
	}

	@Override
	public Optional<String> getHeaderTextColorConfig(long deviceId) {
		return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.header.textcolor"))
				.filter(ExtDeviceCommon::isNotBlankOrDefault);
	}

	@Override
	public Optional<String> getAccessDeviceButtonLabel(long deviceId) {
		return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId, XeroxEip2SingleFunctionExtDevice.ACCESS_DEVICE_BUTTON_LABEL))
				.filter(ExtDeviceCommon::isNotBlankOrDefault);
	}

	@Override
	public Optional<String> getIntegratedScanningButtonLabel(long deviceId) {
		return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId, XeroxEip2MultiFunctionExtDevice.INTEGRATED_SCANNING_BUTTON_LABEL))
				.filter(ExtDeviceCommon::isNotBlankOrDefault);
	}

	@Override
	public boolean skipPrintReleaseWhenNoPrintJobs(long deviceId) {
		return getDeviceConfigBoolean(deviceId, "ext-device.xerox.skip-release-screen-when-no-jobs");
	}
	/**
	 * Without a session the device is reported as locked.
	 */
	@Override
	public boolean isDeviceUnlocked(long deviceId) {
		final ConvAuthSession session = getSession(deviceId);
		if (session == null) {
			logger.debug("No current session to retrieve whether device is unlocked.");
			return false;
		}
		return session.isDeviceUnlocked();
	}

	/**
	 * Without a session the request is only logged and nothing is stored.
	 */
	@Override
	public void setDeviceUnlocked(long deviceId, boolean deviceUnlocked) {
		final ConvAuthSession session = getSession(deviceId);
		if (session == null) {
			logger.debug("No current session to set device unlocked.");
		} else {
			session.setDeviceUnlocked(deviceUnlocked);
		}
	}

	@Override
	public boolean isScannedPageCountSupported(long deviceId) {
		// Requires both a scanner function on the device and the pre-authorisation switch.
		return _extDeviceAPI.getDeviceFunctions(deviceId).contains(ExtDeviceFunction.SCANNER)
				&& getDeviceConfigBoolean(deviceId, "ext-device.xerox.enable-preauth");
	}

}
