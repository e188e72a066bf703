/*
 * Manages Xerox convenience-authentication sessions and per-device settings for the device
 * integration. A login starts either from the device (deviceInitiatedSession) or from a network
 * card reader (receivedCardRead). Each path creates a ConvAuthSession in the shared session store
 * and, on a background thread, sends a SOAP initiate-login or force-logout request; closeSession
 * then posts logout events and clears the device login. Account selections arrive as event-bus
 * events and are written into the current session, an account-settings cache and a per-device
 * job-account cache. updateXeroxJobLogWithAccountInfo later reads these to put account, invoice
 * and comment values onto job log entries. Device capabilities are cached in memory per device id,
 * and most other answers read device config keys where a value starting with 'Y' means true and
 * 'DEFAULT' selects a fallback.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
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

@Service("xeroxConvAuthManager")
public class XeroxConvAuthManagerImpl implements XeroxConvAuthManager {

    private static final Logger logger = LoggerFactory.getLogger(XeroxConvAuthManagerImpl.class);

    /**
     * Holds the live sessions, looked up by session id, remote address or device id; background
     * login and logout threads add and remove entries here alongside request threads.
     */
    private final ConvAuthSessions _sessions = new ConvAuthSessions();
    /**
     * Shared counter giving each new session id a unique numeric suffix across both the 'u-' and
     * 'c-' id forms.
     */
    private final AtomicInteger _sessionUniqueId = new AtomicInteger();
    /**
     * Per-device lists of job account entries, keyed by job id or by 'user:' plus a user name.
     * They are filled when accounts are chosen or jobs are costed, and read and removed when job
     * logs are updated.
     */
    private final JobAccountCache _jobAccountCache = new JobAccountCache();
    /**
     * Per-device store of comment and invoice settings that hands back a numeric key, which is
     * later embedded in, or parsed from, account strings.
     */
    private final AccountSettingsCache _accountSettingsCache = new AccountSettingsCache();

    /**
     * In-memory capabilities per device, created lazily by loadCapabilities; only the UI-register
     * flag is seeded from stored config, the rest change only through the register calls.
     */
    private final Map<Long, XeroxDeviceCapabilities> _capabilitiesByDeviceId = new ConcurrentHashMap<>();
    private final ExtDeviceAPI _extDeviceAPI;
    private final XeroxManager _xeroxManager;
    private final EventBus eventBus;

    /**
     * Magnetic stripe track used when none is configured, or when card data does not come from the
     * device's own reader.
     */
    private static final int DEFAULT_TRACK = 2;
    /**
     * Number of initiate-login tries made by login for a device-initiated session.
     */
    private static final int MAX_LOGIN_ATTEMPTS = 3;
    /**
     * Exact fault reason text that makes login retry instead of giving up.
     */
    private static final String NOT_ALLOWED_MSG_TRY_AGAIN_LATER = "Not allowed at this time; try again later.";
    /**
     * Prefix that turns a user name into a job-id-like key in the job account cache, so selections
     * can be stored per user as well as per job.
     */
    private static final String USERNAME_ACCOUNT_PREFIX = "user:";

    @Autowired
    public XeroxConvAuthManagerImpl(final ExtDeviceAPI extDeviceAPI, final XeroxManager xeroxManager,
                                    final EventBus eventBus) {
        _extDeviceAPI = extDeviceAPI;
        _xeroxManager = xeroxManager;
        this.eventBus = eventBus;
    }

    @PostConstruct
    void init() {
        // Registration lets the event bus deliver AccountSelectedEvent to handleAccountSelected;
        // destroy undoes it.
        eventBus.register(this);
    }

    @PreDestroy
    void destroy() {
        eventBus.unregister(this);
    }

    @Override
    public void registerUIRegisterSupport(final long deviceId, final boolean supportsUIRegister) {

        // The config is written only when the reported value differs from the cached one, so
        // repeated registrations with the same value cost no write. The cached object is updated
        // too, because loadCapabilities reads the stored config only the first time a device is
        // seen.
        XeroxDeviceCapabilities c = loadCapabilities(deviceId);

        boolean v = c.isSupportsUIRegister();

        if (v != supportsUIRegister) {
            logger.debug("Update support UI config to disk because value has changed");

            c.setSupportsUIRegister(supportsUIRegister);
            _extDeviceAPI.setDeviceConfig(
                    deviceId,
                    "ext-device.xerox.supports-ui-registration",
                    supportsUIRegister ? "Y" : "N");
        }
    }

    @Override
    public void registerJobLimitsSupport(final long deviceId, final boolean supportsJobLimits) {
        XeroxDeviceCapabilities c = loadCapabilities(deviceId);
        c.setSupportsJobLimits(supportsJobLimits);
    }

    @Override
    public void registerDeviceCapabilities(final long deviceId,
            final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
        // These capabilities go straight to the device API and are not kept in the local
        // capabilities cache.
        _extDeviceAPI.setDeviceCapabilities(deviceId, capabilities);
    }

    private XeroxDeviceCapabilities loadCapabilities(final long deviceId) {
        // computeIfAbsent builds the entry once per device id, so the stored config is read only
        // on first access. A value such as 'yes' sets the flag, any other non-blank value clears
        // it, and a blank value leaves the new object's default.
        XeroxDeviceCapabilities retrieved = _capabilitiesByDeviceId.computeIfAbsent(deviceId, d -> {
            logger.debug("Load xerox capabilities. Device Id: {}", deviceId);
            XeroxDeviceCapabilities c = new XeroxDeviceCapabilities();
            String value = _extDeviceAPI.getDeviceConfig(deviceId,
                    "ext-device.xerox.supports-ui-registration");
            if (StringUtils.isNotBlank(value)) {
                c.setSupportsUIRegister(value.toUpperCase().startsWith("Y"));
            }
            return c;
        });
        return retrieved;
    }

    @Override
    public void registerLatestSupportedBrowser(final long deviceId, final EIPBrowser browser) {
        XeroxDeviceCapabilities c = loadCapabilities(deviceId);
        c.setLatestSupportedBrowser(browser);
    }

    @Override
    public void registerScannerMediaSize(
            final long deviceId,
            final Map<FeedOrientation, PaperDimension> maxMediaSize) {
        XeroxDeviceCapabilities c = loadCapabilities(deviceId);
        c.setScannerMaxMediaSize(maxMediaSize);

    }

    @Override
    public void registerNativeKeyboardSupport(final long deviceId, final boolean nativeKeyboardSupported) {
        XeroxDeviceCapabilities c = loadCapabilities(deviceId);
        c.setNativeKeyboardSupported(nativeKeyboardSupported);
    }

    @Override
    public boolean isSupportsUIRegister(final long deviceId) {
        return loadCapabilities(deviceId).isSupportsUIRegister();
    }

    @Override
    public boolean isSupportsAccountSelectionByApp(final long deviceId) {
        // Account selection by the app needs both UI registration support from the device and the
        // select-account setting.
        return isSupportsUIRegister(deviceId) &&
                getDeviceConfigBoolean(deviceId, "ext-device.xerox.select-account");
    }

    @Override
    public boolean isSupportsJobLimits(final long deviceId) {
        XeroxDeviceCapabilities c = loadCapabilities(deviceId);
        // The job limits flag is never read from config; only registerJobLimitsSupport changes it.
        return c != null && c.isSupportsJobLimits();
    }

    @Override
    public Optional<EIPBrowser> getLatestSupportedBrowser(final long deviceId) {
        XeroxDeviceCapabilities c = loadCapabilities(deviceId);
        return Optional.ofNullable(c.getLatestSupportedBrowser());
    }

    @Override
    public Map<FeedOrientation, PaperDimension> getScannerMaxMediaSize(final long deviceId) {
        XeroxDeviceCapabilities c = loadCapabilities(deviceId);
        return c.getScannerMaxMediaSize();
    }

    @Override
    public boolean isNativeKeyboardSupported(final long deviceId) {
        // The force-widget-keyboard setting wins over whatever the device reported, so a 'Y' there
        // always yields false.
        if (getDeviceConfigBoolean(deviceId, "ext-device.xerox.force-widget-keyboard")) {
            return false;
        }

        XeroxDeviceCapabilities c = loadCapabilities(deviceId);
        return c.isNativeKeyboardSupported();
    }

    @Override
    public Optional<Boolean> isEnhancedClickHandlingEnabled(final long deviceId) {
        String value = getDeviceConfig(deviceId, "ext-device.xerox.enable-enhanced-click-handling");
        // Returns empty for null, blank or exactly 'DEFAULT', leaving the choice to the caller.
        // Otherwise a value starting with 'Y' in any case gives true, e.g. 'yes' gives true and
        // 'N' gives false.
        return Optional.ofNullable(value)
                .filter(StringUtils::isNotBlank)
                .filter(v -> !"DEFAULT".equals(v))
                .map(v -> v.toUpperCase().startsWith("Y"));
    }

    @Override
    public void deviceInitiatedSession(
            final long deviceId,
            final String remoteAddr,
            List<String> authDetailXml) {

        // Card data decides between two paths: a swipe while a session exists is treated as a
        // logout request, while a swipe with no session, or a button press with no card data,
        // starts a new session.
        boolean validCard = XeroxCardUtils.validCardReaderData(authDetailXml);
        if (validCard) {

            ConvAuthSession existingSession = getSession(deviceId);

            if (existingSession != null) {

                // With swipe-to-logout disabled the swipe is dropped and the current session
                // continues untouched.
                if (!getDeviceConfigBoolean(deviceId, "ext-device.xerox.swipe-to-logout")) {
                    logger.debug("Ignore card swipe with user logged in and do NOT do swipe to logout");
                    return;
                }

                logger.debug("Card read with existing session, trigger logout. Session: {}", existingSession);

                String sessionId = existingSession.getSessionId();

                // Logout runs on its own thread after a 350 ms pause, so this device callback can
                // finish before the request goes out. No new session is created on this path, and
                // errors are only logged because no caller waits for the result.
                Threads.start("force-logout-for-card, session: " + sessionId, () -> {
                    try {
                        Thread.sleep(350L);

                        String msgToUser = "";
                        String residualText = "";
                        String loggedText = "Logged out by card swipe.";
                        forceLogout(sessionId, msgToUser, residualText, loggedText);

                    } catch (Throwable e) {
                        logger.error("Unable to initiate logout from device from card swipe: {}", e.getMessage(), e);
                    }
                });

                return;
            }
        }

        // Ids for device-initiated sessions take the form 'u-' plus device id plus counter, e.g.
        // device 42 with counter value 7 gives 'u-42-7'; card-reader sessions use 'c-' instead.
        String sessionId = "u-" + deviceId + "-" + _sessionUniqueId.incrementAndGet();

        // The session is stored before login starts, so lookups by device id find it while the
        // initiate-login request is in flight.
        ConvAuthSession session = createNewSession(deviceId, sessionId, remoteAddr);

        if (validCard) {
            // Card data is ignored when the device's auth options disallow card login; the session
            // then proceeds as a plain login.
            if (!session.getAuthOptions().isAllowLoginByCard()) {
                logger.debug("Auth XML recevied but card login disabled, so ignore");

            } else {

                logger.debug("Process the authDetailXML to retrieve card number.");

                // Only the first card detail entry is parsed, using the tracks chosen in
                // createNewSession. A blank result marks a bad swipe in the session rather than
                // aborting the login.
                String cardNo = XeroxCardUtils.extractCardNumber(session.getMagStripeTracks(), authDetailXml.getFirst());
                if (StringUtils.isBlank(cardNo)) {
                    session.setLoginState(ConvAuthSession.LoginState.BadCardSwipe);
                } else {
                    session.setSwipedCardNumber(cardNo);
                    session.setLoginState(ConvAuthSession.LoginState.CardSwiped);
                }
            }

        } else {
            logger.debug("No valid authDetailXML data and so probably just an 'Alternate Login' button push");
        }

        // Login runs asynchronously; if every attempt fails, login removes the session created
        // above.
        Threads.start("xerox-conv-init-login, sess: " + sessionId + ", device id: " + deviceId, () -> {
            login(remoteAddr, sessionId, session, MAX_LOGIN_ATTEMPTS);
        });
    }

    /**
     * Sends initiate-login up to maxAttempts times, pausing 350 ms before every try including the
     * first. Only a NotAllowed fault whose reason equals the try-again text leads to another try;
     * any other fault ends the loop at once. With 3 attempts all refused as try-again-later, the
     * session is removed after about 1 s of waits.
     */
    private void login(String remoteAddr, String sessionId, ConvAuthSession session, int maxAttempts) {

        ConvAuthSoapOutbound ob = new ConvAuthSoapOutbound(remoteAddr);
        boolean succeeded = false;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {

            try {
                Thread.sleep(350L);

                if (attempt > 0) {
                    logger.debug("Attempting to initiate login again. Attempt number {} of {} attempts.", attempt + 1, maxAttempts);
                }

                ob.initiateLogin(sessionId);
                succeeded = true;
                logger.debug("Initiate login sent for session. Card: {}", session.getSwipedCardNumber());
                break;

            } catch (NotAllowedException_Exception e) {
                NotAllowedException fi = e.getFaultInfo();
                logger.error(
                        "Not allowed exception initiating login based on user input. Card: {} - Reason: {}, " +
                                "current session: {}",
                        session.getSwipedCardNumber(), fi.getReason(), fi.getCurrentSession(), e);

                // Retry only when the device says to try again later (up to maxAttempts).
                if (NOT_ALLOWED_MSG_TRY_AGAIN_LATER.equals(fi.getReason())) {
                    continue;
                }
                break;

            } catch (UnauthorizedException_Exception e) {
                logger.error("Unauthorized exception initiating login based on user input: {}", e.getMessage(), e);
                break;

            } catch (Throwable e) {
                logger.error("Error occurred trying to initiate device login. {}", e.getMessage(), e);
                break;
            }
        }

        // If login failed, clean up the session.
        if (!succeeded) {
            // Removing the session keeps a failed login from leaving an entry that
            // getSession(deviceId) would still return.
            _sessions.removeSession(sessionId);
        }
    }

    @Override
    public ConvAuthSession getSession(@Nullable final String sessionID,
                                      final String remoteAddress) {

        // A session id takes priority; the remote address is consulted only when the id is null.
        return sessionID != null ?
                _sessions.getSession(sessionID) :
                _sessions.getSessionForRemoteAddr(remoteAddress);
    }

    @Override
    public ConvAuthSession getSession(final long deviceId) {
        return _sessions.getSessionForDeviceId(deviceId);
    }

    @Override
    public void closeSession(final String sessionId, final String remoteAddress) {

        // Lookup and removal are chained so that events are posted only for a session that was
        // actually removed; an unknown session posts nothing.
        Optional<ConvAuthSession> removedSession = Optional.ofNullable(getSession(sessionId, remoteAddress))
                .map(session -> _sessions.removeSession(session.getSessionId()));
        removedSession.ifPresent(session ->
        {
            // Logout events and the ready-to-login status are published for the device the removed
            // session belonged to.
            eventBus.post(new LogoutCompletedEvent(session.getDeviceId()));
            eventBus.post(new UserLogoutEvent(session.getDeviceId(), session.getUserName()));
            _extDeviceAPI.updateDeviceStatus(session.getDeviceId(), false,
                    Messages.getString(XeroxConvAuthManager.class, "device-ready-to-login"));

        });

        // The device login record is cleared by the given address when one is supplied, otherwise
        // by the removed session's own address. With a blank address and no session, nothing is
        // cleared.
        if (StringUtils.isNotBlank(remoteAddress)) {
            _xeroxManager.clearDeviceLogin(remoteAddress);

        } else {
            removedSession.ifPresent(convAuthSession -> _xeroxManager.clearDeviceLogin(convAuthSession.getRemoteAddr()));
        }
    }

    /**
     * Sends the device a force-logout for the session, then closes it locally in the finally
     * block. The close runs after success, after the device reports it cannot abort started jobs
     * or has no such session (both only logged), and after any other failure, which is rethrown as
     * ApplicationException. closeSession receives an empty address, so it clears the login using
     * the session's stored address.
     */
    @Override
    public void forceLogout(final String sessionId,
                            final String msgToUser,
                            final String residualText,
                            final String loggedText) {

        ConvAuthSession session = _sessions.getSession(sessionId);

        // An unknown id is only logged, so a second call for an already closed session returns
        // here.
        if (session == null) {
            logger.debug("Cannot force logout for session. Session id does not exist: {}", sessionId);
            return;
        }

        logger.debug("Forcing logout of session: {}", session);

        ConvAuthSoapOutbound ob = new ConvAuthSoapOutbound(session.getRemoteAddr());
        try {
            ob.forceLogout(sessionId, loggedText, msgToUser, residualText, true);
        } catch (CannotAbortStartedJobsException_Exception e) {
            logger.debug("When forcing logout, device cannot abort started jobs. {}", e.getMessage());
            return;
        } catch (NoSuchSessionException_Exception e) {
            logger.debug("Device indicated no existing session. Closing session. {}", e.getMessage());
            return;
        } catch (Exception e) {
            throw new ApplicationException("Error forcing logout of user session - " + e.getMessage(), e);
        } finally {
            closeSession(sessionId, "");
        }
    }

    @Override
    public void forceLogoutNoSession(final long deviceId, final String remoteAddress) {
        ConvAuthSoapOutbound convAuthSoapOutbound = new ConvAuthSoapOutbound(remoteAddress);
        try {
            // Empty session id and texts are sent because no session is known. Any failure is
            // swallowed, and the finally block still resets the device status to ready-to-login.
            convAuthSoapOutbound.forceLogout("", "", "", "", true);
        } catch (Exception e) {
            // Errors are ignored.
            return;
        } finally {
            _extDeviceAPI.updateDeviceStatus(deviceId, false,
                    Messages.getString(XeroxConvAuthManager.class, "device-ready-to-login"));
        }
    }

    /**
     * Parses a comma-separated track list from config, e.g. '1, 3' gives [1, 3]. Blank pieces are
     * skipped, and non-numbers and values outside 1 to 3 are logged and dropped, so '4,x' yields
     * nothing and falls back to [2]. Duplicates are kept as given.
     */
    private List<Integer> getMagStripeTracks(final long deviceId, final String remoteAddr) {

        String v = _extDeviceAPI.getDeviceConfig(deviceId,
                "ext-device.xerox.card.magstripe-track-no");

        List<Integer> magStripeTracks = new ArrayList<>();
        String[] parts = v.split(",");
        for (String trackStr : parts) {
            if (StringUtils.isNotBlank(trackStr)) {
                try {
                    trackStr = StringUtils.strip(trackStr);
                    int magStripeTrack = Integer.parseInt(trackStr);
                    if (magStripeTrack < 1 || magStripeTrack > 3) {
                        logger.error("Magstripe track number out of range ({}) defined for device: {} ({}). " +
                                        "Must be between 1, 2 or 3.",
                                v, deviceId, remoteAddr);

                    } else {
                        magStripeTracks.add(magStripeTrack);
                    }

                } catch (NumberFormatException nfe) {
                    logger.error("Invalid magstripe track number ({}) defined for device: {} ({}).",
                            trackStr, deviceId, remoteAddr);
                }
            }
        }

        if (magStripeTracks.isEmpty()) {
            logger.debug("For magstripe on device: {} using default track: {}", deviceId, DEFAULT_TRACK);
            magStripeTracks.add(DEFAULT_TRACK);
        }

        return magStripeTracks;
    }

    private ConvAuthSession createNewSession(final long deviceId,
                                             final String sessionId,
                                             String remoteAddr) {
        AuthenticationOptions authOptions = _extDeviceAPI.getAuthenticationOptions(deviceId);

        List<Integer> magStripeTracks;
        // The configured track list is read only when card login is allowed and no network card
        // reader is enabled; both other cases use the default track alone.
        if (!authOptions.isAllowLoginByCard()) {
            magStripeTracks = Collections.singletonList(DEFAULT_TRACK);

        } else if (authOptions.getNetworkCardReaderConfig().isNetworkCardReaderEnabled()) {
            magStripeTracks = Collections.singletonList(DEFAULT_TRACK);

        } else {
            magStripeTracks = getMagStripeTracks(deviceId, remoteAddr);
        }

        ConvAuthSession session =
                new ConvAuthSession(deviceId, sessionId, authOptions, magStripeTracks, remoteAddr);
        // Adding the session here publishes it before either caller starts a background thread
        // that may remove it.
        _sessions.addSession(session);
        return session;
    }

    @Override
    public void registerLogin(final long deviceId,
                              final String remoteAddr,
                              final String userName) {
        _xeroxManager.registerDeviceLogin(deviceId, remoteAddr, userName);
    }

    @Override
    public void receivedCardRead(final long deviceId, final String deviceAddr, final String cardNo) {

        if (logger.isDebugEnabled()) {
            logger.debug("Received card read for device id: {}, Addr: {}, card: {}", deviceId, deviceAddr, cardNo);
        }

        ConvAuthSession session = _sessions.getSessionForDeviceId(deviceId);

        // A previous card session without any activity is discarded and a new one created.
        if (session != null
                && StringUtils.isNotBlank(session.getSwipedCardNumber())
                && !session.hasActivitySinceCreation()) {
            // A session that already holds a swiped card but shows no activity is replaced, so a
            // second swipe before anything else happened starts a fresh login instead of a logout.
            logger.debug("Found previous card session without any activity. Removing and re-creating.");
            _sessions.removeSession(session.getSessionId());
            session = null;
        }

        if (session == null) {

            // Card-reader session ids use the 'c-' prefix with the same shared counter, e.g.
            // 'c-42-8'.
            String newSessionId = "c-" + deviceId + "-" + _sessionUniqueId.incrementAndGet();
            session = createNewSession(deviceId, newSessionId, deviceAddr);
            session.setSwipedCardNumber(cardNo);
            session.setLoginState(ConvAuthSession.LoginState.CardSwiped);

            // Unlike the device-initiated path, there is a single attempt with no delay; on
            // failure the new session is removed.
            Threads.start("init-session-for-card, session: " + newSessionId, () ->
            {
                ConvAuthSoapOutbound ob = new ConvAuthSoapOutbound(deviceAddr);
                try {
                    ob.initiateLogin(newSessionId);

                } catch (Throwable e) {
                    logger.error("Unable to initiate login to device from card swipe: {}", e.getMessage(), e);
                    _sessions.removeSession(newSessionId);
                }
            });

        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Card swiped for existing session: {}. Trigger force logout.", session);
            }

            // The existing session is reset and given the new card number before the asynchronous
            // force logout is sent for its id.
            session.reset();
            session.setSwipedCardNumber(cardNo);
            session.setLoginState(ConvAuthSession.LoginState.CardSwiped);


            String sessionId = session.getSessionId();

            Threads.start("force-logout-for-net-card, session: " + sessionId, () -> {
                try {
                    String msgToUser = "";
                    String residualText = "";
                    String loggedText = "Logged out by card swipe.";
                    forceLogout(sessionId, msgToUser, residualText, loggedText);

                } catch (Throwable e) {
                    logger.error("Unable to initiate logout from device from net card swipe: {}", e.getMessage(), e);
                }

            });
        }
    }

    @Override
    public boolean hasSufficientBalanceToLogin(
            final long deviceId, final String username, final Long sharedAccountId) {

        return _xeroxManager.hasSufficientBalanceToLogin(deviceId, username, sharedAccountId);
    }

    @Override
    public Optional<Long> getCurrentAccountId(final long deviceId) {

        ConvAuthSession currentSession = getSession(deviceId);
        if (currentSession == null) {
            logger.debug("No current session to retrieve account id.");
            return Optional.empty();
        }

        // A session not yet in a logged-in state reports no account, the same as no session; a
        // logged-in session with no shared account also gives empty.
        if (!ConvAuthSession.LoginState.isInLoggedInState(currentSession.getLoginState())) {
            logger.debug("Current session is not in logged in state: {}", currentSession);
            return Optional.empty();
        }

        return Optional.ofNullable(currentSession.getSharedAccountId());
    }

    @Override
    public void setJobAccountInfoFromCurrentSession(
            final long deviceId, final String jobId, final double cost) {

        ConvAuthSession session = getSession(deviceId);
        if (session == null) {
            logger.debug("No current session set in order to store account info for job device: {} jobid: {}",
                    deviceId, jobId);
            return;
        }

        // Takes a snapshot of user, shared account, comment and invoice flag from the device's
        // current session and stores it as a cache entry for the job.
        logger.debug("Getting from session: user={}, acct={}, comment={}, invoice={}",
                session.getUserName(), session.getSharedAccountId(), session.getComment(), session.isShowOnInvoice());

        JobAccountCache.JobAccountInfo info =
                new JobAccountCache.JobAccountInfo(jobId, cost, session.getUserName(), session.getSharedAccountId(),
                        session.getComment(), session.isShowOnInvoice());

        updateJobAccountInfo(deviceId, info);
    }

    @Override
    public void setJobAccountInfoFromPayload(
            final long deviceId, final String jobId, final double cost,
            final String payloadUserName, @Nullable final Long payloadAccountId,
            @Nullable final Long payloadAccountKey) {

        // Get comment and invoice option from account settings cache based on the account
        Optional<AccountSettingsCache.AccountSettingsInfo> settingsInfo = payloadAccountKey == null
                ? Optional.empty()
                : getAccountSettingsInfo(deviceId, payloadAccountKey);

        String comment = settingsInfo.map(AccountSettingsCache.AccountSettingsInfo::getComment).orElse("");
        boolean invoiced = settingsInfo.map(AccountSettingsCache.AccountSettingsInfo::isInvoiced).orElse(false);

        logger.debug("Getting from payload: user={}, acct={}, comment=\"{}\", invoice={}",
                payloadUserName, payloadAccountKey, comment, invoiced);

        JobAccountCache.JobAccountInfo info =
                new JobAccountCache.JobAccountInfo(jobId, cost, payloadUserName, payloadAccountId, comment, invoiced);

        updateJobAccountInfo(deviceId, info);
    }

    private void updateJobAccountInfo(long deviceId, JobAccountCache.JobAccountInfo info) {
        // With charge-by-start-time enabled, entries under the same key accumulate: the existing
        // list is pruned of expired entries and the new one appended, so each job can later be
        // matched to the account active at its start. Otherwise a new list holding only this entry
        // is stored.
        boolean chargeByJobStartTime =
                getDeviceConfigBoolean(deviceId, "ext-device.xerox.dmp-device-charge-account-by-start-time");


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

        // The new entry always goes last, which getLastSelectedJobAccount relies on to mean most
        // recent.
        accountInfoList.add(info);

        _jobAccountCache.addAccountInfo(deviceId, info.getJobId(), accountInfoList);

        logger.debug("Setting Job Account Info for deviceId: {} info: {}", deviceId, info);
    }

    @Override
    public void setJobAccountInfoForUserFromCurrentSession(final long deviceId) {
        ConvAuthSession session = getSession(deviceId);
        if (session == null) {
            logger.debug("No current session set in order to store account selection info for device: {}", deviceId);
            return;
        }

        // Create jobId-ish key from the username.
        String userKey = USERNAME_ACCOUNT_PREFIX + session.getUserName();

        // The selection is stored with cost 0.00 under the 'user:' key.
        // updateXeroxJobLogWithAccountInfo falls back to this key, built from the job's user id,
        // when no entry exists for the job id.
        setJobAccountInfoFromCurrentSession(deviceId, userKey, 0.00);
    }

    private List<JobAccountCache.JobAccountInfo> getJobAccountInfo(final long deviceId, final String jobId) {
        return _jobAccountCache.getAccountInfo(deviceId, jobId);
    }

    private void removeJobAccountInfo(final long deviceId, final String jobId) {
        // The current entries are fetched only for the debug message, so this extra lookup is
        // skipped unless debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Removing Job Account Info for deviceId: {} info: {}", deviceId,
                    getJobAccountInfo(deviceId, jobId));
        }

        _jobAccountCache.removeAccountInfo(deviceId, jobId);
    }

    @Override
    public double getCostForAllCurrentJobs(final long deviceId, final String username, final Long accountId) {

        // A null account id is logged as the personal account; the summing itself is done by the
        // job account cache.
        logger.debug("Getting sum of costs for all current jobs on deviceId: {}accountId: {}",
                deviceId, accountId == null ? "personal" : accountId);

        return _jobAccountCache.getCostForAllCurrentJobs(deviceId, username, accountId);
    }

    /**
     * Fills account, invoice and comment on each job log entry. A job whose account string already
     * carries a settings key gets its account id from that string and its invoice and comment from
     * the settings cache. Other jobs are matched first by job id, then by the 'user:' key for the
     * job's user. With several entries, the latest one is used, or, when charge-by-start-time is
     * on and the job has a start time, the latest one dated before the start.
     */
    @Override
    public void updateXeroxJobLogWithAccountInfo(
            final long deviceId, final List<XeroxDeviceConnection.XeroxJob> jobs) {

        boolean findAccountByStartTime =
                getDeviceConfigBoolean(deviceId, "ext-device.xerox.dmp-device-charge-account-by-start-time");

        for (XeroxDeviceConnection.XeroxJob job : jobs) {

            // Every job is marked as not needing a further lookup, whether or not any account data
            // is found.
            job.setLookupRequired(false);

            String jobId = job.getJobId();

            String acctIdStr = job.getAccountId();
            Optional<Long> acctKey = XeroxConvAuthManager.accountKeyStringToAccountKey(acctIdStr);
            if (acctKey.isPresent()) {

                Optional<Long> acctId = XeroxConvAuthManager.accountKeyStringToAccountId(acctIdStr);

                logger.debug("Job {} already has a proper accountId {}, so no extra processing required", jobId,
                        acctId);
                // The raw account string is replaced by the account id parsed from it.
                job.setAccountId(Long.toString(acctId.get()));

                // Look up invoice and comment from account settings cache based on the account
                Optional<AccountSettingsCache.AccountSettingsInfo> info = getAccountSettingsInfo(deviceId, acctKey.get());

                // When the key is not in the settings cache, the job keeps its existing invoice
                // and comment values.
                if (info.isPresent()) {
                    job.setInvoice(info.get().isInvoiced());
                    job.setComment(info.get().getComment());
                }

                logger.debug("Setting invoice {} and comment \"{}\"", job.getInvoice(), job.getComment());

                // Otherwise look up the cached account info by job id, then by username.
            } else {
                logger.debug("Job {} does not have session API acct id in it", jobId);

                List<JobAccountCache.JobAccountInfo> acctInfoList = getJobAccountInfo(deviceId, jobId);
                logger.debug("Looking up job id {} and got acct info: {}",
                        jobId, acctInfoList == null ? "nothing" : acctInfoList);

                if (acctInfoList == null) {
                    // Clearing jobId keeps the username-keyed entry from being removed at the end
                    // of the loop, so it can serve later jobs from the same user; entries found by
                    // job id, or jobs that carried a key, do go through removal.
                    jobId = null;
                    acctInfoList = getJobAccountInfo(deviceId, USERNAME_ACCOUNT_PREFIX + job.getUserId());
                    logger.debug("Looking up username {}{} and got acct info: {}",
                            USERNAME_ACCOUNT_PREFIX, job.getUserId(), acctInfoList == null ? "nothing" : acctInfoList);
                }

                if (acctInfoList != null) {
                    JobAccountCache.JobAccountInfo acctInfo;
                    // Without start-time matching, or when the job has no start time, the most
                    // recently added entry wins.
                    if (!findAccountByStartTime || job.getJobStartTime() == null) {
                        acctInfo = getLastSelectedJobAccount(acctInfoList);

                    } else {
                        acctInfo = getJobAccountBeforeJobStartTime(job, acctInfoList);
                    }

                    logger.debug("Update Xerox job for device: {} acctid: {}", deviceId, acctInfo.getAccountId());

                    job.setInvoice(acctInfo.isInvoiced());
                    job.setComment(acctInfo.getComment());

                    if (acctInfo.getAccountId() != null) {
                        job.setAccountId(acctInfo.getAccountId().toString());

                    } else {
                        // A null account id in the entry is written as a null account on the job.
                        job.setAccountId(null);
                    }
                }
            }

            if (jobId != null) {
                removeJobAccountInfo(deviceId, jobId);
            }
        }
    }

    /**
     * Removes in place the entries dated before now minus the cache timeout. With a 30 minute
     * timeout at 10:30, an entry from 09:59 is dropped and one from exactly 10:00 is kept.
     */
    private void pruneExpiredJobAccountInfos(final long deviceId, final String userId,
                                             final List<JobAccountCache.JobAccountInfo> accountInfoList) {

        long timeoutMins = getAccountCacheTimeoutConfig(deviceId);

        long dateNowMillis = new Date().getTime();
        long expiryDateMillis = dateNowMillis - TimeUnit.MINUTES.toMillis(timeoutMins);
        Date expiryPeriod = new Date(expiryDateMillis);

        logger.debug("Pruning job accounts for device {} if older than {} mins. Accounts: {}",
                deviceId, timeoutMins, accountInfoList);
        boolean expiredAccountsRemoved = accountInfoList.removeIf(info -> info.getDate().before(expiryPeriod));
        if (expiredAccountsRemoved) {
            logger.debug("After pruning job accounts list for device {}: {}", deviceId, accountInfoList);
        }
    }

    /**
     * Keeps entries strictly earlier than the job start, sorts them by date and takes the last,
     * which is the latest selection before the job began. For entries at 10:00 and 10:05 and a
     * start at 10:03, the 10:00 entry is chosen. If none precede the start, the last entry of the
     * unsorted list is used instead.
     */
    private JobAccountCache.JobAccountInfo getJobAccountBeforeJobStartTime(XeroxDeviceConnection.XeroxJob job,
                                                           final List<JobAccountCache.JobAccountInfo> accountInfoList) {
        List<JobAccountCache.JobAccountInfo> filteredList = accountInfoList.stream()
                .filter(info -> info.getDate().before(job.getJobStartTime()))
                .sorted(Comparator.comparing(JobAccountCache.JobAccountInfo::getDate))
                .collect(Collectors.toList());

        long count = filteredList.size();

        return getLastSelectedJobAccount(count >= 1 ? filteredList : accountInfoList);
    }

    private JobAccountCache.JobAccountInfo getLastSelectedJobAccount(final List<JobAccountCache.JobAccountInfo> accountInfoList) {
        // The last element counts as the latest because updateJobAccountInfo always appends new
        // entries at the end.
        return accountInfoList.getLast();
    }

    @Override
    public Locale getLocaleOverride(final long deviceId) {
        // A non-blank locale-override value is converted with LocaleUtils; a blank one falls back
        // to the user locale reported by the device API.
        return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.locale-override"))
                .filter(StringUtils::isNotBlank)
                .map(
                        lang -> {
                            logger.debug("Using configured language: {}", lang);
                            return LocaleUtils.getLocaleFromString(lang);
                        })
                .orElseGet(() -> _extDeviceAPI.getUserLocale(deviceId));
    }

    @Override
    public void addAccountCacheForDevice(final long deviceId) {
        // Both caches get the same timeout from getAccountCacheTimeoutConfig, which is evaluated
        // once for each cache.
        _jobAccountCache.addAccountCacheForDevice(deviceId, getAccountCacheTimeoutConfig(deviceId));
        _accountSettingsCache.addAccountCacheForDevice(deviceId, getAccountCacheTimeoutConfig(deviceId));
    }

    @Override
    public void removeAccountCacheForDevice(final long deviceId) {
        _jobAccountCache.removeAccountCacheForDevice(deviceId);
        _accountSettingsCache.removeAccountCacheForDevice(deviceId);
    }

    @Override
    public boolean getDeviceConfigBoolean(final long deviceId, final String key) {
        // Any value starting with 'Y' or 'y' counts as true, e.g. 'Yes'; every other value,
        // including 'DEFAULT', is false.
        String v = _extDeviceAPI.getDeviceConfig(deviceId, key);
        return v.toUpperCase().startsWith("Y");
    }

    @Override
    public boolean getDeviceConfigBooleanDefault(final long deviceId, final String key, boolean defaultVal) {
        String v = _extDeviceAPI.getDeviceConfig(deviceId, key);
        // 'DEFAULT' in any letter case selects the caller's default; other values follow the same
        // 'Y' prefix rule as getDeviceConfigBoolean.
        if (v.equalsIgnoreCase("DEFAULT")) {
            return defaultVal;
        }

        return v.toUpperCase().startsWith("Y");
    }

    @Override
    public int getDeviceConfigInt(final long deviceId, final String key, int defaultValue) {
        String v = getDeviceConfig(deviceId, key);

        // Only the exact upper-case 'DEFAULT' selects the default here. A value that does not
        // parse, such as '12a' or ' 5', is logged and also yields the default.
        if ("DEFAULT".equals(v)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
            logger.error("Got invalid int value '{}' of config key {} for device: {}. Return default int value: {}",
                    v, key, deviceId, defaultValue);

            return defaultValue;
        }
    }

    @Override
    public long getDeviceConfigLong(final long deviceId, final String key, long defaultValue) {
        String v = getDeviceConfig(deviceId, key);

        // Same rules as getDeviceConfigInt, parsed as a long.
        if ("DEFAULT".equals(v)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(v);
        } catch (NumberFormatException nfe) {
            logger.error("Got invalid long value '{}' of config key {} for device: {}. Return default long value: {}",
                    v, key, deviceId, defaultValue);

            return defaultValue;
        }
    }

    @Override
    public String getDeviceConfig(final long deviceId, final String key) {
        return _extDeviceAPI.getDeviceConfig(deviceId, key);
    }

    private long getAccountCacheTimeoutConfig(final long deviceId) {
        long defaultTimeout;

        // Devices with job limits support use a shorter cache timeout.
        if (isSupportsJobLimits(deviceId)) {
            defaultTimeout = 30;
            // Other devices keep job account info for a full day.
        } else {
            defaultTimeout = 24 * 60;
        }

        // A blank value, or 'DEFAULT' in any case, keeps the default above. A parsed value is
        // raised to at least 1 minute, so '0' or '-5' gives 1, and an unparsable value such as
        // '30m' also falls back to the default.
        String v = _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.account-cache-timeout-mins");

        if (StringUtils.isBlank(v) || v.equalsIgnoreCase("DEFAULT")) {
            return defaultTimeout;
        }

        long timeout;
        try {
            timeout = Long.parseLong(v);
            timeout = Long.max(1, timeout);
        } catch (NumberFormatException e) {
            timeout = defaultTimeout;
        }

        return timeout;
    }

    @Override
    public boolean isSharedAccountIdSet(final long deviceId) {
        ConvAuthSession s = getSession(deviceId);
        // No session is reported as no shared account set.
        if (s == null) {
            logger.debug("No current session to retrieve whether account is is set or not.");
            return false;
        }

        return s.isSharedAccountIdSet();
    }

    @Subscribe
    public void handleAccountSelected(final AccountSelectedEvent accountSelectedEvent) {

        // Events for devices not registered with the Xerox manager are ignored.
        if (!_xeroxManager.isDeviceRegistered(accountSelectedEvent.getDeviceId())) {
            return;
        }

        SharedAccount acct = accountSelectedEvent.getAccount();
        long acctId = acct.getAccountId();
        // The settings are cached before the session check, so the comment and invoice choice are
        // stored and a key returned even when no session is active.
        Optional<Long> acctKey = setAccountSettingsInfoFromEvent(accountSelectedEvent);

        ConvAuthSession session = getSession(accountSelectedEvent.getDeviceId());
        if (session == null) {
            logger.error("Received account selection event {} with no active session", accountSelectedEvent);
            return;
        }

        // Order matters: setAccountInSession derives the invoice flag from the account's invoice
        // option, and the next line then overwrites it with the flag carried by the event.
        setAccountInSession(accountSelectedEvent, session);
        session.setShowOnInvoice(accountSelectedEvent.isInvoiced());
        session.setComment(accountSelectedEvent.getComment());

        // Records the selection under the 'user:' key, so job log entries with no job-id match can
        // still be charged to this account.
        setJobAccountInfoForUserFromCurrentSession(accountSelectedEvent.getDeviceId());

        // USB print permission is re-evaluated for the newly chosen account; failures there are
        // only logged.
        configureUsbAccess(accountSelectedEvent.getDeviceId(),
                session.getUserName(), accountSelectedEvent.getAccount().getAccountId());

        // With a settings key, the account string for the session combines key and account id;
        // without one it is just the account id, e.g. '57'.
        if (acctKey.isPresent()) {
            String jbaAcctStr = XeroxConvAuthManager.accountIdKeyToMFPSessionString(acctKey.get(), acctId);
            session.setJBAAccountId(jbaAcctStr);

        } else {
            session.setJBAAccountId(Long.toString(acctId));
        }
    }

    private Optional<Long> setAccountSettingsInfoFromEvent(final AccountSelectedEvent accountSelectedEvent) {
        AccountSettingsCache.AccountSettingsInfo info = new AccountSettingsCache.AccountSettingsInfo(
                accountSelectedEvent.getComment(), accountSelectedEvent.isInvoiced());

        Optional<Long> key = _accountSettingsCache.addAccountInfo(accountSelectedEvent.getDeviceId(), info);

        logger.debug("Added new account info: {} to cache and got back key: {}", info, key);

        // An empty key makes handleAccountSelected fall back to the plain account id string.
        return key;
    }

    private Optional<AccountSettingsCache.AccountSettingsInfo> getAccountSettingsInfo(long deviceId, long key) {
        return _accountSettingsCache.getAccountInfo(deviceId, key);
    }

    protected void setAccountInSession(final AccountSelectedEvent accountSelectedEvent,
                                       final ConvAuthSession session) {
        // An account id of -1 means no shared account, so the session's shared account is cleared.
        // Otherwise invoicing is on for the ALWAYS_INVOICE and USER_CHOICE_ON options and off for
        // any other.
        long accountId = accountSelectedEvent.getAccount().getAccountId();
        if (accountId == -1L) {
            session.setSharedAccountId(null);
        } else {
            session.setSharedAccountId(accountId);
            AccountInvoiceOption invoiceOption = accountSelectedEvent.getAccount().getInvoiceOption();
            session.setShowOnInvoice(invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE
                    || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON);
        }
    }

    /**
     * Reads the device's current USB print setting and pushes a new accounting configuration,
     * signed with the configured admin credentials, only when it differs from the wanted value.
     * Every failure, including the read of the current setting, is caught and logged, so account
     * selection carries on.
     */
    protected void configureUsbAccess(final long deviceId, final String username, final long accountId) {
        AccountingMethodConfigPayload payload = null;
        AccessConfigSoapOutbound soap = createAccessConfigSoapOutbound(deviceId);
        try {
            boolean usbPrint = allowUsbPrint(deviceId, username, accountId);
            boolean usbPrintEnabledOnDevice = isUsbPrintEnabledOnDevice(deviceId);
            logger.debug("Configuring USB access for device {}, setting USB print to {}", deviceId, usbPrint);

            if (usbPrintEnabledOnDevice != usbPrint) {
                // Only the USB access part of the payload is filled, the other three parts are
                // null, and the JBA read-only flag is cleared before sending.
                payload = new AccountingMethodConfigPayload(
                        null,
                        null,
                        null,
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
    public boolean isUsbPrintEnabledOnDevice(final long deviceId) throws Exception {
        AccessConfigSoapOutbound soap = createAccessConfigSoapOutbound(deviceId);
        AccountingMethodConfigPayload payload = soap.getAccountingMethodConfiguration();
        // Exceptions from the SOAP read propagate to the caller; configureUsbAccess catches them.
        return payload.getUsbAccess().printFromUSB();
    }

    protected AccessConfigSoapOutbound createAccessConfigSoapOutbound(final long deviceId) {
        // The device is addressed by its configured system host name rather than by a session's
        // remote address.
        String hostName = _extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");
        return new AccessConfigSoapOutbound(hostName);
    }

    /**
     * USB print requires the enable-usb-print setting and, on devices with a copier function,
     * enough balance for the user or the chosen shared account; other devices skip the balance
     * check.
     */
    protected boolean allowUsbPrint(final long deviceId, final String username, final long accountId) {

        boolean usbPrintPermitted =
                getDeviceConfigBoolean(deviceId, "ext-device.xerox.enable-usb-print");

        // -1 means no shared account selected
        Long resolvedAccountId =
                Optional.of(accountId)
                        .filter(id -> -1L != id)
                        .orElse(null);

        return usbPrintPermitted &&
                (!_extDeviceAPI.getDeviceFunctions(deviceId).contains(ExtDeviceFunction.COPIER)
                        || hasSufficientBalanceToLogin(deviceId, username, resolvedAccountId));
    }

    @Override
    public String getWelcomeMessage(final long deviceId) {
        String message = _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.welcome-text");
        // 'DEFAULT' in any case yields null; any other value, including a blank one, is returned
        // unchanged.
        return "DEFAULT".equalsIgnoreCase(message) ? null : message;
    }

    @Override
    public Optional<String> getHeaderBackgroundColorConfig(final long deviceId) {
        // Kept only when ExtDeviceCommon.isNotBlankOrDefault accepts the value; the text color and
        // button label getters below use the same filter.
        return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.header.color"))
                .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    @Override
    public Optional<String> getHeaderTextColorConfig(final long deviceId) {
        return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.header.textcolor"))
                .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    @Override
    public Optional<String> getAccessDeviceButtonLabel(long deviceId) {
        return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId,
                        XeroxEip2SingleFunctionExtDevice.ACCESS_DEVICE_BUTTON_LABEL))
                .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    @Override
    public Optional<String> getIntegratedScanningButtonLabel(long deviceId) {
        return Optional.of(_extDeviceAPI.getDeviceConfig(deviceId,
                        XeroxEip2MultiFunctionExtDevice.INTEGRATED_SCANNING_BUTTON_LABEL))
                .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    @Override
    public boolean skipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, "ext-device.xerox.skip-release-screen-when-no-jobs");
    }

    @Override
    public boolean isDeviceUnlocked(long deviceId) {
        // With no session, the device counts as locked.
        ConvAuthSession s = getSession(deviceId);
        if (s == null) {
            logger.debug("No current session to retrieve whether device is unlocked.");
            return false;
        }

        return s.isDeviceUnlocked();
    }

    @Override
    public void setDeviceUnlocked(long deviceId, boolean deviceUnlocked) {
        // Without a session, the unlocked flag is not stored anywhere and the call has no effect
        // beyond the debug log.
        ConvAuthSession s = getSession(deviceId);
        if (s == null) {
            logger.debug("No current session to set device unlocked.");

        } else {
            s.setDeviceUnlocked(deviceUnlocked);
        }
    }

    @Override
    public boolean isScannedPageCountSupported(long deviceId) {
        // Needs both the scanner function and the enable-preauth setting.
        return _extDeviceAPI.getDeviceFunctions(deviceId).contains(ExtDeviceFunction.SCANNER)
                && getDeviceConfigBoolean(deviceId, "ext-device.xerox.enable-preauth");
    }
}
