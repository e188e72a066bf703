package biz.brarorex.pcng.service;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.service.impl.ClientSession;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public interface ClientManager
{
    ClientSession getClientSession (final ClientIdentity clientIdentity);

    /**
     * Gets the ClientSession object if authentication is able to be done on it.
     *
     * @param clientIdentity
     * @return the client session, or null if there is none.
     */
    @Nullable
    public ClientSession getClientSessionForAuthentication (final ClientIdentity clientIdentity);

    public void clearAuthenticationFromClient (final ClientSession session);

    /**
     * @param clientIdentity
     * @param printerName
     * @param sendLog
     * @return the client session or null.
     */
    @Nullable
    ClientSession getClientSessionForPrintPopup (final ClientIdentity clientIdentity, final String printerName,
                                                 final boolean sendLog);

    /**
     * messageKey and job may be null. killJobOnCancel is passed as a String.
     */
    void sendClientMessage (final String userName, final @Nullable
                                    String messageKey, final @Nullable
                                    String job, final String killJobOnCancel);

    void sendClientMessage (final ClientSession clientSession, final String message);

    boolean requestClientAuthentication (final ClientIdentity clientIdentity);

    void signalBalanceChange (final ClientIdentity clientIdentity, final String userName, final boolean balanceIncreasing);

    int getClientSessionCount ();

    /**
     * Holds a cookie value together with its hash.
     */
    public static class ClientAuthCookie
    {
        private final String _cookie;
        private final String _hashedCookie;

        public ClientAuthCookie (String cookie, String hashedCookie)
        {
            _cookie = cookie;
            _hashedCookie = hashedCookie;
        }

        public String getCookie ()
        {
            return _cookie;
        }

        public String getHashedCookie ()
        {
            return _hashedCookie;
        }
    }

    public ClientAuthCookie generateAuthCookie (final String remoteAddress);

    /**
     * Hashes a cookie value, the counterpart of the hashed value held in ClientAuthCookie.
     */
    String calculateAuthCookieHash (final String cookie);

    public ClientAuthResponse attemptSsoLogin (final HttpServletRequest req, final UserManager userManager);

    /**
     * Cleans up the client session for the given client identity.
     *
     * @param clientIdentity
     */
    void cleanUpClientSessionByIdentity (final ClientIdentity clientIdentity);

}
