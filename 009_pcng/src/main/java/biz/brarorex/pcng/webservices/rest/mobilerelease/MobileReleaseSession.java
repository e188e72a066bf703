/*
 * Pairs a username with a random 20-character session ID made of letters and digits, generated
 * when the object is created.
 */
package biz.brarorex.pcng.webservices.rest.mobilerelease;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Defines an existing session for the mobile release feature
 *
 */
public class MobileReleaseSession {

	private static final SecureRandom SESSION_RANDOM = new SecureRandom();

	private final String _username;
	private final String _sessionId;

	public MobileReleaseSession(final String username) {
		// Start and end of 0 select the library's default character range, and the letter and
		// digit flags limit the output to ASCII letters and digits. One SecureRandom is shared by
		// all sessions.
		_sessionId = RandomStringUtils.random(20, 0, 0, true, true, null, SESSION_RANDOM);
		_username = username;
	}

	public String getUsername() {
		return _username;
	}

	public String getSessionId() {
		return _sessionId;
	}
}
