package biz.brarorex.pcng.service;

import biz.brarorex.pcng.service.impl.ClientSession;

/**
 * Manage client sessions.
 *
 */
public interface ClientManager
{

    /**
     * Attempt to get a valid session.
     *
     * @param clientIdentity identity to find session for
     * @return client session
     */
    ClientSession getClientSession(ClientIdentity clientIdentity);

    /**
     * Get the client session to use for authenticating the user of the given identity.
     *
     * @param clientIdentity clientIdentity to detect user name
     * @return client session
     */
    ClientSession getClientSessionForAuthentication(ClientIdentity clientIdentity);

    /**
     * Clear user credentials from the client session.
     *
     * @param clientSession session to clear
     */
    void clearAuthenticationFromClient(ClientSession clientSession);

    /**
     * Get the client session for a print popup.
     *
     * @param clientIdentity clientIdentity to detect user name
     * @param srcIPAddress source IP of the request
     */
    ClientSession getClientSessionForPrintPopup(ClientIdentity clientIdentity, String srcIPAddress);

    /**
     * This overload addresses a client by user and machine name plus a key. The one below
     * addresses a known session.
     */
    void sendClientMessage(String userName, String machineName, String key, String msg);

    void sendClientMessage(ClientSession clientSession, String msg);

    /**
     * Prompt a client for authentication information.
     */
    boolean requestClientAuthentication(ClientIdentity clientIdentity);

    /**
     * Tell the applicable client that it's balance has changed.
     *
     * @param userName user/client to signal
     * @param accountName used for console alert
     */
    void signalBalanceChange(String userName, String accountName);

    /**
     * Get the number of currently active sessions.
     *
     * @return the number of sessions
     */
    int getClientSessionCount();

    /**
     * Both forms come back together, so the caller can hand out the cookie and keep only the
     * hashed form.
     */
    ClientAuthCookie generateAuthCookie(String userName);

    /**
     * Use this to hash a cookie presented later, so it can be compared with a stored hashed form.
     */
    String calculateAuthCookieHash(String cookie);

    /**
     * Holds a cookie and its hashed form. They are stored side by side, and this class does not
     * check them against each other.
     */
    public static class ClientAuthCookie
    {
        private final String _cookie;
        private final String _hashedCookie;

        public ClientAuthCookie(String cookie, String hashedCookie)
        {
            _cookie = cookie;
            _hashedCookie = hashedCookie;
        }

        public String getCookie()
        {
            return _cookie;
        }

        public String getHashedCookie()
        {
            return _hashedCookie;
        }
    }
}
