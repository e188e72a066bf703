/*
 * JAAS login module that reads a JSON user session from the callback handler, validates it, and
 * stores it in the shared LoginSessionManager. The expected order is initialize, login, then
 * commit or abort, and finally logout. commit adds a Principal built from the session's user info
 * to the Subject and marks a login as in progress. logout resets the shared manager and clears
 * every reference, so the instance must be initialized again before reuse.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import jp.co.fujixerox.xcp.security.auth.callback.CredentialCallback;

public class LoginModule implements javax.security.auth.spi.LoginModule {

    private static final Logger logger = LoggerFactory.getLogger(LoginModule.class.getName());

	static final String XCP_CALLBACK_CARDID = "icCardId";
	static final String XCP_CALLBACK_USER_SESSION = "userSession";

	private Subject _subject;
	private CallbackHandler _handler;
	private Map _sharedState;
	private Principal _loggedOnUser;
	/**
	 * The same manager is shared with other code, so storing or resetting the session here changes
	 * what they see.
	 */
	private final LoginSessionManager _loginSessionManager = LoginSessionManager.getInstance();
	private boolean _debug;

	/**
	 * {@inheritDoc}
	 */
	public void initialize(final Subject subject, final CallbackHandler callbackHandler, final Map sharedState,
			final Map options) {
		
		logger.info("initialize: subject=" + subject.getPrincipals() + ", sharedState=" + sharedState
				+ ", options=" + options);

		_subject = subject;
		_handler = callbackHandler;
		_sharedState = sharedState;

		// Only the exact string "true" enables debug; a missing option leaves it false.
		_debug = "true".equals(options.get("debug"));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean login() throws LoginException {

		logger.info("login: subject=" + _subject.getPrincipals());

		CredentialCallback cardCallback = new CredentialCallback(XCP_CALLBACK_CARDID);
		CredentialCallback userSessionCallback = new CredentialCallback(XCP_CALLBACK_USER_SESSION);
		final CredentialCallback userSessionPartsCallback = new CredentialCallback("userSessionParts");

		CredentialCallback[] callbacks = new CredentialCallback[] { cardCallback, userSessionCallback,
				userSessionPartsCallback, };
		// All three credentials are requested in a single handle() call.
		handleCredentials(callbacks);

		cardCallback.getText();
		String sessionInfo = userSessionCallback.getText();

		// session data too large for one callback is split across numbered parts
		if (XCPUtils.isEmpty(sessionInfo)) {
			logger.info("Check for multi part user session data...");
			try {
				final String parts = userSessionPartsCallback.getText();
				if (!XCPUtils.isEmpty(parts)) {
					// Non-numeric text throws NumberFormatException, caught below, which nulls the
					// session and leads to FailedLoginException. For example "3" requests
					// userSession0, userSession1 and userSession2 and joins their texts in that
					// order.
					final int numParts = Integer.valueOf(parts).intValue();
					// A negative count is rejected through the same catch; zero yields an empty
					// string, which is then treated as missing data.
					if (numParts < 0) {
						throw new NumberFormatException("Negative number of parts: " + numParts);
					}
					logger.info("User session data encoded in " + numParts + " parts");					
                    callbacks = new CredentialCallback[numParts];
					for (int i = 0; i < numParts; i++) {
						callbacks[i] = new CredentialCallback("userSession" + i);
					}
					handleCredentials(callbacks);
					StringBuilder sb = new StringBuilder(100);
					for (int i = 0; i < numParts; i++) {						
						sb.append(callbacks[i].getText());
					}
					sessionInfo = sb.toString();
				}
			} catch (final NumberFormatException e) {
				logger.severe("Number of user session data parts is invalid: " + e);
				sessionInfo = null;
			}
		}

		return login(sessionInfo);
	}

	/**
	 * Turns IOException and UnsupportedCallbackException into LoginException so callers deal with
	 * one exception type.
	 */
	private void handleCredentials(final CredentialCallback[] callbacks) throws LoginException {

		logger.info("handleCredentials: " + XCPUtils.toString(XCPUtils.callbackNames(callbacks)));

		try {
			_handler.handle(callbacks);
		} catch (final IOException e) {
			logger.severe("Login failed: " + e);
			throw new LoginException(e.getLocalizedMessage());
		} catch (final UnsupportedCallbackException e) {
			logger.severe("Login failed: " + e);
			throw new LoginException(e.getLocalizedMessage());
		}
	}

	private boolean login(final String sessionInfo) throws LoginException {
		try {
			// fromJson and validateSession may throw LoginException subtypes, which are logged and
			// rethrown; other exceptions pass through unlogged.
			if (XCPUtils.isEmpty(sessionInfo)) {
				throw new FailedLoginException("Session data is missing");
			}

			final UserSession session = UserSession.fromJson(sessionInfo);
			final boolean status = session.validateSession();
			// Only a valid session is stored and turned into a Principal; an invalid one returns
			// false and leaves state untouched.
			if (status) {
				logger.info("created session: " + session);
				_loginSessionManager.setUserSession(session);
				_loggedOnUser = Principal.getInstance(session.getUserInfo());
				logger.info("login succeeded: " + _loggedOnUser);
			}

			return status;
		} catch (final LoginException ex) {
			logger.severe("Login failed: " + ex);
			throw ex;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean commit() throws LoginException {

		logger.info("commit: user=" + _loggedOnUser);

		// The user is added only if the Subject has no Principal of this type yet; otherwise
		// commit returns false and the in-progress flag is not set.
		if (_subject.getPrincipals(Principal.class).isEmpty()) {
			_subject.getPrincipals().add(_loggedOnUser);
			loginActionInProgress();
			return true;
		}

		return false;
	}

	private void loginActionInProgress() {
		_loginSessionManager.setInProgress(true);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean abort() throws LoginException {
		
		logger.info("abort: user=" + _loggedOnUser);
		
		// Short-circuit: logout runs only when login produced a user, so an abort before login
		// returns false.
		return _loggedOnUser != null && logout();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean logout() throws LoginException {
		logger.info("logout: user=" + _loggedOnUser);
		
		// The null checks cover a second logout, after the first one has already cleared these
		// fields.
		if ((_subject != null) && (_loggedOnUser != null)) {
			_subject.getPrincipals().remove(_loggedOnUser);
		}
		
		logger.info("removed session: " + _loginSessionManager.getUserSession());
		_loginSessionManager.reset();
		_subject = null;
		_loggedOnUser = null;
		_handler = null;
		_sharedState = null;

		return true;
	}

	/**
	 * Reads from the shared manager rather than from this instance, so it reflects whatever
	 * session the manager currently holds.
	 */
	public UserSession getSession() {
		return _loginSessionManager.getUserSession();
	}

}
