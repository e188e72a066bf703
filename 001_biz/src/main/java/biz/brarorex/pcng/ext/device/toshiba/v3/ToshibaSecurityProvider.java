/*
 * Hands an authenticated session across requests by one-time token. saveSession stores a deep copy
 * under a random UUID and returns that token. A later request carrying it as the login-token
 * parameter has the copy copied into the injected UserSession. Pending copies sit in a concurrent
 * map shared by both paths, so saveSession must run before the token's request.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3;

import biz.brarorex.pcng.ext.device.toshiba.controller.Toshiba;

import com.papercut.device.web.security.SecurityProvider;
import com.papercut.device.web.session.UserSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MDS Security Provider: provides a simple "token authentication" mechanism by having the server produce an
 * authentication request token and then provide a user display URL including that token to the device.
 */
@Component
@Toshiba
public class ToshibaSecurityProvider implements SecurityProvider {

	private static final Logger logger = LoggerFactory.getLogger(ToshibaSecurityProvider.class);

	private final UserSession userSession;
	/**
	 * Each token maps to one saved copy, and restoreSession removes it, so a token works only
	 * once.
	 */
	private final ConcurrentMap<String, UserSession> loggedInSessions = new ConcurrentHashMap<>();

	@Autowired
	public ToshibaSecurityProvider(final UserSession userSession) {
		this.userSession = userSession;
		logger.debug("Created {}", ToshibaSecurityProvider.class.getSimpleName());
	}

	@Override
	public boolean handle(final HttpServletRequest request, final HttpServletResponse response) {
		String loginToken = request.getParameter("login-token");
		if (loginToken != null) {
			restoreSession(loginToken);
		}
		// Returns true whether or not a token was present; an unknown token throws instead.
		return true;
	}

	public String saveSession(final UserSession authenticatedSession) {
		final UserSession replicatedSession = authenticatedSession.deepCopy();

		String loginToken = UUID.randomUUID().toString();
		loggedInSessions.put(loginToken, replicatedSession);

		logger.debug("Saved session data for {} as: {}", replicatedSession.getUsername(), replicatedSession);
		return loginToken;
	}

	private void restoreSession(final String loginToken) {
		// A reused token or one never issued finds nothing here and throws
		// IllegalArgumentException.
		final UserSession previousSession = loggedInSessions.remove(loginToken);
		if (previousSession == null) {
			throw new IllegalArgumentException("Invalid token");
		}
		// copy into the existing session rather than replacing it
		userSession.deepCopyFrom(previousSession);
		logger.debug("Restored session data for {} as: {}", previousSession.getUsername(), userSession);
	}
}
