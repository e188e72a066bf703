/*
 * Immutable result of an authentication attempt, created only through the static factories because
 * the constructor is private. A successful result carries the real name, session id and auth
 * cookie with no error message. A failed result carries only an optional error message, so its
 * other getters return null.
 */
package biz.brarorex.pcng.webservices.rest;

public class MobileReleaseAuthenticationResponse {
  private final boolean _success;
  private final String _errorMsg;
  private final String _realname;
  private final String _authCookie;
  private final String _sessionId;

  private MobileReleaseAuthenticationResponse(boolean success, String realname, String sessionId, String authCookie,
      String errorMsg) {
    super();
    _success = success;
    _realname = realname;
    _sessionId = sessionId;
    _authCookie = authCookie;
    _errorMsg = errorMsg;
  }

  public static MobileReleaseAuthenticationResponse authenticated(String realname, String sessionId, String authCookie) {
    return new MobileReleaseAuthenticationResponse(true, realname, sessionId, authCookie, null);
  }

  /**
   * Same as `failed(String)` but with no message, so `getErrorMsg` returns null.
   */
  public static MobileReleaseAuthenticationResponse failed() {
    return failed(null);
  }

  public static MobileReleaseAuthenticationResponse failed(String errorMsg) {
    return new MobileReleaseAuthenticationResponse(false, null, null, null, errorMsg);
  }

  public boolean isSuccess() {
    return _success;
  }

  public String getRealname() {
    return _realname;
  }

  public String getAuthCookie() {
    return _authCookie;
  }

  public String getErrorMsg() {
    return _errorMsg;
  }

  public String getSessionId() {
    return _sessionId;
  }

}
