package com.papercut.server.lang.device.session;

/**
 * Thrown when a session id is unknown or has expired.
 */
public class InvalidSessionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSessionException(String sessionId) {
        super("Invalid session: " + sessionId);
    }
}
