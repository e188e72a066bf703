package com.papercut.server.lang.device.session;

import java.util.Set;

/**
 * Sessions of embedded device applications that call the server's device API.
 */
public interface EmbeddedSessionService {

    /**
     * @return the id of a new session for the vendor, after checking the vendor's key
     */
    String createSession(VendorCredentials credentials);

    /**
     * @throws InvalidSessionException if the session does not exist or has expired
     */
    void validate(String sessionId);

    boolean hasDeviceInSession(long deviceId, String sessionId);

    void addDeviceToSession(long deviceId, String sessionId);

    String getVendorId(String sessionId);

    Set<Long> getDeviceIds(String sessionId);
}
