package biz.brarorex.pcng.service;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.service.impl.ClientSession;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nullable;

/**
 * Interface for ClientManager
 */
public interface ClientManager {

  /**
   * Get the client session data for the given client, create it if we must
   * 
   * @param clientIdentity the full identity of the client connection
   * @return the associated session, should not be null
   */
  ClientSession getClientSession(ClientIdentity clientIdentity);

  /**
   * Get the associated ClientSession object, if the incoming user matches the session user
   * 
   * @param clientIdentity the full identity of the client
   * @return the associated session, null if none extant also if session does not match user
   */
  @Nullable
  ClientSession getClientSessionForAuthentication(ClientIdentity clientIdentity);

  /**
   * Strip away session data relating to pending authentication/job hold
   * 
   * @param session
   */
  void clearAuthenticationFromClient(ClientSession session);

  /**
   * Get the client session we should treat as host of a pop up
   * 
   * @param clientIdentity the full identity of the client
   * @param printerName name of the printer that is about to print
   * @param isRemohide
   * @return the session to use for the POP up, or null if none should or should be created
   */
  @Nullable
  ClientSession getClientSessionForPrintPopup(ClientIdentity clientIdentity, String printerName, boolean isRemohide);

  /**
   * Send a message to a specific client to display (ignore silently if client not found)
   * 
   * @param userName the client we want to send a message to
   * @param machineName machine name, optional
   * @param ipAddress IP address, optional
   * @param message the message to be displayed
   */
  void sendClientMessage(String userName, @Nullable String machineName, @Nullable String ipAddress, String message);
  
  /**
   * Send a message to a specific client to display
   * 
   * @param clientSession the session object related to to the client in question
   * @param message the message to display
   */
  void sendClientMessage(ClientSession clientSession, String message);
  
  /**
   * Request authentication from a specific client to show a POP up
   * 
   * @param clientIdentity the full client identity
   * @return true if authentication requested successfully
   */
  boolean requestClientAuthentication(ClientIdentity clientIdentity);

  /**
   * Let a client know that some accounting has changed, if relevant
   * 
   * @param clientIdentity of the user to whom we will notify a change
   * @param accountName the account that has changed
   * @param changeIsIncrease balance has gone up (or down)
   */
  void signalBalanceChange(ClientIdentity clientIdentity, String accountName, boolean changeIsIncrease);

  /**
   * How many session are we currently tracking?
   * 
   * @return session count
   */
  int getClientSessionCount();
  
  /**
   * Contianer for the auth cookie and PasswordManager-ready hashed version
   */
  public static class ClientAuthCookie {
    /**
     * The plain-text cookie. Per generateAuthCookie, this is handed to the client, which sends it
     * back to prove the user's identity.
     */
    private final String _cookie;
    /**
     * The hashed form the server keeps and validates the returned cookie against.
     */
    private final String _hashedCookie;
    
    /**
     * Does not check that hashedCookie is really the hash of cookie. Callers must pair them, for
     * example by using calculateAuthCookieHash(cookie).
     */
    public ClientAuthCookie(String cookie, String hashedCookie) {
      _cookie = cookie;
      _hashedCookie = hashedCookie;
    }

    public String getCookie() {
      return _cookie;
    }

    public String getHashedCookie() {
      return _hashedCookie;
    }
  }
  
  /**
   * Generate a random cookie string which can later be validated by the server. The
   * server delivers the plain-text version to the client and keeps the hashed
   * version for itself. The client, running under that user's security permissions, then
   * returns the cookie back to the server where the hashed version can be validated. This
   * allows us to assert the identity of valid normal users not running as
   * system / sudo operations.
   * 
   * @param username The user name of the user
   * @return the login cookie to be assigned to the user session
   */
  public ClientAuthCookie generateAuthCookie(String username);
  
  /**
   * Return a hashed/safe/salted version of the cookie, in a form which can be sent to 
   * password manager.
   * 
   * @param authCookie The plain text auth cookie
   * @return A salted, hashed version of the cookie
   */
  public String calculateAuthCookieHash(String authCookie);

  /**
   * Attempt to log in using single sign-on support (if enabled)
   * <p>
   * n.b. this method will mutate session state (i.e. lazy create if required, as per
   * {@link #getClientSession(ClientIdentity)}
   * 
   * @param request
   * @return the reason for the login failing
   */
  public ClientAuthResponse attemptSsoLogin(HttpServletRequest request, UserManager userManager);
  
  /**
   * Remove all stored client session state related to the registered inactive user.
   * <p>
   * This method can be used by the client side in the logoff webservice call.
   * </p>
   * @param clientId
   */
  public void cleanUpClientSessionByIdentity(final ClientIdentity clientId);
}
